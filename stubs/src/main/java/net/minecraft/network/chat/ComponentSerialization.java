// Stand-in for Minecraft's ComponentSerialization: the Component codec ({"text"|"translate", style keys, "extra"}).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.isSuccess()) {
                return DataResult.success(Component.literal(plain.getOrThrow()));
            }
            // A list fails here; Minecraft's component codec also reads a list as its first
            // component with the rest as siblings.
            return ops.getMap(input).flatMap(map -> decode(ops, map));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            return encode(ops, value);
        }
    };

    private ComponentSerialization() {
    }

    private static <T> DataResult<T> encode(DynamicOps<T> ops, Component component) {
        // Always writes a map; Minecraft's codec writes a bare string for an unstyled literal
        // without siblings.
        Map<String, T> map = new LinkedHashMap<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            map.put("translate", ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) {
                map.put("fallback", ops.createString(translatable.getFallback()));
            }
            Object[] args = translatable.getArgs();
            if (args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object arg : args) {
                    if (arg instanceof Component argument) {
                        DataResult<T> encoded = encode(ops, argument);
                        if (encoded.isError()) return encoded;
                        with.add(encoded.getOrThrow());
                    } else if (arg instanceof Number number) {
                        with.add(ops.createNumeric(number));
                    } else if (arg instanceof Boolean bool) {
                        with.add(ops.createBoolean(bool));
                    } else {
                        with.add(ops.createString(String.valueOf(arg)));
                    }
                }
                map.put("with", ops.createList(with.stream()));
            }
        } else {
            map.put("text", ops.createString(contents.getText()));
        }
        Style style = component.getStyle();
        if (style.color() != null) {
            map.put("color", ops.createString(style.color().name().toLowerCase(Locale.ROOT)));
        }
        if (style.italic() != null) map.put("italic", ops.createBoolean(style.italic()));
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) {
                DataResult<T> encoded = encode(ops, sibling);
                if (encoded.isError()) return encoded;
                extra.add(encoded.getOrThrow());
            }
            map.put("extra", ops.createList(extra.stream()));
        }
        return DataResult.success(ops.createMap(map));
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, Map<String, T> map) {
        MutableComponent component;
        if (map.containsKey("translate")) {
            DataResult<String> key = ops.getStringValue(map.get("translate"));
            if (key.isError()) return DataResult.error(() -> "Bad translate key: " + map.get("translate"));
            String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).result().orElse(null) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                DataResult<java.util.stream.Stream<T>> with = ops.getStream(map.get("with"));
                if (with.isError()) return DataResult.error(() -> "Bad translate arguments: " + map.get("with"));
                for (T arg : with.getOrThrow().toList()) {
                    DataResult<Number> number = ops.getNumberValue(arg);
                    DataResult<String> text = ops.getStringValue(arg);
                    if (number.isSuccess()) {
                        args.add(number.getOrThrow());
                    } else if (text.isSuccess()) {
                        args.add(text.getOrThrow());
                    } else {
                        DataResult<Component> nested = CODEC.parse(ops, arg);
                        if (nested.isError()) return nested;
                        args.add(nested.getOrThrow());
                    }
                }
            }
            component = new MutableComponent(new TranslatableContents(key.getOrThrow(), fallback, args.toArray()), Style.EMPTY);
        } else if (map.containsKey("text")) {
            DataResult<String> text = ops.getStringValue(map.get("text"));
            if (text.isError()) return DataResult.error(() -> "Bad text: " + map.get("text"));
            component = Component.literal(text.getOrThrow());
        } else {
            // Only text and translate contents are read; Minecraft also reads score, selector,
            // keybind and nbt contents.
            return DataResult.error(() -> "A component needs \"text\" or \"translate\": " + map.keySet());
        }
        ChatFormatting color = null;
        if (map.containsKey("color")) {
            DataResult<String> name = ops.getStringValue(map.get("color"));
            try {
                // Only ChatFormatting names are accepted; Minecraft also reads a hex colour such
                // as #FF0000.
                color = ChatFormatting.valueOf(name.getOrThrow().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Unknown colour: " + map.get("color"));
            }
        }
        Boolean italic = null;
        if (map.containsKey("italic")) {
            DataResult<Boolean> flag = ops.getBooleanValue(map.get("italic"));
            if (flag.isError()) return DataResult.error(() -> "Bad style flag: " + map);
            italic = flag.getOrThrow();
        }
        component.setStyle(new Style(color, italic));
        if (map.containsKey("extra")) {
            DataResult<java.util.stream.Stream<T>> extra = ops.getStream(map.get("extra"));
            if (extra.isError()) return DataResult.error(() -> "Bad extra list: " + map.get("extra"));
            for (T sibling : extra.getOrThrow().toList()) {
                DataResult<Component> decoded = CODEC.parse(ops, sibling);
                if (decoded.isError()) return decoded;
                component.append(decoded.getOrThrow());
            }
        }
        return DataResult.success(component);
    }
}
