/*
 * Hooks block entity loading and client sync for locks. After NBT load it migrates legacy lock
 * data and marks loot chests for lock generation. For sync it puts the persistent data into the
 * update tag under ForgeData. It also forces a data packet whenever lock data or an unlocked state
 * exists, so the client receives that state.
 */
package com.zalralio.lockscontinue.mixin;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.world.LootChestLockGenerator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntity.class)
public abstract class BlockEntityMixin {
    @Inject(method = "load(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"))
    private void lockscontinue$markLootChestFromLoadedTag(
            CompoundTag tag,
            CallbackInfo ci
    ) {
        BlockEntity blockEntity = (BlockEntity) (Object) this;
        // Migration is skipped when no level is attached or when the level's m_5776_ check is
        // true.
        if (blockEntity.m_58904_() != null && !blockEntity.m_58904_().m_5776_()) {
            LockData.migrateLegacy(blockEntity);
        }

        // Only randomizable containers hold loot tables, so other block entities stop here, after
        // migration.
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            return;
        }

        // 8 is the NBT string tag type
        boolean hasVanillaLootTable = tag.m_128425_("LootTable", 8);
        boolean hasLootrLootTable = tag.m_128425_("specialLootChest_table", 8);

        // Either the vanilla key or the Lootr key marks the chest.
        if (hasVanillaLootTable || hasLootrLootTable) {
            LootChestLockGenerator.markLootChest(container);
        }
    }

    @Inject(method = "getUpdateTag()Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"))
    private void lockscontinue$syncLockData(CallbackInfoReturnable<CompoundTag> callbackInfo) {
        BlockEntity blockEntity = (BlockEntity) (Object) this;
        if (!LockData.hasLock(blockEntity) && !LockData.isUnlocked(blockEntity)) {
            return;
        }

        // The whole persistent data tag is written under the ForgeData key, not only the lock
        // entries.
        callbackInfo.getReturnValue()
                .m_128365_("ForgeData", blockEntity.getPersistentData().m_6426_());
    }

    @Inject(method = "getUpdatePacket()Lnet/minecraft/network/protocol/Packet;", at = @At("HEAD"), cancellable = true)
    private void lockscontinue$sendLockData(
            CallbackInfoReturnable<Packet<ClientGamePacketListener>> callbackInfo
    ) {
        BlockEntity blockEntity = (BlockEntity) (Object) this;
        if (!LockData.hasLockData(blockEntity) && !LockData.isUnlocked(blockEntity)) {
            return;
        }

        // The packet built from the block entity takes its tag from getUpdateTag, which the
        // injection above extends with the lock data.
        callbackInfo.setReturnValue(ClientboundBlockEntityDataPacket.m_195640_(blockEntity));
    }
}
