/*
 * Text input layout that can center its error text under the field. The flag is read only inside
 * setError, so it must be set before an error is shown to affect it.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.blueroots.R;

public class VelnovexTextInputLayout extends TextInputLayout {
    private boolean shouldUseErrorCenter = false;

    public VelnovexTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldUseErrorCenter(boolean shouldUseErrorCenter) {
        this.shouldUseErrorCenter = shouldUseErrorCenter;
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        super.setError(error);
        if (shouldUseErrorCenter) {
            // Any exception while adjusting the error view is swallowed, leaving the error shown
            // with its default alignment.
            try {
                View view = findViewById(R.id.textinput_error);
                if (view != null) {
                    ((TextView) view).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // The error text's container is made full width so that centering the text
                    // lines it up with the middle of the layout.
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((FrameLayout) view.getParent()).setLayoutParams(layout);
                    ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            } catch (Exception e) {
            }
        }
    }
}
