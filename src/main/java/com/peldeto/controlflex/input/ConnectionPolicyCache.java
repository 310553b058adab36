/*
 * Holds the movement policy for the current connection and recomputes it only when the connection
 * identity string changes. Each onClientTickStart snapshots the view and derives the identity and
 * kind through ConnectionIdentity. On a change it picks the local or remote setting, and a
 * whitelist hit turns a remote KEYBOARD_LIKE into ANALOG. Settings or whitelist edits are not seen
 * until the identity changes or invalidate is called.
 */
package com.peldeto.controlflex.input;

/** 连接移动策略缓存：tick 起点按连接身份变化重算，含白名单覆盖，可离线测试。 */
public final class ConnectionPolicyCache {
    /** 客户端/连接状态端口。 */
    public interface ConnectionView {
        boolean playerNull();

        boolean connectionNull();

        boolean hasSingleplayerServer();

        boolean isRealm();

        String serverName();

        String serverIp();

        boolean atMenuScreen();
    }

    /** 策略配置端口（local/remote）。 */
    public interface PolicySettings {
        MovementPolicy localPolicy();

        MovementPolicy remotePolicy();
    }

    /** 远端白名单命中判定端口。 */
    public interface WhitelistSource {
        /**
         * Arguments can be null: realms pass no host or port, and addresses pass no realm name.
         */
        boolean matches(String host, Integer port, String realmName);
    }

    private final ConnectionView view;
    private final PolicySettings settings;
    private final WhitelistSource whitelist;

    private String lastIdentity = null;      // null=尚未计算
    private ConnectionIdentity.Result current = null;
    /**
     * ANALOG is what get returns before the first recompute.
     */
    private MovementPolicy policy = MovementPolicy.ANALOG;
    private int recomputeCount = 0;      // 单测可见

    public ConnectionPolicyCache(ConnectionView view, PolicySettings settings, WhitelistSource whitelist) {
        this.view = view;
        this.settings = settings;
        this.whitelist = whitelist;
    }

    /**
     * tick 起点：身份变化（含首次）触发重算；{@link ConnectionIdentity#build} 返回 null 时跳过。
     */
    public void onClientTickStart() {
        ConnectionIdentity.Result r = ConnectionIdentity.build(snapshot());
        // A null build (multiplayer with no address) keeps the previous policy.
        if (r == null || r.identity().equals(lastIdentity)) return;
        recompute(r);
    }

    /** 立即按当前身份重算（不依赖下一次 tick 起点）。 */
    public void invalidate() {
        ConnectionIdentity.Result r = ConnectionIdentity.build(snapshot());
        // Recomputes even when the identity is unchanged, so recomputeCount still rises.
        if (r != null) recompute(r);
    }

    public MovementPolicy get() { return policy; }

    /** 当前连接身份（尚未计算时回退 "none"）。 */
    public ConnectionIdentity.Result currentResult() {
        // The fallback is built on each call and not stored.
        return current != null ? current : new ConnectionIdentity.Result("none", ConnectionKind.NONE, null, null, null);
    }

    public int recomputeCount() { return recomputeCount; }

    private ConnectionIdentity.Snapshot snapshot() {
        return new ConnectionIdentity.Snapshot(
                view.playerNull(), view.connectionNull(),
                view.hasSingleplayerServer(), view.isRealm(),
                view.serverName(), view.serverIp(), view.atMenuScreen());
    }

    private void recompute(ConnectionIdentity.Result r) {
        lastIdentity = r.identity();
        current = r;
        // NONE counts as local, so a "connecting" state uses localPolicy.
        MovementPolicy base = (r.kind() == ConnectionKind.REMOTE) ? settings.remotePolicy() : settings.localPolicy();
        // 白名单覆盖：仅 REMOTE + KEYBOARD_LIKE 时按已解析身份（host/port/realm）判命中，命中→ANALOG
        if (r.kind() == ConnectionKind.REMOTE && base == MovementPolicy.KEYBOARD_LIKE
                && whitelist.matches(r.host(), r.port(), r.realmName())) {
            policy = MovementPolicy.ANALOG;
        } else {
            policy = base;
        }
        recomputeCount++;
    }
}
