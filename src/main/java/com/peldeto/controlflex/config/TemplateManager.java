/*
 * Keeps the controlflex folder under the game directory in step with the running game. The client
 * settings file is held in memory as one JSON object: setters change only memory and set a dirty
 * flag, and a flush writes the whole object. Built-in template files are copied out of the jar
 * into templates/. User profiles in profiles/ are created from the template of the same name and
 * filled with built-in action keys. Call initialize first; later profile switches and resets write
 * the profile file, then reload the given BindingRegistry from it.
 */
package com.peldeto.controlflex.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.LayerOverrideProfileReconciler;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * 模板管理器：管理 {@code templates/} 中的内置模板、{@code profiles/} 中的用户档案，
 * 以及 cfx-client.json 客户端配置。
 */
public class TemplateManager {

    private static final String CONFIG_DIR_NAME = "controlflex";
    private static final String TEMPLATES_DIR = "templates";
    private static final String PROFILES_DIR = "profiles";
    private static final String CLIENT_CONFIG_FILE = "cfx-client.json";
    /**
     * Has no leading slash; extractTemplates adds "/" so the class-relative resource lookup
     * resolves from the jar root.
     */
    private static final String TEMPLATE_RESOURCE_PREFIX = "controlflex/templates/";
    private static final String BUILTIN_KEYS_RESOURCE = "/controlflex/built_in/mapping_keys.json";

    // 当前激活的档案名
    private String currentProfileName;
    /**
     * Rebuilt by scanTemplates and patched entry by entry in refreshTemplateInfo; callers only get
     * a read-only view of it.
     */
    private final List<TemplateInfo> availableTemplates = new ArrayList<>();
    /**
     * Null until loadClientConfig runs inside initialize. The root-level saveClientConfigField
     * overloads use it without a null check, so they need initialize to have run first.
     */
    private JsonObject clientConfig;
    /**
     * Set by every in-memory change and cleared by saveClientConfig and loadClientConfig;
     * flushClientConfigIfDirty uses it to skip writes when nothing has changed.
     */
    private boolean clientConfigDirty;
    /**
     * Filled from the bundled mapping_keys resource, in resource order;
     * ensureProfileHasBuiltInKeys adds any of these values that a profile is missing.
     */
    private final Map<String, Map<String, String>> builtInKeys = new LinkedHashMap<>(); // section -> {actionId: keyName}

    public TemplateManager() {}

    // ========== Initialization ==========

    public void initialize() {
        loadClientConfig();
        ensureControlsScreenIconDefaults();
        ensureTipsDefaults();

        File configDir = getConfigDir();
        File templatesDir = new File(configDir, TEMPLATES_DIR);
        File profilesDir = new File(configDir, PROFILES_DIR);
        templatesDir.mkdirs();
        // Both folders must exist before extraction writes into templates/; every built-in
        // template file there is rewritten from the jar on each initialize, while profiles/ is
        // never touched here.
        profilesDir.mkdirs();

        // Extract template defaults from JAR
        extractTemplates(templatesDir);

        // Must come before ensureProfileHasBuiltInKeys below; with an empty map the padding step
        // adds nothing.
        loadBuiltInKeys();

        // 读取当前档案名，缺失时回退到 recommend
        currentProfileName = getClientConfigString("profile", "recommend");
        // The default covers a missing key or a value that cannot be read as a string; this check
        // also covers a stored empty string.
        if (currentProfileName == null || currentProfileName.isEmpty()) {
            currentProfileName = "recommend";
        }
        // Written back so the key is always present; this only marks the config dirty, and the
        // flush at the end of initialize saves it.
        saveClientConfigField("profile", currentProfileName);

        // 当前档案不存在时从模板创建
        ensureProfileExists(currentProfileName);

        // 为该档案补齐内置键
        ensureProfileHasBuiltInKeys(currentProfileName);

        // Runs after the profile was possibly created, so the current template's entry reports its
        // profile file.
        scanTemplates();
        ControlFlexLogger.logInfo("TemplateManager initialized: current=" + currentProfileName + ", available=" + availableTemplates.size() + ", builtInKeys=" + countBuiltInKeys());

        // A single write that covers the profile field and any defaults added above.
        flushClientConfigIfDirty();
    }

    // ========== Client Config ==========

    public void saveClientConfig() {
        // Writes the whole in-memory object. saveJsonToFile logs and swallows write errors, so the
        // dirty flag is cleared even when the write failed.
        File file = new File(getConfigDir(), CLIENT_CONFIG_FILE);
        saveJsonToFile(clientConfig, file);
        clientConfigDirty = false;
    }

    public void flushClientConfigIfDirty() {
        if (clientConfigDirty) {
            saveClientConfig();
        }
    }

    /**
     * Like every overload below, this changes memory only; nothing reaches disk until
     * flushClientConfigIfDirty or saveClientConfig.
     */
    public void saveClientConfigField(String key, boolean value) {
        clientConfig.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String key, String value) {
        clientConfig.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String key, int value) {
        clientConfig.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String key, float value) {
        clientConfig.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String section, String key, boolean value) {
        // Creates the section if it is absent, and replaces a non-object value stored under that
        // name with an empty object.
        JsonObject sec = getOrCreateClientConfigSection(section);
        sec.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String section, String key, float value) {
        JsonObject sec = getOrCreateClientConfigSection(section);
        sec.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String section, String key, int value) {
        JsonObject sec = getOrCreateClientConfigSection(section);
        sec.addProperty(key, value);
        clientConfigDirty = true;
    }

    public void saveClientConfigField(String section, String key, String value) {
        JsonObject sec = getOrCreateClientConfigSection(section);
        sec.addProperty(key, value);
        clientConfigDirty = true;
    }

    /**
     * A missing section, a missing key or a value Gson cannot convert gives the default; for
     * example a stored "abc" throws on getAsInt and returns defaultValue.
     */
    public int getClientConfigInt(String section, String key, int defaultValue) {
        JsonObject sec = getClientConfigSection(section);
        if (sec != null && sec.has(key)) {
            try { return sec.get(key).getAsInt(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    /**
     * A numeric value is returned as its text, so a stored 5 reads as "5".
     */
    public String getClientConfigString(String section, String key, String defaultValue) {
        JsonObject sec = getClientConfigSection(section);
        if (sec != null && sec.has(key)) {
            try { return sec.get(key).getAsString(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    /** 将字符串列表写入根级数组字段。 */
    public void setClientConfigArray(String key, List<String> values) {
        // Creates the root object if needed and replaces whatever value the key held before.
        if (clientConfig == null) clientConfig = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String v : values) arr.add(v);
        clientConfig.add(key, arr);
        clientConfigDirty = true;
    }

    /**
     * Returns a new list, or the immutable empty list when the key is missing or is not an array;
     * non-string items are dropped, so ["a",1,"b"] gives [a, b].
     */
    public List<String> getClientConfigStringList(String key) {
        if (clientConfig == null || !clientConfig.has(key) || !clientConfig.get(key).isJsonArray()) {
            return Collections.emptyList();
        }
        try {
            JsonArray arr = clientConfig.getAsJsonArray(key);
            List<String> out = new ArrayList<>(arr.size());
            for (com.google.gson.JsonElement el : arr) {
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                    out.add(el.getAsString());
                }
            }
            return out;
        } catch (Exception e) {
            // A read error is logged and treated as an empty list, never thrown to the caller.
            ControlFlexLogger.logWarning("[TemplateManager] Failed to read client config array '" + key + "': " + e.getMessage());
            return Collections.emptyList();
        }
    }

    public boolean getClientConfigBoolean(String section, String key, boolean defaultValue) {
        JsonObject sec = getClientConfigSection(section);
        if (sec != null && sec.has(key)) {
            try { return sec.get(key).getAsBoolean(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    /**
     * Only presence is checked; the value's type is not looked at.
     */
    public boolean hasClientConfigField(String section, String key) {
        JsonObject sec = getClientConfigSection(section);
        return sec != null && sec.has(key);
    }

    /**
     * 删除分区中的配置字段（若存在）。
     */
    public void removeClientConfigField(String section, String key) {
        // Does nothing when the section or key is missing, and marks the config dirty only when a
        // field was actually removed.
        JsonObject sec = getClientConfigSection(section);
        if (sec != null && key != null && sec.has(key)) {
            sec.remove(key);
            clientConfigDirty = true;
        }
    }

    /**
     * Reads a root-level key instead of a field inside a section; falls back to the default in the
     * same cases as the section getters.
     */
    public float getClientConfigFloat(String key, float defaultValue) {
        if (clientConfig != null && clientConfig.has(key)) {
            try { return clientConfig.get(key).getAsFloat(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    public float getClientConfigFloat(String section, String key, float defaultValue) {
        JsonObject sec = getClientConfigSection(section);
        if (sec != null && sec.has(key)) {
            try { return sec.get(key).getAsFloat(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    /**
     * Returns null rather than creating the section, so reads never add sections to the config.
     */
    private JsonObject getClientConfigSection(String section) {
        if (clientConfig != null && clientConfig.has(section) && clientConfig.get(section).isJsonObject()) {
            return clientConfig.getAsJsonObject(section);
        }
        return null;
    }

    /**
     * Used by the writers and the default fillers; a non-object value stored under the section
     * name is replaced.
     */
    private JsonObject getOrCreateClientConfigSection(String section) {
        if (clientConfig == null) clientConfig = new JsonObject();
        if (!clientConfig.has(section) || !clientConfig.get(section).isJsonObject()) {
            clientConfig.add(section, new JsonObject());
        }
        return clientConfig.getAsJsonObject(section);
    }

    /**
     * Root-level counterpart of the section boolean getter; a missing root object or key gives the
     * default.
     */
    public boolean getClientConfigBoolean(String key, boolean defaultValue) {
        if (clientConfig != null && clientConfig.has(key)) {
            try { return clientConfig.get(key).getAsBoolean(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    public String getClientConfigString(String key, String defaultValue) {
        if (clientConfig != null && clientConfig.has(key)) {
            try { return clientConfig.get(key).getAsString(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    public int getClientConfigInt(String key, int defaultValue) {
        if (clientConfig != null && clientConfig.has(key)) {
            try { return clientConfig.get(key).getAsInt(); } catch (Exception e) { return defaultValue; }
        }
        return defaultValue;
    }

    // --- 容器 Slot Nav 配置 ---

    public int getContainerSlotNavInitialDelay() { return getClientConfigInt("containerSlotNav", "initialDelay", 10); }
    /**
     * These read the containerSlotNav section and fall back to 10, 2 and 16, and to enabled, when
     * the section or key is missing or cannot be read.
     */
    public int getContainerSlotNavRepeatDelay() { return getClientConfigInt("containerSlotNav", "repeatDelay", 2); }
    public int getContainerSlotNavMinSnapDistance() { return getClientConfigInt("containerSlotNav", "minSnapDistance", 16); }
    public boolean isContainerSlotNavEnabled() { return getClientConfigBoolean("containerSlotNav", "enable", true); }

    // ========== Template Discovery ==========

    public List<TemplateInfo> getAvailableTemplates() {
        // A read-only view of the live list, so it reflects later scans and refreshes.
        return Collections.unmodifiableList(availableTemplates);
    }

    public String getCurrentProfileName() {
        return currentProfileName;
    }

    /**
     * Returns null when the current profile has no template file, because only files in templates/
     * are scanned into the list.
     */
    public TemplateInfo getCurrentTemplateInfo() {
        for (TemplateInfo info : availableTemplates) {
            if (info.getName().equals(currentProfileName)) {
                return info;
            }
        }
        return null;
    }

    // ========== Profile Switching ==========

    /**
     * 切换激活档案：先保存当前绑定，释放虚拟键盘按键，再加载目标档案。
     */
    public void switchProfile(String templateName, com.peldeto.controlflex.binding.BindingRegistry registry) {
        // Switching to the profile already active is a full no-op: nothing is saved or reloaded.
        if (templateName.equals(currentProfileName)) return;

        // 保存当前绑定
        saveCurrentProfile(registry);

        // 释放所有虚拟键盘按键
        com.peldeto.controlflex.binding.VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        // Keys that are still held through the virtual keyboard are released before the bindings
        // change beneath them.
        if (vkbm != null) {
            vkbm.releaseAll();
        }

        // The save above must run before this line, because saveCurrentProfile writes to the file
        // named after currentProfileName.
        currentProfileName = templateName;
        saveClientConfigField("profile", templateName);
        // Written at once instead of waiting for a later flush, so the chosen profile is stored
        // even if nothing else flushes.
        flushClientConfigIfDirty(); // 立即写入客户端配置

        // 确保目标档案存在并补齐内置键
        ensureProfileExists(templateName);
        // When no template exists, no profile file is created, this returns false, and
        // loadEffectiveConfig below returns an empty object.
        ensureProfileHasBuiltInKeys(templateName);

        // 加载目标档案配置
        JsonObject config = loadEffectiveConfig(templateName);
        // The registry is reloaded before the layer stores are cleared and the dynamic actions are
        // added back into it.
        registry.loadFromJson(config);

        // 清除层成员与层切换抑制状态
        ModCompatManager.getInstance().getLayerMembershipStore().clearAll();
        ModCompatManager.getInstance().getSuppressLayerSwitchStore().clearAll();

        // 将动态动作注册到 registry
        ModCompatManager.getInstance().ensureDynamicActionsInRegistry(registry);

        // Updates the hasUserMod flag in the cached template list for the new profile.
        refreshTemplateInfo(templateName);
        ControlFlexLogger.logInfo("Switched profile to: " + templateName);
    }

    // ========== Save / Load ==========

    /**
     * 将当前运行时绑定保存到档案文件，保留已有的 templateMeta。
     */
    public void saveCurrentProfile(com.peldeto.controlflex.binding.BindingRegistry registry) {
        // Profile files are named after the profile, under profiles/ in the config folder.
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");

        // The exported runtime bindings replace the file's contents; templateMeta is the only part
        // kept from the old file.
        JsonObject export = registry.exportToJson();

        // 保留 templateMeta
        if (profileFile.exists()) {
            // An unreadable existing file loads as an empty object, so no templateMeta is carried
            // over in that case.
            JsonObject existing = loadJsonFromFile(profileFile);
            if (existing.has("templateMeta")) {
                export.add("templateMeta", existing.getAsJsonObject("templateMeta").deepCopy());
            }
        }

        saveJsonToFile(export, profileFile);
        ControlFlexLogger.logInfo("Saved user profile: " + profileFile.getAbsolutePath());
        refreshTemplateInfo(currentProfileName);
    }

    /**
     * 删除当前用户档案并从模板重建，然后重新加载绑定。
     */
    public void resetCurrentProfile(com.peldeto.controlflex.binding.BindingRegistry registry) {
        // Reset works on the current profile's file only; the in-memory template list entry is
        // refreshed at the end.
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");
        if (profileFile.exists()) {
            // The delete result is not checked; ensureProfileExists below skips recreation if the
            // file is still there.
            profileFile.delete();
            ControlFlexLogger.logInfo("Deleted user profile: " + profileFile.getAbsolutePath());
        }
        // If the template is missing or empty, no file is created here. The empty effective config
        // then still goes through padding and is saved, so a profile file always exists after a
        // reset.
        ensureProfileExists(currentProfileName);

        // 模板配置
        JsonObject templateConfig = loadTemplateConfig(currentProfileName);

        // 重建后的有效配置
        JsonObject userConfig = loadEffectiveConfig(currentProfileName);

        // The template config and the rebuilt config are both passed on, because the finishing
        // step applies template bindings onto the user config.
        finishBindingProfileReset(templateConfig, userConfig, profileFile, registry);
    }

    /**
     * 将指定页的绑定重置为模板版本，并清除虚拟键盘绑定中该层的字段。
     *
     * @param layer 页 key: "main", "shift1", "shift2", "shift3", "shift4", "gui", "thresholds"
     */
    public void resetCurrentProfilePage(String layer, com.peldeto.controlflex.binding.BindingRegistry registry) {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");
        JsonObject userConfig;
        // With no profile file, the page reset starts from the effective config, which is then the
        // template itself.
        if (profileFile.exists()) {
            userConfig = loadJsonFromFile(profileFile);
        } else {
            userConfig = loadEffectiveConfig(currentProfileName);
        }
        JsonObject templateConfig = loadTemplateConfig(currentProfileName);

        // 1. 将该页对应的 section 重置为模板版本
        String sectionKey = layerToSectionKey(layer);
        // layerToSectionKey maps, for example, "gui" to "guiActionBindings". An unknown page name
        // gives null and skips this step, but step 2 below still runs.
        if (sectionKey != null) {
            // Sections the materializer reports as shift sections are rebuilt from both configs.
            // Other sections are replaced by a deep copy of the template's section, or left
            // unchanged when the template has none.
            if (ProfileBindingMaterializer.isShiftSection(sectionKey)) {
                // 移位层：由用户配置与模板物化
                userConfig.add(sectionKey, ProfileBindingMaterializer.materializeSection(userConfig, templateConfig, sectionKey));
            } else {
                if (templateConfig.has(sectionKey)) {
                    userConfig.add(sectionKey, templateConfig.getAsJsonObject(sectionKey).deepCopy());
                }
            }
        }

        // 2. 删除虚拟键盘绑定中该层的字段
        String layerKey = layer + "Layer";
        // The field name comes from the raw page name, so page "main" removes "mainLayer" and
        // "thresholds" removes "thresholdsLayer".
        JsonElement vkbmEl = userConfig.get("virtualKbmBindings");
        if (vkbmEl != null && vkbmEl.isJsonObject()) {
            JsonObject vkbmSection = vkbmEl.getAsJsonObject();
            // Only the nested field for this page is removed from each key's entry; other layers
            // stay, and entries that are not objects are skipped.
            for (String keyDef : new ArrayList<>(vkbmSection.keySet())) {
                JsonElement entryEl = vkbmSection.get(keyDef);
                if (entryEl != null && entryEl.isJsonObject()) {
                    entryEl.getAsJsonObject().remove(layerKey);
                }
            }
        }

        // Padding, reconciliation, saving and reloading are shared with the full reset.
        finishBindingProfileReset(templateConfig, userConfig, profileFile, registry);
        ControlFlexLogger.logInfo("Reset page '" + layer + "' in profile: " + currentProfileName);
    }

    /**
     * 重置后的公共收尾：补齐内置键、按有效层应用模板绑定、保存并重新加载。
     */
    private void finishBindingProfileReset(JsonObject templateConfig, JsonObject userConfig,
                                           File profileFile, com.peldeto.controlflex.binding.BindingRegistry registry) {
        // 0. 补齐内置键
        ensureProfileHasBuiltInKeys(userConfig);

        // 1. 按有效层应用模板绑定
        LayerOverrideProfileReconciler.applyTemplateBindingsWithEffectiveLayer(
                templateConfig, userConfig,
                LayerOverrideProfileReconciler.MembershipProvider.fromModCompatManager());

        // 2. 保存并重新加载
        saveJsonToFile(userConfig, profileFile);
        // The registry is loaded from the same object that was just saved, after the reconciler
        // changed it, so memory and file match.
        registry.loadFromJson(userConfig);
        // 将动态动作注册到 registry
        ModCompatManager.getInstance().ensureDynamicActionsInRegistry(registry);
        // Refreshes the cached hasUserMod flag, because the profile file now exists.
        refreshTemplateInfo(currentProfileName);
    }

    /**
     * 档案文件不存在时从同名模板创建（shift section 物化，版本号为当前版本）。
     * 模板缺失或为空时不创建，绑定沿用内置默认。
     */
    private void ensureProfileExists(String templateName) {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + templateName + ".json");
        // An existing profile is never overwritten here, even if its template has changed.
        if (profileFile.exists()) return;

        JsonObject template = loadTemplateConfig(templateName);
        // A template that is missing or unreadable loads as an empty object, so no profile file is
        // made from it.
        if (template.size() == 0) return;

        saveJsonToFile(ProfileBindingMaterializer.materializeTemplate(template), profileFile);
        ControlFlexLogger.logInfo("Created profile '" + templateName + "' from template");
    }

    // ========== Built-In Keys ==========

    /**
     * 确保档案文件包含全部内置键；有补齐时写回文件。
     *
     * @param templateName 档案名
     * @return 是否补齐了内置键
     */
    public boolean ensureProfileHasBuiltInKeys(String templateName) {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + templateName + ".json");
        // Returns false without creating a file; padding applies only to profiles already on disk.
        if (!profileFile.exists()) return false;

        // An unreadable profile loads empty, and loadJsonFromFile keeps a .broken copy. If any
        // built-in keys are loaded, the file is then rewritten with only those keys.
        JsonObject profile = loadJsonFromFile(profileFile);
        boolean added = ensureProfileHasBuiltInKeys(profile);

        if (added) {
            // The file is written only when something was added, so an already complete profile is
            // never rewritten.
            saveJsonToFile(profile, profileFile);
            ControlFlexLogger.logInfo("Updated profile '" + templateName + "' with missing built-in keys");
        }
        return added;
    }

    /**
     * 为档案中缺失的内置键补入默认值。
     *
     * @return 是否有新增
     */
    boolean ensureProfileHasBuiltInKeys(JsonObject profile) {
        boolean added = false;

        for (Map.Entry<String, Map<String, String>> sectionEntry : builtInKeys.entrySet()) {
            String sectionKey = sectionEntry.getKey();
            Map<String, String> keys = sectionEntry.getValue();

            // A missing section is created even when it gets no keys; that alone does not count as
            // an addition.
            if (!profile.has(sectionKey)) {
                profile.add(sectionKey, new JsonObject());
            }

            JsonObject section = profile.getAsJsonObject(sectionKey);
            for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
                String actionId = keyEntry.getKey();
                String defaultValue = keyEntry.getValue();

                // Existing values are never overwritten. For example, with built-in
                // {mainActionBindings:{jump:"a"}} and a profile without that section, the section
                // is created, jump is set to "a", and true is returned.
                if (!section.has(actionId)) {
                    section.addProperty(actionId, defaultValue);
                    added = true;
                }
            }
        }

        return added;
    }

    // ========== Effective Config ==========

    /**
     * 加载有效配置：若存在用户档案则加载档案，否则加载模板。
     */
    public JsonObject loadEffectiveConfig(String templateName) {
        // The profile file wins whenever it exists, even if it could not be parsed and so loads as
        // an empty object.
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + templateName + ".json");
        if (profileFile.exists()) {
            return loadJsonFromFile(profileFile);
        } else {
            return loadTemplateConfig(templateName);
        }
    }

    /**
     * 加载模板配置，模板不存在时返回空对象。
     */
    public JsonObject loadTemplateConfig(String templateName) {
        // Template files are read from templates/ at each call; nothing is cached.
        File templateFile = new File(getConfigDir(), TEMPLATES_DIR + "/" + templateName + ".json");
        if (templateFile.exists()) {
            return loadJsonFromFile(templateFile);
        }
        return new JsonObject();
    }

    /**
     * 返回当前模板中指定虚拟键盘键在某层的绑定，不存在时返回 null。
     *
     * @param keyDef 虚拟键盘键定义
     * @param layer  main/shift1/shift2/shift3/shift4/gui
     * @return 绑定字符串，或 null
     */
    public String templateVkbmComboFor(String keyDef, String layer) {
        // Reads the current profile's template from disk and walks virtualKbmBindings, then
        // keyDef, then "<layer>Layer", then "binding". Any missing or wrongly typed step returns
        // null; for layer "gui" the slot looked up is "guiLayer".
        JsonObject template = loadTemplateConfig(getCurrentProfileName());
        if (!template.has("virtualKbmBindings")) return null;
        JsonObject section = template.getAsJsonObject("virtualKbmBindings");
        com.google.gson.JsonElement entryEl = section.get(keyDef);
        if (entryEl == null || !entryEl.isJsonObject()) return null;
        com.google.gson.JsonElement slotEl = entryEl.getAsJsonObject().get(layer + "Layer");
        if (slotEl == null || !slotEl.isJsonObject()) return null;
        com.google.gson.JsonElement bindingEl = slotEl.getAsJsonObject().get("binding");
        if (bindingEl == null || !bindingEl.isJsonPrimitive() || !bindingEl.getAsJsonPrimitive().isString()) return null;
        return bindingEl.getAsString();
    }

    /**
     * 比较用户档案与模板的绑定部分，判断是否有修改。
     */
    public boolean hasUserModifications() {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");
        // With no profile file there is nothing to compare, so the profile counts as unmodified.
        if (!profileFile.exists()) return false;

        JsonObject userConfig = loadJsonFromFile(profileFile);
        JsonObject templateConfig = loadTemplateConfig(currentProfileName);

        // 规范化后再比较
        JsonObject canonUser = LayerOverrideProfileReconciler.canonicalizeForCompare(
                userConfig, LayerOverrideProfileReconciler.CanonicalizeMode.USER_ACTUAL,
                LayerOverrideProfileReconciler.MembershipProvider.fromModCompatManager());
        // The user side and the template side use different canonicalize modes, and both use the
        // same layer membership from ModCompatManager.
        JsonObject canonTemplate = LayerOverrideProfileReconciler.canonicalizeForCompare(
                templateConfig, LayerOverrideProfileReconciler.CanonicalizeMode.TEMPLATE_BASELINE,
                LayerOverrideProfileReconciler.MembershipProvider.fromModCompatManager());

        // Only the binding sections are compared; other profile content, such as templateMeta,
        // does not count as a change.
        return !LayerOverrideProfileReconciler.bindingSectionsEqual(canonUser, canonTemplate);
    }

    /**
     * 判断指定页的绑定是否与模板不同。
     *
     * @param layer 页 key: "main", "shift1", "shift2", "shift3", "shift4", "gui"
     */
    public boolean hasPageModifications(String layer) {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");
        if (!profileFile.exists()) return false;

        String sectionKey = layerToSectionKey(layer);
        // Pages without a section key, and sections not in BINDING_SECTION_KEYS, always report
        // false.
        if (sectionKey != null && isBindingSectionKey(sectionKey)) {
            JsonObject userConfig = loadJsonFromFile(profileFile);
            JsonObject templateConfig = loadTemplateConfig(currentProfileName);
            // 与 hasUserModifications 相同：规范化后比较该 section
            JsonObject canonUser = LayerOverrideProfileReconciler.canonicalizeForCompare(
                    userConfig, LayerOverrideProfileReconciler.CanonicalizeMode.USER_ACTUAL,
                    LayerOverrideProfileReconciler.MembershipProvider.fromModCompatManager());
            JsonObject canonTemplate = LayerOverrideProfileReconciler.canonicalizeForCompare(
                    templateConfig, LayerOverrideProfileReconciler.CanonicalizeMode.TEMPLATE_BASELINE,
                    LayerOverrideProfileReconciler.MembershipProvider.fromModCompatManager());
            // Both whole configs are canonicalized first, and then only the requested section is
            // compared.
            return !LayerOverrideProfileReconciler.sectionEqual(canonUser, canonTemplate, sectionKey);
        }
        return false;
    }

    /**
     * 判断阈值是否与模板不同。
     */
    public boolean hasThresholdModifications() {
        File profileFile = new File(getConfigDir(), PROFILES_DIR + "/" + currentProfileName + ".json");
        // Without a profile file both sides come from the template, so the result is false.
        JsonObject userConfig = profileFile.exists() ? loadJsonFromFile(profileFile) : loadTemplateConfig(currentProfileName);
        JsonObject templateConfig = loadTemplateConfig(currentProfileName);

        JsonElement userThresholds = userConfig.get("thresholds");
        JsonElement templateThresholds = templateConfig.get("thresholds");

        // A profile without thresholds counts as unmodified, even when the template defines them.
        if (userThresholds == null) return false;
        if (templateThresholds == null) return true; // 模板无阈值而用户有，视为已修改
        // Gson compares JSON elements by structure, so key order in the files does not affect the
        // result.
        return !userThresholds.equals(templateThresholds);
    }

    /** 判断 section 是否为绑定 section。 */
    private static boolean isBindingSectionKey(String sectionKey) {
        return LayerOverrideProfileReconciler.BINDING_SECTION_KEYS.contains(sectionKey);
    }

    /**
     * 检测一个档案名是否是内置模板。按 {@link TemplateId#ALL_BUILTIN} 判定。
     */
    public boolean isBuiltinTemplate(String name) {
        // A linear, case-sensitive scan of the built-in names; a null name simply matches nothing.
        for (String n : TemplateId.ALL_BUILTIN) {
            if (n.equals(name)) return true;
        }
        return false;
    }

    // ========== Private Helpers ==========

    void loadBuiltInKeys() {
        // Cleared first, so a reload replaces the previous keys instead of merging with them.
        builtInKeys.clear();
        try (java.io.InputStream is = TemplateManager.class.getResourceAsStream(BUILTIN_KEYS_RESOURCE)) {
            // A missing resource leaves the map empty, so later padding adds nothing.
            if (is == null) {
                ControlFlexLogger.logWarning("Built-in keys resource not found: " + BUILTIN_KEYS_RESOURCE);
                return;
            }
            var reader = new java.io.InputStreamReader(is, StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Only these six sections are read; any other top-level keys in the resource are
            // ignored.
            for (String sectionKey : new String[]{
                    "mainActionBindings", "shift1ActionBindings", "shift2ActionBindings",
                    "shift3ActionBindings", "shift4ActionBindings", "guiActionBindings"}) {
                if (json.has(sectionKey)) {
                    JsonObject section = json.getAsJsonObject(sectionKey);
                    Map<String, String> keys = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
                        // A value that is not a primitive throws here. The catch below then leaves
                        // builtInKeys holding only the sections completed before it.
                        keys.put(entry.getKey(), entry.getValue().getAsString());
                    }
                    builtInKeys.put(sectionKey, keys);
                }
            }
            ControlFlexLogger.logInfo("Loaded built-in mapping keys: " + countBuiltInKeys() + " keys across " + builtInKeys.size() + " sections");
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to load built-in keys: " + e.getMessage());
        }
    }

    /**
     * Sums the keys across all sections, for the log messages only.
     */
    private int countBuiltInKeys() {
        int count = 0;
        for (Map<String, String> keys : builtInKeys.values()) {
            count += keys.size();
        }
        return count;
    }

    /**
     * Resolved again on every call from the game client's directory, so it needs the Minecraft
     * instance to exist.
     */
    private File getConfigDir() {
        return new File(Minecraft.getInstance().gameDirectory, "config/" + CONFIG_DIR_NAME);
    }

    /**
     * Each template has its own try, so one failed extraction is logged and the rest still go
     * ahead.
     */
    private void extractTemplates(File templatesDir) {
        for (String templateName : TemplateId.ALL_BUILTIN) {
            try {
                String resourcePath = "/" + TEMPLATE_RESOURCE_PREFIX + templateName + ".json";
                try (java.io.InputStream is = TemplateManager.class.getResourceAsStream(resourcePath)) {
                    if (is != null) {
                        File targetFile = new File(templatesDir, templateName + ".json");
                        // FileOutputStream truncates an existing file, so the jar copy fully
                        // replaces what was on disk.
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(targetFile)) {
                            is.transferTo(fos);
                        }
                        ControlFlexLogger.logInfo("Extracted template: " + templateName);
                    } else {
                        ControlFlexLogger.logWarning("Template resource not found: " + resourcePath);
                    }
                }
            } catch (Exception e) {
                ControlFlexLogger.logWarning("Failed to extract template " + templateName + ": " + e.getMessage());
            }
        }
    }

    private void scanTemplates() {
        availableTemplates.clear();
        File templatesDir = new File(getConfigDir(), TEMPLATES_DIR);
        // listFiles returns null when the folder is missing or cannot be read; that leaves the
        // list empty.
        File[] templateFiles = templatesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (templateFiles != null) {
            for (File f : templateFiles) {
                // replace removes every ".json" in the name, so "a.json.json" is listed as "a".
                String templateName = f.getName().replace(".json", "");
                boolean isBuiltin = isBuiltinTemplate(templateName);
                addTemplateInfo(templateName, isBuiltin);
            }
        }
    }

    private void addTemplateInfo(String templateName, boolean isBuiltin) {
        // This flag only means a profile file exists, not that it differs from the template.
        boolean hasUserMod = new File(getConfigDir(), PROFILES_DIR + "/" + templateName + ".json").exists();

        // 从 templateMeta 读取展示名称和说明
        String displayName = templateName;
        String description = "";
        File templateFile = new File(getConfigDir(), TEMPLATES_DIR + "/" + templateName + ".json");
        // Missing or unreadable meta keeps the file name as display name and an empty description.
        if (templateFile.exists()) {
            try {
                JsonObject json = loadJsonFromFile(templateFile);
                if (json.has("templateMeta")) {
                    JsonObject meta = json.getAsJsonObject("templateMeta");
                    if (meta.has("displayName"))
                        displayName = meta.get("displayName").getAsString();
                    if (meta.has("description"))
                        description = meta.get("description").getAsString();
                }
            } catch (Exception e) {
                ControlFlexLogger.logWarning("Failed to read templateMeta for '" + templateName + "': " + e.getMessage());
            }
        }

        availableTemplates.add(new TemplateInfo(templateName, displayName, description, isBuiltin, false, hasUserMod));
    }

    /**
     * Keeps the cached display name, description and built-in flag, and only updates hasUserMod; a
     * name not in the list is ignored.
     */
    private void refreshTemplateInfo(String templateName) {
        for (int i = 0; i < availableTemplates.size(); i++) {
            TemplateInfo info = availableTemplates.get(i);
            if (info.getName().equals(templateName)) {
                boolean hasUserMod = new File(getConfigDir(), PROFILES_DIR + "/" + templateName + ".json").exists();
                availableTemplates.set(i, new TemplateInfo(templateName, info.getDisplayName(), info.getDescription(), info.isBuiltin(), false, hasUserMod));
                break;
            }
        }
    }

    /**
     * Maps a page name to its profile section key; "thresholds" maps to itself.
     */
    private String layerToSectionKey(String layer) {
        return switch (layer) {
            case "main" -> "mainActionBindings";
            case "shift1" -> "shift1ActionBindings";
            case "shift2" -> "shift2ActionBindings";
            case "shift3" -> "shift3ActionBindings";
            case "shift4" -> "shift4ActionBindings";
            case "gui" -> "guiActionBindings";
            case "thresholds" -> "thresholds";
            default -> null; // 其他页没有对应 section
        };
    }

    /**
     * A missing file gives an empty config. An unreadable file also loads as empty, and
     * loadJsonFromFile keeps a .broken copy of it.
     */
    private void loadClientConfig() {
        File file = new File(getConfigDir(), CLIENT_CONFIG_FILE);
        if (file.exists()) {
            clientConfig = loadJsonFromFile(file);
        } else {
            clientConfig = new JsonObject();
        }
        clientConfigDirty = false;
    }

    /** 补齐控制界面图标的默认配置；缺少锚点行或位置时标记为需保存。 */
    private void ensureControlsScreenIconDefaults() {
        // Whether a save is needed is judged only by anchorRow and side being present before
        // applyDefaults runs, not by what applyDefaults reports.
        JsonObject section = getOrCreateClientConfigSection("controlsScreenIcon");
        boolean hadAnchor = section.has("anchorRow");
        boolean hadSide = section.has("side");
        ControlsScreenIconConfig.applyDefaults(section);
        if (!hadAnchor || !hadSide) {
            clientConfigDirty = true;
        }
    }

    /** 由 {@link TipsConfig#applyDefaults} 补齐 tips 默认配置。 */
    private void ensureTipsDefaults() {
        // Here the dirty flag follows the boolean returned by applyDefaults.
        JsonObject section = getOrCreateClientConfigSection("tips");
        if (TipsConfig.applyDefaults(section)) {
            clientConfigDirty = true;
        }
    }

    // ========== File I/O ==========

    private JsonObject loadJsonFromFile(File file) {
        // The root must be a JSON object. A file holding "[]" throws on getAsJsonObject and is
        // handled like a parse error.
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to load JSON from " + file.getAbsolutePath() + ": " + e.getMessage());
            // Keep a copy of the unreadable file, since callers may overwrite it with the empty object.
            if (file.exists()) {
                try {
                    Files.copy(file.toPath(), new File(file.getPath() + ".broken").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception copyError) {
                    ControlFlexLogger.logWarning("Failed to keep copy of " + file.getAbsolutePath() + ": " + copyError.getMessage());
                }
            }
            return new JsonObject();
        }
    }

    /**
     * Parent folders are created first. FileWriter replaces the file's contents, and errors are
     * only logged, so callers cannot tell whether the write succeeded.
     */
    private void saveJsonToFile(JsonObject json, File file) {
        try {
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to save JSON to " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}
