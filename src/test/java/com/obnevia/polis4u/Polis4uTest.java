/*
 * Robolectric tests for polis4u's MainActivity and Polis4uMessagingService. A launch test starts
 * the activity with a navigate_to_url extra and checks three things. These are the JavaScript run
 * in the bridge's WebView, the notification channels created at launch, and the cookie setting. A
 * push test feeds data maps to the service and checks that notifications are keyed by tag and that
 * a tap reopens MainActivity with the push's path. AndroidHost.setUp runs before each test.
 */
package com.obnevia.polis4u;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.obnevia.app.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the earlier polis4u version's MainActivity and messaging service. */
@RunWith(RobolectricTestRunner.class)
public class Polis4uTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        AndroidHost.setUp();
    }

    /**
     * Idling the main looper lets work posted during setup run, such as the WebView's JavaScript
     * evaluation, before the caller inspects the WebView.
     */
    private static WebView open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("navigate_to_url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getBridge().getWebView();
    }

    @Test
    public void deepLinkRunsInAppPathInWebViewAndRefusesOthers() {
        WebView webView = open("https://portal.example/forum/12");
        // Only the path of the full address is expected, written with escaped slashes inside a
        // JavaScript string.
        assertEquals("window.location.href=\"\\/forum\\/12\"", shadowOf(webView).getLastEvaluatedJavascript());
        List<String> channels = new ArrayList<>();
        for (NotificationChannel c : shadowOf(nm).getNotificationChannels()) channels.add(c.getId());
        // The activity is expected to create these three channels on launch.
        assertTrue(channels.containsAll(List.of("polis4u_default", "polis4u_updates", "polis4u_forum")));
        assertTrue(CookieManager.getInstance().acceptCookie());

        // Each entry must produce no JavaScript at all. The entries are a javascript: scheme,
        // another host, a protocol-relative address, and backslash or tab forms that could be read
        // as another host. The entry is the assertion message, so a failure shows which one ran.
        for (String refused : List.of("javascript:alert(1)", "http://other.example/", "//other.example/x",
                "/\\other.example", "\\\\other.example", "/\t/other.example")) {
            assertNull(refused, shadowOf(open(refused)).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void pushPostsOneNotificationPerTagWhoseTapOpensMainActivityWithItsPath() throws Exception {
        String longBody = "Νέα απάντηση στο θέμα σας για τη συντήρηση των δρόμων";
        Polis4uMessagingService service = Robolectric.setupService(Polis4uMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Forum", "body", longBody,
                "url", "/forum/12", "channel_id", "polis4u_forum", "tag", "forum")));
        // The notification is posted under the tag and under an id equal to the tag's hashCode.
        Notification n = shadowOf(nm).getNotification("forum", "forum".hashCode());
        assertEquals("polis4u_forum", n.getChannelId());
        assertEquals(longBody, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        AndroidHost.tap(n.contentIntent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries the push's relative path unchanged, and MainActivity resolves it.
        assertEquals("/forum/12", opened.getStringExtra("navigate_to_url"));

        // The same tag replaces the earlier notification. With no channel_id the default channel
        // is expected, and for this short body no big-text style is expected.
        service.onMessageReceived(new RemoteMessage(Map.of("body", "Σύντομο", "tag", "forum")));
        assertEquals(1, shadowOf(nm).size());
        n = shadowOf(nm).getNotification("forum", "forum".hashCode());
        assertEquals("polis4u_default", n.getChannelId());
        assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
