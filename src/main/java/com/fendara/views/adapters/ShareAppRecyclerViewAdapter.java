/*
 * Shows a sorted list of contacts in a RecyclerView, one row per contact with a name, a checkbox
 * and a separator line. Checked rows are tracked in a SparseArray keyed by row position. Each bind
 * gives the holder its contact and position, and the holder restores the checkbox from that map.
 * Each checkbox change updates the map and passes the whole map to the optional callback.
 */
package com.fendara.views.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.models.InternalContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareAppRecyclerViewAdapter extends RecyclerView.Adapter<ShareAppRecyclerViewAdapter.ViewHolderContact> {
    private List<InternalContact> items = new ArrayList<>();

    /**
     * Keys are positions in the sorted list, not contact ids, so an entry means "the row at this
     * position is checked".
     */
    private SparseArray<InternalContact> checkedList = new SparseArray<>();
    private OnUpdateCheckedItems onUpdateCheckedItems;

    public interface OnUpdateCheckedItems {
        void onCheckedItemsUpdate(SparseArray<InternalContact> checkedItems);
    }

    public ShareAppRecyclerViewAdapter(List<InternalContact> items, OnUpdateCheckedItems onUpdateCheckedItems) {
        this.items = items;
        // Sorts the caller's list in place by InternalContact's natural ordering, so the list must
        // be non-null here even though getItemCount tolerates null.
        Collections.sort(items);
        this.onUpdateCheckedItems = onUpdateCheckedItems;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public SparseArray<InternalContact> getCheckedList() {
        // Returns the live map itself, so changes a caller makes also change which rows bind as
        // checked.
        return checkedList;
    }

    @Override
    public ViewHolderContact onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_app_cell_contact, viewGroup, false);
        return new ViewHolderContact(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderContact viewHolder, int position) {
        InternalContact item = items.get(position);
        viewHolder.setContact(item, position);
        // The separator is hidden only on the last row; with 5 items, position 4 gets GONE and
        // positions 0 to 3 stay VISIBLE.
        viewHolder.updateSeparator(position != getItemCount() - 1);
    }

    protected class ViewHolderContact extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private TextView txtTextContact;
        private AppCompatCheckBox checkBox;
        private View separator;

        private InternalContact internalContact;
        private int position;

        public ViewHolderContact(View itemView) {
            super(itemView);

            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.shareApp_cell_checkBox);
            txtTextContact = (TextView) itemView.findViewById(R.id.shareApp_cell_text_txt);

            separator = itemView.findViewById(R.id.shareApp_cell_separator);
        }

        public void setContact(InternalContact _InternalContact, int _position) {
            this.internalContact = _InternalContact;
            // Contact and position must be stored before setChecked below, because setChecked can
            // fire onCheckedChanged, which writes to the map under this.position.
            this.position = _position;

            // Attached before setChecked, so restoring a recycled row's state also runs
            // onCheckedChanged and the callback for the new position.
            checkBox.setOnCheckedChangeListener(this);

            txtTextContact.setTag(internalContact.id);
            checkBox.setTag(internalContact.id + "Check");

            txtTextContact.setText(internalContact.name);
            checkBox.setChecked(checkedList.get(position) != null);
        }

        public void updateSeparator(boolean isVisible) {
            separator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking stores the contact under its row position, and unchecking removes that key;
            // repeated checks of one row keep a single entry.
            if (isChecked) {
                checkedList.put(position, internalContact);
            }
            else {
                checkedList.remove(position);
            }

            if (onUpdateCheckedItems != null) {
                onUpdateCheckedItems.onCheckedItemsUpdate(checkedList);
            }
        }
    }
}
