/*
 * Stops hoppers from pulling items out of a locked block above them and from pushing items into a
 * locked neighbour. It does this by returning false from the vanilla transfer methods before they
 * run.
 */
package com.zalralio.lockscontinue.mixin;

import com.zalralio.lockscontinue.lock.LockData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
public abstract class HopperBlockEntityMixin {
    @Inject(method = "suckInItems", at = @At("HEAD"), cancellable = true)
    private static void lockscontinue$denyLockedSource(
            Level level,
            Hopper hopper,
            CallbackInfoReturnable<Boolean> callbackInfo) {
        // Floors the hopper's coordinates, raised by one on the vertical axis, to get the position
        // of the block above it.
        BlockPos sourcePos = BlockPos.m_274561_(
                hopper.m_6343_(),
                hopper.m_6358_() + 1.0D,
                hopper.m_6446_());
        if (LockData.hasLock(level.m_7702_(sourcePos))) {
            // Setting the return value cancels the method, so no items move and the hopper reports
            // that no transfer happened.
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "ejectItems", at = @At("HEAD"), remap = false, cancellable = true)
    private static void lockscontinue$denyLockedDestination(
            Level level,
            BlockPos pos,
            BlockState state,
            HopperBlockEntity hopper,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // The destination is the neighbour in the direction stored in the hopper block state's
        // property.
        BlockPos destinationPos = pos.m_121945_(state.m_61143_(HopperBlock.f_54021_));
        if (LockData.hasLock(level.m_7702_(destinationPos))) {
            callbackInfo.setReturnValue(false);
        }
    }
}
