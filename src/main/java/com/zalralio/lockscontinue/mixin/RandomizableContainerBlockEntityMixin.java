/*
 * Rolls a possible lock for a container each time the static setLootTable overload of
 * RandomizableContainerBlockEntity gives it a loot table, by handing the same level, random source
 * and position to LootChestLockGenerator.
 */
package com.zalralio.lockscontinue.mixin;

import com.zalralio.lockscontinue.world.LootChestLockGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RandomizableContainerBlockEntity.class)
public abstract class RandomizableContainerBlockEntityMixin {
    /**
     * TAIL places the call after the target's body, so the table is already applied when the
     * generator runs; the descriptor has to match that exact four-argument static overload for the
     * injection to land.
     */
    @Inject(method = "setLootTable(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/util/RandomSource;Lnet/minecraft/core/BlockPos;Lnet/minecraft/resources/ResourceLocation;)V", at = @At("TAIL"))
    private static void lockscontinue$generateLootLock(BlockGetter level, RandomSource random, BlockPos pos,
            ResourceLocation lootTable, CallbackInfo ci) {
        // Structure pieces call this while generating, so the lock is rolled once the table is set.
        LootChestLockGenerator.tryGenerateLock(level, random, pos);
    }
}
