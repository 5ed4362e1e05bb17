/*
 * Shows a cancellable dialog that lists the contacts from ContactsManager, lets the user check
 * some and enter a name, then sends invitations through a Parse cloud function. Checking contacts
 * drives onCheckedItemsUpdate, which arms the valid button. A click there converts the checked
 * contacts to JSON through ContactsManager, whose callback onConvertContactsSuccess builds the
 * parameters and calls the cloud function. Its answer arrives in done. Both asynchronous callbacks
 * first check isFragmentRunning, because they can arrive after the dialog has gone. Dismissal and
 * cancellation both hide the keyboard and report the stored tag to the DialogUpdateListener.
 */
package com.fendara.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alledex.common.Log;
import com.fendara.R;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.managers.ContactsManager;
import com.fendara.models.InternalContact;
import com.fendara.utils.KeybordUtils;
import com.fendara.views.adapters.ShareAppRecyclerViewAdapter;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAppDialogFragment extends DialogBaseFragment implements View.OnClickListener, ShareAppRecyclerViewAdapter.OnUpdateCheckedItems, ConvertContactsToJsonListener, FunctionCallback<String> {

    private static final String KEY_TAG = "KEY_TAG";

    //VIEWS
    private TextView btnValid;
    private ProgressMaterialWheel progressBar;
    private EditText editName;
    private RecyclerView recyclerView;

    //DATA
    private String tag;

    //RECYCLER VIEW
    private LinearLayoutManager linearLayoutManager;
    private ShareAppRecyclerViewAdapter recyclerViewAdapter;

    /**
     * The tag travels in the arguments bundle, but the listener is only set on this instance and
     * is not part of the arguments.
     */
    public static ShareAppDialogFragment newInstance(String tag, DialogUpdateListener dialogUpdateListener) {
        ShareAppDialogFragment dialogFragment = new ShareAppDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        dialogFragment.setArguments(args);
        dialogFragment.setDialogUpdateListener(dialogUpdateListener);
        return dialogFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The tag defaults to an empty string when the key is missing, and stays null when
            // there are no arguments at all.
            tag = getArguments().getString(KEY_TAG, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_share_app_layout, null);

        // The valid button gets no click listener here, so it stays inert until
        // onCheckedItemsUpdate reports a non-empty selection.
        btnValid = (TextView) customView.findViewById(R.id.dialog_shareApp_btn_valid);
        progressBar = (ProgressMaterialWheel) customView.findViewById(R.id.dialog_shareApp_progress);
        editName = (EditText) customView.findViewById(R.id.dialog_shareApp_edit_name);

        recyclerView = (RecyclerView) customView.findViewById(R.id.dialog_shareApp_recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerViewAdapter = new ShareAppRecyclerViewAdapter(ContactsManager.getInstance().getListContact(), this);
        recyclerView.setAdapter(recyclerViewAdapter);

        // The inner container shares this listener but matches no case in onClick, so taps inside
        // the card are consumed and do nothing.
        customView.findViewById(R.id.dialog_shareApp_child_container).setOnClickListener(this);
        customView.setOnClickListener(this);

        dialog.setContentView(customView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_shareApp_parent_container:
                dismiss();
                break;
            case R.id.dialog_shareApp_btn_valid:
                // Clicks only arrive here after onCheckedItemsUpdate has set the listener, yet the
                // selection is re-read and checked for emptiness so an empty list never starts a
                // send.
                SparseArray<InternalContact> listContacts = recyclerViewAdapter.getCheckedList();
                if (listContacts.size() != 0) {
                    // The progress wheel replaces the button so it cannot be pressed again while
                    // the conversion and the cloud call run; done puts the button back.
                    progressBar.setVisibility(View.VISIBLE);
                    btnValid.setVisibility(View.GONE);

                    //on envoi les donnees a parse
                    ContactsManager.getInstance().convertContactsToJson(sparseToArrayList(listContacts), false, this, false);
                }
                break;
        }
    }

    private void failShareApp(ParseException e) {
        progressBar.setVisibility(View.GONE);
        btnValid.setVisibility(View.VISIBLE);
        new MaterialDialog.Builder(getActivity())
                .content(e.getLocalizedMessage())
                .autoDismiss(true)
                .positiveText(R.string.OK)
                .show();
    }

    /**
     * This method will return true if there is a Fragment running in the back. (alive and in use)
     *
     * @return true if the fragment is running / alive / in use
     */
    public boolean isFragmentRunning() {
        FragmentActivity activity = getActivity();
        // All conditions must hold: the fragment is attached, visible and not being removed, and
        // its activity exists and is not finishing, so async callbacks can safely touch views and
        // call getActivity or dismiss.
        return (isAdded() &&
                !isDetached() &&
                !isHidden() &&
                !isRemoving() &&
                activity != null &&
                !activity.isFinishing());
    }

    @Override
    public void onCheckedItemsUpdate(SparseArray<InternalContact> array) {
        // A null or empty array dims the button to half alpha and removes its listener, which
        // disables it; any selection restores full alpha and the click handler.
        if (array != null && array.size() > 0) {
            btnValid.setAlpha(1f);
            btnValid.setOnClickListener(this);
        } else {
            btnValid.setAlpha(0.5f);
            btnValid.setOnClickListener(null);
        }
    }

    /**
     * Copies the values in index order, which for a SparseArray is ascending key order: keys 3→A
     * and 7→B give [A, B]. A null array gives null.
     */
    public <C> ArrayList<C> sparseToArrayList(SparseArray<C> array) {
        if (array == null) {
            return null;
        } else {
            ArrayList<C> tabContent = new ArrayList<C>(array.size());
            for (int i = 0; i < array.size(); ++i)
                tabContent.add(array.valueAt(i));
            return tabContent;
        }
    }

    //region CONVERT CONTACTS SUCCESS
    @Override
    public void onConvertContactsSuccess(ArrayList<JSONObject> listContacts) {
        // Skipped entirely when the fragment is no longer running, so no cloud call is made and
        // the progress wheel is left as is.
        if (isFragmentRunning()) {
            //on envoi les données à parse
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("username", editName.getText().toString());
            // The contact list is wrapped in a JSONArray and converted into plain lists and maps
            // that the Parse SDK can send.
            params.put("phones", toParseValue(new JSONArray(listContacts)));
            // The device language comes in lowercase, e.g. "fr" for a French locale.
            params.put("language", Locale.getDefault().getLanguage().toLowerCase());

            Log.e("reppp", "username: " +editName.getText().toString());
            Log.e("reppp", "language: " +Locale.getDefault().getLanguage().toLowerCase());
            Log.e("reppp", "listContacts: " + listContacts);

            // The cloud function name comes from a string resource, and this fragment receives the
            // result in done.
            ParseCloud.callFunctionInBackground(getString(R.string.sendInvitations), params, this);
        }
    }
    //endregion CONVERT CONTACTS SUCCESS

    /**
     * The Parse SDK sends maps and lists but no org.json objects, so each contact
     * {phones, _phones, username} goes as a map of lists.
     */
    private static Object toParseValue(Object value) {
        // Recurses through nested JSON: {"username":"x","phones":["1","2"]} becomes a HashMap
        // holding "x" and an ArrayList of the two strings. Strings, numbers and any other leaf
        // values pass through unchanged.
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toParseValue(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toParseValue(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value;
    }

    //region SHARE APP CALLBACK
    @Override
    public void done(String result, ParseException e) {
        // The dialog closes whenever the cloud function answers while the fragment is still
        // running; neither result nor e is read.
        if (isFragmentRunning()) {
            progressBar.setVisibility(View.GONE);
            btnValid.setVisibility(View.VISIBLE);
            dismiss();
        }
    }
    //endregion SHARE APP CALLBACK

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The keyboard opened for the name field is hidden on every dismissal, whatever path
        // closed the dialog.
        KeybordUtils.hideKeyboard(getActivity());

        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, false);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling (back press or a tap outside) does the same keyboard cleanup and listener
        // notification as a dismissal.
        KeybordUtils.hideKeyboard(getActivity());

        if (dialogUpdateListener != null) {
            dialogUpdateListener.onDismissDialogListener(tag, false);
        }
    }
}
