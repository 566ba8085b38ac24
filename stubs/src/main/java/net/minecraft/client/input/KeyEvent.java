// Stand-in for net.minecraft.client.input.KeyEvent: only what the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }
}
