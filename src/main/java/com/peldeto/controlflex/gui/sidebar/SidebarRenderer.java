/*
 * Draws the mapping editor's left sidebar and turns clicks and wheel scrolls over it into callback
 * events. The layout is a fixed top band (back button, then template selector) and a reserved
 * bottom band (logo, then controller status), with a clipped, scrollable category list between
 * them. The render code and the hit-test code compute their bounds from the same constants. A
 * render pass records hover flags and the current screen size in fields, and the click and wheel
 * handlers read that screen size. The category scroll offset is shared by rendering, clicking,
 * wheel scrolling and ensureCategoryVisible. Controller status merges SDL3 initialisation, the
 * selector's current gamepad identity and SDL3's enumerated pads through computeControllerStatus.
 */
package com.peldeto.controlflex.gui.sidebar;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateInfo;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.GuiTextureBlit;
import com.peldeto.controlflex.input.selection.GamepadIdentity;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.gamepadjni.Gamepad;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

/**
 * 侧边栏渲染器
 * <p>
 * 负责渲染映射编辑界面的左侧侧边栏，包含：
 * <ul>
 *   <li>返回按钮</li>
 *   <li>模板选择器</li>
 *   <li>分类列表</li>
 *   <li>底部 Logo 和控制器连接状态</li>
 * </ul>
 * </p>
 *
 */
public class SidebarRenderer {

    /** 分类名称（国际化键） */
    private static final String[] CATEGORY_NAMES = GuiHelper.CATEGORY_I18N_KEYS;

    /** 分类条目高度 */
    private static final int CATEGORY_ENTRY_HEIGHT = 20;
    /** 返回按钮顶部 Y 坐标 */
    private static final int HEADER_TOP = 4;
    /** 返回按钮区域高度 */
    private static final int HEADER_H = CATEGORY_ENTRY_HEIGHT;
    /** 返回按钮到内容区的间距 */
    private static final int HEADER_TO_CONTENT_GAP = 4;
    /** 模板选择器高度 */
    private static final int SELECTOR_AREA_HEIGHT = 16;
    /** 模板选择器与分类列表之间的间距 */
    private static final int SIDEBAR_TOP_PADDING = 6;
    /** 分类列表顶部 Y 坐标（顶部布局总高度） */
    private static final int SIDEBAR_TOP_HEIGHT = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP + SELECTOR_AREA_HEIGHT + SIDEBAR_TOP_PADDING;
    /** 底部 Logo + 控制器状态区域的预留高度 */
    private static final int SIDEBAR_BOTTOM_HEIGHT = 70;

    // ==================== 返回按钮 ====================
    /** 返回按钮尺寸 */
    private static final int BACK_BTN_SIZE = 12;
    /** 返回按钮左边距 */
    private static final int BACK_BTN_MARGIN = 4;

    // ==================== Logo 尺寸 ====================
    /** Logo 纹理资源 */
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("controlflex", "textures/gui/logo.png");
    /** Logo 渲染宽度（等比例缩放后） */
    private static final int LOGO_RENDER_WIDTH = 120;
    /** Logo 渲染高度（等比例缩放后） */
    private static final int LOGO_RENDER_HEIGHT = 28;

    /** 侧边栏宽度 */
    private int listWidth = 130;
    /** 当前选中的分类索引 */
    private int selectedCategory = 0;
    /** 分类列表滚动偏移 */
    private int categoryScrollOffset = 0;
    /** 分类列表最大滚动偏移 */
    private int categoryMaxScrollOffset = 0;

    /** 返回按钮悬停状态 */
    private boolean backButtonHovered = false;
    /** 模板选择器悬停状态 */
    private boolean templateSelectorHovered = false;

    /** 控制器名称跑马灯 tick 计数器（与渲染帧同步驱动） */
    private long marqueeTick = 0;

    /** 屏幕宽度 */
    private int screenWidth;
    /** 屏幕高度 */
    private int screenHeight;
    /** UI 缩放倍数 */
    private float uiScale = 1.0f;

    /** 回调接口 */
    private final SidebarCallback callback;

    /**
     * 侧边栏回调接口
     */
    public interface SidebarCallback {
        /**
         * 返回按钮点击回调
         */
        void onBackClicked();

        /**
         * 分类选中回调
         *
         * @param category 分类索引
         */
        void onCategorySelected(int category);

        /**
         * 模板切换回调
         *
         * @param next true 为下一个模板，false 为上一个
         */
        void onTemplateSwitch(boolean next);

        /**
         * 获取屏幕宽度
         *
         * @return 屏幕宽度
         */
        int getScreenWidth();

        /**
         * 获取屏幕高度
         *
         * @return 屏幕高度
         */
        int getScreenHeight();
    }

    /**
     * 创建侧边栏渲染器
     *
     * @param callback 回调接口
     */
    public SidebarRenderer(SidebarCallback callback) {
        // Stored without a null check; a null callback throws NullPointerException at the first
        // back, template or category event.
        this.callback = callback;
    }

    /**
     * 设置 UI 缩放倍数
     *
     * @param scale 缩放倍数
     */
    public void setUiScale(float scale) {
        this.uiScale = scale;
    }

    /**
     * 设置侧边栏宽度
     *
     * @param width 宽度（像素）
     */
    public void setListWidth(int width) {
        // The width bounds the hit areas of the template selector and category list and centres
        // the logo and status text, so a change applies from the next render or click.
        this.listWidth = width;
    }

    /**
     * 获取侧边栏宽度
     *
     * @return 宽度（像素）
     */
    public int getListWidth() {
        return listWidth;
    }

    /**
     * 设置选中的分类
     *
     * @param category 分类索引
     */
    public void setSelectedCategory(int category) {
        // No range check is made: an index outside the category array leaves no row highlighted
        // until a click in handleCategoryListClick overwrites it.
        this.selectedCategory = category;
    }

    /**
     * 初始化布局
     * <p>
     * 计算分类列表的最大滚动偏移，在窗口尺寸变化时重新调用。
     * </p>
     *
     * @param screenWidth  屏幕宽度
     * @param screenHeight 屏幕高度
     */
    public void init(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // SIDEBAR_TOP_HEIGHT is 4 + 20 + 4 + 16 + 6 = 50. For a screen height of 240, the list
        // band runs from 50 to 170 (120 px), so eight entries (160 px) would give a maximum scroll
        // of 40.
        int categoryTop = SIDEBAR_TOP_HEIGHT;
        int categoryBottom = screenHeight - SIDEBAR_BOTTOM_HEIGHT;
        int categoryAreaH = categoryBottom - categoryTop;
        int totalCategoryH = CATEGORY_NAMES.length * CATEGORY_ENTRY_HEIGHT;
        this.categoryMaxScrollOffset = Math.max(0, totalCategoryH - categoryAreaH);
        // After a resize that makes the band taller, the old offset could lie past the new end, so
        // it is pulled back to the new maximum.
        if (this.categoryScrollOffset > this.categoryMaxScrollOffset) {
            this.categoryScrollOffset = this.categoryMaxScrollOffset;
        }
    }

    /**
     * 渲染侧边栏
     *
     * @param g            GUI 图形上下文
     * @param mouseX       鼠标 X 坐标
     * @param mouseY       鼠标 Y 坐标
     * @param screenWidth  屏幕宽度
     * @param screenHeight 屏幕高度
     */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                    int screenWidth, int screenHeight) {
        // The size is refreshed every frame, so the click and wheel handlers, which test against
        // screenHeight, see the latest height even if init was not called after a resize.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Each of these calls also updates hover state as a side effect. The category list clips
        // itself with a scissor, so the header and selector drawn afterwards are not overdrawn by
        // scrolled rows.
        renderCategoryList(g, mouseX, mouseY);
        renderBackButton(g, mouseX, mouseY);
        renderTemplateSelector(g, mouseX, mouseY);

        // 底部品牌 Logo（置于控制器状态之上）
        int logoX = (listWidth - LOGO_RENDER_WIDTH) / 2;
        int logoY = screenHeight - SIDEBAR_BOTTOM_HEIGHT + 2;
        GuiTextureBlit.blitRegion(g, LOGO, logoX, logoY,
                LOGO_RENDER_WIDTH, LOGO_RENDER_HEIGHT,
                0, 0, LOGO_RENDER_WIDTH, LOGO_RENDER_HEIGHT,
                LOGO_RENDER_WIDTH, LOGO_RENDER_HEIGHT);

        renderControllerStatus(g, screenHeight);
    }

    /**
     * 渲染返回按钮（sidebar 顶部的箭头 + 标题）
     *
     * @param g      GUI 图形上下文
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     */
    private void renderBackButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The title is centred in the 20 px header, and the 12 px button box is centred on the
        // text's midline. For example, with a line height of 9: textY = 4 + 11 / 2 = 9, ay = 9 + 4
        // - 1 = 12, btnY = 12 - 6 = 6. The box therefore spans x 4..16 and y 6..18.
        // handleBackButtonClick repeats this arithmetic and must stay in step with it.
        Font font = Minecraft.getInstance().font;
        int btnX = BACK_BTN_MARGIN;
        int textY = HEADER_TOP + (HEADER_H - font.lineHeight) / 2;
        int ay = textY + font.lineHeight / 2 - 1;
        int btnY = ay - BACK_BTN_SIZE / 2;

        backButtonHovered = mouseX >= btnX && mouseX < btnX + BACK_BTN_SIZE
                && mouseY >= btnY && mouseY < btnY + BACK_BTN_SIZE;
        if (backButtonHovered) {
            // The translucent highlight extends 2 px beyond the hit box on every side.
            g.fill(btnX - 2, btnY - 2, btnX + BACK_BTN_SIZE + 2, btnY + BACK_BTN_SIZE + 2, 0x40FFFFFF);
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        int color = backButtonHovered ? 0xFF55AAFF : 0xFFCCCCCC;
        int arrowX = btnX + 2;
        int arrowY = btnY + BACK_BTN_SIZE / 2;

        // A 1 px tall shaft runs 8 px right from arrowX. The loop then adds single pixels stepping
        // up-right and down-right for i = 1..3, which forms a left-pointing chevron with its tip
        // at arrowX.
        g.fill(arrowX, arrowY, arrowX + BACK_BTN_SIZE - 4, arrowY + 1, color);
        g.fill(arrowX, arrowY, arrowX + 1, arrowY + 1, color);

        for (int i = 1; i <= 3; i++) {
            g.fill(arrowX + i, arrowY - i, arrowX + i + 1, arrowY - i + 1, color);
            g.fill(arrowX + i, arrowY + i, arrowX + i + 1, arrowY + i + 1, color);
        }

        // The title starts 4 px right of the button box.
        g.text(font, I18n.get("controlflex.title"), btnX + BACK_BTN_SIZE + 4, textY, 0xFFDDDDDD);
    }

    /**
     * 检查返回按钮是否被悬停
     *
     * @return true 表示悬停中
     */
    public boolean isBackButtonHovered() {
        return backButtonHovered;
    }

    /**
     * 处理返回按钮点击
     *
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     * @return true 表示点击了按钮
     */
    public boolean handleBackButtonClick(double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int btnX = BACK_BTN_MARGIN;
        // The geometry is recomputed here instead of reading backButtonHovered, so a click is
        // judged from the current font and does not depend on an earlier render. As with the other
        // hit tests, the lower bounds are inclusive and the upper bounds exclusive.
        int ay = HEADER_TOP + (HEADER_H - font.lineHeight) / 2 + font.lineHeight / 2 - 1;
        int btnY = ay - BACK_BTN_SIZE / 2;
        if (mouseX >= btnX && mouseX < btnX + BACK_BTN_SIZE
                && mouseY >= btnY && mouseY < btnY + BACK_BTN_SIZE) {
            callback.onBackClicked();
            return true;
        }
        return false;
    }

    /**
     * 渲染模板选择器
     *
     * @param g     GUI 图形上下文
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     */
    private void renderTemplateSelector(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        TemplateManager tm = ControlFlex.getTemplateManager();
        // When no manager or no current template exists, nothing is drawn and
        // templateSelectorHovered keeps its previous value.
        if (tm == null) return;
        TemplateInfo current = tm.getCurrentTemplateInfo();
        if (current == null) return;

        // The selector band begins at 4 + 20 + 4 = 28 and ends at 44. handleTemplateSelectorClick
        // tests the same rows across the full sidebar width.
        int selectorY = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
        int selectorH = SELECTOR_AREA_HEIGHT;

        templateSelectorHovered = mouseX >= 0 && mouseX < listWidth
                && mouseY >= selectorY && mouseY < selectorY + selectorH;
        int bgColor = templateSelectorHovered ? 0x90333344 : 0x80222233;
        g.fill(0, selectorY, listWidth, selectorY + selectorH, bgColor);
        if (templateSelectorHovered) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        // A fixed 8 px glyph height is used here instead of font.lineHeight: (16 - 8) / 2 = 4, so
        // text is drawn at y 32.
        int textY = selectorY + (selectorH - 8) / 2;
        List<TemplateInfo> templates = tm.getAvailableTemplates();
        boolean hasMultiple = templates.size() > 1;
        // The arrows only brighten when the pointer is over the selector and more than one
        // template exists; otherwise they stay grey.
        int arrowColor = templateSelectorHovered && hasMultiple ? 0xFFCCCCCC : 0xFF666666;
        g.text(Minecraft.getInstance().font, "\u25C0", BACK_BTN_MARGIN, textY, arrowColor);
        // The right arrow's x is derived from the width: 130 - 12 = 118.
        g.text(Minecraft.getInstance().font, "\u25B6", listWidth - 12, textY, arrowColor);

        String displayText = current.getDisplayString();
        int nameX = BACK_BTN_MARGIN + 10;
        // The name slot starts at 14 and leaves 14 px on each side, so it is 102 px at width 130.
        // An overlong name is cut to 2 px less than the slot, gets ".." appended, and is
        // re-measured so the centring uses the final width.
        int nameMaxW = listWidth - (BACK_BTN_MARGIN + 10) * 2;
        int nameW = Minecraft.getInstance().font.width(displayText);
        if (nameW > nameMaxW) {
            displayText = Minecraft.getInstance().font.plainSubstrByWidth(displayText, nameMaxW - 2) + "..";
            nameW = Minecraft.getInstance().font.width(displayText);
        }
        int nameStartX = nameX + (nameMaxW - nameW) / 2;
        int nameColor = templateSelectorHovered ? 0xFF55AAFF : 0xFFCCCCCC;
        g.text(Minecraft.getInstance().font, displayText, nameStartX, textY, nameColor);
    }

    /**
     * 处理模板选择器点击
     *
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     * @param button 鼠标按键
     * @return true 表示点击了选择器
     */
    public boolean handleTemplateSelectorClick(double mouseX, double mouseY, int button) {
        int selectorY = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
        int selectorH = SELECTOR_AREA_HEIGHT;
        if (mouseX >= 0 && mouseX < listWidth
                && mouseY >= selectorY && mouseY < selectorY + selectorH) {
            // A button value of 3 steps to the previous template, and every other value steps to
            // the next. The template count is not checked here, so a switch with a single template
            // is left to the callback.
            if (button == 3) {
                callback.onTemplateSwitch(false);
            } else {
                callback.onTemplateSwitch(true);
            }
            return true;
        }
        return false;
    }

    /**
     * 渲染分类列表
     *
     * @param g     GUI 图形上下文
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     */
    private void renderCategoryList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int categoryTop = SIDEBAR_TOP_HEIGHT;
        int categoryBottom = screenHeight - SIDEBAR_BOTTOM_HEIGHT;

        // The scissor clips rows that are only partly inside the band. The skip test below drops
        // rows that lie wholly outside it. Row i's top is 50 + 20 * i - offset, so with an offset
        // of 40, row 2 begins exactly at the band top.
        g.enableScissor(0, categoryTop, listWidth, categoryBottom);
        for (int i = 0; i < CATEGORY_NAMES.length; i++) {
            int entryTop = categoryTop + i * CATEGORY_ENTRY_HEIGHT - categoryScrollOffset;
            int entryBottom = entryTop + CATEGORY_ENTRY_HEIGHT;
            if (entryBottom < categoryTop || entryTop > categoryBottom) continue;

            boolean selected = (i == selectedCategory);
            boolean hovered = mouseX >= 0 && mouseX < listWidth
                && mouseY >= entryTop && mouseY < entryBottom;
            if (selected) {
                g.fill(0, entryTop, listWidth, entryBottom, 0xFF222244);
                g.fill(0, entryTop, 2, entryBottom, 0xFF55AAFF);
            } else if (hovered) {
                g.fill(0, entryTop, listWidth, entryBottom, 0x40FFFFFF);
                g.requestCursor(CursorTypes.POINTING_HAND);
            }

            String name = CATEGORY_NAMES[i];
            // Names beginning with "controlflex." are treated as translation keys; anything else
            // is drawn as it is.
            String displayName = name.startsWith("controlflex.") ? I18n.get(name) : name;
            int color = selected ? 0xFF55AAFF : (hovered ? 0xFFCCCCCC : 0xFF999999);
            // The selected row's text moves left from x 10 to 6, next to the 2 px accent bar drawn
            // above.
            g.text(Minecraft.getInstance().font, displayName, selected ? 6 : 10, entryTop + 7, color);
        }
        g.disableScissor();
    }

    /**
     * 处理分类列表点击
     *
     * @param mouseX 鼠标 X 坐标
     * @param mouseY 鼠标 Y 坐标
     * @param button 鼠标按键
     * @return true 表示点击了分类
     */
    public boolean handleCategoryListClick(double mouseX, double mouseY, int button) {
        // A category is selected only by a click with button value 1 inside the list band. Until
        // screenHeight is set by init or a render it is 0, so the lower bound becomes -70 and
        // every click is rejected.
        if (mouseX < 0 || mouseX >= listWidth) return false;
        if (mouseY < SIDEBAR_TOP_HEIGHT || mouseY >= screenHeight - SIDEBAR_BOTTOM_HEIGHT) return false;
        if (button != 1) return false;

        // Screen y is mapped to list y. For example, y 95 with an offset of 20 gives 95 - 50 + 20
        // = 65, which is index 3. Because mouseY >= 50 here, adjustedY is non-negative and integer
        // division equals floor. Empty space below the last entry yields an index past the array
        // and returns false.
        int adjustedY = (int) mouseY - SIDEBAR_TOP_HEIGHT + categoryScrollOffset;
        int clickedIndex = adjustedY / CATEGORY_ENTRY_HEIGHT;
        if (clickedIndex >= 0 && clickedIndex < CATEGORY_NAMES.length) {
            selectedCategory = clickedIndex;
            callback.onCategorySelected(clickedIndex);
            return true;
        }
        return false;
    }

    /**
     * {@link #computeControllerStatus} 的计算结果：传达给渲染层的状态键名、名称与连接标志。
     *
     * @param i18nKey        状态文案的 {@link net.minecraft.client.resources.language.I18n} 键名
     * @param controllerName 控制器名称（无则为 {@code null}）
     * @param connected      是否已连接（决定文字颜色：绿/红）
     */
    record ControllerStatus(String i18nKey, String controllerName, boolean connected) {}

    /**
     * 纯函数：将「设备选择器当前身份」与「是否存在任一已连接手柄」映射为展示状态。
     *
     * <p>优先级：{@code current} 存在时以其 {@code isConnected()} 为准（即使已被拔出，也如实
     * 显示"未连接"）；否则退到 {@code anyLiveConnected} 判定，为真时展示"已连接"但无名；
     * 两者都不满足才是"未连接"。</p>
     */
    static ControllerStatus computeControllerStatus(Optional<GamepadIdentity> current,
                                                    boolean anyLiveConnected) {
        // The three cases work out as follows. A present but unplugged identity gives disconnected
        // with its name. An absent identity with a live pad gives connected with no name. An
        // absent identity with no live pad gives disconnected with no name.
        if (current.isPresent()) {
            GamepadIdentity id = current.get();
            return new ControllerStatus(
                    id.isConnected() ? "controlflex.status.connected" : "controlflex.status.disconnected",
                    id.name(), id.isConnected());
        }
        return anyLiveConnected
                ? new ControllerStatus("controlflex.status.connected", null, true)
                : new ControllerStatus("controlflex.status.disconnected", null, false);
    }

    /**
     * 渲染底部控制器状态（SDL3 是否初始化、连接状态、控制器名称）
     *
     * @param g            GUI 图形上下文
     * @param screenHeight 屏幕高度
     */
    private void renderControllerStatus(GuiGraphicsExtractor g, int screenHeight) {
        // The status line sits 28 + 4 px below the band top, which is screenHeight - 38; a name
        // line goes 12 px lower, at screenHeight - 26.
        int statusY = screenHeight - SIDEBAR_BOTTOM_HEIGHT + LOGO_RENDER_HEIGHT + 4;
        int textY = statusY;
        String statusText;
        String controllerName = null;
        int textColor;

        // Without SDL3, only a red "not available" message is drawn, and no name is shown.
        if (!ControlFlex.isSDL3Initialized()) {
            statusText = I18n.get("controlflex.status.sdl3_na");
            textColor = 0xFFFF5555;
        } else {
            // 名称优先取自设备选择器的当前身份
            GamepadSelector selector = ControlFlex.getGamepadSelector();
            Optional<GamepadIdentity> current = selector != null
                    ? selector.getCurrent() : Optional.empty();
            // 选择器为空时，退到 SDL3 是否已枚举到任一已连接手柄
            SDL3Manager mgr = SDL3Manager.getInstance();
            // The && operator skips the gamepad scan whenever the selector already has a current
            // identity.
            boolean anyLiveConnected = current.isEmpty()
                    && mgr.getAllGamepads().stream().anyMatch(Gamepad::isConnected);
            ControllerStatus status = computeControllerStatus(current, anyLiveConnected);
            statusText = I18n.get(status.i18nKey());
            textColor = status.connected() ? 0xFF55FF55 : 0xFFFF5555;
            // 已选设备 → 名称来自选择器身份；未选设备但 SDL3 已枚举到物理手柄 → 退到 SDL3 名。两者皆空才不显示。
            controllerName = current.map(GamepadIdentity::name)
                    .orElseGet(() -> status.connected() ? mgr.getGamepadName(0) : null);
        }

        Minecraft mc = Minecraft.getInstance();
        // The status text is centred within the sidebar width.
        int textX = (listWidth - mc.font.width(statusText)) / 2;
        g.text(mc.font, statusText, textX, textY, textColor);

        // 名称独占一行，避免与状态文字在窄栏内挤在一起
        if (controllerName != null && !controllerName.isEmpty()) {
            int nameY = textY + 12;
            int nameWidth = listWidth;
            int nameX = 0;
            int nameTextWidth = mc.font.width(controllerName);

            if (nameTextWidth <= nameWidth) {
                // 宽度足够：居中静态显示
                int cx = nameX + (nameWidth - nameTextWidth) / 2;
                g.text(mc.font, controllerName, cx, nameY, textColor);
            } else {
                // 超长：跑马灯滚动（tick 与渲染帧同步）
                // 循环节长度 = 文本宽 + 间隔，保证文本首尾衔接无多余空白
                marqueeTick++;
                int scrollSpeed = 1; // px/frame
                int gap = 40;
                int totalWidth = nameTextWidth + gap;
                int offset = (int) (marqueeTick * scrollSpeed) % totalWidth;
                // The clip covers the full sidebar width and a 14 px strip around the name line,
                // so the scrolling copies never spill into neighbouring areas.
                g.enableScissor(nameX, nameY - 2, nameX + nameWidth, nameY + 12);
                int drawX = nameX - offset;
                g.text(mc.font, controllerName, drawX, nameY, textColor);
                g.text(mc.font, controllerName, drawX + totalWidth, nameY, textColor);
                g.disableScissor();
            }
        } else {
            marqueeTick = 0;
        }
    }

    /**
     * 处理鼠标滚轮事件
     *
     * @param mouseX  鼠标 X 坐标
     * @param mouseY  鼠标 Y 坐标
     * @param delta   滚动量（正值向上，负值向下）
     * @return true 表示事件已被处理
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Wheel events count only inside the list band. Each unit of delta moves 20 px (one row),
        // truncated toward zero: a delta of 1 lowers the offset by 20, and 0.5 lowers it by 10.
        // When the list fits, false is returned so the event can go to other handlers.
        if (mouseX < 0 || mouseX >= listWidth) return false;
        if (mouseY < SIDEBAR_TOP_HEIGHT || mouseY >= screenHeight - SIDEBAR_BOTTOM_HEIGHT) return false;

        if (categoryMaxScrollOffset > 0) {
            int newScroll = categoryScrollOffset - (int) (delta * CATEGORY_ENTRY_HEIGHT);
            categoryScrollOffset = Math.max(0, Math.min(categoryMaxScrollOffset, newScroll));
            return true;
        }
        return false;
    }

    /**
     * 确保指定分类可见
     *
     * @param categoryIndex 分类索引
     */
    public void ensureCategoryVisible(int categoryIndex) {
        // Indices outside the category array are ignored. The maximum offset is recomputed because
        // this may run before init. Here a negative band height is clamped to 0.
        if (categoryIndex < 0 || categoryIndex >= CATEGORY_NAMES.length) return;

        int categoryTop = SIDEBAR_TOP_HEIGHT;
        int categoryBottom = screenHeight - SIDEBAR_BOTTOM_HEIGHT;
        int categoryAreaH = Math.max(0, categoryBottom - categoryTop);
        int totalCategoryH = CATEGORY_NAMES.length * CATEGORY_ENTRY_HEIGHT;
        this.categoryMaxScrollOffset = Math.max(0, totalCategoryH - categoryAreaH);

        // The offset scrolls by the least amount that brings the row into view. Example: a band of
        // 120, an offset of 0 and index 6 give rowTop 120 and rowBottom 140 > 120, so the offset
        // becomes 20. A row already in view leaves the offset unchanged.
        int rowTop = categoryIndex * CATEGORY_ENTRY_HEIGHT;
        int rowBottom = rowTop + CATEGORY_ENTRY_HEIGHT;
        if (rowTop < categoryScrollOffset) {
            categoryScrollOffset = rowTop;
        } else if (rowBottom > categoryScrollOffset + categoryAreaH) {
            categoryScrollOffset = rowBottom - categoryAreaH;
        }
        categoryScrollOffset = Math.max(0, Math.min(categoryMaxScrollOffset, categoryScrollOffset));
    }

    /**
     * 获取侧边栏顶部布局高度
     *
     * @return 顶部高度（像素）
     */
    public static int getSidebarTopHeight() {
        // This exposes the same top-band constant that the hit tests in this class use.
        return SIDEBAR_TOP_HEIGHT;
    }

    /**
     * 获取侧边栏底部预留高度
     *
     * @return 底部高度（像素）
     */
    public static int getSidebarBottomHeight() {
        // This exposes the reserved logo-and-status height, which is also subtracted from
        // screenHeight to find the bottom of the list band.
        return SIDEBAR_BOTTOM_HEIGHT;
    }
}
