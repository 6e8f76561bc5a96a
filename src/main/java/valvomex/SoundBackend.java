/*
 * Lets Sound swap playback backends behind name-keyed load, play, loop, stop and mute calls.
 */
package valvomex;

public interface SoundBackend {
    void load(String name, String file);
    void play(String name);
    void loop(String name);
    void stop(String name);
    void setMute(boolean mute);
}
