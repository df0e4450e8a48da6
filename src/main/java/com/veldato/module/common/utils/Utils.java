/*
 * Holds the app-wide Context that other helpers read through getContext, computes a hex HMAC-SHA1
 * of a timestamp and reads the app's version name.
 */
package com.veldato.module.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    /**
     * Null until init runs; SpUtil, NetworkUtils and CommenUtils read it through getContext.
     */
    private static Context context;

    // 由 Application 启动时调用，保存全局 Context
    public static void init(Context appContext) {
        // Stores the application context, so a passed-in Activity is not kept alive by this static
        // field.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    // 自动登录用的 secret：以 key 对时间戳做 HMAC-SHA1，小写十六进制
    public static String hamcsha1(long timestamp, String key) {
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA1"));
            // The message is the decimal text of the timestamp; for example, 1500 is signed as the
            // UTF-8 bytes of "1500".
            byte[] hash = mac.doFinal(String.valueOf(timestamp).getBytes(utf8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0–255, so %02x always writes two digits; the
                // 20-byte digest becomes 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is a required algorithm on Java platforms, and the checked exception is
            // rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getLocalVersionName(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A null versionName becomes "", and so does a lookup failure, so callers never
            // receive null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
