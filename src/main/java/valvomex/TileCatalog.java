package valvomex;

import java.util.HashMap;
import java.util.Map;

/**
 * The tile alphabet of the level format: which character stands for which
 * floor and item.
 */
final class TileCatalog {

    /**
     * The two directions are kept in step by floor() and item(). Floor and item symbols live in
     * separate maps and are case-sensitive, so 'R' is a door while 'r' is a key.
     */
    private static final Map<Character, TypeFloor> FLOOR_BY_CHAR = new HashMap<>();
    private static final Map<TypeFloor, Character> CHAR_BY_FLOOR = new HashMap<>();
    private static final Map<Character, Item> ITEM_BY_CHAR = new HashMap<>();
    private static final Map<Item, Character> CHAR_BY_ITEM = new HashMap<>();

    static {
        // floor
        floor('#', TypeFloor.STENA);
        floor('"', TypeFloor.BLACK);
        floor('+', TypeFloor.STENA_GLASS);
        floor('T', TypeFloor.WALL);
        floor('%', TypeFloor.STENA_FIRE);
        floor('_', TypeFloor.POL_LED);
        floor('/', TypeFloor.E_UP);
        floor('<', TypeFloor.E_LEFT);
        floor('>', TypeFloor.E_RIGHT);
        // The backslash is escaped; the symbol is a single '\'.
        floor('\\', TypeFloor.E_DOWN);
        floor('R', TypeFloor.DOOR_RED);
        floor('G', TypeFloor.DOOR_GREEN);
        floor('B', TypeFloor.DOOR_BLUE);
        floor('Y', TypeFloor.DOOR_YELLOW);
        floor('K', TypeFloor.DOOR_BLACK);
        floor('E', TypeFloor.EXIT);
        floor('H', TypeFloor.BUTTON);
        floor('.', TypeFloor.POL);

        // items
        item('r', Item.KEY_RED);
        item('g', Item.KEY_GREEN);
        item('b', Item.KEY_BLUE);
        item('y', Item.KEY_YELLOW);

        item('$', Item.MONEY);
        item('d', Item.DIAMANT);
        item('*', Item.BOWLBALL);
        item('m', Item.BOMB);
        item('f', Item.SHIELD);
        item('S', Item.SEPULKA);
    }

    private TileCatalog() {}

    /**
     * Registering the same symbol or the same floor again overwrites the earlier entry in that
     * direction.
     */
    private static void floor(char symbol, TypeFloor floor) {
        FLOOR_BY_CHAR.put(symbol, floor);
        CHAR_BY_FLOOR.put(floor, symbol);
    }

    private static void item(char symbol, Item item) {
        ITEM_BY_CHAR.put(symbol, item);
        CHAR_BY_ITEM.put(item, symbol);
    }

    /** @return the floor the character stands for, null if unknown */
    static TypeFloor floorForChar(char c) {
        return FLOOR_BY_CHAR.get(c);
    }

    /** @return the character that stands for the floor, null if unknown */
    static Character charForFloor(TypeFloor floor) {
        return CHAR_BY_FLOOR.get(floor);
    }

    /** @return the item the character stands for, null if unknown */
    static Item itemForChar(char c) {
        return ITEM_BY_CHAR.get(c);
    }

    /** @return the character that stands for the item, null if unknown */
    static Character charForItem(Item item) {
        return CHAR_BY_ITEM.get(item);
    }
}
