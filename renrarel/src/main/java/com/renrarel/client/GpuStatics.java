package com.renrarel.client;

import com.renrarel.client.effects.FlashShader;
import com.renrarel.client.entities.PlayerColorShader;
import com.renrarel.client.screens.AuthScreen;
import com.renrarel.client.ui.RavionDigits;
import com.renrarel.client.ui.RavionHudArt;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.client.ui.UIGradientShader;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiDrawables;
import com.renrarel.client.world.Fauna;

/**
 * Ponto ÚNICO de esquecimento dos singletons de GPU (textura/região/shader), para que um novo
 * contexto GL não os deixe apontando para recursos mortos.
 *
 * <p>Cada classe é dona dos seus e expõe um {@code forgetForNewContext()}; este aglutinador chama
 * todos. Toda classe nova com estado de GPU estático entra aqui.
 */
public final class GpuStatics {

    /**
     * Holder of static calls only; it is never instantiated.
     */
    private GpuStatics() {
    }

    /** Reseta todo o estado de GPU estático do cliente, para um novo contexto GL. */
    public static void forgetAll() {
        // Each owner clears its own static GPU state. A class with such state that is not listed
        // here keeps its handles from the lost context.
        UISkin.forgetForNewContext();
        RavionDigits.forgetForNewContext();
        RavionHudArt.forgetForNewContext();
        RavionKitArt.forgetForNewContext();
        UiDrawables.forgetForNewContext();
        UIGradientShader.forgetForNewContext();
        FlashShader.forgetForNewContext();
        PlayerColorShader.forgetForNewContext();
        Fauna.forgetForNewContext();
        BackgroundHold.forgetForNewContext();
        AuthScreen.forgetForNewContext();
    }
}
