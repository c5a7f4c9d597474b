package com.zennotec.basic.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.library.android.widget.basic.applicattion.WidgetApplication;
import com.zennotec.basic.Constants;
import com.zennotec.yhy.ts.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log. Every line goes to logcat; after init() it is also appended to one file per day,
 * "yyyy-MM-dd.log", in zennotec/log/ on external storage, or under the app's files directory
 * when external storage cannot be written. Lines written before init() reach logcat only.
 * Logging never throws: a failed file write is reported to logcat and otherwise ignored.
 */
public class LogUtils {
    private static final String TAG = "zennotec";

    private static volatile LogUtils instance;

    /**
     * Null until init() has found a writable directory.
     */
    private File logDir;

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    private LogUtils() {
    }

    public static LogUtils getInstance() {
        if (instance == null) {
            synchronized (LogUtils.class) {
                if (instance == null) {
                    instance = new LogUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the log directory. Called once the storage permissions are held; calling it again
     * chooses again.
     */
    public synchronized void init() {
        File dir = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = makeDir(Environment.getExternalStorageDirectory());
            }
        } catch (Exception e) {
            Log.w(TAG, "external log directory unavailable", e);
        }
        if (dir == null) {
            try {
                Context context = WidgetApplication.getBasicApplication();
                if (context != null) {
                    dir = makeDir(context.getFilesDir());
                }
            } catch (Exception e) {
                Log.w(TAG, "internal log directory unavailable", e);
            }
        }
        logDir = dir;
        if (logDir == null) {
            Log.w(TAG, "no writable log directory; logging to logcat only");
        } else {
            write(TAG, "日志目录:" + logDir.getAbsolutePath());
        }
    }

    /**
     * root/zennotec/log/ when it exists or can be made and is writable, else null.
     */
    private File makeDir(File root) {
        if (root == null) {
            return null;
        }
        File dir = new File(root, Constants.FILE_LOCATION + Constants.FILE_LOG);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.canWrite() ? dir : null;
    }

    public void write(String msg) {
        write(TAG, msg);
    }

    /**
     * tag is a short heading for the line (a class name or what was being done); msg may be null.
     */
    public void write(String tag, String msg) {
        String t = tag == null ? TAG : tag;
        String m = String.valueOf(msg);
        Log.i(t, m);
        append(t + ": " + m);
    }

    /**
     * Logs a caught exception with its stack trace.
     */
    public void recordErr(Throwable e) {
        if (e == null) {
            return;
        }
        Log.e(TAG, "异常", e);
        append("异常: " + stackTrace(e));
    }

    /**
     * Records an uncaught exception (the application's crash handler) with the app version and
     * device, before the process ends.
     */
    public void handleException(Throwable ex) {
        if (ex == null) {
            return;
        }
        String header = "程序崩溃, 版本:" + BuildConfig.VERSION_NAME
                + ", 设备:" + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE;
        Log.e(TAG, header, ex);
        append(header + "\n" + stackTrace(ex));
    }

    private static String stackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private synchronized void append(String line) {
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, dayFormat.format(now) + ".log");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            writer.write(timeFormat.format(now));
            writer.write(' ');
            writer.write(line);
            writer.write('\n');
        } catch (Exception e) {
            Log.w(TAG, "log file write failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
