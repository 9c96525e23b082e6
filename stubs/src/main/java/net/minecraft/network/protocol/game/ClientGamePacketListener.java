// Stand-in for Minecraft's ClientGamePacketListener: what the client handles from the server.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * The handlers here take already-decoded values, such as a ChunkPos and block maps, where
 * vanilla's listener takes each packet object.
 */
public interface ClientGamePacketListener {
    void handleLevelChunk(ChunkPos pos, Map<BlockPos, BlockState> states, Map<BlockPos, CompoundTag> blockEntityTags);

    void handleForgetLevelChunk(ChunkPos pos);

    void handleBlockUpdate(BlockPos pos, BlockState state);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSound(SoundInstance sound);

    void handleSystemChat(Component message, boolean overlay);

    void handleSetTime(long gameTime);

    void handleOpenScreen(ChestMenu menu);
}
