package com.renrarel.client.world;

import com.badlogic.gdx.maps.MapGroupLayer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapLayers;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.IntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One cached, queryable scan of a map's static geometry: every tile on every
 * visible tile layer is indexed by {@link TileKind}, in 16x16 chunks created
 * on first touch. Kinds of map objects based on a tile are OR-ed into that
 * tile when its chunk is built. Chunks are kept in a bounded cache.
 */
public final class MapScan {

    /** Visitor for {@link #forEach}. */
    public interface TileVisitor {
        void tile(int x, int y);
    }

    public static final int CHUNK = 16;

    private static final class Chunk {
        final short[] mask = new short[CHUNK * CHUNK];
        /** Per-kind tile coords packed (x << 16 | y); null until first hit. */
        final IntArray[] byKind = new IntArray[TileKind.count()];
    }

    private final int width, height;
    private final FreeObjects objects;
    private final TileKind[] kinds;
    private final List<TiledMapTileLayer> layers = new ArrayList<>();
    private final HashMap<Integer, Chunk> chunks = new HashMap<>();
    /** Compiled zones: a layer's rectangle objects + their biome (one-time). */
    private final List<Rectangle> zoneRects = new ArrayList<>();
    private final List<Biome> zoneBiomes = new ArrayList<>();
    /** Per-zone roof flag, pre-resolved incl. biome inheritance (UNDERGROUND ⇒
     * covered) — authored like biomes ("covered"="true|false"). */
    private final List<Boolean> zoneCovered = new ArrayList<>();
    /** Scratch for object queries. */
    private final IntArray objHere = new IntArray();

    public MapScan(TiledMap map) {
        this.objects = FreeObjects.of(map);
        this.kinds = WorldTiles.byGid(map);
        collectLayers(map.getLayers(), true);
        // The scan size is the largest width and height among the visible tile layers, so smaller
        // layers simply return no cell past their edges.
        int w = 0, h = 0;
        for (TiledMapTileLayer l : layers) {
            w = Math.max(w, l.getWidth());
            h = Math.max(h, l.getHeight());
        }
        this.width = w;
        this.height = h;
        compileHunts(map.getLayers(), null, null, false, false);
    }

    private void collectLayers(MapLayers ls, boolean on) {
        for (MapLayer l : ls) {
            boolean vis = on && l.isVisible();
            // A hidden group hides all of its descendants, even ones marked visible.
            if (l instanceof MapGroupLayer) collectLayers(((MapGroupLayer) l).getLayers(), vis);
            else if (vis && l instanceof TiledMapTileLayer) layers.add((TiledMapTileLayer) l);
        }
    }

    /**
     * Compile the layers' rectangle areas ONCE: biome and roofedness are
     * authored per layer (custom properties "biome" and "covered" = true|false)
     * and applied to every rectangle under that layer. A layer's setting is
     * inherited by nested child layers; inside the "hunts" group, a layer
     * without a "biome" property gets its biome from its name. Areas with
     * neither a biome nor a roof are dropped.
     */
    private void compileHunts(MapLayers ls, Biome inherited, String idLayer,
                              boolean inHunts, boolean inheritedCovered) {
        for (MapLayer ml : ls) {
            Object biomeProp = ml.getProperties().get("biome");
            Biome biome = biomeProp != null ? Biome.parse(biomeProp) : inherited;
            Object coveredProp = ml.getProperties().get("covered");
            boolean covered = coveredProp != null
                ? "true".equalsIgnoreCase(String.valueOf(coveredProp).trim())
                : inheritedCovered;
            String id = idLayer;
            if (inHunts && id == null) {
                // The name is taken only at the first level under "hunts". Deeper layers get a
                // non-null id, so they inherit the biome and do not derive it again.
                id = ml.getName();   // top-level hunts layer names the pocket
                if (biomeProp == null) biome = huntBiome(id);
            }
            if (ml instanceof MapGroupLayer) {
                boolean hunts = inHunts || "hunts".equalsIgnoreCase(ml.getName());
                // The "hunts" group itself passes null, so each of its direct children names its
                // own pocket.
                compileHunts(((MapGroupLayer) ml).getLayers(), biome,
                    inHunts ? id : null, hunts, covered);
            } else if (!(ml instanceof TiledMapTileLayer) && (biome != null || covered)) {
                for (MapObject o : ml.getObjects()) {
                    if (o instanceof RectangleMapObject) {
                        zoneRects.add(new Rectangle(((RectangleMapObject) o).getRectangle()));
                        zoneBiomes.add(biome);   // may be null ⇒ not a biome area
                        zoneCovered.add(covered || biome == Biome.UNDERGROUND);
                    }
                }
            }
        }
    }

    /** A hunts layer's biome, derived from its name. */
    private static Biome huntBiome(String layerName) {
        if (layerName == null) return null;
        switch (layerName.trim().toLowerCase(Locale.ROOT)) {
            case "forgotten castle":
            case "grey ruins": return Biome.RUINS;
            case "ancient sands":
            case "golden canyon": return Biome.DESERT;
            case "blue glacier": return Biome.SNOW;
            case "old forest":
            case "green labyrinth": return Biome.FOREST;
            case "stone hamlet":
            case "rookie trail":
            case "rookie meadow":
            case "winding fields": return Biome.FIELD;
            case "black caverns": return Biome.UNDERGROUND; // caverns are always under roof
            default: return null;
        }
    }

    /** Biome of the first compiled area covering (px,py), or null — plain
     * overworld terrain. O(zones). */
    public Biome zoneAt(float px, float py) {
        // On overlap, the area compiled first wins; roof-only areas are skipped.
        for (int i = 0; i < zoneRects.size(); i++) {
            if (zoneBiomes.get(i) != null && zoneRects.get(i).contains(px, py)) return zoneBiomes.get(i);
        }
        return null;
    }

    /** Is world point (px,py) inside a covered area? Same zone authoring as
     * biomes, no biome needed. */
    public boolean coveredAt(float px, float py) {
        for (int i = 0; i < zoneRects.size(); i++) {
            if (zoneCovered.get(i) && zoneRects.get(i).contains(px, py)) return true;
        }
        return false;
    }

    /**
     * Static mask at (tx,ty): union of the kinds of all layer tiles there and
     * of the objects based on it. Off-map is 0.
     */
    public int mask(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) return 0;
        Chunk c = chunk(tx / CHUNK, ty / CHUNK);
        // The mask is stored as a short, so & 0xFFFF stops sign extension when the sixteenth kind
        // bit is set. This also means only 16 kinds fit.
        return c.mask[(ty % CHUNK) * CHUNK + (tx % CHUNK)] & 0xFFFF;
    }

    public boolean is(int tx, int ty, TileKind kind) {
        return (mask(tx, ty) & kind.bit) != 0;
    }

    /**
     * Visit every static tile of a kind inside the rect (inclusive). Tile sets
     * come from per-kind chunk buckets — cost scales with the tiles the kind
     * touches, not the area scanned. Objects of the kind are folded in too.
     */
    public void forEach(TileKind kind, int tx0, int ty0, int tx1, int ty1, TileVisitor v) {
        int x0 = Math.max(0, tx0), y0 = Math.max(0, ty0);
        int x1 = Math.min(width - 1, tx1), y1 = Math.min(height - 1, ty1);
        if (x0 > x1 || y0 > y1) return;
        for (int cy = y0 / CHUNK; cy <= y1 / CHUNK; cy++) {
            for (int cx = x0 / CHUNK; cx <= x1 / CHUNK; cx++) {
                // A bucket holds hits for the whole chunk, so the coordinate check below trims
                // them to the rectangle. Every chunk in range gets built here, even when it has no
                // hits.
                IntArray set = chunk(cx, cy).byKind[kind.ordinal()];
                if (set == null) continue;
                for (int i = 0; i < set.size; i++) {
                    int packed = set.items[i], px = packed >>> 16, py = packed & 0xFFFF;
                    if (px >= x0 && px <= x1 && py >= y0 && py <= y1) v.tile(px, py);
                }
            }
        }
    }

    /**
     * Kinds of the objects whose horizontal centre and base fall on this
     * 24-pixel tile.
     */
    private int objectBits(int tx, int ty) {
        // objHere is shared scratch, so this method must not be re-entered while its results are
        // still being read.
        objects.query(tx * 24f, ty * 24f, 24f, 24f, objHere);

        int b = 0;
        for (int i = 0; i < objHere.size; i++) {
            int oid = objHere.items[i];
            TileKind k = objects.kind(oid);
            if (k == null) continue;
            float cx = objects.x[oid] + objects.w[oid] / 2f, by = objects.base(oid);
            // The query returns every object overlapping the tile. Keeping only those whose centre
            // and base fall here counts each object on exactly one tile. For example, x=30 and
            // w=20 give a centre of 40, which is tile 1.
            if ((int) (cx / 24f) != tx || (int) (by / 24f) != ty) continue;
            b |= k.bit;
        }
        return b;
    }

    private Chunk chunk(int cx, int cy) {
        // Chunk key packs cx into the high part and cy into the low 16 bits; it stays unique only
        // while cy is below 65536, which the off-map checks keep true for maps under about a
        // million tiles tall.
        int key = 65536 * cx + cy;
        Chunk c = chunks.get(key);
        if (c != null) return c;

        c = new Chunk();
        int baseX = cx * CHUNK, baseY = cy * CHUNK;
        for (int y = 0; y < CHUNK; y++) {
            for (int x = 0; x < CHUNK; x++) {
                int gx = baseX + x, gy = baseY + y, bits = 0;
                for (TiledMapTileLayer l : layers) {
                    TiledMapTileLayer.Cell cell = l.getCell(gx, gy);
                    TiledMapTile t = cell == null ? null : cell.getTile();
                    if (t == null) continue;
                    int id = t.getId();
                    // Tile ids outside the gid table, or without a kind, add no bits.
                    TileKind k = id >= 0 && id < kinds.length ? kinds[id] : null;
                    if (k != null) bits |= k.bit;
                }
                // Skips the object query on empty tiles when the map has no objects; tiles with no
                // kind at all stay 0 and join no bucket.
                if (bits == 0 && objects.isEmpty()) continue;
                if (!objects.isEmpty()) bits |= objectBits(gx, gy);
                if (bits == 0) continue;
                c.mask[y * CHUNK + x] = (short) bits;
                for (int i = 0; i < TileKind.count(); i++) {
                    if ((bits & (1 << i)) != 0) {
                        if (c.byKind[i] == null) c.byKind[i] = new IntArray(8);
                        // Packing as (x << 16 | y) assumes both coordinates are below 65536;
                        // forEach unpacks x with >>> so bit 31 stays part of x.
                        c.byKind[i].add((gx << 16) | gy);
                    }
                }
            }
        }
        // The whole cache is dropped once it holds more than 4096 chunks, never just one entry.
        // Any dropped chunk is rebuilt from the layers on its next touch, so results stay the same
        // and only speed changes.
        if (chunks.size() > 4096) chunks.clear();   // cheap memory bound
        chunks.put(key, c);
        return c;
    }
}
