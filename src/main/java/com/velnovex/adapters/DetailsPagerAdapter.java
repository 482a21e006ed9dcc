/*
 * Builds the whole page list for one wrapper in the constructor and serves it by position to a
 * state-saving pager; the list is not changed afterwards. Groups start with a bulb list page, and
 * groups with no bulbs or no controls stop there. Lighting pages are added for bulbs and for
 * groups that are not astro timer, smart plug or single-channel PWM, leaving out colour and effect
 * pages for white-only wrappers. Groups end with a schedule page unless openingTab is 2.
 */
package com.velnovex.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.ColorsFragment;
import com.velnovex.fragments.DashboardFragment;
import com.velnovex.fragments.LightingControllerFragment;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.ServerEffectsFragment;
import com.velnovex.fragments.ServerPresetsFragment;
import com.velnovex.fragments.TitleProvider;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;

import java.util.ArrayList;
import java.util.List;

public class DetailsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments = new ArrayList<>();
    private Context mContext;

    public DetailsPagerAdapter(Context context, FragmentManager fm, VelnovexWrapper wrapper, int openingTab) {
        super(fm);

        // All six optional fragments are created and padded before it is decided which ones are
        // added.
        int padding = (int) context.getResources().getDimension(R.dimen.group_detail_page_top_offset);

        ColorsFragment colorsFragment = ColorsFragment.newInstance();
        colorsFragment.addTopPadding(padding);

        WhitesFragment whitesFragment = WhitesFragment.newInstance();
        whitesFragment.addTopPadding(padding);

        LightingControllerFragment lightingControllerFragment = LightingControllerFragment.newInstance();
        lightingControllerFragment.addTopPadding(padding);

        ServerEffectsFragment serverEffectsFragment = ServerEffectsFragment.newInstance();
        serverEffectsFragment.addTopPadding(padding);

        ServerPresetsFragment serverPresetsFragment = ServerPresetsFragment.newInstance();
        serverPresetsFragment.addTopPadding(padding);

        ScheduleFragment scheduleFragment = ScheduleFragment.newInstance();
        scheduleFragment.addTopPadding(padding);

        // The application context is kept for titles, so the adapter does not hold the context it
        // was given.
        mContext = context.getApplicationContext();

        if (wrapper instanceof VelnovexGroup) {
            mFragments.add(DashboardFragment.newInstanceForBulbs(wrapper.getId()));
            if (((VelnovexGroup) wrapper).getVelnovexBulbs().size() == 0) {
                return;
            }

            if (((VelnovexGroup) wrapper).isGroupNotSupportingAnyControls()) {
                return;
            }
        }

        // e.g. a bulb that is not white-only gets colours, whites, lighting, effects and presets
        // (5 pages); a white-only bulb gets 3.
        if ((wrapper instanceof VelnovexGroup && !((VelnovexGroup) wrapper).isAstroTimer() && !((VelnovexGroup) wrapper).isSmartPlug() && !((VelnovexGroup) wrapper).isPwmWithSingleChannel()) || wrapper instanceof VelnovexBulb) {

            boolean isWhiteOnly = wrapper.isWhiteOnly();

            //Hide colors if device is white only
            if (!isWhiteOnly) {
                mFragments.add(colorsFragment);
            }

            mFragments.add(whitesFragment);
            mFragments.add(lightingControllerFragment);

            //Hide effects if device is white only
            if (!isWhiteOnly) {
                mFragments.add(serverEffectsFragment);
            }

            mFragments.add(serverPresetsFragment);
        }

        if (wrapper instanceof VelnovexGroup) {
            // openingTab 2 drops the schedule page, so a group of ordinary bulbs then has 6 pages
            // instead of 7.
            if (openingTab != 2) {
                mFragments.add(scheduleFragment);
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = mFragments.get(position);

        // Fragments without TitleProvider fall back to their class simple name as the tab title.
        if (fragment instanceof TitleProvider) {
            return ((TitleProvider) fragment).getTitle(mContext);
        } else {
            return mFragments.get(position).getClass().getSimpleName();
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
