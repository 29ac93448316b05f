package com.obnevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service για εισερχόμενες κλήσεις:
 * 1. Ξεκινά αμέσως foreground με το notification της κλήσης
 * 2. Ανάβει την οθόνη, δονεί και παίζει ringtone
 * 3. Εκκινεί το IncomingCallActivity μέσα από foreground context
 * 4. Σταματά μόνο του μετά από 65 sec
 */
public class CallRingerService extends Service {

    private static final String TAG = "CallRingerService";
    private static final String CHANNEL_ID = "obnevia_calls";
    static final int NOTIF_ID = 9999;
    private static final long[] VIBRATE_PATTERN = {0, 800, 400, 800, 400, 800, 400};
    private static final long AUTO_STOP_MS = 65_000L;

    private Vibrator vibrator;
    private Ringtone ringtone;
    private android.os.PowerManager.WakeLock wakeLock;
    private Handler autoStopHandler;
    /**
     * Lets stopIfRunning reach the running service. Set in onCreate and cleared by cleanup.
     */
    private static CallRingerService instance = null;

    /**
     * Stops the foreground notification, vibration and ringtone if the
     * service is running.
     */
    public static void stopIfRunning() {
        // cleanup() clears the static instance, so keep a local reference.
        CallRingerService service = instance;
        // Null before onCreate or after cleanup, so repeated calls do nothing.
        if (service != null) {
            service.cleanup();
            service.stopForeground(true);
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Αν το intent είναι null (π.χ. sticky restart) απλά stop
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Διαβάζουμε τα στοιχεία κλήσης από το intent
        String callerName = intent.getStringExtra("caller_name");
        if (callerName == null || callerName.isEmpty()) callerName = "Άγνωστος";
        String callerId = intent.getStringExtra("caller_id");
        String conversationId = intent.getStringExtra("conversation_id");
        boolean hasVideo = intent.getBooleanExtra("has_video", false);
        String url = intent.getStringExtra("url");

        // 1. ΑΜΕΣΑ foreground με notification
        startForeground(NOTIF_ID, buildCallNotification(
                callerName, conversationId, hasVideo, url));

        // 2. WakeLock για να ανάψει η οθόνη
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A second start command replaces the earlier call's lock, so that one is released.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE keeps it
                // on briefly after release.
                wakeLock = pm.newWakeLock(
                        android.os.PowerManager.FULL_WAKE_LOCK
                                | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | android.os.PowerManager.ON_AFTER_RELEASE,
                        "obnevia:incomingcall");
                // The timeout bounds the lock even if cleanup never runs. At 60 s it is shorter
                // than AUTO_STOP_MS (65 s), so the lock may already be released when cleanup
                // checks isHeld.
                wakeLock.acquire(60_000L); // 60 sec
                Log.d(TAG, "WakeLock acquired — screen should turn on");
            }
        } catch (Exception e) {
            Log.w(TAG, "WakeLock error: " + e.getMessage());
        }

        // 3. Vibration + Ringtone
        startVibration();
        startRingtone();

        // 4. Launch IncomingCallActivity μέσα από foreground context
        final String finalCallerName = callerName;

        // A second start command drops the earlier call's pending launch and auto-stop.
        if (autoStopHandler != null) autoStopHandler.removeCallbacksAndMessages(null);
        autoStopHandler = new Handler(Looper.getMainLooper());
        // Runs 300 ms later on the main looper, after startForeground has returned, unless cleanup
        // removed it first. A failure is only logged. The notification's full-screen intent
        // targets the same activity.
        autoStopHandler.postDelayed(() -> {
            try {
                android.content.Intent act = new android.content.Intent(this, IncomingCallActivity.class);
                act.putExtra("caller_name", finalCallerName);
                // Null ids become "" so the activity gets non-null extras. callerName was already
                // defaulted above.
                act.putExtra("caller_id", callerId != null ? callerId : "");
                act.putExtra("conversation_id", conversationId != null ? conversationId : "");
                act.putExtra("has_video", hasVideo);
                act.putExtra("url", url != null ? url : "");
                act.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(act);
                Log.d(TAG, "IncomingCallActivity launched from foreground service");
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch IncomingCallActivity: " + e.getMessage());
            }
            // Δεν σταματάμε το FGS εδώ — ringtone και vibration παραμένουν ενεργά
            // έως ότου κληθεί το cleanup().
        }, 300);

        // Auto-stop σε 65 sec σαν ασφάλεια
        // Stops ringing after 65 s if nobody answers or rejects. cleanup removes this callback, so
        // an earlier stopIfRunning cancels it.
        autoStopHandler.postDelayed(() -> {
            cleanup();
            stopForeground(true);
            stopSelf();
        }, AUTO_STOP_MS);

        // The system does not recreate the service after killing it. A null intent is stopped
        // above in any case.
        return START_NOT_STICKY;
    }

    /**
     * On O and later, channel settings apply only when the channel is first created. Changes here
     * do not alter an existing channel with the same CHANNEL_ID.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Κλήσεις Obnevia", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Εισερχόμενες κλήσεις");
            channel.enableVibration(true);
            channel.setVibrationPattern(VIBRATE_PATTERN);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Build a foreground-service notification for incoming calls, with a
     * full-screen intent and accept/reject actions.
     */
    private Notification buildCallNotification(
            String callerName, String conversationId, boolean hasVideo, String url) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S on, a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
            // there.
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // hashCode % 10000 lies in -9999..9999, and abs maps it to 0..9999. A hashCode of -123456
        // gives -3456, then 3456. Every null or empty id gives 0.
        int callerHash = (conversationId != null && !conversationId.isEmpty())
                ? Math.abs(conversationId.hashCode() % 10000) : 0;

        // Tap notification body → IncomingCallActivity
        android.content.Intent callerIntent = new android.content.Intent(this, IncomingCallActivity.class);
        callerIntent.putExtra("caller_name", callerName);
        callerIntent.putExtra("conversation_id", conversationId != null ? conversationId : "");
        callerIntent.putExtra("has_video", hasVideo);
        callerIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are not part of PendingIntent identity, so the request code separates
        // conversations. ×10 + 0/1/2 gives body, accept and reject their own slots, e.g. 34560,
        // 34561, 34562. Two ids with the same callerHash share slots, and FLAG_UPDATE_CURRENT
        // replaces the older extras.
        PendingIntent callerPI = PendingIntent.getActivity(this, callerHash * 10, callerIntent, flags);

        // "Απάντηση" → CallAcceptReceiver (full payload: conversation_id, caller_name, has_video, url)
        android.content.Intent acceptIntent = new android.content.Intent(this, CallAcceptReceiver.class);
        acceptIntent.putExtra("conversation_id", conversationId != null ? conversationId : "");
        acceptIntent.putExtra("caller_name", callerName);
        acceptIntent.putExtra("has_video", hasVideo);
        // CallAcceptReceiver reads only conversation_id and caller_name. It builds its own URL.
        acceptIntent.putExtra("url", url != null ? url : "/messages/");
        PendingIntent acceptPI = PendingIntent.getBroadcast(this, callerHash * 10 + 1, acceptIntent, flags);

        // "Απόρριψη" → CallDismissReceiver
        android.content.Intent dismissIntent = new android.content.Intent(this, CallDismissReceiver.class);
        dismissIntent.putExtra("conversation_id", conversationId != null ? conversationId : "");
        PendingIntent dismissPI = PendingIntent.getBroadcast(this, callerHash * 10 + 2, dismissIntent, flags);

        // The notification times out after 60 s. The service stops itself after AUTO_STOP_MS.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("📞 " + callerName)
                .setContentText(hasVideo ? "Εισερχόμενη βιντεοκλήση" : "Εισερχόμενη κλήση")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(true)
                .setFullScreenIntent(callerPI, true)
                .setContentIntent(callerPI)
                .setTimeoutAfter(60_000L)
                .addAction(0, "📞 Απάντηση", acceptPI)
                .addAction(0, "📵 Απόρριψη", dismissPI)
                .build();
    }

    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.os.VibratorManager vm = (android.os.VibratorManager)
                        getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Without vibrator hardware this returns early. The field stays set, and cleanup
            // cancels it.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until cancel().
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
            } else {
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Vibration error: " + e.getMessage());
        }
    }

    private void startRingtone() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A second start command replaces the earlier call's ringtone, so that one is stopped.
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Looping exists only on P and later. Below that the ringtone plays once.
                    ringtone.setLooping(true);
                }
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Only RINGER_MODE_SILENT suppresses playback. In vibrate mode the ringtone still
                // plays.
                if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    ringtone.play();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Ringtone error: " + e.getMessage());
        }
    }

    /**
     * Every step checks for null and then nulls the field, so running cleanup twice repeats
     * nothing. It also clears the static instance.
     */
    private void cleanup() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (ringtone != null) {
            if (ringtone.isPlaying()) ringtone.stop();
            ringtone = null;
        }
        // Released only while held, because the 60 s acquire timeout may already have released it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (autoStopHandler != null) {
            // A null token removes every message on this handler: the auto-stop and a 300 ms
            // launch that has not run yet.
            autoStopHandler.removeCallbacksAndMessages(null);
            autoStopHandler = null;
        }
        instance = null;
    }

    @Override
    public void onDestroy() {
        // Also covers a system stop. After stopIfRunning, the fields are already null.
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
