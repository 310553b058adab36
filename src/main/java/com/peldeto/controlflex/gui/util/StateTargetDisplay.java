package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.compat.StateType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves a state-rule target value (block/item/entity id, or a {@code class:} target) to a
 * human-readable name purely for UI <em>display</em>. The stored value stays the raw id string.
 */
public final class StateTargetDisplay {
    private StateTargetDisplay() {}

    /**
     * Returns a display name for {@code target}; falls back to the raw value when it can't be
     * resolved (e.g. an id that isn't registered on this client).
     */
    public static String name(String target, StateType type) {
        if (target == null || target.isEmpty()) return "";
        if (target.startsWith("class:")) {
            // A class target shows only its simple name, e.g. "class:a.b.Foo" gives "Foo"; a name
            // without dots is returned whole.
            String fqn = target.substring("class:".length());
            int dot = fqn.lastIndexOf('.');
            return dot >= 0 ? fqn.substring(dot + 1) : fqn;
        }
        String raw = target;
        String kind = "";
        int prefix = raw.indexOf(':');
        // Only "block:" and "entity:" prefixes are stripped; other namespaces such as "minecraft:"
        // stay part of the id.
        if (prefix > 0) {
            String head = raw.substring(0, prefix);
            if ("block".equals(head) || "entity".equals(head)) {
                kind = head;
                raw = raw.substring(prefix + 1);
            }
        }
        Identifier id = Identifier.tryParse(raw);
        if (id == null) return target;
        // Driving targets always resolve as entities; aiming targets resolve as entities only with
        // the "entity:" prefix.
        if (type == StateType.DRIVING || (type == StateType.AIMING && "entity".equals(kind))) {
            return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .map(entity -> entity.getDescription().getString())
                .orElse(target);
        }
        if (type == StateType.AIMING && "block".equals(kind)) {
            // A block name is read from its item form's hover name.
            return BuiltInRegistries.BLOCK.getOptional(id)
                .map(block -> new ItemStack(block.asItem()).getHoverName().getString())
                .orElse(target);
        }
        // Everything else resolves as an item; if the id isn't registered, the raw target string
        // is returned.
        return BuiltInRegistries.ITEM.getOptional(id)
            .map(item -> new ItemStack(item).getHoverName().getString())
            .orElse(target);
    }
}
