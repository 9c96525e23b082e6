/*
 * Pays out a lock's loot reward after LockData accepts a reward claim for the player. A tier
 * chosen from the metric value sets how many source and bonus loot rolls run. Each roll generates
 * items with a seed derived from the lock's seed, table, metric, roll and category. insertOrDrop
 * places the items into the player's open chest menu if there is one, otherwise into the lock's
 * containers, and drops any overflow at the first container. Runtime failures are logged rather
 * than thrown.
 */
package com.zalralio.lockscontinue.interaction;

import com.zalralio.lockscontinue.LocksContinue;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.definition.ResolvedRewardSnapshot;
import com.zalralio.lockscontinue.lock.definition.RewardTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class LockRewardDistributor {
    private LockRewardDistributor() {
    }

    public static void distribute(ServerLevel level, ServerPlayer player, List<RandomizableContainerBlockEntity> containers,
                                   LockInstance instance, ResolvedRewardSnapshot reward, int metricValue) {
        // A missing input or a refused claim ends the method before anything is generated; the
        // claim is attempted only after the other checks pass.
        if (containers == null || containers.isEmpty() || instance == null || reward == null
                || !LockData.claimReward(containers, player.m_20148_())) {
            return;
        }
        // A negative metric picks the tier for 0, but the unclamped value still feeds the seeds.
        RewardTier tier = reward.tierFor(Math.max(0, metricValue));
        try {
            RandomizableContainerBlockEntity primary = containers.get(0);
            Container openedContainer = openedContainer(player);
            // With a chest menu open, its container is the only target; otherwise all lock
            // containers are filled in list order.
            List<Container> targets = openedContainer == null ? new ArrayList<>(containers) : List.of(openedContainer);
            if (instance.sourceLootTable() != null) {
                // The source table is unpacked into the first container only when no chest menu is
                // open.
                if (openedContainer == null) {
                    try {
                        primary.m_59640_(player);
                    } catch (RuntimeException exception) {
                        LocksContinue.LOGGER.warn("Could not unpack source loot table {} at {}: {}",
                                instance.sourceLootTable(), primary.m_58899_(), exception.getMessage());
                    }
                }
                // The unpacked source table counts as the first roll
                for (int roll = 1; roll < Math.max(1, tier.sourceRolls()); roll++) {
                    generateInto(level, player, targets, primary.m_58899_(), instance.sourceLootTable(), instance,
                            metricValue, roll, "source", tier.sourceLuckBonus());
                }
            }
            if (tier.bonusLootTable() != null && tier.bonusRolls() > 0) {
                // Bonus rolls start at index 0 and get no luck bonus.
                for (int roll = 0; roll < tier.bonusRolls(); roll++) {
                    generateInto(level, player, targets, primary.m_58899_(), tier.bonusLootTable(), instance,
                            metricValue, roll, "bonus", 0.0D);
                }
            }
        } catch (RuntimeException exception) {
            // Items placed before an exception stay where they are, and the earlier claim is left
            // as it was.
            LocksContinue.LOGGER.error("Reward distribution failed for lock at {}: {}",
                    containers.get(0).m_58899_(), exception.getMessage());
        }
    }

    private static void generateInto(ServerLevel level, ServerPlayer player, List<? extends Container> targets,
                                     BlockPos rewardPos, ResourceLocation lootTableId, LockInstance instance,
                                     int metricValue, int roll, String category, double luckBonus) {
        // A table id unknown to the server's loot data is logged, and only this roll is skipped.
        if (!level.m_7654_().m_278653_().m_278706_(LootDataType.f_278413_).contains(lootTableId)) {
            LocksContinue.LOGGER.error("Missing reward loot table {} for {} reward at {}",
                    lootTableId, category, rewardPos);
            return;
        }
        LootTable lootTable = level.m_7654_().m_278653_().m_278676_(lootTableId);
        // The loot origin is the reward position and the player is the context entity. Luck is the
        // player's luck plus the given bonus.
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(rewardPos))
                .m_287289_(LootContextParams.f_81455_, player)
                .m_287239_(player.m_36336_() + (float)luckBonus)
                .m_287235_(LootContextParamSets.f_81411_);
        // Equal inputs always give the same seed, so a lock rolls the same loot again; changing
        // the roll or the category changes the seed.
        long seed = derivedSeed(instance.seed(), lootTableId, metricValue, roll, category);
        List<ItemStack> generated = lootTable.m_287214_(params, seed);
        for (ItemStack stack : generated) {
            insertOrDrop(level, targets, rewardPos, stack);
        }
    }

    private static void insertOrDrop(ServerLevel level, List<? extends Container> containers, BlockPos rewardPos,
                                     ItemStack generated) {
        if (generated == null || generated.m_41619_()) {
            return;
        }
        ItemStack remainder = generated.m_41777_();
        // First top up matching stacks, then fill empty slots, then drop what is left
        for (Container container : containers) {
            for (int slot = 0; slot < container.m_6643_() && !remainder.m_41619_(); slot++) {
                ItemStack existing = container.m_8020_(slot);
                // Example: a matching stack of 60 with a limit of 64 takes 4 from a remainder of
                // 10, leaving 6 for the next slots.
                if (!existing.m_41619_() && ItemStack.m_150942_(existing, remainder)
                        && existing.m_41613_() < Math.min(existing.m_41741_(), container.m_6893_())) {
                    int amount = Math.min(remainder.m_41613_(), Math.min(existing.m_41741_(), container.m_6893_()) - existing.m_41613_());
                    existing.m_41769_(amount);
                    remainder.m_41774_(amount);
                    container.m_6836_(slot, existing);
                }
            }
        }
        for (Container container : containers) {
            for (int slot = 0; slot < container.m_6643_() && !remainder.m_41619_(); slot++) {
                // Empty slots take at most one full stack each, and only if the container accepts
                // the item in that slot.
                if (container.m_8020_(slot).m_41619_() && container.m_7013_(slot, remainder)) {
                    int amount = Math.min(remainder.m_41613_(), remainder.m_41741_());
                    container.m_6836_(slot, remainder.m_255036_(amount));
                    remainder.m_41774_(amount);
                }
            }
            if (!remainder.m_41619_()) {
                container.m_6596_();
            }
        }
        // Whatever no container could hold spawns as an item entity centered on the reward block,
        // 0.65 above its base.
        if (!remainder.m_41619_()) {
            ItemEntity entity = new ItemEntity(level, rewardPos.m_123341_() + 0.5D, rewardPos.m_123342_() + 0.65D,
                    rewardPos.m_123343_() + 0.5D, remainder);
            entity.m_32060_();
            level.m_7967_(entity);
        }
    }

    private static Container openedContainer(ServerPlayer player) {
        if (player.f_36096_ instanceof ChestMenu menu) {
            return menu.m_39261_();
        }
        return null;
    }

    /**
     * Each input is multiplied by its own odd constant and XORed into the base; the int hash codes
     * and counters are widened to long before multiplying. The last three steps are the SplitMix64
     * finalizer, which spreads every input bit across the result.
     */
    private static long derivedSeed(long base, ResourceLocation table, int metricValue, int roll, String category) {
        long value = base;
        value ^= table.hashCode() * 0x9E3779B97F4A7C15L;
        value ^= metricValue * 0xD1B54A32D192ED03L;
        value ^= roll * 0x94D049BB133111EBL;
        value ^= category.hashCode() * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
