/*
 * Confirms logout, then signs the user out of Facebook and Parse. The factory stores only the
 * caller's tag. The button swaps itself for a progress wheel, closes any open Facebook session and
 * starts an asynchronous Parse logout. On success, the callback reports to the
 * DialogUpdateListener and closes; on failure, it restores the button and shows the error through
 * the base class. No dialogAnimation is set, so the base class uses NORMAL.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.fendara.R;
import com.fendara.applications.GossipApplication;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.LogOutCallback;
import com.parse.ParseUser;

public class LogoutDialogFragment extends DialogBaseFragment implements View.OnClickListener {
    private static final String KEY_TAG = "KEY_TAG";

    GossipApplication application;
    private TextView btnConnect;
    private ProgressMaterialWheel progressBar;
    private String tag;

    public static LogoutDialogFragment newInstance(String tag, DialogUpdateListener dialogUpdateListener) {
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        fragment.setArguments(args);
        fragment.setDialogUpdateListener(dialogUpdateListener);

        return fragment;
    }

    /**
     * application is kept only for the analytics event sent after a successful logout.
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
            tag = getArguments().getString(KEY_TAG, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_logout_layout, null, false);
        btnConnect = (TextView) view.findViewById(R.id.dialog_logout_btn_logout);
        progressBar = (ProgressMaterialWheel) view.findViewById(R.id.dialog_logout_progress);

        // onClick has no case for the inner container, so taps on the card are consumed and do
        // nothing, while the parent-container case dismisses.
        view.findViewById(R.id.dialog_logout_child_container).setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        view.setOnClickListener(this);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_logout_parent_container:
                dismiss();
                break;
            case R.id.dialog_logout_btn_logout:
                // Show progress while logging out
                progressBar.setVisibility(View.VISIBLE);
                // The button is hidden so it cannot start a second logout while the first is
                // running.
                btnConnect.setVisibility(View.GONE);
                // Log out facebook
                Session fbSession = Session.getActiveSession();
                // A closed or absent session is left alone; an open one is closed and its cached
                // token cleared, so it is not reused.
                if (fbSession != null && fbSession.isOpened()) {
                    fbSession.closeAndClearTokenInformation();
                }

                // The Facebook step runs first and returns at once; the Parse logout finishes
                // later in this callback, whose exception alone decides success or failure.
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(com.parse.ParseException ex) {
                        // Parse log out finished
                        if (ex == null) {
                            // record logout action
                            GoogleAnalyticsEventsSender.send(application,
                                    GoogleAnalyticsEventsSender.EV_CAT_CONNECTION,
                                    GoogleAnalyticsEventsSender.EV_ACT_UNLINK_PHONE, "");

                            if (dialogUpdateListener != null) {
                                dialogUpdateListener.onUpdateDialogListener(tag);
                            }

                            // The callback can arrive after the activity saved its state, when
                            // dismiss() throws IllegalStateException; it is caught so a completed
                            // logout still notifies the caller.
                            try {
                                dismiss();
                            } catch (IllegalStateException ex1) {
                                ex1.printStackTrace();
                            }
                        } else {
                            failDisconnect(ex);
                        }
                    }
                });
                break;
        }
    }

    /**
     * handle when fail to logout
     */
    private void failDisconnect(com.parse.ParseException ex) {
        // Restores the button so the user can retry, and shows the exception's localized message
        // in the base class's popup.
        progressBar.setVisibility(View.GONE);
        btnConnect.setVisibility(View.VISIBLE);
        showErrorDialog(ex.getLocalizedMessage());
    }
}
