/*
 * A screen where the user creates a new network by entering a name and an optional description,
 * which Save sends to AccountManager.addNetwork. Before saving, the trimmed name is compared with
 * the display names of networks whose privilegeType is 1 in the account's shared configurations,
 * and a " (n)" suffix is added until the name is free. On success a chosen photo URI is stored in
 * the PREFS_PICS preferences, the result is set to RESULT_OK, and HomeActivity is started on a
 * fresh task with a refresh flag. ButterKnife binds the views and the click handler in onCreate;
 * the activity registers itself as a TextWatcher but does nothing in any of its callbacks.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.VelnovexEditText;
import com.velnovex.widgets.VelnovexTextInputLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddNetworkActivity extends BaseActivity implements TextWatcher {
   @BindView(R.id.cancel_button)
   Button cancelButton;
   @BindView(R.id.close_editing_button)
   ImageButton closeEditingButton;
   @BindView(R.id.desc_textinputlayout)
   VelnovexTextInputLayout descTextinputlayout;
   @BindView(R.id.edit_button)
   ImageButton editButton;
   @BindView(R.id.ll_root)
   LinearLayout llRoot;
   private Context mContext;
   @BindView(R.id.desc_edittext)
   VelnovexEditText mDescEditText;
   private String mDescription;
   @BindView(R.id.icon_imageview)
   AppCompatImageView mIconImageView;
   @BindView(R.id.message_textview)
   TextView mMessageTextView;
   private String mName;
   @BindView(R.id.name_edittext)
   VelnovexEditText mNameEditText;
   /**
    * Null until onPhotoChosen receives a URI; onCreate passes the current value, which is null on
    * a fresh start.
    */
   private Uri mPhotoUri;
   @BindView(R.id.media_picker_button)
   ImageButton mediaPickerButton;
   @BindView(R.id.name_textinputlayout)
   VelnovexTextInputLayout nameTextinputlayout;
   @BindView(R.id.save_button)
   Button saveButton;
   @BindView(R.id.sched_err_button)
   ImageButton schedErrButton;
   @BindView(R.id.title_edittext)
   AppCompatEditText titleEdittext;
   @BindView(R.id.title_textview)
   AppCompatTextView titleTextview;
   @BindView(R.id.up_button)
   ImageButton upButton;

   /**
    * NEW_TASK together with CLEAR_TASK discards the existing task, leaving HomeActivity as its
    * only activity, and the doRefreshHome extra is set to true.
    */
   private void refreshAndLoadHomeScreen() {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("doRefreshHome", true);
      this.startActivity(intent);
      this.finish();
   }

   /**
    * Has a side effect: it stores the trimmed name and the untrimmed description in fields. It
    * returns false for an empty or whitespace-only name, for example "  " trims to "" and fails.
    */
   private boolean validateAllFields() {
      this.mName = this.mNameEditText.getText().toString().trim();
      this.mDescription = this.mDescEditText.getText().toString();
      return !TextUtils.isEmpty(this.mName.trim());
   }

   /**
    * Rebuilds the list from the account on every call and compares the trimmed name exactly, so
    * the match is case-sensitive.
    */
   private boolean isNetworkNameAlreadyExist(String name) {
      Log.i("isNetworkNameExist", name);
      List<SharedConfig> list = new ArrayList<>();
      this.getFreshNetworkList(list);
      for(SharedConfig config : list) {
         Log.i("isNetworkNameExist", config.getDisplayName());
         if(name.trim().equals(config.getDisplayName())) {
            return true;
         }
      }
      return false;
   }

   // Collects the networks with privilege type 1 into the given list.
   private void getFreshNetworkList(List<SharedConfig> list) {
      // Only the caller's list receives results; a null argument is replaced with a local list, so
      // the results would be lost.
      if(list == null) {
         list = new ArrayList<>();
      }
      for(JSONObject object : AccountManager.sharedInstance().account.sharedConfigurations) {
         Log.i("AddNetwork", "networks: " + object);
         // org.json's optInt returns 0 for a missing key, so entries without privilegeType are
         // skipped.
         if(object.optInt("privilegeType") == 1) {
            // optString returns an empty string when uid, uidEx or name is absent.
            list.add(new SharedConfigImpl(object.optInt("privilegeType"), object.optString("uidEx"), object.optString("uid"), object.optString("name"), object.optInt("ownershipType"), null));
         }
      }
   }

   @Override
   public void afterTextChanged(Editable editable) {
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_add_network);
      ButterKnife.bind(this);
      // Kept so the callbacks below can show toasts with this activity as the context.
      this.mContext = this;
      FontUtil.overrideFonts(this, this.llRoot);
      // Loads the current mPhotoUri into the icon, with ic_my_network as both placeholder and
      // error image.
      this.onPhotoChosen(this.mContext, this.mPhotoUri);
      this.titleTextview.setText(this.getString(R.string.button_add_network));
      this.mMessageTextView.setText(R.string.add_network_message);
      this.mNameEditText.addTextChangedListener(this);
      this.mDescEditText.addTextChangedListener(this);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Removes the watchers added in onCreate.
      this.mNameEditText.removeTextChangedListener(this);
      this.mDescEditText.removeTextChangedListener(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Hides the keyboard only for whichever field holds focus.
      if(this.mNameEditText.hasFocus()) {
         UiUtils.hideSoftKeyboard(this.mNameEditText);
      }

      if(this.mDescEditText.hasFocus()) {
         UiUtils.hideSoftKeyboard(this.mDescEditText);
      }

   }

   public void onPhotoChosen(Context context, Uri photoUri) {
      this.mPhotoUri = photoUri;
      // Uses icon_width for both sides, so centerCrop fills a square icon.
      Picasso.get().load(photoUri).error(R.drawable.ic_my_network).placeholder(R.drawable.ic_my_network).resizeDimen(R.dimen.icon_width, R.dimen.icon_width).centerCrop().into(this.mIconImageView);
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      // Substitutes an empty Bundle when none is given, so the puts below never receive null.
      Bundle state = bundle;
      if(bundle == null) {
         state = new Bundle();
      }

      this.mName = this.mNameEditText.getText().toString();
      this.mDescription = this.mDescEditText.getText().toString();
      state.putString("description", this.mDescription);
      state.putString("name", this.mName);
      // Saves the URI as a Parcelable next to the raw name and description under the keys "name"
      // and "description".
      state.putParcelable("photo", this.mPhotoUri);
      super.onSaveInstanceState(state);
   }

   @OnClick({R.id.cancel_button, R.id.save_button, R.id.up_button})
   public void onViewClicked(View view) {
      switch(view.getId()) {
      case R.id.cancel_button:
         this.onBackPressed();
         break;
      case R.id.save_button:
         boolean valid = this.validateAllFields();
         if(valid) {
            // Only an empty description is replaced; a whitespace-only one is kept, because the
            // description is not trimmed.
            if(this.mDescription.isEmpty()) {
               this.mDescription = "Not added";
            }

            // Append the first free " (n)" suffix to a name already in use.
            if(this.isNetworkNameAlreadyExist(this.mName)) {
               // Stops at the first free candidate: if "Lamp" and "Lamp (1)" exist, the name
               // becomes "Lamp (2)". Each check reloads the account's list.
               for(int i = 1; i < Integer.MAX_VALUE; ++i) {
                  String candidate = this.mName + " (" + i + ")";
                  if(!this.isNetworkNameAlreadyExist(candidate)) {
                     this.mName = candidate;
                     break;
                  }
               }
            }

            // Shown before the asynchronous call, and hidden in both the failure and success
            // callbacks.
            this.showProgressDialog();
            Log.i("Adding", this.mName + "");
            AccountManager.sharedInstance().addNetwork(this.mName, this.mDescription, new ServiceAgentCallback() {
               @Override
               public void onFailure(Exception e) {
                  AddNetworkActivity.this.hideProgressDialog();
                  Toast.makeText(AddNetworkActivity.this.mContext, "Unable to add your network. Please try again.", Toast.LENGTH_LONG).show();
                  // Passes the error on to the base callback after the toast.
                  super.onFailure(e);
               }

               @Override
               public void onSuccess(Object result) {
                  AddNetworkActivity.this.hideProgressDialog();
                  super.onSuccess(result);

                  try {
                     SharedPreferences.Editor editor = AddNetworkActivity.this.getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).edit();

                     try {
                        // With no photo chosen, mPhotoUri is null, so toString throws; the catch
                        // below then stores an empty string instead.
                        editor.putString("NEW_NETWORK_PIC", AddNetworkActivity.this.mPhotoUri.toString());
                     } catch (Throwable e) {
                        editor.putString("NEW_NETWORK_PIC", "");
                     }

                     // apply writes the edits in the background without blocking this callback.
                     editor.apply();
                  } catch (Throwable e) {
                     Toast.makeText(AddNetworkActivity.this.mContext, "Error saving picture.", Toast.LENGTH_LONG).show();
                  }

                  // The result is set before leaving so the caller receives RESULT_OK; the home
                  // screen is then restarted on a new task.
                  AddNetworkActivity.this.setResult(Activity.RESULT_OK);
                  AddNetworkActivity.this.onBackPressed();
                  AddNetworkActivity.this.refreshAndLoadHomeScreen();
               }
            });
         } else {
            // An empty name gives a toast and sends no request.
            Toast.makeText(this.mContext, this.getString(R.string.error_name_empty), Toast.LENGTH_LONG).show();
         }
         break;
      case R.id.up_button:
         this.onBackPressed();
         break;
      }

   }

   /**
    * This BaseActivity hook and the three below do nothing on this screen.
    */
   @Override
   void onBluetoothDisabled() {
   }

   @Override
   void onBluetoothEnabled() {
   }

   @Override
   void onConfigurationUpdated() {
   }

   @Override
   void onStatesUpdated() {
   }

   /**
    * Typing has no effect; the fields are read only when saving and in onSaveInstanceState.
    */
   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
