/*
 * Shows the player's boss kill progress as a scrolling list, beside a dock holding today's boosted
 * boss, two assignable slots and details of the selected boss. onPacket stores each data packet,
 * stamps its arrival time and calls rebuild to format row and slot text. render and renderDetail
 * draw from those caches, rebuilding whenever the packet reference, the selection or the T
 * revision differs from what they were built for. handleClick turns clicks into selection changes
 * or BosstiaryActionPacket sends: action 1 sets a slot, and action 2 removes one after a timed
 * two-click confirmation. Cooldowns count down locally from the packet's arrival time.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.entities.MobRenderer;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.NetworkHelper.BosstiaryActionPacket;
import com.renrarel.shared.NetworkHelper.BosstiaryDataPacket;
import com.renrarel.shared.NetworkHelper.BosstiaryEntry;
import com.renrarel.shared.models.BosstiaryData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Bosstiary panel: a scrollable 8-row list of boss kill progress plus a
 * detail dock with today's boosted boss and two boss slots.
 *
 * <p>All data comes from the server in a
 * {@link NetworkHelper.BosstiaryDataPacket}; this class only caches formatted
 * text, rebuilt when the packet, the selection or the language changes.
 */
class BosstiaryPanel
{
    /**
     * Rows drawn at once. handleClick and render both walk at most this many entries from scroll,
     * and render clamps scroll so the last page is full.
     */
    private static final int VISIBLE = 8;

    private static final Color   MUTED = MainGameScreen.UI_MUTED;
    private static final Color   GOLD  = MainGameScreen.UI_GOLD;
    private static final Color   GREEN = MainGameScreen.UI_GREEN;
    private static final Color   RED   = MainGameScreen.UI_RED;
    /**
     * One colour per category, indexed by BosstiaryData.category(...). It is used for the legend
     * square, row subtitle, progress bar fill and the detail category label.
     */
    private static final Color[] CAT   =
    {
        Color.valueOf("8fd18bff"), Color.valueOf("5aa9ffff"), Color.valueOf("e0566bff")
    };

    /**
     * Localized strings left empty until buildStatic runs on the first render. They are non-final
     * so a language change can replace them.
     */
    private static String UNKNOWN = "";
    private static String INTRO   = "";

    /**
     * Per-language tables filled by buildStatic and shared by every panel instance. SUB is indexed
     * [category][stage 0..3], STAGE_INFO [category][stage 0..2], and the two-element arrays by
     * slot.
     */
    private static final String LEGEND[]  = new String[3];
    private static final String SUB[][]   = new String[3][4];
    private static final String STAGE_INFO[][] = new String[3][3];
    private static final String STAGE_UP[] = new String[3];
    private static final String SLOT_LABEL[] = new String[2];
    private static final String RM_KEY[] = new String[2];
    private static final String LOCKED_HINT[] = new String[2];

    /**
     * Per-slot keys for confirm and armed, so arming removal of one slot does not arm the other.
     */
    static
    {
        for (int i = 0; i < 2; i++)
        {
            RM_KEY[i] = "rm" + i;
        }
    }

    /**
     * Cached row text indexed like data.entries; rebuild only ever grows these arrays.
     */
    private String rowName[] = new String[0], rowKills[] = new String[0];
    /**
     * One cache slot per row for the cooldown text, carried over when the arrays grow.
     */
    private UiText.Slot rowCd[] = new UiText.Slot[0];

    // Layout (virtual px).
    private static final float LX = 150, LY = 55, LW = 470, LH = 480;
    /**
     * ROW is the row pitch. Each row is drawn and hit-tested ROW - 4 tall, leaving a 4 px gap
     * between rows.
     */
    private static final float ROW_X = 162, ROW_W = 406, ROW = 44, SCROLL_X = 576, SCROLL_S = 32;
    /**
     * D_IN and D_W are the inner x and width of the detail dock. SLOT_H is the height of the
     * boosted slot and of both boss slots.
     */
    private static final float DX = 640, DY = 55, DW = 490, DH = 480, D_IN = 660, D_W = 450, SLOT_H = 58;

    private final MainGameScreen screen;

    private BosstiaryDataPacket data;
    private BosstiaryEntry boostedEntry;
    /**
     * Indexed by slot 0 or 1 and filled by rebuild from data.slotBoss; an entry is null when no
     * matching boss is found.
     */
    private final BosstiaryEntry slotEntry[] = new BosstiaryEntry[2];
    private final String slotBonusText[] = new String[2];

    /**
     * Index of the first visible entry. It can exceed the valid range after scroll(int) until
     * render clamps it.
     */
    private int scroll;
    /**
     * Holds a bossId rather than a list index, so the selection follows the boss even if entry
     * order changes between packets. It is -1 until a row is clicked.
     */
    private int selected = -1;
    /**
     * Top y of the list and dock content, refreshed from uiPanelTitle every frame. The 489 start
     * values let rowY and slotY serve clicks that arrive before the first render.
     */
    private float listTop = 489, detTop = 489;
    /**
     * Local arrival time of the current packet; cooldownLeft subtracts the seconds elapsed since
     * then.
     */
    private long receivedAt;
    private String message = "";
    private long messageUntil;
    /**
     * Key armed by confirm and the time it lapses. After that time, armed treats the key as
     * cleared.
     */
    private String armedKey;
    private long armedUntil;
    /**
     * Starts at Integer.MIN_VALUE so checkLanguage rebuilds on the first render, unless
     * T.revision() returns that very value.
     */
    private int langRev = Integer.MIN_VALUE;
    /**
     * Accumulated frame time, passed to MobRenderer when looking up sprite frames.
     */
    private float time;

    /** Cheap change-tracking so row text is only reformatted for a new packet. */
    private NetworkHelper.BosstiaryDataPacket builtFor;

    /**
     * Keeps the screen, which is used for all drawing, hit tests and packet sending.
     */
    BosstiaryPanel(final MainGameScreen screen)
    {
        this.screen = screen;
    }

    /**
     * Fills the static tables from T for the current language. LEGEND shows a category's three
     * kill thresholds as "a/b/c", and SUB pairs the category with each of four stage names.
     * STAGE_UP takes stage names 1 to 3 and upper-cases them with Locale.ROOT, so casing does not
     * follow the device locale.
     */
    private static void buildStatic()
    {
        UNKNOWN = T.t("bosstiary.unknown");
        INTRO = T.t("bosstiary.intro");
        for (int c = 0; c < 3; c++)
        {
            final int kills[] = BosstiaryData.KILLS[c];
            final int points[] = BosstiaryData.POINTS[c];
            LEGEND[c] = T.or("bosstiary.cat" + c, BosstiaryData.CATEGORY[c])
                + " " + kills[0] + "/" + kills[1] + "/" + kills[2];
            for (int s = 0; s < 4; s++)
            {
                SUB[c][s] = T.or("bosstiary.cat" + c, BosstiaryData.CATEGORY[c])
                    + "  \u00b7  " + T.t("bosstiary.stage" + s);
            }
            for (int s = 0; s < 3; s++)
            {
                STAGE_INFO[c][s] = T.f("bosstiary.stage_info", kills[s], points[s]);
            }
        }
        for (int s = 0; s < 3; s++)
        {
            STAGE_UP[s] = T.t("bosstiary.stage" + (s + 1)).toUpperCase(Locale.ROOT);
        }
        for (int s = 0; s < 2; s++)
        {
            SLOT_LABEL[s] = T.f("bosstiary.slot", s + 1);
            // Slot 0 gets a plain hint. Slot 1's hint is formatted with num(1500), so it reads
            // "1,500" with US grouping.
            LOCKED_HINT[s] = s == 0
                ? T.t("bosstiary.locked_hint1")
                : T.f("bosstiary.locked_hint2", BosstiaryPanel.num(1500));
        }
    }

    /**
     * Runs each frame from render. When T.revision() changes, it rebuilds the static tables and
     * invalidates every per-instance cache (rows, details, wrapped intro, wrapped message), so all
     * text is reformatted in the new language.
     */
    private void checkLanguage()
    {
        if (this.langRev == T.revision()) return;
        this.langRev = T.revision();
        BosstiaryPanel.buildStatic();
        // A null builtFor makes the next builtFor != data check true, which forces rebuild.
        this.builtFor = null;
        this.detailFor = Integer.MIN_VALUE;
        this.introLines = null;
        this.msgLinesFor = null;
    }

    /** Called when the panel opens - asks the server for fresh data. */
    void onOpen()
    {
        // Action 0 with zero slot and zero boss id is the request sent when the panel opens.
        this.send(0, 0, 0);
    }

    /** @return true when the packet was consumed. */
    boolean onPacket(final Object obj)
    {
        // Returning false leaves other packet types to other handlers.
        if (!(obj instanceof BosstiaryDataPacket)) return false;
        this.data = (BosstiaryDataPacket) obj;
        // Stamped before rebuild, so every cooldown counts down from this moment.
        this.receivedAt = System.currentTimeMillis();
        this.rebuild();
        // A non-empty message from the packet is shown for four seconds via flash.
        if (this.data.message != null && !this.data.message.isEmpty())
        {
            this.flash(this.data.message);
        }
        return true;
    }

    private void send(final int action, final int slot, final int bossId)
    {
        final BosstiaryActionPacket packet = new BosstiaryActionPacket();
        packet.action = action;
        packet.slot = slot;
        packet.bossId = bossId;
        this.screen.sendToServer(packet);
    }

    private void flash(final String text)
    {
        this.message = text;
        // renderDetail compares this deadline with the clock every frame to decide whether the
        // message is still shown.
        this.messageUntil = System.currentTimeMillis() + 4000;
    }

    private float rowY(final int row)
    {
        // Rows stack downward from listTop under a 24 px header band. With listTop 489, row 0 sits
        // at 489 - 24 - 44 = 421 and row 7 at 113.
        return this.listTop - 24 - (row + 1) * ROW;
    }

    private long cooldownLeft(final BosstiaryEntry entry, final long now)
    {
        // Example: cooldownSeconds 600 with 125,400 ms since arrival gives 600 - 125 = 475
        // seconds. The result never drops below zero.
        if (entry.cooldownSeconds <= 0) return 0;
        return Math.max(0, entry.cooldownSeconds - (now - this.receivedAt) / 1000);
    }

    /**
     * Linear search by bossId. It returns null when there is no packet or no match, and callers
     * read null as an empty slot or no selection.
     */
    private BosstiaryEntry find(final int bossId)
    {
        if (this.data == null) return null;
        final ArrayList<BosstiaryEntry> list = this.data.entries;
        for (int i = 0, n = list.size(); i < n; i++)
        {
            if (list.get(i).bossId == bossId) return list.get(i);
        }
        return null;
    }

    /**
     * Formats the header, row, boosted, slot and remove-button text from the current packet, then
     * marks this packet reference as built. The caller must ensure data is non-null.
     */
    private void rebuild()
    {
        this.builtFor = this.data;
        this.header = T.f("bosstiary.header",
            BosstiaryPanel.num(this.data.bossPoints), this.data.lootBonus,
            BosstiaryPanel.num(this.data.nextBonusPoints));

        final int n = this.data.entries.size();
        // The name and kill arrays are replaced without copying, because the loop below rewrites
        // every index under n. Cooldown slots are copied so their cached text survives.
        if (this.rowName.length < n)
        {
            // Grow only.
            final String[] a = new String[n], b = new String[n];
            final UiText.Slot[] c = new UiText.Slot[n];
            System.arraycopy(this.rowCd, 0, c, 0, this.rowCd.length);
            for (int i = this.rowCd.length; i < n; i++)
            {
                c[i] = new UiText.Slot();
            }
            this.rowName = a;
            this.rowKills = b;
            this.rowCd = c;
        }
        for (int i = 0; i < n; i++)
        {
            final BosstiaryEntry e = this.data.entries.get(i);
            // Today's boosted boss shows its name even before the first kill.
            final boolean revealed = e.kills > 0 || this.data.boostedBossId == e.bossId;
            this.rowName[i] = revealed ? e.name : BosstiaryPanel.UNKNOWN;
            // Below stage 3 the kill text reads "kills / thresholds[stage]", with a negative stage
            // read as 0. For example, 7 kills at stage 1 shows "7 / " followed by thresholds[1].
            // From stage 3 on, only the localized kill count is shown.
            final int thresholds[] = BosstiaryData.KILLS[BosstiaryData.category(e.category)];
            // From stage 3 on only the kill count is shown.
            this.rowKills[i] = e.stage >= 3
                ? T.f("bosstiary.kills", Integer.valueOf(e.kills))
                : e.kills + " / " + thresholds[Math.max(0, e.stage)];
        }
        this.boostedEntry = this.find(this.data.boostedBossId);
        // The boosted subtitle gets the packet's boost value plus a fixed argument of 3.
        this.boostedSub = T.f("bosstiary.boosted_sub",
            this.data.boostedBonus, 3);
        for (int s = 0; s < 2; s++)
        {
            this.slotEntry[s] = this.find(this.data.slotBoss[s]);
            // An empty slot gets empty text. A slot whose boss reached stage 3 uses the mastery
            // format, with a fixed extra argument of 25.
            this.slotBonusText[s] = this.slotEntry[s] == null ? ""
                : this.slotEntry[s].stage >= 3
                    ? T.f("bosstiary.slot_bonus_mastery",
                        this.data.slotBonus[s], 25)
                    : T.f("bosstiary.slot_bonus", this.data.slotBonus[s]);
        }
        // A positive removeCost is shown shortened by shortMoney; zero or less shows the plain
        // remove label.
        this.removeLabel = this.data.removeCost > 0
            ? T.f("bosstiary.remove_cost", BosstiaryPanel.shortMoney(this.data.removeCost))
            : T.t("bosstiary.remove");
    }

    /**
     * Text written by rebuild; it stays empty until the first packet.
     */
    private String header = "", boostedSub = "", removeLabel = "";

    /** Two-step confirmation for slot removal. */
    private boolean confirm(final String key)
    {
        // A second call with the same key inside the window confirms and disarms; anything else
        // arms that key for three seconds. Example: a click at 0 s arms, a click at 2 s confirms,
        // but a click at 4 s only re-arms.
        if (this.armed(key))
        {
            this.armedKey = null;
            return true;
        }
        this.armedKey = key;
        this.armedUntil = System.currentTimeMillis() + 3000;
        return false;
    }

    private boolean armed(final String key)
    {
        // equals is called on the argument, so a null armedKey simply compares unequal.
        return key.equals(this.armedKey) && System.currentTimeMillis() < this.armedUntil;
    }

    // --- click handling ---

    /** @return true when the click landed somewhere on the panel. */
    boolean handleClick(final Vector3 world)
    {
        // Without data, only the two panel rectangles swallow clicks; rows and slot buttons are
        // not active yet.
        if (this.data == null)
        {
            return this.screen.inRect(world, LX, LY, LW, LH)
                || this.screen.inRect(world, DX, DY, DW, DH);
        }
        final int n = this.data.entries.size();
        // Hit-tests the same rectangles that row() draws, mapping visible row r to entry scroll +
        // r.
        for (int r = 0; r < BosstiaryPanel.VISIBLE && this.scroll + r < n; r++)
        {
            if (this.screen.inRect(world, ROW_X, this.rowY(r), ROW_W, ROW - 4))
            {
                this.selected = this.data.entries.get(this.scroll + r).bossId;
                return true;
            }
        }
        for (int s = 0; s < 2; s++)
        {
            // Locked slots ignore clicks on their button area.
            if (!this.data.slotUnlocked[s]) continue;
            final float sy = this.slotY(s);
            // Same rectangle as the button drawn for this slot in renderDetail.
            if (this.screen.inRect(world, D_IN + D_W - 110, sy + 12, 100, SLOT_H - 26))
            {
                // An empty slot sends action 1 with the selected bossId if canSet allows it, and
                // flashes a hint otherwise. A filled slot needs two clicks through confirm before
                // action 2 is sent; the first click flashes the cost or free-removal prompt.
                if (this.data.slotBoss[s] == 0)
                {
                    if (this.canSet(s)) this.send(1, s, this.selected);
                    else this.flash(T.t("bosstiary.select_first"));
                }
                else if (this.confirm(BosstiaryPanel.RM_KEY[s]))
                {
                    this.send(2, s, 0);
                }
                else
                {
                    this.flash(this.data.removeCost > 0
                        ? T.f("bosstiary.confirm_remove_cost", BosstiaryPanel.num(this.data.removeCost))
                        : T.t("bosstiary.confirm_remove_free"));
                }
                return true;
            }
        }
        // Clicks anywhere else inside either panel are still reported as handled.
        return this.screen.inRect(world, LX, LY, LW, LH)
            || this.screen.inRect(world, DX, DY, DW, DH);
    }

    /** A slot can be set when the selected entry reached stage 1, isn't
     *  boosted today and isn't already in the other slot. */
    private boolean canSet(final int slot)
    {
        // Requires non-null data, which both callers check first. The other slot is 1 - slot, so
        // slot 0 is compared with slot 1 and the reverse.
        final BosstiaryEntry e = this.find(this.selected);
        return e != null && e.stage >= 1
            && e.bossId != this.data.boostedBossId
            && this.data.slotBoss[1 - slot] != e.bossId;
    }

    /** Scrolls the list by the given number of rows. */
    void scroll(final int notches)
    {
        // Only the lower bound is applied here; render clamps the upper bound against the entry
        // count every frame.
        this.scroll = Math.max(0, this.scroll + notches);
    }

    // --- rendering ---

    void render(final float delta)
    {
        // Runs before any drawing, so every string drawn this frame matches the current language.
        this.time += delta;
        this.checkLanguage();

        this.screen.uiPanel(LX, LY, LW, LH);
        // listTop depends on the title height, so it is refreshed before rowY is used this frame.
        this.listTop = this.screen.uiPanelTitle(LX, LY + LH, LW, T.t("title.bosstiary"));
        if (this.data == null)
        {
            this.screen.uiText(T.t("bosstiary.loading"), LX + 20,
                this.listTop - 20, 14, LW - 40, MUTED, 1);
            this.renderDetail();
            return;
        }
        // Rebuilds lazily when the packet reference changed, including after a language change
        // cleared builtFor.
        if (this.builtFor != this.data) this.rebuild();

        this.screen.uiText(this.header, ROW_X, this.listTop - 4, 11, LW - 30, GOLD, 1);
        final int n = this.data.entries.size();
        // Clamps scroll to 0..n-VISIBLE. With 12 entries the maximum is 4; with 5 entries it is 0.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, n - BosstiaryPanel.VISIBLE)));
        final long now = System.currentTimeMillis();
        for (int r = 0; r < BosstiaryPanel.VISIBLE && this.scroll + r < n; r++)
        {
            this.row(this.scroll + r, this.rowY(r), now);
        }
        // The bar spans from the bottom of the last visible row to the top of the first. With
        // listTop 489 that is y 113 and height 421 + 40 - 113 = 348. Dragging the bar calls
        // scroll(int).
        this.screen.scrollBars.draw(SCROLL_X + 11, this.rowY(BosstiaryPanel.VISIBLE - 1),
            this.rowY(0) + ROW - 4 - this.rowY(BosstiaryPanel.VISIBLE - 1),
            this.scroll, BosstiaryPanel.VISIBLE, n, this::scroll);

        // Category legend under the list.
        float lx = ROW_X;
        // Three legend items spaced 140 px apart, starting at ROW_X.
        for (int c = 0; c < 3; c++)
        {
            this.screen.uiFill(lx, LY + 13, 8, 8, CAT[c].r, CAT[c].g, CAT[c].b, 1);
            this.screen.uiText(BosstiaryPanel.LEGEND[c], lx + 12, LY + 22, 9, 130, MUTED, 1);
            lx += 140;
        }
        this.renderDetail();
    }

    /**
     * Draws entry index at height y in this order: background (highlight plus a gold edge when
     * selected), sprite, name, category and stage, boosted tag or cooldown, kill text and progress
     * bar.
     */
    private void row(final int index, final float y, final long now)
    {
        final BosstiaryEntry e = this.data.entries.get(index);
        final boolean selRow = e.bossId == this.selected;
        if (selRow)
        {
            this.screen.uiFill(ROW_X, y, ROW_W, ROW - 4, 1, 1, 1, 0.12f);
            this.screen.uiFill(ROW_X, y, 3, ROW - 4, GOLD.r, GOLD.g, GOLD.b, 1);
        }
        else
        {
            this.screen.uiFill(ROW_X, y, ROW_W, ROW - 4, 0, 0, 0, 0.22f);
            this.screen.uiRowHover(ROW_X, y, ROW_W, ROW - 4);
        }
        // Silhouette for bosses never killed.
        final boolean revealed = e.kills > 0;
        // The sprite is revealed by kills alone, unlike the name. A boosted boss that has never
        // been killed therefore shows its name over a silhouette.
        this.drawMob(e.texture, ROW_X + 6, y + 2, ROW - 10, !revealed);

        final boolean isBoost = this.data.boostedBossId == e.bossId;
        this.screen.uiText(this.rowName[index], ROW_X + 48, y + ROW - 10,
            12, ROW_W - 186, revealed ? Color.WHITE : MUTED, 1);
        final int cat = BosstiaryData.category(e.category);
        // Stage is clamped to 0..3 so it can index SUB.
        this.screen.uiText(BosstiaryPanel.SUB[cat][Math.max(0, Math.min(3, e.stage))],
            ROW_X + 48, y + 16, 9, 150, CAT[cat], 1);

        // Right column: cooldown countdown (cached - nothing allocates per frame).
        final long cdLeft = this.cooldownLeft(e, now);
        // The boosted tag takes the right column's place, so a boosted boss's row shows no
        // cooldown.
        if (isBoost)
        {
            this.screen.uiTextR(T.t("bosstiary.boosted"), ROW_X + ROW_W - 138, y + 16,
                9, 70, GOLD, 1);
        }
        else if (cdLeft > 0)
        {
            final UiText.Slot cd = this.rowCd[index];
            // The slot is checked against whole minutes left, so cooldown() reformats the text
            // only when stale reports that minute value as changed.
            if (cd.stale(cdLeft / 60)) cd.text = BosstiaryPanel.cooldown(cdLeft);
            this.screen.uiTextR(cd.text, ROW_X + ROW_W - 138, y + 16, 9, 70, RED, 1);
        }

        // Progress bar towards the next kill threshold; full once mastered.
        final int thresholds[] = BosstiaryData.KILLS[cat];
        final boolean mastered = e.stage >= 3;
        // Below stage 3, the bar targets thresholds[min(stage, 2)]. Mastered rows use the last
        // threshold and are filled solid gold whatever the kill count.
        final int barMax = mastered ? thresholds[2] : thresholds[Math.min(e.stage, 2)];
        final float barW = 118, barX = ROW_X + ROW_W - 128, barY = y + 8;
        // Right aligned to the end of the bar.
        this.screen.uiTextR(this.rowKills[index], barX + barW, y + ROW - 11,
            10, 118, mastered ? GOLD : MUTED, 1);
        // Example: 30 kills toward a threshold of 100 fills 0.3 of 118 px, about 35 px. A zero
        // threshold gives an empty bar instead of a division by zero.
        final float fill = barMax > 0 ? Math.min(1f, e.kills / (float) barMax) : 0;
        this.screen.uiFill(barX, barY, barW, 8, 0, 0, 0, 0.6f);
        if (mastered)
        {
            this.screen.uiFill(barX, barY, barW, 8, GOLD.r, GOLD.g, GOLD.b, 1);
        }
        else
        {
            this.screen.uiFill(barX, barY, barW * fill, 8, CAT[cat].r, CAT[cat].g, CAT[cat].b, 1);
        }
    }

    /** Shared cooldown formatter (cached into each row's {@link UiText.Slot}). */
    private static String cooldown(final long seconds)
    {
        // Example: 3725 seconds gives h 1, m 2 and the text "1h 2m". 30 seconds gives m 0, shown
        // as "1m" because of the Math.max floor.
        final long h = seconds / 3600;
        final long m = seconds % 3600 / 60;
        return h > 0 ? (h + "h " + m) + "m" : Math.max(1, m) + "m";
    }

    private float slotY(final int slot)
    {
        // The slots start two pitches (SLOT_H + 8) below the 12 px top margin, leaving the first
        // pitch for the boosted slot. With detTop 489, slot 0 sits at 345 and slot 1 at 279.
        return this.detTop - 12 - (slot + 2) * (SLOT_H + 8);
    }

    /**
     * Draws the dock each frame in this order: boosted boss, two slots, then either the wrapped
     * intro (no matching selection) or the selected boss's chips and cooldown, and finally any
     * flashed message.
     */
    private void renderDetail()
    {
        this.screen.uiPanel(DX, DY, DW, DH);
        this.detTop = this.screen.uiPanelTitle(DX, DY + DH,
            DW, T.t("title.boss_slots"));
        if (this.data == null) return;
        if (this.builtFor != this.data) this.rebuild();
        // Detail text depends on both the selection and the packet, so a change in either one
        // triggers rebuildDetail.
        if (this.detailFor != this.selected || this.detailData != this.data) this.rebuildDetail();

        // Today's boosted slot.
        final BosstiaryEntry be = this.boostedEntry;
        final float by = this.detTop - 12 - SLOT_H;
        this.screen.uiFill(D_IN, by, D_W, SLOT_H, GOLD.r, GOLD.g, GOLD.b, 0.12f);
        this.screen.uiFill(D_IN, by, 3, SLOT_H, GOLD.r, GOLD.g, GOLD.b, 1);
        if (be != null)
        {
            // The boosted sprite stays a silhouette until that boss has at least one kill.
            this.drawMob(be.texture, D_IN + 8, by + 6, SLOT_H - 12, be.kills <= 0);
        }
        this.screen.uiText(T.t("bosstiary.today"), D_IN + 66, by + SLOT_H - 6, 9, 200, GOLD, 1);
        this.screen.uiText(be != null ? be.name : "-", D_IN + 66, by + SLOT_H - 22, 13, D_W - 78, Color.WHITE, 1);
        this.screen.uiText(this.boostedSub, D_IN + 66, by + 18, 10, D_W - 78, GREEN, 1);

        // Two boss slots.
        for (int s = 0; s < 2; s++)
        {
            final float sy = this.slotY(s);
            this.screen.uiFill(D_IN, sy, D_W, SLOT_H, 0, 0, 0, 0.3f);
            this.screen.uiText(BosstiaryPanel.SLOT_LABEL[s], D_IN + 66, sy + SLOT_H - 6, 9, 80, GOLD, 1);
            // A locked slot shows the lock label centred in the sprite square, plus that slot's
            // unlock hint.
            if (!this.data.slotUnlocked[s])
            {
                this.screen.uiTextC(T.t("bosstiary.locked"), D_IN + SLOT_H / 2f, sy + SLOT_H / 2f,
                    9, SLOT_H - 6, MUTED, 1);
                this.screen.uiText(BosstiaryPanel.LOCKED_HINT[s], D_IN + 66, sy + SLOT_H - 22, 11, D_W - 78, MUTED, 1);
            }
            else if (this.slotEntry[s] == null)
            {
                this.screen.uiText(T.t("bosstiary.empty"), D_IN + 66, sy + SLOT_H - 22, 12, 200, MUTED, 1);
                this.screen.uiText(T.t("bosstiary.select_hint"), D_IN + 66, sy + 18, 9, 252, MUTED, 1);
                // The Set button is enabled only when canSet passes, the same check handleClick
                // makes.
                final boolean ok = this.canSet(s);
                this.screen.uiTabButton(D_IN + D_W - 110, sy + 12, 100, SLOT_H - 26,
                    T.t("bosstiary.set"), ok, 12);
            }
            else
            {
                this.drawMob(this.slotEntry[s].texture, D_IN + 8, sy + 6, SLOT_H - 12);
                this.screen.uiText(this.slotEntry[s].name, D_IN + 66, sy + SLOT_H - 22, 13, D_W - 198, Color.WHITE, 1);
                this.screen.uiText(this.slotBonusText[s], D_IN + 66, sy + 18, 10, D_W - 198, GREEN, 1);
                // While removal is armed, the button shows the confirmation text instead of the
                // cost label.
                final String rm = this.armed(BosstiaryPanel.RM_KEY[s]) ? T.t("bosstiary.sure") : this.removeLabel;
                this.screen.uiTabButton(D_IN + D_W - 110, sy + 12, 100, SLOT_H - 26, rm, false, 11);
            }
        }

        // Intro text, or the selected boss's details.
        final float iy = this.slotY(1) - 14;
        this.screen.uiFill(D_IN, iy + 4, D_W, 1, 1, 1, 1, 0.1f);
        final BosstiaryEntry e = this.selEntry;
        if (e == null)
        {
            // The intro is wrapped once to at most four lines and kept until a language change
            // clears introLines.
            if (this.introLines == null)
                this.introLines = this.wrap(BosstiaryPanel.INTRO, 11, D_W, 4);
            this.drawLines(this.introLines, D_IN, iy - 8, 11, D_W, MUTED, 16);
        }
        else
        {
            final int cat = BosstiaryData.category(e.category);
            this.screen.uiText(this.detName, D_IN, iy - 6, 13, D_W - 120, Color.WHITE, 1);
            this.screen.uiTextR(T.or("bosstiary.cat" + cat, BosstiaryData.CATEGORY[cat]),
                D_IN + D_W, iy - 6, 11, 110, CAT[cat], 1);

            // Three stage chips with their kill and point thresholds.
            final float cy = iy - 30 - 40;
            // Three chips with two 8 px gaps exactly fill D_W: (450 - 16) / 3 is about 144.7 px
            // each.
            final float cw = (D_W - 16) / 3.0f;
            for (int st = 0; st < 3; st++)
            {
                final float cx = D_IN + st * (cw + 8);
                // A chip counts as reached once stage is past its index, so stage 2 highlights the
                // first two chips.
                final boolean done = e.stage > st;
                this.screen.uiFill(cx, cy, cw, 40, done ? GOLD.r : 0, done ? GOLD.g : 0, done ? GOLD.b : 0, done ? 0.18f : 0.3f);
                this.screen.uiText(BosstiaryPanel.STAGE_UP[st], cx + 8, cy + 35, 8, cw - 16, done ? GOLD : MUTED, 1);
                this.screen.uiText(BosstiaryPanel.STAGE_INFO[cat][st], cx + 8, cy + 20, 10, cw - 16, Color.WHITE, 1);
            }
            this.screen.uiText(this.detInfo, D_IN, cy - 10, 10, D_W, MUTED, 1);

            // Cooldown line - cached per boss and minute, never per frame.
            final long cdLeft = this.cooldownLeft(e, System.currentTimeMillis());
            // Keyed on boss, minutes and language revision. Adding 1 keeps short cooldowns
            // distinct from none: 30 seconds gives key 1, while no cooldown gives 0.
            if (this.detCd.stale(e.bossId, cdLeft > 0 ? cdLeft / 60 + 1 : 0, T.revision()))
            {
                this.detCd.text = cdLeft > 0
                    ? T.f("bosstiary.cooldown", BosstiaryPanel.cooldown(cdLeft))
                    : T.t("bosstiary.no_cooldown");
            }
            this.screen.uiText(this.detCd.text, D_IN, cy - 26, 10, D_W, cdLeft > 0 ? RED : GREEN, 1);
        }

        // Transient action feedback stays inside the dock.
        if (System.currentTimeMillis() < this.messageUntil)
        {
            // This is a reference comparison. flash installs a new string, so each message is
            // rewrapped once, to at most two lines.
            if (this.msgLinesFor != this.message)
            {
                this.msgLines = this.wrap(this.message, 11, D_W, 2);
                this.msgLinesFor = this.message;
            }
            this.drawLines(this.msgLines, D_IN, DY + 36, 11, D_W, GOLD, 15);
        }
    }

    // --- cached formatting: rebuilt only when the selection, data or
    // language changes, never per frame ---

    private String detName = "", detInfo = "";
    /**
     * Cache for the detail cooldown line, keyed in renderDetail.
     */
    private final UiText.Slot detCd = new UiText.Slot();
    /**
     * Integer.MIN_VALUE forces rebuildDetail on the first draw; checkLanguage resets it to the
     * same value to force another.
     */
    private int detailFor = Integer.MIN_VALUE;
    private NetworkHelper.BosstiaryDataPacket detailData;
    /**
     * Entry found for selected. When it is null, renderDetail shows the intro instead of details.
     */
    private BosstiaryEntry selEntry;

    /**
     * Records the selection and packet before the lookup, so a missing entry is not searched for
     * again every frame. On a miss, detName and detInfo keep their old values, and renderDetail
     * does not read them in that case.
     */
    private void rebuildDetail()
    {
        this.detailFor = this.selected;
        this.detailData = this.data;
        this.selEntry = this.find(this.selected);
        if (this.selEntry == null) return;
        final BosstiaryEntry e = this.selEntry;
        // Same reveal rule as the row names: killed at least once, or boosted today.
        this.detName = (e.kills > 0 || e.bossId == this.data.boostedBossId)
            ? e.name : BosstiaryPanel.UNKNOWN;
        // Entries with a positive level use the format that includes it.
        this.detInfo = e.level > 0
            ? T.f("bosstiary.det_info_lv", e.level, e.kills, e.points)
            : T.f("bosstiary.det_info", e.kills, e.points);
    }

    /**
     * Wrapped-line caches. introLines is cleared on a language change; msgLines is rebuilt when
     * msgLinesFor differs from message.
     */
    private String[] introLines, msgLines;
    private String msgLinesFor;

    /** Greedy word-wrap into at most {@code maxLines} rows. */
    private String[] wrap(final String text, final float size, final float width, final int maxLines)
    {
        // Greedy wrap: each word is added while the measured line stays within width; otherwise
        // the current line is emitted and the word starts the next one.
        final ArrayList<String> out = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        for (final String word : text.split(" "))
        {
            final String t = line.length() == 0 ? word : line + " " + word;
            // The first word on an empty line is always accepted, so a word wider than width still
            // gets a line of its own.
            if (this.screen.uiTextW(t, size) <= width || line.length() == 0)
            {
                line.setLength(0);
                line.append(t);
            }
            else
            {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        // Lines beyond maxLines are then dropped from the end, with no ellipsis.
        if (line.length() > 0) out.add(line.toString());
        while (out.size() > maxLines) out.remove(out.size() - 1);
        return out.toArray(new String[0]);
    }

    /**
     * Draws the lines top-down from y, stepping down lineH per line.
     */
    private void drawLines(final String[] lines, final float x, float y, final float size,
                           final float maxW, final Color color, final float lineH)
    {
        for (final String line : lines)
        {
            this.screen.uiText(line, x, y, size, maxW, color, 1);
            y -= lineH;
        }
    }

    /**
     * Example: 2,500,000 gives "2.5kk", 12,345 gives "12k" (truncated, not rounded), and 999 stays
     * "999".
     */
    private static String shortMoney(final long amount)
    {
        if (amount >= 1_000_000) return String.format(Locale.US, "%.1fkk", amount / 1_000_000.0);
        if (amount >= 1_000) return (amount / 1_000) + "k";
        return String.valueOf(amount);
    }

    private static String num(final long n)
    {
        // The US locale gives comma grouping on any device, so 1500 becomes "1,500".
        return String.format(Locale.US, "%,d", n);
    }

    /**
     * Overload for sprites that are always drawn in full colour.
     */
    private void drawMob(final String texture, final float x, final float y, final float size)
    {
        this.drawMob(texture, x, y, size, false);
    }

    /** First frame of the mob texture, scaled to fit a square of {@code size};
     *  with {@code shadow} it is drawn as a black silhouette. */
    private void drawMob(final String texture, final float x, final float y, final float size, final boolean shadow)
    {
        // A missing texture or frame draws nothing.
        if (texture == null) return;
        final TextureRegion frame =
            MobRenderer.get().getFrame(texture, 0, false, this.time, false);
        if (frame == null) return;
        final float w = frame.getRegionWidth();
        final float h = frame.getRegionHeight();
        // Scales the longer side to size. A 32 by 64 frame in a 34 px square gets scale 0.53125
        // and is drawn 17 by 34, offset 8.5 px to centre it horizontally and resting on the bottom
        // edge.
        final float scale = size / Math.max(w, h);

        // Unknown boss: a light backdrop plate with the sprite tinted black.
        if (shadow)
        {
            this.screen.uiFill(x, y, size, size, 1, 1, 1, 0.14f);
            // The batch is tinted opaque black for the silhouette, then reset to white after the
            // draw so later sprites are not tinted.
            this.screen.game().batch.setColor(0, 0, 0, 1);
        }
        this.screen.game().batch.draw(frame, x + (size - w * scale) / 2, y, w * scale, h * scale);
        if (shadow) this.screen.game().batch.setColor(Color.WHITE);
    }
}
