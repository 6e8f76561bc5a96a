/*
 * Maps single level-map characters to enemy kinds and back. fromChar builds an enemy at a cell,
 * charFor recovers the character from an enemy's type and class, copyAt combines the two to clone
 * a template's kind at another cell, and random picks evenly among the listed characters.
 */
package valvomex;

import java.util.Random;

public final class EnemyFactory {
    /**
     * Shared by isEnemyChar and random; every character here needs a case in fromChar, or the
     * default branch throws.
     */
    private static final char[] ENEMY_CHARS = {'O', 'o', 't', 'e', 'c', 'h', 'w', 'W', 'k', 'q'};

    private EnemyFactory() {
    }

    public static boolean isEnemyChar(char c) {
        for (char e : ENEMY_CHARS) {
            if (e == c) return true;
        }
        return false;
    }

    public static Enemy fromChar(char c, Level level, int lx, int ly) {
        return switch (c) {
            case 'O' -> new Fire(level, lx, ly, true);
            case 'o' -> new Fire(level, lx, ly, false);
            case 't' -> new Robot(level, lx, ly);
            case 'e' -> new Slon(level, lx, ly);
            case 'c' -> new Crown(level, lx, ly);
            case 'h' -> new Horse(level, lx, ly);
            case 'w' -> new Worm(level, lx, ly);
            case 'W' -> new FireWorm(level, lx, ly);
            case 'k' -> new EnemyKing(level, lx, ly);
            // Anchor one cell up and left, clamped at the top-left border.
            case 'q' -> new Octopus(level, Math.max(0, lx - 1), Math.max(0, ly - 1));
            default -> throw new IllegalArgumentException("Not an enemy character: '" + c + "'");
        };
    }

    public static Character charFor(Enemy actor) {
        if (actor.getType() == null) return null;
        return switch (actor.getType()) {
            // Nonzero horizontal speed maps to the horizontal 'o', anything else to the vertical
            // 'O', matching the Fire constructor flag.
            case FLAME -> actor.getSpeedX() != 0 ? 'o' : 'O';
            case TOWER -> 't';
            case BISHOP -> 'e';
            case QUEEN -> 'c';
            case HORSE -> 'h';
            case KING -> 'k';
            case OCTOPUS -> 'q';
            // FireWorm is tested before Worm; any other worm class maps to null.
            case WORM -> actor instanceof FireWorm ? 'W' : (actor instanceof Worm ? 'w' : null);
            default -> null;
        };
    }

    public static Enemy copyAt(Enemy template, Level level, int lx, int ly) {
        Character c = charFor(template);
        // Returns null for untyped enemies and for types with no character.
        return c == null ? null : fromChar(c, level, lx, ly);
    }

    public static Enemy random(Random rnd, Level level, int lx, int ly) {
        return fromChar(ENEMY_CHARS[rnd.nextInt(ENEMY_CHARS.length)], level, lx, ly);
    }
}
