/*
 * Spawns a short-lived, enlarged item display of the revive effect item above a position, and
 * sends crit particles where there is no grave. Each display is recorded twice with the same
 * expiry: in a map keyed by entity UUID and level, and in a priority queue ordered by expiry. tick
 * must be called repeatedly: it pops due queue entries, discards the matching entities, and stops
 * after a fixed number of discards per call. clear discards every tracked display and empties both
 * structures.
 */
package de.selrivik.better_revive.util;

import com.mojang.math.Transformation;

import de.selrivik.better_revive.diagnostic.BetterReviveDiagnosticTest;
import de.selrivik.better_revive.item.ModItems;
import de.selrivik.better_revive.mixin.DisplayInvoker;
import de.selrivik.better_revive.mixin.DisplayItemDisplayInvoker;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ReviveEffectHelper
{
    /**
     * Pairs the UUID with the level because getEntity lookups are made on the level that holds the
     * display.
     */
    private record EffectEntry(UUID entityUuid, ServerLevel world) {}

    private record TimedEffect(EffectEntry effect, long expiresAtMs) {}

    private static final Map<EffectEntry, Long> activeEffects = new ConcurrentHashMap<>();
    /**
     * The earliest expiry sits at the head, so tick can stop at the first entry that is not yet
     * due.
     */
    private static final PriorityQueue<TimedEffect> expiryQueue =
            new PriorityQueue<>(Comparator.comparingLong(TimedEffect::expiresAtMs));
    /**
     * Due entries beyond this cap stay queued for the next tick call.
     */
    private static final int MAX_EFFECT_CLEANUPS_PER_TICK = 128;

    public static void spawnReviveEffect(ServerLevel world, double x, double y, double z)
    {
        Display.ItemDisplay display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, world);

        // Placed one block above the given y.
        display.setPos(x, y + 1.0, z);

        ((DisplayItemDisplayInvoker) display).betterRevive$invokeSetItemStack(
                new ItemStack(ModItems.REVIVE_EFFECT.get())
        );

        ((DisplayItemDisplayInvoker) display).betterRevive$invokeSetItemTransform(
                ItemDisplayContext.HEAD
        );

        ((DisplayInvoker) display).betterRevive$invokeSetBillboardConstraints(
                Display.BillboardConstraints.CENTER
        );

        ((DisplayInvoker) display).betterRevive$invokeSetTransformation(
                new Transformation(
                        new Vector3f(0, 0, 0),
                        new Quaternionf(),
                        new Vector3f(2f, 2f, 2f),
                        new Quaternionf()
                )
        );

        display.setCustomName(Component.literal("__brv_display__"));
        world.addFreshEntity(display);
        EffectEntry effect = new EffectEntry(display.getUUID(), world);
        // Lifetime is two seconds of wall-clock time, not game ticks.
        long expiresAt = System.currentTimeMillis() + 2000L;
        activeEffects.put(effect, expiresAt);
        // The map value and the queue entry share this expiry; tick only acts on a queue entry
        // while the map still holds the same value for that effect.
        expiryQueue.add(new TimedEffect(effect, expiresAt));
        // Reports the new display's UUID to diagnostics with no player attached.
        BetterReviveDiagnosticTest.observe(
                world.getServer(),
                null,
                BetterReviveDiagnosticTest.Feature.REVIVE_EFFECT,
                display.getUUID().toString()
        );
    }

    public static void spawnNoGraveParticles(ServerLevel world, double x, double y, double z)
    {
        // 50 crit particles spread 0.4 blocks on each axis around a point half a block above y,
        // with speed 0.2.
        world.sendParticles(
                ParticleTypes.CRIT,
                x,
                y + 0.5,
                z,
                50,
                0.4,
                0.4,
                0.4,
                0.2
        );
    }

    public static void tick()
    {
        if (activeEffects.isEmpty())
        {
            return;
        }

        long now = System.currentTimeMillis();
        int processed = 0;
        // With 200 due entries, 128 are discarded in this call and 72 in the next. Stale entries
        // are skipped without incrementing processed, so they do not use up the cap.
        while (processed < MAX_EFFECT_CLEANUPS_PER_TICK
                && !expiryQueue.isEmpty()
                && expiryQueue.peek().expiresAtMs() <= now)
        {
            TimedEffect timed = expiryQueue.poll();
            // Skip queue entries that were already cleared or replaced
            if (!activeEffects.remove(timed.effect(), timed.expiresAtMs()))
            {
                continue;
            }
            Entity entity = timed.effect().world().getEntity(timed.effect().entityUuid());
            // If the level no longer returns the entity, the tracking entry is still dropped and
            // nothing is discarded.
            if (entity != null)
            {
                entity.discard();
            }
            processed++;
        }
    }

    public static void clear()
    {
        for (EffectEntry effect : activeEffects.keySet())
        {
            Entity entity = effect.world().getEntity(effect.entityUuid());
            if (entity != null)
            {
                entity.discard();
            }
        }
        activeEffects.clear();
        expiryQueue.clear();
    }
}
