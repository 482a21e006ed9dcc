/*
 * Builds a top-of-screen bar in code (a dark frame holding one padded text view) and attaches it
 * to the nearest suitable frame of the window. make finds that frame and builds the bar, and show
 * adds it, fades it in and schedules dismiss. dismiss fades it out and removes it once the fade
 * ends. A fixed tag lets a later show find and remove a bar still in the same parent.
 */
package com.velnovex.utils.tsnackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovex.blueroots.R;

/**
 * A snackbar shown at the top of the screen: one line of text in a bar laid over the window's
 * content, which fades in and removes itself after its duration. The text view has the id
 * snackbar_text, so callers can style it. A new snackbar replaces one still showing in the same
 * window.
 */
public final class TSnackbar {

    /**
     * Only these three values are told apart by show: LENGTH_INDEFINITE is never dismissed on its
     * own, LENGTH_SHORT waits SHORT_DURATION_MS, and any other value waits LONG_DURATION_MS.
     */
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;
    private static final int ANIMATION_DURATION_MS = 250;
    /**
     * Marks the bar so show can find a previous one in the same parent.
     */
    private static final String VIEW_TAG = "TSnackbar";

    private final ViewGroup mParent;
    private final FrameLayout mView;
    private final int mDuration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;

        // 16 dp converted to pixels, truncated. At density 2.0 that is 32 px on each side of the
        // text.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setPadding(padding, padding, padding, padding);

        mView = new FrameLayout(parent.getContext());
        // Without this tag, a later show could not find and replace this bar.
        mView.setTag(VIEW_TAG);
        mView.setBackgroundColor(0xFF323232);
        mView.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * duration is LENGTH_SHORT, LENGTH_LONG or LENGTH_INDEFINITE. view may be any view of the
     * window; the bar is added to the window's content frame.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        // Reached only when no FrameLayout exists anywhere from the given view up to the root.
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    public View getView() {
        return mView;
    }

    public void show() {
        // Removing the earlier bar first keeps at most one tagged bar in this parent.
        View previous = mParent.findViewWithTag(VIEW_TAG);
        if (previous != null) {
            mParent.removeView(previous);
        }
        // Gravity.TOP pins the bar to the top of the frame and lets it span the full width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        mParent.addView(mView, params);
        // Setting alpha to 0 before the animation makes the fade start from invisible, even for a
        // bar shown before.
        mView.setAlpha(0f);
        mView.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
        if (mDuration != LENGTH_INDEFINITE) {
            // The timer is posted on the bar's own view. With LENGTH_LONG (0), dismiss runs 2750
            // ms after show, and with LENGTH_SHORT it runs after 1500 ms.
            mView.postDelayed(this::dismiss, mDuration == LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS);
        }
    }

    public void dismiss() {
        // The bar leaves the parent only in the end action, so it stays attached, fading, for the
        // 250 ms of the animation. dismiss may also be called directly, for example for
        // LENGTH_INDEFINITE.
        mView.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS)
                .withEndAction(() -> mParent.removeView(mView));
    }

    /**
     * The window's content frame (android.R.id.content) above view, or the outermost frame layout
     * on the way up when the view is not in an activity's content.
     */
    private static ViewGroup findSuitableParent(View view) {
        // Each FrameLayout met on the way up overwrites this, so after the loop it holds the
        // outermost one. It stays null if none was met.
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            // The climb stops when the parent is not a View, which is the case at the top of the
            // window's hierarchy.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }
}
