/*
 * Builds the dashboard as a vertical list in which each group or device becomes either a gateway
 * row or a row holding a horizontal snapping list with one card. setWrapperList turns wrappers
 * into Item records, which keep per-row state (snapped position, rename flag, typed text) across
 * refreshes by matching wrapper IDs. onBindViewHolder hands each Item to a GatewayViewHolder or to
 * a DashboardViewHolder whose nested ItemRowAdapter draws a GroupInfoViewHolder. The card reads
 * connection state from BulbManager, VelnovexSDK and SocketManager to choose between a spinner, an
 * on/off slider and a red or green status dot. It writes renames back with a numeric suffix when
 * the name is taken. Edit mode flows downward: startEditing and endEditing rebind every row, and
 * each bind forwards the flag to that row's nested adapter.
 */
package com.velnovex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.ChangeLocationActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.EditVelnovexOptionsNewDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.IconUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.SnappyLinearLayoutManager;
import com.velnovex.widgets.SnappyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Outer adapter with one row per Item. The view type from getItemViewType decides which holder
 * class onBindViewHolder casts to, so both methods must agree on what counts as a gateway.
 */
public class DashboardItemsAdapter extends RecyclerView.Adapter<DashboardItemsAdapter.ParentViewHolder> implements EditVelnovexOptionsNewDialogFragment.OnEditVelnovexOptionsInteractionListener {
    private static String backend;
    private final Context mContext;
    /**
     * Replaced as a whole by setWrapperList, so indexes into it are always the current adapter
     * positions.
     */
    private List<Item> mItems = new ArrayList<>();
    /**
     * Row content height in pixels, read from resources on first use and then cached; 0 means it
     * has not been read yet.
     */
    private int mSelectedHeight = 0;
    /**
     * Edit mode flag, pushed into every nested ItemRowAdapter each time a row is bound.
     */
    private boolean mEditing = false;
    /**
     * Item whose typed text endRename commits; endRename does nothing while this is null.
     */
    private Item renameItem;

    public DashboardItemsAdapter(LinearLayoutManager layoutManager, Context context) {
        this.mContext = context;
        backend = SharedPrefManager.sharedManager().getSharedDataString("backend");
    }

    /**
     * Rebuilds the Item list from the given wrappers while keeping per-row state for wrappers that
     * were already shown.
     */
    public void setWrapperList(List<VelnovexWrapper> wrapperList) {
        // A null list is refused instead of being treated as empty; an empty list clears the
        // dashboard.
        if (wrapperList == null) throw new NullPointerException("wrappers cannot be null");
        List<Item> newItems = new ArrayList<>();
        for (VelnovexWrapper wrapper : wrapperList) {
            // Defaults for a wrapper with no earlier row: snapped position 1, name editor closed
            // and no typed text.
            int selectedPosition = 1;
            boolean editing = false;
            boolean editName = false;
            String renameText = "";
            // Linear search for the previous Item with the same ID, so a refresh costs old count
            // times new count comparisons; if IDs repeat, the first match wins.
            for (Item oldItem : mItems) {
                if (oldItem.wrapper.getId() == wrapper.getId()) {
                    selectedPosition = oldItem.selectedPosition;
                    editName = oldItem.editName;
                    // Typed text survives the refresh. If nothing was typed, it is seeded with the
                    // old wrapper's name, so an open editor starts from the name shown before.
                    renameText = TextUtils.isEmpty(oldItem.renameText) ? oldItem.wrapper.getName() : oldItem.renameText;
                    break;
                }
            }
            Item item = new Item(wrapper, selectedPosition, editing);
            item.editName = editName;
            item.renameText = renameText;
            newItems.add(item);
        }
        // The list is swapped and fully redrawn, so no per-row change animations run.
        mItems = newItems;
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows; onBindViewHolder then calls startEditing on each row's nested adapter.
     */
    public void startEditing() {
        this.mEditing = true;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Gateway groups get type 87; every other wrapper, and a null Item, gets -1.
        Item item = mItems.get(position);
        if (item != null) {
            VelnovexWrapper wrapper = item.wrapper;
            if (wrapper instanceof VelnovexGroup && ((VelnovexGroup) wrapper).isGateway()) {
                return 87;
            }
        }
        return -1;
    }

    /**
     * Leaving edit mode also closes the name editor of each Item, so the next bind shows plain
     * names again.
     */
    public void endEditing() {
        this.mEditing = false;
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).editName = false;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Gateway rows use their own layout and skip the sizing and scroll setup below.
        if (viewType == 87) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_gateway_item, parent, false);
            FontUtil.overrideFonts(parent.getContext(), view);
            return new GatewayViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_snappyrecyclerview, parent, false);
            FontUtil.overrideFonts(parent.getContext(), view);

            final DashboardViewHolder holder = new DashboardViewHolder(view);

            // Cached in the adapter, so the dimension is read only for the first non-gateway
            // holder.
            if (mSelectedHeight == 0) {
                mSelectedHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height);
            }

            // Size the row to the screen width and the item height plus the list padding
            ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
            layoutParams.width = UiUtils.sScreenWidth;
            // The inner list's padding is added so the card keeps its full height. For example, a
            // 72 px item height with 8 px top and bottom padding gives an 88 px row.
            layoutParams.height = mSelectedHeight + holder.recyclerView.getPaddingTop() + holder.recyclerView.getPaddingBottom();
            holder.rootView.setLayoutParams(layoutParams);

            // One listener is added per holder when it is created. It reads holder.item when it
            // fires, so it always updates whichever Item the holder is bound to at that moment.
            holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private Handler handler = new Handler();

                @Override
                public void onScrollStateChanged(final RecyclerView rv, final int newState) {
                    super.onScrollStateChanged(rv, newState);

                    // Debounce scroll state changes before remembering the snapped position
                    handler.removeCallbacksAndMessages(null);
                    // Only the last state change within 50 ms is acted on. A drag followed quickly
                    // by settling and idling leaves just the idle run, which stores the settled
                    // card.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only the idle state records a position; a run posted for a dragging
                            // or settling state does nothing.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                RecyclerView.LayoutManager lm = holder.recyclerView.getLayoutManager();
                                if (lm instanceof SnappyLinearLayoutManager) {
                                    SnappyLinearLayoutManager slm = (SnappyLinearLayoutManager) lm;
                                    int position = slm.findFirstCompletelyVisibleItemPosition();
                                    // Stored in the Item so that onBindViewHolder and
                                    // setWrapperList can show the same card again after recycling
                                    // or a refresh.
                                    holder.item.selectedPosition = position;
                                }
                            }
                        }
                    }, 50);
                }
            });

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(ParentViewHolder holder, int position) {
        // The holder type here is the one created for this position's view type, so the casts
        // below hold as long as the gateway test matches getItemViewType.
        Item item = mItems.get(position);
        VelnovexWrapper wrapper = item.wrapper;
        if (wrapper instanceof VelnovexGroup && ((VelnovexGroup) wrapper).isGateway()) {
            GatewayViewHolder gatewayHolder = (GatewayViewHolder) holder;
            gatewayHolder.item = item;
            gatewayHolder.bindData();
        } else {
            DashboardViewHolder dashboardHolder = (DashboardViewHolder) holder;
            // Sets the Item on both the holder and its nested adapter before the wrapper, so the
            // card, the scroll listener and the rename text all share one record.
            dashboardHolder.setItem(item);
            dashboardHolder.adapter.setWrapper(item.wrapper);
            // Each of these calls notifyDataSetChanged on the nested adapter, so its card is
            // rebound with the flag on the next layout pass.
            if (mEditing) {
                dashboardHolder.adapter.startEditing();
            } else {
                dashboardHolder.adapter.endEditing();
            }

            dashboardHolder.recyclerView.setHasFixedSize(true);

            // useSmoothScroll is a one-shot request. It is cleared here, so later binds jump
            // straight to the stored position without animation.
            if (item.useSmoothScroll) {
                item.useSmoothScroll = false;
                dashboardHolder.recyclerView.smoothScrollToPosition(item.selectedPosition);
            } else {
                dashboardHolder.recyclerView.scrollToPosition(item.selectedPosition);
            }

            // Applied after the edit flag. The card opens its name editor only while edit mode is
            // on.
            if (item.editName) {
                dashboardHolder.adapter.editName();
            } else {
                dashboardHolder.adapter.editNameComplete();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Full rebind, so each card recomputes its spinner, slider and status dot from the current
     * connection state.
     */
    public void updateConnectionProgressBar() {
        notifyDataSetChanged();
    }

    @Override
    public void changeGroup(final Device device, Group group) {

    }

    @Override
    public void enableDisableDevice(final Device velnovexDevice, final boolean isEnabled) {

    }

    @Override
    public void getTime(final Device velnovexDevice) {

    }

    @Override
    public void getAlarmData(final Device velnovexDevice) {

    }

    /**
     * Commits the typed name of renameItem only when it differs from the current name. Text that
     * is blank after trimming shows a warning dialog and leaves the name unchanged. The dialog
     * cast needs mContext to be an AppCompatActivity.
     */
    public void endRename() {
        if (renameItem != null && renameItem.wrapper != null && !renameItem.wrapper.getName().equals(renameItem.renameText)) {
            if (TextUtils.isEmpty(renameItem.renameText.trim())) {
                YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty, R.string.alert_button_ok, 0).show(((AppCompatActivity) mContext).getSupportFragmentManager(), null);
            } else {
                VelnovexWrapper wrapper = renameItem.wrapper;
                String newName = renameItem.renameText.trim();
                if (wrapper.getWrappedObject() instanceof Group) {
                    Group group = (Group) wrapper.getWrappedObject();
                    if (nameAlreadyExist(wrapper, newName)) {
                        // A taken name gets the first free numeric suffix. If other groups already
                        // use "Hall" and "Hall (1)", the name becomes "Hall (2)".
                        for (int i = 1; i < Integer.MAX_VALUE; i++) {
                            String tempName = newName + " (" + i + ")";
                            if (!nameAlreadyExist(wrapper, tempName)) {
                                wrapper.setName(tempName);
                                // Group renames go to both the wrapper and the wrapped Group;
                                // device renames below are written through the wrapper only.
                                group.setName(tempName);
                                break;
                            }
                        }
                    } else {
                        wrapper.setName(newName);
                        group.setName(newName);
                    }
                } else if (wrapper.getWrappedObject() instanceof Device) {
                    // Same suffix search, checked against all non-deleted devices instead of
                    // groups.
                    if (nameAlreadyExist(wrapper, newName)) {
                        for (int i = 1; i < Integer.MAX_VALUE; i++) {
                            String tempName = newName + " (" + i + ")";
                            if (!nameAlreadyExist(wrapper, tempName)) {
                                wrapper.setName(tempName);
                                break;
                            }
                        }
                    } else {
                        wrapper.setName(newName);
                    }
                }
            }
        }
    }

    /**
     * Inner horizontal adapter of one dashboard row, holding a single card. It keeps the row's
     * wrapper, the recent swatches and the edit flags, and rebinds whenever SwatchManager reports
     * a new swatch list.
     */
    static class ItemRowAdapter extends RecyclerView.Adapter<ItemRowAdapter.ItemRowAdapterViewHolder> implements SwatchManager.OnSwatchesListUpdated {
        private Item item;
        private VelnovexWrapper mVelnovexWrapper;
        private List<Swatch> mSwatchesList;
        private boolean mEditing;
        /**
         * Card height in pixels, cached after the first onCreateViewHolder call.
         */
        private int mListItemHeight;

        /**
         * Whether the name editor should open; onBindViewHolder applies it only while mEditing is
         * true.
         */
        private boolean mEditName;
        /**
         * Passed to updateView on each bind.
         */
        private boolean mAnimate;

        public ItemRowAdapter(Item item) {
            this.item = item;
        }

        /**
         * Picks a card's connection widgets from the wrapper kind and global connection state.
         * Groups show a device count, bulbs show their debug label, and any other wrapper shows
         * the label of its first MAC address. updateView calls this only outside edit mode.
         */
        private static void updateConnectionUI(final VelnovexWrapper wrapper, final View colorIndicatorView, final AppCompatTextView bulbsTextView, final AppCompatTextView groupNameTextView, final ImageView statusIcon, final FrameLayout flOnOff, final ImageButton editButton, View rootView, final ProgressBar progressBar, ImageView gatewayIconImageView) {
            // Read on every call, so a change to the preference shows on the next bind.
            boolean connectionDebugEnabled = SharedPrefManager.sharedManager().getSharedDataBoolean("connection_debug_enabled");

            if (wrapper instanceof VelnovexGroup) {
                UiUtils.setVisibility(bulbsTextView, View.VISIBLE);
                // Only non-deleted devices are counted. For example, a group with 4 devices, 1 of
                // them deleted, reports 3.
                List<Device> gatewayDeviceList = ((Group) wrapper.getWrappedObject()).nonDeletedDevices();
                int devicesCount = gatewayDeviceList.size();

                String bulbString = "";
                boolean anyConnected = false;

                for (Device velnovexDevice : ((Group) wrapper.getWrappedObject()).nonDeletedDevices()) {
                    String bulbLabel = BulbManager.sharedInstance().getDebugLabel(velnovexDevice);
                    // Labels containing this text are replaced with "Remote" before they are
                    // joined.
                    if (bulbLabel.contains("Connect -0")) {
                        bulbLabel = "Remote";
                    }
                    VelnovexSDK.sharedManager().getVelnovexRSSI(velnovexDevice.getMacAddress());

                    // The test uses global connection state rather than this device, so it gives
                    // the same answer for every device. Once it is true it is not evaluated again.
                    if (!anyConnected) {
                        if (BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                            anyConnected = true;
                        }
                    }

                    // With debugging on, labels are joined with "|", and a device with an empty
                    // label adds "Bulbs unreachable", for example "A|Bulbs unreachable|B".
                    if (connectionDebugEnabled) {
                        if (TextUtils.isEmpty(bulbLabel)) {
                            bulbString += TextUtils.isEmpty(bulbString) ? "" : "|";
                            bulbString += "Bulbs unreachable";
                        } else {
                            bulbString += TextUtils.isEmpty(bulbString) ? "" : "|";
                            bulbString += bulbLabel;
                        }
                    }
                }

                // Socket mode counts as connected even for an empty group, where the loop never
                // runs.
                if (anyConnected || BulbManager.sharedInstance().isUsingSocket()) {
                    UiUtils.setVisibility(progressBar, View.GONE);
                    UiUtils.setVisibility(flOnOff, View.VISIBLE);
                    UiUtils.setVisibility(editButton, View.VISIBLE);
                } else {
                    UiUtils.setVisibility(progressBar, View.VISIBLE);
                    UiUtils.setVisibility(flOnOff, View.GONE);
                    UiUtils.setVisibility(editButton, View.GONE);
                }

                // The plural resource picks its wording from the count, so 1 device and 3 devices
                // can use different forms.
                String bulbCountText = rootView.getContext().getResources().getQuantityString(R.plurals.textview_dashboard_bulbs, devicesCount, devicesCount);
                bulbsTextView.setText(bulbCountText);

            } else if (wrapper instanceof VelnovexBulb) {
                Device velnovexDevice = (Device) wrapper.getWrappedObject();

                UiUtils.setVisibility(bulbsTextView, View.GONE);

                String bulbString = BulbManager.sharedInstance().getDebugLabel(velnovexDevice);
                VelnovexSDK.sharedManager().getVelnovexRSSI(velnovexDevice.getMacAddress());
                if (TextUtils.isEmpty(bulbString)) {
                    bulbString = "Bulb unreachable";
                }

                // When connected, sensors show a green or red dot for their own connection and
                // other bulbs show the on/off slider. The edit button shows in both cases.
                if (BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                    UiUtils.setVisibility(progressBar, View.GONE);
                    if (velnovexDevice.isSensor()) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageDrawable(setStatus(BulbManager.sharedInstance().isDeviceConnected(velnovexDevice)));
                        UiUtils.setVisibility(flOnOff, View.GONE);
                    } else {
                        statusIcon.setVisibility(View.GONE);
                        UiUtils.setVisibility(flOnOff, View.VISIBLE);
                    }
                    UiUtils.setVisibility(editButton, View.VISIBLE);
                } else {
                    // When offline, sensors show a red dot with no spinner, while other bulbs show
                    // a spinner and hide the slider.
                    if (velnovexDevice.isSensor()) {
                        UiUtils.setVisibility(progressBar, View.GONE);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageDrawable(setStatus(false));
                        UiUtils.setVisibility(flOnOff, View.GONE);
                    } else {
                        UiUtils.setVisibility(progressBar, View.VISIBLE);
                        statusIcon.setVisibility(View.GONE);
                        UiUtils.setVisibility(flOnOff, View.GONE);
                    }

                    UiUtils.setVisibility(editButton, View.GONE);

                }
                // The count line is replaced by the bulb's debug label, or by "Bulb unreachable"
                // when the label is empty.
                UiUtils.setVisibility(bulbsTextView, View.VISIBLE);
                bulbsTextView.setText(bulbString);
            } else {
                UiUtils.setVisibility(bulbsTextView, View.GONE);
                // Neither a group nor a bulb: the icon is cleared and the label comes from the
                // first MAC address, so getAllMacAddresses must not be empty here.
                gatewayIconImageView.setImageResource(0);
                String bulbString = VelnovexSDK.sharedManager().getDebugLabel(wrapper.getAllMacAddresses().get(0));
                VelnovexSDK.sharedManager().getVelnovexRSSI(wrapper.getAllMacAddresses().get(0));
                if (TextUtils.isEmpty(bulbString)) {
                    bulbString = "Bulb unreachable";
                }
                UiUtils.setVisibility(bulbsTextView, View.VISIBLE);
                bulbsTextView.setText(bulbString);
            }
        }

        /**
         * Binds the wrapper, takes the current recent swatches and registers for later swatch
         * changes. The outer adapter calls this on every bind of the row.
         */
        public void setWrapper(VelnovexWrapper velnovexWrapper) {
            this.mVelnovexWrapper = velnovexWrapper;
            mSwatchesList = SwatchManager.sharedManager().getRecentSwatches();
            SwatchManager.sharedManager().addOnSwatchesListUpdated(this);
        }

        @Override
        public void onSwatchesListUpdated(List<Swatch> swatchList) {
            // Replaces the list with the one SwatchManager passes in and rebinds, so swatch cards
            // redraw from it.
            this.mSwatchesList = swatchList;
            Log.v("ItemRowAdapter", ItemRowAdapter.class.getName() + ".onSwatchesListUpdated: " + swatchList.size());
            notifyDataSetChanged();
        }

        @Override
        public ItemRowAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type gets a GroupInfoViewHolder built from the current item, which may
            // still be null at this point; setItem and onBindViewHolder supply it later.
            View groupInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_bulbs_groups, parent, false);
            ItemRowAdapterViewHolder viewHolder = new GroupInfoViewHolder(item, groupInfoView);
            FontUtil.overrideFonts(parent.getContext(), viewHolder.rootView);


            if (mListItemHeight == 0) {
                mListItemHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height);
            }

            ViewGroup.LayoutParams layoutParams = viewHolder.rootView.getLayoutParams();
            // One card fills the list width. For example, a 1080 px screen with 16 px start and
            // end padding gives a 1048 px card.
            layoutParams.width = UiUtils.sScreenWidth - parent.getPaddingStart() - parent.getPaddingEnd();
            layoutParams.height = mListItemHeight;
            viewHolder.rootView.setLayoutParams(layoutParams);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemRowAdapterViewHolder holder, int position) {
            // Wrapper and edit flag are copied into the holder before updateView reads them.
            holder.wrapper = mVelnovexWrapper;
            holder.editing = mEditing;

            if (holder instanceof SwatchesViewHolder) {
                ((SwatchesViewHolder) holder).swatchesList = mSwatchesList;
            } else if (holder instanceof GroupInfoViewHolder) {
                // The name editor can open only in edit mode; outside edit mode it is forced
                // closed whatever mEditName says.
                if (mEditing) {
                    ((GroupInfoViewHolder) holder).editName(mEditName);
                } else {
                    ((GroupInfoViewHolder) holder).editName(false);
                }
                ((GroupInfoViewHolder) holder).item = item;
            }
            // Must run last, because updateView reads the wrapper, edit flag, editor flag and Item
            // set above.
            holder.updateView(mAnimate);
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type; with one item, only type 0 occurs.
            return position;
        }

        @Override
        public int getItemCount() {
            // One card per row.
            return 1;
        }

        /**
         * Both edit toggles rebind the whole inner list, so the card redraws with the new flag.
         */
        public void startEditing() {
            mEditing = true;
            notifyDataSetChanged();
        }

        public void endEditing() {
            mEditing = false;
            notifyDataSetChanged();
        }

        /**
         * Only sets the flag and notifies. The card picks up the flag on its next bind, which
         * startEditing or endEditing triggers during the outer bind.
         */
        public void editName() {
            mEditName = true;
            notifyItemChanged(1);
        }

        public void editNameComplete() {
            mEditName = false;
            notifyItemChanged(1);
        }

        /**
         * Forwards window attach and detach to the holder; the base holder's hooks do nothing.
         */
        @Override
        public void onViewDetachedFromWindow(ItemRowAdapterViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.detachedFromWindow();
        }

        @Override
        public void onViewAttachedToWindow(ItemRowAdapterViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.attachedToWindow();
        }

        /**
         * Called from DashboardViewHolder.setItem, so cards created later are built with the bound
         * Item.
         */
        public void setItem(Item item) {
            this.item = item;
        }

        /**
         * Card that lays out one row of recent colour swatches and applies a tapped swatch to the
         * wrapper.
         */
        public static class SwatchesViewHolder extends ItemRowAdapterViewHolder implements View.OnClickListener {
            List<Swatch> swatchesList;
            private LinearLayout swatchesContainerLayout;
            private int swatchSize;
            private int containerWidth;

            protected SwatchesViewHolder() {
                super(null);
            }

            @Override
            void updateView(boolean animation) {
                // The views are rebuilt from scratch on each update, so repeated binds do not
                // stack swatches.
                swatchesContainerLayout.removeAllViews();

                if (swatchesList != null && swatchesList.size() > 0) {
                    // Sizes are measured once. A swatch is the minimum edit-text height plus a
                    // margin on each side, and the row spans the screen width minus four margins.
                    if (swatchSize == 0) {
                        int margin = rootView.getResources().getDimensionPixelSize(R.dimen.general_margin_small);
                        swatchSize = rootView.getResources().getDimensionPixelSize(R.dimen.edittext_min_height) + margin * 2;
                        containerWidth = UiUtils.sScreenWidth - margin * 4;
                    }

                    // Only one row is drawn. For example, a 1080 px screen, 8 px margin and 48 px
                    // minimum height give 64 px swatches in 1048 px, so 16 fit: with 5 swatches
                    // all 5 show, with 20 only the first 16.
                    int swatchesPerRowCount = containerWidth / swatchSize;
                    int showCount = Math.min(swatchesList.size(), swatchesPerRowCount);
                    for (int i = 0; i < showCount; i++) {
                        Swatch swatch = swatchesList.get(i);
                        View swatchView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.layout_swatch, swatchesContainerLayout, false);
                        FontUtil.overrideFonts(rootView.getContext(), swatchView);
                        ImageView imageView = (ImageView) swatchView;
                        imageView.setColorFilter(swatch.color, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        imageView.setOnClickListener(this);
                        // The swatch is kept as the view's tag so onClick can read it back.
                        imageView.setTag(swatch);
                        swatchesContainerLayout.addView(swatchView);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Keeps the hue and value of the swatch colour but replaces the saturation with
                // the stored percentage, so saturation 60 becomes 0.6. Brightness 80 is sent as
                // 0.8 together with the colour.
                Swatch swatch = (Swatch) v.getTag();
                float[] hsv = new float[3];
                Color.colorToHSV(swatch.color, hsv);
                hsv[1] = swatch.saturation / 100.f;
                int bulbColor = Color.HSVToColor(hsv);
                float bulbBrightness = swatch.brightness / 100.f;
                ILColor ilColor = new ILColor(bulbColor);
                wrapper.changeColorWithBrightness(bulbBrightness, ilColor);
            }
        }

        /**
         * The dashboard card for a group, bulb or other wrapper. It shows an icon, a name label or
         * name editor, a count or label line, an upload marker, and either an on/off slider, a
         * status dot or a spinner. It also handles taps, renaming and the slider.
         */
        public static class GroupInfoViewHolder extends ItemRowAdapterViewHolder implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
            ImageView iconImageView;
            AppCompatTextView itemNameTextView;
            AppCompatEditText itemNameEditText;
            AppCompatTextView bulbCountTextView;
            View colorIndicatorView;
            ImageButton editButton;
            ProgressBar progressBar;
            ImageView imgUploading;
            SeekBar sbOnOff;
            FrameLayout flOnOff;

            View dividerView;
            ImageView statusIcon;
            /**
             * Shared with the outer adapter, so text stored here survives rebinding and
             * setWrapperList.
             */
            private Item item;
            boolean editName = false;
            private boolean isEditClickable = true;

            @SuppressLint("ClickableViewAccessibility")
            public GroupInfoViewHolder(final Item item, View itemView) {
                super(itemView);

                rootView = itemView;

                this.item = item;

                iconImageView = rootView.findViewById(R.id.icon_imageview);
                itemNameTextView = rootView.findViewById(R.id.group_name_textview);
                itemNameEditText = rootView.findViewById(R.id.name_edittext);
                bulbCountTextView = rootView.findViewById(R.id.bulbs_count_textview);
                editButton = rootView.findViewById(R.id.edit_button);
                progressBar = rootView.findViewById(R.id.progressbar);
                colorIndicatorView = rootView.findViewById(R.id.color_indicator_view);
                dividerView = rootView.findViewById(R.id.divider_view);
                imgUploading = rootView.findViewById(R.id.img_upload_icon);
                sbOnOff = rootView.findViewById(R.id.seekbar);
                flOnOff = rootView.findViewById(R.id.fl_on_off);
                statusIcon = rootView.findViewById(R.id.status_icon);

                iconImageView.setOnClickListener(this);
                editButton.setOnClickListener(this);
                itemNameEditText.setOnEditorActionListener(this);
                itemNameEditText.addTextChangedListener(this);

                // Stops the parent list from taking over a drag that starts on the slider until
                // the finger lifts. Returning true leaves the whole gesture to the slider.
                sbOnOff.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View seekBar, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                seekBar.getParent().requestDisallowInterceptTouchEvent(false);
                                break;

                        }
                        seekBar.onTouchEvent(event);
                        return true;
                    }
                });
                sbOnOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // The slider rests at 1. Releasing at 0 turns the wrapper off, releasing
                        // at any other value except 1 turns it on, and it springs back to 1 after
                        // 200 ms. Releasing at 1 sends nothing.
                        if (seekBar.getProgress() != 1) {
                            if (seekBar.getProgress() == 0) {
                                wrapper.turnOff();
                            } else {
                                wrapper.turnOn();
                            }

                            seekBar.postDelayed(() -> seekBar.setProgress(1), 200);
                        }
                    }
                });
            }

            @Override
            void updateView(boolean animate) {
                // Only non-bulb wrappers get the icon tap that opens ChangeLocationActivity.
                if (wrapper instanceof VelnovexBulb) {
                    iconImageView.setOnClickListener(null);
                } else {
                    iconImageView.setOnClickListener(this);
                }

                // A whole-card tap opens details for groups and for bulbs that are not astro
                // timers, smart plugs, repeaters or single-channel PWM controllers.
                if ((wrapper instanceof VelnovexBulb && !((VelnovexBulb) wrapper).isAstroTimer() && !((VelnovexBulb) wrapper).isSmartPlug()
                        && !((VelnovexBulb) wrapper).isRepeater() && !((VelnovexBulb) wrapper).isPwmControllerWithSingleChannel()) || wrapper instanceof VelnovexGroup)
                    rootView.setOnClickListener(this);

                itemNameTextView.setText(wrapper.getName());

                // A null or empty uid shows the upload marker; the same rule applies to groups and
                // bulbs.
                if (wrapper instanceof VelnovexGroup) {
                    if (((VelnovexGroup) wrapper).getUid() == null || TextUtils.isEmpty(((VelnovexGroup) wrapper).getUid())) {
                        imgUploading.setVisibility(View.VISIBLE);
                    } else {
                        imgUploading.setVisibility(View.GONE);
                    }
                } else if (wrapper instanceof VelnovexBulb) {
                    if (((VelnovexBulb) wrapper).getUid() == null || TextUtils.isEmpty(((VelnovexBulb) wrapper).getUid())) {
                        imgUploading.setVisibility(View.VISIBLE);
                    } else {
                        imgUploading.setVisibility(View.GONE);
                    }
                }

                dividerView.setVisibility(View.GONE);

                if (wrapper instanceof VelnovexGroup) {
                    Group group = (Group) wrapper.getWrappedObject();
                    // Groups take their icon from their location, bulbs from their off-state icon,
                    // and other wrappers get none.
                    iconImageView.setImageResource(AssociationUtils.getResIdForLocationForDashboard(group.getLocation()));
                } else if (wrapper instanceof VelnovexBulb) {
                    Device velnovexDevice = (Device) wrapper.getWrappedObject();
                    int iconResId = IconUtil.getOffBulbIcon(velnovexDevice);
                    iconImageView.setImageResource(iconResId);
                } else {
                    iconImageView.setImageResource(0);
                }

                // Connection widgets are refreshed only outside edit mode; the edit block below
                // hides them anyway.
                if (!editing) {
                    updateConnectionUI(wrapper, colorIndicatorView, bulbCountTextView, itemNameTextView, statusIcon, flOnOff, editButton, rootView, progressBar, iconImageView);
                }

                if (editName) {
                    // An empty draft is seeded with the current name, so the editor never opens
                    // blank.
                    if (TextUtils.isEmpty(item.renameText)) {
                        item.renameText = item.wrapper.getName();
                    }
                    itemNameEditText.setText(item.renameText);
                    UiUtils.setVisibility(itemNameTextView, View.GONE);
                    UiUtils.setVisibility(itemNameEditText, View.VISIBLE);
                    itemNameEditText.requestFocus();
                    // Moves the caret to the end, then shows the keyboard after 160 ms. Removing
                    // the pending runnable first stops repeated binds from queuing several.
                    itemNameEditText.setSelection(itemNameEditText.getText().length());
                    itemNameEditText.removeCallbacks(showKeyRunnable);
                    itemNameEditText.postDelayed(showKeyRunnable, 160);
                } else {
                    itemNameEditText.clearFocus();
                    UiUtils.setVisibility(itemNameEditText, View.GONE);
                    UiUtils.setVisibility(itemNameTextView, View.VISIBLE);
                }

                if (editing) {
                    UiUtils.setVisibility(flOnOff, View.GONE);
                    UiUtils.setVisibility(statusIcon, View.GONE);
                    UiUtils.setVisibility(progressBar, View.GONE);
                    UiUtils.setVisibility(dividerView, View.VISIBLE);
                    UiUtils.setVisibility(editButton, View.VISIBLE);
                } else {
                    UiUtils.setVisibility(editButton, View.GONE);

                    // BLE remotes show no slider, dot or divider, whether on or off.
                    boolean isRemote = (wrapper instanceof VelnovexBulb && ((Device) wrapper.getWrappedObject()).isBleRemote());

                    if (wrapper.isOn()) {
                        if (isRemote) {
                            UiUtils.setVisibility(flOnOff, View.GONE);
                            statusIcon.setVisibility(View.GONE);
                            dividerView.setVisibility(View.GONE);
                        } else if (progressBar.getVisibility() != View.VISIBLE) {

                            // Only reached when no spinner is showing. A spinner, shown by
                            // updateConnectionUI when nothing is connected, keeps the slider and
                            // dot hidden.
                            if (wrapper instanceof VelnovexBulb && ((VelnovexBulb) wrapper).isSensor()) {
                                Device velnovexDevice = (Device) wrapper.getWrappedObject();
                                statusIcon.setVisibility(View.VISIBLE);
                                dividerView.setVisibility(View.GONE);
                                // Socket mode counts as connected for the sensor's dot.
                                statusIcon.setImageDrawable(setStatus((BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isDeviceConnected(velnovexDevice))));
                                UiUtils.setVisibility(flOnOff, View.GONE);
                            } else {
                                statusIcon.setVisibility(View.GONE);
                                UiUtils.setVisibility(dividerView, View.GONE);
                                UiUtils.setVisibility(flOnOff, View.VISIBLE);
                            }
                        }
                    } else {
                        if (isRemote) {
                            UiUtils.setVisibility(flOnOff, View.GONE);
                            statusIcon.setVisibility(View.GONE);
                            dividerView.setVisibility(View.GONE);
                        } else if (progressBar.getVisibility() != View.VISIBLE) {
                            if (wrapper instanceof VelnovexBulb && ((VelnovexBulb) wrapper).isSensor()) {
                                Device velnovexDevice = (Device) wrapper.getWrappedObject();
                                statusIcon.setVisibility(View.VISIBLE);
                                dividerView.setVisibility(View.GONE);
                                statusIcon.setBackground(setStatus((BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isDeviceConnected(velnovexDevice))));
                                UiUtils.setVisibility(flOnOff, View.GONE);
                            } else {
                                statusIcon.setVisibility(View.GONE);
                                UiUtils.setVisibility(dividerView, View.GONE);
                                UiUtils.setVisibility(flOnOff, View.VISIBLE);
                            }
                        }
                    }

                }

                // Groups with no bulbs never show a spinner or slider, overriding the choices
                // above.
                if (wrapper instanceof VelnovexGroup) {
                    if (((VelnovexGroup) wrapper).getVelnovexBulbs().size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        flOnOff.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * The tapped view's ID selects the action: the icon, the edit button, or the whole
             * card as the default.
             */
            @Override
            public void onClick(View view) {
                Context context;
                switch (view.getId()) {
                    case R.id.icon_imageview:
                        context = view.getContext();
                        Intent intent = new Intent(context, ChangeLocationActivity.class);
                        // The wrapper's ID is passed as the group ID extra.
                        intent.putExtra("extra_group_id", wrapper.getId());
                        view.getContext().startActivity(intent);
                        break;
                    case R.id.edit_button:
                        if (isEditClickable) {
                            isEditClickable = false;
                            context = rootView.getContext();
                            FragmentActivity activity = ((AppCompatActivity) context);
                            // Opens the options dialog for this wrapper's ID; the cast needs the
                            // card's context to be an AppCompatActivity.
                            EditVelnovexOptionsNewDialogFragment editVelnovexOptionsNewDialogFragment = EditVelnovexOptionsNewDialogFragment.newInstance(wrapper.getId());
                            editVelnovexOptionsNewDialogFragment.show(activity.getSupportFragmentManager(), "EditVelnovexOptionsNewDialogFragment");
                        }
                        isEditClickable = true;
                        break;
                    default:
                        // Card taps open details only outside edit mode.
                        if (!editing) {
                            context = rootView.getContext();
                            wrapper.openDetailsActivity(context);
                        }
                        break;
                }
            }

            /**
             * Only stores the flag; updateView applies it.
             */
            public void editName(boolean editName) {
                this.editName = editName;
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only when the field's IME option is Done and the action is Done or Enter
                // (IME_NULL). For key events it acts only on key down, so one press commits once.
                // The event is consumed on every path.
                if (v.getImeOptions() == EditorInfo.IME_ACTION_DONE && (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    UiUtils.hideSoftKeyboard(itemNameEditText);
                    // Blank text shows a warning and leaves the editor open.
                    if (TextUtils.isEmpty(itemNameEditText.getText().toString().trim())) {
                        YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty, R.string.alert_button_ok, 0).show(((AppCompatActivity) itemNameEditText.getContext()).getSupportFragmentManager(), null);
                    }
                    if (!TextUtils.isEmpty(itemNameEditText.getText().toString().trim())) {
                        // The name is read back from the label and trimmed, so "  Den " becomes
                        // "Den".
                        itemNameTextView.setText(itemNameEditText.getText().toString());
                        String newName = itemNameTextView.getText().toString().trim();
                        if (wrapper.getWrappedObject() instanceof Group) {
                            Group group = (Group) wrapper.getWrappedObject();
                            // A duplicate name gets the first free suffix: if "Den" is taken, it
                            // becomes "Den (1)".
                            if (nameAlreadyExist(newName)) {
                                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                                    String tempName = newName + " (" + i + ")";
                                    if (!nameAlreadyExist(tempName)) {
                                        wrapper.setName(tempName);
                                        group.setName(tempName);
                                        break;
                                    }
                                }
                            } else {
                                wrapper.setName(newName);
                                group.setName(newName);
                            }
                        } else if (wrapper.getWrappedObject() instanceof Device) {
                            if (nameAlreadyExist(newName)) {
                                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                                    String tempName = newName + " (" + i + ")";
                                    if (!nameAlreadyExist(tempName)) {
                                        wrapper.setName(tempName);
                                        break;
                                    }
                                }
                            } else {
                                wrapper.setName(newName);
                            }
                        }

                        // Closes the editor and redraws at once, without waiting for the adapter
                        // to rebind.
                        editName(false);
                        updateView(false);
                    }
                }
                return true;
            }

            /**
             * Checks groups against groups and everything else against all non-deleted devices.
             * The entry with the wrapper's own ID is skipped, so keeping the current name is not a
             * clash. The comparison is case-sensitive.
             */
            private boolean nameAlreadyExist(String name) {
                if (wrapper instanceof VelnovexGroup) {
                    for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                        if (group.getGroupID() != wrapper.getId() && name.equals(group.getName())) {
                            return true;
                        }
                    }
                } else {
                    for (Device velnovexDevice : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                        if (velnovexDevice.getDeviceID() != wrapper.getId() && name.equals(velnovexDevice.getName())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke is stored in the shared Item, which updateView and setWrapperList
                // read back.
                item.renameText = String.valueOf(s);
            }

            /**
             * Posted from updateView, so the keyboard opens after focus has been requested.
             */
            private Runnable showKeyRunnable = new Runnable() {
                public void run() {
                    UiUtils.showSoftKeyboard(itemNameEditText);
                }
            };
        }

        /**
         * Base of the card holders; the inner adapter sets wrapper and editing before each
         * updateView call.
         */
        public abstract static class ItemRowAdapterViewHolder extends RecyclerView.ViewHolder {
            VelnovexWrapper wrapper;
            boolean editing;
            View rootView;

            public ItemRowAdapterViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
            }

            public void attachedToWindow() {

            }

            public void detachedFromWindow() {

            }

            /**
             * Redraws the card from wrapper and editing; the argument is passed through from the
             * adapter.
             */
            abstract void updateView(boolean animation);
        }
    }

    /**
     * Row for a gateway group: name, transport icon, connection spinner or dot, location icon and
     * upload marker.
     */
    public static class GatewayViewHolder extends ParentViewHolder {
        Item item;
        ImageView statusIcon;
        ImageView socketIcon;
        ProgressBar progressbar;
        TextView gatewayName;
        View rootView;
        ImageView iconImageView;
        ImageView imgUploading;

        public GatewayViewHolder(final View v) {
            super(v);
            rootView = v;
            gatewayName = rootView.findViewById(R.id.gateway_name);
            statusIcon = rootView.findViewById(R.id.status_icon);
            socketIcon = rootView.findViewById(R.id.socket_icon);
            imgUploading = rootView.findViewById(R.id.img_upload_icon);
            iconImageView = rootView.findViewById(R.id.gateway_icon);
            progressbar = rootView.findViewById(R.id.progressbar);
            // Draws the transport and status icons before any Item is bound.
            updateGatewayStatusIcons("");
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads item when tapped, so the listener follows rebinding without being
                    // replaced.
                    item.wrapper.openDetailsActivity(rootView.getContext());
                }
            });

            iconImageView.setOnClickListener((View view) -> {
                Context context = view.getContext();
                Intent intent = new Intent(context, ChangeLocationActivity.class);
                intent.putExtra("extra_group_id", item.wrapper.getId());
                context.startActivity(intent);
            });
        }

        public void bindData() {
            // The cast relies on onBindViewHolder sending only gateway groups here.
            VelnovexGroup wrapper = (VelnovexGroup) item.wrapper;
            gatewayName.setText(wrapper.getName());
            String gid = wrapper.getGatewayMac();
            updateGatewayStatusIcons(gid);

            Group group = (Group) wrapper.getWrappedObject();
            iconImageView.setImageResource(AssociationUtils.getResIdForLocationForDashboard(group.getLocation()));
            if (wrapper.getUid() == null || TextUtils.isEmpty(wrapper.getUid())) {
                imgUploading.setVisibility(View.VISIBLE);
            } else {
                imgUploading.setVisibility(View.GONE);
            }
        }

        /**
         * A null status means unknown and shows the spinner; true or false shows a green or red
         * dot.
         */
        private void updateGroupStatus(Boolean connected) {
            if (connected == null) {
                progressbar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
            } else {
                progressbar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(setStatus(connected));
            }
        }

        private void updateGatewayStatusIcons(String gatewayId) {
            // Transport icon priority: BLE mode first, then a connected socket, then the fallback
            // icon.
            if (VelnovexApp.sharedInstance().isBleModeOn()) {
                socketIcon.setImageResource(R.drawable.bluetooth);
            } else if (SocketManager.sharedManager().isSocketConnected()) {
                socketIcon.setImageResource(R.drawable.socket);
            } else {
                socketIcon.setImageResource(R.drawable.sqs);
            }
            statusIcon.setVisibility(View.VISIBLE);
            // The status shown comes from SocketManager's gateway status, not from the argument.
            updateGroupStatus(SocketManager.sharedManager().getGatewayStatus());
        }
    }

    /**
     * Row holding a horizontal snapping list with its own ItemRowAdapter. The adapter is kept for
     * the holder's lifetime and receives a new Item on each bind.
     */
    public static class DashboardViewHolder extends ParentViewHolder {
        Item item;
        ItemRowAdapter adapter;
        View rootView;
        SnappyRecyclerView recyclerView;

        public DashboardViewHolder(final View v) {
            super(v);
            rootView = v;
            recyclerView = rootView.findViewById(R.id.recyclerview);
            // Nested scrolling is off, so the inner horizontal list does not take part in the
            // outer list's scrolling.
            recyclerView.setNestedScrollingEnabled(false);

            SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // item is still null here; setItem fills it in when the row is bound.
            adapter = new ItemRowAdapter(item);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Updates both the holder and its adapter: the scroll listener reads the holder's Item,
         * and cards created later read the adapter's.
         */
        public void setItem(Item item) {
            this.item = item;
            this.adapter.setItem(item);
        }
    }

    /**
     * Per-row state that outlives view holders; setWrapperList carries it over to the new list by
     * wrapper ID.
     */
    private static class Item {
        VelnovexWrapper wrapper;
        /**
         * Inner-list position to restore, written by the scroll listener once scrolling settles.
         */
        int selectedPosition;
        /**
         * One-shot request for an animated scroll on the next bind.
         */
        boolean useSmoothScroll = false;
        boolean editName = false;
        /**
         * Draft name typed in the editor; null or empty means nothing has been typed.
         */
        public String renameText;

        public Item(VelnovexWrapper velnovexWrapper, int selectedPosition, boolean selected) {
            this.wrapper = velnovexWrapper;
            this.selectedPosition = selectedPosition;
        }
    }

    /**
     * Common base, so one adapter can return either kind of row holder.
     */
    public static class ParentViewHolder extends RecyclerView.ViewHolder {
        public ParentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds a new filled circle with a matching 4 px outline on each call: pure green when
     * connected, pure red otherwise.
     */
    public static GradientDrawable setStatus(boolean isConnected) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(isConnected ? Color.rgb(0, 255, 0) : Color.rgb(255, 0, 0));
        gradientDrawable.setCornerRadius(5);
        gradientDrawable.setStroke(4, isConnected ? Color.rgb(0, 255, 0) : Color.rgb(255, 0, 0));
        return gradientDrawable;
    }

    /**
     * Same duplicate-name test as in GroupInfoViewHolder, for use by endRename.
     */
    private boolean nameAlreadyExist(VelnovexWrapper wrapper, String name) {
        if (wrapper instanceof VelnovexGroup) {
            for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                if (group.getGroupID() != wrapper.getId() && name.equals(group.getName())) {
                    return true;
                }
            }
        } else {
            for (Device velnovexDevice : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (velnovexDevice.getDeviceID() != wrapper.getId() && name.equals(velnovexDevice.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
