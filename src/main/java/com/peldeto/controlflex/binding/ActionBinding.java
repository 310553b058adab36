/*
 * Holds one action's binding: its id, an ordered chord of controller button ids and a trigger
 * mode, and converts it to and from the stored form "id1+id2|MODE". The constructors and
 * setControllerButtons copy the incoming list. getControllerButtons returns the live list, so
 * clear() or a caller's edits change this binding directly. deserialize drops empty, disallowed
 * and repeated button ids, keeping first-seen order.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.guide.glyph.ButtonDisplayNames;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkinAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ActionBinding {
    private final String actionId;
    private List<String> controllerButtons;
    private TriggerMode triggerMode;

    /**
     * The list is copied, so later changes to the caller's list do not reach this binding.
     */
    public ActionBinding(String actionId, List<String> controllerButtons, TriggerMode triggerMode) {
        this.actionId = actionId;
        this.controllerButtons = new ArrayList<>(controllerButtons);
        this.triggerMode = triggerMode;
    }

    /**
     * A null or empty button id gives an unbound binding with an empty chord.
     */
    public ActionBinding(String actionId, String controllerButton, TriggerMode triggerMode) {
        this.actionId = actionId;
        this.controllerButtons = new ArrayList<>();
        if (controllerButton != null && !controllerButton.isEmpty()) {
            this.controllerButtons.add(controllerButton);
        }
        this.triggerMode = triggerMode;
    }

    public String getActionId() {
        return actionId;
    }

    public List<String> getControllerButtons() {
        return controllerButtons;
    }

    public TriggerMode getTriggerMode() {
        return triggerMode;
    }

    public void setControllerButtons(List<String> buttons) {
        this.controllerButtons = new ArrayList<>(buttons);
    }

    public void setTriggerMode(TriggerMode mode) {
        this.triggerMode = mode;
    }

    public void clear() {
        controllerButtons.clear();
    }

    public boolean isBound() {
        return !controllerButtons.isEmpty();
    }

    /** Compares trigger mode and the ordered controller button chord. */
    public static boolean sameEffectiveBinding(ActionBinding a, ActionBinding b) {
        if (a == b) {
            return true;
        }
        return a.getTriggerMode() == b.getTriggerMode()
                && a.getControllerButtons().equals(b.getControllerButtons());
    }

    /**
     * Joins display names with " + ", so ids a and b come out as "A + B" in the current skin's
     * short names.
     */
    public String getButtonsDisplayString() {
        if (controllerButtons.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < controllerButtons.size(); i++) {
            if (i > 0) sb.append(" + ");
            sb.append(getButtonDisplayName(controllerButtons.get(i)));
        }
        return sb.toString();
    }

    /**
     * The name depends on the active glyph skin and the PlayStation 5 flag, so the same id can
     * render differently when the skin changes.
     */
    public static String getButtonDisplayName(String btnId) {
        if (btnId == null) return "";
        return ButtonDisplayNames.shortName(GuideGlyphSkinAccess.current(), btnId,
                GuideGlyphSkinAccess.isPlaystation5());
    }

    /**
     * An empty chord with PRESS or a null mode gives "", which deserialize reads back as PRESS.
     * Any other mode is kept as "|" plus its name, which deserialize reads back as an unbound
     * binding with that mode.
     */
    public String serialize() {
        if (controllerButtons.isEmpty()) {
            if (triggerMode != null && triggerMode != TriggerMode.PRESS) {
                return "|" + triggerMode.name();
            }
            return "";
        }
        String buttons = String.join("+", controllerButtons);
        return buttons + "|" + triggerMode.name();
    }

    public static ActionBinding deserialize(String actionId, String data) {
        if (data == null || data.isEmpty()) {
            return new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        }

        // String.split drops trailing empty pieces, so "a+b|" yields one part and the mode falls
        // back to PRESS.
        String[] parts = data.split("\\|");
        String buttonsPart = parts[0];
        TriggerMode mode = parts.length > 1 ? TriggerMode.fromName(parts[1]) : TriggerMode.PRESS;

        // LinkedHashSet removes repeats but keeps first-seen order, so "a+a+b" becomes chord a, b
        // if both are allowed.
        LinkedHashSet<String> uniqueButtons = new LinkedHashSet<>();
        if (!buttonsPart.isEmpty()) {
            for (String btn : buttonsPart.split("\\+")) {
                if (!btn.isEmpty() && BindingKeyboardIds.isAllowedInUserBinding(btn)) {
                    uniqueButtons.add(btn);
                }
            }
        }
        return new ActionBinding(actionId, new ArrayList<>(uniqueButtons), mode);
    }
}
