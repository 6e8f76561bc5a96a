/*
 * Sound-effect backend that records each loaded name and forwards load, play, loop and stop to
 * native browser calls. It ignores requests for names that were never loaded. Mute only blocks new
 * play and loop calls; it does not stop sounds that are already playing.
 */
package valvomex;

import java.util.HashSet;
import java.util.Set;

/**
 * Browser sound-effect backend. Only names passed to {@link #load} are played
 * or stopped.
 */
public class BrowserSoundBackend implements SoundBackend {

    private final Set<String> loaded = new HashSet<>();
    private boolean mute = false;

    @Override
    public void load(String name, String resourcePath) {
        loaded.add(name);
        nativeLoad(name, resourcePath);
    }

    @Override
    public void play(String name) {
        if (mute || !loaded.contains(name)) {
            return;
        }
        nativePlay(name, false);
    }

    @Override
    public void loop(String name) {
        if (mute || !loaded.contains(name)) {
            return;
        }
        nativePlay(name, true);
    }

    @Override
    public void stop(String name) {
        // Stop is honoured even while muted, so a loop that was started earlier can still be
        // halted.
        if (!loaded.contains(name)) {
            return;
        }
        nativeStop(name);
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    private static native void nativeLoad(String name, String res);

    private static native void nativePlay(String name, boolean loopIt);

    private static native void nativeStop(String name);
}
