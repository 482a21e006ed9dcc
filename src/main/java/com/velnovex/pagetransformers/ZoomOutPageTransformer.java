/*
 * Scales and fades each ViewPager page according to its distance from the centre, so the current
 * page stands out from its neighbours.
 */
package com.velnovex.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades pages as they move away from the centre, so the current page is full size and
 * its neighbours are smaller and dimmer.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        // Pages more than one page away get the smallest size, so they are ready when scrolled in.
        float distance = Math.min(1f, Math.abs(position));
        // For example, position 0.5 gives distance 0.5 and scale 1 - 0.15 * 0.5 = 0.925. Positions
        // 1 and -2 both give 0.85.
        float scale = 1f - (1f - MIN_SCALE) * distance;

        view.setScaleX(scale);
        view.setScaleY(scale);
        // Alpha follows the scale, from 1 at the centre to MIN_ALPHA one page away.
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }
}
