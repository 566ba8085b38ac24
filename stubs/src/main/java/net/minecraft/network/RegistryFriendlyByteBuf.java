// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** A growable byte buffer with separate reader and writer positions (big-endian, varints as in the protocol). */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * Wraps a plain growable array with no registry access, where the game's buffer wraps a Netty
     * ByteBuf and a RegistryAccess.
     */
    public RegistryFriendlyByteBuf() {
        this.data = new byte[64];
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
        }
    }

    private void need(int count) {
        if (readableBytes() < count) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    public RegistryFriendlyByteBuf writeByte(int value) {
        ensure(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        need(1);
        return data[readerIndex++];
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public RegistryFriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
        return this;
    }

    public int readInt() {
        need(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public RegistryFriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        long high = readInt() & 0xFFFFFFFFL;
        return (high << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public RegistryFriendlyByteBuf writeDouble(double value) { return writeLong(Double.doubleToRawLongBits(value)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public RegistryFriendlyByteBuf writeUtf(String value) { return writeUtf(value, 32767); }

    /** Throws when the string has more than maxLength chars, as the real encoder does. */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException where the game throws Netty's EncoderException.
            throw new IllegalArgumentException("String too big (was " + value.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        if (byteLength < 0 || byteLength > maxLength * 3) {
            // Read errors here are IllegalArgumentException; the game throws Netty's
            // DecoderException.
            throw new IllegalArgumentException("The received encoded string buffer length is not valid: " + byteLength);
        }
        need(byteLength);
        String value = new String(data, readerIndex, byteLength, StandardCharsets.UTF_8);
        readerIndex += byteLength;
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
