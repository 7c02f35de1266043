/*
 * Guides the player along a tile-by-tile route that the server computes. startRoute records the
 * target and sends a request through the screen. onRoutePacket stores the returned path as
 * parallel coordinate, portal and label arrays. update moves the progress index routeIdx each tick
 * and asks for a new route when the player strays. The world, minimap and HUD renderers all draw
 * from routeIdx onward, and stopRoute clears the path and leaves a timed HUD message.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

/**
 * Cliente do sistema de viagem por rota (tile a tile): pede o caminho
 * ao servidor e o exibe como trilha no mundo, marcador no minimapa
 * e indicador de passo seguinte no HUD.
 */
public final class RouteNavigatorRenderer {

    private final MainGameScreen screen;

    // Viagem por rota (tile a tile): o servidor calcula o caminho;
    // desenhamos a trilha no mundo e no minimapa.
    private boolean routeActive;
    private int routeTX, routeTY, routeTZ;
    private int[] routeX, routeY, routeZ;
    /**
     * routeX, routeY, routeZ, routePortal and routeLabel are indexed together by path step, so a
     * step i is read from every array at position i.
     */
    private int[] routePortal; // 1 = portal, 0 = passo
    private String[] routeLabel;
    /**
     * Index of the path step the player is taken to be on. Only update moves it, and only forward
     * within its search window.
     */
    private int routeIdx;
    private long routeLastReq;
    private String routeMsg;
    private long routeMsgUntil;

    public RouteNavigatorRenderer(MainGameScreen screen) {
        this.screen = screen;
    }

    public boolean isActive() { return routeActive; }

    public boolean isActiveTo(int x, int y, int z) {
        return routeActive && routeTX == x && routeTY == y && routeTZ == z;
    }

    public void startRoute(int x, int y, int z) {
        routeActive = true;
        routeTX = x; routeTY = y; routeTZ = z;
        // Dropping the old path keeps the previous trail from being drawn, and the HUD shows the
        // calculating text until the reply arrives.
        routeX = null;
        routeMsg = T.t("game3.route_calc");
        routeMsgUntil = System.currentTimeMillis() + 4000;
        requestRoute();
    }

    public void stopRoute(String message) {
        routeActive = false;
        routeX = null;
        routeMsg = message;
        // A null message sets the expiry to 0, so renderHud shows nothing once the route is
        // inactive.
        routeMsgUntil = message != null ? System.currentTimeMillis() + 4000 : 0;
    }

    public void showMessage(String message, long durationMs) {
        routeMsg = message;
        routeMsgUntil = System.currentTimeMillis() + durationMs;
    }

    private void requestRoute() {
        NetworkHelper.RouteRequestPacket p = new NetworkHelper.RouteRequestPacket();
        p.x = routeTX; p.y = routeTY; p.z = routeTZ;
        routeLastReq = System.currentTimeMillis();
        screen.sendToServer(p);
    }

    public void onRoutePacket(NetworkHelper.RoutePacket p) {
        // Replies for any target other than the current one are ignored, such as a late answer
        // after the player picked a new destination.
        if (!routeActive || p.targetX != routeTX || p.targetY != routeTY || p.targetZ != routeTZ)
            return;
        if (!p.found || p.xs == null) {
            stopRoute(p.message != null ? p.message : T.t("game3.route_none"));
            return;
        }
        routeX = p.xs; routeY = p.ys; routeZ = p.zs;
        routePortal = p.portal;
        routeLabel = p.portalLabel;
        routeIdx = 0;
    }

    /**
     * Destino da ligação (viagem) ao longo da rota: o label da primeira
     * ligação à frente do jogador, ou null se não houver.
     */
    public String getTravelTarget() {
        if (!routeActive || routeX == null || routeLabel == null || routePortal == null) return null;
        int from = Math.max(0, routeIdx);
        // Bounding by the shorter of the two arrays keeps both reads in range if the server sends
        // them with different lengths.
        int n = Math.min(routeLabel.length, routePortal.length);
        for (int i = from; i < n; i++) {
            if (routePortal[i] == 1 && routeLabel[i] != null) return routeLabel[i];
        }
        return null;
    }

    /** Atualiza avanço ao longo da trilha e recálculo quando sair do trajeto. */
    public void update() {
        if (!routeActive) return;
        int pfx = screen.playerTileX(), pfy = screen.playerTileY(), pfz = screen.playerFloor();
        // Arrival means the same floor and a Chebyshev distance of at most 4. For example, player
        // (100,50) and target (103,46) gives max(3,4)=4, so the route stops as arrived.
        if (pfz == routeTZ && Math.max(Math.abs(pfx - routeTX), Math.abs(pfy - routeTY)) <= 4) {
            stopRoute(T.t("game3.route_arrived"));
            return;
        }
        // Until the path arrives, only the arrival check runs.
        if (routeX == null) return;

        // O progresso é recalculado a cada tick pela distância ao jogador
        // dentro de uma janela à frente: o GPS re-engata no ponto mais
        // próximo do caminho no mesmo andar.
        int pos = -1, posDist = Integer.MAX_VALUE;
        // The search covers at most 120 steps starting at routeIdx and never looks behind it, so
        // progress cannot move backwards.
        int wEnd = Math.min(routeX.length, routeIdx + 120);
        for (int i = routeIdx; i < wEnd; i++) {
            if (routeZ[i] != pfz) continue;
            int d = Math.max(Math.abs(routeX[i] - pfx), Math.abs(routeY[i] - pfy));
            if (d < posDist) { posDist = d; pos = i; }
        }
        // Só acompanhamos se realmente estiver na trilha
        if (pos >= 0 && posDist <= 2) {
            routeIdx = pos;
        }

        long now = System.currentTimeMillis();
        // A new route is requested when no step on the player's floor lies in the window, or the
        // nearest one is more than 6 tiles away, at most once per 3 s. At a distance of 3 to 6
        // tiles the index neither advances nor triggers a request.
        if ((pos < 0 || posDist > 6) && now - routeLastReq > 3000) requestRoute();
    }

    /** Trilha no mundo, a partir do progresso atual e enquanto estiver no andar visível. */
    public void renderWorld(SpriteBatch batch, Texture dot, int pz) {
        if (!routeActive || routeX == null || dot == null) return;
        // The alpha oscillates between 0.2 and 1.0 and is used for portal markers.
        float pulse = 0.6f + 0.4f * (float) Math.sin(System.currentTimeMillis() * 0.006);
        int wEnd = Math.min(routeX.length, routeIdx + 80);
        // The loop ends at the first step on another floor, so the trail beyond a floor change is
        // not drawn here even if it later returns to pz.
        for (int i = routeIdx; i < wEnd && routeZ[i] == pz; i++) {
            // Tiles are 24 units wide; adding 12 centres the dot on the tile.
            float dx = routeX[i] * 24f + 12f, dy = routeY[i] * 24f + 12f;
            if (routePortal[i] == 1) {
                batch.setColor(1f, 0.82f, 0.2f, pulse);
                batch.draw(dot, dx - 12f, dy - 12f, 24f, 24f);
            } else if ((i - routeIdx) % 2 == 0) {
                // Every second step gets a dot whose alpha fades with distance. Step 0 has 0.85,
                // step 44 about 0.43, and step 78 about 0.11.
                batch.setColor(0.25f, 0.85f, 1f, 0.85f * (1f - (i - routeIdx) / 90f));
                batch.draw(dot, dx - 4f, dy - 4f, 8f, 8f);
            }
        }
        batch.setColor(Color.WHITE);
    }

    /** Trilha reduzida no minimapa + destino, no andar correspondente. */
    public void renderMinimap(SpriteBatch batch, Texture dot, int pz, float size) {
        if (!routeActive || dot == null) return;
        // Clamps the scale to at least 1 so markers never shrink below their base size.
        float r = Math.max(1f, size);
        if (routeX != null) {
            // Unlike the world trail, this walks the whole remaining path and skips other floors
            // instead of stopping. Parity uses the absolute index, so dots stay on the same tiles
            // as the player advances.
            for (int i = routeIdx; i < routeX.length; i++) {
                if (routeZ[i] != pz) continue;
                float dx = routeX[i] * 24f, dy = routeY[i] * 24f;
                if (routePortal[i] == 1) {
                    batch.setColor(1f, 0.82f, 0.2f, 1f);
                    batch.draw(dot, dx + 12f - 14f * r, dy + 12f - 14f * r, 28f * r, 28f * r);
                } else if (i % 2 == 0) {
                    batch.setColor(0.25f, 0.85f, 1f, 0.95f);
                    batch.draw(dot, dx + 12f - 6f * r, dy + 12f - 6f * r, 12f * r, 12f * r);
                }
            }
        }
        if (pz == routeTZ) {
            batch.setColor(1f, 0.25f, 0.25f, 1f);
            // The target marker is placed from the tile corner without the +12 centring used for
            // the trail.
            batch.draw(dot, routeTX * 24f - 6f * r, routeTY * 24f - 6f * r,
                    36f * r, 36f * r);
        }
        batch.setColor(Color.WHITE);
    }

    // === HUD ===
    static final float GPS_X = 410, GPS_Y = 640, GPS_W = 460, GPS_H = 34, GPS_CLOSE = 26;

    private static final Color GPS_BORDER = new Color(0.25f, 0.85f, 1f, 0.9f);

    public void renderHud() {
        if (!routeActive) {
            // While inactive, the panel is replaced by the last message until routeMsgUntil
            // passes.
            if (routeMsg != null && System.currentTimeMillis() < routeMsgUntil)
                screen.uiTextC(routeMsg, 640, 657, 13, 600, MainGameScreen.UI_GOLD, 2f);
            return;
        }
        screen.uiFill(GPS_X, GPS_Y, GPS_W, GPS_H, 0, 0, 0, 0.7f);
        screen.drawOutlineBox(GPS_X, GPS_Y, GPS_W, GPS_H, 2f, GPS_BORDER);
        String line;
        if (routeX == null) {
            line = T.t("game3.gps_calc");
        } else {
            // The count of remaining steps includes the one at routeIdx.
            int rest = Math.max(0, routeX.length - routeIdx);
            // próxima ligação no caminho restante
            int pi = -1;
            for (int i = routeIdx; i < routeX.length; i++)
                if (routePortal[i] == 1) { pi = i; break; }
            String desc;
            if (pi < 0) {
                desc = T.t("game3.gps_straight");
            } else {
                // The floor reached through a portal is read from the step after it. If the portal
                // is the last step, its own floor is used, which leads to the plain portal text.
                int nextFloor = pi + 1 < routeZ.length ? routeZ[pi + 1] : routeZ[pi];
                String boat = routeLabel != null && pi < routeLabel.length ? routeLabel[pi] : null;
                if (boat != null) {
                    // Every distance shown is counted in path steps from routeIdx to the portal,
                    // not in tiles.
                    desc = T.f("game3.gps_boat", TravelPanel.label(boat), pi - routeIdx);
                } else if (nextFloor != routeZ[pi]) {
                    desc = T.f(nextFloor > routeZ[pi] ? "game3.gps_up"
                                    : "game3.gps_down", nextFloor, pi - routeIdx);
                } else {
                    desc = T.f("game3.gps_portal", pi - routeIdx);
                }
            }
            line = T.f("game3.gps_line", rest, desc);
        }
        screen.uiText(line, GPS_X + 12, GPS_Y + 23, 12, GPS_W - 54, Color.WHITE, 1f);
        // The close button's rectangle must match the one tested in handleClick.
        screen.uiTabButton(GPS_X + GPS_W - GPS_CLOSE - 4, GPS_Y + 4, GPS_CLOSE, GPS_CLOSE, "X", false, 11);
    }

    public boolean handleClick(Vector3 vMenu) {
        if (!routeActive) return false;
        // A click inside the close button stops the route and returns true, so the caller does not
        // handle the same click again.
        if (screen.inRect(vMenu, GPS_X + GPS_W - GPS_CLOSE - 4, GPS_Y + 4, GPS_CLOSE, GPS_CLOSE)) {
            stopRoute(T.t("game2.route_stopped"));
            return true;
        }
        return false;
    }
}
