// Stand-in for the engine's lifecycle hook: the engine makes the module's delegate at start and
// calls these as the app and its Activity go through their lifecycle.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {
    public void onApplicationCreate(Context context, AppInfo info) {
    }

    public void onActivityCreate(Activity activity, AppInfo info) {
    }

    public void onActivityResume(Activity activity, AppInfo info) {
    }

    public void onActivityPause(Activity activity, AppInfo info) {
    }

    public void onActivityFinish(Activity activity, AppInfo info) {
    }
}
