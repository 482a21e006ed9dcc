/*
 * Shows media-browser items as rows with a title, a subtitle and artwork, and reports taps to an
 * optional listener. Items arrive one at a time through add and are removed together through
 * clear. Only clear notifies the RecyclerView, so a caller that adds items must trigger the
 * refresh itself.
 */
package com.velnovex.adapters;

import android.media.MediaDescription;
import android.media.browse.MediaBrowser.MediaItem;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerAdapter extends RecyclerView.Adapter<MediaPlayerAdapter.ViewHolder> {
    private OnMediaItemSelectedListener mListener;
    /**
     * The only backing store; adapter positions index straight into it.
     */
    private List<MediaItem> mItems = new ArrayList<>();

    public MediaPlayerAdapter() {
    }

    public void setOnMediaItemSelectedListener(OnMediaItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewHolder = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_media_item, parent, false);
        FontUtil.overrideFonts(parent.getContext(), viewHolder);
        ViewHolder vh = new ViewHolder(viewHolder);
        // Attached once per holder and reads the holder's position at tap time, so a recycled
        // holder reports the item it currently shows.
        viewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of -1 is RecyclerView's no-position value, for a holder with no current
                // position. Returning avoids an out-of-range get.
                if (-1 == vh.getAdapterPosition()) {
                    return;
                }
                // With no listener set, taps are ignored.
                if (mListener != null) {
                    mListener.onMediaItemSelected(mItems.get(vh.getAdapterPosition()));
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaDescription description = mItems.get(position).getDescription();
        holder.titleTextView.setText(description.getTitle());
        CharSequence subTitleText = description.getSubtitle();
        holder.subTitleTextView.setText(subTitleText);
        // Made visible on every bind, even when the subtitle text is null.
        holder.subTitleTextView.setVisibility(View.VISIBLE);
        holder.titleTextView.setGravity(Gravity.BOTTOM);
        // With no icon URI, the bundled music icon is shown. Otherwise Picasso loads the image
        // cropped to 220 by 220 pixels, shows the same icon while loading and on error, and skips
        // the fade-in.
        if(description.getIconUri()==null) {
            holder.imageView.setImageResource(R.drawable.experience_music_icon);
        } else {
            Picasso.get()
                    .load(description.getIconUri())
                    .resize(220, 220)
                    .noFade()
                    .centerCrop()
                    .error(R.drawable.experience_music_icon)
                    .placeholder(R.drawable.experience_music_icon)
                    .into(holder.imageView);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public interface OnMediaItemSelectedListener {
        void onMediaItemSelected(MediaItem mediaItem);
    }

    /**
     * Appends without notifying the view.
     */
    public void add(MediaItem mediaItem) {
        mItems.add(mediaItem);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        AppCompatTextView titleTextView;
        AppCompatTextView subTitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            titleTextView = itemView.findViewById(R.id.title_textview);
            subTitleTextView = itemView.findViewById(R.id.sub_title_textview);
        }

    }
}
