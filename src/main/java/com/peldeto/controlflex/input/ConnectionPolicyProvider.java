/*
 * Serves the cache's current policy as a MovementPolicyProvider, ignoring the context and wrapping
 * whatever policy the cache last computed.
 */
package com.peldeto.controlflex.input;

import java.util.Optional;

/**
 * 基于连接的策略 Provider：从 {@link ConnectionPolicyCache} 读取当前连接的策略（local/remote 配置 + 白名单覆盖）。
 */
public final class ConnectionPolicyProvider implements MovementPolicyProvider {
    private final ConnectionPolicyCache cache;

    public ConnectionPolicyProvider(ConnectionPolicyCache cache) {
        this.cache = cache;
    }

    @Override
    public Optional<MovementPolicy> resolve(MovementPolicyContext context) {
        return Optional.of(cache.get());
    }
}
