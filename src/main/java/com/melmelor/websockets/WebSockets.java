package com.melmelor.websockets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * A WebSocket to the smart-control relay at "relay URL + getPath()". The client calls back on its
 * own thread; every callback is handed to the main thread here. With no message from the other
 * side for INACTIVITY_TIMEOUT_MS the socket is closed and the OnInactivityListener is told.
 */
public abstract class WebSockets {
    private static final String TAG = WebSockets.class.getSimpleName();

    /** Default preference holding the relay's base URL ("ws://host:port/"). */
    public static final String PREF_RELAY_URL = "smartControlRelayUrl";
    public static final String DEFAULT_RELAY_URL = "ws://relay.smartcontrol.invalid/";
    public static final long INACTIVITY_TIMEOUT_MS = 5 * 60 * 1000;

    public interface OnInactivityListener {
        void onInactivity();
    }

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;
    private OnInactivityListener onInactivityListener;

    private final Runnable inactivityRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "no message for " + INACTIVITY_TIMEOUT_MS + " ms");
            disconnect();
            if (onInactivityListener != null) {
                onInactivityListener.onInactivity();
            }
        }
    };

    protected WebSockets(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Path of this socket below the relay's base URL. */
    protected abstract String getPath();

    /** Main thread: the socket is open. */
    protected abstract void onConnected();

    /** Main thread: a text message arrived. */
    protected abstract void onReceived(String message);

    public static String getRelayUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RELAY_URL, DEFAULT_RELAY_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public void setOnInactivityListener(OnInactivityListener onInactivityListener) {
        this.onInactivityListener = onInactivityListener;
    }

    /**
     * Opens a new socket (closing any earlier one) and starts the inactivity countdown.
     */
    public void connect() {
        closeClient();
        URI uri = URI.create(getRelayUrl(context) + getPath());
        Log.e(TAG, "connect: " + uri);
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                final WebSocketClient self = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A socket replaced before it opened is closed here.
                        if (client == self) onConnected();
                        else self.close();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                final WebSocketClient self = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (client == self) {
                            restartInactivity();
                            onReceived(message);
                        }
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e(TAG, "onClose: " + code + " " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "onError: ", ex);
            }
        };
        client.connect();
        restartInactivity();
    }

    /** Closes the socket and stops the inactivity countdown. */
    public void disconnect() {
        mainHandler.removeCallbacks(inactivityRunnable);
        closeClient();
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    protected boolean send(String text) {
        if (!isConnected()) {
            return false;
        }
        client.send(text);
        return true;
    }

    private void restartInactivity() {
        mainHandler.removeCallbacks(inactivityRunnable);
        mainHandler.postDelayed(inactivityRunnable, INACTIVITY_TIMEOUT_MS);
    }

    private void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
