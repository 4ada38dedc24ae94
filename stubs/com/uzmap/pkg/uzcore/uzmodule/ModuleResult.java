// Stand-in for the engine's reply to a synchronous (_sync) script method.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final Object mValue;

    public ModuleResult(String value) {
        mValue = value;
    }

    public ModuleResult(boolean value) {
        mValue = value;
    }

    public ModuleResult(JSONObject value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
