// Stand-in for Minecraft's InteractionResult: outcome of using an item or interacting with an entity.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Pass,
        InteractionResult.Fail {
    /** Swung on the client. */
    Success SUCCESS = new Success("client");
    /** Swung on the server. */
    Success SUCCESS_SERVER = new Success("server");
    /** Consumed without a swing. */
    Success CONSUME = new Success("none");
    Pass PASS = new Pass();
    Fail FAIL = new Fail();

    default boolean consumesAction() {
        return false;
    }

    record Success(String swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Pass() implements InteractionResult {
    }

    record Fail() implements InteractionResult {
    }
}
