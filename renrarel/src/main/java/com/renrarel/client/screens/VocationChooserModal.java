/*
 * Forces a vocation choice: the modal counts as open whenever the screen's charInfo exists and
 * does not yet have vocationChosen set. It draws one card per playable vocation in fixed 1280x720
 * UI coordinates. A click on a card sends a ChooseVocationPacket and nothing else. The modal stops
 * counting as open only when charInfo.vocationChosen turns true, which is why open() and close()
 * do nothing.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;

/**
 * Modal que obriga o personagem a escolher a vocacao enquanto ela nao foi escolhida.
 */
public final class VocationChooserModal implements UiModal {

    /**
     * Card size, gap and baseline in UI units; render and handleClick both compute card positions
     * from these.
     */
    private static final float VOC_W = 200, VOC_H = 260, VOC_GAP = 20, VOC_Y = 200;

    private final MainGameScreen screen;

    public VocationChooserModal(MainGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public String getId() {
        return "VocationChooserModal";
    }

    @Override
    public boolean isOpen() {
        // Open state is derived from charInfo, not stored, and is false while charInfo is null.
        return screen.charInfo != null && !screen.charInfo.vocationChosen;
    }

    @Override
    public void render(SpriteBatch batch) {
        if (!isOpen()) return;
        // Dims the whole 1280x720 UI behind the cards.
        screen.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.75f);
        screen.uiTextC(T.t("game1.choose_vocation"), 640, 560, 30, 1000, MainGameScreen.UI_GOLD, 3);
        screen.uiTextC(T.t("game1.choice_permanent"), 640, 510, 16, 1000, MainGameScreen.UI_MUTED, 2);
        Vocation[] vocations = Vocation.playable();
        // The card row is centred, e.g. with 4 cards the width is 4*200 + 3*20 = 860 and startX =
        // 210.
        float width = vocations.length * VOC_W + (vocations.length - 1) * VOC_GAP;
        float startX = (1280 - width) / 2;
        for (int i = 0; i < vocations.length; i++) {
            Vocation v = vocations[i];
            float x = startX + i * (VOC_W + VOC_GAP);
            // A tab button with an empty label serves as the card background; text is drawn over
            // it afterwards.
            screen.uiTabButton(x, VOC_Y, VOC_W, VOC_H, "", false, 16);
            screen.uiTextC(v.displayName.toUpperCase(), x + VOC_W/2, VOC_Y + VOC_H - 30, 20, VOC_W - 20, Color.WHITE, 2);
            screen.uiTextC(T.f("game1.voc_hp_per_lv", v.hpPerLevel), x + VOC_W/2, VOC_Y + 150, 14, VOC_W - 20, MainGameScreen.UI_RED, 1);
            screen.uiTextC(T.f("game1.voc_mana_per_lv", v.manaPerLevel), x + VOC_W/2, VOC_Y + 120, 14, VOC_W - 20, Color.valueOf("4fa3ffff"), 1);
            screen.uiTextC(vocationHint(v), x + VOC_W/2, VOC_Y + 70, 12, VOC_W - 16, MainGameScreen.UI_MUTED, 1);
        }
    }

    /**
     * Convenience overload that draws with the game's shared batch.
     */
    public void render() {
        render(screen.game.batch);
    }

    @Override
    public boolean handleClick(Vector3 mouse) {
        if (!isOpen()) return false;
        Vocation[] vocations = Vocation.playable();
        float width = vocations.length * VOC_W + (vocations.length - 1) * VOC_GAP;
        float startX = (1280 - width) / 2;
        for (int i = 0; i < vocations.length; i++) {
            // Uses the same geometry as render, so a change to the layout must be made in both
            // methods.
            if (screen.inRect(mouse, startX + i * (VOC_W + VOC_GAP), VOC_Y, VOC_W, VOC_H)) {
                NetworkHelper.ChooseVocationPacket pkt = new NetworkHelper.ChooseVocationPacket();
                pkt.vocationId = vocations[i].id;
                // Only sends the request; the modal stays open until charInfo reports
                // vocationChosen.
                screen.game.client.sendTCP(pkt);
                return true;
            }
        }
        // Clicks outside the cards are still consumed, so nothing beneath the modal reacts while
        // the choice is pending.
        return true;
    }

    @Override
    public boolean handleBack() {
        // Consumes back while open, so back cannot dismiss the choice.
        return isOpen();
    }

    private static String vocationHint(Vocation v) {
        return switch (v) {
            case KNIGHT  -> T.t("game1.voc_hint_knight");
            case PALADIN -> T.t("game1.voc_hint_paladin");
            case SORCERER -> T.t("game1.voc_hint_sorcerer");
            case DRUID  -> T.t("game1.voc_hint_druid");
            case MONK   -> T.t("game1.voc_hint_monk");
            // Playable vocations without a case get no hint text.
            default      -> "";
        };
    }

    @Override
    public void open() {}

    @Override
    public void close() {}
}
