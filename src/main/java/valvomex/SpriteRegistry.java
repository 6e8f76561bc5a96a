/*
 * Keeps sprites in two independent lookups, by name and by id; registering under one does not add
 * the sprite to the other. A missing name yields a fresh empty Sprite, while a missing id logs and
 * falls back to the sprite under FALLBACK_SPRITE_ID, which is null if that id is not registered
 * either. all and size reflect only the id map.
 */
package valvomex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SpriteRegistry {
    // Fallback sprite used when an id is missing from the registry
    // (see the byId() fallback below).
    public static final int FALLBACK_SPRITE_ID = 10;

    private final Map<String, Sprite> byName = new HashMap<>();
    private final Map<Integer, Sprite> byId = new HashMap<>();

    public void registerByName(String name, Sprite sprite) {
        byName.put(name, sprite);
    }

    public void registerById(int id, Sprite sprite) {
        byId.put(id, sprite);
    }

    public void unregisterByName(String name) {
        byName.remove(name);
    }

    public void unregisterById(int id) {
        byId.remove(id);
    }

    public Sprite byName(String name) {
        Sprite sprite = byName.get(name);
        return sprite != null ? sprite : new Sprite();
    }

    public Sprite byId(int id) {
        Sprite sprite = byId.get(id);
        if (sprite == null) {
            System.err.println("Can't find sprite: " + id);
            sprite = byId.get(FALLBACK_SPRITE_ID);
        }
        return sprite;
    }

    public Collection<Sprite> all() {
        return byId.values();
    }

    public int size() {
        return byId.size();
    }
}
