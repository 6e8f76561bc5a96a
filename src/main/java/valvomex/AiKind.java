package valvomex;

/**
 * Какой мозг отвечает за перемещение врагов.
 */
public enum AiKind {
    HEURISTIC,
    RL_LOWLEVEL,
    RL_GOAL
}
