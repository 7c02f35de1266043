package com.renrarel.client.effects;

/**
 * Rastro de barrinha — a barrinha "escorre" atrás quando o valor cai, deixando o dano legível.
 * Puramente VISUAL: o valor real (hp/stamina) pula instantaneamente; esta classe só mantém um
 * ponteiro que segue com atraso.
 *
 *  • {@link #solid} = o estado atual: {@code min(real, mostrado)} — a barrinha nunca aparece CHEIA
 *    quando o valor real caiu.
 *  • {@link #update} move {@code mostrado} em direção ao real a uma velocidade de animação, mas só
 *    APÓS uma pequena pausa depois da queda: a barrinha sólida já reflete o corte NA HORA, e o
 *    rastro escorre depois. Quedas seguidas renovam a pausa. Ao SUBIR não há pausa.
 *
 * Com o efeito desligado o rastro acompanha o valor real sem animação.
 */
public final class BarTrail {
    private static final float SPEED = 9f;
    public static final float HOLD = 0.25f;

    public float shown = -1f;   // -1 = ainda não inicializado (snap no 1º uso)
    private float hold;
    private float last = -1f;

    public void update(float real, float dt) {
        // The first call, or the effect being off, snaps with no animation and clears hold, so
        // turning the effect back on starts with no pending pause.
        real = Juice.clamp01(real);
        if (shown < 0f || !Juice.on(Juice.Fx.BAR_TRAIL)) {
            shown = real; last = real; hold = 0f;
            return;
        }
        // The 1e-4 margin keeps float jitter from counting as a drop.
        if (real < last - 1e-4f) hold = HOLD;   // qualquer queda = dano → segura a pausa (renova)
        last = real;
        // Capped at 1 so a long frame lands on the target instead of overshooting. At 60 fps f =
        // 0.15; a trail at 0.8 over a real 0.5 moves to about 0.755.
        float f = Math.min(1f, SPEED * dt);
        if (real < shown) {
            // The pause only counts down while the trail is above the real value.
            if (hold > 0f) { hold -= dt; return; }   // não escoa ainda: sólido já desceu
            // + andar mínimo: o rastro mantém ao menos uma velocidade constante mesmo no fim, para
            // não ficar parado logo acima do valor real.
            shown = Math.max(real, shown - (shown - real) * f - dt * 0.02f);
        } else if (real > shown) {
            shown = Math.min(real, shown + (real - shown) * f + dt * 0.02f);   // cura sobe junto
        }
    }

    public float solid(float real) {
        float clamped = Juice.clamp01(real);
        // Before the first update there is no trail, so the real value is used.
        return Math.min(clamped, shown < 0f ? real : shown);
    }

    /** O rastro ainda está descendo = o valor caiu há pouco. */
    public boolean losing(float real) { return shown > real + 1e-4f; }

    /** O rastro ainda está SUBINDO = regen/cura em curso. */
    public boolean gaining(float real) { return shown >= 0f && shown < real - 1e-4f; }
}
