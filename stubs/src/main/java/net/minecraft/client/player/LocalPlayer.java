// Stand-in for Minecraft's LocalPlayer: the client's copy of the player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    public LocalPlayer(ClientLevel level, UUID uuid) {
        super(level, uuid);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.m_91087_().gui.setOverlayMessage(message);
        } else {
            Minecraft.m_91087_().gui.addChat(message);
        }
    }
}
