// Stand-in for the game's net.minecraft.client.resources.language.I18n, written from this mod's calls.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarFile;

public class I18n {
    private static Map<String, String> language;

    public static String get(String key, Object... args) {
        String pattern = language().getOrDefault(key, key);
        if (args.length == 0) return pattern;
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            // A bad format returns the bare pattern here, whereas the game returns the pattern
            // with "Format error: " in front of it.
            return pattern;
        }
    }

    public static synchronized void loadLanguage(String code) {
        Map<String, String> map = new HashMap<>();
        readAll("en_us", map);
        if (!"en_us".equals(code)) readAll(code, map);
        language = map;
    }

    private static synchronized Map<String, String> language() {
        if (language == null) loadLanguage("en_us");
        return language;
    }

    private static void readAll(String code, Map<String, String> into) {
        try {
            // The lang JSON files are read straight from every assets folder on the classpath,
            // with en_us read first and the chosen code overriding it; the game loads them through
            // its resource manager and resource packs.
            Enumeration<URL> roots = I18n.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path ns : dirs) {
                            Path lang = ns.resolve("lang").resolve(code + ".json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) { read(in, into); }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var it = jar.entries(); it.hasMoreElements(); ) {
                        String name = it.nextElement().getName();
                        if (name.startsWith("assets/") && name.endsWith("/lang/" + code + ".json")) {
                            try (InputStream in = jar.getInputStream(jar.getEntry(name))) { read(in, into); }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load language " + code, e);
        }
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
    }
}
