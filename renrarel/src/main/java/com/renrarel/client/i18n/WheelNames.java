package com.renrarel.client.i18n;

import java.util.Locale;

/**
 * Nomes da roda (magias, perks e bônus) no idioma atual, casados pelo nome em inglês:
 * primeiro a chave sh.wheel.name.<nome> do strings.json, depois names.json (Names.text);
 * sem tradução, o próprio inglês.
 */
public final class WheelNames {
    private WheelNames() {}

    public static String of(String english) {
        // Same key form as WheelPanel.augText: "Two Words!" gives sh.wheel.name.two_words.
        String key = "sh.wheel.name." + english.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return T.or(key, Names.text(english));
    }
}
