/*
 * Runs ObneviaPresenceService and ObneviaWebSocketClient against a MockWebServer that listens on
 * the port of the obnevia.presence.cookie_url system property. A WebSocketListener plays the
 * presence server. Socket traffic arrives on OkHttp threads while the app's work runs on
 * Robolectric's main looper. For this reason await alternates real sleeps with idling the looper,
 * and pass advances looper time so the app's timers fire, such as pings and reconnect delays. The
 * listener records each text the app sends and each close code, and keeps the latest server-side
 * socket in a volatile field read from the test thread. Each test begins with the app out of the
 * foreground and ends by stopping the service and shutting the server down.
 */
package com.obnevia.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 and 11: the presence service and its WebSocket, against a local presence server on the
 * port that the build gives the obnevia.presence.* properties.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * Both the cookie origin and the server's port come from this property, so a cookie set for it
     * is sent with the app's upgrade request.
     */
    private static final String ORIGIN = System.getProperty("obnevia.presence.cookie_url");
    private static final String CONNECTED = "Συνδεδεμένο · διαθέσιμο για κλήσεις";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final MockWebServer server = new MockWebServer();
    /**
     * Both queues are filled on OkHttp threads and read with timed polls from the test thread.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> closeCodes = new LinkedBlockingQueue<>();
    private volatile WebSocket serverSide;

    /** The presence server's side of each connection. */
    private final WebSocketListener presence = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            serverSide = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closeCodes.add(code);
            // Closing back with 1000, a normal closure, completes the close handshake the app
            // started.
            webSocket.close(1000, null);
        }
    };

    @Before
    public void setUp() throws Exception {
        AndroidHost.setUp();
        // sIsForeground is static; resetting it means a call event opens the call screen unless a
        // test sets it again.
        MainActivity.sIsForeground = false;
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(ORIGIN).getPort());
    }

    @After
    public void tearDown() throws Exception {
        // stop only queues a stop command. runStartedServices delivers it and destroys the
        // service, and idling runs its posted work before the server goes down.
        ObneviaPresenceService.stop(app);
        AndroidHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }

    private void acceptUpgrade() {
        // Each queued response accepts one upgrade, so a test queues one before every connection
        // it expects.
        server.enqueue(new MockResponse().withWebSocketUpgrade(presence));
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 tries with a 20 ms sleep each give about 5 s of wall time.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String presenceText() {
        // 7777 is the presence service's notification id; the method returns null while nothing is
        // posted under it.
        Notification n = shadowOf(nm).getNotification(7777);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private ObneviaPresenceService startPresence() throws Exception {
        ObneviaPresenceService.start(app);
        // start only queues the service; runStartedServices runs it and returns the instance that
        // received the command.
        return (ObneviaPresenceService) AndroidHost.runStartedServices();
    }

    /**
     * A call-init event carrying the caller's name and id 7, conversation 42 and video, in the
     * shape the service reads.
     */
    private static final String CALL = "{\"type\":\"webrtc\",\"action\":\"webrtc_call_init\",\"from_user_name\":\"Σοφία\","
            + "\"from_user_id\":7,\"conversation_id\":42,\"has_video\":true}";

    @Test
    public void webSocketSendsSessionCookieAndCallEventOpensCallScreenUnlessAppIsInFront() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sessionid=abc123");
        acceptUpgrade();
        startPresence();

        RecordedRequest upgrade = server.takeRequest(5, TimeUnit.SECONDS);
        // The upgrade must carry the session cookie from CookieManager, the origin, and a fixed
        // user agent.
        assertTrue(upgrade.getHeader("Cookie").contains("sessionid=abc123"));
        assertEquals(ORIGIN, upgrade.getHeader("Origin"));
        assertEquals("Capacitor ExampleApp/1.0 (Native-Presence)", upgrade.getHeader("User-Agent"));
        await(() -> CONNECTED.equals(presenceText()) && serverSide != null);

        serverSide.send(CALL);
        // peek leaves the intent in place for getNextStartedActivity below.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Σοφία", screen.getStringExtra("caller_name"));
        assertEquals("7", screen.getStringExtra("caller_id"));
        assertEquals("42", screen.getStringExtra("conversation_id"));
        assertTrue(screen.getBooleanExtra("has_video", false));
        // Numeric ids arrive as strings, and the call page path is built from conversation id 42.
        assertEquals("/messages/?conv=42&auto_answer=1", screen.getStringExtra("url"));

        // With the app in front, the same event starts no screen. The sleep gives OkHttp time to
        // deliver the event before the looper is idled.
        MainActivity.sIsForeground = true;
        serverSide.send(CALL);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // 25 s of looper time brings a ping from the app.
        pass(Duration.ofSeconds(25));
        assertEquals("{\"action\":\"ping\"}", received.poll(5, TimeUnit.SECONDS));

        // An upgrade is queued before the server closes with 1001. The notification leaves the
        // connected text, and within 1 s a new upgrade request arrives and connects again.
        acceptUpgrade();
        serverSide.close(1001, "going away");
        await(() -> !CONNECTED.equals(presenceText()));
        pass(Duration.ofSeconds(1));
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        await(() -> CONNECTED.equals(presenceText()));
    }

    @Test
    public void presenceNotificationFollowsConnectionAndStopOrTimeoutIsFinalWhileDestroyRestarts() throws Exception {
        acceptUpgrade();
        startPresence();
        // Without a session cookie the service shows the reconnecting text and makes no request in
        // the first second. Once the cookie is set, a retry within 2 s connects.
        assertEquals("Επανασύνδεση…", presenceText());
        pass(Duration.ofSeconds(1));
        assertEquals(0, server.getRequestCount());

        CookieManager.getInstance().setCookie(ORIGIN, "sessionid=abc123");
        pass(Duration.ofSeconds(2));
        await(() -> CONNECTED.equals(presenceText()));

        // An explicit stop is final: the socket closes with 1000, nothing restarts within 2 s, and
        // only one upgrade was ever made.
        ObneviaPresenceService.stop(app);
        ObneviaPresenceService stopped = (ObneviaPresenceService) AndroidHost.runStartedServices();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertEquals(Integer.valueOf(1000), closeCodes.poll(5, TimeUnit.SECONDS));
        pass(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, server.getRequestCount());

        acceptUpgrade();
        ObneviaPresenceService timedOut = startPresence();
        // An onTimeout from Android stops the service itself, and the following onDestroy queues
        // no restart.
        timedOut.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(timedOut).isStoppedBySelf());
        timedOut.onDestroy();
        pass(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());

        acceptUpgrade();
        // A destroy without a stop or timeout before it queues nothing at once, then within 1 s a
        // restart that is not the stop action.
        startPresence().onDestroy();
        assertNull(shadowOf(app).getNextStartedService());
        pass(Duration.ofSeconds(1));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(ObneviaPresenceService.class.getName(), restart.getComponent().getClassName());
        assertFalse(ObneviaPresenceService.ACTION_STOP.equals(restart.getAction()));
    }

    @Test
    public void webSocketStoppedAndStartedAgainKeepsItsNewSocketWhenTheOldOneClosesLate() throws Exception {
        CookieManager.getInstance().setCookie(ORIGIN, "sessionid=abc123");
        ObneviaWebSocketClient client = new ObneviaWebSocketClient(app, null);
        acceptUpgrade();
        client.start();
        await(() -> serverSide != null);

        acceptUpgrade();
        // Stop followed at once by start makes a new socket before the old one's close arrives
        // with 1000. The late close must not mark the client disconnected or trigger a third
        // upgrade, so the count stays at 2.
        client.stop();
        client.start();
        assertEquals(Integer.valueOf(1000), closeCodes.poll(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        pass(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(2, server.getRequestCount());
        client.stop();
    }
}
