/*
 * A fixed table that translates action ids to Minecraft key identifier strings, filled once in a
 * static initializer and read only through getMcKey. Several actions share one key: drop and
 * drop_stack use q, attack, inv_select and inv_quick_move use left mouse, zoom and save_toolbar
 * use c, and sys_pause and gui_back use escape. Because of this, the table cannot be inverted to a
 * unique action. Actions without a fixed key map to key.keyboard.unknown, the same string returned
 * for ids missing from the table, so a caller cannot tell the two cases apart.
 */
package com.peldeto.controlflex.binding;

import java.util.LinkedHashMap;
import java.util.Map;

/** ControlFlex ActionId → Minecraft 原生按键 ID 映射表 */
public final class McKeyMapping {

    /**
     * Static lookup only; no instances.
     */
    private McKeyMapping() {}

    /**
     * Private and written only during class initialization, so after loading it is only ever read.
     */
    private static final Map<String, String> ACTION_TO_MC_KEY = new LinkedHashMap<>();

    static {
        // ===== 移动 / 战斗 / 互动 =====
        ACTION_TO_MC_KEY.put("move_forward", "key.keyboard.w");
        ACTION_TO_MC_KEY.put("move_backward", "key.keyboard.s");
        ACTION_TO_MC_KEY.put("move_left", "key.keyboard.a");
        ACTION_TO_MC_KEY.put("move_right", "key.keyboard.d");
        ACTION_TO_MC_KEY.put("jump", "key.keyboard.space");
        ACTION_TO_MC_KEY.put("sneak", "key.keyboard.left.shift");
        ACTION_TO_MC_KEY.put("sprint", "key.keyboard.left.control");
        ACTION_TO_MC_KEY.put("attack", "key.mouse.left");
        ACTION_TO_MC_KEY.put("use", "key.mouse.right");
        ACTION_TO_MC_KEY.put("drop", "key.keyboard.q");
        // Same key as drop, so both actions report q.
        ACTION_TO_MC_KEY.put("drop_stack", "key.keyboard.q");
        ACTION_TO_MC_KEY.put("swap_hands", "key.keyboard.f");
        ACTION_TO_MC_KEY.put("pick_item", "key.mouse.middle");

        // ===== 界面 / 杂项 =====
        ACTION_TO_MC_KEY.put("inventory", "key.keyboard.e");
        ACTION_TO_MC_KEY.put("chat", "key.keyboard.t");
        ACTION_TO_MC_KEY.put("player_chat", "key.keyboard.slash");
        ACTION_TO_MC_KEY.put("social", "key.keyboard.p");
        ACTION_TO_MC_KEY.put("advancements", "key.keyboard.l");
        ACTION_TO_MC_KEY.put("gamemode_switcher", "key.keyboard.f4");
        ACTION_TO_MC_KEY.put("toggle_perspective", "key.keyboard.f5");
        ACTION_TO_MC_KEY.put("screenshot", "key.keyboard.f2");
        ACTION_TO_MC_KEY.put("smooth_camera", "key.keyboard.f8");
        // Also used by save_toolbar below, so both report c.
        ACTION_TO_MC_KEY.put("zoom", "key.keyboard.c");

        // ===== 快捷栏选择 =====
        ACTION_TO_MC_KEY.put("hotbar_1", "key.keyboard.1");
        ACTION_TO_MC_KEY.put("hotbar_2", "key.keyboard.2");
        ACTION_TO_MC_KEY.put("hotbar_3", "key.keyboard.3");
        ACTION_TO_MC_KEY.put("hotbar_4", "key.keyboard.4");
        ACTION_TO_MC_KEY.put("hotbar_5", "key.keyboard.5");
        ACTION_TO_MC_KEY.put("hotbar_6", "key.keyboard.6");
        ACTION_TO_MC_KEY.put("hotbar_7", "key.keyboard.7");
        ACTION_TO_MC_KEY.put("hotbar_8", "key.keyboard.8");
        ACTION_TO_MC_KEY.put("hotbar_9", "key.keyboard.9");
        // These entries are listed explicitly, yet they give the same result as an absent entry.
        ACTION_TO_MC_KEY.put("hotbar_next", "key.keyboard.unknown");
        ACTION_TO_MC_KEY.put("hotbar_prev", "key.keyboard.unknown");
        ACTION_TO_MC_KEY.put("save_toolbar", "key.keyboard.c");
        ACTION_TO_MC_KEY.put("load_toolbar", "key.keyboard.x");

        ACTION_TO_MC_KEY.put("spectator_outlines", "key.keyboard.unknown");

        // ===== 系统菜单 / GUI 导航 =====
        ACTION_TO_MC_KEY.put("sys_pause", "key.keyboard.escape");
        ACTION_TO_MC_KEY.put("cursor_navi_up", "key.keyboard.up");
        ACTION_TO_MC_KEY.put("cursor_navi_down", "key.keyboard.down");
        ACTION_TO_MC_KEY.put("cursor_navi_left", "key.keyboard.left");
        ACTION_TO_MC_KEY.put("cursor_navi_right", "key.keyboard.right");
        ACTION_TO_MC_KEY.put("gui_press", "key.keyboard.enter");
        // Shares escape with sys_pause.
        ACTION_TO_MC_KEY.put("gui_back", "key.keyboard.escape");
        ACTION_TO_MC_KEY.put("gui_prev_tab", "key.keyboard.unknown");
        ACTION_TO_MC_KEY.put("gui_next_tab", "key.keyboard.unknown");

        // ===== 物品栏鼠标操作 =====
        ACTION_TO_MC_KEY.put("inv_select", "key.mouse.left");
        // inv_select and inv_quick_move both report left mouse; this table does not tell them
        // apart.
        ACTION_TO_MC_KEY.put("inv_quick_move", "key.mouse.left");
        ACTION_TO_MC_KEY.put("inv_take_half", "key.mouse.right");

        // ===== 选项方向 / 滚轮 =====
        ACTION_TO_MC_KEY.put("cycle_opt_forward", "key.keyboard.right");
        // The same arrow keys as cursor_navi_left and cursor_navi_right.
        ACTION_TO_MC_KEY.put("cycle_opt_backward", "key.keyboard.left");
        // Wheel directions are given as mouse key ids, not keyboard ones.
        ACTION_TO_MC_KEY.put("mouse_wheel_up", "key.mouse.scrollup");
        ACTION_TO_MC_KEY.put("mouse_wheel_down", "key.mouse.scrolldown");
    }

    /**
     * 获取动作对应的 MC 按键 ID;无映射返回 {@code key.keyboard.unknown}。
     */
    public static String getMcKey(String actionId) {
        // An unknown or null id falls to the default. For example, getMcKey("fly") returns
        // key.keyboard.unknown.
        return ACTION_TO_MC_KEY.getOrDefault(actionId, "key.keyboard.unknown");
    }
}
