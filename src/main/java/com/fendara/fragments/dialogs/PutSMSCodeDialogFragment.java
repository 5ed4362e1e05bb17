/*
 * Collects the verification code sent to a phone number and asks a Parse cloud function to check
 * it; on success it signs in with the returned session token and opens a success dialog. The
 * number arrives through the fragment arguments set by newInstance and is shown in the title, and
 * the update listener is passed on to whichever dialog follows. Validate swaps the buttons for a
 * progress wheel until the call returns, and Resend reopens PutPhoneNumberDialogFragment to start
 * over.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.utils.NetworkUtils;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Class for put and validate code sent to user
 */

public class PutSMSCodeDialogFragment extends DialogBaseFragment implements View.OnClickListener {

    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

    // UI references
    private TextView txtTitle;
    private TextView btnValidate, btnCancel, btnResend;
    private EditText editCode;
    private LinearLayout layoutButtonContainer;
    private ProgressMaterialWheel progressBar;

    private String phoneNumber;

    /**
     * Create a new instance
     *
     * @return a complete instance
     */
    public static PutSMSCodeDialogFragment newInstance(String phoneNumber, DialogUpdateListener dialogUpdateListener) {
        PutSMSCodeDialogFragment frag = new PutSMSCodeDialogFragment();

        Bundle args = new Bundle();
        // Stored in the arguments bundle so the number survives fragment recreation, unlike the
        // listener, which is only set on this instance.
        args.putString(KEY_PHONE_NUMBER, phoneNumber);
        frag.setArguments(args);

        frag.setDialogUpdateListener(dialogUpdateListener);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogAnimation = DIALOG_ANIMATION.LEFT_TO_RIGHT;

        if (getArguments() != null) {
            // The "" default applies only when the key is missing; with no arguments at all
            // phoneNumber stays null.
            phoneNumber = getArguments().getString(KEY_PHONE_NUMBER, "");
        }
    }


    /**
     * Initialize the dialog content
     *
     * @param savedInstanceState saved application instance
     * @return dialog instance
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_put_sms_code_layout, null);


        btnValidate = (TextView) view.findViewById(R.id.dialog_put_sms_btn_validate);
        btnCancel = (TextView) view.findViewById(R.id.dialog_put_sms_btn_cancel);
        btnResend = (TextView) view.findViewById(R.id.dialog_put_sms_btn_resend);
        txtTitle = (TextView) view.findViewById(R.id.dialog_put_sms_txt_title);
        editCode = (EditText) view.findViewById(R.id.dialog_put_sms_edit_code);
        layoutButtonContainer = (LinearLayout) view.findViewById(R.id.dialog_put_sms_layout_btn_container);
        progressBar = (ProgressMaterialWheel) view.findViewById(R.id.dialog_put_sms_progress);


        // The child container matches no case in onClick, so taps inside the card are consumed and
        // do not reach the root view's listener.
        view.findViewById(R.id.dialog_put_sms_child_container).setOnClickListener(this);
        view.setOnClickListener(this);
        btnValidate.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnResend.setOnClickListener(this);

        // SMSDialogTitle is a format string that receives the number, such as the E.164 text
        // passed from the phone dialog.
        txtTitle.setText(getString(R.string.SMSDialogTitle, phoneNumber));

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }




    /**
     * OnClick callback
     *
     * @param v view clicked
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.dialog_put_sms_parent_container:

                // There is no wheel here to close first, so any click on the outer area closes the
                // dialog.
                dismiss();
                break;

            case R.id.dialog_put_sms_btn_validate:

                if (!NetworkUtils.isInternetExist(getActivity())) {
                    showErrorDialog(getString(R.string.BadNetworkDescription));
                }
                else {

                    // hide button and show progress
                    btnValidate.setVisibility(View.GONE);
                    layoutButtonContainer.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // prepare cloud api params
                    final HashMap<String, Object> params = new HashMap<>();
                    // The typed code is sent as connectNumber without any local check; an empty
                    // field still makes the request.
                    params.put("connectNumber", editCode.getText().toString());

                    // call cloud function
                    ParseCloud.callFunctionInBackground(getString(R.string.validateAndConnect), params, new FunctionCallback<HashMap<String, String>>() {
                        public void done(HashMap<String, String> result, ParseException e) {
                            if (e == null) {

                                if (result != null && result.size() > 0) {
                                    String token = result.get("token");
                                    if ( token != null &&  token.length() > 0) {

                                        // become and load user profile
                                        ParseUser.becomeInBackground(token);
                                        PutSMSCodeDialogFragment.this.dismiss();

                                        // show success sign-up dialog, unless this dialog has
                                        // already left its activity
                                        if (getActivity() != null) {
                                            ConnectDialogFragment connectDialogFragment = ConnectDialogFragment.newInstance(false, false, "TAG_SUCCESS_DIALOG", dialogUpdateListener);
                                            connectDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_SUCCESS_DIALOG");
                                        }
                                    }
                                }

                            }
                            else {
                                e.printStackTrace();
                            }

                            // hide progress and show buttons
                            progressBar.setVisibility(View.GONE);
                            btnValidate.setVisibility(View.VISIBLE);
                            layoutButtonContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;

            case R.id.dialog_put_sms_btn_resend:

                // Opens a fresh phone dialog with the same listener, then closes this one, so a
                // new code is requested only after a number is validated again.
                PutPhoneNumberDialogFragment putPhoneNumberDialogFragment = PutPhoneNumberDialogFragment.newInstance(dialogUpdateListener);
                putPhoneNumberDialogFragment.show(getActivity().getSupportFragmentManager(), "TAG_PUT_PHONE_DIALOG");
                dismiss();
                break;

            case R.id.dialog_put_sms_btn_cancel:

                dismiss();
                break;

        }
    }

}
