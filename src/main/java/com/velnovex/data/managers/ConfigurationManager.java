/*
 * Keeps the active Configuration in memory and in SettingsManager storage, merges copies fetched
 * through the IServiceConfiguration agent into it, and sends queued local edits from ObjectManager
 * back to the service. Object and state change broadcasts from ObjectManager restart a one-second
 * Timer. Its tick posts a submission pass to a dedicated HandlerThread, which sends state batches
 * and per-object insert, update, delete and move calls. The pass counts open submissions so a new
 * batch never starts while one is in flight. Most successful replies take the local object ID, are
 * merged into the local object, and the cache is rewritten. The shared static currentConfigUid
 * keys the cache and the executed-schedule list and is used to discard stale replies, and
 * initialize must supply the context and agent before any broadcast or service call.
 */
package com.velnovex.data.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetails;
import com.velnovex.data.models.ManagedObject;
import com.velnovex.data.models.ProcessingQueueObject;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.State;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.IServiceConfiguration;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.data.utils.CacheNotExistException;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Only startTimer and stopTimer are synchronized. Every other field is read and written from
 * whichever thread runs the code: the config HandlerThread behind mHandler, the Looper thread
 * behind timerHandler, Timer threads, or the thread on which the service agent calls back.
 */
public class ConfigurationManager {
	/**
	 * Created lazily by sharedInstance, which is also the only place that starts thread and sets
	 * mHandler.
	 */
	private static ConfigurationManager instance;
	/**
	 * Checked only by getConfigurationByUID, which returns without calling its completion while
	 * this is true; the other fetch methods ignore it.
	 */
	private boolean stopConfigFetching;
	/**
	 * Worker named Config_thread. Its Looper backs mHandler, so posted configuration merges,
	 * submission passes and some group merges run one at a time, in the order they were posted.
	 */
	private HandlerThread thread;
	/**
	 * Fires on ObjectManager's object-change broadcast once manageConfiguration has registered it.
	 * Each change restarts the one-second submit timer, so a burst of edits is flushed once, about
	 * a second after the last one. Example: edits at 0, 0.4 and 0.8 seconds give a single tick
	 * near 1.8 seconds.
	 */
	private final BroadcastReceiver objectUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("ConfigurationManager", "#################### " + intent.getAction());
			restartTimer();
		}
	};
	/**
	 * Same debounce as objectUpdatedReceiver, but for the state-change broadcast. State and object
	 * edits share one timer, so either kind pushes back the next submission pass.
	 */
	private final BroadcastReceiver stateUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("ConfigurationManager", "#################### " + intent.getAction());
			restartTimer();
		}
	};
	/**
	 * Bound to thread's Looper. It is null on any instance not built by sharedInstance, so
	 * updateLocalConfiguration, processPendingChanges and the posted group merges need the shared
	 * instance.
	 */
	private Handler mHandler;
	/**
	 * Static, so it is shared by all instances even though the constructor and
	 * invalidatePendingChanges assign it through this. It suffixes the cache key and prefixes the
	 * executed-schedule key, and reply handlers compare against it to drop replies for a
	 * configuration that is no longer current.
	 */
	public static String currentConfigUid = new String();
	private Context context;
	/**
	 * The active configuration. It is adopted or merged in place by
	 * updateLocalConfigurationRunnable and cleared by invalidatePendingChanges, so readers must
	 * allow for null.
	 */
	public Configuration configuration;
	public IServiceConfiguration serviceAgent;
	/**
	 * Paired with timerTask. startTimer replaces it with a fresh Timer and stopTimer cancels and
	 * nulls both, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask;
	/**
	 * Created with the no-argument constructor, so it posts onTick to the Looper of the thread
	 * that constructed this manager, not to the config thread.
	 */
	private final Handler timerHandler = new Handler();
	/**
	 * Number of object submissions sent but not yet answered. It is incremented before each
	 * service call in submitObjectChanges and decremented in both callbacks, and a new submission
	 * pass is refused while it is above zero.
	 */
	private int openSubmitCount = 0;
	/**
	 * Set when a fetch starts while ObjectManager still has queued edits. When the batch drains to
	 * zero with an empty queue, decrementSubmitCount clears it and fetches again, so the local
	 * copy reflects the edits just sent.
	 */
	private boolean hadPendingChangesWhenConfigurationFetched = false;
	/**
	 * Holds the isRemote flag of the last merge. processPendingChangesRunnable refuses to submit
	 * edits until a server copy has been merged, and fetches one instead.
	 */
	public boolean isPopulatedFromServer = false;
	/**
	 * One-shot java.util.Timer for the periodic fetch; startConfigurationFetch creates a new one
	 * for every round.
	 */
	private Timer mConfigUpdateTimer;
	/**
	 * Latest state list from either state fetch, including states whose device is not in the local
	 * configuration; it is cleared and refilled on each successful reply.
	 */
	private ArrayList<State> mStateList;
	/**
	 * Configurations other than the active one, searched after it by the lookup methods.
	 */
	public ArrayList<Configuration> sharedConfigurations = new ArrayList<>();
	/**
	 * Kept in memory only, so it starts empty with each new manager instance. It holds the config
	 * UIDs for which addCurrentConfigToAlreadyDateTimeSendList was called.
	 */
	private ArrayList<String> mAlreadySentDateTimeConfigUidList = new ArrayList<>();

	/**
	 * Public flag, read in this class only for logging in deleteScheduleItem.
	 */
	public boolean isAllScheduleDeleting;

	public ConfigurationManager() {
		new Handler(Looper.getMainLooper());
		Log.d("ConfigurationManager", "<constructor>");
		this.isPopulatedFromServer = false;
		this.configuration = null;
		this.openSubmitCount = 0;
		this.hadPendingChangesWhenConfigurationFetched = false;
		this.sharedConfigurations = new ArrayList<>();
		// Writes the static field, so constructing a second instance also clears the shared
		// current UID.
		this.currentConfigUid = "";
		mStateList = new ArrayList<>();
	}

	/**
	 * Synchronized so two first callers cannot both create an instance and start two threads. The
	 * HandlerThread is started before getLooper is called, and getLooper waits until the Looper
	 * exists.
	 */
	public static synchronized ConfigurationManager sharedInstance() {
		if (instance == null) {
			instance = new ConfigurationManager();
			instance.thread = new HandlerThread("Config_thread");
			instance.thread.start();
			instance.mHandler = new Handler(instance.thread.getLooper());
		}
		return instance;
	}

	/**
	 * Must run before anything that broadcasts, registers receivers or calls the service. The
	 * context is used with LocalBroadcastManager and AppHelper, and a null serviceAgent makes
	 * almost every service method fail at once through its completion.
	 */
	public void initialize(Context context, IServiceConfiguration serviceAgent) {
		Log.i("ConfigurationManager", "initialize");
		this.context = context;
		this.serviceAgent = serviceAgent;
	}

	/**
	 * True only when SettingsManager holds a non-empty string under "configuration" followed by
	 * the current UID; for UID abc the key is configurationabc.
	 */
	private boolean cacheExists() {
		String data = SettingsManager.sharedInstance().getValue("configuration" + currentConfigUid);
		if (data == null) {
			return false;
		} else {
			// An empty stored string counts as no cache, the same as a missing value.
			return !data.equalsIgnoreCase("");
		}
	}

	/**
	 * With no cache it returns and leaves this.configuration as it was. Otherwise it merges the
	 * cached JSON into the existing configuration object, creating one first if needed, and
	 * broadcasts NOTIF_CONFIG_MANAGER_CACHE_LOADED.
	 */
	private void loadCache() {
		Log.d("ConfigurationManager", "loadCache");
		if (!this.cacheExists()) {
			Log.w("ConfigurationManager", "Cache does not exist: " + "configuration" + currentConfigUid);
			return;
		}
		String data = SettingsManager.sharedInstance().getValue("configuration" + currentConfigUid);
		if (data == null) {
			Log.e("ConfigurationManager", "Cache data not found: " + "configuration" + currentConfigUid);
			return;
		}
		Log.v("ConfigurationManager", "cache=" + data);
		if (this.configuration == null) {
			this.configuration = new Configuration();
		}
		// The in-memory object is updated in place rather than swapped, so code holding the old
		// reference sees the cached data.
		this.configuration.updateWithJSON(data);

		// Notify
		AppHelper.sendBroadcast(context, "NOTIF_CONFIG_MANAGER_CACHE_LOADED", null);
	}

	/**
	 * Serialises the whole configuration, writes it under the current UID's key, persists
	 * SettingsManager and broadcasts. A null configuration writes nothing and sends no broadcast.
	 */
	private void saveCache() {
		Log.d("ConfigurationManager", "saveCache");
		if (this.configuration == null) {
			return;
		}

		String data = this.configuration.jsonRepresentation().toString();
		// The key uses the UID current at save time, so a save after a UID switch writes under the
		// new key.
		SettingsManager.sharedInstance().setValue("configuration" + currentConfigUid, data);
		SettingsManager.sharedInstance().save();

		// Notify
		AppHelper.sendBroadcast(context, "NOTIF_CONFIG_MANAGER_CACHE_SAVED", null);
	}

	/**
	 * Attaches the ObjectManager to the configuration and registers both receivers again.
	 * Unregistering first means the repeated calls from loading, creating and every merge leave
	 * exactly one registration per receiver.
	 */
	public void manageConfiguration() {
		Log.i("ConfigurationManager", "manageConfiguration");
		if (this.configuration != null) {
			this.configuration.setObjectManager(ObjectManager.sharedInstance());
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(objectUpdatedReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(stateUpdatedReceiver);

		LocalBroadcastManager.getInstance(context).registerReceiver(objectUpdatedReceiver, new IntentFilter("NOTIF_OBJECT_MANAGER_OBJECT_CHANGE"));
		LocalBroadcastManager.getInstance(context).registerReceiver(stateUpdatedReceiver, new IntentFilter("NOTIF_OBJECT_MANAGER_STATE_CHANGE"));
	}

	public String getCurrentConfigUid() {
		return currentConfigUid;
	}

	/**
	 * Switching away from a non-empty UID first drops the old configuration and ObjectManager's
	 * queue through invalidatePendingChanges. The log line prints the old UID, not the new one.
	 */
	public void setCurrentConfigUid(String uid) {
		Log.i("ConfigurationManager", "setting configuid" + currentConfigUid);
		if (!TextUtils.isEmpty(currentConfigUid)) {
			invalidatePendingChanges();
		}
		currentConfigUid = uid;
		// Order matters: the configuration cache for the new UID is loaded, or an empty one
		// created, before ObjectManager.loadLocalData runs.
		loadLocalConfiguration();
		ObjectManager.sharedInstance().loadLocalData();
	}

	/**
	 * After loadCache, a null configuration means there was neither cache nor an object in memory,
	 * so an empty one is created and saved immediately. Either way the receivers are registered
	 * and the network key is pushed to the SDK.
	 */
	public void loadLocalConfiguration() {
		Log.i("ConfigurationManager", "loadLocalConfiguration");
		loadCache();
		if (this.configuration == null) {
			createLocalConfiguration();
		} else {
			Log.d("ConfigurationManager", "configuration(local)=" + configuration.jsonRepresentation());
		}
		manageConfiguration();
		setNetworkKeyIfNeeded();
	}

	public void saveLocalConfiguration() {
		if (this.configuration == null) {
			return;
		}
		saveCache();
	}

	/**
	 * Replaces any configuration with a fresh empty one and persists it, so the cache key for the
	 * current UID is written even before the first fetch.
	 */
	public void createLocalConfiguration() {
		Log.i("ConfigurationManager", "createLocalConfiguration");
		this.configuration = new Configuration();
		this.manageConfiguration();
		this.saveLocalConfiguration();
	}

	/**
	 * Posts the merge to the config thread and returns before it has run. Callers that read
	 * configuration right after this call may still see the previous state.
	 */
	public void updateLocalConfiguration(final Configuration configuration, final boolean isRemote) {
		Log.i("ConfigurationManager", "updateLocalConfiguration");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateLocalConfigurationRunnable(configuration, isRemote);
			}
		});
	}

	/**
	 * Runs on the config thread. With no local configuration the incoming object is adopted as it
	 * is. Otherwise the incoming object is given the local objectID and merged into the existing
	 * object, so the object that ObjectManager and other holders reference stays the same. Only
	 * remote merges start a submission pass and display-order assignment.
	 */
	public void updateLocalConfigurationRunnable(Configuration configuration, boolean isRemote) {
		Log.i("ConfigurationManager", "updateLocalConfigurationRunnable");
		if (this.configuration == null) {
			this.configuration = configuration;
		} else {
			configuration.setObjectID(this.configuration.getObjectID());
			setNetworkKeyIfNeeded();
			this.configuration.updateWithObject(configuration);
		}
		this.manageConfiguration();

		setNetworkKeyIfNeeded();
		// A later local merge, with isRemote false, sets this back to false, which blocks
		// submission until the next remote merge.
		this.isPopulatedFromServer = isRemote;
		Log.d("ConfigurationManager", "ConfigurationManager.isPopulatedFromServer=" + this.isPopulatedFromServer);
		this.saveLocalConfiguration();
		// processPendingChanges only posts, so that pass runs on this same thread after this
		// method returns and sees the merged configuration.
		if (this.isPopulatedFromServer) {

			// Process pending changes based on last local changes
			this.processPendingChanges();

			// Assign group display order
			assignGroupDisplayOrders(configuration);
		}
	}

	/**
	 * Looks for non-gateway groups whose display order is 0, exactly 9999, or below 500. If any
	 * exist, each matching group gets a new order after the highest valid order, in steps of 100
	 * in iteration order. Example: orders 1200, 0 and 300 give a base of 1200, so 0 becomes 1300
	 * and 300 becomes 1400.
	 */
	public void assignGroupDisplayOrders(Configuration config) {

		// Check if any group still needs a display order
		boolean requires = false;
		for (Group group : config.nonDeletedGroups()) {
			if (group.isGateway()) continue;
			// The test is 0, exactly 9999, or any value below 500; the below-500 test already
			// includes 0.
			if (group.getDisplayOrder() == 0 || group.getDisplayOrder() == 9999 || group.getDisplayOrder() < 500) {
				requires = true;
				break;
			}
		}

		// Append unordered groups after the highest existing display order
		if (requires) {
			// This is the floor for the base: valid orders at or below 1000 never lower it, so
			// with only such orders the first renumbered group gets 1100.
			int displayOrder = 1000;
			for (Group group : config.nonDeletedGroups()) {
				if (group.isGateway()) continue;
				if (group.getDisplayOrder() == 0 || group.getDisplayOrder() == 9999 || group.getDisplayOrder() < 500) continue;
				// Tracks the highest valid order, so renumbered groups land after all of them.
				if (group.getDisplayOrder() > displayOrder) {
					displayOrder = group.getDisplayOrder();
				}
			}
			// Every non-deleted group meeting the condition is renumbered in this loop, gateways
			// included, and each step adds 100 before the value is assigned.
			for (Group group : config.nonDeletedGroups()) {
				if (group.getDisplayOrder() == 0 || group.getDisplayOrder() == 9999 || group.getDisplayOrder() < 500) {
					displayOrder += 100;
					// The ObjectManager is attached before setDisplayOrder, so the group has it
					// when the setter runs.
					group.setObjectManager(ObjectManager.sharedInstance());
					group.setDisplayOrder(displayOrder);
				}
			}
		}
	}

	public void setStopConfigFetching(boolean stopConfigFetching) {
		this.stopConfigFetching = stopConfigFetching;
	}

	/**
	 * Schedules one fetch 60 seconds out. The task fetches the current configuration's UID and
	 * then calls this method again, so fetches repeat every minute as a chain of one-shot Timers.
	 * The chain ends when configuration is null or endConfigurationFetch cancels the current
	 * Timer. Calling this twice starts two independent chains, because only the newest Timer is
	 * kept in mConfigUpdateTimer.
	 */
	public void startConfigurationFetch() {
		Log.i("ConfigurationManager", "startConfigurationFetch");
		mConfigUpdateTimer = new Timer();
		mConfigUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread. The fetch goes through sharedInstance with no
				// completion, and it returns silently while stopConfigFetching is set, yet the
				// chain still reschedules.
				if (configuration != null) {
					// fetch config data
					ConfigurationManager.sharedInstance().getConfigurationByUID(configuration.getUID(), null);

					// again refreshing for waiting
					startConfigurationFetch();
				} else {
					endConfigurationFetch();
				}
			}
		}, 60 * 1000);
	}

	/**
	 * Cancels only the Timer currently referenced, which discards the pending next round.
	 */
	public void endConfigurationFetch() {
		Log.i("ConfigurationManager", "endConfigurationFetch");
		if (mConfigUpdateTimer != null) {
			mConfigUpdateTimer.cancel();
		}
		mConfigUpdateTimer = null;
	}

	/**
	 * Matches case-insensitively, checking the active configuration before sharedConfigurations.
	 * Null or empty IDs are logged and return null, and null entries in the shared list are
	 * skipped.
	 */
	public Configuration configurationByObjectID(String objectID) {
		if (objectID == null || objectID.isEmpty()) {
			Log.e("ConfigurationManager", "Invalid object ID parameter: " + objectID);
			return null;
		}
		if (this.configuration != null && this.configuration.getObjectID().equalsIgnoreCase(objectID)) {
			return this.configuration;
		}
		for (Configuration config : sharedConfigurations) {
			if (config != null && config.getObjectID().equalsIgnoreCase(objectID)) {
				return config;
			}

		}

		return null;
	}

	/**
	 * Returns the first match from the active configuration, then from each shared one in list
	 * order, so when two configurations hold the same UID the active one wins.
	 */
	public Device deviceByUID(String uid) {
		if (uid == null || uid.isEmpty()) {
			Log.e("ConfigurationManager", "Invalid UID parameter: " + uid);
			return null;
		}
		if (this.configuration != null) {
			Device device = this.configuration.deviceByUID(uid);
			if (device != null) {
				return device;
			}
		}
		if (sharedConfigurations != null) {
			for (Configuration config : sharedConfigurations) {
				Device device = config.deviceByUID(uid);
				if (device != null) {
					return device;
				}
			}
		}

		return null;
	}

	/**
	 * Same search order as deviceByUID. Only a null array is rejected; an empty array is passed on
	 * to the configurations.
	 */
	public Device deviceByMacAddress(byte[] macAddress) {
		if (macAddress == null) {
			Log.e("ConfigurationManager", "Invalid macAddress parameter: " + Arrays.toString(macAddress));
			return null;
		}
		if (this.configuration != null) {
			Device device = this.configuration.deviceByMacAddress(macAddress);
			if (device != null) {
				return device;
			}
		}
		if (sharedConfigurations != null) {
			for (Configuration config : sharedConfigurations) {
				Device device = config.deviceByMacAddress(macAddress);
				if (device != null) {
					return device;
				}
			}
		}

		return null;
	}

	/**
	 * True once a state reply with at least one state has been stored.
	 */
	public boolean isStatesListAvailable() {
		return mStateList.size() > 0;
	}

	/**
	 * Linear search of the last stored states by exact, case-sensitive UID. uid is dereferenced
	 * when the list is not empty, so pass a non-null value.
	 */
	public State getDeviceStateByUid(String uid) {
		if (mStateList.size() == 0) {
			return null;
		}

		for (State state : mStateList) {
			if (uid.equals(state.uid)) {
				return state;
			}
		}

		return null;
	}

	private void incrementSubmitCount() {
		this.openSubmitCount++;
	}

	/**
	 * Runs in every submission callback, and only the call that brings the count to zero acts. It
	 * broadcasts batch completion, then re-fetches the configuration if the queue is empty and a
	 * fetch had started while edits were queued. If edits remain, such as entries that were not
	 * ready or were queued as follow-ups, it starts the one-second timer instead. Example: three
	 * submissions answered in any order produce one broadcast, on the third reply.
	 */
	private void decrementSubmitCount() {
		this.openSubmitCount--;
		if (this.openSubmitCount == 0) {
			Log.d("ConfigurationManager", "Finished submitting pending change batch.");

			// Notify
			AppHelper.sendBroadcast(context, "NOTIF_CONFIG_MANAGER_BATCH_SUBMIT_COMPLETE", null);
			if (!ObjectManager.sharedInstance().hasPendingChanges()) {
				if (this.hadPendingChangesWhenConfigurationFetched) {
					this.hadPendingChangesWhenConfigurationFetched = false;
					// The flag is already cleared at this point, so with no configuration the
					// re-fetch is skipped, not deferred.
					if (this.configuration == null) {
						return;
					}
					// Both callback methods only call the base class, so the result is ignored
					// here; the merge happens inside getConfigurationByUID.
					this.getConfigurationByUID(this.configuration.getUID(), new ServiceAgentCallback() {
						@Override
						public void onSuccess(Object result) {
							super.onSuccess(result);
						}

						@Override
						public void onFailure(Exception exception) {
							super.onFailure(exception);
						}
					});
				}
			} else {
				this.startTimer();
			}
		}
	}

	/**
	 * Removes queued edits that a freshly fetched configuration makes pointless. These are device
	 * and group updates whose server rv is above the queued object's rv, device moves already
	 * shown in the target group, and configuration edits whose rv is below this.configuration's.
	 * Inserts and deletes are kept, and entries with no UID or no server counterpart are skipped.
	 * A loaded configuration is required, since it is dereferenced for device and group lookups.
	 * Example: a queued device update at rv 4 against a server device at rv 5 is removed; at rv 5
	 * against 5 it stays.
	 */
	public void cleanUpPendingChanges() {
		Log.d("ConfigurationManager", "cleanUpPendingChanges");
		if (!ObjectManager.sharedInstance().hasPendingChanges()) {
			return;
		}
		ArrayList<ProcessingQueueObject> pendingChanges = ObjectManager.sharedInstance().pendingObjectChanges();
		if (pendingChanges == null) {
			return;
		}
		for (ProcessingQueueObject changeObj : pendingChanges) {

			// Insert and delete are left as they are
			if (changeObj.queueObjectOperationType == 0 || changeObj.queueObjectOperationType == 2) {
			}

			// Update
			else if (changeObj.queueObjectOperationType == 1) {

				// Device update
				if (changeObj.dataObjectType.equalsIgnoreCase("device")) {

					// No remote revision number
					Device changeDevice = (Device) changeObj.dataObject;
					if (changeDevice.getUID() == null || changeDevice.getUID().isEmpty()) {
						continue;
					}

					// No longer exists
					Device remoteDevice = this.configuration.deviceByUID(changeDevice.getUID());
					if (remoteDevice == null) {
						continue;
					}

					// Revision number is greater
					if (remoteDevice.rv > changeDevice.rv) {
						ObjectManager.sharedInstance().pendingChanges.removeObject(changeObj);
					}
				}

				// Group update
				else if (changeObj.dataObjectType.equalsIgnoreCase("group")) {

					// No remote revision number
					Group changeGroup = (Group) changeObj.dataObject;
					if (changeGroup.getUID() == null || changeGroup.getUID().isEmpty()) {
						continue;
					}

					// No longer exists
					Group remoteGroup = this.configuration.groupByUID(changeGroup.getUID());
					if (remoteGroup == null) {
						continue;
					}

					// Revision number is greater
					if (remoteGroup.rv > changeGroup.rv) {
						ObjectManager.sharedInstance().pendingChanges.removeObject(changeObj);
					}
				}
			}

			// Move
			else if (changeObj.queueObjectOperationType == 3) {

				// Device move
				if (changeObj.dataObjectType.equalsIgnoreCase("device")) {
					Device changeDevice = (Device) changeObj.dataObject;
					if (changeDevice.getUID() == null || changeDevice.getUID().isEmpty()) {
						continue;
					}

					// No longer exists
					Device remoteDevice = this.configuration.deviceByUID(changeDevice.getUID());
					if (remoteDevice == null) {
						continue;
					}

					// Not yet in the target group
					if (!remoteDevice.getGroupUID().equalsIgnoreCase(changeDevice.getGroupUID())) {
						continue;
					}
					// Reached only when the server copy already sits in the queued target group,
					// so the move has already taken effect.
					ObjectManager.sharedInstance().pendingChanges.removeObject(changeObj);
				}
			}

			// Not set
			else {

				// Configuration
				if (changeObj.dataObjectType.equalsIgnoreCase("configuration")) {
					Configuration changeConfiguration = (Configuration) changeObj.dataObject;
					if (changeConfiguration.getUID() == null || changeConfiguration.getUID().isEmpty()) {
						continue;
					}

					// Revision number is greater
					if (this.configuration != null && this.configuration.rv > changeConfiguration.rv) {
						// A null configuration skips the removal and keeps the entry; here the
						// queued edit is compared with the active configuration itself.
						ObjectManager.sharedInstance().pendingChanges.removeObject(changeObj);
					}
				}
			}
		}
	}

	/**
	 * Pushes this configuration's networkKey into the VelnovexSDK singleton whenever != reports
	 * that it differs from the SDK's current key. This keeps the SDK on the active configuration's
	 * key after loads and merges; with no configuration nothing happens.
	 */
	private void setNetworkKeyIfNeeded() {
		Log.d("ConfigurationManager", "setNetworkKeyIfNeeded");
		VelnovexSDK sdk = VelnovexSDK.sharedManager();
		if (this.configuration != null) {
			if (sdk.getNetworkKey() != this.configuration.networkKey) {
				sdk.setNetworkKey(this.configuration.networkKey);
			}
		}
	}

	/**
	 * Handles each schedule item that has bulbs and a random UID not yet in the executed list.
	 * Without BLE it records the UID, picks target groups and sends one group every five seconds
	 * over the socket or SQS. With BLE it broadcasts NOTIF_WRITE_SCHEDULE and hands the item to
	 * ScheduleWriteManager. A loaded configuration is required.
	 */
	public void applyScheduleUpdates() {
		for (final ScheduleItem item : configuration.scheduleItems) {
			// Items with no bulbs are skipped before any bookkeeping, so they are neither sent nor
			// recorded.
			if (item.bulbs().size() < 1) {
				continue;
			}

			// Items without a random UID cannot be tracked in the executed list, so they are never
			// sent from here.
			if (item.getRandomUid() == null || isScheduleAlreadyExecuted(item.getRandomUid())) {
				continue;
			}

			final List<DeviceBehavior> behaviorsToBeWritten = new ArrayList<>();
			// shouldUseBle picks the path: false sends from here through the gateway socket or
			// SQS, true delegates to ScheduleWriteManager.
			if (!SocketManager.sharedManager().shouldUseBle()) {
				// Recorded before any send and before the empty-groups check. An item with no
				// groups, or one whose sends later find no transport, is still skipped as executed
				// on the next call.
				addIntoCompletedSchedules(item.getRandomUid());
				if (item.groups().size() < 1) {
					continue;
				}
				final ArrayList<Group> groups = new ArrayList<>();
				final ArrayList<Group> allGroup = configuration.allGroupsExceptGateway();
				// Network astro schedules and network smart-plug schedules target every
				// non-gateway group of that kind instead of the item's own groups. The item's
				// groups().size() check above still applies to them.
				if (item.isAstroSchedule() && item.isNetworkSchedule()) {
					for (Group group : allGroup) {
						if (group.isAstroTimer()) {
							groups.add(group);
						}
					}
				} else if (item.isSmartPlugSchedule() && item.isNetworkSchedule()) {
					for (Group group : allGroup) {
						if (group.isSmartPlug()) {
							groups.add(group);
						}
					}
				} else {
					groups.addAll(item.groups());
				}

				// A network schedule sends once, using only the first chosen group; any other
				// schedule sends once per group.
				final int loopCount = item.isNetworkSchedule() ? 1 : groups.size();
				// Each run handles groups[pos] and then advances pos, even when neither transport
				// is available. A tick that finds no connection therefore skips that group rather
				// than retrying it.
				final Runnable runnable = new Runnable() {
					int pos = 0;

					@Override
					public void run() {
						if (pos < loopCount) {
							Group group = groups.get(pos);
							// The socket is preferred when a gateway is configured and connected,
							// SQS is the fallback, and with neither the group gets nothing.
							if (SocketManager.sharedManager().isGatewayConfigured() && SocketManager.sharedManager().isSocketConnected()) {
								Log.d("ConfigurationManager", "-->> creating schedule item via socket size -->> " + groups.size());
								SocketManager.sharedManager().sendScheduleData(item, behaviorsToBeWritten, group);
							} else if (SocketManager.sharedManager().isSQSAvailable()) {
								Log.d("ConfigurationManager", "-->> creating schedule item via sqs");
								MessageManager.sharedInstance().createMessageSchedulePayloadWithID(item, behaviorsToBeWritten, group, null);
							}
						}
						pos++;
					}
				};

				// The CountDownTimer is created on the main Looper because it needs a Looper
				// thread to deliver its callbacks.
				if (groups.size() >= 1) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The total span is loopCount five-second slots plus 500 ms, with
							// onTick every 5000 ms starting at once. Example: 3 groups give 15500
							// ms, and ticks near 0, 5 and 10 seconds send groups 0, 1 and 2. The
							// pos guard keeps any further tick from reading past the list.
							int delay = loopCount * 5000 + 500;
							new CountDownTimer(delay, 5000) {
								@Override
								public void onTick(long l) {
									runnable.run();
								}

								@Override
								public void onFinish() {

								}
							}.start();
						}
					});

				}

			} else {
				// On the BLE path nothing here adds the UID to the executed list.
				AppHelper.sendBroadcast(context, "NOTIF_WRITE_SCHEDULE", null);
				ScheduleWriteManager.sharedInstance().writeSchedules(item);
			}
		}
	}

	/**
	 * Reads the executed list stored under the current UID plus _SCHEDULES and tests the raw
	 * stored JSON text with String.contains instead of parsing it. With no stored value or a null
	 * UID the answer is false.
	 */
	public boolean isScheduleAlreadyExecuted(String randomUid) {
		if (randomUid == null) return false;
		// Key example: UID abc stores its list under abc_SCHEDULES.
		String key = currentConfigUid + "_SCHEDULES";// Unique key for each configuration
		if (SettingsManager.sharedInstance().valueExists(key)) {
			String scanList = SettingsManager.sharedInstance().getValue(key);
			return scanList.contains(randomUid);
		}
		return false;
	}

	/**
	 * Appends randomUid to the JSON array stored under the current UID plus _SCHEDULES, skipping
	 * duplicates, and writes the array back. Null or empty UIDs are ignored. If the stored text
	 * fails to parse, the error is logged and the list restarts with only this UID, replacing the
	 * unreadable value. Example: stored ["a"] plus b becomes ["a","b"], while adding a again
	 * rewrites the same list.
	 */
	public void addIntoCompletedSchedules(String randomUid) {
		if (randomUid == null || TextUtils.isEmpty(randomUid)) return;
		String key = currentConfigUid + "_SCHEDULES";// Unique key for each configuration
		JSONArray scanList = new JSONArray();
		try {
			if (SettingsManager.sharedInstance().valueExists(key)) {
				String unsentChanges = SettingsManager.sharedInstance().getValue(key);
				scanList = new JSONArray(unsentChanges);
			}
		} catch (Exception e) {
			Log.e("ConfigurationManager", "Unable to de-serialize pending changes - addIntoCompletedSchedules error=" + e.getLocalizedMessage(), e);
		}

		boolean alreadyExists = false;
		for (int i = 0; i < scanList.length(); i++) {
			// optString returns an empty string for entries that are missing, so the match is an
			// exact string comparison per element.
			if (randomUid.equals(scanList.optString(i))) {
				alreadyExists = true;
				break;
			}
		}
		if (!alreadyExists) {
			scanList.put(randomUid);
		}
		String data = scanList.toString();

		SettingsManager.sharedInstance().setValue(key, data);
		SettingsManager.sharedInstance().save();
	}

	/**
	 * Rewrites the stored list without randomUid. The key is built from configuration.getUID(), so
	 * a configuration must be loaded. Parse and element errors are swallowed, and an unparsable
	 * stored value is replaced by an empty array.
	 */
	public void removeFromCompletedSchedules(String randomUid) {
		String key = configuration.getUID() + "_SCHEDULES";
		JSONArray unSentChanges = new JSONArray();
		try {
			if (SettingsManager.sharedInstance().valueExists(key)) {
				String unsentMsg = SettingsManager.sharedInstance().getValue(key);
				unSentChanges = new JSONArray(unsentMsg);
			}
		} catch (Exception e) {
		}

		JSONArray newArray = new JSONArray();
		for (int i = 0; i < unSentChanges.length(); i++) {
			try {
				// Each element from get is compared with equals; an element equal to randomUid is
				// dropped and every other element is copied over.
				if (!randomUid.equals(unSentChanges.get(i))) {
					newArray.put(unSentChanges.get(i));
				}
			} catch (Exception e) {
			}
		}
		String data = newArray.toString();
		SettingsManager.sharedInstance().setValue(key, data);
		SettingsManager.sharedInstance().save();
	}

	/**
	 * Stops the submit timer, clears the shared current UID and the configuration, then calls
	 * ObjectManager.invalidate. setCurrentConfigUid relies on this so the next configuration
	 * starts without edits carried over from the old one.
	 */
	public void invalidatePendingChanges() {
		this.stopTimer();
		this.currentConfigUid = "";
		this.configuration = null;
		//clear pending changes:
		ObjectManager.sharedInstance().invalidate();
	}

	/**
	 * Posting to the config thread keeps passes from overlapping each other or a posted
	 * configuration merge.
	 */
	public void processPendingChanges() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				processPendingChangesRunnable();
			}
		});

	}

	/**
	 * One submission pass, always on the config thread. It returns while earlier submissions are
	 * open, stops the timer when nothing is queued, and saves both stores before any network step.
	 * It fetches instead of submitting until a server copy has been merged, and stops when either
	 * reachability flag is false. Otherwise it sends states, then objects, and re-arms the
	 * one-second timer if anything is still queued.
	 */
	public void processPendingChangesRunnable() {
		Log.i("ConfigurationManager", "processPendingChanges" + Thread.currentThread().getName());

		// Anything happen yet?
		if (this.openSubmitCount > 0) {
			Log.w("ConfigurationManager", "Still waiting on " + this.openSubmitCount + " submissions to complete");
			return;
		}

		// Do we have pending changes
		if (!ObjectManager.sharedInstance().hasPendingChanges()) {
			this.stopTimer();
			return;
		}

		// Save for offline in case changes are not getting submitted
		this.saveLocalConfiguration();
		// Both stores are written before any network step, so queued edits are on disk even when
		// submission is refused below.
		ObjectManager.sharedInstance().saveLocalData();

		// Must be populated before submitting changes
		if (!this.isPopulatedFromServer) {
			// The fetch ends in a remote merge, which sets isPopulatedFromServer and posts a new
			// pass, so the timer is stopped meanwhile.
			this.getConfigurationByUID(ConfigurationManager.sharedInstance().configuration.getUID(), null);
			this.stopTimer();
			return;
		}

		// Are we even able to process online
		Boolean reachableInternet = ReachabilityManager.sharedInstance().isInternetReachable;
		Boolean reachableServer = ReachabilityManager.sharedInstance().isServerReachable;
		// Both flags are read from ReachabilityManager. When either is false the timer stops, and
		// the next change broadcast or remote merge starts processing again.
		if (!reachableInternet || !reachableServer) {
			this.stopTimer();
			return;
		}

		// Submit state changes
		this.submitStateChanges();

		// Queue multiple updates in background
		this.submitObjectChanges();

		// Check if the timer is still active
		this.stopTimer();
		// The stop just above means at most one one-second retry is scheduled from here.
		if (ObjectManager.sharedInstance().hasPendingChanges()) {
			this.startTimer();
		}
	}

	/**
	 * Synchronized with stopTimer because receivers, decrementSubmitCount and the config thread
	 * call these from different threads. Each call creates a new Timer and a one-shot task 1000 ms
	 * out without cancelling the previous Timer; restartTimer gets a clean replacement by calling
	 * stopTimer first.
	 */
	private synchronized void startTimer() {
		Log.i("ConfigurationManager", "startTimer");
		this.timer = new Timer();
		initializeTimerTask();
		this.timer.schedule(timerTask, 1000);
	}

	/**
	 * Cancels the task and the Timer and nulls both; when timer is already null it does nothing.
	 */
	private synchronized void stopTimer() {
		Log.i("ConfigurationManager", "stopTimer");
		if (this.timer != null) {
			if (this.timerTask != null) {
				this.timerTask.cancel();
				this.timerTask = null;
			}
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Used by both receivers, so every broadcast moves the next tick to one second after the
	 * latest change.
	 */
	private void restartTimer() {
		Log.i("ConfigurationManager", "restartTimer");
		this.stopTimer();
		this.startTimer();
	}

	/**
	 * The TimerTask runs on the Timer thread and only posts to timerHandler, so onTick itself runs
	 * on that handler's Looper.
	 */
	private void initializeTimerTask() {
		this.timerTask = new TimerTask() {
			public void run() {
				timerHandler.post(new Runnable() {
					public void run() {
						onTick();
					}
				});
			}
		};
	}

	/**
	 * Sits between the debounce timer and the config thread. With submissions still open it stops
	 * the timer and leaves restarting to decrementSubmitCount, and with an empty queue it simply
	 * stops. Otherwise it posts a pass, which checks the same conditions again on the config
	 * thread.
	 */
	private void onTick() {
		Log.i("ConfigurationManager", "onTick");

		// Anything happen yet?
		if (this.openSubmitCount > 0) {
			Log.w("ConfigurationManager", "Still waiting on " + this.openSubmitCount + " submissions to complete.");
			this.stopTimer();
			return;
		}

		// Do we have pending changes
		if (!ObjectManager.sharedInstance().hasPendingChanges()) {
			Log.w("ConfigurationManager", "No pending updates to process.");
			this.stopTimer();
			return;
		}
		this.processPendingChanges();
	}

	/**
	 * Routes an insert by runtime type: virtual groups to createVirtualGroup, other groups to
	 * createGroup, then devices, favorites, favorite details, schedule items and behaviors. Any
	 * other type reports success with null at once, so the caller's submission count still comes
	 * back down.
	 */
	private void insertManagedObject(ManagedObject pendingObject, ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "insertManagedObject");

		// Group
		if (pendingObject instanceof Group) {
			Group group = (Group) pendingObject;

			// Virtual
			if (group.getIsVirtual()) {
				this.createVirtualGroup(group, completion);
			}

			// Not virtual
			else {
				this.createGroup(group, completion);
			}
		}

		// Device
		else if (pendingObject instanceof Device) {
			Device device = (Device) pendingObject;
			this.createDevice(device, completion);
		} else if (pendingObject instanceof ILFavorite) {
			ILFavorite favorite = (ILFavorite) pendingObject;
			this.createFavorite(favorite, completion);
		} else if (pendingObject instanceof ILFavoriteDetails) {
			ILFavoriteDetails favoriteDetails = (ILFavoriteDetails) pendingObject;
			this.createFavoriteDetails(favoriteDetails, completion);
		} else if (pendingObject instanceof ScheduleItem) {
			ScheduleItem scheduleItem = (ScheduleItem) pendingObject;
			this.createScheduleItem(scheduleItem, completion);
		} else if (pendingObject instanceof DeviceBehavior) {
			DeviceBehavior deviceBehavior = (DeviceBehavior) pendingObject;
			this.createDeviceBehavior(deviceBehavior, completion);
		}

		// Not set
		else {
			if (completion != null) {
				completion.onSuccess(null);
			}
		}
	}

	/**
	 * Only devices are moved, using their current groupUID as the target.
	 */
	private void moveManagedObject(ManagedObject pendingObject, ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "moveManagedObject");

		// Groups are not moved and get no completion
		if (!(pendingObject instanceof Group)) {

			// Device
			if (pendingObject instanceof Device) {
				Device device = (Device) pendingObject;
				this.moveDevice(device, completion);
			}

			// Not set - cannot move this type
			else {
				if (completion != null) {
					completion.onSuccess(null);
				}
			}
		}
	}

	/**
	 * Same routing as insertManagedObject except that favorite details fall into the
	 * success-with-null branch along with unknown types.
	 */
	private void updateManagedObject(ManagedObject pendingObject, ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateManagedObject");

		// Group
		if (pendingObject instanceof Group) {
			Group group = (Group) pendingObject;

			// Virtual
			if (group.getIsVirtual()) {
				this.updateVirtualGroup(group, completion);
			}

			// Not virtual
			else {
				this.updateGroup(group, completion);
			}
		}

		// Device
		else if (pendingObject instanceof Device) {
			Device device = (Device) pendingObject;
			this.updateDevice(device, completion);
		} else if (pendingObject instanceof ILFavorite) {
			ILFavorite favorite = (ILFavorite) pendingObject;
			this.updateFavorite(favorite, completion);
		} else if (pendingObject instanceof ScheduleItem) {
			ScheduleItem scheduleItem = (ScheduleItem) pendingObject;
			this.updateScheduleItem(scheduleItem, completion);
		} else if (pendingObject instanceof DeviceBehavior) {
			DeviceBehavior deviceBehavior = (DeviceBehavior) pendingObject;
			this.updateDeviceBehavior(deviceBehavior, completion);
		}

		// Not set
		else {
			if (completion != null) {
				completion.onSuccess(null);
			}
		}
	}

	/**
	 * Same routing as updates. For groups and devices it also runs schedule and favorite orphan
	 * cleanup right after issuing the delete request, before the service has answered.
	 */
	private void deleteManagedObject(ManagedObject pendingObject, ServiceAgentCallback completion) {
		Log.d("ConfigurationManager", "deleteManagedObject");

		// Group
		if (pendingObject instanceof Group) {
			Group group = (Group) pendingObject;

			// Virtual
			if (group.getIsVirtual()) {
				this.deleteVirtualGroup(group, completion);
			}

			// Not virtual
			else {
				this.deleteGroup(group, completion);
			}

			// Handle orphaned schedules
			ScheduleWriteManager.updateSchedulesAndRemoveOrphans();

			// Handle orphaned favorites
			ILFavorite.updateFavoritesAndRemoveOrphans();

		}

		// Device
		else if (pendingObject instanceof Device) {
			Device device = (Device) pendingObject;
			this.deleteDevice(device, completion);

			// Handle orphaned schedules
			ScheduleWriteManager.updateSchedulesAndRemoveOrphans();

			// Handle orphaned favorites
			ILFavorite.updateFavoritesAndRemoveOrphans();
		} else if (pendingObject instanceof ILFavorite) {
			ILFavorite favorite = (ILFavorite) pendingObject;
			this.deleteFavorite(favorite, completion);
		} else if (pendingObject instanceof ScheduleItem) {
			ScheduleItem scheduleItem = (ScheduleItem) pendingObject;
			this.deleteScheduleItem(scheduleItem, completion);
		} else if (pendingObject instanceof DeviceBehavior) {
			DeviceBehavior deviceBehavior = (DeviceBehavior) pendingObject;
			this.deleteDeviceBehavior(deviceBehavior, completion);
		}

		// Not set
		else {
			if (completion != null) {
				completion.onSuccess(null);
			}
		}
	}

	/**
	 * Walks ObjectManager's pending object changes. Each entry ready for its operation is marked
	 * processing, counted in openSubmitCount and dispatched, and its callback reports the outcome
	 * to ObjectManager and lowers the count. Entries not ready are logged and stay queued for a
	 * later pass. Calls go out without waiting for one another, so replies may arrive in any
	 * order.
	 */
	private void submitObjectChanges() {
		Log.i("ConfigurationManager", "submitObjectChanges" + Thread.currentThread().getName());

		// Iterate object buffer
		final ObjectManager objectManager = ObjectManager.sharedInstance();
		ArrayList<ProcessingQueueObject> pendingChanges = objectManager.pendingObjectChanges();
		if (pendingChanges.size() == 0) {
			return;
		}
		for (final ProcessingQueueObject changeObj : pendingChanges) {
			final ManagedObject pendingObject = (ManagedObject) changeObj.dataObject;

			// Insert
			if (changeObj.queueObjectOperationType == 0) {

				// Marked for deletion
				if (pendingObject.isDeleted) {
					// An object inserted and deleted before it ever reached the server needs
					// neither call, so its entry is simply dropped.
					objectManager.pendingChanges.removeObject(changeObj);
					Log.w("ConfigurationManager", "Removed pending changes for data object because marked for insert and delete; object=" + pendingObject.getClass().getSimpleName());
				}

				// Not ready
				else if (!pendingObject.isReadyForRemoteInsert()) {
					Log.w("ConfigurationManager", "Pending data object is not ready for remote insert; object=" + pendingObject.jsonRepresentation());
				}
				else {

					// Mark processing
					objectManager.notifyProcessing(changeObj);

					// Consume submission
					this.incrementSubmitCount();
					this.insertManagedObject(pendingObject, new ServiceAgentCallback() {
						@Override
						public void onSuccess(Object object) {
							super.onSuccess(object);
							objectManager.notifyProcessedSuccess(changeObj);
							decrementSubmitCount();
						}

						@Override
						public void onFailure(Exception exception) {
							super.onFailure(exception);
							objectManager.notifyProcessedFailure(changeObj, exception);
							decrementSubmitCount();
						}
					});
				}
			}

			// Update
			else if (changeObj.queueObjectOperationType == 1) {
				if (!pendingObject.isReadyForRemoteUpdate()) {
					Log.w("ConfigurationManager", "Pending data object is not ready for remote update; object=" + pendingObject.jsonRepresentation());
				}

				else {

					// Mark processing
					objectManager.notifyProcessing(changeObj);

					// Consume submission
					this.incrementSubmitCount();
					this.updateManagedObject(pendingObject, new ServiceAgentCallback() {
						@Override
						public void onSuccess(Object object) {
							super.onSuccess(object);
							objectManager.notifyProcessedSuccess(changeObj);
							decrementSubmitCount();
						}

						@Override
						public void onFailure(Exception exception) {
							super.onFailure(exception);
							objectManager.notifyProcessedFailure(changeObj, exception);
							decrementSubmitCount();
						}
					});
				}
			}

			// Delete
			else if (changeObj.queueObjectOperationType == 2) {
				if (!pendingObject.isReadyForRemoteDelete()) {
					Log.w("ConfigurationManager", "Pending data object is not ready for remote delete; object=" + pendingObject.jsonRepresentation());
				}

				else {

					// Mark processing
					objectManager.notifyProcessing(changeObj);

					// Consume submission
					this.incrementSubmitCount();
					this.deleteManagedObject(pendingObject, new ServiceAgentCallback() {
						@Override
						public void onSuccess(Object object) {
							super.onSuccess(object);
							objectManager.notifyProcessedSuccess(changeObj);
							decrementSubmitCount();
						}

						@Override
						public void onFailure(Exception exception) {
							super.onFailure(exception);
							objectManager.notifyProcessedFailure(changeObj, exception);
							decrementSubmitCount();
						}
					});
				}
			}

			// Move
			else if (changeObj.queueObjectOperationType == 3) {

				// Pending update
				if (pendingObject.isDirty) {
					// A move that also carries unsaved edits gets a separate update entry appended
					// to the queue, so the edits go out as their own update alongside the move.
					// The entry is appended whether or not the move is ready.
					ProcessingQueueObject addObj = new ProcessingQueueObject();
					addObj.queueObjectOperationType = 1;
					addObj.queueObjectType = 0;
					addObj.dataObject = pendingObject;
					addObj.dataObjectType = pendingObject.getClass().getSimpleName();
					objectManager.pendingChanges.addObject(addObj);
					Log.w("ConfigurationManager", "Queued additional pending changes for data object because marked for move and update; object=" + pendingObject.getClass().getSimpleName());
				}
				if (!pendingObject.isReadyForRemoteMove()) {
					Log.w("ConfigurationManager", "Pending data object is not ready for remote move; object=" + pendingObject.jsonRepresentation());
				} else {

					// Mark processing
					objectManager.notifyProcessing(changeObj);

					// Consume submission
					this.incrementSubmitCount();
					this.moveManagedObject(pendingObject, new ServiceAgentCallback() {
						@Override
						public void onSuccess(Object object) {
							super.onSuccess(object);
							objectManager.notifyProcessedSuccess(changeObj);
							decrementSubmitCount();
						}

						@Override
						public void onFailure(Exception exception) {
							super.onFailure(exception);
							objectManager.notifyProcessedFailure(changeObj, exception);
							decrementSubmitCount();
						}
					});
				}
			}
		}
	}

	/**
	 * Sends all queued state changes in one updateStates call, each as its jsonStateRepresentation
	 * in a JSONArray, and reports the outcome for the whole list together. It does not touch
	 * openSubmitCount, so a state batch never holds back the next object pass.
	 */
	private void submitStateChanges() {
		Log.i("ConfigurationManager", "submitStateChanges" + Thread.currentThread().getName());
		final ObjectManager objectManager = ObjectManager.sharedInstance();
		final ArrayList<ProcessingQueueObject> pendingChanges = objectManager.pendingStateChanges();
		if (pendingChanges.size() == 0) {
			return;
		}

		// Call the service agent to save the states
		Log.d("ConfigurationManager", "pendingStateChanges=" + pendingChanges);
		JSONArray payload = new JSONArray();
		for (ProcessingQueueObject changeObj : pendingChanges) {
			// Every entry is marked processing before the single request goes out.
			objectManager.notifyProcessing(changeObj);
			ManagedObject state = (ManagedObject) changeObj.dataObject;
			payload.put(state.jsonStateRepresentation());
		}
		this.updateStates(payload, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				objectManager.notifyStatesProcessedSuccess(pendingChanges);
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				objectManager.notifyStatesProcessedFailure(pendingChanges, exception);
			}
		});
	}

	/**
	 * Fetches a configuration and on success merges it as remote, drops obsolete queued edits,
	 * then fetches device states; the state handler calls completion with this configuration. It
	 * returns silently while stopConfigFetching is set and fails at once without a service agent.
	 * Replies whose UID differs from currentConfigUid fail with Invalid response, so a reply that
	 * arrives after a configuration switch is discarded.
	 */
	public void getConfigurationByUID(final String configUid, final ServiceAgentCallback completion) {
		if (stopConfigFetching) {
			Log.i("ConfigurationManager", "config fetch call is stop for now");
			return;
		}
		Log.i("ConfigurationManager", "getConfigurationByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Flag pending changes
		if (ObjectManager.sharedInstance().hasPendingChanges()) {
			// Remembered so decrementSubmitCount fetches again once the queued edits have been
			// sent.
			this.hadPendingChangesWhenConfigurationFetched = true;
		}

		// Call the service agent to fetch iConfiguration
		this.serviceAgent.getConfigurationByUID(configUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				// Four cases share this rejection: a null reply, a reply that is not a
				// Configuration, no current UID, or a UID other than the current one.
				if (object == null || !(object instanceof Configuration) || currentConfigUid == null || !currentConfigUid.equals(((Configuration) object).getUID())) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				Configuration configuration = (Configuration) object;
				// Attached before the schedule pass below, which borrows this ObjectManager for
				// notifyObjectChange.
				configuration.setObjectManager(ObjectManager.sharedInstance());
				//check already executed schedules
				if (ConfigurationManager.this.configuration != null && !TextUtils.isEmpty(currentConfigUid)) {
					// Runs only with a configuration already loaded and a current UID. Fetched
					// schedules that the local configuration lists as deleted are marked deleted
					// again and reported once through the ObjectManager, which is attached only
					// for that call and then detached. Every fetched schedule with a random UID is
					// then recorded as executed, so applyScheduleUpdates skips schedules that came
					// from the server.
					if (configuration.scheduleItems != null && !configuration.scheduleItems.isEmpty()) {
						for (ScheduleItem item : configuration.scheduleItems) {
							if (item.getRandomUid() == null) continue;
							if (ConfigurationManager.this.configuration.isScheduleAlreadyDeleted((item.getRandomUid()))) {
								item.isDeleted = true;// mark it deleted again if it was already deleted locally
								item.setObjectManager(configuration.getObjectManager());
								item.notifyObjectChange();
								item.setObjectManager(null);
							}
							if (item.getRandomUid() != null && !isScheduleAlreadyExecuted(item.getRandomUid())) {
								addIntoCompletedSchedules(item.getRandomUid());
							}
						}
					}
				}

				// remove duplicate devices having the same mac address (if local config not null)
				if (ConfigurationManager.this.configuration != null && configuration.allNonDeletedDevices() != null) {
					// Among the fetched devices, every device after the first with a given
					// macAddressString is a duplicate. Each duplicate is removed from the group
					// that holds its device ID in the local configuration, not in the fetched one.
					// Example: devices A, B and C where C shares A's MAC string put only C in the
					// list.
					List<String> macAddresses = new ArrayList<>();
					List<Device> duplicatedList = new ArrayList<>();
					for (Device device : configuration.allNonDeletedDevices()) {
						if (macAddresses.contains(device.macAddressString())) {
							duplicatedList.add(device);
						} else {
							macAddresses.add(device.macAddressString());
						}
					}
					if (duplicatedList.size() > 0) {
						for (Device device : duplicatedList) {
							Group group = ConfigurationManager.this.configuration.groupByDeviceID(device.getDeviceID());
							if (group!=null){
								group.removeDevice(device);
							}
						}
					}
				}

				// Update local configuration
				ConfigurationManager.this.updateLocalConfiguration(configuration, true);
				// updateLocalConfiguration above only posts the remote merge, which also starts a
				// submission pass and display-order assignment on the config thread; this cleanup
				// runs here on the callback thread.
				ConfigurationManager.this.cleanUpPendingChanges();

				// Call the get states
				ConfigurationManager.this.getConfigurationStatesByUID(configUid, configuration, completion);
			}

			@Override
			public void onFailure(Exception exception) {
				// A failed fetch falls back to the cached configuration before the error is
				// reported.
				super.onFailure(exception);

				/**
				 * If any error happen while getting configuration its better to load local configuration
				 */
				ConfigurationManager.this.loadLocalConfiguration();
				// configUid is the requested UID while the reload used currentConfigUid; they
				// coincide when the request was for the current configuration. The error becomes
				// CacheNotExistException when there is no cached string or still no configuration,
				// so callers can tell a failure with local data from one without it.
				if (SettingsManager.sharedInstance().getValue("configuration" + configUid) == null || ConfigurationManager.this.configuration == null) {
					exception = new CacheNotExistException();
				}
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Variant of getConfigurationByUID without the stopConfigFetching gate, the current-UID check,
	 * the schedule handling and the duplicate-MAC pass. States come from
	 * getNewConfigurationStatesByUID, which also skips the UID check, so a reply for any
	 * configuration is merged into the active one.
	 */
	public void getNewConfigurationByUID(final String configUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "getConfigurationByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Flag pending changes
		if (ObjectManager.sharedInstance().hasPendingChanges()) {
			this.hadPendingChangesWhenConfigurationFetched = true;
		}


		// Call the service agent to fetch iConfiguration
		this.serviceAgent.getConfigurationByUID(configUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Configuration) {
					Configuration configuration = (Configuration) object;
					configuration.setObjectManager(ObjectManager.sharedInstance());

					// Update local configuration
					ConfigurationManager.this.updateLocalConfiguration(configuration, true);
					ConfigurationManager.this.cleanUpPendingChanges();

					// Call the get states
					ConfigurationManager.this.getNewConfigurationStatesByUID(configUid, configuration, completion);
				}

				// Not set
				else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);

				/**
				 * If any error happen while getting configuration its better to load local configuration
				 */
				ConfigurationManager.this.loadLocalConfiguration();
				if (SettingsManager.sharedInstance().getValue("configuration" + configUid) == null || ConfigurationManager.this.configuration == null) {
					exception = new CacheNotExistException();
				}
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}


	/**
	 * Read-only fetch: the reply goes straight to completion with no merge, no cache write, no
	 * pending-change flag and no state fetch.
	 */
	public void getConfigurationWithoutCheckingByUID(final String configUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "getConfigurationByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}
		// Call the service agent to fetch iConfiguration
		this.serviceAgent.getConfigurationByUID(configUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Configuration) {
					Configuration configuration = (Configuration) object;
					if (completion != null) {
						completion.onSuccess(configuration);
					}
				}

				// Not set
				else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Sends the active configuration with the new coordinates. A Configuration reply is merged as
	 * remote (posted to the config thread) and then passed to completion; any other reply fails.
	 */
	public void updateConfigurationLatLng(double latitude, double longitude, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateConfiguration");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}
		// Call the service agent to update the location
		this.serviceAgent.updateConfigurationLatLng(this.configuration, latitude, longitude, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Configuration) {
					Configuration configuration = (Configuration) object;

					// Update local configuration
					Log.d("ConfigurationManager", "configuration(remote)=" + configuration.jsonRepresentation());
					ConfigurationManager.this.updateLocalConfiguration(configuration, true);
					if (completion != null) {
						completion.onSuccess(configuration);
					}
				}

				// Not set
				else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Sends the given configuration and device ID list. The reply is merged locally only when its
	 * UID still equals currentConfigUid, otherwise it is passed on unmerged, and both branches
	 * report success.
	 */
	public void enableDisableConfigurationDevices(Configuration configuration, int[] addedDeviceIds, boolean forGroups, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "enableDisableConfigurationDevices");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}
		this.serviceAgent.enableDisableConfigurationDevices(configuration, addedDeviceIds, forGroups, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Configuration) {
					Configuration configuration = (Configuration) object;

					// check for updated configuration.
					if (currentConfigUid != null && currentConfigUid.equals(configuration.getUID())) {
						// Update local configuration
						Log.d("ConfigurationManager", "configuration(remote)=" + configuration.jsonRepresentation());
						ConfigurationManager.this.updateLocalConfiguration(configuration, true);
						if (completion != null) {
							completion.onSuccess(configuration);
						}
					} else {
						Log.d("ConfigurationManager", "Configuration is changed");
						if (completion != null) {
							completion.onSuccess(configuration);
						}
					}
				}

				// Not set
				else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * The request is built from the active configuration's UID, and the reply follows the same
	 * current-UID rule as enableDisableConfigurationDevices.
	 */
	public void updateEffectCustomColors(String configUid, List<CustomEffectColor> effectCustomColorList, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "enableDisableConfigurationDevices");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}
		this.serviceAgent.updateEffectCustomColors(this.configuration.getUID(), effectCustomColorList, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Configuration) {
					Configuration configuration = (Configuration) object;
					Log.d("ConfigurationManager", "configuration(remote)=" + configuration.jsonRepresentation());

					// check for updated configuration.
					if (currentConfigUid != null && currentConfigUid.equals(configuration.getUID())) {
						// Update local configuration
						ConfigurationManager.this.updateLocalConfiguration(configuration, true);
						if (completion != null) {
							completion.onSuccess(configuration);
						}
					} else {
						Log.d("ConfigurationManager", "Configuration is changed");
						if (completion != null) {
							completion.onSuccess(configuration);
						}
					}
				}

				// Not set
				else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * On a ScheduleItem reply, the server UID is written into the local item and the local
	 * objectID onto the reply. The reply is then merged into the local item and the cache saved.
	 * Completion receives the reply, not si.
	 */
	public void createScheduleItem(final ScheduleItem si, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createScheduleItem");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to create the item
		this.serviceAgent.createScheduleItem(si, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof ScheduleItem) {
					final ScheduleItem item = (ScheduleItem) object;
					Log.d("ConfigurationManager", "ScheduleItem(remote)=" + item.jsonRepresentation());
					if (si != null) {
						si.setUID(item.getUID());
						item.setObjectID(si.getObjectID());
						si.updateWithObject(item);

						ConfigurationManager.this.saveLocalConfiguration();
					}

					Log.d("ConfigurationManager", "-->> onSuccess: creating schedule item");
					if (completion != null) {
						completion.onSuccess(item);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Locked on the device's behavior list so concurrent builders do not interleave their adds. It
	 * builds a new behavior tagged ASTRO_SCHEDULE with one action index, marked isNew, with
	 * deviceUID set to the device ID as text, and shares the device's ObjectManager when there is
	 * one.
	 */
	public void createBehaviorForAstro(Device device, int idx) {
		synchronized (device.deviceBehaviors) {
			DeviceBehavior deviceBehavior = new DeviceBehavior(null);
			deviceBehavior.device = device;
			deviceBehavior.isNew = true;
			deviceBehavior.deviceUID = String.valueOf(device.getDeviceID());
			deviceBehavior.scheduleItemUID = "ASTRO_SCHEDULE";
			deviceBehavior.actionIdxs.add(idx);
			if (device.getObjectManager() != null) {
				deviceBehavior.setObjectManager(device.getObjectManager());
			}
			device.addDeviceBehavior(deviceBehavior);
		}
	}

	/**
	 * Like createBehaviorForAstro, but tagged SENSOR_BEHAVIOR, with all the given indexes and no
	 * deviceUID set.
	 */
	public void createBehaviorForSensor(Device device, ArrayList<Integer> idx) {
		synchronized (device.deviceBehaviors) {
			DeviceBehavior deviceBehavior = new DeviceBehavior(null);
			deviceBehavior.device = device;
			deviceBehavior.isNew = true;
			deviceBehavior.scheduleItemUID = "SENSOR_BEHAVIOR";
			deviceBehavior.actionIdxs.addAll(idx);
			if (device.getObjectManager() != null) {
				deviceBehavior.setObjectManager(device.getObjectManager());
			}
			device.addDeviceBehavior(deviceBehavior);
		}
	}

	/**
	 * Same as createBehaviorForSensor with the CALI_SENSOR_BEHAVIOR tag.
	 */
	public void createBehaviorForCaliSensor(Device device, ArrayList<Integer> idx) {
		synchronized (device.deviceBehaviors) {
			DeviceBehavior deviceBehavior = new DeviceBehavior(null);
			deviceBehavior.device = device;
			deviceBehavior.isNew = true;
			deviceBehavior.scheduleItemUID = "CALI_SENSOR_BEHAVIOR";
			deviceBehavior.actionIdxs.addAll(idx);
			if (device.getObjectManager() != null) {
				deviceBehavior.setObjectManager(device.getObjectManager());
			}
			device.addDeviceBehavior(deviceBehavior);

		}
	}

	/**
	 * Same merge as createScheduleItem; completion again gets the reply object.
	 */
	public void updateScheduleItem(final ScheduleItem si, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateScheduleItem");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update the item
		this.serviceAgent.updateScheduleItem(si, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof ScheduleItem) {
					ScheduleItem item = (ScheduleItem) object;
					Log.d("ConfigurationManager", "-->> onSuccess: updating schedule item via BLE");
					Log.d("ConfigurationManager", "ScheduleItem(remote)=" + item.jsonRepresentation());
					if (si != null) {
						si.setUID(item.getUID());
						item.setObjectID(si.getObjectID());
						si.updateWithObject(item);
						ConfigurationManager.this.saveLocalConfiguration();
					}
					if (completion != null) {
						completion.onSuccess(item);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Deletes by server UID and reports success with null whatever the reply body; nothing local
	 * is changed here.
	 */
	public void deleteScheduleItem(ScheduleItem item, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteScheduleItem " + item.getRandomUid());
		Log.i("ConfigurationManager", "===>>> deleteScheduleItem " + item.getRandomUid() + ",  isAllScheduleDeleting " + isAllScheduleDeleting);

		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the item
		this.serviceAgent.deleteScheduleItemByUID(item.getUID(), new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * On a DeviceBehavior reply, db takes the server UID. The reply then takes db's objectID and
	 * its deviceUID, set without notifying, before being merged into db, so the merge keeps the
	 * behavior on its device. Finally db is attached to the shared ObjectManager and the cache
	 * saved.
	 */
	public void createDeviceBehavior(final DeviceBehavior db, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createDeviceBehavior");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to create the item
		this.serviceAgent.createDeviceBehavior(db, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof DeviceBehavior) {
					DeviceBehavior deviceBehavior = (DeviceBehavior) object;
					Log.d("ConfigurationManager", "DeviceBehavior(remote)=" + deviceBehavior.jsonRepresentation());
					if (db != null) {
						db.setUID(deviceBehavior.getUID());
						deviceBehavior.setObjectID(db.getObjectID());
						deviceBehavior.setDeviceUIDWithoutNotify(db.getDeviceUID());
						db.updateWithObject(deviceBehavior);

						// Setup
						db.setObjectManager(ObjectManager.sharedInstance());

						// Update local data
						ConfigurationManager.this.saveLocalConfiguration();
					}
					Log.d("ConfigurationManager", "DeviceBehavior(local)=" + db.jsonRepresentation());
					if (completion != null) {
						completion.onSuccess(deviceBehavior);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * After the reply is merged into db, db's actionIdxs list is assigned to every strip behavior
	 * of the owning device, found by deviceUID across all known configurations. Assignment shares
	 * one list object, so a later edit through any of them shows in all.
	 */
	public void updateDeviceBehavior(final DeviceBehavior db, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateDeviceBehavior");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update the item
		this.serviceAgent.updateDeviceBehavior(db, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof DeviceBehavior) {
					DeviceBehavior deviceBehavior = (DeviceBehavior) object;
					Log.d("ConfigurationManager", "DeviceBehavior(remote)=" + deviceBehavior.jsonRepresentation());
					if (db != null) {
						deviceBehavior.setObjectID(db.getObjectID());
						deviceBehavior.setDeviceUIDWithoutNotify(db.getDeviceUID());
						db.updateWithObject(deviceBehavior);

						Device device = deviceByUID(db.getDeviceUID());
						if (device != null && device.deviceBehaviors != null && device.deviceBehaviors.size() > 0) {

							for (DeviceBehavior deviceBehaviorInLoop : device.deviceBehaviors) {
								if (deviceBehaviorInLoop.isStripBehavior()) {
									deviceBehaviorInLoop.actionIdxs = db.actionIdxs;
								}
							}
						}
						Log.d("ConfigurationManager", "DeviceBehavior(local)=" + db.jsonRepresentation());
						ConfigurationManager.this.saveLocalConfiguration();
					}
					if (completion != null) {
						completion.onSuccess(deviceBehavior);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	public void deleteDeviceBehavior(DeviceBehavior deviceBehavior, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteDeviceBehavior");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the item
		this.serviceAgent.deleteDeviceBehaviorByUID(deviceBehavior.getUID(), new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * After the reply is merged into the local group, it is also merged into the
	 * configuration.groups entry with the same groupID, so that entry is updated even when it is
	 * not the same instance as group. A configuration must be loaded when the reply arrives.
	 */
	public void createGroup(final Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createGroup");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to create the group
		this.serviceAgent.createGroup(group, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Group) {
					Group responseGroup = (Group) object;
					Log.d("ConfigurationManager", "group(remote)=" + responseGroup.jsonRepresentation());

					// Update data
					if (group != null) {
						responseGroup.setObjectID(group.getObjectID());
						group.updateWithObject(responseGroup);
						Log.i("Pending changes", "group(local)=" + group.jsonRepresentation());
						Log.i("Pending changes", "group:R: " + responseGroup + " L:" + group + " G:" + group);
						for (Group groupLoop : ConfigurationManager.this.configuration.groups) {
							Log.i("Pending changes", "group in C " + groupLoop);
							if (groupLoop.getGroupID() == group.getGroupID()) {
								groupLoop.updateWithObject(responseGroup);
								break;
							}
						}
						ConfigurationManager.this.saveLocalConfiguration();
					}

					// Notify
					if (completion != null) {
						completion.onSuccess(responseGroup);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * The merge is posted to the config thread while completion runs at once, so the caller may
	 * see success before the local group holds the reply.
	 */
	public void updateGroup(final Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateGroup");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update the group
		this.serviceAgent.updateGroup(group, new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (object != null && object instanceof Group) {
					final Group responseGroup = (Group) object;
					Log.d("ConfigurationManager", "group(remote)=" + responseGroup.jsonRepresentation());

					// Update data
					if (group != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								responseGroup.setObjectID(group.getObjectID());
								group.updateWithObject(responseGroup);
								ConfigurationManager.this.saveLocalConfiguration();
							}
						});

					}

					// Notify
					if (completion != null) {
						completion.onSuccess(responseGroup);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	public void deleteGroup(final Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteGroup");
		this.deleteGroupByUID(group.getUID(), completion);
	}

	/**
	 * Reports success with null whatever the reply; any local removal is left to the caller.
	 */
	public void deleteGroupByUID(String groupUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteGroupByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the group
		this.serviceAgent.deleteGroupByUID(groupUid, new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				// Notify
				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Same posted merge as updateGroup; a null reply fails the instanceof test and is reported as
	 * Invalid response.
	 */
	public void enableDisableGroupDevices(final Group group, int[] addedDeviceIds, boolean forGroups, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "enableDisableGroupDevices");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to enable or disable the group devices
		this.serviceAgent.enableDisableGroupDevices(group, addedDeviceIds, forGroups, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object instanceof Group) {
					final Group responseGroup = (Group) object;

					Log.d("ConfigurationManager", "group(response)=" + responseGroup.jsonRepresentation());
					Log.d("ConfigurationManager", "group(remote)=" + responseGroup.jsonRepresentation());

					// Update local data
					if (group != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								responseGroup.setObjectID(group.getObjectID());
								group.updateWithObject(responseGroup);
								ConfigurationManager.this.saveLocalConfiguration();
							}
						});

					}

					// Notify
					if (completion != null) {
						completion.onSuccess(responseGroup);
					}
				} else {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}

				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * The service answers a virtual-group create with a whole Configuration. A reply of any other
	 * kind reports success with null, and a configuration for another UID is passed on unmerged. A
	 * current one is merged as remote before completion.
	 */
	public void createVirtualGroup(Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createVirtualGroup");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to create the group
		this.serviceAgent.createVirtualGroup(group, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof Configuration)) {
					if (completion != null) {
						completion.onSuccess(null);
					}
					return;
				}
				Configuration configuration = (Configuration) object;
				if (currentConfigUid == null || !currentConfigUid.equals(configuration.getUID())) {
					Log.d("ConfigurationManager", "Configuration is changed");
					if (completion != null) {
						completion.onSuccess(configuration);
					}
					return;
				}

				// Update local configuration
				Log.d("ConfigurationManager", "configuration(remote)=" + configuration.jsonRepresentation());
				ConfigurationManager.this.updateLocalConfiguration(configuration, true);
				// Notify
				if (completion != null) {
					completion.onSuccess(configuration);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Same reply handling as createVirtualGroup.
	 */
	public void updateVirtualGroup(Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateVirtualGroup");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update the group
		this.serviceAgent.updateVirtualGroup(group, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof Configuration)) {
					if (completion != null) {
						completion.onSuccess(null);
					}
					return;
				}
				Configuration configuration = (Configuration) object;
				if (currentConfigUid == null || !currentConfigUid.equals(configuration.getUID())) {
					Log.d("ConfigurationManager", "Configuration is changed");
					if (completion != null) {
						completion.onSuccess(configuration);
					}
					return;
				}

				// Update local configuration
				Log.d("ConfigurationManager", "configuration(remote)=" + configuration.jsonRepresentation());
				ConfigurationManager.this.updateLocalConfiguration(configuration, true);
				// Notify
				if (completion != null) {
					completion.onSuccess(configuration);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	public void deleteVirtualGroup(final Group group, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteVirtualGroup");
		this.deleteVirtualGroupByUID(group.getUID(), completion);
	}

	/**
	 * Reports success with null whatever the reply.
	 */
	public void deleteVirtualGroupByUID(String groupUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteVirtualGroupByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the group
		this.serviceAgent.deleteVirtualGroupByUID(groupUid, new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				// Notify
				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Refuses devices without a group UID before calling the service. The reply takes the local
	 * objectID and strip type, length and direction before the merge, so those local values
	 * survive it.
	 */
	public void createDevice(final Device device, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createDevice");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Group assigned?
		if (device.getGroupUID() == null || device.getGroupUID().isEmpty()) {
			Log.e("ConfigurationManager", "Configuration Manager cannot save a device that is not assigned to a group.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager cannot save a device that is not assigned to a group."));
			}
			return;
		}

		// Call the service agent to create the device
		this.serviceAgent.createDevice(device, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof Device)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				Device responseDevice = (Device) object;
				Log.d("ConfigurationManager", "device(remote)=" + responseDevice.jsonRepresentation());

				// Update data
				if (device != null) {
					responseDevice.setObjectID(device.getObjectID());
					responseDevice.setStripType(device.getStripType());
					responseDevice.setStripLength(device.getStripLength());
					responseDevice.setStripDirection(device.getStripDirection());
					device.updateWithObject(responseDevice);
					ConfigurationManager.this.saveLocalConfiguration();
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(responseDevice);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Like createDevice, and it also keeps local strip indexes: each strip behavior in the reply
	 * takes the actionIdxs of the first local strip behavior. If the reply's behavior count then
	 * differs from the local count, the reply's list is replaced by the local behaviors. Example:
	 * two local behaviors against one in the reply leave the reply holding the two local ones.
	 */
	public void updateDevice(final Device device, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateDevice");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update the device
		this.serviceAgent.updateDevice(device, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof Device)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				final Device responseDevice = (Device) object;
				Log.d("ConfigurationManager", "device(remote)=" + responseDevice.jsonRepresentation());

				// Update data
				if (device != null) {
					responseDevice.setObjectID(device.getObjectID());
					responseDevice.setStripType(device.getStripType());
					responseDevice.setStripLength(device.getStripLength());
					responseDevice.setStripDirection(device.getStripDirection());
					if (device.deviceBehaviors != null && device.deviceBehaviors.size() > 0) {
						if (responseDevice.deviceBehaviors == null) {
							responseDevice.deviceBehaviors = new ArrayList<>();
						}
						// When the reply had no list, a new empty one is created, so this loop
						// does nothing and the size check below copies the local behaviors in.
						for (DeviceBehavior behaviorRemote : responseDevice.deviceBehaviors) {
							if (behaviorRemote.isStripBehavior()) {
								for (DeviceBehavior behaviorLocal : device.deviceBehaviors) {
									if (behaviorLocal.isStripBehavior()) {
										behaviorRemote.actionIdxs = behaviorLocal.actionIdxs;
										Log.d("ConfigurationManager", "updating..." + responseDevice.jsonRepresentation());
										break;
									}
								}
							}
						}
						if (responseDevice.deviceBehaviors.size() != device.deviceBehaviors.size()) {
							responseDevice.deviceBehaviors.clear();
							responseDevice.deviceBehaviors.addAll(device.deviceBehaviors);
						}
					}
					Log.d("ConfigurationManager", "device(remote2)=" + responseDevice.jsonRepresentation());
					device.updateWithObject(responseDevice);
					ConfigurationManager.this.saveLocalConfiguration();
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(responseDevice);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	public void deleteDevice(final Device device, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteDevice");
		this.deleteDeviceByUID(device.getUID(), completion);
	}

	/**
	 * Reports success with null whatever the reply.
	 */
	public void deleteDeviceByUID(String deviceUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteDeviceByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the device
		this.serviceAgent.deleteDeviceByUID(deviceUid, new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				// Notify
				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Uses the device's current groupUID as the target, so the local group change must already be
	 * applied to the device.
	 */
	public void moveDevice(final Device device, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "moveDevice");
		this.moveDeviceWithUID(device.getUID(), device.getGroupUID(), completion);
	}

	/**
	 * The reply is merged into the device found by UID in the active configuration, keeping that
	 * device's objectID, name, and default colour and brightness (passed with false as the third
	 * argument). With no such device the reply is passed on unmerged.
	 */
	public void moveDeviceWithUID(final String deviceUid, final String targetGroupUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "moveDeviceWithUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to move the device
		this.serviceAgent.moveDeviceWithUID(deviceUid, targetGroupUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof Device)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				Device responseDevice = (Device) object;
				Log.d("ConfigurationManager", "device(remote)=" + responseDevice.jsonRepresentation());

				// Update data
				Device sourceDevice = ConfigurationManager.this.configuration.deviceByUID(deviceUid);
				// configuration is dereferenced just above, so one must be loaded when the reply
				// arrives.
				if (sourceDevice != null) {
					responseDevice.setObjectID(sourceDevice.getObjectID());
					responseDevice.setName(sourceDevice.getName());
					responseDevice.setDefaultColorAndBrightness(sourceDevice.getDefaultColor(), sourceDevice.getDefaultBrightness(), false);
					sourceDevice.updateWithObject(responseDevice);
					ConfigurationManager.this.saveLocalConfiguration();
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(responseDevice);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Requires a configuration UID. The reply takes the local favoriteId and objectID and is
	 * merged into favorite, then into the configuration.favorites entry with the same favoriteId,
	 * before the cache is saved.
	 */
	public void createFavorite(final ILFavorite favorite, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createFavorite");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Configuration assigned?
		if (favorite.getConfigurationUID() == null || favorite.getConfigurationUID().isEmpty()) {
			Log.e("ConfigurationManager", "Configuration Manager cannot save a favorite this is not assigned to a configuration.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager cannot save a favorite this is not assigned to a configuration."));
			}
			return;
		}

		// Call the service agent to create the favorite
		this.serviceAgent.createFavorite(favorite, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof ILFavorite)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				ILFavorite responseFavorite = (ILFavorite) object;
				responseFavorite.setFavoriteId(favorite.getFavoriteId());
				Log.d("ConfigurationManager", "favorite(remote)=" + responseFavorite.jsonRepresentation());
				Log.d("ConfigurationManager", "favorite(local)=" + favorite.jsonRepresentation());

				// Update data
				if (favorite != null) {
					responseFavorite.setObjectID(favorite.getObjectID());
					favorite.updateWithObject(responseFavorite);
					Log.d("ConfigurationManager", "favorite(remote)2=" + responseFavorite.jsonRepresentation());
					Log.d("ConfigurationManager", "favorite(local)2=" + favorite.jsonRepresentation());
					Log.d("ConfigurationManager", "local:" + favorite + " remote:" + responseFavorite);
					for (ILFavorite ilFavorite : ConfigurationManager.this.configuration.favorites) {
						Log.d("ConfigurationManager", "ilFav:" + ilFavorite);
						if (ilFavorite.getFavoriteId() == favorite.getFavoriteId()) {
							ilFavorite.updateWithObject(responseFavorite);
							break;
						}
					}
					ConfigurationManager.this.saveLocalConfiguration();
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(responseFavorite);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * A null favorite fails with a RuntimeException; the reply is passed through as it is, with no
	 * local merge and no cache write.
	 */
	public void updateFavorite(final ILFavorite favorite, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateFavorite");
		if (favorite == null) {
			if (completion != null) {
				completion.onFailure(new RuntimeException("favorite cannot be null"));
			}
			return;
		}
		// Call the service agent to update the favorite
		this.serviceAgent.updateFavorite(favorite, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	public void deleteFavorite(final ILFavorite favorite, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteFavorite");
		this.deleteFavoriteByUID(favorite.getUID(), completion);
	}

	/**
	 * Reports success with null whatever the reply.
	 */
	public void deleteFavoriteByUID(String favoriteUid, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "deleteFavoriteByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to delete the favorite
		this.serviceAgent.deleteFavoriteByUID(favoriteUid, new ServiceAgentCallback() {

			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				// Notify
				if (completion != null) {
					completion.onSuccess(null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Refuses details without a favorite UID. On success the reply is merged into favoriteDetails,
	 * keeping its objectID, and the cache is saved.
	 */
	public void createFavoriteDetails(final ILFavoriteDetails favoriteDetails, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "createFavoriteDetails");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Favorite assigned?
		if (favoriteDetails.getFavoriteUID() == null || favoriteDetails.getFavoriteUID().isEmpty()) {
			Log.e("ConfigurationManager", "Configuration Manager cannot save a favorite detail that is not assigned to a favorite.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager cannot save a favorite detail that is not assigned to a favorite."));
			}
			return;
		}

		// Call the service agent to create the favoriteDetails
		this.serviceAgent.createFavoriteDetails(favoriteDetails, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null || !(object instanceof ILFavoriteDetails)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				ILFavoriteDetails responseFavoriteDetails = (ILFavoriteDetails) object;
				Log.d("ConfigurationManager", "favoriteDetails(remote)=" + responseFavoriteDetails.jsonRepresentation());

				// Update data
				if (favoriteDetails != null) {
					responseFavoriteDetails.setObjectID(favoriteDetails.getObjectID());
					favoriteDetails.updateWithObject(responseFavoriteDetails);
					ConfigurationManager.this.saveLocalConfiguration();
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(responseFavoriteDetails);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Stores the fetched states and applies each one to the matching device in the active
	 * configuration. The cache is saved only if at least one device was updated, and completion
	 * receives the configuration passed in rather than the states.
	 */
	public void getConfigurationStatesByUID(final String configUid, final Configuration configuration, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "getConfigurationStatesByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to fetch iConfiguration states
		this.serviceAgent.getConfigurationStatesByUID(configUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				// configUid was captured when the request was made, so a configuration switch
				// during the request makes this reply fail.
				if (object == null || currentConfigUid == null || !currentConfigUid.equals(configUid)) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				// Unchecked cast: the agent's state reply is treated as an ArrayList of State.
				ArrayList<State> states = (ArrayList<State>) object;

				// Update device states
				boolean doUpdate = false;
				// Cleared before the loop, so the stored list holds only the latest reply.
				mStateList.clear();
				for (State state : states) {
					// Devices are looked up in the active configuration, not in the configuration
					// argument.
					Device device = ConfigurationManager.this.configuration.deviceByUID(state.uid);
					if (device != null) {
						device.updateWithState(state);
						doUpdate = true;
					}
					mStateList.add(state);
				}

				// Save and notify
				if (doUpdate) {
					ConfigurationManager.this.saveLocalConfiguration();
				}
				if (completion != null) {
					completion.onSuccess(configuration);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Same as getConfigurationStatesByUID without the current-UID check.
	 */
	public void getNewConfigurationStatesByUID(final String configUid, final Configuration configuration, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "getConfigurationStatesByUID");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to fetch iConfiguration states
		this.serviceAgent.getConfigurationStatesByUID(configUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}
				ArrayList<State> states = (ArrayList<State>) object;

				// Update device states
				boolean doUpdate = false;
				mStateList.clear();
				for (State state : states) {
					Device device = ConfigurationManager.this.configuration.deviceByUID(state.uid);
					if (device != null) {
						device.updateWithState(state);
						doUpdate = true;
					}
					mStateList.add(state);
				}

				// Save and notify
				if (doUpdate) {
					ConfigurationManager.this.saveLocalConfiguration();
				}
				if (completion != null) {
					completion.onSuccess(configuration);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * A null reply counts as failure. On success the completion runs first, and
	 * NOTIF_CONFIG_MANAGER_STATES_CHANGED is then broadcast with the context captured through
	 * localThis.
	 */
	public void updateStates(JSONArray states, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "updateStates");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Configuration Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Configuration Manager is not configured with a service agent."));
			}
			return;
		}

		// Call the service agent to update multiple state
		final ConfigurationManager localThis = this;
		this.serviceAgent.updateStates(states, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				if (object == null) {
					if (completion != null) {
						completion.onFailure(new Exception("Invalid response"));
					}
					return;
				}

				// Notify
				if (completion != null) {
					completion.onSuccess(null);
				}
				AppHelper.sendBroadcast(localThis.context, "NOTIF_CONFIG_MANAGER_STATES_CHANGED", null);
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * Fire-and-forget: the result is only logged. serviceAgent and configuration are dereferenced
	 * directly, so both must be set.
	 */
	public void sendHeartBeat() {
		serviceAgent.sendHearBeat(configuration.getUID(), new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				Log.i("ConfigurationManager", "Hearbeat sent! " + object);
			}

			@Override
			public void onFailure(Exception exception) {
				Log.i("ConfigurationManager", "Failed to send Hearbeat!", exception);
			}
		});
	}

	/**
	 * Records the current UID in the in-memory list, ignoring duplicates; the record lasts only as
	 * long as this instance.
	 */
	public void addCurrentConfigToAlreadyDateTimeSendList() {
		Log.d("ConfigurationManager", "Date Sent sending again..");
		if (!mAlreadySentDateTimeConfigUidList.contains(currentConfigUid)) {
			mAlreadySentDateTimeConfigUidList.add(currentConfigUid);
		}
	}

	/**
	 * Reads the same in-memory record for the current UID.
	 */
	public boolean isDateTimeAlreadySent() {
		return mAlreadySentDateTimeConfigUidList.contains(currentConfigUid);
	}

	/**
	 * Passes the current UID and the token through and forwards the reply unchanged to completion.
	 */
	public void verifyGoogleSubscriptionReceipt(String token, final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "verifyGoogleSubscriptionReceipt");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Account Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Account Manager is not configured with a service agent."));
			}
			return;
		}
		this.serviceAgent.verifyGoogleSubscriptionReceipt(currentConfigUid, token, new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * Pass-through call with no configuration UID; the reply goes unchanged to completion.
	 */
	public void getExistingSubscriptionPlans(final ServiceAgentCallback completion) {
		Log.i("ConfigurationManager", "getExistingSubscriptionPlans");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Account Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Account Manager is not configured with a service agent."));
			}
			return;
		}
		this.serviceAgent.getExistingSubscriptionPlans(new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}
			}
		});
	}

	/**
	 * This method handles the Email ID linking with IFTTT service
	 */
	public void updateIftttLinkedEmail(final String email, final ServiceAgentCallback completion) {
		// Pass-through: the reply is forwarded unchanged and nothing local is updated.
		Log.i("ConfigurationManager", "updateIftttLinkedEmail");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Account Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Account Manager is not configured with a service agent."));
			}
			return;
		}
		// Call the service agent to update the linked email
		this.serviceAgent.updateIftttLinkedEmail(email, new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * This method fetches the subscription details of the current configUid.
	 */
	public void fetchSubscriptionDetails(final ServiceAgentCallback completion) {
		// Uses the shared current UID; the overload below takes an explicit one.
		Log.i("ConfigurationManager", "fetchSubscriptionDetails");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Account Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Account Manager is not configured with a service agent."));
			}
			return;
		}
		// Call the service agent to get the subscription details
		this.serviceAgent.fetchSubscriptionDetails(currentConfigUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

	/**
	 * This method fetches the subscription details of the given configuration.
	 */
	public void fetchSubscriptionDetails(String configurationUid, final ServiceAgentCallback completion) {
		// Same as the overload above, but with the given UID instead of the current one.
		Log.i("ConfigurationManager", "fetchSubscriptionDetails");
		if (this.serviceAgent == null) {
			Log.e("ConfigurationManager", "Account Manager is not configured with a service agent.");
			if (completion != null) {
				completion.onFailure(new Exception("Account Manager is not configured with a service agent."));
			}
			return;
		}
		// Call the service agent to get the subscription details
		this.serviceAgent.fetchSubscriptionDetails(configurationUid, new ServiceAgentCallback() {
			@Override
			public void onSuccess(final Object object) {
				super.onSuccess(object);
				if (completion != null) {
					completion.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
				if (completion != null) {
					completion.onFailure(exception);
				}

			}
		});
	}

}
