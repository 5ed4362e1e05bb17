/*
 * Shows a list of Watched rows in a RecyclerView using two cell layouts, one for name rows and one
 * for the summary others row. getItemViewType maps each item's type flag to a view type,
 * onCreateViewHolder inflates the matching layout into a holder, and onBindViewHolder hands the
 * item to that holder's setItem. Items only accumulate through addItems, which appends and redraws
 * the whole list; nothing here removes them.
 */
package com.fendara.feature.watched;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.models.MyGossip;

import java.util.ArrayList;
import java.util.List;

public class WatchedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty and only grows; NameViewHolder reads its size while binding to place
     * separators.
     */
    private List<Watched> items = new ArrayList<>();
    private Activity context;
    private WatchedListAdapter.MyGossipRecyclerClickListener myGossipRecyclerClickListener;
    /**
     * Equal in value to Watched's TYPE constants but separate; getItemViewType translates from the
     * item flag to these.
     */
    private static final int VIEW_TYPE_NAME = 0;
    private static final int VIEW_TYPE_OTHERS = 1;

    public interface MyGossipRecyclerClickListener {
        public void onItemClickListener(View view, MyGossip item, int position);
    }

    public WatchedListAdapter(Activity context) {
        this.context = context;
    }

    public void addItems(List<Watched> newItems) {
        this.items.addAll(newItems);
        // A full data-set refresh rather than a range insert, so every visible cell is rebound
        // after each append.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A Watched whose type was never set still holds 0, so it is shown as a name row.
        final Watched item = items.get(position);
        return item.isTypeName() ? VIEW_TYPE_NAME : VIEW_TYPE_OTHERS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type other than the two defined, and getItemViewType returns
        // just those two.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_NAME) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.watched_name_cell_layout, viewGroup, false);
            viewHolder = new NameViewHolder(v);
        }

        if (viewType == VIEW_TYPE_OTHERS) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.watched_others_cell_layout, viewGroup, false);
            viewHolder = new OthersViewHolder(v);
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Watched item = items.get(position);

        // The holder's class, not the position's view type, picks the binding; the two checks
        // cannot both match.
        if (viewHolder instanceof NameViewHolder) {
            final NameViewHolder localViewHolder = (NameViewHolder) viewHolder;
            localViewHolder.setItem(item, position);
        }

        if (viewHolder instanceof OthersViewHolder) {
            final OthersViewHolder localViewHolder = (OthersViewHolder) viewHolder;
            localViewHolder.setItem(item, position);
        }

    }

    private class NameViewHolder extends RecyclerView.ViewHolder {
        private Watched item;
        private int position;
        private View separator;
        private TextView txtName;

        public NameViewHolder(View itemView) {
            super(itemView);
            this.txtName = (TextView) itemView.findViewById(R.id.name);
            this.separator = itemView.findViewById(R.id.separator);
        }

        public void setItem(Watched item, int position) {
            this.item = item;
            this.position = position;
            // the last name before the "others" cell has no separator
            separator.setVisibility(items.size() > 1 && position == (items.size() - 2) ? View.GONE : View.VISIBLE);
            txtName.setText(item.getText());
        }

    }

    private class OthersViewHolder extends RecyclerView.ViewHolder {
        private Watched item;
        private int position;
        private TextView txtOthers;

        public OthersViewHolder(View itemView) {
            super(itemView);
            this.txtOthers = (TextView) itemView.findViewById(R.id.others);
        }

        public void setItem(Watched item, int position) {
            this.item = item;
            this.position = position;
            txtOthers.setText(item.getText());
        }
    }

}
