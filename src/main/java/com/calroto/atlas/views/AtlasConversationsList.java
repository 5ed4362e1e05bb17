/*
 * List view of conversations drawn from the client. updateValues rebuilds the backing list from
 * the client's conversations, filters and sorts it, and tells the adapter; every change event
 * triggers it again. init must supply the client and participant provider before the first update
 * or row is drawn, since both are read there. The click listener is optional.
 */
package com.calroto.atlas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calroto.atlas.AtlasUtils;
import com.calroto.atlas.LayerUtils;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.messaging.Conversation;
import com.fendara.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The signed-in user's valid conversations (with someone besides that user), by name, each with
 * the names of the participants the provider knows.
 */
public class AtlasConversationsList extends ListView implements LayerChangeEventListener {

    public interface ConversationClickListener {
        void onItemClick(Conversation conversation);
    }

    /**
     * Backing list of the adapter and of item clicks; refilled in place on each update.
     */
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private LayerClient client;
    private AtlasUtils.ParticipantProvider participantProvider;
    private ConversationClickListener clickListener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Conversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a convert view is refilled, so both text views are always
            // set.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.atlas_view_conversations_list_item, parent, false);
            Conversation conversation = getItem(position);
            ((TextView) row.findViewById(R.id.atlas_conversation_view_name)).setText(LayerUtils.getConversationName(conversation));
            StringBuilder names = new StringBuilder();
            for (String userId : conversation.getParticipants()) {
                AtlasUtils.Participant participant = participantProvider.getParticipant(userId);
                // Skips the signed-in user and any id the provider does not know. For participants
                // [me, a, b] where only a is known, the row shows a's name alone; with two known
                // names they are joined as "A, B".
                if (!userId.equals(client.getAuthenticatedUserId()) && participant != null) {
                    names.append(names.length() > 0 ? ", " : "").append(participant.getName());
                }
            }
            ((TextView) row.findViewById(R.id.atlas_conversation_view_participants)).setText(names);
            return row;
        }
    };

    public AtlasConversationsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickListener != null) {
                    // Positions map straight into the list the adapter shows, so the conversation
                    // clicked is the one drawn at that row.
                    clickListener.onItemClick(conversations.get(position));
                }
            }
        });
    }

    public void init(LayerClient client, AtlasUtils.ParticipantProvider participantProvider) {
        this.client = client;
        this.participantProvider = participantProvider;
    }

    public void setClickListener(ConversationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void updateValues() {
        conversations.clear();
        String me = client.getAuthenticatedUserId();
        for (Conversation conversation : client.getConversations()) {
            List<String> participants = conversation.getParticipants();
            // Keeps a conversation unless it has no participants or its only participant is the
            // signed-in user: [me] is dropped, while [bob] and [me, bob] stay.
            if (participants.size() != 0 && !(participants.size() == 1 && participants.contains(me))) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                // Case-insensitive order by name; a null name compares as the text "null".
                return String.valueOf(LayerUtils.getConversationName(a)).compareToIgnoreCase(String.valueOf(LayerUtils.getConversationName(b)));
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(LayerChangeEvent event) {
        // Every change event rebuilds the whole list, not just the changed conversation.
        updateValues();
    }
}
