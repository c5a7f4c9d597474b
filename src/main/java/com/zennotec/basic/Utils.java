package com.zennotec.basic;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Small static helpers: screen size and orientation, network state, text encodings and the
 * formats shown to the user.
 */
public class Utils {

    /**
     * Password rule for registration and password reset: 6 to 16 letters or digits. The text of
     * R.string.user_pwd_form_err describes the same rule.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    private static final String[] CHINESE_DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] CHINESE_UNITS = {"", "十", "百", "千"};

    /**
     * Base64 of the UTF-8 bytes on one line (no line breaks), as used in the Basic Authorization
     * header. Null gives "".
     */
    public static String base64Encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * URL-decodes (UTF-8) a value the server sent encoded, such as a material name. Null stays
     * null, and text that cannot be decoded is returned as it is.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * URL-encodes (UTF-8) a value before it is sent in a socket message; the reverse of decode.
     * Null gives "".
     */
    public static String enCode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Screen width in pixels in the current orientation. Needs no Context: it reads the system
     * display metrics.
     */
    public static int getWindowsWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels in the current orientation.
     */
    public static int getWindowsHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * True when the active network is connected Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        return getNetType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Type of the active connected network as a ConnectivityManager constant: 0
     * (TYPE_MOBILE) for mobile data, 1 (TYPE_WIFI) for Wi-Fi, and so on; -1 when there is no
     * connected network.
     */
    public static int getNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * True when some network is connected (not whether the server can be reached).
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * Duration in milliseconds as "X小时Y分钟", whole minutes rounded down, e.g. 5400000 gives
     * "1小时30分钟". Null or a negative value gives "".
     */
    public static String formatTime(Long time) {
        if (time == null || time < 0) {
            return "";
        }
        long minutes = time / 60000L;
        return minutes / 60 + "小时" + minutes % 60 + "分钟";
    }

    /**
     * Chinese numeral for a whole number, as used to number the discipline rules: 1 gives "一",
     * 10 "十", 12 "十二", 21 "二十一", 105 "一百零五". Values above 9999 and negative values are
     * given in Arabic digits.
     */
    public static String formatInteger(int num) {
        if (num < 0 || num > 9999) {
            return Integer.toString(num);
        }
        if (num == 0) {
            return CHINESE_DIGITS[0];
        }
        String digits = Integer.toString(num);
        int len = digits.length();
        StringBuffer sb = new StringBuffer();
        boolean pendingZero = false;
        for (int i = 0; i < len; i++) {
            int d = digits.charAt(i) - '0';
            int unit = len - 1 - i;
            if (d == 0) {
                pendingZero = sb.length() > 0;
                continue;
            }
            if (pendingZero) {
                sb.append(CHINESE_DIGITS[0]);
                pendingZero = false;
            }
            // 10-19 are read "十", "十一" ... without a leading "一".
            if (!(d == 1 && unit == 1 && i == 0)) {
                sb.append(CHINESE_DIGITS[d]);
            }
            sb.append(CHINESE_UNITS[unit]);
        }
        return sb.toString();
    }

    /**
     * True for 6 to 16 characters, each a letter or a digit.
     */
    public static boolean checkPassword(String pwd) {
        return pwd != null && PASSWORD_PATTERN.matcher(pwd).matches();
    }

    /**
     * Host part of an address, e.g. "https://cloud.example.com:443/path" gives
     * "cloud.example.com". An address without a scheme is read as http. Returns the input
     * unchanged when no host can be found, and "" for null or empty input.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String address = url.trim();
        try {
            String host = new URI(address.contains("://") ? address : "http://" + address).getHost();
            return TextUtils.isEmpty(host) ? url : host;
        } catch (Exception e) {
            return url;
        }
    }
}
