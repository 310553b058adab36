/*
 * Matches whole strings against patterns whose only wildcard is the star. Each star pattern is
 * compiled to a regex once and cached by its text in a concurrent map.
 */
package com.peldeto.controlflex.compat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 通配模式：只有 {@code *} 是通配符（匹配任意长度，含空），其余字符按原样比较，且须整串匹配。
 * A pattern without {@code *} therefore matches only the identical text.
 */
public final class GlobPatterns {

    private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<>();

    private GlobPatterns() {}

    public static boolean matches(String pattern, String text) {
        if (pattern == null || text == null) return false;
        // Star-free patterns skip the regex work and the cache.
        if (pattern.indexOf('*') < 0) return pattern.equals(text);
        return CACHE.computeIfAbsent(pattern, GlobPatterns::compile).matcher(text).matches();
    }

    public static Pattern compile(String glob) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        // Literal runs between stars are quoted and each star becomes .*, so "a*b*" gives
        // \Qa\E.*\Qb\E.*.
        for (int star = glob.indexOf('*'); star >= 0; star = glob.indexOf('*', start)) {
            if (star > start) regex.append(Pattern.quote(glob.substring(start, star)));
            regex.append(".*");
            start = star + 1;
        }
        if (start < glob.length()) regex.append(Pattern.quote(glob.substring(start)));
        // DOTALL lets a star span line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
