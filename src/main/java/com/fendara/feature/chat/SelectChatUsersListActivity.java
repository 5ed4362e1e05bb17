/*
 * Lets the user pick contacts from a sorted, filterable, multi-choice list and then create a named
 * group conversation from them. onCreate wires the views and starts a two-stage contact load:
 * fetchAllContactListener hands the full list to ContactsManager.namesOnly, and
 * fetchNameOnlyContactListener unchecks, sorts and shows the result. The right toolbar button
 * rebuilds listContactsChecked from the contacts' checked flags and asks for a name. Depending on
 * SplashActivity.GOSSIP_APP, it then either creates a conversation on the layer client (values 1
 * or 3) or saves a Parse "Conversation" object and opens MessageActivity (value 2). The contacts
 * list and listContactsChecked are the state shared by all these steps.
 */
package com.fendara.feature.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alledex.common.Log;
import com.alledex.common.ToastUtils;
import com.fendara.R;
import com.fendara.activities.BaseBatchActivity;
import com.fendara.activities.MessageActivity;
import com.fendara.activities.SplashActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.fragments.dialogs.InsertConversationNameDialogFragment;
import com.fendara.interfaces.ConvertContactsToJsonListener;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.managers.ContactsManager;
import com.fendara.models.InternalContact;
import com.fendara.utils.GoogleAnalyticsEventsSender;
import com.fendara.utils.StringUtils;
import com.fendara.views.adapters.TagsAdapter;
import com.fendara.views.adapters.TagsContactsAdapter;
import com.fendara.views.widgets.fastScrollListView.IndexView;
import com.fendara.views.widgets.fastScrollListView.StickyListHeadersListView;
import com.calroto.atlas.LayerUtils;
import com.calroto.sdk.exceptions.LayerConversationException;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.nineoldandroids.animation.ObjectAnimator;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectChatUsersListActivity extends BaseBatchActivity {
    /**
     * Log tag for both LayerUtils logging and Log.i in this activity.
     */
    private static final String TAG = SelectChatUsersListActivity.class.getCanonicalName();
    /**
     * Set to this activity in onCreate and used as the Context inside the anonymous listeners,
     * where "this" would be the listener.
     */
    private AppCompatActivity instance;

    private StickyListHeadersListView mListView;
    private IndexView indexView;
    private TagsContactsAdapter mAdaptor;
    protected TagsAdapter adapterTags;

    protected EditText searchContacts;
    private TextView tvTitle;

    GossipApplication application;
    JSONArray participants;
    protected ArrayList<InternalContact> contacts;

    protected ProgressDialog progressDialog;

    /**
     * Cleared and refilled in place by createListContactsChecked, never reassigned; the same list
     * object is given to TagsAdapter in onCreate and to ContactsManager in getJsonContact.
     */
    protected ArrayList<InternalContact> listContactsChecked = new ArrayList<InternalContact>();

    /**
     * First stage of contact loading: the full result is not shown but passed on to namesOnly,
     * whose result arrives in fetchNameOnlyContactListener.
     */
    protected FetchContactsListener fetchAllContactListener = new FetchContactsListener() {

        @Override
        public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
           ContactsManager.getInstance().namesOnly(listContacts, fetchNameOnlyContactListener);
        }
    };

    /**
     * Holds the id of the last conversation created on the layer client; stays null until
     * createLayerConversation gets a conversation object back.
     */
    private String layerConversationId = null;

    /**
     * The left image acts as back; the right image validates the selection and opens the name
     * dialog, or shakes the search field when nothing is checked.
     */
    private void createTopBarListeners(View rootView) {
        ImageView leftButton = (ImageView) rootView.findViewById(R.id.toolbar_img_left);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView rightButton = (ImageView) rootView.findViewById(R.id.toolbar_img_right);
        rightButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Rebuilt from the current checked flags so the emptiness test sees the latest
                // taps; before contacts load this yields an empty selection.
                createListContactsChecked();

                if (listContactsChecked != null && listContactsChecked.size() != 0){

                    InsertConversationNameDialogFragment dialogFragment = InsertConversationNameDialogFragment.newInstance("CHAT_DIALOG", new DialogUpdateListener() {

                        // Called with the name typed in the dialog; a null or empty name only
                        // shows a toast and creates nothing.
                        public void onUpdateDialogListener(String tag) {
                            if (tag != null && tag.length() > 0) {
                                // Rebuilt again at confirmation time so the conversation uses the
                                // checked flags as they are when the name is confirmed.
                                createListContactsChecked();
                                // Values 1 and 3 take the layer path and leave the screen at once;
                                // value 2 saves to Parse and navigates when the save finishes; any
                                // other value does nothing.
                                if (SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3) {
                                    createLayerConversation(tag);
                                    onBackPressed();
                                } else if (SplashActivity.GOSSIP_APP == 2) {
                                    createUsersConversationList(tag);
                                }
                            } else {
                                ToastUtils.showToastMessageOnUiThread(instance, R.string.conversation_name_must_be_valid);
                            }
                        }

                        @Override
                        public void onDismissDialogListener(String tag, boolean changedValues) {
                        }
                    });
                    dialogFragment.show((instance).getSupportFragmentManager(), "CHAT_DIALOG");

                } else {
                    Toast.makeText(instance, R.string.UserTagMandatory, Toast.LENGTH_SHORT).show();
                    // shake the search field to point at the missing selection
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(searchContacts, "translationX", 0,  25, -25, 25, -25,15, -15, 6, -6, 0);
                    objectAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    objectAnimator.start();
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        instance = this;
        setContentView(R.layout.chat_fragment_list_users_layout);

        View rootView = findViewById(R.id.chat_fragment_list_users_layout);

        createTopBarListeners(rootView);
        searchContacts = (EditText) rootView.findViewById(R.id.search_contacts);
        mListView = (StickyListHeadersListView) rootView.findViewById(R.id.fragment_tag_contact_listview);
        indexView = (com.fendara.views.widgets.fastScrollListView.IndexView) rootView.findViewById(R.id.fragment_tag_contact_indexview);

        tvTitle = (TextView) findViewById(R.id.toolbar_txt_title);

        application = (GossipApplication) getApplication();

        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        searchContacts.addTextChangedListener(filterTextWatcher);
        // The list adapter is only created when the second loading stage finishes, so mAdaptor
        // stays null until then and filterTextWatcher checks for that.
        ContactsManager.getInstance().getListContact(fetchAllContactListener);
        // The tags adapter shares listContactsChecked and is given the same case-insensitive name
        // order as the contact list.
        adapterTags = new TagsAdapter(instance, listContactsChecked, new SortIgnoreCase());
    }

    /**
     * Does nothing when the layer client is not authenticated. Participants are the MD5 hashes of
     * every phone number of every checked contact, so a contact with two numbers adds two entries.
     */
    private void createLayerConversation(String conversationName) {

        Conversation currentConversation = null;

        GossipApplication application = (GossipApplication)instance.getApplicationContext();
        if (application.getLayerClient().isAuthenticated()) {
            try {
                List<String> users = new ArrayList<String>();

                for(int i = 0; i < listContactsChecked.size(); i++){
                    for (int j = 0; j < listContactsChecked.get(i).getTotalNumberOfPhones(); j++) {
                        users.add(Hex.encodeHexString(DigestUtils.md5(listContactsChecked.get(i).numbers.get(j).number)));
                    }
                }

                // The conversation is created as non-distinct with delivery receipts enabled.
                ConversationOptions options = new ConversationOptions().distinct(false);
                options.deliveryReceipts(true);

                currentConversation = application.getLayerClient().newConversation(options, users);

                LayerUtils.putConversationName(currentConversation, conversationName);

                String messageText = "";
                MessagePart messagePart = application.getLayerClient().newMessagePart("text/plain", messageText.getBytes());
                Message message = application.getLayerClient().newMessage(Arrays.asList(messagePart));

                currentConversation.send(message);

                // The lookup by id serves only to log that the conversation is present.
                Conversation conversation = application.getLayerClient().getConversation(currentConversation.getId());

                if (conversation != null) {
                    LayerUtils.logInfo(TAG, "conversation " + conversation.getId().toString() + " is present.");
                }

            } catch (LayerConversationException e) {
                LayerUtils.log(TAG, e.getMessage());
            }

            if (currentConversation != null) {
                layerConversationId = currentConversation.getId().toString();
            }

        }
    }

    /**
     * Builds two views of the selection: participants gets one JSON object per checked contact,
     * while users gets one hex MD5 hash per phone number across all contacts, e.g. 2 contacts with
     * 1 and 3 numbers give 2 objects and 4 hashes.
     */
    private void createUsersConversationList(String conversationName) {
        // Reset on each call so a second confirmation does not append to the previous
        // participants.
        participants = new JSONArray();

        List<String> users = new ArrayList<>();

        for (int i = 0; i < listContactsChecked.size(); i++) {
            String name = listContactsChecked.get(i).getName();

            ArrayList<String> phones = new ArrayList<>();
            ArrayList<String> hashPhones = new ArrayList<>();
            for (int j = 0; j < listContactsChecked.get(i).getTotalNumberOfPhones(); j++) {

                String number = listContactsChecked.get(i).numbers.get(j).number;
                String encoded_number = Hex.encodeHexString(DigestUtils.md5(number));

                phones.add(number);

                hashPhones.add(encoded_number);

                users.add(encoded_number);
            }

            appendToConversationJSON(name, phones, hashPhones);
        }

        saveConversationOnParse(conversationName, users);
    }

    /**
     * Each participant object stores the raw numbers under "_phones", their hashes under "phones"
     * and the display name under "username"; on JSONException that participant is left out.
     */
    private void appendToConversationJSON(String name, ArrayList<String> phones, ArrayList<String> hashPhones) {
        try {
            JSONArray phonesArray = new JSONArray(phones);
            JSONArray hashPhonesArray = new JSONArray(hashPhones);

            JSONObject participant = new JSONObject();

            participant.put("_phones", phonesArray);
            participant.put("phones", hashPhonesArray);
            participant.put("username", name);
            participants.put(participant);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a Parse "Conversation" with the current user as creator, the name and the participants
     * JSON, then opens MessageActivity on success or shows an error dialog on failure.
     */
    private void saveConversationOnParse(final String conversationName, final List<String> mConvPart) {

        // create and show progress dialog if this activity is visible (i.e. not finishing)
        if (this != null && !isFinishing())
            progressDialog = StringUtils.createProgressDialog(this);

        ParseUser currentUser = ParseUser.getCurrentUser();
        final ParseObject conversation = new ParseObject("Conversation");
        conversation.put("createdBy", currentUser);
        conversation.put("name", conversationName);
        conversation.put("participants", participants);

        conversation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The objectId is only assigned once the save has succeeded, which is why it
                    // is read inside the callback.
                    final String convParseID = conversation.getObjectId();

                    GoogleAnalyticsEventsSender.send(application, GoogleAnalyticsEventsSender.EV_CAT_CONVERSATION, GoogleAnalyticsEventsSender.EV_ACT_CREATE_CONV, "");

                    Log.i(TAG, "ObjID after save:" + convParseID);
                    Intent intent = new Intent(SelectChatUsersListActivity.this, MessageActivity.class);
                    // The cast holds because createUsersConversationList passes an ArrayList.
                    intent.putStringArrayListExtra("conversation.participants", (ArrayList<String>) mConvPart);
                    intent.putExtra("conversation.name", conversationName);
                    intent.putExtra("conversation.parseID", convParseID);
                    startActivity(intent);
                } else {
                    // Show generic error message
                    showErrorDialog(getString(R.string.ErrorGeneric));
                }
                // Runs on success and failure alike; cancelDialog tolerates a null or already
                // hidden dialog.
                cancelDialog();
            }
        });
    }

    /**
     * Selection is derived only from each contact's checked flag, in the sorted order of contacts.
     */
    private void createListContactsChecked(){
        listContactsChecked.clear();
        ArrayList<String> usersAsList = new ArrayList<String>();
        // Until the contacts have loaded nothing is checked.
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            if (contacts.get(i).isChecked()) {
                usersAsList.add(contacts.get(i).name);
                listContactsChecked.add(contacts.get(i));
            }
        }
    }

    /**
     * Converts whatever listContactsChecked held after the last createListContactsChecked call; it
     * does not rebuild the selection itself.
     */
    protected void getJsonContact(ConvertContactsToJsonListener contactsToJsonListener) {
        ContactsManager.getInstance().convertContactsToJson(listContactsChecked, true, contactsToJsonListener, false);
    }

    /**
     * Passed to the adapter's toggleChecked on every row tap; the adapter decides its keys and
     * values.
     */
    private SparseArray<InternalContact> checkedItems = new SparseArray<InternalContact>();

    /**
     * Called once the contacts are loaded; the adapter also gets the hashes of known users and a
     * limit of 25, and the index view is bound to the list for fast scrolling.
     */
    private void setListAdaptor() {
        ArrayList<String> knownUserPhoneHashes = ContactsManager.getInstance().getKnownUsersHashPhones();
        mAdaptor = new TagsContactsAdapter(instance, R.layout.header_listview_row_view, contacts, mListView, knownUserPhoneHashes);
        mAdaptor.setLimitForNumberOfUsers(25);
        mListView.setAdapter(mAdaptor);
        indexView.init(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // updateListTags runs only when the toggle reports the row as now checked.
                boolean isChecked = mAdaptor.toggleChecked(position, checkedItems);
                if(isChecked)
                    updateListTags();
            }
        });
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        // Every edit re-filters through the adapter; edits made before the contacts load are
        // ignored.
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if(mAdaptor != null) {
                if (str != null) {
                    mAdaptor.getFilter().filter(str);
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        public void onTextChanged(CharSequence s, int start, int before, int count){}

    };

    /**
     * Second loading stage: every contact is unchecked so each load starts with an empty
     * selection, then sorted by name before the adapter is built.
     */
    protected FetchContactsListener fetchNameOnlyContactListener = new FetchContactsListener() {

        @Override
        public void onFetchContactsSuccess(ArrayList<InternalContact> listContacts) {
            for (int i = 0; i < listContacts.size(); i++) {
                listContacts.get(i).setChecked(false);
            }

            contacts = listContacts;
            Collections.sort(contacts, new SortIgnoreCase());
            setListAdaptor();
        }
    };

    /**
     * Copies the sparse array's values in key order; null or empty input gives an empty list.
     */
    private ArrayList<InternalContact> convertParseToArray(SparseArray<InternalContact> listcontacts) {
        ArrayList<InternalContact> list = new ArrayList<InternalContact>();

        if (listcontacts != null && listcontacts.size() > 0) {
            for (int i = 0; i < listcontacts.size(); i++) {
                list.add(listcontacts.valueAt(i));
            }
        }
        return list;
    }

    /**
     * Hook that does nothing here and returns false; it is called after a row becomes checked, in
     * onResume for values 1 and 3, and in every onPause.
     */
    protected boolean updateListTags() {
        return false;
    }

    /**
     * A null contact or null name compares as the empty string, so such entries sort first;
     * "alice" sorts before "Bob" because 'a' precedes 'b' once case is ignored.
     */
    public class SortIgnoreCase implements Comparator<InternalContact> {
        public int compare(InternalContact s1, InternalContact s2) {
            String s1Name = "";
            String s2Name = "";

            if (s1 != null && s1.name != null)
                s1Name = s1.name;
            if (s2 != null && s2.name != null)
                s2Name = s2.name;

            return s1Name.compareToIgnoreCase(s2Name);
        }
    }

    /**
     * Resets every contact's checked flag, then sets it again when some selected entry has the
     * same uniqueID, so the flags mirror listContactsChecked; nothing happens while contacts are
     * empty or not yet loaded.
     */
    private void syncContactsBetweenAdapters() {
        if (contacts != null && contacts.size() > 0 && listContactsChecked != null) {
            for (InternalContact itemParent : contacts) {
                itemParent.setChecked(false);
                for (InternalContact itemChild : listContactsChecked) {
                    if (itemChild.uniqueID == itemParent.uniqueID) {
                        itemParent.setChecked(true);
                    }
                }
            }

            if (mAdaptor != null)
                mAdaptor.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses only while the activity is not finishing and the dialog exists and is showing.
     */
    private void cancelDialog() {
        if (this != null && !this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the message with a single OK button that closes the dialog.
     */
    protected void showErrorDialog(String errorMessage) {
        new MaterialDialog.Builder(this)
                .content(errorMessage)
                .positiveText(R.string.OK)
                .autoDismiss(true).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Value 2 and all other values skip the hook here, while onPause calls it for every value.
        if(SplashActivity.GOSSIP_APP == 1 || SplashActivity.GOSSIP_APP == 3)
            updateListTags();
        else if (SplashActivity.GOSSIP_APP == 2){

        }
    }

    @Override
    public void onPause() {
        updateListTags();
        super.onPause();
    }
}
