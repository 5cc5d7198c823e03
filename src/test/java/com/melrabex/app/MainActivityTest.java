/*
 * Checks MainActivity under Robolectric, with each test starting a fresh activity through
 * Page.start and inspecting it through the bridge's WebView and its shadow. The tests cover plugin
 * registration and the loaded URL, the insets script sent to the page, the hidden navigation bar,
 * recovery from a renderer crash, and refusal of action modes. Where the effect may be posted to
 * the main thread, the test idles the main looper before it asserts.
 */
package com.melrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheAppWithThePluginAndTheGuard() {
        MainActivity activity = Page.start().get();
        assertNotNull(activity.getBridge().getPlugin("NativePdfDownloader"));
        assertEquals("https://localhost", Page.webView(activity).getLastLoadedUrl());
        assertTrue(Page.webView(activity).getWebViewClient() instanceof CrashResilientWebViewClient);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInDp() {
        MainActivity activity = Page.start().get();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build().toWindowInsets());
        // Runs pending main-thread tasks so that the script read next reflects the insets just
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        String script = Page.webView(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("classList.add('capacitor-native')"));
        assertTrue(script, script.contains("'--safe-top','32.0px'"));
        assertTrue(script, script.contains("'--safe-bottom','16.0px'"));
    }

    @Test
    public void navigationBarStaysHidden() {
        MainActivity activity = Page.start().get();
        View decorView = activity.getWindow().getDecorView();
        // Masks out the single hide-navigation bit from the decor view's visibility flags.
        assertNotEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Clears every flag and then regains focus, so the bit can only come back if focus
        // handling sets it again.
        decorView.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertNotEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void rendererCrashRecreatesTheActivity() {
        ActivityController<MainActivity> controller = Page.start();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // Builds a detail whose didCrash is true, the value CrashResilientWebViewClient passes to
        // recreateAfterWebViewLoss.
        RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells the WebView that the app handled the loss of its renderer, so
        // Android does not kill the app.
        assertTrue(Page.webView(activity).getWebViewClient().onRenderProcessGone(webView, crashed));
        // Recreation completes only after the looper runs. The controller then holds a new
        // activity with its own bridge.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(activity, controller.get());
        assertNotEquals(activity.getBridge(), controller.get().getBridge());
    }

    @Test
    public void floatingToolbarIsRefused() {
        MainActivity activity = Page.start().get();
        // A one-element array lets the lambda record a call.
        boolean[] destroyed = {false};
        // The dynamic proxy answers every Callback method with true and notes when
        // onDestroyActionMode is called.
        ActionMode.Callback callback = (ActionMode.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ActionMode.Callback.class}, (proxy, method, args) -> {
                destroyed[0] |= method.getName().equals("onDestroyActionMode");
                return true;
            });
        // Both overloads must return null, meaning no action mode is started.
        assertNull(activity.onWindowStartingActionMode(callback, ActionMode.TYPE_FLOATING));
        assertNull(activity.onWindowStartingActionMode(callback));
        // Starting a floating mode from the WebView must end with the callback being destroyed.
        activity.getBridge().getWebView().startActionMode(callback, ActionMode.TYPE_FLOATING);
        assertTrue(destroyed[0]);
    }
}
