package com.melrabex.app;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps the bridge's own request handling and listeners, and when the WebView's render process
 * goes away hands over to the activity, which recreates itself, instead of letting the app be
 * killed.
 */
public class CrashResilientWebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;

    public CrashResilientWebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The superclass call keeps the bridge's own handling of the lost renderer before the
        // activity is recreated.
        super.onRenderProcessGone(view, detail);
        activity.recreateAfterWebViewLoss(detail.didCrash());
        // Returning true tells the WebView the loss was handled, so the system does not kill the
        // app process.
        return true;
    }
}
