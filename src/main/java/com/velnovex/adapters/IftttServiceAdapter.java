/*
 * Lists IFTTT services as rounded, brand-colored tiles, each with a remote icon and the service
 * name. addServices replaces the whole list, bind fills each row, and a tap passes the tapped
 * service to the listener given at construction.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.IftttService;
import com.velnovex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class IftttServiceAdapter extends RecyclerView.Adapter<IftttServiceAdapter.IftttServiceHolder> {

    /**
     * The rows shown; only addServices changes it, and the click handler reads it by adapter
     * position.
     */
    private ArrayList<IftttService> iftttServices = new ArrayList<>();
    private IftttServiceInteractListener mListener;

    public interface IftttServiceInteractListener {
        void onClickService(IftttService service);
    }

    public IftttServiceAdapter(IftttServiceInteractListener listener) {
        mListener = listener;
    }

    public void addServices(List<IftttService> serviceList) {
        // A null list is ignored and keeps the current rows; any other list, including an empty
        // one, replaces them.
        if (serviceList != null) {
            iftttServices.clear();
            iftttServices.addAll(serviceList);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public IftttServiceAdapter.IftttServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.layout_listitem_iftttt_service, parent, false);
        return new IftttServiceHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull IftttServiceAdapter.IftttServiceHolder holder, int position) {
        holder.bind(iftttServices.get(position));
    }

    @Override
    public int getItemCount() {
        return iftttServices.size();
    }

    /**
     * An inner (non-static) class, so the click handler can reach the adapter's listener and list
     * directly.
     */
    public class IftttServiceHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_service)
        ImageView imgService;

        @BindView(R.id.tv_name)
        TextView tvService;

        public IftttServiceHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the @BindView fields; they stay null until this runs, so it must come before
            // any use of imgService or tvService.
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(v -> {
                // The position is NO_POSITION while the row is being removed or laid out, so such
                // taps are dropped instead of reading a wrong index.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                mListener.onClickService(iftttServices.get(getAdapterPosition()));
            });
        }

        public void bind(IftttService iftttService) {
            // The icon is fetched asynchronously by Picasso and fills imgService when it arrives.
            Picasso.get().load(Uri.parse(iftttService.getColorIconUrl())).into(imgService);

            tvService.setText(iftttService.getServiceName());

            // A new background is built on every bind, so recycled rows take the current service's
            // color.
            itemView.setBackground(generateBackground(tvService.getContext(), iftttService.getBrandColor()));
        }

        private GradientDrawable generateBackground(Context context, String colorHex) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Color.parseColor throws IllegalArgumentException for text it cannot read as a color,
            // so the brand color must be a valid color string.
            gradientDrawable.setColor(Color.parseColor(colorHex));
            // The 15dp radius is converted to pixels for the device's screen density.
            gradientDrawable.setCornerRadius(UiUtils.dpToPix(15, context));
            return gradientDrawable;
        }
    }
}
