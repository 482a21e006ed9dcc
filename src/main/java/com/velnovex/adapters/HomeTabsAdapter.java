/*
 * Supplies the views of a ViewPager tab bar from a fixed list of two tabs, each with a title and
 * an icon. Tab views are cached by position in a SparseArray of holders, so expandTabIcon and
 * collapseTabIcon can change icons already on screen. The same flag is stored in each TabDataItem,
 * so tabs built later start in the same state. instantiateItem fills and attaches a tab view,
 * sizes it to a third of the screen width with a height chosen by that flag, and sends its clicks
 * to the listener set with setOnTabClickListener.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.Arrays;
import java.util.List;

public class HomeTabsAdapter extends PagerAdapter  {

// ============
// == FIELDS ==
// ============

    private List<TabDataItem> mTabsList = Arrays.asList(
            new TabDataItem(R.string.tab_name_network, R.drawable.ic_my_network, false),
            new TabDataItem(R.string.tab_name_more, R.drawable.ic_tab_more, false)
            );

    // map the position to the current views, required for collapsing/expanding
    private SparseArray<ViewHolder> mViews = new SparseArray<>();
    /**
     * Application context, used for inflating tabs, overriding fonts and looking up dimensions.
     */
    private Context mContext;
    /**
     * Null until setOnTabClickListener is called; taps are dropped while it is null.
     */
    private OnTabClickListener mTabClickedListener;

// ==============
// == CREATORS ==
// ==============

    public HomeTabsAdapter(Context context) {
        // Keeps the application context rather than the one passed in, so the adapter holds no
        // reference to an Activity.
        mContext = context.getApplicationContext();
    }

//=======================================
//== PUBLIC METHODS
//=======================================

    /**
     * Use this method to show the tab icon again
     */
    public void expandTabIcon() {
        setCollapsed(false);
    }

    /**
     * Use this method to hide the tab icon
     */
    public void collapseTabIcon() {
        setCollapsed(true);
    }

// =================================
// == OVERRIDE PAGER ADAPTER CODE ==
// =================================

    @Override
    public int getCount() {
        return mTabsList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A holder cached for this position is reused instead of inflating a new view, so the view
        // that setCollapsed reaches is the one on screen.
        ViewHolder holder = mViews.get(position);

        if (holder == null) {
            // Inflated against the container without attaching, so the root gets layout params
            // from the XML, which the sizing below edits.
            View rootView = LayoutInflater.from(mContext).inflate(
                    R.layout.layout_app_tab_item, container, false);

            FontUtil.overrideFonts(mContext, rootView);

            holder = new ViewHolder(rootView);
        }
        TabDataItem item = mTabsList.get(position);
        holder.titleTextView.setText(item.titleResId);
        holder.iconImageView.setImageResource(item.iconResId);
        // Reads the stored flag, so a tab built after collapseTabIcon also starts without its
        // icon.
        holder.iconImageView.setVisibility(item.isCollapsed ? View.GONE : View.VISIBLE);
        holder.position = position;

        // Registering the holder here is what lets setCollapsed find this view by position.
        mViews.put(position, holder);

        // A reused holder may still be attached, and adding a view that already has a parent
        // throws IllegalStateException, so it is added only when detached.
        if (holder.rootView.getParent() == null) {
            container.addView(holder.rootView);
        }

        // Each tab takes a third of the screen width whatever the tab count: with sScreenWidth
        // 1080, each tab is 360 wide and the two tabs fill 720.
        int tabWidth = UiUtils.sScreenWidth / 3;
        ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
        layoutParams.width = tabWidth;
        layoutParams.height = mContext.getResources().getDimensionPixelSize(
                item.isCollapsed ? R.dimen.tabbar_collapsed_height : R.dimen.tabbar_expanded_height
        );
        holder.rootView.setLayoutParams(layoutParams);

        // A new listener is attached on every call and captures this call's position, so it
        // reports 0 or 1 to the registered OnTabClickListener.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabClickedListener != null) {
                    mTabClickedListener.onTabClick(position);
                }
            }
        });

        return holder.rootView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // when the item is destroyed, clear the holder's listener
        int viewKey = mViews.keyAt(position);
        ViewHolder holder = mViews.get(viewKey);
        holder.tabClickListener = null;

        if (object instanceof View) {
            // Only the view is detached; its holder stays cached in mViews, so instantiateItem can
            // attach it again later.
            container.removeView((View) object);
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.mTabClickedListener = listener;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the tab's root view as the page key, so pages match by identity.
        return view == object;
    }

//======================================
//== PRIVATE METHODS
//======================================

    /**
     * show/hide the tab icon
     */
    private void setCollapsed(boolean isCollapsed) {

        int viewImageVisibility = isCollapsed ? View.GONE : View.VISIBLE;

        // Sets the flag on every item and the icon visibility of every cached holder. Tabs not yet
        // created pick up the flag when they are instantiated, and the heights of live tabs stay
        // as they are until instantiateItem runs for them again.
        for (int i = 0; i < mTabsList.size(); i++) {
            TabDataItem item = mTabsList.get(i);
            item.isCollapsed = isCollapsed;

            ViewHolder holder = mViews.get(i);
            if (holder != null) {
                holder.iconImageView.setVisibility(viewImageVisibility);
            }
        }
    }

    /**
     * Holds the title, icon and collapsed state of a tab
     */
    private static class TabDataItem {
        int titleResId;
        int iconResId;
        boolean isCollapsed = false;

        TabDataItem(int titleResId, int iconResId, boolean isCollapsed) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.isCollapsed = isCollapsed;
        }
    }

    /**
     * Holds the views of one tab; the casts need title_textview to be an AppCompatTextView and
     * icon_imageview to be an ImageView in the layout.
     */
    public static class ViewHolder {
        View rootView;
        /**
         * Set to the tab's pager position each time instantiateItem binds the holder.
         */
        int position;
        AppCompatTextView titleTextView;
        ImageView iconImageView;
        OnTabClickListener tabClickListener;

        public ViewHolder(View rootView){
            this.rootView = rootView;

            titleTextView = (AppCompatTextView) this.rootView.findViewById(R.id.title_textview);
            iconImageView = (ImageView) this.rootView.findViewById(R.id.icon_imageview);
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
