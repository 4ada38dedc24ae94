// Stand-in for the hybrid-app engine's web view (no registry serves the engine's SDK): only the
// Activity that hosts the page, which the modules reach through UZModule.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {
    private final Activity mActivity;

    public UZWebView(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
