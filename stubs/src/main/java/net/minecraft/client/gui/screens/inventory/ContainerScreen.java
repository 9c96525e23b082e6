// Stand-in for Minecraft's ContainerScreen: the client's screen for a container menu the server opened; it draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends Screen {
    private final ChestMenu menu;

    public ContainerScreen(ChestMenu menu) {
        super(Component.empty());
        this.menu = menu;
    }

    /**
     * Closed by Escape or replaced by another screen, it sends the close to the server, which closes
     * the menu if it is still the one this screen shows.
     */
    @Override
    public void removed() {
        ServerPlayer player = minecraft.serverPlayer();
        minecraft.getConnection().sendToServer(() -> {
            if (player.f_36096_ == menu) {
                player.closeContainer();
            }
        });
    }
}
