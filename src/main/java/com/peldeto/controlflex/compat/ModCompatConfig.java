/*
 * Turns one compatibility JSON document into a list of version entries. Once an installed version
 * is known, it flattens the first matching entry into lookup caches that other input code queries.
 * fromJson reads the root fields and every mod_versions element; it drops entries whose version
 * range fails to parse and skips malformed fields with a warning. resolveForVersion must run
 * before any resolved getter returns data: it clears every cache, picks the first matching entry
 * in array order and fills the caches, including the per-key channel table built by
 * applySectionData. The static resolveKey then merges a user and a builtin instance key by key,
 * field by field.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenu;
import com.peldeto.controlflex.input.VehicleInputMode;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * 模组兼容配置解析器。
 *
 * <h3>版本匹配机制</h3>
 * <p>配置 JSON 可包含多个版本条目，每个条目用 {@code version} 字段配置版本匹配规则。
 * 加载时选择<b>第一个匹配</b>的条目解析（按 JSON 文件中的 {@code mod_versions} 数组顺序）。
 * <p>支持 Maven 风格的版本区间：
 * <ul>
 *   <li>{@code ""}（空）— 通配，匹配所有版本</li>
 *   <li>{@code "X"}（精确）— 仅匹配 X 版本</li>
 *   <li>{@code "[a,b]"} — 闭区间，a ≤ v ≤ b</li>
 *   <li>{@code "[a,b)"} — a ≤ v &lt; b</li>
 *   <li>{@code "(a,b]"} — a &lt; v ≤ b</li>
 *   <li>{@code "(a,b)"} — a &lt; v &lt; b</li>
 *   <li>{@code "[a,)"} — 下闭，v ≥ a（无上界）</li>
 *   <li>{@code "(a,)"} — 下开，v &gt; a（无上界）</li>
 *   <li>{@code "[,b]"} — 上闭，v ≤ b（无下界）</li>
 *   <li>{@code "(,b)"} — 上开，v &lt; b（无下界）</li>
 * </ul>
 * <p>非法区间（如 lower &gt; upper、边界无法解析）在加载时被拒绝，该条目被丢弃并输出警告，不影响其他版本条目。
 * 版本比较委托 {@link com.peldeto.controlflex.compat.SemanticVersionComparator}。
 */
public class ModCompatConfig {

    /**
     * Root field holding the ordered array of version entries; fromJson reads the same literal
     * name when it parses them.
     */
    public static final String KEY_MOD_VERSIONS = "mod_versions";

    // ---- 已知分区（JSON 键名） ----
    public static final String SECTION_IN_GAME = "inGameKeys";
    /**
     * The in-game, screen and overlay section names are the only ones fromJson reads key entries
     * from, in that order, and this order also decides the order of section names stored for each
     * key.
     */
    public static final String SECTION_SCREEN = "screenKeys";
    public static final String SECTION_OVERLAY = "overlayKeys";
    public static final String SECTION_PHASE_PERSISTENT = "phasePersistentKeys";

    // ---- phasePersistentKeys phase 取值 ----
    public static final String PHASE_IN_GAME = "inGame";
    public static final String PHASE_OVERLAY = "overlay";
    public static final String PHASE_SCREEN = "screen";
    /**
     * Whitelist for phase strings in phasePersistentKeys; fromJson drops any other value with a
     * warning, so a stored phase set only holds these three strings.
     */
    public static final Set<String> PHASE_VALUES = Set.of(PHASE_IN_GAME, PHASE_OVERLAY, PHASE_SCREEN);

    // ---- 分区默认通道（分区未声明 channels 时使用） ----
    private static final EnumSet<DispatchChannel> DEFAULT_IN_GAME =
            EnumSet.of(DispatchChannel.KEY_MAPPING, DispatchChannel.EVENT_BUS);
    /**
     * Screen keys default to key-mapping plus screen-input dispatch, while in-game and overlay
     * keys share the key-mapping plus event-bus pair.
     */
    private static final EnumSet<DispatchChannel> DEFAULT_SCREEN =
            EnumSet.of(DispatchChannel.KEY_MAPPING, DispatchChannel.SCREEN_INPUT);
    private static final EnumSet<DispatchChannel> DEFAULT_OVERLAY =
            EnumSet.of(DispatchChannel.KEY_MAPPING, DispatchChannel.EVENT_BUS);

    /** 分区默认通道集合的副本；未知分区按 inGameKeys 处理。 */
    public static EnumSet<DispatchChannel> defaultChannelsFor(String section) {
        // Each branch returns a fresh copy, so callers may add to the result without touching the
        // shared defaults; any section other than screen or overlay, including an unknown name,
        // gets the in-game pair.
        return switch (section) {
            case SECTION_SCREEN -> EnumSet.copyOf(DEFAULT_SCREEN);
            case SECTION_OVERLAY -> EnumSet.copyOf(DEFAULT_OVERLAY);
            default -> EnumSet.copyOf(DEFAULT_IN_GAME);
        };
    }

    /** 依赖模组声明：mod_id、显示名与主页链接。 */
    public record Dependency(String modId, String modName, List<String> homePages) {
        public Dependency {
            // A null home page list becomes an empty list and any other list is copied to an
            // unmodifiable one, so a Dependency never holds a null or mutable list.
            homePages = homePages == null ? List.of() : List.copyOf(homePages);
        }
    }

    /**
     * Raw mod_id string from the JSON root, empty when absent; it prefixes every fully qualified
     * key as modId:keyName, and only canActivate trims and lowercases it.
     */
    private String modId;

    /**
     * Filled only by fromJson, with the entries parseDependency accepted, in array order.
     */
    private final List<Dependency> dependencies = new ArrayList<>();

    /** 贡献者名单（根级，可选）。 */
    private List<String> contributors = new ArrayList<>();
    /** 配置版本号（根级，可选），默认空。 */
    private String configVersion = "";

    /** 来源层级标签（transient，不进 JSON）。 */
    public transient String sourceLayer;
    /** 来源文件名（transient，不进 JSON）。 */
    public transient String sourceFile;

    // 版本条目列表（按 JSON 文件顺序匹配）
    private List<VersionEntry> versions = new ArrayList<>();

    // ---- 当前解析后的数据（从匹配的版本条目展平得到） ----
    // screenKeys 分区声明的 bare 键名。
    private Set<String> resolvedGuiKeys = new LinkedHashSet<>();

    /** 需要作为叠加层渲染的键集合（取自 overlay map 的键，不含 "*"）。*/
    private final Set<String> resolvedOverlays = new LinkedHashSet<>();

    /** overlayKeys 分区声明的 bare 键名。*/
    private final Set<String> resolvedOverlayKeys = new LinkedHashSet<>();
    
    // 需要忽略的控件键集合（来自当前版本条目）。
    private Set<String> resolvedIgnoreKeys = new LinkedHashSet<>();
    
    // 物品抑制操作键集合（来自当前版本条目）。
    private List<ItemSuppressEntry> resolvedItemSuppressKeys = new ArrayList<>();
    
    // 键提示信息映射（来自当前版本条目）。
    private Map<String, TipEntry> resolvedTips = new LinkedHashMap<>();
    // 界面键值映射（来自当前版本条目）。
    private final Map<String, ScreenEntry> resolvedScreenMap = new LinkedHashMap<>();

    /** 解析后的叠加层键值映射（来自当前版本条目 overlay map）。*/
    private final Map<String, ScreenEntry> resolvedOverlayMap = new LinkedHashMap<>();

    /** "modId:键名" → 生效的 DispatchChannel 集合；未声明者不入表。 */
    private final Map<String, EnumSet<DispatchChannel>> resolvedKeyChannels = new LinkedHashMap<>();
    /** "modId:键名" → 所属分区集合。 */
    private final Map<String, Set<String>> resolvedKeySections = new LinkedHashMap<>();
    /** bare 键名 → 按键声明的 channels（仅显式声明的键）。 */
    private final Map<String, EnumSet<DispatchChannel>> resolvedPerKeyBare = new LinkedHashMap<>();
    /** 显式声明了按键 channels 的 bare 键名（含空数组）。 */
    private final Set<String> resolvedPerKeyDeclared = new HashSet<>();
    /** bare 键名 → 按键声明的 extraBehaviors。 */
    private final Map<String, Set<ModCompatBehavior>> resolvedPerKeyExtraBehaviors = new LinkedHashMap<>();
    /**
     * Bare key names whose entry carried an extraBehaviors array, even an empty one, so resolveKey
     * can tell an explicit empty set apart from no declaration.
     */
    private final Set<String> resolvedPerKeyExtraBehaviorsDeclared = new HashSet<>();
    /** bare 键名 → (分区名 → default TriggerMode)。仅声明 defaultMode 的键入表。 */
    private final Map<String, Map<String, TriggerMode>> resolvedPerKeyDefaultModes = new LinkedHashMap<>();
    /**
     * Bare key name to its unmodifiable phase set from phasePersistentKeys; a key declared with an
     * empty array maps to an empty set.
     */
    private final Map<String, Set<String>> resolvedPhasePersistentPairs = new LinkedHashMap<>();
    /** bare 键名 → 此键额外响应的界面匹配串集合（addToScreens，取并集）。 */
    private final Map<String, Set<String>> resolvedKeyAddToScreens = new LinkedHashMap<>();
    /** bare 键名 → 此键排除的界面匹配串集合（removeFromScreens，取并集）。 */
    private final Map<String, Set<String>> resolvedKeyRemoveFromScreens = new LinkedHashMap<>();

    /** 在当前版本条目中声明了 phasePersistentKeys 的键名（含空数组）。 */
    private final Set<String> resolvedPhasePersistentDeclared = new HashSet<>();
    /** bare 键名 → 所属分区集合（无 mod 前缀）。 */
    private final Map<String, Set<String>> resolvedKeySectionsBare = new LinkedHashMap<>();
    /** 分区 → 该分区声明的 channels（仅声明了 channels 的分区）。 */
    private final Map<String, List<DispatchChannel>> resolvedSectionChannels = new LinkedHashMap<>();

    /** 已解析的 CFX 动作 id。 */
    private final List<String> resolvedCfxActions = new ArrayList<>();

    // 用户操作映射列表（来自当前版本条目，keyName+layers）。
    private final List<UserActionEntry> resolvedUserActions = new ArrayList<>();

    /** 已解析的驾驶 / 摄影 entry。 */
    private final List<StateEntry> resolvedStateEntries = new ArrayList<>();
    /** 已解析的 extraAllowedTargets。 */
    private final Map<StateType, List<String>> resolvedExtraAllowedTargets = new EnumMap<>(StateType.class);

    public String getModId() { return modId; }
    public String getConfigVersion() { return configVersion == null ? "" : configVersion; }
    public List<String> getContributors() {
        return Collections.unmodifiableList(contributors);
    }
    public List<Dependency> getDependencies() { return Collections.unmodifiableList(dependencies); }
    public List<String> getDependencyModIds() {
        // Builds a new list on each call, in declaration order.
        List<String> ids = new ArrayList<>(dependencies.size());
        for (Dependency dep : dependencies) ids.add(dep.modId());
        return Collections.unmodifiableList(ids);
    }
    public boolean dependenciesSatisfied(Predicate<String> isModLoaded) {
        Objects.requireNonNull(isModLoaded, "isModLoaded");
        // Stops at the first dependency the predicate reports as not loaded; with no dependencies
        // the loop is skipped and the result is true.
        for (Dependency dep : dependencies) {
            if (!isModLoaded.test(dep.modId())) return false;
        }
        return true;
    }
    /** 可激活：modId 非空、自身已加载（minecraft 免检）且 dependencies 全满足。 */
    public boolean canActivate(Predicate<String> isModLoaded) {
        Objects.requireNonNull(isModLoaded, "isModLoaded");
        // The id is normalized before both checks, so a mod_id of " Minecraft " counts as the
        // vanilla id and skips the loaded test; a null or blank id cannot activate.
        String id = modId == null ? "" : modId.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return false;
        if (!VANILLA_MOD_ID.equals(id) && !isModLoaded.test(id)) return false;
        return dependenciesSatisfied(isModLoaded);
    }
    public Set<String> getResolvedGuiKeys() { return Collections.unmodifiableSet(resolvedGuiKeys); }

    /** 此键的 addToScreens 界面 glob 模式；未声明返回空列表。 */
    public List<String> getKeyAddToScreens(String keyName) {
        // A null key name skips the map lookup; the stored set is copied into an immutable list
        // that keeps the order of the merged patterns.
        Set<String> patterns = keyName == null ? null : resolvedKeyAddToScreens.get(keyName);
        return patterns == null ? List.of() : List.copyOf(patterns);
    }
    /** 此键的 removeFromScreens 界面 glob 模式；未声明返回空列表。 */
    public List<String> getKeyRemoveFromScreens(String keyName) {
        Set<String> patterns = keyName == null ? null : resolvedKeyRemoveFromScreens.get(keyName);
        return patterns == null ? List.of() : List.copyOf(patterns);
    }
    /** fqn 命中此键的排除列表→false（优先），否则命中增补列表→true，其余 false。 */
    public boolean keyAddsToScreen(String keyName, String fqn) {
        if (keyName == null || fqn == null) return false;
        // The remove list is checked first, so a screen matched by both lists is excluded.
        if (ScreenFqnPatterns.anyMatch(getKeyRemoveFromScreens(keyName), fqn)) return false;
        return ScreenFqnPatterns.anyMatch(getKeyAddToScreens(keyName), fqn);
    }
    /** 返回 "modId:键名" → DispatchChannel 集合的不可变视图。未声明者不在表中。 */
    public Map<String, EnumSet<DispatchChannel>> getResolvedKeyChannels() {
        return Collections.unmodifiableMap(resolvedKeyChannels);
    }
    /** 此 bare 键名是否在当前版本条目中被任何分区声明。 */
    public boolean declaresKey(String keyName) {
        // Keys here come from all three sections of the resolved entry, so this is false before
        // resolveForVersion runs or when no entry matched.
        return resolvedKeySectionsBare.containsKey(keyName);
    }
    /** 此 bare 键名所属分区集合（无 mod 前缀）。未声明返回空集。 */
    public Set<String> keySections(String keyName) {
        Set<String> s = resolvedKeySectionsBare.get(keyName);
        // Wraps the stored set rather than copying it; the empty fallback is immutable too.
        return s != null ? Collections.unmodifiableSet(s) : Collections.emptySet();
    }
    /** 此 bare 键名是否显式声明了按键 channels（含清空）。 */
    public boolean hasPerKeyChannels(String keyName) {
        // True even when the declared array was empty or held only unknown channel names; such a
        // key then resolves to an empty channel set.
        return resolvedPerKeyDeclared.contains(keyName);
    }
    /** 此 bare 键名的按键 channels 副本；未声明返回空集。 */
    public EnumSet<DispatchChannel> perKeyChannels(String keyName) {
        EnumSet<DispatchChannel> s = resolvedPerKeyBare.get(keyName);
        // Copies so callers can edit the result; EnumSet.copyOf on an EnumSet works even when the
        // set is empty.
        return s != null ? EnumSet.copyOf(s) : EnumSet.noneOf(DispatchChannel.class);
    }

    public boolean hasPerKeyExtraBehaviors(String keyName) {
        return resolvedPerKeyExtraBehaviorsDeclared.contains(keyName);
    }

    /** 此 bare 键名在给定分区的 default TriggerMode；未声明返回 null。 */
    public TriggerMode perKeyDefaultMode(String keyName, String section) {
        // Two-level lookup, key name then section name; a null key name short-circuits to null
        // without querying the map.
        Map<String, TriggerMode> bySection = keyName == null ? null : resolvedPerKeyDefaultModes.get(keyName);
        return bySection == null ? null : bySection.get(section);
    }

    /** 此 bare 键名是否在给定分区声明了 default TriggerMode。 */
    public boolean hasPerKeyDefaultMode(String keyName, String section) {
        return perKeyDefaultMode(keyName, section) != null;
    }

    /** 此键名是否在当前版本条目中声明了 phasePersistentKeys（含显式清空）。 */
    public boolean hasPhasePersistentPair(String keyName) {
        // Declaration is tracked apart from the phase map so that a key declared with an empty
        // array still counts and can override a builtin declaration with nothing.
        return resolvedPhasePersistentDeclared.contains(keyName);
    }
    /** 此键名的持久阶段集合。未声明返回空集。 */
    public Set<String> phasePersistentPair(String keyName) {
        Set<String> s = resolvedPhasePersistentPairs.get(keyName);
        return s != null ? Collections.unmodifiableSet(s) : Collections.emptySet();
    }
    /** 全部 phasePersistentKeys：键名 → 阶段集合（只读）。 */
    public Map<String, Set<String>> getResolvedPhasePersistentKeys() {
        return Collections.unmodifiableMap(resolvedPhasePersistentPairs);
    }

    /** 此键名的 extraBehaviors 副本；未声明返回空集。 */
    public Set<ModCompatBehavior> perKeyExtraBehaviors(String keyName) {
        Set<ModCompatBehavior> s = resolvedPerKeyExtraBehaviors.get(keyName);
        // Set.copyOf gives an immutable snapshot that does not keep the insertion order of the
        // stored set.
        return s != null ? Set.copyOf(s) : Set.of();
    }

    /** 各分区声明的 channels：section → 通道列表（只读）。 */
    public Map<String, List<DispatchChannel>> getSectionChannels() {
        return Collections.unmodifiableMap(resolvedSectionChannels);
    }

    /** 获取已解析的键→所属分区映射。 */
    public Map<String, Set<String>> getResolvedKeySections() {
        return Collections.unmodifiableMap(resolvedKeySections);
    }
    
    /**
     * 获取已解析的用户操作映射列表。
     * 
     * @return 用户操作映射列表（不可修改）。
     */
    public List<UserActionEntry> getResolvedUserActions() {
        return Collections.unmodifiableList(resolvedUserActions);
    }


    /** 获取需要作为叠加层渲染的键集合。*/
    public Set<String> getResolvedOverlays() {
        return Collections.unmodifiableSet(resolvedOverlays);
    }

    /** 获取 overlayKeys 分区声明的键集合（按当前版本条目解析）。*/
    public Set<String> getResolvedOverlayKeys() {
        return Collections.unmodifiableSet(resolvedOverlayKeys);
    }

    /** 获取需要忽略的控件键集合（按当前版本条目解析）。*/
    public Set<String> getResolvedIgnoreKeys() {
        return Collections.unmodifiableSet(resolvedIgnoreKeys);
    }

    /**
     * 获取物品抑制操作键列表（按当前版本条目解析）。
     */
    public List<ItemSuppressEntry> getResolvedItemSuppressKeys() {
        return Collections.unmodifiableList(resolvedItemSuppressKeys);
    }

    /** 获取键提示缓存（按当前版本条目解析）。*/
    public Map<String, TipEntry> getResolvedTips() {
        return Collections.unmodifiableMap(resolvedTips);
    }

    /** 获取界面键值缓存（按当前版本条目解析）。*/
    public Map<String, ScreenEntry> getResolvedScreenMap() {
        return Collections.unmodifiableMap(resolvedScreenMap);
    }

    /** 获取叠加层键值缓存（按当前版本条目解析）。*/
    public Map<String, ScreenEntry> getResolvedOverlayMap() {
        return Collections.unmodifiableMap(resolvedOverlayMap);
    }
    
    /**
     * 返回当前版本条目声明的所有 bare 键名（无 mod 前缀）。
     */
    public Set<String> declaredKeyNames() {
        // View over the bare section map's keys, so each key declared in any of the three sections
        // appears once.
        return Collections.unmodifiableSet(resolvedKeySectionsBare.keySet());
    }

    /** 已解析的 CFX 动作 id。 */
    public List<String> getResolvedCfxActions() {
        return Collections.unmodifiableList(resolvedCfxActions);
    }
    
    // ═══════════════════════════════════════════════════════════════
    //  版本匹配
    // ═══════════════════════════════════════════════════════════════

    /** 当前版本是否有任意版本条目匹配。 */
    public boolean hasVersionEntryFor(String installedVersion) {
        // A null or empty installed version is reported as covered without consulting any matcher.
        if (installedVersion == null || installedVersion.isEmpty()) return true; // 无版本号视为命中
        return matchEntry(installedVersion) != null;
    }

    /**
     * 按顺序遍历版本条目，返回第一个匹配的。
     * 全不匹配时返回 null。
     */
    private VersionEntry matchEntry(String installedVersion) {
        // Array order settles overlapping ranges: the first entry whose matcher accepts the
        // version wins, even if a later entry is narrower.
        for (VersionEntry entry : versions) {
            if (entry.versionMatcher != null && entry.versionMatcher.matches(installedVersion)) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * 根据当前安装的版本，解析要使用的版本条目。
     * 清空所有解析缓存后，匹配第一个版本条目并展平填充。
     * 如果没有任何条目匹配，缓存保持为空，配置对该版本不生效。
     */
    public void resolveForVersion(String installedVersion) {
        // Every cache is cleared up front, so calling this again with another version never mixes
        // data from two entries, and a failed match leaves all getters empty.
        resolvedGuiKeys.clear();
        resolvedOverlays.clear();
        resolvedOverlayKeys.clear();
        resolvedIgnoreKeys.clear();
        resolvedItemSuppressKeys.clear();
        resolvedTips.clear();
        resolvedScreenMap.clear();
        resolvedOverlayMap.clear();
        resolvedUserActions.clear();
        resolvedCfxActions.clear();
        resolvedKeyChannels.clear();
        resolvedKeySections.clear();
        resolvedPerKeyBare.clear();
        resolvedPerKeyDeclared.clear();
        resolvedPerKeyExtraBehaviors.clear();
        resolvedPerKeyExtraBehaviorsDeclared.clear();
        resolvedPerKeyDefaultModes.clear();
        resolvedKeyAddToScreens.clear();
        resolvedKeyRemoveFromScreens.clear();
        resolvedPhasePersistentPairs.clear();
        resolvedPhasePersistentDeclared.clear();
        resolvedKeySectionsBare.clear();
        resolvedSectionChannels.clear();
        resolvedStateEntries.clear();
        resolvedExtraAllowedTargets.clear();

        // Without a version string, resolution stops right after clearing, so not even a wildcard
        // entry is applied.
        if (installedVersion == null || installedVersion.isEmpty()) {
            return;
        }

        VersionEntry matchedEntry = matchEntry(installedVersion);
        if (matchedEntry != null) {
            if (matchedEntry.versionMatcher != null) {
                ControlFlexLogger.logInfo("[ModCompat] " + modId + " v" + installedVersion + ": matched version '" + matchedEntry.versionMatcher.raw + "'");
            }
        }
        
        // 无匹配条目——配置对此版本不生效
        if (matchedEntry == null) {
            ControlFlexLogger.logWarning("[ModCompat] " + modId + " v" + installedVersion + ": no version entry matched, config will have no effect");
            return;
        }

        // 按匹配条目展平填充
        applySectionData(matchedEntry);
        // Section data is flattened first; the plain lists are then appended in the matched
        // entry's order.
        resolvedUserActions.addAll(matchedEntry.userActions);
        resolvedCfxActions.addAll(matchedEntry.cfxActions);

        // 展平 per-version ignoreKeys（添加模组ID前缀）
        for (String ignoreKey : matchedEntry.ignoreKeys) {
            // Ignore keys are stored fully qualified, so isIgnoreKey must receive the modId:key
            // form; with modId foo and ignoreKey jump the stored key is foo:jump.
            String fullKey = modId + ":" + ignoreKey;
            resolvedIgnoreKeys.add(fullKey);
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": ignoreKey '" + ignoreKey + "' -> '" + fullKey + "'");
        }

        // 展平 per-version itemSuppressKeys
        for (ItemSuppressEntry suppress : matchedEntry.itemSuppressKeys) {
            // Suppress entries are shared by reference with the version entry, not copied.
            resolvedItemSuppressKeys.add(suppress);
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": itemSuppress item='"
                    + suppress.item + "' tag='" + suppress.tag
                    + "' playerState=" + suppress.playerState
                    + " actions=" + suppress.suppressActions);
        }

        // 展平 per-version tips（添加模组ID前缀）
        for (TipEntry tip : matchedEntry.tips) {
            // Tips are keyed by the prefixed name, so a later tip with the same key replaces an
            // earlier one; a tip with an empty key is stored under the mod id followed by a bare
            // colon.
            String fullKey = modId + ":" + tip.key;
            resolvedTips.put(fullKey, tip);
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": tip key '" + tip.key + "' -> '" + fullKey + "'");
        }

        // 展平 screen
        if (matchedEntry.screen != null) {
            // Screen entries keep their own keys without the mod prefix, in the entry's map order.
            resolvedScreenMap.putAll(matchedEntry.screen);
        }

        // 展平 overlay 到专用缓存
        if (matchedEntry.overlay != null) {
            resolvedOverlayMap.putAll(matchedEntry.overlay);
        }

        // 叠加层渲染键集合从 overlay map 的键派生，排除通配键 '*'。
        resolvedOverlays.addAll(resolvedOverlayMap.keySet());
        // The overlay render set is derived only after the overlay map is filled, and the wildcard
        // key is removed so it is never treated as a concrete overlay; an overlay map with keys a,
        // * and b yields {a, b}.
        resolvedOverlays.remove("*");

        // 驾驶 / 摄影 entry + extraAllowedTargets
        resolvedStateEntries.addAll(matchedEntry.stateEntries);
        // The target lists are shared with the version entry; getResolvedExtraAllowedTargets hands
        // out copies.
        resolvedExtraAllowedTargets.putAll(matchedEntry.extraAllowedTargets);
        for (StateEntry e : matchedEntry.stateEntries) {
            ControlFlexLogger.logInfo("[ModCompat] " + modId
                    + ": state " + e.type.sectionName() + " targets=" + e.targets);
        }
    }
    
    /** 将版本条目的三段 sections 展平填入 resolved* 缓存。 */
    private void applySectionData(VersionEntry e) {
        // bare 键名 → 分区映射（无 mod 前缀）
        for (Map.Entry<String, Map<String, SectionKeyEntry>> sec : e.sections.entrySet()) {
            // First pass records every section that lists each bare key, in section order; a key
            // in both inGameKeys and screenKeys gets both names and also lands in the GUI key set.
            String secName = sec.getKey();
            for (String kn : sec.getValue().keySet()) {
                resolvedKeySectionsBare.computeIfAbsent(kn, k -> new LinkedHashSet<>()).add(secName);
                if (SECTION_SCREEN.equals(secName)) resolvedGuiKeys.add(kn);
                if (SECTION_OVERLAY.equals(secName)) resolvedOverlayKeys.add(kn);
            }
        }

        // 按键 channels → resolvedPerKeyBare（未声明走分区通道）
        for (var sec : e.sections.entrySet()) {
            for (var ke : sec.getValue().entrySet()) {
                // A null list means channels were absent or not an array; an empty list still
                // marks the key as declared, and declarations from several sections are merged
                // into one set.
                if (ke.getValue().channels == null) continue;
                resolvedPerKeyDeclared.add(ke.getKey());
                resolvedPerKeyBare.computeIfAbsent(ke.getKey(), k -> EnumSet.noneOf(DispatchChannel.class)).addAll(ke.getValue().channels);
            }
        }

        // 按键 extraBehaviors（跨分区取并集）
        for (var sec : e.sections.entrySet()) {
            for (var ke : sec.getValue().entrySet()) {
                // Same rule as channels: only a non-null list counts, and lists from several
                // sections are united.
                if (ke.getValue().extraBehaviors == null) continue;
                resolvedPerKeyExtraBehaviorsDeclared.add(ke.getKey());
                resolvedPerKeyExtraBehaviors.computeIfAbsent(ke.getKey(), k -> new LinkedHashSet<>()).addAll(ke.getValue().extraBehaviors);
            }
        }

        // 按分区归属 default TriggerMode：sectionName → mode。仅声明 defaultMode 的键入表。
        for (var sec : e.sections.entrySet()) {
            String secName = sec.getKey();
            for (var ke : sec.getValue().entrySet()) {
                // Modes stay tied to their section, so one key can default to one mode in
                // screenKeys and another in inGameKeys.
                TriggerMode mode = ke.getValue().defaultMode;
                if (mode != null) {
                    resolvedPerKeyDefaultModes.computeIfAbsent(ke.getKey(), k -> new LinkedHashMap<>()).put(secName, mode);
                }
            }
        }

        // 按键 addToScreens / removeFromScreens（跨分区取并集）
        for (var sec : e.sections.entrySet()) {
            for (var ke : sec.getValue().entrySet()) {
                var v = ke.getValue();
                // Patterns from every section are merged; because keyAddsToScreen checks the
                // remove set first, a pattern present in both ends up excluding the screen.
                if (v.addToScreens != null) {
                    resolvedKeyAddToScreens.computeIfAbsent(ke.getKey(), k -> new LinkedHashSet<>()).addAll(v.addToScreens);
                }
                if (v.removeFromScreens != null) {
                    resolvedKeyRemoveFromScreens.computeIfAbsent(ke.getKey(), k -> new LinkedHashSet<>()).addAll(v.removeFromScreens);
                }
            }
        }

        // phasePersistentKeys：键名 → 不可变阶段集合
        if (e.phasePersistentKeys != null) {
            // Each phase set is copied into an unmodifiable set before storage, so later edits to
            // the version entry do not reach the cache.
            for (var pe : e.phasePersistentKeys.entrySet()) {
                resolvedPhasePersistentDeclared.add(pe.getKey());
                resolvedPhasePersistentPairs.put(pe.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(pe.getValue())));
            }
        }

        // 分区声明的 channels
        resolvedSectionChannels.putAll(e.sectionChannels);

        // 每个键的生效通道：按键 channels 优先，否则合并所属分区的通道（分区未声明时用默认）。
        for (var ks : resolvedKeySectionsBare.entrySet()) {
            // This pass must run after all the earlier ones, because it reads the per-key
            // declarations, the section channel map and each key's full section list.
            String kn = ks.getKey();
            EnumSet<DispatchChannel> set;
            // A per-key declaration replaces section channels entirely instead of adding to them.
            if (resolvedPerKeyDeclared.contains(kn)) {
                set = EnumSet.copyOf(resolvedPerKeyBare.get(kn));
            } else {
                // Otherwise the channels of every owning section are united, using a section's
                // declared list when present and its default otherwise; a key in inGameKeys and
                // screenKeys, where only screenKeys declares [SCREEN_INPUT], gets SCREEN_INPUT
                // plus KEY_MAPPING and EVENT_BUS from the in-game default.
                set = EnumSet.noneOf(DispatchChannel.class);
                for (String sec : ks.getValue()) {
                    List<DispatchChannel> d = resolvedSectionChannels.get(sec);
                    if (d != null) set.addAll(d);
                    else set.addAll(defaultChannelsFor(sec));
                }
            }
            String fqn = modId + ":" + kn;
            resolvedKeyChannels.put(fqn, set);
            // The same set instance backs both the bare and the prefixed section maps.
            resolvedKeySections.put(fqn, ks.getValue());
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": " + kn
                    + " sections=" + String.valueOf(ks.getValue())
                    + " channels=" + set);
        }
        
    }

    /**
     * 单键解析结果：channels / sections / extraBehaviors / phasePersistentSections / 按分区的 defaultMode。
     */
    public record ResolvedKey(EnumSet<DispatchChannel> channels, Set<String> sections, Set<ModCompatBehavior> extraBehaviors,
                              Set<String> phasePersistentSections,
                              Map<String, TriggerMode> defaultModesBySection) {
        /**
         * The default-mode map is copied to an immutable map and null becomes empty; the other
         * components are stored as given.
         */
        public ResolvedKey {
            defaultModesBySection = defaultModesBySection == null ? Map.of() : Map.copyOf(defaultModesBySection);
        }

        /** 指定分区声明的默认触发模式；未声明返回 null。 */
        public TriggerMode defaultModeForSection(String section) {
            return defaultModesBySection.get(section);
        }
    }

    /**
     * 解析单键：各项先取用户配置，其次内置配置，皆无时用默认（分区默认 inGameKeys）。
     * defaultMode 按分区逐个取，用户优先、内置兜底。
     */
    public static ResolvedKey resolveKey(ModCompatConfig user, ModCompatConfig builtin, String keyName) {
        // The section set is taken whole from the first config that declares the key, not merged;
        // a key neither config knows falls back to inGameKeys alone.
        Set<String> sections = (user != null && user.declaresKey(keyName)) ? user.keySections(keyName)
                : (builtin != null && builtin.declaresKey(keyName)) ? builtin.keySections(keyName)
                : Set.of(SECTION_IN_GAME);
        EnumSet<DispatchChannel> channels;
        // Channel precedence is user per-key list, then builtin per-key list, then the union of
        // section channels via sectionChannelsOf. If the user lists a key only in screenKeys and
        // the builtin gives it per-key [EVENT_BUS], the result is sections {screenKeys} with
        // channels {EVENT_BUS}, because a builtin per-key list outranks user section channels.
        if (user != null && user.hasPerKeyChannels(keyName)) channels = user.perKeyChannels(keyName);
        else if (builtin != null && builtin.hasPerKeyChannels(keyName)) channels = builtin.perKeyChannels(keyName);
        else {
            channels = EnumSet.noneOf(DispatchChannel.class);
            for (String sec : sections) channels.addAll(sectionChannelsOf(user, builtin, sec));
        }
        Set<ModCompatBehavior> extraBehaviors;
        // Explicit empty declarations win here too: a user entry with an empty extraBehaviors
        // array yields an empty set even when the builtin lists behaviors.
        if (user != null && user.hasPerKeyExtraBehaviors(keyName)) extraBehaviors = user.perKeyExtraBehaviors(keyName);
        else if (builtin != null && builtin.hasPerKeyExtraBehaviors(keyName)) extraBehaviors = builtin.perKeyExtraBehaviors(keyName);
        else extraBehaviors = Set.of();
        Set<String> phasePersistentSections;
        // Same precedence for phase sets; a user key declared with an empty phase array clears the
        // builtin phases.
        if (user != null && user.hasPhasePersistentPair(keyName)) phasePersistentSections = user.phasePersistentPair(keyName);
        else if (builtin != null && builtin.hasPhasePersistentPair(keyName)) phasePersistentSections = builtin.phasePersistentPair(keyName);
        else phasePersistentSections = Set.of();
        // defaultMode：按所属分区逐个取，用户优先、内置兜底。
        Map<String, TriggerMode> defaultModes = new LinkedHashMap<>();
        // Only the sections chosen above are consulted, so a builtin default mode for a section
        // the user's declaration leaves out is not picked up.
        for (String section : sections) {
            TriggerMode mode = user != null ? user.perKeyDefaultMode(keyName, section) : null;
            if (mode == null && builtin != null) mode = builtin.perKeyDefaultMode(keyName, section);
            if (mode != null) defaultModes.put(section, mode);
        }
        return new ResolvedKey(channels, sections, extraBehaviors, phasePersistentSections, defaultModes);
    }

    /** 分区通道：用户声明优先，其次内置声明，否则分区默认。 */
    private static List<DispatchChannel> sectionChannelsOf(ModCompatConfig user, ModCompatConfig builtin, String sec) {
        // containsKey is used rather than a null check, so a section that declared an empty or
        // all-unknown channel list contributes no channels instead of its default.
        if (user != null && user.getSectionChannels().containsKey(sec)) return user.getSectionChannels().get(sec);
        if (builtin != null && builtin.getSectionChannels().containsKey(sec)) return builtin.getSectionChannels().get(sec);
        // A fresh list is returned for the default, so the caller's addAll reads no shared state.
        return new ArrayList<>(defaultChannelsFor(sec));
    }

    /**
     * 判断指定键是否在当前版本条目的 screenKeys 分区中声明。
     * 
     * @param keyName bare 键名。
     * @return 如果此键在 screenKeys 中声明则返回 true。
     */
    public boolean isGuiKey(String keyName) {
        // Reflects only the screenKeys section of the resolved entry and stays empty until
        // resolveForVersion has matched an entry.
        return resolvedGuiKeys.contains(keyName);
    }

    /**
     * 判断指定键是否在当前版本条目的 overlayKeys 分区中声明。
     */
    public boolean isOverlayKey(String keyName) {
        return resolvedOverlayKeys.contains(keyName);
    }

    /**
     * 判断指定动作键是否应该被忽略。
     */
    public boolean isIgnoreKey(String actionId) {
        // Expects the prefixed modId:key form that resolveForVersion stores.
        boolean result = resolvedIgnoreKeys.contains(actionId);
        if (result) {
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": isIgnoreKey('" + actionId + "') = true");
        }
        return result;
    }
    
    /** 获取指定键的提示文本。*/
    public String getTipText(String actionId, String lang) {
        // Looked up by the prefixed key; when no tip exists the method returns null and the log
        // line lists every stored key.
        TipEntry tip = resolvedTips.get(actionId);
        if (tip == null) {
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": getTipText('" + actionId + "', '" + lang + "') = null, resolvedTips keys: " + resolvedTips.keySet());
            return null;
        }
        // Exact locale first, then en_us; null when neither text exists.
        String text = tip.text.get(lang);
        if (text != null) return text;
        // 回退英语
        return tip.text.get("en_us");
    }

    /** 判断指定键是否有提示文本。*/
    public boolean hasTip(String actionId) {
        boolean result = resolvedTips.containsKey(actionId);
        if (result) {
            ControlFlexLogger.logInfo("[ModCompat] " + modId + ": hasTip('" + actionId + "') = true");
        }
        return result;
    }

    // ---- 依赖解析 ----

    /** 解析单个 dependencies 元素；缺少或空 mod_id 时返回 null。*/
    static Dependency parseDependency(JsonElement e) {
        // Non-object elements yield null so fromJson can skip them.
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        // mod_id must be a JSON string; numbers or booleans are rejected rather than converted.
        if (!o.has("mod_id") || !o.get("mod_id").isJsonPrimitive() || !o.get("mod_id").getAsJsonPrimitive().isString()) return null;
        // The id is trimmed and lowercased, the same normalization canActivate applies to its own
        // id.
        String id = o.get("mod_id").getAsString().trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return null;
        // A missing or non-string mod_name becomes an empty string rather than null.
        String name = (o.has("mod_name") && o.get("mod_name").isJsonPrimitive()
                && o.get("mod_name").getAsJsonPrimitive().isString()) ? o.get("mod_name").getAsString().trim() : "";
        List<String> homes = parseDependencyHomePages(o.get("home_pages"));
        return new Dependency(id, name, homes);
    }

    /** 解析 home_pages 数组：元素可为字符串 URL 或含 url 的对象，仅保留 http(s) 链接。非数组返回空列表。*/
    static List<String> parseDependencyHomePages(JsonElement elem) {
        List<String> out = new ArrayList<>();
        if (elem == null || !elem.isJsonArray()) return out;
        for (JsonElement e : elem.getAsJsonArray()) {
            if (e == null) continue;
            String url = null;
            // An element is either a bare string or an object whose url field is a primitive;
            // anything else is skipped.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                url = e.getAsString();
            } else if (e.isJsonObject() && e.getAsJsonObject().has("url") && e.getAsJsonObject().get("url").isJsonPrimitive()) {
                url = e.getAsJsonObject().get("url").getAsString();
            }
            if (url != null) {
                String trimmed = url.trim();
                // Only trimmed values starting with the http or https scheme are kept; other
                // values are dropped without a warning.
                if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                    out.add(trimmed);
                }
            }
        }
        return out;
    }

    // ═══════════════════════════════════════════════════════════════
    //  解析
    // ═══════════════════════════════════════════════════════════════
    
    /**
     * 从 JSON 对象中解析兼容配置。
     * 
     * @param json JSON 对象。
     * @return 解析后的 ModCompatConfig 对象。
     */
    public static ModCompatConfig fromJson(JsonObject json) {
        ModCompatConfig config = new ModCompatConfig();
        // mod_id is read without normalization, so the prefix used for keys keeps its original
        // case and spacing.
        config.modId = json.has("mod_id") ? json.get("mod_id").getAsString() : "";

        // dependencies（可选）—— 逐元素解析，无效元素跳过。
        if (json.has("dependencies")) {
            JsonElement depsElem = json.get("dependencies");
            // A non-array dependencies value is ignored with a warning, while invalid elements
            // inside an array are skipped one by one.
            if (depsElem != null && depsElem.isJsonArray()) {
                for (JsonElement e : depsElem.getAsJsonArray()) {
                    Dependency d = parseDependency(e);
                    if (d != null) config.dependencies.add(d);
                }
            } else {
                ControlFlexLogger.logWarning("[ModCompat] " + config.modId + ": dependencies is not an array, ignoring");
            }
        }

        // config_version（根级，可选）—— 去空白，读取失败时为空。
        if (json.has("config_version") && json.get("config_version").isJsonPrimitive()) {
            // The catch keeps a conversion failure from aborting the whole parse and leaves the
            // version empty.
            try {
                config.configVersion = json.get("config_version").getAsString().trim();
            } catch (Exception ignored) {
                config.configVersion = "";
            }
        }

        // 贡献者名单（根级，可选）—— 跳过非原始值与空名。
        if (json.has("contributors") && json.get("contributors").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("contributors")) {
                // Only primitives are accepted, and names that are blank after trimming are
                // skipped.
                if (e == null || !e.isJsonPrimitive()) continue;
                try {
                    String name = e.getAsString().trim();
                    if (!name.isEmpty()) config.contributors.add(name);
                } catch (Exception ignored) {}
            }
        }

        // 解析版本条目（mod_versions 数组）
        if (json.has("mod_versions")) {
            JsonArray versionsArr = json.getAsJsonArray("mod_versions");
            // The retired vehicleInput field triggers one warning per document, however many
            // entries carry it.
            boolean warnedVehicleInput = false;
            for (JsonElement elem : versionsArr) {
                if (!elem.isJsonObject()) continue;
                JsonObject verObj = elem.getAsJsonObject();
                // A missing version field becomes the empty string, which VersionMatcher treats as
                // a wildcard.
                String rawVersion = verObj.has("version") ? verObj.get("version").getAsString() : "";
                VersionMatcher matcher = VersionMatcher.parse(rawVersion);
                // Only this entry is dropped; the remaining version entries keep parsing.
                if (matcher == null) {
                    ControlFlexLogger.logWarning("[ModCompat] Discarding version entry with invalid version '"
                            + rawVersion + "' in compat config " + config.modId);
                    continue;
                }
                VersionEntry entry = new VersionEntry();
                entry.versionMatcher = matcher;
                // These three lists are created here for each entry, while the entry's other
                // collections come from field initializers.
                entry.ignoreKeys = new ArrayList<>();
                entry.itemSuppressKeys = new ArrayList<>();
                entry.tips = new ArrayList<>();

                // 解析三段分区：每个分区是 object，可含分区级 channels 与各键条目。
                for (String sec : new String[]{SECTION_IN_GAME, SECTION_SCREEN, SECTION_OVERLAY}) {
                    if (!verObj.has(sec)) continue;
                    JsonElement secEl = verObj.get(sec);
                    // A section must be an object; a section given as an array is skipped with a
                    // warning.
                    if (!secEl.isJsonObject()) {
                        ControlFlexLogger.logWarning("[ModCompat] '" + sec + "' must be an object in compat config "
                                + config.modId + " (legacy array format not supported), skipping section");
                        continue;
                    }
                    JsonObject secObj = secEl.getAsJsonObject();
                    // 分区级 channels
                    if (secObj.has("channels")) {
                        JsonElement chEl = secObj.get("channels");
                        if (chEl.isJsonArray()) {
                            // Section channels are deduplicated in first-seen order and unknown
                            // names are skipped, so a list of only unknown names is stored empty
                            // and still replaces the section default.
                            List<DispatchChannel> list = new ArrayList<>();
                            for (JsonElement ch : chEl.getAsJsonArray()) {
                                DispatchChannel c = DispatchChannel.fromJson(ch.getAsString());
                                if (c == null) { ControlFlexLogger.logWarning("[ModCompat] Unknown channel '"
                                        + ch.getAsString() + "' in " + config.modId + " " + sec + " default, skipping"); continue; }
                                if (!list.contains(c)) list.add(c);
                            }
                            entry.sectionChannels.put(sec, list);
                        } else {
                            ControlFlexLogger.logWarning("[ModCompat] '" + sec + ".channels' must be an array in compat config "
                                    + config.modId + ", ignoring");
                        }
                    }
                    // 按键条目（跳过分区级 channels）
                    Map<String, SectionKeyEntry> keys = new LinkedHashMap<>();
                    for (var ke : secObj.entrySet()) {
                        // channels at this level configures the section, so no key entry can be
                        // named channels.
                        if ("channels".equals(ke.getKey())) continue;
                        if (ke.getValue() == null || !ke.getValue().isJsonObject()) {
                            ControlFlexLogger.logWarning("[ModCompat] Entry '" + ke.getKey() + "' in " + sec
                                    + " of " + config.modId + " must be an object, skipping");
                            continue;
                        }
                        SectionKeyEntry ske = new SectionKeyEntry();
                        JsonObject ko = ke.getValue().getAsJsonObject();
                        // A present channels array, even an empty one, leaves ske.channels
                        // non-null, which later marks per-key channels; a non-array value leaves
                        // it null so section channels apply.
                        if (ko.has("channels")) {
                            JsonElement chEl = ko.get("channels");
                            if (chEl.isJsonArray()) {
                                ske.channels = new ArrayList<>();
                                for (JsonElement ch : chEl.getAsJsonArray()) {
                                    DispatchChannel c = DispatchChannel.fromJson(ch.getAsString());
                                    if (c == null) { ControlFlexLogger.logWarning("[ModCompat] Unknown channel '"
                                            + ch.getAsString() + "' for key '" + ke.getKey() + "' in " + config.modId + ", skipping"); continue; }
                                    if (!ske.channels.contains(c)) ske.channels.add(c);
                                }
                            } else { ControlFlexLogger.logWarning("[ModCompat] 'channels' of '" + ke.getKey()
                                    + "' must be an array in " + config.modId + ", ignoring"); }
                        }
                        if (ko.has("extraBehaviors")) {
                            JsonElement rEl = ko.get("extraBehaviors");
                            if (rEl.isJsonArray()) {
                                ske.extraBehaviors = new ArrayList<>();
                                for (JsonElement r : rEl.getAsJsonArray()) {
                                    ModCompatBehavior behavior = ModCompatBehavior.fromJson(r.getAsString());
                                    if (behavior == null) {
                                        ControlFlexLogger.logWarning("[ModCompat] Unknown extraBehavior '" + r.getAsString()
                                                + "' for key '" + ke.getKey() + "' in " + config.modId + ", skipping");
                                        continue;
                                    }
                                    if (!ske.extraBehaviors.contains(behavior)) ske.extraBehaviors.add(behavior);
                                }
                            } else {
                                ControlFlexLogger.logWarning("[ModCompat] 'extraBehaviors' of '" + ke.getKey()
                                        + "' must be an array in " + config.modId + ", ignoring");
                            }
                        }
                        // defaultMode（可选；非字符串或未知 TriggerMode 名时忽略）
                        if (ko.has("defaultMode")) {
                            JsonElement dmEl = ko.get("defaultMode");
                            // defaultMode must be a JSON string; parseTriggerModeName matches it
                            // case-insensitively, and an unknown name leaves the mode unset.
                            if (dmEl == null || !dmEl.isJsonPrimitive() || !dmEl.getAsJsonPrimitive().isString()) {
                                ControlFlexLogger.logWarning("[ModCompat] 'defaultMode' of '" + ke.getKey()
                                        + "' must be a string in " + config.modId + ", ignoring");
                            } else {
                                String rawMode = dmEl.getAsString();
                                TriggerMode mode = parseTriggerModeName(rawMode);
                                if (mode == null) {
                                    ControlFlexLogger.logWarning("[ModCompat] Unknown defaultMode '" + rawMode
                                            + "' for key '" + ke.getKey() + "' in " + config.modId
                                            + ", expected a TriggerMode name, ignoring");
                                } else {
                                    ske.defaultMode = mode;
                                }
                            }
                        }
                        // addToScreens / removeFromScreens（按键界面增补 / 排除）
                        ske.addToScreens = parseScreenPatterns(ko, "addToScreens", ke.getKey(), config.modId);
                        ske.removeFromScreens = parseScreenPatterns(ko, "removeFromScreens", ke.getKey(), config.modId);
                        keys.put(ke.getKey(), ske);
                    }
                    // A section object with no valid keys still stores an empty map, so it is
                    // iterated but declares nothing.
                    entry.sections.put(sec, keys);
                }

                // phasePersistentKeys
                if (verObj.has("phasePersistentKeys")) {
                    JsonElement ppEl = verObj.get("phasePersistentKeys");
                    if (!ppEl.isJsonObject()) {
                        ControlFlexLogger.logWarning("[ModCompat] 'phasePersistentKeys' must be an object in compat config "
                                + config.modId + ", skipping");
                    } else {
                        // Each key keeps the subset of its phases that are known; an array of only
                        // unknown values is stored as an empty set and still counts as a
                        // declaration.
                        for (var pe : ppEl.getAsJsonObject().entrySet()) {
                            if (pe.getValue() == null || !pe.getValue().isJsonArray()) {
                                ControlFlexLogger.logWarning("[ModCompat] 'phasePersistentKeys' entry '" + pe.getKey()
                                        + "' in " + config.modId + " must be an array, skipping");
                                continue;
                            }
                            Set<String> phases = new LinkedHashSet<>();
                            for (JsonElement pv : pe.getValue().getAsJsonArray()) {
                                String v = pv.getAsString();
                                if (!PHASE_VALUES.contains(v)) {
                                    ControlFlexLogger.logWarning("[ModCompat] Unknown phase value '" + v + "' for key '"
                                            + pe.getKey() + "' in " + config.modId + ", skipping");
                                    continue;
                                }
                                phases.add(v);
                            }
                            // The map is created lazily, so it stays null when phasePersistentKeys
                            // is absent, not an object, or has no array-valued entries.
                            if (entry.phasePersistentKeys == null) {
                                entry.phasePersistentKeys = new LinkedHashMap<>();
                            }
                            entry.phasePersistentKeys.put(pe.getKey(), phases);
                        }
                    }
                }

                if (!warnedVehicleInput && verObj.has("vehicleInput")) {
                    warnedVehicleInput = true;
                    ControlFlexLogger.logWarning("[ModCompat] " + config.modId + ": 'vehicleInput' is retired; use a driving entry with 'inputMode'");
                }
                // 驾驶 / 摄影条目（每种 StateType 一个数组字段）
                for (StateType type : StateType.values()) {
                    // Each state type reads its own array field, named by its sectionName.
                    if (!verObj.has(type.sectionName())) continue;
                    JsonElement stateEl = verObj.get(type.sectionName());
                    if (stateEl == null || !stateEl.isJsonArray()) {
                        ControlFlexLogger.logWarning("[ModCompat] " + config.modId + ": '"
                                + type.sectionName() + "' must be an array, skipping");
                        continue;
                    }
                    for (JsonElement se : stateEl.getAsJsonArray()) {
                        // Non-object elements are skipped silently; parseStateEntry drops invalid
                        // objects with its own warnings.
                        if (se == null || !se.isJsonObject()) continue;
                        StateEntry parsed = parseStateEntry(type, se.getAsJsonObject(), config.modId);
                        if (parsed != null) entry.stateEntries.add(parsed);
                    }
                }
                // Names are repaired only after every state type is collected, because numbering
                // runs per type across the whole entry.
                ensureStateEntryNames(entry.stateEntries);
                if (verObj.has("extraAllowedTargets")) {
                    JsonElement adaptEl = verObj.get("extraAllowedTargets");
                    if (adaptEl == null || !adaptEl.isJsonObject()) {
                        ControlFlexLogger.logWarning("[ModCompat] " + config.modId
                                + ": 'extraAllowedTargets' must be an object, skipping");
                    } else {
                        for (var ae : adaptEl.getAsJsonObject().entrySet()) {
                            // A key of extraAllowedTargets must be one of the state section names;
                            // unknown keys are skipped.
                            StateType type = stateTypeOfSection(ae.getKey());
                            if (type == null) {
                                ControlFlexLogger.logWarning("[ModCompat] " + config.modId
                                        + ": unknown extraAllowedTargets key '" + ae.getKey() + "', skipping");
                                continue;
                            }
                            if (ae.getValue() == null || !ae.getValue().isJsonArray()) {
                                ControlFlexLogger.logWarning("[ModCompat] " + config.modId
                                        + ": extraAllowedTargets." + ae.getKey() + " must be an array, skipping");
                                continue;
                            }
                            List<String> allow = new ArrayList<>();
                            for (JsonElement te : ae.getValue().getAsJsonArray()) {
                                if (te == null || !te.isJsonPrimitive()) continue;
                                String normalized = StateTarget.normalize(type, te.getAsString());
                                // Targets are normalized per type, invalid ones dropped and
                                // duplicates removed; an empty result is not stored, so that type
                                // gets no extra targets.
                                if (normalized != null && !allow.contains(normalized)) allow.add(normalized);
                            }
                            if (!allow.isEmpty()) entry.extraAllowedTargets.put(type, allow);
                        }
                    }
                }

                // screen / overlay map
                if (verObj.has("screen") && verObj.get("screen").isJsonObject()) {
                    // screen and overlay share one parser; the overlay flag only strips menus.
                    entry.screen = parseScreenMap(verObj.getAsJsonObject("screen"), false, config.modId);
                }
                if (verObj.has("overlay") && verObj.get("overlay").isJsonObject()) {
                    entry.overlay = parseScreenMap(verObj.getAsJsonObject("overlay"), true, config.modId);
                }

                // 用户操作映射解析
                if (verObj.has("userActions") && verObj.get("userActions").isJsonArray()) {
                    for (JsonElement ua : verObj.getAsJsonArray("userActions")) {
                        if (!ua.isJsonObject()) continue;
                        JsonObject uao = ua.getAsJsonObject();
                        UserActionEntry ue = new UserActionEntry();
                        // An entry without keyName is dropped after parsing; layers keep their
                        // listed order.
                        ue.keyName = uao.has("keyName") ? uao.get("keyName").getAsString() : null;
                        if (uao.has("layers") && uao.get("layers").isJsonArray()) {
                            for (JsonElement le : uao.getAsJsonArray("layers")) {
                                ue.layers.add(le.getAsString());
                            }
                        }
                        if (ue.keyName != null) entry.userActions.add(ue);
                    }
                }

                // CFX 动作解析（须为带命名空间的 "mod:action" 形式）
                if (verObj.has("cfxActions") && verObj.get("cfxActions").isJsonArray()) {
                    for (JsonElement ca : verObj.getAsJsonArray("cfxActions")) {
                        if (!ca.isJsonPrimitive() || !ca.getAsJsonPrimitive().isString()) continue;
                        String actionId = ca.getAsString();
                        // indexOf(':') <= 0 rejects both strings without a colon and strings that
                        // start with one: foo:bar passes, bar and :bar do not.
                        if (actionId == null || actionId.indexOf(':') <= 0) {
                            ControlFlexLogger.logWarning("[ModCompat] " + config.modId + ": cfxActions entry '" + actionId + "' is not a mod action id; ignored");
                            continue;
                        }
                        entry.cfxActions.add(actionId);
                    }
                }

                // ignoreKeys 解析
                if (verObj.has("ignoreKeys")) {
                    JsonArray ignoreArr = verObj.getAsJsonArray("ignoreKeys");
                    for (JsonElement keyElem : ignoreArr) {
                        entry.ignoreKeys.add(keyElem.getAsString());
                    }
                }

                // itemSuppressKeys 解析
                if (verObj.has("itemSuppressKeys")) {
                    JsonArray suppressArr = verObj.getAsJsonArray("itemSuppressKeys");
                    for (JsonElement suppressElem : suppressArr) {
                        if (!suppressElem.isJsonObject()) continue;
                        JsonObject suppressObj = suppressElem.getAsJsonObject();
                        ItemSuppressEntry suppress = new ItemSuppressEntry();
                        // A missing item or tag becomes the empty string rather than null.
                        suppress.item = suppressObj.has("item") ? suppressObj.get("item").getAsString() : "";
                        suppress.tag = suppressObj.has("tag") ? suppressObj.get("tag").getAsString() : "";
                        suppress.playerState = new ArrayList<>();
                        if (suppressObj.has("playerState")) {
                            JsonElement psElem = suppressObj.get("playerState");
                            // playerState may be one string or an array of strings; both end up as
                            // a list.
                            if (psElem.isJsonArray()) {
                                for (JsonElement e : psElem.getAsJsonArray()) {
                                    suppress.playerState.add(e.getAsString());
                                }
                            } else {
                                suppress.playerState.add(psElem.getAsString());
                            }
                        }
                        suppress.suppressActions = new ArrayList<>();
                        if (suppressObj.has("suppressActions")) {
                            JsonArray actionsArr = suppressObj.getAsJsonArray("suppressActions");
                            for (JsonElement actionElem : actionsArr) {
                                suppress.suppressActions.add(actionElem.getAsString());
                            }
                        }
                        entry.itemSuppressKeys.add(suppress);
                    }
                }

                // tips 解析：key（不带前缀）+ text（多语言）
                if (verObj.has("tips")) {
                    JsonArray tipsArr = verObj.getAsJsonArray("tips");
                    for (JsonElement tipElem : tipsArr) {
                        if (!tipElem.isJsonObject()) continue;
                        JsonObject tipObj = tipElem.getAsJsonObject();
                        TipEntry tip = new TipEntry();
                        // A tip without key gets the empty string, which resolveForVersion still
                        // prefixes.
                        tip.key = tipObj.has("key") ? tipObj.get("key").getAsString() : "";
                        tip.text = new LinkedHashMap<>();
                        if (tipObj.has("text") && tipObj.get("text").isJsonObject()) {
                            JsonObject textObj = tipObj.getAsJsonObject("text");
                            for (var textEntry : textObj.entrySet()) {
                                tip.text.put(textEntry.getKey(), textEntry.getValue().getAsString());
                            }
                        }
                        entry.tips.add(tip);
                    }
                }

                // Entries are appended in array order, the same order matchEntry tests them in.
                config.versions.add(entry);
            }
        }

        return config;
    }
    
    // ═══════════════════════════════════════════════════════════════
    //  界面 / 摇杆配置
    // ═══════════════════════════════════════════════════════════════
    
    /** 摇杆 behavior 合法取值（大写）。 */
    private static final Set<String> STICK_MODE_WHITELIST = Set.of(
            "DEFAULT",
            "RADIAL_PATH",
            "VIRTUAL_MOUSE",
            "DISABLED",
            "INDEPENDENT"
    );

    /** 虚拟滚轮长按重复间隔：默认 200ms，范围 10..500ms，步进 {@link #VIRTUAL_WHEEL_REPEAT_STEP_MS}。 */
    public static final int VIRTUAL_WHEEL_REPEAT_DEFAULT_MS = 200;
    public static final int VIRTUAL_WHEEL_REPEAT_MIN_MS = 10;
    public static final int VIRTUAL_WHEEL_REPEAT_MAX_MS = 500;
    public static final int VIRTUAL_WHEEL_REPEAT_STEP_MS = 10;

    /** 将虚拟滚轮重复间隔先钳制到合法范围，再按 {@link #VIRTUAL_WHEEL_REPEAT_STEP_MS} 就近取整。 */
    public static int normalizeVirtualWheelRepeatMs(int v) {
        // Clamp, snap to the nearest step multiple, then clamp again: 137 gives 13.7, rounded to
        // 14, so 140; 5 clamps to 10; 495 gives 49.5, rounded up to 50, so 500; 1000 clamps to
        // 500.
        int clamped = Math.max(VIRTUAL_WHEEL_REPEAT_MIN_MS, Math.min(VIRTUAL_WHEEL_REPEAT_MAX_MS, v));
        int snapped = Math.round((float) clamped / VIRTUAL_WHEEL_REPEAT_STEP_MS) * VIRTUAL_WHEEL_REPEAT_STEP_MS;
        // The second clamp keeps the snapped value inside 10..500 whatever the rounding produced.
        return Math.max(VIRTUAL_WHEEL_REPEAT_MIN_MS, Math.min(VIRTUAL_WHEEL_REPEAT_MAX_MS, snapped));
    }

    /** 原版的 mod id；激活判定时无需检查是否已加载。 */
    public static final String VANILLA_MOD_ID = "minecraft";
    /** overlay map 中的通配键，不计入叠加层渲染键集合。 */
    public static final String OVERLAY_STAR = "*";

    /** 合法 cursorStyle 取值。*/
    private static final Set<String> CURSOR_STYLES = Set.of("system", "bedrock", "hand");

    /** 读取按键的界面匹配串数组（去空白、去空、去重）；字段缺失或非数组返回 null。 */
    static List<String> parseScreenPatterns(JsonObject ko, String field, String keyName, String modId) {
        // An absent field returns null, meaning undeclared, while a present array with no usable
        // strings returns an empty list, which still counts as a declaration.
        if (!ko.has(field)) return null;
        JsonElement el = ko.get(field);
        if (el == null || !el.isJsonArray()) {
            ControlFlexLogger.logWarning("[ModCompat] '" + field + "' of '" + keyName + "' must be an array in " + modId
                    + ", ignoring");
            return null;
        }
        List<String> out = new ArrayList<>();
        for (JsonElement p : el.getAsJsonArray()) {
            if (p == null || !p.isJsonPrimitive() || !p.getAsJsonPrimitive().isString()) continue;
            String pattern = p.getAsString().trim();
            // Blank and repeated patterns are skipped; the list keeps first-seen order.
            if (!pattern.isEmpty() && !out.contains(pattern)) out.add(pattern);
        }
        return out;
    }

    /** 按名称（不区分大小写）查找 TriggerMode；未知返回 null。 */
    static TriggerMode parseTriggerModeName(String raw) {
        if (raw == null) return null;
        // Input is trimmed and uppercased before being compared with the enum constant names, so
        // any casing or surrounding spaces still match.
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (TriggerMode mode : TriggerMode.values()) {
            if (mode.name().equals(name)) return mode;
        }
        return null;
    }

    /** 解析 screen / overlay map；overlay 条目中的 menus 会被丢弃。 */
    static Map<String, ScreenEntry> parseScreenMap(JsonObject obj, boolean overlay, String modId) {
        Map<String, ScreenEntry> map = new LinkedHashMap<>();
        if (obj == null) return map;
        for (var e : obj.entrySet()) {
            // Non-object values are skipped without a warning.
            if (e.getValue() == null || !e.getValue().isJsonObject()) continue;
            ScreenEntry se = parseScreenEntry(e.getValue().getAsJsonObject());
            // Menus survive only on screen entries; on overlay entries they are replaced by an
            // empty list after a warning.
            if (overlay && !se.menus.isEmpty()) {
                ControlFlexLogger.logWarning("[ModCompat] dropped 'menus' from overlay entry '"
                        + e.getKey() + "' in " + modId + ": Screen Menus only work on 'screen' entries");
                se.menus = new ArrayList<>();
            }
            map.put(e.getKey(), se);
        }
        return map;
    }

    /**
     * Reads one screen or overlay value, leaving any absent or unreadable field unset.
     */
    static ScreenEntry parseScreenEntry(JsonObject o) {
        ScreenEntry se = new ScreenEntry();
        if (o.has("cursorStyle")) {
            // cursorStyle must be one of the three listed styles, matched case-sensitively;
            // anything else leaves it null.
            String cs = o.get("cursorStyle").getAsString();
            if (CURSOR_STYLES.contains(cs)) {
                se.cursorStyle = cs;
            } else {
                ControlFlexLogger.logWarning("[ModCompat] Unknown cursorStyle '" + cs + "', ignored");
            }
        }
        Integer vwrm = nullableInt(o, "virtualWheelRepeatMs");
        // The interval is normalized on read, so a stored value always lies within 10..500 on the
        // 10 ms grid.
        if (vwrm != null) se.virtualWheelRepeatMs = normalizeVirtualWheelRepeatMs(vwrm);
        if (o.has("leftStick") && o.get("leftStick").isJsonObject()) {
            // An empty stick object or one with an invalid behavior yields null, the same as
            // leaving that side unset.
            se.leftStick = parseStickSettings(o.getAsJsonObject("leftStick"));
        }
        if (o.has("rightStick") && o.get("rightStick").isJsonObject()) {
            se.rightStick = parseStickSettings(o.getAsJsonObject("rightStick"));
        }
        Boolean dis = nullableBool(o, "disabled");
        // disabled accepts only a JSON boolean; any other value keeps the false default after a
        // warning.
        if (dis != null) se.disabled = dis;
        if (o.has("bindings") && o.get("bindings").isJsonObject()) {
            se.bindings = new LinkedHashMap<>();
            for (var e : o.getAsJsonObject("bindings").entrySet()) {
                // Only string-valued bindings are kept; other values are dropped without a
                // warning.
                if (e.getValue() != null && e.getValue().isJsonPrimitive()
                        && e.getValue().getAsJsonPrimitive().isString()) {
                    se.bindings.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        if (o.has("menus") && o.get("menus").isJsonArray()) {
            // Menus are parsed by ScreenMenu and copied into a mutable list.
            se.menus = new ArrayList<>(ScreenMenu.parseArray(o.get("menus"), "screen entry"));
        }
        return se;
    }

    /** 解析单侧摇杆设置；空对象或非法 behavior 返回 null。 */
    static StickModeEntry parseStickSettings(JsonObject o) {
        // An empty object means no override for this side.
        if (o == null || o.size() == 0) return null;
        // A missing behavior means DEFAULT, and the value is uppercased before the whitelist
        // check, so radial_path is accepted as RADIAL_PATH.
        String rawBehavior = o.has("behavior") ? o.get("behavior").getAsString() : "DEFAULT";
        String behavior = rawBehavior.toUpperCase(Locale.ROOT);
        if (!STICK_MODE_WHITELIST.contains(behavior)) {
            ControlFlexLogger.logWarning("[ModCompat] Invalid stick behavior '" + rawBehavior + "', side ignored");
            return null;
        }
        StickModeEntry e = new StickModeEntry();
        e.behavior = behavior;
        Float threshold = nullableFloat(o, "threshold");
        if (threshold != null) e.threshold = threshold;
        Integer cursorRadius = nullableInt(o, "cursorRadius");
        if (cursorRadius != null) e.cursorRadius = cursorRadius;
        Float cursorSpeed = nullableFloat(o, "cursorSpeed");
        // cursorSpeed is clamped to 0.1..3.0, so 5 becomes 3.0 and 0 becomes 0.1; threshold,
        // cursorRadius and angleBias are taken as read, without clamping.
        if (cursorSpeed != null) e.cursorSpeed = Math.max(0.1f, Math.min(3.0f, cursorSpeed));
        Boolean showCursor = nullableBool(o, "showCursor");
        if (showCursor != null) e.showCursor = showCursor;
        Boolean keepLastPosition = nullableBool(o, "keepLastPosition");
        if (keepLastPosition != null) e.keepLastPosition = keepLastPosition;
        Float angleBias = nullableFloat(o, "angleBias");
        if (angleBias != null) e.angleBias = angleBias;
        return e;
    }

    private static Float nullableFloat(JsonObject o, String key) {
        // Returns null both for an absent key and for any value Gson cannot read as a float, so
        // the field keeps its default.
        if (!o.has(key)) return null;
        try {
            return o.get(key).getAsFloat();
        } catch (RuntimeException ex) {
            ControlFlexLogger.logWarning("[ModCompat] Invalid stick field '" + key + "', using default");
            return null;
        }
    }

    /**
     * Same contract as nullableFloat, for integers.
     */
    private static Integer nullableInt(JsonObject o, String key) {
        if (!o.has(key)) return null;
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException ex) {
            ControlFlexLogger.logWarning("[ModCompat] Invalid stick field '" + key + "', using default");
            return null;
        }
    }

    private static Boolean nullableBool(JsonObject o, String key) {
        if (!o.has(key)) return null;
        JsonElement el = o.get(key);
        // Only a real JSON boolean counts; a string such as "true" is rejected.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
        ControlFlexLogger.logWarning("[ModCompat] Invalid '" + key + "' value, using default");
        return null;
    }

    /** 序列化单侧摇杆设置；只输出该 behavior 用得到的字段。 */
    static JsonObject stickToJsonObject(StickModeEntry e) {
        JsonObject o = new JsonObject();
        String behavior = e.behavior == null ? "" : e.behavior;
        o.addProperty("behavior", e.behavior);
        // Written fields depend on the behavior: DEFAULT, DISABLED and INDEPENDENT write only
        // behavior; VIRTUAL_MOUSE adds cursorSpeed; RADIAL_PATH and any other value write every
        // parameter.
        boolean paramless = "INDEPENDENT".equals(behavior) || "DISABLED".equals(behavior) || "DEFAULT".equals(behavior);
        boolean virtualMouse = "VIRTUAL_MOUSE".equals(behavior);
        boolean radialPath = "RADIAL_PATH".equals(behavior);
        boolean emitAllParams = radialPath || !virtualMouse && !paramless;
        if (emitAllParams) {
            o.addProperty("threshold", e.threshold);
            o.addProperty("cursorRadius", e.cursorRadius);
        }
        if (emitAllParams || virtualMouse) {
            o.addProperty("cursorSpeed", e.cursorSpeed);
        }
        if (emitAllParams) {
            // showCursor and keepLastPosition are written only when false, since reading restores
            // true when they are absent.
            if (!e.showCursor) o.addProperty("showCursor", false);
            if (!e.keepLastPosition) o.addProperty("keepLastPosition", false);
            o.addProperty("angleBias", e.angleBias);
        }
        return o;
    }

    /**
     * Writes a ScreenEntry back to JSON, leaving out unset fields so the output mirrors what
     * parseScreenEntry reads.
     */
    public static JsonObject screenEntryToJson(ScreenEntry se) {
        JsonObject o = new JsonObject();
        if (se.cursorStyle != null) o.addProperty("cursorStyle", se.cursorStyle);
        if (se.virtualWheelRepeatMs != null) o.addProperty("virtualWheelRepeatMs", se.virtualWheelRepeatMs);
        if (se.leftStick != null) o.add("leftStick", stickToJsonObject(se.leftStick));
        if (se.rightStick != null) o.add("rightStick", stickToJsonObject(se.rightStick));
        // disabled is omitted when false, which is the value reading uses when absent.
        if (se.disabled) o.addProperty("disabled", true);
        if (se.bindings != null && !se.bindings.isEmpty()) {
            JsonObject b = new JsonObject();
            for (Map.Entry<String, String> e : se.bindings.entrySet()) {
                // Null keys or values are skipped, and an empty bindings object is not written at
                // all.
                if (e.getKey() != null && e.getValue() != null) b.addProperty(e.getKey(), e.getValue());
            }
            if (b.size() > 0) o.add("bindings", b);
        }
        if (se.menus != null && !se.menus.isEmpty()) {
            o.add("menus", ScreenMenu.toJsonArray(se.menus));
        }
        return o;
    }

    /**
     * 分区内单键的声明：分发通道、额外行为、默认触发方式、界面增补 / 排除。
     */
    public static class SectionKeyEntry {
        /**
         * null means undeclared, so section channels apply; an empty list is a declaration with no
         * channels.
         */
        public List<DispatchChannel> channels;
        public List<ModCompatBehavior> extraBehaviors;
        /**
         * null means this key has no default mode in its section.
         */
        public TriggerMode defaultMode;
        /** 此键额外响应的界面匹配串（FQN glob 模式列表）；null=未声明。 */
        public List<String> addToScreens;
        /** 此键不响应的界面匹配串（FQN glob 模式列表）；null=未声明。 */
        public List<String> removeFromScreens;
    }

    /**
     * 单侧摇杆设置。
     */
    public static class StickModeEntry {
        /** 摇杆 behavior（取值见 STICK_MODE_WHITELIST）。 */
        public String behavior = "DEFAULT";
        /**
         * Defaults used when a field is absent from JSON; parseStickSettings overwrites only the
         * fields it could read.
         */
        public float threshold = 0.5f, cursorSpeed = 1.0f;
        public int cursorRadius = 100;
        public boolean showCursor = true, keepLastPosition = true;
        public float angleBias = 1.0f;
    }

    /**
     * Settings for one screen or overlay key; null fields mean unset, and screenEntryToJson leaves
     * them out.
     */
    public static class ScreenEntry {
        /** 光标样式（"system"/"bedrock"/"hand"）。null=未设置。*/
        public String cursorStyle;
        /** 虚拟滚轮长按重复间隔（ms，10..500，10 步进）。null=未设置。*/
        public Integer virtualWheelRepeatMs;
        /** 左摇杆设置。null=未设置。*/
        public StickModeEntry leftStick;
        /** 右摇杆设置。null=未设置。*/
        public StickModeEntry rightStick;
        /** true=禁用此界面条目。*/
        public boolean disabled = false;
        /** 绑定重映射：token → BindingId。null/空=无重映射。 */
        public Map<String, String> bindings;
        /** 声明式屏幕菜单（仅 screen 条目）。空=无菜单。 */
        public List<ScreenMenu> menus = new ArrayList<>();
    }

    /**
     * 按 StateType 分组，为缺失、格式非法或组内重名的条目分配下一个可用的 config#NN 名称。
     */
    private static void ensureStateEntryNames(List<StateEntry> entries) {
        // Entry indexes are grouped by type so names are checked and numbered within one type
        // only; two types may both use config#01.
        java.util.Map<StateType, List<Integer>> byType = new java.util.EnumMap<>(StateType.class);
        for (int i = 0; i < entries.size(); i++) byType.computeIfAbsent(entries.get(i).type, k -> new ArrayList<>()).add(i);
        for (StateType type : StateType.values()) {
            List<Integer> indexes = byType.get(type);
            if (indexes == null || indexes.isEmpty()) continue;
            // Every well-formed name in the group is reserved first, so a generated name never
            // collides with a valid name that appears later.
            Set<String> reserved = new HashSet<>();
            for (int index : indexes) {
                String name = entries.get(index).name;
                if (isValidStateName(name)) reserved.add(name);
            }
            Set<String> seen = new HashSet<>();
            for (int index : indexes) {
                StateEntry current = entries.get(index);
                String name = current.name;
                // The first holder of a valid name keeps it; a missing, malformed or repeated name
                // gets the next free number. With names config#03, null, config#03 and bad, the
                // first keeps config#03 and the others become config#04, config#05 and config#06.
                if (isValidStateName(name) && seen.add(name)) continue;
                name = nextStateName(reserved);
                reserved.add(name);
                seen.add(name);
                // The renamed entry replaces the old one at the same position in the list.
                entries.set(index, current.withName(name));
            }
        }
    }

    /** 判断状态名是否为合法格式（config#\d{2,}）。 */
    private static boolean isValidStateName(String name) {
        // At least two digits are required, so config#1 is invalid and gets renamed, while
        // config#007 is valid.
        return name != null && name.matches("config#\\d{2,}");
    }

    /** 返回大于已占用最大编号的下一个可用 config#NN。 */
    private static String nextStateName(Set<String> reserved) {
        int max = 0;
        // Numbers are read from every reserved name; a suffix too large for an int throws and the
        // catch skips it.
        for (String n : reserved) if (n != null && n.startsWith("config#")) {
            try { max = Math.max(max, Integer.parseInt(n.substring("config#".length()))); } catch (NumberFormatException ignored) {}
        }
        // Numbering starts above the highest reserved number rather than filling gaps; %02d pads
        // to two digits, so 4 becomes config#04 and 123 becomes config#123, and the loop moves on
        // while a formatted name is already reserved.
        int i = max + 1;
        while (true) {
            String name = String.format(java.util.Locale.ROOT, "config#%02d", i);
            if (!reserved.contains(name)) return name;
            i++;
        }
    }

    /** 分区名 → StateType（未知返回 null）。 */
    private static StateType stateTypeOfSection(String section) {
        // Linear search over the state types by their JSON field name.
        for (StateType t : StateType.values()) if (t.sectionName().equals(section)) return t;
        return null;
    }

    /** 解析一个驾驶 / 摄影条目。缺少 targets、targets 全部无效或 inputMode 非法时返回 null。 */
    private static StateEntry parseStateEntry(StateType type, JsonObject o, String modId) {
        // targets must be an array; each element is normalized for the state type, and invalid
        // ones are dropped with a warning.
        if (!o.has("targets") || !o.get("targets").isJsonArray()) {
            ControlFlexLogger.logWarning("[ModCompat] " + modId + ": " + type.sectionName()
                    + " entry without targets, skipping");
            return null;
        }
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        for (JsonElement te : o.getAsJsonArray("targets")) {
            if (te == null || !te.isJsonPrimitive()) continue;
            String normalized = StateTarget.normalize(type, te.getAsString());
            if (normalized == null) {
                ControlFlexLogger.logWarning("[ModCompat] " + modId + ": dropped invalid "
                        + type.sectionName() + " target '" + te.getAsString() + "'");
                continue;
            }
            targets.add(normalized);
        }
        // An entry needs at least one valid target; duplicates after normalization collapse in the
        // LinkedHashSet.
        if (targets.isEmpty()) return null;
        List<String> actions = parseStringArray(o, "overrideActions");
        Map<String, Map<String, String>> defaults = parseStringMapMap(o, "defaults");
        Map<String, Map<String, String>> layers = parseStringMapMap(o, "layers");
        // A missing or non-primitive name becomes null, and ensureStateEntryNames later assigns a
        // generated one.
        String name = o.has("name") && o.get("name").isJsonPrimitive() ? o.get("name").getAsString() : null;
        VehicleInputMode inputMode = null;
        if (o.has("inputMode")) {
            // inputMode counts only on driving entries; elsewhere it is ignored with a warning and
            // the entry is kept. On a driving entry a non-primitive or unknown mode discards the
            // whole entry.
            if (type != StateType.DRIVING) {
                ControlFlexLogger.logWarning("[ModCompat] " + modId + ": inputMode is only valid on driving entries, ignoring");
            } else if (!o.get("inputMode").isJsonPrimitive()) {
                ControlFlexLogger.logWarning("[ModCompat] " + modId + ": driving inputMode must be a string, skipping entry");
                return null;
            } else {
                inputMode = VehicleInputMode.parse(o.get("inputMode").getAsString());
                if (inputMode == null) {
                    ControlFlexLogger.logWarning("[ModCompat] " + modId + ": unknown driving inputMode '"
                            + o.get("inputMode").getAsString() + "', skipping entry");
                    return null;
                }
            }
        }
        // Driving entries always carry an input mode, defaulting to EIGHT_WAY; other types keep
        // null.
        if (type == StateType.DRIVING && inputMode == null) inputMode = VehicleInputMode.EIGHT_WAY;
        return new StateEntry(type, name, new ArrayList<>(targets), actions, defaults, layers, inputMode);
    }

    /** 读可选字符串数组字段（缺失返 List.of()）。 */
    private static List<String> parseStringArray(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonArray()) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(field))
            if (e != null && e.isJsonPrimitive()) { String v = e.getAsString(); if (v != null && !v.isBlank()) out.add(v); }
        return out;
    }

    /** 读可选 {layer: {action: value}} 字段（缺失返 Map.of()）。 */
    private static Map<String, Map<String, String>> parseStringMapMap(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonObject()) return Map.of();
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (var layer : o.getAsJsonObject(field).entrySet()) {
            if (layer.getValue() == null || !layer.getValue().isJsonObject()) continue;
            Map<String, String> values = new LinkedHashMap<>();
            for (var action : layer.getValue().getAsJsonObject().entrySet()) {
                JsonElement value = action.getValue();
                if (value != null && value.isJsonPrimitive()) values.put(action.getKey(), value.getAsString());
            }
            // Layers without any primitive values are left out, so an empty inner object does not
            // appear in the result.
            if (!values.isEmpty()) out.put(layer.getKey(), values);
        }
        return out;
    }

    /** glob → Pattern，委托 {@link GlobPatterns#compile}。 */
    static Pattern globToPattern(String glob) {
        return GlobPatterns.compile(glob);
    }

    /** 已解析的驾驶 / 摄影 entry（只读）。 */
    public List<StateEntry> getResolvedStateEntries() {
        return Collections.unmodifiableList(resolvedStateEntries);
    }

    /** 指定类型的 extraAllowedTargets 副本（无则空列表）。 */
    public List<String> getResolvedExtraAllowedTargets(StateType type) {
        // Returns an immutable copy, empty when the type has no extra targets.
        return List.copyOf(resolvedExtraAllowedTargets.getOrDefault(type, List.of()));
    }

    /**
     * 单个版本条目的数据容器：三段分区、分区通道及其余各字段。
     */
    public static class VersionEntry {
        /**
         * Never null for entries built by fromJson, because entries whose version fails to parse
         * are discarded.
         */
        VersionMatcher versionMatcher;
        /** section → (bare 键名 → 按键数据)，保留 JSON 顺序。 */
        Map<String, Map<String, SectionKeyEntry>> sections = new LinkedHashMap<>();
        /** 分区声明的 channels；仅声明了 channels 的分区入表。 */
        Map<String, List<DispatchChannel>> sectionChannels = new LinkedHashMap<>();
        /** 用户操作映射（keyName+layers）。 */
        List<UserActionEntry> userActions = new ArrayList<>();
        /**
         * Ignore key names as written in JSON, without the mod prefix; resolveForVersion adds it.
         */
        List<String> ignoreKeys;
        /** 物品抑制规则（按 item+tag+playerState 匹配后抑制指定用户操作）。*/
        List<ItemSuppressEntry> itemSuppressKeys;
        /** 键提示信息（key 不带前缀 + 多语言文本）。*/
        List<TipEntry> tips;
        /** 界面键值（按 Screen 配置）。*/
        Map<String, ScreenEntry> screen;
        /** 叠加层键值。*/
        Map<String, ScreenEntry> overlay;
        /** phasePersistentKeys：键名 → phase 集合。 */
        Map<String, Set<String>> phasePersistentKeys;
        /** 驾驶 / 摄影条目列表。 */
        List<StateEntry> stateEntries = new ArrayList<>();
        /** extraAllowedTargets：StateType → 额外允许的 target 列表。 */
        Map<StateType, List<String>> extraAllowedTargets = new EnumMap<>(StateType.class);
        /** CFX 动作 id 列表。 */
        List<String> cfxActions = new ArrayList<>();
    }

    /**
     * 用户操作映射：keyName + layers。
     */
    public static class UserActionEntry {
        public String keyName;
        public List<String> layers;
        /**
         * layers is never null after construction, so fromJson can append to it directly.
         */
        public UserActionEntry() { this.layers = new ArrayList<>(); }
    }
    
    /**
     * 物品抑制规则。
     */
    public static class ItemSuppressEntry {
        /** 要匹配的物品 ID（支持 * 通配符）。*/
        public String item;
        /** 要匹配的标签。*/
        public String tag;
        /** 要匹配的玩家状态列表。*/
        public List<String> playerState;
        /** 要抑制的用户操作列表。*/
        public List<String> suppressActions;
        
        /** 预编译的 item 模式（仅当 item 包含通配符时）。*/
        private Pattern itemPattern;
        
        public Pattern getItemPattern() {
            // Returns null for an item without a star, so only wildcard ids get a pattern;
            // otherwise the glob is compiled on the first call and cached in itemPattern.
            if (item == null || item.isEmpty() || !item.contains("*")) return null;
            if (itemPattern == null) itemPattern = globToPattern(item);
            return itemPattern;
        }
    }

    /**
     * 键提示信息。
     */
    public static class TipEntry {
        /** 键名（不带前缀，解析时添加模组ID前缀）。*/
        public String key;
        /** 多语言提示文本映射（locale → text）。*/
        public Map<String, String> text;
    }
    
    // ═══════════════════════════════════════════════════════════════
    //  内部匹配器类
    // ═══════════════════════════════════════════════════════════════
    
    /**
     * 版本匹配器。
     * 支持精确匹配、Maven 风格区间（[a,b] (a,b] [a,b) [a,) (,b] 等）和通配（空字符串）。
     * 版本比较委托 {@link com.peldeto.controlflex.compat.SemanticVersionComparator}。
     */
    static class VersionMatcher {
        /**
         * Trimmed version text, kept for log messages.
         */
        final String raw;
        /**
         * Exactly one of wildcard, exact or a bounded interval applies to any matcher built by
         * parse.
         */
        final boolean wildcard;
        final boolean exact;
        final String exactVersion;
        // 区间：null 表示该侧无界；inclusive 表示该侧是否含端点（"[" / "]" vs "(" / ")"）
        final String lower;
        final String upper;
        final boolean lowerInclusive;
        final boolean upperInclusive;

        private VersionMatcher(String raw, boolean wildcard, boolean exact, String exactVersion,
                               String lower, String upper, boolean lowerInclusive, boolean upperInclusive) {
            this.raw = raw;
            this.wildcard = wildcard;
            this.exact = exact;
            this.exactVersion = exactVersion;
            this.lower = lower;
            this.upper = upper;
            this.lowerInclusive = lowerInclusive;
            this.upperInclusive = upperInclusive;
        }

        static VersionMatcher parse(String raw) {
            if (raw == null) return null;
            // Leading and trailing spaces are ignored; an empty or all-space string matches every
            // version.
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                // "" 为通配，匹配所有版本
                return new VersionMatcher(trimmed, true, false, null, null, null, false, false);
            }
            char first = trimmed.charAt(0);
            // Anything not starting with a bracket or parenthesis is an exact version, even text
            // that ends with one.
            if (first != '[' && first != '(') {
                // 精确版本
                return new VersionMatcher(trimmed, false, true, trimmed, null, null, false, false);
            }
            // 区间："[X,Y]" / "[X,Y)" / "(X,Y]" / "(X,Y)" / "[X,)" / "(X,)" / "[,Y]" / "(,Y)"
            return parseInterval(trimmed, first);
        }

        private static VersionMatcher parseInterval(String raw, char first) {
            // Even the shortest bracketed forms, such as [,) or (a,], need at least three
            // characters.
            if (raw.length() < 3) {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': too short, skipping entry");
                return null;
            }
            char last = raw.charAt(raw.length() - 1);
            if (last != ']' && last != ')') {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': missing closing bracket, skipping entry");
                return null;
            }
            // 括号内内容 "X,Y"：按第一个逗号拆分
            String inner = raw.substring(1, raw.length() - 1).trim();
            // Splits on the first comma only, so any text after a second comma stays in the upper
            // bound and must pass isValid.
            int commaIdx = inner.indexOf(',');
            if (commaIdx < 0) {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': missing comma, skipping entry");
                return null;
            }
            String lowerStr = inner.substring(0, commaIdx).trim();
            String upperStr = inner.substring(commaIdx + 1).trim();
            // An empty side becomes null, meaning unbounded; [1.0,) has no upper bound.
            String lower = lowerStr.isEmpty() ? null : lowerStr;
            String upper = upperStr.isEmpty() ? null : upperStr;
            // 双空（"(,)" 等）= 通配，与 "" 等价
            if (lower == null && upper == null) {
                // Both sides empty, as in [,] or (,), works like the empty string and matches
                // everything.
                return new VersionMatcher(raw, true, false, null, null, null, false, false);
            }
            // 无法解析的边界 → 丢弃条目
            if (lower != null && !SemanticVersionComparator.isValid(lower)) {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': unparseable lower bound '" + lower + "', skipping entry");
                return null;
            }
            if (upper != null && !SemanticVersionComparator.isValid(upper)) {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': unparseable upper bound '" + upper + "', skipping entry");
                return null;
            }
            // 拒绝 lower > upper（空区间）
            if (lower != null && upper != null && SemanticVersionComparator.compare(lower, upper) > 0) {
                ControlFlexLogger.logWarning("[ModCompat] Invalid version interval '" + raw + "': lower > upper (empty interval), skipping entry");
                return null;
            }
            // Inclusivity comes from the bracket characters, each side on its own: [ or ] includes
            // the bound, ( or ) excludes it.
            return new VersionMatcher(raw, false, false, null,
                    lower, upper, first == '[', last == ']');
        }

        boolean matches(String installedVersion) {
            if (wildcard) return true;
            // An empty or null installed version fails every non-wildcard matcher.
            if (installedVersion == null || installedVersion.isEmpty()) return false;
            if (exact) return SemanticVersionComparator.equals(exactVersion, installedVersion);
            // 区间匹配——按是否含端点调用 lessThan / lessThanOrEqual
            if (lower != null) {
                if (lowerInclusive) {
                    // An inclusive lower bound rejects versions strictly below it, and an
                    // exclusive one also rejects the bound itself; for [1.2,2.0), 1.2 and 1.5 pass
                    // this check and 1.1 does not.
                    if (SemanticVersionComparator.lessThan(installedVersion, lower)) return false;
                } else {
                    if (SemanticVersionComparator.lessThanOrEqual(installedVersion, lower)) return false;
                }
            }
            if (upper != null) {
                if (upperInclusive) {
                    // The upper check mirrors the lower one with arguments swapped: for [1.2,2.0),
                    // 2.0 fails because the bound is less than or equal to it, while 1.9 passes.
                    if (SemanticVersionComparator.lessThan(upper, installedVersion)) return false;
                } else {
                    if (SemanticVersionComparator.lessThanOrEqual(upper, installedVersion)) return false;
                }
            }
            // Reaching here means every present bound held; a one-sided interval checks only its
            // single bound.
            return true;
        }
    }

}
