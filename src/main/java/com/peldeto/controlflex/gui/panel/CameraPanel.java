/*
 * Draws a scrollable settings panel of three stacked cards and turns pointer input into changes to
 * the mouse-stick handler's camera settings. The cards are a camera-mode cycle, a base sensitivity
 * slider with a multiplier slider, and an invert-Y switch. onActivated copies the handler's values
 * into local fields. Slider drags, the switch and the mode arrows edit those fields and then call
 * applyMouseStickSettings, which pushes all four values to the handler and writes them to the
 * client config. Each render records where the arrows and slider rows were drawn, and the mouse
 * handlers hit-test against those positions. Each card's height comes from a separate method that
 * must mirror the steps of its render method.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.input.CameraMode;
import com.peldeto.controlflex.input.MouseStickHandler;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * 相机设置面板：模式、灵敏度、Y 轴反转（{@link SettingsScreen} 的内容区）。
 */
public class CameraPanel extends AbstractPanel {

    private static final int CARD_MARGIN = 8;
    private static final int CARD_GAP = 6;
    private static final int INNER = 8;
    /** 卡片内容右侧内边距（与左内边距对称） */
    private static final int TRAILING_PAD = 8;
    private static final int SWITCH_W = 36;
    private static final int CYCLE_ARROW_W = 14;
    private static final int CYCLE_ARROW_H = 12;
    private static final int CYCLE_ROW_H = 16;
    private static final int SECTION_TITLE = -11162881;
    private static final int TITLE_WHITE = -2236963;
    private static final int DESC_GAP = 8;
    private static final int CTRL_GAP = 8;
    private static final int SLIDER_ROW_H = 16;
    private static final int SLIDER_H = 12;
    private static final int SLIDER_COL_GAP = 8;
    private static final int SLIDER_STACK_GAP = 6;
    private static final int LINE_H = 24;

    /**
     * These defaults stay in effect until onActivated finds a non-null handler; after that they
     * mirror the handler's values.
     */
    private float mouseStickSensitivity = 40.0f;
    private float mouseStickMultiplier = 1.0f;
    private boolean mouseStickInvertY = false;
    private CameraMode mouseCameraMode = CameraMode.SIMULATE;

    /**
     * Top edges of the two slider rows, written during rendering and read by beginSliderDrag; -1
     * means the row has not been laid out this frame.
     */
    private int sliderSensitivityY = -1;
    private int sliderMultiplierY = -1;
    private int sliderX;
    private int sliderW;
    /**
     * Tracks which slider a drag with button 1 is moving, from the press in beginSliderDrag until
     * the release in mouseReleased.
     */
    private enum SliderDrag { NONE, BASE, MULTIPLIER }
    private SliderDrag sliderDrag = SliderDrag.NONE;

    /**
     * Top-left corners of the previous and next mode arrows, recorded by renderModeCard so that
     * mouseClicked can hit-test them; -1 until the first render.
     */
    private int cyclePrevX = -1;
    private int cyclePrevY = -1;
    private int cycleNextX = -1;
    private int cycleNextY = -1;

    /**
     * Created at 0,0 because renderInvertCard moves it into the card on every frame.
     */
    private final IOSwitchWidget invertSwitch = new IOSwitchWidget(0, 0, false);

    public CameraPanel(SettingsScreen parent) {
        super(parent);
        // Routes the switch's own toggle through toggleInvertY, so the local flag, the handler and
        // the saved config all change together.
        invertSwitch.setExternalToggleHandler(this::toggleInvertY);
    }

    @Override
    public void onActivated() {
        // With no handler available, the fields keep their previous values and only the switch and
        // the scroll position are reset.
        MouseStickHandler msh = ControlFlex.getMouseStickHandler();
        if (msh != null) {
            mouseStickSensitivity = msh.getSensitivity();
            mouseStickMultiplier = msh.getMultiplier();
            mouseStickInvertY = msh.isInvertY();
            mouseCameraMode = msh.getCameraMode();
        }
        invertSwitch.setOn(mouseStickInvertY);
        resetScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;

        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;
        int innerX = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int lineY = y + 5 - panelScrollY;

        // Clearing the recorded positions first means a row that is not drawn this frame cannot be
        // hit from a stale position.
        sliderSensitivityY = -1;
        sliderMultiplierY = -1;
        cycleNextX = cycleNextY = cyclePrevX = cyclePrevY = -1;

        // The height is computed before drawing because the card background is filled before its
        // contents; lineY then advances by the height plus CARD_GAP.
        int modeH = modeCardHeight(font, innerW);
        renderModeCard(g, font, cardX, cardW, innerX, innerW, lineY, modeH);
        lineY += modeH + CARD_GAP;

        int sensH = sliderCardHeight(font, innerW);
        renderSensitivityCard(g, font, cardX, cardW, innerX, innerW, lineY, sensH);
        lineY += sensH + CARD_GAP;

        int invH = invertCardHeight(font, cardW);
        int invCard = cardX;
        int invW = cardW;
        renderInvertCard(g, font, invCard, invW, lineY, invH, mouseX, mouseY);
        lineY += invH;

        // lineY now sits at the bottom of the scrolled content and is passed on so that the scroll
        // offset can be limited to it.
        clampPanelScrollToContent(lineY, 5);
    }

    private void renderModeCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW, int y, int cardH) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        // The row is at least CYCLE_ROW_H tall, so the title is centred vertically against the
        // arrow buttons even when the font is shorter.
        int rowH = Math.max(font.lineHeight, CYCLE_ROW_H);
        int cycleW = modeCycleWidth(font);
        int cycleRight = innerX + innerW;
        int cycleLeft = cycleRight - cycleW;
        g.text(font, I18n.get("controlflex.camera_mode"), innerX, cy + (rowH - font.lineHeight) / 2, SECTION_TITLE);
        renderModeCycle(g, font, cycleLeft, cycleRight, cy);
        // These values must match renderModeCycle, which draws the arrows at the same spots: for
        // example cy=50 gives both arrows a top of 50 + (16-12)/2 = 52.
        cycleNextX = cycleRight - CYCLE_ARROW_W;
        cyclePrevX = cycleLeft;
        cycleNextY = cyclePrevY = cy + (CYCLE_ROW_H - CYCLE_ARROW_H) / 2;
        cy += rowH + DESC_GAP;
        // The mode description is drawn for every mode, and the SIMULATE mode adds a second
        // paragraph below it; modeCardHeight counts the same text.
        cy += drawWrappedScaled(g, font, I18n.get(modeDescKey()), innerX, cy, innerW, -10066296);
        if (mouseCameraMode == CameraMode.SIMULATE) {
            drawWrappedScaled(g, font, I18n.get("controlflex.camera_mode.simulate_degrade"), innerX, cy, innerW, -10066296);
        }
    }

    private void renderSensitivityCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW, int y, int cardH) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        g.text(font, I18n.get("controlflex.camera_sensitivity_title"), innerX, cy, SECTION_TITLE);
        cy += font.lineHeight + DESC_GAP;
        cy += drawWrappedScaled(g, font, I18n.get("controlflex.camera_sensitivity_desc"), innerX, cy, innerW, -10066296);
        cy += DESC_GAP;

        String labelBase = I18n.get("controlflex.camera_sensitivity_base");
        String labelMult = I18n.get("controlflex.camera_sensitivity_multiplier");
        int labelW = Math.max(font.width(labelBase), font.width(labelMult));
        int valueW = font.width("×10.0");
        // Slider column starts after the widest label and a value column sized to the text
        // "×10.0", with SLIDER_COL_GAP after each column.
        sliderX = innerX + labelW + SLIDER_COL_GAP + valueW + SLIDER_COL_GAP;
        // On a narrow card the slider keeps a minimum width of 8 instead of becoming zero or
        // negative.
        sliderW = Math.max(8, innerX + innerW - sliderX);

        sliderSensitivityY = cy;
        drawSliderRow(g, font, innerX, cy, labelW, labelBase,
                String.format("%.1f", mouseStickSensitivity), mouseStickSensitivity, 1f, 100f);
        cy += SLIDER_ROW_H + SLIDER_STACK_GAP;

        sliderMultiplierY = cy;
        drawSliderRow(g, font, innerX, cy, labelW, labelMult,
                "×" + String.format("%.1f", mouseStickMultiplier), mouseStickMultiplier, 1f, 10f);
        cy += SLIDER_ROW_H + DESC_GAP;

        drawWrappedScaled(g, font, effectiveSpeedText(), innerX, cy, innerW, -10066296);
    }

    private void drawSliderRow(GuiGraphicsExtractor g, Font font, int innerX, int cy, int labelW, String label, String valueText, float sliderValue, float sliderMin, float sliderMax) {
        int textY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, label, innerX, textY, -3355444);
        g.text(font, valueText, innerX + labelW + SLIDER_COL_GAP, textY, -3355444);
        GuiHelper.drawSlider(g, sliderX, cy, sliderW, sliderValue, sliderMin, sliderMax);
    }

    private String effectiveSpeedText() {
        // For example, a base of 40.0 with a multiplier of 1.5 shows "60.0", "40.0" and "1.5".
        // sliderCardHeight also calls this method, so the card height follows the current text.
        String eff = String.format("%.1f", mouseStickSensitivity * mouseStickMultiplier);
        String base = String.format("%.1f", mouseStickSensitivity);
        String mult = String.format("%.1f", mouseStickMultiplier);
        return I18n.get("controlflex.camera_sensitivity_effective", eff, base, mult);
    }

    private void renderInvertCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int y, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int textX = cardX + INNER;
        // The description width leaves room for the switch and its gaps. For cardW=200 it is
        // 200-8-8-36-8 = 140, and it never falls below 20.
        int descMax = cardW - INNER
                - CTRL_GAP
                - SWITCH_W
                - TRAILING_PAD;
        descMax = Math.max(20, descMax);

        int contentY = y + INNER;
        g.text(font, I18n.get("controlflex.other.invert_y_switch"), textX, contentY, TITLE_WHITE);
        int descY = contentY + font.lineHeight + 2;
        drawWrappedScaled(g, font, I18n.get("controlflex.other.invert_y_desc"), textX, descY, descMax, -10066296);

        // The switch is right-aligned INNER pixels inside the card and level with the title. Its
        // state is re-set every frame from the local flag.
        invertSwitch.setX(cardX + cardW - INNER - SWITCH_W);
        invertSwitch.setY(contentY);
        invertSwitch.setOn(mouseStickInvertY);
        invertSwitch.render(g, mx, my, 0f);
    }

    private void renderModeCycle(GuiGraphicsExtractor g, Font font, int cycleLeft, int cycleRight, int rowY) {
        int btnY = rowY + (CYCLE_ROW_H - CYCLE_ARROW_H) / 2;
        int prevX = cycleLeft;
        int nextX = cycleRight - CYCLE_ARROW_W;
        // The label is centred between the two arrows with 4 pixels on each side. For
        // cycleLeft=100 and cycleRight=200: nextX=186, nameX=118 and nameW=64.
        int nameX = prevX + CYCLE_ARROW_W + 4;
        int nameW = Math.max(8, nextX - nameX - 4);
        g.fill(prevX, btnY, prevX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, -12303292);
        g.text(font, "<", prevX + 3, btnY + 1, -3355444);
        String modeLabel = I18n.get(mouseCameraMode.labelKey());
        int textW = font.width(modeLabel);
        int textX = nameX + (nameW - textW) / 2;
        g.text(font, modeLabel, textX, btnY + 1, 0xFFFFFFFF);
        g.fill(nextX, btnY, nextX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, -12303292);
        g.text(font, ">", nextX + 3, btnY + 1, -3355444);
    }

    private int modeCycleWidth(Font font) {
        int maxLabel = 0;
        for (CameraMode mode : CameraMode.values()) {
            maxLabel = Math.max(maxLabel, font.width(I18n.get(mode.labelKey())));
        }
        // The width fits the widest translated mode label, so the arrows do not move as the mode
        // changes. That is maxLabel + 44 pixels.
        return CYCLE_ARROW_W + maxLabel + SLIDER_COL_GAP + SLIDER_COL_GAP + CYCLE_ARROW_W;
    }

    private int modeCardHeight(Font font, int innerW) {
        int rowH = Math.max(font.lineHeight, CYCLE_ROW_H);
        int descH = wrappedScaledHeight(font, I18n.get(modeDescKey()), innerW);
        if (mouseCameraMode == CameraMode.SIMULATE) {
            descH += wrappedScaledHeight(font, I18n.get("controlflex.camera_mode.simulate_degrade"), innerW);
        }
        // Mirrors renderModeCard: top padding, the title row, a gap, the description lines (plus
        // the SIMULATE paragraph), then bottom padding.
        return INNER + rowH + DESC_GAP + descH + INNER;
    }

    private int sliderCardHeight(Font font, int innerW) {
        int descH = wrappedScaledHeight(font, I18n.get("controlflex.camera_sensitivity_desc"), innerW);
        int effH = wrappedScaledHeight(font, effectiveSpeedText(), innerW);
        // The terms follow the drawing order in renderSensitivityCard: title, description, two
        // slider rows and the effective-speed line.
        return INNER + font.lineHeight + DESC_GAP + descH + DESC_GAP + SLIDER_ROW_H + SLIDER_STACK_GAP
                + SLIDER_ROW_H + DESC_GAP + effH + INNER;
    }

    private int invertCardHeight(Font font, int cardW) {
        int rowTextMax = cardW - INNER - CTRL_GAP - SWITCH_W - TRAILING_PAD;
        int descMax = Math.max(20, rowTextMax);
        int descH = wrappedScaledHeight(font, I18n.get("controlflex.other.invert_y_desc"), descMax);
        int block = font.lineHeight + 2 + descH;
        // Uses the same text width as renderInvertCard and keeps the card at least 34 pixels tall,
        // which leaves room for the switch when the text is short.
        return Math.max(34, INNER * 2 + block);
    }

    private int drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        float scale = 0.8f;
        // Text is drawn at 0.8 scale, so it wraps at the unscaled width that fits maxW. For
        // example, maxW=100 wraps at floor(100/0.8) = 125 logical pixels.
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int yy = y;
        int lineH = GuiHelper.entryCardSubtitleLineHeight(font);
        for (String line : lines) {
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        // Returns the height used: the line count times the subtitle line height, so callers can
        // advance their y position.
        return yy - y;
    }

    private int wrappedScaledHeight(Font font, String text, int maxW) {
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        // Counts at least one line, so empty text still reserves one subtitle line in the card
        // heights.
        int lines = Math.max(1, LockChrome.wrapPlain(text, logical, font::width).size());
        return lines * GuiHelper.entryCardSubtitleLineHeight(font);
    }

    private String modeDescKey() {
        return switch (mouseCameraMode) {
            case PLAYER_DIRECT -> "controlflex.camera_mode.player_direct_desc";
            case RAW_DIRECT -> "controlflex.camera_mode.raw_direct_desc";
            // The default branch covers SIMULATE and any other mode not listed.
            default -> "controlflex.camera_mode.simulate_desc";
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only button index 1 is handled here; events with any other button return false at once.
        if (button != 1) {
            return false;
        }
        if (GuiHelper.isMouseInRect(cyclePrevX, cyclePrevY, CYCLE_ARROW_W, CYCLE_ARROW_H, (int) mouseX, (int) mouseY)) {
            cycleCameraMode(-1);
            return true;
        }
        if (GuiHelper.isMouseInRect(cycleNextX, cycleNextY, CYCLE_ARROW_W, CYCLE_ARROW_H, (int) mouseX, (int) mouseY)) {
            cycleCameraMode(1);
            return true;
        }
        // The switch receives a new event with the same coordinates and button, with the second
        // info field set to 0.
        if (invertSwitch.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        // This runs only when neither arrow nor the switch was hit. It may start a slider drag,
        // and the method still returns false.
        beginSliderDrag((int) mouseX, (int) mouseY);
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags move the slider chosen at press time, using only the x position, so the pointer
        // may leave the row vertically while dragging.
        if (event.button() == 1 && sliderDrag != SliderDrag.NONE) {
            applySliderFromX(sliderDrag, (int) event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1) {
            sliderDrag = SliderDrag.NONE;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Every scroll is consumed and moves the panel in steps of LINE_H pixels.
        applyPanelScroll(scrollY, LINE_H);
        return true;
    }

    private void beginSliderDrag(int mx, int my) {
        // The base row is tested first, and a miss on both rows sets the drag state back to NONE.
        if (GuiHelper.isHorizontalSliderHit(mx, my, sliderSensitivityY, sliderX, sliderW, SLIDER_H)) {
            sliderDrag = SliderDrag.BASE;
            applySliderFromX(SliderDrag.BASE, mx);
        } else if (GuiHelper.isHorizontalSliderHit(mx, my, sliderMultiplierY, sliderX, sliderW, SLIDER_H)) {
            sliderDrag = SliderDrag.MULTIPLIER;
            applySliderFromX(SliderDrag.MULTIPLIER, mx);
        } else {
            sliderDrag = SliderDrag.NONE;
        }
    }

    private void applySliderFromX(SliderDrag which, int mx) {
        // The ratio maps linearly to 1 + t*99 for the base and 1 + t*9 for the multiplier. For
        // example, t=0.5 gives 50.5 and 5.5 before the handler's clamp methods apply.
        float t = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
        if (which == SliderDrag.BASE) {
            mouseStickSensitivity = MouseStickHandler.clampSensitivity(1f + t * 99f);
        } else if (which == SliderDrag.MULTIPLIER) {
            mouseStickMultiplier = MouseStickHandler.clampMultiplier(1f + t * 9f);
        }
        applyMouseStickSettings();
    }

    private void applyMouseStickSettings() {
        // Without a handler the values are neither applied nor saved. Reading sensitivity and
        // multiplier back keeps the local fields equal to what the handler stored.
        MouseStickHandler msh = ControlFlex.getMouseStickHandler();
        if (msh != null) {
            msh.setSensitivity(mouseStickSensitivity);
            msh.setMultiplier(mouseStickMultiplier);
            msh.setInvertY(mouseStickInvertY);
            msh.setCameraMode(mouseCameraMode);
            mouseStickSensitivity = msh.getSensitivity();
            mouseStickMultiplier = msh.getMultiplier();
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        // Five fields are written to the "cameraLook" section of the client config. The
        // smooth-camera flag is taken from the handler rather than from this panel.
        if (tm != null && msh != null) {
            tm.saveClientConfigField("cameraLook", "sensitivity", mouseStickSensitivity);
            tm.saveClientConfigField("cameraLook", "sensitivityMultiplier", mouseStickMultiplier);
            tm.saveClientConfigField("cameraLook", "invertY", mouseStickInvertY);
            tm.saveClientConfigField("cameraLook", "cameraMode", mouseCameraMode.cfgValue());
            tm.saveClientConfigField("cameraLook", "smoothCameraOverridden", msh.isSmoothCameraOverridden());
        }
    }

    private void toggleInvertY() {
        // The switch is updated along with the flag, so its drawn state matches even before the
        // next render.
        mouseStickInvertY = !mouseStickInvertY;
        invertSwitch.setOn(mouseStickInvertY);
        applyMouseStickSettings();
    }

    private void cycleCameraMode(int dir) {
        CameraMode[] modes = CameraMode.values();
        // floorMod makes the cycle wrap in both directions. For example, ordinal 0 with dir -1
        // selects the last mode.
        int idx = Math.floorMod(mouseCameraMode.ordinal() + dir, modes.length);
        CameraMode target = modes[idx];
        MouseStickHandler msh = ControlFlex.getMouseStickHandler();
        if (msh != null) {
            // If the handler already has the target mode, the method returns without changing the
            // local field or saving.
            if (msh.getCameraMode() == target) {
                return;
            }
            msh.setCameraMode(target);
        }
        mouseCameraMode = target;
        applyMouseStickSettings();
    }
}
