// Stand-in for Minecraft's IntArrayTag (NBT type 11), the form UUIDs are stored in.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record IntArrayTag(int[] value) implements Tag {
    static IntArrayTag read(DataInput input) throws IOException {
        int[] value = new int[input.readInt()];
        for (int i = 0; i < value.length; i++) {
            value[i] = input.readInt();
        }
        return new IntArrayTag(value);
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value.length);
        for (int element : value) {
            output.writeInt(element);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints [1, 2], not Minecraft's SNBT form [I;1,2].
        return Arrays.toString(value);
    }
}
