// Stand-in for Minecraft's Block: its properties, default state, block entity and use.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    /**
     * Block tags as the server's data packs define them; filled on every reload.
     */
    public static final Map<ResourceLocation, Set<Block>> TAGS = new HashMap<>();

    private final List<Property<?>> properties;
    private final BlockState defaultState;

    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        this.defaultState = new BlockState(this, values);
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return this == Blocks.AIR;
    }

    /**
     * Blocks with a block entity (vanilla's EntityBlock) answer a new one here.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
