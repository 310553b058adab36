package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * Layout engine for the soft keyboard. It owns the active page, selected key and input side
 * effects.
 */
public final class SoftKeyboardPanel {
    private static final int PAD_X = 1;
    private static final int PAD_Y = 1;
    static final int KEYCAP_INSET_X = 2;

    /**
     * Growth factor applied to the Caps glyph on top of the fit-to-keycap ratio,
     * clamped to the keycap interior.
     */
    private static final float CAPS_GLYPH_GROWTH = 1.10f;

    private static final int CLEAR_GAP_DELTA = -1;
    private static final int CLEAR_CLUSTER_NUDGE_X = -1;

    private static final float DELETE_ICON_SCALE = 0.60f;
    private static final float DELETE_ICON_MIN_SCALE = 0.35f;

    private static final int PANEL_BG = 0xFF080810;
    private static final int KEY_BG = 0xFF1A1A22;
    private static final int KEY_BG_SEL = 0xFF3A6EA8;
    private static final int KEY_BG_SEL_MUTED = 0xFF242830;
    private static final int KEY_BG_MOD = 0xFF2A3A55;
    private static final int KEY_FG = 0xFFEEEEEE;

    private int x;
    private int y;
    private int width;
    private int height;
    private int row;
    private int col;

    public enum PressResult { NONE, TYPED, COMPLETE, NEWLINE }

    /** Instance-injected keycap shortcut: registry button id plus an action caption. */
    public record KeycapShortcut(String buttonId, String label) {
        public KeycapShortcut {
            // Null id and label are stored as empty strings, so callers can test isEmpty without a
            // null check.
            if (buttonId == null) buttonId = "";
            if (label == null) label = "";
        }
    }

    private KeyboardStyle style = KeyboardStyle.DEFAULT;
    private KeyboardLayout.Page page = KeyboardLayout.Page.LETTERS;
    private List<List<KeyboardKey>> rowsOverride;
    private boolean capsOn;
    /** Whether the selection box renders at all. */
    private boolean selectionVisible = true;
    /** Whether render() fills the panel backdrop. */
    private boolean drawBackground = true;
    /**
     * Factor (0..1) that shrinks an action keycap's glyph+word cluster so it fits its keycap.
     * Set once per frame from the tightest action keycap; 1 = no shrink.
     */
    private float actionFit = 1f;
    /**
     * Aligned column metrics (measureAlignedColumns): the widest badge, and the word-field
     * width every action keycap shares. 0 = none.
     */
    private int actionBadgeW = 0;
    private int actionWordW = 0;
    /** UI scale for the whole keypad, injected by the keyboard renderer. */
    private float contentScale = 1f;
    /** Keycap button-icon size in pixels, recomputed each frame from the row height. */
    private int keycapIconPx = 13;
    private String completeCaption = "Done";
    /** The two words the ENTER key can read as; the key is sized for the wider one. */
    private String enterDone = "Done";
    private String enterSend = "Send";
    private Map<String, KeycapShortcut> keycapShortcuts = Map.of();
    private List<List<KeyboardKey>> rows = KeyboardLayout.rows(KeyboardStyle.DEFAULT, KeyboardLayout.Page.LETTERS);

    public void setDrawBackground(boolean draw) { this.drawBackground = draw; }

    public void setCompleteCaption(String caption) {
        // A null or empty caption falls back to "Done", so ENTER always has a non-empty word to
        // draw.
        this.completeCaption = caption != null && !caption.isEmpty() ? caption : "Done";
    }

    public String completeCaption() { return completeCaption; }

    /**
     * Give ENTER both of its words; the key is sized for the wider of the two together with
     * the current caption. Null or empty words are ignored.
     */
    public void setEnterWords(String done, String send) {
        if (done != null && !done.isEmpty()) this.enterDone = done;
        if (send != null && !send.isEmpty()) this.enterSend = send;
    }

    /** Replace the per-instance action-keycap shortcut captions and buttons. */
    public void applyKeycapShortcuts(KeyboardBindings kb,
                                     String space, String done, String delete, String clear) {
        var map = new LinkedHashMap<String, KeycapShortcut>();
        addKeycap(map, kb, "space", space);
        addKeycap(map, kb, "done", done);
        addKeycap(map, kb, "delete", delete);
        addKeycap(map, kb, "clear", clear);
        // The map is copied to an immutable one; insertion order only matters while it is being
        // built.
        this.keycapShortcuts = Map.copyOf(map);
    }

    private static void addKeycap(Map<String, KeycapShortcut> map, KeyboardBindings kb,
                                  String action, String label) {
        String id = ChatHintLayout.keycapButton(kb, action);
        // An action with no bound keycap button is left out, so shortcutFor returns null for it.
        if (id != null) map.put(action, new KeycapShortcut(id, label));
    }

    public void setStyle(KeyboardStyle style) {
        this.style = style == null ? KeyboardStyle.DEFAULT : style;
        refreshRows();
        clampSelection();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        clampSelection();
    }

    public void setContentScale(float contentScale) {
        // Zero and negative scales fall back to 1, which layoutSize and drawKeyContents also
        // assume.
        this.contentScale = contentScale <= 0 ? 1f : contentScale;
    }

    public float contentScale() { return contentScale; }

    public int x() { return x; }

    public int y() { return y; }

    public int width() { return width; }

    public int height() { return height; }

    public boolean shiftArmed() { return capsOn; }

    public boolean capsOn() { return capsOn; }

    public void move(StickDirection dir) {
        if (dir == null) {
            return;
        }
        // The rows are refreshed first so a page or override change since the last call is seen
        // before indexing with row.
        refreshRows();
        if (rows.isEmpty()) {
            return;
        }
        switch (dir) {
            case LEFT, RIGHT -> {
                int cols = rows.get(row).size();
                if (cols <= 0) {
                    return;
                }
                // Horizontal moves wrap within the row through floorMod, so left from column 0
                // reaches the last key.
                col = Math.floorMod(col + (dir == StickDirection.RIGHT ? 1 : -1), cols);
            }
            case UP, DOWN -> moveVertically(dir == StickDirection.DOWN);
            default -> {
            }
        }
    }

    PressResult pressKeyForTest(KeyboardKey key, InputTarget target) {
        return pressKey(key, target);
    }

    public PressResult pressSelected(InputTarget target) {
        KeyboardKey key = selected();
        if (key == null) {
            return PressResult.NONE;
        }
        return pressKey(key, target);
    }

    public PressResult click(double mx, double my, InputTarget target) {
        KeyboardKey key = keyAt(mx, my);
        if (key == null) {
            return PressResult.NONE;
        }
        selectKey(key);
        return pressKey(key, target);
    }

    public void render(GuiGraphicsExtractor g, Font font) {
        render(g, font, true);
    }

    public void render(GuiGraphicsExtractor g, Font font, boolean selectionBright) {
        refreshRows();
        g.pose().pushMatrix();
        g.pose().translate(0.0F, 0.0F);
        if (drawBackground) {
            g.fill(x, y, x + width, y + height, PANEL_BG);
        }

        // Each row gets an equal share of the panel height; the last row absorbs any remainder
        // only visually, since keyAt uses the same division. With height 100 and 3 rows each row
        // is 33 px and y 99 falls into row 2 through the clamp there.
        int rowH = Math.max(1, height / Math.max(1, rows.size()));
        // The icon size is recomputed before measuring, so badge widths and the fit for this frame
        // use the current row height rather than the previous frame's.
        keycapIconPx = KeyboardGeometry.keycapIconForCell(rowH, contentScale);
        measureAlignedColumns(font);
        // The badge and word columns must be measured before the shared fit, because
        // sharedActionFit reads actionBadgeW and actionWordW to size every aligned cluster.
        actionFit = sharedActionFit(font, rowH);
        for (int r = 0; r < rows.size(); r++) {
            List<KeyboardKey> keys = rows.get(r);
            int ky = y + r * rowH;
            for (int c = 0; c < keys.size(); c++) {
                KeyboardKey key = keys.get(c);
                int kx = x + KeyboardLayout.leftOf(keys, c, width);
                int keyW = Math.max(1, KeyboardLayout.rightOf(keys, c, width) - KeyboardLayout.leftOf(keys, c, width));

                boolean sel = selectionVisible && r == row && c == col;
                int bg = sel ? (selectionBright ? KEY_BG_SEL : KEY_BG_SEL_MUTED)
                        : (key.kind() == KeyboardKey.Kind.CAPS && capsOn)
                        || (key.kind() == KeyboardKey.Kind.LAYER && page != KeyboardLayout.Page.LETTERS)
                        ? KEY_BG_MOD : KEY_BG;
                g.fill(kx + PAD_X, ky + PAD_Y, kx + keyW - PAD_X, ky + rowH - PAD_Y, bg);
                drawKeyContents(g, font, key, kx, ky, keyW, rowH, actionFit);
            }
        }
        g.pose().popMatrix();
    }

    void selectRowColForTest(int r, int c) {
        refreshRows();
        row = r;
        col = c;
        clampSelection();
    }

    /** Switch to {@code page} and keep the selection inside its rows. */
    void adoptPage(KeyboardLayout.Page page) {
        this.page = page;
        refreshRows();
        clampSelection();
    }

    void adoptCaps(boolean caps) { this.capsOn = caps; }

    /** Show or hide the selection box. */
    public void setSelectionVisible(boolean visible) { this.selectionVisible = visible; }

    boolean selectionVisible() { return selectionVisible; }

    /** Select the key whose display label equals {@code label}; false if no key matched. */
    boolean selectByLabel(String label) {
        refreshRows();
        for (int r = 0; r < rows.size(); r++) {
            List<KeyboardKey> keys = rows.get(r);
            for (int c = 0; c < keys.size(); c++) {
                String shown = keys.get(c).label();
                // A key with an empty label matches by the name "Space", the same name
                // positionName reports.
                if ((shown.isEmpty() ? "Space" : shown).equals(label)) {
                    row = r;
                    col = c;
                    return true;
                }
            }
        }
        return false;
    }

    /** Structural position key "row:col" of the current selection. */
    String positionKey() { return row + ":" + col; }

    /** The display name of the selected key ("" if none). */
    String positionName() {
        refreshRows();
        if (row < 0 || row >= rows.size()) return "";
        List<KeyboardKey> keys = rows.get(row);
        if (col < 0 || col >= keys.size()) return "";
        String l = keys.get(col).label();
        return l.isEmpty() ? "Space" : l;
    }

    public KeyboardKey selected() {
        refreshRows();
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        List<KeyboardKey> keys = rows.get(row);
        if (col < 0 || col >= keys.size()) {
            return null;
        }
        return keys.get(col);
    }

    private PressResult pressKey(KeyboardKey key, InputTarget target) {
        switch (key.kind()) {
            case SHIFT, CAPS -> {
                // SHIFT and CAPS share one latched flag; each press toggles it and nothing
                // releases it automatically after a character.
                capsOn = !capsOn;
                return PressResult.NONE;
            }
            case LAYER -> {
                // Switching page changes the row set, so the selection is clamped to keep row and
                // col valid on the new page.
                page = KeyboardLayout.pageForLayerId(key.id());
                refreshRows();
                clampSelection();
                return PressResult.NONE;
            }
            case ENTER -> {
                return PressResult.COMPLETE;
            }
            case CLEAR -> {
                // A null target still reports TYPED, so callers see the press as input even when
                // nothing received it.
                if (target != null) {
                    target.setValue("");
                }
                return PressResult.TYPED;
            }
            case SPACE -> {
                if (target != null) {
                    target.acceptChar(' ');
                }
                return PressResult.TYPED;
            }
            case BACKSPACE -> {
                if (target != null) {
                    // The delete is sent as a key code rather than a character, so the target
                    // handles it as its own backspace.
                    target.acceptKeyCode(42, 0);
                }
                return PressResult.TYPED;
            }
            case CHAR -> {
                if (target != null) {
                    String text = key.display(capsOn);
                    // Keys that show more than one character are sent whole as text; single
                    // characters go through typedChar so caps applies to them.
                    if (text.length() > 1) {
                        target.acceptText(text);
                    } else {
                        target.acceptChar(key.typedChar(capsOn));
                    }
                }
                return PressResult.TYPED;
            }
            default -> {
                return PressResult.NONE;
            }
        }
    }

    private void drawKeyContents(GuiGraphicsExtractor g, Font font, KeyboardKey key, int kx, int ky, int keyW, int rowH,
                                 float actionFit) {
        float scale = contentScale <= 0f ? 1f : contentScale;
        // A scale within 0.001 of 1 skips the extra matrix so unscaled keycaps keep exact integer
        // pixel positions.
        if (Math.abs(scale - 1f) < 0.001f) {
            drawKeyContentsUnscaled(g, font, key, kx, ky, keyW, rowH, actionFit);
            return;
        }
        // Layout runs in unscaled units centred on the keycap, then the matrix scales it back. A
        // 60 px keycap at scale 1.5 is laid out as 40 px wide around the keycap centre.
        int layoutW = Math.max(1, Math.round(keyW / scale));
        int layoutH = Math.max(1, Math.round(rowH / scale));
        g.pose().pushMatrix();
        g.pose().translate(kx + keyW / 2f, ky + rowH / 2f);
        g.pose().scale(scale, scale);
        drawKeyContentsUnscaled(g, font, key, -layoutW / 2, -layoutH / 2, layoutW, layoutH, actionFit);
        g.pose().popMatrix();
    }

    private void drawKeyContentsUnscaled(GuiGraphicsExtractor g, Font font, KeyboardKey key, int kx, int ky, int keyW,
                                          int rowH, float actionFit) {
        String label = key.kind() == KeyboardKey.Kind.ENTER ? completeCaption : key.display(capsOn);
        if (key.kind() == KeyboardKey.Kind.CAPS) {
            // The shift arrow, sized to the keycap interior.
            CapsShiftGlyph.draw(g, kx, ky, keyW, rowH, capsOn,
                    KEY_FG, 0x80000000, capsGlyphSize(keyW, rowH));
            return;
        }
        boolean alignedAction = key.kind() == KeyboardKey.Kind.BACKSPACE
                || KeycapActionScale.isActionKey(key.kind());
        if (alignedAction) {
            // Every action keycap shares one badge column and one word field; the word is
            // right-aligned in the field and both scale with the shared actionFit.
            KeycapShortcut hint = shortcutFor(key);
            String text = actionLabel(key, hint, label);
            String button = hint != null ? hint.buttonId() : "";
            drawAlignedAction(g, font, button, text, kx, ky, keyW, rowH, actionFit);
            return;
        }
        KeycapShortcut hint = shortcutFor(key);
        if (hint != null && !hint.buttonId().isEmpty()) {
            String text = hint.label().isEmpty() ? label : hint.label();
            drawGlyphAndLabel(g, font, key.kind(), hint.buttonId(), text, kx, ky, keyW, rowH, actionFit,
                    wordScaleFor(font, text, actionWordW));
            return;
        }
        drawScaledCentered(g, font, label, kx + keyW / 2, ky + rowH / 2, KEY_FG, labelScaleFor(key));
    }

    /**
     * The scale a keycap's label renders at: word keys render 20% smaller than single
     * characters. Package-visible so it can be tested without a GUI context.
     */
    static float labelScaleFor(KeyboardKey key) {
        // A null key gets the single-character scale, 0.648.
        if (key == null) return KeyboardGeometry.KEY_LABEL_SCALE;
        boolean word = switch (key.kind()) {
            case LAYER, ENTER, CLEAR, SPACE, BACKSPACE -> true;
            case CHAR -> key.label().length() > 1;
            default -> false; // CAPS glyph sizes to the snug interior by its own path
        };
        // Word keys render at 0.648 * 0.8, about 0.518.
        return KeyboardGeometry.KEY_LABEL_SCALE * (word ? KeyboardGeometry.SMALL_LABEL_RATIO : 1.0f);
    }

    /** True for the BACKSPACE and ENTER kinds. */
    static boolean isActionKind(KeyboardKey.Kind kind) {
        return kind == KeyboardKey.Kind.BACKSPACE
                || kind == KeyboardKey.Kind.ENTER;
    }

    /** Row index containing {@code target} (reference equality), or -1. */
    private static int rowIndexOf(KeyboardKey target, List<List<KeyboardKey>> rows) {
        if (target == null || rows == null) {
            return -1;
        }
        for (int r = 0; r < rows.size(); r++) {
            for (KeyboardKey k : rows.get(r)) {
                if (k == target) {
                    return r;
                }
            }
        }
        return -1;
    }

    void moveVertically(boolean down) {
        refreshRows();
        if (rows.isEmpty()) {
            return;
        }
        // From the spacebar on the letters page, up and down jump to fixed keys.
        int[] spaceStep = spacebarStep(down);
        if (spaceStep != null) {
            row = spaceStep[0];
            col = spaceStep[1];
            return;
        }
        // Vertical moves wrap, so going up from the first row lands on the last row.
        int next = Math.floorMod(row + (down ? 1 : -1), rows.size());
        List<KeyboardKey> target = rows.get(next);
        if (target.isEmpty()) {
            return;
        }
        // The centre must be taken before row changes, because centreOf reads the current row's
        // key widths.
        int centre = centreOf(row, col);
        row = next;
        // The nearest column is clamped to the target row, because nearestColByCentre returns -1
        // only for an empty row and that case has already returned.
        col = Math.max(0, Math.min(nearestColByCentre(target, centre, width), target.size() - 1));
    }

    private int[] spacebarStep(boolean down) {
        // The fixed spacebar jumps only apply to the built-in letters page with at least three
        // rows. Override rows or other pages use the generic nearest-centre move, since the target
        // positions are only meaningful for that layout.
        if (rowsOverride != null || page != KeyboardLayout.Page.LETTERS || rows.size() < 3) return null;
        KeyboardKey selected = selected();
        if (selected == null || selected.kind() != KeyboardKey.Kind.SPACE) return null;
        return down ? SPACEBAR_DOWN : SPACEBAR_UP;
    }

    /**
     * These are fixed {row, col} targets for leaving the spacebar upward and downward. They are
     * assigned without a clamp, so they must exist in the letters layout of every style.
     */
    private static final int[] SPACEBAR_UP = {1, 5};
    private static final int[] SPACEBAR_DOWN = {0, 6};

    /**
     * Exact centre x of keycap {@code col} in {@code row}, derived from the same width split
     * keycaps render with ({@link KeyboardLayout#keyWidths}) — a row with a fat key (SPACE) returns
     * the geometrically true centre, not {@code (col+0.5)·(total/n)}. 0 if {@code col} is out of range.
     */
    static int keycapCentre(List<KeyboardKey> row, int col, int total) {
        // Empty rows, out-of-range columns and null rows all give 0, matching centreOf for an
        // out-of-range selection.
        if (row == null || row.isEmpty() || col < 0 || col >= row.size()) {
            return 0;
        }
        int[] w = KeyboardLayout.keyWidths(row, Math.max(1, total));
        int x = 0;
        for (int i = 0; i < col; i++) {
            x += w[i];
        }
        return x + w[col] / 2;
    }

    /** Centre x of keycap {@code c} in row {@code r} at the panel {@link #width}, or 0 if out of range. */
    private int centreOf(int r, int c) {
        if (r < 0 || r >= rows.size()) {
            return 0;
        }
        List<KeyboardKey> keys = rows.get(r);
        if (c < 0 || c >= keys.size()) {
            return 0;
        }
        return keycapCentre(keys, c, width);
    }

    /** Column whose centre is nearest {@code centreX} in {@code keys} at a {@code total}-width panel. */
    static int nearestColByCentre(List<KeyboardKey> keys, int centreX, int total) {
        if (keys == null || keys.isEmpty()) {
            return -1;
        }
        int[] w = KeyboardLayout.keyWidths(keys, Math.max(1, total));
        int best = -1;
        int bestD = Integer.MAX_VALUE;
        int x = 0;
        for (int i = 0; i < keys.size(); i++) {
            // Ties keep the earlier column because only a strictly smaller distance replaces the
            // best.
            int d = Math.abs(x + w[i] / 2 - centreX);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
            x += w[i];
        }
        return best;
    }

    /**
     * Left x that centres content {@code contentW} wide inside a keycap {@code keyW} wide,
     * never closer to the left edge than {@link #KEYCAP_INSET_X}. Package-visible for tests.
     */
    static int centeredInKeycap(int keyW, int contentW) {
        // The slack is clamped at 0, so content wider than the keycap interior starts at the inset
        // and overflows to the right instead of shifting left.
        int slack = keyW - 2 * KEYCAP_INSET_X - Math.max(0, contentW);
        return KEYCAP_INSET_X + Math.max(0, slack / 2);
    }

    /** The Caps glyph size: the keycap interior grown by {@link #CAPS_GLYPH_GROWTH}, clamped to the interior. */
    private static int capsGlyphSize(int keyW, int rowH) {
        int legacy = Math.max(1, Math.round(8f));
        // The interior is the smaller keycap side minus a 2px frame on each side.
        int room = Math.max(1, Math.min(keyW, rowH) - 4);
        // The growth is applied on top of the room, and the result is clamped back to room. With
        // room 20 the grown size is 22, so the glyph ends up at 20.
        int sized = Math.round(legacy * ((float) room / legacy) * CAPS_GLYPH_GROWTH);
        return Math.max(1, Math.min(room, sized));
    }

    /**
     * One action keycap's geometry: the laid-out width of the keycap plus the content widths
     * it must hold. Package-visible so it can be tested without a GUI context.
     */
    record ActionKeycap(int keyW, int[] contentWs) {}

    /**
     * The shared factor (0..1] that shrinks every action keycap's content so it fits the
     * tightest keycap; 1 = every keycap already holds its natural content.
     */
    static float sharedActionFit(List<ActionKeycap> keycaps, int rowH, int glyphPx) {
        float fit = 1f;
        for (ActionKeycap keycap : keycaps) {
            for (int contentW : keycap.contentWs()) {
                fit = Math.min(fit, KeycapActionScale.keycapFit(
                        keycap.keyW(), rowH, 2, contentW, glyphPx, KeycapActionScale.ACTION_MAX_FIT));
            }
        }
        return fit;
    }

    /** The per-instance action caption/button for an action-keycap kind (null = none). */
    private KeycapShortcut shortcutFor(KeyboardKey key) {
        String action = actionFor(key);
        return action == null ? null : keycapShortcuts.get(action);
    }

    /** Package-visible access to {@link #shortcutFor}. */
    KeycapShortcut keycapShortcut(KeyboardKey key) { return shortcutFor(key); }

    private static String actionFor(KeyboardKey key) {
        return switch (key.kind()) {
            case ENTER -> "done"; case CLEAR -> "clear";
            case SPACE -> "space"; case BACKSPACE -> "delete";
            default -> null;
        };
    }

    /**
     * Keycap-cluster layout of a glyph followed by a word. The returned origin is in unscaled
     * keycap coordinates; its dimensions are already scaled by {@code fit}. Package-visible
     * for logic-only tests.
     */
    static GlyphLabelLayout layoutGlyphAndLabel(Font font, String button, String label,
                                                int keyW, int rowH, float maxFit,
                                                float labelScale, int glyphW, int drawableGlyphH) {
        return layoutGlyphAndLabel(font.width(label == null ? "" : label),
                font.lineHeight, button, label, keyW, rowH, maxFit, labelScale, glyphW, drawableGlyphH);
    }

    /** Font-free cluster solver used by {@link #layoutGlyphAndLabel(Font,String,String,int,int,float,float,int,int)}. */
    static GlyphLabelLayout layoutGlyphAndLabel(int unscaledTextWidth, int fontLineHeight,
                                                String button, String label,
                                                int keyW, int rowH, float maxFit,
                                                float labelScale, int glyphW, int drawableGlyphH) {
        boolean hasText = label != null && !label.isEmpty();
        int textW = hasText ? Math.round(unscaledTextWidth * labelScale) : 0;
        int textH = hasText ? Math.max(1, Math.round(fontLineHeight * labelScale)) : 0;
        int clusterH = Math.max(drawableGlyphH, textH);
        // The 2 px gap is only inserted when both a button glyph and text are present; a lone
        // glyph or a lone word is centred without it.
        int gap = button != null && !button.isEmpty() && hasText ? 2 : 0;
        int contentW = Math.max(1, glyphW + gap + textW);
        // The fit is floored at 0.01 so the later divisions by fit for glyphY and textY never
        // divide by zero, and it is capped by maxFit so one keycap never grows past the shared
        // frame fit.
        float fit = Math.max(0.01f, Math.min(maxFit, KeycapActionScale.keycapFit(
                keyW, rowH, 2, contentW, clusterH, KeycapActionScale.ACTION_MAX_FIT)));
        int drawW = Math.round(contentW * fit);
        int drawH = Math.round(clusterH * fit);
        int x0 = centeredInKeycap(keyW, drawW);
        int y0 = (rowH - drawH) / 2;
        // Convert the already-scaled child tops back to unscaled local coordinates so one
        // matrix-wide fit scales glyph, gap, and word in lockstep.
        int glyphY = Math.round((drawH - drawableGlyphH * fit) / 2f / fit);
        int textY = Math.round((drawH - textH * fit) / 2f / fit);
        int textX = glyphW + gap; // non-overlapping by construction
        return new GlyphLabelLayout(x0, y0, fit, drawW, drawH, gap, glyphY, textY, textX);
    }

    record GlyphLabelLayout(int x, int y, float fit, int width, int height, int gap,
                            int glyphY, int textY, int textX) {}

    /** The shared column every aligned action keycap draws into. */
    record AlignedActionColumns(int badgeW, int wordW) {}

    /**
     * Aligned layout: the badge sits in a fixed-width sub-column and the word is right-aligned
     * inside a fixed-width word field. Package-visible for logic-only tests.
     */
    static GlyphLabelLayout layoutAlignedAction(int unscaledTextWidth, int fontLineHeight,
                                                int keyW, int rowH, float maxFit,
                                                float labelScale, int badgeW,
                                                int wordFieldW, int drawableGlyphH) {
        boolean hasText = wordFieldW > 0;
        int textW = hasText ? Math.round(unscaledTextWidth * labelScale) : 0;
        int textH = hasText ? Math.max(1, Math.round(fontLineHeight * labelScale)) : 0;
        int clusterH = Math.max(drawableGlyphH, textH);
        int contentW = badgeW + wordFieldW;
        float fit = Math.max(0.01f, Math.min(maxFit, KeycapActionScale.keycapFit(
                keyW, rowH, 2, contentW, clusterH, KeycapActionScale.ACTION_MAX_FIT)));
        int drawW = Math.round(contentW * fit);
        int drawH = Math.round(clusterH * fit);
        int x0 = centeredInKeycap(keyW, drawW);
        int y0 = (rowH - drawH) / 2;
        int glyphY = Math.round((drawH - drawableGlyphH * fit) / 2f / fit);
        // The word is right-aligned in the shared field, so its right edge lines up across all
        // action keycaps. A word narrower than the field starts further right by the difference.
        int textX = badgeW + (wordFieldW - textW); // RIGHT-align the word inside the field
        int textY = Math.round((drawH - textH * fit) / 2f / fit);
        return new GlyphLabelLayout(x0, y0, fit, drawW, drawH, 0, glyphY, textY, textX);
    }

    /**
     * Shared aligned-column metrics. The badge column is as wide as the widest badge; the
     * word column is as wide as the widest word, scaled by {@code labelScale}.
     */
    static AlignedActionColumns alignedActionColumns(int[] wordWidths, int[] badgeWidths,
                                                     float labelScale) {
        int badgeW = 0;
        int wordW = 0;
        for (int w : badgeWidths) {
            badgeW = Math.max(badgeW, w);
        }
        for (int w : wordWidths) {
            wordW = Math.max(wordW, w);
        }
        return new AlignedActionColumns(badgeW, Math.round(wordW * labelScale));
    }

    /** Button-icon size for this frame. */
    int keycapIconSize() { return keycapIconPx; }

    /** Scale for the bracketed text drawn when a button glyph cannot be rendered. */
    static float fallbackScale(Font font, int glyphPx, float labelScale) {
        return fallbackScaleFor(font.lineHeight, glyphPx);
    }

    /** Font-free fallback scale used by {@link #fallbackScale(Font,int,float)}. */
    static float fallbackScaleFor(int fontLineHeight, int glyphPx) {
        // The value is always 0.8, whatever the line height and glyph size passed in.
        return 0.8f;
    }

    private void drawAlignedAction(GuiGraphicsExtractor g, Font font, String button, String label, int kx, int ky,
                                   int keyW, int rowH, float actionFit) {
        int glyphPx = keycapIconSize();
        var ctx = glyphContext();
        boolean hasGlyph = button != null && !button.isEmpty();
        boolean canDrawGlyph = hasGlyph && ctx != null && ctx.glyphMapper() != null && ctx.skin() != null;
        // When the glyph cannot be drawn, the button id is shown in brackets in its place.
        String fallback = hasGlyph && !canDrawGlyph ? "[" + button + "]" : null;
        int drawableGlyphH = hasGlyph ? glyphPx : 0;
        float labelScale = wordScaleFor(font, label, actionWordW);
        GlyphLabelLayout layout = layoutAlignedAction(font.width(label == null ? "" : label),
                font.lineHeight, keyW, rowH, actionFit, labelScale, actionBadgeW, actionWordW, drawableGlyphH);
        g.pose().pushMatrix();
        g.pose().translate(kx + layout.x(), ky + layout.y());
        g.pose().scale(layout.fit(), layout.fit());
        if (hasGlyph) {
            g.pose().pushMatrix();
            // Small optical offset for the badge.
            g.pose().translate(KeyboardGeometry.KEYCAP_ICON_NUDGE_X, KeyboardGeometry.KEYCAP_ICON_DROP);
            if (canDrawGlyph) {
                ControllerGlyphRenderer.drawInSlot(g, font, 0, layout.glyphY(), -1, ctx.skin(),
                        List.of(button), ctx.glyphMapper(), 1f, glyphPx, fallbackScale(font, glyphPx, labelScale));
            } else {
                float fb = fallbackScale(font, glyphPx, labelScale);
                g.pose().pushMatrix();
                g.pose().translate(0f, layout.glyphY());
                g.pose().scale(fb, fb);
                g.text(font, fallback, 0, 0, KEY_FG, false);
                g.pose().popMatrix();
            }
            g.pose().popMatrix();
        }
        if (label != null && !label.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(layout.textX(), layout.textY());
            g.pose().scale(labelScale, labelScale);
            g.text(font, label, 0, 1, KEY_FG, false);
            g.pose().popMatrix();
        }
        g.pose().popMatrix();
    }

    /** Draws a button glyph followed by its word, fitted and centred in the keycap. */
    private void drawGlyphAndLabel(GuiGraphicsExtractor g, Font font, KeyboardKey.Kind kind, String button,
                                   String label, int kx, int ky, int keyW, int rowH, float maxFit, float labelScale) {
        int glyphPx = keycapIconSize();
        var ctx = glyphContext();
        boolean hasGlyph = button != null && !button.isEmpty();
        boolean canDrawGlyph = hasGlyph && ctx != null && ctx.glyphMapper() != null && ctx.skin() != null;
        String fallback = hasGlyph && !canDrawGlyph ? "[" + button + "]" : null;
        int drawableGlyphH = hasGlyph ? glyphPx : 0;
        int glyphW = !hasGlyph ? 0
                : canDrawGlyph ? measureGlyphWidth(font, ctx, button, glyphPx)
                : Math.round(font.width(fallback) * fallbackScale(font, glyphPx, labelScale));
        // Use the shared badge width so badges line up with the action keycaps.
        if (hasGlyph && actionBadgeW > 0) {
            glyphW = actionBadgeW;
        }
        GlyphLabelLayout layout = layoutGlyphAndLabel(font, button, label, keyW, rowH, maxFit, labelScale, glyphW,
                drawableGlyphH);
        int x0 = kx + layout.x();
        if (kind == KeyboardKey.Kind.CLEAR && hasGlyph && label != null && !label.isEmpty()) {
            // A CLEAR keycap with both a glyph and a word is moved 1 px left.
            x0--;
        }
        int y0 = ky + layout.y();
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(layout.fit(), layout.fit());
        if (hasGlyph) {
            g.pose().pushMatrix();
            g.pose().translate(0f, KeyboardGeometry.KEYCAP_ICON_DROP);
            if (canDrawGlyph) {
                ControllerGlyphRenderer.drawInSlot(g, font, 0, layout.glyphY() - (glyphPx - drawableGlyphH) / 2, -1,
                        ctx.skin(), List.of(button), ctx.glyphMapper(), 1f, glyphPx,
                        fallbackScale(font, glyphPx, labelScale));
            } else {
                float fb = fallbackScale(font, glyphPx, labelScale);
                g.pose().pushMatrix();
                g.pose().translate(0f, layout.glyphY());
                g.pose().scale(fb, fb);
                g.text(font, fallback, 0, 0, KEY_FG, false);
                g.pose().popMatrix();
            }
            g.pose().popMatrix();
        }
        if (label != null && !label.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(layout.textX(), layout.textY());
            g.pose().scale(labelScale, labelScale);
            g.text(font, label, 0, 0, KEY_FG, false);
            g.pose().popMatrix();
        }
        g.pose().popMatrix();
    }

    /**
     * Measures the shared badge column and word field of the aligned action keycaps. The word
     * field is sized from the narrowest glyph keycap; ENTER is measured with the widest of its
     * possible captions.
     */
    private void measureAlignedColumns(Font font) {
        int glyphPx = keycapIconSize();
        var ctx = glyphContext();
        List<String> labels = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        int tightestKeyW = Integer.MAX_VALUE;
        for (List<KeyboardKey> keys : rows) {
            for (int c = 0; c < keys.size(); c++) {
                KeyboardKey key = keys.get(c);
                if (!KeycapActionScale.isGlyphKeycap(key.kind())) {
                    continue;
                }
                // Widths are converted to unscaled layout units so they match the coordinates
                // drawKeyContentsUnscaled works in when contentScale is not 1.
                tightestKeyW = Math.min(tightestKeyW, layoutSize(Math.max(1,
                        KeyboardLayout.rightOf(keys, c, width) - KeyboardLayout.leftOf(keys, c, width))));
                boolean aligned = key.kind() == KeyboardKey.Kind.BACKSPACE
                        || KeycapActionScale.isActionKey(key.kind());
                if (!aligned) {
                    continue;
                }
                KeycapShortcut hint = shortcutFor(key);
                buttons.add(hint != null ? hint.buttonId() : "");
                // ENTER can show the caption, enterDone or enterSend, so it is measured with the
                // widest of the three. This keeps the shared field from overflowing when the
                // caption changes.
                if (key.kind() == KeyboardKey.Kind.ENTER) {
                    String widest = completeCaption;
                    for (String word : new String[]{enterDone, enterSend}) {
                        if (word != null && font.width(word) > font.width(widest)) {
                            widest = word;
                        }
                    }
                    labels.add(widest);
                } else {
                    labels.add(actionLabel(key, shortcutFor(key), key.display(capsOn)));
                }
            }
        }
        int[] wordWidths = new int[labels.size()];
        int[] badgeWidths = new int[buttons.size()];
        for (int i = 0; i < labels.size(); i++) {
            wordWidths[i] = font.width(labels.get(i));
            String button = buttons.get(i);
            badgeWidths[i] = button != null && !button.isEmpty() ? measureGlyphWidth(font, ctx, button, glyphPx) : 0;
        }
        int badgeWidest = 0;
        for (int w : badgeWidths) {
            badgeWidest = Math.max(badgeWidest, w);
        }
        actionBadgeW = badgeWidest;
        // The word field is what remains of the narrowest glyph keycap after both insets, the
        // widest badge and a 2 px gap. For a 60 px keycap with a 14 px badge that is 60 - 4 - 14 -
        // 2 = 40. It never drops below 1, and if no glyph keycap exists tightestKeyW stays at
        // Integer.MAX_VALUE and yields a very wide field.
        actionWordW = Math.max(1, tightestKeyW - 2 * KEYCAP_INSET_X - badgeWidest - 2);
    }

    /** The shared fit for this frame's aligned action keycaps, each holding badge plus word field. */
    private float sharedActionFit(Font font, int rowH) {
        int glyphPx = keycapIconSize();
        int alignedClusterW = actionBadgeW + actionWordW;
        List<ActionKeycap> keycaps = new ArrayList<>();
        for (List<KeyboardKey> keys : rows) {
            for (int i = 0; i < keys.size(); i++) {
                KeyboardKey key = keys.get(i);
                if (!KeycapActionScale.isGlyphKeycap(key.kind())) {
                    continue;
                }
                int keyW = layoutSize(Math.max(1,
                        KeyboardLayout.rightOf(keys, i, width) - KeyboardLayout.leftOf(keys, i, width)));
                boolean aligned = key.kind() == KeyboardKey.Kind.BACKSPACE
                        || KeycapActionScale.isActionKey(key.kind());
                if (aligned) {
                    keycaps.add(new ActionKeycap(keyW, new int[]{alignedClusterW}));
                }
            }
        }
        // The row height is also converted to layout units so it matches the converted keycap
        // widths.
        return sharedActionFit(keycaps, layoutSize(rowH), glyphPx);
    }

    /**
     * The scale for a word inside a field: the shrunk word-key scale, capped so the word
     * never overflows {@code field}.
     */
    private float wordScaleFor(Font font, String word, int field) {
        final float TEXT_SCALE = KeyboardGeometry.ACTION_WORD_SHRINK;
        // The natural scale is the word-key label scale, 0.648 * 0.8, reduced by a further 10%.
        float natural = labelScaleFor(KeyboardKey.spaceKey()) * TEXT_SCALE;
        int px = word == null ? 0 : font.width(word);
        if (px > 0 && field > 0) {
            // The scale is capped so the word's scaled width fits within 90% of the field. A 50 px
            // word in a 40 px field gets min(natural, 40 * 0.9 / 50 = 0.72).
            return Math.min(natural, field * TEXT_SCALE / px);
        }
        return natural;
    }

    private static String actionLabel(KeyboardKey key, KeycapShortcut hint, String fallback) {
        if (hint != null && hint.label() != null && !hint.label().isEmpty()) return hint.label();
        if (key.kind() == KeyboardKey.Kind.CLEAR) return I18n.get("controlflex.osk.key.clear");
        if (key.kind() == KeyboardKey.Kind.ENTER) {
            return fallback != null && !fallback.isEmpty() ? fallback
                    : I18n.get("controlflex.osk.key.done");
        }
        return fallback == null ? "" : fallback;
    }

    private int layoutSize(int actual) {
        float scale = contentScale <= 0f ? 1f : contentScale;
        if (Math.abs(scale - 1f) < 0.001f) return actual;
        return Math.max(1, Math.round(actual / scale));
    }

    private static int measureGlyphWidth(Font font, GuideEntryResolver.GlyphContext ctx, String button, int glyphPx) {
        if (ctx == null || ctx.glyphMapper() == null || ctx.skin() == null) {
            return font.width("[" + button + "]");
        }
        // The measured width is never smaller than the icon size.
        return Math.max(glyphPx, ControllerGlyphRenderer.measureWidth(
                font, ctx.skin(), List.of(button), ctx.glyphMapper(), glyphPx));
    }

    /**
     * The context is fetched on every call, and any runtime failure counts as having no context.
     */
    private static GuideEntryResolver.GlyphContext glyphContext() {
        try {
            GuideManager manager = GuideManager.getInstance();
            return manager == null ? null : manager.createDisplayGlyphContext();
        } catch (RuntimeException ignored) {
            // Without a glyph context, keycaps fall back to bracketed button names.
            return null;
        }
    }

    /** Center {@code text} on (cx, cy) at {@code scale}. */
    private static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text,
                                           int cx, int cy, int color, float scale) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        int tw = font.width(text);
        g.text(font, text, -tw / 2, -font.lineHeight / 2, color, false);
        g.pose().popMatrix();
    }

    private void refreshRows() {
        rows = rowsOverride != null ? rowsOverride : KeyboardLayout.rows(style, page);
    }

    /** Replace the layout rows; null restores the style's rows for the current page. */
    public void setRowsOverride(List<List<KeyboardKey>> rowsOverride) {
        this.rowsOverride = rowsOverride;
        clampSelection();
    }

    List<List<KeyboardKey>> rowsForTest() {
        return rows;
    }

    List<List<KeyboardKey>> rowsOverrideForTest() {
        return rowsOverride;
    }

    KeyboardLayout.Page page() {
        return page;
    }

    int selectedRow() {
        return row;
    }

    int selectedCol() {
        return col;
    }

    void select(int r, int c) {
        row = r;
        col = c;
        clampSelection();
    }

    private void clampSelection() {
        refreshRows();
        // With no rows the selection resets to 0, 0; selected() then returns null because row 0 is
        // out of range.
        if (rows.isEmpty()) {
            row = 0;
            col = 0;
            return;
        }
        row = Math.max(0, Math.min(row, rows.size() - 1));
        // The column is clamped against the row after the row clamp, so a short row pulls col back
        // to its last key.
        int cols = rows.get(row).size();
        col = Math.max(0, Math.min(col, Math.max(0, cols - 1)));
    }

    private void selectKey(KeyboardKey key) {
        refreshRows();
        for (int r = 0; r < rows.size(); r++) {
            List<KeyboardKey> keys = rows.get(r);
            for (int c = 0; c < keys.size(); c++) {
                // Keys match by reference or by equal id, so a key from an earlier row list still
                // selects its counterpart after the rows are rebuilt.
                if (keys.get(c) == key || keys.get(c).id().equals(key.id())) {
                    row = r;
                    col = c;
                    return;
                }
            }
        }
    }

    private KeyboardKey keyAt(double mx, double my) {
        refreshRows();
        if (mx < x || my < y || mx >= x + width || my >= y + height || rows.isEmpty()) {
            return null;
        }
        int rowH = Math.max(1, height / rows.size());
        // The row index is clamped because the equal-height rows can leave a few pixels at the
        // bottom past the last full row.
        int r = Math.min(rows.size() - 1, (int) ((my - y) / rowH));
        List<KeyboardKey> keys = rows.get(r);
        // A click right of the last computed edge falls back to the last key.
        int c = keys.size() - 1;
        for (int i = 0; i < keys.size(); i++) {
            if (mx < x + KeyboardLayout.rightOf(keys, i, width)) {
                c = i;
                break;
            }
        }
        // Hit-testing also moves the selection to the key under the pointer.
        row = r;
        col = c;
        return keys.get(c);
    }
}
