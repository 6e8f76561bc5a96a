/*
 * Enumerates the tile kinds of a level grid; the pathfinder treats coloured doors and E_ tiles
 * specially.
 */
package valvomex;

public enum TypeFloor {

  NONE,  // 0
  POL,   // 1
  POL_LED,
  STENA,
  BLACK,  // 4
  STENA_FIRE,  // 5
  STENA_GLASS, // 6
  WALL,
  DOOR_BLACK,
  DOOR_RED,
  DOOR_GREEN,
  DOOR_BLUE,
  DOOR_YELLOW,
  E_UP,  // 13
  E_DOWN,  // 14
  E_LEFT,
  E_RIGHT,
  EXIT,   // 17
  BUTTON,  // 18
}
