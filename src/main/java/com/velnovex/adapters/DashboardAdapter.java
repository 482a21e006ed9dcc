/*
 * Feeds a dashboard list with gateways, groups and single bulbs, choosing one of three row layouts
 * for each wrapper and binding each row's name, upload marker, status text, enable button and
 * on/off control from shared manager singletons. Row taps, edit taps, enable taps and gateway long
 * presses go to a DashboardListListener. The seek bar instead calls turnOn or turnOff on the
 * wrapper directly and is pulled back to progress 1. Drag reordering swaps entries through onMove
 * during the gesture. onMoved then either gives the moved group a display order between its
 * neighbours or renumbers every group on a background thread, with config fetching paused while
 * updates are sent.
 */
package com.velnovex.adapters;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.State;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.IconUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Holds the only copy of the row data; every holder reads wrapperList by adapter position, so the
 * list and the positions shown must stay in step.
 */
public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned by the adapter: setWrappers copies entries into it rather than keeping the caller's
     * list, and onMove reorders it in place.
     */
    private ArrayList<VelnovexWrapper> wrapperList = new ArrayList<>();
    private DashboardListListener mListener;

    /**
     * Only the listener is kept; row callbacks and reordering call it without a null check, so it
     * should be non-null.
     */
    public DashboardAdapter(DashboardListListener listener, Handler handler) {

        super();

        this.mListener = listener;
    }

    /**
     * Copies the entries instead of keeping the reference, so later changes to the caller's list
     * do not reach the adapter; the whole list is rebound since no per-item diff is made.
     */
    public void setWrappers(ArrayList<VelnovexWrapper> list) {

        wrapperList.clear();
        wrapperList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Linear search by wrapper id that returns the first match, or null when no wrapper has that
     * id, including when the list is empty.
     */
    public VelnovexWrapper getWrapper(int id) {
        for (VelnovexWrapper wrapper : wrapperList) {
            if (wrapper.getId() == id) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Rebinds every row without changing the list, for when wrapped objects changed in place.
     */
    public void updateList() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a gateway group, 2 an ordinary group, and any other value falls through to the
        // bulb row.
        if (viewType == 1) {
            return new GatewayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_gateway, parent, false));
        } else if (viewType == 2) {
            return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_group, parent, false));
        }
        return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Only VelnovexGroup instances get types 1 and 2. Every other wrapper gets 0 and later goes
        // through the VelnovexBulb cast in onBindViewHolder.
        VelnovexWrapper wrapper = wrapperList.get(position);
        if (wrapper instanceof VelnovexGroup) {
            return ((VelnovexGroup) wrapper).isGateway() ? 1 : 2;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type was chosen from the same wrapper in getItemViewType, so each cast
        // matches that wrapper's class as long as the list is unchanged between the two calls.
        if (holder instanceof DeviceHolder) {
            ((DeviceHolder) holder).bindTo((VelnovexBulb) wrapperList.get(position));
        } else if (holder instanceof GatewayHolder) {
            ((GatewayHolder) holder).bindTo((VelnovexGroup) wrapperList.get(position));
        } else if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).bindTo((VelnovexGroup) wrapperList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return wrapperList.size();
    }

    /**
     * Only the in-memory order changes here and the move is animated; display order values are set
     * later in onMoved.
     */
    public void onMove(int from, int to) {
        Collections.swap(wrapperList, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Recomputes display order for the group now at position to; from only serves to skip a drop
     * in place.
     */
    public void onMoved(int from, int to) {
        calculatePosition(from, to);
    }

    /**
     * Picks between setting one value and renumbering all groups. If no group has an order above
     * 500 other than 9999, orders are treated as not yet set and all are renumbered. Otherwise the
     * moved group gets the midpoint of its neighbours, e.g. previous 1100 and next 1200 gives
     * 1150; with no previous row the lower bound is 0, with no next row the upper bound is 9999.
     */
    private void calculatePosition(int from, int to) {

        if (from == to) {
            //No change needed
            return;
        }

        Group currentGroup = (Group) wrapperList.get(to).getWrappedObject();

        boolean shouldResetDisplayOrder = true;

        // Any one order above 500 that is not 9999 is enough to use the midpoint path, so the loop
        // stops at the first such group.
        for (VelnovexWrapper wrapper : wrapperList) {
            Group group = (Group) wrapper.getWrappedObject();

            if (group.getDisplayOrder() != 0 && group.getDisplayOrder() != 9999 && group.getDisplayOrder() > 500) {
                shouldResetDisplayOrder = false;
                break;
            }
        }

        // Groups in the current, already swapped order, which both the renumbering and the
        // neighbour lookup below use.
        ArrayList<Group> groups = new ArrayList<>();
        for (VelnovexWrapper wrapper : wrapperList) {
            groups.add((Group) wrapper.getWrappedObject());
        }

        if (shouldResetDisplayOrder) {
            // Renumbering spaces orders 100 apart from 1000, e.g. the first three non-gateway
            // groups get 1000, 1100 and 1200.
            dispatchGroupUpdateWithDelay(groups, 100);
            return;
        }

        int prevOrder = 0, nextOrder = 9999;

        // A gateway just above counts as 500 whatever its stored order, so a group dropped right
        // below a gateway lands between 500 and the next group.
        if (to != 0) {
            Group prevGroup = groups.get(to - 1);

            if (prevGroup.isGateway()) {
                prevOrder = 500;
            } else {
                prevOrder = prevGroup.getDisplayOrder();
            }
        }

        // At the end of the list nextOrder stays 9999, e.g. a previous order of 1200 gives (1200 +
        // 9999) / 2 = 5599.
        if ((to + 1) < groups.size()) {
            Group nextGroup = groups.get(to + 1);
            nextOrder = nextGroup.getDisplayOrder();
        }

        // Equal neighbours leave no gap to split, so all groups are renumbered 50 apart instead;
        // the check does not apply when either side is still the 0 or 9999 default.
        if (prevOrder != 0 && nextOrder != 9999 && prevOrder == nextOrder) {
            dispatchGroupUpdateWithDelay(groups, 50);
        } else {
            // Integer division rounds down, e.g. 1000 and 1101 give 1050.
            currentGroup.setDisplayOrder((prevOrder + nextOrder) / 2);
        }
    }

    /**
     * Shows progress, then on a new single-thread executor gives each non-gateway group, in list
     * order, the order 1000 + counter * delayTime, sending updateGroup only when
     * setDisplayOrderWithoutUpdate reports a change. Config fetching is stopped before the loop
     * and restarted after it.
     */
    private void dispatchGroupUpdateWithDelay(List<Group> groups, int delayTime) {

        mListener.showProgress();
        Executors.newSingleThreadExecutor().execute(() -> {
            ConfigurationManager.sharedInstance().setStopConfigFetching(true);
            int counter = 0;
            for (Group group : groups) {
                // Gateways keep their order and do not advance counter, so the non-gateway groups
                // take consecutive slots.
                if (group.isGateway()) {
                    continue;
                }

                boolean isGroupUpdated = group.setDisplayOrderWithoutUpdate(1000 + (counter * delayTime));
                if (isGroupUpdated) {
                    ConfigurationManager.sharedInstance().updateGroup(group, null);
                }
                // counter advances even when a group already had its value, so each slot follows
                // list position rather than the number of updates sent.
                counter++;

                // Sleeps one second after every non-gateway group, changed or not, so ten groups
                // keep progress shown for about ten seconds.
                try {
                    //Dirty solution
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached once the loop ends; an interrupted sleep is only printed and the loop
            // carries on.
            ConfigurationManager.sharedInstance().setStopConfigFetching(false);
            mListener.hideProgress();
        });
    }

    /**
     * Callbacks for rows and reordering; showProgress is called on the calling thread, while
     * hideProgress is called from the executor thread.
     */
    public interface DashboardListListener {
        void openGroupDetails(VelnovexGroup group);

        void openDeviceDetails(VelnovexBulb bulb);

        void editWrapper(VelnovexWrapper group);

        /**
         * Both enable buttons in this adapter pass false for shouldFirmwareUpdate.
         */
        void enableDisableDevice(Device device, boolean shouldFirmwareUpdate);
        void enableDisableGroup(Group group, boolean shouldFirmwareUpdate);

        void showProgress();

        void hideProgress();

        void onGatewayLongPress();
    }

    /**
     * Wiring shared by all three row types: a tap opens details, the seek bar switches the
     * wrapper, and the edit icon calls editWrapper. A view the layout lacks is found as null and
     * skipped, but imgUploading is used unchecked in setUploadIcon, so every layout needs it.
     */
    public abstract class DashboardHolder extends RecyclerView.ViewHolder {
        protected ImageView imgEdit, imgUploading;

        public DashboardHolder(View itemView) {
            super(itemView);

            imgUploading = itemView.findViewById(R.id.img_upload_icon);

            itemView.setOnClickListener(v -> {

                // A holder being removed or not yet laid out has no position, and indexing
                // wrapperList with it would throw.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                // Gateways are VelnovexGroup instances too, so tapping a gateway row also opens
                // group details.
                VelnovexWrapper wrapper = wrapperList.get(getAdapterPosition());
                if (wrapper instanceof VelnovexGroup) {
                    mListener.openGroupDetails((VelnovexGroup) wrapper);
                } else if (wrapper instanceof VelnovexBulb) {
                    mListener.openDeviceDetails((VelnovexBulb) wrapper);
                }
            });

            SeekBar seekbar = itemView.findViewById(R.id.seekbar);
            if (seekbar != null) {
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Progress 1 is the resting value: on release at any other value the thumb
                        // is reset after 200 ms, even when the holder has no position.
                        if (seekBar.getProgress() != 1) {
                            seekBar.postDelayed(() -> {
                                seekBar.setProgress(1);
                            }, 200);
                        }

                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }

                        VelnovexWrapper wrapper = wrapperList.get(getAdapterPosition());
                        // Progress is read before the delayed reset runs, so 0 turns the wrapper
                        // off and any other value except 1 turns it on.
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

            // DeviceHolder and GroupHolder call imgEdit without a null check, so their layouts
            // must contain it.
            imgEdit = itemView.findViewById(R.id.img_edit);

            if (imgEdit != null) {
                imgEdit.setOnClickListener(v -> {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    mListener.editWrapper(wrapperList.get(getAdapterPosition()));
                });
            }
        }

        /**
         * A null or empty uid shows the upload icon; any other uid hides it.
         */
        protected void setUploadIcon(String uid) {
            if (uid == null || TextUtils.isEmpty(uid)) {
                imgUploading.setVisibility(View.VISIBLE);
            } else {
                imgUploading.setVisibility(View.GONE);
            }
        }

        /**
         * Colour follows isConnected alone, independent of the text, which lets a gateway show
         * Authenticating… in the connected colour.
         */
        protected void setGatewayStatusText(TextView tvStatus, boolean isConnected, String status) {
            if (isConnected) {
                tvStatus.setTextColor(tvStatus.getResources().getColor(R.color.colorSky, null));
            } else {
                tvStatus.setTextColor(tvStatus.getResources().getColor(R.color.colorMaroon, null));
            }
            tvStatus.setText(status);
        }

        /**
         * BLE mode takes precedence over socket state; with neither, the sqs drawable is shown.
         */
        protected void setGatewayModeIcon(ImageView imgMode) {
            if (VelnovexApp.sharedInstance().isBleModeOn()) {
                imgMode.setImageResource(R.drawable.bluetooth);
            } else {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    imgMode.setImageResource(R.drawable.socket);
                } else {
                    imgMode.setImageResource(R.drawable.sqs);
                }
            }
        }

        /**
         * Bulb rows pass true and group rows false, so only bulb rows get the status background
         * drawable.
         */
        protected void setStatusText(TextView tvStatus, boolean isOn, boolean shouldShowBackground) {
            if (isOn) {
                tvStatus.setText("ONLINE");
                tvStatus.setTextColor(tvStatus.getResources().getColor(R.color.colorSky, null));
                if (shouldShowBackground) {
                    tvStatus.setBackgroundResource(R.drawable.bg_status_online);
                }
            } else {
                tvStatus.setTextColor(tvStatus.getResources().getColor(R.color.colorMaroon, null));
                tvStatus.setText("OFFLINE");
                if (shouldShowBackground) {
                    tvStatus.setBackgroundResource(R.drawable.bg_status_offline);
                }
            }
        }

        /**
         * True only when BLE is not in use and a loaded configuration enables bidirectional mode;
         * a null configuration gives false.
         */
        protected boolean isBidiSupported() {
            return !SocketManager.sharedManager().shouldUseBle()
                    && ConfigurationManager.sharedInstance().configuration != null
                    && ConfigurationManager.sharedInstance().configuration.getIsBidirectionalEnabled();
        }

        /**
         * Null devices and devices whose isMr16 is true count as unsupported.
         */
        public boolean isDeviceBidiSupported(Device device) {
            return device != null && !device.isMr16();
        }

        /**
         * True as soon as one non-deleted device is not Mr16; a group with no non-deleted devices
         * gives false.
         */
        public boolean isGroupBidiSupported(Group group) {
            for (Device device : group.nonDeletedDevices()) {
                if (!device.isMr16()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Bulb row; the enable button sends the wrapped Device for the row's current position.
     */
    public class DeviceHolder extends DashboardHolder {
        private final ImageView imgIcon;
        private final TextView tvFirmwareVersion;
        private final TextView tvDeviceName;
        private final FrameLayout flSwitch;
        private final TextView tvConnecting;
        private final TextView tvDebugLabel;
        private final Button btnEnable;
        private final TextView tvStatus;

        public DeviceHolder(View itemView) {
            super(itemView);

            btnEnable = itemView.findViewById(R.id.btn_enable);
            imgIcon = itemView.findViewById(R.id.img_device_icon);
            tvFirmwareVersion = itemView.findViewById(R.id.tv_firmware_version);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            flSwitch = itemView.findViewById(R.id.fl_on_off);
            tvConnecting = itemView.findViewById(R.id.tv_connecting);
            tvDebugLabel = itemView.findViewById(R.id.tv_debug_label);
            tvStatus = itemView.findViewById(R.id.tv_status);

            btnEnable.setOnClickListener(view -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.enableDisableDevice((Device) wrapperList.get(getAdapterPosition()).getWrappedObject(), false);
                }
            });
        }

        public void bindTo(VelnovexBulb device) {
            Device d = (Device) device.getWrappedObject();
            // Firmware number shown as uppercase hex, e.g. 26 becomes Firmware 0x1A.
            tvFirmwareVersion.setText(String.format("Firmware 0x%X", d.getCurrentFirmwareNumber()));
            tvDeviceName.setText(device.getName());
            imgIcon.setImageResource(IconUtil.getOnBulbIconSmall((Device) device.getWrappedObject()));

            setUploadIcon(device.getUid());

            // Status is shown only when both the global and the device check pass and a state
            // exists for the device UID; otherwise it is hidden.
            if (isBidiSupported() && isDeviceBidiSupported((Device) device.getWrappedObject())) {
                State state = ConfigurationManager.sharedInstance().getDeviceStateByUid(d.getUID());

                if (state == null) {
                    tvStatus.setVisibility(View.GONE);
                } else {
                    tvStatus.setVisibility(View.VISIBLE);
                    setStatusText(tvStatus, state.isOn, true);
                }
            } else {
                tvStatus.setVisibility(View.GONE);
            }

            tvDebugLabel.setText(BulbManager.sharedInstance().getDebugLabel((Device) device.getWrappedObject()));

            // Both branches set every colour, alpha and visibility, since a recycled holder keeps
            // whatever the previous row set.
            if (((Device) device.getWrappedObject()).isDisabled()) {
                btnEnable.setVisibility(View.VISIBLE);
                imgEdit.setVisibility(View.GONE);

                int color = ContextCompat.getColor(imgEdit.getContext(), R.color.disabledStateColor);
                imgIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                tvDebugLabel.setTextColor(color);
                tvFirmwareVersion.setTextColor(color);
                tvDeviceName.setTextColor(color);
                tvStatus.setAlpha(0.5f);

                flSwitch.setVisibility(View.INVISIBLE);
                tvConnecting.setVisibility(View.INVISIBLE);
            } else {
                imgEdit.setVisibility(View.VISIBLE);
                btnEnable.setVisibility(View.GONE);

                int color = ContextCompat.getColor(imgEdit.getContext(), R.color.white);
                imgIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                tvDebugLabel.setTextColor(color);
                tvFirmwareVersion.setTextColor(color);
                tvDeviceName.setTextColor(color);
                tvStatus.setAlpha(1f);

                // A device with no controls shows neither switch nor connecting label; otherwise
                // the switch needs socket mode or at least one connected device, and until then
                // the connecting label takes its place.
                if (device.isNotSupportingAnyControls()) {
                    tvConnecting.setVisibility(View.INVISIBLE);
                    flSwitch.setVisibility(View.INVISIBLE);
                } else if (BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                    flSwitch.setVisibility(View.VISIBLE);
                    tvConnecting.setVisibility(View.GONE);
                } else {
                    tvConnecting.setVisibility(View.VISIBLE);
                    flSwitch.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Group row; the enable button sends the wrapped Group for the row's current position.
     */
    public class GroupHolder extends DashboardHolder {
        private final TextView tvStatus;
        private final TextView tvStatusLbl;
        private final TextView tvGroupName;
        private final TextView tvDeviceCount;
        private final FrameLayout flSwitch;
        private final TextView tvConnecting;
        private final Button btnEnable;

        public GroupHolder(View itemView) {
            super(itemView);

            tvStatus = itemView.findViewById(R.id.tv_status);
            tvStatusLbl = itemView.findViewById(R.id.tv_status_label);
            tvGroupName = itemView.findViewById(R.id.tv_group_name);
            tvDeviceCount = itemView.findViewById(R.id.tv_device_count);
            flSwitch = itemView.findViewById(R.id.fl_on_off);
            tvConnecting = itemView.findViewById(R.id.tv_connecting);
            btnEnable = itemView.findViewById(R.id.btn_enable);

            btnEnable.setOnClickListener(view -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.enableDisableGroup((Group) wrapperList.get(getAdapterPosition()).getWrappedObject(), false);
                }
            });
        }

        public void bindTo(VelnovexGroup velnovexGroup) {
            // Counts non-deleted devices for the plural string, e.g. 1 picks the singular form and
            // is also inserted as the number.
            int devicesCount = ((Group) velnovexGroup.getWrappedObject()).nonDeletedDevices().size();

            tvGroupName.setText(velnovexGroup.getName());
            tvDeviceCount.setText(tvDeviceCount.getResources().getQuantityString(R.plurals.device_str, devicesCount, devicesCount));

            setUploadIcon(velnovexGroup.getUid());

            // Status needs bidirectional support, at least one bulb, one non-Mr16 device and a
            // loaded states list; INVISIBLE keeps the space the views take in the layout.
            if (isBidiSupported() && velnovexGroup.getVelnovexBulbs().size() != 0 && isGroupBidiSupported((Group) velnovexGroup.getWrappedObject()) && ConfigurationManager.sharedInstance().isStatesListAvailable()) {

                tvStatus.setVisibility(View.VISIBLE);
                tvStatusLbl.setVisibility(View.VISIBLE);
                setStatusText(tvStatus, velnovexGroup.isOn(), false);
            } else {
                tvStatus.setVisibility(View.INVISIBLE);
                tvStatusLbl.setVisibility(View.INVISIBLE);
            }

            if (((Group) velnovexGroup.getWrappedObject()).isDisabled()) {
                imgEdit.setVisibility(View.INVISIBLE);
                btnEnable.setVisibility(View.VISIBLE);

                int color = ContextCompat.getColor(imgEdit.getContext(), R.color.disabledStateColor);
                tvGroupName.setTextColor(color);
                tvDeviceCount.setTextColor(color);

                flSwitch.setVisibility(View.INVISIBLE);
                tvConnecting.setVisibility(View.INVISIBLE);
                tvStatus.setAlpha(0.5f);
                tvStatusLbl.setAlpha(0.5f);
            } else {
                imgEdit.setVisibility(View.VISIBLE);
                btnEnable.setVisibility(View.GONE);

                int color = ContextCompat.getColor(imgEdit.getContext(), R.color.white);
                tvGroupName.setTextColor(color);
                tvDeviceCount.setTextColor(color);
                tvStatus.setAlpha(1f);
                tvStatusLbl.setAlpha(1f);

                // Same connectivity rule as bulb rows, but an empty group or one without controls
                // shows neither switch nor connecting label.
                if (BulbManager.sharedInstance().isUsingSocket() || BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                    if (velnovexGroup.getVelnovexBulbs().isEmpty() || velnovexGroup.isGroupNotSupportingAnyControls()) {
                        flSwitch.setVisibility(View.INVISIBLE);
                    } else {
                        flSwitch.setVisibility(View.VISIBLE);
                    }
                    tvConnecting.setVisibility(View.GONE);
                } else {
                    if (velnovexGroup.getVelnovexBulbs().isEmpty() || velnovexGroup.isGroupNotSupportingAnyControls()) {
                        tvConnecting.setVisibility(View.GONE);
                    } else {
                        tvConnecting.setVisibility(View.VISIBLE);
                    }
                    flSwitch.setVisibility(View.INVISIBLE);
                }

                // Overrides the edit visibility set above, hiding it whenever isUserApp is true.
                if (!VelnovexApp.sharedInstance().isUserApp()) {
                    imgEdit.setVisibility(View.VISIBLE);
                } else {
                    imgEdit.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Gateway row; a long press goes to onGatewayLongPress, a tap goes through the shared click
     * listener.
     */
    public class GatewayHolder extends DashboardHolder implements View.OnLongClickListener {
        private final ImageView imgMode;
        private final TextView tvStatus;
        private final TextView tvGatewayName;
        private final ProgressBar progressStatus;

        public GatewayHolder(View itemView) {
            super(itemView);

            itemView.setOnLongClickListener(this);
            imgMode = itemView.findViewById(R.id.img_mode);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvGatewayName = itemView.findViewById(R.id.tv_gateway_name);
            progressStatus = itemView.findViewById(R.id.progress_status);
        }

        public void bindTo(VelnovexGroup velnovexGroup) {
            tvGatewayName.setText(velnovexGroup.getName());
            setUploadIcon(velnovexGroup.getUid());

            // The Boolean may be null, which the first branch below shows as a spinner in place of
            // the status text.
            Boolean status = SocketManager.sharedManager().getGatewayStatus();
            Group group = (Group) velnovexGroup.getWrappedObject();

            // Time the gateway was added, looked up by the first non-deleted device's MAC address;
            // stays 0 when the group has no such device.
            long macId = 0;

            if (group.nonDeletedDevices().size() > 0) {
                Device device = group.nonDeletedDevices().get(0);
                macId = VelnovexApp.sharedInstance().getGatewayAddedTimeInMillis(device.macAddressString());
            }


            // Within two minutes (120000 ms) of being added a gateway never shows OFFLINE: it
            // reads ONLINE once status is true, otherwise Authenticating…, both in the connected
            // colour, e.g. added 90 s ago with status false shows Authenticating….
            if (macId == 0 || System.currentTimeMillis() - macId >= 2 * 60 * 1000) { //2 mins from starts
                if (status == null) {
                    progressStatus.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                } else {
                    progressStatus.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.VISIBLE);
                    setGatewayStatusText(tvStatus, status, status ? "ONLINE" : "OFFLINE");
                }
            } else {
                if (status != null && status) {
                    setGatewayStatusText(tvStatus, true, "ONLINE");
                } else {
                    setGatewayStatusText(tvStatus, true, "Authenticating…");
                }
            }

            setGatewayModeIcon(imgMode);
        }

        /**
         * Returning false marks the long press as not consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mListener != null) {
                mListener.onGatewayLongPress();
            }
            return false;
        }
    }
}
