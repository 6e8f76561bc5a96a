/*
 * Movement directions, with STOP meaning no movement.
 */
package valvomex;

public enum Direction {STOP, DOWN, UP, LEFT, RIGHT}
