/*
 * Shows group wrappers as dashboard rows, either as virtual groups with a subgroup count and an
 * on/off control or as subgroups with a device count. Each row has a seek bar that snaps back to
 * its middle value after a release and turns the wrapper off or on, plus an edit icon that goes to
 * the listener. Drag reordering uses onMove to swap rows step by step during the drag and onMoved
 * once at the end. onMoved either gives the dropped group a display order midway between its
 * neighbours or renumbers every non-gateway group on a background thread, with config fetching
 * paused while it runs.
 */
package com.velnovex.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * All rows share the one view type given at construction: 0 inflates the virtual-group layout, any
 * other value the subgroup layout. Every item is cast to VelnovexGroup when bound.
 */
public class VirtualGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<VelnovexWrapper> wrapperList;
    private int mType;
    private VirtualGroupListener mListener;

    public VirtualGroupAdapter(int type, VirtualGroupListener listener) {
        wrapperList = new ArrayList<>();
        this.mType = type;
        this.mListener=listener;

    }

    /**
     * Clears and refills the adapter's own list, so later changes to the caller's list do not
     * alter the rows.
     */
    public void setWrappers(ArrayList<VelnovexWrapper> wrapp) {
        wrapperList.clear();
        wrapperList.addAll(wrapp);
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first wrapper with a matching id, or null when none matches.
     */
    public VelnovexWrapper getWrapper(int id){
        for(VelnovexWrapper wrapper: wrapperList){
            if(wrapper.getId() == id){
                return wrapper;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new VirtualGroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_virtual_group, parent, false));
        } else {
            return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_subgroup, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VirtualGroupHolder) {
            ((VirtualGroupHolder) holder).bindTo((VelnovexGroup) wrapperList.get(position));
        }
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).bindTo((VelnovexGroup) wrapperList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return wrapperList.size();
    }

    public abstract class DashboardHolder extends RecyclerView.ViewHolder {
        protected ImageView imgEdit;
        protected ImageView imgUploading;

        public DashboardHolder(View itemView) {
            super(itemView);
            imgUploading=itemView.findViewById(R.id.img_upload_icon);
            // Base row tap. VirtualGroupHolder replaces this listener with its own, since a view
            // holds only one click listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView's no-position value, seen when the holder has been
                    // removed or not yet laid out. Indexing the list with it would throw.
                    if (getAdapterPosition() == -1) return;
                    VelnovexWrapper wrapper = wrapperList.get(getAdapterPosition());
                }
            });
            SeekBar seekBar = itemView.findViewById(R.id.seekbar);
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // Progress 1 is the resting value. After a release at any other value the
                        // bar is set back to 1 after 200 ms, but the check below still reads the
                        // released value because the reset has not run yet. For example, a release
                        // at 0 calls turnOff, and a release at 2 calls turnOn; both then snap back
                        // to 1.
                        if (seekBar.getProgress() != 1) {
                            seekBar.postDelayed(()->seekBar.setProgress(1),200);
                        }
                        // Placed after the reset is scheduled, so the bar snaps back even when the
                        // row no longer has a position.
                        if (getAdapterPosition() == -1) return;
                        VelnovexWrapper wrapper = wrapperList.get(getAdapterPosition());
                        if (seekBar.getProgress() != 1) {
                            if (seekBar.getProgress() == 0) {
                                wrapper.turnOff();
                            } else {
                                wrapper.turnOn();
                            }
                        }

                    }
                });
            }
            imgEdit = itemView.findViewById(R.id.img_edit);
            if (imgEdit != null) {
                imgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == -1) return;
                        mListener.editWrapper(wrapperList.get(getAdapterPosition()));
                    }
                });
            }
        }

        /**
         * A null or empty uid shows the upload icon; any other uid hides it.
         */
        protected void setUploadIcon(String uid){
            if(uid==null||TextUtils.isEmpty(uid)){
                imgUploading.setVisibility(View.VISIBLE);
            }else{
                imgUploading.setVisibility(View.GONE);
            }
        }
    }

    public class VirtualGroupHolder extends DashboardHolder {
        private final TextView tvGroupName;
        private final TextView tvGroupCount;
        private final FrameLayout flSwitch;
        private final TextView tvConnecting;

        public VirtualGroupHolder(View itemView) {
            super(itemView);
            tvGroupName = itemView.findViewById(R.id.tv_name);
            tvGroupCount = itemView.findViewById(R.id.tv_count);
            flSwitch = itemView.findViewById(R.id.fl_on_off);
            tvConnecting=itemView.findViewById(R.id.tv_connecting);
            // Row taps on virtual groups open the group details through the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == -1) return;
                    mListener.openGroupDetails(((VelnovexGroup) wrapperList.get(getAdapterPosition())));
                }
            });
        }

        public void bindTo(VelnovexGroup group) {
            // Virtual groups report their subgroup count, while GroupHolder counts non-deleted
            // devices instead.
            int deviceCount = ((Group) group.getWrappedObject()).getSubGroupCount();
            tvGroupCount.setText(tvGroupCount.getResources().getQuantityString(R.plurals.groups_str, deviceCount, deviceCount));
            tvGroupName.setText(group.getName());
            setUploadIcon(group.getUid());
            // The connecting label replaces the switch only when neither a socket nor at least one
            // connected device is available. INVISIBLE keeps the switch's space in the layout, so
            // the row does not change size.
            if(!BulbManager.sharedInstance().isUsingSocket() && !BulbManager.sharedInstance().isAtleastOneDeviceConnected()){
                tvConnecting.setVisibility(View.VISIBLE);
                flSwitch.setVisibility(View.INVISIBLE);
            }else {
                flSwitch.setVisibility(View.VISIBLE);
                tvConnecting.setVisibility(View.GONE);
            }
        }
    }

    public class GroupHolder extends DashboardHolder {
        private final TextView tvGroupName;
        private final TextView tvDeviceCount;

        public GroupHolder(View itemView) {
            super(itemView);
            tvGroupName = itemView.findViewById(R.id.tv_name);
            tvDeviceCount = itemView.findViewById(R.id.tv_count);
        }

        public void bindTo(VelnovexGroup group) {
            int deviceCount = ((Group) group.getWrappedObject()).nonDeletedDevices().size();
            tvDeviceCount.setText(tvDeviceCount.getResources().getQuantityString(R.plurals.device_str, deviceCount, deviceCount));
            tvGroupName.setText(group.getName());
            setUploadIcon(group.getUid());
        }
    }

    /**
     * showProgress and hideProgress bracket the background renumbering in
     * dispatchGroupUpdateWithDelay.
     */
    public interface VirtualGroupListener {
        void openGroupDetails(VelnovexGroup group);

        void showProgress();

        void hideProgress();

        void editWrapper(VelnovexWrapper wrapper);
    }

    /**
     * Called for each step of a drag, so a row dragged three places causes three adjacent swaps.
     */
    public void onMove(int fromPosition, int toPosition) {
        Collections.swap(wrapperList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Expected once when the drag ends, with the start and final positions. By then onMove has
     * already put the dragged wrapper at toPosition.
     */
    public void onMoved(int fromPosition, int toPosition) {
        calculatePosition(fromPosition, toPosition);
    }

    /**
     * The group now at toPosition is the dragged one. If no group has an order above 500 other
     * than 0 or 9999, there are no usable gaps, so every group is renumbered. Otherwise the
     * previous neighbour gives the lower bound (0 at the top, 500 after a gateway) and the next
     * neighbour the upper bound (9999 at the end), and the dragged group takes their midpoint. For
     * example, neighbours 1000 and 1100 give 1050, and a drop at the top above 1100 gives 550.
     * Equal non-edge neighbours leave no room, so that case renumbers with a step of 50.
     */
    private void calculatePosition(int fromPosition, int toPosition){
        if (fromPosition == toPosition) {
            return;
        }
        Group fromGroup = (Group) wrapperList.get(toPosition).getWrappedObject();
        boolean needRedistribution=true;
        for (VelnovexWrapper wrapper : wrapperList) {
            Group g = (Group) (wrapper.getWrappedObject());
            if (g.getDisplayOrder() != 0 && g.getDisplayOrder() != 9999 && g.getDisplayOrder() > 500) {
                needRedistribution = false;
                break;
            }
        }
        List<Group> groupsList=new ArrayList<>();
        for(VelnovexWrapper wrapper:wrapperList){
            groupsList.add((Group) wrapper.getWrappedObject());
        }
        if (needRedistribution){
            dispatchGroupUpdateWithDelay(groupsList,100);
            return;
        }
        int fromOrder,toOrder;
        if(toPosition == 0){
            fromOrder=0;
        }else{
            Group group=groupsList.get(toPosition-1);
            if(group.isGateway()){
                fromOrder=500;
            }else {
                fromOrder=group.getDisplayOrder();
            }
        }
        if(toPosition+1<groupsList.size()){
            toOrder=groupsList.get(toPosition+1).getDisplayOrder();
        }else{
            toOrder=9999;
        }
        if(fromOrder==0||toOrder==9999||fromOrder!=toOrder){
            fromGroup.setDisplayOrder((fromOrder + toOrder) / 2);
        }else{
            dispatchGroupUpdateWithDelay(groupsList,50);
        }
    }

    /**
     * Runs on a new single-thread executor. Only non-gateway groups are numbered, as 1000 +
     * i*delayBetween with i counting just those groups, so a step of 100 gives 1000, 1100, 1200.
     * delayBetween is the spacing between orders; the pause between groups is a fixed one-second
     * sleep. updateVirtualGroup runs only when setDisplayOrderWithoutUpdate returns true.
     * hideProgress is called on the executor thread, after fetching is turned back on.
     */
    private void dispatchGroupUpdateWithDelay(List<Group> list,int delayBetween){
        mListener.showProgress();
        Executors.newSingleThreadExecutor()
                .execute(()->{
                    ConfigurationManager.sharedInstance().setStopConfigFetching(true);
                    int i=0;
                    for (Group group : list){
                        if (!group.isGateway()) {
                            if(group.setDisplayOrderWithoutUpdate(i*delayBetween+1000)){
                                ConfigurationManager.sharedInstance().updateVirtualGroup(group,null);
                            }
                            i++;
                            try{
                                // An interrupt only prints the stack trace, and the loop goes on
                                // with the next group.
                                Thread.sleep(1000);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }
                        }

                }
                ConfigurationManager.sharedInstance().setStopConfigFetching(false);
                    mListener.hideProgress();
                });
    }
}
