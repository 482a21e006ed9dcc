/*
 * Turns detected beats in playing audio into light-colour changes for groups of lights. A
 * constructor picks the audio source and attaches an onset detector. Each onset updates a running
 * BPM estimate and calls cycleColor through a limiter. cycleColor picks a random subset of the
 * selected groups, builds colour commands from the "Disco" pattern, and sends them over the
 * socket, the SQS message path or the SDK. For local music it then schedules itself to repeat.
 * start and stop toggle the dispatcher and the mHasStopped flag, and release drops the dispatcher.
 * All scheduled work shares mHandler, whose callbacks are cleared on each onset and on stop.
 */
package com.velnovex.experiences.musicsync;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.text.TextUtils;

import be.hogent.tarsos.dsp.onsets.ComplexOnsetDetector;
import be.hogent.tarsos.dsp.onsets.OnsetHandler;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Group;
import com.velnovex.experiences.musicsync.model.Pattern;
import com.velnovex.experiences.musicsync.model.PatternGroup;
import com.velnovex.experiences.musicsync.utils.OutputAudioDispatcher;
import com.velnovex.experiences.musicsync.utils.SpotifyOutputAudioDispatcher;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.DebugUtils;
import com.velnovex.utils.MethodCallLimiter;
import com.spotify.sdk.android.player.AudioController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class AudioCapture {
    private boolean sShowDebugInfo = false;
    /**
     * Working pool of groups not yet lit in the current round; cycleColor takes groups out as it
     * uses them and refills the pool from preferences once it is empty.
     */
    private List<Group> commandGroups = new ArrayList<>();
    private Handler mHandler = new Handler();
    private int mAudioSessionId;
    private OutputAudioDispatcher mAudioDispatcher;
    private boolean mHasStopped = false;
    private int mBrightness;
    /**
     * Set only by the audio-session constructor; the repeat runnable in cycleColor does nothing
     * while this is false, so the Spotify path changes colour only on onsets.
     */
    private boolean playingFromLocaMusic = false;
    private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

    public AudioCapture() {
        try {
            // The onset detector gets a fixed 4096 frame size here. If any RuntimeException is
            // caught, mAudioDispatcher may stay null, which start, stop and release check for.
            mAudioDispatcher = new SpotifyOutputAudioDispatcher();

            final int size = 4096;
            ComplexOnsetDetector onsetDetector = new ComplexOnsetDetector(size);
            onsetDetector.setHandler(mOnSetHandler);
            mAudioDispatcher.addAudioProcessor(onsetDetector);

        } catch (UnsupportedOperationException e) {
            Log.e("AudioCapture", "Visualizer cstor UnsupportedOperationException");
        } catch (IllegalStateException e) {
            Log.e("AudioCapture", "Visualizer cstor IllegalStateException");
        } catch (RuntimeException e) {
            Log.e("AudioCapture", "Visualizer cstor RuntimeException");
        }
    }

    public AudioCapture(int audioSessionId) {
        mAudioSessionId = audioSessionId;
        try {
            playingFromLocaMusic = true;
            int maxSampleRate = Visualizer.getMaxCaptureRate();
            // The capture runs at half the Visualizer's maximum rate and uses the largest capture
            // size, which also sets the detector's buffer size.
            int rate = maxSampleRate / 2;
            int size = Visualizer.getCaptureSizeRange()[1];
            mAudioDispatcher = new OutputAudioDispatcher(audioSessionId, rate, size);

            ComplexOnsetDetector onsetDetector = new ComplexOnsetDetector(size);
            onsetDetector.setHandler(mOnSetHandler);
            mAudioDispatcher.addAudioProcessor(onsetDetector);

        } catch (UnsupportedOperationException e) {
            Log.e("AudioCapture", "Visualizer cstor UnsupportedOperationException");
        } catch (IllegalStateException e) {
            Log.e("AudioCapture", "Visualizer cstor IllegalStateException");
        } catch (RuntimeException e) {
            Log.e("AudioCapture", "Visualizer cstor RuntimeException");
        }
    }

    private int beatCount;
    private long lastTimePeriodStart;
    private int bpmVal;
    private OnsetHandler mOnSetHandler = new OnsetHandler() {
        @Override
        public void handleOnset(double time, double salience) {
            // A fresh onset cancels any pending repeat or retry posted by cycleColor, so beats
            // take over from the timed loop.
            mHandler.removeCallbacksAndMessages(null);

            Log.d("AudioCapture", "Onset Detected");

            if (sShowDebugInfo) {
                Log.i("AudioCapture", "\n" + df.format(new Date(System.currentTimeMillis())) + " - beatCount: " + beatCount
                        + ", bmpVal: " + bpmVal);
            }

            //Check bpm on a 10 seconds interval
            beatCount++;
            // BPM is measured over 10-second windows, so beats times 6 gives beats per minute,
            // e.g. 20 onsets in a window give 120. Because lastTimePeriodStart starts at 0, the
            // very first onset closes a window at once: beatCount 1 gives bpmVal 6.
            if (lastTimePeriodStart + 10000 < System.currentTimeMillis()) {
                bpmVal = beatCount * 6;
                lastTimePeriodStart = System.currentTimeMillis();
                beatCount = 0;
            }

            // cycleColor is not called directly but handed to MethodCallLimiter under the
            // music_manager_limiter id with a 1000 value.
            MethodCallLimiter.doWorkWithLimit(R.id.music_manager_limiter, 1000, false, new Runnable() {
                public void run() {
                    cycleColor();
                }
            });
        }
    };

    private int currentColorIndex;

    /**
     * Called from onsets and from its own delayed runnable. Once stopped, it clears pending
     * callbacks and returns without sending anything.
     */
    public void cycleColor() {
        if (mHasStopped == true) {
            Log.d("AudioCapture", "<<<<<------ Cycle Color ----->>>>> - mHasStopped: " + mHasStopped);
            turnOnGroups();
            mHandler.removeCallbacksAndMessages(null);
            return;
        }

        Log.d("AudioCapture", "<<<<<------ Cycle Color ----->>>>>");
        Log.d("AudioCapture", "<<<<<------ BPM: " + bpmVal);

        // The pool is rebuilt only when empty, from the comma-separated saved group ids, ignoring
        // ids with no matching group. It falls back to every non-deleted group when nothing is
        // saved.
        if (commandGroups.size() < 1) {
            String savedGroupsSting = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
            Log.i("AudioCapture", "Groups involved in music sync: " + savedGroupsSting);
            if (!TextUtils.isEmpty(savedGroupsSting)) {
                String[] ids = savedGroupsSting.split(",");
                Group dummy;
                for (String id : ids) {
                    dummy = ConfigurationManager.sharedInstance().configuration.groupByObjectID(id);
                    if (dummy != null) {
                        commandGroups.add(dummy);
                    }
                }
            } else {
                commandGroups.addAll(ConfigurationManager.sharedInstance().configuration.nonDeletedGroups());
            }
        }

        int brightness = SharedPrefManager.sharedManager().getSharedDataInt("KEY_MUSIC_SYNC_SETTINGS_BRIGHTNESS");
        // Brightness is pushed only when the stored percentage changes, scaled to a fraction, e.g.
        // 60 becomes 0.6f. It is applied to all music-sync groups, not just this round's subset.
        // Since mBrightness starts at 0, a stored 0 is never sent.
        if (mBrightness != brightness) {
            mBrightness = brightness;

            for (Group group : musicSyncGroups()) {
                BulbManager.sharedInstance().setBrightness(mBrightness / 100f, group);
            }
        }

        if (commandGroups.size() <= 0) return;

        //Randomly select group to be involved and how many of them then remove it from the master list
        List<Group> dummyGroupsList = new ArrayList<>();
        Random random = new Random();
        // count lies between 1 and the pool size. Each pick removes its group, so picks within a
        // round are distinct and nextInt never gets 0. E.g. a pool of 4 with count 3 leaves 1
        // group for the next call.
        int count = 1 + random.nextInt(commandGroups.size());
        for (int i = 0; i < count; i++) {
            Group grp = commandGroups.get(random.nextInt(commandGroups.size()));
            dummyGroupsList.add(grp);
            commandGroups.remove(grp);
        }

        //Compute for time to cycle color
        Pattern pattern = PatternManager.sharedManager().patternForPatternName("Disco", PatternGroup.PatternGroupDefault);
        if (pattern == null || pattern.getName() == null) {
            Log.w("AudioCapture", "Pattern not found!");
            return;
        }

        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<byte[]> cmds = new ArrayList<>();

        int musicEffectIndex = pattern.getMusicEffectIndex();
        // Example: bpmVal 120 and transit time 2 give ceil(60/240) = 1, which the next line raises
        // to 500. When bpmVal is still 0, the division is infinite and the int cast yields
        // Integer.MAX_VALUE.
        int cycleTimeInMillis = (int) Math.ceil(60.0 / (bpmVal * pattern.getMusicTransitTime()));
        if (cycleTimeInMillis < 500) cycleTimeInMillis *= 500;
        // Same inputs: (int)(2 * 0.5) = 1, then |2 - 1| = 1, 1 % 2 = 1, and since 1 <= 1000 it is
        // kept at least 1 and scaled to 1000. This value is only logged.
        int bps = (int) (pattern.getMusicTransitTime() * (60.0 / bpmVal));
        bps = Math.abs(pattern.getMusicTransitTime() - bps);
        bps = bps % pattern.getMusicTransitTime();
        if (bps <= 1000) {
            bps = bps >= 1 ? bps : 1;
            bps = bps * 1000;
        }

        Log.v("AudioCapture", "ms: " + cycleTimeInMillis + ", repeat: 255, sus: " + bps + ", bpmVal: " + bpmVal + ", brightness: " + brightness + ", total involved groups: " + dummyGroupsList.size());

        for (Group group : dummyGroupsList) {
            ids.add(group.getGroupID());

            // The "Calm" branch cycles through predefined colours by a running index. Any other
            // pattern, including the "Disco" one loaded above, sends a random colour with the
            // pattern's music effect.
            if (pattern.getName().equalsIgnoreCase("Calm")) {
                byte[] data;
                data = VelnovexPacking.setPredefineColor(currentColorIndex);
                data = VelnovexPacking.removeAPICommonHeader(data);

                cmds.add(data);

                currentColorIndex += random.nextInt(getColorArrayCount());
                // Wraps the index back by the colour count, e.g. with 8 colours an index of 11
                // becomes 3.
                int wrappedIndex = currentColorIndex - getColorArrayCount();
                if (wrappedIndex > 0)
                    currentColorIndex = wrappedIndex;
            } else {
                byte[] data = VelnovexPacking.setPredefineColorWithEffect(random.nextInt(getColorArrayCount()), musicEffectIndex, 0/*repeat*/, 5, 25);
                data = VelnovexPacking.removeAPICommonHeader(data);
                cmds.add(data);
            }
        }

        // The socket and SQS paths build their own commands and send one shared random colour to
        // every chosen group. Only the direct SDK fallback uses the per-group cmds built above.
        if (SocketManager.sharedManager().isSocketConnected()) {
            byte[] cmd;
            int colorIdx = random.nextInt(getColorArrayCount());
            for (int gid : ids) {
                cmd = VelnovexPacking.setPredefineColorWithEffect(colorIdx, musicEffectIndex, 0/*repeat*/, 5, 25);
                byte[] broadcastCmd = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(cmd, gid);
                SocketManager.sharedManager().sendMessage(broadcastCmd);
            }
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            byte[] cmd;
            int colorIdx = random.nextInt(getColorArrayCount());
            for (int gid : ids) {
                cmd = VelnovexPacking.setPredefineColorWithEffect(colorIdx, musicEffectIndex, 0/*repeat*/, 5, 25);
                byte[] broadcastCmd = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(cmd, gid);
                // One raw message per group is created under the configuration UID. The null last
                // argument is passed as-is.
                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), broadcastCmd, null);
            }
        } else {
            //Send command to bulb
            sendCommandForGroupIds(ids, cmds);
        }

        //Repeat when bulb finished to execute the cmd
        long cycleTime = cycleTimeInMillis - 1000;
        // The next cycle is scheduled 1000 ms early when that still leaves a positive delay.
        // Otherwise the full time is used, and the delay never drops below 250 ms. Example: 500
        // gives -500, so 500 is used.
        if (cycleTime < 0) {
            cycleTime = cycleTimeInMillis;
        }
        if (cycleTime < 250) {
            cycleTime = 250;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sShowDebugInfo)
                    DebugUtils.sharedInstance().appendToRightText("From Runnable");
                if (playingFromLocaMusic == true) {
                    Log.d("AudioCapture", "Calling cycleColor from repeat runnable!");
                    // Keeps repeat-driven calls at least 1000 ms apart. If the last one was too
                    // recent, this runnable re-posts itself for the remaining gap, e.g. 300 ms
                    // after the last call it waits 700 ms.
                    if (System.currentTimeMillis() - lastRecordedTime > 1000) {
                        cycleColor();
                        lastRecordedTime = System.currentTimeMillis();
                    } else {
                        mHandler.postDelayed(this, 1000 - (System.currentTimeMillis() - lastRecordedTime));
                    }
                }
            }
        }, cycleTime);
    }

    /**
     * The colour count is always taken from the "Disco" pattern's colour schemes and narrowed to a
     * byte. It is used as the bound for every random colour index.
     */
    public byte getColorArrayCount() {
        Pattern thePattern = PatternManager.sharedManager().patternForPatternName("Disco", PatternGroup.PatternGroupDefault);
        return (byte) thePattern.getColorSchemes().size();
    }

    /**
     * Mirrors the pool-building rule in cycleColor but returns a new list on each call, so the
     * brightness update reaches every selected group regardless of the pool.
     */
    private List<Group> musicSyncGroups() {
        List<Group> groups = new ArrayList<>();
        String savedGroups = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
        if (!TextUtils.isEmpty(savedGroups)) {
            for (String id : savedGroups.split(",")) {
                Group group = ConfigurationManager.sharedInstance().configuration.groupByObjectID(id);
                if (group != null) {
                    groups.add(group);
                }
            }
        } else {
            groups.addAll(ConfigurationManager.sharedInstance().configuration.nonDeletedGroups());
        }
        return groups;
    }

    private long lastRecordedTime = 0;

    /**
     * ids and cmds are expected to be parallel lists: the same midIndex splits both, so each id
     * stays paired with its command.
     */
    private void sendCommandForGroupIds(ArrayList<Integer> ids, ArrayList<byte[]> cmds) {
        if (ids.size() < 1 || cmds.size() < 1) {
            Log.w("AudioCapture", "sendCommandForGroupIds - ids.size(): " + ids.size() + ", cmds.size(): " + cmds.size());
            return;
        }

        if (!VelnovexSDK.sharedManager().isSDKConnected()) {
            Log.w("AudioCapture", "VelnovexSDK is not connected!");
            if (sShowDebugInfo) {
                DebugUtils.sharedInstance().appendToRightText("\n" + df.format(new Date(System.currentTimeMillis())) + " - VelnovexSDK is not connected");
                DebugUtils.sharedInstance().setRightTitleText(df.format(new Date(System.currentTimeMillis())) + " - VelnovexSDK is not connected");
            }
            return;
        }

        if (sShowDebugInfo) {
            DebugUtils.sharedInstance().appendToRightText("\n" + df.format(new Date(System.currentTimeMillis())) + " - Color sent to: " + Arrays.toString(ids.toArray()));
            DebugUtils.sharedInstance().setRightTitleText(df.format(new Date(System.currentTimeMillis())) + " - Color sent to: " + Arrays.toString(ids.toArray()));
        }

        // If the packed send is refused, the batch is halved and each half is sent recursively,
        // e.g. 5 ids become 2 and 3, then 1+1 and 1+2. The ids.size() > 1 guard ends the
        // recursion, so a single refused group is just logged. The subList views are copied before
        // recursing.
        if (!VelnovexSDK.sharedManager().setMultiPackedGroupCmd(ids, cmds)) {

            // Split the batch in halves and retry each half
            int midIndex = ids.size() / 2;

            List<List<Integer>> idsSegmentList = new ArrayList<>();
            List<List<byte[]>> cmdsSegmentList = new ArrayList<>();

            idsSegmentList.add(ids.subList(0, midIndex));
            idsSegmentList.add(ids.subList(midIndex, ids.size()));

            cmdsSegmentList.add(cmds.subList(0, midIndex));
            cmdsSegmentList.add(cmds.subList(midIndex, cmds.size()));

            for (int x = 0; ids.size() > 1 && x < idsSegmentList.size(); x++) {
                sendCommandForGroupIds(new ArrayList<>(idsSegmentList.get(x)), new ArrayList<>(cmdsSegmentList.get(x)));
            }

            Log.v("AudioCapture", "VelnovexSDK.sharedManager().setMultiPackedGroupCmd(ids, cmds) returned false");
        } else {
            Log.v("AudioCapture", "VelnovexSDK.sharedManager().setMultiPackedGroupCmd(ids, cmds) returned true");
        }
    }

    public void start() {
        // Clears the stop flag so that onsets reaching cycleColor send colours again.
        mHasStopped = false;
        Log.d("AudioCapture", "start - " + mAudioDispatcher);
        if (mAudioDispatcher != null)
            mAudioDispatcher.start();
    }

    public void stop() {
        // The flag is set before the dispatcher stops, so any cycleColor call still in flight
        // takes its early-return path.
        mHasStopped = true;
        Log.d("AudioCapture", "stop - " + mAudioDispatcher);
        if (mAudioDispatcher != null)
            mAudioDispatcher.stop();

        turnOnGroups();

        // A second clearing of mHandler callbacks, routed through its own limiter id, after
        // turnOnGroups has already cleared them once.
        MethodCallLimiter.doWorkWithLimit(R.id.stop_music_manager_limiter, 1000, false, new Runnable() {
            public void run() {
                Log.d("AudioCapture", "mHandler.removeCallbacksAndMessages(null)");
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Resolves the saved music-sync groups the same way as musicSyncGroups, then cancels every
     * pending callback on mHandler.
     */
    private void turnOnGroups() {
        Log.d("AudioCapture", "turnOnGroups");
        List<Group> dummyGroupsList = new ArrayList<>();

        String musicSyncGroups = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
        if(!TextUtils.isEmpty(musicSyncGroups)){
            String[] ids = musicSyncGroups.split(",");
            Group dummy;
            for (String id : ids) {
                dummy = ConfigurationManager.sharedInstance().configuration.groupByObjectID(id);
                if (dummy != null) {
                    dummyGroupsList.add(dummy);
                }
            }
        }else{
            List<Group> list = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
            dummyGroupsList.addAll(list);
        }

        mHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        if (mAudioDispatcher != null) {
            // After release, start and stop become no-ops for the dispatcher until a new
            // AudioCapture is built.
            mAudioDispatcher.release();
            mAudioDispatcher = null;
        }
    }


    public int getAudiosessionId() {
        return mAudioSessionId;
    }

    /**
     * Returns the dispatcher itself when it also implements the Spotify AudioController, and null
     * otherwise or after release.
     */
    public AudioController getSpotifyAudioController() {
        if (mAudioDispatcher != null && mAudioDispatcher instanceof AudioController)
            return (AudioController) mAudioDispatcher;
        return null;
    }
}
