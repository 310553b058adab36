package com.peldeto.controlflex.gui.panel.filter;

/**
 * 原始行生成缓存管理。
 * <p>{@link #invalidateGeneration()} 返回当前 seq，外部用来判 stale。</p>
 */
public final class BindingPanelCache {
    /**
     * Monotonic counter; cached rows built at an older value are stale.
     */
    private static int invalidateSeq = 0;

    private BindingPanelCache() {
    }

    /** 使 raw rows 缓存失效。 */
    public static void invalidateAllRawRows() {
        invalidateSeq++;
    }

    public static int invalidateGeneration() {
        return invalidateSeq;
    }
}
