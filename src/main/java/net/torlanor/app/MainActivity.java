/*
 * Hosts a Capacitor bridge WebView full-screen behind a transparent status bar and keeps the page
 * told the status bar height. Inset changes and each resume start a burst of delayed runs that
 * write that height, in dp, to a CSS variable on the page root. On resume the WebView settings are
 * applied once and a bridge listener is added once. After each page load or load error, that
 * listener rechecks the URL; on the offline error page, back needs two presses within two seconds
 * to close the activity, and the status icons turn light.
 */
package net.torlanor.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Matched as a substring of the current WebView URL, so any URL containing this file name
     * counts as the offline page.
     */
    private static final String OFFLINE_ERROR_PAGE = "offline-error.html";
    private static final long EXIT_PRESS_INTERVAL_MS = 2000L;

    /**
     * Guards configurePaymentWebView so the settings are applied on the first resume that finds a
     * WebView, not on every resume.
     */
    private boolean paymentWebViewConfigured = false;
    private boolean offlineErrorWebViewListenerRegistered = false;
    private OnBackPressedCallback offlineErrorBackCallback;
    /**
     * Raw pixel inset from the latest insets pass; it stays 0 until one arrives, and injection is
     * skipped while it is below 1.
     */
    private int statusBarTopPx = 0;
    /**
     * Zero means no pending first press; it is reset whenever the current page is not the offline
     * page.
     */
    private long lastOfflineBackPressAt = 0L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel earlier scheduled runs of it.
     */
    private final Runnable injectSafeAreaRunnable = this::injectSafeAreaToWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be called before super.onCreate and setContentView
        SplashScreen.installSplashScreen(this);

        // Hide the native title/action bar above the WebView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Enable edge-to-edge mode
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Set status bar appearance (make it transparent)
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

        // Configure status bar icons for light background
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
        }

        // Track the status bar height and pass it on to the WebView
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            // Only the top status bar inset is kept; returning the insets unchanged lets child
            // views still receive them.
            statusBarTopPx = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            scheduleSafeAreaInjection();
            return insets;
        });

        // The callback starts disabled, with this activity as lifecycle owner;
        // updateOfflineErrorBackHandler enables it.
        registerOfflineErrorBackHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge or its WebView may be missing here, in which case setup waits for a later
        // resume.
        if (getBridge() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            return;
        }
        if (!paymentWebViewConfigured) {
            configurePaymentWebView(webView);
            paymentWebViewConfigured = true;
        }
        // Repeating these on every resume is harmless: the flag blocks a second listener, and the
        // update only recomputes state from the current URL.
        registerOfflineErrorWebViewListener();
        updateOfflineErrorBackHandler();
        // Retry until WebView is ready after resume/load.
        scheduleSafeAreaInjection();
    }

    private void scheduleSafeAreaInjection() {
        // Cancels every pending run first, so repeated triggers leave one set of runs at 0, 150,
        // 600 and 1500 ms instead of stacking them.
        mainHandler.removeCallbacks(injectSafeAreaRunnable);
        mainHandler.post(injectSafeAreaRunnable);
        mainHandler.postDelayed(injectSafeAreaRunnable, 150L);
        mainHandler.postDelayed(injectSafeAreaRunnable, 600L);
        mainHandler.postDelayed(injectSafeAreaRunnable, 1500L);
    }

    /** Set a CSS var with the status bar height in dp. */
    private void injectSafeAreaToWebView() {
        if (statusBarTopPx < 1 || getBridge() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Example: a 72 px inset on a screen with density 3.0 gives 24, so the variable becomes
        // 24px.
        final int topDp = Math.round(statusBarTopPx / density);
        final String js =
                String.format(Locale.US,
                        "document.documentElement.classList.add('native-app');" +
                                "document.documentElement.style.setProperty('--app-safe-area-top','%dpx');" +
                                "window.dispatchEvent(new Event('app-safe-area-updated'));",
                        topDp);
        // Queued through the WebView's message queue; the null callback ignores the script's
        // result.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void configurePaymentWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Script-opened and multiple windows let pages open popups, DOM and database storage stay
        // available, and HTTPS pages may not load HTTP content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    private void registerOfflineErrorBackHandler() {
        offlineErrorBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // Example: presses at 10000 and 11500 ms differ by 1500, below 2000, so the
                // activity finishes; at 10000 and 12500 the second press only stores a new time
                // and shows the toast again.
                long now = System.currentTimeMillis();
                if (now - lastOfflineBackPressAt < EXIT_PRESS_INTERVAL_MS) {
                    finish();
                    return;
                }
                lastOfflineBackPressAt = now;
                Toast.makeText(
                        MainActivity.this,
                        "برای خروج از برنامه، دوباره دکمه برگشت را بزنید",
                        Toast.LENGTH_SHORT
                ).show();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, offlineErrorBackCallback);
    }

    private void registerOfflineErrorWebViewListener() {
        if (offlineErrorWebViewListenerRegistered || getBridge() == null) {
            return;
        }
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                updateOfflineErrorBackHandler();
            }

            @Override
            public void onReceivedError(WebView webView) {
                // Error callbacks reach the update through the main handler, so it runs later on
                // the main looper.
                mainHandler.post(() -> updateOfflineErrorBackHandler());
            }

            @Override
            public void onReceivedHttpError(WebView webView) {
                mainHandler.post(() -> updateOfflineErrorBackHandler());
            }
        });
        offlineErrorWebViewListenerRegistered = true;
    }

    private void updateOfflineErrorBackHandler() {
        if (offlineErrorBackCallback == null || getBridge() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            // With no WebView, the offline page cannot be showing, so back presses go to the
            // dispatcher's other handling.
            offlineErrorBackCallback.setEnabled(false);
            return;
        }
        String url = webView.getUrl();
        boolean onOfflineErrorPage = url != null && url.contains(OFFLINE_ERROR_PAGE);
        offlineErrorBackCallback.setEnabled(onOfflineErrorPage);

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            // Light status icons on the offline page, dark icons on other pages.
            insetsController.setAppearanceLightStatusBars(!onOfflineErrorPage);
        }

        if (!onOfflineErrorPage) {
            // Clearing the stored time means the next visit to the offline page starts again with
            // a first press.
            lastOfflineBackPressAt = 0L;
        }
    }
}
