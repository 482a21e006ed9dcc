/*
 * Drives a ViewPager of drop-area pages onto which a found bulb view is dragged to assign it to a
 * group. instantiateItem inflates or reuses a ViewHolder per position, tags its root with the
 * GroupItem it shows, and gives a drag listener only to the selected position. A drop onto the
 * shared empty group hands the bulb to the listener's onSelectGroup. A drop onto any other group,
 * or confirming a name in the editor, calls pairBulb, which asks BulbManager to pair and settles
 * the first of success, failure or a ten-second timeout on the UI thread. Static fields carry the
 * current bulb, color and pairing flags across instances.
 */
package com.velnovex.adapters;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchNewVelnovexGroupsAdapter extends PagerAdapter {
    /**
     * Set true once onEditorAction stores a new group in the configuration, and read through
     * isGroupNew; being static, it is shared by every adapter instance.
     */
    public static boolean wasGroupAdded = false;
    /**
     * Set true by drag events whose local state is a View and cleared when the group-name editor
     * fires its action; public and static so code outside the adapter can read it.
     */
    public static boolean bulbDraggedToGroup = false;

    /**
     * Cache of live page holders keyed by pager position, filled in instantiateItem and emptied
     * per position in destroyItem; setDragListenerOn, hideAllEditText and isPairing walk it, so
     * they only reach pages the pager currently holds.
     */
    private SparseArray<ViewHolder> mViews = new SparseArray<>();
    /**
     * Page data, one GroupItem per page; pairBulb inserts new empty entries at index size-1, so
     * the element that was last stays at the end.
     */
    public List<GroupItem> mGroupsList = new ArrayList<>();
    /**
     * Group ID of the latest pairing or naming result; pairBulb resets it to -1 each time it
     * starts.
     */
    private static int currentlyAddedGroupId = -1;

    /**
     * Bulb being paired, set through setCurrentBulb; pairBulb and the drop handling read it, so it
     * must be set before a drop reaches a page.
     */
    private static Device bulb = null;
    private static ILColor mCurrentBulbColor = null;

    private OnSearchAdapterInteractionListener mOnGroupNameSetListener;

    /**
     * Pager position that gets a drag listener when instantiated; -1 matches no position.
     */
    private int mSelectedPagePosition = -1;

    /**
     * Starts the list with one page whose GroupItem wraps the shared GroupItem.EMPTY, so setting
     * its location changes that single static Group, which every other empty item also wraps; the
     * icon is then derived from that location.
     */
    public SearchNewVelnovexGroupsAdapter(Context context, List<Group> groups) {

        GroupItem e = new GroupItem(GroupItem.EMPTY, context.getString(R.string.textview_search_velnovex_new_group));
        e.group.setLocation(e.title);
        e.iconResId = AssociationUtils.getResIdForLocation(e.group.getLocation());
        mGroupsList.add(e);
    }

    public static void setCurrentBulb(Device bulb) {
        SearchNewVelnovexGroupsAdapter.bulb = bulb;
    }

    public static boolean isGroupNew(){
        return wasGroupAdded;
    }
    public static Device getCurrentBulb() {
        return bulb;
    }

    public static ILColor getCurrentColor() {
        return mCurrentBulbColor;
    }

    public static void setCurrentColor(ILColor barPressedColor) {
        SearchNewVelnovexGroupsAdapter.mCurrentBulbColor = barPressedColor;
    }


    @Override
    public int getCount() {
        return mGroupsList.size();
    }

    @Override
    public float getPageWidth(int position){
        // Each page fills the full pager width.
        float pageWidth = 1.f;

        return pageWidth;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page root view as its key object, so identity comparison is
        // enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached holder is reused when the pager asks again for a position still in mViews;
        // otherwise the page is inflated with the container as layout parent but not attached, and
        // attached further down.
        ViewHolder vh = mViews.get(position);
        if(vh == null){
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View root = inflater.inflate(R.layout.layout_bulb_drop_area, container, false);
            FontUtil.overrideFonts(container.getContext(), root);
            vh = new ViewHolder(root);
        }

        // set drag listener for position
        // if position is selected pos.
        // else clear listener

        vh.searchNewVelnovexGroupsAdapter = this;
        vh.position = position;

        final GroupItem g = mGroupsList.get(position);
        vh.titleTextView.setText(g.title);
        // The text appearance resets the text color from its style, so white is applied after it.
        vh.titleTextView.setTextAppearance(container.getContext(), android.R.style.TextAppearance_Large);
        vh.titleTextView.setTextColor(Color.WHITE);
        vh.groupIcon.setImageResource(g.iconResId);
        vh.setBulbCount(g);

        mViews.put(position, vh);
        // A reused root is already in the container, and adding a view that has a parent throws,
        // hence the parent check.
        if(vh.rootView.getParent() == null)
            container.addView(vh.rootView);
        // Only the selected page accepts drops; an unselected page loses its listener here only
        // when its item has no group.
        if(mSelectedPagePosition == position){
            vh.setDragListener();
        } else if(g.group == null)
            vh.clearAllRefs();
        // The tag is how onDrag and onEditorAction find this page's GroupItem; destroyItem clears
        // it again.
        vh.rootView.setTag(g);
        vh.mOnGroupNameSetListener = mOnGroupNameSetListener;
        return vh.rootView;
    }

    public void setSelectedPosition(int position){
        // Only affects pages instantiated afterwards; pages already cached need setDragListenerOn.
        mSelectedPagePosition = position;
    }

    public void setDragListenerOn(int position){

        // Only the page at position keeps a drag listener, and every cached page also closes its
        // name editor and soft keyboard.
        for (int i = 0; i < mViews.size(); i++) {
            Integer key = mViews.keyAt(i);
            if(position == key){
                mViews.get(key).setDragListener();
            } else {
                mViews.get(key).clearAllRefs();
            }
            mViews.get(key).hideEditText();
        }
    }

    public void hideAllEditText(){
        for (int i = 0; i < mViews.size(); i++) {
            Integer key = mViews.keyAt(i);
            mViews.get(key).hideEditText();
        }
    }

    /**
     * Reports pairing in progress while any cached page shows the name editor or still holds a
     * dropped bulb view, which pairBulb removes once its outcome is settled.
     */
    public boolean isPairing(){
        boolean isPairing = false;
        for (int i = 0; i < mViews.size(); i++) {
            Integer key = mViews.keyAt(i);
            if(mViews.get(key).isEditTextVisible() || mViews.get(key).droppedBulbsContainerHasChile()){
                isPairing = true;
                break;
            }
        }
        return isPairing;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Tears down the cached page so a later instantiateItem for this position inflates a fresh
        // one; positions not in mViews are left alone.
        ViewHolder vh = mViews.get(position);
        if(vh != null){
            vh.hideEditText();
            vh.mOnGroupNameSetListener = null;
            vh.clearAllRefs();
            vh.rootView.setTag(null);
            container.removeView(vh.rootView);
            mViews.remove(position);
        }

    }

    // Always rebuild pages when the data set changes.
    @Override
    public int getItemPosition(Object object) {
        // Together with the notifyDataSetChanged call after pairBulb inserts a page, this makes
        // the pager destroy and rebuild every page, so titles and counts are re-read from
        // mGroupsList.
        return POSITION_NONE;
    }

    public void setOnSearchAdapterInteractionListener(OnSearchAdapterInteractionListener onGroupNameSetListener) {
        mOnGroupNameSetListener = onGroupNameSetListener;
    }

    public boolean isEnableNextButton(){
        return true;
    }


    /**
     * Pairs a Group with the title and icon resource a page shows.
     */
    static class GroupItem {

        /**
         * One static Group shared by every GroupItem built from it; onDrag and pairBulb compare
         * against its group ID to tell the empty placeholder page from a real group.
         */
        static final Group EMPTY = new Group();

        Group group;
        String title;
        int iconResId;

        GroupItem(Group group, String title) {
            this.group = group;
            init(title);
        }

        private void init(String title) {
            this.title = "Select Group";
            iconResId = R.drawable.plus_icon;
        }

    }

    /**
     * Holds one page's views and handles its drops and editor actions; instantiateItem sets
     * searchNewVelnovexGroupsAdapter and mOnGroupNameSetListener before the page can receive
     * events.
     */
    private static class ViewHolder implements View.OnClickListener, View.OnDragListener, TextView.OnEditorActionListener {
        int position;
        SearchNewVelnovexGroupsAdapter searchNewVelnovexGroupsAdapter;
        View rootView;
        AppCompatEditText titleEditText;
        AppCompatTextView titleTextView;
        AppCompatTextView bulbsCntTextview;
        ImageView groupIcon;
        OnSearchAdapterInteractionListener mOnGroupNameSetListener;
        private LinearLayout droppedBulbsContainer;
        /**
         * End padding in pixels given to each bulb view dropped into droppedBulbsContainer.
         */
        int mGapBetweenDroppedBulbs;

        public ViewHolder(View root) {
            rootView = root;
            titleEditText = (AppCompatEditText) rootView.findViewById(R.id.title_edittext);
            titleTextView = (AppCompatTextView) rootView.findViewById(R.id.title_textview);
            bulbsCntTextview = (AppCompatTextView) rootView.findViewById(R.id.bulbs_cnt_textview);
            droppedBulbsContainer = (LinearLayout) rootView.findViewById(R.id.dropped_bulbs_container);
            // Lets dropped bulb views draw outside the container while they animate toward the
            // title.
            droppedBulbsContainer.setClipChildren(false);
            groupIcon = (ImageView) rootView.findViewById(R.id.group_icon);
            mGapBetweenDroppedBulbs = rootView.getContext().getResources().getDimensionPixelSize(R.dimen.dropped_bulbs_gap);

            this.rootView.setOnClickListener(this);
            hideEditText();
        }

        @Override
        public void onClick(View v) {

        }

        public void setDragListener(){
            this.rootView.setOnDragListener(this);
        }

        /**
         * Only removes the drag listener; views and the listener reference stay in place.
         */
        public void clearAllRefs(){
            Log.i("SearchNewVelnovexFragment","Clearing");
            rootView.setOnDragListener(null);

        }

        /**
         * Detaching the action listener first means onEditorAction cannot fire while the editor is
         * hidden and disabled; icon and title are shown in its place.
         */
        public void hideEditText() {
            titleEditText.setOnEditorActionListener(null);
            titleEditText.setEnabled(false);
            titleEditText.setFocusable(false);
            titleEditText.setFocusableInTouchMode(false);
            titleEditText.setVisibility(View.GONE);
            groupIcon.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            UiUtils.hideSoftKeyboard(titleEditText);
        }

        /**
         * Pairs the static current bulb with item's group through BulbManager and settles the
         * outcome once. The listener is captured at call time, so destroyItem clearing
         * mOnGroupNameSetListener later does not affect the success path.
         */
        public void pairBulb(final GroupItem item){
            final OnSearchAdapterInteractionListener pairingListener = mOnGroupNameSetListener;
            currentlyAddedGroupId = -1;
            Log.i("SearchViewHolder", "Pairing bulb: " + VelnovexSDK.bytesToString(bulb.getMacAddress()) + " to group "+ item.group.getName());
            // Single-entry map used as a mutable flag shared by the anonymous callback and the
            // timeout runnable; whichever of success, failure or timeout arrives first sets it,
            // and the others return early.
            final Map<String, Boolean> callbackReceivedAlready = new HashMap<>();
            callbackReceivedAlready.put("processed",Boolean.FALSE);
            final ServiceAgentCallback cb = new ServiceAgentCallback() {

                @Override
                public void onSuccess(final Object o) {
                    // The group ID is recorded even when this callback is then ignored as a
                    // duplicate.
                    currentlyAddedGroupId = item.group.getGroupID();
                    Log.i("SearchViewHolder", "Bulb " + VelnovexSDK.bytesToString(bulb.getMacAddress()) +
                            " assigned to group " + item.group.getGroupID() + ", " + item.group.getName() +
                            " successfully.");
                    if(callbackReceivedAlready.get("processed")){
                        Log.w("SearchViewHolder", "Callback was already processed for "+ VelnovexSDK.bytesToString(bulb.getMacAddress()) + " ignoring this..");
                        return;
                    }
                    callbackReceivedAlready.put("processed", Boolean.TRUE);

                    // Posting runs all UI updates on the thread that owns rootView.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            String nameBack = bulb.getName();
                            bulb.setName(nameBack);
                            item.group.addDevice(bulb);

                            // The hosting activity's result is then set to RESULT_OK, which
                            // requires rootView's context to be an Activity or the cast throws.
                            pairingListener.pairedSuccessfully(bulb);
                            ((Activity) rootView.getContext()).setResult(Activity.RESULT_OK);

                            // Set default color when we pair new bulb.
                            BulbManager.sharedInstance().setDefaultColor(
                                    AssociationUtils.getColorForLocation(item.group.getLocation()), 1f, bulb);

                            // -1 means no version is available, in which case the bulb keeps its
                            // current firmware number.
                            int version = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(bulb.getMacAddress());
                            if (-1 != version) {
                                bulb.setCurrentFirmwareNumber(version);
                            }
                            bulb.setBrightness(1f);
                            bulb.setColor(AssociationUtils.getColorForLocation(item.group.getLocation()));


                            setBulbCount(item);
                            // The dropped view is found by its tag matching item.group; if it is
                            // already gone, nothing is removed and no page is appended.
                            final View draggedView = getViewFor(item);
                            if(draggedView == null) {
                                Log.w("SearchViewHolder", "dropped view for paired bulb not found.");
                                return;
                            }

                            Log.v("SearchNew","device type" + bulb.getDeviceType());

                            // Device types 6 and 11 skip the fly-to-title animation: the view is
                            // removed at once and setStripLength is called before the new-page
                            // check.
                            if (bulb.getDeviceType() == 6 || bulb.getDeviceType() == 11) {
                                droppedBulbsContainer.removeView(draggedView);
                                if(searchNewVelnovexGroupsAdapter != null) {
                                    pairingListener.setStripLength(bulb);
                                    // Checks the item just before the last one: a new empty page
                                    // goes in before the last element only when that item holds a
                                    // group whose ID differs from EMPTY's. With [A, B, last] and B
                                    // real, the list becomes [A, B, empty, last]; a later success
                                    // finds that empty item at size-2 and adds nothing.
                                    Group e = searchNewVelnovexGroupsAdapter.mGroupsList.get(searchNewVelnovexGroupsAdapter.mGroupsList.size() - 2).group;
                                    if(e != null && e.getGroupID() != GroupItem.EMPTY.getGroupID()) {
                                        GroupItem e1 = new GroupItem(GroupItem.EMPTY, rootView.getContext().getString(R.string.textview_search_velnovex_new_group));
                                        e1.group.setLocation(e1.title);
                                        e1.iconResId = AssociationUtils.getResIdForLocation(e1.group.getLocation());
                                        searchNewVelnovexGroupsAdapter.mGroupsList.add(searchNewVelnovexGroupsAdapter.mGroupsList.size() - 1, e1);
                                        searchNewVelnovexGroupsAdapter.notifyDataSetChanged();
                                    } else {
                                        Log.w("SearchViewHolder", "searchNewVelnovexGroupsAdapter.mGroupsList.get(size-1).group is null");
                                    }
                                } else {
                                    Log.w("SearchViewHolder", "searchNewVelnovexGroupsAdapter is null");
                                }

                            } else {
                                // After a 1000 ms pause the view slides for 500 ms to the title's
                                // left edge at the count's bottom while fading out, and is removed
                                // 500 ms later, so the same new-page check runs about 1.5 s after
                                // success.
                                draggedView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int tx = titleTextView.getLeft();
                                        int ty = bulbsCntTextview.getBottom();


                                        draggedView.animate().setDuration(500).setInterpolator(new DecelerateInterpolator())
                                                .x(tx)
                                                .y(ty)
                                                .alpha(0f);

                                        draggedView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                droppedBulbsContainer.removeView(draggedView);
                                                if(searchNewVelnovexGroupsAdapter != null) {

                                                    Group e = searchNewVelnovexGroupsAdapter.mGroupsList.get(searchNewVelnovexGroupsAdapter.mGroupsList.size() - 2).group;
                                                    if(e != null && e.getGroupID() != GroupItem.EMPTY.getGroupID()) {
                                                        GroupItem e1 = new GroupItem(GroupItem.EMPTY, rootView.getContext().getString(R.string.textview_search_velnovex_new_group));
                                                        e1.group.setLocation(e1.title);
                                                        e1.iconResId = AssociationUtils.getResIdForLocation(e1.group.getLocation());

                                                        searchNewVelnovexGroupsAdapter.mGroupsList.add(searchNewVelnovexGroupsAdapter.mGroupsList.size() - 1, e1);
                                                        searchNewVelnovexGroupsAdapter.notifyDataSetChanged();
                                                    } else {
                                                        Log.w("SearchViewHolder", "searchNewVelnovexGroupsAdapter.mGroupsList.get(size-1).group is null");
                                                    }
                                                } else {
                                                    Log.w("SearchViewHolder", "searchNewVelnovexGroupsAdapter is null");
                                                }

                                            }
                                        }, 500);
                                    }
                                }, 1000);
                            }
                        }
                    });

                }

                @Override
                public void onFailure(final Exception e) {
                    Log.e("SearchNewVelnovexFragment","pairing failed for this -->> ", e);
                    // As on success, the group ID is set before the once-only check.
                    currentlyAddedGroupId = item.group.getGroupID();
                    Log.i("SearchViewHolder", "Bulb " + VelnovexSDK.bytesToString(bulb.getMacAddress()) +
                            " failed to assign to group " + item.group.getName());
                    if(callbackReceivedAlready.get("processed")){
                        Log.w("SearchViewHolder", "Callback was already processed for "+ VelnovexSDK.bytesToString(bulb.getMacAddress()) + " ignoring this..", e);
                        return;
                    }
                    callbackReceivedAlready.put("processed", Boolean.TRUE);

                    // After 1000 ms a toast reports the failure and the dropped view bounces down
                    // to zero scale over 500 ms before being removed; the item list is left
                    // unchanged.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            final View draggedView = getViewFor(item);
                            if(draggedView == null) {
                                Log.w("SearchViewHolder", "dropped view for failed bulb not found.");
                                return;
                            }
                            Toast.makeText(draggedView.getContext(), R.string.error_pairing_failed, Toast.LENGTH_LONG).show();
                            draggedView.animate().setInterpolator(new BounceInterpolator())
                                    .setDuration(500)
                                    .scaleX(0f)
                                    .scaleY(0f);

                            draggedView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    droppedBulbsContainer.removeView(draggedView);
                                }
                            }, 500);
                        }
                    }, 1000);
                }
            };

            // Report a timeout failure if no callback has arrived within ten seconds.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An outcome already settled makes this a no-op; otherwise the timeout goes
                    // through onFailure, which sets the flag so a late real callback is ignored.
                    if(callbackReceivedAlready.get("processed")){
                        return;
                    }
                    cb.onFailure(new Exception("Pairing for bulb " + VelnovexSDK.bytesToString(bulb.getMacAddress()) + " timed out!"));
                }
            }, 1000*10);


            Log.d("SearchNewVelnovexFragment","before pairing callback -->> "+ cb);
            Log.d("SearchNewVelnovexFragment","before pairing bulb -->> "+ bulb);
            Log.d("SearchNewVelnovexFragment","before pairing item.group -->> "+ item.group);
            // The timer is posted before this call, so the ten seconds count from just before the
            // request starts.
            BulbManager.sharedInstance().pairBulb(bulb, item.group, cb);
        }

        /**
         * Returns the first dropped child whose tag is the same Group object as item.group, as set
         * in onDrag, or null when none matches.
         */
        private View getViewFor(GroupItem item){
            for (int i = 0; i < droppedBulbsContainer.getChildCount(); i++) {
                View child = droppedBulbsContainer.getChildAt(i);
                if(child.getTag() == item.group) {
                    Log.i("SearchViewHolder","Returning view for paired bulb.");
                    return child;
                }
            }
            return null;
        }

        @Override
        public boolean onDrag(final View v, DragEvent event) {
            int dragEvent = event.getAction();
            if (DragEvent.ACTION_DRAG_ENTERED == dragEvent) {
                rootView.setBackgroundResource(R.drawable.drop_area_highlighted_background);
            } else if (DragEvent.ACTION_DRAG_EXITED == dragEvent || DragEvent.ACTION_DRAG_ENDED == dragEvent) {
                rootView.setBackgroundResource(R.color.dropAreaBackground);
                    // The drag's local state must be the dragged bulb view; its image is shown
                    // again when the drag leaves the page or ends.
                    final ImageView imgView = (ImageView) (((View) event.getLocalState()).findViewById(R.id.found_bulb_imageview));
                    imgView.setVisibility(View.VISIBLE);
            } else if (DragEvent.ACTION_DROP == dragEvent) {
                // A drop is only handled when the page root is tagged with a GroupItem and the
                // local state is a View whose parent is a ViewGroup.
                Object localObj = event.getLocalState();
                final Object tag = rootView.getTag();
                if (tag instanceof GroupItem) {
                    GroupItem item = (GroupItem) tag;

                    final String randomGroupName = v.getContext().getString(R.string.textview_search_velnovex_new_group);
                    final Group e = GroupItem.EMPTY;
                    e.getGroupID();
                    item.group.getGroupID();

                    if (localObj instanceof View) {
                        bulbDraggedToGroup = true;
                        View localView = (View) localObj;
                        localView.setVisibility(View.VISIBLE);
                        ViewParent viewParent = localView.getParent();

                        // Layout params are read before removal so the view keeps its size in the
                        // new container.
                        ViewGroup.LayoutParams layoutParams = localView.getLayoutParams();

                        if (viewParent instanceof ViewGroup) {
                            ((ViewGroup) viewParent).removeView(localView);
                            localView.setTag(item.group);

                            // droppedBulbsContainer takes the same layout transition as the view's
                            // former parent before the view is added.
                            LayoutTransition lt = ((ViewGroup) viewParent).getLayoutTransition();
                            droppedBulbsContainer.setLayoutTransition(lt);

                            droppedBulbsContainer.addView(localView, layoutParams);
                            localView.setPaddingRelative(localView.getPaddingStart(), localView.getPaddingTop(), mGapBetweenDroppedBulbs, localView.getPaddingBottom());

                            // The dropped view loses its touch listener and shows a
                            // non-interactive spinner while pairing runs.
                            localView.setOnTouchListener(null);
                            View spinner = localView.findViewById(R.id.spinner);
                            spinner.setClickable(false);
                            spinner.setFocusable(false);
                            spinner.setFocusableInTouchMode(false);
                            spinner.setVisibility(View.VISIBLE);

                            // A group with no location gets the new-group string as both name and
                            // location.
                            if(item.group.getLocation() == null) {
                                item.group.setName(randomGroupName);
                                item.group.setLocation(randomGroupName);
                            }

                            Log.i("SearchViewHolder", "GroupItem.EMPTY.getGroupID(): " + e.getGroupID() + ", item.group.getGroupID(): " + item.group.getGroupID());
                            // Equal IDs mean the drop landed on the empty placeholder page: the
                            // container is hidden, onSelectGroup lets the listener pick a group
                            // for the bulb, and the view is removed; any other group is paired
                            // directly.
                            if (e.getGroupID() == item.group.getGroupID()) {
                                localView.setTag(item.group);
                                droppedBulbsContainer.setVisibility(View.INVISIBLE);
                                mOnGroupNameSetListener.onSelectGroup(bulb);
                                droppedBulbsContainer.removeView(localView);
                            } else {
                                pairBulb(item);
                            }


                        }
                    }

                }

            } else {
                // Remaining actions, such as ACTION_DRAG_STARTED and ACTION_DRAG_LOCATION, reset
                // the flag and set it again when the local state is a View, hiding that view's
                // spinner and clearing its backgrounds.
                bulbDraggedToGroup = false;
                Object localObject = event.getLocalState();
                if (localObject instanceof View)
                {
                    final ImageView imgView = (ImageView) (((View) event.getLocalState()).findViewById(R.id.found_bulb_imageview));

                        bulbDraggedToGroup = true;

                        View localView = (View) localObject;
                        View spinner1 = (localView).findViewById(R.id.spinner);
                        spinner1.setClickable(false);
                        spinner1.setFocusable(false);
                        spinner1.setFocusableInTouchMode(false);
                        spinner1.setVisibility(View.INVISIBLE);
                        localView.setBackgroundColor(Color.TRANSPARENT);
                        imgView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return true;
        }

        /**
         * Exact, case-sensitive match against the names of all non-deleted groups in the shared
         * configuration.
         */
        private boolean groupNameAlreadyExist(String name){
            List<Group> groupList = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
            for (Group group : groupList) {
                if(name.equals(group.getName())) return true;
            }
            return false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            bulbDraggedToGroup = false;
            if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
                titleEditText.setText(titleTextView.getText());
                Toast.makeText(v.getContext(), R.string.error_group_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
                return true;
            }


            // A taken name gets the lowest free suffix: with "Kitchen" and "Kitchen (1)" both
            // taken, i=1 fails and i=2 yields "Kitchen (2)"; the suffix is appended to the
            // untrimmed text.
            if(groupNameAlreadyExist(titleEditText.getText().toString().trim())){
                int i = 1;
                while (i < Integer.MAX_VALUE){
                    String name = titleEditText.getText().toString().concat(" (" + i + ")");
                    if(!groupNameAlreadyExist(name)){
                        titleEditText.setText(name);
                        break;
                    }
                    i++;
                }
            }

            titleTextView.setText(titleEditText.getText());
            final Object tag = rootView.getTag();
            if (tag instanceof GroupItem)
            {
                droppedBulbsContainer.setVisibility(View.VISIBLE);

                final GroupItem item = (GroupItem) tag;
                // A missing group skips storing and pairing, but the editor is still hidden below.
                if(item.group != null) {
                    currentlyAddedGroupId = item.group.getGroupID();
                    item.group.setName(titleTextView.getText().toString());
                    // The location is replaced with the default one, and the icon computed next
                    // comes from that location.
                    item.group.setLocation(AssociationUtils.getDefaultLocationAsOther());
                    item.group.setDescript(titleTextView.getText().toString());

                    // item was added, add default brightness
                    item.group.setBrightness(1f);

                    item.iconResId = AssociationUtils.getResIdForLocation(item.group.getLocation());
                    item.title = titleTextView.getText().toString();
                    ConfigurationManager.sharedInstance().configuration.addGroup(item.group);
                    wasGroupAdded = true;
                    if (mOnGroupNameSetListener != null) {
                        mOnGroupNameSetListener.onGroupNameSet(titleTextView.getText().toString());
                        // onOnNewGroupItemAdded and then pairBulb run 500 ms after onGroupNameSet.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mOnGroupNameSetListener.onOnNewGroupItemAdded();
                                pairBulb(item);
                            }
                        }, 500);
                    } else {
                        Log.w("SearchViewHolder", "mOnGroupNameSetListener is null");
                    }
                }

            }
            hideEditText();
            // Returning false leaves the action unconsumed, so the editor's default handling also
            // runs.
            return false;
        }

        public void setBulbCount(GroupItem groupItem){
            int bulbCnt = 0;
            // Any exception while reading the device list, such as one from a null group, leaves
            // the count at 0.
            try {
                bulbCnt = groupItem.group.devices.size();
            } catch (Throwable e){

            }
            // One device reads "1 device", three read "3 devices", and zero clears the text.
            if(bulbCnt > 0){
                if(bulbCnt > 1){
                    bulbsCntTextview.setText(new StringBuilder().append(bulbCnt).append(" devices").toString());
                } else {
                    bulbsCntTextview.setText(new StringBuilder().append(bulbCnt).append(" device").toString());
                }

            } else {
                bulbsCntTextview.setText("");
            }
        }

        public boolean isEditTextVisible(){
            return titleEditText.getVisibility() == View.VISIBLE;
        }

        public boolean droppedBulbsContainerHasChile(){
            return droppedBulbsContainer.getChildCount() > 0;
        }

    }


    /**
     * Callbacks from pages to the hosting screen: onGroupNameSet and onOnNewGroupItemAdded follow
     * a confirmed name, onSelectGroup follows a drop on the empty page, and pairedSuccessfully
     * plus, for device types 6 and 11, setStripLength follow a successful pairing.
     */
    public interface OnSearchAdapterInteractionListener {
        void onGroupNameSet(final String groupName);
        void onOnNewGroupItemAdded();
        void onSelectGroup(Device device);
        void pairedSuccessfully(Device device);

        void setStripLength(Device device);
    }
}
