/*
 * Control surface shared by the streaming and test player engines: playback, listener
 * registration, stop and re-creation flags, an alarm id and early loading.
 */
package com.zensaro.cloud.alarm.main.media;

public interface PlayerEngine {
    public void play();

    public void pause();

    public boolean isPlaying();

    public void setListener(PlayerEngineListener listener);

    public boolean isStop();

    public void stop();
    
    public void setReCreate(boolean reCreate);
    
    public boolean isReCreate();
    
    public void setAlarmID(int alarmID);
    
    public int getAlarmID();
    
    public void download();
}
