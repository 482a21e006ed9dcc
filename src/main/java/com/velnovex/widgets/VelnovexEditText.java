/*
 * Edit text whose background tint, text color and the hint appearance of an enclosing
 * VelnovexTextInputLayout follow three states: showing an error, empty and unfocused, or otherwise
 * active. Every text change and focus change recomputes the state, and both can clear an error
 * shown through setErrorMessage, which also posts the message in a snack bar.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.velnovex.blueroots.R;
import com.velnovex.utils.UiUtils;

public class VelnovexEditText extends AppCompatEditText {
    /**
     * True while an error is displayed; it takes precedence over the empty and active states in
     * setBackgroundTintColor.
     */
    private boolean mShowingError = false;

    public VelnovexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.DEFAULT);
        // The tint is applied once here so the field starts in the right state before any text or
        // focus event.
        setBackgroundResource(R.drawable.edittext_has_text);
        setBackgroundTintColor();
    }

    /**
     * Sets the tint color of the text field background, based on whether an error is shown, and
     * otherwise on whether there's text typed in this text field or it has focus.
     */
    private void setBackgroundTintColor() {
        // The hint colour is set on the grandparent, and only when that is an
        // VelnovexTextInputLayout. Any other ancestor is left unchanged.
        boolean hasFocus = hasFocus();
        ViewParent parent = getParent();
        if (parent != null) {
            parent = parent.getParent();
        }
        // An error wins even when the field is empty and unfocused, because it is checked first.
        if (mShowingError) {
            setTextColor(Color.RED);
            ViewCompat.setBackgroundTintList(this,
                    ColorStateList.valueOf(Color.RED));

            if (parent instanceof VelnovexTextInputLayout){
                ((VelnovexTextInputLayout) parent).setHintTextAppearance(R.style.RedTextAppearance);
            }
        } else if (TextUtils.isEmpty(getText()) && !hasFocus) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.edittext_text_color));
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ContextCompat.getColor(
                    getContext(), R.color.editTextWhenNotHighlighted)));

            if (parent instanceof VelnovexTextInputLayout) {
                ((VelnovexTextInputLayout) parent).setHintTextAppearance(R.style.GrayTextAppearance);
            }
        } else {
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Color.WHITE));

            if (parent instanceof VelnovexTextInputLayout) {
                ((VelnovexTextInputLayout) parent).setHintTextAppearance(R.style.WhiteTextAppearance);
            }

            setTextColor(ContextCompat.getColor(getContext(), R.color.edittext_text_color));
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setBackgroundTintColor();
        // Any edit clears a displayed error, so the red state lasts only until the user types.
        setErrorMessage(null);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setBackgroundTintColor();
        // Gaining focus clears the error; losing focus leaves it.
        if (hasFocus()) {
            setErrorMessage(null);
        }
    }

    public void setErrorMessage(CharSequence errorMessage) {
            boolean showError = !TextUtils.isEmpty(errorMessage);
            // The tint is recomputed only when the error state flips, but the snack bar is posted
            // for every non-empty message, even if an error was already showing. Null or empty
            // clears the error without a snack bar.
            if (showError != mShowingError) {
                mShowingError = showError;
                setBackgroundTintColor();
            }
            if (showError) {
                UiUtils.showSnackBar(
                        this, errorMessage.toString(),
                        ContextCompat.getColor(getContext(), R.color.errorNotification));
            }
    }
}
