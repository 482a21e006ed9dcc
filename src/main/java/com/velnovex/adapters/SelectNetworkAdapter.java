/*
 * Lists shared configurations as radio-button rows and tracks which ones the user picked.
 * Selection is kept in a public list of the config objects, not in the rows, and every bind sets
 * each row's check state from whether that list contains the row's config. In single-select mode a
 * click empties the list before toggling, so at most one config stays selected.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.sharedconfigs.SharedConfig;

import java.util.ArrayList;
import java.util.List;

public class SelectNetworkAdapter
    extends RecyclerView.Adapter<SelectNetworkAdapter.ViewHolder>
{
    private List<BaseSharedConfigsAdapter.Item> mNetworks = new ArrayList<>();
    /**
     * Holds the selected SharedConfig objects themselves; List.contains and remove match them
     * using equals.
     */
    public List<SharedConfig> mSelectedNetworkUids = new ArrayList<>();
    private boolean mAllowMultiSelect = true;

    public SelectNetworkAdapter(
        List<SharedConfig> configs,
        boolean allowMultiSelect)
    {
        mAllowMultiSelect = allowMultiSelect;
        for (SharedConfig config : configs) {
            mNetworks.add(new BaseSharedConfigsAdapter.Item(config));
        }

        this.notifyDataSetChanged();
    }

    @Override
    public SelectNetworkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_select_small, parent, false);

        final ViewHolder vh = new ViewHolder(view);
        vh.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!mAllowMultiSelect)
                {
                    // Cleared before the toggle, so clicking the already selected row in
                    // single-select mode leaves nothing selected.
                    mSelectedNetworkUids.clear();
                }
                vh.groupRadioButton.setChecked(!vh.groupRadioButton.isChecked());
                if (vh.groupRadioButton.isChecked())
                {
                    mSelectedNetworkUids.add(vh.item.config);
                    // A full redraw is needed after adding so that rows whose configs were just
                    // cleared show as unchecked.
                    notifyDataSetChanged();
                }
                else
                {
                    // No redraw here, since only this row changed and it already shows the new
                    // state.
                    mSelectedNetworkUids.remove(vh.item.config);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        BaseSharedConfigsAdapter.Item item = mNetworks.get(position);

        holder.item = item;
        holder.groupRadioButton.setText(item.config.getDisplayName());
        holder.groupRadioButton.setChecked(mSelectedNetworkUids.contains(item.config));
    }

    @Override
    public int getItemCount() {
        return mNetworks.size();
    }

    static class ViewHolder
        extends RecyclerView.ViewHolder
    {
        private View rootView;
        private AppCompatRadioButton groupRadioButton;
        private BaseSharedConfigsAdapter.Item item;

        public ViewHolder(View rootView)
        {
            super(rootView);
            this.rootView = rootView;
            this.groupRadioButton = (AppCompatRadioButton) rootView.findViewById(R.id.group_name_radiobutton);

        }
    }
}
