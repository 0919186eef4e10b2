package com.zensaro.cloud.alarm.main.widget;

/**
 * The numbers from min to max for a WheelView, shown through an optional format such as "%02d".
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, null);
    }

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    public int getItemsCount() {
        // Both ends are inclusive: min 0 and max 59 give 60 items.
        return max - min + 1;
    }

    public String getItem(int index) {
        // Index 0 maps to min. index is not checked against the item count.
        int value = min + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
