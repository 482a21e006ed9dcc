/*
 * Backs a RecyclerView of back-to-back circadian time slots in which only the last slot is
 * editable (view type 1) and the earlier slots are read-only (view type 2). Adding a slot starts
 * it at a given time and ends it at the next half-hour mark, and the slot that was last becomes
 * read-only. Removing the last slot makes the new last one editable again. Pressing and holding
 * plus or minus on the editable row moves the last slot's end time in 30-minute steps, measured
 * against the span from the first start to the last end. The listener is told when to hide or show
 * the add button and when to warn about limits, so it must be set before slots are added or the
 * end time is stepped.
 */
package com.velnovex.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.CircadianSlot;
import com.velnovex.fragments.curatedschedules.SelectCircadianTimeslotFragment;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CircadianTimeslotAdapter extends RecyclerView.Adapter {

    /**
     * Kept in time order, with each slot starting where the previous one ends; the slots this
     * adapter creates leave only the last entry as type 1.
     */
    private ArrayList<CircadianSlot> circadianSlotList = new ArrayList<>();
    private CircadianTimeSlotInteractionListener mListener;

    /**
     * The listener is not set yet, but the first add cannot reach it, because the list is empty
     * and the span is at most 30 minutes.
     */
    public CircadianTimeslotAdapter(long startTime) {
        addNewCircadian(startTime);
    }

    /**
     * Copies the given slots with their types unchanged, so the caller's list decides which rows
     * are editable.
     */
    public CircadianTimeslotAdapter(ArrayList<CircadianSlot> circadianSlots) {
        this.circadianSlotList.addAll(circadianSlots);
    }

    public void setCircadianTimeSlotInteractionListener(CircadianTimeSlotInteractionListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns the live field rather than a copy, so a caller that changes it changes what the
     * adapter shows, without any notify call.
     */
    public ArrayList<CircadianSlot> getCircadianSlotList() {

        for (CircadianSlot cs : circadianSlotList) {
            Log.i("ScheduleItem", "CheckingList:" + cs.getStartTime() + " Color:" +
                    cs.getColorIndex() + " Br:" + cs.getBrightnessIndex() + " timeI:" + cs.getTimeSegment());
        }
        return circadianSlotList;
    }

    /**
     * Returns false at the first slot whose colour index is -1, and true for an empty list.
     */
    public boolean isAllSlotHasColor() {
        for (CircadianSlot cSlot : circadianSlotList) {
            if (cSlot.getColorIndex() == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The last slot's end in epoch milliseconds, which is where the next slot would start; -1 when
     * there are no slots.
     */
    public long getLastTime() {
        if (circadianSlotList.size() > 0) {
            return circadianSlotList.get(circadianSlotList.size() - 1).getEndTime().getTime();
        } else return -1;
    }

    public void addNewCircadian(long startTime) {

        // Nine slots before this add means the add makes ten, so the add button is hidden;
        // minusTime shows it again only while there are fewer than ten.
        if (circadianSlotList.size() == 9) {
            mListener.onHideAddButton();
        }

        //end time is the start time rounded up to the next half hour
        Date start = new Date(startTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // For example, a start of 14:10 gives an end of 14:30, and 14:30 or 14:45 gives 15:00;
        // seconds carry over from the start, and 23:40 rolls to 00:00 of the next day through
        // Calendar's lenient hour of 24.
        if (calendar.get(Calendar.MINUTE) < 30) {
            calendar.set(Calendar.MINUTE, 30);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);
            calendar.set(Calendar.MINUTE, 0);
        }

        //change the type of previous node
        if (circadianSlotList.size() > 0) {
            // The previous last slot becomes read-only type 2, so only the new slot gets the plus
            // and minus controls.
            circadianSlotList.get(circadianSlotList.size() - 1).setType(2);
        }
        Date endTime = new Date(calendar.getTimeInMillis());
        CircadianSlot cSlot = new CircadianSlot(1,
                start, endTime, null, -1);
        circadianSlotList.add(cSlot);

        // Whole hours are truncated, so a first start of 00:00 with a new slot ending at 00:00 the
        // next day gives exactly 24 and hides the add button.
        if (circadianSlotList.size() > 0) {
            long diff = circadianSlotList.get(circadianSlotList.size() - 1).getEndTime().getTime() -
                    circadianSlotList.get(0).getStartTime().getTime();

            int hours = (int) (diff / (60 * 60 * 1000));
            long minutes = (diff / (60 * 1000)) % 60;

            if (hours == 24) {
                mListener.onHideAddButton();
            }
        }

        android.util.Log.i(SelectCircadianTimeslotFragment.TAG, "list after add:" + circadianSlotList.toString());

        // A full refresh is needed because a row was added and the previous row's view type
        // changed.
        notifyDataSetChanged();
    }

    /**
     * Hours are truncated, so a span of 23h59 gives false while 24h00 or 24h20 gives true.
     */
    public boolean is24HourSelected() {
        if (circadianSlotList.size() > 0) {
            long diff = circadianSlotList.get(circadianSlotList.size() - 1).getEndTime().getTime() -
                    circadianSlotList.get(0).getStartTime().getTime();

            int hours = (int) (diff / (60 * 60 * 1000));
            long minutes = (diff / (60 * 1000)) % 60;

            if (hours == 24) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a non-empty list. The span is measured before this step adds 30 minutes. From 23:30
     * the add button is hidden because this step reaches 24 hours. At 24 hours nothing changes.
     */
    public void plusTime() {
        int um = 30;
        CircadianSlot slot = circadianSlotList.get(circadianSlotList.size() - 1);
        long total_diff = slot.getEndTime().getTime() -
                circadianSlotList.get(0).getStartTime().getTime();

        int diff_hh = (int) (total_diff / (60 * 60 * 1000));
        int diff_mm = (int) ((total_diff / (60 * 1000)) % 60);
        // For example, first start 06:00 and last end 05:30 the next day gives 23 and 30.
        if (diff_hh == 23 && diff_mm >= 30) {
            mListener.onHideAddButton();
        }

        if (diff_hh == 24) {
            mListener.onShowMaxHours();
            mListener.onHideAddButton();
            return;
        }

        // The warning does not stop the step; the end time is still moved below.
        if (slot.getTimeSegment() == 15) {
            mListener.onShowMaxTimeInSlot();
        }

        slot.incrementEndTime(um);

        android.util.Log.i(SelectCircadianTimeslotFragment.TAG, "Diff:" + diff_hh + ":" + diff_mm + " um:" + um + "seg:" + slot.getTimeSegment());
        // The slot is passed as the payload, so the three-argument onBindViewHolder only rewrites
        // the end-time text instead of rebinding the row.
        notifyItemChanged(circadianSlotList.size() - 1, slot);

    }

    /**
     * Moves the last slot's end back 30 minutes and then measures the span again from the first
     * start.
     */
    public void minusTime() {
        int um = 30;
        CircadianSlot slot = circadianSlotList.get(circadianSlotList.size() - 1);
        long total_diff = slot.getEndTime().getTime() -
                circadianSlotList.get(0).getStartTime().getTime();
        int diff_hh = (int) (total_diff / (60 * 60 * 1000));

        android.util.Log.i(SelectCircadianTimeslotFragment.TAG, "Minus:" + um);
        slot.decrementEndTime(um);
        total_diff = slot.getEndTime().getTime() -
                circadianSlotList.get(0).getStartTime().getTime();

        // If the span after the step is no longer 24 whole hours and there are fewer than ten
        // slots, the add button is shown again.
        if ((int) (total_diff / (60 * 60 * 1000)) != 24) {
            if (circadianSlotList.size() < 10)
                mListener.onShowAddButton();
        }
        notifyItemChanged(circadianSlotList.size() - 1, slot);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the slot's type: 1 is editable and 2 is read-only, and
        // onCreateViewHolder throws for any other value.
        return circadianSlotList.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CircadianTimeSlotEditHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_circadian_timeslot_edit, parent, false));
        } else if (viewType == 2) {
            return new CircadianTimeSlotHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_circadian_timeslot, parent, false));
        } else {
            throw new IllegalStateException("Invalid ViewType");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The edit holder extends the plain holder, so the subclass is tested and anything else is
        // bound as a read-only row.
        if (holder instanceof CircadianTimeSlotEditHolder) {
            ((CircadianTimeSlotEditHolder) holder).bindTo(circadianSlotList.get(position), position);
        } else {
            ((CircadianTimeSlotHolder) holder).bindTo(circadianSlotList.get(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // The slot payload comes from plusTime and minusTime; any other case falls back through
        // super to the two-argument full bind.
        if (payloads.size() > 0 && payloads.get(0) instanceof CircadianSlot && holder instanceof CircadianTimeSlotEditHolder) {
            ((CircadianTimeSlotEditHolder) holder).setEndTime(circadianSlotList.get(position));
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return circadianSlotList.size();
    }

    /**
     * The position comes from the onSelectColorBrightness callback; notifying without a payload
     * rebinds the whole row so the colour label updates.
     */
    public void updateColorBrightness(int pos, String colorName, int brightnessIndex) {
        CircadianSlot cSlot = circadianSlotList.get(pos);
        cSlot.setBrightnessIndex(brightnessIndex);
        cSlot.setColor(colorName);
        notifyItemChanged(pos);
    }

    /**
     * At least one slot is always kept; the new last slot becomes editable type 1, and its view
     * type changes, so the whole list refreshes.
     */
    public void removeLastItem() {
        if (circadianSlotList.size() > 1) {
            circadianSlotList.remove(circadianSlotList.size() - 1);
            circadianSlotList.get(circadianSlotList.size() - 1).setType(1);
            notifyDataSetChanged();
        }
    }

    /**
     * Clearing first lets addNewCircadian build a single editable slot, just as the startTime
     * constructor does.
     */
    public void resetItems(long startTime) {
        circadianSlotList.clear();
        addNewCircadian(startTime);
        notifyDataSetChanged();
    }

    /**
     * Press and hold: ACTION_DOWN picks the direction and schedules run after 30 ms; run takes one
     * step and schedules itself again every 120 ms until ACTION_UP or ACTION_CANCEL removes the
     * callback.
     */
    public class CircadianTimeSlotEditHolder extends CircadianTimeSlotHolder implements View.OnTouchListener, Runnable {
        private TextView tvToTime, tvEndTime;
        private ImageView imgRemove;
        private ImageView imgPlus, imgMinus;

        /**
         * Shared by the plus and minus buttons; the latest ACTION_DOWN decides which way run
         * steps.
         */
        boolean increment = false;

        public CircadianTimeSlotEditHolder(View itemView) {
            super(itemView);
            tvToTime = itemView.findViewById(R.id.tv_start_time);
            tvEndTime = itemView.findViewById(R.id.tv_end_time);
            imgRemove = itemView.findViewById(R.id.img_remove);
            imgPlus = itemView.findViewById(R.id.img_plus);
            imgMinus = itemView.findViewById(R.id.img_minus);

            // The remove icon is hidden on position 0 in bindTo, so the first slot cannot be
            // removed from its row.
            imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onItemRemove(getAdapterPosition());
                }
            });

            imgPlus.setOnTouchListener(this);
            imgMinus.setOnTouchListener(this);
        }


        public void bindTo(CircadianSlot timeSlot, int position) {
            if (position == 0) {
                imgRemove.setVisibility(View.GONE);
            } else {
                imgRemove.setVisibility(View.VISIBLE);
            }
            tvToTime.setText(UiUtils.getDateString(timeSlot.getStartTime()) + " to ");
            setEndTime(timeSlot);
            setBrightness(timeSlot);
        }

        public void setEndTime(CircadianSlot timeSlot) {
            tvEndTime.setText(UiUtils.getDateString(timeSlot.getEndTime()));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            final int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (view == imgPlus) {
                    increment = true;
                } else if (view == imgMinus) {
                    increment = false;

                }
                // Posting and removing both go through tvEndTime, so removeCallbacks on the same
                // view stops the repeat loop.
                tvEndTime.postDelayed(this, 30);
            } else if (MotionEvent.ACTION_CANCEL == action
                    || MotionEvent.ACTION_UP == action) {
                tvEndTime.removeCallbacks(this);
            }
            // Consuming every event, ACTION_DOWN included, is what lets this listener receive the
            // later ACTION_UP or ACTION_CANCEL that ends the loop.
            return true;
        }

        @Override
        public void run() {
            if (increment) {
                plusWithLimit();
            } else {
                minusWithLimit();
            }
            tvEndTime.postDelayed(this, 120);
        }

        private void plusWithLimit() {
            MethodCallLimiter.doWorkWithLimit(R.id.plus_button, 100, new Runnable() {
                @Override
                public void run() {
                    plusTime();
                }
            });
        }

        private void minusWithLimit() {
            MethodCallLimiter.doWorkWithLimit(R.id.minus_button, 100, new Runnable() {
                @Override
                public void run() {
                    minusTime();
                }
            });
        }

    }

    public class CircadianTimeSlotHolder extends RecyclerView.ViewHolder {
        private TextView tvToTime, tvColorBrightness;

        public CircadianTimeSlotHolder(View itemView) {
            super(itemView);
            tvToTime = itemView.findViewById(R.id.tv_time);
            tvColorBrightness = itemView.findViewById(R.id.tv_color_brightness);

            tvColorBrightness.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard covers an unset listener and a row that is no longer bound to an
                    // adapter position.
                    if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        CircadianSlot obj = circadianSlotList.get(getAdapterPosition());
                        mListener.onSelectColorBrightness(getAdapterPosition(), obj.getColor(), obj.getBrightnessIndex());
                    }
                }
            });
        }

        public void bindTo(CircadianSlot timeSlot) {
            tvToTime.setText(UiUtils.getDateString(timeSlot.getStartTime()) + " to " + UiUtils.getDateString(timeSlot.getEndTime()));
            setBrightness(timeSlot);
        }

        /**
         * A colour of "OFF" is shown alone, any other colour is shown with its brightness and a
         * percent sign, and a null colour shows the select prompt.
         */
        protected void setBrightness(CircadianSlot timeSlot) {
            if (timeSlot.getColor() != null) {
                //set color brightness
                if (timeSlot.getColor().equals("OFF")) {
                    tvColorBrightness.setText(timeSlot.getColor());
                } else {
                    tvColorBrightness.setText(timeSlot.getColor() + "-" + timeSlot.getBrightness() + "%");
                }
            } else {
                // setColor-brightness
                tvColorBrightness.setText(tvColorBrightness.getContext().getString(R.string.select));
            }
        }
    }

    //callbacks
    public interface CircadianTimeSlotInteractionListener {
        public void onSelectColorBrightness(int position, String color, int brightnessIndex);

        public void onItemRemove(int position);

        /**
         * Called when the tenth slot is added, when the span reaches 24 hours, or when plusTime
         * steps from 23:30 or more.
         */
        public void onHideAddButton();

        /**
         * Called from minusTime when the span drops below 24 whole hours and there are fewer than
         * ten slots.
         */
        public void onShowAddButton();

        /**
         * Called from plusTime when the span is already 24 whole hours, in which case the step is
         * skipped.
         */
        public void onShowMaxHours();

        /**
         * Called from plusTime when the last slot's time segment is 15.
         */
        public void onShowMaxTimeInSlot();
    }
}
