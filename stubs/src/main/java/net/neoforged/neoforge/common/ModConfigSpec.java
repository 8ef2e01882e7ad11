// Stand-in for NeoForge's ModConfigSpec: typed values with defaults and ranges, stored in a TOML file via night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = new LinkedHashMap<>(sectionComments);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads every value from the TOML file. Missing, unreadable or out-of-range entries take their
     * default (numbers are clamped into range); the file is (re)written when it was absent or had
     * to be corrected.
     */
    public void load(Path file) {
        CommentedConfig read = Files.exists(file)
                ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR)
                : null;
        CommentedConfig out = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        boolean rewrite = read == null;
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            out.set(section.getKey(), CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance()));
            out.setComment(section.getKey(), section.getValue());
        }
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            rewrite |= !value.accept(raw);
            out.set(value.path, value.get());
            if (value.comment != null) out.setComment(value.path, value.comment);
        }
        if (rewrite) {
            try {
                if (file.getParent() != null) Files.createDirectories(file.getParent());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            new TomlWriter().write(out, file, WritingMode.REPLACE);
        }
        loaded = true;
    }

    /** One stored setting: its path in the file, default, current value and comment. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
            this.value = defaultValue;
        }

        /**
         * Before load this returns the default, whereas NeoForge's get throws an
         * IllegalStateException while the config is not loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }

        /** Takes a value read from the file; returns false when the default or a correction was used. */
        boolean accept(Object raw) {
            T converted = raw == null ? null : reader.apply(raw);
            value = converted == null ? defaultValue : converted;
            return converted != null && converted.equals(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                            ? (int) Math.clamp(n.longValue(), min, max) : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n ? Math.clamp(n.doubleValue(), min, max) : null);
        }
    }

    /** Collects values in order; push/pop open and close sections, comment applies to the next entry. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            currentPath.add(section);
            String comment = takeComment();
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop() without matching push()");
            currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max, takeComment()));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max, takeComment()));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed config section " + currentPath);
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }
}
