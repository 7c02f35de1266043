/*
 * Checks T's string table and language selection, both global state that restore resets after each
 * test to language 0 and the locale saved when the test instance was built. Every row must fill
 * each non-English column with the same {n} placeholders as English column 0. setLanguage changes
 * the column that t returns, and systemLanguage maps the default Locale's language to a column
 * index, with English as the fallback.
 */
package com.renrarel.client.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The string table in the three languages of T.CODES, as the language switch and the system locale pick them. */
public class StringsTableTest {
    /**
     * Matches {0}, {12} and the like; the closing brace needs no escape.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d+}");
    /**
     * JUnit builds a new instance per test, so this holds the locale from just before each test.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restore() {
        T.setLanguage(0);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void everyRowHasPortugueseAndSpanishWithTheEnglishPlaceholders() {
        for (Map.Entry<String, String[]> row : T.table().entrySet()) {
            // Starts at 1 because column 0, English, is the reference.
            for (int i = 1; i < T.CODES.length; i++) {
                String text = row.getValue()[i];
                String where = row.getKey() + " [" + T.CODES[i] + "]";
                assertFalse(where, text == null || text.isBlank());
                // Both lists are sorted, so a translation may reorder placeholders ("{1} of {0}"
                // matches "{0} of {1}"), but a missing, extra or duplicated one fails.
                assertEquals(where, placeholders(row.getValue()[0]), placeholders(text));
            }
        }
    }

    @Test
    public void switchingLanguageShowsThatColumnAndBackToEnglish() {
        String english = T.t("friends.tab.add");
        T.setLanguage(T.index("pt"));
        assertEquals(T.table().get("friends.tab.add")[1], T.t("friends.tab.add"));
        // Also requires the Portuguese text for this key to differ from the English one.
        assertNotEquals(english, T.t("friends.tab.add"));
        T.setLanguage(T.index("es"));
        assertEquals(T.table().get("friends.tab.add")[2], T.t("friends.tab.add"));
        T.setLanguage(T.index("en"));
        assertEquals(english, T.t("friends.tab.add"));
    }

    @Test
    public void systemLocalePicksPortugueseOrSpanishAndElseEnglish() {
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals(1, T.systemLanguage());
        Locale.setDefault(new Locale("es", "ES"));
        assertEquals(2, T.systemLanguage());
        Locale.setDefault(Locale.FRANCE);
        assertEquals(0, T.systemLanguage());
    }

    private static List<String> placeholders(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) out.add(m.group());
        // A null comparator uses String order, so "{10}" sorts before "{2}"; this is harmless
        // because both sides are sorted the same way.
        out.sort(null);
        return out;
    }
}
