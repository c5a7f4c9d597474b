// Stand-in for the maker's commons library (file helpers); only what ApkUploadDialog calls.
package com.zennotec.android.commons.io;

import android.os.Environment;

public final class FileUtils {

    private FileUtils() {
    }

    /** True when external storage is mounted and writable. */
    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
