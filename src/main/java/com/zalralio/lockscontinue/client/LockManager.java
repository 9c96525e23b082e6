/*
 * Holds the client's view of locked containers for one level at a time. LOCKS maps a position to
 * its LockRecord, LOCK_POSITIONS_BY_CHUNK indexes those positions by chunk key, and LOADED_CHUNKS
 * records chunks seen as loaded. A chunk load clears that chunk's records and rebuilds them by
 * refreshing every block entity in it. A chunk unload clears them. A level unload, or any event
 * from a different level, wipes all three maps. Readers go through getLoadedLock, which answers
 * only for CURRENT_LEVEL and loaded chunks. A connected container is stored once, under the half
 * with the smaller packed position.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.LocksContinue;
import com.zalralio.lockscontinue.lock.LockData;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = LocksContinue.MODID,
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class LockManager {
    private static final ConcurrentMap<BlockPos, LockRecord> LOCKS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Long, Set<BlockPos>> LOCK_POSITIONS_BY_CHUNK = new ConcurrentHashMap<>();
    private static final Set<Long> LOADED_CHUNKS = ConcurrentHashMap.newKeySet();
    /**
     * The level the maps describe. beginLevel clears everything whenever a different level
     * appears.
     */
    private static volatile ClientLevel CURRENT_LEVEL;

    private LockManager() {
    }

    /**
     * This is a live key view, not a copy. Callers see later changes and should revalidate each
     * position, as the renderer does through getLoadedLock.
     */
    public static Collection<BlockPos> lockedPositions() {
        return LOCKS.keySet();
    }

    public static LockRecord getLoadedLock(ClientLevel level, BlockPos pos) {
        if (CURRENT_LEVEL != level) {
            return null;
        }

        // Positions in unloaded chunks give null even if a stale record remains.
        long chunkKey = ChunkPos.m_151388_(pos);
        if (!LOADED_CHUNKS.contains(chunkKey)) {
            return null;
        }

        // Connected containers are tracked under the half with the smaller packed position.
        BlockPos visualOwner = pos;
        BlockPos connectedPos = LockData.getConnectedPos(pos, level.m_8055_(pos));
        if (connectedPos != null && connectedPos.m_121878_() < visualOwner.m_121878_()) {
            visualOwner = connectedPos;
        }

        LockRecord record = LOCKS.get(visualOwner);
        // The record's own chunk is checked too, because the owning half can lie in a different
        // chunk from the clicked half.
        return record == null || !LOADED_CHUNKS.contains(record.chunkKey()) ? null : record;
    }

    public static void refresh(BlockEntity blockEntity) {
        // A block entity that is not a lockable container loses any record at its position.
        if (!LockData.isLockableContainer(blockEntity)) {
            remove(blockEntity);
            return;
        }

        // When m_58901_ is true, the record is dropped before the level is checked or switched.
        if (blockEntity.m_58901_()) {
            remove(blockEntity.m_58899_());
            return;
        }

        if (!(blockEntity.m_58904_() instanceof ClientLevel level)) {
            return;
        }

        // Refreshing a block entity from a new level resets all tracking before the record is
        // added.
        beginLevel(level);
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        // A container without lock data, or one marked unlocked, loses its record, so refresh
        // handles both adding and removing.
        if (!LockData.hasLockData(blockEntity) || LockData.isUnlocked(blockEntity)) {
            remove(pos);
            return;
        }

        BlockState state = blockEntity.m_58900_();
        Direction facing = LockData.getContainerFacing(state);
        // Every record carries a facing, so containers without one are not tracked.
        if (facing == null) {
            remove(pos);
            return;
        }

        BlockPos connectedPos = LockData.getConnectedPos(pos, state);
        // Only the half with the smaller packed position keeps a record. The other half removes
        // its own record and returns. If the owner is refreshed, it also clears any stale record
        // under the other half.
        if (connectedPos != null && pos.m_121878_() > connectedPos.m_121878_()) {
            remove(pos);
            return;
        }
        if (connectedPos != null) {
            remove(connectedPos);
        }

        long chunkKey = ChunkPos.m_151388_(pos);
        // Marks the chunk as loaded here too, so a refresh arriving outside a load event still
        // yields a readable record.
        LOADED_CHUNKS.add(chunkKey);
        register(new LockRecord(pos, LockData.getVariant(blockEntity), facing, chunkKey));
    }

    public static void remove(BlockEntity blockEntity) {
        if (blockEntity != null) {
            remove(blockEntity.m_58899_());
        }
    }

    public static void remove(BlockPos pos) {
        // Unknown positions are a no-op. The chunk's set is removed only once it is empty, and the
        // two-argument remove leaves a set that was replaced in the meantime.
        LockRecord removed = LOCKS.remove(pos);
        if (removed == null) {
            return;
        }

        Set<BlockPos> positions = LOCK_POSITIONS_BY_CHUNK.get(removed.chunkKey());
        if (positions != null && positions.remove(pos) && positions.isEmpty()) {
            LOCK_POSITIONS_BY_CHUNK.remove(removed.chunkKey(), positions);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ClientLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        beginLevel(level);
        // The chunk's old records are cleared before rescanning, so locks whose block entities are
        // gone do not survive a reload.
        long chunkKey = chunk.m_7697_().m_45588_();
        LOADED_CHUNKS.add(chunkKey);
        clearChunkLocks(chunkKey);
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            refresh(blockEntity);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Unloads from any level other than the current one are ignored, so they cannot clear its
        // data.
        if (!(event.getLevel() instanceof ClientLevel level)
                || CURRENT_LEVEL != level
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        long chunkKey = chunk.m_7697_().m_45588_();
        LOADED_CHUNKS.remove(chunkKey);
        clearChunkLocks(chunkKey);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only the current level's unload resets state. After that, the next chunk load or refresh
        // sets a new level.
        if (event.getLevel() instanceof ClientLevel level && CURRENT_LEVEL == level) {
            clearAll();
            CURRENT_LEVEL = null;
        }
    }

    private static void beginLevel(ClientLevel level) {
        if (CURRENT_LEVEL == level) {
            return;
        }

        clearAll();
        CURRENT_LEVEL = level;
    }

    private static void register(LockRecord record) {
        // If a position's record moves to a different chunk key, the old chunk's index drops the
        // position. Otherwise the existing entry is reused.
        LockRecord previous = LOCKS.put(record.pos(), record);
        if (previous != null && previous.chunkKey() != record.chunkKey()) {
            Set<BlockPos> oldPositions = LOCK_POSITIONS_BY_CHUNK.get(previous.chunkKey());
            if (oldPositions != null) {
                oldPositions.remove(record.pos());
            }
        }

        LOCK_POSITIONS_BY_CHUNK
                .computeIfAbsent(record.chunkKey(), ignored -> ConcurrentHashMap.newKeySet())
                .add(record.pos());
    }

    private static void clearChunkLocks(long chunkKey) {
        // Removing the chunk's set first and then its records leaves no index entry behind.
        // Records now tagged with a different chunk are kept, and the two-argument remove skips a
        // record replaced concurrently.
        Set<BlockPos> positions = LOCK_POSITIONS_BY_CHUNK.remove(chunkKey);
        if (positions == null) {
            return;
        }

        for (BlockPos pos : positions) {
            LockRecord record = LOCKS.get(pos);
            if (record != null && record.chunkKey() == chunkKey) {
                LOCKS.remove(pos, record);
            }
        }
    }

    private static void clearAll() {
        LOCKS.clear();
        LOCK_POSITIONS_BY_CHUNK.clear();
        LOADED_CHUNKS.clear();
    }

    /**
     * pos is the owning half, variant selects the LockType and the lock item, and chunkKey is the
     * chunk containing pos.
     */
    public record LockRecord(BlockPos pos, int variant, Direction facing, long chunkKey) {
    }
}
