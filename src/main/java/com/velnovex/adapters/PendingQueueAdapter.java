/*
 * Lists the objects waiting in a processing queue, one row per ProcessingQueueObject. Each row
 * shows the operation, the status, the object kind and a name. The caller's list is held as given
 * and redrawn on each setQueueItems call. Each bind logs the object's JSON form and decodes its
 * numeric operation code. It also reads the dataObjectType string, which decides what class
 * dataObject is cast to and where its display name comes from.
 */
package com.velnovex.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetails;
import com.velnovex.data.models.ProcessingQueueObject;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.utils.AssociationUtils;

import java.util.ArrayList;

public class PendingQueueAdapter extends RecyclerView.Adapter<PendingQueueAdapter.QueueItemHolder>{

    /**
     * Null until setQueueItems is called, and getItemCount reads its size, so the list must be set
     * before the adapter is attached.
     */
    private ArrayList<ProcessingQueueObject> pendingQueueList;

    public void setQueueItems(ArrayList<ProcessingQueueObject> pendingQueueList) {
        this.pendingQueueList = pendingQueueList;
        notifyDataSetChanged();
    }

    @Override
    public QueueItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QueueItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pending_queue_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull QueueItemHolder holder, int position) {
        holder.setData(pendingQueueList.get(position));
    }

    @Override
    public int getItemCount() {
        return pendingQueueList.size();
    }

    public class QueueItemHolder extends RecyclerView.ViewHolder{

        private TextView tvTypeValue;
        private TextView tvStatus;
        private TextView tvItemType;
        private TextView tvItemName;

        QueueItemHolder(@NonNull View itemView) {
            super(itemView);
            tvTypeValue = itemView.findViewById(R.id.tv_type_value);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvItemType = itemView.findViewById(R.id.tv_item_type);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
        }

        private void setData(ProcessingQueueObject pqo){
            Log.i("Proccessing Queue", pqo.queueObjectType + " details:\n" + pqo.jsonRepresentation());

            // Codes 0 to 3 map to Add, Update, Delete and Move; any other code blanks the label.
            switch (pqo.queueObjectOperationType) {
                case 0:
                    tvTypeValue.setText("Add");
                    break;
                case 1:
                    tvTypeValue.setText("Update");
                    break;
                case 2:
                    tvTypeValue.setText("Delete");
                    break;
                case 3:
                    tvTypeValue.setText("Move");
                    break;
                default:
                    tvTypeValue.setText("");
            }

            // An item that is processed and not processing matches neither branch, so the status
            // keeps whatever text the row already had.
            if (!pqo.isProcessed && !pqo.isProcessing) {
                tvStatus.setText("Pending...");
            } else if (pqo.isProcessing) {
                tvStatus.setText("Processing...");
            }
            // Type names are compared ignoring case, and each name fixes the cast: "device" casts
            // dataObject to Device. An unmatched type leaves both the name and type labels
            // unchanged.
            if (pqo.dataObjectType.equalsIgnoreCase("Group")) {
                Group g = (Group) pqo.dataObject;
                tvItemName.setText(g.getName());
                tvItemType.setText("Group:");
            } else if (pqo.dataObjectType.equalsIgnoreCase("Device")) {
                Device d = (Device) pqo.dataObject;
                tvItemName.setText(d.getName());
                tvItemType.setText("Device:");
            } else if (pqo.dataObjectType.equalsIgnoreCase("ILFavorite")) {
                ILFavorite ilf = (ILFavorite) pqo.dataObject;
                tvItemName.setText(ilf.getDescript());
                tvItemType.setText("Scene:");
            } else if (pqo.dataObjectType.equalsIgnoreCase("ILFavoriteDetails")) {
                ILFavoriteDetails ilfd = (ILFavoriteDetails) pqo.dataObject;
                // Scene details carry only the favorite's object ID, so the name is looked up in
                // the shared configuration. If no favorite matches, the name label is left as it
                // was.
                ILFavorite f = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(ilfd.getFavoriteObjectID());
                if (f != null) {
                    tvItemName.setText(f.getDescript());
                }
                tvItemType.setText("Scene Details:");
            } else if (pqo.dataObjectType.equalsIgnoreCase("ScheduleItem")) {
                ScheduleItem si = (ScheduleItem) pqo.dataObject;
                // Schedules have no name of their own, so the label is derived from the schedule
                // type.
                tvItemName.setText(AssociationUtils.getScheduleNameByType(si.type));
                tvItemType.setText("Schedule:");
            } else if (pqo.dataObjectType.equalsIgnoreCase("DeviceBehavior")) {
                DeviceBehavior db = (DeviceBehavior) pqo.dataObject;
                // A behavior without a schedule item sets only the type label.
                if (null != db.scheduleItem) {
                    tvItemName.setText(AssociationUtils.getScheduleNameByType(db.scheduleItem.type));
                }
                tvItemType.setText("DeviceBehavior:");
            }
        }
    }
}
