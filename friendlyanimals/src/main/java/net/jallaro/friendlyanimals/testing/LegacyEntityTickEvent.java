/*
 * Event that carries one entity, with Pre and Post subclasses that differ only in type, so a
 * listener chooses one by subscribing to that subclass.
 */
package net.jallaro.friendlyanimals.testing;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * Abstract, so only Pre or Post instances can be created.
 */
public abstract class LegacyEntityTickEvent extends Event {
	/**
	 * Set once in the constructor and never changed; null is not rejected.
	 */
	private final Entity entity;

	/**
	 * The private constructor makes Pre and Post the only subclasses.
	 */
	private LegacyEntityTickEvent(Entity entity) {
		this.entity = entity;
	}

	public final Entity getEntity() {
		return entity;
	}

	public static final class Pre extends LegacyEntityTickEvent {
		public Pre(Entity entity) {
			super(entity);
		}
	}

	public static final class Post extends LegacyEntityTickEvent {
		public Post(Entity entity) {
			super(entity);
		}
	}
}
