/*
 * scene2d group that draws a character preview, optionally on a ground plate image, with a
 * four-frame teleport effect and an ascend animation in which the character rises, brightens and
 * fades. The plate spans TILES tiles, and the character's 24-unit art is scaled to one tile.
 * setCharacter turns character info into a MobInfo for the inner preview actor. playAscend starts
 * a 0-to-1 timer that act advances and the preview's draw reads, and act runs the completion
 * callback when the timer reaches 1. The group creates its textures and releases them in dispose.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

public class SpawnPlate extends Group implements Disposable {

    public static final float ASCEND_TIME = 0.6f;

    /**
     * With plateSize 168 a tile is 24 units, so charScale is 1.
     */
    private static final int TILES = 7;

    private final float size;
    private final float charScale;
    private final Texture plateTexture;
    private final CharacterPreview preview;
    private final Image spawnEffect;
    private final Texture[] teleportTextures = new Texture[4];
    /**
     * -1 while idle; otherwise progress from 0 to 1 through the ascend animation.
     */
    private float ascendT = -1f;
    private Runnable ascendDone;

    private SpawnPlate(float cx, float cy, float plateSize, boolean withGround) {
        this.size = plateSize;
        this.charScale = (plateSize / TILES) / 24f;
        // The bounds are centred on (cx, cy).
        setBounds(cx - plateSize / 2f, cy - plateSize / 2f, plateSize, plateSize);
        setTouchable(Touchable.disabled);
        // Children are drawn by offsetting their positions instead of pushing a transform matrix,
        // so the group itself cannot be rotated or scaled.
        setTransform(false);

        if (withGround) {
            plateTexture = new Texture(AssetStore.file("ui/spawn-select.png"));
            plateTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            Image plate = new Image(plateTexture);
            plate.setBounds(0, 0, plateSize, plateSize);
            addActor(plate);
        } else {
            plateTexture = null;
        }

        preview = new CharacterPreview();
        addActor(preview);

        for (int i = 0; i < teleportTextures.length; i++) {
            teleportTextures[i] = new Texture(AssetStore.file("ui/Teleport-" + (i + 1) + ".png"));
            teleportTextures[i].setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        // The effect is two tiles wide with the ground plate and 1.3 tiles without it, centred on
        // the plate.
        float fxSize = (plateSize / TILES) * (withGround ? 2f : 1.3f);
        spawnEffect = new Image();
        spawnEffect.setBounds(plateSize / 2f - fxSize / 2f, plateSize / 2f - fxSize / 2f,
                fxSize, fxSize);
        spawnEffect.setVisible(false);
        addActor(spawnEffect);
    }

    public SpawnPlate(float centerX, float centerY, float plateSize) {
        this(centerX, centerY, plateSize, true);
    }

    public static SpawnPlate characterOnly(float originX, float floorY, float charHeight) {
        // A plate of charHeight * TILES makes charScale equal charHeight / 24, so the 24-unit art
        // is drawn charHeight tall, centred on (originX, floorY).
        return new SpawnPlate(originX, floorY, charHeight * TILES, false);
    }

    public void playAscend(Runnable onDone) {
        ascendT = 0f;
        this.ascendDone = onDone;
    }

    public Vector2 feetInStage(Vector2 out) {
        // The feet sit half a character height below the plate centre. The result is written into
        // out and returned.
        return localToStageCoordinates(out.set(size / 2f, size / 2f - charScale * 12f));
    }

    public float characterScale() {
        return charScale;
    }

    public void resetAscend() {
        // Drops the pending callback without running it.
        ascendT = -1f;
        ascendDone = null;
    }

    public boolean ascending() {
        return ascendT >= 0f;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (ascendT < 0f) return;
        // Example: at 60 fps a delta of about 0.0167 adds about 0.028, so the timer reaches 1
        // after 0.6 s.
        ascendT += delta / ASCEND_TIME;
        if (ascendT >= 1f) {
            // The timer stays at 1, so ascending() remains true and the preview stays hidden. The
            // callback is cleared before it runs, so a playAscend call inside it keeps its new
            // callback.
            ascendT = 1f;
            Runnable done = ascendDone;
            ascendDone = null;
            if (done != null) done.run();
        }
    }

    public float characterTop() {
        return size / 2f + charScale * 12f;
    }

    public void setCharacter(NetworkHelper.CharacterInfo ch, boolean teleport) {
        // A character change cancels any ascend in progress; a null character only hides the
        // preview.
        resetAscend();
        if (ch == null) {
            preview.mob = null;
            return;
        }
        MobInfo mob = new MobInfo();
        mob.mobName = ch.name;
        mob.className = PlayerRenderer.visualClass(ch.className, ch.vocationId);
        mob.outfitColor1 = ch.outfitColor1;
        mob.outfitColor2 = ch.outfitColor2;
        mob.outfitColor3 = ch.outfitColor3;
        mob.outfitColor4 = ch.outfitColor4;
        // When the character has no outfits, the MobInfo default is kept.
        if (ch.equippedOutfits != null) mob.equippedOutfits = ch.equippedOutfits;
        mob.direction = 0;
        preview.mob = mob;
        preview.stateTime = 0f;
        if (teleport) playTeleport();
    }

    private void playTeleport() {
        // Clearing old actions and restoring alpha lets a repeat trigger restart from the first
        // frame even after a finished fadeOut left alpha at 0. Each of the four frames lasts 0.08
        // s, then a 0.2 s fade follows.
        spawnEffect.clearActions();
        spawnEffect.setVisible(true);
        spawnEffect.getColor().a = 1f;
        SequenceAction seq = Actions.sequence();
        for (Texture t : teleportTextures) {
            final TextureRegionDrawable frame = new TextureRegionDrawable(t);
            seq.addAction(Actions.run(() -> spawnEffect.setDrawable(frame)));
            seq.addAction(Actions.delay(0.08f));
        }
        seq.addAction(Actions.fadeOut(0.2f));
        seq.addAction(Actions.run(() -> spawnEffect.setVisible(false)));
        spawnEffect.addAction(seq);
    }

    @Override
    public void dispose() {
        if (plateTexture != null) plateTexture.dispose();
        for (Texture t : teleportTextures) {
            t.dispose();
        }
    }

    private class CharacterPreview extends Actor {
        MobInfo mob;
        float stateTime;
        private final Matrix4 saved = new Matrix4();
        private final Matrix4 scaled = new Matrix4();

        CharacterPreview() {
            // The bounds match the 24-unit art after scaling, centred in the plate.
            float h = charScale * 24f;
            setBounds(size / 2f - h / 2f, size / 2f - h / 2f, h, h);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            stateTime += delta;
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // renderPreview and the blend-function calls need a SpriteBatch, so any other Batch
            // draws nothing.
            if (mob == null || !(batch instanceof SpriteBatch)) return;
            SpriteBatch sb = (SpriteBatch) batch;
            float baseX = getX();
            float baseY = getY();

            float liftPx = 0f;
            float flash = 0f;
            float vis = 1f;
            boolean ascending = ascendT >= 0f;
            if (ascending) {
                // Example at t = 0.5: the lift is outCubic(0.35 / 0.85) of one character height,
                // flash is 1, and vis is 1 - 0.05 / 0.45, about 0.89. The character vanishes from
                // t = 0.9.
                float t = Math.min(1f, ascendT);

                liftPx = charScale * 24f * Juice.outCubic(Math.max(0f, (t - 0.15f) / 0.85f));

                flash = t < 0.25f ? t / 0.25f : 1f;

                vis = t < 0.45f ? 1f : Math.max(0f, 1f - (t - 0.45f) / 0.45f);
                if (vis <= 0f) return;
            }

            // The character is drawn at the origin of a translated and scaled matrix, so the saved
            // matrix must be restored afterwards.
            saved.set(batch.getTransformMatrix());
            scaled.set(saved).translate(baseX, baseY + liftPx, 0f)
                    .scale(charScale, charScale, 1f);
            batch.setTransformMatrix(scaled);
            float pa = parentAlpha * vis;

            batch.setColor(1f, 1f, 1f, pa);
            PlayerRenderer.get().renderPreview(sb, mob, 0f, 0f, mob.direction, stateTime);
            if (flash > 0f) {
                // Additive pass to brighten the character while ascending.
                int src = sb.getBlendSrcFunc();
                int dst = sb.getBlendDstFunc();
                sb.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                batch.setColor(1f, 0.95f, 0.8f, pa * flash);

                // With additive blending, drawing a second time doubles the added brightness.
                PlayerRenderer.get().renderPreview(sb, mob, 0f, 0f, mob.direction, stateTime);
                PlayerRenderer.get().renderPreview(sb, mob, 0f, 0f, mob.direction, stateTime);
                // Restores the batch's previous blend function so later actors draw normally.
                sb.setBlendFunction(src, dst);
            }
            // Colour and transform are reset so the next actor drawn with this batch is
            // unaffected.
            batch.setColor(1f, 1f, 1f, 1f);
            batch.setTransformMatrix(saved);
        }
    }
}
