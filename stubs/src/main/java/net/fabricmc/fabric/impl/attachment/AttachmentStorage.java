// Stand-in for Fabric's attachment storage: each AttachmentTarget's attachments in its own map, held while the target lives.
package net.fabricmc.fabric.impl.attachment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

public final class AttachmentStorage {
    private static final Map<AttachmentTarget, Map<AttachmentType<?>, Object>> MAPS = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentStorage() {
    }

    public static Map<AttachmentType<?>, Object> of(AttachmentTarget target) {
        return MAPS.computeIfAbsent(target, key -> Collections.synchronizedMap(new HashMap<>()));
    }
}
