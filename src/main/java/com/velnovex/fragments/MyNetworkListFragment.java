/*
 * Lists the account's shared network configurations, opens a selected one, and deletes one, then
 * resets that network's bulbs. getTextItems reads the cached JSON under "NetworkList", or builds
 * the list from AccountManager's sharedConfigurations through getFreshNetworkList.
 * setListToPreference writes the list back and calls refresh only when the JSON changed; refresh
 * then refetches the account and reloads the adapter. Tapping an item stores the current config
 * uid, fetches that configuration and starts MainActivity. Deleting runs onNoClick, then
 * deleteNetwork, then startResetNetwork, which queues each connecting bulb for reset until
 * stopResetNetwork runs after 30 seconds or on destroy.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnovex.activities.HomeActivity;
import com.velnovex.activities.MainActivity;
import com.velnovex.adapters.BaseSharedConfigsAdapter;
import com.velnovex.adapters.MyNetworkAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.CacheNotExistException;
import com.velnovex.dialogs.EditMyNetworkItemDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.InterfaceSerializer;
import com.velnovex.utils.UiUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the YesNoDialog listener so that the delete confirmation dialog built in delete
 * reports its button presses back to this fragment.
 */
public class MyNetworkListFragment extends SharedConfigListFragment implements YesNoDialog.OnButtonClickistener {

	public static MyNetworkListFragment newInstance() {
		return new MyNetworkListFragment();
	}

	/**
	 * Non-null only between startResetNetwork and stopResetNetwork, so onDestroy uses it to tell
	 * whether a reset is still running.
	 */
	private BroadcastReceiver mReciever;

	/**
	 * Bulbs waiting for a reset, with no two entries sharing a MAC address; additions and head
	 * removals happen inside synchronized blocks on the list itself.
	 */
	private final List<Device> mProcessBulbsQueue = new ArrayList<>();
	public MyNetworkAdapter mAdapter = null;
	private int retryCounter = 0;

	/**
	 * Busy flag checked at the start of each processing run; it is set and cleared within a single
	 * run.
	 */
	private boolean mProcessingQueue = false;
	/**
	 * Records that the search panel was open when editing began, so endEditing can reopen it.
	 */
	private boolean wasSearchVisible = false;
	/**
	 * Nothing in this class assigns it, so it stays false and every search-button branch below is
	 * skipped.
	 */
	private boolean isSearchFeatureEnable = false;
	private SharedConfig configToDelete;
	private Handler mResetHandler;
	/**
	 * Zero means no bulb reset after deletion; it becomes non-zero only when the fetched
	 * configuration still has non-deleted groups.
	 */
	private int networkKeyToReset;
	/**
	 * Created in onNoClick on the calling thread; the queue methods post to it, so their
	 * processing runs on that thread's looper.
	 */
	private Handler mHandler;
	private FloatingActionButton btnSearch;
	View mDividerView;
	private LinearLayout llSearch;
	private Gson mGson;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("MyNetworkListFragment","On Resume");
		// The socket stays off while the list is shown; startMainActivity turns it back on just
		// before it navigates away.
		SocketManager.sharedManager().disableSocket();
	}

	@Override
	protected void onButtonClick() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.w(LOG_TAG, "Fragment not attached to activity", new Throwable("Fragment not attached to activity"));
			return;
		}
		((HomeActivity) activity).launchAddNetworkScreen("", "", null);

	}

	@Override
	protected void onEditButtonClick() {
		startEditing();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
		llSearch.setVisibility(View.GONE);

		mDividerView = view.findViewById(R.id.divider_view);
		mDividerView.setVisibility(View.VISIBLE);

		// Looked up on the base class's rootView rather than on the view passed in.
		btnSearch = (FloatingActionButton) rootView.findViewById(R.id.fab_search);

		if(isSearchFeatureEnable){
			btnSearch.setVisibility(View.VISIBLE);

			btnSearch.setOnClickListener(v -> {
				if(llSearch.getVisibility() == View.GONE){
					showSearch(llSearch);
					btnSearch.setImageResource(R.drawable.ic_close_black_24dp);
				}else {
					hideSearch(llSearch);
					btnSearch.setImageResource(R.drawable.ic_search_black_24dp);
				}
			});
		}

		srlList.setEnabled(true);
		// A pull-to-refresh refetches the account, and the spinner is stopped in both refresh
		// callbacks.
		srlList.setOnRefreshListener(this::refresh);
	}

	/**
	 * Measures the panel's natural height, starts it at height 0 and grows it linearly. At the
	 * last frame the height switches to WRAP_CONTENT, so later content changes still resize it.
	 * The duration is 1.2 ms per dp: 300 px at density 2 gives 300*1.2/2 = 180 ms.
	 */
	public void showSearch(final View v) {
		v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? LinearLayout.LayoutParams.WRAP_CONTENT
						: (int)(targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (targtetHeight * 1.2 / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	private void hideSearch(final View v) {
		// Shrinks from the last measured height and sets GONE on the final frame instead of
		// leaving a zero-height view. For example, with a height of 200 and interpolatedTime 0.25,
		// the height becomes 200 - 50 = 150.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * (interpolatedTime));
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration((int) (initialHeight * 1.2 / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);

	}

	@Override
	protected void onDoneButtonClick() {
		if (mAdapter != null) {
			// A rename is committed only when the adapter has a valid editing position. A blank
			// trimmed name shows a warning and is not saved, but editing still ends below.
			if (mAdapter.mCurrentEditingNamePos >= 0 && mAdapter.isEditingName()) {
				//Empty names not allowed.
				if (TextUtils.isEmpty(mAdapter.mCurrentEditingName.trim())) {
					YesNoDialog dialog = YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty,
							R.string.alert_button_ok, 0);
					dialog.show(getChildFragmentManager(), null);
				} else {
					SharedConfig config = mAdapter.getConfig(mAdapter.mCurrentEditingNamePos);
					config.setDisplayName(mAdapter.mCurrentEditingName.trim());
					mAdapter.editNameComplete();
				}
			}
		}
		if (button != null) {
			UiUtils.hideSoftKeyboard(button);
		}
		endEditing();
		changeButtonsAfterEditing();
		// Rebuilds the list from the account; setListToPreference triggers a refresh only if the
		// stored JSON differs. This relies on mGson already having been set by an earlier
		// getTextItems call.
		getFreshNetworkList(new ArrayList<>(),true);
		if(getActivity()!=null) {
			// Closes the edit dialog opened by showEditDialogFor, which was shown under the same
			// tag.
			DialogFragment editMyNetworkItemDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(EditMyNetworkItemDialog.LOG_TAG);
			Log.i("dismissAllowingStateLoss","frag" +editMyNetworkItemDialog);
			if (editMyNetworkItemDialog != null) {
				Log.i("dismissAllowingStateLoss", "true");
				editMyNetworkItemDialog.dismiss();
			}
		}
	}

	/**
	 * Created lazily. refresh uses mAdapter directly, so this method must have run before any
	 * refresh callback arrives.
	 */
	protected BaseSharedConfigsAdapter getAdapter() {
		if (mAdapter == null)
			mAdapter = new MyNetworkAdapter();
		return mAdapter;
	}

	@Override
	public void startEditing() {
		if(isSearchFeatureEnable) {
			// Closes an open search panel through its own click listener, which also swaps the
			// icon, and remembers to reopen it in endEditing.
			if(llSearch.getVisibility() == View.VISIBLE){
				wasSearchVisible = true;
				btnSearch.performClick();
			}
			btnSearch.setVisibility(View.GONE);
		}
		mDividerView.setVisibility(View.GONE);
		super.startEditing();
	}

	@Override
	public void endEditing() {
		if(isSearchFeatureEnable) {
			if(wasSearchVisible){
				wasSearchVisible = false;
				btnSearch.performClick();
			}

			btnSearch.setVisibility(View.VISIBLE);
		}
		mDividerView.setVisibility(View.VISIBLE);
		super.endEditing();

	}
	@Override
	public void rename(SharedConfig config) {
		super.rename(config);
	}

	/**
	 * Intentionally a no-op for this list.
	 */
	@Override
	public void removeUser(SharedConfig config) {
	}

	/**
	 * With refresh set, the list is built from the loaded account. Otherwise the cached JSON is
	 * used, falling back to the account when the cache is empty and the account has
	 * configurations. With neither, an empty list is returned. This call also sets mGson, which
	 * setListToPreference needs.
	 */
	protected List<SharedConfig> getTextItems(boolean refresh) {
		mGson = InterfaceSerializer.getGsonForSharedConfig();
		List<SharedConfig> myNetworkItems = new ArrayList<>();
		if (refresh) {
			getFreshNetworkList(myNetworkItems,false);
		} else {
			String mySharedNetworkConfig = SharedPrefManager.sharedManager().getSharedDataString("NetworkList");
			if (!TextUtils.isEmpty(mySharedNetworkConfig)) {
				// The anonymous TypeToken subclass keeps the generic list type at runtime. The
				// InterfaceSerializer Gson is used because the element type is the SharedConfig
				// interface.
				Type listType = new TypeToken<ArrayList<SharedConfig>>() {
				}.getType();
				myNetworkItems = mGson.fromJson(mySharedNetworkConfig, listType);
			} else {
				//when account is already loaded, but shared preference cant found data
				if (AccountManager.sharedInstance().account != null && AccountManager.sharedInstance().account.sharedConfigurations != null) {
					getFreshNetworkList(myNetworkItems,false);
				}
			}
		}
		return myNetworkItems;
	}

	/**
	 * Appends to the caller's list, so getTextItems returns the filled list. This requires
	 * AccountManager's account to be loaded. Without a context it does nothing and leaves the list
	 * unchanged.
	 */
	private void getFreshNetworkList(List<SharedConfig> myNetworkItemsIn,boolean isFromRefresh) {
		if (getContext() != null) {
			List<SharedConfig> myNetworkItems = myNetworkItemsIn;
			if (myNetworkItems == null) {
				myNetworkItems = new ArrayList<>();
			}
			ArrayList<JSONObject> networks = AccountManager.sharedInstance().account.sharedConfigurations;
			int index = 0;
			for (JSONObject jsoNetwork : networks) {
				// PREFS_PICS maps each uidEx to a stored value, and that value is passed as the
				// last constructor argument below.
				SharedPreferences mSharedPrefs = getContext().getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE);
				SharedPreferences.Editor mSharedPrefsEditor = getContext().getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).edit();
				String networkName = mSharedPrefs.getString(jsoNetwork.optString("uidEx"), "");
				// A pending NEW_NETWORK_PIC is attached only to the last entry of
				// sharedConfigurations and then removed, so just one network receives it. With 3
				// networks, only index 2 gets it.
				if (index == (networks.size() - 1) && mSharedPrefs.getString("NEW_NETWORK_PIC", null) != null) {
					networkName = mSharedPrefs.getString("NEW_NETWORK_PIC", null);
					mSharedPrefsEditor.putString(jsoNetwork.optString("uidEx"), networkName);
					mSharedPrefsEditor.remove("NEW_NETWORK_PIC");
					mSharedPrefsEditor.apply();
				}
				index = index + 1;
				myNetworkItems.add(new SharedConfigImpl(jsoNetwork.optInt("privilegeType"),
						jsoNetwork.optString("uidEx"), jsoNetwork.optString("uid"), jsoNetwork.optString("name"),
						jsoNetwork.optInt("ownershipType"), networkName));
			}
			setListToPreference(myNetworkItems,isFromRefresh);
		}
	}

	/**
	 * The comparison with the old JSON ends the cycle refresh → onSuccess → getTextItems(true) →
	 * getFreshNetworkList → here. On the second pass the JSON is equal, so no further refresh is
	 * started.
	 */
	private void setListToPreference(List<SharedConfig> myNetworkItems,boolean isFromRefresh) {
		String strOldJson = SharedPrefManager.sharedManager().getSharedDataString("NetworkList");
		String strJson = mGson.toJson(myNetworkItems);
		SharedPrefManager.sharedManager().setSharedData("NetworkList", strJson);
		if (!strOldJson.equals(strJson)) {
			refresh();
		}
	}

	public void refresh() {
		// A successful fetch replaces the shared account object before the items are rebuilt from
		// it. Both outcomes stop the refresh spinner.
		AccountManager.sharedInstance().getAccountByUID(AccountManager.sharedInstance().account.uid,new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (srlList.isRefreshing()) {
					srlList.setRefreshing(false);
				}
				AccountManager.sharedInstance().account = (Account) object;
				mAdapter.setSharedConfigItems(getTextItems(true));
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Exception exception) {
				if (srlList.isRefreshing()) {
					srlList.setRefreshing(false);
				}
				super.onFailure(exception);

			}
		});
	}

	@Override
	public void delete(SharedConfig config) {
		configToDelete = config;
		String title = getString(R.string.delete_network);
		String deleteMessage;
		// An invitation status of 3 selects the message for shared networks; every other status
		// uses the plain delete message.
		if (config.getInvitationStatus() == 3) {
			deleteMessage = getString(R.string.msg_delete_network_shared);
		} else {
			deleteMessage = getString(R.string.msg_delete_network);
		}
		YesNoDialog dialog = YesNoDialog.newInstance(deleteMessage, title,
				getString(R.string.alert_button_no),
				getString(R.string.alert_button_yes));
		dialog.setListener(this);
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	@Override
	public void onYesClick(int requestCode) {

	}

	/**
	 * This callback drives the deletion. It shows progress, clears any earlier reset key, sets the
	 * current config uid and creates mHandler. It then fetches the configuration to learn the
	 * network key. deleteNetwork runs whether the fetch succeeds or fails.
	 */
	public void onNoClick(int requestCode) {
		if (configToDelete != null) {
			showProgressDialog();
			networkKeyToReset = 0;
			ConfigurationManager.sharedInstance().setCurrentConfigUid(configToDelete.getName());
			mHandler = new Handler();
			ConfigurationManager.sharedInstance().getConfigurationWithoutCheckingByUID(configToDelete.getName(),new ServiceAgentCallback() {
				@Override
				public void onSuccess(Object object) {
					super.onSuccess(object);
					if (object != null) {
						Configuration configuration = (Configuration) object;
						// For example, a configuration with 2 non-deleted groups stores its
						// networkKey, so bulbs are reset after deletion. With 0 groups the key
						// stays 0, and startResetNetwork only refreshes.
						if (configuration.nonDeletedGroups().size() > 0) {
							networkKeyToReset = configuration.networkKey;
						}
					}
					deleteNetwork();
				}

				@Override
				public void onFailure(Exception exception) {
					super.onFailure(exception);
					// Deletion still goes ahead when the configuration cannot be fetched. No bulb
					// reset happens.
					deleteNetwork();
				}
			});
		}
	}

	@Override
	public void showEditDialogFor(SharedConfig mConfig) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.w(LOG_TAG, "Fragment not attached to activity", new Throwable("Fragment not attached to activity"));
			return;
		}
		EditMyNetworkItemDialog dialog = new EditMyNetworkItemDialog();
		// The dialog gets the config directly and this fragment as its target with request code 1.
		dialog.mConfig =mConfig;
		dialog.setTargetFragment(this,1);
		dialog.show(getFragmentManager(),EditMyNetworkItemDialog.LOG_TAG);
	}

	/**
	 * The uid is saved to preferences before any network call, so the configuration calls that
	 * follow use it. When offline, MainActivity starts at once without fetching.
	 */
	public void onItemClick(SharedConfig config) {
		searchQuery.clearFocus();
		UiUtils.hideSoftKeyboard(searchQuery);
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.w(LOG_TAG, "Fragment not attached to activity", new Throwable("Fragment not attached to activity"));
			return;
		}

		// Setting the current configuration's uid to be used for all configuration calls.
		SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID",
				config.getName());
		if (!TextUtils.isEmpty(config.getDisplayName()))
			SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_NETWORK_NAME",
					config.getDisplayName());
		ConfigurationManager.sharedInstance().setCurrentConfigUid(config.getName());

		if (ReachabilityManager.sharedInstance().isInternetReachable) {
			showProgressDialog();
			fetchCurrentConfigs(config,activity);
		} else {
			startMainActivity(config.getAccessLevel());
		}
	}

	private void fetchCurrentConfigs(final SharedConfig config,Activity activity) {
		Log.d("MyNetworkListFragment", "fetchCurrentConfigs");
		// On success, it waits 200 ms, copies the item's access level onto the loaded
		// configuration, and starts MainActivity only if the fragment is still attached.
		ConfigurationManager.sharedInstance().getConfigurationByUID(config.getName(), new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				Log.d("MyNetworkListFragment", "fetchCurrentConfigs onSuccess:"+config.getAccessLevel());
				new Handler().postDelayed(() -> {
					hideProgressDialog();
					if (ConfigurationManager.sharedInstance().configuration != null) {
						ConfigurationManager.sharedInstance().configuration.accessLevel = config.getAccessLevel();
						Log.d("MyNetworkListFragment", "fetchCurrentConfigs onSuccess:" + ConfigurationManager.sharedInstance().configuration + " "+ConfigurationManager.sharedInstance().configuration.accessLevel);

					}
					if (getActivity() != null && !isDetached()) {
						startMainActivity(config.getAccessLevel());
					}
				}, 200);
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				Log.e("MyNetworkListFragment", "fetchCurrentConfigs onFailure ", exception);
				if (exception instanceof CacheNotExistException) {
					new Handler().postDelayed(() -> {
						// Postfix increment compares the old value: old values 0 through 5 retry,
						// which is six retries, and the next failure shows the snackbar. Each
						// retry re-enters onItemClick with the adapter's item at adapterPos,
						// falling back to the original config.
						if (retryCounter++ <= 5) {
							// Try again
							MyNetworkAdapter myNetworkAdapter = (MyNetworkAdapter) getAdapter();
							int position = myNetworkAdapter.adapterPos;
							SharedConfig config1 = getAdapter().getConfig(position);
							onItemClick(config1 != null ? config1 : config);
						} else {
							UiUtils.showSnackBar(activity.findViewById(
									R.id.items_recyclerview), getString(R.string.unable_to_access_network_offline), ContextCompat.getColor(activity, R.color.errorNotification));
							hideProgressDialog();
						}
					}, 500);
				} else {
					// Any other failure still opens MainActivity after 500 ms, using whatever
					// configuration is already loaded.
					hideProgressDialog();
					new Handler().postDelayed(() -> {
						Log.i(LOG_TAG, exception.getMessage());
						if (getActivity() != null && isAdded())
							startMainActivity(config.getAccessLevel());
					}, 500);
				}
			}
		});
	}

	private void showProgressDialog() {
		if(getActivity() != null && getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).showProgressDialog();
		}
	}

	private void hideProgressDialog() {
		if(getActivity() != null && getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).hideProgressDialog();
		}
	}

	@Override
	public void onDestroy() {
		// A non-null receiver means a reset is running, so the 30-second timeout is cancelled and
		// the reset is stopped here.
		if (mReciever != null) {
			mResetHandler.removeCallbacksAndMessages(null);
			stopResetNetwork();
		}
		super.onDestroy();
	}

	@Override
	protected int getTextResId() {
		return R.string.button_add_network;
	}

	/**
	 * A loaded configuration with networkKey 0 shows an error dialog instead of navigating. A null
	 * configuration still navigates. The socket is re-enabled only when BLE is not in use.
	 */
	private void startMainActivity(int accessLevel) {
		if (SocketManager.sharedManager().isSocketConnected()) {
			SocketManager.sharedManager().disableSocket();
		}

		if (ConfigurationManager.sharedInstance().configuration != null && ConfigurationManager.sharedInstance().configuration.networkKey == 0) {
			YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_err_unable_to_fetch_network),
					getString(R.string.title_err_unable_to_fetch_network), getString(R.string.alert_button_ok), null);
			yesNoDialog.show(getFragmentManager(), "YesNoDialog");
		} else {
			if (!SocketManager.sharedManager().shouldUseBle()) {
				SocketManager.sharedManager().enableSocket();
			}
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("access_level", accessLevel);
			startActivity(intent);
		}
	}

	private void deleteNetwork() {
		// The server call uses configToDelete.getEmail(). On success the progress dialog stays up
		// until the reset finishes or is skipped.
		AccountManager.sharedInstance().deleteNetwork(configToDelete.getEmail(), new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				startResetNetwork();
			}

			@Override
			public void onFailure(Exception exception) {
				hideProgressDialog();
				refresh();

				// The failure message is parsed as JSON for its "explaination" field. A message
				// that is not JSON leaves the explanation empty and ends in the generic toast.
				String message = exception.getMessage();
				String explanation = "";
				try {
					JSONObject jsonOb = new JSONObject(message);
					explanation = jsonOb.optString("explaination");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ("User configuration is primary and can't be deleted".equals(explanation)) {
					YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_err_delete_main_network),
							getString(R.string.warning), getString(R.string.alert_button_ok), null);
					yesNoDialog.show(getFragmentManager(), "YesNoDialog");
				} else {
					Toast.makeText(getContext(), "Something is wrong with internet/server. Please try again later.", Toast.LENGTH_LONG).show();
				}
				super.onFailure(exception);
			}
		});
	}

	/**
	 * With a key, it disconnects the SDK, enters remove mode and starts the bulb manager on the
	 * deleted network's key. Each bulb that then connects or disconnects, with a "data" MAC
	 * string, is looked up and queued for reset. A 30-second timer ends the process. Without a
	 * key, it only hides progress and refreshes.
	 */
	private void startResetNetwork() {
		if (networkKeyToReset != 0) {
			VelnovexSDK.sharedManager().disconnectAll();
			BulbManager.sharedInstance().enterRemoveMode();
			BulbManager.sharedInstance().startBulbManagerWithNetworkKey(networkKeyToReset);
			//Starting the reset process
			mResetHandler = new Handler();
			final MyNetworkListFragment that = this;
			mResetHandler.postDelayed(that::stopResetNetwork, 30000);
			mReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Device bulb = null;
					byte[] btAddress = null;
					String strAddress = intent.getStringExtra("data");
					if (strAddress != null) {
						btAddress = Device.stringToMacByteArray(strAddress);
						String action = intent.getAction();
						if ("NOTIF_BULB_MANAGER_BULB_DISCONNECTED".equals(action)) {
							Log.w("MyNetworkListFragment", "Got disconnection for: " + VelnovexSDK.bytesToString(btAddress));
						} else {
							Log.i("MyNetworkListFragment", "Connected to velnovex: " + VelnovexSDK.bytesToString(btAddress));
						}
						bulb = BulbManager.sharedInstance().getConnectedDevice(btAddress);
						if (bulb != null)
							addToProcessQueue(bulb);
					}
				}
			};
			// One receiver is registered under three filters, and the single unregisterReceiver
			// call in stopResetNetwork removes all three.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReciever, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReciever, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReciever, new IntentFilter("NOTIF_UNPAIRED_LIGHT_LINK_CONNECTED"));
		}
		else {
			hideProgressDialog();
			refresh();
		}
	}

	private void stopResetNetwork(){

		// It runs only while attached. Clearing mReciever stops onDestroy from repeating this
		// teardown. The bulb manager, pending configuration changes and SDK scanning are all shut
		// down before the list refreshes.
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReciever);
			mReciever = null;
			BulbManager.sharedInstance().exitRemoveMode();
			BulbManager.sharedInstance().stopSearchingBulbs();
			BulbManager.sharedInstance().disconnectAllBulbs();
			ConfigurationManager.sharedInstance().invalidatePendingChanges();
			VelnovexSDK.sharedManager().stopScanAndConnection();
			hideProgressDialog();
			refresh();
		}
	}

	private void addToProcessQueue(final Device bulb) {
		// Runs on mHandler's thread. A bulb whose MAC is already queued is not added twice, but a
		// processing run is still scheduled.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("MyNetworkListFragment", "addToProcessQueue - " + VelnovexSDK.bytesToString(bulb.getMacAddress()) + ", processImmediatelyIf" +
						"Possible: " + true);
				synchronized (mProcessBulbsQueue) {
					if (!isDeviceInList(bulb)) {
						mProcessBulbsQueue.add(bulb);
					}
					chooseNextDeviceForProcessingIfAvailable();
				}
			}
		});
	}

	private boolean isDeviceInList(Device b) {
		return (indexOfDevice(b) >= 0);
	}

	/**
	 * Array contents are compared with Arrays.equals, because equals on arrays compares identity.
	 * Returns -1 when the MAC is absent.
	 */
	private int indexOfDevice(Device b) {
		int index = 0;
		for (Device bulb : mProcessBulbsQueue) {
			if (Arrays.equals(bulb.getMacAddress(), b.getMacAddress())) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private void chooseNextDeviceForProcessingIfAvailable() {
		// Each posted run resets at most the queue head and does not re-post itself. This means
		// the number of processing runs equals the number of addToProcessQueue calls, and any
		// bulbs left in the queue wait for the next one.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("MyNetworkListFragment", "chooseNextDeviceForProcessingIfAvailable - " + mProcessBulbsQueue.size() + ", mProcessingQueue"
						+ ": " + mProcessingQueue);
				if (mProcessingQueue) {
					return;
				}

				if (mProcessBulbsQueue.size() <= 0) {
					return;
				}

				mProcessingQueue = true;
				final Device b = mProcessBulbsQueue.get(0);
				BulbManager.sharedInstance().manufactureResetNetwork();
				// The reset is issued with a bare callback, and the head is removed as soon as the
				// call returns, without waiting for the result.
				BulbManager.sharedInstance().resetBulb(b, new ServiceAgentCallback());

				synchronized (mProcessBulbsQueue) {
					if (mProcessBulbsQueue.size() > 0)
						mProcessBulbsQueue.remove(0);
				}

				mProcessingQueue = false;
			}
		});
	}
}
