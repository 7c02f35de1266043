// Stand-in for the game server (not part of the game): the replies to what the client's panels send when they
// open and to their plain actions, from this stand-in's in-memory state; no game rules beyond that.
package com.renrarel.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper.*;
import com.renrarel.shared.models.BlessingData;
import com.renrarel.shared.models.BosstiaryData;
import com.renrarel.shared.models.CharmData;
import com.renrarel.shared.models.ControlsConfig;
import com.renrarel.shared.models.GemData;
import com.renrarel.shared.models.HelperConfig;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.MarketRules;
import com.renrarel.shared.models.OutfitPartInfo;
import com.renrarel.shared.models.WheelData;
import com.renrarel.shared.packets.TradePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PanelReplies {
    private PanelReplies() {}

    // ─────────────── Estado por personagem (só durante a execução) ───────────────

    private static final class St {
        final int id;
        final String name;
        long bank;
        final ArrayList<NpcVaultItemInfo> vault = new ArrayList<>();
        HelperConfig helper;
        final long since = System.currentTimeMillis();
        long analyzerSince = since;
        final ControlsConfig[] controls = new ControlsConfig[2];
        final List<String> presetNames = new ArrayList<>();
        final List<ControlsConfig> presets = new ArrayList<>();
        int streak;
        long nextClaim;
        final List<String> rewardHistory = new ArrayList<>();
        final int[] charmTier = new int[CharmData.COUNT], charmMob = new int[CharmData.COUNT];
        final int[] bossSlot = new int[BosstiaryData.SLOTS];
        final int[] preyMob = new int[GameConfig.PREY_SLOTS], preyOption = new int[GameConfig.PREY_SLOTS];
        long badgeAt, inboxSeen;
        int guildId;
        final List<Integer> guildInvites = new ArrayList<>();
        St partyLeader;                                   // null = sem grupo
        final List<String> partyInvited = new ArrayList<>();
        boolean partyShared;
        final List<Integer> friends = new ArrayList<>();
        boolean hide;
        int from;
        final ArrayList<MarketHistoryEntry> marketHistory = new ArrayList<>();

        St(int id, String name) { this.id = id; this.name = name; }
    }

    private static final Map<String, St> STATES = new HashMap<>();
    private static final List<FriendReq> FRIEND_REQUESTS = new ArrayList<>();
    private static final List<FriendMessagePacket> FRIEND_MESSAGES = new ArrayList<>();
    private static final Map<Integer, GuildStatePacket> GUILDS = new HashMap<>();
    private static final List<MarketOffer> OFFERS = new ArrayList<>();
    private static long nextId = 1;

    private static St st(String name) {
        return STATES.computeIfAbsent(name, n -> new St(STATES.size() + 1, n));
    }

    private static St byId(int id) {
        for (St s : STATES.values()) if (s.id == id) return s;
        return null;
    }

    /** A conexão em que o personagem com este nome está, ou null. */
    private static Connection online(GameServerStandIn server, Connection c, String name) {
        if (name == null || !(c.getEndPoint() instanceof Server)) return null;
        for (Connection o : ((Server) c.getEndPoint()).getConnections()) {
            GameServerStandIn.Session s = server.session(o);
            if (s != null && s.character != null && name.equalsIgnoreCase(s.character.name)) return o;
        }
        return null;
    }

    private static CharacterInfo charOf(GameServerStandIn server, Connection o) {
        GameServerStandIn.Session s = o == null ? null : server.session(o);
        return s == null ? null : s.character;
    }

    private static void inventory(Connection c, CharacterInfo ch) {
        InventoryUpdatePacket p = new InventoryUpdatePacket();
        p.character = ch;
        c.sendTCP(p);
    }

    // ─────────────── Entrada ───────────────

    static synchronized boolean handle(GameServerStandIn server, Connection c, Object packet) {
        GameServerStandIn.Session session = server.session(c);
        if (session == null || session.character == null) return false;
        CharacterInfo ch = session.character;
        St st = st(ch.name);
        Map<Integer, ItemTemplate> items = Catalogs.ITEMS;
        Object reply;

        if (packet instanceof PreyActionPacket a) reply = prey(server, ch, st, a);
        else if (packet instanceof BestiaryRequestPacket) reply = bestiary(server, ch);
        else if (packet instanceof CharmActionPacket a) reply = charm(server, ch, st, a);
        else if (packet instanceof BosstiaryActionPacket a) {
            if (a.action == BosstiaryActionPacket.SET_SLOT && a.slot >= 0 && a.slot < st.bossSlot.length) st.bossSlot[a.slot] = a.bossId;
            if (a.action == BosstiaryActionPacket.REMOVE_SLOT && a.slot >= 0 && a.slot < st.bossSlot.length) st.bossSlot[a.slot] = 0;
            reply = bosstiary(ch, st);
        }
        else if (packet instanceof DailyRewardActionPacket a) reply = daily(c, ch, st, items, a);
        else if (packet instanceof HelperRequestPacket a) reply = a.stats ? helperStats(st) : helper(st, null);
        else if (packet instanceof HelperConfigPacket a) {
            if (a.config != null) st.helper = a.config.fixShape();
            reply = helper(st, null);
        }
        else if (packet instanceof HuntFinderRequestPacket a) {
            HuntListPacket p = new HuntListPacket();
            p.level = a.level; p.type = a.type; p.vocationId = a.vocationId; p.teamSize = a.teamSize;
            reply = p;
        }
        else if (packet instanceof QuestLogRequestPacket) reply = new QuestLogPacket();
        else if (packet instanceof QuestLineRequestPacket a) {
            QuestLinePacket p = new QuestLinePacket();
            p.questId = a.questId;
            reply = p;
        }
        else if (packet instanceof QuestTrackPacket) reply = new QuestTrackerPacket();
        else if (packet instanceof AnalyzerRequestPacket a) {
            if ("RESET".equals(a.action)) st.analyzerSince = System.currentTimeMillis();
            AnalyzerPacket p = new AnalyzerPacket();
            p.seconds = (System.currentTimeMillis() - st.analyzerSince) / 1000;
            reply = p;
        }
        else if (packet instanceof StoreOpenRequestPacket) {
            StoreDataPacket p = new StoreDataPacket();
            p.coins = ch.diamonds;
            p.vipUntil = ch.accountVipUntil;
            reply = p;
        }
        else if (packet instanceof StoreBuyRequestPacket a) {
            StoreBuyResultPacket p = new StoreBuyResultPacket();
            p.offerId = a.offerId; p.coins = ch.diamonds; p.message = "This offer does not exist.";
            reply = p;
        }
        else if (packet instanceof StoreHistoryRequestPacket) {
            StoreHistoryPacket p = new StoreHistoryPacket();
            p.pages = 1;
            reply = p;
        }
        else if (packet instanceof StoreTokenRequestPacket) {
            // Token da loja do site (SiteStandIn) para a conta desta sessão.
            StoreTokenPacket p = new StoreTokenPacket();
            p.token = server.accounts.issueToken(session.accountId);
            reply = p;
        }
        else if (packet instanceof AchievementRequestPacket a) {
            if (a.action == AchievementRequestPacket.LIST) {
                AchievementListPacket p = new AchievementListPacket();
                p.pages = 1; p.unlockedOnly = a.unlockedOnly;
                reply = p;
            } else reply = new TitleListPacket();
        }
        else if (packet instanceof BadgeRequestPacket a) {
            if (a.action == BadgeRequestPacket.INBOX_SEEN) { st.inboxSeen = Math.max(st.inboxSeen, a.seenUpTo); return true; }
            BadgeListPacket p = new BadgeListPacket();
            p.badges.add(badge(st));
            p.slots = 1;
            reply = p;
        }
        else if (packet instanceof WorldEntryDonePacket) {
            if (st.badgeAt == 0) st.badgeAt = System.currentTimeMillis();
            if (st.badgeAt <= st.inboxSeen) return true;
            BadgeEntry b = badge(st);
            InboxEntry e = new InboxEntry();
            e.kind = "BADGE"; e.title = b.name; e.text = b.description; e.badgeId = b.id; e.createdAt = st.badgeAt;
            InboxPacket p = new InboxPacket();
            p.entries.add(e);
            p.lastSeenAt = st.inboxSeen;
            reply = p;
        }
        else if (packet instanceof WheelSavePacket a) {
            int[] pts = new int[36];
            for (int i = 0; i < pts.length && i < a.points.size(); i++) pts[i] = a.points.get(i) == null ? 0 : a.points.get(i);
            String error = WheelData.validate(pts, WheelData.pointsForLevel(ch.level) + ch.wheelExtraPoints);
            if (error != null) {
                ServerMessagePacket m = new ServerMessagePacket();
                m.message = error;
                reply = m;
            } else {
                ch.wheelSlots = new ArrayList<>();
                for (int v : pts) ch.wheelSlots.add(v);
                reply = null;
                inventory(c, ch);
            }
        }
        else if (packet instanceof GemActionPacket) reply = gems(ch, st);
        else if (packet instanceof ChangeOutfitColorsPacket a) { outfitColors(ch, a); return true; }
        else if (packet instanceof ChangeOutfitPartPacket a) { outfitPart(ch, a); return true; }
        else if (packet instanceof GuildActionPacket a) reply = guild(server, c, ch, st, a);
        else if (packet instanceof PartyActionPacket a) { party(server, c, st, a); return true; }
        else if (packet instanceof FriendActionPacket a) reply = friends(server, c, st, a);
        else if (packet instanceof FriendMessagePacket a) { friendMessage(server, c, st, a); return true; }
        else if (packet instanceof TradePackets.TradeAction a) { trade(server, c, ch, a); return true; }
        else if (packet instanceof ControlsRequestPacket a) reply = controls(st, a.platform, null);
        else if (packet instanceof ControlsSavePacket a) reply = controlsSave(st, a);
        else if (packet instanceof GmDashboardRequestPacket a) reply = dashboard(server, c, session, items, a);
        // janelas de NPC
        else if (packet instanceof NpcInteractRequestPacket a) reply = npcWindow(server, ch, st, items, a.npcId, null);
        else if (packet instanceof NpcBuyPacket a) reply = buy(server, c, ch, st, items, a);
        else if (packet instanceof NpcSellPacket a) reply = sell(server, c, ch, st, items, a);
        else if (packet instanceof NpcBankDepositPacket a) reply = bank(server, c, ch, st, items, a.npcId, Math.min(a.amount, ch.gold));
        else if (packet instanceof NpcBankWithdrawPacket a) reply = bank(server, c, ch, st, items, a.npcId, -Math.min(a.amount, st.bank));
        else if (packet instanceof NpcVaultDepositPacket a) reply = vaultDeposit(server, c, ch, st, items, a);
        else if (packet instanceof NpcVaultWithdrawPacket a) reply = vaultWithdraw(server, c, ch, st, items, a);
        else if (packet instanceof TempleActionPacket a) reply = temple(server, c, ch, st, a);
        else if (packet instanceof TravelActionPacket a) reply = npcWindow(server, ch, st, items, a.npcId, "There is no route to " + a.destination + ".");
        else if (packet instanceof ImbuementApplyPacket a) reply = npcWindow(server, ch, st, items, a.npcId, "This item can't be imbued here.");
        else if (packet instanceof ImbuementClearPacket a) reply = npcWindow(server, ch, st, items, a.npcId, "This slot has no imbuement.");
        else if (packet instanceof ForgeFusionPacket a) reply = npcWindow(server, ch, st, items, a.npcId, "The forge can't fuse these items.");
        else if (packet instanceof ForgeConvertPacket a) reply = npcWindow(server, ch, st, items, a.npcId, "Nothing to convert.");
        else if (packet instanceof MarketRequestPacket a) reply = marketData(st, a.action, a.itemId, a.tier);
        else if (packet instanceof MarketCreatePacket a) reply = marketCreate(c, ch, st, items, a);
        else if (packet instanceof MarketCancelPacket a) reply = marketCancel(ch, st, items, a);
        else if (packet instanceof MarketAcceptPacket a) reply = marketAccept(c, ch, st, items, a);
        else return false;

        if (reply != null) c.sendTCP(reply);
        return true;
    }

    // ─────────────── Prey, Bestiary, Charms, Bosstiary ───────────────

    /** Um MobInfo por criatura (mobId) que o stand-in põe no mundo. */
    private static List<MobInfo> kinds(GameServerStandIn server) {
        Map<Integer, MobInfo> out = new LinkedHashMap<>();
        for (MobInfo m : server.mobs) out.putIfAbsent(m.mobId, m);
        return new ArrayList<>(out.values());
    }

    private static PreyDataPacket prey(GameServerStandIn server, CharacterInfo ch, St st, PreyActionPacket a) {
        List<MobInfo> kinds = kinds(server);
        int slot = a.slot >= 0 && a.slot < GameConfig.PREY_SLOTS ? a.slot : 0;
        MobInfo pick = null;
        if (a.action == PreyActionPacket.SELECT && a.value >= 0 && a.value < kinds.size()) pick = kinds.get(a.value);
        if (a.action == PreyActionPacket.SELECT_FROM_ALL) for (MobInfo m : kinds) if (m.mobId == a.value) pick = m;
        if (pick != null) { st.preyMob[slot] = pick.mobId; st.preyOption[slot] = 0; }
        if (a.action == PreyActionPacket.LIST_REROLL) st.preyMob[slot] = 0;
        if (a.action == PreyActionPacket.OPTION) st.preyOption[slot] = a.value;
        PreyDataPacket p = new PreyDataPacket();
        for (int i = 0; i < GameConfig.PREY_SLOTS; i++) {
            PreySlotInfo s = new PreySlotInfo();
            s.slot = i;
            s.state = i < 2 || ch.preyThirdSlot || GameConfig.PREY_FREE_THIRD_SLOT ? PreySlotInfo.SELECTION : PreySlotInfo.LOCKED;
            for (MobInfo m : kinds) {
                if (s.state == PreySlotInfo.SELECTION && s.listIds.size() < GameConfig.PREY_LIST_SIZE) {
                    s.listIds.add(m.mobId); s.listNames.add(m.mobName); s.listLevels.add(m.level); s.listTextures.add(m.textureBase);
                }
                if (s.state != PreySlotInfo.LOCKED && m.mobId == st.preyMob[i]) {
                    // Escolhida: ativa com o bônus do slot (dano, defesa, xp).
                    s.state = PreySlotInfo.ACTIVE;
                    s.mobId = m.mobId; s.mobName = m.mobName; s.mobTexture = m.textureBase; s.mobLevel = m.level;
                    s.bonusType = i; s.bonusValue = 5; s.rarity = 1; s.option = st.preyOption[i];
                    s.timeLeft = GameConfig.PREY_BONUS_TIME_SECONDS;
                }
            }
            p.slots.add(s);
        }
        p.cards = ch.preyCards; p.diamonds = ch.diamonds; p.gold = ch.gold;
        p.unlockPrice = GameConfig.PREY_SLOT_UNLOCK_DIAMONDS;
        p.rerollPrice = (long) GameConfig.PREY_REROLL_PRICE_PER_LEVEL * ch.level;
        p.cardsPackAmount = GameConfig.PREY_CARDS_PACK; p.cardsPackPrice = GameConfig.PREY_CARDS_PACK_DIAMONDS;
        return p;
    }

    /** Entradas das criaturas do stand-in com as mortes que o personagem registra (bestiaryKills). */
    private static BestiaryDataPacket bestiary(GameServerStandIn server, CharacterInfo ch) {
        BestiaryDataPacket p = new BestiaryDataPacket();
        p.charmPoints = ch.charmPoints;
        for (MobInfo m : kinds(server)) {
            int[] stages = GameConfig.bestiaryStages(0, 0, 0);
            BestiaryEntry e = new BestiaryEntry();
            e.mobId = m.mobId; e.name = m.mobName; e.className = m.className; e.combatStyle = m.combatStyle;
            e.level = m.level; e.hp = m.maxHp; e.armor = m.armor; e.texture = m.textureBase; e.speed = m.speed;
            e.kills = ch.bestiaryKills.getOrDefault(m.mobId, 0);
            e.firstUnlock = stages[0]; e.secondUnlock = stages[1]; e.toKill = stages[2]; e.charmPoints = stages[3];
            e.stage = e.kills >= e.toKill ? 3 : e.kills >= e.secondUnlock ? 2 : e.kills >= e.firstUnlock ? 1 : 0;
            e.elements = new HashMap<>();
            e.attacks = new ArrayList<>();
            p.entries.add(e);
            p.totalKills += e.kills;
            if (e.stage == 3) p.completed++;
        }
        return p;
    }

    private static CharmDataPacket charm(GameServerStandIn server, CharacterInfo ch, St st, CharmActionPacket a) {
        CharmData.Charm def = CharmData.get(a.charmId);
        String msg = null;
        if (def != null && a.action == CharmActionPacket.UNLOCK) {
            int tier = st.charmTier[def.id];
            if (tier >= 3) msg = "This charm is at its highest stage.";
            else if (ch.charmPoints < def.cost[tier]) msg = "Not enough charm points.";
            else { ch.charmPoints -= def.cost[tier]; st.charmTier[def.id]++; }
        } else if (def != null && a.action == CharmActionPacket.ASSIGN && st.charmTier[def.id] > 0) st.charmMob[def.id] = a.mobId;
        else if (def != null && a.action == CharmActionPacket.REMOVE) st.charmMob[def.id] = 0;
        CharmDataPacket p = new CharmDataPacket();
        p.message = msg;
        for (int i = 0; i < CharmData.COUNT; i++) {
            p.tiers.add(st.charmTier[i]);
            p.creatures.add(st.charmMob[i]);
            if (st.charmMob[i] != 0) p.slotsUsed++;
        }
        // Criaturas completas no bestiário podem receber charms.
        for (BestiaryEntry e : bestiary(server, ch).entries)
            if (e.stage == 3) { p.majorEligible.add(e.mobId); p.minorEligible.add(e.mobId); }
        p.charmPoints = p.maxCharmPoints = ch.charmPoints;
        p.slotsMax = ch.vip ? CharmData.SLOTS_VIP : CharmData.SLOTS_FREE;
        p.resetCost = CharmData.resetCost(ch.level, false);
        p.removeCost = CharmData.removeCost(ch.level, false);
        p.diamonds = ch.diamonds; p.gold = ch.gold; p.bank = st.bank;
        return p;
    }

    private static BosstiaryDataPacket bosstiary(CharacterInfo ch, St st) {
        BosstiaryDataPacket p = new BosstiaryDataPacket();
        p.bank = st.bank; p.gold = ch.gold;
        p.lootBonus = BosstiaryData.lootBonus(0);
        p.nextBonusPoints = BosstiaryData.pointsForBonus(p.lootBonus + 1);
        p.removeCost = BosstiaryData.removeCost(1);
        for (int i = 0; i < BosstiaryData.SLOTS; i++) {
            p.slotBoss[i] = st.bossSlot[i];
            p.slotUnlocked[i] = i == 0 || p.bossPoints >= BosstiaryData.SLOT2_POINTS;
            p.slotBonus[i] = BosstiaryData.slotBonus(0, 0);
        }
        return p;
    }

    // ─────────────── Recompensa diária ───────────────

    private static DailyRewardDataPacket daily(Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items,
                                               DailyRewardActionPacket a) {
        long now = System.currentTimeMillis();
        int[] today = GameConfig.DAILY_REWARDS[st.streak % 7];
        int amount = ch.vip ? today[2] : today[1];
        String msg = null;
        if (a.action == DailyRewardActionPacket.CLAIM && now >= st.nextClaim) {
            int picked = 0;
            for (int n : a.counts) picked += n;
            boolean choose = today[0] == DailyRewardDay.ITEMS || today[0] == DailyRewardDay.TRAINING;
            if (choose && picked != amount) msg = "Choose " + amount + " items.";
            else {
                if (choose) for (int i = 0; i < a.itemIds.size() && i < a.counts.size(); i++)
                    give(ch, items.get(a.itemIds.get(i)), a.counts.get(i), 0);
                if (today[0] == DailyRewardDay.PREY_CARDS) ch.preyCards += amount;
                if (today[0] == DailyRewardDay.XP_BOOST) ch.xpBoostSeconds += amount * 60;
                st.rewardHistory.add(0, "Day " + (st.streak % 7 + 1));
                st.streak++;
                st.nextClaim = now + 24L * 3600 * 1000;
                msg = "Reward collected.";
                inventory(c, ch);
            }
        }
        DailyRewardDataPacket p = new DailyRewardDataPacket();
        for (int d = 0; d < GameConfig.DAILY_REWARDS.length; d++) {
            int[] r = GameConfig.DAILY_REWARDS[d];
            DailyRewardDay day = new DailyRewardDay();
            day.type = r[0]; day.freeAmount = r[1]; day.premiumAmount = r[2];
            day.amount = ch.vip ? r[2] : r[1];
            day.bonus = GameConfig.DAILY_STREAK_BONUS[d + 1];
            p.days.add(day);
        }
        int[] next = GameConfig.DAILY_REWARDS[st.streak % 7];
        // Escolhas: poções e runas para ITEMS, armas de exercício para TRAINING.
        for (ItemTemplate t : items.values()) {
            boolean fits = next[0] == DailyRewardDay.ITEMS ? "POTION".equalsIgnoreCase(t.type) || "RUNE".equalsIgnoreCase(t.type)
                    : next[0] == DailyRewardDay.TRAINING && "EXERCISE".equalsIgnoreCase(t.type);
            if (!fits) continue;
            DailyRewardChoice ch0 = new DailyRewardChoice();
            ch0.itemId = t.id; ch0.name = t.name; ch0.icon = t.icon;
            p.choices.add(ch0);
        }
        p.history.addAll(st.rewardHistory);
        p.dayStreak = st.streak % 7;
        p.streakLevel = Math.min(7, st.streak + 1);
        p.canCollect = now >= st.nextClaim;
        p.secondsToNext = (int) Math.max(0, (st.nextClaim - now) / 1000);
        p.xpBoostSeconds = ch.xpBoostSeconds;
        p.premium = ch.vip;
        p.inRestingArea = true;
        p.message = msg;
        return p;
    }

    // ─────────────── Helper, controles ───────────────

    private static HelperConfigPacket helper(St st, String msg) {
        if (st.helper == null) st.helper = HelperConfig.defaults();
        HelperConfigPacket p = new HelperConfigPacket();
        p.config = st.helper;
        p.message = msg;
        return p;
    }

    private static HelperStatsPacket helperStats(St st) {
        HelperStatsPacket p = new HelperStatsPacket();
        p.sinceMs = st.since;
        return p;
    }

    private static ControlsStatePacket controls(St st, int platform, String msg) {
        int i = platform == 1 ? 1 : 0;
        if (st.controls[i] == null) st.controls[i] = ControlsConfig.defaults();
        ControlsStatePacket p = new ControlsStatePacket();
        p.config = st.controls[i];
        p.presetNames = st.presetNames.toArray(new String[0]);
        p.message = msg;
        return p;
    }

    private static ControlsStatePacket controlsSave(St st, ControlsSavePacket a) {
        int i = a.platform == 1 ? 1 : 0;
        boolean known = a.preset >= 0 && a.preset < st.presets.size();
        String msg = null;
        if (a.action == 0 && a.config != null) st.controls[i] = a.config;
        else if (a.action == 1 && a.config != null) {
            st.presetNames.add(a.name != null && !a.name.isBlank() ? a.name.trim() : "Preset " + (st.presets.size() + 1));
            st.presets.add(a.config);
            msg = "Preset saved.";
        } else if (a.action == 2 && known) st.controls[i] = st.presets.get(a.preset);
        else if (a.action == 3 && known) { st.presets.remove(a.preset); st.presetNames.remove(a.preset); msg = "Preset deleted."; }
        return controls(st, a.platform, msg);
    }

    // ─────────────── Conquistas, badge e caixa de entrada ───────────────

    /** O único badge do stand-in: entrar no mundo pela primeira vez. */
    private static BadgeEntry badge(St st) {
        BadgeEntry b = new BadgeEntry();
        b.id = 1; b.name = "First Steps"; b.description = "Entered the world for the first time.";
        b.howTo = "Enter the world."; b.unlocked = st.badgeAt > 0; b.unlockedAt = st.badgeAt;
        return b;
    }

    // ─────────────── Gemas, outfits ───────────────

    private static GemDataPacket gems(CharacterInfo ch, St st) {
        GemDataPacket p = new GemDataPacket();
        for (int q = GemData.LESSER; q <= GemData.GREATER; q++) {
            int n = 0;
            for (int g = 1; g <= 5; g++) n += count(ch, GemData.gemItem(g, q));
            p.gemItems.add(n);
        }
        p.lesserFragments = count(ch, GemData.LESSER_FRAGMENT);
        p.greaterFragments = count(ch, GemData.GREATER_FRAGMENT);
        p.gold = ch.gold; p.bank = st.bank;
        return p;
    }

    private static int count(CharacterInfo ch, int templateId) {
        int n = 0;
        for (ItemInfo it : ch.inventory) if (it.templateId == templateId) n += Math.max(1, it.count);
        return n;
    }

    private static void outfitColors(CharacterInfo ch, ChangeOutfitColorsPacket a) {
        String[] c = {a.color1, a.color2, a.color3, a.color4};
        String k = a.className == null ? "" : a.className.toUpperCase();
        if (k.startsWith("KINA")) { ch.outfitKina1 = c[0]; ch.outfitKina2 = c[1]; ch.outfitKina3 = c[2]; ch.outfitKina4 = c[3]; }
        else if (k.startsWith("MAGE")) { ch.outfitMage1 = c[0]; ch.outfitMage2 = c[1]; ch.outfitMage3 = c[2]; ch.outfitMage4 = c[3]; }
        else if (k.startsWith("PALLY")) { ch.outfitPally1 = c[0]; ch.outfitPally2 = c[1]; ch.outfitPally3 = c[2]; ch.outfitPally4 = c[3]; }
        if (a.className != null && a.className.equalsIgnoreCase(ch.className)) {
            ch.outfitColor1 = c[0]; ch.outfitColor2 = c[1]; ch.outfitColor3 = c[2]; ch.outfitColor4 = c[3];
        }
    }

    private static void outfitPart(CharacterInfo ch, ChangeOutfitPartPacket a) {
        for (OutfitPartInfo part : ch.ownedOutfits) {
            if (part.id != a.outfitPartId) continue;
            // Uma peça por tipo: equipar tira as outras do mesmo partType.
            ch.equippedOutfits.removeIf(o -> o.id == part.id || a.equip && part.partType != null && part.partType.equals(o.partType));
            for (OutfitPartInfo o : ch.ownedOutfits)
                if (a.equip && part.partType != null && part.partType.equals(o.partType)) o.equipped = false;
            part.equipped = a.equip;
            if (a.equip) ch.equippedOutfits.add(part);
            return;
        }
    }

    // ─────────────── Guilda ───────────────

    private static GuildStatePacket guild(GameServerStandIn server, Connection c, CharacterInfo ch, St st, GuildActionPacket a) {
        GuildStatePacket g = GUILDS.get(st.guildId);
        GuildMemberInfo me = null;
        if (g != null) for (GuildMemberInfo m : g.members) if (m.name.equals(st.name)) me = m;
        long now = System.currentTimeMillis();
        switch (a.action) {
            case GuildActionPacket.CREATE:
                if (g == null && a.text != null && !a.text.isBlank()) {
                    g = new GuildStatePacket();
                    g.guildId = (int) nextId++; g.name = a.text.trim(); g.tag = a.target; g.color = a.color; g.symbol = a.symbol;
                    g.level = 1; g.maxMembers = 40;
                    me = member(ch, 0);
                    g.members.add(me);
                    GUILDS.put(g.guildId, g);
                    st.guildId = g.guildId;
                }
                break;
            case GuildActionPacket.INVITE: {
                Connection o = online(server, c, a.target);
                if (g != null && me != null && me.rank <= 1 && o != null) {
                    St other = st(charOf(server, o).name);
                    if (other.guildId == 0 && !other.guildInvites.contains(g.guildId)) other.guildInvites.add(g.guildId);
                    o.sendTCP(guildView(other));
                }
                break;
            }
            case GuildActionPacket.ACCEPT:
            case GuildActionPacket.DECLINE: {
                int id = (int) a.value;
                st.guildInvites.remove(Integer.valueOf(id));
                GuildStatePacket inv = GUILDS.get(id);
                if (a.action == GuildActionPacket.ACCEPT && g == null && inv != null) {
                    inv.members.add(member(ch, 2));
                    st.guildId = id;
                    st.guildInvites.clear();
                }
                break;
            }
            case GuildActionPacket.LEAVE:
            case GuildActionPacket.DISBAND:
                if (g != null && me != null) {
                    if (a.action == GuildActionPacket.DISBAND && me.rank == 0) {
                        for (GuildMemberInfo m : g.members) st(m.name).guildId = 0;
                        GUILDS.remove(g.guildId);
                    } else {
                        g.members.remove(me);
                        if (g.members.isEmpty()) GUILDS.remove(g.guildId);
                    }
                    st.guildId = 0;
                }
                break;
            case GuildActionPacket.KICK:
            case GuildActionPacket.PROMOTE:
            case GuildActionPacket.DEMOTE:
                if (g != null && me != null && me.rank <= 1) for (GuildMemberInfo m : new ArrayList<>(g.members)) {
                    if (!m.name.equalsIgnoreCase(a.target) || m.rank <= me.rank) continue;
                    if (a.action == GuildActionPacket.KICK) { g.members.remove(m); st(m.name).guildId = 0; }
                    else m.rank = Math.max(1, Math.min(2, m.rank + (a.action == GuildActionPacket.PROMOTE ? -1 : 1)));
                }
                break;
            case GuildActionPacket.SET_MOTD:
                if (g != null && me != null && me.rank <= 1) { g.motd = a.text; g.motdExpiresAt = now + a.value * 3_600_000L; }
                break;
            case GuildActionPacket.SET_TAG:
                if (g != null && me != null && me.rank == 0) g.tag = a.text;
                break;
            case GuildActionPacket.DEPOSIT:
            case GuildActionPacket.WITHDRAW: {
                long amount = a.action == GuildActionPacket.DEPOSIT ? Math.min(a.value, ch.gold)
                        : me != null && me.rank == 0 && g != null ? -Math.min(a.value, g.bank) : 0;
                if (g != null && amount != 0) {
                    ch.gold -= amount;
                    g.bank += amount;
                    GuildBankEntry e = new GuildBankEntry();
                    e.who = st.name; e.kind = amount > 0 ? "DEPOSIT" : "WITHDRAW"; e.amount = Math.abs(amount); e.at = now;
                    g.bankLog.add(0, e);
                    inventory(c, ch);
                }
                break;
            }
            default:
                break;
        }
        return guildView(st);
    }

    private static GuildMemberInfo member(CharacterInfo ch, int rank) {
        GuildMemberInfo m = new GuildMemberInfo();
        m.name = ch.name; m.level = ch.level; m.vocationId = ch.vocationId; m.rank = rank; m.online = true;
        return m;
    }

    /** O estado da guilda como este personagem o vê (sem guilda: guildId 0 e os convites). */
    private static GuildStatePacket guildView(St st) {
        GuildStatePacket g = GUILDS.get(st.guildId);
        GuildStatePacket p = new GuildStatePacket();
        if (g != null) {
            p.guildId = g.guildId; p.name = g.name; p.tag = g.tag; p.color = g.color; p.symbol = g.symbol;
            p.level = g.level; p.maxMembers = g.maxMembers; p.motd = g.motd; p.motdExpiresAt = g.motdExpiresAt;
            p.bank = g.bank; p.members.addAll(g.members); p.bankLog.addAll(g.bankLog);
            for (GuildMemberInfo m : g.members) if (m.name.equals(st.name)) p.myRank = m.rank;
            p.withdrawLeft = p.myRank == 0 ? g.bank : 0;
        }
        p.createMinLevel = 1;
        for (int id : st.guildInvites) {
            GuildStatePacket inv = GUILDS.get(id);
            if (inv == null) continue;
            GuildInviteInfo i = new GuildInviteInfo();
            i.guildId = id; i.name = inv.name; i.color = inv.color; i.symbol = inv.symbol;
            i.by = inv.members.isEmpty() ? null : inv.members.get(0).name;
            p.invites.add(i);
        }
        return p;
    }

    // ─────────────── Grupo ───────────────

    private static void party(GameServerStandIn server, Connection c, St st, PartyActionPacket a) {
        St leader = st.partyLeader;
        St target = a.target == null ? null : STATES.get(charName(server, c, a.target));
        List<St> touched = new ArrayList<>();
        touched.add(st);
        switch (a.action) {
            case PartyActionPacket.INVITE:
                if (target != null && target != st && target.partyLeader == null && (leader == null || leader == st)) {
                    if (leader == null) st.partyLeader = st;
                    if (!st.partyInvited.contains(target.name)) st.partyInvited.add(target.name);
                    touched.add(target);
                }
                break;
            case PartyActionPacket.JOIN:
                if (target != null && leader == null && target.partyLeader == target && target.partyInvited.remove(st.name)) {
                    st.partyLeader = target;
                    touched.addAll(members(target));
                }
                break;
            case PartyActionPacket.REVOKE:
                if (target != null && leader == st && st.partyInvited.remove(target.name)) touched.add(target);
                break;
            case PartyActionPacket.PASS_LEADER:
                if (target != null && leader == st && target.partyLeader == st) {
                    for (St m : members(st)) m.partyLeader = target;
                    target.partyInvited.addAll(st.partyInvited);
                    st.partyInvited.clear();
                    target.partyShared = st.partyShared;
                    touched.addAll(members(target));
                }
                break;
            case PartyActionPacket.LEAVE:
                if (leader != null) {
                    List<St> rest = members(leader);
                    rest.remove(st);
                    st.partyLeader = null;
                    if (leader == st && !rest.isEmpty()) {
                        for (St m : rest) m.partyLeader = rest.get(0);
                        rest.get(0).partyInvited.addAll(st.partyInvited);
                    }
                    st.partyInvited.clear();
                    // Quem fica sozinho sai do grupo também.
                    if (rest.size() == 1 && rest.get(0).partyInvited.isEmpty()) rest.get(0).partyLeader = null;
                    touched.addAll(rest);
                }
                break;
            case PartyActionPacket.SHARED_EXP:
                if (leader == st) st.partyShared = a.flag;
                if (leader != null) touched.addAll(members(leader));
                break;
            default:
                break;
        }
        for (St s : touched) {
            Connection o = s == st ? c : online(server, c, s.name);
            if (o != null) o.sendTCP(partyView(server, c, s));
        }
    }

    private static String charName(GameServerStandIn server, Connection c, String name) {
        CharacterInfo o = charOf(server, online(server, c, name));
        return o != null ? o.name : name;
    }

    private static List<St> members(St leader) {
        List<St> out = new ArrayList<>();
        for (St s : STATES.values()) if (s.partyLeader == leader) out.add(s);
        return out;
    }

    private static PartyStatePacket partyView(GameServerStandIn server, Connection c, St st) {
        PartyStatePacket p = new PartyStatePacket();
        for (St s : STATES.values()) if (s.partyLeader != null && s.partyLeader.partyInvited.contains(st.name)) p.invitesToMe.add(s.partyLeader.name);
        if (st.partyLeader == null) return p;
        St leader = st.partyLeader;
        p.leader = leader.name;
        p.sharedEnabled = p.sharedActive = leader.partyShared;
        p.invited.addAll(leader.partyInvited);
        for (St s : members(leader)) {
            CharacterInfo ch = charOf(server, online(server, c, s.name));
            PartyMemberInfo m = new PartyMemberInfo();
            m.name = s.name; m.leader = s == leader; m.sharedOk = leader.partyShared;
            if (ch != null) {
                m.vocationId = ch.vocationId; m.level = ch.level; m.z = ch.z; m.x = (int) ch.x; m.y = (int) ch.y;
                m.hpPercent = ch.maxHp > 0 ? ch.hp * 100 / ch.maxHp : 0;
                m.mpPercent = ch.maxMp > 0 ? ch.mp * 100 / ch.maxMp : 0;
            }
            p.members.add(m);
        }
        return p;
    }

    // ─────────────── Amigos ───────────────

    /** Pedido de amizade pendente de from para to (ids de St). */
    private static final class FriendReq {
        final long id = nextId++, at = System.currentTimeMillis();
        final int from, to;
        FriendReq(int from, int to) { this.from = from; this.to = to; }
    }

    private static FriendListPacket friends(GameServerStandIn server, Connection c, St st, FriendActionPacket a) {
        switch (a.action) {
            case FriendActionPacket.ADD: {
                St other = STATES.get(charName(server, c, a.name == null ? "" : a.name.trim()));
                boolean pending = false;
                for (FriendReq r : FRIEND_REQUESTS) pending |= other != null && (r.from == st.id && r.to == other.id || r.from == other.id && r.to == st.id);
                if (other != null && other != st && !st.friends.contains(other.id) && !pending && other.from != 2) {
                    FRIEND_REQUESTS.add(new FriendReq(st.id, other.id));
                    notifyFriends(server, c, other);
                }
                break;
            }
            case FriendActionPacket.ACCEPT:
            case FriendActionPacket.REFUSE:
            case FriendActionPacket.CANCEL:
                for (FriendReq r : new ArrayList<>(FRIEND_REQUESTS)) {
                    boolean mine = a.action == FriendActionPacket.CANCEL ? r.from == st.id : r.to == st.id;
                    if (r.id != a.refId || !mine) continue;
                    FRIEND_REQUESTS.remove(r);
                    St other = byId(r.from == st.id ? r.to : r.from);
                    if (other == null) continue;
                    if (a.action == FriendActionPacket.ACCEPT) { st.friends.add(other.id); other.friends.add(st.id); }
                    notifyFriends(server, c, other);
                }
                break;
            case FriendActionPacket.REMOVE: {
                St other = byId(a.playerId);
                st.friends.remove(Integer.valueOf(a.playerId));
                if (other != null) { other.friends.remove(Integer.valueOf(st.id)); notifyFriends(server, c, other); }
                break;
            }
            case FriendActionPacket.PRIVACY:
                st.hide = a.hide; st.from = a.from;
                break;
            case FriendActionPacket.HISTORY: {
                FriendHistoryPacket h = new FriendHistoryPacket();
                h.friendId = a.playerId;
                St other = byId(a.playerId);
                h.friendName = other != null ? other.name : null;
                for (FriendMessagePacket m : FRIEND_MESSAGES)
                    if (m.fromId == st.id && m.toId == a.playerId || m.toId == st.id && m.fromId == a.playerId) h.messages.add(m);
                c.sendTCP(h);
                return null;
            }
            case FriendActionPacket.READ:
                for (FriendMessagePacket m : FRIEND_MESSAGES) if (m.toId == st.id && m.fromId == a.playerId) m.read = true;
                break;
            default:
                break;
        }
        return friendList(server, c, st);
    }

    private static void notifyFriends(GameServerStandIn server, Connection c, St other) {
        Connection o = online(server, c, other.name);
        if (o != null) o.sendTCP(friendList(server, c, other));
    }

    private static FriendListPacket friendList(GameServerStandIn server, Connection c, St st) {
        FriendListPacket p = new FriendListPacket();
        p.max = 100; p.hide = st.hide; p.from = st.from;
        for (int id : st.friends) {
            St f = byId(id);
            if (f == null) continue;
            CharacterInfo ch = charOf(server, online(server, c, f.name));
            FriendEntry e = new FriendEntry();
            e.id = f.id; e.name = f.name; e.online = ch != null && !f.hide;
            if (ch != null) { e.level = ch.level; e.vocationId = ch.vocationId; e.world = ch.worldName; }
            for (FriendMessagePacket m : FRIEND_MESSAGES) if (m.toId == st.id && m.fromId == f.id && !m.read) e.unread++;
            p.friends.add(e);
        }
        for (FriendReq r : FRIEND_REQUESTS) {
            if (r.to != st.id && r.from != st.id) continue;
            St other = byId(r.to == st.id ? r.from : r.to);
            CharacterInfo ch = other == null ? null : charOf(server, online(server, c, other.name));
            FriendRequestEntry e = new FriendRequestEntry();
            e.id = r.id; e.playerId = other != null ? other.id : 0; e.name = other != null ? other.name : "?"; e.createdAt = r.at;
            if (ch != null) { e.level = ch.level; e.vocationId = ch.vocationId; e.world = ch.worldName; }
            (r.to == st.id ? p.incoming : p.outgoing).add(e);
        }
        return p;
    }

    private static void friendMessage(GameServerStandIn server, Connection c, St st, FriendMessagePacket a) {
        St to = byId(a.toId);
        if (to == null || !st.friends.contains(to.id) || a.body == null || a.body.isBlank()) return;
        FriendMessagePacket m = new FriendMessagePacket();
        m.id = nextId++; m.fromId = st.id; m.fromName = st.name; m.toId = to.id; m.toName = to.name;
        m.body = a.body.length() > GameConfig.PRIVATE_MESSAGE_MAX ? a.body.substring(0, GameConfig.PRIVATE_MESSAGE_MAX) : a.body;
        m.at = System.currentTimeMillis();
        FRIEND_MESSAGES.add(m);
        c.sendTCP(m);
        Connection o = online(server, c, to.name);
        if (o != null) o.sendTCP(m);
    }

    // ─────────────── Troca entre jogadores ───────────────

    private static final class Trade {
        final Connection[] side = new Connection[2];
        final List<List<Integer>> items = List.of(new ArrayList<>(), new ArrayList<>());
        final long[] gold = new long[2];
        final boolean[] ok = new boolean[2];
        int version;
    }

    private static final Map<Connection, Trade> TRADES = new HashMap<>();
    /** Convidado → quem convidou. */
    private static final Map<Connection, Connection> INVITES = new HashMap<>();
    private static final int INVITE_MS = 30_000;

    private static void trade(GameServerStandIn server, Connection c, CharacterInfo ch, TradePackets.TradeAction a) {
        Trade t = TRADES.get(c);
        switch (a.action) {
            case TradePackets.TradeAction.REQUEST: {
                Connection o = online(server, c, a.target);
                TradePackets.TradeRequestStatus s = new TradePackets.TradeRequestStatus();
                s.to = a.target;
                if (o == null || o == c || TRADES.containsKey(o) || t != null) {
                    s.message = o == null ? a.target + " is not online." : "A trade is not possible now.";
                } else {
                    INVITES.put(o, c);
                    TradePackets.TradeRequest r = new TradePackets.TradeRequest();
                    r.from = ch.name; r.fromLevel = ch.level; r.expiresInMs = INVITE_MS;
                    o.sendTCP(r);
                    s.waiting = true; s.expiresInMs = INVITE_MS;
                }
                c.sendTCP(s);
                return;
            }
            case TradePackets.TradeAction.ANSWER: {
                Connection from = INVITES.remove(c);
                if (from == null || charOf(server, from) == null) return;
                if (!a.yes || TRADES.containsKey(from) || t != null) {
                    TradePackets.TradeRequestStatus s = new TradePackets.TradeRequestStatus();
                    s.to = ch.name; s.message = ch.name + " declined the trade.";
                    from.sendTCP(s);
                    return;
                }
                t = new Trade();
                t.side[0] = from; t.side[1] = c;
                TRADES.put(from, t);
                TRADES.put(c, t);
                break;
            }
            default: {
                if (t == null) return;
                if (charOf(server, t.side[0]) == null || charOf(server, t.side[1]) == null) {
                    closeTrade(t, TradePackets.TradeClosed.FAILED, "The trade partner left.");
                    return;
                }
                int me = t.side[0] == c ? 0 : 1;
                if (a.action == TradePackets.TradeAction.CANCEL) { closeTrade(t, TradePackets.TradeClosed.CANCELLED, ch.name + " cancelled the trade."); return; }
                if (a.action == TradePackets.TradeAction.ACCEPT) {
                    t.ok[me] = true;
                    if (t.ok[0] && t.ok[1]) { finishTrade(server, t); return; }
                } else {
                    List<Integer> mine = t.items.get(me);
                    if (a.action == TradePackets.TradeAction.OFFER_ITEM && find(ch, a.itemId) != null && !mine.contains(a.itemId)) mine.add(a.itemId);
                    if (a.action == TradePackets.TradeAction.REMOVE_ITEM) mine.remove(Integer.valueOf(a.itemId));
                    if (a.action == TradePackets.TradeAction.SET_GOLD) t.gold[me] = Math.max(0, Math.min(a.gold, ch.gold));
                    t.ok[0] = t.ok[1] = false;
                    t.version++;
                }
            }
        }
        for (int i = 0; i < 2; i++) t.side[i].sendTCP(tradeView(server, t, i));
    }

    private static TradePackets.TradeState tradeView(GameServerStandIn server, Trade t, int me) {
        CharacterInfo mine = charOf(server, t.side[me]), theirs = charOf(server, t.side[1 - me]);
        TradePackets.TradeState s = new TradePackets.TradeState();
        s.version = t.version;
        s.myAccepted = t.ok[me]; s.theirAccepted = t.ok[1 - me];
        s.myGold = t.gold[me]; s.theirGold = t.gold[1 - me];
        s.partner = theirs.name; s.partnerLevel = theirs.level;
        s.goldAvailable = mine.gold;
        for (int id : t.items.get(me)) s.mine.add(tradeItem(find(mine, id)));
        for (int id : t.items.get(1 - me)) s.theirs.add(tradeItem(find(theirs, id)));
        s.mine.removeIf(x -> x == null);
        s.theirs.removeIf(x -> x == null);
        return s;
    }

    private static TradePackets.TradeItem tradeItem(ItemInfo it) {
        if (it == null) return null;
        TradePackets.TradeItem t = new TradePackets.TradeItem();
        t.id = it.id; t.templateId = it.templateId; t.name = it.name; t.tier = it.tier; t.count = Math.max(1, it.count);
        t.imbuements = it.imbuements;
        return t;
    }

    private static void finishTrade(GameServerStandIn server, Trade t) {
        CharacterInfo[] ch = {charOf(server, t.side[0]), charOf(server, t.side[1])};
        if (ch[0] == null || ch[1] == null || ch[0].gold < t.gold[0] || ch[1].gold < t.gold[1]) {
            closeTrade(t, TradePackets.TradeClosed.FAILED, "The trade failed.");
            return;
        }
        List<List<ItemInfo>> moving = List.of(new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < 2; i++) for (int id : t.items.get(i)) {
            ItemInfo it = find(ch[i], id);
            if (it != null) { ch[i].inventory.remove(it); moving.get(i).add(it); }
        }
        for (int i = 0; i < 2; i++) {
            for (ItemInfo it : moving.get(1 - i)) {
                it.slot = freeSlot(ch[i]);
                ch[i].inventory.add(it);
            }
            ch[i].gold += t.gold[1 - i] - t.gold[i];
        }
        closeTrade(t, TradePackets.TradeClosed.DONE, "Trade completed.");
        for (int i = 0; i < 2; i++) inventory(t.side[i], ch[i]);
    }

    private static void closeTrade(Trade t, byte reason, String msg) {
        TradePackets.TradeClosed p = new TradePackets.TradeClosed();
        p.reason = reason; p.message = msg;
        for (Connection s : t.side) { TRADES.remove(s); s.sendTCP(p); }
    }

    // ─────────────── Inventário e cofre ───────────────

    private static ItemInfo find(CharacterInfo ch, int instanceId) {
        for (ItemInfo it : ch.inventory) if (it.id == instanceId) return it;
        return null;
    }

    /** Ids das instâncias criadas aqui: numa faixa própria, longe do contador do GameServerStandIn. */
    private static int nextItemId = 1_000_000;

    private static int freeSlot(CharacterInfo ch) {
        for (int s = 0; ; s++) {
            boolean used = false;
            for (ItemInfo it : ch.inventory) used |= it.slot == s;
            if (!used) return s;
        }
    }

    /** Itens sem slot de equipamento e sem cargas empilham. */
    private static boolean stacks(ItemTemplate t) {
        return t != null && (t.slot == null || t.slot == SlotType.NONE) && t.charges <= 0;
    }

    /** Põe count unidades do template no inventário (empilhando quando o item empilha). */
    private static void give(CharacterInfo ch, ItemTemplate t, int count, int tier) {
        if (t == null || count <= 0) return;
        if (stacks(t)) {
            for (ItemInfo it : ch.inventory)
                if (it.templateId == t.id && it.tier == tier && !GameConfig.inQuiver(it.slot)) { it.count += count; return; }
            ItemInfo it = new ItemInfo(nextItemId++, t.id, t.name, count, freeSlot(ch));
            it.tier = tier;
            ch.inventory.add(it);
            return;
        }
        for (int i = 0; i < count; i++) {
            ItemInfo it = new ItemInfo(nextItemId++, t.id, t.name, 1, freeSlot(ch));
            it.tier = tier;
            ch.inventory.add(it);
        }
    }

    /** Tira até amount unidades da instância; devolve quantas saíram. */
    private static int take(CharacterInfo ch, ItemInfo it, int amount) {
        int n = Math.max(0, Math.min(amount, Math.max(1, it.count)));
        if (n >= Math.max(1, it.count)) ch.inventory.remove(it);
        else it.count -= n;
        return n;
    }

    private static void vaultAdd(St st, ItemTemplate t, int templateId, int count, int tier) {
        if (count <= 0) return;
        for (NpcVaultItemInfo v : st.vault)
            if (v.templateId == templateId && v.tier == tier && stacks(t)) { v.count += count; return; }
        int id = 0;
        for (NpcVaultItemInfo v : st.vault) id = Math.max(id, v.id);
        for (int i = 0; i < (stacks(t) ? 1 : count); i++) {
            NpcVaultItemInfo v = new NpcVaultItemInfo(id + 1 + i, templateId, stacks(t) ? count : 1, st.vault.size());
            v.tier = tier;
            st.vault.add(v);
        }
    }

    /** Tira amount unidades do template/tier do cofre; false (sem mudar nada) se não houver tantas. */
    private static boolean vaultTake(St st, int templateId, int tier, int amount) {
        int have = 0;
        for (NpcVaultItemInfo v : st.vault) if (v.templateId == templateId && v.tier == tier) have += v.count;
        if (amount <= 0 || have < amount) return false;
        for (NpcVaultItemInfo v : new ArrayList<>(st.vault)) {
            if (amount == 0 || v.templateId != templateId || v.tier != tier) continue;
            int n = Math.min(amount, v.count);
            v.count -= n;
            amount -= n;
            if (v.count == 0) st.vault.remove(v);
        }
        return true;
    }

    /** Paga do banco e depois do ouro; false se não der. */
    private static boolean pay(CharacterInfo ch, St st, long cost) {
        if (cost < 0 || st.bank + ch.gold < cost) return false;
        long fromBank = Math.min(st.bank, cost);
        st.bank -= fromBank;
        ch.gold -= cost - fromBank;
        return true;
    }

    // ─────────────── Janelas de NPC ───────────────

    private static Object npcWindow(GameServerStandIn server, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, int npcId, String msg) {
        NpcInfo npc = server.npcById(npcId);
        if (npc == null) return null;
        switch (npc.type) {
            case "TEMPLE": return temple(ch, st, npc, msg);
            case "TRAVEL": {
                TravelDataPacket p = new TravelDataPacket();
                p.npcId = npc.id; p.npcName = npc.name; p.gold = ch.gold; p.bank = st.bank; p.message = msg;
                return p;
            }
            case "IMBUEMENT": {
                ImbuementWindowPacket p = new ImbuementWindowPacket();
                p.npcId = npc.id; p.gold = ch.gold; p.bank = st.bank;
                p.success = msg == null; p.message = msg;
                p.defsJson = "{\"imbuements\":[]}";
                return p;
            }
            case "FORGE": {
                ForgeWindowPacket p = new ForgeWindowPacket();
                p.success = msg == null; p.message = msg;
                p.npcId = npc.id; p.gold = ch.gold; p.bank = st.bank;
                p.dust = ch.forgeDust; p.slivers = ch.forgeSlivers; p.cores = ch.exaltedCores;
                p.dustLevel = p.maxDust = ch.forgeDustLevel;
                for (ItemInfo it : ch.inventory) {
                    ItemTemplate t = items.get(it.templateId);
                    if (t == null || t.classification <= 0) continue;
                    ForgeItem f = new ForgeItem();
                    f.instanceId = it.id; f.templateId = t.id; f.name = t.name; f.tier = it.tier;
                    f.maxTier = t.classification; f.classification = t.classification;
                    f.imbued = it.imbuements != null && !it.imbuements.isEmpty();
                    p.items.add(f);
                }
                return p;
            }
            case "MARKET": return marketWindow(ch, st, npc.id, msg, true);
            default: {
                NpcShopDataPacket p = new NpcShopDataPacket();
                p.npc = npc;
                p.dialogue = msg != null ? msg : "Welcome, " + ch.name + ".";
                p.bankBalance = st.bank;
                p.vaultItems.addAll(st.vault);
                int order = 0;
                for (ItemTemplate t : items.values()) {
                    if (t.price <= 0 || !sells(npc.type, t)) continue;
                    p.items.add(shopItem(t.id, "BUY", t.price, order++));
                    p.items.add(shopItem(t.id, "SELL", Math.max(1, t.price / 2), order++));
                }
                return p;
            }
        }
    }

    /** O que cada loja vende: consumíveis em SUPPLIES, equipamento em GEAR. */
    private static boolean sells(String type, ItemTemplate t) {
        String k = t.type == null ? "" : t.type.toUpperCase();
        if ("SUPPLIES".equals(type)) return k.equals("POTION") || k.equals("FOOD") || k.equals("AMMUNITION") || k.equals("RUNE");
        return "GEAR".equals(type) && t.slot != null && t.slot != SlotType.NONE;
    }

    private static NpcShopItemInfo shopItem(int templateId, String action, int price, int order) {
        NpcShopItemInfo i = new NpcShopItemInfo();
        i.itemTemplateId = templateId; i.actionType = action; i.price = price; i.slotOrder = order;
        return i;
    }

    private static NpcShopItemInfo shopRow(GameServerStandIn server, Map<Integer, ItemTemplate> items, int npcId, int templateId, String action) {
        NpcInfo npc = server.npcById(npcId);
        ItemTemplate t = items.get(templateId);
        if (npc == null || t == null || t.price <= 0 || !sells(npc.type, t)) return null;
        return shopItem(templateId, action, "BUY".equals(action) ? t.price : Math.max(1, t.price / 2), 0);
    }

    /** Resposta de uma ação de NPC: o texto, o inventário novo e a janela atualizada. */
    private static Object after(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, int npcId,
                                String action, boolean ok, String msg) {
        NpcActionResponsePacket r = new NpcActionResponsePacket();
        r.success = ok; r.message = msg; r.actionType = action;
        c.sendTCP(r);
        if (ok) inventory(c, ch);
        return npcWindow(server, ch, st, items, npcId, msg);
    }

    private static Object buy(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, NpcBuyPacket a) {
        NpcShopItemInfo row = shopRow(server, items, a.npcId, a.templateId, "BUY");
        long cost = row == null ? -1 : (long) row.price * Math.max(1, a.amount);
        boolean ok = row != null && ch.gold >= cost;
        if (ok) { ch.gold -= cost; give(ch, items.get(a.templateId), Math.max(1, a.amount), 0); }
        return after(server, c, ch, st, items, a.npcId, "BUY", ok, ok ? "Bought " + Math.max(1, a.amount) + "x " + items.get(a.templateId).name + "."
                : row == null ? "I don't sell that." : "You don't have enough gold.");
    }

    private static Object sell(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, NpcSellPacket a) {
        ItemInfo it = find(ch, a.playerItemInstanceId);
        NpcShopItemInfo row = it == null ? null : shopRow(server, items, a.npcId, it.templateId, "SELL");
        boolean ok = row != null;
        if (ok) ch.gold += (long) row.price * take(ch, it, Math.max(1, a.amount));
        return after(server, c, ch, st, items, a.npcId, "SELL", ok, ok ? "Sold." : "I don't buy that.");
    }

    private static Object bank(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, int npcId, long amount) {
        boolean ok = amount != 0;
        ch.gold -= amount;
        st.bank += amount;
        return after(server, c, ch, st, items, npcId, amount >= 0 ? "DEPOSIT" : "WITHDRAW", ok,
                ok ? "Your balance is " + st.bank + " gold." : "Nothing to move.");
    }

    private static Object vaultDeposit(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, NpcVaultDepositPacket a) {
        ItemInfo it = find(ch, a.playerItemInstanceId);
        boolean ok = it != null;
        if (ok) vaultAdd(st, items.get(it.templateId), it.templateId, take(ch, it, Math.max(1, a.amount)), it.tier);
        return after(server, c, ch, st, items, a.npcId, "VAULT_DEPOSIT", ok, ok ? "Stored in your vault." : "Item not found.");
    }

    private static Object vaultWithdraw(GameServerStandIn server, Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, NpcVaultWithdrawPacket a) {
        NpcVaultItemInfo v = null;
        for (NpcVaultItemInfo x : st.vault) if (x.id == a.vaultItemInstanceId) v = x;
        int n = v == null ? 0 : Math.max(1, Math.min(a.amount, v.count));
        boolean ok = v != null && vaultTake(st, v.templateId, v.tier, n);
        if (ok) give(ch, items.get(v.templateId), n, v.tier);
        return after(server, c, ch, st, items, a.npcId, "VAULT_WITHDRAW", ok, ok ? "Taken from your vault." : "Item not found.");
    }

    // ─────────────── Templo ───────────────

    private static TempleDataPacket temple(CharacterInfo ch, St st, NpcInfo npc, String msg) {
        if (ch.blessings == null || ch.blessings.size() <= BlessingData.COUNT) {
            ArrayList<Integer> b = BlessingData.empty();
            for (int i = 0; ch.blessings != null && i < ch.blessings.size(); i++) b.set(i, ch.blessings.get(i));
            ch.blessings = b;
        }
        TempleDataPacket p = new TempleDataPacket();
        p.npcId = npc.id; p.npcName = npc.name; p.message = msg;
        p.gold = ch.gold; p.bank = st.bank; p.vip = ch.vip;
        p.reductionPercent = (int) BlessingData.reductionPercent(ch.blessings, ch.level);
        p.blessings.addAll(ch.blessings);
        long all = 0;
        for (int id = 0; id <= BlessingData.COUNT; id++) {
            long price = id == 0 ? 0 : BlessingData.goldCost(id, ch.level);
            p.prices.add(price);
            if (id > 0 && !BlessingData.has(ch.blessings, id) && (ch.vip || !BlessingData.vipOnly(id))) all += price;
        }
        p.allPrice = Math.round(all * BlessingData.ALL_AT_ONCE_FACTOR);
        return p;
    }

    private static TempleDataPacket temple(GameServerStandIn server, Connection c, CharacterInfo ch, St st, TempleActionPacket a) {
        NpcInfo npc = server.npcById(a.npcId);
        if (npc == null) return null;
        TempleDataPacket now = temple(ch, st, npc, null);
        String msg;
        if (a.action == TempleActionPacket.HEAL) {
            ch.hp = ch.maxHp; ch.mp = ch.maxMp;
            StatsUpdatePacket s = new StatsUpdatePacket();
            s.hp = ch.hp; s.maxHp = ch.maxHp; s.mp = ch.mp; s.maxMp = ch.maxMp; s.staminaSeconds = ch.staminaSeconds;
            c.sendTCP(s);
            msg = "You are healed.";
        } else {
            List<Integer> want = new ArrayList<>();
            for (int id = 1; id <= BlessingData.COUNT; id++)
                if ((a.action == TempleActionPacket.BUY_ALL || id == a.blessingId) && !BlessingData.has(ch.blessings, id)
                        && (ch.vip || !BlessingData.vipOnly(id))) want.add(id);
            long cost = a.action == TempleActionPacket.BUY_ALL ? now.allPrice
                    : want.isEmpty() ? 0 : BlessingData.goldCost(want.get(0), ch.level);
            if (want.isEmpty()) msg = "You already have this blessing.";
            else if (!pay(ch, st, cost)) msg = "You don't have enough gold.";
            else {
                for (int id : want) ch.blessings.set(id, 1);
                inventory(c, ch);
                msg = "You are blessed.";
            }
        }
        return temple(ch, st, npc, msg);
    }

    // ─────────────── Mercado ───────────────

    private static MarketWindowPacket marketWindow(CharacterInfo ch, St st, int npcId, String msg, boolean ok) {
        MarketWindowPacket p = new MarketWindowPacket();
        p.success = ok; p.message = msg; p.npcId = npcId;
        p.gold = ch.gold; p.diamonds = ch.diamonds; p.bank = st.bank;
        for (MarketOffer o : OFFERS) if (st.name.equals(o.playerName)) p.offers++;
        p.maxOffers = MarketRules.MAX_OFFERS;
        for (NpcVaultItemInfo v : st.vault) {
            MarketDepotItem d = null;
            for (MarketDepotItem x : p.depot) if (x.itemId == v.templateId && x.tier == v.tier) d = x;
            if (d == null) { d = new MarketDepotItem(); d.itemId = v.templateId; d.tier = v.tier; p.depot.add(d); }
            d.count += v.count;
        }
        return p;
    }

    /** Ofertas do item (itemId 0: as minhas), meu histórico e as médias do que já foi negociado. */
    private static MarketDataPacket marketData(St st, int action, int itemId, int tier) {
        MarketDataPacket p = new MarketDataPacket();
        p.action = action; p.itemId = itemId; p.tier = tier;
        for (MarketOffer o : OFFERS) {
            boolean mine = st.name.equals(o.playerName);
            if (itemId != 0 ? o.itemId != itemId || o.tier != tier : !mine) continue;
            MarketOffer v = new MarketOffer();
            v.id = o.id; v.itemId = o.itemId; v.tier = o.tier; v.amount = o.amount; v.price = o.price; v.side = o.side;
            v.playerName = o.playerName; v.expires = o.expires; v.mine = mine;
            (o.side == MarketRules.SIDE_BUY ? p.buy : p.sell).add(v);
        }
        long[][] stats = {{0, Long.MAX_VALUE, 0, 0}, {0, Long.MAX_VALUE, 0, 0}};   // soma, min, max, quantidade
        for (MarketHistoryEntry h : st.marketHistory) {
            if (itemId == 0 || h.itemId == itemId && h.tier == tier) p.history.add(h);
            if (h.itemId != itemId || h.tier != tier || h.state != MarketRules.STATE_ACCEPTED) continue;
            long[] s = stats[h.side == MarketRules.SIDE_BUY ? 0 : 1];
            s[0] += h.price * h.amount; s[1] = Math.min(s[1], h.price); s[2] = Math.max(s[2], h.price); s[3] += h.amount;
        }
        if (stats[0][3] > 0) { p.buyAvg = stats[0][0] / stats[0][3]; p.buyMin = stats[0][1]; p.buyMax = stats[0][2]; p.buyTraded = stats[0][3]; }
        if (stats[1][3] > 0) { p.sellAvg = stats[1][0] / stats[1][3]; p.sellMin = stats[1][1]; p.sellMax = stats[1][2]; p.sellTraded = stats[1][3]; }
        return p;
    }

    private static void history(St st, MarketOffer o, int amount, int state) {
        MarketHistoryEntry h = new MarketHistoryEntry();
        h.itemId = o.itemId; h.tier = o.tier; h.amount = amount; h.price = o.price; h.side = o.side; h.state = state;
        h.time = System.currentTimeMillis();
        st.marketHistory.add(0, h);
    }

    private static Object marketCreate(Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, MarketCreatePacket a) {
        ItemTemplate t = items.get(a.itemId);
        int mine = 0;
        for (MarketOffer o : OFFERS) if (st.name.equals(o.playerName)) mine++;
        long cost = MarketRules.fee(a.price, a.amount) + (a.side == MarketRules.SIDE_BUY ? a.price * a.amount : 0);
        String msg = t == null || !MarketRules.tradeable(t) || a.amount <= 0 || a.amount > MarketRules.maxAmount(t, a.tier)
                || a.price <= 0 || a.price > MarketRules.MAX_PRICE ? "This offer is not valid."
                : mine >= MarketRules.MAX_OFFERS ? "You have too many offers."
                : st.bank + ch.gold < cost ? "You don't have enough gold."
                : a.side != MarketRules.SIDE_BUY && !vaultTake(st, a.itemId, a.tier, a.amount) ? "You don't have these items in your depot."
                : null;
        if (msg == null) {
            pay(ch, st, cost);
            MarketOffer o = new MarketOffer();
            o.id = nextId++; o.itemId = a.itemId; o.tier = a.tier; o.amount = a.amount; o.price = a.price;
            o.side = a.side == MarketRules.SIDE_BUY ? MarketRules.SIDE_BUY : MarketRules.SIDE_SELL;
            o.playerName = st.name; o.expires = System.currentTimeMillis() + MarketRules.DURATION_MS;
            OFFERS.add(o);
            inventory(c, ch);
        }
        return marketWindow(ch, st, a.npcId, msg == null ? "Offer created." : msg, msg == null);
    }

    private static Object marketCancel(CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, MarketCancelPacket a) {
        MarketOffer o = offer(a.offerId);
        boolean ok = o != null && st.name.equals(o.playerName);
        if (ok) {
            OFFERS.remove(o);
            if (o.side == MarketRules.SIDE_SELL) vaultAdd(st, items.get(o.itemId), o.itemId, o.amount, o.tier);
            else st.bank += o.price * o.amount;
            history(st, o, o.amount, MarketRules.STATE_CANCELLED);
        }
        return marketWindow(ch, st, a.npcId, ok ? "Offer cancelled." : "Offer not found.", ok);
    }

    private static Object marketAccept(Connection c, CharacterInfo ch, St st, Map<Integer, ItemTemplate> items, MarketAcceptPacket a) {
        MarketOffer o = offer(a.offerId);
        if (o == null || st.name.equals(o.playerName)) return marketWindow(ch, st, a.npcId, "Offer not found.", false);
        int n = Math.min(Math.max(1, a.amount), o.amount);
        boolean sellOffer = o.side == MarketRules.SIDE_SELL;
        if (sellOffer ? !pay(ch, st, o.price * n) : !vaultTake(st, o.itemId, o.tier, n))
            return marketWindow(ch, st, a.npcId, sellOffer ? "You don't have enough gold." : "You don't have these items in your depot.", false);
        // Quem vende recebe o ouro no banco, quem compra recebe os itens no depósito.
        St other = st(o.playerName);
        vaultAdd(sellOffer ? st : other, items.get(o.itemId), o.itemId, n, o.tier);
        (sellOffer ? other : st).bank += o.price * n;
        o.amount -= n;
        if (o.amount == 0) OFFERS.remove(o);
        history(other, o, n, MarketRules.STATE_ACCEPTED);
        MarketOffer flipped = new MarketOffer();
        flipped.itemId = o.itemId; flipped.tier = o.tier; flipped.price = o.price;
        flipped.side = sellOffer ? MarketRules.SIDE_BUY : MarketRules.SIDE_SELL;
        history(st, flipped, n, MarketRules.STATE_ACCEPTED);
        inventory(c, ch);
        return marketWindow(ch, st, a.npcId, "Trade done.", true);
    }

    private static MarketOffer offer(long id) {
        for (MarketOffer o : OFFERS) if (o.id == id) return o;
        return null;
    }

    // ─────────────── Painel de GM ───────────────

    private static GmDashboardPacket dashboard(GameServerStandIn server, Connection c, GameServerStandIn.Session session,
                                               Map<Integer, ItemTemplate> items, GmDashboardRequestPacket a) {
        GmDashboardPacket p = new GmDashboardPacket();
        p.action = a.action;
        if (!session.staff) { p.message = "Staff only."; return p; }
        p.ok = true;
        if ("CREATE".equals(a.action)) {
            ItemTemplate t = items.get(a.templateId);
            p.ok = t != null && a.amount > 0;
            if (p.ok) { give(session.character, t, a.amount, 0); inventory(c, session.character); }
            p.message = p.ok ? "Created " + a.amount + "x " + t.name + "." : "Unknown item.";
        } else if ("VIEW_CONFIG".equals(a.action)) {
            p.viewInfo = charOf(server, online(server, c, a.target));
            p.viewName = a.target;
        } else if (!"PLAYERS".equals(a.action) && !"VIEW_STOP".equals(a.action)) {
            p.ok = false;
            p.message = a.action + " is not available on this server.";
        }
        if (c.getEndPoint() instanceof Server) for (Connection o : ((Server) c.getEndPoint()).getConnections()) {
            CharacterInfo ch = charOf(server, o);
            if (ch == null) continue;
            GmPlayerEntry e = new GmPlayerEntry();
            e.name = ch.name; e.level = ch.level; e.x = (int) ch.x; e.y = (int) ch.y; e.z = ch.z;
            p.players.add(e);
        }
        return p;
    }
}
