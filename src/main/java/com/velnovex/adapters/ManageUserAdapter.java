/*
 * Lists users who share a config, in three row styles: plain, editing, and rename. It builds on
 * BaseSharedConfigsAdapter. rename and changePermission remember the chosen config before passing
 * it on. editNameComplete then sends that config's email and display name to AccountManager and
 * finishes through the base class only after the server reports success. Both row holders lay
 * names out on two lines, show a photo, and allow taps only for access level 3.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.utils.FontUtil;

public class ManageUserAdapter extends BaseSharedConfigsAdapter {
    /**
     * Stays null until rename or changePermission runs, so editNameComplete must come after one of
     * them.
     */
    private SharedConfig mConfig = null;

    public ManageUserAdapter() {

    }

    @Override
    public void editNameComplete() {
        // Uses the display name already set on the remembered config, so the edit must be written
        // into that config before this call.
        AccountManager.sharedInstance().renameUser(mConfig.getEmail(), mConfig.getDisplayName(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // The base completion runs only here. On failure only the callback's default
                // handling runs and the base completion is skipped.
                ManageUserAdapter.super.editNameComplete();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
            }
        });
    }

    @Override
    public void rename(SharedConfig config) {
        mConfig = config;
        super.rename(config);
    }

    @Override
    public void changePermission(SharedConfig config) {
        mConfig = config;
        super.changePermission(config);
    }

    @Override
    protected ViewHolder getView(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.layout_manager_user_list_item, parent, false);
        // Each inflated row gets the app's font override before it is wrapped in a holder, and the
        // same holds in the two methods below.
        FontUtil.overrideFonts(layoutInflater.getContext(), view);
        return new ManageUserViewHolder(view);
    }

    @Override
    protected ViewHolder getEditingView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View editView = inflater.inflate(R.layout.layout_manager_user_list_item_edit, parent, false);
        FontUtil.overrideFonts(inflater.getContext(), editView);
        return new ManageUserEditHolder(editView);
    }

    @Override
    protected ViewHolder getEditNameView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View editView = inflater.inflate(R.layout.layout_manager_user_list_item_edit_edit_rename, parent, false);
        FontUtil.overrideFonts(inflater.getContext(), editView);
        return new EditNameViewHolder(editView);
    }

    public static class ManageUserViewHolder extends DefaultViewHolder {
        AppCompatTextView nameTextView;
        AppCompatTextView accessLevelTextView;
        AppCompatImageView iconImageView;

        public ManageUserViewHolder(View itemView) {
            super(itemView);
            // Set again or cleared on every bind, because a holder reused from a level-3 row would
            // otherwise keep a live click listener.
            itemView.setOnClickListener(this);

            nameTextView = itemView.findViewById(R.id.text1);
            AppCompatTextView typeTextView = itemView.findViewById(R.id.text3);
            accessLevelTextView = itemView.findViewById(R.id.text2);
            iconImageView = itemView.findViewById(R.id.icon_imageview);
        }

        @Override
        public void updateView(Item item) {
            Log.i("Choose Access","update::item is:"+item.config.getName()+":"+item.config.getDisplayName());
            // Only access level 3 entries are clickable
            if (item.config.getAccessLevel() != 3) {
                itemView.setOnClickListener(null);
            } else itemView.setOnClickListener(this);
            this.item = item;
            // Two words become "Ana" and "Lopez" on separate lines. Three or more keep all but the
            // last word on line one, so "Ana Maria Lopez" gives "Ana Maria" over "Lopez". Double
            // spaces yield empty tokens, so "Ana  Lopez" splits into three parts and shows "Ana "
            // over "Lopez".
            String[] nameSplit = item.config.getName().split(" ");
            if (nameSplit.length == 2) {
                nameTextView.setText(nameSplit[0] + "\n" + nameSplit[1]);
            } else if (nameSplit.length > 2) {
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < nameSplit.length; i++) {
                    if (i == 0) {
                        names.append(nameSplit[i]);
                    } else if (i < (nameSplit.length - 1)) {
                        names.append(" ").append(nameSplit[i]);
                    } else {
                        names.append("\n").append(nameSplit[i]);
                    }
                }
                nameTextView.setText(names);
            } else {
                // A single-word or empty name is left to the base formatter.
                BaseSharedConfigsAdapter.setName(nameTextView, item);
            }
            setAccessLevel(accessLevelTextView, item);

            // A value of -1 means no default icon was set, so the photo overload without a
            // fallback is used.
            if(defaultIconResId != -1){
                setPhoto(iconImageView,item,defaultIconResId);
            } else{
                setPhoto(iconImageView,item);
            }
        }

        @Override
        public void onClick(View view) {
            // Reports the bound config together with the holder's current position.
            adapter.onItemClicked(item.config,getAdapterPosition());
        }
    }

    public static class ManageUserEditHolder extends EditingViewHolder {

        private View dividerView;

        public ManageUserEditHolder(View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.divider_view);
        }

        @Override
        public void updateView(Item item) {
            this.item = item;
            // Rows below level 3 show the divider and edit button and hide the access label, with
            // taps off. Level-3 rows get the reverse, and their tap listener is restored.
            if (item.config.getAccessLevel() != 3) {
                setEditViewVisibility(true);
                itemView.setOnClickListener(null);
                accessLevelTextView.setVisibility(View.GONE);
            } else {
                setEditViewVisibility(false);
                itemView.setOnClickListener(this);
                accessLevelTextView.setVisibility(View.VISIBLE);
                setAccessLevel(accessLevelTextView, item);

            }
            String[] nameSplit = item.config.getName().split(" ");
            if (nameSplit.length == 2) {
                nameTextView.setText(nameSplit[0] + "\n" + nameSplit[1]);
            } else if (nameSplit.length > 2) {
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < nameSplit.length; i++) {
                    if (i == 0) {
                        names.append(nameSplit[i]);
                    } else if (i < (nameSplit.length - 1)) {
                        names.append(" ").append(nameSplit[i]);
                    } else {
                        names.append("\n").append(nameSplit[i]);
                    }
                }
                nameTextView.setText(names);
            } else {
                BaseSharedConfigsAdapter.setName(nameTextView, item);
            }
            if (defaultIconResId != -1){
                BaseSharedConfigsAdapter.setPhoto(iconImageView, item, defaultIconResId);
            }else{
                BaseSharedConfigsAdapter.setPhoto(iconImageView, item);
            }
        }

        /**
         * Shows or hides the divider and edit button together, using GONE so that they take no
         * space when hidden.
         */
        private void setEditViewVisibility(boolean visibility) {
            if (visibility) {
                dividerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            }
        }
    }
}
