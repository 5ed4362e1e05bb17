/*
 * Confirms unlinking Facebook from the current user. The button shows a progress wheel, closes any
 * Facebook session and saves the user without facebookId; success reports the tag through
 * onUpdateDialogListener and dismisses, failure restores the button and shows the error. Every
 * dismissal, after success or by cancelling, also reports the tag through onDismissDialogListener.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Unlink confirmation for Facebook. It closes the Facebook session, clears facebookId on the
 * current user and saves it, then reports the tag.
 */
public class FacebookLogOutDialogFragment extends DialogBaseFragment implements View.OnClickListener {
    private static final String KEY_TAG = "KEY_TAG";

    private TextView btnLogout;
    private ProgressMaterialWheel progressBar;
    private String tag;

    public static FacebookLogOutDialogFragment newInstance(String tag, DialogUpdateListener dialogUpdateListener) {
        FacebookLogOutDialogFragment fragment = new FacebookLogOutDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        fragment.setArguments(args);
        fragment.setDialogUpdateListener(dialogUpdateListener);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives an empty tag; with no arguments at all the tag stays null.
            tag = getArguments().getString(KEY_TAG, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_facebook_logout_layout, null, false);
        btnLogout = (TextView) view.findViewById(R.id.dialog_facebook_logout_btn_logout);
        progressBar = (ProgressMaterialWheel) view.findViewById(R.id.dialog_facebook_logout_progress);

        // The child container's click matches no case in onClick, so a tap inside the dialog's
        // content does nothing instead of reaching the root view's listener.
        view.findViewById(R.id.dialog_facebook_logout_child_container).setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        view.setOnClickListener(this);

        dialog.setContentView(view);
        // Back and a tap outside both cancel, which ends in onDismiss.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_facebook_logout_parent_container:
                dismiss();
                break;
            case R.id.dialog_facebook_logout_btn_logout:
                // The button is swapped for the wheel so it cannot be pressed again while the save
                // runs.
                progressBar.setVisibility(View.VISIBLE);
                btnLogout.setVisibility(View.GONE);
                // The session may only be in the token cache when no login ran in this process.
                Session fbSession = Session.getActiveSession();
                if (fbSession == null) {
                    fbSession = Session.openActiveSessionFromCache(getActivity());
                }
                if (fbSession != null) {
                    // Clearing the token information also drops it from the device cache, so a
                    // later launch does not reopen this session.
                    fbSession.closeAndClearTokenInformation();
                }

                ParseUser user = ParseUser.getCurrentUser();
                // The save runs even when no session was found, so the user is unlinked on the
                // server either way.
                user.remove("facebookId");
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        if (ex == null) {
                            if (dialogUpdateListener != null) {
                                dialogUpdateListener.onUpdateDialogListener(tag);
                            }
                            try {
                                // dismiss throws IllegalStateException when the activity's state
                                // has already been saved; it is caught so the reported success
                                // still stands.
                                dismiss();
                            } catch (IllegalStateException ex1) {
                                ex1.printStackTrace();
                            }
                        } else {
                            // On failure the wheel goes and the button returns, so the user can
                            // try again.
                            progressBar.setVisibility(View.GONE);
                            btnLogout.setVisibility(View.VISIBLE);
                            showErrorDialog(ex.getLocalizedMessage());
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after every dismissal, including after a successful unlink, so the listener gets
        // onUpdateDialogListener and then this call with false.
        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, false);
        }

        super.onDismiss(dialog);
    }
}
