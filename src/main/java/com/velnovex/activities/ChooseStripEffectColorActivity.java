/*
 * Lets the user pick a color and edit one entry of a swatch list handed in through the launching
 * Intent, then returns the edited list as the activity result. Touching the palette image moves a
 * pointer and samples the pixel under the finger into mColor; updateIlColor then replaces that
 * color's HSV saturation with mSaturation. Taps and swipes on the circular thumb, which is taken
 * to sit at the screen center, step saturation or brightness by one within 1..100. Tapping a
 * recent swatch loads its values, and a later palette touch discards that selection. The Add,
 * Replace and Remove buttons post a delayed runnable that edits currentSwatchList and finishes
 * with RESULT_OK.
 */
package com.velnovex.activities;

import android.content.Intent;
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
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.velnovex.adapters.RecentSwatchAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.ParcelableUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;

/**
 * One onTouch handles both the palette image and the thumb, and the activity also receives taps
 * from the recent-swatch adapter.
 */
public class ChooseStripEffectColorActivity extends BaseActivity implements View.OnTouchListener, RecentSwatchAdapter.ViewHolder.SwatchClickedListener {


    @BindView(R.id.bottom_controls_layout)
    RelativeLayout bottomControlsLayout;
    @BindView(R.id.btn_add)
    CenteredLeftDrawableButton btnAdd;
    @BindView(R.id.btn_remove)
    CenteredLeftDrawableButton btnRemove;
    @BindView(R.id.btn_replace)
    CenteredLeftDrawableButton btnReplace;
    @BindView(R.id.buttons_layout)
    LinearLayout buttonsLayout;
    @BindView(R.id.color_palette_imageview)
    ImageView colorPaletteImageview;
    @BindView(R.id.color_pointer_imageview)
    ImageView colorPointerImageview;
    @BindView(R.id.recent_swatches_recycler_view)
    RecyclerView mRecentSwatchesRecyclerView;
    @BindView(R.id.root_view)
    RelativeLayout rootView;
    @BindView(R.id.seperator_view)
    LinearLayout seperatorView;
    @BindView(R.id.thumb_layout)
    RelativeLayout thumbLayout;
    @BindView(R.id.thumb_textview)
    TextView thumbTextview;
    @BindView(R.id.title_bar)
    LinearLayout titleBar;
    @BindView(R.id.title_textview)
    AppCompatTextView titleTextview;
    @BindView(R.id.type_itextview)
    TextView typeItextview;
    @BindView(R.id.up_button)
    ImageButton upButton;
    @BindView(R.id.white_layer_for_saturation)
    View whiteLayerForSaturation;
    /**
     * Scratch buffer reused by updateIlColor so each palette move does not allocate a new array.
     */
    private final float[] hsv = new float[3];
    /**
     * -1 means no padding was restored; initUI applies it only when it is 0 or more.
     */
    private int mTopPadding = -1;
    private View mBottomControlLayout;
    private View mThumbLayout;
    private ImageView mColorPaletteImageView;
    private TextView mThumbTextView;
    private TextView mTypeTextView;
    private ImageView mColorPointerView;
    private View mWhiteLayerForSaturation;
    /**
     * True shows only Add; false shows Replace and Remove plus the separator.
     */
    private boolean mShowAddInPlaceOfBottomBar = false;
    private View mSeperatorView;
    /**
     * These three runnables are posted with a delay on the pointer view by onViewClicked, and each
     * one ends by finishing the activity.
     */
    private Runnable mAddNewColorSwatchRunnable;
    private Runnable mUpdateColorSwatchRunnable;
    private Runnable mRemoveColorSwatchRunnable;


    private Runnable mUpdateBrightnessMethodCallRunnable;


    private RecentSwatchAdapter mRecentSwatchesAdapter;
    /**
     * Index of the entry to replace or remove, read from COLOR_POSITION with a default of 0; it is
     * checked against the list bounds before use.
     */
    private int colorPositionInList;
    /**
     * Stays null unless both list extras are present; the edit methods then skip the list and
     * return it as null.
     */
    private ArrayList<Swatch> currentSwatchList;
    /**
     * Both values stay within 1..100 and change only in steps of one through updateText.
     */
    private float mBrightness = 100.0f;
    private float mSaturation = 100.0f;

    private GestureDetector mGestureDetector;

    /**
     * Direction flags set by thumb taps and swipes and read by updateText on the next step.
     */
    private boolean mChangingSaturation = true;
    private boolean mIncrease = false;

    //Color
    private ILColor mTempColor = ILColor.whiteColor();

    /**
     * Minimum finger travel, in pixels, that counts as a swipe
     */
    private float SWIPE_THRESHOLD = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16, Resources
                    .getSystem().getDisplayMetrics());
    /**
     * ARGB color of the current pick; 0 is treated as not yet picked by setColorIfNotset.
     */
    private int mColor;
    /**
     * Horizontal uses 1 for left and 2 for right, vertical uses 3 for up and 4 for down; any other
     * value (0 at start, -1 or -2 after a release) means no direction yet.
     */
    private int mVerticalSwipe, mHorizontalSwipe;
    /**
     * Origin that swipe distance is measured from; it moves to the previous point whenever the
     * finger reverses.
     */
    private float mBaseX, mBaseY;
    private float mPreviousX, mPreviousY;

    /**
     * Set by a recent-swatch tap and cleared by updateIlColor; when non-null, add and replace
     * store it instead of building a new Swatch.
     */
    private Swatch selectedSwatch = null;

    /**
     * Deleting a recent swatch needs no action on this screen.
     */
    @Override
    public void onSwatchDelete(Swatch swatch, int position) {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onBluetoothEnabled() {

    }


    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onConfigurationUpdated() {

    }

    /**
     * Animates the view so its center sits on the thumb circle at an angle equal to the hue of
     * color, with 0 degrees at the top and angles running clockwise. For example, hue 90 gives sin
     * 1 and cos 0, so the point is radius pixels right of center; hue 180 puts it straight below.
     * The work waits for a global layout pass so that the thumb and view widths are measured, and
     * a null view is ignored.
     */
    private void adjustViewOnBorderOfThumbLayout(final ImageView view, final int color) {
        if (view == null) {
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // remove on global layout to prevent further calculations
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Integer division happens before the float conversion: a 301-pixel-wide
                        // thumb gives radius 150.
                        float radius = mThumbLayout.getWidth() / 2;

                        // The circle's center is the screen center stored in UiUtils, not the
                        // thumb's measured position.
                        int cx = UiUtils.sScreenWidth / 2;
                        int cy = UiUtils.sScreenHeight / 2;
                        float[] pickerHsvval = new float[3];
                        Color.colorToHSV(color, pickerHsvval);
                        double angle = pickerHsvval[0];
                        float x = (float) (cx + (Math.sin(Math.toRadians(angle)) * radius));
                        float y = (float) (cy - (Math.cos(Math.toRadians(angle)) * radius));
                        // Half the view's size is subtracted so that its center, not its top-left
                        // corner, lands on the computed point.
                        int viewCenterX = (int) (x - view.getWidth() / 2);
                        int viewCenterY = (int) (y - view.getHeight() / 2);
                        view.animate().x(viewCenterX).y(viewCenterY);

                    }
                }
        );

    }

    /**
     * Unlike saturation, brightness does not alter mColor here; the new value is shown and passed
     * on through MethodCallLimiter under the set_brightness_to_group key with a 500 argument.
     */
    private void updateBrightness() {

        mThumbTextView.setText(String.valueOf(mBrightness));
        mTypeTextView.setText(R.string.type_brightness);

        MethodCallLimiter.doWorkWithLimit(R.id.set_brightness_to_group, 500, false, mUpdateBrightnessMethodCallRunnable);
    }

    /**
     * Refreshes the label, fades the white overlay and rewrites mColor with the new saturation,
     * then copies the result into mTempColor.
     */
    private void updateSaturation() {


        mThumbTextView.setText(String.valueOf(mSaturation));
        mTypeTextView.setText(R.string.type_saturation);

        // The overlay gets lighter as saturation drops: 100 gives alpha 0 (invisible), 40 gives
        // 0.6, and the minimum of 1 gives 0.99.
        float alpha = 1 - (mSaturation / 100);
        if (alpha > 1) {
            alpha = 1;
        }
        mWhiteLayerForSaturation.setAlpha(alpha);
        // mColor must be sampled first, because updateIlColor keeps the hue of mColor and a value
        // of 0 would yield black.
        setColorIfNotset();

        updateIlColor();

        mTempColor.setColor(mColor);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores the adapter's current list back into SwatchManager, so the recents shown here
        // carry over to the next time the screen opens.
        SwatchManager.sharedManager().setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
        // Detaching the listener stops the adapter from calling back into this destroyed activity.
        mRecentSwatchesAdapter.setOnSwatchClickedListener(null);
        mAddNewColorSwatchRunnable = null;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-places the pointer from the hue of mColor each time the screen resumes; while mColor
        // is 0 the hue is 0, which puts the pointer at the top of the circle.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_strip_effect_color);
        // Binding must happen before initUI, which reads bound fields such as the recycler view,
        // the buttons and the title bar.
        ButterKnife.bind(this);


        // The runnables are created here, before any click can post them, and are reused for every
        // click.
        mAddNewColorSwatchRunnable = new Runnable() {
            @Override
            public void run() {
                addSwatchInList();
            }
        };

        mUpdateColorSwatchRunnable = new Runnable() {
            @Override
            public void run() {
                updateSwatchInList();
            }
        };

        mRemoveColorSwatchRunnable = new Runnable() {
            @Override
            public void run() {
                removeSwatchInList();
            }
        };


        initUI(savedInstanceState, rootView);


    }


    /**
     * Restores saved state, wires the touch handlers and the gesture detector, fills the recents
     * list and decides which buttons to show from the saved state and the Intent extras.
     */
    private void initUI(Bundle savedInstanceState, RelativeLayout rootView) {

        RelativeLayout root = rootView;


        FontUtil.overrideFonts(this, root);

        if (savedInstanceState != null) {
            mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
        }

        if (mTopPadding >= 0) {
            root.setPadding(root.getPaddingLeft(), mTopPadding, root.getPaddingRight(), root.getPaddingBottom());
        }

        // These lookups resolve the same views that ButterKnife already bound; other methods use
        // the m-prefixed copies.
        mWhiteLayerForSaturation = findViewById(R.id.white_layer_for_saturation);

        mBottomControlLayout = findViewById(R.id.bottom_controls_layout);

        mColorPointerView = (ImageView) findViewById(R.id.color_pointer_imageview);

        // The pointer is a colored circle whose diameter matches the edittext_min_height
        // dimension.
        int pointerSize = getResources().getDimensionPixelSize(R.dimen.edittext_min_height);

        Drawable drawable =
                getCircularDrawableForDraggedView(ContextCompat.getColor(root.getContext(), R.color.colorPointer), pointerSize);

        mColorPointerView.setImageDrawable(drawable);

        mThumbLayout = root.findViewById(R.id.thumb_layout);
        mThumbLayout.setOnTouchListener(this);


        mColorPaletteImageView = (ImageView) root.findViewById(R.id.color_palette_imageview);
        mColorPaletteImageView.setOnTouchListener(this);

        mThumbTextView = (TextView) root.findViewById(R.id.thumb_textview);
        mTypeTextView = (TextView) root.findViewById(R.id.type_itextview);


        // The horizontal recents list starts from the swatches held by SwatchManager, and taps on
        // it come back to onSwatchClick.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.requestSimpleAnimationsInNextLayout();
        mRecentSwatchesAdapter = new RecentSwatchAdapter(SwatchManager.sharedManager().getRecentSwatches());
        mRecentSwatchesAdapter.setOnSwatchClickedListener(this);
        mRecentSwatchesRecyclerView.setLayoutManager(layoutManager);
        mRecentSwatchesRecyclerView.setAdapter(mRecentSwatchesAdapter);

        mThumbTextView.setText(String.valueOf(mSaturation));
        mTypeTextView.setText(R.string.type_saturation);
        // The initial overlay is capped at 0.8 alpha: saturation 10 would give 0.9 and is limited
        // to 0.8. At the starting saturation of 100 the alpha is 0.
        float alpha = 1 - (mSaturation / 100);
        if (alpha > 0.8f) {
            alpha = 0.8f;
        }
        mWhiteLayerForSaturation.setAlpha(alpha);

        // Detects taps on the thumb; handleTouchControlThumb feeds it every event it accepts, so
        // taps work alongside swipe tracking.
        mGestureDetector = new GestureDetector(root.getContext().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            int[] location = new int[2];
            Point point = new Point();

            // Converts raw screen coordinates into coordinates relative to the view's top-left
            // corner. The same Point and location array are reused, so each call overwrites the
            // result of the previous one.
            protected Point getRelativePosition(View view, MotionEvent event) {

                view.getLocationOnScreen(location);

                float relX = event.getRawX() - location[0];
                float relY = event.getRawY() - location[1];

                point.x = (int) relX;
                point.y = (int) relY;

                return point;
            }

            /**
             * Taps on the left or right edge of the thumb change the saturation,
             * taps on the top or bottom edge change the brightness.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Point point = getRelativePosition(mThumbLayout, motionEvent);
                float x = point.x;
                float y = point.y;


                // The outer quarter of the thumb forms four edge zones. With a 200x200 thumb the
                // offset is 50: a tap at (20,100) is in the left zone and lowers saturation by
                // one, while a tap at (20,20) falls in a corner and a tap at (100,100) falls in
                // the middle, and neither of these does anything.
                int offset = mThumbLayout.getWidth() / 4;
                if (x < offset) {
                    // top left and bottom left


                    if (y > offset && y < mThumbLayout.getHeight() - offset) {
                        // left
                        mIncrease = false;
                        mChangingSaturation = true;
                        updateText();
                    }

                } else if (x > (mThumbLayout.getWidth() - offset)) {
                    // top right and bottom right


                    if (y > offset && y < mThumbLayout.getHeight() - offset) {
                        // right
                        mIncrease = true;
                        mChangingSaturation = true;
                        updateText();
                    }

                } else if (y < offset) {
                    // top left and top right


                    if (x > offset && x < mThumbLayout.getWidth() - offset) {
                        // top
                        mIncrease = true;
                        mChangingSaturation = false;
                        updateText();
                    }

                } else if (y > (mThumbLayout.getHeight() - offset)) {
                    // bottom left and bottom right

                    if (x > offset && x < mThumbLayout.getWidth() - offset) {
                        // bottom
                        mIncrease = false;
                        mChangingSaturation = false;
                        updateText();
                    }

                }


                // handleTouchControlThumb does not use this return value.
                return false;
            }
        });

        // At this point mColor is still 0, so the pointer starts at the top of the circle.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);

        mSeperatorView = root.findViewById(R.id.seperator_view);
        // The saved flag applies unless the Intent extras below set it again.
        if (savedInstanceState != null) {
            mShowAddInPlaceOfBottomBar = savedInstanceState.getBoolean("KEY_SHOW_DONE_BUTTON", false);
        }

        // Both effect_data and effect_data_list must be present; otherwise the list stays null and
        // only the saved or default mode applies.
        if ((getIntent() != null) &&
                (getIntent().hasExtra("effect_data") && getIntent().hasExtra("effect_data_list"))) {
            ServerEffectManager.sharedInstance().getEffectFor(getIntent().getStringExtra("effect_data"));
            // Callers passing both extras must also pass EFFECT_COLOR_TYPE, since its value is
            // compared without a null check. newColor selects Add mode; updateColor selects
            // Replace/Remove mode at COLOR_POSITION; any other value keeps the earlier mode.
            String newOrUpdate = getIntent().getStringExtra("EFFECT_COLOR_TYPE");


            currentSwatchList = ParcelableUtil.getListFromString(getIntent().getStringExtra("effect_data_list"), Swatch.class);
            if (newOrUpdate.equalsIgnoreCase("newColor")) {
                mShowAddInPlaceOfBottomBar = true;
            } else if (newOrUpdate.equalsIgnoreCase("updateColor")) {
                colorPositionInList = getIntent().getIntExtra("COLOR_POSITION", 0);
                mShowAddInPlaceOfBottomBar = false;
            }
        }

        // Add mode and edit mode never show their buttons together.
        if (mShowAddInPlaceOfBottomBar) {

            btnAdd.setVisibility(View.VISIBLE);
            btnReplace.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
        } else {
            btnAdd.setVisibility(View.GONE);
            btnReplace.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
            mSeperatorView.setVisibility(View.VISIBLE);

        }


    }


    /**
     * Setting the intrinsic size lets the ImageView measure the oval at sizeOfLayoutPx in both
     * directions.
     */
    private Drawable getCircularDrawableForDraggedView(int backgroundColor, int sizeOfLayoutPx) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(backgroundColor);
        oval.setIntrinsicWidth(sizeOfLayoutPx);
        oval.setIntrinsicHeight(sizeOfLayoutPx);
        return oval;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();

        // Events are sent to a handler chosen by the view id; touches on any other view are not
        // consumed.
        if (R.id.color_palette_imageview == id) {
            // palette touched
            return handleTouchForPalette(event);
        } else if (R.id.thumb_layout == id) {
            // control thumb touched
            return handleTouchControlThumb(event);

        }


        return false;
    }

    /**
     * Tracks a drag on the thumb as a sequence of one-unit saturation or brightness steps, using
     * whichever axis has moved further, and resets all tracking state on release or cancel.
     */
    private boolean handleTouchControlThumb(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {

            float radius = (mThumbLayout.getWidth() / 2);
            Rect rect = new Rect();
            mThumbLayout.getHitRect(rect);

            // The event coordinates are shifted by the thumb's left and top into its parent's
            // coordinates and then tested against the circle around the screen center. A down
            // press outside that circle is not consumed and records nothing.
            if (!pointInsideCircle((int) event.getX() + mThumbLayout.getLeft(),
                    (int) event.getY() + mThumbLayout.getTop(),
                    UiUtils.sScreenWidth / 2,
                    UiUtils.sScreenHeight / 2,

                    radius
            )) {
                return false;
            }
        }


        // Every accepted event also goes to the gesture detector, so a short tap on an edge zone
        // can step a value as well.
        mGestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                mBaseX = event.getX();
                mBaseY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                float x = event.getX();
                float y = event.getY();

                float distanceX = x - mBaseX;
                float distanceY = y - mBaseY;

                // After a reversal the base moves to the previous point, so distance counts only
                // the travel since the turn. Example: a press at x=100 and a move to 80 give state
                // 1 with distance -20; a further move to 90 flips the state to 2 with base 80 and
                // distance +10.
                if (mHorizontalSwipe == 1) {
                    if (x > mPreviousX) {
                        mHorizontalSwipe = 2;
                        mBaseX = mPreviousX;
                        distanceX = x - mBaseX;
                    }
                } else if (mHorizontalSwipe == 2) {
                    if (x < mPreviousX) {
                        mHorizontalSwipe = 1;
                        mBaseX = mPreviousX;
                        distanceX = x - mBaseX;
                    }
                } else {
                    // With no direction yet, the first move away from the base sets the direction.
                    if (x < mBaseX) {
                        mHorizontalSwipe = 1;
                    } else if (x > mBaseX) {
                        mHorizontalSwipe = 2;
                    }
                }

                // Same reversal logic for the vertical axis, with 3 for up and 4 for down.
                if (mVerticalSwipe == 3) {
                    if (y > mPreviousY) {
                        mVerticalSwipe = 4;
                        mBaseY = mPreviousY;
                        distanceY = y - mBaseY;
                    }
                } else if (mVerticalSwipe == 4) {
                    if (y < mPreviousY) {
                        mVerticalSwipe = 3;
                        mBaseY = mPreviousY;
                        distanceY = y - mBaseY;
                    }
                } else {
                    if (y < mBaseY) {
                        mVerticalSwipe = 3;
                    } else if (y > mBaseY) {
                        mVerticalSwipe = 4;
                    }
                }


                // The previous point is updated only after both axes have been compared against
                // it.
                mPreviousX = x;
                mPreviousY = y;

                // Only the dominant axis counts, and only beyond SWIPE_THRESHOLD (16 dp, which is
                // 16 px at density 1). The base is not reset after a step, so every further move
                // event past the threshold steps again: distances of 30 and then 32 px to the
                // right raise saturation twice.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > SWIPE_THRESHOLD) {
                        if (distanceX > 0) {
                            onRightSwipe();
                        } else {
                            onLeftSwipe();
                        }
                    }
                } else {
                    if (Math.abs(distanceY) > SWIPE_THRESHOLD) {
                        if (distanceY > 0) {
                            onDownSwipe();
                        } else {
                            onUpSwipe();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // -1 and -2 both mean no direction, so the next press starts direction detection
                // from scratch.
                mHorizontalSwipe = -1;
                mVerticalSwipe = -2;
                mBaseX = 0;
                mBaseY = 0;
                mPreviousX = 0;
                mPreviousY = 0;
                break;

            default:
                // Any other action, such as a secondary pointer, is reported as not handled.
                return false;
        }

        return true;
    }


    /**
     * Screen y grows downward, so an up swipe (negative distanceY) raises brightness and a down
     * swipe lowers it.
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


    /**
     * Horizontal swipes change saturation: left lowers it and right raises it.
     */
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

    /**
     * Changes the selected value by one within 1..100 and refreshes only if it actually changed.
     * Saturation at 100 with increase set, or at 1 with decrease set, leaves everything as it is.
     */
    private void updateText() {
        boolean shouldUpdate = false;


        if (mChangingSaturation) {
            if (mIncrease) {


                if (mSaturation < 100) {
                    shouldUpdate = true;
                    mSaturation++;
                }
            } else {
                if (mSaturation > 1) {
                    shouldUpdate = true;
                    mSaturation--;
                }
            }

        } else {

            if (mIncrease) {
                if (mBrightness < 100) {
                    shouldUpdate = true;
                    mBrightness++;
                }
            } else {
                if (mBrightness > 1) {
                    shouldUpdate = true;
                    mBrightness--;
                }

            }
        }


        if (shouldUpdate) {
            if (mChangingSaturation) {
                Log.i("ColorsFragment", "Updating saturuation: " + mSaturation);
                updateSaturation();
            } else {
                Log.i("ColorsFragment", "Updating brightness: " + mBrightness);
                updateBrightness();
            }
        }
    }


    /**
     * Always consumes palette touches. Down hides the title bar and other controls and moves the
     * pointer without sampling. Move drags the pointer and resamples the color. Up or cancel
     * restores the controls, pushes the pointer out of the thumb circle if it ended inside it, and
     * samples the final position.
     */
    private boolean handleTouchForPalette(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            titleBar.setVisibility(View.GONE);
            hideTitlebar();
            hideOtherControls();
            moveView(mColorPointerView, event.getX(), event.getY());
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            titleBar.setVisibility(View.VISIBLE);
            showTitlebar();
            showOtherControls();
            // This is the one-argument overload, which moves the pointer radially instead of
            // placing it by hue.
            adjustViewOnBorderOfThumbLayout(mColorPointerView);
            // The color is taken from where the finger lifted, not from where the pointer was
            // moved.
            mColor = getColorFromPalette(event);
            updateIlColor();
        } else if (MotionEvent.ACTION_MOVE == action) {
            moveView(mColorPointerView, event.getX(), event.getY());
            mColor = getColorFromPalette(event);
            updateIlColor();
        }
        return true;
    }

    public void hideTitlebar() {

        // Slides the title bar up by its own height; showTitlebar animates it back to zero
        // translation.
        titleBar.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(-titleBar.getHeight());

    }

    public void showTitlebar() {

        titleBar.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(0);

    }


    private void hideOtherControls() {

        // While the finger is on the palette, the bottom controls slide down out of view and the
        // thumb shrinks to a quarter of its size; showOtherControls reverses both.
        mBottomControlLayout.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(mBottomControlLayout.getHeight());
        mThumbLayout.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(0.25f).scaleY(0.25f);
    }

    private void showOtherControls() {
        mBottomControlLayout.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(0);
        mThumbLayout.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(1).scaleY(1);
    }

    /**
     * Maps a touch in the palette view to a bitmap pixel. The drawable's bounds origin is
     * subtracted, the result is scaled by the intrinsic-to-drawn size ratio, and the index is
     * clamped into the bitmap. The palette drawable must be a BitmapDrawable with non-empty
     * bounds.
     */
    private int getColorFromPalette(MotionEvent event) {

        // Calculating the position and converting into color if possible


        BitmapDrawable colorDrawable = (BitmapDrawable) mColorPaletteImageView.getDrawable();
        Bitmap bitmapDrawable = colorDrawable.getBitmap();


        Rect bounds = colorDrawable.getBounds();
        int normalHeight = colorDrawable.getIntrinsicHeight();
        int normalWidth = colorDrawable.getIntrinsicWidth();
        int currentHeight = bounds.height();
        int currentWidth = bounds.width();
        // Example: intrinsic width 500 drawn 1000 wide gives a factor of 0.5, so a touch at x=600
        // with bounds.left 0 reads bitmap column 300.
        float heightScaleFactor = ((float) normalHeight / currentHeight);
        float widthScaleFactor = ((float) normalWidth / currentWidth);

        int colorX = (int) event.getX() - bounds.left;
        int colorY = (int) event.getY() - bounds.top;
        int xpos = (int) (colorX * widthScaleFactor);
        int ypos = (int) (colorY * heightScaleFactor);

        // Clamping keeps getPixel within range for touches outside the image: x=-10 reads column
        // 0, and anything past the right edge reads the last column.
        if (xpos < 0) {
            xpos = 0;
        }
        if (ypos < 0) {
            ypos = 0;
        }

        if (xpos >= bitmapDrawable.getWidth()) {
            xpos = bitmapDrawable.getWidth() - 1;
        }

        if (ypos >= bitmapDrawable.getHeight()) {
            ypos = bitmapDrawable.getHeight() - 1;
        }


        return bitmapDrawable.getPixel(xpos, ypos);
    }

    /**
     * When the pointer's center lies inside the thumb circle, animates it outward along the line
     * from the circle's center to the border; a pointer already outside stays where it is.
     */
    private void adjustViewOnBorderOfThumbLayout(final ImageView view) {
        float radius = mThumbLayout.getWidth() / 2;

        Rect vRect = new Rect();
        view.getHitRect(vRect);

        int currentViewCx = (int) (view.getX() + vRect.width() / 2);
        int currentViewCy = (int) (view.getY() + vRect.height() / 2);

        int cx = UiUtils.sScreenWidth / 2;
        int cy = UiUtils.sScreenHeight / 2;

        // only a pointer inside the thumb circle is pushed out to its border
        if (!pointInsideCircle(currentViewCx, currentViewCy, cx, cy, radius)) {
            return;
        }


        // atan2 takes the vector from the pointer to the center, and subtracting 90 degrees
        // converts it to the sin/cos convention used below. For a pointer right of center,
        // atan2(0, negative) gives 180, then 90, which places it at cx + radius. For a pointer
        // above center, 90 becomes 0, which places it at cy - radius.
        double atan = Math.atan2(cy - currentViewCy, cx - currentViewCx);
        float angle = (float) Math.toDegrees(atan);
        angle = angle - 90f;

        double diffX = (Math.sin(Math.toRadians(angle)) * radius);
        double diffY = (Math.cos(Math.toRadians(angle)) * radius);

        float x = (float) (cx + diffX);
        float y = (float) (cy - diffY);


        int viewCenterX = (int) (x - vRect.width() / 2);
        int viewCenterY = (int) (y - vRect.height() / 2);

        view.animate().x(viewCenterX).y(viewCenterY);

    }

    /**
     * Centers the view on (x, y); callers pass the palette's event coordinates, which are applied
     * as the view's position inside its parent.
     */
    private void moveView(View view, float x, float y) {
        view.setX(x - view.getWidth() / 2);
        view.setY(y - view.getHeight() / 2);
    }


    /**
     * Keeps the hue and value of mColor and replaces its saturation with mSaturation / 100;
     * brightness is not applied here. Example: pure red with mSaturation 50 becomes HSV (0, 0.5,
     * 1), which is about #FF8080.
     */
    private void updateIlColor() {
        Color.colorToHSV(mColor, hsv);

        // saturation must be setted as per mSaturation

        float saturationFactor = mSaturation / 100.0f;

        hsv[1] = saturationFactor;

        mColor = Color.HSVToColor(hsv);


        // Any new pick discards the recent-swatch selection, so add and replace then build a
        // Swatch from the current values.
        selectedSwatch = null;

    }


    @OnClick({R.id.btn_replace, R.id.btn_add, R.id.btn_remove, R.id.up_button})
    public void onViewClicked(View view) {
        // Each action runs one second later on the pointer view's handler. Removing any pending
        // copy first means repeated taps within that second restart the delay and still run the
        // action only once.
        switch (view.getId()) {

            case R.id.btn_replace:
                mColorPointerView.removeCallbacks(mUpdateColorSwatchRunnable);
                mColorPointerView.postDelayed(mUpdateColorSwatchRunnable, 1000);
                break;
            case R.id.btn_add:
                mColorPointerView.removeCallbacks(mAddNewColorSwatchRunnable);
                mColorPointerView.postDelayed(mAddNewColorSwatchRunnable, 1000);
                break;
            case R.id.btn_remove:
                mColorPointerView.removeCallbacks(mRemoveColorSwatchRunnable);
                mColorPointerView.postDelayed(mRemoveColorSwatchRunnable, 1000);
                break;
            case R.id.up_button:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Appends the selected recent swatch, or a new Swatch built from the current color, saturation
     * and brightness. The activity finishes even when there is no list.
     */
    private void addSwatchInList() {
        if (currentSwatchList != null) {
            if (selectedSwatch != null) {
                currentSwatchList.add(selectedSwatch);
            } else {
                currentSwatchList.add(new Swatch(mColor, mSaturation, mBrightness));
            }
        }

        setResultAndFinishActivity();
    }


    /**
     * Samples a color only while mColor is 0. It builds a synthetic down event at the pointer
     * view's x and y, which is its top-left corner, and reads the palette there.
     */
    private void setColorIfNotset() {
        long myDownTime = SystemClock.uptimeMillis();
        long myEventTime = SystemClock.uptimeMillis() + 100;
        if (mColor == 0) {
            MotionEvent event = MotionEvent.obtain(myDownTime, myEventTime, MotionEvent.ACTION_DOWN, mColorPointerView.getX(), mColorPointerView.getY(), 0);
            mColor = getColorFromPalette(event);
        }
    }

    /**
     * Replaces the entry at colorPositionInList by removing it and inserting at the same index, so
     * the list order and size stay the same. With 3 entries, position 1 is swapped in place, while
     * position 3 leaves the list unchanged; the activity finishes in both cases.
     */
    private void updateSwatchInList() {
        if (colorPositionInList >= 0) {
            if (currentSwatchList != null) {
                if (colorPositionInList < currentSwatchList.size()) {
                    Log.i("COLOR", "old: " + mColor);
                    setColorIfNotset();

                    currentSwatchList.remove(colorPositionInList);
                    Log.i("COLOR", "new" + mColor);

                    if (selectedSwatch != null) {
                        currentSwatchList.add(colorPositionInList, selectedSwatch);
                    } else {
                        currentSwatchList.add(colorPositionInList, new Swatch(mColor, mSaturation, mBrightness));
                    }
                }
            }
        }
        setResultAndFinishActivity();
    }

    /**
     * Removes the entry only when the position is within bounds; the activity finishes in every
     * case.
     */
    private void removeSwatchInList() {
        if (colorPositionInList >= 0) {
            if (currentSwatchList != null) {
                if (colorPositionInList < currentSwatchList.size()) {

                    currentSwatchList.remove(colorPositionInList);
                }
            }
        }
        setResultAndFinishActivity();
    }

    /**
     * Returns the list as a JSON string under the same effect_data_list key it arrived on, or
     * passes null through when no list was given.
     */
    private void setResultAndFinishActivity() {
        Intent outData = new Intent();
        outData.putExtra("effect_data_list", ParcelableUtil.getJsonStringFromList(currentSwatchList));
        setResult(RESULT_OK, outData);
        finish();
    }


    /**
     * Handles a recent-swatch tap in three cases. A white swatch copies its values without moving
     * the pointer or refreshing the display. A swatch with any nonzero white, red, green or blue
     * channel only rebuilds mTempColor and leaves mColor unchanged. Any other swatch copies its
     * values, reapplies saturation, refreshes the current control and moves the pointer to its
     * hue.
     */
    @Override
    public void onSwatchClick(Swatch swatch, int position) {
        selectedSwatch = swatch;

        if (swatch.color == Color.WHITE) {
            mColor = swatch.color;
            mSaturation = swatch.saturation;
            mBrightness = swatch.brightness;
        } else {
            if (swatch.colorWhite != 0 ||
                    swatch.colorRed != 0 ||
                    swatch.colorGreen != 0 ||
                    swatch.colorBlue != 0) {
                mTempColor = new ILColor(swatch.colorRed, swatch.colorGreen, swatch.colorBlue, swatch.colorWhite);

            } else {
                mColor = swatch.color;
                mSaturation = swatch.saturation;
                mBrightness = swatch.brightness;

                // updateIlColor clears selectedSwatch again in this branch, so add or replace will
                // build a new Swatch from the copied values.
                updateIlColor();

                if (mChangingSaturation) {
                    updateSaturation();
                } else {
                    updateBrightness();
                }

                // Uses the same hue-to-circle placement as adjustViewOnBorderOfThumbLayout(view,
                // color), but applies it immediately instead of waiting for layout.
                float[] pickerHsvval = new float[3];
                Color.colorToHSV(mColor, pickerHsvval);
                int cx = UiUtils.sScreenWidth / 2;
                int cy = UiUtils.sScreenHeight / 2;
                float radius = mThumbLayout.getWidth() / 2;
                double angle = pickerHsvval[0];
                float x = (float) (cx + (Math.sin(Math.toRadians(angle)) * radius));
                float y = (float) (cy - (Math.cos(Math.toRadians(angle)) * radius));
                int viewCenterX = (int) (x - mColorPointerView.getWidth() / 2);
                int viewCenterY = (int) (y - mColorPointerView.getHeight() / 2);
                mColorPointerView.animate().x(viewCenterX).y(viewCenterY);
            }
        }
    }


    /**
     * Compares squared distance against squared radius to avoid a square root; points exactly on
     * the border count as outside. Example: with center (500,800) and radius 150, the point
     * (600,900) gives 20000, which is less than 22500, so it is inside.
     */
    private boolean pointInsideCircle(int x, int y, int cx, int cy, float radius) {
        float square_dist = (cx - x) * (cx - x) + (cy - y) * (cy - y);
        return square_dist < radius * radius;
    }


}
