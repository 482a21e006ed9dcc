/*
 * Lets the user edit a palette of custom colour swatches with sliders, save them to the current
 * configuration, and then send them to the lights. The edit adapter holds the swatches and the
 * selected one. The slider adapter shows and edits the selected swatch's colour, and each side
 * pushes changes to the other through the listener callbacks. Saving updates the configuration
 * through ConfigurationManager, and only on success does it start a timed chain of sends on
 * mHandler, over BLE or the gateway. That chain ends by notifying mListener and dismissing.
 * YesNoDialog confirmations gate deleting a swatch, leaving the screen, and overwriting colours
 * already in use.
 */
package com.velnovex.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.CustomColorEditAdapter;
import com.velnovex.adapters.CustomColorSliderAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.SwatchItem;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseCustomColorSliderDialogFragment extends DialogFragment
        implements CustomColorSliderAdapter.OnSliderChangeListener,
        CustomColorEditAdapter.OnCustomColorEditListener, YesNoDialog.OnButtonClickistener {
    public static final String TAG = ChooseCustomColorSliderDialogFragment.class.getSimpleName();

    /**
     * Argument key for the swatch index to select when the dialog opens; without arguments, index
     * 0 is used.
     */
    private static final String COLOR_POSITION = "COLOR_POSITION";
    /**
     * Request codes passed to YesNoDialog so that onNoClick can tell which confirmation answered.
     */
    private static final int COLOR_DELETE_REQUEST_CODE = 134;
    private static final int COLOR_BACK_PRESS_REQYEST_CODE = 135;
    private static final int COLOR_UPDATE_ALERT = 136;

    @BindView(R.id.recyclerview)
    RecyclerView rvCustomSlider;
    @BindView(R.id.rv_custom_colors)
    RecyclerView rvCustomColors;
    @BindView(R.id.title_textview)
    TextView tvTitle;

    /**
     * Told through onSave once the last send step has run; it is optional and may be null.
     */
    private ChooseCustomColorDialogFragment.OnCustomColorListener mListener;
    private CustomColorSliderAdapter mSliderAdapter;
    private CustomColorEditAdapter mCustomColorEditAdapter;
    /**
     * Swatch waiting for delete confirmation; it is set in onDelete and read in onNoClick.
     */
    private SwatchItem mSwatchItemToDelete;
    /**
     * Becomes true after any slider change or confirmed delete; only then does Select warn before
     * overwriting existing custom colours.
     */
    private boolean mEdited;
    /**
     * Runs the delayed scroll and the one-second send steps; it is nulled in onDestroy so that
     * late callbacks can detect the fragment is gone.
     */
    private Handler mHandler;

    public void setListener(ChooseCustomColorDialogFragment.OnCustomColorListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        // Not cancelable, so the back button cannot bypass the leave confirmation shown for the up
        // button.
        setCancelable(false);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_custom_color_sliders, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);

        tvTitle.setText(R.string.choose_custom_color);

        int position = 0;
        if (getArguments() != null) {
            position = getArguments().getInt(COLOR_POSITION);
        }

        mCustomColorEditAdapter = new CustomColorEditAdapter(position);
        mCustomColorEditAdapter.setListener(this);
        rvCustomColors.setAdapter(mCustomColorEditAdapter);

        mSliderAdapter = new CustomColorSliderAdapter(this);
        // Seeds the sliders with the colour of the initially selected swatch so both adapters
        // start in sync.
        mSliderAdapter.setColor(mCustomColorEditAdapter.getSelectedColor());
        rvCustomSlider.setAdapter(mSliderAdapter);

        // Delayed by 500 ms so the list has laid out before scrolling the selected swatch into
        // view; onDestroy cancels it if the dialog closes first.
        mHandler.postDelayed(() -> {
            rvCustomColors.scrollToPosition(mCustomColorEditAdapter.getSelectedPosition());
        }, 500);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Cancels the pending scroll and any remaining send steps so they never touch a
            // destroyed fragment.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @OnClick({R.id.up_button, R.id.btn_select})
    public void onUpButton(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                // Warns only when custom colours already exist and the user changed something;
                // otherwise it saves straight away.
                if (ConfigurationManager.sharedInstance().configuration.customEffectColors.size() > 0 && mEdited) {
                    YesNoDialog dialog = YesNoDialog.newInstance("Are you sure you want to update custom colors? It may affect existing schedules which is using them.",
                            getString(R.string.warning), getString(R.string.button_cancel),
                            getString(R.string.alert_button_yes), COLOR_UPDATE_ALERT);
                    dialog.setListener(this, COLOR_UPDATE_ALERT);
                    dialog.show(getChildFragmentManager(), null);

                } else {
                    saveCustomSwatches();
                }
                break;
            case R.id.up_button:
                // Leaving always asks first, whether or not anything was edited.
                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_custom_color_backpress),
                        getString(R.string.warning), getString(R.string.button_cancel),
                        getString(R.string.alert_button_yes));
                dialog.setListener(this, COLOR_BACK_PRESS_REQYEST_CODE);
                dialog.show(getChildFragmentManager(), null);
                break;
        }
    }

    /**
     * Validates connectivity, maps swatches to configuration colours and to a raw RGB command
     * list, saves the colours remotely, then starts sending on success. The progress dialog stays
     * up until the send chain finishes or the save fails.
     */
    private void saveCustomSwatches() {
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            YesNoDialog.newInstance(getString(R.string.msg_no_internet), getString(R.string.warning),
                    getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
            return;
        }

        ((BaseActivity) getActivity()).showProgressDialog();
        String configId = ConfigurationManager.sharedInstance().configuration.getUID();
        List<SwatchItem> swatchItems = mCustomColorEditAdapter.getCustomSwatches();

        final List<CustomEffectColor> effectColors = new ArrayList<>();
        for (SwatchItem swatchItem : swatchItems) {
            if (swatchItem.getSwatch() == null) {
                continue;
            }

            // The display order is the swatch's colour index plus 52. For example, swatch index 0
            // looks up display order 52. An existing entry is updated in place; otherwise a new
            // one is created with that order.
            CustomEffectColor effectColor = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(
                    swatchItem.getColorIndex() + 52);
            if (effectColor != null) {
                effectColor.setColor(swatchItem.getSwatch().getRgbColorString());
            } else {
                effectColor = new CustomEffectColor(swatchItem.getColorIndex() +
                        52, swatchItem.getSwatch().getRgbColorString());
            }
            effectColors.add(effectColor);
        }

        // Unlike effectColors, this list keeps one entry per swatch. An empty swatch becomes black
        // (0,0,0) so that positions stay aligned with swatch indexes.
        final List<VelnovexSDK.StripRGBColor> command = new ArrayList<>();
        for (SwatchItem item : swatchItems) {
            if (item.getSwatch() == null) {
                command.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
            } else {
                // Splits the packed ARGB colour int into its 8-bit red, green and blue channels.
                command.add(new VelnovexSDK.StripRGBColor(android.graphics.Color.red(item.getSwatch().color), android.graphics.Color
                        .green(item.getSwatch().color), android.graphics.Color.blue(item.getSwatch().color)));
            }
        }

        ConfigurationManager.sharedInstance().updateEffectCustomColors(configId, effectColors, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // A null handler means onDestroy already ran, so no sends are started after the
                // dialog is gone.
                if (mHandler == null) {
                    return;
                }
                if (SocketManager.sharedManager().shouldUseBle()) {
                    // BLE sends the list in two parts: the first six colours, and then the rest.
                    List<VelnovexSDK.StripRGBColor> firstCommand = command.subList(0, 6);
                    List<VelnovexSDK.StripRGBColor> secondCommand = command.subList(6, command.size());

                    sendCommandForBle(firstCommand, secondCommand, 1);
                } else {
                    sendCommandForGateway(command, 1);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).hideProgressDialog();
            }
        });

    }

    /**
     * Driven by index. The first call (index 1) sends at once, indexes 2 and 3 resend at
     * one-second intervals, and index 4, about three seconds after the start, hides progress,
     * calls onSave and dismisses.
     */
    private void sendCommandForGateway(List<VelnovexSDK.StripRGBColor> command, final int index) {
        // Send the command on steps 1 to 3, one second apart, and finish on step 4.
        if (index < 4) {
            BulbManager.sharedInstance().addCustomColorForEffectViaGateway(65535, command);
        }
        if (index == 4) {
            ((BaseActivity) getActivity()).hideProgressDialog();
            if (mListener != null) {
                mListener.onSave();
            }

            dismiss();
        } else {
            // Keep calling this method from the main thread with a delay.
            mHandler.postDelayed(() -> sendCommandForGateway(command, index + 1), 1000);
        }
    }

    /**
     * The first list is sent with part 0 on indexes 1 to 3. The second list is sent with part 1 on
     * indexes 4 to 6. Index 7, about six seconds after the first call, hides progress, notifies
     * the listener and dismisses.
     */
    private void sendCommandForBle(List<VelnovexSDK.StripRGBColor> command1, List<VelnovexSDK.StripRGBColor> command2, final int index) {
        if (index < 4) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535, 0, command1);
        } else if (index < 7) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535, 1, command2);
        }

        if (index == 7) {
            ((BaseActivity) getActivity()).hideProgressDialog();
            if (mListener != null) {
                mListener.onSave();
            }

            dismiss();
        } else {
            mHandler.postDelayed(() -> sendCommandForBle(command1, command2, index + 1), 1000);
        }
    }

    @Override
    public void onSliderChange() {
        // Copies the slider colour into the selected swatch each time a slider moves.
        mCustomColorEditAdapter.updateColor(mSliderAdapter.getColor());

        if (!mEdited) {
            mEdited = true;
        }
    }

    @Override
    public void onDelete(SwatchItem swatchItem) {
        mSwatchItemToDelete = swatchItem;

        YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_delete_custom_color,
                swatchItem.getColorIndex() + 1),
                getString(R.string.delete_custom_color),
                getString(R.string.button_cancel),
                getString(R.string.button_delete));
        dialog.setListener(this, COLOR_DELETE_REQUEST_CODE);
        dialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void onSelectedItemChanged() {
        // Loads the newly selected swatch's colour into the sliders.
        mSliderAdapter.setColor(mCustomColorEditAdapter.getSelectedColor());
    }

    @Override
    public void onYesClick(int requestCode) {
        // Nothing to do here.
    }

    @Override
    public void onNoClick(int requestCode) {
        if (requestCode == COLOR_DELETE_REQUEST_CODE) {
            // Deleting clears the swatch's colour and name rather than removing it, so it later
            // sends as black and is skipped when building configuration colours.
            mSwatchItemToDelete.setSwatch(null);
            mSwatchItemToDelete.setColorName("");
            mCustomColorEditAdapter.deleteItem(mSwatchItemToDelete);

            if (!mEdited) {
                mEdited = true;
            }

        } else if (requestCode == COLOR_BACK_PRESS_REQYEST_CODE) {
            dismiss();
        } else if (requestCode == COLOR_UPDATE_ALERT) {
            saveCustomSwatches();
        }
    }
}
