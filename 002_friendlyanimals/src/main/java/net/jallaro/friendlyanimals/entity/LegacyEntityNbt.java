/*
 * Wraps a CompoundTag for typed reads and writes of entity data. Type mismatches and codec errors
 * never throw; they go to a problem sink as messages prefixed with the key path. Input returns the
 * caller's default, or an empty Optional, when a key is absent or holds the wrong tag type. Its
 * nested readers wrap each sub-compound with a sink that prepends "name." or "name[i].", so a
 * message can read "pets[2].age: expected numeric tag". Output attaches each new nested compound
 * or list to its parent before returning a writer for it. The default sink logs each problem as a
 * warning.
 */
package net.jallaro.friendlyanimals.entity;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

final class LegacyEntityNbt {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Default sink used by the one-argument factories; each problem becomes one warning line.
	 */
	private static final Consumer<String> LOG_PROBLEM = problem -> LOGGER.warn("Friendly Animals entity persistence: {}", problem);

	private LegacyEntityNbt() {
	}

	static Input input(CompoundTag tag) {
		return input(tag, LOG_PROBLEM);
	}

	static Input input(CompoundTag tag, Consumer<String> problems) {
		return new Input(tag, problems);
	}

	static Output output(CompoundTag tag) {
		return output(tag, LOG_PROBLEM);
	}

	static Output output(CompoundTag tag, Consumer<String> problems) {
		return new Output(tag, problems);
	}

	static final class Input {
		private final CompoundTag tag;
		private final Consumer<String> problems;

		private Input(CompoundTag tag, Consumer<String> problems) {
			this.tag = tag;
			this.problems = problems;
		}

		/**
		 * An absent key is silent; only a present tag of another type is reported. Both cases
		 * return null, which the typed getters turn into their default.
		 */
		private NumericTag numeric(String name) {
			Tag value = tag.m_128423_(name);
			if (value instanceof NumericTag number) {
				return number;
			}
			if (value != null) {
				problems.accept(name + ": expected numeric tag");
			}
			return null;
		}

		int getIntOr(String name, int defaultValue) {
			NumericTag value = numeric(name);
			return value == null ? defaultValue : value.m_7047_();
		}

		long getLongOr(String name, long defaultValue) {
			NumericTag value = numeric(name);
			return value == null ? defaultValue : value.m_7046_();
		}

		float getFloatOr(String name, float defaultValue) {
			NumericTag value = numeric(name);
			return value == null ? defaultValue : value.m_7057_();
		}

		boolean getBooleanOr(String name, boolean defaultValue) {
			NumericTag value = numeric(name);
			// Any nonzero number counts as true, so a stored 2 reads as true and 0 as false.
			return value == null ? defaultValue : value.m_7063_() != 0;
		}

		/**
		 * Same rule as the numeric getters: a missing key gives the default quietly, and a key of
		 * the wrong type gives the default with a report.
		 */
		String getStringOr(String name, String defaultValue) {
			Tag value = tag.m_128423_(name);
			if (value instanceof StringTag string) {
				return string.m_7916_();
			}
			if (value != null) {
				problems.accept(name + ": expected string tag");
			}
			return defaultValue;
		}

		<T> Optional<T> read(String name, Codec<T> codec) {
			Tag value = tag.m_128423_(name);
			if (value == null) {
				return Optional.empty();
			}

			// On a parse error the message goes to the sink, prefixed with the key. A partial
			// result is returned if the codec produced one; otherwise the Optional is empty.
			return codec.parse(NbtOps.f_128958_, value).resultOrPartial(partial -> problems.accept(name + ": " + partial));
		}

		Optional<Input> child(String name) {
			Tag value = tag.m_128423_(name);
			if (value instanceof CompoundTag child) {
				// Problems from the child are routed to this sink with "name." prepended, so
				// nesting builds a dotted path.
				return Optional.of(new Input(child, childProblem -> problems.accept(name + "." + childProblem)));
			}
			if (value != null) {
				problems.accept(name + ": expected compound tag");
			}
			return Optional.empty();
		}

		/**
		 * An empty list passes the element-type check whatever its declared type. The returned
		 * Iterable can be iterated more than once; each iterator starts at 0 and reads the list
		 * size live.
		 */
		Iterable<Input> childrenListOrEmpty(String name) {
			Tag value = tag.m_128423_(name);
			if (value instanceof ListTag list) {
				// 10 is the compound tag type id
				if (!list.isEmpty() && list.m_7264_() != 10) {
					problems.accept(name + ": expected compound list elements");
					return List.of();
				}
				return () -> new Iterator<>() {
					private int index;

					@Override
					public boolean hasNext() {
						return index < list.size();
					}

					@Override
					public Input next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						// The index is copied before it is incremented, so each element's sink
						// reports its own position, e.g. the first element prefixes "name[0].".
						int current = index++;
						return new Input((CompoundTag)list.get(current), problem -> problems.accept(name + "[" + current + "]." + problem));
					}
				};
			}
			if (value != null) {
				problems.accept(name + ": expected list tag");
			}
			return List.of();
		}
	}

	static final class Output {
		private final CompoundTag tag;
		private final Consumer<String> problems;

		private Output(CompoundTag tag, Consumer<String> problems) {
			this.tag = tag;
			this.problems = problems;
		}

		void putInt(String name, int value) {
			tag.m_128405_(name, value);
		}

		void putLong(String name, long value) {
			tag.m_128356_(name, value);
		}

		void putFloat(String name, float value) {
			tag.m_128350_(name, value);
		}

		void putBoolean(String name, boolean value) {
			tag.m_128379_(name, value);
		}

		void putString(String name, String value) {
			tag.m_128359_(name, value);
		}

		<T> void store(String name, Codec<T> codec, T value) {
			// If encoding fails with no partial result, nothing is written, and any value already
			// stored under the key stays. A partial result is written after its error is reported.
			codec.encodeStart(NbtOps.f_128958_, value)
				.resultOrPartial(partial -> problems.accept(name + ": " + partial))
				.ifPresent(encoded -> tag.m_128365_(name, encoded));
		}

		Output child(String name) {
			CompoundTag child = new CompoundTag();
			// The empty compound is attached first, so later writes through the returned Output
			// appear in the parent without a further put.
			tag.m_128365_(name, child);
			return new Output(child, problem -> problems.accept(name + "." + problem));
		}

		OutputList childrenList(String name) {
			ListTag list = new ListTag();
			tag.m_128365_(name, list);
			// The list prefix uses ": " rather than ".".
			return new OutputList(list, problem -> problems.accept(name + ": " + problem));
		}
	}

	static final class OutputList {
		private final ListTag list;
		private final Consumer<String> problems;

		private OutputList(ListTag list, Consumer<String> problems) {
			this.list = list;
			this.problems = problems;
		}

		Output addChild() {
			CompoundTag child = new CompoundTag();
			list.add(child);
			// Elements share the list's sink unchanged, so their messages carry no index, e.g.
			// "name: key: error".
			return new Output(child, problems);
		}
	}
}
