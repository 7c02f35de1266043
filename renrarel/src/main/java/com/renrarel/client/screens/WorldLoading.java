/*
 * Draws a full-screen loading view for entering the world: background and logo through
 * LoadingScene, a darkening vignette, the character name, an uppercased info line, an eased
 * progress bar with a spinning marker, a stage caption with percentage, and a tip. The constructor
 * loads textures and generates five fonts, recording each in owned lists that dispose() releases
 * along with the scene. Callers call resize when the window changes and render once per frame with
 * elapsed time. Render carries the displayed fill and an animation clock between frames, and tips
 * rotate across instances through a static counter.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;

/** Loading screen shown while entering the world: background, logo, character line,
 * progress bar with stage caption and a rotating tip. */
final class WorldLoading implements Disposable {
    /**
     * Stage indices for the short render overload; they index STAGES, and only STAGE_READY turns
     * off the animated dots.
     */
    static final int STAGE_CONNECT = 0;
    static final int STAGE_MAP = 1;
    static final int STAGE_CHARACTER = 2;
    static final int STAGE_READY = 3;

    /**
     * Translation keys in the same order as the stage constants.
     */
    private static final String[] STAGES = {
            "load.connecting", "load.map", "load.character", "load.ready"};

    private static final float BAR_W = 520f;
    private static final float BAR_H = 14f;

    private static final Color GOLD = Color.valueOf("f2b53a");
    private static final Color LABEL = Color.valueOf("f2f2f2");
    private static final Color SMALL = Color.valueOf("c2c2c2");
    private static final Color BAR_EDGE = Color.valueOf("2b2b2b");
    private static final Color BAR_EMPTY = Color.valueOf("3d3d3d");

    /**
     * The view extends on one axis to match the window's aspect ratio, so render lays out from the
     * current world width and height rather than a fixed size.
     */
    private final ExtendViewport viewport = new ExtendViewport(1280f, 720f);
    private final Texture white;
    private final Texture bg;
    private final Texture logo;
    private final Texture diamond;
    private final Texture vignette;
    private final LoadingScene scene;
    private final BitmapFont fName, fInfo, fStage, fTip, fTipLabel;
    /**
     * Only textures that were actually created are added here, since tex returns null before
     * calling own, so dispose() never sees a null.
     */
    private final Array<Texture> textures = new Array<>();
    private final Array<BitmapFont> fonts = new Array<>();
    private final GlyphLayout layout = new GlyphLayout();
    private final String name, tip;
    private String info;
    /**
     * Fill fraction currently drawn, easing toward the caller's progress target.
     */
    private float shown;
    /**
     * Seconds accumulated across render calls; drives the dots, the shine and the marker spin.
     */
    private float time;

    /** Rotates through the five tips each time the screen is constructed. */
    private static int nextTip = MathUtils.random(4);
    /**
     * nextTip starts at MathUtils.random(4), which is inclusive, so 0..4, matching these five
     * tips.
     */
    private static final int TIP_COUNT = 5;

    /**
     * A null info or a null name gives an empty name line; infoOf builds the detail line.
     */
    WorldLoading(NetworkHelper.CharacterInfo info) {
        this(info == null || info.name == null ? "" : info.name, infoOf(info));
    }

    WorldLoading(String characterName, String info) {
        // A missing image yields null; render skips the logo and falls back to a drawn square for
        // the diamond.
        bg = tex("ui/image-login.png");
        logo = tex("ui/login-logo.png");
        diamond = tex("ui/login/diamond.png");
        // A 1x1 white pixel is tinted with the batch colour to draw every solid rectangle, and the
        // pixmap can be freed once the texture is created.
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(Color.WHITE);
        p.fill();
        white = own(new Texture(p));
        p.dispose();
        vignette = own(makeVignette());
        scene = new LoadingScene();
        // Each font is rasterized at this scale and scaled back on draw, so glyphs stay sharp on
        // high-density displays.
        float hd = UISkin.layoutFontScale();
        fName = font(30f, 0.6f, hd);
        fInfo = font(11.5f, 1.6f, hd);
        fStage = font(13f, 0.3f, hd);
        fTip = font(13f, 0.2f, hd);
        fTipLabel = font(10.5f, 2.2f, hd);
        name = characterName == null ? "" : characterName;
        this.info = info == null ? "" : info;
        // Tip keys are 1-based: nextTip 4 reads load.tip5, then the counter wraps to 0.
        tip = T.t("load.tip" + (nextTip + 1));
        nextTip = (nextTip + 1) % TIP_COUNT;
    }

    /**
     * Null info gives empty world and vocation and level 1; the three parts are joined with spaced
     * middle dots and uppercased.
     */
    private static String infoOf(NetworkHelper.CharacterInfo info) {
        String world = info == null ? "" : CharacterSelectScreen.worldName(info);
        String voc = info == null ? "" : CharacterSelectScreen.vocationName(info);
        String lvl = T.f("common.level", info == null ? 1 : info.level);
        return (T.f("load.world", world) + "   \u00b7   " + voc + "   \u00b7   " + lvl).toUpperCase();
    }

    void resize(int w, int h) {
        // Passing true re-centres the camera on the resized world.
        viewport.update(w, h, true);
    }

    void setInfo(String value) {
        // Uppercased to match the line infoOf builds at construction.
        this.info = value == null ? "" : value.toUpperCase();
    }

    ExtendViewport viewport() {
        return viewport;
    }

    /** @param progress 0..1 real progress target; the bar eases toward it. */
    void render(SpriteBatch b, float dt, float progress, int stage, float alpha) {
        // The stage is clamped into 0..3, so -1 shows the connecting caption and 7 the ready
        // caption; dots show unless ready, and alpha becomes the fade.
        render(b, dt, progress, T.t(STAGES[Math.max(0,
                Math.min(STAGES.length - 1, stage))]), LABEL, stage != STAGE_READY,
                alpha, null);
    }

    /**
     * Called with the batch still open and tinted white, after the tip and before the fade, with
     * the screen centre x and the bar's bottom y.
     */
    interface Overlay {
        void draw(SpriteBatch b, float cx, float barY);
    }

    /** Renders the loading screen with a custom stage caption and an optional overlay
     * drawn on top; {@code fade} darkens the whole screen. */
    void render(SpriteBatch b, float dt, float progress, String text, Color textColor,
                boolean thinking, float fade, Overlay overlay) {
        time += dt;
        // Each frame closes dt*8 of the remaining gap, capped at all of it: at dt 0.016 about 13%,
        // so shown 0.5 toward 1 becomes about 0.564.
        shown += (progress - shown) * Math.min(1f, dt * 8f);
        // Easing only approaches the target, so a finished load snaps to exactly 1 and the label
        // can read 100%.
        if (progress >= 1f && shown > 0.995f) {
            shown = 1f;
        }
        viewport.apply();
        b.setProjectionMatrix(viewport.getCamera().combined);
        // Resets to the default shader so one left on the batch elsewhere doesn't tint this
        // screen.
        b.setShader(null);
        b.begin();
        float W = viewport.getWorldWidth();
        float H = viewport.getWorldHeight();
        float cx = W / 2f;
        boolean effects = Juice.full(Juice.Fx.SCREENS);

        scene.drawBackground(b, bg, W, H, time, dt, effects);
        b.setColor(Color.WHITE);
        b.draw(vignette, 0, 0, W, H);

        float logoTop = H - 60f;
        if (logo != null) {
            scene.drawLogo(b, logo, cx, logoTop, 300f, time, dt, effects, true, 1f);
        }

        // Y positions are offsets from the top, so the layout stays anchored there when the
        // viewport grows vertically.
        text(b, fName, name, cx, H - 330f, LABEL, true);
        text(b, fInfo, info, cx, H - 364f, SMALL, true);

        float bx = cx - BAR_W / 2f;
        float by = H - 440f;
        b.setColor(BAR_EDGE);
        // A dark rectangle 2 units larger on each side, with the empty track drawn over it, forms
        // the border.
        b.draw(white, bx - 2f, by - 2f, BAR_W + 4f, BAR_H + 4f);
        b.setColor(BAR_EMPTY);
        b.draw(white, bx, by, BAR_W, BAR_H);

        // Clamping keeps out-of-range progress from drawing past either end of the bar.
        float fill = Juice.clamp01(shown) * BAR_W;
        b.setColor(GOLD);
        b.draw(white, bx, by, fill, BAR_H);
        // Bright leading edge plus a drifting shine over the gold fill.
        b.setColor(1f, 0.93f, 0.75f, 0.35f);
        b.draw(white, bx, by + BAR_H - 4f, fill, 4f);
        // No shine while the fill is under 8 units wide.
        if (effects && fill > 8f) {
            // A 40-unit band sweeps 250 units/s over a 640-unit cycle starting 60 left of the bar,
            // clipped to the gold fill; at time 1 it spans bx+190..bx+230.
            float sx = (time * 250f) % 640f + bx - 60f;
            float x0 = Math.max(bx, sx);
            float x1 = Math.min(bx + fill, sx + 40f);
            if (x1 > x0) {
                b.setColor(1f, 0.98f, 0.92f, 0.28f);
                b.draw(white, x0, by, x1 - x0, BAR_H);
            }
        }

        float dx = bx + 2f;
        float dy = by - 30f;
        // -200 degrees per second when effects are on, otherwise still; the 7,7 origin is the
        // centre of the 14x14 marker.
        float spin = effects ? -time * 200f : 0f;
        b.setColor(GOLD);
        if (diamond != null) {
            b.draw(diamond, dx, dy, 7f, 7f, 14f, 14f, 1f, 1f, spin, 0, 0,
                    diamond.getWidth(),
                    diamond.getHeight(), false, false);
        } else {
            // Without the image, a small white square rotated an extra 45 degrees stands in as the
            // marker.
            b.draw(white, dx + 2.3799996f, dy + 2.3799996f, 4.6200004f, 4.6200004f, 9.240001f, 9.240001f,
                    1f, 1f, spin + 45f, 0, 0, 1, 1, false, false);
        }

        // One to three dots, advancing every 0.38 s: at time 0.9, 0.9/0.38 is 2, so three dots.
        String dots = thinking ? ".".repeat(1 + (int) (time / 0.38f) % 3) : "";
        text(b, fStage, (text == null ? "" : text) + dots, bx + 26f, by - 16f,
                textColor == null ? LABEL : textColor, false);
        // Uses the eased value, so the number climbs with the bar rather than jumping to the
        // target.
        String pct = Math.round(Juice.clamp01(shown) * 100f) + "%";
        // The measured width right-aligns the percentage with the bar's end.
        layout.setText(fStage, pct);
        text(b, fStage, pct, bx + BAR_W - layout.width, by - 16f, GOLD, false);

        text(b, fTipLabel, T.t("load.tip_label"), cx, 102f, GOLD, true);
        text(b, fTip, tip, cx, 76f, SMALL, true);
        if (overlay != null) {
            b.setColor(Color.WHITE);
            overlay.draw(b, cx, by);
        }
        // Drawn last, so the fade also darkens the overlay.
        if (fade > 0f) {
            b.setColor(0f, 0f, 0f, Juice.clamp01(fade));
            b.draw(white, 0, 0, W, H);
        }
        b.setColor(Color.WHITE);
        b.end();
    }

    /**
     * Exposed so overlays can match the caption font, measure with the shared layout and use the
     * gold colour.
     */
    BitmapFont stageFont() { return fStage; }
    GlyphLayout layout() { return layout; }
    static Color gold() { return GOLD; }

    /** Draws text at the given position, optionally centred horizontally on {@code cx}. */
    void text(SpriteBatch b, BitmapFont f, String s, float cx, float y, Color color,
              boolean centred) {
        // The font colour is set back to white afterwards so the tint doesn't carry into later
        // draws; centring reuses the shared layout.
        f.setColor(color);
        if (centred) {
            layout.setText(f, s);
            f.draw(b, s, cx - layout.width / 2f, y);
        } else {
            f.draw(b, s, cx, y);
        }
        f.setColor(Color.WHITE);
    }

    /**
     * Any exception while checking and an absent file both give null; found images get mipmaps
     * with trilinear minification for downscaling.
     */
    private Texture tex(String rel) {
        boolean exists;
        try {
            exists = AssetStore.file(rel).exists();
        } catch (Exception e) {
            return null;
        }
        if (!exists) {
            return null;
        }
        Texture t = new Texture(AssetStore.file(rel), true);
        t.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        return own(t);
    }

    private Texture own(Texture t) {
        textures.add(t);
        return t;
    }

    /** Radial vignette that darkens towards the corners. */
    private static Texture makeVignette() {
        // A small 128x128 texture, stretched over the screen with linear filtering.
        int size = 128;
        Pixmap p = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // No blending, so each pixel's alpha is written directly instead of blended onto the
        // transparent pixmap.
        p.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixel centres map into -1..1 on both axes.
                float u = ((x + 0.5f) / size) * 2f - 1f;
                float v = ((y + 0.5f) / size) * 2f - 1f;
                // Distance is divided by 1.414 so the corners are about 1, stays clear up to 0.35,
                // then ramps; near an edge midpoint the value is about 0.55, giving alpha
                // 0.75*0.55² ≈ 0.23.
                float radial = Juice.clamp01((((float) Math.sqrt(u * u + v * v))
                        / 1.414f - 0.35f) / 0.65f);
                p.setColor(0f, 0f, 0f, 0.75f * radial * radial);
                p.drawPixel(x, y);
            }
        }
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        p.dispose();
        return t;
    }

    /** Shadowed game font rendered at layout scale and drawn back at unit size. */
    private BitmapFont font(float basePx, float spacing, float hd) {
        // A generator is created per font and disposed as soon as its font is generated.
        FreeTypeFontGenerator gen = new FreeTypeFontGenerator(UISkin.gameFontFile());
        FreeTypeFontGenerator.FreeTypeFontParameter pm = new FreeTypeFontGenerator.FreeTypeFontParameter();
        pm.size = UISkin.gameFontPx(basePx * hd);
        pm.spaceX = Math.round(spacing * hd);
        pm.color = Color.WHITE;
        // The shadow is offset at least one pixel even when the scale is below 1.
        pm.shadowOffsetY = Math.max(1, Math.round(hd));
        pm.shadowColor = new Color(0f, 0f, 0f, 0.65f);
        UISkin.crispFilters(pm);
        BitmapFont f = gen.generateFont(pm);
        gen.dispose();
        // With hd 2, a 30 px base is generated at about 60 px and drawn at 30 world units.
        f.getData().setScale(1f / hd);
        // Fractional positions keep scaled and centred glyphs from snapping to whole units.
        f.setUseIntegerPositions(false);
        fonts.add(f);
        return f;
    }

    @Override
    public void dispose() {
        scene.dispose();
        for (Texture t : textures) {
            t.dispose();
        }
        for (BitmapFont f : fonts) {
            f.dispose();
        }
        // Clearing means a second call won't dispose the same textures and fonts again.
        textures.clear();
        fonts.clear();
    }
}
