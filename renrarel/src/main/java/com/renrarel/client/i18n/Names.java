/*
 * Translates item names, item descriptions and creature names by numeric id, and any string by its
 * English text, into the language set in T. Each public method first asks col() for a column and
 * returns the English fallback unchanged for English, so names.json is only read once another
 * language is in use. load() fills the three static maps once, under a lock, and they are only
 * read after that.
 */
package com.renrarel.client.i18n;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrarel.client.assets.AssetStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Tradução dos nomes de itens e criaturas pelo id (um HashMap por categoria),
 * com fallback pelo texto em inglês. As tabelas vêm de lang/names.json,
 * carregado sob demanda.
 */
public final class Names {
    private Names() {}

    /**
     * Item rows keep names at columns 0 and 1 and descriptions two columns further on, at 2 and 3.
     */
    private static final Map<Integer, String[]> ITEMS = new HashMap<>();
    private static final Map<Integer, String[]> MOBS = new HashMap<>();
    private static final Map<String, String[]> TEXT = new HashMap<>();
    private static volatile boolean loaded;

    private static synchronized void load() {
        if (loaded) return;
        // The flag is set before parsing, so a failed or partial load is never retried. Rows
        // stored before the failure stay, and every other lookup returns its fallback.
        loaded = true;
        try {
            JsonObject root = JsonParser.parseString(AssetStore.file("lang/names.json").readString("UTF-8")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("items").entrySet()) {
                ITEMS.put(Integer.parseInt(e.getKey()), strings(e.getValue().getAsJsonArray()));
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("mobs").entrySet()) {
                MOBS.put(Integer.parseInt(e.getKey()), strings(e.getValue().getAsJsonArray()));
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("text").entrySet()) {
                TEXT.put(e.getKey(), strings(e.getValue().getAsJsonArray()));
            }
            System.out.println("[I18N] Nomes: " + ITEMS.size() + " itens, " + MOBS.size()
                    + " criaturas, " + TEXT.size() + " textos.");
        } catch (Exception ex) {
            if (Gdx.app != null) Gdx.app.error("Names", "lang/names.json indisponível: " + ex.getMessage());
        }
    }

    private static String[] strings(JsonArray a) {
        String[] out = new String[a.size()];
        // JSON null becomes a Java null, which pick() treats as a missing translation.
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).isJsonNull() ? null : a.get(i).getAsString();
        return out;
    }

    /** Coluna do idioma em names.json (o inglês não tem coluna); -1 = não traduz. */
    private static int col() {
        int l = T.language();
        // English, index 0, has no column. Portuguese, index 1, reads column 0, and Spanish, index
        // 2, reads column 1.
        return l <= 0 ? -1 : l - 1;
    }

    private static String pick(String[] row, int col, String fallback) {
        // A missing row, a short row, or a null or empty cell all give the fallback, so rows may
        // leave out trailing columns.
        if (row == null || col >= row.length || row[col] == null || row[col].isEmpty()) return fallback;
        return row[col];
    }

    /** Nome traduzido do item; {@code fallback} (nome em inglês) quando sem tradução. */
    public static String item(int id, String fallback) {
        int col = col();
        if (col < 0 || fallback == null) return fallback;
        load();
        String[] row = ITEMS.get(id);
        // An id with no row is still matched through its English name in the text table.
        return row != null ? pick(row, col, fallback) : text(fallback);
    }

    /** Descrição traduzida do item; {@code fallback} quando sem tradução. */
    public static String itemDescription(int id, String fallback) {
        int col = col();
        if (col < 0 || fallback == null || fallback.isEmpty()) return fallback;
        load();
        String[] row = ITEMS.get(id);
        // With Spanish, col is 1, so this reads column 3. A missing row gives the fallback
        // directly, without matching on the English text.
        return pick(row, col + 2, fallback);
    }

    /** Nome traduzido da criatura; {@code fallback} (nome em inglês) quando sem tradução. */
    public static String mob(int id, String fallback) {
        int col = col();
        if (col < 0 || fallback == null) return fallback;
        load();
        String[] row = MOBS.get(id);
        return row != null ? pick(row, col, fallback) : text(fallback);
    }

    /** Texto casado pelo valor em inglês (names.json text); fallback: o próprio. */
    public static String text(String english) {
        int col = col();
        if (col < 0 || english == null) return english;
        load();
        return pick(TEXT.get(english), col, english);
    }
}
