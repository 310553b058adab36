/*
 * Holds the support and discussion URLs, picks donation links by the client's selected language,
 * and opens links in the system browser after minimizing the game window. The static yieldPhase is
 * shared state between `open` and `tick`: `yieldToBrowser` arms it only when the game is
 * fullscreen. `tick` must then run each frame, moving it through `nextYieldPhase` from
 * waiting-to-leave to waiting-to-return once the window is iconified or unfocused, and back to
 * idle when it is visible and focused again. That last step re-enables fullscreen. A windowed open
 * leaves the phase idle, so `tick` returns at once.
 */
package com.peldeto.controlflex.gui.support;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.Blaze3D;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

public final class SupportLinks {
    public static final String PATREON = "https://patreon.example/creator";
    public static final String KOFI = "https://kofi.example/creator";
    public static final String IFDIAN = "https://ifdian.example/creator";
    public static final String DISCORD = "https://chat.example/invite";
    public static final String GITHUB_DISCUSSION = "https://code.example/project/discussions";

    static final int YIELD_IDLE = 0;
    static final int YIELD_WAITING_LEAVE = 1;
    static final int YIELD_WAITING_RETURN = 2;

    private static int yieldPhase = YIELD_IDLE;

    private SupportLinks() {
    }

    public static boolean isSimplifiedChineseLocale() {
        return isSimplifiedChineseLocale(selectedLanguage());
    }

    static boolean isSimplifiedChineseLocale(String lang) {
        // Case-insensitive match on the first five characters, so "zh_CN" and "ZH_cn_x" match,
        // while a shorter string such as "zh" or the "" from selectedLanguage fails and falls back
        // to the non-Chinese links.
        return lang != null && lang.regionMatches(true, 0, "zh_cn", 0, 5);
    }

    public static String supportMeUrl() {
        return supportMeUrl(selectedLanguage());
    }

    static String supportMeUrl(String lang) {
        return isSimplifiedChineseLocale(lang) ? IFDIAN : KOFI;
    }

    /**
     * Returns two URLs in order of preference, with the language's primary choice first.
     */
    static String[] donationUrls(String lang) {
        return isSimplifiedChineseLocale(lang)
                ? new String[] { IFDIAN, KOFI }
                : new String[] { KOFI, PATREON };
    }

    /**
     * Returns "" rather than null when there is no client, language manager or selected language,
     * so callers never see null.
     */
    private static String selectedLanguage() {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.getLanguageManager() == null) {
            return "";
        }
        String lang = mc.getLanguageManager().getSelected();
        return lang == null ? "" : lang;
    }

    public static boolean isOpenable(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim();
        return trimmed.startsWith("http://") || trimmed.startsWith("https://");
    }

    /**
     * Minimizes the client window to the desktop, then opens the URL in the default browser.
     * Call {@link #tick()} every frame while the game is running to restore fullscreen when the player returns.
     */
    public static void open(String url) {
        if (!isOpenable(url)) {
            ControlFlexLogger.logWarning("[SupportMe] ignored non-http url: " + url);
            return;
        }
        String trimmed = url.trim();
        try {
            // The window is minimized before the browser opens. Failures from parsing or opening
            // the URI are logged, not thrown.
            yieldToBrowser();
            Blaze3D.openUri(Util.parseAndValidateUntrustedUri(trimmed));
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[SupportMe] failed to open: " + trimmed + " — " + e);
        }
    }

    public static void yieldToBrowser() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        try {
            // Only the fullscreen case arms the restore. The option is cleared too, so the saved
            // setting matches the now windowed state.
            if (isFullscreen(mc)) {
                yieldPhase = YIELD_WAITING_LEAVE;
                setFullscreen(mc, false);
                mc.options.fullscreen().set(false);
            }
            iconify(mc);
            // The iconify is repeated later through the client's task queue, in addition to the
            // immediate call above.
            mc.execute(() -> iconify(mc));
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[SupportMe] failed to minimize window — " + e);
        }
    }

    /** Call each frame; restores fullscreen once the window was left and the player comes back to it. */
    public static void tick() {
        if (yieldPhase == YIELD_IDLE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        long handle = MCCompat.getWindowHandle(mc);
        // A zero handle counts as not iconified, so only focus can advance the phase then.
        boolean iconified = handle != 0L && GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0;
        boolean focused = mc.isWindowActive();
        int next = nextYieldPhase(yieldPhase, iconified, focused);
        // Fullscreen is restored only on the waiting-to-return to idle transition, once per yield.
        if (yieldPhase == YIELD_WAITING_RETURN && next == YIELD_IDLE) {
            restoreFullscreen(mc);
        }
        yieldPhase = next;
    }

    /**
     * Trace: phase 1 with iconified = true gives 2; phase 2 with iconified = false and focused =
     * true gives 0; phase 2 unfocused stays 2; phase 0 always stays 0.
     */
    static int nextYieldPhase(int phase, boolean iconified, boolean focused) {
        if (phase == YIELD_WAITING_LEAVE && (iconified || !focused)) {
            return YIELD_WAITING_RETURN;
        }
        if (phase == YIELD_WAITING_RETURN && !iconified && focused) {
            return YIELD_IDLE;
        }
        return phase;
    }

    private static void restoreFullscreen(Minecraft mc) {
        try {
            // Skips the restore when fullscreen is already on again, for example if the player
            // re-enabled it.
            if (mc.getWindow() == null || isFullscreen(mc)) {
                return;
            }
            setFullscreen(mc, true);
            mc.options.fullscreen().set(true);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[SupportMe] failed to restore fullscreen — " + e);
        }
    }

    private static void iconify(Minecraft mc) {
        if (mc.getWindow() == null) {
            return;
        }
        long handle = MCCompat.getWindowHandle(mc);
        if (handle != 0L) {
            GLFW.glfwIconifyWindow(handle);
        }
    }

    private static boolean isFullscreen(Minecraft mc) {
        // Either the option or the window's exclusive-fullscreen state is enough to count as
        // fullscreen.
        return Boolean.TRUE.equals(mc.options.fullscreen().get()) || mc.getWindow().isExclusiveFullscreen();
    }

    private static void setFullscreen(Minecraft mc, boolean fullscreen) {
        mc.getWindow().setFullscreen(fullscreen);
        // The window state is set first and then applied through updateFullscreenIfChanged.
        mc.getWindow().updateFullscreenIfChanged();
    }
}
