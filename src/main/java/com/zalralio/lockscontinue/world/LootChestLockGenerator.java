/*
 * Assigns at most one lock decision to each lootable container, and shares that decision between a
 * container and its connected half. markLootChest only sets a pending flag. The work happens
 * later, either in onChunkLoad for pending containers in a ServerLevel or in the public
 * tryGenerateLock during world generation. Both paths use the private tryGenerateLock, which picks
 * an instance, writes it (or removes stale lock tags) on every half, sets the checked flag and
 * clears pending. Each reports whether data changed, so the caller calls m_8092_(true) on the
 * chunk.
 */
package com.zalralio.lockscontinue.world;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lockscontinue", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LootChestLockGenerator {
    private LootChestLockGenerator() {
    }

    /**
     * Containers that fail isLockableContainer, or whose m_58904_ value has f_46443_ set, are left
     * alone; otherwise the container and any connected half are flagged pending.
     */
    public static void markLootChest(RandomizableContainerBlockEntity container) {
        if (!LockData.isLockableContainer(container)) {
            return;
        }
        if (container.m_58904_() != null && container.m_58904_().f_46443_) {
            return;
        }
        // Without an m_58904_ value no connected half can be looked up, so only this container is
        // flagged.
        if (container.m_58904_() == null) {
            markLootChestPending(container);
            return;
        }
        for (RandomizableContainerBlockEntity connectedContainer : getAvailableContainers(container.m_58904_(), container)) {
            markLootChestPending(connectedContainer);
        }
    }

    /**
     * Acts only on a WorldGenRegion. Any other BlockGetter, or a block entity that is not a
     * lockable RandomizableContainerBlockEntity, returns without touching data.
     */
    public static void tryGenerateLock(BlockGetter level, RandomSource random, BlockPos pos) {
        if (!(level instanceof WorldGenRegion)) {
            return;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof RandomizableContainerBlockEntity container) {
            if (!LockData.isLockableContainer(container)) {
                return;
            }
            if (tryGenerateLock(level, random, container)) {
                WorldGenRegion region = (WorldGenRegion) level;
                // Shifting right by 4 is floor division by 16, so 37 becomes 2 and -1 stays -1,
                // giving the chunk that holds pos.
                region.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8092_(true);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only chunk loads in a ServerLevel that yield a LevelChunk are handled.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        boolean changed = false;

        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            if (blockEntity instanceof RandomizableContainerBlockEntity container && LockData.isLockableContainer(container)) {
                // The |= keeps changed true once any container reports a change. migrateLegacy
                // runs on every lockable container, pending or not.
                changed |= LockData.migrateLegacy(container);

                // Only pending containers are rolled, so a chest decided earlier is not rolled
                // again on each load.
                if (container.getPersistentData().m_128471_(LockData.LOCK_PENDING_TAG)) {
                    changed |= tryGenerateLock(level, level.m_213780_(), container);
                }
            }
        }

        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Returns true when any tag on any half was written or removed.
     */
    private static boolean tryGenerateLock(BlockGetter level, RandomSource random, RandomizableContainerBlockEntity container) {
        List<RandomizableContainerBlockEntity> containers = getAvailableContainers(level, container);

        // allChecked starts true and is ANDed, while anyChecked starts false and is ORed.
        // existingInstance keeps the first non-null instance in list order.
        boolean allChecked = true;
        boolean anyChecked = false;
        LockInstance existingInstance = null;

        for (RandomizableContainerBlockEntity connectedContainer : containers) {
            CompoundTag persistentData = connectedContainer.getPersistentData();
            boolean checked = persistentData.m_128471_(LockData.LOCK_CHECKED_TAG);
            allChecked &= checked;
            anyChecked |= checked;

            if (existingInstance == null) {
                existingInstance = LockData.getLockInstance(connectedContainer);
            }
        }

        // When every half was already checked, no new lock is rolled and pending flags are left as
        // they are.
        if (allChecked) {
            return synchronizeInstance(containers, existingInstance);
        }

        // A fresh single chest gets a new loot lock. For a double chest whose old half was checked
        // with no lock, the result is null, so the new half stays unlocked to match. An instance
        // already present on either half takes priority over both cases.
        LockInstance instance;
        if (existingInstance != null) {
            instance = existingInstance;
        } else if (anyChecked) {
            instance = null;
        } else {
            instance = LockDefinitionManager.INSTANCE.createLootLock(level, random, container, LockData.getSourceLootTable(container));
        }

        boolean changed = false;

        for (RandomizableContainerBlockEntity connectedContainer : containers) {
            CompoundTag persistentData = connectedContainer.getPersistentData();
            if (!persistentData.m_128471_(LockData.LOCK_CHECKED_TAG)) {
                changed = true;
                persistentData.m_128379_(LockData.LOCK_CHECKED_TAG, true);
            }
            if (persistentData.m_128441_(LockData.LOCK_PENDING_TAG)) {
                changed = true;
                persistentData.m_128473_(LockData.LOCK_PENDING_TAG);
            }
            if (instance != null) {
                // A half is rewritten when its stored instance differs or LOCK_INSTANCE_TAG is not
                // present with type 10, so an equal instance stored incompletely is still
                // reapplied.
                if (!instance.equals(LockData.getLockInstance(connectedContainer)) || !persistentData.m_128425_(LockData.LOCK_INSTANCE_TAG, 10)) {
                    changed = true;
                    LockData.applyLock(connectedContainer, instance);
                }
            } else if (persistentData.m_128425_(LockData.LOCK_INSTANCE_TAG, 10) || persistentData.m_128425_(LockData.LOCK_VARIANT_TAG, 3)) {
                changed = true;
                persistentData.m_128473_(LockData.LOCK_INSTANCE_TAG);
                persistentData.m_128473_(LockData.LOCK_VARIANT_TAG);
            }
        }

        return changed;
    }

    /**
     * A null instance here means every half was checked and none carries a lock, so nothing is
     * written and false is returned.
     */
    private static boolean synchronizeInstance(List<RandomizableContainerBlockEntity> containers, LockInstance instance) {
        if (instance == null) {
            return false;
        }

        boolean changed = false;
        for (RandomizableContainerBlockEntity container : containers) {
            CompoundTag persistentData = container.getPersistentData();
            if (!instance.equals(LockData.getLockInstance(container)) || !persistentData.m_128425_(LockData.LOCK_INSTANCE_TAG, 10)) {
                LockData.applyLock(container, instance);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Checked containers are never flagged again, which keeps each chest to a single roll.
     */
    private static void markLootChestPending(RandomizableContainerBlockEntity container) {
        CompoundTag persistentData = container.getPersistentData();
        if (persistentData.m_128471_(LockData.LOCK_CHECKED_TAG)) {
            return;
        }
        persistentData.m_128379_(LockData.LOCK_PENDING_TAG, true);
        markOwningChunkUnsaved(container);
    }

    /**
     * In a ServerLevel the list holds this container first. The connected half is added only if
     * getConnectedPos gives a position, its chunk is found, and the block entity there is
     * lockable, so the list has at most two entries. Other BlockGetters defer to
     * LockData.getConnectedContainers.
     */
    private static List<RandomizableContainerBlockEntity> getAvailableContainers(BlockGetter level, RandomizableContainerBlockEntity container) {
        if (level instanceof ServerLevel serverLevel) {
            List<RandomizableContainerBlockEntity> containers = new ArrayList<>(2);
            containers.add(container);
            BlockPos connectedPos = LockData.getConnectedPos(container.m_58899_(), container.m_58900_());
            if (connectedPos == null) {
                return containers;
            }

            // Only look at the connected half if its chunk is already loaded
            LevelChunk connectedChunk = serverLevel.m_7726_().m_7131_(connectedPos.m_123341_() >> 4, connectedPos.m_123343_() >> 4);
            if (connectedChunk == null) {
                return containers;
            }

            BlockEntity connected = connectedChunk.m_7702_(connectedPos);
            if (connected instanceof RandomizableContainerBlockEntity connectedContainer && LockData.isLockableContainer(connectedContainer)) {
                containers.add(connectedContainer);
            }
            return containers;
        }

        return LockData.getConnectedContainers(level, container);
    }

    /**
     * Does nothing unless m_58904_ is a ServerLevel and the chunk lookup at the coordinates
     * shifted right by 4 returns non-null.
     */
    private static void markOwningChunkUnsaved(RandomizableContainerBlockEntity container) {
        if (!(container.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = container.m_58899_();
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk != null) {
            chunk.m_8092_(true);
        }
    }
}
