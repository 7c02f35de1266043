package com.renrarel.client.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Profundidade da água em duas camadas, por blocos de tiles: (1) o interior
 * da água escurece conforme a distância até a borda; (2) espuma animada junto
 * às bordas.
 *
 * <p>Mecânica: distância chanfrada 3-4 (horizontal/vertical 3, diagonal 4) de
 * cada pixel d'água até o pixel sólido mais próximo, sobre máscaras por pixel
 * tiradas da arte dos tiles; o resultado é assado em Pixmaps e enviado a
 * texturas por bloco, guardadas num cache LRU.
 */
final class WaterDepth {
    /** Tamanho do bloco de geração, em tiles. */
    private static final int CHUNK = 16;
    /**
     * Tile side in px. Layers with any other tile size are left out, because masks and the build
     * region assume 24×24 tiles.
     */
    private static final int TILE = 24;
    private static final int CHUNK_PX = CHUNK * TILE;
    /** Margem, em tiles, lida em volta de cada bloco. */
    private static final int MARGIN = 4;
    /** Lado da região do bloco com as margens, em px. */
    private static final int REG = (CHUNK + MARGIN + 4) * TILE;
    /**
     * CLEAR (transparent pixel) leaves whatever a lower layer put there. SOLID and WATER overwrite
     * it.
     */
    private static final byte CLEAR = 0, SOLID = 1, WATER = 2;
    /** Distância máxima da borda (em partes da distância chanfrada) que ainda leva espuma. */
    private static final int FOAM_MAX = 6;
    /** Textura de profundidade: meia resolução do bloco (texel de 2px). */
    private static final int DEEP_TEX = 192, DEEP_TEXEL = CHUNK_PX / DEEP_TEX;
    private static final float DEEP_ALPHA = 0.30f;
    /** Rampa em px de distância da borda: começa a 1 tile e se completa em mais 3. */
    private static final float DEEP_FROM = 24f, DEEP_SPAN = 72f;
    /** Máximo de blocos no cache LRU de texturas. */
    private static final int CACHE = 24;
    /**
     * Access-ordered map (third argument true), so the eldest entry is the least recently used
     * chunk. An evicted chunk has its textures disposed here. Chunks with nothing to draw are
     * stored as null and still count toward CACHE.
     */
    private final Map<Integer, Texture[]> chunks = new LinkedHashMap<Integer, Texture[]>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Texture[]> e) {
            if (size() <= CACHE) return false;
            dispose(e.getValue());
            return true;
        }
    };

    private final int w, h;
    private final Array<TiledMapTileLayer> layers;
    private final TiledMapTileLayer ground;
    /**
     * Tiles within MARGIN + 1 tiles of ground water. Only these get masks, and a chunk with none
     * of them is never built.
     */
    private final BitSet near;
    private final TileKind[] kinds;
    /** id do tile → máscara por pixel (CLEAR, SOLID ou WATER). */
    private final IntMap<byte[]> masks = new IntMap<>();

    private ShaderProgram foamShader;
    private boolean shaderFailed;
    private float time;

    /** Buffers do build, alocados uma vez e zerados a cada bloco. */
    private boolean[] water, deepOk;
    private int[] dist;
    private Pixmap deepPm, foamPm;

    private WaterDepth(int w, int h, Array<TiledMapTileLayer> layers, TiledMapTileLayer ground,
                       BitSet near, TileKind[] kinds) {
        this.w = w;
        this.h = h;
        this.layers = layers;
        this.ground = ground;
        this.near = near;
        this.kinds = kinds;
    }

    /**
     * Ids outside kinds give null, which never equals any TileKind.
     */
    private TileKind kind(TiledMapTile t) {
        int id = t.getId();
        return (id >= 0 && id < kinds.length) ? kinds[id] : null;
    }

    /** Prepara a geometria e as máscaras; null sem ground ou sem água no ground. */
    static WaterDepth create(TiledMap map, TileKind[] kinds, SunShadows sh, TilesetPixels tp) {
        if (sh == null || sh.ground == null) return null;
        int w = sh.width(), h = sh.height();
        Array<TiledMapTileLayer> layers = new Array<>();
        for (MapLayer l : map.getLayers()) {
            if (!(l instanceof TiledMapTileLayer)) continue;
            TiledMapTileLayer tl = (TiledMapTileLayer) l;
            if (sh.isHook(tl)) break; // camadas a partir do gancho ficam de fora
            if (!tl.isVisible() || "detalhes".equals(tl.getName())) continue;
            if (tl.getTileWidth() != TILE || tl.getTileHeight() != TILE) continue;
            layers.add(tl);
        }
        TiledMapTileLayer ground = sh.ground;
        // A água do ground decide onde há profundidade; sem ela, não há o que desenhar.
        BitSet water = new BitSet(w * h);
        // Bits are indexed as y * w + x, the same layout used for near.
        for (int y = 0; y < ground.getHeight(); y++)
            for (int x = 0; x < ground.getWidth(); x++) {
                TiledMapTileLayer.Cell c = ground.getCell(x, y);
                TiledMapTile t = c != null ? c.getTile() : null;
                int id = t != null ? t.getId() : -1;
                if (id >= 0 && id < kinds.length && kinds[id] == TileKind.WATER)
                    water.set(y * w + x);
            }
        if (water.isEmpty()) return null;
        // Vizinhança da água (até 5 tiles): só nela se montam máscaras e blocos.
        BitSet grow = new BitSet(w * h);
        // Grows each water tile by MARGIN + 1 = 5 tiles on every side, clamped to the map.
        for (int c = water.nextSetBit(0); c >= 0; c = water.nextSetBit(c + 1)) {
            int cx = c % w, cy = c / w;
            for (int y = Math.max(0, cy - MARGIN - 1); y <= Math.min(h - 1, cy + MARGIN + 1); y++)
                for (int x = Math.max(0, cx - MARGIN - 1); x <= Math.min(w - 1, cx + MARGIN + 1); x++)
                    grow.set(y * w + x);
        }
        WaterDepth wd = new WaterDepth(w, h, layers, ground, grow, kinds);
        wd.buildMasks(tp);
        return wd;
    }

    /** Monta a máscara por pixel de cada tile usado perto da água. */
    private void buildMasks(TilesetPixels tp) {
        for (TiledMapTileLayer layer : layers)
            for (int cy = 0; cy < layer.getHeight(); cy++)
                for (int cx = 0; cx < layer.getWidth(); cx++) {
                    if (!near.get(cy * w + cx)) continue;
                    TiledMapTileLayer.Cell cl = layer.getCell(cx, cy);
                    TiledMapTile t = cl != null ? cl.getTile() : null;
                    // Masks are keyed by tile id, so each tile's art is sampled once, however
                    // often it repeats.
                    if (t == null || masks.containsKey(t.getId())) continue;
                    byte[] mask = new byte[TILE * TILE];
                    TextureRegion tr = t.getTextureRegion();
                    // A region that isn't TILE×TILE keeps an all-CLEAR mask and has no effect on
                    // the build.
                    if (tr != null && tr.getRegionWidth() == TILE && tr.getRegionHeight() == TILE) {
                        Pixmap pm = tp.of(tr.getTexture());
                        boolean tileWater = kind(t) == TileKind.WATER;
                        for (int py = 0; py < TILE; py++)
                            for (int px = 0; px < TILE; px++) {
                                int p = pm.getPixel(tr.getRegionX() + px, tr.getRegionY() + py);
                                // Pixmap.getPixel returns RGBA8888 with alpha in the low byte.
                                // Fully transparent pixels stay CLEAR.
                                if ((p & 0xFF) == 0) continue;
                                int r = (p >>> 24) & 0xFF, g = (p >>> 16) & 0xFF, b = (p >>> 8) & 0xFF;
                                // Em tile de água, só o pixel bem azul (B acima de R e de G)
                                // conta como água; o resto é sólido.
                                mask[py * TILE + px] = !tileWater ? SOLID
                                        : b > r + 40 && b > g + 15 ? WATER : SOLID;
                            }
                    }
                    masks.put(t.getId(), mask);
                }
    }

    /** Desenha toda a profundidade visível. Cache LRU: no máximo um build por frame. */
    void draw(Batch batch, Rectangle view) {
        // Clamping the delta keeps the foam phase from jumping after a stall.
        time += Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
        // View is in px. Chunk indices are clamped to the map: with w = 100, the last column chunk
        // is 99 / 16 = 6.
        int cx0 = Math.max(0, (int) Math.floor(view.x / CHUNK_PX));
        int cx1 = Math.min((w - 1) / CHUNK, (int) Math.floor((view.x + view.width) / CHUNK_PX));
        int cy0 = Math.max(0, (int) Math.floor(view.y / CHUNK_PX));
        int cy1 = Math.min((h - 1) / CHUNK, (int) Math.floor((view.y + view.height) / CHUNK_PX));
        float backup = batch.getPackedColor();
        // White, so neither texture gets tinted by the caller's color.
        batch.setColor(1f, 1f, 1f, 1f);
        int ok = 0;
        boolean built = false;
        for (int cy = cy0; cy <= cy1; cy++)
            for (int cx = cx0; cx <= cx1; cx++) {
                // Key packs cy above cx, which assumes cx stays below 65536.
                int key = (cy << 16) | cx;
                Texture[] t = chunks.get(key);
                // A stored null means "built, nothing to draw". containsKey tells it apart from
                // "never built", so empty chunks aren't rebuilt.
                if (t == null && !chunks.containsKey(key)) {
                    // After one build this frame, other missing chunks wait for later frames.
                    if (built && !chunks.isEmpty()) continue; // um build por frame
                    batch.flush();
                    chunks.put(key, t = build(cx, cy));
                    built = true;
                }
                if (t != null) {
                    // ok counts visible chunks that have textures. With none, the foam pass is
                    // skipped.
                    ok++;
                    if (t[0] != null) batch.draw(t[0], cx * CHUNK_PX, cy * CHUNK_PX, CHUNK_PX, CHUNK_PX);
                }
            }
        // Espuma: máscara alfa animada no shader; a fase depende do tempo e da
        // posição do bloco, para a costa não pulsar toda de uma vez.
        ShaderProgram fs = foamShader();
        if (fs != null && ok > 0) {
            ShaderProgram before = batch.getShader();
            batch.setShader(fs);
            for (int cy = cy0; cy <= cy1; cy++)
                for (int cx = cx0; cx <= cx1; cx++) {
                    Texture[] t = chunks.get((cy << 16) | cx);
                    if (t == null || t[1] == null) continue;
                    // u_phase changes per chunk, so each chunk must be flushed on its own.
                    // Otherwise batched draws would all share the last value.
                    batch.flush();
                    // Example: chunk (1, 0) at time 0 gives 0 - 384 × 0.045 = -17.28.
                    double phase = time * 1.6 - (cx * CHUNK_PX) * 0.045 + cy * CHUNK_PX * 0.030;
                    // Wraps the phase into [0, 2π), so mediump floats keep their precision as time
                    // grows.
                    fs.setUniformf("u_phase", (float) (phase - 2 * Math.PI * Math.floor(phase / (2 * Math.PI))));
                    batch.draw(t[1], cx * CHUNK_PX, cy * CHUNK_PX, CHUNK_PX, CHUNK_PX);
                }
            batch.flush();
            batch.setShader(before);
        }
        batch.setPackedColor(backup);
    }

    /** Shader da espuma, compilado na 1ª vez (null se a GPU recusar). */
    private ShaderProgram foamShader() {
        // shaderFailed stops a rejected shader from being recompiled every frame.
        if (foamShader == null && !shaderFailed) {
            foamShader = new ShaderProgram(
                    "attribute vec4 a_position;\n" +
                            "attribute vec4 a_color;\n" +
                            "attribute vec2 a_texCoord0;\n" +
                            "uniform mat4 u_projTrans;\n" +
                            "varying vec4 v_color;\n" +
                            "varying vec2 v_tex;\n" +
                            "void main(){ v_color = a_color; " +
                            "v_color.a = v_color.a * (255.0/254.0); " +
                            "v_tex = a_texCoord0; gl_Position = u_projTrans * a_position; }\n",
                    "#ifdef GL_ES\nprecision mediump float;\n#endif\n" +
                            "varying vec4 v_color;\n" +
                            "varying vec2 v_tex;\n" +
                            "uniform sampler2D u_texture;\n" +
                            "uniform float u_phase;\n" +
                            "void main(){ float m = texture2D(u_texture, v_tex).a;\n" +
                            "  float a = m * 0.42 * (0.55 + 0.45 * sin(u_phase" +
                            " - v_tex.x * 17.28 + (1.0 - v_tex.y) * 11.52));\n" +
                            "  gl_FragColor = vec4(0.882, 0.949, 1.0, a * v_color.a); }\n");
            if (!foamShader.isCompiled()) {
                System.err.println("[MUNDO] Espuma da água desligada: " + foamShader.getLog());
                foamShader.dispose();
                foamShader = null;
                shaderFailed = true;
            }
        }
        return foamShader;
    }

    /** Monta e assa um bloco; null = nada a desenhar. */
    private Texture[] build(int cx, int cy) {
        // The region is REG / TILE = 24 tiles per side: the chunk plus MARGIN tiles around it.
        // Rows run top-down from y1, so region row 0 is map row y1 and the bottom row is cy*CHUNK
        // - MARGIN.
        int x0 = cx * CHUNK - MARGIN;
        int x1 = cx * CHUNK + CHUNK, y1 = cy * CHUNK + CHUNK + MARGIN - 1; // linha do topo da região
        boolean any = false;
        // Only the chunk's own tiles are checked. A chunk with no tile near water is stored as
        // null.
        for (int y = cy * CHUNK; y < cy * CHUNK + CHUNK && !any; y++)
            for (int x = cx * CHUNK; x < x1; x++)
                if (x < w && y < h && near.get(y * w + x)) { any = true; break; }
        if (!any) return null;
        final int S = REG;
        // Buffers are allocated on the first build and reused by every later chunk.
        if (water == null) {
            water = new boolean[S * S];
            dist = new int[S * S];
            deepOk = new boolean[TILE * TILE];
        }
        Arrays.fill(water, false);
        Arrays.fill(deepOk, false);
        // Layers are applied in map order, so an upper layer's non-CLEAR pixels override lower
        // ones.
        for (TiledMapTileLayer layer : layers) {
            boolean gnd = layer == ground;
            for (int ty = 0; ty < TILE; ty++)
                for (int tx = 0; tx < TILE; tx++) {
                    int cellX = x0 + tx, cellY = y1 - ty;
                    if (cellX < 0 || cellY < 0 || cellX >= w || cellY >= h) continue;
                    TiledMapTileLayer.Cell cl = layer.getCell(cellX, cellY);
                    TiledMapTile t = cl != null ? cl.getTile() : null;
                    if (t == null) continue;
                    byte[] mask = masks.get(t.getId());
                    if (mask == null) continue;
                    boolean tileWater = kind(t) == TileKind.WATER;
                    boolean fx = cl.getFlipHorizontally(), fy = cl.getFlipVertically();
                    // Fundo vale onde o ground tem água, até uma camada de cima
                    // pôr ali algo que não é água.
                    if (tileWater && gnd) deepOk[ty * TILE + tx] = true;
                    else if (!tileWater && !gnd) deepOk[ty * TILE + tx] = false;
                    for (int py = 0; py < TILE; py++)
                        for (int px = 0; px < TILE; px++) {
                            // Flipped cells read the mask mirrored. Rotation is not applied.
                            byte m = mask[(fy ? TILE - 1 - py : py) * TILE + (fx ? TILE - 1 - px : px)];
                            if (m != CLEAR) water[(ty * TILE + py) * S + tx * TILE + px] = m == WATER;
                        }
                }
        }
        // Distância chanfrada 3-4 em duas passadas, na região do bloco com as margens.
        for (int i = 0; i < S * S; i++) dist[i] = water[i] ? 1 << 20 : 0;
        // The forward pass looks left and up, the backward pass right and down. Both are needed
        // for every direction. Steps are 3 straight and 4 diagonal, so dist / 3 ≈ px.
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++) {
                int i = y * S + x;
                if (dist[i] == 0) continue;
                int d = dist[i];
                if (x > 0) d = Math.min(d, dist[i - 1] + 3);
                if (y > 0) {
                    d = Math.min(d, dist[i - S] + 3);
                    if (x > 0) d = Math.min(d, dist[i - S - 1] + 4);
                    if (x < S - 1) d = Math.min(d, dist[i - S + 1] + 4);
                }
                dist[i] = d;
            }
        for (int y = S - 1; y >= 0; y--)
            for (int x = S - 1; x >= 0; x--) {
                int i = y * S + x;
                if (dist[i] == 0) continue;
                int d = dist[i];
                if (x < S - 1) d = Math.min(d, dist[i + 1] + 3);
                if (y < S - 1) {
                    d = Math.min(d, dist[i + S] + 3);
                    if (x < S - 1) d = Math.min(d, dist[i + S + 1] + 4);
                    if (x > 0) d = Math.min(d, dist[i + S - 1] + 4);
                }
                dist[i] = d;
            }
        if (deepPm == null) {
            deepPm = new Pixmap(DEEP_TEX, DEEP_TEX, Pixmap.Format.RGBA8888);
            deepPm.setBlending(Pixmap.Blending.None); // substitui RGBA, não mistura
            foamPm = new Pixmap(CHUNK_PX, CHUNK_PX, Pixmap.Format.Alpha);
            foamPm.setBlending(Pixmap.Blending.None);
        }
        ByteBuffer deep = deepPm.getPixels(), foam = foamPm.getPixels();
        for (int i = 0; i < DEEP_TEX * DEEP_TEX * 4; i++) deep.put(i, (byte) 0);
        for (int i = 0; i < CHUNK_PX * CHUNK_PX; i++) foam.put(i, (byte) 0);
        boolean anyFoam = false;
        for (int py = 0; py < CHUNK_PX; py++)
            for (int px = 0; px < CHUNK_PX; px++) {
                // Skips the margin. The margin exists so that solids just past the chunk edge
                // still shorten distances and foam lines up across seams.
                int d = dist[(py + MARGIN * TILE) * S + px + MARGIN * TILE];
                // d > 0 means water. FOAM_MAX 6 covers up to 2 px straight or 1 px diagonal from
                // the edge.
                if (d > 0 && d <= FOAM_MAX) {
                    foam.put(py * CHUNK_PX + px, (byte) 0xFF);
                    anyFoam = true;
                }
            }
        boolean anyDeep = false;
        for (int ty = 0; ty < DEEP_TEX; ty++)
            for (int tx = 0; tx < DEEP_TEX; tx++) {
                // DEEP_TEXEL = 384 / 192 = 2 px per texel.
                int px = tx * DEEP_TEXEL, py = ty * DEEP_TEXEL;
                // Amostra no centro do texel, em coordenadas da região com margem.
                int rx = px + MARGIN * TILE + DEEP_TEXEL / 2, ry = py + MARGIN * TILE + DEEP_TEXEL / 2;
                int i = ry * S + rx;
                // deepOk is indexed by region tile (ry / TILE, rx / TILE).
                if (!water[i] || !deepOk[(ry / TILE) * TILE + rx / TILE]) continue;
                // Example: 60 px from the edge gives (60 - 24) / 72 = 0.5. Smoothstep of that is
                // 0.5, and 0.5 × 0.30 × 255 rounds to alpha 38.
                float lin = (dist[i] / 3f - DEEP_FROM) / DEEP_SPAN;
                if (lin <= 0f) continue;
                lin = Math.min(1f, lin);
                int alpha = Math.round(lin * lin * (3f - 2f * lin) * DEEP_ALPHA * 255f);
                if (alpha <= 0) continue;
                int p = (ty * DEEP_TEX + tx) * 4;
                deep.put(p, (byte) 6).put(p + 1, (byte) 18).put(p + 2, (byte) 58).put(p + 3, (byte) alpha);
                anyDeep = true;
            }
        // A null result is cached too, so the chunk is not rebuilt.
        if (!anyDeep && !anyFoam) return null;
        Texture depTex = null, foamTex = null;
        if (anyDeep) {
            depTex = new Texture(deepPm);
            // Linear filtering smooths the half-resolution tint. Foam uses Nearest to keep its
            // pixel edges.
            depTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        if (anyFoam) {
            foamTex = new Texture(foamPm);
            foamTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        return new Texture[]{depTex, foamTex};
    }

    /**
     * A chunk may hold only one of the two textures. The other slot is null.
     */
    private static void dispose(Texture[] t) {
        if (t == null) return;
        for (Texture x : t)
            if (x != null) x.dispose();
    }

    void dispose() {
        for (Texture[] t : chunks.values()) dispose(t);
        chunks.clear();
        if (deepPm != null) {
            deepPm.dispose();
            deepPm = null;
            foamPm.dispose();
            foamPm = null;
        }
        if (foamShader != null) {
            foamShader.dispose();
            foamShader = null;
        }
    }
}
