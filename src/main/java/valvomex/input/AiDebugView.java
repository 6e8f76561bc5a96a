package valvomex.input;

/**
 * Rozhraní pro vizualizaci interního stavu AI během debugu.
 */
public interface AiDebugView {

  /**
   * Vrátí debug vzdálenost (BFS hloubku) z dané pozice.
   */
  int getDebugDistance(int lx, int ly);

  /**
   * Vrátí šipku pro vizualizaci cesty.
   */
  String getDebugArrow(int lx, int ly);

  /**
   * Vrátí cílovou pozici AI (pro crosshair vizualizaci).
   */
  int[] getDebugTarget();
}
