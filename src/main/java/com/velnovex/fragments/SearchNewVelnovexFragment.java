/*
 * Runs the screen for pairing new bulbs: it scans for bulbs, gives each new one a color, and shows
 * it as a draggable circle that the user drops onto group pages in a ViewPager. onCreateView
 * builds the views and the group adapter, turns socket sync off and starts the search 250 ms
 * later. Connected devices, whether found at start or reported by local broadcasts, go into a
 * queue that is handled one device at a time on a main-looper handler. Each device goes through
 * processDevice and onNewVelnovexBulbFound, which chain getDeviceType, updateDeviceInfo and a
 * setColor call that has a timeout, and then through addBulbToUi. A 90-second timer shows the
 * "none found" state with try-again and troubleshoot buttons, and onDestroy undoes the setup.
 */
package com.velnovex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.velnovex.logger.Log;

import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.adapters.SearchNewVelnovexGroupsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.pagetransformers.CubeTransformer;
import com.velnovex.sdk.VelnovexDef;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.IconUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own page-change listener for the drop-area pager and its own click listener
 * for the title-bar, try-again, troubleshoot, next and up buttons wired in onCreateView.
 */
public class SearchNewVelnovexFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {


  private TextView mSearchingMessageTextView;
  private ViewPager.PageTransformer mCubePageTransformer = new CubeTransformer();
  private ViewPager mBulbDropAreaViewPager;
  private SearchNewVelnovexGroupsAdapter mSearchNewVelnovexPageAdapter;
  private AppCompatTextView mDragLine1;
  /**
   * List of found VELNOVEX bulbs
   */
  ArrayList<Device> mFoundVelnovexBulbs = new ArrayList<>();
  /**
   * FIFO of devices waiting for type lookup and color assignment.
   * chooseNextDeviceForProcessingIfAvailable processes the head and afterProcessing removes it, so
   * the head stays queued while in flight and addToProcessQueue will not add it a second time.
   */
  private final List<Device> mProcessBulbsQueue = new ArrayList<>();
  // Set once a bulb has been paired; keeps the searching and timeout UI from showing again
  private static boolean isSearchAfterPairing = false;

  /**
   * Pool of tint colors for devices outside the white A19/BR30 case. getNextAvailableColor takes
   * from the front, returnColorToAvailableColorsPool appends at the end, and each new search
   * rebuilds the same four entries.
   */
  private List<ILColor> mAvailableColors = new ArrayList<>(Arrays.asList(new ILColor(Color.CYAN), new ILColor(Color.RED), new ILColor(Color.GREEN), new ILColor(Color.MAGENTA)));
  /**
   * Separate pool for non-strip white A19 and BR30 bulbs, rebuilt from getWhiteColors on every new
   * search.
   */
  private List<ILColor> mAvailableWhitesColors = getWhiteColors();
  /**
   * Builds a new list on each call, so taking colors from one pool never shrinks a pool built
   * later. The six entries alternate between two ILColor values.
   */
  private List<ILColor> getWhiteColors() {
    return new ArrayList<>(Arrays.asList(new ILColor(0.0F, 0.26666668F, 0.43529412F, 1.0F),
            new ILColor(1.0F, 0.74509805F, 0.0F, 0.11372549F), new ILColor(0.0F, 0.26666668F, 0.43529412F, 1.0F),
            new ILColor(1.0F, 0.74509805F, 0.0F, 0.11372549F), new ILColor(0.0F, 0.26666668F, 0.43529412F, 1.0F),
            new ILColor(1.0F, 0.74509805F, 0.0F, 0.11372549F)));
  }

  /**
   * Main-looper handler used for queue steps, the 90-second scan timeout and the 20-second
   * setColor timeouts. Calling removeCallbacksAndMessages(null) on it therefore cancels all of
   * these at once, including queue steps that are still pending.
   */
  Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * True while the queue head is being processed, which keeps one device in flight.
   * chooseNextDeviceForProcessingIfAvailable sets it, and afterProcessing or a new search clears
   * it.
   */
  private boolean mProcessingQueue = false;
  /**
   * Counts try-again taps since a circle was last added; addBulbToUi resets it to 0. At 3 or more,
   * onNewVelnovexBulbFound skips the type lookup and setColor. For example, the third tap makes it
   * 3 and the next bulb goes straight to the UI.
   */
  private int mTryAgainCount = 0;

  // Variables for Searching UI
  LinearLayout mSearchingLayout;
  private Button mTroubleshootButton;
  private Button mTryAgainButton;
  private Button mNextButton;
  /**
   * Shows the currently found VELNOVEX bulbs
   */
  LinearLayout mFoundBulbsContainer;
  /**
   * Null until initBroadCastReciever builds it and again after stopScanning unregisters it. It is
   * registered under both the connected and the disconnected action.
   */
  private BroadcastReceiver mReceiver;
  private ImageButton mUpButton;
  /**
   * Listener given to the adapter in onCreateView. It is kept in a field so callers can fetch it
   * through getmSearchAdapterInteractionListener.
   */
  private SearchNewVelnovexGroupsAdapter.OnSearchAdapterInteractionListener mSearchAdapterInteractionListener;
  /**
   * Scan-timeout runnable of the current search, replaced on every search. processDevice removes
   * it once a device is processed successfully.
   */
  private Runnable mShowTimeoutUiRunnable;

  /**
   * This interface must be implemented by activities that contain this
   * fragment.
   */
  public interface OnSearchNewVelnovexInteractionListener {

  }

  /**
   * Set in onAttach. The interface declares no methods, so the cast only confirms the type of the
   * host.
   */
  private OnSearchNewVelnovexInteractionListener mListener;

  public SearchNewVelnovexFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment SearchNewVelnovexFragment.
   */
  public static SearchNewVelnovexFragment newInstance() {
    SearchNewVelnovexFragment fragment = new SearchNewVelnovexFragment();
    // The bundle stays empty. It only gives onCreate a non-null getArguments result.
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The result is discarded and no arguments are read.
    getArguments();
  }

  @Override
  public void onPause() {
    super.onPause();
      // Every bulb in mFoundVelnovexBulbs gets a turnOnBulb call on pause. The list is not cleared
      // here, so onDestroy and the next search repeat the call for the same devices.
      for (Device device : mFoundVelnovexBulbs)
        BulbManager.sharedInstance().turnOnBulb(device);
  }

  public SearchNewVelnovexGroupsAdapter.OnSearchAdapterInteractionListener getmSearchAdapterInteractionListener() {
    return mSearchAdapterInteractionListener;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The flag is static and shared by every instance of the fragment. Resetting it lets the next
    // instance show the searching and timeout UI again.
    isSearchAfterPairing = false;
    mHandler.removeCallbacks(mShowTimeoutUiRunnable);
    // Beyond the timeout, this drops queued processing steps and any pending setColor timeouts.
    mHandler.removeCallbacksAndMessages(null);
    // Pairs with setSkippingSocketOn(true) in onCreateView, turning socket sync back on.
    SocketManager.sharedManager().setSkippingSocketOn(false);
    for (Device device : mFoundVelnovexBulbs)
      BulbManager.sharedInstance().turnOnBulb(device);
    // Last step: ends the scan, leaves setup mode and unregisters the receiver.
    stopScanning();
  }

  /**
   * Stops scanning and unregisters the connection receiver
   */
  public void stopScanning() {
    Log.d("SearchNewVelnovexFragment", "stopScanning");
    BulbManager.sharedInstance().stopSearchingBulbs();
    BulbManager.sharedInstance().exitSetupMode();
    if (mReceiver != null) {
      // One unregister call removes the receiver for both actions it was registered under. Nulling
      // the field makes the next search build a new receiver.
      LocalBroadcastManager.getInstance(mSearchingLayout.getContext()).unregisterReceiver(mReceiver);
      mReceiver = null;
    }
  }

  /**
   * Reached from the 90-second timeout runnable. It returns early once a bulb has been paired, so
   * a late timeout does not cover a finished pairing.
   */
  private void showSearchTimedOutUi() {
    if (isSearchAfterPairing) { //a bulb has already been paired
      return;
    }

    // Clears all handler work, including queue steps and setColor timeouts that are still pending.
    mHandler.removeCallbacksAndMessages(null);


    mSearchingMessageTextView.setText(R.string.no_velnovex_found_new);
    mSearchingMessageTextView.setTextColor(getResources().getColor(R.color.editTextErrorColor));
    // Swaps the top compound drawable. getCompoundDrawables returns left, top, right and bottom in
    // that order, so index 1 is the drawable set here, which is then tinted white.
    mSearchingMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.searching_ilumis, 0, 0);
    Drawable[] drawables = mSearchingMessageTextView.getCompoundDrawables();
    if (drawables.length > 0 && drawables[1] != null) {
      drawables[1].setTint(Color.WHITE);
    }
    mSearchingLayout.setVisibility(View.VISIBLE);
    mTryAgainButton.setVisibility(View.VISIBLE);
    mTroubleshootButton.setVisibility(View.VISIBLE);
  }

  /**
   * Searching state: try-again, troubleshoot and next are hidden and up is shown. bringToFront
   * draws the layout above its sibling views.
   */
  private void showSearchingUi() {
    if (isSearchAfterPairing) { //a bulb has already been paired
      return;
    }

    mSearchingLayout.setVisibility(View.VISIBLE);
    mSearchingLayout.bringToFront();
    mTryAgainButton.setVisibility(View.INVISIBLE);
    mTroubleshootButton.setVisibility(View.INVISIBLE);

    mNextButton.setVisibility(View.INVISIBLE);
    mUpButton.setVisibility(View.VISIBLE);

    // A freshly set drawable does not animate by itself, so the top drawable is started when it is
    // an AnimationDrawable.
    mSearchingMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
    Drawable[] drawables = mSearchingMessageTextView.getCompoundDrawables();
    if (drawables.length > 0 && drawables[1] instanceof AnimationDrawable) {
      AnimationDrawable animation = (AnimationDrawable) drawables[1];
      animation.start();
    }
  }

  /**
   * Starts scanning for VELNOVEX bulbs.
   * Clears the list of found bulbs and registers for connection notifications.
   */
  public void startSearchingForVelnovexBulbs() {
    // The order matters. Found bulbs are turned on before the list is cleared. Handler work and
    // the queue are reset before the new timeout is armed. The receiver is registered before the
    // scan starts, and bulbs that are already connected are queued last.
    Log.d("SearchNewVelnovexFragment", "startSearchingForVelnovexBulbs");
    for (Device device : mFoundVelnovexBulbs)
      BulbManager.sharedInstance().turnOnBulb(device);
    mFoundVelnovexBulbs.clear();

    showSearchingUi();
    mProcessingQueue = false;
    // Cancels the previous search's timeout and any queued steps before the new timeout is posted
    // below. Without this, an old 90-second timer could fire during the new search.
    mHandler.removeCallbacksAndMessages(null);
    mNextButton.setEnabled(true);
    synchronized (mProcessBulbsQueue) {
      mProcessBulbsQueue.clear();
    }
    if (mReceiver == null) {
      initBroadCastReciever();
    }

    // Registers the same receiver under both actions. onReceive tells them apart by
    // intent.getAction().
    LocalBroadcastManager.getInstance(mSearchingLayout.getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
    LocalBroadcastManager.getInstance(mSearchingLayout.getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
    // Resets both color pools, so colors taken during the last search are handed out again from
    // the front.
    mAvailableColors = new ArrayList<>(Arrays.asList(new ILColor(Color.CYAN), new ILColor(Color.RED), new ILColor(Color.GREEN), new ILColor(Color.MAGENTA)));
    mAvailableWhitesColors = getWhiteColors();

    BulbManager.sharedInstance().enterSetupMode();
    // Clears the adapter's static bulbDraggedToGroup flag at the start of each search.
    SearchNewVelnovexGroupsAdapter.bulbDraggedToGroup = false;
    BulbManager.sharedInstance().searchForStrongestSignalBulbsExcludingMacs(true);

    mShowTimeoutUiRunnable = new Runnable() {
      @Override
      public void run() {
        Log.v("SearchNewVelnovexFragment", "Scan timeout reached. Calling showSearchTimedOutUi()");
        showSearchTimedOutUi();
      }
    };

    // 90 * 1000 ms = 90 seconds. processDevice's success path removes this runnable, so the
    // timed-out UI appears only if no device finishes successfully first.
    mHandler.postDelayed(mShowTimeoutUiRunnable, 90 * 1000);

    // A local broadcast sent before the receiver was registered is not delivered to it, so bulbs
    // that are already connected are picked up here instead. Devices the configuration already
    // knows are skipped.
    for (Device device : BulbManager.sharedInstance().getAllConnectedDevices()) {
      Log.v("SearchNewVelnovexFragment", "Adding already connected bulb to UI...!");
      // Only connected devices whose MAC the configuration does not have yet are queued here.
      Device filteredDevice = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(device.getMacAddress());

      if (filteredDevice == null)
        addToProcessQueue(device, true);
    }



  }

  /**
   * Reads the MAC string from the "data" extra and ignores intents without one. A disconnect first
   * tries to remove the circle. For either action, the device is queued only if getConnectedDevice
   * still returns it.
   */
  private void initBroadCastReciever() {
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        String mac = intent.getStringExtra("data");
        if (mac != null) {
          byte[] address_bytes = Device.stringToMacByteArray(mac);

          if ("NOTIF_BULB_MANAGER_BULB_DISCONNECTED".equals(intent.getAction())) {
            Log.w("SearchNewVelnovexFragment", "Got disconnection for: " + VelnovexSDK.bytesToString(address_bytes));
            removeBulbFromUi(address_bytes);
          } else {
            Log.i("SearchNewVelnovexFragment", "Connected to velnovex: " + VelnovexSDK.bytesToString(address_bytes));
          }

          Device bulb = BulbManager.sharedInstance().getConnectedDevice(address_bytes);
          if (bulb != null) {
            addToProcessQueue(bulb, true);
          }
        }
      }
    };
  }

  /**
   * The circle is removed only when BulbManager has no connected-device record and also reports
   * the MAC as not connected. Matching uses the MAC-string tag set in addBulbToUi and stops at the
   * first match.
   */
  private void removeBulbFromUi(byte[] address_bytes) {

    Device connectedDevice = BulbManager.sharedInstance().getConnectedDevice(address_bytes);

    if (connectedDevice == null && !BulbManager.sharedInstance().isDeviceConnected(address_bytes)) {
      Log.i("SearchNewVelnovexFragment", "Device is" + SearchNewVelnovexGroupsAdapter.getCurrentBulb());
      if (mFoundBulbsContainer.getChildCount() > 0) {
        for (int i = 0; i < mFoundBulbsContainer.getChildCount(); i++) {
          Object tag = mFoundBulbsContainer.getChildAt(i).getTag();
          if (tag instanceof String) {
            if (VelnovexSDK.bytesToString(address_bytes).equals(tag)) {
              mFoundBulbsContainer.removeView(mFoundBulbsContainer.getChildAt(i));
              break;
            }
          }
        }
      }
    }
  }


  /**
   * Posting to the main handler runs queue changes on the main thread in arrival order. A device
   * already in the queue or already found, compared by MAC bytes, is not added again. When
   * processImmediatelyIfPossible is true, the next step is scheduled anyway.
   */
  private void addToProcessQueue(final Device device, final boolean processImmediatelyIfPossible) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
      Log.d("SearchNewVelnovexFragment", "addToProcessQueue - " + VelnovexSDK.bytesToString(device.getMacAddress()) + ", processImmediatelyIfPossible: " + processImmediatelyIfPossible);
      synchronized (mProcessBulbsQueue) {
        if (!isDeviceInList(mProcessBulbsQueue, device) && !isDeviceInList(mFoundVelnovexBulbs, device)) {
          mProcessBulbsQueue.add(device);
        }

        if (processImmediatelyIfPossible) {
          chooseNextDeviceForProcessingIfAvailable();
        }


      }
      }
    });
  }

  /**
   * Posts once more, so processing starts a handler turn after queuing. With 4 or more circles
   * shown nothing new starts and the queued devices wait. Only the head is handed to
   * processDevice, and it is removed later in afterProcessing.
   */
  private void chooseNextDeviceForProcessingIfAvailable() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
      Log.d("SearchNewVelnovexFragment", "chooseNextDeviceForProcessingIfAvailable - " + mProcessBulbsQueue.size() + ", mProcessingQueue: " + mProcessingQueue);

      if (mFoundBulbsContainer.getChildCount() >= 4) {
        //ignore the 5th physical velnovex if it comes on the list
        return;
      }
      if (!mProcessingQueue && mProcessBulbsQueue.size() > 0) {
        mProcessingQueue = true;
        final Device deviceToProcess = mProcessBulbsQueue.get(0);
        processDevice(deviceToProcess);
      }
      }
    });
  }

  /**
   * A device that is already in the configuration finishes with hasFailed false, so it is not
   * disconnected, and the next one is chosen. Otherwise the result of onNewVelnovexBulbFound
   * decides: success also cancels the scan timeout, and failure disconnects the device through
   * afterProcessing.
   */
  private void processDevice(final Device deviceToProcess) {
    Log.d("SearchNewVelnovexFragment", "processDevice - " + VelnovexSDK.bytesToString(deviceToProcess.getMacAddress()));

    if (ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(deviceToProcess.getMacAddress()) != null) {
      Log.w("SearchNewVelnovexFragment", VelnovexSDK.bytesToString(deviceToProcess.getMacAddress()) + " is already in configuration! Choosing next bulb");
      mHandler.post(new Runnable() {
        @Override
        public void run() {
        afterProcessing(deviceToProcess, false);
        }
      });
      return;
    }

    onNewVelnovexBulbFound(deviceToProcess, new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object object) {
        super.onSuccess(object);
        afterProcessing(deviceToProcess, false);
        if (mShowTimeoutUiRunnable != null) {
          mHandler.removeCallbacks(mShowTimeoutUiRunnable);
        }
      }

      @Override
      public void onFailure(Exception e) {
        super.onFailure(e);
        afterProcessing(deviceToProcess, true);
      }
    });
  }

  /**
   * Restarts scanning after a pairing when fewer than four circles are shown. Unlike
   * startSearchingForVelnovexBulbs, it keeps the found bulbs, the color pools and the handler work.
   */
  public void onCompletePairingOneDevice() {
    // Runs only while fewer than 4 circles are shown. It registers the receiver again, re-enters
    // setup mode, restarts the scan and re-queues unconfigured connected devices.
    // addToProcessQueue drops those that are already queued or found.
    if (mFoundBulbsContainer.getChildCount() < 4) {
      //ignore the 5th physical velnovex if it comes on a list
      if (mReceiver == null)
        initBroadCastReciever();
      LocalBroadcastManager.getInstance(mSearchingLayout.getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
      LocalBroadcastManager.getInstance(mSearchingLayout.getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
      BulbManager.sharedInstance().enterSetupMode();
      BulbManager.sharedInstance().searchForStrongestSignalBulbsExcludingMacs(true);
      for (Device device : BulbManager.sharedInstance().getAllConnectedDevices()) {
        Log.v("SearchNewVelnovexFragment", "Adding already connected bulb to UI...!");
        Device filteredDevice = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(device.getMacAddress());

        if (filteredDevice == null) {
          addToProcessQueue(device, true);
        }
      }
    }

  }

  /**
   * Adds the bulb to mFoundVelnovexBulbs, then either shows it directly after three retries or
   * chains getDeviceType, updateDeviceInfo and setColor. The callback gets onSuccess after
   * setColor succeeds, or at once on the direct path. It gets onFailure when any step fails or
   * when the 20-second setColor timeout fires.
   */
  public void onNewVelnovexBulbFound(final Device bulb, final ServiceAgentCallback callback) {
    Log.d("SearchNewVelnovexFragment", "onNewVelnovexBulbFound - " + VelnovexSDK.bytesToString(bulb.getMacAddress()));


    // This check uses "> 4", while the queue checks ">= 4". Here scanning stops and the bulb is
    // dropped before it is added to mFoundVelnovexBulbs.
    if (mFoundBulbsContainer.getChildCount() > 4) {
      Log.i("SearchNewVelnovexFragment", "Ignoring bulb as we already have 4 on UI");
      stopScanning();
      return;
    }

    // Same lock that setColorFailed takes around its post.
    synchronized (mFoundVelnovexBulbs) {
      mFoundVelnovexBulbs.add(bulb);
    }

    if (mTryAgainCount >= 3) {
      Log.w("SearchNewVelnovexFragment", "Retried thrice. Likely that bulb has old firmware, pair directly. Will miss type and firmware info.");
      // Direct path: no type is read, so addBulbToUi receives the fixed type 5. callback.onSuccess
      // below runs before this posted UI runnable does.
      mFoundBulbsContainer.post(new Runnable() {
        @Override
        public void run() {
          mSearchingLayout.setVisibility(View.GONE);
          // Picks the color in the same order as the main path: astronomical timer, smart plug,
          // street light, AC PWM, then white for analog controllers and repeaters, and otherwise
          // the next color from a pool.
          final ILColor color = bulb.isAstronomicalTimer() ? ILColor.getAstroOnColor()  :
                  bulb.isSmartPlug() ? ILColor.getSmartPlugOnColor() :
                  bulb.isMeshtekStreetLight() ? ILColor.getStreetLightOnColor() :
                  bulb.isAcPwm() ? ILColor.getAcPwmOnColor() :
                  bulb.isAnalogController() || bulb.isRepeater() ? ILColor.whiteColor() :
                          getNextAvailableColor(bulb);
          addBulbToUi(bulb, color, 5);
        }
      });
      if (callback != null) {
        callback.onSuccess(bulb);
      }

      return;
    }

    Log.v("SearchNewVelnovexFragment", "Getting device type");
    BulbManager.sharedInstance().getDeviceType(bulb, new ServiceAgentCallback() {
      @Override
      public void onSuccess(Object object) {
        super.onSuccess(object);
        Log.v("SearchNewVelnovexFragment", "Device type is: " + object);

        // The type is applied only after updateDeviceInfo succeeds. getNextAvailableColor runs
        // after setDeviceType, so its pool choice uses the new type.
        final int deviceType = ((Integer) object).intValue();

        BulbManager.sharedInstance().updateDeviceInfo(bulb, new ServiceAgentCallback() {
          @Override
          public void onSuccess(Object object) {
            super.onSuccess(object);
            bulb.setDeviceType(deviceType);
            Log.d("==>>", "Adding device -> " + bulb.getName() + ", model ->" + bulb.getModelNumber());

            final ILColor color;
            if (bulb.isAstronomicalTimer()) {
              color = ILColor.getAstroOnColor();
            } else if(bulb.isSmartPlug()) {
              color = ILColor.getSmartPlugOnColor();
            } else if(bulb.isMeshtekStreetLight()) {
              color = ILColor.getStreetLightOnColor();
            } else if (bulb.isAcPwm()) {
              color = ILColor.getAcPwmOnColor();
            } else if (bulb.isAnalogController() || bulb.isRepeater()) {
              color = ILColor.whiteColor();
            } else {
              color = getNextAvailableColor(bulb);
            }

            // Use map because java doesn't allow modifying non final variable during an inner runnable
            final Map timeoutRunMap = new HashMap<>();
            timeoutRunMap.put("has_timeout_run", false);

            Log.d("SearchNewVelnovexFragment", "Calling setColor for " + VelnovexSDK.bytesToString(bulb.getMacAddress()));

            // When it fires, the timeout puts the color back into its pool, which also removes the
            // bulb from mFoundVelnovexBulbs, and fails the callback. The flag it sets makes a late
            // setColor reply do nothing further.
            final Runnable setColorTimeoutRunnable = new Runnable() {
              @Override
              public void run() {
                Log.e("SearchNewVelnovexFragment", "setColor - timeout for " + VelnovexSDK.bytesToString(bulb.getMacAddress()));
                timeoutRunMap.put("has_timeout_run", true);

                returnColorToAvailableColorsPool(bulb, color);
                if (callback != null)
                  callback.onFailure(new RuntimeException("Set color timedout"));
              }
            };

            // 20 * 1000 ms = 20 seconds for setColor to answer.
            mHandler.postDelayed(setColorTimeoutRunnable, 20 * 1000);

            BulbManager.sharedInstance().setColor(color, 1.f, bulb, new ServiceAgentCallback() {
              @Override
              public void onSuccess(Object object) {
                // Cancels the timeout. If the timeout has already run, the callback has already
                // failed, so this reply is dropped.
                mHandler.removeCallbacks(setColorTimeoutRunnable);
                if ((Boolean) timeoutRunMap.get("has_timeout_run"))
                  return;

                Log.i("SearchNewVelnovexFragment", "setColor - onSuccess for " + VelnovexSDK.bytesToString(bulb.getMacAddress()));

                // The circle is added in a posted runnable, but callback.onSuccess runs right
                // away. afterProcessing can therefore move on to the next device before this
                // circle appears.
                mFoundBulbsContainer.post(new Runnable() {
                  @Override
                  public void run() {
                    // Gateways are not added to the found bulbs row
                    if (bulb.isGateway()) {
                      return;
                    }

                    mSearchingLayout.setVisibility(View.GONE);
                    addBulbToUi(bulb, color, deviceType);
                  }
                });
                if (callback != null) {
                  callback.onSuccess(bulb);
                }
              }

              @Override
              public void onFailure(Exception e) {
                setColorFailed();
                if (callback != null)
                  callback.onFailure(new RuntimeException("Set color call failed"));
              }

              // Cancels the timeout and, unless the timeout has already run, puts the color back
              // into its pool on the container's thread.
              private void setColorFailed() {
                mHandler.removeCallbacks(setColorTimeoutRunnable);
                if ((Boolean) timeoutRunMap.get("has_timeout_run"))
                  return;

                Log.e("SearchNewVelnovexFragment", "setColor - onFailure for " + VelnovexSDK.bytesToString(bulb.getMacAddress()));

                synchronized (mFoundVelnovexBulbs) {
                  mFoundBulbsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                      returnColorToAvailableColorsPool(bulb, color);
                    }
                  });
                }
              }
            });
          }

          @Override
          public void onFailure(Exception e) {
            super.onFailure(e);
            Log.e("SearchNewVelnovexFragment", "Getting device model using updateDeviceInfo call failed", e);
            if (callback != null)
              callback.onFailure(new RuntimeException("Getting device model using updateDeviceInfo call failed"));
          }
        });
      }

      @Override
      public void onFailure(Exception e) {
        super.onFailure(e);
        Log.e("SearchNewVelnovexFragment", "Getting device type using getDeviceInfo call failed", e);
        if (callback != null)
          callback.onFailure(new RuntimeException("Getting device type using getDeviceInfo call failed"));
      }
    });
  }

  /**
   * processDevice is started only with the queue head, so the finished device is removed as index
   * 0. The size check guards an empty queue.
   */
  private void afterProcessing(final Device device, boolean hasFailed) {
    Log.d("SearchNewVelnovexFragment", "afterProcessing - " + VelnovexSDK.bytesToString(device.getMacAddress()) + ", hasFailed: " + hasFailed);
    synchronized (mProcessBulbsQueue) {
      if (mProcessBulbsQueue.size() > 0) {
        mProcessBulbsQueue.remove(0);
      }
    }

    // Cleared before choosing the next device, otherwise chooseNextDeviceForProcessingIfAvailable
    // would start nothing.
    mProcessingQueue = false;
    if (hasFailed) {
      BulbManager.sharedInstance().disconnectBulb(device);
    }

    // Moves on only while BulbManager reports a search in progress. Otherwise any remaining
    // devices stay queued until the next queue step.
    if (BulbManager.sharedInstance().isSearching()) {
      chooseNextDeviceForProcessingIfAvailable();
    } else {
      Log.i("SearchNewVelnovexFragment", "Searched period has ended. Stop processing items in queue.");
    }
  }

  private boolean isDeviceInList(List<Device> devices, Device device) {
    return indexOfDevice(devices, device) >= 0;
  }

  /**
   * Compares MAC byte arrays by content with Arrays.equals and returns the first matching index,
   * or -1 when nothing matches or the list is empty.
   */
  private int indexOfDevice(List<Device> devices, Device device) {
    int index = 0;
    for (Device currentDevice : devices) {
      if (Arrays.equals(currentDevice.getMacAddress(), device.getMacAddress()))
        return index;
      index++;
    }
    return -1;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws if the host activity does not implement the interface.
    if (context instanceof OnSearchNewVelnovexInteractionListener) {
      mListener = (OnSearchNewVelnovexInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
              + " must implement OnSearchNewVelnovexInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }


  /**
   * The device is removed from mFoundVelnovexBulbs as well. The color goes to the end of the pool
   * matching the device type, so it is handed out again only after the colors still waiting.
   * Non-strip white A19 and BR30 bulbs use the white pool.
   */
  final void returnColorToAvailableColorsPool(Device device, ILColor color) {
    mFoundVelnovexBulbs.remove(device);
    // Same white A19/BR30 test as getNextAvailableColor, so those colors go back to the pool they
    // were taken from.
    if (!device.isStrip() && (device.getDeviceType() == VelnovexDef.LED_TYPE_WHITE_A19 || device.getDeviceType() == VelnovexDef.LED_TYPE_WHTIE_BR30)) {
      mAvailableWhitesColors.add(color);
    } else {
      mAvailableColors.add(color);
    }

  }

  /**
   * Non-strip lighting controllers get white and leave both pools untouched. Non-strip white
   * A19/BR30 bulbs take the front of the white pool, and all other devices take the front of the
   * colored pool. An empty pool yields candlelightColor. For example, in a fresh search the first
   * colored bulb gets CYAN, the second RED, and the fifth candlelight.
   */
  public ILColor getNextAvailableColor(Device device) {

    if ((!device.isStrip()) && (device.getDeviceType() == VelnovexDef.LED_TYPE_LIGHTING_CNTLR || device.getDeviceType() == VelnovexDef.LED_TYPE_LIGHTING_CNTLR_NRF52 || device.getDeviceType() == VelnovexDef.LED_TYPE_LIGHTING_CNTLR_LEGACY)) {
      return ILColor.whiteColor();
    }
    if (!device.isStrip() && (device.getDeviceType() == VelnovexDef.LED_TYPE_WHITE_A19 || device.getDeviceType() == VelnovexDef.LED_TYPE_WHTIE_BR30)) {
      final ILColor nextColorToUse;
      if (mAvailableWhitesColors.size() > 0) {
        nextColorToUse = mAvailableWhitesColors.get(0);
        mAvailableWhitesColors.remove(0);
      } else {
        nextColorToUse = ILColor.candlelightColor();
      }
      return nextColorToUse;
    } else {
      final ILColor nextColorToUse;
      if (mAvailableColors.size() > 0) {
        nextColorToUse = mAvailableColors.get(0);
        mAvailableColors.remove(0);
      } else {
        nextColorToUse = ILColor.candlelightColor();
      }
      return nextColorToUse;
    }

  }

  /**
   * Adds a bulb circle to the container in the bottom of the slick
   */
  final void addBulbToUi(final Device bulb, final ILColor color, final int deviceType) {

    Log.d("==>>", "Adding device to UI -> " + bulb.getName() + ", model ->" + bulb.getModelNumber());

    // A bulb reaching the UI ends the retry streak.
    mTryAgainCount = 0;

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    // Inflated with attachToRoot false and appended at the end of the container by the addView
    // call below.
    final View foundBulbView = inflater.inflate(R.layout.layout_found_bulb, mFoundBulbsContainer, false);
    FontUtil.overrideFonts(mFoundBulbsContainer.getContext(), foundBulbView);

    final ImageView foundBulbImageView = foundBulbView.findViewById(R.id.found_bulb_imageview);


    // Sets the type before IconUtil.getSetupIcon reads it.
    bulb.setDeviceType(deviceType);
    Log.v("SearchNewVelnovexFragment", "Calling IconUtil.getSetupIcon(bulb) for device type: " + deviceType + ", bulb.getDeviceType(): " + bulb.getDeviceType());
    // mutate() gives this drawable its own state, so tinting it does not change other drawables
    // loaded from the same resource.
    final Drawable bulbDrawable = ContextCompat.getDrawable(getActivity(), IconUtil.getSetupIcon(bulb)).mutate();

    final int tintColor;
    if (bulb.isAstronomicalTimer()) {
      tintColor = Color.WHITE;
    } else if(bulb.isSmartPlug()) {
      tintColor = Color.WHITE;
    } else if(bulb.isAnalogController() || bulb.isRepeater()) {
      tintColor = Color.WHITE;
    } else if(bulb.isMeshtekStreetLight()) {
      tintColor = Color.WHITE;
    } else if (bulb.isAcPwm()) {
      tintColor = Color.WHITE;
    } else if (!bulb.isStrip() && (VelnovexDef.LED_TYPE_WHITE_A19 == deviceType || VelnovexDef.LED_TYPE_WHTIE_BR30 == deviceType)) {
      // For white-type bulbs the tint depends on the parity of what is left in the white pool.
      // Taking the first of six leaves 5 (odd), giving Color.WHITE. Taking the second leaves 4,
      // giving 0xFFF7D708.
      tintColor = mAvailableWhitesColors.size() % 2 == 1 ? Color.WHITE : 0xFFF7D708;
    } else {
      tintColor = color.getColor();
    }
    bulbDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
    foundBulbImageView.setImageDrawable(bulbDrawable);
    // MAC-string tag that removeBulbFromUi matches against.
    foundBulbView.setTag(VelnovexSDK.bytesToString(bulb.getMacAddress()));
    foundBulbView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // While the adapter is pairing, touches are not consumed and no drag starts.
        if (mSearchNewVelnovexPageAdapter.isPairing()) {
          return false;
        }
        // On touch-down the tint is cleared, the bulb and color are stored in the adapter's
        // statics, and a tinted circle becomes the background. The drag then starts with
        // foundBulbView as its local state, and the physical bulb blinks a copy of the color.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          mSearchNewVelnovexPageAdapter.hideAllEditText();
          bulbDrawable.clearColorFilter();
          // We need both these in order to set them in the adapter when the circle view is dropped
          SearchNewVelnovexGroupsAdapter.setCurrentBulb(bulb);
          SearchNewVelnovexGroupsAdapter.setCurrentColor (color);
          Log.i("SearchNewVelnovexFragment", "Begin drag event.");

          foundBulbImageView.setBackground(getCircularDrawableForDraggedView(foundBulbImageView, tintColor));

          foundBulbImageView.startDrag(null, new View.DragShadowBuilder(foundBulbView), foundBulbView, 0);
          final ILColor blinkColor = new ILColor(color);
          // Connect first if the manager reports no connection, so that blinkBulb can reach the bulb
          if (!BulbManager.sharedInstance().isConnected()) {
            Log.w("SearchNewVelnovexFragment", VelnovexSDK.bytesToString(bulb.getMacAddress()) + " doesn't seem to be connected. Calling connect before blinkBulb");
            BulbManager.sharedInstance().connectBulb(bulb, 1000);
          }

          BulbManager.sharedInstance().blinkBulbWithMac(bulb, blinkColor, 5);
          mNextButton.setEnabled(true);
          // Hide the imageView shortly after the drag starts, giving time for the drag shadow snapshot to complete
          foundBulbView.postDelayed(new Runnable() {
            @Override
            public void run() {
              foundBulbImageView.setVisibility(View.INVISIBLE);
            }
          }, 64);

        } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {

          // Both branches put back the tint cleared on ACTION_DOWN. The image is then set again so
          // the view shows it.
          if (VelnovexDef.LED_TYPE_WHITE_A19 == deviceType || VelnovexDef.LED_TYPE_WHTIE_BR30 == deviceType) {
            bulbDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

          } else {
            bulbDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
          }

          foundBulbImageView.setImageDrawable(bulbDrawable);
        }
        // Returning true from ACTION_DOWN makes the view receive the later up and cancel events of
        // the gesture.
        return true;
      }
    });

    // Set horizontal padding of view
    final int gap = mFoundBulbsContainer.getContext().getResources().getDimensionPixelSize(R.dimen.dropped_bulbs_gap) / 2;
    foundBulbView.setPaddingRelative(gap, foundBulbView.getPaddingTop(), gap, foundBulbView.getPaddingBottom());
    mFoundBulbsContainer.addView(foundBulbView);

  }

  /**
   * A white tint is swapped for 0xFF888888. ORing with 0xDD000000 raises the alpha to at least
   * 0xDD: an alpha of 0x00 becomes 0xDD and 0xFF stays 0xFF. Using the measured width for both
   * sides makes the oval a circle.
   */
  private Drawable getCircularDrawableForDraggedView(View view, int tintColor) {

    ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
    int newColor;
    if (tintColor == Color.WHITE)
      newColor = 0xFF888888;
    else
      newColor = tintColor;
    circleDrawable.getPaint().setColor(newColor | 0xDD000000);
    circleDrawable.setIntrinsicWidth(view.getMeasuredWidth());
    circleDrawable.setIntrinsicHeight(view.getMeasuredWidth());
    return circleDrawable;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_search_new_velnovex, container, false);

    FontUtil.overrideFonts(inflater.getContext(), rootView);

    mSearchingMessageTextView = rootView.findViewById(R.id.search_message_textview);

    // Animation drawable
    Drawable[] drawables = mSearchingMessageTextView.getCompoundDrawables();
    // Starts the layout's own progress animation, if it has one, before the first search replaces
    // the drawable.
    if (drawables.length > 0 && drawables[1] instanceof AnimationDrawable) {
      AnimationDrawable animation = (AnimationDrawable) drawables[1];
      animation.start();
    }

    AppCompatTextView toolbarButtonTextView = rootView.findViewById(R.id.title_textview);
    toolbarButtonTextView.setText(R.string.textview_title_sync_mew_velnovex);

    rootView.findViewById(R.id.title_edittext).setVisibility(View.GONE);

    rootView.findViewById(R.id.cancel_button).setOnClickListener(this);

    mSearchingLayout = rootView.findViewById(R.id.searching_layout);

    mUpButton = rootView.findViewById(R.id.up_button);
    mUpButton.setOnClickListener(this);
    mTryAgainButton = rootView.findViewById(R.id.try_again_button);
    mTryAgainButton.setOnClickListener(this);
    mTroubleshootButton = rootView.findViewById(R.id.troubleshoot_button);
    mTroubleshootButton.setOnClickListener(this);


    mNextButton = rootView.findViewById(R.id.next_button);
    mNextButton.setOnClickListener(this);

    mFoundBulbsContainer = (LinearLayout) rootView.findViewById(R.id.found_bulbs_container);

    mBulbDropAreaViewPager = rootView.findViewById(R.id.bulb_drop_area_recyclerview);
    // Keeps up to 6 pages alive on each side of the current one.
    mBulbDropAreaViewPager.setOffscreenPageLimit(6);
    mBulbDropAreaViewPager.setPageMargin(inflater.getContext().getResources().getDimensionPixelSize(R.dimen.search_new_velnovex_drop_area_page_margin));
    mBulbDropAreaViewPager.addOnPageChangeListener(this);
    mBulbDropAreaViewPager.setPageTransformer(false, mCubePageTransformer);

    // Gateway and astronomical-timer groups are left out of the drop targets.
    final ArrayList<Group> groups = new ArrayList<>();
    for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
      if (!group.isGateway() && !group.isAstroTimer()) {
        groups.add(group);
      }
    }

    mSearchNewVelnovexPageAdapter = new SearchNewVelnovexGroupsAdapter(rootView.getContext(), groups);

    // The listener is stored in the field within the same expression that hands it to the adapter.
    mSearchNewVelnovexPageAdapter.setOnSearchAdapterInteractionListener(mSearchAdapterInteractionListener = new SearchNewVelnovexGroupsAdapter.OnSearchAdapterInteractionListener() {
              @Override
              public void onSelectGroup(Device deviceToModify) {
                // Go to page to select group for bulb
                ((SearchNewVelnovexActivity) getActivity()).changeToSelectGroup(deviceToModify);
                // Returns the color to the pool
                returnColorToAvailableColorsPool(deviceToModify, SearchNewVelnovexGroupsAdapter.getCurrentColor());
              }

              @Override
              public void onGroupNameSet(String groupName) {
                Log.v("SearchNewVelnovexFragment", "Group name set to: " + groupName);

                // Only a non-empty name shows the found-bulbs row and the next button and hides
                // the up button.
                if (!TextUtils.isEmpty(groupName)) {

                  mFoundBulbsContainer.setVisibility(View.VISIBLE);
                  mNextButton.setVisibility(View.VISIBLE);
                  mUpButton.setVisibility(View.INVISIBLE);

                }

              }

              @Override
              public void onOnNewGroupItemAdded() {
                // We do a fake drag in order to align the item
                mBulbDropAreaViewPager.post(new Runnable() {
                  @Override
                  public void run() {
                    // Drags by 100 px and back, so the net page offset is zero.
                    mBulbDropAreaViewPager.beginFakeDrag();
                    mBulbDropAreaViewPager.fakeDragBy(100);
                    mBulbDropAreaViewPager.fakeDragBy(-100);
                    mBulbDropAreaViewPager.endFakeDrag();
                  }
                });


              }

              @Override
              public void setStripLength(Device deviceToModify) {
                mUpButton.setVisibility(View.VISIBLE);
                mDragLine1.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.VISIBLE);
                // Show the page to set strip type

                ((SearchNewVelnovexActivity) getActivity()).changeToSetStripTypeFragment(deviceToModify);
              }

              @Override
              public void pairedSuccessfully(Device deviceToModify) {
                // Sets the static flag, so showSearchingUi and showSearchTimedOutUi return early
                // until onDestroy resets it.
                isSearchAfterPairing = true;
                mNextButton.setVisibility(View.VISIBLE);
              }
            }
    );



    mBulbDropAreaViewPager.setAdapter(mSearchNewVelnovexPageAdapter);


    mDragLine1 = rootView.findViewById(R.id.drag_info);
    AppCompatTextView dragLine2 = rootView.findViewById(R.id.drag_info2);

    mBulbDropAreaViewPager.setCurrentItem(0);
    mSearchNewVelnovexPageAdapter.setSelectedPosition(0);

    // Skip socket sync while setting up new bulbs
    SocketManager.sharedManager().setSkippingSocketOn(true);

    // Start searching after a short delay
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        startSearchingForVelnovexBulbs();
      }
    }, 250);

    return rootView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.try_again_button: {
        // Each tap counts toward the three-retry direct path. The handler work and all circles are
        // cleared before searching restarts.
        mTryAgainCount++;
        mHandler.removeCallbacksAndMessages(null);
        mFoundBulbsContainer.removeAllViews();
        mFoundBulbsContainer.setVisibility(View.VISIBLE);
        mSearchingMessageTextView.setTextColor(getResources().getColor(R.color.white));
        mSearchingMessageTextView.setText(R.string.button_searching_for_velnovex);
        startSearchingForVelnovexBulbs();
        break;
      }
      case R.id.troubleshoot_button: {
        AppHelper.openWeb(v.getContext(), "https://support.example/hc/en-us/articles/225683527");
        break;
      }
      case R.id.next_button: {

        // Next acts only when the adapter allows it, and scanning stops before the activity
        // finishes. Up and cancel finish directly and leave cleanup to onDestroy.
        if (mSearchNewVelnovexPageAdapter.isEnableNextButton()) {
            stopScanning();
            getActivity().finish();
        }
        break;
      }
      case R.id.up_button: {
        getActivity().finish();
        break;
      }
      case R.id.cancel_button: {
        getActivity().finish();
        break;
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * The first and last pages bounce to their inner neighbours. With 5 pages, selecting 0 moves to
   * 1 and selecting 4 moves to 3. The adjusted position then becomes the selected position and
   * receives the drag listener.
   */
  @Override
  public void onPageSelected(int position) {
    // Keep the first and last pages from staying selected
    if (position == 0) {
      mBulbDropAreaViewPager.setCurrentItem(1);
      position = 1;
    } else if (position == mSearchNewVelnovexPageAdapter.getCount() - 1) {
      mBulbDropAreaViewPager.setCurrentItem(mSearchNewVelnovexPageAdapter.getCount() - 2);
      position = mSearchNewVelnovexPageAdapter.getCount() - 2;
    }

    mSearchNewVelnovexPageAdapter.setSelectedPosition(position);
    mSearchNewVelnovexPageAdapter.setDragListenerOn(position);
  }

}
