/*
 * Lists sensor settings as name and value rows. In edit mode each row shows a spinner over its
 * valueList; in view mode it shows the stored value text. Choosing a spinner entry writes the
 * index and the matching string back into the row's Item, and getPositionList collects those
 * indexes in list order. The changeEditMode overloads and changeDimmingModeToBalanced change the
 * mode or data, then rebind the affected rows.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;

import java.util.ArrayList;

public class SensorDetailAdapter extends RecyclerView.Adapter<SensorDetailAdapter.SensorDetailHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, which the adapter then
     * changes in place.
     */
    private ArrayList<Item> mDetailsList = new ArrayList<>();

    private boolean mIsEdit;

    public static class Item {
        /**
         * Index into valueList; value holds the string at that index once a spinner selection is
         * made.
         */
        int selectedPos;
        String name;
        String value;
        String[] valueList;

        public Item(int selectedPos, String name, String value, String[] valueList) {
            this.selectedPos = selectedPos;
            this.name = name;
            this.value = value;
            this.valueList = valueList;
        }
    }

    public SensorDetailAdapter(boolean isEdit, ArrayList<Item> detailsList) {
        this.mDetailsList = detailsList;
        mIsEdit = isEdit;
    }

    public void changeEditMode(boolean isEdit) {
        mIsEdit = isEdit;
        notifyDataSetChanged();
    }

    public void changeEditMode(boolean isEdit, ArrayList<Item> detailsList) {
        mDetailsList = detailsList;
        mIsEdit = isEdit;
        notifyDataSetChanged();
    }

    /**
     * Always targets row 2, so the list needs at least three rows. The existing Item is updated
     * field by field instead of being replaced.
     */
    public void changeDimmingModeToBalanced(Item newBalancedData) {
        Item item = mDetailsList.get(2);
        item.selectedPos = newBalancedData.selectedPos;
        item.value = newBalancedData.value;
        item.valueList = newBalancedData.valueList;
        item.name = newBalancedData.name;
        notifyItemChanged(2);
    }

    /**
     * Returns one index per row, in list order.
     */
    public ArrayList<Integer> getPositionList() {
        ArrayList<Integer> posList = new ArrayList<>();

        for (Item item : mDetailsList) {
            posList.add(item.selectedPos);
        }

        return posList;
    }


    @Override
    public SensorDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SensorDetailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sensor_detail_listitem, parent, false));
    }

    @Override
    public void onBindViewHolder(SensorDetailHolder holder, int position) {
        holder.bindTo(mDetailsList.get(position));
    }

    @Override
    public int getItemCount() {
        return mDetailsList.size();
    }

    class SensorDetailHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvValue;
        private Spinner spinValue;

        public SensorDetailHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.title_textview);
            tvValue = (TextView) itemView.findViewById(R.id.value_textview);
            spinValue = (Spinner) itemView.findViewById(R.id.spin_value);

            // Set once per holder. getAdapterPosition finds the item bound at that moment, and
            // NO_POSITION while the row is being changed skips the write.
            spinValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Item item = mDetailsList.get(pos);

                    item.selectedPos = position;
                    // Keeps value in step with the index, so view mode shows the chosen entry.
                    item.value = item.valueList[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        public void bindTo(Item item) {
            tvName.setText(item.name);
            if (mIsEdit) {
                // A new ArrayAdapter is built on every bind because each row has its own
                // valueList. setSelection runs after setAdapter so that the stored index is
                // applied to the new entries.
                ArrayAdapter spinAdapter = new ArrayAdapter<>(spinValue.getContext(), R.layout.spin_right_item, item.valueList);
                spinAdapter.setDropDownViewResource(R.layout.spin_dropdown_right_item_white);
                spinValue.setAdapter(spinAdapter);

                spinValue.setSelection(item.selectedPos);
                spinValue.setVisibility(View.VISIBLE);
                tvValue.setVisibility(View.GONE);
            } else {
                tvValue.setText(item.value);
                spinValue.setVisibility(View.GONE);
                tvValue.setVisibility(View.VISIBLE);
            }
        }
    }
}
