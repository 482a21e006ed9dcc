/*
 * Adapter delegate that shows each VelnovexWrapper item as a pair of on and off buttons and
 * switches it instantly when one is pressed. isForViewType returns true with no condition, so this
 * delegate claims every position it is asked about. Binding only stores the wrapper in the holder.
 * The shared click handler then routes by button id to instantlyTurnOn or instantlyTurnOff on the
 * wrapper that was last bound.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;
import com.velnovex.blueroots.R;
import com.velnovex.models.VelnovexWrapper;

import java.util.List;

public class OnOffDelegate extends AdapterDelegate<VelnovexWrapper> {

    @Override
    protected boolean isForViewType(@NonNull VelnovexWrapper items, int position) {
        return true;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_on_off, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull VelnovexWrapper velnovexWrapper,
                                    int i,
                                    @NonNull RecyclerView.ViewHolder viewHolder,
                                    @NonNull List<Object> list) {

        ViewHolder vh = (ViewHolder) viewHolder;
        // Recycled holders are rebound here, so clicks act on the item the row currently shows.
        vh.wrapper = velnovexWrapper;
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        VelnovexWrapper wrapper;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.findViewById(R.id.on_button).setOnClickListener(this);
            itemView.findViewById(R.id.off_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both buttons share this handler; any other view id does nothing.
            switch (v.getId()) {
                case R.id.on_button:
                    wrapper.instantlyTurnOn();
                    break;
                case R.id.off_button:
                    wrapper.instantlyTurnOff();
                    break;
            }
        }
    }
}
