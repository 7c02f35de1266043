/*
 * Loads particle effect recipes from a JSON file, plays up to eight recipe instances at once, and
 * simulates and draws their particles. The constructor builds the textures first and then parses
 * the recipes, because each parsed layer looks up its frames by name in the texture map at load
 * time. play puts a recipe into an instance slot. Each update first runs emission for every slot
 * (a one-off burst per layer, then a rate accumulator), optionally pulses a light, and then moves
 * every particle. The particles live in fixed-size parallel arrays indexed below active.
 * drawGround, drawAir and drawGlow render them in passes filtered by layer flags and blend mode.
 * State shared across calls: the static current, the view rectangle from setView (used by the
 * screen shape) and the follow position passed to update.
 */
package com.renrarel.client.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.renrarel.client.assets.AssetStore;

/**
 * Efeitos definidos em dados: particles/efeitos.json. Cada receita
 * empilha camadas, e cada camada define uma emissao com forma, inercia,
 * trajetoria, alfa e cor de vida. Uma receita tambem pode acender uma luz
 * pontual no {@link ParticleEngine25D}.
 * Sem o arquivo, level up e skill up usam o efeito antigo.
 */
public final class RecipeFx implements Disposable {

    /**
     * Read through AssetStore.file in load; when it is absent the library stays empty, so has() is
     * false for every id.
     */
    public static final String FILE = "particles/efeitos.json";
    /**
     * Recipe ids looked up by exact string in the library by play, has, rate and stop.
     */
    public static final String LEVEL_UP = "levelup_conceito";
    public static final String SKILL_UP = "skillup_conceito";
    public static final String FOLHAS = "amb_folhas";
    public static final String CAVERNA = "amb_caverna";

    /**
     * Particle capacity of the parallel arrays; spawn refuses new particles at this count, or at
     * half of it (600) when Juice.lots() is false.
     */
    public static final int MAX = 1200;

    /** Instancia global: preenchida no construtor, limpa no dispose. */
    public static RecipeFx current;

    /**
     * Shape codes stored in Layer.forma; layer() maps the "forma" string to them and any unknown
     * string becomes F_PONTO.
     */
    static final int F_PONTO = 0, F_CIRCULO = 1, F_ANEL = 2, F_RETANGULO = 3,
            F_LINHA = 4, F_TELA = 5, F_SILHUETA = 6;
    /**
     * Ground-contact codes stored in Layer.aoTocar: stop and park, bounce, or die when z drops
     * below zero.
     */
    static final int T_PARAR = 0, T_QUICAR = 1, T_MORRER = 2;
    /**
     * Maximum layers per recipe; addRecipe drops extra layers so every layer index fits the
     * per-instance instAcc and instBurst rows.
     */
    private static final int LAYERS = 16;
    /**
     * Number of recipe instances that can run at once; play takes the first free slot, or else
     * evicts the oldest one.
     */
    private static final int INST = 8;

    /**
     * Each name gets one 64-pixel cell of a single generated atlas, left to right in this order,
     * with its alpha computed by shape().
     */
    private static final String[] PROC = {
        "blob", "brilho", "chama", "fumaca", "anel", "estrela", "gota",
        "poca", "faisca", "pixel", "folha", "floco", "runas", "corte", "feixe"};

    /** png opcional em particles/ vira textura do efeito. */
    private static final String[] IMG = {"runas", "corte", "feixe", "asas",
            "folha", "glifos", "ceifador"};
    /** Quantos quadros cada png traz lado a lado. Resto usa 1. */
    private static final ObjectMap<String, Integer> QUADROS = new ObjectMap<String, Integer>();
    static {
        // A 256-pixel-wide "folha" png is split into four 64-pixel frames; a png with no entry
        // here stays one frame.
        QUADROS.put("folha", 4);
        QUADROS.put("glifos", 4);
    }

    // ---- biblioteca ------------------------------------------------------

    static final class Recipe {
        /**
         * Filled only in addRecipe and read afterwards; every instance playing the recipe shares
         * this object.
         */
        String id;
        /**
         * Also sets when the instance ends: together with each layer's atraso + janela and the
         * light duration.
         */
        float duracao;          // segundos; <= 0 = dura ate stop()
        /**
         * Seconds simulated at once by play, applied only to recipes with duracao <= 0.
         */
        float preaquecer;
        boolean seguir;         // a receita inteira acompanha o emissor
        Layer[] camadas;
        /**
         * Light settings; luzI stays 0 when there is no "luz" object, and update then never calls
         * light().
         */
        float luzI, luzR, luzG, luzB, luzRaio, luzDur, luzTremor;
        boolean luzAlvo, luzSoPrevia;
    }

    /**
     * Each particle keeps a reference to its Layer and reads these values every frame, so they act
     * throughout the particle's life and are not copied at spawn.
     */
    static final class Layer {
        boolean ativa, aditivo, brilha, chao, atras;
        boolean seguir, rotacao, sombra, orientar;
        /**
         * Resolved from the texture map at load; a multi-frame png gives several regions and each
         * particle picks one at spawn.
         */
        TextureRegion[] frames;
        boolean colorida, baseNoPe;   // colorida = sem tingir; baseNoPe = a arte cresce da base
        float achatar;
        /**
         * taxa is particles per second, rajada a one-off count fired when the instance reaches
         * atraso, janela the length of the continuous emission.
         */
        float taxa, rajada, atraso, janela;
        boolean alvo;
        int forma;
        float raio, largura, altura;
        float[] mask;                 // pares UV em 0..1 amostrados do png
        /**
         * offY, like the y velocity, holds the file value negated.
         */
        float offX, offY, z0a, z0b;
        float vxa, vxb, vya, vyb, vza, vzb;
        float rada, radb;
        boolean mirar;
        float tva, tvb;
        /**
         * grav is subtracted from the z velocity per second, arrasto is an exponential damping
         * rate, and quique scales the z speed after a bounce.
         */
        float grav, arrasto, quique;
        int aoTocar;
        float turbAmp, turbFreq, espiral, vento;
        float vidaA, vidaB;
        float tam0, tam1, tamVar;
        float giroA, giroB;
        float esticar, virar;
        /**
         * Up to three RGB triples interpolated across the particle's life; alfa holds the alpha
         * keys at its start, middle and end.
         */
        final float[] cores = new float[9];
        int nCores;
        final float[] alfa = new float[3];
    }

    /**
     * Keyed by recipe id; a later recipe with the same id replaces the earlier one.
     */
    private final ObjectMap<String, Recipe> lib = new ObjectMap<String, Recipe>();
    /**
     * Name to frames. "asas" and "glifos" alias the generated "blob" and "estrela" regions until a
     * png replaces them.
     */
    private final ObjectMap<String, TextureRegion[]> tex = new ObjectMap<String, TextureRegion[]>();
    /** Mascara esparsa por png: pares UV em 0..1, alfa como chance de nascer. */
    private final ObjectMap<String, float[]> masks = new ObjectMap<String, float[]>();
    /**
     * Every Texture created here; dispose releases them.
     */
    private final Array<Texture> owned = new Array<Texture>();

    /**
     * A null entry marks a free slot; stop, clear and the end-of-duration check free slots this
     * way.
     */
    private final Recipe[] instRecipe = new Recipe[INST];
    /**
     * instAge is seconds since play; instSrc follows the update position when instFollow is set,
     * and instTgt stays fixed.
     */
    private final float[] instAge = new float[INST], instSrcX = new float[INST],
            instSrcY = new float[INST], instTgtX = new float[INST],
            instTgtY = new float[INST];
    private final boolean[] instFollow = new boolean[INST];
    /**
     * Fractional particles carried between frames for each layer's continuous rate.
     */
    private final float[][] instAcc = new float[INST][LAYERS];
    /**
     * Set once a layer's burst has fired, so it fires only once per play.
     */
    private final boolean[][] instBurst = new boolean[INST][LAYERS];

    // ---- particulas: arrays paralelos -----------------------------------

    private final Layer[] partLayer = new Layer[MAX];
    /**
     * A parked particle skips all motion but still ages, dies and is shifted by the follow delta.
     */
    private final boolean[] partFollow = new boolean[MAX], partParked = new boolean[MAX];
    private final byte[] partFrame = new byte[MAX];
    /**
     * Index i in every array describes the same particle; only indices below active are live, and
     * kill keeps them packed with no gaps.
     */
    private final float[] partX = new float[MAX], partY = new float[MAX], partZ = new float[MAX],
            partVelX = new float[MAX], partVelY = new float[MAX], partVelZ = new float[MAX],
            partAge = new float[MAX], partLife = new float[MAX], partScale = new float[MAX],
            partRot = new float[MAX], partSpin = new float[MAX], partSeed = new float[MAX],
            partOriginX = new float[MAX], partOriginY = new float[MAX];

    private int active;
    /**
     * Accumulated seconds that drive turbulence and light flicker.
     */
    private float time;
    /**
     * Follow position from the previous update, used to work out how far it moved since then.
     */
    private float lastFx, lastFy;
    private boolean hasFollow;
    /**
     * Used only by the "tela" shape; these defaults hold until setView is called.
     */
    private float viewX, viewY, viewW = 800f, viewH = 480f, windX;
    /**
     * Scratch buffer reused by quad: four vertices of x, y, packed color, u and v.
     */
    private final float[] verts = new float[20];

    public RecipeFx() {
        // Must run before load, because layer() resolves texture names against the map this fills.
        buildTextures();
        load();
        // A newer instance replaces the older one here.
        current = this;
    }

    // ---- JSON ------------------------------------------------------------

    public void load() {
        // Clearing first makes a reload replace the library rather than merge into it.
        lib.clear();
        try {
            FileHandle f = AssetStore.file(FILE);
            if (f == null || !f.exists()) {
                Gdx.app.log("RecipeFx", "sem " + FILE + ": level up e skill up usam o efeito antigo");
                return;
            }
            JsonValue raiz = new JsonReader().parse(f);
            // Three layouts are accepted: a root array of recipes, an object holding them under
            // "efeitos", or a single recipe object that has "camadas".
            JsonValue lista = raiz.isArray() ? raiz : raiz.get("efeitos");
            if (lista == null && raiz.has("camadas")) {
                // arquivo com uma receita so
                addRecipe(raiz);
                return;
            }
            if (lista != null) for (JsonValue r = lista.child; r != null; r = r.next) addRecipe(r);
            Gdx.app.log("RecipeFx", lib.size + " receitas de " + FILE);
        } catch (Exception e) {
            Gdx.app.error("RecipeFx", "erro lendo " + FILE + ": " + e.getMessage());
            // An error part way through the list clears everything, so no partial library is kept.
            lib.clear();
        }
    }

    public boolean has(String id) {
        return lib.containsKey(id);
    }

    private void addRecipe(JsonValue json) {
        Recipe r = new Recipe();
        // A recipe with an empty id is parsed but never stored.
        r.id = json.getString("id", "");
        // A missing "duracao" gives one second; zero or less makes the recipe run until stop().
        r.duracao = json.getFloat("duracao", 1f);
        r.preaquecer = json.getFloat("preaquecer", 0f);
        r.seguir = json.getBoolean("seguir", false);

        JsonValue luz = json.get("luz");
        if (luz != null) {
            r.luzI = luz.getFloat("intensidade", 0f);
            Color cor = hex(luz.getString("cor", "#ffffff"));
            r.luzR = cor.r;
            r.luzG = cor.g;
            r.luzB = cor.b;
            r.luzRaio = luz.getFloat("raio", 60f);
            r.luzDur = luz.getFloat("duracao", 0f);
            r.luzTremor = luz.getFloat("tremor", 0f);
            // Any "origem" other than "alvo" lights the source point.
            r.luzAlvo = "alvo".equals(luz.getString("origem", "emissor"));
            // luz so de previa: o update nao a acende
            r.luzSoPrevia = luz.getBoolean("soPrevia", false);
        }

        Array<Layer> camadas = new Array<Layer>();
        JsonValue lc = json.get("camadas");
        // Layers past LAYERS are ignored.
        if (lc != null) for (JsonValue l = lc.child; l != null && camadas.size < LAYERS; l = l.next) {
            camadas.add(layer(l));
        }
        r.camadas = camadas.toArray(Layer.class);
        if (!r.id.isEmpty()) lib.put(r.id, r);
    }

    private Layer layer(JsonValue j) {
        Layer l = new Layer();
        l.ativa = j.getBoolean("ativa", true);
        String tex0 = j.getString("textura", "blob");
        // Unknown texture names fall back to the blob frames.
        l.frames = tex.get(tex0, tex.get("blob"));
        // "asas" is aliased to the blob frames unless its png loaded, so comparing references
        // tells whether the real art exists; only then is it drawn untinted.
        l.colorida = "asas".equals(tex0) && tex.get("asas") != tex.get("blob");
        l.baseNoPe = "feixe".equals(tex0) || "ceifador".equals(tex0);
        // Any "mistura" other than "alfa" counts as additive.
        l.aditivo = !"alfa".equals(j.getString("mistura", "aditivo"));
        l.brilha = j.getBoolean("brilha", true);
        l.chao = j.getBoolean("chao", false);
        l.atras = j.getBoolean("atras", false);
        l.achatar = j.getFloat("achatar", 1f);
        l.sombra = j.getBoolean("sombra", false);

        l.taxa = j.getFloat("taxa", 0f);
        l.rajada = j.getFloat("rajada", 0f);
        l.atraso = j.getFloat("atraso", 0f);
        l.janela = j.getFloat("janela", 0f);
        l.alvo = "alvo".equals(j.getString("origem", "emissor"));

        switch (j.getString("forma", "ponto")) {
            case "circulo": l.forma = F_CIRCULO; break;
            case "anel": l.forma = F_ANEL; break;
            case "retangulo": l.forma = F_RETANGULO; break;
            case "linha": l.forma = F_LINHA; break;
            case "tela": l.forma = F_TELA; break;
            case "silhueta":
                // The mask name defaults to "ceifador"; masks exist only for pngs that loaded.
                l.mask = masks.get(j.getString("mascara", "ceifador"));
                // sem o png da mascara a particula nao sabe onde nascer: cai no ponto
                l.forma = l.mask != null ? F_SILHUETA : F_PONTO;
                break;
            default: l.forma = F_PONTO;
        }
        float[] d = pair(j.get("desloc"), 0f, 0f);
        l.offX = d[0];
        // Negated for the same reason as the y velocity below.
        l.offY = -d[1];
        l.raio = j.getFloat("raio", 8f);
        l.largura = j.getFloat("largura", 32f);
        l.altura = j.getFloat("altura", 32f);
        float[] z0 = pair(j.get("z0"), 0f, 0f);
        l.z0a = z0[0];
        l.z0b = z0[1];

        l.seguir = j.getBoolean("seguir", false);
        JsonValue v = j.get("vel");
        float[] vx = pair(v == null ? null : v.get("x"), 0f, 0f);
        l.vxa = vx[0];
        l.vxb = vx[1];
        // y vem invertido do arquivo
        float[] vy = pair(v == null ? null : v.get("y"), 0f, 0f);
        // Negated and swapped so the range stays min-first: a file range [10, 20] becomes vya -20,
        // vyb -10.
        l.vya = -vy[1];
        l.vyb = -vy[0];
        float[] vz = pair(v == null ? null : v.get("z"), 0f, 0f);
        l.vza = vz[0];
        l.vzb = vz[1];
        float[] rad = pair(j.get("radial"), 0f, 0f);
        l.rada = rad[0];
        l.radb = rad[1];

        l.mirar = j.getBoolean("mirar", false);
        // Default flight time for aimed particles is 0.4 to 0.5 s.
        float[] vm = pair(j.get("tempoVoo"), 0.4f, 0.5f);
        l.tva = vm[0];
        l.tvb = vm[1];
        l.grav = j.getFloat("gravidade", 0f);
        l.arrasto = j.getFloat("arrasto", 0f);
        l.quique = j.getFloat("quique", 0f);
        String toque = j.getString("aoTocar", "parar");
        // Any unknown value falls back to T_PARAR.
        l.aoTocar = "quicar".equals(toque) ? T_QUICAR : "morrer".equals(toque) ? T_MORRER : T_PARAR;
        JsonValue turb = j.get("turb");
        l.turbAmp = turb == null ? 0f : turb.getFloat("amp", 0f);
        // Without a "turb" object the amplitude is 0, which switches turbulence off in update.
        l.turbFreq = turb == null ? 1f : turb.getFloat("freq", 1f);
        // Negated on load, so update rotates in the opposite direction to the file's sign.
        l.espiral = -j.getFloat("espiral", 0f);
        l.vento = j.getFloat("vento", 0f);

        // Defaults: life of 0.5 to 1 s, size shrinking from 6 to 2.
        float[] vida = pair(j.get("vida"), 0.5f, 1f);
        l.vidaA = vida[0];
        l.vidaB = vida[1];
        float[] tam = pair(j.get("tamanho"), 6f, 2f);
        l.tam0 = tam[0];
        l.tam1 = tam[1];
        l.tamVar = j.getFloat("tamanhoVar", 0f);
        l.rotacao = j.getBoolean("rotacao", false);
        float[] giro = pair(j.get("giro"), 0f, 0f);
        // Same negate-and-swap as the y velocity, keeping giroA <= giroB.
        l.giroA = -giro[1];
        l.giroB = -giro[0];
        l.orientar = j.getBoolean("orientar", false);
        l.esticar = j.getFloat("esticar", 0f);
        l.virar = j.getFloat("virar", 0f);

        JsonValue cores = j.get("cores");
        l.nCores = 0;
        // Only the first three colors are read; hex turns unparsable strings into white.
        if (cores != null) for (JsonValue c = cores.child; c != null && l.nCores < 3; c = c.next) {
            Color cor = hex(c.asString());
            l.cores[l.nCores * 3] = cor.r;
            l.cores[l.nCores * 3 + 1] = cor.g;
            l.cores[l.nCores * 3 + 2] = cor.b;
            l.nCores++;
        }
        // No colors means a single white entry, so pass always has at least one triple.
        if (l.nCores == 0) {
            l.cores[0] = l.cores[1] = l.cores[2] = 1f;
            l.nCores = 1;
        }
        JsonValue a = j.get("alfa");
        l.alfa[0] = 1f;
        l.alfa[1] = 1f;
        l.alfa[2] = 0f;
        // Fewer than three alfa values keep the default 1, 1, 0: full alpha for half the life,
        // then a fade to zero.
        if (a != null && a.size >= 3) for (int i = 0; i < 3; i++) l.alfa[i] = a.getFloat(i);
        return l;
    }

    private static float[] pair(JsonValue v, float d0, float d1) {
        // Defaults apply unless the value is an array of at least two; extra elements are ignored.
        if (v == null || !v.isArray() || v.size < 2) return new float[] {d0, d1};
        return new float[] {v.getFloat(0), v.getFloat(1)};
    }

    private static Color hex(String s) {
        try {
            // Strips a leading '#'; on a parse failure it returns a new white Color rather than
            // the shared Color.WHITE constant.
            return Color.valueOf(s.startsWith("#") ? s.substring(1) : s);
        } catch (Exception e) {
            return new Color(Color.WHITE);
        }
    }

    // ---- uso -------------------------------------------------------------

    public void setView(float viewX, float viewY, float viewW, float viewH, float windX) {
        // windX is multiplied by each layer's vento in update; the view rectangle bounds "tela"
        // spawns.
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewW = viewW;
        this.viewH = viewH;
        this.windX = windX;
    }

    public boolean play(String id, float x, float y, boolean follow) {
        // Source and target are the same point, so "alvo" layers and aimed particles have nowhere
        // else to go.
        return play(id, x, y, x, y, follow);
    }

    public boolean play(String id, float sx, float sy, float tx, float ty, boolean follow) {
        Recipe r = lib.get(id);
        if (r == null) return false;
        // Takes the first null slot; until one is found it keeps the oldest occupied slot, so with
        // all eight busy the oldest instance is evicted.
        int slot = -1;
        float velhe = -1f;
        for (int i = 0; i < INST; i++) {
            if (instRecipe[i] == null) {
                slot = i;
                break;
            }
            if (instAge[i] > velhe) {
                velhe = instAge[i];
                slot = i;
            }
        }
        instRecipe[slot] = r;
        instAge[slot] = 0f;
        instSrcX[slot] = sx;
        instSrcY[slot] = sy;
        instTgtX[slot] = tx;
        instTgtY[slot] = ty;
        instFollow[slot] = follow;
        // Clears all LAYERS rows, not just the recipe's own, so values left by an evicted recipe
        // cannot leak in.
        for (int l = 0; l < LAYERS; l++) {
            instAcc[slot][l] = 0f;
            instBurst[slot][l] = false;
        }
        // receita continua: simula o preaquecimento em passos de 1/30 s
        if (r.duracao <= 0f && r.preaquecer > 0f) {
            float fx = lastFx, fy = lastFy;
            for (float t = 0f; t < r.preaquecer; t += 1f / 30f) update(1f / 30f, fx, fy);
        }
        return true;
    }

    public boolean playing(String id) {
        // Matches every slot holding a recipe with this id.
        for (int i = 0; i < INST; i++) if (instRecipe[i] != null && instRecipe[i].id.equals(id)) return true;
        return false;
    }

    /**
     * Taxa de emissao continua da primeira camada ativa que emite, em
     * particulas/segundo, ja com a escala de lotacao aplicada; 0 quando nao
     * ha camada continua.
     */
    public float rate(String id) {
        Recipe r = lib.get(id);
        if (r == null) return 0f;
        for (Layer l : r.camadas) if (l.ativa && l.taxa > 0f)
            return l.taxa * (Juice.lots() ? 1f : 0.5f);
        return 0f;
    }

    /** Spawna UMA particula de cada camada ativa num ponto fixo do mundo. */
    public void emitAt(String id, float x, float y, float z) {
        Recipe r = lib.get(id);
        if (r == null) return;
        // Ignores rate, burst, delay and window: exactly one particle per active layer at height
        // z, not following, with source and target both at x, y.
        for (Layer l : r.camadas) if (l.ativa) spawn(l, x, y, x, y, z, false);
    }

    /** Encerra as instancias da receita; as particulas ja soltas seguem ate morrer. */
    public void stop(String id) {
        // Frees slots only; particles already spawned keep their Layer references.
        for (int i = 0; i < INST; i++) if (instRecipe[i] != null && instRecipe[i].id.equals(id)) instRecipe[i] = null;
    }

    /** fx, fy: posicao seguida pelas receitas e particulas com follow. */
    public void update(float delta, float fx, float fy) {
        time += delta;
        float fdx = 0f, fdy = 0f;
        // On the first call there is no earlier position, so the delta stays zero and nothing
        // jumps.
        if (hasFollow) {
            fdx = fx - lastFx;
            fdy = fy - lastFy;
        }
        lastFx = fx;
        lastFy = fy;
        hasFollow = true;
        // Halves both burst counts and continuous rates when Juice.lots() is false.
        float esc = Juice.lots() ? 1f : 0.5f;

        // -- emissao --
        for (int i = 0; i < INST; i++) {
            Recipe r = instRecipe[i];
            if (r == null) continue;
            // A following instance moves its source every frame; its target stays where play put
            // it.
            if (instFollow[i]) {
                instSrcX[i] = fx;
                instSrcY[i] = fy;
            }
            float fim = r.duracao;
            for (int l = 0; l < r.camadas.length; l++) {
                Layer L = r.camadas[l];
                // Taken over all layers, inactive ones included, so it bounds when the instance
                // may end.
                fim = Math.max(fim, L.atraso + L.janela);
                if (!L.ativa) continue;
                // Layer-local time; the layer does nothing until the instance is atraso seconds
                // old.
                float t = instAge[i] - L.atraso;
                if (t < 0f) continue;
                // Fires once on the first frame past the delay; rajada 5 with scale 0.5 gives
                // Math.round(2.5) = 3 particles.
                if (!instBurst[i][l]) {
                    instBurst[i][l] = true;
                    int n = Math.round(L.rajada * esc);
                    // Particles follow only when the instance follows and either the layer or the
                    // whole recipe asks for it.
                    boolean seg = instFollow[i] && (L.seguir || r.seguir);
                    for (int k = 0; k < n; k++)
                        spawn(L, instSrcX[i], instSrcY[i], instTgtX[i], instTgtY[i], -1f, seg);
                }
                if (L.taxa <= 0f) continue;
                // Window: explicit janela, else what remains of duracao after the delay (duracao
                // 1, atraso 0.3 gives 0.7 s), else unlimited for endless recipes.
                float janela = L.janela > 0f ? L.janela : r.duracao > 0f ? Math.max(0f, r.duracao - L.atraso)
                        : Float.MAX_VALUE;
                if (t >= janela) continue;
                // At taxa 30, scale 0.5 and delta 1/60 this adds 0.25, so one particle spawns
                // every fourth frame.
                instAcc[i][l] += L.taxa * esc * delta;
                boolean seg = instFollow[i] && (L.seguir || r.seguir);
                while (instAcc[i][l] >= 1f) {
                    instAcc[i][l] -= 1f;
                    spawn(L, instSrcX[i], instSrcY[i], instTgtX[i], instTgtY[i], -1f, seg);
                }
            }
            // Called before the age advances, so on the first frame light() sees age 0.
            if (r.luzI > 0f && !r.luzSoPrevia) light(r, i);
            instAge[i] += delta;
            // A 0.05 s grace period after the last layer window and the light fade; endless
            // recipes are freed only by stop, clear or eviction.
            if (r.duracao > 0f && instAge[i] > Math.max(fim, r.luzDur) + 0.05f) instRecipe[i] = null;
        }

        // -- particulas --
        for (int i = active - 1; i >= 0; i--) {
            Layer l = partLayer[i];
            // Age is advanced first; a particle that expires is removed before it moves.
            boolean mortou = (partAge[i] += delta) >= partLife[i];
            if (!mortou && partFollow[i]) {
                // plana: a altura nunca e deslocada
                partX[i] += fdx;
                partY[i] += fdy;
                partOriginX[i] += fdx;
                partOriginY[i] += fdy;
            }
            if (mortou) {
                kill(i);
                continue;
            }
            // Parked particles stay put but keep aging and following.
            if (partParked[i]) continue;

            // Ground layers ignore gravity since their z is forced to zero below.
            if (!l.chao) partVelZ[i] -= l.grav * delta;
            // exp(-arrasto * delta) damps by the same amount per second at any frame rate: arrasto
            // 2 at 1/60 s gives about 0.967 per frame. Aimed particles skip it so they still land
            // on the point they aimed at.
            if (l.arrasto > 0f && !l.mirar) {
                float d = (float) Math.exp(-l.arrasto * delta);
                partVelX[i] *= d;
                partVelY[i] *= d;
                partVelZ[i] *= d;
            }
            float ax = 0f, ay = 0f, az = 0f;
            // The turbulence offsets are added to position only, never to velocity, so they wobble
            // the path without building up speed.
            if (l.turbAmp > 0f) {
                float ft = l.turbFreq, at = l.turbAmp;
                ax = MathUtils.sin(time * ft * 2.3f + partSeed[i] + partY[i] * 0.06f) * at;
                ay = MathUtils.cos(time * ft * 1.9f + partSeed[i] * 1.7f + partX[i] * 0.06f) * at * 0.7f;
                if (!l.chao) az = MathUtils.sin(time * ft * 2.9f + partSeed[i] * 2.3f) * at * 0.5f;
            }
            // Wind acts on x only, scaled by the layer's vento.
            partX[i] += (partVelX[i] + windX * l.vento + ax) * delta;
            partY[i] += (partVelY[i] + ay) * delta;
            partZ[i] += (partVelZ[i] + az) * delta;
            // Rotates the particle's offset from its spawn origin by espiral * delta radians each
            // step.
            if (l.espiral != 0f) {
                float ang = l.espiral * delta;
                float co = MathUtils.cos(ang), si = MathUtils.sin(ang);
                float dx = partX[i] - partOriginX[i], dy = partY[i] - partOriginY[i];
                partX[i] = partOriginX[i] + dx * co - dy * si;
                partY[i] = partOriginY[i] + dx * si + dy * co;
            }

            if (l.chao) {
                // camada de chao: sem altura
                partZ[i] = 0f;
            } else if (partZ[i] < 0f) {
                // Below ground: die, bounce, or stop and park, depending on aoTocar.
                if (l.aoTocar == T_MORRER) {
                    kill(i);
                    continue;
                }
                // velZ -100 with quique 0.5 becomes +50 and the horizontal speed keeps 60%; once
                // |velZ| falls under 10 it is zeroed, and if |vx| + |vy| is also under 5 the
                // particle parks.
                if (l.aoTocar == T_QUICAR) {
                    partZ[i] = 0f;
                    partVelZ[i] = -partVelZ[i] * l.quique;
                    partVelX[i] *= 0.6f;
                    partVelY[i] *= 0.6f;
                    if (Math.abs(partVelZ[i]) < 10f) {
                        partVelZ[i] = 0f;
                        if (Math.abs(partVelX[i]) + Math.abs(partVelY[i]) < 5f) partParked[i] = true;
                    }
                } else {
                    partZ[i] = 0f;
                    partVelX[i] = partVelY[i] = partVelZ[i] = 0f;
                    partParked[i] = true;
                }
            }
            partRot[i] += partSpin[i] * delta;
        }
    }

    /**
     * Sends one light pulse per frame for this instance to ParticleEngine25D.current, if there is
     * one.
     */
    private void light(Recipe r, int i) {
        ParticleEngine25D fx = ParticleEngine25D.current;
        if (fx == null) return;
        // Fade length: luzDur, else the recipe duration, else endless (no fade).
        float dur = r.luzDur > 0f ? r.luzDur : r.duracao > 0f ? r.duracao : Float.MAX_VALUE;
        // Falls linearly from 1 to 0 over dur; at half of dur it is 0.5.
        float env = dur == Float.MAX_VALUE ? 1f : 1f - instAge[i] / dur;
        if (env <= 0f) return;
        // a luz sobe nos primeiros 50 ms
        env *= Math.min(1f, instAge[i] / 0.05f + 0.2f);
        float tr = r.luzTremor;
        // The bracket runs from 0 to 1, so k stays between 1 - tremor and 1; tremor 0.3 dims the
        // light by up to 30%.
        float k = 1f - tr * (0.5f + 0.5f * MathUtils.sin(time * 23f + MathUtils.sin(time * 7.3f) * 3f));
        float ox = r.luzAlvo ? instTgtX[i] : instSrcX[i];
        // The light sits 10 units above the chosen point in y.
        float oy = (r.luzAlvo ? instTgtY[i] : instSrcY[i]) + 10f;
        fx.pulse(ox, oy, r.luzR, r.luzG, r.luzB, r.luzRaio, k * (r.luzI * env));
    }

    private void spawn(Layer l, float sx, float sy, float tx, float ty, float z0, boolean follow) {
        // New particles are dropped silently when the cap (1200, or 600) is reached.
        if (active >= (Juice.lots() ? MAX : MAX / 2)) return;
        boolean alvo = l.alvo;
        // An "alvo" layer spawns at the target, and the source becomes its other end.
        float ox = (alvo ? tx : sx) + l.offX;
        float oy = (alvo ? ty : sy) + l.offY;
        float ex = 0f, ey = 0f, ez = 0f;
        switch (l.forma) {
            case F_CIRCULO: {
                float a = MathUtils.random(MathUtils.PI2);
                // The square root of the random radius spreads points evenly over the disc's area
                // instead of bunching them at the center.
                float r = l.raio * (float) Math.sqrt(MathUtils.random());
                ex = r * MathUtils.cos(a);
                ey = r * MathUtils.sin(a);
                break;
            }
            case F_ANEL: {
                float a = MathUtils.random(MathUtils.PI2);
                ex = l.raio * MathUtils.cos(a);
                ey = l.raio * MathUtils.sin(a);
                break;
            }
            case F_RETANGULO:
                ex = (MathUtils.random() - 0.5f) * l.largura;
                ey = (MathUtils.random() - 0.5f) * l.altura;
                break;
            case F_LINHA: {
                float f = MathUtils.random();
                // Spreads points along the segment from the origin toward the other end point.
                ex = ((alvo ? sx : tx) - ox) * f;
                ey = ((alvo ? sy : ty) - oy) * f;
                break;
            }
            case F_SILHUETA: {
                // sorteia um ponto da mascara: x na largura, altura a partir da base
                int par = MathUtils.random(l.mask.length / 2 - 1) * 2;
                ex = (l.mask[par] - 0.5f) * l.largura;
                // v runs from the top of the image, so the bottom row gives height 0 and the top
                // row the full altura.
                ez = (1f - l.mask[par + 1]) * l.altura;
                break;
            }
        }
        float lx = ox + ex, ly = oy + ey, lz;
        // Only interval emission passes a negative z0, so a "tela" layer covers the view with a
        // margin of 100 units in x and 30 in y; emitAt keeps its fixed point.
        if (l.forma == F_TELA && z0 < 0f) {
            lx = viewX - 100f + MathUtils.random() * (viewW + 200f);
            ly = viewY - 30f + MathUtils.random() * (viewH + 60f);
            lz = (z0 < 0f ? MathUtils.random(l.z0a, l.z0b) : z0) + ez;
        } else {
            lz = (z0 < 0f ? MathUtils.random(l.z0a, l.z0b) : z0) + ez;
        }

        // direcao do desvio radial: do centro da forma pra fora; linha, tela e silhueta sorteiam
        float px, py;
        float plen = (float) Math.sqrt(ex * ex + ey * ey);
        // Outward from the shape's center for circle, ring and rectangle; a point (zero offset),
        // line, screen and silhouette get a random direction.
        if (plen > 0.01f && l.forma != F_LINHA && l.forma != F_TELA && l.forma != F_SILHUETA) {
            px = ex / plen;
            py = ey / plen;
        } else {
            float a = MathUtils.random(MathUtils.PI2);
            px = MathUtils.cos(a);
            py = MathUtils.sin(a);
        }
        float rad = MathUtils.random(l.rada, l.radb);

        // Appends at the end of the live range.
        int i = active++;
        partLayer[i] = l;
        // mirar: soma a velocidade que leva ao outro ponto em t segundos, com arco da gravidade
        partVelX[i] = MathUtils.random(l.vxa, l.vxb) + px * rad;
        partVelY[i] = MathUtils.random(l.vya, l.vyb) + py * rad;
        partVelZ[i] = MathUtils.random(l.vza, l.vzb);
        // Velocity that reaches the other point after t seconds; the z term solves lz + vz*t -
        // grav*t*t/2 = 0 so the arc lands at height 0. The 0.05 s floor keeps the division
        // bounded.
        if (l.mirar) {
            float t = Math.max(0.05f, MathUtils.random(l.tva, l.tvb));
            partVelX[i] += ((alvo ? sx : tx) - lx) / t;
            partVelY[i] += ((alvo ? sy : ty) - ly) / t;
            partVelZ[i] += (-lz + l.grav * 0.5f * t * t) / t;
        }
        partX[i] = lx;
        partY[i] = ly;
        partZ[i] = lz;
        partOriginX[i] = ox;
        partOriginY[i] = oy;
        partAge[i] = 0f;
        // The 0.02 s floor avoids zero life, since pass divides age by life.
        partLife[i] = Math.max(0.02f, MathUtils.random(l.vidaA, l.vidaB));
        // tamVar 0.3 gives a scale between 0.7 and 1.3, never below 0.05.
        partScale[i] = Math.max(0.05f, 1f + (MathUtils.random() * 2f - 1f) * l.tamVar);
        partRot[i] = l.rotacao ? MathUtils.random(360f) : 0f;
        partSpin[i] = MathUtils.random(l.giroA, l.giroB);
        partSeed[i] = MathUtils.random(100f);
        partParked[i] = false;
        partFollow[i] = follow;
        // Random frame index from 0 to frames.length - 1.
        partFrame[i] = (byte) MathUtils.random(l.frames.length - 1);
    }

    /**
     * Removes in O(1) by copying the last live particle into i, so order is not kept; update
     * relies on its backward loop for this.
     */
    private void kill(int i) {
        int ult = --active;
        if (i != ult) {
            partLayer[i] = partLayer[ult];
            partFollow[i] = partFollow[ult];
            partParked[i] = partParked[ult];
            partFrame[i] = partFrame[ult];
            partX[i] = partX[ult];
            partY[i] = partY[ult];
            partZ[i] = partZ[ult];
            partVelX[i] = partVelX[ult];
            partVelY[i] = partVelY[ult];
            partVelZ[i] = partVelZ[ult];
            partAge[i] = partAge[ult];
            partLife[i] = partLife[ult];
            partScale[i] = partScale[ult];
            partRot[i] = partRot[ult];
            partSpin[i] = partSpin[ult];
            partSeed[i] = partSeed[ult];
            partOriginX[i] = partOriginX[ult];
            partOriginY[i] = partOriginY[ult];
        }
        // Dropping the Layer reference from the freed slot.
        partLayer[ult] = null;
    }

    public int count() {
        return active;
    }

    public void clear() {
        // Drops Layer references of live particles, then empties particles and instances together.
        for (int i = 0; i < active; i++) partLayer[i] = null;
        active = 0;
        for (int i = 0; i < INST; i++) instRecipe[i] = null;
    }

    // ---- desenho ---------------------------------------------------------

    /** Camadas de chao e de tras, depois as sombras das particulas no ar. */
    public void drawGround(Batch batch) {
        if (active == 0) return;
        // Alpha-blended ground and back layers first, then additive ones, then the shadows of
        // airborne particles.
        pass(batch, true, false, false);
        pass(batch, true, true, false);
        shadows(batch);
        restore(batch);
    }

    /** Camadas no ar que nao brilham. */
    public void drawAir(Batch batch) {
        if (active == 0) return;
        pass(batch, false, false, false);
        pass(batch, false, true, false);
        restore(batch);
    }

    /** Camadas no ar que brilham. */
    public void drawGlow(Batch batch) {
        if (active == 0) return;
        pass(batch, false, false, true);
        pass(batch, false, true, true);
        restore(batch);
    }

    public boolean hasGlow() {
        // Uses the same filter as drawGlow, so it is true only if that call would draw something.
        for (int i = 0; i < active; i++)
            if (!partLayer[i].chao && !partLayer[i].atras && partLayer[i].brilha) return true;
        return false;
    }

    private static void restore(Batch batch) {
        // Puts back the normal alpha blend and white tint that the passes changed.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
    }

    private void pass(Batch batch, boolean chao, boolean aditivo, boolean brilho) {
        // Juice.globalScale() multiplies every particle's alpha.
        float esc = Juice.globalScale();
        boolean trocouBlend = false;
        for (int i = 0; i < active; i++) {
            Layer l = partLayer[i];
            // chao picks layers that are on the ground or behind; aditivo picks one blend mode, so
            // each call draws a single blend.
            if ((l.chao || l.atras) != chao || l.aditivo != aditivo) continue;
            // The glow flag splits only the air passes; ground passes draw glowing and plain
            // layers alike.
            if (!chao && l.brilha != brilho) continue;
            // Normalised age from 0 to 1 drives alpha, size and color.
            float t = partAge[i] / partLife[i];
            float alfa = alfaAt(l.alfa, t) * esc;
            // Nearly invisible or tiny particles are skipped.
            if (alfa <= 0.003f) continue;
            float size = (l.tam0 + (l.tam1 - l.tam0) * t) * partScale[i];
            if (size <= 0.1f) continue;
            // Set once, just before the first particle drawn, so a pass with nothing to draw
            // leaves the batch blend alone.
            if (!trocouBlend) {
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, aditivo ? GL20.GL_ONE : GL20.GL_ONE_MINUS_SRC_ALPHA);
                trocouBlend = true;
            }

            float r, g, b;
            if (l.colorida) {
                // a arte ja traz suas cores
                r = g = b = 1f;
            } else if (l.nCores == 1) {
                r = l.cores[0];
                g = l.cores[1];
                b = l.cores[2];
            } else {
                // Three colors at t 0.75 give seg 1.5, s 1, f 0.5, halfway between the second and
                // third; at t 1, s is clamped to 1 and f becomes 1, giving the last color.
                float seg = t * (l.nCores - 1);
                int s = Math.min((int) seg, l.nCores - 2);
                float f = seg - s;
                r = l.cores[s * 3] + (l.cores[s * 3 + 3] - l.cores[s * 3]) * f;
                g = l.cores[s * 3 + 1] + (l.cores[s * 3 + 4] - l.cores[s * 3 + 1]) * f;
                b = l.cores[s * 3 + 2] + (l.cores[s * 3 + 5] - l.cores[s * 3 + 2]) * f;
            }
            TextureRegion f = l.frames[partFrame[i]];
            // Keeps the region's aspect: a 64x128 region at size 10 gets height 20.
            float h = f.getRegionHeight() * size / f.getRegionWidth();
            float rot = partRot[i];
            // Points along velocity with z folded into screen y, and stretches by speed: speed 200
            // with esticar 0.5 doubles the width.
            if (l.orientar) {
                float vx = partVelX[i], vy = partVelY[i] + partVelZ[i];
                rot = MathUtils.atan2(vy, vx) * MathUtils.radiansToDegrees;
                size *= 1f + (float) Math.sqrt(vx * vx + vy * vy) * l.esticar / 100f;
            }
            // Squeezes the height between 30% and 100% of itself to fake a flip; parked particles
            // keep full height.
            if (l.virar > 0f && !partParked[i])
                h *= 0.3f + 0.7f * Math.abs(MathUtils.cos(partAge[i] * l.virar + partSeed[i]));
            // z is drawn as an upward offset on y, and achatar applies only to ground layers.
            quad(batch, f, partX[i], partY[i] + partZ[i], size, h, rot, l.chao ? l.achatar : 1f,
                    l.baseNoPe, Color.toFloatBits(r, g, b, Math.min(1f, alfa)));
        }
    }

    private void shadows(Batch batch) {
        // Shadows reuse the generated blob texture.
        TextureRegion blob = tex.get("blob")[0];
        boolean trocou = false;
        for (int i = 0; i < active; i++) {
            Layer l = partLayer[i];
            // Only layers with sombra, while the particle is above 0.5 height.
            if (!l.sombra || partZ[i] <= 0.5f) continue;
            float t = partAge[i] / partLife[i];
            // Fades with height and is gone at 140: at z 70 it is half of 0.35 times the particle
            // alpha.
            float alfa = MathUtils.clamp(1f - partZ[i] / 140f, 0f, 1f) * alfaAt(l.alfa, t) * 0.35f
                    * Juice.globalScale();
            if (alfa <= 0.01f) continue;
            if (!trocou) {
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                trocou = true;
            }
            // Grows with height: at z 60 the shadow is twice the particle size.
            float s = (l.tam0 + (l.tam1 - l.tam0) * t) * partScale[i] * (1f + partZ[i] / 60f);
            // Drawn at the ground position (y without z), squashed to half height.
            quad(batch, blob, partX[i], partY[i], s, s, 0f, 0.5f, false, Color.toFloatBits(0f, 0f, 0f, alfa));
        }
    }

    private static float alfaAt(float[] a, float t) {
        // Linear between the three keys: with 1, 1, 0, t 0.25 gives 1 and t 0.75 gives 0.5.
        return t < 0.5f ? a[0] + (a[1] - a[0]) * t * 2f : a[1] + (a[2] - a[1]) * (t - 0.5f) * 2f;
    }

    /**
     * Builds one rotated quad in verts and hands it to the batch as a raw vertex array.
     */
    private void quad(Batch batch, TextureRegion f, float cx, float cy, float w, float h,
                      float rot, float achatar, boolean baseFixa, float cor) {
        float co = MathUtils.cosDeg(rot), si = MathUtils.sinDeg(rot);
        float hw = w / 2f;
        // With baseFixa the bottom edge sits on cy and the art grows upward; otherwise the quad is
        // centered.
        float y0 = baseFixa ? 0f : -h / 2f;
        float y1 = baseFixa ? h : h / 2f;
        // Corners go bottom-left, top-left, top-right, bottom-right; the bottom corners take v2,
        // the region's lower edge.
        put(0, cx, cy, -hw, y0, co, si, achatar, cor, f.getU(), f.getV2());
        put(5, cx, cy, -hw, y1, co, si, achatar, cor, f.getU(), f.getV());
        put(10, cx, cy, hw, y1, co, si, achatar, cor, f.getU2(), f.getV());
        put(15, cx, cy, hw, y0, co, si, achatar, cor, f.getU2(), f.getV2());
        batch.draw(f.getTexture(), verts, 0, 20);
    }

    private void put(int base, float cx, float cy, float lx, float ly, float co, float si,
                     float achatar, float cor, float u, float v) {
        verts[base] = cx + lx * co - ly * si;
        // achatar scales only the rotated y offset, flattening the quad around cy.
        verts[base + 1] = cy + (lx * si + ly * co) * achatar;
        verts[base + 2] = cor;
        verts[base + 3] = u;
        verts[base + 4] = v;
    }

    // ---- texturas --------------------------------------------------------

    private void buildTextures() {
        // One row of 64-pixel cells, one per PROC name, in a single texture.
        int n = PROC.length, cell = 64;
        Pixmap map = new Pixmap(n * cell, cell, Pixmap.Format.RGBA8888);
        map.setBlending(Pixmap.Blending.None);
        for (int c = 0; c < n; c++) {
            String kind = PROC[c];
            // "pixel" keeps a 6-pixel transparent border, the rest a 1-pixel one, so its square is
            // smaller than its cell.
            int fim = "pixel".equals(kind) ? 6 : 1;
            int util = cell - fim * 2;
            for (int py = 0; py < cell; py++) for (int px = 0; px < cell; px++) {
                float a = 0f;
                // Border pixels stay at alpha 0; inside, x and y are mapped to -1..1 across the
                // usable area.
                if (px >= fim && py >= fim && px < cell - fim && py < cell - fim) {
                    float x = (px - fim + 0.5f) / util * 2f - 1f;
                    float y = (py - fim + 0.5f) / util * 2f - 1f;
                    a = MathUtils.clamp(shape(kind, x, y), 0f, 1f);
                }
                // branco, forma so no alfa
                map.drawPixel(c * cell + px, py, (int) (a * 255f) | 0xffffff00);
            }
        }
        // Pixel values are RGBA8888, white with the shape in the low alpha byte.
        Texture t = new Texture(map);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        map.dispose();
        owned.add(t);
        for (int c = 0; c < n; c++)
            tex.put(PROC[c], new TextureRegion[] {new TextureRegion(t, c * cell, 0, cell, cell)});
        tex.put("asas", tex.get("blob"));
        tex.put("glifos", tex.get("estrela"));

        // pngs opcionais de particles/ substituem as texturas geradas
        for (String nome : IMG) {
            try {
                // Looked up as particles/fx_<name>.png; a missing file keeps the generated
                // texture.
                FileHandle arq = AssetStore.file("particles/fx_" + nome + ".png");
                if (arq == null || !arq.exists()) continue;
                Pixmap img = new Pixmap(arq);
                Texture grande = new Texture(img);
                // The mask must be built before the Pixmap is disposed; it samples only the first
                // frame.
                masks.put(nome, maskOf(img, QUADROS.get(nome, 1)));
                img.dispose();
                grande.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                owned.add(grande);
                int quadros = QUADROS.get(nome, 1);
                // Frames are equal slices of the width.
                int qw = grande.getWidth() / quadros;
                TextureRegion[] frames = new TextureRegion[quadros];
                for (int q = 0; q < quadros; q++)
                    frames[q] = new TextureRegion(grande, q * qw, 0, qw, grande.getHeight());
                tex.put(nome, frames);
            } catch (Exception e) {
                // On an error the texture keeps the generated one.
                Gdx.app.error("RecipeFx", "textura fx_" + nome + ": " + e.getMessage());
            }
        }
    }

    /** Amostra a silhueta do primeiro quadro: cada par UV em 0..1 nasce com chance = alfa. */
    private static float[] maskOf(Pixmap img, int quadros) {
        // Only the first frame's columns are scanned.
        int qw = img.getWidth() / quadros, h = img.getHeight();
        FloatArray par = new FloatArray();
        for (int y = 0; y < h; y++) for (int x = 0; x < qw; x++) {
            // For RGBA8888 the low byte of getPixel is alpha.
            int luz = img.getPixel(x, y) & 0xff;
            // Alpha 90 or less is never kept; higher values are kept with a chance near alpha/256,
            // so alpha 200 survives about 78% of the time.
            if (luz > 90 && MathUtils.random(255) < luz) {
                par.add((float) x / qw);
                par.add((float) y / h);
            }
        }
        // An empty mask gets one center sample so spawn never picks from an empty array.
        if (par.size == 0) {
            par.add(0.5f);
            par.add(0.5f);
        }
        return par.toArray();
    }

    private static float smooth(float e0, float e1, float x) {
        // Smoothstep: 0 below e0, 1 above e1, an S-curve between; the midpoint gives 0.5.
        float t = MathUtils.clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Alpha of each procedural shape at x, y in -1..1; the caller clamps the result to 0..1.
     */
    private static float shape(String kind, float x, float y) {
        float r2 = x * x + y * y, r = (float) Math.sqrt(r2);
        switch (kind) {
            case "blob":
                // Gaussian falloff forced to zero between radius 0.85 and the cell edge.
                return (float) Math.exp(-4.5f * r2) * (1f - smooth(0.85f, 1f, r));
            case "brilho":
                return (float) (Math.exp(-22f * r2) + 0.4f * Math.exp(-4f * r2))
                        * (1f - smooth(0.85f, 1f, r));
            case "chama": {
                // parte redonda acima de y = 0.3, cone abaixo
                float w;
                // Pixmap rows grow downward and quad puts the region's lower edge at the bottom,
                // so positive y ends up low on screen: a round base with a cone tip pointing up.
                if (y > 0.3f) {
                    w = 1f - (float) Math.sqrt(x * x + (y - 0.3f) * (y - 0.3f)) / 0.62f;
                } else {
                    float base = 0.62f * (float) Math.pow(MathUtils.clamp((y + 1f) / 1.3f, 0f, 1f), 1.3f);
                    w = base > 0.01f ? 1f - Math.abs(x) / base : 0f;
                }
                return smooth(0f, 0.55f, w) * (y > -0.95f ? 1f : 0f);
            }
            case "fumaca": {
                float w = 0.5f + 0.5f * MathUtils.sin(x * 7f + y * 3f)
                        * MathUtils.cos(y * 6f - x * 2f);
                return (float) Math.exp(-3.2f * r2) * (0.55f + 0.45f * w) * (1f - smooth(0.8f, 1f, r));
            }
            case "faisca":
                // A thin horizontal streak fading toward the left and right ends.
                return (float) Math.exp(-Math.pow(9f * y, 2)) * (1f - x * x);
            case "anel":
                // A thin ring centered at radius 0.76.
                return (float) Math.exp(-Math.pow((r - 0.76f) / 0.12f, 2));
            case "estrela": {
                float px = Math.abs(x), py = Math.abs(y);
                double cruz = Math.max(Math.exp(-Math.pow(12f * y, 2)) * (1f - px),
                        Math.exp(-Math.pow(12f * x, 2)) * (1f - py));
                return (float) Math.max(Math.exp(-26f * r2), cruz) + 0.25f * (float) Math.exp(-7f * r2);
            }
            case "gota": {
                float yy = y / 0.32f;
                float d = x * x + yy * yy;
                return d < 1f ? (float) Math.exp(-2f * d)
                        * (0.55f + 0.45f * (x + 1f) * 0.5f) : 0f;
            }
            case "poca":
                // A filled disc fading out by radius 0.98 plus a faint rim near 0.8.
                return 0.85f * (1f - smooth(0.72f, 0.98f, r))
                        + 0.2f * (float) Math.exp(-Math.pow((r - 0.8f) / 0.1f, 2));
            case "folha": {
                // elipse achatada em y
                float yy = y / 0.5f;
                return 1f - smooth(0.8f, 1f, x * x + yy * yy);
            }
            case "floco": {
                double haste = Math.max(Math.exp(-Math.pow(7f * y, 2)), Math.exp(-Math.pow(7f * x, 2)));
                double ponta = Math.max(Math.exp(-Math.pow(5f * (x - y), 2)),
                        Math.exp(-Math.pow(5f * (x + y), 2)));
                return (float) Math.max(haste, ponta) * (1f - smooth(0.7f, 1f, r));
            }
            case "runas":
                // Two thin concentric rings at radii 0.92 and 0.74.
                return (float) (Math.exp(-Math.pow((r - 0.92f) / 0.04f, 2))
                        + 0.8f * Math.exp(-Math.pow((r - 0.74f) / 0.035f, 2)));
            case "corte": {
                // arco de lamina que afina conforme y
                float arco = 1f - smooth(0.86f, 0.96f, r);
                float cabo = (float) Math.sqrt((x + 0.32f) * (x + 0.32f) + y * y);
                float lamina = arco * smooth(0.66f, 0.76f, cabo) * (x > -0.2f ? 1f : 0f);
                return lamina * (float) Math.pow(MathUtils.clamp((1f - y) / 2f, 0f, 1f), 0.6f);
            }
            case "feixe":
                // Brightest on the center column, fading from the bottom row to nothing at the
                // top.
                return (float) Math.pow(Math.max(0f, 1f - Math.abs(x)), 2)
                        * MathUtils.clamp((y + 1f) * 0.8f, 0f, 1f);
            case "pixel":
                // Solid inside the border set by buildTextures.
                return 1f;
            default:
                return 0f;
        }
    }

    @Override
    public void dispose() {
        // Releases every texture this instance created, generated or loaded.
        for (Texture t : owned) t.dispose();
        owned.clear();
        // Clears the static reference only when it still points at this instance.
        if (current == this) current = null;
    }
}
