/*
 * Handles right-clicks on blocks from the Forge bus. The handler returns early when m_5776_ is
 * true and passes sneak-clicks with a lock item to a separate flow. It then asks
 * LockSessionManager for a locked container at the clicked position. For a locked container, it
 * cancels normal use and either sends the lockpick_required message or starts a lock session.
 */
package com.zalralio.lockscontinue.interaction;

import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lockscontinue", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockInteractionHandler {
    private LockInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (level.m_5776_()) {
            return;
        }

        // Sneak-clicking a container with a lock is handled by the lock selection flow instead
        Player player = event.getEntity();
        // Each of the three conditions must hold, so sneaking with any other item falls through to
        // the lock check below.
        if (player.m_6144_()
                && player.m_21120_(event.getHand()).m_150930_(ModItems.LOCK.get())
                && LockData.isLockableContainer(level.m_7702_(event.getPos()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // LockSessionManager needs a ServerPlayer, so any other Player gets no lock handling here.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        RandomizableContainerBlockEntity lockedContainer =
                LockSessionManager.findLockedContainer(serverPlayer.m_284548_(), event.getPos());
        // A null result means there is no lock at this position, so the normal interaction
        // continues.
        if (lockedContainer == null) {
            return;
        }

        // Cancelling before the tool check means a locked container never opens normally, whatever
        // the player holds.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);

        LockType type = LockType.fromVariant(LockData.getVariant(lockedContainer));
        ItemStack tool = player.m_21120_(event.getHand());
        if (!type.canOpen(tool)) {
            player.m_5661_(Component.m_237115_("message.lockscontinue.lockpick_required"), true);
            return;
        }

        // The session gets the hand that was used, the same hand whose stack passed canOpen.
        LockSessionManager.begin(serverPlayer, lockedContainer.m_58899_(), type, event.getHand());
    }
}
