package com.velnovex.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CubeTransformer implements ViewPager.PageTransformer {

    /**
     * Cube pager transformer
     *
     * @param view     the view to be modified
     * @param position the position of the view
     */
    @Override
    public void transformPage(View view, float position) {

        // Pages left of centre hinge on their right edge and the rest on their left edge, so
        // neighbouring pages meet at a shared edge like cube faces.
        view.setPivotX(position < 0f ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() * 0.5f);

        // Positions within ±0.01 count as settled, so the current page snaps flat.
        if (position < -0.01f || position > 0.01f) {
            // 135° per page, e.g. position 1 gives 135° and -0.5 gives -67.5°.
            float rotation = 270f * position * 0.5f;

            // set the visibility of all views but the one in current screen by checking its rotation amount
            if (Math.abs(rotation) > 143.1f) {
                // Beyond 143.1°, i.e. |position| above about 1.06, the page is hidden and its
                // rotation is left as it was.
                view.setAlpha(0f);
            } else {
                view.setAlpha(1f);
                view.setRotationY(rotation);
            }
        } else {
            // set the current screen rotation to 0 and visibility to 1 (fully visible)
            view.setRotationY(0);
            view.setAlpha(1f);
        }
    }
}
