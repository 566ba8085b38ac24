// Stand-in for net.minecraft.util.Prediction: only what the mod calls.
package net.minecraft.util;

// Whether an action is only done on the server or also predicted by the client.
public enum Prediction {
    SERVER_ONLY,
    PREDICTED
}
