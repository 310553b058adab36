/*
 * Settings tab panel that forwards its bounds, drawing and every mouse event to a
 * RadialMenuListView. The list view is built with this panel as its owner. The panel also opens
 * the radial menu editor for a given menu index and menu.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.panel.radial.RadialMenuListView;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialMenuEditScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;

/**
 * 转盘 Tab：由 {@link RadialMenuListView} 显示菜单列表，编辑时打开 {@link RadialMenuEditScreen}。
 */
public final class RadialMenuPanel extends AbstractPanel {

  /**
   * Created once in the constructor and given this panel; all layout, drawing and input below go
   * through it.
   */
  private final RadialMenuListView listView;

  public RadialMenuPanel(SettingsScreen parent) {
    super(parent);
    listView = new RadialMenuListView(this);
  }

  /**
   * 打开转盘编辑器；不在游戏世界中时仅提示，不打开。
   */
  public void openEditModal(int menuIndex, RadialMenu menu) {
    Minecraft mc = Minecraft.getInstance();
    // mc.level is null when no world is loaded, so the editor is refused with a toast and the
    // current screen stays as it is.
    if (mc.level == null) {
      settings().showPanelToast(I18n.get("controlflex.radial.edit_blocked_not_in_game"));
      return;
    }
    // The result of settings() is cast because RadialMenuEditScreen.forSettings takes a
    // SettingsScreen.
    SettingsScreen screen = (SettingsScreen) settings();
    MCCompat.setScreen(mc, RadialMenuEditScreen.forSettings(screen, menuIndex, menu));
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    // Keeps the list view covering exactly the panel's area, so its hit tests match the region the
    // panel was given.
    listView.setBounds(x, y, w, h);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    // Adds the client's frame time in nanoseconds, which the panel's own signature does not carry.
    listView.extractRenderState(g, mouseX, mouseY, Minecraft.getInstance().getFrameTimeNs());
  }

  /**
   * Empty: the panel draws nothing beyond what the list view draws in extractRenderState.
   */
  @Override
  public void renderOverlays(GuiGraphicsExtractor g, int mouseX, int mouseY) {
  }

  /**
   * Each mouse handler returns the list view's result, so the panel consumes an event exactly when
   * the list does.
   */
  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
    return listView.mouseClicked(event, isBeforeDrag);
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    return listView.mouseReleased(event);
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
    return listView.mouseDragged(event, dx, dy);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
    return listView.mouseScrolled(mx, my, scrollX, scrollY);
  }
}
