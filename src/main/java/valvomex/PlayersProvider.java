/*
 * Functional interface that returns a list of players on each get call.
 */
package valvomex;

import java.util.List;

@FunctionalInterface
public interface PlayersProvider {
    List<Player> get();
}
