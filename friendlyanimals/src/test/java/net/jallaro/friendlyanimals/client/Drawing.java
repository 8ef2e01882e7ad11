/*
 * Draws one frame of an entity through the renderer that the started game registered for its type.
 * What it submits is collected into a new SubmitNodeStorage, and the tests then read vertices,
 * textures and items from it.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** One frame of an entity, drawn by the renderer the client registered for its type. */
final class Drawing {
    private Drawing() {
    }

    @SuppressWarnings("unchecked")
    static <E extends Entity> EntityRenderer<E, EntityRenderState> renderer(E entity) {
        // The cast is unchecked. Registered renderers are looked up by the entity's type, and the
        // caller's entity class decides the generic type.
        return (EntityRenderer<E, EntityRenderState>) TestGame.start().renderers().get(entity.getType());
    }

    static <E extends Entity> SubmitNodeStorage render(E entity) {
        EntityRenderer<E, EntityRenderState> renderer = renderer(entity);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        // Uses partial tick 0, an empty PoseStack and a default camera state, so the coordinates
        // are what the renderer itself produces. A new storage for each call keeps one frame's
        // submissions apart from the next.
        renderer.submit(renderer.createRenderState(entity, 0.0F), new PoseStack(), storage, new CameraRenderState());
        return storage;
    }

    static SubmitNodeStorage.CustomGeometrySubmit mesh(Entity entity) {
        return render(entity).customGeometry().get(0);
    }
}
