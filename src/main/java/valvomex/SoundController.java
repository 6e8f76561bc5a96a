/*
 * Declares setters that switch music and sound on or off and set the volume.
 */
package valvomex;

public interface SoundController {

    void setMusic(boolean active);

    void setSound(boolean active);

    void setVolume(float volume);
}
