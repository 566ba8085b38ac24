// Stand-in for net.minecraft.network.chat.MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static volatile Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /**
     * Formats pile up in a list, so withStyle(RED, BLUE) and withStyle(BLUE) differ in equals,
     * though the game folds both into one Style with color BLUE.
     */
    public MutableComponent withStyle(ChatFormatting... styles) {
        formatting.addAll(Arrays.asList(styles));
        return this;
    }

    public String getKey() {
        return key;
    }

    @Override
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.siblings.addAll(siblings);
        copy.formatting.addAll(formatting);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : resolve(key, args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && siblings.equals(c.siblings) && formatting.equals(c.formatting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, formatting);
    }

    @Override
    public String toString() {
        // Returns the plain text; the game's toString prints a debug form with contents, style and
        // siblings.
        return getString();
    }

    private static String resolve(String key, Object[] args) {
        String pattern = language().get(key);
        if (pattern == null) {
            return key;
        }
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            int end;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                end = j + 1;
            } else if (pattern.charAt(i + 1) == 's') {
                index = next++;
                end = i + 1;
            } else {
                out.append(c);
                continue;
            }
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                // A placeholder with no matching argument, or a % before a letter other than s,
                // stays in the output as text here; the game rejects such a pattern and shows the
                // whole raw pattern unformatted.
                out.append(pattern, i, end + 1);
            }
            i = end;
        }
        return out.toString();
    }

    private static Map<String, String> language() {
        Map<String, String> loaded = language;
        if (loaded == null) {
            synchronized (MutableComponent.class) {
                if (language == null) {
                    language = loadLanguage();
                }
                loaded = language;
            }
        }
        return loaded;
    }

    /**
     * Keys resolve against every en_us.json under assets/<namespace>/lang on the classpath, merged
     * so later files win; the game resolves through its current Language instance, which on the
     * client follows the chosen language.
     */
    private static Map<String, String> loadLanguage() {
        Map<String, String> result = new HashMap<>();
        List<URL> files = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = MutableComponent.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir, 3)) {
                        walk.filter(p -> p.getFileName().toString().equals("en_us.json")
                                        && p.getParent().getFileName().toString().equals("lang"))
                                .sorted().forEach(p -> {
                                    try { files.add(p.toUri().toURL()); } catch (Exception ignored) { }
                                });
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        String base = connection.getJarFileURL().toString();
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String name = e.nextElement().getName();
                            String[] parts = name.split("/");
                            if (parts.length == 4 && parts[0].equals("assets") && parts[2].equals("lang")
                                    && parts[3].equals("en_us.json")) {
                                files.add(new URL("jar:" + base + "!/" + name));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // no language files reachable: keys read as themselves
        }
        Gson gson = new Gson();
        for (URL file : files) {
            try (InputStream in = file.openStream()) {
                Map<String, String> entries = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                if (entries != null) result.putAll(entries);
            } catch (Exception ignored) {
                // unreadable file: skipped
            }
        }
        return result;
    }
}
