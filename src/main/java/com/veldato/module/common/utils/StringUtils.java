/*
 * Converts an int to Chinese numerals. convert splits the number at the largest unit (亿, 万, 千, 百,
 * 十), and join handles each half recursively, inserting 零 where a lower place is skipped.
 */
package com.veldato.module.common.utils;

public class StringUtils {
    private static final String[] NUM = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    // 数字转中文数字，如 12 -> 十二，105 -> 一百零五
    public static String tohanzi(int n) {
        // Negates as a long because -Integer.MIN_VALUE overflows an int.
        return n < 0 ? "负" + convert(-(long) n, true) : convert(n, true);
    }

    private static String convert(long n, boolean top) {
        if (n >= 100000000L) {
            return join(n / 100000000L, "亿", n % 100000000L, 10000000L);
        }
        if (n >= 10000) {
            return join(n / 10000, "万", n % 10000, 1000);
        }
        if (n >= 1000) {
            return join(n / 1000, "千", n % 1000, 100);
        }
        if (n >= 100) {
            return join(n / 100, "百", n % 100, 10);
        }
        if (n >= 10) {
            // 开头的十几读作“十几”，其余位置读作“一十几”
            return (top && n < 20 ? "" : NUM[(int) (n / 10)]) + "十" + (n % 10 == 0 ? "" : NUM[(int) (n % 10)]);
        }
        return NUM[(int) n];
    }

    private static String join(long high, String unit, long low, long next) {
        String s = convert(high, true) + unit;
        if (low == 0) {
            return s;
        }
        // 零 is added when the remainder does not fill the next place. Example: 105 calls join(1,
        // "百", 5, 10); 5 is below 10, so the result is "一百零五". Likewise 10010 gives "一万零一十".
        return s + (low < next ? "零" : "") + convert(low, false);
    }
}
