// Stand-in for the maker's upgrade library: reads the app's settings file, the asset
// "zennotec.properties" (src/main/assets/zennotec.properties).
package com.zennotec.android.upgrade.zennotec;

import android.content.Context;

import com.library.android.widget.basic.applicattion.WidgetApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A Java system property of the same name wins over the file (tests point the servers at their
 * own ports that way). The file is read from the application's assets, or, while there is no
 * application yet, from the class-path resource "assets/zennotec.properties".
 */
public final class ZennotecPropertiesUtils {

    private static final String FILE = "zennotec.properties";

    private static Properties settings;

    private ZennotecPropertiesUtils() {
    }

    /** The value of the setting, or null when neither the system properties nor the file have it. */
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Properties p = load();
        return p == null ? null : p.getProperty(key);
    }

    private static synchronized Properties load() {
        if (settings != null) {
            return settings;
        }
        InputStream in = null;
        try {
            Context app = WidgetApplication.getBasicApplication();
            if (app != null) {
                in = app.getAssets().open(FILE);
            } else {
                in = ZennotecPropertiesUtils.class.getClassLoader().getResourceAsStream("assets/" + FILE);
            }
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(in, "UTF-8"));
            settings = p;
            return p;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
