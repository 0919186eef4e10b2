/*
 * Callbacks through which a player engine reports track changes, start approval, pause, stop,
 * progress in seconds and stream errors.
 */
package com.zensaro.cloud.alarm.main.media;

public interface PlayerEngineListener {
    void onTrackChanged();
    
    void onTrackChangedMsg();

    boolean onTrackStart();

    void onTrackPause();

    void onTrackStop();

    void onTrackBuffering(int percent);

    void onTrackProgress(int currentPosition,int duration);
    
    void onTrackStreamError();
}
