package com.fendara.applications;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.soloader.SoLoader;
import com.parse.ParseTestReset;

/**
 * Robolectric's stand-in for GossipApplication (by its name): Fresco's native loader is put in
 * test mode and Parse is reset before the app initialises them again (its reset needs the network
 * state permission, which Robolectric does not grant by itself).
 */
public class TestGossipApplication extends GossipApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestReset.resetIfInitialized();
        super.onCreate();
    }
}
