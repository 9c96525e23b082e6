/*
 * Turns a ResolvedLockContext into flat challenge parameters for pin, pipe, rotary and memory
 * locks and carries them across the network. from reads each parameter by key from the context's
 * numeric values, falls back to a context field or a fixed default, rounds and clamps it to a
 * range, and adjusts linked values such as the memory grid size and the pipe rotation bounds.
 * encode and decode write and read the fields in one fixed order, so any change to one must be
 * mirrored in the other. The compact constructor replaces null lists and tool stats with empty
 * values and copies the lists.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Immutable numeric view of a resolved lock challenge that can be written to and read from a network buffer. */
public record LockChallengeSnapshot(
        ResourceLocation difficultyId,
        int difficultyRank,
        int displayColor,
        int mistakesAllowed,
        int durabilityCost,
        int pinCount,
        int pinToleranceTicks,
        int pinMinHoldTicks,
        int pinResetLockedPins,
        float pinSpeedVariance,
        int pipeWidth,
        int pipeHeight,
        int pipeTerminalCount,
        int pipeMinimumTurns,
        int pipeMaximumTurns,
        int pipeMinimumRouteCells,
        int pipeMinimumFilledCells,
        int pipeMinimumJunctions,
        int pipeMinimumDeadEnds,
        boolean pipeRequireAllConnected,
        boolean pipeForbidLeaks,
        int pipeHintCount,
        int pipeTimeLimitTicks,
        float rotaryToleranceDegrees,
        float rotaryFeedbackFalloff,
        float rotaryStressMultiplier,
        int memoryRows,
        int memoryColumns,
        int memoryPreviewTicks,
        int memoryPreviewTicksPerPair,
        int memoryMistakes,
        int memoryMismatchLimit,
        int memoryHintCount,
        List<String> flags,
        LockpickStats toolStats,
        List<ResourceLocation> affixes) {

    public LockChallengeSnapshot {
        // Null lists become empty and others are copied, and a null toolStats becomes
        // LockpickStats.EMPTY, so code such as encode can read the stats and lists without null
        // checks.
        flags = flags == null ? List.of() : List.copyOf(flags);
        toolStats = toolStats == null ? LockpickStats.EMPTY : toolStats;
        affixes = affixes == null ? List.of() : List.copyOf(affixes);
    }

    public static LockChallengeSnapshot from(LockInstance instance, LockDefinitionManager definitions,
                                             ItemStack tool) {
        // Resolves the lock for the given tool first, then derives the snapshot from the resulting
        // context.
        return from(definitions.resolve(instance, tool));
    }

    public static LockChallengeSnapshot from(ResolvedLockContext context) {
        // Both dimensions are clamped to 2..8 before the parity adjustment below, which works on
        // the clamped values.
        int memoryRows = intValue(context, "memory.rows", 4, 2, 8);
        int memoryColumns = intValue(context, "memory.columns", 4, 2, 8);
        // The memory grid needs an even number of cells so every card has a pair.
        if ((memoryRows * memoryColumns) % 2 != 0) {
            // An odd cell count is fixed by growing one side: a 3x5 grid (15 cells) becomes 3x6
            // (18 cells), and an odd column count is at most 7, so growing it stays within 8.
            if (memoryColumns < 8) memoryColumns++;
            else if (memoryRows < 8) memoryRows++;
            else memoryColumns--;
        }
        // The minimum_solution_rotations key wins; when it is absent the inner read of
        // minimum_turns supplies its fallback, and when both are absent context.pipeMinimumTurns()
        // is used, each read clamped to 0..1000.
        int pipeMinimumTurns = intValue(context, "pipe.minimum_solution_rotations",
                intValue(context, "pipe.minimum_turns", context.pipeMinimumTurns(), 0, 1_000), 0, 1_000);
        // The maximum never falls below the minimum or below 1: a minimum of 5 with a maximum key
        // of 3 gives 5, and with the key absent the maximum is 1000.
        int pipeMaximumTurns = Math.max(Math.max(1, pipeMinimumTurns),
                intValue(context, "pipe.maximum_solution_rotations", 1_000, 1, 1_000));
        return new LockChallengeSnapshot(
                context.difficultyId(), context.difficultyRank(), context.displayColor(),
                context.mistakesAllowed(), context.durabilityCost(),
                intValue(context, "pin.count", 5, 3, 10),
                intValue(context, "pin.set_tolerance_ticks", context.pinToleranceTicks(), 0, 100),
                intValue(context, "pin.apex_hold_ticks", context.pinMinHoldTicks(), 0, 100),
                intValue(context, "pin.reset_locked_pins", context.pinResetLockedPins(), 0, 10),
                (float) Math.max(0.1, Math.min(10.0, context.numeric("pin.speed_variance", 1.0))),
                intValue(context, "pipe.width", 5, 3, 12),
                intValue(context, "pipe.height", 5, 3, 12),
                intValue(context, "pipe.terminal_count", 1, 1, 16),
                pipeMinimumTurns, pipeMaximumTurns,
                intValue(context, "pipe.minimum_route_cells", 2, 2, 64),
                intValue(context, "pipe.minimum_filled_cells", 8, 2, 64),
                intValue(context, "pipe.minimum_junctions", 0, 0, 144),
                intValue(context, "pipe.minimum_dead_ends", 0, 0, 144),
                booleanValue(context, "pipe.require_all_connected", false),
                booleanValue(context, "pipe.forbid_leaks", false),
                intValue(context, "pipe.hint_count", context.pipeHintCount(), 0, 100),
                PipeTimeLimit.normalize(context.numeric("pipe.time_limit_ticks", PipeTimeLimit.DEFAULT_TICKS)),
                (float) Math.max(0.0, Math.min(180.0, context.numeric("rotary.sweet_spot_degrees",
                        context.rotaryToleranceDegrees()))),
                (float) Math.max(0.01, Math.min(100.0, context.numeric("rotary.feedback_falloff", 1.5))),
                (float) Math.max(0.0, Math.min(100.0, context.numeric("rotary.stress_multiplier",
                        context.rotaryStressMultiplier()))),
                memoryRows, memoryColumns,
                intValue(context, "memory.preview_ticks", context.memoryPreviewTicks(), 0, 1_200),
                intValue(context, "memory.preview_ticks_per_pair", 0, 0, 1_200),
                intValue(context, "memory.mistakes", context.memoryMistakes(), 1, 100),
                intValue(context, "memory.mismatch_limit", context.memoryMistakes(), 1, 100),
                intValue(context, "memory.hint_count", context.memoryHintCount(), 0, 100),
                context.flags().stream().sorted().toList(),
                context.toolStats(),
                context.affixes());
    }

    public int mistakesFor(LockType type) {
        // Memory locks use the mismatch limit when positive, otherwise memoryMistakes, and never
        // less than 1; a decoded snapshot with both at 0 still gives 1, while other types use
        // mistakesAllowed as is.
        return type == LockType.MEMORY_LOCK
                ? Math.max(1, memoryMismatchLimit > 0 ? memoryMismatchLimit : memoryMistakes)
                : mistakesAllowed;
    }

    public boolean hasFlag(String flag) { return flags.contains(flag); }

    /**
     * Each write here has a matching read at the same position in decode; each m_130130_ write
     * pairs with an m_130242_ read, and floats and booleans pair with readFloat and readBoolean.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130085_(difficultyId);
        buffer.m_130130_(difficultyRank);
        // displayColor is the one int written with writeInt, and decode reads it back with readInt
        // at the same position.
        buffer.writeInt(displayColor);
        buffer.m_130130_(mistakesAllowed);
        buffer.m_130130_(durabilityCost);
        buffer.m_130130_(pinCount);
        buffer.m_130130_(pinToleranceTicks);
        buffer.m_130130_(pinMinHoldTicks);
        buffer.m_130130_(pinResetLockedPins);
        buffer.writeFloat(pinSpeedVariance);
        buffer.m_130130_(pipeWidth);
        buffer.m_130130_(pipeHeight);
        buffer.m_130130_(pipeTerminalCount);
        buffer.m_130130_(pipeMinimumTurns);
        buffer.m_130130_(pipeMaximumTurns);
        buffer.m_130130_(pipeMinimumRouteCells);
        buffer.m_130130_(pipeMinimumFilledCells);
        buffer.m_130130_(pipeMinimumJunctions);
        buffer.m_130130_(pipeMinimumDeadEnds);
        buffer.writeBoolean(pipeRequireAllConnected);
        buffer.writeBoolean(pipeForbidLeaks);
        buffer.m_130130_(pipeHintCount);
        buffer.m_130130_(pipeTimeLimitTicks);
        buffer.writeFloat(rotaryToleranceDegrees);
        buffer.writeFloat(rotaryFeedbackFalloff);
        buffer.writeFloat(rotaryStressMultiplier);
        buffer.m_130130_(memoryRows);
        buffer.m_130130_(memoryColumns);
        buffer.m_130130_(memoryPreviewTicks);
        buffer.m_130130_(memoryPreviewTicksPerPair);
        buffer.m_130130_(memoryMistakes);
        buffer.m_130130_(memoryMismatchLimit);
        buffer.m_130130_(memoryHintCount);
        // At most 32 flags are written, each through m_130072_ with a limit of 128, matching the
        // count check and the m_130136_(128) read in decode; with 40 flags only the first 32
        // sorted ones go out.
        buffer.m_130130_(Math.min(32, flags.size()));
        for (int i = 0; i < flags.size() && i < 32; i++) buffer.m_130072_(flags.get(i), 128);
        // The five tool stat ints and the durability multiplier are written in the same order as
        // the LockpickStats constructor arguments in decode.
        buffer.m_130130_(toolStats.strength());
        buffer.m_130130_(toolStats.precision());
        buffer.m_130130_(toolStats.stability());
        buffer.m_130130_(toolStats.insight());
        buffer.m_130130_(toolStats.speed());
        buffer.writeFloat(toolStats.durabilityMultiplier());
        // Affixes are capped at 32 the same way, matching the affix count check in decode.
        buffer.m_130130_(Math.min(32, affixes.size()));
        for (int i = 0; i < affixes.size() && i < 32; i++) buffer.m_130085_(affixes.get(i));
    }

    public static LockChallengeSnapshot decode(FriendlyByteBuf buffer) {
        ResourceLocation difficultyId = buffer.m_130281_();
        int difficultyRank = buffer.m_130242_();
        int displayColor = buffer.readInt();
        int mistakesAllowed = buffer.m_130242_();
        int durabilityCost = buffer.m_130242_();
        int pinCount = buffer.m_130242_();
        int pinToleranceTicks = buffer.m_130242_();
        int pinMinHoldTicks = buffer.m_130242_();
        int pinResetLockedPins = buffer.m_130242_();
        float pinSpeedVariance = buffer.readFloat();
        int pipeWidth = buffer.m_130242_();
        int pipeHeight = buffer.m_130242_();
        int pipeTerminalCount = buffer.m_130242_();
        int pipeMinimumTurns = buffer.m_130242_();
        int pipeMaximumTurns = buffer.m_130242_();
        int pipeMinimumRouteCells = buffer.m_130242_();
        int pipeMinimumFilledCells = buffer.m_130242_();
        int pipeMinimumJunctions = buffer.m_130242_();
        int pipeMinimumDeadEnds = buffer.m_130242_();
        boolean pipeRequireAllConnected = buffer.readBoolean();
        boolean pipeForbidLeaks = buffer.readBoolean();
        int pipeHintCount = buffer.m_130242_();
        int pipeTimeLimitTicks = buffer.m_130242_();
        float rotaryToleranceDegrees = buffer.readFloat();
        float rotaryFeedbackFalloff = buffer.readFloat();
        float rotaryStressMultiplier = buffer.readFloat();
        int memoryRows = buffer.m_130242_();
        int memoryColumns = buffer.m_130242_();
        int memoryPreviewTicks = buffer.m_130242_();
        int memoryPreviewTicksPerPair = buffer.m_130242_();
        int memoryMistakes = buffer.m_130242_();
        int memoryMismatchLimit = buffer.m_130242_();
        int memoryHintCount = buffer.m_130242_();
        int flagCount = buffer.m_130242_();
        // Counts outside 0..32 throw before any list is sized, so a damaged count cannot allocate
        // a huge list or read past the flags.
        if (flagCount < 0 || flagCount > 32) throw new IllegalArgumentException("Invalid lock flag count: " + flagCount);
        List<String> flags = new ArrayList<>(flagCount);
        for (int i = 0; i < flagCount; i++) flags.add(buffer.m_130136_(128));
        // Java evaluates arguments left to right, so the reads consume strength, precision,
        // stability, insight, speed and the multiplier in the order encode wrote them.
        LockpickStats toolStats = new LockpickStats(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat());
        int affixCount = buffer.m_130242_();
        if (affixCount < 0 || affixCount > 32) throw new IllegalArgumentException("Invalid lock affix count: " + affixCount);
        List<ResourceLocation> affixes = new ArrayList<>(affixCount);
        for (int i = 0; i < affixCount; i++) affixes.add(buffer.m_130281_());
        // Decoded numbers are not clamped again; the constructor only replaces null lists and
        // stats, so ranges hold only as far as the sender enforced them.
        return new LockChallengeSnapshot(difficultyId, difficultyRank, displayColor, mistakesAllowed,
                durabilityCost, pinCount, pinToleranceTicks, pinMinHoldTicks, pinResetLockedPins,
                pinSpeedVariance, pipeWidth, pipeHeight, pipeTerminalCount,
                pipeMinimumTurns, pipeMaximumTurns,
                pipeMinimumRouteCells, pipeMinimumFilledCells, pipeMinimumJunctions, pipeMinimumDeadEnds,
                pipeRequireAllConnected, pipeForbidLeaks, pipeHintCount, pipeTimeLimitTicks,
                rotaryToleranceDegrees, rotaryFeedbackFalloff, rotaryStressMultiplier,
                memoryRows, memoryColumns, memoryPreviewTicks, memoryPreviewTicksPerPair,
                memoryMistakes, memoryMismatchLimit, memoryHintCount, flags, toolStats, affixes);
    }

    private static int intValue(ResolvedLockContext context, String key, int fallback, int min, int max) {
        // The fallback is passed to numeric and also returned when the value is NaN or infinite;
        // otherwise the value is rounded and clamped, so 7.6 in range 3..10 gives 8 and 12.4 gives
        // 10.
        double value = context.numeric(key, fallback);
        if (!Double.isFinite(value)) return fallback;
        return (int) Math.max(min, Math.min(max, Math.round(value)));
    }

    private static boolean booleanValue(ResolvedLockContext context, String key, boolean fallback) {
        // Booleans are carried as numbers: 0.5 or more is true, so 0.4 reads as false and 1 as
        // true, with the fallback sent as 1.0 or 0.0.
        double value = context.numeric(key, fallback ? 1.0 : 0.0);
        return Double.isFinite(value) ? value >= 0.5 : fallback;
    }
}
