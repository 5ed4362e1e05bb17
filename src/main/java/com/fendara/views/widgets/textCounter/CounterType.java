/*
 * Four constants, one for each kind of counter display.
 */
package com.fendara.views.widgets.textCounter;

public enum CounterType {
    NUMBER,
    DECIMAL,
    BOTH,
    TIME_MILLISECONDS
}
