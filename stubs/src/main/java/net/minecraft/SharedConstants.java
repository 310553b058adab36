// Stand-in for the game's net.minecraft.SharedConstants, written from this mod's calls.
package net.minecraft;

public class SharedConstants {
    /**
     * The game reads this from its own build, not from a system property.
     */
    private static final Version CURRENT = new Version(System.getProperty("minecraft.version", "1.21.11"));

    public static Version getCurrentVersion() { return CURRENT; }

    public record Version(String name) {}
}
