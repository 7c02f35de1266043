package com.renrarel.client.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.renrarel.client.RavionGame;
import com.renrarel.client.Vistoria;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.effects.MagicEffects;
import com.renrarel.client.effects.ParticleEngine25D;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.client.world.FootShadow;
import com.renrarel.client.world.FreeObjects;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.Vocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

public class MainGameScreen implements Screen, Vistoria.Target, WorldQueryContext {
    // Ordem de prioridade das condições que tingem o jogador
    private static final String[] TINT_ORDER = {"FIRE", "POISON", "ENERGY", "FREEZING",
            "CURSED", "DAZZLED", "BLEEDING", "DROWN"};
    // Mesma ordem de TINT_ORDER
    private static final Color[] TINT_COLORS = new Color[TINT_ORDER.length];
    static final Color UI_GOLD;

    final RavionGame game;
    Array<TiledMap> maps = new Array<>();
    Array<Float> mapOffsetX = new Array<>(), mapOffsetY = new Array<>();
    OrthographicCamera camera;
    NetworkHelper.CharacterInfo charInfo;

    MagicEffects magicEffects;
    ParticleEngine25D particles;
    float stateTime = 0f;
    private float freeDt;

    /** Índices dos free objects visíveis (reusado a cada query). */
    private final IntArray freeVisible = new IntArray(256);
    private final Color tintOut = new Color();

    boolean isChatOpen = false;

    List<ActiveMagic> activeMagics = new ArrayList<>();

    static class ActiveMagic {
        float x, y;
        Animation<TextureRegion> anim;
        float stateTime;
        boolean nativeSize; // desenha no tamanho próprio da animação

        public ActiveMagic(float x, float y, Animation<TextureRegion> anim) {
            this.x = x; this.y = y; this.anim = anim; this.stateTime = 0;
        }
    }
    final VocationChooserModal vocationChooserModal = new VocationChooserModal(this);
    final GameUiKitRenderer uiKitRenderer = new GameUiKitRenderer(this);
    final QuickSlotBarController quickSlots = new QuickSlotBarController(this);
    boolean isConfigOpen = false;
    int configMenuType = 0; // 5 = escolha de exercício (openExercisePicker)
    final ControlsPanel controlsPanel = new ControlsPanel(this);
    final HudLayout hudLayout = new HudLayout(this, controlsPanel);
    final OutfitPanel outfitPanel = new OutfitPanel(this);
    final VaultPanel vaultPanel = new VaultPanel(this);
    final InventoryPanel inventoryPanel = new InventoryPanel(this);

    String statusMessage;
    Color statusMessageColor = Color.WHITE;
    long statusMessageUntil;

    final GameHudRenderer hudRenderer = new GameHudRenderer(this);
    final CombatAlertBanner alertBanner = new CombatAlertBanner();

    Texture footShadowTex; // textura cacheada p/ FootShadow.contact (free objects)
    // nomes em inglês dos mobs por entityId: o MobInfo guarda o nome
    // traduzido (Names.mob); este mapa preserva o original para
    // re-traduzir (retranslateMobs).
    final Map<Integer, String> mobEnglish = new ConcurrentHashMap<>();
    long exerciseDummyAt;
    int exerciseDummyId = -1;

    // id do item no chão mais próximo (alvo do botão Pickup)
    int nearestGroundItemId = -1;

    float visualX, visualY;

    // Free objects dos mapas do andar do jogador, no mesmo Y-sort das criaturas;
    // as RenderEntity ficam cacheadas em free.user.
    private void queueFreeObjects(List<RenderEntity> out, boolean withShadow, float freeDt) {
        // The cached RenderEntity lambdas read this.freeDt at draw time. Capturing the parameter
        // instead would freeze the dt of the frame that created them.
        this.freeDt = freeDt;
        int floor = playerFloor();
        float viewW = camera.viewportWidth * camera.zoom, viewH = camera.viewportHeight * camera.zoom;
        float camX = camera.position.x - viewW / 2f, camY = camera.position.y - viewH / 2f;
        for (int m = 0; m < maps.size; m++) {
            if (mapFloor(m) != floor) continue;
            FreeObjects free = FreeObjects.of(maps.get(m));
            if (free.isEmpty()) continue;
            float ox = mapOffsetX.get(m), oy = mapOffsetY.get(m);
            // The camera rectangle is shifted into map-local coordinates because each map is
            // placed at its own offset.
            free.query(camX - ox, camY - oy, viewW, viewH, freeVisible);
            for (int p = 0; p < freeVisible.size; p++) {
                int i = freeVisible.items[p];
                // free.user holds one RenderEntity per object, built once and reused every frame.
                // Its sort key keeps the offsets from when it was created.
                RenderEntity re = (RenderEntity) free.user[i];
                if (re == null) {
                    // The sort key and the draw call use the same 11 px shift.
                    re = new RenderEntity(free.base(i) + oy + 11f, () ->
                            free.draw(game.batch, i, ox, oy, visualX, visualY - 11f, this.freeDt));
                    free.user[i] = re;
                }
                out.add(re);
                // The shadow is drawn right away while queueing, before the sorted pass runs. Its
                // width is 70% of the object width capped at 72 px: 40 gives 28, 120 gives 72.
                if (withShadow && free.casts(i)) {
                    FootShadow.contact(game.batch, footShadowTex, free.x[i] + ox + free.w[i] / 2f,
                            free.base(i) + oy + 1f, Math.min(free.w[i] * 0.7f, 72f));
                }
            }
        }
    }

    // Elemento de partícula por effectId do SpellEffectPacket; null = sem partículas.
    private static String spellElement(int effectId) {
        switch (effectId) {
            case 40: return "HOLY";
            case 7: case 16: case 37: case 1078: case 1031: case 1032: return "FIRE";
            case 21: case 55: case 17: case 1070: case 45: case 46: case 47: case 1037: case 1038: return "EARTH";
            case 12: case 38: case 1069: case 48: case 1033: case 1034: case 1039: return "ENERGY";
            case 51: case 53: case 1079: case 42: case 43: case 44: case 1035: case 1036: return "ICE";
            case 26: return "DROWN";
            default: return null;
        }
    }

    // Jato de água do lançador até o alvo para spells de ICE/DROWN.
    private boolean waterJet(NetworkHelper.SpellEffectPacket packet, boolean skip) {
        if (!skip && particles != null && Juice.on(Juice.Fx.SPELL_FX)) {
            String element = spellElement(packet.effectId);
            // Only ICE and DROWN get a jet. A false return means nothing was drawn.
            if (!"ICE".equals(element) && !"DROWN".equals(element)) {
                return false;
            }
            // Tile to pixel is tile * 24 + 12 horizontally and + 4 vertically. The target is
            // truncated to its tile by the int cast; the source is not.
            particles.waterJet(packet.fromX * 24f + 12f, packet.fromY * 24f + 4f, 16f,
                    (int) packet.toX * 24 + 12f, (int) packet.toY * 24 + 4f, "ICE".equals(element));
            return true;
        }
        return false;
    }

    // Burst no tile alvo (se não pulado) e em até 10/4 tiles atingidos da área.
    private void spellParticles(NetworkHelper.SpellEffectPacket packet, boolean skipCenter) {
        if (particles != null && Juice.on(Juice.Fx.SPELL_FX)) {
            String element = spellElement(packet.effectId);
            if (element != null) {
                int tx = (int) packet.toX;
                int ty = (int) packet.toY;
                if (!skipCenter) {
                    spellBurst(element, tx * 24 + 12f, ty * 24 + 4f, true);
                }
                // Caps extra bursts per spell at 10, or 4 without Juice.lots(). Area tiles past
                // the cap get nothing.
                int budget = Juice.lots() ? 10 : 4;
                // tilesY is read with the same index, so it must be at least as long as tilesX.
                for (int k = 0; k < packet.tilesX.size() && budget > 0; k++) {
                    int x = packet.tilesX.get(k).intValue();
                    int y = packet.tilesY.get(k).intValue();
                    // The target tile is skipped here so it never bursts twice.
                    if (x != tx || y != ty) {
                        spellBurst(element, x * 24 + 12f, y * 24 + 4f, false);
                        budget--;
                    }
                }
            }
        }
    }

    private void spellBurst(String element, float x, float y, boolean you) {
        // An element with no case here draws nothing.
        switch (element) {
            case "FIRE":   particles.fireBurst(x, y, you); break;
            case "ICE":    particles.splash(x, y, true, you); break;
            case "ENERGY": particles.arcaneNova(x, y, you); break;
            case "HOLY":
                particles.torrent(x, y, you, 1.0f, 0.88f, 0.45f); break;
            case "EARTH":  particles.windSwirl(x, y, you); break;
            case "DROWN":  particles.splash(x, y, false, you); break;
        }
    }

    /** Cor por elemento de dano; null = sem elemento conhecido. */
    @Override
    public Color elementColor(String element) {
        if (element == null) return null;
        // Case-insensitive. EARTH and POISON share the same green.
        switch (element.toUpperCase()) {
            case "ICE":    return Color.valueOf("70d0ffff");
            case "FIRE":   return Color.valueOf("ff9a00ff");
            case "ENERGY": return Color.valueOf("b04cffff");
            case "HOLY":   return Color.valueOf("ffff66ff");
            case "DEATH":  return Color.valueOf("8b1a1aff");
            case "EARTH":
            case "POISON": return Color.valueOf("00c000ff");
            case "DROWN":  return Color.valueOf("3c78ffff");
            default:       return null;
        }
    }

    /** Id do efeito de hit por elemento de dano; 0 = elemento desconhecido. */
    private static int elementHitEffect(String element) {
        if (element == null) return 0;
        switch (element.toUpperCase()) {
            case "PHYSICAL": return 1;
            case "FIRE":     return 16;
            case "ICE":      return 44;
            case "EARTH":    return 17;
            case "DROWN":    return 26;
            case "HOLY":     return 40;
            case "DEATH":    return 39;
            case "ENERGY":   return 12;
            default:         return 0;
        }
    }

    /** Spawna a animação de hit do elemento sobre a posição (world px). */
    boolean spawnElementEffect(float worldX, float worldY, String element) {
        int code = elementHitEffect(element);
        if (code <= 0) return false;
        // MagicEffects is created lazily on first use.
        if (magicEffects == null) magicEffects = new MagicEffects();
        if (!magicEffects.hasEffect(code)) return false;
        Animation<TextureRegion> a = magicEffects.effect(code);
        if (a == null) return false;
        ActiveMagic am = new ActiveMagic(worldX, worldY, a);
        // Hit effects draw at the animation's own size.
        am.nativeSize = true;
        activeMagics.add(am);
        return true;
    }

    static String[] conditionLook(String condition) {
        for (String[] look : CONDITION_LOOK) {
            if (look[0].equals(condition)) {
                return look;
            }
        }
        return null;
    }

    // Tintura pulsante da primeira condição ativa em TINT_ORDER; null = nenhuma.
    private Color conditionTint() {
        for (int i = 0; i < TINT_ORDER.length; i++) {
            if (game.spellBook.hasCondition(TINT_ORDER[i])) {
                // Pulses between 0.10 and 0.60 toward the condition color, with a period of about
                // 1.05 s.
                float amount = (float) Math.sin(stateTime * 6f) * 0.25f + 0.35f;
                // Returns the shared tintOut instance, so the next call overwrites it. Callers
                // must not keep the reference.
                return tintOut.set(1f, 1f, 1f, 1f).lerp(TINT_COLORS[i], amount);
            }
        }
        return null;
    }

    void drawConditionIcons(float x, float y) {
        hudRenderer.drawConditionIcons(x, y);
    }

    boolean needsVocationChoice() {
        return charInfo != null && !charInfo.vocationChosen;
    }

    void renderVocationChooser() {
        vocationChooserModal.render();
    }

    boolean handleVocationChooserClick(Vector3 touch) {
        return vocationChooserModal.handleClick(touch);
    }

    void notifyStatus(String message, Color color) {
        showStatus(message, color);
    }

    static boolean nonPvpWorld() {
        return GameConfig.WORLD_TYPE == GameConfig.WorldType.NON_PVP;
    }

    float[] inventoryMenuButton() {
        if (!isChatOpen && !isConfigOpen) {
            return hudLayout.toScreen(18, 768f, 650f, 70f, 70f);
        }
        // null means the button is hidden while chat or config is open.
        return null;
    }

    float[] pickupButton() {
        // Shown only when a ground item is in range.
        if (!isChatOpen && !isConfigOpen && nearestGroundItemId != -1) {
            return hudLayout.toScreen(19, 1200f, 578f, 70f, 70f);
        }
        return null;
    }

    // Primeiro quickslot com item (tipo 3) aceito pelo predicado: fixos primeiro, depois os extras.
    int quickSlotWithItem(IntPredicate accepts) {
        // Slots 4 to 6 are checked before 0 to 3. Extra slots start at index 7. Type 3 marks an
        // item, and content[1] is passed to the predicate.
        int[] order = {4, 5, 6, 0, 1, 2, 3};
        for (int i = 0; i < order.length; i++) {
            int slot = order[i];
            int[] content = quickSlots.slotContent(slot);
            if (content != null && content[0] == 3 && accepts.test(content[1])) {
                return slot;
            }
        }
        for (int i = 0; i < controlsPanel.cfg().extraSlots; i++) {
            int slot = i + 7;
            int[] content = quickSlots.slotContent(slot);
            if (content != null && content[0] == 3 && accepts.test(content[1])) {
                return slot;
            }
        }
        // -1 means no quickslot holds an accepted item.
        return -1;
    }

    float[] menuCloseButton() {
        // Built from fixed coordinates plus the menu nav offset, not through hudLayout. A new
        // array is returned on every call.
        return new float[]{1200f + uiKitRenderer.menuNavDx(), 650f + uiKitRenderer.menuNavDy(), 70f, 70f};
    }

    float[] menuToggleButton() {
        return hudLayout.toScreen(18, 1200f, 650f, 70f, 70f);
    }

    float[] joystickRect() {
        if (hudLayout.joystickOn()) {
            return hudLayout.rect(16);
        }
        return null;
    }

    void showAlert(String title, String text) {
        alertBanner.show(this, title, text);
    }

    void showStatus(String statusMessage, Color statusMessageColor) {
        this.statusMessage = statusMessage;
        this.statusMessageColor = statusMessageColor;
        // The message stays visible for 2 seconds.
        statusMessageUntil = System.currentTimeMillis() + 2000L;
    }

    public String[] getColorsForClass(String cls) {
        return outfitPanel.getColorsForClass(cls);
    }

    public int[] getSelectedRForClass(String cls) {
        return outfitPanel.getSelectedRForClass(cls);
    }

    public int[] getSelectedCForClass(String cls) {
        return outfitPanel.getSelectedCForClass(cls);
    }

    // Reduz o nome da classe a MAGE, PALLY ou KINA (padrão).
    String normClass(String cls) {
        if (cls == null) return "KINA";
        String upper = cls.toUpperCase();
        // MAGE is tested before PALLY, so a name containing both maps to MAGE.
        if (upper.contains("MAGE") || upper.contains("SORCERER") || upper.contains("DRUID")) return "MAGE";
        if (upper.contains("PALLY") || upper.contains("PALADIN")) return "PALLY";
        return "KINA";
    }

    boolean druidVisual() {
        return charInfo != null && charInfo.vocationId == Vocation.DRUID.id;
    }

    boolean monkVisual() {
        return charInfo != null && charInfo.vocationId == Vocation.MONK.id;
    }

    String shaderClass(String cls) {
        String norm = normClass(cls);
        // DRUID only when the class reduces to MAGE, and MONK only when it falls back to KINA. The
        // vocation alone does not switch the shader.
        if ("MAGE".equals(norm) && druidVisual()) return "DRUID";
        return "KINA".equals(norm) && monkVisual() ? "MONK" : norm;
    }

    static class RenderEntity implements Comparable<RenderEntity> {
        float y;
        Runnable render;
        public RenderEntity(float y, Runnable render) { this.y = y; this.render = render; }
        @Override
        public int compareTo(RenderEntity o) {
            // Sorting ascending therefore draws higher y first, so entities lower on screen are
            // painted over them.
            return Float.compare(o.y, this.y); // Inverted so larger Y renders first (background)
        }
    }

    void retranslateMobs() {
        for (MobInfo mob : MobManager.get().getAllMobs()) {
            String original = mobEnglish.get(mob.entityId);
            // Mobs with no stored English name keep their current name.
            if (original != null && !original.isEmpty()) {
                mob.mobName = Names.mob(mob.mobId, original);
            }
        }
    }

    void openExercisePicker(int dummyId) {
        exerciseDummyId = dummyId;
        // Records when the picker was opened for this dummy.
        exerciseDummyAt = System.currentTimeMillis();
        // The selected inventory item is cleared so it is not carried into the picker menu.
        inventoryPanel.clearSelectedItem();
        isConfigOpen = true;
        configMenuType = 5;
        showStatus(T.t("misc.pick_exercise"), UI_GOLD);
    }

    public int[] bankDigits() { return vaultPanel.bankDigits; }

    /** Contagem curta de itens no chão: 999, 1.5k, 12k, 3kk. */
    static String groundCount(long n) {
        if (n < 1000) return String.valueOf(n);
        String suf = n < 1_000_000 ? "k" : "kk";
        long div = n < 1_000_000 ? 1000 : 1_000_000;
        long w = n / div;
        if (w >= 10) return w + suf;
        // Worked examples: 1500 gives 1.5k, 1050 gives 1k because the decimal digit is truncated,
        // not rounded, 12345 gives 12k with no decimal from 10 up, and 3000000 gives 3kk.
        long f = (n % div) * 10 / div; // 1 casa decimal (1.5k)
        return f == 0 ? w + suf : w + "." + f + suf;
    }

    public int getMaxInventorySlots() {
        int backpack = backpackSlots();
        if (charInfo == null) return backpack;
        // The server value is used only between the backpack size and 32 above it. With a 20-slot
        // backpack, 24 is taken and 60 is ignored.
        int serverTable = Math.round(charInfo.maxCap);
        if (serverTable >= backpack && serverTable <= backpack + 32) {
            backpack = serverTable;
        }
        // Then raised to cover the highest occupied non-quiver slot, so an item in slot 29 makes
        // this at least 30.
        if (charInfo.inventory != null) {
            for (NetworkHelper.ItemInfo item : charInfo.inventory) {
                if (item.slot >= 0 && !GameConfig.inQuiver(item.slot)) {
                    backpack = Math.max(backpack, item.slot + 1);
                }
            }
        }
        return backpack;
    }

    private int backpackSlots() {
        if (charInfo == null) return 20;
        if (charInfo.equipBackpack > 0) {
            // equipBackpack is first matched as an inventory item id to reach its template. The
            // break stops at the first match even without a usable template and falls through to
            // reading equipBackpack as a template id.
            if (charInfo.inventory != null) {
                for (NetworkHelper.ItemInfo inv : charInfo.inventory) {
                    if (inv.id == charInfo.equipBackpack) {
                        NetworkHelper.ItemTemplate tpl = game.itemTemplates.get(inv.templateId);
                        if (tpl != null && tpl.slots > 0) return tpl.slots;
                        break;
                    }
                }
            }
            NetworkHelper.ItemTemplate tpl = game.itemTemplates.get(charInfo.equipBackpack);
            if (tpl != null && tpl.slots > 0) return tpl.slots;
        }
        // Default of 20 when no character, no backpack, or no template with slots is found.
        return 20;
    }

}
