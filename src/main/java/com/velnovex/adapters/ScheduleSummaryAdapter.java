/*
 * Displays the rows of a schedule summary in a RecyclerView, turning marker text in each row's
 * value into inline icons, color ovals, swatch lists or a press-and-hold brightness percentage.
 * setItems pulls the level out of the entry with id 894 and clamps it, and onBindViewHolder copies
 * that level into each holder before updateView draws the row. Holding the brightness row's left
 * or right quarter steps the holder's own level and hands dispatch runnables to a rate limiter and
 * a shared command thread. Release reports the final level through the internal listener, which
 * clamps it into the adapter and forwards it to the outside listener. While editing, rows whose
 * edit icon ends up visible forward clicks to the item click listener.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.utils.JsonHelper;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;
import com.velnovex.utils.OverlapDecoration;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleSummaryAdapter extends RecyclerView.Adapter<ScheduleSummaryAdapter.ViewHolder> {
    /**
     * Same list object the caller passed to setItems, so removing an entry there also shortens the
     * caller's list.
     */
    private List<ScheduleSummaryFragment.SummaryItem> mItems;
    private OnItemClickListener<ScheduleSummaryFragment.SummaryItem> mOnItemClickListener;
    private OnValueChangedListener mOnValueChangedListener;
    /**
     * Clamps reported values into mBrightness and forwards them; rebuilt on attach and nulled on
     * detach, so holders bound while the adapter is detached get no listener.
     */
    private OnValueChangedListener mOnValueChangedListenerInternal = getDefaultOnValueChangedListener();
    /**
     * Brightness percent copied into every holder at bind time; kept at most 100, with negative
     * values reset to 100 rather than 0.
     */
    private int mBrightness = 100;
    /**
     * Read by every holder's updateView through the enclosing instance, so a mode change reaches
     * rows on their next bind.
     */
    private boolean editing = true;

    public ScheduleSummaryAdapter(ArrayList<ScheduleSummaryFragment.SummaryItem> items, boolean editing) {
        this.editing = editing;
        setItems(items);
    }

    /**
     * The mode is set before setItems so the full rebind that setItems triggers already uses it.
     */
    public void changeEditMode(ArrayList<ScheduleSummaryFragment.SummaryItem> items, boolean editing) {
        this.editing = editing;
        setItems(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<ScheduleSummaryFragment.SummaryItem> onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.mOnValueChangedListener = onValueChangedListener;
    }

    /**
     * The value must be an Integer, since the cast unboxes it; any other type throws
     * ClassCastException. Example: 150 is stored as 100, -5 also as 100, 40 as 40. The outside
     * listener still receives the original, unclamped value.
     */
    private OnValueChangedListener getDefaultOnValueChangedListener() {
        return new OnValueChangedListener() {
            @Override
            public void onValueChange(int itemId, Object value) {
                mBrightness = ((int) value);
                if (mBrightness < 0) {
                    mBrightness = 100;
                } else if (mBrightness > 100) {
                    mBrightness = 100;
                }
                // Read once into a local so the null check and the call use the same listener.
                OnValueChangedListener listener = mOnValueChangedListener;
                if (listener != null) {
                    listener.onValueChange(itemId, value);
                }
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Rebuilt here because onDetachedFromRecyclerView clears it; without this a reattached
        // adapter would bind holders with a null listener.
        mOnValueChangedListenerInternal = getDefaultOnValueChangedListener();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mOnValueChangedListenerInternal = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching; the parent only supplies layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_summary_item, parent, false), editing);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Assigned on every bind because onViewDetachedFromWindow clears it on recycled holders.
        holder.onValueChangedListener = mOnValueChangedListenerInternal;

        if (mBrightness < 0) {
            mBrightness = 100;
        } else if (mBrightness > 100) {
            mBrightness = 100;
        }
        // Each holder steps its own copy, so holding one row does not change mBrightness until
        // release reports through the internal listener.
        holder.brightness = mBrightness;
        holder.updateView(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Expects a non-null list, and an entry with id 894 must hold an integer string, otherwise
     * Integer.parseInt throws NumberFormatException. With several such entries the last value
     * wins, yet only one entry is removed. Example: "120" gives 100, "-3" gives 100, "0" stays 0.
     */
    public void setItems(ArrayList<ScheduleSummaryFragment.SummaryItem> items) {
        this.mItems = items;

        ScheduleSummaryFragment.SummaryItem brItem = null;

        for (ScheduleSummaryFragment.SummaryItem item : items) {
            switch (item.id) {
                case 894:
                    brItem = item;
                    mBrightness = Integer.parseInt(item.value);
                    if (mBrightness < 0) {
                        mBrightness = 100;
                    } else if (mBrightness > 100) {
                        mBrightness = 100;
                    }

                    break;
            }
        }
        // the brightness entry is kept as a value, not shown as its own row
        if (brItem != null) {
            // Removes the last entry rather than brItem itself, so the brightness entry has to be
            // last in the list for the right row to disappear.
            mItems.remove(mItems.size() - 1);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Dropping the runnables and listener stops a detached row from reporting brightness;
        // onViewAttachedToWindow restores both.
        holder.detachedFromWindow();
        holder.onValueChangedListener = null;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.attachedToWindow();
        holder.onValueChangedListener = mOnValueChangedListenerInternal;
    }

    /**
     * Holds one row's views plus, for the brightness row, the stepping state; it serves as its own
     * repeat Runnable, touch listener and click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable, View.OnClickListener {
        AppCompatTextView titleTextView, valueTextView;
        RecyclerView rvValueColors;
        AppCompatImageView editImageView;
        OnValueChangedListener onValueChangedListener;

        /**
         * Level this row steps and reports; seeded from mBrightness on every bind.
         */
        private int brightness;

        @Override
        public void run() {
            updateText();
            valueTextView.postDelayed(this, 16);
        }

        /**
         * Step direction, false at first; set on ACTION_DOWN only when the press lands in an outer
         * quarter, so a press in the middle half repeats the previous direction.
         */
        private boolean increment;

        ScheduleSummaryFragment.SummaryItem item;
        private Runnable brightnessDispatchRunnable;
        private Runnable methodCallRunnable;
        private View rootView;

        public ViewHolder(View itemView, boolean editing) {
            super(itemView);

            rootView = itemView;
            FontUtil.overrideFonts(itemView.getContext(), itemView);
            titleTextView = itemView.findViewById(R.id.title_textview);
            valueTextView = itemView.findViewById(R.id.value_textview);
            editImageView = itemView.findViewById(R.id.iv_edit);
            rvValueColors = itemView.findViewById(R.id.rv_value_colors);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rvValueColors.getContext());
            rvValueColors.addItemDecoration(new OverlapDecoration((int) UiUtils.dpToPix(-16, rootView.getContext())));
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            rvValueColors.setLayoutManager(linearLayoutManager);
        }

        /**
         * Builds a two-stage chain: methodCallRunnable, handed to the limiter in updateText,
         * enqueues brightnessDispatchRunnable on the shared command thread, which reports item.id
         * and brightness. Both read fields when they run, so the latest level is sent, not the
         * level at scheduling time.
         */
        public void attachedToWindow() {
            brightnessDispatchRunnable = new Runnable() {
                @Override
                public void run() {
                    OnValueChangedListener listener = onValueChangedListener;
                    if (listener != null) {
                        listener.onValueChange(item.id, brightness);
                    }
                }
            };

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
         * Holders are recycled across rows of different kinds, so the first lines restore the
         * plain-text state before any block applies. Later blocks override earlier ones: the last
         * matching id block decides the edit icon, and the closing block bases clickability on
         * that final state.
         */
        public void updateView(ScheduleSummaryFragment.SummaryItem item) {
            rvValueColors.setVisibility(View.GONE);
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setTextColor(valueTextView.getResources().getColor(R.color.white));
            if (editing) {
                rootView.setPadding(0, 0, 0, 0);
                rootView.setBackgroundResource(R.drawable.button_transparent);
            } else {
                int padding = (int) ScheduleFragment.dpToPix(15, rootView.getContext());
                rootView.setPadding(padding, padding, padding, padding);
                rootView.setBackgroundResource(R.color.btnGray);
            }
            this.item = item;
            // A title of "Days" is shown as "Repeat"; any other title is used as is.
            titleTextView.setText(item.title.equals("Days") ? "Repeat" : item.title);
            ArrayList<String> locationResIdList = null;
            int locationResId = 0;
            if (item.extras != null) {
                locationResIdList = item.extras.getStringArrayList("location_res_id_list");
                if (item.extras.containsKey("location")) {
                    // locationResId stays 0 unless a "location" key exists.
                    locationResId = item.extras.getInt("location_res_id");
                    // Rewrites item.value in place into marker form, e.g. resId 7, location
                    // "Hall", value "On" gives "__7__ Hall On __edit_icon__". The marker blocks
                    // below then replace those markers with images. A value already in marker
                    // form is left as it is.
                    if (!item.value.startsWith("__" + locationResId + "__ ")) {
                        item.value = "__" + locationResId + "__" + " " + item.extras.getString("location") + " " + item.value + " " + "__edit_icon__";
                    }
                }
            }

            // set once the value text has been filled in by one of the placeholder blocks below
            boolean needBreak = false;
            // One span collects every image replacement; an ImageSpan covers its marker characters
            // without changing the text, so indexes found in item.value stay valid for span.
            Spannable span = new SpannableString(item.value);
            // Only the first occurrence of the location marker gets an image. Example: for "__7__
            // Hall On __edit_icon__" the image covers indexes 0 to 5.
            if (item.value.contains("__" + locationResId + "__")) {
                ImageSpan d = new ImageSpan(itemView.getContext(), locationResId);
                int startIndexOfLocationResIndicator = item.value.indexOf("__" + locationResId + "__");
                span.setSpan(d, startIndexOfLocationResIndicator, startIndexOfLocationResIndicator + ("__" + locationResId + "__").length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                switch (item.id) {
                    default:
                        if (item.value.contains("__edit_icon__") && editing) {
                            int startIndexOfIcon = item.value.indexOf("__edit_icon__");
                            // 13 is the length of "__edit_icon__", so the icon replaces the whole
                            // marker.
                            span.setSpan(new ImageSpan(itemView.getContext(), R.drawable.ic_mode_edit_white_14dp), startIndexOfIcon, startIndexOfIcon + 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            valueTextView.setText(span);
                        } else {
                            // Outside edit mode the text is cut right before the edit marker; this
                            // relies on the marker being present, since indexOf returning -1 would
                            // make subSequence throw.
                            valueTextView.setText(span.subSequence(0, item.value.indexOf("__edit_icon__")));
                        }
                        break;
                }
                needBreak = true;
            }
            if (item.value.contains("--A19--")) {
                ImageSpan d = new ImageSpan(itemView.getContext(), R.drawable.ic_extra_small_a19);
                int startIndex = item.value.indexOf("--A19--");
                // 7 here and 8 below are the lengths of "--A19--" and "--BR30--"; only the first
                // occurrence of each gets an image, and when both appear the second setText shows
                // both images.
                int endIndex = 7;
                span.setSpan(d, startIndex, startIndex + endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                valueTextView.setText(span);
                needBreak = true;
            }
            if (item.value.contains("--BR30--")) {
                ImageSpan d = new ImageSpan(itemView.getContext(), R.drawable.ic_extra_small_br30);
                int startIndex = item.value.indexOf("--BR30--");
                int endIndex = 8;
                span.setSpan(d, startIndex, startIndex + endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                valueTextView.setText(span);
                needBreak = true;
            }

            // Places one image per "--GROUPS--" marker, taking drawables from locationResIdList in
            // order, so the list must be non-null and hold at least one entry per marker. Each
            // search resumes 10 characters, the marker length, past the last match. Example:
            // markers at 0 and 15 use entries 0 and 1, then the search from 25 returns -1 and the
            // loop ends.
            if (item.value.contains("--GROUPS--")) {
                String tempString = span.toString();
                int idIndex = 0;
                int fromIndex = 0;
                int separatorIndex = tempString.indexOf("--GROUPS--", fromIndex);
                while (separatorIndex >= 0) {
                    separatorIndex = item.value.indexOf("--GROUPS--", fromIndex);
                    ImageSpan d = new ImageSpan(itemView.getContext(), AssociationUtils.getExtraSmallResIdForLocation(locationResIdList.get(idIndex)));
                    int startIndex = separatorIndex;
                    int endIndex = startIndex + 10;
                    span.setSpan(d, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    tempString = span.toString();
                    idIndex++;
                    fromIndex = endIndex;
                    separatorIndex = tempString.indexOf("--GROUPS--", fromIndex);
                }
                // 12 skips the marker's 10 characters plus two more; text from there is appended
                // as plain text followed by " bulbs". Example: a last marker at 20 gives a plain
                // tail starting at 32.
                int groupsStart = item.value.lastIndexOf("--GROUPS--") + 12;
                String groupsText = item.value.substring(groupsStart);
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);

                }
                valueTextView.setText(TextUtils.concat(span.subSequence(0, groupsStart), groupsText + " bulbs"));
                needBreak = true;
            }
            // The color is the piece between the first and second "__". Example: "COLOR__abc__x"
            // gives "abc". A background of 0 or a brightness of 0 shows OFF without the oval;
            // otherwise an oval as large as the minimum text height sits behind the percentage.
            if (item.value.contains("COLOR__")) {
                int percent;
                String color = item.value.split("__")[1];
                int bgColor = UiUtils.getBgColorFromVelnovexColor(new ILColor(color));
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                int size = (int) valueTextView.getContext().getResources().getDimension(R.dimen.textview_min_height);
                shape.setSize(size, size);
                shape.setColor(bgColor);
                valueTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                if (bgColor == 0 || brightness == 0) {
                    valueTextView.setText("OFF");
                    valueTextView.setTextColor(valueTextView.getResources().getColor(R.color.white));
                } else {
                    valueTextView.setBackground(shape);
                    valueTextView.setText(Integer.toString(brightness) + "%");

                    // Black or white text is chosen by UiUtils.isDarkFontWith, given the channels
                    // scaled to 0..1 and the packed color.
                    if (UiUtils.isDarkFontWith(Color.red(bgColor) / 255f, Color.green(bgColor) / 255f, Color.blue(bgColor) / 255f, bgColor)) {
                        percent = valueTextView.getResources().getColor(R.color.black);
                    } else
                        percent = valueTextView.getResources().getColor(R.color.white);
                    valueTextView.setTextColor(percent);
                }
                float density = valueTextView.getContext().getResources().getDisplayMetrics().density;
                float val = valueTextView.getContext().getResources().getDimension(R.dimen._1sdp);
                // Example: val 2.0 at density 2.0 gives (int)(4.0 + 0.5) = 4 pixels of side
                // padding.
                int pix = (int) (val * density + 0.5f);
                valueTextView.setPadding(pix, 0, pix, 0);
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }

                needBreak = true;
            } else {
                // Clears an oval left behind by a recycled COLOR row.
                valueTextView.setBackgroundColor(0x00000000);
            }

            // Only the brightness row takes touches; other rows clear the listener so a recycled
            // holder cannot keep stepping brightness.
            if (894 == item.id) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
                valueTextView.setGravity(Gravity.CENTER);
                valueTextView.setOnTouchListener(this);
            } else {
                valueTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                valueTextView.setOnTouchListener(null);

                // Rows that no marker block filled show the raw value.
                if (!needBreak) {
                    if (editing) {
                        editImageView.setVisibility(View.VISIBLE);
                    } else {
                        editImageView.setVisibility(View.GONE);
                    }
                    valueTextView.setText(item.value);
                }
            }
            // Device rows and id 9866 keep the icon's space while editing but hide it, which also
            // leaves them unclickable below.
            if (item.value.contains("device") || item.value.contains("devices") || item.id == 9866) {
                if (editing) {
                    editImageView.setVisibility(View.INVISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            if (item.id == 9858) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
                // The value is a JSON array of effect colors: a non-empty array swaps the text for
                // a swatch list, while an empty or unparsable value shows the default string.
                try {
                    JSONArray jsonArray = new JSONArray(item.value);
                    if (jsonArray.length() > 0) {
                        List<VelnovexSDK.StripRGBColor> stripRGBColors = JsonHelper.getEffectColorsFromArray(jsonArray);
                        rvValueColors.setVisibility(View.VISIBLE);
                        valueTextView.setVisibility(View.GONE);
                        rvValueColors.setAdapter(new ScheduleSummaryEffectColorAdapter(stripRGBColors));
                    } else {
                        valueTextView.setVisibility(View.VISIBLE);
                        valueTextView.setText(R.string.default_str);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    valueTextView.setVisibility(View.VISIBLE);
                    valueTextView.setText(R.string.default_str);
                }
            }
            if (item.id == 9861) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            if (item.id == 9859 || item.id == 9860) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            if (item.id == 9865) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            if (item.id == 9868) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            if (item.id == 9863 || item.id == 9864) {
                if (editing) {
                    editImageView.setVisibility(View.VISIBLE);
                } else {
                    editImageView.setVisibility(View.GONE);
                }
            }
            // While editing, a row is clickable only if its edit icon ended up VISIBLE; INVISIBLE
            // and GONE rows get no click listener. Outside editing no row is clickable.
            if (editing) {
                if (editImageView.getVisibility() == View.VISIBLE) {
                    itemView.setOnClickListener(this);
                } else {
                    itemView.setClickable(false);
                    itemView.setOnClickListener(null);
                }
            } else {
                itemView.setClickable(false);
                itemView.setOnClickListener(null);
            }
        }

        /**
         * Steps one percent toward 100 or toward 1; the floor is 1, so holding never reaches 0.
         * Each step hands methodCallRunnable to MethodCallLimiter under the key
         * R.id.brightness_item with 500 and false, while the label is updated on every step.
         */
        private void updateText() {
            if (increment) {
                if (brightness < 100) {
                    brightness += 1;
                }
            } else {
                if (brightness > 1) {
                    brightness -= 1;
                }
            }
            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500, false, methodCallRunnable);
            valueTextView.setText(valueTextView.getContext().getString(R.string.percent_value, brightness));
        }

        /**
         * Reused by getRelativePosition on every call, so each returned Point is overwritten by
         * the next call.
         */
        int[] location = new int[2];
        Point point = new Point();

        // pressing the left quarter lowers the brightness, the right quarter raises it, repeating while held
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Integer division before widening. Example: width 400 gives 100, so x below
                    // 100 lowers the level and x above 300 raises it.
                    final float fourth = v.getWidth() / 4;
                    final Point dragPoint = getRelativePosition(v, event);
                    if (dragPoint.x < fourth) {
                        increment = false;
                    } else if (dragPoint.x > v.getWidth() - fourth) {
                        increment = true;
                    }

                    // The first step happens at once; repeats start after 250 ms.
                    updateText();
                    titleTextView.postDelayed(this, 250);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // While attached, View.removeCallbacks goes through the window's shared
                    // handler, so this also clears the 16 ms repeats posted on valueTextView.
                    titleTextView.removeCallbacks(ScheduleSummaryAdapter.ViewHolder.this);
                    // The final level is reported once on release, besides the limited dispatches
                    // made during the hold.
                    if (onValueChangedListener != null) {
                        onValueChangedListener.onValueChange(item.id, brightness);
                    }
                    break;
            }
            return true;
        }

        /**
         * Converts raw screen coordinates to view-local ones. Example: a view at screen x 100 and
         * a raw x of 130 give x 30.
         */
        protected Point getRelativePosition(View view, MotionEvent event) {
            view.getLocationOnScreen(location);
            int x = (int) (event.getRawX() - location[0]);
            int y = (int) (event.getRawY() - location[1]);
            point.x = x;
            point.y = y;
            return point;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(item);
            }
        }
    }

    /**
     * Receives the item id and the new value; the adapter's internal listener expects the value to
     * be an Integer.
     */
    public interface OnValueChangedListener {
        void onValueChange(int id, Object value);
    }
}
