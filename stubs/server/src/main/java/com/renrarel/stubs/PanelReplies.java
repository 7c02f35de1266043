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
        final List<CharacterInfo> friends = new ArrayList<>();
    }

    private static final Map<String, St> STATES = new HashMap<>();
    /** Trocas abertas (cada conexão → o seu lado) e convites (convidado → quem convidou). */
    private static final Map<Connection, Side> TRADES = new HashMap<>();
    private static final Map<Connection, Connection> INVITES = new HashMap<>();
    /** O grupo de cada membro (quem convidou e ainda está sozinho também). */
    private static final Map<Connection, Party> PARTIES = new HashMap<>();
    private static int tradeVersion;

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
            Party party = PARTIES.get(c);
            if (party != null && party.members.size() > 1) for (Connection o : party.members) {
                AnalyzerRow r = new AnalyzerRow();
                r.name = charOf(server, o).name; r.vocationId = charOf(server, o).vocationId; r.seconds = p.seconds;
                p.party.add(r);
            }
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
        else if (packet instanceof PartyActionPacket a) { party(server, c, a); return true; }
        else if (packet instanceof FriendActionPacket a) {
            CharacterInfo f = a.action == FriendActionPacket.ADD ? server.character(a.name) : null;
            if (a.action == FriendActionPacket.ADD && (f == null || f == ch)) {
                GameServerStandIn.message(c, 1, f == null ? "There is no character named " + a.name + "." : "You cannot add yourself.");
            } else if (f != null && !st.friends.contains(f)) st.friends.add(f);
            reply = friends(server, st);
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

    // ─────────────── Amigos ───────────────

    /** A lista do personagem, cada amigo online ou offline como está agora. */
    private static FriendListPacket friends(GameServerStandIn server, St st) {
        FriendListPacket p = new FriendListPacket();
        p.max = 100;
        for (CharacterInfo f : st.friends) {
            FriendEntry e = new FriendEntry();
            e.id = f.dbId; e.name = f.name; e.level = f.level; e.vocationId = f.vocationId;
            e.world = f.worldName; e.online = server.inWorld(f);
            p.friends.add(e);
        }
        return p;
    }

    // ─────────────── Grupo ───────────────

    /** Um grupo: o líder, os membros (o líder entre eles) e os convidados, todos conexões no mundo. */
    private static final class Party {
        Connection leader;
        final List<Connection> members = new ArrayList<>(), invited = new ArrayList<>();
        boolean shared;
    }

    /** Convidar, entrar, revogar, passar a liderança, sair e XP compartilhada; cada envolvido recebe o estado novo. */
    private static void party(GameServerStandIn server, Connection c, PartyActionPacket a) {
        Party p = PARTIES.get(c);
        Connection t = online(server, c, a.target);
        Party joined = t == null ? null : PARTIES.get(t);
        switch (a.action) {
            case PartyActionPacket.INVITE -> {
                if (t == null || t == c || (joined != null && joined.members.size() > 1)) {
                    GameServerStandIn.message(c, 1, a.target + " cannot be invited.");
                    return;
                }
                if (p == null) {
                    p = new Party();
                    p.leader = c;
                    p.members.add(c);
                    PARTIES.put(c, p);
                }
                if (p.leader == c && !p.invited.contains(t)) p.invited.add(t);
            }
            case PartyActionPacket.JOIN -> {
                if (joined == null || !joined.invited.remove(c)) return;
                leave(server, c);
                joined.members.add(c);
                PARTIES.put(c, joined);
                p = joined;
            }
            case PartyActionPacket.REVOKE -> { if (p != null && p.leader == c) p.invited.remove(t); }
            case PartyActionPacket.PASS_LEADER -> { if (p != null && p.leader == c && p.members.contains(t)) p.leader = t; }
            case PartyActionPacket.LEAVE -> leave(server, c);
            case PartyActionPacket.SHARED_EXP -> { if (p != null && p.leader == c) p.shared = a.flag; }
            default -> { }
        }
        if (p != null) close(p);
        c.sendTCP(partyState(server, c));
        if (t != null && t != c) t.sendTCP(partyState(server, t));
        if (p != null) refresh(server, p);
    }

    /** Sai do grupo em que está; a liderança passa ao próximo membro. */
    private static void leave(GameServerStandIn server, Connection c) {
        Party p = PARTIES.remove(c);
        if (p == null) return;
        p.members.remove(c);
        if (p.leader == c && !p.members.isEmpty()) p.leader = p.members.get(0);
        if (p.leader == c) {
            List<Connection> was = new ArrayList<>(p.invited);
            p.invited.clear();
            for (Connection o : was) o.sendTCP(partyState(server, o));
        }
        close(p);
        refresh(server, p);
    }

    /** Um membro sozinho e sem convites pendentes não é grupo. */
    private static void close(Party p) {
        if (p.members.size() == 1 && p.invited.isEmpty()) PARTIES.remove(p.members.get(0));
    }

    private static void refresh(GameServerStandIn server, Party p) {
        List<Connection> all = new ArrayList<>(p.members);
        all.addAll(p.invited);
        for (Connection o : all) o.sendTCP(partyState(server, o));
    }

    private static PartyStatePacket partyState(GameServerStandIn server, Connection c) {
        PartyStatePacket s = new PartyStatePacket();
        Party p = PARTIES.get(c);
        if (p != null && p.members.size() > 1) {
            s.leader = charOf(server, p.leader).name;
            s.sharedActive = s.sharedEnabled = p.shared;
            for (Connection o : p.members) {
                CharacterInfo m = charOf(server, o);
                PartyMemberInfo i = new PartyMemberInfo();
                i.name = m.name; i.vocationId = m.vocationId; i.level = m.level; i.leader = o == p.leader; i.sharedOk = p.shared;
                i.hpPercent = m.hp * 100 / Math.max(1, m.maxHp); i.mpPercent = m.mp * 100 / Math.max(1, m.maxMp);
                i.x = (int) m.x; i.y = (int) m.y; i.z = m.z;
                s.members.add(i);
            }
        }
        if (p != null) for (Connection o : p.invited) s.invited.add(charOf(server, o).name);
        for (Party o : new java.util.HashSet<>(PARTIES.values())) {
            if (o.invited.contains(c)) s.invitesToMe.add(charOf(server, o.leader).name);
        }
        return s;
    }

    // ─────────────── Troca entre jogadores ───────────────

    /** Um lado da troca aberta: o que oferece (ids dos itens), o ouro e se aceitou. */
    private static final class Side {
        final Connection c;
        Side other;
        final List<Integer> items = new ArrayList<>();
        long gold;
        boolean accepted;

        Side(Connection c) { this.c = c; }
    }

    /** Convite, resposta, ofertas, aceite dos dois lados (os itens e o ouro mudam de mão) e cancelar. */
    private static void trade(GameServerStandIn server, Connection c, CharacterInfo ch, TradePackets.TradeAction a) {
        Side me = TRADES.get(c);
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
            if (other == null || TRADES.containsKey(c) || TRADES.containsKey(from)) return;
            if (!a.yes) {
                TradePackets.TradeRequestStatus s = new TradePackets.TradeRequestStatus();
                s.to = ch.name; s.message = ch.name + " declined the trade.";
                from.sendTCP(s);
                return;
            }
            Side mine = new Side(c), theirs = new Side(from);
            mine.other = theirs;
            theirs.other = mine;
            TRADES.put(c, mine);
            TRADES.put(from, theirs);
            sendTrade(server, mine, null, false);
        } else if (a.action == TradePackets.TradeAction.CANCEL) {
            INVITES.values().remove(c);
            closeTrade(c, TradePackets.TradeClosed.CANCELLED, ch.name + " cancelled the trade.");
        } else if (me == null) {
            return;
        } else if (a.action == TradePackets.TradeAction.ACCEPT) {
            me.accepted = true;
            if (me.other.accepted) finish(server, me);
            else sendTrade(server, me, null, false);
        } else {
            Integer changed = null;
            if (a.action == TradePackets.TradeAction.OFFER_ITEM && GameServerStandIn.itemById(ch, a.itemId) != null && !me.items.contains(a.itemId)) {
                me.items.add(a.itemId);
                changed = a.itemId;
            } else if (a.action == TradePackets.TradeAction.REMOVE_ITEM && me.items.remove((Integer) a.itemId)) {
                changed = a.itemId;
            } else if (a.action == TradePackets.TradeAction.SET_GOLD && a.gold != me.gold) {
                me.gold = Math.max(0, a.gold);
            } else return;
            me.accepted = me.other.accepted = false;
            sendTrade(server, me, changed, changed == null);
        }
    }

    /** Fecha a troca da conexão (e a do outro lado) com o motivo. */
    private static void closeTrade(Connection c, byte reason, String message) {
        Side s = TRADES.remove(c);
        TradePackets.TradeClosed p = new TradePackets.TradeClosed();
        p.reason = reason; p.message = message;
        c.sendTCP(p);
        if (s != null) { TRADES.remove(s.other.c); s.other.c.sendTCP(p); }
    }

    /** Os dois aceitaram: o que cada um ofereceu (e ainda tem) vai para o outro. */
    private static void finish(GameServerStandIn server, Side s) {
        CharacterInfo a = charOf(server, s.c), b = charOf(server, s.other.c);
        if (s.gold > a.gold || s.other.gold > b.gold) {
            closeTrade(s.c, TradePackets.TradeClosed.FAILED, "Not enough gold.");
            return;
        }
        hand(server, a, b, s);
        hand(server, b, a, s.other);
        closeTrade(s.c, TradePackets.TradeClosed.DONE, "Trade completed.");
        GameServerStandIn.sendInventory(s.c, a);
        GameServerStandIn.sendInventory(s.other.c, b);
    }

    private static void hand(GameServerStandIn server, CharacterInfo from, CharacterInfo to, Side s) {
        for (int id : s.items) {
            ItemInfo it = GameServerStandIn.itemById(from, id);
            if (it == null) continue;
            from.inventory.remove(it);
            GameServerStandIn.unequip(from, it.id);
            server.give(to, it.templateId, it.count);
        }
        from.gold -= s.gold;
        to.gold += s.gold;
    }

    /** O estado da troca para os dois lados, cada um com a sua visão. */
    private static void sendTrade(GameServerStandIn server, Side s, Integer changed, boolean goldChanged) {
        tradeVersion++;
        for (Side side : new Side[]{s, s.other}) {
            CharacterInfo mine = charOf(server, side.c), theirs = charOf(server, side.other.c);
            TradePackets.TradeState st = new TradePackets.TradeState();
            st.version = tradeVersion;
            st.partner = theirs.name; st.partnerLevel = theirs.level;
            st.goldAvailable = mine.gold;
            st.myGold = side.gold; st.theirGold = side.other.gold;
            st.myAccepted = side.accepted; st.theirAccepted = side.other.accepted;
            for (int id : side.items) tradeItem(st.mine, GameServerStandIn.itemById(mine, id));
            for (int id : side.other.items) tradeItem(st.theirs, GameServerStandIn.itemById(theirs, id));
            if (changed != null) st.changed.add(changed);
            st.goldChanged = goldChanged;
            side.c.sendTCP(st);
        }
    }

    /** Põe o item na lista da oferta; um item que já saiu do inventário (usado, largado) não aparece. */
    private static void tradeItem(List<TradePackets.TradeItem> out, ItemInfo it) {
        if (it == null) return;
        TradePackets.TradeItem t = new TradePackets.TradeItem();
        t.id = it.id; t.templateId = it.templateId; t.name = it.name; t.tier = it.tier; t.count = it.count;
        out.add(t);
    }

    // ─────────────── Saída do mundo ───────────────

    /** O personagem da conexão saiu do mundo: deixa o grupo e os convites, e a troca aberta fecha. */
    static synchronized void left(GameServerStandIn server, Connection c) {
        leave(server, c);
        for (Party p : new java.util.HashSet<>(PARTIES.values())) {
            if (p.invited.remove(c)) {
                close(p);
                refresh(server, p);
            }
        }
        INVITES.remove(c);
        INVITES.values().remove(c);
        Side s = TRADES.remove(c);
        if (s != null) closeTrade(s.other.c, TradePackets.TradeClosed.CANCELLED, "The trade was cancelled.");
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
