/*
 * Shows a shop window for blessings 1 to 8, built from the server's TempleDataPacket. show()
 * stores the packet and formats every label once. render() redraws the window each frame from
 * those cached strings, and rebuilds them when the translator revision changes. handleClick()
 * turns clicks into TempleActionPacket actions through send(). The panel counts as open exactly
 * while a packet is held, and close() drops it.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.BlessingData;

import java.util.Locale;

/**
 * Templo: painel estilo loja com as 8 bênçãos. Cada uma tem botão de compra
 * independente + opção "todas de uma vez".
 */
class TemplePanel {
	private final MainGameScreen s;

	/**
	 * The 760x560 panel is centred in the 1280x720 UI space, so X = 260 and Y = 80.
	 */
	private static final float W = 760, H = 560, X = (1280 - W) / 2f, Y = (720 - H) / 2f;
	/**
	 * Two columns of COL_W with COL_GAP between them. LIST_TOP is the top edge of the grid, and
	 * rows step down by ROW_H.
	 */
	private static final float COL_W = 354, COL_GAP = 12, ROW_H = 78, LIST_TOP = 560;
	private static final float BUY_W = 88, BUY_H = 34, IN_X = X + 20, IN_W = W - 40;
	private static final float CLOSE_W = 150, CLOSE_X = X + W - CLOSE_W - 20, BTN_H = 40, BTN_Y = Y + 20;
	private static final float ALL_W = 300, ALL_X = IN_X, HEAL_W = 150, HEAL_X = 596;

	private NetworkHelper.TempleDataPacket data;
	private java.lang.String message;
	/**
	 * Wall-clock deadline, in milliseconds, for drawing the message.
	 */
	private long messageUntil;
	private int selected; // bênção selecionada para a faixa de detalhes

	// Textos formatados uma vez por pacote/revisão do tradutor.
	private java.lang.String title = "", header = "", allLabel = "";
	/**
	 * -1 means the texts have never been built, so render() always sees a mismatch.
	 */
	private int builtRev = -1;
	/**
	 * Sized 9 so that blessing ids 1 to 8 index these arrays directly; slot 0 stays unused.
	 */
	private final java.lang.String[] status = new java.lang.String[9];
	private final java.lang.String[] priceText = new java.lang.String[9];
	private final java.lang.String[] infoHead = new java.lang.String[9];

	TemplePanel(MainGameScreen s) {
		this.s = s;
	}

	boolean isOpen() {
		return data != null;
	}

	void close() {
		data = null;
		// Clearing the selection makes the next open start on the hint text.
		selected = 0;
	}

	void show(NetworkHelper.TempleDataPacket d) {
		this.data = d;
		buildTexts();
		// A packet without a message keeps the previous message until its own deadline.
		if (d.message != null) {
			message = d.message;
			messageUntil = System.currentTimeMillis() + 6000;
		}
	}

	private static java.lang.String money(long v) {
		// Groups thousands with dots, for example 1234567 becomes "1,234,567" and then
		// "1.234.567".
		return java.lang.String.format(Locale.US, "%,d", v).replace(',', '.');
	}

	private int count(int id) {
		// Ids past the end of the list count as not blessed.
		return id < data.blessings.size() ? data.blessings.get(id) : 0;
	}

	private long price(int id) {
		return id < data.prices.size() ? data.prices.get(id) : 0;
	}

	private boolean sellsHere(int id) {
		// A null or empty sell list means every blessing is sold here.
		return data.sells == null || data.sells.isEmpty() || data.sells.contains(id);
	}

	private java.lang.String soldAt(int id) {
		return data.soldAt != null && id < data.soldAt.size() ? data.soldAt.get(id) : "";
	}

	private boolean multi() {
		// With exactly one blessing on sale, render() replaces the buy-all button with a text and
		// the click handler ignores it.
		return data.sells == null || data.sells.isEmpty() || data.sells.size() > 1;
	}

	private void buildTexts() {
		builtRev = T.revision();
		title = data.npcName != null ? data.npcName.toUpperCase() : T.t("temple.title");
		header = T.f("temple.header", money(data.gold), money(data.bank), data.reductionPercent);
		allLabel = data.allPrice > 0
				? T.f("temple.buy_all", money(data.allPrice))
				: T.t("temple.all_blessed");
		for (int id = 1; id <= 8; id++) {
			int c = count(id);
			boolean vip = BlessingData.vipOnly(id) && !data.vip;
			boolean here = sellsHere(id);
			java.lang.String st = c > 0
					? (c > 1 ? T.f("temple.blessed_n", c) : T.t("temple.blessed"))
					: T.t(vip ? "temple.vip_only" : "temple.not_blessed");
			if (c == 0 && !here)
				st = soldAt(id).isEmpty()
						? T.t("temple.not_sold")
						: T.f("temple.sold_in", soldAt(id));
			status[id] = st;
			priceText[id] = T.f("misc.gold_n", money(price(id)));
			java.lang.String head = blessName(id) + (BlessingData.vipOnly(id) ? "  (VIP)" : "");
			infoHead[id] = here ? T.f("temple.info_here", head, money(price(id)))
					: (soldAt(id).isEmpty() ? head : T.f("temple.info_sold_by", head, soldAt(id)));
		}
	}

	private float cellX(int id) {
		// Odd ids go in the left column and even ids in the right. For example, id 4 gives 280 +
		// 1*366 = 646.
		return IN_X + ((id - 1) % 2) * (COL_W + COL_GAP);
	}

	private float cellY(int id) {
		// Returns the bottom edge of the cell. For example, id 4 is in row 1, so 560 - 2*78 = 404.
		return LIST_TOP - (((id - 1) / 2) + 1) * ROW_H;
	}

	void render() {
		if (data == null)
			return;
		// Rebuilds the texts so that a language switch takes effect while the panel is open.
		if (builtRev != T.revision())
			buildTexts();
		s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
		s.uiPanel(X, Y, W, H);
		float ty = s.uiPanelTitle(X, Y + H, W, title);
		s.uiText(header, IN_X, ty - 4, 12, IN_W, MainGameScreen.UI_GOLD, 1f);

		Vector3 m = s.uiMouse();
		int hover = 0;
		for (int id = 1; id <= 8; id++) {
			float cx = cellX(id), cy = cellY(id);
			int count = count(id);
			if (s.inRect(m, cx, cy + 3, COL_W, ROW_H - 6))
				hover = id;
			if (id == hover || id == selected)
				s.uiFill(cx, cy + 3, COL_W, ROW_H - 6, 1f, 1f, 1f, id == selected ? 0.08f : 0.05f);
			boolean vip = BlessingData.vipOnly(id) && !data.vip;
			boolean here = sellsHere(id);
			s.uiFill(cx, cy + 3, COL_W, ROW_H - 6, 0f, 0f, 0f, 0.3f);
			if (count > 0)
				s.uiFill(cx, cy + 3, 3, ROW_H - 6, 1f, 0.84f, 0.3f, 1f);

			TextureRegion ico = s.game().getItemTexture(UiText.blessIcon(id));
			if (ico != null) {
				if (count == 0)
					s.game().batch.setColor(1f, 1f, 1f, 0.45f);
				s.uiDraw(ico, cx + 10, cy + ROW_H / 2f - 24, 48, 48);
				// Resets the batch tint so the dimming does not leak into later draws.
				s.game().batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
			}
			float tx = cx + 68, tw = COL_W - 68 - BUY_W - 14;
			float ay = cy + ROW_H;
			s.uiText(blessName(id), tx, ay - 12, 13, tw, com.badlogic.gdx.graphics.Color.WHITE, 1f);
			Color stCol = count > 0 ? MainGameScreen.UI_GREEN
					: (vip ? MainGameScreen.UI_RED : MainGameScreen.UI_MUTED);
			s.uiText(status[id], tx, ay - 34, 11, tw, stCol, 1f);
			if (here)
				s.uiText(priceText[id], tx, ay - 52, 11, tw, MainGameScreen.UI_GOLD, 1f);

			if (here) {
				// Dims the button for blessings already owned or locked to VIP.
				if (count != 0 || vip)
					s.game().batch.setColor(1f, 1f, 1f, 0.45f);
				float bx = cx + COL_W - BUY_W - 8;
				s.uiTabButton(bx, cy + ROW_H / 2f - BUY_H / 2f, BUY_W, BUY_H,
						T.t(count > 0 ? "temple.owned" : "misc.buy"), false, 12);
				s.game().batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
			}
		}

		// The detail strip shows the hovered blessing, then the selected one, and falls back to
		// the hint and rules.
		int show = hover > 0 ? hover : selected;
		float iy = Y + 86;
		s.uiFill(IN_X, iy, IN_W, ROW_H, 0f, 0f, 0f, 0.3f);
		if (show > 0) {
			s.uiText(infoHead[show], IN_X + 10, iy + ROW_H - 8, 13, IN_W - 20, MainGameScreen.UI_GOLD, 1f);
			s.uiTextWrapped(T.or("sh.bless." + show + ".desc", BlessingData.DESCRIPTIONS[show]),
					IN_X + 10, iy + ROW_H - 28, 11, IN_W - 20, com.badlogic.gdx.graphics.Color.WHITE, 15, 3);
		} else {
			s.uiText(T.t("temple.hint"), IN_X + 10, iy + ROW_H - 8, 13, IN_W - 20,
					MainGameScreen.UI_GOLD, 1f);
			s.uiTextWrapped(T.t("sh.bless.rules"), IN_X + 10, iy + ROW_H - 28, 11, IN_W - 20,
					MainGameScreen.UI_MUTED, 15, 3);
		}

		if (message != null && System.currentTimeMillis() < messageUntil)
			s.uiText(message, IN_X, BTN_Y + BTN_H + 16, 13, IN_W, com.badlogic.gdx.graphics.Color.WHITE, 1f);
		if (multi()) {
			if (data.allPrice <= 0)
				s.game().batch.setColor(1f, 1f, 1f, 0.45f);
			s.uiTabButton(ALL_X, BTN_Y, ALL_W, BTN_H, allLabel, false, 14);
			s.game().batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
		} else {
			s.uiText(T.t("temple.one_each"), ALL_X, BTN_Y + BTN_H - 8, 11, ALL_W,
					MainGameScreen.UI_MUTED, 1f);
		}
		s.uiTabButton(HEAL_X, BTN_Y, HEAL_W, BTN_H, T.t("temple.heal"), false, 14);
		s.uiTabButton(CLOSE_X, BTN_Y, CLOSE_W, BTN_H, T.t("misc.close"), false, 14);
	}

	boolean handleClick(Vector3 m) {
		if (data == null)
			return false;
		// A click outside the panel, or on Close, closes it and is consumed.
		if (!s.inRect(m, X, Y, W, H) || s.inRect(m, CLOSE_X, BTN_Y, CLOSE_W, BTN_H)) {
			close();
			return true;
		}
		// A click on the buy-all area is consumed even when the button is disabled.
		if (s.inRect(m, ALL_X, BTN_Y, ALL_W, BTN_H)) {
			if (multi() && data.allPrice > 0)
				send(2, 0);
			return true;
		}
		if (s.inRect(m, HEAL_X, BTN_Y, HEAL_W, BTN_H)) {
			send(3, 0);
			return true;
		}
		// The buy button lies inside its cell, so it must be tested before the cell body, or
		// buying would only toggle the selection.
		for (int id = 1; id <= 8; id++) {
			float cx = cellX(id), cy = cellY(id);
			if (s.inRect(m, cx + COL_W - BUY_W - 8, cy + ROW_H / 2f - BUY_H / 2f, BUY_W, BUY_H)) {
				if (count(id) == 0 && sellsHere(id)) send(1, id);
				return true;
			}
			if (s.inRect(m, cx, cy + 3, COL_W, ROW_H - 6)) {
				// Clicking the selected cell again clears the selection.
				selected = selected == id ? 0 : id;
				return true;
			}
		}
		// Any other click inside the panel is consumed so it never reaches the widgets behind.
		return true;
	}

	private void send(int action, int blessingId) {
		// Action codes: 1 buys one blessing, 2 buys all, 3 heals. data must be non-null here.
		NetworkHelper.TempleActionPacket p = new NetworkHelper.TempleActionPacket();
		p.npcId = data.npcId;
		p.action = action;
		p.blessingId = blessingId;
		s.sendToServer(p);
	}

	private static java.lang.String blessName(int id) {
		// Uses the translated name, with BlessingData.NAMES as the fallback.
		return T.or("sh.bless." + id + ".name", BlessingData.NAMES[id]);
	}
}
