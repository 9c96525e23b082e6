/*
 * Loads lock definitions (difficulties, loot rules, affixes, lockpicks and reward profiles) from
 * JSON resources on each reload and serves them through one immutable snapshot. The prepare step
 * only reads and parses JSON files. The apply step turns them into typed definitions and validates
 * cross-references in a fixed order: difficulties and affixes first, then reward profiles and loot
 * rules that refer to them. It then replaces the volatile snapshot in a single assignment. Query
 * methods read that snapshot to resolve a lock's difficulty, affixes and reward snapshot, to merge
 * affix modifiers into a numeric parameter map, to scale durability cost by tool stats, and to
 * roll new locks for loot containers.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralio.lockscontinue.LocksContinue;
import com.zalralio.lockscontinue.config.LocksContinueConfig;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Used as a single shared instance. The prepared type carries raw JSON from the reading step to
 * the applying step.
 */
public final class LockDefinitionManager extends SimplePreparableReloadListener<LockDefinitionManager.PreparedDefinitions> {
    private static final Gson GSON = new GsonBuilder().setLenient().create();
    /**
     * Every folder read by collect sits under this prefix. For example,
     * lockscontinue/difficulties/hard.json in namespace foo becomes the id foo:hard.
     */
    private static final String ROOT = "lockscontinue/";

    public static final ResourceLocation DEFAULT_REWARD_PROFILE = new ResourceLocation("lockscontinue", "default");
    public static final LockDefinitionManager INSTANCE = new LockDefinitionManager();

    /**
     * Starts as the built-in defaults so queries work before the first reload. It is never
     * mutated, only replaced as a whole, so a reader holding a reference sees one consistent set
     * of definitions.
     */
    private volatile DefinitionSnapshot snapshot = DefinitionSnapshot.defaults();

    private LockDefinitionManager() {}

    public DefinitionSnapshot snapshot() { return snapshot; }

    /**
     * An unknown id falls back to the entry stored under NORMAL_DIFFICULTY rather than failing.
     */
    public LockDifficultyDefinition difficulty(ResourceLocation id) {
        return snapshot.difficulties().getOrDefault(id, snapshot.difficulties().get(LockInstance.NORMAL_DIFFICULTY));
    }

    public LockDifficultyDefinition difficultyFor(LockInstance instance) { return difficulty(instance.difficulty()); }

    /**
     * Resolution order: a stored snapshot wins; then an explicitly named profile that is not
     * loaded gives the fallback built by safeRewardSnapshot under the default id; then the
     * profile's rule for this lock type and difficulty is used; if no rule matches, the fallback
     * is built under the chosen profile id.
     */
    public ResolvedRewardSnapshot resolveRewardSnapshot(LockInstance instance) {
        if (instance.rewardSnapshot() != null) return instance.rewardSnapshot();
        LockType type = LockType.fromResourceId(instance.lockType());
        ResourceLocation requestedProfile = instance.rewardProfile() == null ? DEFAULT_REWARD_PROFILE : instance.rewardProfile();
        // Only an explicit but unknown profile skips rule lookup entirely. A null profile still
        // consults the default profile's rules.
        if (instance.rewardProfile() != null && !snapshot.rewards().containsKey(requestedProfile)) {
            return safeRewardSnapshot(DEFAULT_REWARD_PROFILE, instance, type);
        }
        // Here requestedProfile is either loaded or the default id. If the default profile itself
        // is absent, profile becomes null below and the fallback is used.
        ResourceLocation profileId = snapshot.rewards().containsKey(requestedProfile)
                ? requestedProfile : DEFAULT_REWARD_PROFILE;
        RewardProfileDefinition profile = snapshot.rewards().get(profileId);
        RewardRule rule = profile == null ? null : profile.find(type, instance.difficulty());
        if (rule != null) {
            return new ResolvedRewardSnapshot(profileId, rule.metric(), rule.failureAt(), rule.tiers());
        }
        return safeRewardSnapshot(profileId, instance, type);
    }

    public LockInstance withRewardSnapshot(LockInstance instance) {
        // An instance is returned unchanged only when it already has a snapshot and schemaVersion
        // is at least 2. An older instance that carries a snapshot is re-stamped with that same
        // snapshot, because resolveRewardSnapshot returns the stored one first.
        if (instance.rewardSnapshot() != null && instance.schemaVersion() >= 2) return instance;
        ResourceLocation requestedProfile = instance.rewardProfile() == null ? DEFAULT_REWARD_PROFILE : instance.rewardProfile();
        ResourceLocation profileId = snapshot.rewards().containsKey(requestedProfile)
                ? requestedProfile : DEFAULT_REWARD_PROFILE;
        return instance.withRewardSnapshot(profileId, resolveRewardSnapshot(instance));
    }

    /**
     * Builds a single-tier result whose failure threshold depends on the lock type: -1 for
     * PIPE_LOCK, the memory mismatch limit for MEMORY_LOCK, and the failure mistake count
     * otherwise. For a built-in rank 3 difficulty on a type other than these two, the count is
     * max(2, 6 - 3/2) = 5. Pipe locks are measured in time ticks; all other types in mistakes
     * used.
     */
    private ResolvedRewardSnapshot safeRewardSnapshot(ResourceLocation profileId, LockInstance instance, LockType type) {
        int failure = type == LockType.PIPE_LOCK ? -1
                : type == LockType.MEMORY_LOCK ? difficultyFor(instance).memory().mismatchLimit()
                : difficultyFor(instance).failure().mistakes();
        RewardMetric metric = type == LockType.PIPE_LOCK ? RewardMetric.TIME_TICKS : RewardMetric.MISTAKES_USED;
        return new ResolvedRewardSnapshot(profileId, metric, failure, List.of(RewardTier.safe()));
    }

    /**
     * Keeps the instance's affix order but drops ids that are not loaded or that do not apply to
     * this lock type and difficulty rank. The returned list is immutable.
     */
    public List<LockAffixDefinition> affixes(LockInstance instance) {
        List<LockAffixDefinition> result = new ArrayList<>();
        int rank = difficultyFor(instance).rank();
        LockType type = LockType.fromResourceId(instance.lockType());
        for (ResourceLocation id : instance.affixes()) {
            LockAffixDefinition affix = snapshot.affixes().get(id);
            if (affix != null && affix.appliesTo(type, rank)) result.add(affix);
        }
        return List.copyOf(result);
    }

    /**
     * Returns the stats of the first definition whose item equals the stack's itemId. Map.copyOf
     * gives no fixed iteration order, so when two definitions name the same item, which one wins
     * is not determined. Returns LockpickStats.EMPTY when nothing matches.
     */
    public LockpickStats lockpickStats(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        for (LockpickDefinition definition : snapshot.lockpicks().values()) {
            if (definition.item().equals(itemId)) return definition.stats();
        }
        return LockpickStats.EMPTY;
    }

    /**
     * An empty stack is rejected before the registry lookup. Otherwise the match test is the same
     * one lockpickStats uses.
     */
    public boolean isLockpick(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return snapshot.lockpicks().values().stream().anyMatch(definition -> definition.item().equals(itemId));
    }

    /**
     * Sorts by rank, then by id text, giving a stable order even though the snapshot map has no
     * fixed iteration order.
     */
    public List<ResourceLocation> selectableDifficultyIds() {
        return snapshot.difficulties().keySet().stream()
                .sorted(Comparator.comparingInt((ResourceLocation id) -> snapshot.difficulties().get(id).rank())
                        .thenComparing(ResourceLocation::toString))
                .toList();
    }

    public List<LockAffixDefinition> selectableAffixes() {
        return snapshot.affixes().values().stream()
                .sorted(Comparator.comparing(affix -> affix.id().toString()))
                .toList();
    }

    /**
     * Null or unloaded ids map to NORMAL_DIFFICULTY, so callers always get an id that difficulty()
     * can resolve.
     */
    public ResourceLocation normalizeDifficulty(ResourceLocation id) {
        return id != null && snapshot.difficulties().containsKey(id) ? id : LockInstance.NORMAL_DIFFICULTY;
    }

    /**
     * Filters a player-chosen list and keeps request order. It drops null, repeated, unloaded and
     * non-applicable ids, and any id that conflicts with one already kept (checked in either
     * direction), so the earlier entry wins. Example: with b conflicting with a, the request [a,
     * b, a] gives [a].
     */
    public List<ResourceLocation> normalizeManualAffixes(LockType type, ResourceLocation difficultyId,
                                                         List<ResourceLocation> requested) {
        if (requested == null || requested.isEmpty()) return List.of();
        int rank = difficulty(normalizeDifficulty(difficultyId)).rank();
        List<ResourceLocation> result = new ArrayList<>();
        for (ResourceLocation id : requested) {
            // At most eight affixes are kept; once the limit is reached, every remaining id is
            // skipped.
            if (result.size() >= 8 || id == null || result.contains(id)) continue;
            LockAffixDefinition candidate = snapshot.affixes().get(id);
            if (candidate == null || !candidate.appliesTo(type, rank)) continue;
            boolean conflicts = result.stream().anyMatch(existingId -> {
                LockAffixDefinition existing = snapshot.affixes().get(existingId);
                return existing != null && (existing.conflicts().contains(id) || candidate.conflicts().contains(existingId));
            });
            if (!conflicts) result.add(id);
        }
        return List.copyOf(result);
    }

    /**
     * Seeds a string-keyed map with the difficulty's base numbers, applies each affix's additions,
     * multipliers and flags in affix order, then clamps the values the context reads. The whole
     * map and the flag set are also handed to the context, so extra keys added by affixes stay
     * visible there.
     */
    public ResolvedLockContext resolve(LockInstance instance, ItemStack tool) {
        LockDifficultyDefinition difficulty = difficultyFor(instance);
        List<LockAffixDefinition> definitions = affixes(instance);
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("failure.mistakes", (double) difficulty.failure().mistakes());
        values.put("failure.durability_cost", (double) difficulty.failure().durabilityCost());
        values.put("pin.count", (double) difficulty.pin().pinCount());
        values.put("pin.set_tolerance_ticks", (double) difficulty.pin().setToleranceTicks());
        values.put("pin.apex_hold_ticks", (double) difficulty.pin().apexHoldTicks());
        // The context reads pin.min_hold_ticks, which is seeded from the apex hold value. An affix
        // that targets pin.apex_hold_ticks changes only that map entry.
        values.put("pin.min_hold_ticks", (double) difficulty.pin().apexHoldTicks());
        values.put("pin.reset_locked_pins", (double) difficulty.pin().resetLockedPins());
        values.put("pin.speed_variance", (double) difficulty.pin().speedVariance());
        values.put("pipe.width", (double) difficulty.pipe().width());
        values.put("pipe.height", (double) difficulty.pipe().height());
        values.put("pipe.terminal_count", (double) difficulty.pipe().terminalCount());
        // pipe.minimum_turns is a second name for the minimum solution rotations. It is written
        // again after the affixes run.
        values.put("pipe.minimum_turns", (double) difficulty.pipe().minimumSolutionRotations());
        values.put("pipe.minimum_solution_rotations", (double) difficulty.pipe().minimumSolutionRotations());
        values.put("pipe.maximum_solution_rotations", (double) difficulty.pipe().maximumSolutionRotations());
        values.put("pipe.minimum_route_cells", (double) difficulty.pipe().minimumRouteCells());
        values.put("pipe.minimum_filled_cells", (double) difficulty.pipe().minimumFilledCells());
        values.put("pipe.minimum_junctions", (double) difficulty.pipe().minimumJunctions());
        values.put("pipe.minimum_dead_ends", (double) difficulty.pipe().minimumDeadEnds());
        values.put("pipe.require_all_connected", difficulty.pipe().requireAllConnected() ? 1D : 0D);
        values.put("pipe.forbid_leaks", difficulty.pipe().forbidLeaks() ? 1D : 0D);
        values.put("pipe.hint_count", (double) difficulty.pipe().hintCount());
        values.put("pipe.time_limit_ticks", (double) difficulty.pipe().timeLimitTicks());
        values.put("rotary.tolerance_degrees", difficulty.rotary().toleranceDegrees());
        // rotary.sweet_spot_degrees starts equal to the tolerance, but the context reads only
        // rotary.tolerance_degrees.
        values.put("rotary.sweet_spot_degrees", difficulty.rotary().toleranceDegrees());
        values.put("rotary.feedback_falloff", difficulty.rotary().feedbackFalloff());
        values.put("memory.rows", (double) difficulty.memory().rows());
        values.put("memory.columns", (double) difficulty.memory().columns());
        values.put("memory.preview_ticks", (double) difficulty.memory().previewTicks());
        values.put("memory.preview_ticks_per_pair", (double) difficulty.memory().previewTicksPerPair());
        values.put("memory.mistakes", (double) difficulty.memory().mistakes());
        values.put("memory.mismatch_limit", (double) difficulty.memory().mismatchLimit());
        values.put("memory.hint_count", (double) difficulty.memory().hintCount());

        Set<String> flags = new LinkedHashSet<>();
        for (LockAffixDefinition affix : definitions) {
            // Additions sum onto the existing value, or become the value if the key is missing. A
            // multiplier on a missing key starts from 1. Within one affix, additions run before
            // multipliers: base 4, add 2, multiply by 1.5 gives 9. If the multiplier comes from an
            // earlier affix, the result is 4 × 1.5 + 2 = 8.
            affix.additions().forEach((key, value) -> values.merge(normalizeNumericKey(key), value, Double::sum));
            affix.multipliers().forEach((key, multiplier) ->
                    values.compute(normalizeNumericKey(key), (ignored, current) -> (current == null ? 1D : current) * multiplier));
            // A later affix can clear a flag that an earlier one set. The linked set keeps flags
            // in first-enabled order.
            affix.flags().forEach((key, enabled) -> {
                if (enabled) flags.add(key); else flags.remove(key);
            });
        }
        // Re-syncs the alias after all modifiers, so minimum_turns always equals the modified
        // solution-rotation value (0 if that key is missing).
        values.put("pipe.minimum_turns", values.getOrDefault("pipe.minimum_solution_rotations", 0D));

        LockpickStats toolStats = lockpickStats(tool);
        // The configured cost is clamped to 0..100. Zero means no wear. Otherwise the cost is
        // ceil(cost × tool multiplier × strength factor), with a minimum of 1. Example with
        // netherite_pick_gun (strength 4, multiplier 0.75) and cost 3: 3 × 0.75 × 0.55 = 1.2375,
        // which rounds up to 2.
        int configuredDurabilityCost = intValue(values, "failure.durability_cost", 0, 100);
        int durabilityCost = configuredDurabilityCost <= 0 ? 0 : Math.max(1, (int) Math.ceil(
                configuredDurabilityCost
                        * toolStats.durabilityMultiplier()
                        * strengthDurabilityFactor(toolStats.strength())
        ));
        return new ResolvedLockContext(
                instance,
                difficulty.id(),
                difficulty.rank(),
                difficulty.displayColor(),
                intValue(values, "failure.mistakes", 1, 100),
                durabilityCost,
                intValue(values, "pin.set_tolerance_ticks", 0, 100),
                intValue(values, "pin.min_hold_ticks", 0, 100),
                intValue(values, "pin.reset_locked_pins", 0, 10),
                intValue(values, "pipe.minimum_turns", 0, 1_000),
                intValue(values, "pipe.hint_count", 0, 100),
                (float) doubleValue(values, "rotary.tolerance_degrees", 0, 180),
                (float) doubleValue(values, "rotary.stress_multiplier", 1, 100),
                intValue(values, "memory.preview_ticks", 0, 1_200),
                intValue(values, "memory.mistakes", 1, 100),
                intValue(values, "memory.hint_count", 0, 100),
                toolStats,
                definitions.stream().map(LockAffixDefinition::id).toList(),
                values,
                flags
        );
    }

    /**
     * Strength 1 or lower gives 1.0. Each point above 1 removes 0.15 (strength 2 gives 0.85,
     * strength 3 gives 0.70), and the value floors at 0.55, which strength 4 already reaches.
     */
    private static double strengthDurabilityFactor(int strength) {
        return Math.max(0.55D, 1.0D - Math.max(0, strength - 1) * 0.15D);
    }

    /**
     * Returns null when the chance roll fails. The dimension comes from a ServerLevel, or from the
     * level behind a WorldGenRegion; any other getter passes null to rule matching.
     */
    public LockInstance createLootLock(BlockGetter level, RandomSource random, RandomizableContainerBlockEntity container,
                                      ResourceLocation sourceLootTable) {
        ResourceLocation dimension;
        if (level instanceof ServerLevel serverLevel) {
            dimension = serverLevel.m_46472_().m_135782_();
        } else if (level instanceof WorldGenRegion region) {
            dimension = region.m_6018_().m_46472_().m_135782_();
        } else {
            dimension = null;
        }
        LootLockRule rule = findRule(dimension, container.m_58900_(), sourceLootTable);
        // The rule's chance is scaled by the config value and clamped to 0..1. For example, 0.5 ×
        // 0.4 = 0.2, so only a roll below 0.2 locks the container.
        double chance = rule.lockChance() * LocksContinueConfig.LOOT_CHEST_LOCK_CHANCE.get();
        if (random.m_188500_() >= Math.max(0.0D, Math.min(1.0D, chance))) return null;

        LockType type = rule.chooseType(random);
        ResourceLocation difficulty = rule.chooseDifficulty(random, LockInstance.NORMAL_DIFFICULTY);
        // A difficulty that the snapshot does not contain falls back to normal, so the instance
        // never stores an id that difficulty() would have to replace.
        if (!snapshot.difficulties().containsKey(difficulty)) difficulty = LockInstance.NORMAL_DIFFICULTY;
        List<ResourceLocation> selectedAffixes = selectAffixes(rule, type, difficulty, random);
        ResourceLocation rewardProfile = rule.rewardProfile() == null ? DEFAULT_REWARD_PROFILE : rule.rewardProfile();
        // The instance is created without a reward snapshot; withRewardSnapshot then stamps one,
        // fixing the reward terms at creation time.
        LockInstance base = LockInstance.create(type, difficulty, random.m_188505_(), sourceLootTable, selectedAffixes,
                rewardProfile, null);
        return withRewardSnapshot(base);
    }

    /**
     * Rules are held in priority-descending order, so the highest-priority match wins. If none
     * matches, the snapshot's default rule applies.
     */
    public LootLockRule findRule(ResourceLocation dimension, BlockState state, ResourceLocation sourceLootTable) {
        for (LootLockRule rule : snapshot.lootRules()) {
            if (rule.matches(sourceLootTable, dimension, state)) return rule;
        }
        return snapshot.defaultRule();
    }

    /**
     * Returns no affixes when the rule has no pool, when affixMax is zero or less, or when the
     * roll misses affixChance. Otherwise it draws a count between affixMin and affixMax and picks
     * affixes by weight without replacement. It stops early if the candidates run out.
     */
    private List<ResourceLocation> selectAffixes(LootLockRule rule, LockType type, ResourceLocation difficulty,
                                                 RandomSource random) {
        if (rule.affixPool() == null || rule.affixMax() <= 0 || random.m_188500_() >= rule.affixChance()) {
            return List.of();
        }
        int rank = difficulty(difficulty).rank();
        List<LockAffixDefinition> candidates = new ArrayList<>();
        for (LockAffixDefinition affix : snapshot.affixes().values()) {
            // Candidates must belong to the rule's pool, apply to this type and rank, and have
            // positive weight, so the total weight below is at least 1 whenever the list is
            // non-empty.
            if (rule.affixPool().equals(affix.pool()) && affix.appliesTo(type, rank) && affix.weight() > 0) {
                candidates.add(affix);
            }
        }
        List<ResourceLocation> result = new ArrayList<>();
        int count = rule.affixMin() + random.m_188503_(rule.affixMax() - rule.affixMin() + 1);
        while (result.size() < count && !candidates.isEmpty()) {
            int total = candidates.stream().mapToInt(LockAffixDefinition::weight).sum();
            // Walks the cumulative weights until the pick goes negative. With weights 3 and 1, the
            // total is 4: picks 0 to 2 choose the first and pick 3 chooses the second.
            int pick = random.m_188503_(Math.max(1, total));
            LockAffixDefinition selected = candidates.get(0);
            for (LockAffixDefinition candidate : candidates) {
                pick -= candidate.weight();
                if (pick < 0) { selected = candidate; break; }
            }
            LockAffixDefinition chosen = selected;
            result.add(chosen.id());
            // Removes the chosen affix and every candidate that conflicts with it in either
            // direction, so the result never contains a conflicting pair.
            candidates.removeIf(other -> other.id().equals(chosen.id())
                    || chosen.conflicts().contains(other.id()) || other.conflicts().contains(chosen.id()));
        }
        return List.copyOf(result);
    }

    @Override
    protected PreparedDefinitions m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Only reads and parses JSON here; conversion and validation happen when the prepared maps
        // are applied.
        return new PreparedDefinitions(
                collect(resourceManager, ROOT + "difficulties"),
                collectLootRules(resourceManager),
                collect(resourceManager, ROOT + "affixes"),
                collect(resourceManager, ROOT + "lockpicks"),
                collect(resourceManager, ROOT + "rewards")
        );
    }

    @Override
    protected void m_5787_(PreparedDefinitions prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Difficulties, lockpicks and rewards start from the built-ins, so resource files override
        // them by matching id and the built-ins remain otherwise. Affixes and loot rules start
        // empty.
        Map<ResourceLocation, LockDifficultyDefinition> difficulties = new LinkedHashMap<>(DefinitionSnapshot.defaults().difficulties());
        Map<ResourceLocation, LockAffixDefinition> affixes = new LinkedHashMap<>();
        Map<ResourceLocation, LockpickDefinition> lockpicks = new LinkedHashMap<>(DefinitionSnapshot.defaults().lockpicks());
        Map<ResourceLocation, RewardProfileDefinition> rewards = new LinkedHashMap<>(DefinitionSnapshot.defaults().rewards());
        List<LootLockRule> rules = new ArrayList<>();
        // Each entry is parsed on its own; a failure is logged and that entry is skipped, so one
        // bad file does not abort the reload.
        for (var entry : prepared.difficulties().entrySet()) {
            try { difficulties.put(entry.getKey(), LockDifficultyDefinition.fromJson(entry.getKey(), entry.getValue())); }
            catch (RuntimeException exception) { LocksContinue.LOGGER.error("Invalid lock difficulty {}: {}", entry.getKey(), exception.getMessage()); }
        }
        for (var entry : prepared.affixes().entrySet()) {
            try { affixes.put(entry.getKey(), LockAffixDefinition.fromJson(entry.getKey(), entry.getValue())); }
            catch (RuntimeException exception) { LocksContinue.LOGGER.error("Invalid lock affix {}: {}", entry.getKey(), exception.getMessage()); }
        }
        // Runs after all affixes are parsed, so conflicts may name any affix loaded in this
        // reload. It iterates a copy because failing entries are removed from the map during the
        // loop.
        for (var entry : new ArrayList<>(affixes.entrySet())) {
            try { validateAffix(entry.getValue(), affixes); }
            catch (RuntimeException exception) { affixes.remove(entry.getKey()); LocksContinue.LOGGER.error("Invalid lock affix {}: {}", entry.getKey(), exception.getMessage()); }
        }
        for (var entry : prepared.lockpicks().entrySet()) {
            // A lockpick is rejected when the registry check on its item fails.
            try { LockpickDefinition definition = LockpickDefinition.fromJson(entry.getKey(), entry.getValue()); if (!BuiltInRegistries.f_257033_.m_7804_(definition.item())) throw new IllegalArgumentException("unknown item " + definition.item()); lockpicks.put(entry.getKey(), definition); }
            catch (RuntimeException exception) { LocksContinue.LOGGER.error("Invalid lockpick definition {}: {}", entry.getKey(), exception.getMessage()); }
        }
        for (var entry : prepared.rewards().entrySet()) {
            // Reward profiles are checked against the merged difficulty map, which is why
            // difficulties are loaded first.
            try { RewardProfileDefinition definition = RewardProfileDefinition.fromJson(entry.getKey(), entry.getValue()); validateRewardProfile(definition, difficulties); rewards.put(entry.getKey(), definition); }
            catch (RuntimeException exception) { LocksContinue.LOGGER.error("Invalid reward profile {}: {}", entry.getKey(), exception.getMessage()); }
        }
        for (var entry : prepared.lootRules().entrySet()) {
            try {
                LootLockRule rule = LootLockRule.fromJson(entry.getKey(), entry.getValue());
                validateRule(rule, difficulties, affixes, rewards, entry.getKey());
                rules.add(rule);
            } catch (RuntimeException exception) {
                LocksContinue.LOGGER.error("Invalid loot lock rule {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        // Highest priority first, ties broken by id text, giving findRule a deterministic order.
        rules.sort(Comparator.comparingInt(LootLockRule::priority).reversed()
                .thenComparing(other -> other.id().toString()));
        DefinitionSnapshot defaults = DefinitionSnapshot.defaults();
        // The default rule always comes from the built-ins, never from resources. The copies make
        // the published maps and list immutable.
        snapshot = new DefinitionSnapshot(Map.copyOf(difficulties), List.copyOf(rules), Map.copyOf(affixes),
                Map.copyOf(lockpicks), Map.copyOf(rewards), defaults.defaultRule());
        LocksContinue.LOGGER.info("Loaded {} lock difficulties, {} loot rules, {} affixes, {} lockpick definitions and {} reward profiles",
                difficulties.size(), rules.size(), affixes.size(), lockpicks.size(), rewards.size());
    }

    private static void validateAffix(LockAffixDefinition affix, Map<ResourceLocation, LockAffixDefinition> affixes) {
        for (ResourceLocation type : affix.lockTypes()) if (!isKnownType(type)) throw new IllegalArgumentException("unknown lock type " + type);
        for (ResourceLocation conflict : affix.conflicts()) if (!affixes.containsKey(conflict)) throw new IllegalArgumentException("unknown conflicting affix " + conflict);
    }

    /**
     * Unknown lock types, difficulties or affix pools throw, which drops the rule. An unknown
     * reward profile is only logged: the rule is kept and reward resolution later falls back to
     * the default profile id.
     */
    private static void validateRule(LootLockRule rule, Map<ResourceLocation, LockDifficultyDefinition> difficulties,
                                     Map<ResourceLocation, LockAffixDefinition> affixes,
                                     Map<ResourceLocation, RewardProfileDefinition> rewards, ResourceLocation id) {
        for (ResourceLocation type : rule.lockTypes().keySet()) if (!isKnownType(type)) throw new IllegalArgumentException("unknown lock type " + type);
        for (ResourceLocation difficulty : rule.difficulties().keySet()) if (!difficulties.containsKey(difficulty)) throw new IllegalArgumentException("unknown difficulty " + difficulty);
        if (rule.affixPool() != null) {
            boolean poolExists = affixes.values().stream().anyMatch(affix -> rule.affixPool().equals(affix.pool()));
            if (!poolExists) throw new IllegalArgumentException("unknown affix pool " + rule.affixPool());
            LocksContinue.LOGGER.debug("Loot rule {} uses affix pool {}", id, rule.affixPool());
        }
        if (rule.rewardProfile() != null && !rewards.containsKey(rule.rewardProfile())) {
            LocksContinue.LOGGER.error("Loot rule {} references unknown reward profile {}; using safe default", id, rule.rewardProfile());
        }
    }

    private static void validateRewardProfile(RewardProfileDefinition profile,
                                              Map<ResourceLocation, LockDifficultyDefinition> difficulties) {
        for (RewardRule rule : profile.rules()) {
            for (ResourceLocation type : rule.lockTypes()) if (!isKnownType(type)) throw new IllegalArgumentException("unknown lock type " + type);
            for (ResourceLocation difficulty : rule.difficulties()) if (!difficulties.containsKey(difficulty)) throw new IllegalArgumentException("unknown difficulty " + difficulty);
        }
    }

    /**
     * A type matches when the id equals its full resource id, or when the id's path equals the
     * type's short id, in any namespace.
     */
    private static boolean isKnownType(ResourceLocation id) {
        for (LockType type : LockType.values()) {
            if (type.resourceId().equals(id) || type.id().equals(id.m_135815_())) return true;
        }
        return false;
    }

    /**
     * A missing key yields min. The value is rounded, then clamped; for example 7.5 becomes 8
     * before the bounds apply.
     */
    private static int intValue(Map<String, Double> values, String key, int min, int max) {
        return (int) Math.max(min, Math.min(max, Math.round(values.getOrDefault(key, (double) min))));
    }

    private static double doubleValue(Map<String, Double> values, String key, double min, double max) {
        return Math.max(min, Math.min(max, values.getOrDefault(key, min)));
    }

    /**
     * Redirects modifiers on the turns alias to the solution-rotation key, which the alias is
     * re-synced from afterward.
     */
    private static String normalizeNumericKey(String key) {
        return "pipe.minimum_turns".equals(key) ? "pipe.minimum_solution_rotations" : key;
    }

    /**
     * Lists .json files under the folder. Each id keeps the file's namespace and uses the path
     * after the folder with the five-character ".json" suffix removed. Unreadable files, parse
     * errors and non-object roots are logged and skipped.
     */
    private static Map<ResourceLocation, JsonObject> collect(ResourceManager resourceManager, String folder) {
        Map<ResourceLocation, JsonObject> result = new HashMap<>();
        for (var entry : resourceManager.m_214159_(folder, location -> location.m_135815_().endsWith(".json")).entrySet()) {
            String prefix = folder + "/";
            String path = entry.getKey().m_135815_();
            if (!path.startsWith(prefix)) continue;
            ResourceLocation id = new ResourceLocation(entry.getKey().m_135827_(), path.substring(prefix.length(), path.length() - 5));
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonElement element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) throw new IllegalArgumentException("root must be a JSON object");
                result.put(id, element.getAsJsonObject());
            } catch (IOException | RuntimeException exception) {
                LocksContinue.LOGGER.error("Could not read lock definition {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        return result;
    }

    /**
     * Both folders are read; on a shared id, the entry from loot_lock_rules replaces the one from
     * loot_rules.
     */
    private static Map<ResourceLocation, JsonObject> collectLootRules(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonObject> result = new HashMap<>(collect(resourceManager, ROOT + "loot_rules"));
        result.putAll(collect(resourceManager, ROOT + "loot_lock_rules"));
        return result;
    }

    public record PreparedDefinitions(Map<ResourceLocation, JsonObject> difficulties,
                                      Map<ResourceLocation, JsonObject> lootRules,
                                      Map<ResourceLocation, JsonObject> affixes,
                                      Map<ResourceLocation, JsonObject> lockpicks,
                                      Map<ResourceLocation, JsonObject> rewards) {}

    /**
     * One immutable set of all loaded definitions. defaultRule is the fallback when no loot rule
     * matches.
     */
    public record DefinitionSnapshot(Map<ResourceLocation, LockDifficultyDefinition> difficulties,
                                     List<LootLockRule> lootRules,
                                     Map<ResourceLocation, LockAffixDefinition> affixes,
                                     Map<ResourceLocation, LockpickDefinition> lockpicks,
                                     Map<ResourceLocation, RewardProfileDefinition> rewards,
                                     LootLockRule defaultRule) {
        /**
         * Five difficulties with ranks 1 to 5. A fallback rule with the lowest possible priority
         * and empty match lists enters each LockType with weight 1 and allows only the normal
         * difficulty. There are four built-in lockpicks and the default reward profile, and there
         * are no affixes or loot rules.
         */
        public static DefinitionSnapshot defaults() {
            Map<ResourceLocation, LockDifficultyDefinition> difficulties = new LinkedHashMap<>();
            String[] ids = {"simple", "normal", "hard", "expert", "master"};
            for (int i = 0; i < ids.length; i++) {
                int rank = i + 1;
                difficulties.put(new ResourceLocation("lockscontinue", ids[i]),
                        defaultDifficulty(new ResourceLocation("lockscontinue", ids[i]), rank));
            }
            Map<ResourceLocation, Integer> types = new LinkedHashMap<>();
            for (LockType type : LockType.values()) types.put(type.resourceId(), 1);
            Map<ResourceLocation, Integer> normal = Map.of(LockInstance.NORMAL_DIFFICULTY, 1);
            LootLockRule defaultRule = new LootLockRule(new ResourceLocation("lockscontinue", "default"), Integer.MIN_VALUE,
                    new LootLockRule.Match(List.of(), List.of(), List.of(), List.of(), List.of()), 1.0, 1.0, types, normal,
                    0, 0, null, DEFAULT_REWARD_PROFILE);
            Map<ResourceLocation, LockpickDefinition> lockpicks = new LinkedHashMap<>();
            // For each built-in lockpick, the definition id and the item id are the same location.
            addDefaultLockpick(lockpicks, "wood_comb", 1, 2, 0, 0, 0, 1.00F);
            addDefaultLockpick(lockpicks, "iron_wrench", 2, 1, 2, 0, 1, 1.00F);
            addDefaultLockpick(lockpicks, "diamond_wrench", 3, 2, 2, 1, 2, 0.90F);
            addDefaultLockpick(lockpicks, "netherite_pick_gun", 4, 1, 4, 0, 3, 0.75F);
            Map<ResourceLocation, RewardProfileDefinition> rewards = new LinkedHashMap<>();
            rewards.put(DEFAULT_REWARD_PROFILE, RewardProfileDefinition.defaultProfile(DEFAULT_REWARD_PROFILE));
            return new DefinitionSnapshot(Map.copyOf(difficulties), List.of(), Map.of(), Map.copyOf(lockpicks),
                    Map.copyOf(rewards), defaultRule);
        }

        private static void addDefaultLockpick(Map<ResourceLocation, LockpickDefinition> lockpicks,
                                               String itemPath, int strength, int precision, int stability,
                                               int insight, int speed, float durabilityMultiplier) {
            ResourceLocation id = new ResourceLocation("lockscontinue", itemPath);
            lockpicks.put(id, new LockpickDefinition(id, id, new LockpickStats(strength, precision, stability,
                    insight, speed, durabilityMultiplier)));
        }

        /**
         * Every value is derived from the rank using integer division. For rank 3, the Failure
         * values are max(2, 6 - 1) = 5 and max(1, 1) = 1, the Rotary values are max(3, 13 - 6) = 7
         * and 1.3, and memory uses a 6 × 6 grid.
         */
        private static LockDifficultyDefinition defaultDifficulty(ResourceLocation id, int rank) {
            int color = switch (rank) {
                case 1 -> 0xFF78C887;
                case 2 -> 0xFFE0C66D;
                case 3 -> 0xFFD97A46;
                case 4 -> 0xFFC75BCB;
                default -> 0xFFE04A4A;
            };
            LockDifficultyDefinition.Failure failure = new LockDifficultyDefinition.Failure(
                    Math.max(2, 6 - rank / 2), Math.max(1, rank / 2));
            LockDifficultyDefinition.Pin pin = new LockDifficultyDefinition.Pin(
                    switch (rank) {
                        case 1 -> 4;
                        case 2 -> 5;
                        case 3 -> 6;
                        case 4 -> 7;
                        default -> 8;
                    },
                    Math.max(1, 3 - rank / 3), 1, 1.0F + rank * 0.08F, Math.min(8, rank + 1));
            LockDifficultyDefinition.Pipe pipe = new LockDifficultyDefinition.Pipe(
                    switch (rank) {
                        case 1, 2 -> 5;
                        case 3 -> 6;
                        case 4 -> 7;
                        default -> 8;
                    },
                    switch (rank) {
                        case 1, 2 -> 5;
                        case 3 -> 6;
                        case 4 -> 7;
                        default -> 8;
                    },
                    Math.min(5, rank),
                    switch (rank) {
                        case 1 -> 2;
                        case 2 -> 5;
                        case 3 -> 11;
                        case 4 -> 18;
                        default -> 28;
                    },
                    switch (rank) {
                        case 1 -> 5;
                        case 2 -> 9;
                        case 3 -> 17;
                        case 4 -> 28;
                        default -> 42;
                    },
                    switch (rank) {
                        case 1 -> 7;
                        case 2 -> 11;
                        case 3 -> 17;
                        case 4 -> 24;
                        default -> 32;
                    },
                    switch (rank) {
                        case 1 -> 20;
                        case 2 -> 23;
                        case 3 -> 34;
                        case 4 -> 47;
                        default -> 62;
                    },
                    switch (rank) {
                        case 1 -> 1;
                        case 2 -> 3;
                        case 3 -> 6;
                        case 4 -> 10;
                        default -> 14;
                    },
                    0, false, false, Math.max(0, 2 - rank / 2), PipeTimeLimit.DEFAULT_TICKS);
            LockDifficultyDefinition.Rotary rotary = new LockDifficultyDefinition.Rotary(Math.max(3, 13 - rank * 2D), 1 + rank * 0.10D);
            // The grid is 4 × 4 for ranks 1 and 2, 6 × 6 for rank 3, 6 × 8 for rank 4 and 8 × 8
            // above.
            int rows = rank <= 2 ? 4 : rank == 3 ? 6 : rank == 4 ? 6 : 8;
            int columns = rank <= 2 ? 4 : rank == 3 ? 6 : rank == 4 ? 8 : 8;
            LockDifficultyDefinition.Memory memory = new LockDifficultyDefinition.Memory(
                    rows,
                    columns,
                    switch (rank) {
                        case 1 -> 6;
                        case 2, 3 -> 15;
                        case 4 -> 30;
                        default -> 80;
                    },
                    switch (rank) {
                        case 1 -> 8;
                        case 2 -> 5;
                        case 3 -> 3;
                        default -> 2;
                    },
                    switch (rank) {
                        case 1, 2 -> 6;
                        default -> 4;
                    },
                    switch (rank) {
                        case 1, 2 -> 6;
                        default -> 4;
                    },
                    Math.max(0, 2 - rank / 2));
            return new LockDifficultyDefinition(id, rank, color, failure, pin, pipe, rotary, memory);
        }
    }
}
