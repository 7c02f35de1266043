/*
 * Keeps a registry of tunable game settings in which each string key is bound, through a getter
 * and a setter lambda, to a static field of GameConfig, so values can be read, changed and
 * restored as strings. A static initializer registers the keys through typed helpers whose parsers
 * trim, validate and only then write the field; the Beta close date is registered inline with its
 * own parser. Callers use find, apply, reset, clientValues and applyAll. All of them read the same
 * insertion-ordered map, or the ALL snapshot taken once registration ends. Refusals come back as
 * returned Portuguese messages rather than exceptions, and apply also turns any runtime exception
 * raised during a write into such a message.
 */
package com.renrarel.shared;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The registry of live game settings: every value (XP rates, stage tables, loot, PvP, prey
 * prices, the Beta switch, ...) as a {@code String} key mapped to a {@link GameConfig} field, so it
 * can be changed without editing {@link GameConfig}. Each key has three hooks:
 * <ul>
 *   <li><b>default</b>: the field's value captured when the key is registered;</li>
 *   <li><b>apply</b>: parse + range-check + write the string into the {@link GameConfig} field;</li>
 *   <li><b>current</b>: the field back as a string.</li>
 * </ul>
 *
 * <p>Rate tables (stage lists) travel as compact JSON in one string.
 */
public final class GameSettings {
    /** Value type hints. */
    public static final String INT = "INT", DECIMAL = "DECIMAL", STRING = "STRING",
            BOOL = "BOOL", JSON = "JSON";

    /** One registered setting. */
    public static final class Def {
        /**
         * Full registry key such as server.loot_rate; it is the key in BY_KEY and the name that
         * clientValues sends out.
         */
        public final String key;
        /**
         * Grouping label such as RATES, PVP or WORLD, kept only as data; no method in this class
         * filters or sorts by it.
         */
        public final String category;
        /**
         * One of the INT/DECIMAL/STRING/BOOL/JSON hints. It only describes the string format; how
         * a value is actually parsed is decided by the Parser lambda alone.
         */
        public final String type;
        /** True = sent to clients by {@link #clientValues()}. */
        public final boolean client;
        /** What the setting does (truncated to 255 characters). */
        public final String description;
        /** The field's value when the key was registered. */
        public final String defaultValue;
        /**
         * Reads the bound field and formats it as a string. The captured default is later replayed
         * through the parser by reset, so this string form is what has to round-trip through
         * apply.
         */
        private final Supplier<String> current;
        /**
         * Validating writer: returns null after writing the field, or returns a refusal message
         * and leaves the field unchanged, since every parser here calls its setter only as its
         * last step.
         */
        private final Parser apply;

        /**
         * Package-private, so definitions are created only by the helpers below and by the inline
         * Beta entry.
         */
        Def(String key, String category, String type, boolean client,
            String description, Supplier<String> current, Parser apply) {
            this.key = key;
            this.category = category;
            this.type = type;
            this.client = client;
            // An over-long description is cut to its first 255 characters, so a 300-character text
            // keeps characters 0..254; shorter texts are stored as given.
            this.description = description.length() > 255
                    ? description.substring(0, 255) : description;
            this.current = current;
            this.apply = apply;
            // The field is read once, here, while the static initializer runs. The default is
            // therefore whatever GameConfig held when GameSettings was first loaded, and later
            // changes to the field never move it.
            this.defaultValue = current.get();
        }

        /** Live value as a string. */
        public String current() { return current.get(); }
    }

    /** Parses a string into the field; null = accepted, otherwise the error to show back. */
    interface Parser { String apply(String raw); }

    /**
     * Shared Gson instance used only for parsing stage tables and number lists; output JSON is
     * built by stagesJson and listJson instead.
     */
    private static final Gson GSON = new Gson();
    /**
     * Insertion-ordered, so ALL and clientValues follow registration order. Registering the same
     * key twice would replace its Def but keep the first position.
     */
    private static final Map<String, Def> BY_KEY = new LinkedHashMap<>();
    /** Every registered setting, in registration order. */
    public static final List<Def> ALL;

    /**
     * No instances: all state is static and is filled by the static block.
     */
    private GameSettings() { }

    /**
     * Every registration goes through here, and it is only called from the static initializer, so
     * the map is never written after class loading.
     */
    private static void add(Def def) { BY_KEY.put(def.key, def); }

    /**
     * Integer setting: the text is parsed as a long, checked against [min, max] inclusive, and
     * then handed to set, which narrows it to the field's type. Every range used below fits in an
     * int, so intValue() cannot wrap. Example with party_max_size: " 7 " stores 7, "1" returns
     * "fora do intervalo 2..100", and "7.0" or "1_000" fail parseLong.
     */
    private static void intKey(String key, String category, boolean client, long min, long max,
                               Supplier<Long> current, Consumer<Long> set, String description) {
        add(new Def(key, category, INT, client, description,
                () -> String.valueOf(current.get()), raw -> {
            long value;
            try {
                value = Long.parseLong(raw.trim());
            } catch (NumberFormatException e) {
                return "não é um número inteiro";
            }
            if (value < min || value > max) {
                return "fora do intervalo " + min + ".." + max;
            }
            set.accept(value);
            return null;
        }));
    }

    /**
     * Decimal setting: the bounds in the error go through num, so loot_rate reports "fora do
     * intervalo 0.01..100". Setters that narrow with floatValue store a float, so the value read
     * back can differ from the typed one: 0.1 is stored as 0.1f and reads back as
     * "0.10000000149011612".
     */
    private static void decKey(String key, String category, boolean client, double min, double max,
                               Supplier<Double> current, Consumer<Double> set, String description) {
        add(new Def(key, category, DECIMAL, client, description,
                () -> num(current.get()), raw -> {
            double value;
            try {
                value = Double.parseDouble(raw.trim());
            } catch (NumberFormatException e) {
                return "não é um número";
            }
            // Double.parseDouble accepts the text "NaN", and every comparison with NaN is false,
            // so without the isNaN test a NaN would pass the range check.
            if (Double.isNaN(value) || value < min || value > max) {
                return "fora do intervalo " + num(min) + ".." + num(max);
            }
            set.accept(value);
            return null;
        }));
    }

    /**
     * Only the words true or false are accepted, in any case and after trimming. Input such as
     * "1", "yes" or "on" is refused, so the stored flag always matches what current() prints.
     */
    private static void boolKey(String key, String category, boolean client,
                                Supplier<Boolean> current, Consumer<Boolean> set, String description) {
        add(new Def(key, category, BOOL, client, description,
                () -> String.valueOf(current.get()), raw -> {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            String lower = raw.trim().toLowerCase(Locale.ROOT);
            if (!lower.equals("true") && !lower.equals("false")) return "use true ou false";
            set.accept(lower.equals("true"));
            return null;
        }));
    }

    /** A stage table (exp, skill or magic): [[fromValue, mult], ...], non-empty,
     *  ascending starts, mults in (0, 1000]. */
    private static void stagesKey(String key, String category, boolean client,
                                  Supplier<double[][]> current, Consumer<double[][]> set,
                                  String description) {
        // current prints the live table as compact JSON through stagesJson, so server.exp_stages
        // reads as e.g. "[[1, 50], [9, 80]]", which this parser accepts back.
        add(new Def(key, category, JSON, client, description,
                () -> stagesJson(current.get()), raw -> {
            double[][] stages;
            try {
                // Malformed JSON, or a shape that is not an array of arrays, makes Gson throw; the
                // exception becomes the message that shows the sample format.
                stages = GSON.fromJson(raw.trim(), double[][].class);
            } catch (RuntimeException e) {
                return "JSON inválido (use [[1, 50], [9, 80]])";
            }
            // A JSON null parses to a null array. Both that and [] are refused, so the stored
            // table is never empty.
            if (stages == null || stages.length == 0) return "lista vazia";
            for (int i = 0; i < stages.length; i++) {
                // Each row must be exactly a pair. A triple or a null row is refused before any of
                // its elements are read.
                if (stages[i] == null || stages[i].length != 2) {
                    return "cada faixa é [a partir de, multiplicador]";
                }
                // Multipliers must lie in (0, 1000]: zero and negatives are refused, and Infinity
                // fails the upper bound. Messages number rows from 1, so for [[1, 50], [9, 0]] the
                // error names faixa 2.
                if (Double.isNaN(stages[i][1]) || stages[i][1] <= 0.0 || stages[i][1] > 1000.0) {
                    return "multiplicador fora de 0..1000 na faixa " + (i + 1);
                }
                // Starts must strictly increase, so two stages with the same start are refused.
                // Apart from refusing NaN, the first stage's start is not constrained.
                if (Double.isNaN(stages[i][0]) || (i > 0 && stages[i][0] <= stages[i - 1][0])) {
                    return "faixas fora de ordem (a " + (i + 1)
                            + "ª começa antes da anterior)";
                }
            }
            // The parsed array itself becomes the field. The default kept in Def is a string, so
            // later edits to this array do not affect what reset restores.
            set.accept(stages);
            return null;
        }));
    }

    /** A fixed-size number list (the party vocation bonus: 5 entries). */
    private static void listKey(String key, String category, boolean client, int size,
                                double min, double max, Supplier<double[]> current,
                                Consumer<double[]> set, String description) {
        // current prints the array as "[1, 1.2, ...]" through listJson. The parser needs exactly
        // size entries, each in [min, max], with NaN refused. For party_vocation_bonus, "[1, 1.2]"
        // and a JSON null both return "precisa de 5 números".
        add(new Def(key, category, JSON, client, description,
                () -> listJson(current.get()), raw -> {
            double[] list;
            try {
                list = GSON.fromJson(raw.trim(), double[].class);
            } catch (RuntimeException e) {
                return "JSON inválido (use [1.0, 1.2, ...])";
            }
            if (list == null || list.length != size) return "precisa de " + size + " números";
            for (double v : list) {
                if (Double.isNaN(v) || v < min || v > max) return "valor fora de " + num(min) + ".." + num(max);
            }
            set.accept(list);
            return null;
        }));
    }

    /** A STRING value limited to one of the accepted choices (case-insensitive input). */
    private static void choiceKey(String key, String category, boolean client, String[] choices,
                                  Supplier<String> current, Consumer<String> set, String description) {
        // The raw text is upper-cased with Locale.ROOT and compared exactly, and the value stored
        // is the entry from choices, not the user's text, so " open_pvp " sets OPEN_PVP. A refusal
        // lists the choices in their given order, e.g. "use REAL, RANDOM, OFF".
        add(new Def(key, category, STRING, client, description, current, raw -> {
            String value = raw.trim().toUpperCase(Locale.ROOT);
            for (String choice : choices) {
                if (choice.equals(value)) { set.accept(choice); return null; }
            }
            return "use " + String.join(", ", choices);
        }));
    }

    /** A sun coordinate (degrees): either 'auto' (or blank) = NaN or a decimal inside ±limit;
     *  a comma is accepted as the decimal separator. */
    private static void sunKey(String key, double limit, Supplier<Double> current,
                               Consumer<Double> set, String description) {
        // Registered under WORLD and never sent to clients. A NaN field means auto and prints as
        // "auto", so a NaN default is captured as "auto", and reset feeds that word back, which
        // restores NaN.
        add(new Def(key, "WORLD", STRING, false, description, () -> {
            double v = current.get();
            return Double.isNaN(v) ? "auto" : num(v);
        }, raw -> {
            // A comma is swapped for a dot before parsing, so "-23,5" becomes -23.5 and is
            // accepted with limit 90. "95" returns "fora do intervalo -90..90".
            String value = raw.trim().toLowerCase(Locale.ROOT);
            // Blank input counts as auto here, whereas textKey refuses blank input.
            if (value.isEmpty() || value.equals("auto")) { set.accept(Double.NaN); return null; }
            final double parsed;
            try {
                parsed = Double.parseDouble(value.replace(',', '.'));
            } catch (NumberFormatException e) {
                return "use auto ou um número";
            }
            if (Double.isNaN(parsed) || parsed < -limit || parsed > limit) {
                return "fora do intervalo -" + num(limit) + ".." + num(limit);
            }
            set.accept(parsed);
            return null;
        }));
    }

    /** A free-text string field, trimmed; blank or longer than maxLength is refused. */
    private static void textKey(String key, String category, boolean client, int maxLength,
                                Supplier<String> current, Consumer<String> set, String description) {
        // Stores the trimmed text, and the length is checked after trimming. With maxLength 40, a
        // 42-character input made of 40 characters plus a leading and a trailing space is accepted
        // and stored as those 40 characters.
        add(new Def(key, category, STRING, client, description, current, raw -> {
            String value = raw.trim();
            if (value.isEmpty() || value.length() > maxLength) {
                return "texto vazio ou com mais de " + maxLength + " caracteres";
            }
            set.accept(value);
            return null;
        }));
    }

    static {
        // ===== Rates =====
        stagesKey("server.exp_stages", "RATES", true,
                () -> GameConfig.EXP_STAGES, v -> GameConfig.EXP_STAGES = v,
                "XP de monstro por faixa de level: [[a partir do level, multiplicador], ...]. "
                + "Só monstros (quests e tarefas dão o valor fixo). O cliente recebe para "
                + "mostrar a taxa no Status.");
        // All three stage tables share one validator: strictly ascending starts and multipliers in
        // (0, 1000]. The skill and magic tables stay on the server (client false), while
        // exp_stages above is sent to clients.
        stagesKey("server.skill_stages", "RATES", false,
                () -> GameConfig.SKILL_STAGES, v -> GameConfig.SKILL_STAGES = v,
                "Treino de skill (melee, distance, defesa) por faixa da skill atual: "
                + "[[a partir da skill, tentativas por golpe], ...].");
        stagesKey("server.magic_stages", "RATES", false,
                () -> GameConfig.MAGIC_STAGES, v -> GameConfig.MAGIC_STAGES = v,
                "Treino de magic level por faixa do ML atual: [[a partir do ML, pontos por mana "
                + "gasta], ...].");
        // The getter widens the float field to double and the setter narrows it back with
        // floatValue. The range check therefore runs on the typed double before any precision is
        // lost.
        decKey("server.loot_rate", "RATES", false, 0.01, 100.0,
                () -> (double) GameConfig.LOOT_RATE, v -> GameConfig.LOOT_RATE = v.floatValue(),
                "Multiplica a chance de drop de todo item do loot dos monstros (1 = normal, "
                + "2 = dobro).");
        decKey("server.regen_rate", "RATES", false, 0.01, 100.0,
                () -> (double) GameConfig.REGEN_RATE, v -> GameConfig.REGEN_RATE = v.floatValue(),
                "Multiplica a regeneração de HP e mana dos jogadores (1 = normal).");
        intKey("server.bestiary_kill_multiplier", "RATES", false, 1, 100,
                () -> (long) GameConfig.BESTIARY_KILL_MULTIPLIER,
                v -> GameConfig.BESTIARY_KILL_MULTIPLIER = v.intValue(),
                "Quantas mortes cada kill conta no bestiário (1 = normal).");

        // ===== Starter kit + account limits =====
        intKey("server.starter_gold", "STARTER", false, 0, 100_000_000,
                () -> (long) GameConfig.STARTER_GOLD, v -> GameConfig.STARTER_GOLD = v.intValue(),
                "Gold do kit inicial de cada personagem novo (preso ao personagem: não vai para "
                + "o Market).");
        intKey("server.starter_potions", "STARTER", false, 0, 100_000,
                () -> (long) GameConfig.STARTER_POTIONS, v -> GameConfig.STARTER_POTIONS = v.intValue(),
                "Poções do kit inicial de cada personagem novo.");
        intKey("server.max_characters_per_account", "STARTER", false, 1, 50,
                () -> (long) GameConfig.MAX_CHARACTERS_PER_ACCOUNT,
                v -> GameConfig.MAX_CHARACTERS_PER_ACCOUNT = v.intValue(),
                "Máximo de personagens por conta (criação recusada acima disso).");

        // ===== Loot + ground cleanup =====
        intKey("server.loot_protection_ms", "LOOT", false, 0, 600_000,
                () -> (long) GameConfig.LOOT_PROTECTION_MS,
                v -> GameConfig.LOOT_PROTECTION_MS = v.intValue(),
                "Milissegundos em que só o dono do loot (quem deu mais dano) pode pegar os itens.");
        // Lifetime and sweep period both have a lower bound of 1_000 ms, so neither can be set to
        // zero or below through this key.
        intKey("server.ground_item_lifetime_ms", "LOOT", false, 1_000, 86_400_000,
                () -> (long) GameConfig.GROUND_ITEM_LIFETIME_MS,
                v -> GameConfig.GROUND_ITEM_LIFETIME_MS = v.intValue(),
                "Milissegundos que um item fica no chão (loot, descarte, gold de PvP) até sumir.");
        intKey("server.ground_item_cleanup_ms", "LOOT", false, 1_000, 600_000,
                () -> (long) GameConfig.GROUND_ITEM_CLEANUP_MS,
                v -> GameConfig.GROUND_ITEM_CLEANUP_MS = v.intValue(),
                "A cada quantos milissegundos o servidor tira do chão os itens vencidos (o item "
                + "pode ficar até o tempo de vida + este intervalo).");
        // 151_200 seconds is 42 hours; the stamina thresholds below share this upper bound.
        intKey("server.loot_min_stamina_seconds", "LOOT", false, 0, 151_200,
                () -> (long) GameConfig.LOOT_MIN_STAMINA_SECONDS,
                v -> GameConfig.LOOT_MIN_STAMINA_SECONDS = v.intValue(),
                "Com essa stamina (segundos) ou menos, os monstros não dão loot (padrão 8 h).");

        // ===== PvP =====
        choiceKey("server.world_type", "PVP", true,
                new String[]{"OPEN_PVP", "NON_PVP"},
                () -> GameConfig.WORLD_TYPE.name(),
                v -> GameConfig.WORLD_TYPE = GameConfig.WorldType.valueOf(v),
                "Tipo de PvP do mundo: OPEN_PVP ou NON_PVP (NON_PVP bloqueia ataque entre jogadores). "
                + "Vem do mundo (site: Mundos > Tipo de PvP). O cliente recebe para mostrar.");
        // This decimal range starts at 0.0, unlike loot_rate and regen_rate, which start at 0.01.
        decKey("server.pvp_damage_multiplier", "PVP", false, 0.0, 10.0,
                () -> (double) GameConfig.PVP_DAMAGE_MULTIPLIER,
                v -> GameConfig.PVP_DAMAGE_MULTIPLIER = v.floatValue(),
                "Fração do dano aplicada entre jogadores (0.5 = metade).");
        intKey("server.pvp_skull_white_duration_ms", "PVP", false, 0, 86_400_000,
                () -> (long) GameConfig.PVP_SKULL_WHITE_DURATION_MS,
                v -> GameConfig.PVP_SKULL_WHITE_DURATION_MS = v.intValue(),
                "Duração da caveira branca depois do último golpe num inocente, em milissegundos "
                + "(padrão 60 s).");
        intKey("server.pvp_combat_lock_duration_ms", "PVP", false, 0, 3_600_000,
                () -> (long) GameConfig.PVP_COMBAT_LOCK_DURATION_MS,
                v -> GameConfig.PVP_COMBAT_LOCK_DURATION_MS = v.intValue(),
                "Tempo em combate depois de bater ou apanhar (não sai do jogo; fechando o jogo o "
                + "personagem fica no mundo), em milissegundos.");

        // ===== Stamina bands + regen speeds =====
        intKey("server.stamina_green_seconds", "STAMINA", false, 0, 151_200,
                () -> (long) GameConfig.STAMINA_GREEN_SECONDS,
                v -> GameConfig.STAMINA_GREEN_SECONDS = v.intValue(),
                "A partir desta stamina (segundos) a XP de monstro ganha +50% (faixa verde, "
                + "padrão 39 h).");
        intKey("server.stamina_orange_seconds", "STAMINA", false, 0, 151_200,
                () -> (long) GameConfig.STAMINA_ORANGE_SECONDS,
                v -> GameConfig.STAMINA_ORANGE_SECONDS = v.intValue(),
                "Abaixo desta stamina (segundos) a XP de monstro cai 50% (faixa laranja, padrão 14 h).");
        intKey("server.stamina_regen_offline_orange", "STAMINA", false, 1, 3_600,
                () -> (long) GameConfig.STAMINA_REGEN_OFFLINE_ORANGE,
                v -> GameConfig.STAMINA_REGEN_OFFLINE_ORANGE = v.intValue(),
                "Offline, abaixo da faixa verde: segundos de relógio para recuperar 1 minuto de stamina.");
        intKey("server.stamina_regen_offline_green", "STAMINA", false, 1, 3_600,
                () -> (long) GameConfig.STAMINA_REGEN_OFFLINE_GREEN,
                v -> GameConfig.STAMINA_REGEN_OFFLINE_GREEN = v.intValue(),
                "Offline, na faixa verde: segundos de relógio para recuperar 1 minuto de stamina.");
        intKey("server.stamina_regen_trainer", "STAMINA", false, 1, 3_600,
                () -> (long) GameConfig.STAMINA_REGEN_TRAINER,
                v -> GameConfig.STAMINA_REGEN_TRAINER = v.intValue(),
                "Atacando um trainer: segundos de relógio para recuperar 1 minuto de stamina.");
        intKey("server.stamina_regen_pz_orange", "STAMINA", false, 1, 3_600,
                () -> (long) GameConfig.STAMINA_REGEN_PZ_ORANGE,
                v -> GameConfig.STAMINA_REGEN_PZ_ORANGE = v.intValue(),
                "Na zona de proteção, abaixo da faixa verde: segundos para recuperar 1 minuto de stamina.");
        intKey("server.stamina_regen_pz_green", "STAMINA", false, 1, 3_600,
                () -> (long) GameConfig.STAMINA_REGEN_PZ_GREEN,
                v -> GameConfig.STAMINA_REGEN_PZ_GREEN = v.intValue(),
                "Na zona de proteção, na faixa verde: segundos para recuperar 1 minuto de stamina.");

        // ===== Party / shared XP =====
        decKey("server.party_share_range_multiplier", "PARTY", false, 1.0, 10.0,
                () -> GameConfig.PARTY_SHARE_RANGE_MULTIPLIER,
                v -> GameConfig.PARTY_SHARE_RANGE_MULTIPLIER = v,
                "Shared XP: o menor level aceito é o maior level da party dividido por este número "
                + "(1.5 = 2/3).");
        intKey("server.party_share_max_distance", "PARTY", false, 1, 200,
                () -> (long) GameConfig.PARTY_SHARE_MAX_DISTANCE,
                v -> GameConfig.PARTY_SHARE_MAX_DISTANCE = v.intValue(),
                "Shared XP: distância máxima (sqm) de cada membro até o líder.");
        intKey("server.party_share_max_floor_diff", "PARTY", false, 0, 20,
                () -> (long) GameConfig.PARTY_SHARE_MAX_FLOOR_DIFF,
                v -> GameConfig.PARTY_SHARE_MAX_FLOOR_DIFF = v.intValue(),
                "Shared XP: diferença máxima de andar entre o membro e o líder.");
        // The getter and setter pass the value straight through as a Long with no intValue
        // narrowing, unlike the int-backed keys around it; the same holds for
        // party_invite_expire_ms.
        intKey("server.party_share_activity_ms", "PARTY", false, 0, 3_600_000,
                () -> GameConfig.PARTY_SHARE_ACTIVITY_MS,
                v -> GameConfig.PARTY_SHARE_ACTIVITY_MS = v,
                "Shared XP: cada membro precisa ter atacado ou curado nesse tempo "
                + "(milissegundos).");
        // The length is fixed at 5, matching the [none, 1, 2, 3, 4+] layout in the description,
        // and each entry may be 0..10.
        listKey("server.party_vocation_bonus", "PARTY", false, 5, 0.0, 10.0,
                () -> GameConfig.PARTY_VOCATION_BONUS,
                v -> GameConfig.PARTY_VOCATION_BONUS = v,
                "Bônus do shared XP pelo número de vocações diferentes na party: "
                + "[nenhuma, 1, 2, 3, 4+] (1.2 = +20%).");
        intKey("server.party_max_size", "PARTY", false, 2, 100,
                () -> (long) GameConfig.PARTY_MAX_SIZE, v -> GameConfig.PARTY_MAX_SIZE = v.intValue(),
                "Tamanho máximo da party (líder + membros).");
        intKey("server.party_invite_expire_ms", "PARTY", false, 5_000, 3_600_000,
                () -> GameConfig.PARTY_INVITE_EXPIRE_MS,
                v -> GameConfig.PARTY_INVITE_EXPIRE_MS = v,
                "Convite de party expira depois deste tempo sem resposta (milissegundos).");

        // ===== Feature toggles =====
        boolKey("server.forge_enabled", "FEATURES", false,
                () -> GameConfig.FORGE_ENABLED, v -> GameConfig.FORGE_ENABLED = v,
                "Liga a Forja Ascendente (NPC Forgemaster). Desligada, o NPC recusa a forja.");
        boolKey("server.trade_enabled", "FEATURES", false,
                () -> GameConfig.TRADE_ENABLED, v -> GameConfig.TRADE_ENABLED = v,
                "Liga o trade entre jogadores. Desligado, os trades abertos são cancelados sem trocar nada.");
        boolKey("server.prey_enabled", "FEATURES", false,
                () -> GameConfig.PREY_ENABLED, v -> GameConfig.PREY_ENABLED = v,
                "Liga o sistema de Prey.");
        boolKey("server.prey_free_third_slot", "FEATURES", false,
                () -> GameConfig.PREY_FREE_THIRD_SLOT, v -> GameConfig.PREY_FREE_THIRD_SLOT = v,
                "O 3º slot de Prey é grátis para todos (senão, comprado na loja).");
        boolKey("server.boosted_creature_enabled", "FEATURES", false,
                () -> GameConfig.BOOSTED_CREATURE_ENABLED, v -> GameConfig.BOOSTED_CREATURE_ENABLED = v,
                "Criatura do dia: ganha uma rolagem extra de loot.");
        boolKey("server.daily_reward_enabled", "FEATURES", false,
                () -> GameConfig.DAILY_REWARD_ENABLED, v -> GameConfig.DAILY_REWARD_ENABLED = v,
                "Liga a recompensa diária (Daily Reward).");
        boolKey("server.net_tick_batch", "FEATURES", false,
                () -> GameConfig.NET_TICK_BATCH, v -> GameConfig.NET_TICK_BATCH = v,
                "Rede: junta o que o servidor manda a cada jogador num tick (50 ms) num pacote só. "
                + "Desligue só se houver problema de rede depois de uma versão nova.");

        // ===== Prey store amounts =====
        intKey("server.prey_reroll_price_per_level", "PREY", false, 0, 1_000_000,
                () -> (long) GameConfig.PREY_REROLL_PRICE_PER_LEVEL,
                v -> GameConfig.PREY_REROLL_PRICE_PER_LEVEL = v.intValue(),
                "Preço em gold, por level do personagem, para trocar a lista de criaturas do Prey.");
        // Among the Prey keys, those with client true are the ones whose prices or timers the
        // client shows; the rest stay on the server.
        intKey("server.prey_select_list_price", "PREY", true, 0, 1_000,
                () -> (long) GameConfig.PREY_SELECT_LIST_PRICE,
                v -> GameConfig.PREY_SELECT_LIST_PRICE = v.intValue(),
                "Prey cards para escolher qualquer criatura. O cliente recebe para mostrar o preço.");
        intKey("server.prey_bonus_reroll_price", "PREY", false, 0, 1_000,
                () -> (long) GameConfig.PREY_BONUS_REROLL_PRICE,
                v -> GameConfig.PREY_BONUS_REROLL_PRICE = v.intValue(),
                "Prey cards para sortear outro bônus.");
        // 60 to 2_592_000 seconds spans one minute to 30 days; the free reroll timer below uses
        // the same range.
        intKey("server.prey_bonus_time_seconds", "PREY", true, 60, 2_592_000,
                () -> (long) GameConfig.PREY_BONUS_TIME_SECONDS,
                v -> GameConfig.PREY_BONUS_TIME_SECONDS = v.intValue(),
                "Duração do bônus do Prey (segundos de caça). O cliente recebe para a barra de tempo.");
        intKey("server.prey_free_reroll_seconds", "PREY", true, 60, 2_592_000,
                () -> (long) GameConfig.PREY_FREE_REROLL_SECONDS,
                v -> GameConfig.PREY_FREE_REROLL_SECONDS = v.intValue(),
                "Tempo até a troca grátis da lista do Prey (segundos). O cliente recebe para a barra.");
        intKey("server.prey_slot_unlock_diamonds", "PREY", false, 0, 1_000_000,
                () -> (long) GameConfig.PREY_SLOT_UNLOCK_DIAMONDS,
                v -> GameConfig.PREY_SLOT_UNLOCK_DIAMONDS = v.intValue(),
                "Preço do slot de Prey permanente na loja antiga (diamantes).");
        intKey("server.prey_cards_pack", "PREY", false, 1, 1_000,
                () -> (long) GameConfig.PREY_CARDS_PACK,
                v -> GameConfig.PREY_CARDS_PACK = v.intValue(),
                "Quantos prey cards vêm no pacote da loja antiga.");
        intKey("server.prey_cards_pack_diamonds", "PREY", false, 0, 1_000_000,
                () -> (long) GameConfig.PREY_CARDS_PACK_DIAMONDS,
                v -> GameConfig.PREY_CARDS_PACK_DIAMONDS = v.intValue(),
                "Preço do pacote de prey cards na loja antiga (diamantes).");

        // ===== Daily reward bonus =====
        intKey("server.daily_xp_boost_percent", "DAILY", true, 0, 1_000,
                () -> (long) GameConfig.DAILY_XP_BOOST_PERCENT,
                v -> GameConfig.DAILY_XP_BOOST_PERCENT = v.intValue(),
                "Bônus de XP (%) do XP boost da recompensa diária. O cliente recebe para mostrar "
                + "no Status.");
        intKey("server.daily_max_jokers", "DAILY", false, 0, 30,
                () -> (long) GameConfig.DAILY_MAX_JOKERS,
                v -> GameConfig.DAILY_MAX_JOKERS = v.intValue(),
                "Máximo de jokers (dias perdidos cobertos sem quebrar a sequência).");

        // ===== Exercise dummies =====
        intKey("server.exercise_skill_tries", "EXERCISE", false, 0, 1_000,
                () -> (long) GameConfig.EXERCISE_SKILL_TRIES,
                v -> GameConfig.EXERCISE_SKILL_TRIES = v.intValue(),
                "Tentativas de skill por golpe no dummy (arma de treino).");
        intKey("server.exercise_mana_spent", "EXERCISE", false, 0, 1_000_000,
                () -> (long) GameConfig.EXERCISE_MANA_SPENT,
                v -> GameConfig.EXERCISE_MANA_SPENT = v.intValue(),
                "Mana gasta (para o magic level) por golpe de rod/wand de treino no dummy.");

        // ===== VIP limits =====
        intKey("server.vip_max_free", "SOCIAL", true, 0, 1_000,
                () -> (long) GameConfig.VIP_MAX_FREE, v -> GameConfig.VIP_MAX_FREE = v.intValue(),
                "Máximo de amigos na VIP list de conta grátis. O cliente recebe para mostrar o limite.");
        intKey("server.vip_max_premium", "SOCIAL", true, 0, 1_000,
                () -> (long) GameConfig.VIP_MAX_PREMIUM, v -> GameConfig.VIP_MAX_PREMIUM = v.intValue(),
                "Máximo de amigos na VIP list de conta VIP.");

        // ===== Server info =====
        textKey("server.location", "INFO", true, 40,
                () -> GameConfig.SERVER_LOCATION, v -> GameConfig.SERVER_LOCATION = v,
                "Localização do servidor mostrada aos jogadores (ex.: Brasil).");

        // ===== World: weather & sun =====
        choiceKey("server.weather", "WORLD", false,
                new String[]{"REAL", "RANDOM", "OFF"},
                () -> GameConfig.WEATHER_MODE, v -> GameConfig.WEATHER_MODE = v,
                "Tempo do mundo: REAL = o tempo de verdade da cidade do servidor (Open-Meteo, "
                + "a cada 15 min; se falhar, sorteia), RANDOM = sorteado, OFF = sempre céu limpo.");
        // Latitude allows ±90 and longitude ±180. Both go through sunKey, so both accept auto and
        // use a comma or a dot as the decimal separator.
        sunKey("server.sun_latitude", 90, () -> GameConfig.SUN_LATITUDE,
                v -> GameConfig.SUN_LATITUDE = v,
                "Latitude do sol deste servidor (dia e noite): auto = cidade de referência do fuso "
                + "do sistema, ou um número (-90..90). Use junto com server.sun_longitude.");
        sunKey("server.sun_longitude", 180, () -> GameConfig.SUN_LONGITUDE,
                v -> GameConfig.SUN_LONGITUDE = v,
                "Longitude do sol deste servidor (dia e noite): auto = cidade de referência do fuso "
                + "do sistema, ou um número (-180..180). Use junto com server.sun_latitude.");

        // ===== Distributed mode: id blocks, liveness periods =====
        intKey("server.node_id_block_size", "NODES", false, 1_000, 1_000_000,
                () -> (long) GameConfig.NODE_ID_BLOCK_SIZE,
                v -> GameConfig.NODE_ID_BLOCK_SIZE = v.intValue(),
                "Quantos IDs de item o central entrega por vez a cada nó. Maior = menos pedidos ao "
                + "central. Vale no central.");
        // The setting is a percentage, limited to 10..90.
        intKey("server.id_prefetch_percent", "NODES", false, 10, 90,
                () -> (long) GameConfig.ID_PREFETCH_PERCENT,
                v -> GameConfig.ID_PREFETCH_PERCENT = v.intValue(),
                "Com quanto da faixa de IDs de item ainda livre (%) o servidor já pede a próxima "
                + "(evita esperar no meio do jogo).");
        intKey("server.node_ping_seconds", "NODES", false, 5, 60,
                () -> (long) GameConfig.NODE_PING_SECONDS,
                v -> GameConfig.NODE_PING_SECONDS = v.intValue(),
                "A cada quantos segundos o nó dá sinal ao central. Vale no nó.");
        intKey("server.node_central_lost_seconds", "NODES", false, 15, 600,
                () -> (long) GameConfig.NODE_CENTRAL_LOST_SECONDS,
                v -> GameConfig.NODE_CENTRAL_LOST_SECONDS = v.intValue(),
                "Segundos sem resposta do central até o nó derrubar os jogadores. Precisa ser menor "
                + "que server.node_dead_seconds. Vale no nó.");
        intKey("server.node_dead_seconds", "NODES", false, 20, 1_800,
                () -> (long) GameConfig.NODE_DEAD_SECONDS,
                v -> GameConfig.NODE_DEAD_SECONDS = v.intValue(),
                "Segundos sem sinal de um nó até o central liberar os personagens dele. Vale no central.");
        intKey("server.node_push_every_seconds", "NODES", false, 5, 300,
                () -> (long) GameConfig.NODE_PUSH_EVERY_SECONDS,
                v -> GameConfig.NODE_PUSH_EVERY_SECONDS = v.intValue(),
                "O nó envia o estado de cada personagem ao central no máximo a cada N segundos "
                + "(sair do jogo envia na hora). Vale no nó.");
        intKey("server.node_account_sync_seconds", "NODES", false, 10, 600,
                () -> (long) GameConfig.NODE_ACCOUNT_SYNC_SECONDS,
                v -> GameConfig.NODE_ACCOUNT_SYNC_SECONDS = v.intValue(),
                "A cada quantos segundos o nó confere no central as contas online: coins, ban, "
                + "mute e conta desativada (ban do site derruba em até esse tempo). Vale no nó.");

        // ===== Beta close date =====
        add(new Def("server.beta_end", "BETA", STRING, true,
                "Último dia do Beta: AAAA-MM-DD (até o fim do dia, horário de Brasília) ou aberto. "
                + "Depois dele as insígnias do Beta (Desbravador Pioneiro, Forjador de Mundos, "
                + "Patrono Fundador) nunca mais podem ser ganhas.",
                () -> GameConfig.BETA_END, raw -> {
            // Blank input, or aberto in any case, is normalized to the lower-case word aberto, so
            // current() and clientValues show a single spelling for an open Beta.
            String value = raw.trim();
            if (value.isEmpty() || value.equalsIgnoreCase("aberto")) {
                GameConfig.BETA_END = "aberto";
                return null;
            }
            try {
                // The result of betaEndMs is thrown away; the call matters only because it throws
                // a RuntimeException when it cannot read the value. On success the trimmed text as
                // typed is stored, not a reformatted date.
                GameConfig.betaEndMs(value); // validate the shape before it lands
            } catch (RuntimeException e) {
                return "use AAAA-MM-DD ou aberto";
            }
            GameConfig.BETA_END = value;
            return null;
        }));

        // Snapshot taken after the last registration. It is wrapped unmodifiable, so callers can
        // iterate over it but cannot add or remove settings.
        ALL = Collections.unmodifiableList(new ArrayList<>(BY_KEY.values()));
    }

    /** The registered setting for {@code key}, or null when unknown. */
    public static Def find(String key) {
        // A null key returns null before the map lookup, so apply reports it as an unknown key.
        return key == null ? null : BY_KEY.get(key);
    }

    /**
     * Parses {@code raw} and writes it into the field.
     *
     * @return null on success; otherwise why the value was refused
     */
    public static String apply(String key, String raw) {
        // Checks run in order: unknown key, then missing value, then the key's parser.
        // apply("server.trade_enabled", "TRUE") writes true and returns null. apply("server.nope",
        // "1") returns "chave desconhecida" and changes nothing.
        Def def = find(key);
        if (def == null) return "chave desconhecida";
        if (raw == null) return "sem valor";
        // The parsers catch their own parse errors. This catch covers any other runtime exception
        // thrown by a setter or a helper, putting its message in parentheses, so a failing value
        // becomes one refusal instead of an exception for the caller.
        try {
            return def.apply.apply(raw);
        } catch (RuntimeException e) {
            return "valor inválido (" + e.getMessage() + ")";
        }
    }

    /** Puts the field back to the value captured at registration. */
    public static void reset(String key) {
        // Replays the captured default string through the same parser, so stage tables and lists
        // get a freshly parsed array rather than the one captured at load. The parser's return
        // value is not used, and an unknown key does nothing.
        Def def = find(key);
        if (def != null) def.apply.apply(def.defaultValue);
    }

    /**
     * The client-facing values: parallel arrays of registry keys and their current string values.
     */
    public static String[][] clientValues() {
        // Walks ALL in registration order and keeps only the client entries, so keys[i] and
        // values[i] always belong to the same setting, and the first pair is server.exp_stages.
        // Values are read live on each call.
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Def def : ALL) {
            if (!def.client) continue;
            keys.add(def.key);
            values.add(def.current());
        }
        // Both arrays always have the same length; if no entry were marked client, both would be
        // empty.
        return new String[][] {keys.toArray(new String[0]), values.toArray(new String[0])};
    }

    /**
     * Applies received key/value pairs (parallel arrays, full registry keys).
     *
     * @return how many values were refused
     */
    public static int applyAll(String[] keys, String[] values) {
        // Null arrays apply nothing and report zero refusals.
        if (keys == null || values == null) return 0;
        int refused = 0;
        // Pairs are matched by index and the loop stops at the shorter array, so surplus entries
        // are neither applied nor counted. Each pair goes through apply on its own: accepted
        // values stay written when others fail, and unknown keys or null values count as refused.
        // For example, one valid pair plus key "x" returns 1.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            if (apply(keys[i], values[i]) != null) refused++;
        }
        return refused;
    }

    // === Conversions ===

    /** Compact number form: whole numbers without the ".0", decimals as typed. */
    static String num(double d) {
        // Whole values print without a fraction: 2.0 gives "2", -0.0 gives "0", and 1.5 stays
        // "1.5". Magnitudes of 1e15 or more, including infinities, keep Double's own form, so 1e15
        // prints "1.0E15". NaN fails the equality and prints "NaN".
        return (d == Math.rint(d) && Math.abs(d) < 1e15)
                ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * Writes each row's two numbers through num, so {{1, 50}, {9, 80}} becomes "[[1, 50], [9,
     * 80]]", JSON that stagesKey's parser reads back. It reads only indices 0 and 1 of each row,
     * which that parser guarantees exist. An empty table gives "[]".
     */
    static String stagesJson(double[][] stages) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < stages.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append('[').append(num(stages[i][0]))
                    .append(", ").append(num(stages[i][1])).append(']');
        }
        return sb.append(']').toString();
    }

    /**
     * Same layout for a flat array: {1.0, 1.2} becomes "[1, 1.2]", and an empty array gives "[]".
     */
    static String listJson(double[] list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(num(list[i]));
        }
        return sb.append(']').toString();
    }
}
