/*
 * Holds one row of the watched list: a display text and a type flag, either a name row or an
 * others row, set and tested only through the paired methods.
 */
package com.fendara.feature.watched;

public class Watched {

    public static final int TYPE_NAME = 0;
    public static final int TYPE_OTHERS = 1;

    private String text;
    private int type;

    public void setTypeName() {
        this.type = TYPE_NAME;
    }

    public void setTypeOthers() {
        this.type = TYPE_OTHERS;
    }

    public boolean isTypeName() {
        return type == TYPE_NAME;
    }

    public boolean isTypeOthers() {
        return type == TYPE_OTHERS;
    }

    public void setText(String item) {
        this.text = item;
    }

    public String getText() {
        return this.text;
    }
}
