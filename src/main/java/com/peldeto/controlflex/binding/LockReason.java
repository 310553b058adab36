package com.peldeto.controlflex.binding;

/**
 * 绑定锁定原因。
 */
public enum LockReason {
    /** 相位持续同步锁。 */
    PHASE_PERSISTENT_SYNC,
    /** 硬编码锁。 */
    HARD_CODED,
}
