// Stand-in for Minecraft's ClientPacketListener: applies what the server sends to the client.
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private ClientLevel level() {
        return minecraft.f_91073_;
    }

    @Override
    public void handleLevelChunk(ChunkPos pos, Map<BlockPos, BlockState> states, Map<BlockPos, CompoundTag> blockEntityTags) {
        level().loadChunk(pos, states, blockEntityTags);
    }

    @Override
    public void handleForgetLevelChunk(ChunkPos pos) {
        level().unloadChunk(pos);
    }

    @Override
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        level().setBlock(pos, state);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level().m_7702_(packet.getPos());
        if (blockEntity != null) {
            blockEntity.onDataPacket(packet);
        }
    }

    @Override
    public void handleSound(SoundInstance sound) {
        minecraft.m_91106_().m_120367_(sound);
    }

    @Override
    public void handleSystemChat(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message);
        } else {
            minecraft.gui.addChat(message);
        }
    }

    @Override
    public void handleSetTime(long gameTime) {
        // Only the game time is set; Minecraft's time packet also carries the day time.
        level().setGameTime(gameTime);
    }

    @Override
    public void handleOpenScreen(ChestMenu menu) {
        // Always opens a ContainerScreen, where Minecraft picks the screen by the menu type.
        minecraft.m_91152_(new ContainerScreen(menu));
    }
}
