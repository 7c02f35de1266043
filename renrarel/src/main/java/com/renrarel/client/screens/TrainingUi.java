package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.TopCenterStack;
import com.renrarel.client.ui.UiDrawables;
import com.renrarel.client.ui.UiLabel;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI do treino: pinta os bonecos de treino no mundo (com tremor de
 * impacto), acha o boneco embaixo do cursor e mostra o aviso de treino
 * com a arma e as cargas.
 */
class TrainingUi {

    private final MainGameScreen s;

    TrainingUi(MainGameScreen s) { this.s = s; }

    private static final Color NOTICE_COLOR = Color.valueOf("9fe870ff");

    // — Estado —
    private final List<NetworkHelper.DummyInfo> dummies = new ArrayList<>();
    /**
     * Entries are never removed. Old ones simply fall outside the 220 ms shake window.
     */
    private final Map<Integer, Long> lastHit = new HashMap<>();   // dummyId → momento do golpe (tremor)
    private NetworkHelper.ExerciseStatePacket state;              // treino + cargas, vindo do servidor
    /**
     * -1 and a null name never match a real state, so the first sync always builds the text.
     */
    private int shownCharges = -1;                                // última contagem exibida
    private String shownName;                                     // último nome de arma exibido

    private UiLabel label;
    private TopCenterStack.Collapse<UiLabel> notice;

    /** Trata {@code DummyListPacket}, {@code ExerciseStatePacket} e {@code ExerciseHitPacket}. */
    boolean onPacket(Object o) {
        if (o instanceof NetworkHelper.DummyListPacket) {
            // Each packet replaces the whole list.
            dummies.clear();
            dummies.addAll(((NetworkHelper.DummyListPacket) o).dummies);
            return true;
        } else if (o instanceof NetworkHelper.ExerciseStatePacket) {
            state = (NetworkHelper.ExerciseStatePacket) o;
            return true;
        } else if (o instanceof NetworkHelper.ExerciseHitPacket) {
            NetworkHelper.ExerciseHitPacket e = (NetworkHelper.ExerciseHitPacket) o;
            // Recorded for any player's hit, so every hit shakes the dummy.
            lastHit.put(e.dummyId, System.currentTimeMillis());
            // A animação do golpe só toca quando o golpe é do próprio jogador.
            NetworkHelper.CharacterInfo me = s.charInfoForPanels();
            if (me != null && me.name != null && me.name.equals(e.playerName)) {
                // No animation plays if the hit dummy is not in the current list.
                for (NetworkHelper.DummyInfo d : dummies) {
                    if (d.id == e.dummyId) { s.playTrainingHit(e.skill, d.x, d.y); break; }
                }
            }
            return true;
        }
        return false;
    }

    /** Pinta os bonecos do mapa atual, com um tremor curto logo após o golpe. */
    void renderWorld(SpriteBatch batch, int playerZ) {
        long now = System.currentTimeMillis();
        for (NetworkHelper.DummyInfo d : dummies) {
            // Only dummies on the player's floor are drawn.
            if (d.z != playerZ) continue;
            TextureRegion sp = s.game().getItemTexture(d.sprite);
            if (sp == null) continue;
            // Tremor horizontal (~220ms) quando o boneco acabou de ser atingido.
            float shake = 0f;
            Long lh = lastHit.get(d.id);
            if (lh != null && now - lh < 220) {
                // Moves the dummy one pixel, changing sign every 55 ms: +1, -1, +1, -1 across
                // 0..219 ms.
                shake = ((now - lh) / 55 % 2 == 0) ? 1f : -1f;
            }
            float w = sp.getRegionWidth(), ht = sp.getRegionHeight();
            // Tiles are 24 px wide. The sprite is centered on the tile's middle (x*24 + 12) and
            // rests on its bottom edge.
            batch.draw(sp, d.x * 24f + 12f - w / 2f + shake, d.y * 24f, w, ht);
        }
    }

    /** Boneco de treino sob o cursor (para tooltip/clique), ou null. */
    NetworkHelper.DummyInfo dummyAt(float wx, float wy, int playerZ) {
        for (NetworkHelper.DummyInfo d : dummies) {
            if (d.z != playerZ) continue;
            float cx = d.x * 24f + 12f;
            // The hit box is 32x32 (±16 px around the tile center, up from the tile bottom)
            // whatever the sprite size.
            if (Math.abs(wx - cx) <= 16 && wy >= d.y * 24f && wy <= d.y * 24f + 32) return d;
        }
        return null;
    }

    // ===== aviso de treino (widget de HUD fixo) =====

    /** Cria (uma vez) o aviso superior do HUD. */
    TopCenterStack.Collapse<UiLabel> hudActor() {
        // Built once, lazily. syncHud does nothing until this has run.
        if (notice == null) {
            label = new UiLabel("", 13f, NOTICE_COLOR);
            label.setAlignment(com.badlogic.gdx.utils.Align.center);
            notice = new TopCenterStack.Collapse<>(label);
            notice.setName("aviso-treino");
            notice.setBackground(UiDrawables.solid(0f, 0f, 0f, 0.5f));
            notice.pad(6f, 16f, 6f, 16f);
            notice.minWidth(380f);
            notice.setTouchable(Touchable.disabled);
            notice.setVisible(false);
        }
        return notice;
    }

    /** Mostra o aviso do HUD enquanto o jogador treina e só reconstrói o
     *  texto quando a arma ou a contagem de cargas mudam. */
    void syncHud(boolean hudView) {
        if (notice == null) return;
        boolean show = hudView && state != null && state.training;
        if (show) {
            String w = state.weaponName != null ? state.weaponName : "";
            // The label is only rewritten when the weapon or the charge count changes, not every
            // frame.
            if (!w.equals(shownName) || state.charges != shownCharges) {
                shownName = w;
                shownCharges = state.charges;
                label.setText(T.f("misc.training", w, state.charges));
                notice.invalidateHierarchy();
            }
        }
        // invalidateHierarchy lets the stack re-lay out around the collapsed or shown notice.
        if (notice.isVisible() != show) {
            notice.setVisible(show);
            notice.invalidateHierarchy();
        }
    }
}
