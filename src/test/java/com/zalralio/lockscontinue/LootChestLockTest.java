/*
 * Checks that loot containers receive locks when their chunk is generated or loaded from a save,
 * and that data-pack rules choose the lock. generate builds one chunk holding the given block
 * states at y 64, z 1 and gives each one a loot table. locks reads the LockInstance at each
 * position, and describe turns it into "difficulty type affixes" or "none" for string comparison.
 * The lock chance is a static setting changed through LockRewardTest.lootChestLockChance, so each
 * test sets it before generating and restoreChance puts it back to 0.2 afterwards.
 */
package com.zalralio.lockscontinue;

import static com.zalralio.lockscontinue.LockRewardTest.lootChestLockChance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LootChestLockTest {
    /**
     * A north-facing chest; LOOT_CHESTS uses two single copies, which stay separate, then a left
     * and a right half that generate places next to each other as one double chest.
     */
    static final BlockState CHEST = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.f_51478_, Direction.NORTH);
    static final BlockState BARREL = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.f_49042_, Direction.UP);
    static final List<BlockState> LOOT_CHESTS = List.of(CHEST, CHEST,
            CHEST.setValue(ChestBlock.f_51479_, ChestType.LEFT), CHEST.setValue(ChestBlock.f_51479_, ChestType.RIGHT));

    @AfterEach
    void restoreChance() {
        // Runs after every test, including failed ones, because the chance persists across tests.
        lootChestLockChance(0.2);
    }

    /**
     * Generates chunk (chunkX, 0) with the containers side by side from x = 1 of the chunk, each
     * given its loot table as a structure piece does.
     */
    static List<BlockPos> generate(TestWorld world, int chunkX, List<BlockState> states, List<String> tables) {
        List<BlockPos> positions = new ArrayList<>();
        world.level.generateChunk(new ChunkPos(chunkX, 0), region -> {
            for (int i = 0; i < states.size(); i++) {
                // Positions run along x from one block into the chunk, so chunk 8 with four states
                // gives x = 129, 130, 131 and 132.
                positions.add(new BlockPos(chunkX * 16 + 1 + i, 64, 1));
                region.setBlock(positions.get(i), states.get(i));
            }
            for (int i = 0; i < states.size(); i++) {
                // Tables repeat by index modulo the list size, so a one-entry list covers every
                // container.
                RandomizableContainerBlockEntity.setLootTable(region, region.getRandom(), positions.get(i),
                        new ResourceLocation(tables.get(i % tables.size())));
            }
        });
        // Runs pending network traffic so the client view in world.mc is current before callers
        // read it.
        world.mc.runNetwork();
        return positions;
    }

    static List<LockInstance> locks(TestWorld world, List<BlockPos> positions) {
        return positions.stream().map(pos -> LockData.getLockInstance(world.level.m_7702_(pos))).toList();
    }

    static String describe(LockInstance lock) {
        // Uses only the path part of difficulty and lock type, so "lockscontinue:hard" prints as
        // "hard"; affixes print with their own toString.
        return lock == null ? "none" : lock.difficulty().m_135815_() + " " + lock.lockType().m_135815_() + " " + lock.affixes();
    }

    @Test
    void generatedLootChestsGetOneLockEach() {
        lootChestLockChance(1.0);
        TestWorld world = TestWorld.create();
        List<BlockPos> chests = generate(world, 8, LOOT_CHESTS, List.of("minecraft:chests/simple_dungeon"));
        List<LockInstance> locks = locks(world, chests);
        // With chance 1, all four dungeon chests get a normal-difficulty lock from the default
        // reward profile. The two single chests get different locks, the double chest's halves
        // share one, and the client also sees the lock.
        assertTrue(locks.stream().allMatch(lock -> lock != null && describe(lock).startsWith("normal ")
                && lock.rewardProfile().toString().equals("lockscontinue:default")));
        assertEquals(locks.get(2), locks.get(3));
        assertNotEquals(locks.get(0), locks.get(1));
        assertTrue(LockData.hasLock(world.mc.f_91073_.m_7702_(chests.get(3))));

        // Chests generated at chance 0 stay unlocked even after the chance is raised and their
        // chunk is reloaded, so loading does not roll again for them.
        lootChestLockChance(0.0);
        List<BlockPos> unlocked = generate(world, 9, LOOT_CHESTS, List.of("minecraft:chests/simple_dungeon"));
        lootChestLockChance(1.0);
        world.level.unloadChunk(9, 0);
        world.level.loadChunk(9, 0);
        assertEquals(List.of("none", "none", "none", "none"), locks(world, unlocked).stream().map(LootChestLockTest::describe).toList());
    }

    @Test
    void savedLootChestsGetTheirLockWhenLoaded() {
        lootChestLockChance(1.0);
        TestWorld world = TestWorld.create();
        // x 33 to 36 lie in chunk 2, and the double chest placed at 35 also covers 36.
        world.chest(new BlockPos(33, 64, 1));
        world.doubleChest(new BlockPos(35, 64, 1));
        List<BlockPos> chests = List.of(new BlockPos(33, 64, 1), new BlockPos(35, 64, 1), new BlockPos(36, 64, 1));
        // All three get the ruin table with seed 7, and no lock yet.
        chests.forEach(pos -> ((RandomizableContainerBlockEntity) world.level.m_7702_(pos)).setLootTable(new ResourceLocation("chests/ruin"), 7L));
        CompoundTag saved = world.level.unloadChunk(2, 0);
        // The saved tag shows that setting tables wrote no lock. The entry at x 36 has its table
        // moved to the specialLootChest_table key, and the test still expects it locked, sharing
        // the lock of its other half.
        for (Tag entry : saved.m_128437_("block_entities", 10)) {
            CompoundTag blockEntity = (CompoundTag) entry;
            assertFalse(blockEntity.m_128469_("ForgeData").m_128441_("lockscontinue_lock"));
            if (blockEntity.m_128451_("x") == 36) {
                blockEntity.m_128359_("specialLootChest_table", blockEntity.m_128461_("LootTable"));
                blockEntity.m_128473_("LootTable");
            }
        }
        // Loading adds the locks and marks the chunk unsaved so they are written; a second unload
        // and load returns equal locks rather than new rolls.
        LevelChunk chunk = world.level.loadChunk(saved);
        List<LockInstance> locks = locks(world, chests);
        assertTrue(chunk.isUnsaved());
        assertTrue(locks.stream().allMatch(lock -> lock != null && describe(lock).startsWith("normal ")));
        assertEquals(locks.get(1), locks.get(2));

        world.level.unloadChunk(2, 0);
        world.level.loadChunk(2, 0);
        assertEquals(locks, locks(world, chests));
    }

    @Test
    void legacyLockVariantsBecomeLockInstances() {
        TestWorld world = TestWorld.create();
        BlockPos saved = world.chest(new BlockPos(49, 64, 1));
        // Writes the legacy integer lock_variant key into a saved chest's persistent data, then
        // saves and reloads chunk 3, which holds x 49.
        world.level.m_7702_(saved).getPersistentData().m_128405_("lockscontinue_lock_variant", 1);
        world.level.unloadChunk(3, 0);
        LevelChunk chunk = world.level.loadChunk(3, 0);

        // The second path passes the same legacy key to load on a live chest at x 2, wrapped in
        // ForgeData.
        BlockPos merged = world.chest(new BlockPos(2, 64, 1));
        CompoundTag data = new CompoundTag();
        data.m_128405_("lockscontinue_lock_variant", 3);
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("ForgeData", data);
        world.level.m_7702_(merged).load(tag);

        // Both paths end with a lockscontinue_lock compound and the checked flag, with the variant
        // key removed, and the reloaded chunk is marked unsaved; the test expects variant 1 to
        // give a pin lock and variant 3 a rotary lock.
        assertTrue(chunk.isUnsaved());
        for (BlockPos pos : List.of(saved, merged)) {
            CompoundTag persistent = world.level.m_7702_(pos).getPersistentData();
            assertTrue(persistent.m_128425_("lockscontinue_lock", 10) && persistent.m_128471_("lockscontinue_lock_checked"));
            assertFalse(persistent.m_128441_("lockscontinue_lock_variant"));
        }
        assertEquals(List.of("lockscontinue:pin", "lockscontinue:rotary"),
                locks(world, List.of(saved, merged)).stream().map(lock -> lock.lockType().toString()).toList());
    }

    @Test
    void dataPackLootRulesPickTheLock() {
        lootChestLockChance(1.0);
        // Vault has entries in both the loot_lock_rules and loot_rules folders; tower needs a
        // barrel, nether needs the nether dimension, guarded needs a block in the example:guarded
        // tag and the minecraft namespace, closed sets lock_chance 0, and broken names a laser
        // lock type under the highest priority.
        TestWorld world = TestWorld.create(Map.of(
                "data/example/lockscontinue/loot_lock_rules/vault.json", "{\"loot_tables\": [\"example:chests/vault\"],"
                        + " \"lock_types\": {\"lockscontinue:pin\": 1}, \"difficulties\": {\"lockscontinue:hard\": 1},"
                        + " \"affix_pool\": \"example:vault\", \"affix_count\": {\"min\": 1, \"max\": 1}}",
                "data/example/lockscontinue/loot_rules/vault.json", "{\"loot_tables\": [\"example:chests/vault\"],"
                        + " \"difficulties\": {\"lockscontinue:simple\": 1}}",
                "data/example/lockscontinue/affixes/tough.json", "{\"pool\": \"example:vault\", \"add\": {\"failure.mistakes\": 1}}",
                "data/example/lockscontinue/loot_rules/tower.json", "{\"priority\": 5, \"match\": {\"loot_tables\": [\"example:chests/tower*\"],"
                        + " \"container_blocks\": [\"minecraft:barrel\"]}, \"lock_types\": {\"lockscontinue:memory\": 1},"
                        + " \"difficulties\": {\"lockscontinue:expert\": 1}}",
                "data/example/lockscontinue/loot_rules/nether.json", "{\"priority\": 6, \"match\": {\"loot_tables\": [\"*:chests/tower_top\"],"
                        + " \"dimensions\": [\"minecraft:the_nether\"]}, \"difficulties\": {\"lockscontinue:simple\": 1}}",
                "data/example/lockscontinue/loot_rules/guarded.json", "{\"priority\": 1, \"match\": {\"loot_tables\": [\"chests/*\"],"
                        + " \"namespaces\": [\"minecraft\"], \"container_tags\": [\"example:guarded\"]},"
                        + " \"lock_types\": {\"lockscontinue:rotary\": 1}, \"difficulties\": {\"lockscontinue:master\": 1}}",
                "data/example/tags/blocks/guarded.json", "{\"values\": [\"minecraft:chest\"]}",
                "data/example/lockscontinue/loot_rules/closed.json", "{\"priority\": 10, \"loot_tables\": [\"example:chests/closed\"],"
                        + " \"lock_chance\": 0}",
                "data/example/lockscontinue/loot_rules/broken.json", "{\"priority\": 100, \"loot_tables\": [\"*\"],"
                        + " \"lock_types\": {\"lockscontinue:laser\": 1}, \"difficulties\": {\"lockscontinue:simple\": 1}}"));
        List<BlockPos> containers = generate(world, 8, List.of(CHEST, BARREL, CHEST, CHEST, BARREL, CHEST, CHEST), List.of(
                "example:chests/vault", "example:chests/tower_top", "example:chests/tower_top", "minecraft:chests/ruin",
                "minecraft:chests/ruin", "example:chests/closed", "other:misc"));
        // Vault gives hard pin with the tough affix, not the simple difficulty from loot_rules.
        // The tower_top barrel gives expert memory, while the tower_top chest misses the barrel
        // match and gets a normal lock. The ruin chest is in the guarded tag and gives master
        // rotary, but the ruin barrel is not. Closed stays unlocked, and the broken rule changes
        // none of the results. Normal locks vary in type and affixes, so only their difficulty is
        // compared.
        assertEquals(List.of("hard pin [example:tough]", "expert memory []", "normal", "master rotary []", "normal", "none", "normal"),
                locks(world, containers).stream().map(LootChestLockTest::describe)
                        .map(text -> text.startsWith("normal ") ? "normal" : text).toList());
    }
}
