/*
 * Events passed between menus, loading, scoring, name entry and item pickups.
 */
package valvomex;

public enum EventGame {
    Start,
    Load,
    EXIT,
    OnePlayerMode,
    TwoPlayerMode,
    AiPartnerMode,
    LevelLoaded,
    ShowScore,
    NewScore,
    ShowHelp,
    ENTER_PLAYER_NAME,
    PLAYER_NAME_ENTERED,
    PLAYER_NAME_CANCELLED,
    SET_PLAYER_NAME_1,
    SET_PLAYER_NAME_2,
    HOUR_GLASS_COLLECTED,
    MAGNET_COLLECTED
}
