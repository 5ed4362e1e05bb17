/*
 * Starts SplashActivity to test its location gate against the local server's configuration. One
 * test sets the config parameter authorised to false with a unique message. It expects the splash
 * to finish, show that message as a toast and start no other activity. The other test routes every
 * connection through a proxy on a closed port and expects the start to carry on to
 * TutorialActivity with no toast. restore runs after each test: it puts back the default
 * ProxySelector, then deletes both config parameters.
 */
package com.fendara.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fendara.TestSupport;
import com.parse.ParseAnonymousUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The location check at start, against the local server's GET /authorized.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLocationCheckTest {

    /**
     * Captured when the test object is made, before any test replaces it, so restore can put it
     * back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    @After
    public void restore() {
        ProxySelector.setDefault(systemProxies);
        // The Delete operations remove both parameters, so a later start does not read this test's
        // values.
        TestSupport.rest("PUT", "config",
                "{\"params\":{\"authorised\":{\"__op\":\"Delete\"},\"authorisedMessage\":{\"__op\":\"Delete\"}}}");
    }

    @Test
    public void notAuthorisedStopsTheStartWithTheServersMessage() {
        // A random suffix ensures the toast matched comes from this run's config.
        String message = "Not available here " + UUID.randomUUID();
        TestSupport.rest("PUT", "config",
                "{\"params\":{\"authorised\":false,\"authorisedMessage\":\"" + message + "\"}}");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The check completes in the background, so the test polls isFinishing with a 20000 ms
        // limit.
        TestSupport.await(() -> splash.isFinishing(), 20000);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedCheckDoesNotBlockTheStart() throws Exception {
        // Signs in before the proxy swap, while the server is still reachable.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        // From here every connection goes to a closed port: the location check fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback port 1 with nothing listening, so every connection attempt fails.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits up to 20000 ms for the splash to start its next activity despite the failed check.
        Intent next = TestSupport.awaitNextStartedActivity(splash, 20000);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
