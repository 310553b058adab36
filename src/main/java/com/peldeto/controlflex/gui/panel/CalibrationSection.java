/*
 * Draws and drives the gamepad panel's calibration area: stick and trigger deadzone sliders, live
 * stick and trigger readouts, auto-calibrate buttons, and buttons that cycle the movement and
 * camera response curves. render lays out two columns each frame and records slider y positions
 * and column bounds in fields, which handleClick and handleDrag then hit-test against, so slider
 * input depends on a prior render. A slider gesture writes values into the runtime DeadzoneConfig
 * as the mouse moves. On release it saves them as the selected gamepad's calibration, but only if
 * the selected uid still matches the one seen at click time. Auto-calibration is toggled by a
 * button, fed one raw-axis sample per tick, and saved once the config's sample target is reached.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.DeadzoneConfig;
import com.peldeto.controlflex.input.InputPoller;
import com.peldeto.controlflex.input.StickResponseCurve;
import com.peldeto.controlflex.input.selection.GamepadSelectionConfig;
import com.peldeto.controlflex.input.selection.GamepadSelector;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Calibration section of the gamepad panel: stick deadzone sliders with
 * auto-calibration and stick visualisation, Movement + Camera response curve
 * buttons, and trigger deadzone sliders with auto-calibration and trigger bars,
 * each laid out in two columns.
 */
public class CalibrationSection {

    private static final int SLIDER_H = 12;
    /**
     * Side length in pixels of the square stick visualiser, which also sets how far each stick
     * column advances below its slider.
     */
    private static final int VIZ_SIZE = 64;
    private static final int TRIGGER_VIZ_H = 14;
    private static final int BTN_W = 100;
    private static final int BTN_H = 18;
    private static final int BTN_TOP_GAP = 7;
    private static final int MARGIN = 10;
    private static final int SECTION_GAP = 20;
    private static final int SECTION_TITLE_H = 22;
    /**
     * Upper bound of every deadzone slider: the slider's 0..1 position is multiplied by this, so
     * the right end of a slider means 0.50.
     */
    private static final float MAX_DEADZONE = 0.50f;

    /**
     * Supplies the panel bounds used for layout and the settings object that the buttons are
     * registered with.
     */
    private final GamepadSelectionPanel host;

    /**
     * True from a slider click that hit a slider until release, a pad change seen during drag, or
     * cancelAutoCalibration.
     */
    private boolean gestureDirty;
    /**
     * Selected gamepad uid captured at click time; drag and release compare against it so values
     * are not saved to a pad that was switched mid-gesture.
     */
    private String gestureUid;

    /**
     * Target this section started; tick cancels when DeadzoneConfig reports a different target,
     * and calibrationSamples counts the samples fed since the start.
     */
    private DeadzoneConfig.CalibTarget activeCalibTarget = DeadzoneConfig.CalibTarget.NONE;
    private int calibrationSamples = 0;

    // Slider anchor positions (filled during render, read back on click/drag)
    private int sliderLeftStickY = -1;
    private int sliderRightStickY = -1;
    private int sliderLeftTriggerY = -1;
    private int sliderRightTriggerY = -1;
    // Dynamic column boundaries (recomputed each render)
    private int col1X, col2X, colW, sliderW;

    public CalibrationSection(GamepadSelectionPanel host) {
        this.host = host;
    }

    /**
     * Render the calibration layout (deadzones, calibration, curves).
     *
     * @return y position after the last section (for connecting content)
     */
    public int render(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean editable, int startY) {
        int lineY = startY;

        // Two equal columns from panel width
        colW = (int)(host.panelW() * 0.40f);
        col1X = host.panelX() + MARGIN;
        col2X = host.panelX() + host.panelW() - MARGIN - colW;
        sliderW = colW;

        InputPoller poller = ControlFlex.getInputPoller();
        // Without a poller or config the labels and sliders show fixed fallback values, and slider
        // hits do nothing because handleSliderHit returns false.
        DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
        float lStick = dc != null ? dc.getLeftStickInnerDeadzone() : 0.20f;
        float lOuter = dc != null ? dc.getLeftStickOuterDeadzone() : 0.0f;
        float rStick = dc != null ? dc.getRightStickInnerDeadzone() : 0.20f;
        float rOuter = dc != null ? dc.getRightStickOuterDeadzone() : 0.0f;
        float lTrig = dc != null ? dc.getLeftTriggerDeadzone() : 0.1f;
        float rTrig = dc != null ? dc.getRightTriggerDeadzone() : 0.1f;

        sliderLeftStickY = -1; sliderRightStickY = -1;
        sliderLeftTriggerY = -1; sliderRightTriggerY = -1;

        // ── Stick deadzone (two columns) ──
        g.text(Minecraft.getInstance().font,
                I18n.get("controlflex.calibration.stick_title"), col1X, lineY, 0xFFFFFF55);
        lineY += SECTION_TITLE_H;

        // Both columns start at this y and advance lineY independently; the section then continues
        // below the taller column.
        int stickSecY = lineY;
        { // left column
            g.text(Minecraft.getInstance().font,
                    I18n.get("controlflex.calibration.left_stick", String.format("%.2f", lStick)),
                    col1X, lineY, 0xFFCCCCCC);
            // The outer deadzone line is shown only when it is above 0.001, and it sits at +12,
            // inside the 18px (0x12) step to the slider.
            if (lOuter > 0.001f) {
                g.text(Minecraft.getInstance().font,
                        I18n.get("controlflex.calibration.outer_deadzone", String.format("%.2f", lOuter)),
                        col1X, lineY + 12, 0xFF888888);
            }
            lineY += 0x12;
            sliderLeftStickY = lineY;
            GuiHelper.drawSlider(g, col1X, lineY, sliderW, lStick, 0f, MAX_DEADZONE, !editable);
            lineY += SLIDER_H + 4;
            lineY = drawStickViz(g, col1X, lineY, lStick, lOuter, true);
            lineY = drawCalibrateButton(g, editable, col1X, lineY, DeadzoneConfig.CalibTarget.LEFT_STICK);
        }
        // drawCalibrateButton returns the button's top y, so the button height and an 8px gap are
        // added here; a column spans 18+16+71+18+8 = 131px from stickSecY.
        int leftStickEndY = lineY + BTN_H + 8;

        lineY = stickSecY;
        { // right column
            g.text(Minecraft.getInstance().font,
                    I18n.get("controlflex.calibration.right_stick", String.format("%.2f", rStick)),
                    col2X, lineY, 0xFFCCCCCC);
            if (rOuter > 0.001f) {
                g.text(Minecraft.getInstance().font,
                        I18n.get("controlflex.calibration.outer_deadzone", String.format("%.2f", rOuter)),
                        col2X, lineY + 12, 0xFF888888);
            }
            lineY += 0x12;
            sliderRightStickY = lineY;
            GuiHelper.drawSlider(g, col2X, lineY, sliderW, rStick, 0f, MAX_DEADZONE, !editable);
            lineY += SLIDER_H + 4;
            lineY = drawStickViz(g, col2X, lineY, rStick, rOuter, false);
            lineY = drawCalibrateButton(g, editable, col2X, lineY, DeadzoneConfig.CalibTarget.RIGHT_STICK);
        }
        int rightStickEndY = lineY + BTN_H + 8;
        // Both columns currently run the same height, but taking the max keeps the next section
        // clear if one column grows.
        lineY = Math.max(leftStickEndY, rightStickEndY) + SECTION_GAP;

        // ── Curve editing (Movement + Camera in two columns) ──
        g.text(Minecraft.getInstance().font,
                I18n.get("controlflex.calibration.curve_title"), col1X, lineY, 0xFFFFFF55);
        lineY += SECTION_TITLE_H;
        // The description spans both columns, so it wraps at the full panel width minus 20, never
        // below 40px.
        int curveDescWrap = Math.max(40, host.panelW() - 20);
        lineY = drawWrappedDesc(g, col1X, lineY, curveDescWrap, I18n.get("controlflex.calibration.curve_desc"));
        lineY += 8;
        // drawCurveButton returns its input y, so both curve columns end at the same height.
        int leftCurveEndY = drawCurveButton(g, editable, col1X, lineY, true) + BTN_H + 8;
        int rightCurveEndY = drawCurveButton(g, editable, col2X, lineY, false) + BTN_H + 8;
        lineY = Math.max(leftCurveEndY, rightCurveEndY) + SECTION_GAP;

        // ── Trigger deadzone (two columns) ──
        g.text(Minecraft.getInstance().font,
                I18n.get("controlflex.calibration.trigger_title"), col1X, lineY, 0xFFFFFF55);
        lineY += SECTION_TITLE_H;

        int trigSecY = lineY;
        { // left
            g.text(Minecraft.getInstance().font,
                    I18n.get("controlflex.calibration.left_trigger", String.format("%.2f", lTrig)),
                    col1X, lineY, 0xFFCCCCCC);
            lineY += 0x12;
            sliderLeftTriggerY = lineY;
            GuiHelper.drawSlider(g, col1X, lineY, sliderW, lTrig, 0f, MAX_DEADZONE, !editable);
            lineY += SLIDER_H + 4;
            lineY = drawTriggerViz(g, col1X, lineY, lTrig, true);
            lineY = drawCalibrateButton(g, editable, col1X, lineY, DeadzoneConfig.CalibTarget.LEFT_TRIGGER);
        }
        int leftTrigEndY = lineY + BTN_H + 8;

        lineY = trigSecY;
        { // right
            g.text(Minecraft.getInstance().font,
                    I18n.get("controlflex.calibration.right_trigger", String.format("%.2f", rTrig)),
                    col2X, lineY, 0xFFCCCCCC);
            lineY += 0x12;
            sliderRightTriggerY = lineY;
            GuiHelper.drawSlider(g, col2X, lineY, sliderW, rTrig, 0f, MAX_DEADZONE, !editable);
            lineY += SLIDER_H + 4;
            lineY = drawTriggerViz(g, col2X, lineY, rTrig, false);
            lineY = drawCalibrateButton(g, editable, col2X, lineY, DeadzoneConfig.CalibTarget.RIGHT_TRIGGER);
        }
        int rightTrigEndY = lineY + BTN_H + 8;

        // Returned to the host so later content can start below the trigger section.
        return Math.max(leftTrigEndY, rightTrigEndY);
    }

    /** Stick visualiser (VIZ_SIZE px) rendered via GuiHelper.drawStickViz. */
    private int drawStickViz(GuiGraphicsExtractor g, int vx, int vy, float deadzone, float outerDeadzone, boolean left) {
        // When there is no poller or state, or the pad is disconnected, the stick is drawn centred
        // at (0,0).
        InputPoller poller = ControlFlex.getInputPoller();
        ControllerState state = poller != null ? poller.getControllerState() : null;
        boolean hasState = state != null && state.isConnected;
        float sx = hasState ? (left ? state.leftStickX : state.rightStickX) : 0f;
        float sy = hasState ? (left ? state.leftStickY : state.rightStickY) : 0f;
        GuiHelper.drawStickViz(g, vx, vy, VIZ_SIZE, deadzone, outerDeadzone, sx, sy);
        // Returns the y just below the visualiser, plus a 7px gap.
        return vy + VIZ_SIZE + 7;
    }

    // ── Word-wrapped, scaled-down helper text ──

    private int drawWrappedDesc(GuiGraphicsExtractor g, int x, int lineY, int wrapWidth, String text) {
        // Text is drawn at 0.8 scale, so the wrap width is divided by the scale; a wrapWidth of
        // 200 gives a logical width of 250, which occupies 200px once scaled.
        Font font = Minecraft.getInstance().font;
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(wrapWidth / scale));
        int lineH = GuiHelper.entryCardSubtitleLineHeight(font);
        int color = 0xFF666688;
        // Each newline-separated paragraph wraps on its own; a paragraph that wraps to no lines
        // still advances one line height, which keeps blank lines as spacing.
        for (String para : text.split("\n")) {
            List<String> lines = LockChrome.wrapPlain(para, logical, font::width);
            if (lines.isEmpty()) { lineY += lineH; continue; }
            for (String line : lines) {
                // Translating before scaling puts each line's origin at (x, lineY) in unscaled
                // coordinates, and popping restores the pose for later drawing.
                g.pose().pushMatrix();
                g.pose().translate(x, lineY);
                g.pose().scale(scale, scale);
                g.text(font, line, 0, 0, color);
                g.pose().popMatrix();
                lineY += lineH;
            }
        }
        // Returns the y below the last drawn line.
        return lineY;
    }

    // ── Per-stick: Movement + Camera response curve ──

    private GamepadSelectionConfig.StickTuning currentTuning() {
        // Falls back to a new default StickTuning when there is no selector, no selected uid or no
        // stored tuning for that uid.
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String uid = selector != null ? selector.getCurrentUid() : null;
        GamepadSelectionConfig.StickTuning t = uid == null ? null : selector.getConfig().getStickTuning(uid);
        return t != null ? t : new GamepadSelectionConfig.StickTuning();
    }

    private int drawCurveButton(GuiGraphicsExtractor g, boolean editable, int x, int y, boolean movement) {
        currentTuning();
        // The label shows the curve name from the runtime tuning held by ControlFlex.
        GamepadSelectionConfig.StickTuning runtime = ControlFlex.getCurrentStickTuning();
        String label = I18n.get(movement
                ? "controlflex.calibration.movement_curve"
                : "controlflex.calibration.camera_curve",
                (movement ? runtime.movementResponseCurve : runtime.cameraResponseCurve).name());
        // A new button is built and registered with the host on each render; it is disabled rather
        // than hidden when the panel is not editable.
        Button button = Button.builder(Component.literal(label), b -> cycleCurve(movement))
                .bounds(x, y, colW, BTN_H).build();
        if (!editable) button.active = false;
        host.settings().addRightPanelWidget(button);
        return y;
    }

    private void cycleCurve(boolean movement) {
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String uid = selector != null ? selector.getCurrentUid() : null;
        // Curve changes need a selected gamepad; without one the click does nothing.
        if (uid == null) return;

        GamepadSelectionConfig.StickTuning t = selector.getConfig().getStickTuning(uid);
        if (t == null) t = new GamepadSelectionConfig.StickTuning();

        StickResponseCurve[] curves = StickResponseCurve.values();
        StickResponseCurve current = movement ? t.movementResponseCurve : t.cameraResponseCurve;
        // Advances to the next enum constant and wraps: with N curves, ordinal N-1 becomes (N) % N
        // = 0, the first curve.
        StickResponseCurve next = curves[(current.ordinal() + 1) % curves.length];
        if (movement) t.movementResponseCurve = next;
        else t.cameraResponseCurve = next;

        // Stored under the uid, saved, and pushed as the runtime tuning, so the next render's
        // label shows the new curve.
        selector.getConfig().putStickTuning(uid, t);
        selector.getConfig().save();
        ControlFlex.setCurrentStickTuning(t);
    }

    /** Trigger axis visualiser bar (full slider width x TRIGGER_VIZ_H px). */
    private int drawTriggerViz(GuiGraphicsExtractor g, int vx, int vy, float deadzone, boolean left) {
        InputPoller poller = ControlFlex.getInputPoller();
        ControllerState state = poller != null ? poller.getControllerState() : null;
        // A disconnected or missing controller reads as an unpressed trigger (0).
        float val = (state != null && state.isConnected) ?
                (left ? state.leftTrigger : state.rightTrigger) : 0f;
        GuiHelper.drawTriggerViz(g, vx, vy, sliderW, TRIGGER_VIZ_H, deadzone, val);
        // Returns the y below the bar, plus a 7px gap.
        return vy + TRIGGER_VIZ_H + 7;
    }

    /** Auto-calibrate button (left-aligned under sliders) with progress hint; returns its y. */
    private int drawCalibrateButton(GuiGraphicsExtractor g, boolean editable, int x, int lineY,
                                    DeadzoneConfig.CalibTarget target) {
        // Only the button whose target is active shows the calibrating label; clicking it again
        // cancels, through startCalibration.
        boolean calibrating = activeCalibTarget == target;
        Button button = Button.builder(
                Component.translatable(calibrating ? "controlflex.calibration.calibrating"
                                                   : "controlflex.calibration.auto_calibrate"),
                b -> startCalibration(target))
                .bounds(x, lineY, BTN_W, BTN_H).build();
        if (!editable) button.active = false;
        host.settings().addRightPanelWidget(button);

        if (calibrating) {
            InputPoller poller = ControlFlex.getInputPoller();
            DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
            // Falls back to 60 samples for the percentage when no config is available.
            int maxS = dc != null ? dc.getMaxSamplesForTarget() : 60;
            // The multiplication is widened to long before dividing; for example, 30 samples of 60
            // gives 50.
            int pct = (int) ((long) calibrationSamples * 100 / maxS);
            g.text(Minecraft.getInstance().font,
                    I18n.get("controlflex.calibration.calibrate_hint", pct),
                    x + BTN_W + 4, lineY + 4, 0xFFFFFF55);
        }
        // Returns the top y; callers add BTN_H themselves.
        return lineY;
    }

    // ── Slider interaction ──

    public boolean handleClick(int mouseX, int mouseY, boolean editable) {
        // In read-only mode clicks are ignored and no gesture starts.
        if (!editable) return false;
        if (handleSliderHit(mouseX, mouseY)) {
            gestureDirty = true;
            GamepadSelector selector = ControlFlex.getGamepadSelector();
            // Records the pad the gesture belongs to; drag and release check it before changing or
            // saving values.
            gestureUid = selector != null ? selector.getCurrentUid() : null;
            return true;
        }
        return false;
    }

    public void handleDrag(int mouseX, int mouseY) {
        // Only continues a gesture that began with a slider hit in handleClick.
        if (!gestureDirty) return;
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String uid = selector != null ? selector.getCurrentUid() : null;
        // If the selected pad changed mid-drag, the gesture ends, so the later release saves
        // nothing.
        if (!Objects.equals(uid, gestureUid)) {
            gestureDirty = false;
            return;
        }
        handleSliderHit(mouseX, mouseY);
    }

    public void handleRelease() {
        if (!gestureDirty) return;
        gestureDirty = false;
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String uid = selector != null ? selector.getCurrentUid() : null;
        // Values are saved only when the selected uid is still the one recorded at click time.
        if (!Objects.equals(uid, gestureUid)) return;

        InputPoller poller = ControlFlex.getInputPoller();
        DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
        if (dc != null) persistFromRuntime(dc);
    }

    public boolean isGestureActive() { return gestureDirty; }

    /**
     * Hit-test the four deadzone sliders and write the 0..MAX_DEADZONE value
     * of each hit slider into the runtime deadzone config.
     */
    private boolean handleSliderHit(int mouseX, int mouseY) {
        InputPoller poller = ControlFlex.getInputPoller();
        DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
        if (dc == null) return false;

        boolean hit = false;
        if (GuiHelper.isHorizontalSliderHit(mouseX, mouseY, sliderLeftStickY, col1X, sliderW, SLIDER_H)) {
            dc.setLeftStickInnerDeadzone(sliderRatio(mouseX, col1X));
            hit = true;
        }
        if (GuiHelper.isHorizontalSliderHit(mouseX, mouseY, sliderRightStickY, col2X, sliderW, SLIDER_H)) {
            dc.setRightStickInnerDeadzone(sliderRatio(mouseX, col2X));
            hit = true;
        }
        if (GuiHelper.isHorizontalSliderHit(mouseX, mouseY, sliderLeftTriggerY, col1X, sliderW, SLIDER_H)) {
            dc.setLeftTriggerDeadzone(sliderRatio(mouseX, col1X));
            hit = true;
        }
        if (GuiHelper.isHorizontalSliderHit(mouseX, mouseY, sliderRightTriggerY, col2X, sliderW, SLIDER_H)) {
            dc.setRightTriggerDeadzone(sliderRatio(mouseX, col2X));
            hit = true;
        }
        return hit;
    }

    /** raw 0..1 slider value scaled to the 0..MAX_DEADZONE deadzone range. */
    private float sliderRatio(int mouseX, int x) {
        // A raw ratio of 0.5 gives a deadzone of 0.25; the clamp keeps the result within
        // 0..MAX_DEADZONE.
        float pct = GuiHelper.horizontalSliderRatio(mouseX, x, sliderW);
        return Math.max(0f, Math.min(MAX_DEADZONE, pct * MAX_DEADZONE));
    }

    // ── Auto calibration ──

    public void tick() {
        // Does nothing unless this section started a calibration.
        if (activeCalibTarget == DeadzoneConfig.CalibTarget.NONE) return;

        InputPoller poller = ControlFlex.getInputPoller();
        DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
        if (dc == null) { cancelAutoCalibration(); return; }
        // Cancels when the config's own target no longer matches, when it has stopped calibrating,
        // or when no gamepad is selected.
        if (activeCalibTarget != dc.getCalibTarget()) { cancelAutoCalibration(); return; }

        GamepadSelector selector = ControlFlex.getGamepadSelector();
        if (!dc.isCalibrating() || selector == null || !selector.hasSelection()) {
            cancelAutoCalibration();
            return;
        }

        // Passes raw axes 0 through 5 of the current pad in that order; DeadzoneConfig decides
        // which ones the target uses.
        dc.addCalibrationSample(
                poller.getRawAxisForCurrentPad(0), poller.getRawAxisForCurrentPad(1),
                poller.getRawAxisForCurrentPad(2), poller.getRawAxisForCurrentPad(3),
                poller.getRawAxisForCurrentPad(4), poller.getRawAxisForCurrentPad(5));
        calibrationSamples++;

        int maxS = dc.getMaxSamplesForTarget();
        // With a target of 60 samples, the 60th tick finishes calibration, clears the local state
        // and saves the resulting values to the selected pad.
        if (calibrationSamples >= maxS) {
            dc.finishCalibration();
            activeCalibTarget = DeadzoneConfig.CalibTarget.NONE;
            calibrationSamples = 0;
            persistFromRuntime(dc);
        }
    }

    private void startCalibration(DeadzoneConfig.CalibTarget target) {
        // Acts as a toggle: clicking the active target cancels it, and clicking another target
        // cancels the running one before starting the new one.
        if (activeCalibTarget == target) { cancelAutoCalibration(); return; }
        if (activeCalibTarget != DeadzoneConfig.CalibTarget.NONE) cancelAutoCalibration();

        InputPoller poller = ControlFlex.getInputPoller();
        DeadzoneConfig dc = poller != null ? poller.getDeadzoneConfig() : null;
        // If the config is missing, nothing starts, though any previous calibration has already
        // been cancelled.
        if (dc == null) return;
        activeCalibTarget = target;
        calibrationSamples = 0;
        dc.startCalibration(target);
    }

    /** Cancel any in-progress auto-calibration and reset the slider gesture state. */
    public void cancelAutoCalibration() {
        InputPoller poller = ControlFlex.getInputPoller();
        if (poller != null) {
            DeadzoneConfig dc = poller.getDeadzoneConfig();
            // The config's flag is cleared only when it reports that it is calibrating.
            if (dc != null && dc.isCalibrating()) dc.setCalibratingFalse();
        }
        activeCalibTarget = DeadzoneConfig.CalibTarget.NONE;
        calibrationSamples = 0;
        // Also ends any slider gesture without saving it.
        gestureDirty = false;
        gestureUid = null;
    }

    /**
     * Copies all six runtime deadzone values into a new Calibration, stores it under the currently
     * selected uid and saves; with no selected uid nothing is written.
     */
    private void persistFromRuntime(DeadzoneConfig dc) {
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String uid = selector != null ? selector.getCurrentUid() : null;
        if (uid == null) return;

        GamepadSelectionConfig.Calibration cal = new GamepadSelectionConfig.Calibration();
        cal.leftStickInnerDeadzone = dc.getLeftStickInnerDeadzone();
        cal.leftStickOuterDeadzone = dc.getLeftStickOuterDeadzone();
        cal.rightStickInnerDeadzone = dc.getRightStickInnerDeadzone();
        cal.rightStickOuterDeadzone = dc.getRightStickOuterDeadzone();
        cal.leftTrigger = dc.getLeftTriggerDeadzone();
        cal.rightTrigger = dc.getRightTriggerDeadzone();
        selector.getConfig().putCalibration(uid, cal);
        selector.getConfig().save();
    }

}
