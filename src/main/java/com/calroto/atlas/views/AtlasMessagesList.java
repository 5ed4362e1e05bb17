/*
 * List view that turns a conversation's messages into one cell per part. updateValues runs when
 * called directly and on every change event; it rebuilds the cells from the client and tells the
 * adapter. getView gives each cell a FrameLayout container and lets the cell bind its own view
 * into it. init must come before the first update.
 */
package com.calroto.atlas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calroto.atlas.cells.GIFCell;
import com.calroto.atlas.cells.GossipCell;
import com.calroto.atlas.cells.ImageCell;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one conversation, oldest first: one cell per message part (GIFCell for
 * image/gif, ImageCell for other images, GossipCell for the rest).
 */
public class AtlasMessagesList extends ListView implements LayerChangeEventListener {

    /**
     * Shows one message part. onBind returns the view to show in the container; the list adds it
     * when it is not there yet.
     */
    public static abstract class Cell {
        public final MessagePart messagePart;

        public Cell(MessagePart messagePart) {
            this.messagePart = messagePart;
        }

        public abstract View onBind(ViewGroup cellContainer);

        @Override
        public String toString() {
            return messagePart.getMimeType() + " " + messagePart.getId();
        }
    }

    private final List<Cell> cells = new ArrayList<Cell>();
    private LayerClient client;
    /**
     * Set by init; updateValues reads this conversation's messages from the client.
     */
    private Conversation conversation;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Cell getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = getItem(position);
            // A recycled container is reused only when its tag is this very cell. Each update
            // creates new cells, so rows are given fresh containers after every refresh.
            FrameLayout container = convertView != null && convertView.getTag() == cell
                    ? (FrameLayout) convertView : new FrameLayout(getContext());
            container.setTag(cell);
            View view = cell.onBind(container);
            // onBind may return a view already inside the container, so it is added only when it
            // has no parent.
            if (view.getParent() == null) {
                container.addView(view);
            }
            return container;
        }
    };

    public AtlasMessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void init(LayerClient client, Conversation conversation) {
        this.client = client;
        this.conversation = conversation;
    }

    public void updateValues() {
        // Cells are rebuilt from scratch, so the cells from the last update are dropped along with
        // their state.
        cells.clear();
        for (Message message : client.getMessages(conversation)) {
            for (MessagePart part : message.getMessageParts()) {
                String mimeType = part.getMimeType();
                // The exact gif type is tested before the "image/" prefix; image/gif also matches
                // the prefix and would otherwise become an ImageCell.
                if ("image/gif".equals(mimeType)) {
                    cells.add(new GIFCell(part, this));
                } else if (mimeType.startsWith("image/")) {
                    cells.add(new ImageCell(part, this));
                } else {
                    cells.add(new GossipCell(part, this));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(LayerChangeEvent event) {
        // Any change event rebuilds all cells.
        updateValues();
    }
}
