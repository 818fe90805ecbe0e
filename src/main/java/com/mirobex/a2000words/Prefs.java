/*
 * Holds app-wide settings: a reminders flag, the words table name, and string reads and writes on
 * the private "prefs" SharedPreferences file.
 */
package com.mirobex.a2000words;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    // Reminders on
    public static boolean shownotify = true;
    // The words table
    public static final String tbtrans = "trans";

    public static void savePrefs(Context context, String key, String value) {
        // apply writes to disk in the background, but a following readPrefs already sees the new
        // value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String readPrefs(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
