// Stand-in for the game server (not part of the game): the item and spell catalogs it serves.
package com.renrarel.stubs;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.NetworkHelper.ItemTemplate;
import com.renrarel.shared.NetworkHelper.SlotType;
import com.renrarel.shared.NetworkHelper.SpellInfo;
import com.renrarel.shared.net.CatalogHash;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Os catálogos do stand-in: itens (enviados em pedaços compactados, como {@link CatalogHash#unpack}
 * lê) e magias (uma página), cada um com o hash do conteúdo.
 */
final class Catalogs {
    private Catalogs() {
    }

    static final int HEALTH_POTION = 20, MANA_POTION = 21, LEATHER_ARMOR = 31;

    static final Map<Integer, ItemTemplate> ITEMS = new LinkedHashMap<>();
    /** Cura das poções: {hpMin, hpMax, mpMin, mpMax}. */
    static final Map<Integer, int[]> POTIONS = Map.of(
            HEALTH_POTION, new int[]{50, 100, 0, 0},
            MANA_POTION, new int[]{0, 0, 40, 80});

    static final Map<Integer, SpellInfo> SPELLS = new LinkedHashMap<>();
    /** Base de dano ou cura de cada magia: {min, max}, multiplicada pelo poder mágico. */
    static final Map<Integer, int[]> SPELL_POWER = Map.of(
            1, new int[]{20, 40}, 2, new int[]{10, 20}, 3, new int[]{12, 22},
            4, new int[]{10, 20}, 5, new int[]{50, 90});

    static {
        item(GameConfig.ITEM_GOLD_ID, "Gold Coin", "CURRENCY", SlotType.NONE, 0, 0, 0, "items/gold_coin.png", "Money.");
        item(GameConfig.ARROW_TEMPLATE_ID, "Arrow", "AMMUNITION", SlotType.NONE, 5, 0, 0, "items/arrow.png", "Ammunition for bows.").vocations = "PALADIN";
        item(HEALTH_POTION, "Health Potion", "POTION", SlotType.NONE, 0, 0, 0, "items/health_potion.png", "Restores 50 - 100 HP.");
        item(MANA_POTION, "Mana Potion", "POTION", SlotType.NONE, 0, 0, 0, "items/mana_potion.png", "Restores 40 - 80 mana.");
        item(30, "Leather Helmet", "ARMOR", SlotType.HELMET, 0, 0, 1, "items/leather_helmet.png", "A simple helmet.");
        item(LEATHER_ARMOR, "Leather Armor", "ARMOR", SlotType.ARMOR, 0, 0, 3, "items/leather_armor.png", "A simple armor.");
        item(32, "Leather Legs", "ARMOR", SlotType.LEGS, 0, 0, 2, "items/leather_legs.png", "Simple legs.");
        item(33, "Leather Boots", "ARMOR", SlotType.BOOTS, 0, 0, 1, "items/leather_boots.png", "Simple boots.");
        item(34, "Wooden Shield", "SHIELD", SlotType.SHIELD, 0, 12, 0, "items/wooden_shield.png", "A light shield.");
        item(GameConfig.STARTER_SWORD_ID, "Short Sword", "WEAPON", SlotType.WEAPON, 12, 0, 0, "items/short_sword.png", "A starter sword.").vocations = "KNIGHT,MONK";
        item(GameConfig.STARTER_BOW_ID, "Short Bow", "WEAPON", SlotType.BOW, 10, 0, 0, "items/short_bow.png", "A starter bow.").vocations = "PALADIN";
        ItemTemplate wand = item(GameConfig.STARTER_WAND_ID, "Apprentice Wand", "WEAPON", SlotType.WAND, 14, 0, 0, "items/apprentice_wand.png", "A starter wand.");
        wand.vocations = "SORCERER,DRUID";
        wand.element = "ENERGY";

        String all = "KNIGHT,PALADIN,SORCERER,DRUID,MONK";
        spell(1, "light_healing", "Light Healing", "exura", "HOLY", all, 20, "healing", false, 0, 0, 1, "LEVEL", 0);
        spell(2, "energy_strike", "Energy Strike", "exori vis", "ENERGY", "SORCERER,DRUID", 20, "attack", true, 3, 1, 2, "LEVEL", 0);
        spell(3, "brutal_strike", "Brutal Strike", "exori ico", "PHYSICAL", "KNIGHT,MONK", 30, "attack", true, 1, 0, 3, "LEVEL", 0);
        spell(4, "ethereal_spear", "Ethereal Spear", "exori con", "PHYSICAL", "PALADIN", 25, "attack", true, 5, 2, 4, "LEVEL", 0);
        spell(5, "great_healing", "Great Healing", "exura gran", "HOLY", all, 40, "healing", false, 0, 0, 1, "NPC", 200);
    }

    private static ItemTemplate item(int id, String name, String type, SlotType slot, int attack, int defense,
                                     int armor, String icon, String description) {
        ItemTemplate t = new ItemTemplate();
        t.id = id;
        t.name = name;
        t.type = type;
        t.slot = slot;
        t.attack = attack;
        t.defense = defense;
        t.armor = armor;
        t.icon = icon;
        t.description = description;
        t.weight = 1f;
        t.price = 10;
        ITEMS.put(id, t);
        return t;
    }

    private static void spell(int id, String key, String name, String words, String element, String vocations,
                              int mana, String group, boolean aggressive, int range, int missileId, int effectId,
                              String unlock, int price) {
        SpellInfo s = new SpellInfo();
        s.id = id;
        s.key = key;
        s.name = name;
        s.words = words;
        s.description = name + " (" + words + ")";
        s.level = 1;
        s.mana = mana;
        s.element = element;
        s.vocations = vocations;
        s.kind = "instant";
        s.cooldownMs = aggressive ? 2000 : 1000;
        s.groupCooldownMs = s.cooldownMs;
        s.groups = group;
        s.needTarget = aggressive;
        s.selfTarget = !aggressive;
        s.aggressive = aggressive;
        s.range = range;
        s.missileId = missileId;
        s.effectId = effectId;
        s.price = price;
        s.implemented = true;
        s.unlock = unlock;
        SPELLS.put(id, s);
    }

    // ---- Pacotes dos catálogos -------------------------------------------------------------

    static final int CHUNK = 8 * 1024;

    /** O catálogo de itens compactado (zlib sobre a lista escrita com classe). */
    static final byte[] ITEM_BYTES = pack(new ArrayList<>(ITEMS.values()));
    static final String ITEM_HASH = md5(ITEM_BYTES);
    static final String SPELL_HASH = md5(pack(new ArrayList<>(SPELLS.values())));

    static NetworkHelper.CatalogVersionPacket itemVersion() {
        NetworkHelper.CatalogVersionPacket v = new NetworkHelper.CatalogVersionPacket();
        v.kind = NetworkHelper.CatalogVersionPacket.ITEMS;
        v.hash = ITEM_HASH;
        v.count = ITEMS.size();
        return v;
    }

    static List<NetworkHelper.CatalogChunkPacket> itemChunks() {
        List<NetworkHelper.CatalogChunkPacket> out = new ArrayList<>();
        int total = (ITEM_BYTES.length + CHUNK - 1) / CHUNK;
        for (int i = 0; i < total; i++) {
            NetworkHelper.CatalogChunkPacket p = new NetworkHelper.CatalogChunkPacket();
            p.kind = NetworkHelper.CatalogVersionPacket.ITEMS;
            p.hash = ITEM_HASH;
            p.index = i;
            p.total = total;
            p.data = Arrays.copyOfRange(ITEM_BYTES, i * CHUNK, Math.min(ITEM_BYTES.length, (i + 1) * CHUNK));
            out.add(p);
        }
        return out;
    }

    /** O catálogo de magias numa página; só o hash quando o cliente já tem esta versão. */
    static NetworkHelper.SpellCatalogPacket spellCatalog(String cachedHash) {
        NetworkHelper.SpellCatalogPacket p = new NetworkHelper.SpellCatalogPacket();
        p.hash = SPELL_HASH;
        p.page = 0;
        p.pages = 1;
        if (SPELL_HASH.equals(cachedHash)) p.useCached = true;
        else p.spells.addAll(SPELLS.values());
        return p;
    }

    private static byte[] pack(ArrayList<?> list) {
        Kryo kryo = CatalogHash.newKryo();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Output out = new Output(new DeflaterOutputStream(bytes), 4096)) {
            kryo.writeClassAndObject(out, list);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
