package com.obnevia.app;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

/**
 * A single incoming call represented in Android's Telecom stack.
 *
 * Lifecycle:
 *   - onShowIncomingCallUi() → launch IncomingCallActivity via intent
 *   - onAnswer() / acceptCall() → set the connection active
 *   - onReject() / rejectCall() / onDisconnect() / onAbort() → disconnect + destroy
 */
public class ObneviaConnection extends Connection {

    private static final String TAG = "ObneviaConn";

    private final Context context;
    private String callerName = "";
    private String callerId = "";
    private String conversationId = "";
    private boolean hasVideo = false;

    // Currently ringing/active connection, used by IncomingCallActivity
    // to answer or reject it.
    private static ObneviaConnection activeConnection = null;

    /**
     * Self-managed: Telecom shows no call UI of its own, and the app launches
     * IncomingCallActivity. VoIP audio mode is set as well.
     */
    public ObneviaConnection(Context context) {
        this.context = context;
        // Self-managed connection: the app shows its own call UI.
        setConnectionProperties(
                PROPERTY_SELF_MANAGED
        );
        // Designate as a VoIP call.
        setAudioModeIsVoip(true);
    }

    public void setCallerInfo(String name, String callerId, String conversationId, boolean hasVideo) {
        // An empty or null name becomes the default, and ids become "", so getters never return
        // null.
        this.callerName = (name == null || name.isEmpty()) ? "Άγνωστος" : name;
        this.callerId = callerId != null ? callerId : "";
        this.conversationId = conversationId != null ? conversationId : "";
        this.hasVideo = hasVideo;
    }

    /**
     * Null until onShowIncomingCallUi runs, and again after cleanup.
     */
    public static ObneviaConnection getActive() {
        return activeConnection;
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean isVideoCall() {
        return hasVideo;
    }

    /**
     * Called by the system when it's time to ring. Launches the
     * full-screen IncomingCallActivity.
     */
    @Override
    public void onShowIncomingCallUi() {
        Log.d(TAG, "onShowIncomingCallUi for: " + callerName);
        // Registered only when the system asks to show the UI. A newer connection replaces an
        // older one here.
        activeConnection = this;

        android.content.Intent intent = new android.content.Intent(context, IncomingCallActivity.class);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("caller_id", callerId);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("has_video", hasVideo);
        intent.putExtra("use_telecom", true); // tells IncomingCallActivity to answer the Connection
        // The context may not be an activity, so NEW_TASK is required.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Called by the system when the call is answered.
     */
    @Override
    public void onAnswer() {
        Log.d(TAG, "onAnswer");
        // Only marks the Connection active. Navigation is done by IncomingCallActivity.
        setActive();
    }

    /**
     * Called by the system when the call is rejected.
     */
    @Override
    public void onReject() {
        Log.d(TAG, "onReject");
        cleanup(DisconnectCause.REJECTED);
    }

    /**
     * Called when the call is ended.
     */
    @Override
    public void onDisconnect() {
        Log.d(TAG, "onDisconnect");
        cleanup(DisconnectCause.LOCAL);
    }

    /**
     * Called when the call is aborted.
     */
    @Override
    public void onAbort() {
        Log.d(TAG, "onAbort");
        cleanup(DisconnectCause.CANCELED);
    }

    /** "Απάντηση" tapped → set Connection active */
    public void acceptCall() {
        Log.d(TAG, "acceptCall");
        setActive();
    }

    /** "Απόρριψη" tapped → reject + cleanup */
    public void rejectCall() {
        Log.d(TAG, "rejectCall");
        cleanup(DisconnectCause.REJECTED);
    }

    /** Ends the call locally. */
    public void endCall() {
        Log.d(TAG, "endCall");
        cleanup(DisconnectCause.LOCAL);
    }

    /** Disconnects and destroys the connection, ignoring any errors. */
    public void forceCleanup() {
        Log.w(TAG, "forceCleanup (defensive — zombie kill)");
        try {
            // Skips setDisconnected when already disconnected. Throwable is caught so destroy
            // still runs.
            if (getState() != STATE_DISCONNECTED) {
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            }
        } catch (Throwable e) {
            Log.e(TAG, "forceCleanup setDisconnected error: " + e.getMessage());
        }
        try {
            destroy();
        } catch (Throwable e) {
            Log.e(TAG, "forceCleanup destroy error: " + e.getMessage());
        }
        // Clears the static only if it still refers to this connection.
        if (activeConnection == this) activeConnection = null;
    }

    private void cleanup(int cause) {
        // Disconnect comes before destroy. The static is cleared only if it still refers to this
        // connection.
        setDisconnected(new DisconnectCause(cause));
        destroy();
        if (activeConnection == this) activeConnection = null;
    }

}
