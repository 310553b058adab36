// Stand-in for the game's net.minecraft.client.sounds.SoundManager, written from this mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<SimpleSoundInstance> playing = new ArrayList<>();

    /**
     * The sound is only added to the list and never heard, whereas the game starts playback.
     */
    public void play(SimpleSoundInstance sound) { playing.add(sound); }

    public List<SimpleSoundInstance> playing() { return playing; }
}
