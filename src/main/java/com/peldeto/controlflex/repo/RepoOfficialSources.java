/*
 * Holds the two fixed URL prefixes for the built-in repository, one CDN and one raw, joined with a
 * version ref to make the default base URLs. It can also split a base URL back into its prefix and
 * ref.
 */
package com.peldeto.controlflex.repo;

public final class RepoOfficialSources {

    public static final String VERSION = "0.9.1";

    public static final String CDN_PREFIX = "https://cdn.jsdelivr.net/gh/example-org/example-repo@";

    public static final String RAW_PREFIX =
            "https://raw.githubusercontent.com/example-org/example-repo/refs/heads/";

    public static final String CDN_BASE_URL = CDN_PREFIX + VERSION;

    public static final String RAW_BASE_URL = RAW_PREFIX + VERSION;

    private RepoOfficialSources() {}

    /**
     * Gives the ref part only when it is a single non-empty segment: CDN_BASE_URL yields "0.9.1",
     * while CDN_BASE_URL + "/x" or an unknown URL yields null.
     */
    public static String refOf(String baseUrl) {
        String prefix = prefixOf(baseUrl);
        if (prefix == null) return null;
        String ref = baseUrl.substring(prefix.length());
        return (ref.isEmpty() || ref.contains("/")) ? null : ref;
    }

    public static String prefixOf(String baseUrl) {
        if (baseUrl == null) return null;
        for (String prefix : new String[] { CDN_PREFIX, RAW_PREFIX }) {
            // Length must be strictly greater, so a bare prefix with no ref does not match. The
            // match ignores case, and the CDN prefix is checked first.
            if (baseUrl.length() > prefix.length()
                    && baseUrl.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return prefix;
            }
        }
        return null;
    }
}
