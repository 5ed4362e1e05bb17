package com.fendara.account;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Facebook SDK puts every Graph connection in chunked streaming mode. Android's
 * HttpURLConnection then still sends a GET without a body, but the JVM's tries to write one and
 * fails, so here the connection is opened as on Android for a GET: without that mode.
 */
@Implements(Request.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
