/*
 * Defines the key rows for each keyboard page (letters, numbers, symbols) in three-row and
 * four-row forms, in QWERTY and alphabetical order, plus the halves of a split keyboard. rows
 * chooses a page builder from the style and page. The builders put rows together from shared
 * helpers that give one cell (10 tenths) to each character or layer key and two cells to the
 * Space, Done, Delete and Clear keys. Every full-width row built here totals 12 cells, and
 * keyWidths, leftOf and rightOf round the same cell boundaries for every row, so columns line up
 * from row to row. splitRows turns per-half token lists into rows at most five or seven cells
 * wide.
 */
package com.peldeto.controlflex.keyboard;

import java.util.List;
import java.util.Map;

/**
 * Catalogue of the rows and keys for every page of every keyboard style. Key widths are given in flex tenths,
 * and each row is split across the full width in proportion to its keys' tenths.
 */
public final class KeyboardLayout {
    /**
     * Not instantiable; every member is static.
     */
    private KeyboardLayout() {
    }

    /** The keyboard pages. */
    public enum Page {LETTERS, NUMBERS, SYMBOLS}

    /** One of the two halves of a split keyboard. */
    public enum Half {A, B}

    /** The rows of one page of a keyboard style. */
    public static List<List<KeyboardKey>> rows(KeyboardStyle style, Page page) {
        // A null style counts as three-row and non-alphabetical, so it gets the three-row QWERTY
        // letters page.
        boolean four = style != null && style.fourRow();
        // Only AZ and AZ_4 use alphabetical letter order; every other style gets the QWERTY letter
        // order.
        boolean az = style == KeyboardStyle.AZ || style == KeyboardStyle.AZ_4;
        return switch (page) {
            case LETTERS -> four ? (az ? azLetters4() : qwertyLetters4())
                    : (az ? azLetters() : qwertyLetters());
            case NUMBERS -> four ? numbers4() : numbers();
            case SYMBOLS -> four ? symbols4() : symbols();
        };
    }

    /**
     * Turns the id of a layer key into the page it opens. Null, "layer-letters" and any unknown id
     * all fall back to LETTERS.
     */
    public static Page pageForLayerId(String id) {
        if (id == null) {
            return Page.LETTERS;
        }
        return switch (id) {
            case "layer-numbers" -> Page.NUMBERS;
            case "layer-symbols" -> Page.SYMBOLS;
            default -> Page.LETTERS;
        };
    }

    /** Widths of one row's keys across the total row width, cut at rounded cell boundaries so they sum to the total. */
    public static int[] keyWidths(List<KeyboardKey> keys, int total) {
        int n = keys.size();
        int[] widths = new int[n];
        // An empty row or a width of zero or less gives all-zero widths, so the division in
        // boundary is never reached with zero cells here.
        if (n == 0 || total <= 0) {
            return widths;
        }
        // The count is in flex tenths, not whole keys. For example, a standard 12-cell row sums to
        // 120, so each tenth is one step along the row.
        int cells = cellCount(keys);
        int cell = 0;
        for (int i = 0; i < n; i++) {
            // A key whose tenths are below one still takes one tenth, so every key gets a slot and
            // the running sum keeps rising.
            int next = cell + Math.max(1, keys.get(i).flexTenths());
            // Each width is the gap between two rounded boundaries, so the widths add up to
            // boundary(cells) minus boundary(0), which is exactly total. For example, with 120
            // tenths over 1000 px, a 10-tenth key starting at tenth 0 gets round(83.3)=83 px and
            // the next one gets round(166.7)-83=84 px.
            widths[i] = boundary(next, cells, total) - boundary(cell, cells, total);
            cell = next;
        }
        return widths;
    }

    /**
     * Gives the same tenth sum that keyWidths, leftOf and rightOf divide by, with the same floor
     * of one per key.
     */
    private static int cellCount(List<KeyboardKey> keys) {
        int cells = 0;
        for (KeyboardKey key : keys) {
            cells += Math.max(1, key.flexTenths());
        }
        return cells;
    }

    /** The x coordinate of a cell boundary, rounded the same way for every row so columns line up. */
    static int boundary(int index, int cells, int total) {
        // The product is formed in double, so index*total cannot overflow int. Math.round rounds
        // halves up. If cells is zero, 0.0/0 is NaN, which Math.round turns into 0.
        return (int) Math.round((double) index * total / cells);
    }

    /** Left edge of the given column of a row within the total width, consistent with {@link #keyWidths}. */
    public static int leftOf(List<KeyboardKey> keys, int col, int total) {
        // Sums the tenths of every key before col, so the result matches the left boundary that
        // keyWidths used for that key. A col at or past the end of the row gives total, and col 0
        // gives 0.
        int cells = cellCount(keys);
        int cell = 0;
        for (int i = 0; i < col && i < keys.size(); i++) {
            cell += Math.max(1, keys.get(i).flexTenths());
        }
        return boundary(cell, cells, total);
    }

    /** Right edge of the given column of a row within the total width, consistent with {@link #keyWidths}. */
    public static int rightOf(List<KeyboardKey> keys, int col, int total) {
        int cells = cellCount(keys);
        int cell = 0;
        // Unlike leftOf, the key at col is included, so rightOf(col) equals leftOf(col + 1) and
        // rightOf(col) minus leftOf(col) equals keyWidths[col].
        for (int i = 0; i <= col && i < keys.size(); i++) {
            cell += Math.max(1, keys.get(i).flexTenths());
        }
        return boundary(cell, cells, total);
    }

    // ---- Letters ----------------------------------------------------------------------------

    private static List<List<KeyboardKey>> qwertyLetters() {
        // Three rows of 12 cells each: 10 letters plus a two-cell Delete; Caps, 9 letters and a
        // two-cell Clear; then the 123 key, zxcv, a two-cell space, bnm and a two-cell Done.
        return List.of(
                top(null, letters("qwertyuiop")),
                mid(fn("caps", "Caps", KeyboardKey.Kind.CAPS, CHAR_FLEX, 0),
                        letters("asdfghjkl"),
                        clearKey()),
                bot("layer-numbers", "123",
                        letters("zxcv"), letters("bnm")));
    }

    /**
     * Same cell plan as qwertyLetters, with the alphabet in order: a to j on top, k to s in the
     * middle, and t to w and x to z on either side of space.
     */
    private static List<List<KeyboardKey>> azLetters() {
        return List.of(
                top(null, letters("abcdefghij")),
                mid(fn("caps", "Caps", KeyboardKey.Kind.CAPS, CHAR_FLEX, 0),
                        letters("klmnopqrs"),
                        clearKey()),
                bot("layer-numbers", "123",
                        letters("tuvw"), letters("xyz")));
    }

    /** Face keys of the three-row symbols page. */
    private static final List<String> FACES =
            List.of("^_^", ">_<", "T_T", "e_e", "x_x", "-_-", "$_$");

    // ---- Symbols ----------------------------------------------------------------------------
    // Symbol rows of the four-row numbers page: 12, 10 and 9 keys.

    private static final List<String> NUMBER_ROW =
            List.of("`", "'", "{", "}", "\u2022", "]", "\\", "<", ">", ".", ",", "^");
    private static final List<String> NUMBER_MID =
            List.of("[", "-", "|", ":", ";", "(", ")", "$", "&", "\"");
    private static final List<String> NUMBER_LOW =
            List.of("?", "!", "~", "+", "=", "_", "#", "%", "*");

    /**
     * Exactly 38 entries, the amount symbols4 draws from one Pool: 12 + 10 + 9 + 4 + 3.
     */
    private static final List<String> SYMBOL_FACES = List
            .of("TvT", ">3<", "0.o", "QAQ", "TOT", "0v0", "UwU", "=w=", "0w0", "QoQ", "-w-", "TuT", "^o^",
                    "-_b", "030", ">v<", "0_0", "o_o", "0_o", "+_+", "@_@", "*_*", "u_u", "Q_Q", ";_;",
                    "T^T", ">_>", "<_<", "=.=", "-_-;", "~_~", ">w<", "^.^", "T.T", "__", "o3o", "0rz", ">.<");
    private static final List<String> NUMBER_FACES =
            List.of("^_^", ">_<", "T_T", "e_e", "x_x", "-_-", "$_$");
    private static final String NUMBER_LAYER = "^_^";   // label of the symbols key on the four-row numbers page
    private static final String SYMBOL_LAYER = "#+=";   // label of the numbers key on the four-row symbols page

    /** The split charts below are keyed as {@code KeyboardStyle.name() + "|" + cutLeft + "|" + side}; this builds that key. */
    private static String cutKey(KeyboardStyle style, boolean cutLeft, Half side) {
        // For example, QWERTY_4 cut left, half A gives "QWERTY_4|true|A", using the enum name,
        // Boolean.toString and the Half name. Both the map keys and the lookups in splitRows go
        // through this method, so they stay in step.
        return style.name() + "|" + cutLeft + "|" + side;
    }

    /** A pool of character keys handed out in order, so no key id repeats within the pool. */
    private static final class Pool {
        /**
         * Ids are the pool id plus the index into marks, for example "n4-t-0". Because at is never
         * reset, ids stay unique even when one pool feeds several rows.
         */
        private final String id;
        private final List<String> marks;
        private int at;

        Pool(String id, List<String> marks) {
            this.id = id;
            this.marks = marks;
        }

        /**
         * Continues from where the previous take stopped. Asking for more keys than remain makes
         * marks.get throw IndexOutOfBoundsException, so the counts that callers take must add up
         * to no more than marks.size().
         */
        List<KeyboardKey> take(int count) {
            List<KeyboardKey> out = new java.util.ArrayList<>();
            for (int i = 0; i < count; i++) {
                out.add(ch(marks.get(at), id + "-" + at));
                at++;
            }
            // Hands back an unmodifiable copy, so callers cannot change the pool's output
            // afterwards.
            return List.copyOf(out);
        }
    }

    /**
     * Ids are rowId plus the lowercase letter, for example "k4-b1-q". They are unique within a row
     * as long as letters has no repeated character.
     */
    private static List<KeyboardKey> block(String rowId, String letters) {
        List<KeyboardKey> out = new java.util.ArrayList<>();
        for (int i = 0; i < letters.length(); i++) {
            String lower = String.valueOf(letters.charAt(i));
            out.add(new KeyboardKey(rowId + "-" + lower, lower, lower.toUpperCase(), KeyboardKey.Kind.CHAR, CHAR_FLEX, 0));
        }
        return List.copyOf(out);
    }

    // ---- Four-row layouts ---------------------------------------------------------------------
    // Character and layer keys take one cell; Space, Done, Delete and Clear take two.

    private static List<List<KeyboardKey>> qwertyLetters4() {
        // The same letter blocks as the three-row QWERTY page, placed under an extra row of
        // symbols and digits.
        return letters4("qwertyuiop", "asdfghjkl", "zxcv", "bnm");
    }

    private static List<List<KeyboardKey>> azLetters4() {
        return letters4("abcdefghij", "klmnopqrs", "tuvw", "xyz");
    }

    /**
     * Each pool holds exactly the number of marks taken from it, 12, 10, 9 and 7 (4 + 3 in
     * facesRow), so no take runs past its list.
     */
    private static List<List<KeyboardKey>> numbers4() {
        Pool t = new Pool("n4-t", NUMBER_ROW);                  // 12 symbols
        Pool m = new Pool("n4-m", NUMBER_MID);                  // 10 symbols
        Pool lw = new Pool("n4-2", NUMBER_LOW);                 // 9 symbols
        Pool f = new Pool("n4-f", NUMBER_FACES);
        // The rows come to 12, 10 + 2, 1 + 9 + 2 and 1 + 4 + 2 + 3 + 2 cells, which is 12 each.
        return List.of(
                t.take(12),
                rowWithEnd(m.take(10), deleteKey()),
                rowWithEnd(prepend(fn("layer-symbols", NUMBER_LAYER, KeyboardKey.Kind.LAYER, CHAR_FLEX, 0),
                                lw.take(9)),
                        clearKey()),
                facesRow("n4-f", f));
    }

    private static List<List<KeyboardKey>> symbols4() {
        // A single pool feeds all four rows, so the faces run in list order across the page and
        // the ids s4-f-0 to s4-f-37 never repeat.
        Pool f = new Pool("s4-f", SYMBOL_FACES);
        return List.of(
                f.take(12),
                rowWithEnd(f.take(10), deleteKey()),
                rowWithEnd(prepend(fn("layer-numbers", SYMBOL_LAYER, KeyboardKey.Kind.LAYER, CHAR_FLEX, 0),
                                f.take(9)),
                        clearKey()),
                facesRow("s4-x", f));
    }

    /**
     * Adds the end key after a copy of keys and returns an unmodifiable list, leaving the input
     * unchanged.
     */
    private static List<KeyboardKey> rowWithEnd(List<KeyboardKey> keys, KeyboardKey end) {
        List<KeyboardKey> out = new java.util.ArrayList<>(keys);
        out.add(end);
        return List.copyOf(out);
    }

    /**
     * Lays out abc, four pool keys, a two-cell space, three pool keys and a two-cell Done, 12
     * cells in all. It takes 7 keys from the pool, and only the pool decides the ids of the face
     * keys.
     */
    private static List<KeyboardKey> facesRow(String rowId, Pool pool) {
        List<KeyboardKey> row = new java.util.ArrayList<>();
        row.add(fn("layer-letters", "abc", KeyboardKey.Kind.LAYER, CHAR_FLEX, 0));
        row.addAll(pool.take(4));
        row.add(fn("space", "", KeyboardKey.Kind.SPACE, WIDE_CELLS, 0));
        row.addAll(pool.take(3));
        row.add(fn("enter", "Done", KeyboardKey.Kind.ENTER, WIDE_CELLS, 0));
        return List.copyOf(row);
    }

    private static List<KeyboardKey> prepend(KeyboardKey first, List<KeyboardKey> rest) {
        List<KeyboardKey> out = new java.util.ArrayList<>();
        out.add(first);
        out.addAll(rest);
        return List.copyOf(out);
    }

    /**
     * The four strings must hold 10, 9, 4 and 3 characters to keep every row at 12 cells, as both
     * callers do.
     */
    private static List<List<KeyboardKey>> letters4(
            String block1, String block2, String left, String right) {
        List<KeyboardKey> r0 = new java.util.ArrayList<>();
        // Row 0 is "/", "@" and the digits 1 to 9 and 0, twelve one-cell keys. Row 0 has no Delete
        // key because Delete sits at the end of row 1.
        r0.add(ch("/", "k4-slash"));
        r0.add(ch("@", "k4-at"));
        for (int i = 0; i < 10; i++) {
            String digit = String.valueOf("1234567890".charAt(i));
            r0.add(ch(digit, "k4-d" + digit));
        }
        List<KeyboardKey> r1 = new java.util.ArrayList<>();
        r1.addAll(block("k4-b1", block1));
        r1.add(deleteKey());
        List<KeyboardKey> r2 = new java.util.ArrayList<>();
        r2.add(fn("caps", "Caps", KeyboardKey.Kind.CAPS, CHAR_FLEX, 0));
        r2.addAll(block("k4-b2", block2));
        r2.add(clearKey());
        List<KeyboardKey> r3 = new java.util.ArrayList<>();
        r3.add(fn("layer-numbers", "123", KeyboardKey.Kind.LAYER, CHAR_FLEX, 0));
        r3.addAll(block("k4-l", left));
        r3.add(fn("space", "", KeyboardKey.Kind.SPACE, WIDE_CELLS, 0));
        r3.addAll(block("k4-r", right));
        r3.add(fn("enter", "Done", KeyboardKey.Kind.ENTER, WIDE_CELLS, 0));
        // Each row is copied into an unmodifiable list, and the outer list from List.of is
        // unmodifiable too.
        return List.of(List.copyOf(r0), List.copyOf(r1), List.copyOf(r2), List.copyOf(r3));
    }

    // ---- Numbers ----------------------------------------------------------------------------

    private static List<List<KeyboardKey>> numbers() {
        // The layer key on the middle row opens the symbols page ("#+="), and the bottom-left key
        // goes back to letters. The rows total 12 cells, like the letter pages.
        return List.of(
                top(null, chars("1234567890")),
                mid(fn("layer-symbols", "#+=", KeyboardKey.Kind.LAYER, CHAR_FLEX, 0),
                        chars("'-:;()$&\""),
                        clearKey()),
                bot("layer-letters", "abc",
                        chars("/@?!"), chars("~.,")));
    }

    // ---- Symbols ----------------------------------------------------------------------------

    private static List<List<KeyboardKey>> symbols() {
        // Here the middle row's layer key returns to numbers. Its nine keys are spelled out with
        // fixed ids because two of them are multi-character faces that chars cannot make.
        return List.of(
                top(null, chars("[]{}#%^*+=")),
                mid(fn("layer-numbers", "123", KeyboardKey.Kind.LAYER, CHAR_FLEX, 0),
                        List.of(ch("`", "sym-1-0"), ch("|", "sym-1-1"), ch("\\", "sym-1-2"),
                                ch("<", "sym-1-3"), ch(">", "sym-1-4"), ch("_", "sym-1-5"),
                                ch("\u2022", "sym-1-6"), ch("0_0", "sym-1-7"), ch(";_;", "sym-1-8")),
                        clearKey()),
                bot("layer-letters", "abc",
                        faces(0, 4), faces(4, 3)));
    }

    /**
     * Stops at the end of FACES, so a range that runs past the list returns fewer keys instead of
     * throwing. The calls faces(0, 4) and faces(4, 3) cover all seven faces.
     */
    private static List<KeyboardKey> faces(int from, int count) {
        List<KeyboardKey> out = new java.util.ArrayList<>();
        for (int i = from; i < from + count && i < FACES.size(); i++) {
            out.add(ch(FACES.get(i), "face-" + i));
        }
        return List.copyOf(out);
    }

    // ---- Row building blocks ------------------------------------------------------------------

    private static List<KeyboardKey> top(KeyboardKey left, List<KeyboardKey> letters) {
        // Every call here passes null for left, so the top row holds just the characters and a
        // closing Delete.
        List<KeyboardKey> row = new java.util.ArrayList<>();
        if (left != null) {
            row.add(left);
        }
        row.addAll(letters);
        row.add(deleteKey());
        return List.copyOf(row);
    }

    private static List<KeyboardKey> mid(KeyboardKey left, List<KeyboardKey> letters, KeyboardKey right) {
        List<KeyboardKey> row = new java.util.ArrayList<>();
        row.add(left);
        row.addAll(letters);
        row.add(right);
        return List.copyOf(row);
    }

    /**
     * The layer key and space take their fixed ids "space" and "enter" from fn, so these ids
     * repeat on each page.
     */
    private static List<KeyboardKey> bot(String layerId, String layerLabel,
                                         List<KeyboardKey> left, List<KeyboardKey> right) {
        List<KeyboardKey> row = new java.util.ArrayList<>();
        row.add(fn(layerId, layerLabel, KeyboardKey.Kind.LAYER, CHAR_FLEX, 0));
        row.addAll(left);
        row.add(fn("space", "", KeyboardKey.Kind.SPACE, WIDE_CELLS, 0));
        row.addAll(right);
        row.add(fn("enter", "Done", KeyboardKey.Kind.ENTER, WIDE_CELLS, 0));
        return List.copyOf(row);
    }

    /**
     * A new key on each call, always with id "bksp" and two cells. Pages and split halves share
     * the id, not the instance.
     */
    public static KeyboardKey deleteKey() {
        return fn("bksp", "Delete", KeyboardKey.Kind.BACKSPACE, WIDE_CELLS, 0);
    }

    /**
     * Like deleteKey: a new two-cell key on each call, always with id "clear".
     */
    public static KeyboardKey clearKey() {
        return fn("clear", "Clear", KeyboardKey.Kind.CLEAR, WIDE_CELLS, 0);
    }

    // Flex tenths of one cell and of a two-cell key.
    private static final int CELL = 10;
    /**
     * One cell, the unit that row widths and split columns are counted in.
     */
    private static final int CHAR_FLEX = 10;
    /**
     * Twenty tenths, so Space, Done, Delete and Clear each span two cells.
     */
    private static final int WIDE_CELLS = 2 * CHAR_FLEX;
    private static final int QWERTY_SPACE_FLEX = 18;
    private static final int AZ_SPACE_FLEX = 24;
    private static final int BOTTOM_LAYER_PERMILLE = 106;
    private static final int BOTTOM_ENTER_PERMILLE = 140;

    /**
     * Each key shows the lowercase letter normally and the uppercase letter as its shifted label.
     */
    private static List<KeyboardKey> letters(String text) {
        KeyboardKey[] keys = new KeyboardKey[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String lower = String.valueOf(Character.toLowerCase(c));
            String upper = String.valueOf(Character.toUpperCase(c));
            // The id is the position in text plus the letter, for example "ch-0-z". Two blocks in
            // the same row can share a position number, but their ids still differ by letter.
            keys[i] = new KeyboardKey("ch-" + i + "-" + lower, lower, upper,
                    KeyboardKey.Kind.CHAR, CHAR_FLEX, 0);
        }
        return List.of(keys);
    }

    /**
     * Unlike letters, the shifted label matches the plain label, because ch is used for both.
     */
    private static List<KeyboardKey> chars(String text) {
        KeyboardKey[] keys = new KeyboardKey[text.length()];
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            // The id uses the character's code and its position, for example '1' at index 0 gives
            // "ch-49@0". Quotes and other punctuation stay out of the id this way.
            keys[i] = ch(ch, "ch-" + (int) text.charAt(i) + "@" + i);
        }
        return List.of(keys);
    }

    /**
     * Both labels are the same, so Caps does not change these keys. Every key built in this class
     * passes 0 for fixedPermille.
     */
    private static KeyboardKey ch(String label, String id) {
        return new KeyboardKey(id, label, label, KeyboardKey.Kind.CHAR, CHAR_FLEX, 0);
    }

    // ---- Split pages --------------------------------------------------------------------------
    // Each half of a split keyboard is a list of tokens, packed into rows by splitRows.  Tokens: "{mode}"
    // (123 layer key), "{sp2}" (space), "{bksp}", "{clear}", "{done}", "\u21e7" (caps); anything else is a
    // character key.

    private static final int CUT_LEFT_COLS = 5;
    private static final int CUT_RIGHT_COLS = 7;

    /**
     * Package-private accessors for the two split widths, which splitColumns also returns.
     */
    static int cutLeftColumns() {
        return CUT_LEFT_COLS;
    }

    static int cutRightColumns() {
        return CUT_RIGHT_COLS;
    }

    /** The token list of each split half, keyed by {@link #cutKey(KeyboardStyle, boolean, Half)}. */
    private static final Map<String, List<String>> CUT_KEYS = Map.ofEntries(
            Map.entry(cutKey(KeyboardStyle.QWERTY_4, true, Half.A), List.of(
                    "/", "@", "1", "2", "3",
                    "q", "w", "e", "r", "t", "\u21e7",
                    "a", "s", "d", "f", "{mode}",
                    "z", "x", "c", "v")),
            Map.entry(cutKey(KeyboardStyle.QWERTY_4, true, Half.B), List.of(
                    "4", "5", "6", "7", "8", "9", "0",
                    "y", "u", "i", "o", "p", "{bksp}",
                    "g", "h", "j", "k", "l", "{clear}",
                    "{sp2}", "b", "n", "m", "{done}")),
            Map.entry(cutKey(KeyboardStyle.QWERTY_4, false, Half.A), List.of(
                    "/", "@", "1", "2", "3", "4", "5",
                    "q", "w", "e", "r", "t", "y", "u", "\u21e7",
                    "a", "s", "d", "f", "g", "h", "{mode}",
                    "z", "x", "c", "v", "{sp2}")),
            Map.entry(cutKey(KeyboardStyle.QWERTY_4, false, Half.B), List.of(
                    "6", "7", "8", "9", "0",
                    "i", "o", "p", "{bksp}",
                    "j", "k", "l", "{clear}",
                    "b", "n", "m", "{done}")),
            Map.entry(cutKey(KeyboardStyle.AZ_4, true, Half.A), List.of(
                    "/", "@", "1", "2", "3",
                    "a", "b", "c", "d", "e", "\u21e7",
                    "k", "l", "m", "n", "{mode}",
                    "t", "u", "v", "w")),
            Map.entry(cutKey(KeyboardStyle.AZ_4, true, Half.B), List.of(
                    "4", "5", "6", "7", "8", "9", "0",
                    "f", "g", "h", "i", "j", "{bksp}",
                    "o", "p", "q", "r", "s", "{clear}",
                    "{sp2}", "x", "y", "z", "{done}")),
            Map.entry(cutKey(KeyboardStyle.AZ_4, false, Half.A), List.of(
                    "/", "@", "1", "2", "3", "4", "5",
                    "a", "b", "c", "d", "e", "f", "g", "\u21e7",
                    "k", "l", "m", "n", "o", "p", "{mode}",
                    "t", "u", "v", "w", "{sp2}")),
            Map.entry(cutKey(KeyboardStyle.AZ_4, false, Half.B), List.of(
                    "6", "7", "8", "9", "0",
                    "h", "i", "j", "{bksp}",
                    "q", "r", "s", "{clear}",
                    "x", "y", "z", "{done}")),
            Map.entry(cutKey(KeyboardStyle.QWERTY, true, Half.A), List.of(
                    "q", "w", "e", "r", "t", "\u21e7",
                    "a", "s", "d", "f", "{mode}",
                    "z", "x", "c", "v")),
            Map.entry(cutKey(KeyboardStyle.QWERTY, true, Half.B), List.of(
                    "y", "u", "i", "o", "p", "{bksp}",
                    "g", "h", "j", "k", "l", "{clear}",
                    "{sp2}", "b", "n", "m", "{done}")),
            Map.entry(cutKey(KeyboardStyle.QWERTY, false, Half.A), List.of(
                    "q", "w", "e", "r", "t", "y", "u", "\u21e7",
                    "a", "s", "d", "f", "g", "h", "{mode}",
                    "z", "x", "c", "v", "{sp2}")),
            Map.entry(cutKey(KeyboardStyle.QWERTY, false, Half.B), List.of(
                    "i", "o", "p", "{bksp}",
                    "j", "k", "l", "{clear}",
                    "b", "n", "m", "{done}")),
            Map.entry(cutKey(KeyboardStyle.AZ, true, Half.A), List.of(
                    "a", "b", "c", "d", "e", "\u21e7",
                    "k", "l", "m", "n", "{mode}",
                    "t", "u", "v", "w")),
            Map.entry(cutKey(KeyboardStyle.AZ, true, Half.B), List.of(
                    "f", "g", "h", "i", "j", "{bksp}",
                    "o", "p", "q", "r", "s", "{clear}",
                    "{sp2}", "x", "y", "z", "{done}")),
            Map.entry(cutKey(KeyboardStyle.AZ, false, Half.A), List.of(
                    "a", "b", "c", "d", "e", "f", "g", "\u21e7",
                    "k", "l", "m", "n", "o", "p", "{mode}",
                    "t", "u", "v", "w", "{sp2}")),
            Map.entry(cutKey(KeyboardStyle.AZ, false, Half.B), List.of(
                    "h", "i", "j", "{bksp}",
                    "q", "r", "s", "{clear}",
                    "x", "y", "z", "{done}")));

    /**
     * For the special tokens the id argument is ignored and the key takes its fixed id from fn,
     * deleteKey or clearKey. Only character keys use the id built in splitRows.
     */
    private static KeyboardKey cutKey(String token, String id) {
        return switch (token) {
            case "{mode}" -> fn("layer-numbers", "123", KeyboardKey.Kind.LAYER, CHAR_FLEX, 0);
            case "{sp2}" -> fn("space", "", KeyboardKey.Kind.SPACE, WIDE_CELLS, 0);
            case "{bksp}" -> deleteKey();
            case "{clear}" -> clearKey();
            case "{done}" -> fn("enter", "Done", KeyboardKey.Kind.ENTER, WIDE_CELLS, 0);
            case "\u21e7" -> fn("caps", "Caps", KeyboardKey.Kind.CAPS, CHAR_FLEX, 0);
            // For digits, "/" and "@", toUpperCase leaves the label unchanged, so their shifted
            // label is the same.
            default -> new KeyboardKey(id, token, token.toUpperCase(), KeyboardKey.Kind.CHAR, CHAR_FLEX, 0);
        };
    }

    /** Columns of one split half: five for half A when cutting left or half B when cutting right, else seven. */
    public static int splitColumns(KeyboardStyle style, boolean cutLeft, Half side) {
        // Evaluated as (side == Half.A) == cutLeft, so A cut left and B cut right give 5 columns
        // and the other two pairs give 7. The result depends only on cutLeft and side.
        return side == Half.A == cutLeft ? CUT_LEFT_COLS : CUT_RIGHT_COLS;
    }

    /** Rows of one split half, packing its keys into rows of at most {@link #splitColumns} cells. */
    public static List<List<KeyboardKey>> splitRows(KeyboardStyle style, boolean cutLeft, Half side) {
        // For example, QWERTY cut left, half A (5 columns) packs into [q w e r t], [Caps a s d f]
        // and [123 z x c v]. Half B (7 columns) packs into [y u i o p Delete], [g h j k l Clear]
        // and [space b n m Done], each 7 cells.
        int cols = splitColumns(style, cutLeft, side);
        // CUT_KEYS has entries only for QWERTY, QWERTY_4, AZ and AZ_4 in both cut directions, so
        // any other style gives null here and the loop throws NullPointerException.
        List<String> tokens = CUT_KEYS.get(cutKey(style, cutLeft, side));
        List<List<KeyboardKey>> rows = new java.util.ArrayList<>();
        List<KeyboardKey> row = new java.util.ArrayList<>();
        int cells = 0;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // The token's position within the half goes into the id, so repeated character tokens
            // still get distinct ids.
            KeyboardKey key = cutKey(token, "cut-" + style.name() + "-" + cutLeft + "-" + side + "-" + i);
            // Converts tenths to whole cells with integer division: a 20-tenth key counts as two
            // cells. The floor of one keeps every key taking room.
            int keyCells = Math.max(1, key.flexTenths() / CHAR_FLEX);
            // Greedy packing: the row is closed only when the next key would not fit. The
            // non-empty check means a key wider than cols still gets its own row instead of
            // looping.
            if (cells + keyCells > cols && !row.isEmpty()) {
                rows.add(List.copyOf(row));
                row = new java.util.ArrayList<>();
                cells = 0;
            }
            row.add(key);
            cells += keyCells;
        }
        // Flushes the last partly filled row. An empty token list gives no rows.
        if (!row.isEmpty()) {
            rows.add(List.copyOf(row));
        }
        return List.copyOf(rows);
    }

    /**
     * Gives the same plain and shifted label, used for every function and layer key here.
     */
    private static KeyboardKey fn(String id, String label, KeyboardKey.Kind kind, int flexTenths, int fixedPermille) {
        return new KeyboardKey(id, label, label, kind, flexTenths, fixedPermille);
    }
}
