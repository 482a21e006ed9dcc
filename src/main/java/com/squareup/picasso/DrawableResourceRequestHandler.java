package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Draws any of the app's drawables (vectors, shapes and layer lists included, which the built-in
 * resource handler can't decode) into a bitmap, for URIs of the form drawable://&lt;name&gt; or
 * drawable://&lt;resource id&gt;. The bitmap takes the requested size, or the drawable's own size.
 */
public class DrawableResourceRequestHandler extends RequestHandler {

    public static final String SCHEME_DRAWABLE = "drawable";

    private final Context mContext;

    public DrawableResourceRequestHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && SCHEME_DRAWABLE.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        String name = uri.getAuthority();
        int resId = 0;
        if (name != null) {
            resId = name.matches("\\d+") ? Integer.parseInt(name)
                    : mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        }
        Drawable drawable = resId == 0 ? null : AppCompatResources.getDrawable(mContext, resId);
        if (drawable == null) {
            throw new FileNotFoundException("No drawable for " + uri);
        }
        // Drawables without a size, such as plain colors, report -1; the Math.max below lifts
        // that, and zero, to 1 pixel so createBitmap gets a valid size.
        int width = request.targetWidth > 0 ? request.targetWidth : drawable.getIntrinsicWidth();
        int height = request.targetHeight > 0 ? request.targetHeight : drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
                request.config != null ? request.config : Bitmap.Config.ARGB_8888);
        // Bounds match the bitmap so the drawable scales to fill it exactly.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
