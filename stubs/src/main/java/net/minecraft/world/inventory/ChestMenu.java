// Stand-in for Minecraft's ChestMenu: an open container's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container) {
        this.container = container;
    }

    public Container m_39261_() {
        return container;
    }
}
