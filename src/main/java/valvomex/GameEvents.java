package valvomex;

/**
 * Listener for game events.
 */
public interface GameEvents {
    /**
     * Single callback that receives every kind of event.
     */
    void onGameEvent(EventGame eventGame);
}
