/*
 * Holders keep one instance per track and replace the metadata field in place, so everyone holding
 * the instance sees the update.
 */
package com.velnovex.experiences.musicsync.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * A track's metadata under a fixed track id. The metadata can be swapped (for example when its art
 * is loaded) while the id stays the same.
 */
public class MutableMediaMetadata {

    /**
     * Public and not final, so any holder can replace it.
     */
    public MediaMetadataCompat metadata;
    public final String trackId;

    public MutableMediaMetadata(String trackId, MediaMetadataCompat metadata) {
        this.trackId = trackId;
        this.metadata = metadata;
    }
}
