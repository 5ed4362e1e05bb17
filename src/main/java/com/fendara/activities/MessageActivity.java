/*
 * Shows a saved conversation's name and, under it, a comma-separated list of those participants
 * that match a device contact; both come from the intent's extras.
 */
package com.fendara.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.calroto.atlas.AtlasUtils;
import com.fendara.R;
import com.fendara.applications.GossipApplication;

import java.util.ArrayList;

/**
 * A saved group conversation (flavour 2): its name and the participants known as contacts. The
 * extras: "conversation.name", "conversation.participants" (md5 of their numbers) and
 * "conversation.parseID".
 */
public class MessageActivity extends BaseBatchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        ((TextView) findViewById(R.id.message_conversation_name)).setText(getIntent().getStringExtra("conversation.name"));

        // The provider hashes each device contact's numbers and compares them with the id, so an
        // id with no matching contact gives null.
        AtlasUtils.ParticipantProvider provider = ((GossipApplication) getApplication()).getParticipantProvider();
        ArrayList<String> participants = getIntent().getStringArrayListExtra("conversation.participants");
        StringBuilder names = new StringBuilder();
        for (String userId : participants) {
            AtlasUtils.Participant participant = provider.getParticipant(userId);
            if (participant != null) {
                // A participant with no contact is skipped, and the separator goes only before a
                // second or later name: two matches give "A, B".
                names.append(names.length() > 0 ? ", " : "").append(participant.getName());
            }
        }
        ((TextView) findViewById(R.id.message_conversation_participants)).setText(names);
    }
}
