// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManagerReloadListener, written from this mod's calls.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
