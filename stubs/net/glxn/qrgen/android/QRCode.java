/*
 * Stand-in for QRGen's Android QRCode (not served by any registry): only what the app calls,
 * from(text).withSize(w, h).withHint(type, value) then bitmap() or file(). Encoding is done by
 * ZXing core (com.google.zxing:core); the modules are drawn black on white into an Android Bitmap,
 * and file() writes that Bitmap as a PNG in the app's cache dir (shared by the app's FileProvider).
 */
package net.glxn.qrgen.android;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

public final class QRCode {

    private final String text;
    private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    private int width = 125;
    private int height = 125;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    /** Pixel size; ZXing grows it to the smallest size the code fits in. */
    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public QRCode withHint(EncodeHintType hintType, Object value) {
        hints.put(hintType, value);
        return this;
    }

    /** Throws IllegalStateException when the text can't be encoded. */
    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            // Empty text or a negative size makes ZXing throw IllegalArgumentException; both
            // surface as the IllegalStateException below.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not encode a QR code", e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** A new PNG file in the app's cache dir; throws IllegalStateException when it can't be written. */
    public File file() {
        Bitmap bitmap = bitmap();
        try {
            File file = File.createTempFile("QRCode", ".png", cacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the QR code file", e);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The running app's cache dir. The caller passes no Context, so the application is asked of
     * the framework; Android also points java.io.tmpdir at the cache dir, the fallback.
     */
    private static File cacheDir() {
        try {
            // ActivityThread.currentApplication is a hidden framework method. On a plain JVM the
            // class is missing, and the catch falls back to java.io.tmpdir.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null && app.getCacheDir() != null) {
                return app.getCacheDir();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall back below
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
