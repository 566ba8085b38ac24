/*
 * Recipe registration hook that only logs a message and registers nothing itself.
 */
package de.selrivik.better_revive.recipe;

import de.selrivik.better_revive.BetterRevive;

public final class ModRecipes {

    private ModRecipes() {
    }

    public static void registerRecipes() {
        BetterRevive.LOGGER.info("Registering recipes for better_revive");
    }
}
