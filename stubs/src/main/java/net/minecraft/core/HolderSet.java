// Stand-in for Minecraft's HolderSet: a direct list of holders, or a registry tag read live.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().toList().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(new ArrayList<>(holders));
    }

    static <T> Direct<T> empty() {
        return new Direct<>(List.of());
    }

    /** A fixed list of holders. contains() matches the same holder or the same registry key. */
    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            for (Holder<T> own : contents) {
                if (own == holder || own.equals(holder)) return true;
                // Matching another holder by registry key is stub-only; Minecraft's direct set
                // finds only a holder equal to one listed.
                if (own.unwrapKey().isPresent() && own.unwrapKey().equals(holder.unwrapKey())) return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DirectSet" + contents;
        }
    }

    /** The holders a registry's tag holds now (read from the tag table each time). */
    final class Named<T> implements HolderSet<T> {
        private final Registry<T> registry;
        private final TagKey<T> key;

        public Named(Registry<T> registry, TagKey<T> key) {
            this.registry = registry;
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            // An unfilled tag reads as empty here; Minecraft's named set throws while its tag is
            // unbound.
            List<Holder<T>> holders = new ArrayList<>();
            registry.getTagOrEmpty(key).forEach(holders::add);
            return holders.stream();
        }

        @Override
        public int size() {
            return (int) stream().count();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")";
        }
    }
}
