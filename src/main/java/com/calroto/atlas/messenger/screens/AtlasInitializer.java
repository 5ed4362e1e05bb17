/*
 * Keeps one Layer client signed in and connected by registering static listeners that react to
 * every authentication and connection event. Each state change (authenticated, deauthenticated,
 * connected, disconnected, or error) funnels into refreshLayerClient, which authenticates first
 * and connects only afterwards. An authentication challenge is answered by asking the Parse cloud
 * function generateLayerToken for a token built from the nonce and the current Parse user's
 * hashedPhone field. init must run before any callback fires, because every callback reads the
 * static app field that init stores.
 */
package com.calroto.atlas.messenger.screens;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.calroto.atlas.LayerUtils;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.listeners.LayerConnectionListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Registers the Layer authentication and connection listeners and keeps the
 * Layer client authenticated and connected.
 */
public class AtlasInitializer {

    public static final String EXTRA_FORCE_LOGOUT = "settings.force.logout";

    private static final String TAG = AtlasInitializer.class.getSimpleName();
    /**
     * Set by init and read by every listener callback; it stays null until init has run.
     */
    private static GossipApplication app;

    /**
     * Stores app before registering, so callbacks fired right after registration already find it.
     */
    public static void init(GossipApplication app) {
        AtlasInitializer.app = app;

        app.getLayerClient().registerAuthenticationListener(authListener);
        app.getLayerClient().registerConnectionListener(connectionListener);
    }

    /**
     * Authentication takes priority over connecting. For example, a client that is neither
     * authenticated nor connected only gets authenticate() here; the later onAuthenticated
     * callback calls this again, and that call sees an authenticated but unconnected client and
     * calls connect(). When both already hold, nothing happens.
     */
    public static void refreshLayerClient(GossipApplication app) {
        LayerClient client = app.getLayerClient();
        if (!client.isAuthenticated()) {
            client.authenticate();
        } else if (!client.isConnected()) {
            client.connect();
        }
    }

    private static final LayerAuthenticationListener authListener = new LayerAuthenticationListener() {
        public void onAuthenticated(LayerClient layerClient, String userId) {
            LayerUtils.logInfo(TAG, "LayerAuthenticationListener.onAuthenticated = " + userId);
            refreshLayerClient(app);
            // Sent after refreshLayerClient, so the connect request is already issued when
            // receivers react.
            Intent intent = new Intent("layer_has_authenticated_event");
            LocalBroadcastManager.getInstance(GossipApplication.instance).sendBroadcast(intent);
        }

        public void onDeauthenticated(LayerClient layerClient) {
            LayerUtils.logInfo(TAG, "LayerAuthenticationListener.onDeauthenticated");
            // Calls authenticate() again, so a deauthenticated client starts signing back in.
            refreshLayerClient(app);
        }

        public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
            LayerUtils.logInfo(TAG, "LayerAuthenticationListener.onAuthenticationChallenge = " + nonce);
            // A token is requested only when no user is authenticated; otherwise the challenge is
            // logged and not answered.
            String authenticatedUserId = layerClient.getAuthenticatedUserId();
            if (authenticatedUserId == null) {
                ParseUser parseUser = ParseUser.getCurrentUser();
                generateTokenOnServer(layerClient, parseUser.getString("hashedPhone"), nonce);
            } else {
                LayerUtils.logInfo(TAG, "authenticatedUserId = " + authenticatedUserId);
            }
        }

        public void onAuthenticationError(LayerClient layerClient, LayerException ex) {
            LayerUtils.logInfo(TAG, "LayerAuthenticationListener.onAuthenticationError = " + ex.getMessage());
            refreshLayerClient(app);
        }

        // Returns at once; the token arrives later on the Parse callback.
        private void generateTokenOnServer(final LayerClient layerClient, String userId, String nonce) {
            LayerUtils.logInfo(TAG, "start generateToken");

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("nonce", nonce);
            params.put("userID", userId);

            ParseCloud.callFunctionInBackground("generateLayerToken", params, new FunctionCallback<String>() {
                public void done(String result, ParseException e) {
                    LayerUtils.logInfo(TAG, "generateToken result received = " + (result != null));
                    if (e != null) {
                        LayerUtils.logInfo(TAG, "generateToken exception = " + e.getMessage());
                    }
                    // The server result is passed straight through as the identity token; when the
                    // call fails with a null result, the challenge is left unanswered here.
                    if (result != null) {
                        layerClient.answerAuthenticationChallenge(result);
                    }
                }
            });
        }
    };

    private static final LayerConnectionListener connectionListener = new LayerConnectionListener() {
        public void onConnectionConnected(LayerClient layerClient) {
            LayerUtils.logInfo(TAG, "LayerConnectionListener.onConnectionConnected");
            refreshLayerClient(app);

            // The connected broadcast goes out only when GOSSIP_APP equals 2; for any other value
            // the connection completes without notice.
            if (SplashActivity.GOSSIP_APP == 2) {
                Intent intent = new Intent("layer_has_connected_event");
                LocalBroadcastManager.getInstance(GossipApplication.instance).sendBroadcast(intent);
                Log.i(TAG,"Sent BroadcastMessage");
            }
        }

        public void onConnectionDisconnected(LayerClient layerClient) {
            LayerUtils.logInfo(TAG, "LayerConnectionListener.onConnectionDisconnected");
            // Calls connect() again if the client is still authenticated, or authenticate() if it
            // is not.
            refreshLayerClient(app);
        }

        public void onConnectionError(LayerClient layerClient, LayerException ex) {
            LayerUtils.logInfo(TAG, "LayerConnectionListener.onConnectionError = " + ex.getMessage());
            refreshLayerClient(app);
        }
    };
}
