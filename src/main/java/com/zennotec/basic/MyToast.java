package com.zennotec.basic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennotec.basic.log.LogUtils;

/**
 * Toast helpers. A new toast replaces the one still on screen instead of queueing behind it.
 * Calls from a background thread are moved to the main thread. A null context or an empty text
 * shows nothing.
 */
public class MyToast {
    private static final String TAG = MyToast.class.getSimpleName();

    /**
     * Vibration length for showToastWithShock, in milliseconds.
     */
    private static final long SHOCK_DURATION = 300L;

    private static Toast lastToast;

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Vibrates briefly, then shows a short toast; used for court messages the litigant must not
     * miss (court opened, muted, sign the record, new material). A missing vibrator or a refused
     * VIBRATE permission leaves only the toast.
     */
    public static void showToastWithShock(Context context, String text) {
        if (context != null) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(VibrationEffect.createOneShot(SHOCK_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (Exception e) {
                LogUtils.getInstance().write(TAG, "震动失败:" + e.getMessage());
            }
        }
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int duration) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration);
                }
            });
            return;
        }
        if (lastToast != null) {
            lastToast.cancel();
        }
        // The application context keeps a finished activity from being held by the static field.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        lastToast = Toast.makeText(appContext, text, duration);
        lastToast.show();
    }
}
