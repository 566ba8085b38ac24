// Stand-in for net.minecraft.client.input.MouseButtonInfo: only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
