// Stand-in for Minecraft's Item: stack size and durability from its properties.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        // Returns the full id; vanilla returns only its path.
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;

        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            // Minecraft throws here when durability is set; this stub accepts it.
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
