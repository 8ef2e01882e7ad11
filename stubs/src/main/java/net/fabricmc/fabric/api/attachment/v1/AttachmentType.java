// Stand-in for Fabric's AttachmentType: names a kind of data attached to a target; persistent ones carry a codec.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** {@code persistenceCodec} is null for an attachment that is not saved. */
public record AttachmentType<A>(Identifier identifier, Codec<A> persistenceCodec) {
}
