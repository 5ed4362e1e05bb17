/*
 * Fragment showing one conversation's message list, bound to the client held by the app. The
 * conversation id must be set before the view is created, because it is parsed into a URI and
 * looked up there. The list gets change events only between onResume and onPause, and onResume
 * also refreshes it and sets the main activity's toolbar.
 */
package com.calroto.atlas.messenger.screens;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calroto.atlas.LayerUtils;
import com.calroto.atlas.views.AtlasMessagesList;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.applications.GossipApplication;

/**
 * The messages of one conversation, kept up to date while shown; its name is the title.
 */
public class AtlasMessagesScreen extends Fragment implements View.OnClickListener {

    private String conversationId;
    private Conversation conversation;
    private LayerClient client;
    private AtlasMessagesList messagesList;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.atlas_screen_messages, container, false);
        // The activity's application must be a GossipApplication, or this cast throws.
        client = ((GossipApplication) getActivity().getApplication()).getLayerClient();
        conversation = client.getConversation(Uri.parse(conversationId));
        messagesList = (AtlasMessagesList) rootView.findViewById(R.id.atlas_screen_messages_messages_list);
        messagesList.init(client, conversation);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        client.registerEventListener(messagesList);
        // Events are not received while paused, so the list is rebuilt here to catch up on changes
        // made meanwhile.
        messagesList.updateValues();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_back_blanc, true, this);
            mainActivity.updateToolbarBtnRight(-1, false, null);
            // A null conversation name shows as the text "null" rather than being passed as null.
            mainActivity.updateTextTitle(String.valueOf(LayerUtils.getConversationName(conversation)), R.color.color_white);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        client.unregisterEventListener(messagesList);
    }

    @Override
    public void onClick(View v) {
        // The toolbar's left button is wired to this fragment, so it acts as back.
        getActivity().onBackPressed();
    }
}
