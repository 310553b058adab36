/*
 * NONE marks the no-connection identities built by ConnectionIdentity.
 */
package com.peldeto.controlflex.input;

/**
 * 服务器连接分类结果。
 */
public enum ConnectionKind {
    LOCAL,
    REMOTE,
    NONE
}
