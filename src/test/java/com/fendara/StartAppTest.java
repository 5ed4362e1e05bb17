/*
 * Follows a first launch the way Android would: it resolves the launcher intent, runs the splash
 * until it hands off, clicks through the tutorial, runs the splash again and waits for the main
 * screen's begin page to finish loading. Each activity is built from the intent the previous one
 * started, read through TestSupport.awaitNextStartedActivity or from Robolectric's recorded
 * intents. TestSupport.describe prints the tutorial and main screens along the way.
 */
package com.fendara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.activities.TutorialActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app from its launcher, as Android does, and follows it to the main screen, printing
 * what each screen shows. The README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherShowsTheTutorialOnFirstRunThenTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launcher intent must name the splash activity, as the assertion
        // below checks.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash hands off asynchronously; by then a server user exists, and a first run goes
        // to the tutorial.
        Intent next = TestSupport.awaitNextStartedActivity(splash, 20000);
        assertNotNull("a current user exists on the server", ParseUser.getCurrentUser().getObjectId());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        System.out.println(TestSupport.describe(tutorial));
        tutorial.findViewById(R.id.tutorial_btn_start).performClick();

        // On first run, the tutorial's start button starts the splash again; the hand-off to the
        // main screen happens on that second splash.
        next = shadowOf(tutorial).getNextStartedActivity();
        splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        next = TestSupport.awaitNextStartedActivity(splash, 20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println(TestSupport.describe(main));

        // The feed's begin page asks the server 2 s after it shows, then shows what it got.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Done once the begin title is on screen and no longer shows the loading text, meaning the
        // server's answer has been displayed.
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView title = (TextView) main.findViewById(R.id.fragment_begin_txt_title);
                return title != null && title.isShown()
                        && !title.getText().toString().equals(main.getString(R.string.LoadingNewGossips));
            }
        }, 20000);
        System.out.println(TestSupport.describe(main));
    }
}
