/*
 * Describes a GET request to the PunyURL service that shortens one URL, and parses the service's
 * JSON reply. The caller sets the URL, and the getters describe the request: base address, query,
 * method, and no OAuth, client id or TTL. executeOperations turns the response text into a
 * NetworkObject holding either the short address or a failure reason, with the requested URL
 * attached as its single optional parameter.
 */
package ao.unitel.android.banca.utils.puny;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import ao.unitel.android.banca.R;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.network.holders.RequestObject;
import pt.sapo.mobile.android.sapokit.network.parser.ParserUtils;
import pt.sapo.mobile.android.sapokit.parse.ParserObject;

public class GetCompressedURLByURLJSON extends RequestObject {

    @SuppressWarnings("unused")
    private static final String TAG = GetCompressedURLByURLJSON.class.getSimpleName();

    private static final String PUNNY_SERVICES_BUS_HTTP = "http://services.sapo.pt/PunyURL/";
    @SuppressWarnings("unused")
    private static final String SAPO_SERVICES_HOST_PROD = "services.sapo.pt";

    protected String url;

    /**
     * @return the url to compress
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to compress
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String toUrlParamaters() {
        // The url is percent-encoded after "url=", so its own query (a=1&b=2) stays part of it;
        // setUrl must be called before the request is built.
        return "url=" + Uri.encode(url);
    }

    public Object[] getOptionalParameters() {
        return null;
    }

    public boolean requiresOAuth() {
        return false;
    }

    public boolean requiresExplicitJsonResponse() {
        return false;
    }

    public boolean requiresClientId() {
        return false;
    }

    public String getBaseUrl() {
        return PUNNY_SERVICES_BUS_HTTP;
    }

    /**
     * @return no TTL for this request
     */
    public Integer getTtlString() {
        return null;
    }

    public NetworkOperations.HttpMethod getHttpMethod() {
        return NetworkOperations.HttpMethod.GET;
    }

    public String getXmlPost() {
        return null;
    }

    // Operations requests related methods
    @Override
    public NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
            boolean forceUpdate, String xmlPlayload, Cursor cachedResult, boolean paging) {
        // The result starts out as failed, and only a successful parse flips it to true.
        NetworkObject returnObject = new NetworkObject(this, cachedResult);

        String[] optionalParams = new String[1];
        optionalParams[0] = url;
        returnObject.setOptionalParams(optionalParams);
        returnObject.setResult(false);
        try {
            // A JSON error while reading the reply, such as a missing punyURL object, falls into
            // the catch and becomes the localized unknown-parser-error reason.
            ParserObject<String> returnedObject = transformPunyUrl(xmlPlayload);
            // fill return object
            if (returnedObject.getResult()) {
                returnObject.setResult(true);
                returnObject.setSuccessResult(returnedObject.getParsedObject());
            } else {
                returnObject.setResultFailReason(returnedObject.getFaultString());
            }
        } catch (JSONException e) {
            returnObject.setResultFailReason(context.getString(R.string.unknown_parser_error));
        }
        return returnObject;
    }

    /**
     * Returns an unsuccessful ParserObject with no parsed value when data is null or empty, one
     * carrying a fault string when ParserUtils.validateResponse reports one, and otherwise the
     * ascii field of the punyURL object.
     */
    private ParserObject<String> transformPunyUrl(String data) throws JSONException {
        ParserObject<String> returnedObject = new ParserObject<String>();
        returnedObject.setResult(false);
        returnedObject.setParsedObject(null);
        if (!TextUtils.isEmpty(data)) {
            /** validate JSON response */
            String responseFault = ParserUtils.validateResponse(data);
            if (responseFault != null) {
                returnedObject.setFaultString(responseFault);
            } else {
                JSONObject responseJO = new JSONObject(data);
                JSONObject shortUrlT = responseJO.getJSONObject("punyURL");
                // optString does not throw when ascii is absent, so a punyURL object without it
                // still counts as success. getJSONObject above does throw when punyURL itself is
                // missing.
                String shorty = shortUrlT.optString("ascii");
                returnedObject.setResult(true);
                returnedObject.setParsedObject(shorty);
            }
        }
        return returnedObject;
    }
}
