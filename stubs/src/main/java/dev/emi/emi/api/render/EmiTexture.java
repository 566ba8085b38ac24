// Stand-in for dev.emi.emi.api.render.EmiTexture: only what the mod calls.
package dev.emi.emi.api.render;

import net.minecraft.resources.Identifier;

/** A region of a texture sheet. */
public record EmiTexture(Identifier texture, int u, int v, int width, int height) {
    public static final EmiTexture EMPTY_ARROW = new EmiTexture(Identifier.fromNamespaceAndPath("emi", "textures/gui/widgets.png"), 44, 0, 24, 17);
}
