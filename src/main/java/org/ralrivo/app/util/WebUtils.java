/*
 * Fetches URLs through the Rest client and returns the body as a JSONObject or as raw bytes; each
 * OrNull variant catches every Exception, logs the URL and returns null.
 */
package org.ralrivo.app.util;

import android.util.Log;

import com.hrunk.minirest.Rest;

import org.json.JSONObject;

public class WebUtils {

    private static final String TAG = "WebUtils";

    // Singleton interface

    private static WebUtils mSingleton = null;
    synchronized public static WebUtils get() {
        if (mSingleton == null) {
            mSingleton = new WebUtils();
        }
        return mSingleton;
    }

    public JSONObject downloadJSON(String url) throws Exception {
        return Rest.get(url).asJSON().getJSONObject();
    }

    public JSONObject downloadJSONOrNull(String url) {
        JSONObject result;
        try {
            // Every failure collapses into null, so callers see one outcome for all causes.
            result = downloadJSON(url);
        } catch (Exception e) {
            result = null;
            Log.e(TAG, "Downloading: " +url+ " exception: " + e);
        }
        return result;
    }

    public byte[] downloadBinary(String url) throws Exception {
        return Rest.get(url).asByteArray().getByteArray();
    }

    public byte[] downloadBinaryOrNull(String url) {
        byte[] result;
        try {
            // As with JSON, any exception becomes null after logging.
            result = downloadBinary(url);
        } catch (Exception e) {
            result = null;
            Log.e(TAG, "Downloading: "+url+" exception: " + e);
        }
        return result;
    }
}
