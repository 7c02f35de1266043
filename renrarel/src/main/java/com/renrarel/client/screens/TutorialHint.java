package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.entities.MobManager;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.TutorialText;
import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Painel da fala do NPC do tutorial + setas de guia. O servidor manda cada etapa
 * (título, fala, objetivo, opções, alvo); aqui a fala é digitada, o painel colapsa
 * numa barra compacta e as setas apontam pro alvo da etapa.
 */
final class TutorialHint {

    // Layout do painel (coordenadas do stage do HUD).
    static final float X = 300f, W = 680f, BAR_ROW = 24f,
            TOP = 642f,   // topo padrão quando o slot do HUD não informa o seu
            PORTRAIT = 64f, SMALL_PX = 13f, SPEECH_PX = 15f, LINE_H = 19f;
    // Teto de linhas da fala digitada e do objetivo.
    static final int MAX_SPEECH_LINES = 6, MAX_OBJ_LINES = 4;
    static final float CHARS_PER_S = 55f;             // velocidade da datilografia
    static final long FLASH_MS = 500L, AFTER_ENTRY_MS = 0L, // brilho da borda ao trocar de etapa
            COLLAPSE_AFTER_MS = 7000L, // painel expandido colapsa pra barra após a fala
            DONE_SHOW_MS = 6000L;      // painel de conclusão antes de sumir
    // Duração da animação de entrada do painel.
    static final long POP_MS = 320L;
    // Estado da barra de progresso de skills. barTarget = destino (do server);
    // barShown = valor exibido, que anima até o destino.
    private String[] barSkills = {};
    private float[] barTarget = {};
    private float[] barShown = {};
    private int barGoal;
    private int[] barLevel = {};
    private long[] barPopMs = {};
    private long barDoneMs;
    private long barLastDrawMs;
    private long barHoldUntil;

    private boolean active;
    // changedMs: quando a etapa mudou (anima a entrada); revealedMs: início da
    // digitação da fala; doneUntil: fim do painel de conclusão.
    private long changedMs, revealedMs, doneUntil;
    private boolean collapsed;                          // painel recolhido na barra compacta
    private String title = "", objective = "", progress = "", target = "", npcName;
    private boolean hasOptions;                         // a etapa tem a opção "start" (botão Começar)
    private int mobId = -1;
    private int px, py;
    // Equipamento da etapa: o template a destacar + os templates a equipar.
    // 0/vazio = sem equipamento na etapa.
    private int highlightTemplate;
    private int[] equipTemplates = {};
    private String[] speech = {}, objLines = {}, options = {};
    private int speechChars;
    private String lastSpeechSrc = "";
    private final Vector3 proj = new Vector3();
    private final Color tmp = new Color();
    private final float[][] btn = new float[2][4];      // x,y,w,h dos botões de opção

    // Aplica a etapa vinda do servidor. Na mesma etapa só refresca o objetivo,
    // sem reiniciar a fala nem o colapso.
    void set(MainGameScreen s, NetworkHelper.TutorialStepPacket p) {
        long now = System.currentTimeMillis();
        if (p == null || p.done || p.id == null) {
            // Tutorial concluído: se estava ativo, mostra o painel de conclusão por DONE_SHOW_MS.
            if (active) {
                doneUntil = now + DONE_SHOW_MS;
                changedMs = now;
                title = "Tutorial concluído!";
                setSpeech(s, p != null && p.speech != null
                        ? txt(s, p.speech)
                        : "Você está pronto, aventureiro. Boa caçada!");
                objective = "";
                objLines = new String[0];
                progress = "";
            }
            active = false;
            highlightTemplate = 0;
            MobManager.get().setPhase(s.heldCharacterName(), null);
            return;
        }
        MobManager.get().setPhase(s.heldCharacterName(), p.phaseArea);
        // Computed before active and title are overwritten, so it compares against the previous
        // step. The stored title carries the "Tutorial n/m  ·  " prefix, which is why this uses
        // endsWith rather than equals. After the completion panel, active is false, so the first
        // new step always counts as a new title.
        boolean sameTitle = active && p.title != null && title.endsWith(p.title);
        active = true;
        // Mesmo um step.title nulo não pode apagar o número da etapa.
        title = "Tutorial " + p.step + "/" + p.steps + "  ·  " + (p.title != null ? p.title : "");
        objective = p.text != null ? txt(s, p.text) : "";
        objLines = objective.isEmpty() ? new String[0] : wrap(s, objective, W - 160f, MAX_OBJ_LINES);
        progress = p.total > 0 ? p.count + "/" + p.total : "";
        options = p.options != null ? p.options : new String[0];
        hasOptions = false;
        for (String o : options) if ("start".equals(o)) hasOptions = true;
        String spFull = p.speech != null ? txt(s, p.speech) : "";
        setBars(p, sameTitle, now);
        // A mesma fala repetida na mesma etapa não redigita; só fala nova agenda a digitação.
        boolean newSpeech = !(sameTitle && spFull.equals(lastSpeechSrc));
        if (!newSpeech) {
            spFull = "";
        } else {
            lastSpeechSrc = spFull;
        }
        // Collapse is recalculated only on a new title or new speech. A new step with no speech
        // and no "start" option opens already collapsed.
        if (!sameTitle || !spFull.isEmpty()) {
            if (!sameTitle) {
                changedMs = now;   // título novo reinicia a animação de entrada
            }
            if (!spFull.isEmpty()) {
                setSpeech(s, spFull);
            }
            collapsed = spFull.isEmpty() && !hasOptions;
        }
        target = p.target != null ? p.target : "";
        npcName = target.startsWith("npc:") ? target.substring(4) : null;
        mobId = target.startsWith("mob:") ? parse(target.substring(4)) : -1;
        px = p.x;
        py = p.y;
        highlightTemplate = p.highlightTemplate;
        equipTemplates = p.equipTemplates != null ? p.equipTemplates : new int[0];
    }

    /** Mescla a barra de skills: chegada repetida na mesma etapa NÃO reinicia a animação;
     * troca de skills recria os contadores. */
    private void setBars(NetworkHelper.TutorialStepPacket p, boolean sameTitle, long now) {
        String[] skills = p.barSkills != null ? p.barSkills : new String[0];
        // Etapa SEM barra logo após uma com barra = a meta foi cumprida: a barra
        // enche até o goal e segura 2,5s antes de sumir.
        if (skills.length == 0 && barSkills.length > 0 && barHoldUntil == 0L) {
            for (int i = 0; i < barTarget.length; i++) barTarget[i] = barGoal;
            barHoldUntil = now + 2500L;
            return;
        }
        // While the hold runs, further bar-less packets leave the bars alone. Any packet that
        // carries skills cancels the hold below.
        if (skills.length == 0 && barHoldUntil > 0L) return;   // segurando a barra completa
        barHoldUntil = 0L;
        // Arrays.equals is order-sensitive. The same skills in a different order rebuild every
        // counter.
        boolean same = sameTitle && Arrays.equals(skills, barSkills);
        if (!same) {
            barSkills = skills;
            barTarget = new float[skills.length];
            barShown = new float[skills.length];
            barLevel = new int[skills.length];
            barPopMs = new long[skills.length];
            barDoneMs = 0L;
        }
        // The goal is forced to at least 1, because it divides the fill fraction, the tick
        // positions and the "+1" position in drawBars.
        barGoal = Math.max(1, p.barGoal);
        for (int i = 0; i < skills.length; i++) {
            // Values arrive in thousandths of a point, so 2500 means 2.5 points. A missing or
            // short barValues array reads as 0.
            float v = p.barValues != null && i < p.barValues.length ? p.barValues[i] / 1000f : 0f;
            barTarget[i] = Math.min(barGoal, v);
            // On a fresh bar, barLevel starts at the points already earned, so drawBars plays
            // sounds only for points gained after this.
            if (!same) {   // barra nova: preenche direto, sem animar
                barShown[i] = barTarget[i];
                barLevel[i] = (int) Math.floor(barTarget[i]);
            }
        }
    }

    private boolean hasBars() {
        // Side effect: once the hold time is over, the held bars are dropped here, on whichever
        // call comes first.
        if (barHoldUntil > 0 && System.currentTimeMillis() >= barHoldUntil) { barSkills = new String[0]; barHoldUntil = 0L; }   // tempo de segurar acabou
        return active && barSkills.length > 0;
    }

    /**
     * Each skill row is 24 px plus 6 px of padding. Two skills take 54 px.
     */
    private float barsH() { return hasBars() ? barSkills.length * BAR_ROW + 6f : 0f; }

    private static String skillLabel(String k) {
        return switch (k) {
            case "DISTANCE" -> "Distância";
            case "MAGIC" -> "Magic level";
            case "DEFENSE" -> "Defesa";
            default -> "Corpo a corpo";
        };
    }

    /**
     * Desenha as barras de skill. left = x do nome; topY = topo da 1ª linha;
     * width = largura total da linha. alpha acompanha o painel.
     */
    private void drawBars(MainGameScreen s, float left, float topY, float width, long now,
                          boolean fx, float alpha) {
        if (!hasBars()) return;
        // The step is capped at 0.1 s, so a long gap between frames does not make the bar jump.
        // The first draw uses 0, so nothing moves on that frame.
        float dt = barLastDrawMs == 0L ? 0f : Math.min(.1f, (now - barLastDrawMs) / 1000f);
        barLastDrawMs = now;
        float nameW = 110f, valW = 74f;
        float barX = left + nameW + 6f, barW = width - nameW - 6f - valW;
        boolean allDone = true;
        for (int i = 0; i < barSkills.length; i++) {
            // o valor exibido anima até o destino vindo do servidor
            float delta = barTarget[i] - barShown[i];
            // Exponential approach. At 60 fps, dt*5 closes about 8% of the remaining gap each
            // frame. With effects off, the bar jumps straight to the target.
            barShown[i] += delta * (fx ? Math.min(1f, dt * 5f) : 1f);
            // Snap when close, so the approach ends instead of creeping forever.
            if (Math.abs(barTarget[i] - barShown[i]) < .002f) barShown[i] = barTarget[i];
            // The small epsilon keeps a value like 2.99995 from flooring to 2.
            int whole = (int) Math.floor(barShown[i] + .0001f);
            // barLevel only rises. A target that drops replays no sound and no pop.
            if (whole > barLevel[i]) {
                barLevel[i] = whole; barPopMs[i] = now;
                s.playUiSfx(whole >= barGoal ? "revelar" : "slot_pronto");   // meta completa toca "revelar"; cada ponto inteiro "slot_pronto"
            }
            boolean done = barShown[i] >= barGoal - .001f;
            allDone = allDone && done;
            float rowY = topY - i * BAR_ROW;
            long popAge = now - barPopMs[i];
            // pop runs 0→1 over 900 ms after a point is gained. barPopMs == 0 means no point has
            // been gained yet, and that is shown as settled.
            float pop = barPopMs[i] > 0L && popAge < 900L ? popAge / 900f : 1f;
            float hop = fx && pop < 1f ? (float) Math.sin(pop * Math.PI) * 3f : 0f;   // saltinho ao ganhar ponto

            tmp.set(done ? .55f : 1f, done ? .95f : .85f, done ? .55f : .4f, alpha);
            s.uiText(skillLabel(barSkills[i]), left, rowY - 4f + hop, SMALL_PX, nameW, tmp, 1f);

            s.uiFill(barX - 1f, rowY - 18f - 1f, barW + 2f, 14f, 0f, 0f, 0f, alpha * .6f);   // borda
            s.uiFill(barX, rowY - 18f, barW, 12f, .12f, .13f, .18f, alpha);                  // trilho
            float frac = Math.max(0f, Math.min(1f, barShown[i] / barGoal));
            float flash = fx && pop < 1f ? 1f - pop : 0f;                                    // clarão ao ganhar ponto
            float r = done ? .30f : .95f, g = done ? .85f : .70f, b = done ? .35f : .15f;
            s.uiFill(barX, rowY - 18f, barW * frac, 12f,
                    r + (1f - r) * flash, g + (1f - g) * flash, b + (1f - b) * flash, alpha);
            s.uiFill(barX, rowY - 18f + 12f - 3f, barW * frac, 3f, 1f, 1f, 1f, alpha * .25f); // brilho
            if (fx && delta > .01f && frac > .02f) {      // varredura enquanto a barra ainda cresce
                // The sweep crosses the filled part once every 700 ms, starting 10 px before its
                // left edge.
                float sx = (now % 700L) / 700f * barW * frac - 10f;
                s.uiFill(barX + Math.max(0f, sx), rowY - 18f, Math.min(10f, barW * frac - Math.max(0f, sx)), 12f, 1f, 1f, 1f, alpha * .35f);
            }
            // One divider per whole point inside the bar. A goal of 1 draws none.
            for (int t = 1; t < barGoal; t++)                                                // divisões por ponto
                s.uiFill(barX + barW * t / barGoal - 1f, rowY - 18f, 2f, 12f, 0f, 0f, 0f, alpha * .45f);
            if (frac > 0f && frac < 1f)                                                      // pontinha viva
                s.uiFill(barX + barW * frac - 2f, rowY - 20f, 3f, 16f, 1f, .95f, .7f, (.6f + .4f * (float) Math.sin(now / 120.0)) * alpha);
            // Clamped to the goal, so the label never reads above "+goal/goal".
            int shown = Math.min(barGoal, (int) Math.floor(barShown[i] + .0001f));
            tmp.set(done ? .55f : 1f, done ? .95f : 1f, done ? .55f : 1f, alpha);
            s.uiText("+" + shown + "/" + barGoal, barX + barW + 8f, rowY - 3f + hop, SPEECH_PX, valW - 8f, tmp, 1f);

            if (fx && pop < 1f) {   // "+1" sobe e some
                tmp.set(1f, .9f, .3f, (1f - pop) * alpha);
                s.uiTextC("+1", barX + barW * Math.min(1f, barLevel[i] / (float) barGoal),
                        rowY - 18f + 12f + 8f + pop * 22f, 3f * (1f - pop) + SPEECH_PX, 40f, tmp, 1f);
            }
        }
        if (allDone && barDoneMs == 0L) barDoneMs = now;
        s.game.batch.setColor(Color.WHITE);
    }

    private static String txt(MainGameScreen s, String src) {
        return TutorialText.render(src, s.game.mobileUi);
    }

    private void setSpeech(MainGameScreen s, String full) {
        // Speech wraps at W − 104 = 576 px, the same width drawPanel gives each speech line.
        speech = wrap(s, full, W - 104f, MAX_SPEECH_LINES);
        speechChars = 0;
        // This counts characters of the wrapped lines, without the spaces dropped at line breaks.
        // drawPanel consumes exactly these lengths while typing.
        for (String line : speech) speechChars += line.length();
        revealedMs = System.currentTimeMillis();
    }

    private static String[] wrap(MainGameScreen s, String text, float maxW, int maxLines) {
        // Splits on single spaces. A word wider than maxW still gets a line of its own and is not
        // broken. An empty text gives no lines.
        String[] words = text.split(" ");
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String cand = line.length() == 0 ? w : line + " " + w;
            if (line.length() > 0 && s.uiTextW(cand, SPEECH_PX) > maxW) {
                out.add(line.toString());
                line.setLength(0);
                line.append(w);
            } else {
                line.setLength(0);
                line.append(cand);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        // Extra lines are dropped, then the last kept line loses characters until it fits with
        // "..." appended.
        if (out.size() > maxLines) {   // excedeu: corta as linhas extras e fecha a última com reticências
            while (out.size() > maxLines) out.remove(out.size() - 1);
            int last = maxLines - 1;
            String l = out.get(last);
            while (!l.isEmpty() && s.uiTextW(l + "...", SPEECH_PX) > maxW) l = l.substring(0, l.length() - 1);
            out.set(last, l.trim() + "...");
        }
        return out.toArray(new String[0]);
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int shown(long now) {
        // Characters revealed so far = elapsed ms × 55 / 1000, so 2 s shows 110 characters.
        // Setting revealedMs to 0 makes the whole speech appear at once.
        return (int) Math.min(speechChars, (now - revealedMs) * CHARS_PER_S / 1000f);
    }

    private boolean typing(long now) {
        return shown(now) < speechChars;
    }

    /** The revealedMs at which the whole speech is already shown at {@code now}. */
    private long typedOutAt(long now) {
        return now - (long) Math.ceil(speechChars * 1000f / CHARS_PER_S);
    }

    /** Template a destacar no inventário do player; 0 = nenhum. */
    int highlightTemplate() {
        return active ? highlightTemplate : 0;
    }

    /**
     * Este item do inventário é o que a etapa quer? O template destacado sempre casa;
     * os de equipTemplates só enquanto o item ainda não está equipado.
     */
    boolean wants(MainGameScreen s, NetworkHelper.ItemInfo it) {
        if (!active || it == null) return false;
        if (it.templateId == highlightTemplate) return true;
        // Checked only after the highlighted template. The highlighted item matches even when
        // equipped; equipTemplates items match only while unequipped.
        if (s.isEquipped(it.id)) return false;   // não pisca item JÁ equipado
        for (int t : equipTemplates) if (t == it.templateId) return true;
        return false;
    }

    /** Sobrou item da etapa no inventário a usar/equipar? */
    boolean bagHasWork(MainGameScreen s) {
        if (!active || s.charInfo == null || s.charInfo.inventory == null) return false;
        for (NetworkHelper.ItemInfo it : s.charInfo.inventory)
            if (wants(s, it)) return true;
        return false;
    }

    /**
     * Trata um clique na área do painel. Devolve true se CONSUMIU o clique. Com opções,
     * os botões mandam a escolha; senão o clique conclui a digitação ou alterna o colapso.
     */
    boolean handleClick(MainGameScreen s, Vector3 f) {
        if (held(s)) return false;
        // The completion panel still takes clicks until doneUntil, even though active is already
        // false.
        if (!active && System.currentTimeMillis() >= doneUntil) return false;
        // Com a config aberta o clique não é do painel.
        if (s.isConfigOpen) return false;
        long now = System.currentTimeMillis();
        float slotY = top(s);
        boolean onHud = !(f.x < X || f.x > X + W
                || f.y < slotY - height(now) || f.y > slotY);
        if (!onHud) return false;
        // btn holds the rectangles from the last drawPanel frame. Buttons react only while the
        // panel is expanded and the speech has finished typing.
        if (!collapsed && hasOptions && !typing(now)) {
            for (int i = 0; i < options.length && i < btn.length; i++) {
                float[] b = btn[i];
                if (f.x >= b[0] && f.x <= b[0] + b[2] && f.y >= b[1] && f.y <= b[1] + b[3]) {
                    send(s, options[i]);
                    s.playUiSfx("clique");
                    return true;
                }
            }
        }
        if (!collapsed && typing(now)) revealedMs = typedOutAt(now);   // 1º clique conclui a digitação
        else if (!hasOptions) { collapsed = !collapsed; if (!collapsed) revealedMs = typedOutAt(now); }
        return true;   // consome sempre a área do painel
    }

    /** Evento explícito do cliente, repassado ao servidor com o prefixo "ev:". */
    void event(MainGameScreen s, String name) {
        if (!active) return;
        send(s, "ev:" + name);
    }

    private void send(MainGameScreen s, String action) {
        NetworkHelper.TutorialActionPacket p = new NetworkHelper.TutorialActionPacket();
        p.action = action;
        if (s.game.client != null) s.game.client.sendTCP(p);
    }

    /** Altura atual do painel. Colapsado = altura da barra compacta. */
    private float height(long now) {
        // Collapsed height is the compact bar: 14 px + objective lines + skill bars.
        if (collapsed && active) return barHeight();
        // Example: two speech lines give headerH = max(78, 68) = 78. With one objective line and
        // no bars, that is 78 + 14 + 19 + 8 = 119 px, plus 34 px when the option buttons show.
        return headerH() + 14f + Math.max(1, objLines.length) * LINE_H + 8f + barsH() + (!collapsed && hasOptions ? 34f : 0f);
    }

    private float barHeight() {
        return 14f + Math.max(1, objLines.length) * LINE_H + barsH();
    }

    /** Topo do painel: o do slot do HUD, ou TOP se o slot não informar. */
    float top(MainGameScreen s) {
        // NaN marks "the slot gave no top"; TOP is used instead.
        float stageTop = s.tutorialSlot != null ? s.tutorialSlot.stageTop() : Float.NaN;
        return Float.isNaN(stageTop) ? TOP : stageTop;
    }

    float slotHeight(MainGameScreen s) {
        // Sem tutorial ativo nem painel de conclusão, o slot não reserva espaço.
        if (held(s) || s.isConfigOpen) return 0f;
        long doNow = System.currentTimeMillis();
        boolean fading = !active && doNow < doneUntil;
        if (!active && !fading) return 0f;
        if (active && collapsed) return barHeight();
        return height(doNow);
    }

    /** Altura do cabeçalho do painel (portrait + fala). */
    private float headerH() { return Math.max(78f, speech.length * LINE_H + 30f); }

    /** O tutorial fica retido até a entrada no mundo terminar. */
    boolean held(MainGameScreen s) {
        long entryDoneAt = s.loadingController.entryDoneAt();
        // 0 means the entry has not finished yet, so the tutorial stays held.
        return entryDoneAt == 0L || System.currentTimeMillis() < entryDoneAt;
    }

    void draw(MainGameScreen s) {
        // While held, both timestamps are pushed forward. The entry animation and the typing then
        // start when the hold ends, not while the panel is hidden.
        if (held(s)) { revealedMs = changedMs = System.currentTimeMillis(); return; }
        long now = System.currentTimeMillis();
        boolean fx = Juice.on(Juice.Fx.NOTICES);   // pops/brilhos/pulsos (configuração)
        // Sem tutorial ativo e sem painel de conclusão pendente: nada a desenhar.
        boolean closing = !active && now < doneUntil;
        if (!active && !closing) return;
        if (s.isConfigOpen) {
            // Com a config aberta, só a barra compacta perto da base.
            if (active) drawBar(s, X, barHeight() + 10f, now, fx);
            // Menu de config tipo 5 sem item da etapa a usar: seta sobre o botão de fechar.
            if (active && s.configMenuType == 5 && !bagHasWork(s)) {
                float bob = fx ? (float) Math.sin(now / 160.0) * 4f : 0f;
                float[] b = s.menuCloseButton();
                arrow(s, b[0] + b[2] / 2f, b[1] - 4f - bob, false, true);
                tmp.set(1f, .85f, .4f, 1f);
                s.uiTextC(T.t("game3.close"),
                        b[0] + b[2] / 2f, b[1] - 30f - bob, SMALL_PX, 90f, tmp, 1f);
                s.game.batch.setColor(Color.WHITE);
            }
            return;
        }
        // Colapso por inatividade: COLLAPSE_AFTER_MS após a fala terminar, sem
        // opções pendentes → some o painel e fica só a barra.
        if (active && !collapsed && !hasOptions && !typing(now) && now - revealedMs > speechChars * 1000L / (long) CHARS_PER_S + COLLAPSE_AFTER_MS) {
            collapsed = true;
        }
        if (active && collapsed) {
            drawBar(s, X, top(s), now, fx);
        } else {
            drawPanel(s, now, fx, closing);
        }
        if (active) drawPointer(s, now, fx);
    }

    /** Barra compacta: o objetivo da etapa e o progresso numa faixa fina. */
    private void drawBar(MainGameScreen s, float x, float topY, long now, boolean fx) {
        float h = barHeight(), y = topY - h;
        // The border flash fades from white to gold over 500 ms after changedMs.
        float flash = fx ? Math.max(0f, 1f - (now - changedMs) / (float) FLASH_MS) : 0f;   // brilho ao avançar
        s.uiFill(x, y, W, h, 0.05f, 0.06f, 0.10f, 0.72f);
        s.uiFill(x, y, 3f, h, 0.91f, 0.72f, 0.13f, 1f);                    // faixa dourada à esquerda
        tmp.set(MainGameScreen.UI_GOLD).lerp(Color.WHITE, flash);
        s.drawOutlineBox(x, y, W, h, 1f, tmp);
        tmp.set(1f, .85f, .4f, 1f);
        s.uiText("Tutorial", x + 12f, topY - 8f, SMALL_PX, 74f, tmp, 1f);
        tmp.set(Color.WHITE);
        for (int i = 0; i < objLines.length; i++)
            s.uiText(objLines[i], x + 92f, topY - 7f - i * LINE_H, SPEECH_PX, W - 160f, tmp, 1f);
        if (!progress.isEmpty()) {
            tmp.set(.55f, .95f, .55f, 1f);
            s.uiTextC(progress, x + W - 32f, topY - h / 2f, SPEECH_PX, 56f, tmp, 1f);
        }
        drawBars(s, x + 12f, topY - 8f - Math.max(1, objLines.length) * LINE_H, W - 24f, now, fx, 1f);
        s.game.batch.setColor(Color.WHITE);
    }

    private void drawPanel(MainGameScreen s, long now, boolean fx, boolean closing) {
        long age = now - changedMs;
        float h = height(now);
        // Opacity drops to 0 over the last 600 ms of the completion panel. With DONE_SHOW_MS at
        // 6000, it stays fully opaque for the first 5.4 s.
        float fade = closing ? Math.min(1f, (doneUntil - now) / 600f) : 1f;   // fade-out do painel de conclusão

        float top = top(s);
        float fill = 0.05f, fillA = 0.80f, flash = fx ? Math.max(0f, 1f - age / (float) FLASH_MS) : 0f;

        // Entrada: o painel desce alguns pixels e assenta.
        float drop = fx ? 24f * (1f - Juice.outCubic(age / (float) POP_MS)) : 0f;
        top += drop;
        float y = top - h;
        s.uiFill(X, y, W, h, fill, 0.06f, 0.10f, fillA * fade);
        s.uiFill(X, top - 2f, W, 2f, 0.91f, 0.72f, 0.13f, 1f * fade);          // borda dourada do topo
        tmp.set(MainGameScreen.UI_GOLD).lerp(Color.WHITE, flash);
        tmp.a = fade;
        s.drawOutlineBox(X, y, W, h, 1.5f, tmp);

        // Portrait do guia: entra com easeOutBack (de 75% à escala cheia), pivô no centro.
        float pop = fx ? Juice.outBack(Math.min(1f, age / (float) POP_MS)) : 1f;
        // The portrait grows from 48 to 64 px (0.75 to 1.0 × PORTRAIT). The (PORTRAIT − sc)/2
        // offset keeps it centred in the fixed frame.
        float sc = (pop * 0.25f + 0.75f) * PORTRAIT, px = X + 10f + (PORTRAIT - sc) / 2f, py = top - 12f - PORTRAIT + (PORTRAIT - sc) / 2f;
        s.uiFill(X + 10f, top - 12f - PORTRAIT, PORTRAIT, PORTRAIT, 0.12f, 0.16f, 0.28f, fade);
        TextureRegion r = s.getNpcTileRegion("Guia Dylan", 0f, 0f);
        if (r != null) {
            s.game.batch.setColor(1f, 1f, 1f, fade);
            s.game.batch.draw(r, px, py, sc, sc);
        }
        tmp.set(MainGameScreen.UI_GOLD);
        tmp.a = fade;
        s.drawOutlineBox(X + 10f, top - 12f - PORTRAIT, PORTRAIT, PORTRAIT, 1.5f, tmp);   // moldura fixa
        // Nome do guia + título da etapa na mesma linha.
        s.uiText("Guia Dylan", X + 88f, top - 8f, SMALL_PX, 120f, tmp, 1f);
        tmp.set(.75f, .78f, .85f, fade);
        s.uiText(title, X + 198f, top - 8f, SMALL_PX, W - 214f, tmp, 1f);

        // Fala com efeito de digitação.
        int left = shown(now);
        tmp.set(1f, 1f, 1f, fade);
        // left is the count of revealed characters still to place. Each line takes its full
        // length, and the line where it runs out is cut.
        for (int i = 0; i < speech.length && left > 0; i++) {
            String l = speech[i];
            String part = left >= l.length() ? l : l.substring(0, left);
            left -= l.length();
            s.uiText(part, X + 88f, top - 26f - i * LINE_H, SPEECH_PX, W - 104f, tmp, 1f);
        }
        if (typing(now)) {             // cursorzinho piscante enquanto digita
            // The cursor blinks every 250 ms and always sits on the last speech row.
            if (now / 250L % 2 == 0) s.uiFill(X + W - 20f, top - 26f - (speech.length - 1) * LINE_H - 12f, 6f, 2f, 1f, 1f, 1f, fade);
        }

        // Separador + objetivo da etapa (dourado) com progresso à direita.
        float objTop = top - headerH() - 4f;
        s.uiFill(X + 10f, objTop, W - 20f, 1f, 1f, 1f, 1f, 0.15f * fade);
        if (!objective.isEmpty()) {
            tmp.set(1f, .85f, .4f, fade);
            s.uiText("Objetivo:", X + 12f, objTop - 7f, SMALL_PX, 80f, tmp, 1f);
            tmp.set(1f, 1f, 1f, fade);
            for (int i = 0; i < objLines.length; i++)
                s.uiText(objLines[i], X + 92f, objTop - 6f - i * LINE_H, SPEECH_PX, W - 160f, tmp, 1f);
            if (!progress.isEmpty()) {
                tmp.set(.55f, .95f, .55f, fade);
                s.uiTextC(progress, X + W - 32f, objTop - 6f - LINE_H / 2f, SPEECH_PX, 56f, tmp, 1f);
            }
        }

        // Progresso de skills da etapa.
        drawBars(s, X + 12f, objTop - 8f - Math.max(1, objLines.length) * LINE_H, W - 24f, now, fx, fade);

        // Botões de opção na base, da direita pra esquerda. Clicáveis via handleClick.
        if (hasOptions && !closing) {
            // Buttons are laid out from the right edge. i = 0 gives bx = 300 + 680 − 10 − 168 + 8
            // = 810, and i = 1 gives 642. btn has two rows, so options beyond two are neither
            // drawn nor clickable.
            float bw = 160f, bh = 28f, gap = 8f, by = y + 6f;
            boolean dim = typing(now);                  // esmaecidos enquanto a fala digita
            boolean wait = dim;
            for (int i = 0; i < options.length && i < btn.length; i++) {
                int fromRight = i + 1;
                float bx = X + W - 10f - fromRight * (bw + gap) + gap;
                btn[i][0] = bx; btn[i][1] = by; btn[i][2] = bw; btn[i][3] = bh;
                String lbl = "start".equals(options[i]) ? "Começar" : options[i];
                s.game.batch.setColor(1f, 1f, 1f, dim ? 0.4f : 1f);
                // Only the "start" button pulses, toggling every 400 ms, and only after the speech
                // has finished typing.
                s.uiTabButton(bx, by, bw, bh, lbl, "start".equals(options[i]) && !wait && (now / 400L) % 2 == 0, 14f);
            }
        }
        s.game.batch.setColor(Color.WHITE);
    }

    /** Setas apontando pro alvo atual da etapa: atalho, loot, NPC (pelo nome), mob ou tile. */
    private void drawPointer(MainGameScreen s, long now, boolean fx) {
        float bob = !fx ? 0f : (float) Math.sin(now / 160.0) * 4f;   // leve respiração
        if ("spell".equals(target)) {
            // Atalho de magia: seta em cima do slot px da quickbar.
            float[] r = s.hudSlotRect(Math.max(0, Math.min(3, px)));
            arrow(s, r[0] + r[2] / 2f, r[1] + r[2] + 4f + bob, false, false);
            return;
        }
        if (target.startsWith("key:")) {
            // Atalho de teclado: aponta o botão correspondente do HUD.
            String key = target.substring(4);
            if ("I".equalsIgnoreCase(key)) {
                float[] b = s.inventoryMenuButton();
                if (b != null) arrow(s, b[0] + b[2] / 2f, b[1] - 4f - bob, false, true);
            } else if ("G".equalsIgnoreCase(key)) {
                potionArrow(s, bob, false);
            }
            return;
        }
        float bx, by;
        boolean lootTarget = "loot".equals(target);
        if (lootTarget) {
            // Loot: o botão de pegar, se visível; senão a pilha mais próxima no andar do player.
            float[] pb = s.pickupButton();
            if (pb != null) {
                arrow(s, pb[0] + pb[2] / 2f, pb[1] - 4f - bob, false, true);
                return;
            }
            NetworkHelper.DroppedItemInfo nearest = null;
            float best = Float.MAX_VALUE;
            for (NetworkHelper.DroppedItemInfo di : s.groundItems) {
                // Distances use 24 px per tile, measured against the player's drawn position.
                if (di.z != s.playerFloor()) continue;   // item de outro andar não é o alvo
                float dx = di.x * 24f - s.visualX, dy = di.y * 24f - s.visualY;
                float dd = dx * dx + dy * dy;
                if (dd < best) { best = dd; nearest = di; }
            }
            if (nearest != null) {
                // +12 centres the arrow on the tile; the +30 lifts the tip above the item.
                bx = nearest.x * 24f + 12f;
                by = nearest.y * 24f + 30f;
                worldArrow(s, bx, by, bob);
            }
        } else {
            // Etapa de mob com poção destacada: aponta a poção; senão, item a vestir no inventário.
            if (mobId > 0 && highlightTemplate > 0
                    && MainGameScreen.isPotion(s.game.itemTemplates.get(highlightTemplate))) {
                potionArrow(s, bob, true);
            } else if (bagHasWork(s)) {
                float[] b = s.inventoryMenuButton();
                if (b != null) {
                    arrow(s, b[0] + b[2] / 2f, b[1] - 4f - bob, true, true);
                    tmp.set(1f, .85f, .4f, 1f);
                    s.uiTextC("Vestir", b[0] + b[2] / 2f, b[1] - 24f - bob, SMALL_PX, 90f, tmp, 1f);
                }
            }
            float tx, ty;
            if (npcName != null) {
                NetworkHelper.NpcInfo target = null;
                for (NetworkHelper.NpcInfo n : s.worldNpcs) if (npcName.equalsIgnoreCase(n.name)) { target = n; break; }
                if (target == null) return;
                tx = target.x * 24f + 12f; ty = target.y * 24f + 12f;
            } else if (mobId > 0) {
                MobInfo target = null;
                float best = Float.MAX_VALUE;
                for (MobInfo m : MobManager.get().getMobs()) {          // o mais perto entre os do mesmo tipo
                    if (m.dead || m.mobId != mobId) continue;
                    float dx = m.x * 24f - s.visualX, dy = m.y * 24f - s.visualY, d = dx * dx + dy * dy;
                    if (d < best) { best = d; target = m; }
                }
                if (target == null) return;
                tx = MobManager.get().getRenderX(target.entityId);       // onde o mob está desenhado (interpolado)
                ty = MobManager.get().getRenderY(target.entityId);
                // Render position (0, 0) is treated as "no position available", and no arrow is
                // drawn.
                if (tx == 0f && ty == 0f) return;
            } else if ("place".equals(target)) {
                tx = px * 24f + 12f; ty = py * 24f + 12f;   // seta em cima do tile
            } else return;
            bx = tx; by = ty;
            // +34 puts the tip above the target's centre rather than on top of the sprite.
            worldArrow(s, bx, by + 34f, bob);   // ponta acima do centro do alvo
        }
    }

    /** Seta pra poção: no slot da quickbar que a tem; senão no botão do inventário. */
    private void potionArrow(MainGameScreen s, float bob, boolean small) {
        // Matches the highlighted template or any health potion, whichever quick slot comes first.
        int slot = s.quickSlotWithItem(t -> t == highlightTemplate || isHealthPotion(s, t));
        if (slot >= 0) {
            float[] r = s.hudSlotRect(slot);
            arrow(s, r[0] + r[2] / 2f, r[1] + r[2] + 4f + bob, small, false);
            return;
        }
        float[] b = s.inventoryMenuButton();
        if (b != null) arrow(s, b[0] + b[2] / 2f, b[1] - 4f - bob, small, true);
    }

    /** Poção de vida: template de poção cujo nome em inglês contém "health". */
    private static boolean isHealthPotion(MainGameScreen s, int tpl) {
        NetworkHelper.ItemTemplate t = s.game.itemTemplates.get(tpl);
        String en = t != null ? s.game.englishName(t.id) : null;
        return MainGameScreen.isPotion(t)
                && en != null && en.toLowerCase(Locale.ROOT).contains("health");
    }

    /** Seta sobre um ponto do MUNDO: projeta mundo → HUD e, fora da área segura,
     *  prende na borda dela (seta menor) na direção do alvo. No celular, nesse caso,
     *  aponta também o joystick. */
    private void worldArrow(MainGameScreen s, float wx, float wy, float bob) {
        proj.set(wx, wy, 0);
        // Mundo → tela (origem em cima) → coordenadas lógicas do HUD.
        s.camera.project(proj);
        // project() returns y measured from the bottom. unproject() expects screen y measured from
        // the top, so the value is flipped first.
        proj.y = Gdx.graphics.getHeight() - proj.y;
        s.hudViewport.unproject(proj);
        float sx = proj.x, sy = proj.y + bob;
        // Área segura do HUD: fora dela a seta gruda na borda.
        float SAFE_X0 = 30f, SAFE_Y0 = 120f, SAFE_X1 = 1250f, SAFE_Y1 = 520f;
        boolean clipped = sx < SAFE_X0 || sx > SAFE_X1 || sy < SAFE_Y0 || sy > SAFE_Y1;
        if (clipped) {
            // The clamp box centred at (640, 330) with half-sizes 590×190 spans 50..1230 ×
            // 140..520, inside the safe area. Example: a target at (2000, 330) gives dx = 1360 and
            // k = 590/1360, so sx = 1230 on the same line toward the target.
            float cx = 640f, cy = 330f;
            float dx = sx - cx, dy = sy - cy;
            // The 1e9 value stands in for an axis with almost no offset. It avoids dividing by
            // zero, and the other axis then sets k.
            float k = Math.min(
                    Math.abs(dx) > .001f ? 590f / Math.abs(dx) : 1e9f,
                    Math.abs(dy) > .001f ? 190f / Math.abs(dy) : 1e9f);
            sx = cx + dx * Math.min(1f, k);
            sy = cy + dy * Math.min(1f, k);
        }
        arrow(s, sx, sy, clipped, false);
        if (clipped && s.game.mobileUi) {
            float[] jr = s.joystickRect();
            if (jr != null) arrow(s, jr[0] + jr[2] / 2f, jr[1] + jr[3] + 6f + bob, true, false);
        }
    }

    /** Destaque de botão: moldura dourada pulsante + seta à esquerda apontando pra ele. */
    void drawButtonHint(MainGameScreen s, float[] r) {
        // a swings between 0 and 1, one cycle about every 1.13 s. The frame alpha follows between
        // 0.6 and 1.
        float a = (float) Math.sin(System.currentTimeMillis() / 180.0) * .5f + .5f;
        tmp.set(1f, .82f, .25f, .4f * a + .6f);
        s.drawOutlineBox(r[0] - 2f, r[1] - 2f, r[2] + 4f, r[3] + 4f, 3f, tmp);
        arrow(s, r[0] - 6f - 5f * a, r[1] + r[3] / 2f, false, false, true);   // seta apontando PRA DIREITA
        s.game.batch.setColor(Color.WHITE);
    }

    /** Destaque de item: moldura dourada pulsante + seta acima do item do inventário. */
    void drawItemHint(MainGameScreen s, float x, float y, float sz) {
        float a = (float) Math.sin(System.currentTimeMillis() / 180.0) * .5f + .5f;
        tmp.set(1f, .82f, .25f, .4f * a + .6f);
        float pad = 2f;
        s.drawOutlineBox(x - pad, y - pad, sz + pad * 2f, sz + pad * 2f, 3f, tmp);
        arrow(s, x + sz / 2f, y + sz + 6f + a * 5f, false, false);
        s.game.batch.setColor(Color.WHITE);
    }

    /** Seta horizontal apontando pra direita, ponta em (x,y): contorno escuro + miolo amarelo.
     *  small = seta menor; mirror e highlighted não mudam o desenho. */
    private void arrow(MainGameScreen s, float x, float y, boolean small, boolean mirror, boolean highlighted) {
        // The arrow is nSeg 1-px columns long, 10 or 14 of them. They widen linearly from the tip
        // to tLen: 12 or 18 px.
        float tLen = small ? 12f : 18f; int nSeg = (int) (small ? 10f : 14f);
        for (int i = 0; i <= nSeg; i++) {
            float w = (float) i / nSeg * tLen + 2f;
            s.uiFill(x - i - 1f, y - w / 2f - 1f, 1f, w + 2f, 0.15f, 0.15f, 0.15f, 0.9f);
        }
        for (int i = 1; i < nSeg; i++) {
            float w = tLen * ((float) i / nSeg);
            s.uiFill(x - i, y - w / 2f, 1f, w, 1f, .82f, .25f, 1f);
        }
    }

    /** Seta vertical com ponta em (x,y): mirror=false → aponta pra baixo; mirror=true →
     *  aponta pra cima. small = seta menor. */
    private void arrow(MainGameScreen s, float x, float y, boolean small, boolean mirror) {
        float tLen = small ? 12f : 18f; int nSeg = (int) (small ? 10f : 14f);
        // fundo escuro: 1px de folga em volta de cada linha
        float dir = mirror ? -1f : 1f;
        for (int i = 0; i <= nSeg; i++) {
            float w = (float) i / nSeg * tLen + 2f;
            s.uiFill(x - w / 2f - 1f, y + i * dir - 1f, w + 2f, 1f, 0.15f, 0.15f, 0.15f, 0.9f);
        }
        // miolo amarelo: uma linha de 1px por passo, alargando a partir da ponta
        for (int i = 1; i < nSeg; i++) {
            float w = tLen * ((float) i / nSeg);
            s.uiFill(x - w / 2f, y + i * dir, w, 1f, 1f, .82f, .25f, 1f);
        }
    }

}
