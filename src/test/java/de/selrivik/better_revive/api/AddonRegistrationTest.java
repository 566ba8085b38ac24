/*
 * Checks the static add-on registry in BetterReviveApi. Grave lifecycle listeners, revive
 * extensions, appearance providers and inventory add-ons are accepted until freezeRegistration is
 * called. Listener ids come back ordered by id, not by registration order. The test also checks
 * that a repeated id, an id without a namespace, a data version of 0, one extension past the
 * per-type cap and any registration after the freeze are all refused.
 */
package de.selrivik.better_revive.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class AddonRegistrationTest {
    /**
     * The lambda supplies only the id, so the listener reacts to nothing and is used purely to
     * test registration.
     */
    private static GraveLifecycleListener listener(String id) {
        return () -> id;
    }

    /**
     * The namespace is fixed to "addon", so the path alone sets the registered id: "bridge"
     * becomes "addon:bridge". Capture and restore do nothing because only registration is checked
     * here.
     */
    private static GraveInventoryAddon inventory(String path, int version) {
        return new GraveInventoryAddon() {
            @Override public Identifier id() { return Identifier.fromNamespaceAndPath("addon", path); }
            @Override public int dataVersion() { return version; }
            @Override public AddonInventoryTransaction beginCapture(net.minecraft.server.level.ServerPlayer player) { return null; }
            @Override public void restore(net.minecraft.server.level.ServerPlayer player, net.minecraft.nbt.CompoundTag data) { }
        };
    }

    @Test
    void addOnsRegisterUntilTheRegistrationIsFrozen() {
        // "addon:b" is registered before "addon:a", so the list asserted below shows that
        // listeners are returned sorted by id.
        BetterReviveApi.registerGraveLifecycleListener(listener("addon:b"));
        BetterReviveApi.registerGraveLifecycleListener(listener("addon:a"));
        BetterReviveApi.registerReviveExtension(() -> "addon:revive");
        BetterReviveApi.registerGraveAppearanceProvider(new GraveAppearanceProvider() {
            @Override public String id() { return "addon:look"; }
            @Override public Optional<GraveAppearance> appearance(GraveSnapshot grave) { return Optional.empty(); }
        });
        BetterReviveApi.registerGraveInventoryAddon(inventory("bridge", 3));
        assertEquals(List.of("addon:a", "addon:b"),
                BetterReviveApi.graveLifecycleListeners().stream().map(GraveLifecycleListener::id).toList());
        assertEquals(List.of("addon:bridge"), BetterReviveApi.registeredGraveInventoryAddonIds());
        assertTrue(BetterReviveApi.findGraveInventoryAddon("addon:bridge").isPresent());

        // The first registration wins; ids must be namespaced; data versions are 1..1,000,000.
        assertThrows(IllegalStateException.class, () -> BetterReviveApi.registerGraveLifecycleListener(listener("addon:a")));
        // An id with no namespace is rejected with IllegalArgumentException, while the repeated id
        // above fails with IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> BetterReviveApi.registerGraveLifecycleListener(listener("plain")));
        assertThrows(IllegalArgumentException.class, () -> BetterReviveApi.registerGraveInventoryAddon(inventory("zero", 0)));
        // The loop starts at 1 because "addon:revive" already used one slot. For example, with a
        // cap of 64 this makes 1 + 63 = 64 revive extensions, so the next registration is one past
        // the cap.
        for (int i = 1; i < BetterReviveApi.MAX_REGISTERED_EXTENSIONS_PER_TYPE; i++) {
            BetterReviveApi.registerReviveExtension(listenerId("addon:revive" + i));
        }
        assertThrows(IllegalStateException.class, () -> BetterReviveApi.registerReviveExtension(listenerId("addon:one-too-many")));

        // Once registration is frozen, even a fresh and well-formed id is refused.
        BetterReviveApi.freezeRegistration();
        assertTrue(BetterReviveApi.isRegistrationFrozen());
        assertThrows(IllegalStateException.class, () -> BetterReviveApi.registerGraveLifecycleListener(listener("addon:late")));
    }

    /**
     * Builds a revive extension that carries only an id; it is used to fill the per-type cap.
     */
    private static ReviveExtension listenerId(String id) {
        return () -> id;
    }
}
