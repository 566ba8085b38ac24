// Stand-in for dev.emi.emi.api.stack.EmiStack: only what the mod calls.
package dev.emi.emi.api.stack;

public class EmiStack {
}
