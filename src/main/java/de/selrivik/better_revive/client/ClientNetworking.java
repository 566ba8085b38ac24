/*
 * Sends a payload from the client to the server, taking both the channel identifier and the
 * encoded data from ModNetworking for the same object.
 */
package de.selrivik.better_revive.client;

import de.selrivik.better_revive.network.ModNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class ClientNetworking {
    private ClientNetworking() {
    }

    /**
     * The payload is typed as Object, so ModNetworking decides which payload classes idOf and
     * encode accept.
     */
    public static void send(Object payload) {
        ClientPlayNetworking.send(ModNetworking.idOf(payload), ModNetworking.encode(payload));
    }
}
