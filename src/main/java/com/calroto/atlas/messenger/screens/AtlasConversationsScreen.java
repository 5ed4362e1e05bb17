/*
 * Shows the host activity's list of messaging conversations and opens a message screen when one is
 * tapped. The view is inflated in onCreateView. onResume resets a stored chat message count, makes
 * sure the application's layer client exists, binds the list to that client, registers it for
 * client events and then sets the toolbar buttons. onPause unregisters the list, so registration
 * is paired with each resume.
 */
package com.calroto.atlas.messenger.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendara.R;
import com.fendara.activities.MainActivity;
import com.fendara.applications.GossipApplication;
import com.fendara.feature.chat.SelectChatUsersListActivity;
import com.fendara.utils.SPUtils;
import com.calroto.atlas.views.AtlasConversationsList;
import com.calroto.sdk.messaging.Conversation;

public class AtlasConversationsScreen extends Fragment implements View.OnClickListener {

    private static final String TAG = AtlasConversationsScreen.class
            .getSimpleName();
    /**
     * The root view
     */
    private View rootView;
    private GossipApplication app;

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentActivity = getActivity();

        Log.v("AtlasDebug", TAG + " - onCreate");
        rootView = inflater.inflate(R.layout.atlas_screen_conversations,
                container, false);
        // The cast requires the hosting application to be a GossipApplication, or it throws
        // ClassCastException.
        app = (GossipApplication) parentActivity.getApplication();
        return rootView;
    }

    // ================================================================================
    // View iniialization
    // ================================================================================
    private synchronized void initializeViews() {

        if (app.getLayerClient() != null) {
            conversationsList = (AtlasConversationsList) rootView.findViewById(R.id.atlas_screen_conversations_conversations_list);
            conversationsList.init(app.getLayerClient(), app.getParticipantProvider());
            conversationsList.setClickListener(new AtlasConversationsList.ConversationClickListener() {
                @Override
                public void onItemClick(Conversation conversation) {
                    openChatScreen(conversation);
                }
            });


            // Lets the list receive client events while the screen is resumed; the matching
            // unregister is in onPause.
            app.getLayerClient().registerEventListener(conversationsList);

            updateValues();
        }
    }

    private void updateValues() {
        conversationsList.updateValues();
    }

    @Override
    public void onResume() {
        super.onResume();
        SPUtils.resetChatMessagesNo(parentActivity);

        // Initializes the client here only when an app id is known; route repeats the null check
        // without requiring one.
        if (app.getAppId() != null && app.getLayerClient() == null) {
            app.initLayerClient(app.getAppId());
        }

        route();

        // The toolbar is only set up under MainActivity, and this fragment is passed as the
        // listener so both toolbar buttons reach onClick.
        if(getActivity() instanceof MainActivity){
            final MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateToolbarBtnLeft(R.drawable.ic_back_blanc, true, this);
            mainActivity.updateToolbarBtnRight(R.drawable.atlas_ctl_btn_add_enabled, true, this);
            mainActivity.updateTextTitle(R.string.chat_conversations, R.color.color_white);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two toolbar image ids are handled; clicks from any other view fall through and
        // are ignored.
        switch (v.getId()) {
            case R.id.toolbar_img_left:
                getActivity().onBackPressed();
                break;
            case R.id.toolbar_img_right:
                final Intent intent = new Intent(parentActivity, SelectChatUsersListActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void route() {
        if (app.getLayerClient() == null) {
            app.initLayerClient(app.getAppId());
        }


        initializeViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (app.getLayerClient() != null) {
            app.getLayerClient().unregisterEventListener(conversationsList);
        }
    }

    /**
     * Assigned in initializeViews each time a layer client is available, and used by both
     * registration and unregistration.
     */
    private AtlasConversationsList conversationsList;

    /**
     * Passes the conversation id as a string to a new AtlasMessagesScreen and hands that screen to
     * MainActivity; under any other activity a tap does nothing.
     */
    public void openChatScreen(Conversation conv) {
        if(getActivity() instanceof MainActivity){
            final MainActivity mainActivity = (MainActivity) getActivity();
            AtlasMessagesScreen fragment = new AtlasMessagesScreen();
            fragment.setConversationId(conv.getId().toString());
            mainActivity.executeFragment(fragment, false, false, true);
        }
    }
}
