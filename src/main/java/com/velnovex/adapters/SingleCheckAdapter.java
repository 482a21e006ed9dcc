/*
 * Lists strings as radio buttons with at most one row checked, tracked by a single selected
 * position rather than by the buttons themselves. Tapping a row stores its position and redraws
 * every row, so the previously checked button is unchecked when it is rebound.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleCheckAdapter extends RecyclerView.Adapter<SingleCheckAdapter.CheckboxSelectionHolder> {

    private List<String> dataList = new ArrayList<>();

    /**
     * -1 means nothing is selected; onBindViewHolder checks a row only when its position equals
     * this value.
     */
    private int selectedPos = -1;


    /**
     * Appends to the existing rows without clearing them and leaves the selection unchanged.
     */
    public void setData(List<String> groupList) {
        this.dataList.addAll(groupList);
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows and sets the selection; a value outside 0..size-1 leaves every row
     * unchecked.
     */
    public void setData(List<String> groupList, int selectedGroup) {
        this.dataList.clear();
        this.dataList.addAll(groupList);
        selectedPos = selectedGroup;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPos;
    }



    @NonNull
    @Override
    public CheckboxSelectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
        FontUtil.overrideFonts(parent.getContext(), v);
        return new CheckboxSelectionHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckboxSelectionHolder holder, int position) {
        holder.bindTo(dataList.get(position), position == selectedPos);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void selectItem(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }


    /**
     * An inner, non-static class, so its click listener can write the adapter's selectedPos.
     */
    class CheckboxSelectionHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private AppCompatRadioButton groupRadioButton;

        CheckboxSelectionHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            groupRadioButton = rootView.findViewById(R.id.group_name_radiobutton);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns NO_POSITION (-1) while the row is changing, which
                    // clears the selection.
                    selectedPos = getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }


        void bindTo(String Text, boolean checked) {
            groupRadioButton.setText(Text);
            groupRadioButton.setChecked(checked);
        }
    }
}
