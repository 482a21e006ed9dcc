/*
 * Shows a list of strip types as radio buttons and remembers at most one selected position. A row
 * click stores that row's position and redraws all rows, so bindTo() checks only the row at that
 * position. getSelectedType() maps the stored position back to its StripType.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;

import java.util.ArrayList;

public class SelectStripTypeAdapter
        extends RecyclerView.Adapter<SelectStripTypeAdapter.StripTypeHolder>
{
    /**
     * -1 means nothing is selected, and getSelectedType() then returns null.
     */
    private int mSelectedPos = -1;

    private ArrayList<StripType> mTypeList;

    public SelectStripTypeAdapter(ArrayList<StripType> aTypeList)
    {
        mTypeList = aTypeList;
    }

    public StripType getSelectedType()
    {
        return mSelectedPos == -1 ? null : mTypeList.get(mSelectedPos);
    }

    @Override
    public StripTypeHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new StripTypeHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_striptype, parent, false));
    }

    @Override
    public void onBindViewHolder(StripTypeHolder holder, int position)
    {
        holder.bindTo(position);
    }

    @Override
    public int getItemCount()
    {
        return mTypeList.size();
    }

    public class StripTypeHolder
            extends RecyclerView.ViewHolder
    {
        private RadioButton rbType;

        public StripTypeHolder(View itemView)
        {
            super(itemView);
            rbType = itemView.findViewById(R.id.rb_type);
            itemView.findViewById(R.id.view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing the position and redrawing every row unchecks the row that was
                    // selected before.
                    mSelectedPos = getAdapterPosition();
                    SelectStripTypeAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public void bindTo(int position)
        {
            rbType.setText(mTypeList.get(position).text);
            rbType.setChecked(position == mSelectedPos);
        }
    }

    public void setSelection(int selectedModelId)
    {
        // The value is used as a list position; no redraw is requested, so rows that are already
        // bound show the change only when they are bound again.
        mSelectedPos = selectedModelId;
    }

    /**
     * Pairs a display label with an int value; the label is read directly by the row holder and
     * only the value has a getter.
     */
    public static class StripType
    {
        public int getValue()
        {
            return value;
        }

        String text;
        int value;

        public StripType(String aText, int aValue)
        {
            text = aText;
            value = aValue;
        }
    }
}
