/*
 * Hooks BlockEntity so LockManager stays in step: each completed data load refreshes the entity's
 * entry and removal drops it.
 */
package com.zalralio.lockscontinue.mixin;

import com.zalralio.lockscontinue.client.LockManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class BlockEntityClientMixin {
    @Inject(method = "load(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("TAIL"))
    private void lockscontinue$refreshLockRegistry(CompoundTag tag, CallbackInfo ci) {
        // Casting through Object is needed because this mixin class is not a BlockEntity at
        // compile time.
        LockManager.refresh((BlockEntity)(Object)this);
    }

    @Inject(method = "setRemoved()V", at = @At("TAIL"))
    private void lockscontinue$removeFromLockRegistry(CallbackInfo ci) {
        // Runs at TAIL, after setRemoved's own logic.
        LockManager.remove((BlockEntity)(Object)this);
    }
}
