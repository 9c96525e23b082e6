/*
 * Intercepts right-clicks on blocks for the client level. Using the lock item on a lockable
 * container, with m_6144_ true for the player, sends a request packet so the server can offer a
 * lock selection. A click on a position that LockManager tracks as locked is cancelled with FAIL.
 * If the item in the used hand cannot open that lock's type, the handler plays a rattle sound and
 * starts a shake in LockLevelRenderer.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.LocksContinue;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.network.LockNetwork;
import com.zalralio.lockscontinue.sound.ModSounds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = LocksContinue.MODID,
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class LockClientInteractionHandler {
    private LockClientInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Everything below casts the level to ClientLevel, so events for which m_5776_ is false
        // stop here.
        if (!event.getLevel().m_5776_()) {
            return;
        }

        ClientLevel level = (ClientLevel) event.getLevel();
        ItemStack heldItem = event.getEntity().m_21120_(event.getHand());
        // All three conditions must hold. The click is cancelled and the packet carries the
        // clicked position and hand for the server to act on.
        if (event.getEntity().m_6144_()
                && heldItem.m_150930_(ModItems.LOCK.get())
                && LockData.isLockableContainer(level.m_7702_(event.getPos()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            LockNetwork.CHANNEL.sendToServer(new LockNetwork.RequestLockSelectionPacket(
                    event.getPos().m_7949_(),
                    event.getHand()
            ));
            return;
        }

        // A null result means the position is not tracked, is in an unloaded chunk or belongs to
        // another level, and vanilla handling then proceeds untouched.
        LockManager.LockRecord lock = LockManager.getLoadedLock(level, event.getPos());
        if (lock == null) {
            return;
        }

        // The click is cancelled even when the held item fits the lock. Only the failure feedback
        // below depends on the item.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);

        LockType type = LockType.fromVariant(lock.variant());
        if (!type.canOpen(event.getEntity().m_21120_(event.getHand()))) {
            LockSoundHelper.playUi(ModSounds.LOCK_RATTLE.get(), 0.7F, 0.8F);
            LockLevelRenderer.shake(event.getPos());
        }
    }
}
