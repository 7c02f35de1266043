/*
 * Draws a modal guild window over the game screen and turns its clicks and keys into guild action
 * packets sent through the owning screen. Server state comes in through onPacket, which replaces
 * the current state and rebuilds the war-enemy set. The render methods then draw from that state
 * and the selected tab. Each click handler repeats the coordinates of its matching render method,
 * so the two must be changed together. A focus index picks which text buffer keyTyped and keyDown
 * edit. Emblem textures are built lazily, cached, and must be released with dispose. Demo mode
 * swaps in invented state and holds the real one aside until close.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Guild window: a creation form (with pending invites) for players without a
 * guild; overview, members, bank and wars tabs for members. Also owns the guild
 * emblem textures (picker, previews and world emblems) and the red outline drawn
 * behind world emblems of guilds at war with mine.
 * <p>Server messages arrive through {@link #onSystemMessage(String)}. Text
 * fields use a focus index and capture the keyboard while focused.
 */
class GuildPanel {

	/**
	 * Panel rectangle in UI units; TOP is 60 + 600 = 660, and every row position below is measured
	 * down from it.
	 */
	private static final float X = 190, Y = 60, W = 900, H = 600, TOP = Y + H;
	/**
	 * TAB_Y is 660 - 50 = 610. Tab i starts at X + 280 + i * 136, so the fourth tab spans 878 to
	 * 1006, inside the panel's right edge at 1090.
	 */
	private static final float TAB_Y = TOP - 50, TAB_W = 128, TAB_H = 32;
	private static final float TAB_GAP = 8;
	private static final float CLOSE_S = 32;
	private static final float MOTD_Y = 300;
	/** Tabs shown to guild members. */
	private static final String[] TABS = {"guild.tab.overview", "guild.tab.members", "guild.tab.bank", "guild.tab.wars"};
	/**
	 * Number of member rows visible at once; scrolling is clamped to members.size() - ROWS.
	 */
	private static final int ROWS = 11;
	private static final float ROW_H = 34;

	/**
	 * Palette aliases taken from the game screen so the panel matches the other UI.
	 */
	private static final Color GOLD = MainGameScreen.UI_GOLD;
	private static final Color MUTED = MainGameScreen.UI_MUTED;
	private static final Color GREEN = MainGameScreen.UI_GREEN;
	private static final Color RED = MainGameScreen.UI_RED;

	/** Emblem palette (index → hex). */
	static final String[] COLORS = {"c8323a", "3a6fd8", "3fa34d", "8a4fc8", "e0a82a", "4a4a55"};
	/**
	 * Localization keys parallel to COLORS by index; a color index chooses both the swatch and its
	 * label.
	 */
	static final String[] COLOR_KEYS = {"guild.color.red", "guild.color.blue", "guild.color.green", "guild.color.purple", "guild.color.gold", "guild.color.black"};
	/** Emblem symbols as 6×6 masks ('.' empty, '#' filled). */
	static final String[] SYMBOL_KEYS = {"guild.symbol.swords", "guild.symbol.star", "guild.symbol.crown", "guild.symbol.flame", "guild.symbol.moon"};
	/**
	 * Same order as SYMBOL_KEYS. The row count (5) is the stride of the emblem texture cache
	 * index.
	 */
	private static final String[][] SYMBOLS = {
			{"#....#", ".#..#.", "..##..", "..##..", ".#..#.", "#....#"},
			{"..##..", "..##..", "######", ".####.", ".#..#.", "#....#"},
			{"#.##.#", "#.##.#", "######", ".####.", ".####.", "......"},
			{"..#...", "..##..", ".###..", ".####.", "######", ".####."},
			{"..###.", ".##...", "##....", "##....", ".##...", "..###."}
	};

	/** Message-of-the-day durations (hours). */
	private static final int[] MOTD_HOURS = {1, 6, 24, 72, 168};
	/**
	 * Labels parallel to MOTD_HOURS, so 72 hours shows as "3d" and 168 as "7d".
	 */
	private static final String[] MOTD_LABELS = {"1h", "6h", "24h", "3d", "7d"};

	/** Tag colors, shared with the overhead name renderer. */
	private static final Color[] TAG_COLORS = EntityOverheadRenderer.TAG_COLORS;
	/** Color of a bonus explanation line once unlocked. */
	private static final Color HOW_ON = Color.valueOf("cfd6e4ff");

	/**
	 * Owning screen: supplies every draw primitive, hit test, character info and the network send.
	 */
	private final MainGameScreen s;

	/**
	 * When false, render, handleClick and keyDown all do nothing.
	 */
	private boolean open;
	/**
	 * Null until the first state packet. While null, render shows the loading text and clicks are
	 * swallowed.
	 */
	private NetworkHelper.GuildStatePacket st;
	private int tab;            // 0 overview 1 members 2 bank 3 wars
	/**
	 * Index of the first member row shown on the members tab.
	 */
	private int scroll;
	/** Two-click confirmation (leave/disband): armed label + when. */
	private String confirm;
	/**
	 * Time the confirmation was armed; render drops it once 4000 ms have passed.
	 */
	private long confirmAt;
	/** 0 none, 1 name(create), 2 invite name, 3 motd, 4 bank amount, 5 war enemy,
	 *  6 war stake, 7 tag(create), 8 tag(overview). */
	private int focus;
	/** Last server message shown at the bottom of the panel. */
	private String message;
	/**
	 * Chooses gold (true) or red (false) for the message line.
	 */
	private boolean messageOk;
	private final StringBuilder fName = new StringBuilder();
	private final StringBuilder fInvite = new StringBuilder();
	private final StringBuilder fMotd = new StringBuilder();
	private final StringBuilder fAmount = new StringBuilder();
	private final StringBuilder fEnemy = new StringBuilder();
	// defaults to "0" (war without stake); the first digit typed replaces it
	private final StringBuilder fStake = new StringBuilder("0");
	/** Tag of the creation form (uppercase A–Z only). */
	private final StringBuilder fTag = new StringBuilder();
	/** Tag editor for the leader (separate from the creation form). */
	private final StringBuilder fExTag = new StringBuilder();
	/** Demo mode: invented guild data replaces the server state so every view
	 *  can be reviewed; the real state is kept in {@link #realSt}. */
	private boolean demo;
	/**
	 * Holds the server state while demo mode is on; packets that arrive during demo replace it.
	 */
	private NetworkHelper.GuildStatePacket realSt;
	/** Chosen message-of-the-day duration (hours). */
	private int motdHours = 24;
	/**
	 * Indices into COLORS and SYMBOLS for the creation form; both start at 0.
	 */
	private int pickColor, pickSymbol;
	/** Emblem texture cache ({@code colors × symbols}), built lazily. */
	private final Texture[] emblemTex = new Texture[COLORS.length * SYMBOLS.length];
	/** Guild ids currently at war with mine (from the last state packet). */
	private final Set<Integer> warEnemies = new HashSet<>();
	/** Reused result of {@link #myEmblem()} to avoid allocating per call. */
	private final int[] myEmblemBuf = new int[3];
	/**
	 * 1×1 white texture, created on first use and tinted to draw the war outline.
	 */
	private Texture white;

	GuildPanel(MainGameScreen screen) {
		s = screen;
	}

	boolean isOpen() {return open;}

	/**
	 * The previous state stays on screen until the reply to the op-1 request replaces it.
	 */
	void open() {
		open = true;
		scroll = 0;
		message = null;
		focus = 0;
		send(1, null, 0, null);
	}

	/**
	 * Leaving demo restores the latest real state received while the demo was shown, then requests
	 * a fresh copy.
	 */
	void close() {
		open = false;
		focus = 0;
		if (demo) {
			demo = false;
			st = realSt;
			realSt = null;
			// Empty editors are refilled from the next state packet.
			fMotd.setLength(0);
			fExTag.setLength(0);
			send(1, null, 0, null);
		}
	}

	/**
	 * Demo mode: fills the panel with client-invented data so each view can be
	 * reviewed without being in a guild. {@code mode}: create / overview-notag /
	 * members / bank-recruit / bank... / wars (anything else shows the overview).
	 * The real server state is restored on close.
	 */
	void openDemo(String mode) {
		if (!demo) realSt = st; // save the real state only on the first entry
		demo = true;
		open = true;
		scroll = 0;
		focus = 0;
		confirm = null;
		message = "Mensagem de exemplo do servidor na aba Guild.";
		messageOk = true;

		// Only the creation rules line reads createCost and createMinLevel.
		NetworkHelper.GuildStatePacket g = new NetworkHelper.GuildStatePacket();
		g.createCost = 500_000L;
		g.createMinLevel = 50;

		if (mode.equals("create")) {
			// Creation view (no guild) + the invites list.
			g.myRank = -1;
			fName.setLength(0);
			fName.append("Ordem do Dragao");
			fTag.setLength(0);
			fTag.append("ODD");
			for (int i = 0; i < 3; i++) {
				NetworkHelper.GuildInviteInfo iv = new NetworkHelper.GuildInviteInfo();
				iv.guildId = 10 + i;
				iv.name = new String[]{"Lobos da Neve", "Casa Real", "Sombra Eterna"}[i];
				iv.color = i;
				iv.symbol = i + 1;
				iv.by = "Lider" + i;
				g.invites.add(iv);
			}
			st = g;
			return;
		}

		g.guildId = 1;
		g.name = "Ordem do Dragao";
		g.color = 0;
		g.symbol = 0;
		g.level = 2;
		g.points = 12345;
		g.nextPoints = 20000;
		g.maxMembers = 40;
		g.motd = "Hunt hoje 21h no Dragon Lair, tragam supplies!";
		g.motdExpiresAt = System.currentTimeMillis() + 20 * 3_600_000L; // 20h left
		g.tag = mode.equals("overview-notag") ? "" : "ODD";
		fExTag.setLength(0);
		fExTag.append(g.tag);
		g.myRank = mode.equals("bank-recruit") ? 3 : 0; // recruit view
		g.bank = g.myRank == 3 ? -1 : 3_456_789L;       // recruit: hidden
		// Withdraw allowance mirrors the bank, so it is also -1 for the recruit view; renderBank
		// returns early in that case.
		g.withdrawLeft = g.bank;
		String[] names = {"Lider Supremo", "Vice Um", "Vice Dois", "Membro Forte", "Membro Arqueiro",
				"Membro Mago", "Recruta Novo", "Recruta Dois", "Membro Sete", "Membro Oito",
				"Membro Nove", "Membro Dez", "Membro Onze"};
		for (int i = 0; i < names.length; i++) {
			NetworkHelper.GuildMemberInfo m = new NetworkHelper.GuildMemberInfo();
			m.name = names[i];
			// Index 0 is leader, 1–2 vice, 6–7 recruit, and the rest are members. This gives each
			// memberButtons case a row to test.
			m.rank = i == 0 ? 0 : i < 3 ? 1 : (i >= 6 && i < 8) ? 3 : 2;
			m.level = 300 - i * 17;
			m.vocationId = (i % 5) + 1;
			m.online = (i % 3) != 2;
			g.members.add(m);
		}
		long now = System.currentTimeMillis();
		String[] kinds = {"DEPOSIT", "WITHDRAW", "WAR_STAKE", "WAR_PRIZE", "WAR_REFUND", "DEPOSIT"};
		for (int i = 0; i < kinds.length; i++) {
			NetworkHelper.GuildBankEntry b = new NetworkHelper.GuildBankEntry();
			// Entries are dated oldest first: i = 0 is six hours ago and i = 5 is one hour ago.
			// renderBank walks the list from the end, so the newest is shown on top.
			b.at = now - (kinds.length - i) * 3_600_000L;
			b.who = i % 2 == 0 ? "Membro Forte" : "Lider Supremo";
			b.kind = kinds[i];
			b.amount = kinds[i].equals("WITHDRAW") || kinds[i].equals("WAR_STAKE") ? -250_000L : 500_000L;
			g.bankLog.add(b);
		}
		for (int i = 0; i < 3; i++) {
			NetworkHelper.GuildWarInfo w = new NetworkHelper.GuildWarInfo();
			w.id = i + 1;
			w.enemyId = 20 + i;
			w.enemyName = new String[]{"Casa Real", "Lobos da Neve", "Sombra Eterna"}[i];
			w.enemyColor = i + 1;
			w.enemySymbol = i + 2;
			w.stake = i == 1 ? 0 : 1_000_000L;
			// Only the first war is active. The other two are pending, and the second of them is
			// incoming, so both accept/decline and cancel buttons appear.
			w.status = i == 0 ? 1 : 0;
			w.incoming = i == 1;
			w.myKills = 12;
			w.enemyKills = 9;
			// 3 days + 5 hours ahead. renderWars shows it as left / 86 400 000 = 3 days and (left
			// / 3 600 000) % 24 = 5 hours.
			w.endsAt = now + (3 * 86_400_000L + 5 * 3_600_000L);
			g.wars.add(w);
		}
		g.warEnemies.add(20); // at war with Casa Real
		st = g;
		fMotd.setLength(0);
		fMotd.append(g.motd); // MOTD editor shows the demo text
		// Any mode starting with "bank" opens the bank tab, "bank-recruit" included.
		tab = mode.equals("members") ? 1 : mode.startsWith("bank") ? 2 : mode.equals("wars") ? 3 : 0;
	}

	void toggle() {
		if (open) close();
		else open();
	}

	boolean capturing() {
		// While true, the panel is editing a text field and takes the typed keys.
		return open && focus != 0;
	}

	/** A guild state packet arrived. */
	boolean onPacket(Object o) {
		// Returns false for any other packet type, and true once a guild state packet has been
		// taken.
		if (!(o instanceof NetworkHelper.GuildStatePacket)) return false;
		NetworkHelper.GuildStatePacket p = (NetworkHelper.GuildStatePacket) o;
		if (demo) { realSt = p; return true; } // hold the real state; keep demo on screen
		// Membership is read before st is replaced, so a join (false → true) can be detected
		// below.
		boolean wasIn = inGuild();
		st = p;
		// The set is rebuilt on every packet; a null list leaves it empty, which clears all war
		// outlines.
		warEnemies.clear();
		if (p.warEnemies != null) warEnemies.addAll(p.warEnemies);
		// refresh the MOTD draft on joining (or when empty), never while typing in it
		if (inGuild() && (!wasIn || fMotd.length() == 0) && focus != 3) {
			fMotd.setLength(0);
			if (p.motd != null) fMotd.append(p.motd);
		}
		// same for the leader's tag editor
		if (inGuild() && (!wasIn || fExTag.length() == 0) && focus != 8) {
			fExTag.setLength(0);
			if (p.tag != null) fExTag.append(p.tag);
		}
		// Resetting the tab means a later join opens on the overview.
		if (!inGuild()) tab = 0;
		return true;
	}

	/** Server messages land here while the panel is open. */
	void onSystemMessage(String m) {
		// Messages are dropped while the panel is closed, and null is ignored.
		if (open && m != null) {
			message = m;
			messageOk = true;
		}
	}

	/**
	 * A positive guild id is the only test for membership used in this class.
	 */
	private boolean inGuild() {return st != null && st.guildId > 0;}

	String myTag() {return inGuild() && st.tag != null ? st.tag : "";}

	/** My guild emblem {@code [guildId, color, symbol]} or null without a guild.
	 *  Returns a reused buffer. */
	int[] myEmblem() {
		// The returned array is overwritten by the next call, so callers must copy values they
		// need to keep.
		if (!inGuild()) return null;
		myEmblemBuf[0] = st.guildId;
		myEmblemBuf[1] = st.color;
		myEmblemBuf[2] = st.symbol;
		return myEmblemBuf;
	}

	int myRank() {return inGuild() ? st.myRank : -1;}

	/**
	 * Ids of 0 or below mean "no guild" and are never treated as at war.
	 */
	boolean atWarWith(int guildId) {return guildId > 0 && warEnemies.contains(guildId);}

	/** Leader or vice may invite. */
	boolean canInvite() {
		// Lower rank numbers are higher ranks: 0 leader, 1 vice, so ≤ 1 admits both.
		return inGuild() && st.myRank <= 1;
	}

	void invite(String recipient) {send(3, recipient, 0, null);}

	/**
	 * Builds one action packet per call. The meaning of target, value and text depends on op. In
	 * this class: 1 on open, 3 invite, 4/5 accept or decline an invite, 6 leave, 7 kick, 8
	 * promote, 9 demote, 10 save MOTD, 11 deposit, 12 withdraw, 13 declare war, 14 accept war, 15
	 * decline or cancel war, 16 disband, 17 save tag.
	 */
	private void send(int op, String target, long value, String text) {
		NetworkHelper.GuildActionPacket a = new NetworkHelper.GuildActionPacket();
		a.action = op;
		a.target = target;
		a.value = value;
		a.text = text;
		s.sendToServer(a);
	}

	// ── emblem assets ──────────────────────────────────────────────────────

	/** Cached texture of the {@code color × symbol} pair (indices clamped). */
	Texture emblem(int color, int symbol) {
		// Out-of-range indices are clamped rather than rejected. Example: color 9 → 5 and symbol
		// -2 → 0. The cache index is color * 5 + symbol, so color 2 with symbol 3 uses slot 13 of
		// 30.
		color = Math.max(0, Math.min(COLORS.length - 1, color));
		symbol = Math.max(0, Math.min(SYMBOLS.length - 1, symbol));
		int i = color * SYMBOLS.length + symbol;
		if (emblemTex[i] != null) return emblemTex[i];
		// The pixmap only feeds the texture upload and is disposed right after the Texture is
		// created from it.
		Pixmap pm = EmblemArt.pixmap(COLORS[color], SYMBOLS[symbol]);
		// Mipmaps only on desktop or with GL3 available.
		boolean mips = Gdx.app.getType() == Application.ApplicationType.Desktop
				|| Gdx.graphics.isGL30Available();
		Texture t = new Texture(pm, mips);
		// The minifying filter uses mipmaps when they were generated. The magnifying filter stays
		// Nearest, so enlarged emblems keep hard pixel edges.
		t.setFilter(mips ? Texture.TextureFilter.MipMapLinearLinear : Texture.TextureFilter.Linear,
				Texture.TextureFilter.Nearest);
		pm.dispose();
		return emblemTex[i] = t;
	}

	private Texture white() {
		if (white == null) {
			Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pm.setColor(Color.WHITE);
			pm.fill();
			// The pixmap can be disposed once the texture is built from it; the texture is kept
			// until dispose().
			white = new Texture(pm);
			pm.dispose();
		}
		return white;
	}

	/**
	 * Draws the emblem at world {@code (wx, wy)} in the current batch; if
	 * {@code guildId} is at war with mine, a red square is drawn behind it.
	 */
	void drawWorldEmblem(SpriteBatch batch, int guildId, int color, int symbol,
			float wx, float wy, float size) {
		// Entities without a guild get no emblem at all.
		if (guildId <= 0) return;
		if (atWarWith(guildId)) {
			// The batch color also tints the emblem drawn next, so the original color is saved and
			// restored after the red square.
			Color bc = batch.getColor();
			float r = bc.r, g = bc.g, b = bc.b, a = bc.a;
			batch.setColor(0.95f, 0.15f, 0.12f, a);
			// The square reaches 0.75 units past each side, which is why the size grows by 1.5.
			batch.draw(white(), wx - 0.75f, wy - 0.75f, size + 1.5f, size + 1.5f);
			batch.setColor(r, g, b, a);
		}
		batch.draw(emblem(color, symbol), wx, wy, size, size);
	}

	/** Same, using a mob's guild fields. */
	void drawWorldEmblem(SpriteBatch batch, MobInfo m, float wx, float wy, float size) {
		// A null mob draws nothing.
		if (m != null) drawWorldEmblem(batch, m.guildId, m.guildColor, m.guildSymbol, wx, wy, size);
	}

	void dispose() {
		// Slots are nulled after disposal, so a later emblem() or white() call would build fresh
		// textures.
		for (int i = 0; i < emblemTex.length; i++)
			if (emblemTex[i] != null) {
				emblemTex[i].dispose();
				emblemTex[i] = null;
			}
		if (white != null) {
			white.dispose();
			white = null;
		}
	}

	// ── render ─────────────────────────────────────────────────────────────

	void render() {
		if (!open) return;
		// An armed leave/disband confirmation lapses after 4 seconds, and the next click arms it
		// again.
		if (confirm != null && System.currentTimeMillis() - confirmAt > 4000) confirm = null;
		// Dims the full 1280×720 screen behind the modal panel.
		s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.55f);
		s.uiPanel(X, Y, W, H);
		s.uiTabButton(X + W - 48, TAB_Y, CLOSE_S, CLOSE_S, "X", false, 13);
		if (st == null) {
			s.uiTextC(T.t("guild.loading"), 640, 360, 14, 300, MUTED, 1);
			return;
		}
		if (!inGuild()) {
			s.uiText(T.t("guild.title"), X + 24, TOP - 18, 16, 300, GOLD, 1);
			renderCreate();
			if (message != null)
				s.uiText(message, X + 24, Y + 30, 12, W - 48, messageOk ? GOLD : RED, 1);
			return;
		}
		// header: emblem + name
		s.game().batch.draw(emblem(st.color, st.symbol), X + 22, TAB_Y + 4, 28, 28);
		s.uiText(st.name, X + 58, TOP - 18, 16, 210, GOLD, 1);
		for (int i = 0; i < TABS.length; i++)
			s.uiTabButton(X + 280 + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H,
					T.t(TABS[i]), i == tab, 13);
		// Any tab value other than 0–2 renders the wars tab.
		switch (tab) {
		case 0: renderOverview(); break;
		case 1: renderMembers(); break;
		case 2: renderBank(); break;
		default: renderWars();
		}
		if (message != null)
			s.uiText(message, X + 24, Y + 30, 12, W - 48, messageOk ? GOLD : RED, 1);
	}

	/**
	 * The label sits 50 units above the 34-unit box. The caret blinks by showing for the first 500
	 * ms of each second.
	 */
	private void field(String label, String value, float x, float y, float w, boolean focused) {
		if (label != null) s.uiText(label, x, y + 50, 11, w, MUTED, 1);
		s.uiFill(x, y, w, 34, 0.03f, 0.035f, 0.05f, 0.95f);
		s.drawOutlineBox(x, y, w, 34, 1, focused ? GOLD : MUTED);
		boolean caret = focused && System.currentTimeMillis() % 1000 < 500;
		s.uiText(value + (caret ? "|" : ""), x + 8, y + 24, 13, w - 16, Color.WHITE, 1);
	}

	private static String rankName(int r) {
		// Ranks 0–2 have their own key; anything else, 3 or negative, is labelled recruit.
		return T.t(r == 0 ? "guild.rank.leader"
				: r == 1 ? "guild.rank.vice" : r == 2 ? "guild.rank.member" : "guild.rank.recruit");
	}

	private static String vocName(int v) {
		switch (v) {
		case 1: return "Sorcerer";
		case 2: return "Druid";
		case 3: return "Paladin";
		case 4: return "Knight";
		case 5: return "Monk";
		default: return "-";
		}
	}

	/**
	 * Number formatting is shared with the analyzer panel.
	 */
	private static String money(long v) {return AnalyzerPanel.num(v);}

	// ── create flow ────────────────────────────────────────────────────────

	/** Layout of the creation form: color swatches, symbol cells and the two
	 *  preview boxes (emblem and in-world name plate). */
	private static final float CRT_CELL = 50, CRT_GAP = 6, CRT_SWATCH = 40;
	/**
	 * Absolute Y positions for the color row and symbol row, and the shared Y of both preview
	 * boxes.
	 */
	private static final float CRT_COLORS_Y = 454, CRT_SYM_Y = 370;
	private static final float CRT_EM = 200, CRT_EM_Y = 370;
	private static final float CRT_GX = 630;
	private static final float CRT_MX = 844;

	private void renderCreate() {
		// y = 530. The create button sits at y - 214 = 316, and clickCreate uses the same numbers.
		float x = X + 24, y = TOP - 130;
		s.uiText(T.f("guild.create.rules", st.createMinLevel, money(st.createCost)),
				x, y + 86, 12, 800, MUTED, 1);
		field(T.t("guild.create.name"), fName.toString(), x, y, 250, focus == 1);
		field(T.t("guild.create.tag"), fTag.toString(), x + 262, y, 110, focus == 7);
		// keyTyped caps tags at 4 letters, so a valid tag has 2–4 uppercase letters.
		boolean tagOk = fTag.length() >= 2;
		s.uiText(T.t(tagOk ? "guild.tag.ok" : "guild.tag.min"), x + 262, y - 4, 10,
				170, tagOk ? GREEN : RED, 1);

		// emblem picker: color swatches + symbol row
		s.uiText(T.t("guild.create.color"), x, CRT_COLORS_Y + CRT_SWATCH + 14, 11, 200, MUTED, 1);
		for (int i = 0; i < COLORS.length; i++) {
			float cx = x + i * (CRT_SWATCH + CRT_GAP);
			// The hex palette entry gets an "ff" alpha appended before parsing.
			Color c = Color.valueOf(COLORS[i] + "ff");
			s.uiFill(cx, CRT_COLORS_Y, CRT_SWATCH, CRT_SWATCH, c.r, c.g, c.b, 1);
			s.drawOutlineBox(cx, CRT_COLORS_Y, CRT_SWATCH, CRT_SWATCH, i == pickColor ? 3 : 1,
					i == pickColor ? GOLD : MUTED);
		}
		s.uiText(T.t("guild.create.symbol"), x, CRT_SYM_Y + CRT_CELL + 14, 11, 200, MUTED, 1);
		for (int i = 0; i < SYMBOLS.length; i++) {
			float cx = x + i * (CRT_CELL + CRT_GAP);
			s.uiFill(cx, CRT_SYM_Y, CRT_CELL, CRT_CELL, 0, 0, 0, 0.35f);
			// Symbol cells preview each symbol in the currently picked color.
			s.game().batch.draw(emblem(pickColor, i), cx + 7, CRT_SYM_Y + 7, CRT_CELL - 14, CRT_CELL - 14);
			s.drawOutlineBox(cx, CRT_SYM_Y, CRT_CELL, CRT_CELL, i == pickSymbol ? 3 : 1,
					i == pickSymbol ? GOLD : MUTED);
		}

		// large emblem preview + guild name
		s.uiText(T.t("guild.create.preview"), CRT_GX, CRT_EM_Y + CRT_EM + 10, 11, CRT_EM, MUTED, 1);
		s.uiFill(CRT_GX, CRT_EM_Y, CRT_EM, CRT_EM, 0, 0, 0, 0.3f);
		s.game().batch.draw(emblem(pickColor, pickSymbol), CRT_GX + 40, CRT_EM_Y + 40, 120, 120);
		s.uiTextC(fName.length() > 0 ? fName.toString() : "?", CRT_GX + CRT_EM / 2f, CRT_EM_Y - 16, 14,
				CRT_EM, GOLD, 1);
		// in-world preview: tag + my name, emblem below
		s.uiText(T.t("guild.create.world"), CRT_MX, CRT_EM_Y + CRT_EM + 10, 11, CRT_EM, MUTED, 1);
		s.uiFill(CRT_MX, CRT_EM_Y, CRT_EM, CRT_EM, 0.17f, 0.16f, 0.13f, 1);
		NetworkHelper.CharacterInfo meI = s.charInfoForPanels();
		// The in-world plate shows the tag only once it is valid. When no character info is
		// available it falls back to a placeholder name.
		drawTagName(tagOk ? fTag.toString() : "", pickColor,
				meI != null && meI.name != null ? meI.name : "Nick", CRT_MX + CRT_EM / 2f, CRT_EM_Y + 130);
		s.game().batch.draw(emblem(pickColor, pickSymbol), CRT_MX + 86, CRT_EM_Y + 66, 28, 28);

		// the button is highlighted once tag and name are long enough
		boolean canCreate = tagOk && fName.toString().trim().length() >= 3;
		s.uiTabButton(X + W - 224, y - 214, 200, 40, T.t("guild.create.button"), canCreate, 14);

		// invites
		float iy = 300;
		s.uiText(T.t("guild.invites"), x, iy + 20, 13, 300, GOLD, 1);
		if (st.invites == null || st.invites.isEmpty()) {
			s.uiText(T.t("guild.invites.none"), x, iy - 6, 12, 500, MUTED, 1);
			return;
		}
		// At most the first four invites are shown and clickable.
		for (int i = 0; i < Math.min(4, st.invites.size()); i++) {
			NetworkHelper.GuildInviteInfo inv = st.invites.get(i);
			float ry = iy - (i + 1) * ROW_H;
			s.uiFill(x, ry, W - 48, 30, 0, 0, 0, 0.25f);
			s.game().batch.draw(emblem(inv.color, inv.symbol), x + 6, ry + 3, 24, 24);
			s.uiText(T.f("guild.invite.row", inv.name, inv.by), x + 40, ry + ROW_H - 10,
					13, 500, Color.WHITE, 1);
			s.uiTabButton(X + W - 284, ry + 1, 120, 28, T.t("guild.accept"), true, 11);
			s.uiTabButton(X + W - 156, ry + 1, 120, 28, T.t("guild.decline"), false, 11);
		}
	}

	// ── overview ───────────────────────────────────────────────────────────

	private void renderOverview() {
		float x = X + 24, y = TOP - 80;
		s.uiText(T.f("guild.level", st.level), x, y, 15, 300, GOLD, 1);
		s.uiFill(x, y - 34, 400, 14, 0, 0, 0, 0.5f);
		// Fill fraction is capped at 1. A zero nextPoints is drawn as a full bar with the
		// max-level text. Example: 12 345 / 20 000 = 0.617, so the bar is about 247 of 400 units.
		float frac = st.nextPoints > 0 ? Math.min(1f, st.points / (float) st.nextPoints) : 1f;
		s.uiFill(x, y - 34, 400 * frac, 14, 0.85f, 0.65f, 0.15f, 1);
		s.uiText(st.nextPoints > 0
				? T.f("guild.points", money(st.points), money(st.nextPoints))
				: T.f("guild.points_max", money(st.points)),
				x, y - 42, 12, 400, Color.WHITE, 1);

		int online = 0;
		// Counts online members for the "members / max / online" line.
		for (NetworkHelper.GuildMemberInfo m : st.members) if (m.online) online++;
		s.uiText(T.f("guild.members_count", st.members.size(), st.maxMembers, online),
				x, y - 66, 12, 400, MUTED, 1);
		s.uiText(T.f("guild.my_rank", rankName(st.myRank)), x, y - 88, 12, 400, MUTED, 1);

		// TAG: the leader edits it here (with a cooldown between changes); a
		// missing tag is highlighted for the leader.
		long nowMs = System.currentTimeMillis();
		boolean noTag = st.tag == null || st.tag.isEmpty();
		if (st.myRank == 0) {
			if (noTag) {
				s.uiFill(x, y - 140, 420, 26, 0.95f, 0.71f, 0.23f, 0.14f);
				s.drawOutlineBox(x, y - 140, 420, 26, 1, GOLD);
				s.uiText(T.t("guild.tag.missing"), x + 8, y - 121, 11, 400, Color.WHITE, 1);
			}
			s.uiText(T.t("guild.tag.label"), x, y - 142, 11, 300, MUTED, 1);
			field(null, fExTag.toString(), x, y - 194, 110, focus == 8);
			// The cooldown only counts when a tag already exists, so the first tag can be saved at
			// once.
			boolean cooling = !noTag && st.tagNextChangeAt > nowMs;
			// Save is highlighted only for 2+ letters, no active cooldown, and a value that
			// differs from the current tag.
			boolean canSave = fExTag.length() >= 2 && !cooling
					&& !fExTag.toString().equals(st.tag);
			s.uiTabButton(x + 122, y - 194, 150, 34, T.t("guild.tag.save"), canSave, 12);
			// Cooldown remaining is split into days and hours. Example: 30 hours left shows 1 day
			// and 30 % 24 = 6 hours.
			String hint = cooling
					? T.f("guild.tag.next",
							(st.tagNextChangeAt - nowMs) / 86_400_000L,
							(st.tagNextChangeAt - nowMs) / 3_600_000L % 24)
					: T.t("guild.tag.rule");
			s.uiText(hint, x, y - 210, 11, 420, MUTED, 1);
		} else {
			if (noTag) s.uiText(T.t("guild.tag.none"), x, y - 142, 12, 420, MUTED, 1);
			else drawTagLabel(x, y - 142);
		}

		// level bonuses, cumulative (each line applies from its level on)
		float bx = X + 480;
		s.uiText(T.t("guild.bonus.title"), bx, y, 13, 380, GOLD, 1);
		s.uiText(T.t("guild.bonus.who"), bx, y - 22, 10, 390, MUTED, 1);
		s.uiText(T.t("guild.bonus.how"), bx, y - 37, 10, 390, MUTED, 1);
		String[] lines = {"guild.bonus.l2", "guild.bonus.l3", "guild.bonus.l4", "guild.bonus.l5"};
		// Parallel to lines; null means that bonus has no explanation sub-line.
		String[] hows = {"guild.bonus.l2.how", null, "guild.bonus.l4.how", null};
		float ly = y - 62;
		for (int i = 0; i < lines.length; i++) {
			// Bonus line i unlocks at level i + 2, so a level-2 guild has only the first one on.
			boolean on = st.level >= i + 2;
			s.uiText(T.f("guild.bonus.lv", i + 2), bx, ly, 12, 44, on ? GOLD : MUTED, 1);
			s.uiText((on ? "+ " : "- ") + T.t(lines[i]), bx + 44, ly, 12, 340,
					on ? GREEN : MUTED, 1);
			// Rows take 22 units without an explanation and 40 with one.
			ly -= 18; // explanation sub-line (dimmed when locked)
			if (hows[i] != null) {
				s.uiText(T.t(hows[i]), bx + 44, ly, 10, 340,
						on ? HOW_ON : MUTED, 1);
				ly -= 18;
			}
			ly -= 4;
		}

		// MESSAGE OF THE DAY: leader/vice edit it with a duration; others only read it.
		float my = y - 260;
		s.uiText(T.t("guild.motd"), x, my, 13, 300, GOLD, 1);
		boolean hasMotd = st.motd != null && !st.motd.isEmpty();
		String left = null;
		// The time-left text appears only for a non-empty message that has not yet expired.
		if (hasMotd && st.motdExpiresAt > nowMs)
			left = T.f("guild.motd.left", timeLeft(st.motdExpiresAt - nowMs));
		if (st.myRank <= 1) {
			float fw = 660;
			field(null, fMotd.toString(), x, my - 50, fw, focus == 3);
			// The save button is always drawn unhighlighted; clickOverview handles its hit.
			s.uiTabButton(x + fw + 16, my - 50, 176, 34, T.t("guild.save"),
					false, 12);
			s.uiText(T.t("guild.motd.duration"), x, my - 70, 11, 60, MUTED, 1);
			// Duration buttons step 58 units apart, and the one equal to motdHours is highlighted.
			for (int i = 0; i < MOTD_HOURS.length; i++)
				s.uiTabButton(x + 56 + i * 58, my - 90, 52, 26, MOTD_LABELS[i],
						MOTD_HOURS[i] == motdHours, 11);
			if (left != null)
				s.uiText(left, x + 56 + MOTD_HOURS.length * 58 + 10, my - 70, 11, 300, MUTED, 1);
		} else {
			s.uiText(hasMotd ? st.motd : T.t("guild.motd.none"),
					x, my - 26, 13, W - 48, Color.WHITE, 1);
			if (left != null) s.uiText(left, x, my - 50, 11, 300, MUTED, 1);
		}

		String confirmLabel = st.myRank == 0
				? "guild.disband" : "guild.leave";
		// Armed once a first click on this button has stored the same label in confirm.
		boolean armed = confirmLabel.equals(confirm);
		s.uiTabButton(X + W - 224, Y + 60, 200, 36,
				T.t(armed ? "guild.confirm" : confirmLabel), armed, 12);
	}

	/** Current tag label: the localized lead text, then the tag in its color. */
	private void drawTagLabel(float x, float y) {
		// Formats the key with an empty argument, strips any leftover "[]", trims, and adds one
		// space. The tag then starts at the measured width of that text.
		String lead = T.f("guild.tag.current", "").replace("[]", "").trim() + " ";
		s.uiText(lead, x, y, 12, 300, MUTED, 1);
		s.uiText("[" + st.tag + "]", x + s.uiTextW(lead, 12), y, 12, 120,
				TAG_COLORS[Math.max(0, Math.min(TAG_COLORS.length - 1, st.color))], 1);
	}

	/** A name with its colored {@code [tag]} prefix, centered on {@code cx}; the
	 *  tag is drawn smaller and slightly lower than the name. */
	private void drawTagName(String tag, int color, String name, float cx, float baseY) {
		// Tag and name are measured first so their combined width can be centered on cx. Example:
		// tag width 30 and name width 70 start at cx - 50.
		String head = tag.isEmpty() ? "" : "[" + tag + "] ";
		float tw = head.isEmpty() ? 0 : s.uiTextW(head, 10.2f);
		float nw = s.uiTextW(name, 15);
		float x = cx - (tw + nw) / 2f;
		if (!head.isEmpty())
			s.uiText(head, x, baseY - 2.64f, 10.2f, tw + 4,
					TAG_COLORS[Math.max(0, Math.min(TAG_COLORS.length - 1, color))], 1);
		s.uiText(name, x + tw, baseY, 15, nw + 4, Color.WHITE, 1);
	}

	/** Time left as short text ("12 min", "14 h", "3 d 2 h" from 48 hours on). */
	private static String timeLeft(long ms) {
		// Rounds up to whole minutes with a floor of 1. Examples: 61 s → 2 min and 0 ms → 1 min.
		long mins = Math.max(1, (ms + 59_999) / 60_000);
		if (mins < 60) return mins + " min";
		// Hours also round up: 61 min → 2 h. 47 h 30 m gives 48 h and so prints "2 d 0 h".
		long hours = (mins + 59) / 60;
		if (hours >= 48) return (hours / 24) + " d " + (hours % 24) + " h";
		return hours + " h";
	}

	// ── members ────────────────────────────────────────────────────────────

	private void renderMembers() {
		float x = X + 24, y = TOP - 122;
		// Only leader and vice get the invite field and button.
		if (st.myRank <= 1) {
			float fw = 300;
			field(null, fInvite.toString(), x, y, fw, focus == 2);
			s.uiTabButton(x + fw + 10, y, 160, 34, T.t("guild.invite"), false, 12);
			// hint over the empty field (while typing the caret is enough)
			if (fInvite.length() == 0 && focus != 2)
				s.uiText(T.t("guild.invite.hint"), x + 8, y + 24, 12, 290, MUTED, 1);
		}
		int max = st.members.size();
		// Rows shown are capped at ROWS and never negative. Example: 13 members with scroll 2
		// shows indices 2–12.
		int shown = Math.min(ROWS, Math.max(0, max - scroll));
		for (int i = 0; i < shown; i++) {
			NetworkHelper.GuildMemberInfo m = st.members.get(scroll + i);
			// Rows run downward from 10 units below the invite field, one ROW_H apart.
			float ry = y - 10 - (i + 1) * ROW_H;
			s.uiFill(x, ry, W - 48, 30, 0, 0, 0, 0.25f);
			s.uiFill(x + 8, ry + 11, 8, 8, m.online ? 0.12f : 0.4f, m.online ? 0.76f : 0.4f,
					m.online ? 0.23f : 0.45f, 1); // on/off dot
			s.uiText(m.name, x + 24, ry + ROW_H - 10, 13, 190, Color.WHITE, 1);
			s.uiText(rankName(m.rank), x + 222, ry + ROW_H - 10, 12, 90,
					m.rank <= 1 ? GOLD : MUTED, 1);
			s.uiText(T.f("guild.lv_voc", m.level, vocName(m.vocationId)),
					x + 320, ry + ROW_H - 10, 12, 175, MUTED, 1);
			// Slot b is drawn at X + W - 132 - b * 112, so kick is rightmost and promote leftmost.
			// Null slots leave gaps.
			String[] buttons = memberButtons(m);
			for (int b = 0; b < buttons.length; b++) {
				if (buttons[b] == null) continue;
				s.uiTabButton(X + W - 132 - b * 112, ry + 1, 104, 28,
						T.t(buttons[b]), false, 11);
			}
		}
		// The scrollbar callback clamps exactly as scroll() does, but moves by its own amount and
		// not by three rows.
		s.scrollBars.draw(X + W - 18, Y + 94, 370, scroll, ROWS, max,
				v -> scroll = Math.max(0, Math.min(Math.max(0, st.members.size() - ROWS), scroll + v)));
		// Range text appears only when members overflow. Example: 13 members at scroll 2 passes 3,
		// 13, 13.
		if (max > ROWS)
			s.uiTextR(T.f("gm.range", scroll + 1, scroll + shown, max),
					X + W - 24, Y + 56, 11, 400, MUTED, 1);
	}

	/** Button labels for a row (null = none): kick · demote · promote, rank-gated. */
	private String[] memberButtons(NetworkHelper.GuildMemberInfo m) {
		// Always three slots, so positions stay fixed; unused slots stay null.
		String[] r = new String[3];
		// Without a rank or with no members, no row gets buttons.
		if (st.myRank < 0 || st.members.isEmpty()) return r;
		NetworkHelper.CharacterInfo ch = s.charInfoForPanels();
		// My own row, matched by name ignoring case, never gets buttons.
		if (ch != null && ch.name != null && ch.name.equalsIgnoreCase(m.name)) return r;
		int my = st.myRank;
		// The leader may kick anyone else; a vice only members and recruits.
		if (my == 0 || (my == 1 && m.rank >= 2)) r[0] = "guild.kick";
		// Only the leader demotes, and only a vice or a member.
		if (my == 0 && (m.rank == 1 || m.rank == 2)) r[1] = "guild.demote";
		// The leader promotes any non-leader, and a vice promotes recruits. Promoting a vice is
		// labelled as handing over leadership.
		if ((my == 0 && m.rank >= 1) || (my == 1 && m.rank == 3))
			r[2] = m.rank == 1 ? "guild.make_leader" : "guild.promote";
		return r;
	}

	// ── bank ───────────────────────────────────────────────────────────────

	private void renderBank() {
		float x = X + 24, y = TOP - 170;
		// A negative balance marks the bank as hidden for this rank.
		if (st.bank < 0) {
			s.uiText(T.t("guild.bank.recruit"), x, TOP - 80, 13, W - 48, MUTED, 1);
			return;
		}
		s.uiText(T.f("guild.bank.balance", money(st.bank)), x, TOP - 80, 15, 400, GOLD, 1);
		if (st.myRank <= 1)
			s.uiText(T.f("guild.bank.can_withdraw", money(st.withdrawLeft)),
					x + 420, TOP - 80, 12, 420, MUTED, 1);
		field(T.t("guild.bank.amount"), fAmount.toString(), x, y, 240, focus == 4);
		s.uiTabButton(x + 252, y, 150, 34, T.t("guild.bank.deposit"), false, 12);
		if (st.myRank <= 1)
			s.uiTabButton(x + 410, y, 150, 34, T.t("guild.bank.withdraw"), false, 12);
		s.uiText(T.t("guild.bank.note"), x, y - 14, 11, W - 48, MUTED, 1);

		float ly = y - 40;
		s.uiText(T.t("guild.bank.log"), x, ly, 13, 300, GOLD, 1);
		int size = st.bankLog.size();
		// Up to nine entries, taken from the end of the list backwards.
		int shown = Math.min(9, size);
		for (int i = 0; i < shown; i++) {
			NetworkHelper.GuildBankEntry e = st.bankLog.get(size - 1 - i);
			float row = ly - 8 - (i + 1) * 30;
			s.uiFill(x, row, W - 48, 26, 0, 0, 0, 0.22f);
			// Each row is formatted in the JVM default time zone.
			s.uiText(new SimpleDateFormat("dd/MM HH:mm").format(new Date(e.at)),
					x + 8, row + 19, 11, 110, MUTED, 1);
			// The entry kind becomes part of the key, e.g. "WAR_STAKE" → "guild.log.war_stake".
			s.uiText(T.t("guild.log." + e.kind.toLowerCase(Locale.ROOT)),
					x + 140, row + 19, 12, 190, Color.WHITE, 1);
			s.uiText(e.who != null ? e.who : "", x + 330, row + 19, 12, 220, MUTED, 1);
			// Only positive amounts get a "+". Zero has no sign and is green, like positive
			// amounts.
			s.uiTextR((e.amount > 0 ? "+" : "") + money(e.amount), X + W - 36, row + 19, 12, 200,
					e.amount >= 0 ? GREEN : RED, 1);
		}
		if (size == 0)
			s.uiText(T.t("guild.bank.log_empty"), x, ly - 30, 12, 400, MUTED, 1);
	}

	// ── wars ───────────────────────────────────────────────────────────────

	private void renderWars() {
		float x = X + 24, y = TOP - 122;
		boolean leader = st.myRank == 0;
		if (leader) {
			field(T.t("guild.war.enemy"), fEnemy.toString(), x, y, 280, focus == 5);
			field(T.t("guild.war.stake"), fStake.toString(), x + 292, y, 180, focus == 6);
			s.uiTabButton(x + 484, y, 180, 34, T.t("guild.war.declare"), false, 12);
		}
		s.uiTextWrapped(T.t("guild.war.rules"), x, y - 12, 11, W - 48, MUTED, 15, 2);
		if (st.wars.isEmpty()) {
			s.uiText(T.t("guild.war.none"), x, TOP - 192, 12, 400, MUTED, 1);
			return;
		}
		long now = System.currentTimeMillis();
		// At most eight wars, each row 46 units tall; clickWars repeats the same geometry.
		for (int i = 0; i < Math.min(8, st.wars.size()); i++) {
			NetworkHelper.GuildWarInfo w = st.wars.get(i);
			float ry = y - 46 - (i + 1) * 46;
			// Active wars get a red-tinted row.
			s.uiFill(x, ry, W - 48, 42, w.status == 1 ? 0.25f : 0, 0, 0, 0.3f);
			s.game().batch.draw(emblem(w.enemyColor, w.enemySymbol), x + 6, ry + 7, 28, 28);
			s.uiText(w.enemyName, x + 44, ry + 34, 13, 220, Color.WHITE, 1);
			s.uiText(w.stake > 0 ? T.f("guild.war.stake_v", money(w.stake))
							: T.t("guild.war.no_stake"),
					x + 44, ry + 16, 11, 220, MUTED, 1);
			if (w.status == 1) { // active
				s.uiText(T.f("guild.war.score", w.myKills, w.enemyKills), x + 300, ry + 28,
						15, 160, GOLD, 1);
				// Clamped at 0, so an overdue war reads 0 days 0 hours.
				long left = Math.max(0, w.endsAt - now);
				s.uiText(T.f("guild.war.left", left / 86_400_000L,
						left / 3_600_000L % 24), x + 480, ry + 26, 12, 200, MUTED, 1);
			} else {
				s.uiText(T.t(w.incoming ? "guild.war.incoming" : "guild.war.waiting"),
						x + 300, ry + 26, 12, 260, MUTED, 1);
				// Only the leader sees actions on pending wars.
				if (st.myRank == 0) {
					if (w.incoming) {
						s.uiTabButton(X + W - 260, ry + 6, 110, 30,
								T.t("guild.accept"), true, 11);
						s.uiTabButton(X + W - 142, ry + 6, 110, 30,
								T.t("guild.decline"), false, 11);
					} else
						s.uiTabButton(X + W - 142, ry + 6, 110, 30,
								T.t("guild.war.cancel"), false, 11);
				}
			}
		}
	}

	// ── input ──────────────────────────────────────────────────────────────

	boolean handleClick(Vector3 p) {
		// A closed panel returns false so it does not consume the click.
		if (!open) return false;
		// A click outside the panel closes it and is still consumed.
		if (!s.inRect(p, X, Y, W, H)) {
			close();
			return true;
		}
		if (s.inRect(p, X + W - 48, TAB_Y, CLOSE_S, CLOSE_S)) {
			close();
			return true;
		}
		if (st == null) return true; // modal: swallow clicks while loading
		if (!inGuild()) {
			clickCreate(p);
			return true;
		}
		// Tab hit boxes repeat renderTabs' layout. Switching tabs resets scroll, focus and the
		// message.
		for (int i = 0; i < TABS.length; i++)
			if (s.inRect(p, X + 280 + i * (TAB_W + TAB_GAP), TAB_Y, TAB_W, TAB_H)) {
				tab = i;
				scroll = 0;
				focus = 0;
				message = null;
				return true;
			}
		// Focus is cleared first, and the tab handler sets it again only if a field was hit.
		focus = 0;
		switch (tab) {
		case 0: clickOverview(p); break;
		case 1: clickMembers(p); break;
		case 2: clickBank(p); break;
		default: clickWars(p);
		}
		return true;
	}

	private void clickCreate(Vector3 p) {
		float x = X + 24, y = TOP - 130;
		// Any click that hits no field leaves every field unfocused.
		focus = 0;
		if (s.inRect(p, x, y, 250, 34)) {
			focus = 1;
			return;
		}
		if (s.inRect(p, x + 262, y, 110, 34)) {
			focus = 7;
			return;
		}
		for (int i = 0; i < COLORS.length; i++)
			if (s.inRect(p, x + i * (CRT_SWATCH + CRT_GAP), CRT_COLORS_Y, CRT_SWATCH, CRT_SWATCH)) {
				pickColor = i;
				return;
			}
		for (int i = 0; i < SYMBOLS.length; i++)
			if (s.inRect(p, x + i * (CRT_CELL + CRT_GAP), CRT_SYM_Y, CRT_CELL, CRT_CELL)) {
				pickSymbol = i;
				return;
			}
		// Creation uses its own packet: op 2, trimmed name in text, tag in target, and the picked
		// color and symbol indices.
		if (s.inRect(p, X + W - 224, y - 214, 200, 40)) {
			NetworkHelper.GuildActionPacket a = new NetworkHelper.GuildActionPacket();
			a.action = 2;
			a.text = fName.toString().trim();
			a.target = fTag.toString();
			a.color = pickColor;
			a.symbol = pickSymbol;
			s.sendToServer(a);
			return;
		}
		// Without an invite list only the form above is clickable.
		if (st.invites == null) return;
		float iy = 300;
		for (int i = 0; i < Math.min(4, st.invites.size()); i++) {
			NetworkHelper.GuildInviteInfo inv = st.invites.get(i);
			// The +1 matches the button offset used in renderCreate.
			float ry = iy - (i + 1) * ROW_H + 1;
			if (s.inRect(p, X + W - 284, ry, 120, 28)) {
				// Invites are answered by guild id in value: 4 accepts, 5 declines.
				send(4, null, inv.guildId, null);
				return;
			}
			if (s.inRect(p, X + W - 156, ry, 120, 28)) {
				send(5, null, inv.guildId, null);
				return;
			}
		}
	}

	private void clickOverview(Vector3 p) {
		float x = X + 24, y = TOP - 80;
		// tag change: the server refuses what is not allowed
		if (st.myRank == 0) {
			// Tag field box, at the same y - 194 used by renderOverview.
			if (s.inRect(p, x, y - 194, 110, 34)) {
				focus = 8;
				return;
			}
			if (s.inRect(p, x + 122, y - 194, 150, 34) && fExTag.length() >= 2) {
				// The tag travels in text with op 17.
				send(17, null, 0, fExTag.toString());
				return;
			}
		}
		if (st.myRank <= 1) {
			// MOTD geometry copied from renderOverview: field at my - 50, duration row at my - 90.
			float my = y - 260, fw = 660;
			if (s.inRect(p, x, my - 50, fw, 34)) { // motd field
				focus = 3;
				return;
			}
			if (s.inRect(p, x + fw + 16, my - 50, 176, 34)) { // save
				// The chosen duration in hours travels in value, and the message text in text.
				send(10, null, motdHours, fMotd.toString());
				return;
			}
			for (int i = 0; i < MOTD_HOURS.length; i++)
				if (s.inRect(p, x + 56 + i * 58, my - 90, 52, 26)) {
					// Only changes the stored duration; it is sent with the next save.
					motdHours = MOTD_HOURS[i];
					return;
				}
		}
		if (s.inRect(p, X + W - 224, Y + 60, 200, 36)) {
			String label = st.myRank == 0
					? "guild.disband" : "guild.leave";
			// Second click within the 4-second window: sends 16 (disband) for the leader or 6
			// (leave) for others.
			if (label.equals(confirm)) {
				confirm = null;
				send(st.myRank == 0 ? 16 : 6, null, 0, null);
			} else {
				// First click arms the confirmation and starts its timer.
				confirm = label;
				confirmAt = System.currentTimeMillis();
			}
		}
	}

	private void clickMembers(Vector3 p) {
		float x = X + 24, y = TOP - 122;
		if (st.myRank <= 1) {
			float fw = 300;
			if (s.inRect(p, x, y, fw, 34)) {
				focus = 2;
				return;
			}
			// The field is cleared as soon as the invite is sent, whatever the server replies.
			if (s.inRect(p, x + fw + 10, y, 160, 34) && fInvite.length() > 0) {
				invite(fInvite.toString().trim());
				fInvite.setLength(0);
				return;
			}
		}
		// Same row geometry as renderMembers, so button hits line up with what is drawn.
		int shown = Math.min(ROWS, Math.max(0, st.members.size() - scroll));
		for (int i = 0; i < shown; i++) {
			NetworkHelper.GuildMemberInfo m = st.members.get(scroll + i);
			float ry = y - 10 - (i + 1) * ROW_H;
			String[] buttons = memberButtons(m);
			for (int b = 0; b < buttons.length; b++) {
				if (buttons[b] == null) continue;
				if (s.inRect(p, X + W - 132 - b * 112, ry + 1, 104, 28)) {
					// kick 7 · demote 9 · promote 8
					int op = b == 0 ? 7 : b == 1 ? 9 : 8;
					// The member is identified by name in target.
					send(op, m.name, 0, null);
					return;
				}
			}
		}
	}

	/**
	 * Empty, non-numeric or out-of-range text gives 0, which the callers treat as nothing to send.
	 */
	private long amount(StringBuilder b) {
		try {
			return Long.parseLong(b.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void clickBank(Vector3 p) {
		float x = X + 24, y = TOP - 170;
		if (st.bank < 0) return;
		if (s.inRect(p, x, y, 240, 34)) {
			focus = 4;
			return;
		}
		// Parsed once before checking either button; both deposit and withdraw need a positive
		// amount.
		long amt = amount(fAmount); // the amount travels in `value`
		if (s.inRect(p, x + 252, y, 150, 34) && amt > 0) {
			send(11, null, amt, null);
			fAmount.setLength(0);
			return;
		}
		// Only leader and vice can withdraw, matching the button drawn only for them.
		if (st.myRank <= 1 && s.inRect(p, x + 410, y, 150, 34)
				&& amt > 0) {
			send(12, null, amt, null);
			fAmount.setLength(0);
		}
	}

	private void clickWars(Vector3 p) {
		float x = X + 24, y = TOP - 122;
		if (st.myRank == 0) {
			if (s.inRect(p, x, y, 280, 34)) {
				focus = 5;
				return;
			}
			if (s.inRect(p, x + 292, y, 180, 34)) {
				focus = 6;
				return;
			}
			if (s.inRect(p, x + 484, y, 180, 34) && fEnemy.length() > 0) {
				// Enemy name goes in target and the stake in value; an empty stake parses to 0, a
				// war without stake.
				send(13, fEnemy.toString().trim(),
						amount(fStake), null);
				return;
			}
		}
		for (int i = 0; i < Math.min(8, st.wars.size()); i++) {
			NetworkHelper.GuildWarInfo w = st.wars.get(i);
			float ry = y - 46 - (i + 1) * 46;
			if (w.status != 0 || st.myRank != 0) continue; // only pending wars, leader only
			// Accept exists only on incoming requests and sends the war id in value.
			if (w.incoming && s.inRect(p, X + W - 260, ry + 6, 110, 30)) {
				send(14, null, w.id, null);
				return;
			}
			// The right-hand button is decline for incoming and cancel for outgoing; both send op
			// 15.
			if (s.inRect(p, X + W - 142, ry + 6, 110, 30)) {
				send(15, null, w.id, null);
				return;
			}
		}
	}

	void scroll(int amount) {
		// Wheel scrolling only acts on the members tab.
		if (!inGuild() || tab != 1) return;
		// Each step moves three rows, clamped to [0, size - ROWS]. Example: 13 members allow
		// scroll 0–2.
		scroll = Math.max(0, Math.min(Math.max(0, st.members.size() - ROWS),
				scroll + amount * 3));
	}

	private StringBuilder focused() {
		// Maps the focus index to its buffer; 0 or unknown values give null, so typing is ignored.
		switch (focus) {
		case 1: return fName;
		case 2: return fInvite;
		case 3: return fMotd;
		case 4: return fAmount;
		case 5: return fEnemy;
		case 6: return fStake;
		case 7: return fTag;
		case 8: return fExTag;
		default: return null;
		}
	}

	void keyTyped(char c) {
		// Backspace is handled in keyDown as DEL, so it is dropped here.
		if (c == '\b') return;
		if (c == '\n' || c == '\r' || c == '\t' || Character.isISOControl(c)) return;
		StringBuilder b = focused();
		if (b == null) return;
		// tags are always uppercase A–Z, at most 4 letters
		if (focus == 7 || focus == 8) {
			char u = Character.toUpperCase(c);
			if (u >= 'A' && u <= 'Z' && b.length() < 4) b.append(u);
			return;
		}
		boolean numeric = focus == 4 || focus == 6;
		// Length caps: MOTD 200, name and enemy 20, invite 30, and the two numeric fields 10
		// digits. Ten digits always fit in a long.
		int cap = focus == 3 ? 200 : (focus == 1 || focus == 5 ? 20 : (focus == 2 ? 30 : 10));
		// Numeric fields accept digits only, so no sign can be typed.
		if (numeric && !Character.isDigit(c)) return;
		if (focus == 6 && b.length() == 1 && b.charAt(0) == '0') b.setLength(0); // typing replaces the default 0
		if (b.length() < cap) b.append(c);
	}

	boolean keyDown(int keycode) {
		if (!open) return false;
		if (keycode == Input.Keys.ESCAPE) {
			// Escape first leaves the focused field; a second press closes the panel.
			if (focus != 0) focus = 0;
			else close();
			return true;
		}
		StringBuilder b = focused();
		// In libGDX, DEL is the backspace key; it removes the last character of the focused field.
		if (b != null && keycode == Input.Keys.DEL) {
			if (b.length() > 0) b.setLength(b.length() - 1);
			return true;
		}
		// Enter submits the invite, the MOTD or a 2+ letter tag. In every other field it only
		// unfocuses.
		if (b != null && (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER)) {
			if (focus == 2 && fInvite.length() > 0) {
				invite(fInvite.toString().trim());
				fInvite.setLength(0);
			} else if (focus == 3)
				send(10, null, motdHours, fMotd.toString());
			else if (focus == 8 && fExTag.length() >= 2)
				send(17, null, 0, fExTag.toString());
			focus = 0;
			return true;
		}
		return true; // modal
	}
}
