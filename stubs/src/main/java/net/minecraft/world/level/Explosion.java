// Stand-in for Minecraft's Explosion: the non-air blocks within the radius are blown up.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /**
     * Collects the blocks in reach, lets Forge's Detonate handlers edit the list, then destroys
     * what is left in it.
     */
    public void explode() {
        int reach = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (!level.m_8055_(pos).isAir() && Vec3.m_82512_(pos).distanceToSqr(center) <= radius * radius) {
                        toBlow.add(pos);
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this));
        for (BlockPos pos : toBlow) {
            level.removeBlock(pos);
        }
    }
}
