// Stand-in for net.minecraftforge.eventbus.api.event.MutableEvent: only what the mod calls.
package net.minecraftforge.eventbus.api.event;

public abstract class MutableEvent {
    protected MutableEvent() {
    }
}
