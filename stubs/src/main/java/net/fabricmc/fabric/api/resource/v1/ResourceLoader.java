// Stand-in for the Fabric API's ResourceLoader: reload listeners registered per pack type, run by the host
// when it (re)loads resources.
package net.fabricmc.fabric.api.resource.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {

    private static final Map<PackType, ResourceLoader> LOADERS = new ConcurrentHashMap<>();

    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
        listeners.put(id, listener);
    }

    /** Host side: the registered listeners, in registration order. */
    public synchronized Map<Identifier, ResourceManagerReloadListener> getReloadListeners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(listeners));
    }
}
