/*
 * Previews a screen menu without running any of its actions: the menu's usable slots become a list
 * of labels with one highlighted entry, which keyboard keys, wheel scrolling and forwarded GUI
 * action ids move with wrap-around. Confirming only shows a timed toast naming the entry and
 * briefly flashes a focus ring. init rebuilds the labels and clears all navigation and timer
 * state, and the static entry points reach this screen only while it is the open screen.
 */
package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.screen.SettingsFullScreenBase;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.keyboard.HoldRepeat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;

public class ScreenMenuPreviewScreen extends SettingsFullScreenBase {

	private static final int BG = 0xFF08080A;
	private static final int TOAST_BG = 0xE60E1016;
	private static final int TOAST_BORDER = 0xFF33506F;
	private static final int TOAST_TEXT = 0xFFCFE2FF;
	private static final int FLASH_RING = 0xFF55AAFF;
	private static final long TOAST_MS = 1300;
	private static final long FLASH_MS = 320;

	private final String guiFqn;
	private final ScreenMenu menu;
	private List<String> labels = List.of();
	/**
	 * Index into labels. move keeps it within range by wrapping, and refreshLabels clamps it when
	 * the list shrinks.
	 */
	private int highlighted = 0;
	private String toastText = "";
	/**
	 * Wall-clock deadline in milliseconds. Zero makes the toast count as already expired.
	 */
	private long toastUntil = 0;
	private long flashUntil = 0;
	/** Per-direction gates — Up/Down timed independently. */
	private final NavHoldGate upGate = new NavHoldGate();
	private final NavHoldGate downGate = new NavHoldGate();
	/** Repeat-on-hold for mouse-wheel navigation. */
	private final HoldRepeat repeatWheelUp = new HoldRepeat();
	private final HoldRepeat repeatWheelDown = new HoldRepeat();

	/**
	 * The menu may be null. The screen then has no labels and shows only the background.
	 */
	public ScreenMenuPreviewScreen(Screen parent, String guiFqn, ScreenMenu menu) {
		super(parent);
		this.guiFqn = guiFqn;
		this.menu = menu;
	}

	@Override
	protected String backLabel() {
		// Keeps the text after the last dot, so "a.b.FooScreen" gives "FooScreen". A name with no
		// dot is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
		return guiFqn == null ? ""
				: guiFqn.substring(guiFqn.lastIndexOf('.') + 1);
	}

	@Override
	protected String panelTitle() {
		// With no menu, the default title is filled in with the number 1.
		String name = menu == null
				? I18n.get("controlflex.screen_menu.title_default", 1)
				: ScreenMenuRegistry.displayName(menu);
		return I18n.get("controlflex.screen_menu.preview_title", name);
	}

	@Override
	protected void init() {
		super.init();
		refreshLabels();
		highlighted = 0;
		toastUntil = flashUntil = 0;
		upGate.reset();
		downGate.reset();
	}

	private void refreshLabels() {
		List<String> out = new ArrayList<>();
		if (menu != null) {
			for (ScreenMenuSlot slot : ScreenMenuRegistry.usableSlots(menu)) {
				out.add(label(slot));
			}
		}
		// The copy makes labels immutable. Its size is the bound for both move and the Home and
		// End keys.
		labels = List.copyOf(out);
		if (highlighted >= labels.size()) {
			highlighted = Math.max(0, labels.size() - 1);
		}
	}

	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		Font font = this.font;
		int w = contentW, h = contentH;
		g.fill(contentX, contentY, contentX + w, contentY + h, BG);
		if (menu == null || labels.isEmpty()) {
			drawToast(g, font, w, h);
			return;
		}
		// The painter draws at content-relative coordinates, so the pose is translated by the
		// content origin and popped before the toast, which uses absolute coordinates.
		int baseW = ScreenMenuPainter.baseWidth(font, w, labels);
		ScreenMenuPainter.Frame frame = ScreenMenuPainter.frameIn(
				w, h, scaledWidth(), scaledHeight(),
				menu.pos(), menu.scale(),
				ScreenMenuPlacement.rowsFor(labels.size(), menu.height()), baseW);
		g.pose().pushMatrix();
		g.pose().translate(contentX, contentY);
		ScreenMenuPainter.render(g, font, new ScreenMenuPainter.Content(
				ScreenMenuRegistry.displayName(menu), labels, highlighted, -1), frame);
		// The flash ring lasts FLASH_MS after a confirm and the toast lasts TOAST_MS, so the ring
		// fades well before the toast does.
		if (System.currentTimeMillis() < flashUntil) {
			ScreenMenuPainter.drawFocusRing(g, frame, FLASH_RING);
		}
		g.pose().popMatrix();
		drawToast(g, font, w, h);
	}

	private void drawToast(GuiGraphicsExtractor g, Font font, int w, int h) {
		if (toastText == null || toastText.isEmpty()
				|| System.currentTimeMillis() >= toastUntil) {
			return;
		}
		int padX = 7, padY = 3;
		// The toast is centred horizontally and sits 6 pixels above the content's bottom edge. For
		// example, a text 40 pixels wide gives a box 54 pixels wide.
		int tw = font.width(toastText) + padX * 2, th = font.lineHeight + padY * 2;
		int x = contentX + (w - tw) / 2, y = contentY + h - th - 6;
		g.fill(x, y, x + tw, y + th, TOAST_BG);
		GuiHelper.drawRectBorder(g, x, y, tw, th, TOAST_BORDER);
		g.text(font, toastText, x + padX, y + padY, TOAST_TEXT, false);
	}

	/** Handles a GUI action id; returns whether it was consumed. */
	public boolean onGuiAction(String actionId) {
		if (actionId == null) {
			return false;
		}
		// With nothing to navigate, only gui_back is consumed, and every other id passes through.
		if (labels.isEmpty()) {
			if ("gui_back".equals(actionId)) {
				onClose();
				return true;
			}
			return false;
		}
		// Up and down ids are consumed even when the hold gate blocks the move, so a held key
		// never falls through to other handlers.
		if (isUp(actionId)) {
			// The wheel passes through unconditionally; keyboard movement is hold-gated.
			if (isWheel(actionId) || upGate.shouldMove(System.currentTimeMillis())) {
				move(-1);
			}
			return true;
		}
		if (isDown(actionId)) {
			if (isWheel(actionId) || downGate.shouldMove(System.currentTimeMillis())) {
				move(1);
			}
			return true;
		}
		if ("gui_press".equals(actionId)) {
			confirm();
			return true;
		}
		if ("gui_back".equals(actionId)) {
			onClose();
			return true;
		}
		return false;
	}

	/** Forwards an action to the open preview screen, if any. */
	public static boolean handleGuiAction(String actionId) {
		Minecraft mc = Minecraft.getInstance();
		// Returns false when any other screen is open, so the caller can route the action
		// elsewhere.
		if (mc != null && MCCompat.getScreen(mc) instanceof ScreenMenuPreviewScreen preview) {
			return preview.onGuiAction(actionId);
		}
		return false;
	}

	/**
	 * Repeat wheel navigation while the wheel input is held, if the preview
	 * screen is open.
	 */
	public static void tickHeld(boolean wheelUpHeld, boolean wheelDownHeld,
								int wheelRepeatMs) {
		Minecraft mc = Minecraft.getInstance();
		if (mc != null && MCCompat.getScreen(mc) instanceof ScreenMenuPreviewScreen preview) {
			preview.repeatWheel(wheelUpHeld, wheelDownHeld, wheelRepeatMs);
		}
	}

	/**
	 * Hold timing for the wheel: first repeat and steady step both use the
	 * configured repeat period.
	 */
	private void repeatWheel(boolean wheelUpHeld, boolean wheelDownHeld,
							 int wheelRepeatMs) {
		if (labels.isEmpty()) {
			return;
		}
		// Given in ms, consumed in ticks here — round to the nearest tick.
		int wheelTicks = Math.max(1, Math.round(Math.max(1, wheelRepeatMs) / 50f));
		boolean wheelUp = repeatWheelUp.tickHeld(wheelUpHeld, wheelTicks, wheelTicks);
		boolean wheelDown = repeatWheelDown.tickHeld(wheelDownHeld, wheelTicks, wheelTicks);
		if (wheelUp) {
			move(-1);
		}
		if (wheelDown) {
			move(1);
		}
	}

	private static boolean isWheel(String actionId) {
		return "mouse_wheel_up".equals(actionId) || "mouse_wheel_down".equals(actionId);
	}

	private static boolean isUp(String actionId) {
		// The forward cycle action counts as upward movement, and the backward one counts as
		// downward movement.
		return "slot_navi_up".equals(actionId) || "mouse_wheel_up".equals(actionId)
				|| "cycle_opt_forward".equals(actionId);
	}

	private static boolean isDown(String actionId) {
		return "slot_navi_down".equals(actionId) || "mouse_wheel_down".equals(actionId)
				|| "cycle_opt_backward".equals(actionId);
	}

	private void move(int delta) {
		int size = labels.size();
		if (size == 0) {
			return;
		}
		// Java's % keeps the sign of its left operand, so size is added back before the final
		// modulo. With size 5, index 0 and delta -1, -1 % 5 is -1, plus 5 is 4, so the highlight
		// wraps to the last entry.
		highlighted = ((highlighted + delta) % size + size) % size;
	}

	/** Stand-in confirm: label, flash, toast — a preview never runs anything. */
	private void confirm() {
		String name = highlighted >= 0 && highlighted < labels.size()
				? labels.get(highlighted) : "";
		// An out-of-range index gives an empty name instead of throwing.
		toastText = I18n.get("controlflex.screen_menu.preview_would_run", name);
		long now = System.currentTimeMillis();
		toastUntil = now + TOAST_MS;
		flashUntil = now + FLASH_MS;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (labels.isEmpty()) {
			return super.keyPressed(event);
		}
		// Page Up and Page Down step by one visible column's row count. With 5 labels, 3 rows and
		// index 1, Page Up gives (1 - 3) wrapped to 3.
		int rows = ScreenMenuPlacement.rowsFor(labels.size(),
				menu == null ? null : menu.height());
		switch (event.key()) {
			// S, Down
			case 22, 81 -> {
				move(1);
				return true;
			}
			// W, Up
			case 26, 82 -> {
				move(-1);
				return true;
			}
			// Return, Space, keypad Enter
			case 40, 44, 88 -> {
				confirm();
				return true;
			}
			// Home
			case 74 -> {
				// Home and End set the index directly and never wrap.
				highlighted = 0;
				return true;
			}
			// Page Up
			case 75 -> {
				move(-rows);
				return true;
			}
			// End
			case 77 -> {
				highlighted = labels.size() - 1;
				return true;
			}
			// Page Down
			case 78 -> {
				move(rows);
				return true;
			}
			default -> {
				return super.keyPressed(event);
			}
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY,
								 double horizontalScroll, double verticalScroll) {
		computeScale();
		if (verticalScroll != 0 && !labels.isEmpty()) {
			// A positive vertical scroll moves the highlight up, and any nonzero amount moves it
			// exactly one entry.
			move(verticalScroll > 0 ? -1 : 1);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
	}

	/** Panel label for one slot: localised action name when available, else raw id. */
	private static String label(ScreenMenuSlot slot) {
		String localized = BindingRegistry.getActionLocalizedName(slot.actionId());
		// A null or blank localised name falls back to the raw action id.
		return localized == null || localized.isBlank() ? slot.actionId() : localized;
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game from pausing while the preview is open.
		return false;
	}

}
