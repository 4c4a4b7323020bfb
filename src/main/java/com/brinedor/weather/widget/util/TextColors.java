/*
 * Supplies the widget's text colour, fixed to white.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Color;

public class TextColors {

    /**
     * 小部件文字颜色
     */
    public static int getDefault() {
        return Color.WHITE;
    }
}
