/*
 * Wraps a Java-WebSocket client for the signalling connection. A successful handshake sets
 * connected and calls onConnectCallback.onSuccess. A close clears connected, and it calls
 * onFailure only when the socket never opened. Outgoing models and JSON objects are turned into
 * text frames by sendMessage.
 */
package com.cybera.move;

import android.util.Log;

import com.google.gson.JsonObject;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The client's socket to the signalling server. Every text message is handed to
 * MoveClient.processMessage on the socket's own thread.
 */
public class MoveWebsocket extends WebSocketClient {
    private static final String TAG = "MoveWebsocket";
    private final MoveClient client;
    /**
     * Set by the caller before connecting; while it is null, opening and failing to open are only
     * logged.
     */
    public MoveClient.Callback onConnectCallback;
    public boolean connected;

    public MoveWebsocket(String serverURL, MoveClient client) {
        super(URI.create(serverURL));
        this.client = client;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.d(TAG, "Connected to " + getURI());
        connected = true;
        if (onConnectCallback != null) {
            onConnectCallback.onSuccess();
        }
    }

    @Override
    public void onMessage(String message) {
        client.processMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "Closed: " + code + " " + reason);
        connected = false;
        // NEVER_CONNECTED means the handshake never completed, so only a failed connect reports
        // onFailure; a close after a successful open just clears connected.
        if (code == CloseFrame.NEVER_CONNECTED && onConnectCallback != null) {
            onConnectCallback.onFailure();
        }
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "WebSocket error", ex);
    }

    public void sendMessage(Models.MoveMessage msg) {
        send(msg.toJson());
    }

    public void sendMessage(JsonObject msg) {
        send(msg.toString());
    }
}
