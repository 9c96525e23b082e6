/*
 * Hides the Forge item handler of container block entities that carry a lock, so capability-based
 * item access finds nothing while the lock remains.
 */
package com.zalralio.lockscontinue.mixin;

import com.zalralio.lockscontinue.lock.LockData;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chest block entities are targeted too, because they override getCapability and an injection into
 * the base method would not run for them.
 */
@Mixin({BaseContainerBlockEntity.class, ChestBlockEntity.class})
public abstract class BaseContainerBlockEntityMixin {
    @Inject(method = "getCapability", at = @At("HEAD"), remap = false, cancellable = true)
    private <T> void lockscontinue$denyItemHandler(Capability<T> capability, Direction side,
            CallbackInfoReturnable<LazyOptional<T>> cir) {
        if (capability == ForgeCapabilities.ITEM_HANDLER
                && LockData.hasLock((BaseContainerBlockEntity) (Object) this)) {
            // Other capabilities and unlocked containers fall through to the normal lookup.
            cir.setReturnValue(LazyOptional.empty());
        }
    }
}
