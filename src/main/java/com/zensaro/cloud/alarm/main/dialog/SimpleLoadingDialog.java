package com.zensaro.cloud.alarm.main.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner the player shows while the stream's link is fetched.
 */
public class SimpleLoadingDialog extends ProgressDialog {

    public SimpleLoadingDialog(Context context) {
        super(context);
        // The text is set once here, so every instance shows the same loading message.
        setMessage("加载中…");
    }
}
