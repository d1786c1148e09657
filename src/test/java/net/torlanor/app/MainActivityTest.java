/*
 * Robolectric tests that launch MainActivity from the app's launch intent and check, through the
 * WebView of its Capacitor bridge, the edge-to-edge window, how a status-bar inset reaches the
 * page as CSS, the WebView settings and the offline page's two-press exit on back. Each test
 * starts from the activity built in launch(). Helpers fake a main-frame load error, back presses
 * and window insets. Every step that posts work is followed by idle(), so that queued main-looper
 * tasks run before the asserts.
 */
package net.torlanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class, qualifiers = "xxhdpi")
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.144";
        // A WebView package is installed before the activity is built, so that any lookup of the
        // current WebView package during setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.torlanor.app");
        // setup() drives the activity through create, start and resume, so the tests see a
        // resumed, visible activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
    }

    @Test
    public void launchShowsTheAppPageEdgeToEdge() throws Exception {
        assertNull(activity.getSupportActionBar());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(lightStatusBar());
        assertEquals("https://localhost", webView.getUrl());

        WebResourceResponse response = activity.getBridge().getWebViewClient()
                .shouldInterceptRequest(webView, request());
        String html = new String(response.getData().readAllBytes());
        // index.html, with Capacitor's native bridge injected into its head.
        assertTrue(html.contains("<title>Torlanor</title>"));
        assertTrue(html.contains("window.Capacitor"));
    }

    @Test
    public void statusBarHeightReachesThePageInDp() {
        // With a zero top inset, no script is evaluated at all.
        applyStatusBarHeight(0);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // At xxhdpi the density is 3, so 96 px becomes 96 / 3 = 32, which the page receives as
        // '32px'.
        applyStatusBarHeight(96);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("setProperty('--app-safe-area-top','32px')"));
        assertTrue(js, js.contains("classList.add('native-app')"));
        assertTrue(js, js.contains("new Event('app-safe-area-updated')"));
    }

    @Test
    public void resumeMakesTheWebViewReadyForPaymentPages() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void offlinePageAsksForASecondBackPressWithinTwoSecondsToLeave() throws Exception {
        // A main-frame load error swaps in the offline page and switches the status bar away from
        // light appearance.
        failToLoad();
        assertEquals("https://localhost/offline-error.html", webView.getUrl());
        assertFalse(lightStatusBar());

        // The first press only shows a toast and does not finish the activity.
        pressBack();
        assertEquals(1, ShadowToast.shownToastCount());
        // MainActivity reads the real clock, so only real time parts two presses.
        Thread.sleep(2100);
        // More than two seconds have passed, so this counts as a new first press: it shows a
        // second toast and the activity stays open.
        pressBack();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // This press falls inside the two-second window, so the activity finishes.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheOfflinePageHandsBackToTheWebView() {
        failToLoad();
        pressBack();
        // Loading the app page and cycling pause and resume leave the offline page, so back should
        // no longer be intercepted.
        webView.loadUrl("https://localhost/");
        controller.pause().resume();
        idle();

        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        assertTrue(lightStatusBar());

        // The press on the earlier visit does not count as the first of two.
        failToLoad();
        // After the earlier press has been reset, this press is a first press again and only shows
        // a toast.
        pressBack();
        assertFalse(activity.isFinishing());
    }

    /**
     * Reports an error for the shared main-frame request, then idles so that the offline page
     * switch can run.
     */
    private void failToLoad() {
        WebResourceError error = mock(WebResourceError.class);
        when(error.getDescription()).thenReturn("net::ERR_INTERNET_DISCONNECTED");
        activity.getBridge().getWebViewClient().onReceivedError(webView, request(), error);
        idle();
    }

    private void pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private boolean lightStatusBar() {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars();
    }

    /**
     * Dispatches insets that hold only a status-bar top inset of px pixels to the decor view, the
     * same path the system takes.
     */
    private void applyStatusBarHeight(int px) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, px, 0, 0))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        idle();
    }

    /**
     * Advances the main looper's clock by two seconds and runs the tasks that fall due. This does
     * not move the real clock, which is why the back-press test sleeps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static WebResourceRequest request() {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse("https://localhost/"));
        when(request.isForMainFrame()).thenReturn(true);
        return request;
    }
}
