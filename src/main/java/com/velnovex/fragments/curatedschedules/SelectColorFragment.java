/*
 * Lets the user pick a color by touching a circular palette image and adjust brightness and
 * saturation by swiping or tapping a thumb control, with a horizontal list of recent swatches as
 * shortcuts. Palette touches move a pointer and sample the bitmap pixel under the finger. On
 * release, the pointer is pushed outward onto a circle around the palette center. Edits land in
 * mColor, mSaturation, mBrightness and mTempColor, and reach the host activity through setDataFor
 * under keys 894 and 9856, handed first to MethodCallLimiter and then to
 * CommandDispatcherHandlerThread. attachListener loads the starting values from the host on attach
 * and again on resume. The recent list is read from SwatchManager when the view is built and
 * written back when it is destroyed.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.RecentSwatchAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.fragments.TitleProvider;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * The fragment is the touch listener for both the palette and the thumb, the adapter's swatch
 * listener, and a NextActionProvider whose onNext decides whether the flow may move on.
 */
public class SelectColorFragment extends Fragment
        implements TitleProvider,
        View.OnTouchListener,
        RecentSwatchAdapter.ViewHolder.SwatchClickedListener, NextActionProvider {

    /**
     * A value of -1 means no override; only a non-negative value restored from saved state
     * replaces the root view's top padding.
     */
    private int mTopPadding = -1;

    /**
     * Set only from saved state; true shows the Done button and hides the favorite and default
     * buttons, false does the reverse.
     */
    private boolean mShowDoneInPlaceOfBottomBar = false;
    /**
     * A white overlay whose alpha stands in for saturation: the higher the alpha, the more washed
     * out the palette looks.
     */
    private View mWhiteLayerForSaturation;
    private RecyclerView mRecentSwatchesRecyclerView;
    private RecentSwatchAdapter mRecentSwatchesAdapter;
    private ImageView mColorPointerView;
    private ImageView mColorPaletteImageView;
    private View mThumbLayout;
    private CenteredLeftDrawableButton mSetDefaultButton;
    private TextView mThumbTextView;
    private TextView mTypeTextView;
    private GestureDetector mGestureDetector;
    private View mSeperatorView;
    private CenteredLeftDrawableButton mAddToFavoriteButton;
    private CenteredLeftDrawableButton mDoneButton;


    private Runnable mUpdateBrightnessMethodCallRunnable;
    private Runnable mUpdateColorAndBrightnessMethodCallRunnable;
    private Runnable mUpdateBrightnessRunnable;
    private Runnable mUpdateColorAndBrightnessRunnable;


    /**
     * updateText keeps both values within 1..100; they start at 100 until attachListener reads the
     * host's values.
     */
    private float mBrightness = 100;
    private float mSaturation = 100;
    private int mColor = Color.RED;
    /**
     * True while thumb gestures edit saturation, false while they edit brightness; it also decides
     * which value the thumb text shows.
     */
    private boolean mChangingSaturation = false;
    private boolean mIncrease = false;
    /**
     * The color that is actually sent to the host under key 9856; updateIlColor rebuilds it from
     * mColor and the saturation, and swatch clicks replace it.
     */
    private ILColor mTempColor = ILColor.whiteColor();

    /**
     * The base is the point the current drag's delta is measured from; the previous values hold
     * the last move position and are used to spot a change of direction.
     */
    private float mBaseX;
    private float mBaseY;
    private float mPreviousX;
    private float mPreviousY;

    /**
     * Horizontal uses 1 for left and 2 for right, vertical uses 3 for up and 4 for down; any other
     * value (the initial 0, or -1 and -2 after a gesture ends) means no direction yet.
     */
    private int mHorizontalSwipe;
    private int mVerticalSwipe;

    /**
     * 16dp converted to pixels with the system display metrics; on a density of 2 this is 32px.
     */
    private float SWIPE_THRESHOLD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            Resources.getSystem().getDisplayMetrics());

    /**
     * Set only when the white swatch is tapped; it lets onNext proceed while the color is white.
     */
    private boolean isWhiteSelected = false;

    public static SelectColorFragment newInstance() {
        SelectColorFragment fragment = new SelectColorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Besides these callbacks, the class uses the getDataFor and setDataFor methods inherited from
     * DataProviderInterface, with key 894 for its brightness and key 9856 for its color.
     */
    public interface OnColorsInteractionListener extends DataProviderInterface {
        void onIntroductionScreenNextButton();

        void hideTitlebar();

        void showTitlebar();

        void setNextButtonText(int msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running attachListener again here reloads values the host may have changed while this
        // fragment was paused and refreshes the thumb text.
        attachListener(getContext());
        if (null != mListener) {
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    /**
     * Places the pointer on a circle around the palette center at the angle given by the color's
     * hue. It waits for the next global layout so that widths and positions are known.
     */
    private void adjustViewOnBorderOfThumbLayout(final ImageView viewToAdjust, final int color) {
        if (null == viewToAdjust) {
            return;
        }
        viewToAdjust.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //These calls should happen first
                viewToAdjust.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The radius is half the thumb layout's width, not the palette's, so the pointer
                // sits on a circle of that size around the palette center.
                float radius = mThumbLayout.getWidth() / 2;

                int centerX = getCenterX();
                int centerY = getCenterY();

                float x = 0;
                float y = 0;

                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);

                // Hue is used as the angle on the palette circle
                double angle = hsv[0];
                // The angle runs clockwise from the top: hue 0 gives dx 0 and dy 1, so the point
                // lies straight above the center. With center (300,300), radius 100 and hue 90,
                // the result is x 400, y 300.
                double dx = Math.sin(Math.toRadians(angle));
                double dy = Math.cos(Math.toRadians(angle));
                y = (float) (centerY - radius * dy);
                x = (float) (centerX + radius * dx);

                // Half the pointer's size is subtracted so that its center, not its top-left
                // corner, lands on the computed point.
                int adustedX = (int) (x - viewToAdjust.getWidth() / 2);
                int adustedY = (int) (y - viewToAdjust.getHeight() / 2);
                viewToAdjust.animate().x(adustedX).y(adustedY);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // mBrightness is read when the runnable runs, so the value sent is the latest one and not
        // the one current at scheduling time.
        mUpdateBrightnessRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is copied into a local so the null check and the call use the same
                // reference even if onDetach clears the field in between.
                OnColorsInteractionListener listener = mListener;
                if (null != listener) {
                    listener.setDataFor(894, (int) SelectColorFragment.this.mBrightness);
                }
            }
        };

        // This wrapper only forwards the real runnable to the dispatcher thread's sendCommand; the
        // wrapper is what MethodCallLimiter receives.
        mUpdateBrightnessMethodCallRunnable = new Runnable() {
            @Override
            public void run() {
                CommandDispatcherHandlerThread.sharedInstance().sendCommand(mUpdateBrightnessRunnable);
            }
        };

        // Sends brightness and then mTempColor, both read at run time.
        mUpdateColorAndBrightnessRunnable = new Runnable() {
            @Override
            public void run() {

                OnColorsInteractionListener listener = mListener;
                if (null != listener) {
                    listener.setDataFor(894, (int) (mBrightness));
                    listener.setDataFor(9856, mTempColor);
                }
            }
        };

        mUpdateColorAndBrightnessMethodCallRunnable = new Runnable() {
            @Override
            public void run() {
                CommandDispatcherHandlerThread.sharedInstance().sendCommand(mUpdateColorAndBrightnessRunnable);
            }
        };
    }

    /**
     * The thumb text changes only in brightness mode, but the value is scheduled for sending in
     * both modes.
     */
    private void updateBrightness() {
        if (!mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mBrightness));
            mTypeTextView.setText(R.string.type_brightness);
        }

        // The call goes to MethodCallLimiter with the brightness group id and 500; the actual send
        // happens later, through the wrapper runnable.
        MethodCallLimiter.doWorkWithLimit(R.id.set_brightness_to_group, 500, false,
                mUpdateBrightnessMethodCallRunnable);
    }

    private void updateSaturation() {

        if (mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mSaturation));
            mTypeTextView.setText(R.string.type_saturation);
        }

        // Saturation 100 gives alpha 0, so the overlay is invisible; 40 gives 0.6, and 1 gives
        // 0.99.
        float value = 1 - (mSaturation / 100.0f);
        if (value > 1.0f) {
            value = 1.0f;
        }

        mWhiteLayerForSaturation.setAlpha(value);
        // updateIlColor recomputes the white share of mTempColor and schedules sending both color
        // and brightness.
        updateIlColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The runnables are dropped so they no longer hold references after the fragment is
        // destroyed.
        mUpdateBrightnessMethodCallRunnable = null;
        mUpdateColorAndBrightnessMethodCallRunnable = null;
        mUpdateBrightnessRunnable = null;
        mUpdateColorAndBrightnessRunnable = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_colors, container, false);
        FontUtil.overrideFonts(inflater.getContext(), root);

        // These keys match those written in onSaveInstanceState.
        if (null != savedInstanceState) {
            mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
        }

        if (mTopPadding >= 0) {

            root.setPadding(root.getPaddingLeft(), mTopPadding,
                    root.getPaddingRight(), root.getPaddingBottom());
        }

        mWhiteLayerForSaturation = root.findViewById(R.id.white_layer_for_saturation);
        View buttonsLayout = root.findViewById(R.id.buttons_layout);
        mRecentSwatchesRecyclerView = (RecyclerView) root.findViewById(R.id.recent_colors_recyclerview);
        RecyclerView.LayoutManager recentSwatchLayoutManager = new LinearLayoutManager(root.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recentSwatchLayoutManager.requestSimpleAnimationsInNextLayout();

        // The adapter starts from SwatchManager's recent list, and onDestroyView writes the
        // adapter's list back.
        mRecentSwatchesAdapter = new RecentSwatchAdapter(SwatchManager.sharedManager().getRecentSwatches());
        mRecentSwatchesAdapter.setOnSwatchClickedListener(this);

        mRecentSwatchesRecyclerView.setLayoutManager(recentSwatchLayoutManager);
        mRecentSwatchesRecyclerView.setAdapter(mRecentSwatchesAdapter);

        mColorPointerView = (ImageView) root.findViewById(R.id.color_pointer_imageview);
        // The pointer oval's intrinsic size comes from the edittext_min_height dimension, so the
        // ImageView wraps to that size.
        int minWidth = root.getContext().getResources().getDimensionPixelSize(R.dimen.edittext_min_height);

        Drawable ovalDrawableWithBorder = getCircularDrawableForDraggedView(
                ContextCompat.getColor(root.getContext(), R.color.colorPointer), minWidth);
        mColorPointerView.setImageDrawable(ovalDrawableWithBorder);

        mAddToFavoriteButton = (CenteredLeftDrawableButton) root.findViewById(R.id.add_to_favorite_button);

        mSetDefaultButton = (CenteredLeftDrawableButton) root.findViewById(R.id.set_default_button);

        mThumbLayout = root.findViewById(R.id.thumb_layout);
        // The thumb and the palette share onTouch, which dispatches by view id.
        mThumbLayout.setOnTouchListener(this);

        mColorPaletteImageView = (ImageView) root.findViewById(R.id.color_palette_imageview);
        mColorPaletteImageView.setOnTouchListener(this);

        mThumbTextView = (TextView) root.findViewById(R.id.thumb_textview);
        mTypeTextView = (TextView) root.findViewById(R.id.type_itextview);

        mThumbTextView.setText(String.valueOf((int) mBrightness));
        mTypeTextView.setText(R.string.type_brightness);

        // Here the initial overlay alpha is capped at 0.8, unlike in updateSaturation; saturation
        // 10 gives 0.9, which becomes 0.8.
        float value = 1 - (mSaturation / 100.0f);
        if (value > 0.8f) {
            value = 0.8f;
        }
        mWhiteLayerForSaturation.setAlpha(value);


        // The detector handles only taps on the thumb; handleTouchControlThumb feeds it every
        // thumb event.
        mGestureDetector = new GestureDetector(root.getContext().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            // These buffers are reused, so getRelativePosition returns the same Point object on
            // every call.
            int[] location = new int[2];
            Point relativePosition = new Point();

            /**
             * Gets the x,y position of the event relative to the view element
             * rather than relative to the entire screen.
             *
             * @param v     View
             * @param event MotionEvent
             * @return A point object with the relative x,y position (Point.x, Point.y)
             */
            protected Point getRelativePosition(View v, MotionEvent event) {
                v.getLocationOnScreen(location);
                float x = event.getRawX() - location[0];
                float y = event.getRawY() - location[1];
                relativePosition.x = (int) x;
                relativePosition.y = (int) y;
                return relativePosition;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // A tap steps a value by 5. With a width of 200 the divisor is 50, and a tap at
                // (20,100) falls in the left strip (x<50, 50<y<150), lowering saturation. The
                // right strip raises saturation, the top strip raises brightness, and the bottom
                // strip lowers it. Corners and the middle do nothing, and the vertical checks also
                // use the width-based divisor.
                Point relP = getRelativePosition(mThumbLayout, e);
                float x = relP.x;
                float y = relP.y;
                int divisor = (mThumbLayout.getWidth() / 4);
                if (x < divisor) {
                    if (y > divisor && y < (mThumbLayout.getHeight() - divisor)) {
                        mIncrease = false;
                        mChangingSaturation = true;
                        updateText(5);
                    }
                } else if (x > (mThumbLayout.getWidth() - divisor)) {
                    if (y > divisor && y < (mThumbLayout.getHeight() - divisor)) {
                        mIncrease = true;
                        mChangingSaturation = true;
                        updateText(5);
                    }
                } else if (y < divisor) {
                    if (x > divisor && x < (mThumbLayout.getWidth() - divisor)) {
                        mIncrease = true;
                        mChangingSaturation = false;
                        updateText(5);
                    }
                } else if (y > (mThumbLayout.getHeight() - divisor)) {
                    if (x > divisor && x < (mThumbLayout.getWidth() - divisor)) {
                        mIncrease = false;
                        mChangingSaturation = false;
                        updateText(5);
                    }
                }
                // The result is ignored; handleTouchControlThumb returns its own processed flag.
                return false;

            }

        });

        // The pointer is placed from mColor's hue once layout has finished.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);

        mDoneButton = (CenteredLeftDrawableButton) root.findViewById(R.id.done_button);
        mSeperatorView = root.findViewById(R.id.seperator_view);

        if (null != savedInstanceState) {
            mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean("KEY_SHOW_DONE_BUTTON", false);
        }


        // Chooses between the Done button and the favorite and default buttons.
        if (mShowDoneInPlaceOfBottomBar) {
            mDoneButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.GONE);
            mSetDefaultButton.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
        } else {

            mDoneButton.setVisibility(View.GONE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mSetDefaultButton.setVisibility(View.VISIBLE);
            mSeperatorView.setVisibility(View.VISIBLE);
        }

        /**
         * The separator view and the buttons layout are always hidden,
         * regardless of the condition above.
         */
        mSeperatorView.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Falls back to a fresh bundle when none is given, so the puts below have a target.
        if (null == outState) outState = new Bundle();
        outState.putInt("KEY_TOP_PADDING", mTopPadding);
        outState.putBoolean("KEY_SHOW_DONE_BUTTON", mShowDoneInPlaceOfBottomBar);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Click listeners are cleared before the button references are dropped.
        mAddToFavoriteButton.setOnClickListener(null);
        mAddToFavoriteButton = null;

        mSetDefaultButton.setOnClickListener(null);
        mSetDefaultButton = null;

        mDoneButton.setOnClickListener(null);
        mDoneButton = null;

        super.onDestroyView();
        SwatchManager manager = SwatchManager.sharedManager();
        // Writes the adapter's current list back, so the recent swatches survive when the view is
        // rebuilt.
        manager.setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
        mRecentSwatchesAdapter.setOnSwatchClickedListener(null);

        mGestureDetector = null;
    }

    /**
     * Builds a filled oval in the given color, with width and height both set to minWidth.
     */
    private Drawable getCircularDrawableForDraggedView(int color, int minWidth) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());

        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(minWidth);
        drawable.setIntrinsicHeight(minWidth);

        return drawable;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * Throws a RuntimeException if the context does not implement OnColorsInteractionListener. It
     * is called from both onAttach variants and from onResume.
     */
    private void attachListener(Context context) {
        if (context instanceof OnColorsInteractionListener) {
            mListener = (OnColorsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnColorsInteractionListener");
        }

        // The host's color under key 9856 replaces mColor; if none is stored, the current mColor
        // is kept.
        ILColor color = (ILColor) mListener.getDataFor(9856);
        if (color != null) {
            mColor = color.getColor();
        }

        ILColor tempColor = new ILColor(mColor);
        // mColor is passed through ILColor and back, so later checks such as the white test use
        // the value ILColor produces.
        mColor = new ILColor(tempColor).getColor();

        // White forces saturation to 100; otherwise it is derived from the stored white share, so
        // white 0.3 gives 70. With no stored color, the saturation is left unchanged.
        if (mColor == Color.WHITE) {
            mSaturation = 100;
        } else if (color != null) {
            mSaturation = (1 - color.white) * 100;
        }


        // The value stored under key 894 is unboxed and truncated to an int.
        mBrightness = (int) mListener.getDataFor(894);

        // Views exist only after onCreateView; when this runs from onAttach before that, only the
        // fields are updated.
        if (null == getView()) {
            return;
        }

        // Refreshes whichever value the thumb is currently editing; the overlay is updated only in
        // saturation mode.
        if (mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mSaturation));
            mTypeTextView.setText(R.string.type_saturation);
            float value = 1 - (mSaturation / 100.0f);
            if (value > 0.8f) {
                value = 0.8f;
            }
            mWhiteLayerForSaturation.setAlpha(value);
            mTempColor.setColor(mColor);
        } else {
            mThumbTextView.setText(String.valueOf((int) mBrightness));
            mTypeTextView.setText(R.string.type_brightness);
        }

        // Moves the pointer to the hue of the color that was just loaded.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (R.id.color_palette_imageview == id) {
            return handleTouchForPalette(event);
        } else if (R.id.thumb_layout == id) {
            return handleTouchControlThumb(event);
        } else {

            return false;
        }
    }

    /**
     * Handles swipes on the thumb: each move past the threshold steps brightness or saturation by
     * 1, and the returned flag is true for down, move, up and cancel.
     */
    private boolean handleTouchControlThumb(MotionEvent event) {
        boolean processed = true;
        int action = event.getAction();
        // The gesture detector sees every event before the swipe logic runs, so taps are
        // recognised while swipes are still tracked.
        mGestureDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mBaseX = event.getX();
                mBaseY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                float deltaX = x - mBaseX;
                float deltaY = y - mBaseY;

                // On a reversal, the base moves to the turning point. Dragging left from 200 to
                // 150 sets state 1; moving right to 160 then sets state 2, base 150 and deltaX 10.
                if (mHorizontalSwipe == 1) {
                    if (x > mPreviousX) {
                        mHorizontalSwipe = 2;
                        mBaseX = mPreviousX;
                        deltaX = x - mBaseX;
                    }
                } else if (mHorizontalSwipe == 2) {
                    if (x < mPreviousX) {
                        mHorizontalSwipe = 1;
                        mBaseX = mPreviousX;
                        deltaX = x - mBaseX;
                    }
                } else {
                    if (x < mBaseX) {
                        mHorizontalSwipe = 1;
                    } else if (x > mBaseX) {
                        mHorizontalSwipe = 2;
                    }
                }

                // Vertical tracking mirrors the horizontal case, using states 3 and 4.
                if (mVerticalSwipe == 3) {
                    if (y > mPreviousY) {
                        mVerticalSwipe = 4;
                        mBaseY = mPreviousY;
                        deltaY = y - mBaseY;
                    }
                } else if (mVerticalSwipe == 4) {
                    if (y < mPreviousY) {
                        mVerticalSwipe = 3;
                        mBaseY = mPreviousY;
                        deltaY = y - mBaseY;
                    }
                } else {
                    if (y < mBaseY) {
                        mVerticalSwipe = 3;
                    } else if (y > mBaseY) {
                        mVerticalSwipe = 4;
                    }
                }

                mPreviousX = x;
                mPreviousY = y;

                // The dominant axis wins. The base is not reset after a swipe, so every further
                // move past the threshold steps again: with a threshold of 32px and base 100,
                // moves to 135 and then 140 each add 1.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {

                    if (Math.abs(deltaX) > SWIPE_THRESHOLD) {

                        if (deltaX > 0)
                            onRightSwipe();
                        else
                            onLeftSwipe();
                    }

                } else {

                    if (Math.abs(deltaY) > SWIPE_THRESHOLD) {

                        if (deltaY > 0)
                            onDownSwipe();
                        else
                            onUpSwipe();
                    }

                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The reset values fall outside 1..4, so the next drag starts with no direction.
                mHorizontalSwipe = -1;
                mVerticalSwipe = -2;
                mBaseX = 0;
                mBaseY = 0;
                mPreviousX = 0;
                mPreviousY = 0;
                break;
            default:
                // Other actions are not handled, and false is returned for them.
                processed = false;
                break;
        }

        return processed;


    }


    /**
     * The four swipe handlers set the mode and direction, then step the value by 1.
     */
    private void onUpSwipe() {
        mIncrease = true;
        mChangingSaturation = false;
        updateText();
    }

    private void onDownSwipe() {
        mIncrease = false;
        mChangingSaturation = false;
        updateText();
    }

    private void onLeftSwipe() {
        mIncrease = false;
        mChangingSaturation = true;
        updateText();
    }

    private void onRightSwipe() {
        mIncrease = true;
        mChangingSaturation = true;
        updateText();
    }

    private void updateText() {
        updateText(1);
    }

    /**
     * Values are clamped to 1..100, and a value at 1 stepped up by more than 1 jumps to 5 instead
     * of 6. So 98 plus 5 gives 100, 3 minus 5 gives 1, and 1 plus 5 gives 5, then 10.
     */
    private void updateText(int multiplier) {
        if (mChangingSaturation) {
            if (mIncrease) {
                if (mSaturation == 1 && multiplier > 1) {
                    mSaturation = 5;
                } else if (mSaturation + multiplier <= 100) {
                    mSaturation += multiplier;
                } else {
                    mSaturation = 100;
                }
            } else {
                if (mSaturation - multiplier >= 1) {
                    mSaturation -= multiplier;
                } else {
                    mSaturation = 1;
                }
            }

        } else {
            if (mIncrease) {
                if (mBrightness == 1 && multiplier > 1) {
                    mBrightness = 5;
                } else if (mBrightness + multiplier <= 100) {
                    mBrightness += multiplier;
                } else {
                    mBrightness = 100;
                }
            } else {
                if (mBrightness - multiplier >= 1) {
                    mBrightness -= multiplier;
                } else {
                    mBrightness = 1;
                }
            }
        }

        // Applies the new value to the views and schedules the send.
        if (mChangingSaturation) {
            updateSaturation();
        } else {
            updateBrightness();
        }
    }

    /**
     * Always returns true, so the palette keeps receiving the whole gesture.
     */
    private boolean handleTouchForPalette(MotionEvent event) {
        // The bounds come from the palette's left, top, right and bottom and are compared directly
        // with the event's x and y.
        float startXOfPalette = mColorPaletteImageView.getLeft();
        float startYOfPalette = mColorPaletteImageView.getTop();
        float endXOfPalette = mColorPaletteImageView.getRight();
        float endYOfPalette = mColorPaletteImageView.getBottom();

        float touchX = event.getX();

        float touchY = event.getY();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On press, the title bar is hidden and the thumb shrinks; the pointer moves, but
                // no color is sampled yet.
                mListener.hideTitlebar();
                hideOtherControls();
                if (touchX > startXOfPalette && touchX < endXOfPalette &&
                        touchY > startYOfPalette && touchY < endYOfPalette) {
                    moveView(mColorPointerView, event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Samples a color on every move that lies inside the bounds.
                if (touchX > startXOfPalette && touchX < endXOfPalette &&
                        touchY > startYOfPalette && touchY < endYOfPalette) {
                    moveView(mColorPointerView, event.getX(), event.getY());
                    mColor = getColorFromPalette(event);
                    updateIlColor();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // On release or cancel, the controls return and the pointer snaps outward. The
                // color is sampled at the release point even outside the bounds, where
                // getColorFromPalette clamps it.
                mListener.showTitlebar();
                showOtherControls();
                adjustViewOnBorderOfThumbLayout(mColorPointerView);
                mColor = getColorFromPalette(event);
                updateIlColor();
                break;
            default:
                break;
        }
        return true;
    }

    private void hideOtherControls() {
        // Shrinks the thumb to 25% over the platform's short animation time; showOtherControls
        // scales it back to full size.
        mThumbLayout.animate().setInterpolator(new DecelerateInterpolator()).setDuration(
                getResources().getInteger(android.R.integer.config_shortAnimTime)).scaleX(0.25f).scaleY(0.25f);


    }

    private void showOtherControls() {
        mThumbLayout.animate().setInterpolator(new AccelerateInterpolator()).setDuration(getResources().
                getInteger(android.R.integer.config_shortAnimTime)).scaleX(1f).scaleY(1f);
    }

    /**
     * Requires the palette drawable to be a BitmapDrawable. Touch coordinates are scaled from the
     * shown bounds to the intrinsic size: a 1000x1000 image shown in 500x500 bounds at (0,0) gives
     * ratio 2, so a touch at (130,40) reads pixel (260,80).
     */
    @SuppressWarnings("ConstantConditions")
    private int getColorFromPalette(MotionEvent event) {
        Drawable drawable = mColorPaletteImageView.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        Rect bounds = drawable.getBounds();

        int imageHeight = drawable.getIntrinsicHeight();
        int imageWidth = drawable.getIntrinsicWidth();
        int visibleHeight = bounds.height();
        int visibleWidth = bounds.width();

        float heightRatio = (float) imageHeight / visibleHeight;
        float widthRatio = (float) imageWidth / visibleWidth;

        int eventX = (int) event.getX() - bounds.left;
        int eventY = (int) event.getY() - bounds.top;
        int normalizedX = (int) (eventX * widthRatio);
        int normalizedY = (int) (eventY * heightRatio);

        // Clamps to the bitmap's edges so getPixel stays in range; -10 becomes 0, and 1000 on a
        // 1000-wide bitmap becomes 999.
        if (normalizedX < 0) {
            normalizedX = 0;
        }

        if (normalizedY < 0) {
            normalizedY = 0;
        }

        if (normalizedX >= bitmap.getWidth()) {
            normalizedX = bitmap.getWidth() - 1;
        }

        if (normalizedY >= bitmap.getHeight()) {
            normalizedY = bitmap.getHeight() - 1;
        }


        return bitmap.getPixel(normalizedX, normalizedY);
    }

    /**
     * Pushes the pointer out onto the circle along the same ray from the center. With center
     * (200,200), radius 100 and pointer center (250,200), atan2(0,-50) is 180 and endAngle is 90,
     * so the pointer goes to (300,200).
     */
    private void adjustViewOnBorderOfThumbLayout(ImageView viewToAdjust) {
        float radius = mThumbLayout.getWidth() / 2;

        Rect hitRect = new Rect();
        viewToAdjust.getHitRect(hitRect);

        int x = (int) (viewToAdjust.getX() + hitRect.width() / 2);
        int y = (int) (viewToAdjust.getY() + hitRect.height() / 2);

        int centerX = getCenterX();
        int centerY = getCenterY();

        // The snap happens only when the pointer center is strictly inside the circle; a pointer
        // on or outside the circle stays where it was dropped.
        boolean insideCircle = pointInsideCircle(x, y, centerX, centerY, radius);

        if (insideCircle) {
            double dx = centerX - x;
            double dy = centerY - y;
            // A pointer exactly at the center gives atan2 of 0 and endAngle -90, so it lands on
            // the left edge.
            float endAngle = (float) (Math.toDegrees(Math.atan2(dy, dx))) - 90.0f;

            double vx = Math.sin(Math.toRadians(endAngle));
            double vy = Math.cos(Math.toRadians(endAngle));
            float adjustedX = (float) (centerX + radius * vx);
            float adjustedY = (float) (centerY - radius * vy);

            x = (int) (adjustedX - hitRect.width() / 2);
            y = (int) (adjustedY - hitRect.height() / 2);
            viewToAdjust.animate().x(x).y(y);
        }
    }

    /**
     * Offsets by half the view's size so that its center sits on the destination point.
     */
    private void moveView(View viewToMove, float destinationX, float destinationY) {
        int childWidth = viewToMove.getWidth();
        int childHeight = viewToMove.getHeight();
        destinationX -= (childWidth / 2);
        destinationY -= (childHeight / 2);


        viewToMove.setX(destinationX);
        viewToMove.setY(destinationY);
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_colors);
    }

    /**
     * Set in attachListener and cleared in onDetach; the runnables and onNext check it for null.
     */
    private OnColorsInteractionListener mListener;

    @Override
    public void onSwatchClick(Swatch swatch, int position) {

        // Choosing white marks it as deliberate for onNext, resets saturation to 100 and sends
        // white with the current brightness.
        if (swatch.color == Color.WHITE) {
            isWhiteSelected = true;
            mColor = Color.WHITE;
            mSaturation = 100;
            updateSaturation();
            mTempColor = ILColor.whiteColor();
            MethodCallLimiter.doWorkWithLimit(R.id.set_color_to_group, 500, false,
                    mUpdateColorAndBrightnessMethodCallRunnable);
            return;
        }
        //Check if the swatch has no RGBW channel values
        if (swatch.colorWhite == 0 && swatch.colorRed == 0 && swatch.colorGreen == 0 && swatch.colorBlue == 0) {
            // A swatch with no channel values is applied as a plain color and saturation, then the
            // pointer is animated to its hue in the same way as adjustViewOnBorderOfThumbLayout.
            mColor = swatch.color;
            mSaturation = swatch.saturation;
            updateIlColor();
            updateSaturation();
            updateBrightness();

            float[] hsv = new float[3];
            Color.colorToHSV(mColor, hsv);

            int centerX = getCenterX();
            int centerY = getCenterY();
            float radius = mThumbLayout.getWidth() / 2;

            float x = 0;
            float y = 0;

            // Hue is used as the angle on the palette circle
            double angle = hsv[0];
            double dx = Math.sin(Math.toRadians(angle));
            double dy = Math.cos(Math.toRadians(angle));
            y = (float) (centerY - radius * dy);
            x = (float) (centerX + radius * dx);

            int adustedX = (int) (x - mColorPointerView.getWidth() / 2);
            int adustedY = (int) (y - mColorPointerView.getHeight() / 2);
            mColorPointerView.animate().x(adustedX).y(adustedY);
            return;
        }


        // Otherwise, the color is built from the swatch's RGBW channels, the swatch's saturation
        // and brightness are adopted, and both are sent.
        mTempColor = new ILColor(swatch.colorRed, swatch.colorGreen,
                swatch.colorBlue, swatch.colorWhite);
        mColor = mTempColor.getColor();

        mSaturation = swatch.saturation;
        mBrightness = swatch.brightness;
        MethodCallLimiter.doWorkWithLimit(R.id.set_color_to_group, 500, false,
                mUpdateColorAndBrightnessMethodCallRunnable);
    }


    @Override
    public void onSwatchDelete(Swatch swatch, int position) {

    }

    /**
     * The center is in the parent's coordinates, including any translation, matching the pointer's
     * getX and getY.
     */
    private int getCenterX() {
        return (int) (mColorPaletteImageView.getX() + mColorPaletteImageView.getWidth() / 2);
    }

    private int getCenterY() {
        return (int) (mColorPaletteImageView.getY() + mColorPaletteImageView.getHeight() / 2);
    }


    /**
     * Saturation 75 gives white 0.25; the division is in floating point because mSaturation is a
     * float.
     */
    private void updateIlColor() {
        float white = 1 - mSaturation / 100;
        mTempColor.setColor(mColor, white);
        MethodCallLimiter.doWorkWithLimit(R.id.set_color_to_group, 500, false,
                mUpdateColorAndBrightnessMethodCallRunnable);
    }

    @Override
    public void onNext() {

        // Blocks moving on while the color is still white, unless white was picked from a swatch.
        if (Color.WHITE == mColor && !isWhiteSelected) {
            Toast.makeText(getActivity(), R.string.select_color, Toast.LENGTH_LONG).show();
            return ;
        }

        if (null != mListener) {
            mListener.onIntroductionScreenNextButton();
        }
    }

    /**
     * Compares squared distance with the squared radius, strictly; a point at (3,4) with center
     * (0,0) and radius 5 gives 25 < 25, which is false.
     */
    private boolean pointInsideCircle(int px, int py, int cx, int cy, float cr) {
        return (px - cx) * (px - cx) + (py - cy) * (py - cy) < cr * cr;
    }
}
