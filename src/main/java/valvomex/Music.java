/*
 * Wraps a music backend that is chosen once at construction. It loads id-to-file pairs from a
 * properties stream into that backend and passes play, stop, volume and mute calls straight
 * through.
 */
package valvomex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class Music {
    private final MusicBackend backend;

    public Music() {
        this(false);
    }

    /**
     * true selects the browser backend; false, which the no-argument constructor uses, selects the
     * MIDI backend.
     */
    public Music(boolean webBackend) {
        backend = webBackend ? new BrowserMusicBackend() : new MidiMusicBackend();
    }

    /**
     * Each property key becomes a track id and its value the file name, passed to the backend in
     * the order Properties enumerates them, which is not defined.
     */
    public void load(BufferedReader in_stream) throws IOException {
        Properties list_music = new Properties();
        list_music.load(in_stream);
        Enumeration<?> e = list_music.propertyNames();

        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            backend.load(name, list_music.getProperty(name));
        }
    }

    public void play(String id) {
        backend.play(id);
    }

    public void stop() {
        backend.stop();
    }

    public void setVolume(double volume) {
        backend.setVolume(volume);
    }

    public void setMute(boolean mute) {
        backend.setMute(mute);
    }

}
