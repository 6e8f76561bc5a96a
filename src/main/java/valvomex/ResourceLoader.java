package valvomex;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * Reads the sprite manifest: parses it into {@link SpriteDefinition} records, builds
 * {@link Sprite}s (registering them in the {@link SpriteRegistry} by name and by id where
 * present), then loads the image files in parallel.
 */
public class ResourceLoader {

    private final SpriteRegistry sprites;

    public ResourceLoader(SpriteRegistry sprites) {
        this.sprites = sprites;
    }

    /** Parses the manifest, registers every sprite, and loads all images in parallel. */
    public void loadSprites(BufferedReader spriteList) throws IOException {
        SpriteParser.ParseResult result = SpriteParser.parse(spriteList);
        // Warnings are printed before throwIfErrors, so they still show when errors abort the
        // load.
        for (SpriteLoadException.Problem p : result.problems) {
            if (p.severity == SpriteLoadException.Severity.WARNING) {
                System.err.println(p);
            }
        }
        result.throwIfErrors();

        // Every sprite is built and registered before any image loads. Lookups by name or id work
        // right away, even if an image later fails.
        List<Sprite> loaded = new ArrayList<>(result.definitions.size());
        for (SpriteDefinition def : result.definitions) {
            Sprite sprite = buildSprite(def);
            // A definition with neither name nor id is still built and loaded, but cannot be
            // looked up in the registry.
            if (def.name != null) {
                sprites.registerByName(def.name, sprite);
            }
            if (def.id != null) {
                sprites.registerById(def.id, sprite);
            }
            loaded.add(sprite);
        }
        loadSpriteImagesInParallel(loaded);
        System.out.println("Список спрайтов сформирован");
    }

    /**
     * Points {@link Floor}, {@link Moneta} and {@link BombBall} at the sprites they should use,
     * resolved by name from the registry.
     */
    public void adjustSprites() {
        // Must run after loadSprites, because these names are looked up in the registry it fills.
        Moneta.setSprite(sprites.byName("MONEY_ROLL"));

        Floor.doorFrames = sprites.byName("DOOR_RED").getCountFrames();
        Floor.exitFrames = sprites.byName("PORTAL_EXIT").getCountFrames();

        BombBall.frameCount = sprites.byName("LOAD_BOMB").getCountFrames();
    }

    /** Builds a {@link Sprite} without its image from a parsed definition. */
    private static Sprite buildSprite(SpriteDefinition def) {
        Sprite sprite = new Sprite();
        if (def.name != null) {
            sprite.setName(def.name);
        }
        if (def.id != null) {
            sprite.setId(def.id);
        }
        sprite.filename = def.filename;
        sprite.width = def.width;
        sprite.height = def.height;
        sprite.space = def.space;
        sprite.centrX = def.centrX;
        sprite.centrY = def.centrY;
        sprite.setTop(def.top);
        sprite.setCountFrames(def.countFrames);
        sprite.setTickPerFrame(def.tickPerFrame);
        return sprite;
    }

    private void loadSpriteImagesInParallel(List<Sprite> loaded) {
        if (loaded.isEmpty()) {
            return;
        }
        // One thread per sprite, capped at the core count but at least 2. For example: 10 sprites
        // on 4 cores gives 4, 10 sprites on 1 core gives 2, and 1 sprite gives 1.
        int threads = Math.min(loaded.size(), Math.max(2, Runtime.getRuntime().availableProcessors()));
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "sprite-loader");
            // Daemon threads cannot keep the JVM alive after the game exits.
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<?>> futures = new ArrayList<>(loaded.size());
            for (Sprite sprite : loaded) {
                futures.add(pool.submit(() -> loadSpriteImage(sprite)));
            }
            // Waiting on every future means all images have loaded or failed before loadSprites
            // returns.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception e) {
                    // one bad/missing sprite shouldn't take down the whole load; loadSpriteImage
                    // already logged the specific failure, so here we just keep going.
                }
            }
        } finally {
            pool.shutdown();
        }
    }

    /** Loads one sprite's image; absence is logged and the sprite is left without an image. */
    private void loadSpriteImage(Sprite sprite) {
        if (sprite.filename == null) {
            return; // no image to load
        }
        // The filename is resolved on the classpath, not the file system.
        final URL url = this.getClass().getClassLoader().getResource(sprite.filename);
        if (url == null) {
            System.err.println("Не найден файл спрайта: " + sprite.filename);
            return;
        }
        try {
            sprite.setImage(ImageIO.read(url));
        } catch (Exception e) {
            System.err.println("Не получилось загрузить файл : " + sprite.filename + " - " + e.getLocalizedMessage());
        }
    }
}
