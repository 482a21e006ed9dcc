/*
 * Shows server-provided lighting presets as a list. Tapping a row selects it, applies its colours
 * and reveals press-and-hold brightness buttons on that row. The click handler in
 * onCreateViewHolder updates the selection flags, then Item.apply sends the shuffled colour list
 * to the VelnovexWrapper; with no wrapper, it sets the first colour as the default for all groups
 * through BulbManager. The brightness percentage and the last applied colour are static fields
 * shared by the adapter and every ViewHolder, so any row's buttons adjust the most recently
 * applied colour. A ViewHolder builds its dispatch runnables in attachedToWindow and drops them in
 * detachedFromWindow, so the adapter must forward those callbacks before a button press can reach
 * the lights.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Preset;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerPresetsAdapter extends RecyclerView.Adapter<ServerPresetsAdapter.ViewHolder> {

    /**
     * One Item per Preset, in the order given to setData; their isClicked flags are the only
     * record of which row is selected.
     */
    private List<Item> mPresets = new ArrayList<Item>();
    /**
     * Static, so every adapter instance and every ViewHolder read and write one shared percentage.
     * The constructor and setVelnovexWrapper scale the wrapper's 0..1 value, and the cast truncates:
     * 0.559 becomes 55. A null wrapper resets it to 100.
     */
    private static int brightness;

    /**
     * May be null; a null wrapper sends colour and brightness commands to BulbManager for all
     * groups instead.
     */
    private VelnovexWrapper mWrapper;
    /**
     * Pixel size of R.dimen.general_margin, resolved on the first inflate and then cached; zero
     * means it has not been resolved yet.
     */
    private int elevation;

    /**
     * The first colour from the most recent Item.apply, shared with every ViewHolder; it stays
     * null until some preset has been applied, and brightness dispatch sends nothing while it is
     * null.
     */
    private static ILColor color;

    public ServerPresetsAdapter(VelnovexWrapper wrapper) {
        mPresets.clear();
        mWrapper = wrapper;
        if (wrapper != null)
            brightness = (int) (wrapper.getBrightness() * 100);
        else
            brightness = 100;
    }


    /**
     * Replaces the rows with unselected Items and swaps the wrapper, but sends no notify call, so
     * the list redraws only when a caller notifies it; unlike setVelnovexWrapper, it does not
     * re-read the shared brightness.
     */
    public void setData(List<Preset> list, VelnovexWrapper velnovexWrapper) {
        mPresets.clear();
        for (Preset w : list) {
            mPresets.add(new Item(w));
        }
        mWrapper = velnovexWrapper;
    }

    public int getBrightness() {
        return brightness;

    }

    public ILColor getColor() {
        return color;
    }


    /**
     * Returns the first row whose isClicked flag is set, or null if none is; the click handler
     * keeps at most one flag set.
     */
    public Preset getSelectedPreset(){
        for (Item m:mPresets){
            if (m.isClicked){
                return m.preset;
            }
        }
        return null;
    }

    /**
     * Derives brightness the same way as the constructor, then redraws every row so each visible
     * label shows the new percentage.
     */
    public void setVelnovexWrapper(VelnovexWrapper wrapper) {
        mWrapper = wrapper;
        if (wrapper != null)
            brightness = (int) (wrapper.getBrightness() * 100);
        else
            brightness = 100;

        notifyDataSetChanged();
    }


    /**
     * Forwarding attach lets the holder rebuild its dispatch runnables each time it comes back on
     * screen.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.attachedToWindow();
    }

    /**
     * Detach discards those runnables, so brightness dispatch exists only while the row is
     * attached.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.detachedFromWindow();
    }

    @NonNull
    @Override
    public ServerPresetsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.layout_listitem_preset_item, parent, false);
        if (elevation == 0) {
            elevation = (int) view.getResources().getDimension(R.dimen.general_margin);
        }
        FontUtil.overrideFonts(inflater.getContext(), view);
        final ServerPresetsAdapter.ViewHolder holder = new ViewHolder(view);

        // The listener is set once per holder and reads the current adapter position on each tap,
        // so it stays correct after the holder is rebound to another row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is RecyclerView.NO_POSITION, returned while the row is being removed or a
                // layout is pending; the tap is ignored then.
                if (-1 == holder.getAdapterPosition()) {
                    return;
                }


                Item clickedItem = mPresets.get(holder.getAdapterPosition());

                // Selects the clicked row, clears every other row and notifies only rows whose
                // flag changed: with row A selected and a tap on C in A, B, C, only positions 0
                // and 2 are redrawn.
                int count = 0;
                for (Item m : mPresets) {
                    boolean oldState = m.isClicked;
                    m.isClicked = (m == clickedItem);
                    if (oldState != m.isClicked) {
                        notifyItemChanged(count);
                    }
                    count++;
                }

                // The loop above has just set the clicked item's flag to true, so shuffle is true
                // on each tap.
                boolean shuffle = clickedItem.isClicked;

                if (clickedItem.preset != null) {
                    // Turns the shared percentage back into a fraction, e.g. 55 becomes 0.55.
                    float brightnessValue = ServerPresetsAdapter.brightness / 100.0f;
                    clickedItem.apply(mWrapper, brightnessValue, shuffle);
                }
                notifyItemChanged(holder.getAdapterPosition());

            }
        });


        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item i = mPresets.get(position);
        holder.item = i;
        holder.wrapper = mWrapper;
        holder.titleTextVIew.setText(i.preset.getName());

        // Picasso loads the icon and background asynchronously into the holder's image views,
        // which are reused across rebinds.
        Picasso.get().load(i.preset.getIcon()).into(holder.iconImageView);

        Picasso.get().load(i.preset.getBackground()).into(holder.backgroundImageView);

        // Reads whatever drawable the view holds at this moment; the animation starts only if it
        // is an AnimationDrawable that is not already running, and then frames fade out over 500
        // ms with no fade-in.
        Drawable drawable = holder.backgroundImageView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            if (!animation.isRunning()) {
                animation.setEnterFadeDuration(0);
                animation.setExitFadeDuration(500);
                animation.start();
            }
        }
        holder.descriptionTextView.setVisibility(View.GONE);

        // The selected row swaps its title for the brightness controls; its icon becomes INVISIBLE
        // rather than GONE so it keeps its space in the layout.
        if (i.isClicked) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.selectedEffect));
            holder.titleTextVIew.setVisibility(View.GONE);
            holder.brightnessLayout.setVisibility(View.VISIBLE);
            holder.iconImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.itemView.setBackground(null);
            holder.titleTextVIew.setVisibility(View.VISIBLE);
            holder.brightnessLayout.setVisibility(View.GONE);
            holder.iconImageView.setVisibility(View.VISIBLE);
        }

        // Every bound row shows the shared static brightness, not a per-preset value.
        holder.brightnessValueTextView.setText(holder.itemView.getContext().getString(R.string.brightness_value, brightness));


    }

    @Override
    public int getItemCount() {
        return mPresets.size();
    }


    /**
     * Pairs a Preset with its selection flag; as a static class it reaches adapter state only
     * through the static color field.
     */
    private static class Item {
        Preset preset;
        boolean isClicked = false;

        public Item(Preset preset) {
            this.preset = preset;
            this.isClicked = false;
        }


        /**
         * Copies the preset's colours into a local list, so the shuffle reorders only that copy.
         */
        public void apply(VelnovexWrapper wrapper, float brightnessValue, boolean shuffle) {
            List<ILColor> colors = new ArrayList<ILColor>();
            colors.addAll(preset.getColors());

            if (shuffle) {


                for (ILColor c : colors) {
                    Log.i("Shuffling..", "Colors" + c.getColorString());
                }

                Collections.shuffle(colors);

                for (ILColor c : colors) {
                    Log.i("Shuffling..", "After Shuffle: Colors" + c.getColorString());

                }

            }

            // The first colour after the optional shuffle becomes the shared color used by later
            // brightness changes; an empty colour list makes get(0) throw
            // IndexOutOfBoundsException.
            color = colors.get(0);
            if (wrapper == null) {
                // Without a wrapper only that single colour is set as the default for all groups,
                // while a wrapper receives the whole shuffled list.
                BulbManager.sharedInstance().setDefaultColorForAllGroups(colors.get(0), brightnessValue);
            } else {
                wrapper.applyPreset(colors, brightnessValue);
            }
        }


    }


    /**
     * Serves as its own touch listener and as the repeating Runnable for press-and-hold on the
     * increment and decrement buttons.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable {
        /**
         * item and wrapper are assigned in onBindViewHolder, so they refer to whichever row this
         * holder last bound.
         */
        Item item;
        View brightnessLayout;
        AppCompatTextView titleTextVIew;
        AppCompatTextView descriptionTextView;
        AppCompatImageView backgroundImageView;
        AppCompatImageButton incrementButton;
        AppCompatImageButton decrementButton;
        AppCompatTextView brightnessValueTextView;
        private final AppCompatImageView iconImageView;
        /**
         * Direction of the hold: true steps up and false steps down; it is set on each
         * ACTION_DOWN.
         */
        boolean increment;
        /**
         * Both runnables are built in attachedToWindow and set to null in detachedFromWindow.
         */
        Runnable brightnessDispatchRunnable;
        Runnable methodCallRunnable;
        VelnovexWrapper wrapper;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            brightnessLayout = itemView.findViewById(R.id.brightness_layout);
            titleTextVIew = itemView.findViewById(R.id.title_textview);
            descriptionTextView = itemView.findViewById(R.id.description_textview);
            backgroundImageView = itemView.findViewById(R.id.background_imageview);
            incrementButton = itemView.findViewById(R.id.increase_imagebutton);
            decrementButton = itemView.findViewById(R.id.decrease_imagebutton);
            brightnessValueTextView = itemView.findViewById(R.id.brightness_itextview);
            iconImageView = itemView.findViewById(R.id.icon_imageview);

            // SRC_ATOP tints only the button's drawn pixels white and leaves transparent areas
            // untouched.
            incrementButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            incrementButton.setOnTouchListener(this);
            decrementButton.setOnTouchListener(this);
        }

        public void attachedToWindow() {
            // Reads the static brightness and color when it runs, not when it is built, so the
            // command carries the latest values; it sends nothing until a preset colour has been
            // applied.
            brightnessDispatchRunnable = new Runnable() {
                @Override
                public void run() {

                    if (item.preset != null) {
                        float brightnessValue = ServerPresetsAdapter.brightness / 100.0f;
                        if (wrapper == null) {
                            if (color != null) {
                                BulbManager.sharedInstance().setDefaultColorForAllGroups(color, brightnessValue);
                            }
                        } else if (color != null) {
                            wrapper.changeColorWithBrightness(brightnessValue, ServerPresetsAdapter.color);
                        }
                    }
                }
            };

            // Passes the dispatch to CommandDispatcherHandlerThread's sendCommand; updateText
            // hands this wrapper, not the dispatch itself, to MethodCallLimiter.
            methodCallRunnable = new Runnable() {
                @Override
                public void run() {
                    CommandDispatcherHandlerThread.sharedInstance().sendCommand(brightnessDispatchRunnable);
                }
            };
        }

        public void detachedFromWindow() {
            brightnessDispatchRunnable = null;
            methodCallRunnable = null;
        }


        /**
         * One repeat step of a hold: it moves brightness by one, then posts itself again every 16
         * ms until onTouch removes the callbacks.
         */
        @Override
        public void run() {
            updateText();
            brightnessValueTextView.postDelayed(this, 16);
        }

        /**
         * Increments only while below 100 and decrements only while above 1, so from 100 an
         * increment leaves 100. Each step sets the wrapper's brightness, passes the command to
         * MethodCallLimiter under the R.id.brightness_item key with 2000 and false, and refreshes
         * the label.
         */
        private void updateText() {
            if (increment) {
                if (brightness < 100) {
                    brightness++;
                }
            } else {
                if (brightness > 1) {
                    brightness--;
                }
            }

            if (wrapper != null) {
                wrapper.setBrightness(brightness / 100.0f);
            }


            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 2000, false, methodCallRunnable);
            brightnessValueTextView.setText(itemView.getContext().getString(R.string.brightness_value, brightness));

        }

        /**
         * A press takes one step at once and starts repeating after 250 ms; release or cancel
         * removes every pending post of this holder, which ends the repeat.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (v == incrementButton) {
                    increment = true;
                } else if (v == decrementButton) {
                    increment = false;
                }
                updateText();
                brightnessValueTextView.postDelayed(this, 250);
            } else if (MotionEvent.ACTION_CANCEL == action ||
                    MotionEvent.ACTION_UP == action) {
                if (item.preset != null) {
                    int brightnessValue = brightness;

                    brightnessValueTextView.postDelayed(this, 250);
                }
                brightnessValueTextView.removeCallbacks(this);
            }

            // Returning true consumes every event, so the buttons' own click and pressed-state
            // handling never run.
            return true;
        }
    }

}
