/*
 * Holds a name with an optional base text and per-language translations, normalising empty parts
 * so that a name with no text left is null rather than an empty record. editable shows the segment
 * an editor works on for a language, fromEditorInput writes edited text back into that same
 * segment, and resolve picks the text to display.
 */
package com.peldeto.controlflex.util;

import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user-given name: a base text plus per-language translations keyed by language code
 * ({@code zh_cn}, {@code en_us}). A language shows its own translation, else the base.
 */
public record LocalizedName(@Nullable String base, Map<String, String> translations) {

    public LocalizedName {
        // Copied into an unmodifiable LinkedHashMap, so later changes to the caller's map do not
        // reach the record and language order is kept; blank values are filtered only in of, not
        // here.
        translations = translations == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(translations));
    }

    /**
     * A blank base counts as none and blank translations are dropped; null when nothing is left.
     */
    public static @Nullable LocalizedName of(@Nullable String base, @Nullable Map<String, String> translations) {
        Map<String, String> kept = new LinkedHashMap<>();
        if (translations != null) {
            translations.forEach((lang, text) -> {
                // Null language keys are dropped along with null or blank texts; kept texts are
                // not trimmed.
                if (lang != null && text != null && !text.isBlank()) kept.put(lang, text);
            });
        }
        String b = base == null || base.isBlank() ? null : base;
        if (b == null && kept.isEmpty()) return null;
        return new LocalizedName(b, kept);
    }

    /**
     * Replaces the segment that {@link #editable} shows for {@code lang} (its translation if it has
     * one, else the base) with the trimmed input, keeping the other segments. Blank input removes
     * the segment; null when nothing is left.
     */
    public static @Nullable LocalizedName fromEditorInput(String input, @Nullable LocalizedName previous, String lang) {
        String text = input == null ? "" : input.trim();
        // With no previous name the input becomes the base; blank input then gives null.
        if (previous == null) return of(text, null);
        Map<String, String> translations = new LinkedHashMap<>(previous.translations);
        String base = previous.base;
        // Example: previous base "Jump" with {zh_cn: "Tiao"}: input " Tiaoyue " for zh_cn replaces
        // that translation, "Leap" for en_us replaces the base, and blank input for zh_cn removes
        // the translation.
        if (translations.containsKey(lang)) {
            translations.put(lang, text);
        } else {
            base = text;
        }
        // Going through of drops a blanked segment and returns null when neither base nor any
        // translation remains.
        return of(base, translations);
    }

    /** Text shown for {@code lang}: its translation, else the base; null when neither exists. */
    public @Nullable String resolve(String lang) {
        String t = translations.get(lang);
        return t != null ? t : base;
    }

    /** The segment an editor for {@code lang} edits: the translation for it, else the base. */
    public @Nullable String editable(String lang) {
        return resolve(lang);
    }
}
