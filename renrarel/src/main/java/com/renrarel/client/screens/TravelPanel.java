/*
 * Shows a travel window listing the ports a captain sails to, built from TravelDataPacket. show()
 * stores the packet. When the map GPS targets one of the listed towns, it moves that town to the
 * top, reordering destinations, prices and minLevels together so index i keeps describing the same
 * port. This changes the packet's own lists. render() draws up to eight rows and pulses the GPS
 * row. handleClick() sends a TravelActionPacket for the clicked row and closes the window.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

/** Janela de viagem entre portos. */
class TravelPanel {
	private final MainGameScreen s;

	/**
	 * Centred in 1280x720, so X = 360 and Y = 85.
	 */
	private static final float W = 560, H = 550, X = (1280 - W) / 2f, Y = (720 - H) / 2f;
	private static final float LIST_TOP = 551;
	private static final float ROW_H = 50;
	private static final float SAIL_W = 100, SAIL_H = 36, IN_X = X + 20, IN_W = W - 40;
	/**
	 * Destinations past the eighth are neither drawn nor clickable.
	 */
	private static final int MAX_ROWS = 8;
	private static final float CLOSE_W = 150, CLOSE_X = 565, CLOSE_Y = Y + 16, CLOSE_H = 38;

	private NetworkHelper.TravelDataPacket data;
	// Destino apontado pelo GPS do mapa (linha destacada no topo da lista); -1 = nenhum.
	private int gpsRow = -1;
	/**
	 * A single Color reused every frame for the pulsing outline and label.
	 */
	private final Color blink = new Color();

	TravelPanel(MainGameScreen s) {
		this.s = s;
	}

	boolean isOpen() {
		return data != null;
	}

	void close() {
		data = null;
		gpsRow = -1;
	}

	void show(NetworkHelper.TravelDataPacket d) {
		this.data = d;
		// Resets the highlight so a route from an earlier opening does not carry over.
		gpsRow = -1;
		// GPS: destaca no topo da lista o porto para o qual traçou a rota.
		java.lang.String gpsDest = s.gpsTravelTarget();
		if (gpsDest != null && d != null) {
			int gi = -1;
			for (int i = 0; i < d.destinations.size(); i++)
				if (sameTown(d.destinations.get(i), gpsDest)) {
					gi = i;
					break;
				}
			// For example, gi = 3 removes entry 3 and inserts it at 0, shifting entries 0 to 2
			// down by one. The price and level lists are moved only when they reach that index.
			if (gi > 0) {
				// Move o destino do GPS para o topo da lista (mantém os arrays alinhados).
				d.destinations.add(0, d.destinations.remove(gi));
				if (gi < d.prices.size())
					d.prices.add(0, d.prices.remove(gi));
				if (gi < d.minLevels.size())
					d.minLevels.add(0, d.minLevels.remove(gi));
				gpsRow = 0;
			} else if (gi == 0) {
				gpsRow = 0;
			}
		}
	}

	private static boolean sameTown(java.lang.String a, java.lang.String b) {
		// Compares labels while ignoring case and surrounding spaces, so "Port Town" matches
		// "port".
		return a != null && b != null
				&& label(a).trim().equalsIgnoreCase(label(b).trim());
	}

	/** Tira o sufixo " Town" do nome exibido. */
	static java.lang.String label(java.lang.String dest) {
		// " Town" is five characters, so "Port Town" becomes "Port". A null value passes through
		// unchanged.
		if (dest != null && dest.endsWith(" Town"))
			return dest.substring(0, dest.length() - 5);
		return dest;
	}

	void render() {
		if (data == null)
			return;
		s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
		s.uiPanel(X, Y, W, H);
		float y = s.uiPanelTitle(X, Y + H, W, data.npcName != null ? data.npcName.toUpperCase() : T.t("title.captain"));
		s.uiText(T.f("travel.header", data.gold, data.bank), IN_X, y - 4, 12, IN_W, MainGameScreen.UI_GOLD, 1f);

		int rows = Math.min(MAX_ROWS, data.destinations.size());
		if (rows == 0) {
			s.uiText(T.t("travel.no_routes"), IN_X, LIST_TOP - 10, 13, IN_W, MainGameScreen.UI_MUTED, 1f);
		}
		// Pulsação do destino do GPS no mapa (destaque piscante no topo da lista).
		float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() * 0.008);
		for (int i = 0; i < rows; i++) {
			float rowY = rowY(i);
			boolean gps = i == gpsRow;
			s.uiRowHover(IN_X, rowY + 2, IN_W, ROW_H - 4);
			s.uiFill(IN_X, rowY + 2, IN_W, ROW_H - 4, 0, 0, 0, 0.25f);
			if (gps) {
				s.uiFill(IN_X, rowY + 2, IN_W, ROW_H - 4, 1f, 0.82f, 0.20f, 0.10f + 0.22f * pulse);
				blink.set(1f, 0.82f, 0.20f, 0.45f + 0.55f * pulse);
				s.drawOutlineBox(IN_X, rowY + 2, IN_W, ROW_H - 4, 2, blink);
			}
			float rowTextY = rowY + ROW_H - 14;
			s.uiText(label(data.destinations.get(i)), IN_X + 12, rowTextY, 15, IN_W - 300, gps ? MainGameScreen.UI_GOLD : com.badlogic.gdx.graphics.Color.WHITE, 1f);
			if (gps)
				s.uiText(T.t("travel.gps"), IN_X + 12, rowY + 16, 10, IN_W - 300, blink, 1f);
			// A missing level counts as 0, which shows the plain price.
			int minLevel = i < data.minLevels.size() ? data.minLevels.get(i) : 0;
			long px = i < data.prices.size() ? data.prices.get(i) : 0;
			java.lang.String price = minLevel > 0
					? T.f("travel.price_level", px, minLevel)
					: T.f("misc.gold_n", px);
			s.uiText(price, IN_X + 250, rowTextY - 2, 12, 150, MainGameScreen.UI_GOLD, 1f);
			// On the GPS row, the sail button is highlighted during the upper half of each pulse.
			s.uiTabButton(IN_X + IN_W - SAIL_W - 6, rowY + 7, SAIL_W, SAIL_H, T.t("travel.sail"), gps && pulse > 0.5f, 13);
		}

		if (data.message != null) {
			s.uiText(data.message, IN_X, CLOSE_Y + 68, 12, IN_W, com.badlogic.gdx.graphics.Color.WHITE, 1f);
		}
		s.uiTabButton(CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, T.t("misc.close"), false, 14);
	}

	/**
	 * Returns the bottom edge of the row. For example, index 0 gives 551 - 50 = 501.
	 */
	private float rowY(int index) {
		return LIST_TOP - (index + 1) * ROW_H;
	}

	boolean handleClick(Vector3 mouse) {
		if (data == null)
			return false;
		if (!s.inRect(mouse, X, Y, W, H) || s.inRect(mouse, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
			close();
			return true;
		}
		// The offset (50 - 36) / 2 = 7 matches the rowY + 7 used in render(), so the hit area
		// lines up with the drawn button.
		for (int i = 0, rows = Math.min(MAX_ROWS, data.destinations.size()); i < rows; i++)
			if (s.inRect(mouse, IN_X + IN_W - SAIL_W - 6, rowY(i) + (ROW_H - SAIL_H) / 2f, SAIL_W, SAIL_H)) {
				NetworkHelper.TravelActionPacket p = new NetworkHelper.TravelActionPacket();
				p.npcId = data.npcId;
				// Sends the raw destination name, not the trimmed label.
				p.destination = data.destinations.get(i);
				s.sendToServer(p);
				close();
				return true;
			}
		// Clicks elsewhere inside the panel are consumed.
		return true;
	}
}
