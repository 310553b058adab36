package com.peldeto.controlflex.binding;

/** 输入相位。 */
public enum InputPhase {
    /** 游戏中。 */
    GAME,
    /** 覆盖层。 */
    OVERLAY,
    /** GUI 屏打开。 */
    GUI,
}
