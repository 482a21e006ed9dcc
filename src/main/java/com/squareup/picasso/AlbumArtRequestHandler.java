/*
 * A Picasso request handler that claims URIs under ALBUM_ART_IDENTIFIER_URI and turns the trailing
 * album id into either a decoded bitmap or an encoded image stream.
 */
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okio.Okio;

/**
 * Loads the art of a media store album from ALBUM_ART_IDENTIFIER_URI/&lt;album id&gt;, the URI the
 * local music source puts in each track's metadata. From Android 10 the art comes from the album's
 * thumbnail, before that from the album-art stream.
 */
public class AlbumArtRequestHandler extends RequestHandler {

    public static final Uri ALBUM_ART_IDENTIFIER_URI = Uri.parse("content://media/external/audio/albumart");

    private final Context mContext;

    public AlbumArtRequestHandler(Context context) {
        // Keeping the application context stops the handler from holding on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // The trailing slash requires a segment after the base URI, so the bare album-art URI
        // itself is not claimed.
        return data.uri != null && data.uri.toString().startsWith(ALBUM_ART_IDENTIFIER_URI + "/");
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        long albumId;
        try {
            // For .../albumart/42 the last segment is "42"; a non-numeric or missing segment makes
            // parseLong throw and ends up as FileNotFoundException.
            albumId = Long.parseLong(request.uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            throw new FileNotFoundException("No album id in " + request.uri);
        }
        ContentResolver resolver = mContext.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri album = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
            // Without a target size from resize or fit, the thumbnail is requested at 720 by 720.
            Size size = new Size(request.targetWidth > 0 ? request.targetWidth : 720,
                    request.targetHeight > 0 ? request.targetHeight : 720);
            Bitmap bitmap = resolver.loadThumbnail(album, size, null);
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
        // Before Android 10 the original URI is read directly and Picasso decodes the stream
        // itself.
        InputStream stream = resolver.openInputStream(request.uri);
        if (stream == null) {
            throw new FileNotFoundException("No album art for " + request.uri);
        }
        return new Result(Okio.source(stream), Picasso.LoadedFrom.DISK);
    }
}
