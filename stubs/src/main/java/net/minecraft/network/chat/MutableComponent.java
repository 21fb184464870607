// Stand-in for Minecraft's MutableComponent: literal or translatable text with formatting and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%d])");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formats = new LinkedHashSet<>();

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalOf(String text) { return new MutableComponent(text == null ? "null" : text, null, null); }

    static MutableComponent translatableOf(String key, Object[] args) { return new MutableComponent(null, key, args == null ? new Object[0] : args); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    @Override public Integer getColor() {
        // No method in this stub adds to formats, so the colour is always null here, whereas
        // Minecraft's MutableComponent takes a colour from its style.
        for (ChatFormatting f : formats) if (f.isColor()) return f.getColor();
        return null;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(Lang.get(key), args));
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** Fills Minecraft-style %s, %1$s (and %d) placeholders; %% is a percent sign. */
    static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                sb.append('%');
                continue;
            }
            // A %d is filled like %s here, and a missing argument leaves its placeholder in place.
            // Minecraft accepts only %s and %%, and on a bad placeholder or a missing argument it
            // shows the whole translation unformatted.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object a = args[index];
                sb.append(a instanceof Component c ? c.getString() : String.valueOf(a));
            } else {
                sb.append(m.group());
            }
        }
        return sb.append(pattern.substring(last)).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.formats.equals(formats);
    }

    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), siblings, formats); }

    /**
     * This gives the plain text, whereas Minecraft's toString prints a debug form of the contents,
     * siblings and style.
     */
    @Override public String toString() { return getString(); }

    /** en_us translations merged from every assets/<namespace>/lang/en_us.json on the classpath, loaded once. */
    static final class Lang {
        private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
        private static volatile Map<String, String> table;

        static String get(String key) {
            Map<String, String> t = table;
            if (t == null) {
                synchronized (Lang.class) {
                    if (table == null) table = load();
                    t = table;
                }
            }
            return t.getOrDefault(key, key);
        }

        private static Map<String, String> load() {
            Map<String, String> out = new HashMap<>();
            Set<String> seenRoots = new LinkedHashSet<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) seenRoots.add(new File(entry).getAbsolutePath());
            }
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = MutableComponent.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    String s = url.toString();
                    if (s.startsWith("file:")) seenRoots.add(new File(url.toURI()).getParentFile().getAbsolutePath());
                    else if (s.startsWith("jar:file:")) seenRoots.add(new File(new URL(s.substring(4, s.indexOf("!/"))).toURI()).getAbsolutePath());
                }
            } catch (Exception e) {
                // classpath entries found above still load
            }
            for (String root : seenRoots) {
                File f = new File(root);
                try {
                    if (f.isDirectory()) loadDirectory(f.toPath(), out);
                    else if (f.isFile() && root.endsWith(".jar")) loadJar(f, out);
                } catch (IOException | RuntimeException e) {
                    // an unreadable entry contributes no translations
                }
            }
            return out;
        }

        private static void loadDirectory(Path root, Map<String, String> out) throws IOException {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) return;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path lang = ns.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(lang)) {
                        try (InputStream in = Files.newInputStream(lang)) {
                            merge(in, out);
                        }
                    }
                }
            }
        }

        private static void loadJar(File file, Map<String, String> out) throws IOException {
            try (JarFile jar = new JarFile(file)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    if (LANG_FILE.matcher(e.getName()).matches()) {
                        try (InputStream in = jar.getInputStream(e)) {
                            merge(in, out);
                        }
                    }
                }
            }
        }

        private static void merge(InputStream in, Map<String, String> out) {
            JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
