package com.fendara.applications;

import com.facebook.soloader.SoLoader;
import com.parse.ParseTestReset;

/**
 * Robolectric's stand-in for GossipApplication (by its name): Fresco's native loader is put in
 * test mode and Parse is reset before the app initialises them again.
 */
public class TestGossipApplication extends GossipApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ParseTestReset.resetIfInitialized();
        super.onCreate();
    }
}
