// Small replacement for the Biscuit image compression library (com.seek.biscuit), written from the app's callers.
package com.seek.biscuit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses one image on a worker thread: decodes it with a sample size that keeps the longer
 * side at most 1280 px and writes a JPEG (quality 80) into the cache dir. Files smaller than
 * ignoreLessThan KB are handed back unchanged. The listener is called on the main thread.
 */
public class Biscuit {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    private final Builder b;

    private Biscuit(Builder b) {
        this.b = b;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void asyncCompress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                CompressException error = null;
                try {
                    result = compress();
                } catch (CompressException e) {
                    error = e;
                } catch (Throwable t) {
                    error = new CompressException("compress failed: " + t.getMessage(), t);
                }
                if (b.logging) Log.d("Biscuit", error == null ? "compressed to " + result : error.getMessage());
                final String path = result;
                final CompressException err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (b.listener == null) return;
                        if (err == null) b.listener.onSuccess(path);
                        else b.listener.onError(err);
                    }
                });
            }
        }, "Biscuit").start();
    }

    private String compress() throws CompressException {
        File src = b.path == null ? null : new File(b.path);
        if (src == null || !src.isFile()) throw new CompressException("file not found: " + b.path);
        if (src.length() < b.ignoreLessThanKb * 1024L) return b.path;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(b.path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new CompressException("not an image: " + b.path);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(b.path, opts);
        if (bitmap == null) throw new CompressException("cannot decode: " + b.path);

        OutputStream out = null;
        try {
            File dir = b.context.getCacheDir();
            dir.mkdirs();
            File dest = b.originalName ? new File(dir, src.getName()) : File.createTempFile("biscuit_", ".jpg", dir);
            out = new FileOutputStream(dest);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) throw new CompressException("cannot write JPEG: " + dest);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            throw new CompressException("cannot write JPEG: " + e.getMessage(), e);
        } finally {
            bitmap.recycle();
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
    }

    public static class Builder {
        private final Context context;
        private String path;
        private boolean originalName;
        private boolean logging;
        private CompressListener listener;
        private long ignoreLessThanKb;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder originalName(boolean originalName) {
            this.originalName = originalName;
            return this;
        }

        public Builder loggingEnabled(boolean enabled) {
            this.logging = enabled;
            return this;
        }

        public Builder listener(CompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Files smaller than this many KB are not compressed; their own path is returned. */
        public Builder ignoreLessThan(long kb) {
            this.ignoreLessThanKb = kb;
            return this;
        }

        public Biscuit build() {
            return new Biscuit(this);
        }
    }
}
