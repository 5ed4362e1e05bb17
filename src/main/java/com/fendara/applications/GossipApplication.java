package com.fendara.applications;

import com.alledex.common.ApplicationContext;
import com.facebook.Settings;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fendara.R;
import com.fendara.interfaces.FetchContactsListener;
import com.fendara.managers.ContactsManager;
import com.fendara.models.Channel;
import com.fendara.models.Comment;
import com.fendara.models.Gossip;
import com.fendara.models.InternalContact;
import com.parse.Parse;
import com.parse.ParseObject;

import java.util.ArrayList;

public class GossipApplication extends ApplicationContext {

    public static GossipApplication instance;

    private ArrayList<InternalContact> contacts;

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
    }

    /**
     * Null until the device contacts are loaded.
     */
    public ArrayList<InternalContact> getContacts() {
        return contacts;
    }
}
