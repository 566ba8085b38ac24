// Stand-in for net.minecraft.world.InteractionResult: only what the mod calls.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success("SUCCESS");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    /**
     * The game's Success holds swing and item context instead.
     */
    record Success(String name) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }
}
