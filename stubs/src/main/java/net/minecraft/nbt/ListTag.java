// Stand-in for Minecraft's ListTag (NBT type 9): a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    static ListTag read(DataInput input) throws IOException {
        ListTag tag = new ListTag();
        byte type = input.readByte();
        int size = input.readInt();
        for (int i = 0; i < size; i++) {
            tag.add(Tag.read(type, input));
        }
        return tag;
    }

    public byte elementType() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // No type check here, unlike Minecraft's set, which throws on a tag of another type.
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (type != 0 && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // The element type stays after the last element goes; Minecraft resets it to 0 when the
        // list empties.
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String m_128778_(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag tag ? tag.value() : "";
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(type);
        output.writeInt(size());
        for (Tag tag : list) {
            tag.write(output);
        }
    }
}
