/*
 * Drives the Facebook dialogs on the main activity. The link test first seeds a user and a friend
 * list on the Graph test host. It then opens FacebookDialogFragment, clicks its button and runs
 * the SDK's LoginActivity by hand, feeding its login WebView a success redirect that carries the
 * seeded token and handing the result back to the main activity. After that it checks the server's
 * user record through TestSupport.rest and the local contact list. Other tests cover a login
 * backed out of, the don't-ask choice kept in shared preferences, and the logout dialog removing
 * facebookId.
 */
package com.fendara.account;

import static com.fendara.account.AccountDialogs.click;
import static com.fendara.account.AccountDialogs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.fendara.R;
import com.fendara.TestSupport;
import com.fendara.fragments.dialogs.FacebookDialogFragment;
import com.fendara.fragments.dialogs.FacebookLogOutDialogFragment;
import com.fendara.managers.ContactsManager;
import com.fendara.models.InternalContact;
import com.parse.ParseUser;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Linking Facebook through the real SDK's login and the Graph stand-in, and unlinking it, from
 * the dialogs Settings and the empty feed show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphRequest.class)
public class FacebookAccountTest {

    /**
     * Rebuilt in setUp before every test, so each test gets its own main activity and its own
     * calls list.
     */
    private AccountDialogs ui;

    @Before
    public void setUp() throws Exception {
        // a permission Android grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The grant comes first so it is already in place when AccountDialogs creates the
        // activity.
        ui = new AccountDialogs();
    }

    @Test
    public void linkingFacebookAddsTheFriendsAndSavesTheFacebookId() throws Exception {
        // A random token and a nanoTime id keep this run's Graph user apart from users left on the
        // server by earlier runs. Friend ids are the id with 1 and 2 appended, so id 123 gives
        // friends 1231 and 1232.
        String token = UUID.randomUUID().toString(), id = String.valueOf(System.nanoTime());
        String ann = "Ann " + token, bob = "Bob " + token;
        // Registers on the Graph host the user this token resolves to, with two friends whose
        // names contain the token, so the later contact check can only match this run.
        postGraphUser(new JSONObject().put("token", token).put("id", id).put("name", "Me").put("friends", new JSONArray()
                .put(new JSONObject().put("id", id + "1").put("name", ann))
                .put(new JSONObject().put("id", id + "2").put("name", bob))));

        FacebookDialogFragment.newInstance(false, "TAG_FACEBOOK_DIALOG", ui)
                .show(ui.main.getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
        // shown waits for the dialog first, because the button lives inside its Dialog.
        click(ui.shown("TAG_FACEBOOK_DIALOG"), R.id.dialog_facebook_btn_facebook);

        // the SDK's login screen: its web page answers with the token the person was given
        ShadowActivity.IntentForResult login = shadowOf(ui.main).getNextStartedActivityForResult();
        // The click only records the intent the dialog started. LoginActivity has to be built from
        // that intent here, and its result is later delivered back by hand.
        LoginActivity loginActivity = loginScreen(login);
        // The SDK's login page sits in a dialog window, and find searches that window's view tree
        // depth-first for the WebView.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The WebView client is given the redirect the login page follows on success, with the
        // seeded token and expires_in 3600. The result code and intent this leaves on
        // LoginActivity are read next.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=" + token + "&expires_in=3600");
        // Delivers LoginActivity's result code and intent to the main activity as the answer to
        // the intent it started.
        shadowOf(ui.main).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(),
                shadowOf(loginActivity).getResultIntent());

        final String me = ParseUser.getCurrentUser().getObjectId();
        // Waits up to 20000 ms for linkedHashs to appear on the server's user record, then fetches
        // the record once more to check it.
        TestSupport.await(() -> TestSupport.rest("GET", "users/" + me, null).has("linkedHashs"), 20000);
        JSONObject user = TestSupport.rest("GET", "users/" + me, null);
        assertEquals(id, user.getString("facebookId"));
        String hashs = user.getJSONArray("linkedHashs").toString();
        // Friends are stored as MD5 hex of their Facebook ids, so the check looks for md5Hex of
        // id+1 and id+2 inside the array's JSON text.
        assertTrue(hashs.contains(DigestUtils.md5Hex(id + "1")) && hashs.contains(DigestUtils.md5Hex(id + "2")));
        List<String> names = new ArrayList<>();
        // Collects the display names of every contact the manager now holds, so the two friends
        // added by the link can be found.
        for (InternalContact contact : ContactsManager.getInstance().getListContact()) {
            names.add(contact.name);
        }
        assertTrue(names.contains(ann) && names.contains(bob));
        // The listener must have received an update under the dialog's own tag.
        assertTrue(ui.calls.contains("update TAG_FACEBOOK_DIALOG"));
    }

    @Test
    public void aLoginLeftWithoutSigningInLeavesTheButtonToTryAgain() {
        FacebookDialogFragment.newInstance(true, "TAG_FACEBOOK_DIALOG", ui)
                .show(ui.main.getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
        DialogFragment dialog = ui.shown("TAG_FACEBOOK_DIALOG");
        click(dialog, R.id.dialog_facebook_btn_facebook);
        ShadowActivity.IntentForResult login = shadowOf(ui.main).getNextStartedActivityForResult();
        LoginActivity loginActivity = loginScreen(login);
        ShadowDialog.getLatestDialog().cancel(); // backs out of the login page
        shadowOf(ui.main).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(),
                shadowOf(loginActivity).getResultIntent());
        // Runs the work posted to the main looper so the dialog has handled the cancelled result
        // before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        // The login button is visible again and the progress view gone, so the user can start over
        // from the same dialog.
        assertEquals(View.VISIBLE, view(dialog, R.id.dialog_facebook_btn_facebook).getVisibility());
        assertEquals(View.GONE, view(dialog, R.id.dialog_facebook_progress).getVisibility());
    }

    @Test
    public void dontAskAgainIsKept() {
        FacebookDialogFragment.newInstance(true, "TAG_FACEBOOK_DIALOG", ui)
                .show(ui.main.getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
        // The don't-ask text must store the flag under the SharedPrefPopUp file and close the
        // dialog, reporting a dismiss under its tag.
        click(ui.shown("TAG_FACEBOOK_DIALOG"), R.id.dialog_facebook_txt_dontAsk);
        assertTrue(ui.main.getSharedPreferences("SharedPrefPopUp", Context.MODE_PRIVATE)
                .getBoolean("SharedPrefDontShowFacebook", false));
        assertTrue(ui.calls.contains("dismiss TAG_FACEBOOK_DIALOG"));
        assertFalse(ui.isShown("TAG_FACEBOOK_DIALOG"));
    }

    @Test
    public void unlinkingFacebookClearsTheFacebookId() throws Exception {
        // Saves a facebookId first so the logout has something to remove. save blocks, so the
        // server holds the value before the dialog opens.
        ParseUser.getCurrentUser().put("facebookId", String.valueOf(System.nanoTime()));
        ParseUser.getCurrentUser().save();
        FacebookLogOutDialogFragment.newInstance("TAG_FACEBOOK_LOGOUT_DIALOG", ui)
                .show(ui.main.getSupportFragmentManager(), "TAG_FACEBOOK_LOGOUT_DIALOG");
        click(ui.shown("TAG_FACEBOOK_LOGOUT_DIALOG"), R.id.dialog_facebook_logout_btn_logout);
        // The logout finishes asynchronously, and its update callback is what the test waits for
        // before reading the server record.
        TestSupport.await(() -> ui.calls.contains("update TAG_FACEBOOK_LOGOUT_DIALOG"), 20000);
        assertFalse(TestSupport.rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null).has("facebookId"));
        assertFalse(ui.isShown("TAG_FACEBOOK_LOGOUT_DIALOG"));
    }

    /** The SDK's login screen, started as the dialog asked. */
    private LoginActivity loginScreen(ShadowActivity.IntentForResult login) {
        // Reuses the intent the dialog started so LoginActivity receives the SDK's own extras. The
        // calling package is set on the not-yet-created activity so it is already present when
        // setup runs onCreate.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
        shadowOf(controller.get()).setCallingPackage(ui.main.getPackageName());
        return controller.setup().get();
    }

    private static void postGraphUser(JSONObject user) throws Exception {
        // Posts the user as JSON to the Graph test host's users endpoint and requires HTTP 200
        // before the test goes on.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://graph.facebook.test:8443/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(user.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none. A
     * view that is not a ViewGroup ends the loop at once.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
