/*
 * Checks the English language file against every translation call under src/main/java. For each
 * call, literal dotted keys are found in its first argument, or in the declaration of the local
 * variable that argument names. Each key must exist in en_us.json, and its text must hold one
 * placeholder per further argument. Problems are collected across all files and asserted empty at
 * the end, and a minimum count of checked keys guards against a scan that finds nothing.
 */
package com.peldeto.controlflex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The English language file against the translation calls in the mod's own code. */
class LanguageFileTest {

    /**
     * Matches the opening of an I18n.get, Component.translatable or bare tr call; the word
     * boundary keeps names that merely end in tr out.
     */
    private static final Pattern CALL = Pattern.compile("(?:I18n\\.get|Component\\.translatable|\\btr)\\(");
    /** A literal key: a quoted dotted name, not a prefix such as "controlflex.panel." or "…menu_". */
    private static final Pattern KEY = Pattern.compile("\"([a-z0-9_]+(?:\\.[a-z0-9_]*[a-z0-9])+)\"");
    /**
     * Counts %s or %d, including positional forms such as %1$s; an escaped %% is removed before
     * counting.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:\\d+\\$)?[sd]");

    @Test
    void everyLiteralKeyHasATextWithOnePlaceholderPerArgument() throws Exception {
        JsonObject lang;
        try (var in = getClass().getResourceAsStream("/assets/controlflex/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> problems = new ArrayList<>();
        int checked = 0;
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String src = Files.readString(file);
                Matcher call = CALL.matcher(src);
                while (call.find()) {
                    List<String> args = arguments(src, call.end());
                    if (args.isEmpty()) continue;
                    // Every argument after the key counts toward the expected placeholders, except
                    // an explicit empty Object array.
                    long argc = args.stream().skip(1).filter(a -> !a.equals("new Object[0]")).count();
                    // A key chosen into a local before the call: the literals of that local's declaration.
                    int decl = args.get(0).matches("\\w+") ? src.lastIndexOf("String " + args.get(0) + " = ", call.start()) : -1;
                    // Example: for tr(key, n) with an earlier String key = flag ? "a.b" : "a.c";
                    // both a.b and a.c are checked against one argument each. The declaration is
                    // read up to its first semicolon.
                    Matcher key = KEY.matcher(decl < 0 ? args.get(0) : src.substring(decl, src.indexOf(';', decl)));
                    while (key.find()) {
                        String k = key.group(1);
                        checked++;
                        if (!lang.has(k)) {
                            problems.add(file.getFileName() + ": no text for " + k);
                        } else if (PLACEHOLDER.matcher(lang.get(k).getAsString().replace("%%", "")).results().count() != argc) {
                            problems.add(file.getFileName() + ": " + k + " is called with " + argc + " argument(s)");
                        }
                    }
                }
            }
        }
        assertEquals(List.of(), problems);
        // More than 900 keys must be checked, so a pattern that stopped matching fails the test
        // instead of passing it empty.
        assertTrue(checked > 900, "literal keys found: " + checked);
    }

    /** The top-level arguments of the call whose opening parenthesis ends just before {@code from}. */
    private static List<String> arguments(String src, int from) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (src.charAt(end) != '"') end += src.charAt(end) == '\\' ? 2 : 1;
                cur.append(src, i, end + 1);
                i = end;
                continue;
            }
            if (c == '(' || c == '[' || c == '{') depth++;
            // Compares before decrementing: a closer met at depth 0 belongs to the call itself and
            // stops the walk.
            if ((c == ')' || c == ']' || c == '}') && depth-- == 0) break;
            if (c == ',' && depth == 0) {
                out.add(cur.toString().strip());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last argument has no trailing comma, so it is added here; a call with nothing
        // between its parentheses yields an empty list, which the caller skips.
        if (!cur.isEmpty()) out.add(cur.toString().strip());
        return out;
    }
}
