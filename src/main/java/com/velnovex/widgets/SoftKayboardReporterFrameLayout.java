/*
 * Reports whether the soft keyboard appears to be shown each time the layout is measured, by
 * comparing the height offered to it with the screen height minus the top of the visible display
 * frame.
 */
package com.velnovex.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SoftKayboardReporterFrameLayout extends FrameLayout {
    private Rect mRect = new Rect();
    private OnSoftKeyboardShownListener listener;

    public void setOnSoftKeyboardShownListener(OnSoftKeyboardShownListener listener) {
        this.listener = listener;
    }


    public SoftKayboardReporterFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SoftKayboardReporterFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity, since the window and the window manager come from it.
        final Activity activity = (Activity) getContext();
        mRect.set(0, 0, 0, 0);
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(mRect);
        final int statusBarHeight = mRect.top;
        final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // For example, screen 1920, frame top 72 and offered height 1000 give 1920 - 72 - 1000 =
        // 848, above 128, so the listener hears true. The listener is called on every measure
        // pass, not only when the state changes.
        final int diff = (screenHeight - statusBarHeight) - proposedHeight;
        if (listener != null) {
            listener.onSoftKeyboardShown(diff > 128);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnSoftKeyboardShownListener {
        void onSoftKeyboardShown(boolean isShowing);
    }
}
