/*
 * Drives one step of schedule setup: the user picks colors, speed and, for effect index 180, a
 * segment length for one light effect, and the result goes back to the host as an EffectDetail.
 * The arguments name an effect, and getThemeFor resolves it, also setting isStaticEffect and
 * effectUid, which later steps read. initUI builds the color grid and may wipe saved colors whose
 * format no longer matches the target devices. Each onResume then loads colors and speed, either
 * from the host activity's effectDetail or from colors saved in SwatchManager under the effect
 * uid. Edits arrive through the color chooser callbacks, and onNext packs the adapter and controls
 * into a new EffectDetail for the listener.
 */
package com.velnovex.fragments.curatedschedules;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.adapters.EffectColorsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.ChooseColorFragment;
import com.velnovex.dialogs.EffectPreviewDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.SwatchItem;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VelnovexUtils;
import com.velnovex.utils.ParcelableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's click listener, the host's next-button handler and the color chooser's
 * update target, so all three kinds of callback end up changing the same adapter.
 */
public class SelectStripEffectDetailFragment extends Fragment implements EffectColorsAdapter.SwatchClickedListener,
        NextActionProvider, ChooseColorFragment.ChooseColorListener {
    @BindView(R.id.rv_colors)
    RecyclerView rvColors;
    @BindView(R.id.btn_edit_color)
    Button mBtnEditColor;
    @BindView(R.id.btn_preview)
    Button mBtnPreview;

    /**
     * Progress runs 0..500 after initUI and maps inversely to the effect speed value: see
     * getSpeedMs and setEffectDetails.
     */
    @BindView(R.id.sb_speed)
    SeekBar sbSpeed;
    @BindView(R.id.tv_length)
    TextView tvLength;
    @BindView(R.id.spin_length)
    Spinner spinLength;

    /**
     * Swatch type 2 marks that the default swatches are on show, and 0 marks user-chosen or saved
     * colors; the edit button and saveEffectDetails branch on this.
     */
    private EffectColorsAdapter mEffectColorsAdapter;
    private Effect mSelectedTheme;
    private String mThemeId;
    /**
     * True only when the resolved effect has index 180; this turns on the length spinner, hides
     * the speed bar and requires at least one color.
     */
    private boolean isStaticEffect = false;
    /**
     * Key under which this effect's colors and speed are looked up in SwatchManager maps and
     * shared preferences; null until getThemeFor finds an effect.
     */
    private String effectUid;
    /**
     * Set in onAttach from the host context and cleared in onDetach, so callbacks check it before
     * use.
     */
    protected OnStripEffectDetailsSelectListener mListener;
    /**
     * -1 means the whole configuration's devices are targeted; any other value selects one group
     * by id.
     */
    private int mGroupId = -1;

    public SelectStripEffectDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the arguments that getData reads back; the theme id must resolve through
     * ServerEffectManager, because onCreateView dereferences the resolved effect unconditionally.
     */
    public static SelectStripEffectDetailFragment newInstance(String mTitle, String mThemeId, int mGroupId) {
        SelectStripEffectDetailFragment fragment = new SelectStripEffectDetailFragment();
        Bundle args = new Bundle();
        args.putString("title", mTitle);
        args.putString("theme_id", mThemeId);
        args.putInt("brightness", -1);
        args.putInt("gId", mGroupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnStripEffectDetailsSelectListener, otherwise attachListener
        // throws and the fragment cannot attach.
        attachListener(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void attachListener(Context context) {
        if (context instanceof OnStripEffectDetailsSelectListener) {
            mListener = (OnStripEffectDetailsSelectListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnStripEffectDetailsSelectListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_effect_details, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);
        // Views must be bound before getData and initUI, since initUI configures sbSpeed,
        // spinLength and rvColors directly.
        ButterKnife.bind(this, rootView);
        getData();
        initUI();

        if (isStaticEffect) {
            rootView.findViewById(R.id.tv_speed).setVisibility(View.GONE);
            sbSpeed.setVisibility(View.GONE);
        }

        // Preview is only meaningful with strip hardware or a strip effect: it stays visible if
        // the effect is a strip effect or any targeted device is a strip.
        if (!mSelectedTheme.isStripEffect() && !isStripPresent()) {
            mBtnPreview.setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener = null;
        }
        super.onDetach();
    }

    private void getData() {
        Bundle args = getArguments();
        if (args != null) {
            String mTitle = args.getString("title");
            mThemeId = args.getString("theme_id");
            // Besides returning the effect, getThemeFor sets isStaticEffect and effectUid, which
            // initUI and the color loaders rely on.
            mSelectedTheme = getThemeFor(mThemeId);
            this.mGroupId = args.getInt("gId");
        }
    }

    private void initUI() {
        // isStaticEffect is already set by getData at this point, so the spinner is populated
        // before setEffectDetails may select an entry in it.
        showLengthUi(isStaticEffect);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.requestSimpleAnimationsInNextLayout();

        // The adapter is told whether the new strip format applies, which requires both a strip
        // effect and BulbManager approval for the current target devices.
        mEffectColorsAdapter = new EffectColorsAdapter(getContext(), mSelectedTheme, isStripEffectNewFormatSupported());
        sbSpeed.setMax(500);
        mEffectColorsAdapter.setOnSwatchClickedListener(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 6);
        rvColors.setLayoutManager(gridLayoutManager);
        rvColors.setAdapter(mEffectColorsAdapter);

        // The host's value for key 1267 is cast to boolean, so the host must return a non-null
        // Boolean for it; when true, the format reconciliation below is skipped entirely.
        boolean isNewScheduleEffectSelected = (boolean) mListener.getDataFor(1267);

        // If the previous data was not supporting custom color array, and the new theme support that,
        // Then we need to remove all the previous data and need to show ONLY new format data
        if (!isNewScheduleEffectSelected) {
            // Both switch checks need saved new-format colors for this effect to exist; clearing
            // wipes the saved maps for every effect, not just this one.
            if (isSwitchingToNewCustomColorArrayArray()) {
                clearSavedEffectColorsData();
                YesNoDialog yesNoDialog = YesNoDialog.newInstance("As we are supporting new color palette here, previous selected colors will be discarded.", getString(R.string.warning), getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), null);
            } else if (mSelectedTheme.isStripEffect() && isSwitchingFromNewCustomColorArrayToOld()) {
                // In case we are switching to old data model, we need to clear all and show fresh.
                clearSavedEffectColorsData();
                YesNoDialog yesNoDialog = YesNoDialog.newInstance("As we are not supporting new color palette here, previous selected colors will be discarded.", getString(R.string.warning), getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), null);
            }
        }


        mBtnEditColor.setOnClickListener(view -> {
            // The button toggles: from defaults (type 2) it switches to custom mode and reloads
            // saved colors, allowing saved-preference fallbacks; otherwise it reverts to defaults.
            if (mEffectColorsAdapter.getSwatchType() == 2) {
                mBtnEditColor.setText(R.string.use_default_colors);
                mEffectColorsAdapter.setSwatchType(0);
                List<SwatchItem> swatchItems = getEffectSwatches(true);
                mEffectColorsAdapter.setSwatchItems(swatchItems);
            } else {
                // setting default colors
                mBtnEditColor.setText(R.string.edit_colors);
                setDefaultSwatch();
            }
        });

        mBtnPreview.setOnClickListener(view -> {
            if (mSelectedTheme.isStripEffect() || isStripPresent()) {
                // For index 180 a preview without any chosen color is refused; for other effects
                // an empty list falls back to the effect's default swatches when the devices
                // support them.
                if (isStaticEffect && mEffectColorsAdapter.getItems().size() == 0) {
                    showWarningAlert();
                } else {
                    List<Swatch> colorArray;
                    if (mEffectColorsAdapter.getItems().size() == 0) {
                        if (VelnovexUtils.isEffectDefaultColorSupported(mSelectedTheme, getDevices())) {
                            colorArray = SwatchManager.sharedManager().getDefaultSwatchesForEffect(true, mSelectedTheme.getIndex());
                        } else {
                            // checking if effect supports default colors or not
                            showWarningAlert();
                            return;
                        }
                    } else {
                        colorArray = mEffectColorsAdapter.getItems().stream().map(SwatchItem::getSwatch).collect(Collectors.toList());
                    }
                    EffectPreviewDialog effectPreviewDialog = new EffectPreviewDialog();
                    Bundle args = new Bundle();
                    args.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(colorArray));
                    args.putInt("effect_index", mSelectedTheme.getIndex());
                    // Index 180 has no speed bar, so its preview sends the selected segment length
                    // in the effect_speed slot instead of the slider value.
                    if (mSelectedTheme.getIndex() == 180) {
                        args.putInt("effect_speed", Integer.parseInt(String.valueOf(spinLength.getSelectedItem())));
                    } else {
                        args.putInt("effect_speed", getSpeedMs());
                    }
                    args.putInt("strip_direction", getDirection());

                    effectPreviewDialog.setArguments(args);
                    effectPreviewDialog.show(getChildFragmentManager(), null);
                }
            }
        });
    }

    /**
     * Picks the strip direction held by most strip devices in the target; ties and an absence of
     * strips yield 0, e.g. two strips at 1 and two at 0 give 0, three at 1 and two at 0 give 1.
     */
    private int getDirection() {
        int dir = 0;
        List<Device> devs = getDevices();
        if (devs != null) {
            int count0 = 0, count1 = 0;
            for (Device dev : devs) {
                if (dev.isStrip()) {
                    if (dev.getStripDirection() == 1)
                        count1++;
                    else
                        count0++;
                }
            }
            if (count1 > count0)
                dir = 1;
        }
        return dir;
    }

    private boolean isStripEffectNewFormatSupported() {
        if (!mSelectedTheme.isStripEffect()) {
            return false;
        }
        return BulbManager.sharedInstance().isNewStripEffectFormatSupported(getDevices());
    }

    /**
     * Strip effects use their own index and always allow color picking; other effects use the
     * server index for the effect and allow picking only if a strip device is in the target,
     * scanning all configuration devices when mGroupId is -1, or group.devices of the matching
     * group otherwise.
     */
    private void setDefaultSwatch() {
        boolean isColorPickSupported;
        int themeId = ServerEffectManager.sharedInstance().getIndexForEffect(mSelectedTheme);
        if (mSelectedTheme.isStripEffect()) {
            isColorPickSupported = true;
            themeId = mSelectedTheme.getIndex(); // strip effects use their own index
        } else {
            Configuration mCurrentConfiguration = ConfigurationManager.sharedInstance().configuration;
            boolean isNearbyBulb = false;
            if (mGroupId == -1) {

                List<Device> devices = mCurrentConfiguration.allNonDeletedDevices();
                for (Device device : devices) {
                    if (device.isStrip()) {
                        isNearbyBulb = true;
                        break;
                    }
                }
            } else {
                Group group = mCurrentConfiguration.groupByGroupID(this.mGroupId);
                if (group != null) {
                    for (Device device : group.devices) {
                        if (device.isStrip()) {
                            isNearbyBulb = true;
                            break;
                        }
                    }
                }
            }
            isColorPickSupported = isNearbyBulb;
        }

        mEffectColorsAdapter.setSwatchType(2);
        // Marking type 2 before loading data means later clicks on swatches show the edit hint and
        // saveEffectDetails stores an empty index list.
        mEffectColorsAdapter.setData(SwatchManager.sharedManager().getDefaultSwatchesForEffect(isColorPickSupported, themeId));
    }

    /**
     * Only runs inside ConfigureScheduleActivity, because the saved effectDetail is read from that
     * activity. Without default-color support the edit button is hidden and whatever swatches
     * exist are shown; with support, an empty result falls back to defaults.
     */
    private void setEffectDetails() {
        if (getActivity() == null || !(getActivity() instanceof ConfigureScheduleActivity)) {
            return;
        }

        List<SwatchItem> swatches = getEffectSwatches(false);
        if (!VelnovexUtils.isEffectDefaultColorSupported(mSelectedTheme, getDevices())) {
            mBtnEditColor.setVisibility(View.GONE);
            mEffectColorsAdapter.setSwatchItems(swatches);
        } else if (swatches.isEmpty()) {
            mBtnEditColor.setText(R.string.edit_colors);
            setDefaultSwatch();
        } else {
            mBtnEditColor.setText(R.string.use_default_colors);
            mEffectColorsAdapter.setSwatchItems(swatches);
        }

        EffectDetail effectDetail = ((ConfigureScheduleActivity) getActivity()).effectDetail;
        if (effectDetail != null) {
            // Stored speeds are the inverse of slider progress, e.g. a saved speed of 410 restores
            // progress 100; setInitialSpeed ignores results outside 1..500.
            int speedMs = 510 - effectDetail.getEffectSpeed();
            setInitialSpeed(speedMs);
            if (isStaticEffect) {
                List<String> strSpeeds = Arrays.asList(getResources().getStringArray(R.array.strip_length_array));
                // The spinner entry is found by comparing the saved length as text with the
                // resource strings; if no entry matches, the selection is left unchanged.
                int index = strSpeeds.indexOf(String.valueOf(effectDetail.getSegmentLength()));
                if (index != -1) {
                    spinLength.setSelection(index);
                }
            }
        } else {
            // -1 signals that no detail exists, making setInitialSpeed fall back to the per-effect
            // speed stored in shared preferences.
            setInitialSpeed(-1);
        }

        mEffectColorsAdapter.notifyDataSetChanged();
    }

    /**
     * Replacing both maps discards saved colors in the legacy and in the indexed format for all
     * effects at once.
     */
    private void clearSavedEffectColorsData() {
        SwatchManager.sharedManager().setStripEffectColors(new HashMap<>());
        SwatchManager.sharedManager().setEffectColorIndexes(new HashMap<>());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Reloads colors and speed on every resume, while the listener is attached, and
            // restores the host's next button label.
            setEffectDetails();
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    /**
     * Has side effects: when the effect is found it updates isStaticEffect and effectUid; when not
     * found both keep their previous values and null is returned.
     */
    public Effect getThemeFor(String themeId) {
        Effect effect = ServerEffectManager.sharedInstance().getEffectForIndex(themeId);
        if (effect != null) {
            isStaticEffect = effect.getIndex() == 180;
            effectUid = effect.getUid();
        }
        return effect;
    }

    /**
     * True when saved colors exist in the old layout but the current devices support the custom
     * color array.
     */
    private boolean isSwitchingToNewCustomColorArrayArray() {
        return getEffectColorSwatchItems().size() > 0 && !isEffectColorSwatchesFromNewCustomColorArray() && isNewStripColorsWithCustomColorSupported();
    }

    /**
     * True when saved colors exist in the custom color array layout but the current devices no
     * longer support it.
     */
    private boolean isSwitchingFromNewCustomColorArrayToOld() {
        return getEffectColorSwatchItems().size() > 0 && isEffectColorSwatchesFromNewCustomColorArray() && !isNewStripColorsWithCustomColorSupported();
    }


    // checking if the saved swatches are from new format of custom color array
    private boolean isEffectColorSwatchesFromNewCustomColorArray() {
        // Entries are JSON objects keyed by effect uid; a missing key, missing flag or malformed
        // JSON all count as the old format.
        HashMap<String, String> indexedEffectColors = SwatchManager.sharedManager().getEffectColorIndexes();
        if (indexedEffectColors != null && indexedEffectColors.size() != 0) {
            Effect effect = getThemeFor(mThemeId);
            if (indexedEffectColors.containsKey(effect.getUid())) {
                String effectColors = indexedEffectColors.get(effect.getUid());
                try {
                    JSONObject jsonObject = new JSONObject(effectColors);
                    return jsonObject.optBoolean("isFromCustomColorArray");
                } catch (JSONException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Resolution order with a detail present: its index list, then its swatch list, then a format
     * check, then (only for an edit-button click) saved colors in the new format, then in the
     * legacy format. Without a detail, saved new-format colors are preferred, then legacy ones.
     */
    private List<SwatchItem> getEffectSwatches(boolean isFromDefaultClick) {
        EffectDetail effectDetail = getActivity() instanceof ConfigureScheduleActivity
                ? ((ConfigureScheduleActivity) getActivity()).effectDetail : null;
        List<SwatchItem> swatches = null;

        if (effectDetail != null) {
            swatches = new ArrayList<>();

            if (effectDetail.getIndexList() != null && !effectDetail.getIndexList().isEmpty()) {
                // has color indexes; whether the saved format is still supported is checked below.
                List<Integer> indexList = effectDetail.getIndexList();
                if (indexList != null) {
                    for (int i : indexList) {
                        // In custom color mode an index that SwatchManager cannot map to a swatch
                        // is dropped, so the result can be shorter than the index list.
                        if (effectDetail.isCustomColorSupported()) {
                            Swatch swatch = SwatchManager.sharedManager().getNewCustomColorSwatchFromIndex(i);
                            if (swatch != null)
                                swatches.add(new SwatchItem(i, swatch));
                        } else {
                            swatches.add(new SwatchItem(i, SwatchManager.sharedManager().getSwatchFromIndex(i)));
                        }
                    }
                }
            }

            if (swatches.size() == 0) {
                // check if has swatch list.
                if (effectDetail.getSwatchList() != null && !effectDetail.getSwatchList().isEmpty()) {
                    swatches = effectDetail.getSwatchList().stream()
                            .map(s -> new SwatchItem(false, SwatchManager.sharedManager().getIndexFromSwatch(s), s, ""))
                            .collect(Collectors.toList());
                }
            }

            // checking if old data format does support ONLY new format
            if (swatches.size() > 0) {
                // A mismatch between the detail's saved format and the current devices' support
                // resets the detail's flag and empties its lists, then returns an empty list;
                // setEffectDetails then shows defaults when they are supported.
                if (( effectDetail.isCustomColorSupported() && !isNewStripColorsWithCustomColorSupported())
                        || ( !effectDetail.isCustomColorSupported() && isNewStripColorsWithCustomColorSupported())) {
                    effectDetail.setCustomColorSupported(isNewStripColorsWithCustomColorSupported());
                    effectDetail.setIndexList(new ArrayList<>());
                    if (effectDetail.getSwatchList() != null) {
                        effectDetail.setSwatchList(new ArrayList<>());
                    }
                    return new ArrayList<>();
                } else if (mSelectedTheme.isStripCandleLightEffect()) {
                    if (swatches.size() > 1) {
                        swatches = swatches.subList(0, 1);
                        effectDetail.setIndexList(swatches.stream().map(SwatchItem::getColorIndex).collect(Collectors.toList()));
                    }
                }
            }

            // Saved preferences are consulted only on an edit-button click, so on resume an
            // emptied detail shows defaults rather than previously saved colors.
            if (swatches.size() == 0 && isFromDefaultClick) {
                // Try colors saved in the new format first
                List<SwatchItem> newSwatches = getEffectColorSwatchItems();
                if (newSwatches.size() > 0)
                    return newSwatches;

                // Old format class Swatch
                swatches = getEffectSwatchItemsLegacy().stream().map(s -> new SwatchItem(false, SwatchManager.sharedManager().getIndexFromSwatch(s), s, "")).collect(Collectors.toList());
            }

        } else {

            // No effect detail yet, so show the saved colors
            List<SwatchItem> newSwatches = getEffectColorSwatchItems();
            if (newSwatches.size() > 0)
                return newSwatches;

            // Old format class Swatch
            swatches = getEffectSwatchItemsLegacy().stream().map(s -> new SwatchItem(false, SwatchManager.sharedManager().getIndexFromSwatch(s), s, "")).collect(Collectors.toList());
        }
        return swatches;
    }

    /**
     * Expects JSON such as an object with an isFromCustomColorArray flag and a colorIndexes array
     * of objects; entries that SwatchItem cannot parse are skipped, and an empty, absent or
     * malformed record yields a fresh empty list.
     */
    private List<SwatchItem> getEffectColorSwatchItems() {
        List<SwatchItem> swatches = new ArrayList<>();
        HashMap<String, String> indexedEffectColors = SwatchManager.sharedManager().getEffectColorIndexes();
        if (indexedEffectColors != null && indexedEffectColors.size() != 0) {
            if (indexedEffectColors.containsKey(effectUid)) {
                String effectColors = indexedEffectColors.get(effectUid);
                if (effectColors != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(effectColors);
                        boolean isCustomColorSupported = jsonObject.optBoolean("isFromCustomColorArray");
                        JSONArray jsonArray = jsonObject.optJSONArray("colorIndexes");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SwatchItem swatchItem = SwatchItem.fromJSONObject(isCustomColorSupported, jsonArray.optJSONObject(i));
                                if (swatchItem != null) {
                                    swatches.add(swatchItem);
                                }
                            }
                        }
                        if (swatches.size() > 0) {
                            return swatches;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    // Reads the colors saved in the legacy strip effect format.
    private List<Swatch> getEffectSwatchItemsLegacy() {
        List<Swatch> swatches = new ArrayList<>();
        HashMap<String, String> dynamicEffectColors = SwatchManager.sharedManager().getStripEffectColors();
        if (dynamicEffectColors != null && dynamicEffectColors.size() != 0) {
            if (dynamicEffectColors.containsKey(effectUid)) {
                String effectColors = dynamicEffectColors.get(effectUid);
                try {
                    // The legacy record is a plain JSON array of swatches; a parse failure leaves
                    // the empty list in place.
                    JSONArray jsonArray = new JSONArray(effectColors);
                    swatches = Swatch.fromJsonArray((jsonArray));
                } catch (JSONException ignored) {
                }
            }
        }
        return swatches;
    }

    @Override
    public void onSwatchClick(Swatch swatch, int position) {
        if (getActivity() != null) {
            // While defaults are shown, tapping a swatch only shows a hint to use the edit button;
            // otherwise the chooser opens on the tapped position with the current list and request
            // code 1069.
            if (mEffectColorsAdapter.getSwatchType() == 2) {
                YesNoDialog yesNoDialog = YesNoDialog.newInstance("If you want to change the Color, click on Edit Colors Button", getString(R.string.warning), getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), null);
            } else {
                Bundle args = new Bundle();
                args.putString("EFFECT_COLOR_TYPE", "updateColor");
                args.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(mEffectColorsAdapter.getItems()));
                args.putString("effect_data", effectUid);
                args.putInt("COLOR_POSITION", position);
                // The chooser is told which color format applies so that new picks match what
                // saveEffectDetails will mark as the detail's format.
                args.putBoolean("is_from_custom_color_arr", isNewStripColorsWithCustomColorSupported());
                final ChooseColorFragment colorFragment = ChooseColorFragment.getColorFragment(args);
                colorFragment.setTargetFragment(this, 1069);
                colorFragment.show(getActivity().getSupportFragmentManager(), null);
            }
        }
    }

    @Override
    public void onAddClick() {
        if (getActivity() != null) {
            Bundle args = new Bundle();
            args.putString("EFFECT_COLOR_TYPE", "newColor");
            args.putString("effect_data", effectUid);
            args.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(mEffectColorsAdapter.getItems()));
            args.putBoolean("is_from_custom_color_arr", isNewStripColorsWithCustomColorSupported());
            ChooseColorFragment colorFragment = ChooseColorFragment.getColorFragment(args);
            colorFragment.setTargetFragment(this, 1069);
            colorFragment.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Only strip effects can use the custom color array; unresolved devices, such as a missing
     * group, count as no support.
     */
    private boolean isNewStripColorsWithCustomColorSupported() {
        if (mSelectedTheme.isStripEffect()) {
            List<Device> sameDevices = getDevices();
            if(sameDevices == null) return false;

            return BulbManager.sharedInstance().isNewStripEffectWithCustomColorFormatSupported(sameDevices);
        } else {
            return false;
        }
    }

    /**
     * Inverts slider progress into the stored speed value and caps it at 500, e.g. progress 0
     * gives 510, capped to 500, and progress 500 gives 10.
     */
    private int getSpeedMs() {
        int speed = 510 - sbSpeed.getProgress();
        if (speed > 500)
            return 500;

        return speed;
    }

    /**
     * The spinner's entries come from strip_length_array and are later parsed with
     * Integer.parseInt, so each entry must be an integer string.
     */
    private void showLengthUi(boolean flag) {
        if (flag) {
            tvLength.setVisibility(View.VISIBLE);
            spinLength.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapterTo = ArrayAdapter.createFromResource(spinLength.getContext(),
                    R.array.strip_length_array, R.layout.spin_right_item);
            adapterTo.setDropDownViewResource(R.layout.spin_dropdown_right_item_white);
            spinLength.setAdapter(adapterTo);
        } else {
            tvLength.setVisibility(View.GONE);
            spinLength.setVisibility(View.GONE);
        }
    }

    /**
     * A positive value up to 500 becomes the progress directly. With -1, the per-effect value from
     * shared preferences is used as progress as is, ignored when out of range, and replaced by 100
     * when it cannot be parsed; a missing entry leaves the slider untouched.
     */
    private void setInitialSpeed(int speed) {
        if (speed != -1) {
            if (speed > 0 && speed <= 500)
                sbSpeed.setProgress(speed);
        } else {
            String preString = SharedPrefManager.sharedManager().getSharedDataString("effect_speed");
            HashMap<String, String> prefSpeed = ParcelableUtil.convertStringToHashMap(preString);
            if (prefSpeed != null) {
                if (prefSpeed.containsKey(effectUid)) {
                    try {
                        int val = Integer.parseInt(prefSpeed.get(effectUid));
                        if (val > 0 && val <= 500)
                            sbSpeed.setProgress(val);
                    } catch (Exception e) {
                        sbSpeed.setProgress(100);
                    }
                }
            }
        }
    }

    private boolean isStripPresent() {
        List<Device> sameDevices = getDevices();
        if(sameDevices == null) return false;

        List<Device> allNonDeleted = sameDevices;
        for (Device device : allNonDeleted) {
            if (device.isStrip())
                return true;
        }
        return false;
    }

    /**
     * Returns null when mGroupId names a group that the configuration does not contain; callers
     * treat null as no devices.
     */
    private List<Device> getDevices() {
        Configuration mCurrentConfiguration = ConfigurationManager.sharedInstance().configuration;
        List<Device> sameDevices = null;
        if (mGroupId == -1) {
            sameDevices = mCurrentConfiguration.allNonDeletedDevices();
        } else {
            Group group = mCurrentConfiguration.groupByGroupID(this.mGroupId);
            if (group != null) {
                sameDevices = group.nonDeletedDevices();
            }
        }
        return sameDevices;
    }


    @Override
    public void onNext() {
        // The index 180 effect cannot proceed without a color; other effects may save an empty
        // list, which saveEffectDetails also produces while defaults are shown.
        if (isStaticEffect && mEffectColorsAdapter.getItems().size() == 0) {
            showWarningAlert();
        } else if (mListener != null) {
            mListener.onEffectDetailSelected(saveEffectDetails());
        }
    }

    private void showWarningAlert() {
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_choose_color), getString(R.string.warning), getString(R.string.alert_button_ok), null);
        yesNoDialog.show(getChildFragmentManager(), null);
    }

    public boolean isColorSelected() {
        return mEffectColorsAdapter.getItems().size() != 0;
    }

    /**
     * Builds a new detail from the current controls rather than editing the host's copy. Segment
     * length is 1 except for index 180, an empty index list stands for default colors, and candle
     * light keeps only the first chosen swatch.
     */
    public EffectDetail saveEffectDetails() {
        int segmentValue = 1;
        if (isStaticEffect) {
            segmentValue = Integer.parseInt(String.valueOf(spinLength.getSelectedItem()));
        }

        List<SwatchItem> swatches = mEffectColorsAdapter.getItems();
        if(mEffectColorsAdapter.getSwatchType() == 2){
            swatches = new ArrayList<>();
        }
        if(mSelectedTheme.isStripCandleLightEffect()){
            // supports single color only, if users have added more, we need to take first one only.
            if(swatches.size() > 1) {
                SwatchItem selectedSwatch = swatches.get(0);
                swatches = new ArrayList<>();
                swatches.add(selectedSwatch);
            }
        }
        EffectDetail details = new EffectDetail();
        details.setEffectSpeed(getSpeedMs());
        details.setSegmentLength(segmentValue);
        // The format flag is recomputed from the current devices, so it agrees with the check in
        // getEffectSwatches the next time this detail is loaded.
        details.setCustomColorSupported(isNewStripColorsWithCustomColorSupported());
        details.setIndexList(swatches.stream().map(SwatchItem::getColorIndex).collect(Collectors.toList()));
        return details;
    }

    @Override
    public void onColorUpdate(List<SwatchItem> swatches) {
        mEffectColorsAdapter.setSwatchItems(swatches);
        // Reassigning the same adapter forces the grid to rebind all items after the chooser
        // replaced the list.
        rvColors.setAdapter(mEffectColorsAdapter);
    }

    /**
     * Implemented by the hosting context; getDataFor, inherited from DataProviderInterface, must
     * answer key 1267 with a Boolean for initUI.
     */
    public interface OnStripEffectDetailsSelectListener extends DataProviderInterface {
        void onEffectDetailSelected(EffectDetail effectDetail);

        void setNextButtonText(int buttonTextRestId);
    }

}
