/*
 * Loads and holds the textures, animations, nine-patches and name shader that the main game screen
 * draws with, and writes each one into fields of the MainGameScreen passed to the constructor.
 * loadAssets does the one-time setup. applyClassSprites and changeClass swap the player's layered
 * body, weapon and attack art through a texture cache keyed by path. npcObjects, renderNpcObjects
 * and getNpcTileRegion find NPC art inside Tiled maps and cache the result for each map. Item
 * helpers pick slot frames, rarity colours and cooldown icons and read potion ranges, and dispose
 * frees what ownedTextures and textureCache hold, once.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.renrarel.client.ui.Regions;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

// Catálogo de imagens/sprites/UI/NPCs. Carrega, registra e reconstrói skins por classe.

/**
 * Catalogo de assets (texturas, regioes, animacoes, sprites de jogador/NPC) da tela
 * principal. Cria/indexa Texture/TextureRegion/Animation e le camadas de mapa,
 * consultando o estado via referencia a MainGameScreen.
 */
final class GameAssetCatalog {
    /**
     * Alias table used only by getNpcTileRegion, and only after a lookup under the given name has
     * failed. Keys must already be lower-case with no colons, because the lookup lower-cases with
     * Locale.ROOT, strips ':' and trims before calling get, and the value is then searched as a
     * fresh name.
     */
    private static final java.util.Map<String, String> NPC_MAP_NAMES = java.util.Map.of(
            "archivist velmaris", "Archivist Dedora",
            "curator rodwin", "Curator Gareth",
            "oracle ysmene", "Oracle Seraphine",
            "zafiq", "Rashid"
    );
    /**
     * Matches "min - max kind" with optional spaces around the dash, ignoring case. For example
     * "Restores 100 - 150 HP" gives group 1 = 100, group 2 = 150 and group 3 = HP, and "40-60
     * mana" matches the same way.
     */
    private static final java.util.regex.Pattern POTION_RANGE =
            java.util.regex.Pattern.compile("(\\d+)\\s*-\\s*(\\d+)\\s*(hp|mana)", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Set by the first dispose call, so later calls return at once and no texture is disposed
     * twice.
     */
    private boolean disposed;

    private final MainGameScreen screen;

    /**
     * One Texture per asset path for the class sprites loaded by applyClassSprites. Switching
     * classes again reuses the same textures instead of loading them again. Entries are only
     * removed in dispose, which also frees them, so they are not added to ownedTextures.
     */
    private final java.util.Map<String, Texture> textureCache = new HashMap<>();
    /**
     * For each TiledMap instance, the tile objects found under a layer named "npcs". It is filled
     * lazily by npcObjects, read each frame by renderNpcObjects and emptied by dispose.
     */
    final java.util.Map<TiledMap, java.util.List<com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject>> npcObjectCache = new java.util.HashMap<>();
    /**
     * Textures this class created directly and must free. Art from RavionKitArt, RavionHudArt and
     * game.getItemTexture is never added here, so dispose leaves those alone.
     */
    private final java.util.List<Texture> ownedTextures = new java.util.ArrayList<>();

    /**
     * Records the texture for dispose and returns the same object, so a constructor call can be
     * wrapped inline. A null argument is passed back without being recorded.
     */
    private Texture track(Texture texture) {
        if (texture != null) ownedTextures.add(texture);
        return texture;
    }

    /**
     * Only keeps the screen reference. Nothing is loaded until loadAssets runs, so screen fields
     * stay unset until then.
     */
    GameAssetCatalog(MainGameScreen screen) {
        this.screen = screen;
    }

    /**
     * Fills the screen's sound, texture, animation, bar and shader fields and must run before
     * anything reads them. The white pixel is created part way through, and the animation fallback
     * in the catch block below relies on it already existing. Most textures are wrapped in track
     * so that dispose can free them.
     */
    void loadAssets() {
        // Sons já carregados pela tela de loading
        screen.sfxByName.putAll(screen.loadingController.loadedSfx);
        screen.soundService.registerAll(screen.loadingController.loadedSfx);
        // The loader's map is emptied only after sfxByName and the sound service both hold the
        // sounds, so the handover happens once and the loader keeps no references to them.
        screen.loadingController.loadedSfx.clear();
        // A name lookup gives null if the loader supplied no sound under that key. The wand hit
        // sound comes from its own loader field rather than from the map.
        screen.sfxSwordHit = screen.sfxByName.get("golpe_espada");
        screen.sfxWandHit = screen.loadingController.loadedWandHit;
        screen.sfxBowHit = screen.sfxByName.get("flecha");
        screen.fxTex = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/oryx_16bit_fantasy_fx_trans.png")));
        // Indexes 0 to 4 give the base, rare, epic, legendary and mythic slot frames that
        // getSlotTextureForRarity chooses between.
        screen.slotTex = com.renrarel.client.ui.RavionKitArt.slot(0);
        screen.slotRareTex = com.renrarel.client.ui.RavionKitArt.slot(1);
        screen.slotEpicTex = com.renrarel.client.ui.RavionKitArt.slot(2);
        screen.slotLegendaryTex = com.renrarel.client.ui.RavionKitArt.slot(3);
        screen.slotMythicTex = com.renrarel.client.ui.RavionKitArt.slot(4);

        // Área de clique e contorno (nine-patch) do alvo.
        screen.clickTex = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/click_area/click_unic.png")));
        Texture clickRed = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/click_area/click_unic-red.png")));
        // With 4-pixel borders on every side, only the centre of the red outline stretches, so the
        // outline keeps the same thickness around targets of any size.
        screen.targetNinePatch = new NinePatchDrawable(new NinePatch(clickRed, 4, 4, 4, 4));
        // Ícones de ataque por classe e suas versões de cooldown.
        screen.texAtkKina = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_knight.png")));
        screen.texAtkKinaCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_knight_cd.png")));
        screen.texAtkMage = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_mage.png")));
        screen.texAtkMageCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_mage_cd.png")));
        screen.texAtkPally = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_paladin.png")));
        screen.texAtkPallyCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/atk_paladin_cd.png")));

        // Poções: sprite padrão e versão _cd (cooldown) de cada tier.
        screen.texHpNormal = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/health_potion.png")));
        screen.texHpNormalCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/health_potion_cd.png")));
        screen.texHpGreater = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/greater_health_potion.png")));
        screen.texHpGreaterCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/greater_health_potion_cd.png")));
        screen.texHpSuper = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/super_health_potion.png")));
        screen.texHpSuperCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/super_health_potion_cd.png")));
        screen.texHpUltimate = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/ultimate_health_potion.png")));
        screen.texHpUltimateCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/ultimate_health_potion_cd.png")));

        screen.texManaNormal = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/mana_potion.png")));
        screen.texManaNormalCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/mana_potion_cd.png")));
        screen.texManaGreater = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/greater_mana_potion.png")));
        screen.texManaGreaterCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/greater_mana_potion_cd.png")));
        screen.texManaSuper = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/super_mana_potion.png")));
        screen.texManaSuperCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/super_mana_potion_cd.png")));
        screen.texManaUltimate = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/ultimate_mana_potion.png")));
        screen.texManaUltimateCd = track(new Texture(com.renrarel.client.assets.AssetStore.file("items/potions/ultimate_mana_potion_cd.png")));

        // Ícones de menu
        screen.texIconKina = track(new Texture(com.renrarel.client.assets.AssetStore.file("ui/inventory/sword-no-equiped.png")));
        screen.texIconPally = track(new Texture(com.renrarel.client.assets.AssetStore.file("ui/inventory/bow-no-equiped.png")));
        screen.texIconMage = track(new Texture(com.renrarel.client.assets.AssetStore.file("ui/inventory/wand-no-equiped.png")));
        screen.texIconArrow = track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/hud/ammo_arrow.png")));
        screen.texConfigs = com.renrarel.client.ui.RavionHudArt.menuIcon("gear");
        screen.texFriends = com.renrarel.client.ui.RavionHudArt.menuIcon("people");
        screen.texMessage = com.renrarel.client.ui.RavionHudArt.menuIcon("chat");
        screen.texMinimapUI = com.renrarel.client.ui.RavionHudArt.menuIcon("map");
        // Both spellings are tried because asset lookup may be case-sensitive. If neither file
        // exists, loadTextureSafely gives back a white pixel instead of throwing.
        Texture guildTex = loadTextureSafely("ui/guild.png", "ui/Guild.png");
        // A 1-pixel-wide result, or the shared white pixel itself, counts as "no guild icon", and
        // texGuild is left null. The shared pixel is never disposed here because other fields
        // still use it.
        if (guildTex != null && (guildTex == screen.whitePixel || guildTex.getWidth() <= 1)) {
            if (guildTex != screen.whitePixel) guildTex.dispose();
            guildTex = null;
        }
        // Tracked only after the check above, so a texture that was already disposed there is not
        // recorded for a second dispose.
        if (guildTex != null) track(guildTex);
        screen.texGuild = guildTex;
        screen.texPvpInactive = com.renrarel.client.ui.RavionHudArt.menuIcon("swords");
        // The PvP states all use one swords icon, drawn with different fill and shade colour
        // pairs.
        screen.texPvpKilled = com.renrarel.client.ui.RavionHudArt.icon("swords", com.renrarel.client.ui.RavionHudArt.RED, com.renrarel.client.ui.RavionHudArt.RED_D);
        screen.texPvpDefense = com.renrarel.client.ui.RavionHudArt.icon("swords", com.renrarel.client.ui.RavionHudArt.BLUE, com.renrarel.client.ui.RavionHudArt.BLUE_D);
        // Moeda de ouro
        String[] primary = {"items/gold.png"};
        // Tries each candidate path in order and stops at the first that loads. If every path
        // fails, each failure is logged and texGoldIcon keeps whatever value it had before.
        for (String p : primary) {
            try {
                screen.texGoldIcon = track(new Texture(com.renrarel.client.assets.AssetStore.file(p)));
                // Nearest filtering keeps small pixel-art icons sharp when they are scaled,
                // instead of blurring them.
                screen.texGoldIcon.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                break;
            } catch (Exception e) {
                Gdx.app.error("MainGameScreen", "Failed to load Gold icon " + p, e);
            }
        }

        // Caveiras PVP
        screen.skullWhite = screen.game.getItemTexture("ui/skull_white.png");
        screen.skullRed = screen.game.getItemTexture("ui/skull_red.png");
        screen.skullBlack = screen.game.getItemTexture("ui/skull_black.png");
        screen.skullYellow = screen.game.getItemTexture("ui/skull_yellow.png");
        screen.skullOrange = screen.game.getItemTexture("ui/skull_orange.png");
        screen.skullGreen = screen.game.getItemTexture("ui/skull_green.png");

        screen.slotActiveTex = new NinePatchDrawable(com.renrarel.client.ui.RavionKitArt.smallPatch(2));
        screen.texBackUI = com.renrarel.client.ui.RavionHudArt.close();
        screen.texGreenBtn = com.renrarel.client.ui.RavionKitArt.smallPatch(3);
        screen.texRedBtn = com.renrarel.client.ui.RavionKitArt.smallPatch(5);
        screen.painelNP = com.renrarel.client.ui.RavionKitArt.panelDrawable(0.5f);
        screen.texPickupBtn = com.renrarel.client.ui.RavionHudArt.pickup();
        screen.texButtonStats = new NinePatchDrawable(com.renrarel.client.ui.RavionKitArt.smallPatch(0));

        // Whitepixel
        Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // The Pixmap can be disposed once the Texture constructor has uploaded it. The resulting
        // 1x1 white texture can be stretched and tinted to draw any solid rectangle.
        pix.setColor(Color.WHITE); pix.fill();
        screen.whitePixel = track(new Texture(pix));
        pix.dispose();

        // Círculo procedural 32x32
        Pixmap pixCircle = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        pixCircle.setColor(Color.WHITE);
        // Centre (16,16) with radius 16 covers the whole 32x32 pixmap, leaving the corners
        // transparent.
        pixCircle.fillCircle(16, 16, 16);
        screen.circleTex = track(new Texture(pixCircle));
        pixCircle.dispose();

        // Sombra no pé de personagens/monstros.
        screen.footShadowTex = track(com.renrarel.client.world.FootShadow.create());

        // Gradientes dos nomes (normal, GM, VIP)
        screen.texNameGradient = track(new Texture(com.renrarel.client.assets.AssetStore.file("fonts/texture-fonts.png")));
        screen.texNameGradient.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        screen.texNameGm = track(new Texture(com.renrarel.client.assets.AssetStore.file("fonts/red-font.png")));
        screen.texNameGm.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        screen.texNameVip = track(new Texture(com.renrarel.client.assets.AssetStore.file("fonts/yellow-font.png")));
        screen.texNameVip.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        // Carrega ícones do inventário
        String[] slots = {"armor", "belt", "boots", "bow", "bp", "glover-left", "glover-rigth", "helmet", "lags", "necklance", "quiver", "ring", "shild", "sword", "wand", "quiver-no-equiped"};
        for (String s : slots) {
            String filename = "ui/inventory/" + (s.endsWith("-no-equiped") ? s : s + "-no-equiped") + ".png";
            // A file that fails to load is logged, and its key is simply absent from invIcons, so
            // readers of that map must handle a null icon.
            try { screen.invIcons.put(s, track(new Texture(com.renrarel.client.assets.AssetStore.file(filename)))); } catch (Exception e) { Gdx.app.error("Inventory", "Falha ao carregar icon: " + filename); }
        }

        // One try block covers all four animations. If an exception occurs part way, the
        // animations built before it are kept and the catch block gives the missing ones a single
        // white frame.
        try {
            // Animações
            com.badlogic.gdx.utils.Array<TextureRegion> tpFrames = new com.badlogic.gdx.utils.Array<>();
            // Four frames at 0.1 s each make a 0.4 s teleport cycle.
            for (int i = 1; i <= 4; i++) {
                Texture t = track(new Texture(com.renrarel.client.assets.AssetStore.file("ui/Teleport-" + i + ".png")));
                t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                tpFrames.add(new TextureRegion(t));
            }
            screen.teleportAnim = new Animation(0.1f, tpFrames);

            com.badlogic.gdx.utils.Array<TextureRegion> mkFrames = new com.badlogic.gdx.utils.Array<>();
            mkFrames.add(new TextureRegion(track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/Sliced/fx_32x32/oryx_16bit_fantasy_fx_79.png")))));
            mkFrames.add(new TextureRegion(track(new Texture(com.renrarel.client.assets.AssetStore.file("textures/Sliced/fx_32x32/oryx_16bit_fantasy_fx_80.png")))));
            screen.mageSkillAnim = new Animation(0.15f, mkFrames);

            // Morte: frames 29-33 da folha FX (células 24x24)
            com.badlogic.gdx.utils.Array<TextureRegion> deathFrames = new com.badlogic.gdx.utils.Array<>();
            if (screen.fxTex != null) {
                // The FX sheet is treated as a grid of 24x24 cells numbered row by row. Frame i
                // sits at column i % cols and row i / cols. For example, on a 240-pixel-wide sheet
                // cols is 10, so frame 29 starts at x = 216, y = 48. If fxTex is null, the frame
                // array stays empty.
                int cols = screen.fxTex.getWidth() / 24;
                for (int i = 29; i <= 33; i++) deathFrames.add(new TextureRegion(screen.fxTex, (i % cols) * 24, (i / cols) * 24, 24, 24));
            }
            screen.animDeath = new Animation(0.12f, deathFrames);

            // Dano: frames 24-25 da folha FX
            com.badlogic.gdx.utils.Array<TextureRegion> damageFrames = new com.badlogic.gdx.utils.Array<>();
            if (screen.fxTex != null) {
                int cols = screen.fxTex.getWidth() / 24;
                for (int i = 24; i <= 25; i++) damageFrames.add(new TextureRegion(screen.fxTex, (i % cols) * 24, (i / cols) * 24, 24, 24));
            }
            screen.animDamage = new Animation(0.12f, damageFrames);

        } catch (Exception e) {
            System.err.println("[ERROR] Falha ao carregar animações: " + e.getMessage());
            // Fallbacks de um quadro (pixel branco) para as animações que faltarem
            TextureRegion empty = new TextureRegion(screen.whitePixel);
            // Only the animations still null are replaced, so those built before the failure keep
            // their real frames.
            if (screen.teleportAnim == null) screen.teleportAnim = new Animation(0.1f, new com.badlogic.gdx.utils.Array<>(new TextureRegion[]{empty}));
            if (screen.mageSkillAnim == null) screen.mageSkillAnim = new Animation(0.1f, new com.badlogic.gdx.utils.Array<>(new TextureRegion[]{empty}));
            if (screen.animDeath == null) screen.animDeath = new Animation(0.1f, new com.badlogic.gdx.utils.Array<>(new TextureRegion[]{empty}));
            if (screen.animDamage == null) screen.animDamage = new Animation(0.1f, new com.badlogic.gdx.utils.Array<>(new TextureRegion[]{empty}));
        }

        // --- ATRIBUIÇÃO DAS 4 BARRAS ---
        Texture[] bars = com.renrarel.client.ui.RavionHudArt.bars();
        // The bar textures are read by position: frame, hp, mp, then exp. The raw HUD size is set
        // to fixed values here rather than read from these textures.
        screen.frameTex = bars[0]; screen.hpTex = bars[1]; screen.mpTex = bars[2]; screen.expTex = bars[3];
        screen.rawHudW = 427; screen.rawHudH = 70;

        // --- Folha de overlay da barra de vida ---
        {
            // For example, a 100x10 source gives a 304x10 sheet: the background plate at x 0, the
            // fill plate at x 102 and the frame plate at x 204.
            Pixmap source = new Pixmap(com.renrarel.client.assets.AssetStore.file("ui/hp-green.png"));
            int w = source.getWidth(), h = source.getHeight();
            // 3 placas lado-a-lado: fundo, preenchimento, moldura, com 2 px de folga entre elas.
            Pixmap sheet = new Pixmap(w*3 + 4, h, Pixmap.Format.RGBA8888);
            // With blending off, the transparent fill and each later drawPixel write values
            // directly instead of mixing them with what is already there, so the gaps between
            // plates stay fully transparent.
            sheet.setBlending(Pixmap.Blending.None); sheet.setColor(0,0,0,0); sheet.fill();
            int xFl = w + 2, xFi = w*2 + 4;
            // Pixels RGBA8888: transparentes são ignorados, quase opacos vão para a moldura,
            // a cor 00ba3e com alpha 150 marca o preenchimento e o resto vira fundo branco.
            for (int y=0; y<h; y++) for (int x=0; x<w; x++) {
                // getPixel returns packed RGBA8888, so red is in the top byte and alpha in the
                // lowest byte.
                int p = source.getPixel(x, y); int r=(p>>>24)&0xFF, g=(p>>>16)&0xFF, b=(p>>>8)&0xFF, a=p&0xFF;
                if (a == 0) continue;
                // Frame pixels keep their original colour. Fill and background pixels are written
                // as opaque white, so the source colour is lost and only their shape is kept.
                if (a > 250) sheet.drawPixel(xFi+x, y, p);
                else if (r == 0 && g == 186 && b == 62 && a == 150) sheet.drawPixel(xFl+x, y, 0xFFFFFFFF);
                else sheet.drawPixel(x, y, 0xFFFFFFFF);
            }
            screen.overSheet = track(new Texture(sheet));
            // overFillX and overFrameX are the x offsets of the second and third plates inside
            // overSheet; the first plate starts at 0.
            screen.overW = w; screen.overH = h; screen.overFillX = xFl; screen.overFrameX = xFi;
            source.dispose(); sheet.dispose();
        }

        // The vertex stage passes the untransformed y of each vertex to the fragment stage. There,
        // y between u_bottom and u_top becomes f in 0..1, and the gradient texture is sampled at v
        // = 1 - f, so the top of the text takes the gradient's top row. Glyph luminance below 0.6
        // gives the dark border grey and above 0.95 gives the full gradient colour. u_gradient,
        // u_top and u_bottom are never set in this class, so whatever binds this shader must set
        // them.
        screen.nameShader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying float v_y;\n" +
            "void main() {\n" +
            "   v_color = a_color;\n" +
            "   v_texCoord = a_texCoord0;\n" +
            "   v_y = a_position.y;\n" +
            "   gl_Position = u_projTrans * a_position;\n" +
            "}",
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying float v_y;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform sampler2D u_gradient;\n" +
            "uniform float u_top;\n" +
            "uniform float u_bottom;\n" +
            "void main() {\n" +
            "  vec4 tex = texture2D(u_texture, v_texCoord);\n" +
            "  if (tex.a < 0.01) discard;\n" +
            "  float f = clamp((v_y - u_bottom) / (u_top - u_bottom), 0.0, 1.0);\n" +
            "  vec3 gradColor = texture2D(u_gradient, vec2(0.5, 1.0 - f)).rgb;\n" +
            "  float alpha = smoothstep(0.01, 0.1, tex.a);\n" +
            "  float lum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "  vec3 borderColor = vec3(0.149, 0.149, 0.149);\n" +
            "  vec3 finalColor = mix(borderColor, gradColor, smoothstep(0.6, 0.95, lum));\n" +
            "  gl_FragColor = vec4(finalColor, alpha) * v_color;\n" +
            "}"
        );
        // A failed compile is only logged. nameShader stays assigned, so code that uses it has to
        // check isCompiled itself.
        if (!screen.nameShader.isCompiled()) {
            System.err.println("Shader Error: " + screen.nameShader.getLog());
        }
    }

    // Cache de texturas por caminho
    Texture getCachedTexture(String path) {
        // The first call for a path loads the file and stores it; later calls return the same
        // Texture. If loading throws, the exception leaves this method and nothing is cached, so
        // the next call tries again. Many TextureRegions share each cached texture, and flipping a
        // region changes only that region, never the texture.
        if (!textureCache.containsKey(path)) {
            textureCache.put(path, new Texture(com.renrarel.client.assets.AssetStore.file(path)));
        }
        return textureCache.get(path);
    }

    // Primeiro caminho existente; senão o pixel branco (ou um novo 1x1 branco)
    Texture loadTextureSafely(String... r) {
        // Returns a new Texture for the first path that exists and loads; missing files and load
        // exceptions are skipped silently. The result is not tracked, so the caller decides who
        // disposes it.
        for (String x : r) { try { FileHandle handle = com.renrarel.client.assets.AssetStore.file(x); if (handle.exists()) return new Texture(handle); } catch (Exception ignored) {} }
        // The fallback may be the shared white pixel, which callers must not dispose. Before that
        // pixel exists, a new untracked 1x1 white texture is returned instead.
        if (screen.whitePixel != null) return screen.whitePixel;
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888); p.setColor(Color.WHITE); p.fill();
        Texture t = new Texture(p); p.dispose(); return t;
    }

    void applyClassSprites(String className) {
        // The running attack animation is cancelled before any region fields are replaced.
        screen.cancelAttackAnimation();
        PlayerAvatarRenderer av = screen.avatarRenderer;
        // The class name is matched case-insensitively. basePath is only used by the final else
        // branch, where any unknown name maps to the "Kina" folder, giving for example
        // "textures/player/Kina/player-up.png".
        String basePath = "PALLY".equalsIgnoreCase(className) ? "pally" : ("MAGE".equalsIgnoreCase(className) ? "mage" : "Kina");

        if ("KINA".equalsIgnoreCase(className)) {
            // The monk look swaps only the head, body and basic attack folders; the sword, shield
            // and spin-attack frames below always come from the Kina folder.
            String bp = screen.monkVisual() ? "textures/player/Monk/" : "textures/player/Kina/";
            av.kinaHeadU = new TextureRegion(getCachedTexture(bp+"head_up.png")); av.kinaHeadD = new TextureRegion(getCachedTexture(bp+"head_down.png")); av.kinaHeadL = new TextureRegion(getCachedTexture(bp+"head_left.png")); av.kinaHeadR = new TextureRegion(getCachedTexture(bp+"head_right.png"));
            av.kinaBodyU = new TextureRegion(getCachedTexture(bp+"body_stopped_up.png")); av.kinaBodyD = new TextureRegion(getCachedTexture(bp+"body_stopped_down.png")); av.kinaBodyL = new TextureRegion(getCachedTexture(bp+"body_stopped_left.png")); av.kinaBodyR = new TextureRegion(getCachedTexture(bp+"body_stopped_right.png"));

            av.kinaBodyWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture(bp+"body_walk_up_1.png")), new TextureRegion(getCachedTexture(bp+"body_walk_up_2.png")));
            av.kinaBodyWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture(bp+"body_walk_down_1.png")), new TextureRegion(getCachedTexture(bp+"body_walk_down_2.png")));
            av.kinaBodyWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture(bp+"body_walk_left_1.png")), new TextureRegion(getCachedTexture(bp+"body_walk_left_2.png")));
            av.kinaBodyWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture(bp+"body_walk_right_1.png")), new TextureRegion(getCachedTexture(bp+"body_walk_right_2.png")));

            av.kinaSwordU = new TextureRegion(getCachedTexture("textures/player/Kina/sword_stopped_up.png"));
            av.kinaSwordD = new TextureRegion(getCachedTexture("textures/player/Kina/sword_stopped_down.png"));
            av.kinaSwordR = new TextureRegion(getCachedTexture("textures/player/Kina/sword_stopped_right.png"));
            // The left pose is a copy of the right region, flipped. Because flip changes only the
            // region it is called on, kinaSwordR stays unflipped.
            av.kinaSwordL = new TextureRegion(av.kinaSwordR); av.kinaSwordL.flip(true, false);
            av.kinaSwordWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_right_2.png")));
            // New regions are built for the flipped walk frames because flip changes the region in
            // place. Flipping the regions held by kinaSwordWalkR would mirror the right-facing
            // walk as well.
            TextureRegion sl1 = new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_right_1.png")); sl1.flip(true, false);
            TextureRegion sl2 = new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_right_2.png")); sl2.flip(true, false);
            av.kinaSwordWalkL = new Animation(0.15f, sl1, sl2);
            av.kinaSwordWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_up_2.png")));
            av.kinaSwordWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/sword_walk_down_2.png")));

            av.kinaShieldU = new TextureRegion(getCachedTexture("textures/player/Kina/shield_stopped_up.png"));
            av.kinaShieldD = new TextureRegion(getCachedTexture("textures/player/Kina/shield_stopped_down.png"));
            av.kinaShieldL = new TextureRegion(getCachedTexture("textures/player/Kina/shield_stopped_left.png"));
            // The shield is mirrored the other way round: the right pose and right walk are
            // flipped copies of the left sprites.
            av.kinaShieldR = new TextureRegion(av.kinaShieldL); av.kinaShieldR.flip(true, false);

            av.kinaShieldWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_left_2.png")));
            TextureRegion shl1 = new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_left_1.png")); shl1.flip(true, false);
            TextureRegion shl2 = new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_left_2.png")); shl2.flip(true, false);
            av.kinaShieldWalkR = new Animation(0.15f, shl1, shl2);

            av.kinaShieldWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_up_2.png")));
            av.kinaShieldWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/Kina/shield_walk_down_2.png")));

            String ap = screen.monkVisual() ? "textures/player/Monk/MonkAtk/" : "textures/player/Kina/KnightAtk/";
            av.kinaAtkAnimU = new Animation(0.1f, new TextureRegion(getCachedTexture(ap+"atk_up_1.png")), new TextureRegion(getCachedTexture(ap+"atk_up_2.png")), new TextureRegion(getCachedTexture(ap+"atk_up_3.png")) );
            av.kinaAtkAnimD = new Animation(0.1f, new TextureRegion(getCachedTexture(ap+"atk_down_1.png")), new TextureRegion(getCachedTexture(ap+"atk_down_2.png")), new TextureRegion(getCachedTexture(ap+"atk_down_3.png")) );
            av.kinaAtkAnimL = new Animation(0.1f, new TextureRegion(getCachedTexture(ap+"atk_left_1.png")), new TextureRegion(getCachedTexture(ap+"atk_left_2.png")), new TextureRegion(getCachedTexture(ap+"atk_left_3.png")) );
            av.kinaAtkAnimR = new Animation(0.1f, new TextureRegion(getCachedTexture(ap+"atk_right_1.png")), new TextureRegion(getCachedTexture(ap+"atk_right_2.png")), new TextureRegion(getCachedTexture(ap+"atk_right_3.png")) );

            av.kinaSpinAtkU = new TextureRegion(getCachedTexture("textures/player/Kina/SpinAtk/spin_atk_up.png"));
            av.kinaSpinAtkD = new TextureRegion(getCachedTexture("textures/player/Kina/SpinAtk/spin_atk_down.png"));
            av.kinaSpinAtkL = new TextureRegion(getCachedTexture("textures/player/Kina/SpinAtk/spin_atk_left.png"));
            av.kinaSpinAtkR = new TextureRegion(getCachedTexture("textures/player/Kina/SpinAtk/spin_atk_right.png"));

            // The generic hero and walk fields point at this class's body parts, so code that
            // reads only those fields still gets the current class.
            screen.heroUp = av.kinaBodyU; screen.heroDown = av.kinaBodyD; screen.heroLeft = av.kinaBodyL; screen.heroRight = av.kinaBodyR;
            screen.walkUp = av.kinaBodyWalkU; screen.walkDown = av.kinaBodyWalkD; screen.walkLeft = av.kinaBodyWalkL; screen.walkRight = av.kinaBodyWalkR;
        }
        else if ("PALLY".equalsIgnoreCase(className)) {
            av.pallyHeadU = new TextureRegion(getCachedTexture("textures/player/pally/head_stopped_up.png")); av.pallyHeadD = new TextureRegion(getCachedTexture("textures/player/pally/head_stopped_down.png")); av.pallyHeadL = new TextureRegion(getCachedTexture("textures/player/pally/head_stopped_left.png")); av.pallyHeadR = new TextureRegion(getCachedTexture("textures/player/pally/head_stopped_right.png"));
            av.pallyBodyU = new TextureRegion(getCachedTexture("textures/player/pally/body_stopped_back.png")); av.pallyBodyD = new TextureRegion(getCachedTexture("textures/player/pally/body_stopped_down.png")); av.pallyBodyL = new TextureRegion(getCachedTexture("textures/player/pally/body_stopped_left.png")); av.pallyBodyR = new TextureRegion(getCachedTexture("textures/player/pally/body_stopped_right.png"));

            av.pallyBodyWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/body_walk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/body_walk_up_2.png")));
            av.pallyBodyWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/body_walk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/body_walk_down_2.png")));
            av.pallyBodyWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/body_walk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/body_walk_left_2.png")));
            av.pallyBodyWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/body_walk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/body_walk_right_2.png")));

            av.pallyBowStU = new TextureRegion(getCachedTexture("textures/player/pally/bow_stopped_up.png")); av.pallyBowStD = new TextureRegion(getCachedTexture("textures/player/pally/bow_stopped_down.png")); av.pallyBowStL = new TextureRegion(getCachedTexture("textures/player/pally/bow_stopped_left.png")); av.pallyBowStR = new TextureRegion(getCachedTexture("textures/player/pally/bow_stopped_right.png"));
            av.pallyBowWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_up_2.png")));
            av.pallyBowWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_down_2.png")));
            av.pallyBowWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_left_2.png")));
            av.pallyBowWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_walk_right_2.png")));
            // The first and fifth frames are null, so at 0.06 s per frame getKeyFrame returns null
            // from 0.00 to 0.06 s and from 0.24 to 0.30 s of this animation.
            av.pallyBowAtkU = new Animation(0.06f, null, new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_up_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_up_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_up_4.png")), null, new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_up_6.png")));
            av.pallyBowAtkD = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_down_6.png")));
            av.pallyBowAtkL = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_left_6.png")));
            av.pallyBowAtkR = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/bow_atk_right_6.png")));

            av.pallyQuiverStU = new TextureRegion(getCachedTexture("textures/player/pally/quiver_stopped_up.png")); av.pallyQuiverStD = new TextureRegion(getCachedTexture("textures/player/pally/quiver_stopped_down.png")); av.pallyQuiverStL = new TextureRegion(getCachedTexture("textures/player/pally/quiver_stopped_left.png")); av.pallyQuiverStR = new TextureRegion(getCachedTexture("textures/player/pally/quiver_stopped_right.png"));
            av.pallyQuiverWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_up_2.png")));
            av.pallyQuiverWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_down_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_down_2.png")));
            av.pallyQuiverWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_left_2.png")));
            av.pallyQuiverWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_walk_right_2.png")));
            av.pallyQuiverAtkU = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_up_6.png")));
            // The downward quiver attack is loaded from the "front" files, not from "down" files.
            av.pallyQuiverAtkD = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_front_6.png")));
            av.pallyQuiverAtkL = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_left_6.png")));
            av.pallyQuiverAtkR = new Animation(0.06f, new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_1.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_2.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_3.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_4.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_5.png")), new TextureRegion(getCachedTexture("textures/player/pally/quiver_atk_right_6.png")));

            screen.heroUp = av.pallyBodyU; screen.heroDown = av.pallyBodyD; screen.heroLeft = av.pallyBodyL; screen.heroRight = av.pallyBodyR;
            screen.walkUp = av.pallyBodyWalkU; screen.walkDown = av.pallyBodyWalkD; screen.walkLeft = av.pallyBodyWalkL; screen.walkRight = av.pallyBodyWalkR;
        }
        else if ("MAGE".equalsIgnoreCase(className)) {
            // The druid look switches every mage part to the Druid folder, including the attack
            // frames. The still-pose file names end in "_.png".
            String mp = screen.druidVisual() ? "textures/player/Druid/" : "textures/player/Mage/";

            av.mageHeadU = new TextureRegion(getCachedTexture(mp+"head_stopped_up_.png")); av.mageHeadD = new TextureRegion(getCachedTexture(mp+"head_stopped_down_.png")); av.mageHeadL = new TextureRegion(getCachedTexture(mp+"head_stopped_left_.png")); av.mageHeadR = new TextureRegion(getCachedTexture(mp+"head_stopped_right_.png"));
            av.mageBodyU = new TextureRegion(getCachedTexture(mp+"body_stopped_up_.png")); av.mageBodyD = new TextureRegion(getCachedTexture(mp+"body_stopped_down_.png")); av.mageBodyL = new TextureRegion(getCachedTexture(mp+"body_stopped_left_.png")); av.mageBodyR = new TextureRegion(getCachedTexture(mp+"body_stopped_right_.png"));

            av.mageBodyWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"body_walk_up_1.png")), new TextureRegion(getCachedTexture(mp+"body_walk_up_2.png")));
            av.mageBodyWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"body_walk_down_1.png")), new TextureRegion(getCachedTexture(mp+"body_walk_down_2.png")));
            av.mageBodyWalkL = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"body_walk_left_1.png")), new TextureRegion(getCachedTexture(mp+"body_walk_left_2.png")));
            av.mageBodyWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"body_walk_right_1.png")), new TextureRegion(getCachedTexture(mp+"body_walk_right_2.png")));

            av.mageArmU = new TextureRegion(getCachedTexture(mp+"arm_stopped_up_.png"));
            av.mageArmD = new TextureRegion(getCachedTexture(mp+"arm_stopped_down_.png"));
            av.mageArmR = new TextureRegion(getCachedTexture(mp+"arm_stopped_right_.png"));
            av.mageArmL = new TextureRegion(av.mageArmR); av.mageArmL.flip(true, false);
            av.mageArmWalkR = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"arm_walk_right_1.png")), new TextureRegion(getCachedTexture(mp+"arm_walk_right_2.png")));
            TextureRegion al1 = new TextureRegion(getCachedTexture(mp+"arm_walk_right_1.png")); al1.flip(true, false);
            TextureRegion al2 = new TextureRegion(getCachedTexture(mp+"arm_walk_right_2.png")); al2.flip(true, false);
            av.mageArmWalkL = new Animation(0.15f, al1, al2);

            av.mageArmWalkU = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"arm_walk_up_1.png")), new TextureRegion(getCachedTexture(mp+"arm_walk_up_2.png")));
            av.mageArmWalkD = new Animation(0.15f, new TextureRegion(getCachedTexture(mp+"arm_walk_down_1.png")), new TextureRegion(getCachedTexture(mp+"arm_walk_down_2.png")));

            // Two frames at 0.2 s make the mage attack last 0.4 s, compared with 0.3 s for the
            // three-frame knight attack and 0.36 s for the six-frame bow attack.
            av.mageAtkAnimU = new Animation(0.2f, new TextureRegion(getCachedTexture(mp+"atk/Atk_Up_1.png")), new TextureRegion(getCachedTexture(mp+"atk/Atk_Up_2.png")));
            av.mageAtkAnimD = new Animation(0.2f, new TextureRegion(getCachedTexture(mp+"atk/Atk_Down_1.png")), new TextureRegion(getCachedTexture(mp+"atk/Atk_Down_2.png")));
            av.mageAtkAnimL = new Animation(0.2f, new TextureRegion(getCachedTexture(mp+"atk/Atk_Left_1.png")), new TextureRegion(getCachedTexture(mp+"atk/Atk_Left_2.png")));
            av.mageAtkAnimR = new Animation(0.2f, new TextureRegion(getCachedTexture(mp+"atk/Atk_Right_1.png")), new TextureRegion(getCachedTexture(mp+"atk/Atk_Right_2.png")));

            screen.heroUp = av.mageBodyU; screen.heroDown = av.mageBodyD; screen.heroLeft = av.mageBodyL; screen.heroRight = av.mageBodyR;
            screen.walkUp = av.mageBodyWalkU; screen.walkDown = av.mageBodyWalkD; screen.walkLeft = av.mageBodyWalkL; screen.walkRight = av.mageBodyWalkR;
        }
        else {
            String bp = "textures/player/" + basePath + "/";
            // Unknown classes get one still image per direction. Each walk animation has a single
            // 1 s frame, so walking shows the standing pose.
            screen.heroUp = new TextureRegion(getCachedTexture(bp+"player-up.png")); screen.heroDown = new TextureRegion(getCachedTexture(bp+"player-down.png")); screen.heroLeft = new TextureRegion(getCachedTexture(bp+"player-left.png")); screen.heroRight = new TextureRegion(getCachedTexture(bp+"player-right.png"));
            screen.walkUp = new Animation(1f, screen.heroUp); screen.walkDown = new Animation(1f, screen.heroDown); screen.walkLeft = new Animation(1f, screen.heroLeft); screen.walkRight = new Animation(1f, screen.heroRight);
        }
    }

    /**
     * Ids map as 2 to PALLY and 3 to MAGE; any other value, including 0, 1 or a negative number,
     * becomes KINA. The packet still carries the raw id. Local state and sprites change before the
     * packet is sent, and nothing here waits for a reply.
     */
    void changeClass(int newClassId) {
        screen.cancelAttackAnimation();
        String newClass = newClassId == 2 ? "PALLY" : (newClassId == 3 ? "MAGE" : "KINA");
        screen.charInfo.className = newClass;
        applyClassSprites(newClass);
        // The spell-selection flag is cleared when the class changes, so no spell stays selected
        // across the switch.
        screen.isSpellSelected = false;

        NetworkHelper.ChangeClassPacket p = new NetworkHelper.ChangeClassPacket();
        p.name = screen.charInfo.name;
        p.newClassId = newClassId;
        p.currentHp = screen.charInfo.hp;
        p.currentMp = screen.charInfo.mp;
        screen.game.client.sendTCP(p);
    }

    java.util.List<com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject> npcObjects(com.badlogic.gdx.maps.tiled.TiledMap map) {
        // The list is built on the first call for each map, and later calls return that same list
        // even if the map's layers change afterwards. Because renderNpcObjects calls this every
        // frame for each map on the current floor, the layer tree is not walked again each time.
        return npcObjectCache.computeIfAbsent(map, m -> {
            java.util.ArrayList<com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject> result = new java.util.ArrayList<>();
            collectNpcObjects(m.getLayers(), false, result);
            return result;
        });
    }

    private void collectNpcObjects(com.badlogic.gdx.maps.MapLayers layers, boolean inNpcGroup, java.util.List<com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject> result) {
        for (com.badlogic.gdx.maps.MapLayer layer : layers) {
            // A layer whose trimmed name equals "npcs", ignoring case, marks itself and all layers
            // nested below it. For example, a group "NPCs" containing the object layer "town" has
            // its tile objects collected, while a top-level object layer "decor" is skipped.
            boolean nextInNpcGroup = inNpcGroup || (layer.getName() != null && "npcs".equalsIgnoreCase(layer.getName().trim()));
            if (layer instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                collectNpcObjects(((com.badlogic.gdx.maps.MapGroupLayer) layer).getLayers(), nextInNpcGroup, result);
                continue;
            }
            // Tile layers are skipped even inside an npcs group, because only map objects are
            // collected here. Objects with no tile are also left out, so every collected entry has
            // a tile.
            if (!nextInNpcGroup || layer instanceof com.badlogic.gdx.maps.tiled.TiledMapTileLayer) continue;
            for (com.badlogic.gdx.maps.MapObject mapObject : layer.getObjects()) {
                if (!(mapObject instanceof com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject)) continue;
                com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject npc = (com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject) mapObject;
                if (npc.getTile() != null) result.add(npc);
            }
        }
    }

    void renderNpcObjects() {
        // Only maps whose floor equals the player's floor are drawn. Each object's position is its
        // map coordinate plus that map's offset.
        int playerFloor = screen.playerFloor();
        boolean shadowReady = screen.footShadowTex != null;
        for (int mi = 0; mi < screen.maps.size; mi++) {
            if (screen.mapFloor(mi) != playerFloor) continue;
            for (com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject obj : npcObjects(screen.maps.get(mi))) {
                TextureRegion region = obj.getTile().getTextureRegion();
                float width = region.getRegionWidth();
                float height = region.getRegionHeight();
                float x = obj.getX() + screen.mapOffsetX.get(mi);
                float y = obj.getY() + screen.mapOffsetY.get(mi);
                if (shadowReady) {
                    // The shadow is centred horizontally, one pixel above the sprite's bottom
                    // edge, and its width is capped at 60 so large sprites do not cast oversized
                    // shadows.
                    com.renrarel.client.world.FootShadow.creature(screen.game.batch, screen.footShadowTex, x + width / 2f, y + 1f, Math.min(width, 60f), height, 1.0f);
                }
                com.renrarel.client.world.Relief.target(x + width / 2f, y + height / 2f, width, height);
                // endCreature is called only when beginCreature returned true, so begin and end
                // always come in pairs on the batch.
                boolean relief = com.renrarel.client.world.Relief.beginCreature(screen.game.batch);
                // A flipped axis is drawn from the far edge with a negative size. For example, x =
                // 100 and width 32 flipped horizontally draws at 132 with width -32, so the same
                // 100 to 132 span appears mirrored.
                screen.game.batch.draw(
                        region,
                        obj.isFlipHorizontally() ? x + width : x,
                        obj.isFlipVertically() ? y + height : y,
                        obj.isFlipHorizontally() ? -width : width,
                        obj.isFlipVertically() ? -height : height);
                if (relief) com.renrarel.client.world.Relief.endCreature(screen.game.batch);
            }
        }
    }

    /**
     * The given name is tried first, through both search stages. Only when that finds nothing is
     * the name normalised (colon removed, trimmed, lower-cased with Locale.ROOT) and looked up in
     * NPC_MAP_NAMES, and the alias then goes through the same full search.
     */
    TextureRegion getNpcTileRegion(String name, float fx, float fy) {
        TextureRegion region = npcTileRegion(name, fx, fy);
        if (region == null && name != null) {
            String mapped = NPC_MAP_NAMES.get(name.replace(":", "").trim().toLowerCase(Locale.ROOT));
            if (mapped != null) return npcTileRegion(mapped, fx, fy);
        }
        return region;
    }

    /**
     * Stage 1 compares names with ':' removed, trimmed and ignoring case, across every map in list
     * order; the first match wins and its coordinates are not used.
     */
    private TextureRegion npcTileRegion(String name, float fx, float fy) {
        // 1. Prioridade: objetos de NPC dos mapas com o mesmo nome
        if (screen.maps != null && name != null) {
            String cleanName = name.replace(":", "").trim();
            for (TiledMap map : screen.maps) {
                for (com.badlogic.gdx.maps.tiled.objects.TiledMapTileMapObject npcObj : npcObjects(map)) {
                    if (npcObj.getName() != null && npcObj.getName().replace(":", "").trim().equalsIgnoreCase(cleanName)) {
                        return npcObj.getTile().getTextureRegion();
                    }
                }
            }
        }

        // 2. Fallback: procurar nas layers pelo nome e pela coordenada
        if (screen.maps == null || screen.maps.isEmpty()) return null;
        // The coordinates are truncated to cell indexes, so 12.7 becomes 12. With a null name this
        // stage also returns null, because both passes below need a non-empty name.
        int cx = (int) fx, cy = (int) fy;
        for (TiledMap map : screen.maps) {
            TextureRegion texReg = searchTileRegionInLayers(map.getLayers(), name, cx, cy);
            if (texReg != null) return texReg;
        }
        return null;
    }

    /**
     * Each map is searched on its own, and the first non-null result wins.
     */
    private TextureRegion searchTileRegionInLayers(com.badlogic.gdx.maps.MapLayers layers, String name, int cx, int cy) {
        if (layers == null) return null;
        // Names are cleaned the same way here as in stage 1, but lower-cased with the default
        // locale.
        String nameLower = name != null ? name.replace(":", "").trim().toLowerCase() : "";

        // Primeira passada: Procura diretamente as layers pelo nome
        for (com.badlogic.gdx.maps.MapLayer layer : layers) {
            // Groups are searched depth-first in layer order, and a match inside a group returns
            // before any later sibling is looked at.
            if (layer instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                TextureRegion childRes = searchTileRegionInLayers(((com.badlogic.gdx.maps.MapGroupLayer) layer).getLayers(), name, cx, cy);
                if (childRes != null) return childRes;
            } else if (layer instanceof com.badlogic.gdx.maps.tiled.TiledMapTileLayer) {
                com.badlogic.gdx.maps.tiled.TiledMapTileLayer tLayer = (com.badlogic.gdx.maps.tiled.TiledMapTileLayer) layer;
                String lLower = layer.getName() != null ? layer.getName().replace(":", "").trim().toLowerCase() : "";

                // Se o nome da layer é igual ou contém o nome procurado
                if (!nameLower.isEmpty() && (lLower.equals(nameLower) || lLower.contains(nameLower))) {
                    com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell cell = tLayer.getCell(cx, cy);
                    if (cell != null && cell.getTile() != null) {
                        return cell.getTile().getTextureRegion();
                    }
                    // Fallback: Primeira textura válida do layer se o exato não estiver lá
                    for (int iy = 0; iy < tLayer.getHeight(); iy++) {
                        for (int ix = 0; ix < tLayer.getWidth(); ix++) {
                            com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell c = tLayer.getCell(ix, iy);
                            if (c != null && c.getTile() != null) return c.getTile().getTextureRegion();
                        }
                    }
                }
            }
        }

        // Segunda passada: "Npcs" layer específica
        for (com.badlogic.gdx.maps.MapLayer l : layers) {
            // This pass looks only at groups directly in this list whose trimmed name is exactly
            // "npcs". From their direct tile sublayers whose name contains the search name, it
            // returns the first filled cell, whatever the coordinates.
            if (l instanceof com.badlogic.gdx.maps.MapGroupLayer) {
                com.badlogic.gdx.maps.MapGroupLayer group = (com.badlogic.gdx.maps.MapGroupLayer) l;
                String gname = group.getName() != null ? group.getName().trim().toLowerCase() : "";
                if ("npcs".equals(gname)) {
                    com.badlogic.gdx.maps.MapLayers sublayers = group.getLayers();
                    for (com.badlogic.gdx.maps.MapLayer sub : sublayers) {
                        if (sub instanceof com.badlogic.gdx.maps.tiled.TiledMapTileLayer) {
                            com.badlogic.gdx.maps.tiled.TiledMapTileLayer tLayer = (com.badlogic.gdx.maps.tiled.TiledMapTileLayer) sub;
                            String subName = sub.getName() != null ? sub.getName().replace(":", "").trim().toLowerCase() : "";
                            if (!nameLower.isEmpty() && subName.contains(nameLower)) {
                                for (int iy = 0; iy < tLayer.getHeight(); iy++) {
                                    for (int ix = 0; ix < tLayer.getWidth(); ix++) {
                                        com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell c = tLayer.getCell(ix, iy);
                                        if (c != null && c.getTile() != null) return c.getTile().getTextureRegion();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when neither pass found a region, and also whenever the name is null or empty.
        return null;
    }

    Texture getSlotTextureForRarity(String rarity) {
        // Rarity is matched ignoring case. Null, COMMON, UNCOMMON and any unknown value get the
        // base frame, and a tier whose texture is missing also falls back to the base frame.
        if (rarity == null) return screen.slotTex;
        switch (rarity.toUpperCase()) {
            case "RARE": return screen.slotRareTex != null ? screen.slotRareTex : screen.slotTex;
            case "EPIC": return screen.slotEpicTex != null ? screen.slotEpicTex : screen.slotTex;
            case "LEGENDARY": return screen.slotLegendaryTex != null ? screen.slotLegendaryTex : screen.slotTex;
            case "MYTHIC": return screen.slotMythicTex != null ? screen.slotMythicTex : screen.slotTex;
            default: return screen.slotTex;
        }
    }

    Texture getSlotTextureForItem(NetworkHelper.ItemInfo item) {
        if (item == null) return screen.slotTex;
        // Rarity is read from the item's template, looked up by templateId. A null item or an
        // unknown template gives the base frame.
        NetworkHelper.ItemTemplate tmpl = screen.game.itemTemplates.get(item.templateId);
        if (tmpl == null) return screen.slotTex;
        return getSlotTextureForRarity(tmpl.rarity);
    }

    /**
     * Null and unknown rarities share the Color.WHITE constant, so callers must not change the
     * returned object. The other cases build a new Color on every call.
     */
    Color getItemRarityColor(String rarity) {
        if (rarity == null) return Color.WHITE;
        switch (rarity.toUpperCase()) {
            case "COMMON": return Color.WHITE;
            case "UNCOMMON": return Color.valueOf("66ff66ff");
            case "RARE": return Color.valueOf("4a90e2ff");
            case "EPIC": return Color.valueOf("ba55d3ff");
            case "LEGENDARY": return Color.valueOf("ffd700ff");
            case "MYTHIC": return Color.valueOf("ffaa00ff"); // Laranja
            default: return Color.WHITE;
        }
    }

    void drawItemNameWithRarity(BitmapFont font, String text, String rarity, float x, float y, float height) {
        // Gradiente apenas para itens MYTHIC; senão, cor sólida da raridade
        if (rarity != null && rarity.equalsIgnoreCase("MYTHIC") && screen.beginGradient(screen.texNameGradient, y, y - height)) {
            font.setColor(Color.WHITE);
            font.draw(screen.game.batch, text, x, y);
            // After the gradient draw, the batch shader is set back to the HUD shader so later
            // draws do not use the gradient.
            screen.game.batch.setShader(screen.hudShader());
            font.setColor(Color.WHITE);
        } else {
            font.setColor(getItemRarityColor(rarity));
            font.draw(screen.game.batch, text, x, y);
            // The font colour is reset to white on both paths, so the rarity tint does not carry
            // over to later text drawn with the same font.
            font.setColor(Color.WHITE);
        }
    }

    void drawItemTexture(TextureRegion tex, NetworkHelper.ItemTemplate tmpl, float x, float y, float w, float h) {
        // An explicit region wins; only when none is given is the template's icon loaded.
        if (tex == null && tmpl != null && tmpl.icon != null) {
            tex = screen.game.getItemTexture(tmpl.icon);
        }

        if (tex == null) return;

        if (tmpl != null && tmpl.icon != null && tmpl.icon.contains("oryx_16bit_fantasy_fx_trans")) {
            // Icons from the FX sheet are cut into 24x24 cells. The index after ':' in the icon
            // string is used if it parses, otherwise the template id. For example, a 240-wide
            // region with icon "...fx_trans.png:37" has 10 columns and gives row 3, column 7, so
            // the source is x 168, y 72. A region narrower than 24 has 0 columns and is drawn
            // whole.
            int cols = tex.getRegionWidth() / 24;
            if (cols > 0) {
                int index = tmpl.id;
                if (tmpl.icon.contains(":")) {
                    try {
                        index = Integer.parseInt(tmpl.icon.split(":")[1]);
                    } catch (Exception ignored) {}
                }
                int row = index / cols;
                int col = index % cols;
                TextureRegion subTex = new TextureRegion(tex, col * 24, row * 24, 24, 24);
                screen.game.batch.draw(subTex, x, y, w, h);
                return;
            }
        }

        screen.game.batch.draw(tex, x, y, w, h);
    }

    TextureRegion getEquippedTexture(int itemId, Texture fallback) {
        // An id of 0 or less means an empty slot. Entries are matched by instance id (info.id),
        // not by template id. The loop stops at the first match, and any miss returns the fallback
        // wrapped as a region.
        if (itemId <= 0 || screen.charInfo.inventory == null) return Regions.of(fallback);
        for (NetworkHelper.ItemInfo info : screen.charInfo.inventory) {
            if (info.id == itemId) {
                NetworkHelper.ItemTemplate tmpl = screen.game.itemTemplates.get(info.templateId);
                if (tmpl != null && tmpl.icon != null) {
                    TextureRegion tex = screen.game.getItemTexture(tmpl.icon);
                    if (tex != null) return tex;
                }
                break;
            }
        }
        return Regions.of(fallback);
    }

    /**
     * Resolve a textura "_cd" (cooldown) gêmea do ícone da poção: "<nome>_cd.png".
     * Se o _cd não existir, usa o próprio ícone; sem ícone, a poção de vida padrão em cooldown.
     */
    TextureRegion potionCdTexture(String slotIconPath) {
        if (slotIconPath == null) return Regions.of(screen.texHpNormalCd);
        // For example "items/potions/mana_potion.png" gives "items/potions/mana_potion_cd.png".
        // Paths that do not end in ".png" skip the cooldown lookup and go straight to the base
        // icon.
        if (slotIconPath.endsWith(".png")) {
            String cdPath = slotIconPath.substring(0, slotIconPath.length() - 4) + "_cd.png";
            TextureRegion cd = screen.game.getItemTexture(cdPath);
            if (cd != null) return cd;
        }
        TextureRegion base = screen.game.getItemTexture(slotIconPath);
        return base != null ? base : Regions.of(screen.texHpNormalCd);
    }

    /**
     * tmpl must not be null, since its fields are read without a check. The level rule applies
     * only above 1: for example reqLevel 20 at level 19 returns false, while reqLevel 0 or 1 never
     * blocks.
     */
    boolean canDrinkPotion(NetworkHelper.ItemTemplate tmpl) {
        if (screen.charInfo == null) return false;
        // Só aplica o requisito de nível se for >1.
        if (tmpl.reqLevel > 1 && screen.charInfo.level < tmpl.reqLevel) return false;
        if (tmpl.vocations != null && !tmpl.vocations.isBlank()) {
            String myVoc = Vocation.fromId(screen.charInfo.vocationId).name();
            // The vocation list is split on commas and upper-cased, then compared exactly with the
            // enum constant's name. The entries are not trimmed, so a space after a comma becomes
            // part of that entry.
            return Arrays.asList(tmpl.vocations.toUpperCase().split(",")).contains(myVoc);
        }
        return true; // sem vocação declarada = qualquer uma
    }

    /**
     * Returns the larger number of the first range whose kind matches, ignoring case, so "150-100
     * hp" gives 150. For the text "200 - 300 mana, 50 - 80 hp" and kind "hp", the mana range is
     * skipped and 80 is returned. A null text or no matching kind gives 0. Digits beyond int range
     * make parseInt throw NumberFormatException.
     */
    static int potionMax(String effectText, String kind) {
        if (effectText == null) return 0;
        Matcher m = POTION_RANGE.matcher(effectText);
        while (m.find()) {
            if (m.group(3).equalsIgnoreCase(kind))
                return Math.max(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return 0;
    }

    void dispose() {
        if (disposed) return;
        disposed = true;
        // Each dispose call is wrapped in its own try block, so one failure does not stop the
        // remaining textures from being freed.
        for (Texture texture : ownedTextures) { try { if (texture != null) texture.dispose(); } catch (Exception ignored) {} }
        ownedTextures.clear();
        for (Texture texture : textureCache.values()) { try { if (texture != null) texture.dispose(); } catch (Exception ignored) {} }
        textureCache.clear();
        // The NPC cache is cleared as well, and the shader is disposed and set to null, so screen
        // code must not use nameShader after this call.
        npcObjectCache.clear();
        if (screen.nameShader != null) { try { screen.nameShader.dispose(); } catch (Exception ignored) {} screen.nameShader = null; }
    }
}
