/*
 * Feeds a RecyclerView with a list of shared network configurations, with one fixed row for adding
 * a network at the top. setNetworkList stores the full list and runs the adapter's own filter.
 * That filter matches the query against display names and swaps in the filtered list that binding
 * and clicks read from. Adapter position 0 is the add row, so a network row at position p maps to
 * index p - 1 of the filtered list. Taps on the add row, a network row or its edit icon are passed
 * to the registered listener, if one is set.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.sharedconfigs.SharedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NetworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Compared against each config's getName() in bindTo to pick the highlighted background; set
     * by setNetworkList.
     */
    private String currentUid;
    /**
     * Unfiltered source list; performFiltering reads only from here, never from the filtered list.
     */
    private ArrayList<SharedConfig> fullConfigList = new ArrayList<>();

    /**
     * Rows shown after the add row; publishResults replaces this with a new list instance, so
     * getConfig returns whichever instance is current when it is called.
     */
    private ArrayList<SharedConfig> filteredConfigList = new ArrayList<>();
    private NetworkListEventListener mListener;

    public void setNetworkList(CharSequence focus, String name, List<SharedConfig> list) {
        currentUid = name;
        // Shows the whole list right away; the filter result replaces it once published, because
        // Filter.filter does the filtering off the UI thread.
        filteredConfigList.clear();
        filteredConfigList.addAll(list);
        fullConfigList = new ArrayList<>(list);
        // performFiltering calls toString on the query, so focus must not be null; an empty query
        // keeps every item.
        getFilter().filter(focus);
        notifyDataSetChanged();
    }

    public void setNetworkListEventListener(NetworkListEventListener listener) {
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_add_network, parent, false);
            AddNetworkHolder addNetworkHolder = new AddNetworkHolder(view);

            return addNetworkHolder;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_network, parent, false);
            return new NetworkHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NetworkHolder) {
            NetworkHolder networkHolder = (NetworkHolder) holder;
            // Shifts by one for the add row: position 3 binds filteredConfigList.get(2). The add
            // row itself needs no binding.
            networkHolder.bindTo(filteredConfigList.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add entry, so an empty list still shows a single row.
        return filteredConfigList.size() + 1;
    }

    public class AddNetworkHolder extends RecyclerView.ViewHolder {
        public AddNetworkHolder(@NonNull View itemView) {
            super(itemView);

            // The view is inflated without being attached, so getRootView here returns the item
            // view itself, and the click covers the whole row.
            View root = itemView.getRootView();
            root.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onAddNetwork();
                }
            });
        }
    }

    public class NetworkHolder extends RecyclerView.ViewHolder {

        private ImageView imgEdit;
        private TextView tvName;
        private TextView tvRole;
        private ConstraintLayout clRoot;

        public NetworkHolder(@NonNull View itemView) {
            super(itemView);

            imgEdit = itemView.findViewById(R.id.img_edit);
            tvName = itemView.findViewById(R.id.tv_name);
            tvRole = itemView.findViewById(R.id.tv_role);
            clRoot = itemView.findViewById(R.id.cl_root);


            itemView.setOnClickListener(v -> {
                // getAdapterPosition returns NO_POSITION while the row has no valid position, for
                // example during removal. The -1 offset again skips the add row.
                if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onSelectNetwork(filteredConfigList.get(getAdapterPosition() - 1), true);
                }

            });


            imgEdit.setOnClickListener(v -> {
                if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onEditNetwork(filteredConfigList.get(getAdapterPosition() - 1));
                }
            });
        }

        public void bindTo(SharedConfig sharedConfig) {
            // Objects.equals accepts a null name or null currentUid. A matching name gets the
            // highlight drawable.
            if (Objects.equals(sharedConfig.getName(), currentUid)) {
                clRoot.setBackgroundResource(R.drawable.bg_dashboard_item_add);
            } else {
                clRoot.setBackgroundResource(R.drawable.bg_dashboard_item);
            }
            tvName.setText(sharedConfig.getDisplayName());
            setAccessLevel(tvRole, sharedConfig.getAccessLevel());
        }
    }

    public List<SharedConfig> getConfig() {
        return filteredConfigList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String key = constraint.toString();

                ArrayList<SharedConfig> filterdConfigList = new ArrayList<>();
                if (key.isEmpty()) {
                    filterdConfigList.addAll(fullConfigList);
                } else {
                    for (SharedConfig config :
                            fullConfigList) {
                        // Case-insensitive substring match: the key "ho" keeps "Home" and "Shop"
                        // but not "Office".
                        if (config.getDisplayName().toLowerCase().contains(key.toLowerCase())) {
                            filterdConfigList.add(config);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filterdConfigList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It replaces the list reference instead of copying into
                // it, then redraws every row.
                filteredConfigList = (ArrayList<SharedConfig>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Maps the access level code to role text: 1 is admin, 2 is user, 3 is invited with a trailing
     * arrow icon. Level 0 and any other value leave the view's text and drawables as they were.
     */
    private void setAccessLevel(TextView txt, int accessLevel) {
        BackgroundColorSpan bg = new BackgroundColorSpan(Color.TRANSPARENT);
        BackgroundColorSpan bgRed = new BackgroundColorSpan(Color.RED);
        SpannableString accessLevelTxt;
        switch (accessLevel) {
            case 0:
                break;
            case 1:
                accessLevelTxt = new SpannableString(txt.getContext().getString(R.string.access_admin));
                accessLevelTxt.setSpan(bg, 0, accessLevelTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt.setText(accessLevelTxt);
                txt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 2:
                accessLevelTxt = new SpannableString(txt.getContext().getString(R.string.access_user));
                accessLevelTxt.setSpan(bg, 0, accessLevelTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt.setText(accessLevelTxt);
                txt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 3:
                accessLevelTxt = new SpannableString(txt.getContext().getString(R.string.access_invited));
                txt.setText(accessLevelTxt);
                if (txt.getText().toString().equals(txt.getContext().getString(R.string.access_invited))) {
                    txt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_menu_right_arrow, 0);
                } else {
                    txt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the "add network" row, the rest are networks.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Callbacks for the three row actions; the holders call each one only when a listener has been
     * set.
     */
    public interface NetworkListEventListener {
        void onSelectNetwork(SharedConfig sharedConfig, boolean enable);

        void onEditNetwork(SharedConfig sharedConfig);

        void onAddNetwork();
    }
}
