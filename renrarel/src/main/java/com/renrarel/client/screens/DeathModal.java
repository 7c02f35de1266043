/*
 * Shows the death overlay while the game screen is flagged dead and holds a death packet, keeping
 * all state in MainGameScreen (isDead, lastDeathPacket, deathTimer). Each frame it dims the
 * screen, draws a fixed panel with the title and the death text, then either a respawn countdown
 * or an OK button once the timer reaches zero. A click on that button clears both fields, then
 * sends a respawn request over TCP. While the modal is open, every click and back press is
 * consumed.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;

public final class DeathModal implements UiModal {

    private final MainGameScreen screen;
    private final GlyphLayout layout = new GlyphLayout();

    public DeathModal(MainGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public String getId() {
        return "DeathModal";
    }

    @Override
    public boolean isOpen() {
        // Both conditions are needed: open() only sets the flag, so the modal stays hidden until a
        // death packet is also stored.
        return screen.isDead && screen.lastDeathPacket != null;
    }

    @Override
    public void open() {
        screen.isDead = true;
    }

    @Override
    public void close() {
        screen.isDead = false;
        // Clearing the packet keeps isOpen false even if isDead is set again before a new packet
        // arrives.
        screen.lastDeathPacket = null;
    }

    @Override
    public void render(SpriteBatch batch) {
        if (!isOpen()) return;

        // Escurece a tela toda.
        batch.setColor(0, 0, 0, 0.7f);
        screen.drawScreenCover();
        batch.setColor(Color.WHITE);

        // Painel central menor e compacto
        float pw = 500, ph = 300;
        // handleClick repeats these panel and button numbers, so any change here must be mirrored
        // there.
        float px = 390f;
        float py = 210f;

        if (screen.painelNP != null) {
            screen.painelNP.draw(batch, px, py, pw, ph);
        }

        BitmapFont font = UISkin.getSkin().getFont("menu-font");

        // Titulo (YOU ARE DEAD)
        font.getData().setScale(2.5f);
        font.setColor(Color.valueOf("ff3333ff"));
        String title = T.t("game2.you_are_dead");
        layout.setText(font, title);
        font.draw(batch, title, px + (pw - layout.width) / 2f, py + 260f);

        // Corpo
        font.getData().setScale(1.3f);
        font.setColor(Color.WHITE);
        // A server text such as "You are dead.  Slain" becomes "Slain"; a null or empty message
        // falls back to the translated loss text.
        String deathMsg = screen.lastDeathPacket.message != null && !screen.lastDeathPacket.message.isEmpty()
            ? screen.lastDeathPacket.message.replaceFirst("^You are dead\\.\\s*", "")
            : T.t("game2.death_loss");
        // Garante que cabe na moldura: se estourar, reduz a escala até caber em `pw - margem`.
        final float deathMsgMax = pw - 40f;
        layout.setText(font, deathMsg);
        if (layout.width > deathMsgMax) {
            // A message 552 wide at scale 1.3, with a limit of 460, gets scale 1.3 × 460 / 552 ≈
            // 1.08 and is measured again so centring uses the new width.
            font.getData().setScale(1.3f * (deathMsgMax / layout.width));
            layout.setText(font, deathMsg);
        }
        font.draw(batch, deathMsg, px + (pw - layout.width) / 2f, py + 190f);
        // Restoring the scale keeps the timer and OK text at 1.3 after a shrunken message.
        font.getData().setScale(1.3f);

        // Botao OK (apenas aparece quando o respawn timer zerou)
        if (screen.deathTimer > 0) {
            // A remaining 0.4 rounds to 0, so the text can read zero for a moment before the
            // button replaces it.
            String timerText = T.f("game2.respawn_in", Math.max(0, Math.round(screen.deathTimer)));
            layout.setText(font, timerText);
            font.draw(batch, timerText, px + (pw - layout.width) / 2f, py + 80f);
        } else {
            float bw = 180, bh = 60;
            float bx = px + (pw - bw) / 2f;
            float by = py + 40f;
            if (screen.texGreenBtn != null) {
                screen.texGreenBtn.draw(batch, bx, by, bw, bh);
            }

            layout.setText(font, "OK");
            font.draw(batch, "OK", bx + (bw - layout.width) / 2f, by + bh / 2f + layout.height / 2f);
        }
    }

    public void render() {
        render(screen.game.batch);
    }

    @Override
    public boolean handleClick(Vector3 world) {
        if (!isOpen()) return false;
        float px = 390f, py = 210f;
        // bx = 390 + 160 = 550 and by = 250, so the hit box spans 550–730 by 250–310, matching the
        // drawn button.
        float bx = px + (500 - 180) / 2f, by = py + 40f;
        if (screen.deathTimer <= 0 && world.x >= bx && world.x <= bx + 180 && world.y >= by && world.y <= by + 60) {
            close();
            // Solicita respawn ao servidor.
            screen.game.client.sendTCP(new NetworkHelper.RespawnRequestPacket());
            Gdx.app.log("Death", "Player confirmou morte. Solicitando respawn no templo.");
        }
        // Clicks anywhere are swallowed while the modal is open, so nothing under the overlay
        // reacts.
        return true;
    }

    @Override
    public boolean handleBack() {
        // Back is absorbed but does not close the modal; only the OK button does.
        return isOpen();
    }
}
