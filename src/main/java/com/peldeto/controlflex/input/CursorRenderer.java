/*
 * Draws a virtual gamepad cursor over GUI screens and, when no screen is open, during the overlay
 * phase. The pixel-coordinate entry points convert the controller's position to GUI coordinates.
 * The main render method then passes a chain of gates: no screen outside the overlay phase,
 * soft-hiding by a radial stick, the on-screen keyboard or the screen menu, an inactive
 * controller, a screen that hides its cursor, and a system style in a focused window. Every stop
 * reports a reason through noteRender, which logs only when the reason changes. Otherwise
 * resolveState picks a CursorState, and the chosen CursorStyle supplies the texture, drawn scaled
 * and centred on the pointer.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuMask;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardSession;
import com.peldeto.controlflex.mixin.GuiGraphicsExtenderAccessor;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * 客户端游戏手柄虚拟光标渲染器。
 * 根据控制器状态、屏幕可见性及光标位置自动选择相应纹理，
 * 在当前贴图不可用时回退为简单色块。
 */
public class CursorRenderer {
    private static final int TEX_SIZE = 32;
    /**
     * Supplies the pointer position, style name, scale and activity flags; render also writes back
     * to it: suppression every frame, plus activation and system-cursor hiding when an overlay
     * radial owns the cursor.
     */
    private final CursorController cursorController;
    /** 上一帧记录的跳过原因；用于"仅在状态变化时记录一次"，避免每帧刷屏。 */
    private String lastSkipReason;

    public CursorRenderer(CursorController cursorController) {
        this.cursorController = cursorController;
    }

    /**
     * Debug：跳过原因有变化才记录（BUG_REPORTING）；null 表示本帧绘制或无需记录。
     */
    private void noteRender(String skipReason) {
        // Equal reasons, including two nulls, return here, so a reason repeated every frame is
        // logged once; a drawn frame stores null, so the same reason appearing again afterwards is
        // logged again.
        if (Objects.equals(skipReason, lastSkipReason)) return;
        lastSkipReason = skipReason;
        // The reason is stored even when bug reporting is off, so turning reporting on while the
        // reason persists logs nothing until the reason changes.
        if (skipReason == null || !ControlFlexLogger.isBugReporting()) return;
        ControlFlexLogger.logBugReport(
                "CursorRenderer: gamepad cursor NOT drawn: {} (controllerActive={}, style={})",
                skipReason, cursorController.isControllerActive(), cursorController.getCursorStyle());
    }

    /** 记录「自动绘制被暂缓」（屏幕 pose 变换）。 */
    public void noteAutoRenderSuppressed() {
        noteRender("autoRenderSuppressed (screen pose transform)");
    }

    /** 系统光标样式在未聚焦窗口时的回退样式——OS 光标归聚焦窗口所有，未聚焦期间系统样式按此画纹理。 */
    static final CursorStyle UNFOCUSED_FALLBACK_STYLE = CursorStyle.BEDROCK;

    /**
     * 已解析出样式则直接使用；系统样式（null）在窗口未聚焦且光标已初始化时回退为
     * {@link #UNFOCUSED_FALLBACK_STYLE}，否则返回 null（交给系统光标）。
     */
    static CursorStyle resolveRenderStyle(CursorStyle resolved, boolean windowActive, boolean cursorInitialized) {
        // An explicit style wins whether or not the window has focus.
        if (resolved != null) {
            return resolved;
        }
        // Example: the name "system" resolves to null; with the window unfocused and the cursor
        // initialized this returns BEDROCK, but with the window focused it returns null.
        if (!windowActive && cursorInitialized) {
            return UNFOCUSED_FALLBACK_STYLE;
        }
        return null;
    }

    /** 记录未聚焦回退的进入/退出边沿，只在状态变化时打一条明确日志（不每帧刷屏）。 */
    private boolean fallbackActive;

    private void logFallbackTransition(boolean active) {
        // Only edges act; entering the fallback logs one info line, and leaving it just clears the
        // flag without logging.
        if (active == fallbackActive) return;
        fallbackActive = active;
        if (active) {
            ControlFlexLogger.logInfo("[CursorRenderer] system style in an unfocused window: drawing the "
                    + UNFOCUSED_FALLBACK_STYLE.getName()
                    + " texture cursor (the OS cursor belongs to the focused window)");
        }
    }

    /**
     * 将光标控制器的屏幕像素坐标换算为 GUI 坐标后绘制。
     */
    public void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Example: a 480x270 GUI on a 1920x1080 screen maps the pixel position (960, 540) to (240,
        // 135).
        double guiW = mc.getWindow().getGuiScaledWidth();
        double guiH = mc.getWindow().getGuiScaledHeight();
        double screenW = mc.getWindow().getScreenWidth();
        double screenH = mc.getWindow().getScreenHeight();
        // 屏幕像素 → GUI 缩放坐标
        render(g, cursorController.getCurrentX() * guiW / screenW,
                cursorController.getCurrentY() * guiH / screenH);
    }

    public void render(GuiGraphicsExtractor g, double guiCx, double guiCy) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // 无屏幕时仅在叠层阶段绘制
        Screen screen = MCCompat.getScreen(mc);
        boolean overlayPhase = ControlFlex.isOverlayPhaseActive();
        // Without a screen, the cursor is drawn only while the overlay phase is active.
        if (screen == null && !overlayPhase) return;

        // 左右摇杆模式：有屏幕时取自 BindingMapper，叠层阶段由 OverlayStickResolver 解析
        ModCompatConfig.StickModeEntry left = null;
        ModCompatConfig.StickModeEntry right = null;
        BindingMapper mapper = ControlFlex.getBindingMapper();
        // If there is no screen or no stick mode controller, the entries stay null unless the
        // overlay phase applies; null entries count as non-radial in the helpers below.
        if (screen != null && mapper != null && mapper.getStickModeController() != null) {
            left = mapper.getStickModeController().getLeftStickMode();
            right = mapper.getStickModeController().getRightStickMode();
        } else if (overlayPhase) {
            OverlayStickResolver.OverlayStickModes modes = new OverlayStickResolver().resolve();
            left = modes.left();
            right = modes.right();
        }

        // 兼容配置可按屏幕类/叠层类覆盖光标样式名
        String compatStyle = ModCompatManager.getInstance()
                .resolveCursorStyle(screen != null ? screen.getClass().getName() : null,
                        ScreenHistory.getInstance().currentOverlayClass());
        // A compat style name for the current screen or overlay class overrides the controller's
        // own style.
        String styleName = compatStyle != null ? compatStyle : cursorController.getCursorStyle();
        boolean allRadialHidden = suppressAllRadial(left, right);
        // 屏幕菜单拦截光标且非鼠标悬停激活时隐藏虚拟光标
        boolean menuHidesCursor = ScreenMenuSession.blocksCursor() && !ScreenMenuSession.isMouseHoverActive();
        boolean hideCursor = suppressGamepadCursor(allRadialHidden, OnScreenKeyboardSession.blocksCursor(),
                menuHidesCursor);
        // This runs before any later gate, so the controller learns the current suppression state
        // and style name every frame, even on frames that end up not drawing.
        cursorController.setCursorSuppressed(hideCursor, styleName);
        if (hideCursor) {
            // A hidden cursor is logged only while the controller is active.
            if (cursorController.isControllerActive()) {
                noteRender("hideCursor (radial showCursor=false / OSK / screen-menu gamepad)");
            }
            return;
        }
        // 样式解析：未聚焦窗口中的系统样式回退为 UNFOCUSED_FALLBACK_STYLE 纹理
        CursorStyle resolvedStyle = CursorStyle.fromName(styleName);
        CursorStyle style = resolveRenderStyle(resolvedStyle, mc.isWindowActive(),
                cursorController.isCursorInitialized());
        // True only when the style came from the unfocused fallback rather than from the style
        // name itself.
        boolean unfocusedFallback = style != null && resolvedStyle == null;
        logFallbackTransition(unfocusedFallback);

        // Any one of the three conditions keeps drawing going. With all three false the frame
        // counts as not needing a log, so the reason is cleared rather than recorded.
        if (!cursorController.isControllerActive() && !overlayPhase && !unfocusedFallback) {
            noteRender(null); // 叠层(HUD)态 controllerActive 常为 false，但仍需绘制——勿早退
            return;
        }

        // 屏幕关闭了光标可见性时，虚拟光标也不画
        if (screen != null && !((ICursorVisible) screen).controlflex$isCursorVisible()) {
            // The cast above requires every Screen to implement ICursorVisible; the check runs
            // only when a screen exists.
            noteRender("screen cursorVisible=false");
            return;
        }

        // A null style here can only mean a system style in a focused window, because the
        // unfocused case was replaced with the fallback.
        if (style == null) {
            // 聚焦窗口中的系统样式：由系统光标显示
            noteRender("style=null (focused system style)");
            return;
        }

        // Clearing the reason lets the next skip be logged even if it matches the one before this
        // drawn frame.
        noteRender(null); // 走到这里 = 本帧要绘制虚拟光标
        // 叠层阶段由 radial 接管光标时：激活控制器并隐藏系统光标
        if (overlayPhase && overlayRadialOwnsCursor(left, right)) {
            cursorController.setControllerActive(true);
            cursorController.hideSystemCursor(mc, "overlay-radial-owns-cursor");
        }

        float cursorScale = cursorController.getCursorScale();
        // 传入的 guiCx/guiCy 已是 GUI 坐标
        int mouseX = (int) guiCx;
        int mouseY = (int) guiCy;
        // 屏幕菜单拦截光标时，改用其原始 GUI 指针位置
        if (ScreenMenuSession.blocksCursor()) {
            int[] pointer = ScreenMenuMask.rawGuiPos();
            mouseX = pointer[0];
            mouseY = pointer[1];
        }

        // The state is resolved at the final pointer position, so hover checks match where the
        // cursor is drawn.
        CursorState state = resolveState(mc, screen, g, mouseX, mouseY);
        Identifier texId = style.getTexture(state);

        // Translating before scaling keeps the pointer position unscaled, and the scale then grows
        // the texture about the pointer.
        Matrix3x2fStack pose = g.pose().pushMatrix();
        pose.translate(mouseX, mouseY);
        // 抬到新层，使光标盖在屏幕内容之上
        g.nextStratum();
        pose.scale(cursorScale, cursorScale);

        // 使用 blit 绘制纹理，try-catch 捕获纹理缺失导致的渲染失败
        int half = 16; // 纹理一半尺寸（缩放前）
        // Drawing the 32x32 texture from (-16, -16) centres it on the pointer; at scale 1.5 it
        // spans 48 GUI pixels.
        try {
            g.blit(RenderPipelines.GUI_TEXTURED, texId,
                    -half, -half, 0f, 0f, 32, 32, 32, 32);
        } catch (Exception e) {
            ControlFlexLogger.warn("[CursorRenderer] Texture missing for style '{}' state '{}', fallback circle",
                    style.getName(), state.name());
            pose.popMatrix();
            renderFallbackCircle(g, mouseX, mouseY, (int) (half * cursorScale));
            return;
        }
        // Each path pops the pushed matrix exactly once.
        pose.popMatrix();
    }

    /**
     * 虚拟光标叠加层渲染：光标已初始化且鼠标未被抓取时，按当前光标位置绘制。
     */
    public void renderOverlay(GuiGraphicsExtractor g) {
        // Nothing is drawn before the cursor has a position or while the mouse is grabbed.
        if (!cursorController.isCursorInitialized()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.mouseHandler.isMouseGrabbed()) return;
        double guiW = mc.getWindow().getGuiScaledWidth();
        double guiH = mc.getWindow().getGuiScaledHeight();
        double screenW = mc.getWindow().getScreenWidth();
        double screenH = mc.getWindow().getScreenHeight();
        // 屏幕像素 → GUI 缩放坐标
        render(g, cursorController.getCurrentX() * guiW / screenW,
                cursorController.getCurrentY() * guiH / screenH);
    }

    /** 依次按携带物品、MC 待设光标、悬停组件决定光标状态。 */
    CursorState resolveState(Minecraft mc, Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A carried item takes priority over every other state.
        if (mc.player != null && !mc.player.containerMenu.getCarried().isEmpty()) {
            return CursorState.GRABBING;
        }
        // The accessor reads the cursor the game requested for this frame. Null or ARROW means no
        // request, so the widget hit test decides.
        CursorType mcCursor = ((GuiGraphicsExtenderAccessor) g).controlflex$getPendingCursor();
        if (mcCursor != null && mcCursor != CursorTypes.ARROW) {
            return mapMcCursor(mcCursor);
        }
        // MC 光标未变时，用 findCursorState 按可交互性判形态：
        // 输入框 IBEAM / 可用组件 POINTER / 禁用组件 NOT_ALLOWED
        CursorState widgetState = findCursorState(screen, mouseX, mouseY);
        if (widgetState != CursorState.DEFAULT) return widgetState;
        return CursorState.DEFAULT;
    }

    /**
     * Each supported cursor type maps one to one to a state; any other type falls back to the
     * default arrow.
     */
    private static CursorState mapMcCursor(CursorType type) {
        if (type == CursorTypes.IBEAM) return CursorState.IBEAM;
        if (type == CursorTypes.POINTING_HAND) return CursorState.POINTER_HAND;
        if (type == CursorTypes.CROSSHAIR) return CursorState.CROSSHAIR;
        if (type == CursorTypes.NOT_ALLOWED) return CursorState.NOT_ALLOWED;
        // 其余类型没有对应纹理，回退箭头
        return CursorState.DEFAULT;
    }

    private CursorState findCursorState(GuiEventListener element, int mouseX, int mouseY) {
        // The hit test comes first, so a container that is not under the pointer is not searched
        // at all.
        if (element == null || !element.isMouseOver(mouseX, mouseY)) return CursorState.DEFAULT;

        // An inactive EditBox falls through to the widget checks below and so shows NOT_ALLOWED.
        if (element instanceof EditBox && ((EditBox) element).isActive()) {
            return CursorState.IBEAM;
        }
        if (element instanceof AbstractButton btn) {
            return btn.isActive() ? CursorState.POINTER_HAND : CursorState.NOT_ALLOWED;
        }
        if (element instanceof AbstractWidget widget) {
            return widget.isActive() ? CursorState.POINTER_HAND : CursorState.NOT_ALLOWED;
        }
        // The search is depth-first over children in their listed order, and the first non-default
        // result wins.
        if (element instanceof ContainerEventHandler container) {
            for (GuiEventListener child : container.children()) {
                CursorState result = findCursorState(child, mouseX, mouseY);
                if (result != CursorState.DEFAULT) {
                    return result;
                }
            }
        }
        return CursorState.DEFAULT;
    }

    /**
     * 软隐藏聚合：半环全隐藏、屏幕键盘显示中或屏幕菜单要求隐藏，任一成立即隐藏虚拟光标。
     */
    static boolean suppressGamepadCursor(boolean allRadialHidden, boolean softKeyboardVisible, boolean menuHidesCursor) {
        // Any single condition hides the cursor.
        return allRadialHidden || softKeyboardVisible || menuHidesCursor;
    }

    /**
     * 叠层阶段是否由 radial 接管光标：任一 RADIAL_PATH 半环 showCursor=true。
     * null mode 不算接管。
     */
    static boolean overlayRadialOwnsCursor(ModCompatConfig.StickModeEntry left,
                                           ModCompatConfig.StickModeEntry right) {
        // Because && binds tighter than ||, this is true when either side is a RADIAL_PATH entry
        // with showCursor set.
        return left != null && "RADIAL_PATH".equals(left.behavior) && left.showCursor
                || right != null && "RADIAL_PATH".equals(right.behavior) && right.showCursor;
    }

    /**
     * 存在 RADIAL_PATH 半环，且所有 RADIAL_PATH 半环都 showCursor=false 时返回 true。
     */
    static boolean suppressAllRadial(ModCompatConfig.StickModeEntry left,
                                     ModCompatConfig.StickModeEntry right) {
        // Example: left is RADIAL_PATH with showCursor false and right is null, so the result is
        // true; if left had showCursor true, it would be false; with no RADIAL_PATH entry it is
        // false.
        boolean leftRadial = left != null && "RADIAL_PATH".equals(left.behavior);
        boolean rightRadial = right != null && "RADIAL_PATH".equals(right.behavior);
        if (!leftRadial && !rightRadial) return false;
        return (!leftRadial || !left.showCursor)
                && (!rightRadial || !right.showCursor);
    }

    /** 纹理绘制失败时的回退：外框色块加中心点。 */
    private void renderFallbackCircle(GuiGraphicsExtractor g, int cx, int cy, int radius) {
        // A filled square of side 2 x radius centred on the pointer, then a 4x4 square at its
        // centre.
        g.fill(cx - radius, cy - radius, cx + radius, cy + radius, 0xCCFFD700);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFFB8860B);
    }
}
