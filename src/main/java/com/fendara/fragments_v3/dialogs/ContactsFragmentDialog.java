/*
 * Shows a multi-select list of contact names and sends the phone numbers of the checked contacts
 * to a cloud function as invitations. newInstance stores two parallel lists, names and phones, in
 * the arguments. onCreateDialog reads them back and lists the names; on accept, each checked
 * position is mapped to the phone at the same index. The request also carries the name typed into
 * the dialog and the device locale, and the dialog closes without waiting for the reply.
 */
package com.fendara.fragments_v3.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alledex.common.Log;
import com.fendara.R;
import com.fendara.utils.StringUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactsFragmentDialog extends DialogFragment {


    private static final String TAG = ContactsFragmentDialog.class.getSimpleName();
    /**
     * Names and phones must be in the same order and of equal length, because a checked row index
     * is used to look up the phone.
     */
    private static final String ARG_CONTACTS_PHONE_LIST = "list_phones_contacts";
    private static final String ARG_CONTACTS_NAME_LIST = "list_names_contacts";

    ArrayList<String> contactsNames;
    ArrayList<String> contactsPhones;
    List<String> selectedContacts;

    /**
     * The lists travel in the argument bundle, so they are available again if the framework
     * recreates the dialog.
     */
    public static ContactsFragmentDialog newInstance(ArrayList<String> contactsNames,
                                                     ArrayList<String> contactsPhones) {
        ContactsFragmentDialog popup = new ContactsFragmentDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_CONTACTS_PHONE_LIST, contactsPhones);
        args.putStringArrayList(ARG_CONTACTS_NAME_LIST, contactsNames);
        popup.setArguments(args);
        return popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomPopUp);
        View view = getActivity().getLayoutInflater().inflate(R.layout.pop_up_contacts_picker, null);

        final EditText etName = (EditText) view.findViewById(R.id.et_name);
        final ListView   listContacts = (ListView) view.findViewById(R.id.list_popup_contacts);
        Button     btnAccept = (Button) view.findViewById(R.id.btn_accept);

        contactsPhones = getArguments().getStringArrayList(ARG_CONTACTS_PHONE_LIST);
        contactsNames = getArguments().getStringArrayList(ARG_CONTACTS_NAME_LIST);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_list_contacts, contactsNames);
        // Multiple choice mode makes the ListView keep track of checked rows, which the accept
        // button reads back.
        listContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listContacts.setAdapter(adapter);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cntChoice = listContacts.getCount();

                SparseBooleanArray sparseBooleanArray = listContacts.getCheckedItemPositions();

                // Rows checked and unchecked again stay in the array as false, so the checked
                // ones are counted.
                if (listContacts.getCheckedItemCount() > 0) {
                    //collect the phones of the selected contacts
                    selectedContacts = new ArrayList<>();
                    // Only positions whose entry is true are taken. With rows 0 and 2 checked out
                    // of 3, the phones at index 0 and index 2 are sent.
                    for (int i = 0; i < cntChoice; i++) {
                        if (sparseBooleanArray.get(i)) {
                            selectedContacts.add(contactsPhones.get(i));
                        }
                    }
                    final String uName = etName.getText().toString();
                    // Locale.toString gives a form such as en_US.
                    final String mLanguage = Locale.getDefault().toString();

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("username", uName);
                    params.put("language", mLanguage);
                    params.put("phones", selectedContacts);

                    // The cloud function name comes from a string resource, and the result is only
                    // logged.
                    ParseCloud.callFunctionInBackground(getActivity().getString(R.string.send_invitations), params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {
                            if (e == null) {
                                Log.i(TAG, "Invitation sent:" + result.toString());
                            } else {
                                Log.e(TAG, "Invitation not sent: " + e.getMessage());
                            }
                        }
                    });
                    // The dialog closes as soon as the call is started, so the outcome reaches
                    // only the log.
                    dialog.dismiss();
                } else {
                    // With nothing checked, the dialog stays open and an error dialog is shown on
                    // top of it.
                    StringUtils.showErrorDialog(getActivity(), "You didn't select any contact!");
                }
            }
        });

        // The title feature must be requested before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


}
