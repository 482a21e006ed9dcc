/*
 * Shows the about screen with the app version, a title and a label naming the current backend as
 * Development or Production. Every tap goes through the single onClick, which dispatches on the
 * view id: up finishes, the terms button opens TermsOfServiceActivity, the website button opens a
 * web page, and the backend label opens a password dialog. A correct password flips the backend on
 * velnovexServiceAgent, stores the choice under the "backend" preference and closes the OAuth
 * session. When that succeeds it clears all activities, the logged-in flag and the selected sync
 * groups, broadcasts a logout and exits the process one second later.
 */
package com.velnovex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AppHelper;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
   private AppCompatTextView backendTextView;
   /**
    * Counts taps on the version label and is only read modulo 25, so it grows without being reset.
    */
   private int hiddenCounter = 0;
   /**
    * Last text entered in the password dialog, stored before it is compared.
    */
   private String mPassword;
   private AppCompatTextView titleTextView;

   /**
    * Maps the agent's backend to a word: "dev_backend" gives Development, and any other value,
    * null included, gives Production, because "dev_backend".equals(null) is false.
    */
   private void updateBackendText() {
      this.backendTextView.setText(this.getString(R.string.backend_info, new Object[]{"dev_backend".equals(velnovexServiceAgent.sharedInstance().getCurrentBackEnd()) ? "Development" : "Production"}));
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_about);
      ((AppCompatTextView)this.findViewById(R.id.version_textview)).setText(this.getString(R.string.version_info, new Object[]{AppHelper.getAppVersion(this)}));
      this.titleTextView = (AppCompatTextView)this.findViewById(R.id.title_textview);
      this.titleTextView.setText(this.getString(R.string.more_item_about));
      this.backendTextView = (AppCompatTextView)this.findViewById(R.id.backend_textview);
      // Must come after backendTextView is assigned, because updateBackendText writes to that
      // field.
      this.updateBackendText();
      this.backendTextView.setOnClickListener(this);
      this.findViewById(R.id.up_button).setOnClickListener(this);
      this.findViewById(R.id.visit_website_button).setOnClickListener(this);
      this.findViewById(R.id.view_tos_button).setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      // The nested ifs below dispatch on the id, and an id that matches none of the five is
      // ignored.
      int id = view.getId();
      if(id != R.id.backend_textview) {
         if(id != R.id.view_tos_button) {
            if(id != R.id.up_button) {
               if(id != R.id.version_textview) {
                  if(id == R.id.visit_website_button) {
                     // Opens the project website through AppHelper.openWeb.
                     AppHelper.openWeb(this, "https://lighting.example");
                  }
               } else {
                  // Tap 25 and tap 50 make the backend label visible, and any other tap, such as
                  // 26, hides it again.
                  ++this.hiddenCounter;
                  if(this.hiddenCounter % 25 == 0) {
                     this.backendTextView.setVisibility(View.VISIBLE);
                  } else {
                     this.backendTextView.setVisibility(View.INVISIBLE);
                  }
               }
            } else {
               this.finish();
            }
         } else {
            // Opens the terms screen on top of this one, which stays on the back stack.
            this.startActivity(new Intent(this, TermsOfServiceActivity.class));
         }
      } else {
         // Password-guarded switch between the development and production backends.
         AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.VelnovexLightDialog);
         // The dialog is built fresh on every tap of the backend label.
         builder.setTitle("Enter password");
         // Declared final so the positive-button listener below can read its text when OK is
         // pressed.
         final EditText input = new EditText(this);
         input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         builder.setView(input);
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               AboutActivity.this.mPassword = input.getText().toString();
               // Only an exact match continues; any other input lets the dialog close with nothing
               // changed.
               if(AboutActivity.this.mPassword.equals("15555550100")) {
                  // The flip follows the agent's current backend, not the stored preference: dev
                  // goes to production, and anything else goes to dev.
                  if("dev_backend".equals(velnovexServiceAgent.sharedInstance().getCurrentBackEnd())) {
                     velnovexServiceAgent.sharedInstance().changeBackendToProduction();
                     // Persists the new choice under "backend", so the preference matches the
                     // value just set on the agent.
                     SharedPrefManager.sharedManager().setSharedData("backend", "prod_backend");
                  } else {
                     velnovexServiceAgent.sharedInstance().changeBackendToDev();
                     SharedPrefManager.sharedManager().setSharedData("backend", "dev_backend");
                  }

                  // Refreshes the label at once, before the logout below has finished.
                  AboutActivity.this.updateBackendText();
                  SessionManager.sharedInstance().closeOAuthSession(new ServiceAgentCallback() {
                     @Override
                     public void onFailure(Exception e) {
                        // On failure the backend stays switched and the app keeps running; the
                        // error is only logged.
                        Log.e("AboutActivity", "Logout failed!", e);
                     }

                     @Override
                     public void onSuccess(Object result) {
                        InternalActivityStack.finishAllActivities();
                        (new Thread(new Runnable() {
                           @Override
                           public void run() {
                              // The logged-in flag is written on a separate new thread, so this
                              // write has no set order against the broadcast or the exit below.
                              SharedPrefManager.sharedManager().setSharedData("is_logged_in", Boolean.valueOf(false));
                           }
                        })).start();
                        Log.i("AboutActivity", "User logged out! Sending broadcast!");
                        // Clears the selected sync groups by storing an empty string rather than
                        // removing the key.
                        SharedPrefManager.sharedManager().setSharedData("KEY_MUSIC_SYNC_SELECTED_GROUPS", "");
                        AppHelper.sendBroadcast(AboutActivity.this, "com.velnovex.ACTION_LOGGED_OUT", null);
                        // Posts the exit to the label's message queue 1000 ms later, so the
                        // broadcast and preference calls above are already issued.
                        AboutActivity.this.backendTextView.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                              // Ends the whole process, not just this activity.
                              System.exit(0);
                           }
                        }, 1000L);
                     }
                  });
               }

            }
         });
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Cancelling only dismisses the dialog, and no backend or session state changes.
               dialog.cancel();
            }
         });
         // Returns at once; the OK and Cancel listeners run later, when the user picks one.
         builder.show();
      }

   }
}
