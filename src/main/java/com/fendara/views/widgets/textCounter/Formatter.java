/*
 * Builds counter display text from a prefix, a suffix and a float value.
 */
package com.fendara.views.widgets.textCounter;

public interface Formatter {

	String format(String prefix, String suffix, float number);

}
