// Stand-in for Minecraft's ResourceManager: finds data files (data/<namespace>/<path>) on the class path.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** Every file under data/<namespace>/<directory>/ whose id passes the filter, by id "namespace:directory/...". */
    Map<Identifier, List<Resource>> listResourceStacks(String directory, Predicate<Identifier> filter);

    /** Reads the directories and jars of java.class.path. */
    final class ClassPath implements ResourceManager {
        @Override
        public Map<Identifier, List<Resource>> listResourceStacks(String directory, Predicate<Identifier> filter) {
            Map<Identifier, List<Resource>> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
            // Stacks come from every directory and jar on java.class.path, in class path order,
            // where Minecraft's manager reads only the selected packs and orders each stack by
            // pack priority.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.isEmpty()) {
                    continue;
                }
                Path root = Path.of(entry);
                try {
                    if (Files.isDirectory(root)) {
                        scanDirectory(root, entry, directory, filter, found);
                    } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                        scanJar(root, entry, directory, filter, found);
                    }
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            return found;
        }

        private static void scanDirectory(Path root, String packId, String directory, Predicate<Identifier> filter,
                Map<Identifier, List<Resource>> found) throws IOException {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) {
                return;
            }
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path base = namespace.resolve(directory);
                    if (!Files.isDirectory(base)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = namespace.relativize(file).toString().replace(File.separatorChar, '/');
                            add(Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), path), packId,
                                    () -> Files.newInputStream(file), filter, found);
                        }
                    }
                }
            }
        }

        private static void scanJar(Path jar, String packId, String directory, Predicate<Identifier> filter,
                Map<Identifier, List<Resource>> found) throws IOException {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    String name = zipEntry.getName();
                    String[] parts = name.split("/", 3);
                    if (zipEntry.isDirectory() || parts.length < 3 || !parts[0].equals("data")
                            || !parts[2].startsWith(directory + "/")) {
                        continue;
                    }
                    add(Identifier.fromNamespaceAndPath(parts[1], parts[2]), packId, () -> {
                        ZipFile reopened = new ZipFile(jar.toFile());
                        return new java.io.FilterInputStream(reopened.getInputStream(reopened.getEntry(name))) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                reopened.close();
                            }
                        };
                    }, filter, found);
                }
            }
        }

        private static void add(Identifier id, String packId, Resource.IoSupplier opener, Predicate<Identifier> filter,
                Map<Identifier, List<Resource>> found) {
            if (filter.test(id)) {
                found.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(packId, opener));
            }
        }
    }
}
