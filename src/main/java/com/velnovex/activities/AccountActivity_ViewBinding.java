/*
 * Binds AccountActivity's views for ButterKnife. The constructor looks up required text views in
 * the source view and writes them into the activity's fields, then attaches debounced click
 * listeners that forward to target.onClick on seven views. Each clickable view is kept in its own
 * field so unbind can detach its listener later. unbind clears the activity fields, the listeners
 * and the view references, and works once; a second call throws IllegalStateException.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class AccountActivity_ViewBinding implements Unbinder {
   /**
    * Non-null only while bound; unbind nulls it, and it serves as the flag that detects a repeat
    * unbind.
    */
   private AccountActivity target;
   private View view7f0a04e3;
   private View view7f0a04c3;
   private View view7f0a0504;
   private View view7f0a04b8;
   private View view7f0a04d4;
   private View view7f0a009e;
   private View view7f0a0209;

   public AccountActivity_ViewBinding(final AccountActivity target, View source) {
      this.target = target;
      // The quoted text describes the binding and is used in the error raised if the view is
      // missing.
      target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
      // tv_email is both a field and a click target, so it is looked up once and the same View is
      // cast and given a listener.
      View view = Utils.findRequiredView(source, R.id.tv_email, "field 'tvEmail' and method 'onClick'");
      target.tvEmail = Utils.castView(view, R.id.tv_email, "field 'tvEmail'", TextView.class);
      this.view7f0a04e3 = view;
      // ButterKnife's debouncing listener drops a click that comes right after another one, before
      // the next main-loop pass, so a double tap calls onClick once.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      target.tvActiveDevice = Utils.findRequiredViewAsType(source, R.id.tv_active_device, "field 'tvActiveDevice'", TextView.class);
      target.tvGroup = Utils.findRequiredViewAsType(source, R.id.tv_total_group, "field 'tvGroup'", TextView.class);
      target.tvPending = Utils.findRequiredViewAsType(source, R.id.tv_pending_invitation, "field 'tvPending'", TextView.class);
      // These views bind only the click method, so no activity field is set and the view is kept
      // here just for unbind.
      view = Utils.findRequiredView(source, R.id.tv_change_password, "method 'onClick'");
      this.view7f0a04c3 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      view = Utils.findRequiredView(source, R.id.tv_manage_users, "method 'onClick'");
      this.view7f0a0504 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      view = Utils.findRequiredView(source, R.id.tv_accept_invitation, "method 'onClick'");
      this.view7f0a04b8 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      view = Utils.findRequiredView(source, R.id.tv_delete_account, "method 'onClick'");
      this.view7f0a04d4 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      view = Utils.findRequiredView(source, R.id.btn_logout, "method 'onClick'");
      this.view7f0a009e = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
      view = Utils.findRequiredView(source, R.id.img_profile, "method 'onClick'");
      this.view7f0a0209 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View clicked) {
            target.onClick(clicked);
         }
      });
   }

   @Override
   public void unbind() {
      // Copies to a local and nulls the field first, so the check below sees null on any later
      // call.
      AccountActivity target = this.target;
      if(target != null) {
         this.target = null;
         target.tvName = null;
         target.tvEmail = null;
         target.tvActiveDevice = null;
         target.tvGroup = null;
         target.tvPending = null;
         // All seven view fields are set in the constructor, so none is null on the first unbind.
         this.view7f0a04e3.setOnClickListener(null);
         this.view7f0a04e3 = null;
         this.view7f0a04c3.setOnClickListener(null);
         this.view7f0a04c3 = null;
         this.view7f0a0504.setOnClickListener(null);
         this.view7f0a0504 = null;
         this.view7f0a04b8.setOnClickListener(null);
         this.view7f0a04b8 = null;
         this.view7f0a04d4.setOnClickListener(null);
         this.view7f0a04d4 = null;
         this.view7f0a009e.setOnClickListener(null);
         this.view7f0a009e = null;
         this.view7f0a0209.setOnClickListener(null);
         this.view7f0a0209 = null;
      } else {
         // Reached on a second unbind, because target was nulled by the first.
         throw new IllegalStateException("Bindings already cleared.");
      }
   }
}
