// Stand-in for net.minecraft.nbt.NbtIo: only what the mod calls.
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Binary NBT: a root compound written as type id, empty name, payload.
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a compound tag, was " + type);
        }
        input.readUTF();
        return (CompoundTag) readPayload(input, type, 0);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Makes missing parent folders and writes through a .tmp sibling that is then moved over
        // the target; the game's version writes straight to the path.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream raw = Files.newOutputStream(temp);
             DataOutputStream output = new DataOutputStream(new GZIPOutputStream(raw))) {
            write(tag, output);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream input = new DataInputStream(new GZIPInputStream(raw))) {
            return read(input);
        }
    }

    static int payloadSize(Tag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            tag.write(output);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.size();
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT tree too deep");
        }
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(input, elementType, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(input, entryType, depth + 1));
                }
                return compound;
            }
            // Short and array tags fall here and fail, though the game reads them.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
