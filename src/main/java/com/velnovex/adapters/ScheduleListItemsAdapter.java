/*
 * Shows a group's schedules as RecyclerView rows and tracks which rows are picked while the
 * reapply mode is on. setWrapperList sorts the schedules and wraps each in an Item that holds its
 * selection flag, and ViewHolder.bindData draws each row from its ScheduleItem. Small updates go
 * through payloads: a String payload refreshes the send status and then falls through to a full
 * bind, and a Boolean payload changes only the checkbox. The in-progress send id and percentage
 * are static, so every adapter instance reads the same values. Selection changes call
 * OnScheduleItemSelectedListener so the host can swap between its select-all and unselect-all
 * controls.
 */
package com.velnovex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.AstroScheduleActivity;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.RecyclerViewClickListener;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.utils.AstroHelper;
import com.velnovex.fragments.curatedschedules.SelectWhiteFragment;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ScheduleListItemsAdapter extends RecyclerView.Adapter<ScheduleListItemsAdapter.ViewHolder> {

    /**
     * Rows in display order, rebuilt by setWrapperList. Positions in this list are the adapter
     * positions used by clicks and payload updates.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Group whose deletion status updateSentStatus checks through each schedule's deleted-groups
     * list.
     */
    private final int groupId;
    private RecyclerViewClickListener itemListener;
    /**
     * Told whether the host should offer select-all or unselect-all. Every call site checks it for
     * null, so it may be left unset.
     */
    private OnScheduleItemSelectedListener mListener;

    private int mSelectedHeight = 0;
    private int currentRow = 0;
    /**
     * Static, so the value set through one adapter is read by the rows of all adapters until it is
     * set again. An empty id means no send is in progress.
     */
    private static String inProgressScheduleRandomId = "";
    /**
     * Progress kept as text. updateSentStatus parses it and shows the raw string next to the
     * percent sign.
     */
    private static String inProgressScheduleProgress = "";

    /**
     * While true, row clicks toggle selection instead of going to itemListener, checkboxes are
     * shown, and setWrapperList ignores new data so the selections are kept.
     */
    private boolean isReapplyModeOn = false;

    public boolean isReapplyModeOn() {
        return isReapplyModeOn;
    }

    public ScheduleListItemsAdapter(LinearLayoutManager lm, RecyclerViewClickListener rcl, int groupId) {
        super();
        this.groupId = groupId;
        this.itemListener = rcl;
    }

    public void setSelectedListener(OnScheduleItemSelectedListener mListener) {
        this.mListener = mListener;
    }

    /**
     * A full rebind is needed because every visible row must show or hide its checkbox.
     */
    public void setReapplyModeOn(boolean isReapplyModeOn) {
        this.isReapplyModeOn = isReapplyModeOn;
        notifyDataSetChanged();
    }

    /**
     * Only the flags and the listener change here. Rows show unchecked boxes once they are next
     * bound or notified.
     */
    public void clearSelection() {
        mItems.forEach(item -> item.isSelected = false);
        if (mListener != null) {
            mListener.showSelectAll();
        }
    }

    /**
     * Saves the send state first, because the row rebind reads the static fields. Then it searches
     * for the row whose random uid matches. The loop goes through the whole list, so if uids
     * repeat, the last match is notified. The id must not be null when the list has items, since
     * equals is called on it.
     */
    public void setInProgressScheduleDetails(String inProgressScheduleRandomId, String inProgressScheduleProgress) {
        ScheduleListItemsAdapter.inProgressScheduleRandomId = inProgressScheduleRandomId;
        ScheduleListItemsAdapter.inProgressScheduleProgress = inProgressScheduleProgress;

        int indexToUpdate = -1;
        for (final Item item : mItems) {
            Log.i("CheckingWriteCreateSchedules", "checking.." + inProgressScheduleRandomId);
            if (inProgressScheduleRandomId.equals(item.wrapper.getRandomUid())) {
                Log.i("CheckingWriteCreateSchedules", "Found.." + inProgressScheduleRandomId);
                indexToUpdate = mItems.indexOf(item);
            }
        }
        // The String payload goes to the payload onBindViewHolder, which updates the status text.
        // If nothing matches, no row is notified.
        if (indexToUpdate >= 0) {
            Log.i("CheckingWriteCreateSchedules", "notifying.." + indexToUpdate);
            notifyItemChanged(indexToUpdate, inProgressScheduleRandomId);
        }
    }

    /**
     * A null list fails at once, before reapply mode is checked. In reapply mode the call returns
     * early, so the current rows and selections stay as they are.
     */
    public void setWrapperList(ArrayList<ScheduleItem> wrappers) {
        Objects.requireNonNull(wrappers, "wrappers cannot be null");
        if (isReapplyModeOn)
            return;
        mItems.clear();
        Log.i("ScheduleAddItemsAdapter", ("wrappers" + wrappers.size()));
        // Sorts the caller's list in place, using ScheduleItem's own ordering. The rows and
        // getSelectedSchedules follow that order.
        Collections.sort(wrappers);
        for (ScheduleItem wrapper : wrappers) {
            // Every row starts unselected.
            mItems.add(new Item(wrapper, 1, false));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_schedule_item, parent, false);
        FontUtil.overrideFonts(parent.getContext(), itemView);
        // The row counter goes up once for each holder created, not for each bind.
        ViewHolder viewHolder = new ViewHolder(itemView, currentRow++, groupId);

        // Read from resources once and kept for the adapter's lifetime.
        if (mSelectedHeight == 0) {
            mSelectedHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_schedule_height);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bindData(mItems.get(position));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // A String payload comes from setInProgressScheduleDetails. The status text is refreshed
        // here, and because a String is not a Boolean, the else branch also runs the full bind
        // through the superclass.
        if (payloads.size() > 0 && payloads.get(0) instanceof String) {
            holder.updateSentStatus(mItems.get(position).wrapper);
        }

        // A Boolean payload comes from a row click in reapply mode. Only the checkbox is synced,
        // so the rest of the row is not redrawn.
        if (payloads.size() > 0 && payloads.get(0) instanceof Boolean) {
            holder.updateSelection(mItems.get(position));
        } else {
            // The superclass version calls the two-argument onBindViewHolder, which runs bindData
            // for an empty payload list or any payload that is not a Boolean.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<ScheduleItem> getSelectedSchedules() {
        // Returns the picked schedules in row order, which is the sorted order. The result is
        // empty when nothing is picked.
        return mItems.stream().filter(item -> item.isSelected).map(item -> item.wrapper).collect(Collectors.toList());
    }

    /**
     * Does nothing outside reapply mode. It marks every row, tells the host to offer unselect-all,
     * and rebinds all rows so the checkboxes show the change.
     */
    public void selectAll() {
        if (!isReapplyModeOn)
            return;

        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).isSelected = true;
        }
        if (mListener != null) {
            mListener.showUnSelectAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Mirror of selectAll. Outside reapply mode it does nothing.
     */
    public void unSelectAll() {
        if (!isReapplyModeOn)
            return;

        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).isSelected = false;
        }
        if (mListener != null) {
            mListener.showSelectAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Any single unpicked row means the host should offer select-all. For example, with three rows
     * and only two picked, the loop stops at the third and calls showSelectAll. An empty list
     * leaves the flag false, so showUnSelectAll is called.
     */
    private void checkSelection() {
        if (!isReapplyModeOn)
            return;

        boolean isUnSelected = false;
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).isSelected) {
                isUnSelected = true;
                break;
            }
        }

        if (isUnSelected) {
            if (mListener != null) {
                mListener.showSelectAll();
            }
        } else {
            if (mListener != null) {
                mListener.showUnSelectAll();
            }
        }
    }

    /**
     * Holds one row's views and fills them from a schedule. It reads the adapter's mode, rows and
     * listeners, because it is an inner class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        AppCompatTextView typeTitle;
        AppCompatTextView typeValue;
        AppCompatTextView startTimeTitle;
        AppCompatTextView startTimeValue;
        AppCompatTextView endTimeTitle;
        AppCompatTextView endTimeValue;
        AppCompatTextView daysOfWeekTitle;
        AppCompatTextView daysOfWeekValue;
        AppCompatTextView noOfDevicesTitle;
        AppCompatTextView noOfDevicesValue;
        AppCompatTextView appliedStatus;
        AppCompatTextView uploadedStatus;
        View bgImageView;
        ImageView imgNetworkSchedule;
        ImageView imgScheduleType;
        CheckBox cbSchedule;
        /**
         * Labels looked up by ScheduleItem.getTimeType for astro-style start times. Only indexes 0
         * and 1 are read.
         */
        private String[] timeTypeArr;
        /**
         * Offset labels looked up by the schedule's offset, which may first be remapped for old
         * astro schedules.
         */
        private String[] offsetArr;
        private int groupId;
        Context context;

        public ViewHolder(View rootView, int row, int groupId) {
            super(rootView);
            this.groupId = groupId;
            this.rootView = rootView;
            timeTypeArr = rootView.getResources().getStringArray(R.array.astro_schedule_time_type);
            typeTitle = rootView.findViewById(R.id.type_title);
            typeValue = rootView.findViewById(R.id.type_value);
            startTimeTitle = rootView.findViewById(R.id.startTime_title);
            startTimeValue = rootView.findViewById(R.id.startTime_value);
            endTimeTitle = rootView.findViewById(R.id.endTime_title);
            endTimeValue = rootView.findViewById(R.id.endTime_value);
            daysOfWeekTitle = rootView.findViewById(R.id.daysOfWeek_title);
            daysOfWeekValue = rootView.findViewById(R.id.daysOfWeek_value);
            noOfDevicesTitle = rootView.findViewById(R.id.noOfDevices_title);
            noOfDevicesValue = rootView.findViewById(R.id.noOfDevices_value);
            appliedStatus = rootView.findViewById(R.id.applied_status);
            uploadedStatus = rootView.findViewById(R.id.uploaded_status);
            bgImageView = rootView.findViewById(R.id.background_image_view);

            cbSchedule = rootView.findViewById(R.id.cb_schedule);
            imgNetworkSchedule = rootView.findViewById(R.id.img_network_schedule);
            imgScheduleType = rootView.findViewById(R.id.img_schedule_type);

            context = rootView.getContext();
            offsetArr = AstroScheduleActivity.getAstroOffsetArr(context);
            // The holder's adapter position is read when the click happens, because a recycled
            // holder may now show a different row.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReapplyModeOn) {
                        // Skips clicks on a row that has been removed or is waiting for layout,
                        // since it has no valid index in mItems.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        Item item = mItems.get(getAdapterPosition());
                        item.isSelected = !item.isSelected;
                        checkSelection();
                        // The Boolean payload sends this rebind to updateSelection, so only the
                        // checkbox changes. checkSelection has already updated the host's
                        // select-all state.
                        notifyItemChanged(getAdapterPosition(), item.isSelected);
                    } else {
                        // Outside reapply mode the clicked view goes to the listener given to the
                        // constructor.
                        itemListener.recyclerViewListClicked(v);
                    }
                }
            });

            // Writes the box's state back to the row. setChecked in bindData and updateSelection
            // also fires this, and then it writes the value the row already has.
            cbSchedule.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Item item = mItems.get(getAdapterPosition());
                item.isSelected = isChecked;
            });
        }

        @SuppressLint("ResourceAsColor")
        public void bindData(final Item item) {
            final ScheduleItem wrapper = item.wrapper;
            appliedStatus.setVisibility(View.VISIBLE);
            uploadedStatus.setVisibility(View.VISIBLE);
            cbSchedule.setChecked(item.isSelected);

            if (isReapplyModeOn) {
                cbSchedule.setVisibility(View.VISIBLE);
            } else {
                cbSchedule.setVisibility(View.GONE);
            }

            // A non-empty UID counts as uploaded. Null and "" both show the uploading text.
            if (wrapper.getUID() != null && !TextUtils.isEmpty(wrapper.getUID())) {
                uploadedStatus.setText("Uploaded");
            } else {
                uploadedStatus.setText("Uploading...");
            }
            updateSentStatus(wrapper);
            daysOfWeekValue.setText(wrapper.daysOfWeekString());
            noOfDevicesValue.setText("" + getDeviceCount(wrapper));

            typeValue.setVisibility(View.VISIBLE);

            // Astro, street-light and AC PWM schedules with time type 0 or 1 show a label plus an
            // offset instead of a clock time. For example, time type 1 with offset 3 shows
            // timeTypeArr[1], a space, then offsetArr[3]. Other time types and all other schedules
            // show the formatted start time.
            if (wrapper.isAstroSchedule() || wrapper.isStreetLightSchedule() || wrapper.isAcPwmSchedule()) {
                if (wrapper.getTimeType() < 2) {
                    String timeTypeStr = timeTypeArr[wrapper.getTimeType()];
                    int offset = wrapper.getOffset();
                    // Old astro schedules store the offset differently, so it is converted by
                    // AstroHelper before it is used as an index into offsetArr.
                    if (wrapper.isOldAndroidAstroSchedule()) {
                        offset = AstroHelper.getCompatIndexForOldSchedule(wrapper.getOffset());
                    }
                    String offsetStr = offsetArr[offset];
                    startTimeValue.setText(timeTypeStr + " " + offsetStr);
                } else {
                    startTimeValue.setText(getDate(wrapper.startTime, getTimeFormat(rootView.getContext())));
                }
            } else {
                startTimeValue.setText(getDate(wrapper.startTime, getTimeFormat(rootView.getContext())));
            }

            // startTime is in milliseconds and duration is scaled by 1000, so duration is taken as
            // seconds. For example, a duration of 5400 adds 5,400,000 ms and puts the end 1 h 30
            // min after the start.
            endTimeValue.setText(getDate(wrapper.startTime + (wrapper.duration * 1000L), getTimeFormat(rootView.getContext())));
            endTimeTitle.setVisibility(View.VISIBLE);
            endTimeValue.setVisibility(View.VISIBLE);
            bgImageView.setVisibility(View.VISIBLE);
            bgImageView.setBackgroundColor(R.color.black);

            int txtColor = 0;

            // Schedules with the end turned off hide both end-time views. Cases 0 (street light
            // and AC PWM only), 5 and 6 also hide them below.
            if (wrapper.getEndDisable()) {
                endTimeTitle.setVisibility(View.GONE);
                endTimeValue.setVisibility(View.GONE);
            }

            switch (wrapper.type) {
                case 1: {
                    typeTitle.setText("White: ");
                    // White schedules keep the white's name in metadata. The name is turned into a
                    // color, and then back into a display name.
                    String whiteName = wrapper.metaObjectValueForKey("whites_name");

                    ILColor whiteColor = SelectWhiteFragment.getWhiteFromName(context, whiteName);
                    if (whiteColor != null) {
                        int uiColor = UiUtils.getUiColor(whiteColor);
                        bgImageView.setBackgroundColor(uiColor);
                        // Each channel is scaled from 0–255 to 0–1 before the contrast check. For
                        // example, a red channel of 204 becomes 0.8.
                        float red = Color.red(uiColor) / 255.0f;
                        float green = Color.green(uiColor) / 255.0f;
                        float blue = Color.blue(uiColor) / 255.0f;
                        boolean isDarkFont = UiUtils.isDarkFontWith(red, green, blue, uiColor);
                        if (isDarkFont) {
                            txtColor = context.getResources().getColor(R.color.black);
                        } else {
                            txtColor = context.getResources().getColor(R.color.white);
                        }

                        // The name comes from the resolved color when it can. If that lookup
                        // returns null, the stored metadata name is shown again.
                        whiteName = SelectWhiteFragment.getWhiteNameFor(context, whiteColor);

                        if (whiteName == null) {
                            whiteName = wrapper.metaObjectValueForKey("whites_name");
                        }

                    } else {
                        bgImageView.setVisibility(View.INVISIBLE);
                        txtColor = context.getResources().getColor(R.color.white);
                    }
                    // Brightness is a fraction, and the cast drops any decimals. For example,
                    // 0.756 shows as "75%".
                    typeValue.setText(whiteName + " - " + (int) (wrapper.brightness * 100) + "%");

                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                }
                break;
                case 0:
                    // Street-light and AC PWM schedules of type 0 show only brightness, with no
                    // end time and no background.
                    if (wrapper.isStreetLightSchedule() || wrapper.isAcPwmSchedule()) {
                        typeTitle.setText("Brightness: ");
                        endTimeTitle.setVisibility(View.GONE);
                        endTimeValue.setVisibility(View.GONE);

                        txtColor = context.getResources().getColor(R.color.white);
                        String brightness = (int) (wrapper.brightness * 100) + "%";
                        typeValue.setText(brightness);

                        typeTitle.setTextColor(txtColor);
                        typeValue.setTextColor(txtColor);
                        startTimeTitle.setTextColor(txtColor);
                        startTimeValue.setTextColor(txtColor);
                        endTimeTitle.setTextColor(txtColor);
                        endTimeValue.setTextColor(txtColor);
                        daysOfWeekTitle.setTextColor(txtColor);
                        daysOfWeekValue.setTextColor(txtColor);
                        noOfDevicesTitle.setTextColor(txtColor);
                        noOfDevicesValue.setTextColor(txtColor);
                        appliedStatus.setTextColor(txtColor);
                        uploadedStatus.setTextColor(txtColor);
                        bgImageView.setVisibility(View.INVISIBLE);
                    } else {
                        typeTitle.setText("Color: ");
                        ILColor color = wrapper.color;
                        if (color != null) {
                            int bgColor = UiUtils.getBgColorFromVelnovexColor(color);
                            // A zero background color or zero brightness both show "OFF" on the
                            // plain background, and the color name is not shown.
                            if (bgColor == 0 || wrapper.brightness == 0) {
                                txtColor = context.getResources().getColor(R.color.white);
                                typeValue.setText("OFF");
                                bgImageView.setVisibility(View.INVISIBLE);
                            } else {
                                float red = Color.red(bgColor) / 255.0f;
                                float green = Color.green(bgColor) / 255.0f;
                                float blue = Color.blue(bgColor) / 255.0f;
                                // The same contrast check as the white case picks black or white
                                // text against the schedule color.
                                boolean isDarkFont = UiUtils.isDarkFontWith(red, green, blue, bgColor);
                                if (isDarkFont) {
                                    txtColor = context.getResources().getColor(R.color.black);
                                } else {
                                    txtColor = context.getResources().getColor(R.color.white);
                                }
                                typeValue.setText(wrapper.color.getColorString() + " - " + (int) (wrapper.brightness * 100) + "%");
                                bgImageView.setBackgroundColor(bgColor);
                            }
                        } else {
                            typeValue.setText("OFF");
                            txtColor = context.getResources().getColor(R.color.white);
                            bgImageView.setVisibility(View.INVISIBLE);
                        }
                        typeTitle.setTextColor(txtColor);
                        typeValue.setTextColor(txtColor);
                        startTimeTitle.setTextColor(txtColor);
                        startTimeValue.setTextColor(txtColor);
                        endTimeTitle.setTextColor(txtColor);
                        endTimeValue.setTextColor(txtColor);
                        daysOfWeekTitle.setTextColor(txtColor);
                        daysOfWeekValue.setTextColor(txtColor);
                        noOfDevicesTitle.setTextColor(txtColor);
                        noOfDevicesValue.setTextColor(txtColor);
                        appliedStatus.setTextColor(txtColor);
                        uploadedStatus.setTextColor(txtColor);
                    }
                    break;
                case 2:
                    typeTitle.setText("Effect: ");

                    // The effect metadata may hold a number or a name. A numeric value is looked
                    // up by index, and if no effect is found, the raw value is shown.
                    String effectIDName = wrapper.metaObjectValueForKey("effect");
                    Effect effect = null;
                    int effectID = 0;

                    try {
                        effectID = Integer.parseInt(effectIDName);
                        effect = ServerEffectManager.sharedInstance().getEffectForIndex(effectID);
                        if (effect != null) {
                            typeValue.setText(effect.getName());
                        } else {
                            typeValue.setText(effectIDName);
                        }
                    } catch (NumberFormatException nfe) {
                        if (wrapper.isStripEffectSchedule()) {
                            effect = ServerEffectManager.sharedInstance().getStripEffectForName(effectIDName);
                        }
                        if (effect == null) {
                            effect = ServerEffectManager.sharedInstance().getEffectForName(effectIDName);
                        }
                        typeValue.setText(effectIDName);
                    }
                    // Only the effect with index 180 gets the schedule's effect length added after
                    // its name, for example "Name-L(30)".
                    if (effect != null && effect.getIndex() == 180) {
                        typeValue.setText(effect.getName() + "-L(" + wrapper.effectLength + ")");
                    }
                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                    bgImageView.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    typeTitle.setText("Scene: ");
                    // Colors are set before the lookups because each match ends the switch at once
                    // with break.
                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);

                    String favorite = wrapper.metaObjectValueForKey("scene");
                    ILFavorite ilFavorite = null;

                    // A scene reference is tried as a favorite UID, then as an object ID, then as
                    // a numeric favorite id. The first match wins. A non-numeric value makes
                    // parseInt throw, and that, like no match, shows "Not Found".
                    if (!TextUtils.isEmpty(favorite)) {
                        ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByUID(favorite);

                        if (ilFavorite != null) {
                            typeValue.setText(ilFavorite.getDescript());
                            bgImageView.setVisibility(View.INVISIBLE);
                            break;
                        }

                        ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(favorite);
                        if (ilFavorite != null) {
                            typeValue.setText(ilFavorite.getDescript());
                            bgImageView.setVisibility(View.INVISIBLE);
                            break;
                        }

                        try {
                            ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(Integer.parseInt(favorite));
                            if (ilFavorite != null) {
                                typeValue.setText(ilFavorite.getDescript());
                                bgImageView.setVisibility(View.INVISIBLE);
                                break;
                            }
                            typeValue.setText("Not Found");
                        } catch (Exception e) {
                            typeValue.setText("Not Found");
                        }
                        // Once a scene key is present, the favorite key is never read, even when
                        // the scene was not found.
                        break;
                    }

                    // Used only when the scene key is empty. It goes through the same three
                    // lookups in the same order.
                    favorite = wrapper.metaObjectValueForKey("favorite");

                    if (!TextUtils.isEmpty(favorite)) {
                        ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByUID(favorite);

                        if (ilFavorite != null) {
                            typeValue.setText(ilFavorite.getDescript());
                            bgImageView.setVisibility(View.INVISIBLE);
                            break;
                        }

                        ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(favorite);
                        if (ilFavorite != null) {
                            typeValue.setText(ilFavorite.getDescript());
                            bgImageView.setVisibility(View.INVISIBLE);
                            break;
                        }

                        try {
                            ilFavorite = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(Integer.parseInt(favorite));
                            if (ilFavorite != null) {
                                typeValue.setText(ilFavorite.getDescript());
                                bgImageView.setVisibility(View.INVISIBLE);
                                break;
                            }
                            typeValue.setText("Not Found");
                        } catch (Exception e) {
                            typeValue.setText("Not Found");
                        }
                    }

                    break;
                case 5:
                    // Turn-off and turn-on rows show only the title and the times, with no value,
                    // end time or background.
                    typeTitle.setText("Turn Off");
                    typeValue.setVisibility(View.GONE);
                    bgImageView.setVisibility(View.GONE);
                    endTimeTitle.setVisibility(View.GONE);
                    endTimeValue.setVisibility(View.GONE);

                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                    bgImageView.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    typeTitle.setText("Turn On");
                    typeValue.setVisibility(View.GONE);
                    bgImageView.setVisibility(View.GONE);
                    endTimeTitle.setVisibility(View.GONE);
                    endTimeValue.setVisibility(View.GONE);
                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                    bgImageView.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    typeTitle.setText("Preset: ");
                    String preset = wrapper.metaObjectValueForKey("preset");
                    // A missing preset shows as "null" in the text because of string
                    // concatenation, followed by the brightness percent.
                    typeValue.setText(preset + " - " + (int) (wrapper.brightness * 100) + "%");

                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                    bgImageView.setVisibility(View.INVISIBLE);
                    break;
                case 8:
                    // Circadian rows hide the value and the background, but they keep the end time
                    // unless the schedule turns it off.
                    typeTitle.setText("Circadian");
                    typeValue.setVisibility(View.GONE);
                    bgImageView.setVisibility(View.GONE);

                    txtColor = context.getResources().getColor(R.color.white);
                    typeTitle.setTextColor(txtColor);
                    typeValue.setTextColor(txtColor);
                    startTimeTitle.setTextColor(txtColor);
                    startTimeValue.setTextColor(txtColor);
                    endTimeTitle.setTextColor(txtColor);
                    endTimeValue.setTextColor(txtColor);
                    daysOfWeekTitle.setTextColor(txtColor);
                    daysOfWeekValue.setTextColor(txtColor);
                    noOfDevicesTitle.setTextColor(txtColor);
                    noOfDevicesValue.setTextColor(txtColor);
                    appliedStatus.setTextColor(txtColor);
                    uploadedStatus.setTextColor(txtColor);
                    bgImageView.setVisibility(View.INVISIBLE);
                    break;
            }

            typeTitle.setTypeface(Typeface.DEFAULT_BOLD);
            startTimeTitle.setTypeface(Typeface.DEFAULT_BOLD);
            endTimeTitle.setTypeface(Typeface.DEFAULT_BOLD);
            daysOfWeekTitle.setTypeface(Typeface.DEFAULT_BOLD);
            noOfDevicesTitle.setTypeface(Typeface.DEFAULT_BOLD);

            // When more than one flag is true, the later checks overwrite the image, so the icon
            // is chosen in this order: smart plug, then AC PWM, then street light, then astro.
            if (wrapper.isAstroSchedule() || wrapper.isStreetLightSchedule() || wrapper.isAcPwmSchedule() || wrapper.isSmartPlugSchedule()) {
                if (wrapper.isAstroSchedule()) {
                    imgScheduleType.setImageResource(R.drawable.ic_astro_timer);
                }

                if (wrapper.isStreetLightSchedule()) {
                    imgScheduleType.setImageResource(R.drawable.ic_street_light);
                }

                if (wrapper.isAcPwmSchedule()) {
                    imgScheduleType.setImageResource(R.drawable.ic_ac_pwm_dimmer);
                }

                if (wrapper.isSmartPlugSchedule()) {
                    imgScheduleType.setImageResource(R.drawable.ic_smart_plug);
                }

                imgScheduleType.setVisibility(View.VISIBLE);
                // The icon is tinted with the title's color, which was set in the switch, so it
                // matches the row's black or white text.
                imgScheduleType.setImageTintList(typeTitle.getTextColors());
            } else {
                imgScheduleType.setVisibility(View.GONE);
            }

            // A network schedule takes the icon slot before a virtual-group schedule. Only one of
            // the two icons is ever shown.
            if (wrapper.isNetworkSchedule()) {
                imgNetworkSchedule.setImageResource(R.drawable.ic_network_white);
                imgNetworkSchedule.setVisibility(View.VISIBLE);
                imgNetworkSchedule.setImageTintList(typeTitle.getTextColors());
            } else if (wrapper.isVirtualGroupSchedule()) {
                imgNetworkSchedule.setImageResource(R.drawable.ic_virtual_group);
                imgNetworkSchedule.setVisibility(View.VISIBLE);
                imgNetworkSchedule.setImageTintList(typeTitle.getTextColors());
            } else {
                imgNetworkSchedule.setVisibility(View.GONE);
            }
        }

        /**
         * Used for Boolean payloads. It syncs the checkbox from the row's flag without redrawing
         * anything else.
         */
        public void updateSelection(Item item) {
            cbSchedule.setChecked(item.isSelected);
        }

        /**
         * Checks run in order: deleted, then already sent, then in progress. For example, with
         * in-progress id "abc" and progress "45", the row with uid "abc" shows "Sending...45%".
         * With progress "100", it shows "Sent".
         */
        public void updateSentStatus(ScheduleItem wrapper) {
            // A schedule counts as deleted if its delete flag is "1", or if this adapter's group
            // is in its deleted-groups list.
            boolean isScheduleDeleted = "1".equals(wrapper.getDeleteFlag())
                    || (wrapper.getDeletedGroups() != null && wrapper.getDeletedGroups().contains(groupId));

            if (isScheduleDeleted) {
                appliedStatus.setText("Deleted");
                return;
            }

            // An empty random uid or one the configuration already ran is treated as sent. This
            // also keeps the equals call below from running on an empty uid.
            if (TextUtils.isEmpty(wrapper.getRandomUid()) || ConfigurationManager.sharedInstance().isScheduleAlreadyExecuted(wrapper.getRandomUid())) {
                appliedStatus.setText("Sent");
                return;
            }

            // Text that cannot be parsed leaves progress at 0. A matching row then shows
            // "Sending..." plus the raw text and "%", for example "Sending...%" for an empty
            // string.
            int progress = 0;
            try {
                progress = Integer.parseInt(inProgressScheduleProgress);
            } catch (Exception e) {

            }

            // With no send in progress, every pending schedule shows the plain sending text. While
            // another schedule's id is in progress, the remaining rows fall to the last branch.
            if (TextUtils.isEmpty(inProgressScheduleRandomId)) {
                appliedStatus.setText("Sending...");
            } else if (wrapper.getRandomUid().equals(inProgressScheduleRandomId) && progress < 100) {
                appliedStatus.setText("Sending..." + inProgressScheduleProgress + "%");
            } else {
                appliedStatus.setText("Sent");
            }
        }

        /**
         * Default astro schedules count only some devices. Type 5 counts devices whose strip
         * length is 1, type 6 counts those whose strip type is 1, and any other type counts 0. For
         * example, type 5 with strip lengths 1, 3, 1 gives 2. All other schedules count every
         * device.
         */
        private int getDeviceCount(ScheduleItem wrapper) {
            if (wrapper.isAstroSchedule() && wrapper.isAstroDefaultSchedule()) {
                List<Device> deviceList = wrapper.bulbs();
                int count = 0;
                for (Device device : deviceList) {
                    if (wrapper.type == 5 && device.getStripLength() == 1) {
                        count++;
                    } else if (wrapper.type == 6 && device.getStripType() == 1) {
                        count++;
                    }
                }
                return count;
            } else {
                return wrapper.bulbs().size();
            }
        }

        /**
         * Creates a new formatter on each call and uses the default time zone through Calendar.
         * The result depends on the device's locale and zone.
         */
        public String getDate(long milliSeconds, String dateFormat) {
            // Create a DateFormatter object for displaying date in specified format.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            // Create a calendar object that will convert the date and time value in milliseconds to date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            return formatter.format(calendar.getTime());
        }

        private String getTimeFormat(Context context) {
            if (DateFormat.is24HourFormat(context)) {
                return "HH:mm"; // 24-hour format
            } else {
                return "hh:mm a"; // 12-hour format
            }
        }
    }

    /**
     * Pairs a schedule with its selection flag. Because the flag lives here, picks survive view
     * recycling and payload rebinds.
     */
    private static class Item {
        ScheduleItem wrapper;
        boolean isSelected;

        public Item(ScheduleItem wrapper, int schedule, boolean isSelected) {
            this.wrapper = wrapper;
            this.isSelected = isSelected;
        }
    }

    /**
     * Implemented by the host to swap its bulk-selection control. It is called after each change
     * of selection in reapply mode.
     */
    public interface OnScheduleItemSelectedListener {
        void showSelectAll();

        void showUnSelectAll();
    }
}
