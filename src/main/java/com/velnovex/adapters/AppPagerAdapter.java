/*
 * Supplies MainActivity's ViewPager with a fixed list of pages that is built when the adapter is
 * built. getItem returns those same held instances rather than new ones. Titles come from pages
 * that implement TitleProvider.
 */
package com.velnovex.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velnovex.fragments.DashboardFragment;
import com.velnovex.fragments.FavoriteFragment;
import com.velnovex.fragments.MoreFragment;
import com.velnovex.fragments.TitleProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Content pages of MainActivity, in the order of AppTabsAdapter's tabs: the network's dashboard,
 * then the network's "More" list. The pages are made once and kept.
 */
public class AppPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Arrays.asList gives a fixed-size list, so the page set cannot grow or shrink after
     * construction.
     */
    private final List<Fragment> mFragments = Arrays.asList(DashboardFragment.newInstanceForGroups(),
            MoreFragment.newInstance());
    private final Context mContext;

    public AppPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        // Only the application context is kept, because getPageTitle needs a Context and the
        // application context has no tie to the activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = mFragments.get(position);
        // A page that does not implement TitleProvider gets a null title.
        return fragment instanceof TitleProvider ? ((TitleProvider) fragment).getTitle(mContext) : null;
    }

    /**
     * The favourites page, or null when this pager has none; paging away from it ends its edit
     * mode.
     */
    public Fragment getFavoriteFragment() {
        // The pages are found by type, so the result does not depend on the order of the pages.
        for (Fragment fragment : mFragments) {
            if (fragment instanceof FavoriteFragment) {
                return fragment;
            }
        }
        return null;
    }
}
