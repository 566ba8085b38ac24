// Stand-in for net.minecraft.network.protocol.game.ServerboundContainerClickPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ContainerInput;

/** A click in the open menu: the menu's id, the slot (-999: outside the window), the button and the kind of click. */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput) {
}
