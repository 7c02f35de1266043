/*
 * Makes bush and flower tiles lean and squash when bodies pass through them, and lets flowers shed
 * short-lived petal specks. create scans the map once to find the plant cells and each flower's
 * petal colour. Each frame, callers fill the static touch buffer with touch, then react turns
 * those touches into spring targets, steps the springs and petals, and drops springs that have
 * settled. Renderers then read off and squash per cell key and call drawPetals. The touch buffer
 * is static, so all instances share it, and it empties only through clearTouches.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.renrarel.client.effects.Juice;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Touch-driven sway for bush and flower tiles. Only plants that are touched or
 * still moving keep a spring entry.
 *
 * Flowers additionally shed petals in the flower's own hue, which drift with
 * the wind, fall and fade; the petal pool has a fixed size.
 */
final class PlantBend {
    private static final float REACH = 22f;
    private static final float BACK = 1.5f;
    private static final float FORCE = 0.5f;
    private static final int TILE = 24;
    /** Petal budget; no new petals spawn while it is full. */
    private static final int MAX_PETALS = 96;

    /**
     * Capacity of the touch buffer. Each touch records its id, position and
     * facing, so a bush swings away from the direction the body came from.
     * Further touches are ignored.
     */
    private static final int MAX_TOUCH = 256;
    /**
     * Integer.MIN_VALUE itself is the lastCell marker for a touch id that has not been seen yet.
     */
    static final int SELF_ID = Integer.MIN_VALUE + 1;
    private static final float[] tx = new float[MAX_TOUCH];
    private static final float[] ty = new float[MAX_TOUCH];
    private static final int[] tdir = new int[MAX_TOUCH];
    private static final int[] tid = new int[MAX_TOUCH];
    private static int tn;

    static int touchCount() { return tn; }

    static int touchId(int i) { return tid[i]; }

    static float touchX(int i) { return tx[i]; }

    static float touchY(int i) { return ty[i]; }

    static void clearTouches() { tn = 0; }

    /**
     * Once MAX_TOUCH entries are buffered, further calls are dropped until clearTouches. The
     * facing is reduced to -1 or 1, with zero counting as 1.
     */
    static void touch(int id, float x, float y, int dir) {
        if (tn >= MAX_TOUCH) return;
        tid[tn] = id;
        tx[tn] = x;
        ty[tn] = y;
        tdir[tn] = dir < 0 ? -1 : 1;
        tn++;
    }

    private final int w;
    private final int h;
    /**
     * Cell keys are row-major, cy * w + cx, over the widest and tallest tile layer.
     */
    private final BitSet reactive;
    private final BitSet flower;
    private final IntIntMap petalColor = new IntIntMap();

    /**
     * Per-plant spring state, created on the first touch in reach and removed by react once it
     * settles.
     */
    private static final class Bend {
        float tgt;      // target sway offset
        float v;        // sway velocity
        float off;      // current sway offset
        float tsq;      // target crowd squash
        float sq;       // current crowd squash
        float sv;       // squash velocity
        boolean touched;
    }

    /** key -> bend; absent for plants that are calm and untouched. */
    private final IntMap<Bend> bends = new IntMap<>();
    /** touch id -> cell key last seen on, for flower triggers. */
    private final IntIntMap lastCell = new IntIntMap();

    private Texture white;

    private PlantBend(int w, int h, BitSet reactive, BitSet flower) {
        this.w = w;
        this.h = h;
        this.reactive = reactive;
        this.flower = flower;
    }

    /**
     * The "collision" property is read only when "blocked" is absent. Either counts only if its
     * text is "true", ignoring case.
     */
    private static boolean blocked(TiledMapTile tile) {
        Object value = tile.getProperties().get("blocked");
        if (value == null) value = tile.getProperties().get("collision");
        return value != null && "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * Collect the bush and flower tiles that react to touch. Outside the
     * detalhes layer, oryx tiles 44..53 are excluded. Returns null when the
     * map has no reactive plants.
     */
    static PlantBend create(TiledMap map, TileKind[] kinds, TilesetPixels pixels) {
        // Stays -1 when no tileset is named oryx, which turns the 44..53 exclusion off. If the
        // tileset has no numeric firstgid property, 1 is used.
        int firstgid = -1;
        for (TiledMapTileSet ts : map.getTileSets()) {
            if (ts.getName() != null && ts.getName().toLowerCase(Locale.ROOT).equals("oryx")) {
                Object fg = ts.getProperties().get("firstgid");
                firstgid = fg instanceof Number ? ((Number) fg).intValue() : 1;
            }
        }
        int cw = 0;
        int ch = 0;
        for (MapLayer layer : map.getLayers()) {
            if (layer instanceof TiledMapTileLayer) {
                cw = Math.max(cw, ((TiledMapTileLayer) layer).getWidth());
                ch = Math.max(ch, ((TiledMapTileLayer) layer).getHeight());
            }
        }
        // No tile layers means no grid to key plants on.
        if (cw == 0) return null;
        BitSet reactive = new BitSet(cw * ch);
        BitSet flower = new BitSet(cw * ch);
        // Keyed by tile identity, so each distinct flower tile's pixels are scanned once, however
        // many cells use it.
        Map<TiledMapTile, Integer> color = new IdentityHashMap<>();
        PlantBend br = new PlantBend(cw, ch, reactive, flower);

        for (MapLayer layer : map.getLayers()) {
            if (!(layer instanceof TiledMapTileLayer) || !layer.isVisible()) continue;
            TiledMapTileLayer tl = (TiledMapTileLayer) layer;
            // Only visible layers with 24-pixel tiles are scanned, because react maps touches to
            // cells using TILE.
            if (tl.getTileWidth() != TILE || tl.getTileHeight() != TILE) continue;
            boolean details = "detalhes".equals(tl.getName());
            for (int cy = 0; cy < tl.getHeight(); cy++) {
                for (int cx = 0; cx < tl.getWidth(); cx++) {
                    TiledMapTileLayer.Cell cell = tl.getCell(cx, cy);
                    TiledMapTile tile = cell == null ? null : cell.getTile();
                    if (tile == null) continue;
                    int id = tile.getId();
                    // Tile ids outside the kinds table are treated as non-plants.
                    TileKind k = id >= 0 && id < kinds.length ? kinds[id] : null;
                    if (k != TileKind.BUSH && k != TileKind.FLOWER) continue;
                    // outside the detalhes layer these oryx tiles stay still.
                    if (!details && firstgid >= 0 && id - firstgid >= 44 && id - firstgid <= 53) continue;
                    if (blocked(tile)) continue; // blocked plants do not sway.
                    int key = cy * cw + cx;
                    reactive.set(key);
                    if (k == TileKind.FLOWER) {
                        flower.set(key);
                        Integer c = color.get(tile);
                        if (c == null) {
                            c = petalColor(tile, pixels);
                            color.put(tile, c);
                        }
                        br.petalColor.put(key, c);
                    }
                }
            }
        }
        return reactive.isEmpty() ? null : br;
    }

    /** The brightest opaque, not clearly green pixel of the tile's region (a petal hue). */
    private static int petalColor(TiledMapTile tile, TilesetPixels pixels) {
        TextureRegion r = tile.getTextureRegion();
        // Without a region the fixed fallback colour is used, and the same fallback covers read
        // failures and tiles with no qualifying pixel.
        if (r == null) return 0xF0F0F0FF;
        try {
            Pixmap pm = pixels.of(r.getTexture());
            int best = 0xF0F0F0FF;
            int brightness = -1;
            for (int y = 0; y < r.getRegionHeight(); y++) {
                for (int x = 0; x < r.getRegionWidth(); x++) {
                    // The value is packed RGBA, so red is the top byte and alpha the low byte.
                    // Fully transparent pixels are skipped.
                    int argb = pm.getPixel(r.getRegionX() + x, r.getRegionY() + y);
                    if ((argb & 0xFF) == 0) continue;
                    int rr = (argb >>> 24) & 0xFF;
                    int gg = (argb >>> 16) & 0xFF;
                    int bb = (argb >>> 8) & 0xFF;
                    // A pixel is dropped when green beats both red and blue by more than 20. For
                    // example, (90, 140, 60) is dropped and (200, 180, 60) is kept.
                    if (gg > rr + 20 && gg > bb + 20) continue; // leaves are not petals
                    int b = rr + gg + bb;
                    if (b > brightness) {
                        brightness = b;
                        // Forces full alpha on the chosen colour.
                        best = (argb & 0xFFFFFF00) | 0xFF;
                    }
                }
            }
            return best;
        } catch (Exception e) {
            return 0xF0F0F0FF;
        }
    }

    int key(int cx, int cy) { return cy * w + cx; }

    /** True when no plant is swaying. */
    boolean idle() { return bends.size == 0; }

    /** Sway offset of the plant at key; 0 when calm. */
    float off(int key) {
        Bend b = bends.get(key);
        return b == null ? 0f : b.off;
    }

    float squash(int key) {
        Bend b = bends.get(key);
        return b == null ? 0f : b.sq;
    }

    /** Step the springs and the petals. Touch points are made map-local by subtracting mapX/mapY. */
    void react(float dt, float mapX, float mapY) {
        // At level 0 or below, all springs, petals and cell memory are wiped, so plants snap
        // straight and nothing shimmers on.
        int fx = Juice.level(Juice.Fx.PLANTS);
        if (fx <= 0) {
            bends.clear();
            pn = 0;
            lastCell.clear();
            return;
        }
        // Frame time is capped at 0.05 s, so a stall cannot fling the springs or petals.
        float d = Math.min(dt, 0.05f);
        // Sway is bounded to a fixed time quantum so long frames stay stable.
        float step = 1f / 60f;
        for (IntMap.Entries<Bend> it = bends.entries(); it.hasNext();) {
            Bend b = it.next().value;
            // Targets are rebuilt from this frame's touches only. A plant nobody touches now
            // springs back toward zero.
            b.tgt = 0f;
            b.tsq = 0f;
            b.touched = false;
        }
        for (int t = 0; t < tn; t++) {
            float wx = tx[t] - mapX;
            float wy = ty[t] - mapY;
            int minx = MathUtils.floor(wx / TILE);
            int miny = MathUtils.floor(wy / TILE);
            for (int cy = miny - 1; cy <= miny + 1; cy++) {
                for (int cx = minx - 1; cx <= minx + 1; cx++) {
                    // Each touch checks the 3x3 cells around the one it falls in.
                    if (cx < 0 || cy < 0 || cx >= w || cy >= h) continue;
                    int key = cy * w + cx;
                    if (!reactive.get(key)) continue;
                    // Offset from the plant's base point; vertical distance counts more.
                    float dx = cx * TILE + TILE / 2f - wx;
                    float dy = (cy * TILE + 10f - wy) * 1.3f;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist >= REACH) continue;
                    float t2 = 1f - dist / REACH;
                    Bend b = bends.get(key);
                    if (b == null) bends.put(key, b = new Bend());
                    b.touched = true;
                    // If the touch is almost straight over the base, within BACK pixels, the
                    // body's facing picks the side. Otherwise the plant leans away from the touch.
                    // In the example sign = +1 and depth = min(1, 6/12 + 0.35) = 0.85, which adds
                    // about 0.74 to tgt and sets tsq to about 0.049.
                    float sign = Math.abs(dx) > BACK ? Math.signum(dx) : tdir[t];
                    float depth = Math.min(1f, Math.abs(dx) / (TILE / 2f) + 0.35f);
                    b.tgt += sign * depth * t2 * 5f * FORCE;
                    // Several touches add up their lean but share only the strongest squash.
                    b.tsq = Math.max(b.tsq, 0.28f * t2 * Math.min(1.3f, FORCE));
                }
            }
            // Petals start only when a known touch id moves into a different flower cell at effect
            // level 2 or higher. The first sighting of an id, or standing still, sheds nothing.
            int cell = minx >= 0 && miny >= 0 && minx < w && miny < h ? w * miny + minx : -1;
            int prev = lastCell.get(tid[t], Integer.MIN_VALUE);
            if (cell != prev) {
                lastCell.put(tid[t], cell);
                if (fx >= 2 && prev != Integer.MIN_VALUE && cell >= 0 && flower.get(cell)) {
                    spawnPetals(minx, miny, tdir[t], petalColor.get(cell, 0xF0F0F0FF));
                }
            }
        }
        if (lastCell.size > 1024) {
            // After a clear, every id counts as first seen again, so no petals spawn on that
            // frame.
            lastCell.clear(); // keep the map bounded; start fresh.
        }
        // Splits the frame into equal substeps of at most 1/60 s. For example, d = 0.03 gives 2
        // substeps of 0.015.
        int stepCount = Math.max(1, MathUtils.ceil(d / step));
        float localStep = d / stepCount;
        for (IntMap.Entries<Bend> it = bends.entries(); it.hasNext();) {
            Bend b = it.next().value;
            // Summed targets are clamped to ±3.5 pixels. Touched springs are stiffer and more
            // damped, so they follow the body quickly, while released ones wobble back more
            // loosely.
            float tgt = Math.max(-3.5f, Math.min(3.5f, b.tgt));
            float k = b.touched ? 260f : 85.5f;
            float damp = b.touched ? 28f : 6.2999997f;
            float kq = b.touched ? 260f : 135f;
            float qd = b.touched ? 28f : 13.5f;
            for (int s = 0; s < stepCount; s++) {
                b.v += ((tgt - b.off) * k - b.v * damp) * localStep;
                b.off += b.v * localStep;
                b.sv += ((b.tsq - b.sq) * kq - b.sv * qd) * localStep;
                // Squash is held within -0.08..0.4, which leaves a little room to rebound below
                // rest.
                b.sq = Math.max(-0.08f, Math.min(0.4f, b.sq + b.sv * localStep));
            }
            // Settled and untouched: free the entry.
            if (!b.touched && Math.abs(b.off) < 0.05f && Math.abs(b.v) < 0.05f && Math.abs(b.sq) < 0.005f && Math.abs(b.sv) < 0.05f) {
                it.remove();
            }
        }
        // Loops backward because removePetal moves the last petal into the freed slot. That petal
        // has already been stepped this frame, so skipping it is correct.
        for (int p = pn - 1; p >= 0; p--) {
            if ((pt[p] += d) > plife[p]) {
                removePetal(p);
                continue;
            }
            // Gravity of 34 per second squared, with the fall speed limited to 14. Horizontal
            // speed is pulled toward ten times the wind sampled at the petal, and a phase-shifted
            // sine adds flutter.
            pvy[p] = Math.max(-14f, pvy[p] - 34f * d);
            pvx[p] += (VegetationRenderer.windAt(px[p], py[p]) * 10f - pvx[p] * 0.8f) * d;
            px[p] += pvx[p] * d + MathUtils.sin(pt[p] * 9f + pph[p]) * 0.25f;
            py[p] += pvy[p] * d;
        }
    }

    private void spawnPetals(int cx, int cy, int dir, int color) {
        // Two or three petals per trigger, cut short once the pool holds MAX_PETALS. They start
        // inside the cell in map-local pixels, rise at 28..50 and drift toward the facing.
        int count = 2 + (MathUtils.randomBoolean() ? 1 : 0);
        for (int i = 0; i < count && pn < MAX_PETALS; i++) {
            px[pn] = cx * TILE + 6f + MathUtils.random(12f);
            py[pn] = cy * TILE + 8f + MathUtils.random(8f);
            pvx[pn] = dir * 8f + (MathUtils.random() - 0.5f) * 26f;
            pvy[pn] = 28f + MathUtils.random(22f);
            pt[pn] = 0f;
            plife[pn] = 1.1f + MathUtils.random(0.5f);
            pph[pn] = MathUtils.random(6f);
            pcol[pn] = color;
            pn++;
        }
    }

    private int pn;
    private final float[] px = new float[MAX_PETALS];
    private final float[] py = new float[MAX_PETALS];
    private final float[] pvx = new float[MAX_PETALS];
    private final float[] pvy = new float[MAX_PETALS];
    private final float[] pt = new float[MAX_PETALS];
    private final float[] plife = new float[MAX_PETALS];
    private final float[] pph = new float[MAX_PETALS];
    private final int[] pcol = new int[MAX_PETALS];
    private final Color tmp = new Color();

    /**
     * Unordered swap-with-last removal; the order of petals in the arrays carries no meaning.
     */
    private void removePetal(int i) {
        pn--;
        px[i] = px[pn];
        py[i] = py[pn];
        pvx[i] = pvx[pn];
        pvy[i] = pvy[pn];
        pt[i] = pt[pn];
        plife[i] = plife[pn];
        pph[i] = pph[pn];
        pcol[i] = pcol[pn];
    }

    /** Petals as tumbling one- or two-pixel specks. */
    void drawPetals(Batch batch, float cameraX, float cameraY) {
        if (pn == 0) return;
        // The 1x1 white texture is created on first use and tinted per petal, and dispose frees
        // it.
        if (white == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            white = new Texture(pm);
            pm.dispose();
        }
        float packed = batch.getPackedColor();
        for (int i = 0; i < pn; i++) {
            float age = pt[i];
            float life = plife[i];
            // Alpha stays full for the first 60% of life and then falls linearly to zero. For
            // example, with life 1.5 and age 1.2, a = 0.3 / 0.6 = 0.5, giving alpha 0.5.
            float a = Math.max(0f, (age - 0.6f * life) / (life * 0.4f));
            Color.rgba8888ToColor(tmp, pcol[i]);
            tmp.a = Math.max(0f, Math.min(1f, 1f - a));
            batch.setColor(tmp);
            // Uses the same sine phase as the flutter, so a speck is two pixels wide while the
            // sine is positive and one pixel otherwise.
            float wide = MathUtils.sin(pt[i] * 9f + pph[i]) > 0f ? 2f : 1f;
            // Petal positions are map-local, so the camera offset is added and the result rounded
            // to whole pixels.
            batch.draw(white, Math.round(px[i] + cameraX), Math.round(py[i] + cameraY), wide, 1f);
        }
        // Restores the batch tint that was in place before the petals were drawn.
        batch.setPackedColor(packed);
    }

    /**
     * Releases the texture and empties springs and petals, and the instance stays usable since
     * drawPetals recreates the texture on demand.
     */
    void dispose() {
        if (white != null) {
            white.dispose();
            white = null;
        }
        bends.clear();
        pn = 0;
    }
}
