/*
 * Shows a list of contact tags, each row a formatted name and a delete button. The adapter works
 * on the caller's list directly and sorts it in place whenever a comparator was given. Delete
 * buttons remove the row's entry from that same list and refresh the view.
 */
package com.fendara.views.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendara.R;
import com.fendara.models.InternalContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagsAdapter extends BaseAdapter {
    /**
     * Raw Comparator; null means the list keeps the caller's order.
     */
    private Comparator comparator;
    private ArrayList<InternalContact> listContacts;
    private Activity context;
    private LayoutInflater inflater;

    public TagsAdapter(Activity context, ArrayList<InternalContact> listContacts, Comparator comparator) {
        this.listContacts = new ArrayList<>();

        this.context = context;
        // Keeps the caller's list itself, so sorting and deletions here are seen by the caller
        // too.
        this.listContacts = listContacts;

        inflater = context.getLayoutInflater();
        this.comparator = comparator;

        if (this.comparator != null) {
            Collections.sort(this.listContacts, this.comparator);
        }
    }

    public void updateData(ArrayList<InternalContact> listContacts) {
        this.listContacts = listContacts;

        if (comparator != null) {
            Collections.sort(this.listContacts, this.comparator);
        }

        // Replaces the backing list, sorts it the same way as the constructor, then redraws.
        notifyDataSetChanged();
    }

    public int getCount() {
        return (listContacts != null && listContacts.size() > 0) ? listContacts.size() : 0;
    }

    public InternalContact getItem(int position) {
        // Returns null for an empty or null list, but an out-of-range position on a non-empty list
        // still throws.
        return (listContacts != null && listContacts.size() > 0) ? listContacts.get(position) : null;
    }

    public long getItemId(int position) {
        // Ids are positions, so they change after any deletion or sort.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so no parent layout params are applied to the row root.
            convertView = inflater.inflate(R.layout.listview_tags_row_view, null, true);

            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.listview_tags_row_txt_title);
            holder.btnDelete = (ImageView) convertView.findViewById(R.id.listview_tags_row_btn_delete);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        InternalContact item = listContacts.get(position);

        holder.txtName.setText(context.getString(R.string.FormatTag, item.name));
        // The listener is replaced on every bind and captures this bind's position; after a
        // removal the following items shift down one, and notifyDataSetChanged rebinds rows so
        // each listener gets its new position.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listContacts.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public TextView txtName;
        public ImageView btnDelete;
    }
}
