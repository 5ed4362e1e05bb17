package com.alledex.common;

import android.app.Application;
import android.content.Context;

/**
 * Application that keeps itself reachable from code with no context at hand.
 */
public class ApplicationContext extends Application {

    private static ApplicationContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
