// Small replacement for the avatarstudio library's FileUtils (com.wyp.avatarstudio), written from the app's callers.
package com.wyp.avatarstudio;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    private FileUtils() {
    }

    /** Creates a new empty, uniquely named .jpg file in the external cache dir (else the cache dir). */
    public static File createTmpFile(Context context) throws IOException {
        File dir = context.getExternalCacheDir();
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = context.getCacheDir();
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }
}
