/*
 * Registers the lock definition manager as a data reload listener and keeps blocks whose block
 * entity carries a lock from being broken by players or destroyed by explosions.
 */
package com.zalralio.lockscontinue.event;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lockscontinue", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForgeEvent {
    @SubscribeEvent
    public static void addReloadListeners(AddReloadListenerEvent event) {
        event.addListener(LockDefinitionManager.INSTANCE);
    }

    @SubscribeEvent
    public static void protectLockedContainerFromBreaking(BlockEvent.BreakEvent event) {
        // Sneaking creative players may break locked containers
        if (event.getPlayer().m_7500_() && event.getPlayer().m_6144_()) {
            return;
        }

        // Cancelling the event keeps the block and its contents in place; a block whose entity has
        // no lock breaks normally.
        var blockEntity = event.getLevel().m_7702_(event.getPos());
        if (LockData.hasLock(blockEntity)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void protectLockedContainerFromExplosion(ExplosionEvent.Detonate event) {
        // Removing a position from the affected list spares only that block, and the rest of the
        // blast goes ahead.
        event.getAffectedBlocks().removeIf(pos -> {
            var blockEntity = event.getLevel().m_7702_(pos);
            return LockData.hasLock(blockEntity);
        });
    }
}
