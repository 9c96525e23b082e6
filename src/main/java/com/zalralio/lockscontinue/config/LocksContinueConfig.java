/*
 * Builds the Forge config spec once, in a static initializer, with one setting under the
 * world_generation section: the loot chest lock chance, a double kept between 0.0 and 1.0 with a
 * default of 0.20. register attaches the spec as a COMMON config.
 */
package com.zalralio.lockscontinue.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public final class LocksContinueConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue LOOT_CHEST_LOCK_CHANCE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push and pop must pair around the define so that the key sits inside the
        // world_generation section, and build must come after pop.
        builder.push("world_generation");
        LOOT_CHEST_LOCK_CHANCE = builder
                .comment(
                        "Chance for a newly generated loot chest to receive a lock.",
                        "0.10 means 10 percent."
                )
                .defineInRange("lootChestLockChance", 0.20, 0.0, 1.0);
        builder.pop();
        SPEC = builder.build();
    }

    private LocksContinueConfig() {
    }

    /**
     * Must run during mod construction so that Forge loads and validates the spec.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
    }
}
