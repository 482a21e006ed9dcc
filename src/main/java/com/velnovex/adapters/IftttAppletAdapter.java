/*
 * Shows IFTTT applets in a RecyclerView, one row each with a name, a description, a service icon
 * and action buttons. addApplets replaces the backing list and redraws all rows. bind picks the
 * row's icon and background color from the applet's services and user status, and updateUserStatus
 * sets the button labels. Button clicks read the applet at the holder's current position and call
 * one of the listener methods, chosen by the same status strings, so each label matches its
 * action.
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
import com.velnovex.data.models.IftttApplet;
import com.velnovex.data.models.IftttService;
import com.velnovex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class IftttAppletAdapter extends RecyclerView.Adapter<IftttAppletAdapter.IftttAppletHolder>{

    private ArrayList<IftttApplet> iftttApplets = new ArrayList<>();
    /**
     * Called without a null check in the click handlers, so the adapter needs a non-null listener.
     */
    private IftttAppletsInteractListener mListener;

    public IftttAppletAdapter(IftttAppletsInteractListener listener){
        mListener = listener;
    }


    /**
     * A null list is ignored and the current rows stay; any other list, even an empty one,
     * replaces every row.
     */
    public void addApplets(List<IftttApplet> list){
        if(list != null){
            iftttApplets.clear();
            iftttApplets.addAll(list);
            notifyDataSetChanged();
        }
    }


    @NonNull
    @Override
    public IftttAppletHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new IftttAppletHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_ifttt_applet,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull IftttAppletHolder holder, int position) {
        holder.bind(iftttApplets.get(position));
    }





    @Override
    public int getItemCount() {
        return iftttApplets.size();
    }



    public class IftttAppletHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_service)
        ImageView imgService;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_description)
        TextView tvDescription;
        @BindView(R.id.tv_activate)
        TextView tvActivate;
        @BindView(R.id.tv_deactivate)
        TextView tvDeactivate;

        public IftttAppletHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);

            // Set once per holder, so the applet is looked up by adapter position at click time
            // rather than captured at bind. NO_POSITION means the row is being removed or not yet
            // laid out, and the click is ignored.
            tvActivate.setOnClickListener(view -> {
                if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                IftttApplet applet = iftttApplets.get(getAdapterPosition());
                // Status "enabled" leads to a disable request, "disabled" to an enable request,
                // and anything else, null included, to activation, matching the Disable, Enable
                // and Activate labels.
                if("enabled".equals(applet.getUserStatus())){
                    mListener.onclickDisable(applet);
                }else if("disabled".equals(applet.getUserStatus())){
                    mListener.onclickEnable(applet);
                }else {
                    mListener.onClickActivate(applet);
                }

            });

            // Visible only for enabled applets, where it reads Configure; it calls the same
            // activation callback.
            tvDeactivate.setOnClickListener(view -> {
                if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                IftttApplet applet = iftttApplets.get(getAdapterPosition());
                mListener.onClickActivate(applet);
            });

        }

        public void bind(IftttApplet applet) {

            List<IftttService> iftttServiceList = applet.getServices();

            IftttService iftttService = null;

            if(iftttServiceList != null){
                // The loop never breaks, so the last service whose isMeshtekService is false wins:
                // with services A, B and C where only B returns true, C is used.
                for(IftttService service : iftttServiceList){
                    if(!service.isMeshtekService()){
                        iftttService  = service;
                    }
                }
            }

            tvName.setText(applet.getName());
            tvDescription.setText(applet.getDescription());

            if(iftttService != null) {
                imgService.setVisibility(View.VISIBLE);

                // A disabled applet gets the monochrome icon on grey at alpha 128, about half
                // opacity; any other status gets the color icon on the brand color at full
                // opacity.
                if("disabled".equals(applet.getUserStatus())){
                    Picasso.get().load(Uri.parse(iftttService.getMonochromeIconUrl())).into(imgService);
                    itemView.setBackground(generateBackground(tvName.getContext(), "#AAAAAA",128));
                }else {
                    Picasso.get().load(Uri.parse(iftttService.getColorIconUrl())).into(imgService);

                    // Color.parseColor throws IllegalArgumentException for a string that is
                    // neither a hex color starting with # nor a color name it knows.
                    itemView.setBackground(generateBackground(tvName.getContext(), iftttService.getBrandColor(),255));

                }

            }else {
                imgService.setVisibility(View.GONE);
                itemView.setBackground(generateBackground(tvName.getContext(),"#000000",255));
            }

            updateUserStatus(applet);

        }

        private void updateUserStatus(IftttApplet applet){
            // Checked first because a switch on a null String throws NullPointerException; a null
            // status is then shown the same way as never_enabled.
            if(applet.getUserStatus() != null) {
                switch (applet.getUserStatus()) {
                    case "enabled":
                        tvActivate.setVisibility(View.VISIBLE);
                        tvActivate.setText("Disable");
                        tvDeactivate.setVisibility(View.VISIBLE);
                        tvDeactivate.setText("Configure");
                        break;
                    case "disabled":
                        tvActivate.setVisibility(View.VISIBLE);
                        tvActivate.setText("Enable");
                        tvDeactivate.setVisibility(View.GONE);
                        break;
                    case "never_enabled":
                    default:
                        tvActivate.setVisibility(View.VISIBLE);
                        tvActivate.setText("Activate");
                        tvDeactivate.setVisibility(View.GONE);
                        break;
                }

            }else {
                tvActivate.setVisibility(View.VISIBLE);
                tvActivate.setText("Activate");
                tvDeactivate.setVisibility(View.GONE);
            }
        }

        /**
         * trans is an alpha from 0 to 255 applied to the whole drawable; the corners are rounded
         * by 10 dp, converted to pixels for this context.
         */
        private GradientDrawable generateBackground(Context context, String colorHex, int trans){
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(colorHex));
            drawable.setAlpha(trans);
            drawable.setCornerRadius(UiUtils.dpToPix(10,context));
            return drawable;
        }
    }



    public interface IftttAppletsInteractListener{
        void onClickActivate(IftttApplet iftttApplet);
        void onclickEnable(IftttApplet iftttApplet);
        void onclickDisable(IftttApplet iftttApplet);
    }
}
