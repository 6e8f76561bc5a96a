package valvomex;

/**
 * Tiny sound-effect facade fired from gameplay events.
 * {@link #NO_OP} plays nothing.
 */
@FunctionalInterface
public interface AudioService {
    void play(String key);

    /**
     * The key is ignored, so any key, even null, plays nothing.
     */
    AudioService NO_OP = key -> { };
}
