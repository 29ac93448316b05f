package com.obnevia.app;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

/**
 * Obnevia VoIP — Telecom Framework ConnectionService.
 *
 * When the system rings, onCreateIncomingConnection builds a ObneviaConnection
 * with the caller info passed in the request extras and puts it in the ringing state.
 */
public class ObneviaConnectionService extends ConnectionService {

    private static final String TAG = "ObneviaCS";

    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnection");

        // ── Clean up any stale active connection before creating new one ──
        ObneviaConnection stale = ObneviaConnection.getActive();
        // Any connection still returned by getActive() is force-cleaned before the new one is
        // built, so the new ringing call never starts while an earlier one is still registered.
        if (stale != null) {
            Log.w(TAG, "stale active connection detected on new incoming — force cleanup");
            stale.forceCleanup();
        }

        // Keys match the Bundle built in ObneviaMessagingService.handleIncomingCall. Missing
        // keys fall back to the default name, empty ids and a voice-only call.
        Bundle extras = request.getExtras();
        String callerName = extras.getString("caller_name", "Άγνωστος");
        String callerId   = extras.getString("caller_id", "");
        String convId     = extras.getString("conversation_id", "");
        boolean hasVideo  = extras.getBoolean("has_video", false);

        ObneviaConnection connection = new ObneviaConnection(getApplicationContext());
        connection.setCallerInfo(callerName, callerId, convId, hasVideo);
        connection.setRinging();
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        // Only logged. No Connection exists, and no notification fallback is started from here.
        Log.e(TAG, "onCreateIncomingConnectionFailed - system blocked the call");
    }
}
