/*
 * Adds a sprite icon button to the controls screen that opens the mod's settings screen and sits
 * beside a chosen row of the options list. Each time a ControlsScreen initialises, earlier
 * SpriteIconButtons are cleared from the screen's lists, a position is computed from
 * ControlsScreenIconConfig, and the new button goes to the sink. A click handler registered by the
 * constructor runs before normal dispatch and presses the icon itself when the click lands on it.
 * onScreenResized recomputes the position of an existing icon, and row heights come from the
 * options list read by reflection.
 */
package com.peldeto.controlflex.gui;

import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.ControlsScreenIconConfig;
import com.peldeto.controlflex.gui.widget.SpriteIconButton;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.IScreenEvents;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.network.chat.Component;

/** 将设置入口图标注入到 ControlsScreen 中。 */
public class ControlsScreenInjector implements IScreenEvents.ScreenInitListener {
    private static final int BUTTON_SIZE = 20;
    private static final int ENTRY_CONTENT_INSET = 2;
    private static final int GAP_PX = 4;
    /**
     * With a screen width of 400, the left column starts at 200 - 155 = 45.
     */
    private static final int LEFT_COL_X_OFFSET = -155;  // 150 按钮的左列 X 坐标
    /**
     * With a screen width of 400, the right column starts at 200 + 5 = 205 and ends at 355.
     */
    private static final int RIGHT_COL_X_OFFSET = 5;     // 150 按钮的右列 X 坐标
    private static final int COL_BUTTON_WIDTH = 150;

    /**
     * Stays null when the lookup fails, which makes getOptionsList return null.
     */
    private static Field OPTIONS_SUB_SCREEN_LIST_FIELD;

    static {
        try {
            // OptionsSubScreen 的 list 字段（只在父类 OptionsSubScreen 声明）
            // 跨 MC 版本字段名可能改变；反射失败时 getOptionsList 返回 null，位置退回到基于屏幕高度的近似值
            OPTIONS_SUB_SCREEN_LIST_FIELD = OptionsSubScreen.class.getDeclaredField("list");
            OPTIONS_SUB_SCREEN_LIST_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            ControlFlexLogger.logWarning("Failed to reflect OptionsSubScreen.list: " + e.getMessage());
        }
    }

    public ControlsScreenInjector() {
        // Each instance registers its own handler, so the same screen click is checked once per
        // instance created.
        Services.SCREEN.registerScreenMouseClickHandler(ControlsScreenInjector::handlePreDispatchClick);
    }

    @Override
    public void onInit(Screen screen, IScreenEvents.ScreenWidgetSink sink) {
        if (!(screen instanceof ControlsScreen)) {
            return;
        }

        // 移除旧的图标按钮，避免重复
        removeExistingIconButtons(screen);

        ControlFlexLogger.logInfo("ControlsScreen detected, adding controller icon button");

        ControlsScreenIconConfig placement = ControlsScreenIconConfig.load();
        int[] position = computeIconPosition(screen, placement);

        SpriteIconButton controllerButton = new SpriteIconButton(
                position[0],
                position[1],
                BUTTON_SIZE,
                Component.translatable("screen.controlflex.settings"),
                ControlFlexGuiSprites.CONTROLLER_SETTINGS,
                () -> MCCompat.setScreen(Minecraft.getInstance(), SettingsScreen.create(screen))
        );

        sink.addWidget(controllerButton);
    }

    private static boolean handlePreDispatchClick(Screen screen, double mouseX, double mouseY, int button) {
        if (!isLeftClick(button) || !(screen instanceof ControlsScreen)) {
            return false;
        }

        SpriteIconButton icon = findIconButton(screen);
        if (icon == null) {
            return false;
        }

        if (!icon.isMouseOver(mouseX, mouseY)) {
            return false;
        }

        // The icon is pressed here directly, and returning true reports the click as handled to
        // whoever called the handler.
        icon.pressWithFeedback();
        return true;
    }

    static boolean isLeftClick(int button) {
        return button == 1;
    }

    private static SpriteIconButton findIconButton(Screen screen) {
        for (var child : screen.children()) {
            // Returns the first SpriteIconButton in children, whatever its position or purpose.
            if (child instanceof SpriteIconButton iconButton) {
                return iconButton;
            }
        }
        return null;
    }

    /** 屏幕尺寸变化后同步按钮位置。 */
    public static void onScreenResized(Screen screen) {
        if (!(screen instanceof ControlsScreen)) {
            return;
        }
        SpriteIconButton icon = findIconButton(screen);
        if (icon == null) {
            return;
        }
        // The config is loaded again here, so the icon follows any placement change made since
        // init.
        int[] position = computeIconPosition(screen, ControlsScreenIconConfig.load());
        icon.setX(position[0]);
        icon.setY(position[1]);
    }

    private static OptionsList getOptionsList(Screen screen) {
        if (OPTIONS_SUB_SCREEN_LIST_FIELD == null) {
            return null;
        }
        if (!(screen instanceof OptionsSubScreen)) {
            return null;
        }
        try {
            // Reads the list from the given screen instance; a null field value also comes back as
            // null.
            return (OptionsList) OPTIONS_SUB_SCREEN_LIST_FIELD.get(screen);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** 重建前从三个容器中清理旧的 SpriteIconButton，避免双图标残留。 */
    private static void removeExistingIconButtons(Screen screen) {
        List<GuiEventListener> children = MixinBridges.getScreenChildren(screen);
        // A null list from the bridge is skipped instead of failing.
        if (children != null) {
            children.removeIf(w -> w instanceof SpriteIconButton);
        }
        List<Renderable> renderables = MixinBridges.getScreenRenderables(screen);
        if (renderables != null) {
            renderables.removeIf(w -> w instanceof SpriteIconButton);
        }
        List<NarratableEntry> narratables = MixinBridges.getScreenNarratables(screen);
        if (narratables != null) {
            narratables.removeIf(w -> w instanceof SpriteIconButton);
        }
    }

    /** 计算 [iconX, iconY]。anchorRow 是 1 基（#1，#2…），运行时转 0 基索引。 */
    private static int[] computeIconPosition(Screen screen, ControlsScreenIconConfig placement) {
        int leftColX = screen.width / 2 + LEFT_COL_X_OFFSET;
        int rightColX = screen.width / 2 + RIGHT_COL_X_OFFSET;
        // An anchorRow of 3 gives index 2; an anchorRow of 0 or less gives index 0.
        int rowIndex = Math.max(0, placement.getAnchorRow() - 1);

        int iconY;
        OptionsList list = getOptionsList(screen);
        if (list == null || list.children().isEmpty()) {
            // list 不可用时的 Y 近似值
            iconY = screen.height / 6 - 12;
        } else {
            // If anchorRow is 3 but the list has only two entries, the clamped row is 1, the last
            // one.
            int clampedRow = Math.min(rowIndex, list.children().size() - 1);
            // The inset of 2 moves the icon down from the row top to the entry's content.
            iconY = list.getRowTop(clampedRow) + ENTRY_CONTENT_INSET;
        }

        int iconX;
        if (placement.getSide() == ControlsScreenIconConfig.AnchorSide.LEFT) {
            // With a width of 400 this gives 45 - 20 - 4 = 21, leaving a 4 px gap before the left
            // column.
            iconX = leftColX - BUTTON_SIZE - GAP_PX;
        } else {
            // With a width of 400 this gives 205 + 150 + 4 = 359, just right of the right column's
            // end at 355.
            iconX = rightColX + COL_BUTTON_WIDTH + GAP_PX;
        }

        return new int[]{iconX, iconY};
    }
}
