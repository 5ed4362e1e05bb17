/*
 * Shows a one-line text field in an alert dialog and passes the typed name to the listener when OK
 * is pressed; Cancel does nothing beyond closing.
 */
package com.fendara.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;

/**
 * Asks for the name of a new conversation; OK hands what was typed, empty or not, to the listener
 * as its tag.
 */
public class InsertConversationNameDialogFragment extends DialogFragment {

    private String tag;
    private DialogUpdateListener dialogUpdateListener;

    public static InsertConversationNameDialogFragment newInstance(String tag, DialogUpdateListener dialogUpdateListener) {
        InsertConversationNameDialogFragment fragment = new InsertConversationNameDialogFragment();
        fragment.tag = tag;
        fragment.dialogUpdateListener = dialogUpdateListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editName = new EditText(getActivity());
        // With an id, the field's typed text is kept in the dialog's saved view state when the
        // screen is rebuilt.
        editName.setId(R.id.dialog_conversation_name_edit);
        editName.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.conversation_name_title)
                .setView(editName)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text, untrimmed, goes in the tag argument; the tag given to
                        // newInstance is used only in onDismiss.
                        dialogUpdateListener.onUpdateDialogListener(editName.getText().toString());
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss follows both OK and Cancel, so after OK the listener gets the name first and
        // then this call with the original tag and false.
        super.onDismiss(dialog);
        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, false);
        }
    }
}
