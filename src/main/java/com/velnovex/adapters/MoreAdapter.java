/*
 * Shows the list of MoreItem entries for the "More" screen and picks one of four row layouts from
 * each item's view type. Each holder keeps the item bound to it and redraws in updateView, reading
 * shared singletons such as AccountManager, ConfigurationManager and VelnovexApp, plus the
 * "PREFS_PICS" preferences. Clicks go to the bound item and are followed by a reload broadcast.
 * While the adapter is attached to a RecyclerView, it listens for local account-cache-updated
 * broadcasts and merges each burst into one notifyDataSetChanged. Detaching undoes that
 * registration.
 */
package com.velnovex.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.models.more.MoreItem;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.utils.FontUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the items of the "More" screen.
 */
public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ViewHolder> {

   /**
    * The items shown by this adapter.
    */
   private List<MoreItem> mItems = new ArrayList<>();

   /**
    * Non-null only between registerAccountInfoLoadReceiver and onDetachedFromRecyclerView, so it
    * also guards against registering twice.
    */
   private BroadcastReceiver accountLoadedReceiver;

   /**
    * One instance is kept so that removeCallbacks can cancel a refresh that is still pending
    * before a new one is posted, or when the adapter detaches.
    */
   private Runnable notifyDataSetChangedRunnable;

   /**
    * Initialize the list of Items.
    *
    * @param items The items used in this Adapter.
    */
   public MoreAdapter(List<MoreItem> items) {
      // The list reference is stored as given and read on every bind and count; changes made to it
      // are only announced through updateMoreItems.
      this.mItems = items;
   }

   /**
    * To be called every time the items list changes
    *
    * @param items The new items of this Adapter.
    */
   public void updateMoreItems(List<MoreItem> items) {
      this.mItems = items;
      // No item-level diff is computed, so every visible row is rebound.
      notifyDataSetChanged();
   }

   @Override
   public MoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // Inflate the layout and overrideFont
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      View v;
      // viewType comes from MoreItem.getViewType through getItemViewType; types 4 and 2 inflate
      // the same layout but get different holders.
      if (0 == viewType) {

         // Default
         v = inflater.inflate(R.layout.layout_actionable_browsable_item, parent, false);
         // Fonts are applied once to the whole inflated tree when the holder is created, not on
         // each bind.
         FontUtil.overrideFonts(inflater.getContext(), v);

         // Return a new holder instance
         return new DefaultViewHolder(v);
      } else if (4 == viewType) {

         // User info
         v = inflater.inflate(R.layout.layout_actionable_browsable_item_with_icon, parent, false);
         FontUtil.overrideFonts(inflater.getContext(), v);

         // Return a new holder instance
         return new UserInfoViewHolder(v);
      } else if (2 == viewType) {

         // With icon
         v = inflater.inflate(R.layout.layout_actionable_browsable_item_with_icon, parent, false);
         FontUtil.overrideFonts(inflater.getContext(), v);

         // Return a new holder instance
         return new DefaultViewHolderWithIcon(v);
      } else if (6 == viewType) {

         // Switch
         v = inflater.inflate(R.layout.layout_actionable_switch_item, parent, false);
         FontUtil.overrideFonts(inflater.getContext(), v);

         // Return a new holder instance
         return new DefaultSwitchViewHolder(v);
      } else {
         // Any view type other than 0, 2, 4 or 6 fails as soon as a holder is created for it.
         throw new RuntimeException("Unknown viewType: " + viewType);
      }
   }

   @Override
   public void onBindViewHolder(final MoreAdapter.ViewHolder holder, final int position) {
      // The item must be set before updateView, because every updateView and onClick reads it.
      holder.item = mItems.get(position);
      holder.updateView();
   }

   /**
    * @return The size of this Adapter. Also known as the size of the items list.
    */
   @Override
   public int getItemCount() {
      return mItems.size();
   }

   @Override
   public int getItemViewType(int position) {
      // This value becomes the viewType that onCreateViewHolder switches on.
      return mItems.get(position).getViewType();
   }

   /**
    * Base holder for the items; clicks are forwarded to the bound {@link MoreItem}.
    */
   public abstract static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      /**
       * The item currently bound to this holder.
       */
      MoreItem item;

      /**
       * @param itemView The root view of this holder.
       */
      public ViewHolder(View itemView) {
         super(itemView);

      }

      /**
       * Called from the attached listener.
       *
       * @param v The View that was clicked.
       */
      @Override
      public void onClick(View v) {
         // Items 12, 13 and 14 need a logged in user
         if ((item.getId() == MoreItemsFactory.ID_NETWORK || item.getId() == MoreItemsFactory.ID_USER_INFO ||
              item.getId() == MoreItemsFactory.ID_ACCOUNTS) &&
             AccountManager.sharedInstance().account == null) {
            // Without a logged-in account these items ignore the click and no reload broadcast is
            // sent.
            return;
         }

         if (item != null) {
            item.onItemClick(v.getContext());
            // Sent after the item has handled the click, so the list can be rebuilt to show
            // whatever the click changed.
            AppHelper.sendBroadcast(v.getContext(), "com.velnovex.ACTION_RELOAD_MORE_ITEMS", null);
         }
      }

      /**
       * Called on every bind. Because holders are recycled, implementations must reset every view
       * property they set in any branch.
       */
      public abstract void updateView();

   }

   /**
    * Row with text and an icon. The network row may show a shared configuration's name, and the
    * icon may be the account's stored photo.
    */
   public static class DefaultViewHolderWithIcon extends MoreAdapter.ViewHolder {
      AppCompatTextView textView;
      AppCompatImageView iconImageView;

      public DefaultViewHolderWithIcon(View itemView) {
         super(itemView);

         textView = (AppCompatTextView) itemView.findViewById(R.id.text);
         iconImageView = (AppCompatImageView) itemView.findViewById(R.id.icon_imageview);

         itemView.setOnClickListener(this);
      }

      @Override
      public void updateView() {
         // A text resource id of 0 means "none", so the literal text is used instead.
         if (item.getTextResId() == 0) {
            textView.setText(item.getText());
         } else {
            textView.setText(item.getTextResId());
         }

         // Update config name, if shared
         if (item.getId() == MoreItemsFactory.ID_NETWORK &&
             ConfigurationManager.sharedInstance().configuration != null) {
            // For example, if the current configuration's UID equals a shared entry's "Uid", that
            // entry's "Name" is shown; if nothing matches or no one is logged in, the
            // configuration's own name is used.
            boolean shouldChangeName = true;
            if (AccountManager.sharedInstance().account != null) {
               for (JSONObject shared : AccountManager.sharedInstance().account
                                                      .sharedConfigurations) {
                  if (ConfigurationManager.sharedInstance().configuration.getUID()
                                          .equals(shared.opt("Uid"))) {
                     textView.setText(shared.optString("Name"));
                     shouldChangeName = false;
                     break;
                  }
               }
            }

            if (shouldChangeName) {
               textView.setText(ConfigurationManager.sharedInstance().configuration.name);
            }
         }

         // Item type 1 gets a right arrow. Otherwise the drawables are cleared so a recycled row
         // does not keep an old arrow.
         if (item.getItemType() == 1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_menu_right_arrow, 0);
         } else {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
         }

         if (item.getDrawableResId() == 0) {
            // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned with
            // rows that have icons.
            iconImageView.setVisibility(View.INVISIBLE);
         } else {
            iconImageView.setVisibility(View.VISIBLE);


            // This preference file maps an account uid to that account's stored picture.
            SharedPreferences prefs = textView.getContext().getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE);

            // An explicit image uri on the item takes precedence over the stored account picture.
            if (item.getImageUri() != null) {
               iconImageView.setImageURI(item.getImageUri());
            } else if (AccountManager.sharedInstance().account != null &&
                       prefs.getString(AccountManager.sharedInstance().account
                                                                        .uid, null) != null) {
               // Even when a picture is stored, rows of type 1 or rows without literal text keep
               // their drawable.
               if (item.getItemType() == 1 || item.getText() == null) {
                  iconImageView.setImageResource(item.getDrawableResId());
               } else {
                  Uri imageUri;
                  int rotation;
                  try {
                     // Here the stored value is read as a file path; UserInfoViewHolder parses the
                     // same value as a uri string.
                     imageUri = Uri.fromFile(new File(
                             prefs.getString(AccountManager.sharedInstance().account
                                                                              .uid, null)));

                     // The EXIF rotation is applied to the view below so the photo appears
                     // upright.
                     rotation = getCameraPhotoOrientation(textView.getContext(), imageUri,
                                                          prefs.getString(
                                                                  AccountManager.sharedInstance()
                                                                                .account
                                                                                .uid, null));
                  } catch (Throwable t) {
                     // If building the uri or reading the orientation throws, the row falls back
                     // to the drawable; returning early is safe because this is the last step.
                     iconImageView.setImageResource(item.getDrawableResId());
                     return;
                  }

                  try {
                     // Failures here are swallowed, which leaves the icon as it was.
                     iconImageView.setImageURI(imageUri);
                     iconImageView.setRotation(rotation);
                  } catch (Throwable ignore) {
                  }
               }
            } else {
               // Used when no one is logged in or no picture is stored for the account.
               iconImageView.setImageResource(item.getDrawableResId());
            }
         }
      }
   }

   /**
    * Text-only row; only one item id shows the secondary text line.
    */
   public static class DefaultViewHolder extends MoreAdapter.ViewHolder {
      AppCompatTextView textView;
      AppCompatTextView subText;

      public DefaultViewHolder(View itemView) {
         super(itemView);

         textView = (AppCompatTextView) itemView.findViewById(R.id.text);
         subText = (AppCompatTextView) itemView.findViewById(R.id.sub_text);

         itemView.setOnClickListener(this);
      }

      @Override
      public void updateView() {
         if (item.getTextResId() == 0) {
            textView.setText(item.getText());
         } else {
            textView.setText(item.getTextResId());
         }

         if (item.getId() == 38) {
            // Only the item with id 38 shows subText; every other row hides it with GONE so it
            // takes no space.
            subText.setVisibility(View.VISIBLE);
         } else {
            subText.setVisibility(View.GONE);
         }

         if (item.getItemType() == 1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.ic_menu_right_arrow, 0);
         } else {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
         }
      }
   }

   /**
    * Account row that reuses the icon layout but shows the account email and photo.
    */
   public static class UserInfoViewHolder extends MoreAdapter.DefaultViewHolderWithIcon {
      /**
       * Cached in the constructor because updateView sets the height to 0 when logged out and must
       * restore it on the next bind.
       */
      int height;

      public UserInfoViewHolder(View itemView) {
         super(itemView);
         // setLines fixes both the minimum and maximum line count, so raising the maximum
         // afterwards lets the email span 1 to 3 lines.
         textView.setLines(1);
         textView.setMaxLines(3);

         int iconWidth = itemView.getResources()
                                 .getDimensionPixelSize(R.dimen.user_image_size);
         // The icon becomes a square of user_image_size pixels, with center-crop scaling.
         iconImageView.getLayoutParams()
                      .width = iconWidth;
         iconImageView.getLayoutParams()
                      .height = iconWidth;
         iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

         View v = itemView.findViewById(R.id.on_off_indicator_imageview);
         // The layout's on/off indicator has no meaning for this row, so it is hidden.
         v.setVisibility(View.INVISIBLE);

         height = itemView.getResources()
                          .getDimensionPixelSize(R.dimen.user_info_item_height);
      }

      @Override
      public void updateView() {
         if (AccountManager.sharedInstance().account == null) {
            // A height of 0 collapses the row while keeping it in the list, so adapter positions
            // do not change.
            itemView.getLayoutParams().height = 0;
            return;
         }
         itemView.getLayoutParams().height = height;

         textView.setText(AccountManager.sharedInstance().account
                                        .emailAddress);
         // Clears any compound drawable so the email is shown without an arrow.
         textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

         SharedPreferences prefs = textView.getContext()
                                           .getSharedPreferences("PREFS_PICS",
                                                                 Context.MODE_PRIVATE);
         String uri = prefs.getString(AccountManager.sharedInstance()
                                                    .account.uid, null);
         // A missing or empty stored value becomes a null uri, and the error and placeholder
         // drawable below is then shown.
         Uri uri1 = !TextUtils.isEmpty(uri) ? Uri.parse(uri) : null;
         Log.v("DEBUG", "Uri: " + uri1);
         // The request is resized to icon_width on both sides and center-cropped; Picasso's
         // centerCrop needs a target size to work.
         Picasso.get()
                .load(uri1)
                .error(R.drawable.ic_user_place_holder)
                .placeholder(R.drawable.ic_user_place_holder)
                .resizeDimen(R.dimen.icon_width, R.dimen.icon_width)
                .centerCrop()
                .into(iconImageView);
      }
   }

   /**
    * Row whose switch chooses between BLE and socket connectivity.
    */
   public static class DefaultSwitchViewHolder extends MoreAdapter.ViewHolder {
      Switch switchBle;

      public DefaultSwitchViewHolder(View itemView) {
         super(itemView);
         switchBle = (Switch) itemView.findViewById(R.id.switch_ble);
         itemView.setOnClickListener(this);
      }

      @Override
      public void updateView() {
         // The switch starts from the app's current BLE mode before the change listener is
         // attached.
         switchBle.setChecked(VelnovexApp.sharedInstance().isBleModeOn());
         switchBle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Checked: the socket is disabled and bulbs move to BLE. Unchecked: the socket is
               // enabled, BLE is stopped and the default gateway is reconnected.
               if (isChecked) {
                  SocketManager.sharedManager().disableSocket();

                  BulbManager.sharedInstance().stopSocketAndUseBle();
               } else {
                  SocketManager.sharedManager().enableSocket();

                  BulbManager.sharedInstance().stopBleAndUseSocket();

                  SocketManager.sharedManager().connectDefaultGateway();
               }

               // The mode is recorded only after the transports have been switched.
               SocketManager.sharedManager().setBleModeOn(isChecked);

               // The view's context can be a ContextWrapper around the activity; the activity
               // hooks run only when its base context is a BaseActivity.
               if (switchBle.getContext() instanceof ContextWrapper &&
                   ((ContextWrapper) switchBle.getContext()).getBaseContext() instanceof BaseActivity) {
                  BaseActivity activity = (BaseActivity)
                          ((ContextWrapper) switchBle.getContext()).getBaseContext();
                  activity.registerBleReceiver();
                  activity.checkFetchConfig();
               }
            }
         });
      }
   }

   /**
    * Notifies a change of the given uri and reads the EXIF orientation of the photo at the given path.
    * <p/>
    * The orientation of a photo can be used to rotate the photo, if needed, before processing its data further.
    *
    * @param context  The context whose content resolver is notified.
    * @param imageUri The photo's uri.
    * @param filePath Full path of the file.
    * @return Orientation of a photo in degrees.
    */
   public static int getCameraPhotoOrientation(
           Context context, Uri imageUri, String filePath) {
      // Stays 0 for a normal or unrecognised orientation and whenever reading the file throws.
      int rotate = 0;
      try {
         // Content observers of the uri are notified before the EXIF data is read.
         context.getContentResolver().notifyChange(imageUri, null);
         File imageFile = new File(filePath);

         ExifInterface exif = new ExifInterface(
                 imageFile.getAbsolutePath());
         int orientation = exif.getAttributeInt(
                 ExifInterface.TAG_ORIENTATION,
                 ExifInterface.ORIENTATION_NORMAL);

         // Only these three orientations map to degrees; every other EXIF value, such as a flip,
         // yields 0.
         switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
               rotate = 270;
               break;
            case ExifInterface.ORIENTATION_ROTATE_180:
               rotate = 180;
               break;
            case ExifInterface.ORIENTATION_ROTATE_90:
               rotate = 90;
               break;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

      return rotate;
   }

   @Override
   public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
      // Listening starts with attachment, so the recycler view is available for posting the
      // delayed refresh.
      registerAccountInfoLoadReceiver(recyclerView);
   }

   @Override
   public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
      super.onDetachedFromRecyclerView(recyclerView);
      // The same receiver instance is unregistered and any pending refresh is cancelled. Clearing
      // both fields lets a later attach register again.
      LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(accountLoadedReceiver);
      recyclerView.removeCallbacks(notifyDataSetChangedRunnable);
      this.accountLoadedReceiver = null;
      this.notifyDataSetChangedRunnable = null;
   }

   private void registerAccountInfoLoadReceiver(final RecyclerView recyclerView) {
      // Attaching again while already registered keeps the existing receiver and runnable.
      if (accountLoadedReceiver != null) {
         return;
      }

      notifyDataSetChangedRunnable = new Runnable() {
         @Override
         public void run() {
            // Rebinds every row so account-dependent rows, such as the user info and network rows,
            // pick up new data.
            notifyDataSetChanged();
         }
      };

      accountLoadedReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Debounce: broadcasts arriving 30 ms apart keep cancelling the pending post, so only
            // one refresh runs, 100 ms after the last broadcast.
            recyclerView.removeCallbacks(notifyDataSetChangedRunnable);
            recyclerView.postDelayed(notifyDataSetChangedRunnable, 100);
         }
      };

      // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
      // that manager are received.
      LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(accountLoadedReceiver,
                                                                                    new IntentFilter("NOTIF_ACCOUNT_MANAGER_CACHE_UPDATED"));
   }

}
