/*
 * Tests the rewards paid when a lock is picked, using a pack whose small loot table gives 3 stone,
 * whose bonus table gives 2 sticks and whose reward tiers depend on mistakes used, together with
 * the config chance that locks loot chests. It also checks that overflow is dropped, that a
 * container pays once, and that a chest carrying specialLootChest_table in its saved tag pays once
 * per player.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LockRewardTest {
    /**
     * The loot rule sends example:chests/small chests to rotary locks with the generous profile;
     * the pack's default.json in the lockscontinue namespace grants one bonus roll at zero
     * mistakes, which the hand-locked chests below receive.
     */
    static final Map<String, String> PACK = Map.of(
            "data/example/loot_tables/chests/small.json", table("minecraft:stone", 3),
            "data/example/loot_tables/bonus.json", table("minecraft:stick", 2),
            "data/example/lockscontinue/rewards/generous.json", "{\"rules\": [{\"metric\": \"mistakes_used\", \"tiers\": ["
                    + "{\"max\": 0, \"source_rolls\": 2, \"bonus_rolls\": 2, \"bonus_loot_table\": \"example:bonus\"},"
                    + "{\"max\": 3, \"bonus_rolls\": 1, \"bonus_loot_table\": \"example:bonus\"}]}]}",
            "data/example/lockscontinue/loot_rules/small.json", "{\"match\": {\"loot_tables\": [\"example:chests/small\"]},"
                    + " \"lock_types\": {\"lockscontinue:rotary\": 1}, \"reward_profile\": \"example:generous\"}",
            "data/lockscontinue/lockscontinue/rewards/default.json", "{\"rules\": [{\"metric\": \"mistakes_used\", \"tiers\": ["
                    + "{\"max\": 0, \"bonus_rolls\": 1, \"bonus_loot_table\": \"example:bonus\"}]}]}");

    /**
     * A loot table with one roll of a single entry whose set_count gives exactly count items.
     */
    static String table(String item, int count) {
        return "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"" + item + "\","
                + " \"functions\": [{\"function\": \"minecraft:set_count\", \"count\": " + count + "}]}]}]}";
    }

    /**
     * Writes the chance into the common config file and has ModLoader reload configs from the game
     * folder; restoreChance puts it back to 0.2 after each test.
     */
    static void lootChestLockChance(double chance) {
        TestWorld.write(TestWorld.gameDir().resolve("config/lockscontinue-common.toml"),
                "[world_generation]\nlootChestLockChance = " + chance + "\n");
        ModLoader.loadConfigs(TestWorld.gameDir());
    }

    @AfterEach
    void restoreChance() {
        lootChestLockChance(0.2);
    }

    static void pick(TestWorld world, BlockPos pos, int mistakes) {
        world.pickRotary(pos, mistakes);
        world.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
    }

    static Map<String, Integer> contents(RandomizableContainerBlockEntity container) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) {
                counts.merge(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_(), stack.m_41613_(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * A chest given a loot table, then locked when its chunk loads again.
     */
    static ChestBlockEntity lootChest(TestWorld world, BlockPos pos) {
        world.chest(pos);
        ((ChestBlockEntity) world.level.m_7702_(pos)).setLootTable(new ResourceLocation("example", "chests/small"), 42L);
        // runNetwork delivers the reloaded chunk to the client before the block entity is read
        // back.
        world.level.unloadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        world.level.loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        world.mc.runNetwork();
        return (ChestBlockEntity) world.level.m_7702_(pos);
    }

    @Test
    void aPickedChestPaysByItsTier() {
        // With the chance at 1.0, both loot chests are expected to be locked.
        lootChestLockChance(1.0);
        TestWorld world = TestWorld.create(PACK);
        world.mc.moveTo(16.5, 64, 0.5);
        ChestBlockEntity clean = lootChest(world, new BlockPos(16, 64, 2));
        ChestBlockEntity sloppy = lootChest(world, new BlockPos(16, 64, -2));
        assertTrue(LockData.hasLock(clean) && LockData.hasLock(sloppy));

        // Two mistakes fall in the max 3 tier, one source roll of 3 stone plus one bonus roll of 2
        // sticks; a clean pick hits the max 0 tier, where two source rolls give 6 stone and two
        // bonus rolls give 4 sticks.
        pick(world, sloppy.m_58899_(), 2);
        pick(world, clean.m_58899_(), 0);
        assertEquals(Map.of("stone", 6, "stick", 4), contents(clean));
        assertEquals(Map.of("stone", 3, "stick", 2), contents(sloppy));

        // A chest locked by hand has no loot table, so only the default profile's single bonus
        // roll of 2 sticks lands.
        BlockPos manual = install(world, world.chest(new BlockPos(18, 64, 0)));
        pick(world, manual, 0);
        assertEquals(Map.of("stick", 2), contents((ChestBlockEntity) world.level.m_7702_(manual)));
    }

    static BlockPos install(TestWorld world, BlockPos pos) {
        world.installLock(pos, "Rotary Lock");
        return pos;
    }

    @Test
    void leftoversDropAndEachContainerPaysOnce() {
        TestWorld world = TestWorld.create(PACK);
        ChestBlockEntity full = (ChestBlockEntity) world.level.m_7702_(world.chest(new BlockPos(2, 64, 0)));
        // Slot 0 holds 63 sticks and every other slot a full 64 stone, so of the 2 bonus sticks
        // one tops slot 0 up to 64 and the other is dropped.
        for (int slot = 0; slot < full.m_6643_(); slot++) {
            full.m_6836_(slot, slot == 0 ? new ItemStack(Items.STICK, 63) : new ItemStack(Items.STONE, 64));
        }
        pick(world, install(world, full.m_58899_()), 0);
        assertEquals(64, full.m_8020_(0).m_41613_());
        ItemEntity drop = (ItemEntity) world.level.getEntities().stream().filter(ItemEntity.class::isInstance).findFirst().orElseThrow();
        // The drop appears at the chest block's x and z plus 0.5 and 0.65 above its base: 2.5,
        // 64.65, 0.5.
        assertEquals(List.of("1 stick", 2.5, 64.65, 0.5), List.of(drop.getItem().m_41613_() + " "
                + BuiltInRegistries.f_257033_.m_7981_(drop.getItem().m_41720_()).m_135815_(), drop.getX(), drop.getY(), drop.getZ()));
        UUID player = world.player.m_20148_(), other = UUID.randomUUID();
        // A reward already paid cannot be claimed again, even by another player.
        assertFalse(LockData.claimReward(List.of(full), other));

        ChestBlockEntity left = (ChestBlockEntity) world.level.m_7702_(world.doubleChest(new BlockPos(-3, 64, 2)));
        // Both halves of the double chest count as one container: claiming the pair pays, then the
        // right half alone refuses; a fresh lock on the left half makes it claimable again.
        List<RandomizableContainerBlockEntity> pair = LockData.getConnectedContainers(world.level, left);
        assertTrue(LockData.claimReward(pair, player));
        assertFalse(LockData.claimReward(List.of(pair.get(1)), other));
        LockData.applyLock(left, LockType.PIN_LOCK);
        assertTrue(LockData.claimReward(List.of(left), player));

        BlockPos lootrPos = new BlockPos(0, 64, -3);
        world.chest(lootrPos);
        // This replacement block entity writes specialLootChest_table into its saved tag; after
        // picking it holds only the default 2 sticks, refuses the same player again and pays a
        // different player.
        world.level.getChunkAt(lootrPos).setBlockEntity(new ChestBlockEntity(lootrPos, world.level.m_8055_(lootrPos)) {
            @Override
            protected void saveAdditional(CompoundTag tag) {
                super.saveAdditional(tag);
                tag.m_128359_("specialLootChest_table", "example:chests/small");
            }
        });
        pick(world, install(world, lootrPos), 0);
        RandomizableContainerBlockEntity lootr = (RandomizableContainerBlockEntity) world.level.m_7702_(lootrPos);
        assertEquals(Map.of("stick", 2), contents(lootr));
        assertFalse(LockData.claimReward(List.of(lootr), player));
        assertTrue(LockData.claimReward(List.of(lootr), other));
        // An empty container list is refused.
        assertFalse(LockData.claimReward(List.of(), other));
    }
}
