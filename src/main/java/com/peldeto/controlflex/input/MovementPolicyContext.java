/*
 * Connection details (kind, host, port, realm name) that movement policy providers decide from.
 */
package com.peldeto.controlflex.input;

public record MovementPolicyContext(
    ConnectionKind kind,
    String host,
    Integer port,
    String realmName
) {}
