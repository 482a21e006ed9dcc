/*
 * Lists lighting effects as themes for a schedule step, reusing the theme-selection screen it
 * extends. Effects come from the shared ServerEffectManager, filtered by the white-only argument
 * and by whether the host's device list, fetched through mListener with getDataFor, supports newer
 * MR16 effects. getThemes gives one flat list whose content depends on whether a strip device is
 * present, while getParentList always gives two groups: normal effects, then strip effects. Each
 * theme's id is the manager's index for the effect as a string, which is compared with the
 * inherited mThemeId to expand a group.
 */
package com.velnovex.fragments.curatedschedules;

import android.os.Bundle;
import android.widget.Toast;

import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.adapters.ThemeParentAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.models.themes.Theme;
import com.velnovex.models.themes.ThemeImpl;
import com.velnovex.utils.VelnovexUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectEffectFragment extends SelectThemeFragment {

    private static final String KEY_IS_WHITE_ONLY = "KEY_IS_WHITE_ONLY";
    public static final String KEY_IS_MULTIPLE_EFFECTS = "KEY_IS_MULTIPLE_EFFECTS";
    /**
     * Read from the arguments in onCreate and passed to ServerEffectManager.getEffects to limit
     * the effect list.
     */
    private boolean mIsWhiteOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsWhiteOnly = getArguments().getBoolean(KEY_IS_WHITE_ONLY);
        }
    }

    /**
     * Packs the title, theme id, brightness and both flags into the arguments; of these, this
     * class itself reads back only the white-only flag.
     */
    public static SelectEffectFragment newInstance(String title, String themeId, int brightness, boolean isWhiteOnly, boolean isMultipleEffects) {
        SelectEffectFragment fragment = new SelectEffectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("theme_id", themeId);
        bundle.putInt("brightness", brightness);
        bundle.putBoolean(KEY_IS_WHITE_ONLY, isWhiteOnly);
        bundle.putBoolean(KEY_IS_MULTIPLE_EFFECTS, isMultipleEffects);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public List<Theme> getThemes() {
        List<Effect> listEffects = ServerEffectManager.sharedInstance().getEffects(mIsWhiteOnly,isMr16WithNewEffectPresent());
        List<Theme> effectList = new ArrayList<>();
        for (Effect effect : listEffects) {
            int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            // With a strip device that is not a repeater present, only strip effects are offered,
            // excluding the Maui sunrise effect. Effects whose own index is above 180 appear only
            // when the devices support new strip effects. The threshold uses effect.getIndex(),
            // while the theme id uses the manager's index.
            if (isStripPresent()) {
                if (effect.isStripEffect() && !effect.isMauiSunriseEffect()) {
                    if(effect.getIndex() > 180){
                        if(isStripNewEffectSupported()){
                            effectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), "strip", effect.getOnlyIcon(), effect.getOnlyBackground()));
                        }
                    }else {
                        effectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), "strip", effect.getOnlyIcon(), effect.getOnlyBackground()));
                    }
                }
            } else {
                if (!effect.isStripEffect()){
                    // Without such a strip device, only non-strip effects are offered. When the
                    // host is ConfigureScheduleActivity and reports the effect unsupported, the
                    // effect at manager index 134 is skipped; otherwise both branches build the
                    // same theme.
                    if ((getActivity() instanceof ConfigureScheduleActivity)
                            && !(((ConfigureScheduleActivity) getActivity()).isSpecialEffectSupported(effect))) {
                        if (ServerEffectManager.sharedInstance().getIndexForEffect(effect) == 134) {
                            continue;
                        }
                        // Newer MR16 effects use their icon-only and background-only images; other
                        // effects use the regular ones.
                        effectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), effect.getDescription(),
                                effect.isEffectNewMr16() ? effect.getOnlyIcon() :effect.getIcon(), effect.isEffectNewMr16() ? effect.getOnlyBackground(): effect.getBackground()));
                    } else {
                        effectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), effect.getDescription(),
                                effect.isEffectNewMr16() ? effect.getOnlyIcon() : effect.getIcon(), effect.isEffectNewMr16() ? effect.getOnlyBackground(): effect.getBackground()));
                    }
                }
            }
        }

        return effectList;
    }

    @Override
    public List<ThemeParentAdapter.ThemeParentItem> getParentList() {
        List<ThemeParentAdapter.ThemeParentItem> themesList = new ArrayList<>();
        List<Effect> listEffects = ServerEffectManager.sharedInstance().getEffects(mIsWhiteOnly, isMr16WithNewEffectPresent());

        List<Theme> stripEffectList = new ArrayList<>();
        List<Theme> effectList = new ArrayList<>();

        // Both groups start collapsed and are always returned, even when empty, with the normal
        // group first and the strip group second.
        ThemeParentAdapter.ThemeParentItem themeParentItem = new ThemeParentAdapter.ThemeParentItem();
        themeParentItem.setTitle(getString(R.string.normal_effect));
        themeParentItem.setExpanded(false);

        ThemeParentAdapter.ThemeParentItem stripParentItem = new ThemeParentAdapter.ThemeParentItem();
        stripParentItem.setTitle(getString(R.string.strip_effect));
        stripParentItem.setExpanded(false);

        for (Effect effect : listEffects) {

            int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            if (effect.isStripEffect()) {
                if (effect.isMauiSunriseEffect()) {
                } else {
                    if(effect.getIndex() > 180){
                        if(isStripNewEffectSupported()){
                            stripEffectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), "strip", effect.getOnlyIcon(), effect.getOnlyBackground()));
                        }
                    }else {
                        stripEffectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), "strip", effect.getOnlyIcon(), effect.getOnlyBackground()));
                    }
                }

                // Expands the strip group when the current theme id matches this effect's id; the
                // check runs whether or not the effect was added above.
                if (String.valueOf(index).equals(mThemeId)) {
                    stripParentItem.setExpanded(true);
                }
            } else {
                // Same rule as in getThemes: manager index 134 is skipped when the schedule host
                // reports the effect unsupported.
                if ((getActivity() instanceof ConfigureScheduleActivity)
                        && !(((ConfigureScheduleActivity) getActivity()).isSpecialEffectSupported(effect))) {
                    if (ServerEffectManager.sharedInstance().getIndexForEffect(effect) == 134) {
                        continue;
                    }
                }
                effectList.add(new ThemeImpl(String.valueOf(index), effect.getName(), effect.getDescription(), effect.isEffectNewMr16()?effect.getOnlyIcon():effect.getIcon(), effect.isEffectNewMr16()?effect.getOnlyBackground():effect.getBackground()));

                if (String.valueOf(index).equals(mThemeId)) {
                    themeParentItem.setExpanded(true);
                }
            }
        }

        themeParentItem.setSubItems(effectList);
        themesList.add(themeParentItem);

        stripParentItem.setSubItems(stripEffectList);
        themesList.add(stripParentItem);

        return themesList;
    }

    private boolean isStripPresent() {
        // Returns true as soon as one device is a strip and not a repeater, and false for an empty
        // list. Each device helper here fetches the list anew from mListener, so the fragment must
        // be attached.
        List<Device> deviceList = (List<Device>) mListener.getDataFor(234);
        for (Device device : deviceList) {
            if (device.isStrip() && !device.isRepeater()) {
                return true;
            }
        }
        return false;
    }

    private boolean isStripNewEffectSupported() {
        List<Device> deviceList = (List<Device>) mListener.getDataFor(234);
        return VelnovexUtils.isNewStripEffectSupported(deviceList);
    }

    private boolean isMr16WithNewEffectPresent(){
        // The answer from VelnovexUtils is passed to getEffects in both getThemes and
        // getParentList.
        List<Device> deviceList = (List<Device>) mListener.getDataFor(234);
        return VelnovexUtils.isNewMr16EffectSupported(deviceList);
    }

    @Override
    public void onNext() {
        // Shows a hint when no effect is chosen, then hands off to the parent's onNext in either
        // case.
        if (mSelectedTheme == null) {
            Toast.makeText(getActivity(), R.string.select_effect, Toast.LENGTH_SHORT).show();
        }
        super.onNext();
    }
}
