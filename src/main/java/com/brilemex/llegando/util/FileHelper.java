package com.brilemex.llegando.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Files for photos and signatures.
 */
public class FileHelper {

    /**
     * A new empty file for a camera photo in the app's external Pictures folder
     * (getExternalFilesDir(DIRECTORY_PICTURES)), which the FileProvider shares.
     */
    public static File createImageFile(Context context, String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * A new empty file in the app's cache folder.
     */
    public static File createTempFile(Context context, String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, context.getCacheDir());
    }

    public static void removeFile(String path) {
        if (!new File(path).delete()) {
            Util.log("FILES", "Not deleted: " + path);
        }
    }

    public static void removeFiles(List<String> paths) {
        for (String path : paths) {
            removeFile(path);
        }
    }
}
