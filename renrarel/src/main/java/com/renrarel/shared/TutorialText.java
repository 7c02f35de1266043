package com.renrarel.shared;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mensagens de tutorial: um texto por etapa, com marcações {@code {gesto}}
 * trocadas pela forma do computador, do celular ou neutra, vindas de
 * {@link #TOKENS}.
 */
public final class TutorialText {

    /**
     * Ordem: gesto no computador, gesto no celular, gesto neutro.
     */
    private static final Map<String, String[]> TOKENS =
            new LinkedHashMap<String, String[]>();
    static {
        // Each array is ordered computer, mobile, neutral. An entry with fewer than three forms
        // throws ArrayIndexOutOfBoundsException when the missing index is rendered.
        TOKENS.put("{abrir_mochila}", new String[] {
                "aperte I (ou clique no botão da mochila, no alto)",
                "toque no botão da mochila, no alto da tela",
                "abra a mochila" });
        TOKENS.put("{beber}", new String[] {
                "aperte G (ou clique na poção de vida da barra)",
                "toque no botão da poção de vida",
                "beba uma poção de vida" });
        TOKENS.put("{proximo_alvo}", new String[] {
                "aperte T para mirar no próximo",
                "toque no próximo para mirar nele",
                "mire no próximo" });
        TOKENS.put("{pegar}", new String[] {
                "fique ao lado e aperte F (ou clique no botão de pegar)",
                "chegue perto e toque no botão de pegar, no alto à direita",
                "chegue perto e pegue" });
        TOKENS.put("{andar}", new String[] {
                "ande com W A S D ou clicando no chão",
                "ande com o direcional, embaixo à esquerda, ou tocando no chão",
                "ande" });
        TOKENS.put("{soltar_alvo}", new String[] {
                "clique de novo no alvo",
                "toque de novo no alvo",
                "clique de novo no alvo" });
        TOKENS.put("{magia_botao}", new String[] {
                "aperte 1 ou espaço (ou clique no botão da magia)",
                "toque no botão da magia, na barra à direita",
                "use o botão da magia" });
        // forma com maiúscula, para início de frase.
        TOKENS.put("{Clique}", new String[] { "Clique", "Toque", "Clique" });
        // String.replace is case-sensitive, so each letter case needs its own token.
        TOKENS.put("{clique}", new String[] { "clique", "toque", "clique" });
    }

    private TutorialText() {}

    /** @param mobile celular/toque em vez de teclado. */
    public static String render(String tpl, boolean mobile) {
        // Mobile uses index 1 and keyboard uses index 0.
        return render(tpl, mobile ? 1 : 0);
    }

    /** Texto sem nenhum gesto: para mensagens que servem aos dois casos. */
    public static String neutral(String tpl) {
        return render(tpl, 2);
    }

    private static String render(String tpl, int idx) {
        // Null, or text without '{', is returned as is without scanning the tokens.
        if (tpl == null || tpl.indexOf('{') < 0) return tpl;
        // Every occurrence of each token is replaced, in insertion order. A marker that is not
        // listed stays in the text.
        for (Map.Entry<String, String[]> t : TOKENS.entrySet())
            tpl = tpl.replace(t.getKey(), t.getValue()[idx]);
        return tpl;
    }
}
