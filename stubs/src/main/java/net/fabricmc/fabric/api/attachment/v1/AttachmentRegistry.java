// Stand-in for Fabric's AttachmentRegistry: creates attachment types, each identifier once.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/**
 * Types here hold only an identifier and a codec, null from create; Fabric's also carry options
 * such as an initializer.
 */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(Identifier id) {
        return register(new AttachmentType<>(id, null));
    }

    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        return register(new AttachmentType<>(id, codec));
    }

    private static synchronized <A> AttachmentType<A> register(AttachmentType<A> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("Attachment type registered twice: " + type.identifier());
        }
        return type;
    }
}
