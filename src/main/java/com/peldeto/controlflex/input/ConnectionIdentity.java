package com.peldeto.controlflex.input;

/**
 * 连接身份（addr / realm），纯静态、无副作用，供 {@link ConnectionPolicyCache} 使用。
 *
 * <ul>
 *   <li>无连接且在菜单 → {@code none}；无连接且非菜单 → {@code connecting}</li>
 *   <li>单机 → {@code local}（先于 realm/IP 判定）</li>
 *   <li>Realm → {@code realm:<name>} + REMOTE</li>
 *   <li>普通多人 → {@code addr:<display>} + 分类出 LOCAL/REMOTE；无服务器地址 → null</li>
 * </ul>
 */
public final class ConnectionIdentity {
    private ConnectionIdentity() {}

    /**
     * 客户端/连接状态快照输入（可构造，便于纯单测）。
     */
    public record Snapshot(
            boolean playerNull,
            boolean connectionNull,
            boolean hasSingleplayerServer,
            boolean isRealm,
            String serverName,
            String serverIp,
            boolean atMenuScreen
    ) {
    }

    /**
     * 构造结果：identity 主键 + 分类 kind + 解析元数据（供白名单匹配等下游复用，免重复 host 解析）。
     */
    public record Result(String identity, ConnectionKind kind, String host, Integer port, String realmName) {
    }

    /**
     * 构造连接身份 + 分类；无服务器地址时返回 null（调用方跳过）。
     */
    public static Result build(Snapshot snap) {
        // 无连接：菜单为 none；非菜单为 connecting
        if (snap.playerNull() && snap.connectionNull()) {
            // Both cases use kind NONE but different identities, so leaving the menu still
            // triggers a recompute.
            return snap.atMenuScreen() ? new Result("none", ConnectionKind.NONE, null, null, null) : new Result("connecting", ConnectionKind.NONE, null, null, null);
        }

        // 单机：先于 realm/IP
        if (snap.hasSingleplayerServer()) {
            // Singleplayer wins even if the realm flag or an IP is also set.
            return new Result("local", ConnectionKind.LOCAL, null, null, null);
        }

        // Realm：按服务器名构造身份
        if (snap.isRealm()) {
            String name = snap.serverName() == null ? "" : snap.serverName().trim();
            // A blank realm name gives identity "realm:" and a null realmName, so the whitelist
            // gets no name.
            return new Result("realm:" + name, ConnectionKind.REMOTE, null, null, name.isEmpty() ? null : name);
        }

        // 普通多人：解析地址得到用于分类的 host
        String ip = snap.serverIp();
        if (ip == null || ip.trim().isEmpty()) {
            // Null is not a result. The cache keeps its previous identity and policy.
            return null; // 无身份不污染缓存
        }
        ServerAddressParser.ParsedAddress a = ServerAddressParser.parse(ip);
        if (a == null) {
            // An unparsable address still gets a stable identity from the trimmed text and fails
            // closed as REMOTE.
            return new Result("addr:" + ip.trim(), ConnectionKind.REMOTE, null, null, null); // 不可解析 → Remote
        }
        // Both flags are false here because singleplayer and realm already returned.
        ConnectionKind kind = ConnectionClassifier.classify(false, false, a.host());
        return new Result("addr:" + ServerAddressParser.display(a), kind, a.host(), a.port(), null);
    }
}
