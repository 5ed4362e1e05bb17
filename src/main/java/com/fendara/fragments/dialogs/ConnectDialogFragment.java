/*
 * Shows a two-state connect prompt. Before connecting, it offers to start the phone-number flow.
 * After connecting, it thanks the user and closes. The factory packs the mode, the "don't ask
 * again" visibility and a caller tag into the arguments, onCreate reads them back, and
 * onCreateDialog picks the texts from the mode. Clicks go through onClick, and each way of closing
 * reports to the shared DialogUpdateListener with the tag, so the caller can tell which prompt
 * ended.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;

public class ConnectDialogFragment extends DialogBaseFragment implements View.OnClickListener {
    private static final String KEY_IS_CONNECTION_BEGIN = "KEY_IS_CONNECTION_BEGIN",
            KEY_SHOW_DONT_ASK_AGAIN = "KEY_SHOW_DONT_ASK_AGAIN",
            KEY_TAG = "KEY_TAG";

    private boolean isConnectionBegin = true;
    private boolean showDontAskAgain = true;

    private TextView btnConnect, txtTitle, txtDescription, txtDontShowAgain;
    private String tag;

    public static ConnectDialogFragment newInstance(boolean isConnectionBegin, boolean showDontAskAgain,
                                                    String tag, DialogUpdateListener dialogUpdateListener) {
        ConnectDialogFragment fragment = new ConnectDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_CONNECTION_BEGIN, isConnectionBegin);
        args.putBoolean(KEY_SHOW_DONT_ASK_AGAIN, showDontAskAgain);
        args.putString(KEY_TAG, tag);
        fragment.setArguments(args);
        fragment.setDialogUpdateListener(dialogUpdateListener);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class reads this in onStart to pick the slide animation; if it were left unset,
        // the base would fall back to NORMAL.
        dialogAnimation = DIALOG_ANIMATION.LEFT_TO_RIGHT;
        if (getArguments() != null) {
            // The defaults match the field initialisers, so without arguments the dialog opens in
            // connect-begin mode with the "don't ask again" link shown and an empty tag.
            isConnectionBegin = getArguments().getBoolean(KEY_IS_CONNECTION_BEGIN, true);
            showDontAskAgain = getArguments().getBoolean(KEY_SHOW_DONT_ASK_AGAIN, true);
            tag = getArguments().getString(KEY_TAG, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_connect_layout, null, false);
        btnConnect = (TextView) view.findViewById(R.id.dialog_connect_btn_connect);
        txtTitle = (TextView) view.findViewById(R.id.dialog_connect_txt_title);
        txtDescription = (TextView) view.findViewById(R.id.dialog_connect_txt_description);
        txtDontShowAgain = (TextView) view.findViewById(R.id.dialog_connect_txt_dontAsk);

        // onClick has no case for the inner container, so a tap on the card is consumed and does
        // nothing instead of reaching the dismissing parent-container case.
        view.findViewById(R.id.dialog_connect_child_container).setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        view.setOnClickListener(this);
        txtDontShowAgain.setOnClickListener(this);
        txtDontShowAgain.setVisibility(showDontAskAgain ? View.VISIBLE : View.GONE);
        // Example: with isConnectionBegin false, the dialog reads Thanks, shows the success text
        // and offers Close instead of Connect.
        txtTitle.setText(isConnectionBegin ? R.string.SeeAllGossip : R.string.Thanks);
        txtDescription.setText(isConnectionBegin ? R.string.ConnectPhone : R.string.YouWasSuccesfullyConnected);
        btnConnect.setText(isConnectionBegin ? R.string.Connect : R.string.Close);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_connect_parent_container:
                dismiss();
                break;
            case R.id.dialog_connect_btn_connect:
                if (isConnectionBegin) {
                    // The same listener is handed on, so the phone-number dialog reports to the
                    // same caller; it is shown before this one is dismissed.
                    PutPhoneNumberDialogFragment fragment = PutPhoneNumberDialogFragment.newInstance(dialogUpdateListener);
                    fragment.show(getActivity().getSupportFragmentManager(), "TAG_PUT_PHONE_DIALOG");
                    dismiss();
                } else {
                    dismiss();

                    if (dialogUpdateListener != null) {
                        dialogUpdateListener.onUpdateDialogListener(tag);
                    }
                }
                break;
            case R.id.dialog_connect_txt_dontAsk:
                SharedPreferences mSharedPreference =
                        getActivity().getSharedPreferences(getString(R.string.SharedPrefPopUp), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreference.edit();
                editor.putBoolean(getString(R.string.SharedPrefDontShowConnect), true);
                // commit writes synchronously, so the flag is stored before the dialog closes and
                // before the listener runs.
                editor.commit();

                dismiss();
                // False tells the caller not to offer this prompt again; dismiss() also leads to
                // onDismiss, which reports this close a second time with showDontAskAgain.
                if (dialogUpdateListener != null) {
                    dialogUpdateListener.onDismissDialogListener(tag, false);
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, showDontAskAgain);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside touch cancels first and then dismisses, so the listener is
        // normally told here and again in onDismiss.
        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, showDontAskAgain);
        }

        super.onCancel(dialog);
    }
}
