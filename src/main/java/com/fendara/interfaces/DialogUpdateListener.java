package com.fendara.interfaces;

/**
 * What a dialog tells the screen that opened it.
 */
public interface DialogUpdateListener {

    void onUpdateDialogListener(String tag);

    void onDismissDialogListener(String tag, boolean makeNotVisibleAnyMore);
}
