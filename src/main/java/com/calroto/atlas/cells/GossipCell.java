/*
 * Message cell that shows a part's data as text inside a chat_my_gossip layout and can hide that
 * text for image-type cells. onBind reuses the layout already in the container or inflates a new
 * one. It then fills the text view and shows or hides it according to viewType, which is set
 * through setViewTypeText or setViewTypeImage before binding.
 */
package com.calroto.atlas.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alledex.common.ToastUtils;
import com.fendara.R;
import com.calroto.atlas.AtlasUtils;
import com.calroto.atlas.views.AtlasMessagesList;
import com.calroto.sdk.messaging.MessagePart;

/**
 * Simple Gossip Cell
 *
 */
public class GossipCell extends AtlasMessagesList.Cell
{
    // MEMBERS ************************************************************************************

    private static final String TAG = GossipCell.class.getSimpleName();
    public static final int VIEW_TYPE_TEXT = 0;
    public static final int VIEW_TYPE_IMAGE = 1;
    final AtlasMessagesList messagesList;
    /**
     * Starts at 0, which equals VIEW_TYPE_TEXT, so a cell is bound as text unless setViewTypeImage
     * is called.
     */
    private int viewType;

    // CONSTRUCTORS *******************************************************************************

    public GossipCell(MessagePart messagePart, AtlasMessagesList messagesList)
    {
        super(messagePart);
        this.messagesList = messagesList;
    }

    // METHODS ************************************************************************************
    public void setViewTypeText()   { viewType = VIEW_TYPE_TEXT; }
    public void setViewTypeImage()  { viewType = VIEW_TYPE_IMAGE; }


    @Override
    public View onBind(final ViewGroup cellContainer)
    {
        ViewGroup myMessageRoot = (ViewGroup) AtlasUtils.Tools.findChildById(cellContainer, R.id.chat_my_gossip);
        // An existing root is reused. The click listener is set only when the layout is first
        // inflated; the text and its visibility are set for this cell on every bind.
        if (myMessageRoot == null)
        {
            // Inflated with attachToRoot false, so the returned root is not yet added to
            // cellContainer.
            myMessageRoot = (ViewGroup) LayoutInflater.from(cellContainer.getContext()).inflate(R.layout.chat_my_gossip, cellContainer, false);

            myMessageRoot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the message only shows a not-implemented toast.
                    ToastUtils.showToastNotImplemented(cellContainer.getContext());
                }
            });
        }

        TextView messageTextPh = (TextView)myMessageRoot.findViewById(R.id.myGossip_cell_text_txt);
        // The text comes from decoding the part's bytes with the platform default charset.
        messageTextPh.setText(new String(messagePart.getData()));

        // Visibility must be set on each bind because a reused root keeps the visibility left by
        // its previous cell.
        if (viewType == VIEW_TYPE_TEXT) messageTextPh.setVisibility(View.VISIBLE);
        if (viewType == VIEW_TYPE_IMAGE) messageTextPh.setVisibility(View.GONE);

        return myMessageRoot;
    }

    @Override
    public String toString()
    {
        return  "GossipCell: "+" part: " + super.toString();
    }
}
