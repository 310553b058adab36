/*
 * Runs a modal dialog that creates (ADD) or edits (EDIT) a virtual keyboard/mouse key: the
 * keyboard key or mouse button comes from a Bind capture or a special-keys selector, and each
 * layer row holds a controller binding and a membership checkbox. Each call to render, handleClick
 * and handleScroll rebuilds a VkModalLayout from the font, screen size and uiScale. The body is a
 * list of ModalBodyLine entries, some of them spacer lines whose positions are recorded in index
 * fields. The drawing, hit-zone and dropdown-placement code finds those rows by walking the same
 * lines with advanceLineY. Every change goes through VirtualKbmManager and is followed by
 * afterMutation. In ADD, capturedKeyDef and mergedIntoExisting record what was created or merged,
 * so that closing without Add can undo it; attachHost should come before any open call, because
 * every toast and capture goes through the host.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.VirtualKbmKeyDef;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.binding.VkbmKeyEntry;
import com.peldeto.controlflex.compat.KeyConflictIndex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Virtual-KBM modal — custom screen-level chrome
 * (bordered frame, bold title with separator, 16-px button row).
 */
public class VirtualKbmModal {

    // === Object-size matrix ==================================================
    // Modal Chrome
    private static final float MODAL_MAX_SCREEN_WIDTH_RATIO      = 0.80f;
    /**
     * Both ratios apply to the screen size divided by uiScale. At 1920x1080 and uiScale 1, the
     * inner window is 1536 px wide and at most 864 px tall.
     */
    private static final float MODAL_MAX_SCREEN_HEIGHT_RATIO     = 0.80f;
    /**
     * Default gapBefore for body lines, and the trailing part of the header block height in
     * finishLayout.
     */
    private static final int MODAL_SECTION_GAP                   = 4;
    /**
     * Vertical padding above and below the footer buttons, so the button row is BTN_H + 2 * 6 = 28
     * px tall.
     */
    private static final int BTN_ROW_PAD                         = 6;

    /**
     * Horizontal space between adjacent footer buttons when finishLayout right-aligns them.
     */
    private static final int BTN_GAP       = 8;
    private static final int BTN_ROW_BG    = 0xFF2A2A2A;
    /**
     * Fixed footer button size, shared by drawButton and hitBtn so that the drawn hover area and
     * the click area match.
     */
    private static final int BTN_W         = 56;
    private static final int BTN_H         = 16;

    // Internal padding.
    private static final int PAD_X = 8;
    /**
     * PAD_X also places the scrollbar track and pads the channel hit zone; PAD_Y only offsets the
     * title from the top border.
     */
    private static final int PAD_Y = 6;

    // Title separator padding.
    private static final int SEPARATOR_PAD = 3;

    // Text colors
    private static final int TITLE_COLOR        = 0xFFFFFFFF;
    /**
     * Used for every line in both conflict sections: group prefixes, bullet entries and the
     * explanation.
     */
    private static final int WARNING_COLOR      = 0xFFFFAA55; // conflict
    // Inter-section gap.
    private static final int SECTION_GAP = 22;
    /**
     * Gap above the channel name line in the events section.
     */
    private static final int OPTION_GAP         = 8;
    /**
     * Gap above description and conflict-prefix lines.
     */
    private static final int DESC_GAP            = 8;
    private static final int DESC_COLOR          = 0xFFAAAAAA;
    private static final int SECTION_TITLE_COLOR = 0xFF55AAFF;

    // === Layer membership table ==============================================
    private static final int LAYER_ROW_H       = 22;
    private static final int LAYER_COL_GAP     = 4;
    /**
     * Minimum width of the layer-name column; layerTableCols gives the column more width when the
     * modal is wide.
     */
    private static final int LAYER_COL_LAYER_W = 132;
    /**
     * Preferred width of the controller (Bind) column, the only column layerTableCols shrinks (to
     * a 40 px floor) when the grid overflows.
     */
    private static final int LAYER_COL_BUTTON_W = 96;
    private static final int LAYER_COL_TRIGGER_W = 80;
    private static final int LAYER_COL_RESET_W  = 32;
    private static final int LAYER_COL_CLEAR_W  = 32;

    /**
     * Inset on each side of a field's content when chevrons are shown, so centered text does not
     * overlap the "<" and ">" marks.
     */
    private static final int EDIT_CHEVRON_GUTTER = 10;
    private static final int EDIT_CHEVRON_COLOR = 0xFF6A6A78;
    private static final int EDIT_CHEVRON_HOVER = 0xFFB0B0BC;
    private static final int EDIT_CELL_ACTIVE_BORDER = 0xFF3A6A3A;
    private static final int AWAITING_FIELD_BG = 0xFF1A2E1A;
    /**
     * Scale for the text drawn inside fields (key label, capture prompt, HOLD label);
     * drawScaledCenteredFieldText widens its clip width by the inverse of this scale.
     */
    private static final float MODE_LABEL_SCALE = 0.80f;
    /**
     * Scale of the dash drawn in an empty field.
     */
    private static final float EMPTY_GLYPH_SCALE = 0.55f;
    private static final int EMPTY_UNBOUND_COLOR = 0xFF3A3A48;

    private static final int HOVER_COPY   = 0xFF44AA44;
    private static final int HOVER_RESET  = 0xFFAA4444;
    private static final int HOVER_DELETE = 0xFFAA4444;
    private static final int HOVER_DONE   = 0xFF555555;
    private static final int HOVER_ADD    = 0xFF44AA44;
    private static final int HOVER_CANCEL = 0xFF555555;

    /**
     * A row's index li reads this array, names the hit-zone ids ("layer-bind-3" and so on) and
     * picks the label in layerLabelKey, so the label switch depends on this order.
     */
    private static final String[] LAYER_ORDER = VkbmKeyEntry.LAYERS;

    // === Modes ===============================================================
    private enum Mode { ADD, EDIT }

    // === Open state ==========================================================
    private BindingPanelHost host;
    /**
     * True between openAdd/openEdit and closeInternal; every public input and render entry returns
     * early while false.
     */
    private boolean open;
    /**
     * Picks the footer buttons, whether the keyboard row is editable, and which field activeKeyDef
     * reads.
     */
    private Mode mode = Mode.ADD;

    /** EDIT: key being edited. ADD: unused. */
    private String editKeyDef;
    /** ADD: keyboard key captured by Bind (null until bound). */
    private String capturedKeyDef;
    /** ADD: true when the captured key already existed (merged, not created). */
    private boolean mergedIntoExisting;
    /** Bind field in "press a keyboard key" capture state (keyboard bind idiom). */
    private boolean awaitingMcKey;

    /** Layer currently capturing a controller binding, or null. */
    private String capturingLayer;

    /** Default layer membership for the next newly created key, by add context. */
    private String addDefaultLayer;

    /**
     * Written only by render and read by computeLayout, so the layouts built for click and scroll
     * events use the scale of the most recent frame.
     */
    private float uiScale = 1.0f;
    /**
     * Pixels scrolled down in the body. handleScroll keeps it between 0 and maxScroll, and render
     * clamps it again when content shrinks.
     */
    private int detailScrollOffset = 0;
    /**
     * Latest layout built by render, click or scroll handling; set to null on close.
     */
    private VkModalLayout currentLayout;
    /**
     * Epoch milliseconds until which the copy toast is drawn; copyInfo sets it to now + 3000.
     */
    private long copyToastUntilMs = 0L;

    /**
     * Hit zones rebuilt on every render. The click paths compute their own fresh list instead of
     * reading this one.
     */
    private List<InteractiveItem> interactiveItems = List.of();
    /**
     * Body-line positions of the custom-painted rows. -1 means computeLayout has not placed them
     * yet, and the drawing and positioning helpers return early in that case.
     */
    private int keyboardRowLineIndex = -1;
    private int layerTableHeaderLineIndex = -1;
    private int channelLineIndex = -1;
    /**
     * Element li holds the body-line index of layer row li. Lookups use contains/indexOf on the
     * body-line index to turn it back into li.
     */
    private final List<Integer> layerRowLineIndexes = new ArrayList<>();

    /**
     * Cached conflict index, built lazily for the active key and reused
     * while that key is unchanged.
     */
    private String indexForKeyDef;
    /**
     * Rebuilt by conflictIndex whenever the active key differs from indexForKeyDef. Setting
     * indexForKeyDef to null after a mutation forces the next layout to rebuild it.
     */
    private KeyConflictIndex cachedConflictIndex;

    /** Special-keys dropdown for the keyboard row (ADD mode only). */
    private final DropdownField specialKeysDropdown = SpecialKeysDropdown.create(true);

    /**
     * The host may stay null; every host call in this class is null-guarded, so toasts, captures
     * and notifications are then skipped.
     */
    public void attachHost(BindingPanelHost host) {
        this.host = host;
    }

    /**
     * Callers use this to decide whether input should reach the modal at all.
     */
    public boolean isOpen() {
        return open;
    }

    /** Open the modal in create mode - no key exists until one is captured. */
    public void openAdd(String defaultLayer) {
        if (host != null) host.blurBindingSearchIfFocused();
        // Resets every capture field, the scroll position and the conflict cache, so nothing from
        // a previous session carries into the new ADD session.
        this.open = true;
        this.mode = Mode.ADD;
        this.editKeyDef = null;
        this.capturedKeyDef = null;
        this.mergedIntoExisting = false;
        this.awaitingMcKey = false;
        this.capturingLayer = null;
        this.detailScrollOffset = 0;
        this.indexForKeyDef = null;
        // May be null. A newly created key then joins no layer, and commitCapturedKey treats any
        // existing key as a duplicate.
        this.addDefaultLayer = defaultLayer;
        specialKeysDropdown.close();
        // An index of -1 shows no selection until a special key is chosen or synced.
        specialKeysDropdown.setSelected(-1);
        specialKeysDropdown.setReadOnly(false);
    }

    /** Open the modal editing an existing key. */
    public void openEdit(String keyDef) {
        if (host != null) host.blurBindingSearchIfFocused();
        this.open = true;
        this.mode = Mode.EDIT;
        this.editKeyDef = keyDef;
        // mergedIntoExisting and addDefaultLayer keep their old values; they are only acted on
        // together with a non-null capturedKeyDef, which is cleared here.
        this.capturedKeyDef = null;
        this.awaitingMcKey = false;
        this.capturingLayer = null;
        this.detailScrollOffset = 0;
        this.indexForKeyDef = null;
        specialKeysDropdown.close();
        specialKeysDropdown.setSelected(-1);
        // EDIT keeps the selector read-only.
        specialKeysDropdown.setReadOnly(true);
    }

    public void close() {
        // Closing create mode without Add discards the captured key.
        closeInternal(mode == Mode.ADD);
    }

    /** Close after a committed action (Add/Done). Never discards. */
    private void closeCommitted() {
        closeInternal(false);
    }

    /**
     * Shared close path. resetCapturedKey runs first, while capturingLayer is still set, so that
     * it can dismiss a pending controller capture before the key is removed.
     */
    private void closeInternal(boolean discardAdd) {
        if (discardAdd) {
            resetCapturedKey();
        }
        open = false;
        awaitingMcKey = false;
        capturingLayer = null;
        specialKeysDropdown.close();
        detailScrollOffset = 0;
        // Clearing the hit zones and layout means nothing from the closed session is reused if the
        // modal reopens before the next render.
        interactiveItems = List.of();
        currentLayout = null;
        // Runs even when discardAdd is false, so a host-side controller capture never outlives the
        // modal.
        if (host != null) host.dismissCaptureIfCapturing();
    }

    /** Cancel an in-progress keyboard Bind capture; true when consumed. */
    public boolean cancelMcKeyCapture() {
        // Returns false when no keyboard capture is active, so the caller can give Escape another
        // meaning.
        if (!awaitingMcKey) return false;
        awaitingMcKey = false;
        return true;
    }

    /** Close an open special-keys dropdown; true when consumed. */
    public boolean closeSpecialKeysDropdown() {
        if (!specialKeysDropdown.isOpen()) return false;
        specialKeysDropdown.close();
        return true;
    }

    /** Resolve a pending keyboard Bind capture; true when fully handled. Esc cancels; modifier keys ignored. */
    public boolean handleMcKeyCapture(int keyCode, int scanCode) {
        // Returning false lets the caller handle the key normally when the modal is closed or not
        // capturing.
        if (!open || !awaitingMcKey) return false;
        // Escape cancels instead of being bound, so it cannot become a virtual key through this
        // path.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            return cancelMcKeyCapture();
        }
        // A lone Shift/Ctrl/Alt press is consumed while capture continues. The held modifier is
        // read later by modifierFromScreen, so pressing Shift and then A captures SHIFT + A.
        if (isModifierKeyCode(keyCode)) return true; // wait for the primary key
        // The modifier argument is 0 because the modifier is stored separately in
        // VirtualKbmKeyDef, not in the key.
        InputConstants.Key key = InputConstants.getKey(new KeyEvent(keyCode, scanCode, 0));
        VirtualKbmKeyDef def = VirtualKbmKeyDef.of(modifierFromScreen(), key);
        // A rejected key shows a toast and leaves awaitingMcKey true, so the next key press is
        // still captured.
        if (def == null) {
            showToast(I18n.get("controlflex.vkbm.modal.invalid_key"));
            return true;
        }
        commitCapturedKey(def);
        return true;
    }

    /**
     * Commit a captured keyboard key (from either the keyboard-row Bind or the
     * special-keys selector): create a fresh key (optionally member of the
     * Add-context layer), or adopt an existing key with its bindings untouched.
     */
    private void commitCapturedKey(VirtualKbmKeyDef def) {
        // Without a manager, capture ends and nothing changes.
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm == null) { awaitingMcKey = false; return; }
        String serialized = def.serialize();
        // Capturing the key that is already held is a no-op, which avoids removing and recreating
        // the same entry.
        if (serialized.equals(capturedKeyDef)) { awaitingMcKey = false; return; }
        VkbmKeyEntry existing = vkbm.getEntry(serialized);
        // An existing key counts as a duplicate when there is no default layer or the key is
        // already in that layer. Example: a key that is only in "shift1", with "main" as default,
        // is adopted rather than rejected.
        if (existing != null && (addDefaultLayer == null || existing.isLayerEnabled(addDefaultLayer))) {
            awaitingMcKey = false;
            showToast(I18n.get("controlflex.vkbm.duplicate_key"));
            // Resets the selector to the capture that is still current.
            syncSpecialKeysDropdown();
            return;
        }
        // Supersede an earlier capture from this modal.
        if (capturedKeyDef != null) {
            // Undoes the previous capture first. A merged key gets clearLayer on the default
            // layer; a key created here is removed.
            if (mergedIntoExisting) vkbm.clearLayer(capturedKeyDef, addDefaultLayer);
            else vkbm.removeKey(capturedKeyDef);
        }
        // Reaching this branch with an existing key implies addDefaultLayer is non-null and the
        // key is not yet a member of that layer.
        if (existing != null) {
            // Adopt the existing key: bindings untouched; add as member of the default layer.
            if (!vkbm.setLayerEnabled(serialized, addDefaultLayer, true)) {
                // The default layer already binds the same combo.
                showToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                // The earlier capture was already undone above, so the modal falls back to no
                // captured key. afterMutation still runs because that undo changed the manager.
                capturedKeyDef = null;
                mergedIntoExisting = false;
                awaitingMcKey = false;
                indexForKeyDef = null;
                syncSpecialKeysDropdown();
                afterMutation();
                return;
            }
            // Marks the capture as a merge, so that Cancel or a new capture clears only the
            // default layer and keeps the rest of the pre-existing key.
            mergedIntoExisting = true;
        } else {
            // A fresh entry; its removal on discard is checked through removeKey's return value in
            // resetCapturedKey.
            vkbm.createEntry(serialized);
            // The result is not checked here, unlike the merge branch above.
            if (addDefaultLayer != null) vkbm.setLayerEnabled(serialized, addDefaultLayer, true);
            mergedIntoExisting = false;
        }
        capturedKeyDef = serialized;
        awaitingMcKey = false;
        // Forces conflictIndex to rebuild for the new key on the next layout.
        indexForKeyDef = null;
        syncSpecialKeysDropdown();
        afterMutation();
    }

    /** Drop the captured key, undoing its creation or merge. */
    private void resetCapturedKey() {
        // Ends any keyboard capture first, so a click after Reset/Clear is not captured as a key.
        awaitingMcKey = false;
        // A layer capture still pending on the host is dismissed before the key goes away.
        if (capturingLayer != null && host != null) {
            host.dismissCaptureIfCapturing();
            capturingLayer = null;
        }
        if (capturedKeyDef != null) {
            VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
            if (vkbm != null) {
                // Mirrors the two undo branches of commitCapturedKey. For a created key,
                // afterMutation only runs when removeKey reports an actual removal.
                if (mergedIntoExisting) {
                    vkbm.clearLayer(capturedKeyDef, addDefaultLayer);
                    afterMutation();
                } else if (vkbm.removeKey(capturedKeyDef)) {
                    afterMutation();
                }
            }
        }
        // The captured-key state is cleared even when no manager is available, so the modal always
        // returns to the empty ADD view.
        capturedKeyDef = null;
        mergedIntoExisting = false;
        indexForKeyDef = null;
        syncSpecialKeysDropdown();
    }

    /** The Special keys selector's bounds from the keyboard row's trigger cell. */
    private void positionSpecialKeysDropdown(LayerTableCols cols, int contentTop, int contentH) {
        // The selector sits exactly on the Mode column cell of the keyboard row.
        specialKeysDropdown.setBounds(cols.triggerX(), contentTop, cols.triggerW(), contentH);
    }

    /** Lay the selector over its trigger cell; false when the keyboard row is absent. */
    private boolean positionSpecialKeysDropdown(Font font, VkModalLayout layout) {
        // Returns false before the first computeLayout; click handling then skips the selector.
        if (keyboardRowLineIndex < 0) return false;
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        // Walks the body lines like render does, so the selector follows the current scroll
        // offset.
        int y = layout.bodyTop() - detailScrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == keyboardRowLineIndex) {
                // The +1 offset and 17 px height match drawKeyboardBindingRow, so the selector
                // lines up with the drawn field.
                positionSpecialKeysDropdown(cols, textTop + 1, 17);
                return true;
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return false;
    }

    private boolean handleSpecialKeysDropdownClick(double mouseX, double mouseY, VkModalLayout layout, Font font) {
        // Bounds are recomputed from this click's layout before hit testing, because scroll or
        // resize may have moved the row since the last frame.
        if (!positionSpecialKeysDropdown(font, layout)) return false;
        int prev = specialKeysDropdown.selected();
        // Not consumed means the click missed both the button and the open list, and the caller
        // keeps processing it.
        if (!specialKeysDropdown.mouseClicked(mouseX, mouseY)) return false;
        awaitingMcKey = false; // any selector click ends a keyboard Bind idiom
        int next = specialKeysDropdown.selected();
        // Only a real new choice commits; picking the same entry again or closing without a choice
        // changes nothing.
        if (next >= 0 && next != prev) {
            applySpecialKey(next);
        }
        return true;
    }

    private void applySpecialKey(int index) {
        // Returns without change when the index has no key.
        InputConstants.Key key = SpecialKeysDropdown.keyAt(index);
        if (key == null) return;
        // Special keys are always captured without a modifier, unlike the Bind route, which reads
        // the held modifier.
        VirtualKbmKeyDef def = VirtualKbmKeyDef.of(ModifierKey.NONE, key);
        if (def == null) {
            showToast(I18n.get("controlflex.vkbm.modal.invalid_key"));
            syncSpecialKeysDropdown();
            return;
        }
        // commitCapturedKey may reject the key as a duplicate; the sync below then puts the
        // selector back to what is actually captured.
        commitCapturedKey(def);
        // A commit may be rejected; re-sync shows the actual key.
        syncSpecialKeysDropdown();
    }

    /** Make the selector show the captured modifier-less special key, if any. */
    private void syncSpecialKeysDropdown() {
        // Selector shows nothing when no key is captured.
        if (capturedKeyDef == null) {
            specialKeysDropdown.setSelected(-1);
            return;
        }
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(capturedKeyDef);
        // Only a modifier-less key can match a selector entry; a key captured with a modifier
        // shows no selection.
        if (def != null && def.modifier() == ModifierKey.NONE) {
            specialKeysDropdown.setSelected(SpecialKeysDropdown.indexOf(def.key(), true));
        } else {
            specialKeysDropdown.setSelected(-1);
        }
    }

    // === Layer controller capture ===========================================

    /** Start a controller capture on a layer row's Bind button. */
    private void startPadCapture(String layer) {
        // A controller capture needs both the host, which runs it, and a key to bind to. Before an
        // ADD capture there is no key, so the row does nothing.
        if (host == null || activeKeyDef() == null) return;
        awaitingMcKey = false;
        // The host gets the action id "vkbm:" + key. The callback reads activeKeyDef again when it
        // runs, so it binds to whatever key is active at that moment.
        host.startVirtualKbmCapture("vkbm:" + activeKeyDef(), layer, binding -> {
            // Cleared before the null check, so both cancel and success drop the row's capture
            // styling.
            capturingLayer = null;
            if (binding == null) return; // cancelled
            VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
            if (vkbm == null) return;
            String key = activeKeyDef();
            if (key == null) return;
            // A false return means the layer already uses this combo; the toast reports it and the
            // host is not notified.
            if (!vkbm.setLayer(key, layer, binding.getControllerButtons())) {
                showToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                return;
            }
            afterMutation();
        });
        // Set after the host call and cleared by the callback or by any of the dismissal paths.
        capturingLayer = layer;
    }

    /** Key currently being edited (EDIT) or captured (ADD), or null. */
    private String activeKeyDef() {
        // EDIT reads editKeyDef and ADD reads capturedKeyDef, so before an ADD capture this is
        // null and the layer rows draw as inactive.
        return mode == Mode.EDIT ? editKeyDef : capturedKeyDef;
    }

    /** Entry being edited, or null before an ADD capture. */
    private VkbmKeyEntry currentEntry() {
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        String key = activeKeyDef();
        // Null when the manager is missing, no key is active, or the manager has no entry for the
        // key.
        return vkbm != null && key != null ? vkbm.getEntry(key) : null;
    }

    /** Clear one layer's binding; the enabled checkbox keeps the membership. */
    private void clearLayerKeepMembership(String layer) {
        // Uses clearLayerBinding, not clearLayer, so only the combo is dropped and the layer's
        // checkbox stays as it was.
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        String key = activeKeyDef();
        if (vkbm == null || key == null) return;
        vkbm.clearLayerBinding(key, layer);
        afterMutation();
    }

    /**
     * Reset one layer's binding to the saved template; without a template
     * combo the layer's binding is cleared. @return true when the layer changed.
     */
    private boolean restoreLayerFromTemplate(String layer, boolean notify) {
        // Returns false when nothing changed. With notify false it shows no toast and sends no
        // afterMutation, so resetAllFromTemplate can notify once for all layers.
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        String key = activeKeyDef();
        if (vkbm == null || key == null) return false;
        VkbmKeyEntry entry = vkbm.getEntry(key);
        String current = entry != null ? entry.layerCombo(layer) : null;
        String templateCombo = templateComboFor(key, layer);
        // Without a template combo, a bound layer is cleared and an unbound layer counts as
        // unchanged. Example: template null, current "A+B" gives clearLayerBinding and true.
        if (templateCombo == null) {
            if (current == null) return false;
            vkbm.clearLayerBinding(key, layer);
        } else {
            // An identical combo is skipped, so Reset on an untouched layer does not trigger a
            // host refresh.
            if (Objects.equals(templateCombo, current)) return false;
            // A false return means another binding in the layer already holds the template combo;
            // the layer keeps its current binding.
            if (!vkbm.setLayer(key, layer, VirtualKbmManager.parseCombo(templateCombo))) {
                if (notify) showToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                return false;
            }
        }
        if (notify) afterMutation();
        return true;
    }

    /** Restore every layer from the template, notifying the host once. */
    private void resetAllFromTemplate() {
        // Ends both capture kinds first, so a pending capture cannot overwrite a layer right after
        // it is restored.
        if (host != null) host.dismissCaptureIfCapturing();
        capturingLayer = null;
        awaitingMcKey = false;
        boolean mutated = false;
        for (String layer : LAYER_ORDER) {
            // |= (not ||) ensures every layer is restored even after one has already changed.
            mutated |= restoreLayerFromTemplate(layer, false);
        }
        if (mutated) afterMutation();
    }

    /** Saved-template vkbm combo for key + layer, or null. */
    private String templateComboFor(String keyDef, String layer) {
        TemplateManager tm = ControlFlex.getTemplateManager();
        // Null when the template manager is missing, which restoreLayerFromTemplate treats as "no
        // template combo".
        return tm != null ? tm.templateVkbmComboFor(keyDef, layer) : null;
    }

    /** Notify the host after any binding/layer mutation. */
    private void afterMutation() {
        // Every mutation path in this class ends here so the host can refresh whatever depends on
        // virtual key state.
        if (host != null) host.afterVkbmMutation();
    }

    /**
     * One body entry: pre-wrapped lines, their color, the pixel gap above them, and whether render
     * skips the text. Custom-painted lines still advance y by their line count.
     */
    private record ModalBodyLine(
            List<FormattedCharSequence> lines,
            int color,
            int gapBefore,
            boolean customPainted
    ) {
        /**
         * Default gap is MODAL_SECTION_GAP and the line is drawn as text.
         */
        ModalBodyLine(List<FormattedCharSequence> lines, int color) {
            this(lines, color, MODAL_SECTION_GAP, false);
        }

        ModalBodyLine(List<FormattedCharSequence> lines, int color, int gapBefore) {
            this(lines, color, gapBefore, false);
        }
    }

    /** Pixel x-bounds of the static grid columns. */
    private record LayerTableCols(int checkX, int layerX, int layerW,
                                  int buttonX, int buttonW, int triggerX, int triggerW,
                                  int resetX, int resetW, int clearX, int clearW) {}

    /**
     * Click target in body coordinates. handleItem parses the id; a disabled item still swallows a
     * click in handleInteractiveClick.
     */
    private record InteractiveItem(String id, int x, int y, int w, int h, boolean enabled) {}

    // === Layout ==============================================================
    private record VkModalLayout(
            int outerX, int outerY,
            int innerW, int innerH,
            int outerW, int outerH,
            int border,
            int contentW,
            int textX, int textY,
            int bodyTop,
            int bodyBottom,
            int bodyViewportH,
            int bodyNaturalH,
            int maxScroll,
            List<ModalBodyLine> bodyLines,
            int btnRowTop,
            int btnY,
            int copyBtnX,
            int resetBtnX,
            int deleteBtnX,
            int doneBtnX,
            int cancelBtnX,
            int addBtnX
    ) {}

    /**
     * Has side effects: it resets and re-records the row index fields and rebuilds the conflict
     * sections, so it runs at the start of every render, click and scroll.
     */
    private VkModalLayout computeLayout(Font font, int screenWidth, int screenHeight) {
        // Width-first sizing.
        int wrapWidth = (int) ((screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO) / uiScale) - 16;
        // Text lines and spacer rows go in the order shown on screen; the index fields point into
        // this list.
        List<ModalBodyLine> bodyLines = new ArrayList<>();
        // Reset before rebuilding, so indexes from an older layout are never used against this
        // list.
        keyboardRowLineIndex = -1;
        layerTableHeaderLineIndex = -1;
        channelLineIndex = -1;
        layerRowLineIndexes.clear();

        // The intro has gap 0, so the body starts flush at bodyTop.
        bodyLines.add(new ModalBodyLine(wrapText(font, I18n.get("controlflex.vkbm.modal.intro"), wrapWidth), DESC_COLOR, 0));

        // === KEY section: the host key's keyboard binding ================
        addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.keyboard"), wrapWidth);
        // Keyboard row — a sized, non-text spacer painted by drawKeyboardBindingRow.
        var kmSpacer = List.of(Component.literal(" ").getVisualOrderText());
        // The index is taken before add, so it equals the position of the spacer added next.
        keyboardRowLineIndex = bodyLines.size();
        // One-line spacer; drawKeyboardBindingRow paints it and its height sets where the next
        // section starts.
        bodyLines.add(new ModalBodyLine(kmSpacer, 0, MODAL_SECTION_GAP, true));

        // === LAYER MAIN section ==========
        addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.layer"), wrapWidth);
        // Layer membership table:
        //   Layer | Controller | Mode | [Reset] [Clear]
        var spacer = List.of(Component.literal(" ").getVisualOrderText());
        // Header spacer row; drawLayerMembershipTable writes the column titles at its position.
        layerTableHeaderLineIndex = bodyLines.size();
        bodyLines.add(new ModalBodyLine(spacer, 0, MODAL_SECTION_GAP, true));
        // Spacing that gives each layer row a 22 px pitch (13 px gap plus a 9 px line, for
        // example). It is clamped at 0 for fonts taller than the row.
        int rowGap = Math.max(0, LAYER_ROW_H - font.lineHeight);
        for (int li = 0; li < LAYER_ORDER.length; li++) {
            layerRowLineIndexes.add(bodyLines.size());
            // The first row uses the normal section gap below the header; the following rows use
            // the row pitch gap.
            int gap = li == 0 ? MODAL_SECTION_GAP : rowGap;
            bodyLines.add(new ModalBodyLine(spacer, 0, gap, true));
        }

        // === EVENTS section ==============================================
        addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.events"), wrapWidth);
        // Position of the always-checked channel line; computeInteractiveItems puts a disabled
        // checkbox hotspot there.
        channelLineIndex = bodyLines.size();
        bodyLines.add(new ModalBodyLine(
                wrapText(font, "    " + I18n.get("controlflex.vkbm.channel.name"), wrapWidth),
                0xFF888888, OPTION_GAP
        ));
        bodyLines.add(new ModalBodyLine(
                wrapText(font, I18n.get("controlflex.vkbm.channel.desc"), wrapWidth),
                DESC_COLOR, DESC_GAP
        ));

        // === Conflicts ===================================================
        List<KeyConflictIndex.ConflictBinding> keyConflicts = collectKeyboardConflicts();
        // Collected before any header is added, so the gamepad section header appears only when
        // there is at least one line.
        List<ModalBodyLine> padConflictLines = collectPadButtonConflicts(font, wrapWidth);
        if (!keyConflicts.isEmpty()) {
            addSectionHeader(
                    font, bodyLines,
                    I18n.get("controlflex.binding_panel.detail.section.conflict_keyboard"), wrapWidth
            );
            // A LinkedHashMap keeps the groups in the order the index returned them.
            LinkedHashMap<InputConstants.Key, List<KeyConflictIndex.ConflictBinding>> groups
                    = new LinkedHashMap<>();
            for (KeyConflictIndex.ConflictBinding c : keyConflicts) {
                // Groups by the bound key, so one prefix line covers every action sharing that
                // key.
                groups.computeIfAbsent(c.boundKey().key(), k -> new ArrayList<>()).add(c);
            }
            for (Map.Entry<InputConstants.Key, List<KeyConflictIndex.ConflictBinding>> g : groups.entrySet()) {
                // Each group gets one prefix line naming the key, then one bullet line per
                // conflicting action.
                bodyLines.add(new ModalBodyLine(
                        wrapText(font, I18n.get(
                                "controlflex.binding_panel.dispatch.conflict_prefix",
                                boundKeyLabel(g.getKey())
                        ), wrapWidth),
                        WARNING_COLOR, DESC_GAP
                ));
                for (KeyConflictIndex.ConflictBinding c : g.getValue()) {
                    bodyLines.add(new ModalBodyLine(
                            wrapText(
                                    font,
                                    "\u00b7 " + BindingRegistry.getActionLocalizedName(c.actionId())
                                            + " (" + c.actionId() + ")",
                                    wrapWidth
                            ),
                            WARNING_COLOR
                    ));
                }
            }
            // A single explanation follows all keyboard groups.
            bodyLines.add(new ModalBodyLine(
                    wrapText(font, I18n.get("controlflex.binding_panel.dispatch.conflict_explanation"), wrapWidth),
                    WARNING_COLOR, DESC_GAP
            ));
        }
        if (!padConflictLines.isEmpty()) {
            addSectionHeader(
                    font, bodyLines,
                    I18n.get("controlflex.binding_panel.detail.section.conflict_gamepad"), wrapWidth
            );
            bodyLines.addAll(padConflictLines);
        }

        // finishLayout turns the collected lines into a sized and positioned window.
        return finishLayout(font, screenWidth, screenHeight, bodyLines);
    }

    /**
     * The window always takes the maximum width, and its height is fixed from the maximum height;
     * long content scrolls inside the body viewport instead of growing the window.
     */
    private VkModalLayout finishLayout(
            Font font, int screenWidth, int screenHeight,
            List<ModalBodyLine> bodyLines
    ) {
        // === Size the outer window to fit body content ===================
        int border = 1;
        // Floors of 120 x 80 px keep a usable window on very small screens.
        int maxInnerW = Math.max(120, (int) ((screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO) / uiScale));
        int maxInnerH = Math.max(80, (int) ((screenHeight * MODAL_MAX_SCREEN_HEIGHT_RATIO) / uiScale));
        // Width for text and the layer grid, after horizontal padding on both sides.
        int contentW = maxInnerW - PAD_X * 2;

        // Title line, separator pad, 1 px rule and section gap. With a 9 px font: 9 + 3 + 1 + 4 =
        // 17 px.
        int headerBlockH = font.lineHeight + SEPARATOR_PAD + 1 + MODAL_SECTION_GAP;
        int bodyNaturalH = 0;
        for (ModalBodyLine line : bodyLines) {
            // Uses the same per-line formula as advanceLineY, so scroll bounds match what render
            // draws.
            bodyNaturalH += line.gapBefore() + line.lines().size() * font.lineHeight;
        }
        // 16 + 2 * 6 = 28 px.
        int btnRowH = BTN_H + BTN_ROW_PAD * 2;
        // The viewport fills what is left of the maximum height, with one line as the floor.
        // Example: maxInnerH 864 gives 864 - 6 - 17 - 28 = 813 px.
        int bodyViewportH = Math.max(font.lineHeight,
                maxInnerH - PAD_Y - headerBlockH - btnRowH);
        // Zero when everything fits; the scrollbar and scroll handling key off this.
        int maxScroll = Math.max(0, bodyNaturalH - bodyViewportH);
        int innerW = maxInnerW;
        int innerH = PAD_Y + headerBlockH + bodyViewportH + btnRowH;
        int outerW = innerW + border * 2;
        int outerH = innerH + border * 2;

        // Positions are in scaled GUI units, so the screen size is divided by uiScale before
        // centering.
        int effScreenW = (int) (screenWidth / uiScale);
        int effScreenH = (int) (screenHeight / uiScale);
        // Centered, but at least 5 px from the top-left edge.
        int outerX = Math.max(5, (effScreenW - outerW) / 2);
        int outerY = Math.max(5, (effScreenH - outerH) / 2);
        int textX = outerX + border + PAD_X;
        int textY = outerY + border + PAD_Y;

        int bodyTop = textY + headerBlockH;
        int bodyBottom = bodyTop + bodyViewportH;
        // The button row is the bottom btnRowH pixels of the inner area.
        int btnRowTop = outerY + border + innerH - btnRowH;
        // Centers the buttons vertically: (28 - 16) / 2 = 6 px below the row top.
        int btnY = btnRowTop + (btnRowH - BTN_H) / 2;
        int btnRight = outerX + border + innerW - PAD_X;
        // -1 marks a button absent in this mode; hitBtn rejects negative x, so an absent button
        // cannot be clicked.
        int copyBtnX = -1, resetBtnX = -1, deleteBtnX = -1, doneBtnX = -1;
        int cancelBtnX = -1, addBtnX = -1;
        // ADD: Add at the right edge, with Cancel to its left.
        if (mode == Mode.ADD) {
            addBtnX = btnRight - BTN_W;
            cancelBtnX = addBtnX - BTN_GAP - BTN_W;
        } else {
            // EDIT packs Done, Reset, Copy, Delete leftwards from btnRight: Done at R-56, Reset at
            // R-120, Copy at R-184, Delete at R-248.
            doneBtnX = btnRight - BTN_W;
            resetBtnX = doneBtnX - BTN_GAP - BTN_W;
            copyBtnX = resetBtnX - BTN_GAP - BTN_W;
            deleteBtnX = copyBtnX - BTN_GAP - BTN_W;
        }

        return new VkModalLayout(
                outerX, outerY,
                innerW, innerH,
                outerW, outerH,
                border,
                contentW,
                textX, textY,
                bodyTop, bodyBottom, bodyViewportH, bodyNaturalH, maxScroll,
                bodyLines,
                btnRowTop, btnY,
                copyBtnX, resetBtnX, deleteBtnX, doneBtnX,
                cancelBtnX, addBtnX
        );
    }

    /**
     * Section titles share one color and the larger SECTION_GAP above them.
     */
    private static void addSectionHeader(Font font, List<ModalBodyLine> bodyLines, String title, int wrapWidth) {
        bodyLines.add(new ModalBodyLine(
                wrapText(font, title, wrapWidth),
                SECTION_TITLE_COLOR, SECTION_GAP
        ));
    }

    /** Static grid columns: checkbox + name, Controller option, Trigger option, then the action columns. */
    private static LayerTableCols layerTableCols(int textX, int contentW) {
        // Controller / Trigger / Reset / Clear keep their fixed widths; the
        // layer-name column takes three quarters of the remaining slack.
        int checkX = textX;
        // Leaves room for the 11 px checkbox plus a 6 px gap before the layer name.
        int layerX = checkX + 11 + 6;
        int buttonW = LAYER_COL_BUTTON_W;
        // 96 + 4 + 80 + 4 + 32 + 4 + 32 = 252 px for the columns right of the layer name.
        int packedTailW = buttonW + LAYER_COL_GAP + LAYER_COL_TRIGGER_W
                + LAYER_COL_GAP + LAYER_COL_RESET_W + LAYER_COL_GAP + LAYER_COL_CLEAR_W;
        // Slack left for the layer name. Example: textX 0 and contentW 1520 give 1520 - 252 - 4 -
        // 17 = 1247.
        int flexLayerW = (textX + contentW - packedTailW - LAYER_COL_GAP) - layerX;
        // Continuing the example, layerW = max(132, 935) = 935, so the remaining quarter of the
        // slack stays empty at the right.
        int layerW = Math.max(LAYER_COL_LAYER_W, flexLayerW * 3 / 4);
        int buttonX = layerX + layerW + LAYER_COL_GAP;
        int triggerX = buttonX + buttonW + LAYER_COL_GAP;
        int resetX = triggerX + LAYER_COL_TRIGGER_W + LAYER_COL_GAP;
        int clearX = resetX + LAYER_COL_RESET_W + LAYER_COL_GAP;
        int rightEdge = textX + contentW;
        // Example: contentW 380 gives layerW 132, buttonX 153 and a clear column ending at 405, so
        // the deficit is 25. buttonW drops to 71 and the grid ends at 380.
        if (clearX + LAYER_COL_CLEAR_W > rightEdge) {
            // Narrow modal: the packed grid narrows rather than clipping
            // the action columns past the modal edge.
            int deficit = (clearX + LAYER_COL_CLEAR_W) - rightEdge;
            // Only the Bind column shrinks, down to a 40 px floor; buttonX stays put and the
            // columns after it shift left by the same amount.
            buttonW = Math.max(40, buttonW - deficit);
            triggerX = buttonX + buttonW + LAYER_COL_GAP;
            resetX = triggerX + LAYER_COL_TRIGGER_W + LAYER_COL_GAP;
            clearX = resetX + LAYER_COL_RESET_W + LAYER_COL_GAP;
            layerW = Math.max(40, (buttonX - LAYER_COL_GAP) - layerX);
        }
        return new LayerTableCols(checkX, layerX, layerW, buttonX, buttonW,
                triggerX, LAYER_COL_TRIGGER_W, resetX, LAYER_COL_RESET_W, clearX, LAYER_COL_CLEAR_W);
    }

    // === Input ===============================================================

    /** Returns true if the click was consumed. */
    public boolean handleClick(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        // Layout is recomputed for this click, so hit tests match the current scroll and screen
        // size.
        if (!open) return false;
        Font font = Minecraft.getInstance().font;
        VkModalLayout layout = computeLayout(font, screenWidth, screenHeight);
        currentLayout = layout;

        // An open dropdown swallows every click.
        if (mode == Mode.ADD && specialKeysDropdown.isOpen()) {
            handleSpecialKeysDropdownClick(mouseX, mouseY, layout, font);
            return true;
        }

        // A click outside the window closes it through close(), which in ADD discards the captured
        // key.
        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            close();
            return true;
        }

        // Footer buttons are checked first and work even during a keyboard capture.
        if (handleFooterClick(mouseX, mouseY, layout)) return true;
        // With the selector closed, a click on its button opens it and also ends any keyboard
        // capture.
        if (mode == Mode.ADD && handleSpecialKeysDropdownClick(mouseX, mouseY, layout, font)) return true;

        // During a keyboard capture the mouse button itself is the input. Only a button-1 click on
        // the keyboard row's Reset/Clear escapes being captured.
        if (awaitingMcKey) {
            if (button == 1 && handleKeyboardActionClick(mouseX, mouseY, layout, font)) return true;
            // A mouse button press is captured as the key.
            VirtualKbmKeyDef def = VirtualKbmKeyDef.of(
                    modifierFromScreen(), InputConstants.Type.MOUSE.getOrCreate(button));
            // A rejected mouse button leaves the capture running, the same as a rejected key.
            if (def == null) {
                showToast(I18n.get("controlflex.vkbm.modal.invalid_key"));
            } else {
                commitCapturedKey(def);
            }
            return true;
        }

        // Only button 1 reaches the interactive items; a click outside the
        // capturing row's Bind cell cancels the layer capture.
        if (button != 1) return true;
        // A click on the same row's Bind cell is swallowed so the capture keeps running. Any other
        // button-1 click cancels the capture and is then handled normally.
        if (capturingLayer != null) {
            if (isClickOnLayerButtonCell(mouseX, mouseY, layout, font, capturingLayer)) {
                return true;
            }
            if (host != null) host.dismissCaptureIfCapturing();
            capturingLayer = null;
        }

        // Clicks inside the window are always consumed, even when they hit no item.
        handleInteractiveClick(mouseX, mouseY, layout, font);
        return true;
    }

    /**
     * Returns false when no footer button was hit, so body handling can continue.
     */
    private boolean handleFooterClick(double mouseX, double mouseY, VkModalLayout layout) {
        if (mode == Mode.ADD) {
            if (hitBtn(mouseX, mouseY, layout.cancelBtnX(), layout.btnY())) {
                close();
                return true;
            }
            if (hitBtn(mouseX, mouseY, layout.addBtnX(), layout.btnY())) {
                // Add without a captured key keeps the modal open and explains why.
                if (capturedKeyDef == null) {
                    showToast(I18n.get("controlflex.vkbm.modal.add_need_key"));
                    return true;
                }
                // closeCommitted keeps the created or merged key instead of undoing it.
                closeCommitted();
                return true;
            }
            return false;
        }
        if (hitBtn(mouseX, mouseY, layout.copyBtnX(), layout.btnY())) {
            // Copy leaves the modal open; render shows the toast for three seconds.
            copyInfo();
            return true;
        }
        if (hitBtn(mouseX, mouseY, layout.resetBtnX(), layout.btnY())) {
            resetAllFromTemplate();
            return true;
        }
        if (hitBtn(mouseX, mouseY, layout.deleteBtnX(), layout.btnY())) {
            // Built-in keys cannot be deleted.
            String key = activeKeyDef();
            VkbmKeyEntry entry = currentEntry();
            // Built-in entries are skipped here as well as hidden in render. The host's
            // confirmation handles the actual delete, and this modal stays open.
            if (key != null && host != null && (entry == null || !entry.isBuiltin())) {
                host.openVkbmDeleteConfirm(key, keyRowName(key));
            }
            return true;
        }
        if (hitBtn(mouseX, mouseY, layout.doneBtnX(), layout.btnY())) {
            // Changes are applied as they happen, so Done only closes.
            closeCommitted();
            return true;
        }
        return false;
    }

    /** During keyboard Bind capture, only the keyboard row's Reset/Clear still react. */
    private boolean handleKeyboardActionClick(double mouseX, double mouseY, VkModalLayout layout, Font font) {
        // The first hit item decides. A hit on anything but an enabled keyboard Reset/Clear
        // returns false, and the caller then captures the click as a mouse key.
        for (InteractiveItem item : computeInteractiveItems(font, layout, detailScrollOffset)) {
            if (!hit(mouseX, mouseY, item.x(), item.y(), item.w(), item.h())) continue;
            if (("km-reset".equals(item.id()) || "km-clear".equals(item.id())) && item.enabled()) {
                handleItem(item.id());
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Disabled items still consume the click, so the channel checkbox and the fixed mode cells
     * never react.
     */
    private boolean handleInteractiveClick(double mouseX, double mouseY, VkModalLayout layout, Font font) {
        List<InteractiveItem> items = computeInteractiveItems(font, layout, detailScrollOffset);
        for (InteractiveItem item : items) {
            if (!hit(mouseX, mouseY, item.x(), item.y(), item.w(), item.h())) continue;
            if (!item.enabled()) return true;
            handleItem(item.id());
            return true;
        }
        return false;
    }

    private void handleItem(String id) {
        if ("km-bind".equals(id)) {
            // Only arms the capture. The key then arrives through handleMcKeyCapture, or a mouse
            // button through handleClick.
            awaitingMcKey = true;
            return;
        }
        if ("km-reset".equals(id) || "km-clear".equals(id)) {
            // Both drop the captured key and return to the empty ADD view.
            resetCapturedKey();
            return;
        }
        if (id.startsWith("layer-check-") || id.startsWith("layer-bind-")
                || id.startsWith("layer-reset-") || id.startsWith("layer-clear-")) {
            // The row index is the suffix after the last '-'. Example: "layer-reset-3" gives 3.
            // "layer-mode-" ids are not matched and do nothing.
            int li = Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
            // Guards against ids from a different layer count.
            if (li < 0 || li >= LAYER_ORDER.length) return;
            String layer = LAYER_ORDER[li];
            VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
            String key = activeKeyDef();
            if (vkbm == null || key == null) return;
            VkbmKeyEntry entry = currentEntry();
            // Both flags reflect the entry before this click changes it.
            boolean enabled = entry != null && entry.isLayerEnabled(layer);
            boolean bound = entry != null && entry.layerBinding(layer) != null;
            if (id.startsWith("layer-check-")) {
                // Toggle membership in the layer.
                if (!vkbm.setLayerEnabled(key, layer, !enabled)) {
                    showToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                    return;
                }
                afterMutation();
            } else if (id.startsWith("layer-bind-")) {
                // An unchecked row is checked as part of binding.
                if (!enabled) {
                    // Clicking Bind on an unchecked row enables the layer first. If enabling
                    // fails, the capture is not started.
                    if (!vkbm.setLayerEnabled(key, layer, true)) {
                        showToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                        return;
                    }
                    afterMutation();
                }
                // The enabled flag was read before the auto-enable, but startPadCapture checks
                // neither it nor the entry.
                startPadCapture(layer);
            } else if (id.startsWith("layer-reset-")) {
                // notify true: toasts on a duplicate and calls afterMutation itself.
                restoreLayerFromTemplate(layer, true);
            } else if (id.startsWith("layer-clear-") && bound) {
                // The bound check repeats the hit zone's enabled rule.
                clearLayerKeepMembership(layer);
            }
        }
    }

    /**
     * Returns true when the scroll was consumed; a zero delta is ignored.
     */
    public boolean handleScroll(double mouseX, double mouseY, double delta, int screenWidth, int screenHeight) {
        if (!open || delta == 0.0) return false;
        Font font = Minecraft.getInstance().font;
        VkModalLayout layout = computeLayout(font, screenWidth, screenHeight);
        currentLayout = layout;
        // An open dropdown's list owns the scroll.
        if (specialKeysDropdown.isOpen()) {
            // An open selector takes the scroll for its list, wherever the pointer is.
            specialKeysDropdown.mouseScrolled(delta);
            return true;
        }
        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            // Outside the window, the scroll is consumed only when the body has nothing to scroll;
            // otherwise it is passed on.
            return layout.maxScroll() <= 0;
        }
        // Inside the window with nothing to scroll, the event is consumed without effect.
        if (layout.maxScroll() <= 0) return true;
        // Scrolls by lines. Example: delta 1 with a 9 px font moves 9 px; delta 0.1 still moves 1
        // px.
        int step = (int) Math.max(1, Math.round(Math.abs(delta) * font.lineHeight));
        // Positive delta scrolls toward the top, clamped at 0; negative delta moves down, clamped
        // at maxScroll.
        if (delta > 0) {
            detailScrollOffset = Math.max(0, detailScrollOffset - step);
        } else {
            detailScrollOffset = Math.min(layout.maxScroll(), detailScrollOffset + step);
        }
        return true;
    }

    // === Render ==============================================================

    public void render(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY, float uiScale) {
        if (!open) return;
        // Stored before computeLayout so this frame and later click/scroll layouts use the same
        // scale.
        this.uiScale = uiScale;
        Font font = Minecraft.getInstance().font;
        VkModalLayout layout = computeLayout(font, screenWidth, screenHeight);
        // Content may have shrunk since the last frame (for example after conflicts were
        // resolved), so the offset is pulled back into range.
        detailScrollOffset = Math.min(detailScrollOffset, layout.maxScroll());
        currentLayout = layout;

        g.pose().pushMatrix();
        g.pose().translate(0.0f, 0.0f);

        // Fullscreen dim behind the window.
        g.fill(0, 0, screenWidth, screenHeight, 0x66000000);

        // === Border + background floating window ===
        GuiHelper.drawTooltipChrome(g, layout.outerX(), layout.outerY(), layout.innerW(), layout.innerH());

        // === HEADER: uncolored bold title + separator ===
        g.text(font, Component.literal(title()).withStyle(Style.EMPTY.withBold(true)),
                layout.textX(), layout.textY(), TITLE_COLOR);
        // The rule sits SEPARATOR_PAD px under the title, which headerBlockH accounts for.
        int sepY = layout.textY() + font.lineHeight + SEPARATOR_PAD;
        g.fill(layout.textX(), sepY, layout.textX() + layout.contentW(), sepY + 1,
                0xFF555555);

        // === BODY (scrollable, scissored to body rect) ====================
        g.enableScissor(layout.textX(), layout.bodyTop(),
                layout.textX() + layout.contentW(), layout.bodyBottom());
        // Body drawing starts above bodyTop by the scroll offset; the scissor hides what falls
        // outside the viewport.
        int bodyY = layout.bodyTop() - detailScrollOffset;
        for (ModalBodyLine line : layout.bodyLines()) {
            bodyY += line.gapBefore();
            // Spacer rows only advance y; their content is painted by the dedicated row painters
            // below.
            if (!line.customPainted()) {
                for (FormattedCharSequence fcs : line.lines()) {
                    g.text(font, fcs, layout.textX(), bodyY, line.color());
                    bodyY += font.lineHeight;
                }
            } else {
                bodyY += line.lines().size() * font.lineHeight;
            }
        }
        // The custom rows are painted inside the scissor, so they clip with the scrolled text.
        drawKeyboardBindingRow(g, font, layout, detailScrollOffset, mouseX, mouseY);
        drawLayerMembershipTable(g, font, layout, detailScrollOffset, mouseX, mouseY);
        // Rebuilt each frame; the channel entry is the only item whose checkbox is drawn here.
        interactiveItems = computeInteractiveItems(font, layout, detailScrollOffset);
        for (InteractiveItem item : interactiveItems) {
            if ("channel".equals(item.id())) {
                // Centers the 11 px checkbox on the first text line, which is offset 1 px from the
                // hit zone top.
                int checkY = item.y() + 1 + (font.lineHeight - 11) / 2;
                GuiHelper.drawPanelCheckbox(g, font, item.x() + 2, checkY, true, false, false);
            }
        }
        g.disableScissor();

        // Floating modal scrollbar only when content overflows. Track spans
        // bodyTop→bodyBottom across the modal's right margin.
        if (layout.maxScroll() > 0) {
            // Drawn outside the scissor, in the right margin, only when the body overflows.
            drawModalScrollbar(g, layout, detailScrollOffset);
        }

        // Button-row band: full inner width.
        g.fill(layout.outerX() + layout.border(), layout.btnRowTop(),
                layout.outerX() + layout.border() + layout.innerW(),
                layout.outerY() + layout.border() + layout.innerH(),
                BTN_ROW_BG);

        // Buttons follow the same mode split as finishLayout's x positions.
        if (mode == Mode.ADD) {
            drawButton(g, font, layout.cancelBtnX(), layout.btnY(),
                    I18n.get("controlflex.vkbm.modal.btn.cancel"), mouseX, mouseY, HOVER_CANCEL);
            drawButton(g, font, layout.addBtnX(), layout.btnY(),
                    I18n.get("controlflex.vkbm.modal.btn.add"), mouseX, mouseY, HOVER_ADD);
        } else {
            drawButton(g, font, layout.copyBtnX(), layout.btnY(),
                    I18n.get("controlflex.binding_panel.dispatch.copy"), mouseX, mouseY, HOVER_COPY);
            drawButton(g, font, layout.resetBtnX(), layout.btnY(),
                    I18n.get("controlflex.binding_panel.dispatch.reset"), mouseX, mouseY, HOVER_RESET);
            VkbmKeyEntry entry = currentEntry();
            // Built-in keys get no Delete button; handleFooterClick repeats the check.
            if (entry == null || !entry.isBuiltin()) {
                drawButton(g, font, layout.deleteBtnX(), layout.btnY(),
                        I18n.get("controlflex.vkbm.modal.btn.delete"), mouseX, mouseY, HOVER_DELETE);
            }
            drawButton(g, font, layout.doneBtnX(), layout.btnY(),
                    I18n.get("controlflex.binding_panel.dispatch.close"), mouseX, mouseY, HOVER_DONE);
        }

        // Copy toast centered near modal bottom edge.
        if (System.currentTimeMillis() < copyToastUntilMs) {
            // The toast sits 8 px above the bottom of the window, over the button row.
            String toast = I18n.get("controlflex.binding_panel.dispatch.copy.toast");
            int tx = layout.outerX() + layout.outerW() / 2 - font.width(toast) / 2;
            int ty = layout.outerY() + layout.outerH() - 8;
            g.fill(tx - 4, ty - 2, tx + font.width(toast) + 4, ty + font.lineHeight + 2, 0xCC222222);
            g.text(font, toast, tx, ty, 0xFF55FF55);
        }
        // Special-keys dropdown list last so it overlays the rows below.
        if (mode == Mode.ADD) {
            // The selector menu gets the screen size in scaled units, matching the rest of the
            // modal's coordinates.
            int effW = (int) (screenWidth / uiScale);
            int effH = (int) (screenHeight / uiScale);
            specialKeysDropdown.renderMenu(g, effW, effH, mouseX, mouseY);
        }
        // Matches the push at the start of render, so the pose stack stays balanced.
        g.pose().popMatrix();
    }

    private String title() {
        // EDIT shows the key's display name, or the raw keyDef if it cannot be parsed. ADD keeps
        // the add title even after a key is captured.
        if (mode == Mode.EDIT && editKeyDef != null) {
            VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(editKeyDef);
            String key = def != null ? def.displayName() : editKeyDef;
            return I18n.get("controlflex.vkbm.modal.edit_title", key);
        }
        return I18n.get("controlflex.vkbm.modal.add_title");
    }

    // === Widgets =============================================================

    /** Keyboard key row, drawn on the layer table's grid columns. */
    private void drawKeyboardBindingRow(GuiGraphicsExtractor g, Font font, VkModalLayout layout,
                                        int scrollOffset, int mouseX, int mouseY) {
        // Returns early until computeLayout has recorded the row.
        if (keyboardRowLineIndex < 0) return;
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == keyboardRowLineIndex) {
                // The 17 px field starts 1 px below the row top, the same as the layer rows, so
                // the two grids align.
                int contentTop = textTop + 1;
                int contentH = 17;
                // Vertically centers the text. With a 9 px font: (17 - 9) / 2 = 4 px below
                // contentTop.
                int textY = contentTop + Math.max(0, (contentH - font.lineHeight) / 2);
                // The label may use the checkbox and name columns, cut to end before the
                // Controller column.
                int actionW = cols.buttonX() - cols.checkX() - LAYER_COL_GAP;
                String label = I18n.get("controlflex.vkbm.modal.keyboard_key");
                g.text(font, font.plainSubstrByWidth(label, actionW), cols.checkX(), textY,
                        TITLE_COLOR);
                // Only ADD allows picking the key; in EDIT the row is display only.
                boolean editable = mode == Mode.ADD;
                boolean keyHovered = editable && hit(mouseX, mouseY,
                        cols.buttonX() - 2, contentTop, cols.buttonW() + 2, contentH);
                // Hover on the selector part also counts while its list is open, so the shared
                // border stays lit.
                boolean specialHovered = editable && (specialKeysDropdown.isOpen()
                        || hit(mouseX, mouseY, cols.triggerX(), contentTop, cols.triggerW(), contentH));
                // One field for both routes: the modifier-less Special keys
                // selector shares the border with the Key column.
                int cellX = cols.buttonX();
                // One bordered field spans both the Controller and Mode columns. Example with the
                // default grid: 96 + 4 + 80 = 180 px.
                int cellW = cols.triggerX() + cols.triggerW() - cellX;
                // withChevrons is false because this field's chevrons are drawn below around the
                // Key part only.
                drawEditFieldChrome(g, font, cellX, contentTop, cellW, contentH, textY,
                        keyHovered || specialHovered, awaitingMcKey, false);
                // Key route chevrons, brighter on hover or while capturing.
                if (editable || awaitingMcKey) {
                    // Chevrons brighten on hover or while waiting for a key.
                    int chevronColor = (keyHovered || awaitingMcKey) ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
                    g.text(font, "<", cols.buttonX() + 3, textY, chevronColor);
                    String right = ">";
                    g.text(font, right, cols.buttonX() + cols.buttonW() - 3 - font.width(right), textY, chevronColor);
                }
                // Column divider between the Key and Special keys cells.
                int sepX = cols.triggerX();
                // The divider turns green with the border while capturing.
                g.fill(sepX, contentTop + 2, sepX + 1, contentTop + contentH - 2,
                        awaitingMcKey ? EDIT_CELL_ACTIVE_BORDER : 0xFF3E404A);
                // Content is inset by the chevron gutter whenever chevrons are shown, and by 2 px
                // otherwise.
                int contentX = cols.buttonX()
                        + ((editable || awaitingMcKey) ? EDIT_CHEVRON_GUTTER : 2);
                int contentW = cols.buttonW() - ((editable || awaitingMcKey) ? EDIT_CHEVRON_GUTTER * 2 : 4);
                // While capturing, the prompt replaces the key label.
                if (awaitingMcKey) {
                    drawScaledCenteredFieldText(g, font,
                            I18n.get("controlflex.binding_panel.press_key"),
                            contentX, contentTop, contentW, contentH, 0xFF55FF55, MODE_LABEL_SCALE);
                } else {
                    String keyLabel = currentKeyLabel();
                    // No key yet: a small dash instead of a label.
                    if (keyLabel == null) {
                        drawSmallCenteredGlyph(g, font, "\u2014", contentX, contentTop,
                                contentW, contentH, EMPTY_UNBOUND_COLOR);
                    } else {
                        drawScaledCenteredFieldText(g, font, keyLabel,
                                contentX, contentTop, contentW, contentH, 0xFFCCCCCC,
                                MODE_LABEL_SCALE);
                    }
                }
                // Reset/Clear only work in ADD after a key is captured, matching the enabled flags
                // in addKeyboardRowHitZones.
                boolean actionsEnabled = editable && capturedKeyDef != null;
                // The hover rectangles start 2 px below the row top, the same as the
                // km-reset/km-clear hit zones.
                boolean resetHovered = actionsEnabled && hit(mouseX, mouseY,
                        cols.resetX(), textTop + 2, cols.resetW(), BTN_H);
                boolean clearHovered = actionsEnabled && hit(mouseX, mouseY,
                        cols.clearX(), textTop + 2, cols.clearW(), BTN_H);
                String resetText = I18n.get("controlflex.column.reset");
                String clearText = I18n.get("controlflex.column.clear");
                // Idle color is dimmer when the actions are disabled.
                int idle = actionsEnabled ? 0xFF888888 : 0xFF555555;
                g.text(font, resetText, cols.resetX() + cols.resetW() - font.width(resetText), textY,
                        resetHovered ? 0xFF55FF55 : idle);
                g.text(font, clearText, cols.clearX() + cols.clearW() - font.width(clearText), textY,
                        clearHovered ? 0xFFFF5555 : idle);
                // Repositioned every frame so the selector follows the scroll; renderMenu later
                // uses these bounds.
                positionSpecialKeysDropdown(cols, contentTop, contentH);
                specialKeysDropdown.renderButton(g, mouseX, mouseY);
                return;
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
    }

    private String currentKeyLabel() {
        String key = activeKeyDef();
        if (key == null) return null;
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(key);
        // Same fallback as title: the raw keyDef when it cannot be parsed.
        return def != null ? def.displayName() : key;
    }

    /** Display name of a key's row. */
    private static String keyRowName(String keyDef) {
        // Shown in the host's delete confirmation; uses the same format as conflictPartnerName.
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(keyDef);
        return "Virtual KBM <" + (def != null ? def.displayName() : keyDef) + ">";
    }

    /** Layer membership table; vertical padding shared with the Bind field. */
    private void drawLayerMembershipTable(GuiGraphicsExtractor g, Font font, VkModalLayout layout,
                                          int scrollOffset, int mouseX, int mouseY) {
        // Needs both the header and the row positions from computeLayout.
        if (layerTableHeaderLineIndex < 0 || layerRowLineIndexes.isEmpty()) return;
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == layerTableHeaderLineIndex) {
                // The column titles are aligned with the Layer, Controller and Mode columns.
                g.text(font, I18n.get("controlflex.binding_panel.detail.column.layer"),
                        cols.checkX(), textTop, DESC_COLOR);
                g.text(font, I18n.get("controlflex.column.controller"),
                        cols.buttonX(), textTop, DESC_COLOR);
                g.text(font, I18n.get("controlflex.column.mode"),
                        cols.triggerX(), textTop, DESC_COLOR);
                // A 1 px rule under the column titles.
                int headerSepY = textTop + font.lineHeight + 1;
                g.fill(layout.textX(), headerSepY,
                        layout.textX() + layout.contentW(), headerSepY + 1, 0xFF333333);
            } else if (layerRowLineIndexes.contains(lineIndex)) {
                // indexOf maps the body line back to the layer index li.
                int li = layerRowLineIndexes.indexOf(lineIndex);
                drawLayerTableRow(g, font, cols, textTop, li, mouseX, mouseY);
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
    }

    private void drawLayerTableRow(GuiGraphicsExtractor g, Font font, LayerTableCols cols,
                                   int lineY, int li, int mouseX, int mouseY) {
        String layer = LAYER_ORDER[li];
        // Before an ADD capture there is no key, so every row draws dimmed and non-interactive.
        boolean rowActive = activeKeyDef() != null; // blank before a captured key (ADD)
        VkbmKeyEntry entry = currentEntry();
        ActionBinding ab = entry != null ? entry.layerBinding(layer) : null;
        // The Controller cell counts as bound only if the binding reports isBound; a binding
        // object without buttons shows the dash.
        boolean bound = ab != null && ab.isBound();
        boolean enabled = entry != null && entry.isLayerEnabled(layer);
        // Only the row whose Bind started the host capture shows the capture look.
        boolean capturing = layer.equals(capturingLayer);

        int contentTop = lineY + 1;
        int contentH = 17;
        int textY = contentTop + Math.max(0, (contentH - font.lineHeight) / 2);
        // Centers the 11 px checkbox in the 17 px field: (17 - 11) / 2 = 3 px.
        int checkY = contentTop + Math.max(0, (contentH - 11) / 2);
        // Hover covers the checkbox and up to 80 px of the name, matching the layer-check hit
        // zone.
        boolean checkHovered = rowActive && hit(mouseX, mouseY,
                cols.checkX() - 2, lineY, (cols.layerX() - cols.checkX())
                        + Math.min(cols.layerW(), 80), LAYER_ROW_H);
        // A locked layer draws its checkbox disabled; addLayerRowHitZones disables its click as
        // well.
        boolean locked = entry != null && entry.isLayerLocked(layer);
        GuiHelper.drawPanelCheckbox(g, font, cols.checkX(), checkY, enabled,
                rowActive && !locked, checkHovered);

        int nameColor = rowActive ? TITLE_COLOR : 0xFF888888;
        String layerLabel = I18n.get(layerLabelKey(li));
        g.text(font, font.plainSubstrByWidth(layerLabel, cols.layerW()),
                cols.layerX(), textY, nameColor);

        boolean padHovered = rowActive && hit(mouseX, mouseY,
                cols.buttonX() - 2, contentTop, cols.buttonW() + 2, contentH);
        // The controller cell gets chevrons when active or capturing.
        drawEditFieldChrome(g, font, cols.buttonX(), contentTop, cols.buttonW(), contentH, textY,
                padHovered, capturing, rowActive || capturing);
        // The mode cell is never hovered or captured, because its hotspot is disabled.
        drawEditFieldChrome(g, font, cols.triggerX(), contentTop, cols.triggerW(), contentH, textY,
                false, false, rowActive);
        int padContentX = cols.buttonX() + ((rowActive || capturing) ? EDIT_CHEVRON_GUTTER : 2);
        int padContentW = cols.buttonW() - ((rowActive || capturing) ? EDIT_CHEVRON_GUTTER * 2 : 4);
        // Shows the last button pressed so far followed by "+ ...", or a prompt before any press.
        if (rowActive && capturing) {
            List<String> comboButtons = host != null ? host.getComboButtons() : List.of();
            String captureText = comboButtons.isEmpty()
                    ? I18n.get("controlflex.binding_panel.press_button")
                    : ActionBinding.getButtonDisplayName(comboButtons.get(comboButtons.size() - 1)) + " + ...";
            drawScaledCenteredFieldText(g, font, captureText, padContentX, contentTop,
                    padContentW, contentH, 0xFF55FF55, MODE_LABEL_SCALE);
        } else if (bound) {
            // Falls back to joined button names when no controller glyphs can be drawn.
            if (!drawPadGlyphs(g, font, ab, padContentX, contentTop, padContentW, contentH)) {
                String btnText = ab.getControllerButtons().stream()
                        .map(ActionBinding::getButtonDisplayName)
                        .collect(Collectors.joining("+"));
                drawCenteredFieldText(g, font, btnText, padContentX, textY, padContentW,
                        rowActive ? 0xFFCCCCCC : 0xFF555555);
            }
        } else {
            drawSmallCenteredGlyph(g, font, "\u2014", padContentX, contentTop,
                    padContentW, contentH, EMPTY_UNBOUND_COLOR);
        }
        // Virtual keys always use HOLD; the mode cell is fixed chrome.
        int modeContentX = cols.triggerX() + (rowActive ? EDIT_CHEVRON_GUTTER : 2);
        int modeContentW = cols.triggerW() - (rowActive ? EDIT_CHEVRON_GUTTER * 2 : 4);
        drawScaledCenteredFieldText(g, font, TriggerMode.HOLD.getDisplayName(),
                modeContentX, contentTop, modeContentW, contentH,
                rowActive ? 0xFF7A7A88 : 0xFF555555, MODE_LABEL_SCALE);

        // Reset = restore the layer to its template-saved binding. Clear =
        // drop the binding, keep the membership.
        boolean resetHovered = rowActive && hit(mouseX, mouseY,
                cols.resetX(), lineY + 2, cols.resetW(), BTN_H);
        // Clear only lights up on a bound row, matching its hit zone.
        boolean clearHovered = rowActive && bound && hit(mouseX, mouseY,
                cols.clearX(), lineY + 2, cols.clearW(), BTN_H);
        String resetText = I18n.get("controlflex.column.reset");
        String clearText = I18n.get("controlflex.column.clear");
        int idleActionColor = rowActive ? 0xFF888888 : 0xFF555555;
        g.text(font, resetText, cols.resetX() + cols.resetW() - font.width(resetText), textY,
                resetHovered ? 0xFF55FF55 : idleActionColor);
        g.text(font, clearText, cols.clearX() + cols.clearW() - font.width(clearText), textY,
                clearHovered ? 0xFFFF5555 : (rowActive && bound ? 0xFF888888 : 0xFF555555));
    }

    /**
     * Walks the lines like render, so each zone lands where its row was drawn at this scroll
     * offset.
     */
    private List<InteractiveItem> computeInteractiveItems(Font font, VkModalLayout layout, int scrollOffset) {
        List<InteractiveItem> items = new ArrayList<>();
        boolean rowActive = activeKeyDef() != null;
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            if (lineIndex == channelLineIndex) {
                int textTop = y + line.gapBefore();
                // The channel hotspot covers the first line's text plus the checkbox and padding,
                // or the full width for an empty line.
                int w = line.lines().isEmpty() ? layout.contentW()
                        : (font.width(line.lines().get(0)) + 11 + PAD_X);
                int h = line.lines().size() * font.lineHeight + 8;
                // Always disabled, so the always-checked channel cannot be toggled.
                items.add(new InteractiveItem("channel", layout.textX() - 2, textTop - 2, w, h, false));
            }
            if (layerRowLineIndexes.contains(lineIndex)) {
                int li = layerRowLineIndexes.indexOf(lineIndex);
                // Zones for each layer row follow the same li mapping as drawLayerMembershipTable.
                addLayerRowHitZones(items, layout, font, line, li, y + line.gapBefore(), rowActive);
            }
            if (lineIndex == keyboardRowLineIndex) {
                addKeyboardRowHitZones(items, layout, font, line, y + line.gapBefore());
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return items;
    }

    private void addKeyboardRowHitZones(List<InteractiveItem> items, VkModalLayout layout,
                                        Font font, ModalBodyLine line, int textTop) {
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        // At least the 22 px row pitch, or the line count if taller.
        int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);
        boolean addMode = mode == Mode.ADD;
        // Keyboard Bind plus Reset/Clear on the routed action cells.
        items.add(new InteractiveItem("km-bind", cols.buttonX() - 2, textTop + 1,
                cols.buttonW() + 2, rowH - 4, addMode));
        // Matches drawKeyboardBindingRow's actionsEnabled, so the look and the click behaviour
        // agree.
        boolean keyActions = addMode && capturedKeyDef != null;
        items.add(new InteractiveItem("km-reset", cols.resetX(), textTop + 2, cols.resetW(), rowH - 6, keyActions));
        items.add(new InteractiveItem("km-clear", cols.clearX(), textTop + 2, cols.clearW(), rowH - 6, keyActions));
    }

    private void addLayerRowHitZones(List<InteractiveItem> items, VkModalLayout layout,
                                     Font font, ModalBodyLine line, int li, int textTop, boolean rowActive) {
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);
        // Checkbox plus up to 80 px of the name; the same width is used for the hover in
        // drawLayerTableRow.
        int checkW = (cols.layerX() - cols.checkX()) + Math.min(cols.layerW(), 80);
        VkbmKeyEntry entry = currentEntry();
        // Bound here only checks for a binding object, so Clear is enabled for any present
        // binding.
        boolean bound = entry != null && entry.layerBinding(LAYER_ORDER[li]) != null;
        boolean locked = entry != null && entry.isLayerLocked(LAYER_ORDER[li]);
        // Enabled only on an active, unlocked row.
        items.add(new InteractiveItem("layer-check-" + li, cols.checkX() - 2, textTop,
                checkW, rowH, rowActive && !locked));
        items.add(new InteractiveItem("layer-bind-" + li, cols.buttonX() - 2, textTop + 1,
                cols.buttonW() + 2, rowH - 4, rowActive));
        // Fixed mode cell (see drawLayerTableRow): a disabled hotspot.
        items.add(new InteractiveItem("layer-mode-" + li, cols.triggerX() - 2, textTop + 1,
                cols.triggerW() + 2, rowH - 4, false));
        items.add(new InteractiveItem("layer-reset-" + li, cols.resetX(), textTop + 2, cols.resetW(), rowH - 6, rowActive));
        items.add(new InteractiveItem("layer-clear-" + li, cols.clearX(), textTop + 2, cols.clearW(), rowH - 6, rowActive && bound));
    }

    /** True when the click coordinates land on the layer's button (bind) cell. */
    private boolean isClickOnLayerButtonCell(double mouseX, double mouseY,
                                              VkModalLayout layout, Font font, String layer) {
        // Uses the same rectangle as the layer-bind hit zone, so a click on the cell that started
        // the capture is recognised.
        int li = layerIndex(layer);
        if (li < 0 || li >= layerRowLineIndexes.size()) return false;
        int targetLine = layerRowLineIndexes.get(li);
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - detailScrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            if (lineIndex == targetLine) {
                int textTop = y + line.gapBefore();
                int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);
                return hit(mouseX, mouseY, cols.buttonX() - 2, textTop + 1, cols.buttonW() + 2, rowH - 4);
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return false;
    }

    // === Conflict scanning ===================================================

    private KeyConflictIndex conflictIndex() {
        // Returns null before an ADD capture; the conflict sections are then empty.
        String key = activeKeyDef();
        if (key == null) return null;
        if (!key.equals(indexForKeyDef) || cachedConflictIndex == null) {
            // Rebuilt only when the active key changes or indexForKeyDef was cleared after a
            // mutation; otherwise reused across frames.
            cachedConflictIndex = ModCompatManager.getInstance().buildConflictIndex();
            indexForKeyDef = key;
        }
        return cachedConflictIndex;
    }

    /** Keyboard conflicts for the bound key. */
    private List<KeyConflictIndex.ConflictBinding> collectKeyboardConflicts() {
        String key = activeKeyDef();
        if (key == null) return List.of();
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(key);
        if (def == null) return List.of();
        KeyConflictIndex index = conflictIndex();
        if (index == null) return List.of();
        // The lookup uses both the key and the modifier of the active key.
        return index.conflictsForBoundKey(new KeyConflictIndex.BoundKey(def.key(), def.modifier()));
    }

    /**
     * Gamepad button overlaps: controller combos assigned to multiple
     * actions in one layer (vkbm members included).
     */
    private List<ModalBodyLine> collectPadButtonConflicts(Font font, int wrapWidth) {
        String selfKey = activeKeyDef();
        if (selfKey == null) return List.of();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        VkbmKeyEntry self = currentEntry();
        // Any missing service or entry means no gamepad conflicts are listed.
        if (registry == null || vkbm == null || self == null) return List.of();
        List<ModalBodyLine> lines = new ArrayList<>();
        String selfId = "vkbm:" + selfKey;
        // Only layers the key belongs to and binds in are checked.
        for (String layer : LAYER_ORDER) {
            if (!self.isLayerEnabled(layer)) continue;
            ActionBinding mine = self.layerBinding(layer);
            if (mine == null || !mine.isBound()) continue;
            // A copy of the registry's bindings for the layer, extended with every virtual key
            // enabled and bound in that layer as a HOLD binding with id "vkbm:" + keyDef. The key
            // itself is included.
            Map<String, ActionBinding> combined =
                    new LinkedHashMap<>(registry.getActionBindingsForLayer(layer));
            for (Map.Entry<String, VkbmKeyEntry> e : vkbm.entries().entrySet()) {
                if (!e.getValue().isLayerEnabled(layer)) continue;
                ActionBinding other = e.getValue().layerBinding(layer);
                if (other != null && other.isBound()) {
                    combined.put("vkbm:" + e.getKey(),
                            new ActionBinding("vkbm:" + e.getKey(),
                                    other.getControllerButtons(), TriggerMode.HOLD));
                }
            }
            // Maps each combo to the actions using it; the lookup uses the key built from this
            // key's own combo as a HOLD binding.
            Map<String, List<String>> comboToActions = BindingRegistry.buttonToActionsForLayer(combined);
            List<String> actions = comboToActions.getOrDefault(
                    BindingRegistry.bindingKey(new ActionBinding(
                            selfId, mine.getControllerButtons(), TriggerMode.HOLD)),
                    List.of());
            // One entry means only this key uses the combo.
            if (actions.size() <= 1) continue;
            // The "gui" layer is labelled SCREEN; the other layers use their id in upper case.
            String layerLabel = "gui".equals(layer) ? "SCREEN" : layer.toUpperCase(Locale.ROOT);
            lines.add(new ModalBodyLine(wrapText(font, I18n.get(
                    "controlflex.binding_panel.dispatch.pad_conflict_prefix",
                    comboDisplayName(mine.getControllerButtons()), layerLabel),
                    wrapWidth), WARNING_COLOR, DESC_GAP));
            for (String other : actions) {
                // Partners are listed without the key itself.
                if (other.equals(selfId)) continue;
                lines.add(new ModalBodyLine(wrapText(font,
                        "\u00b7 " + conflictPartnerName(other), wrapWidth), WARNING_COLOR));
            }
        }
        return lines;
    }

    private static String conflictPartnerName(String actionId) {
        // Virtual-key partners are named like keyRowName; other ids use the registry's localized
        // action name.
        if (actionId.startsWith("vkbm:")) {
            String keyDef = actionId.substring("vkbm:".length());
            VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(keyDef);
            return "Virtual KBM <" + (def != null ? def.displayName() : keyDef) + ">";
        }
        return BindingRegistry.getActionLocalizedName(actionId);
    }

    private static String comboDisplayName(List<String> buttons) {
        StringBuilder sb = new StringBuilder();
        // Normalizes the combo with comboKey, then renders each '+'-separated button by display
        // name.
        for (String b : BindingRegistry.comboKey(buttons).split("\\+")) {
            if (sb.length() > 0) sb.append('+');
            sb.append(ActionBinding.getButtonDisplayName(b));
        }
        return sb.toString();
    }

    // === Copy / drawing helpers =============================================

    private void copyInfo() {
        // Builds a plain-text summary (title, key, one line per layer with a check mark, combo and
        // HOLD, then the channel) and puts it on the system clipboard.
        StringBuilder sb = new StringBuilder();
        sb.append(title()).append('\n');
        sb.append(I18n.get("controlflex.vkbm.modal.keyboard_key")).append("  ")
                .append(currentKeyLabel() != null ? currentKeyLabel() : "---").append('\n');
        VkbmKeyEntry entry = currentEntry();
        for (int li = 0; li < LAYER_ORDER.length; li++) {
            String layer = LAYER_ORDER[li];
            ActionBinding ab = entry != null ? entry.layerBinding(layer) : null;
            boolean bound = ab != null && ab.isBound();
            boolean enabled = entry != null && entry.isLayerEnabled(layer);
            String bind = bound
                    ? ab.getControllerButtons().stream().map(ActionBinding::getButtonDisplayName)
                            .collect(Collectors.joining("+"))
                    : "---";
            // [✓] marks an enabled layer and [ ] a disabled one; "---" stands for no binding.
            sb.append(enabled ? "[\u2713] " : "[ ] ")
                    .append(I18n.get(layerLabelKey(li))).append("  ")
                    .append(bind).append("  ")
                    .append(TriggerMode.HOLD.getDisplayName()).append('\n');
        }
        // The channel is always written as checked, matching its always-checked checkbox.
        sb.append('\n').append("[\u2713] ")
                .append(I18n.get("controlflex.vkbm.channel.name")).append('\n');
        // Sets the clipboard through GLFW on the game window's handle.
        GLFW.glfwSetClipboardString(MCCompat.getWindowHandle(
                Minecraft.getInstance()), sb.toString());
        // The toast shows for three seconds.
        copyToastUntilMs = System.currentTimeMillis() + 3000L;
    }

    // === Edit-field chrome (keyboard bind idiom) ============================

    /** Dark editable field; hover brightens fill and stroke, capture uses a green fill and stroke. */
    private static void drawEditFieldChrome(GuiGraphicsExtractor g, Font font, int colX, int rowY,
                                            int colW, int colH, int textY,
                                            boolean hovered, boolean capturing, boolean withChevrons) {
        // Sizes are floored at 4 px so a narrowed column still draws a visible box.
        int w = Math.max(4, colW);
        int h = Math.max(4, colH);
        // Capture takes priority over hover, then idle.
        int fill = capturing ? AWAITING_FIELD_BG : hovered ? 0xFF161922 : 0xFF0E1016;
        int border = capturing ? EDIT_CELL_ACTIVE_BORDER
                : hovered ? 0xFF5A5C68 : 0xFF3E404A;
        GuiHelper.drawRoundedFillWithBorder(g, colX, rowY, w, h, 0, fill, border, 1);
        // Chevrons are hidden while capturing so the prompt has the full width.
        if (!capturing && withChevrons) {
            int chevronColor = hovered ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
            g.text(font, "<", colX + 3, textY, chevronColor);
            String right = ">";
            g.text(font, right, colX + w - 3 - font.width(right), textY, chevronColor);
        }
    }

    private static void drawCenteredFieldText(GuiGraphicsExtractor g, Font font, String text,
                                              int x, int textY, int w, int color) {
        // Clips to 2 px less than the width, then centers; overlong text is cut at the end.
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        g.text(font, clipped, x + Math.max(0, (w - tw) / 2), textY, color);
    }

    private static void drawScaledCenteredFieldText(GuiGraphicsExtractor g, Font font, String text,
                                                    int x, int rowY, int w, int h, int color,
                                                    float scale) {
        // Clip width in unscaled font units. Example: w 60 at scale 0.8 allows (58 / 0.8) = 72 px
        // of text.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        float cx = x + w / 2.0f;
        float cy = rowY + h / 2.0f;
        g.pose().pushMatrix();
        // Translates to the field center, scales, then draws offset by half the unscaled text
        // size, so the text stays centered at any scale.
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    private static void drawSmallCenteredGlyph(GuiGraphicsExtractor g, Font font, String glyph,
                                               int x, int y, int w, int h, int color) {
        // Same centering scheme as drawScaledCenteredFieldText, at the fixed smaller scale and
        // without clipping.
        int tw = font.width(glyph);
        int th = font.lineHeight;
        float cx = x + w / 2.0f;
        float cy = y + h / 2.0f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(EMPTY_GLYPH_SCALE, EMPTY_GLYPH_SCALE);
        g.text(font, glyph, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /** Draw controller-font glyphs for a bound controller trigger (false to fall back to text). */
    private static boolean drawPadGlyphs(GuiGraphicsExtractor g, Font font, ActionBinding binding,
                                         int colX, int rowY, int colW, int colH) {
        List<String> buttons = binding.getControllerButtons();
        // No buttons means nothing to draw; the caller falls back to text.
        if (buttons == null || buttons.isEmpty()) return false;
        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        // Without a glyph mapper the caller draws text names instead.
        if (ctx.glyphMapper() == null) return false;
        int glyphW = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
        // The slot is at least 16 px wide and centered in the column; wider combos overflow evenly
        // only when the column has room.
        int slotW = Math.max(16, glyphW);
        int originX = colX + Math.max(0, (colW - slotW) / 2);
        int originY = ControllerGlyphRenderer.centeredSlotY(rowY, colH, 16);
        ControllerGlyphRenderer.drawInSlot(g, font, originX, originY, 0xFFFFFFFF,
                ctx.skin(), buttons, ctx.glyphMapper(), 1f);
        return true;
    }

    // === Static widget primitives ============================================

    private static void drawButton(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                                   int mouseX, int mouseY, int hoverColor) {
        // Hover only adds a colored fill; the label is always drawn in white, centered in the
        // button.
        boolean hover = mouseX >= x && mouseX < x + BTN_W && mouseY >= y && mouseY < y + BTN_H;
        if (hover) {
            g.fill(x, y, x + BTN_W, y + BTN_H, hoverColor);
        }
        int textW = font.width(label);
        int textX = x + (BTN_W - textW) / 2;
        int textY = y + (BTN_H - font.lineHeight) / 2;
        g.text(font, label, textX, textY, 0xFFFFFFFF);
    }

    /**
     * Draw the modal's floating scrollbar — track spans the body viewport
     * (bodyTop → bodyBottom) along the modal's right margin; thumb is
     * proportional to viewport/content with an 8 px floor.
     */
    private static void drawModalScrollbar(GuiGraphicsExtractor g,
                                           VkModalLayout layout,
                                           int scrollOffset) {
        // The 2 px track sits PAD_X/2 = 4 px inside the right inner edge.
        int trackX = layout.outerX() + layout.border() + layout.innerW() - PAD_X / 2;
        int trackTop = layout.bodyTop();
        int trackBottom = layout.bodyBottom();
        int trackH = trackBottom - trackTop;
        // Tracks of 4 px or less are skipped.
        if (trackH <= 4) return;
        g.fill(trackX, trackTop, trackX + 2, trackBottom, 0xFF444444);
        // The thumb scales with the visible share of the content. Example: viewport 200, content
        // 500, track 200 gives 80 px; the floor is 8 px.
        int thumbH = Math.max(8,
                (int) ((long) layout.bodyViewportH() * trackH / layout.bodyNaturalH()));
        int thumbTravel = trackH - thumbH;
        int thumbY = trackTop;
        if (layout.maxScroll() > 0 && thumbTravel > 0) {
            // The thumb moves in proportion to the scroll. Example: offset 150 of maxScroll 300,
            // with 120 px travel, puts it 60 px down.
            thumbY += (int) ((long) scrollOffset * thumbTravel / layout.maxScroll());
        }
        g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF888888);
    }

    // === Utility =============================================================

    private static String boundKeyLabel(InputConstants.Key key) {
        if (key == null) return "?";
        // Uses the virtual-key display name when the key is valid, else the key's own display
        // name.
        VirtualKbmKeyDef def = VirtualKbmKeyDef.of(ModifierKey.NONE, key);
        return def != null ? def.displayName() : key.getDisplayName().getString();
    }

    /** Language key for layer row {@code li} (main/shift1-4/overlay/gui). */
    private static String layerLabelKey(int li) {
        // The default arm covers index 6 (gui) and any index past it.
        return switch (li) {
            case 0 -> "controlflex.panel.main_layer";
            case 1 -> "controlflex.panel.shift1_layer";
            case 2 -> "controlflex.panel.shift2_layer";
            case 3 -> "controlflex.panel.shift3_layer";
            case 4 -> "controlflex.panel.shift4_layer";
            case 5 -> "controlflex.panel.overlay_layer";
            default -> "controlflex.panel.gui_layer";
        };
    }

    private static int advanceLineY(int y, ModalBodyLine line, Font font) {
        // Must stay in step with the render loop and finishLayout's height sum, or the rows and
        // hit zones drift apart.
        return y + line.gapBefore() + line.lines().size() * font.lineHeight;
    }

    private static boolean hit(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static boolean hitBtn(double mouseX, double mouseY, int x, int y) {
        // A negative x marks a button absent in the current mode.
        return x >= 0 && hit(mouseX, mouseY, x, y, BTN_W, BTN_H);
    }

    private static int layerIndex(String layer) {
        for (int i = 0; i < LAYER_ORDER.length; i++) {
            if (LAYER_ORDER[i].equals(layer)) return i;
        }
        // -1 for an unknown layer; isClickOnLayerButtonCell then reports no hit.
        return -1;
    }

    /** Shift, Control and Alt key codes (left and right) — modifiers are held, not bound. */
    private static boolean isModifierKeyCode(int keyCode) {
        // These codes are skipped during Bind capture; Shift, Ctrl and Alt are read as held state
        // instead.
        return keyCode == InputConstants.KEY_LSHIFT || keyCode == InputConstants.KEY_RSHIFT
                || keyCode == InputConstants.KEY_LCONTROL || keyCode == InputConstants.KEY_RCONTROL
                || keyCode == InputConstants.KEY_LALT || keyCode == InputConstants.KEY_RALT;
    }

    /** Held modifier at capture time (Shift > Ctrl > Alt precedence). */
    private static ModifierKey modifierFromScreen() {
        Minecraft mc = Minecraft.getInstance();
        // The first held modifier wins. Example: Shift+Ctrl held gives SHIFT.
        if (mc.hasShiftDown()) return ModifierKey.SHIFT;
        if (mc.hasControlDown()) return ModifierKey.CONTROL;
        if (mc.hasAltDown()) return ModifierKey.ALT;
        return ModifierKey.NONE;
    }

    private static List<FormattedCharSequence> wrapText(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" gives a line for "a" and then a
        // blank line.
        for (String para : text.split("\n", -1)) {
            if (para.isEmpty()) {
                out.add(Component.literal("").getVisualOrderText());
                continue;
            }
            // Each paragraph wraps at no less than 40 px, measured with the font.
            for (String line : LockChrome.wrapPlain(para, Math.max(40, maxWidth), font::width)) {
                out.add(Component.literal(line).getVisualOrderText());
            }
        }
        if (out.isEmpty()) {
            // Falls back to one unwrapped line when wrapping produced nothing.
            return List.of(Component.literal(text).getVisualOrderText());
        }
        return out;
    }

    private void showToast(String message) {
        // Toasts go through the host's panel and are dropped when no host is attached.
        if (host != null) host.showPanelToast(message);
    }
}
