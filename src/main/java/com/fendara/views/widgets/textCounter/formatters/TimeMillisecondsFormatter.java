/*
 * Renders a millisecond count as two-digit seconds plus the first two millisecond digits, between
 * prefix and suffix.
 */
package com.fendara.views.widgets.textCounter.formatters;

import com.fendara.views.widgets.textCounter.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeMillisecondsFormatter implements Formatter {

    private SimpleDateFormat formatter = new SimpleDateFormat("ss:SSS", Locale.getDefault());

    @Override
    public String format(String prefix, String suffix, float number) {
        // For example, 12345 gives "12:345", which is cut to "12:34"; 65000 gives "05:00" because
        // minutes are not in the pattern.
        return prefix + formatter.format(new Date((long)number)).substring(0, 5) + suffix;
    }
}
