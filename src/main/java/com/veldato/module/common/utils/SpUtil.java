/*
 * Reads and writes strings in one private SharedPreferences file. Each call looks up the file
 * again through sp, so callers never hold an editor or a preferences object.
 */
package com.veldato.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

// SharedPreferences 存取；Context 为空（页面已销毁）时改用全局 Context
public class SpUtil {
    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        // Any Context works here because the preferences file is shared across the app; the global
        // one requires Utils.init to have run.
        return (context != null ? context : Utils.getContext()).getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so an immediate
        // getString already sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
