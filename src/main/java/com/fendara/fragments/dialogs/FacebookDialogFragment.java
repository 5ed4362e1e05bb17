/*
 * Offers Facebook login from a dialog and, once a session opens, fetches the user's friends and
 * hands them to ContactsManager for storage on the Parse user. The LoginButton drives the flow:
 * setFragment routes the login result back through onActivityResult, and session changes arrive in
 * call. call starts the friends request, whose answer lands in onCompleted, while profile data
 * arrives in onUserInfoFetched. The progress wheel replaces the button from the request's start
 * until its answer. Closes and successful steps are reported to the shared DialogUpdateListener
 * with the caller's tag.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.managers.ContactsManager;
import com.fendara.models.InternalContact;
import com.fendara.utils.Constants;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookDialogFragment extends DialogBaseFragment implements View.OnClickListener,
        LoginButton.OnErrorListener,
        LoginButton.UserInfoChangedCallback,
        Session.StatusCallback,
        Request.GraphUserListCallback {

    private static final String TAG = FacebookDialogFragment.class.getSimpleName();

    private static final String KEY_SHOW_DONT_ASK_AGAIN = "KEY_SHOW_DONT_ASK_AGAIN",
            KEY_TAG = "KEY_TAG";

    private boolean showDontAskAgain = true;
    GossipApplication application;
    private LoginButton btnLoginFacebook;
    private ProgressMaterialWheel progressBar;
    private TextView txtDontAskAgain;

    private String tag;

    public static FacebookDialogFragment newInstance(boolean showDontAskAgain, String tag,
                                                     DialogUpdateListener dialogUpdateListener) {
        FacebookDialogFragment fragment = new FacebookDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_DONT_ASK_AGAIN, showDontAskAgain);
        args.putString(KEY_TAG, tag);
        fragment.setArguments(args);
        fragment.setDialogUpdateListener(dialogUpdateListener);

        return fragment;
    }

    /**
     * application is kept only for the analytics event sent when the login button is clicked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get application instance
        application = (GossipApplication) getActivity().getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These are the same defaults as the field: without arguments the "don't ask again"
            // link shows and the tag is empty.
            showDontAskAgain = getArguments().getBoolean(KEY_SHOW_DONT_ASK_AGAIN, true);
            tag = getArguments().getString(KEY_TAG, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_facebook_layout, null, false);
        btnLoginFacebook = (LoginButton) view.findViewById(R.id.dialog_facebook_btn_facebook);
        txtDontAskAgain = (TextView) view.findViewById(R.id.dialog_facebook_txt_dontAsk);
        progressBar = (ProgressMaterialWheel) view.findViewById(R.id.dialog_facebook_progress);

        view.findViewById(R.id.dialog_facebook_child_container).setOnClickListener(this);
        txtDontAskAgain.setOnClickListener(this);
        btnLoginFacebook.setOnClickListener(this);
        // 13 is taken in scaled pixels, so the label follows the user's font-size setting.
        btnLoginFacebook.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setOnClickListener(this);

        txtDontAskAgain.setVisibility(showDontAskAgain ? View.VISIBLE : View.GONE);

        // set read permissions and this fragment for callbacks
        btnLoginFacebook.setReadPermissions(Arrays.asList(Constants.FACEBOOK_PERMISSION));
        btnLoginFacebook.setOnErrorListener(this);
        // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web login
        // dialog otherwise.
        btnLoginFacebook.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        btnLoginFacebook.setUserInfoChangedCallback(this);
        btnLoginFacebook.setSessionStatusCallback(this);
        // Ties the login to this fragment, so the result comes back to this fragment's
        // onActivityResult rather than only to the activity.
        btnLoginFacebook.setFragment(this);
        btnLoginFacebook.setOnClickListener(this);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_facebook_parent_container:
                // dismiss() after state is saved throws IllegalStateException. This only dismisses
                // while the host (a MainActivity still resumed) and this fragment are resumed and
                // visible.
                if ((!(getActivity() instanceof MainActivity) || ((MainActivity) getActivity()).isStillResumed()) && isResumed() && isVisible()
                        && !isHidden()) {
                    dismiss();
                }
                break;
            case R.id.dialog_facebook_btn_facebook:
                // No login call is made here; the session callback set in onCreateDialog reports
                // the login's outcome.
                GoogleAnalyticsEventsSender.send(application,
                        GoogleAnalyticsEventsSender.EV_CAT_CONNECTION,
                        GoogleAnalyticsEventsSender.EV_ACT_LINK_FBK, "");
                break;
            case R.id.dialog_facebook_txt_dontAsk:
                // save this dialog do not show again
                SharedPreferences mSharedPreference =
                        getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreference.edit();
                // commit writes synchronously, so the flag is stored before the listener hears
                // false, which tells it not to offer this prompt again.
                editor.putBoolean(getString(R.string.SharedPrefDontShowFacebook), true);
                editor.commit();

                // The dialog may stay open if a MainActivity host is not resumed, but the listener is
                // told either way.
                if (!(getActivity() instanceof MainActivity) || ((MainActivity) getActivity()).isStillResumed()) {
                    dismiss();
                }

                if (dialogUpdateListener != null) {
                    dialogUpdateListener.onDismissDialogListener(tag, false);
                }
                break;
        }
    }

    @Override
    public void onCompleted(List<GraphUser> users, Response response) {
        // A null list with no response error falls through both branches; in every case the caller
        // is notified and the progress is hidden below.
        if (users != null) {
            // Hand the facebook friends to the contacts manager
            ContactsManager contactsManager = ContactsManager.getInstance();
            // The contacts come back asynchronously through this listener, possibly after the
            // dialog has closed, and only the success path is handled.
            contactsManager.setListFacebookContact(users, new FetchContactsListener() {
                @Override
                public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
                    // Put the fetched contacts in ParseUser
                    ContactsManager contactsManager = ContactsManager.getInstance();
                    contactsManager.putContactsToParseUser(listContacts);
                }
            });
        } else if (response != null && response.getError() != null) {
            // Pick the user message or the plain error message
            FacebookRequestError error = response.getError();
            String errorMsg = "";

            if (error.shouldNotifyUser()) {
                errorMsg = error.getErrorUserMessage();
            } else {
                errorMsg = error.getErrorMessage();
            }

            Log.e("reppp", "Error: " + errorMsg);
        }

        if (dialogUpdateListener != null) {
            dialogUpdateListener.onUpdateDialogListener(tag);
        }

        // This runs even after a failed request, restoring the button and the link so the user can
        // try again.
        hideProgress();

        // The dialog closes on its own only when SplashActivity.GOSSIP_APP is 1 or 3 and the
        // activity is not finishing. A MainActivity host must still be resumed. For any other
        // host, a dismiss after state was saved throws IllegalStateException, which is caught and
        // printed.
        if ((SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) &&
                getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof MainActivity) {
                if (((MainActivity) getActivity()).isStillResumed()) {
                    dismiss();
                }
            } else {
                try {
                    dismiss();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(FacebookException e) {
        e.printStackTrace();
    }

    @Override
    public void onUserInfoFetched(GraphUser user) {
        // A null user is ignored, and the listener is not called.
        if (user != null) {
            String facebookId = user.getId();
            // Put the facebook id to Parse
            ParseUser currentUser = ParseUser.getCurrentUser();
            // The id is saved without waiting, so the listener is told before that save finishes.
            currentUser.put("facebookId", facebookId);
            currentUser.saveInBackground();

            if (dialogUpdateListener != null) {
                dialogUpdateListener.onUpdateDialogListener(tag);
            }
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Runs on every session state change. Progress shows only while the friends request
        // that an opened session starts runs, and onCompleted hides it again.
        // Get the friend's list
        if (session != null && state.isOpened()) {
            // Each call with an opened state starts a new friends request, so repeated opened
            // states fetch the list again.
            showProgress();
            Request friendListRequest = Request.newMyFriendsRequest(session, this);
            // initialize the parameters : we only need ID and name
            Bundle friendParams = friendListRequest.getParameters();
            friendParams.putString("fields", "id,name");
            friendListRequest.setParameters(friendParams);
            // executeAsync returns at once; the answer goes to onCompleted because this fragment
            // was passed as the callback.
            friendListRequest.executeAsync();
        }

        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that carry an Intent are forwarded; a result with null data never reaches
        // the LoginButton.
        if (data != null) {
            // Facebook log in process
            btnLoginFacebook.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Show progress
     */
    private void showProgress() {
        btnLoginFacebook.setVisibility(View.GONE);
        txtDontAskAgain.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide progress
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        btnLoginFacebook.setVisibility(View.VISIBLE);
        // Brings the link back only if the caller asked for it, undoing the unconditional hide in
        // showProgress.
        txtDontAskAgain.setVisibility(showDontAskAgain ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialogUpdateListener != null) {
            // This runs for every close, passing the configured showDontAskAgain; after a "don't
            // ask again" click the listener has already been told false.
            dialogUpdateListener.onDismissDialogListener(tag, showDontAskAgain);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialogUpdateListener != null) {
            // A cancel is normally followed by onDismiss, so this report is repeated there.
            dialogUpdateListener.onDismissDialogListener(tag, showDontAskAgain);
        }

        super.onCancel(dialog);
    }
}
