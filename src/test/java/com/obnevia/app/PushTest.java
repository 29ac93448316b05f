/*
 * Robolectric tests that build FCM-style data maps, hand them to ObneviaMessagingService, and then
 * check what the app does. They look at posted notifications, Telecom incoming-call records and
 * the activities a tap or a call starts. AndroidHost.setUp runs before each test and the static
 * active ObneviaConnection is cleaned up after each, because both hold state that would otherwise
 * carry over between tests. Call pushes take one of two paths. When Telecom permits the call, the
 * test checks the Telecom record. When it does not, the test checks the call screen and the call
 * notification.
 */
package com.obnevia.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: ordinary and incoming-call pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Robolectric makes a fresh Application for each test, so these instance fields never carry
     * over notifications or started activities from an earlier test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final TelecomManager telecom = app.getSystemService(TelecomManager.class);

    /** Telecom's answer when the user has enabled the app's calling account. */
    @Implements(TelecomManager.class)
    public static class ShadowPermittingTelecom extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
            return true;
        }
    }

    @Before
    public void setUp() {
        AndroidHost.setUp();
        // Every test starts with MainActivity marked as not in the foreground, because the static
        // field would otherwise keep whatever an earlier test left in it.
        MainActivity.sIsForeground = false;
    }

    @After
    public void dropActiveConnection() {
        // getActive is static, so a connection created by one call test would otherwise still be
        // the active one in the next test.
        if (ObneviaConnection.getActive() != null) ObneviaConnection.getActive().forceCleanup();
    }

    /** FCM's part: it hands the push's data to the app's messaging service. */
    private static void deliver(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException: deliver("a", "1", "b") reads index 3. An empty call
        // yields an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // setupService builds a new service and runs its onCreate for each push, so no service
        // state is shared between deliveries.
        Robolectric.setupService(ObneviaMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataPushesPostNotificationsOnTheirChannelsEachOfWhoseTapOpensItsOwnUrl() throws Exception {
        deliver("title", "Νέο μήνυμα", "body", "Γεια", "url", "/messages/?conv=3",
                "channel_id", "obnevia_messages", "tag", "msg-3");
        // The notification id is the hashCode of the push's tag.
        Notification first = shadowOf(nm).getNotification("msg-3".hashCode());
        assertEquals("obnevia_messages", first.getChannelId());
        assertEquals("Νέο μήνυμα", title(first));

        // This push has no tag, title, channel or url. It is expected under the id
        // "obnevia".hashCode(), on the default channel, with the app name as its title.
        deliver("body", "Καλημέρα");
        Notification n = shadowOf(nm).getNotification("obnevia".hashCode());
        assertEquals("obnevia_default", n.getChannelId());
        assertEquals("Obnevia", title(n));
        AndroidHost.tap(first.contentIntent);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The relative url from the push is expected back as an absolute address on the app's
        // host.
        assertEquals("https://app.example/messages/?conv=3", main.getStringExtra("url"));
        AndroidHost.tap(n.contentIntent);
        // A push without a url opens the site root.
        assertEquals("https://app.example/", shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        deliver();
        // An empty push posts nothing, so the count stays at the two notifications above.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    @Config(shadows = ShadowPermittingTelecom.class)
    public void callPushWhenPermittedAddsTelecomCallAfterCleaningStaleOne() {
        // ALLOW_ALL makes the shadow record addNewIncomingCall requests, so getOnlyIncomingCall
        // has something to return.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        ObneviaConnection stale = new ObneviaConnection(app);
        // The stale connection is already showing its incoming-call UI. The new push is expected
        // to disconnect it before adding the new call.
        stale.onShowIncomingCallUi();

        deliver("channel_id", "obnevia_calls", "caller_name", "Ελένη", "caller_id", "5",
                "conversation_id", "42", "has_video", "true");

        assertEquals(android.telecom.Connection.STATE_DISCONNECTED, stale.getState());
        ShadowTelecomManager.IncomingCallRecord call = shadowOf(telecom).getOnlyIncomingCall();
        assertEquals("ObneviaVoIP", call.phoneAccount.getId());
        assertEquals("Ελένη", call.extras.getString("caller_name"));
        assertEquals("42", call.extras.getString("conversation_id"));
        assertTrue(call.extras.getBoolean("has_video"));
        // The preference flag is expected to be set once a call has gone through Telecom.
        assertTrue(app.getSharedPreferences("obnevia_prefs", Context.MODE_PRIVATE)
                .getBoolean("tier1_ever_succeeded", false));
        // When Telecom takes the call, no fallback call notification (id 9999) may be posted.
        assertNull(shadowOf(nm).getNotification(9999));
    }

    @Test
    public void callPushWhenNotPermittedOpensCallScreenThroughPresenceAndPostsCallNotification() throws Exception {
        // Only the tag marks this as a call, with no channel_id given. Without the permitting
        // shadow, Telecom does not allow the call.
        deliver("tag", "obnevia-call", "caller_name", "Κώστας", "conversation_id", "42");

        assertTrue(shadowOf(telecom).getAllIncomingCalls().isEmpty());
        // The call screen is expected only after the started services have run, so the activity is
        // launched from within a service.
        AndroidHost.runStartedServices();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Κώστας", screen.getStringExtra("caller_name"));
        assertEquals("42", screen.getStringExtra("conversation_id"));
        assertFalse(screen.getBooleanExtra("use_telecom", true));

        Notification n = shadowOf(nm).getNotification(9999);
        assertEquals("obnevia_calls", n.getChannelId());
        // The title is the phone emoji followed by the caller name.
        assertEquals("📞 Κώστας", title(n));
        assertNotNull(n.fullScreenIntent);
        assertEquals("📞 Απάντηση", n.actions[0].title.toString());
        assertEquals("📵 Απόρριψη", n.actions[1].title.toString());
    }

    @Test
    public void callerNameFallsBackToBodyThenTitleThenUnknown() {
        // Each row holds the expected name first, then key, value pairs. Row three expects the
        // video emoji to be stripped from the title. Row four has nothing after the emoji, so the
        // final fallback name is expected.
        String[][] pushes = {
                {"Άννα", "caller_name", "Άννα", "body", "Κλήση από Γιώργος"},
                {"Γιώργος", "body", "Κλήση από Γιώργος", "title", "📞 Δήμητρα"},
                {"Δήμητρα", "title", "📹 Δήμητρα"},
                {"Άγνωστος", "title", "📞 "},
        };
        for (String[] push : pushes) {
            // The row minus its expected name, plus the channel pair: row one has length 5, so
            // data has length 6 (2 for the channel pair + 4 copied).
            String[] data = new String[push.length + 1];
            data[0] = "channel_id";
            data[1] = "obnevia_calls";
            System.arraycopy(push, 1, data, 2, push.length - 1);
            deliver(data);
            // Every call notification uses id 9999, so each push replaces the one before and the
            // lookup always returns the latest.
            assertEquals("📞 " + push[0], title(shadowOf(nm).getNotification(9999)));
        }
    }
}
