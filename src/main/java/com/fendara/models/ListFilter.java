package com.fendara.models;

/**
 * A list item that can be checked and filtered by a typed prefix.
 */
public abstract class ListFilter {

    private boolean checked = false;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public abstract boolean filterThisListItem(String prefix);
}
