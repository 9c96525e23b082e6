/*
 * Stores and reads lock state for chests, barrels and shulker boxes in each block entity's
 * persistent data, under the string keys declared at the top. A lock is kept as a saved
 * LockInstance. Older data that holds only an integer variant is turned into an instance when
 * read, and migrateLegacy writes that instance back. Double chests are passed around as the list
 * from getConnectedContainers, and the snapshot, attempt and claim methods write the same values
 * to every container in it, so either half reports the same state. Those list writers also call
 * m_6596_ and mark the chunk unsaved, while applyLock and clearLock only edit the tag.
 */
package com.zalralio.lockscontinue.lock;

import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;
import com.zalralio.lockscontinue.lock.definition.RewardAttemptState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

public final class LockData {
    public static final String LOCK_CHECKED_TAG = "lockscontinue_lock_checked";
    public static final String LOCK_PENDING_TAG = "lockscontinue_lock_pending";
    public static final String LOCK_INSTANCE_TAG = "lockscontinue_lock";
    public static final String LOCK_VARIANT_TAG = "lockscontinue_lock_variant";
    public static final String LOCK_UNLOCKED_TAG = "lockscontinue_lock_unlocked";
    public static final String REWARD_ATTEMPTS_TAG = "lockscontinue_reward_attempts";
    public static final String REWARD_CLAIMED_TAG = "lockscontinue_reward_claimed";

    private LockData() {}

    /**
     * A block entity qualifies only if it is a RandomizableContainerBlockEntity and its state is
     * one getContainerFacing recognises. Every reader below returns its empty value for anything
     * else.
     */
    public static boolean isLockableContainer(BlockEntity blockEntity) {
        return blockEntity instanceof RandomizableContainerBlockEntity
                && getContainerFacing(blockEntity.m_58900_()) != null;
    }

    /**
     * Returns the facing property for chest, barrel and shulker box states and null for any other
     * block, which is the test isLockableContainer relies on.
     */
    public static Direction getContainerFacing(BlockState state) {
        if (state.m_60734_() instanceof ChestBlock) {
            return state.m_61143_(ChestBlock.f_51478_);
        }
        if (state.m_60734_() instanceof BarrelBlock) {
            return state.m_61143_(BarrelBlock.f_49042_);
        }
        if (state.m_60734_() instanceof ShulkerBoxBlock) {
            return state.m_61143_(ShulkerBoxBlock.f_56183_);
        }
        return null;
    }

    /**
     * True when either a saved instance or a legacy variant is present, whether or not the
     * unlocked flag is set.
     */
    public static boolean hasLockData(BlockEntity blockEntity) {
        return isLockableContainer(blockEntity) && getLockInstance(blockEntity) != null;
    }

    /**
     * Adds the unlocked check, because applyLock clears that flag while clearLock sets it.
     */
    public static boolean hasLock(BlockEntity blockEntity) {
        return hasLockData(blockEntity) && !isUnlocked(blockEntity);
    }

    /**
     * Returns null for non-chests and single chests. For one half of a double chest, the other
     * half is taken as one step from pos in the direction ChestBlock.m_51584_ gives for the state.
     */
    public static BlockPos getConnectedPos(BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof ChestBlock) || state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return null;
        }
        Direction facing = ChestBlock.m_51584_(state);
        return pos.m_121945_(facing);
    }

    /**
     * The given container is always the first entry. A second entry is added only when the
     * container is a chest whose neighbour position holds another lockable container at a
     * different position, so the list has one or two entries.
     */
    public static List<RandomizableContainerBlockEntity> getConnectedContainers(BlockGetter level,
                                                                               RandomizableContainerBlockEntity container) {
        List<RandomizableContainerBlockEntity> containers = new ArrayList<>(2);
        containers.add(container);
        if (!(container instanceof ChestBlockEntity chest)) {
            return containers;
        }

        BlockPos connectedPos = getConnectedPos(chest.m_58899_(), chest.m_58900_());
        if (connectedPos == null) {
            return containers;
        }

        BlockEntity connected = level.m_7702_(connectedPos);
        if (connected instanceof RandomizableContainerBlockEntity connectedContainer
                && isLockableContainer(connectedContainer)
                && !connectedContainer.m_58899_().equals(chest.m_58899_())) {
            containers.add(connectedContainer);
        }
        return containers;
    }

    /**
     * Reads only the flag that clearLock sets, and answers false for anything that is not a
     * lockable container.
     */
    public static boolean isUnlocked(BlockEntity blockEntity) {
        return isLockableContainer(blockEntity)
                && blockEntity.getPersistentData().m_128471_(LOCK_UNLOCKED_TAG);
    }

    /**
     * Prefers the nested instance tag. If that tag is absent, or load returns null for it, falls
     * back to the legacy integer variant and builds an instance on the fly without storing it.
     * Returns null when neither is present.
     */
    public static LockInstance getLockInstance(BlockEntity blockEntity) {
        if (!isLockableContainer(blockEntity)) {
            return null;
        }

        CompoundTag data = blockEntity.getPersistentData();
        if (data.m_128425_(LOCK_INSTANCE_TAG, 10)) {
            LockInstance instance = LockInstance.load(data.m_128469_(LOCK_INSTANCE_TAG));
            if (instance != null) {
                return instance;
            }
        }
        if (data.m_128425_(LOCK_VARIANT_TAG, 3)) {
            return LockInstance.fromLegacyVariant(data.m_128451_(LOCK_VARIANT_TAG), legacySeed(blockEntity));
        }
        return null;
    }

    /**
     * Acts only when a legacy variant exists and no instance has been stored yet, so a second call
     * returns false.
     */
    public static boolean migrateLegacy(BlockEntity blockEntity) {
        if (!isLockableContainer(blockEntity)) {
            return false;
        }
        CompoundTag data = blockEntity.getPersistentData();
        if (data.m_128425_(LOCK_INSTANCE_TAG, 10)
                || !data.m_128425_(LOCK_VARIANT_TAG, 3)) {
            return false;
        }
        // The seed is computed while the variant key still exists, because legacySeed reads it.
        // This gives the same instance getLockInstance produced before migration.
        LockInstance migrated = LockInstance.fromLegacyVariant(data.m_128451_(LOCK_VARIANT_TAG), legacySeed(blockEntity));
        data.m_128365_(LOCK_INSTANCE_TAG, migrated.save());
        data.m_128379_(LOCK_CHECKED_TAG, true);
        data.m_128473_(LOCK_VARIANT_TAG);
        markOwningChunkUnsaved(blockEntity);
        return true;
    }

    /**
     * Builds a normal-difficulty lock with no source loot table or affixes, seeded from the
     * position and any stored variant. The definition manager attaches a reward snapshot before
     * the instance is stored.
     */
    public static void applyLock(RandomizableContainerBlockEntity container, LockType type) {
        LockInstance instance = LockInstance.create(
                type, LockInstance.NORMAL_DIFFICULTY, legacySeed(container), null, List.of());
        applyLock(container, LockDefinitionManager.INSTANCE.withRewardSnapshot(instance));
    }

    /**
     * Removes the pending, unlocked, legacy variant, attempt and claim keys, so a relocked
     * container starts with no earlier progress, then stores the new instance. It neither calls
     * m_6596_ nor marks the chunk.
     */
    public static void applyLock(RandomizableContainerBlockEntity container, LockInstance instance) {
        CompoundTag data = container.getPersistentData();
        data.m_128379_(LOCK_CHECKED_TAG, true);
        data.m_128473_(LOCK_PENDING_TAG);
        data.m_128473_(LOCK_UNLOCKED_TAG);
        data.m_128473_(LOCK_VARIANT_TAG);
        data.m_128473_(REWARD_ATTEMPTS_TAG);
        data.m_128473_(REWARD_CLAIMED_TAG);
        data.m_128365_(LOCK_INSTANCE_TAG, instance.save());
    }

    /**
     * Reads the lock only from the first container and asks definitions to fill in the reward
     * snapshot. Every container is rewritten only when the result differs, so once the snapshot is
     * stored, later calls write nothing. Returns null for a null or empty list or when no lock is
     * found.
     */
    public static LockInstance materializeRewardSnapshot(List<RandomizableContainerBlockEntity> containers,
                                                        LockDefinitionManager definitions) {
        if (containers == null || containers.isEmpty()) {
            return null;
        }
        LockInstance current = getLockInstance(containers.get(0));
        if (current == null) {
            return null;
        }
        LockInstance hydrated = definitions.withRewardSnapshot(current);
        if (hydrated.equals(current)) {
            return hydrated;
        }
        for (RandomizableContainerBlockEntity container : containers) {
            container.getPersistentData().m_128365_(LOCK_INSTANCE_TAG, hydrated.save());
            container.m_6596_();
            markOwningChunkUnsaved(container);
        }
        return hydrated;
    }

    /**
     * Looks up the entry under the player's UUID string in each container in list order and
     * returns the first state that loads. Returns null for null arguments or when no container
     * holds a loadable entry.
     */
    public static RewardAttemptState getRewardAttempt(List<RandomizableContainerBlockEntity> containers, UUID playerId) {
        if (containers == null || playerId == null) {
            return null;
        }
        String playerKey = playerId.toString();
        for (RandomizableContainerBlockEntity container : containers) {
            CompoundTag attempts = container.getPersistentData().m_128469_(REWARD_ATTEMPTS_TAG);
            if (attempts.m_128425_(playerKey, 10)) {
                RewardAttemptState state = RewardAttemptState.load(attempts.m_128469_(playerKey), playerId);
                if (state != null) {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Writes the state under the player's key into every container, so both halves of a double
     * chest hold the same record.
     */
    public static void saveRewardAttempt(List<RandomizableContainerBlockEntity> containers,
                                        RewardAttemptState state) {
        if (containers == null || state == null) {
            return;
        }
        String playerKey = state.playerId().toString();
        for (RandomizableContainerBlockEntity container : containers) {
            CompoundTag data = container.getPersistentData();
            CompoundTag attempts = data.m_128469_(REWARD_ATTEMPTS_TAG);
            attempts.m_128365_(playerKey, state.save());
            // The attempts tag is stored again after the edit, so the entry is saved whether or
            // not the tag read back was already held in data.
            data.m_128365_(REWARD_ATTEMPTS_TAG, attempts);
            container.m_6596_();
            markOwningChunkUnsaved(container);
        }
    }

    /**
     * With a null player, Lootr containers skip the prior-claim check and every container gets the
     * single flag.
     */
    public static boolean claimReward(List<RandomizableContainerBlockEntity> containers) {
        return claimReward(containers, null);
    }

    /**
     * Returns true only when this call records the claim. For example, when player A claims a
     * Lootr double chest, both halves get A's key. A second call by A returns false, and a first
     * call by player B still returns true.
     */
    public static boolean claimReward(List<RandomizableContainerBlockEntity> containers, UUID playerId) {
        if (containers == null || containers.isEmpty()) {
            return false;
        }
        // Lootr containers track claims per player; others use a single flag.
        boolean lootr = containers.stream().anyMatch(LockData::isLootrContainer);
        if (!lootr && containers.stream().anyMatch(container ->
                container.getPersistentData().m_128471_(REWARD_CLAIMED_TAG))) {
            return false;
        }
        // The empty key is never read, because both per-player branches also require a non-null
        // player.
        String playerKey = playerId == null ? "" : playerId.toString();
        if (lootr && playerId != null && containers.stream().anyMatch(container ->
                container.getPersistentData().m_128469_(REWARD_CLAIMED_TAG).m_128471_(playerKey))) {
            return false;
        }
        for (RandomizableContainerBlockEntity container : containers) {
            if (lootr && playerId != null) {
                CompoundTag claimed = container.getPersistentData().m_128469_(REWARD_CLAIMED_TAG);
                claimed.m_128379_(playerKey, true);
                container.getPersistentData().m_128365_(REWARD_CLAIMED_TAG, claimed);
            } else {
                container.getPersistentData().m_128379_(REWARD_CLAIMED_TAG, true);
            }
            container.m_6596_();
            markOwningChunkUnsaved(container);
        }
        return true;
    }

    /**
     * Reads only the single claimed flag, true if any container in the list has it.
     */
    public static boolean isRewardClaimed(List<RandomizableContainerBlockEntity> containers) {
        return containers != null && containers.stream().anyMatch(container ->
                container.getPersistentData().m_128471_(REWARD_CLAIMED_TAG));
    }

    /**
     * Treats a container as Lootr when the tag returned by m_187480_ holds a type 8 entry under
     * "specialLootChest_table". Any runtime exception from that lookup counts as not Lootr.
     */
    public static boolean isLootrContainer(RandomizableContainerBlockEntity container) {
        try {
            return container.m_187480_().m_128425_("specialLootChest_table", 8);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns -1 for a non-lockable entity or one with no lock. Otherwise returns the variant of
     * the matching type, and an unknown type id becomes variant 0 through fromResourceId.
     */
    public static int getVariant(BlockEntity blockEntity) {
        if (!isLockableContainer(blockEntity)) {
            return -1;
        }
        LockInstance instance = getLockInstance(blockEntity);
        return instance == null ? -1 : LockType.fromResourceId(instance.lockType()).variant();
    }

    /**
     * Returns ItemStack.f_41583_ when there is no lock, otherwise one item picked by lockItem from
     * the type's variant.
     */
    public static ItemStack getLockStack(BlockEntity blockEntity) {
        if (!isLockableContainer(blockEntity)) {
            return ItemStack.f_41583_;
        }
        LockInstance instance = getLockInstance(blockEntity);
        return instance == null
                ? ItemStack.f_41583_
                : new ItemStack(lockItem(LockType.fromResourceId(instance.lockType()).variant()));
    }

    /**
     * Sets the unlocked flag instead of only deleting data, so isUnlocked reports true afterward.
     * Attempt and claim keys are left in place.
     */
    public static void clearLock(RandomizableContainerBlockEntity container) {
        CompoundTag data = container.getPersistentData();
        data.m_128473_(LOCK_INSTANCE_TAG);
        data.m_128473_(LOCK_VARIANT_TAG);
        data.m_128473_(LOCK_PENDING_TAG);
        data.m_128379_(LOCK_UNLOCKED_TAG, true);
    }

    /**
     * Tries "LootTable" first, then "specialLootChest_table", and skips a key whose value
     * m_135820_ turns into null. Returns null when neither key gives an id.
     */
    public static ResourceLocation getSourceLootTable(RandomizableContainerBlockEntity container) {
        CompoundTag tag = container.m_187480_();
        for (String key : new String[]{"LootTable", "specialLootChest_table"}) {
            if (tag.m_128425_(key, 8)) {
                ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(key));
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }

    // Deterministic seed derived from the block position and the legacy variant.
    private static long legacySeed(BlockEntity blockEntity) {
        // Both multiplications wrap on overflow. Because * binds tighter than ^, the two products
        // are XORed, and the int variant is widened to long before its multiplication.
        long seed = blockEntity.m_58899_().m_121878_();
        int variant = blockEntity.getPersistentData().m_128451_(LOCK_VARIANT_TAG);
        return seed * 0x9E3779B97F4A7C15L ^ variant * 0xD1B54A32D192ED03L;
    }

    /**
     * Does nothing outside a ServerLevel or when the chunk lookup returns null. Each coordinate is
     * shifted right by 4, which floors, so -1 maps to chunk -1 and 17 maps to chunk 1.
     */
    private static void markOwningChunkUnsaved(BlockEntity blockEntity) {
        if (!(blockEntity.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = blockEntity.m_58899_();
        LevelChunk chunk = level.m_7726_().m_7131_(
                pos.m_123341_() >> 4,
                pos.m_123343_() >> 4);
        if (chunk != null) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Uses the same mapping as LockType.fromVariant. floorMod wraps negative values, so -1 gives 3
     * and the rotary lock item.
     */
    public static Item lockItem(int variant) {
        return switch (Math.floorMod(variant, 4)) {
            case 0 -> ModItems.MEMORY_LOCK.get();
            case 1 -> ModItems.PIN_LOCK.get();
            case 2 -> ModItems.PIPE_LOCK.get();
            default -> ModItems.ROTARY_LOCK.get();
        };
    }
}
