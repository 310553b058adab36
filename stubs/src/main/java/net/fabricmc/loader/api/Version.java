// Stand-in for the Fabric loader's Version: a mod's version as written in its fabric.mod.json.
package net.fabricmc.loader.api;

public final class Version {

    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }

    @Override
    public String toString() {
        return friendlyString;
    }
}
