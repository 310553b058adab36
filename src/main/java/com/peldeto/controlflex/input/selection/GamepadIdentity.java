/*
 * Holds an immutable description of one gamepad. It is built either from a live SDL device or from
 * saved data, in which case it has no instance and counts as disconnected. Identity is the uid:
 * the device GUID string, plus "#n" when the same-model ordinal n is positive, so two identical
 * controllers differ only by that suffix. equals and hashCode use uid alone, so a live identity
 * and a persisted identity with the same uid compare equal. guid() recovers the GUID by cutting
 * the uid at '#'.
 */
package com.peldeto.controlflex.input.selection;

import com.peldeto.gamepadjni.Gamepad;
import com.peldeto.gamepadjni.GamepadJNI;
import com.peldeto.gamepadjni.GamepadType;
import com.peldeto.gamepadjni.JoystickConnectionState;

public final class GamepadIdentity {

    private final String uid;

    /**
     * -1 for identities restored from saved data.
     */
    private final int instanceId;

    private final String name;

    private final short vendorId;

    private final short productId;

    private final String serial;

    private final GamepadType type;

    private final JoystickConnectionState connectionState;

    /**
     * Snapshot of gamepad.isConnected() taken at construction; it is never refreshed.
     */
    private final boolean liveConnected;

    private GamepadIdentity(String uid, int instanceId, String name, short vendorId,
                            short productId, String serial, GamepadType type,
                            JoystickConnectionState connectionState,
                            boolean liveConnected) {
        this.uid = uid;
        this.instanceId = instanceId;
        this.name = name;
        this.vendorId = vendorId;
        this.productId = productId;
        this.serial = serial;
        this.type = type;
        this.connectionState = connectionState;
        this.liveConnected = liveConnected;
    }

    /**
     * Reads every device field at call time; a sameModelOrdinal of 0 or below yields the bare GUID
     * as uid.
     */
    public static GamepadIdentity from(int instanceId, Gamepad gamepad, int sameModelOrdinal) {
        String uid = computeUid(instanceId, sameModelOrdinal);
        return new GamepadIdentity(
                uid,
                instanceId,
                gamepad.getName(),
                gamepad.getVendor(),
                gamepad.getProduct(),
                gamepad.getSerial(),
                gamepad.getType(),
                gamepad.getConnectionState(),
                gamepad.isConnected()
        );
    }

    /**
     * For a GUID g, ordinal 0 gives "g" and ordinal 2 gives "g#2". A missing or blank GUID becomes
     * "unknown", so unidentified devices share that prefix and are told apart only by their
     * ordinal.
     */
    public static String computeUid(int instanceId, int sameModelOrdinal) {
        String guid = GamepadJNI.SDL_GetGamepadGUIDForID(instanceId);
        if (guid == null || guid.isBlank()) {
            guid = "unknown";
        }
        if (sameModelOrdinal <= 0) {
            return guid;
        }
        return guid + "#" + sameModelOrdinal;
    }

    /**
     * The result has instance -1, INVALID connection state and connected false, but it can still
     * match a live identity through uid.
     */
    public static GamepadIdentity fromPersisted(String uid, String name, short vendorId,
                                                short productId, String serial,
                                                GamepadType type) {
        return new GamepadIdentity(
                uid,
                -1,
                name,
                vendorId,
                productId,
                serial,
                type,
                JoystickConnectionState.INVALID,
                false
        );
    }

    public String uid() {
        return uid;
    }

    public int instanceId() {
        return instanceId;
    }

    public String name() {
        return name;
    }

    public short vendorId() {
        return vendorId;
    }

    public short productId() {
        return productId;
    }

    public String serial() {
        return serial;
    }

    public GamepadType type() {
        return type;
    }

    public JoystickConnectionState connectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return liveConnected;
    }

    /**
     * A uid without '#' is returned whole, so ordinal-0 devices give back their uid unchanged.
     */
    public String guid() {
        int hashIdx = uid.indexOf('#');
        return hashIdx >= 0 ? uid.substring(0, hashIdx) : uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GamepadIdentity that)) return false;
        return uid.equals(that.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "GamepadIdentity{uid='" + uid + "', instanceId=" + instanceId
                + ", name='" + name + "', connected=" + isConnected() + "}";
    }
}
