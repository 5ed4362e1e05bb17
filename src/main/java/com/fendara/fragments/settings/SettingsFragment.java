/*
 * Settings screen whose rows open the user's gossip grid, web pages, dialogs for linking or
 * unlinking a phone or Facebook account, a share dialog, the tutorial, an email chooser and an
 * external report page. Most rows are guarded against repeated taps by boolean flags that are
 * reset on several lifecycle and dialog events. onUpdateDialogListener is the hub: dialogs report
 * back through it, and onResume calls it with an empty tag to read the current ParseUser's phone
 * and facebookId fields and set the link rows to match. A tag from the logout dialog instead ends
 * the phone session and restarts at TutorialActivity.
 */
package com.fendara.fragments.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.Digits;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.activities.TutorialActivity;
import com.fendara.fragments.dialogs.ConnectDialogFragment;
import com.fendara.fragments.dialogs.FacebookDialogFragment;
import com.fendara.fragments.dialogs.FacebookLogOutDialogFragment;
import com.fendara.fragments.dialogs.LogoutDialogFragment;
import com.fendara.fragments.dialogs.ShareAppDialogFragment;
import com.fendara.interfaces.DialogUpdateListener;
import com.parse.ParseUser;

/**
 * This fragment handles the way to interact with settings.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, DialogUpdateListener {


    // Declare the views.

    private TextView txtMyGossip;

    private TextView txtContactUs;

    private TextView txtTermUse;

    private TextView txtFollowFacebook;

    private TextView txtFollowTwitter;

    private TextView txtLinkPhone;

    private TextView txtLinkFacebook;

    private TextView txtTuto;

    private TextView txtReport;

    /**
     * Divider shown and hidden together with txtLinkFacebook.
     */
    private View separatorLingFacebook;

    private TextView txtShareApp;

    // Declare variables.
    private boolean isLinkPhoneClickable = true;
    /**
     * Like isLinkPhoneClickable above it, which is true while the user has no phone number, this
     * is true while facebookId is null or blank. Tapping the row then links an account; when
     * false, the tap opens the Facebook logout dialog. Both are recomputed in
     * onUpdateDialogListener.
     */
    private boolean isLinkFacebookClickable = true;

    /**
     * One-shot tap guards, one per guarded row or toolbar button. Each is set on the first tap,
     * and all are cleared together in onPause, onDismissDialogListener and the non-logout path of
     * onUpdateDialogListener.
     */
    private boolean isMyGossipClicked = false;
    private boolean isLinkPhoneClicked = false;
    private boolean isLinkFacebookClicked = false;
    private boolean isTutoClicked = false;
    private boolean isContactUsClicked = false;
    private boolean isTermUseClicked = false;
    private boolean isCloseClicked = false;
    private boolean isReportClicked = false;
    private boolean isShareAppClicked = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_layout, container, false);

        this.txtMyGossip = (TextView) rootView.findViewById(R.id.fragment_settings_txt_myGossip);
        this.txtContactUs = (TextView) rootView.findViewById(R.id.fragment_settings_txt_contact_us);
        this.txtTermUse = (TextView) rootView.findViewById(R.id.fragment_settings_txt_terms_use);
        this.txtFollowFacebook = (TextView) rootView.findViewById(R.id.fragment_settings_txt_facebook);
        this.txtFollowTwitter = (TextView) rootView.findViewById(R.id.fragment_settings_txt_twitter);
        this.txtLinkPhone = (TextView) rootView.findViewById(R.id.fragment_settings_txt_link_phone);
        this.txtLinkFacebook = (TextView) rootView.findViewById(R.id.fragment_settings_txt_link_facebook);
        this.txtTuto = (TextView) rootView.findViewById(R.id.fragment_settings_txt_tuto);
        this.txtReport = (TextView) rootView.findViewById(R.id.fragment_settings_txt_report);
        this.separatorLingFacebook = rootView.findViewById(R.id.fragment_settings_separator_link_facebook);
        this.txtShareApp = (TextView) rootView.findViewById(R.id.fragment_settings_txt_share_app);

        this.txtMyGossip.setOnClickListener(this);
        this.txtContactUs.setOnClickListener(this);
        this.txtTermUse.setOnClickListener(this);
        this.txtFollowFacebook.setOnClickListener(this);
        this.txtFollowTwitter.setOnClickListener(this);
        this.txtLinkPhone.setOnClickListener(this);
        this.txtLinkFacebook.setOnClickListener(this);
        this.txtTuto.setOnClickListener(this);
        this.txtReport.setOnClickListener(this);
        this.txtShareApp.setOnClickListener(this);

        // Pushes the content below MainActivity's toolbar by using the toolbar's bottom edge as
        // the top margin.
        if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            layoutParams.topMargin = mainActivity.getToolbar().getBottom();
            rootView.setLayoutParams(layoutParams);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removes any WebviewFragment or MyGossipsFragment still registered under its class-name
        // tag, so that coming back to settings leaves neither of those screens attached.
        clearFragmentFromStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen to the MainActivity.
        if ((getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Hides the left button, shows a close icon on the right that routes to onClick, and
            // sets the Settings title.
            mainActivity.updateToolbarBtnLeft(-1, false, this);
            mainActivity.updateToolbarBtnRight(R.drawable.ic_close, true, this);
            mainActivity.updateTextTitle(R.string.Settings, R.color.white_grey_gossip);
        }
        // An empty tag takes the non-logout path, so each resume clears the tap guards and
        // re-reads the linked phone and Facebook state.
        onUpdateDialogListener("");
    }

    /**
     * INTERFACE
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img_right:
                // The guard keeps a fast double tap from issuing two back presses.
                if (!isCloseClicked) {
                    isCloseClicked = true;
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
                break;
            case R.id.fragment_settings_txt_myGossip:
                if (!isMyGossipClicked) {
                    isMyGossipClicked = true;
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        MyGossipsFragment myGossipsFragment = MyGossipsFragment.getInstance();
                        mainActivity.executeFragment(myGossipsFragment, false, false, false);
                    }
                }
                break;
            case R.id.fragment_settings_txt_link_phone:
                if (!isLinkPhoneClicked) {
                    isLinkPhoneClicked = true;
                    // With no phone stored, the connect dialog opens; otherwise the row offers
                    // logout. Each dialog gets this fragment as its listener along with its own
                    // tag, and the logout tag is the one matched in onUpdateDialogListener.
                    if (isLinkPhoneClickable) {
                        ConnectDialogFragment connectDialogFragment = ConnectDialogFragment.newInstance(true, false, "TAG_CONNECT_DIALOG", this);
                        connectDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_CONNECT_DIALOG");
                    } else {
                        LogoutDialogFragment logoutDialogFragment = LogoutDialogFragment.newInstance("TAG_LOGOUT_DIALOG", this);
                        logoutDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_LOGOUT_DIALOG");
                    }
                }
                break;
            case R.id.fragment_settings_txt_link_facebook:
                if (!isLinkFacebookClicked) {
                    isLinkFacebookClicked = true;
                    FacebookDialogFragment facebookDialogFragment;
                    if (isLinkFacebookClickable) {
                        // The dialog is shown only while the activity exists and is not finishing;
                        // the flag above is still set, so a skipped show leaves the row blocked
                        // until the next reset.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            facebookDialogFragment = FacebookDialogFragment.newInstance(false, "TAG_FACEBOOK_DIALOG", this);
                            if (facebookDialogFragment != null && !facebookDialogFragment.isVisible() && !facebookDialogFragment.isAdded()) {
                                facebookDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_FACEBOOK_DIALOG");
                            }
                        }
                    } else {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            FacebookLogOutDialogFragment facebookLogOutDialogFragment = FacebookLogOutDialogFragment.newInstance("TAG_FACEBOOK_LOGOUT_DIALOG", this);
                            facebookLogOutDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_FACEBOOK_LOGOUT_DIALOG");
                        }
                    }
                }
                break;
            case R.id.fragment_settings_txt_facebook:
                // The Facebook and Twitter rows have no tap guard. Each tap opens a
                // WebviewFragment with its URL and title taken from string resources.
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    WebviewFragment webviewFragment = WebviewFragment.getInstance(getString(R.string.follow_us_facebook_url), getString(R.string.FollowUsOnFacebook));
                    mainActivity.executeFragment(webviewFragment, false, false, true);
                }
                break;
            case R.id.fragment_settings_txt_twitter:
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    WebviewFragment webviewFragment = WebviewFragment.getInstance(getString(R.string.follow_us_twitter_url), getString(R.string.FollowUsOnTwitter));
                    mainActivity.executeFragment(webviewFragment, false, false, true);
                }
                break;
            case R.id.fragment_settings_txt_share_app:
                if (!isShareAppClicked) {
                    isShareAppClicked = true;
                    ShareAppDialogFragment shareAppDialogFragment;
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        shareAppDialogFragment = ShareAppDialogFragment.newInstance("SHARE_APP_DIALOG_TAG", this);
                        shareAppDialogFragment.show(getActivity().getSupportFragmentManager(), "SHARE_APP_DIALOG_TAG");
                    }
                }
                break;
            case R.id.fragment_settings_txt_tuto:
                if (!isTutoClicked) {
                    isTutoClicked = true;
                    Intent intent = new Intent(getActivity(), TutorialActivity.class);
                    // The boolean extra separates this entry point from the logout path, which
                    // starts TutorialActivity without it.
                    intent.putExtra("KEY_INTENT_FROM_SETTINGS", true);
                    startActivity(intent);
                }
                break;
            case R.id.fragment_settings_txt_contact_us:
                if (!isContactUsClicked) {
                    isContactUsClicked = true;
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type steers the chooser toward email apps, and the
                    // recipient comes from a string resource. If no app can take the intent, a
                    // toast is shown and the flag stays set until the next reset.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_support)});
                    try {
                        startActivity(Intent.createChooser(i, getString(R.string.SendMail)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), R.string.ErrorNoEmailAppInstalled, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.fragment_settings_txt_terms_use:
                if (!isTermUseClicked) {
                    isTermUseClicked = true;
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // By default the term_use_url resource is inserted into the
                        // google_docs_pdf_url format. When SplashActivity.GOSSIP_APP equals 3, a
                        // separate resource URL is used as is.
                        String url = getString(R.string.google_docs_pdf_url, getString(R.string.term_use_url));
                        if (SplashActivity.GOSSIP_APP == 3) {
                            url = getString(R.string.term_use_url_xoxo);
                        }
                        WebviewFragment webviewFragment = WebviewFragment.getInstance(url, getString(R.string.TermUse));
                        mainActivity.executeFragment(webviewFragment, false, false, true);
                    }
                }
                break;
            case R.id.fragment_settings_txt_report:
                if (!isReportClicked) {
                    isReportClicked = true;
                    // Hands the report page to whichever app handles a VIEW intent for that URI.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://report.example/form"));
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateDialogListener(String dialogTag) {
        // Callbacks can arrive while the fragment is leaving or hidden. They are ignored then,
        // which also skips the guard reset below.
        if ((!isAdded()) || (isDetached()) || (isRemoving()) || (isHidden())) {
            return;
        }
        // Only the logout dialog's tag, compared without regard to case, signs the user out. Any
        // other tag, including null and the empty string sent from onResume, refreshes the rows.
        if ((dialogTag != null) && (dialogTag.equalsIgnoreCase("TAG_LOGOUT_DIALOG"))) {
            // Clears the Digits phone session, sets the show-tutorial preference to true, starts
            // TutorialActivity without the settings extra and finishes the host activity.
            Digits.getInstance().clearActiveSession();
            // Enable the tutorial.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(getString(R.string.SharedPrefTuto), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean(getString(R.string.SharedPrefShowTuto), true);
            // commit() writes synchronously, so the preference is stored before the activity
            // finishes.
            editor.commit();
            startActivity(new Intent(getActivity(), TutorialActivity.class));
            // Finish app.
            getActivity().finish();
        } else {
            isMyGossipClicked = false;
            isLinkPhoneClicked = false;
            isLinkFacebookClicked = false;
            isTutoClicked = false;
            isContactUsClicked = false;
            isTermUseClicked = false;
            isCloseClicked = false;
            isReportClicked = false;
            isShareAppClicked = false;
            // Requires a current ParseUser. The phone field's key comes from a resource, while
            // facebookId is a literal key.
            String phone = ParseUser.getCurrentUser().getString(getString(R.string.parse_phone_label));
            // A missing or empty phone puts the row in linking mode with a red arrow and hides the
            // Facebook row and its divider. A stored phone shows a check, makes a tap open logout
            // and reveals the Facebook row. For example, a phone of "" gives true and the Facebook
            // row becomes GONE.
            isLinkPhoneClickable = ((phone == null) || (phone.length() <= 0));
            this.txtLinkPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, (isLinkPhoneClickable ? R.drawable.ic_arrow_red : R.drawable.ic_check), 0);
            separatorLingFacebook.setVisibility(isLinkPhoneClickable ? View.GONE : View.VISIBLE);
            txtLinkFacebook.setVisibility(isLinkPhoneClickable ? View.GONE : View.VISIBLE);
            String facebookID = ParseUser.getCurrentUser().getString("facebookId");
            // A missing or blank facebookId (only spaces counts as blank) keeps linking mode with
            // a red arrow; any other value shows a check.
            isLinkFacebookClickable = ((facebookID == null) || (facebookID.trim().length() == 0));
            this.txtLinkFacebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, (!isLinkFacebookClickable ? R.drawable.ic_check : R.drawable.ic_arrow_red), 0);
        }
    }

    @Override
    public void onDismissDialogListener(String dialogTag, boolean makeNotVisibleAnyMore) {
        // Any dismissed dialog clears every guard regardless of its tag, so all rows respond again
        // after a dialog closes.
        isMyGossipClicked = false;
        isLinkPhoneClicked = false;
        isLinkFacebookClicked = false;
        isTutoClicked = false;
        isContactUsClicked = false;
        isTermUseClicked = false;
        isCloseClicked = false;
        isReportClicked = false;
        isShareAppClicked = false;
    }

    /**
     * PRIVATE
     */


    private void clearFragmentFromStack() {
        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state, in which case the change may be lost if that state is restored.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment;

        fragment = fragmentManager.findFragmentByTag(WebviewFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragment = fragmentManager.findFragmentByTag(MyGossipsFragment.class.getName());
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.commitAllowingStateLoss();
        // Only a request to the runtime, which may ignore it.
        System.gc();
    }

    @Override
    public void onPause() {
        // Guards are cleared before leaving, so rows that opened another activity or screen
        // (tutorial, email, report, web pages) respond again when settings returns.
        isMyGossipClicked = false;
        isLinkPhoneClicked = false;
        isLinkFacebookClicked = false;
        isTutoClicked = false;
        isContactUsClicked = false;
        isTermUseClicked = false;
        isCloseClicked = false;
        isReportClicked = false;
        isShareAppClicked = false;
        super.onPause();
    }
}
