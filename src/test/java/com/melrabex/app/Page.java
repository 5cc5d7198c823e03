package com.melrabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's and the page's side of the app under Robolectric: sets the WebView package that a
 * device would have, starts MainActivity, and posts plugin calls through the androidBridge
 * interface as Capacitor's native-bridge.js does.
 */
final class Page {
    private Page() {}

    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    static void post(MainActivity activity, String callbackId, String methodName, String options) {
        MessageHandler androidBridge = (MessageHandler) webView(activity).getJavascriptInterface("androidBridge");
        // The options are inserted as raw JSON, so callers must pass a valid JSON object.
        androidBridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NativePdfDownloader\","
            + "\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /**
     * Runs the main looper one task at a time and returns each script sent to the page, until the
     * reply to callbackId has come and nothing more is due, or 10 seconds pass.
     */
    static List<String> replies(MainActivity activity, String callbackId) throws InterruptedException {
        ShadowWebView webView = webView(activity);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> replies = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        boolean answered = false;
        // After 10 seconds the replies gathered so far are returned, whether or not the answer
        // came.
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                // Stop only once the answer has been seen and the queue is empty, so the progress
                // events posted around it are also collected.
                if (answered) break;
                // An idle looper can still be waiting on plugin work from other threads, so wait
                // briefly and check again.
                Thread.sleep(5L);
                continue;
            }
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // This is an identity check: the same object means no new evaluation, while a new
            // script with identical text still counts.
            if (script != last && script.startsWith("window.Capacitor.fromNative(")) {
                replies.add(script);
                answered |= script.contains("\"callbackId\":\"" + callbackId + "\"");
            }
            last = script;
        }
        return replies;
    }
}
