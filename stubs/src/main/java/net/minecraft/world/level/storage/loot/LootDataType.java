// Stand-in for Minecraft's LootDataType: the kind of loot data (only tables here) and its folder.
package net.minecraft.world.level.storage.loot;

public record LootDataType<T>(String directory) {
    public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");
}
