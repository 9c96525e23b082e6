// Stand-in for Minecraft's LootContextParamSets.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/**
 * A chest roll requires an origin and allows the entity that opened it, as in vanilla.
 */
public final class LootContextParamSets {
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81460_), Set.of(LootContextParams.f_81460_, LootContextParams.f_81455_));

    private LootContextParamSets() {
    }
}
