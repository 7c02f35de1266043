/*
 * Loads the game's map files inside a headless libGDX application. city2.tmx must have named
 * layers. The world map, loaded through WorldLoadingController's resolver, must have the tile
 * size, layers and objects the world reads, and MapOverview must find its single hunt. GL is a
 * stub for this class's tests and is restored afterwards.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject;
import com.renrarel.client.world.MapOverview;
import com.renrarel.shared.GameConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;

/** The map files: TestLoader's map and the world map, read as the game reads them. */
public class MapResourcesTest {
    /**
     * The GL in place before the stub, put back in restoreGl so later test classes get it.
     */
    private static GL20 savedGl;

    @BeforeClass
    public static void headless() {
        // Gdx.files is null only when no application exists yet in this JVM; creating one sets the
        // Gdx statics, and the step is skipped when another class already did.
        if (Gdx.files == null) new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // The headless backend has no GL; the world map's tileset becomes a Texture, so GL calls
        // answer with zeros while these tests run.
        savedGl = Gdx.gl;
        // The proxy implements every GL20 method, answering false for boolean, 0 for int and
        // float, and null for everything else, including void.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
                new Class<?>[]{GL20.class}, (p, m, a) -> {
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == float.class) return 0f;
                    return null;
                });
    }

    @AfterClass
    public static void restoreGl() {
        // Both fields are restored because the setup replaced both.
        Gdx.gl = Gdx.gl20 = savedGl;
    }

    @Test
    public void testLoaderMapHasNamedLayers() {
        // The default resolver reads the path from internal files.
        TiledMap map = new TmxMapLoader().load("maps/city2.tmx");
        assertTrue(map.getLayers().getCount() > 0);
        // Trimming makes a name made only of spaces count as unnamed.
        for (MapLayer layer : map.getLayers()) assertFalse(layer.getName().trim().isEmpty());
    }

    @Test
    public void worldMapLoadsThroughTheGameResolverWithTheLayersTheWorldReads() {
        TiledMap map = new TmxMapLoader(WorldLoadingController.mapResolver()).load("maps/" + GameConfig.mapFile());
        // The map's tilewidth property, read as an Integer, must equal TILE_SIZE.
        assertEquals(GameConfig.TILE_SIZE, (int) map.getProperties().get("tilewidth", Integer.class));
        TiledMapTileLayer colisao = (TiledMapTileLayer) map.getLayers().get("colisao");
        assertNotNull(colisao);
        // spawn tile free, rock at (24, 24) blocked
        assertNull(colisao.getCell(32, 32));
        // Cell coordinates here are tile coordinates.
        assertNotNull(colisao.getCell(24, 24));
        assertNotNull("ground under the spawn", ((TiledMapTileLayer) map.getLayers().get(0)).getCell(32, 32));
        RectangleMapObject safe = (RectangleMapObject) map.getLayers().get("SAFE").getObjects().get(0);
        // With tiles 24 pixels wide, 32 * 24 + 12 = 780 is the centre of spawn tile (32, 32), so
        // the first SAFE rectangle must cover it.
        assertTrue(safe.getRectangle().contains(32 * 24 + 12, 32 * 24 + 12));
        // The first object of the "actions" layer must have the type property "chest".
        MapObject chest = map.getLayers().get("actions").getObjects().get(0);
        assertEquals("chest", chest.getProperties().get("type", String.class));
        // The cast requires the first npc object to be a tile object.
        TiledMapTileMapObject npc = (TiledMapTileMapObject) map.getLayers().get("npcs").getObjects().get(0);
        assertNotNull(npc.getTile());
        // Looks up the teleport object by its name "portal" and requires a destination property.
        assertNotNull(map.getLayers().get("teleports").getObjects().get("portal").getProperties().get("destination"));
    }

    @Test
    public void minimapReadsTheWorldMapsHuntAroundTheRat() throws InterruptedException {
        TiledMap map = new TmxMapLoader(WorldLoadingController.mapResolver()).load("maps/" + GameConfig.mapFile());
        MapOverview overview = new MapOverview(GameConfig.TILE_SIZE);
        MapOverview.Floor floor = overview.get(map, 0);
        // The overview is read by a worker thread; get answers null until it is done.
        for (int i = 0; floor == null && i < 100; i++) {
            Thread.sleep(50);
            floor = overview.get(map, 0);
        }
        assertNotNull(floor);
        assertEquals(1, floor.hunts.size());
        MapOverview.Hunt hunt = floor.hunts.get(0);
        assertEquals("East Field", hunt.name);
        assertEquals(java.util.List.of("Rat"), hunt.mobs);
        assertEquals(1, hunt.minLevel);
        assertEquals(5, hunt.maxLevel);
        assertEquals(35, hunt.goX);
        assertEquals(32, hunt.goY);
    }
}
