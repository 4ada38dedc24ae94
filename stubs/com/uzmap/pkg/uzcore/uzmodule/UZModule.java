// Stand-in for the engine's module base class: a module is made on the page's web view and
// reaches its Activity; the engine calls onClean when the page goes away.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getActivity();
    }

    public Activity activity() {
        return mWebView.getActivity();
    }

    protected void onClean() {
    }
}
