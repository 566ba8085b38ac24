// Stand-in for dev.emi.emi.api.EmiRegistry: only what the mod calls.
package dev.emi.emi.api;

public interface EmiRegistry {
}
