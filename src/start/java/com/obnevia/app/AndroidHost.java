// The host's part, for the start and the tests: what Android does for the app and Robolectric
// lacks. It gives Capacitor's WebView an installed WebView package and a service-worker
// controller, lets a keyguard dismissal be asked without a callback, as Android does, and runs the
// services the app asks Android to start and the PendingIntents a tap sends. The shadows are
// named in src/test/resources/robolectric.properties.
package com.obnevia.app;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {

    /** The running services by class, as Android keeps one instance of each. */
    private static final Map<String, Service> services = new HashMap<>();

    private AndroidHost() {}

    /** An installed, current WebView package, which Capacitor checks before it loads. */
    public static void setUp() {
        services.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Starts every service that the app has asked for since the last call, each intent reaching
     * onStartCommand of the one running instance of its class; returns the last one started.
     */
    public static Service runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Service last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            last = services.get(name);
            if (last == null || shadowOf(last).isStoppedBySelf()) {
                last = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
                services.put(name, last);
            }
            last.onStartCommand(intent, 0, 1);
            // Android destroys a service that has stopped itself.
            if (shadowOf(last).isStoppedBySelf()) last.onDestroy();
        }
        return last;
    }

    /**
     * A tap on a notification or its action: Android sends its PendingIntent. Robolectric does not
     * hand an explicit broadcast to a manifest receiver without an intent filter, so that one is
     * delivered here.
     */
    public static void tap(PendingIntent pending) throws Exception {
        Intent intent = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isBroadcast()) {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance())
                    .onReceive(RuntimeEnvironment.getApplication(), intent);
        } else {
            pending.send();
        }
    }

    /** Robolectric has no service-worker controller; this one takes the client and does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Android takes a null callback; Robolectric's keyguard would throw on it. */
    @Implements(KeyguardManager.class)
    public static class ShadowCallbackFreeKeyguard extends ShadowKeyguardManager {
        @Implementation
        @Override
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            if (callback != null) super.requestDismissKeyguard(activity, callback);
        }
    }
}
