/*
 * Displays locations as selectable rows with a description, background image and icon, starting
 * with the last location selected. A tap first passes the location to the optional click listener,
 * then moves the selection to that row and redraws all rows so only that row gets the translucent
 * white background. getLocation returns the current selection.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.VelnovexLocation;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.utils.FontUtil;

import java.util.List;

public class GroupLocationAdapter extends RecyclerView.Adapter<GroupLocationAdapter.GroupLocationHolder> {

    private final List<VelnovexLocation> mLocations;
    private int selectedLocationPos = -1;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The first selection is the last entry: three locations start with index 2 selected, and an
     * empty list gives -1, for which getLocation returns null.
     */
    public GroupLocationAdapter(Context context, int color, int alpha,
                                List<VelnovexLocation> locations) {
        mLocations = locations;
        selectedLocationPos = locations.size()-1;
    }

    public void setmOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public GroupLocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_locations, parent, false);

        GroupLocationHolder holder = new GroupLocationHolder(v);
        FontUtil.overrideFonts(parent.getContext(),parent);
        return holder;
    }


    @Override
    public void onBindViewHolder(GroupLocationHolder holder, int position) {
        VelnovexLocation location = mLocations.get(position);
        holder.bindTo(position, location);
    }

    @Override
    public int getItemCount() {
        return mLocations.size();
    }

    /**
     * Narrows the shared generic click listener to VelnovexLocation; inside this class the simple
     * name refers to this nested type, not the import, so the field and its setter use it.
     */
    public interface OnItemClickListener extends com.velnovex.models.OnItemClickListener<VelnovexLocation> {}

    public VelnovexLocation getLocation() {
        if (selectedLocationPos == -1)
            return null;
        return mLocations.get(selectedLocationPos);
    }

    public class GroupLocationHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView background;
        ImageView icon;
        /**
         * Holds the same view as the inherited itemView field, which it shadows.
         */
        View itemView;

        public GroupLocationHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textView = itemView.findViewById(R.id.location_description);
            background = itemView.findViewById(R.id.location_background);
            icon = itemView.findViewById(R.id.location_icon);

            itemView.setOnClickListener((view) ->{
                // Taps on a row with no adapter position are ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (mOnItemClickListener != null) {
                    // The listener runs before the selection changes, so a listener calling
                    // getLocation still gets the previously selected location.
                    mOnItemClickListener.onItemClick(mLocations.get(getAdapterPosition()));
                }
                selectedLocationPos = getAdapterPosition();
                // The full redraw clears the old highlight, since bindTo picks each row's
                // background from selectedLocationPos.
                notifyDataSetChanged();
            });

        }

        public void bindTo(int position, VelnovexLocation location) {
            textView.setText(location.getVelnovexLocationDesc());
            // The text is set before the try, so it still shows if a resource call throws; any
            // failure is printed, and whatever that call and the later ones in the block would
            // have set stays as it was.
            try {
                background.setBackgroundResource(location.getResBackgroundId());
                icon.setImageResource(location.getResIconId());
                if (position == selectedLocationPos) {
                    itemView.setBackgroundResource(R.color.whiteWithOpacity);
                } else {
                    itemView.setBackgroundResource(R.drawable.btn_transparent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
