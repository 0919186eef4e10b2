package com.zensaro.adpter;

import android.widget.SeekBar;

/**
 * A SeekBar listener whose users override only onProgressChanged.
 */
public abstract class OnSeekBarChangeListenerEx implements SeekBar.OnSeekBarChangeListener {

    /**
     * Touch start and stop are ignored, so subclasses need not override them.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
