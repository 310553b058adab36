/*
 * Persists GUI edits to one user-layer JSON file per mod, and every edit touches only the first
 * element of mod_versions. Most write methods follow one path: ensureUserFile, or load for edits
 * and deletions that need an existing file, supplies a root object. versionObject then picks the
 * version object, and mapObject, stateArray or objectOrNew reach the target section. The method
 * changes it in memory, and save numbers the state entries and writes the whole root through a
 * temporary file and an atomic move. Nothing is cached between calls, so each operation rereads
 * the file and sees the result of the previous save. State entries in array sections are located
 * through stateEntryOf and sameStateEntry.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenu;
import com.peldeto.controlflex.input.VehicleInputMode;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * user 层读写：把 GUI 的每个动作写入
 * {@code config/controlflex/compat/user/<modid>.json}。每个 {@code modId} 一个独立文件，
 * 写入路径只操作 {@code mod_versions[0]}。user 文件不存在时先 fork 有效配置作为起点，
 * 没有有效配置才建空骨架。落盘先写 {@code .tmp} 再原子替换。
 */
public class CompatWriter {

    /**
     * Shared pretty-printing Gson used by save, writeRoot and exportUserJson, so files on disk and
     * exported text share the same indented layout.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /** 三类按键分区名；setChannels / removeChannels / removeUserKey 遍历用。 */
    private static final String[] SECTIONS = { "inGameKeys", "screenKeys", "overlayKeys" };

    /**
     * Directory holding one <modId>.json per mod; save and writeRoot create it on demand, and
     * ensureUserStateNames does nothing while it is absent.
     */
    private final Path userDir;
    /**
     * user 文件尚不存在时提供有效配置根对象作为起点；null 表示不 fork，直接建空骨架。
     */
    private final Function<String, JsonObject> forkSource;

    /**
     * The mod id is used verbatim as the file stem, e.g. "examplemod" resolves to
     * userDir/examplemod.json.
     */
    private Path userFile(String modId) {
        return userDir.resolve(modId + ".json");
    }

    /**
     * Replaces the menus list of one GUI entry in the screen map, forking or creating the user
     * file if needed. Other fields of that GUI entry are kept, and an empty list removes the menus
     * key while leaving the entry itself registered, possibly as {}. Blank ids return false before
     * any disk access.
     */
    public boolean writeMenus(String modId, String guiFqn, List<ScreenMenu> menus) {
        if (modId == null || modId.isBlank() || guiFqn == null || guiFqn.isBlank()) return false;
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        JsonObject map = mapObject(v, "screen");
        // The stored value is reused only when it is a JSON object; any other value under that key
        // is replaced.
        JsonObject entry = map.has(guiFqn) && map.get(guiFqn).isJsonObject()
                ? map.getAsJsonObject(guiFqn) : new JsonObject();
        JsonArray menusArr = ScreenMenu.toJsonArray(menus);
        if (menusArr.size() == 0) entry.remove("menus");
        else entry.add("menus", menusArr);
        map.add(guiFqn, entry);
        // Re-adding is required because mapObject returns a new, unattached object when the
        // section was missing or not an object.
        v.add("screen", map);
        return save(root, modId);
    }

    /** user 文件是否存在。 */
    public boolean userFileExists(String modId) {
        // Only a regular file counts; a directory or a missing path yields false.
        return Files.isRegularFile(userFile(modId));
    }

    /**
     * 导出 user 层 JSON（不落盘）：user 文件已存在则取它，否则取 fork 的有效配置，
     * 再没有才用空骨架。
     */
    public String exportUserJson(String modId) {
        // Read-only path: nothing is saved and no names are assigned here, so exporting never
        // creates or changes the user file.
        JsonObject existing = load(modId);
        if (existing != null) return PRETTY.toJson(existing);
        JsonObject forked = forkEffectiveConfig(modId);
        return PRETTY.toJson(forked != null ? forked : createSkeleton(modId));
    }

    /** 直接写入一份已解析的 user 层根对象；null 拒写。 */
    public boolean writeUserRoot(String modId, JsonObject root) {
        // Apart from save's name numbering the root is written as given; a root without a usable
        // mod_versions makes versionObject throw inside save, which then reports false.
        if (root == null) return false;
        return save(root, modId);
    }

    public CompatWriter() {
        // Resolves <gameDirectory>/config/controlflex/compat/user from Minecraft.getInstance()
        // once at construction and forks from the effective compat file via
        // readEffectiveCompatRoot.
        this(Path.of(Minecraft.getInstance().gameDirectory.getAbsolutePath(), "config", "controlflex", "compat", "user"),
                CompatWriter::readEffectiveCompatRoot);
    }

    /** 显式 user 目录，不 fork 有效配置。 */
    CompatWriter(Path userDir) {
        // A null forkSource makes forkEffectiveConfig return null, so a missing user file always
        // starts from createSkeleton.
        this(userDir, null);
    }

    /**
     * Stores both collaborators without checks; every constructor ends here.
     */
    CompatWriter(Path userDir, Function<String, JsonObject> forkSource) {
        this.userDir = userDir;
        this.forkSource = forkSource;
    }
    // ===== 写入操作 =====

    /** 在 {@code mod_versions[0].<screen|overlay>[屏幕][leftStick|rightStick]} 写入 behavior 和默认参数。 */
    public boolean addScreenAdaptation(String modId, ModCompatManager.StickSide side, List<String> screens, String behavior) {
        // Defaults to the screen map; the five-argument form with screenTab false targets overlay
        // instead.
        return addScreenAdaptation(modId, side, screens, behavior, true);
    }

    public boolean addScreenAdaptation(String modId, ModCompatManager.StickSide side, List<String> screens,
                                       String behavior, boolean screenTab) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        String section = screenTab ? "screen" : "overlay";
        JsonObject map = mapObject(v, section);
        // Any side other than LEFT is written as rightStick.
        String sideKey = side == ModCompatManager.StickSide.LEFT ? "leftStick" : "rightStick";
        for (String s : screens) {
            JsonObject se = map.has(s) && map.get(s).isJsonObject() ? map.getAsJsonObject(s) : new JsonObject();
            if (!se.has(sideKey)) {   // 已存在则保留用户调过的参数
                JsonObject stick = new JsonObject();
                stick.addProperty("behavior", behavior);
                stick.addProperty("threshold", 0.5f);
                stick.addProperty("cursorRadius", 100);
                stick.addProperty("cursorSpeed", 1.0f);
                stick.addProperty("angleBias", 1.0f);
                se.add(sideKey, stick);
                // The screen entry is attached only when a stick was added. A screen that already
                // had this side stays untouched, and a screen absent from the map is created
                // holding just the new stick.
                map.add(s, se);
            }
        }
        // Attaches the map in case mapObject created it unattached.
        v.add(section, map);
        return save(root, modId);
    }

    /** 仅为尚未登记的键挂空条目（不写任何 Stick）；空列表直接返回 true。 */
    public boolean claimScreenEntries(String modId, List<String> keys, boolean screenTab) {
        // Returns before touching disk, so an empty request never creates or forks the user file.
        if (keys == null || keys.isEmpty()) return true;
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        String section = screenTab ? "screen" : "overlay";
        JsonObject map = mapObject(v, section);
        for (String k : keys) {
            // Null or empty keys are skipped, and existing keys keep their value even when it is
            // not an object.
            if (k != null && !k.isEmpty() && !map.has(k)) map.add(k, new JsonObject());
        }
        v.add(section, map);
        return save(root, modId);
    }

    /** 为每个尚未登记的键在 {@code overlayKeys} 下挂空条目。 */
    public boolean addOverlayKeys(String modId, List<String> keys) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        JsonObject sec = mapObject(v, "overlayKeys");
        // Existing keys are left as they are, so repeated calls with the same keys change nothing
        // beyond the save.
        for (String k : keys) if (!sec.has(k)) sec.add(k, new JsonObject());
        v.add("overlayKeys", sec);
        return save(root, modId);
    }

    // ===== 状态条目 CRUD =====

    /**
     * 在 {@code mod_versions[0].<type.sectionName()>} 数组头部插入一条新条目；规范化后 targets 为空则拒写。
     * 已有同一条目时只更新其 overrideActions 与 inputMode。
     */
    public boolean addStateAdaptation(String modId, StateType type, List<String> rawTargets) {
        // DRIVING entries default to the EIGHT_WAY input mode; other types pass null, which
        // writeInputMode ignores.
        return addStateAdaptation(modId, type, rawTargets, List.of(),
                type == StateType.DRIVING ? VehicleInputMode.EIGHT_WAY : null);
    }

    /**
     * Same defaulting as the three-argument form, with caller-supplied override actions.
     */
    public boolean addStateAdaptation(String modId, StateType type, List<String> rawTargets,
                                      List<String> overrideActions) {
        return addStateAdaptation(modId, type, rawTargets, overrideActions,
                type == StateType.DRIVING ? VehicleInputMode.EIGHT_WAY : null);
    }

    public boolean addStateAdaptation(String modId, StateType type, List<String> rawTargets,
                                      List<String> overrideActions, VehicleInputMode inputMode) {
        if (modId == null || modId.isBlank() || type == null || rawTargets == null) return false;
        // Normalization happens before any file access, so a request whose targets all normalize
        // away fails without creating the user file.
        StateEntry normalized = StateEntry.of(
                type, rawTargets, overrideActions == null ? List.of() : overrideActions, inputMode);
        if (normalized.targets.isEmpty()) return false;

        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        JsonArray arr = stateArray(v, type.sectionName());
        // Stored entries are rebuilt by stateEntryOf, which normalizes their targets and reads
        // their name; elements it cannot rebuild never match.
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject existingObj = el.getAsJsonObject();
            StateEntry existing = stateEntryOf(type, existingObj);
            if (sameStateEntry(existing, normalized)) {
                // 已有同一条目：原地更新 overrideActions 与 inputMode
                if (normalized.overrideActions.isEmpty()) {
                    existingObj.remove("overrideActions");
                } else {
                    JsonArray actions = new JsonArray();
                    for (String action : normalized.overrideActions) actions.add(action);
                    existingObj.add("overrideActions", actions);
                }
                // Only inputMode and overrideActions change on a match; targets, name, layers and
                // defaults of the stored entry stay as they were.
                writeInputMode(existingObj, type, normalized.inputMode);
                return save(root, modId);
            }
        }

        // No match: a fresh entry without a name is built, and save then runs ensureStateNames,
        // which gives it the next free config#NN.
        JsonObject entry = new JsonObject();
        JsonArray targets = new JsonArray();
        for (String target : normalized.targets) targets.add(target);
        entry.add("targets", targets);
        writeInputMode(entry, type, normalized.inputMode);
        if (normalized.overrideActions != null && !normalized.overrideActions.isEmpty()) {
            JsonArray actions = new JsonArray();
            for (String action : normalized.overrideActions) actions.add(action);
            entry.add("overrideActions", actions);
        }

        // Rebuilding the array puts the new entry first and keeps every older element, non-object
        // ones included, in its original order. Example: [A, B] becomes [new, A, B].
        JsonArray next = new JsonArray();
        next.add(entry);
        for (JsonElement el : arr) next.add(el);
        v.add(type.sectionName(), next);
        return save(root, modId);
    }

    /**
     * 原地编辑状态条目：凭 {@code original} 定位首个匹配条目，改写 targets、inputMode 与 overrideActions。
     * 规范化后 targets 为空则删除该条目。
     */
    public boolean updateStateEntry(String modId, StateType type, StateEntry original,
                                    List<String> rawTargets, List<String> overrideActions) {
        // Keeps the original entry's inputMode when none is passed; a null original yields null
        // here and is then rejected by the full overload.
        return updateStateEntry(modId, type, original, rawTargets, overrideActions,
                original == null ? null : original.inputMode);
    }

    public boolean updateStateEntry(String modId, StateType type, StateEntry original,
                                    List<String> rawTargets, List<String> overrideActions,
                                    VehicleInputMode inputMode) {
        if (modId == null || modId.isBlank() || type == null || original == null || rawTargets == null) return false;
        StateEntry normalized = StateEntry.of(
                type, rawTargets, overrideActions == null ? List.of() : overrideActions, inputMode);
        // Edits require an existing user file; unlike the add operations this never forks, so a
        // mod without a user file returns false.
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        JsonArray arr = stateArray(v, type.sectionName());
        JsonArray next = new JsonArray();
        boolean found = false;
        // The array is rebuilt so that a matched entry can be dropped; only the first match is
        // edited, and later duplicates pass through unchanged.
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) { next.add(el); continue; }
            JsonObject obj = el.getAsJsonObject();
            StateEntry existing = stateEntryOf(type, obj);
            if (!found && sameStateEntry(existing, original)) {
                found = true;
                if (normalized.targets.isEmpty()) continue; // targets 为空 → 整条丢弃
                JsonArray targets = new JsonArray();
                for (String target : normalized.targets) targets.add(target);
                // The entry is matched through original but written from the new request; name,
                // layers and defaults stay in place.
                obj.add("targets", targets);
                writeInputMode(obj, type, normalized.inputMode);
                if (normalized.overrideActions.isEmpty()) obj.remove("overrideActions");
                else {
                    JsonArray actions = new JsonArray();
                    for (String action : normalized.overrideActions) actions.add(action);
                    obj.add("overrideActions", actions);
                }
                next.add(obj);
            } else next.add(el);
        }
        // When nothing matched, no save happens and the file on disk is left as it was.
        if (!found) return false;
        v.add(type.sectionName(), next);
        return save(root, modId);
    }

    /**
     * 从匹配条目中移除一组具体 target；移除后 targets 为空的条目整条删除。
     */
    public boolean removeTargetsFromStateEntry(String modId, StateType type,
                                               StateEntry target, List<String> concreteTargets) {
        JsonObject root = load(modId);
        if (root == null || type == null || target == null || concreteTargets == null) return false;
        // Raw strings are compared: a stored target is removed only when its JSON text exactly
        // equals one of concreteTargets, without normalization.
        Set<String> remove = new HashSet<>(concreteTargets);
        JsonObject v = versionObject(root);
        JsonArray arr = stateArray(v, type.sectionName());
        JsonArray next = new JsonArray();
        boolean changed = false;
        // Unlike updateStateEntry, every matching entry is processed, not just the first.
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) { next.add(el); continue; }
            JsonObject obj = el.getAsJsonObject();
            StateEntry existing = stateEntryOf(type, obj);
            if (!sameStateEntry(existing, target)) { next.add(el); continue; }
            JsonArray targets = obj.getAsJsonArray("targets");
            if (targets == null) { next.add(el); continue; }
            JsonArray kept = new JsonArray();
            for (JsonElement t : targets) {
                if (t != null && t.isJsonPrimitive() && remove.contains(t.getAsString())) {
                    changed = true;
                } else kept.add(t);
            }
            // An entry whose targets were all removed is dropped. Example: targets [a, b] minus
            // {a, b} leaves nothing, so the entry disappears, while minus {a} keeps [b].
            if (kept.isEmpty()) continue;
            obj.add("targets", kept);
            next.add(obj);
        }
        // changed tracks actual removals, so a matching entry holding none of the given targets
        // returns false without writing.
        if (!changed) return false;
        v.add(type.sectionName(), next);
        return save(root, modId);
    }

    public boolean removeTargetFromStateEntry(String modId, StateType type,
                                              StateEntry target, String concreteTarget) {
        // Single-target convenience; List.of throws on a null concreteTarget.
        return removeTargetsFromStateEntry(modId, type, target, List.of(concreteTarget));
    }

    /** 删除条目的 layers、defaults 与 overrideActions，targets 不动。 */
    public boolean resetStateEntry(String modId, StateType type,
                                   StateEntry target) {
        JsonObject root = load(modId);
        if (root == null || type == null || target == null) return false;
        JsonObject v = versionObject(root);
        JsonArray arr = stateArray(v, type.sectionName());
        // Only the first matching entry is reset; its name and inputMode are kept along with
        // targets.
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            StateEntry existing = stateEntryOf(type, obj);
            if (sameStateEntry(existing, target)) {
                obj.remove("layers");
                obj.remove("defaults");
                obj.remove("overrideActions");
                return save(root, modId);
            }
        }
        // No matching entry: false without writing.
        return false;
    }

    /** 删除首个匹配的整条状态条目。 */
    public boolean removeStateEntry(String modId, StateType type, StateEntry target) {
        JsonObject root = load(modId);
        if (root == null || type == null || target == null) return false;
        JsonObject v = versionObject(root);
        JsonArray arr = stateArray(v, type.sectionName());
        JsonArray next = new JsonArray();
        boolean removed = false;
        for (JsonElement el : arr) {
            // Non-object elements map to null, which never matches, so they are always copied
            // through.
            StateEntry existing = el != null && el.isJsonObject() ? stateEntryOf(type, el.getAsJsonObject()) : null;
            // Only the first match is removed; duplicates after it stay.
            if (!removed && sameStateEntry(existing, target)) { removed = true; continue; }
            next.add(el);
        }
        if (!removed) return false;
        v.add(type.sectionName(), next);
        return save(root, modId);
    }

    /**
     * 在条目的 {@code layers[layer][action]} 写入 value；找不到条目时返回 false。
     */
    public boolean setStateBinding(String modId, StateType type, StateEntry target,
                                   String layer, String action, String value) {
        // If the user file is missing, the forked or skeleton root is searched, and a successful
        // write creates the file from that root.
        JsonObject root = ensureUserFile(modId);
        JsonObject entry = findStateEntry(root, type, target);
        if (entry == null) return false;
        // objectOrNew attaches missing or non-object layers and layer objects in place, so the new
        // value is reachable from root even before the explicit re-adds below.
        JsonObject layers = objectOrNew(entry, "layers");
        JsonObject values = objectOrNew(layers, layer);
        values.addProperty(action, value);
        layers.add(layer, values);
        entry.add("layers", layers);
        return save(root, modId);
    }

    /** 删除 {@code layers[layer][action]}；变空的层与 layers 一并移除。 */
    public boolean clearStateBinding(String modId, StateType type, StateEntry target,
                                     String layer, String action) {
        JsonObject root = load(modId);
        // load may return null; findStateEntry returns null for a null root, so a missing file
        // yields false.
        JsonObject entry = findStateEntry(root, type, target);
        if (entry == null) return false;
        JsonObject layers = objectOrNew(entry, "layers");
        JsonObject values = objectOrNew(layers, layer);
        // Gson's remove returns the removed element, so null means the action had no binding;
        // returning here skips the save, and any empty objects objectOrNew attached stay in memory
        // only.
        if (values.remove(action) == null) return false;
        // Empty containers are pruned bottom-up: a layer with no actions left is removed, then
        // layers itself if no layer remains. Example: layers {base:{jump:"x"}} minus jump leaves
        // no layers key.
        if (values.size() == 0) layers.remove(layer);
        if (layers.size() == 0) entry.remove("layers");
        else entry.add("layers", layers);
        return save(root, modId);
    }

    /** 跨全部层删除指定 action 的覆盖，不动 defaults。 */
    public boolean resetStateAction(String modId, StateType type, StateEntry target,
                                    String action) {
        JsonObject root = load(modId);
        JsonObject entry = findStateEntry(root, type, target);
        if (entry == null) return false;
        JsonObject layers = objectOrNew(entry, "layers");
        boolean changed = false;
        // Iterates over a copy of the key set; the body changes the inner layer objects, not the
        // layers map, and layers left empty are kept.
        for (String layer : new ArrayList<>(layers.keySet())) {
            JsonElement el = layers.get(layer);
            if (el != null && el.isJsonObject() && el.getAsJsonObject().remove(action) != null) changed = true;
        }
        if (!changed) return false;
        entry.add("layers", layers);
        return save(root, modId);
    }

    /** 删除条目的全部 layers 覆盖。 */
    public boolean resetStateOverrides(String modId, StateType type, StateEntry target) {
        JsonObject root = load(modId);
        JsonObject entry = findStateEntry(root, type, target);
        // Saves only when a layers key was actually present; defaults and overrideActions are
        // untouched.
        if (entry != null && entry.remove("layers") != null) return save(root, modId);
        return false;
    }

    /** 状态条目在 {@code <section>} 数组；缺字段/非数组时就地建空数组。 */
    private JsonArray stateArray(JsonObject version, String section) {
        // Unlike mapObject, a missing or non-array section is attached at once, so in-place edits
        // of the returned array already reach version.
        if (version.has(section) && version.get(section).isJsonArray()) {
            return version.getAsJsonArray(section);
        }
        JsonArray arr = new JsonArray();
        version.add(section, arr);
        return arr;
    }

    /**
     * 从 JSON 条目重建用于匹配的 {@link StateEntry}（规范化后的 targets、name、inputMode），
     * 不含 layers/defaults；没有有效 target 时返回 null。
     */
    private static StateEntry stateEntryOf(StateType type, JsonObject obj) {
        // Entries without a targets array, or whose targets all fail normalization, give null and
        // so never match any request.
        if (obj.has("targets") && obj.get("targets").isJsonArray()) {
            List<String> targets = new ArrayList<>();
            for (JsonElement te : obj.getAsJsonArray("targets")) {
                if (te != null && te.isJsonPrimitive()) {
                    // Non-primitive targets are skipped, and a null from normalize drops the
                    // value.
                    String n = StateTarget.normalize(type, te.getAsString());
                    if (n != null) targets.add(n);
                }
            }
            if (targets.isEmpty()) return null;
            String name = obj.has("name") && obj.get("name").isJsonPrimitive()
                    ? obj.get("name").getAsString() : null;
            // For DRIVING an absent or unparsable inputMode falls back to EIGHT_WAY; other types
            // always carry null.
            VehicleInputMode inputMode = type == StateType.DRIVING ? VehicleInputMode.EIGHT_WAY : null;
            if (type == StateType.DRIVING && obj.has("inputMode") && obj.get("inputMode").isJsonPrimitive()) {
                VehicleInputMode parsed = VehicleInputMode.parse(obj.get("inputMode").getAsString());
                if (parsed != null) inputMode = parsed;
            }
            // layers, defaults and override actions are left empty because this object serves only
            // for sameStateEntry comparisons.
            return new StateEntry(type, name, targets, List.of(),
                    Map.of(), Map.of(), inputMode);
        }
        return null;
    }

    /** 仅 DRIVING 条目写 inputMode，缺省为 EIGHT_WAY。 */
    private static void writeInputMode(JsonObject entry, StateType type, VehicleInputMode inputMode) {
        if (type != StateType.DRIVING) return;
        // Stores the enum constant's name(), such as EIGHT_WAY; a null mode is written as
        // EIGHT_WAY.
        entry.addProperty("inputMode", (inputMode == null
                ? VehicleInputMode.EIGHT_WAY : inputMode).name());
    }

    /** 两条目都有 name 时按 name 比较，否则按 key() 比较；任一为 null 则不相同。 */
    private static boolean sameStateEntry(StateEntry a, StateEntry b) {
        if (a == null || b == null) return false;
        // A named entry compared with an unnamed one falls through to key(), so a request without
        // a name can still match a stored named entry.
        if (a.name != null && b.name != null) return a.name.equals(b.name);
        return a.key().equals(b.key());
    }

    /** 找 root 中匹配 target 的条目 JsonObject 引用（原地改它即写回 root）。 */
    private JsonObject findStateEntry(JsonObject root, StateType type, StateEntry target) {
        // Returns the live element inside root, so callers change it and then save root; no array
        // is created when the section is missing.
        if (root == null || type == null || target == null) return null;
        JsonObject v = versionObject(root);
        if (!v.has(type.sectionName()) || !v.get(type.sectionName()).isJsonArray()) return null;
        for (JsonElement el : v.getAsJsonArray(type.sectionName())) {
            if (el == null || !el.isJsonObject()) continue;
            StateEntry e = stateEntryOf(type, el.getAsJsonObject());
            if (sameStateEntry(e, target)) return el.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject objectOrNew(JsonObject parent, String key) {
        // A missing or non-object value is replaced by a new empty object attached to parent, so
        // the result is always reachable from parent.
        if (parent.has(key) && parent.get(key).isJsonObject()) return parent.getAsJsonObject(key);
        JsonObject obj = new JsonObject();
        parent.add(key, obj);
        return obj;
    }

    /**
     * Requires an existing user file; a missing file or an absent key returns false without
     * writing.
     */
    public boolean removeOverlayKeys(String modId, String key) {
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        JsonObject sec = mapObject(v, "overlayKeys");
        if (sec.remove(key) == null) return false;
        v.add("overlayKeys", sec);
        return save(root, modId);
    }

    /** 为每个尚未登记的键在 {@code screenKeys} 下挂空条目。 */
    public boolean addScreenKeys(String modId, List<String> keys) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        JsonObject sec = mapObject(v, "screenKeys");
        // Forks or creates the user file when absent, like the other add methods, and leaves
        // existing keys untouched.
        for (String k : keys) if (!sec.has(k)) sec.add(k, new JsonObject());
        v.add("screenKeys", sec);
        return save(root, modId);
    }

    /** 从 {@code screenKeys} 移除一项。 */
    public boolean removeScreenKeys(String modId, String key) {
        // With no screenKeys object, mapObject's unattached fallback has no key, so remove returns
        // null and the method returns false.
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        JsonObject sec = mapObject(v, "screenKeys");
        if (sec.remove(key) == null) return false;
        v.add("screenKeys", sec);
        return save(root, modId);
    }

    /**
     * 给某个键指定接收通道集合：先从所有分区删掉旧的 {@code channels}，再写入到该键首次出现的分区。
     * 不在任何分区的键写入 {@code inGameKeys}。
     */
    public boolean setChannels(String modId, String keyName, EnumSet<DispatchChannel> channels) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        String target = null;
        // SECTIONS order picks the target, inGameKeys before screenKeys before overlayKeys, while
        // channels are stripped from every section holding the key. Example: a key in screenKeys
        // and overlayKeys loses channels in both and is written to screenKeys.
        for (String sec : SECTIONS) {
            JsonElement el = v.get(sec);
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            JsonElement ke = obj.get(keyName);
            if (ke != null) {
                if (target == null) target = sec;
                if (ke.isJsonObject() && ke.getAsJsonObject().has("channels")) {
                    ke.getAsJsonObject().remove("channels");
                }
            }
        }
        if (target == null) target = SECTIONS[0];
        JsonObject secObj = mapObject(v, target);
        // A key whose value is not an object gets a new object holding only channels.
        JsonObject entry = secObj.has(keyName) && secObj.get(keyName).isJsonObject()
                ? secObj.getAsJsonObject(keyName) : new JsonObject();
        JsonArray arr = new JsonArray();
        // EnumSet iterates in DispatchChannel declaration order, so the array order is stable; an
        // empty set writes an empty channels array rather than removing the field.
        for (DispatchChannel c : channels) arr.add(c.jsonValue());
        entry.add("channels", arr);
        secObj.add(keyName, entry);
        v.add(target, secObj);
        return save(root, modId);
    }

    /** 从全部分区删除该键的 {@code channels}。 */
    public boolean removeChannels(String modId, String keyName) {
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        boolean removed = false;
        for (String sec : SECTIONS) {
            JsonElement el = v.get(sec);
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            JsonElement ke = obj.get(keyName);
            // Only object entries that actually hold channels count; when none did, the method
            // returns false and writes nothing.
            if (ke != null && ke.isJsonObject() && ke.getAsJsonObject().has("channels")) {
                ke.getAsJsonObject().remove("channels");
                removed = true;
            }
        }
        if (!removed) return false;
        return save(root, modId);
    }

    /** 把动作加进 {@code userActions}（幂等：已有同 keyName 条目则不重复）。 */
    public boolean addUserAction(String modId, String keyName, List<String> layers) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        JsonElement existing = v.get("userActions");
        // A missing or non-array userActions is replaced by a fresh array, which is attached only
        // when a new entry is appended.
        JsonArray arr = (existing != null && existing.isJsonArray()) ? existing.getAsJsonArray() : new JsonArray();
        for (JsonElement e : arr) {
            // Already present: returns true without saving, so this call does not create the user
            // file even if it did not exist.
            if (e.isJsonObject() && keyNameMatches(e.getAsJsonObject(), keyName)) return true;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("keyName", keyName);
        JsonArray layerArr = new JsonArray();
        for (String l : layers) layerArr.add(l);
        entry.add("layers", layerArr);
        arr.add(entry);
        v.add("userActions", arr);
        return save(root, modId);
    }

    /** 从 {@code userActions} 移除该 keyName 的全部条目。 */
    public boolean removeUserAction(String modId, String keyName) {
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        JsonElement existing = v.get("userActions");
        if (existing == null || !existing.isJsonArray()) return false;
        JsonArray arr = existing.getAsJsonArray();
        boolean removed = false;
        // Walking backwards keeps indices valid while removing, so adjacent duplicates are all
        // caught.
        for (int i = arr.size() - 1; i >= 0; i--) {
            JsonElement e = arr.get(i);
            if (e.isJsonObject() && keyNameMatches(e.getAsJsonObject(), keyName)) {
                arr.remove(i);
                removed = true;
            }
        }
        if (!removed) return false;
        return save(root, modId);
    }

    /**
     * 用 {@code entry} 整体替换 {@code screen} / {@code overlay} 中该键的条目。
     */
    public boolean saveScreenEntry(String modId, String key, ModCompatConfig.ScreenEntry entry, boolean screenTab) {
        JsonObject root = ensureUserFile(modId);
        JsonObject v = versionObject(root);
        String section = screenTab ? "screen" : "overlay";
        JsonObject map = mapObject(v, section);
        // The stored value is rebuilt entirely from entry, replacing any fields of the old value
        // that screenEntryToJson does not emit.
        JsonObject se = ModCompatConfig.screenEntryToJson(entry);
        map.add(key, se);   // 即使空也保留条目
        v.add(section, map);
        return save(root, modId);
    }

    /** 从 {@code screen} 或 {@code overlay} 移除该条目。 */
    public boolean removeScreenKey(String modId, String key, boolean screenTab) {
        JsonObject root = load(modId);
        if (root == null) return false;
        JsonObject v = versionObject(root);
        String section = screenTab ? "screen" : "overlay";
        JsonElement mapEl = v.get(section);
        if (mapEl == null || !mapEl.isJsonObject()) return false;
        JsonObject map = mapEl.getAsJsonObject();
        // Unlike removeUserKey, a missing file, section or key yields false.
        if (map.remove(key) == null) return false;
        v.add(section, map);
        return save(root, modId);
    }

    /**
     * 从 {@code screen}、{@code overlay} 与三类按键分区删除该键。user 文件不存在或没有改动时返回 true。
     */
    public boolean removeUserKey(String modId, String key) {
        JsonObject root = load(modId);
        // No user file means nothing to remove, which counts as success.
        if (root == null) return true;
        JsonObject v = versionObject(root);
        boolean touched = false;
        // The key is removed from the screen and overlay maps and from all three key sections;
        // touched records whether any removal happened.
        for (String mapSection : List.of("screen", "overlay")) {
            JsonElement el = v.get(mapSection);
            if (el == null || !el.isJsonObject()) continue;
            JsonObject map = el.getAsJsonObject();
            if (map.remove(key) != null) touched = true;
        }
        for (String sec : SECTIONS) {
            JsonElement el = v.get(sec);
            if (el == null || !el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (obj.remove(key) != null) touched = true;
        }
        // No removal: true without writing.
        if (!touched) return true;
        return save(root, modId);
    }

    /** 清掉 {@code screen} / {@code overlay} 两个映射。 */
    public boolean clearAdaptations(String modId) {
        JsonObject root = load(modId);
        // A missing file counts as already cleared and returns true without writing; absent maps
        // are handled the same way just below.
        if (root == null) return true;
        JsonObject v = versionObject(root);
        if (!v.has("screen") && !v.has("overlay")) return true;
        // Both maps are removed outright rather than emptied, so the sections vanish from the
        // saved file.
        v.remove("screen");
        v.remove("overlay");
        return save(root, modId);
    }
    // ===== IO =====

    private static JsonObject mapObject(JsonObject version, String section) {
        // Returns the live object when present, otherwise a new object that is not attached to
        // version, which is why callers re-add the result with v.add.
        JsonElement el = version.get(section);
        return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : new JsonObject();
    }

    private static boolean keyNameMatches(JsonObject entry, String keyName) {
        JsonElement keyEl = entry.get("keyName");
        // A missing or non-primitive keyName never matches; keyName must be non-null because
        // equals is called on it.
        return keyEl != null && keyEl.isJsonPrimitive() && keyName.equals(keyEl.getAsString());
    }

    /** 删除该模组的 user 文件，下次 ensureUserFile 会重新 fork；失败只记日志。 */
    public void removeUserFile(String modId) {
        try {
            // deleteIfExists makes a missing file a no-op; other IO failures are logged and
            // swallowed, so callers get no failure signal.
            java.nio.file.Files.deleteIfExists(userFile(modId));
        } catch (Exception e) {
            com.peldeto.controlflex.util.ControlFlexLogger.logWarning("[CompatWriter] removeUserFile failed for " + modId + ": " + e.getMessage());
        }
    }

    /**
     * 读该模组的 user 文件根对象；文件不存在或读取失败返回 null。
     */
    private JsonObject load(String modId) {
        Path file = userFile(modId);
        // Missing files return null quietly; only read or parse failures are logged.
        if (!Files.isRegularFile(file)) return null;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A file whose top level is not an object throws from getAsJsonObject and is reported
            // like a read failure.
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[CompatWriter] Failed to read " + file.toAbsolutePath() + ": " + e.getMessage());
            return null;
        }
    }

    /** 读或建该模组的 user 文件根对象，仅供写入路径：已存在则读取，否则 fork 有效配置，再没有则建空骨架。 */
    private JsonObject ensureUserFile(String modId) {
        // The returned root lives only in memory; the file appears on the first save.
        JsonObject existing = load(modId);
        if (existing != null) return existing;
        JsonObject forked = forkEffectiveConfig(modId);
        return forked != null ? forked : createSkeleton(modId);
    }

    /**
     * 取 {@link #forkSource} 的结果作为 user 文件起步件并写入 {@code mod_id}；
     * 无 forkSource、出错或没有 mod_versions 对象时返回 null。
     */
    private JsonObject forkEffectiveConfig(String modId) {
        if (forkSource == null) return null;
        JsonObject root;
        try {
            // Any exception from the supplier is absorbed so the write proceeds on a skeleton.
            root = forkSource.apply(modId);
        } catch (Exception e) {
            // 出错时回落空骨架，不阻断写入
            ControlFlexLogger.logWarning(
                    "[CompatWriter] fork failed for " + modId + ", falling back to empty skeleton: " + e.getMessage());
            return null;
        }
        // A fork without any object in mod_versions is discarded and the skeleton is used instead.
        if (root == null || !hasVersionObject(root)) return null;
        // mod_id is overwritten with the requested id so the forked copy names the mod it is
        // stored for.
        root.addProperty("mod_id", modId);
        return root;
    }

    private static boolean hasVersionObject(JsonObject root) {
        JsonElement versions = root.get("mod_versions");
        // A non-empty array is required, and the check succeeds as soon as any element is an
        // object.
        if (versions == null || !versions.isJsonArray() || versions.getAsJsonArray().isEmpty()) return false;
        for (JsonElement e : versions.getAsJsonArray()) if (e != null && e.isJsonObject()) return true;
        return false;
    }

    /**
     * 从 {@link ModCompatManager} 给出的有效配置文件读取该模组根对象；缺件或读取失败返回 null。
     */
    static JsonObject readEffectiveCompatRoot(String modId) {
        ModCompatManager manager = ModCompatManager.getInstance();
        if (manager == null) return null;
        // The manager's path is joined onto the game directory, so it is treated as relative to
        // it.
        String relPath = manager.getEffectiveConfigFile(modId);
        if (relPath == null || relPath.isBlank()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameDirectory == null) return null;
        Path file = Path.of(mc.gameDirectory.getAbsolutePath(), relPath);
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A parse result that is not an object, such as a top-level array, yields null rather
            // than an exception.
            return (parsed != null && parsed.isJsonObject()) ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[CompatWriter] cannot fork " + relPath + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * One version object with empty key maps, an empty userActions array and empty screen and
     * overlay maps, so each key and screen writer finds its container.
     */
    private JsonObject createSkeleton(String modId) {
        JsonObject root = new JsonObject();
        root.addProperty("mod_id", modId);
        JsonObject v = new JsonObject();
        v.addProperty("version", "");
        v.add("inGameKeys", new JsonObject());
        v.add("screenKeys", new JsonObject());
        v.add("overlayKeys", new JsonObject());
        v.add("userActions", new JsonArray());
        v.add("screen", new JsonObject());
        v.add("overlay", new JsonObject());
        JsonArray versions = new JsonArray();
        versions.add(v);
        root.add("mod_versions", versions);
        return root;
    }

    private static JsonObject versionObject(JsonObject root) {
        JsonElement versions = root.get("mod_versions");
        // Throws IllegalStateException when mod_versions is missing, not an array or empty; save
        // and ensureUserStateNames catch it, while public methods that call it directly let it
        // propagate.
        if (versions == null || !versions.isJsonArray() || versions.getAsJsonArray().isEmpty()) {
            throw new IllegalStateException("compat file has no mod_versions entry");
        }
        return versions.getAsJsonArray().get(0).getAsJsonObject();
    }

    /**
     * 扫描 user 目录下的 {@code .json} 文件（跳过以点开头的），为状态条目补齐名称，有改动的文件写回。
     */
    public void ensureUserStateNames() {
        // A missing directory means there are no user files yet, so there is nothing to name.
        if (!Files.isDirectory(userDir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.list(userDir)) {
            // Sorted so files are processed in a stable path order; the .json suffix filter also
            // excludes leftover .json.tmp files from save and writeRoot.
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted()
                    .toList();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[CompatWriter] cannot scan user state names: " + e.getMessage());
            return;
        }
        for (Path file : files) {
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Each file is handled on its own: a parse failure is logged and skipped without
                // stopping the remaining files.
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                ControlFlexLogger.logWarning("[CompatWriter] cannot read " + file.getFileName()
                        + " for state names: " + e.getMessage());
                continue;
            }
            final boolean changed;
            try {
                changed = ensureStateNames(versionObject(root));
            } catch (Exception e) {
                ControlFlexLogger.logWarning("[CompatWriter] state name scan failed for "
                        + file.getFileName() + ": " + e.getMessage());
                continue;
            }
            // Only files whose names actually changed are rewritten.
            if (changed) writeRoot(file, root);
        }
    }

    /** 删除遗留的 {@code id} 字段，并给缺名、名称无效或重名的条目分配新的 {@code config#NN}。 */
    private boolean ensureStateNames(JsonObject version) {
        boolean changed = false;
        // Each state section is numbered separately, so config#01 may appear once per section.
        for (StateType type : StateType.values()) {
            if (!version.has(type.sectionName()) || !version.get(type.sectionName()).isJsonArray()) continue;
            JsonArray arr = version.getAsJsonArray(type.sectionName());
            List<JsonObject> entries = new ArrayList<>();
            Set<String> reserved = new HashSet<>();
            for (JsonElement el : arr) {
                if (el == null || !el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                // 遗留的 id 字段直接删除
                if (obj.remove("id") != null) changed = true;
                // Entries lacking a targets array keep whatever name they have and neither reserve
                // nor receive a number.
                if (!obj.has("targets") || !obj.get("targets").isJsonArray()) continue;
                entries.add(obj);
                String name = stateNameOf(obj);
                // The first pass reserves every valid name, so new numbers never collide with a
                // name held by a later entry.
                if (isValidStateName(name)) reserved.add(name);
            }

            Set<String> seen = new HashSet<>();
            for (JsonObject obj : entries) {
                String name = stateNameOf(obj);
                // Second pass: the first holder of a valid name keeps it, and later duplicates and
                // invalid names get fresh numbers. Example: names [config#01, config#01, none]
                // become [config#01, config#02, config#03].
                if (isValidStateName(name) && seen.add(name)) continue;
                name = nextStateName(reserved);
                reserved.add(name);
                seen.add(name);
                obj.addProperty("name", name);
                changed = true;
            }
        }
        return changed;
    }

    private static String stateNameOf(JsonObject obj) {
        return obj.has("name") && obj.get("name").isJsonPrimitive() ? obj.get("name").getAsString() : null;
    }

    private static boolean isValidStateName(String name) {
        // Valid means config# followed by at least two digits, e.g. config#07 or config#123, but
        // not config#7.
        return name != null && name.matches("config#\\d{2,}");
    }

    private static String nextStateName(Set<String> reserved) {
        int max = 0;
        for (String name : reserved) {
            if (name == null || !name.startsWith("config#")) continue;
            try {
                // Numbers too large for an int fail parsing and are ignored.
                max = Math.max(max, Integer.parseInt(name.substring("config#".length())));
            } catch (NumberFormatException ignored) {
                // 无法解析的编号不参与计算
            }
        }
        // Starts one above the highest reserved number, so {config#03, config#10} yields
        // config#11; the loop steps past any candidate already reserved.
        int i = max + 1;
        while (true) {
            // Locale.ROOT keeps ASCII digits; %02d pads to two digits but allows more, which
            // matches isValidStateName.
            String name = "config#" + String.format(Locale.ROOT, "%02d", i);
            if (!reserved.contains(name)) return name;
            i++;
        }
    }

    /**
     * Used by ensureUserStateNames for scanned files; unlike save it does not rerun name numbering
     * and reports failure only through the log.
     */
    private void writeRoot(Path file, JsonObject root) {
        try {
            Files.createDirectories(userDir);
            // The temporary file sits beside the target so the atomic move stays on one
            // filesystem.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                PRETTY.toJson(root, w);
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[CompatWriter] name write failed for " + file.getFileName()
                    + ": " + e.getMessage());
        }
    }

    /**
     * Names are numbered before writing, so unnamed new state entries receive config#NN names on
     * their first save.
     */
    private boolean save(JsonObject root, String modId) {
        try {
            ensureStateNames(versionObject(root));
            Files.createDirectories(userDir);
            Path file = userFile(modId);
            // A failure between write and move leaves the previous user file intact, and the .tmp
            // suffix keeps the leftover out of ensureUserStateNames' scan.
            Path tmp = userDir.resolve(modId + ".json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                PRETTY.toJson(root, w);
            }
            // ATOMIC_MOVE with REPLACE_EXISTING swaps the file in one step; on a filesystem
            // without atomic moves this throws and the method returns false.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[CompatWriter] save failed for " + modId + ": " + e.getMessage());
            return false;
        }
    }
}
