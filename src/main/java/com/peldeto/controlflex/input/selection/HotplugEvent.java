/*
 * Carries one immutable controller connect or disconnect record: an ADDED or REMOVED type, an
 * integer instance id and a display name, all fixed at construction and read through plain
 * accessors, with toString printing all three in one line for logs.
 */
package com.peldeto.controlflex.input.selection;

/**
 * A single controller connect / disconnect event.
 */
public final class HotplugEvent {

    public enum Type {
        /** Controller connected. */
        ADDED,
        /** Controller disconnected. */
        REMOVED
    }

    private final Type type;
    /**
     * Used alongside the type to tell which controller the event refers to; the constructor stores
     * it without any range check.
     */
    private final int instanceId;
    private final String name;

    public HotplugEvent(Type type, int instanceId, String name) {
        this.type = type;
        this.instanceId = instanceId;
        this.name = name;
    }

    public Type type() {
        return type;
    }

    public int instanceId() {
        return instanceId;
    }

    /** Display name of the controller. */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "HotplugEvent{" + type + " instanceId=" + instanceId + " name='" + name + "'}";
    }
}
