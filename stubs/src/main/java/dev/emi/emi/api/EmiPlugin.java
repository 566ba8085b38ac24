// Stand-in for dev.emi.emi.api.EmiPlugin: only what the mod calls.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
