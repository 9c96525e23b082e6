// Stand-in for Minecraft's NBT Tag: the vanilla type ids and the binary form used on the network.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag m_6426_();

    void write(DataOutput output) throws IOException;

    static Tag read(byte type, DataInput input) throws IOException {
        // Types 2, 5, 7 and 12 throw here, though Minecraft reads them.
        return switch (type) {
            case 1 -> new NumericTag(type, input.readByte());
            case 3 -> new NumericTag(type, input.readInt());
            case 4 -> new NumericTag(type, input.readLong());
            case 6 -> new NumericTag(type, input.readDouble());
            case 8 -> StringTag.m_129297_(input.readUTF());
            case 9 -> ListTag.read(input);
            case 10 -> CompoundTag.read(input);
            case 11 -> IntArrayTag.read(input);
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }
}
