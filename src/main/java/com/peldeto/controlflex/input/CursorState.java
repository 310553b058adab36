package com.peldeto.controlflex.input;

/**
 * 光标状态枚举，由 CursorRenderer 根据当前光标悬停上下文推断，用于选择对应纹理。
 */
public enum CursorState {
    /** 光标上携带物品 */
    GRABBING,
    /** 文本输入框 */
    IBEAM,
    /** Button / Widget 可点击 */
    POINTER_HAND,
    /** 按钮/组件不可交互 */
    NOT_ALLOWED,
    /** 十字准星 */
    CROSSHAIR,
    /** 默认状态 */
    DEFAULT
}
