/*
 * Shows themes as selectable cards in a RecyclerView. Each card can swap between title and
 * description, and the selected card can show a press-and-hold brightness control. setData, the
 * list constructor and setSelectedId wrap or re-flag themes as Item entries, and onBindViewHolder
 * draws each entry from its flag, the shared brightness and the open-description position. A row
 * click keeps exactly one Item flagged and reports it to whichever listeners are set. While a +/-
 * button is held, the ViewHolder steps its own brightness copy and sends updates through runnables
 * that exist only while it is attached, copying the value back to the adapter on release.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.themes.Theme;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectThemeAdapter extends RecyclerView.Adapter<SelectThemeAdapter.ViewHolder> {

    /**
     * Brightness shown on the selected card and passed to listeners; getBrightness reports
     * negative values as 100.
     */
    private int                         mBrightness;
    /**
     * One Item per theme, in adapter-position order, so holder positions index straight into this
     * list.
     */
    private List<Item>                  mThemes                 = new ArrayList<>();
    private OnItemClickListener<Theme>  mOnItemClickListener;
    private OnThemeBrightnessSelectListener mThemeBrightnessSelectedListener;

    /**
     * Adapter position whose description panel is open, or -1 for none; opening another row
     * overwrites it, so bind restores at most one open panel.
     */
    private int                         mDescriptionShownPosition = -1;

    /**
     * Theme last marked selected; the brightness dispatch runnable sends this to
     * mOnItemClickListener.
     */
    private Theme                       mSelectedTheme;

    /**
     * When false, bind never makes the brightness panel visible, even on the selected card.
     */
    private boolean shouldShowBrighnessUi;

    /**
     * Lazily read from the general_margin dimension on the first onCreateViewHolder; 0 means not
     * loaded yet.
     */
    private int                         elevation;

    /**
     * Callback that receives the chosen theme together with the brightness held at click time.
     */
    interface OnThemeBrightnessSelectListener {
        void onSelectedTheme(Theme theme, int brightness);
    }

    public SelectThemeAdapter(boolean shouldShowBrighnessUi) {
        this.shouldShowBrighnessUi = shouldShowBrighnessUi;
    }

    /**
     * Replaces the whole list and recomputes selection by pattern id, e.g. ids "3","7" with
     * selectedEffectId "7" flags only the second item.
     */
    public void setData (List<Theme> themes, int brightness, String selectedEffectId) {
        mBrightness = brightness;
        mThemes.clear();

        Item item;
        for(Theme theme: themes) {
            item = new Item(theme);

            // The assignment stores the match result as the flag, then updates mSelectedTheme only
            // on a match; with no match it keeps its previous value.
            if (item.isClicked = item.theme.getPatternId().equals(selectedEffectId)) {
                mSelectedTheme = item.theme;
            }

            mThemes.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * No item starts flagged here, and no notify is needed because the adapter is not attached
     * yet.
     */
    public SelectThemeAdapter(List<Theme> themes, int brightness, boolean shouldShowBrighnessUi) {
        mBrightness = brightness;
        this.shouldShowBrighnessUi = shouldShowBrighnessUi;

        mThemes.clear();
        for(Theme theme: themes) {
            mThemes.add(new Item(theme));
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        holder.attachedToWindow(this);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.detachedFromWindow();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.layout_listitem_theme, parent, false);

        if (0 == elevation) {
            elevation = (int) view.getResources().getDimension(R.dimen.general_margin);
        }

        FontUtil.overrideFonts(inflater.getContext(), view);

        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder being removed or not yet laid out has no position, so the click is
                // ignored.
                if (RecyclerView.NO_POSITION == holder.getAdapterPosition()) {
                    return;
                }

                Item selectedItem = mThemes.get(holder.getAdapterPosition());

                // Single-select pass: every flag is rewritten but only rows whose flag flipped are
                // notified, e.g. moving selection from row 2 to row 5 notifies rows 2 and 5.
                int i = 0;
                boolean isClicked;

                for (Item item : mThemes) {
                    isClicked = item.isClicked;
                    item.isClicked = item == selectedItem;

                    if (isClicked != item.isClicked) {
                        notifyItemChanged(i);
                    }

                    i++;
                }

                // Rebinds the clicked row even when it was already selected and the loop notified
                // nothing, refreshing its brightness text.
                notifyItemChanged(holder.getAdapterPosition());

                // mSelectedTheme is assigned only inside these listener checks, so with neither
                // listener set a click changes flags but not mSelectedTheme.
                if (null != mOnItemClickListener) {
                    mSelectedTheme = selectedItem.theme;

                    mOnItemClickListener.onItemClick(selectedItem.theme);
                }

                if (null != mThemeBrightnessSelectedListener){
                    mSelectedTheme = selectedItem.theme;

                    mThemeBrightnessSelectedListener.onSelectedTheme(selectedItem.theme, mBrightness);
                }

            }
        });

        // Shared by both description buttons: child 1 of the ViewSwitcher is the description and
        // child 0 the title, with slide animations matching the direction.
        View.OnClickListener buttonsOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecyclerView.NO_POSITION == holder.getAdapterPosition()) {
                    return;
                }

                switch (v.getId()) {
                    case R.id.effect_description_imagebutton:
                        holder.collapseDescriptionButton.setVisibility(View.VISIBLE);
                        holder.effectDescriptionButton.setVisibility(View.GONE);

                        holder.descriptionLayout.setInAnimation(v.getContext(), R.anim.slide_from_right);
                        holder.descriptionLayout.setOutAnimation(v.getContext(), R.anim.slide_to_left);
                        holder.descriptionLayout.showNext();

                        // Remembered so onBindViewHolder shows the description again when this row
                        // is rebound.
                        mDescriptionShownPosition = holder.getAdapterPosition();
                        break;
                    case R.id.effect_title_imagebutton:
                        holder.collapseDescriptionButton.setVisibility(View.GONE);
                        holder.effectDescriptionButton.setVisibility(View.VISIBLE);

                        holder.descriptionLayout.setInAnimation(v.getContext(), R.anim.slide_from_left);
                        holder.descriptionLayout.setOutAnimation(v.getContext(), R.anim.slide_to_right);
                        holder.descriptionLayout.showPrevious();

                        mDescriptionShownPosition = -1;
                        break;
                }
            }
        };

        holder.effectDescriptionButton.setOnClickListener(buttonsOnclickListener);
        holder.collapseDescriptionButton.setOnClickListener(buttonsOnclickListener);

        // The adapter reference is also set in bind and on attach, since detach clears it.
        holder.adapter = this;

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.adapter = this;

        Item item = mThemes.get(position);
        holder.item = item;
        // Seeds the holder's working brightness, so held +/- buttons step from the value shown.
        holder.brightness = mBrightness;

        holder.titleTextVIew.setText(item.theme.getTitle());
        holder.descriptionTextVIew.setText(item.theme.getDescription());

        // Strip effects and matching server effects name their icon and background as drawable
        // resources; getIdentifier returns 0 when no such drawable exists.
        if (item.theme.isStripEffect()) {
            int t_id = holder.itemView.getContext().getResources().getIdentifier(item.theme.getIcon(), "drawable", holder.itemView.getContext().getPackageName());
            holder.iconImageView.setImageResource(t_id);

            int p_id = holder.itemView.getContext().getResources().getIdentifier(item.theme.getBackground(), "drawable", holder.itemView.getContext().getPackageName());
            holder.backgroundImageView.setImageResource(p_id);
        } else {
            // Stays -1 when the pattern id is not numeric; the parse failure is only logged and -1
            // is what isEffectNewMr16 then receives.
            int id = -1;
            try
            {
                id = Integer.parseInt(item.theme.getPatternId());
                Log.i("SelectThemeAdapter",""+id);
            }
            catch(Exception ex)
            {
                Log.e("SelectThemeAdapter",ex.getMessage());
            }
            if(ServerEffectManager.sharedInstance().isEffectNewMr16(id)) {
                int t_id = holder.itemView.getContext().getResources().getIdentifier(item.theme.getIcon(), "drawable", holder.itemView.getContext().getPackageName());
                holder.iconImageView.setImageResource(t_id);

                int p_id = holder.itemView.getContext().getResources().getIdentifier(item.theme.getBackground(), "drawable", holder.itemView.getContext().getPackageName());
                holder.backgroundImageView.setImageResource(p_id);

                Log.i("SelectThemeAdapter","if"+item.theme.getIcon()+"\n"+item.theme.getBackground()+"\n" + p_id);
            } else{
               
                // Here icon and background go to Picasso, which loads them asynchronously; an
                // empty icon hides the icon view instead.
                if (TextUtils.isEmpty(item.theme.getIcon())) {
                    holder.iconImageView.setVisibility(View.GONE);
                } else {
                    holder.iconImageView.setVisibility(View.VISIBLE);
                    Picasso.get().load(item.theme.getIcon()).into(holder.iconImageView);
                }

                Picasso.get().load(item.theme.getBackground()).into(holder.backgroundImageView);

                Log.i("SelectThemeAdapter","else");
            }
        }

        // If the image is an animation
        Drawable drawable = holder.backgroundImageView.getDrawable();
        // Picasso loads finish later, so this checks whatever drawable the view holds right now,
        // typically one set from resources above.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animated = (AnimationDrawable) drawable;

            // Skipping running animations avoids restarting them each time the row is rebound.
            if (!animated.isRunning()) {
                // No fade into a new frame, 500 ms fade out of the old one.
                animated.setEnterFadeDuration(0);
                animated.setExitFadeDuration(500);

                animated.start();
            }
        }

        // Clearing animations makes the setDisplayedChild calls below switch instantly instead of
        // replaying slides during bind.
        holder.descriptionLayout.setInAnimation(null);
        holder.descriptionLayout.setOutAnimation(null);

        if (item.isClicked) {
            holder.frameParent.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.selectedEffect));

            ViewCompat.setScaleX(holder.itemView, 1.05f);
            ViewCompat.setScaleY(holder.itemView, 1.2f);

            ViewCompat.setElevation(holder.itemView, elevation);

            // The brightness panel replaces the description only for a positive brightness with
            // the UI enabled; e.g. mBrightness 0 leaves the panels as they are.
            if (0 < mBrightness && shouldShowBrighnessUi) {
                holder.brightnessValueTextView.setText(holder.itemView.getContext().getString(R.string.brightness_value, mBrightness));

                holder.brightnessLayout.setVisibility(View.VISIBLE);
                holder.descriptionLayout.setVisibility(View.GONE);
            }
        } else {
            // Unselected rows always hide brightness and drop the highlight background.
            holder.brightnessLayout.setVisibility(View.GONE);
            holder.descriptionLayout.setVisibility(View.VISIBLE);
            holder.frameParent.setBackground(null);
        }

        ViewCompat.setScaleX(holder.itemView, 1);
        ViewCompat.setScaleY(holder.itemView, 1);

        // Only non-strip themes with a description get the toggle; others show the title child
        // with both buttons hidden.
        if (item.theme.isStripEffect() || TextUtils.isEmpty(item.theme.getDescription())) {
            holder.descriptionLayout.setDisplayedChild(0);

            holder.collapseDescriptionButton.setVisibility(View.GONE);
            holder.effectDescriptionButton.setVisibility(View.GONE);
        } else {
            // Restores the open description for the remembered position, otherwise shows the title
            // with the expand button.
            if (position == mDescriptionShownPosition) {
                holder.descriptionLayout.setDisplayedChild(1);

                holder.collapseDescriptionButton.setVisibility(View.VISIBLE);
                holder.effectDescriptionButton.setVisibility(View.GONE);
            } else {
                holder.descriptionLayout.setDisplayedChild(0);

                holder.collapseDescriptionButton.setVisibility(View.GONE);
                holder.effectDescriptionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mThemes.size();
    }

    public void setOnItemClickListener(OnItemClickListener<Theme> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnThemeBrightnessSelectedListener(OnThemeBrightnessSelectListener onThemeBrightnessSelectedListener) {
        mThemeBrightnessSelectedListener = onThemeBrightnessSelectedListener;
    }

    /**
     * Re-flags the existing items against the id and redraws every row; mSelectedTheme changes
     * only on a match.
     */
    public void setSelectedId(String id) {
        for (Item item : mThemes) {
            if (item.isClicked = item.theme.getPatternId().equals(id)) {
                mSelectedTheme = item.theme;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same re-flagging as above, also replacing the brightness before the redraw.
     */
    public void setSelectedId(String id, int brightness) {
        for (Item item : mThemes) {
            if (item.isClicked = item.theme.getPatternId().equals(id)) {
                mSelectedTheme = item.theme;
            }
        }

        mBrightness = brightness;

        notifyDataSetChanged();
    }

    /**
     * Stores brightness and redraws all rows, so the selected card's value text updates.
     */
    public void setSelectedBrightness(int mBrightness) {
        this.mBrightness = mBrightness;

        notifyDataSetChanged();
    }

    public int getBrightness () {
        // Negative brightness reads as 100, e.g. -1 gives 100, while 0 is returned unchanged.
        return mBrightness < 0 ? 100 : mBrightness;
    }

    /**
     * Pairs a theme with its selection flag; only the adapter writes the flag and holders read it
     * during bind.
     */
    private static class Item {

        Theme theme;
        boolean isClicked = false;

        public Item(Theme theme) {
            this.theme = theme;
            this.isClicked = false;
        }
    }

    /**
     * Acts as the touch listener of both brightness buttons and as its own repeating step, posted
     * on the brightness text view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable {

        FrameLayout frameParent;
        ViewSwitcher descriptionLayout;
        View brightnessLayout;
        AppCompatImageView iconImageView;
        AppCompatTextView titleTextVIew;
        AppCompatTextView descriptionTextVIew;
        AppCompatImageView backgroundImageView;
        AppCompatImageButton incrementButton;
        AppCompatImageButton decrementButton;
        AppCompatTextView brightnessValueTextView;

        AppCompatImageButton effectDescriptionButton;
        AppCompatImageButton collapseDescriptionButton;

        SelectThemeAdapter adapter;
        /**
         * Built in attachedToWindow and set to null in detachedFromWindow.
         */
        Runnable brightnessDispatchRunnable;
        Runnable methodCallRunnable;
        Item item;
        /**
         * Working brightness changed by held buttons; copied to the adapter on release or cancel.
         */
        int brightness;

        /**
         * Step direction, chosen on ACTION_DOWN by which button was touched.
         */
        boolean increment;

        public ViewHolder(View itemView) {
            super(itemView);

            frameParent                 = itemView.findViewById(R.id.frame_parent);
            descriptionLayout           = itemView.findViewById(R.id.description_layout);
            brightnessLayout            = itemView.findViewById(R.id.brightness_layout);
            iconImageView               = itemView.findViewById(R.id.icon_imageview);
            titleTextVIew               = itemView.findViewById(R.id.title_textview);
            descriptionTextVIew         = itemView.findViewById(R.id.description_textview);
            backgroundImageView         = itemView.findViewById(R.id.background_imageview);
            incrementButton             = itemView.findViewById(R.id.increase_imagebutton);
            decrementButton             = itemView.findViewById(R.id.decrease_imagebutton);
            brightnessValueTextView     = itemView.findViewById(R.id.brightness_itextview);

            effectDescriptionButton     = itemView.findViewById(R.id.effect_description_imagebutton);
            collapseDescriptionButton   = itemView.findViewById(R.id.effect_title_imagebutton);

            incrementButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            // One listener serves both buttons; onTouch compares the view to tell them apart.
            incrementButton.setOnTouchListener(this);
            decrementButton.setOnTouchListener(this);
        }

        /**
         * Builds two runnables: the dispatcher writes this holder's brightness into the adapter
         * and reports mSelectedTheme to the item listener, and methodCallRunnable queues that
         * dispatcher on CommandDispatcherHandlerThread.
         */
        public void attachedToWindow(SelectThemeAdapter adapter) {
            this.adapter = adapter;

            brightnessDispatchRunnable = new Runnable() {
                @Override
                public void run() {
                    ViewHolder.this.adapter
                            .mBrightness = brightness;

                    if (null != ViewHolder.this.adapter.mOnItemClickListener) {
                        ViewHolder.this.adapter.mOnItemClickListener.onItemClick(ViewHolder.this.adapter.mSelectedTheme);
                    }
                }
            };

            /* Sends the brightness update on the command dispatcher thread */
            methodCallRunnable = new Runnable() {
                @Override
                public void run() {
                    CommandDispatcherHandlerThread.sharedInstance().sendCommand(brightnessDispatchRunnable);
                }
            };
        }

        public void detachedFromWindow () {
            brightnessDispatchRunnable  = null;
            methodCallRunnable          = null;

            adapter = null;
        }

        /**
         * Each step reposts itself 16 ms later until onTouch removes it, so holding from 1 to 100
         * takes about 1.6 s after the first 250 ms delay.
         */
        @Override
        public void run() {
            updateText();

            brightnessValueTextView.postDelayed(this, 16);
        }

        /**
         * Steps brightness within 1..100: at 100 an increment leaves 100, and at 1 a decrement
         * leaves 1.
         */
        private void updateText() {
            if (increment) {
                if (100 > brightness) {
                    ++brightness;
                }
            } else {
                if (1 < brightness) {
                    --brightness;
                }
            }

            // Each step hands methodCallRunnable to MethodCallLimiter under the
            // R.id.brightness_item key, so how often brightness is actually sent depends on that
            // limiter.
            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 1000, false, methodCallRunnable);

            brightnessValueTextView.setText(itemView.getContext().getString(R.string.brightness_value, brightness));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            // The first step happens at once on press, and repeating begins only after 250 ms, so
            // a short tap changes the value by exactly one.
            if (MotionEvent.ACTION_DOWN == action) {
                if (v == incrementButton) {
                    increment = true;
                } else if (v == decrementButton) {
                    increment = false;
                }

                updateText();

                brightnessValueTextView.postDelayed(this, 250);
            } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                // Release or cancel commits the value to the adapter and stops the repeating step.
                adapter.mBrightness = brightness;

                brightnessValueTextView.removeCallbacks(this);
            }

            // Returning true consumes every touch event, so the buttons' own click handling does
            // not run.
            return true;
        }
    }
}
