// Stand-in for the game's net.minecraft.client.OptionInstance, written from this mod's calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    /**
     * Any value is stored, with no range check or change callback, unlike the game's set.
     */
    public void set(T value) { this.value = value; }
}
