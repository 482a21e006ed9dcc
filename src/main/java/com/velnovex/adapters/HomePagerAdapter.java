/*
 * Feeds HomeActivity's ViewPager with two pages, each made the first time its position is
 * requested.
 */
package com.velnovex.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velnovex.fragments.MoreFragment;
import com.velnovex.fragments.MyNetworkListFragment;

/**
 * Content pages of HomeActivity, in the order of HomeTabsAdapter's tabs: the user's networks, then
 * the account level "More" list.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position. Every
        // position other than 0 yields the More page.
        return position == 0 ? MyNetworkListFragment.newInstance() : MoreFragment.newHomeInstance();
    }

    @Override
    public int getCount() {
        // Must match the number of tabs in HomeTabsAdapter, because the pager and the tabs are
        // paired by index.
        return 2;
    }
}
