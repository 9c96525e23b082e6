// Stand-in for Minecraft's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * The client's mirror of the server's level, built from what the server sends.
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft) {
        super(true, OVERWORLD);
        this.minecraft = minecraft;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Plays a sound only for the local player's own actions, as vanilla's client level does.
     */
    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == minecraft.player) {
            minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, Vec3.m_82512_(pos)));
        }
    }

    /**
     * A chunk from the server: its blocks, then each block entity made and fed its update tag, then
     * Forge's load event on the client.
     */
    public void loadChunk(ChunkPos pos, Map<BlockPos, BlockState> states, Map<BlockPos, CompoundTag> blockEntityTags) {
        if (getChunk(pos.x(), pos.z()) != null) {
            removeChunk(pos).clearAllBlockEntities();
        }
        LevelChunk chunk = new LevelChunk(this, pos);
        addChunk(chunk);
        states.forEach(chunk::setBlockState);
        blockEntityTags.forEach((blockPos, tag) -> {
            BlockEntity blockEntity = chunk.m_7702_(blockPos);
            if (blockEntity != null && !tag.isEmpty()) {
                blockEntity.handleUpdateTag(tag);
            }
        });
        chunk.m_8092_(false);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
    }

    public void unloadChunk(ChunkPos pos) {
        LevelChunk chunk = getChunk(pos.x(), pos.z());
        if (chunk != null) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
            removeChunk(pos);
            chunk.clearAllBlockEntities();
        }
    }
}
