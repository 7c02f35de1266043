/*
 * Draws the local player's avatar in one of three class looks (MAGE, KINA, PALLY) by stacking
 * separate body, head and weapon or shield sprites in an order that depends on facing direction,
 * then layering equipped outfit parts over them. Every drawing method reads shared state from the
 * owning MainGameScreen: direction strings, stateTime, per-class attack cooldowns, attackingClass
 * and charInfo.equippedOutfits. The package-visible sprite fields are checked by
 * ensureClassSprites, which calls screen.applyClassSprites when a class's down-facing body is
 * still null. In-game drawing goes to screen.game.batch on a 24-unit tile, with Paladin and swing
 * frames at 32 units, while drawPreviewAvatar draws into the caller's SpriteBatch between
 * PlayerColorShader begin and end. createColorShader builds a separate brightness, saturation and
 * contrast shader.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.renrarel.client.entities.PlayerColorShader;
import com.renrarel.client.entities.PlayerRenderer;
import com.renrarel.shared.models.OutfitPartInfo;

import java.util.ArrayList;

/** Visual layers, preview drawing, outfit drawing helpers and the color shader for the local player's avatar. */
public final class PlayerAvatarRenderer {
    /**
     * Source of all per-frame state read here (directions, cooldowns, stateTime, charInfo, batch);
     * this class keeps only sprite references of its own.
     */
    private final MainGameScreen screen;

    /** Layered Mage rendering */
	TextureRegion mageBodyR, mageBodyL, mageBodyU, mageBodyD;
	TextureRegion mageArmR, mageArmL, mageArmU, mageArmD;
	TextureRegion mageHeadR, mageHeadL, mageHeadU, mageHeadD;

	/**
	 * Mage attack animations are sampled without looping at the elapsed attack time, which is 0.4
	 * minus the remaining Mage cooldown.
	 */
	Animation<TextureRegion> mageAtkAnimR; // Mage Attack Animation

	Animation<TextureRegion> mageAtkAnimL;

	Animation<TextureRegion> mageAtkAnimU;

	Animation<TextureRegion> mageAtkAnimD;

	/**
	 * Walk animations are sampled with looping at screen.stateTime, so body and arm stay in step
	 * with each other.
	 */
	Animation<TextureRegion> mageBodyWalkR, mageBodyWalkL, mageBodyWalkU, mageBodyWalkD;

	Animation<TextureRegion> mageArmWalkR, mageArmWalkL, mageArmWalkU, mageArmWalkD;

	/**
	 * Paladin standing frames; body and head are also used unchanged during an attack, while bow
	 * and quiver switch to the attack animations.
	 */
	TextureRegion pallyBodyL, pallyBodyR, pallyBodyU, pallyBodyD;
	TextureRegion pallyHeadL, pallyHeadR, pallyHeadU, pallyHeadD;
	TextureRegion pallyBowStL, pallyBowStR, pallyBowStU, pallyBowStD;
	TextureRegion pallyQuiverStL, pallyQuiverStR, pallyQuiverStU, pallyQuiverStD;

	/**
	 * Paladin attack animations, sampled without looping at an elapsed time clamped to 0..0.3.
	 */
	Animation<TextureRegion> pallyBowAtkL, pallyBowAtkR, pallyBowAtkU, pallyBowAtkD;
	Animation<TextureRegion> pallyQuiverAtkL, pallyQuiverAtkR, pallyQuiverAtkU, pallyQuiverAtkD;

	Animation<TextureRegion> pallyBowWalkL, pallyBowWalkR, pallyBowWalkU, pallyBowWalkD;
	Animation<TextureRegion> pallyQuiverWalkL, pallyQuiverWalkR, pallyQuiverWalkU, pallyQuiverWalkD;

	Animation<TextureRegion> pallyBodyWalkR, pallyBodyWalkL, pallyBodyWalkU, pallyBodyWalkD;


	/**
	 * Kina static frames per facing; the standing body, head and shield are also the poses used
	 * during the spin.
	 */
	TextureRegion kinaBodyR, kinaBodyL, kinaBodyU, kinaBodyD;
	TextureRegion kinaShieldR, kinaShieldL, kinaShieldU, kinaShieldD;
	TextureRegion kinaSwordR, kinaSwordL, kinaSwordU, kinaSwordD;
	TextureRegion kinaHeadR, kinaHeadL, kinaHeadU, kinaHeadD;

   /**
    * Kina attack animations, sampled at 0.3 minus the remaining Kina cooldown and drawn 32x32,
    * shifted by -4 to stay centred on the 24-unit tile.
    */
   Animation<TextureRegion> kinaAtkAnimR; // Attack Animation

   Animation<TextureRegion> kinaAtkAnimL;

   Animation<TextureRegion> kinaAtkAnimU;

   Animation<TextureRegion> kinaAtkAnimD;


  // Kina — walk, shield-walk, sword-walk, spin-attack
  Animation<TextureRegion> kinaBodyWalkR, kinaBodyWalkL, kinaBodyWalkU, kinaBodyWalkD;

  Animation<TextureRegion> kinaShieldWalkR, kinaShieldWalkL, kinaShieldWalkU, kinaShieldWalkD;

  Animation<TextureRegion> kinaSwordWalkR, kinaSwordWalkL, kinaSwordWalkU, kinaSwordWalkD;

  /**
   * One static swing region per facing, drawn 32x32 over the body while a spin is in progress.
   */
  TextureRegion kinaSpinAtkR, kinaSpinAtkL, kinaSpinAtkU, kinaSpinAtkD;

	public PlayerAvatarRenderer(MainGameScreen screen) {
		this.screen = screen;
	}

	/**
	 * Draws the Mage at (x, y) in 24x24 units. While a Mage attack cooldown is running, the
	 * direction comes from atkDir instead of currentDir.
	 */
	public void drawLayeredMage(float x, float y, boolean isMoving) {
		boolean isAtk = (screen.cooldownAtkMage > 0f && "MAGE".equalsIgnoreCase(screen.attackingClass));
		String dir = isAtk ? screen.atkDir : screen.currentDir;
		// Collapses any direction string to one of four words by substring test in the order
		// right, left, up; a string containing both "up" and "right" therefore becomes "right",
		// and one with none of them becomes "down". The chosen string must not be null, because
		// contains is called on it directly.
		if (dir.contains("right"))
			dir = "right";
		else if (dir.contains("left"))
			dir = "left";
		else if (dir.contains("up"))
			dir = "up";
		else
			dir = "down";

		TextureRegion body;
		TextureRegion arm;
		TextureRegion head;
		// Walking uses looped body and arm frames, standing uses the static ones; the head is
		// always the static frame.
		if (isMoving) {
			if ("up".equals(dir)) {
				body = mageBodyWalkU.getKeyFrame(screen.stateTime, true);
				arm = mageArmWalkU.getKeyFrame(screen.stateTime, true);
				head = mageHeadU;
			} else if ("left".equals(dir)) {
				body = mageBodyWalkL.getKeyFrame(screen.stateTime, true);
				arm = mageArmWalkL.getKeyFrame(screen.stateTime, true);
				head = mageHeadL;
			} else if ("right".equals(dir)) {
				body = mageBodyWalkR.getKeyFrame(screen.stateTime, true);
				arm = mageArmWalkR.getKeyFrame(screen.stateTime, true);
				head = mageHeadR;
			} else {
				body = mageBodyWalkD.getKeyFrame(screen.stateTime, true);
				arm = mageArmWalkD.getKeyFrame(screen.stateTime, true);
				head = mageHeadD;
			}
		} else {
			if ("up".equals(dir)) {
				body = mageBodyU;
				arm = mageArmU;
				head = mageHeadU;
			} else if ("left".equals(dir)) {
				body = mageBodyL;
				arm = mageArmL;
				head = mageHeadL;
			} else if ("right".equals(dir)) {
				body = mageBodyR;
				arm = mageArmR;
				head = mageHeadR;
			} else {
				body = mageBodyD;
				arm = mageArmD;
				head = mageHeadD;
			}
		}

		// Layered outfit body (overrides default body sprite)
		if (hasLocalOutfit("MAGE", "BODY")) {
			TextureRegion outfitBody = PlayerRenderer.get().outfitBodyFrame(screen.charInfo != null ? screen.charInfo.equippedOutfits : null, "MAGE", dir, isMoving, screen.stateTime);
			if (outfitBody != null) body = outfitBody;
		}

		TextureRegion atkFrame = null;
		if (isAtk) {
			// Elapsed attack time, e.g. cooldown 0.1 gives t = 0.3, and a cooldown above 0.4
			// clamps t to 0. Outfit attack frames are sampled at 0.75 of this, here 0.225.
			float t = Math.max(0f, 0.4f - screen.cooldownAtkMage);
			// Check for outfit-provided attack animation frame
			atkFrame = PlayerRenderer.get().outfitAttackFrame(
				screen.charInfo != null ? screen.charInfo.equippedOutfits : null, "MAGE", dir, t * 0.75f);
			// Left and up attack frames are drawn before the body so they sit behind it; right and
			// down are drawn after the head further below.
			if ("left".equals(dir)) {
				screen.game.batch.draw(atkFrame != null ? atkFrame : mageAtkAnimL.getKeyFrame(t, false), x, y, 24, 24);
			} else if ("up".equals(dir)) {
				screen.game.batch.draw(atkFrame != null ? atkFrame : mageAtkAnimU.getKeyFrame(t, false), x, y, 24, 24);
			}
		}

		boolean isUp = "up".equals(dir);
		// The staff goes behind the body when facing up and in front otherwise; during an attack
		// it is not drawn at all, and the attack frame takes its place.
		if (isUp && !isAtk)
			drawLocalMageStaff(dir, arm, x, y);

		screen.game.batch.draw(body, x, y, 24, 24);
		// The base head is skipped when a helm outfit covers it; outfit HEAD layers are drawn on
		// top either way.
		if (!localWearsHelm("MAGE", dir))
			screen.game.batch.draw(head, x, y, 24, 24);
		drawLocalOutfitPart("MAGE", dir, x, y, 24, "HEAD");

		if (!isUp && !isAtk)
			drawLocalMageStaff(dir, arm, x, y);

		if (isAtk) {
			// Same elapsed time as computed before the body was drawn; the cooldown has not
			// changed in between.
			float t = Math.max(0f, 0.4f - screen.cooldownAtkMage);
			if ("right".equals(dir)) {
				screen.game.batch.draw(atkFrame != null ? atkFrame : mageAtkAnimR.getKeyFrame(t, false), x, y, 24, 24);
			} else if ("down".equals(dir)) {
				screen.game.batch.draw(atkFrame != null ? atkFrame : mageAtkAnimD.getKeyFrame(t, false), x, y, 24, 24);
			}
		}
	}

	/**
	 * With a WAND, SWORD or BOW outfit equipped, draws it as a standing outfit layer and returns,
	 * but draws nothing when facing left. Without one, draws the base arm if one was passed; the
	 * preview passes null when facing left.
	 */
	public void drawPreviewMageStaff(SpriteBatch b, String dir, TextureRegion arm, float x, float y, float size) {
		if (hasLocalOutfit("MAGE", "WAND", "SWORD", "BOW")) {
			// An equipped staff is drawn as an outfit layer, except when facing left.
			if (!"left".equals(dir)) {
				drawLocalOutfitPart(false, "MAGE", dir, x, y, size, "WAND", "SWORD", "BOW");
				return;
			}
		} else if (arm != null) {
			b.draw(arm, x, y, size, size);
		}
	}

	/**
	 * The outfit weapon layer is attempted in every direction, including left. The base arm is
	 * added only when not facing left and no weapon outfit is equipped, so the two never overlap.
	 */
	public void drawLocalMageStaff(String dir, TextureRegion arm, float x, float y) {
		drawLocalOutfitPart("MAGE", dir, x, y, 24, "WAND", "SWORD", "BOW");
		if (!"left".equals(dir) && arm != null && !hasLocalOutfit("MAGE", "WAND", "SWORD", "BOW"))
			screen.game.batch.draw(arm, x, y, 24, 24);
	}

	/**
	 * Draws the Kina at (x, y). Both the normal attack and the spin need attackingClass to be
	 * KINA, and either one makes the direction follow atkDir.
	 */
	public void drawLayeredKina(float x, float y, boolean isMoving) {
		boolean isAtk = (screen.cooldownAtkKina > 0f && "KINA".equalsIgnoreCase(screen.attackingClass));
		boolean isSpin = (screen.cooldownSpinKina > 0f && "KINA".equalsIgnoreCase(screen.attackingClass));
		String dir = (isAtk || isSpin) ? screen.atkDir : screen.currentDir;
		if (dir.contains("right"))
			dir = "right";
		else if (dir.contains("left"))
			dir = "left";
		else if (dir.contains("up"))
			dir = "up";
		else
			dir = "down";

		TextureRegion body;
		TextureRegion sword;
		TextureRegion shield;
		TextureRegion head;
		// Walking samples body, sword and shield at stateTime with looping; standing uses the
		// static frames. The spin branch below overrides these choices.
		if (isMoving) {
			if ("up".equals(dir)) {
				body = kinaBodyWalkU.getKeyFrame(screen.stateTime, true);
				sword = kinaSwordWalkU.getKeyFrame(screen.stateTime, true);
				shield = kinaShieldWalkU.getKeyFrame(screen.stateTime, true);
				head = kinaHeadU;
			} else if ("left".equals(dir)) {
				body = kinaBodyWalkL.getKeyFrame(screen.stateTime, true);
				sword = kinaSwordWalkL.getKeyFrame(screen.stateTime, true);
				shield = kinaShieldWalkL.getKeyFrame(screen.stateTime, true);
				head = kinaHeadL;
			} else if ("right".equals(dir)) {
				body = kinaBodyWalkR.getKeyFrame(screen.stateTime, true);
				sword = kinaSwordWalkR.getKeyFrame(screen.stateTime, true);
				shield = kinaShieldWalkR.getKeyFrame(screen.stateTime, true);
				head = kinaHeadR;
			} else {
				body = kinaBodyWalkD.getKeyFrame(screen.stateTime, true);
				sword = kinaSwordWalkD.getKeyFrame(screen.stateTime, true);
				shield = kinaShieldWalkD.getKeyFrame(screen.stateTime, true);
				head = kinaHeadD;
			}
		} else {
			if ("up".equals(dir)) {
				body = kinaBodyU;
				sword = kinaSwordU;
				shield = kinaShieldU;
				head = kinaHeadU;
			} else if ("left".equals(dir)) {
				body = kinaBodyL;
				sword = kinaSwordL;
				shield = kinaShieldL;
				head = kinaHeadL;
			} else if ("right".equals(dir)) {
				body = kinaBodyR;
				sword = kinaSwordR;
				shield = kinaShieldR;
				head = kinaHeadR;
			} else {
				body = kinaBodyD;
				sword = kinaSwordD;
				shield = kinaShieldD;
				head = kinaHeadD;
			}
		}

		TextureRegion spinAtk = null;
		if (isSpin) {
			// Progress runs from 0 to 1 as the spin cooldown falls from 0.4. For example, a
			// cooldown of 0.25 gives 0.375, segment 1, so a spin that started facing up currently
			// shows "right".
			float spinProg = 1f - (screen.cooldownSpinKina / 0.4f);
			// Derive clockwise spin sequence from where the player was facing when pressed
			String[] dirs;
			// Each sequence steps clockwise (up, right, down, left) from spinStartDir; any other
			// value, including null, uses the down sequence.
			if ("up".equals(screen.spinStartDir))         dirs = new String[]{"up", "right", "down", "left"};
			else if ("left".equals(screen.spinStartDir))  dirs = new String[]{"left", "up", "right", "down"};
			else if ("right".equals(screen.spinStartDir)) dirs = new String[]{"right", "down", "left", "up"};
			else                                          dirs = new String[]{"down", "left", "up", "right"}; // down or unknown
			// Math.min keeps the segment at most 3, the last index of the four-entry sequence.
			int segment = Math.min(3, (int)(spinProg * 4f));
			dir = dirs[segment];
			// Spin poses use the standing body, head and shield plus the swing frame; the sword is
			// cleared because the swing frame stands in for it.
			if ("up".equals(dir)) { body = kinaBodyU; head = kinaHeadU; shield = kinaShieldU; spinAtk = kinaSpinAtkU; sword = null; }
			else if ("left".equals(dir)) { body = kinaBodyL; head = kinaHeadL; shield = kinaShieldL; spinAtk = kinaSpinAtkL; sword = null; }
			else if ("right".equals(dir)) { body = kinaBodyR; head = kinaHeadR; shield = kinaShieldR; spinAtk = kinaSpinAtkR; sword = null; }
			else { body = kinaBodyD; head = kinaHeadD; shield = kinaShieldD; spinAtk = kinaSpinAtkD; sword = null; }
		} else if ("left".equals(dir)) {
			sword = null;
		} else if ("right".equals(dir)) {
			shield = null;
		}

		// During a normal attack the sword layer is cleared; the attack frame drawn later replaces
		// it.
		if (isAtk) {
			sword = null;
		}
		// Monk visuals draw no sword, shield or spin frame in any state.
		if (screen.monkVisual()) {
			spinAtk = null;
			sword = null;
			shield = null;
		}

		TextureRegion atkFrame = null;
		if (isAtk) {
			// Elapsed Kina attack time: 0.3 minus the cooldown, clamped at 0.
			float t = Math.max(0f, 0.3f - screen.cooldownAtkKina);
			TextureRegion defaultFrame = ("up".equals(dir)) ? kinaAtkAnimU.getKeyFrame(t, false)
					: ("left".equals(dir)) ? kinaAtkAnimL.getKeyFrame(t, false)
					: ("right".equals(dir)) ? kinaAtkAnimR.getKeyFrame(t, false)
					: kinaAtkAnimD.getKeyFrame(t, false);
			// Check for outfit-provided attack animation frame (Monk uses the default frame).
			atkFrame = screen.monkVisual() ? defaultFrame
				: PlayerRenderer.get().outfitAttackFrame(
					screen.charInfo != null ? screen.charInfo.equippedOutfits : null, "KINA", dir, t);
			if (atkFrame == null) atkFrame = defaultFrame;
		}

		// During a spin, a base shield (shown only without a shield or quiver outfit) goes behind
		// the body when facing up and in front in the other three facings.
		if (isSpin) {
			if ("up".equals(dir) && shield != null && !hasLocalOutfit("KINA", "SHIELD", "QUIVER"))
				screen.game.batch.draw(shield, x, y, 24, 24);
			screen.game.batch.draw(body, x, y, 24, 24);
			if (!localWearsHelm(dir)) screen.game.batch.draw(head, x, y, 24, 24);
			drawLocalOutfitPart("KINA", dir, x, y, 24, "HEAD");
			drawLocalOutfitPart("KINA", dir, x, y, 24, "SHIELD", "QUIVER");
			if (!isAtk && !isSpin) drawLocalOutfitPart("KINA", dir, x, y, 24, "WAND", "SWORD", "BOW");
			if (!"up".equals(dir) && shield != null && !hasLocalOutfit("KINA", "SHIELD", "QUIVER"))
				screen.game.batch.draw(shield, x, y, 24, 24);
			// The swing frame is 32x32 at x-4, y-4, which centres it on the 24-unit tile because
			// (32 - 24) / 2 = 4.
			if (spinAtk != null) screen.game.batch.draw(spinAtk, x - 4, y - 4, 32, 32);
		} else {
			// Facing up, the sword, shield and their outfit layers are drawn first so the body
			// covers them.
			boolean isUp = "up".equals(dir);
			if (isUp) {
				if (sword != null && !hasLocalOutfit("KINA", "SWORD", "BOW", "WAND"))
					screen.game.batch.draw(sword, x, y, 24, 24);
				if (shield != null && !hasLocalOutfit("KINA", "SHIELD", "QUIVER"))
					screen.game.batch.draw(shield, x, y, 24, 24);
				drawLocalOutfitPart("KINA", dir, x, y, 24, "SHIELD", "QUIVER");
				if (!isAtk && !isSpin)
					drawLocalOutfitPart("KINA", dir, x, y, 24, "WAND", "SWORD", "BOW");
			}

			// Attack frames for up and left go under the body; for right and down they are drawn
			// last, over everything.
			boolean swordUnderBody = isAtk && ("up".equals(dir) || "left".equals(dir));
			if (swordUnderBody && atkFrame != null) {
				screen.game.batch.draw(atkFrame, x - 4, y - 4, 32, 32);
			}

			screen.game.batch.draw(body, x, y, 24, 24);
			if (!localWearsHelm(dir)) screen.game.batch.draw(head, x, y, 24, 24);
			drawLocalOutfitPart("KINA", dir, x, y, 24, "HEAD");

			// In the other facings, shield and weapon outfit layers sit above the head, and the
			// base shield and sword follow unless an outfit of that kind replaces them.
			if (!isUp) {
				drawLocalOutfitPart("KINA", dir, x, y, 24, "SHIELD", "QUIVER");
				if (!isAtk && !isSpin)
					drawLocalOutfitPart("KINA", dir, x, y, 24, "WAND", "SWORD", "BOW");
			}

			if (!isUp) {
				if (shield != null && !hasLocalOutfit("KINA", "SHIELD", "QUIVER"))
					screen.game.batch.draw(shield, x, y, 24, 24);
				if (sword != null && !hasLocalOutfit("KINA", "SWORD", "BOW", "WAND"))
					screen.game.batch.draw(sword, x, y, 24, 24);
			}

			if (atkFrame != null && !isUp && !swordUnderBody) {
				screen.game.batch.draw(atkFrame, x - 4, y - 4, 32, 32);
			}
		}
	}

	/**
	 * Draws the Paladin; all its layers are 32x32 at (x-4, y-4). While attacking, the attack
	 * branch is chosen even when moving, so the body stays static.
	 */
	public void drawLayeredPally(float x, float y, boolean isMoving) {
		boolean isAtk = (screen.cooldownAtkPally > 0f && "PALLY".equalsIgnoreCase(screen.attackingClass));
		String dir = isAtk ? screen.atkDir : screen.currentDir;
		if (dir.contains("right"))
			dir = "right";
		else if (dir.contains("left"))
			dir = "left";
		else if (dir.contains("up"))
			dir = "up";
		else
			dir = "down";

		// Shoot animation duration
		float shootDuration = 0.3f;

		// Elapsed attack time, clamped to 0..0.3; it stays 0 when not attacking.
		float t = 0f;
		if (isAtk) {
			// Time elapsed since attack started
			t = Math.max(0f, shootDuration - screen.cooldownAtkPally);
			t = Math.min(shootDuration, t);
		}

		TextureRegion pallyBodyFrame;
		TextureRegion pallyHeadFrame;
		TextureRegion bowFrame;
		TextureRegion quiverFrame;

		if (isAtk) {
			// Attack frames
			if ("up".equals(dir)) {
				pallyBodyFrame = pallyBodyU;
				pallyHeadFrame = pallyHeadU;
				bowFrame = pallyBowAtkU.getKeyFrame(t, false);
				quiverFrame = pallyQuiverAtkU.getKeyFrame(t, false);
			} else if ("left".equals(dir)) {
				pallyBodyFrame = pallyBodyL;
				pallyHeadFrame = pallyHeadL;
				bowFrame = pallyBowAtkL.getKeyFrame(t, false);
				quiverFrame = pallyQuiverAtkL.getKeyFrame(t, false);
			} else if ("right".equals(dir)) {
				pallyBodyFrame = pallyBodyR;
				pallyHeadFrame = pallyHeadR;
				bowFrame = pallyBowAtkR.getKeyFrame(t, false);
				quiverFrame = pallyQuiverAtkR.getKeyFrame(t, false);
			} else {
				pallyBodyFrame = pallyBodyD;
				pallyHeadFrame = pallyHeadD;
				bowFrame = pallyBowAtkD.getKeyFrame(t, false);
				quiverFrame = pallyQuiverAtkD.getKeyFrame(t, false);
			}
		} else {
			if (isMoving) {
				// Walk frames with separate arm frames
				if ("up".equals(dir)) {
					pallyBodyFrame = pallyBodyWalkU.getKeyFrame(screen.stateTime, true);
					pallyHeadFrame = pallyHeadU;
					bowFrame = pallyBowWalkU.getKeyFrame(screen.stateTime, true);
					quiverFrame = pallyQuiverWalkU.getKeyFrame(screen.stateTime, true);
				} else if ("left".equals(dir)) {
					pallyBodyFrame = pallyBodyWalkL.getKeyFrame(screen.stateTime, true);
					pallyHeadFrame = pallyHeadL;
					bowFrame = pallyBowWalkL.getKeyFrame(screen.stateTime, true);
					quiverFrame = pallyQuiverWalkL.getKeyFrame(screen.stateTime, true);
				} else if ("right".equals(dir)) {
					pallyBodyFrame = pallyBodyWalkR.getKeyFrame(screen.stateTime, true);
					pallyHeadFrame = pallyHeadR;
					bowFrame = pallyBowWalkR.getKeyFrame(screen.stateTime, true);
					quiverFrame = pallyQuiverWalkR.getKeyFrame(screen.stateTime, true);
				} else {
					pallyBodyFrame = pallyBodyWalkD.getKeyFrame(screen.stateTime, true);
					pallyHeadFrame = pallyHeadD;
					bowFrame = pallyBowWalkD.getKeyFrame(screen.stateTime, true);
					quiverFrame = pallyQuiverWalkD.getKeyFrame(screen.stateTime, true);
				}
			} else {
				// Standing frames with separate arms
				if ("up".equals(dir)) {
					pallyBodyFrame = pallyBodyU;
					pallyHeadFrame = pallyHeadU;
					bowFrame = pallyBowStU;
					quiverFrame = pallyQuiverStU;
				} else if ("left".equals(dir)) {
					pallyBodyFrame = pallyBodyL;
					pallyHeadFrame = pallyHeadL;
					bowFrame = pallyBowStL;
					quiverFrame = pallyQuiverStL;
				} else if ("right".equals(dir)) {
					pallyBodyFrame = pallyBodyR;
					pallyHeadFrame = pallyHeadR;
					bowFrame = pallyBowStR;
					quiverFrame = pallyQuiverStR;
				} else {
					pallyBodyFrame = pallyBodyD;
					pallyHeadFrame = pallyHeadD;
					bowFrame = pallyBowStD;
					quiverFrame = pallyQuiverStD;
				}
			}
		}

		ArrayList<OutfitPartInfo> outfits = (screen.charInfo != null) ? screen.charInfo.equippedOutfits : null;
		// Attack shoot frame index 1..6
		int shootFrame = 0;
		if (isAtk) {
			// Maps elapsed time to outfit shoot frames 1..6; 0 means not shooting. For example, t
			// = 0.13 gives (int)(2.17) = 2, then 3; t = 0.3 gives 5, capped at 5, then 6.
			shootFrame = Math.min(5, (int)(t / 0.06f)) + 1;
		}
		PlayerRenderer pr = PlayerRenderer.get();
		// Layered Paladin outfit: replace the base body with the player's outfit frame.
		if (hasLocalOutfit("PALLY", "BODY")) {
			// The body outfit is asked for as non-moving during an attack, to match the static
			// base body used then.
			TextureRegion op = pr.pallyOutfitFrame(outfits, "BODY", dir, isMoving && !isAtk, screen.stateTime, 0);
			if (op != null) pallyBodyFrame = op;
		}
		// Layered bow replaces the base bow.
		if (hasLocalOutfit("PALLY", "BOW")) {
			// The bow outfit result is assigned without a null check, so a null frame leaves no
			// bow drawn. A melee weapon outfit instead hides the base bow entirely.
			bowFrame = pr.pallyOutfitFrame(outfits, "BOW", dir, isMoving, screen.stateTime, shootFrame);
		} else if (hasLocalOutfit("PALLY", "WAND", "SWORD")) {
			// A melee weapon is equipped; hide the base bow (weapons are drawn via drawLocalOutfitPart below).
			bowFrame = null;
		}
		// Layered quiver replaces the base quiver.
		if (hasLocalOutfit("PALLY", "QUIVER"))
			quiverFrame = pr.pallyOutfitFrame(outfits, "QUIVER", dir, isMoving, screen.stateTime, shootFrame);

		// Paladin frames are 32x32, centred over the 24x24 tile; the quiver is behind the body unless facing up.
		if (!"up".equals(dir) && quiverFrame != null)
				screen.game.batch.draw(quiverFrame, x - 4, y - 4, 32, 32);

		// The bow goes behind the body facing up, or facing left when not attacking. The block
		// after the quiver draws it in front facing down or right, or facing left during an
		// attack, so each case draws it once.
		if (bowFrame != null &&
				("up".equals(dir) || ("left".equals(dir) && !isAtk)))
				screen.game.batch.draw(bowFrame, x - 4, y - 4, 32, 32);

		screen.game.batch.draw(pallyBodyFrame, x - 4, y - 4, 32, 32);
		screen.game.batch.draw(pallyHeadFrame, x - 4, y - 4, 32, 32);
		drawLocalOutfitPart("PALLY", dir, x - 4, y - 4, 32, "HEAD");
		drawLocalOutfitPart("PALLY", dir, x - 4, y - 4, 32, "SHIELD");
		// Melee weapon outfits are hidden during an attack, leaving the bow or attack frames
		// visible.
		if (!isAtk) drawLocalOutfitPart("PALLY", dir, x - 4, y - 4, 32, "WAND", "SWORD");

		// Facing up, the quiver is drawn in front of the body.
		if ("up".equals(dir)) {
			if (quiverFrame != null)
				screen.game.batch.draw(quiverFrame, x - 4, y - 4, 32, 32);
		}

		if (bowFrame != null &&
				("down".equals(dir) || "right".equals(dir) || ("left".equals(dir) && isAtk))) {
			screen.game.batch.draw(bowFrame, x - 4, y - 4, 32, 32);
		}
	}

	/** Loads the sprites of the given class if they are not loaded yet. */
	public void ensureClassSprites(String cls) {
		// A null or empty class falls back to KINA, and any name other than MAGE or PALLY/PALADIN
		// (case-insensitive) also loads KINA. A class counts as loaded once its down-facing body
		// field is non-null.
		String c = (cls == null || cls.isEmpty()) ? "KINA" : cls;
		if ("MAGE".equalsIgnoreCase(c)) {
			if (mageBodyD == null) screen.applyClassSprites("MAGE");
		} else if ("PALLY".equalsIgnoreCase(c) || "PALADIN".equalsIgnoreCase(c)) {
			if (pallyBodyD == null) screen.applyClassSprites("PALLY");
		} else {
			if (kinaBodyD == null) screen.applyClassSprites("KINA");
		}
	}

	/**
	 * Delegates to the outfit panel; nothing is kept in this class.
	 */
	public void initOutfitColors() {
		screen.outfitPanel.initColors();
	}

	public void syncOutfitColorsWithCharInfo() {
		screen.outfitPanel.syncWithCharInfo();
	}

	/** Draw layered outfit parts ON TOP of the default character (local player). partTypes = e.g. "HEAD","SHIELD". */
	public void drawLocalOutfitPart(String cls, String dir, float dx, float dy, float size, String... partTypes) {
		// Uses the screen's live isMoving flag, so outfit layers animate in step with the player.
		drawLocalOutfitPart(screen.isMoving, cls, dir, dx, dy, size, partTypes);
	}

	/**
	 * Draws every equipped outfit whose partType matches one of partTypes (ignoring case) and
	 * whose appliesTo is missing, empty, ALL, or equal to the normalised class. Entries without a
	 * spriteBase or partType are skipped. Matching entries are drawn in list order, so later ones
	 * appear on top, and a null frame draws nothing.
	 */
	public void drawLocalOutfitPart(boolean isMoving, String cls, String dir, float dx, float dy, float size, String... partTypes) {
		if (screen.charInfo == null || screen.charInfo.equippedOutfits == null || screen.charInfo.equippedOutfits.isEmpty()) return;
		String clsU = screen.normClass(cls);
		for (OutfitPartInfo out : screen.charInfo.equippedOutfits) {
			if (out == null || out.spriteBase == null || out.spriteBase.isEmpty() || out.partType == null) continue;
			boolean wanted = false;
			for (String pt : partTypes) if (out.partType.equalsIgnoreCase(pt)) { wanted = true; break; }
			if (!wanted) continue;
			String a = (out.appliesTo != null && !out.appliesTo.isEmpty()) ? out.appliesTo.toUpperCase() : "ALL";
			if (!"ALL".equals(a) && !a.equals(clsU)) continue;
			TextureRegion frame = PlayerRenderer.get().getOutfitFrame(out, clsU, dir, isMoving, screen.stateTime, 0f);
			if (frame != null) PlayerRenderer.drawPartFrame(screen.game.batch, frame, dx, dy, size);
		}
	}

	/**
	 * Kina-only check; under Monk visuals it always answers false, so the base head is drawn.
	 */
	public boolean localWearsHelm(String dir) {
		return !screen.monkVisual() && localWearsHelm("KINA", dir);
	}

	public boolean localWearsHelm(String cls, String dir) {
		// False when charInfo is null; otherwise PlayerRenderer decides for the class and facing.
		return screen.charInfo != null && PlayerRenderer.get().wearsHelm(screen.charInfo.equippedOutfits, cls, dir);
	}

	/**
	 * True if any outfit applying to the class (same appliesTo rule as drawLocalOutfitPart) has
	 * one of the given part types. Unlike drawLocalOutfitPart it does not check spriteBase, so an
	 * entry with an empty spriteBase still counts here.
	 */
	public boolean hasLocalOutfit(String cls, String... partTypes) {
		if (screen.charInfo == null || screen.charInfo.equippedOutfits == null) return false;
		String clsU = screen.normClass(cls);
		for (OutfitPartInfo out : screen.charInfo.equippedOutfits) {
			if (out == null || out.partType == null) continue;
			String a = (out.appliesTo != null && !out.appliesTo.isEmpty()) ? out.appliesTo.toUpperCase() : "ALL";
			if (!"ALL".equals(a) && !a.equals(clsU)) continue;
			for (String pt : partTypes) if (out.partType.equalsIgnoreCase(pt)) return true;
		}
		return false;
	}

	/** Draw a character avatar directly via SpriteBatch (no FBO) for the outfit preview panel. */
	public void drawPreviewAvatar(SpriteBatch b, float dx, float dy, float size, String cls, int index) {
		ensureClassSprites(cls);
		String dir = "down";
		if (index == 1) dir = "up";
		else if (index == 2) dir = "left";
		else if (index == 3) dir = "right";

		// The normalised class feeds the colours and shader class, but the branches below test the
		// raw cls string.
		String cCls = screen.normClass(cls);
		String[] vals = screen.getColorsForClass(cCls);
		PlayerColorShader.get().begin(b, screen.shaderClass(cCls), vals[0], vals[1], vals[2], vals[3]);
		try {
		if ("MAGE".equalsIgnoreCase(cls)) {
			TextureRegion body, head, arm;
			if ("up".equals(dir)) { body = mageBodyU; head = mageHeadU; arm = mageArmU; }
			else if ("left".equals(dir)) { body = mageBodyL; head = mageHeadL; arm = null; }
			else if ("right".equals(dir)) { body = mageBodyR; head = mageHeadR; arm = mageArmR; }
			else { body = mageBodyD; head = mageHeadD; arm = mageArmD; }

			// Layered outfit body (overrides the default sprite like the in-game renderer)
			if (hasLocalOutfit("MAGE", "BODY")) {
				// Reads screen.charInfo directly; hasLocalOutfit returned true, which already
				// required charInfo to be non-null.
				TextureRegion ob = PlayerRenderer.get().outfitBodyFrame(screen.charInfo.equippedOutfits, "MAGE", dir, false, screen.stateTime);
				if (ob != null) body = ob;
			}

			boolean isUp = "up".equals(dir);
			if (isUp) {
				drawPreviewMageStaff(b, dir, arm, dx, dy, size);
			}
			if (body != null) b.draw(body, dx, dy, size, size);
			if (head != null && !localWearsHelm("MAGE", dir)) b.draw(head, dx, dy, size, size);
			drawLocalOutfitPart(false, "MAGE", dir, dx, dy, size, "HEAD");
			if (!isUp) drawPreviewMageStaff(b, dir, arm, dx, dy, size);
		} else if ("PALLY".equalsIgnoreCase(cls) || "PALADIN".equalsIgnoreCase(cls)) {
			// Paladin sprites are larger (32x32); outfit frames replace the base body, bow and quiver.
			TextureRegion bodyR, headR, bowR, quiverR;
			if ("up".equals(dir)) { bodyR = pallyBodyU; headR = pallyHeadU; bowR = pallyBowStU; quiverR = pallyQuiverStU; }
			else if ("left".equals(dir)) { bodyR = pallyBodyL; headR = pallyHeadL; bowR = pallyBowStL; quiverR = pallyQuiverStL; }
			else if ("right".equals(dir)) { bodyR = pallyBodyR; headR = pallyHeadR; bowR = pallyBowStR; quiverR = pallyQuiverStR; }
			else { bodyR = pallyBodyD; headR = pallyHeadD; bowR = pallyBowStD; quiverR = pallyQuiverStD; }

			// Scales the Paladin's 32-unit art to the preview and centres it. For example, size 48
			// gives pSize 64 and pX = dx - 8, the same ratio as the in-game -4 offset on a 24-unit
			// tile.
			float pSize = size * (32f / 24f);
			float pX = dx - (pSize - size) / 2f;
			float pY = dy - (pSize - size) / 2f;

			ArrayList<OutfitPartInfo> outfits = (screen.charInfo != null) ? screen.charInfo.equippedOutfits : null;
			PlayerRenderer pr = PlayerRenderer.get();
			if (hasLocalOutfit("PALLY", "BODY")) {
				TextureRegion ob = pr.pallyOutfitFrame(outfits, "BODY", dir, false, screen.stateTime, 0);
				if (ob != null) bodyR = ob;
			}
			if (hasLocalOutfit("PALLY", "BOW")) bowR = pr.pallyOutfitFrame(outfits, "BOW", dir, false, screen.stateTime, 0);
			if (hasLocalOutfit("PALLY", "QUIVER")) quiverR = pr.pallyOutfitFrame(outfits, "QUIVER", dir, false, screen.stateTime, 0);

			if (!"up".equals(dir) && quiverR != null) b.draw(quiverR, pX, pY, pSize, pSize);
			if (bowR != null && ("up".equals(dir) || "left".equals(dir))) b.draw(bowR, pX, pY, pSize, pSize);
			if (bodyR != null) b.draw(bodyR, pX, pY, pSize, pSize);
			if (headR != null) b.draw(headR, pX, pY, pSize, pSize);
			drawLocalOutfitPart(false, "PALLY", dir, pX, pY, pSize, "HEAD");
			if ("up".equals(dir) && quiverR != null) b.draw(quiverR, pX, pY, pSize, pSize);
			if (bowR != null && ("down".equals(dir) || "right".equals(dir))) b.draw(bowR, pX, pY, pSize, pSize);
		} else {
			TextureRegion body, head, sword, shield;
			if ("up".equals(dir)) { body = kinaBodyU; head = kinaHeadU; sword = kinaSwordU; shield = kinaShieldU; }
			else if ("left".equals(dir)) { body = kinaBodyL; head = kinaHeadL; sword = null; shield = kinaShieldL; }
			else if ("right".equals(dir)) { body = kinaBodyR; head = kinaHeadR; sword = kinaSwordR; shield = null; }
			else { body = kinaBodyD; head = kinaHeadD; sword = kinaSwordD; shield = kinaShieldD; }

			// Monk visuals draw no sword or shield.
			if (screen.monkVisual()) { sword = null; shield = null; }

			// Equipped Kina weapons render through drawLocalOutfitPart, so do not also draw
			// the generic sword/shield underlays while a layered equipment sprite exists.
			boolean wearsWeapon = screen.monkVisual() || hasLocalOutfit("KINA", "SWORD", "BOW", "WAND");
			if (wearsWeapon) sword = null;
			boolean wearsShield = screen.monkVisual() || hasLocalOutfit("KINA", "SHIELD", "QUIVER");
			if (wearsShield) shield = null;

			boolean isUp = "up".equals(dir);
			if (isUp) {
				if (sword != null) b.draw(sword, dx, dy, size, size);
				if (shield != null) b.draw(shield, dx, dy, size, size);
				if (!screen.monkVisual()) {
					drawLocalOutfitPart(false, "KINA", dir, dx, dy, size, "SHIELD", "QUIVER");
					if (!"left".equals(dir)) drawLocalOutfitPart(false, "KINA", dir, dx, dy, size, "WAND", "SWORD", "BOW");
				}
			}
			if (body != null) b.draw(body, dx, dy, size, size);
			if (head != null && !localWearsHelm(dir)) b.draw(head, dx, dy, size, size);
			drawLocalOutfitPart(false, "KINA", dir, dx, dy, size, "HEAD");
			if (!isUp && !screen.monkVisual()) {
				// Facing right skips the shield outfit and facing left skips the weapon outfit,
				// matching the base sprites chosen for those facings.
				if (!"right".equals(dir)) drawLocalOutfitPart(false, "KINA", dir, dx, dy, size, "SHIELD", "QUIVER");
				if (!"left".equals(dir)) drawLocalOutfitPart(false, "KINA", dir, dx, dy, size, "WAND", "SWORD", "BOW");
			}
			if (!isUp) {
				// Default sword/shield render after the outfit layers; they are null when a layered
				// weapon or shield is equipped, so nothing is drawn twice.
				if (shield != null) b.draw(shield, dx, dy, size, size);
				if (sword != null) b.draw(sword, dx, dy, size, size);
			}
		}
		} finally {
			PlayerColorShader.get().end(b);
		}
	}

	/**
	 * Builds a SpriteBatch-compatible shader whose vertex stage matches libGDX's default,
	 * including the 255/254 alpha scale. The caller must set u_saturation, u_brightness and
	 * u_contrast.
	 */
	public ShaderProgram createColorShader() {
		String vertexShader = "attribute vec4 a_position;\n" +
				"attribute vec4 a_color;\n" +
				"attribute vec2 a_texCoord0;\n" +
				"uniform mat4 u_projTrans;\n" +
				"varying vec4 v_color;\n" +
				"varying vec2 v_texCoords;\n" +
				"void main() {\n" +
				"    v_color = a_color;\n" +
				"    v_color.a = v_color.a * (255.0/254.0);\n" +
				"    v_texCoords = a_texCoord0;\n" +
				"    gl_Position = u_projTrans * a_position;\n" +
				"}";

		// Per pixel: texture times vertex colour, scaled by brightness, then mixed toward its
		// luma-weighted gray (saturation 0 is fully gray, 1 is unchanged), then stretched around
		// 0.5. For example, a channel at 0.8 with contrast 1.5 becomes 0.95.
		String fragmentShader = "#ifdef GL_ES\n" +
				"precision mediump float;\n" +
				"#endif\n" +
				"varying vec4 v_color;\n" +
				"varying vec2 v_texCoords;\n" +
				"uniform sampler2D u_texture;\n" +
				"uniform float u_saturation;\n" +
				"uniform float u_brightness;\n" +
				"uniform float u_contrast;\n" +
				"void main() {\n" +
				"    vec4 texColor = texture2D(u_texture, v_texCoords);\n" +
				"    vec4 color = texColor * v_color;\n" +
				"    color.rgb *= u_brightness;\n" +
				"    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
				"    color.rgb = mix(vec3(gray), color.rgb, u_saturation);\n" +
				"    color.rgb = (color.rgb - 0.5) * u_contrast + 0.5;\n" +
				"    gl_FragColor = color;\n" +
				"}";

		ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
		// A failed compile is only logged; the shader is still returned, so callers must check
		// isCompiled themselves.
		if (!shader.isCompiled()) {
			Gdx.app.error("Shader", "Could not compile shader: " + shader.getLog());
		}
		return shader;
	}

}
