/*
 * Implements Parcelable with no fields: describeContents reports no special contents and
 * writeToParcel writes nothing.
 */
package com.zensaro.cloud.alarm.main.alarm;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
    }

}
