// Stand-in for Minecraft's Minecraft.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;

/**
 * The client, with its single-player world, screen, input, ticks and frames. Its public methods in
 * plain names are what a player does.
 */
public class Minecraft {
    /**
     * A 1920x1080 window at GUI scale 3.
     */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    /**
     * The eye height is fixed at the standing value, so the camera in renderFrame does not drop
     * when the player sneaks, unlike vanilla, where crouching lowers the eyes.
     */
    private static final double EYE_HEIGHT = 1.62D;
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Gui gui = new Gui();
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public Screen f_91080_;
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private IntegratedServer server;
    private ServerPlayer serverPlayer;
    private Connection connection;
    private float frameTime;
    private double mouseX;
    private double mouseY;

    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public float m_91296_() {
        return frameTime;
    }

    /**
     * Null only closes the screen here; vanilla's setScreen puts the title screen in its place
     * when no level is loaded, and the death screen when the player is dead.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.removed();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Starts a single-player world in the folder and joins it at (0.5, 64, 0.5).
     */
    public IntegratedServer startSingleplayer(Path worldPath) {
        leave();
        server = new IntegratedServer(worldPath);
        server.start();
        f_91073_ = new ClientLevel(this);
        connection = new Connection(new ClientPacketListener(this));
        UUID id = UUID.randomUUID();
        player = new LocalPlayer(f_91073_, id);
        serverPlayer = new ServerPlayer(server.overworld(), id, connection);
        server.m_6846_().placeNewPlayer(serverPlayer);
        moveTo(0.5D, 64.0D, 0.5D);
        runNetwork();
        return server;
    }

    /**
     * Leaves the world: the screen closes, the server drops the player, the client level unloads.
     */
    public void leave() {
        if (server == null) {
            return;
        }
        m_91152_(null);
        runNetwork();
        server.m_6846_().remove(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        f_91073_ = null;
        player = null;
        serverPlayer = null;
        server = null;
    }

    /**
     * Lets the packets in flight arrive, then copies the server's inventory to the client's.
     */
    public void runNetwork() {
        connection.flush();
        if (player != null) {
            player.getInventory().copyFrom(serverPlayer.getInventory());
        }
    }

    /**
     * One game tick: the server's, then the client's (the open screen ticks).
     */
    public void tick() {
        // Server and client tick on one thread, in lockstep, whereas vanilla's integrated server
        // runs on its own thread.
        server.tickServer();
        runNetwork();
        if (f_91073_ != null && f_91080_ != null) {
            f_91080_.m_86600_();
        }
        runNetwork();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * One frame: the level's render stages from the player's eyes, then the open screen. Returns
     * what the screen drew; the item renderer keeps what the frame drew.
     */
    public GuiGraphics renderFrame(float partialTick) {
        frameTime = partialTick;
        itemRenderer.rendered().clear();
        if (f_91073_ != null) {
            Camera camera = new Camera(new Vec3(player.getX(), player.getY() + EYE_HEIGHT, player.getZ()));
            PoseStack poseStack = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, partialTick, camera));
            }
        }
        GuiGraphics graphics = new GuiGraphics(renderBuffers.m_110104_());
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, partialTick);
        }
        runNetwork();
        return graphics;
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        boolean handled = f_91080_ != null && f_91080_.m_6375_(x, y, button);
        runNetwork();
        return handled;
    }

    public boolean release(double x, double y, int button) {
        moveMouse(x, y);
        boolean handled = f_91080_ != null && f_91080_.m_6348_(x, y, button);
        runNetwork();
        return handled;
    }

    public boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        boolean handled = f_91080_ != null && f_91080_.m_6050_(x, y, delta);
        runNetwork();
        return handled;
    }

    public boolean pressKey(int key) {
        boolean handled = f_91080_ != null && f_91080_.m_7933_(key, 0, 0);
        runNetwork();
        return handled;
    }

    public boolean releaseKey(int key) {
        boolean handled = f_91080_ != null && f_91080_.m_7920_(key, 0, 0);
        runNetwork();
        return handled;
    }

    /**
     * Uses the held item on a block: Forge's event on the client, and, as vanilla's client always
     * does, the click sent to the server.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos) {
        // The hit is always the block's centre on its top face. Vanilla's client also uses the
        // item and block on its own side and returns that result, but this returns the server's
        // result unless the Forge event is cancelled.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        InteractionResult[] serverResult = new InteractionResult[1];
        ServerPlayer sender = serverPlayer;
        connection.sendToServer(() -> serverResult[0] = sender.useItemOn(hand, hit));
        runNetwork();
        return cancelled ? event.getCancellationResult() : serverResult[0];
    }

    public boolean breakBlock(BlockPos pos) {
        boolean[] broken = new boolean[1];
        ServerPlayer sender = serverPlayer;
        // No mining progress is simulated: the server is asked to destroy the block at once, which
        // vanilla does only in creative.
        connection.sendToServer(() -> broken[0] = sender.destroyBlock(pos));
        runNetwork();
        return broken[0];
    }

    public void moveTo(double x, double y, double z) {
        player.setPos(x, y, z);
        serverPlayer.setPos(x, y, z);
    }

    public void setSneaking(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        serverPlayer.setShiftKeyDown(sneaking);
    }

    public void setCreative(boolean creative) {
        player.setCreative(creative);
        serverPlayer.setCreative(creative);
    }

    public void selectSlot(int slot) {
        player.getInventory().selected = slot;
        serverPlayer.getInventory().selected = slot;
    }

    /**
     * Puts a stack in a slot of the player's inventory, as the creative menu or /item would.
     */
    public void setSlot(int slot, ItemStack stack) {
        serverPlayer.getInventory().items.set(slot, stack);
        runNetwork();
    }
}
