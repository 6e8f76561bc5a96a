/*
 * Music backend that keeps a browser OGG URL for each track name and forwards play, stop and
 * volume to native calls. It remembers the last requested track even while muted, so unmuting
 * replays it.
 */
package valvomex;

import java.util.HashMap;
import java.util.Map;

/**
 * Browser streaming-music backend. Tracks are played from OGG files in music/.
 * An unknown track name is a no-op.
 */
public class BrowserMusicBackend implements MusicBackend {

    private final Map<String, String> urls = new HashMap<>();
    private String current = "";
    private boolean mute = false;
    private double volume = 1.0;

    // map a resource path (music/x.mid) to its browser asset URL.
    static String webUrlFor(String resourcePath) {
        int slash = resourcePath.lastIndexOf('/');
        String file = slash < 0 ? resourcePath : resourcePath.substring(slash + 1);
        int dot = file.lastIndexOf('.');
        if (dot > 0) {
            file = file.substring(0, dot);
        }
        return "music/" + file + ".ogg";
    }

    @Override
    public void load(String name, String resourcePath) {
        urls.put(name, webUrlFor(resourcePath));
    }

    @Override
    public void play(String name) {
        // Recorded before the mute check so that setMute(false) can resume this track.
        current = name;
        if (mute) {
            return;
        }
        String url = urls.get(name);
        if (url == null) {
            return;
        }
        nativePlay(url, volume);
    }

    @Override
    public void stop() {
        nativeStop();
    }

    @Override
    public void setVolume(double volume) {
        // Stored so that the next nativePlay also starts at this volume.
        this.volume = volume;
        nativeSetVolume(volume);
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        if (mute) {
            nativeStop();
        } else {
            // Replays the remembered track; if its name was never loaded, play finds no URL and
            // does nothing.
            play(current);
        }
    }

    private static native void nativePlay(String url, double volume);

    private static native void nativeStop();

    private static native void nativeSetVolume(double volume);
}
