package com.melrabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs MainActivity with Robolectric as the device and prints what the page receives.
 * Given -Durl=..., it also calls NativePdfDownloader.download as the page would and prints each
 * reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Page.start().get();
        ShadowWebView webView = Page.webView(activity);
        // Idling runs the tasks posted during setup, so the page script printed below has already
        // been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        System.out.println("page script: " + webView.getLastEvaluatedJavascript());
        String url = System.getProperty("url");
        // Without a url only the load is printed.
        if (url == null || url.isEmpty()) return;
        // The progress listener is registered first as callback "1", so progress events reach the
        // page alongside the download's replies.
        Page.post(activity, "1", "addListener", "{\"eventName\":\"progress\"}");
        Page.post(activity, "2", "download", "{\"url\":\"" + url + "\",\"transferId\":\"launch\"}");
        for (String reply : Page.replies(activity, "2")) {
            // Each base64 "data" value is cut to its first 40 characters plus "..." to keep the
            // output readable.
            System.out.println("reply: " + reply.replaceAll("(\"data\":\"[^\"]{40})[^\"]*\"", "$1...\""));
        }
    }
}
