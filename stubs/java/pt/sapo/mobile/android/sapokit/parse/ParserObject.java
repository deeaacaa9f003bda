// Stand-in for SapoKit's ParserObject: a parse outcome (flag, parsed value, fault string).
package pt.sapo.mobile.android.sapokit.parse;

public class ParserObject<T> {

    private boolean mResult;
    private T mParsedObject;
    private String mFaultString;

    public boolean getResult() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    public T getParsedObject() {
        return mParsedObject;
    }

    public void setParsedObject(T parsedObject) {
        mParsedObject = parsedObject;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public void setFaultString(String faultString) {
        mFaultString = faultString;
    }
}
