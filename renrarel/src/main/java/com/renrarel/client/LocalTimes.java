package com.renrarel.client;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatação de horário em texto vindo do servidor.
 *
 * <p>Tokens {@code {time:N}} (epoch em milissegundos) viram a hora no fuso do aparelho, já que
 * só o cliente conhece o fuso de quem está vendo.
 */
public final class LocalTimes {

    /** Hora do dia quando é hoje; data + hora quando não é. */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * The month name is always in English, whatever the device locale: abbreviated month, then the
     * day, then the hour.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    // \d{1,15} = até quinze dígitos: sempre cabe num long
    private static final Pattern TOKEN = Pattern.compile("\\{time:(\\d{1,15})\\}");

    private LocalTimes() {
    }

    /**
     * Troca cada token {@code {time:N}} pela data e hora do aparelho. Texto sem token volta intacto.
     */
    public static String render(String text) {
        // Text without the token prefix, including null, is returned as is without running the
        // regex.
        if (text == null || !text.contains("{time:")) {
            return text;
        }
        Matcher m = TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps any '$' or '\' in the formatted value from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(format(Long.parseLong(m.group(1)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Data LOCAL de epoch-millis: hora do dia se for hoje, senão ("MMM d HH:mm"). */
    static String format(long epochMillis) {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime at = Instant.ofEpochMilli(epochMillis).atZone(zone);
        String hourPart = HOUR.format(at);
        // "Today" is judged in the device zone at the moment of formatting, so the same token
        // renders differently after midnight.
        if (at.toLocalDate().equals(LocalDate.now(zone))) {
            return hourPart;  // hoje: o horário basta
        }
        return DAY.format(at) + " " + hourPart;
    }
}
