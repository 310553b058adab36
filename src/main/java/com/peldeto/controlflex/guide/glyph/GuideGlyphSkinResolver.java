/*
 * Picks which controller skin the guide glyphs use. A manual style parsed from the config wins
 * outright. Otherwise a device identity, taken from a selector or passed in, runs through a fixed
 * chain: HID overrides, gamepad type, name keywords, vendor ID, then GENERIC. With no identity the
 * caller's lastResolved skin is kept, or GENERIC if there is none. The resolveCached overloads
 * wrap the same logic in one per-instance cache keyed by a string fingerprint of every input,
 * which invalidateCache clears; isPlaystation5 is a separate static check that does not feed the
 * skin chain.
 */
package com.peldeto.controlflex.guide.glyph;

import com.peldeto.controlflex.input.selection.GamepadIdentity;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.gamepadjni.GamepadType;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * 引导控制器皮肤解析：
 * 手动配置优先；有设备身份时按 HID Overrides → {@code GamepadType} → 名称启发 → 厂商 ID → generic 自动判断；
 * 无身份时沿用 lastResolved，缺省回退 generic。全程纯内存。
 */
public final class GuideGlyphSkinResolver {

    // ---- 厂商 / 产品 ID ----
    private static final int VID_SONY = 0x054C;
    private static final int VID_MICROSOFT = 0x045E;
    private static final int VID_NINTENDO = 0x057E;

    /**
     * DualSense product IDs; they only count when the vendor is also VID_SONY.
     */
    private static final int PID_DUALSENSE = 0x0CE6;
    private static final int PID_DUALSENSE_EDGE = 0x0DF2;

    /** 同一身份+lastResolved+配置 的解析结果缓存，避免重复解析。 */
    private GuideGlyphSkin cachedSkin = GuideGlyphSkin.GENERIC;
    /**
     * Starts false, so the first resolveCached call on an instance always resolves.
     */
    private boolean cacheValid = false;
    private String cachedFingerprint = null;

    /** 无状态调用：lastResolved 为 null。 */
    public GuideGlyphSkin resolve(String configStyle, @Nullable GamepadSelector selector) {
        return resolve(configStyle, selector, null);
    }

    /**
     * 用选择器当前设备身份解析：
     * - 手动配置直接返回；
     * - 有身份时自动判断；
     * - 无身份时回退 lastResolved (?: generic)。
     */
    public GuideGlyphSkin resolve(String configStyle, @Nullable GamepadSelector selector, @Nullable GuideGlyphSkin lastResolved) {
        // A null selector and a selector with no current device both give a null identity, which
        // sends resolution to the lastResolved fallback.
        return resolve(configStyle, identityOf(selector), lastResolved);
    }

    /** 同上，但接受已由调用方采集好的身份。 */
    public GuideGlyphSkin resolve(String configStyle, @Nullable GamepadIdentity identity, @Nullable GuideGlyphSkin lastResolved) {
        // A manual style short-circuits everything, so identity and lastResolved are ignored
        // whenever parseManual returns a skin.
        GuideGlyphSkin manual = GuideGlyphSkin.parseManual(configStyle);
        if (manual != null) {
            return manual;
        }
        if (identity != null) {
            return resolveAuto(identity);
        }
        // Only reached without an identity; lastResolved keeps the previous skin while no device
        // is current.
        return lastResolved != null ? lastResolved : GuideGlyphSkin.GENERIC;
    }

    /** 带缓存的无状态调用：lastResolved 为 null。 */
    public GuideGlyphSkin resolveCached(String configStyle, @Nullable GamepadSelector selector) {
        return resolveCached(configStyle, selector, null);
    }

    /**
     * 带缓存的解析：当 (配置, 身份, lastResolved) 指纹未变时直接返回缓存的皮肤，
     * 避免重复解析。配置/身份/最近解析皮肤变化自动失效。
     */
    public GuideGlyphSkin resolveCached(String configStyle, @Nullable GamepadSelector selector, @Nullable GuideGlyphSkin lastResolved) {
        return resolveCached(configStyle, identityOf(selector), lastResolved);
    }

    public GuideGlyphSkin resolveCached(String configStyle, @Nullable GamepadIdentity identity, @Nullable GuideGlyphSkin lastResolved) {
        String fingerprint = fingerprint(configStyle, identity, lastResolved);
        // A hit needs both the valid flag and an equal fingerprint; the same config and device
        // with a different lastResolved gives a new fingerprint and a fresh resolve.
        if (cacheValid && fingerprint.equals(cachedFingerprint)) {
            return cachedSkin;
        }
        this.cachedSkin = resolve(configStyle, identity, lastResolved);
        this.cachedFingerprint = fingerprint;
        this.cacheValid = true;
        return cachedSkin;
    }

    /** 使缓存失效。 */
    public void invalidateCache() {
        // Clearing the fingerprint as well as the flag forces the next resolveCached to resolve
        // even with identical inputs.
        this.cacheValid = false;
        this.cachedFingerprint = null;
    }

    /** 按类型、VID/PID 或名称判断身份是否为 PS5 手柄。 */
    public static boolean isPlaystation5(@Nullable GamepadIdentity identity) {
        if (identity == null) return false;
        if (identity.type() == GamepadType.PS5) return true;
        // Masking turns a signed value into 0..65535, so an ID stored as -1 compares as 0xFFFF.
        int vid = identity.vendorId() & 0xFFFF;
        int pid = identity.productId() & 0xFFFF;
        if (vid == VID_SONY && (pid == PID_DUALSENSE || pid == PID_DUALSENSE_EDGE)) return true;
        String name = identity.name();
        if (name != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Name match is case-insensitive and substring-based, so any name containing ps5
            // counts.
            if (lower.contains("dualsense") || lower.contains("ps5")) return true;
        }
        return false;
    }

    // ---- auto：按身份解析（纯内存）----
    static GuideGlyphSkin resolveAuto(GamepadIdentity identity) {
        // 1. HID Overrides 优先（按 VID·PID）。
        GuideGlyphSkin fromHid = GuideGlyphSkinOverrides.lookup(identity.vendorId(), identity.productId());
        // Overrides outrank every other signal, including the reported type.
        if (fromHid != null) return fromHid;

        // 2. identity.type()
        GuideGlyphSkin fromType = fromGamepadType(identity.type());
        if (fromType != null) return fromType;

        // 3. 名称启发
        GuideGlyphSkin fromName = fromNameHeuristic(identity.name());
        if (fromName != null) return fromName;

        // 4. 厂商 ID 兜底
        GuideGlyphSkin fromVendor = fromVendorId(identity.vendorId());
        if (fromVendor != null) return fromVendor;

        // Reached when no stage produced a skin, e.g. vendor ID 0 with an uninformative type and
        // name.
        return GuideGlyphSkin.GENERIC;
    }

    /** null 表示该类型不足以判定，交由下一级。 */
    @Nullable
    static GuideGlyphSkin fromGamepadType(GamepadType type) {
        if (type == null) return null;
        return switch (type) {
            case XBOX360, XBOXONE -> GuideGlyphSkin.XBOX;
            case PS3, PS4, PS5 -> GuideGlyphSkin.PLAYSTATION;
            case NINTENDO_SWITCH_PRO,
                 NINTENDO_SWITCH_JOYCON_LEFT,
                 NINTENDO_SWITCH_JOYCON_RIGHT,
                 NINTENDO_SWITCH_JOYCON_PAIR -> GuideGlyphSkin.SWITCH;
            // These types give no skin on their own, so resolveAuto moves on to the name and
            // vendor checks.
            case STANDARD, UNKNOWN, GAMECUBE -> null;
        };
    }

    @Nullable
    static GuideGlyphSkin fromVendorId(short vendorId) {
        int vid = vendorId & 0xFFFF;
        // Zero is treated as no vendor reported, leaving resolveAuto to return GENERIC.
        if (vid == 0) return null;
        if (vid == VID_SONY) return GuideGlyphSkin.PLAYSTATION;
        if (vid == VID_MICROSOFT) return GuideGlyphSkin.XBOX;
        if (vid == VID_NINTENDO) return GuideGlyphSkin.SWITCH;
        return null;
    }

    /** 按手柄名称关键词判定皮肤，不区分大小写。 */
    @Nullable
    static GuideGlyphSkin fromNameHeuristic(@Nullable String name) {
        if (name == null || name.isEmpty()) return null;
        String lower = name.toLowerCase(Locale.ROOT);
        // PlayStation keywords are tested first, so a name such as "PS4 for Switch" resolves to
        // PLAYSTATION.
        if (lower.contains("dualsense")
                || lower.contains("dualshock")
                || lower.contains("playstation")
                || lower.contains("ps5")
                || lower.contains("ps4")
                || lower.contains("ps3")) {
            return GuideGlyphSkin.PLAYSTATION;
        }
        // The bare "switch" substring matches any name containing it, not only names with the
        // Nintendo keywords.
        if (lower.contains("joy-con")
                || lower.contains("joycon")
                || lower.contains("pro controller")
                || lower.contains("nintendo switch")
                || lower.contains("switch")) {
            return GuideGlyphSkin.SWITCH;
        }
        if (lower.contains("xbox") || lower.contains("xinput")) {
            return GuideGlyphSkin.XBOX;
        }
        return null;
    }

    @Nullable
    private static GamepadIdentity identityOf(@Nullable GamepadSelector selector) {
        if (selector == null) return null;
        return selector.getCurrent().orElse(null);
    }

    /** 指纹涵盖解析结果所依赖的全部输入：配置、lastResolved、身份字段（含 name）。 */
    private static String fingerprint(String configStyle, @Nullable GamepadIdentity identity, @Nullable GuideGlyphSkin lastResolved) {
        StringBuilder sb = new StringBuilder();
        sb.append(configStyle == null ? "" : configStyle).append('|');
        sb.append(lastResolved == null ? "none" : lastResolved.name()).append('|');
        // The "none" marker keeps a missing identity apart from a present one.
        if (identity == null) {
            sb.append("none");
        } else {
            // uid is included so two devices with the same type, IDs and name still produce
            // different fingerprints.
            sb.append(identity.uid()).append('|')
                    .append(identity.type()).append('|')
                    .append(identity.vendorId()).append('|')
                    .append(identity.productId()).append('|')
                    .append(Objects.toString(identity.name(), ""));
        }
        return sb.toString();
    }
}
