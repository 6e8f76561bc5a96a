package valvomex;

/** One row of a leaderboard. */
public record ScoreLine(int score, String name, String level) {
}
