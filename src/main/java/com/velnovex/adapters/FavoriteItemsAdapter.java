/*
 * Shows favorites as a vertical list in which every row hosts its own horizontal RecyclerView with
 * a single favorite card, drawn by the nested ItemRowAdapter. The outer adapter keeps one Item per
 * wrapper (inner scroll target, rename flag and pending name text) and pushes the edit-mode and
 * rename flags into the row's inner adapter on each bind. FavoriteViewHolder renders the color
 * swatch, title and group count, applies the favorite on tap, opens the options dialog from its
 * action button and commits a rename when the keyboard's done action fires. Typed text flows
 * through afterTextChanged into the shared Item, so it survives rebinds and list refreshes. A
 * pending rename can also be committed by endRename, which endEditing calls.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.analytics.Keys;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.managers.WhitesManager;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.EditFavoriteOptionsDialogFragment;
import com.velnovex.fragments.FavoriteFragment;
import com.velnovex.models.VelnovexFavorite;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.SnappyLinearLayoutManager;
import com.velnovex.widgets.SnappyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outer list adapter. It implements the options dialog's listener so that dialog can ask it to put
 * a favorite into rename mode through renameFavorite.
 */
public class FavoriteItemsAdapter extends RecyclerView.Adapter<FavoriteItemsAdapter.ViewHolder> implements EditFavoriteOptionsDialogFragment.OnEditFavoriteOptionsInteractionListener {
    /**
     * Replaced as a whole by setWrapperList; index i here is also the outer row position used by
     * binding and resetRowSelectedPositions.
     */
    private List<Item> mItems = new ArrayList<>();
    private final FavoriteFragment mFavoriteFragment;
    private final LinearLayoutManager mLayoutManager;
    /**
     * Row height in pixels, computed once in the first onCreateViewHolder; 0 means not yet
     * computed.
     */
    private int mSelectedHeight = 0;
    /**
     * Edit-mode flag, read on every bind to switch each inner adapter and required by
     * renameFavorite before any item can enter rename mode.
     */
    private boolean mEditing = false;
    private Context mContext;
    //Single parent rename item
    private Item renameItem;

    /**
     * Copied into each outer holder on bind and attach and cleared on detach, then passed on to
     * the inner adapter.
     */
    private OnEditNameDoneListener onEditNameDoneListener;

    public FavoriteItemsAdapter(Context context, FavoriteFragment favoriteFragment, LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        this.mContext = context;
        this.mFavoriteFragment = favoriteFragment;
    }

    /**
     * Rebuilds every Item, carrying rename state over by wrapper id: a wrapper that matches an
     * existing Item keeps its editName flag and its pending name, or the old wrapper's name if
     * that pending text was empty. Unmatched wrappers start with no pending name and rename off.
     * Every new Item gets inner position 1 and no smooth scroll, so earlier scroll state is not
     * kept. The lookup is a nested loop over the old list.
     */
    public void setWrapperList(List<VelnovexWrapper> wrappers) {
        // A null list is rejected at once instead of clearing the adapter; pass an empty list to
        // show no rows.
        if (wrappers == null) {
            throw new NullPointerException("wrappers cannot be null");
        }

        List<Item> itemList = new ArrayList<>();
        for (VelnovexWrapper wrapper : wrappers) {
            boolean editName = false;
            String renameName = "";
            for (Item item : mItems) {
                if (item.wrapper.getId() == wrapper.getId()) {
                    editName = item.editName;
                    renameName = TextUtils.isEmpty(item.renameName) ? item.wrapper.getName() : item.renameName;
                    break;
                }
            }
            Item item = new Item(wrapper, 1, false);
            item.editName = editName;
            item.renameName = renameName;
            itemList.add(item);

        }

        // The whole list is swapped and rebound in one step, so no per-row change animations run.
        this.mItems = itemList;
        notifyDataSetChanged();
    }

    /**
     * Commits the pending name of renameItem when it differs from the wrapper's current name, is
     * not blank after trimming, and no other non-deleted favorite already has that trimmed
     * description. A duplicate shows a toast and leaves the name as it was. renameItem is cleared
     * in every case, so a second call does nothing.
     */
    public void endRename() {
        if (renameItem != null && renameItem.wrapper != null) {
            if (!renameItem.wrapper.getName().equals(renameItem.renameName)) {
                // Example: a pending name of " Evening " while another favorite is named "Evening"
                // matches after trimming, so the toast shows and the second check below also
                // fails, leaving the name unchanged.
                if (isfavouriteDescriptAlreadyExist(renameItem.wrapper.getId(), renameItem.renameName.trim())) {
                    Toast.makeText(mContext, R.string.error_scene_name_cannot_be_same, Toast.LENGTH_SHORT).show();
                }
                if (!TextUtils.isEmpty(renameItem.renameName.trim()) && !isfavouriteDescriptAlreadyExist(renameItem.wrapper.getId(), renameItem.renameName.trim())) {
                    // The untrimmed pending text is stored; trimming is used only for the blank
                    // and duplicate checks.
                    renameItem.wrapper.setName(renameItem.renameName);
                }
            }
        }
        renameItem = null;
    }

    /**
     * Puts every row's inner list back to position 1. Rows whose position was not 1 and whose
     * index is not before the first visible row are queued for a smooth scroll on their next bind.
     * The touch listener set in onCreateViewHolder calls this on each intercepted touch.
     */
    public void resetRowSelectedPositions() {
        final int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        final int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        List<Integer> changedRows = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            if (item.selectedPosition != 1) {
                if (i < firstVisibleItemPosition && i < lastVisibleItemPosition) {
                    // outside view port
                } else {
                    changedRows.add(i);
                    item.useSmoothScroll = true;
                }
            }
            // The position is reset for every row, including those skipped above; those rows
            // simply jump on their next bind because their smooth-scroll flag stays false.
            item.selectedPosition = 1;
        }

        if (!changedRows.isEmpty()) {
            // The range starts at row 0 and its count is one less than the number of changed rows;
            // for example, three changed rows refresh rows 0 and 1.
            notifyItemRangeChanged(0, changedRows.size() - 1);
        }
    }

    public boolean isEditing() {
        return mEditing;
    }

    /**
     * Full rebind, so onBindViewHolder calls startEditing on every inner adapter.
     */
    public void startEditing() {
        mEditing = true;
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and commits any pending rename through endRename, then clears every rename
     * flag. With an empty list both steps are skipped and only the flag and the rebind happen.
     */
    public void endEditing() {
        mEditing = false;
        if(mItems.size() > 0) {
            endRename();
            for (int i = 0; i < mItems.size(); i++) {
                Item renameItem = mItems.get(i);
                renameItem.editName = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the rename flags without committing: pending names stay in each Item and renameItem
     * is not reset.
     */
    public void endEditingName() {
        for (int i = 0; i < mItems.size(); i++) {
            Item renameItem = mItems.get(i);
            renameItem.editName = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates the row layout, sizes it to the full screen width and hooks the touch listener that
     * resets inner scroll positions.
     */
    @Override
    public FavoriteItemsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_snappyrecyclerview, parent, false);
        FontUtil.overrideFonts(parent.getContext(), v);
        final FavoriteItemsAdapter.ViewHolder vh = new FavoriteItemsAdapter.ViewHolder(v);

        if (mSelectedHeight == 0) {
            // main row is 1 list row plus margins top and bottom
            mSelectedHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height) +  parent.getContext().getResources().getDimensionPixelSize(R.dimen.general_margin);
        }
        // set the height of the master row
        ViewGroup.LayoutParams layoutParams = vh.rootView.getLayoutParams();
        layoutParams.width = UiUtils.sScreenWidth;
        // The holder constructor zeroes the inner list's padding, so in practice this equals the
        // cached row height.
        layoutParams.height = mSelectedHeight + vh.recyclerView.getPaddingTop() + vh.recyclerView.getPaddingBottom();
        vh.rootView.setLayoutParams(layoutParams);

        // Returning false lets every touch continue to the inner list; the listener is used only
        // to reset positions when a touch starts.
        vh.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                resetRowSelectedPositions();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });


        return vh;
    }

    /**
     * Binds in a fixed order: item and wrapper into the inner adapter, then its edit mode, then
     * the inner scroll, then rename mode, then the listener. Each inner mode call triggers its own
     * inner rebind.
     */
    @Override
    public void onBindViewHolder(final FavoriteItemsAdapter.ViewHolder holder, int i) {
        holder.onEditNameDoneListener = onEditNameDoneListener;

        Item item = mItems.get(i);

        holder.item = item;
        holder.adapter.setWrapper(item.wrapper);
        holder.adapter.item = item;
        holder.adapter.notifyDataSetChanged();


        if (isEditing()) {
            holder.adapter.startEditing();
        } else {
            holder.adapter.endEditing();
        }

        holder.recyclerView.setHasFixedSize(true);
        if (item.useSmoothScroll) {
            // The smooth-scroll flag is one-shot, so a later bind of the same row jumps instead of
            // animating again.
            item.useSmoothScroll = false;
            holder.recyclerView.smoothScrollToPosition(item.selectedPosition);
        } else {
            // The inner adapter reports one item, so position 1 is past its last index.
            holder.recyclerView.scrollToPosition(item.selectedPosition);
        }

        // The rename field appears only while editing and only for the item flagged by
        // renameFavorite.
        if (isEditing() && item.editName) {
            holder.adapter.editName();
        } else {
            holder.adapter.editNameComplete();
        }
        holder.adapter.setOnEditNameDoneListener(holder.onEditNameDoneListener);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Restores the listener that onViewDetachedFromWindow cleared, so a holder coming back on
        // screen without a rebind can still report rename completion.
        holder.onEditNameDoneListener = onEditNameDoneListener;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onEditNameDoneListener = null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void removeFavorite(ILFavorite favorite) {
    }

    /**
     * Called from the options dialog. In edit mode it flags exactly the rows whose id matches,
     * makes the last match the current renameItem and seeds its pending text with the current
     * name, which discards any earlier pending text. Outside edit mode every flag becomes false
     * and renameItem is left as it was.
     */
    @Override
    public void renameFavorite(VelnovexWrapper wrapper) {
        for (int i = 0; i < mItems.size(); i++) {
            Item renameItem = mItems.get(i);
            renameItem.editName = mEditing && renameItem.wrapper.getId() == wrapper.getId();

            if (renameItem.editName) {
                this.renameItem = renameItem;
                renameItem.renameName = renameItem.wrapper.getName();
            }
        }
        notifyDataSetChanged();

    }
    /**
     * Outer row holder; each one owns its own horizontal inner list and ItemRowAdapter instance.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        SnappyRecyclerView recyclerView;
        View rootView;
        ItemRowAdapter adapter;
        Item item;
        View dividerView;
        OnEditNameDoneListener onEditNameDoneListener;

        public ViewHolder(View v) {
            super(v);
            this.rootView = v;
            recyclerView = (SnappyRecyclerView) v.findViewById(R.id.recyclerview);
            //Removed default padding
            recyclerView.setPadding(0,0,0,0);
            dividerView = v.findViewById(R.id.divider_view);
            // The outer row's divider stays hidden; the card inside has its own divider, which
            // updateView shows in edit mode.
            dividerView.setVisibility(View.GONE);
            // Keeps the inner horizontal list out of nested scrolling with the outer list.
            recyclerView.setNestedScrollingEnabled(false);


            recyclerView.setLayoutManager(new SnappyLinearLayoutManager(v.getContext(), RecyclerView.HORIZONTAL, false));
            adapter = new ItemRowAdapter();
            recyclerView.setAdapter(adapter);

        }

    }

    /**
     * Takes effect on holders at their next bind or attach, not on rows already shown.
     */
    public void setOnEditNameDoneListener(OnEditNameDoneListener onEditNameDoneListener) {
        this.onEditNameDoneListener = onEditNameDoneListener;
    }

    /**
     * Inner adapter showing one card for a single wrapper. It registers with SwatchManager so a
     * swatch list update rebinds the card.
     */
    class ItemRowAdapter extends RecyclerView.Adapter<ItemRowAdapter.ViewHolder> implements SwatchManager.OnSwatchesListUpdated {
        private VelnovexWrapper mVelnovexWrapper;
        private List<Swatch> mSwatchesList;
        private int mListItemHeight;
        /**
         * Written directly by the outer onBindViewHolder, not through a setter.
         */
        private Item item;
        private OnEditNameDoneListener onEditNameDoneListener;

        /**
         * Mirror the outer edit mode and this row's rename flag; onBindViewHolder copies them into
         * the holder before rendering.
         */
        private boolean mEditing;
        private boolean mEditName;

        public ItemRowAdapter() {
            super();
        }

        /**
         * Stores the wrapper, takes the current recent swatches and registers this adapter for
         * later swatch updates; this runs again on every outer bind.
         */
        public void setWrapper(VelnovexWrapper wrapper) {
            mVelnovexWrapper = wrapper;
            mSwatchesList = SwatchManager.sharedManager().getRecentSwatches();
            SwatchManager.sharedManager().addOnSwatchesListUpdated(this);
        }

        @Override
        public void onSwatchesListUpdated(List<Swatch> swatches) {
            // Swaps in the new list and rebinds the single card.
            mSwatchesList = swatches;
            Log.v(ItemRowAdapter.class.getSimpleName(), ItemRowAdapter.class.getName() + ".onSwatchesListUpdated: " + swatches.size());
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh = null;
            View v;
            // Any other type is logged and yields a null holder.
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_favorites, parent, false);
                FontUtil.overrideFonts(parent.getContext(), v);
                vh = new ItemRowAdapter.FavoriteViewHolder(v);
            } else {
                Log.e("ItemRowAdapter", "We shouldn't reach here. Unexpected viewType: " + viewType);
            }

            // Card height: one dashboard list row plus one general margin, computed once per inner
            // adapter.
            if (mListItemHeight == 0) {
                mListItemHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height) +  parent.getContext().getResources().getDimensionPixelSize(R.dimen.general_margin);
            }
            if (vh != null) {
                ViewGroup.LayoutParams layoutParams = vh.rootView.getLayoutParams();
                // Screen width minus the inner list's horizontal padding, so one card fills one
                // snapped page.
                layoutParams.width = UiUtils.sScreenWidth - parent.getPaddingStart() - parent.getPaddingEnd();
                layoutParams.height = mListItemHeight;
                vh.rootView.setLayoutParams(layoutParams);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            holder.onEditNameDoneListener = onEditNameDoneListener;
            holder.wrapper = mVelnovexWrapper;
            holder.editing =  mEditing;
            if (mEditing) {
                holder.editName = mEditName;
            } else {
               holder.editName  = false;
            }
            holder.item = item;
            holder.rowAdapter = this;
            // A new keyboard runnable is made on every bind for this holder.
            holder.showKeyboardRunnable = getShowKeyboardRunnable(holder);
            holder.updateView();
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.rowAdapter = null;
            holder.onEditNameDoneListener = null;
            holder.showKeyboardRunnable = null;
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        public void startEditing() {
            mEditing = true;
            notifyDataSetChanged();
        }

        /**
         * Leaving edit mode also leaves rename mode.
         */
        public void endEditing() {
            mEditName = false;
            mEditing = false;
            notifyDataSetChanged();
        }

        /**
         * Only has a visible effect while mEditing is true, because onBindViewHolder ignores the
         * flag otherwise.
         */
        public void editName() {
            mEditName = true;
            notifyDataSetChanged();
        }

        public void editNameComplete() {
            mEditName = false;
            notifyDataSetChanged();
        }


        public void setOnEditNameDoneListener(OnEditNameDoneListener onEditNameDoneListener) {
            this.onEditNameDoneListener = onEditNameDoneListener;
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            holder.onEditNameDoneListener = onEditNameDoneListener;
            if (holder instanceof FavoriteViewHolder) {
                holder.showKeyboardRunnable = getShowKeyboardRunnable(holder);
            }
        }

        /**
         * The runnable casts the holder to FavoriteViewHolder and shows the soft keyboard only if
         * the name field still has focus when it runs, so a post that outlives rename mode does
         * nothing.
         */
        public Runnable getShowKeyboardRunnable(final ViewHolder holder) {
            return new Runnable() {
                @Override
                public void run() {
                    if (((FavoriteViewHolder)holder).itemNameEditText.hasFocus()) {
                        UiUtils.showSoftKeyboard(((FavoriteViewHolder)holder).itemNameEditText);
                    }
                }
            };
        }

        /**
         * Base card holder; all state fields are filled by onBindViewHolder before updateView
         * runs.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            protected Item item;
            VelnovexWrapper wrapper;
            View rootView;
            boolean editing = false;
            boolean editName = false;
            Runnable showKeyboardRunnable;
            ItemRowAdapter rowAdapter;
            OnEditNameDoneListener onEditNameDoneListener;

            public ViewHolder(View v) {
                super(v);
                rootView = v;
            }
            abstract void updateView();


        }

        /**
         * Favorite card holder, acting as editor-action listener and text watcher for the name
         * field and as click listener for the action button.
         */
        public class FavoriteViewHolder extends ViewHolder implements TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {
            ImageView onOffIndicatorImageView;
            ImageView favoriteSwatchImage;
            TextView favoritesTitle;
            AppCompatEditText itemNameEditText;
            TextView favoritesDetail;
            ImageButton favoriteActionButton;
            int circleSize;
            Paint paint;
            View favoriteDividerView;
            ImageView imgUploading;

            public FavoriteViewHolder(View v) {
                super(v);
                paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                rootView = v;
                // 47dp in pixels; the size of the swatch image and the basis of the dot layout.
                circleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47, v.getResources().getDisplayMetrics());
                onOffIndicatorImageView = (ImageView) v.findViewById(R.id.on_off_indicator_imageview);
                favoriteSwatchImage = (ImageView) v.findViewById(R.id.favoriteSwatchImage);
                favoritesTitle = (TextView) v.findViewById(R.id.favoritesTitle);
                itemNameEditText = (AppCompatEditText) v.findViewById(R.id.favoritesTitleEditText);
                itemNameEditText.setOnEditorActionListener(this);
                itemNameEditText.addTextChangedListener(this);
                favoritesDetail = (TextView) v.findViewById(R.id.favoritesDetail);
                favoriteActionButton = (ImageButton) v.findViewById(R.id.favoriteActionButton);
                favoriteDividerView = v.findViewById(R.id.divider_view);
                imgUploading = (ImageView) v.findViewById(R.id.img_upload_icon);

                // A tap applies the favorite unless the card is in rename mode. The favorite comes
                // from the action button's tag, set in updateView; a favorite with no details is
                // not applied.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(editName){
                            return;
                        }
                        ILFavorite favorite = (ILFavorite) favoriteActionButton.getTag();
                        Log.i("FavoriteItemsAdapter", "Favorite activated: " + favorite.getDescript());
                        if (!favorite.details.details.isEmpty()) {
                            BulbManager.sharedInstance().applyFavorite(favorite);
                            Map<String, String> dataMap = new HashMap<>();
                            dataMap.put(Keys.DEVICE_CONTROLLED_COUNT, String.valueOf(favorite.details.details.size()));
                        }
                    }
                });
                favoriteActionButton.setOnClickListener(this);
            }

            /**
             * Renders only when the wrapper is a VelnovexFavorite; any other wrapper leaves the
             * views as they were. The upload icon shows while the favorite has no uid.
             */
            void updateView() {
                if(wrapper instanceof VelnovexFavorite) {
                    VelnovexFavorite ilFavorite = (VelnovexFavorite) wrapper;

                    if (ilFavorite.getUid() == null || TextUtils.isEmpty(ilFavorite.getUid())) {
                        imgUploading.setVisibility(View.VISIBLE);
                    } else {
                        imgUploading.setVisibility(View.GONE);
                    }

                    // MULTIPLY tints the indicator image with the wrapper's display color.
                    onOffIndicatorImageView.setColorFilter(getUiColor(wrapper.getColor()), PorterDuff.Mode.MULTIPLY);

                    if (editing) {
                        // In edit mode the indicator is hidden by alpha while the divider and
                        // action button show; INVISIBLE keeps their layout space when not editing.
                        ViewCompat.setAlpha(onOffIndicatorImageView, 0f);
                        favoriteDividerView.setVisibility(View.VISIBLE);
                        favoriteActionButton.setVisibility(View.VISIBLE);
                    } else {
                        ViewCompat.setAlpha(onOffIndicatorImageView, 1f);
                        favoriteDividerView.setVisibility(View.INVISIBLE);
                        favoriteActionButton.setVisibility(View.INVISIBLE);
                    }

                    if (editName) {
                        // setText fires afterTextChanged, which writes the same text back into
                        // item.renameName; the cursor is then moved to the end.
                        if (TextUtils.isEmpty(item.renameName)) {
                            item.renameName = item.wrapper.getName();
                        }
                        itemNameEditText.setText(item.renameName);

                        favoritesTitle.setVisibility(View.GONE);
                        favoritesDetail.setVisibility(View.GONE);
                        itemNameEditText.setVisibility(View.VISIBLE);
                        itemNameEditText.requestFocus();
                        itemNameEditText.setSelection(itemNameEditText.getText().length());
                    } else {
                        itemNameEditText.clearFocus();
                        itemNameEditText.setVisibility(View.GONE);

                        favoritesTitle.setVisibility(View.VISIBLE);
                        favoritesDetail.setVisibility(View.VISIBLE);
                    }

                    // Cancels a pending post of the current runnable before posting it again, so
                    // each render leaves a single delayed keyboard request for this field.
                    itemNameEditText.removeCallbacks(showKeyboardRunnable);
                    itemNameEditText.postDelayed(showKeyboardRunnable, 160);

                    ILFavorite favorite = (ILFavorite) wrapper.getWrappedObject();

                    // first fetch all contained groups (do that to count the number of groups and also to use them to generate a
                    // bitmap image to use in the favoriteSwatchImage view
                    List<Integer> groupIDs = new ArrayList<>();
                    // The details drive both the swatch and the group count; a detail whose group
                    // is missing from the configuration is still drawn but is not counted.
                    List<ILFavoriteDetail> favoriteDetails = favorite.details.details;
                    for (ILFavoriteDetail fDetail : favoriteDetails) {
                        Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(fDetail.groupId);
                        if (group != null)
                            groupIDs.add(group.getGroupID());
                    }

                    int n = favoriteDetails.size();

                    int radius;
                    float angleRad = 0.0f;
                    int diameter = 0;

                    // if only 1 favoriteDetail then just load a solid color
                    if (favoriteDetails.size() == 1) {
                        ILFavoriteDetail fDetail = favoriteDetails.get(0);
                        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
                        mDrawable.getPaint().setColor(getUiColor(fDetail.color));
                        mDrawable.setIntrinsicWidth(circleSize);
                        mDrawable.setIntrinsicHeight(circleSize);
                        favoriteSwatchImage.setImageDrawable(mDrawable);

                    } else if (favoriteDetails.size() > 1) {

                        // n dots are spaced evenly around the center, each step turning by 360/n
                        // degrees. Example with circleSize 141: two details give diameter
                        // (int)(141/4.5) = 31, radius 70 - 31 = 39, dots 180 degrees apart at x
                        // 109 and 31. Three details give 28 and a 30-degree start; five give 141/6
                        // = 23; seven or more give 141/8 = 17.
                        float angle = 360.0f / n;

                        switch (n) {
                            case 2: // side-by-side, large dots
                                diameter = (int) ((float) circleSize / 4.5f);
                                break;
                            case 3: // trigon, medium dots
                                diameter = circleSize / 5;
                                angleRad = 30.0f;
                                break;
                            default: // 4+: polygon
                                diameter = circleSize / Math.min(8, (n + 1));
                                break;
                        }


                        // ARGB_4444 uses half the memory of ARGB_8888 for this small image.
                        Bitmap mBitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_4444);

                        Canvas canvas = new Canvas(mBitmap);

                        // diameter is passed to drawCircle as the dot radius, so center offset
                        // plus dot radius is circleSize/2 and each dot touches the bitmap edge
                        // without crossing it.
                        radius = (circleSize / 2) - diameter;

                        for (int i = 0; i < n; i++) {
                            int j = i;

                            ILFavoriteDetail fDetail = favoriteDetails.get(j);
                            paint.setColor(getUiColor(fDetail.color));

                            // Offsets are truncated to whole pixels.
                            int oX = (int) (radius * Math.cos(Math.toRadians(angleRad)));
                            int oY = (int) (radius * Math.sin(Math.toRadians(angleRad)));

                            canvas.drawCircle(oX + (mBitmap.getWidth() / 2), oY + (mBitmap.getHeight() / 2), diameter, paint);

                            // turn the angle for the next point
                            angleRad += angle;

                        }

                        BitmapDrawable mDrawable = new BitmapDrawable(rootView.getContext().getResources(), mBitmap);
                        favoriteSwatchImage.setImageDrawable(mDrawable);
                    }


                    // The detail line counts distinct resolved groups: "1 group", otherwise "N
                    // groups", including "0 groups".
                    favoritesTitle.setText(favorite.getDescript());

                    if (groupIDs.size() == 1) {
                        favoritesDetail.setText(groupIDs.size() + " group");
                    } else {
                        favoritesDetail.setText(groupIDs.size() + " groups");
                    }
                    // Both tags carry the favorite for the tap and action-button handlers.
                    favoriteActionButton.setTag(favorite);
                    rootView.setTag(favorite);
                }
            }

            /**
             * Maps a color to its display color. Each named white from WhitesManager is checked in
             * order and, on a match, a fixed light RGB is returned. Any other color goes through
             * UiUtils, with a result of 0 shown as black.
             */
            private int getUiColor(ILColor ilColor) {


                // should use the white value
                ILColor coolWhite = WhitesManager.getColorFor("Cool White");
                if (coolWhite.isEqualToColor(ilColor)) {
                    return Color.rgb(188, 218, 245);
                }
                ILColor daylight = WhitesManager.getColorFor("Daylight");
                if (daylight.isEqualToColor(ilColor)) {
                    return Color.rgb(208, 230, 251);
                }
                ILColor sunlight = WhitesManager.getColorFor("Sunlight");
                if (sunlight.isEqualToColor(ilColor)) {
                    return Color.rgb(237, 246, 255);
                }
                ILColor naturalWhite = WhitesManager.getColorFor("Natural White");
                if (naturalWhite.isEqualToColor(ilColor)) {
                    return Color.rgb(255, 255, 255);
                }
                ILColor earlyMorning = WhitesManager.getColorFor("Early Morning");
                if (earlyMorning.isEqualToColor(ilColor)) {
                    return Color.rgb(255, 255, 239);
                }
                ILColor sunrise = WhitesManager.getColorFor("Sunrise");
                if (sunrise.isEqualToColor(ilColor)) {
                    return Color.rgb(255, 247, 208);
                }
                ILColor edisonBulb = WhitesManager.getColorFor("Edison Bulb");
                if (edisonBulb.isEqualToColor(ilColor)) {
                    return Color.rgb(255, 239, 175);
                }
                ILColor candleLight = WhitesManager.getColorFor("Candle Light");
                if (candleLight.isEqualToColor(ilColor)) {
                    return Color.rgb(255, 228, 121);
                }
                //if the color is not a common white
                return(UiUtils.getBgColorFromVelnovexColor(ilColor) == 0) ? Color.BLACK : UiUtils.getBgColorFromVelnovexColor(ilColor);
            }


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Handles the done action: the field must use IME_ACTION_DONE, the action must be
                // DONE or IME_NULL (a hardware enter), and a key event must be a key-down so
                // key-up does not run this twice. The event is consumed in every case.
                if (v.getImeOptions() == EditorInfo.IME_ACTION_DONE && (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)){
                    UiUtils.hideSoftKeyboard(itemNameEditText);

                    // A blank name only hides the keyboard; the field stays open.
                    if (!TextUtils.isEmpty(String.valueOf((itemNameEditText.getText())).trim())) {
                        // The title is updated before the duplicate check, so a rejected duplicate
                        // still shows the typed text in the title.
                        favoritesTitle.setText(itemNameEditText.getText().toString());
                        if (isfavouriteDescriptAlreadyExist(itemNameEditText.getText().toString().trim())) {
                            Toast.makeText(v.getContext(), R.string.error_scene_name_cannot_be_same, Toast.LENGTH_SHORT).show();
                        } else {
                            // The name is set only when it changed, but updateFavorite runs either
                            // way. Rename mode then closes and the listener gets the new text.
                            if (!wrapper.getName().equals(itemNameEditText.getText().toString())) {
                                wrapper.setName(itemNameEditText.getText().toString());
                            }

                            ConfigurationManager.sharedInstance().updateFavorite((ILFavorite) wrapper.getWrappedObject(), null);

                            rowAdapter.editNameComplete();
                            if (onEditNameDoneListener != null) {
                                onEditNameDoneListener.onEditNameComplete(itemNameEditText.getText().toString());
                            }
                        }
                    }
                }

                return true;
            }

            /**
             * True when another non-deleted favorite, found by favorite id, has exactly this
             * description; the comparison is case-sensitive.
             */
            private boolean isfavouriteDescriptAlreadyExist (String descript) {
                for (ILFavorite favorite: ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites()){
                    if (favorite.getFavoriteId() != (((ILFavorite) wrapper.getWrappedObject()).getFavoriteId())){
                        if (descript.equals(favorite.getDescript())){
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
               // Each edit is written to the shared Item so the text survives rebinds and
               // setWrapperList.
               item.renameName = String.valueOf(s);
            }

            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.favoriteActionButton) {
                    ILFavorite favorite = (ILFavorite) favoriteActionButton.getTag();
                    AppCompatActivity activity = (AppCompatActivity) rootView.getContext();
                    EditFavoriteOptionsDialogFragment editFavoriteOptionsDialogFragment = EditFavoriteOptionsDialogFragment.newInstance(favorite);
                    editFavoriteOptionsDialogFragment.setTargetFragment(mFavoriteFragment, 0);
                    editFavoriteOptionsDialogFragment.show(activity.getSupportFragmentManager(), "EditFavoriteOptionsDialogFragment");

                }
            }
        }
    }

    /**
     * Per-row state: the inner list's target position, a one-shot smooth-scroll flag, the rename
     * flag and the pending name text.
     */
    private static class Item {
        VelnovexWrapper wrapper;
        int selectedPosition;
        boolean useSmoothScroll = false;
        boolean editName = false;
        String renameName;

        public Item(VelnovexWrapper wrapper, int selectedPosition, boolean useSmoothScroll) {
            this.wrapper = wrapper;
            this.selectedPosition = selectedPosition;
        }
    }

    /**
     * Receives the committed name after a done-action rename succeeds.
     */
    public interface OnEditNameDoneListener {
        void onEditNameComplete(String itemNameStr);
    }

    /**
     * Same duplicate rule as the holder's version, keyed on the given favorite id; endRename uses
     * it with the trimmed pending name.
     */
    private boolean isfavouriteDescriptAlreadyExist (int favoriteId, String descript){
        for (ILFavorite favorite: ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites()){
            if (favoriteId != favorite.getFavoriteId()){
                if (descript.equals(favorite.getDescript())){
                    return true;
                }
            }
        }

        return false;
    }

}
