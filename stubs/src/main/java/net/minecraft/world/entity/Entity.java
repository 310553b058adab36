// Stand-in for the game's net.minecraft.world.entity.Entity, written from this mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    protected final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    /**
     * Nothing here fills this map, so fluid heights stay 0 and isInWater and isInLava stay false.
     */
    private final Map<TagKey, Double> fluidHeight = new HashMap<>();
    public int tickCount;
    public float xRotO;
    public float yRotO;
    private float xRot;
    private float yRot;
    private Entity vehicle;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean onGround;
    private double x;
    private double y;
    private double z;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Entity getVehicle() { return vehicle; }
    /**
     * Returns any vehicle; the game's only returns it when this entity is its controlling
     * passenger.
     */
    public Entity getControlledVehicle() { return vehicle; }
    public boolean isRemoved() { return removed; }
    public boolean onGround() { return onGround; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /** Moves by (dx, dy, dz); nothing in the stand-in's world blocks the way. */
    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSprinting() { return sprinting; }
    public double getFluidHeight(TagKey fluid) { return fluidHeight.getOrDefault(fluid, 0.0); }
    public boolean isInWater() { return getFluidHeight(FluidTags.WATER) > 0.0; }
    public boolean isInLava() { return getFluidHeight(FluidTags.LAVA) > 0.0; }

    public void turn(double yaw, double pitch) {
        // Unlike the game's turn, xRotO and yRotO are not moved along.
        setXRot(Math.max(-90.0f, Math.min(90.0f, xRot + (float) pitch * 0.15f)));
        setYRot(yRot + (float) yaw * 0.15f);
        if (vehicle != null) vehicle.onPassengerTurned(this);
    }

    public void onPassengerTurned(Entity passenger) { }

    public void handleDamageEvent(DamageSource source) { }
}
