/*
 * Holds one frame's snapshot, filled by FriendlyAnimalRenderer.extractRenderState and read by
 * submit. Until it is filled, the variant defaults to adult and the vertex list is empty.
 */
package net.jallaro.friendlyanimals.client;

import java.util.List;

import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Vertex;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.joml.Vector3f;

public class FriendlyAnimalRenderState extends EntityRenderState {
	public String variant = "adult";
	public float bodyYaw;
	public float itemScale;
	public final Vector3f itemAnchor = new Vector3f();
	public final ItemStackRenderState offeringItem = new ItemStackRenderState();
	public List<Vertex> vertices = List.of();
}
