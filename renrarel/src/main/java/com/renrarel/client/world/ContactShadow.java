package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contact shadows on open ground next to walls and props, derived entirely
 * from the loaded map.
 *
 * <p>A receiver is a ground cell that is not covered by a caster layer, not
 * solid and not water or ice. Each receiver darkens along the edges and
 * corners of its casting neighbours; a northern caster throws a longer
 * shadow the taller it stands.
 *
 * <p>Shadows are baked per 16x16-tile chunk into alpha textures, built lazily
 * a couple per frame and kept in an LRU cache. None of this mutates the map:
 * casters, solids and receivers are held in bitsets.
 */
final class ContactShadow {
    // -- tuning ---------------------------------------------------------
    /** Falloff {alpha, reach} under a northern caster, by its extra height in tiles (0..3). */
    private static final float[][] N_BY_H = {
            {0.32f, 11f}, {0.36f, 16f}, {0.40f, 21f}, {0.42f, 26f}
    };
    /** Shadow beside an east or west neighbour: light alpha, ~7px reach from the wall. */
    private static final float[] SIDE = {0.22f, 7f};
    /** Behind a southern neighbour: small and faint. */
    private static final float[] BACK = {0.12f, 4f};
    /** Diagonal corner behind a prop: thinner so two edges don't stack. */
    private static final float[] CORNER_BACK = {0.10f, 4f};
    /** Ellipse under a solid north neighbour that does not cast itself. */
    private static final float NAT_RX = 10f;
    private static final float NAT_RY = 6f;
    private static final float NAT_A = 0.30f;
    private static final float MAX = 0.60f;
    private static final int TILE = 24;
    /** Chunk = 16x16 tiles = one 384x384 texture. */
    private static final int CHUNK = 16;
    /**
     * Equals CHUNK_PX (24 * 16 = 384), so one texture pixel covers one world pixel.
     */
    private static final int TEX = TILE * CHUNK;
    /** Chunk edge in world pixels. */
    private static final int CHUNK_PX = 384;
    /** Upper bound on distinct chunk textures kept alive (LRU-evicted). */
    private static final int CACHE = 48;
    /** Chunk textures built per frame while a chunk is missing. */
    private static final int PER_FRAME = 2;
    /**
     * Subtracted in falloff so the curve lands exactly on zero at the reach instead of dropping
     * from exp(-3) to nothing.
     */
    private static final double EXP3 = Math.exp(-3.0);
    /** Cached per-tile alpha stamps, keyed by neighbour mask, thin flag and caster height. */
    private static final byte[][] MOLDS = new byte[2048][];

    // neighbour mask bits
    private static final int N = 1;
    private static final int E = 2;
    private static final int S = 4;
    private static final int W = 8;
    private static final int NE = 0x10;
    private static final int SE = 0x20;
    private static final int SW = 0x40;
    private static final int NW = 0x80;

    private final int w;
    private final int h;
    /** Cells that cast: structure cells plus blocked ground tiles. */
    private final BitSet full;
    /** Solid cells: solid caster cells plus blocked ground tiles. */
    private final BitSet solid;
    /** Tile cells that receive shadow (see class doc for the policy). */
    private final BitSet recv;

    private ContactShadow(int w, int h, BitSet full, BitSet solid, BitSet recv) {
        this.w = w;
        this.h = h;
        this.full = full;
        this.solid = solid;
        this.recv = recv;
    }

    /**
     * Reads "blocked", falling back to "collision"; any value whose string form is "true" in any
     * case counts, so a Boolean true and "TRUE" both block.
     */
    private static boolean blocked(TiledMapTile tile) {
        Object v = tile.getProperties().get("blocked");
        if (v == null) v = tile.getProperties().get("collision");
        return v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    /**
     * Tile ids outside the kinds table have no kind (null), so they count as neither water nor
     * ice.
     */
    private static TileKind kind(TileKind[] kinds, TiledMapTile tile) {
        int id = tile.getId();
        return id >= 0 && id < kinds.length ? kinds[id] : null;
    }

    /** Builds the cell dataset, or null when nothing on the map receives. */
    static ContactShadow create(TiledMap map, TileKind[] kinds, SunShadows shadows) {
        if (shadows == null || shadows.ground == null) return null;

        final int TW = shadows.width();
        final int TH = shadows.height();
        final int total = TW * TH;
        // Cloned so that marking blocked ground below leaves shadows.struct unchanged.
        final BitSet full = (BitSet) shadows.struct.clone();
        final BitSet solid = new BitSet(total);
        final BitSet fixtures = new BitSet(total);
        final BitSet water = new BitSet(total);
        final BitSet recv = new BitSet(total);

        Array<TiledMapTileLayer> casters = shadows.casterLayers();
        for (int l = 0; l < casters.size; l++) {
            TiledMapTileLayer layer = casters.get(l);
            for (int y = 0; y < layer.getHeight(); y++) {
                for (int x = 0; x < layer.getWidth(); x++) {
                    // Every set is row-major with stride TW: cell (x, y) is bit y * TW + x.
                    if (shadows.solid(l, x, y)) solid.set(y * TW + x);
                    TiledMapTileLayer.Cell cell = layer.getCell(x, y);
                    if (cell != null && cell.getTile() != null) fixtures.set(y * TW + x);
                }
            }
        }
        // water and ice ground never receives; other blocked ground tiles cast
        TiledMapTileLayer ground = shadows.ground;
        for (int y = 0; y < ground.getHeight(); y++) {
            for (int x = 0; x < ground.getWidth(); x++) {
                TiledMapTileLayer.Cell cell = ground.getCell(x, y);
                TiledMapTile tile = cell != null ? cell.getTile() : null;
                if (tile == null) continue;
                TileKind k = kind(kinds, tile);
                int i = y * TW + x;
                // Water and ice are tested first, so a blocked water tile neither casts nor
                // receives.
                if (k == TileKind.WATER || k == TileKind.ICE) {
                    water.set(i);
                } else if (blocked(tile)) {
                    full.set(i);
                    solid.set(i);
                }
            }
        }
        // water tiles on other visible, non-caster layers also mask receivers
        for (MapLayer mapLayer : map.getLayers()) {
            if (!(mapLayer instanceof TiledMapTileLayer) || !mapLayer.isVisible()) continue;
            TiledMapTileLayer layer = (TiledMapTileLayer) mapLayer;
            // Identity comparison: the ground and caster layers are skipped as objects, not by
            // equality.
            if (layer == ground || casters.contains(layer, true)) continue;
            for (int y = 0; y < layer.getHeight(); y++) {
                for (int x = 0; x < layer.getWidth(); x++) {
                    TiledMapTileLayer.Cell cell = layer.getCell(x, y);
                    // Only WATER is tested here; ice on these layers does not mask receivers.
                    if (cell != null && cell.getTile() != null && kind(kinds, cell.getTile()) == TileKind.WATER) {
                        water.set(y * TW + x);
                    }
                }
            }
        }
        boolean any = false;
        for (int y = 0; y < ground.getHeight(); y++) {
            for (int x = 0; x < ground.getWidth(); x++) {
                int i = y * TW + x;
                TiledMapTileLayer.Cell cell = ground.getCell(x, y);
                if (cell == null || cell.getTile() == null) continue;
                // Any tile on a caster layer excludes the cell, whether or not it is solid.
                if (solid.get(i) || fixtures.get(i) || water.get(i)) continue;
                recv.set(i);
                any = true;
            }
        }
        return any ? new ContactShadow(TW, TH, full, solid, recv) : null;
    }

    private boolean at(BitSet set, int cx, int cy) {
        // Cells outside the map never match, so map edges cast nothing.
        return cx >= 0 && cy >= 0 && cx < w && cy < h && set.get(cy * w + cx);
    }

    // -- shading --------------------------------------------------------

    /** Smooth falloff from {@code profile[0]} at the wall to zero at {@code profile[1]} pixels. */
    private static float falloff(float d, float[] profile) {
        float reach = profile[1];
        if (d >= reach) return 0f;
        float peak = profile[0];
        double t = d / reach;
        // Example: halfway, t = 0.5 gives (0.472 - 0.050) / 0.950 = 0.445 of the peak. Under a
        // level caster that is 0.32 * 0.445 = 0.14 at 5.5 px.
        return peak * (float) ((Math.exp(-3.0 * t * t) - EXP3) / (1.0 - EXP3));
    }

    /** Shadow alpha at pixel (x, y) of a receiver tile, y measured down from its north edge. */
    private static float alpha(int mask, boolean thin, int len, float x, float y) {
        float[] near = N_BY_H[len];
        float a = 0f;
        if ((mask & N) != 0) a = Math.max(0f, falloff(y, near));
        if ((mask & E) != 0) a = Math.max(a, falloff(TILE - x, SIDE));
        if ((mask & S) != 0) a = Math.max(a, falloff(TILE - y, BACK));
        if ((mask & W) != 0) a = Math.max(a, falloff(x, SIDE));
        // diagonal corners only where neither adjoining edge already casts
        if ((mask & NE) != 0 && (mask & (N | E)) == 0) {
            a = Math.max(a, falloff((float) Math.hypot(TILE - x, y), near));
        }
        if ((mask & NW) != 0 && (mask & (N | W)) == 0) {
            a = Math.max(a, falloff((float) Math.hypot(x, y), near));
        }
        if ((mask & SE) != 0 && (mask & (E | S)) == 0) {
            a = Math.max(a, falloff((float) Math.hypot(TILE - x, TILE - y), CORNER_BACK));
        }
        if ((mask & SW) != 0 && (mask & (S | W)) == 0) {
            a = Math.max(a, falloff((float) Math.hypot(x, TILE - y), CORNER_BACK));
        }
        if (thin) {
            // Ellipse centred on the midpoint of the tile's north edge, 10 px half-width and 6 px
            // deep. Alpha is NAT_A * (1 - d2)^2, which is zero at the rim.
            float ex = (x - TILE / 2f) / NAT_RX;
            float ey = y / NAT_RY;
            float d2 = ex * ex + ey * ey;
            if (d2 < 1f) {
                float k = 1f - d2;
                a = Math.max(a, NAT_A * k * k);
            }
        }
        // Overlapping terms take the maximum and are never summed; the result is capped at MAX.
        return Math.min(MAX, a);
    }

    /** The tile's alpha stamp, computed once per combination and cached. */
    private static byte[] mold(int mask, boolean thin, int len) {
        // Bits 0-7 hold the mask, bit 8 the thin flag and bits 9-10 len (0..3). The largest key is
        // 2047, which fits MOLDS.
        int key = (thin ? 256 : 0) | mask | len << 9;
        byte[] cached = MOLDS[key];
        if (cached != null) return cached;
        byte[] stamp = new byte[TILE * TILE];
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // Sampled at pixel centres. The 0.60 cap maps to byte 153.
                stamp[y * TILE + x] = (byte) Math.round(alpha(mask, thin, len, x + 0.5f, y + 0.5f) * 255f);
            }
        }
        MOLDS[key] = stamp;
        return stamp;
    }

    // -- drawing --------------------------------------------------------

    private final Map<Integer, Texture> chunks = new LinkedHashMap<Integer, Texture>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Texture> e) {
            if (size() <= CACHE) return false;
            if (e.getValue() != null) e.getValue().dispose();
            return true;
        }
    };
    private Pixmap work;

    void draw(Batch batch, Rectangle bounds) {
        draw(batch, bounds, false);
    }

    /** Draws every visible chunk, building all missing ones without the per-frame budget. */
    void drawArea(Batch batch, Rectangle bounds) {
        draw(batch, bounds, true);
    }

    private void draw(Batch batch, Rectangle bounds, boolean sync) {
        int cx0 = Math.max(0, (int) Math.floor(bounds.x / (float) CHUNK_PX));
        // Clamped to the map's last chunk: a 40-tile-wide map has chunks 0..2, since 39 / 16 = 2.
        int cx1 = Math.min((w - 1) / CHUNK, (int) Math.floor((bounds.x + bounds.width) / (float) CHUNK_PX));
        int cy0 = Math.max(0, (int) Math.floor(bounds.y / (float) CHUNK_PX));
        int cy1 = Math.min((h - 1) / CHUNK, (int) Math.floor((bounds.y + bounds.height) / (float) CHUNK_PX));
        // No budget on the first fill, so an empty cache does not appear chunk by chunk. Otherwise
        // at most PER_FRAME chunks are built, and the rest wait for later frames.
        int budget = sync ? Integer.MAX_VALUE : (chunks.isEmpty() ? Integer.MAX_VALUE : PER_FRAME);
        float pc = batch.getPackedColor();
        batch.setColor(1, 1, 1, 1);
        for (int cy = cy0; cy <= cy1; cy++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                // cy goes in the high 16 bits and cx in the low 16, so cx must stay below 65536.
                int key = (cy << 16) | cx;
                Texture t = chunks.get(key);
                // A present null means built and empty; only absent keys are built.
                if (t == null && !chunks.containsKey(key)) {
                    if (budget-- <= 0) continue;
                    batch.flush();
                    t = build(cx, cy);
                    chunks.put(key, t);
                }
                if (t != null) batch.draw(t, cx * CHUNK_PX, cy * CHUNK_PX, CHUNK_PX, CHUNK_PX);
            }
        }
        batch.setPackedColor(pc);
    }

    private Texture build(int cx, int cy) {
        if (work == null) {
            work = new Pixmap(TEX, TEX, Pixmap.Format.Alpha);
            work.setBlending(Pixmap.Blending.None);
        }
        ByteBuffer px = work.getPixels();
        // The pixmap is reused across chunks, so the previous chunk's bytes are cleared first.
        for (int i = 0, n = TEX * TEX; i < n; i++) px.put(i, (byte) 0);
        boolean any = false;
        for (int gy = 0; gy < CHUNK; gy++) {
            for (int gx = 0; gx < CHUNK; gx++) {
                int tx = cx * CHUNK + gx;
                int ty = cy * CHUNK + (CHUNK - 1 - gy); // pixmap y-down -> world y-up
                if (!at(recv, tx, ty)) continue;
                boolean n = at(full, tx, ty + 1);
                boolean e = at(full, tx + 1, ty);
                boolean s = at(full, tx, ty - 1);
                boolean wgt = at(full, tx - 1, ty);
                boolean ne = at(full, tx + 1, ty + 1);
                boolean se = at(full, tx + 1, ty - 1);
                boolean sw = at(full, tx - 1, ty - 1);
                boolean nw = at(full, tx - 1, ty + 1);
                // A solid north cell counts even if it does not cast; it then gets the ellipse
                // instead of the north edge falloff.
                boolean baseN = n || at(solid, tx, ty + 1);

                // which of the eight surrounding cells cast onto this tile
                int mask = (n ? N : 0) | (e ? E : 0) | (s ? S : 0) | (wgt ? W : 0)
                        | (ne ? NE : 0) | (se ? SE : 0) | (sw ? SW : 0) | (nw ? NW : 0);
                if (mask == 0 && !baseN) continue; // open tile: no neighbour casts

                // caster height: casting cells stacked above the north (or diagonal) neighbour
                int len = 0;
                int src = tx;
                if ((mask & N) == 0) {
                    // With no north caster, height comes from the NW diagonal, else from NE; -1
                    // means there is none.
                    src = (mask & NW) != 0 ? tx - 1 : (mask & NE) != 0 ? tx + 1 : -1;
                }
                // Counts casting cells from ty + 2 up to ty + 4, which selects N_BY_H row 0..3.
                if (src >= 0) while (len < 3 && at(full, src, ty + 2 + len)) len++;
                // a solid but non-casting north neighbour adds the soft ellipse
                byte[] mold = mold(mask, baseN && !n, len);
                // Byte offset of the tile's top-left pixel: gy = 1, gx = 2 gives 9216 + 48 = 9264.
                int base = gy * (TEX * TILE) + gx * TILE;
                for (int row = 0; row < TILE; row++) {
                    ((Buffer) px).position(base + row * TEX);
                    px.put(mold, row * TILE, TILE);
                }
                any = true;
            }
        }
        ((Buffer) px).position(0);
        if (!any) return null; // nothing cast in this chunk: skip the upload
        // The pixels are uploaded here, so work may be overwritten by the next build.
        Texture t = new Texture(work);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return t;
    }

    /**
     * Null entries are empty chunks and own no texture.
     */
    void dispose() {
        for (Texture t : chunks.values()) if (t != null) t.dispose();
        chunks.clear();
        if (work != null) {
            work.dispose();
            work = null;
        }
    }
}
