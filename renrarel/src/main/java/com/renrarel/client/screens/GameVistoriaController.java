package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.FrameRate;
import com.renrarel.client.world.MapOverview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Review ("vistoria") controller for {@link MainGameScreen}: the scripted UI walkthrough,
 *  its per-step teleports/opens, and the frame-rate pacing for the static overlays.
 *  Shares the screen's fields; calls back into it for panel/scene state. */
final class GameVistoriaController {
    private final MainGameScreen g;
    /**
     * Insertion order is kept, so the hunts run in the order listed. Each value is a tile {x, y}
     * teleported to on floor 0.
     */
    private static final Map<String, int[]> VISTORIA_HUNTS = new LinkedHashMap<>();
    static {
        VISTORIA_HUNTS.put("hunt-winding-fields", new int[] { 185, 101 });
        VISTORIA_HUNTS.put("hunt-shadow-rocks", new int[] { 218, 85 });
        VISTORIA_HUNTS.put("hunt-stone-hamlet", new int[] { 56, 88 });
    }
    private int[] vistoriaHome;

    GameVistoriaController(MainGameScreen g) { this.g = g; }

    List<String> vistoriaSteps() {
        // A mutable copy, since List.of cannot be appended to. The list order is the walkthrough
        // order.
        List<String> s = new ArrayList<>(List.of("hud"));
        s.addAll(VISTORIA_HUNTS.keySet());
        s.addAll(List.of("chat", "minimap", "wheel", "hud-editor"));
        // minimap walkthrough: each action the reviewer is asked to perform
        s.addAll(List.of("mapa-longe", "mapa-hunts", "mapa-escadas", "mapa-centralizar", "hud-minimapa"));
        // menu tour: effects first, one step per tab, then the helper's caster tab
        s.add("menu-efeitos"); // the first thing the reviewer does in the menu
        for (int id: g.menuSectionsNav.allTabs()) {
            String lbl = MenuSections.tabLabel(id); // keep only what follows the label's first '.'
            if (id == 17)
                continue; // tab 17 is already visited as "menu-efeitos"
            // A label without '.' has indexOf -1, so the whole label is kept.
            s.add("menu-" + lbl.substring(lbl.indexOf('.') + 1));
        }
        s.add("menu-helper-caster");
        // frame-rate pacing walkthrough
        s.addAll(List.of("ritmo-menu-parado", "ritmo-menu-mexe", "ritmo-mapa-parado",
            "ritmo-mapa-mexe", "ritmo-amigos", "ritmo-livre"));
        // click walkthrough: open every tab with a real mouse click, then close
        // with a click on the X
        for (int id: g.menuSectionsNav.allTabs()) {
            String lbl = MenuSections.tabLabel(id);
            // Same label rule as above, but tab 17 is included here because every tab gets a
            // click.
            s.add("click-" + lbl.substring(lbl.indexOf('.') + 1));
        }
        s.add("click-close");
        // guild walkthrough: every tab of the demo guild
        s.addAll(List.of("guild-create", "guild-overview", "guild-members", "guild-bank",
                "guild-wars", "guild-bank-recruit"));
        return s;
    }

    private String vistoriaMapInfo() {
        var f = g.minimapPanel.overview();
        String s = f == null ? "leitura do andar: ainda lendo"
            : "andar " + f.z + " " + f.width + "x" + f.height
                + " · hunts " + f.hunts.size() + " · escadas/passagens " + f.stairs.size()
                + " · cores " + (f.colors() != null ? "ok" : "não");
        // Locale.ROOT keeps the decimal point as '.' whatever the system locale is.
        s += " · zoom " + String.format(Locale.ROOT, "%.2f", g.minimapPanel.minimapCam.zoom);
        if (g.minimapPanel.chunkStats() != null) s += " · " + g.minimapPanel.chunkStats();
        return s;
    }

    /** Live status line for the map screenshots. */
    String vistoriaInfo(String step) {
        if (step.startsWith("mapa-") || step.equals("hud-minimapa")) return vistoriaMapInfo();
        // cache state for the minimap shot
        if (step.equals("minimap"))
            return g.minimapPanel.chunkStats() == null
                ? "mapa: sem cache (-Dravion.noMapCache ou mapa sem andar)"
                : "mapa: " + g.minimapPanel.chunkStats();
        return null;
    }

    /**
     * Automatic check for the frame-rate steps of the walkthrough: an OK / FALHOU verdict,
     * or null for every other step.
     */
    private String vistoriaRitmoCheck(String step) {
        int cap = FrameRate.idleCap(); // 0 = active, 30 = idle back-off
        boolean locked = FrameRate.lockedAt60();
        String fps = " · fps " + Gdx.graphics.getFramesPerSecond();
        return switch (step) {
            case "ritmo-menu-parado", "ritmo-mapa-parado" -> {
                boolean onMap = step.equals("ritmo-mapa-parado");
                // on the map the point counts as still 1.5s after the panel opened
                String mapPulse = onMap
                    ? (System.currentTimeMillis() - g.minimapPanel.getOpenedAt() > 1_500L
                        ? " · ponto parado" : " · FALHOU: ponto ainda pulsando")
                    : "";
                // When not locked at 60 the expected cap is 0, and when locked it is 30; any other
                // value fails.
                yield (!locked // sem travamento o contrato é só não cair
                        ? (cap == 0 ? "OK (jogo não travado em 60: não cai)" : "FALHOU: caiu sem estar travado em 60")
                        : cap == 30 ? "OK (30 FPS parado)"
                        : "FALHOU: esperava 30, limite=" + cap)
                    + fps + mapPulse;
            }
            case "ritmo-menu-mexe", "ritmo-mapa-mexe" ->
                (cap == 0 ? "OK (mexeu: volta a 60)" : "FALHOU: continuou em " + cap) + fps;
            case "ritmo-amigos" ->
                (cap == 0 ? "OK (Amigos não cai)" : "FALHOU: Amigos caiu para " + cap) + fps;
            case "ritmo-livre" ->
                (cap == 0 ? "OK (VSync desligado: não cai)" : "FALHOU: caiu com VSync desligado") + fps;
            default -> null;
        };
    }

    /**
     * Extra wait (seconds) before the step's evidence is captured: 0 by default,
     * negative for the "-mexe" steps.
     */
    float vistoriaExtraWait(String step) {
        if (step.endsWith("-parado") || step.equals("ritmo-amigos") || step.equals("ritmo-livre")) return 2f;
        if (step.endsWith("-mexe")) return -10f;
        // map steps: let the map settle before the screenshot
        if (step.startsWith("mapa-") || step.equals("hud-minimapa")) return 2.5f;
        // after a GM teleport, let the scene settle
        if (VISTORIA_HUNTS.containsKey(step) || (step.equals("hud") && vistoriaHome != null)) return 3f;
        return 0f;
    }

    /** Menu tab id for a "click-" step (negative if there is no such tab). */
    private int vistoriaTab(String step) {
        // callers gate on the "click-" prefix first
        return g.menuSectionsNav.tabByLabel("nav." + step.substring("click-".length()));
    }

    /** Probe points in the HUD's virtual space for the `click-` steps: the tab probe is
     *  offset from the section's x, the close probe sits on the menu's close button. */
    private static final float MENU_TAB_PROBE_X = 100.4f, MENU_TAB_PROBE_Y = 675f;
    private static final float MENU_CLOSE_PROBE_X = 1235f, MENU_CLOSE_PROBE_Y = 685f;

    // Real click point (screen coordinates, Y grows downward) for a `click-` step; null when
    // the vistoria must not click. The menu frame is refreshed first so the geometry matches it.
    float[] vistoriaClickPoint(String step) {
        // Null outside "click-" steps, or when the menu is closed, so nothing is clicked.
        if (!step.startsWith("click-") || !g.isConfigOpen) return null;
        g.updateMenuFrame();
        float vx, vy; // libGDX coordinates in the HUD's virtual space (Y grows upward)
        if (step.equals("click-close")) {
            vx = MENU_CLOSE_PROBE_X;
            vy = MENU_CLOSE_PROBE_Y;
        } else {
            int tab = vistoriaTab(step);
            int section = tab < 0 ? -1 : g.menuSectionsNav.sectionOf(tab);
            if (section < 0) {
                vx = -1f;
                vy = -1f;
            } else {
                vx = MenuSections.sectionX(section) + MENU_TAB_PROBE_X;
                vy = MENU_TAB_PROBE_Y;
            }
        }
        // -1 marks a tab or section that was not found. Every real probe point is positive, so the
        // sign alone tells them apart.
        if (vx < 0f) return null; // no geometry here: skip instead of inventing a click
        // The menu's nav offset is added so the probe follows the menu when it is shifted.
        Vector3 p = new Vector3(vx + g.menuNavDx(), vy + g.menuNavDy(), 0);
        g.hudViewport.project(p); // libGDX screen coordinates (Y grows downward)
        // Viewport.project leaves y counting up from the bottom; subtracting from height - 1 flips
        // it to a row counted from the top, so projected y = 0 becomes row height - 1.
        return new float[] { p.x, Gdx.graphics.getHeight() - 1f - p.y };
    }

    /** Minimap-walkthrough self-checks: an OK / FALHOU verdict, or null for other steps. */
    private String vistoriaMapCheck(String step) {
        var f = g.minimapPanel.overview();
        return switch (step) {
            case "mapa-longe" -> {
                if (f == null || f.colors() == null) yield "FALHOU: mapa de cores não ficou pronto";
                // on-screen size of one sqm in pixels; at 5 px or less only the color map should draw
                float sqm = Math.max(1f, Math.round(Math.max(1, Gdx.graphics.getBackBufferHeight()) * 24f
                    / (g.minimapPanel.minimapCam.zoom * 720f)));
                yield sqm <= 5
                    ? "OK (só o mapa de cores: sqm com " + (int) sqm + " px)"
                    : "FALHOU: ainda montando pedaços (sqm com " + (int) sqm + " px)";
            }
            case "mapa-hunts" -> f == null ? "FALHOU: andar não lido"
                : f.hunts.isEmpty() ? "FALHOU: nenhuma hunt no andar"
                : g.minimapPanel.getHuntCard() != null
                    ? "OK (" + f.hunts.size() + " hunts; cartão: "
                        + g.minimapPanel.getHuntCard().name + " lv " + g.minimapPanel.getHuntCard().minLevel
                        + "-" + g.minimapPanel.getHuntCard().maxLevel + " em "
                        + g.minimapPanel.getHuntCard().cx + "," + g.minimapPanel.getHuntCard().cy + ")"
                    : "FALHOU: cartão não abriu";
            case "mapa-escadas" -> {
                if (f == null) yield "FALHOU: andar não lido";
                int up = 0, down = 0, flat = 0;
                for (var s: f.stairs) {
                    if (s.dir > 0) up++; else if (s.dir < 0) down++; else flat++;
                }
                // Any stair or passage at all passes, even if every entry is a flat passage.
                yield (f.stairs.isEmpty() ? "FALHOU: nenhuma escada" : "OK")
                    + " (sobe " + up + ", desce " + down + ", passagens " + flat + ")";
            }
            case "mapa-centralizar" -> g.minimapPanel.centerVisible()
                ? "OK (botão centralizar aparece)" : "FALHOU: botão centralizar não aparece";
            case "hud-minimapa" -> g.hudMinimapOn() && g.minimapPanel.chunkStats() != null
                ? "OK (minimapa na HUD; " + g.minimapPanel.chunkStats() + ")"
                : "FALHOU: minimapa da HUD não desenhou";
            default -> null;
        };
    }

    String vistoriaCheck(String step) {
        if (step.startsWith("ritmo-")) return vistoriaRitmoCheck(step);
        if (step.startsWith("mapa-") || step.equals("hud-minimapa")) return vistoriaMapCheck(step);
        if (!step.startsWith("click-")) return null; // other steps have no automatic check
        if (step.equals("click-close"))
            return g.isConfigOpen ? "FALHOU: o menu continuou aberto" : "OK (menu fechou)";
        int tab = vistoriaTab(step);
        // Passes only if the menu is open and showing exactly the target tab.
        return g.isConfigOpen && g.configMenuType == tab ? "OK (aba " + tab + ")"
            : "FALHOU: esperava a aba " + tab + ", ficou "
                + (g.isConfigOpen ? "a aba " + g.configMenuType : "com o menu fechado");
    }

    void vistoriaApply(String step) {
        // Every overlay is closed first so each step starts from the same empty screen.
        g.chatModal.close();
        g.isMinimapOpen = false;
        g.isConfigOpen = false;
        // clear inventory selection and inspect state so each shot starts clean
        g.inventoryPanel.resetSelection();
        g.inspectTemplateId = 0;
        if (g.wheelPanel.isOpen()) g.wheelPanel.close();
        g.hudLayout.escape(); // leave nothing half-dragged between steps
        g.socialUi.friendsOpen = false;
        g.guildPanel.close();
        if (step.startsWith("guild-")) {
            g.guildPanel.openDemo(step.substring("guild-".length()));
            // Returning here skips the resets below, so the hud-minimap and pick flags and the
            // vsync mode keep what the previous step set.
            return; // the demo is its own screen: nothing else to set up
        }
        g.vistoriaHudMm = false; // one minimap per shot, whatever the step before asked for
        g.vistoriaPickStair = false;
        g.vistoriaPickHunt = false;
        // every step runs with a known vsync mode
        if (step.equals("ritmo-livre")) FrameRate.setVsyncModeTemp(1); // user's off wins
        else if (step.startsWith("ritmo-")) FrameRate.setVsyncModeTemp(0); // pin on: these steps test PACING
        else FrameRate.setVsyncModeTemp(-1); // back to the user's setting between steps
        int[] hunt = VISTORIA_HUNTS.get(step);
        // Teleports happen only on a staff client with character info; otherwise the step shows
        // wherever the player stands.
        if (hunt != null && g.charInfo != null && g.isStaffClient()) {
            // First hunt step: remember where the walkthrough started; the "hud" step
            // teleports back there.
            if (vistoriaHome == null)
                vistoriaHome = new int[] { (int) (g.predictedX / 24f), (int) (g.predictedY / 24f), g.charInfo.z };
            g.gmTeleportTo(hunt[0], hunt[1], 0);
        } else if (step.equals("hud") && vistoriaHome != null && g.charInfo != null) {
            g.gmTeleportTo(vistoriaHome[0], vistoriaHome[1], vistoriaHome[2]);
            // Home is cleared once used, so the next hunt step records a fresh start point.
            vistoriaHome = null;
        }
        switch (step) {
            case "chat" -> g.isChatOpen = true;
            case "minimap" -> g.openMinimap();
            // Zoom 12 with follow off is a far view, and the camera is clamped after the zoom
            // change.
            case "mapa-longe" -> { g.openMinimap(); g.minimapPanel.minimapCam.zoom = 12f; g.minimapPanel.minimapFollowPlayer = false; g.minimapPanel.clampCam(); }
            // These are the coordinates of "hunt-winding-fields", so a hunt card can be picked
            // there.
            case "mapa-hunts" -> { g.openMinimap(); g.minimapPanel.minimapCam.zoom = 2.0f; g.minimapCenterOn(185, 101); g.vistoriaPickHunt = true; }
            case "mapa-escadas" -> { g.openMinimap(); g.minimapPanel.minimapCam.zoom = 1.5f; g.vistoriaPickStair = true; }
            // The map is centered 40 by 20 tiles away from the player, off the player's position,
            // which is where this step's check expects the centering button to show.
            case "mapa-centralizar" -> { g.openMinimap(); g.minimapCenterOn(g.playerTileX() + 40, g.playerTileY() + 20); }
            case "hud-minimapa" -> g.vistoriaHudMm = true;
            case "wheel" -> g.wheelPanel.open();
            case "menu-controls" -> { g.isConfigOpen = true; g.configMenuType = 15; }
            case "menu-efeitos" -> { g.isConfigOpen = true; g.openConfigTab(17); }
            case "menu-helper-caster" -> { g.isConfigOpen = true; g.openConfigTab(12); g.helperPanel.setCasterTab(true); }
            case "hud-editor" -> g.hudLayout.openEditor();
            // The menu is opened first so the click on X has something to close.
            case "click-close" -> { g.isConfigOpen = true; g.openConfigTab(0); }
            case "ritmo-menu-parado", "ritmo-livre" -> { g.isConfigOpen = true; g.openConfigTab(5); }
            // Marking activity at the start keeps the idle cap off while the step begins.
            case "ritmo-menu-mexe" -> { g.isConfigOpen = true; g.openConfigTab(5); markOverlayActive(); }
            case "ritmo-mapa-parado" -> g.openMinimap();
            case "ritmo-mapa-mexe" -> { g.openMinimap(); markOverlayActive(); }
            case "ritmo-amigos" -> g.socialUi.friendsOpen = true;
            default -> {
                // click walkthrough: remember the target tab, but start on another section's
                // first tab so the click itself has to switch to it
                if (step.startsWith("click-")) {
                    int tab = vistoriaTab(step);
                    g.menuSectionsNav.remember(tab);
                    g.isConfigOpen = true;
                    int section = g.menuSectionsNav.sectionOf(tab);
                    // A target in section 0 starts on section 4's first tab, and any other target
                    // starts on section 0's first tab. Either way the click has to change section.
                    g.configMenuType = g.menuSectionsNav.tabs(section == 0 ? 4 : 0)[0];
                } else if (step.startsWith("menu-")) {
                    int tab = g.menuSectionsNav.tabByLabel("nav." + step.substring("menu-".length()));
                    if (tab >= 0) {
                        g.isConfigOpen = true;
                        g.openConfigTab(tab);
                        // A plain menu step shows the helper's non-caster tab; the caster tab is
                        // only shown by "menu-helper-caster".
                        if (tab == 12) g.helperPanel.setCasterTab(false);
                    }
                }
            }
        }
    }

    /** Mark the overlay as active now, so the idle cap stays off for the next 500 ms. */
    void markOverlayActive() { overlayActiveAt = System.currentTimeMillis(); }

    private long overlayActiveAt;
    private boolean overlayWasOpen;
    private int ovLastMouseX = -1, ovLastMouseY = -1;

    private float mmLastPx, mmLastPy; // GM teleport moves the map while the panel is open

    void overlayPacing() {
        // Clearing overlayWasOpen here makes the next open start from the busy state.
        if (!g.uiTapFxWanted() || !FrameRate.lockedAt60()) {
            overlayWasOpen = false;
            FrameRate.setIdleCap(0); // not locked at 60 or no overlay: no idle cap
            return;
        }
        long now = System.currentTimeMillis();
        boolean busy = false;
        int mx = Gdx.input.getX(), my = Gdx.input.getY();
        // The first frame after the overlay opens always counts as busy, so the cap never drops
        // straight to 30 on opening. Any change in the mouse or predicted position since the last
        // frame also counts.
        if (!overlayWasOpen || Gdx.input.isTouched() || Gdx.input.isKeyPressed(Input.Keys.ANY_KEY)
            || mx != ovLastMouseX || my != ovLastMouseY
            || g.predictedX != mmLastPx || g.predictedY != mmLastPy
            || (g.isConfigOpen && g.menuAnimT() < 1f)
            || g.combatFx.uiTapActive()) busy = true; // mouse moved = a human at the controls; GM teleport = the map moves; menu transitions/taps too
        // the open minimap reports its own motion
        if (g.isMinimapOpen) busy |= g.minimapPanel.isPacingMoved();
        overlayWasOpen = true;
        ovLastMouseX = mx; ovLastMouseY = my;
        mmLastPx = g.predictedX; mmLastPy = g.predictedY;
        if (busy) overlayActiveAt = now;
        // idle for more than 0.5s: cap at 30
        FrameRate.setIdleCap(now - overlayActiveAt > 500 ? 30 : 0);
    }
}
