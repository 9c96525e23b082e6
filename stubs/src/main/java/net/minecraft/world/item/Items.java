// Stand-in for Minecraft's Items: air and enough vanilla items for loot tables and memory boards.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item f_41852_ = register("air");
    public static final Item STONE = register("stone");
    /**
     * Chest, barrel, shulker box and hopper are plain items here, tied to no block as Minecraft's
     * block items are.
     */
    public static final Item CHEST = register("chest");
    public static final Item BARREL = register("barrel");
    public static final Item SHULKER_BOX = register("shulker_box", new Item(new Item.Properties().stacksTo(1)));
    public static final Item HOPPER = register("hopper");
    public static final Item STICK = register("stick");

    static {
        for (String name : new String[]{"apple", "arrow", "bone", "bread", "coal", "diamond", "emerald", "feather",
                "gold_ingot", "gold_nugget", "gunpowder", "iron_ingot", "iron_nugget", "lapis_lazuli", "leather",
                "redstone", "rotten_flesh", "string", "wheat"}) {
            register(name);
        }
    }

    private Items() {
    }

    private static Item register(String name) {
        return register(name, new Item(new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(name), item);
    }
}
