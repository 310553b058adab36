package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.binding.TriggerMode;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Конфликты чат-кнопок. Семейства: активный кейкап (устройства из
 * {@link KeyboardBindings#keycapMoveDevices()}), принятие подсказки и выбор в списках;
 * быстрый текст — {@code quick:<i>}.
 *
 * <p>Гейты в разных регионах ({@link #gatedRegionsDiffer}) и разрешённые пары
 * ({@link #allowedOverlap}) конфликтом не считаются.
 */
public final class ChatConflict {

    /** Id семейства: активный кейкап. */
    public static final String KEYCAP_MOVE_ID = "keycapMove";
    /** Id семейства: принять подсказку автозавершения. */
    public static final String SUGGEST_STEAL_ID = "suggestSteal";
    /** Id семейства: выбор строки истории. */
    public static final String HIST_SELECT_ID = "histSelect";
    /** Id семейства: выбор значка быстрого текста. */
    public static final String QUICK_SELECT_ID = "quickSelect";
    /** Id семейства: выбор подсказки автозавершения. */
    public static final String SUGGEST_SELECT_ID = "suggestSelect";

    private ChatConflict() {}

    /** id быстрого текста. */
    public static String quickId(int i) {
        return "quick:" + i;
    }

    /** {@code true}, если {@code id} — быстрый текст. */
    public static boolean isQuickId(String id) {
        return id != null && id.startsWith("quick:");
    }

    /** {@code true}, если {@code id} — активный действующий кейкап. */
    public static boolean isKeycapMoveId(String id) {
        return KEYCAP_MOVE_ID.equals(id);
    }

    /** {@code true}, если {@code id} — любое семейство конфликтов. */
    public static boolean isFamilyId(String id) {
        return isKeycapMoveId(id) || ChatBinds.FAMILY_IDS.contains(id);
    }

    /** Индекс быстрого текста по id, или -1. */
    public static int quickIndex(String id) {
        if (!isQuickId(id)) return -1;
        try {
            // Parses the whole suffix after "quick:", so "quick:" with nothing after it or
            // "quick:x" gives -1 rather than an exception; a negative suffix such as "quick:-2"
            // parses and is returned as -2.
            return Integer.parseInt(id.substring("quick:".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** id, пересекающиеся с семейством активного кейкапа. */
    public static List<String> keycapMovePartners(ChatBinds cb, KeyboardBindings kb, QuickTextStore q) {
        return partners(KEYCAP_MOVE_ID, List.of(), TriggerMode.PRESS, cb, kb, q);
    }

    /** Partners semantic control family (keycap / suggest-steal / list selection). */
    public static List<String> familyPartners(String familyId, ChatBinds cb, KeyboardBindings kb,
                                              QuickTextStore q) {
        return partners(familyId, List.of(), TriggerMode.PRESS, cb, kb, q);
    }

    /**
     * Если {@code except} — семейство, то id, пересекающиеся с ним по устройствам; иначе id,
     * совпадающие со слотом из {@code buttons}+{@code mode}, плюс семейства, занимающие эти кнопки.
     */
    public static List<String> partners(String except, List<String> buttons, TriggerMode mode,
                                        ChatBinds cb, KeyboardBindings kb, QuickTextStore q) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // A family id switches to device-overlap mode: buttons and mode are ignored and partners
        // are every bound action whose buttons touch the family's devices.
        if (isFamilyId(except)) {
            collectFamilyPartners(out, except, cb, kb);
            return List.copyOf(out);
        }
        KeyboardBindings.Slot slot = new KeyboardBindings.Slot(buttons, mode);
        // An unbound slot conflicts with nothing, so an empty buttons list returns an empty result
        // before families are checked.
        if (!slot.bound()) return List.of();
        if (cb != null) {
            for (String a : ChatBinds.ACTIONS) {
                // Skips the id itself, pairs gated to different regions and the
                // complete/cursorRight pair; the rest count only when the chord matches exactly.
                if (!a.equals(except) && !gatedRegionsDiffer(except, a) && !allowedOverlap(except, a)
                        && ChatBinds.sameChord(slot, cb.get(a))) out.add(a);
            }
        }
        if (kb != null) {
            for (String m : KeyboardBindings.ACTIONS) {
                if (!m.equals(except) && !gatedRegionsDiffer(except, m) && !allowedOverlap(except, m)
                        && ChatBinds.sameChord(slot, kb.get(m))) out.add(m);
            }
        }
        // Families are added after the actions, so the LinkedHashSet keeps actions first and the
        // returned order is stable.
        addOverlappingFamilies(out, except, buttons, cb, kb);
        return List.copyOf(out);
    }

    /** {@code true}, если кнопки занимают устройство кейкапа. */
    public static boolean overlapsKeycapMove(KeyboardBindings kb, List<String> buttons) {
        // Passing null for ChatBinds is fine here because familyOf builds the keycap family from
        // KeyboardBindings alone.
        return overlapsFamily(familyOf(KEYCAP_MOVE_ID, null, kb), buttons);
    }

    private static void collectFamilyPartners(LinkedHashSet<String> out, String except,
                                              ChatBinds cb, KeyboardBindings kb) {
        FamilySpec self = familyOf(except, cb, kb);
        // An unknown family, or any non-keycap family without ChatBinds, yields no partners at
        // all.
        if (self == null) return;
        if (cb != null) {
            for (String a : ChatBinds.ACTIONS) {
                addFamilyPartner(out, except, a, cb.get(a), self);
            }
        }
        if (kb != null) {
            for (String m : KeyboardBindings.ACTIONS) {
                addFamilyPartner(out, except, m, kb.get(m), self);
            }
        }
        // An empty buttons list is passed because in family mode overlap is decided by
        // familiesOverlap, not by buttons.
        addOverlappingFamilies(out, except, List.of(), cb, kb);
    }

    private static void addFamilyPartner(LinkedHashSet<String> out, String except, String id,
                                         KeyboardBindings.Slot slot, FamilySpec self) {
        if (id.equals(except) || slot == null || !slot.bound()) return;
        if (gatedRegionsDiffer(except, id) || allowedOverlap(except, id)) return;
        if (overlapsFamily(self, slot.buttons())) out.add(id);
    }

    private static void addOverlappingFamilies(LinkedHashSet<String> out, String except,
                                               List<String> buttons,
                                               ChatBinds cb, KeyboardBindings kb) {
        for (String familyId : List.of(KEYCAP_MOVE_ID, SUGGEST_STEAL_ID, HIST_SELECT_ID,
                QUICK_SELECT_ID, SUGGEST_SELECT_ID)) {
            if (familyId.equals(except)) continue;
            if (gatedRegionsDiffer(except, familyId) || allowedOverlap(except, familyId)) continue;
            FamilySpec other = familyOf(familyId, cb, kb);
            // A family with no devices can never overlap, so it is skipped before any comparison.
            if (other == null || other.devices.isEmpty()) continue;
            boolean overlap = isFamilyId(except)
                    ? familiesOverlap(familyOf(except, cb, kb), other)
                    : overlapsFamily(other, buttons);
            if (overlap) out.add(familyId);
        }
    }

    /** Пересекаются ли два семейства хотя бы одним общим устройством. */
    private static boolean familiesOverlap(FamilySpec a, FamilySpec b) {
        if (a == null || b == null) return false;
        // Any shared device is a conflict whether or not either side is vertical-only, so the
        // crossDevice check does not change the result.
        boolean crossDevice = a.verticalOnly || b.verticalOnly;
        for (String device : a.devices) {
            if (!b.devices.contains(device)) continue;
            if (crossDevice && a.verticalOnly != b.verticalOnly) return true;
            return true;
        }
        return false;
    }

    /** Занимает ли семейство какую-либо из {@code buttons} (устройство + вертикальность). */
    private static boolean overlapsFamily(FamilySpec f, List<String> buttons) {
        if (f == null || buttons == null || f.devices.isEmpty()) return false;
        for (String button : buttons) {
            // Buttons with no device are ignored; for a vertical-only family only a vertical
            // analog button on a shared device counts.
            String device = KeyboardBindings.deviceOfButton(button);
            if (device == null || !f.devices.contains(device)) continue;
            if (!f.verticalOnly || KeyboardBindings.isVerticalAnalog(button)) return true;
        }
        return false;
    }

    /**
     * Описание семейства: его устройства, учитывается ли только вертикаль и регион,
     * в котором оно работает ({@code null} — без своего региона).
     */
    private static FamilySpec familyOf(String id, ChatBinds cb, KeyboardBindings kb) {
        if (isKeycapMoveId(id)) {
            // Without KeyboardBindings the keycap family uses DEFAULT_KEYCAP_MOVE, so a keycap
            // check still works before bindings are loaded.
            java.util.List<String> dev = (kb == null) ? KeyboardBindings.DEFAULT_KEYCAP_MOVE
                    : kb.keycapMoveDevices();
            return new FamilySpec(dev, false, ChatFocusController.Region.KEYBOARD);
        }
        // Every family except keycap reads its devices from ChatBinds, so each of them is null
        // when cb is null.
        if (cb == null) return null;
        return switch (id) {
            // Suggestion acceptance has no region of its own, so gatedRegionsDiffer never hides
            // its conflicts.
            case SUGGEST_STEAL_ID -> new FamilySpec(java.util.List.of(cb.suggestSteal()), true, null);
            case HIST_SELECT_ID -> new FamilySpec(cb.histSelectDevices(), true, ChatFocusController.Region.HISTORY);
            case QUICK_SELECT_ID -> new FamilySpec(cb.quickSelectDevices(), true, ChatFocusController.Region.QUICK);
            case SUGGEST_SELECT_ID -> new FamilySpec(cb.suggestSelectDevices(), true, ChatFocusController.Region.SUGGESTIONS);
            default -> null;
        };
    }

    /** {@code complete} и {@code cursorRight} могут делить одну кнопку. */
    private static boolean allowedOverlap(String a, String b) {
        return ("complete".equals(a) && "cursorRight".equals(b))
                || ("cursorRight".equals(a) && "complete".equals(b));
    }

    /** Гейты в разных регионах конфликтовать не могут. */
    private static boolean gatedRegionsDiffer(String a, String b) {
        ChatFocusController.Region ra = regionOf(a);
        ChatFocusController.Region rb = regionOf(b);
        // An id with no region conflicts with everything; two ids are exempt only when both have a
        // region and the regions differ.
        return ra != null && rb != null && ra != rb;
    }

    private static ChatFocusController.Region regionOf(String id) {
        if (isKeycapMoveId(id)) return ChatFocusController.Region.KEYBOARD;
        // listOverflow is pinned to HISTORY, so it never conflicts with keycap, quick-text or
        // suggestion-list gates.
        if ("listOverflow".equals(id)) return ChatFocusController.Region.HISTORY;
        return ChatBinds.gatedSelectRegion(id);
    }

    /** Семейство: занятые устройства, только ли вертикаль, и его {@code region}. */
    private record FamilySpec(java.util.List<String> devices, boolean verticalOnly,
                              ChatFocusController.Region region) {
        private FamilySpec {
            // A null device list becomes empty, and the copy keeps the spec unchanged if the
            // caller later edits its list.
            devices = (devices == null) ? java.util.List.of() : java.util.List.copyOf(devices);
        }
    }
}
