/*
 * Simulates and draws the world's ambient life each frame. That covers drifting clouds and the sun
 * blocking they cause, pooled particles, glints and a sweeping reflection on water and ice,
 * fallback fire sparks, flames fed to ParticleEngine25D, box2dLight point lights on fire and lamp
 * tiles, and weather (rain, splashes, fog banks, lightning flash, sandstorm veil). update() must
 * run before any draw call: it stores the visible world rectangle, light levels and converted
 * weather, rescans nearby tiles through Source every 0.25 s, and steps each subsystem its Juice
 * switch enables. Every pool is a set of parallel fixed-size arrays with a live count, appended at
 * the end and removed by swapping in the last entry. Drawing is split into drawGround (additive,
 * under the scene), drawAir, and drawAfterLight for what must sit above the lighting.
 */
package com.renrarel.client.world;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.effects.RecipeFx;

import java.util.Random;

/** Vida ambiente do mundo: nuvens e suas sombras, particulas, brilhos na agua e no gelo,
 *  luz das fogueiras e lamparinas e o clima (chuva, neblina, raios, tempestade de areia).
 *  Governado pelo Juice: AMBIENT, FIRE e WEATHER ligam cada parte. */
public final class WorldLife implements Disposable {
    /**
     * World units per tile: a packed tile's corner is its coordinate times this, and adding TILE/2
     * gives its centre (tile 5 spans 120..144, centre 132).
     */
    private static final int TILE = 24;
    /**
     * Capacity of the particle arrays; every spawn loop checks pcount against it because add()
     * itself does not.
     */
    private static final int MAX_PARTICLES = 220;
    /**
     * Glint capacity; updateWater stops spawning once it is reached.
     */
    private static final int MAX_GLINTS = 40;
    private static final int MAX_SPARKS = 48;
    /**
     * Upper bound on point lights and size of lightTile; assignLights uses it only when
     * Juice.lots() is on, otherwise at most 6 lights.
     */
    private static final int MAX_LIGHTS = 12;
    /**
     * Rain drop capacity; the largest rain target is 380, so the visible count stays below it.
     */
    private static final int MAX_DROPS = 400;
    /**
     * Splash capacity; addSplash discards new splashes while it is full.
     */
    private static final int MAX_SPLASH = 90;
    /**
     * Cloud texture and alpha mask size in pixels; sunBlockAt indexes the mask as row * CLOUD_TW +
     * column.
     */
    private static final int CLOUD_TW = 128;
    private static final int CLOUD_TH = 80;
    /**
     * At 60 fps this means one flame call per active light every third frame, with at most three
     * calls in a single frame.
     */
    private static final float FLAME_STEP = 0.05f; // passo fixo das chamas do ParticleEngine25D
    /**
     * Coverage is divided by this in sunBlockAt, so a combined coverage of 0.15 reads as half
     * blocked and anything from 0.30 up as fully blocked.
     */
    private static final float SUN_FULL = 0.30f;   // cobertura que ja bloqueia o sol por inteiro

    /** Clima convertido (estado global + bioma + subsolo, ver convert):
     *  -1 sem clima (subsolo), 2 neblina, 3..5 chuva (5 com raios), 6 neve, 7 tempestade de areia. */
    public static final int NO_WEATHER = -1;
    /**
     * Produced only by convert, from a raw 5 in DESERT; it brings 200 sand particles and a tinted
     * full-view veil.
     */
    public static final int SANDSTORM = 7;

    /**
     * Set by every constructor to the newest instance and cleared by dispose only while it still
     * points to that instance.
     */
    static WorldLife current;

    /** Orientacao do vento (a forca vem do WeatherState em km/h, escalada no update). */
    private float WIND_X = 1f, WIND_Y = -0.25f;
    /**
     * Copied from WeatherState on every update; it sets rain slant, fog and flame drift, sand
     * speed and the size of WIND_X, so the initial 12 only matters before the first update.
     */
    private float windKmh = 12f;

    /**
     * Supplies the tiles of one TileKind inside a tile rectangle; only collect reads it.
     */
    private final Source source;
    /**
     * May be null, in which case assignLights returns at once and no PointLight is ever created.
     */
    private final RayHandler rayHandler;

    /** Folhas em pixel art: 0 fina, 1 media, 2 comprida. */
    private final Texture[] leaves = new Texture[3];
    /**
     * One texture per cloud variant, each built together with its alpha mask in CLOUD_A; cvar
     * picks the variant for each cloud.
     */
    private final Texture[] cloudTex = new Texture[3];
    /**
     * Built once in the constructor and freed in dispose: a 1x1 white pixel stretched for bars and
     * veils, two radial discs, the reflection band, the splash ring and the fog blob.
     */
    private final Texture white, dot, glow, band, ring, fogTex;

    // tiles de cada tipo perto da area visivel (empacotados como tx << 16 | ty)
    private final IntArray water = new IntArray(), ice = new IntArray();
    /**
     * Refilled together by refreshVisible, so every reader (nearest, sparks, lights, halos,
     * fireflies, leaves, glints) can lag tile changes by up to 0.25 s.
     */
    private final IntArray fire = new IntArray(), lamp = new IntArray(), tree = new IntArray();

    /**
     * active is true when any of AMBIENT, FIRE or WEATHER is on; amb, fireOn and wxOn mirror those
     * switches as read in the latest update.
     */
    private boolean active, amb, fireOn, wxOn;
    private boolean underground;
    /**
     * Light levels from the caller: dark widens light radius and strengthens halos, and night
     * scales the fireflies while thinning daytime motes.
     */
    private float dark, night;
    private Biome biome = Biome.FIELD;
    /**
     * Advances only while active, by at most 0.05 s a frame; it drives the flicker noise of lights
     * and halos.
     */
    private float time;

    // particulas
    private static final int
            P_MOTE = 0, P_LEAF = 1, P_SAND = 2, P_SNOW = 3, P_CAVE = 4, P_FIREFLY = 5;
    /**
     * Live particle count: entries 0..pcount-1 of the parallel arrays are valid. The kind
     * constants above go in pk, and P_CAVE has no case of its own in the motion switch, so it
     * takes the default branch.
     */
    private int pcount;
    private final int[] pk = new int[MAX_PARTICLES];
    private final float[] px = new float[MAX_PARTICLES], py = new float[MAX_PARTICLES];
    private final float[] pvx = new float[MAX_PARTICLES], pvy = new float[MAX_PARTICLES];
    private final float[] plife = new float[MAX_PARTICLES], pmax = new float[MAX_PARTICLES];
    /**
     * pph is a random phase in [0, 2π) that desynchronises each particle's sine motion and also
     * picks and flips leaf sprites; prot and pvr are leaf rotation in degrees and its speed.
     */
    private final float[] pph = new float[MAX_PARTICLES], prot = new float[MAX_PARTICLES];
    private final float[] pvr = new float[MAX_PARTICLES], psize = new float[MAX_PARTICLES];
    private final Color[] pcolor = new Color[MAX_PARTICLES];
    /**
     * Countdown to the next leaf tick; its reset interval depends on whether the amb_folhas effect
     * exists.
     */
    private float leafT;

    // fagulhas das fogueiras (so quando o ParticleEngine25D nao esta vivo)
    private int scount;
    private final float[] sx = new float[MAX_SPARKS], sy = new float[MAX_SPARKS];
    private final float[] svx = new float[MAX_SPARKS], svy = new float[MAX_SPARKS];
    private final float[] slife = new float[MAX_SPARKS], smax = new float[MAX_SPARKS];
    /**
     * Countdown to the next fallback spark; the interval shrinks as fire tiles increase.
     */
    private float sparkT;
    private float flameAcc; // acumulador de tempo para as chamas em passo fixo

    // brilhos na agua e no gelo
    private int gcount;
    private final float[] gx = new float[MAX_GLINTS], gy = new float[MAX_GLINTS];
    private final float[] glife = new float[MAX_GLINTS], gmax = new float[MAX_GLINTS];
    private final boolean[] gice = new boolean[MAX_GLINTS];
    /**
     * glintT counts down to the next glint; sweep is the reflection band offset, wrapped to
     * 0..1800 world units.
     */
    private float glintT, sweep;

    // luzes das fogueiras e lamparinas mais perto do centro da tela
    private final Array<PointLight> lights = new Array<>();
    /**
     * lights is a reuse pool created on demand by assignLights; lightTile[i] holds the packed tile
     * of light i, which updateFire reads to place flames and to tell lamps from fires.
     */
    private final int[] lightTile = new int[MAX_LIGHTS];
    /**
     * Shared colour of every light assignLights creates.
     */
    private static final Color FIRE_LIGHT = new Color(1f, 0.62f, 0.30f, 0.75f);

    /**
     * Tints for leaves spawned here, one of three at random: greens normally, oranges in DESERT.
     * The leaf textures are grey, so these colours set the final hue.
     */
    private static final Color LEAF_GREEN_1 = Color.valueOf("4f9b3a");
    private static final Color LEAF_GREEN_2 = Color.valueOf("6cbf4a");
    private static final Color LEAF_GREEN_3 = Color.valueOf("3b7f2e");
    private static final Color LEAF_ORANGE_1 = Color.valueOf("e3892c");
    private static final Color LEAF_ORANGE_2 = Color.valueOf("c96a1e");
    private static final Color LEAF_ORANGE_3 = Color.valueOf("f2a845");

    /**
     * shelter ramps toward 1 indoors (never underground) at 1/0.8 per second; leafK ramps to 0
     * over 2 s of rain and serves as the chance that a leaf tick drops a leaf.
     */
    private float shelter, leafK = 1f;  // abrigo (indoor) e quanto das folhas cai (zera na chuva)
    /**
     * Ramps toward rainTarget by at most +30 or -60 drops a second; the visible drop count is this
     * times 1 - shelter.
     */
    private float rainLevel;            // chuva em curso (rampa ate rainTarget)
    private boolean indoorWanted;
    /**
     * Drops wanted for the current rain code (0 outside codes 3..5), halved without Juice.lots().
     */
    private int rainTarget;
    /**
     * Weather code from convert for the current biome and depth. Rain, fog, particles and drawing
     * follow it even when WEATHER is off, while the sky eases toward code 0.
     */
    private int effWeather;
    /**
     * Both ease exponentially toward cloudTarget and dimTarget: each frame closes min(1, 1.5 *
     * step) of the remaining gap.
     */
    private float cloudA = 0.2f, dim;   // alfa das nuvens e escurecimento do clima
    /**
     * Visible world rectangle from the latest active update; spawning, wrapping and culling of
     * clouds, rain, fog and particles are all relative to it.
     */
    private float vx0, vy0, vx1, vy1;   // area visivel (mundo)
    /**
     * boltT counts down to the next strike while storm conditions hold, starting at 4 s.
     * thunderDelay holds the sound delay of the last strike, with -1 meaning none or already
     * taken.
     */
    private float boltT = 4f, thunderDelay = -1f;
    /**
     * Countdown to the next tile rescan, reset to 0.25 s; it starts at 0, so the first active
     * update scans at once.
     */
    private float refreshT;

    // chuva, respingos e neblina
    private int spcount, dcount;
    /**
     * Drop x, y, fall speed and streak length; spcount and dcount are the live splash and drop
     * counts.
     */
    private final float[] dx = new float[MAX_DROPS], dy = new float[MAX_DROPS],
            dv = new float[MAX_DROPS], dl = new float[MAX_DROPS];
    private final float[] spx = new float[MAX_SPLASH], spy = new float[MAX_SPLASH], spt = new float[MAX_SPLASH];
    /**
     * true for expanding rings on water tiles (0.6 s), false for the two-speck ground splashes
     * (0.25 s).
     */
    private final boolean[] spRing = new boolean[MAX_SPLASH];
    /**
     * Lower-left corners of five fog banks, each drawn 480 x 264; scattered on the first fog frame
     * and scattered again after any other weather.
     */
    private final float[] fx = new float[5], fy = new float[5];
    private boolean fogPlaced;
    /**
     * Lightning flash strength: set to 1 on a strike, then decaying at 3.2 per second.
     */
    private float flash;

    // nuvens
    private final float[] cx = new float[4], cy = new float[4], cs = new float[4];
    /**
     * cx, cy and cs hold each cloud's lower-left corner and speed factor, and cvar its texture
     * variant; a cloud's width comes from its index through cloudW, not from cs.
     */
    private final int[] cvar = new int[4]; // variante de textura de cada nuvem
    /**
     * Clouds are scattered over the view once, on the first ambient update; after that they only
     * drift and wrap.
     */
    private boolean cloudsPlaced;
    /**
     * Raw summed alpha of each variant, filled by makeCloud; static, so all instances share the
     * masks.
     */
    private static final float[][] CLOUD_A = new float[3][]; // mascara alfa de cada variante

    /**
     * Builds every texture up front, which needs a live libGDX GL context. It registers itself as
     * current before anything else.
     */
    public WorldLife(Source source, RayHandler rayHandler) {
        current = this;
        this.source = source;
        this.rayHandler = rayHandler;
        white = solid();
        // dot is a small disc for snow, motes and fireflies; glow is a larger, softer one for fire
        // halos.
        dot = radial(16, 1f, 1f, 1f, 2f);
        glow = radial(64, 1f, 1f, 1f, 1.6f);
        band = makeBand();
        ring = makeRing();
        // '#' borda clara, ',' sombra, 's' talo, '=' nervura, '>' ponta
        leaves[0] = makeLeaf(new String[]{
                "...####...",
                ".########.",
                "s=======>.",
                ".,,,,,,,,.",
                "...,,,,..."
        });
        leaves[1] = makeLeaf(new String[]{
                "..##.##..",
                ".#######.",
                "s=======#",
                ".,,,,,,,.",
                "..,,.,,.."
        });
        // Only leaves[0] is drawn unless Juice.lots() is on.
        leaves[2] = makeLeaf(new String[]{
                "..########..",
                "s==========>",
                "..,,,,,,,,.."
        });
        fogTex = makeFog();
        // gera a textura e, junto, a mascara usada no teste de sombra (sunBlockAt)
        for (int v = 0; v < cloudTex.length; v++) cloudTex[v] = makeCloud(v);
    }

    /** Atualiza a vida; x0/y0/x1/y1 e o retangulo visivel (mundo), dark/night controlam a luz. */
    public void update(float delta, Biome biome, boolean underground, float dark, float night,
                       float x0, float y0, float x1, float y1) {
        // These are stored before the active check, so light levels, biome and weather stay
        // current even while everything is off.
        this.dark = dark;
        this.night = night;
        this.biome = biome;
        this.underground = underground;
        windKmh = WeatherState.windKmh;
        // WIND_X keeps the sign of windDirX and sets its size to windKmh/24 + 0.5, clamped to
        // 0.4..2.5: 12 km/h gives 1.0, calm gives 0.5, and 48 km/h or more gives 2.5.
        WIND_X = WeatherState.windDirX * Math.max(0.4f, Math.min(2.5f, windKmh / 24f + 0.5f));
        // The code is converted every frame from the global state, so entering a cave or a desert
        // changes it at once, while the sky and rain follow their own ramps.
        effWeather = convert(WeatherState.state, biome, underground);
        amb = Juice.on(Juice.Fx.AMBIENT);
        fireOn = Juice.on(Juice.Fx.FIRE);
        wxOn = Juice.on(Juice.Fx.WEATHER);
        // com WEATHER desligado o ceu fica no clima 0; sem clima (subsolo) continua -1
        int shown = !wxOn && effWeather != NO_WEATHER ? 0 : effWeather;
        // Capping the frame time at 0.05 s keeps a long stall from jumping the ramps below.
        float step = Math.min(delta, 0.05f);
        {
            // Shelter moves at most step/0.8 per frame, so going fully indoors or outdoors takes
            // 0.8 s; underground always targets 0.
            float wantShelter = (indoorWanted && !underground) ? 1f : 0f, cap = step / 0.8f;
            shelter += Math.max(-cap, Math.min(cap, wantShelter - shelter));
        }
        boolean wet = effWeather == 3 || effWeather == 4 || effWeather == 5;
        // Leaves stop over 2 s once rain (codes 3..5) begins and come back over 2 s after it ends.
        float leafCap = step / 2f;
        leafK += Math.max(-leafCap, Math.min(leafCap, (wet ? 0f : 1f) - leafK)); // chuva segura as folhas
        // Clouds and dim follow shown rather than effWeather. Example: at 60 fps each frame closes
        // 2.5 % of the gap, so alpha 0.2 heading for a storm's 0.62 reaches about 0.53 after 1 s.
        cloudA += (cloudTarget(shown) - cloudA) * Math.min(1f, step * 1.5f);
        dim += (dimTarget(shown) - dim) * Math.min(1f, step * 1.5f);
        // When all switches are off the pools empty and the lights switch off, but the view, time,
        // timers and rain level stay where they were.
        active = amb || fireOn || wxOn;
        if (!active) {
            gcount = 0;
            scount = 0;
            pcount = 0;
            for (PointLight pl : lights) pl.setActive(false);
            return;
        }
        // Same cap as step; time and every subsystem below advance with it.
        float dt = Math.min(delta, 0.05f);
        time += dt;
        this.biome = biome;
        this.underground = underground;
        this.vx0 = x0;
        this.vy0 = y0;
        this.vx1 = x1;
        this.vy1 = y1;
        // RecipeFx gets the view as x, y, width, height, plus WIND_X * 12 as its wind value.
        if (RecipeFx.current != null)
            RecipeFx.current.setView(x0, y0, x1 - x0, y1 - y0, WIND_X * 12f);
        // Tile lists and light placement refresh four times a second rather than every frame;
        // lights are reassigned only while FIRE is on.
        if ((refreshT -= dt) <= 0f) {
            refreshT = 0.25f;
            refreshVisible();
            if (fireOn) assignLights();
        }
        // Each subsystem clears its pools while its switch is off, so turning it back on starts
        // from empty; clouds keep their positions.
        if (amb) {
            updateClouds(dt);
            updateParticles(dt);
            updateWater(dt);
        } else { gcount = 0; pcount = 0; }
        if (fireOn) updateFire(dt);
        else { scount = 0; for (PointLight pl : lights) pl.setActive(false); }
        // With WEATHER off, drops, splashes and flash are cleared, but rainLevel, boltT and the
        // fog placement keep their last values.
        if (wxOn) updateWeather(dt);
        else { spcount = 0; dcount = 0; flash = 0f; }
    }

    /**
     * Fraction of the wanted rain reached so far, 1 when no rain is wanted. Example: level 150 of
     * target 300 gives 0.5.
     */
    public float rainRamp() { return rainTarget <= 0 ? 1f : Juice.clamp01(rainLevel / rainTarget); }

    /** Abrigo de indoor: a chuva some em 0.8s. */
    public void setIndoor(boolean indoor) { indoorWanted = indoor; }
    /**
     * Current shelter in 0..1, ramped in update; setIndoor only records the wish.
     */
    public float shelter() { return shelter; }

    /**
     * Underground always gives -1. Rain codes 3..5 become 6 in SNOW. In DESERT, code 5 becomes
     * SANDSTORM and other rain or snow becomes 1. Everything else passes through unchanged.
     * Example: raw 4 gives 1 in DESERT, 6 in SNOW and 4 elsewhere.
     */
    static int convert(int s, Biome b, boolean cave) {
        if (cave) return NO_WEATHER;
        boolean wet = s == 3 || s == 4 || s == 5;
        if (b == Biome.SNOW && wet) return 6; // chuva na neve vira neve
        if (b == Biome.DESERT) {
            if (s == 5) return SANDSTORM; // tempestade no deserto vira tempestade de areia
            if (wet || s == 6) return 1;
        }
        return s;
    }

    /**
     * Converted code from the latest update.
     */
    public int effectiveWeather() { return effWeather; }
    /** Quanto o clima escurece a cena. */
    public float weatherDim() { return dim; }

    /** Atraso do trovao do ultimo raio (ou -1); consome o valor. */
    public float takeThunder() { float d = thunderDelay; thunderDelay = -1f; return d; }

    /** Distancia ate o tile visivel mais perto do tipo dado (Float.MAX_VALUE se nao houver). */
    public float nearest(TileKind k, float tx, float ty) {
        // Compares squared distances from tile centres and takes one square root at the end; an
        // empty list returns Float.MAX_VALUE untouched. Only tiles from the last refresh, the view
        // plus one tile, count. Example: tile (2,3) has centre (60,84), so a query at (60,60)
        // gives 24.
        IntArray src = k == TileKind.WATER ? water : k == TileKind.FIRE ? fire
                : k == TileKind.LAMP ? lamp : k == TileKind.ICE ? ice : tree;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < src.size; i++) {
            int p = src.get(i);
            float cx = tx(p) * TILE + TILE / 2f - tx, cy = ty(p) * TILE + TILE / 2f - ty;
            float d = cx * cx + cy * cy;
            if (d < best) best = d;
        }
        return best == Float.MAX_VALUE ? best : (float) Math.sqrt(best);
    }

    /**
     * Shortcut for nearest with TileKind.FIRE.
     */
    public float nearestFire(float tx, float ty) { return nearest(TileKind.FIRE, tx, ty); }

    /**
     * Runs only while WEATHER is on; steps rain, splashes, fog and lightning with the capped frame
     * time.
     */
    private void updateWeather(float dt) {
        float step = Math.min(dt, 0.05f);
        // Drop targets per rain code: 110 light, 300 heavy, 380 storm, 0 otherwise; without
        // Juice.lots() they are halved (300 becomes 150).
        int target = effWeather == 3 ? 110 : effWeather == 4 ? 300 : effWeather == 5 ? 380 : 0;
        if (!Juice.lots()) target /= 2;
        rainTarget = target;
        // Rain grows by at most 30 drops a second and shrinks by at most 60, so a full storm
        // builds over about 13 s and clears in about 6 s.
        rainLevel += Math.max(-60f * step, Math.min(30f * step, target - rainLevel));
        // Example: rainLevel 300 with shelter 0.5 leaves 150 drops live.
        int round = Math.round(rainLevel * (1f - shelter)); // gotas visiveis agora
        // Horizontal speed as a fraction of fall speed: 0.15 in calm air, 0.33 at 12 km/h, and
        // 1.05 from 60 km/h up.
        float slant = Math.min(1f, windKmh / 60f) * 0.9f + 0.15f;
        float dir = WIND_X < 0f ? -1f : 1f;
        // New drops appear anywhere from the view bottom to 500 above its top and 250 past each
        // side, so new rain does not arrive as a single wave.
        while (dcount < round && dcount < MAX_DROPS) {
            int i = dcount++;
            dx[i] = MathUtils.random(vx0 - 250f, vx1 + 250f);
            dy[i] = MathUtils.random(vy0, vy1 + 500f);
            dv[i] = MathUtils.random(520f, 700f);
            dl[i] = MathUtils.random(10f, 18f);
        }
        // Runs backward so that swapping the last drop into slot i never skips a drop.
        for (int i = dcount - 1; i >= 0; i--) {
            dy[i] -= dv[i] * step;
            dx[i] += dv[i] * slant * dir * step;
            // A drop that reaches the view bottom or drifts 260 past a side may leave a ground
            // splash at a random height in the view, with chance 0.5 × (1 - shelter). It is then
            // removed if more drops are live than wanted, or otherwise reused just above the top,
            // shifted 120 upwind.
            if (dy[i] < vy0 || dx[i] > vx1 + 260f || dx[i] < vx0 - 260f) {
                if (MathUtils.randomBoolean((1f - shelter) * 0.5f))
                    addSplash(dx[i], MathUtils.random(vy0, vy1), false);
                if (dcount > round) {
                    dcount--;
                    dx[i] = dx[dcount];
                    dy[i] = dy[dcount];
                    dv[i] = dv[dcount];
                    dl[i] = dl[dcount];
                } else {
                    dy[i] = vy1 + MathUtils.random(10f, 80f);
                    dx[i] = MathUtils.random(vx0 - 250f, vx1 + 250f) - 120f * dir;
                }
            }
        }
        // aneis na agua
        if (round > 0 && water.size > 0 && MathUtils.random() < round * step / 8f) {
            // The per-frame ring chance is round * step / 8: 110 drops make about 14 rings a
            // second on a random visible water tile.
            int p = water.get(MathUtils.random(water.size - 1));
            addSplash(tx(p) * TILE + MathUtils.random(2f, 22f), ty(p) * TILE + MathUtils.random(2f, 22f), true);
        }
        // Ages splashes and swap-removes those past their lifetime, 0.6 s for rings and 0.25 s for
        // specks.
        for (int i = spcount - 1; i >= 0; i--) {
            spt[i] += step;
            if (spt[i] > (spRing[i] ? 0.6f : 0.25f)) {
                spcount--;
                spx[i] = spx[spcount];
                spy[i] = spy[spcount];
                spt[i] = spt[spcount];
                spRing[i] = spRing[spcount];
            }
        }
        // Fog banks exist only for code 2.
        if (effWeather == 2) {
            float ww = vx1 - vx0, wh = vy1 - vy0;
            // On the first fog frame the five banks are scattered over the view and up to 30 % of
            // its width left of it and 20 % of its height below. fogPlaced resets in other
            // weather, so the next fog scatters again.
            if (!fogPlaced) {
                fogPlaced = true;
                for (int i = 0; i < fx.length; i++) {
                    fx[i] = vx0 + MathUtils.random(-0.3f, 1f) * ww;
                    fy[i] = vy0 + MathUtils.random(-0.2f, 1f) * wh;
                }
            }
            for (int i = 0; i < fx.length; i++) {
                // Banks drift with the wind at windKmh * 0.3 + 3 units a second, for example 6.6
                // at 12 km/h.
                fx[i] += (windKmh * 0.3f + 3f) * dir * step;
                // A bank that has left the view by its margins returns on the upwind side, up to
                // 200 past the edge, at a new random height.
                if (fx[i] > vx1 + 100f || fx[i] + 480f < vx0 - 100f
                        || fy[i] > vy1 + 300f || fy[i] + 260f < vy0 - 300f) {
                    fx[i] = dir > 0f ? vx0 - 480f - MathUtils.random(200f) : MathUtils.random(200f) + vx1;
                    fy[i] = vy0 + MathUtils.random(-0.2f, 1f) * wh;
                }
            }
        } else {
            fogPlaced = false;
        }
        // Lightning needs raw code 5. Above ground it also needs the converted code to stay 5,
        // which excludes snow and desert; underground it needs nothing more, and there a strike
        // queues thunder but never flashes.
        boolean storm = WeatherState.state == 5;
        // A forced bolt zeroes the countdown, but only while the storm conditions above hold.
        boolean forced = EnvOverride.takeBolt();
        if (storm && (effWeather == 5 || underground)) {
            if (forced) boltT = 0f;
            if ((boltT -= step) <= 0f) {
                // The next strike comes 5..12 s later; with shelter at 0.5 or more the flash is
                // skipped, but thunder is still queued.
                boltT = MathUtils.random(5f, 12f);
                if (!underground && shelter < 0.5f) flash = 1f;
                thunderDelay = MathUtils.random(0.4f, 1.4f);
            }
        }
        // From 1 the flash reaches 0 in about 0.31 s; drawAfterLight turns this ramp into a
        // flicker.
        flash = Math.max(0f, flash - step * 3.2f);
    }

    private void addSplash(float x, float y, boolean isRing) {
        // Discards the splash while MAX_SPLASH are live.
        if (spcount >= MAX_SPLASH) return;
        int i = spcount++;
        spx[i] = x;
        spy[i] = y;
        spt[i] = 0f;
        spRing[i] = isRing;
    }

    private void refreshVisible() {
        // Converts the view to tile bounds with one tile of margin: a view from 100 to 340 gives
        // tiles 3..15.
        int x0 = (int) Math.floor(vx0 / TILE) - 1, y0 = (int) Math.floor(vy0 / TILE) - 1;
        int x1 = (int) Math.floor(vx1 / TILE) + 1, y1 = (int) Math.floor(vy1 / TILE) + 1;
        collect(TileKind.WATER, water, x0, y0, x1, y1);
        collect(TileKind.ICE, ice, x0, y0, x1, y1);
        collect(TileKind.FIRE, fire, x0, y0, x1, y1);
        collect(TileKind.LAMP, lamp, x0, y0, x1, y1);
        collect(TileKind.TREE, tree, x0, y0, x1, y1);
    }

    private void collect(TileKind kind, IntArray out, int x0, int y0, int x1, int y1) {
        // Skips negative tiles, keeps at most 4000 per kind, and packs each as tx << 16 | ty.
        out.clear();
        source.forEach(kind, x0, y0, x1, y1, (tx, ty) -> {
            if (tx >= 0 && ty >= 0 && out.size < 4000) out.add(tx << 16 | ty);
        });
    }

    /**
     * Recover tx from the high 16 bits and ty from the low 16 bits of a packed tile.
     */
    private static int tx(int p) { return p >>> 16; }
    private static int ty(int p) { return p & 0xffff; }

    private void updateClouds(float dt) {
        // Clouds move WIND_X * 11 units a second in x and WIND_Y * 11 in y, scaled by their own
        // 0.8..1.2 factor; WIND_Y stays at its initial -0.25.
        float ww = vx1 - vx0, wh = vy1 - vy0;
        if (!cloudsPlaced) {
            cloudsPlaced = true;
            for (int i = 0; i < cx.length; i++)
                placeCloud(i, vx0 + MathUtils.random(-0.3f, 1f) * ww, vy0 + MathUtils.random(-0.2f, 1f) * wh);
        }
        for (int i = 0; i < cx.length; i++) {
            cx[i] += (WIND_X * 11f * dt) * cs[i];
            cy[i] += (WIND_Y * 11f * dt) * cs[i];
            // Height is 0.6 of width, the same ratio sunBlockAt and drawAir use.
            float size = cloudW(i), alto = size * 0.6f;
            // nuvem que saiu a sotavento volta pelo lado de onde vem o vento
            boolean enxu = WIND_X >= 0;
            // The downwind limit sits near the view (200) and the upwind one far out (900). A
            // re-placed cloud starts up to 300 past the upwind edge, so it is not culled at once.
            boolean outX = enxu ? cx[i] > vx1 + 200 || cx[i] + size < vx0 - 900
                    : cx[i] + size < vx0 - 200 || cx[i] > vx1 + 900;
            // Clouds also wrap when 600 units above or below the view.
            if (outX || cy[i] > vy1 + 600 || cy[i] + alto < vy0 - 600)
                placeCloud(i, enxu ? vx0 - size - MathUtils.random(0f, 300f) : vx1 + MathUtils.random(0f, 300f),
                        vy0 + MathUtils.random(-0.2f, 1f) * wh);
        }
    }

    private void placeCloud(int i, float x, float y) {
        cx[i] = x;
        cy[i] = y;
        cs[i] = MathUtils.random(0.8f, 1.2f);
        // Each placement draws a new speed factor and texture variant.
        cvar[i] = MathUtils.random(cloudTex.length - 1);
    }
    /**
     * Width depends only on the index: i * 37 % 10 gives 0, 7, 4 and 1, so the four clouds are
     * 300, 384, 348 and 312 units wide.
     */
    private float cloudW(int i) { return 300f + (i * 37 % 10) * 120f / 10f; } // 300..408

    /**
     * Clouds and their shade exist only while active, with AMBIENT on and above ground; the
     * accessors below expose the same state drawAir uses.
     */
    boolean cloudsOn() { return active && amb && !underground; }
    /**
     * The eased cloud alpha scaled by Juice.globalScale().
     */
    float cloudShade() { return cloudA * Juice.globalScale(); }
    int clouds() { return cx.length; }
    float cloudX(int i) { return cx[i]; }
    float cloudY(int i) { return cy[i]; }
    float cloudWidth(int i) { return cloudW(i); }
    int cloudVariant(int i) { return cvar[i]; }
    Texture cloudTexture(int v) { return cloudTex[v]; }

    /** Quanto as nuvens bloqueiam o sol na posicao de mundo (x,y): 0 livre, 1 bloqueado. */
    float sunBlockAt(float wx, float wy) {
        // Returns 0 whenever clouds are off, so callers need no separate check.
        if (!cloudsOn()) return 0f;
        float shade = cloudShade();
        float a = 1f;
        for (int n = 0; n < cx.length; n++) {
            // u and v are the point's position inside the cloud rectangle as fractions of width
            // and height; points on or outside the edges are skipped.
            float size = cloudW(n), u = (wx - cx[n]) / size, v = (wy - cy[n]) / (size * 0.6f);
            if (u <= 0f || u >= 1f || v <= 0f || v >= 1f) continue;
            float[] m = CLOUD_A[cvar[n]];
            if (m == null) continue;
            // Mask row 0 is the texture's top while v grows upward in the world, hence 1 - v; the
            // min keeps u or v just below 1 inside the mask.
            int col = Math.min(CLOUD_TW - 1, (int) (u * CLOUD_TW)), lin = Math.min(CLOUD_TH - 1, (int) ((1f - v) * CLOUD_TH));
            // Clouds combine like stacked filters: each multiplies the light passing through by 1
            // - mask * shade, with the raw mask clamped to 1.
            a *= 1f - Math.min(1f, m[lin * CLOUD_TW + col]) * shade;
        }
        // Example: one cloud with mask 0.5 and shade 0.2 leaves a = 0.9, so 0.1 / 0.30 ≈ 0.33
        // blocked; two such clouds leave 0.81 and give 0.63.
        return Math.min(1f, (1f - a) / SUN_FULL);
    }

    private void updateParticles(float dt) {
        // Builds the target count of each kind, tops the pool up to those counts, then moves and
        // culls every particle.
        float ww = vx1 - vx0, wh = vy1 - vy0;
        // Daytime motes appear only above ground in FIELD and CITY: 28 at night 0, 14 at night
        // 0.5, none at full night.
        int motes = !underground && (biome == Biome.FIELD || biome == Biome.CITY) ? Math.round((1f - night) * 28) : 0;
        // Fireflies need at least one tree tile in view and scale with night, up to 22.
        int flies = !underground && tree.size > 0
                && (biome == Biome.FIELD || biome == Biome.FOREST || biome == Biome.CITY) ? Math.round(night * 22) : 0;
        // Sand: 200 in a sandstorm, otherwise 60 in desert wind over 25 km/h or 26 in calmer
        // desert. Snow: 160 when snow replaces raw heavy rain or storm, 90 for other snow weather,
        // and 40 ambient flakes in SNOW.
        int sand = effWeather == SANDSTORM ? 200 : biome == Biome.DESERT
                ? (windKmh > 25 ? 60 : 26) : 0;
        int snowfall = effWeather == 6 ? (WeatherState.state == 4 || WeatherState.state == 5
                ? 160 : 90) : biome == Biome.SNOW ? 40 : 0;
        // Shelter thins sand and snow: 200 grains at shelter 0.25 become 150.
        if (shelter > 0f) {
            sand = Math.round(sand * (1f - shelter));
            snowfall = Math.round(snowfall * (1f - shelter));
        }
        // Cave dust counts RUINS and UNDERGROUND biomes as well as being underground.
        boolean cave = underground || biome == Biome.RUINS || biome == Biome.UNDERGROUND;
        RecipeFx fx = RecipeFx.current;
        boolean havePingar = fx != null && fx.has("amb_caverna");
        // When the amb_caverna effect exists, it plays looped at the view centre inside caves and
        // stops outside; built-in cave dust spawns only when that effect is missing.
        if (havePingar) {
            boolean playing = fx.playing("amb_caverna");
            if (cave && !playing)
                fx.play("amb_caverna", (vx0 + vx1) / 2f, (vy0 + vy1) / 2f, true);
            else if (!cave && playing) fx.stop("amb_caverna");
        }
        int drips = cave && !havePingar ? 18 : 0; // sem o efeito da caverna, poeira propria
        int nFly = 0, nMote = 0, nSand = 0, nSnow = 0, nCave = 0;
        // Counts live particles per kind so the loops below only top up to the targets; fireflies
        // are counted apart because the if-else chain starts at P_MOTE.
        for (int i = 0; i < pcount; i++) {
            if (pk[i] == P_FIREFLY) nFly++;
            if (pk[i] == P_MOTE) nMote++;
            else if (pk[i] == P_SAND) nSand++;
            else if (pk[i] == P_SNOW) nSnow++;
            else if (pk[i] == P_CAVE) nCave++;
        }

        // The post-increment compares the old count, so each loop adds exactly target minus live
        // (or until the pool is full). Because the loops run in this order, fireflies, then motes,
        // win when space is short.
        while (nFly++ < flies && pcount < MAX_PARTICLES) {
            // Fireflies start within 10 units of a random visible tree tile's sides.
            int pos = tree.get(MathUtils.random(tree.size - 1));
            add(P_FIREFLY, tx(pos) * TILE + MathUtils.random(-10f, 34f), ty(pos) * TILE + MathUtils.random(-10f, 34f),
                    MathUtils.random(-8f, 8f), MathUtils.random(-6f, 6f), MathUtils.random(4f, 8f), 1f, Color.WHITE);
        }
        while (nMote++ < motes && pcount < MAX_PARTICLES) {
            add(P_MOTE, vx0 + MathUtils.random(ww), vy0 + MathUtils.random(wh), MathUtils.random(6f, 14f),
                    MathUtils.random(-3f, 3f), MathUtils.random(5f, 9f), 1.4f, Color.WHITE);
        }
        // Sand starts up to 40 left of the view and moves 90..150 a second; its vy is the zig-zag
        // amplitude, not a velocity.
        while (nSand++ < sand && pcount < MAX_PARTICLES) {
            add(P_SAND, vx0 + MathUtils.random(-40f, ww), vy0 + MathUtils.random(wh),
                    MathUtils.random(90f, 150f), MathUtils.random(8f, 22f),
                    MathUtils.random(1.2f, 2.4f), MathUtils.random(8f, 20f), Color.WHITE);
        }
        // Snow starts up to 60 left of the view, up to 40 beyond its height, and falls 22..42 a
        // second.
        while (nSnow++ < snowfall && pcount < MAX_PARTICLES) {
            add(P_SNOW, vx0 + MathUtils.random(-60f, ww), vy0 + MathUtils.random(wh + 40f),
                    MathUtils.random(10f, 22f), -MathUtils.random(22f, 42f),
                    MathUtils.random(6f, 10f), MathUtils.random(0.9f, 2.2f), Color.WHITE);
        }
        while (nCave++ < drips && pcount < MAX_PARTICLES) {
            add(P_CAVE, vx0 + MathUtils.random(ww), vy0 + MathUtils.random(wh), MathUtils.random(-3f, 3f),
                    MathUtils.random(-2f, 2f), MathUtils.random(6f, 10f), 1.1f, Color.WHITE);
        }

        // folhas caindo das arvores: pelo efeito "amb_folhas" se existir, senao particula propria
        boolean ammo = fx != null && fx.has("amb_folhas");
        // With amb_folhas the leaves come from RecipeFx; otherwise own P_LEAF particles are used.
        leafT -= dt;
        // A leaf tick needs tree tiles, a biome other than SNOW, being above ground, and either
        // the effect or a free particle slot.
        if (leafT <= 0f && tree.size > 0 && biome != Biome.SNOW && !underground
                && (ammo || pcount < MAX_PARTICLES)) {
            float desov = ammo ? fx.rate("amb_folhas") : 0f;
            // With the effect the interval is random(0.6, 1.4) / rate, averaging one tick per
            // 1/rate seconds (rate 2 gives 0.3..0.7 s), and a zero rate retries after 1 s. Without
            // the effect a tick comes every 0.25..0.5 s.
            leafT = ammo ? desov > 0 ? MathUtils.random(0.6f, 1.4f) / desov : 1f
                    : MathUtils.random(0.25f, 0.5f);
            // leafK is the chance a tick drops a leaf, so rain fades leaves out over 2 s instead
            // of cutting them off.
            if (ammo && MathUtils.random() < leafK) {
                int arv = tree.get(MathUtils.random(tree.size - 1));
                fx.emitAt("amb_folhas", tx(arv) * TILE + MathUtils.random(4f, 20f),
                        ty(arv) * TILE + MathUtils.random(2f, 10f), MathUtils.random(14f, 28f));
            } else if (!ammo && MathUtils.random() < leafK) {
                int arv = tree.get(MathUtils.random(tree.size - 1));
                // DESERT leaves take the orange tints.
                boolean sec = biome == Biome.DESERT; // folhas secas no deserto
                int c = MathUtils.random(2);
                Color GRINALDINHA = sec ? (c == 0 ? LEAF_ORANGE_1 : c == 1 ? LEAF_ORANGE_2 : LEAF_ORANGE_3)
                        : (c == 0 ? LEAF_GREEN_1 : c == 1 ? LEAF_GREEN_2 : LEAF_GREEN_3);
                // Own leaves start 12..22 up the tree tile, fall 16..26 a second, and live
                // 2.6..3.8 s.
                add(P_LEAF, tx(arv) * TILE + MathUtils.random(4f, 20f),
                        ty(arv) * TILE + MathUtils.random(12f, 22f), MathUtils.random(4f, 10f),
                        -MathUtils.random(16f, 26f), MathUtils.random(2.6f, 3.8f), 1f, GRINALDINHA);
            }
        }
        // movimento de cada tipo
        for (int i = pcount - 1; i >= 0; i--) {
            // The loop runs backward because removeParticle swaps the last entry into slot i.
            plife[i] += dt;
            switch (pk[i]) {
                case P_MOTE:
                    // Motes drift with the wind and bob with a 6-unit sine.
                    px[i] += pvx[i] * WIND_X * dt;
                    py[i] += (pvy[i] + MathUtils.sin(plife[i] * 1.3f + pph[i]) * 6f) * dt;
                    break;
                case P_LEAF: // balanca e gira
                    // Leaves sway sideways with a 14-unit sine on top of the wind drift, and spin
                    // at their own rate.
                    px[i] += (pvx[i] * WIND_X + MathUtils.sin(plife[i] * 2.6f + pph[i]) * 14f) * dt;
                    py[i] += pvy[i] * dt;
                    prot[i] += pvr[i] * dt;
                    break;
                case P_SAND: {
                    // The sand speed factor grows with wind, capped at 80 km/h: 0.6 + windKmh/60,
                    // so 30 km/h gives 1.1 and 80 about 1.93. Only the sign of WIND_X is used
                    // here.
                    float sv = 0.6f + Math.min(windKmh, 80f) / 60f;
                    px[i] += pvx[i] * (WIND_X < 0 ? -1f : 1f) * sv * dt;
                    py[i] += MathUtils.sin(plife[i] * 3f + px[i] * 0.02f) * pvy[i] * dt; // zigue-zague
                    break;
                }
                case P_SNOW:
                    px[i] += (pvx[i] * WIND_X + MathUtils.sin(plife[i] * 1.6f + pph[i]) * 8f) * dt;
                    py[i] += pvy[i] * dt;
                    break;
                case P_FIREFLY:
                    px[i] += (pvx[i] + MathUtils.sin(plife[i] * 1.7f + pph[i]) * 10f) * dt;
                    py[i] += (pvy[i] + MathUtils.cos(plife[i] * 1.3f + pph[i]) * 8f) * dt;
                    break;
                // P_CAVE dust wanders slowly around its small random velocity.
                default:
                    px[i] += (pvx[i] + MathUtils.sin(plife[i] * 0.7f + pph[i]) * 3f) * dt;
                    py[i] += (pvy[i] + MathUtils.cos(plife[i] * 0.6f + pph[i]) * 2f) * dt;
            }
            // Particles die at the end of their life or once past the view by 140 sideways, 80
            // below or 120 above; fireflies also die when night is 0.
            boolean lado = px[i] > vx1 + 140f || px[i] < vx0 - 140f
                    || py[i] < vy0 - 80f || py[i] > vy1 + 120f;
            // vaga-lumes so vivem de noite
            if (plife[i] >= pmax[i] || lado || pk[i] == P_FIREFLY && night <= 0f) removeParticle(i);
        }
    }

    /**
     * Appends without a bounds check, so every caller checks pcount < MAX_PARTICLES first; phase,
     * rotation and spin are randomised here for every kind.
     */
    private void add(int kind, float posX, float posY, float velX, float vely, float vida, float size, Color cor) {
        int i = pcount++;
        pk[i] = kind;
        px[i] = posX;
        py[i] = posY;
        pvx[i] = velX;
        pvy[i] = vely;
        plife[i] = 0;
        pmax[i] = vida;
        psize[i] = size;
        pph[i] = MathUtils.random(MathUtils.PI2);
        prot[i] = MathUtils.random(360f);
        pvr[i] = MathUtils.random(-170f, 170f);
        pcolor[i] = cor;
    }

    /**
     * Swap-remove: the last live particle moves into slot i, so order is not kept.
     */
    private void removeParticle(int i) {
        pcount--;
        pk[i] = pk[pcount];
        px[i] = px[pcount];
        py[i] = py[pcount];
        pvx[i] = pvx[pcount];
        pvy[i] = pvy[pcount];
        plife[i] = plife[pcount];
        pmax[i] = pmax[pcount];
        psize[i] = psize[pcount];
        pph[i] = pph[pcount];
        prot[i] = prot[pcount];
        pvr[i] = pvr[pcount];
        pcolor[i] = pcolor[pcount];
    }

    /**
     * Fallback sparks spawn only while no ParticleEngine25D exists, and flame steps are produced
     * only while one does; light range flickers either way.
     */
    private void updateFire(float dt) {
        ParticleEngine25D engine = ParticleEngine25D.current;
        sparkT -= dt;
        if (engine == null && sparkT <= 0f && fire.size > 0) {
            // Spark interval is 0.9 / fire tiles with a floor of 0.05 s: 3 fires give one spark
            // every 0.3 s, and 18 or more give one every 0.05 s.
            sparkT = Math.max(0.05f, 0.9f / Math.max(1, fire.size));
            if (scount < MAX_SPARKS) {
                int p = fire.get(MathUtils.random(fire.size - 1));
                int i = scount++;
                // Sparks rise from 16 units above the tile's base, near its centre, at 26..42 a
                // second, pushed sideways by the wind.
                sx[i] = tx(p) * TILE + TILE / 2f + MathUtils.random(-3f, 3f);
                sy[i] = ty(p) * TILE + 16f;
                svx[i] = MathUtils.random(-6f, 6f) + WIND_X * 4f;
                svy[i] = MathUtils.random(26f, 42f);
                slife[i] = 0f;
                smax[i] = MathUtils.random(0.6f, 1.1f);
            }
        }
        for (int i = scount - 1; i >= 0; i--) {
            slife[i] += dt;
            sx[i] += svx[i] * dt;
            sy[i] += svy[i] * dt;
            // Horizontal speed wobbles with a 9 rad/s sine.
            svx[i] += MathUtils.sin(slife[i] * 9f) * 12f * dt;
            if (slife[i] >= smax[i]) {
                scount--;
                sx[i] = sx[scount];
                sy[i] = sy[scount];
                svx[i] = svx[scount];
                svy[i] = svy[scount];
                slife[i] = slife[scount];
                smax[i] = smax[scount];
            }
        }
        // quantos passos fixos de chama cabem neste frame (com teto para nao disparar depois de um lag)
        int steps = 0;
        if (engine != null) {
            // The accumulator is capped at 0.15 s, so a long frame yields at most three flame
            // steps instead of a burst.
            flameAcc = Math.min(flameAcc + dt, 0.15f);
            while (flameAcc >= FLAME_STEP) {
                flameAcc -= FLAME_STEP;
                steps++;
            }
        }
        // Flame drift takes WIND_X's sign and size and grows with wind up to 40: 12 km/h with
        // WIND_X 1 gives 15.6.
        float drift = WIND_X * Math.min(40f, windKmh * 0.8f + 6f);
        for (int i = 0; i < lights.size; i++) {
            PointLight light = lights.get(i);
            if (!light.isActive()) continue;
            // noise stays within -1..1, so range flickers by ±8 % around 80 (110 underground),
            // widened by up to 60 % in full dark.
            float n = noise(time, i * 3.7f);
            light.setDistance((underground ? 110f : 80f) * (dark * 0.6f + 1f) * (0.08f * n + 1f));
            // Active lights were placed by assignLights, so lightTile[i] holds their tile. Lamps
            // use size 0.17 and offset 13, fires 0.28 and 9, and the last flag is true only for
            // fires.
            if (steps > 0 && i < lightTile.length) {
                int p = lightTile[i];
                boolean isLamp = lamp.contains(p);
                float size = (isLamp ? 0.17f : 0.28f) * (n * 0.12f + 1f);
                for (int s = 0; s < steps; s++)
                    engine.flame(tx(p) * TILE + TILE / 2f, ty(p) * TILE + 6f, isLamp ? 13f : 9f, size, drift,
                            !isLamp);
            }
        }
    }

    public void addShadowLights() {
        // Hands every pooled light, active or not, to ShadowLights with the value 44.
        for (int i = 0; i < lights.size; i++) ShadowLights.add(lights.get(i), 44f);
    }

    /** Liga as luzes nas fogueiras/lamparinas mais perto do centro da tela. */
    private void assignLights() {
        // Without a RayHandler no light is ever created or positioned.
        if (rayHandler == null) return;
        // Up to 12 lights with Juice.lots(), otherwise 6, and never more than the fire and lamp
        // tiles in view.
        int count = Math.min(Juice.lots() ? MAX_LIGHTS : 6, fire.size + lamp.size);
        float midX = (vx0 + vx1) / 2f, midY = (vy0 + vy1) / 2f;
        // Each pass picks the tile nearest the view centre that earlier passes have not taken,
        // which orders the lights by distance. Cost grows with passes times tiles times passes,
        // kept small by the light cap.
        for (int n = 0; n < count; n++) {
            int pick = -1;
            float best = Float.MAX_VALUE;
            for (int c = 0; c < fire.size + lamp.size; c++) {
                int p = c < fire.size ? fire.get(c) : lamp.get(c - fire.size);
                boolean taken = false;
                for (int j = 0; j < n; j++) {
                    if (lightTile[j] == p) { taken = true; break; }
                }
                if (taken) continue;
                float ddx = tx(p) * TILE + TILE / 2f - midX, ddy = ty(p) * TILE + TILE / 2f - midY;
                float d = ddx * ddx + ddy * ddy;
                if (d < best) {
                    pick = p;
                    best = d;
                }
            }
            // If no candidate remains, count drops to the number of lights actually placed.
            if (pick < 0) {
                count = n;
                break;
            }
            lightTile[n] = pick;
            // Lights are created the first time a slot is needed and then reused; x-ray lights
            // pass through physics bodies.
            if (n >= lights.size) {
                PointLight light = new PointLight(rayHandler, 24, FIRE_LIGHT, 80f, 0f, 0f);
                light.setXray(true);
                light.setSoftnessLength(12f);
                lights.add(light);
            }
            PointLight light = lights.get(n);
            light.setPosition(tx(pick) * TILE + TILE / 2f, ty(pick) * TILE + TILE / 2f);
            light.setActive(true);
        }
        // Every pooled light beyond this assignment is switched off.
        for (; count < lights.size; count++) lights.get(count).setActive(false);
    }

    private void updateWater(float dt) {
        // Glints spawn at a rate proportional to water and ice tiles: the interval is max(0.03,
        // 7.2 / total), so 36 tiles give one every 0.2 s and 240 or more one every 0.03 s.
        int total = water.size + ice.size;
        glintT -= dt;
        // The loop catches up with several spawns after a long frame, and stops early once the
        // pool is full.
        while (glintT <= 0f && total > 0) {
            glintT += Math.max(0.03f, 7.2f / total);
            if (gcount >= MAX_GLINTS) break;
            // One index spans both lists, so ice is chosen in proportion to its share of tiles.
            int pick = MathUtils.random(total - 1);
            boolean onIce = pick >= water.size;
            IntArray src;
            if (onIce) {
                src = ice;
                pick -= water.size;
            } else {
                src = water;
            }
            int p = src.get(pick);
            int i = gcount++;
            gx[i] = tx(p) * TILE + MathUtils.random(3f, 21f);
            gy[i] = ty(p) * TILE + MathUtils.random(3f, 21f);
            glife[i] = 0f;
            gmax[i] = MathUtils.random(0.4f, 0.7f);
            gice[i] = onIce;
        }
        // With no tiles the timer resets, so the first tile that appears gets a glint at once.
        if (total == 0) glintT = 0f;
        for (int i = gcount - 1; i >= 0; i--) {
            glife[i] += dt;
            if (glife[i] >= gmax[i]) {
                gcount--;
                gx[i] = gx[gcount];
                gy[i] = gy[gcount];
                glife[i] = glife[gcount];
                gmax[i] = gmax[gcount];
                gice[i] = gice[gcount];
            }
        }
        // The band offset advances 120 units a second and wraps at 1800, a 15 s cycle.
        sweep = (sweep + dt * 120f) % 1800f;
    }

    /** Reflexo que varre a agua e brilhos em cruz na agua/gelo (aditivo). */
    public void drawGround(SpriteBatch batch) {
        // Draws nothing unless water or ice is in view.
        if (!active || !amb || water.size + ice.size == 0) return;
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        float k = Juice.globalScale();
        batch.setColor(0.86f, 0.94f, 1f, 0.13f * k);
        for (int i = 0; i < water.size; i++) {
            int p = water.get(i);
            float x = tx(p) * TILE, y = ty(p) * TILE;
            // The band's left edge slides with sweep and shifts left 0.6 units per unit below the
            // view top, so it runs diagonally. Each water tile draws only the slice of the
            // 160-wide band over it, with matching texture u, so the band stays continuous across
            // tiles.
            float bandX = vx0 + sweep - 400f - (vy1 - y) * 0.6f;
            float from = Math.max(x, bandX), to = Math.min(x + TILE, bandX + 160f);
            if (to > from)
                batch.draw(band, from, y, to - from, TILE, (from - bandX) / 160f, 1f, (to - bandX) / 160f, 0f);
        }
        for (int i = 0; i < gcount; i++) {
            // Glint brightness follows sin(π · life / max), peaking halfway through its life.
            float s = MathUtils.sin(glife[i] / gmax[i] * MathUtils.PI);
            boolean onIce = gice[i];
            float a = s * (onIce ? 0.85f : 0.7f) * k;
            float arm = onIce ? 4f : 3f;
            if (onIce) batch.setColor(0.86f, 0.96f, 1f, a);
            else batch.setColor(1f, 1f, 1f, a);
            // Two 1-unit bars form a cross, 8 units across on ice and 6 on water.
            batch.draw(white, gx[i] - arm, gy[i] - 0.5f, 2f * arm, 1f);
            batch.draw(white, gx[i] - 0.5f, gy[i] - arm, 1f, 2f * arm);
        }
        batch.setColor(Color.WHITE);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void drawAir(SpriteBatch batch) {
        // Clouds, weather, particles, halos and sparks, drawn in that order so later layers cover
        // earlier ones.
        if (!active) return;
        float k = Juice.globalScale();
        // Clouds are skipped underground and when fully outside the view; all share one alpha.
        if (amb && !underground) {
            for (int i = 0; i < cx.length; i++) {
                float size = cloudW(i), alto = size * 0.6f;
                if (cx[i] > vx1 || cx[i] + size < vx0 || cy[i] > vy1 || cy[i] + alto < vy0)
                    continue;
                batch.setColor(1f, 1f, 1f, cloudA * k);
                batch.draw(cloudTex[cvar[i]], cx[i], cy[i], size, alto);
            }
        }
        // Weather is drawn under the particles and halos.
        drawWeather(batch, k);
        for (int i = 0; i < pcount; i++) {
            float fade = fade(i);
            switch (pk[i]) {
                case P_LEAF: {
                    Color c = pcolor[i];
                    batch.setColor(c.r, c.g, c.b, fade);
                    // A vertical scale between 0.3 and 1 makes the leaf seem to tumble.
                    float squash = Math.abs(MathUtils.cos(plife[i] * 3.1f + pph[i])) * 0.7f + 0.3f;
                    // The shape varies only with Juice.lots(); pph * 7 spans 0..43, so each
                    // particle keeps one shape, and leaves with pph above π are flipped
                    // vertically.
                    Texture texture = leaves[Juice.lots() ? (int) (pph[i] * 7f) % leaves.length : 0];
                    float WIDTH = texture.getWidth(), HEIGHT = texture.getHeight();
                    batch.draw(texture, px[i] - WIDTH / 2f, py[i] - HEIGHT / 2f, WIDTH / 2f, HEIGHT / 2f,
                            WIDTH, HEIGHT, 0.8f, 0.8f * squash,
                            prot[i], 0, 0, (int) WIDTH, (int) HEIGHT, false, pph[i] > MathUtils.PI);
                    break;
                }
                case P_SAND:
                    batch.setColor(0.94f, 0.8f, 0.55f, fade * 0.32f);
                    // Sand is a horizontal streak psize long that ends at the grain's position.
                    batch.draw(white, px[i] - psize[i], py[i], psize[i], 1f);
                    break;
                case P_SNOW: {
                    float r = psize[i];
                    batch.setColor(1f, 1f, 1f, fade * 0.85f);
                    batch.draw(dot, px[i] - r, py[i] - r, r * 2f, r * 2f);
                    break;
                }
            }
        }
        // Motes and cave dust glow additively, pulsing between 0 and full at 4 rad/s.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (int i = 0; i < pcount; i++) {
            int kind = pk[i];
            if (kind != P_MOTE && kind != P_CAVE) continue;
            float pulse = MathUtils.sin(plife[i] * 4f + pph[i]) * 0.5f + 0.5f;
            float r = psize[i] * 1.6f;
            if (kind == P_MOTE) batch.setColor(1f, 0.94f, 0.67f, fade(i) * 0.55f * pulse * k);
            else batch.setColor(0.85f, 0.82f, 0.75f, fade(i) * 0.35f * pulse * k);
            batch.draw(dot, px[i] - r, py[i] - r, r * 2f, r * 2f);
        }
        // halo das fogueiras e lamparinas
        for (int i = 0; fireOn && i < fire.size + lamp.size; i++) {
            // Halos cover every fire and lamp in view, not only lit ones. Radius is 50 × (1 ±
            // 0.07) grown by 30 % in full dark, so 65 at dark 1 with zero noise.
            int arv;
            if (i < fire.size) arv = fire.get(i);
            else arv = lamp.get(i - fire.size);
            float n = noise(time, i * 3.7f);
            float wx = tx(arv) * TILE + TILE / 2f, wy = ty(arv) * TILE + TILE / 2f;
            float rad = (0.07f * n + 1f) * 50f * (dark * 0.3f + 1f);
            // Alpha is about 0.16 ± 0.05 and grows by up to 120 % in full dark.
            batch.setColor(1f, 0.6f, 0.28f, (n * 0.05f + 0.16f) * (1.2f * dark + 1f) * k);
            batch.draw(glow, wx - rad, wy - rad, rad * 2f, rad * 2f);
        }
        // Sparks are drawn only while no engine exists, matching where they spawn; green falls
        // from 240/255 to 150/255 as they age.
        for (int i = 0; ParticleEngine25D.current == null && i < scount; i++) {
            float m = 1f - slife[i] / smax[i];
            batch.setColor(1f, (90f * m + 150f) / 255f, 0.27f, m * k);
            batch.draw(white, sx[i] - 1f, sy[i] - 1f, 2f, 2f);
        }
        batch.setColor(Color.WHITE);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Chuva inclinada pelo vento, respingos, neblina e o veu da tempestade de areia. */
    private void drawWeather(SpriteBatch batch, float k) {
        // Same slant as updateWeather, in degrees: 0.33 at 12 km/h gives about 18°, and 1.05 about
        // 46°.
        float slant = Math.min(1f, windKmh / 60f) * 0.9f + 0.15f;
        float angle = (WIND_X < 0f ? -1f : 1f) * (float) Math.toDegrees(Math.atan(slant));
        if (dcount > 0) {
            // Full shelter lowers drop alpha to 40 %, on top of the smaller drop count.
            batch.setColor(0.75f, 0.8f, 0.9f, k * 0.45f * (1f - shelter * 0.6f));
            for (int i = 0; i < dcount; i++)
                batch.draw(white, dx[i], dy[i], 0f, 0f, 1f, dl[i], 1f, 1f, angle, 0, 0, 1, 1, false, false);
        }
        for (int i = 0; i < spcount; i++) {
            if (spRing[i]) {
                // Rings grow from radius 2 to 11 over 0.6 s, squashed to 0.45 of their height, and
                // fade linearly.
                float t = spt[i] / 0.6f;
                float r = 9f * t + 2f;
                batch.setColor(0.88f, 0.94f, 1f, (1f - t) * 0.6f * k);
                batch.draw(ring, spx[i] - r, spy[i] - r * 0.45f, 2f * r, r * 0.9f);
            } else {
                // Ground splashes are two 1.5-unit specks moving 2 units apart over 0.25 s.
                float t = spt[i] / 0.25f;
                batch.setColor(0.82f, 0.88f, 0.94f, (1f - t) * 0.5f * k);
                float spread = t * 2f;
                batch.draw(white, spx[i] - 1.5f - spread, spy[i], 1.5f, 1.5f);
                batch.draw(white, spx[i] + 1.5f + spread, spy[i], 1.5f, 1.5f);
            }
        }
        // Fog is drawn only after updateWeather has placed the banks.
        if (effWeather == 2 && fogPlaced) {
            for (int i = 0; i < fx.length; i++) {
                batch.setColor(1f, 1f, 1f, k * 0.55f * (1f - shelter));
                batch.draw(fogTex, fx[i], fy[i], 480f, 264f);
            }
        }
        // A full-view veil during a sandstorm, thinned by shelter.
        if (effWeather == SANDSTORM) {
            batch.setColor(0.78f, 0.55f, 0.27f, 0.22f * k * (1f - shelter));
            batch.draw(white, vx0, vy0, vx1 - vx0, vy1 - vy0);
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * True only while a flash is fading or, with night above 0, at least one firefly is live;
     * otherwise drawAfterLight would draw nothing.
     */
    public boolean hasAfterLight() {
        if (active && flash > 0f) return true;
        if (active && night > 0f) {
            for (int i = 0; i < pcount; i++) {
                if (pk[i] == P_FIREFLY) return true;
            }
        }
        return false;
    }

    /** Clarao do raio e vaga-lumes, desenhados depois da luz. */
    public void drawAfterLight(SpriteBatch batch) {
        if (flash > 0f) {
            // Turns the decaying flash into a flicker: 0.55 for the first 0.125 s, 0.1 until about
            // 0.2 s, 0.35 until 0.25 s, then fading from 0.08 to 0.
            float a = flash > 0.6f ? 0.55f : flash > 0.35f ? 0.1f : flash > 0.2f ? 0.35f : flash * 0.4f;
            batch.setColor(0.92f, 0.94f, 1f, a * Juice.globalScale());
            batch.draw(white, vx0, vy0, vx1 - vx0, vy1 - vy0);
            batch.setColor(Color.WHITE);
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        for (int i = 0; i < pcount; i++) {
            if (pk[i] != P_FIREFLY) continue;
            // The pulse stays between 0.4 and 1 because negative sine halves are clamped; alpha
            // also scales with night, so fireflies dim at dusk before being removed at night 0.
            float pulse = Math.max(0f, MathUtils.sin(plife[i] * 3f + pph[i])) * 0.6f + 0.4f;
            float a = fade(i) * pulse * night;
            batch.setColor(0.86f, 1f, 0.55f, a);
            // A 12-unit tinted halo with a 3-unit pale core.
            batch.draw(dot, px[i] - 6f, py[i] - 6f, 12f, 12f);
            batch.setColor(1f, 1f, 0.85f, a);
            batch.draw(dot, px[i] - 1.5f, py[i] - 1.5f, 3f, 3f);
        }
        batch.setColor(Color.WHITE);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Fades in over the first 0.6 s and out over the last 0.8 s; lives shorter than 1.4 s never
     * reach full alpha, so a 1.2 s grain peaks near 0.86.
     */
    private float fade(int i) {
        float life = plife[i];
        return Juice.clamp01(Math.min(life / 0.6f, (pmax[i] - life) / 0.8f));
    }

    /**
     * Three sines weighted 0.5, 0.3 and 0.2 keep the result within -1..1; the phase gives each
     * light or halo its own flicker.
     */
    private static float noise(float time, float ph) {
        return MathUtils.sin(time * 7.3f + ph) * 0.5f
                + MathUtils.sin(time * 13.1f + ph * 2.1f) * 0.3f
                + MathUtils.sin(time * 23.7f + ph * 0.7f) * 0.2f;
    }

    /**
     * A 1x1 white texture, stretched and tinted for bars, specks, streaks and veils.
     */
    private static Texture solid() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

    /** Disco radial com alfa (1 - r)^pow. */
    private static Texture radial(int size, float r, float g, float b, float pow) {
        // Alpha is measured from pixel centres in -1..1 coordinates, so it is 0 outside the
        // inscribed circle; higher pow concentrates it toward the centre, giving 0.33 at half
        // radius with pow 1.6.
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel stores each colour and alpha as given instead of mixing
        // with the pixmap's existing pixel.
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float fs = size;
                float u = (x + 0.5f) / fs * 2f - 1f;
                float v = (y + 0.5f) / fs * 2f - 1f;
                pixmap.setColor(r, g, b,
                        (float) Math.pow(Juice.clamp01(1f - (float) Math.sqrt(u * u + v * v)), pow));
                pixmap.drawPixel(x, y);
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Every row must be at least as long as the first. Each listed character maps to a grey level
     * and any other character to a transparent pixel.
     */
    private static Texture makeLeaf(String[] rows) {
        int w = rows[0].length();
        Pixmap pixmap = new Pixmap(w, rows.length, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < w; x++) {
                char ch = rows[y].charAt(x);
                float v;
                if (ch == '#') v = 1f;
                else if (ch == ',') v = 0.8f;
                else if (ch == 's') v = 0.5f;
                else if (ch == '=') v = 0.62f;
                else if (ch == '>') v = 0.9f;
                else v = -1f;
                // tons de cinza: a cor da folha vem do tint no draw
                if (v < 0f) pixmap.setColor(0f, 0f, 0f, 0f);
                else pixmap.setColor(v, v, v, 1f);
                pixmap.drawPixel(x, y);
            }
        }
        Texture texture = new Texture(pixmap);
        // Nearest filtering keeps the pixel-art edges when leaves are scaled.
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }

    private static Texture makeRing() {
        // A ring of radius 14 whose alpha falls to 0 within 1.5 pixels on either side.
        Pixmap pixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                float half = 32 / 2f;
                float u = x + 0.5f - half;
                float v = y + 0.5f - half;
                pixmap.setColor(1f, 1f, 1f,
                        Juice.clamp01(1f - Math.abs((float) Math.sqrt(u * u + v * v) - (half - 2f)) / 1.5f));
                pixmap.drawPixel(x, y);
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /** Mancha de neblina: soma de 6 bolhas com semente fixa. */
    private static Texture makeFog() {
        // Six blobs each add (1 - d) * 0.5 and the sum is clamped to 1 when written, so overlaps
        // reach full opacity; the fixed seed gives the same shape on every run.
        float[] alpha = new float[128 * 70];
        Random random = new Random(4517L);
        for (int n = 0; n < 6; n++) {
            float w = 128;
            float bx = (random.nextFloat() * 0.6f + 0.2f) * w;
            float by = (random.nextFloat() * 0.4f + 0.3f) * 70;
            float r = (random.nextFloat() * 0.15f + 0.2f) * w;
            for (int y = 0; y < 70; y++) {
                for (int x = 0; x < 128; x++) {
                    float ddx = x - bx;
                    float ddy = y - by;
                    float d = (float) Math.sqrt(ddx * ddx + ddy * ddy) / r;
                    if (d < 1f) alpha[y * 128 + x] += (1f - d) * 0.5f;
                }
            }
        }
        Pixmap pixmap = new Pixmap(128, 70, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 128; x++) {
                pixmap.setColor(0.88235295f, 0.9019608f, 0.92156863f, Math.min(1f, alpha[y * 128 + x]));
                pixmap.drawPixel(x, y);
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /** Faixa horizontal com alfa sin^2, usada no reflexo da agua. */
    private static Texture makeBand() {
        // Alpha rises from near 0 at both ends to 1 at the middle; drawGround stretches it across
        // the 160-unit band.
        Pixmap pixmap = new Pixmap(64, 1, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int x = 0; x < 64; x++) {
            float s = MathUtils.sin((x + 0.5f) * MathUtils.PI / 64f);
            pixmap.setColor(1f, 1f, 1f, s * s);
            pixmap.drawPixel(x, 0);
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /** Nuvem da variante v (7 bolhas com semente fixa); guarda o alfa em CLOUD_A[v]. */
    private static Texture makeCloud(int v) {
        // The same seeded blobs define both the texture and the sunBlockAt mask, so shadows on
        // screen match the blocking test.
        float[] alpha = new float[CLOUD_TW * CLOUD_TH];
        // The array is stored before it is filled; it is the same array, so CLOUD_A ends up
        // holding the final sums, which can exceed 1 where blobs overlap.
        if (v >= 0 && v < CLOUD_A.length) CLOUD_A[v] = alpha;
        // The seed depends on v, so the variants differ while each one is identical on every run.
        Random random = new Random(v * 7919L + 91L);
        for (int n = 0; n < 7; n++) {
            float w = CLOUD_TW;
            float bx = (random.nextFloat() * 0.5f + 0.25f) * w;
            float by = (random.nextFloat() * 0.4f + 0.3f) * CLOUD_TH;
            float r = (random.nextFloat() * 0.14f + 0.18f) * w;
            for (int y = 0; y < CLOUD_TH; y++) {
                for (int x = 0; x < CLOUD_TW; x++) {
                    float ddx = x - bx;
                    float ddy = y - by;
                    float d = (float) Math.sqrt(ddx * ddx + ddy * ddy) / r;
                    if (d < 1f) alpha[y * CLOUD_TW + x] += (1f - d) * 0.55f;
                }
            }
        }
        Pixmap pixmap = new Pixmap(CLOUD_TW, CLOUD_TH, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < CLOUD_TH; y++) {
            for (int x = 0; x < CLOUD_TW; x++) {
                // Alpha is clamped to 1 only in the texture; the mask keeps the raw sum, and
                // sunBlockAt clamps it when reading.
                pixmap.setColor(0.03137255f, 0.05490196f, 0.09411765f, Math.min(1f, alpha[y * CLOUD_TW + x]));
                pixmap.drawPixel(x, y);
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    @Override
    public void dispose() {
        // Frees every texture and removes every pooled light from its RayHandler; the instance
        // must not be updated or drawn afterwards.
        if (current == this) current = null;
        white.dispose();
        dot.dispose();
        glow.dispose();
        band.dispose();
        ring.dispose();
        for (Texture texture : leaves) texture.dispose();
        fogTex.dispose();
        for (Texture texture : cloudTex) texture.dispose();
        for (PointLight pl : lights) pl.remove();
        lights.clear();
    }

    /** Alfa alvo das nuvens para cada clima. */
    private static float cloudTarget(int weather) {
        // -1 hides clouds; code 0 and any unlisted code use 0.2, which is also the sky shown with
        // WEATHER off.
        switch (weather) {
            case -1: return 0f;
            case 1: return 0.42f;
            case 2: return 0.3f;
            case 3: return 0.45f;
            case 4: return 0.55f;
            case 5: return 0.62f;
            case 6: return 0.4f;
            case 7: return 0.3f;
            default: return 0.2f;
        }
    }

    /** Escurecimento alvo para cada clima. */
    private static float dimTarget(int weather) {
        // Heavier rain darkens more, up to 0.3 in a storm; -1 and 0 give no dimming.
        switch (weather) {
            case 1: return 0.1f;
            case 2: return 0.08f;
            case 3: return 0.16f;
            case 4: return 0.24f;
            case 5: return 0.3f;
            case 6: return 0.08f;
            case 7: return 0.12f;
            default: return 0f;
        }
    }

    /**
     * Visits the tiles of one kind inside a tile rectangle; collect passes the view bounds plus
     * one tile and filters out negative coordinates itself.
     */
    public interface Source {
        void forEach(TileKind kind, int tx0, int ty0, int tx1, int ty1, MapScan.TileVisitor visitor);
    }
}
