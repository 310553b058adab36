// Stand-in for the game's net.minecraft.core.Registry, written from this mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) { return byValue.get(value); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    /** An id nothing is registered under gives the value registered as air (the callers compare with Items.AIR). */
    public T getValue(Identifier id) { return byId.getOrDefault(id, byId.get(Identifier.withDefaultNamespace("air"))); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
