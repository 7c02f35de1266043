package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.RavionGame;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.BarTrail;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.world.Relief;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Game screen that forwards most drawing and input to helper objects. Each helper receives this
 * screen during field initialization, before the constructor body runs, so a helper constructor
 * must not read screen state such as game or charInfo.
 */
public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
	final RavionGame game;

	private float worldScale = 4f;

	// Managers & Controllers
	final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);
	final NpcWindowManager npcWindowManager = new NpcWindowManager(this);
	final CombatFxManager combatFx = new CombatFxManager(this);
	final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);
	final QuickSlotBarController quickSlots = new QuickSlotBarController(this);
	final OutfitPanel outfitPanel = new OutfitPanel(this);
	final VaultPanel vaultPanel = new VaultPanel(this);
	final InventoryPanel inventoryPanel = new InventoryPanel(this);
	final GameHudRenderer hudRenderer = new GameHudRenderer(this);

	// Interaction State
	int nearestGroundItemId = -1; // ID do item mais próximo para pegar
	int selectedMobId = -1; // entityId do monstro selecionado (-1 = nenhum)

	final GameAssetCatalog assetCatalog = new GameAssetCatalog(this);
	NetworkHelper.CharacterInfo charInfo;

	/** Mini chat mode: 1 = always shown, 2 = hidden, 0 = auto by screen width. */
	int configMiniChat = 0;

	/**
	 * Truncating x, half-width and baseY to whole pixels keeps sprites on the pixel grid. For
	 * example, x 10.7 with w 25 draws from 10 - 12 = -2. The -12 offset matches the one used by
	 * drawInCreature and drawIllusion.
	 */
	private void drawRegionCentered(TextureRegion tr, float x, float w, float baseY, float h) {
		// Alinhamento de pixel para evitar tearing
		game.batch.draw(tr, (int)x - (int)(w / 2), (int)baseY - 12, w, h);
	}

	/**
	 * Relief is aimed at the sprite's vertical centre, using the same -12 base offset as the draw.
	 * endCreature runs only if beginCreature returned true, and the finally block runs it even
	 * when the draw throws, so the batch is not left in the creature state.
	 */
	private void drawInCreature(float x, float baseY, float h, float w, Runnable draw) {
		Relief.target(x, baseY - 12 + h / 2f, w, h);
		boolean hot = Relief.beginCreature(game.batch);
		try { draw.run(); } finally { if (hot) Relief.endCreature(game.batch); }
	}

	float digitWorldScale() { return RavionDigits.scale(worldScale, 0.40f); }

	static float hudScreenScale() { return GameUiKitRenderer.hudScreenScale(); }

	void hudTip(String t, float mx, float my, float sw, float sh) {
		uiKitRenderer.hudTip(t, mx, my, sw, sh);
	}

	void uiTabButtonIcon(float x, float y, float w, float h, String label,
			Texture icon, boolean active, float scale) {
		uiKitRenderer.uiTabButtonIcon(x, y, w, h, label, icon, active, scale);
	}

	void drawMenuStrip(float x, float y, float w, float h, int accent) {
		uiKitRenderer.drawMenuStrip(x, y, w, h, accent);
	}

	void renderOverheadChat(Batch batch, float delta) {
		overheadRenderer.renderOverheadChat(batch, delta);
	}

	float hudPerWorld() { return overheadRenderer.hudPerWorld(); }
	float nameK() { return overheadRenderer.nameK(); }
	float nameHeightWorld() { return overheadRenderer.nameHeightWorld(); }
	float overheadAboveName(float scale) { return overheadRenderer.overheadAboveName(scale); }
	float mobBarOffset(MobInfo m) { return overheadRenderer.mobBarOffset(m); }
	/**
	 * Either test is enough: the mob type "PLAYER" in any case, or a texture base containing
	 * "player".
	 */
	boolean isPlayerMob(MobInfo m) {
		return "PLAYER".equalsIgnoreCase(m.mobType)
				|| (m.textureBase != null && m.textureBase.toLowerCase().contains("player"));
	}

	/**
	 * Linear scan of the current mob list. Returns null when nothing is selected or the selected
	 * mob is no longer present.
	 */
	MobInfo getSelectedMob() {
		if (selectedMobId == -1) return null;
		for (MobInfo m : MobManager.get().getMobs()) if (m.entityId == selectedMobId) return m;
		return null;
	}

	float hudBar(Texture tex, BarTrail trail, float cx, float by, float w, float h, float stat, float max, float trailMult, float centeredHalf, float maxHalf, float lateralScX, float lateralScY, float rotationDeg) {
		return uiKitRenderer.hudBar(tex, trail, cx, by, w, h, stat, max, trailMult, centeredHalf, maxHalf, lateralScX, lateralScY, rotationDeg);
	}

	void renderEntityHP(float ex, float cy, float maxHalf, float lateralScX, float curr, BarTrail bar) {
		overheadRenderer.renderEntityHP(ex, cy, maxHalf, lateralScX, curr, bar);
	}

	/** True if the item id sits in any of the character's equip slots. */
	boolean isEquipped(int id) {
		// Ids of zero or below never count as equipped, so an empty equip slot holding such a
		// value cannot match an item.
		if (id <= 0) return false;
		return charInfo.equipHelmet == id || charInfo.equipArmor == id || charInfo.equipLegs == id
			|| charInfo.equipBoots == id || charInfo.equipWeapon == id || charInfo.equipShield == id
			|| charInfo.equipAmulet == id || charInfo.equipRing == id || charInfo.equipNecklace == id
			|| charInfo.equipBackpack == id || charInfo.equipBelt == id
			|| charInfo.equipGlovesL == id || charInfo.equipGlovesR == id
			|| charInfo.equipWand == id || charInfo.equipBow == id
			|| charInfo.equipQuiver == id;
	}

	/** Inventory item on a specific grid slot; equipped items are not returned. */
	NetworkHelper.ItemInfo getItemAtSlot(int slot) {
		if (charInfo.inventory == null) return null;
		for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
			if (ii.slot == slot) {
				if (isEquipped(ii.id)) return null; // equipped → shows only in its equip slot
				return ii;
			}
		}
		return null;
	}

	boolean beginGradient(Texture vistoria, float vistoriaOffset, float alpha) {
		return uiKitRenderer.beginGradient(vistoria, vistoriaOffset, alpha);
	}

	void renderEntityName(String nome, String cargo, float ex, float cy, float k) {
		overheadRenderer.renderEntityName(nome, cargo, ex, cy, k);
	}
	void renderEntityName(String nome, String cargo, boolean shadow, float ex, float cy, float k) {
		overheadRenderer.renderEntityName(nome, cargo, shadow, ex, cy, k);
	}
	void renderEntityTitle(String cargo, float ex, float nameY, float k) {
		overheadRenderer.renderEntityTitle(cargo, ex, nameY, k);
	}

	public Texture getSlotTextureForRarity(String rarity) {
		return assetCatalog.getSlotTextureForRarity(rarity);
	}

	/** Slot background texture for a network ItemInfo. */
	public Texture getSlotTextureForItem(NetworkHelper.ItemInfo ii) {
		return assetCatalog.getSlotTextureForItem(ii);
	}

	public Color getItemRarityColor(String rarity) {
		return assetCatalog.getItemRarityColor(rarity);
	}

	void drawItemNameWithRarity(BitmapFont font, String fullText, String rarity, float x, float y, float scale) {
		assetCatalog.drawItemNameWithRarity(font, fullText, rarity, x, y, scale);
	}

	/** Floating damage numbers above combatants. */
	void drawWorldNumbers(float delta) {
		combatFx.drawDamages(delta);
	}

	/** 1 forces the mini chat, 2 hides it, 0 = auto (shown when the logical
	 *  screen width, density-adjusted on Android, is at least 1000). */
	boolean miniChatShown() {
		if (configMiniChat == 1) return true;
		if (configMiniChat == 2) return false;
		float w = Gdx.graphics.getWidth();
		float logicalW = Gdx.app.getType() == Application.ApplicationType.Android
				? w / Math.max(0.5f, Gdx.graphics.getDensity())
				: w;
		return logicalW >= 1000f;
	}

	void renderHUD() {
		hudRenderer.renderHUD();
	}

	public TextureRegion getNpcTileRegion(String resource, float wX, float wY) {
		return assetCatalog.getNpcTileRegion(resource, wX, wY);
	}

	void renderNpcWindow() {
		npcWindowManager.render();
	}

	void updateSupplyLayout(List<?> lines) {
		npcWindowManager.updateSupplyLayout(null);
	}

	void renderPlayerInventoryGrid(float cx, float top, float gridR, float cy) {
		npcWindowManager.renderPlayerInventoryGrid(cx, top, gridR, cy);
	}

	/** Inventory grid click -> record selection. */
	void handleInventoryGridClick(Vector3 u, float cx, float top, float gridR) {
		npcWindowManager.handleInventoryGridClick(u, cx, top, gridR);
	}

	void drawShadowText(BitmapFont fonte, String txt, float px, float py, Color cor, float sc) {
		uiKitRenderer.drawShadowText(fonte, txt, px, py, cor, sc);
	}

	String formatThousands(long v) { return uiKitRenderer.formatThousands(v); }

	void drawNpcRucoyHeader(NetworkHelper.NpcInfo npc, String paginacao) {
		npcWindowManager.drawNpcRucoyHeader(npc, paginacao);
	}

	void updateVaultFontScales() {
		vaultPanel.updateVaultFontScales();
	}

	float fitScale(BitmapFont fonte, String txt, float maxW, float max) {
		return uiKitRenderer.fitScale(fonte, txt, maxW, max);
	}

	void drawOutlineBox(float x, float y, float w, float h, float t, Color cor) {
		uiKitRenderer.drawOutlineBox(x, y, w, h, t, cor);
	}

	void drawFlatButton(float x, float y, float w, float h, Color fundo, Color borda, String label, float escala) {
		uiKitRenderer.drawFlatButton(x, y, w, h, fundo, borda, label, escala);
	}

	void drawCenteredShadow(BitmapFont fonte, String txt, float cx, float top, Color cor, float sc) {
		uiKitRenderer.drawCenteredShadow(fonte, txt, cx, top, cor, sc);
	}

	boolean inRect(Vector3 u, float rx, float ry, float rw, float rh) {
		return uiKitRenderer.inRect(u, rx, ry, rw, rh);
	}

	float touchPad() { return uiKitRenderer.touchPad(); }

	/** Minimum distance between the point and a rect — 0 when it is inside. */
	static float rectDist(Vector3 u, float x, float y, float w, float h) {
		return GameUiKitRenderer.rectDist(u, x, y, w, h);
	}

	void openVaultPopup(boolean storing, int itemId, int templateId, int count, boolean slider) {
		vaultPanel.openVaultPopup(storing, itemId, templateId, count, slider);
	}

	void openTransferPopup(int fromSlot, int toSlot, int fromTab, int count, long amount) {
		vaultPanel.openTransferPopup(fromSlot, toSlot, fromTab, count, amount);
	}

	void closeVaultPopup() { vaultPanel.closePopup(); }

	void renderVaultPopup() { vaultPanel.renderPopup(); }

	boolean handleVaultPopupClick(Vector3 u) {
		return vaultPanel.handlePopupClick(u);
	}

	float vtSlotX(int idx) { return vaultPanel.vtSlotX(idx); }

	float vtSlotY(int idx) { return vaultPanel.vtSlotY(idx); }

	BitmapFont titleFont(String txt, float areaW, float areaH) {
		return uiKitRenderer.titleFont(txt, areaW, areaH);
	}

	float uiS(float v) { return uiKitRenderer.uiS(v); }

	float uiFit(BitmapFont fonte, String txt, float maxW, float max) {
		return uiKitRenderer.uiFit(fonte, txt, maxW, max);
	}

	void uiText(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiText(txt, x, y, w, h, cor, sc);
	}

	float uiTextW(String txt, float sc) { return uiKitRenderer.uiTextW(txt, sc); }

	void uiTextR(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiTextR(txt, x, y, w, h, cor, sc);
	}

	void uiTextC(String txt, float x, float y, float w, float h, Color cor, float sc) {
		uiKitRenderer.uiTextC(txt, x, y, w, h, cor, sc);
	}

	Vector3 uiMouse() { return uiKitRenderer.uiMouse(); }

	void uiFill(float x, float y, float w, float h, float r, float g, float b, float a) {
		uiKitRenderer.uiFill(x, y, w, h, r, g, b, a);
	}

	void updateMenuFrame() { uiKitRenderer.updateMenuFrame(); }

	Vector3 menuToNav(Vector3 u) { return uiKitRenderer.menuToNav(u); }

	float menuNavDx() { return uiKitRenderer.menuNavDx(); }

	float menuNavDy() { return uiKitRenderer.menuNavDy(); }

	/** Converts screen coordinates to the content coordinates the menus draw in. */
	Vector3 menuToContent(Vector3 u) { return uiKitRenderer.menuToContent(u); }

	void menuSpace(int orient) { uiKitRenderer.menuSpace(orient); }

	void uiPanel(float x, float y, float w, float h) {
		uiKitRenderer.uiPanel(x, y, w, h);
	}

	/** Panel title; returns the height consumed. */
	float uiPanelTitle(float x, float y, float w, String titulo) {
		return uiKitRenderer.uiPanelTitle(x, y, w, titulo);
	}

	boolean pressBegin(float x, float y, float w, float h) {
		return uiKitRenderer.pressBegin(x, y, w, h);
	}

	void pressEnd() { uiKitRenderer.pressEnd(); }

	void drawPressable(Texture t, float x, float y, float w, float h) {
		uiKitRenderer.drawPressable(t, x, y, w, h);
	}

	void drawPressable(TextureRegion tr, float x, float y, float w, float h) {
		uiKitRenderer.drawPressable(tr, x, y, w, h);
	}

	void uiTabButton(float x, float y, float w, float h, String label, boolean active, float hover) {
		uiKitRenderer.uiTabButton(x, y, w, h, label, active, hover);
	}

	void uiToggle(float x, float y, float side, float hover, boolean ligado) {
		uiKitRenderer.uiToggle(x, y, side, hover, ligado);
	}

	void uiRowHover(float x, float y, float w, float h) {
		uiKitRenderer.uiRowHover(x, y, w, h);
	}

	boolean canDrinkPotion(NetworkHelper.ItemTemplate t) {
		return assetCatalog.canDrinkPotion(t);
	}

	static int potionMax(String icon, String nome) {
		return GameAssetCatalog.potionMax(icon, nome);
	}

	TextureRegion potionCdTexture(String icon) {
		return assetCatalog.potionCdTexture(icon);
	}

	int navButtonAt(Vector3 u, float sx, float top, float sw) {
		return hudRenderer.navButtonAt(u, sx, top, sw);
	}

	boolean isGmOrAdmin() {
		return isStaffClient();
	}

	void renderCfgOutfitTab() {
		outfitPanel.render();
	}

	boolean handleOutfitClick(Vector3 u) {
		return outfitPanel.handleClick(u);
	}

	static String g2Rarity(String name) { return GameHudRenderer.g2Rarity(name); }

	static String g2Kind(String name) { return GameHudRenderer.g2Kind(name); }

	static String iiTitle(String name) { return GameHudRenderer.iiTitle(name); }

	void renderItemInfo(NetworkHelper.ItemTemplate t, NetworkHelper.ItemInfo ii, float x) {
		hudRenderer.renderItemInfo(t, ii, x);
	}

	void drawRucoyItemSlotSized(float x, float y, float side, int itemId, int count, boolean equipado) {
		hudRenderer.drawRucoyItemSlotSized(x, y, side, itemId, count, equipado);
	}

	void renderVaultRucoyWindow() { vaultPanel.renderRucoy(); }

	void drawRucoyItemSlot(float x, float y, int itemId, int count, boolean equipado) {
		hudRenderer.drawRucoyItemSlot(x, y, itemId, count, equipado);
	}

	/** Inventory items by slot; items without a free slot of their own spill into the first empty ones. */
	NetworkHelper.ItemInfo[] getInventoryBySlot(int capacidadeMax) {
		NetworkHelper.ItemInfo[] porSlot = new NetworkHelper.ItemInfo[capacidadeMax];
		List<NetworkHelper.ItemInfo> semSlot = new ArrayList<>();
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				if (isEquipped(ii.id)) continue;
				// When two items claim the same slot, the first one in inventory order keeps it.
				if (ii.slot >= 0 && ii.slot < capacidadeMax && porSlot[ii.slot] == null) {
					porSlot[ii.slot] = ii;
				} else {
					semSlot.add(ii);
				}
			}
		}
		for (NetworkHelper.ItemInfo ii : semSlot) {
			for (int i = 0; i < capacidadeMax; i++) {
				if (porSlot[i] == null) { porSlot[i] = ii; break; }
			}
		}
		return porSlot;
	}

	void renderSelectedItemDetails(Object selected, float screenW, float top,
			float areaX, float areaW, float scale, String actionLabel) {
		npcWindowManager.renderSelectedItemDetails(selected, screenW, top, areaX, areaW, scale, actionLabel);
	}

	void renderNpcPagination(float cX, float y, float w, float size, int page, int total) {
		npcWindowManager.renderNpcPagination(cX, y, w, size, page, total);
	}

	boolean handleNpcWindowClick(Vector3 u) {
		return npcWindowManager.handleNpcWindowClick(u);
	}

	void handleNpcPaginationClick(Vector3 u, float cX, float y, float w, int total) {
		npcWindowManager.handleNpcPaginationClick(u, cX, y, w, total);
	}

	public long getBankDigitsAmount() {
		return vaultPanel.getBankDigitsAmount();
	}

	/**
	 * Case-insensitive substring match on the English name, summing stack counts. Locale.ROOT
	 * keeps the lowercasing independent of the device language. Items with no known template are
	 * skipped, equipped items are counted, and partialName must not be null.
	 */
	int countInventoryItemByName(String partialName) {
		int count = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				NetworkHelper.ItemTemplate t = game.itemTemplates.get(ii.templateId);
				String name = (t != null) ? game.englishName(t.id) : null;
				if (name != null && name.toLowerCase(Locale.ROOT).contains(partialName.toLowerCase(Locale.ROOT))) {
					count += ii.count;
				}
			}
		}
		return count;
	}

	/**
	 * Sums counts across every stack with this template, equipped items included. Returns 0 when
	 * no character or inventory is loaded.
	 */
	int countInventoryItemByTemplateId(int templateId) {
		int count = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				if (ii.templateId == templateId) count += ii.count;
			}
		}
		return count;
	}

	/** Gold total from the inventory; gold items are recognised via GameConfig. */
	long getPlayerTotalGold() {
		long gold = 0;
		if (charInfo != null && charInfo.inventory != null) {
			for (NetworkHelper.ItemInfo ii : charInfo.inventory) {
				NetworkHelper.ItemTemplate t = game.itemTemplates.get(ii.templateId);
				if (t != null && GameConfig.isGoldItem(ii.templateId, t)) gold += ii.count;
			}
		}
		return gold;
	}

	NetworkHelper.ItemInfo invFindById(int id) {
		return inventoryPanel.invFindById(id);
	}

	void drawEquipSlotFor(float rx, float ry, float s, String slotId, NetworkHelper.ItemTemplate t) {
		inventoryPanel.drawEquipSlotFor(rx, ry, s, slotId, t);
	}

	/** Illusion draw: the given skin, or else the item's icon.
	 *  Returns true if anything was drawn. */
	private boolean drawIllusion(String textureBase, int itemId, int sx, int baseY, int dirFrame, boolean hiDef, float refS) {
		if (textureBase != null && !textureBase.isBlank()) {
			TextureRegion tr = MobRenderer.get().getFrame(textureBase, dirFrame, hiDef, refS, false);
			if (tr == null) return false;
			float w = tr.getRegionWidth(), h = tr.getRegionHeight();
			game.batch.draw(tr, sx - (int)(w / 2), baseY - 12, w, h);
			return true;
		}
		if (itemId > 0) {
			NetworkHelper.ItemTemplate t = game.itemTemplates.get(itemId);
			if (t != null && t.icon != null) { drawItemTexture(null, t, sx - 12, baseY - 12, 24, 24); return true; }
		}
		return false;
	}

	/** True while a remote mob's illusion is active. The local deadline is
	 *  armed the first time the illusion is seen. */
	private static boolean remoteIllusionActive(MobInfo m) {
		if (m.illusionMs <= 0) return false;
		if (m.illusionTexture == null && m.illusionItemId <= 0) return false;
		long now = System.currentTimeMillis();
		// A zero illusionLocalEnd means the countdown is not yet armed. Every later call compares
		// against the stored deadline instead of restarting it.
		if (m.illusionLocalEnd == 0L) m.illusionLocalEnd = now + m.illusionMs; // arms the countdown
		return now < m.illusionLocalEnd;
	}

	/** Direção 0..3 a partir da facing. */
	private static int illusionDir(String facing) {
		return "up".equals(facing) ? 1 : "left".equals(facing) ? 2
			: "right".equals(facing) ? 3 : 0;
	}

	void drawItemTexture(TextureRegion fundo, NetworkHelper.ItemTemplate t, float x, float y, float w, float h) {
		assetCatalog.drawItemTexture(fundo, t, x, y, w, h);
	}

	/**
	 * Defaults are a scale of 1 and no selection highlight.
	 */
	void drawSlot(float x, float y, TextureRegion tex) { drawSlot(x, y, tex, 1f, false); }
	void drawSlot(float x, float y, TextureRegion tex, float scale) {
		drawSlot(x, y, tex, scale, false);
	}
	void drawSlot(float x, float y, TextureRegion tex, float scale, boolean selected) {
		uiKitRenderer.drawSlot(x, y, tex, scale, selected);
	}

	/**
	 * -1 means no ground item is in reach, so nothing is sent. The request is noted locally before
	 * the packet goes out.
	 */
	void requestPickup() {
		if (nearestGroundItemId == -1)
			return;
		notePickupRequest(nearestGroundItemId);
		NetworkHelper.ItemPickupPacket p = new NetworkHelper.ItemPickupPacket();
		p.entityId = nearestGroundItemId;
		game.client.sendTCP(p);
		Gdx.app.log("Pickup", "Pedido de coleta para GroundID: " + nearestGroundItemId);
	}

	void drawKeyLabel(float sx, float hudLocalH, int key) {
		uiKitRenderer.drawKeyLabel(sx, hudLocalH, key);
	}

	void outlineHudSlot(int i) {
		quickSlots.outlineHudSlot(i);
	}
}
