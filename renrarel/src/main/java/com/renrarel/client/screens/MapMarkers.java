/*
 * Keeps a per-player list of map markers and stores them in libGDX Preferences as one
 * pipe-separated line per marker, keyed by the player's name. The host screen drives it. It calls
 * ensureLoaded once the controlling player is known and draws through renderWorld in map
 * coordinates, then renderUi in 1280x720 UI coordinates. It also routes clicks, right clicks, keys
 * and escape here. The fields placing, showList, selected, editing and the editor fields form a
 * small mode machine: while the editor is open it swallows clicks and keys, and saveEditor and
 * delete each rewrite the whole stored list. Icon textures load on first use and are released by
 * dispose.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Marcadores de mapa. Pontos pessoais com ícone e nome, classificados por
 * andar, guardados nas preferências locais do aparelho. Criados clicando
 * direto no mapa ou pelo botão da aba; aparecem no mundo e listados na aba.
 */
class MapMarkers {

    /**
     * Icon indices run 0..15; the editor grid lays them out as two rows of eight, and each maps to
     * the file marker_<index>.png.
     */
    static final int ICONS = 16;
    /**
     * Cap on markers across all floors together; once reached, saveEditor closes the editor
     * without adding anything.
     */
    static final int MAX = 300;
    /**
     * Enforced twice: while typing in keyTyped, and again in clean() on save.
     */
    static final int NAME_MAX = 32;

    /** Formato: {@code x|y|z|ícone|nome}, um por linha. */
    private static final String PREFS = "ravion-map-markers";

    // ---- Layout da aba (referencial lógico 1280x720) ----
    private static final float TB_Y = 643f, TB_H = 50f;
    /**
     * The two tab buttons sit side by side with a 10-unit gap; overUi treats the whole 960..1260
     * span as one block.
     */
    private static final float MARK_BTN_X = 960f, MARK_BTN_W = 130f;
    private static final float LIST_BTN_X = 1100f, LIST_BTN_W = 160f;
    private static final float L_X = 960f, L_Y = 137f, L_W = 300f, L_H = 496f;
    /**
     * Row slots per list page; 12 rows of L_ROW end at 589 - 12*34 = 181, which leaves the band
     * from L_Y up for the page buttons.
     */
    private static final int L_ROWS = 12;
    private static final float L_TOP = 633f, L_ROW = 34f;
    /** Popup do marcador selecionado (um por vez). */
    private static final float P_X = 380f, P_Y = 20f, P_W = 520f, P_H = 104f;
    /**
     * Four popup buttons of this width plus three 12-unit gaps take 436 units, centered in the
     * 520-wide popup by popupBtnX.
     */
    private static final float P_BTN_W = 100f, P_BTN_H = 34f;
    /** Editor: nome + escolha do ícone. */
    private static final float E_X = 360f, E_Y = 195f, E_W = 560f, E_H = 330f;
    private static final float E_FIELD_Y = 265f, E_FIELD_H = 36f;
    /**
     * Cell i sits at column i%8 and row i/8 counted down from E_GRID_TOP; for example, icon 9
     * gives x = 432 + 52 = 484 and y = 465 - 2*52 = 361.
     */
    private static final float E_GRID_X = 432f, E_GRID_TOP = 465f, E_CELL = 52f;
    private static final float E_BTN_Y = 213f, E_BTN_W = 120f, E_BTN_H = 38f;
    /**
     * World units per map tile; tile (x, y) is centered at x*24+12, y*24+12, and icons are drawn
     * ICON_PX*camZoom wide.
     */
    private static final float ICON_PX = 24f;

    /**
     * Host that supplies UI drawing helpers, rectangle hit tests, navigation (markerGo) and
     * minimap centering.
     */
    private final MainGameScreen screen;
    /**
     * Preference key and the player whose markers are in list; it stays null until ensureLoaded,
     * and save() does nothing while it is null.
     */
    private String owner;
    private final List<Marker> list = new ArrayList<>();
    private final Texture[] tex = new Texture[ICONS];
    /**
     * Remembers icons whose file failed to load, so icon() does not retry the load every frame.
     */
    private final boolean[] texFailed = new boolean[ICONS];

    private boolean placing; // modo "clique no mapa para criar"
    private boolean showList;
    /**
     * Can point past the last page after deletions or a floor change; renderList clamps it before
     * use.
     */
    private int listPage;
    private Marker selected; // popup aberto
    /**
     * Recomputed in every renderWorld and read by renderUi for the tooltip, so the world pass must
     * run first for the tooltip to be current.
     */
    private Marker hover; // sob o cursor no mapa (tooltip)

    /** Editor (criar/editar/apagar). {@code editTarget == null} → criando novo. */
    private boolean editing;
    private Marker editTarget;
    /**
     * Tile and floor of the marker being edited; saveEditor copies them only into a new marker, so
     * an existing marker keeps its position.
     */
    private int editX, editY, editZ, editIcon;
    private final StringBuilder editName = new StringBuilder();

    /**
     * One marker: tile coordinates x,y, floor z, an icon index and the display name, which is the
     * last field of its stored line.
     */
    static class Marker {
        int x, y, z, icon;
        String name;
    }

    MapMarkers(MainGameScreen screen) {
        this.screen = screen;
    }

    /** Carrega (ou recarrega) os marcadores do jogador dono dos controles. */
    void ensureLoaded(String playerName) {
        // Repeat calls for the same player return at once, so this can run every frame; a null
        // name leaves the current list in place.
        if (playerName == null || playerName.equals(owner)) return;
        owner = playerName;
        list.clear();
        selected = null;
        placing = false;
        editing = false;
        try {
            // A missing key gives "", which splits to a single empty piece that fails the length
            // check and is skipped.
            String raw = Gdx.app.getPreferences(PREFS).getString(owner, "");
            for (String line : raw.split("\n")) {
                // The limit of 5 keeps any extra pipes inside the name field instead of splitting
                // it further.
                String[] p = line.split("\\|", 5);
                if (p.length < 5) continue;
                Marker m = new Marker();
                m.x = Integer.parseInt(p[0]);
                m.y = Integer.parseInt(p[1]);
                m.z = Integer.parseInt(p[2]);
                // Clamps the stored index into 0..15 so it can always index tex; for example, 20
                // becomes 15 and -3 becomes 0.
                m.icon = Math.max(0, Math.min(ICONS - 1, Integer.parseInt(p[3])));
                m.name = p[4];
                list.add(m);
            }
        } catch (Exception e) {
            // A non-numeric field ends the whole loop here; markers parsed before it stay in the
            // list and the rest are dropped.
            Gdx.app.error("Markers", "Marcadores de " + owner + " ilegíveis: " + e.getMessage());
        }
    }

    private void save() {
        if (owner == null) return;
        StringBuilder sb = new StringBuilder();
        for (Marker m : list) {
            // Field order must match the parser in ensureLoaded: x, y, z, icon, name.
            sb.append(m.x).append('|').append(m.y).append('|').append(m.z)
                    .append('|').append(m.icon).append('|').append(m.name).append('\n');
        }
        try {
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            // Replaces the player's whole entry; flush writes it to storage.
            prefs.putString(owner, sb.toString());
            prefs.flush();
        } catch (Exception e) {
            Gdx.app.error("Markers", "Não deu para salvar os marcadores: " + e.getMessage());
        }
    }

    private static String clean(String s) {
        // Pipes and line breaks would break the line format, so they are replaced first; the
        // result is then trimmed and cut to NAME_MAX.
        String out = s.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
        return out.length() > NAME_MAX ? out.substring(0, NAME_MAX) : out;
    }

    private Texture icon(int idx) {
        if (tex[idx] == null) {
            if (texFailed[idx]) return null;
            // Loaded on first request; callers treat a null return as "skip drawing this icon".
            try {
                tex[idx] = new Texture(AssetStore.file("ui/markers/marker_" + idx + ".png"));
            } catch (Exception e) {
                texFailed[idx] = true;
                return null;
            }
        }
        return tex[idx];
    }

    void dispose() {
        for (int i = 0; i < tex.length; i++) {
            if (tex[i] != null) tex[i].dispose();
            // Nulling the slot lets icon() load the texture again if the screen keeps drawing;
            // texFailed is left as it was.
            tex[i] = null;
        }
    }

    /**
     * Builds a new list each call, in the order of list; rendering and click handling both use it,
     * so their row indices match.
     */
    private List<Marker> onFloor(int z) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : list) if (m.z == z) out.add(m);
        return out;
    }

    /** Verdadeiro enquanto o teclado está sendo consumido (digitando o nome). */
    boolean capturing() {
        return editing;
    }

    /** Abrir o mapa fecha qualquer interação pendente. */
    void onOpen() {
        placing = false;
        editing = false;
        selected = null;
    }

    /** Fecha a interação aberta mais interna; true se havia alguma. */
    boolean escape() {
        // Closes the innermost layer first: editor, then popup, then placing mode, then the list
        // panel.
        if (editing) { editing = false; return true; }
        if (selected != null) { selected = null; return true; }
        if (placing) { placing = false; return true; }
        if (showList) { showList = false; return true; }
        return false;
    }

    /** Digitação do nome do marcador no editor. */
    void keyTyped(char c) {
        if (!editing) return;
        // Accepts only printable ASCII without the pipe, up to NAME_MAX characters.
        if (c >= 32 && c < 127 && c != '|' && editName.length() < NAME_MAX) editName.append(c);
    }

    boolean keyDown(int keycode) {
        if (!editing) return false;
        // Backspace removes the last character and Enter saves; every key returns true, even
        // ignored ones.
        if (keycode == Keys.BACKSPACE) {
            if (editName.length() > 0) editName.setLength(editName.length() - 1);
        } else if (keycode == Keys.ENTER) {
            saveEditor();
        }
        return true; // qualquer tecla fica na aba
    }

    // ---------- editor ----------

    private void openEditor(Marker existing, int x, int y, int z) {
        editing = true;
        // Opening the editor ends placing mode and closes the popup so only the modal editor stays
        // active.
        placing = false;
        selected = null;
        editTarget = existing;
        editX = x;
        editY = y;
        editZ = z;
        // A new marker starts with icon 0 and an empty name; an existing one preloads its icon and
        // name.
        editIcon = existing != null ? existing.icon : 0;
        editName.setLength(0);
        if (existing != null) editName.append(existing.name);
    }

    private void saveEditor() {
        Marker target = editTarget;
        if (target == null) {
            // At MAX, creation is dropped silently: the editor closes, nothing is added and
            // nothing is saved.
            if (list.size() >= MAX) {
                editing = false;
                return;
            }
            target = new Marker();
            target.x = editX;
            target.y = editY;
            target.z = editZ;
            list.add(target);
        }
        target.icon = editIcon;
        String name = clean(editName.toString());
        // A name that is empty after cleaning falls back to the localized default label.
        target.name = name.isEmpty() ? T.t("map.marker_default") : name;
        editing = false;
        // Selecting the saved marker opens its popup right after the editor closes.
        selected = target;
        save();
    }

    private void delete(Marker m) {
        // Marker does not override equals, so this removes by identity.
        list.remove(m);
        if (selected == m) selected = null;
        editing = false;
        save();
    }

    // ---------- mundo ----------

    /** Marcador sob o cursor no andar visível (null = nada). */
    Marker hit(float mx, float my, int z, float camZoom) {
        float px = ICON_PX * camZoom;
        Marker best = null;
        float bestDist = Float.MAX_VALUE;
        for (Marker m : list) {
            if (m.z != z) continue;
            float cx = m.x * ICON_PX + ICON_PX / 2f;
            float cy = m.y * ICON_PX + ICON_PX / 2f;
            // The hit box is 0.6 of the zoomed icon width on each side of the center; at zoom 1
            // that is 14.4 units, a bit wider than the 12-unit half-icon.
            float half = px * 0.6f;
            if (Math.abs(mx - cx) > half || Math.abs(my - cy) > half) continue;
            float d = (mx - cx) * (mx - cx) + (my - cy) * (my - cy);
            // Among overlapping markers the nearest center wins; on an exact tie the earlier
            // marker in list is kept.
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    void renderWorld(SpriteBatch batch, int z, float camZoom, float mx, float my) {
        // Hover is cleared while the editor is open, so no halo or tooltip shows behind the modal.
        hover = editing ? null : hit(mx, my, z, camZoom);
        float size = ICON_PX * camZoom;
        for (Marker m : list) {
            if (m.z != z) continue;
            float cx = m.x * ICON_PX + ICON_PX / 2f;
            float cy = m.y * ICON_PX + ICON_PX / 2f;
            if (m == selected || m == hover) {
                // The highlight circle is 1.5 times the icon size, drawn before the icon so it
                // sits behind it.
                float halo = size * 1.5f;
                batch.setColor(1f, 0.85f, 0.3f, 0.45f);
                batch.draw(screen.circleTexture(), cx - halo / 2f, cy - halo / 2f, halo, halo);
                batch.setColor(Color.WHITE);
            }
            Texture t = icon(m.icon);
            if (t != null) batch.draw(t, cx - size / 2f, cy - size / 2f, size, size);
        }
        // Marcador-fantasma do editor criando um ponto novo deste andar
        if (editing && editTarget == null && editZ == z) {
            Texture t = icon(editIcon);
            batch.setColor(1f, 1f, 1f, 0.6f);
            if (t != null) batch.draw(t, editX * ICON_PX + ICON_PX / 2f - size / 2f,
                    editY * ICON_PX + ICON_PX / 2f - size / 2f, size, size);
            batch.setColor(Color.WHITE);
        }
    }

    /** Clique no mapa com a aba aberta. Retorna true se o consumiu. */
    boolean onMapClick(int tx, int ty, int z, float mx, float my, float camZoom) {
        // Priority runs: modal editor, then placing mode (create at the clicked tile), then marker
        // selection, then deselect on an empty spot.
        if (editing) return true; // editor modal também isola o mapa
        if (placing) {
            openEditor(null, tx, ty, z);
            return true;
        }
        Marker hit = hit(mx, my, z, camZoom);
        if (hit != null) {
            selected = hit;
            return true;
        }
        if (selected != null) {
            selected = null; // clicar fora do marcador solta direto
            return true;
        }
        return false;
    }

    /** Botão direito no mapa: editar o marcador do ponto ou criar um ali. */
    void onRightClick(int tx, int ty, int z, float mx, float my, float camZoom) {
        // Right clicks are ignored while editing; otherwise they always open the editor, either
        // for the marker hit or for a new one at the clicked tile.
        if (editing) return;
        Marker hit = hit(mx, my, z, camZoom);
        if (hit != null) {
            openEditor(hit, hit.x, hit.y, hit.z);
        } else {
            openEditor(null, tx, ty, z);
        }
    }

    // ---------- UI ----------

    /** Cursor sobre uma janela de marcadores — o mapa não deve receber o clique. */
    boolean overUi(Vector3 g) {
        if (editing) return true;
        // The width spans from the left edge of the mark button to the right edge of the list
        // button, gap included.
        if (screen.inRect(g, MARK_BTN_X, TB_Y, LIST_BTN_X + LIST_BTN_W - MARK_BTN_X, TB_H)) return true;
        if (showList && screen.inRect(g, L_X, L_Y, L_W, L_H)) return true;
        return selected != null && screen.inRect(g, P_X, P_Y, P_W, P_H);
    }

    void renderUi(int floor, Vector3 g) {
        screen.uiTabButton(MARK_BTN_X, TB_Y, MARK_BTN_W, TB_H,
                T.t(placing ? "map.click_map" : "map.mark"),
                placing, 16f);
        screen.uiTabButton(LIST_BTN_X, TB_Y, LIST_BTN_W, TB_H,
                T.f("map.markers_n", onFloor(floor).size()), showList, 16f);

        if (placing) {
            screen.uiTextC(T.t("map.place_hint"),
                    640f, 600f, 13f, 700f, MainGameScreen.UI_ACTIVE, 2f);
        }
        if (showList) renderList(floor);
        if (selected != null) renderPopup();

        // Tooltip do nome sob o cursor
        if (hover != null && hover != selected && !editing) {
            // The tooltip is at most 320 wide, placed right of the cursor, kept inside x 1280 and
            // at least y 30.
            float w = Math.min(320f, screen.uiTextW(hover.name, 12f) + 20f);
            float tx = Math.min(1280f - w - 6f, g.x + 18f);
            float ty = Math.max(30f, g.y - 12f);
            screen.uiFill(tx, ty - 22f, w, 26f, 0f, 0f, 0f, 0.75f);
            screen.uiText(hover.name, tx + 10f, ty - 3f, 12f, w - 20f, Color.WHITE, 1f);
        }
        // Drawn last so its full-screen dimming covers the tabs, list and popup.
        if (editing) renderEditor();
    }

    private void renderList(int floor) {
        List<Marker> ours = onFloor(floor);
        // Ceiling division with a minimum of one page; for example, 25 markers give 3 pages and 0
        // markers give 1.
        int pages = Math.max(1, (ours.size() + L_ROWS - 1) / L_ROWS);
        listPage = Math.min(listPage, pages - 1);
        listPage = Math.max(0, listPage);

        screen.uiPanel(L_X, L_Y, L_W, L_H);
        screen.uiText(T.f("map.markers_on", floorLabel(floor).toUpperCase()),
                L_X + 14f, L_Y + L_H - 12f, 12f, L_W - 28f, MainGameScreen.UI_GOLD, 1f);
        if (ours.isEmpty()) {
            screen.uiText(T.t("map.none"), L_X + 14f, L_TOP - 50f,
                    10f, L_W - 28f, MainGameScreen.UI_MUTED, 1f);
        }
        for (int row = 0; row < L_ROWS; row++) {
            int idx = listPage * L_ROWS + row;
            if (idx >= ours.size()) break;
            Marker m = ours.get(idx);
            // Row 0 starts at y = 589 - 34 = 555; handlePress repeats this formula to hit-test the
            // same rows.
            float y = 589f - (row + 1) * L_ROW;
            screen.uiRowHover(L_X + 10f, y + 2f, L_W - 20f, L_ROW - 4f);
            if (m == selected) {
                screen.drawOutlineBox(L_X + 10f, y + 2f, L_W - 20f, L_ROW - 4f,
                        2f, MainGameScreen.UI_ACTIVE);
            }
            Texture t = icon(m.icon);
            if (t != null) screen.uiDraw(t, L_X + 16f, y + 7f, 20f, 20f);
            screen.uiText(m.name, L_X + 44f, y + L_ROW - 10f, 11f,
                    L_W - 70f, Color.WHITE, 1f);
        }
        // Paginação
        if (pages > 1) {
            screen.uiTabButton(L_X + 14f, L_Y + 8f, 40f, 30f, "<", false, 13f);
            screen.uiTextC((listPage + 1) + "/" + pages, L_X + L_W / 2f, L_Y + 23f,
                    10f, 80f, MainGameScreen.UI_MUTED, 1f);
            screen.uiTabButton(L_X + L_W - 54f, L_Y + 8f, 40f, 30f, ">", false, 13f);
        }
    }

    private void renderPopup() {
        Marker m = selected;
        screen.uiPanel(P_X, P_Y, P_W, P_H);
        Texture t = icon(m.icon);
        if (t != null) screen.uiDraw(t, P_X + 16f, P_Y + P_H - 50f, 32f, 32f);
        screen.uiText(m.name, P_X + 60f, P_Y + P_H - 18f, 15f, P_W - 80f, Color.WHITE, 1f);
        screen.uiText("x " + m.x + "   y " + m.y + "   " + floorLabel(m.z),
                P_X + 60f, P_Y + P_H - 42f, 10f, P_W - 80f, MainGameScreen.UI_MUTED, 1f);

        String[] labels = {T.t("map.go"), T.t("map.edit"),
                T.t("common.delete"), T.t("misc.close")};
        for (int i = 0; i < labels.length; i++) {
            screen.uiTabButton(popupBtnX(i), P_Y + 10f, P_BTN_W, P_BTN_H,
                    labels[i], false, 13f);
        }
    }

    private float popupBtnX(int i) {
        float gap = 12f;
        float total = P_BTN_W * 4 + gap * 3;
        // Example: (520 - 436) / 2 = 42, so button 0 is at x 422, button 1 at 534, and so on 112
        // apart.
        return P_X + (P_W - total) / 2f + i * (P_BTN_W + gap);
    }

    private static String floorLabel(int z) {
        // Floors 0 and 10 take their names from GameConfig; every other floor uses the numbered
        // localized label.
        return (z == 0 || z == 10) ? GameConfig.floorName(z)
                : T.f("map.floor", z);
    }

    // ---------- editor ----------

    private void renderEditor() {
        // Full-screen translucent dimming behind the editor panel.
        screen.uiFill(0f, 0f, 1280f, 720f,
                0f, 0f, 0f, 0.45f);
        screen.uiPanel(E_X, E_Y, E_W, E_H);
        screen.uiPanelTitle(E_X, E_Y + E_H, E_W,
                T.t(editTarget == null ? "title.new_marker" : "title.edit_marker"));

        // Grade de ícones — o escolhido fica realçado
        for (int i = 0; i < ICONS; i++) {
            float cx = E_GRID_X + (i % 8) * E_CELL;
            float cy = E_GRID_TOP - (i / 8 + 1) * E_CELL;
            screen.uiFill(cx + 3f, cy + 3f, E_CELL - 6f, E_CELL - 6f,
                    0f, 0f, 0f, i == editIcon ? 0.55f : 0.3f);
            if (i == editIcon) {
                screen.drawOutlineBox(cx + 3f, cy + 3f, E_CELL - 6f, E_CELL - 6f,
                        2f, MainGameScreen.UI_ACTIVE);
            }
            Texture t = icon(i);
            if (t != null) screen.uiDraw(t, cx + 10f, cy + 10f, E_CELL - 20f, E_CELL - 20f);
        }

        // Campo do nome
        screen.uiText(T.t("map.name"), E_X + 24f, E_FIELD_Y + E_FIELD_H + 18f,
                10f, 100f, MainGameScreen.UI_MUTED, 1f);
        screen.uiFill(E_X + 24f, E_FIELD_Y, E_W - 48f, E_FIELD_H, 0.02f, 0.025f, 0.035f, 1f);
        screen.drawOutlineBox(E_X + 24f, E_FIELD_Y, E_W - 48f, E_FIELD_H,
                2f, MainGameScreen.UI_ACTIVE);
        // A cursor bar blinks every 500 ms on the wall clock; it is shown only when the name is
        // non-empty, since the hint replaces the text otherwise.
        String text = editName + ((System.currentTimeMillis() % 1000) < 500 ? "|" : "");
        if (editName.length() == 0) {
            screen.uiText(T.t("map.type_name"), E_X + 34f, E_FIELD_Y + E_FIELD_H - 10f,
                    12f, E_W - 68f, MainGameScreen.UI_MUTED, 1f);
        } else {
            screen.uiText(text, E_X + 34f, E_FIELD_Y + E_FIELD_H - 10f,
                    13f, E_W - 68f, Color.WHITE, 1f);
        }

        // Botões
        screen.uiTabButton(editorBtnX(0), E_BTN_Y, E_BTN_W, E_BTN_H,
                T.t("misc.save"), false, 14f);
        screen.uiTabButton(editorBtnX(1), E_BTN_Y, E_BTN_W, E_BTN_H,
                T.t("common.cancel"), false, 14f);
        if (editTarget != null) {
            screen.uiTabButton(editorBtnX(2), E_BTN_Y, E_BTN_W, E_BTN_H,
                    T.t("common.delete"), false, 14f);
        }
    }

    private float editorBtnX(int i) {
        // 3 botões quando editando (salvar/cancelar/apagar), 2 quando criando
        int n = editTarget != null ? 3 : 2;
        float gap = 14f;
        float total = E_BTN_W * n + gap * (n - 1);
        // Example: when creating (n = 2) the total is 254, so the buttons are at x 513 and 647;
        // when editing (n = 3) the total is 388 and they start at 446.
        return E_X + (E_W - total) / 2f + i * (E_BTN_W + gap);
    }

    boolean handlePress(Vector3 g, int floor) {
        if (editing) {
            for (int i = 0; i < ICONS; i++) {
                float cx = E_GRID_X + (i % 8) * E_CELL;
                float cy = E_GRID_TOP - (i / 8 + 1) * E_CELL;
                // The hit test uses the full 52-unit cell, while the fill is drawn inset by 3.
                if (screen.inRect(g, cx, cy, E_CELL, E_CELL)) {
                    editIcon = i;
                    return true;
                }
            }
            // Positions come from the same editorBtnX as rendering, so the Delete area exists only
            // when editing an existing marker.
            if (screen.inRect(g, editorBtnX(0), E_BTN_Y, E_BTN_W, E_BTN_H)) {
                saveEditor();
            } else if (screen.inRect(g, editorBtnX(1), E_BTN_Y, E_BTN_W, E_BTN_H)) {
                editing = false;
            } else if (editTarget != null && screen.inRect(g, editorBtnX(2), E_BTN_Y, E_BTN_W, E_BTN_H)) {
                delete(editTarget);
            }
            return true; // painel modal engole o toque
        }
        if (screen.inRect(g, MARK_BTN_X, TB_Y, MARK_BTN_W, TB_H)) {
            // Toggling placing mode also drops any selection so its popup closes.
            placing = !placing;
            selected = null;
            return true;
        }
        if (screen.inRect(g, LIST_BTN_X, TB_Y, LIST_BTN_W, TB_H)) {
            showList = !showList;
            return true;
        }
        if (selected != null && screen.inRect(g, P_X, P_Y, P_W, P_H)) {
            Marker m = selected;
            if (screen.inRect(g, popupBtnX(0), P_Y + 10f, P_BTN_W, P_BTN_H)) {
                selected = null;
                // Selection is cleared before navigating, so the popup does not reopen at the
                // destination.
                screen.markerGo(m.x, m.y, m.z);
            } else if (screen.inRect(g, popupBtnX(1), P_Y + 10f, P_BTN_W, P_BTN_H)) {
                openEditor(m, m.x, m.y, m.z);
            } else if (screen.inRect(g, popupBtnX(2), P_Y + 10f, P_BTN_W, P_BTN_H)) {
                delete(m);
            } else if (screen.inRect(g, popupBtnX(3), P_Y + 10f, P_BTN_W, P_BTN_H)) {
                selected = null;
            }
            // Clicks inside the popup but outside its buttons are still consumed.
            return true;
        }
        if (showList && screen.inRect(g, L_X, L_Y, L_W, L_H)) {
            List<Marker> ours = onFloor(floor);
            // Same page count as renderList; it must stay in sync for the page buttons to match
            // what is drawn.
            int pages = Math.max(1, (ours.size() + L_ROWS - 1) / L_ROWS);
            if (pages > 1 && screen.inRect(g, L_X + 14f, L_Y + 8f, 40f, 30f)) {
                listPage = Math.max(0, listPage - 1);
                return true;
            }
            if (pages > 1 && screen.inRect(g, L_X + L_W - 54f, L_Y + 8f, 40f, 30f)) {
                listPage = Math.min(pages - 1, listPage + 1);
                return true;
            }
            for (int row = 0; row < L_ROWS; row++) {
                int idx = listPage * L_ROWS + row;
                if (idx >= ours.size()) break;
                float y = 589f - (row + 1) * L_ROW;
                if (screen.inRect(g, L_X + 10f, y + 2f, L_W - 20f, L_ROW - 4f)) {
                    selected = ours.get(idx);
                    // Picking a row selects the marker, which opens its popup, and centers the
                    // minimap on it.
                    screen.minimapCenterOn(selected.x, selected.y);
                    return true;
                }
            }
            // Any click inside the open list panel is consumed, even on empty rows.
            return true;
        }
        return false;
    }
}
