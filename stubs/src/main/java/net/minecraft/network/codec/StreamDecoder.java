// Stand-in for net.minecraft.network.codec.StreamDecoder: only what the mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
