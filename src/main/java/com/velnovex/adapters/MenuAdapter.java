/*
 * Shows menu entries as an icon and a label, and hands the tapped ItemMenu to the listener given
 * at construction. The adapter keeps its own list of the entries, and setMenus replaces that list
 * whole and rebinds.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.ItemMenu;
import com.velnovex.models.OnItemClickListener;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {
    /**
     * Called on every tap with no null check, so a null listener would throw on the first tap.
     */
    private OnItemClickListener<ItemMenu> mListener;
    private ArrayList<ItemMenu> mMenuList = new ArrayList<>();

    public MenuAdapter(ArrayList<ItemMenu> menus, OnItemClickListener<ItemMenu> listener) {
        mListener = listener;
        // Copied into the adapter's own list, so later changes to the caller's list do not change
        // the rows.
        mMenuList.addAll(menus);
        notifyDataSetChanged();
    }

    /**
     * Clears before adding, so the new entries replace the old ones rather than being appended.
     */
    public void setMenus(ArrayList<ItemMenu> menus) {
        mMenuList.clear();
        mMenuList.addAll(menus);
        notifyDataSetChanged();
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MenuHolder(inflater.inflate(R.layout.layout_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        holder.bindTo(mMenuList.get(position));
    }

    @Override
    public int getItemCount() {
        return mMenuList.size();
    }

    public class MenuHolder extends RecyclerView.ViewHolder {
        ImageView imgMenu;
        TextView tvMenu;

        public MenuHolder(View itemView) {
            super(itemView);
            imgMenu = itemView.findViewById(R.id.img_menu);
            tvMenu = itemView.findViewById(R.id.tv_menu);
            // Reads the position at tap time. A value of -1 means the holder has no position, so
            // the handler returns rather than index the list.
            itemView.getRootView().setOnClickListener(v -> {
                if (MenuHolder.this.getAdapterPosition() == -1) {
                    return;
                }
                mListener.onItemClick(mMenuList.get(MenuHolder.this.getAdapterPosition()));
            });
        }

        /**
         * Takes the icon as a drawable resource id and the label as text from the entry.
         */
        public void bindTo(ItemMenu item) {
            imgMenu.setImageResource(item.getDrawableId());
            tvMenu.setText(item.getMenuStr());
        }
    }
}
