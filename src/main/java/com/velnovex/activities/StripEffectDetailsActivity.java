/*
 * Shows one lighting effect for a single device, a group or the whole network, and lets the user
 * pick its colors and its speed or segment length, preview it, send it to the lights and save the
 * settings as a named effect swatch. onCreate reads the target ids and the effect key; initUI then
 * moves legacy saved colors into the per-effect store, discards them if the devices' color-format
 * support has changed, and fills the color grid with either saved or default colors. Preview and
 * apply both end in applyEffectWithColors, which shows a progress dialog, resends the effect on
 * each timer tick and closes the screen when the timer ends; only applying also persists the speed
 * and colors. Colors are kept per effect uid in SwatchManager maps and speeds in a
 * shared-preference map, while the adapter's swatch type tells the mode: 2 means default colors
 * and 0 means the user's own colors.
 */
package com.velnovex.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.adapters.EffectColorsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.EffectSwatch;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.ChooseColorFragment;
import com.velnovex.dialogs.EffectPreviewDialog;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.SwatchItem;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AppCountDownTimer;
import com.velnovex.utils.VelnovexUtils;
import com.velnovex.utils.ParcelableUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives callbacks from the color grid, the color chooser, the group picker and the preview
 * dialog, so those dialogs feed their results back into the same apply path.
 */
public class StripEffectDetailsActivity extends BaseActivity implements EffectColorsAdapter.SwatchClickedListener , ChooseColorFragment.ChooseColorListener, SelectGroupFragment.OnSelectGroupInteractionListener,EffectPreviewDialog.EffectPreviewListener {
    @BindView(R.id.title_tv)
    AppCompatTextView titleTextview;
    @BindView(R.id.up_button)
    ImageButton upButton;
    @BindView(R.id.btn_preview)
    CenteredLeftDrawableButton btnPreview;
    @BindView(R.id.btn_apply)
    CenteredLeftDrawableButton btnApply;
    @BindView(R.id.rv_colors)
    RecyclerView rvColors;
    @BindView(R.id.btn_edit_color)
    Button mBtnEditColor;
    @BindView(R.id.btn_preview_effect)
    Button mBtnPreview;
    @BindView(R.id.tv_length)
    TextView tvLength;
    @BindView(R.id.spinner_length)
    Spinner spinLength;
    @BindView(R.id.connection_view)
    ImageView mConnectionView;
    /**
     * Progress runs from 0 to 500 and is stored raw for restoring and for swatches; getSpeedMs
     * turns it into the value sent to the lights.
     */
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.bottom_buttons_layout)
    LinearLayout bottomButtonsLayout;
    /**
     * Records whether the group picker was opened by Apply (true) or Preview (false), because
     * onSelectGroups only receives the groups and must read the mode from here.
     */
    private boolean isApply=false;
    /**
     * Kept so onStop can cancel the progress timer when the activity is finishing.
     */
    private AppCountDownTimer mTimer;
    private Effect effect;
    private EffectColorsAdapter mEffectColorsAdapter;
    /**
     * -1 means no device id was passed; with groupId also -1 the screen works at network level.
     */
    private int bulbId = -1;
    private int groupId = -1;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so the icon only
     * refreshes while the screen is in the foreground.
     */
    private BroadcastReceiver mGatewayConnectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_effect_details);
        ButterKnife.bind(this);
        // Target ids are read first so that initUI, which resolves the target devices, sees them.
        readExtras();
        // Without the "effect_data" extra no effect can be resolved, so the screen backs out; the
        // code after this if/else still runs, building the receiver and setting the icon either
        // way.
        if (getIntent() == null || !getIntent().hasExtra("effect_data")) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            // The extra is a key that ServerEffectManager resolves to an Effect; a null result is
            // handled like a missing extra.
            effect = ServerEffectManager.sharedInstance().getEffectFor(getIntent().getStringExtra("effect_data"));
            if (effect != null) {
                initUI();
            } else {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }

        // Both actions lead to the same refresh, because setConnectionIcon rereads the current
        // state from SocketManager rather than trusting the action.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                    setConnectionIcon();
                } else if (action.equals("NOTIF_GATEWAY_SOCKET_CONNECTED")) {
                    setConnectionIcon();
                }
            }
        };
        setConnectionIcon();
    }

    /**
     * Picks the icon by priority: a live socket wins, then SQS availability, and Bluetooth is the
     * fallback when neither is available.
     */
    private void setConnectionIcon() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            mConnectionView.setImageResource(R.drawable.socket_small);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            mConnectionView.setImageResource(R.drawable.sqs_small);
        } else
            mConnectionView.setImageResource(R.drawable.bluetooth);
    }

    private void readExtras() {
        // Missing extras default to -1, which the rest of the class treats as not targeting a
        // device or group.
        bulbId = getIntent().getIntExtra("bulb_id", -1);
        groupId = getIntent().getIntExtra("group_id", -1);
    }

    private void initUI() {
        titleTextview.setText(effect.getName());
        // Effect index 180 is handled throughout as the segment-length effect: it gets the length
        // spinner here, loses the speed slider below and needs at least one chosen color before it
        // can be sent.
        showLengthUi(effect.getIndex() == 180);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        layoutManager.requestSimpleAnimationsInNextLayout();
        // The adapter is told whether the strip format is in use; isStripEffectNewFormatSupported
        // returns false for any non-strip effect.
        mEffectColorsAdapter = new EffectColorsAdapter(this, effect, isStripEffectNewFormatSupported());
        mEffectColorsAdapter.setOnSwatchClickedListener(this);
        // The colors are laid out as a grid of six columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        rvColors.setLayoutManager(gridLayoutManager);
        rvColors.setAdapter(mEffectColorsAdapter);
        // Preview is hidden only when neither the effect is a strip effect nor any target device
        // is a strip.
        if (!effect.isStripEffect() && !isStripPresent()) {
            mBtnPreview.setVisibility(View.GONE);
        }
        // Migration has to run before the format checks below, since they read the per-effect
        // index store that migration fills.
        migrateLegacyEffectColorSwatches();
        // Saved colors in the old format cannot be reused once every step of the check says the
        // devices now take the custom-color format.
        if (isSwitchingToNewCustomColorArrayArray()) {  //if selected effect is a strip effect and is about to switch to new format supported color array
            // Replaces both color stores with empty maps, so saved colors of every effect are
            // dropped, and getEffectColorSwatchItems below returns an empty list.
            clearSavedEffectColorsData();
            YesNoDialog.newInstance("As we are supporting new color palette here, previous selected colors will be discarded.",
                    getString(R.string.warning),
                    getString(R.string.alert_button_ok),
                    null)
                    .show(getSupportFragmentManager(), null);
        } else if (effect.isStripEffect() && isSwitchingFromNewCustomColorArrayToOld()) {    //if selected effect is a strip effect and is about to switch back from new format supported color array
            clearSavedEffectColorsData();
            YesNoDialog.newInstance("As we are not supporting new color palette here, previous selected colors will be discarded.",
                    getString(R.string.warning),
                    getString(R.string.alert_button_ok),
                    null)
                    .show(getSupportFragmentManager(), null);
        }

        List<SwatchItem> effectSwatchItems = getEffectColorSwatchItems();
        // When default colors are not offered, the edit toggle is hidden and the saved colors,
        // possibly none, are shown as they are.
        if (!VelnovexUtils.isEffectDefaultColorSupported(effect, getDevices())) {
            mBtnEditColor.setVisibility(View.GONE);
            mEffectColorsAdapter.setSwatchItems(effectSwatchItems);
        } else {
            // No saved colors means the screen starts in default mode (type 2) and the button
            // offers to edit; saved colors start in custom mode and the button offers to go back
            // to defaults.
            if (effectSwatchItems.isEmpty()) {
                mBtnEditColor.setText(R.string.edit_colors);
                setDefaultSwatch();
            } else {
                mBtnEditColor.setText(R.string.use_default_colors);
                mEffectColorsAdapter.setSwatchItems(effectSwatchItems);
            }
        }
        seekBar.setMax(500);
        // The Next label appears only when groupId names a regular group; a virtual group id finds
        // nothing here and keeps the Apply label.
        Group groupByGroupID = ConfigurationManager.sharedInstance().configuration.groupByGroupID(groupId);
        if (groupId != -1 && groupByGroupID != null) {
            btnApply.setText(R.string.button_next);
        }
        // Restores the slider after setMax so a saved value up to 500 is not clipped.
        setInitialSpeed();
        if (effect.getIndex() == 180) {
            findViewById(R.id.tv_speed).setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        }
    }


    /**
     * True when this effect has saved colors, they were stored without the custom-color flag and
     * the current target devices support that format.
     */
    private boolean isSwitchingToNewCustomColorArrayArray() {
        return getEffectColorSwatchItems().size() > 0
                && !isEffectColorSwatchesFromNewCustomColorArray()
                && isNewStripColorsWithCustomColorSupported();
    }

    /**
     * True when this effect has saved colors stored with the custom-color flag but the current
     * target devices do not support that format.
     */
    private boolean isSwitchingFromNewCustomColorArrayToOld() {
        return getEffectColorSwatchItems().size() > 0
                && isEffectColorSwatchesFromNewCustomColorArray()
                && !isNewStripColorsWithCustomColorSupported();
    }

    private boolean isStripEffectNewFormatSupported(){
        if(!effect.isStripEffect())return false;
        return BulbManager.sharedInstance().isNewStripEffectFormatSupported(getDevices());
    }

    /**
     * Scans the devices resolved by getDevices and returns true on the first strip found.
     */
    private boolean isStripPresent() {
        if (getDevices() == null) {
            return false;
        }
        for (Device device : getDevices()) {
            if (device.isStrip()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan limited to a group's non-deleted devices; a null group counts as having no strip.
     */
    private boolean isStripPresent(Group group) {
        if (group == null) {
            return false;
        }
        for (Device device : group.nonDeletedDevices()) {
            if (device.isStrip()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the target devices in a fixed order: all non-deleted devices at network level, else
     * the device for bulbId, else the group for groupId, else the virtual group for groupId; when
     * none match it returns an empty list.
     */
    private List<Device> getDevices() {
        Configuration config = ConfigurationManager.sharedInstance().configuration;
        if (isNetworkLevel()) {
            return config.allNonDeletedDevices();
        } else {
            Device device = config.deviceByDeviceID(bulbId);
            if (device != null) {
                return Collections.singletonList(device);
            } else {
                Group group = config.groupByGroupID(groupId);
                if (group != null) {
                    return group.nonDeletedDevices();
                } else {
                    group = config.virtualGroupByGroupID(groupId);
                    if (group != null) {
                        return group.nonDeletedDevices();
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Loads the default colors into the grid and switches the adapter to default mode (type 2).
     * The defaults depend on the effect number and on whether a strip is among the targets. A
     * strip effect uses its own index and keeps hasStrip true; other effects use the server index
     * and set hasStrip from the target devices.
     */
    private void setDefaultSwatch() {
        boolean hasStrip = true;
        int type = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
        if (effect.isStripEffect()) {
            type = effect.getIndex();
        } else {
            Configuration config = ConfigurationManager.sharedInstance().configuration;
            // At network level one strip anywhere is enough to ask for strip defaults; otherwise
            // hasStrip becomes false.
            if (isNetworkLevel()) {
                List<Device> devices = config.allNonDeletedDevices();
                for (Device device : devices) {
                    if (device.isStrip()) {
                        mEffectColorsAdapter.setSwatchType(2);
                        mEffectColorsAdapter.setData(SwatchManager.sharedManager().getDefaultSwatchesForEffect(hasStrip, type));
                        return;
                    }
                }
                hasStrip = false;

            } else {
                // A single device decides directly by its own strip flag.
                Device device = config.deviceByDeviceID(bulbId);
                if (device != null) {
                    hasStrip = device.isStrip();
                } else {
                    Group group = config.groupByGroupID(groupId);
                    if (group != null) {
                        // This branch scans group.devices, not nonDeletedDevices, so deleted
                        // members still count.
                        List<Device> devices = group.devices;
                        for (Device device1 : devices) {
                            if (device1.isStrip()) {
                                mEffectColorsAdapter.setSwatchType(2);
                                mEffectColorsAdapter.setData(SwatchManager.sharedManager().getDefaultSwatchesForEffect(hasStrip, type));
                                return;
                            }
                        }
                        hasStrip = false;

                    } else {
                        group = config.virtualGroupByGroupID(groupId);
                        if (group != null) {
                            // A virtual group is scanned through its sub-group devices.
                            List<Device> devices = group.getSubGroupDevices();
                            for (Device device2 : devices) {
                                if (device2.isStrip()) {
                                    mEffectColorsAdapter.setSwatchType(2);
                                    mEffectColorsAdapter.setData(SwatchManager.sharedManager().getDefaultSwatchesForEffect(hasStrip, type));
                                    return;
                                }
                            }

                        }
                        // Reached both when no virtual group matches and when it holds no strip,
                        // so either case asks for non-strip defaults.
                        hasStrip = false;
                    }
                }
            }

        }

        // Shared tail for a strip effect, for a single device and for every branch that found no
        // strip.
        mEffectColorsAdapter.setSwatchType(2);
        mEffectColorsAdapter.setData(SwatchManager.sharedManager().getDefaultSwatchesForEffect(hasStrip, type));
    }

    @OnClick({R.id.up_button, R.id.btn_apply, R.id.btn_preview_effect, R.id.btn_edit_color, R.id.btn_preview,R.id.btn_effect_swatch})
    public void onViewClicked(View view) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        // Captured once before the switch and used by the index-180 checks; in default mode it
        // holds whatever the adapter currently shows.
        List<SwatchItem> swatchItems = mEffectColorsAdapter.getItems();
        Device selectedDevice = configuration.deviceByDeviceID(bulbId);
        switch (view.getId()) {
            case R.id.up_button:
                onBackPressed();
                break;
            case R.id.btn_preview:
                // Effect 180 cannot be sent without at least one color, so the user is warned
                // instead.
                if (effect.getIndex() == 180 && swatchItems.size() == 0) {
                    showWarningAlert();
                    return;
                }
                // Preview sends without saving: network level sends to every group, a device id
                // sends to that device, and otherwise the group picker opens in preview mode. It
                // still runs the same progress timer, which closes the screen at the end.
                if (isNetworkLevel()) {
                    applyEffectWithColors(null, null, false);
                } else if (selectedDevice != null) {
                    applyEffectWithColors(null, selectedDevice, false);
                } else {
                    isApply=false;
                    SelectGroupFragment.newInstance(true, groupId,effect.getIndex()).show(getSupportFragmentManager(), null);
                }
                break;
            case R.id.btn_apply:
                if (effect.getIndex() == 180 && swatchItems.size() == 0) {
                    showWarningAlert();
                    return;
                }
                // Apply follows the same routing as Preview but also saves speed and colors, and a
                // virtual group id is applied to directly without the picker.
                if (isNetworkLevel()) {
                    applyEffectWithColors(null, null, true);
                } else if (selectedDevice != null) {
                    applyEffectWithColors(null, selectedDevice, true);
                } else {
                    Group selectedGroup = configuration.virtualGroupByGroupID(groupId);
                    if (selectedGroup != null) {
                        applyEffectWithColors(selectedGroup, null, true);
                    } else {
                        isApply=true;
                        SelectGroupFragment.newInstance(true, groupId,effect.getIndex()).show(getSupportFragmentManager(), null);
                    }
                }
                break;
            case R.id.btn_preview_effect:
                // The in-app preview works only for strip effects or when a strip is among the
                // targets; otherwise the click does nothing.
                if (!(effect.isStripEffect() || isStripPresent())) {
                    break;
                }
                if (effect.getIndex() == 180 && swatchItems.size() == 0) {
                    showWarningAlert();
                    return;
                }
                List<Swatch> swatchList;
                // With an empty grid the preview falls back to the strip default colors for this
                // effect index, unless default colors are not supported, in which case the user is
                // warned.
                if (mEffectColorsAdapter.getItems().size() == 0) {
                    if (!VelnovexUtils.isEffectDefaultColorSupported(effect, getDevices())) {
                        showWarningAlert();
                        return;
                    }
                    swatchList = SwatchManager.sharedManager().getDefaultSwatchesForEffect(true, effect.getIndex());
                } else {
                    swatchList = mEffectColorsAdapter.getItems().stream().map(SwatchItem::getSwatch).collect(Collectors.toList());
                }
                EffectPreviewDialog dialog = new EffectPreviewDialog();
                Bundle args = new Bundle();
                args.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(swatchList));
                args.putInt("effect_index", effect.getIndex());
                // For effect 180 the "effect_speed" argument carries the segment length from the
                // spinner instead of a speed; the spinner values must parse as integers.
                if (effect.getIndex() == 180) {
                    int length = Integer.parseInt(String.valueOf(spinLength.getSelectedItem()));
                    args.putInt("effect_speed", length);
                } else {
                    args.putInt("effect_speed", getSpeedMs());
                }
                // The preview uses the majority strip direction of the target devices.
                args.putInt("strip_direction", getDirection());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), null);
                break;
            case R.id.btn_edit_color:
                // Toggles between default mode (type 2) and custom mode (type 0); going to custom
                // reloads the colors saved for this effect, which may be an empty list.
                if (mEffectColorsAdapter.getSwatchType() == 2) {
                    mBtnEditColor.setText(R.string.use_default_colors);
                    mEffectColorsAdapter.setSwatchType(0);
                    mEffectColorsAdapter.setSwatchItems(getEffectColorSwatchItems());
                } else {
                    mBtnEditColor.setText(R.string.edit_colors);
                    setDefaultSwatch();
                }
                break;
            case R.id.btn_effect_swatch:
                if (effect.getIndex() == 180 && swatchItems.size() == 0) {
                    showWarningAlert();
                    return;
                }
                // A swatch with the same effect, colors and speed or length is not created twice;
                // otherwise the user is asked for a name.
                if(isEffectSwatchExist()){
                    YesNoDialog.newInstance("Looks like Effect Swatch with these settings is already created.",
                            getString(R.string.warning),
                            getString(R.string.alert_button_ok),
                            null)
                            .show(getSupportFragmentManager(), null);
                }else {
                    showNameAlert();
                }
                break;
        }
    }

    /**
     * Majority vote over strip devices: a direction of 1 counts as positive and any other value as
     * negative, non-strip devices are ignored, and a tie gives 0. For example, three strips at 1
     * and one at another value give 1; two and two give 0.
     */
    private int getDirection() {
        int direction = 0;
        List<Device> devices = getDevices();
        if (devices != null) {
            int positive = 0;
            int negative = 0;
            for (Device device : devices) {
                if (device.isStrip()) {
                    if (device.getStripDirection() == 1) {
                        positive++;
                    } else {
                        negative++;
                    }
                }
            }
            if (positive > negative) {
                direction = 1;
            }
        }
        return direction;
    }

    /**
     * Prompts for a swatch name and saves it only if the name is non-empty and not taken.
     */
    private void showNameAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.VelnovexLightDialog);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_input, null);
        builder.setView(dialogView);
        TextView tvEnterPassword = (TextView) dialogView.findViewById(R.id.tv_enter_password);
        tvEnterPassword.setText("Effect Swatch Name");
        final EditText et_password = (EditText) dialogView.findViewById(R.id.et_password);
        et_password.setHint("Enter Name");
        // The positive button starts with no listener and gets one in onShow, because a listener
        // passed to the builder would close the dialog even when the name is rejected.
        builder.setPositiveButton(R.string.button_save, null);
        builder.setNegativeButton(R.string.button_cancel, (dialog1, which) -> dialog1.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(v -> {
                    // The name is trimmed, so surrounding spaces neither count as a name nor make
                    // a different name.
                    String passWord = et_password.getText().toString().trim();
                    if (TextUtils.isEmpty(passWord)) {
                        Toast.makeText(StripEffectDetailsActivity.this, "Enter name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // On a taken name only a toast appears and the dialog stays open for another
                    // try.
                    if(isEffectSwatchNameExist(passWord)){
                        Toast.makeText(StripEffectDetailsActivity.this, "This name is already taken, please try again", Toast.LENGTH_SHORT).show();
                    }else {
                        saveEffectDetailsSwatch(passWord);
                        dialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * Exact, case-sensitive comparison against every saved effect swatch name; no stored list
     * means no clash.
     */
    private boolean isEffectSwatchNameExist(String name){
       List<EffectSwatch> effectSwatchList= SwatchManager.sharedManager().getEffectDetailsSwatches();
        if(effectSwatchList==null||effectSwatchList.isEmpty()){
            return false;
        }
        for (EffectSwatch swatch: effectSwatchList) {
            if(swatch.getName().equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a saved swatch equal to the current settings: same effect id, same colors, and for
     * effect 180 the same segment length, otherwise the same raw slider progress.
     */
    private boolean isEffectSwatchExist(){
        List<EffectSwatch> effectSwatchList= SwatchManager.sharedManager().getEffectDetailsSwatches();
        if(effectSwatchList==null||effectSwatchList.isEmpty()){
            return false;
        }
        // The effect id is normalized exactly as in saveEffectDetailsSwatch so the two match:
        // strip effects use their own index, others the server index, and ids below 128 get 128
        // added (52 becomes 180).
        int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
        if(effect.isStripEffect()){
            effectId=effect.getIndex();
        }
        if(effectId<128)
            effectId+=128;
        for (EffectSwatch swatch: effectSwatchList) {
            if(swatch.getEffectId()==effectId){
                if(isEffectSwatchColorSame(swatch)){
                    // The comparison uses the normalized id, so an effect whose raw index is 52 is
                    // also compared by segment length.
                    if(effectId==180){
                        int length = Integer.parseInt(String.valueOf(spinLength.getSelectedItem()));
                        if(swatch.getSegmentLength()==length){
                            return true;
                        }
                    }
                    else if(swatch.getSpeedMs()==seekBar.getProgress()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Returns true if colors equal.
    private boolean isEffectSwatchColorSame(EffectSwatch effectSwatch){
        List<SwatchItem> swatchItems = mEffectColorsAdapter.getItems();
        //If "Use Default Colors" button is selected.
        if (mEffectColorsAdapter.getSwatchType() == 2) {
            // Default mode stores no colors, so it is compared as an empty list.
            swatchItems=new ArrayList<>();
        }
        List<Integer>colorIndexList = effectSwatch.getSwatchIndexList();
        if(colorIndexList==null){
            colorIndexList= new ArrayList<>();
        }
        // Lists of different length differ; two empty lists match without checking the format
        // flag.
        if(colorIndexList.size()!=swatchItems.size()){
            return false;
        }
        if(swatchItems.size()==0){
            return true;
        }
        // Index lists in the custom and the older format are not comparable, so a flag mismatch
        // counts as different colors.
        if(effectSwatch.isCustomColorSwatch()!=isNewStripColorsWithCustomColorSupported()){
            return false;
        }

        // Order matters: the same indexes in another order are a different swatch.
        for(int i=0;i<swatchItems.size();i++){
            if(colorIndexList.get(i)!=swatchItems.get(i).getColorIndex()){
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a new EffectSwatch to the stored list and writes the whole list back through
     * SwatchManager.
     */
    private void saveEffectDetailsSwatch(String name){
        ArrayList<EffectSwatch> effectSwatchList= SwatchManager.sharedManager().getEffectDetailsSwatches();
        List<SwatchItem> swatchItems = mEffectColorsAdapter.getItems();
        //If "Use Default Colors" button is selected.
        if (mEffectColorsAdapter.getSwatchType() == 2) {
            swatchItems=new ArrayList<>();
        }
        int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
        if(effect.isStripEffect()){
            effectId=effect.getIndex();
        }
        if(effectId<128)
            effectId+=128;
        // In default mode this list is empty, so the swatch records no colors.
        List<Integer> colorIndexes = swatchItems.stream().map(SwatchItem::getColorIndex).collect(Collectors.toList());
        // Segment length is stored as 1 unless the effect is 180, matching what
        // applyEffectWithColors sends.
        int length =1;
        if (effect.getIndex() == 180) {
             length = Integer.parseInt(String.valueOf(spinLength.getSelectedItem()));
        }
        // An empty color list is never flagged as custom-format, even when the devices support it.
        boolean isFromCustomColorSupported = isNewStripColorsWithCustomColorSupported()&&colorIndexes.size()>0;

        // Speed is saved as the raw slider progress; the effect name is stored alongside the
        // normalized id.
        EffectSwatch effectSwatch = new EffectSwatch(name,effectId,seekBar.getProgress(),length,effect.getName(),colorIndexes,isFromCustomColorSupported);
        effectSwatchList.add(effectSwatch);
        SwatchManager.sharedManager().setEffectDetailsSwatches(effectSwatchList);

        Toast.makeText(this, "Effect Swatch added successfully.", Toast.LENGTH_SHORT).show();

    }


    /**
     * Shows the length label and spinner, filled from a resource array, only when asked; otherwise
     * both are removed from the layout.
     */
    private void showLengthUi(boolean show) {
        if (show) {
            tvLength.setVisibility(View.VISIBLE);
            spinLength.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(spinLength.getContext(),
                    R.array.strip_length_array, R.layout.spin_right_item);
            adapter.setDropDownViewResource(R.layout.spin_dropdown_right_item_white);
            spinLength.setAdapter(adapter);
        } else {
            tvLength.setVisibility(View.GONE);
            spinLength.setVisibility(View.GONE);
        }
    }

    /**
     * Network level means neither a device nor a group id was passed.
     */
    private boolean isNetworkLevel() {
        return bulbId == -1 && groupId == -1;
    }

    /**
     * Sends the effect to a group, a device, or every eligible group when both are null. In
     * default mode (type 2) it sends an empty color list. The command is sent from the timer in
     * setProgress, while saving happens right away.
     */
    private void applyEffectWithColors(Group group, Device device, boolean isApply) {
        List<SwatchItem> swatchItems = mEffectColorsAdapter.getItems();
        //If "Use Default Colors" button is selected.
        if (mEffectColorsAdapter.getSwatchType() == 2) {
            swatchItems=new ArrayList<>();
        }
        int length = 1;
        if (effect.getIndex() == 180) {
            length = Integer.parseInt(String.valueOf(spinLength.getSelectedItem()));
        }
        setProgress(group, device, ConfigurationManager.sharedInstance().configuration, length, swatchItems);

        //If Use Default Color OR Edit Color Button is selected.
        if (mEffectColorsAdapter.getSwatchType() == 0 || mEffectColorsAdapter.getSwatchType() == 2) {
            if (isApply) {
                setEffectSpeed();
                setEffectColorIndexes(swatchItems);
            }
        }
    }

    /**
     * Runs a 2100 ms countdown with a 700 ms interval while showing a progress dialog; each tick
     * resends the effect and advances the message through 0, 33 and 66 percent.
     */
    private void setProgress(Group group, Device device, Configuration config, int length, List<SwatchItem> swatchItems) {
        showProgressDialog("Applying...");
        (mTimer = new AppCountDownTimer(2100, 700) {
            int[] progressArr = new int[]{0, 33, 66};
            int count = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Work is posted to the UI thread because it touches the progress dialog, and the
                // count guard keeps it to at most three sends.
                titleTextview.post(() -> {
                    if (count < progressArr.length) {
                        Log.i("OnTick", "logs:" + millisUntilFinished);
                        mProgressDialogFragment.setMessage("Applying..." + progressArr[count++] + "%");
                        startStripEffectWithColor(group, device, config, length, swatchItems);
                    }
                });
            }

            @Override
            public void onFinish() {
                // At the end the dialog shows 100 percent, then after 100 ms it is hidden and the
                // activity finishes, for preview as well as for apply.
                mProgressDialogFragment.setMessage("Applying...100%");
                titleTextview.postDelayed(() -> {
                    Log.i("OnTick", "finish");
                    StripEffectDetailsActivity.this.hideProgressDialog();
                    finish();
                }, 100);
            }
        }).start();
    }

    private void showWarningAlert() {
        YesNoDialog.newInstance(getString(R.string.msg_choose_color),
                getString(R.string.warning),
                getString(R.string.alert_button_ok),
                null)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Builds the payloads and sends the effect once. Non-strip effects get RGB colors split from
     * each swatch color; strip effects get the palette indexes plus the custom-format flag. Each
     * target also records this effect as its default and saves the effect details.
     */
    private void startStripEffectWithColor(Group group, Device device, Configuration config, int length, List<SwatchItem> swatchItems) {
        Log.i("Length is", length + " ");
        List<VelnovexSDK.StripRGBColor> rgbColors = new ArrayList<>();
        for (SwatchItem swatchItem : swatchItems) {
            Swatch swatch = swatchItem.getSwatch();
            rgbColors.add(new VelnovexSDK.StripRGBColor(Color.red(swatch.color), Color.green(swatch.color), Color.blue(swatch.color)));
        }
        List<Integer> colorIndexes = swatchItems.stream().map(SwatchItem::getColorIndex).collect(Collectors.toList());
        // Non-strip effects are sent with this server index, strip effects with their own index.
        int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
        if (group != null) {
            SharedPrefManager.sharedManager().setSharedData("default_id_GROUP_" + group.getGroupID(), "" + effect.getUid());
            saveDefaultEffectDetails(length, colorIndexes);
            if (!effect.isStripEffect()) {
                // Effect numbers below 128 are sent with 128 added, for example 52 goes out as
                // 180; the test is on effect.getIndex() even where the server index is what gets
                // sent.
                if (effect.getIndex() >= 128)
                    BulbManager.sharedInstance().startSpecialEffectWithColors(index, group, length, getSpeedMs(), 0, 0, rgbColors);
                else
                    BulbManager.sharedInstance().startSpecialEffectWithColors(index + 128, group, length, getSpeedMs(), 0, 0, rgbColors);
            } else {
                if (effect.getIndex() >= 128)
                    BulbManager.sharedInstance().startStripEffectwithColors(effect.getIndex(), group, length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
                else
                    BulbManager.sharedInstance().startStripEffectwithColors(effect.getIndex() + 128, group, length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
            }
        } else if (device != null) {
            SharedPrefManager.sharedManager().setSharedData("default_id_DEVICE_" + device.getDeviceID(), "" + effect.getUid());
            saveDefaultEffectDetails(length, colorIndexes);
            if (!effect.isStripEffect()) {
                if (effect.getIndex() >= 128)
                    BulbManager.sharedInstance().startSpecialEffectWithColors(index, device, length, getSpeedMs(), 0, 0, rgbColors);
                else
                    BulbManager.sharedInstance().startSpecialEffectWithColors(index + 128, device, length, getSpeedMs(), 0, 0, rgbColors);
            } else {
                if (effect.getIndex() >= 128)
                    BulbManager.sharedInstance().startStripEffectwithColors(effect.getIndex(), device, length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
                else
                    BulbManager.sharedInstance().startStripEffectwithColors(effect.getIndex() + 128, device, length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
            }
        } else {
            // Network level: gateway, astro timer, smart plug, street light and AC PWM groups are
            // skipped, and the rest get this effect as their default only if they can show it.
            List<Group> notDeletedGroups = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
            for (Group groupNotDeleted : notDeletedGroups) {
                if (groupNotDeleted.isGateway()
                        || groupNotDeleted.isAstroTimer()
                        || groupNotDeleted.isSmartPlug()
                        || groupNotDeleted.isMeshtekStreetLight()
                        || groupNotDeleted.isAcPwm())
                    continue;
                // Strip effects need a strip in the group; other effects need any device that
                // isSpecialEffectSupported accepts.
                if (effect.isStripEffect() ? isStripPresent(groupNotDeleted) : isSpecialEffectSupported(groupNotDeleted)) {
                    SharedPrefManager.sharedManager().setSharedData("default_id_GROUP_" + groupNotDeleted.getGroupID(), "" + effect.getUid());
                    // The details key depends only on the effect uid, so repeating this for each
                    // group rewrites the same entry.
                    saveDefaultEffectDetails(length, colorIndexes);
                }
            }
            // A single all-group command is sent once, after the defaults are recorded, whatever
            // the outcome of the loop.
            if (!effect.isStripEffect()) {
                if (effect.getIndex() >= 128) {
                    BulbManager.sharedInstance().startSpecialEffectWithColorsForAllGroup(index, length, getSpeedMs(), 0, 0, rgbColors);
                } else {
                    BulbManager.sharedInstance().startSpecialEffectWithColorsForAllGroup(index + 128, length, getSpeedMs(), 0, 0, rgbColors);
                }
            } else {
                if (effect.getIndex() >= 128) {
                    BulbManager.sharedInstance().startStripEffectWithColorsForAllGroup(effect.getIndex(), length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
                } else {
                    BulbManager.sharedInstance().startStripEffectWithColorsForAllGroup(effect.getIndex() + 128, length, getSpeedMs(), 0, 0, colorIndexes,isNewStripColorsWithCustomColorSupported());
                }
            }
        }
    }

    /**
     * A group supports special effects if any non-deleted device is a PWM controller, wall washer,
     * analog controller or strip.
     */
    private boolean isSpecialEffectSupported(Group group) {
        if (group == null) {
            return false;
        }
        for (Device device : group.nonDeletedDevices()) {
            if (device.isPwmController() || device.isWallWasher() || device.isAnalogController() || device.isStrip()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores speed, length, color indexes and format flag as JSON under "default_effect_details_"
     * plus the effect uid, one entry per effect.
     */
    private void saveDefaultEffectDetails(int length, List<Integer> colorIndexes) {
        EffectDetail effectDetail = new EffectDetail();
        effectDetail.setEffectSpeed(getSpeedMs());
        effectDetail.setSegmentLength(length);
        effectDetail.setIndexList(colorIndexes);
        effectDetail.setCustomColorSupported(isNewStripColorsWithCustomColorSupported());
        JSONObject obj = EffectDetail.toJson(effectDetail);
        SharedPrefManager.sharedManager().setSharedData("default_effect_details_" + effect.getUid(), obj.toString());
    }


    /**
     * Reverses the slider so further right means a smaller value, capped at 500: progress 0 gives
     * 510 and is capped to 500, 250 gives 260 and 500 gives 10, so the result stays within 10 to
     * 500.
     */
    private int getSpeedMs() {
        int finalValue = 510 - seekBar.getProgress();
        if (finalValue > 500) {
            finalValue = 500;
        }
        return finalValue;
    }


    @Override
    public void onSwatchClick(Swatch swatch, int position) {
        // In default mode colors cannot be edited one by one, so the user is told to switch to
        // custom mode first.
        if (mEffectColorsAdapter.getSwatchType() == 2) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance("If you want to change the Color, click on Edit Colors Button",
                    getString(R.string.warning),
                    getString(R.string.alert_button_ok),
                    null);
            yesNoDialog.show(getSupportFragmentManager(), null);
        } else {
            Bundle arguments = new Bundle();
            // Opens the chooser in update mode with the whole current list, the tapped position
            // and the format flag, and the result comes back through onColorUpdate.
            arguments.putString("EFFECT_COLOR_TYPE", "updateColor");
            arguments.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(mEffectColorsAdapter.getItems()));
            arguments.putString("effect_data", effect.getUid());
            arguments.putInt("COLOR_POSITION", position);
            arguments.putBoolean("is_from_custom_color_arr",isNewStripColorsWithCustomColorSupported());
            ChooseColorFragment.getColorFragment(arguments).show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Only strip effects can use the custom-color format, and only if BulbManager confirms the
     * resolved devices support it.
     */
    private boolean isNewStripColorsWithCustomColorSupported(){
        if (effect.isStripEffect()) {
            List<Device> devices = getDevices();
            if (devices == null) return false;
            return BulbManager.sharedInstance().isNewStripEffectWithCustomColorFormatSupported(devices);
        }
        return false;
    }

    @Override
    public void onAddClick() {
        // Same as the tap-to-edit path but in "newColor" mode with no position, so the chooser
        // appends a color.
        Bundle arguments = new Bundle();
        arguments.putString("EFFECT_COLOR_TYPE", "newColor");
        arguments.putString("effect_data", effect.getUid());
        arguments.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(mEffectColorsAdapter.getItems()));
        arguments.putBoolean("is_from_custom_color_arr",isNewStripColorsWithCustomColorSupported());
        ChooseColorFragment.getColorFragment(arguments).show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action; the single unregister in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayConnectionReceiver);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled only when the activity is finishing; if the screen is merely
        // stopped it keeps running, sending the effect and then finishing.
        if (isFinishing()) {
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }


    /**
     * Reads the "isFromCustomColorArray" flag of this effect's saved entry; no entry, a missing
     * flag or unparseable JSON all give false.
     */
    private boolean isEffectColorSwatchesFromNewCustomColorArray(){
        HashMap<String, String> swatches = SwatchManager.sharedManager().getEffectColorIndexes();
        if (swatches == null || swatches.size() == 0 || !swatches.containsKey(effect.getUid())) {
            return false;
        }
        String swatchesStr = swatches.get(effect.getUid());
        try {
            JSONObject obj = new JSONObject(swatchesStr);
            return obj.optBoolean("isFromCustomColorArray");
        } catch (JSONException ignored) {
        }
        return false;
    }


    /**
     * If Swatches already selected, that data will be fetched and returned.
     *
     * @return List of Saved Swatches.
     */
    private List<SwatchItem> getEffectColorSwatchItems() {
        HashMap<String, String> swatches = SwatchManager.sharedManager().getEffectColorIndexes();
        if (swatches == null || swatches.size() == 0 || !swatches.containsKey(effect.getUid())) {
            return new ArrayList<>();
        }
        String swatchesStr = swatches.get(effect.getUid());
        if (swatchesStr != null) {
            try {
                JSONObject obj = new JSONObject(swatchesStr);
                // The stored format flag is handed to SwatchItem.fromJSONObject so each index is
                // read in the format it was saved with.
                boolean isOldEffectColorData = obj.optBoolean("isFromCustomColorArray");
                JSONArray colorIndexesArr = obj.optJSONArray("colorIndexes");
                List<SwatchItem> items = new ArrayList<>();
                if(colorIndexesArr!=null){
                    for (int i=0;i<colorIndexesArr.length();i++){
                        SwatchItem swatchItem =  SwatchItem.fromJSONObject(isOldEffectColorData,colorIndexesArr.optJSONObject(i));
                        // Entries that fail to parse are skipped instead of failing the whole
                        // list.
                        if(swatchItem!=null)items.add(swatchItem);
                    }
                }
                // An entry with no usable colors gives an empty list, the same as having no entry.
                if(items.size()>0)return items;
            } catch (JSONException e) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reads the older store, which keeps each effect's colors as a JSON array of swatches; a
     * missing entry or bad JSON gives an empty list.
     */
    private List<Swatch> getEffectSwatchItemsLegacy() {
        HashMap<String, String> swatches = SwatchManager.sharedManager().getStripEffectColors();
        if (swatches == null || swatches.size() == 0 || !swatches.containsKey(effect.getUid())) {
            return new ArrayList<>();
        }
        String swatchesStr = swatches.get(effect.getUid());
        try {
            JSONArray array = new JSONArray(swatchesStr);
            return Swatch.fromJsonArray(array);
        } catch (JSONException e) {
        }
        return new ArrayList<>();
    }


    /**
     * Copies colors from the legacy store into the per-effect index store, tagging them with the
     * current format flag. It runs only while this effect has no entry in the index store, so
     * colors saved since are not overwritten.
     */
    private void migrateLegacyEffectColorSwatches(){
        List<Swatch> swatches  = getEffectSwatchItemsLegacy();
        HashMap<String, String> current = SwatchManager.sharedManager().getEffectColorIndexes();
        if(swatches.size()>0 && (current == null || !current.containsKey(effect.getUid()))){
            List<SwatchItem> items = new ArrayList<>();
            for (Swatch swatch:swatches) {
                // Each legacy color is mapped to its palette index through SwatchManager.
                int colorIndex = SwatchManager.sharedManager().getIndexFromSwatch(swatch);
                SwatchItem item = new SwatchItem(false,colorIndex,swatch,"");
                items.add(item);
            }
            setEffectColorIndexes(items);
        }
    }


    /**
     * Empties both the legacy and the per-effect index stores for all effects at once.
     */
    private void clearSavedEffectColorsData(){
        SwatchManager.sharedManager().setStripEffectColors(new HashMap<>());
        SwatchManager.sharedManager().setEffectColorIndexes(new HashMap<>());
    }

    /**
     * Read-modify-write of the shared map: only this effect's entry is replaced and the others are
     * written back as they were.
     */
    private void setEffectColorIndexes(List<SwatchItem> items) {
        HashMap<String, String> swatches = SwatchManager.sharedManager().getEffectColorIndexes();
        if (swatches == null) {
            swatches = new HashMap<>();
        }
        swatches.put(effect.getUid(), swatchItemsToJsonObj(items).toString());
        SwatchManager.sharedManager().setEffectColorIndexes(swatches);
    }

    /**
     * Builds {"isFromCustomColorArray": flag, "colorIndexes": [items]}, with the flag taken from
     * the current devices. If a put fails, the object built so far is still returned.
     */
    private JSONObject swatchItemsToJsonObj(List<SwatchItem> items){
        JSONObject object = new JSONObject();
        try {
            object.put("isFromCustomColorArray", isNewStripColorsWithCustomColorSupported());
            JSONArray colorIndexes = new JSONArray();
            for (SwatchItem item: items) {
                colorIndexes.put(item.toJSONObject());
            }
            object.put("colorIndexes",colorIndexes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Restores the slider from the saved raw progress for this effect; only values from 1 to 500
     * are used, so a saved 0 or an unparseable value leaves the slider at its default.
     */
    private void setInitialSpeed() {
        HashMap<String, String> speeds = ParcelableUtil.convertStringToHashMap(SharedPrefManager.sharedManager().getSharedDataString("effect_speed"));
        if (speeds != null && speeds.containsKey(effect.getUid())) {
            String speedMs = speeds.get(effect.getUid());
            try {
                int speed = Integer.parseInt(speedMs);
                if (speed > 0 && speed <= 500) {
                    seekBar.setProgress(speed);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void setEffectSpeed() {
        // Read-modify-write of the speed map so other effects' speeds are kept; the raw slider
        // progress is stored, not the getSpeedMs value.
        HashMap<String, String> speeds = ParcelableUtil.convertStringToHashMap(SharedPrefManager.sharedManager().getSharedDataString("effect_speed"));
        if (speeds == null) {
            speeds = new HashMap<>();
        }
        speeds.put(effect.getUid(), String.valueOf(seekBar.getProgress()));
        SharedPrefManager.sharedManager().setSharedData("effect_speed", ParcelableUtil.convertSpeedMapToString(speeds));
    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    public void onColorUpdate(List<SwatchItem> items) {
        // Setting the adapter again forces the grid to rebind with the returned list.
        mEffectColorsAdapter.setSwatchItems(items);
        rvColors.setAdapter(mEffectColorsAdapter);
    }


    @Override
    void onConfigurationUpdated() {
    }

    @Override
    public void onSelectGroups(Group[] groups) {
        // An empty selection does nothing; more than one group is sent network-wide, the same as
        // passing no group.
        if(groups.length>0){
            if(groups.length>1){
                applyEffectWithColors(null,null,isApply);
            }else {
                // Whether this applies or only previews depends on the isApply value set by the
                // button that opened the picker.
                applyEffectWithColors(groups[0],null,isApply);
            }
        }
    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    public void onApply() {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        Device selectedDevice = configuration.deviceByDeviceID(bulbId);
        if (isNetworkLevel()) {
            applyEffectWithColors(null, null, true);
        } else if (selectedDevice != null) {
            applyEffectWithColors(null, selectedDevice, true);
        } else {
            isApply=true;
            SelectGroupFragment.newInstance(true, groupId,effect.getIndex()).show(getSupportFragmentManager(), null);
        }
    }
}
