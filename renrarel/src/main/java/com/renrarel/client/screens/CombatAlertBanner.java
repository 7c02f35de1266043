package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.models.MobInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Notificacoes de combate flutuantes, ancoradas acima do proprio personagem, acima do alvo selecionado
 * ou acima do slot da hotkey usada. Linhas repetidas se agrupam em "x N". Com key, o texto completo
 * tambem vai pro chat.
 */
final class CombatAlertBanner {
    static final float BADGE = 14f;
    static final long FADE_MS = 350;
    static final float H = 18f;
    static final long LIFE_MS = 1200;
    private static final int MAX_TAGS = 4;
    static final float PAD = 5f;
    static final long POP_MS = 160;
    // Quanto o aviso sobe ao longo da vida.
    static final float RISE = 7f;
    static final float TEXT_PX = 10f;

    /** Ancora de cada chave de alerta; chaves ausentes ficam no proprio personagem. */
    private static final Map<String, Where> WHERE = new HashMap<>();
    static {
        for (String k : new String[]{"combat.pvp_mode_blocked", "combat.pvp_off",
            "combat.attack_party", "spell.target_too_far", "spell.cannot_throw",
            "spell.player_not_in_sight", "spell.target_other_player"})
            WHERE.put(k, Where.TARGET);
        for (String k : new String[]{"combat.no_mana", "combat.exhausted", "spell.no_mana",
            "spell.no_soul", "spell.exhausted", "spell.need_level", "spell.need_magic_level",
            "spell.need_weapon", "spell.need_harmony", "spell.not_your_vocation",
            "spell.vocation_cannot_use", "spell.not_available"})
            WHERE.put(k, Where.SLOT);
    }

    private final Tag[] tags = new Tag[MAX_TAGS];
    /** Reusado na projecao: sem alocacao por frame. */
    private final Vector3 proj = new Vector3();
    /** Reusado pra tingir texto entre as chamadas do batch. */
    private final Color tmp = new Color();

    CombatAlertBanner() {
        for (int i = 0; i < tags.length; i++) tags[i] = new Tag();
    }

    /** Mostra o aviso; com key, o texto completo tambem vai pro chat. */
    void show(MainGameScreen s, String key, String msg) {
        // Only keyed alerts go to chat. A keyless message still shows as a banner.
        if (key != null && msg != null && !msg.isBlank()) s.systemMessage(msg);
        String text = shortLabel(key, msg);
        if (text == null) return;
        // A null key or a key missing from WHERE anchors on the player's own character.
        Where where = key != null ? WHERE.getOrDefault(key, Where.SELF) : Where.SELF;
        int entity = -1;
        int slot = -1;
        if (where == Where.TARGET) {
            MobInfo mob = s.selectedTarget();
            if (mob != null) entity = mob.entityId;
            else where = Where.SELF; // Ninguem pra ancorar: fala no proprio personagem.
        } else if (where == Where.SLOT) {
            // Falls back to SELF when recentSlot reports no slot (negative result).
            slot = s.recentSlot(600);
            if (slot < 0) where = Where.SELF;
        }
        long now = System.currentTimeMillis();
        Tag free = null;
        Tag oldest = tags[0];
        // Only a live tag matching the anchor, entity, slot and text merges. A dead tag never
        // merges, even with the same text.
        for (Tag t : tags) {
            if (t.alive(now) && t.where == where && t.entityId == entity
                && t.slot == slot && text.equals(t.label)) {
                // Repete em vez de empilhar.
                t.repeats++;
                // The suffix is built once here, so draw never concatenates per frame.
                t.countLabel = " x" + t.repeats;
                // Each repeat restarts the life timer, so a spammed alert stays visible and fully
                // opaque.
                t.start = now;
                return;
            }
            // The first dead tag is reused. With all four live, the one with the smallest start is
            // overwritten.
            if (free == null && !t.alive(now)) free = t;
            if (t.start < oldest.start) oldest = t;
        }
        Tag t = free != null ? free : oldest;
        t.label = text;
        t.where = where;
        t.entityId = entity;
        t.slot = slot;
        t.repeats = 1;
        t.countLabel = "";
        t.start = now;
        // Width is measured once at TEXT_PX. draw multiplies it by the pop scale.
        t.textW = s.uiTextW(text, TEXT_PX);
    }

    /**
     * Frase curta: a chave com o prefixo "alert.", se houver traducao;
     * a mensagem como ultimo recurso.
     */
    private static String shortLabel(String key, String msg) {
        if (key != null) {
            String k = "alert." + key;
            String v = T.has(k) ? T.t(k) : null;
            if (v != null && !v.isBlank()) return v;
        }
        if (msg != null && !msg.isBlank()) return msg;
        return null;
    }

    void clear() {
        // A null label makes alive() false, which frees the tag for reuse.
        for (Tag t : tags) t.label = null;
    }

    void draw(MainGameScreen s) {
        long now = System.currentTimeMillis();
        // Sem animacao quando o efeito NOTICES esta desligado.
        boolean motion = Juice.on(Juice.Fx.NOTICES);
        for (Tag t : tags) {
            if (!t.alive(now) || !anchor(s, t)) continue;
            long age = now - t.start;
            // Opaque until age 850 ms, then fades out linearly. At 1025 ms a is 0.5, and at 1200
            // ms it reaches 0.
            float a = Math.min(1f, (LIFE_MS - age) / (float) FADE_MS);
            // Estoura em vez de aparecer.
            float scale = motion ? 0.6f + 0.4f * Juice.outBack(age / (float) POP_MS) : 1f;
            float rise = motion ? RISE * Juice.outCubic(age / (float) LIFE_MS) : 0f;
            float lbl = t.repeats > 1 ? s.uiTextW(t.countLabel, TEXT_PX) : 0f;
            float w = (PAD + BADGE + 4f + t.textW + lbl + PAD) * scale;
            float h = H * scale;
            // Slot banners are centred over the slot. Other banners start at the anchor and extend
            // rightward.
            float x = t.where == Where.SLOT ? proj.x - w / 2f : proj.x;
            float y = proj.y + rise - h / 2f; // proj.y e o centro vertical
            s.uiFill(x, y, w, h, 0, 0, 0, 0.55f * a);
            float bx = x + PAD * scale;
            float size = BADGE * scale;
            s.uiFill(bx, y + (h - size) / 2f, size, size, 0.85f, 0.25f, 0.23f, a);
            tmp.set(1, 1, 1, a);
            s.uiTextC("!", bx + size / 2f, y + h / 2f, TEXT_PX * scale, size, tmp, 1f);
            float tx = bx + size + 4f * scale;
            tmp.set(1, 0.82f, 0.8f, a);
            s.uiTextC(t.label, tx + t.textW * scale / 2f, y + h / 2f,
                TEXT_PX * scale, t.textW * scale + 2f, tmp, 1f);
            if (t.repeats > 1) {
                tmp.set(MainGameScreen.UI_GOLD);
                tmp.a = a;
                s.uiTextC(t.countLabel, tx + (t.textW + lbl / 2f) * scale, y + h / 2f,
                    TEXT_PX * scale, lbl * scale + 2f, tmp, 1f);
            }
        }
        // The batch tint is reset so later draws are not tinted.
        s.game.batch.setColor(Color.WHITE);
    }

    /**
     * Ponto de ancoragem do indicador em coords de viewport HUD, espaço de todos os uiX.
     * Falso quando o alvo nao tem posicao de render.
     */
    private boolean anchor(MainGameScreen s, Tag t) {
        if (t.where == Where.SLOT) {
            float[] r = s.hudSlotRect(t.slot);
            // Horizontal centre of the slot, 10 units above r[1] + r[2].
            proj.set(r[0] + r[2] / 2f, r[1] + r[2] + 10f, 0);
            return true;
        }
        float wx = s.visualX;
        float wy = s.visualY;
        if (t.where == Where.TARGET) {
            wx = MobManager.get().getRenderX(t.entityId);
            wy = MobManager.get().getRenderY(t.entityId);
            // A render position of (0, 0) means the mob has none. The tag is skipped this frame
            // but keeps ageing.
            if (wx == 0 && wy == 0) return false;
        }
        // Um pouco acima do centro do sprite.
        proj.set(wx + 16, wy + 30, 0);
        s.camera.project(proj);
        // camera.project gives y-up window coordinates, while Viewport.unproject expects y-down
        // input coordinates, so y is flipped between the two calls.
        proj.y = Gdx.graphics.getHeight() - proj.y;
        s.hudViewport.unproject(proj);
        return true;
    }

    /** Onde o aviso esta ancorado. */
    enum Where { SELF, TARGET, SLOT }

    private static final class Tag {
        String countLabel = "";
        int entityId = -1;
        String label;
        int repeats;
        int slot = -1;
        long start;
        float textW;
        Where where;

        boolean alive(long now) {
            return label != null && now - start < LIFE_MS;
        }
    }
}
