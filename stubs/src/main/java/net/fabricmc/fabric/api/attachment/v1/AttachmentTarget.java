// Stand-in for Fabric's AttachmentTarget: an object that carries attached values, one per attachment type.
package net.fabricmc.fabric.api.attachment.v1;

import net.fabricmc.fabric.impl.attachment.AttachmentStorage;

public interface AttachmentTarget {
    /** The attached value, or null when none is attached. */
    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) AttachmentStorage.of(this).get(type);
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    /** Attaches the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? AttachmentStorage.of(this).remove(type) : AttachmentStorage.of(this).put(type, value));
    }
}
