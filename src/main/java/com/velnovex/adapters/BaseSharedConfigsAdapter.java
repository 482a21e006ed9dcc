/*
 * Shows a list of shared configs in a RecyclerView with three row layouts: default, editing (with
 * an edit button) and name editing (with a text field). Subclasses build the holders through
 * getView, getEditingView and getEditNameView, and getItemViewType picks the layout from each
 * item's editName flag and the adapter's editing flag. mFullList keeps every item from
 * setSharedConfigItems, while mItems holds the rows shown, which the Filter replaces. Holders
 * reach the adapter only while attached, and send clicks, renames and typed text back through it.
 * Each mode change sets flags and then rebinds every row with notifyDataSetChanged.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.models.EnhancedVelnovexEditor;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSharedConfigsAdapter extends RecyclerView.Adapter<BaseSharedConfigsAdapter.ViewHolder> implements Filterable {
    public static String LOG_TAG = BaseSharedConfigsAdapter.class.getSimpleName();

    /**
     * Rows currently shown. After filtering this refers to the filter's list, but both lists hold
     * the same Item objects, so an editName flag set here is also seen through mFullList.
     */
    protected List<Item> mItems = new ArrayList<>();
    /**
     * mEditing makes every row not being renamed use the editing layout; mEditingName is set by
     * rename and cleared by editNameComplete and endEditing.
     */
    private boolean mEditing = false, mEditingName = false;
    /**
     * Both values are written by EditNameViewHolder.afterTextChanged as the text changes; rename
     * resets the position to -1.
     */
    public String mCurrentEditingName = "";
    public int mCurrentEditingNamePos = -1;

    private EnhancedVelnovexEditor<SharedConfig> mEnhancedVelnovexEditor;
    private OnItemClickListener<SharedConfig> mItemClickListener;
    /**
     * Every item from the last setSharedConfigItems call; the filter always searches this list, so
     * an empty query brings back all rows.
     */
    private List<Item> mFullList = new ArrayList<>();

    /**
     * Wraps a config with a per-row flag that, when true, makes the row use the name-editing
     * layout (view type 1).
     */
    protected static class Item {
        SharedConfig config;
        boolean editName = false;

        public Item(SharedConfig config) {
            this.config = config;
        }
    }

    /**
     * Falls back to the raw name when the display name is null or empty; a null view is skipped so
     * layouts may leave it out.
     */
    static void setName(AppCompatTextView t, final Item item) {
        if (t == null) return;

        if (TextUtils.isEmpty(item.config.getDisplayName())) {
            t.setText(item.config.getName());
        } else {
            t.setText(item.config.getDisplayName());
        }
    }

    /**
     * Same rule as the text view version, so the edit box starts with the label the row shows.
     */
    static void setName(AppCompatEditText t, final Item item) {
        if (t == null) return;

        if (TextUtils.isEmpty(item.config.getDisplayName())) {
            t.setText(item.config.getName());
        } else {
            t.setText(item.config.getDisplayName());
        }
    }

    /**
     * Levels 1, 2 and 3 map to the admin, user and invited labels; any other level leaves the view
     * unchanged.
     */
    static void setAccessLevel(AppCompatTextView t, final Item item) {
        if (t == null) return;

        SpannableString s;
        // A color of 0 is fully transparent, so this span adds no visible background.
        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(0);
        BackgroundColorSpan redBackgroundColorSpan = new BackgroundColorSpan(Color.RED);

        switch (item.config.getAccessLevel())
        {
            case 1:
                s = new SpannableString(t.getContext().getString(R.string.access_admin));
                s.setSpan(backgroundColorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                t.setText(s);
                // Clearing the drawables matters for recycled views that last showed an invited
                // row's arrow.
                t.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                break;

            case 2:
                s = new SpannableString(t.getContext().getString(R.string.access_user));
                s.setSpan(backgroundColorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                t.setText(s);
                t.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                break;

            case 3:
                s = new SpannableString(t.getContext().getString(R.string.access_invited));

                t.setText(s);
                // Invited rows get a right arrow drawable at the end of the label.
                if (t.getText().toString().equals(t.getContext().getString(R.string.access_invited))) {
                    t.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_right_arrow, 0);
                } else {
                    t.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
        }
    }

    static void setPhoto(AppCompatImageView t, final Item item) {
        if (t == null) return;

        if (TextUtils.isEmpty(item.config.getPhotoUrl())) {
            t.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            t.setImageResource(R.drawable.ic_user_place_holder);
        } else {
            t.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String uri = (item.config.getPhotoUrl() == null || item.config.getPhotoUrl().startsWith("content") || item.config.getPhotoUrl().startsWith("file"))
                            ? item.config.getPhotoUrl()
                            : "file://" + item.config.getPhotoUrl();
            Picasso.get()
                    .load(Uri.parse(uri))
                    .error(R.drawable.ic_user_place_holder)
                    .placeholder(R.drawable.ic_user_place_holder)
                    .resizeDimen(R.dimen.icon_width, R.dimen.icon_width)
                    .centerCrop()
                    .into(t);
        }
    }

    /**
     * Same as the two-argument version but uses the caller's icon; if anything throws, the generic
     * user placeholder is shown instead of that icon.
     */
    static void setPhoto(AppCompatImageView t, final Item item, int defaultIconResId) {
        if (t == null) return;

        try {
            if (TextUtils.isEmpty(item.config.getPhotoUrl())) {
                t.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                t.setImageResource(defaultIconResId);
            } else {
                t.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String uri = (item.config.getPhotoUrl() == null || item.config.getPhotoUrl().startsWith("content") || item.config.getPhotoUrl().startsWith("file"))
                        ? item.config.getPhotoUrl()
                        : "file://" + item.config.getPhotoUrl();
                Picasso.get()
                        .load(Uri.parse(uri))
                        .error(defaultIconResId)
                        .placeholder(defaultIconResId)
                        .resizeDimen(R.dimen.icon_width, R.dimen.icon_width)
                        .centerCrop()
                        .into(t);
            }
        } catch (Exception e) {
            t.setImageResource(R.drawable.ic_user_place_holder);
        }
    }

    /**
     * A negative position such as -1 gives null; a position past the end throws from the list.
     */
    public SharedConfig getConfig(int position) {
        if (position >= 0) {
            return mItems.get(position).config;
        }

        return null;
    }

    /**
     * Builds fresh Items, so editName flags are lost, and fills both lists, so any active filter
     * is dropped and all rows show.
     */
    public void setSharedConfigItems(List<SharedConfig> items) {
        mItems.clear();
        mFullList.clear();

        for (SharedConfig i : items) {
            mItems.add(new Item(i));
        }
        mFullList.addAll(mItems);
        notifyDataSetChanged();
    }

    protected abstract ViewHolder getView(ViewGroup viewGroup);
    protected abstract ViewHolder getEditingView(ViewGroup viewGroup);
    protected abstract ViewHolder getEditNameView(ViewGroup viewGroup);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder;
        // viewType comes from getItemViewType; any other value throws.
        switch (viewType) {
            case 1://Edit name
                holder = getEditNameView(viewGroup);
                break;
            case 2: // Editing
                holder = getEditingView((viewGroup));
                break;

            case 3: // Default
                holder = getView(viewGroup);
                break;

            default:
                throw new RuntimeException("Unknown viewType: " + viewType);
        }
        // Every holder gets a keyboard runnable bound to itself; only name-editing holders act on
        // it.
        holder.showKeyboardRunnable = getShowKeyboardRunnable(holder);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Name editing wins over editing mode. With mEditing true, the renamed row gets 1 and the
        // rest get 2; with mEditing false rows get 3, since rename flags no row outside editing
        // mode.
        return mItems.get(position).editName ? 1 : mEditing ? 2 : 3;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // The holder type was chosen from the same item's flags, so the matching layout binds it.
        viewHolder.updateView(mItems.get(i));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public boolean isEditing()
    {
        return mEditing;
    }

    public boolean isEditingName() {
        return mEditingName;
    }

    /**
     * Clearing every flag sends rows back to type 2 or 3, depending on mEditing.
     */
    public void editNameComplete() {
        mEditingName = false;
        for (Item i : mItems) {
            i.editName = false;
        }

        notifyDataSetChanged();
    }

    public void startEditing() {
        mEditing = true;
        notifyDataSetChanged();
    }

    /**
     * Leaves both modes and clears every rename flag, so all rows return to the default layout.
     */
    public void endEditing() {
        mEditingName = false;
        mEditing = false;
        for (Item i : mItems) {
            i.editName = false;
        }
        notifyDataSetChanged();
    }

    public void showEditDialogFor(SharedConfig config) {
        Log.v(LOG_TAG, "Show edit dialog for " + config.getEmail());

        if (mEnhancedVelnovexEditor != null) {
            mEnhancedVelnovexEditor.showEditDialogFor(config);
        }
    }

    /**
     * Marks the rows whose email matches ignoring case, and only while editing; all other shown
     * rows are set to false. mEditingName becomes true even if no row matches, and rows hidden by
     * a filter keep their old flag.
     */
    public void rename(SharedConfig config) {
        mEditingName = true;
        mCurrentEditingNamePos = -1;

        for (int i = 0; i < mItems.size(); i ++) {
            Item item = mItems.get(i);
            item.editName = mEditing && item.config.getEmail().equalsIgnoreCase(config.getEmail());
        }

        notifyDataSetChanged();
    }

    public void changePermission(SharedConfig config) {
        // Rebinds every row so changed access levels are drawn again.
        notifyDataSetChanged();
    }

    /**
     * Rebinds so rows pick up the new editor.
     */
    public void setEnhancedVelnovexEditor(EnhancedVelnovexEditor<SharedConfig> enhancedVelnovexEditor) {
        mEnhancedVelnovexEditor = enhancedVelnovexEditor;
        notifyDataSetChanged();
    }

    /**
     * Rebinds so rows pick up the new listener.
     */
    public void setOnItemClickListener(OnItemClickListener<SharedConfig> itemClickListener) {
        mItemClickListener = itemClickListener;
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Holders reach the adapter only while attached, which is why holder callbacks check it
        // for null.
        holder.adapter = this;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.adapter = null;
    }

    /**
     * Clicks are dropped while in editing mode; only the config reaches the listener, not the
     * position.
     */
    public void onItemClicked(SharedConfig config, int position) {
        if (isEditing()) {
            Log.d(LOG_TAG, "In edit mode. Ignoring item click");
            return;
        }

        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(config);
        }
    }

    /**
     * The runnable checks focus when it runs, so a delayed post does nothing if focus has moved
     * away from the name field.
     */
    public Runnable getShowKeyboardRunnable(ViewHolder holder) {
        return new Runnable()
        {
            @Override
            public void run()
            {
                if (holder instanceof EditNameViewHolder && ((EditNameViewHolder)holder).nameEditText.hasFocus()) {
                    UiUtils.showSoftKeyboard(((EditNameViewHolder) holder).nameEditText);
                }
            }
        };
    }

    /**
     * A new Filter is made on each call; all of them read mFullList and write mItems.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Item> filteredList = new ArrayList<>();
                // An empty query restores every item. Otherwise items are kept when their shown
                // name contains the query, ignoring case.
                if (charString.isEmpty()) {
                    filteredList.addAll(mFullList);
                }
                else {
                    for (Item item : mFullList) {
                        CharSequence shown = TextUtils.isEmpty(item.config.getDisplayName())
                                ? item.config.getName() : item.config.getDisplayName();
                        // Matching is a substring test on lowercased text, so the query "ann"
                        // matches "Joanna".
                        if (shown != null && shown.toString().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                // The filtered list is assigned to mItems only in publishResults, before rebinding.
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // From here on positions, including those given to getConfig, refer to the
                // filtered rows.
                mItems = (ArrayList<Item>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The adapter fills in both fields: adapter on attach and the keyboard runnable on creation.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        BaseSharedConfigsAdapter adapter;
        Runnable showKeyboardRunnable;

        public ViewHolder(View v) {
            super(v);
        }

        public abstract void updateView(Item item);
    }

    /**
     * The whole row is clickable; a defaultIconResId of -1 means the generic user placeholder is
     * used.
     */
    public static class DefaultViewHolder extends ViewHolder implements View.OnClickListener {
        Item item;
        AppCompatTextView nameTextView;
        AppCompatTextView accessLevelTextView;
        AppCompatImageView iconImageView;
        int defaultIconResId = -1;

        public DefaultViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            nameTextView = v.findViewById(R.id.text1);
            accessLevelTextView = v.findViewById(R.id.text2);
            iconImageView = v.findViewById(R.id.icon_imageview);
        }

        public DefaultViewHolder(View v, int defaultIconResId) {
            this(v);
            this.defaultIconResId = defaultIconResId;
        }

        @Override
        public void updateView(Item item) {
            this.item = item;
            setName(nameTextView, item);
            setAccessLevel(accessLevelTextView, item);
            if (defaultIconResId != -1) {
                setPhoto(iconImageView, item, defaultIconResId);
            } else {
                setPhoto(iconImageView, item);
            }
        }

        @Override
        public void onClick(View v) {
            // adapter is set while the row is attached, which it must be to receive a click.
            adapter.onItemClicked(item.config, getAdapterPosition());
        }
    }

    /**
     * Turns off the row click set by the parent constructor, so input goes through the name field
     * instead.
     */
    public static class EditNameViewHolder extends DefaultViewHolder implements TextView.OnEditorActionListener,
            TextWatcher {
        AppCompatEditText nameEditText;

        public EditNameViewHolder(View v) {
            super(v);
            v.setOnClickListener(null);
            nameEditText = v.findViewById(R.id.name_edittext);
            nameEditText.setOnEditorActionListener(this);
            nameEditText.addTextChangedListener(this);
        }

        public EditNameViewHolder(View v, int defaultIconResId) {
            this(v);
            this.defaultIconResId = defaultIconResId;
        }

        @Override
        public void updateView(Item item) {
            super.updateView(item);
            setName(nameEditText, item);
            // Focuses the field and puts the caret at the end. Any pending keyboard post is
            // removed before a new one 160 ms later, so repeated rebinds do not stack posts.
            if (item.editName) {
                nameEditText.requestFocus();
                nameEditText.setSelection(nameEditText.getText().length());

                nameEditText.removeCallbacks(showKeyboardRunnable);
                nameEditText.postDelayed(showKeyboardRunnable, 160);
            } else {
                nameEditText.clearFocus();
            }
        }

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Any editor action hides the keyboard; empty text is not saved and the row stays in
            // name-editing mode. Returning false lets the default action handling go on.
            UiUtils.hideSoftKeyboard(textView);
            if (adapter != null && !TextUtils.isEmpty(textView.getText())) {
                this.item.config.setDisplayName(textView.getText());
                adapter.editNameComplete();
            }
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // setText in updateView also fires this, so the stored position and name reflect text
            // that was bound as well as text that was typed.
            if (adapter != null) {
                adapter.mCurrentEditingNamePos = getAdapterPosition();
                adapter.mCurrentEditingName = String.valueOf(editable);
            }
        }
    }

    /**
     * Turns off the row click and opens the edit dialog from an optional edit button instead.
     */
    public static class EditingViewHolder extends DefaultViewHolder implements View.OnClickListener {
        protected AppCompatImageButton editButton;

        public EditingViewHolder(View v) {
            super(v);
            v.setOnClickListener(null);
            editButton = v.findViewById(R.id.edit_button);
            if (editButton != null) {
                editButton.setOnClickListener(this);
            }
        }

        public EditingViewHolder(View v, int defaultIconResId) {
            this(v);
            this.defaultIconResId = defaultIconResId;
        }

        @Override
        public void updateView(Item item) {
            super.updateView(item);
        }

        @Override
        public void onClick(View v) {
            // Skips the click when the row is detached or not yet bound.
            if (adapter != null && item != null) {
                adapter.showEditDialogFor(this.item.config);
            }
        }
    }
}
