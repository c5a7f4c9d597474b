package com.zennotec.basic;

import android.content.Context;

import com.library.android.widget.basic.applicattion.WidgetApplication;
import com.zennotec.basic.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stable id of this installation, sent as the login "address". A random UUID is written once to a
 * file in the app's files directory and read back on later calls, so it stays the same until the
 * app's data is cleared or the app is reinstalled.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Kept after the first read, so the file is touched at most once per process.
     */
    private static String sID = null;

    public synchronized static String getId() {
        if (sID == null) {
            Context context = WidgetApplication.getBasicApplication();
            if (context == null) {
                // No application yet: a process-wide id that is not stored.
                sID = UUID.randomUUID().toString();
                return sID;
            }
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                // Unreadable or unwritable file: this process keeps a random id that is not stored.
                LogUtils.getInstance().recordErr(e);
                sID = UUID.randomUUID().toString();
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws Exception {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws Exception {
        installation.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
