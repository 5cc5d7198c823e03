/*
 * Sets up a Capacitor bridge activity to draw edge to edge behind transparent system bars, keep
 * the navigation bar hidden, and block floating text-selection toolbars. A listener on the decor
 * view reads window insets, converts them from pixels to density-independent units and stores them
 * in four shared fields. Those values are pushed into the web page as CSS custom properties by
 * script evaluations, which run at once and again after delays on a main-thread handler. It also
 * registers the PDF download plugin before the bridge starts, and installs a web view client that
 * is given this activity.
 */
package com.melrabex.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * The four safe-area fields hold insets in dp. They are written by the insets listener and
     * read each time the injection script is built, and they stay 0 until the first insets
     * dispatch.
     */
    private float safeTop = 0F;
    private float safeBottom = 0F;
    private float safeLeft = 0F;
    private float safeRight = 0F;
    /**
     * Main-looper handler shared by the delayed injections and the recreate request, so both run
     * on the UI thread.
     */
    private final Handler safeAreaHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes this plugin.
        registerPlugin(NativePdfDownloaderPlugin.class);
        super.onCreate(savedInstanceState);
        // A failure anywhere in display setup only logs a warning, and the render guard below is
        // still installed.
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // From API 29 the system may draw a contrast scrim behind transparent bars, and
            // disabling enforcement keeps them fully clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getWindow().setNavigationBarContrastEnforced(false);
                getWindow().setStatusBarContrastEnforced(false);
            }
            // API 30 and later allow content into cutouts on every edge, while API 28–29 use
            // short-edges mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // The listener is installed first, so the immediate injection may publish zeros and
            // the delayed runs pick up measured values.
            installInsetsBridge();
            hideNavigationBar();
            scheduleSafeAreaInjection();
        } catch (Throwable error) {
            Log.w("Melrabex", "display setup failed", error);
        }
        installRenderProcessGuard();
    }

    /**
     * Returns quietly if the bridge or its web view is not available yet, and exceptions are
     * logged rather than escaping onCreate.
     */
    private void installRenderProcessGuard() {
        try {
            if (getBridge() == null) {
                return;
            }
            WebView webView = getBridge().getWebView();
            if (webView == null) {
                return;
            }
            webView.setWebViewClient(new CrashResilientWebViewClient(getBridge(), this));
        } catch (Throwable error) {
            Log.w("Melrabex", "render process guard failed", error);
        }
    }

    /**
     * Posting to the main handler makes this callable from any thread. If recreate throws, it
     * falls back to starting the app's launch intent with CLEAR_TOP, and failures there are
     * swallowed.
     */
    public void recreateAfterWebViewLoss(boolean rendererCrashed) {
        safeAreaHandler.post(() -> {
            try {
                recreate();
            } catch (Throwable ignored) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } catch (Throwable ignored2) {
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            hideNavigationBar();
            // Asking for insets again makes the listener recompute the fields and schedule its own
            // injections.
            ViewCompat.requestApplyInsets(getWindow().getDecorView());
            scheduleSafeAreaInjection();
        } catch (Throwable error) {
            Log.w("Melrabex", "onResume ui refresh failed", error);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the navigation bar whenever focus returns, because it may have been swiped into
        // view; errors are ignored.
        if (hasFocus) {
            try {
                hideNavigationBar();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Hides only the navigation bar in two ways: legacy immersive-sticky flags, and the compat
     * insets controller. With either, a swipe shows the bars only transiently.
     */
    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
        if (controller != null) {
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        }
    }

    private void installInsetsBridge() {
        View decorView = getWindow().getDecorView();
        // The insets are returned unchanged, so normal dispatch to child views continues.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            try {
                // A combined type mask gives the largest inset of those types on each side.
                Insets safe = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
                        | WindowInsetsCompat.Type.displayCutout()
                        | WindowInsetsCompat.Type.navigationBars()
                        | WindowInsetsCompat.Type.systemGestures()
                );
                // Example: a 96 px top inset at density 2.625 gives safeTop of about 36.57. A
                // non-positive density is replaced by 1 to avoid dividing by zero.
                float density = getResources().getDisplayMetrics().density;
                if (density <= 0F) density = 1F;
                safeTop = safe.top / density;
                safeBottom = safe.bottom / density;
                safeLeft = safe.left / density;
                safeRight = safe.right / density;
                scheduleSafeAreaInjection();
            } catch (Throwable error) {
                Log.w("Melrabex", "insets bridge failed", error);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Injects now and again at 120, 600 and 1400 ms, so the values land even if the page is still
     * loading. Posts are not cancelled, so repeated triggers queue extra runs, and each run simply
     * overwrites the same properties.
     */
    private void scheduleSafeAreaInjection() {
        injectSafeAreaCssVars();
        safeAreaHandler.postDelayed(this::injectSafeAreaCssVars, 120L);
        safeAreaHandler.postDelayed(this::injectSafeAreaCssVars, 600L);
        safeAreaHandler.postDelayed(this::injectSafeAreaCssVars, 1400L);
    }

    /**
     * Field values are captured when the script string is built, so each delayed run uses the
     * latest insets.
     */
    private void injectSafeAreaCssVars() {
        WebView webView = null;
        try {
            if (getBridge() != null) {
                webView = getBridge().getWebView();
            }
        } catch (Throwable ignored) {
        }
        // Does nothing when there is no bridge or web view.
        if (webView == null) return;

        // Publishes the insets as CSS variables on the document root
        String script =
            "(function(){"
                + "var d=document.documentElement;"
                + "if(!d)return;"
                + "d.classList.add('capacitor-native');"
                + "var s=d.style;"
                + "s.setProperty('--safe-top','" + safeTop + "px');"
                + "s.setProperty('--safe-bottom','" + safeBottom + "px');"
                + "s.setProperty('--safe-left','" + safeLeft + "px');"
                + "s.setProperty('--safe-right','" + safeRight + "px');"
                + "})();";
        // The effectively final copy lets the lambda capture it, and evaluation is posted through
        // the web view's own queue.
        WebView target = webView;
        target.post(() -> {
            try {
                target.evaluateJavascript(script, null);
            } catch (Throwable ignored) {
            }
        });
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Returning null refuses floating action modes such as the selection toolbar, while other
        // types use the default behaviour.
        if (type == ActionMode.TYPE_FLOATING) {
            return null;
        }
        return super.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // A floating mode that starts anyway is finished at once and not passed to the superclass.
        if (mode != null && mode.getType() == ActionMode.TYPE_FLOATING) {
            mode.finish();
            return;
        }
        super.onActionModeStarted(mode);
    }

    /**
     * This single-argument overload returns null for every mode, so no action mode starts through
     * this path.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null;
    }
}
