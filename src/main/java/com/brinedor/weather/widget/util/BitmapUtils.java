package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 按比例缩小, e.g. scale 2 gives half the width and height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int scale) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);
    }

    /**
     * Draws the text on a transparent bitmap. A width of -1 fits the bitmap to the text.
     */
    public static Bitmap textToBitmap(Context context, String text, int color, int textSize, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int bitmapWidth = width == -1 ? (int) Math.ceil(paint.measureText(text)) : width;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, metrics.descent - metrics.ascent, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
