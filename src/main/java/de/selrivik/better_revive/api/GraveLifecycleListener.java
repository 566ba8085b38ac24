/*
 * Callbacks an add-on implements to follow a grave through creation, opening, changes, collection,
 * expiry, dissolving and removal.
 */
package de.selrivik.better_revive.api;

import net.minecraft.server.level.ServerPlayer;

public interface GraveLifecycleListener {
    String id();
    /**
     * The two before-hooks return true by default and every other hook does nothing, so an
     * implementation overrides only the events it needs.
     */
    default boolean beforeCreate(GraveCreateRequest request){return true;}
    default void onCreated(GraveSnapshot grave){}
    default boolean beforeOpen(GraveSnapshot grave,ServerPlayer player){return true;}
    default void onOpened(GraveSnapshot grave,ServerPlayer player){}
    default void onChanged(GraveSnapshot before,GraveSnapshot after){}
    default void onCollected(GraveSnapshot grave,ServerPlayer player,GraveRemovalReason reason){}
    default void onExpired(GraveSnapshot grave,boolean becamePublicCollection){}
    default void onDissolved(GraveSnapshot grave){}
    default void onRemoved(GraveSnapshot grave,GraveRemovalReason reason){}
}
