/*
 * An empty class with no fields and only a no-argument constructor.
 */
package com.zensaro.cloud.alarm.main.alarm;

public class Alarm {
    
    public Alarm(){
    }
    
}
