package com.veldato.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

// SharedPreferences 存取；Context 为空（页面已销毁）时改用全局 Context
public class SpUtil {
    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        Context ctx = context != null ? context : Utils.getContext();
        return ctx == null ? null : ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences sp = sp(context);
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = sp(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }
}
