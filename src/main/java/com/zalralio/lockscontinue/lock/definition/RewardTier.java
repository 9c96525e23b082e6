/*
 * Describes what one reward band grants, up to an inclusive max metric value: a number of source
 * rolls, an optional bonus loot table with its own roll count, and a luck bonus. The constructor
 * clamps every field into range, so NBT loading can pass raw stored values. safe() is the
 * catch-all tier used when no configured tier covers a value.
 */
package com.zalralio.lockscontinue.lock.definition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record RewardTier(int max, int sourceRolls, ResourceLocation bonusLootTable, int bonusRolls, double sourceLuckBonus) {
    public static final double DEFAULT_SOURCE_LUCK_BONUS = 2D;
    public static final double MAX_SOURCE_LUCK_BONUS = 20D;

    public RewardTier {
        // The clamps mirror the checks in fromJson: rolls 1 to 5, bonus rolls 0 to 5 and luck 0 to
        // 20, with non-finite luck becoming 0; for example, sourceRolls 9 becomes 5.
        max = Math.max(0, max);
        sourceRolls = Math.max(1, Math.min(5, sourceRolls));
        bonusRolls = Math.max(0, Math.min(5, bonusRolls));
        sourceLuckBonus = Double.isFinite(sourceLuckBonus)
                ? Math.max(0D, Math.min(MAX_SOURCE_LUCK_BONUS, sourceLuckBonus))
                : 0D;
    }

    public static double defaultSourceLuckBonus(int sourceRolls) {
        return sourceRolls > 1 ? DEFAULT_SOURCE_LUCK_BONUS : 0D;
    }

    public static RewardTier safe() {
        // Integer.MAX_VALUE as max makes this tier cover any int value.
        return new RewardTier(Integer.MAX_VALUE, 1, null, 0, 0D);
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("max", max);
        root.m_128405_("source_rolls", sourceRolls);
        // The table key is left out when there is no bonus table, and load reads a missing key
        // back as null.
        if (bonusLootTable != null) root.m_128359_("bonus_loot_table", bonusLootTable.toString());
        root.m_128405_("bonus_rolls", bonusRolls);
        root.m_128347_("source_luck_bonus", sourceLuckBonus);
        return root;
    }

    public static RewardTier load(CompoundTag root) {
        if (root == null) return null;
        // tag type ids: 8 = string, 3 = int, 6 = double
        ResourceLocation bonus = root.m_128425_("bonus_loot_table", 8) ? ResourceLocation.m_135820_(root.m_128461_("bonus_loot_table")) : null;
        int sourceRolls = Math.max(1, root.m_128425_("source_rolls", 3) ? root.m_128451_("source_rolls") : 1);
        // A tag without a luck value gets the same roll-based default as JSON does, so 3 stored
        // rolls give a bonus of 2.
        double sourceLuckBonus = root.m_128425_("source_luck_bonus", 6)
                ? root.m_128459_("source_luck_bonus")
                : defaultSourceLuckBonus(sourceRolls);
        return new RewardTier(Math.max(0, root.m_128451_("max")), sourceRolls, bonus, Math.max(0, root.m_128451_("bonus_rolls")), sourceLuckBonus);
    }
}
