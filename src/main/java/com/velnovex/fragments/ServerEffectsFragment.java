/*
 * Shows lighting effects fetched from a server for the wrapper that the host activity supplies,
 * which is a bulb, a group, or null for the whole network, and applies the effect the user picks.
 * onCreateView reads the wrapper from the listener and chooses between a flat ServerEffectsAdapter
 * and a two-section EffectParentAdapter, depending on whether the target mixes strip and non-strip
 * devices. It then starts the fetch, and setEffectData filters the results by what the target's
 * devices support. Picking an effect in the list, or confirming groups in SelectGroupFragment,
 * leads to applyEffect, which resends the effect on a timer while a progress dialog is shown. The
 * host must implement OnEffectsInteractionListener, because onCreateView calls it directly.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.EffectParentAdapter;
import com.velnovex.adapters.ServerEffectsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AppCountDownTimer;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VelnovexUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerEffectsFragment extends ConfigurationChangeObserverFragment implements TitleProvider,
    SelectableFragment, View.OnClickListener, SelectGroupFragment.OnSelectGroupInteractionListener,
    ServerEffectsAdapter.OnSelectEffectListener {
  // Activities that create an instance of this fragment must implement this interface
  // to handle interaction events.
  public interface OnEffectsInteractionListener {
    VelnovexWrapper getCurrentWrapper();
  }

  /**
   * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
   * attached, which covers onCreateView.
   */
  private OnEffectsInteractionListener      mListener;
  private AppCompatTextView                 mFirmwareUpdateRequiredTextView;
  /**
   * Null means network level. The adapter choice, the effect filters and the apply path all branch
   * on this value and on its wrapper type.
   */
  private VelnovexWrapper                      mWrapper;
  private View                              mProgressBar;
  private RecyclerView                      mItemsRecyclerView;
  /**
   * Only one of this field and mEffectsParentAdapter is created per view, and other methods tell
   * which mode is active by which one is non-null.
   */
  private ServerEffectsAdapter              mEffectsAdapter;
  /**
   * -1 means no padding was requested. Any value of zero or more replaces the root view's top
   * padding, and the value is saved in state under KEY_TOP_PADDING.
   */
  private int                               mTopPadding = -1;
  private EffectParentAdapter               mEffectsParentAdapter;
  /**
   * The resend timer from the latest applyEffect; it is held here so that onDestroyView can cancel
   * it.
   */
  private AppCountDownTimer                 mTimer;

  public ServerEffectsFragment() {
    // Required empty public constructor
  }

  /**
   * Arguments are an empty Bundle; nothing is read back from them.
   */
  public static ServerEffectsFragment newInstance() {
    ServerEffectsFragment fragment = new ServerEffectsFragment();
    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * The value is stored even when no view exists yet, so that onCreateView can apply it later;
   * with a live view it is applied at once.
   */
  public void addTopPadding(int topPadding) {
    mTopPadding = topPadding;
    View view = getView();
    if (view != null) {
      view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
    }
  }

  @Override
  public void onConfigurationUpdated() {
    Log.d("ServerEffectsFragment", "onConfigurationUpdated");
    refreshUi();
  }

  @Override
  public void onStatesUpdated() {
    Log.d("ServerEffectsFragment", "onStatesUpdated");
    refreshUi();
  }

  /**
   * On the first view creation neither adapter exists yet, so setWrapper does nothing and the
   * wrapper reaches the adapter through its constructor in getAdapter.
   */
  public void setVelnovexWrapper(VelnovexWrapper velnovexWrapper) {
    mWrapper = velnovexWrapper;
    setWrapper();
  }

  private void refreshUi() {
    Log.d("ServerEffectsFragment", "refreshUi");
    Activity activity = getActivity();
    if (activity == null) {
      Log.i("ServerEffectsFragment",
          "Not attached to the activity. Ignoring configuration/states change.");
      return;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_effects, container, false);
    FontUtil.overrideFonts(inflater.getContext(), view);

    // This must run before getAdapter, because the adapter type and its constructor arguments
    // depend on mWrapper.
    setVelnovexWrapper(mListener.getCurrentWrapper());
    mProgressBar = view.findViewById(R.id.progressbar);
    mFirmwareUpdateRequiredTextView = (AppCompatTextView) view.findViewById(R.id.firmware_update_required_textview);
    mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.items_recyclerview);
    mItemsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(),
        LinearLayoutManager.VERTICAL, false));
    mItemsRecyclerView.setHasFixedSize(true);
    // getAdapter toggles mItemsRecyclerView and mProgressBar, so both must already be assigned
    // above.
    mItemsRecyclerView.setAdapter(getAdapter());

    // A restored value overrides whatever addTopPadding stored before recreation.
    if (savedInstanceState != null) {
      mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
    }
    if (mTopPadding >= 0) {
      view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
    }
    TextView applyButton = (TextView) view.findViewById(R.id.btn_apply);
    // The apply button is shown, labelled as a next step, only for a non-virtual group. This
    // assumes an VelnovexGroup wraps a Group.
    if (!(mWrapper instanceof VelnovexGroup) || ((Group) mWrapper.getWrappedObject()).getIsVirtual()) {
      applyButton.setVisibility(View.GONE);
      applyButton.setText(getString(R.string.button_apply));
    } else {
      applyButton.setText(getString(R.string.button_next));
      applyButton.setVisibility(View.VISIBLE);
    }
    // The click listener is attached even when the button is hidden; onClick ignores any view
    // other than btn_apply.
    applyButton.setOnClickListener(this);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // If items are already loaded, the list is shown; otherwise the progress bar is shown until
    // the fetch callback swaps them. The firmware text view is hidden in both cases.
    if (getItemCount() > 0) {
      mItemsRecyclerView.setVisibility(View.VISIBLE);
      mFirmwareUpdateRequiredTextView.setVisibility(View.GONE);
      mProgressBar.setVisibility(View.GONE);
    } else {
      mItemsRecyclerView.setVisibility(View.GONE);
      mFirmwareUpdateRequiredTextView.setVisibility(View.GONE);
      mProgressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The parent adapter is checked first. The result is 0 when neither adapter exists.
   */
  private int getItemCount() {
    if (mEffectsParentAdapter != null) {
      return mEffectsParentAdapter.getItemCount();
    }
    if (mEffectsAdapter != null) {
      return mEffectsAdapter.getItemCount();
    }
    return 0;
  }

  /**
   * Exactly one of the two adapter fields is created here. The list stays hidden behind the
   * progress bar until the asynchronous fetch succeeds. On failure it only logs, so the progress
   * bar stays visible. A fetch that ends after the screen is left changes nothing.
   */
  private RecyclerView.Adapter getAdapter() {
    mItemsRecyclerView.setVisibility(View.GONE);
    mProgressBar.setVisibility(View.VISIBLE);
    // Network level and groups that mix strip and non-strip devices get the sectioned adapter;
    // every other target gets the flat list.
    if (isBothEffectSupported()) {
      mEffectsParentAdapter = new EffectParentAdapter(mWrapper);
      mEffectsParentAdapter.setListener(this);
    } else {
      mEffectsAdapter = new ServerEffectsAdapter(mWrapper, getContext());
      mEffectsAdapter.setListener(this);
    }
    ServerEffectManager.sharedInstance().checkForEffects(new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object object) {
        if (!isAdded()) return;
        mItemsRecyclerView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // The cast assumes that the manager reports success with an ArrayList of Effect.
        ArrayList<Effect> effects = (ArrayList<Effect>) object;
        setEffectData(effects);
      }

      @Override
      public void onFailure(Exception exception) {
        Log.e("ServerEffectsFragment", "", exception);
      }
    });
    // Returns whichever adapter the branch above created.
    return mEffectsAdapter == null ? mEffectsParentAdapter : mEffectsAdapter;
  }

  /**
   * Flat mode keeps a single kind of effect. If the target has a non-repeater strip, it keeps
   * strip effects except Maui sunrise; otherwise it keeps only non-strip effects. Sectioned mode
   * sorts both kinds into separate lists using the same rules. Strip effects with an index above
   * 180 need isStripNewEffectSupported, and new MR16 effects need isMr16WithNewEffectPresent. For
   * example, on a strip target without new-effect support, index 180 is kept and index 181 is
   * dropped.
   */
  private void setEffectData(ArrayList<Effect> effects) {
    ArrayList<Effect> normalEffects = new ArrayList<>();
    ArrayList<Effect> stripEffects = new ArrayList<>();
    if (mEffectsAdapter != null) {
      for (Effect effect : effects) {
        if (isStripPresent()) {
          if (effect.isStripEffect() && !effect.isMauiSunriseEffect()) {
            if (effect.getIndex() > 180) {
              if (isStripNewEffectSupported()) {
                normalEffects.add(effect);
              }
            } else {
              normalEffects.add(effect);
            }
          }
        } else if (!effect.isStripEffect()) {
          if (effect.isEffectNewMr16()) {
            if (isMr16WithNewEffectPresent()) {
              normalEffects.add(effect);
            }
          } else {
            normalEffects.add(effect);
          }
        }
      }

      mEffectsAdapter.setData(normalEffects, mWrapper);
    } else  {
      for (Effect effect : effects) {
        if (effect.isStripEffect()) {
          if (effect.isMauiSunriseEffect()) {
            // no need to add here
          } else {
            if (effect.getIndex() > 180) {
              if (isStripNewEffectSupported()) {
                stripEffects.add(effect);
              }
            } else {
              stripEffects.add(effect);
            }
          }
        } else if (effect.isEffectNewMr16()) {
          if (isMr16WithNewEffectPresent()) {
            normalEffects.add(effect);
          }
        } else {
          normalEffects.add(effect);
        }
      }

      // now normal and strip separately, after handling above contraints
      ArrayList<EffectParentAdapter.EffectParentItem> effectParentItems = new ArrayList<>();
      // The sections always come in the order normal then strip. Both start collapsed and are
      // added even when their list is empty.
      EffectParentAdapter.EffectParentItem effectParentItem = new EffectParentAdapter.EffectParentItem();
      effectParentItem.setTitle(getString(R.string.normal_effect));
      effectParentItem.setExpanded(false);
      effectParentItem.setSubItems(normalEffects);
      effectParentItems.add(effectParentItem);
      effectParentItem = new EffectParentAdapter.EffectParentItem();
      effectParentItem.setTitle(getString(R.string.strip_effect));
      effectParentItem.setExpanded(false);
      effectParentItem.setSubItems(stripEffects);
      effectParentItems.add(effectParentItem);
      mEffectsParentAdapter.setData(effectParentItems);
    }
  }

  /**
   * A device counts as a strip only if it is a strip and not a repeater. At network level only
   * devices inside non-deleted groups are scanned, and a missing configuration gives false. For a
   * group wrapper, the group whose ID matches the wrapper ID is scanned. Any other wrapper is
   * matched against all non-deleted devices by device ID.
   */
  private boolean isStripPresent() {
    if (mWrapper == null) {
      // network level
      if (ConfigurationManager.sharedInstance().configuration == null) {
        return false;
      }
      for (Group group : ConfigurationManager.sharedInstance().configuration
          .nonDeletedGroups()) {
        for (Device device : group.devices) {
          if (device.isStrip() && !device.isRepeater()) {
            return true;
          }
        }
      }
    } else {
      if (mWrapper instanceof VelnovexGroup) {
        for (Group group : ConfigurationManager.sharedInstance().configuration
            .nonDeletedGroups()) {
          if (group.getGroupID() == mWrapper.getId()) {
            for (Device device : group.devices) {
              if (device.isStrip() && !device.isRepeater()) {
                return true;
              }
            }
          }
        }
      } else {
        for (Device device : ConfigurationManager.sharedInstance().configuration
            .allNonDeletedDevices()) {
          if (device.getDeviceID() == mWrapper.getId()) {
            if (device.isStrip() && !device.isRepeater()) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (outState == null) {
      outState = new Bundle();
    }
    // Saved here so that onCreateView can restore the padding after recreation.
    outState.putInt("KEY_TOP_PADDING", mTopPadding);
    super.onSaveInstanceState(outState);
  }

  /**
   * Both onAttach overloads route to attachListener, so the listener is set whichever one the
   * framework calls.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    attachListener(activity);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    attachListener(context);
  }

  /**
   * Throws if the host does not implement the interface, so a wrong host fails at attach time and
   * not later in onCreateView.
   */
  private void attachListener(Context context) {
    if (context instanceof OnEffectsInteractionListener) {
      mListener = (OnEffectsInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnEffectsInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public CharSequence getTitle(Context context) {
    return context.getString(R.string.title_effects);
  }

  /**
   * Re-pushes the current wrapper to the active adapter each time this page becomes the selected
   * one.
   */
  @Override
  public void onSelected() {
    setWrapper();
  }

  private void setWrapper() {
    if (mEffectsAdapter != null) {
      mEffectsAdapter.setVelnovexWrapper(mWrapper);
    } else if (mEffectsParentAdapter != null) {
      mEffectsParentAdapter.setVelnovexWrapper(mWrapper);
    }
  }

  /**
   * At network level, all non-deleted devices are checked, and a missing configuration gives
   * false. A group wrapper uses the matching real group's non-deleted devices, falling back to a
   * virtual group's sub-group devices. A bulb wrapper, or a group found in neither lookup, gives
   * false.
   */
  private boolean isBothEffectSupported() {
    if (mWrapper == null) {
      if (ConfigurationManager.sharedInstance().configuration == null) {
        return false;
      }
      return isBothEffectSupported(ConfigurationManager.sharedInstance().configuration
          .allNonDeletedDevices());
    }
    boolean isBothSupported = false;
    if (mWrapper instanceof VelnovexGroup) {
      Group group = ConfigurationManager.sharedInstance().configuration
          .groupByGroupID(mWrapper.getId());
      if (group != null) {
        isBothSupported = isBothEffectSupported(group.nonDeletedDevices());
      } else {
        group = ConfigurationManager.sharedInstance().configuration
            .virtualGroupByGroupID(mWrapper.getId());
        if (group != null) {
          isBothSupported = isBothEffectSupported(group.getSubGroupDevices());
        }
      }
    }
    return isBothSupported;
  }

  /**
   * Gateways, astronomical timers, smart plugs and BLE remotes are skipped. A strip that is a
   * repeater falls into the else branch and counts as a normal bulb. For a group, one strip plus
   * one ordinary bulb gives true, while strips alone give false.
   */
  private boolean isBothEffectSupported(List<Device> devices) {
    boolean isNormalBulbPresent = false;
    boolean isStrip = false;
    for (Device dev : devices) {
      if (dev.isGateway() || dev.isAstronomicalTimer() || dev.isSmartPlug() || dev.isBleRemote()) {
        continue;
      }
      if (dev.isStrip() && !dev.isRepeater()) {
        isStrip = true;
        // at network level a strip alone is enough to show both effect lists
        if (mWrapper == null) {
          isNormalBulbPresent = true;
          break;
        }
      } else {
        isNormalBulbPresent = true;
      }
    }

    return isNormalBulbPresent && isStrip;
  }

  /**
   * With nothing selected, a toast is shown. A bulb wrapper applies the effect itself at intensity
   * 1.0f. A group or network target first opens SelectGroupFragment, passing the group ID or -1,
   * and the choice comes back through onSelectGroups.
   */
  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.btn_apply) {
      Effect effect = null;
      if (mEffectsAdapter != null) {
        effect = mEffectsAdapter.getSelectedEffect();
      } else if (mEffectsParentAdapter != null) {
        effect = mEffectsParentAdapter.getSelectedEffect();
      }
      if (effect == null) {
        Toast.makeText(getContext(), "Please select an effect", Toast.LENGTH_SHORT).show();
      } else {
        if (mWrapper instanceof VelnovexBulb) {
          mWrapper.applyEffect(effect, 1.0f);
        } else {
          SelectGroupFragment fragment = SelectGroupFragment.newInstance(true,
              (mWrapper instanceof VelnovexGroup ? mWrapper.getId() : -1));
          // We're interested in the result, so we ask SelectGroupFragment to
          // reply to us.
          fragment.setTargetFragment(ServerEffectsFragment.this, 0);
          fragment.show(getFragmentManager(), null);
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The device list is all non-deleted devices at network level, the wrapped device, or the
   * wrapped group's devices field. Any other wrapped object leaves the list empty before it is
   * passed to the utility check.
   */
  private boolean isMr16WithNewEffectPresent() {
    List<Device> devices = new ArrayList<>();
    if (mWrapper == null) {
      if (ConfigurationManager.sharedInstance().configuration == null) {
        return false;
      }
      devices.addAll(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices());
    } else {
      if (mWrapper.getWrappedObject() instanceof Device) {
        devices.add((Device) mWrapper.getWrappedObject());
      } else if (mWrapper.getWrappedObject() instanceof Group) {
        devices.addAll(((Group) mWrapper.getWrappedObject()).devices);
      }
    }
    return VelnovexUtils.isNewMr16EffectSupported(devices);
  }

  /**
   * Builds the device list the same way as isMr16WithNewEffectPresent, but asks about new strip
   * effects.
   */
  private boolean isStripNewEffectSupported() {
    List<Device> devices = new ArrayList<>();
    if (mWrapper == null) {
      if (ConfigurationManager.sharedInstance().configuration == null) {
        return false;
      }
      devices.addAll(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices());
    } else {
      if (mWrapper.getWrappedObject() instanceof Device) {
        devices.add((Device) mWrapper.getWrappedObject());
      } else if (mWrapper.getWrappedObject() instanceof Group) {
        devices.addAll(((Group) mWrapper.getWrappedObject()).devices);
      }
    }
    return VelnovexUtils.isNewStripEffectSupported(devices);
  }

  /**
   * An empty array, or having no selected effect, does nothing. With more than one group, the
   * effect goes out at network level; groups[0] is still passed, but applyEffect checks the
   * network flag first, so it is not used.
   */
  @Override
  public void onSelectGroups(Group[] groups) {
    Effect effect = null;
    if (mEffectsAdapter != null) {
      effect = mEffectsAdapter.getSelectedEffect();
    } else if (mEffectsParentAdapter != null) {
      effect = mEffectsParentAdapter.getSelectedEffect();
    }
    if (effect == null) {
      return;
    }
    if (groups.length > 0) {

      final Effect finalEffect = effect;
      applyEffect(groups.length > 1, groups[0], null, finalEffect);
    }
  }

  /**
   * Pending SDK commands are cleared before sending starts. At most one of the three targets is
   * used, in priority order: network, then group, then device.
   */
  private void applyEffect(final boolean isNetworkLevel, final Group group, final Device device, final Effect effect) {
    showProgressDialog();

    VelnovexSDK.sharedManager().clearPendingAPIBuffer();

    // With a 700 ms interval, the 2100 ms total spans three intervals, and each tick sends the
    // effect again.
    final long COUNT_DOWN_TIME = 2100;
    // resend the effect on every tick so it reaches all devices
    mTimer = new AppCountDownTimer(COUNT_DOWN_TIME, 700) {

      @Override
      public void onTick(long millisUntilFinished) {
        // Posting to the view's message queue runs each send on the UI thread.
        mFirmwareUpdateRequiredTextView.post(() -> {
          if (isNetworkLevel) {
            sendEffectNetworkLevel(effect);
          } else if (group != null) {
            sendEffectToGroup(group, effect);
          } else if (device != null) {
            sendEffectToDevice(device, effect);
          }
        });
      }

      @Override
      public void onFinish() {
        // The dialog is hidden 100 ms after the countdown ends.
        mFirmwareUpdateRequiredTextView.postDelayed(ServerEffectsFragment.this::hideProgressDialog, 100);
      }

    };
    mTimer.start();

  }

  private void sendEffectNetworkLevel(Effect effect) {
    // The same call is used no matter which groups were chosen in the dialog.
    BulbManager.sharedInstance().startEffectForAllGroup(effect);
  }

  private void sendEffectToGroup(Group group, Effect effect) {
    // The name match is exact and case-sensitive. Candlelight goes through setCandleLightEffect
    // with the candlelight color at intensity 1.0f, while other effects are started by their
    // manager index and name.
    if ("Candlelight".equals(effect.getName())) {
      int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
      BulbManager.sharedInstance().setCandleLightEffect(true, group, ILColor.candlelightColor(), effectId, 1.0f);
    } else {
      int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
      BulbManager.sharedInstance().startEffect(effectId, effect.getName(), group);
    }
  }

  private void sendEffectToDevice(Device device, Effect effect) {
    // Mirrors sendEffectToGroup for a single device, with the same exact Candlelight name match.
    if ("Candlelight".equals(effect.getName())) {
      int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
      BulbManager.sharedInstance().setCandleLightEffect(true, device, ILColor.candlelightColor(), effectId, 1.0f);
    } else {
      int effectId = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
      BulbManager.sharedInstance().startEffect(effectId, effect.getName(), device);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling stops further ticks, which post to a view that no longer exists after this point.
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  /**
   * Called by the adapters when an effect is picked. Null means the whole network, and group and
   * bulb wrappers are sent their wrapped object. A wrapper of any other type applies nothing.
   */
  @Override
  public void onEffectSelected(Effect effect) {
    // apply effect
    if (mWrapper == null) {
      applyEffect(true, null, null, effect);
    } else if (mWrapper instanceof VelnovexGroup) {
      applyEffect(false, (Group) mWrapper.getWrappedObject(), null, effect);
    } else if (mWrapper instanceof VelnovexBulb) {
      applyEffect(false, null, (Device) mWrapper.getWrappedObject(), effect);
    }
  }
}
