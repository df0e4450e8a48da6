/*
 * Formats epoch-millisecond timestamps either as Chinese relative-time phrases or as fixed dates
 * in the device's time zone.
 */
package com.veldato.module.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    // 相对时间：刚刚、N分钟前、N小时前、N天前，30天以上或将来的时间显示日期
    public static String getTimeRange(long ms) {
        // diff is positive for past times. Example: a timestamp 90 minutes old gives 5,400,000 ms,
        // which is under DAY, and integer division by HOUR gives 1, so the result is "1小时前".
        long diff = System.currentTimeMillis() - ms;
        // A timestamp up to one minute ahead of now is not caught here and falls through to 刚刚.
        if (diff < -MINUTE || diff >= 30 * DAY) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
        }
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        if (diff < DAY) {
            return diff / HOUR + "小时前";
        }
        return diff / DAY + "天前";
    }

    public static String stampToDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }
}
