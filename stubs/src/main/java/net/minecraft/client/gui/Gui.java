// Stand-in for Minecraft's Gui: keeps the action-bar and chat messages the player was shown.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Gui {
    private final List<String> overlayMessages = new ArrayList<>();
    private final List<String> chat = new ArrayList<>();

    public void setOverlayMessage(Component message) {
        overlayMessages.add(message.getString());
    }

    public void addChat(Component message) {
        chat.add(message.getString());
    }

    public List<String> overlayMessages() {
        return overlayMessages;
    }

    public List<String> chat() {
        return chat;
    }
}
