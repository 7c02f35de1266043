package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapGroupLayer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapLayers;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import com.renrarel.client.effects.Juice;

import java.util.IdentityHashMap;

/**
 * Els <b>objectes de la capa "objetos"</b> del mapa de mosaic (objectes amb
 * tile). Es recorren <b>una vegada</b> per mapa i es desen en arrays
 * paral·lels.
 * <p>
 * Els objectes es reparteixen en <b>caselles espacials de 16×16 tiles</b>:
 * {@link #query} només mira les caselles que toquen el rectangle demanat.
 */
public final class FreeObjects {

    /** <b>Nom de la capa</b> d'objectes al mapa. */
    public static final String LAYER = "objetos";

    private static final int TILE = 24;
    /** Cada casella de 16×16 tiles. */
    private static final int CHUNK = 16;
    private static final int CHUNK_PX = TILE * CHUNK;
    // Amplitud del vent per a arbres i arbustos.
    private static final float TREE_AMP = 1.5f, BUSH_AMP = 1.8f;
    private static final float FADE_ALPHA = 0.45f;

    /**
     * Keyed by instance, not by equals, so a map loaded again gets its own entry until forget is
     * called.
     */
    private static final IdentityHashMap<TiledMap, FreeObjects> CACHE = new IdentityHashMap<>();
    /**
     * Shared by every map with no usable objects and by a null map. Its arrays are all empty.
     */
    private static final FreeObjects EMPTY = new FreeObjects(0);

    // ---- dades, paral·leles -------------------------------------------------

    public final int n;

    public final float[] x, y, w, h;  // rectangle del dibuix (px del mapa)
    public final float[] pe;          // desplaçament «pe» editat al mapa
    final boolean[] flipX, flipY;     // volteig del dibuix
    final boolean[] fade;             // s'esvaeix en entrar el jugador
    final TextureRegion[] region;
    final TiledMapTile[] tile;
    final TileKind[] kind;

    private final IntMap<IntArray> chunks = new IntMap<IntArray>();

    /**
     * One scratch buffer per instance, so draw and drawStill must not run at the same time on the
     * same object set.
     */
    private final float[] v = new float[20];   // vèrtexs reutilitzats
    /**
     * Per-object opacity that lasts across frames, which is why the object set of a map is cached
     * and shared.
     */
    private final float[] alpha;               // opacitat per objecte (es transiciona suaument)
    public final Object[] user;                // per a les dades que posi el cridador ([i])

    private FreeObjects(int capacity) {
        n = capacity;
        x = new float[capacity];
        y = new float[capacity];
        w = new float[capacity];
        h = new float[capacity];
        pe = new float[capacity];
        flipX = new boolean[capacity];
        flipY = new boolean[capacity];
        fade = new boolean[capacity];
        region = new TextureRegion[capacity];
        tile = new TiledMapTile[capacity];
        kind = new TileKind[capacity];
        alpha = new float[capacity];
        user = new Object[capacity];
    }

    // ---- façana --------------------------------------------------------------

    /** Els objectes d'un mapa: recorregut de l'arbre TMX només la primera vegada. */
    public static synchronized FreeObjects of(TiledMap map) {
        if (map == null) return EMPTY;
        FreeObjects found = CACHE.get(map);
        if (found == null) { found = load(map); CACHE.put(map, found); }
        return found;
    }

    /** <b>Descarta</b> la memòria d'un mapa. */
    public static synchronized void forget(TiledMap map) {
        CACHE.remove(map);
    }

    /** True si el nivell no té objectes. */
    public boolean isEmpty() { return n == 0; }

    // ---- construcció (un únic recorregut de {@code MapObjects}) -----------------

    private static MapLayer find(MapLayers layers) {
        for (int i = 0; i < layers.getCount(); i++) {
            MapLayer l = layers.get(i);
            // A layer with this name but no objects is skipped, so a later or nested one can still
            // match. The search is depth-first through groups.
            if (LAYER.equals(l.getName()) && l.getObjects().getCount() > 0) return l;
            if (l instanceof MapGroupLayer) {
                MapLayer inner = find(((MapGroupLayer) l).getLayers());
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private static FreeObjects load(TiledMap map) {
        MapLayer layer = find(map.getLayers());
        if (layer == null) return EMPTY;
        MapObjects objs = layer.getObjects();
        // Compta primer: els arrays són de mida fixa.
        int n = 0;
        // This filter must match the second loop exactly, so that i ends at n and never overruns
        // the arrays.
        for (int o = 0; o < objs.getCount(); o++) {
            MapObject mo = objs.get(o);
            if (mo instanceof TiledMapTileMapObject && ((TiledMapTileMapObject) mo).getTile() != null) n++;
        }
        if (n == 0) return EMPTY;

        TileKind[] classified = WorldTiles.byGid(map);
        FreeObjects out = new FreeObjects(n);
        int i = 0;
        for (int o = 0; o < objs.getCount(); o++) {
            MapObject mo = objs.get(o);
            if (!(mo instanceof TiledMapTileMapObject)) continue;
            TiledMapTileMapObject t = (TiledMapTileMapObject) mo;
            if (t.getTile() == null) continue;
            TiledMapTile tile = t.getTile();
            TextureRegion reg = tile.getTextureRegion();
            // A scale of zero is treated as unscaled. Math.abs below keeps sizes positive for
            // mirrored scales. Example: a 24×48 region with sx=-2 gets w=48.
            float sx = t.getScaleX() == 0 ? 1 : t.getScaleX();
            float sy = t.getScaleY() == 0 ? 1 : t.getScaleY();

            out.tile[i] = tile;
            out.region[i] = reg;
            out.x[i] = t.getX();
            out.y[i] = t.getY();
            out.w[i] = reg.getRegionWidth() * Math.abs(sx);
            out.h[i] = reg.getRegionHeight() * Math.abs(sy);
            out.flipX[i] = t.isFlipHorizontally();
            out.flipY[i] = t.isFlipVertically();
            out.pe[i] = num(mo.getProperties().get("pe"), 0f);

            // El <code>kind</code> editat mana per damunt del mosaic; els objectes
            // sense propietat hereten la categoria del tile.
            Object k = mo.getProperties().get("kind");
            TileKind kind = TileKind.parse(k);
            int gid = tile.getId();
            // An out-of-range or negative tile id gives a null kind instead of an exception.
            if (kind == null) kind = (gid >= 0 && gid < classified.length) ? classified[gid] : null;
            out.kind[i] = kind;

            // "fade" decideix si s'esvaeix en entrar-hi. Si no està editat, només
            // ho fan les peces altes.
            Object f = mo.getProperties().get("fade");
            // By default an object fades only when it is taller than 36 px (1.5 tiles).
            out.fade[i] = f != null ? "true".equalsIgnoreCase(String.valueOf(f)) : (out.h[i] > 1.5f * TILE);
            out.alpha[i] = 1f;

            // Buckets are keyed by the object's origin only, and the cast truncates toward zero,
            // so negative coordinates fall into chunk 0. Example: x=-10 gives cx=0, x=400 gives
            // cx=1.
            int cx = (int) (out.x[i] / CHUNK_PX);
            int cy = (int) (out.y[i] / CHUNK_PX);
            IntArray bucket = out.chunks.get(chunkKey(cx, cy));
            if (bucket == null) { bucket = new IntArray(16); out.chunks.put(chunkKey(cx, cy), bucket); }
            bucket.add(i);
            i++;
        }
        return out;
    }

    private static float num(Object o, float def) {
        if (o == null) return def;
        if (o instanceof Number) return ((Number) o).floatValue();
        // Accepts a number or numeric text. Anything else falls back to def.
        try { return Float.parseFloat(o.toString().trim()); } catch (NumberFormatException e) { return def; }
    }

    // ---- accés -----------------------------------------------------------------

    /** La línia de terra de l'objecte. */
    public float base(int n) {
        // With pe=0 the ground line is the bottom edge of the drawing.
        return y[n] + pe[n];
    }

    /** Omple {@code out} amb els índexs dels objectes que toquen el rectangle
     *  (en px del mapa). */
    public void query(float x0, float y0, float w, float h, IntArray out) {
        out.clear();
        if (n == 0) return;
        float x1 = x0 + w, y1 = y0 + h;
        // Starts one chunk before x0, because an object filed in the previous chunk can reach into
        // the rectangle. This only covers objects up to CHUNK_PX (384 px) wide or tall. Example:
        // x0=500 gives cx0=floor(116/384)=0.
        int cx0 = (int) Math.floor((x0 - CHUNK_PX) / CHUNK_PX);
        int cx1 = (int) Math.floor(x1 / CHUNK_PX);
        int cy0 = (int) Math.floor((y0 - CHUNK_PX) / CHUNK_PX);
        int cy1 = (int) Math.floor(y1 / CHUNK_PX);
        // The clamp to 0 matches load, which never files an object under a negative chunk.
        for (int cy = Math.max(0, cy0); cy <= cy1; cy++) {
            for (int cx = Math.max(0, cx0); cx <= cx1; cx++) {
                IntArray bucket = chunks.get(chunkKey(cx, cy));
                if (bucket == null) continue;
                for (int k = 0; k < bucket.size; k++) {
                    int i = bucket.items[k];
                    // The tests are strict, so an object that only touches an edge of the
                    // rectangle still counts.
                    if (x[i] + this.w[i] < x0 || x[i] > x1) continue;
                    if (y[i] + this.h[i] < y0 || y[i] > y1) continue;
                    out.add(i);
                }
            }
        }
    }

    /** Comoditat: pregunta pel rectangle d'un {@link Rectangle}. */
    public void query(Rectangle area, IntArray out) {
        query(area.x, area.y, area.width, area.height, out);
    }

    // ---- dibuix ------------------------------------------------------------------

    /** Dibuixa l'objecte {@code n}, esvaint la peça si el jugador hi és pel darrere. */
    public void draw(Batch batch, int n, float tx, float ty, float plx, float ply, float dt) {
        // L'esvaïment és un objectiu binari cap al qual l'opacitat es transiciona
        // en uns pocs frames.
        float target = 1f;
        // Només s'esvaeix si el jugador és dins del rectangle, per sobre de la base
        // i amb un petit marge a les vores.
        if (fade[n]) {
            float px = plx - tx, py = ply - ty;
            if (px > x[n] + 2 && px < x[n] + w[n] - 2
                    && py > base(n) + 2 && py < y[n] + h[n] - 4) target = FADE_ALPHA;
        }
        float a = alpha[n];
        if (a != target) {
            // Eases toward the target. At dt=1/60 it moves 10% of the gap per frame, and with dt
            // of 1/6 s or more it jumps straight there.
            a += (target - a) * Math.min(1f, 6.0f * dt);
            // Snaps when close, so settled objects skip the update.
            if (Math.abs(a - target) < 0.01f) a = target;
            alpha[n] = a;
        }

        float prev = batch.getPackedColor();
        Color bc = batch.getColor();
        // Multiplies only the batch alpha. The fade lives in the vertex colour and never changes
        // the batch's own colour.
        float packed = Color.toFloatBits(bc.r, bc.g, bc.b, bc.a * a);

        TextureRegion tr = region[n];
        float x0 = x[n] + tx, y0 = y[n] + ty, x1 = x0 + w[n], y1 = y0 + h[n];

        // Deriva del vent: només arbres i arbustos, i només si el vent està
        // activat; la part superior es desplaça respecte dels peus.
        float sway = 0f;
        TileKind ck = kind[n];
        if ((ck == TileKind.TREE || ck == TileKind.BUSH) && Juice.on(Juice.Fx.WIND)) {
            sway = VegetationRenderer.windAt(x0 + w[n] / 2f, y1)
                    * (ck == TileKind.TREE ? TREE_AMP : BUSH_AMP)
                    * Math.max(1f, h[n] / TILE * 0.7f);
        }

        float u = tr.getU(), u2 = tr.getU2(), vv = tr.getV(), v2 = tr.getV2();
        if (flipX[n]) { float t = u; u = u2; u2 = t; }
        // Region V grows downward, so an unflipped sprite must give its bottom vertices V2.
        if (!flipY[n]) { float t = vv; vv = v2; v2 = t; }

        // There are 4 vertices of x, y, colour, u, v (20 floats): bottom-left, top-left,
        // top-right, bottom-right. Only the top pair gets sway, so the feet stay put.
        v[0] = x0; v[1] = y0;       v[2] = packed; v[3] = u;  v[4] = vv;
        v[5] = x0 + sway; v[6] = y1; v[7] = packed; v[8] = u; v[9] = v2;
        v[10] = x1 + sway; v[11] = y1; v[12] = packed; v[13] = u2; v[14] = v2;
        v[15] = x1; v[16] = y0;     v[17] = packed; v[18] = u2; v[19] = vv;
        batch.draw(tr.getTexture(), v, 0, 20);
        batch.setPackedColor(prev);
    }

    /** Dibuixa l'objecte sense esvaïment, deriva ni desplaçament, amb el color
     *  actual del lot. */
    public void drawStill(Batch batch, int n) {
        TextureRegion tr = region[n];
        float prev = batch.getPackedColor();
        float u = tr.getU(), u2 = tr.getU2(), vv = tr.getV(), v2 = tr.getV2();
        if (flipX[n]) { float t = u; u = u2; u2 = t; }
        if (!flipY[n]) { float t = vv; vv = v2; v2 = t; }
        float x0 = x[n], y0 = y[n], x1 = x0 + w[n], y1 = y0 + h[n];
        // Uses the batch's current packed colour and map coordinates with no tx/ty offset.
        v[0] = x0; v[1] = y0;  v[2] = prev; v[3] = u;  v[4] = vv;
        v[5] = x0; v[6] = y1;  v[7] = prev; v[8] = u;  v[9] = v2;
        v[10] = x1; v[11] = y1; v[12] = prev; v[13] = u2; v[14] = v2;
        v[15] = x1; v[16] = y0; v[17] = prev; v[18] = u2; v[19] = vv;
        batch.draw(tr.getTexture(), v, 0, 20);
    }

    /** Projecta ombra? */
    public boolean casts(int n) {
        TileKind k = kind[n];
        if (k == TileKind.FLOWER || k == TileKind.GRASS || k == TileKind.WATER
                || k == TileKind.ICE || k == TileKind.SAND || k == TileKind.DIRT
                || k == TileKind.SNOW) return false;
        // Ground-cover kinds never cast a shadow. Any other kind casts one only when it is at
        // least 12 px tall.
        return h[n] >= 12;
    }

    public TextureRegion region(int n) { return region[n]; }
    public TiledMapTile tile(int n) { return tile[n]; }
    public TileKind kind(int n) { return kind[n]; }
    public boolean flipX(int n) { return flipX[n]; }
    public boolean flipY(int n) { return flipY[n]; }

    // La clau de casella: cx * 65536 + cy.
    private static int chunkKey(int cx, int cy) {
        // The key is unique while cy stays in 0..65535. Example: cx=2, cy=3 gives 131075.
        return cx * (1 << 16) + cy;
    }
}
