/*
 * Callback that a toggle view invokes with itself and its new checked state.
 */
package com.alledex.common;

public interface CustomOnCheckedChangeListener {
    void onCheckedChanged(CustomToggleComponent toggle, boolean isChecked);
}
