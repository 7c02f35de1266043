package com.renrarel.client.effects;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.renrarel.client.DeviceMemory;

/**
 * Preferências de efeitos visuais: o perfil escolhido e o nível de cada categoria de efeito,
 * além de curvas de animação comuns.
 */
public final class Juice {

    public static final int FULL = 0;
    public static final int REDUCED = 1;
    public static final int MINIMAL = 2;
    public static final int CUSTOM = 3;
    /**
     * Number of profiles. It matches the length of PROFILE_IDS.
     */
    public static final int PROFILES = 4;

    private static final String PREF_LOW_RAM_TUNED = "juiceLowRamTuned";

    /** Chaves de tradução dos rótulos dos perfis. */
    public static final String[] PROFILE_IDS = {"cfg.effects_full", "cfg.effects_reduced",
            "cfg.effects_minimal", "cfg.effects_custom"};

    private static final Fx[] ALL = Fx.values();
    private static volatile int profile = FULL;
    private static final int[] custom = new int[ALL.length];
    private static final int[] level = new int[ALL.length];

    static {
        // O Personalizado parte do topo de cada efeito.
        for (Fx f : ALL) custom[f.ordinal()] = f.max;
        // Runs after custom is filled, so level is valid (profile FULL) before any load.
        apply();
    }

    private Juice() {
    }

    /** 0 total, 1 reduzido, 2 mínimo, 3 personalizado. */
    public static int profile() {
        return profile;
    }

    public static void setProfile(int p) {
        // Clamps to [FULL, CUSTOM], e.g. 7 becomes 3 and -1 becomes 0.
        profile = Math.max(0, Math.min(CUSTOM, p));
        apply();
    }

    /** O nível atual do efeito: 0 desligado. */
    public static int level(Fx f) {
        return level[f.ordinal()];
    }

    /** O nível que um efeito teria no perfil {@code p}. */
    public static int levelIn(int p, Fx f) {
        if (f.locked()) return 0;
        return switch (p) {
            case FULL -> f.max;
            // Never below min. For LEVEL_UP (min 1, red 2) this gives 2. For VIGNETTE it gives 0,
            // which is off.
            case REDUCED -> Math.max(f.min, f.red);
            case MINIMAL -> f.min;
            // Clamped again because load stores parsed numbers as they are. For example, a saved
            // "SHAKE=9" yields 2.
            default -> Math.max(f.min, Math.min(f.max, custom[f.ordinal()]));
        };
    }

    /** Fixa o nível de um efeito no perfil personalizado, dentro dos limites dele. */
    public static void setCustom(Fx f, int level) {
        // The change takes effect in level only while the profile is CUSTOM.
        custom[f.ordinal()] = Math.max(f.min, Math.min(f.max, level));
        apply();
    }

    private static void apply() {
        for (Fx f : ALL) level[f.ordinal()] = levelIn(profile, f);
    }

    /** O efeito está ligado em algum nível. */
    public static boolean on(Fx f) {
        return level[f.ordinal()] > 0;
    }

    /** O efeito está no nível alto. */
    public static boolean full(Fx f) {
        return level[f.ordinal()] >= 2;
    }

    /** Intensidade do efeito: zero se desligado, senão o fator global {@link #globalScale()}. */
    public static float strength(Fx f) {
        // Levels 1 and 2 give the same strength. Only zero differs.
        return level[f.ordinal()] > 0 ? globalScale() : 0f;
    }

    /** Fator global dos efeitos: metade no perfil reduzido. */
    public static float globalScale() {
        return profile == REDUCED ? 0.5f : 1f;
    }

    public static boolean lots() {
        return profile != REDUCED;
    }

    /**
     * Lê o perfil e os níveis personalizados. Em celular com pouca RAM, na primeira vez, parte do
     * perfil salvo com sombras e relevo no mínimo, como personalizado.
     */
    public static void load(Preferences prefs) {
        boolean mobile = Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS);
        // Mobile defaults to REDUCED when nothing is saved.
        int p = prefs.getInteger("configJuice", mobile ? REDUCED : FULL);
        String saved = prefs.getString("juiceCustom", "");
        // Reset to max first, so effects absent from the saved string, including fixed ones, end
        // at their top level.
        for (Fx f : ALL) custom[f.ordinal()] = f.max;
        if (!saved.isEmpty()) {
            // Format is "NAME=level,...", e.g. "SHAKE=0,SHADOWS=2". Parts without '=' or starting
            // with it are skipped. Unknown names and non-numbers throw and are ignored.
            for (String part : saved.split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    try {
                        String name = part.substring(0, eq);
                        // Nome antigo de PANELS.
                        if ("WINDOWS".equals(name)) name = "PANELS";
                        custom[Fx.valueOf(name).ordinal()] = Integer.parseInt(part.substring(eq + 1));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // Runs at most once per device, guarded by the flag, and only from FULL or REDUCED.
        boolean tune = mobile && !prefs.getBoolean(PREF_LOW_RAM_TUNED, false)
                && (p == FULL || p == REDUCED) && DeviceMemory.low();
        if (tune) {
            // Copies the current profile's levels so that switching to CUSTOM changes nothing but
            // shadows and relief.
            for (Fx f : ALL) custom[f.ordinal()] = levelIn(p, f);
            custom[Fx.SHADOWS.ordinal()] = Fx.SHADOWS.min;
            custom[Fx.RELIEF.ordinal()] = Fx.RELIEF.min;
            p = CUSTOM;
        }
        // Must precede save so the stored profile is CUSTOM.
        setProfile(p);
        if (tune) {
            prefs.putBoolean(PREF_LOW_RAM_TUNED, true);
            save(prefs);
            System.out.println("[EFEITOS] Aparelho com pouca RAM: sombras do sol e relevo come\u00e7am desligados (Personalizado).");
        }
    }

    /** Grava o perfil e os níveis personalizados dos efeitos que não são fixos. */
    public static void save(Preferences prefs) {
        StringBuilder sb = new StringBuilder();
        for (Fx f : ALL) {
            // Fixed effects are omitted because their custom value always clamps to their single
            // level.
            if (f.fixed()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(f.name()).append('=').append(custom[f.ordinal()]);
        }
        prefs.putInteger("configJuice", profile);
        prefs.putString("juiceCustom", sb.toString());
        prefs.flush();
    }

    /** Categorias de efeito, com a chave de tradução e os níveis mínimo, reduzido e máximo. */
    public enum Fx {
        /**
         * Arguments: translation key, min, reduced level, max. Every max here is 2.
         */
        NUMBERS("fx.numbers", 0, 2, 2), FLASH("fx.flash", 0, 2, 2),
        RECOIL("fx.recoil", 0, 2, 2), BAR_TRAIL("fx.bar_trail", 2, 2, 2),
        XP_BAR("fx.xp_bar", 2, 2, 2), XP_FLOAT("fx.xp_float", 2, 2, 2),
        LEVEL_UP("fx.level_up", 1, 2, 2), SLOT_READY("fx.slot_ready", 2, 2, 2), POTION("fx.potion", 0, 2, 2),
        NOTICES("fx.notices", 2, 2, 2), VIGNETTE("fx.vignette", 0, 0, 2),
        DEATH_SINK("fx.death_sink", 0, 2, 2),
        PANELS("fx.windows", 0, 2, 2), SHAKE("fx.shake", 0, 0, 2),
        LOCK_ON("fx.lock_on", 2, 2, 2), CLICK("fx.click", 2, 2, 2),
        CURSOR("fx.cursor", 2, 2, 2),
        CRIT("fx.crit", 0, 1, 2), HIT_OUTCOME("fx.hit_outcome", 0, 2, 2),
        PROJECTILE("fx.projectile", 0, 2, 2),
        HIT_STOP("fx.hit_stop", 0, 0, 2),
        LOOT("fx.loot", 1, 2, 2),
        COUNTERS("fx.counters", 2, 2, 2),
        FLYERS("fx.flyers", 0, 2, 2),
        FLOOR_FADE("fx.floor_fade", 0, 2, 2),
        PZ("fx.pz", 1, 2, 2), STEPS("fx.steps", 0, 1, 2),
        DEATH("fx.death", 0, 1, 2), CONDITION("fx.condition", 1, 2, 2),
        SLOT_FEEDBACK("fx.slot_feedback", 2, 2, 2),
        HOVER("fx.hover", 0, 2, 2), REVEAL("fx.reveal", 0, 2, 2),
        NEW_ITEM("fx.new_item", 2, 2, 2), CHAT_PULSE("fx.chat_pulse", 2, 2, 2),
        SCREENS("fx.screens", 1, 2, 2),
        ENTRY("fx.entry", 0, 2, 2), AMBIENT("fx.ambient", 0, 2, 2), FIRE("fx.fire", 0, 2, 2),
        SPELL_FX("fx.spell_fx", 0, 2, 2),
        RELIEF("fx.relief", 0, 1, 2),
        WIND("fx.wind", 0, 0, 2),
        GROUND("fx.ground", 0, 2, 2), SHADOWS("fx.shadows", 0, 2, 2),
        CONTACT("fx.contact", 0, 2, 2), WATER("fx.water", 0, 2, 2),
        FAUNA("fx.fauna", 0, 1, 2), PLANTS("fx.plants", 0, 1, 2),
        WEATHER("fx.weather", 0, 2, 2), COLOR("fx.color", 0, 2, 2);

        public boolean locked() {
            return false;
        }

        public final String id;
        public final int min;
        /** O nível no perfil reduzido. */
        public final int red;
        public final int max;

        Fx(String id, int min, int red, int max) {
            this.id = id;
            this.min = min;
            this.red = red;
            this.max = max;
        }

        /** Só um nível possível: não entra no personalizado salvo. */
        public boolean fixed() {
            return min == max;
        }

        /** Efeitos que descem um nível por vez em vez de alternar entre mínimo e máximo. */
        public boolean variant() {
            return this == LEVEL_UP || this == CRIT || this == LOOT
                    || this == PZ || this == STEPS || this == CONDITION
                    || this == RELIEF || this == SCREENS
                    || this == DEATH || this == PLANTS || this == FAUNA;
        }

        /** O próximo nível ao ciclar a opção. */
        public int next(int v) {
            // Toggles min and max, e.g. FLASH goes 2 to 0 to 2. Variants step down and wrap: CRIT
            // goes 2, 1, 0, 2, and LEVEL_UP goes 2, 1, 2.
            if (!variant()) return v >= max ? min : max;
            return v - 1 < min ? max : v - 1;
        }
    }

    /** Fração de {@code age} sobre {@code duration}, em [0,1]; duração não positiva conta como concluída. */
    public static float progress(float age, float duration) {
        // Example: progress(0.3, 0.6) = 0.5.
        return duration <= 0f ? 1f : clamp01(age / duration);
    }

    /** Começa rápido e desacelera até o fim. */
    public static float outCubic(float raw) {
        float t = 1f - clamp01(raw);
        // Example: raw 0.5 gives 1 - 0.125 = 0.875.
        return 1f - t * t * t;
    }

    /** Passa um pouco do fim e volta. */
    public static float outBack(float raw) {
        float t = clamp01(raw) - 1f;
        // Back easing with overshoot 1.70158, and 2.70158 is that value plus 1. Raw 0 gives 0 and
        // raw 1 gives 1, with values above 1 just before the end.
        return 1f + 2.70158f * t * t * t + 1.70158f * t * t;
    }

    /** Suave na entrada e na saída. */
    public static float inOutSine(float raw) {
        return (float) (-(Math.cos(Math.PI * clamp01(raw)) - 1.0) / 2.0);
    }

    /** Sobe de 0 a 1 e volta a 0. */
    public static float pulse(float raw) {
        // Peaks at 1 when raw is 0.5.
        return (float) Math.sin(Math.PI * clamp01(raw));
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    public static float lerp(float from, float to, float t) {
        // t is not clamped, so values outside [0,1] extrapolate, such as outBack's overshoot.
        return from + (to - from) * t;
    }
}
