package valvomex.input;

/**
 * Rozhraní pro AI controllery hráče.
 *
 * <p>Implementace rozhoduje v {@link #tick()}, co hráč udělá.
 */
@FunctionalInterface
public interface AiController {
  /** Provede jedno rozhodnutí. */
  void tick();
}
