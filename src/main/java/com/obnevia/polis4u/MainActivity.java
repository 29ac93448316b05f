package com.obnevia.polis4u;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * polis4u Mobile App — MainActivity
 *
 * WebView-based app built on Capacitor's BridgeActivity.
 * Handles:
 * - Cookie acceptance in the WebView (CookieManager)
 * - Deep linking from FCM notifications
 * - Notification channel creation (Android 8.0+)
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "Polis4uMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls below all use getBridge(), so they must stay after the base class setup.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // ── Create notification channels (Android 8.0+) ──
        createNotificationChannels();

        // ── Configure cookie acceptance ──
        configureCookieManager();

        // ── Handle deep link from notification ──
        handleDeepLink(getIntent());
    }

    /**
     * Configure WebView CookieManager to accept first- and third-party cookies.
     */
    private void configureCookieManager() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Enable third-party cookies for the bridge WebView
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // Third-party cookie acceptance is set per WebView, so it needs the bridge's
                // WebView; setAcceptCookie above applies to the whole app.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                Log.d(TAG, "CookieManager configured: acceptCookie=true, thirdParty=true");
            } else {
                Log.w(TAG, "WebView not yet available for cookie config — will retry");
                // Retry on a later pass of the main thread's queue
                getWindow().getDecorView().post(() -> {
                    // This retry runs only once. If the WebView is still null, third-party cookies
                    // stay at their default.
                    WebView wv = getBridge().getWebView();
                    if (wv != null) {
                        cookieManager.setAcceptThirdPartyCookies(wv, true);
                        Log.d(TAG, "CookieManager configured (deferred)");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "CookieManager setup failed: " + e.getMessage());
        }
    }

    /**
     * Create notification channels for Android 8.0+.
     */
    private void createNotificationChannels() {
        // Re-creating an existing channel on every launch is allowed; the system keeps the user's
        // settings and only updates the name and description. These ids must match the channel_id
        // values the messaging service posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Default channel
            NotificationChannel defaultChannel = new NotificationChannel(
                "polis4u_default",
                "Γενικές Ειδοποιήσεις",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            defaultChannel.setDescription("Γενικές ειδοποιήσεις polis4u");
            nm.createNotificationChannel(defaultChannel);

            // Updates channel
            NotificationChannel updatesChannel = new NotificationChannel(
                "polis4u_updates",
                "Ενημερώσεις Δήμου",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            updatesChannel.setDescription("Ενημερώσεις από τον δήμο σας");
            nm.createNotificationChannel(updatesChannel);

            // Forum channel
            NotificationChannel forumChannel = new NotificationChannel(
                "polis4u_forum",
                "Forum",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            forumChannel.setDescription("Απαντήσεις στο forum");
            nm.createNotificationChannel(forumChannel);

            Log.d(TAG, "Notification channels created");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Taps that reach an already running instance arrive here instead of onCreate.
        handleDeepLink(intent);
    }

    /**
     * Handle deep link from FCM notification tap.
     * Extracts URL from intent extras and navigates WebView.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;

        String url = intent.getStringExtra("navigate_to_url");
        if (url != null && !url.isEmpty()) {
            Log.d(TAG, "Deep link navigation: " + url);
            // Navigate via the WebView's message queue
            getBridge().getWebView().post(() -> {
                // Extract path from full URL
                String path = url;
                if (url.startsWith("https://portal.example")) {
                    path = url.substring("https://portal.example".length());
                }
                if (!isInAppPath(path)) {
                    Log.w(TAG, "Deep link ignored: " + url);
                    return;
                }
                // Quote the path as a JS string literal so it cannot alter the script
                String js = "window.location.href=" + JSONObject.quote(path);
                // No result is needed from the script, so the callback is null.
                getBridge().getWebView().evaluateJavascript(js, null);
            });
        }
    }

    /**
     * Returns true if the path is relative to the current page's origin
     * (no scheme and no network-path reference).
     */
    private static boolean isInAppPath(String path) {
        // Tabs and line breaks are removed first because URL parsers ignore them. Otherwise
        // "/\t/host" would pass the "//" check and still load another host.
        String p = path.replaceAll("[\\t\\n\\r]", "").trim();
        // Browsers read paths starting with // or a backslash as a different host, e.g.
        // //other.host/x.
        if (p.startsWith("//") || p.startsWith("\\") || p.startsWith("/\\")) {
            return false;
        }
        // Any scheme, such as javascript: or http:, is refused; /forum/12 has none and passes.
        return Uri.parse(p).getScheme() == null;
    }
}
