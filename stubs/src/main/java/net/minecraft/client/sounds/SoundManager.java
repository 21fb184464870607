// Stand-in for Minecraft's SoundManager: records the sounds the client plays, for the host to read.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }

    /** The sounds played since the last call. */
    public List<SoundInstance> drainPlayed() {
        List<SoundInstance> out = new ArrayList<>(played);
        played.clear();
        return out;
    }
}
