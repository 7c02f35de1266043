/*
 * Builds and draws translucent tint overlays for a tile map's ground layer, one texture per
 * 16×16-tile chunk. create picks the first visible tile layer that holds any tile and maps each
 * tile id to a terrain category, using the given kinds plus fixed ids in two named tilesets. It
 * returns null when no id gets a category. draw works out which chunks the view covers, builds
 * missing ones lazily through build within a per-frame budget, and keeps them in a size-capped
 * least-recently-used cache that disposes evicted textures. build samples two layers of value
 * noise in map-space coordinates, so patches continue across chunk borders.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.math.Rectangle;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class GroundPatches {
    private static final int TILE = 24;
    private static final int CHUNK = 16;
    private static final int TEXEL = 3;
    private static final int CHUNK_PX = CHUNK * TILE;
    /**
     * Each texel covers 3×3 world pixels, so a chunk texture is 384/3 = 128 texels square and a
     * tile spans PER_TILE = 8 texels.
     */
    private static final int TEX = CHUNK_PX / TEXEL;
    private static final int PER_TILE = TILE / TEXEL;
    private static final int CACHE = 48;
    private static final int PER_FRAME = 2;
    private static final float SIZE = 11f * TILE;
    private static final float MAX_ALPHA = 0.5f;
    private static final float DRY_AT = 0.12f;
    private static final float FORCE = 1.25f;
    private static final byte NONE = 0;
    private static final byte GRASS = 1;
    private static final byte FOREST = 2;
    private static final byte DIRT = 3;
    private static final byte SAND = 4;
    private static final byte SNOW = 5;

    /**
     * Indexed by category byte: row 0 is the tint for negative primary noise, row 1 for positive,
     * and row 2 an optional tint blended in when the secondary noise passes DRY_AT; NONE has no
     * palette.
     */
    private static final int[][][] COL = new int[][][]{
            null,
            {{12, 44, 12}, {222, 240, 150}, {196, 176, 70}},
            {{6, 30, 10}, {150, 200, 110}, {120, 140, 60}},
            {{0, 0, 0}, {150, 128, 86}, null},
            {{96, 40, 8}, {255, 214, 150}, null},
            {{110, 130, 185}, {255, 255, 255}, null},
    };
    /**
     * Local tile ids inside the tileset named "oryx"; create offsets them by that tileset's first
     * gid.
     */
    private static final int[] ORYX_FOREST = {1082, 1083};
    private static final int[] ORYX_DIRT = {
            1868, 1869, 1870, 1871, 1872,
            1948, 1949, 1950, 1951, 1952,
            1788};

    private final TiledMapTileLayer ground;
    /**
     * Category per global tile id; ids at or beyond its length count as NONE.
     */
    private final byte[] cat;
    /**
     * Access-ordered map, so the eldest entry is the least recently used and is evicted with its
     * texture once more than CACHE chunks are held. Chunks with nothing to draw are stored as null
     * so they are not rebuilt; draw uses containsKey to tell them from absent keys.
     */
    private final Map<Integer, Texture> chunks = new LinkedHashMap<Integer, Texture>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Texture> eldest) {
            if (size() <= CACHE) return false;
            if (eldest.getValue() != null) eldest.getValue().dispose();
            return true;
        }
    };
    /**
     * Scratch pixmap shared by every build call; blending is off so drawPixel overwrites rather
     * than mixes.
     */
    private final Pixmap work = new Pixmap(TEX, TEX, Pixmap.Format.RGBA8888);
    private final byte[] mask = new byte[CHUNK * CHUNK];
    private final int mapHeightPx;

    private GroundPatches(TiledMapTileLayer ground, byte[] cat) {
        this.ground = ground;
        this.cat = cat;
        this.mapHeightPx = ground.getHeight() * TILE;
        work.setBlending(Pixmap.Blending.None);
    }

    static GroundPatches create(TiledMap map, TileKind[] tileKinds) {
        TiledMapTileLayer ground = groundLayer(map);
        // Only 24-pixel tiles are supported; null tells the caller to draw no overlay.
        if (ground == null || ground.getTileWidth() != TILE || ground.getTileHeight() != TILE) return null;
        byte[] cat = new byte[tileKinds.length];
        for (int i = 0; i < tileKinds.length; i++) {
            TileKind kind = tileKinds[i];
            // FOREST is never produced here; it comes only from the tileset ranges below.
            cat[i] = kind == TileKind.GRASS ? GRASS : kind == TileKind.SAND ? SAND
                    : kind == TileKind.SNOW ? SNOW : kind == TileKind.DIRT ? DIRT : NONE;
        }
        for (TiledMapTileSet set : map.getTileSets()) {
            String name = set.getName() == null ? "" : set.getName().toLowerCase(Locale.ROOT);
            int first = firstGid(set);
            if (name.equals("oryx")) {
                for (int id : ORYX_FOREST) set(cat, first + id, FOREST);
                for (int id : ORYX_DIRT) set(cat, first + id, DIRT);
            } else if (name.equals("ravion-ground")) {
                // Local columns 4–7 become FOREST and 8–11 DIRT; set drops any resulting id
                // outside cat.
                for (int col = 4; col <= 7; col++) set(cat, first + col, FOREST);
                for (int col = 8; col <= 11; col++) set(cat, first + col, DIRT);
            }
        }
        boolean any = false;
        for (byte value : cat) any |= value != NONE;
        return any ? new GroundPatches(ground, cat) : null;
    }

    private static void set(byte[] cat, int id, byte value) {
        if (id < 0 || id >= cat.length) return;
        cat[id] = value;
    }

    private static int firstGid(TiledMapTileSet set) {
        // Uses the firstgid property when it is a number, otherwise the smallest tile id in the
        // set, or 0 for an empty set.
        Object raw = set.getProperties().get("firstgid");
        if (raw instanceof Number) return ((Number) raw).intValue();
        int min = Integer.MAX_VALUE;
        for (TiledMapTile tile : set) min = Math.min(min, tile.getId());
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    private static TiledMapTileLayer groundLayer(TiledMap map) {
        for (MapLayer layer : map.getLayers()) {
            // A visible layer is accepted only after finding one non-null tile, so empty layers
            // are skipped.
            if (layer instanceof TiledMapTileLayer && layer.isVisible()) {
                TiledMapTileLayer tiles = (TiledMapTileLayer) layer;
                for (int y = 0; y < tiles.getHeight(); y++)
                    for (int x = 0; x < tiles.getWidth(); x++) {
                        TiledMapTileLayer.Cell cell = tiles.getCell(x, y);
                        if (cell != null && cell.getTile() != null) return tiles;
                    }
            }
        }
        return null;
    }

    boolean isGround(TiledMapTileLayer layer) {
        return layer == ground;
    }

    void draw(Batch batch, Rectangle view) {
        // Converts the view to chunk indices, clamped to the map. Example: view.x = 500, width =
        // 800 gives x0 = floor(500/384) = 1 and x1 = floor(1300/384) = 3.
        int x0 = Math.max(0, (int) Math.floor(view.x / CHUNK_PX));
        int x1 = Math.min((ground.getWidth() - 1) / CHUNK, (int) Math.floor((view.x + view.width) / CHUNK_PX));
        int y0 = Math.max(0, (int) Math.floor(view.y / CHUNK_PX));
        int y1 = Math.min((ground.getHeight() - 1) / CHUNK, (int) Math.floor((view.y + view.height) / CHUNK_PX));
        // On a cold start every visible chunk is built at once; afterwards only a few per frame.
        int budget = chunks.isEmpty() ? Integer.MAX_VALUE : PER_FRAME;
        float packed = batch.getPackedColor();
        // White batch color lets textures draw with their own alpha; the caller's color is
        // restored afterwards.
        batch.setColor(1, 1, 1, 1);
        for (int cy = y0; cy <= y1; cy++)
            for (int cx = x0; cx <= x1; cx++) {
                // Row in the upper 16 bits, column in the lower, e.g. cx = 3, cy = 2 gives 131075.
                int key = (cy << 16) | cx;
                Texture texture = chunks.get(key);
                if (texture == null && !chunks.containsKey(key)) {
                    // Chunks over budget stay uncached and are built on a later frame.
                    if (budget-- <= 0) continue;
                    // Pending batch vertices are submitted before the new texture is created.
                    batch.flush();
                    texture = build(cx, cy);
                    chunks.put(key, texture);
                }
                if (texture != null)
                    batch.draw(texture, cx * CHUNK_PX, cy * CHUNK_PX, CHUNK_PX, CHUNK_PX);
            }
        batch.setPackedColor(packed);
    }

    private Texture build(int cx, int cy) {
        boolean any = false;
        for (int ty = 0; ty < CHUNK; ty++)
            for (int tx = 0; tx < CHUNK; tx++) {
                // Cells outside the layer or without a tile yield id -1, which maps to NONE.
                TiledMapTileLayer.Cell cell = ground.getCell(cx * CHUNK + tx, cy * CHUNK + ty);
                TiledMapTile tile = cell == null ? null : cell.getTile();
                int id = tile == null ? -1 : tile.getId();
                byte category = id >= 0 && id < cat.length ? cat[id] : NONE;
                mask[ty * CHUNK + tx] = category;
                any |= category != NONE;
            }
        if (!any) return null;
        work.setColor(0, 0, 0, 0);
        work.fill();
        for (int py = 0; py < TEX; py++) {
            // Texture rows run top→bottom; terrain noise space is world y-up.
            int flippedY = TEX - 1 - py;
            int ty = flippedY / PER_TILE;
            // World y measured down from the map's top edge to the texel's top. Example: chunk cy
            // = 0, py = 0 gives flippedY = 127 and wy = mapHeightPx − 384.
            float wy = mapHeightPx - (cy * CHUNK_PX + (flippedY * TEXEL + TEXEL));
            for (int px = 0; px < TEX; px++) {
                // Mask rows follow layer y, so flippedY picks the tile row, putting mask row 0 at
                // the texture's bottom.
                byte category = mask[ty * CHUNK + px / PER_TILE];
                if (category == NONE) continue;
                float wx = cx * CHUNK_PX + px * TEXEL;
                float a = fbm(wx / SIZE, wy / SIZE, 1) - 0.5f;
                // Secondary layer is 1.7× coarser with its own salt and drives only the dry tint.
                float b = fbm(wx / (SIZE * 1.7f), wy / (SIZE * 1.7f), 9) - 0.5f;
                // Quantize the noise into coarse steps for chunky patch shapes.
                a = Math.round(a * 6f) / 6f;
                b = Math.round(b * 4f) / 4f;
                int[][] palette = COL[category];
                float r, g, bl, alpha;
                if (a < 0) {
                    r = palette[0][0];
                    g = palette[0][1];
                    bl = palette[0][2];
                    // Darker patches reach higher alpha than light ones: a = −1/6 gives min(1,
                    // 0.333) × 0.20 × 1.25 ≈ 0.083.
                    alpha = Math.min(1f, -a * 2f) * 0.20f * FORCE;
                } else {
                    r = palette[1][0];
                    g = palette[1][1];
                    bl = palette[1][2];
                    alpha = Math.min(1f, a * 2f) * 0.11f * FORCE;
                }
                if (palette[2] != null && b > DRY_AT) {
                    // Example: b = 0.25 → (0.25 − 0.12) × 3 = 0.39 → mix ≈ 0.0585, which also sets
                    // a floor under alpha.
                    float mix = Math.min(1f, (b - DRY_AT) * 3f) * 0.12f * FORCE;
                    r = r * (1 - mix) + palette[2][0] * mix;
                    g = g * (1 - mix) + palette[2][1] * mix;
                    bl = bl * (1 - mix) + palette[2][2] * mix;
                    alpha = Math.max(alpha, mix);
                }
                // Alpha is capped at MAX_ALPHA, and texels left at zero stay transparent from the
                // earlier fill.
                alpha = Math.min(MAX_ALPHA, alpha);
                if (alpha <= 0) continue;
                // Packs into RGBA8888 as the pixmap format expects, with alpha scaled to 0–255.
                int rgba = ((int) r << 24) | ((int) g << 16) | ((int) bl << 8) | Math.round(alpha * 255f);
                work.drawPixel(px, py, rgba);
            }
        }
        Texture texture = new Texture(work);
        // Nearest filtering keeps each 3-pixel texel as a hard-edged block.
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return texture;
    }

    private static float vnoise(float x, float y, int salt) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep weights soften the bilinear blend at cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(ix, iy, salt);
        float b = hash(ix + 1, iy, salt);
        float c = hash(ix, iy + 1, salt);
        float d = hash(ix + 1, iy + 1, salt);
        // Bilinear mix of the four corner hashes, so the result stays in [0, 1).
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    private static float fbm(float x, float y, int salt) {
        // Two octaves weighted 0.7 and 0.3 keep the sum in [0, 1); salt + 7 gives the second
        // octave different corner values.
        return vnoise(x, y, salt) * 0.7f + vnoise(x * 2.3f, y * 2.3f, salt + 7) * 0.3f;
    }

    private static float hash(int x, int y, int salt) {
        // Int multiplication wraps on overflow, mixing the inputs; the final value is read as
        // unsigned and scaled into [0, 1).
        int h = x * 374761393 + y * 668265263 + salt * 982451653;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return (h & 0xffffffffL) / 4294967296f;
    }

    void dispose() {
        // Null cache entries hold no texture; the shared pixmap is freed too, so build must not
        // run afterwards.
        for (Texture texture : chunks.values()) if (texture != null) texture.dispose();
        chunks.clear();
        work.dispose();
    }
}
