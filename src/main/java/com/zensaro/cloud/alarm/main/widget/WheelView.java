/*
 * setCurrentItem is the one place the index is wrapped or clamped, and onTouchEvent moves the
 * wheel through it. onMeasure and onDraw both size rows by itemHeight. An adapter must be set
 * before the view draws or an item is set, since both read its count.
 */
package com.zensaro.cloud.alarm.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A number picker: it shows visibleItems numbers of its adapter around the current one, the
 * current one in colour with the label beside it. A vertical drag moves it one number for every
 * item height dragged; a cyclic wheel wraps from the last number to the first.
 */
public class WheelView extends View {
    private NumericWheelAdapter adapter;
    private boolean cyclic;
    /**
     * onDraw draws rows from -visibleItems/2 to visibleItems/2 with integer division, so an even
     * count such as 4 still draws 5 rows.
     */
    private int visibleItems = 5;
    private int textSize = 24;
    private int padding = 6;
    private String label;
    private int currentItem;
    /**
     * Moved only by the pixels of whole steps applied, so the leftover part of a drag carries into
     * the next move.
     */
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setVisibleItems(int visibleItems) {
        this.visibleItems = visibleItems;
        requestLayout();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        requestLayout();
    }

    public void setPadding(int padding) {
        this.padding = padding;
        requestLayout();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indices wrap on a cyclic wheel and stop at the ends otherwise.
     */
    public void setCurrentItem(int index) {
        int count = adapter.getItemsCount();
        // With count 60, a cyclic index of -1 becomes ((-1 % 60) + 60) % 60 = 59 and 61 becomes 1;
        // a non-cyclic one stops at 0 or 59.
        currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        invalidate();
    }

    private int itemHeight() {
        // With the defaults, 24 + 2 × 6 = 36 px per row.
        return textSize + 2 * padding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for visibleItems rows, 5 × 36 = 180 px with the defaults; resolveSize lets the
        // parent's exact or at-most size win.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(visibleItems * itemHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on every draw because the label below leaves the paint at half size.
        paint.setTextSize(textSize);
        int count = adapter.getItemsCount();
        int centerY = getHeight() / 2;
        for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // The same wrapping as setCurrentItem; on a non-cyclic wheel, rows past either end
                // are left blank.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? Color.rgb(0x04, 0x67, 0x8A) : Color.GRAY);
            // textSize / 3 lowers the baseline so the digits sit roughly centred on each row's
            // middle.
            canvas.drawText(adapter.getItem(index), getWidth() / 2f,
                    centerY + i * itemHeight() + textSize / 3f, paint);
        }
        if (label != null) {
            paint.setTextSize(textSize / 2f);
            canvas.drawText(label, getWidth() - textSize / 2f, centerY + textSize / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            // Stops a scrolling parent from taking over the drag once it starts on the wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            // Dragging up by one item height shows the next number.
            int steps = (int) ((lastY - event.getY()) / itemHeight());
            // The cast truncates toward zero: dragging 80 px up with 36 px rows gives 2 steps and
            // leaves 8 px pending.
            if (steps != 0) {
                lastY -= steps * itemHeight();
                setCurrentItem(currentItem + steps);
            }
            return true;
        default:
            // Every other event, ACTION_UP included, is consumed too.
            return true;
        }
    }
}
