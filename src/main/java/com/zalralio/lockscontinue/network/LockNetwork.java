/*
 * Sets up one Forge network channel and the packets that carry a lock puzzle session and the
 * choosing of a lock's settings between client and server. Each packet is a record with static
 * encode, decode and handle methods, and register() hooks them into the channel. Each handle
 * queues its work on the main thread: packets read on the server pass the sending player to
 * LockSessionManager, and packets read on the client go to LockClientPacketHandler. Server replies
 * reach one player through sendTo. Every list is length-prefixed, and the decoders reject counts
 * above caps that match the encoders' caps.
 */
package com.zalralio.lockscontinue.network;

import com.zalralio.lockscontinue.client.LockClientPacketHandler;
import com.zalralio.lockscontinue.interaction.LockSessionManager;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.definition.PipeTimeLimit;
import com.zalralio.lockscontinue.lock.definition.RewardMetric;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.LockActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LockNetwork {
    /**
     * Used as the channel version and as the accept check on both sides, which compare with
     * equals, so client and server connect only when this string is identical.
     */
    private static final String PROTOCOL_VERSION = "13";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("lockscontinue", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Starts at 0 and goes up once per registration, so the eight packets get ids 0 to 7 in the
     * order listed in register().
     */
    private static int packetId;

    private LockNetwork() {
    }

    /**
     * Must run on both client and server before any send, because ids come from call order;
     * inserting or reordering a line shifts every later id.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, OpenLockPacket.class, OpenLockPacket::encode, OpenLockPacket::decode, OpenLockPacket::handle);
        CHANNEL.registerMessage(packetId++, LockActionPacket.class, LockActionPacket::encode, LockActionPacket::decode, LockActionPacket::handle);
        CHANNEL.registerMessage(packetId++, CancelLockPacket.class, CancelLockPacket::encode, CancelLockPacket::decode, CancelLockPacket::handle);
        CHANNEL.registerMessage(packetId++, LockResultPacket.class, LockResultPacket::encode, LockResultPacket::decode, LockResultPacket::handle);
        CHANNEL.registerMessage(packetId++, RequestLockSelectionPacket.class, RequestLockSelectionPacket::encode, RequestLockSelectionPacket::decode, RequestLockSelectionPacket::handle);
        CHANNEL.registerMessage(packetId++, OpenLockSelectionPacket.class, OpenLockSelectionPacket::encode, OpenLockSelectionPacket::decode, OpenLockSelectionPacket::handle);
        CHANNEL.registerMessage(packetId++, SelectLockPacket.class, SelectLockPacket::encode, SelectLockPacket::decode, SelectLockPacket::handle);
        CHANNEL.registerMessage(packetId++, LockSelectionResultPacket.class, LockSelectionResultPacket::encode, LockSelectionResultPacket::decode, LockSelectionResultPacket::handle);
    }

    /**
     * Targets only the given player's connection through PacketDistributor.PLAYER.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public record OpenLockPacket(
            long sessionId,
            BlockPos pos,
            LockType type,
            long puzzleSeed,
            int attemptsLeft,
            int mistakesLeft,
            ItemStack tool,
            LockChallengeSnapshot challenge,
            RewardStatus rewardStatus,
            int pipeTimeLeftTicks) {

        /**
         * For PIPE_LOCK, resolves the time limit from the challenge's pipe limit, the reward
         * metric and failureAt, then subtracts elapsed ticks, taken from metricValue only when the
         * metric is TIME_TICKS and 0 otherwise; every other lock type gets 0. On that branch,
         * challenge and rewardStatus are dereferenced and so must be non-null.
         */
        public OpenLockPacket(long sessionId, BlockPos pos, LockType type, long puzzleSeed, int attemptsLeft, int mistakesLeft, ItemStack tool, LockChallengeSnapshot challenge, RewardStatus rewardStatus) {
            this(sessionId, pos, type, puzzleSeed, attemptsLeft, mistakesLeft, tool, challenge, rewardStatus,
                    type == LockType.PIPE_LOCK ? PipeTimeLimit.remainingTicks(PipeTimeLimit.resolve(challenge.pipeTimeLimitTicks(), rewardStatus.metric(), rewardStatus.failureAt()), rewardStatus.metric() == RewardMetric.TIME_TICKS ? rewardStatus.metricValue() : 0L) : 0);
        }

        /**
         * Fills in a neutral reward status (MISTAKES_USED, value 0, failureAt -1, not started) and
         * still chains through the constructor above, so pipe time is computed for pipe locks.
         */
        public OpenLockPacket(long sessionId, BlockPos pos, LockType type, long puzzleSeed, int attemptsLeft, int mistakesLeft, ItemStack tool, LockChallengeSnapshot challenge) {
            this(sessionId, pos, type, puzzleSeed, attemptsLeft, mistakesLeft, tool, challenge,
                    new RewardStatus(RewardMetric.MISTAKES_USED, 0, -1, false));
        }

        public static void encode(OpenLockPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
            buffer.m_130064_(packet.pos);
            buffer.m_130068_(packet.type);
            buffer.writeLong(packet.puzzleSeed);
            buffer.m_130130_(packet.attemptsLeft);
            buffer.m_130130_(packet.mistakesLeft);
            buffer.m_130055_(packet.tool);
            // The challenge and reward status write themselves into this buffer, so their layouts
            // are part of this packet's wire format.
            packet.challenge.encode(buffer);
            packet.rewardStatus.encode(buffer);
            buffer.writeInt(packet.pipeTimeLeftTicks);
        }

        /**
         * Java evaluates constructor arguments left to right, so these reads run in the same order
         * that encode wrote the fields.
         */
        public static OpenLockPacket decode(FriendlyByteBuf buffer) {
            return new OpenLockPacket(buffer.readLong(), buffer.m_130135_(), buffer.m_130066_(LockType.class), buffer.readLong(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130267_(), LockChallengeSnapshot.decode(buffer), RewardStatus.decode(buffer), buffer.readInt());
        }

        public static void handle(OpenLockPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // unsafeRunWhenOn runs the inner supplier only on the client dist, so a dedicated
            // server never loads the client handler class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockClientPacketHandler.open(packet)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent from client to server; the server resolves the session from sessionId and the sending
     * player, not from anything else in the packet.
     */
    public record LockActionPacket(
            long sessionId,
            long actionSequence,
            LockActionType action,
            int first,
            int second,
            float value,
            int[] sequence) {

        public static void encode(LockActionPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
            buffer.writeLong(packet.actionSequence);
            buffer.m_130068_(packet.action);
            buffer.m_130130_(packet.first);
            buffer.m_130130_(packet.second);
            buffer.writeFloat(packet.value);
            // Length prefix comes first, then each element; the decoder refuses lengths above 128,
            // so a sequence must stay within 128 entries to be readable.
            buffer.m_130130_(packet.sequence.length);
            for (int index : packet.sequence) {
                buffer.m_130130_(index);
            }
        }

        public static LockActionPacket decode(FriendlyByteBuf buffer) {
            long sessionId = buffer.readLong();
            long actionSequence = buffer.readLong();
            LockActionType action = buffer.m_130066_(LockActionType.class);
            int first = buffer.m_130242_();
            int second = buffer.m_130242_();
            float value = buffer.readFloat();
            int length = buffer.m_130242_();
            // Checked before the array is allocated, so allocation never exceeds 128 ints; a
            // length of 200 or -1 throws here and the packet is not built.
            if (length < 0 || length > 128) {
                throw new IllegalArgumentException("Invalid lock action sequence length: " + length);
            }
            int[] sequence = new int[length];
            for (int i = 0; i < length; i++) {
                sequence[i] = buffer.m_130242_();
            }
            return new LockActionPacket(sessionId, actionSequence, action, first, second, value, sequence);
        }

        public LockAction toAction() {
            // Cloning keeps the LockAction from sharing the record's array, so a change to one
            // array is not seen through the other.
            return new LockAction(action, first, second, value, sequence.clone());
        }

        public static void handle(LockActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // getSender() identifies the acting player; when there is none, the action is
                // dropped.
                if (player != null) {
                    LockSessionManager.handleAction(player, packet);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record CancelLockPacket(long sessionId) {
        public static void encode(CancelLockPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
        }

        public static CancelLockPacket decode(FriendlyByteBuf buffer) {
            return new CancelLockPacket(buffer.readLong());
        }

        public static void handle(CancelLockPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // Only the session id travels; the player comes from the connection context.
                    LockSessionManager.cancel(player, packet.sessionId);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record LockResultPacket(long sessionId, LockResultType result, int attemptsLeft, int mistakesLeft, int pipeTimeLeftTicks, RewardStatus rewardStatus) {
        /**
         * Uses the same neutral reward status as OpenLockPacket for callers that carry no reward
         * data.
         */
        public LockResultPacket(long sessionId, LockResultType result, int attemptsLeft, int mistakesLeft, int pipeTimeLeftTicks) {
            this(sessionId, result, attemptsLeft, mistakesLeft, pipeTimeLeftTicks,
                    new RewardStatus(RewardMetric.MISTAKES_USED, 0, -1, false));
        }

        public static void encode(LockResultPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
            buffer.m_130068_(packet.result);
            buffer.m_130130_(packet.attemptsLeft);
            buffer.m_130130_(packet.mistakesLeft);
            // Here the pipe time uses the same write call as the counts, while OpenLockPacket uses
            // writeInt; each decoder reads it the matching way.
            buffer.m_130130_(packet.pipeTimeLeftTicks);
            packet.rewardStatus.encode(buffer);
        }

        public static LockResultPacket decode(FriendlyByteBuf buffer) {
            return new LockResultPacket(buffer.readLong(), buffer.m_130066_(LockResultType.class), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), RewardStatus.decode(buffer));
        }

        public static void handle(LockResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockClientPacketHandler.result(packet)));
            context.setPacketHandled(true);
        }
    }

    public record RewardStatus(RewardMetric metric, int metricValue, int failureAt, boolean metricStarted) {
        /**
         * Normalizes every instance, including decoded ones: a null metric becomes MISTAKES_USED,
         * a negative value becomes 0, and failureAt is floored at -1. For example, (null, -5, -7,
         * true) becomes (MISTAKES_USED, 0, -1, true); metricStarted is never changed.
         */
        public RewardStatus {
            metric = metric == null ? RewardMetric.MISTAKES_USED : metric;
            metricValue = Math.max(0, metricValue);
            failureAt = failureAt < -1 ? -1 : failureAt;
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(metric);
            buffer.m_130130_(metricValue);
            buffer.writeInt(failureAt);
            buffer.writeBoolean(metricStarted);
        }

        public static RewardStatus decode(FriendlyByteBuf buffer) {
            // The read order (metric, value, failureAt, started) mirrors encode exactly.
            return new RewardStatus(buffer.m_130066_(RewardMetric.class), buffer.m_130242_(), buffer.readInt(), buffer.readBoolean());
        }
    }

    public record RequestLockSelectionPacket(BlockPos pos, InteractionHand hand) {
        public static void encode(RequestLockSelectionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.m_130068_(packet.hand);
        }

        public static RequestLockSelectionPacket decode(FriendlyByteBuf buffer) {
            return new RequestLockSelectionPacket(buffer.m_130135_(), buffer.m_130066_(InteractionHand.class));
        }

        public static void handle(RequestLockSelectionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // Position and hand come from the client unchanged; LockSessionManager
                    // receives them as sent.
                    LockSessionManager.requestLockSelection(player, packet.pos(), packet.hand());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * An empty difficulties or lockTypes list means that side is unrestricted, as appliesTo shows.
     */
    public record AffixOption(ResourceLocation id, List<ResourceLocation> difficulties, List<ResourceLocation> lockTypes) {
        public AffixOption {
            // Null lists become empty, and non-null lists are copied into unmodifiable lists, so
            // later changes to the caller's list do not reach the record.
            difficulties = difficulties == null ? List.of() : List.copyOf(difficulties);
            lockTypes = lockTypes == null ? List.of() : List.copyOf(lockTypes);
        }

        /**
         * Returns false for a null type or difficulty. Otherwise both conditions must hold. For
         * example, with difficulties [a] and no lock types, the call is true for difficulty a with
         * any type and false for difficulty b.
         */
        public boolean appliesTo(LockType type, ResourceLocation difficulty) {
            if (type == null || difficulty == null) {
                return false;
            }
            boolean difficultyMatches = difficulties.isEmpty() || difficulties.contains(difficulty);
            // A type matches on its resourceId, or on a location built from resourceId's
            // m_135827_() and type.id().
            boolean typeMatches = lockTypes.isEmpty()
                    || lockTypes.contains(type.resourceId())
                    || lockTypes.contains(new ResourceLocation(type.resourceId().m_135827_(), type.id()));
            return difficultyMatches && typeMatches;
        }
    }

    public record OpenLockSelectionPacket(BlockPos pos, InteractionHand hand, List<ResourceLocation> difficulties, List<AffixOption> affixes) {
        public OpenLockSelectionPacket {
            difficulties = difficulties == null ? List.of() : List.copyOf(difficulties);
            affixes = affixes == null ? List.of() : List.copyOf(affixes);
        }

        public static void encode(OpenLockSelectionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.m_130068_(packet.hand);
            // The writer truncates to the same caps the decoder enforces (128 difficulties, 256
            // affixes); with 300 affixes, only the first 256 are sent.
            writeResourceLocations(buffer, packet.difficulties, 128);
            writeAffixOptions(buffer, packet.affixes, 256);
        }

        public static OpenLockSelectionPacket decode(FriendlyByteBuf buffer) {
            return new OpenLockSelectionPacket(buffer.m_130135_(), buffer.m_130066_(InteractionHand.class),
                    readResourceLocations(buffer, 128), readAffixOptions(buffer, 256));
        }

        public static void handle(OpenLockSelectionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockClientPacketHandler.openSelection(packet)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Sent from client to server; difficulty is not null-checked and is written directly by
     * encode, unlike affixes.
     */
    public record SelectLockPacket(BlockPos pos, InteractionHand hand, int variant, ResourceLocation difficulty, List<ResourceLocation> affixes) {
        public SelectLockPacket {
            affixes = affixes == null ? List.of() : List.copyOf(affixes);
        }

        public static void encode(SelectLockPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.m_130068_(packet.hand);
            buffer.m_130130_(packet.variant);
            buffer.m_130085_(packet.difficulty);
            // Capped at 32 on both sides, so a 40-entry affix list arrives with only its first 32
            // entries.
            writeResourceLocations(buffer, packet.affixes, 32);
        }

        public static SelectLockPacket decode(FriendlyByteBuf buffer) {
            return new SelectLockPacket(buffer.m_130135_(), buffer.m_130066_(InteractionHand.class),
                    buffer.m_130242_(), buffer.m_130281_(), readResourceLocations(buffer, 32));
        }

        public static void handle(SelectLockPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    // The server gets every choice exactly as the client sent it, with the player
                    // taken from the context.
                    LockSessionManager.applyLockSelection(player, packet.pos(), packet.hand(), packet.variant(), packet.difficulty(), packet.affixes());
                }
            });
            context.setPacketHandled(true);
        }
    }

    public record LockSelectionResultPacket(BlockPos pos, boolean success) {
        public static void encode(LockSelectionResultPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.writeBoolean(packet.success);
        }

        public static LockSelectionResultPacket decode(FriendlyByteBuf buffer) {
            return new LockSelectionResultPacket(buffer.m_130135_(), buffer.readBoolean());
        }

        public static void handle(LockSelectionResultPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Runs only on the client dist, like the other packets sent to the client.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockClientPacketHandler.selectionResult(packet)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Writes min(max, size) followed by that many entries in list order, so extra entries are
     * dropped rather than causing a decode failure; values must be non-null.
     */
    private static void writeResourceLocations(FriendlyByteBuf buffer, List<ResourceLocation> values, int max) {
        int size = Math.min(max, values.size());
        buffer.m_130130_(size);
        for (int i = 0; i < size; i++) {
            buffer.m_130085_(values.get(i));
        }
    }

    /**
     * Throws for a negative count or a count above max. The returned ArrayList is mutable, but the
     * record constructors that receive it copy it into an unmodifiable list. Each caller's max
     * must equal the cap used when writing that same field.
     */
    private static List<ResourceLocation> readResourceLocations(FriendlyByteBuf buffer, int max) {
        int size = buffer.m_130242_();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Invalid lock resource list size: " + size);
        }
        List<ResourceLocation> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.m_130281_());
        }
        return values;
    }

    /**
     * For each option, writes the id, then at most 128 difficulties and 16 lock types, the nested
     * caps mirrored in readAffixOptions.
     */
    private static void writeAffixOptions(FriendlyByteBuf buffer, List<AffixOption> values, int max) {
        int size = Math.min(max, values.size());
        buffer.m_130130_(size);
        for (int i = 0; i < size; i++) {
            AffixOption option = values.get(i);
            buffer.m_130085_(option.id());
            writeResourceLocations(buffer, option.difficulties(), 128);
            writeResourceLocations(buffer, option.lockTypes(), 16);
        }
    }

    private static List<AffixOption> readAffixOptions(FriendlyByteBuf buffer, int max) {
        int size = buffer.m_130242_();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Invalid lock affix option count: " + size);
        }
        List<AffixOption> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, matching the write order: id, difficulties,
            // then lock types.
            values.add(new AffixOption(buffer.m_130281_(), readResourceLocations(buffer, 128), readResourceLocations(buffer, 16)));
        }
        return values;
    }
}
