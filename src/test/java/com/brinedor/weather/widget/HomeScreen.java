/*
 * End-to-end run in Robolectric. It hosts the widget, runs the service starts the widget asked
 * for, waits for a real fetch and prints the texts shown, then draws the widget to a PNG file. The
 * order matters: the widget must exist before services run, and services must run before the wait,
 * because the weather request is one of those starts.
 */
package com.brinedor.weather.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: adds the widget to a home screen, lets it fetch the weather from weather_url and
 * prints what it shows; target/widget.png is its picture. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        WidgetHost host = new WidgetHost();
        host.addWidget();
        host.runServices();
        // On failure it prints the loading text and returns, so no picture is written.
        if (!host.awaitWeather()) {
            System.out.println("No weather came from the weather server; the widget shows " + host.text(R.id.loading_error));
            return;
        }
        System.out.println(host.text(R.id.city) + " - " + host.text(R.id.weather_des) + " - today " + host.text(R.id.max_min));
        // Each child of this layout is one forecast day row.
        ViewGroup rows = (ViewGroup) host.view(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item_week)).getText() + "  " + ((TextView) row.findViewById(R.id.item_temp)).getText());
        }

        View widget = host.view(R.id.widget_background).getRootView();
        // Uses a fixed 640 by 420 so that a bitmap of the same size captures the whole view.
        widget.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 640, 420);
        Bitmap picture = Bitmap.createBitmap(640, 420, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The widget, with its temperature image: target/widget.png");
    }
}
