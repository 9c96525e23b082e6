/*
 * Holds one immutable lock: its type, difficulty, seed, source loot table and affixes, plus an
 * optional reward profile and resolved snapshot. The compact constructor fills in defaults, so
 * type, difficulty and affixes are never null and the schema is always positive. save writes the
 * record into a CompoundTag, and load reads it back while tolerating missing or unparseable
 * fields. load returns null only for a null tag or one with no "type" string.
 */
package com.zalralio.lockscontinue.lock;

import com.zalralio.lockscontinue.lock.definition.ResolvedRewardSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

public record LockInstance(
        int schemaVersion,
        ResourceLocation lockType,
        ResourceLocation difficulty,
        long seed,
        ResourceLocation sourceLootTable,
        List<ResourceLocation> affixes,
        ResourceLocation rewardProfile,
        ResolvedRewardSnapshot rewardSnapshot) {
    /**
     * New and reward-updated instances get this schema. Loaded ones keep their stored value, or 1
     * when none is stored.
     */
    public static final int CURRENT_SCHEMA = 2;
    public static final ResourceLocation NORMAL_DIFFICULTY =
            new ResourceLocation("lockscontinue", "normal");

    /**
     * Replaces a zero or negative schema with the current one. List.copyOf gives an unmodifiable
     * list that is detached from the caller's and rejects null elements.
     */
    public LockInstance {
        schemaVersion = schemaVersion <= 0 ? CURRENT_SCHEMA : schemaVersion;
        lockType = lockType == null ? LockType.MEMORY_LOCK.resourceId() : lockType;
        difficulty = difficulty == null ? NORMAL_DIFFICULTY : difficulty;
        affixes = affixes == null ? List.of() : List.copyOf(affixes);
    }

    /**
     * Leaves the reward profile and snapshot null, which is the state withRewardSnapshot later
     * fills in.
     */
    public static LockInstance create(LockType type, ResourceLocation difficulty, long seed,
            ResourceLocation sourceLootTable, List<ResourceLocation> affixes) {
        return new LockInstance(CURRENT_SCHEMA, type.resourceId(), difficulty, seed,
                sourceLootTable, affixes, null, null);
    }

    public static LockInstance create(LockType type, ResourceLocation difficulty, long seed,
            ResourceLocation sourceLootTable, List<ResourceLocation> affixes,
            ResourceLocation rewardProfile, ResolvedRewardSnapshot rewardSnapshot) {
        return new LockInstance(CURRENT_SCHEMA, type.resourceId(), difficulty, seed,
                sourceLootTable, affixes, rewardProfile, rewardSnapshot);
    }

    /**
     * Maps the old integer through LockType.fromVariant, so for example 6 becomes PIPE_LOCK, and
     * uses normal difficulty with no loot table or affixes.
     */
    public static LockInstance fromLegacyVariant(int variant, long seed) {
        return create(LockType.fromVariant(variant), NORMAL_DIFFICULTY, seed, null, List.of());
    }

    /**
     * The loot table, profile and snapshot keys are written only when set, while the affixes list
     * is always written even when empty.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("schema", schemaVersion);
        tag.m_128359_("type", lockType.toString());
        tag.m_128359_("difficulty", difficulty.toString());
        tag.m_128356_("seed", seed);
        if (sourceLootTable != null) {
            tag.m_128359_("source_loot_table", sourceLootTable.toString());
        }
        if (rewardProfile != null) {
            tag.m_128359_("reward_profile", rewardProfile.toString());
        }
        if (rewardSnapshot != null) {
            tag.m_128365_("reward", rewardSnapshot.save());
        }
        ListTag affixTag = new ListTag();
        for (ResourceLocation affix : affixes) {
            if (affix != null) {
                affixTag.add(StringTag.m_129297_(affix.toString()));
            }
        }
        tag.m_128365_("affixes", affixTag);
        return tag;
    }

    /**
     * Each field falls back on its own. An unparseable type becomes the memory lock, and a missing
     * or unparseable difficulty becomes normal. A stored schema of 0 becomes CURRENT_SCHEMA in the
     * constructor, while a missing schema stays 1.
     */
    public static LockInstance load(CompoundTag tag) {
        if (tag == null || !tag.m_128425_("type", 8)) {
            return null;
        }
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("type"));
        if (type == null) {
            type = LockType.MEMORY_LOCK.resourceId();
        }
        ResourceLocation difficulty = tag.m_128425_("difficulty", 8)
                ? ResourceLocation.m_135820_(tag.m_128461_("difficulty"))
                : NORMAL_DIFFICULTY;
        if (difficulty == null) {
            difficulty = NORMAL_DIFFICULTY;
        }
        ResourceLocation sourceLootTable = tag.m_128425_("source_loot_table", 8)
                ? ResourceLocation.m_135820_(tag.m_128461_("source_loot_table"))
                : null;
        List<ResourceLocation> affixes = new ArrayList<>();
        ListTag affixTag = tag.m_128437_("affixes", 8);
        for (int i = 0; i < affixTag.size(); i++) {
            ResourceLocation affix = ResourceLocation.m_135820_(affixTag.m_128778_(i));
            if (affix != null) {
                affixes.add(affix);
            }
        }
        int schema = tag.m_128425_("schema", 3)
                ? tag.m_128451_("schema")
                : 1;
        ResourceLocation rewardProfile = tag.m_128425_("reward_profile", 8)
                ? ResourceLocation.m_135820_(tag.m_128461_("reward_profile"))
                : null;
        ResolvedRewardSnapshot rewardSnapshot = tag.m_128425_("reward", 10)
                ? ResolvedRewardSnapshot.load(tag.m_128469_("reward"))
                : null;
        return new LockInstance(schema, type, difficulty, tag.m_128454_("seed"),
                sourceLootTable, affixes, rewardProfile, rewardSnapshot);
    }

    /**
     * Always raises the schema to CURRENT_SCHEMA, even for an instance loaded at schema 1.
     */
    public LockInstance withRewardSnapshot(ResourceLocation profile, ResolvedRewardSnapshot snapshot) {
        return new LockInstance(CURRENT_SCHEMA, lockType, difficulty, seed, sourceLootTable,
                affixes, profile, snapshot);
    }
}
