/*
 * Holds the UI string table, read once from the classpath in the static initializer, and the
 * current language index, which Names also reads. t, f and or look up a row by id, take the column
 * for that language and fall back to the English column. Until init runs, lang is 0, which is
 * English. init applies the saved choice, and setLanguage changes the language, bumps revision and
 * saves the code to the Preferences given to init.
 */
package com.renrarel.client.i18n;

import com.badlogic.gdx.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tradução da UI. Os textos ficam em {@code strings.json}
 * (array de {id, en, pt, es}) e são buscados por ID. O idioma escolhido
 * fica salvo nas Preferences ("language"); sem escolha vale o idioma do
 * sistema (pt/es), com inglês como base de tudo.
 */
public final class T {
    private T() {}

    /** Códigos na ordem das colunas do strings.json. */
    public static final String[] CODES = {"en", "pt", "es"};
    public static final String[] NAMES = {"English", "Português", "Español"};

    static final String RESOURCE = "/com/renrarel/client/i18n/strings.json";
    private static final String PREF = "language";

    /**
     * Maps each id to its texts in CODES order. The map stays empty when the resource is missing
     * or fails to parse, and every lookup then returns its id or its fallback.
     */
    private static final Map<String, String[]> TABLE;
    /**
     * Holds ids already reported as missing, so t() logs each one only once.
     */
    private static final Set<String> warned = ConcurrentHashMap.newKeySet();
    private static volatile int lang;
    /**
     * Bumped on every init and language change. A value cached with the revision it was built at
     * is out of date once this number differs.
     */
    private static volatile int revision;
    private static Preferences prefs;

    static {
        Map<String, String[]> table;
        try (InputStream in = T.class.getResourceAsStream(RESOURCE)) {
            table = in == null ? Collections.emptyMap() : parse(in);
            if (in == null) {
                System.err.println("[I18N] " + RESOURCE + " não está no pacote: "
                        + "os textos aparecem como IDs.");
            }
        } catch (Exception e) {
            System.err.println("[I18N] Falha ao ler os textos: " + e);
            table = Collections.emptyMap();
        }
        TABLE = table;
    }

    static Map<String, String[]> parse(InputStream in) {
        Map<String, String[]> out = new HashMap<>();
        JsonArray entries = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            // Entries without an id are skipped. A repeated id replaces the earlier row.
            if (!o.has("id")) continue;
            String[] cols = new String[CODES.length];
            for (int i = 0; i < cols.length; i++) {
                // A missing or null language key leaves that column null, and lookups treat it as
                // untranslated.
                cols[i] = o.has(CODES[i]) && !o.get(CODES[i]).isJsonNull()
                        ? o.get(CODES[i]).getAsString() : null;
            }
            out.put(o.get("id").getAsString(), cols);
        }
        return out;
    }

    /** Carrega o idioma salvo (se houver); sem ele, o do sistema. */
    public static void init(Preferences preferences) {
        prefs = preferences;
        // A saved code that is not in CODES gives -1 and falls back to the system language, the
        // same as having no saved choice.
        int saved = preferences != null ? index(preferences.getString(PREF, "")) : -1;
        lang = saved >= 0 ? saved : systemLanguage();
        revision++;
        System.out.println("[I18N] Idioma: " + CODES[lang]
                + (saved >= 0 ? " (escolhido)" : " (do sistema)")
                + ", " + TABLE.size() + " textos.");
    }

    /** pt/es quando o locale do sistema casar; inglês em qualquer outro caso. */
    static int systemLanguage() {
        String code = Locale.getDefault().getLanguage();
        // For example, a default locale of pt_BR gives "pt", which is index 1. A default of fr
        // gives -1, which becomes 0, English.
        int i = index(code == null ? "" : code.toLowerCase(Locale.ROOT));
        return i >= 0 ? i : 0;
    }

    public static int index(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return -1;
    }

    public static int language() {
        return lang;
    }

    /** Incrementa a cada troca de idioma. */
    public static int revision() {
        return revision;
    }

    /** Troca o idioma e persiste a escolha. */
    public static void setLanguage(int index) {
        // Indexes out of range are ignored, and language and revision stay unchanged.
        if (index < 0 || index >= CODES.length) return;
        lang = index;
        revision++;
        // If init never ran, or was given null, the choice lasts only for this run.
        if (prefs != null) {
            prefs.putString(PREF, CODES[index]);
            prefs.flush();
        }
    }

    /** Verdadeiro se o ID está na tabela. */
    public static boolean has(String id) {
        return id != null && TABLE.containsKey(id);
    }

    /** Texto do ID no idioma atual. Sem tradução naquele idioma, inglês; sem
     * ID, o próprio id (avisando uma vez por id ausente). */
    public static String t(String id) {
        String[] cols = TABLE.get(id);
        if (cols == null) {
            if (warned.add(id)) System.err.println("[I18N] Texto sem ID no strings.json: " + id);
            return id;
        }
        String value = cols[lang];
        // An empty string also counts as untranslated. If English is missing as well, the id
        // itself is returned.
        if (value == null || value.isEmpty()) value = cols[0];
        return value != null ? value : id;
    }

    /** Texto do ID com {0}/{1}/… substituídos pelos argumentos. */
    public static String f(String id, Object... args) {
        String text = t(id);
        for (int i = 0; i < args.length; i++) {
            // Each placeholder is replaced wherever it occurs, in argument order. For text "{0} of
            // {1}" with args 3 and 10, the result is "3 of 10". A placeholder with no matching
            // argument stays as it is.
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** Texto do ID no idioma atual (ou em inglês); sem ID na tabela, devolve
     * {@code fallback} sem avisar. */
    public static String or(String id, String fallback) {
        String[] cols = TABLE.get(id);
        // Unlike t(), a missing id is not added to warned and is not logged.
        if (cols == null) return fallback;
        String value = cols[lang];
        if (value == null || value.isEmpty()) value = cols[0];
        return value != null ? value : fallback;
    }

    static Map<String, String[]> table() {
        return TABLE;
    }
}
