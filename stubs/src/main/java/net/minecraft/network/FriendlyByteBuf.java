// Stand-in for Minecraft's FriendlyByteBuf over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Var-ints, strings, enums, block positions, resource locations and item stacks in vanilla's wire
 * forms.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf source() {
        return source;
    }

    public ByteBuf writeBoolean(boolean value) {
        return source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public ByteBuf writeInt(int value) {
        return source.writeInt(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public ByteBuf writeLong(long value) {
        return source.writeLong(value);
    }

    public long readLong() {
        return source.readLong();
    }

    public ByteBuf writeFloat(float value) {
        return source.writeFloat(value);
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte read;
        do {
            read = source.readByte();
            value |= (read & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while ((read & 128) != 0);
        return value;
    }

    /**
     * Only the character count is checked before writing. Vanilla also rejects an encoded form
     * longer than three bytes per allowed character, and throws netty's EncoderException instead.
     */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3 || length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + length);
        }
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return m_130072_(location.toString(), MAX_STRING_LENGTH);
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        try (ByteBufOutputStream output = new ByteBufOutputStream(source)) {
            if (tag == null) {
                output.writeByte(0);
            } else {
                output.writeByte(tag.getId());
                output.writeUTF("");
                tag.write(output);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return this;
    }

    /**
     * There is no size limit on the read. Vanilla's readNbt() caps the tag with a size accounter.
     * A root tag that is not a compound fails here with a ClassCastException, not vanilla's
     * IOException.
     */
    public CompoundTag readNbt() {
        try (ByteBufInputStream input = new ByteBufInputStream(source)) {
            byte type = input.readByte();
            if (type == 0) {
                return null;
            }
            input.readUTF();
            return (CompoundTag) Tag.read(type, input);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FriendlyByteBuf m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            // The item goes out as its namespaced id string. Vanilla writes the item's numeric
            // registry id as a var-int, and sends the tag only for items that share it, where this
            // writes it for every stack.
            m_130085_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
            source.writeByte(stack.m_41613_());
            writeNbt(stack.m_41783_());
        }
        return this;
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(m_130281_()), source.readByte());
        stack.setTag(readNbt());
        return stack;
    }
}
