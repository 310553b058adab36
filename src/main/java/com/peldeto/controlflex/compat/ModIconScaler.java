/*
 * Resizes square, row-major pixel arrays by nearest-neighbour sampling; GPU_SIZE is the icon size
 * the catalog uploads.
 */
package com.peldeto.controlflex.compat;

public final class ModIconScaler {
    public static final int GPU_SIZE = 32;

    private ModIconScaler() {}

    public static boolean acceptSquare(int width, int height) {
        return width > 0 && width == height;
    }

    public static int[] downscale(int[] src, int srcW, int srcH, int dstSize) {
        if (!acceptSquare(srcW, srcH) || dstSize <= 0) {
            throw new IllegalArgumentException("square src and dstSize>0 required");
        }
        if (src == null || src.length != srcW * srcH) {
            throw new IllegalArgumentException("src length");
        }
        if (srcW == dstSize) {
            // A copy, so the caller always owns a separate array.
            return src.clone();
        }
        int[] dst = new int[dstSize * dstSize];
        for (int y = 0; y < dstSize; y++) {
            // Floor sampling: scaling 64 down to 32 reads source rows and columns 0, 2, 4 and so
            // on.
            int srcY = (y * srcH) / dstSize;
            for (int x = 0; x < dstSize; x++) {
                int srcX = (x * srcW) / dstSize;
                dst[y * dstSize + x] = src[srcY * srcW + srcX];
            }
        }
        return dst;
    }
}
