/*
 * Immutable startup options with a DEFAULTS preset: every flag false, the heuristic AI kind, and a
 * preset score-server endpoint.
 */
package valvomex;

/**
 * Startup settings; {@code scoreUrl} is the score-server endpoint.
 */
public record GameSettings(
        boolean test,
        boolean noMonster,
        boolean noScore,
        boolean demo,
        boolean android,
        boolean web,
        String scoreUrl,
        AiKind aiKind
) {
    public static final GameSettings DEFAULTS = new GameSettings(
            false,
            false,
            false,
            false,
            false,
            false,
            "http://score.example:8080/score/v3",
            AiKind.HEURISTIC
    );
}
