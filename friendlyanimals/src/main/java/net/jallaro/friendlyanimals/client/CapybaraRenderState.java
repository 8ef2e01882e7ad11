package net.jallaro.friendlyanimals.client;

import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Client-only snapshot of the Capybara entity.
 * Carries fully-extracted data; the renderer does no live entity work in submit().
 */
public class CapybaraRenderState extends EntityRenderState {
    /**
     * One of "female", "male" or "baby"; it picks both the model and the texture file.
     */
    public String variant = "female";
    public float bodyYaw;
    public List<CapybaraAsset.Vertex> vertices = List.of();
}
