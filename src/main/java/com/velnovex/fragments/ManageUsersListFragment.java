/*
 * Lists the users a configuration is shared with, plus pending invitations, building rows from two
 * JSON arrays kept on the AccountManager singleton. refresh fetches accepted shares and then
 * unaccepted ones, stores both and rebuilds the adapter, showing a progress dialog until the
 * second request ends. Tapping a row opens a dialog that targets this fragment. Permission changes
 * and the invite screen are passed to a host activity implementing
 * OnManageUserInteractionListener, and removals and access changes end with a fresh refresh.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.SharedConfigListActivity;
import com.velnovex.adapters.BaseSharedConfigsAdapter;
import com.velnovex.adapters.ManageUserAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.EditInvitedItemDialog;
import com.velnovex.dialogs.EditManageUserItemDialog;
import com.velnovex.dialogs.InviteFromDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageUsersListFragment extends SharedConfigListFragment implements InviteFromDialog.OnInviteItemInteractionListener,
    ChooseAccessLevelFragment.AccessLevelChangeListener

{
  public static ManageUsersListFragment newInstance()
  {
    ManageUsersListFragment fragment;

    fragment = new ManageUsersListFragment();
    return (fragment);
  }

  /**
   * Created lazily by getAdapter and set to null in onDestroy. Network callbacks check it before
   * updating rows.
   */
  public ManageUserAdapter mAdapter = null;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // While editing the button reads Done; otherwise it shows the invite label from getTextResId.
    if(getEditing())
    {
      button.setText(R.string.button_done);
    }
    else
    {
      button.setText(getTextResId());
    }
  }

  @Override
  protected void onButtonClick()
  {
    InviteFromDialog dialog;

    dialog = new InviteFromDialog();
    // The invite dialog reports back to this fragment with request code 3.
    dialog.setTargetFragment(this, 3);
    dialog.show(getFragmentManager(), "OptionsDialogFragment");
  }

  @Override
  protected int getTextResId()
  {
    return (R.string.button_invite_users);
  }

  @Override
  protected void onEditButtonClick()
  {

  }

  @Override
  protected void onDoneButtonClick()
  {
    //if the activity is SharedConfigListActivity try to terminate the edit state
    if(getActivity() instanceof SharedConfigListActivity)
    {
      ((SharedConfigListActivity) getActivity()).endEditing();
    }
  }

  @Override
  protected BaseSharedConfigsAdapter getAdapter()
  {
    if(mAdapter == null)
    {
      mAdapter = new ManageUserAdapter();
    }
    return (mAdapter);
  }

  @Override
  public void delete(SharedConfig item)
  {

  }

  /**
   * Accepted shares take their access level from privilegeType. Pending shares are forced to level
   * 3 and shown as name plus shareeName, so "A" and "B" display as "A B". Profile image paths are
   * read from the PREFS_PICS preferences keyed by uid, and are "" when none is stored. A bad entry
   * is skipped and the loop continues. This needs a non-null context.
   */
  @Override
  protected List<SharedConfig> getTextItems(boolean background)
  {
    List<SharedConfig> accessItems;

    accessItems = new ArrayList<>();
    if(AccountManager.sharedInstance().shares != null)
    {
      for(int i = 0; i < AccountManager.sharedInstance().shares.length(); i++)
      {
        final JSONObject accessItem;
        try
        {
          accessItem = AccountManager.sharedInstance().shares.getJSONObject(i);
          final String sharedProfileImagePath;
          sharedProfileImagePath = getContext().getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).getString(accessItem.optString("uid"), "");
          accessItems.add(new SharedConfigImpl(accessItem.optInt("privilegeType"), accessItem.optString("uid"), accessItem.optString("name"), accessItem.optString("otherName"), 1, sharedProfileImagePath));
        }
        catch(JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    if(AccountManager.sharedInstance().unAcceptedShares != null)
    {
      for(int i = 0; i < AccountManager.sharedInstance().unAcceptedShares.length(); i++)
      {
        final JSONObject accessItem;
        try
        {
          accessItem = AccountManager.sharedInstance().unAcceptedShares.getJSONObject(i);
          final String sharedProfileImagePath;
          sharedProfileImagePath = getContext().getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).getString(accessItem.optString("uid"), "");
          accessItems.add(new SharedConfigImpl(3, accessItem.optString("uid"), accessItem.optString("name") + " " + accessItem.optString("shareeName"), accessItem.optString("shareeName") , 1, sharedProfileImagePath));
        }
        catch(JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    return (accessItems);
  }

  /**
   * The unaccepted-shares request runs after the first request whether it succeeds or fails. A
   * failed shares fetch stores null, which getTextItems then skips, so pending invitations still
   * load. The adapter is only rebuilt when the second request succeeds.
   */
  public void refresh()
  {
    showProgress();
    AccountManager.sharedInstance().getSharedConfigurations(new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object object)
      {
        // progress is hidden by the unaccepted shares callback
        AccountManager.sharedInstance().setShares((JSONArray) object);
        AccountManager.sharedInstance().getUnAcceptedSharedConfigurations(new ServiceAgentCallback()
        {
          @Override
          public void onSuccess(Object object)
          {
            hideProgress();
            AccountManager.sharedInstance().setUnAcceptedShares((JSONArray) object);
            // The response may arrive after the fragment is destroyed or detached, so both the
            // adapter and the context are checked before building rows.
            if(mAdapter != null && getContext() != null)
            {
              mAdapter.setSharedConfigItems(getTextItems(false));
            }
          }

          @Override
          public void onFailure(Exception exception)
          {
            hideProgress();
            AccountManager.sharedInstance().setUnAcceptedShares(null);
          }
        });
      }

      @Override
      public void onFailure(Exception e)
      {
        super.onFailure(e);
        AccountManager.sharedInstance().setShares(null);
        AccountManager.sharedInstance().getUnAcceptedSharedConfigurations(new ServiceAgentCallback()
        {
          @Override
          public void onSuccess(Object object)
          {
            hideProgress();
            AccountManager.sharedInstance().setUnAcceptedShares((JSONArray) object);
            if(mAdapter != null && getContext() != null)
            {
              mAdapter.setSharedConfigItems(getTextItems(false));
            }
          }

          @Override
          public void onFailure(Exception exception)
          {
            hideProgress();
            AccountManager.sharedInstance().setUnAcceptedShares(null);
          }
        });
      }
    });
  }

  @Override
  public void showEditDialogFor(SharedConfig item)
  {
    if(getActivity() == null)
    {
      Log.w(LOG_TAG, "Fragment not attached to activity", new Throwable("Fragment not attached to activity"));
      return;
    }

    if(item.getAccessLevel() != 3) //3 marks a not yet accepted invitation
    {
      final EditManageUserItemDialog dialog;
      dialog = new EditManageUserItemDialog();
      dialog.mConfig = item;
      dialog.setTargetFragment(this, 2);
      dialog.show(getFragmentManager(), "OptionsDialogFragment");
    }
    else
    {
      final EditInvitedItemDialog dialog;

      dialog = new EditInvitedItemDialog();
      dialog.mConfig = item;
      // Pending invitations open their own dialog with request code 2346, while other items use
      // code 2.
      dialog.setTargetFragment(this, 2346);
      dialog.show(getFragmentManager(), "OptionsDialogFragment");
    }
  }

  @Override
  public void launchInviteUserScreen(String emailText, String token, Uri sharedProfileImage, boolean isKid)
  {
    FragmentActivity activity;

    activity = getActivity();
    if(activity instanceof OnManageUserInteractionListener)
    {
      OnManageUserInteractionListener listener = (OnManageUserInteractionListener) activity;
      listener.launchInviteUserScreen(emailText, token, sharedProfileImage, isKid);
    }
  }

  /**
   * Every tapped row opens the invitation dialog, whatever its access level.
   */
  @Override
  public void onItemClick(SharedConfig item)
  {
    if(getActivity() == null)
    {
      Log.w(LOG_TAG, "Fragment not attached to activity", new Throwable("Fragment not attached to activity"));
      return;
    }

    final EditInvitedItemDialog dialog;

    dialog = new EditInvitedItemDialog();
    dialog.mConfig = item;
    dialog.setTargetFragment(this, 2346);
    dialog.show(getFragmentManager(), "OptionsDialogFragment");
  }

  @Override
  public void changePermission(SharedConfig item)
  {
    FragmentActivity activity;

    activity = getActivity();
    if(activity instanceof OnManageUserInteractionListener)
    {
      OnManageUserInteractionListener listener = (OnManageUserInteractionListener) activity;
      listener.launchChooseAccessScreen(item, this);
    }
  }

  @Override
  public void removeUser(SharedConfig item)
  {
    showProgress();
    // The share is identified by its access level and email. On success refresh shows progress
    // again and hides it when it finishes. On failure the dialog is hidden here.
    AccountManager.sharedInstance().deleteSharedConfigurations(item.getAccessLevel(), item.getEmail(), new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object object)
      {
        super.onSuccess(object);
        refresh();
      }

      @Override
      public void onFailure(Exception e)
      {
        hideProgress();
        super.onFailure(e);
      }
    });
  }

  @Override
  public void onAccessLevelChange(SharedConfig item, int accessLevel)
  {
    // The list is reloaded from the server whatever the new level is.
    refresh();
  }

  /**
   * Requires the host to be a BaseActivity; a detached fragment skips the dialog call.
   */
  private void showProgress()
  {
    if(getActivity() != null)
    {
      ((BaseActivity)getActivity()).showProgressDialog();
    }
  }

  private void hideProgress()
  {
    if(getActivity() != null)
    {
      ((BaseActivity)getActivity()).hideProgressDialog();
    }
  }

/**
 * Implemented by the host activity to open the access-level and invite screens on this list's
 * behalf.
 */
public interface OnManageUserInteractionListener
{
  void launchChooseAccessScreen(SharedConfig item, ManageUsersListFragment fragment);

  void launchInviteUserScreen(String emailText, String token, Uri sharedProfileImage, boolean isKid);
}


  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.i("Choose\u00A0Access", "Destroying manage user");
    // Releases the adapter so late network callbacks skip the row update.
    mAdapter = null;
  }
}
