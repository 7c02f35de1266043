/*
 * Draws and handles clicks for the spells tab of the side menu. The left side is a filterable,
 * scrollable list of the character's vocation spells, and the right side shows the selected
 * spell's details and an action button. render and handleClick each rebuild the row list with
 * rows() and use the same row and button rectangles, so the two must change together. Both read
 * the shared selection, scroll, filter and teacher state. onOpen asks the server for the spell
 * catalog. openAsTeacher also stores the NPC id, which turns on the buy button for spells taught
 * by an NPC.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.spells.ClientSpellBook;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Aba "Magias" do menu lateral (TODAS: prontas e a implementar).
 * Lista à esquerda (com o que ainda nao e usavel, marcado "Em breve"), detalhes
 * de cada magia à direita, e acoes: equipar no hotbar e ensinar por NPC.
 */
class SpellsPanel {

    /**
     * The list shows 9 rows of 40 px, so 360 px of rows below the filter tabs.
     */
    private static final int VISIBLE_ROWS = 9;
    private static final float ROW_H = 40f;

    /**
     * UI rectangles as x, y, width, height, with y growing upward: row y values are computed
     * downward from LIST_Y + LIST_H.
     */
    private static final float LIST_X = 150, LIST_Y = 55, LIST_W = 470, LIST_H = 480;
    private static final float DET_X = 640, DET_Y = 55, DET_W = 490, DET_H = 480;
    /**
     * handleClick tests the filter tabs against this same y, so it must match the tabs drawn in
     * render.
     */
    private static final float FILTER_Y = 445;

    private final MainGameScreen screen;

    /**
     * A value of 0 or below means nothing is selected; render then selects the first row if there
     * is one.
     */
    private int selectedId = -1;
    private int scroll = 0;
    /**
     * Set after the first catalog request; onOpen skips a resend only when this is set and the
     * catalog is complete.
     */
    private boolean requested;
    private int filter = 0;            // 0=Todas, 1=Aprendidas
    /**
     * Nonzero only after openAsTeacher; onOpen resets it, so every other way of opening the tab
     * hides the buy button.
     */
    private int teacherNpcId = 0;      // NPC que ensina, se o menu foi aberto no teacher

    SpellsPanel(MainGameScreen screen) { this.screen = screen; }

    /**
     * onOpen clears teacherNpcId, so the NPC id must be stored after calling it.
     */
    void openAsTeacher(int npcId) { onOpen(); this.teacherNpcId = npcId; this.filter = 0; }

    void onOpen() {
        teacherNpcId = 0;
        // Sends the request again on each open until the catalog reports complete.
        if (requested && book().isCatalogComplete()) return;
        screen.game().client.sendTCP(book().request());
        requested = true;
    }

    private ClientSpellBook book() { return screen.game().spellBook; }

    /**
     * Returns an empty list when there is no character info; filter 1 drops every spell not
     * learned.
     */
    private List<NetworkHelper.SpellInfo> rows() {
        NetworkHelper.CharacterInfo ci = screen.charInfo();
        if (ci == null) return new ArrayList<>();
        Vocation v = Vocation.fromId(ci.vocationId);
        List<NetworkHelper.SpellInfo> l = book().forVocation(v.name());
        if (filter == 1) l.removeIf(s -> !book().isLearned(s.id));
        return l;
    }

    void render() {
        NetworkHelper.CharacterInfo ci = screen.charInfo();
        if (ci == null) return;
        Vocation vocation = Vocation.fromId(ci.vocationId);

        screen.uiPanel(LIST_X, LIST_Y, LIST_W, LIST_H);
        screen.uiPanelTitle(LIST_X, LIST_Y + LIST_H, LIST_W,
            T.t("nav.spells") + " - " + vocation.displayName.toUpperCase());

        screen.uiTabButton(166, FILTER_Y, 140, 36, T.t("spells.all"), filter == 0, 14);
        screen.uiTabButton(316, FILTER_Y, 140, 36, T.t("spells.learned"), filter == 1, 14);

        List<NetworkHelper.SpellInfo> rows = rows();
        // Auto-selects the first row when nothing is selected, so the details panel is filled as
        // soon as rows arrive.
        if (selectedId <= 0 && !rows.isEmpty()) selectedId = rows.get(0).id;

        // The loading hint shows only while the catalog is incomplete and no rows have arrived
        // yet.
        if (!book().isCatalogComplete() && rows.isEmpty()) {
            screen.uiText(T.t("spells.loading"), LIST_X + 24, LIST_Y + LIST_H - 110,
                15, LIST_W - 48, MainGameScreen.UI_MUTED, 2);
        }

        // Clamps scroll so the last page stays full: with 12 rows the maximum is 3, and with 9 or
        // fewer it is 0. This covers a list that shrank after a filter change.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - VISIBLE_ROWS)));
        float firstRowOffset = 102; // top-down relative to list top
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < rows.size(); i++) {
            NetworkHelper.SpellInfo s = rows.get(scroll + i);
            // Row bottom edge: row 0 is at 55 + 480 - 102 - 40 = 393 and row 8 at 73, each 36 px
            // tall, which leaves a 4 px gap.
            float y = LIST_Y + LIST_H - firstRowOffset - (i + 1) * ROW_H;
            boolean sel = s.id == selectedId;
            if (sel) screen.uiFill(166, y, LIST_W - 70, ROW_H - 4, 1, 1, 1, 0.12f);
            else screen.uiRowHover(166, y, LIST_W - 70, ROW_H - 4);

            // icone do hotkey ou quadrado na cor do elemento
            com.badlogic.gdx.graphics.Texture ic = screen.spellIcon(s.id);
            // Uses the spell's icon when one exists; otherwise draws a 20 px square in the element
            // color.
            if (ic != null) {
                screen.uiDraw(ic, 168, y + 2, 32, 32);
            } else {
                com.badlogic.gdx.graphics.Color ec = elementColor(s.element, s.aggressive);
                screen.uiFill(172, y + 8, 20, 20, ec.r, ec.g, ec.b, 1f);
            }

            boolean learned = book().isLearned(s.id);
            // Gray means not implemented, white means learned, and muted means implemented but not
            // learned.
            Color nameCol = !s.implemented ? Color.GRAY : (learned ? Color.WHITE : MainGameScreen.UI_MUTED);
            screen.uiText(s.name, 202, y + 27, 14, 200, nameCol, 2);
            // nivel
            boolean meetsLevel = ci.level >= s.level;
            // The required level turns red when the character's level is below it.
            screen.uiText(T.f("spells.lv", s.level), 410, y + 27, 12, 50,
                meetsLevel ? MainGameScreen.UI_MUTED : MainGameScreen.UI_RED, 1);
            // status: Em breve / Aprendida / Preco
            String status;
            if (!s.implemented) { status = T.t("spells.soon"); }
            else if (!learned)  { status = lockLabel(s); }
            else { status = T.t("spells.learned_one"); }
            // The status is green only for learned spells; "soon" and lock labels use gold.
            screen.uiText(status, 470, y + 27, 12, 92, learned ? MainGameScreen.UI_GREEN : MainGameScreen.UI_GOLD, 1);
        }
        // scrollbar fininha à direita da lista
        float barX = LIST_X + LIST_W - 34;
        // The scrollbar reports changes through scroll(int), which clamps them again.
        screen.scrollBars.draw(barX, LIST_Y + 22, LIST_H - 124, scroll, VISIBLE_ROWS, rows.size(), this::scroll);

        // ==== painel direito: detalhes ====
        screen.uiPanel(DET_X, DET_Y, DET_W, DET_H);
        // An unknown or unselected id shows the hint and returns early, so no action button is
        // drawn.
        NetworkHelper.SpellInfo s = selectedId > 0 ? book().get(selectedId) : null;
        if (s == null) {
            screen.uiPanelTitle(DET_X, DET_Y + DET_H, DET_W, T.t("title.spell_info"));
            screen.uiText(T.t("spells.select_hint"), DET_X + 24, DET_Y + DET_H - 80, 15, DET_W - 48,
                MainGameScreen.UI_MUTED, 2);
            return;
        }
        screen.uiPanelTitle(DET_X, DET_Y + DET_H, DET_W, s.name.toUpperCase());
        // dy moves down the details panel; each line() call lowers it by 28 px.
        float dy = DET_Y + DET_H - 70;
        // icone da magia (72px) no canto direito do detalhe
        com.badlogic.gdx.graphics.Texture ic = screen.spellIcon(s.id);
        if (ic != null) { screen.uiDraw(ic, DET_X + DET_W - 96, DET_Y + DET_H - 130, 72, 72); }
        // The spoken words take an extra 34 px only when they exist.
        if (s.words != null) {
            screen.uiText("\"" + s.words + "\"", DET_X + 24, dy, 16, DET_W - 48, MainGameScreen.UI_GOLD, 2);
            dy -= 34;
        }
        dy = line(T.t("spells.level"), String.valueOf(s.level), dy);
        if (s.magicLevel > 0) dy = line(T.t("spells.magic_level"), String.valueOf(s.magicLevel), dy);
        // When manaPercent is positive, the percentage is formatted together with the flat mana
        // value.
        String manaTxt = s.manaPercent > 0 ? T.f("spells.mana_pct", s.mana, s.manaPercent) : String.valueOf(s.mana);
        dy = line(T.t("spells.mana"), manaTxt, dy);
        if (s.soul > 0) dy = line(T.t("spells.soul"), String.valueOf(s.soul), dy);
        // cooldown: mostra base e o cooldown de grupo (se houver)
        String cdTxt = s.groupCooldownMs > 0
            ? T.f("spells.cd_group", seconds(s.cooldownMs), seconds(s.groupCooldownMs))
            : seconds(s.cooldownMs);
        dy = line(T.t("spells.cooldown"), cdTxt, dy);
        // A comma-separated group list such as "attack,healing" is shown as "attack, healing";
        // null or empty shows "-".
        String grpTxt = (s.groups != null && !s.groups.isEmpty()) ? s.groups.replace(",", ", ") : "-";
        dy = line(T.t("spells.group"), grpTxt, dy);
        if (s.element != null) dy = line(T.t("spells.element"), elementName(s.element), dy);
        dy = line(T.t("spells.how_to_get"), howToGet(s), dy);
        dy -= 6;
        wrap((s.description != null ? s.description : ""), DET_X + 24, dy, DET_W - 48);

        // ==== acoes por estado da magia ====
        boolean learned = book().isLearned(s.id);
        // Each button rectangle here must match the hit test in handleClick for the same spell
        // state.
        if (!s.implemented) {
            screen.uiText(T.t("spells.coming_soon"), DET_X + 24, DET_Y + 80, 14, DET_W - 48, Color.GRAY, 2);
        } else if (learned && equipped(s.id)) {
            // ja ta no hotkey: mostra Mover + Desequipar (deixa trocar e tirar)
            screen.uiTabButton(DET_X + 40, DET_Y + 20, 200, 50, T.t("spells.move"), false, 18);
            screen.uiTabButton(DET_X + 250, DET_Y + 20, 200, 50, T.t("spells.unequip"), false, 18);
        } else if (learned) {
            screen.uiTabButton(DET_X + 145, DET_Y + 20, 200, 50, T.t("spells.equip"), false, 18);
        } else if (teacherNpcId > 0 && "NPC".equals(s.unlock)) {
            screen.uiTabButton(DET_X + 125, DET_Y + 20, 240, 50, T.f("spells.buy", s.price), false, 16);
        } else {
            screen.uiText(lockLabel(s), DET_X + 24, DET_Y + 50, 15, DET_W - 48, MainGameScreen.UI_GOLD, 2);
        }
    }

    /**
     * Draws the label and value side by side and returns the y for the next row, 28 px lower.
     */
    private float line(String label, String value, float y) {
        screen.uiText(label + ":", DET_X + 24, y, 14, 150, MainGameScreen.UI_MUTED, 1);
        screen.uiText(value, DET_X + 190, y, 14, DET_W - 214, Color.WHITE, 1);
        return y - 28;
    }

    /** Quebra o texto em linhas que cabem em maxW e desenha; devolve o y resultante. */
    private float wrap(String text, float x, float y, float maxW) {
        // Greedy word wrap: each word is added to the current line until the measured width passes
        // maxW. Then that line is drawn and the word starts a new one. A single word wider than
        // maxW is still drawn alone. Splitting on one space turns double spaces into empty words.
        com.badlogic.gdx.graphics.g2d.BitmapFont font = UISkin.getSkin().getFont("menu-font");
        font.getData().setScale(screen.uiS(13));
        StringBuilder cur = new StringBuilder();
        com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
        for (String w : text.split(" ")) {
            String test = cur.length() == 0 ? w : cur + " " + w;
            gl.setText(font, test);
            if (gl.width > maxW && cur.length() > 0) {
                screen.drawShadowText(font, cur.toString(), x, y, Color.LIGHT_GRAY, 1f);
                y -= 22;
                cur = new StringBuilder(w);
            } else {
                cur = new StringBuilder(test);
            }
        }
        if (cur.length() > 0) { screen.drawShadowText(font, cur.toString(), x, y, Color.LIGHT_GRAY, 1f); y -= 22; }
        return y;
    }

    /** "2.5s" (ou "0s" se 0 ou menos): cooldowns sao fracionarios, nao inteiros. */
    private static String seconds(int ms) {
        if (ms <= 0) return "0s";
        // Whole seconds have no decimal: 3000 gives "3s" and 2500 gives "2.5s". String.format uses
        // the default locale, so the decimal mark can be a comma.
        if (ms % 1000 == 0) return (ms / 1000) + "s";
        return String.format("%.1fs", ms / 1000f);
    }

    private static String lockLabel(NetworkHelper.SpellInfo s) {
        // The short lock text for the list: a gold price for NPC spells, a mission tag for quest
        // spells, and otherwise a generic locked label.
        if ("NPC".equals(s.unlock))   return T.f("spells.gold", s.price);
        if ("QUEST".equals(s.unlock)) return T.t("spells.mission");
        return T.t("spells.locked");
    }
    private static String howToGet(NetworkHelper.SpellInfo s) {
        // A null unlock is treated as an empty string so the switch cannot throw; unknown values
        // fall through to "-".
        switch (s.unlock != null ? s.unlock : "") {
            case "FREE":  return T.t("spells.known");
            case "NPC":   return T.f("spells.teacher", s.price);
            case "QUEST": return T.t("spells.mission_reward");
        }
        return "-";
    }
    private static String elementName(String e) {
        switch (e) {
            case "FIRE":     return T.t("spells.el_fire");
            case "ENERGY":   return T.t("spells.el_energy");
            case "ICE":      return T.t("spells.el_ice");
            case "HOLY":     return T.t("spells.el_holy");
            case "DEATH":    return T.t("spells.el_death");
            case "EARTH":    return T.t("spells.el_earth");
            case "PHYSICAL": return T.t("spells.el_physical");
            case "HEALING":  return T.t("spells.el_healing");
        }
        // Elements without a translation key are shown lowercased, such as "wind" for "WIND".
        return e.toLowerCase(Locale.ROOT);
    }

    /** Cor temática por elemento (fallback do quadrado quando não há ícone).
     *  Cada elemento ganha cor distinta pra o usuário distinguir de longe. */
    static com.badlogic.gdx.graphics.Color elementColor(String element, boolean aggressive) {
        // With no element, aggressive spells get light gray and others get the default blue.
        if (element == null) return aggressive ? com.badlogic.gdx.graphics.Color.LIGHT_GRAY
            : com.badlogic.gdx.graphics.Color.valueOf("4fa3ffff");
        switch (element) {
            case "FIRE":     return com.badlogic.gdx.graphics.Color.valueOf("ff7a1aff"); // laranja vivo
            case "ENERGY":   return com.badlogic.gdx.graphics.Color.valueOf("b45cffff"); // roxo energia
            case "ICE":      return com.badlogic.gdx.graphics.Color.valueOf("7fe3ffff"); // ciano gelo
            case "HOLY":     return com.badlogic.gdx.graphics.Color.valueOf("ffe066ff"); // dourado
            case "DEATH":    return com.badlogic.gdx.graphics.Color.valueOf("8a1f2bff"); // vermelho-negro
            case "EARTH":    return com.badlogic.gdx.graphics.Color.valueOf("5ccf3aff"); // verde natureza
            case "HEALING":  return com.badlogic.gdx.graphics.Color.valueOf("8dff9aff"); // verde cura claro
            case "PHYSICAL": return com.badlogic.gdx.graphics.Color.valueOf("c9c9c9ff"); // cinza metal
            default:         return com.badlogic.gdx.graphics.Color.valueOf("4fa3ffff"); // azul padrao
        }
    }

    /**
     * Returns true when the click is consumed. Checks run in this order: filter tabs, list rows,
     * detail action buttons, then any other point inside either panel.
     */
    boolean handleClick(Vector3 m) {
        // filtro Todas / Aprendidas
        if (screen.inRect(m, 166, FILTER_Y, 140, 36)) { filter = 0; scroll = 0; return true; }
        if (screen.inRect(m, 316, FILTER_Y, 140, 36)) { filter = 1; scroll = 0; return true; }
        // clique na lista seleciona
        List<NetworkHelper.SpellInfo> rows = rows();
        float firstRowOffset = 102;
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < rows.size(); i++) {
            float y = LIST_Y + LIST_H - firstRowOffset - (i + 1) * ROW_H;
            if (screen.inRect(m, 166, y, LIST_W - 70, ROW_H - 4)) {
                selectedId = rows.get(scroll + i).id;
                return true;
            }
        }
        // botoes de acao do detalhe
        NetworkHelper.SpellInfo s = selectedId > 0 ? book().get(selectedId) : null;
        // ja aprendida e JA equipada: Mover (slot picker) ou Desequipar (tira do hotkey)
        if (s != null && s.implemented && book().isLearned(s.id) && equipped(s.id)) {
            // The move button opens the hotbar slot picker; the unequip button, checked next,
            // clears the spell's slots.
            if (screen.inRect(m, DET_X + 40, DET_Y + 20, 200, 50)) { screen.startSpellSlotPick(s.id); return true; }
            if (screen.inRect(m, DET_X + 250, DET_Y + 20, 200, 50)) {
                // Clears every one of the 4 hotbar slots holding this spell, in case it was
                // assigned to more than one.
                for (int i = 0; i < 4; i++) {
                    if (book().slot(i) == s.id) screen.clearSpellSlot(i); // limpa em TODO slot que a tenha
                }
                return true;
            }
        } else if (s != null && s.implemented && book().isLearned(s.id)
                && screen.inRect(m, DET_X + 145, DET_Y + 20, 200, 50)) {
            // A learned spell that is not equipped gets a single centered equip button, which also
            // opens the slot picker.
            screen.startSpellSlotPick(s.id); return true;
        }
        // These conditions repeat the ones render uses for the buy button. The purchase itself is
        // left to the server; nothing changes locally here.
        if (s != null && s.implemented && !book().isLearned(s.id) && teacherNpcId > 0
                && "NPC".equals(s.unlock) && screen.inRect(m, DET_X + 125, DET_Y + 20, 240, 50)) {
            NetworkHelper.SpellBuyPacket pk = new NetworkHelper.SpellBuyPacket();
            pk.npcId = teacherNpcId;
            pk.spellId = s.id;
            screen.game().client.sendTCP(pk);
            return true;
        }
        // Clicks on empty space inside either panel are still consumed, so they do not pass
        // through to whatever lies beneath.
        return screen.inRect(m, LIST_X, LIST_Y, LIST_W, LIST_H)
            || screen.inRect(m, DET_X, DET_Y, DET_W, DET_H);
    }

    /** true se a magia ja esta em algum hotkey. */
    private boolean equipped(int spellId) {
        // A spell counts as equipped if any of the 4 hotbar slots holds its id.
        for (int i = 0; i < 4; i++)
            if (book().slot(i) == spellId) return true;
        return false;
    }

    void scroll(int amount) {
        // Uses the same clamp as render, based on the current filtered row count.
        scroll = Math.max(0, Math.min(scroll + amount, Math.max(0, rows().size() - VISIBLE_ROWS)));
    }
}
