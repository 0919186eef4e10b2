package com.zensaro.cloud.alarm.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensaro.cloud.alarm.main.activity.Main_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the phone (Robolectric) creates the app, runs the service it starts, opens Main_ as
 * the launcher does, prints the screen's texts and saves target/screenshot.png. Run by the
 * README's start command, not by the test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Phone {

    @Test
    public void start() throws Exception {
        runStartedServices();
        Main_ main = Robolectric.buildActivity(Main_.class).setup().get();
        settle();
        View screen = main.getWindow().getDecorView();
        print(screen);
        // createBitmap throws on a zero width or height, so this relies on the window being laid
        // out by now.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // isShown() also skips views under a hidden parent; buttons are TextViews too, so their
        // labels print.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth-first in child order, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
