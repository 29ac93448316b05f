/*
 * Exercises the incoming-call path under Robolectric: a Telecom connection built by
 * ObneviaConnectionService, the IncomingCallActivity screen it opens, the CallRingerService
 * ringer, and the Answer and Decline actions on the ringer's notification. Helpers play each
 * outside party. ringingTelecomCall acts as Telecom, callScreen launches the screen from a
 * captured intent, and ring starts the ringer. idle advances the main looper frame by frame, so
 * timed work fires in order, such as the ringer's delayed screen launch and the screen's timeout
 * of about 60 s. ObneviaConnection keeps its active connection in static state, so each test
 * starts from AndroidHost.setUp and the After hook ends any connection left over.
 */
package com.obnevia.app;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 9: the Telecom call, the call screen, the ringer and its Answer and Decline actions. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used by the Answer and Decline tests to check that the ringer's notification, id 9999, is
     * gone.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // Clears AndroidHost's per-class service map and installs the WebView package before
        // anything starts.
        AndroidHost.setUp();
        // Frames come with time, as on a device: the call screen's endless pulse would otherwise
        // never let the main looper idle.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void dropActiveConnection() {
        // getActive is static, so a call still ringing or active would otherwise carry into the
        // next test method.
        if (ObneviaConnection.getActive() != null) ObneviaConnection.getActive().forceCleanup();
    }

    /** Lets ms pass on the main looper, at least one frame, a frame of 16 ms at a time. */
    static void idle(long ms) {
        // The passed == 0 test makes idle(0) still run one pass of Math.min(16, 0) = 0 ms, which
        // runs only work already due. idle(40) runs 16, 16 and 8 ms and stops at passed = 48, so
        // the total is exactly ms.
        for (long passed = 0; passed == 0 || passed < ms; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - passed)));
        }
    }

    private Intent nextActivity(Class<?> expected) {
        // getNextStartedActivity removes the intent from the app's queue of started activities, so
        // successive calls check launches in the order they happened.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Telecom's part: it asks the ConnectionService for the connection, then to show its UI. */
    private ObneviaConnection ringingTelecomCall() {
        // These extras are the only part of the request that matters here. has_video set to true
        // makes the connection a video call, as asserted later.
        Bundle extras = new Bundle();
        extras.putString("caller_name", "Νίκος");
        extras.putString("conversation_id", "42");
        extras.putBoolean("has_video", true);
        // The request has no phone-account handle or address; the service is built and created as
        // Android would before Telecom calls it.
        ObneviaConnection connection = (ObneviaConnection) Robolectric.setupService(ObneviaConnectionService.class)
                .onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
        // Starting the call screen happens here, as Telecom asks a self-managed connection to show
        // its own UI.
        connection.onShowIncomingCallUi();
        return connection;
    }

    private ActivityController<IncomingCallActivity> callScreen(Intent intent) {
        // setup runs create through visible, so the screen's vibration and its timeout are already
        // running when the test gets the activity.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    private ServiceController<CallRingerService> ring() {
        Intent ring = new Intent(app, CallRingerService.class)
                .putExtra("caller_name", "Νίκος").putExtra("conversation_id", "42");
        // Flags 0 and startId 1 stand for the first start command Android would deliver. The
        // caller and conversation match the Telecom call's extras.
        return Robolectric.buildService(CallRingerService.class, ring).create().startCommand(0, 1);
    }

    @Test
    public void connectionServiceBuildsRingingCallThatOpensCallScreenAndAnswers() {
        // A second incoming call must end the first. Clearing the started activities lets
        // nextActivity see only the newer call's screen.
        ObneviaConnection older = ringingTelecomCall();
        shadowOf(app).clearNextStartedActivities();
        ObneviaConnection connection = ringingTelecomCall();

        assertEquals(Connection.STATE_DISCONNECTED, older.getState());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertTrue(connection.isVideoCall());
        assertEquals("42", connection.getConversationId());
        Intent screen = nextActivity(IncomingCallActivity.class);
        assertTrue(screen.getBooleanExtra("use_telecom", false));
        assertEquals("Νίκος", screen.getStringExtra("caller_name"));

        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void connectionRejectDisconnectAndAbortEndTheCall() {
        // Each ending runs on a fresh call. Checking that getActive is null after each also means
        // the next pass starts with no active connection.
        for (int i = 0; i < 3; i++) {
            ObneviaConnection connection = ringingTelecomCall();
            if (i == 0) connection.onReject();
            if (i == 1) connection.onDisconnect();
            if (i == 2) connection.onAbort();
            assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
            assertNull(ObneviaConnection.getActive());
        }
    }

    @Test
    public void callScreenShowsCallerAndAcceptAnswersTelecomAndOpensAutoAnswer() {
        ObneviaConnection connection = ringingTelecomCall();
        Intent screen = shadowOf(app).getNextStartedActivity();
        IncomingCallActivity activity = callScreen(screen).get();

        assertEquals("Νίκος", ((TextView) activity.findViewById(R.id.caller_name)).getText().toString());
        assertEquals("Εισερχόμενη βιντεοκλήση...", ((TextView) activity.findViewById(R.id.call_label)).getText().toString());
        // The avatar shows the caller name's first letter.
        assertEquals("Ν", ((TextView) activity.findViewById(R.id.avatar_text)).getText().toString());
        // No ringer service runs in this test, so the vibration comes from the call screen itself.
        assertTrue(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());

        activity.findViewById(R.id.btn_accept).performClick();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        Intent main = nextActivity(MainActivity.class);
        // Accepting with conversation id 42 yields the relative path with conv=42 and
        // auto_answer=1, passed as navigate_to_url along with is_call.
        assertEquals("/messages/?conv=42&auto_answer=1", main.getStringExtra("navigate_to_url"));
        assertTrue(main.getBooleanExtra("is_call", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callScreenRejectAndTimeoutRejectTelecomStopRingerAndClose() {
        ObneviaConnection connection = ringingTelecomCall();
        IncomingCallActivity activity = callScreen(shadowOf(app).getNextStartedActivity()).get();
        // A ringer runs alongside the screen, so rejecting from the screen is checked to stop the
        // ringer service as well.
        CallRingerService ringer = ring().get();
        activity.findViewById(R.id.btn_reject).performClick();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(shadowOf(ringer).isStoppedBySelf());
        assertTrue(activity.isFinishing());

        connection = ringingTelecomCall();
        activity = callScreen(shadowOf(app).getNextStartedActivity()).get();
        // At 59 s the screen is still open. The next second crosses the timeout, which rejects the
        // Telecom call and finishes the screen just as the reject button does.
        idle(59_000);
        assertFalse(activity.isFinishing());
        idle(1_000);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callScreenAcceptWhileLockedWaitsForKeyguardAndWithoutIdOpensMessages() {
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        // While the device is locked, accept only waits for the keyguard. Nothing opens and the
        // screen stays until the lock is lifted.
        shadowOf(km).setKeyguardLocked(true);
        // With no extras, the screen falls back to a default caller name and, on accept, to the
        // plain messages path.
        IncomingCallActivity activity = callScreen(new Intent(app, IncomingCallActivity.class)).get();
        assertEquals("Άγνωστος", ((TextView) activity.findViewById(R.id.caller_name)).getText().toString());
        activity.findViewById(R.id.btn_accept).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(km).setKeyguardLocked(false);
        // Unlocking alone completes the accept: the waiting screen then opens MainActivity and
        // finishes.
        assertEquals("/messages/", nextActivity(MainActivity.class).getStringExtra("navigate_to_url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringerPostsCallNotificationOpensCallScreenAndStopsAfter65s() {
        CallRingerService ringer = ring().get();
        // The ringer runs in the foreground under id 9999, the same id the Decline and Answer
        // tests check as removed.
        assertEquals(9999, shadowOf(ringer).getLastForegroundNotificationId());
        Notification notification = shadowOf(ringer).getLastForegroundNotification();
        assertEquals("obnevia_calls", notification.getChannelId());
        assertNotNull(notification.fullScreenIntent);
        // Index 0 is Answer and index 1 is Decline; later tests tap the actions by these indexes.
        assertEquals("📞 Απάντηση", notification.actions[0].title.toString());
        assertEquals("📵 Απόρριψη", notification.actions[1].title.toString());
        assertTrue(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());

        // The ringer opens the call screen only after a delay: nothing at start, then the screen
        // within 300 ms.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(300);
        Intent screen = nextActivity(IncomingCallActivity.class);
        assertEquals("Νίκος", screen.getStringExtra("caller_name"));
        assertEquals("42", screen.getStringExtra("conversation_id"));

        // 300 + 64,700 = 65,000 ms after start, the point by which the ringer has stopped itself.
        idle(64_700);
        assertTrue(shadowOf(ringer).isStoppedBySelf());
    }

    @Test
    public void declineActionStopsRingerRemovesNotificationAndClosesCallScreen() throws Exception {
        ServiceController<CallRingerService> ringing = ring();
        CallRingerService ringer = ringing.get();
        // A second start command (startId 2) reaches the same ringer. The wake lock taken by the
        // first start must still be released by Decline, as the last assert checks.
        PowerManager.WakeLock firstCallsLock = ShadowPowerManager.getLatestWakeLock();
        ringing.startCommand(0, 2);
        idle(300);
        IncomingCallActivity activity = callScreen(shadowOf(app).getNextStartedActivity()).get();
        Notification notification = shadowOf(ringer).getLastForegroundNotification();

        // AndroidHost.tap hands the Decline broadcast straight to its receiver. The receiver
        // cancels the notification, stops the ringer and closes the screen.
        AndroidHost.tap(notification.actions[1].actionIntent);
        // idle(0) runs whatever the receiver posted to the main looper without advancing time.
        idle(0);
        assertTrue(shadowOf(ringer).isStoppedBySelf());
        assertFalse(shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());
        assertNull(shadowOf(nm).getNotification(9999));
        assertTrue(activity.isFinishing());
        // Decline must open no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(firstCallsLock.isHeld());
    }

    @Test
    public void answerActionStopsRingerClosesCallScreenAndOpensAutoAnswer() throws Exception {
        CallRingerService ringer = ring().get();
        idle(300);
        IncomingCallActivity activity = callScreen(shadowOf(app).getNextStartedActivity()).get();

        AndroidHost.tap(shadowOf(ringer).getLastForegroundNotification().actions[0].actionIntent);
        idle(0);
        assertTrue(shadowOf(ringer).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(9999));
        assertTrue(activity.isFinishing());
        Intent main = nextActivity(MainActivity.class);
        assertEquals("/messages/?conv=42&auto_answer=1", main.getStringExtra("navigate_to_url"));
        assertTrue(main.getBooleanExtra("is_call", false));

        ObneviaConnection connection = ringingTelecomCall();
        activity = callScreen(shadowOf(app).getNextStartedActivity()).get();
        // Sent directly and with no extras while a Telecom call rings. It answers that connection
        // and, lacking a conversation id, opens the plain messages path.
        new CallAcceptReceiver().onReceive(app, new Intent(app, CallAcceptReceiver.class));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertTrue(activity.isFinishing());
        assertEquals("/messages/", nextActivity(MainActivity.class).getStringExtra("navigate_to_url"));
    }
}
