/*
 * Implementations hand tracks one at a time through iterator(); the string-keyed track lists are
 * meant to be read after that pass.
 */
package com.velnovex.experiences.musicsync.model;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Where MusicProvider gets its tracks from. iterator() loads the tracks; the playlist mappings are
 * filled by that load.
 */
public interface MusicProviderSource {

    Iterator<MediaMetadataCompat> iterator();

    Map<String, List<MediaMetadataCompat>> getPlaylistMappings();
}
