// Stand-in for the game server (not part of the game): the replies to what the client's panels send when they
// open (and the NPC windows), plainly filled from this stand-in's in-memory state; no game rules beyond that.
package com.renrarel.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.NetworkHelper.*;
import com.renrarel.shared.models.BlessingData;
import com.renrarel.shared.models.BosstiaryData;
import com.renrarel.shared.models.CharmData;
import com.renrarel.shared.models.ControlsConfig;
import com.renrarel.shared.models.HelperConfig;
import com.renrarel.shared.models.MarketRules;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.packets.TradePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PanelReplies {
    private PanelReplies() {}

    // ─────────────── Estado por personagem (só durante a execução) ───────────────

    /** O que o jogador guarda (helper, controles) e quando entrou no mundo pela primeira vez. */
    private static final class St {
        HelperConfig helper;
        ControlsConfig controls;
        final long since = System.currentTimeMillis();
        long badgeAt;
    }

    private static final Map<String, St> STATES = new HashMap<>();
    /** Trocas abertas (cada lado → o outro) e convites (convidado → quem convidou). */
    private static final Map<Connection, Connection> TRADES = new HashMap<>(), INVITES = new HashMap<>();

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

    // ─────────────── Entrada ───────────────

    static synchronized boolean handle(GameServerStandIn server, Connection c, Object packet) {
        GameServerStandIn.Session session = server.session(c);
        if (session == null || session.character == null) return false;
        CharacterInfo ch = session.character;
        St st = STATES.computeIfAbsent(ch.name, n -> new St());
        Object reply;

        // Cada painel recebe o seu pacote de dados; uma ação do painel recebe o mesmo retrato, sem mudar nada.
        if (packet instanceof PreyActionPacket) reply = prey(server, ch);
        else if (packet instanceof BestiaryRequestPacket) reply = bestiary(server, ch);
        else if (packet instanceof CharmActionPacket) reply = charm(server, ch);
        else if (packet instanceof BosstiaryActionPacket) reply = bosstiary(ch);
        else if (packet instanceof DailyRewardActionPacket) reply = daily(ch);
        else if (packet instanceof HelperRequestPacket a) {
            HelperStatsPacket p = new HelperStatsPacket();
            p.sinceMs = st.since;
            reply = a.stats ? p : helper(st);
        }
        else if (packet instanceof HelperConfigPacket a) {
            if (a.config != null) st.helper = a.config.fixShape();
            reply = helper(st);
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
        else if (packet instanceof AnalyzerRequestPacket) {
            AnalyzerPacket p = new AnalyzerPacket();
            p.seconds = (System.currentTimeMillis() - st.since) / 1000;
            reply = p;
        }
        else if (packet instanceof StoreOpenRequestPacket) {
            StoreDataPacket p = new StoreDataPacket();
            p.coins = ch.diamonds;
            p.vipUntil = ch.accountVipUntil;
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
            AchievementListPacket p = new AchievementListPacket();
            p.pages = 1; p.unlockedOnly = a.unlockedOnly;
            reply = a.action == AchievementRequestPacket.LIST ? p : new TitleListPacket();
        }
        else if (packet instanceof BadgeRequestPacket a) {
            if (a.action != BadgeRequestPacket.LIST) return true;
            BadgeListPacket p = new BadgeListPacket();
            p.badges.add(badge(st));
            p.slots = 1;
            reply = p;
        }
        else if (packet instanceof WorldEntryDonePacket) {
            // A caixa de entrada abre com o badge da primeira entrada no mundo (uma vez por personagem).
            if (st.badgeAt != 0) return true;
            st.badgeAt = System.currentTimeMillis();
            BadgeEntry b = badge(st);
            InboxEntry e = new InboxEntry();
            e.kind = "BADGE"; e.title = b.name; e.text = b.description; e.badgeId = b.id; e.createdAt = st.badgeAt;
            InboxPacket p = new InboxPacket();
            p.entries.add(e);
            reply = p;
        }
        else if (packet instanceof GemActionPacket) {
            GemDataPacket p = new GemDataPacket();
            p.gold = ch.gold;
            reply = p;
        }
        else if (packet instanceof GuildActionPacket) {
            GuildStatePacket p = new GuildStatePacket();   // sem guilda
            p.createMinLevel = 1;
            reply = p;
        }
        else if (packet instanceof PartyActionPacket) reply = new PartyStatePacket();   // sem grupo
        else if (packet instanceof FriendActionPacket) {
            FriendListPacket p = new FriendListPacket();    // sem amigos
            p.max = 100;
            reply = p;
        }
        else if (packet instanceof TradePackets.TradeAction a) { trade(server, c, ch, a); return true; }
        else if (packet instanceof ControlsRequestPacket) {
            if (st.controls == null) st.controls = ControlsConfig.defaults();
            ControlsStatePacket p = new ControlsStatePacket();
            p.config = st.controls;
            p.presetNames = new String[0];
            reply = p;
        }
        else if (packet instanceof ControlsSavePacket a) {
            if (a.action == 0 && a.config != null) st.controls = a.config;
            return true;
        }
        else if (packet instanceof GmDashboardRequestPacket a) reply = dashboard(server, c, session, a);
        else if (packet instanceof NpcInteractRequestPacket a) reply = npcWindow(server, ch, a.npcId);
        else if (packet instanceof MarketRequestPacket a) {
            MarketDataPacket p = new MarketDataPacket();    // nenhuma oferta nem histórico
            p.action = a.action; p.itemId = a.itemId; p.tier = a.tier;
            reply = p;
        }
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

    /** Slots em seleção com a lista das criaturas do stand-in (o terceiro trancado sem o desbloqueio). */
    private static PreyDataPacket prey(GameServerStandIn server, CharacterInfo ch) {
        PreyDataPacket p = new PreyDataPacket();
        for (int i = 0; i < GameConfig.PREY_SLOTS; i++) {
            PreySlotInfo s = new PreySlotInfo();
            s.slot = i;
            s.state = i < 2 || ch.preyThirdSlot || GameConfig.PREY_FREE_THIRD_SLOT ? PreySlotInfo.SELECTION : PreySlotInfo.LOCKED;
            for (MobInfo m : kinds(server))
                if (s.state == PreySlotInfo.SELECTION && s.listIds.size() < GameConfig.PREY_LIST_SIZE) {
                    s.listIds.add(m.mobId); s.listNames.add(m.mobName); s.listLevels.add(m.level); s.listTextures.add(m.textureBase);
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

    /** Nenhum charm desbloqueado; as criaturas completas no bestiário podem recebê-los. */
    private static CharmDataPacket charm(GameServerStandIn server, CharacterInfo ch) {
        CharmDataPacket p = new CharmDataPacket();
        for (int i = 0; i < CharmData.COUNT; i++) { p.tiers.add(0); p.creatures.add(0); }
        for (BestiaryEntry e : bestiary(server, ch).entries)
            if (e.stage == 3) { p.majorEligible.add(e.mobId); p.minorEligible.add(e.mobId); }
        p.charmPoints = p.maxCharmPoints = ch.charmPoints;
        p.slotsMax = ch.vip ? CharmData.SLOTS_VIP : CharmData.SLOTS_FREE;
        p.resetCost = CharmData.resetCost(ch.level, false);
        p.removeCost = CharmData.removeCost(ch.level, false);
        p.diamonds = ch.diamonds; p.gold = ch.gold;
        return p;
    }

    private static BosstiaryDataPacket bosstiary(CharacterInfo ch) {
        BosstiaryDataPacket p = new BosstiaryDataPacket();
        p.gold = ch.gold;
        p.lootBonus = BosstiaryData.lootBonus(0);
        p.nextBonusPoints = BosstiaryData.pointsForBonus(p.lootBonus + 1);
        p.removeCost = BosstiaryData.removeCost(1);
        p.slotUnlocked[0] = true;
        for (int i = 0; i < BosstiaryData.SLOTS; i++) p.slotBonus[i] = BosstiaryData.slotBonus(0, 0);
        return p;
    }

    // ─────────────── Recompensa diária, helper, badge ───────────────

    /** Os sete dias de GameConfig, nada coletado ainda; as escolhas do dia 1 vêm do catálogo. */
    private static DailyRewardDataPacket daily(CharacterInfo ch) {
        DailyRewardDataPacket p = new DailyRewardDataPacket();
        for (int d = 0; d < GameConfig.DAILY_REWARDS.length; d++) {
            int[] r = GameConfig.DAILY_REWARDS[d];
            DailyRewardDay day = new DailyRewardDay();
            day.type = r[0]; day.freeAmount = r[1]; day.premiumAmount = r[2];
            day.amount = ch.vip ? r[2] : r[1];
            day.bonus = GameConfig.DAILY_STREAK_BONUS[d + 1];
            p.days.add(day);
        }
        int first = GameConfig.DAILY_REWARDS[0][0];
        for (ItemTemplate t : Catalogs.ITEMS.values()) {
            boolean fits = first == DailyRewardDay.ITEMS ? "POTION".equalsIgnoreCase(t.type) || "RUNE".equalsIgnoreCase(t.type)
                    : first == DailyRewardDay.TRAINING && "EXERCISE".equalsIgnoreCase(t.type);
            if (!fits) continue;
            DailyRewardChoice c = new DailyRewardChoice();
            c.itemId = t.id; c.name = t.name; c.icon = t.icon;
            p.choices.add(c);
        }
        p.streakLevel = 1;
        p.canCollect = true;
        p.xpBoostSeconds = ch.xpBoostSeconds;
        p.premium = ch.vip;
        p.inRestingArea = true;
        return p;
    }

    private static HelperConfigPacket helper(St st) {
        if (st.helper == null) st.helper = HelperConfig.defaults();
        HelperConfigPacket p = new HelperConfigPacket();
        p.config = st.helper;
        return p;
    }

    /** O único badge do stand-in: entrar no mundo pela primeira vez. */
    private static BadgeEntry badge(St st) {
        BadgeEntry b = new BadgeEntry();
        b.id = 1; b.name = "First Steps"; b.description = "Entered the world for the first time.";
        b.howTo = "Enter the world."; b.unlocked = st.badgeAt > 0; b.unlockedAt = st.badgeAt;
        return b;
    }

    // ─────────────── Troca entre jogadores ───────────────

    /** Só abre e fecha a janela (convite, resposta, cancelar); itens, ouro e aceite não mudam nada. */
    private static void trade(GameServerStandIn server, Connection c, CharacterInfo ch, TradePackets.TradeAction a) {
        if (a.action == TradePackets.TradeAction.REQUEST) {
            Connection o = online(server, c, a.target);
            TradePackets.TradeRequestStatus s = new TradePackets.TradeRequestStatus();
            s.to = a.target;
            if (o == null || o == c) s.message = a.target + " is not online.";
            else {
                INVITES.put(o, c);
                TradePackets.TradeRequest r = new TradePackets.TradeRequest();
                r.from = ch.name; r.fromLevel = ch.level; r.expiresInMs = 30_000;
                o.sendTCP(r);
                s.waiting = true; s.expiresInMs = 30_000;
            }
            c.sendTCP(s);
        } else if (a.action == TradePackets.TradeAction.ANSWER) {
            Connection from = INVITES.remove(c);
            CharacterInfo other = charOf(server, from);
            if (other == null) return;
            if (!a.yes) {
                TradePackets.TradeRequestStatus s = new TradePackets.TradeRequestStatus();
                s.to = ch.name; s.message = ch.name + " declined the trade.";
                from.sendTCP(s);
                return;
            }
            TRADES.put(c, from);
            TRADES.put(from, c);
            c.sendTCP(tradeState(ch, other));
            from.sendTCP(tradeState(other, ch));
        } else if (a.action == TradePackets.TradeAction.CANCEL) {
            Connection o = TRADES.remove(c);
            TradePackets.TradeClosed p = new TradePackets.TradeClosed();
            p.reason = TradePackets.TradeClosed.CANCELLED; p.message = ch.name + " cancelled the trade.";
            c.sendTCP(p);
            if (o != null) { TRADES.remove(o); o.sendTCP(p); }
        }
    }

    private static TradePackets.TradeState tradeState(CharacterInfo mine, CharacterInfo theirs) {
        TradePackets.TradeState s = new TradePackets.TradeState();
        s.partner = theirs.name; s.partnerLevel = theirs.level;
        s.goldAvailable = mine.gold;
        return s;
    }

    // ─────────────── Janelas de NPC ───────────────

    private static Object npcWindow(GameServerStandIn server, CharacterInfo ch, int npcId) {
        NpcInfo npc = server.npcById(npcId);
        if (npc == null) return null;
        switch (npc.type) {
            case "TEMPLE": {
                TempleDataPacket p = new TempleDataPacket();
                p.npcId = npc.id; p.npcName = npc.name; p.gold = ch.gold; p.vip = ch.vip;
                if (ch.blessings != null) p.blessings.addAll(ch.blessings);
                p.reductionPercent = (int) BlessingData.reductionPercent(p.blessings, ch.level);
                long all = 0;
                for (int id = 0; id <= BlessingData.COUNT; id++) {
                    long price = id == 0 ? 0 : BlessingData.goldCost(id, ch.level);
                    p.prices.add(price);
                    if (id > 0 && !BlessingData.has(p.blessings, id) && (ch.vip || !BlessingData.vipOnly(id))) all += price;
                }
                p.allPrice = Math.round(all * BlessingData.ALL_AT_ONCE_FACTOR);
                return p;
            }
            case "TRAVEL": {
                TravelDataPacket p = new TravelDataPacket();    // nenhum destino
                p.npcId = npc.id; p.npcName = npc.name; p.gold = ch.gold;
                return p;
            }
            case "IMBUEMENT": {
                ImbuementWindowPacket p = new ImbuementWindowPacket();
                p.npcId = npc.id; p.gold = ch.gold; p.success = true;
                p.defsJson = "{\"imbuements\":[]}";
                return p;
            }
            case "FORGE": {
                ForgeWindowPacket p = new ForgeWindowPacket();
                p.success = true; p.npcId = npc.id; p.gold = ch.gold;
                p.dust = ch.forgeDust; p.slivers = ch.forgeSlivers; p.cores = ch.exaltedCores;
                p.dustLevel = p.maxDust = ch.forgeDustLevel;
                for (ItemInfo it : ch.inventory) {
                    ItemTemplate t = Catalogs.ITEMS.get(it.templateId);
                    if (t == null || t.classification <= 0) continue;
                    ForgeItem f = new ForgeItem();
                    f.instanceId = it.id; f.templateId = t.id; f.name = t.name; f.tier = it.tier;
                    f.maxTier = t.classification; f.classification = t.classification;
                    f.imbued = it.imbuements != null && !it.imbuements.isEmpty();
                    p.items.add(f);
                }
                return p;
            }
            case "MARKET": {
                MarketWindowPacket p = new MarketWindowPacket();    // depot vazio, nenhuma oferta
                p.success = true; p.npcId = npc.id;
                p.gold = ch.gold; p.diamonds = ch.diamonds;
                p.maxOffers = MarketRules.MAX_OFFERS;
                return p;
            }
            default: {
                // Lojas (SUPPLIES, GEAR), cofre (VAULT, vazio) e professor de magias (SPELLS: o cliente abre o painel de magias).
                NpcShopDataPacket p = new NpcShopDataPacket();
                p.npc = npc;
                p.dialogue = "Welcome, " + ch.name + ".";
                int order = 0;
                for (ItemTemplate t : Catalogs.ITEMS.values()) {
                    if (t.price <= 0 || !sells(npc.type, t)) continue;
                    p.items.add(shopItem(t.id, "BUY", t.price, order++));
                    p.items.add(shopItem(t.id, "SELL", Math.max(1, t.price / 2), order++));
                }
                return p;
            }
        }
    }

    /** O que cada loja lista: consumíveis em SUPPLIES, equipamento em GEAR. */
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

    // ─────────────── Painel de GM ───────────────

    /** Só para a equipe: a lista dos personagens no mundo; as ações do painel não existem aqui. */
    private static GmDashboardPacket dashboard(GameServerStandIn server, Connection c, GameServerStandIn.Session session,
                                               GmDashboardRequestPacket a) {
        GmDashboardPacket p = new GmDashboardPacket();
        p.action = a.action;
        if (!session.staff) { p.message = "Staff only."; return p; }
        p.ok = "PLAYERS".equals(a.action);
        if (!p.ok) p.message = a.action + " is not available on this server.";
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
