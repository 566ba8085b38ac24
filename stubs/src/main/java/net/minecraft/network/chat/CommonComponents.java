// Stand-in for net.minecraft.network.chat.CommonComponents: only what the mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
}
