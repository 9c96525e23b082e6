// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * The server's world, its chunk storage and generation, and what it sends to the players' clients.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, CompoundTag> savedChunks = new HashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false, OVERWORLD);
        this.server = server;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        loadedChunks().forEach(chunk -> sendChunk(player, chunk));
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }

    public void tick() {
        gameTime++;
        for (LevelChunk chunk : List.copyOf(loadedChunks())) {
            for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
                // Only hopper block entities tick here. Vanilla ticks every ticking block entity,
                // the entities and more.
                if (blockEntity instanceof HopperBlockEntity hopper && !hopper.m_58901_()) {
                    HopperBlockEntity.pushItemsTick(this, hopper.m_58899_(), hopper.m_58900_(), hopper);
                }
            }
        }
        // The time goes to every player on each tick here. Vanilla syncs it once every 20 ticks.
        players.forEach(player -> player.connection.sendToClient(() -> player.connection.clientListener().handleSetTime(gameTime)));
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState old, BlockState state) {
        for (ServerPlayer player : players) {
            player.connection.sendToClient(() -> player.connection.clientListener().handleBlockUpdate(pos, state));
        }
        m_7260_(pos, old, state, 3);
    }

    /**
     * Sends the block entity's update packet, when it has one, to every player.
     */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The flags argument is ignored, and every player gets the packet whatever their distance.
        // Vanilla sends it through the chunk holders only to players tracking that chunk.
        BlockEntity blockEntity = m_7702_(pos);
        Packet<ClientGamePacketListener> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet != null) {
            players.forEach(player -> player.connection.send(packet));
        }
    }

    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Every player but except hears it, however far away. Vanilla sends it only to players
        // within a range scaled by the volume.
        for (ServerPlayer player : players) {
            if (player != except) {
                SimpleSoundInstance instance = new SimpleSoundInstance(sound, source, volume, pitch, Vec3.m_82512_(pos));
                player.connection.sendToClient(() -> player.connection.clientListener().handleSound(instance));
            }
        }
    }

    public void explode(Vec3 center, float radius) {
        new Explosion(this, center, radius).explode();
    }

    /**
     * Loads the chunk from storage, or makes an empty one if it was never saved.
     */
    public LevelChunk loadChunk(int x, int z) {
        LevelChunk loaded = getChunk(x, z);
        if (loaded != null) {
            return loaded;
        }
        CompoundTag saved = savedChunks.remove(ChunkPos.asLong(x, z));
        return saved != null ? loadChunk(saved) : addLoadedChunk(new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk loadChunk(CompoundTag saved) {
        return addLoadedChunk(LevelChunk.load(this, saved));
    }

    /**
     * Runs a generation step over a new chunk, as structure pieces do, and loads the result.
     */
    public LevelChunk generateChunk(ChunkPos pos, Consumer<WorldGenRegion> step) {
        ProtoChunk proto = new ProtoChunk(pos);
        step.accept(new WorldGenRegion(this, proto, m_213780_().m_188505_()));
        return addLoadedChunk(new LevelChunk(this, proto));
    }

    private LevelChunk addLoadedChunk(LevelChunk chunk) {
        addChunk(chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        players.forEach(player -> sendChunk(player, chunk));
        return chunk;
    }

    /**
     * Unloads the chunk and keeps its saved form in storage; returns that form.
     */
    public CompoundTag unloadChunk(int x, int z) {
        LevelChunk chunk = removeChunk(new ChunkPos(x, z));
        if (chunk == null) {
            return null;
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        CompoundTag saved = chunk.save();
        savedChunks.put(chunk.m_7697_().m_45588_(), saved);
        chunk.clearAllBlockEntities();
        players.forEach(player -> player.connection.sendToClient(() -> player.connection.clientListener().handleForgetLevelChunk(chunk.m_7697_())));
        return saved;
    }

    private void sendChunk(ServerPlayer player, LevelChunk chunk) {
        Map<BlockPos, BlockState> states = new HashMap<>(chunk.getBlockStates());
        Map<BlockPos, CompoundTag> blockEntityTags = new LinkedHashMap<>();
        chunk.m_62954_().forEach((pos, blockEntity) -> blockEntityTags.put(pos, blockEntity.getUpdateTag()));
        player.connection.sendToClient(() -> player.connection.clientListener().handleLevelChunk(chunk.m_7697_(), states, blockEntityTags));
    }
}
