/*
 * Runs the server side of placing locks on containers and picking them, keeping at most one
 * picking session per player in memory. Placing is two steps: requestLockSelection opens the
 * client's selection screen, then applyLockSelection writes one shared LockInstance to every half
 * of the container and answers with a selection result packet. Picking starts in begin, which
 * builds a Session holding the tool, challenge, reward snapshot and puzzle; handleAction then
 * feeds numbered client actions to the puzzle and routes each outcome to unlocking, a mistake or a
 * plain result packet. Sessions end on success, failure, cancel or logout, or when onServerTick
 * expires an invalid session or fails one whose time limit ran out. The reward attempt is mirrored
 * into the container data through LockData, so mistakes and a started timer carry over into the
 * next session on the same lock.
 */
package com.zalralio.lockscontinue.interaction;

import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.lock.definition.LockAffixDefinition;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;
import com.zalralio.lockscontinue.lock.definition.PipeTimeLimit;
import com.zalralio.lockscontinue.lock.definition.ResolvedRewardSnapshot;
import com.zalralio.lockscontinue.lock.definition.RewardAttemptState;
import com.zalralio.lockscontinue.lock.definition.RewardMetric;
import com.zalralio.lockscontinue.lock.puzzle.LockActionType;
import com.zalralio.lockscontinue.lock.puzzle.LockPuzzle;
import com.zalralio.lockscontinue.lock.puzzle.LockPuzzleFactory;
import com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult;
import com.zalralio.lockscontinue.network.LockNetwork;
import com.zalralio.lockscontinue.network.LockResultType;
import com.zalralio.lockscontinue.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the logout and server tick handlers below are called
 * without manual registration.
 */
@Mod.EventBusSubscriber(modid = "lockscontinue", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockSessionManager {
    /**
     * Squared so it can be compared with a squared distance without a square root; 8 * 8 = 64
     * allows up to 8 blocks from the block centre.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQR = 8D * 8D;
    /**
     * Idle limit of 12000 ticks, which is ten minutes at 20 ticks per second; every accepted
     * puzzle action pushes the deadline forward again.
     */
    private static final long SESSION_IDLE_TIMEOUT_TICKS = 20L * 60L * 10L;
    /**
     * Keyed by player UUID, so starting a new session replaces the old one. A concurrent map lets
     * onServerTick remove entries while it iterates over the entry set.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private LockSessionManager() {
    }

    /**
     * First step of placing a lock: it only checks the request and sends the options, and nothing
     * is written to the world until applyLockSelection runs.
     */
    public static void requestLockSelection(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        // Returns without feedback unless the first player check passes, the player is within
        // range and the given hand holds the lock item.
        if (!player.m_6144_()
            || !isWithinInteractionRange(player, pos)
            || !player.m_21120_(hand).m_150930_(ModItems.LOCK.get())) {
            return;
        }
        // An empty group means the block is not a lockable container, or one half of a connected
        // container is not loaded.
        List<RandomizableContainerBlockEntity> containers = getLoadedContainerGroup(player.m_284548_(), pos);
        if (containers.isEmpty()) {
            return;
        }
        // If either half already carries a lock, the whole group counts as locked and only an
        // action-bar message is shown.
        if (containers.stream().anyMatch(LockData::hasLock)) {
            player.m_5661_(Component.m_237115_("message.lockscontinue.already_locked"), true);
            return;
        }

        LockDefinitionManager definitions = LockDefinitionManager.INSTANCE;
        // The packet carries an immutable copy of the position, so later changes to a mutable
        // BlockPos cannot leak into it.
        LockNetwork.sendTo(player, new LockNetwork.OpenLockSelectionPacket(
            pos.m_7949_(),
            hand,
            definitions.selectableDifficultyIds(),
            selectableAffixOptions(definitions)
        ));
    }

    /**
     * Second step of placing a lock. Everything checked in requestLockSelection is checked again,
     * because the client may send this packet at any time or after the world has changed.
     */
    public static void applyLockSelection(
        ServerPlayer player,
        BlockPos pos,
        InteractionHand hand,
        int variant,
        ResourceLocation difficulty,
        List<ResourceLocation> affixes
    ) {
        // Only variants 0 to 3 are accepted; any other value is answered with a failed selection
        // result instead of reaching LockType.fromVariant.
        if (variant < 0 || variant >= 4
            || !isWithinInteractionRange(player, pos)
            || !player.m_21120_(hand).m_150930_(ModItems.LOCK.get())) {
            sendSelectionResult(player, pos, false);
            return;
        }

        List<RandomizableContainerBlockEntity> containers = getLoadedContainerGroup(player.m_284548_(), pos);
        if (containers.isEmpty() || containers.stream().anyMatch(LockData::hasLock)) {
            // The already-locked message is shown only when a container was found; an unloaded or
            // missing container fails with no message.
            if (!containers.isEmpty()) {
                player.m_5661_(Component.m_237115_("message.lockscontinue.already_locked"), true);
            }
            sendSelectionResult(player, pos, false);
            return;
        }

        ServerLevel level = player.m_284548_();
        LockType type = LockType.fromVariant(variant);
        LockDefinitionManager definitions = LockDefinitionManager.INSTANCE;
        // Client-supplied difficulty and affix ids are normalized against the loaded definitions
        // for the chosen type and difficulty before they are stored.
        ResourceLocation normalizedDifficulty = definitions.normalizeDifficulty(difficulty);
        List<ResourceLocation> normalizedAffixes = definitions.normalizeManualAffixes(
            type,
            normalizedDifficulty,
            affixes
        );
        // The seed comes from the player's random source, and the same seed later drives the
        // puzzle in begin.
        LockInstance instance = LockInstance.create(
            type,
            normalizedDifficulty,
            player.m_217043_().m_188505_(),
            null,
            normalizedAffixes,
            LockDefinitionManager.DEFAULT_REWARD_PROFILE,
            null
        );
        // The reward snapshot is resolved once here, so begin can read it back from the stored
        // instance.
        instance = definitions.withRewardSnapshot(instance);
        // Both halves of a connected container receive the same instance. begin and isSessionValid
        // compare instances, so the halves must match.
        for (RandomizableContainerBlockEntity container : containers) {
            BlockPos containerPos = container.m_58899_();
            BlockState state = level.m_8055_(containerPos);
            LockData.applyLock(container, instance);
            // Marks the block entity as changed; the block update with flag 3 then notifies
            // neighbours and clients so the lock shows up.
            container.m_6596_();
            level.m_7260_(containerPos, state, state, 3);
        }
        // Takes one lock from the held stack unless the player's ability flag checked here is set.
        if (!player.m_150110_().f_35937_) {
            player.m_21120_(hand).m_41774_(1);
        }
        sendSelectionResult(player, pos, true);
    }

    private static void sendSelectionResult(ServerPlayer player, BlockPos pos, boolean success) {
        LockNetwork.sendTo(player, new LockNetwork.LockSelectionResultPacket(pos.m_7949_(), success));
    }

    /**
     * Builds the affix list for the selection screen, pairing each selectable affix with the
     * selectable difficulties whose rank it applies to.
     */
    private static List<LockNetwork.AffixOption> selectableAffixOptions(LockDefinitionManager definitions) {
        List<ResourceLocation> difficulties = definitions.selectableDifficultyIds();
        List<LockNetwork.AffixOption> result = new ArrayList<>();
        for (LockAffixDefinition affix : definitions.selectableAffixes()) {
            List<ResourceLocation> applicableDifficulties = difficulties.stream()
                .filter(id -> affix.appliesTo(definitions.difficulty(id).rank()))
                .toList();
            // An affix that applies to none of the selectable difficulties is left out, so the
            // client never offers an option it cannot use.
            if (!applicableDifficulties.isEmpty()) {
                result.add(new LockNetwork.AffixOption(affix.id(), applicableDifficulties, affix.lockTypes()));
            }
        }
        // Returned as an immutable copy, so the packet cannot be changed after it is built.
        return List.copyOf(result);
    }

    private static boolean isWithinInteractionRange(ServerPlayer player, BlockPos pos) {
        return player.m_20238_(Vec3.m_82512_(pos)) <= MAX_INTERACTION_DISTANCE_SQR;
    }

    /**
     * Looks the chunk up by chunk coordinates (block x and z shifted right by 4, that is divided
     * by 16); a null chunk counts as not loaded and gives null rather than a lookup that could
     * load it.
     */
    private static RandomizableContainerBlockEntity getContainerIfLoaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return null;
        }
        BlockEntity blockEntity = chunk.m_7702_(pos);
        return blockEntity instanceof RandomizableContainerBlockEntity container
            && LockData.isLockableContainer(container)
            ? container
            : null;
    }

    /**
     * Returns the container plus its connected half, if there is one, as a list of one or two
     * entries. If the connected half exists but is not loaded or not lockable, the result is
     * empty, so callers never act on half a double container.
     */
    private static List<RandomizableContainerBlockEntity> getLoadedContainerGroup(ServerLevel level, BlockPos pos) {
        RandomizableContainerBlockEntity container = getContainerIfLoaded(level, pos);
        if (container == null) {
            return List.of();
        }

        List<RandomizableContainerBlockEntity> containers = new ArrayList<>(2);
        containers.add(container);
        BlockPos connectedPos = LockData.getConnectedPos(pos, container.m_58900_());
        if (connectedPos != null) {
            RandomizableContainerBlockEntity connectedContainer = getContainerIfLoaded(level, connectedPos);
            if (connectedContainer == null) {
                return List.of();
            }
            containers.add(connectedContainer);
        }
        return containers;
    }

    /**
     * Returns the first locked half of the group, or null when neither half is locked or the group
     * cannot be fully resolved.
     */
    public static RandomizableContainerBlockEntity findLockedContainer(ServerLevel level, BlockPos pos) {
        for (RandomizableContainerBlockEntity container : getLoadedContainerGroup(level, pos)) {
            if (LockData.hasLock(container)) {
                return container;
            }
        }
        return null;
    }

    /**
     * Starts a picking session. Each failed check returns silently, so a right click with a wrong
     * tool or on an unlocked container does nothing.
     */
    public static void begin(ServerPlayer player, BlockPos pos, LockType type, InteractionHand hand) {
        ServerLevel level = player.m_284548_();
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return;
        }
        BlockEntity blockEntity = chunk.m_7702_(pos);
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container) || !LockData.hasLock(container)) {
            return;
        }
        List<RandomizableContainerBlockEntity> containers = getLoadedContainerGroup(level, pos);
        if (containers.isEmpty()) {
            return;
        }
        // Gets the lock instance for the group with its reward snapshot resolved; null means no
        // usable lock data.
        LockInstance instance = LockData.materializeRewardSnapshot(containers, LockDefinitionManager.INSTANCE);
        if (instance == null) {
            return;
        }
        // The tool is checked against the type stored on the lock, not the type passed in by the
        // caller, and that stored type is the one the session uses.
        LockType actualType = LockType.fromResourceId(instance.lockType());
        ItemStack tool = player.m_21120_(hand);
        if (!actualType.canOpen(tool)) {
            return;
        }

        long sessionId = player.m_217043_().m_188505_();
        long puzzleSeed = instance.seed();
        // Starting attempts follow the tool: for example, a tool with maximum damage 64 and damage
        // 60 starts with 4, and a tool that cannot be damaged always starts with 3.
        int attemptsLeft = remainingUses(tool);
        LockChallengeSnapshot challenge = LockChallengeSnapshot.from(instance, LockDefinitionManager.INSTANCE, tool);
        ResolvedRewardSnapshot reward = instance.rewardSnapshot();
        if (reward == null) {
            return;
        }
        // An attempt already stored for this player is reused, so mistakes and a started timer
        // carry over between sessions; only a missing or failed attempt is replaced by a fresh one
        // and saved to both halves.
        RewardAttemptState rewardAttempt = LockData.getRewardAttempt(containers, player.m_20148_());
        if (rewardAttempt == null || rewardAttempt.failed()) {
            rewardAttempt = RewardAttemptState.fresh(player.m_20148_());
            LockData.saveRewardAttempt(containers, rewardAttempt);
        }
        long now = level.m_46467_();
        // With a failure threshold, mistakes left is that threshold minus mistakes already stored;
        // without one, the challenge's mistake count for the type is used, with a minimum of 1.
        int mistakesLeft = remainingMistakes(reward, rewardAttempt.mistakesUsed(), challenge.mistakesFor(actualType));
        Session session = new Session(
            sessionId,
            level.m_46472_(),
            pos.m_7949_(),
            actualType,
            instance,
            hand,
            tool.m_41720_(),
            toolTagSnapshot(tool),
            puzzleSeed,
            attemptsLeft,
            mistakesLeft,
            challenge,
            reward,
            rewardAttempt,
            LockPuzzleFactory.create(actualType, puzzleSeed, challenge, now),
            now + SESSION_IDLE_TIMEOUT_TICKS
        );
        // put replaces any open session for the player; the old session is told it was rejected so
        // its client screen can close.
        Session previous = SESSIONS.put(player.m_20148_(), session);
        if (previous != null) {
            sendResult(player, previous.id, LockResultType.REJECTED, 0, 0, 0);
        }
        LockNetwork.sendTo(player, new LockNetwork.OpenLockPacket(
            sessionId,
            session.pos,
            actualType,
            puzzleSeed,
            attemptsLeft,
            session.mistakesLeft,
            tool.m_41777_(),
            challenge,
            rewardStatus(player, session),
            remainingPipeTime(player, session)
        ));
    }

    /**
     * Handles one client puzzle action. The checks run in a set order: session id, action
     * sequence, session validity, then time limit, and only after all of them does the puzzle see
     * the action.
     */
    public static void handleAction(ServerPlayer player, LockNetwork.LockActionPacket packet) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || session.id != packet.sessionId()) {
            // A stale or unknown session id gets a rejection with the default reward status,
            // because there is no session to read real values from.
            sendResult(
                player,
                packet.sessionId(),
                LockResultType.REJECTED,
                0,
                0,
                0,
                new LockNetwork.RewardStatus(RewardMetric.MISTAKES_USED, 0, -1, false)
            );
            return;
        }

        // Sequence numbers must strictly increase. The field starts at 0, so the first action
        // needs a sequence of at least 1, and a repeated or reordered packet is rejected without
        // reaching the puzzle.
        if (packet.actionSequence() <= session.lastActionSequence) {
            sendResult(player, session, LockResultType.REJECTED);
            return;
        }
        if (!isSessionValid(player, session)) {
            expire(player, session);
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (timeLimitReached(session, now)) {
            failForTime(player, session);
            return;
        }
        // Stored before the puzzle runs, so even an action the puzzle rejects uses up its sequence
        // number.
        session.lastActionSequence = packet.actionSequence();

        PuzzleActionResult result = session.puzzle.apply(packet.toAction(), now);
        if (result != PuzzleActionResult.REJECTED) {
            // Only actions the puzzle accepts refresh the idle deadline, so a client sending only
            // rejected actions still times out.
            session.expiresAt = now + SESSION_IDLE_TIMEOUT_TICKS;
            // The pipe timer only starts with the first rotation
            if (session.type == LockType.PIPE_LOCK
                && !session.rewardAttempt.metricStarted()
                && packet.action() == LockActionType.PIPE_ROTATE) {
                session.rewardAttempt = session.rewardAttempt.start(now);
                // Saved right away so the start tick survives if the session ends and a new one
                // begins.
                persistAttempt(player, session);
            }
        }
        switch (result) {
            case SOLVED -> unlockAndOpen(player, session);
            // MISTAKE results go to consumeAttempt, which may also end the session.
            case MISTAKE -> consumeAttempt(player, session);
            case PROGRESS -> sendResult(player, session, LockResultType.PROGRESS);
            case UPDATED -> sendResult(player, session, LockResultType.UPDATED);
            case REJECTED -> sendResult(player, session, LockResultType.REJECTED);
        }
    }

    /**
     * Removes the session only when the id matches the player's current one, so a late cancel for
     * an old session cannot end a newer session.
     */
    public static void cancel(ServerPlayer player, long sessionId) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null && session.id == sessionId) {
            SESSIONS.remove(player.m_20148_(), session);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unsaved session state is dropped; attempt state already written to the container stays
        // there.
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
            // A session whose player is no longer in the player list is removed; the two-argument
            // remove skips an entry that was replaced in the meantime.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                SESSIONS.remove(entry.getKey(), entry.getValue());
                continue;
            }
            Session session = entry.getValue();
            long now = player.m_284548_().m_46467_();
            if (!isSessionValid(player, session)) {
                expire(player, session);
                continue;
            }
            // Time limits are checked each tick as well as on actions, so a player who stops
            // acting still fails once the limit passes.
            if (timeLimitReached(session, now)) {
                failForTime(player, session);
            }
        }
    }

    /**
     * A session stays valid only while every check holds: the idle deadline has not passed, the
     * player is in the same dimension and within range, the same hand still holds the same item
     * that can still open the lock with the same non-damage tags, and the container still holds an
     * equal lock instance of the session's type.
     */
    private static boolean isSessionValid(ServerPlayer player, Session session) {
        long now = player.m_284548_().m_46467_();
        if (now >= session.expiresAt
            || !player.m_284548_().m_46472_().equals(session.dimension)
            || player.m_20238_(Vec3.m_82512_(session.pos)) > MAX_INTERACTION_DISTANCE_SQR) {
            return false;
        }
        ItemStack tool = player.m_21120_(session.hand);
        if (tool.m_41619_()
            || tool.m_41720_() != session.toolItem
            || !session.type.canOpen(tool)
            || !toolTagSnapshot(tool).equals(session.toolTag)) {
            return false;
        }
        LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(session.pos.m_123341_() >> 4, session.pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockEntity blockEntity = chunk.m_7702_(session.pos);
        return blockEntity instanceof RandomizableContainerBlockEntity container
            && LockData.hasLock(container)
            && session.instance.equals(LockData.getLockInstance(container))
            && LockType.fromResourceId(session.instance.lockType()) == session.type;
    }

    /**
     * Unlocks after a solved puzzle. The chunk and group are checked again because the container
     * may have been unloaded or broken while the final action was in flight.
     */
    private static void unlockAndOpen(ServerPlayer player, Session session) {
        ServerLevel level = player.m_284548_();
        LevelChunk chunk = level.m_7726_().m_7131_(session.pos.m_123341_() >> 4, session.pos.m_123343_() >> 4);
        if (chunk == null) {
            expire(player, session);
            return;
        }
        List<RandomizableContainerBlockEntity> containers = getLoadedContainerGroup(level, session.pos);
        if (containers.isEmpty() || containers.stream().noneMatch(LockData::hasLock)) {
            expire(player, session);
            return;
        }

        // The metric is read before the lock is cleared, since clearing does not touch the
        // in-memory attempt but the reward must reflect the state at the moment of solving.
        int metricValue = metricValue(player, session);
        // Lootr containers get their rewards only after the container has been opened
        boolean lootrContainer = containers.stream().anyMatch(LockData::isLootrContainer);
        if (!lootrContainer) {
            LockRewardDistributor.distribute(level, player, containers, session.instance, session.reward, metricValue);
        }
        // The lock is cleared on every half, and each half is marked changed and sent a block
        // update so clients see it unlocked.
        for (RandomizableContainerBlockEntity container : containers) {
            BlockPos containerPos = container.m_58899_();
            BlockState containerState = level.m_8055_(containerPos);
            LockData.clearLock(container);
            container.m_6596_();
            level.m_7260_(containerPos, containerState, containerState, 3);
        }
        // Removed from the map before the block is used below, so reentrant calls during that
        // interaction no longer find the session.
        session.completed = true;
        SESSIONS.remove(player.m_20148_(), session);
        level.m_5594_(
            null,
            session.pos,
            ModSounds.LOCK_OPEN.get(),
            SoundSource.BLOCKS,
            0.8F,
            1.15F
        );
        sendResult(player, session, LockResultType.SOLVED);
        BlockState state = level.m_8055_(session.pos);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(session.pos), Direction.UP, session.pos, false);
        // Simulates the player using the block's top face at its centre so the container opens
        // straight away with the session's hand.
        InteractionResult interactionResult = state.m_60664_(level, player, session.hand, hit);
        if (lootrContainer) {
            LockRewardDistributor.distribute(level, player, containers, session.instance, session.reward, metricValue);
        }
        // PASS means the block did not handle the use, so the player only gets a message that the
        // lock is now open.
        if (interactionResult == InteractionResult.PASS) {
            player.m_5661_(Component.m_237115_("message.lockscontinue.unlocked"), true);
        }
    }

    /**
     * Records one mistake, charges durability and ends the session when the tool runs out, the
     * tool stack is gone or the reward failure threshold is reached.
     */
    private static void consumeAttempt(ServerPlayer player, Session session) {
        ItemStack tool = player.m_21120_(session.hand);
        session.rewardAttempt = session.rewardAttempt.addMistake();
        persistAttempt(player, session);
        // Negative costs are treated as 0. For a damageable tool, attempts are taken again from
        // the tool's remaining damage; otherwise the cost is subtracted from the counter, for
        // example 3 attempts with cost 2 leaves 1.
        int durabilityCost = Math.max(0, session.challenge.durabilityCost());
        session.durabilitySpent += durabilityCost;
        if (tool.m_41763_()) {
            tool.m_41622_(durabilityCost, player, p -> p.m_21190_(session.hand));
            session.attemptsLeft = Math.max(0, tool.m_41776_() - tool.m_41773_());
        } else {
            session.attemptsLeft -= durabilityCost;
        }
        session.mistakesLeft = remainingMistakes(session.reward, session.rewardAttempt.mistakesUsed(), session.mistakesLeft);
        // A negative failureAt means no threshold. With failureAt 3, the third recorded mistake
        // fails the attempt.
        boolean rewardFailure = session.reward.failureAt() >= 0
            && session.rewardAttempt.mistakesUsed() >= session.reward.failureAt();
        if (session.attemptsLeft <= 0 || rewardFailure || tool.m_41619_()) {
            // The failed attempt is saved, so the next begin on this lock starts a fresh attempt.
            session.rewardAttempt = session.rewardAttempt.fail();
            persistAttempt(player, session);
            SESSIONS.remove(player.m_20148_(), session);
            // Attempts left is sent as 0 so the client can tell the session is over, even though
            // the result type is MISTAKE.
            sendResult(
                player,
                session.id,
                LockResultType.MISTAKE,
                0,
                session.mistakesLeft,
                remainingPipeTime(player, session),
                rewardStatus(player, session)
            );
            return;
        }
        sendResult(player, session, LockResultType.MISTAKE);
    }

    private static void failForTime(ServerPlayer player, Session session) {
        // Continues only if this call removed the session, so a tick and an action that both
        // detect the limit charge the penalty once.
        if (!SESSIONS.remove(player.m_20148_(), session)) {
            return;
        }
        session.rewardAttempt = session.rewardAttempt.fail();
        persistAttempt(player, session);
        ItemStack tool = player.m_21120_(session.hand);
        applyDurabilityCost(player, session, tool);
        sendResult(player, session.id, LockResultType.MISTAKE, 0, 0, 0, rewardStatus(player, session));
    }

    /**
     * Same charging rule as in consumeAttempt, except that a damageable tool is only damaged when
     * the cost is positive.
     */
    private static void applyDurabilityCost(ServerPlayer player, Session session, ItemStack tool) {
        int durabilityCost = Math.max(0, session.challenge.durabilityCost());
        session.durabilitySpent += durabilityCost;
        if (tool.m_41763_() && durabilityCost > 0) {
            tool.m_41622_(durabilityCost, player, p -> p.m_21190_(session.hand));
            session.attemptsLeft = Math.max(0, tool.m_41776_() - tool.m_41773_());
        } else if (!tool.m_41763_()) {
            session.attemptsLeft -= durabilityCost;
        }
    }

    /**
     * Sends the rejection only if this call removed the session, so repeated expiry does not send
     * duplicate packets.
     */
    private static void expire(ServerPlayer player, Session session) {
        if (SESSIONS.remove(player.m_20148_(), session)) {
            sendResult(
                player,
                session.id,
                LockResultType.REJECTED,
                0,
                0,
                remainingPipeTime(player, session),
                rewardStatus(player, session)
            );
        }
    }

    /**
     * Fills the result packet from the session's current counters, remaining pipe time and reward
     * status.
     */
    private static void sendResult(ServerPlayer player, Session session, LockResultType result) {
        sendResult(
            player,
            session.id,
            result,
            session.attemptsLeft,
            session.mistakesLeft,
            remainingPipeTime(player, session),
            rewardStatus(player, session)
        );
    }

    private static void sendResult(
        ServerPlayer player,
        long sessionId,
        LockResultType result,
        int attemptsLeft,
        int mistakesLeft,
        int pipeTimeLeftTicks,
        LockNetwork.RewardStatus rewardStatus
    ) {
        LockNetwork.sendTo(
            player,
            new LockNetwork.LockResultPacket(sessionId, result, attemptsLeft, mistakesLeft, pipeTimeLeftTicks, rewardStatus)
        );
    }

    /**
     * For callers with no session: the reward status defaults to the mistakes metric with value 0,
     * no failure threshold (-1) and the timer not started.
     */
    private static void sendResult(
        ServerPlayer player,
        long sessionId,
        LockResultType result,
        int attemptsLeft,
        int mistakesLeft,
        int pipeTimeLeftTicks
    ) {
        sendResult(
            player,
            sessionId,
            result,
            attemptsLeft,
            mistakesLeft,
            pipeTimeLeftTicks,
            new LockNetwork.RewardStatus(RewardMetric.MISTAKES_USED, 0, -1, false)
        );
    }

    /**
     * Only pipe locks have a visible countdown; other types always report 0.
     */
    private static int remainingPipeTime(ServerPlayer player, Session session) {
        if (session.type != LockType.PIPE_LOCK) {
            return 0;
        }
        return PipeTimeLimit.remainingTicks(
            session.pipeTimeLimitTicks,
            session.rewardAttempt.elapsedTicks(player.m_284548_().m_46467_())
        );
    }

    /**
     * For a time metric, gives 0 before the timer starts and otherwise the elapsed ticks, capped
     * at Integer.MAX_VALUE so the long fits in an int. Any other metric uses mistakes used, never
     * below 0.
     */
    private static int metricValue(ServerPlayer player, Session session) {
        if (session.reward.metric() == RewardMetric.TIME_TICKS) {
            if (!session.rewardAttempt.metricStarted()) {
                return 0;
            }
            long elapsed = session.rewardAttempt.elapsedTicks(player.m_284548_().m_46467_());
            return (int) Math.min(Integer.MAX_VALUE, elapsed);
        }
        return Math.max(0, session.rewardAttempt.mistakesUsed());
    }

    private static LockNetwork.RewardStatus rewardStatus(ServerPlayer player, Session session) {
        return new LockNetwork.RewardStatus(
            session.reward.metric(),
            metricValue(player, session),
            session.reward.failureAt(),
            session.rewardAttempt.metricStarted()
        );
    }

    /**
     * With failureAt 5 and 2 mistakes used, 3 remain; without a threshold the fallback is kept but
     * never below 1.
     */
    private static int remainingMistakes(ResolvedRewardSnapshot reward, int mistakesUsed, int fallback) {
        if (reward.failureAt() < 0) {
            return Math.max(1, fallback);
        }
        return Math.max(0, reward.failureAt() - Math.max(0, mistakesUsed));
    }

    /**
     * Pipe locks defer to PipeTimeLimit. Other types fail on time only with a time metric, a
     * started timer and a non-negative threshold: for example, a threshold of 1200 is reached once
     * 1200 ticks have passed.
     */
    private static boolean timeLimitReached(Session session, long now) {
        if (session.type == LockType.PIPE_LOCK) {
            return PipeTimeLimit.reached(session.pipeTimeLimitTicks, session.rewardAttempt, now);
        }
        return session.reward.metric() == RewardMetric.TIME_TICKS
            && session.rewardAttempt.metricStarted()
            && session.reward.failureAt() >= 0
            && session.rewardAttempt.elapsedTicks(now) >= session.reward.failureAt();
    }

    /**
     * Writes the attempt to both halves when the group is loaded; otherwise the change stays only
     * in the session.
     */
    private static void persistAttempt(ServerPlayer player, Session session) {
        List<RandomizableContainerBlockEntity> containers = getLoadedContainerGroup(player.m_284548_(), session.pos);
        if (!containers.isEmpty()) {
            LockData.saveRewardAttempt(containers, session.rewardAttempt);
        }
    }

    /**
     * The minimum of 1 means a damageable tool with no damage left still gets one attempt.
     */
    private static int remainingUses(ItemStack stack) {
        if (!stack.m_41763_()) {
            return 3;
        }
        return Math.max(1, stack.m_41776_() - stack.m_41773_());
    }

    // Tool NBT without the damage value, so wear does not invalidate the session
    private static CompoundTag toolTagSnapshot(ItemStack stack) {
        // A stack without tags gives an empty tag, so it compares equal to a stack whose only tag
        // was Damage.
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
        tag.m_128473_("Damage");
        return tag;
    }

    /**
     * Per-player picking state. The final fields pin down what the session was opened with; the
     * mutable fields track counters, the action sequence, the idle deadline and the reward attempt
     * as the puzzle goes on.
     */
    private static final class Session {
        private final long id;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final LockType type;
        private final LockInstance instance;
        private final InteractionHand hand;
        private final Item toolItem;
        private final CompoundTag toolTag;
        /**
         * Taken from the lock instance rather than the random session id.
         */
        private final long puzzleSeed;
        private final LockPuzzle puzzle;
        private int attemptsLeft;
        private int mistakesLeft;
        /**
         * Highest accepted action sequence; it starts at 0.
         */
        private long lastActionSequence;
        private final LockChallengeSnapshot challenge;
        /**
         * -1 for locks other than pipe locks; set in the constructor from the challenge limit and
         * the reward threshold.
         */
        private final int pipeTimeLimitTicks;
        /**
         * Total durability charged in this session, summed over mistakes and time failures.
         */
        private long durabilitySpent;
        private long expiresAt;
        private final ResolvedRewardSnapshot reward;
        private RewardAttemptState rewardAttempt;
        private boolean completed;

        private Session(
            long id,
            ResourceKey<Level> dimension,
            BlockPos pos,
            LockType type,
            LockInstance instance,
            InteractionHand hand,
            Item toolItem,
            CompoundTag toolTag,
            long puzzleSeed,
            int attemptsLeft,
            int mistakesLeft,
            LockChallengeSnapshot challenge,
            ResolvedRewardSnapshot reward,
            RewardAttemptState rewardAttempt,
            LockPuzzle puzzle,
            long expiresAt
        ) {
            this.id = id;
            this.dimension = dimension;
            this.pos = pos;
            this.type = type;
            this.instance = instance;
            this.hand = hand;
            this.toolItem = toolItem;
            this.toolTag = toolTag;
            this.puzzleSeed = puzzleSeed;
            this.attemptsLeft = attemptsLeft;
            this.mistakesLeft = mistakesLeft;
            this.challenge = challenge;
            this.reward = reward;
            // The limit is resolved from the challenge value together with the reward metric and
            // threshold, so it must be computed after challenge and reward are known.
            this.pipeTimeLimitTicks = type == LockType.PIPE_LOCK
                ? PipeTimeLimit.resolve(challenge.pipeTimeLimitTicks(), reward.metric(), reward.failureAt())
                : -1;
            this.rewardAttempt = rewardAttempt;
            this.puzzle = puzzle;
            this.expiresAt = expiresAt;
        }
    }
}
