/*
 * Immutable carrier for a dispatched action's id; instances come only from of, which throws
 * NullPointerException on a null id.
 */
package com.peldeto.controlflex.compat;

import java.util.Objects;

/**
 * 与动作分发关联的物品抑制上下文，仅携带非空的 {@code actionId}。
 */
public final class ItemSuppressContext {

    public final String actionId;

    private ItemSuppressContext(String actionId) {
        this.actionId = Objects.requireNonNull(actionId, "actionId");
    }

    public static ItemSuppressContext of(String actionId) {
        return new ItemSuppressContext(actionId);
    }
}
