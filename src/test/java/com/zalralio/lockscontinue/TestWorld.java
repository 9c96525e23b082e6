package com.zalralio.lockscontinue;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.puzzle.RotaryPuzzle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.fml.ModLoader;

/**
 * Boots the stand-in host once per JVM, the same path as the start, and gives each test a fresh
 * single-player world with the player at (0.5, 64, 0.5).
 */
public final class TestWorld {
    private static Path gameDir;

    public final Minecraft mc = Minecraft.m_91087_();
    public final IntegratedServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Path worldDir;

    private TestWorld(Path worldDir) {
        mc.gui.overlayMessages().clear();
        mc.m_91106_().played().clear();
        this.worldDir = worldDir;
        this.server = mc.startSingleplayer(worldDir);
        this.level = server.overworld();
        this.player = mc.serverPlayer();
    }

    public static synchronized Path gameDir() {
        if (gameDir == null) {
            gameDir = tempDir("lockscontinue-game");
            ModLoader.load(gameDir);
        }
        return gameDir;
    }

    public static TestWorld create() {
        return create(Map.of());
    }

    /**
     * A world whose datapacks folder holds one pack with these files (paths below the pack).
     */
    public static TestWorld create(Map<String, String> datapackFiles) {
        gameDir();
        Path worldDir = tempDir("lockscontinue-world");
        if (!datapackFiles.isEmpty()) {
            writePack(worldDir, datapackFiles);
        }
        return new TestWorld(worldDir);
    }

    public static void writePack(Path worldDir, Map<String, String> files) {
        Path pack = worldDir.resolve("datapacks/example");
        write(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"example\"}}");
        files.forEach((path, content) -> write(pack.resolve(path), content));
    }

    public static void write(Path file, String content) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Path tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public BlockPos chest(BlockPos pos) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.f_51478_, Direction.NORTH));
        mc.runNetwork();
        return pos;
    }

    /**
     * A double chest facing north: the LEFT half at pos, the RIGHT half beside it (to the east).
     */
    public BlockPos doubleChest(BlockPos pos) {
        var state = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.f_51478_, Direction.NORTH);
        level.setBlock(pos, state.setValue(ChestBlock.f_51479_, ChestType.LEFT));
        level.setBlock(pos.m_121945_(ChestBlock.m_51584_(state.setValue(ChestBlock.f_51479_, ChestType.LEFT))),
                state.setValue(ChestBlock.f_51479_, ChestType.RIGHT));
        mc.runNetwork();
        return pos;
    }

    public BlockPos barrel(BlockPos pos, Direction facing) {
        level.setBlock(pos, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.f_49042_, facing));
        mc.runNetwork();
        return pos;
    }

    public BlockPos shulkerBox(BlockPos pos) {
        level.setBlock(pos, Blocks.SHULKER_BOX.defaultBlockState().setValue(ShulkerBoxBlock.f_56183_, Direction.NORTH));
        mc.runNetwork();
        return pos;
    }

    /**
     * Puts the stack in the selected hotbar slot.
     */
    public ItemStack hold(ItemStack stack) {
        mc.setSlot(player.getInventory().selected, stack);
        return player.getInventory().getSelected();
    }

    public ItemStack hold(Item item) {
        return hold(new ItemStack(item));
    }

    public GuiGraphics frame() {
        return mc.renderFrame(0.0F);
    }

    public List<String> screenTexts() {
        return frame().texts().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /**
     * Clicks the middle of the first text of the open screen that equals the label.
     */
    public boolean clickText(String label) {
        GuiGraphics.DrawnText text = frame().texts().stream().filter(drawn -> drawn.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No text '" + label + "' on screen: " + screenTexts()));
        return mc.click(text.x() + mc.f_91062_.width(label) / 2.0D, text.y() + 4.0D, 0);
    }

    public List<String> messages() {
        return mc.gui.overlayMessages();
    }

    /**
     * Installs a lock of this type ("Rotary Lock", ...) at normal difficulty through the selection screen.
     */
    public void installLock(BlockPos pos, String type) {
        mc.setSneaking(true);
        hold(ModItems.LOCK.get());
        mc.useItemOn(InteractionHand.MAIN_HAND, pos);
        clickText(type);
        clickText("Normal");
        clickText("Install");
        mc.setSneaking(false);
    }

    /**
     * Picks a rotary lock with the iron wrench: the given number of misses, then a hit in the middle
     * of the window the puzzle accepts; each aims, holds a frame and releases.
     */
    public void pickRotary(BlockPos pos, int mistakes) {
        hold(ModItems.IRON_WRENCH.get());
        mc.useItemOn(InteractionHand.MAIN_HAND, pos);
        LockScreen screen = (LockScreen) mc.f_91080_;
        RotaryPuzzle puzzle = field(field(screen, "game"), "puzzle");
        float first = 400.0F, last = 0.0F;
        for (float angle = RotaryPuzzle.PICK_ANGLE_MIN; angle <= RotaryPuzzle.PICK_ANGLE_MAX; angle += 0.25F) {
            if (puzzle.isWithinTolerance(angle)) {
                first = Math.min(first, angle);
                last = angle;
            }
        }
        float hit = (first + last) / 2.0F;
        float miss = hit < 280.0F ? RotaryPuzzle.PICK_ANGLE_MAX : RotaryPuzzle.PICK_ANGLE_MIN;
        double centreX = (int) field(screen, "gameLeft") + (int) field(screen, "gameWidth") / 2.0D;
        double centreY = (int) field(screen, "gameTop") + (int) field(screen, "gameHeight") / 2.0D;
        for (int attempt = 0; attempt <= mistakes; attempt++) {
            double angle = Math.toRadians(attempt < mistakes ? miss : hit);
            double x = centreX + 40.0D * Math.cos(angle), y = centreY + 40.0D * Math.sin(angle);
            mc.click(x, y, 0);
            frame();
            mc.release(x, y, 0);
        }
    }

    /**
     * A private field of an object, or a static one of a class, as the code under test holds it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class<?> ownerClass ? ownerClass : owner.getClass();
            var field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class<?> ? null : owner);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }
}
