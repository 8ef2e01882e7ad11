/*
 * Checks that compound tags survive a binary NBT write-and-read round trip, collecting any
 * problems in a per-test Session. Tags reach the session either through input, which checks them
 * at once, or as Output instances. An Output registers itself when it is constructed, is checked
 * when buildResult runs, and is checked again each time isEmpty is called. isEmpty gives the pass
 * verdict and getReport gives the failure text.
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

public final class LegacyTestNbt {
    private LegacyTestNbt() {
    }

    public static final class Session {
        private final List<CompoundTag> outputs = new ArrayList<>();
        private final Set<String> failures = new LinkedHashSet<>();
        private int observations;

        /**
         * The call is counted before anything can fail, so a tag whose serialization throws still
         * makes observations nonzero, and the exception text is recorded as the failure.
         */
        private void validate(CompoundTag tag) {
            observations++;
            try {
                var bytes = new ByteArrayOutputStream();
                try (var output = new DataOutputStream(bytes)) {
                    NbtIo.m_128941_(tag, output);
                }
                // Reads back from exactly the bytes just written. An unequal restored tag and
                // leftover bytes each add one fixed message, and the set keeps a repeated message
                // to a single entry.
                try (var input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    var restored = NbtIo.m_128934_(input, NbtAccounter.f_128917_);
                    if (!tag.equals(restored)) {
                        failures.add("Binary NBT roundtrip changed tag structure or values");
                    }
                    if (input.available() != 0) {
                        failures.add("Binary NBT roundtrip left unread bytes");
                    }
                }
            } catch (IOException | RuntimeException exception) {
                failures.add(exception.toString());
            }
        }

        public boolean isEmpty() {
            // Re-validates every registered Output on each call, so observations keeps growing;
            // the result is true only when at least one tag was observed and no failure was
            // recorded.
            outputs.forEach(this::validate);
            return observations > 0 && failures.isEmpty();
        }

        public String getReport() {
            // With observations but no failures, joining the empty set gives an empty string.
            return observations == 0
                    ? "No NBT serialization was observed"
                    : String.join("; ", failures);
        }
    }

    public static final class Output extends CompoundTag {
        private final Session session;

        private Output(Session session) {
            this.session = session;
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

    // Type id 99 matches any numeric tag
    public static boolean getBooleanOr(CompoundTag tag, String key, boolean fallback) {
        return tag.m_128425_(key, 99)
                ? tag.m_128471_(key)
                : fallback;
    }

    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        return tag.m_128425_(key, 99)
                ? tag.m_128451_(key)
                : fallback;
    }
}
