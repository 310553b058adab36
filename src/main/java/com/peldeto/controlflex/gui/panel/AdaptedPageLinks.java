/*
 * Builds the rows of a compat page from every compat mod except "minecraft", merging each mod's
 * built-in and user maps (overlay or screen, chosen by the flag) through
 * EffectiveCompatRows.build. list() rebuilds and sorts the whole list on each call, and visible()
 * calls list() and then keeps only rows whose mod is checked in the filter and that match the
 * query text. Sorting goes by mod display name, then simple class name (both case-insensitive),
 * then full class name. The Link record holds one row and derives its simple name and title line
 * from the full class name.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterSelection;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Compat 页条目列表（按模组显示名与类名排序）。 */
public final class AdaptedPageLinks {

    private AdaptedPageLinks() {}

    /** 类名末段。 */
    public static String simpleName(String className) {
        // Null and empty names both give "", so the sort and the query match get a non-null value.
        if (className == null || className.isEmpty())
            return "";
        int dot = className.lastIndexOf('.');
        // With no dot the name is already simple; for "a.b.FooScreen" the last dot is at index 3,
        // which gives "FooScreen".
        return dot < 0 ? className : className.substring(dot + 1);
    }

    /**
     * 对标题行、类名、模组 id 与模组显示名做不区分大小写的子串匹配；空查询视为匹配。
     * */
    public static boolean matchesQuery(Link row, String filterLower) {
        if (filterLower == null || filterLower.isEmpty())
            return true;
        // Lowercasing again keeps the match case-insensitive when a caller passes mixed-case text;
        // visible() already passes lowercased text, and lowercasing it again changes nothing.
        String f = filterLower.toLowerCase(Locale.ROOT);
        return contains(row.titleLine(), f)
                || contains(row.className(), f)
                || contains(row.modId(), f)
                || contains(row.modDisplayName(), f);
    }

    private static boolean contains(String s, String qLower) {
        // A null field counts as a non-match instead of throwing.
        return s != null && s.toLowerCase(Locale.ROOT).contains(qLower);
    }

    /** @param overlay true = 遮罩/浮层类 className，false = 全屏 Screen。 */
    public static List<Link> list(boolean overlay) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        List<Link> out = new ArrayList<>();
        for (String modId : mcm.getAllCompatModIds()) {
            if ("minecraft".equals(modId))
                continue;
            String modDisp = mcm.getModDisplayName(modId);
            // Falls back to the id, so the first sort key is never null; CASE_INSENSITIVE_ORDER
            // would throw on a null key.
            if (modDisp == null || modDisp.isEmpty())
                modDisp = modId;
            var bi =
                    overlay ? mcm.getBuiltinOverlayMap(modId) : mcm.getBuiltinScreenMap(modId);
            var um =
                    overlay ? mcm.getUserOverlayMap(modId) : mcm.getUserScreenMap(modId);
            // Each effective row's key becomes the Link's full class name.
            for (EffectiveCompatRows.EffectiveRow row : EffectiveCompatRows.build(bi, um)) {
                out.add(new Link(
                        modId,
                        modDisp,
                        row.key(),
                        row.userDiff(),
                        row.entry() != null && row.entry().disabled
                ));
            }
        }
        // Case-insensitive keys put "alpha" before "Beta". Rows from mods with the same display
        // name are ordered by simple class name, and the full class name, compared
        // case-sensitively, settles the rest.
        out.sort(Comparator.comparing(Link::modDisplayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Link::simpleName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Link::className));
        return out;
    }

    /** 按模组勾选与查询文本过滤后的条目。 */
    public static List<Link> visible(boolean overlay, BindingFilterState filter) {
        List<Link> src = list(overlay);
        // A null or empty filter returns the full sorted list without copying it.
        if (filter == null || filter.isEmpty())
            return src;
        // A null query counts as empty, and the query is lowercased once for the whole loop.
        String fd = filter.query() == null ? "" : filter.query().toLowerCase(Locale.ROOT);
        List<Link> out = new ArrayList<>();
        for (Link r : src) {
            // The mod checkbox test runs first, so rows from unchecked mods are dropped even if
            // their text matches.
            if (!BindingFilterSelection.isModChecked(filter, r.modId()))
                continue;
            // An empty query skips the text match and keeps every row of a checked mod.
            if (!fd.isEmpty() && !matchesQuery(r, fd))
                continue;
            out.add(r);
        }
        return out;
    }

    /**
     * @param modId            模组 id
     * @param modDisplayName   模组显示名
     * @param className        完整类名
     * @param userDiff         用户规则与内置规则不一致
     * @param disabled         规则是否被禁用
     */
    public record Link(
            String modId,
            String modDisplayName,
            String className,
            boolean userDiff,
            boolean disabled
    ) {

        public String simpleName() {
            return AdaptedPageLinks.simpleName(className);
        }

        /** 主标题行：模组显示名 - 简易类名。 */
        public String titleLine() {
            // For example, the mod "Foo Mod" with class "x.y.BarScreen" gives "Foo Mod -
            // BarScreen".
            return modDisplayName + " - " + simpleName();
        }
    }
}
