/*
 * Static helpers around the messaging client. They cover debug and info logging under one shared
 * tag, dumping message parts as text, logging the SHA hashes of the app's signing certificates,
 * and conversation helpers. Conversation names are written by putConversationName and read by
 * getConversationName through conversation metadata, so both must keep using the same
 * CONVERSATION_NAME key. countValidConversations and debugDeleteAllConversations both walk the
 * client's full conversation list.
 */
package com.calroto.atlas;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.alledex.common.Log;
import com.fendara.applications.GossipApplication;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.messaging.Metadata;

import java.security.MessageDigest;
import java.util.List;

/**
 * Simple class with static utilities.
 */
public class LayerUtils
{
    private static final String TAG = LayerUtils.class.getCanonicalName();
    /**
     * Metadata key shared by putConversationName and getConversationName; changing it hides names
     * already stored under the old key.
     */
    private static final String CONVERSATION_NAME = "Layer_Conversation_Name";

    public static void log(String classname, String msg)
    {
        // Every message goes under the shared TAG with the caller's name prefixed, e.g.
        // log("Chat", "sent") logs "Chat - sent".
        Log.d(TAG, classname + " - " + msg);
    }

    public static void logInfo(String classname, String msg)
    {
        Log.i(TAG, classname + " - " + msg);
    }

    public static void printMessageParts(List<MessagePart> listparts)
    {
        for (int i = 0; i < listparts.size(); i++)
        {
            // Decodes each part's raw bytes as text with the platform default charset, so binary
            // parts such as images log as unreadable characters.
            String stringpart = new String(listparts.get(i).getData());
            LayerUtils.log(TAG, "part " + i + " = " + stringpart);
        }
    }

    /**
     * Prints on logcat the project's keyhash signature to prompt the Layer API.
     */
    public static void printKeyhash(
        Context context,
        String packageName
    )
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                                   packageName,
                                   PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures)
            {
                // One digest per signature: the certificate bytes are hashed with SHA (SHA-1) and
                // Base64 encoded, and Base64.DEFAULT ends the output with a line break.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(),
                                                       Base64.DEFAULT);
                Log.d(TAG, "KeyHash:" + keyHash);
            }
        }
        catch (Exception e)
        {
            // Any failure, including an unknown package name, is logged instead of thrown, so
            // callers get no signal beyond the log.
            Log.e(TAG, e.getMessage());
        }
    }

    /**********************************************************************************************
     * Layer Client Helper methods
     *********************************************************************************************/

    /**
     * Counts the number of valid conversations.
     * A valid conversation is one that has participants and does not consist only of the
     * authenticated user.
     */
    public static int countValidConversations(LayerClient client)
    {
        List<Conversation> conversations = client.getConversations();
        int counter = 0;
        for (Conversation conv : conversations)
        {
            // Conversations with no participants are never counted.
            if (conv.getParticipants().size() != 0)
            {
                // Skips conversations whose only participant is the signed-in user: participants
                // {me} are not counted, while {me, other} count as one.
                if ( (conv.getParticipants().size() == 1) && (conv.getParticipants().contains(client.getAuthenticatedUserId())))
                    continue;

                counter++;
            }
        }

        return counter;
    }

    public static void putConversationName(
        Conversation conversationToUpdate,
        String conversationName
    )
    {
        Metadata metadata = Metadata.newInstance();
        metadata.put(CONVERSATION_NAME, conversationName);
        conversationToUpdate.putMetadata(metadata, false);
    }

    /**
     * Retrieves the conversation metadata name that is used to hold the conversation displayed
     * name.
     */
    public static String getConversationName(Conversation conversation)
    {
        String conversationName = "N/A";
        try
        {
            // If reading the metadata throws, the name stays "N/A"; when no name was stored, the
            // result is whatever the metadata returns for the missing key.
            conversationName = (String) conversation.getMetadata().get(CONVERSATION_NAME);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return conversationName;
    }

    public static void debugDeleteAllConversations(GossipApplication application)
    {
        // Deletes all conversations for all participants.
        List<Conversation> conversations = application.getLayerClient().getConversations();
        for (int i = 0; i < conversations.size(); i++)
        {
            Conversation conversation = conversations.get(i);
            conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
        }
    }
}
