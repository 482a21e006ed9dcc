/*
 * Centers a button's text together with its left and right compound drawables by giving it equal
 * left and right padding, so the text and icon sit in the middle as a group instead of the icon
 * hugging the edge. Each compound-drawable setter and the drawable-padding setter call through to
 * the superclass and then recompute the padding, and onLayout recomputes it once the width is
 * known. The static variant applies the same calculation to any TextView from outside.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that keeps its text and its left/right compound drawables centered by measuring the
 * content and applying equal horizontal padding on both sides.
 */
public class CenteredLeftDrawableButton extends AppCompatButton {
    public CenteredLeftDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter below lets the superclass store the new drawables or spacing first, since
     * centerDrawables reads them back through getCompoundDrawables and getCompoundDrawablePadding.
     */
    public void setCompoundDrawablePadding(int pad) {
        super.setCompoundDrawablePadding(pad);
        centerDrawables();
    }

    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        centerDrawables();
    }

    public void setCompoundDrawablesRelativeWithIntrinsicBounds(
            int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        centerDrawables();
    }

    public void setCompoundDrawablesRelativeWithIntrinsicBounds(
            Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        centerDrawables();
    }

    public void setCompoundDrawablesWithIntrinsicBounds(
            Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        centerDrawables();
    }

    public void setCompoundDrawablesWithIntrinsicBounds(
            int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        centerDrawables();
    }

    public void setCompoundDrawablesRelative(
            Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        centerDrawables();
    }

    /**
     * getWidth is zero until the view has been laid out, so a call from a setter before then sets
     * no padding; recomputing here uses the real width.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        centerDrawables();
    }

    /**
     * Only the left and right drawables take part; top and bottom ones are ignored, and nothing
     * happens when neither side has one.
     */
    private void centerDrawables() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable right = drawables[2];

        if (left != null || right != null) {

            float contentWidth = 0.0F;

            // The whole text is measured as a single line with the button's paint.
            float stringWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();

            contentWidth += stringWidth;
            contentWidth += drawablePadding;
            // The gap is counted once for one drawable and twice when both sides have one, one gap
            // between each drawable and the text.
            if (left != null && right != null) {
                contentWidth += drawablePadding;
            }

            if (left != null) {
                contentWidth += left.getIntrinsicWidth();
            }

            if (right != null) {
                contentWidth += right.getIntrinsicWidth();
            }

            // For example, width 300, text 100, gap 10 and a 24-pixel left icon give content 134
            // and padding (300 - 134) / 2 = 83 on each side. When the content is not narrower than
            // the view, the existing padding is kept.
            if (contentWidth < getWidth()) {
                int padding = (int) ((getWidth() - contentWidth) / 2.0F);
                setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
            }
        }
    }

    /**
     * Same calculation for any TextView, except that content as wide as the view or wider resets
     * the left and right padding to zero instead of keeping it.
     */
    public static void centerDrawables(TextView textView) {
        Drawable[] drawables = textView.getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable right = drawables[2];

        if (left != null || right != null) {
            float contentWidth = 0.0F;
            float stringWidth = textView.getPaint().measureText(textView.getText().toString());
            int drawablePadding = textView.getCompoundDrawablePadding();

            contentWidth += stringWidth;
            contentWidth += drawablePadding;
            if (left != null && right != null) {
                contentWidth += drawablePadding;
            }

            if (left != null) {
                contentWidth += left.getIntrinsicWidth();
            }

            if (right != null) {
                contentWidth += right.getIntrinsicWidth();
            }

            if (contentWidth < (float) textView.getWidth()) {
                int padding = (int) (((float) textView.getWidth() - contentWidth) / 2.0F);
                textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());
            } else {
                int padding = (int)0.0F;
                textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());
            }
        }
    }
}
