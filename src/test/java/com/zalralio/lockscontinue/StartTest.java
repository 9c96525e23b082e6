/*
 * Checks what mod loading sets up: the item registry, tool durabilities, the creative tab and the
 * common config. The config part writes lockscontinue-common.toml under the directory from
 * TestWorld.gameDir and rereads it with ModLoader.loadConfigs.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.config.LocksContinueConfig;
import com.zalralio.lockscontinue.item.ModCreativeModeTabs;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.item.ToolboxItem;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void loadingFillsTheRegistriesAndReadsTheConfig() {
        Path gameDir = TestWorld.gameDir();

        // Counts registry ids in the lockscontinue namespace: 18 items, of which the tab below
        // lists nine.
        long items = BuiltInRegistries.f_257033_.m_6566_().stream().filter(id -> id.m_135827_().equals("lockscontinue")).count();
        assertEquals(18, items);
        // The four tools report m_41776_ values of 32, 64, 128 and 256 in this order; the iron
        // wrench's 64 matches the attempt count LockSessionTest sees on a new wrench.
        assertEquals(List.of(32, 64, 128, 256), List.of(ModItems.WOOD_COMB, ModItems.IRON_WRENCH, ModItems.DIAMOND_WRENCH,
                ModItems.NETHERITE_PICK_GUN).stream().map(item -> new ItemStack(item.get()).m_41776_()).toList());
        assertTrue(new ItemStack(ModItems.IRON_WRENCH.get()).m_41763_());
        assertInstanceOf(ToolboxItem.class, BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("lockscontinue", "lock")));

        // Tab contents are compared by item path and in display order.
        List<String> tab = ModCreativeModeTabs.LOCKS_CONTINUE_TAB.get().buildContents(new CreativeModeTab.ItemDisplayParameters(false))
                .stream().map(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_()).toList();
        assertEquals(List.of("wood_comb", "iron_wrench", "diamond_wrench", "netherite_pick_gun", "lock", "memory_lock",
                "pin_lock", "pipe_lock", "rotary_lock"), tab);

        Path config = gameDir.resolve("config/lockscontinue-common.toml");
        // Rewriting the file and calling loadConfigs rereads it: 0.5 is kept, while 1.5 leaves the
        // getter at 0.2, the same value LootChestLockTest restores after each test.
        TestWorld.write(config, "[world_generation]\nlootChestLockChance = 0.5\n");
        ModLoader.loadConfigs(gameDir);
        assertEquals(0.5, LocksContinueConfig.LOOT_CHEST_LOCK_CHANCE.get());
        TestWorld.write(config, "[world_generation]\nlootChestLockChance = 1.5\n");
        ModLoader.loadConfigs(gameDir);
        assertEquals(0.2, LocksContinueConfig.LOOT_CHEST_LOCK_CHANCE.get());
    }
}
