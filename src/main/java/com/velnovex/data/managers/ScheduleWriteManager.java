/*
 * Queues Bluetooth writes and deletions of schedules on bulbs onto one background HandlerThread,
 * and tracks per-device write statuses in a list that is mirrored as JSON to shared preferences.
 * Callers get the singleton through sharedInstance and must call init before any write, because
 * broadcasts and preference writes use the context and preferences set there. Each write posts a
 * runnable that walks the schedule's groups, builds packed commands and starts a CountDownTimer
 * that resends them on each tick. Status changes are announced through app-wide broadcasts. A
 * static sweep removes schedules whose target devices or virtual groups no longer exist in the
 * configuration.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager responsible for writing all Schedules/Alarms to the bulbs using
 * bluetooth.
 * 
 * To write a schedule to the bulbs, we simply call {@link #writeSchedules(ScheduleItem)}.
 * 
 */
public class ScheduleWriteManager {
	private static final String TAG = ScheduleWriteManager.class.getSimpleName();
	/**
	 * Action names passed to AppHelper.sendBroadcast: one for a change to the status list, one for
	 * the failure branch of a create write, and one for per-tick create progress, whose payload is
	 * the schedule uid, a colon and a percentage.
	 */
	public static final String NOTIF_SCHEDULE_WRITE_STATUS_UPDATE = "NOTIF_SCHEDULE_WRITE_STATUS_UPDATE";
	public static final String NOTIF_SCHEDULE_WRITE_COMPLETE = "NOTIF_SCHEDULE_WRITE_COMPLETE";
	public static final String NOTIF_SCHEDULE_WRITE_PROGRESS = "NOTIF_SCHEDULE_WRITE_PROGRESS";
	/**
	 * Lazily created by sharedInstance, which also sets the handler that the private constructor
	 * leaves unset.
	 */
	private static ScheduleWriteManager instance;
	private Context mContext;
	private SharedPreferences mPrefs;

	/* Statuses for schedules are kept in memory and mirrored to shared preferences. */
	private final List<ScheduleWriteStatus> mScheduleStatuses = new ArrayList<>();

	/**
	 * Set while a schedule write is in progress
	 */
	private boolean mAlreadyWritingSchedule = false;

	/**
	 *
	 * Handler which runs on separate thread to write the schedules. This is to avoid
	 * UI blocking, incase a write action for schedules is triggered from main thread
	 */
	private Handler mBackgroundThreadHandler;

	private ScheduleWriteManager() {}

	/**
	 * The first call also starts the schedule_writer_queue thread. Every write posted through
	 * mBackgroundThreadHandler runs on it one after another, so a second schedule's runnable
	 * starts only after the first returns.
	 */
	public static ScheduleWriteManager sharedInstance() {
		if (instance == null) {
			instance = new ScheduleWriteManager();
			HandlerThread queueHandlerThread = new HandlerThread("schedule_writer_queue");
			queueHandlerThread.start();

			instance.mBackgroundThreadHandler = new Handler(queueHandlerThread.getLooper());
		}
		return instance;
	}

	/**
	 * The preferences file opened here is where writeSchedulingStatusToPrefs stores the statuses;
	 * without this call mContext and mPrefs stay null.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences("scheduling_statuses", Context.MODE_PRIVATE);
	}

	/**
	 * Drops every status for the uid whatever its operation, then persists the list; unlike
	 * onScheduleRemoved it sends no status broadcast.
	 */
	private void removeError(String uid){
		synchronized (mScheduleStatuses){
			for ( Iterator<ScheduleWriteStatus> entryIter = mScheduleStatuses.iterator(); entryIter.hasNext(); ) {
				ScheduleWriteStatus statusItem = entryIter.next();
				if (statusItem.scheduleUid.equals(uid)) {
					entryIter.remove();
				}
			}
		}
		writeSchedulingStatusToPrefs();
	}

	/**
	 *  When schedule is deleted from database, remove scheduling statuses for given scheduleId,
	 *  except those of delete operations.
	 * @param scheduleUid
	 */
	void onScheduleRemoved(String scheduleUid) {
		synchronized (mScheduleStatuses) {
			for (Iterator<ScheduleWriteStatus> entryIter = mScheduleStatuses.iterator(); entryIter.hasNext(); ) {
				ScheduleWriteStatus statusItem = entryIter.next();
				// Entries whose operation is OP_DELETE are kept; all other entries for this uid
				// are removed, then the list is persisted and a status broadcast is sent.
				if (statusItem.scheduleUid.equals(scheduleUid) && statusItem.getOperation() != ScheduleWriteStatus.OP_DELETE) {
					entryIter.remove();
				}
			}
		}
		writeSchedulingStatusToPrefs();

		notifyScheduleWriteStatusListUpdated();
	}

	/**
	 *
	 * Commence the writing of Schedule operation to the bulbs one group at a time
	 * We have to write to a group at a time incase of network or astro schedules
	 * which are group specific instead of bulb specific.
	 *
	 * @param schedulesWeCanWrite
	 */
	private void writeDeleteSchedules(final List<ScheduleItem> schedulesWeCanWrite, final int operation){
		Log.d(TAG, "writeDeleteSchedules(final List<ScheduleItem> schedulesWeCanWrite)");
		// The whole pass runs on the background queue and the caller returns at once; deletes add
		// no status entries and only change bulbs' behaviors when each timer ends.
		mBackgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mAlreadyWritingSchedule = true;
				for (int i = 0; i < schedulesWeCanWrite.size(); i++) {
					final ScheduleItem schedule = schedulesWeCanWrite.get(i);
					// Schedules without a uid are skipped, since the uid is what matches device
					// behaviors in onFinish and in getDeleteAlarmCommand.
					if(TextUtils.isEmpty(schedule.getRandomUid())){
						continue;
					}
					Log.i(TAG, "Processing schedule: " + schedule.getRandomUid() + ", operation: " + ScheduleWriteStatus.getOperationString(operation));
					for (final Group group : schedule.groups()) {
						Log.i(TAG, "Deleting for group:"+group.getName());
						final CountDownLatch latch = new CountDownLatch(1);
						// An empty list means the group has no devices, or no matching behavior,
						// or no stored schedule id, so nothing is sent for that group.
						final ArrayList<byte[]> commands = getDeleteAlarmCommand(group, schedule);
						if(commands.size() == 0){
							continue;
						}
						// Network schedules go to destination 65535, virtual-group schedules to
						// their virtual group id, and the rest to the group's own id; onTick
						// repeats the same choice.
						int destGroupId;
						if(schedule.isNetworkSchedule()) {
							destGroupId = 65535;
						} else if(schedule.isVirtualGroupSchedule()) {
							destGroupId = schedule.getVirtualGroupId();
						}else {
							destGroupId = group.getGroupID();
						}
						VelnovexSDK.sharedManager().setSchedule(commands.get(0), destGroupId);
						Log.i(TAG, "Sending Data: on group" + destGroupId);

						// Counting down before await makes the await return at once, so the loop
						// does not wait for the timer and several groups' timers can tick at the
						// same time.
						latch.countDown();
						// CountDownTimer posts to the looper of the thread that creates it, here
						// the queue thread. With 4000 ms and a 2000 ms interval it resends the
						// delete on about two ticks, then runs onFinish once roughly four seconds
						// after start.
						new CountDownTimer(4000, 2000) {
							@Override
							public void onTick(long millisUntilFinished) {
								Log.v(TAG, "Sending delete schedule via broadcast ticking "+millisUntilFinished / 1000);
								// Commands are rebuilt on each tick from the current behaviors; if
								// none remain, the tick sends nothing.
								final ArrayList<byte[]> commands = getDeleteAlarmCommand(group, schedule);
								if(commands.size() == 0){
									return;
								}
								int destGroupId;
								if(schedule.isNetworkSchedule()) {
									destGroupId = 65535;
								} else if(schedule.isVirtualGroupSchedule()) {
									destGroupId = schedule.getVirtualGroupId();
								} else {
									destGroupId = group.getGroupID();
								}
								VelnovexSDK.sharedManager().setSchedule(commands.get(0), destGroupId);
								Log.i(TAG, "Sending Data: on group" + destGroupId);
							}

							@Override
							public void onFinish() {
								Log.v(TAG,"Finished Sending..");
								// For each bulb, only the first behavior tied to this schedule uid
								// is removed; the break stops the scan right after that removal.
								for (Device device : schedule.bulbs()) {
									if (device.deviceBehaviors != null && device.deviceBehaviors.size() > 0) {
										for (DeviceBehavior db : device.deviceBehaviors) {
											if (schedule.getRandomUid().equals(db.getScheduleItemUID())) {
												Log.i(TAG, "Removing Behavior of:"+device.getName());
												device.removeDeviceBehavior(db);
												break;
											}
										}
									}
								}
							}
						}.start();
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Network and virtual-group deletes target one destination, so only the
						// first group that produced a command is used; a group that produced none
						// was skipped by the continue above, and the next group is tried.
						if(schedule.isNetworkSchedule() || schedule.isVirtualGroupSchedule()){
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Follows the same queue pattern as the delete path, but also records WAITING statuses per
	 * bulb, reports progress, and marks the schedule completed in ConfigurationManager when a
	 * group's timer ends.
	 */
	private void writeCreateSchedule(final List<ScheduleItem> schedulesWeCanWrite, final int operation) {
		Log.d(TAG, "writeCreateSchedule(final List<ScheduleItem> schedulesWeCanWrite)");
		mBackgroundThreadHandler.post(new Runnable() {
			// Held on the runnable so it lasts across the group loop; it is reset to true for each
			// schedule and read only after the loop.
			boolean couldWriteAll;
			@Override
			public void run() {
				mAlreadyWritingSchedule = true;
				for (int i = 0; i < schedulesWeCanWrite.size(); i++) {
					final ScheduleItem schedule = schedulesWeCanWrite.get(i);
					if(TextUtils.isEmpty(schedule.getRandomUid())){
						continue;
					}
					Log.i(TAG, "Processing schedule: " + schedule.getRandomUid() + ", operation: " + ScheduleWriteStatus.getOperationString(operation));
					couldWriteAll = true;
					// Statuses exist before any command goes out, so listeners notified on the
					// next line see one WAITING entry per bulb that resolves in the configuration.
					addAllBulbsToWaitingStatusForSchedule(schedule, operation);
					notifyScheduleWriteStatusListUpdated();
					for (final Group group : schedule.groups()) {
						final CountDownLatch latch = new CountDownLatch(1);
						latch.countDown(); // released immediately, so the await below does not block

						/* we only handle smart plugs here as other schedules are per group rather than per bulb */
						if(schedule.isNetworkSchedule() || schedule.isVirtualGroupSchedule()) {
							if (schedule.isSmartPlugSchedule() && !group.isSmartPlug()) {
								continue;
							}
						}

							// With 20000 ms and a 2000 ms interval it gives about ten ticks on the
							// queue thread. Each tick resends the same commands, which are built
							// once when the timer is created.
							new CountDownTimer(20000, 2000) {
								int completedCount = 1;
								final ArrayList<byte[]> commands = getCommandForDevice(group, schedule);
								@Override
								public void onTick(long millisUntilFinished) {
									// completedCount starts at 1 and grows only after a regular
									// command is sent. The first tick reports 1 * 100 / 5 = 20,
									// and after three sends the fourth tick reports 4 * 100 / 5 =
									// 80.
									int progress = completedCount * 100 / 5;
									AppHelper.sendBroadcast(mContext, NOTIF_SCHEDULE_WRITE_PROGRESS, schedule.getRandomUid() + ":" + progress);
									int destGroupId;
									// Smart-plug schedules always target the group's own id, even
									// when they are network or virtual-group schedules.
									if(schedule.isNetworkSchedule() && !schedule.isSmartPlugSchedule()) {
										destGroupId = 65535;
									} else if(schedule.isVirtualGroupSchedule() && !schedule.isSmartPlugSchedule()) {
										destGroupId = schedule.getVirtualGroupId();
									} else {
										destGroupId = group.getGroupID();
									}
									// Calendar data goes first for every schedule except the old
									// astro kind, and isFirst is true only while completedCount is
									// 1. The one-second sleep runs on the queue thread, so it
									// delays this tick, other timers' ticks and any queued writes.
									if(!schedule.isAstroSchedule() || schedule.isAstroNewSchedule()) {
										try {
											final ArrayList<byte[]> commandsForCalender = getCommandCalenderSchedule(group, schedule,completedCount==1);
											if (commandsForCalender.size() != 0) {
												VelnovexSDK.sharedManager().setCalenderSchedule(commandsForCalender.get(0), destGroupId);
											}
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											Log.e(TAG,"Thread inturrupted.."+e.getMessage());
										}
									}
									// Returning here also skips completedCount++, so progress
									// stays at 20 for a group with no devices.
									if(commands.size() == 0 ){
										return;
									}
									VelnovexSDK.sharedManager().setSchedule(commands.get(0), destGroupId);
									completedCount++;
								}

								@Override
								public void onFinish() {
									// Runs once per group timer, so a schedule written to several
									// groups is passed to addIntoCompletedSchedules several times.
									ConfigurationManager.sharedInstance().addIntoCompletedSchedules(schedule.getRandomUid());
								}
							}.start();

							try {
								latch.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							/* if this is a network schedule we don't need commands per group so we can just send this once and be done */
							if (schedule.isNetworkSchedule() || schedule.isVirtualGroupSchedule()) {
								// Network and virtual-group schedules that are not for smart plugs
								// stop after the first group; smart-plug ones go on through the
								// remaining smart-plug groups.
								if(!schedule.isSmartPlugSchedule()) {
									break;
								}
							}
					}
					// This is reached right after the timers start, not after they finish, because
					// the latch never waits.
					if(couldWriteAll){
						Log.i(TAG, "Schedule " + ScheduleWriteStatus.getOperationString(operation) + " successful! " + schedule.getRandomUid());
					} else {
						Log.e(TAG, ScheduleWriteStatus.getOperationString(operation) + " Schedule failed!" + schedule.getRandomUid() + ". Failed macs: ");
						// Only STATUS_ERROR entries are logged, with signal strength and
						// connection state read from the SDK for their MAC; the loop covers every
						// schedule's statuses, not just this one.
						synchronized(mScheduleStatuses){
							for (ScheduleWriteStatus status : mScheduleStatuses){
								byte[] mac = status.device.getMacAddress();
								if (ScheduleWriteStatus.STATUS_ERROR == status.getStatus()) {
									Log.e(TAG, VelnovexSDK.bytesToString(mac)
											+ ", rssi: " + VelnovexSDK.sharedManager().getVelnovexRSSI(mac)
											+ ", isConnected: " + VelnovexSDK.sharedManager().isVelnovexConnected(mac));
								}
							}
						}

						AppHelper.sendBroadcast(mContext, NOTIF_SCHEDULE_WRITE_COMPLETE, null);
					}
					Log.i(TAG, "Processing schedule " + ScheduleWriteStatus.getOperationString(operation) + ": " + schedule.getRandomUid() + " complete!");
					// Only STATUS_SUCCESS entries are dropped; the WAITING entries added above
					// stay in the list and in preferences.
					removeSuccessfulScheduleStatusItems();
					notifyScheduleWriteStatusListUpdated();
					// Cleared after each schedule, whereas it is set only once, at the start of
					// the runnable.
					mAlreadyWritingSchedule = false;
				} // schedulesWeCanWrite for loop
			}
		});
	}

	/**
	 * For astro default schedules it returns at most one command per device, built from that
	 * device's first stored index for the schedule. Otherwise it returns one command from the
	 * schedule's first id. Callers send only the first element.
	 */
	private ArrayList<byte[]> getDeleteAlarmCommand(Group group, ScheduleItem item) {
		ArrayList<byte[]> mBlueToothCmds = new ArrayList<>();
		if (group.devices.size() > 0) {
			if (item.isAstroDefaultSchedule()) {
				for (Device device : group.devices) {
					if (device.deviceBehaviors == null) {
						continue;
					}
					for (DeviceBehavior behavior : device.deviceBehaviors) {
						if (TextUtils.equals(item.getRandomUid(), behavior.getScheduleItemUID())) {
							// A matching behavior must hold at least one entry in scheduleIdxs, or
							// get(0) throws.
							byte[] cmd = VelnovexPacking.deleteAlarm(behavior.scheduleIdxs.get(0));
							mBlueToothCmds.add(cmd);
							Log.v(TAG, VelnovexSDK.bytesToString(device.getMacAddress())
									+ " - " + behavior.scheduleIdxs.size()+" - Indexes: "+behavior.scheduleIdxs);
							break;
						}
					}
				}
			} else {
				if (item.scheduleIds.size() > 0) {
					byte[] cmd = VelnovexPacking
							.deleteAlarm(item.scheduleIds.get(0));
					mBlueToothCmds.add(cmd);
				}
			}
		}
		return mBlueToothCmds;
	}

	/**
	 * Builds the schedule bytes from the group's first device only; an empty group, or a null
	 * first device, yields an empty list.
	 */
	private ArrayList<byte[]> getCommandForDevice(Group group, ScheduleItem item){
		ArrayList<byte[]> mBlueToothCmds = new ArrayList<>();
		if (group.devices.size() > 0) {
				Device device = group.devices.get(0);
				if(device != null) {
					byte[] cmds = item.commandsForDevice(device);
					mBlueToothCmds.add(cmds);
				}
		}
		return mBlueToothCmds;
	}
	/**
	 * Returns one calendar command when the group has a non-null first device; the device serves
	 * only as a presence check, and isFirst is only logged.
	 */
	private ArrayList<byte[]> getCommandCalenderSchedule(Group group, ScheduleItem item, boolean isFirst){
		Log.v(TAG,"preparing getCommandForDevice"+isFirst);
		ArrayList<byte[]> mBlueToothCmds = new ArrayList<>();
		if (group.devices.size() > 0) {
			Device device = group.devices.get(0);
			if(device != null) {
				byte[] cmds = item.commandsCalenderSchedule();
				mBlueToothCmds.add(cmds);
			}
		}
		return mBlueToothCmds;
	}


	/**
	 * Keeps at most one entry per schedule uid and device id. An existing entry is reset to
	 * WAITING and keeps the operation first recorded; a new one is added only if its device
	 * resolves in the current configuration.
	 */
	private void addAllBulbsToWaitingStatusForSchedule(ScheduleItem item,
													   int operation) {
		synchronized (mScheduleStatuses) {
			for (Device device : item.bulbs()) {
				ScheduleWriteStatus status = getScheduleWriteStatusFor(
						item.getRandomUid(), device.getDeviceID());
				if (status == null) {
					status = new ScheduleWriteStatus(
							item.getRandomUid(), device.getDeviceID(), operation,
							ScheduleWriteStatus.STATUS_WAITING,
							item.type);
					if (status.device != null) {
						mScheduleStatuses.add(status);

					}
				} else {
					status.setStatus(ScheduleWriteStatus.STATUS_WAITING);
				}
			}
		}
	}

	/**
	 * Returns the first match or null. It dereferences status.device, which is non-null for
	 * entries added by addAllBulbsToWaitingStatusForSchedule.
	 */
	public ScheduleWriteStatus getScheduleWriteStatusFor(String scheduleUid, int deviceId) {
		synchronized (mScheduleStatuses){
			for (ScheduleWriteStatus status : mScheduleStatuses) {
				if (status.scheduleUid.equals(scheduleUid) && status.device.getDeviceID() == deviceId) {
					return status;
				}
			}
		}
		return null;
	}

	/**
	 *  clears all schedule statuses that were successfully written to devices.
	 */
	private void removeSuccessfulScheduleStatusItems() {
		synchronized (mScheduleStatuses){
			for (Iterator<ScheduleWriteStatus> iter = mScheduleStatuses.iterator(); iter.hasNext(); ) {
				ScheduleWriteStatus status = iter.next();
				if (status.getStatus() == ScheduleWriteStatus.STATUS_SUCCESS) {
					iter.remove();
				}
			}
		}
		writeSchedulingStatusToPrefs();
	}

	/**
	 * Carries no payload, so a receiver needs getScheduleWriteStatus to get the current list.
	 */
	private void notifyScheduleWriteStatusListUpdated(){
		AppHelper.sendBroadcast(mContext, NOTIF_SCHEDULE_WRITE_STATUS_UPDATE, null);
	}

	/**
	 * The JSON is built under the lock and written outside it. apply stores it asynchronously and
	 * replaces the whole array under the key statuses.
	 */
	private void writeSchedulingStatusToPrefs(){
		JSONArray arr = new JSONArray();

		synchronized (mScheduleStatuses){
			for (ScheduleWriteStatus status : mScheduleStatuses) {
				arr.put(ScheduleWriteStatus.toJson(status));
			}
		}
		mPrefs.edit().putString("statuses", arr.toString()).apply();
	}

	/**
	 * Writes a new schedule to the device
	 * @param item Schedule item to write
	 */
	void writeSchedules(ScheduleItem item) {
		// Wraps the single item so it uses the list-based create path; the write itself happens
		// later on the queue thread.
		List<ScheduleItem> items = new ArrayList<>();
		items.add(item);
		writeCreateSchedule(items, ScheduleWriteStatus.OP_CREATE);
	}

	/**
	 * Deletes a given schedule on the bulbs
	 * @param item Schedule item to delete
	 */
	public void deleteSchedules(ScheduleItem item) {
		List<ScheduleItem> items = new ArrayList<>();
		items.add(item);
		writeDeleteSchedules(items, ScheduleWriteStatus.OP_DELETE);
	}

	/**
	 * Network schedules are never treated as orphans. Multi-strip channel schedules must match,
	 * case-insensitively, the MAC string of some device; virtual-group schedules need their group
	 * to exist; any other schedule is an orphan once it has no bulbs. Virtual-group orphans keep
	 * their statuses, while the other kinds have them removed.
	 */
	public static void updateSchedulesAndRemoveOrphans(){
		ArrayList<ScheduleItem> allItems = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems();
		ArrayList<ScheduleItem> orphanedSchedules = new ArrayList<>();
		for (ScheduleItem schedule : allItems){
			if (schedule.isNetworkSchedule()) continue;
			if(schedule.isMultiStripChannelDetails()){
				List<Device> multiStrip = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway();
				boolean found = false;
				for (Device device : multiStrip){
					if(schedule.getRandomUid() != null && schedule.getRandomUid().equalsIgnoreCase(device.macAddressString())){
						found = true;
						break;
					}
				}
				if(!found){
					orphanedSchedules.add(schedule);
					ScheduleWriteManager.sharedInstance().removeError(schedule.getRandomUid());
				}
				continue;
			}
			if (schedule.isVirtualGroupSchedule()){
				if(ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(schedule.getVirtualGroupId()) == null){
					orphanedSchedules.add(schedule);
				}
				continue;
			}
			if (schedule.bulbs().isEmpty()){
				orphanedSchedules.add(schedule);
				ScheduleWriteManager.sharedInstance().removeError(schedule.getRandomUid());
			}
		}
		// Removal runs after the scan, so the list being iterated is not changed while the loop
		// walks it.
		for (ScheduleItem orphan : orphanedSchedules){
			ConfigurationManager.sharedInstance().configuration.removeScheduleItem(orphan);
		}
		sharedInstance().notifyScheduleWriteStatusListUpdated();
	}

	/**
	 * Returns a snapshot list; later adds or removals on the manager's list do not show in it,
	 * though the status objects themselves are shared.
	 */
	public List<ScheduleWriteStatus> getScheduleWriteStatus() {
		List<ScheduleWriteStatus> statusesCopy = new ArrayList<>();
		synchronized (mScheduleStatuses){
			statusesCopy.addAll(mScheduleStatuses);
		}

		return statusesCopy;
	}

	/**
	 * Clear all schedule write statuses
	 */
	public void clear() {
		synchronized (mScheduleStatuses){
			// The persisted array is overwritten with an empty one on the next line as well.
			mScheduleStatuses.clear();
		}
		writeSchedulingStatusToPrefs();
	}

	public void onLogout(){
		clear();
	}

	/**
	 * One row of write progress: which schedule, which device, what operation and its current
	 * status. The device is looked up once at construction and is null when no configuration is
	 * loaded or the id is unknown.
	 */
	public static class ScheduleWriteStatus  {
		/**
		 * Operation and status codes are compared by value and persisted as plain ints by toJson.
		 */
		public static final int OP_DELETE = 238;
		public static final int OP_CREATE = 239;
		public static final int OP_UPDATE = 237;

		public static final int STATUS_ERROR = 233;
		public static final int STATUS_SUCCESS = 234;
		public static final int STATUS_WAITING = 236;
		public final String scheduleUid;
		public final Device device;
		public final int scheduleType;

		private int operation;
		private int status;

		public ScheduleWriteStatus(String scheduleUid, int deviceId, int operation, int status, int scheduleType) {
			Configuration configuration = ConfigurationManager.sharedInstance().configuration;
			this.scheduleUid = scheduleUid;
			this.device = configuration == null
					? null
					: configuration.deviceByDeviceID(deviceId);

			this.operation = operation;
			this.status = status;
			this.scheduleType = scheduleType;
		}

		/**
		 * Stores the device id rather than the device, so status.device must be non-null; a
		 * JSONException is logged and the partly filled object is returned.
		 */
		public static JSONObject toJson(ScheduleWriteStatus status) {
			JSONObject json = new JSONObject();
			try {
				json.put("schedule_uid", status.scheduleUid);
				json.put("device_id", status.device.getDeviceID());
				json.put("operation", status.operation);
				json.put("status", status.getStatus());
				json.put("schedule_type", status.scheduleType);
			} catch (JSONException e) {
				Log.w(TAG, "Error while converting SchedulingStatus to json", e);
			}
			return json;
		}

		public int getOperation() {
				return operation;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status){
			this.status = status;
		}

		/**
		 * Used only for log text; any code other than the three operations prints UNKNOWN.
		 */
		public static String getOperationString(int operation){
			switch (operation){
				case OP_CREATE:
					return "CREATE";
				case OP_DELETE:
					return "DELETE";
				case OP_UPDATE:
					return "UPDATE";
				default:
					return "UNKNOWN";
			}
		}
	}
}
