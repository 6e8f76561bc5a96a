/*
 * Predicate that judges the nearest player, usable as a lambda.
 */
package valvomex;

@FunctionalInterface
public interface DistanceRule {
    boolean test(Player nearestPlayer);
}
