package com.obnevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * ObneviaPresenceService — foreground service that keeps the app reachable
 * for incoming voice/video calls.
 *
 * 1. Holds a persistent minimum-importance foreground notification
 *    ("Obnevia · Ενεργό" channel).
 * 2. Runs a ObneviaWebSocketClient; incoming-call events from it launch
 *    IncomingCallActivity when the app is not in the foreground.
 * 3. Exposes routeIncomingCall(context, extras), which forwards an incoming
 *    call to IncomingCallActivity through this service.
 */
public class ObneviaPresenceService extends Service
        implements ObneviaWebSocketClient.Callbacks {
    private static final String TAG = "ObneviaPresence";

    private static final String CHANNEL_ID = "obnevia_presence";
    private static final int    NOTIF_ID   = 7777;

    public static final String ACTION_START       = "com.obnevia.app.PRESENCE_START";
    public static final String ACTION_STOP        = "com.obnevia.app.PRESENCE_STOP";
    public static final String ACTION_INCOMING_CALL = "com.obnevia.app.INCOMING_CALL";

    /** True while the service is in the foreground. */
    private static volatile boolean isRunning = false;

    /** Connection state of the WebSocket — true after onConnected, false after onDisconnected. */
    private static volatile boolean wsConnected = false;

    /** WebSocket client managed by this service's lifecycle. */
    private ObneviaWebSocketClient wsClient;

    /** Set when ACTION_STOP was received, so onDestroy does not restart the service. */
    private boolean stopRequested;

    public static boolean isRunning() { return isRunning; }

    public static boolean isWsConnected() { return wsConnected; }

    /**
     * Start the service. Failures are logged and swallowed so they never
     * crash the host process.
     */
    public static void start(Context context) {
        try {
            Log.e(TAG, "STAGE: svc_start_static_called");
            Intent intent = new Intent(context, ObneviaPresenceService.class);
            intent.setAction(ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a background start must use startForegroundService. The service
                // then has to call startForeground promptly, which onStartCommand does for every
                // action.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "STAGE: svc_start_static_failed");
        }
    }

    /** Stop the service. */
    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, ObneviaPresenceService.class);
            intent.setAction(ACTION_STOP);
            // Even the stop action passes through startAsForeground first in onStartCommand.
            context.startService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Forward an incoming call to the service, which launches
     * IncomingCallActivity with the given extras.
     */
    public static void routeIncomingCall(Context context, Bundle extras) {
        try {
            Intent intent = new Intent(context, ObneviaPresenceService.class);
            intent.setAction(ACTION_INCOMING_CALL);
            // Null extras are allowed; the activity is then launched without caller data.
            if (extras != null) intent.putExtras(extras);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "STAGE: svc_onCreate");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this START_STICKY service. It is treated
        // as ACTION_START, so the WebSocket client comes back.
        String action = (intent != null && intent.getAction() != null)
                ? intent.getAction()
                : ACTION_START;
        Log.e(TAG, "STAGE: svc_onStartCommand action=" + action);

        // Always go into foreground first — Android 8+ requires startForeground
        // shortly after startForegroundService.
        startAsForeground();

        if (ACTION_STOP.equals(action)) {
            // Set before stopSelf so that onDestroy skips its delayed restart.
            stopRequested = true;
            isRunning = false;
            stopWebSocketClient();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_INCOMING_CALL.equals(action)) {
            handleIncomingCallFromForeground(intent);
            // This action does not start the WebSocket client. If the service was created by this
            // action, the client starts only on a later ACTION_START or onTaskRemoved.
            return START_STICKY;
        }

        // ACTION_START — bring up the WebSocket client to watch for incoming calls.
        startWebSocketClient();
        return START_STICKY; // restart automatically if killed
    }

    // ── WebSocket bridge ─────────────────────────────────────────────────────

    private synchronized void startWebSocketClient() {
        Log.e(TAG, "STAGE: svc_startWebSocketClient");
        // The existing client is reused, so repeated ACTION_START calls run start() again on the
        // same instance.
        if (wsClient == null) {
            wsClient = new ObneviaWebSocketClient(getApplicationContext(), this);
        }
        wsClient.start();
    }

    /**
     * Synchronized with startWebSocketClient so the wsClient field is never replaced in the middle
     * of either method.
     */
    private synchronized void stopWebSocketClient() {
        if (wsClient != null) {
            wsClient.stop();
            wsClient = null;
        }
        // Reset even when no client exists, so the notification never reports a connection after a
        // stop.
        wsConnected = false;
    }

    // Callbacks ────────────────────────────────────────────────────────────────

    @Override
    public void onConnected() {
        Log.e(TAG, "STAGE: svc_cb_onConnected");
        wsConnected = true;
        refreshNotification();
    }

    @Override
    public void onDisconnected() {
        Log.e(TAG, "STAGE: svc_cb_onDisconnected");
        wsConnected = false;
        refreshNotification();
    }

    @Override
    public void onIncomingCall(JSONObject callData) {
        // Only launch IncomingCallActivity when the app is NOT in foreground.
        boolean appInForeground = MainActivity.sIsForeground;
        Log.e(TAG, "STAGE: svc_cb_onIncomingCall");
        // When the app is visible, the event is dropped here and the call UI is not launched.
        if (appInForeground) {
            return;
        }
        try {
            String callerName  = callData.optString("from_user_name", "");
            // optInt turns a missing id into 0, so the result is "0", not empty. For example, a
            // missing conversation_id gives "/messages/?conv=0&auto_answer=1".
            String callerId    = String.valueOf(callData.optInt("from_user_id", 0));
            String convId      = String.valueOf(callData.optInt("conversation_id", 0));
            boolean hasVideo   = callData.optBoolean("has_video", false);

            if (callerName.isEmpty()) callerName = "Άγνωστος";

            String url = "/messages/?conv=" + convId + "&auto_answer=1";

            Bundle extras = new Bundle();
            extras.putString("caller_name", callerName);
            extras.putString("caller_id", callerId);
            extras.putString("conversation_id", convId);
            extras.putBoolean("has_video", hasVideo);
            extras.putString("url", url);

            launchIncomingCallActivity(extras);
        } catch (Exception e) {
            Log.e(TAG, "STAGE: svc_onIncomingCall_error");
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only ever started.
        return null;
    }

    /**
     * Called when the user swipes the app out of the recents tray: re-post the
     * foreground notification and re-arm the WebSocket client.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(TAG, "STAGE: svc_onTaskRemoved");
        // Re-posts the foreground notification and calls start() again on the existing client.
        startAsForeground();
        startWebSocketClient();
    }

    /**
     * Android 15 ends a data-sync foreground service after its daily time limit, and the service
     * must then stop at once. No restart follows; MainActivity's onResume starts it again.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.e(TAG, "STAGE: svc_onTimeout");
        stopRequested = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "STAGE: svc_onDestroy");
        isRunning = false;
        stopWebSocketClient();
        super.onDestroy();
        // An explicit stop does not restart.
        if (stopRequested) {
            return;
        }
        // Attempt self-restart after a short delay.
        try {
            final Context ctx = getApplicationContext();
            // The restart is posted on the main looper with the application context because this
            // service instance is being destroyed. It is lost if the process dies within the 1000
            // ms delay.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObneviaPresenceService.start(ctx);
                        }
                    }, 1000);
        } catch (Exception ignored) {}
    }

    /**
     * Promote this service to foreground state. On Android 14+ a foreground
     * service type is passed to startForeground.
     */
    private void startAsForeground() {
        try {
            Notification notif = buildPresenceNotification();
            // On SDK 34+, startForeground needs a type, and the type passed must also be declared
            // for this service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, notif,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, notif);
            }
            isRunning = true;
            Log.e(TAG, "STAGE: svc_foreground_ok");
        } catch (Exception e) {
            // A failed promotion is logged only. onStartCommand still goes on to handle the
            // action.
            isRunning = false;
            Log.e(TAG, "STAGE: svc_foreground_failed");
        }
    }

    private void handleIncomingCallFromForeground(Intent intent) {
        // Launch IncomingCallActivity only when the app is NOT in the foreground.
        if (intent == null) return;
        if (MainActivity.sIsForeground) {
            return;
        }
        try {
            Intent launch = new Intent(this, IncomingCallActivity.class);
            // Copies every extra from the routed intent, including the url and caller fields.
            launch.putExtras(intent);
            launch.putExtra("use_telecom", false);
            // With SINGLE_TOP and CLEAR_TOP, an IncomingCallActivity already on top receives the
            // new intent instead of a second instance being created.
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        } catch (Exception ignored) {}
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, its importance and sound can only be changed by the user.
            // Editing these values does not affect devices where the channel was already created.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Obnevia · Ενεργό",
                    NotificationManager.IMPORTANCE_MIN
            );
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            ch.setSound(null, null);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /** After the WebSocket connects/disconnects update the notification text. */
    private void refreshNotification() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Uses the same id as the foreground notification, so the text updates in place.
            if (nm != null) nm.notify(NOTIF_ID, buildPresenceNotification());
        } catch (Exception ignored) {}
    }

    private Notification buildPresenceNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, flags);

        // The text is taken from wsConnected at build time; refreshNotification rebuilds it after
        // every connect or disconnect.
        String ws = wsConnected ? "Συνδεδεμένο · διαθέσιμο για κλήσεις" : "Επανασύνδεση…";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Obnevia")
                .setContentText(ws)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSilent(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(pi)
                .build();
    }

    private void launchIncomingCallActivity(Bundle extras) {
        try {
            Intent intent = new Intent(this, IncomingCallActivity.class);
            intent.putExtras(extras);
            intent.putExtra("use_telecom", false);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "STAGE: svc_launch_call_activity_error");
        }
    }
}
