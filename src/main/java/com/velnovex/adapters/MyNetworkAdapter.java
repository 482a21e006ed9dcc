/*
 * Adapts the shared-configuration list for "my network" entries and supplies its three row
 * layouts: normal, editing and renaming. When a rename is finished, a display name that clashes
 * with another entry gets a " (n)" suffix with the first free n. The name is then sent through
 * AccountManager.renameNetwork, and only a successful reply completes the base class's edit. The
 * rename holder checks the typed name and hands it to the adapter.
 */
package com.velnovex.adapters;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

public class MyNetworkAdapter extends BaseSharedConfigsAdapter {

   /**
    * Adapter position of the last clicked item.
    */
   public int adapterPos = -1;

   /**
    * The {@link SharedConfig} currently being renamed.
    */
   SharedConfig mConfig = null;

   @Override
   public void rename(SharedConfig config) {
      // Remembered so editNameComplete knows which configuration to deduplicate and send.
      this.mConfig = config;
      super.rename(config);
   }

   @Override
   public void editNameComplete() {
      if (mConfig != null) {
         // For example, if another entry is already named "Home", the loop tries "Home (1)", then
         // "Home (2)", and keeps the first name no other entry uses.
         if (isNetworkNameAlreadyExist(mConfig)) {
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
               String name = mConfig.getDisplayName()
                                    .trim() + " (" + i + ")";
               boolean shouldBreak = true;

               if (isNetworkNameAlreadyExist(mConfig, name)) {
                  shouldBreak = false;
               }

               if (shouldBreak) {
                  mConfig.setDisplayName(name);
                  break;
               }
            }
         }

         // The new display name is passed twice; the base class's edit is completed only in
         // onSuccess.
         AccountManager.sharedInstance()
                       .renameNetwork(mConfig.getEmail(), mConfig.getDisplayName(),
                                      mConfig.getDisplayName(), new ServiceAgentCallback() {
                             @Override
                             public void onSuccess(Object result) {
                                super.onSuccess(result);
                                completeEdit();
                             }

                             @Override
                             public void onFailure(Exception e) {
                                // On failure only the callback's default handling runs, and
                                // completeEdit is not called.
                                super.onFailure(e);
                             }
                          });
      }
   }

   private void completeEdit() {
      // A separate method lets the anonymous callback reach the base class's editNameComplete,
      // skipping this override.
      super.editNameComplete();
   }


   @Override
   protected ViewHolder getView(ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.layout_my_network_list_item, parent, false);
      FontUtil.overrideFonts(inflater.getContext(), v);

      // All three row holders use the same drawer icon resource.
      return new DefaultViewHolder(v, R.drawable.ic_my_network);
   }

   @Override
   protected ViewHolder getEditingView(ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.layout_my_network_list_item_edit, parent, false);
      FontUtil.overrideFonts(inflater.getContext(), v);

      return new EditingViewHolder(v, R.drawable.ic_my_network);
   }

   @Override
   protected ViewHolder getEditNameView(ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View v = inflater.inflate(R.layout.layout_my_network_list_item_edit_edit_rename, parent, false);
      FontUtil.overrideFonts(inflater.getContext(), v);

      return new EditNetworkNameHolder(v, R.drawable.ic_my_network);
   }

   @Override
   public void onItemClicked(SharedConfig config, int position) {
      // Recorded before the base class handles the click, so callers can read the clicked
      // position.
      adapterPos = position;
      super.onItemClicked(config, position);
   }

   private boolean isNetworkNameAlreadyExist(SharedConfig config) {
      // Checks the configuration's own current display name.
      return isNetworkNameAlreadyExist(config, null);
   }

   private boolean isNetworkNameAlreadyExist(SharedConfig config, String name) {
      for (Item item : mItems) {
         // The configuration being renamed is skipped, so it never clashes with itself.
         if (item.config == config) {
            continue;
         }

         if (name == null) {
            name = config.getDisplayName();
         }
         // Only the candidate is trimmed; the other entries' names are compared exactly as stored.
         if (name.trim().equals(item.config.getDisplayName())) {
            return true;
         }
      }

      return false;
   }

   public static class EditNetworkNameHolder extends EditNameViewHolder {

      public EditNetworkNameHolder(View itemView, int openDrawerIconResId) {
         super(itemView, openDrawerIconResId);
      }

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         // The keyboard is hidden before validation, so it closes even when the name is rejected.
         UiUtils.hideSoftKeyboard(v);
         if (TextUtils.isEmpty(v.getText()
                                .toString()
                                .trim())) {
            // An empty or whitespace-only name shows a warning dialog and the edit stays open.
            YesNoDialog dialog = YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty,
                                                         R.string.alert_button_ok, 0);
            dialog.show(((AppCompatActivity) v.getContext()).getSupportFragmentManager(), null);
         }

         if (adapter == null || TextUtils.isEmpty(v.getText()
                                                   .toString()
                                                   .trim())) {
            return false;
         }

         // The trimmed text becomes the new display name before the adapter deduplicates it and
         // saves it.
         item.config.setDisplayName(v.getText()
                                     .toString()
                                     .trim());
         adapter.editNameComplete();

         // Returning false does not consume the editor action.
         return false;
      }
   }

}
