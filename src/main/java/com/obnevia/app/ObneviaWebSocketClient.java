/*
 * Keeps one WebSocket open to a presence endpoint for as long as the caller wants it, sending the
 * WebView cookie store's session cookie with the upgrade request. start() marks the connection as
 * wanted and calls connect(). OkHttp listener events go to onSocketOpened and onSocketClosed,
 * which reset or grow the backoff and schedule retries on a main-looper Handler. The webSocket
 * field, the shouldBeConnected flag, the backoff and the ping and reconnect runnables are shared
 * between the caller, OkHttp threads and the main thread. Incoming JSON frames are sorted by type
 * and action, and every Callbacks method is delivered on the main thread.
 */
package com.obnevia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Native WebSocket client for the presence endpoint (/ws/presence/).
 *
 * Authentication: the session cookie is read from android.webkit.CookieManager
 * (the same cookie store WebView uses).
 */
public class ObneviaWebSocketClient {

    private static final String TAG = "ExampleAppWS";
    // The system properties obnevia.presence.ws_url and obnevia.presence.cookie_url point the
    // client at another endpoint.
    private static final String WS_URL =
            System.getProperty("obnevia.presence.ws_url", "wss://presence.example/ws/presence/");
    private static final String COOKIE_URL =
            System.getProperty("obnevia.presence.cookie_url", "https://presence.example");

    /**
     * Application-level JSON ping sent every 25 s. It runs alongside the 30 s protocol ping that
     * OkHttp sends, which start() configures.
     */
    private static final long PING_INTERVAL_MS = 25_000L;
    /**
     * Retry delays double from this value up to MAX_BACKOFF_MS, giving 1, 2, 4, 8, 16, 30, 30…
     * seconds.
     */
    private static final long INITIAL_BACKOFF_MS = 1_000L;
    private static final long MAX_BACKOFF_MS = 30_000L;

    /**
     * Every method is invoked through dispatchOnMain, so implementations run on the main thread.
     */
    public interface Callbacks {
        void onIncomingCall(JSONObject data);
        void onConnected();
        void onDisconnected();
    }

    private final Context appContext;
    private final Callbacks callbacks;
    /**
     * Runs the reconnect and ping runnables, so a retried connect() and every ping happen on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient httpClient;
    /**
     * Set as soon as newWebSocket returns, before the handshake finishes. It is cleared by
     * onSocketClosed or stop(), and a non-null value makes connect() a no-op.
     */
    private volatile WebSocket webSocket;
    /**
     * Desired state. While false, connect() and scheduleReconnect() do nothing, which ends the
     * retry loop after stop().
     */
    private final AtomicBoolean shouldBeConnected = new AtomicBoolean(false);

    /**
     * Delay for the next retry. start() and a successful open both reset it to INITIAL_BACKOFF_MS.
     */
    private long currentBackoffMs = INITIAL_BACKOFF_MS;
    private Runnable pingRunnable;
    private Runnable reconnectRunnable;

    public ObneviaWebSocketClient(Context context, Callbacks callbacks) {
        this.appContext = context.getApplicationContext();
        this.callbacks = callbacks;
        Log.e(TAG, "STAGE: ws_client_constructed");
    }

    /**
     * Resetting the backoff and dropping any pending retry makes this attempt immediate. The
     * OkHttpClient is built once and reused across stop/start cycles.
     */
    public synchronized void start() {
        Log.e(TAG, "STAGE: ws_start_called");
        shouldBeConnected.set(true);
        currentBackoffMs = INITIAL_BACKOFF_MS;
        cancelPendingReconnect();
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    // WebSocket connections are long-lived; disable read timeout.
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .pingInterval(30, TimeUnit.SECONDS)
                    .build();
            Log.e(TAG, "STAGE: ws_httpclient_created");
        }
        connect();
    }

    public synchronized void stop() {
        Log.e(TAG, "STAGE: ws_stop_called");
        shouldBeConnected.set(false);
        cancelPendingReconnect();
        cancelPing();
        // The field is cleared before close(), so the later onClosed for this socket fails the
        // identity check in onSocketClosed. That skips onDisconnected and any reconnect.
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) {
            try {
                ws.close(1000, "service stopping");
            } catch (Exception ignored) {
                // Ignore close errors during teardown.
            }
        }
    }

    /**
     * Also returns true while the upgrade handshake is still pending, because the field is set
     * before onOpen.
     */
    public boolean isConnected() {
        return webSocket != null;
    }

    private synchronized void connect() {
        if (!shouldBeConnected.get()) {
            Log.e(TAG, "STAGE: ws_connect_skipped reason=shouldBeConnected=false");
            return;
        }
        if (webSocket != null) {
            Log.e(TAG, "STAGE: ws_connect_skipped reason=already_connected");
            return;
        }

        String cookie = getSessionCookie();
        boolean hasCookie = cookie != null && !cookie.isEmpty();
        // A plain substring test: any cookie string containing "sessionid=" passes.
        boolean hasSession = hasCookie && cookie.contains("sessionid=");
        Log.e(TAG, "STAGE: ws_cookie_check"
                + " hasCookie=" + hasCookie
                + " hasSessionid=" + hasSession);

        // Each failed check lengthens the delay, so the cookie store is polled at 1, 2, 4… up to
        // every 30 s until a session cookie appears or stop() is called.
        if (!hasSession) {
            Log.e(TAG, "STAGE: ws_skip_no_sessionid");
            // Retry later in case a session cookie appears.
            scheduleReconnect();
            return;
        }

        // Headers: session cookie, Origin and the native presence User-Agent.
        Request request = new Request.Builder()
                .url(WS_URL)
                .header("Cookie", cookie)
                .header("Origin", COOKIE_URL)
                .header("User-Agent", "Capacitor ExampleApp/1.0 (Native-Presence)")
                .build();

        Log.e(TAG, "STAGE: ws_upgrade_request_starting");
        try {
            // newWebSocket returns at once and the handshake runs asynchronously. Success or
            // failure arrives later through WsCallbacks.
            webSocket = httpClient.newWebSocket(request, new WsCallbacks());
        } catch (Exception e) {
            Log.e(TAG, "STAGE: ws_newWebSocket_exception");
            scheduleReconnect();
        }
    }

    /**
     * Reads the session cookie from CookieManager, returning an empty string
     * if none is present or the lookup fails.
     */
    private String getSessionCookie() {
        try {
            String c = CookieManager.getInstance().getCookie(COOKIE_URL);
            return c == null ? "" : c;
        } catch (Exception e) {
            Log.e(TAG, "STAGE: cookie_manager_error");
            return "";
        }
    }

    /**
     * Uses the current delay and then doubles it for next time. For example, 16000 gives a 16000
     * ms wait and sets the next delay to min(32000, 30000) = 30000.
     */
    private synchronized void scheduleReconnect() {
        if (!shouldBeConnected.get()) return;
        cancelPendingReconnect();
        long delay = currentBackoffMs;
        currentBackoffMs = Math.min(currentBackoffMs * 2L, MAX_BACKOFF_MS);
        Log.e(TAG, "STAGE: ws_reconnect_scheduled");
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before connect() so cancelPendingReconnect does not try to remove a
                // runnable that has already run.
                reconnectRunnable = null;
                connect();
            }
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    private void cancelPendingReconnect() {
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    private synchronized void onSocketOpened() {
        // Resetting here means a drop after a good connection is retried after 1 s instead of the
        // grown delay.
        currentBackoffMs = INITIAL_BACKOFF_MS;
        schedulePing();
        dispatchOnMain(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) callbacks.onConnected();
            }
        });
    }

    private synchronized void onSocketClosed(WebSocket closed) {
        // Clearing the socket here lets connect() build a new one; both onClosed and onFailure end
        // up here, so each closed socket schedules at most one retry. A socket that stop() already
        // let go of is not the current one, and its late close leaves the newer socket alone.
        if (closed != webSocket) return;
        webSocket = null;
        cancelPing();
        dispatchOnMain(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) callbacks.onDisconnected();
            }
        });
        // The flag is checked again so a close that races with stop() does not queue a retry.
        if (shouldBeConnected.get()) {
            scheduleReconnect();
        }
    }

    private void schedulePing() {
        // Cancelling first keeps only one self-reposting ping chain alive per open socket.
        cancelPing();
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    WebSocket ws = webSocket;
                    if (ws != null) {
                        ws.send("{\"action\":\"ping\"}");
                    }
                } catch (Exception ignored) {
                    // Ignore send errors.
                }
                // Reposts even when there is no socket or send throws, so the chain ends only when
                // cancelPing removes it.
                mainHandler.postDelayed(this, PING_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(pingRunnable, PING_INTERVAL_MS);
    }

    private void cancelPing() {
        if (pingRunnable != null) {
            mainHandler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
    }

    private void handleIncomingJson(String text) {
        try {
            final JSONObject json = new JSONObject(text);
            // optString with a "" default means frames lacking either field fall through to the
            // generic log branch instead of throwing.
            String type = json.optString("type", "");
            String action = json.optString("action", "");

            // Only a frame with both type webrtc and action webrtc_call_init reaches
            // onIncomingCall. json is final so the posted runnable can capture it.
            if ("webrtc".equals(type) && "webrtc_call_init".equals(action)) {
                Log.e(TAG, "STAGE: ws_incoming_call");
                dispatchOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) callbacks.onIncomingCall(json);
                    }
                });
            } else if ("presence_ready".equals(type)) {
                Log.e(TAG, "STAGE: ws_presence_ready");
            } else if ("pong".equals(type)) {
                // Heartbeat reply; no log spam.
            } else {
                Log.e(TAG, "STAGE: ws_message_other type=" + type + " action=" + action);
            }
        } catch (Exception e) {
            Log.e(TAG, "STAGE: ws_json_parse_error");
        }
    }

    /**
     * Runs the task inline when already on the main looper, and otherwise posts it, so callbacks
     * never run on OkHttp threads.
     */
    private void dispatchOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * OkHttp calls these methods on its own threads, which is why the handlers they reach are
     * synchronized and hand user callbacks to the main thread.
     */
    private class WsCallbacks extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.e(TAG, "STAGE: ws_onOpen");
            onSocketOpened();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleIncomingJson(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "STAGE: ws_onClosing");
            try {
                // Answers the server's close frame with a normal 1000 close, completing the close
                // handshake so onClosed follows.
                webSocket.close(1000, null);
            } catch (Exception ignored) {
                // Ignore close errors.
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "STAGE: ws_onClosed");
            onSocketClosed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "STAGE: ws_onFailure");
            // OkHttp reports a failure without a separate onClosed, so failures also go through
            // onSocketClosed to clear the field and retry.
            onSocketClosed(webSocket);
        }
    }
}
