/*
 * Supplies a ViewPager with two tab views, dashboard and more, each a title plus an icon that can
 * be hidden when the tab bar collapses. instantiateItem creates or reuses a cached ViewHolder per
 * position in mViews, fills it from the matching TabDataItem and returns the holder's root view as
 * the page key. expandTabIcon and collapseTabIcon set the collapsed flag on every tab and update
 * the icons of holders already cached. Heights follow the flag only on the next instantiateItem.
 * Taps are forwarded as positions to the listener set through setOnTabClickListener.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.Arrays;
import java.util.List;

public class AppTabsAdapter extends PagerAdapter {

    /**
     * Keyed by tab position. Entries are kept after destroyItem, so a destroyed tab's holder is
     * reused when the page is instantiated again.
     */
    private SparseArray<ViewHolder> mViews = new SparseArray<>();
    /**
     * Holds the application context rather than the one passed in, so the adapter does not keep
     * that context alive; inflation uses it too.
     */
    private Context mContext;

    private OnTabClickListener mTabClickedListener;

    /**
     * Fixed-size list from Arrays.asList, so getCount is always two; both tabs start expanded.
     */
    private List<TabDataItem> mTabsList = Arrays.asList(new TabDataItem(R.string.tab_name_dashboard, R.drawable.ic_tab_dashboard, false),
            new TabDataItem(R.string.tab_name_more, R.drawable.ic_tab_more, false));

    public AppTabsAdapter(Context context) {
        mContext = context.getApplicationContext();
    }

    public void expandTabIcon() {
        setCollapsed(false);
    }

    public void collapseTabIcon() {
        setCollapsed(true);
    }

    private void setCollapsed(boolean collapse) {
        for (int i = 0; i < mTabsList.size(); i++) {
            TabDataItem item = mTabsList.get(i);
            item.isCollapsed = collapse;

            // Only positions already instantiated have a holder; the others pick up the flag when
            // instantiateItem runs.
            Object object = mViews.get(i);
            if (object != null) {
                AppTabsAdapter.ViewHolder holder = (AppTabsAdapter.ViewHolder) object;
                holder.iconImageView.setVisibility(collapse ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        return mTabsList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the root view itself, so the page object and its view are the
        // same reference.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        ViewHolder holder = mViews.get(position);
        if (holder == null) {
            View header = LayoutInflater.from(mContext).inflate(R.layout.layout_app_tab_item, container, false);
            FontUtil.overrideFonts(mContext, header);
            holder = new ViewHolder(header);
        }

        TabDataItem item = mTabsList.get(position);
        holder.titleTextView.setText(item.titleResId);
        holder.iconImageView.setImageResource(item.iconResId);
        holder.iconImageView.setVisibility(item.isCollapsed ? View.GONE : View.VISIBLE);

        holder.position = position;

        mViews.put(position, holder);

        // A reused holder's view may still be in the container, and adding a view that already has
        // a parent throws, so it is added only when detached.
        if (holder.rootView.getParent() == null) {
            container.addView(holder.rootView);
        }

        // Each tab takes a third of the screen width; for example, 1080 px gives 360 px per tab.
        int tabWidth = UiUtils.sScreenWidth / 3;
        ViewGroup.LayoutParams params = holder.rootView.getLayoutParams();
        params.width = tabWidth;
        params.height = mContext.getResources().getDimensionPixelSize(item.isCollapsed ? R.dimen.tabbar_collapsed_height :
                R.dimen.tabbar_expanded_height);
        holder.rootView.setLayoutParams(params);

        // The listener field is read at click time, so a listener set after instantiation still
        // receives the captured position.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabClickedListener != null)
                    mTabClickedListener.onTabClick(position);
            }
        });

        return holder.rootView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Finds the holder by passing position to keyAt as an index into mViews; the holder stays
        // cached and only its view leaves the container.
        int key = mViews.keyAt(position);
        ViewHolder viewHolder = mViews.get(key);
        viewHolder.tabClickListener = null;
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mTabClickedListener = listener;
    }

    public static class ViewHolder {
        View rootView;
        AppCompatTextView titleTextView;
        ImageView iconImageView;
        int position;
        OnTabClickListener tabClickListener;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            titleTextView = rootView.findViewById(R.id.title_textview);
            iconImageView = rootView.findViewById(R.id.icon_imageview);
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private static class TabDataItem {
        int titleResId;
        int iconResId;
        boolean isCollapsed;

        TabDataItem(int titleResId, int iconResId, boolean collapsed) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.isCollapsed = collapsed;
        }
    }


}
