// Stand-in for Minecraft's LivingEntity: what it holds in each hand.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public abstract ItemStack m_21120_(InteractionHand hand);

    /**
     * In vanilla this tells watching clients to show the break particles and sound; the stand-in
     * draws and plays neither, so there is nothing to send.
     */
    public void m_21190_(InteractionHand hand) {
    }
}
