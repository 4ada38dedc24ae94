// Stand-in for the engine's call context: made from the script's JSON parameters, it keeps every
// reply in order so that the code playing the engine can read them.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject mParams;
    private final List<Reply> mReplies = new CopyOnWriteArrayList<>();

    public UZModuleContext(String params) throws JSONException {
        mParams = new JSONObject(params);
    }

    public String optString(String name) {
        return mParams.isNull(name) ? null : mParams.optString(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    /** The array's items as strings, or null when the parameter is absent. */
    public List<String> optArray(String name) {
        JSONArray array = mParams.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public void success(JSONObject result) {
        success(result, true);
    }

    /** With deleteCallback false the script's callback stays for further replies. */
    public void success(JSONObject result, boolean deleteCallback) {
        // deleteCallback is ignored here and the reply is only stored in mReplies, while the
        // engine's context delivers it to the script's callback.
        mReplies.add(new Reply(true, result));
    }

    public void error(JSONObject error) {
        mReplies.add(new Reply(false, error));
    }

    /** Every reply so far, oldest first. */
    public List<Reply> replies() {
        return mReplies;
    }

    public static class Reply {
        public final boolean success;
        public final JSONObject data;

        Reply(boolean success, JSONObject data) {
            this.success = success;
            this.data = data;
        }

        @Override
        public String toString() {
            return (success ? "success " : "ERROR ") + data;
        }
    }
}
