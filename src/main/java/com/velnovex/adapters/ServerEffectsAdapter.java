/*
 * Lists effects for one target and reacts to taps on them. The target is a wrapped device or
 * group, or, when the wrapper is null, every non-deleted device in the current configuration.
 * setData filters the effects for that target. A row tap either opens the strip-effect detail
 * screen or marks the effect as selected: it notifies the listener, stores the effect as the
 * target's default in shared preferences and may show a firmware popup. Each row also has a
 * ViewSwitcher that flips between title and description. A hold-to-repeat brightness stepper in
 * each row reads and writes one static brightness value shared by all rows.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.DetailActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.StripEffectDetailsActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VelnovexUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for effect list
 *
 */
public class ServerEffectsAdapter extends RecyclerView.Adapter<ServerEffectsAdapter.ViewHolder> {

    /**
     * Rows in display order, each pairing an effect with its highlight flag; adapter positions
     * index straight into this list.
     */
    private List<Item> mEffects = new ArrayList<>();

    /**
     * Target of the effects; null stands for all non-deleted devices of the configuration, both
     * for the support check and for the device list behind the firmware popup.
     */
    private VelnovexWrapper mWrapper;

    /**
     * Used to start the detail activity and checked for its concrete activity type before the
     * firmware popup is shown.
     */
    private Context mContext;

    /**
     * Adapter position whose row shows its description side, or -1 for none; only one position is
     * tracked at a time.
     */
    private int mDescriptionShownPosition = -1;

    /**
     * Read once from the general_margin dimension when the first holder is created; zero means it
     * has not been read yet.
     */
    private int elevation;

    /**
     * Static, so every adapter instance and every row share one value (1 to 100 once the buttons
     * change it). The constructor and setVelnovexWrapper overwrite it, and each holder reads and
     * steps it.
     */
    private static int brightness;

    /**
     * Effect last chosen on the non-detail path; set back to null whenever the detail screen is
     * opened instead.
     */
    private Effect selectedEffect;

    /**
     * Optional; a null listener just skips the selection callback.
     */
    private OnSelectEffectListener mListener;

    private static class Item {
        public Item(Effect effect) {
            this.effect = effect;
            isClicked = false;
        }
        Effect effect;
        boolean isClicked = false;

        public void apply(VelnovexWrapper wrapper, float brightness) {

        }
    }

    /**
     * Seeds the shared brightness from the wrapper as a whole percent, truncated by the cast: 0.75
     * gives 75 and 0.999 gives 99; a null wrapper gives 100.
     */
    public ServerEffectsAdapter(VelnovexWrapper wrapper, Context context) {
        mContext = context;
        mEffects.clear();
        mWrapper = wrapper;

        if(wrapper == null){
            brightness = 100;
        }else {

            brightness = (int) (wrapper.getBrightness() * 100);
        }
    }

    public void setListener(OnSelectEffectListener listener) {
        mListener = listener;
    }

    /**
     * Effects must be non-null, since size() is called on it; an empty list leaves the adapter
     * empty. Neither the shared brightness nor the expanded description position is reset here.
     */
    public void setData(List<Effect> effects, VelnovexWrapper wrapper) {
        mEffects.clear();
        if (effects.size() > 0) {

            // Computed once per call from the first effect only, then applied to every effect at
            // index 134.
            boolean isSupported = isNewSpecialEffectSupported(wrapper, effects);

            for (Effect effect : effects) {
                // Effect index 134 is only listed when the target supports the new special effect
                if (ServerEffectManager.sharedInstance().getIndexForEffect(effect) == 134){
                    if (!isSupported) {
                        continue;
                    }
                }

                mEffects.add(new Item(effect));
            }
        }
        notifyDataSetChanged();
        mWrapper = wrapper;
    }

    /**
     * Rebinds every row so each holder picks up the new wrapper and the reset brightness text.
     */
    public void setVelnovexWrapper(VelnovexWrapper wrapper) {
        mWrapper = wrapper;
        if(wrapper == null){
            brightness = 100;
        }else {

            brightness = (int) (wrapper.getBrightness() * 100);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Lets the holder build its brightness dispatch task while the row is on screen.
        holder.attachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // The holder drops its dispatch task once the row leaves the window.
        holder.detachedFromWindow();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Click listeners are attached once per holder and look up the row at click time, because
        // a recycled holder shows different items over its life.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(R.layout.layout_listitem_effect_item, viewGroup, false);
        if(elevation == 0){
            elevation = (int) itemView.getResources().getDimension(R.dimen.general_margin);
        }
        FontUtil.overrideFonts(inflater.getContext(), itemView);
        final ViewHolder holder = new ViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while the holder has no valid position, for
                // example during removal, so the tap is ignored.
                if(-1 == holder.getAdapterPosition()) {
                    return;
                }

                Item item = mEffects.get(holder.getAdapterPosition());

                // Picks the devices used for the support check: every non-deleted device for a
                // null wrapper, a one-element list for a device, and sub-group devices or member
                // devices for a virtual or plain group. -1 marks an id that does not apply.
                if (mWrapper == null) {
                    // Without a loaded configuration a tap on a target-less list does nothing.
                    if (ConfigurationManager.sharedInstance().configuration != null) {
                        ArrayList<Device> devices = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices();
                        checkFirmwareAndMoveToNextScreen(-1, -1, item, VelnovexUtils.isEffectDetailsSupported(devices, item.effect, true));
                    }
                } else if (mWrapper.getWrappedObject() instanceof Device) {
                    Device device = (Device) mWrapper.getWrappedObject();
                    ArrayList<Device> devices = new ArrayList<>();
                    devices.add(device);
                    checkFirmwareAndMoveToNextScreen(device.getDeviceID(), -1, item, VelnovexUtils.isEffectDetailsSupported(devices, item.effect, false));

                } else if (mWrapper.getWrappedObject() instanceof Group) {
                    Group group = (Group) mWrapper.getWrappedObject();
                    if (group.getIsVirtual()) {
                        checkFirmwareAndMoveToNextScreen(-1, group.getGroupID(), item, VelnovexUtils.isEffectDetailsSupported(group.getSubGroupDevices(), item.effect, false));
                    } else {
                        checkFirmwareAndMoveToNextScreen(-1, group.getGroupID(), item, VelnovexUtils.isEffectDetailsSupported(group.devices, item.effect, false));
                    }
                }
            }
        });


        // One listener serves both description buttons and tells them apart by view id.
        View.OnClickListener descriptionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(-1 == holder.getAdapterPosition()) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.effect_description_imagebutton: {
                        holder.collapseDescriptionButton.setVisibility(View.VISIBLE);
                        holder.effectDescriptionButton.setVisibility(View.GONE);
                        holder.descriptionLayout.setInAnimation(view.getContext(), R.anim.slide_from_right);
                        holder.descriptionLayout.setOutAnimation(view.getContext(), R.anim.slide_to_left);
                        holder.descriptionLayout.showNext();
                        // Recording this row replaces any earlier position, so the earlier row
                        // shows its title side the next time it is bound.
                        mDescriptionShownPosition = holder.getAdapterPosition();
                        break;
                    }

                    case R.id.effect_title_imagebutton:

                        holder.collapseDescriptionButton.setVisibility(View.GONE);
                        holder.effectDescriptionButton.setVisibility(View.VISIBLE);
                        holder.descriptionLayout.setInAnimation(view.getContext(), R.anim.slide_from_left);
                        holder.descriptionLayout.setOutAnimation(view.getContext(), R.anim.slide_to_right);
                        holder.descriptionLayout.showPrevious();
                        // Collapsing clears the record, so a rebind shows the title side again.
                        mDescriptionShownPosition = -1;
                        break;

                }
            }
        };

        holder.effectDescriptionButton.setOnClickListener(descriptionClickListener);
        holder.collapseDescriptionButton.setOnClickListener(descriptionClickListener);

        return holder;
    }

    /**
     * Decides from the first effect alone, so the caller must pass a non-empty list. A
     * strip-effect list always passes. The target is resolved the same way as on a tap, and the
     * result is false when the configuration is missing or the wrapped object is neither a Device
     * nor a Group.
     */
    private boolean isNewSpecialEffectSupported(VelnovexWrapper wrapper, List<Effect> effects) {
        if (effects.get(0).isStripEffect()) {
            return true;
        }

        if (wrapper == null) {
            if (ConfigurationManager.sharedInstance().configuration == null) {
                return false;
            }
            return VelnovexUtils.isEffectDetailsSupported(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices(), effects.get(0), true);
        } else if (wrapper.getWrappedObject() instanceof Device) {
            ArrayList<Device> devices = new ArrayList<>();
            devices.add((Device)wrapper.getWrappedObject());
            return VelnovexUtils.isEffectDetailsSupported(devices, effects.get(0), false);

        } else if (wrapper.getWrappedObject() instanceof Group) {
            if (((Group) wrapper.getWrappedObject()).getIsVirtual()) {
                return VelnovexUtils.isEffectDetailsSupported(((Group) wrapper.getWrappedObject()).getSubGroupDevices(), effects.get(0), false);

            } else {
                return VelnovexUtils.isEffectDetailsSupported(((Group) wrapper.getWrappedObject()).devices, effects.get(0), false);
            }
        }
        return false;
    }

    /**
     * Null until an effect is chosen on the non-detail path, and null again after the detail
     * screen opens.
     */
    public Effect getSelectedEffect() {
        return selectedEffect;
    }

    /**
     * Either opens the detail screen or performs the selection. The supported path starts
     * StripEffectDetailsActivity with the effect uid and both ids, where -1 means not applicable,
     * then clears every highlight. The other path records the selection, persists the default and
     * highlights only this row.
     */
    private void checkFirmwareAndMoveToNextScreen(int deviceID, int groupId, Item item, boolean isSupported) {
        if (isSupported) {
            selectedEffect = null;

            final Intent intent = new Intent(mContext, StripEffectDetailsActivity.class);
            intent.putExtra("effect_data", item.effect.getUid());
            intent.putExtra("bulb_id", deviceID);
            intent.putExtra("group_id", groupId);
            mContext.startActivity(intent);

            // Notifies only rows that were highlighted, so unchanged rows are not rebound.
            int pos = 0;
            for (Item i : mEffects) {
                boolean temp = i.isClicked;
                i.isClicked = false;
                if (temp) {
                    notifyItemChanged(pos);
                }
                pos++;
            }
        } else {
            selectedEffect = item.effect;
            if (mListener != null) {
                mListener.onEffectSelected(item.effect);
            }
            if (item.effect != null) {
                // Both ids at -1 means the whole configuration: the uid is stored for every
                // non-deleted group except gateways and astro timers, under keys such as
                // "default_id_GROUP_7". This dereferences the configuration, so it must be loaded.
                if (groupId == -1 && deviceID == -1) {
                    for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                        if (!group.isGateway() && !group.isAstroTimer()) {
                            SharedPrefManager.sharedManager().setSharedData("default_id_GROUP_" + group.getGroupID(), "" + item.effect.getUid());
                        }
                    }

                } else if (groupId == -1) {
                    // A device target is stored under "default_id_DEVICE_" plus its id; a group
                    // target uses the group key.
                    SharedPrefManager.sharedManager().setSharedData("default_id_DEVICE_" + deviceID, "" + item.effect.getUid());
                } else {
                    SharedPrefManager.sharedManager().setSharedData("default_id_GROUP_" + groupId, "" + item.effect.getUid());
                }

                // Rebuilds the target's device list the same way as the tap handler, this time for
                // the firmware checks below.
                List<Device> devices = new ArrayList<>();
                if (mWrapper == null) {
                    devices.addAll(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices());
                } else if (mWrapper.getWrappedObject() instanceof Device) {
                    devices.add((Device) mWrapper.getWrappedObject());
                } else if (mWrapper.getWrappedObject() instanceof Group) {
                    Group group = (Group) mWrapper.getWrappedObject();
                    if (group.getIsVirtual()) {
                        devices = group.getSubGroupDevices();
                    } else {
                        devices = group.devices;
                    }
                }
                // The popup is shown only for a special effect on a set that has a PWM device and
                // no MR16 device. It also needs a DetailActivity context, or a
                // NetworkControlDetailActivity context with a non-null wrapper.
                if (item.effect.isSpecialEffect() && !VelnovexUtils.isMr16Present(devices) && VelnovexUtils.isPwmPresent(devices)) {
                    if (mContext instanceof DetailActivity) {
                        ((DetailActivity)mContext).showEffectFirmwareVersionPopup();
                    } else if (mWrapper != null && mContext instanceof NetworkControlDetailActivity) {
                        ((NetworkControlDetailActivity)mContext).showEffectFirmwareVersionPopup();
                    }
                }
                // Highlights only the chosen item and notifies just the rows whose flag flipped:
                // moving the choice from row 2 to row 5 rebinds rows 2 and 5.
                int pos = 0;
                for (Item i : mEffects) {
                    boolean old = i.isClicked;
                    boolean newValue = (i == item);
                    i.isClicked = newValue;
                    if (old != newValue) {
                        notifyItemChanged(pos);
                    }
                    pos++;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stores the item and the current wrapper in the holder, because its touch handler and
        // dispatch task read them later.
        final Item item = mEffects.get(position);

        holder.item = item;
        holder.wrapper = mWrapper;

        holder.titleTextVIew.setText(item.effect.getName());
        holder.descriptionTextVIew.setText(item.effect.getDescription());
        if (item.effect.isStripEffect()) {
            holder.effectDescriptionButton.setVisibility(View.GONE);
            // Strip effects name their icon and background as drawables in the app package and are
            // resolved by name.
            int iconId = holder.itemView.getContext().getResources().getIdentifier(item.effect.getOnlyIcon(), "drawable", holder.itemView.getContext().getPackageName());
            Picasso.get().load(iconId).into(holder.iconImageView);
            int bgId = holder.itemView.getContext().getResources().getIdentifier(item.effect.getOnlyBackground(), "drawable", holder.itemView.getContext().getPackageName());
            Picasso.get().load(bgId).into(holder.backgroundImageView);
        } else if (item.effect.isEffectNewMr16()) {
            holder.effectDescriptionButton.setVisibility(View.GONE);
            int iconId = holder.itemView.getContext().getResources().getIdentifier(item.effect.getOnlyIcon(), "drawable", holder.itemView.getContext().getPackageName());
            Picasso.get().load(iconId).into(holder.iconImageView);
            int bgId = holder.itemView.getContext().getResources().getIdentifier(item.effect.getOnlyBackground(), "drawable", holder.itemView.getContext().getPackageName());
            Picasso.get().load(bgId).into(holder.backgroundImageView);

        } else {
            // Other effects except new MR16 ones load icon and background directly from the effect
            // and keep the description button.
            holder.effectDescriptionButton.setVisibility(View.VISIBLE);
            Picasso.get().load(item.effect.getIcon()).into(holder.iconImageView);
            Picasso.get().load(item.effect.getBackground()).into(holder.backgroundImageView);
        }

        // Starting effect animation
        Drawable drawable = holder.backgroundImageView.getDrawable();
        // Only an animated background is started, and only when it is not already running; frames
        // switch in without fading in and fade out over 500 ms.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;

            if (!animationDrawable.isRunning()) {
                animationDrawable.setEnterFadeDuration(0);
                animationDrawable.setExitFadeDuration(500);
                animationDrawable.start();
            }
        }
        // A recycled view must clear its background, or the highlight of a previous item would
        // remain.
        if (item.isClicked) {

            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.selectedEffect));
        } else {
            holder.itemView.setBackground(null);
        }

        // The brightness controls are hidden on every bind. Animations are cleared so that
        // setDisplayedChild snaps to the right side instead of sliding on a recycled view.
        holder.descriptionLayout.setVisibility(View.VISIBLE);
        holder.brightnessLayout.setVisibility(View.GONE);
        holder.descriptionLayout.setInAnimation(null);
        holder.descriptionLayout.setOutAnimation(null);
        // Strip and new MR16 effects always show the title side with both description buttons
        // hidden.
        if (item.effect.isStripEffect() || item.effect.isEffectNewMr16()) {
            holder.descriptionLayout.setDisplayedChild(0);
            holder.collapseDescriptionButton.setVisibility(View.GONE);
            holder.effectDescriptionButton.setVisibility(View.GONE);
        } else {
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
        // Shows the shared static brightness, so every bound row shows the same value.
        holder.brightnessValueTextView.setText(holder.itemView.getContext().getString(R.string.brightness_value, brightness));

    }

    @Override
    public int getItemCount() {
        return mEffects.size();
    }

    /**
     * Drives the brightness stepper: onTouch starts and stops the repeat, and run() is the
     * repeating step posted on the value text view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable {

        AppCompatImageButton decrementButton;
        AppCompatImageButton incrementButton;
        AppCompatTextView brightnessValueTextView;
        AppCompatTextView titleTextVIew;
        AppCompatTextView descriptionTextVIew;
        AppCompatImageView backgroundImageView;
        ViewSwitcher descriptionLayout;
        View brightnessLayout;
        AppCompatImageButton effectDescriptionButton;
        AppCompatImageButton collapseDescriptionButton;
        AppCompatImageView iconImageView;

        /**
         * Direction of the current hold, set on ACTION_DOWN from the pressed button.
         */
        boolean increment;
        VelnovexWrapper wrapper;
        Item item;
        /**
         * Built on attach and set to null on detach; it reads item and wrapper when run, so bind
         * must have set them.
         */
        Runnable brightnessDispatchRunnable;

        public ViewHolder(View itemView) {
            super(itemView);

            brightnessLayout = itemView.findViewById(R.id.brightness_layout);
            descriptionLayout = (ViewSwitcher) itemView.findViewById(R.id.description_layout);
            titleTextVIew = (AppCompatTextView) itemView.findViewById(R.id.title_textview);
            descriptionTextVIew = (AppCompatTextView) itemView.findViewById(R.id.description_textview);
            backgroundImageView = (AppCompatImageView) itemView.findViewById(R.id.background_imageview);
            incrementButton = (AppCompatImageButton) itemView.findViewById(R.id.increase_imagebutton);
            decrementButton = (AppCompatImageButton) itemView.findViewById(R.id.decrease_imagebutton);
            brightnessValueTextView = (AppCompatTextView) itemView.findViewById(R.id.brightness_itextview);
            effectDescriptionButton = (AppCompatImageButton) itemView.findViewById(R.id.effect_description_imagebutton);
            collapseDescriptionButton = (AppCompatImageButton) itemView.findViewById(R.id.effect_title_imagebutton);
            iconImageView = (AppCompatImageView) itemView.findViewById(R.id.icon_imageview);
            // Only the increment button gets a white tint.
            incrementButton.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
            incrementButton.setOnTouchListener(this);
            decrementButton.setOnTouchListener(this);
        }

        public void attachedToWindow() {
            brightnessDispatchRunnable = new Runnable() {
                @Override
                public void run() {
                    if (item.effect != null) {
                        float brightnessToApply = brightness / 100f;
                        wrapper.changeBrightness(brightnessToApply);
                    }
                }
            };
        }

        public void detachedFromWindow() {
            brightnessDispatchRunnable = null;
        }

        /**
         * Takes one step, then reposts itself every 16 ms while the button is held; each step
         * moves by 1, so going from 50 to 100 takes 50 steps, about 0.8 s.
         */
        @Override
        public void run() {
            updateText();
            brightnessValueTextView.postDelayed(this, 16); // updates on 60 fps.
        }

        /**
         * Keeps brightness within 1 to 100; at a bound the value stays the same but is still sent.
         * Because every step calls the wrapper, the row's wrapper must be non-null when the
         * buttons are used.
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

            // Pushes the percent as a fraction: 37 becomes 0.37.
            wrapper.setBrightness(brightness / 100f);
            brightnessValueTextView.setText(itemView.getContext().getString(R.string.brightness_value, brightness));
        }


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
            } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                if (item.effect != null) {
                    float brightnessToApply = brightness / 100f;
                    item.apply(wrapper, brightnessToApply);
                }
                // Removes only this holder's pending repeat step from the text view's queue.
                brightnessValueTextView.removeCallbacks(this);
            }
            return true;
        }
    }

    /**
     * Interface for event when an effect is selected.
     */
    public interface OnSelectEffectListener {
        /**
         * Called with the effect chosen on the non-detail path, after selectedEffect is set and
         * before the default is stored.
         */
        void onEffectSelected(Effect effect);
    }

}
