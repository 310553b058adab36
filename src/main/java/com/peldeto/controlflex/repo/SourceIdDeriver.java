package com.peldeto.controlflex.repo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Derives short source ids from raw source URLs with a deterministic URL-derived scheme:
 *
 * <ul>
 *   <li>{@code cdn.jsdelivr.net/gh/A/B/...} → {@code A@cdn.jsdelivr.net} — taken from the
 *       <em>first</em> segment after {@code /gh/} only. Later segments are ignored.
 *   <li>any other URL → {@code <first-segment-after-host>@<host>}.
 *   <li>URL with no path (host only or {@code /}) → {@code <host>}.
 *   <li>URL without a host or that cannot be parsed → {@code invalid}.
 *   <li>Collisions get a numeric suffix: first source wins the bare id, later sources get
 *       {@code <id>-N} (1-indexed). e.g. two {@code A@example.com} → {@code A@example.com},
 *       {@code A@example.com-1}.
 * </ul>
 *
 * <p>All segments are lowercased for stability.
 */
public final class SourceIdDeriver {

    private SourceIdDeriver() {}

    /**
     * Derive ids aligned 1-to-1 with {@code baseUrls}. Order matters: earlier sources win
     * the bare id, later collisions get {@code -1}, {@code -2}, ….
     */
    public static List<String> deriveIds(List<String> baseUrls) {
        List<String> raw = new ArrayList<>(baseUrls.size());
        for (String url : baseUrls) {
            raw.add(deriveRawId(url));
        }
        // Counting by raw id gives the suffix: the third "a@h" has count 3, so it becomes "a@h-2".
        Map<String, Integer> seen = new HashMap<>(); // raw id → occurrence count
        List<String> out = new ArrayList<>(baseUrls.size());
        for (String id : raw) {
            int count = seen.merge(id, 1, Integer::sum);
            // A suffixed id is not re-checked, so a raw id that already ends in "-1" can equal a
            // generated one.
            out.add(count == 1 ? id : id + "-" + (count - 1));
        }
        return out;
    }

    /** Pure transform of a single URL, without collision suffixes. */
    static String deriveRawId(String baseUrl) {
        try {
            // The URL is trimmed before parsing; a null baseUrl throws NullPointerException
            // instead of returning "invalid".
            URI uri = new URI(baseUrl.trim());
            String host = uri.getHost();
            // Strings without a scheme, such as "example.com/a", parse with no host and map to
            // "invalid".
            if (host == null) return "invalid";
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            if (path == null || path.isEmpty() || "/".equals(path)) {
                return host;
            }
            // Split into non-empty segments, drop any leading empty (path begins with '/').
            List<String> segs = new ArrayList<>();
            // Repeated or trailing slashes give empty pieces, which are dropped, so "/a//b/"
            // yields [a, b].
            for (String s : path.split("/")) {
                if (!s.isEmpty()) segs.add(s.toLowerCase(Locale.ROOT));
            }
            if (segs.isEmpty()) return host;
            // jsdelivr gh form: take the first segment after /gh/, ignoring any further segments.
            if ("cdn.jsdelivr.net".equals(host) && "gh".equals(segs.get(0)) && segs.size() >= 2) {
                return segs.get(1) + "@" + host;
            }
            return segs.get(0) + "@" + host;
        } catch (URISyntaxException e) {
            return "invalid";
        }
    }
}
