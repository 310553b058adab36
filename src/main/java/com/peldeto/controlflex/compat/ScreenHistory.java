/*
 * Keeps a bounded, in-memory record of the non-vanilla screens and overlays the client has shown,
 * keyed by kind plus class name, with the owning mod id, how that id was found, and first and last
 * seen times. recordScreen filters out ControlFlex and vanilla classes, resolves the mod from the
 * class's jar and passes the result to recordEntry; recordOverlay records overlays the same way
 * and also pushes them onto a stack that tracks which overlay is open now. recordEntry and
 * updateAttribution set a volatile dirty flag that ScreenHistoryStore polls and clears to decide
 * when to persist, and loadEntries merges entries read back from disk. The shared instance comes
 * from getInstance.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.SplitscreenSupport;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.Screen;

/**
 * 记录打开过的非原版界面与覆盖层及其所属 mod，
 * 每条带首次（firstSeen）与最近（lastSeen）出现时间。
 */
public class ScreenHistory {

    /** 最多保留的条目数，超出时淘汰 lastSeen 最旧的条目。 */
    private static final int CAPACITY = 200;

    /**
     * Created lazily under the class lock by getInstance; the package-private constructor lets
     * tests build separate instances.
     */
    private static ScreenHistory instance;

    public static synchronized ScreenHistory getInstance() {
        if (instance == null) instance = new ScreenHistory();
        return instance;
    }

    public enum Kind { SCREEN, OVERLAY }

    public enum Attribution { CODE_SOURCE, JAR_SCAN, RELEASE_STACK, API, NONE }

    /**
     * Because the map key combines kind and class name, one class can have at most two entries,
     * one SCREEN and one OVERLAY, each with its own timestamps.
     */
    public record HistoryEntry(
            Kind kind,
            String className,
            String modId,
            Attribution attribution,
            long firstSeen,
            long lastSeen) {}

    /**
     * Insertion order matters: eviction breaks lastSeen ties in favour of the earliest-inserted
     * key, and updateAttribution keeps the first SCREEN match it meets. Re-putting an existing key
     * keeps its original position.
     */
    private final Map<String, HistoryEntry> entries = new LinkedHashMap<>();

    /** 条目变更时置位；由 ScreenHistoryStore 在 tick 中读取 */
    private volatile boolean dirty = false;

    /**
     * The flag is volatile because the store's writer thread calls markDirty after a failed write,
     * while the tick thread reads and clears it.
     */
    void markDirty() { dirty = true; }

    /** @return 自上次清除后是否有变更 */
    boolean isDirty() { return dirty; }

    /** 由 {@link ScreenHistoryStore} 在取快照写入前调用 */
    void clearDirty() { dirty = false; }

    /**
     * For example, an overlay class a.B gets the key "OVERLAY#a.B".
     */
    private static String entryKey(Kind kind, String className) {
        return kind.name() + "#" + className;
    }

    ScreenHistory() { /* use {@link #getInstance()} in production */ }

    /**
     * Resets the entries, the overlay stack, the non-split current overlay and the dirty flag, so
     * a test starts from the same state as a new instance.
     */
    void clearForTest() {
        entries.clear();
        overlayStack.clear();
        legacyOverlayClass = null;
        dirty = false;
    }

    /**
     * Upserts one entry and always marks the history dirty. An existing entry keeps its firstSeen
     * and moves lastSeen to tick; a null modId or attribution keeps the stored value, so a later
     * sighting with no attribution does not erase an earlier one.
     */
    void recordEntry(Kind kind, String className, String modId,
                     Attribution attribution, long tick) {
        String key = entryKey(kind, className);
        HistoryEntry prev = entries.get(key);
        if (prev != null) {
            entries.put(key, new HistoryEntry(kind, className,
                    modId != null ? modId : prev.modId(),
                    attribution != null ? attribution : prev.attribution(),
                    prev.firstSeen(), tick));
            markDirty();
            return;
        }
        // Only this branch can grow the map past CAPACITY, so eviction runs only here; an update
        // replaces a value and leaves the size unchanged.
        entries.put(key, new HistoryEntry(kind, className, modId, attribution, tick, tick));
        markDirty();
        evictOldestIfNeeded();
    }

    /**
     * Each pass scans every entry for the smallest lastSeen and removes it, repeating until the
     * size is at most CAPACITY. After one insert that is one pass; after a bulk load it can be
     * many.
     */
    private void evictOldestIfNeeded() {
        while (entries.size() > CAPACITY) {
            String oldestKey = null;
            long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, HistoryEntry> e : entries.entrySet()) {
                // The strict comparison means that among equal lastSeen values the first key in
                // iteration order is evicted.
                if (e.getValue().lastSeen() < oldest) {
                    oldest = e.getValue().lastSeen();
                    oldestKey = e.getKey();
                }
            }
            if (oldestKey != null) entries.remove(oldestKey);
        }
    }

    /** 记录打开的界面；通过类的代码源所在 jar 推断所属 mod。 */
    public void recordScreen(net.minecraft.client.gui.screens.Screen screen) {
        String fqn = screen.getClass().getName();
        // 不记录 ControlFlex 自身的界面。
        if (fqn.startsWith("com.peldeto.controlflex.")) return;
        // 跳过原版界面。
        if (isVanillaScreenName(fqn)) return;

        String modId = null;
        Attribution attribution = Attribution.NONE;
        try {
            // The code source location is a URI to the class's jar or directory; it is turned into
            // a Path so ModCatalog can match it to a mod id. Any exception along the way, such as
            // a class with no code source, is logged and the screen is still recorded with modId
            // null and attribution NONE.
            String loc = screen.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
            modId = ModCatalog.getInstance()
                    .getModIdByJarPath(Path.of(new URI(loc)));
            if (modId != null) attribution = Attribution.CODE_SOURCE;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ScreenHistory] attribution failed for " + fqn + ": " + e.getMessage());
        }
        // Screen timestamps are wall-clock milliseconds, which is the unit relativeTime assumes
        // when it buckets the age.
        recordEntry(Kind.SCREEN, fqn, modId, attribution, System.currentTimeMillis());
    }

    /** 显式覆盖入口。 */
    void recordOverlay(String className, String modId, long tick) {
        // A non-null modId passed here counts as CODE_SOURCE; without one the entry is NONE and
        // stays eligible for updateAttribution.
        recordOverlay(className, modId, modId != null ? Attribution.CODE_SOURCE : Attribution.NONE, tick);
    }

    /**
     * 显式覆盖入口。
     *
     * <p>推入 {@link #overlayStack} 并记录 OVERLAY 条目。
     */
    void recordOverlay(String className, String modId, Attribution attribution, long tick) {
        // The stack is updated before the entry is recorded, so the overlay counts as current even
        // if recording it changes nothing else. A null or empty class name is ignored by
        // pushOverlay but is still recorded.
        pushOverlay(className);

        recordEntry(Kind.OVERLAY, className, modId, attribution != null ? attribution : Attribution.NONE, tick);
    }

    /** 批量合并已加载的条目，超出 CAPACITY 时淘汰最旧条目。 */
    void loadEntries(List<HistoryEntry> loaded) {
        // Merges each loaded entry into what is already in memory without setting the dirty flag,
        // since the data came from disk. For a class already in memory, the in-memory firstSeen is
        // kept and lastSeen becomes the larger of the two. For example, memory with lastSeen 900
        // and a loaded value of 700 stays at 900.
        for (HistoryEntry e : loaded) {
            String key = entryKey(e.kind(), e.className());
            HistoryEntry prev = entries.get(key);
            if (prev != null) {
                entries.put(key, new HistoryEntry(e.kind(), e.className(),
                        e.modId() != null ? e.modId() : prev.modId(),
                        e.attribution() != null ? e.attribution() : prev.attribution(),
                        prev.firstSeen(), Math.max(prev.lastSeen(), e.lastSeen())));
            } else {
                entries.put(key, e);
            }
        }
        // Eviction runs once after the whole batch, so a file with more than CAPACITY entries
        // keeps only the CAPACITY most recently seen.
        evictOldestIfNeeded();
    }

    /**
     * 覆盖层栈：栈顶为最近推入的覆盖层，用于嵌套覆盖层
     * （内层关闭后外层重新成为栈顶）。
     */
    private final ArrayDeque<String> overlayStack = new ArrayDeque<>();

    /** 非分屏模式下使用的当前覆盖层类名。 */
    private String legacyOverlayClass;

    /**
     * 归属为 NONE 或 API 时仍需要重新归属。
     */
    public static boolean needsAttribution(Attribution attribution) {
        // CODE_SOURCE and JAR_SCAN count as settled; NONE and API are treated as still open.
        return attribution == Attribution.NONE || attribution == Attribution.API;
    }

    /**
     * 覆盖阶段结束时清空覆盖层栈和当前覆盖层。
     */
    public void onOverlayPhaseExit() {
        // Clears both the stack and the non-split current overlay, so currentOverlayClass returns
        // null in either mode afterwards.
        overlayStack.clear();
        legacyOverlayClass = null;
    }

    /**
     * 将覆盖层压入栈顶（已在栈中则先移除）。不记录历史条目
     * （记录由 recordOverlay 负责）。
     */
    public void pushOverlay(String className) {
        if (className == null || className.isEmpty()) return;
        // Removing first keeps each class name at most once and moves a re-pushed overlay to the
        // top. For example, pushing A then B gives [B, A] with B on top, and pushing A again gives
        // [A, B].
        overlayStack.remove(className);
        overlayStack.push(className);
        legacyOverlayClass = className;
    }

    /**
     * 将覆盖出栈。返回被移除的类名；栈空时返回 null。
     */
    public String popOverlay() {
        if (overlayStack.isEmpty()) return null;
        // The non-split current overlay is cleared on every pop, even when an outer overlay is
        // still on the stack, so only split-screen mode falls back to the outer overlay.
        legacyOverlayClass = null;
        return overlayStack.pop();
    }

    /**
     * 若存在则移除第一次出现的 {@code className}，否则无操作。
     * 返回是否有移除。
     */
    public boolean popOverlay(String className) {
        if (className == null) return false;
        // Unlike the no-argument pop, this can remove an overlay from the middle of the stack. The
        // non-split current overlay is cleared only when something was actually removed.
        boolean removed = overlayStack.removeFirstOccurrence(className);
        if (removed) legacyOverlayClass = null;
        return removed;
    }

    public void removeOverlay(String className) {
        if (className == null) return;
        // ArrayDeque.remove removes the first occurrence. The non-split current overlay is cleared
        // here whether or not the class was on the stack.
        overlayStack.remove(className);
        legacyOverlayClass = null;
    }

    /** 当前覆盖类名：分屏时为栈顶，否则为最近推入的覆盖层；不存在时返回 null。 */
    public String currentOverlayClass() {
        return currentOverlayClass(SplitscreenSupport.enabled());
    }

    String currentOverlayClass(boolean layered) {
        // In split-screen mode the answer comes from the stack; otherwise it comes from the single
        // field set by pushOverlay and cleared by pops and removals.
        return layered ? overlayStack.peek() : legacyOverlayClass;
    }

    /** 栈大小。 */
    public int overlayDepth() {
        return overlayStack.size();
    }

    /**
     * 为尚未归属的同名条目补全 modId，并将归属标记为 JAR_SCAN。
     * 优先 OVERLAY 条目，否则取第一个匹配的条目。
     */
    public void updateAttribution(String className, String modId) {
        // Considers only entries with this class name whose modId is still null. An OVERLAY match
        // wins immediately; otherwise the first SCREEN match in insertion order is used. If
        // nothing matches, the history is left as is and not marked dirty.
        Map.Entry<String, HistoryEntry> best = null;
        for (Map.Entry<String, HistoryEntry> e : entries.entrySet()) {
            if (!e.getValue().className().equals(className)) continue;
            if (e.getValue().modId() != null) continue; // 已归属
            if (e.getValue().kind() == Kind.OVERLAY) { best = e; break; }
            if (best == null) best = e; // 保留首个 SCREEN 作为候选
        }
        if (best == null) return;
        HistoryEntry prev = best.getValue();
        // setValue replaces the value in place, so the entry keeps its position in insertion
        // order. firstSeen and lastSeen are preserved, so attribution does not count as a new
        // sighting.
        best.setValue(new HistoryEntry(prev.kind(), className, modId,
                Attribution.JAR_SCAN, prev.firstSeen(), prev.lastSeen()));
        markDirty();
    }

    /**
     * 最近一次覆盖类名（lastSeen 最大者）；没有 OVERLAY 条目时返回 null。
     */
    public String latestOverlayClass() {
        // Scans all OVERLAY entries by lastSeen rather than reading the stack, so it still answers
        // after the stack has been cleared.
        String best = null;
        long bestTick = Long.MIN_VALUE;
        for (HistoryEntry e : entries.values()) {
            if (e.kind() != Kind.OVERLAY) continue;
            if (e.lastSeen() > bestTick) {
                bestTick = e.lastSeen();
                best = e.className();
            }
        }
        return best;
    }

    public List<HistoryEntry> entries() {
        // Returns a new ArrayList sorted newest first, detached from the map, so callers and the
        // store can iterate it while the map keeps changing. The sort is stable, so entries with
        // equal lastSeen keep their insertion order.
        return entries.values().stream()
                .sorted(Comparator.comparingLong(HistoryEntry::lastSeen).reversed())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 相对时间：单位（{@code just_now/min/hour/day}）与数值。
     */
    public record RelativeTime(String unit, long value) {}

    public static RelativeTime relativeTime(long tick, long now) {
        // Ages are in milliseconds, and a tick later than now is clamped to zero. For example, a
        // difference of 5,400,000 ms gives 90 minutes, which is at least 60, so the result is hour
        // 1; a difference of 59,999 ms gives just_now with value 0.
        long diff = Math.max(0L, now - tick);
        if (diff < 60_000L) return new RelativeTime("just_now", 0);
        long min = diff / 60_000L;
        if (min < 60L) return new RelativeTime("min", min);
        long hrs = min / 60L;
        if (hrs < 24L) return new RelativeTime("hour", hrs);
        return new RelativeTime("day", hrs / 24L);
    }

    // ---- 原版屏幕黑名单 ----

    /**
     * 原版 Minecraft 屏幕类名（短名）。
     */
    static final Set<String> VANILLA_SCREEN_NAMES = Set.of(
            // 主菜单 / 暂停
            "TitleScreen", "PauseScreen",
            // 设置
            "OptionsScreen", "ControlsScreen", "VideoSettingsScreen",
            "SoundOptionsScreen", "MouseSettingsScreen", "KeyboardSettingsScreen",
            "ChatOptionsScreen", "AccessibilityOptionsScreen", "SkinCustomizationScreen",
            "OnlineOptionsScreen", "LanguageSelectScreen", "CreditsScreen",
            "WinScreen",
            // 游戏内
            "ChatScreen", "DeathScreen",
            // 背包 / 容器
            "InventoryScreen", "CreativeModeInventoryScreen", "ContainerScreen",
            "ChestScreen", "CraftingScreen", "FurnaceScreen", "HopperScreen",
            "DispenserScreen", "EnchantmentScreen", "AnvilScreen", "BeaconScreen",
            "BrewingStandScreen", "CartographyTableScreen", "GrindstoneScreen",
            "LoomScreen", "SmithingScreen", "StonecutterScreen", "LecternScreen",
            "MerchantScreen", "HorseInventoryScreen", "ShulkerBoxScreen",
            "BookViewScreen", "BookEditScreen", "SignEditScreen",
            // 结构 / 命令
            "StructureBlockScreen", "CommandBlockScreen", "JigsawBlockScreen",
            // 世界创建 / 编辑
            "CreateWorldScreen", "WorldCreationSettingsScreen", "WorldOptionsScreen",
            "WorldGenSettingsScreen", "WorldCustomizeScreen",
            "FlatWorldGeneratorScreen", "PresetFlatWorldScreen",
            "ExperimentWarningScreen", "OptimizeWorldScreen",
            // 世界 / 服务器选择
            "SelectWorldScreen", "RenameWorldScreen", "DeleteWorldScreen",
            "MultiplayerScreen", "JoinMultiplayerScreen", "AddServerScreen",
            "EditServerScreen", "DirectJoinServerScreen",
            "ShareToLanScreen", "MultiplayerWarningScreen",
            // 状态 / 确认
            "DisconnectedScreen", "ConnectScreen", "ConfirmScreen",
            "ConfirmLinkScreen", "ConfirmStartNewWorldScreen",
            "ErrorScreen", "GenericMessageScreen", "GenericDirtMessageScreen",
            "OutOfMemoryScreen", "MissingPackScreen",
            // 进度
            "ProgressScreen", "SavingProgressScreen",
            "DownloadTerrainScreen", "LoadingScreen",
            // 睡眠 / 演示
            "SleepInMultiplayerScreen", "DemoIntroScreen",
            // 游戏模式 / 进度
            "GameModeSwitcherScreen", "AdvancementsScreen",
            "SelectTeleportationDestinationScreen",
            // 其他
            "PackScreen", "ChatSelectionScreen", "NoticeWithTimeoutScreen",
            "BackupConfirmScreen", "WorldLoadingScreen"
    );

    /**
     * 判断类名是否为原版屏幕：短名在列表中、任一段为
     * {@code class_} 加数字的映射名，或以 net.minecraft. / com.mojang. 开头。
     */
    static boolean isVanillaScreenName(String fqn) {
        // 检查短名精确匹配。
        String[] segments = fqn.split("\\.");
        // For a name with no dots the split yields one segment, so the whole name is treated as
        // the short name.
        String simple = segments[segments.length - 1];
        if (VANILLA_SCREEN_NAMES.contains(simple)) return true;
        // 含 class_ 加数字的映射名的段视为原版。
        for (String seg : segments) {
            // A segment must be longer than "class_" and contain only digits after it. So
            // "class_123" matches, while "class_" alone and "class_12a" do not.
            if (seg.startsWith("class_") && seg.length() > 6
                    && seg.chars().skip(6).allMatch(Character::isDigit)) {
                // Any single matching segment counts, whether it is a package segment or the class
                // segment.
                return true;
            }
        }
        // FQN 前缀兜底。
        return fqn.startsWith("net.minecraft.") || fqn.startsWith("com.mojang.");
    }
}
