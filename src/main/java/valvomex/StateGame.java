/*
 * Names the states the game can be in, from start-up and loading to play and errors.
 */
package valvomex;

public enum StateGame {
    INIT_GAME,
    LOAD_RESOURCE,
    LOAD_LEVEL,
    WIN_LEVEL,
    NEW_GAME,
    WIN_GAME,
    MENU_GAME,
    HI_SCORE,
    ENTER_PLAYER_NAME,
    ERROR_INIT,
    ERROR_LOAD,
    PROCESS_GAME,
    LOSE_GAME,
    WAIT_KEY,
    HELP,
    DEMO
}
