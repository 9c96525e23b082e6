// Stand-in for Minecraft's Entity: an id, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private final RandomSource random = RandomSource.create();
    private Level level;
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /**
     * Only stores the three coordinates; Minecraft's also moves the bounding box and the cached
     * block and chunk positions.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20238_(Vec3 target) {
        return position().distanceToSqr(target);
    }

    public RandomSource m_217043_() {
        return random;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}
