/*
 * Shows the history of executed commands in a RecyclerView, one row per Command with its time,
 * target, action label and optional extra detail. setCommands copies the history into the
 * adapter's own list, onBindViewHolder passes each command and the shared editing flag to
 * ViewHolder.updateView, and the static helpers build the row strings from the group and favorite
 * data in ConfigurationManager. In edit mode each row shows a delete button, which removes the
 * entry at the same index both here and in CommandsHistoryManager. Marker words in the target text
 * are replaced with icons decoded at a reduced size by the bitmap helpers.
 */
package com.velnovex.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.models.Command;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IftttHistoryAdapter extends RecyclerView.Adapter<IftttHistoryAdapter.ViewHolder> {

    /**
     * The adapter's own copy of the rows; setCommands refills it, so changes to the caller's list
     * only show after another setCommands call.
     */
    private List<Command> mCommands = new ArrayList<>();

    /**
     * Read by every bind to decide whether the row's delete button is shown.
     */
    private boolean mEditing;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is not attached to the parent here because RecyclerView attaches it itself;
        // fonts are overridden once per created row, not on every bind.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_ifttt_history, parent, false);
        FontUtil.overrideFonts(parent.getContext(), view);

        final ViewHolder holder = new ViewHolder(view);
        // Attached once per holder; the position is read at click time, so the listener stays
        // correct after the holder is recycled for another row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or before layout has placed
                // it, so the click is ignored.
                if (RecyclerView.NO_POSITION == position) {
                    return;
                }
                // The same index is removed here and from the manager's history, so both lists
                // must hold the commands in the same order or the wrong history entry is deleted.
                mCommands.remove(position);
                CommandsHistoryManager.sharedInstance().removeFromHistory(position);
                // Animates only this row out; rows below shift up and pick up their new positions
                // without a full rebind.
                notifyItemRemoved(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Command cmd = mCommands.get(position);
        holder.updateView(cmd, mEditing);
    }

    @Override
    public int getItemCount() {
        return mCommands.size();
    }

    /**
     * Clears before copying, so a second call replaces the rows instead of appending, and an empty
     * list empties the view.
     */
    public void setCommands(List<Command> commands) {
        mCommands.clear();
        mCommands.addAll(commands);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so each delete button is hidden under the new flag.
     */
    public void endEditMode() {
        mEditing = false;

        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return mEditing;
    }

/* Getter for target string */
    public static ArrayList<String> getLocationsFor(List<Device> bulbs) {
        Map<Integer, String> distinctLocations = new HashMap<>();
        for (Device b : bulbs) {
            Group g = ConfigurationManager.sharedInstance().configuration.groupByUID(b.getGroupUID());
            if (g == null) {
                g = ConfigurationManager.sharedInstance().configuration.groupByObjectID(b.getGroupObjectID());
            }
            if (g == null) {
                continue;
            }
            distinctLocations.put(g.getGroupID(), g.getLocation());
        }

        ArrayList<String> locations = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : distinctLocations.entrySet()) {
            locations.add(entry.getValue());
        }

        return locations;
    }

    /**
     * Counts bulbs per group with the same two-step lookup as getLocationsFor and writes one
     * "--GROUPS-- n" segment per group; for example 3 bulbs in one group and 1 in another give
     * "--GROUPS-- 3 --GROUPS-- 1". An empty list, or one whose bulbs match no group, gives "".
     */
    public static String getGroupsInfo(List<Device> bulbs) {
        Map<Integer, Integer> groupCount = new HashMap<>();
        Map<Integer, String> locations = new HashMap<>();
        for (Device b : bulbs) {
            Group g = ConfigurationManager.sharedInstance().configuration.groupByUID(b.getGroupUID());
            if (g == null) {
                g = ConfigurationManager.sharedInstance().configuration.groupByObjectID(b.getGroupObjectID());
            }
            if (g == null) {
                continue;
            }

            int groupID = g.getGroupID();

            Integer count = groupCount.get(groupID);
            Integer nCount;
            if (count == null) {
                nCount = 1;
            } else {
                nCount = count + 1;
            }
            groupCount.put(groupID, nCount);
            locations.put(groupID, g.getLocation());
        }
        final ArrayList<String> temp = new ArrayList<>();

        String s = "";
        for (Map.Entry<Integer, Integer> entry : groupCount.entrySet()) {
            temp.add(locations.get(entry.getKey()));
            // The space goes only before the second and later segments, so the string never starts
            // with a space.
            if (!TextUtils.isEmpty(s)) s = s + " ";  // add space
            s = s + "--GROUPS-- " + entry.getValue();
        }
        return s;
    }

    /**
     * Returns the detail shown under the action: empty for on and off, "#" plus the color for
     * color and blink, a percentage for brightness, the source for presets and effects, and the
     * favorite's description for favorites.
     */
    public static String getExtraInfoStringFor(Command cmd) {

        MessageManager.ActionType actionType = MessageManager.ActionType.actionTypeFor(cmd.getAction());
        String extraInfo = "";

        switch (actionType) {
            case GROUP_ON:
            case GROUP_OFF:
            case DEVICE_ON:
            case DEVICE_OFF:
                break;
            case GROUP_SET_COLOR:
            case DEVICE_SET_COLOR:
            case GROUP_BLINK:
            case DEVICE_BLINK:
                extraInfo = "#" + cmd.getColor();
                break;

            case GROUP_BRIGHTNESS:
            case DEVICE_BRIGHTNESS:
                // Brightness is scaled by 100 and cut off, not rounded: 0.456 becomes "45".
                extraInfo = "" + (int) (cmd.getBrightness() * 100);
                break;

            case GROUP_PRESET:
            case DEVICE_PRESET:
            case GROUP_EFFECT:
            case DEVICE_EFFECT:
                extraInfo = cmd.getSource();
                break;

            case FAVORITE:
                // A favorite is looked up by UID, then object ID, then the source read as a
                // numeric favorite ID; if none matches, the extra info stays empty.
                ILFavorite f = ConfigurationManager.sharedInstance().configuration.favoriteByUID(cmd.getSource());
                if( f ==null ){
                    f = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(cmd.getSource());
                }

                // Fall back to treating the source as a favorite ID
                if( f == null ){
                    int id = 0;
                    try {
                        // A source that is not a number leaves id at 0, and the lookup below is
                        // still made with that value.
                        id = Integer.parseInt(cmd.getSource());
                    } catch (Exception e) {}
                    f = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(id);
                }

                if( f == null ){
                    break;
                }

                extraInfo = f.getDescript();
                break;
        }

        return extraInfo;
    }

    /**
     * Maps each action type to a fixed English label, with the group and device variants sharing
     * one label.
     */
    public static CharSequence getActionStringFor(Command cmd) {

        MessageManager.ActionType actionType = MessageManager.ActionType.actionTypeFor(cmd.getAction());
        String str = "";

        switch (actionType) {
            case GROUP_ON:
            case DEVICE_ON:
                str = "Lights ON";
                break;
            case GROUP_OFF:
            case DEVICE_OFF:
                str = "Lights OFF";
                break;
            case GROUP_SET_COLOR:
            case DEVICE_SET_COLOR:
                str = "Set Color";
                break;
            case GROUP_BLINK:
            case DEVICE_BLINK:
                str = "Blink";
                break;
            case GROUP_BRIGHTNESS:
            case DEVICE_BRIGHTNESS:
                str = "Set Brightness";
                break;
            case GROUP_PRESET:
            case DEVICE_PRESET:
                str = "Set Preset";
                break;
            case GROUP_EFFECT:
            case DEVICE_EFFECT:
                str = "Set Effect";
                break;

            case FAVORITE:
                str = "Set favorite";
                break;
        }

        return str;
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size; for a 400x400 image and a 50x50 request, 200 fits at 1, 2 and 4, so the loop stops at
     * 8 and the image decodes to 50x50.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images that already fit inside the request in both dimensions are decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: first only the dimensions, then the pixels at the computed sample
     * size, so a large resource never loads at full size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the decode only fills outWidth and outHeight and returns no bitmap, so
        // its result is dropped.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The flag must be cleared before the second decode, otherwise that call would again
        // return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * One formatter shared by all holders; it writes 12-hour time with AM/PM on the first line
         * and month, day and year on the second, with English month names whatever the device
         * language.
         */
        private static SimpleDateFormat df = new SimpleDateFormat("hh:mm a\nMMM dd, yyyy", Locale.ENGLISH);

        private AppCompatTextView timeTextView;
        private AppCompatTextView targetTextView;
        private AppCompatTextView actionTextView;
        private AppCompatTextView extraInfoTextView;
        private AppCompatImageButton deleteButton;

        public ViewHolder(View view) {
            super(view);

            timeTextView = view.findViewById(R.id.time_textview);
            targetTextView = view.findViewById(R.id.target_textview);
            actionTextView = view.findViewById(R.id.action_textview);
            extraInfoTextView = view.findViewById(R.id.extra_info_textview);
            deleteButton = view.findViewById(R.id.delete_button);
        }

        public void updateView(Command cmd, boolean editing) {

            MessageManager.ActionType actionType = MessageManager.ActionType.actionTypeFor(cmd.getAction());

            timeTextView.setText(getFormattedTime(cmd.getExecutionTime()));

            // An "All" target is shown as plain text unless the command is a favorite; every other
            // case goes through the icon markers below.
            if ("All".equals(cmd.getTargetName()) && !MessageManager.ActionType.FAVORITE.equals(actionType)) {
                targetTextView.setText(cmd.getTargetName());
            } else {
                String groupsInfo;
                if (MessageManager.ActionType.FAVORITE.equals(actionType)) {
                    // Favorites show a single marker followed by the number of bulbs the command
                    // touched.
                    groupsInfo ="--FAVORITE-- " + (cmd.getBulbs().size()) ;
                }else {
                    groupsInfo = IftttHistoryAdapter.getGroupsInfo(cmd.getBulbs());
                }

                Spannable spannable = new SpannableStringBuilder(groupsInfo);

                if (groupsInfo.contains("--GROUPS--") || groupsInfo.contains("--FAVORITE--")) {

                    Bitmap bitmap;

                    // Icons are sized to the text size in pixels so they line up with the
                    // characters next to them.
                    int size = (int) (targetTextView.getTextSize() * 1.f);

                    // Insert the icons now
                    ArrayList<String> locationsList = IftttHistoryAdapter.getLocationsFor(cmd.getBulbs());

                    // offset is where the next marker search starts; i picks the matching entry
                    // from locationsList, so the n-th marker gets the n-th location's icon.
                    int offset = 0;
                    int i = 0;
                    // Each pass finds the next marker after the previous one: in "--GROUPS-- 3
                    // --GROUPS-- 1" the spans cover 0 to 10 and then 13 to 23.
                    while (groupsInfo.indexOf("--GROUPS--", offset) >= 0) {

                        int start = groupsInfo.indexOf("--GROUPS--", offset);
                        // 10 is the length of "--GROUPS--", so the span covers exactly the marker
                        // and leaves the count as text.
                        int end = start + 10;

                        // Insert icon instead of "--GROUPS--"
                        int resid = AssociationUtils.getResIdForLocationForDashboard(locationsList.get(i));

                        // The icon is decoded downsampled to roughly the icon size, not at the
                        // resource's full resolution.
                        bitmap = IftttHistoryAdapter.decodeSampledBitmapFromResource(targetTextView.getContext().getResources(), resid, size, size);
                        // The ImageSpan draws over the marker characters, so the marker text is
                        // replaced by the icon on screen.
                        spannable.setSpan(new ImageSpan(targetTextView.getContext(), bitmap), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        offset = end;
                        i++;
                    }

                    offset = 0;
                    while (groupsInfo.indexOf("--FAVORITE--", offset) >= 0) {

                        int start = groupsInfo.indexOf("--FAVORITE--", offset);
                        // 12 is the length of "--FAVORITE--".
                        int end = start + 12;

                        // Insert icon instead of "--FAVORITE--"
                        int resid = R.drawable.icon_favorite_small;

                        bitmap = IftttHistoryAdapter.decodeSampledBitmapFromResource(targetTextView.getContext().getResources(), resid, size, size);
                        spannable.setSpan(new ImageSpan(targetTextView.getContext(), bitmap), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        offset = end;
                    }
                }
                targetTextView.setText(spannable);
            }

            actionTextView.setText(IftttHistoryAdapter.getActionStringFor(cmd));

            extraInfoTextView.setText(IftttHistoryAdapter.getExtraInfoStringFor(cmd));

            // On and off commands have no extra info, so the field is removed from layout instead
            // of leaving an empty gap.
            if (TextUtils.isEmpty(extraInfoTextView.getText())) {
                extraInfoTextView.setVisibility(View.GONE);
            } else {
                extraInfoTextView.setVisibility(View.VISIBLE);
            }

            if (editing) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        /**
         * DateFormat accepts a Number and reads it as milliseconds since the epoch, so the
         * execution time is formatted without building a Date first.
         */
        private String getFormattedTime(long time) {
            return df.format(time);
        }
    }
}
