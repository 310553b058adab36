/*
 * Classifies JAR or classpath entry names as LWJGL core content that the distributable JAR must
 * not contain. Null or empty names are never rejected.
 */
package com.peldeto.controlflex.packaging;

/**
 * 产物契约：可分发 JAR 不得将 LWJGL 核心层内联或重复嵌套进自身。
 */
public final class BundledJarHygiene {

    private BundledJarHygiene() {}

    /**
     * 当入口匹配禁止进入可分发包的「LWJGL 加载器/原生于类路径搬运」模式时返回 {@code true}。
     *
     * @param entryName JAR 或类路径 resource 的逻辑名（含文件夹前缀，反斜杠会归一化为 {@code /}）
     */
    public static boolean isForbiddenLwjglCoreEntry(String entryName) {
        if (entryName == null || entryName.isEmpty()) {
            return false;
        }
        // Windows separators are normalised first, so every prefix check below only needs to
        // handle forward slashes.
        final String path = entryName.replace('\\', '/');
        // glfw 与 util 包允许打入
        if (path.startsWith("org/lwjgl/glfw/") || path.startsWith("org/lwjgl/util/")) {
            return false;
        }
        if (path.startsWith("org/lwjgl/system/") || path.startsWith("org/lwjgl/opengl/")) {
            return true;
        }
        if (path.startsWith("org/lwjgl/")) {
            String suffix = path.substring("org/lwjgl/".length());
            // Only files sitting directly in org/lwjgl match here, e.g. org/lwjgl/Version.class.
            // Deeper packages that are not listed above pass.
            if (!suffix.contains("/")) {
                return true;
            }
        }
        // 嵌套目录下的 LWJGL 核心原生库
        final int lwjglDirectory = path.indexOf("/org/lwjgl/");
        if (lwjglDirectory >= 0) {
            String fileName = path.substring(lwjglDirectory + "/org/lwjgl/".length());
            if (!fileName.contains("/")) {
                // This branch only applies when org/lwjgl appears after some prefix. For example,
                // natives/org/lwjgl/liblwjgl.so is rejected, while natives/org/lwjgl/libglfw.so
                // and anything in a subfolder below it are allowed.
                return fileName.startsWith("liblwjgl") || fileName.equals("lwjgl.dll");
            }
        }
        return false;
    }
}
