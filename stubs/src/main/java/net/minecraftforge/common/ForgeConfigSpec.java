// Stand-in for Forge's ForgeConfigSpec.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Values with paths, comments and ranges, loaded from a TOML file that is written with the
 * defaults when missing and corrected where a value is invalid.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> values() {
        return values;
    }

    public void load(Path file) {
        boolean existed = Files.exists(file);
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).build()) {
            if (existed) {
                config.load();
            }
            boolean changed = !existed;
            for (ConfigValue<?> value : values) {
                changed |= value.loadFrom(config);
            }
            if (changed) {
                config.save();
            }
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            String rangeComment = "Range: " + min + " ~ " + max;
            DoubleValue value = new DoubleValue(String.join(".", valuePath),
                    comment == null ? rangeComment : comment + "\n" + rangeComment, defaultValue, min, max);
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public abstract static class ConfigValue<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private T value;

        protected ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        public String getPath() {
            return path;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        protected abstract T validate(Object raw);

        /**
         * Reads the value; an absent or invalid one becomes the default. Returns whether the file
         * must be written again.
         */
        boolean loadFrom(CommentedFileConfig config) {
            T read = validate(config.get(path));
            boolean corrected = read == null;
            value = corrected ? defaultValue : read;
            if (corrected) {
                config.set(path, defaultValue);
            }
            if (!comment.equals(config.getComment(path))) {
                config.setComment(path, comment);
                corrected = true;
            }
            return corrected;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Double validate(Object raw) {
            // An out-of-range number gives null here and so falls back to the default, where Forge
            // clamps it to the nearer bound.
            return raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max
                    ? number.doubleValue() : null;
        }
    }
}
