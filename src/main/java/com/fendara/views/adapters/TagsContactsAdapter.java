/*
 * Lists contacts in a sticky-header list. Each row shows a name in a CheckedTextView, and when
 * known-user hashes are given, an icon chosen by whether the MD5 hex of the contact's first number
 * is among them. Rows are grouped under headers by the first character of the name. Rows and
 * headers read contacts through the inherited getItem. toggleChecked flips a contact's checked
 * flag and updates a caller-owned SparseArray keyed by uniqueID. It keeps a running phone count
 * and undoes any selection that pushes the count over the optional limit.
 */
package com.fendara.views.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.TextView;

import com.alledex.common.ToastUtils;
import com.fendara.R;
import com.fendara.models.InternalContact;
import com.fendara.views.widgets.fastScrollListView.StickyListHeadersAdapter;
import com.fendara.views.widgets.fastScrollListView.StickyListHeadersListView;
import com.parse.codec.binary.Hex;
import com.parse.codec.digest.DigestUtils;

import java.util.ArrayList;

/**
 * Adapter with contacts tags
 */
public class TagsContactsAdapter extends FilterAdapter<InternalContact> implements StickyListHeadersAdapter, Filterable {
    private static final String TAG = TagsContactsAdapter.class.getSimpleName();
    private Activity activity;
    private StickyListHeadersListView listView;
    private LayoutInflater inflater;

    /**
     * 0 or less means no limit; the limit counts phone numbers, not contacts.
     */
    private int limitForNumberOfUsers;
    /**
     * Sum of getTotalNumberOfPhones over contacts checked through toggleChecked; it is never reset
     * here.
     */
    private int numberOfCheckedUsers;

    private static class ViewHolder {
        public CheckedTextView txtName;
    }

    private static class HeaderViewHolder {
        TextView text;
    }

    /**
     * Null turns icons off for every row.
     */
    private ArrayList<String> knownUsersPhoneHashes;

    public TagsContactsAdapter(Activity context, int textViewResId, ArrayList<InternalContact> listContacts, StickyListHeadersListView listView,
                                ArrayList<String> knownUsersHashPhones) {
        super(context, textViewResId, listContacts);
        this.activity = context;
        this.inflater = context.getLayoutInflater();
        this.listView = listView;
        this.knownUsersPhoneHashes = knownUsersHashPhones;

        limitForNumberOfUsers = 0;
        numberOfCheckedUsers = 0;
    }

    public void setLimitForNumberOfUsers(int limit) {
        limitForNumberOfUsers = limit;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_listview_row_view, null, true);

            holder = new ViewHolder();
            holder.txtName = (CheckedTextView) convertView.findViewById(R.id.row_title);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        InternalContact item = getItem(position);
        holder.txtName.setText(item.name);

        // mark contacts whose phone hash belongs to a known user
        if (knownUsersPhoneHashes == null) {
            // Icons are cleared explicitly because a recycled row may still carry an icon from an
            // earlier contact.
            holder.txtName.setCompoundDrawables(null, null, null, null);
        }
        else {
            // Hashes only the first number, so each contact must have at least one; the hex string
            // must be in the same form as the stored hashes for contains to match.
            String hashPhone = Hex.encodeHexString(DigestUtils.md5(item.numbers.get(0).number));
            if (knownUsersPhoneHashes.contains(hashPhone)) {
                holder.txtName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.gossip_contact1), null, null, null);
            }
            else {
                holder.txtName.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.gossip_contact), null, null, null);
            }
        }

        // The checked look comes from the model flag, pushed through the list view on every bind.
        listView.setItemChecked(position, item.isChecked());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_listview_section_row_view, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.row_title);

            convertView.setTag(holder);
        }
        else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        InternalContact item = getItem(position);
        // Uses the name's first character, so an empty name throws here.
        String headerText = item.name.substring(0, 1);
        holder.text.setText(headerText);

        return convertView;
    }

    @Override
    public char getHeaderId(int position) {
        InternalContact item = getItem(position);
        // Rows share a header when their names start with the same character; the match is
        // case-sensitive, so "anna" and "Anna" fall under separate headers.
        return item.name.substring(0, 1).charAt(0);
    }

    /**
     * Toggles the checked status of an item.
     * @param position
     * @param checkedList
     * @return true if the item is now checked, false otherwise
     */
    public boolean toggleChecked(int position, SparseArray<InternalContact> checkedList) {
        boolean isCheck = true;
        InternalContact internalContact = getItem(position);

        // The current flag decides whether this call adds or removes the contact.
        isCheck = internalContact.isChecked();

        if (isCheck) {
            // Unlike position-keyed maps, this map is keyed by uniqueID, so entries survive
            // filtering and re-sorting.
            checkedList.remove(internalContact.uniqueID);
            numberOfCheckedUsers -= internalContact.getTotalNumberOfPhones();
        }
        else {
            checkedList.put(internalContact.uniqueID, internalContact);
            numberOfCheckedUsers += internalContact.getTotalNumberOfPhones();
        }

        // check if there is a limit for the number of users
        if (limitForNumberOfUsers > 0 && numberOfCheckedUsers > limitForNumberOfUsers) {
            ToastUtils.showToastMessageOnUiThread(activity, R.string.too_many_users_selected);

            // rollback
            checkedList.remove(internalContact.uniqueID);
            numberOfCheckedUsers -= internalContact.getTotalNumberOfPhones();

            isCheck = true;
        }

        // in the end
        getItem(position).setChecked(!isCheck);

        // Redraws so getView pushes the new flag to the list view.
        notifyDataSetChanged();

        return !isCheck;
    }
}
