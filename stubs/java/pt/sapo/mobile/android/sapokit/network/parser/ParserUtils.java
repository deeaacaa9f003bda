// Stand-in for SapoKit's ParserUtils: detects a service fault in a JSON response.
package pt.sapo.mobile.android.sapokit.network.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserUtils {

    /** Returns the fault string of a {"Fault":{"faultstring":..}} response, else null. */
    public static String validateResponse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        JSONObject fault = o.has("Fault") ? o.optJSONObject("Fault") : o.optJSONObject("fault");
        return fault == null ? null : fault.optString("faultstring", fault.optString("faultString", fault.toString()));
    }
}
