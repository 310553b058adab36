/*
 * Resolves which ActionBinding applies to an action id while a GUI screen or overlay is in the
 * foreground, and caches one in-scope map and one override map per layer, keyed by the current
 * screen and overlay class names. Each resolve call first asks the Source for both foreground
 * names. All four maps are rebuilt only when either name differs from the cached pair, after which
 * the rebuild callback runs. A rebuild keeps the screen's own user or builtin entries whose bucket
 * is in scope, plus cross-screen overrides whose bucket is OTHER_MOD, and lookups check the
 * in-scope map first.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHistory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * GUI 层 / 覆盖层前景动作绑定解析器。
 *
 * <p>按当前前景屏(GUI 屏与覆盖层)的全限定名惰性重建 {@code actionId → ActionBinding} 映射:
 * <ul>
 *   <li><b>本屏内</b>:屏未禁用时取 {@code user} 绑定,无 user 绑定则取 {@code builtin};
 *       仅收 {@link ScreenBindingScope#inScope} 为真的桶。</li>
 *   <li><b>跨屏 override</b>:仅收 {@link ScreenBindingScope.Bucket#OTHER_MOD} 桶。</li>
 * </ul>
 * GUI 与 overlay 走同一套逻辑,只是 {@code byMod} 取该层分组。
 *
 * <p>缓存按 {@code (guiFqn, overlayFqn)} 变化重建;{@link #invalidate} 可强制作废。
 * 数据来源经 {@link Source} 注入,可由 {@link #setSource} 替换。
 */
public final class ForegroundBindingResolver {
    /**
     * One shared instance, so the cache, the source and the callback are common to all callers of
     * getInstance.
     */
    private static final ForegroundBindingResolver INSTANCE = new ForegroundBindingResolver();

    public static ForegroundBindingResolver getInstance() { return INSTANCE; }

    /** 前景屏与绑定数据来源。 */
    public interface Source {
        /** 当前 GUI 屏全限定名;无前景屏返 null。 */
        String guiFqn();
        /** 当前覆盖层类名;无覆盖层返 null。 */
        String overlayFqn();
        /** 该屏是否被禁用(禁用则跳过本屏 user/builtin 绑定)。 */
        boolean disabled(boolean overlay, String fqn);
        /** 该屏 user 绑定序列化映射;null 表示无 user 绑定(改取 builtin)。 */
        Map<String, String> userBindings(boolean overlay, String fqn);
        /** 该屏 builtin 绑定序列化映射。 */
        Map<String, String> builtinBindings(boolean overlay, String fqn);
        /** 该屏所属 mod id。 */
        String ownerModId(boolean overlay, String fqn);
        /** 该屏跨屏 override 序列化映射。 */
        Map<String, String> overrides(boolean overlay, String fqn);
        /** 该层按 mod 分组的动态动作。 */
        Map<String, List<String>> dynamicByMod(String layer);
    }

    /**
     * Replaced only through setSource; tests or other callers can inject a Source without touching
     * Minecraft.
     */
    private Source source = new ProductionSource();
    /**
     * The foreground names the four maps were last built for. After invalidate both are null, so a
     * source that also reports no screen skips the rebuild, which is harmless because the maps are
     * already empty.
     */
    private String cachedGuiFqn;
    private String cachedOverlayFqn;
    /**
     * Each map is replaced wholesale by rebuild and never edited in place; the initial immutable
     * empty maps make resolve return null before any screen is seen.
     */
    private Map<String, ActionBinding> guiInScope = Map.of();
    /**
     * Override maps hold only entries classified as OTHER_MOD for the current screen.
     */
    private Map<String, ActionBinding> guiOverride = Map.of();
    private Map<String, ActionBinding> overlayInScope = Map.of();
    private Map<String, ActionBinding> overlayOverride = Map.of();
    /** 缓存重建或作废后回调;null = 无回调。 */
    private Runnable onRebuilt;

    /**
     * The callback fires both from invalidate and after every rebuild, on whatever thread calls
     * those methods.
     */
    public void setOnRebuilt(Runnable onRebuilt) { this.onRebuilt = onRebuilt; }

    /** 换数据来源(null 则恢复生产来源),并作废缓存。 */
    public void setSource(Source source) {
        this.source = source != null ? source : new ProductionSource();
        // Clearing the cached names forces the next resolve to read from the new source, even if
        // the foreground has not changed.
        invalidate();
    }

    /** 作废四个缓存映射;屏身份一并清 null,下次 {@link #resolve} 必重建。 */
    public void invalidate() {
        cachedGuiFqn = null;
        cachedOverlayFqn = null;
        guiInScope = Map.of();
        guiOverride = Map.of();
        overlayInScope = Map.of();
        overlayOverride = Map.of();
        // Fires even though nothing has been rebuilt yet, so listeners also learn that the old
        // maps were dropped.
        if (onRebuilt != null) onRebuilt.run();
    }

    /**
     * 解析 {@code actionId} 在 {@code layer}({@code "gui"} / {@code "overlay"})的生效绑定。
     * 本屏内优先,其次跨屏 override;都无或 layer 不符返 null。
     */
    public ActionBinding resolve(String actionId, String layer) {
        if (actionId == null) return null;
        // Any other layer value, including null, is rejected before the cache is touched.
        if (!"gui".equals(layer) && !"overlay".equals(layer)) return null;
        // Must run before the maps are picked, or a lookup could read maps built for a screen that
        // is no longer in front.
        refreshIfNeeded();
        boolean overlay = "overlay".equals(layer);
        Map<String, ActionBinding> inScope = overlay ? overlayInScope : guiInScope;
        // 本屏内优先
        if (inScope.containsKey(actionId)) return inScope.get(actionId);
        Map<String, ActionBinding> ov = overlay ? overlayOverride : guiOverride;
        // 本屏未给该 actionId 时取跨屏 override
        if (ov.containsKey(actionId)) return ov.get(actionId);
        // Reached when neither map has the id. A key that is present but mapped to null also
        // returns null, through the earlier branches.
        return null;
    }

    /** (guiFqn, overlayFqn) 变化时惰性重建 guiInScope/guiOverride 与 overlayInScope/overlayOverride。 */
    private void refreshIfNeeded() {
        String gui = source.guiFqn();
        String overlay = source.overlayFqn();
        // Objects.equals treats two nulls as equal. For example, gui "x.Y" and overlay null,
        // matching the cache, return at once with no rebuild and no callback.
        if (Objects.equals(gui, cachedGuiFqn) && Objects.equals(overlay, cachedOverlayFqn)) return;
        cachedGuiFqn = gui;
        cachedOverlayFqn = overlay;
        rebuild(false, gui);      // GUI 层
        rebuild(true, overlay);   // overlay 层(同一套逻辑,只是 byMod 取该层分组)
        // Runs once per pair change, after both layers are rebuilt, so listeners never see one
        // layer updated and the other stale.
        if (onRebuilt != null) onRebuilt.run();
    }

    /** 按 {@code overlay} 为该层重建本屏内与跨屏 override 两个映射;fqn 为空时两者皆空。 */
    private void rebuild(boolean overlay, String fqn) {
        // Built in local maps and swapped in only at the end. LinkedHashMap keeps the source's
        // iteration order.
        Map<String, ActionBinding> inScope = new LinkedHashMap<>();
        Map<String, ActionBinding> other = new LinkedHashMap<>();
        // A null or empty name leaves both maps of this layer empty.
        if (fqn != null && !fqn.isEmpty()) {
            String layer = overlay ? "overlay" : "gui";
            // The owner and the per-layer grouping are fetched once and reused to classify every
            // entry of both the bindings and the overrides.
            String owner = source.ownerModId(overlay, fqn);
            Map<String, List<String>> byMod = source.dynamicByMod(layer);
            // 屏未禁用时:有 user 绑定取 user,否则取 builtin;仅收本屏范围内的桶
            if (!source.disabled(overlay, fqn)) {
                Map<String, String> user = source.userBindings(overlay, fqn);
                // A non-null user map wins even when empty, so an empty user map suppresses all
                // builtin bindings instead of falling back.
                Map<String, String> serialized = (user != null) ? user : source.builtinBindings(overlay, fqn);
                if (serialized != null) for (Map.Entry<String, String> e : serialized.entrySet()) {
                    com.peldeto.controlflex.binding.ScreenBindingScope.Bucket b =
                        com.peldeto.controlflex.binding.ScreenBindingScope.classify(e.getKey(), layer, owner, byMod);
                    if (!com.peldeto.controlflex.binding.ScreenBindingScope.inScope(b)) continue;
                    // A null serialized value is deserialized from the empty string instead of
                    // being skipped.
                    inScope.put(e.getKey(), ActionBinding.deserialize(e.getKey(),
                            e.getValue() == null ? "" : e.getValue()));
                }
            }
            // 跨屏 override 仅收 OTHER_MOD 桶
            Map<String, String> ov = source.overrides(overlay, fqn);
            // Overrides are collected even when the screen is disabled; disabling only drops the
            // screen's own user and builtin entries.
            if (ov != null) for (Map.Entry<String, String> e : ov.entrySet()) {
                com.peldeto.controlflex.binding.ScreenBindingScope.Bucket b =
                    com.peldeto.controlflex.binding.ScreenBindingScope.classify(e.getKey(), layer, owner, byMod);
                if (b != com.peldeto.controlflex.binding.ScreenBindingScope.Bucket.OTHER_MOD) continue;
                other.put(e.getKey(), ActionBinding.deserialize(e.getKey(),
                        e.getValue() == null ? "" : e.getValue()));
            }
        }
        // Only the maps of the layer named by the flag are replaced.
        if (overlay) { overlayInScope = inScope; overlayOverride = other; }
        else { guiInScope = inScope; guiOverride = other; }
    }

    /** 生产数据来源:前景屏取自 {@link Minecraft}/{@link ScreenHistory},绑定取自
     *  {@link ModCompatManager} 的精确类名查找;出错时返回空值。 */
    static final class ProductionSource implements Source {
        @Override public String guiFqn() {
            try {
                Minecraft mc = Minecraft.getInstance();
                Screen screen = mc == null ? null : MCCompat.getScreen(mc);
                // Reports the runtime class of the open screen. Any Throwable, for example before
                // the client is ready, yields null, which reads as having no screen.
                return screen == null ? null : screen.getClass().getName();
            } catch (Throwable t) { return null; }
        }
        @Override public String overlayFqn() {
            // Null on any failure, which is treated the same as no overlay.
            try { return ScreenHistory.getInstance().currentOverlayClass(); }
            catch (Throwable t) { return null; }
        }
        /**
         * Every per-screen query goes through lookup, so one rebuild performs up to four separate
         * findExactScreenBindings calls for the same screen.
         */
        @Override public boolean disabled(boolean overlay, String fqn) { return lookup(overlay, fqn).disabled(); }
        @Override public Map<String, String> userBindings(boolean overlay, String fqn) {
            return lookup(overlay, fqn).userBindings();
        }
        @Override public Map<String, String> builtinBindings(boolean overlay, String fqn) {
            return lookup(overlay, fqn).builtinBindings();
        }
        @Override public String ownerModId(boolean overlay, String fqn) { return lookup(overlay, fqn).ownerModId(); }
        @Override public Map<String, String> overrides(boolean overlay, String fqn) {
            // Failures become an empty map, which rebuild treats as having no overrides.
            try { return ModCompatManager.getInstance().getUserScreenOverrideStore().mapFor(overlay, fqn); }
            catch (Throwable t) { return Collections.emptyMap(); }
        }
        @Override public Map<String, List<String>> dynamicByMod(String layer) {
            // An empty map on failure is passed on to classify unchanged.
            try { return ModCompatManager.getInstance().getDynamicActionsGroupedByMod(layer); }
            catch (Throwable t) { return Map.of(); }
        }
        /** 按精确类名查找屏绑定;出错返 EMPTY。 */
        private ModCompatManager.ScreenBindingsLookup lookup(boolean overlay, String fqn) {
            // EMPTY stands in on any failure, so its accessors decide the disabled flag, bindings
            // and owner seen by rebuild.
            try { return ModCompatManager.getInstance().findExactScreenBindings(overlay, fqn); }
            catch (Throwable t) { return ModCompatManager.ScreenBindingsLookup.EMPTY; }
        }
    }
}
