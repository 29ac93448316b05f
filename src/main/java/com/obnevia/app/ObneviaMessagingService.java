package com.obnevia.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging service for Obnevia.
 * Receives data pushes from the server.
 *
 * Incoming call pushes are routed through the Telecom framework when allowed,
 * otherwise through the presence service plus a full-screen call notification.
 * Everything else becomes a regular notification.
 */
public class ObneviaMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ObneviaFCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Pushes without a data payload go to the base class; only data pushes are handled below.
        if (data.isEmpty()) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        String channelId = data.containsKey("channel_id") ? data.get("channel_id") : "obnevia_default";
        String title = data.containsKey("title") ? data.get("title") : "Obnevia";
        String body = data.containsKey("body") ? data.get("body") : "";
        String url = data.containsKey("url") ? data.get("url") : "/";
        String tag = data.containsKey("tag") ? data.get("tag") : "obnevia";

        // Either marker is enough: the call channel or the call tag alone routes the push as an
        // incoming call.
        if ("obnevia_calls".equals(channelId) || "obnevia-call".equals(tag)) {
            // ── INCOMING CALL: try ConnectionService first, falls back to full-screen ──
            String callerName = data.containsKey("caller_name") ? data.get("caller_name") : "";
            String callerId = data.containsKey("caller_id") ? data.get("caller_id") : "";
            String convId = data.containsKey("conversation_id") ? data.get("conversation_id") : "";
            // Only the exact string "true" turns on video; "True" or "1" gives a voice call.
            boolean hasVideo = "true".equals(data.get("has_video"));

            // Name fallback order is caller_name, then the body text after the first "από ", then
            // the title without the call emoji, then the default. The offset 4 is the length of
            // "από " (three letters plus a space).
            if (callerName.isEmpty() && body.contains("από ")) {
                callerName = body.substring(body.indexOf("από ") + 4).trim();
            }
            if (callerName.isEmpty()) {
                // replace() removes every occurrence of "📞 " or "📹 ", not only a leading one.
                callerName = title.replace("📞 ", "").replace("📹 ", "").trim();
            }
            if (callerName.isEmpty()) callerName = "Άγνωστος";

            handleIncomingCall(callerName, callerId, convId, hasVideo, body, url);
        } else {
            // ── REGULAR NOTIFICATION ──
            showStandardNotification(title, body, url, channelId, tag);
        }
    }

    /**
     * Three-tier incoming call delivery:
     *   Tier 1 — ObneviaConnection via TelecomManager.addNewIncomingCall,
     *            only when isIncomingCallPermitted() returns true.
     *   Tier 2 — route the call through ObneviaPresenceService and also show
     *            the full-screen call notification.
     *   Tier 3 — if Tier 2 throws, full-screen notification only, with
     *            Answer / Decline action buttons.
     */
    private void handleIncomingCall(String callerName, String callerId,
                                     String convId, boolean hasVideo,
                                     String body, String url) {
        // ── TIER 1: register PhoneAccount + try addNewIncomingCall ─────────────
        // Register PhoneAccount first; a registration error is logged
        // and the permission check still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any throw inside Tier 1 ends in the outer catch and falls through to Tier 2. Below
            // Android O, Tier 1 is skipped entirely.
            try {
                TelecomManager telecomManager =
                        (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null) {
                    PhoneAccountHandle handle = getPhoneAccountHandle();
                    try {
                        // Registration runs on every call push; re-registering the same handle
                        // updates the existing account.
                        registerPhoneAccount(telecomManager, handle);
                    } catch (Exception e) {
                        Log.e(TAG, "registerPhoneAccount error: " + e.getMessage());
                    }
                    // If isIncomingCallPermitted() throws, Tier 1 is skipped.
                    boolean permitted = false;
                    try {
                        permitted = telecomManager.isIncomingCallPermitted(handle);
                    } catch (Exception e) {
                        Log.e(TAG, "isIncomingCallPermitted exception: " + e.getMessage());
                    }
                    if (permitted) {
                        Bundle extras = new Bundle();
                        extras.putString("caller_name", callerName);
                        extras.putString("caller_id", callerId);
                        extras.putString("conversation_id", convId);
                        extras.putBoolean("has_video", hasVideo);
                        extras.putString("url", url);
                        // Zombie kill: force-disconnect any stale active connection before
                        // routing the new incoming call.
                        ObneviaConnection staleBeforeTier1 = ObneviaConnection.getActive();
                        if (staleBeforeTier1 == null) {
                            // The system then calls
                            // ObneviaConnectionService.onCreateIncomingConnection with these
                            // extras.
                            telecomManager.addNewIncomingCall(handle, extras);
                            // Record ConnectionService as working tier.
                            getSharedPreferences("obnevia_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("tier1_ever_succeeded", true).apply();
                            Log.e(TAG, "TIER_1_OK ConnectionService caller=" + callerName);
                            return;
                        }
                        Log.w(TAG, "zombie kill: found stale connection — force cleanup");
                        // This path runs only when an earlier connection is still reported as
                        // active.
                        staleBeforeTier1.forceCleanup();
                        // Small delay to let the cleanup settle before addNewIncomingCall.
                        try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                        // After cleanup, re-check permission before calling addNewIncomingCall
                        boolean stillPermitted = telecomManager.isIncomingCallPermitted(handle);
                        if (stillPermitted) {
                            telecomManager.addNewIncomingCall(handle, extras);
                            getSharedPreferences("obnevia_prefs", MODE_PRIVATE).edit()
                                    .putBoolean("tier1_ever_succeeded", true).apply();
                            Log.e(TAG, "TIER_1_OK ConnectionService caller=" + callerName
                                    + " (after zombie kill)");
                            return;
                        } else {
                            Log.e(TAG, "zombie kill: still not permitted after cleanup — falling to TIER 2");
                        }
                    } else {
                        // permitted is always false on this branch.
                        Log.e(TAG, "TIER_1_BLOCKED user_permitted=" + permitted
                                + " — user needs to enable PhoneAccount in Settings");
                    }
                } else {
                    Log.e(TAG, "TIER_1_BLOCKED telecom_manager_null");
                }
            } catch (Exception e) {
                Log.e(TAG, "TIER_1_EXCEPTION " + e.getMessage(), e);
            }
        }

        // ── TIER 2: route through PresenceService ──
        try {
            Bundle callExtras = new Bundle();
            callExtras.putString("caller_name", callerName);
            callExtras.putString("caller_id", callerId);
            callExtras.putString("conversation_id", convId);
            callExtras.putBoolean("has_video", hasVideo);
            callExtras.putString("url", url);

            // routeIncomingCall catches its own exceptions. A throw reaching the catch below
            // therefore comes from this block's other steps, and Tier 3 posts the same
            // notification again.
            ObneviaPresenceService.routeIncomingCall(getApplicationContext(), callExtras);
            Log.d(TAG, "TIER 2 OK (routed through PresenceService) for: " + callerName);

            // Also show a visible notification so the call is visible even if the
            // activity launch is delayed by the OS.
            showCallNotificationFallback(callerName, body, url, convId, hasVideo);
            return;
        } catch (Exception e) {
            Log.e(TAG, "TIER 2 exception: " + e.getMessage(), e);
            // fall through to Tier 3
        }

        // ── TIER 3: fullscreen notification fallback ──
        Log.d(TAG, "Falling through to TIER 3 (notification only)");
        showCallNotificationFallback(callerName, body, url, convId, hasVideo);
    }

    // ── PhoneAccount helpers ──

    private PhoneAccountHandle getPhoneAccountHandle() {
        ComponentName componentName = new ComponentName(this, ObneviaConnectionService.class);
        // The component and id must stay the same everywhere. Registration and
        // isIncomingCallPermitted must refer to the same account.
        return new PhoneAccountHandle(componentName, "ObneviaVoIP");
    }

    private void registerPhoneAccount(TelecomManager manager, PhoneAccountHandle handle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PhoneAccount account = PhoneAccount.builder(handle, "Obnevia")
                    .setCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                            | PhoneAccount.CAPABILITY_SELF_MANAGED
                            | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .build();
            manager.registerPhoneAccount(account);
            Log.d(TAG, "PhoneAccount registered with video capabilities");
        }
    }

    /**
     * Show a heads-up notification that fires IncomingCallActivity as fullScreenIntent,
     * with Answer / Decline actions.
     */
    private void showCallNotificationFallback(String callerName, String body,
                                               String url, String convId,
                                               boolean hasVideo) {
        Log.d(TAG, "Showing fallback notification for: " + callerName);
        // From Android S a mutability flag is required on every PendingIntent.
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code derived from the conversation id
        int reqCode = (convId != null && !convId.isEmpty())
                ? Math.abs(convId.hashCode() % 10000)
                : 0;

        // Full-screen intent → IncomingCallActivity
        Intent callIntent = new Intent(this, IncomingCallActivity.class);
        callIntent.putExtra("caller_name", callerName);
        callIntent.putExtra("conversation_id", convId);
        callIntent.putExtra("has_video", hasVideo);
        callIntent.putExtra("url", url);
        callIntent.putExtra("use_telecom", false);
        callIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // reqCode*10 + 0, 1 or 2 keeps the three PendingIntents for one conversation distinct; the
        // largest value, 99992, fits an int. With FLAG_UPDATE_CURRENT, a later call in the same
        // conversation replaces their extras.
        PendingIntent fullScreenPi = PendingIntent.getActivity(
                this, reqCode * 10, callIntent, piFlags);

        // Action buttons
        Intent answerIntent = new Intent(this, CallAcceptReceiver.class);
        answerIntent.putExtra("conversation_id", convId);
        answerIntent.putExtra("caller_name", callerName);
        answerIntent.putExtra("has_video", hasVideo);
        answerIntent.putExtra("url", url);
        PendingIntent answerPi = PendingIntent.getBroadcast(
                this, reqCode * 10 + 1, answerIntent, piFlags);

        // Decline carries only the conversation id.
        Intent declineIntent = new Intent(this, CallDismissReceiver.class);
        declineIntent.putExtra("conversation_id", convId);
        PendingIntent declinePi = PendingIntent.getBroadcast(
                this, reqCode * 10 + 2, declineIntent, piFlags);

        String emoji = hasVideo ? "📹" : "📞";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "obnevia_calls")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(emoji + " " + callerName)
                        .setContentText(hasVideo ? "Εισερχόμενη βιντεοκλήση" : "Εισερχόμενη κλήση")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setVibrate(new long[]{0, 500, 200, 500, 200, 500})
                        .setFullScreenIntent(fullScreenPi, true)   // ← key: fires over lock screen
                        .setContentIntent(fullScreenPi)
                        .setTimeoutAfter(60000)                    // auto-cancel after 1 min
                        .addAction(0, "📞 Απάντηση", answerPi)
                        .addAction(0, "📵 Απόρριψη", declinePi);

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a new call notification replaces the previous one. It cannot be
        // swiped away because it is ongoing, and it disappears after the 60 s timeout.
        nm.notify(CallRingerService.NOTIF_ID, notificationBuilder.build());
    }

    private void showStandardNotification(String title, String body,
                                           String url, String channelId, String tag) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // url is appended directly to the base, so a url without a leading slash joins onto the
        // host name.
        intent.putExtra("url", "https://app.example" + url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // The request code is the notification id, so each tag keeps its own PendingIntent and url.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, tag.hashCode(), intent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{100, 50, 100});

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the tag: a push with the same tag replaces the earlier one, and all
        // untagged pushes share the "obnevia" slot.
        notificationManager.notify(tag.hashCode(), builder.build());
    }
}
