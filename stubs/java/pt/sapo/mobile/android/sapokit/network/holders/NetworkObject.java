// Stand-in for SapoKit's NetworkObject: the outcome of a RequestObject call.
package pt.sapo.mobile.android.sapokit.network.holders;

import android.database.Cursor;

public class NetworkObject {

    private Object[] mOptionalParams;
    private boolean mResult;
    private String mSuccessResult;
    private String mResultFailReason;

    public NetworkObject(RequestObject request, Cursor cachedResult) {
    }

    public Object[] getOptionalParams() {
        return mOptionalParams;
    }

    public void setOptionalParams(Object[] optionalParams) {
        mOptionalParams = optionalParams;
    }

    public boolean getResult() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    public String getSuccessResult() {
        return mSuccessResult;
    }

    public void setSuccessResult(String successResult) {
        mSuccessResult = successResult;
    }

    public void setResultFailReason(String reason) {
        mResultFailReason = reason;
    }
}
