package com.zensaro.cloud.alarm.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The news/music gallery of the play-test panel; the pre/next buttons move it with onKeyDown.
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {

    /**
     * Only the two-argument constructor used by layout inflation is declared.
     */
    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
