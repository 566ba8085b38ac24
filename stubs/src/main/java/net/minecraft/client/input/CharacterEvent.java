// Stand-in for net.minecraft.client.input.CharacterEvent: only what the mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
