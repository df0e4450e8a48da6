/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize walks
 * both trees recursively, adds up file lengths and formats the total with one decimal place in KB,
 * MB or GB. clearAllCache deletes everything beneath both roots but leaves the two root
 * directories in place.
 */
package com.veldato.module.common.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

// 缓存大小统计与清理（内部缓存目录和外部缓存目录）
public class CleanDataUtils {

    public static String getTotalCacheSize(Context context) throws Exception {
        // getExternalCacheDir can return null when external storage is unavailable; folderSize
        // counts a null or missing file as zero, so the internal total is still returned.
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        // Example: 1,572,864 bytes is 1536.0 KB, which is not under 1024, so the result is 1.5MB.
        // Locale.US keeps the decimal separator a dot whatever the device language.
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        // Recursion stops on a null directory or a plain file, because listFiles returns null for
        // both. Children are emptied before their own delete because File.delete fails on a
        // directory that still has entries.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
