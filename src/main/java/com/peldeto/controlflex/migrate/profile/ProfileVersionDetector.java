/*
 * Reads a file's profile version through ProfileBindingMaterializer. Any read or parse failure, or
 * a root that is not an object, yields 0, so such files look older than every migration step's
 * target version.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ProfileVersionDetector {

    private ProfileVersionDetector() {}

    public static int detect(Path file) {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return ProfileBindingMaterializer.readVersion(json);
        } catch (Exception e) {
            return 0;
        }
    }
}
