package com.peldeto.controlflex.binding;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Samples the live Minecraft context into a {@link StateContext} snapshot the state matcher
 * reads — the driving vehicle, both hand items, and one aimed surface (block or entity) — each
 * as a (runtime class name, registry id) pair.
 *
 * <p>The aim is derived from {@code mc.hitResult}.</p>
 * Client-only: the caller passes the live {@link Minecraft} instance.
 */
public final class StateContextSampler {

	private StateContextSampler() {
	}

	/**
	 * Sample the live context. Returns {@link StateContext#empty()} when there is no local
	 * player or level (title screen) so consumers treat every surface as absent.
	 */
	public static StateContext sample(Minecraft mc) {
		// A missing player or level gives the empty context rather than a partial sample.
		if (mc == null || mc.player == null || mc.level == null) {
			return StateContext.empty();
		}
		LocalPlayer player = mc.player;

		// Driving: the vehicle the local player is riding, with its bare entity-type id.
		// Null when not riding anything.
		Entity vehicle = player.getVehicle();
		String drivingClass = vehicle == null ? null : vehicle.getClass().getName();
		// The driving id is the bare type id, without the "entity:" prefix that aimed entities
		// carry.
		String drivingEntityId = vehicle == null ? null : entityTypeId(vehicle.getType());

		// Hands: both carried; class and id are null for an empty stack.
		ItemStack main = player.getMainHandItem();
		ItemStack off = player.getOffhandItem();
		String mainClass = itemClass(main);
		String mainId = itemId(main);
		String offClass = itemClass(off);
		String offId = itemId(off);

		// Aimed block: the targeted block's runtime class + "block:"-prefixed registry key.
		String blockClass = null;
		String blockId = null;
		String entityClass = null;
		String entityId = null;
		HitResult hit = mc.hitResult;
		// At most one aimed pair is filled; a miss or any other hit type leaves both null.
		if (hit instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
			Block block = mc.level.getBlockState(blockHit.getBlockPos()).getBlock();
			blockClass = block.getClass().getName();
			Identifier key = BuiltInRegistries.BLOCK.getKey(block);
			// The "block:" prefix keeps block ids apart from "entity:" ids in the shared AIMING
			// match space.
			blockId = key == null ? null : "block:" + key;
		} else if (hit instanceof EntityHitResult entityHit) {
			// Aimed entity: the entity the crosshair actually hits, ignoring the player itself
			// and removed entities; the id is "entity:"-prefixed.
			Entity target = entityHit.getEntity();
			// The player itself and removed entities are skipped, so the aim reads as nothing
			// targeted.
			if (target != null && target != player && !target.isRemoved()) {
				entityClass = target.getClass().getName();
				String tid = entityTypeId(target.getType());
				entityId = tid == null ? null : "entity:" + tid;
			}
		}

		return new StateContext(
				drivingClass, drivingEntityId,
				mainClass, mainId,
				offClass, offId,
				blockClass, blockId,
				entityClass, entityId);
	}

	/**
	 * The concrete runtime class name of a non-empty stack's item, or {@code null} when the stack
	 * is empty.
	 */
	private static String itemClass(ItemStack stack) {
		// Null and empty stacks are both treated as no item, so the class and id stay null
		// together.
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		return stack.getItem().getClass().getName();
	}

	/** Stable registry id of a non-empty stack's item, or {@code null} when the stack is empty. */
	private static String itemId(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return key == null ? null : key.toString();
	}

	/** Stable registry id of an entity type, or {@code null} when the key is unresolved. */
	private static String entityTypeId(EntityType<?> type) {
		if (type == null) {
			return null;
		}
		Identifier key = EntityType.getKey(type);
		return key == null ? null : key.toString();
	}
}
