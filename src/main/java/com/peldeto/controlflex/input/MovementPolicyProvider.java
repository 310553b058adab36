/*
 * Lets one source choose a movement policy for a connection, or decline with an empty result.
 */
package com.peldeto.controlflex.input;

import java.util.Optional;

public interface MovementPolicyProvider {
    Optional<MovementPolicy> resolve(MovementPolicyContext ctx);
}
