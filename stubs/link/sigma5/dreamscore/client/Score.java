/*
 * Stand-in for the maker's score client (not fetched): one row of a score table, as ScoreClient
 * reads it from the server. See the README, "Stand-ins".
 */
package link.sigma5.dreamscore.client;

public record Score(int score, String team, int levels) {
}
