/*
 * Builds soft shadow masks for a tiled map and lays them over its tiles. create() scans the
 * visible 24 px tile layers once: it picks the ground layer and the caster layers, then records
 * per-cell caster, structural, indoor and stack data that never changes afterwards. Each frame,
 * prepare() renders the point-light mask and then the sun mask into offscreen framebuffers. Those
 * masks are built from silhouettes projected from caster tiles and free objects, a two-pass
 * variable-radius blur and, for the sun, an indoor erase. draw() then composites both masks,
 * rebuilding a stale one on the spot when allowed. The sun direction and strength live in static
 * fields written by updateSun(), and setOffset() registers sky maps in a per-frame static table
 * that indoorWorld() reads.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.IntArray;
import com.renrarel.client.DeviceMemory;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.WorldTarget;
import com.renrarel.shared.WorldClock;

import java.nio.IntBuffer;
import java.util.BitSet;
import java.util.Locale;

/**
 * Soft sun, moon and point-light shadows cast by the map's solid tiles and
 * free objects.
 */
final class SunShadows {

    /**
     * Only layers whose tiles are exactly this size are scanned, and every cell-to-pixel
     * conversion multiplies or divides by it.
     */
    private static final int TILE = 24; // tile size in px
    /**
     * Caps the per-cell stack byte, so a silhouette is lifted at most three tiles (72 px) above
     * its stack base.
     */
    private static final int MAX_STACK = 3; // tallest counted stack of caster tiles
    /**
     * At sunrise and sunset |sx| reaches this value, so a band 24 px high is thrown about 31 px
     * sideways (24 × 1.3).
     */
    private static final float SIDE = 1.3F; // horizontal shadow reach by day
    /**
     * The G label and the alpha fall linearly to 0 and 1 − FADE at this height; silhouettes() also
     * uses it for its search margin.
     */
    private static final float HMAX = 96F; // caster height (px) at which the silhouette gradient ends
    /**
     * Peak of the day curve in updateSun(); the composite shader multiplies the mask alpha by the
     * result through u_sun.
     */
    private static final float DAY_ALPHA = 0.30F; // noon shadow strength
    /**
     * Peak of the night curve in updateSun(), used in place of DAY_ALPHA between 19h and 5h.
     */
    private static final float NIGHT_ALPHA = 0.08F; // moon shadow strength
    /**
     * Factor applied to the strength whenever WeatherState.state is not 0.
     */
    private static final float CLOUDY = 0.35F; // shadows -65%
    /**
     * A silhouette vertex at height HMAX gets alpha 0.65; at 48 px it gets 0.825.
     */
    private static final float FADE = 0.35F; // silhouette alpha lost at full height
    /**
     * With G label 1 the blur taps reach about ±0.6 texels, so shadow edges stay sharp at the
     * caster base.
     */
    private static final float BLUR_NEAR = 0.60F; // blur radius near the caster base
    /**
     * With G label 0 the taps reach about ±7 texels: four steps of u_px × 7 × 0.25.
     */
    private static final float BLUR_FAR = 7.00F; // blur radius far from the caster
    /**
     * 96 px of padding, so a small camera move stays inside the cached mask.
     */
    private static final int MARGIN = TILE * 4; // padding around the view, px
    /**
     * Cap on |sx| at night, against SIDE by day; the moon's sy is held at 0.35.
     */
    private static final float MOON_SIDE = 0.80F; // night shadows are shorter
    /**
     * Alpha given to the batch colour when drawPoint() draws the point mask, which scales its
     * darkness.
     */
    private static final float POINT_K = 0.85F; // point-light darkness multiplier

    /**
     * 1×1 white texture, created lazily in prepareSun(), that stamps indoor cells during the erase
     * pass.
     */
    private Texture white;
    /**
     * Free objects of the map; may be null, which both object passes check.
     */
    private FreeObjects objs;
    /**
     * Reused output of objs.query(), so the object passes do not allocate per frame.
     */
    private final IntArray objList = new IntArray(128);

    // ground cloud rectangles and variants fed to the composite shader
    private final float[] clRect = new float[16];
    /**
     * Per cloud, the texture variant passed as u_clv: below 0.5 picks u_c0, below 1.5 picks u_c1,
     * otherwise u_c2.
     */
    private final float[] clVar = new float[4];
    /**
     * True when the cached sun mask holds contact silhouettes in red; drawSun returns it, and it
     * is sent as u_contact.
     */
    private boolean cacheContact;

    /**
     * Raw GL blend-equation enums for MAX and ADD, passed to Gdx.gl.glBlendEquation.
     */
    private static final int GL_MAX = 0x8008, GL_FUNC_ADD = 0x8006;
    /**
     * HEAD starts every fragment shader here with the shared varyings and sampler; VERT is the
     * pass-through vertex shader used by toRed, blur and darkA.
     */
    private static final String HEAD = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
            + "varying vec4 v_color;\nvarying vec2 v_tc;\nuniform sampler2D u_texture;\n",
            VERT = "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_tc;\n"
            + "void main() {\n v_color = a_color;\n v_tc = a_texCoord0;\n"
            + " gl_Position = u_projTrans * a_position;\n}\n";
    /**
     * Compiled together by shaders() and disposed together; a non-null composite marks a finished
     * compile.
     */
    private ShaderProgram toRed, blur, composite, lightSil, darkA;
    /**
     * Both are reallocated together when the needed size exceeds the buffer or falls under half of
     * it.
     */
    private FrameBuffer fbo, fbo2; // scene-space shadow mask and blur scratch
    /**
     * Flipped region over just the fw×fh part in use; drawSun compares its texture with fbo's to
     * detect a rebuilt buffer.
     */
    private TextureRegion fboRegion; // region over the mask texture
    /**
     * proj is reset for each offscreen pass; saved holds the caller's projection so it can be
     * restored after the passes.
     */
    private final Matrix4 proj = new Matrix4(), saved = new Matrix4();
    /**
     * Filled before a rebuild inside draw, so the caller's viewport can be put back afterwards.
     */
    private final IntBuffer viewport = BufferUtils.newIntBuffer(16); // reused glGetIntegerv out-param
    // scratch rectangle for the contact pass
    private final Rectangle area = new Rectangle();

    // under memory pressure the fbos are freed; the next pass rebuilds them
    private final Runnable pressure = DeviceMemory.onPressure(this::releaseFbos);

    // false on maps whose z (or floor) property is not 0: no sun there
    private boolean sky = true;

    /**
     * Every silhouette method fills it and passes it to batch.draw(texture, v, 0, 20); the corner
     * order is base-left, top-left, top-right, base-right.
     */
    private final float[] v = new float[20]; // one quad (4 x {x,y,color,u,v})
    /**
     * Index l here matches block l of caster and stack.
     */
    private final Array<TiledMapTileLayer> casterLayers; // caster layers
    /**
     * One w*h block per caster layer, holding the cells that passed the casting filter in
     * create().
     */
    private final BitSet caster; // bit = layer * w*h + y * w + x
    /**
     * OR of the structural cells of all accepted caster layers; it also drives the stack heights.
     */
    final BitSet struct; // bit = y * w + x: structural caster cells
    final TiledMapTileLayer ground; // first non-empty tile layer
    /**
     * Set from mostly-structural caster layers and from ground cells whose tile is a floor id; the
     * sun erase pass clears the mask on these cells.
     */
    private final BitSet indoor; // indoor cells, bit = y * w + x
    /**
     * isHook() compares against it by identity.
     */
    private final TiledMapTileLayer hook; // first caster layer, or the layer after the ground
    /**
     * Same indexing as caster; stays 0 for casting cells that are not structural.
     */
    private final byte[] stack; // structural cells directly beneath, up to MAX_STACK

    /**
     * Largest width and height among the scanned 24 px layers; every bit index uses w as the row
     * stride.
     */
    private final int w, h;

    // tile flagged as blocked or collision
    private static boolean solidTile(TiledMapTile t) {
        // "blocked" is read first and "collision" only when "blocked" is absent; a value counts as
        // solid when its string form equals "true" ignoring case, so both Boolean true and "TRUE"
        // match.
        Object o = t.getProperties().get("blocked");
        if (o == null) o = t.getProperties().get("collision");
        return o != null && "true".equalsIgnoreCase(String.valueOf(o));
    }

    /**
     * Gives the offset that create() subtracts to turn a global tile id into a tileset-local
     * index; a numeric "firstgid" property wins.
     */
    private static int firstGid(TiledMapTileSet ts) {
        Object o = ts.getProperties().get("firstgid");
        if (o instanceof Number) return ((Number) o).intValue();
        int min = Integer.MAX_VALUE;
        for (TiledMapTile t : ts) min = Math.min(min, t.getId());
        // An empty set with no property yields 0.
        return min == Integer.MAX_VALUE ? 0 : min; // lowest tile id when firstgid is missing
    }

    /**
     * True when no cell holds a tile; it checks every cell until it finds one, so the cost grows
     * with the layer size.
     */
    private static boolean empty(TiledMapTileLayer layer) {
        for (int y = 0; y < layer.getHeight(); y++) {
            for (int x = 0; x < layer.getWidth(); x++) {
                if (layer.getCell(x, y) != null && layer.getCell(x, y).getTile() != null) return false;
            }
        }
        return true;
    }

    /**
     * Returns null when no non-empty 24 px layer exists, when a sky map has no caster layer, or
     * when no layer can host the pass; otherwise all per-cell data is computed here and handed to
     * the constructor.
     */
    static SunShadows create(TiledMap map, TileKind[] kinds) {
        // the sun shines where the map's z (or floor) property is missing or 0
        MapProperties props = map.getProperties();
        // The "z" key wins when present, and "floor" is read only without it. For example, z = "0
        // " trims to "0" and keeps the sun, while z = 1 or floor = -1 turns it off.
        Object level = props.get(props.containsKey("z") ? "z" : "floor");
        boolean sky = level == null || "0".equals(String.valueOf(level).trim());
        // per tile id: structure sheet tiles and walkable indoor floors
        int kindCount = kinds.length;
        // Lookup tables indexed by global tile id; ids outside 0..kinds.length−1 are skipped.
        boolean[] floorK = new boolean[kindCount], structK = new boolean[kindCount];
        for (TiledMapTileSet ts : map.getTileSets()) {
            // Names are lowercased with a locale-independent mapping, and a null name becomes the
            // empty string, which matches no rule.
            String name = ts.getName() == null ? "" : ts.getName().toLowerCase(Locale.ROOT);
            int first = firstGid(ts);
            for (TiledMapTile t : ts) {
                // local is the index within its own tileset, used by the floor rules below.
                int id = t.getId(), local = id - first;
                if (id < 0 || id >= kindCount) continue;
                // Every tile of a set whose name starts with this prefix counts as structural,
                // solid or not.
                if (name.startsWith("estructuras")) structK[id] = true;
                // Floor ids in the two named sets are taken only when the tile is not flagged
                // solid, so walls in those sets never mark indoor cells.
                if (name.equals("oryx") && local < 1440 && local % 80 < 29
                        && !solidTile(t)) floorK[id] = true;
                if (name.equals("library") && libraryFloor(local)
                        && !solidTile(t)) floorK[id] = true;
            }
        }
        // visible 24 px tile layers: the first non-empty one is the ground, the
        // rest (except "detalhes") are caster candidates
        Array<TiledMapTileLayer> all = new Array<>();
        TiledMapTileLayer ground = null;
        // width and high end up as the largest dimensions over all matching layers, the ground
        // included.
        int width = 0, high = 0;
        for (MapLayer l : map.getLayers()) {
            // Hidden layers, non-tile layers and layers with another tile size are ignored here.
            if (!(l instanceof TiledMapTileLayer) || !l.isVisible()) continue;
            TiledMapTileLayer tl = (TiledMapTileLayer) l;
            if (tl.getTileWidth() != TILE || tl.getTileHeight() != TILE) continue;
            width = Math.max(width, tl.getWidth());
            high = Math.max(high, tl.getHeight());
            // The first non-empty matching layer becomes the ground and never casts; empty layers
            // before it are dropped.
            if (ground == null) {
                if (!empty(tl)) ground = tl;
                continue;
            }
            // Every later matching layer is a caster candidate, except the one with this name.
            if (!"detalhes".equals(tl.getName())) all.add(tl);
        }
        // A map without a non-empty 24 px layer gets no shadows at all.
        if (ground == null || width == 0) return null;
        TiledMapTileLayer go = ground;

        // n is the size of one layer block in the bitsets and in the stack array.
        int n = width * high;
        Array<TiledMapTileLayer> cast = new Array<>();
        BitSet caster = new BitSet();
        BitSet struct = new BitSet(n);
        BitSet indoor = new BitSet(n);
        for (TiledMapTileLayer layer : all) {
            // Per-layer scratch: cel collects the casting cells and str the structural ones among
            // them; both are merged only if the layer passes the 30% test.
            BitSet cel = new BitSet(n), str = new BitSet(n);
            // total counts non-empty cells, count the casting ones, and walls the structural ones
            // among those.
            int total = 0, count = 0, walls = 0;
            for (int y = 0; y < layer.getHeight(); y++) {
                for (int x = 0; x < layer.getWidth(); x++) {
                    TiledMapTile t = layer.getCell(x, y) == null ? null : layer.getCell(x, y).getTile();
                    if (t == null) continue;
                    total++;
                    int id = t.getId();
                    TileKind kind = id >= 0 && id < kindCount ? kinds[id] : null;
                    boolean structural = id >= 0 && id < kindCount && structK[id];
                    // Water, ice, fire and lamp tiles never cast, even when structural or flagged
                    // solid.
                    if (kind == TileKind.WATER || kind == TileKind.ICE
                            || kind == TileKind.FIRE || kind == TileKind.LAMP) continue;
                    boolean scenery = kind == TileKind.TREE || kind == TileKind.ROCK
                            || kind == TileKind.BUSH;
                    // A tile casts if it is structural, scenery, or flagged solid.
                    if (!structural && !scenery && !solidTile(t)) continue;
                    count++;
                    cel.set(y * width + x);
                    // structures and plain solid tiles, not trees, rocks or bushes
                    if (structural || !scenery) {
                        str.set(y * width + x);
                        walls++;
                    }
                }
            }
            // a layer casts only when at least 30% of its tiles are solid
            if (total == 0 || count < total * 0.30F) continue;
            cast.add(layer);
            // Structural cells must outnumber half the casters: 7 walls of 12 casters gives 14 >
            // 12, true, while 6 of 12 gives 12 > 12, false.
            boolean inside = walls * 2 > count;
            // Accepted layers get consecutive blocks, so block k of caster belongs to cast.get(k).
            int off = (cast.size - 1) * n;
            for (int c = cel.nextSetBit(0); c >= 0; c = cel.nextSetBit(c + 1)) caster.set(off + c);
            // struct only gains cells from accepted layers.
            struct.or(str);
            if (!inside) continue; // mostly scenery: the layer marks no indoor cells
            // Every non-empty cell of a mostly-structural layer becomes indoor, not only its
            // casting cells.
            for (int y = 0; y < layer.getHeight(); y++) {
                for (int x = 0; x < layer.getWidth(); x++) {
                    if (layer.getCell(x, y) != null && layer.getCell(x, y).getTile() != null) {
                        indoor.set(y * width + x);
                    }
                }
            }
        }
        // A non-sky map goes on even without casters, because its indoor data and point-light pass
        // still apply.
        if (cast.size == 0 && sky) return null; // open world without solid casters - nothing to cast
        // Ground cells whose tile id is flagged as floor also count as indoor.
        for (int y = 0; y < go.getHeight(); y++) {
            for (int x = 0; x < go.getWidth(); x++) {
                TiledMapTile t = go.getCell(x, y) == null ? null : go.getCell(x, y).getTile();
                if (t != null && t.getId() >= 0 && t.getId() < kindCount && floorK[t.getId()]) {
                    indoor.set(y * width + x);
                }
            }
        }
        // One byte per cell per caster layer, laid out like caster.
        byte[] stack = new byte[cast.size * n];
        for (int k = 0; k < cast.size; k++) {
            for (int y = 0; y < high; y++) {
                for (int x = 0; x < width; x++) {
                    int p = y * width + x;
                    // Non-casting cells and casting scenery keep stack 0.
                    if (!caster.get(k * n + p) || !struct.get(p)) continue;
                    // s counts unbroken structural cells directly below, up to MAX_STACK. For
                    // example, structural cells at y−1 and y−2 but not at y−3 give s = 2, and five
                    // in a row give 3.
                    int s = 0;
                    while (s < MAX_STACK && y - s - 1 >= 0 && struct.get((y - s - 1) * width + x)) s++;
                    stack[k * n + p] = (byte) s;
                }
            }
        }
        // The hook is the first caster layer in map order, matched by identity.
        TiledMapTileLayer hook = null;
        for (MapLayer l : map.getLayers()) {
            if (!(l instanceof TiledMapTileLayer)) continue;
            TiledMapTileLayer tl = (TiledMapTileLayer) l;
            if (cast.contains(tl, true)) { hook = tl; break; }
        }
        // Without a caster layer, the hook falls back to the first visible tile layer after the
        // ground; a map whose ground is its last visible tile layer returns null.
        if (hook == null) {
            boolean after = false;
            for (MapLayer l : map.getLayers()) {
                if (!(l instanceof TiledMapTileLayer) || !l.isVisible()) continue;
                if (after) { hook = (TiledMapTileLayer) l; break; }
                if (l == go) after = true;
            }
            if (hook == null) return null; // no layer to hook the pass onto
        }

        // objs is set after construction and can be null, which the object passes handle.
        SunShadows shadows = new SunShadows(go, hook, cast, caster, struct, stack, indoor, width, high, sky);
        shadows.objs = FreeObjects.of(map);
        return shadows;
    }

    /**
     * Tileset-local indexes treated as floor in the second named set; create() combines this with
     * the not-solid test.
     */
    private static boolean libraryFloor(int id) {
        return (id >= 0 && id <= 15) || id == 83 || (id >= 89 && id <= 91) || (id >= 108 && id <= 116)
                || (id >= 151 && id <= 164) || (id >= 165 && id <= 212) || (id >= 687 && id <= 691);
    }

    /**
     * Stores the arrays and bitsets built in create() as they are; nothing is copied.
     */
    private SunShadows(TiledMapTileLayer ground, TiledMapTileLayer hook, Array<TiledMapTileLayer> casters,
            BitSet caster, BitSet struct, byte[] stack, BitSet indoor, int w, int h, boolean sky) {
        this.ground = ground;
        this.hook = hook;
        this.casterLayers = casters;
        this.caster = caster;
        this.struct = struct;
        this.stack = stack;
        this.indoor = indoor;
        this.w = w;
        this.h = h;
        this.sky = sky;
    }

    // indoor floor cell? Bits are computed once at creation
    boolean indoorAt(int tx, int ty) {
        // Coordinates outside the grid return false instead of reading a bit from another row.
        return tx >= 0 && ty >= 0 && tx < w && ty < h && indoor.get(ty * w + tx);
    }

    // caster layers; solid() bits are indexed as layer * w*h + y * w + x
    Array<TiledMapTileLayer> casterLayers() {
        // Returns the live array that the silhouette passes iterate.
        return casterLayers;
    }

    /**
     * Reads the block of the given layer; only the cell coordinates are bounds-checked, so layer
     * must be below casterLayers().size.
     */
    boolean solid(int layer, int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < w && ty < h && caster.get(layer * w * h + ty * w + tx);
    }

    int width() {
        return w;
    }

    int height() {
        return h;
    }

    // false for maps without sun
    boolean sky() { return sky; }

    /**
     * Identity comparison with the layer chosen in create().
     */
    boolean isHook(TiledMapTileLayer l) {
        return l == hook;
    }

    // world offset and the per-frame registry of sky maps
    private float offX, offY;
    /**
     * Holds up to four sky maps per frame; a fifth one is not recorded.
     */
    private static final SunShadows[] reg = new SunShadows[4];
    private static int regN;
    /**
     * -1 means nothing has been registered yet.
     */
    private static long regFrame = -1;

    /**
     * indoorWorld() only sees this map if this runs every frame, because the registry keeps only
     * the latest registering frame's entries.
     */
    void setOffset(float offX, float offY) {
        this.offX = offX;
        this.offY = offY;
        if (sky) register(this); // only sky maps register
    }

    private static void register(SunShadows s) {
        long f = Gdx.graphics.getFrameId();
        // The first registration of a new frame clears the table; a repeat within the same frame
        // is ignored.
        if (f != regFrame) { regFrame = f; regN = 0; }
        for (int i = 0; i < regN; i++) if (reg[i] == s) return;
        if (regN < reg.length) reg[regN++] = s;
    }

    /* True when the world point lies on an indoor cell of the first map
       registered this or last frame that contains it. */
    static boolean indoorWorld(float wx, float wy) {
        // Entries stay valid for one extra frame, so queries made before this frame's setOffset
        // calls still see last frame's maps. For example, entries registered in frame 10 answer in
        // frame 11, and in frame 12 the method returns false.
        if (regFrame < Gdx.graphics.getFrameId() - 1) return false;
        for (int i = 0; i < regN; i++) {
            SunShadows s = reg[i];
            // floor keeps negative positions right: wx − offX = −1 gives tile −1, not 0.
            int tx = (int) Math.floor((wx - s.offX) / TILE), ty = (int) Math.floor((wy - s.offY) / TILE);
            if (tx < 0 || ty < 0 || tx >= s.w || ty >= s.h) continue;
            // The first map whose grid contains the point decides, even when the cell is not
            // indoor; later overlapping maps are not consulted.
            return s.indoorAt(tx, ty);
        }
        return false;
    }

    private ContactShadow contact;
    /**
     * ready marks a valid cached sun mask. shadersFailed is set once after a failed compile and
     * turns off every shader path for this instance.
     */
    private boolean ready, shadersFailed;

    void setContact(ContactShadow c) {
        contact = c;
        ready = false; // rebuild the mask
    }

    // sun direction and shadow strength for the current zone time, shared by all instances
    static float nowSx, nowSy, nowAlpha;

    /**
     * Day runs from 6h to 18h. t goes from 0 to π, so sx moves from −SIDE through 0 at noon to
     * +SIDE, sy falls from 0.72 to 0.22 at noon, and alpha reaches DAY_ALPHA once sin t ≥ 0.25.
     * For example, 9h gives t = π/4, sx ≈ −0.92, sy ≈ 0.37 and alpha 0.30.
     */
    static void updateSun() {
        float h = WorldTime.minuteOfDay(WorldClock.zone()) / 60f, sx, sy, a;
        if (h >= 6f && h <= 18f) {
            float t = (h - 6f) / 12f * MathUtils.PI;
            sx = -MathUtils.cos(t) * SIDE;
            sy = 0.22f + 0.5f * (1f - MathUtils.sin(t));
            a = DAY_ALPHA * Math.min(1f, MathUtils.sin(t) * 4f);
        } else {
            // night: moon shadows
            float n = ((h - 19f + 24f) % 24f) / 10f; // 0 at 19h .. 1 at 5h
            // From 18h to 19h and from 5h to 6h, n exceeds 1, so sx, sy and alpha are 0 and no
            // shadow is built. For example, 0h gives n = 0.5, t = π/2, sx = 0 and alpha 0.08.
            if (n <= 1f) {
                float t = n * MathUtils.PI;
                sx = -MathUtils.cos(t) * MOON_SIDE;
                sy = 0.35f;
                a = NIGHT_ALPHA * Math.min(1f, MathUtils.sin(t) * 4f);
            } else {
                sx = sy = a = 0;
            }
        }
        // Weather and the effect strength scale only the alpha, never the direction.
        if (WeatherState.state != 0) a *= CLOUDY;
        a *= Juice.strength(Juice.Fx.SHADOWS); // 0 respects the effects toggle
        // Stored in the statics; sun() copies them into the instance fields.
        nowSx = sx; nowSy = sy; nowAlpha = a;
    }

    /**
     * Instance copy of the sun state, used by the silhouettes and by the cache checks.
     */
    private float sx, sy, alpha;

    /**
     * Recomputes from the clock on every call, so prepare and draw each read the current time.
     */
    private void sun() {
        updateSun();
        sx = nowSx; sy = nowSy; alpha = nowAlpha;
    }

    /**
     * Builds the point-light and the sun shadow masks into their offscreen
     * buffers; call before the map batch draws, then draw() over the tiles.
     */
    void prepare(Batch batch, Rectangle vis) {
        // The point pass runs first; each pass ends and resumes the caller's batch on its own.
        preparePoint(batch, vis);
        prepareSun(batch, vis);
    }

    private void prepareSun(Batch batch, Rectangle vis) {
        // With no sky or the shadow effect off, the cache is invalidated so that a later sunny
        // frame rebuilds it.
        if (!sky || !Juice.on(Juice.Fx.SHADOWS)) {
            ready = false;
            return;
        }

        sun();
        // Below 0.003 the shadow is invisible, so the mask is neither built nor drawn.
        if (alpha <= 0.003f) { // no sun
            ready = false;
            return;
        }

        // Contact silhouettes need a contact source, the contact effect on, and shaders that have
        // not failed.
        boolean sh = contactOn() && !shadersFailed;

        // reuse the buffers while the sun did not visibly move and they still
        // cover the view
        if (ready && fbo != null && fboRegion.getTexture() == fbo.getColorBufferTexture()
                && sh == cacheContact
                && Math.abs(sx - cacheSx) < 0.002f && Math.abs(sy - cacheSy) < 0.002f
                && vis.x >= cacheX && vis.y >= cacheY
                && vis.x + vis.width <= cacheX + cacheW && vis.y + vis.height <= cacheY + cacheH) return;

        // padded area around the viewport, snapped to the tile grid; the same
        // box feeds cache and quad
        int x0 = MathUtils.floor((vis.x - MARGIN) / (float) TILE) * TILE;
        int y0 = MathUtils.floor((vis.y - MARGIN) / (float) TILE) * TILE;
        // fw runs from x0 to the padded right edge plus 2 px, capped at 4096. For example, vis.x =
        // 130 with width 800 gives x0 = floor(34/24)·24 = 24 and fw = ceil(130+800+96−24)+2 =
        // 1004.
        int fw = Math.min(4096, MathUtils.ceil(vis.x + vis.width + MARGIN - x0) + 2);
        int fh = Math.min(4096, MathUtils.ceil(vis.y + vis.height + MARGIN - y0) + 2);
        // A degenerate view leaves no mask.
        if (fw <= 2 || fh <= 2) {
            ready = false;
            return;
        }

        // the pass opens its own begin/end; restore a caller batch that was
        // recording
        boolean wasDrawing = batch.isDrawing();
        // The offscreen passes need their own begin/end, so a running batch is ended here and
        // resumed in finally.
        if (wasDrawing) batch.end();
        try {
            // Buffers are reallocated only when the need exceeds them or falls below half, so view
            // changes mostly reuse them. For example, fw = 1004 allocates 1024, and that buffer is
            // kept until fw exceeds 1024 or drops below 512.
            if (fbo == null || fbo.getWidth() < fw || fbo.getHeight() < fh || fbo.getWidth() > fw * 2 || fbo.getHeight() > fh * 2) {
                if (fbo != null) fbo.dispose();
                if (fbo2 != null) fbo2.dispose();
                // allocate in 64 px steps
                int aw = (fw + 63) / 64 * 64;
                int ah = (fh + 63) / 64 * 64;
                fbo = new FrameBuffer(Pixmap.Format.RGBA8888, aw, ah, false);
                fbo2 = new FrameBuffer(Pixmap.Format.RGBA8888, aw, ah, false);
                // The mask samples nearest and the scratch linear, so the first blur pass reads
                // exact texels and the second reads interpolated ones.
                fbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                fbo2.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                fboRegion = new TextureRegion(fbo.getColorBufferTexture());
            }

            // Compiles the shaders on first use. False means the plain-black fallback: no G label,
            // no blur and no contact shadow.
            boolean shader = shaders();
            if (white == null) {
                Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pm.setColor(1, 1, 1, 1);
                pm.fill();
                white = new Texture(pm);
                pm.dispose();
            }

            // The caller's projection is saved before any offscreen pass and restored at the end.
            saved.set(batch.getProjectionMatrix());
            // --- 1: red contact silhouettes + 2: mask ---
            fbo.begin();
            Gdx.gl.glViewport(0, 0, fw, fh);
            Gdx.gl.glClearColor(0, 0, 0, 0);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            // Maps map pixels x0..x0+fw onto buffer columns 0..fw, so one texel equals one map
            // pixel.
            batch.setProjectionMatrix(proj.setToOrtho2D(x0, y0, fw, fh));
            // Restored after the red pass.
            ShaderProgram priorShader = batch.getShader();
            batch.begin();

            // 1) contact silhouettes into the red channel
            if (shader && sh) {
                // toRed writes the source alpha into red, with blending off and only red writable,
                // so contact shapes overwrite red without touching G or alpha.
                batch.setShader(toRed);
                batch.disableBlending();
                Gdx.gl.glColorMask(true, false, false, false);
                batch.setColor(1, 1, 1, 1);
                contact.drawArea(batch, area.set(x0, y0, fw, fh));
                batch.flush();
                Gdx.gl.glColorMask(true, true, true, true);
                batch.enableBlending();
                batch.setShader(priorShader);
            }
            // Black with full alpha; with shaders on, the G label comes from the vertex colours.
            batch.setColor(0, 0, 0, 1);
            // overlapping silhouettes merge by MAX where available instead of summing
            boolean mx = shader && blendMax();
            // With the ADD equation, alphas combine as a + d(1 − a); with MAX the blend factors
            // are ignored and the larger value wins per channel.
            batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            batch.flush();
            // G (height label) and the mask alpha only
            Gdx.gl.glColorMask(false, shader, false, true);
            if (mx) Gdx.gl.glBlendEquation(GL_MAX);
            // Tile silhouettes go in first, then free objects, into the same mask.
            silhouettes(batch, x0, y0, fw, fh, shader);
            objectSilhouettes(batch, x0, y0, fw, fh, shader);
            batch.flush();
            // Restores ADD so later batch drawing blends normally.
            if (mx) Gdx.gl.glBlendEquation(GL_FUNC_ADD);
            Gdx.gl.glColorMask(true, true, true, true);

            // --- 3: separable blur ---
            if (shader) {
                // The blur needs the mask unbound. The horizontal pass goes fbo → fbo2 and the
                // vertical pass fbo2 → fbo, leaving the result in fbo, which is then rebound for
                // the erase.
                batch.end();
                fbo.end();
                blurPass(batch, fbo, fbo2, fw, fh, 1, 0);
                blurPass(batch, fbo2, fbo, fw, fh, 0, 1);
                fbo.begin();
                Gdx.gl.glViewport(0, 0, fw, fh);
                batch.setProjectionMatrix(proj.setToOrtho2D(x0, y0, fw, fh));
                batch.begin();
            }

            // --- 4: erase the mask on indoor cells ---
            batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA);
            batch.flush();
            // With shaders only alpha is cleared, so the red contact shadow survives on indoor
            // cells; without shaders every channel is cleared.
            if (shader) Gdx.gl.glColorMask(false, false, false, true);
            batch.setColor(1, 1, 1, 1);
            // Tile range of the buffer, clamped to the grid.
            int ex0 = Math.max(0, x0 / TILE), ex1 = Math.min(w - 1, (x0 + fw) / TILE);
            int ey0 = Math.max(0, y0 / TILE), ey1 = Math.min(h - 1, (y0 + fh) / TILE);
            for (int y = ey0; y <= ey1; y++) {
                for (int x = ex0; x <= ex1; x++) {
                    if (indoor.get(y * w + x)) batch.draw(white, x * TILE, y * TILE, TILE, TILE);
                }
            }
            batch.end();
            Gdx.gl.glColorMask(true, true, true, true);
            // The default blend function is restored before the batch is used again.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            fbo.end();
            batch.setProjectionMatrix(saved);
            fboRegion.setTexture(fbo.getColorBufferTexture());
            fboRegion.setRegion(0, 0, fw, fh);
            fboRegion.flip(false, true); // FBO top-down to batch coords
            // The cache bounds are the whole padded box, so reuse holds as long as the view stays
            // inside it.
            cacheX = x0; cacheY = y0; cacheW = fw; cacheH = fh;
            cacheSx = sx; cacheSy = sy;
            // Records what was actually drawn, which is false even with sh set when the shaders
            // are missing.
            cacheContact = shader && sh;
            ready = true;
        } finally {
            // Resumes the caller's batch even if a pass threw.
            if (wasDrawing && !batch.isDrawing()) batch.begin();
        }
    }

    /**
     * Draws the sun mask and then the point-light mask over the tiles.
     * Returns true when the sun mask already carries the contact shadows.
     */
    boolean draw(Batch batch, Rectangle vis) {
        // Sun mask first, then the point mask on top of it.
        boolean lift = drawSun(batch, vis);
        drawPoint(batch, vis);
        return lift;
    }

    private boolean drawSun(Batch batch, Rectangle vis) {
        // Same gates as prepareSun; false means no contact shadow was drawn.
        if (!sky || !Juice.on(Juice.Fx.SHADOWS)) return false;
        sun();
        if (alpha <= 0.003f) return false;

        boolean sh = contactOn() && !shadersFailed;
        // Mirrors the reuse test in prepareSun, so a mask built this frame is never judged stale
        // here.
        boolean stale = !ready || fbo == null || fboRegion.getTexture() != fbo.getColorBufferTexture()
                || sh != cacheContact
                || Math.abs(sx - cacheSx) >= 0.002f || Math.abs(sy - cacheSy) >= 0.002f
                || vis.x < cacheX || vis.y < cacheY
                || vis.x + vis.width > cacheX + cacheW || vis.y + vis.height > cacheY + cacheH;
        if (stale) {
            // no rebuild while rendering into a world target
            if (WorldTarget.drawing()) return false;
            // A rebuild switches viewports for its passes, so the current one is read first and
            // restored after.
            Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
            int vx = viewport.get(0), vy = viewport.get(1), ww = viewport.get(2), wh = viewport.get(3);
            prepareSun(batch, vis);
            Gdx.gl.glViewport(vx, vy, ww, wh);
            if (!ready) return false;
        }

        // Inside each cloud rectangle the shader multiplies keep by 1 − cloud alpha × u_cloudA,
        // then takes blocked = min(1, (1 − keep)/0.3), so 30% cover removes the sun shadow. Output
        // alpha is max(mask·u_sun·(1 − blocked), red·u_contact); for example, keep 0.85 gives
        // blocked 0.5 and halves the sun shadow.
        if (composite != null && !shadersFailed) {
            ShaderProgram cur = batch.getShader();
            batch.setShader(composite);
            composite.setUniformf("u_sun", alpha);
            composite.setUniformf("u_contact", cacheContact ? 1 : 0);
            composite.setUniformf("u_offset", offX, offY);
            bindClouds();
            batch.setColor(1, 1, 1, 1);
            // The quad covers the cached padded box, and the flipped region lines buffer rows up
            // with map y.
            batch.draw(fboRegion, cacheX, cacheY, cacheW, cacheH);
            batch.setShader(cur);
            return cacheContact;
        }
        // no shader: plain shade, clouds stay out
        batch.setColor(1, 1, 1, alpha);
        batch.draw(fboRegion, cacheX, cacheY, cacheW, cacheH);
        batch.setColor(1, 1, 1, 1);
        return false;
    }

    /**
     * Needs a source from setContact() and the contact effect switched on.
     */
    private boolean contactOn() {
        return contact != null && Juice.on(Juice.Fx.CONTACT);
    }

    /**
     * MAX blending is used on desktop, under GL 3.0, or with the blend-minmax extension; otherwise
     * overlapping silhouettes combine with additive-over blending.
     */
    private static boolean blendMax() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop
                || Gdx.gl30 != null
                || Gdx.graphics.supportsExtension("GL_EXT_blend_minmax");
    }

    // One separable blur pass; the per-pixel radius runs from rn (G label 1)
    // to rf (G label 0)
    private void blurPass(Batch batch, FrameBuffer src, FrameBuffer dst, int fw, int fh, float dx, float dy) {
        // The sun mask uses BLUR_NEAR and BLUR_FAR; the point mask calls the long form with its
        // own radii.
        blurPass(batch, src, dst, fw, fh, dx, dy, BLUR_NEAR, BLUR_FAR);
    }

    /**
     * The blur shader first averages G over taps at ±far and ±far/2, weighted by alpha. It then
     * picks a step between u_r.x (G = 1) and u_r.y (G = 0) and sums 9 taps at 0 and ±1..±4 steps
     * with weights 0.2270, 0.1946, 0.1216, 0.0541 and 0.0162, which total 1.0. Red passes through
     * unblurred.
     */
    private void blurPass(Batch batch, FrameBuffer src, FrameBuffer dst, int fw, int fh,
            float dx, float dy, float rn, float rf) {
        // dst is cleared every pass; only the fw×fh part of src in use is drawn onto 0..fw ×
        // 0..fh.
        dst.begin();
        Gdx.gl.glViewport(0, 0, fw, fh);
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(proj.setToOrtho2D(0, 0, fw, fh));
        ShaderProgram prev = batch.getShader();
        batch.setShader(blur);
        batch.disableBlending(); // write the blurred values as they are
        batch.begin();
        // u_px is one texel in texture coordinates along the pass axis; (1,0) runs horizontal and
        // (0,1) vertical.
        blur.setUniformf("u_px", dx / src.getWidth(), dy / src.getHeight());
        // Near and far radius in texels: (0.6, 7) for the sun mask.
        blur.setUniformf("u_r", rn, rf);
        batch.setColor(1, 1, 1, 1);
        // flip Y: batch textures are top-down, framebuffer texels bottom-up
        batch.draw(src.getColorBufferTexture(), 0, 0, fw, fh, 0, 0, fw, fh, false, true);
        batch.end();
        batch.enableBlending();
        batch.setShader(prev);
        dst.end();
    }

    /**
     * Compiles once. After a failure it keeps returning false, and a finished compile is
     * recognised by composite not being null.
     */
    private boolean shaders() {
        if (shadersFailed) return false;
        if (composite != null) return true;
        // Non-pedantic, so uniforms that a shader lacks can be set without an exception.
        ShaderProgram.pedantic = false;
        // Copies the texture alpha into red, with zero elsewhere.
        toRed = new ShaderProgram(VERT, HEAD + "void main() {\n gl_FragColor = vec4(texture2D(u_texture, v_tc).a, 0.0, 0.0, 0.0);\n}\n");
        // blurs the mask alpha with a radius chosen by the alpha-weighted G label
        blur = new ShaderProgram(VERT, HEAD + "uniform vec2 u_px;\nuniform vec2 u_r;\n"
                + "void main() {\n vec4 c = texture2D(u_texture, v_tc);\n"
                + " vec2 far = u_px * u_r.y;\n"
                + " vec4 s1 = texture2D(u_texture, v_tc + far), s2 = texture2D(u_texture, v_tc - far);\n"
                + " vec4 s3 = texture2D(u_texture, v_tc + 0.5 * far), s4 = texture2D(u_texture, v_tc - 0.5 * far);\n"
                + " float wsum = c.a + s1.a + s2.a + s3.a + s4.a;\n"
                + " float g = wsum > 0.001 ? (c.g * c.a + s1.g * s1.a + s2.g * s2.a + s3.g * s3.a + s4.g * s4.a) / wsum : 1.0;\n"
                + " vec2 st = u_px * mix(u_r.y, u_r.x, g) * 0.25;\n"
                + " float a = c.a * 0.2270;\n"
                + " a += (texture2D(u_texture, v_tc + st).a + texture2D(u_texture, v_tc - st).a) * 0.1946;\n"
                + " a += (texture2D(u_texture, v_tc + 2.0 * st).a + texture2D(u_texture, v_tc - 2.0 * st).a) * 0.1216;\n"
                + " a += (texture2D(u_texture, v_tc + 3.0 * st).a + texture2D(u_texture, v_tc - 3.0 * st).a) * 0.0541;\n"
                + " a += (texture2D(u_texture, v_tc + 4.0 * st).a + texture2D(u_texture, v_tc - 4.0 * st).a) * 0.0162;\n"
                + " gl_FragColor = vec4(c.r, wsum > 0.001 ? g : 0.0, 0.0, a);\n}\n");
        // sun shadow scaled by u_sun and thinned under up to four cloud textures,
        // combined by max with the red contact shadow
        composite = new ShaderProgram(
                "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_projTrans;\nuniform vec2 u_offset;\nvarying vec4 v_color;\nvarying vec2 v_tc;\nvarying vec2 v_world;\n"
                + "void main() {\n v_color = a_color;\n v_tc = a_texCoord0;\n v_world = a_position.xy + u_offset;\n"
                + " gl_Position = u_projTrans * a_position;\n}\n",
                HEAD + "varying vec2 v_world;\nuniform float u_sun;\nuniform float u_contact;\n"
                + "uniform vec4 u_cl[4];\nuniform float u_clv[4];\nuniform float u_cloudA;\n"
                + "uniform sampler2D u_c0;\nuniform sampler2D u_c1;\nuniform sampler2D u_c2;\n"
                + "void main() {\n vec4 c = texture2D(u_texture, v_tc);\n float keep = 1.0;\n"
                + " for (int i = 0; i < 4; i++) {\n  vec2 uv = (v_world - u_cl[i].xy) / u_cl[i].zw;\n"
                + "  if (uv.x > 0.0 && uv.x < 1.0 && uv.y > 0.0 && uv.y < 1.0) {\n"
                + "   vec2 t = vec2(uv.x, 1.0 - uv.y);\n"
                + "   float a = u_clv[i] < 0.5 ? texture2D(u_c0, t).a : (u_clv[i] < 1.5 ? texture2D(u_c1, t).a : texture2D(u_c2, t).a);\n"
                + "   keep *= 1.0 - a * u_cloudA;\n  }\n }\n"
                + " float blocked = min(1.0, (1.0 - keep) / 0.3);\n"
                + " gl_FragColor = vec4(0.0, 0.0, 0.0, max(c.a * u_sun * (1.0 - blocked), c.r * u_contact) * v_color.a);\n}\n");
        // point-light silhouettes fading with the distance to the light
        lightSil = new ShaderProgram(
                "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_tc;\nvarying vec2 v_pos;\n"
                + "void main() {\n v_color = a_color;\n v_tc = a_texCoord0;\n v_pos = a_position.xy;\n"
                + " gl_Position = u_projTrans * a_position;\n}\n",
                HEAD + "varying vec2 v_pos;\nuniform vec3 u_light;\nuniform float u_k;\n"
                + "void main() {\n float t = clamp(1.0 - distance(v_pos, u_light.xy) / u_light.z, 0.0, 1.0);\n"
                + " float a = texture2D(u_texture, v_tc).a * v_color.a * t * t * u_k;\n"
                + " gl_FragColor = vec4(0.0, v_color.g, 0.0, a);\n}\n");
        // Draws black with the texture alpha times the vertex alpha and ignores G; it lays the
        // point mask over the scene.
        darkA = new ShaderProgram(VERT,
                HEAD + "void main() {\n"
                + " gl_FragColor = vec4(0.0, 0.0, 0.0, texture2D(u_texture, v_tc).a * v_color.a);\n}\n");
        // If any of the five fails, all of them are disposed and the failure is permanent.
        if (!toRed.isCompiled() || !blur.isCompiled() || !composite.isCompiled()
                || !lightSil.isCompiled() || !darkA.isCompiled()) {
            Gdx.app.error("SunShadows", "shader das sombras suaves: " + toRed.getLog() + blur.getLog()
                    + composite.getLog() + lightSil.getLog() + darkA.getLog());
            disposeShaders();
            shadersFailed = true;
            return false;
        }
        return true;
    }

    // area and sun the cached mask was built for
    private float cacheX, cacheY, cacheSx, cacheSy;
    private int cacheW, cacheH;

    // =========================================================================
    //  POINT-LIGHT SHADOWS
    // =========================================================================

    private float pX, pY;
    /**
     * pW×pH is the map-space box the point mask covers; the mask is drawn there at full size while
     * its buffer holds half resolution.
     */
    private int pW, pH;
    /**
     * Frame of the last preparePoint call; drawPoint rebuilds when it differs from the current
     * frame.
     */
    private long pFrame = -1;
    /**
     * Reset at the start of every preparePoint, so a point mask is only drawn in the frame it was
     * built.
     */
    private boolean pReady;
    private FrameBuffer pfbo, pfbo2; // point-shadow mask and blur scratch
    private TextureRegion pRegion;

    // point-light mask at half resolution, built when a light reaches the view
    private void preparePoint(Batch batch, Rectangle vis) {
        // The frame is recorded before any early return, so a frame with no light in view does not
        // retry in drawPoint.
        pFrame = Gdx.graphics.getFrameId();
        pReady = false;
        // With no lights, the effect off or no shaders there is no mask; this pass has no
        // shaderless fallback.
        if (ShadowLights.n == 0 || !Juice.on(Juice.Fx.SHADOWS) || !shaders()) return;

        // The padding here is one tile rather than MARGIN.
        int x0 = MathUtils.floor((vis.x - TILE) / (float) TILE) * TILE;
        int y0 = MathUtils.floor((vis.y - TILE) / (float) TILE) * TILE;
        int fw = Math.min(4096, MathUtils.ceil(vis.x + vis.width + TILE - x0) + 2);
        int fh = Math.min(4096, MathUtils.ceil(vis.y + vis.height + TILE - y0) + 2);
        // buffer size: half the covered area
        int hw = (fw + 1) / 2, hh = (fh + 1) / 2;
        if (hw <= 2 || hh <= 2) return;

        boolean any = false;
        for (int i = 0; i < ShadowLights.n; i++) {
            float lx = ShadowLights.x[i] - offX, ly = ShadowLights.y[i] - offY, lr = ShadowLights.r[i];
            // A light counts when the square of its radius overlaps the padded box, using
            // positions shifted by the map offset.
            if (lx + lr > x0 && lx - lr < x0 + fw && ly + lr > y0 && ly - lr < y0 + fh) {
                any = true;
                break;
            }
        }
        if (!any) return;

        boolean wasDrawing = batch.isDrawing();
        if (wasDrawing) batch.end();
        try {
            // Same reuse rule as the sun buffers, applied to the half-size dimensions.
            if (pfbo == null || pfbo.getWidth() < hw || pfbo.getHeight() < hh || pfbo.getWidth() > hw * 2 || pfbo.getHeight() > hh * 2) {
                if (pfbo != null) pfbo.dispose();
                if (pfbo2 != null) pfbo2.dispose();
                // the same rule as the sun buffer: 64 px steps
                int aw = (hw + 63) / 64 * 64;
                int ah = (hh + 63) / 64 * 64;
                pfbo = new FrameBuffer(Pixmap.Format.RGBA8888, aw, ah, false);
                pfbo2 = new FrameBuffer(Pixmap.Format.RGBA8888, aw, ah, false);
                // Both filter linearly, so the half-size mask is smoothed when stretched back to
                // full size.
                pfbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                pfbo2.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                pRegion = new TextureRegion(pfbo.getColorBufferTexture());
            }

            saved.set(batch.getProjectionMatrix());
            ShaderProgram prev = batch.getShader();
            pfbo.begin();
            Gdx.gl.glViewport(0, 0, hw, hh);
            Gdx.gl.glClearColor(0, 0, 0, 0);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            batch.setProjectionMatrix(proj.setToOrtho2D(x0, y0, fw, fh));
            // lightSil stays set for the whole pass, and each light only changes its uniforms.
            batch.setShader(lightSil);
            batch.begin();
            batch.setColor(0, 0, 0, 1);
            // overlapping silhouettes merge by MAX where available
            boolean mx = blendMax();
            batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            batch.flush();
            // Only G and alpha are written, as in the sun pass.
            Gdx.gl.glColorMask(false, true, false, true);
            if (mx) Gdx.gl.glBlendEquation(GL_MAX);
            for (int i = 0; i < ShadowLights.n; i++) {
                float lx = ShadowLights.x[i] - offX, ly = ShadowLights.y[i] - offY, lr = ShadowLights.r[i];
                if (lx + lr <= x0 || lx - lr >= x0 + fw || ly + lr <= y0 || ly - lr >= y0 + fh) continue;
                // Queued quads are flushed so they render with the previous light's uniforms
                // before those change.
                batch.flush();
                // lightSil uses t = clamp(1 − distance/radius, 0, 1) and alpha = texture alpha ×
                // vertex alpha × t² × u_k, so a silhouette at half the radius keeps a quarter of
                // its strength.
                lightSil.setUniformf("u_light", lx, ly, lr);
                lightSil.setUniformf("u_k", ShadowLights.k[i]);
                pointSilhouettes(batch, i, lx, ly, lr);
                pointObjects(batch, i, lx, ly, lr);
            }
            batch.flush();
            if (mx) Gdx.gl.glBlendEquation(GL_FUNC_ADD);
            Gdx.gl.glColorMask(true, true, true, true);

            batch.end();
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            batch.setShader(prev);
            pfbo.end();
            // The half-resolution mask is blurred with radii from 0.30 to 3.5 texels, about 0.6 to
            // 7 map pixels.
            blurPass(batch, pfbo, pfbo2, hw, hh, 1, 0, 0.30f, 3.5f);
            blurPass(batch, pfbo2, pfbo, hw, hh, 0, 1, 0.30f, 3.5f);

            batch.setProjectionMatrix(saved);
            pRegion.setTexture(pfbo.getColorBufferTexture());
            pRegion.setRegion(0, 0, hw, hh);
            pRegion.flip(false, true);
            pX = x0; pY = y0; pW = fw; pH = fh;
            pReady = true;
        } finally {
            if (wasDrawing && !batch.isDrawing()) batch.begin();
        }
    }

    // projects the caster tiles near a point light away from it
    private void pointSilhouettes(Batch batch, int li, float cx, float cy, float r) {
        // Scans the tiles around the light's radius, one tile beyond on each side and four rows
        // further up.
        int n = w * h;
        int x0 = Math.max(0, (int) ((cx - r) / TILE) - 1), x1 = Math.min(w - 1, (int) ((cx + r) / TILE) + 1);
        int y0 = Math.max(0, (int) ((cy - r) / TILE) - 1), y1 = Math.min(h - 1, (int) ((cy + r) / TILE) + 4);
        for (int l = 0; l < casterLayers.size; l++) {
            TiledMapTileLayer cl = casterLayers.get(l);
            for (int y = y1; y >= y0; y--) {
                for (int x = x0; x <= x1; x++) {
                    int bit = l * n + y * w + x;
                    if (!caster.get(bit)) continue;
                    int s = stack[bit];
                    float ox = x * TILE, oy = (y - s) * TILE;
                    float mx = ox + TILE / 2f - cx, my = oy - cy;
                    // Tiles whose lifted base centre lies farther than r + TILE from the light are
                    // skipped.
                    if (mx * mx + my * my > (r + TILE) * (r + TILE)) continue;
                    // a light sitting on the tile casts no shadow from it
                    if (Math.abs(mx) < TILE / 2f && cy >= oy - 2 && cy <= oy + TILE / 2f) continue;
                    Cell cell = cl.getCell(x, y);
                    TiledMapTile t = cell == null ? null : cell.getTile();
                    TextureRegion r0 = t == null ? null : t.getTextureRegion();
                    if (r0 == null) continue;
                    // The band spans the tile's height above its stack base.
                    float yLo = s * TILE, yHi = (s + 1) * TILE; // height bounds
                    float u = r0.getU(), u2 = r0.getU2(), vv = r0.getV(), vv2 = r0.getV2();
                    if (cell.getFlipHorizontally()) { float tmp = u; u = u2; u2 = tmp; }
                    // The v coordinates are swapped unless the cell is flipped vertically,
                    // matching top-down texture rows to the bottom-up quad.
                    if (!cell.getFlipVertically()) { float tmp = vv; vv = vv2; vv2 = tmp; }
                    // Each corner moves away from the light by its offset from the light times the
                    // reach value for its height.
                    float kLo = ShadowLights.reach(li, yLo), kHi = ShadowLights.reach(li, yHi);
                    // G = height label, alpha fades with height
                    float rLo = 1f - yLo / HMAX, rHi = 1f - yHi / HMAX;
                    float cLo = Color.toFloatBits(0, rLo, 0, 1f - FADE * yLo / HMAX);
                    float cHi = Color.toFloatBits(0, rHi, 0, 1f - FADE * yHi / HMAX);
                    // Corner order is base-left, top-left, top-right, base-right; the base edge is
                    // also pushed by kLo when the band starts above the ground.
                    v[0] = ox + kLo * (ox - cx);	v[1] = oy + kLo * (oy - cy);	v[2] = cLo;	v[3] = u;	v[4] = vv;
                    v[5] = ox + kHi * (ox - cx);	v[6] = oy + kHi * (oy - cy);	v[7] = cHi;	v[8] = u;	v[9] = vv2;
                    v[10] = ox + TILE + kHi * (ox + TILE - cx);	v[11] = oy + kHi * (oy - cy);	v[12] = cHi;	v[13] = u2;	v[14] = vv2;
                    v[15] = ox + TILE + kLo * (ox + TILE - cx);	v[16] = oy + kLo * (oy - cy);	v[17] = cLo;	v[18] = u2;	v[19] = vv;
                    batch.draw(r0.getTexture(), v, 0, 20);
                }
            }
        }
    }

    // silhouette color: G falls and alpha fades with the height; plain black
    // without shaders
    private static float silColor(float h, boolean full) {
        // Plain black leaves G empty.
        if (!full) return Color.toFloatBits(0, 0, 0, 1);
        // Heights are capped at HMAX: ph = 48 gives G 0.5 and alpha 0.825, and ph = 200 gives G 0
        // and alpha 0.65.
        float f = Math.min(h, HMAX) / HMAX;
        return Color.toFloatBits(0, 1f - f, 0, 1f - FADE * f);
    }

    // projects the free objects along the sun direction
    private void objectSilhouettes(Batch batch, float x0, float y0, int fw, int fh, boolean full) {
        if (objs == null || objs.isEmpty()) return;
        // The widest sideways or downward throw: 400 px per unit of slope plus one tile, so sx =
        // −1.3 gives 544 px.
        float reach = Math.max(Math.abs(sx), sy) * 400f + TILE;
        // The box also extends reach above the view, because objects there cast downward into it.
        objs.query(x0 - reach, y0 - TILE, fw + 2f * reach, fh + reach + TILE, objList);
        for (int i = 0; i < objList.size; i++) {
            int id = objList.items[i];
            if (!objs.casts(id)) continue;
            TextureRegion r0 = objs.region(id);
            float x = objs.x[id], y = objs.y[id], pw = objs.w[id], ph = objs.h[id];
            float u = r0.getU(), u2 = r0.getU2(), vv = r0.getV(), vv2 = r0.getV2();
            if (objs.flipX(id)) { float t = u; u = u2; u2 = t; }
            if (!objs.flipY(id)) { float t = vv; vv = vv2; vv2 = t; }
            // The base edge is at height 0 and the top edge at the object's height.
            float cLo = silColor(0, full), cHi = silColor(ph, full);
            v[0] = x;	v[1] = y;	v[2] = cLo;	v[3] = u;	v[4] = vv;
            // Top corners move by height × (sx, −sy). For example, an object 48 px tall at noon
            // (sx 0, sy 0.22) casts about 10.6 px below its base.
            v[5] = x + ph * sx;	v[6] = y - ph * sy;	v[7] = cHi;	v[8] = u;	v[9] = vv2;
            v[10] = x + pw + sx * ph;	v[11] = y - ph * sy;	v[12] = cHi;	v[13] = u2;	v[14] = vv2;
            v[15] = x + pw;	v[16] = y;	v[17] = cLo;	v[18] = u2;	v[19] = vv;
            batch.draw(r0.getTexture(), v, 0, 20);
        }
    }

    // projects the free objects near a point light away from it
    private void pointObjects(Batch batch, int li, float cx, float cy, float r) {
        if (objs == null || objs.isEmpty()) return;
        // The query box is the square of the light's radius, padded by one tile.
        objs.query(cx - r - TILE, cy - r - TILE, 2 * r + 2 * TILE, 2 * r + 2 * TILE, objList);
        for (int i = 0; i < objList.size; i++) {
            int id = objList.items[i];
            if (!objs.casts(id)) continue;
            float x = objs.x[id], y = objs.y[id], pw = objs.w[id], ph = objs.h[id];
            // a light inside the object's footprint casts no shadow from it
            if (cx > x - 2 && cx < x + pw + 2 && cy >= y - 2 && cy <= objs.base(id) + TILE / 2f) continue;
            TextureRegion r0 = objs.region(id);
            float u = r0.getU(), u2 = r0.getU2(), vv = r0.getV(), vv2 = r0.getV2();
            if (objs.flipX(id)) { float t = u; u = u2; u2 = t; }
            if (!objs.flipY(id)) { float t = vv; vv = vv2; vv2 = t; }
            // Top corners move away from the light by reach(li, ph) times their offset, and base
            // corners stay on the object.
            float k = ShadowLights.reach(li, ph), cLo = silColor(0, true), cHi = silColor(ph, true);
            v[0] = x;	v[1] = y;	v[2] = cLo;	v[3] = u;	v[4] = vv;
            v[5] = x + (x - cx) * k;	v[6] = y + (y - cy) * k;	v[7] = cHi;	v[8] = u;	v[9] = vv2;
            v[10] = x + pw + (x + pw - cx) * k;	v[11] = y + (y - cy) * k;	v[12] = cHi;	v[13] = u2;	v[14] = vv2;
            v[15] = x + pw;	v[16] = y;	v[17] = cLo;	v[18] = u2;	v[19] = vv;
            batch.draw(r0.getTexture(), v, 0, 20);
        }
    }

    private void drawPoint(Batch batch, Rectangle vis) {
        // build the mask here when prepare() did not run this frame
        if (pFrame != Gdx.graphics.getFrameId()) {
            // No rebuild while drawing into a world target, so the point mask is skipped for that
            // frame.
            if (WorldTarget.drawing()) return;
            Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
            // The viewport is saved and restored around the rebuild, as in drawSun.
            int vx = viewport.get(0), vy = viewport.get(1), w = viewport.get(2), h = viewport.get(3);
            preparePoint(batch, vis);
            Gdx.gl.glViewport(vx, vy, w, h);
        }
        // darkA is null when the shaders failed or were never compiled.
        if (!pReady || darkA == null) return;
        ShaderProgram prev = batch.getShader();
        batch.setShader(darkA);
        batch.setColor(1, 1, 1, POINT_K);
        batch.draw(pRegion, pX, pY, pW, pH);
        batch.setColor(1, 1, 1, 1);
        batch.setShader(prev);
    }

    // feeds the current cloud rectangles, variants and textures to the composite shader
    private void bindClouds() {
        // Clouds count only when at least four are reported; otherwise each slot gets a far-off
        // rectangle and u_cloudA is 0.
        WorldLife life = WorldLife.current;
        boolean have = life != null && life.cloudsOn() && life.clouds() >= 4;
        for (int i = 0; i < 4; i++) {
            float w = have ? life.cloudWidth(i) : 1f;
            clRect[i * 4] = have ? life.cloudX(i) : -1_000_000;
            clRect[i * 4 + 1] = have ? life.cloudY(i) : -1_000_000;
            clRect[i * 4 + 2] = w;
            // Cloud rectangles are 0.6 times as high as wide; the shader maps world positions into
            // them to sample the cloud textures.
            clRect[i * 4 + 3] = w * 0.60f;
            clVar[i] = have ? life.cloudVariant(i) : 0;
        }
        composite.setUniform4fv("u_cl[0]", clRect, 0, 16);
        composite.setUniform1fv("u_clv[0]", clVar, 0, 4);
        composite.setUniformf("u_cloudA", have ? life.cloudShade() : 0);
        if (have) {
            // The cloud textures bind to units 1..3, leaving unit 0 for the mask.
            for (int k = 0; k < 3; k++) life.cloudTexture(k).bind(1 + k);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0); // back to the default unit
        }
        // cloud samplers on texture units 1..3
        composite.setUniformi("u_c0", 1);
        composite.setUniformi("u_c1", 2);
        composite.setUniformi("u_c2", 3);
    }

    /**
     * All five are nulled, so shaders() and the draw paths treat them as absent.
     */
    private void disposeShaders() {
        if (toRed != null) toRed.dispose();
        if (blur != null) blur.dispose();
        if (composite != null) composite.dispose();
        if (lightSil != null) lightSil.dispose();
        if (darkA != null) darkA.dispose();
        toRed = blur = composite = lightSil = darkA = null;
    }

    /**
     * Projects each caster tile along the sun direction, offset by the height
     * of its stack. Rows are drawn from the top down.
     */
    private void silhouettes(Batch batch, float x0, float y0, int fw, int fh, boolean full) {
        int n = w * h;
        // Search margin: the largest shadow offset at height HMAX plus one tile, so sx = −1.3
        // gives 1.3 × 96 + 24 ≈ 149 px.
        float reach = Math.max(Math.abs(sx), sy) * HMAX + TILE;
        int xa = Math.max(0, (int) ((x0 - reach) / TILE)), xb = Math.min(w - 1, (int) ((x0 + fw + reach) / TILE));
        // Rows run from one below the box up to reach above it, because shadows fall downward into
        // the box.
        int ya = Math.max(0, (int) (y0 / TILE) - 1), yb = Math.min(h - 1, (int) ((y0 + fh + reach) / TILE) + 1);
        // Without shaders both edges use the batch's current colour, which prepareSun has set to
        // black with full alpha.
        float packed = batch.getPackedColor();
        for (int l = 0; l < casterLayers.size; l++) {
            TiledMapTileLayer cl = casterLayers.get(l);
            for (int y = yb; y >= ya; y--) {
                for (int x = xa; x <= xb; x++) {
                    int bit = l * n + y * w + x;
                    if (!caster.get(bit)) continue;
                    Cell cell = cl.getCell(x, y);
                    TiledMapTile t = cell == null ? null : cell.getTile();
                    TextureRegion r = t == null ? null : t.getTextureRegion();
                    if (r == null) continue;
                    int s = stack[bit];
                    // The quad origin drops to the bottom of the stack, and the band spans s·TILE
                    // to (s+1)·TILE from there. For example, s = 2 with sx = 0 and sy = 0.5 puts
                    // the band 24..36 px below the stack base.
                    float ox = x * TILE, oy = (y - s) * TILE;
                    float kLo = s * TILE, kHi = (s + 1) * TILE; // height bounds
                    // G = height label driving the blur radius, alpha fades with height
                    float cLo = full ? Color.toFloatBits(0, 1f - s * TILE / HMAX, 0, 1f - FADE * s * TILE / HMAX) : packed;
                    float cHi = full ? Color.toFloatBits(0, 1f - (s + 1) * TILE / HMAX, 0, 1f - FADE * (s + 1) * TILE / HMAX) : packed;
                    float u = r.getU(), u2 = r.getU2(), vv = r.getV(), vv2 = r.getV2();
                    if (cell.getFlipHorizontally()) { float tmp = u; u = u2; u2 = tmp; }
                    if (!cell.getFlipVertically()) { float tmp = vv; vv = vv2; vv2 = tmp; }
                    // Each edge moves by its height × (sx, −sy).
                    v[0] = ox + kLo * sx; v[1] = oy - kLo * sy; v[2] = cLo; v[3] = u; v[4] = vv;
                    v[5] = ox + kHi * sx; v[6] = oy - kHi * sy; v[7] = cHi; v[8] = u; v[9] = vv2;
                    v[10] = ox + TILE + kHi * sx; v[11] = oy - kHi * sy; v[12] = cHi; v[13] = u2; v[14] = vv2;
                    v[15] = ox + TILE + kLo * sx; v[16] = oy - kLo * sy; v[17] = cLo; v[18] = u2; v[19] = vv;
                    batch.draw(r.getTexture(), v, 0, 20);
                }
            }
        }
    }

    /**
     * Clears both ready flags so the next prepare or draw rebuilds at fresh sizes; the shaders and
     * the white texture are kept.
     */
    void releaseFbos() {
        ready = false;
        pReady = false;
        if (fbo != null) { fbo.dispose(); fbo = null; }
        if (fbo2 != null) { fbo2.dispose(); fbo2 = null; }
        if (pfbo != null) { pfbo.dispose(); pfbo = null; }
        if (pfbo2 != null) { pfbo2.dispose(); pfbo2 = null; }
    }

    /**
     * Drops the memory-pressure registration first, then releases buffers, shaders and the white
     * texture.
     */
    void dispose() {
        DeviceMemory.removePressure(pressure);
        if (fbo != null) { fbo.dispose(); fbo = null; }
        if (fbo2 != null) { fbo2.dispose(); fbo2 = null; }
        if (pfbo != null) { pfbo.dispose(); pfbo = null; }
        if (pfbo2 != null) { pfbo2.dispose(); pfbo2 = null; }
        disposeShaders();
        if (white != null) { white.dispose(); white = null; }
    }
}
