package com.fendara.applications;

import com.alledex.common.ApplicationContext;
import com.calroto.atlas.AtlasUtils;
import com.calroto.atlas.messenger.screens.AtlasInitializer;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.messaging.Message;
import com.facebook.Settings;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fendara.R;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.managers.ContactsManager;
import com.fendara.models.Channel;
import com.fendara.models.Comment;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.fendara.models.InternalContactPhone;
import com.fendara.utils.SPUtils;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import java.util.ArrayList;

public class GossipApplication extends ApplicationContext {

    public static GossipApplication instance;

    private ArrayList<InternalContact> contacts;

    private LayerClient layerClient;

    public static GossipApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ParseObject.registerSubclass(Gossip.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(Channel.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        Fresco.initialize(this);
        Settings.setFacebookDomain(getString(R.string.facebook_domain));

        ContactsManager.getInstance().fetchContacts(this, new FetchContactsListener() {
            @Override
            public void onFetchContactsSuccess(ArrayList<InternalContact> list) {
                contacts = list;
            }
        });

        // the chat identity is the linked phone: the chat starts once there is one
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && user.getString("hashedPhone") != null) {
            initLayerClient(getAppId());
        }
    }

    /**
     * Null until the device contacts are loaded.
     */
    public ArrayList<InternalContact> getContacts() {
        return contacts;
    }

    /**
     * Null until the chat is started.
     */
    public LayerClient getLayerClient() {
        return layerClient;
    }

    public String getAppId() {
        return getString(R.string.chat_app_id);
    }

    /**
     * Starts the chat client: it signs in with the current user's identity and connects, and a
     * message from someone else counts as unread.
     */
    public void initLayerClient(String appId) {
        layerClient = LayerClient.newInstance(this, appId);
        layerClient.registerEventListener(unreadMessagesCounter);
        AtlasInitializer.init(this);
        AtlasInitializer.refreshLayerClient(this);
        ContactsManager.getInstance().fetchKnownUserPhones();
    }

    private final LayerChangeEventListener unreadMessagesCounter = new LayerChangeEventListener() {
        @Override
        public void onEventMainThread(LayerChangeEvent event) {
            for (LayerChange change : event.getChanges()) {
                if (change.getChangeType() == LayerChange.Type.INSERT && change.getObject() instanceof Message
                        && !event.getClient().getAuthenticatedUserId().equals(((Message) change.getObject()).getSentByUserId())) {
                    SPUtils.incChatMessagesNo(GossipApplication.this);
                }
            }
        }
    };

    /**
     * Chat users (md5 of a phone number) known as device contacts.
     */
    public AtlasUtils.ParticipantProvider getParticipantProvider() {
        return participantProvider;
    }

    private final AtlasUtils.ParticipantProvider participantProvider = new AtlasUtils.ParticipantProvider() {
        @Override
        public AtlasUtils.Participant getParticipant(String userId) {
            for (InternalContact contact : ContactsManager.getInstance().getListContact()) {
                for (InternalContactPhone phone : contact.numbers) {
                    if (Hex.encodeHexString(DigestUtils.md5(phone.number)).equals(userId)) {
                        return contact;
                    }
                }
            }
            return null;
        }
    };
}
