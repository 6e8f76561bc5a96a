/*
 * Checks that the sprite manifest parses without problems and that every image it names is on the
 * classpath. It also checks that every sprite name and numeric id the game code asks for is
 * registered in a headless engine.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    @Test
    void manifestParsesWithoutProblemsAndEveryImageExists() throws Exception {
        // Any parse problem fails the test, with the problem list as its message; each definition
        // also needs at least one frame and an image file that the class loader can find.
        SpriteParser.ParseResult result = SpriteParser.parse(Engine.resource(Engine.SPRITE_LIST));
        assertTrue(result.problems.isEmpty(), result.problems.toString());
        for (SpriteDefinition def : result.definitions) {
            assertTrue(def.countFrames > 0, def.name + " has frames");
            assertNotNull(getClass().getClassLoader().getResource(def.filename), def.filename);
        }
    }

    @Test
    void everySpriteNameAndIdTheCodeAsksForIsRegistered() throws Exception {
        // The engine is set up headless before getSprite is called, because the lookups below
        // depend on that setup.
        new Engine().initHeadless();
        // A sprite that code asks for by name should be listed here, so that a missing
        // registration fails this test rather than the game.
        String[] names = {"BLUE_SHIELD", "BOWLBALL", "BOX", "CRACK", "DIAMANT", "DIAMOND", "DOOR_RED", "FIRE",
                "FLOOR_WOOD", "HOLE", "HOURGLASS", "ICE_OVERLAY", "KEY_RED", "KEY_GREEN", "KEY_BLUE", "KEY_YELLOW",
                "LOAD_BOMB", "LOSE_GAME", "MAGNET", "MONEY", "MONEY_ROLL", "PANEL", "PANEL_ROCK", "PANEL_SAND",
                "PANEL_WOOD", "PORTAL_CLOSED", "PORTAL_EXIT", "SEPULKA", "TILE_ROCK", "TILE_SAND", "TILE_WOOD",
                "WALL", "WIN_GAME", "WIN_LEVEL", "octopus", "player_die", "player2_die", "player2_down",
                "player2_left", "player2_right", "player2_up", "BOOM", "DUST", "HOUR_GLASS_BIG", "MAGNET_HUD",
                "BOMB", "DIABALL", "BUTTON_SAND", "BUTTON_WOOD", "BUTTON_ROCK", "ICE_BASE_4", "ICE_BASE_5",
                "ICE_BASE_6", "ICE_CUT_DEFAULT", "ICE_CUT_SAND", "ICE_CUT_ROCK", "ICE_CUT_WOOD",
                "E_UP_SAND", "E_LEFT_SAND", "E_RIGHT_SAND", "E_DOWN_SAND",
                "E_UP_WOOD", "E_LEFT_WOOD", "E_RIGHT_WOOD", "E_DOWN_WOOD"};
        for (String name : names) {
            assertNotNull(Engine.getSprite(name).getImage(), name);
        }
        int[] ids = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 20, 21, 22, 24, 26, 28, 30, 32, 34, 36, 41, 42, 43, 44,
                45, 50, 51, 53, 54, 55, 100, 101, 102, 103, 110, 116, 117, 118, 119, 202, 203, 204, 205, 206, 207,
                208, 209, 210, 211, 2103, 2110, 2114, 2115, 2117, 4001, 4002, 4003, 4004, 4005};
        for (int id : ids) {
            // An id passes only if getSprite returns a sprite that is in the registry and reports
            // that same id, so a lookup that falls back to some other sprite fails here.
            assertTrue(Engine.sprites().all().contains(Engine.getSprite(id)) && Engine.getSprite(id).getId() == id, "id " + id);
        }
        assertFalse(Engine.getSprite(10).getImage() == null);
    }
}
