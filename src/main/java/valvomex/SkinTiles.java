/*
 * For each room skin, picks the floor, wall, tile, ice-tile, button and four elevator sprite ids.
 * Most of them are looked up by name in the SpriteRegistry, with fixed ids used when a lookup
 * gives zero or less. Sand, wood and rock have their own sets; every other skin gets the default
 * set.
 */
package valvomex;

/**
 * The tile ids the level builder paints with, chosen by the room's {@link Engine.Skin}.
 */
public record SkinTiles(int floor, int wall, int tile, int tileLed, int button, Elevators elevators) {

    private static final int ICE_TILE = 2204;

    private static final int DEFAULT_WALL_TILE = 2200;
    static final int DEFAULT_BUTTON = 2110;

    /** Sprite ids for the four skin-specific elevators, one per {@link TypeFloor} facing. */
    public record Elevators(int up, int left, int right, int down) {
        static final Elevators DEFAULT = new Elevators(42, 43, 44, 45);

        /**
         * Only the four elevator facings are accepted; any other TypeFloor throws
         * IllegalArgumentException.
         */
        public int of(TypeFloor type) {
            return switch (type) {
                case E_UP -> up;
                case E_LEFT -> left;
                case E_RIGHT -> right;
                case E_DOWN -> down;
                default -> throw new IllegalArgumentException("not an elevator: " + type);
            };
        }
    }

    public static SkinTiles of(Engine.Skin skin, SpriteRegistry sprites) {
        return switch (skin) {
            // The TILE_* and FLOOR_WOOD ids are used as returned, with no fallback, unlike buttons
            // and elevators.
            case sSand -> new SkinTiles(4004, 4005,
                    sprites.byName("TILE_SAND").getId(), ICE_TILE,
                    button(sprites, "BUTTON_SAND"), elevators(sprites, "SAND"));
            case sWood -> new SkinTiles(sprites.byName("FLOOR_WOOD").getId(), 4001,
                    sprites.byName("TILE_WOOD").getId(), ICE_TILE,
                    button(sprites, "BUTTON_WOOD"), elevators(sprites, "WOOD"));
            // Rock always uses the default elevators and does no elevator lookup.
            case sRock -> new SkinTiles(4002, 4003,
                    sprites.byName("TILE_ROCK").getId(), ICE_TILE,
                    button(sprites, "BUTTON_ROCK"), Elevators.DEFAULT);
            // The WALL sprite id goes into the tile slot, or 2200 if it is zero or less.
            default -> {
                int wallTile = sprites.byName("WALL").getId();
                yield new SkinTiles(4, 5,
                        wallTile > 0 ? wallTile : DEFAULT_WALL_TILE, ICE_TILE,
                        DEFAULT_BUTTON, Elevators.DEFAULT);
            }
        };
    }

    private static int button(SpriteRegistry sprites, String name) {
        int id = sprites.byName(name).getId();
        // Example: if BUTTON_SAND gives id 0, the button becomes 2110.
        return id > 0 ? id : DEFAULT_BUTTON;
    }

    /** A skin's elevator set only if all four elevator names registered; otherwise the default set. */
    private static Elevators elevators(SpriteRegistry sprites, String skin) {
        int up = sprites.byName("E_UP_" + skin).getId();
        int left = sprites.byName("E_LEFT_" + skin).getId();
        int right = sprites.byName("E_RIGHT_" + skin).getId();
        int down = sprites.byName("E_DOWN_" + skin).getId();
        // All or nothing: if E_DOWN_SAND gives 0, the whole default set (42, 43, 44, 45) is used,
        // never a mix.
        boolean complete = up > 0 && left > 0 && right > 0 && down > 0;
        return complete ? new Elevators(up, left, right, down) : Elevators.DEFAULT;
    }
}
