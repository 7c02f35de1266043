/*
 * Spawns, moves and draws ambient animals around the player's view, driven once per frame by
 * update, which copies the terrain Habitat, time of day, rain, wind, view rectangle and player
 * position into fields that every other method then reads. Ground critters live in one list
 * limited by the effects level, a wind-blown V of birds lives in a second list outside that limit,
 * and short-lived splashes, wakes and footprints live in a third. Each critter runs a small state
 * machine in step, fleeing the player or touched plants, while voices feeds rate-limited sounds to
 * the Voice callback. Sprites come from a static atlas that update builds lazily, and the three
 * draw passes do nothing until it exists.
 */
package com.renrarel.client.world;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.renrarel.client.effects.Juice;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Bichos de ambiente: aparecem fora da tela conforme o terreno, a hora do dia
 * e a chuva, fogem do jogador (ou de quem mexe nas plantas) e fazem barulho.
 */
public final class Fauna {

    /**
     * Phase codes passed to update; the spawn rules, fitsNow and the night-only owl eyes compare
     * against them.
     */
    public static final int DAY = 0, DUSK = 1, NIGHT = 2;

    /** O terreno visto pelos bichos. */
    public interface Habitat {
        /**
         * Bit set of TileKind bits for the cell, tested with masks such as TileKind.WATER.bit.
         */
        int  kinds(int cellX, int cellY);
        /**
         * Cells that walking critters will not step into; cover also treats a blocked cell with
         * neither tree nor water as rock.
         */
        boolean blocked(int cellX, int cellY);
        /**
         * When true for a non-water cell, habitatAt classes it as city.
         */
        boolean safe(int cellX, int cellY);
        /**
         * Biome of the cell; RUINS and UNDERGROUND both map to the ruins habitat.
         */
        Biome zone(int cellX, int cellY);
    }

    /** Toca um som de bicho com volume e pan. */
    public interface Voice {
        /**
         * vol lies between 0 and 1 and pan between -1 and 1; pan is negative when the source has a
         * smaller x than the player, as computed in sound.
         */
        void play(String id, float vol, float pan);
    }

    /**
     * Sprite ids index SPR directly (FROG is row 14, BAT row 17). OWL is -1 and has no frames, so
     * owls are drawn only as eye pixels in drawAfterLight and the body pass skips them.
     */
    private static final int BIRD = 0, FLY = 1, SKY = 2, BFLY = 3, FROG = 14, RABBIT = 4, SQUIRREL = 5,
        FOX = 10, PENGUIN = 11, RAT = 13, CAT = 12, DEER = 6,
        LIZARD = 7, SCORP = 8, VULTURE = 9, FISH = 16, DUCK = 15,
        OWL = -1, BAT = 17, HANG = 18;

    /**
     * States handled by the switch in step; ST_EYES marks owls, and ST_HIDE is the short fade
     * after a runner reaches its cover.
     */
    private static final int ST_IDLE = 0, ST_WALK = 1, ST_RUN = 2, ST_FLY = 3,
        ST_SINK = 4, ST_EYES = 5, ST_HANG = 6, ST_SWIM = 7, ST_CIRCLE = 8,
        ST_FLUTTER = 9, ST_HIDE = 10;

    /**
     * Habitat classes returned by habitatAt; spawn switches on them, and the cricket check in
     * update compares the raw values 1 and 2, that is field and forest.
     */
    private static final int H_NONE = 0, H_FIELD = 1, H_FOREST = 2, H_DESERT = 3, H_SNOW = 4,
        H_WATER = 5, H_CITY = 6, H_RUINS = 7, H_UNDER = 8;

    /** Quadros de cada bicho, uma letra por pixel ('.' é transparente);
     *  a cor de cada letra vem da paleta ou, na falta, da base. */
    private static final String[][][] SPR = {
        // 0 bird
        {{"....kk..","...kBBk.","..kBBBey",".kBBBBk.","kBBLLBk.",".kkLLk..","...y.y.."},
         {"........","...kkk..","..kBBBkk",".kBBLLBe",".kBLLBky","..kkkk..","...y.y.."}},
        // 1 bird in flight
        {{"k.....k","Bk...kB",".BkBkB.","..kBk..","...k..."},
         {"...k...","..kBk..",".kBBBk.","kB...Bk","k.....k"}},
        // 2 sky flock
        {{"k...k",".k.k.","..k.."},{"..k..",".k.k.","k...k"}},
        // 3 butterfly
        {{"cc.cc","cdkdc",".ckc.","..k.."},{"..c..","..c..",".ckc.","..k.."}},
        // 4 rabbit
        {{".kk.....",".kBk....","..kBkk..",".kBBBBk.","kBBeBBBk","kBBBBBBW",".kBkkBk."},
         {"..kk.....","..kBk....","...kBkk..","..kBBBBk.",".kBeBBBBW","kBBkkkBk.","kk.....kk"}},
        // 5 squirrel
        {{"..kk.kk.",".kOOkOOk","kOeOkOOk","kOOOkOk.",".kOOOk..","..kkk..."},
         {"...k.kk.","..kOkOOk",".kOeOOOk","kOOOOkk.",".kOkOk..","..k.k..."}},
        // 6 deer
        {{"k.k.........","kBk.........",".kBBk.......",".kBeBkkkkkk.","..kBBBBBWBBk","...kBBBBBBBk","...kBkBBBkBk","...kBkk.kkBk","...k.k...k.k"},
         {"k.k.........","kBk.........",".kBBk.......",".kBeBkkkkkk.","..kBBBBBWBBk","...kBBBBBBBk","...kBk.kBkBk","....kBk.kBk.","....k.k.k.k."}},
        // 7 lizard
        {{"..........kk.",".kk...kkkGGek","kGGkkkGGGGGk.",".kkGGGGkkGk..","...k..k..k..."},
         {"........kk...",".kk..kkkGGek.","kGGkkGGGGGk..",".kkGGGGkGk...","..k..k...k..."}},
        // 8 scorpion
        {{"...kk...","..k..k..","..kA.k..","k.kAAk.k","kAAAAAAk",".kAkkAk.","k.k..k.k"},
         {"..kk....",".k..k...",".kA.k...","k.kAAk.k","kAAAAAAk",".kAkkAk.",".k.kk.k."}},
        // 9 vulture
        {{"kk.......kk",".kkk.k.kkk.","...kkkkk...","....kWk...."},
         {"...........","kkkkkkkkkkk","...kkkkk...","....kWk...."}},
        // 10 fox
        {{"k.k......","kWk......","kWWk...kk",".kWeWkkWWk",".kWWWWWWWk","..kWkkkWk.","..k.k.k.k."},
         {"k.k......","kWk......","kWWk...kk",".kWeWkkWWk",".kWWWWWWWk","..kWk.kWk.","...k...k.."}},
        // 11 penguin
        {{"..kk..","..kek.",".kkWWk","kkkWWk","kkkWWk",".kWWk.",".y..y."},
         {"..kk..",".kek..","kkWWk.","kkWWkk","kkWWkk",".kWWk.","y..y.."}},
        // 12 cat
        {{"k.k.....",".kkk....",".kekkkk.","..kkkkkk","...kkkkk","...k.k.k"},
         {"k.k......",".kkk.....",".kekkkkk.","..kkkkkkk","...k.k..k","..k...k.."}},
        // 13 rat
        {{"..kk...","kkGGkk.","eGGGGGk",".kkkkkpp"},{".kk....","kGGGkk.","eGGGGGk","k.k.kpp."}},
        // 14 frog
        {{"k.kk.k","kGeGek",".kGGGk","kGGGGk","k.kk.k"},
         {"......","k.kk.k","kGeGek","kGGGGk","kk..kk"}},
        // 15 duck
        {{"...kk..","..kHek.","...kHy.","kkkkBBk","kBBBBBk",".kkkkk."}},
        // 16 jumping fish
        {{"kWWk.","WWWWk",".kk.."},{".kWk.","kWWWk","k.k.."}},
        // 17 bat
        {{"k.....k","kk.k.kk",".kkkkk.","..k.k.."},{"..k.k..",".kkkkk.","kk.k.kk","k.....k"}},
        // 18 hanger
        {{"..k.k..","..kkk..",".kkekk.",".kkkkk.","..kkk..","...k..."}}
    };

    /**
     * Default letter colours as RGBA8888 ints; a letter found in neither the palette nor this map
     * is drawn opaque black by buildAtlas.
     */
    private static final ObjectMap<Character, Integer> BASE = new ObjectMap<>();
    static {
        BASE.put('k', 0x2B1D16FF);
        BASE.put('B', 0x9B7048FF);
        BASE.put('L', 0xD8BE94FF);
        BASE.put('e', 0x101010FF);
        BASE.put('y', 0xE8B23AFF);
        BASE.put('W', 0xF2F2F2FF);
        BASE.put('G', 0x4E9A3AFF);
        BASE.put('O', 0xC9682AFF);
        BASE.put('A', 0xB8862CFF);
        BASE.put('H', 0x2F7D3AFF);
        BASE.put('p', 0xD99A9AFF);
        BASE.put('c', 0xF4E04AFF);
        BASE.put('d', 0xC9A520FF);
    }

    /**
     * Flat letter/colour pairs read two entries at a time. The row index is the palette number
     * stored on a critter and packed into the region key, so it must stay below 256.
     */
    private static final Object[][] PALS = {
        {}, // 0 base
        {'B', 0x8C8C98FF, 'L', 0xC8C8D4FF}, // 1 pombos
        {'k', 0x7A7F8CFF}, // 2 raposa
        {'k', 0x1C1C24FF}, // 3 pinguim
        {'k', 0x6A5A4EFF}, // 4 gato
        {'G', 0x7C7676FF, 'k', 0x3A3434FF}, // 5 rato
        {'B', 0x8A6440FF, 'k', 0x3A2A1AFF}, // 6 pato
        {'W', 0xB8D8FFFF, 'k', 0x4A6A9AFF}, // 7 peixe
        {'k', 0x3A2A4AFF, 'e', 0xC03030FF}, // 8 morcego
        {'k', 0x2A2A33FF}, // 9 bando no céu
        {'k', 0x2A2026FF}, // 10 abutre
        {'c', 0xF2F2F2FF, 'd', 0xC8C8D0FF}, // 11 borboleta
        {'c', 0x6FB2FFFF, 'd', 0x3B6FC4FF}, // 12 borboleta
        {'c', 0xFF9A3CFF, 'd', 0xC4601EFF}  // 13 borboleta
    };

    // sprite, palette, frame
    private static final ObjectMap<Integer, TextureRegion> regions = new ObjectMap<>();
    /**
     * Shared by every Fauna instance; null until the first update with effects on, and each draw
     * pass checks it before using regions or white.
     */
    private static Texture atlas;
    /**
     * 1x1 region over the white pixel at (255, 255), tinted with setColor to draw dots, shadows
     * and rings.
     */
    private static TextureRegion white;

    /**
     * Drops the atlas and regions without disposing them, so the next update rebuilds everything
     * from the pixel strings; disposeAll is the variant that also frees the texture.
     */
    public static void forgetForNewContext() {
        atlas = null;
        white = null;
        regions.clear();
    }

    /**
     * Key layout: sprite from bit 16 up, palette in bits 8 to 15, frame in the low byte. For
     * example, butterfly 3 with palette 12, frame 1 gives 196608 + 3072 + 1 = 199681. Pairs not
     * listed in buildAtlas give null, which callers treat as nothing to draw.
     */
    private static TextureRegion region(int sprite, int palette, int frame) {
        return regions.get(sprite << 16 | palette << 8 | frame);
    }

    private static void buildAtlas() {
        // Makes the per-frame call from update cheap once built; atlas is set back to null only by
        // forgetForNewContext and disposeAll.
        if (atlas != null) return;
        // monta o atlas uma vez, pixel a pixel, com cada par sprite/paleta usado
        int[][] specs = {
            {BIRD, 0}, {BIRD, 1}, {FLY, 0}, {FLY, 1},
            {SKY, 9}, {BFLY, 0}, {BFLY, 11}, {BFLY, 12}, {BFLY, 13},
            {RABBIT, 0}, {SQUIRREL, 0}, {DEER, 0}, {LIZARD, 0}, {SCORP, 0}, {VULTURE, 10},
            {FOX, 2}, {PENGUIN, 3}, {CAT, 4}, {RAT, 5}, {FROG, 0}, {DUCK, 6},
            {FISH, 7}, {BAT, 8}, {HANG, 8}
        };
        // A 256x256 sheet with blending off, so drawPixel overwrites the transparent fill instead
        // of mixing with it.
        Pixmap pm = new Pixmap(256, 256, Pixmap.Format.RGBA8888);
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0, 0, 0, 0);
        pm.fill();
        // The far corner holds the white pixel; packing wraps before x + w passes 250, so no frame
        // ever reaches column 255.
        pm.drawPixel(255, 255, 0xFFFFFFFF);
        // Shelf packing: x advances along the current row, y is that row's top, and rowH is the
        // tallest frame placed in it so far.
        int x = 0, y = 0, rowH = 0;
        ArrayList<int[]> packed = new ArrayList<>();
        for (int[] s : specs) {
            String[][] f = SPR[s[0]];
            for (int fi = 0; fi < f.length; fi++) {
                // Width is the longest row, so a ragged frame still gets a full box: the rat's
                // first frame has rows of 7 and one of 8, giving width 8.
                int w = 0, h = f[fi].length;
                for (String row : f[fi]) w = Math.max(w, row.length());
                // A frame that would pass column 250 starts a new row one pixel below the tallest
                // frame of the current row; at x = 245 an 8-wide frame wraps.
                if (x + w > 250) { x = 0; y += rowH + 1; rowH = 0; }
                for (int r = 0; r < h; r++)
                    for (int c = 0; c < f[fi][r].length(); c++) {
                        char ch = f[fi][r].charAt(c);
                        if (ch == '.') continue;
                        Object[] pal = PALS[s[1]];
                        // Every pair in the palette is scanned, so if a letter appeared twice the
                        // later pair would win; with no match the BASE colour is used, then opaque
                        // black. Pigeon palette 1, for instance, greys 'B' and 'L' while 'k' still
                        // comes from BASE.
                        Integer color = null;
                        for (int i = 0; i + 1 < pal.length; i += 2)
                            if ((Character) pal[i] == ch) color = (Integer) pal[i + 1];
                        if (color == null) color = BASE.get(ch, 0x000000FF);
                        pm.drawPixel(x + c, y + r, color);
                    }
                // Records sprite, palette, frame, x, y, w, h so regions can be cut once the
                // Texture exists.
                packed.add(new int[] { s[0], s[1], fi, x, y, w, h });
                // Leaves one transparent column between neighbouring frames.
                x += w + 1;
                rowH = Math.max(rowH, h);
            }
        }
        atlas = new Texture(pm);
        atlas.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Texture(Pixmap) has already uploaded the pixels, so the Pixmap can be freed here.
        pm.dispose();
        for (int[] p : packed)
            regions.put(p[0] << 16 | p[1] << 8 | p[2], new TextureRegion(atlas, p[3], p[4], p[5], p[6]));
        white = new TextureRegion(atlas, 255, 255, 1, 1);
    }

    // ---------------------------------------------------------------- mundo

    private static final float SOUND_RANGE = 8f * 24f;
    /**
     * Minimum seconds between two plays of the same sound id.
     */
    private static final float SAME_GAP = 1.2f;
    private static final float BURST_WINDOW = 2f;
    /**
     * Also the length of the recent ring buffer.
     */
    private static final int BURST_MAX = 3;

    /**
     * Optional; while it is null, sound returns at once and all critters stay silent.
     */
    private Voice voice;
    /**
     * Clock time of the last play of each sound id, for the SAME_GAP check.
     */
    private final ObjectMap<String, Float> lastSound = new ObjectMap<>();
    /**
     * Times of the last BURST_MAX plays; recentIdx points at the oldest, which is the slot written
     * next.
     */
    private final float[] recent = new float[BURST_MAX];
    private int recentIdx;

    public void setVoice(Voice voice) { this.voice = voice; }

    private void sound(String id, float wx, float wy) {
        if (voice == null) return;
        // Distance is measured from the player, not from the view centre; SOUND_RANGE is 192 px,
        // eight 24 px tiles.
        float dist = (float) Math.hypot(wx - px, wy - py);
        if (dist > SOUND_RANGE) return;
        Float last = lastSound.get(id);
        // Two chirps requested at clock 10.0 and 10.9 play only the first, since 0.9 s is under
        // SAME_GAP.
        if (last != null && clock - last < SAME_GAP) return;
        // no máximo BURST_MAX sons dentro de BURST_WINDOW segundos
        if (clock - recent[recentIdx] < BURST_WINDOW && recent[recentIdx] > 0f) return;
        // Both records are updated before play, so a sound counts toward the limits whatever the
        // Voice does with it.
        lastSound.put(id, clock);
        recent[recentIdx] = clock;
        recentIdx = (recentIdx + 1) % BURST_MAX;
        // Volume is (1 - d/192)^1.5, so a source 96 px away plays at about 0.35. Pan is the x
        // offset over 144 px, clamped: 72 px to the right gives 0.5, and 144 px or more is fully
        // to one side.
        voice.play(id, (float) Math.pow(1f - dist / SOUND_RANGE, 1.5f),
            MathUtils.clamp((wx - px) / 144f, -1f, 1f));
    }

    /**
     * Cell size in world pixels; every conversion between cells and world points uses it.
     */
    private static final int TILE = 24;

    /** Limite de bichos pelo nível de efeitos. */
    private int cap() {
        // Juice level 2 or more allows 12 ground critters, level 1 allows 6, anything else 0,
        // which update treats as fauna switched off.
        int l = Juice.level(Juice.Fx.FAUNA);
        return l >= 2 ? 12 : l == 1 ? 6 : 0;
    }

    /**
     * Mutable state of one animal. Which fields matter depends on state: moveX/moveY only while
     * walking, centre, radius, angle and life only for circling vultures, home and fleeTimer only
     * for butterflies.
     */
    private static final class Critter {
        int sprite;       // -1 = olhos coruja
        int palette;
        int state;
        float posX;
        float posY;            // chão
        float height;          // altura no ar
        float velX;
        float velY;
        float velZ;
        float timer;
        float wobble;
        float moveX;
        float moveY;
        float homeX;
        float homeY;
        float radius;
        float angle;
        float centerX;
        float centerY;
        float life;
        /**
         * Identity token shared by the birds of one flock, compared by reference in scared, flocks
         * and firstOfFlock.
         */
        Object flock;
        float speed;
        /**
         * Whether scared found a hiding spot; targetCellX/Y name its cell, which a runner may
         * enter even when that cell is blocked.
         */
        boolean target;
        float targetX;
        float targetY;
        int targetCellX;
        int targetCellY;
        /**
         * Collisions on the way to cover; after more than 20 the target is dropped.
         */
        int bump;
        float fleeTimer;
        int frame;
        int dir;
        /**
         * Set by step; update removes flagged critters only after all steps and voices have run.
         */
        boolean gone;
        /**
         * A random first delay, so critters spawned together do not call out on the same frame.
         */
        float soundTimer = MathUtils.random(2f, 8f);
    }

    /**
     * Effect kinds: a fish is a 0.75 s jump followed by a splash ring, a splash is the ring alone,
     * a wake is a pair of ripple dots, and a print is a snow footprint.
     */
    private static final int FX_FISH = 0, FX_SPLASH = 1, FX_WAKE = 2, FX_PRINT = 3;

    /**
     * age counts seconds since spawn; update drops the particle once age passes the lifetime for
     * its kind.
     */
    private static final class FxParticle {
        int kind;
        float posX;
        float posY;
        float age;
        /**
         * Set when the fish's splash sound has played, so it plays only once.
         */
        boolean sounded;
        int dir;
    }

    /**
     * Unordered arrays: removeIndex moves the last element into the gap, which is why the removal
     * loops run backwards.
     */
    private final Array<Critter> critters = new Array<>(false, 32);
    /**
     * Sky flock birds; not counted against cap() and moved only by the wind in update.
     */
    private final Array<Critter> sky = new Array<>(false, 12);
    private final Array<FxParticle> fx = new Array<>(false, 64);

    /**
     * Game seconds summed from the clamped dt; sound timestamps and gaps are measured on it.
     */
    private float clock;
    /**
     * Countdowns for ground spawns, sky flocks, fish jumps and crickets; the starting values delay
     * the first of each after fauna starts.
     */
    private float spawnT = 1f;
    private float skyT = 6f;
    private float fishT = 2f;
    private float cricketT = 3f;

    /**
     * Player position, with the view rectangle from (vx0, vy0) to (vx1, vy1) on the next line,
     * copied in by update each frame.
     */
    private float px, py;
    private float vx0, vy0, vx1, vy1;
    private int phase;
    private boolean rain;
    private boolean underground;
    private Habitat hab;
    /**
     * MIN_VALUE means no cell has been seen yet, so the first update records the player's cell
     * without leaving a footprint.
     */
    private int lastPx = Integer.MIN_VALUE;
    private int lastPy;
    /**
     * Sign of the wind, +1 or -1, with zero wind counted as +1; it picks the edge that bats and
     * sky flocks enter from.
     */
    private float windDir = 1f;

    /**
     * Must run each frame before the draw passes: it refreshes every shared field, builds the
     * atlas on first use, runs the spawn timers, steps the critters and ages the effects.
     */
    public void update(float dtIn, Habitat hab, int phase, boolean rain, boolean underground,
                       float windX, float vx0, float vy0, float vx1, float vy1,
                       float px, float py) {
        this.hab = hab;
        this.phase = phase;
        this.rain = rain;
        this.underground = underground;
        windDir = windX < 0 ? -1f : 1f;
        this.vx0 = vx0;
        this.vy0 = vy0;
        this.vx1 = vx1;
        this.vy1 = vy1;
        this.px = px;
        this.py = py;
        // A 0.3 s hitch advances everything by only 0.05 s.
        float dt = Math.min(dtIn, 0.05f);
        clock += dt;

        int cap = cap();
        // With fauna off, all three lists are emptied and the atlas is not built, so the draw
        // methods return early as well.
        if (cap == 0) { critters.clear(); sky.clear(); fx.clear(); return; }

        buildAtlas();
        // pegada na neve quando o jogador muda de célula
        int cellX = MathUtils.floor(px / TILE), cellY = MathUtils.floor(py / TILE);
        if (cellX != lastPx || cellY != lastPy) {
            // print itself ignores cells without snow.
            if (lastPx != Integer.MIN_VALUE) print(px, py);
            lastPx = cellX;
            lastPy = cellY;
        }

        // ---- spawn no chão, um de cada vez, fora da tela
        if ((spawnT -= dt) <= 0f) {
            // At most one spawn attempt per expiry, every 0.6 to 1.6 s, and spawn may still add
            // nothing.
            spawnT = MathUtils.random(0.6f, 1.6f);
            spawn(cap);
        }
        if ((skyT -= dt) <= 0f) {
            // The timer resets even when the conditions fail, so a sky flock can start at most
            // once per 14 to 26 s.
            skyT = MathUtils.random(14f, 26f);
            if (phase == DAY && !rain && !underground) spawnSky();
        }
        // peixes pulam no meio da água (mais à noite e na chuva)
        if ((fishT -= dt * (phase == NIGHT || rain ? 2.2f : 1f)) <= 0f) {
            // At night or in rain the countdown runs 2.2 times faster, so a 3 s wait lasts about
            // 1.4 s.
            fishT = MathUtils.random(1.2f, 3.5f);
            spawnFish();
        }
        // grilo canta de noite no campo e na mata: só som
        if ((cricketT -= dt) <= 0f) {
            cricketT = MathUtils.random(3f, 7f);
            if (phase == NIGHT && !rain && !underground) {
                // A random point 1 to 6 tiles from the player; only field or forest cells (habitat
                // values 1 and 2) get a chirp, and sound still applies its range and rate limits.
                float a = MathUtils.random(MathUtils.PI2);
                float d = MathUtils.random(1f, 6f) * TILE;
                float wx = px + MathUtils.cos(a) * d, wy = py + MathUtils.sin(a) * d;
                int h = habitatAt(MathUtils.floor(wx / TILE), MathUtils.floor(wy / TILE));
                if (h == 1 || h == 2) sound("fauna_cricket", wx, wy);
            }
        }

        // ---- movimento
        float reach = Math.max(vx1 - vx0, vy1 - vy0) * 1.5f;
        // reach, computed above, is 1.5 times the longer view side, for example 720 px for a 480
        // px wide view; step removes critters farther than that from the player.
        for (int i = 0; i < critters.size; i++) step(critters.get(i), dt, reach);
        // Voices run after movement and before removal, so a critter flagged gone on this frame
        // can still make a sound.
        for (int i = 0; i < critters.size; i++) voices(critters.get(i), dt);
        // Going backwards means the swap done by unordered removeIndex never skips an element.
        for (int i = critters.size - 1; i >= 0; i--) if (critters.get(i).gone) critters.removeIndex(i);
        for (int i = sky.size - 1; i >= 0; i--) {
            Critter b = sky.get(i);
            // Sky birds drift at 28 px/s per unit of windX and are dropped 80 px past the downwind
            // edge of the view.
            b.posX += 28f * windX * dt;
            b.wobble += 8f * dt;
            if (windX > 0 ? b.posX > vx1 + 80f : b.posX < vx0 - 80f) sky.removeIndex(i);
        }
        for (int i = fx.size - 1; i >= 0; i--) {
            FxParticle p = fx.get(i);
            p.age += dt;
            // The splash sound is timed to the end of the 0.75 s jump arc that drawAir draws.
            if (p.kind == FX_FISH && !p.sounded && p.age > 0.75f) {
                p.sounded = true;
                sound("fauna_splash", p.posX, p.posY);
            }
            // Lifetimes: fish 1.1 s, wake 1.2 s, footprint 8 s, splash 0.6 s.
            float life = p.kind == FX_FISH ? 1.1f : p.kind == FX_WAKE ? 1.2f : p.kind == FX_PRINT ? 8f : 0.6f;
            if (p.age > life) fx.removeIndex(i);
        }
    }

    /**
     * Order matters: underground overrides everything, then ruin biomes, water, safe cells,
     * blocked cells, snow or ice, sand, trees within one cell, then grass. A grassy cell next to a
     * tree is therefore forest, not field.
     */
    private int habitatAt(int cellX, int cellY) {
        if (underground) return H_UNDER;
        Biome z = hab.zone(cellX, cellY);
        if (z == Biome.RUINS || z == Biome.UNDERGROUND) return H_RUINS;
        int k = hab.kinds(cellX, cellY);
        if ((k & TileKind.WATER.bit) != 0) return H_WATER;
        if (hab.safe(cellX, cellY)) return H_CITY;
        if (hab.blocked(cellX, cellY)) return H_NONE;
        if ((k & (TileKind.SNOW.bit | TileKind.ICE.bit)) != 0) return H_SNOW;
        if ((k & TileKind.SAND.bit) != 0) return H_DESERT;
        if (near(cellX, cellY, TileKind.TREE.bit, 1)) return H_FOREST;
        if ((k & TileKind.GRASS.bit) != 0) return H_FIELD;
        return H_NONE;
    }

    /**
     * Scans the square of side 2r + 1 around the cell, centre included, so r = 1 checks 9 cells
     * and r = 2 checks 25.
     */
    private boolean near(int cellX, int cellY, int bits, int r) {
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++)
                if ((hab.kinds(cellX + dx, cellY + dy) & bits) != 0) return true;
        return false;
    }

    /**
     * Strict bounds, widened by margin on every side.
     */
    private boolean inView(float wx, float wy, float margin) {
        return wx > vx0 - margin && wx < vx1 + margin && wy > vy0 - margin && wy < vy1 + margin;
    }

    /**
     * Linear count over ground critters only; sky birds and effects are not included.
     */
    private int count(int sprite) {
        int n = 0;
        for (Critter c : critters) if (c.sprite == sprite) n++;
        return n;
    }

    /** Célula num anel em volta da tela: nunca dentro dela, nem perto demais do jogador. */
    private boolean ringCell(int[] out) {
        // Offsets scale with each view side, so the ring is elliptical. For a 480x270 view, d runs
        // from 0.55 to 0.75, giving x offsets of 264 to 360 px from the centre, 24 to 120 px past
        // the 240 px half-width.
        float sx = vx1 - vx0, sy = vy1 - vy0;
        float ccx = (vx0 + vx1) / 2f, ccy = (vy0 + vy1) / 2f;
        for (int tries = 0; tries < 20; tries++) {
            float a = MathUtils.random(MathUtils.PI2);
            float d = MathUtils.random(0.55f, 0.55f + 96f / Math.max(sx, sy));
            float wx = ccx + MathUtils.cos(a) * sx * d * 1f, wy = ccy + MathUtils.sin(a) * sy * d * 1f;
            // At diagonal angles the ellipse passes inside the view (at 45 degrees, d = 0.55 is
            // about 0.39 of each side from the centre), so those samples are rejected here.
            if (inView(wx, wy, 8f)) continue;
            // Also rejects points within 6 tiles (144 px) of the player, which matters when the
            // player is not at the view centre.
            if (Math.hypot(wx - px, wy - py) < 6 * TILE) continue;
            out[0] = MathUtils.floor(wx / TILE);
            out[1] = MathUtils.floor(wy / TILE);
            return true;
        }
        // After 20 failed samples the caller skips this spawn.
        return false;
    }

    /**
     * Appends an idle critter with a random first timer, facing and wobble phase; the cap is
     * checked by spawn and flock, not here.
     */
    private Critter add(int sprite, int palette, float wx, float wy) {
        Critter c = new Critter();
        c.sprite = sprite;
        c.palette = palette;
        c.posX = wx;
        c.posY = wy;
        c.state = ST_IDLE;
        c.timer = MathUtils.random(0.3f, 1.5f);
        c.dir = MathUtils.randomBoolean() ? -1 : 1;
        c.wobble = MathUtils.random(6f);
        critters.add(c);
        return c;
    }

    /**
     * Makes one attempt: pick a ring cell, classify it, then try bats, frogs and the habitat table
     * in that order, stopping at the first critter or group added.
     */
    private void spawn(int cap) {
        // Checked again in flock, since one call can add up to five birds.
        if (critters.size >= cap) return;
        int[] cell = new int[2];
        if (!ringCell(cell)) return;
        int cellX = cell[0], cellY = cell[1];
        int hab = habitatAt(cellX, cellY);
        // World point near the cell centre, jittered by up to 4 px each way.
        float wx = cellX * TILE + TILE / 2f + MathUtils.random(-4f, 4f);
        float wy = cellY * TILE + TILE / 2f + MathUtils.random(-4f, 4f);
        boolean day = phase == DAY, dusk = phase == DUSK, night = phase == NIGHT;

        // morcegos: de noite, ao entardecer em ruínas e subsolo, ou às vezes no subsolo
        if ((night || (hab == H_RUINS || hab == H_UNDER) && dusk
            || hab == H_UNDER && MathUtils.randomBoolean()) && count(BAT) < 3 && MathUtils.random() < 0.35f) {
            // In the test above, && binds tighter than ||: the cases are night, or dusk in ruins
            // or underground, or underground on a coin flip, and then fewer than 3 bats and a 35%
            // roll. Bats start 10 px outside the upwind edge and fly with the wind at 30 to 50
            // px/s.
            Critter b = add(BAT, 8, windDir > 0 ? vx0 - 10f : vx1 + 10f, MathUtils.random(vy0 + 10f, vy1 - 10f));
            b.state = ST_FLY;
            b.height = 30f;
            b.velX = MathUtils.random(30f, 50f) * windDir;
            b.velY = MathUtils.random(-10f, 10f);
            return;
        }
        // sapo: de noite ou na chuva, perto d'água
        if ((night || rain) && hab != H_WATER && hab != H_CITY && count(FROG) < 4
            && !this.hab.blocked(cellX, cellY) && near(cellX, cellY, TileKind.WATER.bit, 1) && MathUtils.randomBoolean()) {
            // Frogs need, at night or in rain, an unblocked cell that is neither water nor city,
            // with water in the 3x3 around it, plus a coin flip; at most 4.
            add(FROG, 0, wx, wy);
            return;
        }

        switch (hab) {
            case H_FOREST:
            case H_FIELD: {
                // One roll r serves every test below, so the thresholds act cumulatively: flock
                // under 0.35, butterfly under 0.6, rabbit under 0.85, squirrel under 0.8. A test
                // that fails its other conditions falls through, so a low r can still give a
                // rabbit. Fields at night spawn nothing here.
                float r = MathUtils.random();
                if (hab == H_FOREST && night) {
                    // Forest at night only tries owls.
                    if (countOwls() < 3) spawnOwl();
                } else if (!night) {
                    if (r < 0.35f && flocks(0) < 2) { flock(cellX, cellY, 0, cap); return; }
                    if (r < 0.6f && day && !rain && count(BFLY) < 4 && near(cellX, cellY, TileKind.FLOWER.bit | TileKind.BUSH.bit, 2)) { bfly(wx, wy); return; }
                    if (hab != H_FOREST && r < 0.85f && !rain && count(RABBIT) < 2) { add(RABBIT, 0, wx, wy); return; }
                    if (hab == H_FOREST && r < 0.8f && day && count(SQUIRREL) < 2) { add(SQUIRREL, 0, wx, wy); return; }
                    // Deer: one at a time, at dusk or on a 25% roll, and only when more than 9
                    // tiles (216 px) from the player.
                    if (hab == H_FOREST && (dusk || MathUtils.random() < 0.25f) && count(DEER) < 1 && Math.hypot(wx - px, wy - py) > 9 * TILE) add(DEER, 0, wx, wy);
                }
                break;
            }
            case H_CITY:
                // Palette 1 flocks are the city birds; flocks() counts them apart from palette 0
                // flocks.
                if (day && MathUtils.random() < 0.5f && flocks(1) < 2) { flock(cellX, cellY, 1, cap); return; }
                if (count(CAT) < 1 && MathUtils.random() < 0.4f) { add(CAT, 4, wx, wy); return; }
                if (night && count(RAT) < 3) { add(RAT, 5, wx, wy); return; }
                break;
            case H_WATER: {
                // pato só onde a célula está toda cercada de água
                boolean shallow = true;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if ((this.hab.kinds(cellX + dx, cellY + dy) & TileKind.WATER.bit) == 0) shallow = false;
                // A shore cell fails the 3x3 water test, so ducks start away from banks, and
                // ST_SWIM then keeps them in water.
                if (!night && shallow && count(DUCK) < 3) { add(DUCK, 6, wx, wy).state = ST_SWIM; return; }
                break;
            }
            case H_DESERT:
                // Vultures ignore the ring cell: each circles a centre inside the middle 60% of
                // the view, radius 30 to 55 px, at 70 px height for 18 to 30 s.
                if (day && MathUtils.random() < 0.3f && count(VULTURE) < 2) { Critter v = add(VULTURE, 10, 0, 0); v.state = ST_CIRCLE; v.centerX = MathUtils.random(vx0 + (vx1 - vx0) * 0.2f, vx1 - (vx1 - vx0) * 0.2f); v.centerY = MathUtils.random(vy0 + (vy1 - vy0) * 0.2f, vy1 - (vy1 - vy0) * 0.2f); v.radius = MathUtils.random(30f, 55f); v.angle = MathUtils.random(6f); v.height = 70f; v.life = MathUtils.random(18f, 30f); v.posX = v.centerX; v.posY = v.centerY; return; }
                if (day && count(LIZARD) < 3) { add(LIZARD, 0, wx, wy); return; }
                if (!day && count(SCORP) < 3) { add(SCORP, 0, wx, wy); return; }
                break;
            case H_SNOW:
                if (count(FOX) < 1 && MathUtils.randomBoolean()) { add(FOX, 2, wx, wy); return; }
                if (!night && count(PENGUIN) < 3) { add(PENGUIN, 3, wx, wy); return; }
                break;
            case H_RUINS:
            case H_UNDER:
                // Hangers need this cell free and the cell at cellY + 1 blocked; they sit on the
                // shared edge of the two and wait in ST_HANG.
                if (day && hab == H_RUINS && MathUtils.randomBoolean() && count(HANG) < 4
                    && this.hab.blocked(cellX, cellY + 1) && !this.hab.blocked(cellX, cellY)) {
                    Critter h = add(HANG, 8, wx, (cellY + 1) * TILE);
                    h.state = ST_HANG;
                    return;
                }
                if (count(RAT) < 3) { add(RAT, 5, wx, wy); return; }
                break;
        }
    }

    /**
     * Owls are counted by their ST_EYES state, not by sprite.
     */
    private int countOwls() {
        int n = 0;
        for (Critter c : critters) if (c.state == ST_EYES) n++;
        return n;
    }

    /**
     * Up to six random points within the view plus 4 tiles. Both the cell and the one at cellY - 1
     * must hold trees, and the point must be 4 tiles (96 px) from the player. Unlike ring spawns,
     * owls can appear inside the view.
     */
    private void spawnOwl() {
        for (int i = 0; i < 6; i++) {
            float wx = MathUtils.random(vx0 - 4 * TILE, vx1 + 4 * TILE);
            float wy = MathUtils.random(vy0 - 4 * TILE, vy1 + 4 * TILE);
            int cellX = MathUtils.floor(wx / TILE), cellY = MathUtils.floor(wy / TILE);
            if ((hab.kinds(cellX, cellY) & TileKind.TREE.bit) == 0) continue;
            if ((hab.kinds(cellX, cellY - 1) & TileKind.TREE.bit) == 0) continue;
            if (Math.hypot(wx - px, wy - py) < 4 * TILE) continue;
            Critter o = add(OWL, 0, cellX * TILE + TILE / 2f, cellY * TILE + TILE / 2f + 2f);
            o.state = ST_EYES;
            return;
        }
    }

    /**
     * Distinct flock tokens among birds of one palette, so a flock of five counts once.
     */
    private int flocks(int palette) {
        HashSet<Object> ids = new HashSet<>();
        for (Critter c : critters)
            if (c.sprite == BIRD && c.palette == palette && c.flock != null) ids.add(c.flock);
        return ids.size();
    }

    private void flock(int cellX, int cellY, int palette, int cap) {
        // MathUtils.random(int) includes its bound, so n is 3 to 5 in dry weather and exactly 3 in
        // rain; if the whole flock would pass cap, none is added.
        int n = MathUtils.random(rain ? 0 : 2) + 3;
        if (critters.size + n > cap) return;
        // A fresh Object serves only as an identity shared by the members.
        Object id = new Object();
        for (int i = 0; i < n; i++) {
            Critter c = add(BIRD, palette,
                cellX * TILE + TILE / 2f + MathUtils.random(-14f, 14f),
                cellY * TILE + TILE / 2f + MathUtils.random(-10f, 10f));
            c.flock = id;
        }
    }

    private void bfly(float wx, float wy) {
        int[] variants = {0, 11, 12, 13};
        // random(3) includes 3, so each of the four butterfly palettes can be picked.
        Critter b = add(BFLY, variants[MathUtils.random(3)], wx, wy);
        b.state = ST_FLUTTER;
        // home is the spawn point; flutter later wanders within about a tile of it.
        b.homeX = b.targetX = wx;
        b.homeY = b.targetY = wy;
        b.height = 8f;
    }

    /** Bando em V cruzando o céu a favor do vento. */
    private void spawnSky() {
        // Flight line lies between 20% above the bottom and 15% below the top of the view.
        float base = MathUtils.random(vy0 + (vy1 - vy0) * 0.2f, vy1 - (vy1 - vy0) * 0.15f);
        float startX = windDir > 0 ? vx0 - 30f : vx1 + 30f;
        for (int i = 0; i < 7; i++) {
            // i = 0 leads; i = 1 to 6 fall in rows 1, 1, 2, 2, 3, 3, alternating sides +1 and -1.
            // Each row sits 7 px further upwind and 5 px further out, forming the V, and wobble =
            // i staggers the frame each bird shows.
            int row = (i + 1) / 2, side = i % 2 == 1 ? 1 : -1;
            Critter b = new Critter();
            b.posX = startX - row * 7f * windDir;
            b.posY = base + side * row * 5f;
            b.wobble = i;
            sky.add(b);
        }
    }

    /**
     * Four tries at a random point in the view; the first cell whose 3x3 is all water gets a jump
     * at its centre, facing a random way.
     */
    private void spawnFish() {
        for (int i = 0; i < 4; i++) {
            float wx = MathUtils.random(vx0, vx1), wy = MathUtils.random(vy0, vy1);
            int cellX = MathUtils.floor(wx / TILE), cellY = MathUtils.floor(wy / TILE);
            boolean shallow = true;
            for (int dy = -1; dy <= 1 && shallow; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    if ((hab.kinds(cellX + dx, cellY + dy) & TileKind.WATER.bit) == 0) { shallow = false; break; }
            if (!shallow) continue;
            FxParticle p = new FxParticle();
            p.kind = FX_FISH;
            p.posX = cellX * TILE + TILE / 2f;
            p.posY = cellY * TILE + TILE / 2f;
            p.dir = MathUtils.randomBoolean() ? -1 : 1;
            fx.add(p);
            break;
        }
    }

    /**
     * Footprints appear only on snow cells, 6 px below the point with up to 2 px of jitter, and
     * fade over 8 s.
     */
    private void print(float wx, float wy) {
        int cellX = MathUtils.floor(wx / TILE), cellY = MathUtils.floor(wy / TILE);
        if (hab == null || (hab.kinds(cellX, cellY) & TileKind.SNOW.bit) == 0) return;
        FxParticle p = new FxParticle();
        p.kind = FX_PRINT;
        p.posX = wx + MathUtils.random(-2f, 2f);
        p.posY = wy - 6f;
        fx.add(p);
    }

    // ---------------------------------------------------------------- medo

    private float scare(Critter c) {
        // Fright radius in tiles for scaredBy; palette 1 birds let the player come closer than
        // other birds, and sprites not listed use 2.
        switch (c.sprite) {
            case BIRD: return c.palette == 1 ? 2.5f : 3f;
            case RABBIT: return 3.5f;
            case SQUIRREL: return 3f;
            case DEER: return 5f;
            case FOX: return 4f;
            case CAT: return 1.5f;
            case PENGUIN: return 2f;
            case LIZARD: return 2.5f;
            case SCORP: return 1.5f;
            case RAT: return 2f;
            default: return 2f;
        }
    }

    /** Quem assusta o bicho: -1 o jogador, um índice de toque de PlantBend
     *  (exceto toques com id -2147483647), ou -2 ninguém. */
    private int scaredBy(Critter c, float rTiles) {
        // The player is checked against the full radius and plant touches against half. A rabbit
        // at 3.5 tiles flees the player within 84 px and a touch within 42 px, and the player is
        // tested first.
        float r = rTiles * TILE;
        if (Math.hypot(c.posX - px, c.posY - py) < r) return -1;
        for (int i = 0; i < PlantBend.touchCount(); i++) {
            if (PlantBend.touchId(i) == -2147483647) continue;
            if (Math.hypot(c.posX - PlantBend.touchX(i), c.posY - PlantBend.touchY(i)) < 0.5f * r) return i;
        }
        return -2;
    }

    /**
     * Which cells count as hiding places for each species. Rock means a ROCK tile, or any blocked
     * cell with neither tree nor water. Sprites not listed, such as frogs and birds, have no
     * cover.
     */
    private boolean cover(int sprite, int cellX, int cellY) {
        int k = hab.kinds(cellX, cellY);
        boolean tree = (k & TileKind.TREE.bit) != 0;
        boolean rock = (k & TileKind.ROCK.bit) != 0 || hab.blocked(cellX, cellY) && !tree && (k & TileKind.WATER.bit) == 0;
        switch (sprite) {
            case RABBIT: return tree || (k & (TileKind.BUSH.bit | TileKind.FLOWER.bit)) != 0;
            case SQUIRREL:
            case DEER: return tree;
            case FOX: return tree || rock;
            case CAT: return rock || tree;
            case PENGUIN: return (k & TileKind.WATER.bit) != 0;
            case LIZARD:
            case RAT: return rock;
            default: return false;
        }
    }

    /**
     * Whether the current phase and weather suit the sprite. A critter that stops fitting is not
     * removed at once but as soon as it is 8 px outside the view, at the end of step.
     */
    private boolean fitsNow(Critter c) {
        boolean day = phase == DAY, night = phase == NIGHT;
        switch (c.sprite) {
            case BIRD: return !night;
            case OWL: return true;
            case BFLY: return day && !rain;
            case RABBIT: return !night;
            case SQUIRREL:
            case LIZARD: return day;
            case SCORP: return !day;
            case DEER:
            case VULTURE: return true;
            case FOX:
            case CAT: return true;
            case PENGUIN: return !night;
            case RAT: return true;
            case FROG: return night || rain;
            case DUCK: return !night;
            case HANG: return day;
            case BAT: return !day || underground;
            default: return true;
        }
    }

    private void scared(Critter c, float sx, float sy) {
        float vx = c.posX - sx, vy = c.posY - sy;
        // The unit vector away from the source uses a length of at least 1, so a source exactly on
        // the critter still gives finite numbers.
        float d = Math.max(1f, (float) Math.hypot(vx, vy));
        vx /= d;
        vy /= d;
        // pássaro: o bando todo levanta voo
        if (c.sprite == BIRD) {
            sound("fauna_flap", c.posX, c.posY);
            // Each idle or walking bird with the same flock token takes off away from the source
            // at its own speed and climbs at 45 to 60 px/s; birds already flying are left as they
            // are.
            for (Critter o : critters) {
                if (o.flock != c.flock || o.state != ST_IDLE && o.state != ST_WALK) continue;
                float ox = o.posX - sx, oy = o.posY - sy;
                float od = Math.max(1f, (float) Math.hypot(ox, oy));
                o.state = ST_FLY;
                o.velX = ox / od * MathUtils.random(55f, 75f);
                o.velY = oy / od * MathUtils.random(40f, 60f);
                o.velZ = MathUtils.random(45f, 60f);
                o.dir = o.velX < 0 ? -1 : 1;
            }
            return;
        }
        // Scorpions burrow: ST_SINK fades them in place over 0.8 s.
        if (c.sprite == SCORP) { c.state = ST_SINK; c.timer = 0.8f; return; }
        // Frogs hop at 40 px/s for 0.35 s, with a splash ring 14 px ahead, and step then removes
        // them.
        if (c.sprite == FROG) {
            c.state = ST_RUN;
            c.velX = vx * 40f;
            c.velY = vy * 40f;
            c.timer = 0.35f;
            FxParticle p = new FxParticle();
            p.kind = FX_SPLASH;
            p.posX = c.posX + vx * 14f;
            p.posY = c.posY + vy * 14f;
            fx.add(p);
            sound("fauna_splash", p.posX, p.posY);
            return;
        }
        // Flight speed in px/s, 50 for sprites without a case.
        float speed = 50f;
        switch (c.sprite) {
            case RABBIT: speed = 70f; break;
            case SQUIRREL: speed = 60f; break;
            case DEER: speed = 60f; break;
            case FOX: speed = 65f; break;
            case CAT: speed = 50f; break;
            case PENGUIN: speed = 30f; break;
            case LIZARD: speed = 80f; break;
            case RAT: speed = 70f; break;
            case DUCK: speed = 50f; break;
        }
        c.speed = speed;
        // corre pro melhor esconderijo num raio de 8 células
        c.state = ST_RUN;
        c.timer = 0f;
        c.bump = 0;
        c.target = false;
        int cellX = MathUtils.floor(c.posX / TILE), cellY = MathUtils.floor(c.posY / TILE);
        float bestScore = Float.MAX_VALUE;
        // Searches the 17x17 cells around the critter. The target is the point of the cell, inset
        // 2 px, nearest to the critter. Lower score wins: closeness counts fully and distance from
        // the scare counts 0.6. A cell 48 px away and 120 px from the scare scores 48 - 72 = -24,
        // beating one 24 px away and 40 px from it (24 - 24 = 0).
        for (int gy = -8; gy <= 8; gy++)
            for (int gx = -8; gx <= 8; gx++) {
                int checkX = cellX + gx, checkY = cellY + gy;
                if (!cover(c.sprite, checkX, checkY)) continue;
                float tx = MathUtils.clamp(c.posX, checkX * TILE + 2, checkX * TILE + TILE - 2);
                float ty = MathUtils.clamp(c.posY, checkY * TILE + 2, checkY * TILE + TILE - 2);
                float dMesmo = (float) Math.hypot(tx - c.posX, ty - c.posY);
                float dSusto = (float) Math.hypot(tx - sx, ty - sy);
                if (dSusto < dMesmo * 0.8f) continue; // esconderijo do lado do susto não vale
                float score = dMesmo - dSusto * 0.6f;
                if (score < bestScore) {
                    bestScore = score;
                    c.target = true;
                    c.targetX = tx;
                    c.targetY = ty;
                    c.targetCellX = checkX;
                    c.targetCellY = checkY;
                }
            }
        // With cover found, ST_RUN sets the velocity each frame; without it, the critter runs
        // straight away from the scare at its speed.
        if (c.target) c.dir = c.targetX < c.posX ? -1 : 1;
        else {
            c.velX = vx * speed;
            c.velY = vy * speed;
            c.dir = vx < 0 ? -1 : 1;
        }
    }

    // ---------------------------------------------------------------- passo

    private void step(Critter c, float dt, float reach) {
        // Taken before this frame's movement, and used by the eye, hanger, swim, flutter and reach
        // checks.
        float distPlayer = (float) Math.hypot(c.posX - px, c.posY - py);
        // wobble grows by 10 per second and drives frames and sways: wobble/3 flips a walking
        // frame every 0.3 s, and wobble/2 a running one every 0.2 s.
        c.wobble += dt * 10f;

        switch (c.state) {
            case ST_IDLE:
            case ST_WALK: {
                // A fright interrupts idling or walking at once; scared sets the new state, and
                // the rest of this case is skipped.
                int chaseCell = scaredBy(c, scare(c));
                if (chaseCell != -2) { scared(c, chaseCell == -1 ? px : PlantBend.touchX(chaseCell),
                    chaseCell == -1 ? py : PlantBend.touchY(chaseCell)); break; }
                c.timer -= dt;
                if (c.timer <= 0f) {
                    // Every 0.5 to 2.2 s the frame flips, and on a coin flip any non-frog picks a
                    // step target.
                    c.timer = MathUtils.random(0.5f, 2.2f);
                    c.frame = 1 - c.frame;
                    if (MathUtils.randomBoolean() && c.sprite != FROG) {
                        // passo curto até um ponto livre
                        float range = c.sprite == RABBIT ? 10f : c.sprite == SQUIRREL ? 8f : c.sprite == DEER ? 6f : c.sprite == LIZARD ? 16f : c.sprite == SCORP ? 5f : c.sprite == FOX ? 9f : c.sprite == PENGUIN ? 4f : c.sprite == RAT ? 14f : 5f;
                        float a = MathUtils.random(MathUtils.PI2);
                        // Vertical reach is 0.7 of horizontal, and only the destination cell is
                        // checked for blocking.
                        float tx = c.posX + MathUtils.cos(a) * range, ty = c.posY + MathUtils.sin(a) * range * 0.7f;
                        if (!hab.blocked(MathUtils.floor(tx / TILE), MathUtils.floor(ty / TILE))) {
                            c.dir = tx < c.posX ? -1 : 1;
                            c.moveX = tx;
                            c.moveY = ty;
                            c.state = ST_WALK;
                        }
                    }
                }
                if (c.state == ST_WALK) {
                    float dx = c.moveX - c.posX, dy = c.moveY - c.posY;
                    float d = (float) Math.hypot(dx, dy);
                    // Walking speeds in px/s; everything not named walks at 14.
                    float speed = c.sprite == LIZARD ? 40f : c.sprite == RAT ? 36f : c.sprite == RABBIT ? 22f : 14f;
                    float move = speed * dt;
                    if (d <= move) {
                        c.posX = c.moveX;
                        c.posY = c.moveY;
                        c.state = ST_IDLE;
                        // Fox and penguin leave a print where a step ends; print ignores cells
                        // without snow.
                        if (c.sprite == FOX || c.sprite == PENGUIN) print(c.posX, c.posY);
                    } else {
                        c.posX += dx / d * move;
                        c.posY += dy / d * move;
                        c.frame = MathUtils.floor(c.wobble / 3f) % 2;
                    }
                }
                break;
            }

            case ST_RUN: {
                c.frame = MathUtils.floor(c.wobble / 2f) % 2;
                // The chance of 6 * dt per frame gives about six prints per second while running.
                if ((c.sprite == FOX || c.sprite == PENGUIN) && MathUtils.random() < 6f * dt) print(c.posX, c.posY);
                // corre até o esconderijo e some nele
                if (c.target) {
                    float dx = c.targetX - c.posX, dy = c.targetY - c.posY;
                    float d = Math.max(1f, (float) Math.hypot(dx, dy));
                    // Within 5 px of the target the runner switches to hiding and fades for 0.45
                    // s.
                    if (d < 5f) { c.state = ST_HIDE; c.timer = 0.45f; break; }
                    c.velX = dx / d * c.speed;
                    c.velY = dy / d * c.speed;
                    c.dir = dx < 0 ? -1 : 1;
                }
                float nx = c.posX + c.velX * dt, ny = c.posY + c.velY * dt;
                int ncellX = MathUtils.floor(nx / TILE), ncellY = MathUtils.floor(ny / TILE);
                // a célula do esconderijo pode ser bloqueada; o sapo pula por cima de tudo
                boolean preyButt = c.target && ncellX == c.targetCellX && ncellY == c.targetCellY;
                if (hab.blocked(ncellX, ncellY) && !preyButt && c.sprite != FROG) {
                    // bateu: vira pra um lado e, depois de 20 batidas, desiste do esconderijo
                    float ang = MathUtils.atan2(c.velY, c.velX) + (MathUtils.randomBoolean() ? 1.3f : -1.3f);
                    float sp = Math.max(30f, c.speed);
                    c.velX = MathUtils.cos(ang) * sp;
                    c.velY = MathUtils.sin(ang) * sp;
                    if (c.target && ++c.bump > 20) c.target = false;
                } else { c.posX = nx; c.posY = ny; }
                if (c.sprite == FROG) {
                    c.timer -= dt;
                    if (c.timer <= 0f) c.gone = true;
                }
                // Any runner more than 30 px outside the view is removed.
                if (!inView(c.posX, c.posY, 30f)) c.gone = true;
                break;
            }

            case ST_FLY: {
                c.posX += c.velX * dt;
                c.posY += c.velY * dt;
                // Climbs to at most 70 px; the view test below uses the drawn position posY +
                // height with a 60 px margin.
                c.height = Math.min(70f, c.height + c.velZ * dt);
                if (c.sprite == BAT) {
                    // Bats weave: sine-based pushes on both axes make the path wander.
                    c.velY += MathUtils.sin(c.wobble * 0.6f) * 60f * dt;
                    c.velX += MathUtils.cos(c.wobble * 0.4f) * 30f * dt;
                }
                if (!inView(c.posX, c.posY + c.height, 60f)) c.gone = true;
                break;
            }

            case ST_SINK:
                c.timer -= dt;
                if (c.timer <= 0f) c.gone = true;
                break;

            case ST_EYES:
                c.timer -= dt;
                if (c.timer <= 0f) {
                    // Blink: an eyes-off spell (frame 1) ends at the next tick, and from frame 0
                    // the eyes go dark with a 25% chance; each spell lasts 0.15 to 3 s.
                    c.timer = MathUtils.random(0.15f, 3f);
                    c.frame = c.frame == 1 || MathUtils.random() >= 0.25f ? 0 : 1;
                }
                // Owls leave when the player comes within 72 px (3 tiles) or when the phase is no
                // longer night.
                if (distPlayer < 72f || phase != NIGHT) c.gone = true;
                break;

            case ST_HANG:
                // A hanger within 36 px of the player becomes a flying bat, keeping palette 8,
                // which the bat frames also use.
                if (distPlayer < 36f) {
                    c.sprite = BAT;
                    c.state = ST_FLY;
                    c.velX = MathUtils.random(-40f, 40f);
                    c.velY = MathUtils.random(20f, 40f);
                    c.height = 10f;
                }
                break;

            case ST_SWIM: {
                // nada pra longe do jogador
                if (distPlayer < 72f) {
                    // Flees straight away from the player at 22 px/s.
                    float vx = c.posX - px, vy = c.posY - py;
                    float d = Math.max(1f, (float) Math.hypot(vx, vy));
                    c.velX = vx / d * 22f;
                    c.velY = vy / d * 22f;
                } else {
                    c.timer -= dt;
                    if (c.timer <= 0f) {
                        // deriva lenta na água
                        c.timer = MathUtils.random(1f, 3f);
                        float a = MathUtils.random(MathUtils.PI2);
                        c.velX = MathUtils.cos(a) * 6f;
                        c.velY = MathUtils.sin(a) * 4f;
                    }
                }
                float nx = c.posX + c.velX * dt, ny = c.posY + c.velY * dt;
                int ncellX = MathUtils.floor(nx / TILE), ncellY = MathUtils.floor(ny / TILE);
                // só anda na água; na margem, volta
                if ((hab.kinds(ncellX, ncellY) & TileKind.WATER.bit) != 0) {
                    c.posX = nx;
                    c.posY = ny;
                    // Facing updates only above 1 px/s horizontally, so near-vertical drift keeps
                    // the last facing.
                    if (Math.abs(c.velX) > 1f) c.dir = c.velX < 0 ? -1 : 1;
                    // Wakes appear about 10 times per second above 10 px/s and 3 times otherwise,
                    // 3 px behind the duck.
                    if (MathUtils.random() < (Math.hypot(c.velX, c.velY) > 10 ? 10 : 3) * dt) {
                        FxParticle w = new FxParticle();
                        w.kind = FX_WAKE;
                        w.posX = c.posX - c.dir * 3;
                        w.posY = c.posY - 2f;
                        fx.add(w);
                    }
                } else { c.velX = -c.velX; c.velY = -c.velY; }
                break;
            }

            case ST_CIRCLE: {
                // 0.45 rad/s is one lap in about 14 s; the y radius is 0.6 of the x radius, and
                // facing follows the sign of sin(angle).
                c.angle += 0.45f * dt;
                c.posX = c.centerX + MathUtils.cos(c.angle) * c.radius;
                c.posY = c.centerY + MathUtils.sin(c.angle) * c.radius * 0.6f;
                c.dir = MathUtils.sin(c.angle) > 0 ? 1 : -1;
                c.life -= dt;
                if (c.life <= 0f) c.gone = true;
                break;
            }

            case ST_FLUTTER: {
                // borboleta: voa em volta de casa e foge do jogador
                if (distPlayer < 36f) {
                    float vx = c.posX - px, vy = c.posY - py;
                    float d = Math.max(1f, (float) Math.hypot(vx, vy));
                    // The flee target is 2 tiles (48 px) directly away, and fleeTimer keeps the
                    // faster 38 px/s speed for 2.5 s.
                    c.targetX = c.posX + vx / d * 2f * TILE;
                    c.targetY = c.posY + vy / d * 2f * TILE;
                    c.fleeTimer = 2.5f;
                }
                c.fleeTimer -= dt;
                // A new wander target around home is chosen only once fleeing has ended and the
                // current target is within 3 px.
                if (c.fleeTimer <= 0f && Math.hypot(c.targetX - c.posX, c.targetY - c.posY) < 3f) {
                    c.targetX = c.homeX + MathUtils.random(-1.2f, 1.2f) * TILE;
                    c.targetY = c.homeY + MathUtils.random(-1f, 1f) * TILE;
                }
                // fora do dia ou na chuva: sobe e some
                if (phase != DAY || rain) {
                    c.targetY = c.posY + 100f;
                    c.fleeTimer = 1f;
                    // Rising at 10 px/s from the hover height of about 8 takes over 3 s to pass 40
                    // and vanish.
                    c.height += 10f * dt;
                    if (c.height > 40f) c.gone = true;
                }
                float tdx = c.targetX - c.posX, tdy = c.targetY - c.posY;
                float td = Math.max(1f, (float) Math.hypot(tdx, tdy));
                float descend = c.fleeTimer > 0f ? 38f : 16f;
                // Adds a sideways sway of up to 8 px/s from the wobble.
                c.posX += tdx / td * descend * dt + MathUtils.sin(c.wobble * 0.07f) * 8f * dt;
                c.posY += tdy / td * descend * dt;
                // Height is reset to the hover band only while hovering by day without rain, so a
                // butterfly that is rising keeps climbing until it goes past 40.
                if (phase == DAY && !rain && c.height < 30f) c.height = 8f + MathUtils.sin(c.wobble * 0.03f) * 3f;
                break;
            }

            case ST_HIDE:
                c.timer -= dt;
                // Hidden critters drift on at 30% of their last velocity while fading.
                c.posX += c.velX * dt * 0.3f;
                c.posY += c.velY * dt * 0.3f;
                if (c.timer <= 0f) c.gone = true;
                break;
        }

        // longe demais do jogador
        if (distPlayer > reach) c.gone = true;
        // fora da sua hora: some assim que sai da tela
        if (!fitsNow(c) && !inView(c.posX, c.posY + c.height, 8f)) c.gone = true;
    }

    /** Sons dos bichos, cada um no seu intervalo; no bando só o primeiro canta. */
    private void voices(Critter c, float dt) {
        // Each critter counts down on its own timer. When it expires, a new wait starts (3 to 8 s,
        // longer for frogs, owls and ducks) whether or not a sound is chosen, so silent critters
        // simply check again later.
        c.soundTimer -= dt;
        if (c.soundTimer > 0f) return;
        String id = null;
        float gap = 3f, gap2 = 8f;
        // Only idle birds chirp, and in a flock only the member that firstOfFlock picks; owls are
        // matched by state, and ducks in any state.
        if (c.sprite == BIRD && c.state == ST_IDLE
            && (c.flock == null || firstOfFlock(c))) id = "fauna_chirp";
        else if (c.sprite == FROG && c.state == ST_IDLE) { id = "fauna_croak"; gap = 4f; gap2 = 10f; }
        else if (c.state == ST_EYES) { id = "fauna_owl"; gap = 10f; gap2 = 25f; }
        else if (c.sprite == BAT && c.state == ST_FLY) id = "fauna_bat";
        else if (c.sprite == DUCK) { id = "fauna_quack"; gap = 6f; gap2 = 15f; }
        c.soundTimer = MathUtils.random(gap, gap2);
        // The position includes height, so flying bats are panned and attenuated where they are
        // drawn.
        if (id != null) sound(id, c.posX, c.posY + c.height);
    }

    /**
     * True when c is the first critter in list order carrying its flock token; drawGround re-sorts
     * the list by y every frame, so the bird that sings can change.
     */
    private boolean firstOfFlock(Critter c) {
        for (Critter o : critters) if (o.flock == c.flock) return o == c;
        return true;
    }

    // ---------------------------------------------------------------- render

    public void drawGround(Batch b) {
        // Returns if no update has built the atlas yet, or while fauna is off; otherwise it tints
        // the batch freely and restores the saved packed colour at the end.
        if (atlas == null || cap() == 0) return;
        float saved = b.getPackedColor();
        // efeitos no chão: pegadas, esteiras e respingos
        for (FxParticle p : fx) {
            if (p.kind == FX_PRINT) {
                // Print: two dots 2 px apart, the second 1 px lower, fading linearly over 8 s from
                // 0.55 alpha.
                b.setColor(0.6f, 0.65f, 0.75f, Math.max(0f, 1f - p.age / 8f) * 0.55f);
                b.draw(white, Math.round(p.posX), Math.round(p.posY), 1, 1);
                b.draw(white, Math.round(p.posX + 2), Math.round(p.posY - 1), 1, 1);
                continue;
            }
            if (p.kind == FX_WAKE) {
                // Wake: two dots spreading from 2 px at 6 px/s, fading over the 1.2 s life.
                float spread = 2f + p.age * 6f;
                b.setColor(0.85f, 0.93f, 1f, 1f - p.age / 1.2f);
                b.draw(white, Math.round(p.posX - spread), Math.round(p.posY), 1, 1);
                b.draw(white, Math.round(p.posX + spread), Math.round(p.posY), 1, 1);
                continue;
            }
            // Only splashes, and fish past their jump, reach the ring code.
            if (p.kind != FX_SPLASH && !(p.kind == FX_FISH && p.age > 0.75f)) continue;
            // splash/mergulho: anelzinho de respingos que abre e some
            float t = p.kind == FX_FISH ? p.age - 0.75f : p.age;
            // The radius grows 14 px/s from 1 and is squashed to 0.45 vertically, with alpha
            // fading over 0.5 s; for a fish, t counts from the end of its jump at 0.75 s.
            float ring = t * 14f + 1f;
            b.setColor(0.91f, 0.96f, 1f, Math.max(0f, 1f - t / 0.5f));
            for (int i = 0; i < 16; i++) {
                float a = i / 16f * MathUtils.PI2;
                b.draw(white, Math.round(p.posX + MathUtils.cos(a) * ring),
                    Math.round(p.posY + MathUtils.sin(a) * ring * 0.45f), 1, 1);
            }
        }
        // sombras dos bichos no ar
        b.setColor(0, 0, 0, 0.22f);
        for (Critter c : critters) {
            // Shadows only for critters more than 2 px up; owl eyes get none.
            if (c.height <= 2f || c.state == ST_EYES) continue;
            // Width is 6 for vultures and 2 for butterflies; otherwise 5 - height/20 with a floor
            // of 2, so a bird at 30 px gives 3.5, rounded to 4. The vulture shadow moves 20 px in
            // x and 30 px lower.
            float r = c.sprite == VULTURE ? 6f : c.sprite == BFLY ? 2f : Math.max(2f, 5f - c.height / 20f);
            b.draw(white, Math.round(c.posX - r / 2f + (c.sprite == VULTURE ? 20 : 0)),
                Math.round(c.posY - 2 - (c.sprite == VULTURE ? 30 : 0)), Math.round(r), 1);
        }
        // céu: sombras do bando passando (mais claras que as terrestres)
        b.setColor(0, 0, 0, 0.16f);
        // Each sky bird casts a 3x1 shadow 18 px downwind and 34 px below it.
        for (Critter s : sky) b.draw(white, Math.round(s.posX + windDir * 18f), Math.round(s.posY - 34f), 3, 1);
        b.setColor(1, 1, 1, 1);
        // corpos, do Y maior pro menor
        critters.sort((u, v) -> Float.compare(v.posY, u.posY));
        for (Critter c : critters) {
            // The body pass skips anything airborne or hanging, owl eyes and any negative sprite;
            // drawAir and drawAfterLight draw those.
            if (c.height > 2f || c.state == ST_EYES || c.state == ST_HANG || c.sprite < 0) continue;
            int s = c.sprite;
            TextureRegion r = region(s, c.palette, 0);
            if (r == null) continue;
            // Centres on the width of frame 0, even where another frame is wider.
            float w = r.getRegionWidth();
            if (c.state == ST_SINK) {
                // afunda e some
                float k = Math.max(0f, c.timer / 0.8f);
                b.setColor(1, 1, 1, k);
                draw(b, s, c.palette, c.frame, c.posX - w / 2f, c.posY - 3f - (1f - k) * 6f, c.dir < 0);
                b.setColor(1, 1, 1, 1);
                continue;
            }
            // Hiding fades alpha over the 0.45 s timer.
            if (c.state == ST_HIDE) b.setColor(1, 1, 1, Math.max(0f, c.timer / 0.45f));
            draw(b, s, c.palette, c.frame, c.posX - w / 2f, c.posY - 3f, c.dir < 0);
            if (c.state == ST_HIDE) b.setColor(1, 1, 1, 1);
        }
        b.setPackedColor(saved);
    }

    public void drawAir(Batch b) {
        // Same guard and colour save as drawGround.
        if (atlas == null || cap() == 0) return;
        float saved = b.getPackedColor();
        b.setColor(1, 1, 1, 1);
        // bichos no ar
        for (Critter c : critters) {
            // Flying birds switch to the FLY sprite and change frame every 0.15 s of wobble; draw
            // wraps the frame index by modulo.
            if (c.state == ST_FLY && c.sprite == BIRD) draw(b, FLY, c.palette,
                MathUtils.floor(c.wobble / 1.5f), c.posX - 3f, c.posY + c.height, false);
            else if (c.sprite == BAT && c.state == ST_FLY) draw(b, BAT, 8,
                MathUtils.floor(c.wobble / 1.2f), c.posX - 3f, c.posY + c.height, false);
            else if (c.sprite == BFLY) draw(b, BFLY, c.palette,
                MathUtils.sin(c.wobble * 1.6f) > 0 ? 0 : 1, c.posX - 2f, c.posY + c.height - 1f, false);
            else if (c.state == ST_HANG) draw(b, HANG, 8, 0, c.posX - 3f, c.posY - 6f, false);
            else if (c.sprite == VULTURE) draw(b, VULTURE, 10,
                MathUtils.floor(c.wobble / 6f), c.posX - 5f, c.posY + c.height, c.dir < 0);
        }
        // peixe no meio do pulo
        for (FxParticle p : fx) if (p.kind == FX_FISH && p.age <= 0.75f) {
            // Over the 0.75 s jump, t runs from 0 to 1. Height is sin(pi t) * 14, peaking at 14 px
            // mid-jump, while the fish slides 16 px along its direction, from -8 to +8 px around
            // the cell centre, switching frames halfway.
            float t = p.age / 0.75f;
            float arc = MathUtils.sin(t * MathUtils.PI) * 14f;
            draw(b, FISH, 7, t < 0.5f ? 0 : 1,
                p.posX - 2f + p.dir * (t - 0.5f) * 16f, p.posY + arc, p.dir < 0);
        }
        // Sky birds are drawn at 85% alpha with frame floor(wobble), and wobble grows by 8 per
        // second.
        b.setColor(1, 1, 1, 0.85f);
        for (Critter s : sky) draw(b, SKY, 9, MathUtils.floor(s.wobble), s.posX, s.posY, false);
        b.setPackedColor(saved);
    }

    /** Olhos que brilham no escuro, desenhados depois da luz: coruja e gato. */
    public void drawAfterLight(Batch b) {
        if (atlas == null || cap() == 0) return;
        float saved = b.getPackedColor();
        for (Critter c : critters) {
            // Owl eyes: two amber pixels 3 px apart and 4 px above posY, shown only while frame is
            // 0.
            if (c.state == ST_EYES && c.frame == 0) {
                b.setColor(1, 0.85f, 0.29f, 1f);
                b.draw(white, Math.round(c.posX - 2), Math.round(c.posY + 4), 1, 1);
                b.draw(white, Math.round(c.posX + 1), Math.round(c.posY + 4), 1, 1);
            }
            // Cats at night show one green pixel on their facing side, unless running.
            if (c.sprite == CAT && phase == NIGHT && c.state != ST_RUN) {
                b.setColor(0.72f, 1f, 0.42f, 1f);
                b.draw(white, Math.round(c.dir < 0 ? c.posX - 3 : c.posX + 2), Math.round(c.posY), 1, 1);
            }
        }
        b.setPackedColor(saved);
    }

    /**
     * True for any owl in ST_EYES, or any cat while the phase is night; false whenever fauna is
     * off.
     */
    public boolean hasAfterLight() {
        if (cap() == 0) return false;
        for (Critter c : critters) {
            if (c.state == ST_EYES) return true;
            if (c.sprite == CAT && phase == NIGHT) return true;
        }
        return false;
    }

    /**
     * Wraps the frame by the sprite's frame count, falls back to frame 0 when that pair has no
     * region, and rounds the position to whole pixels. Flipping draws from x + w with negative
     * width, so the sprite mirrors inside the same box.
     */
    private void draw(Batch b, int sprite, int palette, int frame, float drawX, float drawY, boolean flip) {
        // A flying bird with wobble 45 asks for frame 30, which wraps to 0 for the two-frame FLY
        // sprite.
        int f = frame % SPR[sprite].length;
        TextureRegion region = region(sprite, palette, f);
        if (region == null) region = region(sprite, palette, 0);
        if (region == null) return;
        float w = region.getRegionWidth(), h = region.getRegionHeight();
        drawX = Math.round(drawX);
        drawY = Math.round(drawY);
        if (flip) b.draw(region, drawX + w, drawY, -w, h);
        else b.draw(region, drawX, drawY, w, h);
    }

    public String debug() {
        // Ground critter count over the current cap, plus a note when a sky flock is present.
        return "FAUNA " + critters.size + "/" + cap() + (sky.size > 0 ? " + bando no céu" : "");
    }

    public static void disposeAll() {
        // Frees the shared texture and clears the lookups; the next update with fauna on rebuilds
        // them.
        if (atlas != null) { atlas.dispose(); atlas = null; regions.clear(); white = null; }
    }

}
