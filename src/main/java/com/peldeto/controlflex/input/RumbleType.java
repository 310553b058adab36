/*
 * Catalogs rumble effects as enum constants, each carrying low- and high-frequency strengths, a
 * default duration, a settings group, a translation key and a default playback pattern.
 * classifyDamageSource maps a Minecraft DamageSource to one of the DAMAGE_* constants, and callers
 * then read strengths and mode from that constant. A constant with a null group counts as not
 * configurable, so getConfigurableTypes and getTypesByGroup(COMBAT) both leave TEST out. The
 * nested RumbleMode and RumbleGroup enums supply the pattern and group choices, each with its own
 * translation key.
 */
package com.peldeto.controlflex.input;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum RumbleType {

    DAMAGE_FALL(0.3f, 0.8f, 400, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.fall", RumbleMode.PULSE),
    DAMAGE_FIRE(0.5f, 0.3f, 300, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.fire", RumbleMode.PULSE),
    DAMAGE_DROWN(0.2f, 0.6f, 500, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.drown", RumbleMode.SUSTAINED),
    DAMAGE_MOB(0.7f, 0.5f, 300, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.mob", RumbleMode.PULSE),
    DAMAGE_PLAYER(0.8f, 0.6f, 250, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.player", RumbleMode.PULSE),
    DAMAGE_EXPLOSION(1.0f, 1.0f, 500, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.explosion", RumbleMode.CRESCENDO),
    DAMAGE_OTHER(0.5f, 0.4f, 300, RumbleGroup.COMBAT, "controlflex.rumble.type.damage.other", RumbleMode.PULSE),

    ENTITY_KILL(0.7f, 0.5f, 250, RumbleGroup.COMBAT, "controlflex.rumble.type.entity_kill", RumbleMode.DOUBLE_TAP),

    TEST(0.5f, 0.5f, 500, null, "controlflex.rumble.type.test", RumbleMode.PULSE);

    /**
     * Every constant sets both strengths between 0.2 and 1.0, and DAMAGE_EXPLOSION is the only one
     * at 1.0 on both.
     */
    public final float lowFrequency;
    public final float highFrequency;
    public final int defaultDuration;
    public final RumbleGroup group;
    public final String displayNameKey;
    public final RumbleMode defaultMode;

    RumbleType(float low, float high, int duration, RumbleGroup group, String displayNameKey, RumbleMode defaultMode) {
        this.lowFrequency = low;
        this.highFrequency = high;
        this.defaultDuration = duration;
        this.group = group;
        this.displayNameKey = displayNameKey;
        this.defaultMode = defaultMode;
    }

    /**
     * TEST is the only constant with a null group, so it is the one reported as not configurable.
     */
    public boolean isConfigurable() {
        return group != null;
    }

    /**
     * Compares groups by identity, so passing null returns TEST, the only null-group constant;
     * results keep declaration order.
     */
    public static List<RumbleType> getTypesByGroup(RumbleGroup group) {
        return Arrays.stream(values())
            .filter(t -> t.group == group)
            .collect(Collectors.toList());
    }

    public static List<RumbleType> getConfigurableTypes() {
        return Arrays.stream(values())
            .filter(RumbleType::isConfigurable)
            .collect(Collectors.toList());
    }

    public static RumbleType classifyDamageSource(net.minecraft.world.damagesource.DamageSource source) {
        if (source == null) return DAMAGE_OTHER;
        
        // Tag checks run before the attacker check, so an explosion caused by a player gives
        // DAMAGE_EXPLOSION rather than DAMAGE_PLAYER; their order also settles sources carrying
        // several tags, with explosion winning over fire.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return DAMAGE_EXPLOSION;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) return DAMAGE_FALL;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) return DAMAGE_FIRE;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING)) return DAMAGE_DROWN;
        
        // With no tag match, a causing entity picks PLAYER or MOB, while no entity falls through
        // to DAMAGE_OTHER, the same result as a null source.
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof net.minecraft.world.entity.player.Player) {
                return DAMAGE_PLAYER;
            }
            return DAMAGE_MOB;
        }
        
        return DAMAGE_OTHER;
    }

    public enum RumbleMode {
        NONE("controlflex.rumble.mode.none"),
        PULSE("controlflex.rumble.mode.pulse"),
        DOUBLE_TAP("controlflex.rumble.mode.double_tap"),
        CRESCENDO("controlflex.rumble.mode.crescendo"),
        SUSTAINED("controlflex.rumble.mode.sustained"),
        FADE("controlflex.rumble.mode.fade"),
        HEARTBEAT("controlflex.rumble.mode.heartbeat");

        public final String displayNameKey;

        RumbleMode(String displayNameKey) {
            this.displayNameKey = displayNameKey;
        }

        /**
         * values() builds a new array on each call, so a caller may change the returned array
         * without affecting the enum.
         */
        public static RumbleMode[] getModes() {
            return values();
        }
    }

    public enum RumbleGroup {
        COMBAT("controlflex.rumble.group.combat");

        public final String displayNameKey;

        RumbleGroup(String displayNameKey) {
            this.displayNameKey = displayNameKey;
        }

        /**
         * Lists COMBAT by hand rather than calling values(), so a new group constant appears here
         * only if it is added to this list.
         */
        public static List<RumbleGroup> getGroups() {
            return Arrays.asList(COMBAT);
        }
    }
}
