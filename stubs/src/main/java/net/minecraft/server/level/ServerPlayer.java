// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The player on the server, with the server's handling of the client's clicks (vanilla's
 * ServerPlayerGameMode).
 */
public class ServerPlayer extends Player {
    public final Connection connection;

    public ServerPlayer(ServerLevel level, UUID uuid, Connection connection) {
        super(level, uuid);
        this.connection = connection;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level();
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        connection.sendToClient(() -> connection.clientListener().handleSystemChat(message, actionBar));
    }

    /**
     * Opening a container rolls its loot table first, as vanilla's menu providers do, and the client
     * shows the menu's screen.
     */
    @Override
    public void openMenu(Container container) {
        for (Container part : container instanceof CompoundContainer compound ? compound.parts() : List.of(container)) {
            if (part instanceof RandomizableContainerBlockEntity randomizable) {
                randomizable.m_59640_(this);
            }
        }
        ChestMenu menu = new ChestMenu(container);
        f_36096_ = menu;
        connection.sendToClient(() -> connection.clientListener().handleOpenScreen(menu));
    }

    /**
     * The server's side of a click on a block: Forge's event, then, unless it is cancelled or the
     * player sneaks with something in hand, the block's own use.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(this, hand, hit.getBlockPos());
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean holdsSomething = !m_21120_(InteractionHand.MAIN_HAND).m_41619_() || !m_21120_(InteractionHand.OFF_HAND).m_41619_();
        if (m_6144_() && holdsSomething) {
            return InteractionResult.PASS;
        }
        BlockState state = m_284548_().m_8055_(hit.getBlockPos());
        return state.m_60664_(m_284548_(), this, hand, hit);
    }

    /**
     * The server's side of breaking a block: Forge's break event, then the block goes unless the
     * event was cancelled.
     */
    public boolean destroyBlock(BlockPos pos) {
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(m_284548_(), pos, this))
                && m_284548_().removeBlock(pos);
    }
}
