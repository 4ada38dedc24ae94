/*
 * Builds the JSON objects returned to the script side: an error object holding a numeric code and
 * a message, or a success object with success set to true.
 */
package com.jalmenia;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleUtils {

    public static JSONObject errorObject(int code, String message) {
        final JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject successObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("success", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
