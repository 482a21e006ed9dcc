/*
 * Recursively walks a view tree and replaces each TextView's typeface with the sans-serif family
 * in the style it already had.
 */
package com.velnovex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView of a view tree the app's typeface. The app ships no font files, so the
 * typeface is the platform's sans-serif family; each view keeps its own bold or italic style.
 */
public class FontUtil {

    private static final String FONT_FAMILY = "sans-serif";

    /**
     * Walks the whole tree below view. Views that are not text views, image views for example, are
     * left as they are.
     */
    public static void overrideFonts(Context context, View view) {
        // ViewGroup is tested first, so containers are descended into rather than restyled. The
        // recursion goes as deep as the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(context, group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // A TextView with no typeface set counts as NORMAL. Otherwise getStyle keeps the BOLD
            // and ITALIC bits, so a bold label stays bold in sans-serif.
            int style = current != null ? current.getStyle() : Typeface.NORMAL;
            textView.setTypeface(Typeface.create(FONT_FAMILY, style));
        }
    }
}
