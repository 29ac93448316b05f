// The start: Android starts the app under Robolectric, its host here. Runs MainActivity from the
// launcher intent, does the host's part (AndroidHost), and prints what the app shows.
// Run with: mvn -q test-compile exec:exec@start
package com.obnevia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric's runner, so the launch below gets a simulated Android with the shadows
 * configured for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs the one test method through JUnit and turns the outcome into the exit status: 0 when it
     * passed, or 1 after printing each failure's stack trace.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Must come first, because it clears services kept from an earlier run and installs the
        // WebView package that Capacitor checks before loading.
        AndroidHost.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obnevia.app", MainActivity.class.getName());
        // setup() takes the activity through create, start and resume, as a tap on the launcher
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Services the activity asked to start only run when AndroidHost hands their intents to
        // onStartCommand, so this has to follow the activity's setup.
        AndroidHost.runStartedServices();
        // Advances the main looper by three seconds, so posted and delayed work runs before
        // anything is printed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("== Obnevia started ==");
        System.out.println("WebView: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("JS interface ObneviaNative: "
                + (shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ObneviaNative") != null));
        // Only the last permission request is read, so earlier requests from the same launch are
        // not shown.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions asked: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        // Lists the ids of the phone accounts registered with Telecom for this package.
        for (PhoneAccountHandle handle : shadowOf(telecom).getPhoneAccountsForPackage()) {
            System.out.println("PhoneAccount: " + handle.getId());
        }
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : shadowOf(nm).getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            System.out.println("Notification " + n.getId() + ": "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The cast expects every shown dialog to be an AlertDialog; any other Dialog would
            // throw ClassCastException here.
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + " — " + shown.getMessage());
        }
    }
}
