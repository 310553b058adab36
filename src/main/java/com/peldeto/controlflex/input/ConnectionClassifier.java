/*
 * Sorts a connection into LOCAL or REMOTE from flags and a host string, defaulting to REMOTE
 * whenever the input cannot be read. Singleplayer is checked first, then Realms. After that the
 * host is checked against localhost and .local names, then IPv6 forms (any host containing a
 * colon), then dotted IPv4 loopback, private and link-local ranges.
 */
package com.peldeto.controlflex.input;

import java.util.Locale;

/**
 * 服务器连接分类（LAN fail-closed，纯静态）：
 * 单机→LOCAL；Realm→REMOTE；多人→按 host 判断 LAN/回环，未知一律 REMOTE（fail-closed）。
 */
public final class ConnectionClassifier {
    private ConnectionClassifier() {}

    /**
     * @param hasSingleplayerServer 单机 IntegratedServer 在跑
     * @param isRealm               Realm 连接
     * @param host                  bare host；保守判定，未知一律 REMOTE
     */
    public static ConnectionKind classify(boolean hasSingleplayerServer, boolean isRealm, String host) {
        if (hasSingleplayerServer) return ConnectionKind.LOCAL;
        if (isRealm) return ConnectionKind.REMOTE; // Realm 一律 Remote
        if (host == null) return ConnectionKind.REMOTE;

        String h = host.toLowerCase(Locale.ROOT);
        // The host is lowercased first, so LOCALHOST and Printer.LOCAL match too; the .local test
        // is purely by name.
        if ("localhost".equals(h) || h.endsWith(".local")) return ConnectionKind.LOCAL;

        // IPv6：回环、链路本地与 ULA 为 LOCAL，其余 REMOTE
        if (h.contains(":")) return classifyIpv6(h);

        // IPv4（回环/私网/链路本地）
        return classifyIpv4(h);
    }

    private static ConnectionKind classifyIpv4(String h) {
        // The -1 limit keeps empty trailing parts, so "10.0.0." splits into four parts, fails to
        // parse the empty one and is REMOTE.
        String[] parts = h.split("\\.", -1);
        if (parts.length != 4) return ConnectionKind.REMOTE;
        int[] b = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(parts[i]);
                if (v < 0 || v > 255) return ConnectionKind.REMOTE;
                b[i] = v;
            }
        } catch (NumberFormatException e) {
            return ConnectionKind.REMOTE;
        }
        if (b[0] == 127) return ConnectionKind.LOCAL;            // 127.0.0.0/8
        if (b[0] == 10) return ConnectionKind.LOCAL;             // 10.0.0.0/8
        if (b[0] == 172 && b[1] >= 16 && b[1] <= 31) return ConnectionKind.LOCAL; // 172.16.0.0/12
        if (b[0] == 192 && b[1] == 168) return ConnectionKind.LOCAL; // 192.168.0.0/16
        if (b[0] == 169 && b[1] == 254) return ConnectionKind.LOCAL; // 169.254.0.0/16
        // 其余（含外网/0.0.0.0 等）保守 REMOTE
        return ConnectionKind.REMOTE;
    }

    /** IPv6：::1 回环、::ffff: v4-mapped 委托 v4、fe80::/10 链路本地、fc00::/7 ULA 为 LOCAL；其余 REMOTE。 */
    private static ConnectionKind classifyIpv6(String h) {
        if ("::1".equals(h)) return ConnectionKind.LOCAL;
        if (h.startsWith("::ffff:")) return classifyIpv4(h.substring("::ffff:".length()));
        // 取第一组十六进制
        int colon = h.indexOf(':');
        String first = colon < 0 ? h : h.substring(0, colon);
        if (first.isEmpty() || first.length() > 4) return ConnectionKind.REMOTE;
        int v;
        try {
            v = Integer.parseInt(first, 16);
        } catch (NumberFormatException e) {
            return ConnectionKind.REMOTE;
        }
        // fe80::/10：fe80–febf → LOCAL
        if (v >= 0xfe80 && v <= 0xfebf) return ConnectionKind.LOCAL;
        // fc00::/7：fc00–fdff → LOCAL
        if (v >= 0xfc00 && v <= 0xfdff) return ConnectionKind.LOCAL;
        return ConnectionKind.REMOTE;
    }
}
