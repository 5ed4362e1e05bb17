/*
 * Shows a sectioned list. Each row is wrapped in a vertical layout that puts the wrapped adapter's
 * header view above the row whenever the row's header id differs from the one before it. After the
 * rows are drawn, the header of the first visible row is painted over the top of the list.
 * Sections come only from consecutive equal header ids, so the adapter must keep the rows of one
 * section together. The wrapping adapter forwards data, enabled state and observers to the adapter
 * given to setAdapter, which getAdapter returns.
 */
package com.fendara.views.widgets.fastScrollListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows start a section with the adapter's header view when their header id
 * differs from the row above; the header of the first visible section stays at the top.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter stickyAdapter;
    private View stickyHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        stickyAdapter = adapter;
        // Drops the sticky header view so that a view made by an earlier adapter is not handed to
        // the new one for reuse.
        stickyHeader = null;
        super.setAdapter(new SectionAdapter(adapter));
    }

    @Override
    public StickyListHeadersAdapter getAdapter() {
        return stickyAdapter;
    }

    private boolean startsSection(int position) {
        // Position 0 always starts a section; for example, ids 5, 5, 7 make rows 0 and 2 start
        // sections.
        return position == 0 || stickyAdapter.getHeaderId(position) != stickyAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        if (stickyAdapter == null || getChildCount() == 0 || first >= stickyAdapter.getCount()) {
            return;
        }
        // The previous sticky header is passed back for reuse. Each frame it is measured at the
        // list's width with its own height and laid out at the top.
        stickyHeader = stickyAdapter.getHeaderView(first, stickyHeader, this);
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stickyHeader.layout(0, 0, getWidth(), stickyHeader.getMeasuredHeight());
        // The next section's header pushes this one up.
        int top = 0;
        if (getChildCount() > 1 && first + 1 < stickyAdapter.getCount() && startsSection(first + 1)) {
            // The second child is taken as position first + 1. When it starts a section, the
            // sticky header moves up by however much it would overlap that row: with a 40-pixel
            // header and the row's top at 25, top is -15; at 60 it stays 0.
            top = Math.min(0, getChildAt(1).getTop() - stickyHeader.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(0, top);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /** One row: the section header (when the row starts a section) above the adapter's view. */
    private static class SectionRow extends LinearLayout implements Checkable {
        View header;
        View item;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * The header field is kept when no header is shown, so a row that once held a header can
         * pass it back for reuse later.
         */
        void update(View newHeader, View newItem) {
            removeAllViews();
            if (newHeader != null) {
                header = newHeader;
                addView(newHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            item = newItem;
            addView(newItem, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Check state is forwarded to the adapter's view, so a list in a choice mode checks the
         * row's own view; a view that is not Checkable always reports false.
         */
        @Override
        public void setChecked(boolean checked) {
            if (item instanceof Checkable) {
                ((Checkable) item).setChecked(checked);
            }
        }

        @Override
        public boolean isChecked() {
            return item instanceof Checkable && ((Checkable) item).isChecked();
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }

    private class SectionAdapter implements ListAdapter {
        private final StickyListHeadersAdapter adapter;

        SectionAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row reports view type 0, so any recycled view the list hands back may be
            // reused here if it is a SectionRow.
            SectionRow row = convertView instanceof SectionRow ? (SectionRow) convertView : new SectionRow(getContext());
            View item = adapter.getView(position, row.item, row);
            View header = startsSection(position) ? adapter.getHeaderView(position, row.header, row) : null;
            row.update(header, item);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
