/*
 * Gives the music screens, under Robolectric, an in-memory music library of generated WAV tracks
 * and player lengths taken from each track's samples. Visualizer captures are read from the sample
 * the playing player is at, and session shadows pass commands to sessions and state back to
 * controllers. install() must run before addTrack() and before any screen opens, because it clears
 * the shared registries and registers the provider and listeners. AUDIO links the pieces:
 * addTrack() fills it by file path, and both the length lookup and the Visualizer find a player's
 * samples by matching its data source to those paths.
 */
package com.velnovex.music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;

import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.experiences.musicsync.model.MusicProvider;
import com.velnovex.utils.MethodCallLimiter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the music screens need from the phone, for tests: the phone's music library (a MediaStore
 * provider holding tracks, each a WAV file made here), a media player that knows those files'
 * lengths, a Visualizer that hears the part of the file the player is at, and the system's media
 * session service (a controller's transport controls reach its session, and the session's state
 * and track reach its controllers; Robolectric's own media controllers reach no session). Add the
 * shadows with {@code @Config(shadows = {MusicHost.CaptureVisualizer.class, MusicHost.Sessions.class,
 * MusicHost.Controllers.class, MusicHost.Transport.class})}.
 */
final class MusicHost {
    /**
     * Samples per second in every track, also used to turn sample counts into milliseconds and
     * back; an 8 s track holds 352800 samples.
     */
    static final int RATE = 44100;

    /** 16-bit mono samples of each track file, by path. */
    private static final Map<String, short[]> AUDIO = new ConcurrentHashMap<>();
    /**
     * Filled by the create listener that install() sets. It is copy-on-write so lookups can
     * iterate while players are being added.
     */
    private static final List<MediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();

    private MusicHost() {
    }

    /**
     * The music player as a user opens it from the home screen showing the Experience screen
     * (AppHost.experience()): the album art opens the now playing screen. With picker, its picker
     * button then opens the music screen.
     */
    static ActivityController<Activity> player(Activity home, boolean picker) {
        // Each step clicks a button and then follows the activity the click started, so the
        // controller returned belongs to the last screen opened.
        home.findViewById(R.id.music_sync_experience_button).performClick();
        ActivityController<Activity> nowPlaying = AppHost.follow(home);
        if (!picker) {
            return nowPlaying;
        }
        nowPlaying.get().findViewById(R.id.media_picker_button).performClick();
        return AppHost.follow(nowPlaying.get());
    }

    /** A fresh library and player registry; the media player learns track lengths from their files. */
    static void install() {
        // The app keeps its catalog of the library in a static; a new library starts a new one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MusicProvider.class, "sMap")).clear();
        AUDIO.clear();
        PLAYERS.clear();
        // Otherwise sessions and controllers from an earlier test would still match tokens and
        // receive dispatches.
        Sessions.LIVE.clear();
        Controllers.LIVE.clear();
        // Registered under the MediaStore authority, so the app's library queries reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Map.Entry<String, short[]> e : AUDIO.entrySet()) {
                if (DataSource.toDataSource(e.getKey()).equals(source)) {
                    // The length in ms is samples × 1000 / RATE: 352800 × 1000 / 44100 gives 8000
                    // for an 8 s track. The second argument, 0, is the preparation delay.
                    return new ShadowMediaPlayer.MediaInfo(e.getValue().length * 1000 / RATE, 0);
                }
            }
            // A source that addTrack() did not write gets no media info from here.
            return null;
        });
        // Records every player made after install(), oldest first, for players() and for the
        // Visualizer's lookup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
    }

    /**
     * Writes a WAV file of {@code seconds} of quiet noise with a loud 200 ms beat every
     * 60000 / bpm ms, and lists it in the library.
     */
    static void addTrack(String title, String artist, String album, int seconds, int bpm) throws IOException {
        short[] pcm = new short[seconds * RATE];
        // Seeded from the title, so the same title always gives the same samples from run to run.
        Random random = new Random(title.hashCode());
        for (int i = 0; i < pcm.length; i++) {
            // Background noise with a standard deviation of 150, about 0.5 % of full scale, so the
            // beats stand out.
            pcm[i] = (short) (random.nextGaussian() * 150);
        }
        // The number of samples between beat starts: at 120 bpm, 44100 × 60 / 120 = 22050, which
        // is a beat every 500 ms.
        int period = RATE * 60 / bpm;
        for (int start = 0; start < pcm.length; start += period) {
            // Each beat lasts RATE / 5 = 8820 samples (200 ms) and is cut short at the end of the
            // track.
            for (int i = 0; i < RATE / 5 && start + i < pcm.length; i++) {
                // Decays with an 80 ms time constant: at i = 3528 the envelope is e^-1, about
                // 0.37.
                double envelope = Math.exp(-i / (RATE * 0.08));
                pcm[start + i] = (short) (envelope * (Math.sin(2 * Math.PI * 180 * i / RATE) * 18000 + random.nextGaussian() * 6000));
            }
        }
        // Written under the app's cache dir. That path becomes both the AUDIO key and the DATA
        // column, which is what links a player to its samples.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music");
        dir.mkdirs();
        File file = new File(dir, title + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav(pcm));
        }
        AUDIO.put(file.getPath(), pcm);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // The album id is a value from 0 to 999 taken from the album name's hash, so different
        // albums can share one.
        values.put(MediaStore.Audio.Media.ALBUM_ID, Math.abs(album.hashCode() % 1000));
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        values.put(MediaStore.Audio.Media.TRACK, 1);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Goes through the content resolver, so it reaches MediaStoreStandIn.insert only once
        // install() has registered the provider.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static byte[] wav(short[] pcm) {
        // A 44-byte header plus two bytes per sample, written little-endian as RIFF requires.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after this field: the file length minus 8, which is 36 +
        // the data bytes.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        // The fmt chunk holds 16 bytes: PCM format 1, one channel, RATE Hz, a byte rate of RATE ×
        // 2, a block align of 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) {
            b.putShort(s);
        }
        return b.array();
    }

    /**
     * Waits (at most 4 s) until the app's MethodCallLimiter threads, which hand beats and stops to
     * the main looper in real time, have handed on their last work, running it here, so none of it
     * reaches the next test.
     */
    static void settleLimiter() throws InterruptedException {
        // At most 40 rounds of 100 ms, which gives the 4 s bound.
        for (int wait = 0; wait < 40; wait++) {
            // Runs whatever the workers have already posted before checking whether any of them
            // still holds work.
            ShadowLooper.idleMainLooper();
            MethodCallLimiter limiter = MethodCallLimiter.gInstance;
            // Reads the private workersMap by reflection; a limiter that has not been made yet
            // counts as idle.
            Map<?, ?> workers = limiter == null ? null : ReflectionHelpers.getField(limiter, "workersMap");
            boolean busy = false;
            if (workers != null) {
                for (Object queue : workers.values()) {
                    // Any non-null entry counts as busy, so only an empty map or one holding all
                    // nulls ends the wait early.
                    busy |= queue != null;
                }
            }
            if (!busy) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** The media players the app has made, oldest first. */
    static List<MediaPlayer> players() {
        // Returns the live list, not a copy, so callers also see players added later.
        return PLAYERS;
    }

    /** The Visualizers the app has tapped a session with and not released. */
    static List<Visualizer> visualizers() {
        return CaptureVisualizer.LIVE;
    }

    /**
     * The phone's music library: its music tracks (external/audio/media), answered in title order
     * with the columns asked for, and no playlists. Held in memory rather than SQLite, which the
     * Robolectric native runtime (not built for every platform) would need; the query's selection
     * is not applied, as every track added is music with an artist and an album.
     */
    public static final class MediaStoreStandIn extends ContentProvider {
        private final List<ContentValues> tracks = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI with a media path segment is treated as the track table; any other URI,
            // playlists included, gets an empty cursor.
            boolean isTracks = uri.getPathSegments().contains("media");
            List<ContentValues> rows = new ArrayList<>(isTracks ? tracks : new ArrayList<ContentValues>());
            // Sorted by TITLE_KEY, the lower-cased title, so Alpha Beat comes before Beta Beat
            // whichever was added first. sortOrder is ignored.
            rows.sort((a, b) -> a.getAsString(MediaStore.Audio.Media.TITLE_KEY).compareTo(b.getAsString(MediaStore.Audio.Media.TITLE_KEY)));
            // With no projection, the columns come from the first row's keys, or just _id when
            // there are no rows, so the cursor always has at least one column.
            String[] columns = projection != null ? projection
                    : rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A column that the row does not hold gives null.
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids run 1, 2, 3 in insertion order, and the URI returned uses the same id as the one
            // stored.
            row.put("_id", tracks.size() + 1);
            tracks.add(row);
            return ContentUris.withAppendedId(uri, tracks.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The platform Visualizer: capture rates up to 20 Hz and sizes 128 to 1024, as phones report;
     * a waveform capture is the 8-bit audio of the track at the position its player is at.
     */
    @Implements(Visualizer.class)
    public static class CaptureVisualizer extends ShadowVisualizer {
        static final List<Visualizer> LIVE = new CopyOnWriteArrayList<>();
        @RealObject
        Visualizer visualizer;

        @Implementation
        protected static int getMaxCaptureRate() {
            // The Visualizer capture rate is in millihertz: 20000 is 20 Hz, so half of it gives
            // the 10 captures a second that the test triggers.
            return 20000;
        }

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
            // Listed when the app installs its listener, and removed again only in native_release.
            LIVE.add(visualizer);
            setSource(new VisualizerSource() {
                @Override
                public int getSamplingRate() {
                    // Reported in millihertz, as the platform's getSamplingRate is: 44100000 for
                    // 44.1 kHz.
                    return RATE * 1000;
                }

                @Override
                public int getWaveForm(byte[] waveform) {
                    MediaPlayer player = playing();
                    short[] pcm = player == null ? null : audioOf(player);
                    // Turns the player's position in ms into a sample index, computed in long: at
                    // 2500 ms, 2500 × 44100 / 1000 = 110250.
                    int from = player == null ? 0 : (int) ((long) player.getCurrentPosition() * RATE / 1000);
                    for (int i = 0; i < waveform.length; i++) {
                        // Gives silence past the end of the track, or when no player is playing.
                        int s = pcm == null || from + i >= pcm.length ? 0 : pcm[from + i];
                        // Keeps the top 8 bits and adds 128 to reach the unsigned 8-bit form that
                        // Visualizer waveforms use. A sample of 0 gives 128, -32768 gives 0, and
                        // 32767 gives 255, which is stored as the byte -1.
                        waveform[i] = (byte) ((s >> 8) + 128);
                    }
                    return Visualizer.SUCCESS;
                }
            });
            // The base shadow still stores the listener, so triggerDataCapture() reaches the app's
            // listener with this source's waveform.
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }

        @Override
        @Implementation
        protected void native_release() {
            // Dropped from visualizers(), so a released Visualizer is not triggered again.
            LIVE.remove(visualizer);
            super.native_release();
        }

        private static short[] audioOf(MediaPlayer player) {
            // Matches the player's data source against each AUDIO path in the same way as
            // install()'s length lookup.
            DataSource source = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
            for (Map.Entry<String, short[]> e : AUDIO.entrySet()) {
                if (DataSource.toDataSource(e.getKey()).equals(source)) {
                    return e.getValue();
                }
            }
            return null;
        }

        private static MediaPlayer playing() {
            // Searches newest first, so when several players are playing, the one made most
            // recently is heard.
            for (int i = PLAYERS.size() - 1; i >= 0; i--) {
                // isPlaying() throws on a released player; such players are skipped so the search
                // can go on.
                try {
                    if (PLAYERS.get(i).isPlaying()) {
                        return PLAYERS.get(i);
                    }
                } catch (IllegalStateException released) {
                    // a released player
                }
            }
            return null;
        }
    }

    /** Media sessions as the system's session service keeps them: their state reaches the controllers. */
    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        static final List<MediaSession> LIVE = new CopyOnWriteArrayList<>();
        @RealObject
        MediaSession session;
        /**
         * Kept so that a controller made later can be given the session's current state and track.
         */
        private PlaybackState state;
        private MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The real MediaSession method runs before the session is listed, so commands sent
            // after this reach the app's callback.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            // Listed only once, even if the callback is set again.
            if (!LIVE.contains(session)) {
                LIVE.add(session);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, session).setPlaybackState(state);
            this.state = state;
            // Pushes the state to every live controller of this session and fires their callbacks,
            // as the system service does.
            for (MediaController controller : Controllers.of(session.getSessionToken())) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setPlaybackState(state);
                shadow.executeOnPlaybackStateChanged(state);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            this.metadata = metadata;
            for (MediaController controller : Controllers.of(session.getSessionToken())) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void release() {
            // Unlisted first, so no later dispatch can reach a released session.
            LIVE.remove(session);
            reflector(SessionReflector.class, session).release();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void release();
    }

    /** Controllers, remembered so the session service can tell them of their session's state. */
    @Implements(MediaController.class)
    public static class Controllers extends ShadowMediaController {
        static final List<MediaController> LIVE = new CopyOnWriteArrayList<>();
        @RealObject
        MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            LIVE.add(controller);
            // A controller made after its session already has state receives that state at once.
            // If the session has set none yet, both values are null.
            for (MediaSession session : Sessions.LIVE) {
                if (session.getSessionToken().equals(token)) {
                    Sessions shadow = Shadow.extract(session);
                    setPlaybackState(shadow.state);
                    setMetadata(shadow.metadata);
                }
            }
        }

        static List<MediaController> of(MediaSession.Token token) {
            List<MediaController> result = new ArrayList<>();
            for (MediaController c : LIVE) {
                // A null token matches no controller.
                if (token != null && token.equals(c.getSessionToken())) {
                    result.add(c);
                }
            }
            return result;
        }
    }

    /** A controller's transport controls, delivered to its session's callback as the system delivers them. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        MediaController.TransportControls controls;

        private void send(String dispatch, ClassParameter<?>... args) {
            // The controls' enclosing MediaController, read from the synthetic outer-instance
            // field this$0.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            for (MediaSession session : Sessions.LIVE) {
                if (session.getSessionToken().equals(controller.getSessionToken())) {
                    ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
                    // Prepends the caller info that the session's dispatch methods take as their
                    // first argument, naming this app's package, pid and uid.
                    all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(
                            RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
                    System.arraycopy(args, 0, all, 1, args.length);
                    // Calls the dispatch method by name, so names and parameter types must match
                    // the platform's MediaSession. Only the first session with a matching token
                    // receives the command; with no match it is dropped.
                    ReflectionHelpers.callInstanceMethod(session, dispatch, all);
                    return;
                }
            }
        }

        @Implementation
        protected void play() {
            send("dispatchPlay");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // Extras pass through unchanged, null included.
            send("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void pause() {
            send("dispatchPause");
        }

        @Implementation
        protected void stop() {
            send("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            send("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("dispatchPrevious");
        }

        @Implementation
        protected void seekTo(long position) {
            // Passed as a primitive long to match the dispatch method's signature.
            send("dispatchSeekTo", ClassParameter.from(long.class, position));
        }
    }
}
