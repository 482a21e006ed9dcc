/*
 * Packs a color and a brightness into one int hash, which each constructor computes once.
 */
package com.velnovex.experiences.musicsync.model;

import android.graphics.Color;

public class ColorScheme {
    private int color = 0;
    private int colorBrightnessHash;
    private float brightness;

    public ColorScheme(int color, float brightness, double unused1, double unused2) {
        this.color = color;
        this.brightness = brightness;
        this.updateColorBrightnessHash();
    }

    public ColorScheme(int color, int unused, double unused2) {
        this.color = color;
        this.brightness = 1.0f;
        this.updateColorBrightnessHash();
    }

    public void setColorIndex(Integer colorIndex) {

    }

    private void updateColorBrightnessHash() {
        colorBrightnessHash = 0;

        if (color > 0) {
            // Red goes to the top byte, green to the next, blue to the next, and 255 times
            // brightness to the low byte; a color with the sign bit set, such as any fully opaque
            // one, is not positive and keeps hash 0.
            colorBrightnessHash = (Color.red(color) << 24) + (Color.blue(color) << 8) + (Color.green(color) << 16) + ((int)(255f * brightness));
        }
    }

    public int getColorBrightnessHash() {
        return colorBrightnessHash;
    }
}
