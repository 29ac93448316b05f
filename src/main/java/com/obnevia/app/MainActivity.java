/*
 * Hosts the app's web UI in a bridge activity and prepares the device for incoming VoIP calls. On
 * creation it sets up lock-screen wake-up for call launches, notification channels, a self-managed
 * telecom phone account, runtime permissions, the presence service and a JavaScript interface. A
 * call intent that carries a navigation URL is reduced to a path, stored in shared preferences as
 * the pending navigation, and covered by a native "connecting" overlay. directNavigation then
 * loads the page and polls its location on the main thread. Once the page is reached,
 * awaitCallUIReady waits for the script's onCallUIReady signal or a 15-second timeout before
 * fading the overlay out. onResume and onNewIntent re-enter the same path, and the pending
 * preference entry plus an in-flight flag keep a single navigation loop running at a time.
 */
package com.obnevia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "ObneviaMain";
    /**
     * Shared-preferences file holding the pending call path and the phone-account prompt flags;
     * every read and write here opens it with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "obnevia_prefs";

    /**
     * True while MainActivity is in the foreground (set in onResume, cleared in
     * onPause). Volatile so reads from other threads see the UI thread's writes.
     */
    public static volatile boolean sIsForeground = false;
    /**
     * Request code for the single permission batch; onRequestPermissionsResult only forwards to
     * super, so nothing in this class reacts to this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Key for the normalized call path, which always starts with "/". While it is present,
     * directNavigation keeps polling and onResume restarts the loop.
     */
    private static final String KEY_PENDING_NAV = "pending_nav_url";

     /**
      * Set when a directNavigation loop starts and cleared on each exit of that loop: landing,
      * timeout, a removed key, or hand-off to a newer path. A second call made while it is true is
      * dropped, so no two pollers run in parallel.
      */
     private volatile boolean mDirectNavInFlight = false;
     /**
      * True from the moment the target page is reached until the JS signal or the 15 s timeout
      * reveals the page; the timeout checks it so that it does nothing once the signal has already
      * arrived.
      */
     private volatile boolean mAwaitingCallUIReady = false;
     /**
      * The timeout runnable currently posted on mCallUIReadyHandler, kept so onCallUIReady can
      * cancel it; null when none is pending or it has already run.
      */
     private Runnable mCallUIReadyTimeout = null;
     // One handler for the call-UI timeout, so the JS bridge can remove what awaitCallUIReady posted.
     private final Handler mCallUIReadyHandler = new Handler(Looper.getMainLooper());

    /**
     * Most setup steps below catch their own exceptions, so a failure such as a missing telecom
     * service is logged and the remaining steps still run. Call navigation is handled last, after
     * the JS interface and autoplay settings are applied to the WebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate: Capacitor's load() hands the intent to onNewIntent, whose
        // call navigation removes is_call.
        boolean isCall = getIntent() != null && getIntent().getBooleanExtra("is_call", false);
        // Builds the bridge and its WebView, which the getBridge() calls below rely on. If this
        // routes the launch intent through onNewIntent, the call extras are already gone by the
        // final handleCallNavigation call. That call then only tries to resume the pending path,
        // and the in-flight flag drops it as a duplicate.
        super.onCreate(savedInstanceState);
         android.util.Log.e(TAG, "STAGE: main_onCreate");

        // Wake the phone and show over the lock screen when launched for an incoming
        // call (is_call=true). Other launches do not wake the screen.
        try {
            // setShowWhenLocked and setTurnScreenOn exist only from API 27, so on older devices a
            // call launch gets no lock-screen handling here.
            if (isCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                // Best-effort keyguard dismiss.
                android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (km != null && km.isKeyguardLocked()) {
                    // The callback is null, so the outcome is not tracked. On a secure lock screen
                    // the user still has to authenticate before the keyguard goes away.
                    km.requestDismissKeyguard(this, null);
                     android.util.Log.e(TAG, "STAGE: main_keyguard_dismiss_requested");
                }
            }
        } catch (Exception e) {
             android.util.Log.e(TAG, "STAGE: main_keyguard_setup_failed err=" + e.getMessage());
        }

        // Enable cookies for the WebView and flush them to storage.
        try {
            // Flushing right after enabling acceptance writes the current cookie store to
            // persistent storage; onPause repeats the flush.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.flush();
        } catch (Exception ignored) {}

        // Create notification channels (Android 8+)
        createNotificationChannels();

        // Register the PhoneAccount with the telecom framework
        registerPhoneAccount();

        // Request camera/microphone/notification/call permissions if not yet granted
        requestAllPermissions();

        // Start the presence foreground service
        try {
             android.util.Log.e(TAG, "STAGE: main_calling_service_start");
              // Started with the application context so the service start is not tied to this
              // activity instance; onResume calls it again each time the activity returns.
              ObneviaPresenceService.start(getApplicationContext());
        } catch (Exception e) {
             android.util.Log.e(TAG, "STAGE: main_service_start_failed err=" + (e.getMessage() != null ? e.getMessage() : "null"), e);
        }

        // Expose ObneviaJsBridge so JS can signal onCallUIReady() once the call UI is ready.
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                // Page script reaches this object as window.ObneviaNative. The interface is
                // registered only if the bridge and WebView already exist, and it becomes visible
                // to pages loaded after this call.
                getBridge().getWebView().addJavascriptInterface(new ObneviaJsBridge(), "ObneviaNative");
                 android.util.Log.e(TAG, "STAGE: js_bridge_registered");
            }
        } catch (Exception e) {
             android.util.Log.e(TAG, "STAGE: js_bridge_register_failed err=" + (e.getMessage() != null ? e.getMessage() : "null"));
        }

        // Unlock autoplay so remote WebRTC audio does not wait for a user gesture
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
                 android.util.Log.e(TAG, "STAGE: media_autoplay_unlocked");
            }
        } catch (Exception e) {
             android.util.Log.e(TAG, "STAGE: media_autoplay_unlock_failed err=" + (e.getMessage() != null ? e.getMessage() : "null"));
        }

        // Check fullscreen intent permission (Android 14+) - needed for incoming call intent to fire a full-screen overlay
        checkFullScreenIntentPermission();

        // Check whether incoming calls are permitted for our PhoneAccount and, if not,
         // prompt the user to enable it in the calling accounts settings.
        checkPhoneAccountEnabled();

        // Handle deep link from call push notification tap
        handleCallNavigation(getIntent());
    }

    /**
     * Creates three channels with fixed ids that notifications must name to land in them. The call
     * channel is high importance, public on the lock screen, vibrating, and flagged to bypass Do
     * Not Disturb. When a channel id already exists on the device, calling
     * createNotificationChannel again updates only its name and description. Changes to importance
     * or vibration here therefore do not reach existing installs.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);

            // ═══ High-importance call channel ═══
            NotificationChannel callChannel = new NotificationChannel(
                "obnevia_calls",
                "Κλήσεις",
                NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Incoming calls and video calls");
            callChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with off: no
            // delay, then three 500 ms pulses separated by 200 ms gaps, 1900 ms in total.
            callChannel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
            callChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            callChannel.setBypassDnd(true);
            manager.createNotificationChannel(callChannel);

            // ═══ Default message channel ═══
            NotificationChannel msgChannel = new NotificationChannel(
                "obnevia_messages",
                "Messages",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            msgChannel.enableVibration(true);
            manager.createNotificationChannel(msgChannel);

            // ═══ Fallback default channel (for generic type) ═══
            NotificationChannel defaultChannel = new NotificationChannel(
                "obnevia_default",
                "General",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            manager.createNotificationChannel(defaultChannel);
        }
    }

    /**
     * The handle (this ConnectionService plus the id "ObneviaVoIP") must match the one built in
     * checkPhoneAccountEnabled, because the telecom service identifies the account by that pair.
     * Registering the same handle again on each onCreate updates the existing account rather than
     * adding a second one.
     */
    private void registerPhoneAccount() {
        // Registered as a self-managed account with video calling support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (tm != null) {
                    ComponentName cn = new ComponentName(this, ObneviaConnectionService.class);
                    PhoneAccountHandle handle = new PhoneAccountHandle(cn, "ObneviaVoIP");
                    PhoneAccount account = PhoneAccount.builder(handle, "Obnevia")
                        .setCapabilities(
                            PhoneAccount.CAPABILITY_VIDEO_CALLING |
                            PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING |
                            PhoneAccount.CAPABILITY_SELF_MANAGED
                        )
                        // Supported URI schemes: sip and tel
                        .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                        .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                        .build();
                    // A rejection by the telecom service throws and lands in the catch below, so
                    // activity start-up continues without a registered account.
                    tm.registerPhoneAccount(account);
                     android.util.Log.e(TAG, "STAGE: phone_account_registered");
                }
            } catch (Exception e) {
                 android.util.Log.e(TAG, "STAGE: phone_account_register_failed err=" + e.getMessage());
            }
        }
    }

     /**
     * Check whether incoming calls are permitted for our PhoneAccount. If not,
     * show a dialog offering to open the calling accounts settings.
     *
     * Skipped entirely once "tier1_ever_succeeded" is set, and when the user has
     * chosen not to be asked again.
     */
    private void checkPhoneAccountEnabled() {
        // isIncomingCallPermitted exists only from API 26, so older devices skip the whole check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        SharedPreferences p =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p.getBoolean("tier1_ever_succeeded", false)) {
             android.util.Log.e(TAG, "STAGE: phone_account_check_skipped tier1_ever_succeeded=true");
            return;
        }
        try {
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            if (tm == null) return;
            ComponentName cn = new ComponentName(this, ObneviaConnectionService.class);
            PhoneAccountHandle handle = new PhoneAccountHandle(cn, "ObneviaVoIP");
            // A true result ends the method with nothing shown; only false leads to the delayed
            // prompt below.
            boolean permitted = tm.isIncomingCallPermitted(handle);
             android.util.Log.e(TAG, "STAGE: phone_account_check permitted=" + permitted);
            if (!permitted) {
                // User previously chose "don't ask again" → skip silently.
                if (p.getBoolean("phone_account_prompt_dismissed", false)) {
                     android.util.Log.e(TAG, "STAGE: phone_account_prompt_dismissed_by_user");
                    return;
                }
                // Show the prompt after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Runs 2500 ms later on the main looper. The full-screen permission dialog,
                    // which is shown without delay, therefore appears first. By the time this runs
                    // the activity may be in another state, so building the dialog is wrapped and
                    // any failure is only logged.
                    try {
                        new AlertDialog.Builder(this)
                            .setTitle("Ενεργοποίηση κλήσεων")
                            .setMessage("Για να εμφανίζονται οι κλήσεις σε πλήρη οθόνη (όπως Viber/WhatsApp) και όταν το κινητό είναι κλειδωμένο, ενεργοποιήστε το «Obnevia» στις Ρυθμίσεις κλήσεων.")
                            .setPositiveButton("Άνοιγμα Ρυθμίσεων", (d, which) -> {
                                try {
                                    // If no activity handles the calling-accounts screen,
                                    // startActivity throws and the catch falls back to the general
                                    // settings screen; a failure of that fallback is ignored.
                                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                     android.util.Log.e(TAG, "STAGE: phone_account_settings_opened");
                                } catch (Exception e) {
                                     android.util.Log.e(TAG, "STAGE: phone_account_settings_failed err=" + e.getMessage());
                                    try {
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    } catch (Exception ignored) {}
                                }
                            })
                            .setNegativeButton("Άργότερα", null)
                            .setNeutralButton("Να μην ρωτηθώ ξανά", (d, which) -> {
                                // Remember the user's choice so the prompt is not shown again
                                p.edit()
                                    .putBoolean("phone_account_prompt_dismissed", true)
                                    .apply();
                            })
                            .setCancelable(true)
                            .show();
                    } catch (Exception e) {
                         android.util.Log.e(TAG, "STAGE: phone_account_dialog_failed err=" + e.getMessage());
                    }
                }, 2500);
            }
        } catch (Exception e) {
             android.util.Log.e(TAG, "STAGE: phone_account_check_failed err=" + e.getMessage());
        }
    }

     /**
      * The list is chosen by API level because POST_NOTIFICATIONS exists only from 33 and
      * MANAGE_OWN_CALLS only from 26. If any one permission is missing, the whole array is
      * requested, and the system prompts only for those not yet granted.
      */
     private void requestAllPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+: also request POST_NOTIFICATIONS
             permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.MANAGE_OWN_CALLS
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8-12: camera, microphone and MANAGE_OWN_CALLS
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_OWN_CALLS
            };
        } else {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            };
        }

        // Check if all already granted
        boolean allGranted = true;
        // Stops at the first missing permission, since one is enough to trigger the request.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (!allGranted) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

     /**
      * canUseFullScreenIntent exists only from API 34. The dialog is not cancelable, so the user
      * must pick a button. Unlike the phone-account prompt, it has no "don't ask again" memory, so
      * it returns on every onCreate while the permission is missing.
      */
     private void checkFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null && !nm.canUseFullScreenIntent()) {
                    // Show dialog directing user to the special app access settings page
                    new AlertDialog.Builder(this)
                        .setTitle("Άδεια Πλήρους Οθόνης")
                        .setMessage("Για να εμφανίζονται οι κλήσεις σε πλήρη οθόνη (όπως στο Viber), ενεργοποιήστε την άδεια στις Ρυθμίσεις.")
                        .setPositiveButton("Άνοιγμα Ρυθμίσεων", (d, which) -> {
                            try {
                                // Opens the per-app full-screen toggle for this package; if that
                                // screen cannot be resolved, the app details page is tried
                                // instead, and a second failure is ignored.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                    startActivity(fallback);
                                } catch (Exception ignored) {}
                            }
                        })
                        .setNegativeButton("Αργότερα", null)
                        .setCancelable(false)
                        .show();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the bridge activity; grant results for PERMISSION_REQUEST_CODE are not
        // inspected here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this intent, so the removeExtra calls in
        // handleCallNavigation clear the stored intent itself and later reads do not replay the
        // call.
        setIntent(intent);
        handleCallNavigation(intent);
    }

    /**
     * Example: an extra equal to the origin prefix followed by /messages/42?auto_answer=1 becomes
     * /messages/42?auto_answer=1, and a bare messages/42 becomes /messages/42. The path is stored
     * as pending before navigation starts, because directNavigation checks the stored value on
     * every tick.
     */
    private void handleCallNavigation(Intent intent) {
        if (intent == null) {
            android.util.Log.e(TAG, "handleCallNavigation: intent is null");
            return;
        }

        String navUrl = intent.getStringExtra("navigate_to_url");
        boolean isCall = intent.getBooleanExtra("is_call", false);

        android.util.Log.e(TAG, "handleCallNavigation: navigate_to_url=" + navUrl + " is_call=" + isCall + " extras=" + (intent.getExtras() != null ? intent.getExtras().keySet().toString() : "null"));

        // Fall back to the 'url' extra
        if (navUrl == null || navUrl.isEmpty()) {
            // The "url" extra is consulted only when "navigate_to_url" is missing or empty.
            navUrl = intent.getStringExtra("url");
        }

        if (navUrl != null && !navUrl.isEmpty()) {
            // Normalize URL: accept both a relative path and an absolute URL on the site origin
            String navPath = navUrl;
            String prefix = "https://app.example";
            if (navPath.startsWith(prefix)) {
                navPath = navPath.substring(prefix.length());
            }
            if (!navPath.startsWith("/")) {
                navPath = "/" + navPath;
            }
            android.util.Log.e(TAG, "handleCallNavigation: normalized navPath=" + navPath);

            // Persist navigation URL to SharedPreferences so onResume can also pick it up
             // if WebView isn't ready yet at cold start
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(KEY_PENDING_NAV, navPath).apply();

            // Show "connecting" overlay while the call page initializes
            String callerName = intent.getStringExtra("caller_name");
            // Shown before navigation starts so the page loads behind it. showConnectingOverlay
            // ignores the request when an overlay is already up, so a second call intent keeps the
            // first caller's name on screen.
            showConnectingOverlay(callerName);

            hideWebViewForCallNavigation();

            // SharedPreferences.apply updates the in-memory value at once, so this call sees the
            // new path. If a loop is already running, this call is dropped, but that loop's next
            // tick sees the changed key and hands over to the new path.
            directNavigation(navPath);

            // Clear extras so onResume doesn't re-navigate
            intent.removeExtra("navigate_to_url");
            // With the extras gone, a later handleCallNavigation on this same intent finds no URL
            // and only tries to resume the pending path.
            intent.removeExtra("url");
            intent.removeExtra("is_call");
        } else {
            android.util.Log.e(TAG, "handleCallNavigation: no url extra, checking pending nav");
            // Reached for any intent without a URL extra, including ordinary launches; it does
            // something only if a path is still stored.
            checkPendingNavigation();
        }
    }

    private void hideWebViewForCallNavigation() {
        // WebView visibility is left untouched; this only logs.
        android.util.Log.e(TAG, "STAGE: hideWebView_skipped");
    }

    /**
     * Shared exit for the navigation outcomes: the UI-ready signal, the UI-ready timeout, the 6 s
     * navigation timeout, and a pending key that disappeared mid-loop all end here. Only the
     * hand-off to a newer path does not.
     */
    private void showWebViewAfterCallNavigation() {
        try {
            // Fade out the connecting overlay
            hideConnectingOverlay();
            android.util.Log.e(TAG, "STAGE: showWebViewAfter_overlayFade");
        } catch (Exception e) {
            android.util.Log.e(TAG, "showWebViewAfterCallNavigation failed: " + e.getMessage());
        }
    }

     /**
      * Read and written only inside runOnUiThread blocks. Null means no overlay is attached, or
      * the last one is already fading out.
      */
     private volatile ViewGroup connectingOverlay;

     /**
      * Built in code and added to the decor view, so it sits above the bridge's content, WebView
      * included. The field is set only after addView succeeds, so a failure leaves it null and a
      * later call can try again.
      */
     private void showConnectingOverlay(final String callerName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectingOverlay != null) {
                        android.util.Log.e(TAG, "showConnectingOverlay: already up, ignoring");
                        return;
                    }
                    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                    if (decor == null) {
                        android.util.Log.e(TAG, "showConnectingOverlay: decor view null");
                        return;
                    }

                    // Full-screen dark overlay so the user sees the call init is in progress
                    // and does NOT see the Capacitor default loader or an empty WebView.
                    FrameLayout overlay = new FrameLayout(MainActivity.this);
                    overlay.setBackgroundColor(Color.parseColor("#0d1117"));
                    // Clickable and focusable so touches and key focus stay on the overlay instead
                    // of reaching the page loading beneath it.
                    overlay.setClickable(true);
                    overlay.setFocusable(true);
                    // Starts fully transparent; the 150 ms fade-in below brings it to full
                    // opacity.
                    overlay.setAlpha(0f);

                    LinearLayout content = new LinearLayout(MainActivity.this);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setGravity(Gravity.CENTER);

                    ProgressBar spinner = new ProgressBar(MainActivity.this);
                    // 54 dp converted to pixels for the current display; for example, at density
                    // 3.0 this gives 162 px, and the int cast truncates any fraction.
                    int spinnerSize = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 54,
                        getResources().getDisplayMetrics()
                    );
                    LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(
                        spinnerSize, spinnerSize
                    );
                    content.addView(spinner, spinnerLp);

                    TextView title = new TextView(MainActivity.this);
                    // Uses a fixed title when caller_name is missing or empty.
                    String displayName = (callerName != null && !callerName.isEmpty())
                        ? callerName : "Εισερχόμενη κλήση";
                    title.setText(displayName);
                    title.setTextColor(Color.parseColor("#F9FAFB"));
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    title.setTypeface(null, android.graphics.Typeface.BOLD);
                    title.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    titleLp.topMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24,
                        getResources().getDisplayMetrics()
                    );
                    content.addView(title, titleLp);

                    TextView subtitle = new TextView(MainActivity.this);
                    subtitle.setText("Σύνδεση κλήσης...");
                    subtitle.setTextColor(Color.parseColor("#9CA3AF"));
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    subtitle.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    subLp.topMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8,
                        getResources().getDisplayMetrics()
                    );
                    content.addView(subtitle, subLp);

                    FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    contentLp.gravity = Gravity.CENTER;
                    overlay.addView(content, contentLp);

                    decor.addView(overlay,
                        new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    );
                    overlay.animate().alpha(1f).setDuration(150).start();
                    // Assigned after the view is attached and its fade has started, so the
                    // "already up" check at the top only trips for a fully added overlay.
                    connectingOverlay = overlay;
                    android.util.Log.e(TAG, "showConnectingOverlay: shown for caller=" + displayName);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "showConnectingOverlay failed: " + e.getMessage());
                }
            }
        });
    }

     /**
      * Clears the field before the 200 ms fade, so a show request arriving during the fade builds
      * a fresh overlay instead of being ignored. The old view removes itself when its animation
      * ends. Repeated hide calls are harmless, because only the first finds a non-null field.
      */
     private void hideConnectingOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectingOverlay == null) return;
                    final ViewGroup overlay = connectingOverlay;
                    connectingOverlay = null;
                    overlay.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The parent is looked up when the fade ends rather than
                                    // assumed to be the decor view, and a view that is already
                                    // detached is skipped.
                                    android.view.ViewParent parent = overlay.getParent();
                                    if (parent instanceof ViewGroup) {
                                        ((ViewGroup) parent).removeView(overlay);
                                    }
                                } catch (Exception ignored) {}
                            }
                        })
                        .start();
                    android.util.Log.e(TAG, "hideConnectingOverlay: fading out");
                } catch (Exception e) {
                    android.util.Log.e(TAG, "hideConnectingOverlay failed: " + e.getMessage());
                }
            }
        });
    }

     /**
     * Navigate directly to the target URL via webView.loadUrl(), then poll the
     * page's pathname + search until it contains "/messages/" and "auto_answer".
     * The loadUrl is re-issued once at attempt 15; after 50 attempts the pending
     * navigation is dropped and the overlay is hidden.
     */
    private void directNavigation(final String navPath) {
        // Drop duplicate requests while a navigation is already running.
        if (mDirectNavInFlight) {
            android.util.Log.e(TAG, "directNavigation: already in flight, ignoring duplicate for " + navPath);
            return;
        }
        mDirectNavInFlight = true;

        // For example, the path /messages/42?auto_answer=1 yields the origin prefix followed by
        // that path.
        final String targetUrl = "https://app.example" + navPath;
        // Polling, the WebView calls and the evaluateJavascript callback all run on the main
        // looper. The one-element arrays only give the lambda mutable counters; they do not guard
        // against other threads.
        final Handler handler = new Handler(Looper.getMainLooper());
        final int[] attempts = {0};
        final long[] startMs = {0L};
        final boolean[] firedLoadUrl = {false};

        // The array lets the lambda repost itself by reference, since a lambda cannot name the
        // variable it is being assigned to.
        final Runnable[] navCheck = new Runnable[1];
        navCheck[0] = () -> {
            // Rereading the key on each tick is how the loop learns of outside changes. A missing
            // value ends it with the overlay hidden, and a different value hands over to a new
            // loop.
            String pending = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PENDING_NAV, null);
            if (pending == null) {
                mDirectNavInFlight = false;
                showWebViewAfterCallNavigation();
                return;
            }
            // A newer call intent replaced the pending path while this one was in flight.
            if (!pending.equals(navPath)) {
                mDirectNavInFlight = false;
                // The flag is cleared first so this recursive call is not dropped as a duplicate.
                // The new loop gets fresh counters and issues its own loadUrl.
                directNavigation(pending);
                return;
            }
            // Ticks spent waiting for a WebView also count. Attempt 1 loads the page, attempts 2
            // to 50 poll, and the 51st tick gives up. Gaps are 120 ms, except 200 ms after the
            // first load, plus callback latency, so 6 s is approximate.
            if (++attempts[0] > 50) { // roughly 50 * 120ms = 6s
                android.util.Log.e(TAG, "directNavigation: TIMEOUT after 6s, navPath=" + navPath + " — revealing WebView anyway");
                clearPendingNav();
                mDirectNavInFlight = false;
                showWebViewAfterCallNavigation();
                return;
            }
            try {
                final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                // Null until the bridge has created its WebView; the tick just reposts itself.
                if (wv == null) {
                    handler.postDelayed(navCheck[0], 120);
                    return;
                }
                // Step 1 — if we haven't issued loadUrl yet, do it now. Only once.
                if (!firedLoadUrl[0]) {
                    android.util.Log.e(TAG, "directNavigation: loading target directly: " + targetUrl);
                    // Cancels whatever the WebView is still loading, such as the bridge's start
                    // page, so it cannot finish afterwards and replace the target.
                    try { wv.stopLoading(); } catch (Exception ignored) {}
                    wv.loadUrl(targetUrl);
                    firedLoadUrl[0] = true;
                    startMs[0] = System.currentTimeMillis();
                    // After loadUrl, poll for landing on the target page. Do NOT hide
                    // the overlay or clear KEY_PENDING_NAV here — just start polling.
                    handler.postDelayed(navCheck[0], 200);
                    return;
                }
                // Step 2 — poll that the current path contains "/messages/" and "auto_answer".
                wv.evaluateJavascript(
                    "(function(){try{return window.location.pathname + window.location.search;}catch(e){return '';}})()",
                    path -> {
                        String p = path != null ? path.replace("\"", "") : "";
                        // evaluateJavascript returns the JSON form of the string, so all double
                        // quotes are stripped before matching. Landing requires both substrings
                        // and that the stored key still equals this loop's path; a key changed in
                        // the meantime lets the next tick hand over instead.
                        if (p.contains("/messages/") && p.contains("auto_answer")
                                && navPath.equals(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PENDING_NAV, null))) {
                            android.util.Log.e(TAG, "directNavigation: landed at target after " + (System.currentTimeMillis() - startMs[0]) + "ms (attempt " + attempts[0] + ")");
                            clearPendingNav();
                            mDirectNavInFlight = false;
                            // The flag is cleared before the wait so a new call intent can start
                            // navigating while the UI-ready wait is running.
                            awaitCallUIReady();
                        } else {
                            // Page may still be navigating. Re-issue loadUrl once at attempt 15.
                            if (attempts[0] == 15) {
                                android.util.Log.e(TAG, "directNavigation: re-issuing loadUrl at attempt " + attempts[0] + " (current=" + p + ")");
                                try { wv.stopLoading(); } catch (Exception ignored) {}
                                wv.loadUrl(targetUrl);
                            }
                            handler.postDelayed(navCheck[0], 120);
                        }
                    });
            } catch (Exception e) {
                android.util.Log.e(TAG, "directNavigation exception: " + e.getMessage());
                // A failing tick is logged and retried; the attempt counter still bounds the loop.
                handler.postDelayed(navCheck[0], 120);
            }
        };

        handler.post(navCheck[0]);
    }

     private void attemptNavigation(String url, String navPath) {
        // Delegates to directNavigation.
        directNavigation(navPath);
    }

    /**
     * The key lives in shared preferences while the in-flight flag lives in memory, so a path
     * stored before the process died is resumed on the next start. While a loop is running, the
     * flag turns this call into a no-op.
     */
    private void checkPendingNavigation() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String pending = prefs.getString(KEY_PENDING_NAV, null);
        if (pending != null) {
            android.util.Log.e(TAG, "checkPendingNavigation: resuming pending nav=" + pending);
            directNavigation(pending);
        }
    }

    /**
     * apply() changes the in-memory value immediately, so the next tick or checkPendingNavigation
     * sees no key even before the disk write completes.
     */
    private void clearPendingNav() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit().remove(KEY_PENDING_NAV).apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared after super.onPause returns, so code reading this flag during the base pause
        // still sees true.
        sIsForeground = false;
         // Flush cookies to disk
        android.util.Log.e(TAG, "STAGE: main_onPause");
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        sIsForeground = true;
         android.util.Log.e(TAG, "STAGE: main_onResume");
        // Re-poke the presence foreground service.
        try {
            // Starts the presence service on every resume.
            ObneviaPresenceService.start(getApplicationContext());
        } catch (Exception ignored) {}
        // Retry pending navigation in case WebView wasn't ready during onCreate
        checkPendingNavigation();
    }

    // Called after directNavigation confirms arrival; waits for the JS bridge signal or a 15s timeout
    private void awaitCallUIReady() {
         // Set before the timeout is posted, so the timeout treats a missing signal as still
         // awaited. All timeouts go through the single handler that onCallUIReady cancels from.
         mAwaitingCallUIReady = true;
        android.util.Log.e(TAG, "awaitCallUIReady: waiting for JS bridge signal");
        mCallUIReadyHandler.postDelayed(
            mCallUIReadyTimeout = () -> {
                if (mAwaitingCallUIReady) {
                    android.util.Log.e(TAG, "awaitCallUIReady: TIMEOUT after 15s, revealing WebView anyway");
                    mAwaitingCallUIReady = false;
                    mCallUIReadyTimeout = null;
                    showWebViewAfterCallNavigation();
                }
            },
            15000L
        );
    }

    // JavascriptInterface callback for JS → native signaling
    @SuppressWarnings("unused")
    private class ObneviaJsBridge {
        @android.webkit.JavascriptInterface
        public void onCallUIReady() {
            android.util.Log.e(TAG, "JS_BRIDGE: onCallUIReady received");
            runOnUiThread(() -> {
                // The signal may arrive with no wait in progress. In that case there is nothing to
                // cancel, and hiding the overlay does nothing if none is attached.
                if (mCallUIReadyTimeout != null) {
                    mCallUIReadyHandler.removeCallbacks(mCallUIReadyTimeout);
                    mCallUIReadyTimeout = null;
                }
                mAwaitingCallUIReady = false;
                showWebViewAfterCallNavigation();
            });
        }
    }
}
