package com.renrarel.client.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.renrarel.client.RavionGame;
import com.renrarel.client.ScreenMode;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.entities.MobManager;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.StaffRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntConsumer;

public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {

    /** Entity rendering + overhead chat. */
    final EntityOverheadRenderer overheadRenderer = new EntityOverheadRenderer(this);
    ExtendViewport hudViewport;
    Animation<TextureRegion> mageSkillAnim;

    // ── State ─────────────────────────────────────────────────────────────────
    List<Vector2> currentPath = new ArrayList<>();
    String currentDir = "down";
    String atkDir = "down";
    float cooldownSpin = 0;
    // ── Chat modal ────────────────────────────────────────────────────────────
    boolean isChatOpen = false;
    final ChatModal chatModal = new ChatModal(this);

    /**
     * One running effect. x and y are pixel centres, and stateTime starts at zero for each new
     * instance.
     */
    static class ActiveMagic {
        float x, y, stateTime;
        boolean nativeSize; // true when loaded from a real spell-effect sprite
        Animation<TextureRegion> anim;
        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) {
            this.x = x; this.y = y; this.anim = anim; this.stateTime = 0f;
        }
    }
    List<ActiveMagic> activeMagics = new ArrayList<>();
    MagicEffects magicEffects;

    List<ActiveProjectile> activeProjectiles = new ArrayList<>();
    final QuickSlotBarController quickSlots = new QuickSlotBarController(this);
    int slotPickPreset = 0;
    int slotPickRuneTpl = 0;
    int slotPickSpellId = 0;

    /**
     * -1 means no selected mob.
     */
    int selectedMobId = -1;
    /**
     * -1 means no entity is followed.
     */
    int followEntityId = -1;
    float cooldownAtk = 0;
    float cooldownAtkKina = 0;
    float cooldownAtkMage = 0;
    float cooldownAtkPally = 0;
    float cooldownSpinKina = 0;
    /**
     * Null when no attack is running; cancelAttackAnimation resets it.
     */
    String attackingClass = null; // class owning current attack

    // Config modal
    boolean isConfigOpen = false;
    // Tab numbers: 4 status, 7 store, 8 spells, 9 prey, 10 bestiary, 11 rewards,
    // 12 helper, 13 hunt, 14 quests, 16 analyzer.
    final MenuSections menuSectionsNav = new MenuSections(ScreenMode.available());
    int configMenuType = 0;
    final SpellsPanel spellsPanel = new SpellsPanel(this);
    final AnalyzerPanel analyzerPanel = new AnalyzerPanel(this);
    final GmDashboardPanel dashboard = new GmDashboardPanel(this);
    /** Guild panel. */
    final GuildPanel guildPanel = new GuildPanel(this);
    /** HUD customizer. */
    final HudLayout hudLayout = new HudLayout(this, controlsPanel);
    /** Hunt Finder panel. */
    final HuntFinderPanel huntPanel = new HuntFinderPanel(this);
    /** Quest log panel. */
    final QuestLogPanel questPanel = new QuestLogPanel(this);
    /** Prey panel. */
    final PreyPanel preyPanel = new PreyPanel(this);
    /** Rewards panel. */
    final RewardsPanel rewardsPanel = new RewardsPanel(this);
    /** Bestiary panel. */
    final BestiaryPanel bestiaryPanel = new BestiaryPanel(this);
    /** Store panel. */
    final GameStorePanel gameStorePanel = new GameStorePanel(this);
    /** Payment panel. */
    final StorePaymentPanel storePanel = new StorePaymentPanel(this);
    /** Status panel. */
    final StatusPanel statusPanel = new StatusPanel(this);
    /** Imbuement panel. */
    final ImbuementPanel imbuementPanel = new ImbuementPanel(this);
    /** Forge panel. */
    final ForgePanel forgePanel = new ForgePanel(this);
    /** Player market. */
    final MarketPanel marketPanel = new MarketPanel(this);
    /** Ravion Helper panel. */
    final RavionHelperPanel helperPanel = new RavionHelperPanel(this);
    private final GameVistoriaController vistoriaController = new GameVistoriaController(this);

    final RavionGame game;
    Texture texGoldIcon;

    // ── Movement streaming ────────────────────────────────────────────────────
    NetworkHelper.CharacterInfo charInfo;
    /**
     * Local position in pixels; tile lookups divide by 24.
     */
    float predictedX, predictedY;

    /**
     * The match is case-insensitive, and a null template is never a potion.
     */
    static boolean isPotion(NetworkHelper.ItemTemplate template) {
        return template != null && "POTION".equalsIgnoreCase(template.type);
    }

    // ── Quick slots (delegated to the quick-slot bar controller) ─────────────
    boolean slotHasContent(int slot) { return quickSlots.slotHasContent(slot); }
    int[] slotContent(int slot) { return quickSlots.slotContent(slot); }
    void clearSlotContent(int slot) { quickSlots.clearSlotContent(slot); }
    boolean setPickContent(int[] content) { return quickSlots.setPickContent(content); }
    void startSlotMove(int slot, boolean fromPicker) { quickSlots.startSlotMove(slot, fromPicker); }
    void finishSlotMove(int from, int to, int mode) { quickSlots.finishSlotMove(from, to, mode); }
    void beginSlotPress(int slot, int pointer, float x, float y) { quickSlots.beginSlotPress(slot, pointer, x, y); }
    void useHudSlot(int slot) { quickSlots.useHudSlot(slot); }
    void pollSlotPress(float delta) { quickSlots.pollSlotPress(delta); }
    void dropSlotDrag(int slot, int pointer, float x, float y) { quickSlots.dropSlotDrag(slot, pointer, x, y); }
    boolean slotTapTakenThisFrame() { return quickSlots.slotTapTakenThisFrame(); }
    void drawSlotDrag() { quickSlots.drawSlotDrag(); }
    void openSlotMenu(int slot) { quickSlots.openSlotMenu(slot); }
    float[] slotMenuBtn(int index) { return quickSlots.slotMenuBtn(index); }
    void drawSlotMenu() { quickSlots.drawSlotMenu(); }
    boolean pickTap(int index) { return quickSlots.pickTap(index); }
    void handleSlotMenuTap(Vector3 touch) { quickSlots.handleSlotMenuTap(touch); }
    void equipRuneToHud(NetworkHelper.ItemTemplate template) { quickSlots.equipRuneToHud(template); }
    void outlineAllSlots() { quickSlots.outlineAllSlots(); }
    static int slotElem(int slot) { return QuickSlotBarController.slotElem(slot); }
    float[] hudSlotBase(int slot) { return quickSlots.hudSlotBase(slot); }
    float[] hudSlotRect(int slot) { return quickSlots.hudSlotRect(slot); }
    void hudElem(int elem) { quickSlots.hudElem(elem); }
    int hudSlotAt(float x, float y) { return quickSlots.hudSlotAt(x, y); }
    void hudGroupReset() { quickSlots.hudGroupReset(); }
    void useExtraSlot(int slot) { quickSlots.useExtraSlot(slot); }
    boolean fixedOverride(int slot) { return quickSlots.fixedOverride(slot); }
    void setFixedContent(int slot, int type, int id) { quickSlots.setFixedContent(slot, type, id); }
    void useFixedContent(int slot) { quickSlots.useFixedContent(slot); }
    void useSlotContent(int type, int id) { quickSlots.useSlotContent(type, id); }
    void usePresetSlot(int preset) { quickSlots.usePresetSlot(preset); }
    TextureRegion presetIcon(int preset) { return quickSlots.presetIcon(preset); }
    TextureRegion slotContentIcon(int type, int id) { return quickSlots.slotContentIcon(type, id); }
    String slotContentName(int type, int id) { return quickSlots.slotContentName(type, id); }
    void usePotionSlot(boolean mana) { quickSlots.usePotionSlot(mana); }
    void pollTouches() { quickSlots.pollTouches(); }
    int lockHoldPointer(int pointer) { return quickSlots.lockHoldPointer(pointer); }
    boolean lockActive() { return quickSlots.lockActive(); }
    void clearSpellSlot(int slot) { quickSlots.clearSpellSlot(slot); }

    /** Face direction 0 down, 1 up, 2 left, 3 right and tell the server. */
    void turnTo(int direction) {
        // Values outside 0–3 are ignored and send nothing. A valid value always sends a packet,
        // even when the facing is unchanged.
        if (direction >= 0 && direction <= 3) {
            currentDir = direction == 0 ? "down" : direction == 1 ? "up" : direction == 2 ? "left" : "right";
            NetworkHelper.TurnPacket packet = new NetworkHelper.TurnPacket();
            packet.direction = direction;
            game.client.sendTCP(packet);
        }
    }

    /** Turn along the dominant axis toward a world point. */
    void turnToward(float targetX, float targetY) {
        float dx = targetX - predictedX, dy = targetY - predictedY;
        // Under one unit on both axes the facing is kept. Ties go to the horizontal axis, e.g. dx
        // 5 and dy -5 turns right.
        if (Math.abs(dx) < 1f && Math.abs(dy) < 1f) return;
        turnTo(Math.abs(dx) >= Math.abs(dy) ? (dx > 0f ? 3 : 2) : (dy > 0f ? 1 : 0));
    }

    /** The selected mob, or null when none is selected or it is dead. */
    MobInfo selectedTarget() {
        // A dead selected mob gives null but keeps selectedMobId set.
        if (selectedMobId == -1) return null;
        for (MobInfo mob : MobManager.get().getMobs()) {
            if (mob.entityId == selectedMobId) return mob.dead ? null : mob;
        }
        return null;
    }

    static boolean hudUsable(NetworkHelper.ItemInfo item, int slot) { return QuickSlotBarController.hudUsable(item, slot); }
    NetworkHelper.ItemInfo firstOfTemplate(int templateId) { return quickSlots.firstOfTemplate(templateId); }
    int countOfTemplate(int templateId) { return quickSlots.countOfTemplate(templateId); }
    void drawRuneSlot() { quickSlots.drawRuneSlot(); }
    void useRuneSlot() { quickSlots.useRuneSlot(); }
    void useRuneOnTargetOrPick(NetworkHelper.ItemInfo rune) { quickSlots.useRuneOnTargetOrPick(rune); }
    boolean drawRuneCooldown(float x, float y, NetworkHelper.ItemTemplate template) {
        return quickSlots.drawRuneCooldown(x, y, template);
    }

    /**
     * Every class cooldown and the spin timers are zeroed together, and the attack direction
     * follows the current facing.
     */
    void cancelAttackAnimation() {
        cooldownAtk = 0f;
        cooldownAtkKina = 0f;
        cooldownAtkMage = 0f;
        cooldownAtkPally = 0f;
        cooldownSpin = 0f;
        cooldownSpinKina = 0f;
        attackingClass = null;
        atkDir = currentDir;
    }

    /** The scroll handler of the open scrollable panel, or null. */
    IntConsumer listScroller() {
        // The first open panel wins, in this order: dashboard, guild, config tab, imbuement,
        // forge, market. A config tab without a scroller here falls through to the later panels.
        if (dashboard.isOpen()) return dashboard::scroll;
        if (guildPanel.isOpen()) return guildPanel::scroll;
        if (isConfigOpen) {
            // The store scrolls only while the payment panel is closed and the wardrobe view is
            // not shown.
            if (configMenuType == 7) return !storePanel.isOpen() && !gameStorePanel.isWardrobe() ? gameStorePanel::scroll : null;
            if (configMenuType == 4) return statusPanel.scrollable() ? statusPanel::scroll : null;
            if (configMenuType == 9) return preyPanel::scroll;
            if (configMenuType == 10) return bestiaryPanel::scroll;
            if (configMenuType == 13) return huntPanel::scroll;
            if (configMenuType == 14) return questPanel::scroll;
            if (configMenuType == 8) return spellsPanel::scroll;
        }
        if (imbuementPanel.isOpen()) return imbuementPanel::scroll;
        if (forgePanel.isOpen()) return forgePanel::scroll;
        return marketPanel.isOpen() ? marketPanel::scroll : null;
    }

    Collection<NetworkHelper.ItemTemplate> allItemTemplates() {
        return game.itemTemplates.values();
    }

    void uiItemIcon(int templateId, float x, float y, float size) {
        NetworkHelper.ItemTemplate template = game.itemTemplates.get(templateId);
        // A missing template or icon draws nothing.
        TextureRegion region = template != null && template.icon != null ? game.getItemTexture(template.icon) : null;
        if (region != null) game.batch.draw(region, x, y, size, size);
    }

    boolean isStaffClient() {
        // Without character info the client never counts as staff.
        return charInfo != null && StaffRole.isStaff(charInfo.role);
    }

    boolean staffCan(StaffRole.Perm perm) {
        return charInfo != null && StaffRole.can(charInfo.role, perm);
    }

    Vector3 hudUnproject(Vector3 vector) { return hudViewport.unproject(vector); }

    boolean onAndroid() { return game.onAndroid(); }

    String storeClassCategory() {
        // No character info, or any class other than mage or paladin, falls back to the Knight
        // category.
        String cls = normClass(charInfo != null ? charInfo.className : null);
        if ("MAGE".equals(cls)) return "Mage";
        if ("PALLY".equals(cls)) return "Paladin";
        return "Knight";
    }

    /**
     * Config and chat are closed first so neither stays open under the HUD editor.
     */
    void openHudEditor() {
        isConfigOpen = false;
        isChatOpen = false;
        hudLayout.openEditor();
    }

    StorePaymentPanel storePanel() { return storePanel; }

    String siteUrl() { return game.siteUrl(); }

    /**
     * Unlike openConfigTab, the store tab is neither remembered in menuSectionsNav nor made open
     * through isConfigOpen.
     */
    void openStoreOffer(String offerType) {
        configMenuType = 7;
        gameStorePanel.onOpen();
        gameStorePanel.openOfferType(offerType);
    }

    static void hideDummyLayers(TiledMap map) {
        for (MapLayer layer : map.getLayers()) {
            // A null layer name counts as empty. The match is trimmed and case-insensitive, and
            // the layer is hidden, not removed.
            if ("dummies".equalsIgnoreCase(layer.getName() != null ? layer.getName().trim() : "")) layer.setVisible(false);
        }
    }

    /** Select a mob as target; no target inside a safe zone. */
    void setHelperTarget(int selectedMobId) {
        // The player's own predicted tile decides the safe zone; there the selection is cleared
        // whatever id was passed.
        if (isSafeZoneTile((int) Math.floor(predictedX / 24f), (int) Math.floor(predictedY / 24f))) {
            this.selectedMobId = -1;
            return;
        }
        // The lock-on effect plays only when switching to a different mob. An id of zero or less
        // leaves the current selection unchanged outside a safe zone.
        if (selectedMobId > 0 && selectedMobId != this.selectedMobId) lockOnFx(selectedMobId);
        if (selectedMobId > 0) this.selectedMobId = selectedMobId;
    }

    void closeConfigMenu() { isConfigOpen = false; }

    /**
     * This sets the tab and calls its onOpen each time, even when the tab is already selected; it
     * does not set isConfigOpen.
     */
    void openConfigTab(int configMenuType) {
        this.configMenuType = configMenuType;
        menuSectionsNav.remember(configMenuType);
        if (configMenuType == 8) spellsPanel.onOpen();
        if (configMenuType == 9) preyPanel.onOpen();
        if (configMenuType == 10) bestiaryPanel.onOpen();
        if (configMenuType == 4) statusPanel.onOpen();
        if (configMenuType == 13) huntPanel.onOpen();
        if (configMenuType == 14) questPanel.onOpen();
        if (configMenuType == 16) analyzerPanel.onOpen();
        if (configMenuType == 11) rewardsPanel.onOpen();
        if (configMenuType == 7) gameStorePanel.onOpen();
        if (configMenuType == 12) helperPanel.onOpen();
    }

    // ── Vistoria (delegated) ──────────────────────────────────────────────────
    @Override public List<String> vistoriaSteps() { return vistoriaController.vistoriaSteps(); }
    @Override public String vistoriaInfo(String step) { return vistoriaController.vistoriaInfo(step); }
    @Override public float vistoriaExtraWait(String step) { return vistoriaController.vistoriaExtraWait(step); }
    @Override public float[] vistoriaClickPoint(String step) { return vistoriaController.vistoriaClickPoint(step); }
    @Override public String vistoriaCheck(String step) { return vistoriaController.vistoriaCheck(step); }
    @Override public void vistoriaApply(String step) { vistoriaController.vistoriaApply(step); }

    void systemMessage(String text) { chatModal.systemMessage(text); }

    /** Follow an entity (-1 stops following and clears the path). */
    void setFollowEntity(int followEntityId) {
        this.followEntityId = followEntityId;
        // Stopping a follow keeps the selected mob. Starting one drops the selection, so following
        // and targeting never hold at the same time.
        if (followEntityId == -1) {
            currentPath.clear();
            return;
        }
        selectedMobId = -1;
    }

    void openPrivateChat(String name) { chatModal.openPrivateChat(name); }

    void addOverheadChat(String name, String message, Color color) {
        overheadRenderer.addOverheadChat(name, message, color, name);
    }

    void addSystemLine(NetworkHelper.ChatMessagePacket packet) { chatModal.addSystemLine(packet); }

    NetworkHelper.CharacterInfo charInfoForPanels() { return charInfo; }

    Texture goldIcon() { return texGoldIcon; }

    void sendToServer(Object packet) { game.client.sendTCP(packet); }

    RavionGame game() { return game; }

    NetworkHelper.CharacterInfo charInfo() { return charInfo; }

    public String heldCharacterName() {
        return charInfo != null ? charInfo.name : null;
    }

    // ── Spell system ──────────────────────────────────────────────────────────

    /** Arm the quick-slot picker to bind spell {@code spellId}. */
    void startSpellSlotPick(int spellId) {
        // Arms only the spell mode of the picker.
        slotPickSpellId  = spellId;
        // Clearing the preset and rune picks leaves only spell mode armed.
        slotPickPreset = slotPickRuneTpl = 0;
        isConfigOpen = false;
    }

    /** Screen position of spell slot {@code i} (clamped to 0–3). */
    float[] spellSlotPos(int i) {
        // The index is clamped, e.g. 7 uses slot 3 and -2 uses slot 0.
        return HudLayout.SPELL_SLOT_POS[Math.max(0, Math.min(3, i))];
    }

    /** Use quick slot {@code slot}: its fixed content when overridden, else its bound spell. */
    void castSpellSlot(int slot) {
        // The slot is marked before either branch, so fixed content and bound spells both record
        // it.
        markSlot(slot);
        if (fixedOverride(slot)) { useFixedContent(slot); return; }
        castSpell(game.spellBook.slot(slot));
    }
    /** Cast a spell, aimed at the selected mob when it is found. */
    void castSpell(int spellId) {
        // A spell id of zero or less means nothing is bound, and nothing is sent.
        if (spellId <= 0) return;
        NetworkHelper.SpellInfo known = game.spellBook.get(spellId);
        // Floor, not truncation, maps pixels to tiles, so predictedX -1 gives tile -1 rather than
        // 0; 50 gives tile 2.
        int tx = (int) Math.floor(predictedX / 24f), ty = (int) Math.floor(predictedY / 24f);
        // Only spells in the "attack" group are blocked in a safe zone; an unknown spell or one
        // with no groups still goes through.
        if (isSafeZoneTile(tx, ty) && known != null && known.groups != null
                && known.groups.contains("attack")) {
            showStatus(com.renrarel.client.i18n.T.t("combat.attack_pz"), Color.ORANGE);
            slotDeny(recentSlot(100L));
            return;
        }
        // A local cooldown already covers the spell: flash the slot that sent it.
        if (game.spellBook.cooldownFraction(spellId) > 0f) {
            slotDeny(recentSlot(100L));
        }
        NetworkHelper.SpellCastPacket p = new NetworkHelper.SpellCastPacket();
        p.spellId = spellId;
        // Target fields are filled only when the selected mob is still in the mob list; the mob's
        // dead flag is not checked here, unlike selectedTarget. Coordinates are truncated to int.
        if (selectedMobId != -1) {
            for (MobInfo m : MobManager.get().getMobs()) {
                if (m.entityId == selectedMobId) { p.targetEntityId = m.entityId; p.targetX = (int) m.x; p.targetY = (int) m.y; break; }
            }
        }
        game.client.sendTCP(p);
    }

    /** Play a spell's sound, burst and, when it travels, its missile. */
    void playSpellEffect(NetworkHelper.SpellEffectPacket se) {
        // MagicEffects is created on the first spell effect, not when the screen is built.
        if (magicEffects == null) magicEffects = new MagicEffects();
        String spellSound = spellSound(se.effectId);
        if (spellSound != null) playSfxAt(spellSound, se.toX + 0.5f, se.toY + 0.5f);
        final Animation<TextureRegion> loadedAnim = magicEffects.hasEffect(se.effectId)
                ? magicEffects.effect(se.effectId) : null;
        // nativeSize is true only for sprites loaded from MagicEffects; the fallback animation
        // keeps false.
        final boolean nativeSizeFlag = loadedAnim != null;   // real spell-effect sprite → native cells
        // Without a loaded effect the generic mage skill animation is used.
        final Animation<TextureRegion> effectAnim = nativeSizeFlag ? loadedAnim : mageSkillAnim;
        // The cast counts as a self-cast when source and target fall on the same tile after
        // truncation to int, e.g. from 4.9 and to 4.1 both give tile 4, so no missile is sent.
        final boolean himself = (int) se.fromX == (int) se.toX && (int) se.fromY == (int) se.toY;
        final boolean waterJet = waterJet(se, himself);
        // The burst is built once and either runs now or is handed to the missile, which runs it
        // on arrival; tile effects therefore appear only when the missile lands.
        final Runnable burst = () -> {
            spellParticles(se, waterJet);
            if (effectAnim != null) {
                // tilesX and tilesY are read in parallel by index, so tilesY must hold at least as
                // many entries as tilesX. Each tile gets its own effect at its pixel centre, e.g.
                // tile 3 gives 3 * 24 + 12 = 84.
                for (int i = 0; i < se.tilesX.size(); i++) {
                    ActiveMagic m = new ActiveMagic(se.tilesX.get(i) * 24 + 12, se.tilesY.get(i) * 24 + 12, effectAnim);
                    m.nativeSize = nativeSizeFlag;
                    activeMagics.add(m);
                }
            }
        };
        // Self-cast: no travel — fire the burst now.
        if (se.missileId > 0 && !himself) {
            // Tile coordinates become pixel centres of 24-pixel tiles, e.g. fromX 2 gives 60.
            float sx = se.fromX * 24f + 12f, sy = se.fromY * 24f + 12f;
            float tx = se.toX * 24f + 12f, ty = se.toY * 24f + 12f;
            if (magicEffects != null && magicEffects.hasMissile(se.missileId))
                magicEffects.spawnMissile(se.missileId, sx, sy, tx, ty, burst);
            else
                activeProjectiles.add(new ActiveProjectile(sx, sy, tx, ty, 415, burst));
        } else {
            burst.run();
        }
    }

}
