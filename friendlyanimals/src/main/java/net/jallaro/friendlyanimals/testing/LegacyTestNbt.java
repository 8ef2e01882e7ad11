/*
 * Test helpers that check NBT survives binary serialization unchanged. A Session collects tags,
 * both every Output built from it and any tag passed through input; validate writes each tag to
 * bytes with NbtIo, reads it back, and records a failure if it differs or bytes remain. isEmpty is
 * the pass check and getReport explains the outcome. The static getters read numeric keys with a
 * fallback.
 */
package net.jallaro.friendlyanimals.testing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class LegacyTestNbt {
    private LegacyTestNbt() {}

    public static final class Session {
        private final List<CompoundTag> outputs = new ArrayList<>();
        /**
         * Insertion order keeps the report in first-seen order, and the set collapses a message
         * that repeats on every validation to one entry.
         */
        private final Set<String> failures = new LinkedHashSet<>();
        private int observations;

        private void validate(CompoundTag tag) {
            // Counted before the attempt, so a tag whose write throws still counts as observed and
            // its exception becomes a failure.
            observations++;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream output = new DataOutputStream(bytes)) {
                    NbtIo.write(tag, output);
                }
                try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    CompoundTag restored = NbtIo.read(input, NbtAccounter.unlimitedHeap());
                    if (!tag.equals(restored)) {
                        failures.add("Binary NBT roundtrip changed tag structure or values");
                    }
                    if (input.available() != 0) {
                        failures.add("Binary NBT roundtrip left unread bytes");
                    }
                }
            } catch (IOException | RuntimeException failure) {
                failures.add(failure.toString());
            }
        }

        public boolean isEmpty() {
            // Revalidates every registered output on each call, adding to observations, so changes
            // made to an Output after buildResult are still caught; passing needs at least one
            // observation and no failures.
            outputs.forEach(this::validate);
            return observations > 0 && failures.isEmpty();
        }

        public String getReport() {
            // With observations and no failures the report is an empty string.
            return observations == 0 ? "No NBT serialization was observed" : String.join("; ", failures);
        }
    }

    public static final class Output extends CompoundTag {
        private final Session session;

        private Output(Session session) {
            this.session = session;
            // Registering in the constructor means an Output is checked by isEmpty even if
            // buildResult is never called.
            session.outputs.add(this);
        }

        public CompoundTag buildResult() {
            session.validate(this);
            return this;
        }
    }

    public static Output output(Session session) {
        return new Output(session);
    }

    public static CompoundTag input(Session session, CompoundTag tag) {
        session.validate(tag);
        return tag;
    }

    public static boolean getBooleanOr(CompoundTag tag, String key, boolean fallback) {
        // Any numeric tag type counts as present; a missing or non-numeric key gives the fallback.
        return tag.contains(key, Tag.TAG_ANY_NUMERIC)
                ? tag.getBoolean(key) : fallback;
    }

    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(key) : fallback;
    }
}
