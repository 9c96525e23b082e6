// Stand-in for Minecraft's BlockPos, with vanilla's 26/12/26-bit long packing.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    private static final int PACKED_XZ_BITS = 26;
    private static final int PACKED_Y_BITS = 12;
    private static final long XZ_MASK = (1L << PACKED_XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << PACKED_Y_BITS) - 1L;
    private static final int Z_OFFSET = PACKED_Y_BITS;
    private static final int X_OFFSET = PACKED_Y_BITS + PACKED_XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed << 64 - X_OFFSET - PACKED_XZ_BITS >> 64 - PACKED_XZ_BITS),
                (int) (packed << 64 - PACKED_Y_BITS >> 64 - PACKED_Y_BITS),
                (int) (packed << 64 - Z_OFFSET - PACKED_XZ_BITS >> 64 - PACKED_XZ_BITS));
    }

    public long m_121878_() {
        return (m_123341_() & XZ_MASK) << X_OFFSET | (m_123342_() & Y_MASK) | (m_123343_() & XZ_MASK) << Z_OFFSET;
    }

    /**
     * Always a new object, where Minecraft's offset returns this when all three offsets are 0.
     */
    public BlockPos offset(int x, int y, int z) {
        return new BlockPos(m_123341_() + x, m_123342_() + y, m_123343_() + z);
    }

    public BlockPos m_121945_(Direction direction) {
        return offset(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    public BlockPos above() {
        return m_121945_(Direction.UP);
    }

    public BlockPos below() {
        return m_121945_(Direction.DOWN);
    }

    public BlockPos m_7949_() {
        return this;
    }
}
