/*
 * Lets the user pick colors for a list of custom swatches by touching a color wheel image, sends a
 * preview of each pick through BulbManager, and saves the whole list. A touch on the palette moves
 * a round pointer and samples the bitmap pixel under it. Lifting the finger stores that color
 * through the adapter and marks the list as edited, and choosing another swatch moves the pointer
 * back to that swatch's hue. Saving first updates the stored color records through
 * ConfigurationManager and, only on success, repeats the device command on a one-second Handler
 * loop before notifying the listener and dismissing. Confirmation dialogs report back through
 * request codes 134, 135 and 136, all handled in onNoClick.
 */
package com.velnovex.dialogs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.adapters.CustomColorEditAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.SwatchItem;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseCustomColorDialogFragment extends DialogFragment implements View.OnTouchListener, CustomColorEditAdapter.OnCustomColorEditListener, YesNoDialog.OnButtonClickistener {

    public static final String TAG = ChooseCustomColorDialogFragment.class.getSimpleName();

    /**
     * Color under the pointer; it comes from the adapter's selected swatch or from palette
     * touches, and it is what the preview sends.
     */
    private int mColor;
    /**
     * Drives the delayed resend loops after saving; onDestroy clears and nulls it, and the save
     * callback checks for null before starting a loop.
     */
    private Handler mHandler;

    @BindView(R.id.color_pointer_imageview)
    ImageView mColorPointerView;
    @BindView(R.id.color_palette_imageview)
    ImageView mColorPaletteImageView;
    @BindView(R.id.title_textview)
    TextView tvTitle;
    @BindView(R.id.rv_custom_colors)
    RecyclerView rvCustomColors;

    /**
     * Starting swatch position from the COLOR_POSITION argument; it stays 0 when no arguments are
     * set, and it must be read before the adapter is built.
     */
    private int colorPos;

    private CustomColorEditAdapter mCustomColorEditAdapter;
    /**
     * Set by any palette pick or deletion; when true and stored custom colors exist, saving asks
     * for confirmation first.
     */
    private boolean mEdited;
    /**
     * Swatch waiting for delete confirmation, held between onDelete and the request-code-134
     * callback.
     */
    private SwatchItem mSwatchItemToDelete;
    /**
     * Told through onSave only after the final send round, just before dismissing.
     */
    private OnCustomColorListener mListener;

    public void setListener(OnCustomColorListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no frame and not cancelable, back or an outside touch do not close the dialog; it
        // closes through the dismiss() calls below.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        setCancelable(false);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_custom_color, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);

        // Arguments must be read before the adapter is created, since the adapter takes colorPos.
        readArguments();

        mColorPaletteImageView.setOnTouchListener(this);

        // The pointer's diameter comes from a dimension resource.
        final int width = view.getContext().getResources().getDimensionPixelSize(R.dimen.edittext_min_height);

        Drawable circleDrawable = getCircularDrawableForDraggedView(ContextCompat.getColor(view.getContext(), R.color.colorPointer), width);
        mColorPointerView.setImageDrawable(circleDrawable);

        this.tvTitle.setText(R.string.choose_custom_color);

        mCustomColorEditAdapter = new CustomColorEditAdapter(colorPos);
        mCustomColorEditAdapter.setListener(this);
        rvCustomColors.setAdapter(mCustomColorEditAdapter);
        // Scrolls to the selected swatch so it is visible, and the pointer starts from that
        // swatch's color.
        rvCustomColors.scrollToPosition(mCustomColorEditAdapter.getSelectedPosition());
        mColor = mCustomColorEditAdapter.getSelectedColor();

        // Placement needs the measured view sizes, so it is deferred until layout.
        adjustViewOnBorderOfThumbLayout(mColorPointerView, mColor);
        return view;
    }

    private void readArguments() {
        if (getArguments() != null) {
            colorPos = getArguments().getInt("COLOR_POSITION");
        }
    }

    @OnClick({R.id.up_button, R.id.btn_select})
    public void onUpButton(View view) {
        switch (view.getId()) {
            case R.id.btn_select: {
                // Confirmation is needed only when stored custom colors already exist and
                // something was changed; otherwise the save starts at once.
                if (ConfigurationManager.sharedInstance().configuration.customEffectColors.size() > 0 && mEdited) {
                    YesNoDialog fragment = YesNoDialog.newInstance(
                            "Are you sure you want to update custom colors? It may affect existing schedules which is using them."
                            , getString(R.string.warning), getString(R.string.button_cancel),
                            getString(R.string.alert_button_yes), 136);

                    fragment.setListener(this, 136);
                    fragment.show(getChildFragmentManager(), null);
                } else {
                    saveCustomSwatches();
                }
                break;
            }
            case R.id.up_button: {
                // Leaving always asks first; the answer arrives with request code 135 and
                // dismisses without saving.
                YesNoDialog fragment = YesNoDialog.newInstance(
                        getString(R.string.msg_custom_color_backpress)
                        , getString(R.string.warning), getString(R.string.button_cancel),
                        getString(R.string.alert_button_yes));

                fragment.setListener(this, 135);
                fragment.show(getChildFragmentManager(), null);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void saveCustomSwatches() {
        // Without internet, only a message dialog with no listener is shown, and nothing is stored
        // or sent.
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            YesNoDialog fragment = YesNoDialog.newInstance(
                    getString(R.string.msg_no_internet),
                    getString(R.string.warning), getString(R.string.alert_button_ok), null);

            fragment.show(getChildFragmentManager(), null);
            return;
        }

        ((BaseActivity) getActivity()).showProgressDialog();

        final String velnovexUID = ConfigurationManager.sharedInstance().configuration.getUID();

        List<SwatchItem> swatches = mCustomColorEditAdapter.getCustomSwatches();

        List<CustomEffectColor> customEffectColors = new ArrayList<>();

        // First pass: builds the stored records, skipping swatches that have no color.
        for (SwatchItem swatchItem : swatches) {
            if (swatchItem.getSwatch() == null) {
                continue;
            }

            // Stored records are found by display order, which is the swatch's color index plus
            // 52, so index 0 maps to 52. An existing record is updated in place; otherwise a new
            // one is created.
            CustomEffectColor dbColor = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(swatchItem.getColorIndex() + 52);

            if (dbColor != null) {
                dbColor.setColor(swatchItem.getSwatch().getRgbColorString());
            } else {
                dbColor = new CustomEffectColor(swatchItem.getColorIndex() + 52, swatchItem.getSwatch().getRgbColorString());

            }

            customEffectColors.add(dbColor);
        }

        List<VelnovexSDK.StripRGBColor> customColors = new ArrayList<>();

        // Second pass: unlike the first, empty swatches are kept here as black (0,0,0), so each
        // list position still matches its swatch and the devices get one entry per swatch.
        for (SwatchItem swatchItem : swatches) {

            if (swatchItem.getSwatch() == null) {
                customColors.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
                continue;
            }

            customColors.add(new VelnovexSDK.StripRGBColor(Color.red(swatchItem.getSwatch().color), Color.green(swatchItem.getSwatch().color), Color.blue(swatchItem.getSwatch().color)));
        }

        // Device commands are sent only after the stored records update succeeds; on failure the
        // progress dialog is hidden and the dialog stays open.
        ConfigurationManager.sharedInstance().updateEffectCustomColors(velnovexUID, customEffectColors, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                // Skips sending when the fragment was destroyed, which nulls mHandler, or when it
                // is no longer attached.
                if (mHandler == null || getActivity() == null) {
                    return;
                }
                if (SocketManager.sharedManager().shouldUseBle()) {
                    // BLE splits the list at index 6 into the first six colors and the rest; the
                    // list needs at least six entries, or subList throws.
                    List<VelnovexSDK.StripRGBColor> subItems1 = customColors.subList(0, 6);
                    List<VelnovexSDK.StripRGBColor> subItems2 = customColors.subList(6, customColors.size());
                    sendCommandForBle(subItems1, subItems2, 1);
                } else {
                    sendCommandForGateway(customColors, 1);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressDialog();
            }
        });

    }

    // The colors are sent three times, one second apart, before the dialog closes.
    private void sendCommandForGateway(List<VelnovexSDK.StripRGBColor> customColors, int counter) {
        // Trace: counters 1, 2 and 3 each send, then schedule the next call 1000 ms later. Counter
        // 4 sends nothing; it hides progress, notifies the listener and dismisses, about three
        // seconds after the first send.
        if (counter < 4) {
            BulbManager.sharedInstance().addCustomColorForEffectViaGateway(65535, customColors);
        }
        if (counter == 4) {
            ((BaseActivity) getActivity()).hideProgressDialog();
            if (mListener != null) {
                mListener.onSave();
            }
            dismiss();
        } else {
            mHandler.postDelayed(() -> sendCommandForGateway(customColors, counter + 1), 1000);
        }
    }

    // Rounds 1-3 send the first part, rounds 4-6 the second part, one second apart.
    private void sendCommandForBle(List<VelnovexSDK.StripRGBColor> subItems1, List<VelnovexSDK.StripRGBColor> subItems2, int counter) {
        // Part index 0 carries subItems1 and part 1 carries subItems2; counter 7 ends the loop
        // about six seconds after the first send.
        if (counter < 4) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535, 0, subItems1);
        } else if (counter < 7) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535, 1, subItems2);
        }

        if (counter == 7) {
            ((BaseActivity) getActivity()).hideProgressDialog();
            if (mListener != null) {
                mListener.onSave();
            }
            dismiss();
        } else {
            mHandler.postDelayed(() -> sendCommandForBle(subItems1, subItems2, counter + 1), 1000);
        }
    }

    private void adjustViewOnBorderOfThumbLayout(final ImageView view, final int color) {
        if (view == null) {
            return;
        }

        // Width and height are zero before layout, so placement waits for the first global layout;
        // the listener removes itself so it runs only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setPointerToColor(color);
            }
        });
    }

    /**
     * Set Pointer view to larger color palette view for given color
     *
     * @param color color whose hue the pointer is placed at
     */
    private void setPointerToColor(int color) {
        // Only the hue sets the angle; saturation and value are ignored, and the radius is a
        // quarter of the palette width.
        final int centerX = getCenterX();
        final int centerY = getCenterY();

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];

        double rad = Math.toRadians(hue);
        double r = mColorPaletteImageView.getWidth() / 4.0;
        // The angle runs clockwise from straight up. Hue 0 puts the point r above the center, hue
        // 90 puts it r to the right (sin 1, cos 0), and hue 180 puts it r below.
        final float x = (float) (centerX + (Math.sin(rad) * r));
        final float y = (float) (centerY - (Math.cos(rad) * r));

        // Offsetting by half the pointer size puts the pointer's center, not its corner, on the
        // point.
        int leftPos = (int) (x - (mColorPointerView.getWidth() / 2));
        int topPos = (int) (y - (mColorPointerView.getHeight() / 2));

        mColorPointerView.animate().x(leftPos).y(topPos);
    }

    private int getCenterX() {
        // getX includes any translation, so the center tracks where the palette is actually drawn.
        return (int) (mColorPaletteImageView.getX() + (mColorPaletteImageView.getWidth() / 2));
    }

    private int getCenterY() {
        return (int) (mColorPaletteImageView.getY() + (mColorPaletteImageView.getHeight() / 2));
    }

    private Drawable getCircularDrawableForDraggedView(int color, int width) {
        // Equal intrinsic width and height make the oval a circle of the given diameter.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.setIntrinsicWidth(width);
        shapeDrawable.setIntrinsicHeight(width);
        return shapeDrawable;
    }

    /**
     * This will be triggered only when touch on palette imageview by user.
     *
     * @param event {@link MotionEvent}
     * @return always true
     */
    private boolean handleTouchForPalette(MotionEvent event) {
        // A touch counts as inside only when it lies strictly between the palette's left and right
        // edges and between its top (plus offset) and bottom edges.
        float touchedViewLeft = (mColorPaletteImageView.getLeft());
        float toolbarTopOffset = 0;
        if (!((getActivity() instanceof NetworkControlDetailActivity))) {
            // Outside NetworkControlDetailActivity, the top edge is moved down by a third of the
            // group detail top offset dimension.
            toolbarTopOffset = (int) getResources().getDimension(R.dimen.group_detail_page_top_offset) / 3;
        }
        float touchedViewTop = (mColorPaletteImageView.getTop() + toolbarTopOffset);
        float touchedViewRight = (mColorPaletteImageView.getRight());
        float touchedViewBottom = (mColorPaletteImageView.getBottom());
        float pointerViewLeft = (mColorPointerView.getX());
        float pointerViewWidth = (mColorPointerView.getWidth());
        float pointerViewX = (pointerViewLeft + pointerViewWidth);
        float touchX = event.getX();

        float pointerViewTop = (mColorPointerView.getY());
        float pointerViewHeight = (mColorPointerView.getHeight());
        float pointerViewY = (pointerViewTop + pointerViewHeight);
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start gesture
                if (touchX > touchedViewLeft && touchX < touchedViewRight) {
                    if (touchY > touchedViewTop && touchY < touchedViewBottom) {

                        // On DOWN the pointer only moves; no color is sampled yet.
                        moveView(mColorPointerView, event.getX(), event.getY());
                    }
                }
                break;
            // UP falls through to CANCEL. Both sample the release point without the bounds check,
            // since getColorFromPalette clamps it, then send the preview and update the adapter.
            case MotionEvent.ACTION_UP:
                // Finish gesture
            case MotionEvent.ACTION_CANCEL:
                mColor = (getColorFromPalette(event));
                updateIlColor();
                break;
            // MOVE tracks the color but neither previews it nor updates the adapter; that waits
            // for the release.
            case MotionEvent.ACTION_MOVE:
                if (touchX > touchedViewLeft && touchX < touchedViewRight) {
                    if (touchY > touchedViewTop && touchY < touchedViewBottom) {

                        moveView(mColorPointerView, event.getX(), event.getY());

                        mColor = (getColorFromPalette(event));
                    }
                }
        }
        // Returning true consumes the gesture, so the palette keeps receiving the MOVE and UP
        // events that follow DOWN.
        return true;
    }

    private void updateIlColor() {
        Log.i(TAG, "UpdateILColor" + mColor);

        // Channels are scaled to 0..1: a red of 255 gives 1.0, and 128 gives about 0.502.
        float r = Color.red(mColor) / 255.f;
        float g = Color.green(mColor) / 255.f;
        float b = Color.blue(mColor) / 255.f;

        BulbManager.sharedInstance().checkColorPreview(65535, new ILColor(r, g, b), 1f, 2);
        if (!mEdited) {
            mEdited = true;
        }
        // Hands the picked color to the adapter, whose swatches saveCustomSwatches later reads
        // back.
        mCustomColorEditAdapter.updateColor(mColor);
    }

    private int getColorFromPalette(MotionEvent event) {
        return getColorFromPalette(event.getX(), event.getY());
    }

    private int getColorFromPalette(float x, float y) {

        Drawable drawable = mColorPaletteImageView.getDrawable();
        // The palette drawable must be a BitmapDrawable; any other drawable fails this cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Rect imgBounds = drawable.getBounds();

        float viewWidth = mColorPaletteImageView.getWidth();
        float parentHeight = mColorPaletteImageView.getHeight();

        int intrinsicHeight = drawable.getIntrinsicHeight();
        int intrinsicWidth = drawable.getIntrinsicWidth();

        int drawableHeight = imgBounds.height();
        int drawableWidth = imgBounds.width();

        // Touch coordinates are scaled by (intrinsic / bounds) times (intrinsic / view size). For
        // example, intrinsic width 600, bounds width 600 and view width 300 give 1 × 2, so a touch
        // at x 150 samples bitmap column 300.
        float heightRatio = (float) intrinsicHeight / drawableHeight;
        float widthRatio = (float) intrinsicWidth / drawableWidth;

        float heightEdge = intrinsicHeight / parentHeight;
        float widthEdge = intrinsicWidth / viewWidth;

        // Subtracts the drawable's bounds origin so the coordinates start at the image's corner.
        int touchedInBitmapX = (int) x - imgBounds.left;
        int touchedInBitmapY = (int) y - imgBounds.top;

        int scaledTouchedX = (int) (touchedInBitmapX * (widthRatio * widthEdge));
        int scaledTouchedY = (int) (touchedInBitmapY * (heightRatio * heightEdge));


        // Clamping keeps getPixel inside the bitmap, which would otherwise throw for a point past
        // an edge.
        if (scaledTouchedX < 0) {
            scaledTouchedX = 0;
        }

        if (scaledTouchedY < 0) {
            scaledTouchedY = 0;
        }

        if (scaledTouchedX >= bitmap.getWidth()) {
            scaledTouchedX = bitmap.getWidth() - 1;
        }

        if (scaledTouchedY >= bitmap.getHeight()) {
            scaledTouchedY = bitmap.getHeight() - 1;
        }

        return bitmap.getPixel(scaledTouchedX, scaledTouchedY);
    }

    private void moveView(View view, float x, float y) {
        // Centers the view on the given point rather than placing its corner there.
        view.setX(x - (view.getWidth() / 2));
        view.setY(y - (view.getHeight() / 2));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the palette is handled; returning false for other views leaves their touches
        // unconsumed.
        int viewId = v.getId();
        if (R.id.color_palette_imageview == viewId) {
            return handleTouchForPalette(event);
        }
        return false;
    }


    @Override
    public void onDelete(SwatchItem swatchItem) {

        mSwatchItemToDelete = swatchItem;

        // The message shows the 1-based position, color index plus 1; the answer comes back with
        // request code 134.
        YesNoDialog fragment = YesNoDialog.newInstance(
                getString(R.string.msg_delete_custom_color, swatchItem.getColorIndex() + 1)
                , getString(R.string.delete_custom_color)
                , getString(R.string.button_cancel)
                , getString(R.string.button_delete));

        fragment.setListener(this, 134);

        fragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onSelectedItemChanged() {
        // The views are already laid out here, so the pointer moves at once without waiting for
        // layout.
        mColor = mCustomColorEditAdapter.getSelectedColor();
        setPointerToColor(mColor);
    }

    @Override
    public void onYesClick(int requestCode) {
    }

    @Override
    public void onNoClick(int requestCode) {
        // Code 134 clears the held swatch's color and name, removes it through the adapter and
        // marks the list edited; 135 closes without saving; 136 saves after confirmation.
        if (requestCode == 134) {
            mSwatchItemToDelete.setSwatch(null);
            mSwatchItemToDelete.setColorName("");
            mCustomColorEditAdapter.deleteItem(mSwatchItemToDelete);
            mEdited = true;
        } else if (requestCode == 135) {
            dismiss();
        } else if (requestCode == 136) {
            saveCustomSwatches();
        }
    }

    /**
     * Receives a single call after a completed save and device send.
     */
    public interface OnCustomColorListener {
        void onSave();
    }
}
