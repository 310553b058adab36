/*
 * Turns a typed server address into a lowercase host and a port, using 25565 when no port is
 * given, and returns null for any input it rejects. Bracketed IPv6 forms go through a regex, and
 * other forms split on a single colon. display turns a ParsedAddress back into text.
 */
package com.peldeto.controlflex.input;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerAddressParser {

    public record ParsedAddress(String host, int port) {}

    private static final int DEFAULT_PORT = 25565;
    /**
     * Matches "[host]" or "[host]:port"; group 1 is the text between the brackets and group 2 the
     * optional digit-only port.
     */
    private static final Pattern BRACKETED = Pattern.compile("^\\[([^\\]]+)\\](?::(\\d+))?$");

    private ServerAddressParser() {}

    public static ParsedAddress parse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        int port = DEFAULT_PORT;
        String host;

        if (s.startsWith("[")) {
            Matcher m = BRACKETED.matcher(s);
            if (!m.matches()) return null;
            host = m.group(1);
            if (m.group(2) != null) {
                port = parsePort(m.group(2));
                if (port < 0) return null;
            }
        } else {
            int firstColon = s.indexOf(':');
            if (firstColon < 0) {
                host = s;
            } else if (s.indexOf(':', firstColon + 1) >= 0) {
                // More than one colon: treat as an unbracketed IPv6 literal without a port
                host = s;
            } else {
                String portPart = s.substring(firstColon + 1);
                // The digit check rejects a sign, as in "host:+80", which parseInt alone would
                // accept.
                if (portPart.isEmpty() || !portPart.chars().allMatch(Character::isDigit)) return null;
                port = parsePort(portPart);
                if (port < 0) return null;
                host = s.substring(0, firstColon);
            }
        }

        if (host.isEmpty()) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale; "Example.COM:25566"
        // gives host example.com and port 25566.
        host = host.toLowerCase(Locale.ROOT);
        return new ParsedAddress(host, port);
    }

    public static String display(ParsedAddress a) {
        // A host containing a colon is put back in brackets, so "::1" with port 25565 shows as
        // "[::1]:25565", which parse reads back to the same value.
        return a.host().contains(":") ? "[" + a.host() + "]:" + a.port() : a.host() + ":" + a.port();
    }

    private static int parsePort(String s) {
        try {
            int p = Integer.parseInt(s);
            // Returns -1 for text outside 1..65535 or too large for an int, such as "70000";
            // callers treat any negative result as rejection.
            return (p < 1 || p > 65535) ? -1 : p;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
