/*
 * Drives the settings screen of MainActivity end to end under Robolectric, against the Parse
 * server that TestSupport reaches over REST. Before each test, openSettings logs in an anonymous
 * user, waits for the application's contacts, builds the main activity and shows SettingsFragment.
 * Each test then taps rows by view id and pumps the paused main looper with idle, so that clicks
 * and fragment transactions run. Server data is seeded directly through the user and gossip
 * helpers, with gossips owned by the logged-in user. Server state is read back the same way to
 * check what the screens did.
 */
package com.fendara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendara.activities.MainActivity;
import com.fendara.activities.TutorialActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.feature.watched.WatchedListFragment;
import com.fendara.fragments.dialogs.ShareAppDialogFragment;
import com.fendara.fragments.itemGossips.ImageGossipFragment;
import com.fendara.fragments.itemGossips.TextGossipFragment;
import com.fendara.fragments.settings.MyGossipsFragment;
import com.fendara.fragments.settings.SettingsFragment;
import com.fendara.fragments.settings.WebviewFragment;
import com.fendara.managers.ContactsManager;
import com.fendara.models.InternalContact;
import com.fendara.views.widgets.CounterView;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Settings opened in the main screen, against the local server, as a new user with
 * gossips of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Eight-character random suffix that keeps this run's texts, names and file paths distinct
     * from earlier runs on the same server, so queries and text assertions match only this run's
     * objects.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The anonymous user logged in before each test; its object id owns every seeded gossip and is
     * the target of the PUT requests that add a phone or a Facebook id.
     */
    private ParseUser me;
    private MainActivity main;

    @Before
    public void openSettings() throws Exception {
        // Blocks until the anonymous login finishes, so that getCurrentUser below returns the new
        // user.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        // Polls the main looper for up to 20 s until the application has a contact list, before
        // any screen is built.
        TestSupport.await(() -> GossipApplication.getInstance().getContacts() != null, 20000);
        me = ParseUser.getCurrentUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shows the settings screen in the main container; its rows exist in the view tree only
        // after idle runs the queued transaction.
        main.executeFragment(new SettingsFragment(), false, false, true);
        idle();
    }

    /**
     * The main looper is paused in these tests, so posted work and fragment transactions run only
     * when it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with this id in the activity, then idles so whatever the click posts is in
     * place before the next assertion.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks up a fragment whose tag is its class's full name; returns null when no fragment with
     * that tag is in the manager.
     */
    private Fragment shown(Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /**
     * Builds a Parse pointer as raw JSON; for example, pointer("_User", id) names class _User and
     * that object id. Values are concatenated without escaping.
     */
    private static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /**
     * Creates a server user with a random UUID username and a fixed password, and returns its
     * objectId. A non-empty fields string must start with a comma because it is pasted straight
     * after the password.
     */
    private static String user(String fields) {
        return TestSupport.rest("POST", "users", "{\"username\":\"" + UUID.randomUUID() + "\",\"password\":\"p\"" + fields + "}").optString("objectId");
    }

    /**
     * Creates a Gossip owned by the logged-in user, watched by the given user ids, and returns its
     * objectId; fields is pasted after the watched array, so it must be key/value pairs without a
     * leading comma.
     */
    private String gossip(String fields, String... watchers) {
        StringBuilder watched = new StringBuilder();
        // Puts a comma before every pointer but the first, so two watchers give [p1,p2] and none
        // gives an empty array.
        for (String id : watchers) {
            watched.append(watched.length() == 0 ? "" : ",").append(pointer("_User", id));
        }
        return TestSupport.rest("POST", "classes/Gossip", "{\"createdBy\":" + pointer("_User", me.getObjectId())
                + ",\"watched\":[" + watched + "]," + fields + "}").optString("objectId");
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 pixels, because without a layout pass
     * the RecyclerView creates no view holders and findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Settings -> My gossips, then a tap on the text cell opens its detail. */
    private TextGossipFragment openMyTextGossip(int gossipsOnServer) {
        tap(R.id.fragment_settings_txt_myGossip);
        final MyGossipsFragment grid = (MyGossipsFragment) shown(MyGossipsFragment.class);
        final RecyclerView cells = (RecyclerView) grid.getView().findViewById(R.id.Fragment_MyGossip_recycler_view);
        // Waits until the grid holds exactly the number of gossips the caller seeded, so the
        // argument must match what the server returns for this user.
        TestSupport.await(() -> cells.getAdapter().getItemCount() == gossipsOnServer, 20000);
        assertEquals(3, ((GridLayoutManager) cells.getLayoutManager()).getSpanCount());
        // The title uses the plural resource with the count as both the quantity and the format
        // argument, so two gossips pick the form for 2, filled with 2.
        assertEquals(main.getResources().getQuantityString(R.plurals.MyGossipTitle, gossipsOnServer, gossipsOnServer), ((TextView) grid.getView().findViewById(R.id.Fragment_MyGossip_txt_title)).getText().toString());
        laidOut(cells);
        for (int i = 0; i < gossipsOnServer; i++) {
            // View type 0 is treated as the text cell and only those cells are clicked, so a grid
            // with one text gossip opens one detail.
            if (cells.getAdapter().getItemViewType(i) == 0) {
                cells.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        idle();
        // Opening the detail hides the grid instead of removing it, which the delete test relies
        // on when it checks that the grid shows again.
        assertTrue(grid.isHidden());
        return (TextGossipFragment) shown(TextGossipFragment.class);
    }

    @Test
    public void tutorialReplaysFromSettingsAndReturns() {
        tap(R.id.fragment_settings_txt_tuto);
        // getNextStartedActivity consumes the recorded intent, so it is read once and kept.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        tutorial.findViewById(R.id.tutorial_btn_start).performClick();
        assertTrue(tutorial.isFinishing());
        // Opened from settings, the start button only finishes the tutorial, whereas on first run
        // StartAppTest expects it to start another activity.
        assertNull("the app is not started again", shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void myGossipsGridOpensOneAndDeletesItAfterConfirmation() throws Exception {
        // Seeds a PROOF gossip with an image path and a blank video URL, then a RUMOR text gossip
        // watched by two fresh users, so the grid has two cells.
        gossip("\"type\":\"PROOF\",\"imageURL\":\"/gossips/" + unique + ".jpg\",\"videoURL\":\" \",\"color\":\"cf3e4c\"");
        final String text = gossip("\"type\":\"RUMOR\",\"text\":\"mine " + unique + "\",\"color\":\"112233|445566\"",
                user(""), user(""));

        TextGossipFragment detail = openMyTextGossip(2);
        assertEquals("mine " + unique, ((TextView) detail.getView().findViewById(R.id.fragment_text_gossip_txt_title)).getText().toString());
        // The counter's progress equals the size of the watched array, 2 here.
        assertEquals("watch count", 2, ((CounterView) detail.getView().findViewById(R.id.fragment_text_gossip_layout_included)).getProgress());

        // On the detail, the right toolbar icon asks to delete, and the positive button of the
        // confirmation dialog confirms it.
        tap(R.id.toolbar_img_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.await(() -> shown(TextGossipFragment.class) == null, 20000);
        // Parse answers a fetch of a missing object with error code 101, so this proves the server
        // row is gone.
        assertEquals(101, TestSupport.rest("GET", "classes/Gossip/" + text, null).optInt("code"));
        MyGossipsFragment grid = (MyGossipsFragment) shown(MyGossipsFragment.class);
        assertFalse("the grid shows again", grid.isHidden());
        // The grid is laid out again after the delete; the one remaining cell is the photo gossip.
        RecyclerView cells = laidOut((RecyclerView) grid.getView().findViewById(R.id.Fragment_MyGossip_recycler_view));
        assertEquals(1, cells.getAdapter().getItemCount());
        cells.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue("a photo with a blank video opens as a photo", shown(ImageGossipFragment.class).isVisible());
        main.onBackPressed();
        idle();

        // The first back press closed the photo detail; this second one leaves My gossips, after
        // which the main container is expected to hold only the home list.
        main.onBackPressed();
        idle();
        assertEquals("back from My gossips", "[HomeListGossipFragment]", TestSupport.screens(main));
    }

    @Test
    public void counterOfMyTextGossipListsTheWatchersInMyContacts() throws Exception {
        // A random number under a fixed prefix, shared by one local contact and one server user.
        String phone = "+3360" + (int) (Math.random() * 10000000);
        String facebookId = "fb" + unique;
        // Contacts go straight into the ContactsManager list: the first is to be matched by phone,
        // the second by a Facebook id stored as a number of type facebook.
        InternalContact ann = new InternalContact(1, "1", "Ann " + unique);
        ann.addNumber(phone, "mobile");
        InternalContact bob = new InternalContact(2, facebookId, "Bob " + unique);
        bob.addNumber(facebookId, "facebook");
        ContactsManager.getInstance().getListContact().add(ann);
        ContactsManager.getInstance().getListContact().add(bob);
        // The server user stores only the lowercase hex MD5 of the phone, so the match works only
        // if the app hashes its contact's number the same way.
        String md5 = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(phone)));
        // Seeds three watchers: one matching the first contact by hashed phone, one matching the
        // second by Facebook id, and one matching no contact.
        gossip("\"type\":\"RUMOR\",\"text\":\"watched " + unique + "\",\"color\":\"112233|445566\"",
                user(",\"hashedPhone\":\"" + md5 + "\""), user(",\"facebookId\":\"" + facebookId + "\""), user(""));

        // Tapping the counter on the detail opens the watched list.
        openMyTextGossip(1).getView().findViewById(R.id.fragment_text_gossip_layout_included).performClick();
        idle();

        RecyclerView rows = laidOut((RecyclerView) shown(WatchedListFragment.class).getView().findViewById(R.id.recycler_view));
        // Two named rows for the matched contacts, plus a final summary row counting the one
        // unmatched watcher as +1 other.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Ann " + unique, ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("Bob " + unique, ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("+1 other", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView).getText().toString());

        tap(R.id.toolbar_img_left);
        assertNull(shown(WatchedListFragment.class));
        assertTrue("back to the detail", shown(TextGossipFragment.class).isVisible());
    }

    @Test
    public void invitingTwoCheckedContactsKeepsTheInvitationAndCloses() throws Exception {
        // Two random numbers for the contacts that will be checked; the third contact gets a fixed
        // number and stays unchecked.
        String[] phones = {"+3361" + (int) (Math.random() * 10000000), "+3362" + (int) (Math.random() * 10000000)};
        for (int i = 0; i < 3; i++) {
            InternalContact contact = new InternalContact(10 + i, "c" + i, "Friend" + i + " " + unique);
            contact.addNumber(i < 2 ? phones[i] : "+3363000000", "mobile");
            ContactsManager.getInstance().getListContact().add(contact);
        }
        // The share row opens ShareAppDialogFragment under the tag read just below.
        tap(R.id.fragment_settings_txt_share_app);
        ShareAppDialogFragment dialog = (ShareAppDialogFragment) main.getSupportFragmentManager().findFragmentByTag("SHARE_APP_DIALOG_TAG");
        View content = dialog.getDialog().findViewById(R.id.dialog_shareApp_parent_container);
        // The test expects rows 0 and 1 to be the first two contacts added; their boxes are
        // checked and a sender name is typed before validating.
        RecyclerView rows = laidOut((RecyclerView) content.findViewById(R.id.dialog_shareApp_recyclerView));
        ((CheckBox) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shareApp_cell_checkBox)).setChecked(true);
        ((CheckBox) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shareApp_cell_checkBox)).setChecked(true);
        ((EditText) content.findViewById(R.id.dialog_shareApp_edit_name)).setText("Me " + unique);
        content.findViewById(R.id.dialog_shareApp_btn_valid).performClick();

        // The dialog counts as closed once it is either gone or no longer showing.
        TestSupport.await(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing(), 20000);
        // The stored invitation is found by the sender name typed in the dialog, sent as a
        // URL-encoded Parse where query.
        String where = URLEncoder.encode("{\"username\":\"Me " + unique + "\"}", "UTF-8");
        JSONObject invitation = TestSupport.rest("GET", "classes/Invitation?where=" + where, null).getJSONArray("results").getJSONObject(0);
        assertEquals(me.getObjectId(), invitation.getJSONObject("from").getString("objectId"));
        assertEquals("sendInvitations", invitation.getString("kind"));
        JSONArray sent = invitation.getJSONArray("phones");
        assertEquals(2, sent.length());
        // Each sent entry keeps the contact's numbers under _phones and its name under username,
        // in the order of the checked rows.
        assertEquals(phones[0], sent.getJSONObject(0).getJSONArray("_phones").getString(0));
        assertEquals("Friend1 " + unique, sent.getJSONObject(1).getString("username"));
    }

    @Test
    public void supportTermsFollowReportAndClose() {
        tap(R.id.fragment_settings_txt_contact_us);
        // The contact row starts a chooser that wraps the email intent; the email intent itself is
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.email_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(R.id.fragment_settings_txt_terms_use);
        WebView page = (WebView) shown(WebviewFragment.class).getView().findViewById(R.id.fragment_webview_webView);
        // The terms page loads through the google_docs_pdf_url format, with the terms URL as its
        // argument.
        assertEquals(main.getString(R.string.google_docs_pdf_url, main.getString(R.string.term_use_url)), shadowOf(page).getLastLoadedUrl());
        assertEquals(main.getString(R.string.TermUse), ((TextView) main.findViewById(R.id.toolbar_txt_title)).getText().toString());
        // The left toolbar icon goes back to settings before the next row is tapped.
        tap(R.id.toolbar_img_left);

        tap(R.id.fragment_settings_txt_twitter);
        page = (WebView) shown(WebviewFragment.class).getView().findViewById(R.id.fragment_webview_webView);
        assertEquals(main.getString(R.string.follow_us_twitter_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(main.getString(R.string.FollowUsOnTwitter), ((TextView) main.findViewById(R.id.toolbar_txt_title)).getText().toString());
        tap(R.id.toolbar_img_left);

        tap(R.id.fragment_settings_txt_report);
        // The report row starts an activity whose data is the report form address.
        assertEquals("http://report.example/form", shadowOf(main).getNextStartedActivity().getDataString());

        // The right toolbar icon closes settings, removing its fragment.
        tap(R.id.toolbar_img_right);
        assertNull(shown(SettingsFragment.class));
    }

    @Test
    public void noMailAppGivesAToastAndTheLinkRowsFollowTheUsersState() throws Exception {
        // With checkActivities on, Robolectric fails startActivity for intents that no activity
        // resolves, so the mail chooser cannot start and the app is expected to show its no-mail
        // toast.
        shadowOf(main.getApplication()).checkActivities(true);
        tap(R.id.fragment_settings_txt_contact_us);
        assertEquals(main.getString(R.string.ErrorNoEmailAppInstalled), ShadowToast.getTextOfLatestToast());

        // A fresh anonymous user has no phone, so the Facebook row is hidden and the phone row
        // opens the connect dialog.
        assertEquals("no phone: no Facebook row", View.GONE, main.findViewById(R.id.fragment_settings_txt_link_facebook).getVisibility());
        tap(R.id.fragment_settings_txt_link_phone);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TAG_CONNECT_DIALOG") != null);

        // Gives the user a phone, under the field name the app reads from parse_phone_label, and a
        // Facebook id; Math.abs of the hash modulo 10^7 keeps the suffix non-negative and at most
        // seven digits.
        TestSupport.rest("PUT", "users/" + me.getObjectId(), "{\"" + main.getString(R.string.parse_phone_label) + "\":\"+3364"
                + Math.abs(unique.hashCode() % 10000000) + "\",\"facebookId\":\"fb" + unique + "\"}");
        // fetch pulls the server change into the cached current user, and settings is shown again
        // so it reads the new state.
        me.fetch();
        main.executeFragment(new SettingsFragment(), false, false, true);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_settings_txt_link_facebook).getVisibility());
        tap(R.id.fragment_settings_txt_link_phone);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TAG_LOGOUT_DIALOG") != null);
        tap(R.id.fragment_settings_txt_link_facebook);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TAG_FACEBOOK_LOGOUT_DIALOG") != null);
    }

    @Test
    public void unlinkingThePhoneLogsOutAndRestartsTheTutorial() throws Exception {
        // A phone alone, without a Facebook id, so the phone row offers logout.
        TestSupport.rest("PUT", "users/" + me.getObjectId(), "{\"" + main.getString(R.string.parse_phone_label) + "\":\"+3365"
                + Math.abs(unique.hashCode() % 10000000) + "\"}");
        me.fetch();
        main.executeFragment(new SettingsFragment(), false, false, true);
        idle();
        tap(R.id.fragment_settings_txt_link_phone);
        DialogFragment logout = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_LOGOUT_DIALOG");
        logout.getDialog().findViewById(R.id.dialog_logout_btn_logout).performClick();

        // Waits on the looper for up to 20 s for the activity started after the logout button.
        Intent next = TestSupport.awaitNextStartedActivity(main, 20000);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
        // The false default makes this fail if logout never wrote the show-tutorial preference.
        assertTrue(main.getSharedPreferences(main.getString(R.string.SharedPrefTuto), Context.MODE_PRIVATE)
                .getBoolean(main.getString(R.string.SharedPrefShowTuto), false));
    }
}
