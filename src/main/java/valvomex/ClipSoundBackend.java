/*
 * Sound backend that maps each name to an opened javax.sound Clip. load fills the table, and play,
 * loop and stop look up the name and do nothing when it is absent. Mute blocks play and loop, but
 * not stop.
 */
package valvomex;

import java.net.URL;
import java.util.Hashtable;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * Desktop sound backend: preloads each sound as a Clip, best-effort
 * (a missing/unsupported asset is logged to stdout and skipped, never thrown).
 */
public class ClipSoundBackend implements SoundBackend {

    private final Hashtable<String, Clip> sounds = new Hashtable<>();
    private boolean mute = false;

    @Override
    public void load(String name, String resourcePath) {
        // Looked up through the class loader, so the path is taken from the classpath root.
        URL url = getClass().getClassLoader().getResource(resourcePath);
        if (url == null) {
            System.out.println("Sound resource not found: " + resourcePath);
            return;
        }
        // Closing the stream after open is fine, because Clip.open reads the audio data into the
        // clip.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
            DataLine.Info info = new DataLine.Info(Clip.class, in.getFormat());
            Clip clip = (Clip) AudioSystem.getLine(info);
            clip.open(in);
            sounds.put(name, clip);
        } catch (Exception ex) {
            System.out.println("Sound skipped (" + name + "): " + ex);
        }
    }

    @Override
    public void play(String name) {
        Clip clip = sounds.get(name);
        if (clip == null || mute) {
            return;
        }
        // Rewinding lets a clip that has already played start again from its beginning.
        clip.setFramePosition(0);
        clip.start();
    }

    @Override
    public void loop(String name) {
        Clip clip = sounds.get(name);
        if (clip != null && !mute) {
            clip.loop(Clip.LOOP_CONTINUOUSLY);
        }
    }

    @Override
    public void stop(String name) {
        Clip clip = sounds.get(name);
        if (clip != null) {
            clip.stop();
        }
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
