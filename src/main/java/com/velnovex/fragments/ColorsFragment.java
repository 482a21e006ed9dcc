/*
 * Lets the user pick a light color on a circular palette and step brightness and saturation on a
 * round thumb control, then sends the result to the current VelnovexWrapper. Palette touches move
 * a pointer and sample the bitmap pixel under it into mColor; on release the pointer snaps onto a
 * ring whose radius is half the thumb width. Swipes and edge taps on the thumb step mBrightness or
 * mSaturation within 1 to 100. Each change goes through updateIlColor or updateBrightness, which
 * fold saturation into the shared ILColor mTempColor and hand a runnable to MethodCallLimiter;
 * that runnable queues changeColorWithBrightness or changeBrightness on
 * CommandDispatcherHandlerThread. Recent swatches are loaded from and saved back to SwatchManager,
 * and a swatch click restores color, saturation and pointer position.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.adapters.RecentSwatchAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Color wheel with a thumb control for the brightness and saturation of the current VelnovexWrapper.
 * With no wrapper, every change is written as the default color for all groups through
 * BulbManager.
 */
public class ColorsFragment extends ConfigurationChangeObserverFragment
        implements TitleProvider,
                   View.OnTouchListener, View.OnClickListener,
                   RecentSwatchAdapter.ViewHolder.SwatchClickedListener, YesNoDialog.OnButtonClickistener, SelectableFragment,
                   SelectGroupFragment.OnSelectGroupInteractionListener {
    /**
     * Host activity, set in attachListener and cleared in onDetach; palette touches call it to
     * hide and show the title bar, so they need an attached host.
     */
    private OnColorsInteractionListener mListener;

    private CenteredLeftDrawableButton mAddToFavoriteButton;
    private CenteredLeftDrawableButton mSetDefaultButton;
    private CenteredLeftDrawableButton mDoneButton;
    /**
     * Opaque ARGB color last taken from the palette, a swatch or the wrapper; its hue places the
     * pointer on the ring, and updateIlColor combines it with saturation.
     */
    private int mColor;
    private ImageView mColorPaletteImageView;
    private ImageView mColorPointerView;
    private TextView mThumbTextView;
    private View mThumbLayout;
    private View mSeperatorView;
    private View mSeperatorViewTwo;
    private TextView mTypeTextView;
    private GestureDetector mGestureDetector;
    private View mBottomControlLayout;
    /**
     * Top padding for the root view; -1 means none. It survives recreation through
     * onSaveInstanceState and is applied in onCreateView or right away by addTopPadding.
     */
    private int mTopPadding = -1;
    /**
     * Once set, the Done button replaces the bottom bar, including after recreation, because the
     * flag is saved and reapplied in onCreateView.
     */
    private boolean mShowDoneInPlaceOfBottomBar = false;
    /**
     * Both values are percentages kept in 1..100 by updateText; they start at 100 and are divided
     * by 100 before being sent to devices.
     */
    private float mBrightness = 100;
    private float mSaturation = 100;
    /**
     * Picks which value the thumb shows and which one updateText steps: true for saturation
     * (horizontal gestures), false for brightness (vertical gestures).
     */
    private boolean mChangingSaturation = false;
    /**
     * Step direction for the next updateText call, set by every swipe and edge tap just before it
     * calls updateText.
     */
    private boolean mIncrease = false;

    /**
     * Direction codes stored in mHorizontalSwipe and mVerticalSwipe. The reset values -1 and -2
     * and the initial 0 match none of them, so a new gesture starts undecided.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int UP = 3;
    private static final int DOWN = 4;

    // nominal distance range to detect a swipe
    private float SWIPE_THRESHOLD = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            Resources.getSystem().getDisplayMetrics());

    /**
     * Direction of the current horizontal and vertical run of move events; a reversal rebases the
     * run at the previous position.
     */
    private int mHorizontalSwipe;
    private int mVerticalSwipe;
    /**
     * Origin of the current direction run; the distance from it is compared with SWIPE_THRESHOLD
     * on each move event.
     */
    private float mBaseX;
    private float mBaseY;
    /**
     * Position of the previous move event, used to detect a reversal and to rebase the run there.
     */
    private float mPreviousX;
    private float mPreviousY;

    private RecentSwatchAdapter mRecentSwatchesAdapter;
    private RecyclerView mRecentSwatchesRecyclerView;
    /**
     * Created in onCreate and nulled in onDestroy. The MethodCall runnables are what
     * MethodCallLimiter receives; each one only forwards the matching plain runnable to
     * CommandDispatcherHandlerThread.
     */
    private Runnable mAddNewColorSwatchRunnable;
    private Runnable mUpdateBrightnessMethodCallRunnable;
    private Runnable mUpdateColorAndBrightnessMethodCallRunnable;
    private Runnable mUpdateBrightnessRunnable;
    private Runnable mUpdateColorAndBrightnessRunnable;
    private View mWhiteLayerForSaturation;
    /**
     * The color actually sent to devices. It is created once, in setVelnovexWrapper or replaced by
     * a swatch click, then changed in place by setColor, so callers see its latest channels.
     */
    private ILColor mTempColor;
    /**
     * Adapter position the user asked to delete, kept until the confirmation dialog reports back
     * through onNoClick.
     */
    private int deletedSwatchPos = -1;

    private VelnovexWrapper mWrapper;
    private CenteredLeftDrawableButton mAddSwatchButton;

    /**
     * Creates the fragment with an empty argument bundle; the starting color comes from the host's
     * wrapper on attach.
     */
    public static ColorsFragment newInstance() {
        ColorsFragment fragment = new ColorsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the given color under "ARGS_ID" in the fragment arguments.
     */
    public static ColorsFragment newInstance(int turnOnColor) {
        ColorsFragment fragment = new ColorsFragment();
        Bundle args = new Bundle();
        args.putInt("ARGS_ID", turnOnColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the padding first so onCreateView can apply it when the view does not exist yet; if
     * the view exists, it is padded now.
     */
    public void addTopPadding(int topPadding) {
        mTopPadding = topPadding;
        View view = getView();
        if (view == null)
            return;
        view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Override
    public void onConfigurationUpdated() {

    }

    @Override
    public void onStatesUpdated() {
        Log.d("ColorsFragment", "onStatesUpdated");
    }

    /**
     * Places the pointer on the ring for mColor's hue again; the listener waits for the next
     * layout, so sizes are known by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);
    }

    /**
     * Loads color, saturation and brightness from the wrapper into the fields, then refreshes the
     * thumb texts if the view exists. With no wrapper, the color falls back to red, but only when
     * mTempColor has not been created yet.
     */
    public void setVelnovexWrapper(VelnovexWrapper obj) {
        Log.d("ColorsFragment", "setVelnovexWrapper");
        mWrapper = obj;
                        // mTempColor is created only when null, so repeated calls, such as from
                        // onSelected or both onAttach overloads, keep the same instance that
                        // swatch clicks and palette touches update.
                        if (mWrapper == null) {
                            if (mTempColor == null) {
                                mTempColor = new ILColor(Color.RED);
                                mColor = mTempColor.getColor();
                            }
                        } else {
                            // A wrapper without a color counts as white, and saturation is left
                            // unchanged.
                            if (mWrapper.getColor() == null) {
                                mColor = Color.WHITE;
                            } else {
                                // Color.WHITE is -1 as an int, so pure white forces full
                                // saturation. Otherwise saturation is taken from the white
                                // channel: white 0.3 gives (1 - 0.3) * 100 = 70.
                                mColor = new ILColor(mWrapper.getColor()).getColor();
                                if (mColor == -1)
                                    mSaturation = 100;
                                else
                                    mSaturation = (int) ((1 - mWrapper.getColor().white) * 100);
                            }
                            if (mTempColor == null) {
                                mTempColor = new ILColor(mColor);
                            }
                        }

        // Device brightness is a fraction, so 0.42 becomes 42; anything above 1 is capped to 100
        // on the next line.
        if (mWrapper != null)
            mBrightness = (int)(((mWrapper).getBrightness() * 100));
        if (mBrightness > 100)
            mBrightness = 100;
        // Before onCreateView the text and overlay views are null, so only the fields are updated
        // here.
        if (getView() == null)
            return;
        // Only the value the thumb currently shows is redrawn; the white overlay is refreshed only
        // in saturation mode.
        if (mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mSaturation));
            mTypeTextView.setText(R.string.type_saturation);
            // The white overlay fades the palette as saturation drops: saturation 40 gives alpha
            // 0.6. It is capped at 0.8 so the palette never disappears.
            float alpha = 1 - mSaturation / 100;
            if (alpha > 0.8) {
                alpha = 0.8f;
            }
            mWhiteLayerForSaturation.setAlpha(alpha);
            mTempColor.setColor(mColor);
        } else {
            mThumbTextView.setText(String.valueOf((int) mBrightness));
            mTypeTextView.setText(R.string.type_brightness);
        }
    }

    /**
     * Places the pointer on the ring at the hue of the given color once the next global layout has
     * run, when the thumb and palette widths are known; a null view, such as before onCreateView,
     * does nothing.
     */
    private void adjustViewOnBorderOfThumbLayout(final ImageView view, final int color) {
        if (view == null)
            return;
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each registration moves the pointer only
                // once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Ring radius is half the thumb layout width, centered on the palette center.
                int r = mThumbLayout.getWidth() / 2;

                int centerScreenX = getCenterX();
                int centerScreenY = getCenterY();

                float[] hsl = new float[3];
                Color.colorToHSV(color, hsl);
                // Hue 0 is at the top and increases clockwise. For hue 0, cx is the center and cy
                // is centerY - r; for hue 90, sin gives 1 and cos gives 0, so the pointer goes to
                // centerX + r on the center line. The pointer's own half size is then subtracted
                // so its center lands on the ring.
                double radius = Math.toRadians((hsl[0]));
                double dy = Math.sin(radius) * r;
                float cy = (float) (centerScreenY - Math.cos(radius) * r);
                float cx = (float) (centerScreenX + dy);
                int x = (int) (cx - view.getWidth() / 2);
                int y = (int) (cy - view.getHeight() / 2);
                view.animate().x(x).y(y);
            }
        });
    }

    public ColorsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
        // Adds the current color as a swatch when the add button's delayed post fires, so it reads
        // mColor, mSaturation and mBrightness as they are at that moment; the new list is then
        // stored in SwatchManager.
        mAddNewColorSwatchRunnable = new Runnable() {

            @Override
            public void run() {
                mRecentSwatchesRecyclerView.scrollToPosition(mRecentSwatchesAdapter.getItemCount());
                mRecentSwatchesAdapter.addSwatch(mColor, mSaturation, mBrightness);
                SwatchManager.sharedManager().setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
            }
        };
        mUpdateBrightnessRunnable = new Runnable() {

            @Override
            public void run() {
                changeBrightness();
            }
        };

        // These wrappers run on the thread that calls MethodCallLimiter and only pass the real
        // work to CommandDispatcherHandlerThread, so device commands are not sent from the caller.
        mUpdateBrightnessMethodCallRunnable = new Runnable() {

            @Override
            public void run() {
                CommandDispatcherHandlerThread.sharedInstance()
                        .sendCommand(mUpdateBrightnessRunnable);
            }
        };
        mUpdateColorAndBrightnessRunnable = new Runnable() {

            @Override
            public void run() {
                changeColorWithBrightness();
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
     * Refreshes the brightness text unless the thumb shows saturation, then passes the send
     * runnable to MethodCallLimiter with the R.id.set_brightness_to_group key, a value of 500 and
     * false.
     */
    private void updateBrightness() {
        if (!mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mBrightness));
            mTypeTextView.setText(R.string.type_brightness);
        }
        MethodCallLimiter.doWorkWithLimit(R.id.set_brightness_to_group,
                500,
                false, mUpdateBrightnessMethodCallRunnable);
    }

    /**
     * Shows the new saturation, fades the palette with the white overlay, and sends the color
     * through updateIlColor, because saturation is stored in the ILColor's white channel.
     */
    private void updateSaturation() {
        if (mChangingSaturation) {
            mThumbTextView.setText(String.valueOf((int) mSaturation));
            mTypeTextView.setText(R.string.type_saturation);
        }
        // Unlike the 0.8 cap in onCreateView and setVelnovexWrapper, alpha here reaches 0.99 when
        // saturation is 1.
        float alpha = (1 - mSaturation / 100);
        if (alpha > 1)
            alpha = 1;
        mWhiteLayerForSaturation.setAlpha(alpha);
        updateIlColor();
    }

    /**
     * Drops the runnables created in onCreate once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAddNewColorSwatchRunnable = null;
        mUpdateBrightnessMethodCallRunnable = null;
        mUpdateColorAndBrightnessMethodCallRunnable = null;
        mUpdateBrightnessRunnable = null;
        mUpdateColorAndBrightnessRunnable = null;
    }

    /**
     * Inflates the layout, restores saved padding and Done mode, builds the swatch list from
     * SwatchManager, wires touch and click listeners, and sets the thumb to show brightness. It
     * then places the pointer for the current mColor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_colors, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);
        // Saved padding is applied only if it is not negative; -1 means none was ever set.
        if (savedInstanceState != null) {
            mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
        }
        if (mTopPadding >= 0) {
            rootView.setPadding(rootView.getPaddingLeft(),
                    mTopPadding,
                    rootView.getPaddingRight(),
                    rootView.getPaddingBottom());
        }

        mWhiteLayerForSaturation = rootView.findViewById(R.id.white_layer_for_saturation);

        mBottomControlLayout = rootView.findViewById(R.id.bottom_controls_layout);

        mRecentSwatchesRecyclerView = (RecyclerView)rootView.findViewById(R.id.recent_colors_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.requestSimpleAnimationsInNextLayout();
        // The adapter starts from SwatchManager's stored list, which onDestroyView and each add or
        // delete write back.
        mRecentSwatchesAdapter = new RecentSwatchAdapter(SwatchManager.sharedManager().getRecentSwatches(),
                true);
        mRecentSwatchesAdapter.setOnSwatchClickedListener(this);
        mRecentSwatchesRecyclerView.setLayoutManager(layoutManager);
        mRecentSwatchesRecyclerView.setAdapter(mRecentSwatchesAdapter);


        mColorPointerView = (ImageView) rootView.findViewById(R.id.color_pointer_imageview);
        // The pointer is an oval whose intrinsic width and height both come from the
        // edittext_min_height dimension.
        int pointerRadius = rootView.getContext().getResources().getDimensionPixelSize(R.dimen.edittext_min_height);
        Drawable drawable = getCircularDrawableForDraggedView(ContextCompat.getColor(rootView.getContext(), R.color.colorPointer), pointerRadius);
        mColorPointerView.setImageDrawable(drawable);
        mAddToFavoriteButton = (CenteredLeftDrawableButton) rootView.findViewById(R.id.add_to_favorite_button);
        mSetDefaultButton = (CenteredLeftDrawableButton) rootView.findViewById(R.id.set_default_button);
        mSetDefaultButton.setOnClickListener(this);
        mAddSwatchButton = (CenteredLeftDrawableButton) rootView.findViewById(R.id.add_swatch_button);
        mAddSwatchButton.setOnClickListener(this);
        mThumbLayout = rootView.findViewById(R.id.thumb_layout);
        mThumbLayout.setOnTouchListener(this);
        mColorPaletteImageView = (ImageView)rootView.findViewById(R.id.color_palette_imageview);
        mColorPaletteImageView.setOnTouchListener(this);
        mThumbTextView = (TextView) rootView.findViewById(R.id.thumb_textview);
        mTypeTextView = (TextView) rootView.findViewById(R.id.type_itextview);

        mThumbTextView.setText(String.valueOf((int) mBrightness));
        mTypeTextView.setText(R.string.type_brightness);
        // The overlay starts from the current saturation with the same 0.8 cap as
        // setVelnovexWrapper.
        float alpha = 1 - mSaturation / 100;
        if (alpha > 0.8) {
            alpha = 0.8f;
        }
        mWhiteLayerForSaturation.setAlpha(alpha);

        // Detects single taps on the thumb alongside the manual swipe tracking in
        // handleTouchControlThumb, which passes every thumb event to it first.
        mGestureDetector = new GestureDetector(rootView.getContext().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

            int[] tempLocation = new int[2];
            Point tempPoint = new Point();
            // Converts raw screen coordinates into coordinates relative to the view. It reuses one
            // array and one Point, so the result is valid only until the next call.
            protected Point getRelativePosition(View v, MotionEvent e) {
                v.getLocationOnScreen(tempLocation);
                float x = e.getRawX();
                float y = e.getRawY();
                float relX = x - tempLocation[0];
                float relY = y - tempLocation[1];
                tempPoint.x = (int)relX;
                tempPoint.y = (int)relY;
                return tempPoint;
            }

            // Taps on the thumb's edge bands step by 5: left and right bands change saturation,
            // top and bottom bands change brightness. Taps in the corners or the middle do
            // nothing.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Point point = getRelativePosition(mThumbLayout, e);
                float x = point.x;
                float y = point.y;
                // The band is a quarter of the thumb width. For a 400 px thumb it is 100 px, so a
                // tap at (50, 200) lies in the left band and lowers saturation by 5.
                int borderWidth = mThumbLayout.getWidth() / 4;
                if (x < borderWidth) {

                    if (y > borderWidth && y < (mThumbLayout.getHeight() - borderWidth)) {
                        mIncrease = false;
                        mChangingSaturation = true;
                        updateText(5);
                    }
                } else if (x > mThumbLayout.getWidth() - borderWidth) {

                    if (y > borderWidth && y < (mThumbLayout.getHeight() - borderWidth)) {
                        mIncrease = true;
                        mChangingSaturation = true;
                        updateText(5);
                    }
                } else if (y < borderWidth) {

                    if (x > borderWidth && x < (mThumbLayout.getWidth() - borderWidth)) {
                        mIncrease = true;
                        mChangingSaturation = false;
                        updateText(5);
                    }
                } else if (y > mThumbLayout.getHeight() - borderWidth) {

                    if (x > borderWidth && x < (mThumbLayout.getWidth() - borderWidth)) {
                        mIncrease = false;
                        mChangingSaturation = false;
                        updateText(5);
                    }
                }
                // Returns false; the result is ignored because handleTouchControlThumb returns its
                // own value.
                return false;
            }
        });
        // Places the pointer for the starting color once the layout is measured.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);

        mDoneButton = (CenteredLeftDrawableButton) rootView.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);
        mSeperatorView = rootView.findViewById(R.id.seperator_view);
        mSeperatorViewTwo = rootView.findViewById(R.id.seperator_view_two);

        // Done mode is restored before toggleBottomButtons runs, and showDoneInPlaceOfBottomBar is
        // applied after it, so Done mode hides whatever the host-specific layout made visible.
        if (savedInstanceState != null) {
            mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean("KEY_SHOW_DONE_BUTTON", false);
        }
        // Button visibility depends on the host activity, so it is set here each time a view is
        // created.
        toggleBottomButtons();
        if (mShowDoneInPlaceOfBottomBar)
            showDoneInPlaceOfBottomBar();
        return rootView;
    }

    /**
     * Picks the bottom buttons for the host activity. SearchNewVelnovexActivity keeps the layout as
     * inflated.
     */
    private void toggleBottomButtons() {
        // An empty branch leaves the inflated visibility as it is.
        if (getActivity() instanceof SearchNewVelnovexActivity) {

        } else if (getActivity() instanceof NetworkControlDetailActivity) {
            // Relies on an VelnovexGroup wrapping a Group. Only a non-virtual group gets the button,
            // relabelled as "next".
            if (mWrapper instanceof VelnovexGroup && !((Group) mWrapper.getWrappedObject()).getIsVirtual()) {
                mSetDefaultButton.setVisibility(View.VISIBLE);
                mSeperatorViewTwo.setVisibility(View.VISIBLE);
                mSetDefaultButton.setText(getString(R.string.button_next));
            } else {
                mSetDefaultButton.setVisibility(View.GONE);
                mSeperatorViewTwo.setVisibility(View.GONE);
            }
            mSeperatorView.setVisibility(View.GONE);
            mAddSwatchButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.GONE);
        } else {
            // Only this branch attaches the favorite button's click listener; the other hosts hide
            // that button.
            mSeperatorViewTwo.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setOnClickListener(this);
        }
    }

    /**
     * The flag is set before the null check, so a call made before the view exists still takes
     * effect in onCreateView.
     */
    public void showDoneInPlaceOfBottomBar() {
        mShowDoneInPlaceOfBottomBar = true;
        // The view references are null before onCreateView and after onDestroyView; then only the
        // flag changes.
        if (mAddToFavoriteButton == null || mSetDefaultButton == null)
            return;
        mDoneButton.setVisibility(View.VISIBLE);
        mAddToFavoriteButton.setVisibility(View.GONE);
        mSeperatorView.setVisibility(View.GONE);
        mSetDefaultButton.setVisibility(View.GONE);
        mAddSwatchButton.setVisibility(View.GONE);
    }

    /**
     * Palette center from getX, which includes any translation, plus half the width; the pointer
     * and ring math use it as the ring center.
     */
    private int getCenterX() {
        return (int)(mColorPaletteImageView.getX() + (mColorPaletteImageView.getWidth() / 2));
    }

    private int getCenterY() {
        return (int) (mColorPaletteImageView.getY() + (mColorPaletteImageView.getHeight() / 2));
    }

    /**
     * Writes the two values that onCreateView restores: top padding and Done mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putInt("KEY_TOP_PADDING", mTopPadding);
        outState.putBoolean("KEY_SHOW_DONE_BUTTON", mShowDoneInPlaceOfBottomBar);
        super.onSaveInstanceState(outState);
    }

    /**
     * Detaches and releases the button listeners before the view goes away, and saves the swatch
     * list to SwatchManager so the next view starts from the same swatches.
     */
    @Override
    public void onDestroyView() {
        mAddToFavoriteButton.setOnClickListener(null);
        mAddToFavoriteButton = null;
        mSetDefaultButton.setOnClickListener(null);
        mSetDefaultButton = null;
        mDoneButton.setOnClickListener(null);
        mDoneButton = null;
        mAddSwatchButton.setOnClickListener(null);
        mAddSwatchButton = null;
        super.onDestroyView();
        // Runs after super.onDestroyView, which is why the adapter reference is still kept here.
        SwatchManager.sharedManager()
                .setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
        mRecentSwatchesAdapter.setOnSwatchClickedListener(null);
        mGestureDetector = null;
    }

    /**
     * The radius value is used as both intrinsic width and height, so it sets the oval's full
     * size.
     */
    private Drawable getCircularDrawableForDraggedView(int color, int radius) {
        ShapeDrawable mDrawable;
        mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setColor(color);
        mDrawable.setIntrinsicWidth(radius);
        mDrawable.setIntrinsicHeight(radius);
        return mDrawable;
    }

    /**
     * The deprecated overload is also overridden so that any attach path reaches attachListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * Both onAttach overloads call this, and the framework's onAttach(Context) also calls
     * onAttach(Activity), so it can run twice per attach. It does no harm, because setVelnovexWrapper
     * only creates mTempColor when it is null. A host that does not implement the listener fails
     * immediately.
     */
    private void attachListener(Context context) {
        if (context instanceof OnColorsInteractionListener) {
            mListener = (OnColorsInteractionListener) context;
            setVelnovexWrapper(mListener.getCurrentWrapper());
            adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnColorsInteractionListener");
        }
    }

    /**
     * Clears the host, so palette touches after detaching have no title bar listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends touches to the palette or thumb handler by view id; any other view is not consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.color_palette_imageview:
                return handleTouchForPalette(motionEvent);
            case R.id.thumb_layout:
                return handleTouchControlThumb(motionEvent);
        }
        return false;
    }

    /**
     * Tracks swipes on the thumb manually: each move event measures the distance from the start of
     * the current direction run and, past SWIPE_THRESHOLD, steps the value by 1.
     */
    private boolean handleTouchControlThumb(MotionEvent ev) {
        final int action = ev.getAction();

        // The gesture detector sees every event first so single taps are also recognized; its
        // return value is ignored.
        mGestureDetector.onTouchEvent(ev);

        float x;
        float y;
        float dx;
        float dy;
        switch (action) {
            // A new gesture starts a run at the touch point; the direction codes were reset by the
            // last UP or CANCEL.
            case MotionEvent.ACTION_DOWN:
                mBaseX = ev.getX();
                mBaseY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                x = ev.getX();
                y = ev.getY();
                dx = x - mBaseX;
                dy = y - mBaseY;
                // When the finger reverses, the run restarts at the previous position so the
                // opposite swipe fires right away. Example: base 100, moves to 140 then 135; the
                // reversal at 135 rebases to 140, giving dx = -5.
                if (mHorizontalSwipe == LEFT) {
                    if (x > mPreviousX) {
                        mHorizontalSwipe = RIGHT;

                        mBaseX = mPreviousX;
                        dx = x - mBaseX;
                    }
                } else if (mHorizontalSwipe == RIGHT) {
                    if (x < mPreviousX) {
                        mHorizontalSwipe = LEFT;

                        mBaseX = mPreviousX;
                        dx = x - mBaseX;
                    }
                } else if (x < mBaseX) {
                    // While no direction is set yet, the first movement away from the base decides
                    // it.
                    mHorizontalSwipe = LEFT;
                } else if (x > mBaseX) {
                    mHorizontalSwipe = RIGHT;
                }

                if (mVerticalSwipe == UP) {
                    if (y > mPreviousY) {
                        mVerticalSwipe = DOWN;

                        mBaseY = mPreviousY;
                        dy = y - mBaseY;
                    }

                } else if (mVerticalSwipe == DOWN) {
                    if (y < mPreviousY) {
                        mVerticalSwipe = UP;

                        mBaseY = mPreviousY;
                        dy = y - mBaseY;
                    }
                } else if (y < mBaseY) {
                    mVerticalSwipe = UP;
                } else if (y > mBaseY) {
                    mVerticalSwipe = DOWN;
                }

                // Remembered only after the reversal checks, which compare the current position
                // with the previous event.
                mPreviousX = x;
                mPreviousY = y;

                // The larger axis wins, so a diagonal drag changes only one value. The base is not
                // moved after a step, so every later move event past the threshold steps again; at
                // a display density of 2, the 16 dp threshold is 32 px.
                if (Math.abs(dx) > Math.abs(dy)) { // true if swipe is horizontal
                    if (Math.abs(dx) > SWIPE_THRESHOLD) {       // true swipe distance exceeds min distance
                        if (dx > 0) {                         // true left to right swipe
                            onRightSwipe();
                        } else {
                            onLeftSwipe();
                        }
                    }
                } else {
                    if (Math.abs(dy) > SWIPE_THRESHOLD) {         // true swipe distance exceeds min distance
                        if (dy > 0) {                         // true up to down swipe
                            onDownSwipe();
                        } else {
                            onUpSwipe();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Resets the run to values that match no direction code, so the next gesture
                // starts undecided.
                mPreviousX = mPreviousY = mBaseX = mBaseY = 0;
                mHorizontalSwipe = -1;
                mVerticalSwipe = -2;
                break;
            // Other actions are not consumed; the handled ones return true so the thumb keeps
            // getting the gesture.
            default:
                return false;
        }
        return true;
    }

    /**
     * Swipes map to modes: vertical changes brightness, horizontal changes saturation; up and
     * right increase.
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

    /**
     * Swipes step by 1 per move event past the threshold; taps use the 5-step overload.
     */
    private void updateText() {
        updateText(1);
    }

    /**
     * Moves the selected value by step in the mIncrease direction within 1..100, then sends it.
     * Example: brightness 98 plus 5 clamps to 100, and 3 minus 5 clamps to 1.
     */
    private void updateText(int step) {
        if (mChangingSaturation) {
            if (mIncrease) {
                // From the minimum of 1, a tap step goes to 5 instead of 6, so repeated taps land
                // on 5, 10, 15 and so on.
                if (mSaturation == 1 && step > 1) {
                    mSaturation = 5;
                } else if (mSaturation + step <= 100) {
                    mSaturation += step;
                } else {
                    mSaturation = 100;
                }
            } else {
                // The floor is 1, not 0, so neither value reaches zero here.
                if (mSaturation - step >= 1)
                    mSaturation -= step;
                else
                    mSaturation = 1;
            }
        } else {
            if (mIncrease) {
                if (mBrightness == 1 && step > 1) {
                    mBrightness = 5;
                } else if (mBrightness + step <= 100) {
                    mBrightness += step;
                } else {
                    mBrightness = 100;
                }
            } else {
                if (mBrightness - step >= 1)
                    mBrightness -= step;
                else
                    mBrightness = 1;
            }
        }
        // Saturation goes through updateIlColor because it changes the color's white channel;
        // brightness has its own send path.
        if (mChangingSaturation) {
            updateSaturation();
        } else {
            updateBrightness();
        }
    }

    /**
     * Moves the pointer under the finger while it stays inside the palette bounds, and samples the
     * color on move and release. On release it snaps the pointer onto the ring and sends the
     * color; it always returns true to receive the whole gesture.
     */
    private boolean handleTouchForPalette(MotionEvent event) {
        float startX = mColorPaletteImageView.getLeft();
        // Outside NetworkControlDetailActivity, the top edge of the active area is lowered by a
        // third of group_detail_page_top_offset.
        int topPadding = getActivity() instanceof NetworkControlDetailActivity ? 0 : (int) getResources().getDimension(R.dimen.group_detail_page_top_offset) / 3;
        float startY = mColorPaletteImageView.getTop() + topPadding;
        float endX = mColorPaletteImageView.getRight();
        float endY = mColorPaletteImageView.getBottom();
        float thumbX = mColorPointerView.getX();
        float thumbRight = thumbX + mColorPointerView.getWidth();
        float thumbY = mColorPointerView.getY();
        float thumbBottom = thumbY + mColorPointerView.getHeight();
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.hideTitlebar();
                hideOtherControls();
                // Pressing outside the bounds still hides the title bar and shrinks the thumb, but
                // the pointer stays where it was.
                if (x > startX && x < endX && y > startY && y < endY)
                    moveView(mColorPointerView, event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (x > startX && x < endX && y > startY && y < endY) {
                    moveView(mColorPointerView, event.getX(), event.getY());
                    // The color is only stored while moving; it is sent on release, so each drag
                    // produces one color command.
                    mColor = getColorFromPalette(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.showTitlebar();
                showOtherControls();
                // Snaps the pointer onto the ring only if it ended inside the ring's circle; a
                // pointer left outside stays where it is.
                adjustViewOnBorderOfThumbLayout(mColorPointerView);
                // The release point is sampled even outside the bounds; getColorFromPalette clamps
                // it to the bitmap edge.
                mColor = getColorFromPalette(event);
                updateIlColor();
                break;
        }

        return true;
    }

    /**
     * While the palette is touched, the bottom bar slides down by its own height and the thumb
     * shrinks to a quarter; showOtherControls reverses both.
     */
    private void hideOtherControls() {
        mBottomControlLayout.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(mBottomControlLayout.getHeight());
        mThumbLayout.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(0.25f)
                .scaleY(0.25f);
    }

    private void showOtherControls() {
        mBottomControlLayout.animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .translationY(0);
        mThumbLayout.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(1)
                .scaleY(1);
    }

    private int getColorFromPalette(MotionEvent event) {
        return getColorFromPalette(event.getX(), event.getY());
    }

    /**
     * Requires the palette drawable to be a BitmapDrawable. Touch coordinates are taken relative
     * to the drawable bounds and scaled to intrinsic size, then clamped into the bitmap.
     */
    private int getColorFromPalette(float x, float y) {
        Drawable drawable = mColorPaletteImageView.getDrawable();
        BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        Rect imageBounds = drawable.getBounds();

        int originalHeight = drawable.getIntrinsicHeight();
        int originalWidth = drawable.getIntrinsicWidth();
        int height = imageBounds.height();
        int width = imageBounds.width();
        // Ratio of intrinsic to drawn size: an intrinsic width of 1000 drawn 500 wide gives 2, so
        // touch x 100 with bounds.left 0 reads pixel 200.
        float heightRatio = (float) originalHeight / height;
        float widthRatio = (float) originalWidth / width;
        int relativeTouchX = (int) x - imageBounds.left;
        int relativeTouchY = (int) y - imageBounds.top;

        int touchX = (int) (relativeTouchX * widthRatio);
        int touchY = (int) (relativeTouchY * heightRatio);

        // Clamping keeps getPixel in range for touches left of or above the image and for release
        // points outside it.
        if (touchX < 0)
            touchX = 0;
        if (touchY < 0)
            touchY = 0;

        if (touchX >= bitmap.getWidth())
            touchX = bitmap.getWidth() - 1;
        if (touchY >= bitmap.getHeight())
            touchY = bitmap.getHeight() - 1;
        // Get the color of the hotspot.
        return bitmap.getPixel(touchX, touchY);
    }

    /**
     * Snaps the pointer's center onto the ring in the direction it lies from the palette center,
     * but only when that center is inside the circle of radius r.
     */
    private void adjustViewOnBorderOfThumbLayout(ImageView view) {
        int r = mThumbLayout.getWidth() / 2;
        Rect viewRect = new Rect();

        view.getHitRect(viewRect);
        int cx = (int) (view.getX() + viewRect.width() / 2);
        int cy = (int) (view.getY() + viewRect.height() / 2);

        int centerScreenX = getCenterX();
        int centerScreenY = getCenterY();

        // Strictly inside only; a pointer exactly on the ring or beyond is left alone.
        if (pointInsideCircle(cx, cy, centerScreenX, centerScreenY, r)) {
            // The angle is in degrees, measured so that 0 is straight up. A pointer above the
            // center gives atan2 = 90 and then 0, so it goes to the top; one to the right gives
            // 180 and then 90, so it goes to centerX + r.
            double angleInRadiant = (float) Math.toDegrees(Math.atan2(centerScreenY - cy, centerScreenX - cx)) - 90f;


            // Same ring formula as the hue placement, so a snapped angle and a hue of the same
            // value give the same spot.
            double dy = Math.sin(Math.toRadians(angleInRadiant)) * r;
            float y = (float) (centerScreenY - Math.cos(Math.toRadians(angleInRadiant)) * r);
            float x = (float) (centerScreenX + dy);
            x -= viewRect.width() / 2;
            y -= viewRect.height() / 2;
            view.animate().x((int) x).y((int) y);
        }
    }

    /**
     * Centers the view on the given point in its parent's coordinates.
     */
    private void moveView(View view, float x, float y) {
        view.setX(x - view.getWidth() / 2);
        view.setY(y - view.getHeight() / 2);
    }

    /**
     * Handles the add swatch, favorite, Done and set default buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_swatch_button:
                boolean alreadyExist = false;

                // Duplicates are found by mColor only, so the same hue with different saturation
                // or brightness still counts as existing.
                for (Swatch swatch : mRecentSwatchesAdapter.getSwatchesList()) {
                    if (swatch.color == mColor) {
                        alreadyExist = true;
                        break;
                    }
                }

                // UiUtils.isDefaultSwatch is checked too, so a color it accepts cannot be added
                // again.
                if (alreadyExist || UiUtils.isDefaultSwatch(mColor)) {
                    YesNoDialog.newInstance("Swatch with these settings already exist", "Found!", getString(R.string.alert_button_ok), null).show(getFragmentManager(), "YesNoDialog");
                    return;
                }

                // An ILColor with all four channels at zero counts as no color chosen.
                if (mTempColor.red == 0 && mTempColor.green == 0 && mTempColor.blue == 0 && mTempColor.white == 0) {
                    YesNoDialog.newInstance("Please choose a color", getString(R.string.warning), getString(R.string.alert_button_ok), null).show(getFragmentManager(), "YesNoDialog");
                    return;
                }
                // Removing any pending post first means several taps within the 1000 delay add
                // only one swatch.
                mColorPointerView.removeCallbacks(mAddNewColorSwatchRunnable);
                mColorPointerView.postDelayed(mAddNewColorSwatchRunnable, 1000);
                break;

            case R.id.add_to_favorite_button:
                if (mWrapper == null)
                    return;
                // Access level 2 blocks favorites and shows the access_denied toast.
                if (getAccessLevel() == 2) {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent createFavoriteIntent = new Intent(getActivity(), CreateFavoriteActivity.class);
                if (mWrapper instanceof VelnovexGroup) {
                    createFavoriteIntent.putExtra("selected_group_id", mWrapper.getId());
                } else {

                    // Non-group wrappers are cast to Device; the device's group is looked up by
                    // object ID, and the group extra is added only when found.
                    Group group = ConfigurationManager.sharedInstance()
                            .configuration
                            .groupByObjectID(((Device)mWrapper.getWrappedObject()).getGroupObjectID());
                    if (group != null) {
                        createFavoriteIntent.putExtra("selected_group_id", group.getGroupID());
                    }
                    createFavoriteIntent.putExtra("selected_device_id", mWrapper.getId());
                }
                startActivity(createFavoriteIntent);
                break;
            case R.id.done_button:
                // Sends the default turn-on color before leaving, and tells
                // SearchNewVelnovexActivity a color was chosen.
                setDefaultTurnOnColor();
                if (getActivity() instanceof SearchNewVelnovexActivity)
                    ((SearchNewVelnovexActivity)getActivity()).onChooseColor();
                // Closes the screen through the host's back handling.
                getActivity().onBackPressed();
                break;
            case R.id.set_default_button:
                // A bulb gets the default color directly; for anything else the user picks groups
                // and the result arrives in onSelectGroups.
                if (mWrapper instanceof VelnovexBulb) {
                    BulbManager.sharedInstance()
                            .setDefaultColor(mTempColor, mBrightness / 100, (Device) mWrapper.getWrappedObject());
                } else {
                    // Preselects the wrapper's group id when the wrapper is a group; otherwise
                    // passes -1.
                    SelectGroupFragment sgf = SelectGroupFragment.newInstance(true, mWrapper instanceof VelnovexGroup ? mWrapper.getId() : -1);
                    sgf.setTargetFragment(ColorsFragment.this, 0);
                    sgf.show(getFragmentManager(), null);
                }
                break;
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_colors);
    }

    /**
     * Restores a swatch in one of three ways: white by itself, channel values stored as RGBW, or
     * an ARGB color with a saturation for swatches whose channels are all zero.
     */
    @Override
    public void onSwatchClick(Swatch swatch, int position) {
        // White resets saturation to 100 and sends straight away; the pointer is not moved.
        if (swatch.color == Color.WHITE) {
            mSaturation = 100;
            updateSaturation();
            mTempColor = ILColor.whiteColor();
            changeColorWithBrightness();
        } else if (swatch.colorWhite != 0
                || swatch.colorRed != 0
                || swatch.colorGreen != 0
                || swatch.colorBlue != 0) {
            // Replaces the shared mTempColor with a new instance built from the stored channels.
            mTempColor = new ILColor(swatch.colorRed,
                    swatch.colorGreen,
                    swatch.colorBlue,
                    swatch.colorWhite);
            mColor = mTempColor.getColor();
            // As in setVelnovexWrapper, pure white (-1) forces full saturation; otherwise white
            // channel 0.2 gives saturation 80.
            if (mColor == -1)
                mSaturation = 100;
            else
                mSaturation = (int) ((1 - swatch.colorWhite) * 100);
            updateIlColor();
            // A swatch with only a white channel returns here, after its color was sent, so the
            // thumb texts and pointer are left as they were.
            if (swatch.colorRed == 0
                    && swatch.colorGreen == 0
                    && swatch.colorBlue == 0) {
                return;
            }
            updateSaturation();
            updateBrightness();


            // Puts the pointer on the ring at the swatch's hue, as in
            // adjustViewOnBorderOfThumbLayout, but at once, since the layout is already measured.
            float[] hsl = new float[3];
            Color.colorToHSV(mColor, hsl);
            int centerScreenX = getCenterX();
            int centerScreenY = getCenterY();

            int r = mThumbLayout.getWidth() / 2;
            double radius = Math.toRadians((hsl[0]));
            double dy = Math.sin(radius) * r;
            float cy = (float) (centerScreenY - Math.cos(radius) * r);
            float cx = (float) (centerScreenX + dy);
            int x = (int) (cx - mColorPointerView.getWidth() / 2);
            int y = (int) (cy - mColorPointerView.getHeight() / 2);
            mColorPointerView.animate().x(x).y(y);
        } else {
            // For these swatches, the stored color and saturation fill the fields, and
            // updateIlColor builds the ILColor from them.
            mColor = swatch.color;
            mSaturation = swatch.saturation;
            updateIlColor();
            updateSaturation();
            updateBrightness();


            float[] hsl = new float[3];
            Color.colorToHSV(mColor, hsl);
            int centerScreenX = getCenterX();
            int centerScreenY = getCenterY();

            int r = mThumbLayout.getWidth() / 2;
            double radius = Math.toRadians((hsl[0]));
            double dy = Math.sin(radius) * r;
            float cy = (float) (centerScreenY - Math.cos(radius) * r);
            float cx = (float) (centerScreenX + dy);
            int x = (int) (cx - mColorPointerView.getWidth() / 2);
            int y = (int) (cy - mColorPointerView.getHeight() / 2);
            mColorPointerView.animate().x(x).y(y);
        }
    }

    /**
     * Asks the user before deleting a swatch, except at the first four positions, which only get
     * an error dialog.
     */
    @Override
    public void onSwatchDelete(Swatch swatch, int position) {
        // Positions 0 to 3 cannot be deleted from here.
        if (position < 4) {
            YesNoDialog.newInstance(getString(R.string.msg_err_delete_swatch), getString(R.string.title_delete_swatch)
                    , getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
        } else {
            deletedSwatchPos = position;
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_delete_swatch) + swatch.getColorString() + "?", getString(R.string.title_delete_swatch)
                    , getString(R.string.button_cancel), getString(R.string.alert_button_yes));
            // Request code 1312 tells onNoClick that this dialog's answer is about deleting
            // deletedSwatchPos.
            dialog.setListener(this, 1312);
            dialog.show(getChildFragmentManager(), null);
        }
    }

    /**
     * Folds saturation into mTempColor as its white part, then passes the color send to
     * MethodCallLimiter with the R.id.set_color_to_group key, a value of 500 and false.
     */
    private void updateIlColor() {
        // Saturation 75 gives white 0.25; saturation 100 gives 0.
        float white = 1 - mSaturation / 100;
        mTempColor.setColor(mColor, white);
        mTempColor.getColor();
        MethodCallLimiter.doWorkWithLimit(R.id.set_color_to_group,
                500,
                false, mUpdateColorAndBrightnessMethodCallRunnable);
    }

    /**
     * The host activity must implement this, otherwise attachListener throws on attach. It
     * provides the wrapper that sets the starting values and hides or shows the title bar during
     * palette drags.
     */
    public interface OnColorsInteractionListener {
        void hideTitlebar();

        void showTitlebar();

        VelnovexWrapper getCurrentWrapper();
    }

    /**
     * Every positive answer just recomputes the bottom buttons.
     */
    @Override
    public void onYesClick(int requestCode) {
        toggleBottomButtons();
    }

    /**
     * With request code 1312, removes the swatch chosen in onSwatchDelete and saves the list; any
     * other dialog refreshes the buttons and sends the default turn-on color.
     */
    @Override
    public void onNoClick(int requestCode) {
        if (requestCode == 1312) {
            mRecentSwatchesAdapter.removeSwatch(deletedSwatchPos);
            SwatchManager.sharedManager().setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
        } else {
            toggleBottomButtons();
            setDefaultTurnOnColor();
        }
    }


    /**
     * With no wrapper, sends mTempColor and mBrightness as the default for all groups; otherwise
     * passes the wrapper's own brightness and color to its setDefaultTurnOnColor.
     */
    private void setDefaultTurnOnColor() {
        if (mWrapper == null) {
            BulbManager.sharedInstance().setDefaultColorForAllGroups(mTempColor, mBrightness / 100);
        } else {
            mWrapper.setDefaultTurnOnColor(mWrapper.getBrightness(), mWrapper.getColor());
        }
    }

    /**
     * Runs on CommandDispatcherHandlerThread through the color runnable, except for the direct
     * call from the white swatch click; it reads the fields at the moment it runs.
     */
    private void changeColorWithBrightness() {
        if (mWrapper == null) {
            BulbManager.sharedInstance().setDefaultColorForAllGroups(mTempColor, mBrightness / 100);
        } else {
            mWrapper.changeColorWithBrightness(mBrightness / 100, mTempColor);
        }
    }

    /**
     * Makes the same calls as changeColorWithBrightness, because brightness is always sent
     * together with the current color.
     */
    private void changeBrightness() {
        if (mWrapper == null) {
            BulbManager.sharedInstance().setDefaultColorForAllGroups(mTempColor, mBrightness / 100);
        } else {
            mWrapper.changeColorWithBrightness(mBrightness / 100, mTempColor);
        }
    }

    /**
     * Reloads the fields from the wrapper when the fragment is selected again, so values changed
     * elsewhere show up; with no wrapper it does nothing.
     */
    @Override
    public void onSelected() {
        if (mWrapper != null)
            setVelnovexWrapper(mWrapper);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * More than one selected group applies the color to all groups, exactly one applies it to that
     * group, and an empty selection does nothing.
     */
    @Override
    public void onSelectGroups(Group[] groups) {
        if (groups.length > 0)
            if (groups.length > 1) {
                BulbManager.sharedInstance().setDefaultColorForAllGroups(mTempColor, mBrightness / 100);
            } else
                BulbManager.sharedInstance().setDefaultColor(mTempColor, mBrightness / 100, groups[0]);
    }

    /**
     * Strict comparison of squared distances: dx 3 and dy 4 with radius 5 give 25 < 25, which is
     * false, so points on the circle count as outside.
     */
    private boolean pointInsideCircle(int ax, int ay, int bx, int by, float radius) {
        int dx = ax - bx;
        int dy = ay - by;
        return (dx * dx + dy * dy) < (radius * radius);
    }

}
