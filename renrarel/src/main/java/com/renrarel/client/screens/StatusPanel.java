/*
 * Draws the Status tab as three side-by-side panels: character resources and XP rate on the left,
 * level and skill progress bars in the middle, and server-sent combat stats and elemental
 * resistances on the right. When achievements mode is on, rendering, clicks and scrolling go to an
 * AchievementsPanel instead. While the tab is shown, render asks the server for a stats packet
 * every 1.5 seconds. onPacket stores the reply and prebuilds the right-column and speed strings,
 * so render only draws them. Other per-frame strings live in UiText.Slot caches keyed by the
 * values they show, and handleClick relies on boostY, which renderCharacter sets while drawing.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.BlessingData;

import java.util.Arrays;
import java.util.Locale;

/**
 * «Статус»: левая колонка — персонаж и бонус опыта из магазина, средняя — навыки
 * с полосами прогресса, правая — боевые/защитные параметры с сервера. Отсюда же
 * открывается вкладка достижений.
 */
class StatusPanel {
    /**
     * Translation keys matched by position to PlayerStatsPacket.ELEMENTS in elementName, so the
     * two arrays must keep the same order.
     */
    static final String[] ELEMENT_NAMES = {"status.el.physical", "status.el.fire", "status.el.ice",
            "status.el.energy", "status.el.earth", "status.el.holy", "status.el.death", "status.el.lifedrain",
            "status.el.manadrain", "status.el.drown"};

    private static final Color GREEN = MainGameScreen.UI_GREEN;
    private static final Color RED = MainGameScreen.UI_RED;
    private static final Color MUTED = MainGameScreen.UI_MUTED;
    private static final Color GOLD = MainGameScreen.UI_GOLD;
    private static final Color HP = new Color(0.95f, 0.45f, 0.45f, 1f);
    private static final Color MP = new Color(0.45f, 0.65f, 1f, 1f);
    private static final Color GOLD_COIN = Color.valueOf("ffd700ff");
    private static final Color DIAMOND = new Color(0.95f, 0.72f, 0.3f, 1f);
    private static final Color STAMINA_LOW = new Color(1f, 0.6f, 0.2f, 1f);
    /**
     * SKILL_LABELS entries are passed to GameConfig.getExpForSkill as skill names, while SKILL_IDS
     * at the same index are translated for display; index 0 is the character level row.
     */
    private static final String[] SKILL_LABELS = {"Level", "Magic", "Melee", "Distance", "Defense"};
    private static final String[] SKILL_IDS = {"status.skill.level", "status.skill.magic",
            "status.skill.melee", "status.skill.distance", "status.skill.defense"};

    // раскладка трёх колонок
    private static final float P1_X = 30f, P1_W = 390f;
    /**
     * TOP is the shared upper edge of all three panels: 55 + 500 = 555.
     */
    private static final float Y = 55f, H = 500f, TOP = Y + H;
    private static final float PAD = 20f, ROW = 27f, CROW = 24f;
    private static final float P2_X = 440f, P2_W = 400f;
    private static final float P3_X = 860f, P3_W = 390f;
    /**
     * The achievements button sits 222 px into the left panel and 40 px below its top, covering y
     * 515 to 543.
     */
    private static final float ACH_X = P1_X + 222f, ACH_Y = TOP - 40f, ACH_W = 150f, ACH_H = 28f;
    // кнопка покупки XP Boost
    private static final float BOOST_X = P1_X + PAD + 200f, BOOST_W = 150f, BOOST_H = 26f;

    private final MainGameScreen s;
    private final AchievementsPanel achievements;
    // нижний край кнопки XP Boost с последнего кадра; < 0 — ещё не рисовалась
    private float boostY = -1f;
    /**
     * Translation revision seen on the last frame; starting at -1 makes the first render treat the
     * language as changed and build the combat texts.
     */
    private int langRev = -1;
    // время с последнего запроса статов
    private float since = 99f;
    // последние статы с сервера
    private NetworkHelper.PlayerStatsPacket stats;
    // кэш строк, пересобираются только при смене ключа (значения/язык)
    private final UiText.Slot tHeader = new UiText.Slot();
    private final UiText.Slot tHp = new UiText.Slot();

    private final UiText.Slot tMp = new UiText.Slot();

    private final UiText.Slot tExp = new UiText.Slot();
    private final UiText.Slot tSpeed = new UiText.Slot();
    private TextureRegion coinIcon;
    private final UiText.Slot tCap = new UiText.Slot();
    private final UiText.Slot tSoul = new UiText.Slot();
    private final UiText.Slot tGold = new UiText.Slot();
    private final UiText.Slot tDiamonds = new UiText.Slot();
    private final UiText.Slot tStamina = new UiText.Slot();
    private final UiText.Slot tTraining = new UiText.Slot();
    private final UiText.Slot tBoost = new UiText.Slot();
    private final UiText.Slot tBless = new UiText.Slot();

    private final UiText.Slot tHarmony = new UiText.Slot();
    private final UiText.Slot tRate = new UiText.Slot();
    private final UiText.Slot[] tSkillLevel = slots(5), tSkillPct = slots(5);
    // готовые строки правой колонки и скорости, собираются при приходе статов
    private String cArmor = "", cDefense = "", cMitigation = "", cCrit = "";
    private String cLeech = "", cDodge = "";
    private String cSpeedBonus = "", cSpeedBase = "", cSpeedParts = "";
    /**
     * Pixel width of cSpeedBonus, or -1 until it is measured on the next draw; it is reset
     * whenever the stats strings are rebuilt.
     */
    private float cSpeedBonusW = -1f;
    private String[] cElName = new String[0], cElValue = new String[0];
    private String[] cElTip = new String[0];
    private boolean achMode;
    // бонусы навыков по индексам SKILL_LABELS (0=Level,1=Magic,2=Melee,3=Distance,4=Defense)
    private final int[] bonusCache = new int[SKILL_LABELS.length];
    /**
     * Reused buffer of 15 equipped item ids, refilled on every equipSkillBonus call so hashing
     * needs no new array per frame.
     */
    private final int[] bonusEq = new int[15];

    /**
     * Time in milliseconds and input hash of the last bonusCache computation.
     */
    private long bonusAt;
    private int bonusKey;

    StatusPanel(MainGameScreen s) {
        this.s = s;
        this.achievements = new AchievementsPanel(s);
    }

    /**
     * Builds n empty slots so each skill row has its own level and percent cache.
     */
    private static UiText.Slot[] slots(int n) {
        UiText.Slot[] a = new UiText.Slot[n];
        for (int i = 0; i < a.length; i++) a[i] = new UiText.Slot();
        return a;
    }

    /** Иконка элемента по его id; null, если id нет. */
    static TextureRegion elementIcon(MainGameScreen s, String elementId) {
        if (elementId == null) return null;
        return s.game().getItemTexture(UiText.elementIcon(elementId));
    }

    /** Английское имя элемента → локализованная метка UI. */
    static String elementName(String en) {
        // Matches case-insensitively against ELEMENTS and returns the translation at the same
        // index. Unknown names fall back to a capitalised form, e.g. "frost" becomes "Frost", and
        // null gives "".
        for (int i = 0; i < NetworkHelper.PlayerStatsPacket.ELEMENTS.length; i++) {
            if (NetworkHelper.PlayerStatsPacket.ELEMENTS[i].equalsIgnoreCase(en))
                return T.t(ELEMENT_NAMES[i]);
        }
        return en == null ? "" : en.substring(0, 1).toUpperCase(Locale.ROOT)
                + en.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Сброс при открытии вкладки «Статус». */
    void onOpen() {
        this.since = 99f; // первый кадр сразу запрашивает статы
        this.achMode = false;
    }

    /** Входящие пакеты: ачивки + статы (кэшируем и пересобираем строки на их основе). */
    boolean onPacket(Object packet) {
        // The achievements panel gets the packet first; if it takes it, the packet is not checked
        // as stats.
        if (achievements.onPacket(packet)) return true;
        if (packet instanceof NetworkHelper.PlayerStatsPacket st) {
            // The packet is kept so a language change can rebuild the texts, and so the render
            // methods can read raw numbers to choose colours.
            stats = st;
            buildCombatTexts(st);
            return true;
        }
        return false;
    }

    private void buildCombatTexts(NetworkHelper.PlayerStatsPacket st) {
        cArmor = String.valueOf(st.armor);
        cDefense = String.valueOf(st.defense);
        cMitigation = pct(st.mitigation);
        cCrit = T.f("status.crit_value", pct(st.critChance), pct(st.critDamage));
        cLeech = pct(st.lifeLeech) + " / " + pct(st.manaLeech);
        cDodge = pct(st.dodge);
        // на нуле суммарный бонус скорости не рисуется
        int speedSum = st.speedEquip + st.speedWheel + st.speedBuff;
        cSpeedBonus = speedSum == 0 ? "" : (speedSum > 0 ? " +" : " ") + speedSum;
        cSpeedBonusW = -1f; // ширина бонуса считается лениво при отрисовке
        this.cSpeedBase = String.valueOf(st.speedBase);
        // The template key depends only on the buff's sign: a negative buff picks the para
        // variant, and zero or positive picks the haste variant.
        cSpeedParts = T.f(st.speedBuff < 0 ? "status.speed_parts_para" : "status.speed_parts_haste", sgn(st.speedEquip), sgn(st.speedWheel), sgn(st.speedBuff));
        // The arrays are sized by the element list; when a resist list is shorter than that,
        // missing entries count as 0.
        cElName = new String[st.elements.size()];
        cElValue = new String[st.elements.size()];
        cElTip = new String[st.elements.size()];
        for (int i = 0; i < cElName.length; i++) {
            String elementName = elementName(st.elements.get(i));
            float total = i < st.resist.size() ? st.resist.get(i).floatValue() : 0f;
            cElName[i] = elementName;
            // Non-zero totals get a sign, so 12.5 shows as "+12.5%" and -5 as "-5%".
            cElValue[i] = total == 0 ? "0%" : signed(total);
            float eq = i < st.resistItems.size() ? st.resistItems.get(i).floatValue() : 0f;
            float rune = i < st.resistGems.size() ? st.resistGems.get(i).floatValue() : 0f;
            // The tip template is chosen by the total's sign. It receives the name, the item part
            // unsigned, the gem part and total signed, and the lowercased name.
            cElTip[i] = T.f(total < 0 ? "status.el_tip_weak" : "status.el_tip",
                    elementName, pct(eq), signed(rune), signed(total),
                    elementName.toLowerCase(Locale.ROOT));
        }
    }

    private static String pct(float v) {
        // Whole values drop the decimals, so 15.0 gives "15%" and 12.34 gives "12.3%"; Locale.US
        // keeps the decimal point a dot.
        return (v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v)) + "%";
    }

    private static String signed(float v) {
        return (v > 0 ? "+" : "") + pct(v);
    }

    private static String time(int seconds) {
        // Shows hours and minutes and drops seconds: 5430 gives "01:30", and hours above 99 widen
        // the field, so 360000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, (seconds % 3600) / 60);
    }

    private static String num(long value) {
        // Adds thousands separators with Locale.US, so 1234567 gives "1,234,567".
        return String.format(Locale.US, "%,d", value);
    }

    /** Строка: метка (серым) слева, значение (цветом c) справа. */
    private void row(float px, float pw, float ry, String label, String val, Color c) {
        // The hover highlight reaches 6 px past the text padding on each side.
        s.uiRowHover(px + PAD - 6, ry - PAD, pw - PAD * 2 + 12, ROW - 2);
        float headL = px + PAD, rowW = pw - PAD * 2;
        float lw = s.uiTextW(label, 12), vw = s.uiTextW(val, 12);
        // если метка и значение не помещаются, метку ужимаем (но не меньше 40% строки)
        float labelW = lw + 12 + vw <= rowW ? lw
                : Math.max(0.4f * rowW, rowW - vw - 12);
        float valW = rowW - Math.min(lw, labelW) - 12;
        s.uiText(label, headL, ry, 12, labelW, MUTED, 1f);
        s.uiTextR(val, headL + rowW, ry, 12, valW, c, 1f);
    }

    void render(float delta) {
        NetworkHelper.CharacterInfo info = s.charInfo();
        // Nothing is drawn and no stats are requested until character info exists; achievements
        // mode also skips the stats polling.
        if (info == null) return;
        if (achMode) {
            achievements.render();
            return;
        }
        boolean langChanged = langRev != T.revision();
        if (langChanged) {
            langRev = T.revision();
            // The prebuilt combat strings hold translated text, so they are rebuilt in the new
            // language; slot texts instead include langChanged or T.revision in their checks.
            if (stats != null) buildCombatTexts(stats);
        }
        // статы запрашиваются раз в 1.5 с, пока вкладка открыта
        if ((since += delta) > 1.5f) {
            since = 0f;
            s.sendToServer(new NetworkHelper.PlayerStatsRequestPacket());
        }

        renderCharacter(info, langChanged);
        renderSkills(info);
        renderCombat();
    }

    /** Левая колонка: персонаж, бонус опыта, ресурсы и благословения. */
    private void renderCharacter(NetworkHelper.CharacterInfo info, boolean langChanged) {
        s.uiPanel(P1_X, Y, P1_W, H);
        // uiPanelTitle returns the y of the first content row; each row below lowers cy by a fixed
        // step.
        float cy = s.uiPanelTitle(P1_X, TOP, P1_W, T.t("title.character"));

        s.uiTabButton(ACH_X, ACH_Y, ACH_W, ACH_H, T.t("title.achievements"), false, 11);

        // Имя + класс; титул — мелким серым справа.
        if (tHeader.stale(info.name, info.className) || langChanged) {
            String cls = (info.className == null || info.className.isEmpty())
                    ? T.t("status.no_vocation") : info.className;
            tHeader.text = info.name + "  -  " + cls;
        }
        boolean hasDecoration = info.title != null && !info.title.isEmpty();
        // With a title present, the header gets 56% of the row width so the title fits on the
        // right.
        s.uiText(tHeader.text, P1_X + PAD, cy + 4, 14, (P1_W - PAD * 2) * (hasDecoration ? 0.56f : 1f), GOLD, 1f);
        if (hasDecoration)
            s.uiTextR(info.title, P1_X + P1_W - PAD, cy + 2, 11, 147, MUTED, 1f);
        cy -= CROW;

        if (tHp.stale(info.hp, info.maxHp)) tHp.text = num(info.hp) + " / " + num(info.maxHp);
        row(P1_X, P1_W, cy, T.t("status.health"), tHp.text, HP);
        cy -= CROW;
        if (tMp.stale(info.mp, info.maxMp)) tMp.text = num(info.mp) + " / " + num(info.maxMp);
        row(P1_X, P1_W, cy, T.t("status.mana"), tMp.text, MP);
        cy -= CROW;
        if (tExp.stale(info.experience))
            tExp.text = num(info.experience);
        row(P1_X, P1_W, cy, T.t("status.experience"), tExp.text, Color.WHITE);
        cy -= CROW;
        // итоговый множитель опыта: стадия × стамина × буст
        double xpMul = info.xpBoostSeconds > 0 ? 1.0 + GameConfig.DAILY_XP_BOOST_PERCENT / 100.0 : 1.0;
        double rate = GameConfig.staminaXpFactor(info.staminaSeconds) * xpMul;
        long expPct = Math.round(GameConfig.expStage(info.level) * rate * 100);
        if (tRate.stale(expPct))
            tRate.text = num(expPct) + "%";
        row(P1_X, P1_W, cy, T.t("status.xp_rate"), tRate.text,
                rate > 1.001 ? GREEN : rate < 0.999 ? RED : Color.WHITE);
        cy -= PAD;
        s.uiFill(P1_X + PAD, cy - 2, P1_W - PAD * 2, 1, 1, 1, 1, 0.12f); // разделитель
        cy -= 8;

        // Keyed by whole minutes, so the text is rebuilt once a minute rather than every second;
        // time() shows no seconds anyway.
        if (tBoost.stale(info.xpBoostSeconds / 60))
            tBoost.text = time(info.xpBoostSeconds);
        row(P1_X, P1_W, cy, T.t("status.store_boost"), tBoost.text,
                info.xpBoostSeconds > 0 ? GREEN : MUTED);
        cy -= 21 + BOOST_H;
        // Stored every frame so handleClick tests the button where it was last drawn.
        boostY = cy;
        s.uiTabButton(BOOST_X, boostY, BOOST_W, BOOST_H, "", false, 12);
        // Кнопка XP Boost: иконка монеты и подпись по центру.
        if (coinIcon == null)
            coinIcon = s.game().getItemTexture("ui/ravioncoins_32.png");
        // The 18 px icon, a 6 px gap and the label are centred as one block; the label's centre is
        // tx + 24 + titleW / 2.
        float titleW = s.uiTextW("XP Boost", 12), blockW = 18 + 6 + titleW;
        float tx = BOOST_X + (BOOST_W - blockW) / 2f;
        s.uiDraw(coinIcon, tx, boostY + 4, 18, 18);
        s.uiTextC("XP Boost", tx + 24 + titleW / 2, boostY + BOOST_H / 2f, 12, 120, Color.WHITE, 2);
        cy -= 14;

        // Скорость: итог справа, под ним — разбивка по источникам.
        s.uiRowHover(P1_X + 14, cy - PAD, P1_W - 28, 50);
        s.uiText(T.t("status.speed"), P1_X + PAD, cy, 12, 120, MUTED, 1f);
        // With stats available, the base speed is right-aligned just left of the bonus using its
        // measured width, and the source breakdown goes below; otherwise info.speed is shown
        // alone.
        if (stats != null) {
            int hSum = stats.speedEquip + stats.speedWheel + stats.speedBuff;
            if (cSpeedBonusW < 0)
                cSpeedBonusW = cSpeedBonus.isEmpty() ? 0 : s.uiTextW(cSpeedBonus, 12);
            s.uiTextR(cSpeedBonus, P1_X + P1_W - PAD, cy, 12, 120, hSum > 0 ? GREEN : RED, 1f);
            s.uiTextR(cSpeedBase, P1_X + P1_W - PAD - cSpeedBonusW, cy, 12, 120, Color.WHITE, 1f);
            s.uiTextR(cSpeedParts, P1_X + P1_W - PAD, cy - 16, 10, P1_W - PAD * 2, MUTED, 1f);
        } else {
            if (tSpeed.stale(info.speed))
                tSpeed.text = String.valueOf(info.speed);
            s.uiTextR(tSpeed.text, P1_X + P1_W - PAD, cy, 12, 120, Color.WHITE, 1f);
        }
        cy -= 34;

        // Capacity is rounded before keying, so only changes that alter the shown whole numbers
        // rebuild the text.
        long capNow = Math.round(info.cap), capMax = Math.round(info.maxCap);
        if (tCap.stale(capNow, capMax) || langChanged)
            tCap.text = capNow + " / " + T.f("game2.n_slots", capMax);
        row(P1_X, P1_W, cy, T.t("status.capacity"), tCap.text, Color.WHITE);
        cy -= CROW;
        if (tSoul.stale(info.soul, info.maxSoul))
            tSoul.text = info.soul + " / " + info.maxSoul;
        row(P1_X, P1_W, cy, T.t("status.soul"), tSoul.text, Color.WHITE);
        cy -= CROW;
        if (tGold.stale(info.gold)) tGold.text = num(info.gold);
        row(P1_X, P1_W, cy, T.t("status.gold"), tGold.text, GOLD_COIN);
        cy -= CROW;
        if (tDiamonds.stale(info.diamonds)) tDiamonds.text = num(info.diamonds);
        row(P1_X, P1_W, cy, "Ravion Coins", tDiamonds.text, DIAMOND);
        cy -= CROW;
        if (tStamina.stale(info.staminaSeconds / 60))
            tStamina.text = time(info.staminaSeconds);
        // от 39 ч — зелёным, меньше 14 ч — оранжевым
        row(P1_X, P1_W, cy, "Stamina", tStamina.text, info.staminaSeconds >= 140400
                ? GREEN : info.staminaSeconds < 50400 ? STAMINA_LOW : Color.WHITE);
        cy -= CROW;
        // Both timers are keyed by whole minutes, matching time()'s resolution.
        if (tTraining.stale(info.onlineTrainingSeconds / 60, info.offlineTrainingSeconds / 60))
            tTraining.text = time(info.onlineTrainingSeconds) + " / " + time(info.offlineTrainingSeconds);
        row(P1_X, P1_W, cy, T.t("status.training"), tTraining.text, Color.WHITE);
        // Благословения: процент снижения потерь (+ подсказка до 21 уровня) и 8 иконок.
        long redPct = Math.round(BlessingData.reductionPercent(info.blessings, info.level));
        boolean advHint = info.level < 21;
        if (tBless.stale(redPct, advHint ? 1L : 0L, T.revision()))
            tBless.text = T.f(advHint ? "status.bless_adv" : "status.bless", redPct);
        // Unlike the rows above, the blessing text and icons sit at fixed y values near the panel
        // bottom rather than following cy.
        s.uiText(tBless.text, P1_X + PAD, 143, 12, P1_W - PAD * 2, GOLD, 1f);
        final float SLOT = 38;
        // Gap between the eight 38 px slots: (390 - 40 - 304) / 7 ≈ 6.57 px.
        float bweek = (P1_W - PAD * 2 - SLOT * 8) / 7;
        for (int i = 1; i <= 8; i++) {
            float ix = P1_X + PAD + (i - 1) * (SLOT + bweek), iy = 75;
            int count = BlessingData.count(info.blessings, i);
            TextureRegion icon = s.game().getItemTexture(UiText.blessIcon(i));
            // Blessings not held are drawn at 25% alpha; the colour is reset right after so later
            // draws are not tinted.
            if (count == 0) s.game().batch.setColor(1, 1, 1, 0.25f);
            s.uiDraw(icon, ix, iy, SLOT, SLOT);
            s.game().batch.setColor(Color.WHITE);
            if (count > 1) s.uiTextR(UiText.times(count), ix + SLOT + 2, iy + 12, 10, 30, Color.WHITE, 1);
            // The name comes from a per-blessing translation key, with BlessingData.NAMES[i]
            // passed as the alternative.
            String name = T.or("sh.bless." + i + ".name", BlessingData.NAMES[i]);
            s.hudTip(count == 0 ? T.f("status.bless_tip_none", name)
                            : count > 1 ? name + " " + UiText.times(count) : name,
                    ix, iy, SLOT, SLOT);
        }
    }

    /**
     * @return true, если клик обработан панелью.
     */
    boolean handleClick(Vector3 vector) {
        // In achievements mode, clicks outside the 1280 px wide band from y 55 to 555 are not
        // consumed; inside it every click is consumed, and a back request returns to the status
        // view.
        if (achMode) {
            if (!s.inRect(vector, 0, Y, 1280, H)) return false;
            achievements.handleClick(vector);
            if (achievements.consumeBack()) achMode = false;
            return true;
        }
        // The achievements button is tested before the boost button.
        if (s.inRect(vector, ACH_X, ACH_Y, ACH_W, ACH_H)) {
            achMode = true;
            achievements.onOpen();
            return true;
        }
        // A negative boostY means the button has not been drawn yet, so it cannot be clicked.
        if (boostY >= 0 && s.inRect(vector, BOOST_X, boostY, BOOST_W, BOOST_H)) {
            s.openStoreOffer("EXPBOOST");
            return true;
        }
        return false;
    }

    /** Прокрутка работает только во вкладке достижений. */
    void scroll(int d) {
        if (achMode) achievements.scroll(d);
    }

    boolean scrollable() {
        return achMode;
    }

    /** Число со знаком «+» для положительных. */
    private static String sgn(int v) {
        // Zero and negative values need no prefix: 0 gives "0" and -5 gives "-5".
        return (v > 0 ? "+" : "") + v;
    }

    /** Средняя колонка: уровень и 4 навыка с полосами прогресса + гармония. */
    private void renderSkills(NetworkHelper.CharacterInfo info) {
        s.uiPanel(P2_X, Y, P2_W, H);
        float cy = s.uiPanelTitle(P2_X, TOP, P2_W, T.t("title.skills"));

        // Index 0 of the bonus array is never filled; the level row is passed 0.
        int[] b = equipSkillBonus(info);
        cy = skill(info, cy, 0, info.level, info.experience, true, 0); // Level (бонуса нет)
        cy = skill(info, cy, 1, info.skillMagic, info.skillMagicExp, false, b[1]);
        cy = skill(info, cy, 2, info.skillMelee, info.skillMeleeExp, false, b[2]);
        cy = skill(info, cy, 3, info.skillDistance, info.skillDistanceExp, false, b[3]);
        cy = skill(info, cy, 4, info.skillDefense, info.skillDefenseExp, false, b[4]);
        // The harmony line is drawn only when harmony is positive, at the cy left below the last
        // skill row.
        if (info.harmony > 0) {
            if (tHarmony.stale(info.harmony, T.revision()))
                tHarmony.text = T.f("status.harmony", info.harmony);
            s.uiText(tHarmony.text, P2_X + PAD, cy, 12, P2_W, GOLD, 1f);
        }
    }

    /**
     * Суммарные бонусы навыков от надетых предметов (по шаблонам предметов).
     * Кэшируется на секунду, пока не меняются экипировка, инвентарь и шаблоны.
     */
    private int[] equipSkillBonus(NetworkHelper.CharacterInfo info) {
        // The same array is returned on every call and is overwritten in place when the bonuses
        // are recomputed.
        int[] equipped = bonusEq;
        equipped[0] = info.equipHelmet;
        equipped[1] = info.equipArmor;
        equipped[2] = info.equipLegs;
        equipped[3] = info.equipBoots;
        equipped[4] = info.equipWeapon;
        equipped[5] = info.equipShield;
        equipped[6] = info.equipNecklace;
        equipped[7] = info.equipRing;
        equipped[8] = info.equipAmulet;
        equipped[9] = info.equipBackpack;
        equipped[10] = info.equipBelt;
        equipped[11] = info.equipWand;
        equipped[12] = info.equipBow;
        equipped[13] = info.equipQuiver;
        equipped[14] = info.equipGlovesL;
        // The key mixes the slot ids, the inventory list's identity and size, and the template
        // count. A new list object changes the key even with equal contents, while edits inside
        // the same list at the same size show up only after the 1000 ms expiry.
        int key = ((Arrays.hashCode(equipped) * 31 + System.identityHashCode(info.inventory))
                * 31 + (info.inventory != null ? info.inventory.size() : 0))
                * 31 + s.game().itemTemplates.size();
        long now = System.currentTimeMillis();
        if (key == bonusKey && now - bonusAt < 1000)
            return bonusCache;
        bonusKey = key;
        bonusAt = now;
        int[] bonus = bonusCache;
        java.util.Arrays.fill(bonus, 0);
        // Each inventory item is compared with the equipped ids, where ids of 0 or less are empty
        // slots. The first match adds that template's bonuses once and breaks, so an id found in
        // two slots counts once, and an item with no template adds nothing.
        if (info.inventory != null)
            for (NetworkHelper.ItemInfo it : info.inventory)
                for (int eid : equipped) {
                    if (eid <= 0 || eid != it.id) continue;
                    NetworkHelper.ItemTemplate t = s.game().itemTemplates.get(it.templateId);
                    if (t == null) break;
                    bonus[1] += t.bonusMagic;
                    bonus[2] += t.bonusMelee;
                    bonus[3] += t.bonusDistance;
                    bonus[4] += t.bonusDefense;
                    break;
                }
        return bonus;
    }

    /**
     * Строка навыка: название, уровень (+ бонус экипировки зелёным), полоса прогресса
     * и «% до следующего». Для уровня прогресс считается по опыту персонажа,
     * для навыков — по опыту навыка относительно порога.
     *
     * @return Y следующей строки.
     */
    private float skill(NetworkHelper.CharacterInfo info, float cy, int which, int level,
                        long expWithin, boolean levelRow, int equipBonus) {
        String name = SKILL_LABELS[which];

        float frac;
        // For the level row, progress is the share of experience between two thresholds: cur 1000,
        // next 2000 and exp 1500 give 0.5. For skills it is expWithin / need, so 30 / 120 gives
        // 0.25. A span or need of 0 or less gives 0.
        if (levelRow) {
            long cur = GameConfig.getExpForLevel(level), next = GameConfig.getExpForLevel(level + 1);
            frac = next <= cur ? 0f : (float) (expWithin - cur) / (next - cur);
        } else {
            long need = GameConfig.getExpForSkill(name, level, info.vocationId);
            frac = need <= 0 ? 0f : (float) expWithin / need;
        }
        // Clamped to 0..1 so the bar never overflows or goes negative.
        frac = Math.max(0, Math.min(1, frac));

        s.uiText(T.t(SKILL_IDS[which]), P2_X + PAD, cy, 14, 200, Color.WHITE, 1f);

        if (tSkillLevel[which].stale(level))
            tSkillLevel[which].text = String.valueOf(level);
        float bw = 0;
        // A bonus is drawn at the right edge, and the level text is moved left by the bonus width.
        if (equipBonus > 0) {
            String bt = "+" + equipBonus;
            bw = s.uiTextW(bt, 16);
            s.uiTextR(bt, P2_X + P2_W - PAD, cy, 16, 60, GREEN, 1f);
        }
        s.uiTextR(tSkillLevel[which].text, P2_X + P2_W - PAD - bw, cy, 16, 120, GOLD, 1f);

        // Полоса прогресса: уровень — золотом, навыки — зелёным.
        float bx = P2_X + PAD, by = cy - 34, BW = P2_W - PAD * 2;
        s.uiFill(bx, by, BW, 12, 0, 0, 0, 0.55f);
        Color bar = levelRow ? GOLD : GREEN;
        // The fill is inset 1 px inside the dark track, and its width scales with frac.
        s.uiFill(bx + 1, by + 1, (BW - 2) * frac, 10, bar.r, bar.g, bar.b, 1f);

        // Rounded to a whole percent, e.g. 0.255 becomes 26.
        int pct = Math.round(frac * 100);
        if (tSkillPct[which].stale(pct, T.revision()))
            tSkillPct[which].text = T.f("status.to_next", pct);
        s.uiTextR(tSkillPct[which].text, P2_X + P2_W - PAD, by - 4, 10, 140, MUTED, 1f);
        // Each skill row uses 80 px, so the five rows take 400 px.
        return cy - 80;
    }

    /** Правая колонка: боевые/защитные параметры с сервера + сопротивления стихиям. */
    private void renderCombat() {
        s.uiPanel(P3_X, Y, P3_W, H);
        float cy = s.uiPanelTitle(P3_X, TOP, P3_W, T.t("title.combat"));

        // Shown until the first stats packet arrives after the panel is created.
        if (stats == null) { // статы ещё не пришли
            s.uiText(T.t("status.loading"), P3_X + PAD, cy, 12, P3_W, MUTED, 1f);
            return;
        }
        row(P3_X, P3_W, cy, T.t("status.armor"), cArmor, Color.WHITE);
        cy -= CROW;
        row(P3_X, P3_W, cy, T.t("status.defense"), cDefense, Color.WHITE);
        cy -= CROW;
        row(P3_X, P3_W, cy, T.t("status.mitigation"), cMitigation, stats.mitigation > 0 ? GREEN : Color.WHITE);
        cy -= CROW;
        row(P3_X, P3_W, cy, T.t("status.crit"), cCrit, stats.critChance > 0 ? GREEN : Color.WHITE);
        cy -= CROW;
        row(P3_X, P3_W, cy, T.t("status.leech"), cLeech, stats.lifeLeech + stats.manaLeech
                > 0 ? GREEN : Color.WHITE);
        cy -= CROW;
        row(P3_X, P3_W, cy, T.t("status.dodge"), cDodge, stats.dodge > 0 ? GREEN : Color.WHITE);
        cy -= CROW + 8;

        s.uiText(T.t("status.elemental"), P3_X + PAD, cy, 12, P3_W, GOLD, 1f);
        s.uiFill(P3_X + PAD, cy - 20, P3_W - PAD * 2, 1, 1, 1, 1, 0.12f);
        cy -= 30;
        // стихии в две колонки; под курсором — подсвечиваем и показываем подсказку
        Vector3 m = s.uiMouse();
        int tipIdx = -1;
        float half = (P3_W - PAD * 2) / 2f;
        for (int i = 0; i < cElName.length; i++) {
            // Elements are laid out two per row: i % 2 picks the column and i / 2 the row, so i =
            // 5 lands in the right column at ey = cy - 60.
            float ex = P3_X + PAD + (i % 2) * half;
            float ey = cy - (i / 2) * 30;
            // If hover areas overlap, the last hovered element's index wins the tip.
            if (s.inRect(m, ex, ey - 30 + 4, half - 8, 28)) {
                s.uiFill(ex, ey - 30 + 4, half - 8, 28, 1, 1, 1, 0.06f);
                tipIdx = i;
            }
            // cElName and stats.elements come from the same packet, so their indexes line up.
            s.uiDraw(elementIcon(s, stats.elements.get(i)), ex + 2, ey - 22, 20, 20);
            // The value width is capped at 70, and the name gets what remains of 135 px after an 8
            // px gap.
            float vw = Math.min(s.uiTextW(cElValue[i], 12), 70);
            s.uiText(cElName[i], ex + 28, ey - 4, 11, 135 - vw - 8, Color.WHITE, 1f);
            // The colour uses the raw resist value, with missing entries counting as zero, like in
            // buildCombatTexts.
            float total = i < stats.resist.size() ? stats.resist.get(i).floatValue() : 0f;
            s.uiTextR(cElValue[i], ex + half - 12, ey - 4, 12, 70,
                    total > 0 ? GREEN : total < 0 ? RED : MUTED, 1f);
        }
        // The hovered element's tip replaces the general protection note in the same fixed area,
        // wrapped within the panel width.
        if (tipIdx >= 0)
            s.uiTextWrapped(cElTip[tipIdx], P3_X + PAD, 129, 10, P3_W - PAD * 2,
                    Color.WHITE, 14, 5);
        else
            s.uiTextWrapped(T.t("status.prot_info"), P3_X + PAD, 129, 10,
                    P3_W - PAD * 2, MUTED, 14, 5);
    }

}
