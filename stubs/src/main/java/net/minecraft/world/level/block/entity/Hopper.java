// Stand-in for Minecraft's Hopper: a container with a position that pulls items from above.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public interface Hopper extends Container {
    double m_6343_();

    double m_6358_();

    double m_6446_();
}
