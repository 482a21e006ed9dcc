/*
 * Gives a pager five media-browsing pages. Each page is a MediaPlayerFragment created once, up
 * front, with a different media id. A page takes its title from its fragment when the fragment
 * implements TitleProvider.
 */
package com.velnovex.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velnovex.fragments.MediaPlayerFragment;
import com.velnovex.fragments.TitleProvider;

public class MediaPickerPagesAdapter extends FragmentStatePagerAdapter {
    private Fragment[] fragments;
    private Context mContext;

    public MediaPickerPagesAdapter(Context context, @NonNull FragmentManager fm) {
        super(fm);
        mContext = context;
        // Array order sets page order. The third page uses the no-argument factory.
        fragments = new Fragment[]{
                MediaPlayerFragment.newInstance("__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__"),
                MediaPlayerFragment.newInstance("__BY_ARTIST__"),
                MediaPlayerFragment.newInstance(),
                MediaPlayerFragment.newInstance("__BY_ALBUM__"),
                MediaPlayerFragment.newInstance("__BY_SPOTIFY_PLAYLIST__"),
        };
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Fragments that are not TitleProviders are titled with their class's simple name.
        return fragments[position] instanceof TitleProvider ? ((TitleProvider) fragments[position]).getTitle(mContext) : fragments[position].getClass().getSimpleName();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        // Follows the array, so adding a fragment above adds a page.
        return fragments.length;
    }
}
