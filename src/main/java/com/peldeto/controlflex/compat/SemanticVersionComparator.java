/*
 * Orders version strings by parsing both with one pattern, comparing the numeric core part by part
 * through compareNumbers and compareDigits, and only on a tie comparing pre-release tags through
 * comparePreRelease. equals, lessThan and lessThanOrEqual only test the sign of compare, and
 * isValid uses the same pattern, so it predicts which branch compare will take. No state is kept
 * beyond the compiled pattern, so every method can be called from anywhere.
 */
package com.peldeto.controlflex.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语义化版本比较（供 {@link ModCompatConfig} 的版本区间与 repo 的 config_version 排序使用）。
 *
 * <p>A version is dot-separated numbers, an optional {@code -pre.release} part and an optional
 * {@code +build} part, e.g. {@code 1.2.3-beta.1+mc1.21}. Numbers compare numerically, so 1.10.0
 * is after 1.2.0; missing numbers count as 0, so 1.2 equals 1.2.0. A pre-release sorts before its
 * release, and the build part is ignored. Strings that are not valid versions sort before every
 * valid one and compare among themselves as plain text.
 */
public final class SemanticVersionComparator {

    /**
     * Group 1 captures the numeric core and group 2 the pre-release tag; the build part is matched
     * but not captured, which is why it never affects order, and matches() needs the whole trimmed
     * string to fit.
     */
    private static final Pattern VERSION =
            Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

    private SemanticVersionComparator() {}

    public static boolean isValid(String version) {
        return version != null && VERSION.matcher(version.trim()).matches();
    }

    /**
     * Neither argument may be null, because trim() is called on both before any check, unlike
     * isValid.
     */
    public static int compare(String a, String b) {
        Matcher ma = VERSION.matcher(a.trim());
        Matcher mb = VERSION.matcher(b.trim());
        boolean va = ma.matches();
        boolean vb = mb.matches();
        if (!va || !vb) {
            // Exactly one side is invalid here and the valid one is greater, e.g. compare("1.0",
            // "latest") returns 1.
            if (va != vb) return va ? 1 : -1;
            return a.trim().compareTo(b.trim());
        }
        int c = compareNumbers(ma.group(1).split("\\."), mb.group(1).split("\\."));
        if (c != 0) return c;
        String preA = ma.group(2);
        String preB = mb.group(2);
        if (preA == null || preB == null) {
            // 无预发布标记的版本排在带标记的之后
            return preA == null ? (preB == null ? 0 : 1) : -1;
        }
        return comparePreRelease(preA.split("\\."), preB.split("\\."));
    }

    public static boolean equals(String a, String b) {
        return compare(a, b) == 0;
    }

    public static boolean lessThan(String a, String b) {
        return compare(a, b) < 0;
    }

    public static boolean lessThanOrEqual(String a, String b) {
        return compare(a, b) <= 0;
    }

    private static int compareNumbers(String[] a, String[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part is padded with "0", so "1.2" against "1.2.0" compares 1 with 1, 2
            // with 2, then 0 with 0, and returns 0.
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c = compareDigits(x, y);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Compares digit strings of any length numerically. */
    private static int compareDigits(String x, String y) {
        x = stripZeros(x);
        y = stripZeros(y);
        // Once leading zeros are gone, a longer digit string is the larger number, so "10" beats
        // "9" without parsing, and parts too large for int or long still compare.
        if (x.length() != y.length()) return Integer.compare(x.length(), y.length());
        return x.compareTo(y);
    }

    private static String stripZeros(String s) {
        // The loop stops one short of the end, so an all-zero part like "000" keeps a single "0"
        // instead of becoming empty.
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0') i++;
        return s.substring(i);
    }

    /** Numeric parts compare numerically and sort before text parts; a shorter prefix sorts first. */
    private static int comparePreRelease(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean na = isDigits(a[i]);
            boolean nb = isDigits(b[i]);
            int c;
            if (na && nb) c = compareDigits(a[i], b[i]);
            else if (na != nb) c = na ? -1 : 1;
            else c = a[i].compareTo(b[i]);
            if (c != 0) return c;
        }
        // When every shared identifier ties, more identifiers sort later, so "beta" comes before
        // "beta.1".
        return Integer.compare(a.length, b.length);
    }

    private static boolean isDigits(String s) {
        // Empty identifiers, which split yields from input like "1.0-a..b", count as text rather
        // than numbers.
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        return true;
    }
}
