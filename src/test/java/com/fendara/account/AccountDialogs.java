/*
 * Gives each account test an anonymous Parse user who is signed in before the main activity is
 * built, plus helpers that find a dialog fragment by its tag, read its views and click them. The
 * object is also the DialogUpdateListener that tests hand to the dialogs. Each update or dismiss
 * callback is appended to calls as "update TAG" or "dismiss TAG", and tests search that list. Call
 * shown before view, text or click, because those read the fragment's live Dialog.
 */
package com.fendara.account;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.fendara.TestSupport;
import com.fendara.activities.MainActivity;
import com.fendara.interfaces.DialogUpdateListener;
import com.parse.ParseAnonymousUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * What the account tests share: the main screen with a fresh user, the dialogs shown on it, and
 * a listener that notes what the dialogs report.
 */
final class AccountDialogs implements DialogUpdateListener {

    final List<String> calls = new ArrayList<>();
    final MainActivity main;

    AccountDialogs() throws InterruptedException {
        // waitForCompletion blocks until the anonymous login is done, so the activity is created
        // with a current user already in place.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until the dialog with this tag is shown.
     */
    DialogFragment shown(final String tag) {
        // Polls with a 20000 ms limit until the fragment exists, has a Dialog and that Dialog is
        // showing, then looks the fragment up again to return it.
        TestSupport.await(() -> {
            DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        }, 20000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    boolean isShown(String tag) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getDialog() != null && f.getDialog().isShowing();
    }

    static View view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    static void click(DialogFragment dialog, int id) {
        // performClick returns true only when a click listener ran, so this assertion also fails
        // on a view that has no listener.
        assertTrue(view(dialog, id).performClick());
    }

    @Override
    public void onUpdateDialogListener(String tag) {
        calls.add("update " + tag);
    }

    @Override
    public void onDismissDialogListener(String tag, boolean makeNotVisibleAnyMore) {
        calls.add("dismiss " + tag);
    }
}
