/*
 * Shows a full-screen incoming call screen that vibrates, rings and pulses until the user answers
 * or rejects, or until a 60-second timeout rejects. Both exits stop the local alerts, cancel the
 * CallRingerService notification and stop that service. When the screen was launched with
 * use_telecom, they also answer or reject the active ObneviaConnection. Answering opens
 * MainActivity on the messages page. The static currentInstance lets dismissIfActive close the
 * screen from outside, and each exit clears it.
 */
package com.obnevia.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen incoming call UI.
 *
 *   - Shows caller name & call type on launch
 *   - Vibrates + plays the ringtone
 *   - "Απάντηση" → launch MainActivity with navigate_to_url for auto-answer
 *   - "Απόρριψη" → close
 *   - 60-second auto-dismiss timeout
 *
 * When launched with use_telecom, the active ObneviaConnection is
 * answered or rejected as well.
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Three 800 ms pulses separated by 400 ms gaps, starting with no delay. Because startVibration
     * repeats from index 0, the pattern loops every 3600 ms (0+800+400+800+400+800+400) until
     * stopAlerts cancels it.
     */
    private static final long[] VIBRATE_PATTERN = {0, 800, 400, 800, 400, 800, 400};
    /**
     * When this expires, rejectCall runs exactly as if the user had tapped reject, so a Telecom
     * connection is rejected too.
     */
    private static final int AUTO_DISMISS_MS = 60_000;

    /**
     * Kept as fields so stopAlerts can silence what startVibration and startRingtone started.
     */
    private Vibrator vibrator;
    private Ringtone ringtone;
    private Handler autoDismissHandler;
    private Runnable autoDismissRunnable;

    /**
     * These defaults are replaced in onCreate and normalized there, so acceptCall can call
     * conversationId.isEmpty() without a null check.
     */
    private String callerName = "Άγνωστος";
    private String callerId = "";
    private String conversationId = "";
    private boolean hasVideo = false;

    /**
     * Decides whether acceptCall and rejectCall act on ObneviaConnection.getActive();
     * dismissIfActive clears it after answering.
     */
    private boolean useTelecom = false;

    // Static so receivers can dismiss the call screen while it is showing.
    private static IncomingCallActivity currentInstance = null;

    /**
     * Goes through rejectCall, so a Telecom-launched screen also rejects its Connection. When
     * CallAcceptReceiver passes answered, that Connection is answered instead and only the screen
     * closes.
     */
    public static void dismissIfActive(boolean answered) {
        // rejectCall sets currentInstance to null, so the instance is read once into a local.
        IncomingCallActivity a = currentInstance;
        if (a != null) {
            if (answered) {
                ObneviaConnection conn = a.useTelecom ? ObneviaConnection.getActive() : null;
                if (conn != null) conn.acceptCall();
                // This must be cleared before rejectCall runs, or rejectCall would reject the
                // connection that was just answered.
                a.useTelecom = false;
            }
            a.rejectCall();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so a receiver firing during setup can still find and close this
        // screen.
        currentInstance = this;

        // From O_MR1 the activity's own lock-screen methods are used; older versions get the
        // equivalent window flags. The null callback means the dismiss result is ignored here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // Keeps the display awake for as long as the window is visible, not only for the duration
        // of a wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        callerName = intent.getStringExtra("caller_name");
        callerId   = intent.getStringExtra("caller_id");
        conversationId = intent.getStringExtra("conversation_id");
        hasVideo   = intent.getBooleanExtra("has_video", false);
        useTelecom = intent.getBooleanExtra("use_telecom", false); // Telecom call path?

        // An empty or missing name becomes the placeholder, so the avatar check below always sees
        // at least one character.
        if (callerName == null || callerName.isEmpty()) callerName = "Άγνωστος";
        if (callerId == null) callerId = "";
        if (conversationId == null) conversationId = "";

        setContentView(R.layout.activity_incoming_call);

        TextView nameView = findViewById(R.id.caller_name);
        TextView typeView = findViewById(R.id.call_label);
        TextView avatarText = findViewById(R.id.avatar_text);
        ImageView acceptBtn = findViewById(R.id.btn_accept);
        ImageView rejectBtn = findViewById(R.id.btn_reject);

        nameView.setText(callerName);
        typeView.setText(hasVideo ? "Εισερχόμενη βιντεοκλήση..." : "Εισερχόμενη κλήση...");

        // Shows the upper-cased first character, e.g. "maria" becomes "M".
        if (callerName.length() > 0) {
            avatarText.setText(String.valueOf(callerName.charAt(0)).toUpperCase());
        }

        acceptBtn.setOnClickListener(v -> acceptCall());
        rejectBtn.setOnClickListener(v -> rejectCall());

        startVibration();
        startRingtone();
        startPulseAnimation();

        // The runnable is stored so that stopAlerts can remove exactly this timeout.
        autoDismissHandler = new Handler(Looper.getMainLooper());
        autoDismissRunnable = this::rejectCall;
        autoDismissHandler.postDelayed(autoDismissRunnable, AUTO_DISMISS_MS);
    }

    private void startVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.os.VibratorManager vm = (android.os.VibratorManager)
                        getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                // If the manager is null, vibrator stays null and the next check returns without
                // vibrating.
                if (vm != null) vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Devices without a vibrator skip vibration; any failure is swallowed so the screen
            // still shows.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
            } else {
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        } catch (Exception e) {}
    }

    private void startRingtone() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only silent mode suppresses the ringtone; in vibrate mode it plays as well as
            // vibrating.
            if (am == null || am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
            ringtone = RingtoneManager.getRingtone(this, soundUri);
            if (ringtone != null) {
                // Looping needs API 28; on older versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                ringtone.setAudioAttributes(attrs);
                ringtone.play();
            }
        } catch (Exception e) {}
    }

    private void startPulseAnimation() {
        try {
            View pulse = findViewById(R.id.pulse_ring);
            AnimationSet set = new AnimationSet(true);

            // Grows from 1x to 1.5x around the view's centre while fading from 0.6 to 0 over 1500
            // ms, repeating forever.
            ScaleAnimation scale = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(1500);
            scale.setRepeatCount(Animation.INFINITE);

            AlphaAnimation alpha = new AlphaAnimation(0.6f, 0f);
            alpha.setDuration(1500);
            alpha.setRepeatCount(Animation.INFINITE);

            set.addAnimation(scale);
            set.addAnimation(alpha);
            // A layout without the pulse view simply gets no animation.
            if (pulse != null) pulse.startAnimation(set);
        } catch (Exception e) {}
    }

    /**
     * Answer path: answers the Telecom connection if there is one and opens
     * the messages page with the auto-answer flag.
     */
    private void acceptCall() {
        // Runs first so the 60-second timeout cannot fire rejectCall after the user has answered.
        stopAlerts();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CallRingerService.NOTIF_ID);
        CallRingerService.stopIfRunning();

        // If we were launched from a Telecom push, answer the Connection
        if (useTelecom) {
            ObneviaConnection conn = ObneviaConnection.getActive();
            if (conn != null) {
                conn.acceptCall();
            }
        }

        // Start MainActivity with navigate_to_url pointing at the messages page
        // with the auto-answer flag.
        String navigateUrl;
        // Example: conversation "abc" gives "/messages/?conv=abc&auto_answer=1", the same format
        // that CallAcceptReceiver builds.
        if (!conversationId.isEmpty()) {
            navigateUrl = "/messages/?conv=" + conversationId + "&auto_answer=1";
        } else {
            navigateUrl = "/messages/";
        }

        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("navigate_to_url", navigateUrl);
        main.putExtra("is_call", true);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager counts as unlocked, so MainActivity is launched directly.
        boolean isLocked = km != null && km.isKeyguardLocked();
        Log.e("ObneviaIncomingCall", "accept: url=" + navigateUrl + " use_telecom=" + useTelecom + " keyguard_locked=" + isLocked);

        // On a locked device MainActivity is started only after the keyguard reports a result, and
        // every outcome launches it. The return stops the direct launch below from starting a
        // second MainActivity.
        if (isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    Log.e("ObneviaIncomingCall", "keyguard dismissed, launching MainActivity");
                    startActivity(main);
                    currentInstance = null;
                    finish();
                    // Only this path and the direct path apply the fade transition; the error and
                    // cancel paths use the default.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                @Override
                public void onDismissError() {
                    Log.e("ObneviaIncomingCall", "keyguard dismiss ERROR, launching anyway");
                    startActivity(main);
                    currentInstance = null;
                    finish();
                }
                @Override
                public void onDismissCancelled() {
                    Log.e("ObneviaIncomingCall", "keyguard dismiss CANCELLED, launching anyway");
                    startActivity(main);
                    currentInstance = null;
                    finish();
                }
            });
            return;
        }

        startActivity(main);
        currentInstance = null;
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shared by the reject button, the 60-second timeout and dismissIfActive.
     */
    private void rejectCall() {
        stopAlerts();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CallRingerService.NOTIF_ID);
        CallRingerService.stopIfRunning();

        // If we were launched from a Telecom push, reject the Connection
        if (useTelecom) {
            ObneviaConnection conn = ObneviaConnection.getActive();
            if (conn != null) {
                conn.rejectCall();
            }
        }

        // Just close
        currentInstance = null;
        finish();
        // No enter animation for whatever is revealed; this screen fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Each stop has its own try, so a failing vibrator cannot keep the ringtone playing. onDestroy
     * calls this again after accept or reject, which only repeats the stops.
     */
    private void stopAlerts() {
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception e) {}
        try { if (ringtone != null && ringtone.isPlaying()) ringtone.stop(); } catch (Exception e) {}
        if (autoDismissHandler != null && autoDismissRunnable != null) {
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAlerts();
        // Cleared only if it still points here, so a newer call screen created in the meantime
        // stays reachable by dismissIfActive.
        if (currentInstance == this) currentInstance = null;
    }
}
