// Stand-in for Minecraft's RandomizableContainerBlockEntity.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Slots, or a loot table and seed that are rolled into the slots when the container is first
 * opened or read.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    private final List<ItemStack> items;
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    /**
     * What structure pieces call while generating: the container at pos gets the table and a seed.
     */
    public static void setLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceLocation lootTable) {
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            container.setLootTable(lootTable, random.m_188505_());
        }
    }

    public void setLootTable(ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public void m_59640_(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        LootTable table = serverLevel.m_7654_().m_278653_().m_278676_(lootTable);
        lootTable = null;
        LootParams.Builder params = new LootParams.Builder(serverLevel).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(m_58899_()));
        if (player != null) {
            // Vanilla also fires the loot advancement trigger for a server player here; this stub
            // does not.
            params.m_287239_(player.m_36336_()).m_287286_(LootContextParams.f_81455_, player);
        }
        table.fill(this, params.m_287235_(LootContextParamSets.f_81411_), lootTableSeed);
        m_6596_();
    }

    @Override
    public void load(CompoundTag tag) {
        // Vanilla's container base also reads the lock and custom name here, and saves them in
        // saveAdditional; this stub keeps neither.
        super.load(tag);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.f_41583_);
        }
        if (tag.m_128425_("LootTable", 8)) {
            lootTable = new ResourceLocation(tag.m_128461_("LootTable"));
            lootTableSeed = tag.m_128454_("LootTableSeed");
            return;
        }
        for (Tag element : tag.m_128437_("Items", 10)) {
            CompoundTag itemTag = (CompoundTag) element;
            int slot = itemTag.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.of(itemTag));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) {
                tag.m_128356_("LootTableSeed", lootTableSeed);
            }
            return;
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) slot);
                list.add(items.get(slot).save(itemTag));
            }
        }
        tag.m_128365_("Items", list);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return items.get(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        // Vanilla cuts a stack larger than the container's stack limit down to that limit; this
        // stub stores it as given.
        items.set(slot, stack);
        m_6596_();
    }
}
