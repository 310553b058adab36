/*
 * Chooses a movement policy by asking each provider in list order and returning the first present
 * answer, or ANALOG when every provider declines.
 */
package com.peldeto.controlflex.input;

import java.util.List;
import java.util.Optional;

/** Providers listed in priority order; first match wins; ANALOG is the fallback. */
public final class MovementPolicyResolver {
    private final List<MovementPolicyProvider> providers;

    public MovementPolicyResolver(List<MovementPolicyProvider> providers) {
        // Copied, so later changes to the caller's list cannot reorder or add providers.
        this.providers = List.copyOf(providers);
    }

    public MovementPolicy resolve(MovementPolicyContext ctx) {
        for (MovementPolicyProvider p : providers) {
            Optional<MovementPolicy> out = p.resolve(ctx);
            if (out.isPresent()) return out.get();
        }
        return MovementPolicy.ANALOG;
    }
}
