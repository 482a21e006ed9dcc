/*
 * Makes a TextView render on a single line in upper case. The installed transformation applies the
 * platform single-line transform first, then uppercases with the locale read from the view's
 * context when the transform was created.
 */
package com.velnovex.utils;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class PagerTitleStripIcs {
  public static void setSingleLineAllCaps(TextView textView) {
    textView.setTransformationMethod(new SingleLineAllCapsTransform(textView.getContext()));
  }

  private static class SingleLineAllCapsTransform extends SingleLineTransformationMethod {
    private Locale mLocale;

    public SingleLineAllCapsTransform(Context context) {
      mLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
      source = super.getTransformation(source, view);
      if (source != null) {
        source = source.toString().toUpperCase(mLocale);
      }
      return source;
    }
  }
}
