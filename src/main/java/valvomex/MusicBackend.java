/*
 * Contract for music playback: register id-to-file pairs, then play, stop, set volume and mute.
 */
package valvomex;

public interface MusicBackend {
    void load(String id, String fileName);

    void play(String id);

    void stop();

    void setVolume(double volume);

    void setMute(boolean mute);
}
