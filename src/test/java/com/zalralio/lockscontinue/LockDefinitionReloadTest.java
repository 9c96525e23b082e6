/*
 * Checks that a datapack written into the world folder and applied by a resource reload adds
 * difficulties, affixes, lockpicks, rewards and loot rules that the selection and lock screens
 * then use, and that a reload with broken files keeps every valid definition.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LockDefinitionReloadTest {
    private static final String DEFS = "data/example/lockscontinue/";
    /**
     * One file of each kind; sturdy lists quiet as a conflict, and the first test expects only
     * sturdy to remain after both are clicked.
     */
    private static final Map<String, String> PACK = Map.of(
            DEFS + "difficulties/tough.json", "{\"rank\": 3, \"pin\": {\"pin_count\": 7}}",
            DEFS + "affixes/sturdy.json", "{\"conflicts\": [\"example:quiet\"], \"add\": {\"failure.mistakes\": 1}}",
            DEFS + "affixes/quiet.json", "{\"flags\": {\"sound_reduced\": true}}",
            DEFS + "lockpicks/stick.json", "{\"item\": \"minecraft:stick\", \"stats\": {\"precision\": 1}}",
            DEFS + "rewards/tough.json", "{\"rules\": [{\"match\": {\"difficulties\": [\"example:tough\"]},"
                    + " \"metric\": \"mistakes_used\", \"tiers\": [{\"max\": 0}]}]}",
            DEFS + "loot_rules/ruins.json", "{\"match\": {\"loot_tables\": [\"minecraft:chests/*\"]},"
                    + " \"difficulties\": {\"example:tough\": 1}, \"affix_pool\": \"example:default\","
                    + " \"maximum_affixes\": 1, \"reward_profile\": \"example:tough\"}");

    /**
     * Sizes come back in the fixed order difficulties, loot rules, affixes, lockpicks, rewards,
     * which is the order the expected lists use.
     */
    private static List<Integer> loadedCounts() {
        LockDefinitionManager.DefinitionSnapshot loaded = LockDefinitionManager.INSTANCE.snapshot();
        return List.of(loaded.difficulties().size(), loaded.lootRules().size(), loaded.affixes().size(),
                loaded.lockpicks().size(), loaded.rewards().size());
    }

    @Test
    void aReloadedPackAddsDifficultiesAffixesAndLockpicks() {
        TestWorld world = TestWorld.create();
        TestWorld.writePack(world.worldDir, PACK);
        world.server.reloadResources();
        // The pack adds one difficulty, one loot rule, one lockpick, one reward and two affixes,
        // so five difficulties, four lockpicks and one reward profile come from data outside this
        // pack.
        assertEquals(List.of(6, 1, 2, 5, 2), loadedCounts());

        BlockPos chest = world.chest(new BlockPos(2, 64, 0));
        // Sneaking with the lock item on a chest opens the selection screen, which must list the
        // built-in and pack difficulties and both affixes.
        world.hold(ModItems.LOCK.get());
        world.mc.setSneaking(true);
        world.mc.useItemOn(InteractionHand.MAIN_HAND, chest);
        assertTrue(world.screenTexts().containsAll(List.of("Simple", "Tough", "Master", "Quiet", "Sturdy")));
        world.clickText("Tough");
        world.clickText("Sturdy");
        world.clickText("Quiet");
        world.clickText("Install");
        assertEquals(List.of(new ResourceLocation("example", "sturdy")),
                LockData.getLockInstance(world.level.m_7702_(chest)).affixes());

        // The pack registers the stick as a lockpick, so using it without sneaking opens the lock
        // screen showing the chosen difficulty and affix.
        world.hold(Items.STICK);
        world.mc.setSneaking(false);
        world.mc.useItemOn(InteractionHand.MAIN_HAND, chest);
        assertInstanceOf(LockScreen.class, world.mc.f_91080_);
        assertTrue(world.screenTexts().containsAll(List.of("Difficulty: Tough", "Sturdy")));
        assertEquals(7, LockDefinitionManager.INSTANCE.difficulty(new ResourceLocation("example", "tough")).pin().pinCount());
    }

    @Test
    void invalidFilesAreSkippedAndEverythingElseKept() {
        // Starts from the valid pack, then adds a file that is not JSON and an affix conflicting
        // with an undefined id; the unchanged counts show both are skipped and nothing else is
        // lost.
        TestWorld world = TestWorld.create(PACK);
        TestWorld.writePack(world.worldDir, Map.of(
                DEFS + "difficulties/broken.json", "this is not json {",
                DEFS + "affixes/greedy.json", "{\"conflicts\": [\"example:missing\"]}"));
        world.server.reloadResources();
        assertEquals(List.of(6, 1, 2, 5, 2), loadedCounts());
    }
}
