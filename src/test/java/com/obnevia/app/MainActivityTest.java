/*
 * Checks MainActivity's start from the launcher and its navigation to a call page under
 * Robolectric. This covers the notification channels, phone account and permission setup, the
 * timed prompts, the call overlay, and the polling that waits for the page to reach a requested
 * path. The tests stand in for the page through the WebView shadow: pageAnswers hands a path to
 * the last evaluateJavascript callback, which is how the activity learns where the page is. The
 * activity keeps a pending URL in the obnevia_prefs SharedPreferences until a poll confirms it or
 * the polls give up. Two flags in the same file hold back the phone-account prompt.
 */
package com.obnevia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.obnevia.app.CallTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start from the launcher, and navigation to a call page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity uses for the pending URL and the prompt flags, read
     * and written directly by the tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("obnevia_prefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Clears AndroidHost's service map and installs the WebView package that Capacitor checks
        // before it loads.
        AndroidHost.setUp();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obnevia.app", MainActivity.class.getName());
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }

    /**
     * Counts the window's views whose text contains the string. The caller's name appears only in
     * the call overlay, so the count shows whether the overlay is on screen.
     */
    private static int overlaysWith(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    /** The page's part: it answers the last poll of its path. */
    private static void pageAnswers(MainActivity activity, String path) {
        // The activity polls the page's path through evaluateJavascript. Its callback receives a
        // JSON string, hence the quotes around the path.
        ValueCallback<String> poll = shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback();
        assertNotNull(poll);
        poll.onReceiveValue("\"" + path + "\"");
    }

    private static Intent call(String key, String url) {
        // Every call intent carries is_call and a caller name; key picks between the
        // navigate_to_url and url extras, both of which the activity reads.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(key, url).putExtra("is_call", true).putExtra("caller_name", "Μαρία");
    }

    @Test
    public void launcherStartSetsUpChannelsAccountPermissionsPresenceAndWebView() {
        MainActivity activity = start(launcher()).get();

        List<String> channels = new ArrayList<>();
        for (NotificationChannel c : shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels()) {
            channels.add(c.getId());
        }
        // containsAll rather than equality, so other channels may exist too.
        assertTrue(channels.containsAll(List.of("obnevia_calls", "obnevia_messages", "obnevia_default")));
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        PhoneAccount account = telecom.getPhoneAccount(new PhoneAccountHandle(
                new ComponentName(app, ObneviaConnectionService.class), "ObneviaVoIP"));
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_OWN_CALLS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing runs the started services here, so the presence service is only queued and
        // appears as the first start request.
        assertEquals(ObneviaPresenceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("https://app.example", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("ObneviaNative"));
        assertFalse(webView(activity).getSettings().getMediaPlaybackRequiresUserGesture());

        // The full-screen permission dialog shows at once, while the phone-account prompt appears
        // only after a delay of at most 2.5 s.
        assertEquals(List.of("Άδεια Πλήρους Οθόνης"), dialogTitles());
        idle(2500);
        assertEquals(List.of("Άδεια Πλήρους Οθόνης", "Ενεργοποίηση κλήσεων"), dialogTitles());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens phone-account settings. All started activities are collected,
        // because others may be launched before or alongside it.
        idle(0);
        List<String> opened = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) opened.add(next.getAction());
        assertTrue(opened.contains(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));
    }

    @Test
    public void phoneAccountPromptIsSkippedAfterDontAskAgainOrTier1Success() {
        start(launcher());
        idle(2500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(prefs.getBoolean("phone_account_prompt_dismissed", false));
        // The first pass sets the flag the neutral click already stored, and the second adds
        // tier1_ever_succeeded. After each, a fresh start must show only the full-screen dialog.
        for (String key : List.of("phone_account_prompt_dismissed", "tier1_ever_succeeded")) {
            prefs.edit().putBoolean(key, true).commit();
            ShadowDialog.reset();
            start(launcher());
            idle(2500);
            assertEquals(List.of("Άδεια Πλήρους Οθόνης"), dialogTitles());
        }
    }

    @Test
    public void callNavigationShowsOverlayLoadsCallPageAndFadesOnCallUIReady() throws Exception {
        MainActivity activity = start(call("navigate_to_url", "https://app.example/messages/?conv=42&auto_answer=1")).get();

        // A call start shows over the lock screen and turns the screen on.
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // The pending target is stored as a path without the origin, and stays there until a poll
        // sees the page on it.
        assertEquals("/messages/?conv=42&auto_answer=1", prefs.getString("pending_nav_url", null));
        assertEquals(1, overlaysWith(activity, "Μαρία"));
        assertEquals("https://app.example/messages/?conv=42&auto_answer=1", shadowOf(webView(activity)).getLastLoadedUrl());
        // idle(200) lets the first poll run. Answering with the target clears the pending URL, but
        // the overlay stays even a second later, until the page reports its call UI.
        idle(200);
        pageAnswers(activity, "/messages/?conv=42&auto_answer=1");
        assertNull(prefs.getString("pending_nav_url", null));
        idle(1000);
        assertEquals(1, overlaysWith(activity, "Μαρία"));

        // The page calls onCallUIReady on the ObneviaNative interface; reflection does the same
        // here, and the overlay is gone within 500 ms.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("ObneviaNative");
        java.lang.reflect.Method ready = bridge.getClass().getMethod("onCallUIReady");
        ready.setAccessible(true);
        ready.invoke(bridge);
        idle(500);
        assertEquals(0, overlaysWith(activity, "Μαρία"));
    }

    @Test
    public void relativeUrlExtraNavigatesAndFiftyPollsGiveUp() {
        // A url extra without a leading slash is resolved against the app's origin, giving the
        // same page as the absolute form.
        MainActivity activity = start(call("url", "messages/?conv=7&auto_answer=1")).get();
        assertEquals("https://app.example/messages/?conv=7&auto_answer=1", shadowOf(webView(activity)).getLastLoadedUrl());
        idle(200);
        // Forty-eight answers naming another path leave the URL pending. The 49th answer plus
        // another 120 ms clear it, and 500 ms later the overlay has faded.
        for (int poll = 1; poll < 49; poll++) {
            pageAnswers(activity, "/login/");
            idle(120);
        }
        assertEquals("/messages/?conv=7&auto_answer=1", prefs.getString("pending_nav_url", null));
        pageAnswers(activity, "/login/");
        idle(120);
        assertNull(prefs.getString("pending_nav_url", null));
        idle(500);
        assertEquals(0, overlaysWith(activity, "Μαρία"));
    }

    @Test
    public void newIntentAndResumeNavigateToCallPage() {
        ActivityController<MainActivity> controller = start(launcher());
        // A call intent delivered to the running activity through onNewIntent makes it load the
        // call page.
        controller.newIntent(call("navigate_to_url", "/messages/?conv=9&auto_answer=1"));
        idle(0);
        assertEquals("https://app.example/messages/?conv=9&auto_answer=1",
                shadowOf(webView(controller.get())).getLastLoadedUrl());

        // Clearing the preferences keeps the first part's state out of the second start.
        prefs.edit().clear().commit();
        controller = start(launcher());
        // The pending URL is written after start, so only the pause and resume can pick it up and
        // load it.
        prefs.edit().putString("pending_nav_url", "/messages/?conv=5&auto_answer=1").commit();
        controller.pause().resume();
        idle(0);
        assertEquals("https://app.example/messages/?conv=5&auto_answer=1",
                shadowOf(webView(controller.get())).getLastLoadedUrl());
    }
}
