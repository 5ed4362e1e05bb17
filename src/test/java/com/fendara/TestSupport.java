/*
 * Helpers for the tests. await pumps the paused main looper until a condition holds or a timeout
 * passes, and awaitNextStartedActivity uses it to catch the next intent an activity starts. rest
 * sends raw JSON to the Parse REST API with master-key headers, so tests can seed and inspect data
 * outside the app. screens and describe turn the current UI into text, and shareSheetMessage reads
 * the Branch share message by reflection.
 */
package com.fendara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: waiting on the paused main looper, the server's REST API with the master
 * key, and a text dump of a screen.
 */
public final class TestSupport {

    /**
     * Base URL that every REST path is appended to.
     */
    public static final String SERVER = "http://127.0.0.1:1337/parse/";

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; Parse answers arrive there.
     */
    public static void await(Callable<Boolean> condition, long timeoutMs) {
        // The condition is checked first, so a condition that already holds returns without
        // idling; otherwise each round idles the looper, where Parse callbacks are delivered, then
        // sleeps 10 ms so background network threads can progress.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("condition not met within " + timeoutMs + " ms");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // A timeout's AssertionError passes through unchanged; any other exception from the
            // condition or the sleep is wrapped, so callers need not declare checked exceptions.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity to start another one, and returns that intent.
     */
    public static Intent awaitNextStartedActivity(final Activity activity, long timeoutMs) {
        // A one-element array lets the anonymous Callable hand the intent back, since captured
        // locals must be final.
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll consumes the intent it reads, so the one found is returned here and is
                // no longer queued on the activity.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        return next[0];
    }

    /**
     * The message of the Branch share sheet, once it shows.
     */
    public static String shareSheetMessage() throws Exception {
        // Idles first, so a sheet posted by the share click is showing before the check.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            throw new AssertionError("no share sheet shows");
        }
        // Reads Branch's private field shareLinkManager_ and then that manager's builder_ field;
        // if either field is missing, getDeclaredField throws NoSuchFieldException.
        Field manager = Branch.class.getDeclaredField("shareLinkManager_");
        manager.setAccessible(true);
        Field builder = manager.getType().getDeclaredField("builder_");
        builder.setAccessible(true);
        return ((Branch.ShareLinkBuilder) builder.get(manager.get(Branch.getInstance()))).getShareMsg();
    }

    /**
     * The screens shown in the main container, by class name; one whole screen is one name.
     */
    public static String screens(FragmentActivity activity) {
        // Counts only fragments that are added, not hidden and in the main container, so dialogs
        // and hidden screens are left out; the home list alone gives [HomeListGossipFragment].
        List<String> shown = new ArrayList<String>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && !fragment.isHidden() && fragment.getId() == R.id.main_container) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }
        return shown.toString();
    }

    /**
     * Calls the Parse REST API with the master key; body may be null.
     */
    public static JSONObject rest(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "gossipAppId");
            connection.setRequestProperty("X-Parse-Master-Key", "gossipMasterKey");
            connection.setRequestProperty("Content-Type", "application/json");
            // Output is enabled only when there is a body; calls that pass null send none.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status codes of 400 and above are read from the error stream, so Parse errors such
            // as code 101 come back as JSON instead of an IOException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter reads the whole stream as one token, and an empty body becomes an
            // empty JSON object.
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What a person sees on the screen: the shown texts and pictures, one line each.
     */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), "  ", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with non-empty text print their text; image views with a drawable print a
        // picture marker.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(indent).append(view.getClass().getSimpleName()).append(" (picture)\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the output is flat, with one line per
                // shown item.
                describe(group.getChildAt(i), indent, out);
            }
        }
    }
}
