// Stand-in for the game server (not part of the game): lets the client log in, enter the world and play here.
package com.renrarel.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.HitOutcome;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.NetworkHelper.CharacterInfo;
import com.renrarel.shared.NetworkHelper.ItemInfo;
import com.renrarel.shared.NetworkHelper.ItemTemplate;
import com.renrarel.shared.WorldClock;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.StaffRole;
import com.renrarel.shared.models.Vocation;
import com.renrarel.shared.net.SecureNet;
import com.renrarel.shared.packets.JoinGamePacket;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.MoveRequestPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;
import com.renrarel.shared.utils.CombatFormulas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in do servidor do jogo, feito com as classes compartilhadas do projeto: canal seguro
 * ({@link SecureNet}), pacotes de {@link NetworkHelper} e números de {@link CombatFormulas}.
 * Estado só em memória; sem IA, sem loot. Todo pacote é tratado sob o lock deste objeto.
 */
public class GameServerStandIn {

    public static final int MAP_SIZE = 64;
    public static final int SPAWN_X = 32, SPAWN_Y = 32, SPAWN_Z = 0;
    static final String WORLD_NAME = "Ravion";
    static final long RESPAWN_MS = 10_000;

    /** Estado de uma conexão: a conta e, dentro do mundo, o personagem. */
    public static class Session {
        public int accountId;
        public String accountName;
        public boolean staff;
        public CharacterInfo character;
        Connection connection;
    }

    public final Accounts accounts;
    public final List<NetworkHelper.NpcInfo> npcs = new ArrayList<>();
    final List<MobInfo> mobs = new ArrayList<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, List<CharacterInfo>> characters = new HashMap<>();
    private final Map<String, CharacterInfo> byName = new HashMap<>();
    private final Map<Integer, NetworkHelper.DroppedItemInfo> ground = new HashMap<>();
    /** Os personagens no mundo, como os outros clientes os veem (um MobInfo do tipo PLAYER). */
    private final Map<CharacterInfo, MobInfo> players = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private Server server;
    private ServerSocket query;
    private int nextItemId = 1, nextEntityId = 1001, nextCharacterId = 1;
    private final Integer staffAccount;

    public GameServerStandIn(Accounts accounts) {
        this.accounts = accounts;
        accounts.register("test", "test", "test@localhost");
        staffAccount = accounts.register("gm", "gm", "gm@localhost");
        npc(1, "Dalia", "SUPPLIES", 28, 36);
        npc(2, "Borin", "GEAR", 30, 36);
        npc(3, "Elandor", "SPELLS", 32, 36);
        npc(4, "Tomas", "VAULT", 34, 36);
        npc(5, "Alaric", "TEMPLE", 36, 36);
        npc(6, "Maren", "TRAVEL", 28, 28);
        npc(7, "Hagen", "FORGE", 30, 28);
        npc(8, "Sylva", "IMBUEMENT", 32, 28);
        npc(9, "Odo", "MARKET", 34, 28);
        mob(1, "Rat", 2, 40, 1, "mobs/rat/", 35, 32);
        mob(2, "Wolf", 5, 80, 3, "mobs/wolf/", 29, 32);
    }

    private void npc(int id, String name, String type, int x, int y) {
        npcs.add(new NetworkHelper.NpcInfo(id, name, type, null, x, y, SPAWN_Z));
    }

    private void mob(int mobId, String name, int level, int hp, int armor, String texture, int x, int y) {
        MobInfo m = new MobInfo();
        m.entityId = nextEntityId++;
        m.mobId = mobId;
        m.mobName = name;
        m.level = level;
        m.hp = m.maxHp = hp;
        m.armor = armor;
        m.textureBase = texture;
        m.mobType = "NORMAL";
        m.speed = GameConfig.BASE_SPEED;
        m.x = x;
        m.y = y;
        m.z = SPAWN_Z;
        mobs.add(m);
    }

    public NetworkHelper.NpcInfo npcById(int id) {
        for (NetworkHelper.NpcInfo n : npcs) if (n.id == id) return n;
        return null;
    }

    /** Sessão da conexão (criada no login), ou null. */
    public synchronized Session session(Connection c) {
        return sessions.get(c.getID());
    }

    // ---- Início e fim -----------------------------------------------------------------------

    public void start() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("Ed25519");
        KeyPair key = gen.generateKeyPair();
        server = SecureNet.newServer(1 << 20, 256 * 1024, key.getPrivate());
        NetworkHelper.register(server);
        server.addListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                synchronized (GameServerStandIn.this) {
                    try {
                        handle(c, o);
                    } catch (RuntimeException e) {
                        System.err.println("[STAND-IN] " + o.getClass().getSimpleName() + ": " + e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void disconnected(Connection c) {
                synchronized (GameServerStandIn.this) {
                    Session s = sessions.remove(c.getID());
                    if (s != null) leaveWorld(s);
                }
            }
        });
        server.bind(new InetSocketAddress("127.0.0.1", GameConfig.PORT_TCP),
                new InetSocketAddress("127.0.0.1", GameConfig.PORT_UDP));
        server.start();
        startQuery();
        System.out.println("[STAND-IN] Servidor do jogo (stand-in) em 127.0.0.1:" + GameConfig.PORT_TCP + "/"
                + GameConfig.PORT_UDP + ", STATUS em " + GameConfig.PORT_QUERY);
        System.out.println("[STAND-IN] serverPublicKey (Ed25519, X.509 base64): "
                + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        System.out.println("[STAND-IN] Contas de teste: test / test (jogador), gm / gm (staff)");
    }

    public void stop() {
        timer.shutdownNow();
        if (server != null) server.stop();
        try {
            if (query != null) query.close();
        } catch (IOException ignored) {
        }
    }

    /** Consulta de OnlineCount: uma linha STATUS, respondida com a contagem de quem está no mundo. */
    private void startQuery() throws IOException {
        query = new ServerSocket(GameConfig.PORT_QUERY, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!query.isClosed()) {
                try (Socket s = query.accept()) {
                    s.setSoTimeout(3000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                    if ("STATUS".equals(in.readLine())) out.println("{\"online\":" + onlineCount() + "}");
                } catch (IOException ignored) {
                    // conexão caída ou socket fechado no stop
                }
            }
        }, "stand-in-status");
        t.setDaemon(true);
        t.start();
    }

    private synchronized int onlineCount() {
        int n = 0;
        for (Session s : sessions.values()) if (s.character != null) n++;
        return n;
    }

    public static void main(String[] args) throws Exception {
        GameServerStandIn standIn = new GameServerStandIn(new Accounts());
        new SiteStandIn(standIn.accounts).start();
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    // ---- Pacotes ----------------------------------------------------------------------------

    private void handle(Connection c, Object o) {
        if (o instanceof FrameworkMessage) return;
        if (o instanceof NetworkHelper.RegisterPacket p) {
            NetworkHelper.RegisterResponse r = new NetworkHelper.RegisterResponse();
            Integer id = accounts.register(p.username, p.password, p.email);
            r.success = id != null;
            r.message = id != null ? "Account created." : "This account name is already taken.";
            c.sendTCP(r);
            return;
        }
        if (o instanceof NetworkHelper.LoginPacket p) {
            login(c, p);
            return;
        }
        Session s = sessions.get(c.getID());
        if (s == null) s = resume(c, tokenOf(o));
        if (s == null) {
            if (tokenOf(o) != null) {
                NetworkHelper.SessionExpiredPacket expired = new NetworkHelper.SessionExpiredPacket();
                expired.message = "Your session has expired. Please log in again.";
                c.sendTCP(expired);
            }
            return;
        }
        if (o instanceof NetworkHelper.CharacterListPacket) {
            NetworkHelper.CharacterListResponse r = new NetworkHelper.CharacterListResponse();
            r.characters.addAll(charactersOf(s.accountId));
            c.sendTCP(r);
        } else if (o instanceof NetworkHelper.ServerListRequest) {
            NetworkHelper.ServerListResponse r = new NetworkHelper.ServerListResponse();
            NetworkHelper.ServerInfo info = new NetworkHelper.ServerInfo();
            info.name = WORLD_NAME;
            info.type = GameConfig.WORLD_TYPE.name();
            info.region = GameConfig.SERVER_LOCATION;
            r.servers.add(info);
            c.sendTCP(r);
        } else if (o instanceof NetworkHelper.CharacterCreatePacket p) {
            c.sendTCP(createCharacter(s, p));
        } else if (o instanceof NetworkHelper.CharacterDeleteRequestPacket p) {
            NetworkHelper.CharacterDeleteResponsePacket r = new NetworkHelper.CharacterDeleteResponsePacket();
            CharacterInfo ch = p.characterName == null ? null : byName.get(p.characterName.toLowerCase(Locale.ROOT));
            r.success = ch != null && ch.accountId == s.accountId;
            if (r.success) {
                byName.remove(ch.name.toLowerCase(Locale.ROOT));
                charactersOf(s.accountId).remove(ch);
            }
            r.message = r.success ? "Character deleted." : "Character not found.";
            c.sendTCP(r);
        } else if (o instanceof NetworkHelper.CatalogRequestPacket p) {
            if (p.kind == NetworkHelper.CatalogVersionPacket.ITEMS) Catalogs.itemChunks().forEach(c::sendTCP);
        } else if (o instanceof JoinGamePacket p) {
            CharacterInfo ch = p.playerName == null ? null : byName.get(p.playerName.toLowerCase(Locale.ROOT));
            if (ch != null && ch.accountId == s.accountId) {
                if (s.character != ch) leaveWorld(s);
                s.character = ch;
            }
        } else if (s.character == null) {
            // fora do mundo: o resto só vale para painéis que não dependem do personagem
            PanelReplies.handle(this, c, o);
        } else if (o instanceof MobPackets.PlayerReady) {
            enterWorld(c, s.character);
        } else if (o instanceof MoveRequestPacket p) {
            move(c, s.character, p);
        } else if (o instanceof NetworkHelper.ChatMessagePacket p) {
            chat(s.character, p);
        } else if (o instanceof NetworkHelper.FollowPacket p) {
            follow(c, s.character, p.target);
        } else if (o instanceof NetworkHelper.RouteRequestPacket p) {
            c.sendTCP(route(s.character, p));
        } else if (o instanceof NetworkHelper.SkillRequestPacket p) {
            attack(c, s.character, p);
        } else if (o instanceof NetworkHelper.SpellCastPacket p) {
            castSpell(c, s.character, p);
        } else if (o instanceof NetworkHelper.SpellListRequest p) {
            c.sendTCP(Catalogs.spellCatalog(p.cachedHash));
            c.sendTCP(spellState(s.character));
        } else if (o instanceof NetworkHelper.SpellSlotAssignPacket p) {
            if (p.slotIndex >= 0 && p.slotIndex < NetworkHelper.HUD_SPELL_SLOTS
                    && (p.spellId == 0 || s.character.learnedSpells.contains(p.spellId))) {
                s.character.spellSlots.set(p.slotIndex, p.spellId);
            }
            c.sendTCP(spellState(s.character));
        } else if (o instanceof NetworkHelper.SpellBuyPacket p) {
            buySpell(c, s.character, p);
        } else if (o instanceof NetworkHelper.ItemUsePacket p) {
            useItem(c, s.character, p);
        } else if (o instanceof NetworkHelper.ItemEquipPacket p) {
            equip(c, s.character, p.instanceId);
        } else if (o instanceof NetworkHelper.ItemUnequipPacket p) {
            unequip(s.character, p.instanceId);
            sendInventory(c, s.character);
        } else if (o instanceof NetworkHelper.ItemDropPacket p) {
            drop(c, s.character, p);
        } else if (o instanceof NetworkHelper.ItemPickupPacket p) {
            pickup(c, s.character, p.entityId);
        } else if (o instanceof NetworkHelper.PlayerStatsRequestPacket) {
            c.sendTCP(playerStats(s.character));
        } else if (o instanceof NetworkHelper.LogoutToSelectPacket) {
            NetworkHelper.LogoutResponsePacket r = new NetworkHelper.LogoutResponsePacket();
            r.success = true;
            leaveWorld(s);
            s.character = null;
            c.sendTCP(r);
        } else if (o instanceof NetworkHelper.ClientErrorReportPacket p) {
            System.out.println("[STAND-IN] Relatório de erro do cliente " + p.reportId + " (" + p.build + "): " + p.summary);
            NetworkHelper.ClientErrorReportAck ack = new NetworkHelper.ClientErrorReportAck();
            ack.reportId = p.reportId;
            c.sendTCP(ack);
        } else {
            PanelReplies.handle(this, c, o);
        }
    }

    // ---- Contas e personagens ---------------------------------------------------------------

    private void login(Connection c, NetworkHelper.LoginPacket p) {
        NetworkHelper.LoginResponse r = new NetworkHelper.LoginResponse();
        Integer id = p.token != null && !p.token.isBlank() ? accounts.accountForToken(p.token)
                : accounts.check(p.username, p.password);
        if (id == null) {
            r.success = false;
            r.message = p.token != null && !p.token.isBlank() ? "Your session has expired. Please log in again."
                    : "Wrong account name or password.";
            c.sendTCP(r);
            return;
        }
        Session s = open(c, id);
        r.success = true;
        r.accountId = id;
        r.token = accounts.issueToken(id);
        c.sendTCP(r);
        c.sendTCP(Catalogs.itemVersion());
        System.out.println("[STAND-IN] Login: " + s.accountName);
    }

    /** Sessão lembrada: uma conexão nova que já traz o token da conta. */
    private Session resume(Connection c, String token) {
        Integer id = accounts.accountForToken(token);
        if (id == null) return null;
        Session s = open(c, id);
        c.sendTCP(Catalogs.itemVersion());
        return s;
    }

    private Session open(Connection c, int accountId) {
        Session s = new Session();
        s.accountId = accountId;
        s.accountName = accounts.nameOf(accountId);
        s.staff = staffAccount != null && staffAccount == accountId;
        s.connection = c;
        sessions.put(c.getID(), s);
        return s;
    }

    private static String tokenOf(Object o) {
        if (o instanceof NetworkHelper.CharacterListPacket p) return p.token;
        if (o instanceof NetworkHelper.CharacterCreatePacket p) return p.token;
        if (o instanceof NetworkHelper.CharacterDeleteRequestPacket p) return p.token;
        if (o instanceof JoinGamePacket p) return p.token;
        return null;
    }

    private List<CharacterInfo> charactersOf(int accountId) {
        return characters.computeIfAbsent(accountId, k -> new ArrayList<>());
    }

    private NetworkHelper.CharacterResponse createCharacter(Session s, NetworkHelper.CharacterCreatePacket p) {
        NetworkHelper.CharacterResponse r = new NetworkHelper.CharacterResponse();
        String name = p.name == null ? "" : p.name.trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || byName.containsKey(name.toLowerCase(Locale.ROOT))) {
            r.message = "This name is already taken.";
            return r;
        }
        Vocation voc = Vocation.fromId(p.vocationId);
        if (voc == Vocation.NONE) voc = Vocation.fromName(p.className);
        CharacterInfo ch = new CharacterInfo();
        ch.name = name;
        ch.dbId = nextCharacterId++;
        ch.accountId = s.accountId;
        ch.worldName = WORLD_NAME;
        ch.role = s.staff ? StaffRole.GM : StaffRole.PLAYER;
        ch.vocationId = voc.id;
        ch.vocationChosen = true;
        ch.className = voc.legacyClass;
        ch.level = 1;
        ch.experienceBase = CombatFormulas.getTotalXpForLevel(1);
        ch.experienceNext = CombatFormulas.getTotalXpForLevel(2);
        ch.hp = ch.maxHp = GameConfig.getMaxHealthForLevel(ch.level, voc.id);
        ch.mp = ch.maxMp = GameConfig.getMaxManaForLevel(ch.level, voc.id);
        ch.skillMelee = ch.skillDistance = ch.skillDefense = GameConfig.START_SKILL;
        ch.skillMagic = 0;
        ch.gold = GameConfig.STARTER_GOLD;
        ch.speed = GameConfig.BASE_SPEED;
        ch.x = SPAWN_X;
        ch.y = SPAWN_Y;
        ch.z = SPAWN_Z;
        int weapon = voc.usesBow() ? GameConfig.STARTER_BOW_ID : voc.usesWand() ? GameConfig.STARTER_WAND_ID
                : GameConfig.STARTER_SWORD_ID;
        setEquip(ch, Catalogs.ITEMS.get(weapon), give(ch, weapon, 1).id);
        setEquip(ch, Catalogs.ITEMS.get(Catalogs.LEATHER_ARMOR), give(ch, Catalogs.LEATHER_ARMOR, 1).id);
        give(ch, Catalogs.HEALTH_POTION, GameConfig.STARTER_POTIONS);
        give(ch, Catalogs.MANA_POTION, GameConfig.STARTER_POTIONS);
        if (voc.usesBow()) give(ch, GameConfig.ARROW_TEMPLATE_ID, 100);
        give(ch, 30, 1);
        give(ch, 34, 1);
        for (NetworkHelper.SpellInfo sp : Catalogs.SPELLS.values()) {
            if ("LEVEL".equals(sp.unlock) && sp.vocations.contains(voc.name())) ch.learnedSpells.add(sp.id);
        }
        for (int i = 0; i < NetworkHelper.HUD_SPELL_SLOTS; i++) {
            ch.spellSlots.add(i < ch.learnedSpells.size() ? ch.learnedSpells.get(ch.learnedSpells.size() - 1 - i) : 0);
        }
        charactersOf(s.accountId).add(ch);
        byName.put(name.toLowerCase(Locale.ROOT), ch);
        r.success = true;
        r.message = "Character created.";
        return r;
    }

    // ---- Mundo ------------------------------------------------------------------------------

    private void enterWorld(Connection c, CharacterInfo ch) {
        c.sendTCP(ch);
        c.sendTCP(WorldClock.packet());
        c.sendTCP(Catalogs.spellCatalog(null));
        c.sendTCP(spellState(ch));
        NetworkHelper.NpcListPacket npcList = new NetworkHelper.NpcListPacket();
        npcList.npcs.addAll(npcs);
        c.sendTCP(npcList);
        MobPackets.MobSpawn spawn = new MobPackets.MobSpawn();
        for (MobInfo m : mobs) if (!m.dead) spawn.mobs.add(m);
        for (Map.Entry<CharacterInfo, MobInfo> e : players.entrySet()) {
            if (e.getKey() != ch && e.getKey().z == ch.z) spawn.mobs.add(e.getValue());
        }
        c.sendTCP(spawn);
        if (!players.containsKey(ch)) {
            MobPackets.MobSpawn me = new MobPackets.MobSpawn();
            me.mobs.add(playerMob(ch));
            me.playSpawnEffect = true;
            toOthers(ch, me);
        }
        List<NetworkHelper.DroppedItemInfo> items = new ArrayList<>(ground.values());
        if (!items.isEmpty()) {
            NetworkHelper.DroppedItemSpawnPacket drops = new NetworkHelper.DroppedItemSpawnPacket();
            drops.items = items.toArray(new NetworkHelper.DroppedItemInfo[0]);
            c.sendTCP(drops);
        }
        System.out.println("[STAND-IN] " + ch.name + " entrou no mundo em " + (int) ch.x + "," + (int) ch.y + "," + ch.z);
    }

    private void move(Connection c, CharacterInfo ch, MoveRequestPacket p) {
        int tx = (int) Math.floor(p.targetX / GameConfig.TILE_SIZE);
        int ty = (int) Math.floor(p.targetY / GameConfig.TILE_SIZE);
        if (tx < 0 || ty < 0 || tx >= MAP_SIZE || ty >= MAP_SIZE) {
            c.sendTCP(new PositionCorrectionPacket(ch.x, ch.y, ch.z, p.sequenceId, true));
            return;
        }
        MobInfo me = players.get(ch);
        if (me != null && (tx != ch.x || ty != ch.y)) {
            MobPackets.MobMove m = new MobPackets.MobMove();
            m.entityId = me.entityId;
            m.direction = me.direction = tx > ch.x ? 3 : tx < ch.x ? 2 : ty > ch.y ? 1 : 0;
            m.x = me.x = tx;
            m.y = me.y = ty;
            m.z = me.z = ch.z;
            m.speed = me.speed;
            m.isMoving = true;
            m.seq = me.moveSeq = p.sequenceId;
            toOthers(ch, m);
        }
        ch.x = tx;
        ch.y = ty;
    }

    /** O MobInfo com que os outros veem o personagem; criado quando ele entra no mundo. */
    private MobInfo playerMob(CharacterInfo ch) {
        MobInfo m = new MobInfo();
        m.entityId = nextEntityId++;
        m.mobName = ch.name;
        m.mobType = "PLAYER";
        m.className = ch.className;
        m.role = ch.role;
        m.level = ch.level;
        m.hp = ch.hp;
        m.maxHp = ch.maxHp;
        m.speed = ch.speed;
        m.x = ch.x;
        m.y = ch.y;
        m.z = ch.z;
        m.outfitColor1 = ch.outfitColor1;
        m.outfitColor2 = ch.outfitColor2;
        m.outfitColor3 = ch.outfitColor3;
        m.outfitColor4 = ch.outfitColor4;
        players.put(ch, m);
        return m;
    }

    /** Saída do mundo (logout, troca de personagem, desconexão): some para os outros e larga grupo e troca. */
    private void leaveWorld(Session s) {
        MobInfo me = s.character == null ? null : players.remove(s.character);
        if (me == null) return;
        MobPackets.MobDespawn gone = new MobPackets.MobDespawn();
        gone.entityId = me.entityId;
        gone.reason = MobPackets.MobDespawn.REASON_REMOVED;
        toOthers(s.character, gone);
        PanelReplies.left(this, s.connection);
    }

    /** Seguir um jogador visível no mesmo andar; sem alvo, para de seguir. */
    private void follow(Connection c, CharacterInfo ch, String target) {
        NetworkHelper.FollowStatePacket r = new NetworkHelper.FollowStatePacket();
        for (Map.Entry<CharacterInfo, MobInfo> e : players.entrySet()) {
            if (target != null && e.getKey() != ch && e.getKey().z == ch.z && e.getKey().name.equalsIgnoreCase(target)) {
                r.target = e.getKey().name;
                r.entityId = e.getValue().entityId;
            }
        }
        if (target != null && r.target == null) r.message = target + " is not here.";
        c.sendTCP(r);
    }

    /** Rota no mesmo andar: passos de um tile em linha reta até o destino (o stand-in não conhece obstáculos). */
    private static NetworkHelper.RoutePacket route(CharacterInfo ch, NetworkHelper.RouteRequestPacket p) {
        NetworkHelper.RoutePacket r = new NetworkHelper.RoutePacket();
        r.targetX = p.x;
        r.targetY = p.y;
        r.targetZ = p.z;
        r.found = p.z == ch.z;
        if (!r.found) return r;
        int x0 = (int) ch.x, y0 = (int) ch.y;
        int n = Math.max(Math.abs(p.x - x0), Math.abs(p.y - y0));
        r.xs = new int[n + 1];
        r.ys = new int[n + 1];
        r.zs = new int[n + 1];
        r.portal = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            r.xs[i] = x0 + Math.round((p.x - x0) * (float) i / Math.max(1, n));
            r.ys[i] = y0 + Math.round((p.y - y0) * (float) i / Math.max(1, n));
            r.zs[i] = ch.z;
        }
        return r;
    }

    /** O personagem com este nome, no mundo ou não; null se não existe. */
    CharacterInfo character(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    boolean inWorld(CharacterInfo ch) {
        return players.containsKey(ch);
    }

    private void chat(CharacterInfo ch, NetworkHelper.ChatMessagePacket p) {
        if (p.message == null || p.message.isBlank()) return;
        NetworkHelper.ChatMessagePacket out = new NetworkHelper.ChatMessagePacket();
        out.sender = ch.name;
        out.message = p.message;
        out.channel = p.channel;
        out.target = p.target;
        out.time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (Session other : sessions.values()) {
            if (other.character == null) continue;
            if (p.channel == 4 && other.character != ch
                    && (p.target == null || !p.target.equalsIgnoreCase(other.character.name))) continue;
            other.connection.sendTCP(out);
        }
    }

    /** Manda aos outros que estão no mundo, no mesmo andar. */
    private void toOthers(CharacterInfo ch, Object packet) {
        for (Session s : sessions.values()) {
            if (s.character != ch && players.containsKey(s.character) && s.character.z == ch.z) s.connection.sendTCP(packet);
        }
    }

    /** Manda a todos que estão no mundo. */
    private void toWorld(Object packet) {
        for (Session s : sessions.values()) {
            if (s.character != null) s.connection.sendTCP(packet);
        }
    }

    // ---- Combate ----------------------------------------------------------------------------

    private MobInfo mobNear(float x, float y, float reach) {
        MobInfo best = null;
        float bestD = reach;
        for (MobInfo m : mobs) {
            if (m.dead) continue;
            float d = Math.max(Math.abs(m.x - x), Math.abs(m.y - y));
            if (d <= bestD) {
                best = m;
                bestD = d;
            }
        }
        return best;
    }

    private MobInfo mobById(int entityId) {
        for (MobInfo m : mobs) if (m.entityId == entityId && !m.dead) return m;
        return null;
    }

    private ItemTemplate equipped(CharacterInfo ch, int instanceId) {
        ItemInfo it = itemById(ch, instanceId);
        return it == null ? null : Catalogs.ITEMS.get(it.templateId);
    }

    /** Ataques da barra (0 básico, 11 básico do mago, 1-3 golpes em área). */
    private void attack(Connection c, CharacterInfo ch, NetworkHelper.SkillRequestPacket p) {
        List<MobInfo> targets = new ArrayList<>();
        if (p.skillId == 0 || p.skillId == 11) {
            MobInfo m = mobNear(p.x, p.y, 1f);
            if (m != null) targets.add(m);
        } else if (p.skillId >= 1 && p.skillId <= 3) {
            for (MobInfo m : mobs) {
                if (!m.dead && Math.abs(m.x - p.x) <= 1.5f && Math.abs(m.y - p.y) <= 1.5f) targets.add(m);
            }
        }
        Vocation voc = Vocation.fromId(ch.vocationId);
        for (MobInfo m : targets) {
            int damage;
            byte result = HitOutcome.HIT;
            String element = "PHYSICAL";
            if (voc.usesWand()) {
                ItemTemplate wand = equipped(ch, ch.equipWand);
                int atk = wand != null ? wand.attack : CombatFormulas.FIST_ATTACK;
                element = wand != null && wand.element != null ? wand.element : "ENERGY";
                damage = (int) Math.round(CombatFormulas.normalRandom(atk / 2, atk)
                        * CombatFormulas.magicPower(ch.level, ch.skillMagic));
            } else if (voc.usesBow()) {
                ItemTemplate bow = equipped(ch, ch.equipBow);
                ItemInfo arrow = arrowOf(ch);
                int dist = (int) Math.max(Math.abs(m.x - ch.x), Math.abs(m.y - ch.y));
                if (arrow == null) {
                    damage = 0;
                    result = HitOutcome.MISS;
                } else {
                    useArrow(c, ch, arrow);
                    int atk = (bow != null ? bow.attack : 0) + Catalogs.ITEMS.get(arrow.templateId).attack;
                    boolean hit = java.util.concurrent.ThreadLocalRandom.current().nextInt(100)
                            < CombatFormulas.distanceHitChance(ch.skillDistance, dist, false);
                    damage = hit ? CombatFormulas.rollPhysicalDamage(
                            CombatFormulas.distanceAttackValue(ch.level, ch.skillDistance, atk)) : 0;
                    if (!hit) result = HitOutcome.MISS;
                }
            } else {
                ItemTemplate sword = equipped(ch, ch.equipWeapon);
                int atk = sword != null ? sword.attack : CombatFormulas.FIST_ATTACK;
                damage = CombatFormulas.rollPhysicalDamage(CombatFormulas.meleeAttackValue(ch.level, ch.skillMelee, atk));
            }
            int rolled = damage;
            damage = CombatFormulas.applyCritical(damage);
            int type = damage > rolled ? 2 : 0;
            if ("PHYSICAL".equals(element) && result == HitOutcome.HIT) {
                damage = CombatFormulas.applyArmor(damage, m.armor);
                if (damage == 0) result = HitOutcome.ARMOR;
            }
            hitMob(c, ch, m, damage, element, type, result);
        }
    }

    private ItemInfo arrowOf(CharacterInfo ch) {
        for (ItemInfo it : ch.inventory) {
            ItemTemplate t = Catalogs.ITEMS.get(it.templateId);
            if (t != null && "AMMUNITION".equals(t.type) && it.count > 0) return it;
        }
        return null;
    }

    private void useArrow(Connection c, CharacterInfo ch, ItemInfo arrow) {
        arrow.count--;
        if (arrow.count <= 0) ch.inventory.remove(arrow);
        NetworkHelper.ProgressUpdatePacket p = new NetworkHelper.ProgressUpdatePacket().fill(ch);
        p.itemId = arrow.id;
        p.itemCount = arrow.count;
        c.sendTCP(p);
    }

    private void hitMob(Connection c, CharacterInfo ch, MobInfo m, int damage, String element, int type, byte result) {
        m.hp = Math.max(0, m.hp - damage);
        MobPackets.MobDamagePacket d = new MobPackets.MobDamagePacket();
        d.entityId = m.entityId;
        d.damage = damage;
        d.element = element;
        d.type = type;
        d.result = result;
        d.hp = m.hp;
        d.maxHp = m.maxHp;
        toWorld(d);
        if (m.hp > 0) return;
        m.dead = true;
        MobPackets.MobDespawn gone = new MobPackets.MobDespawn();
        gone.entityId = m.entityId;
        gone.reason = MobPackets.MobDespawn.REASON_REMOVED;
        toWorld(gone);
        timer.schedule(() -> respawn(m), RESPAWN_MS, TimeUnit.MILLISECONDS);

        int oldLevel = ch.level;
        ch.experience += CombatFormulas.calculateKillExperience(ch.level, m.level, m.mobType);
        ch.level = CombatFormulas.getLevelForXp(ch.experience);
        ch.experienceBase = CombatFormulas.getTotalXpForLevel(ch.level);
        ch.experienceNext = CombatFormulas.getTotalXpForLevel(ch.level + 1);
        if (ch.level != oldLevel) {
            ch.maxHp = GameConfig.getMaxHealthForLevel(ch.level, ch.vocationId);
            ch.maxMp = GameConfig.getMaxManaForLevel(ch.level, ch.vocationId);
            ch.hp = ch.maxHp;
            ch.mp = ch.maxMp;
            c.sendTCP(ch);
        } else {
            c.sendTCP(new NetworkHelper.ProgressUpdatePacket().fill(ch));
        }
    }

    private void respawn(MobInfo m) {
        synchronized (this) {
            m.dead = false;
            m.hp = m.maxHp;
            MobPackets.MobSpawn spawn = new MobPackets.MobSpawn();
            spawn.mobs.add(m);
            spawn.playSpawnEffect = true;
            toWorld(spawn);
        }
    }

    // ---- Magias -----------------------------------------------------------------------------

    private NetworkHelper.SpellStatePacket spellState(CharacterInfo ch) {
        NetworkHelper.SpellStatePacket p = new NetworkHelper.SpellStatePacket();
        p.learned.addAll(ch.learnedSpells);
        p.slots.addAll(ch.spellSlots);
        return p;
    }

    private void castSpell(Connection c, CharacterInfo ch, NetworkHelper.SpellCastPacket p) {
        NetworkHelper.SpellInfo sp = Catalogs.SPELLS.get(p.spellId);
        if (sp == null || !ch.learnedSpells.contains(sp.id)) {
            message(c, 1, "You have not learned this spell.");
            return;
        }
        MobInfo target = sp.needTarget ? mobById(p.targetEntityId) : null;
        if (sp.needTarget && target == null) {
            message(c, 1, "You need a target.");
            return;
        }
        if (ch.mp < sp.mana) {
            message(c, 1, "You do not have enough mana.");
            return;
        }
        ch.mp -= sp.mana;
        int[] power = Catalogs.SPELL_POWER.get(sp.id);
        int amount = (int) Math.round(CombatFormulas.normalRandom(power[0], power[1])
                * CombatFormulas.magicPower(ch.level, ch.skillMagic));
        NetworkHelper.SpellEffectPacket fx = new NetworkHelper.SpellEffectPacket();
        fx.z = ch.z;
        fx.effectId = sp.effectId;
        fx.missileId = sp.missileId;
        fx.fromX = ch.x;
        fx.fromY = ch.y;
        fx.toX = target != null ? target.x : ch.x;
        fx.toY = target != null ? target.y : ch.y;
        fx.tilesX.add((int) fx.toX);
        fx.tilesY.add((int) fx.toY);
        toWorld(fx);
        if (target != null) {
            hitMob(c, ch, target, amount, sp.element, 0, HitOutcome.HIT);
        } else {
            ch.hp = Math.min(ch.maxHp, ch.hp + amount);
        }
        NetworkHelper.SpellCooldownPacket cd = new NetworkHelper.SpellCooldownPacket();
        cd.spellId = sp.id;
        cd.spellCooldownMs = sp.cooldownMs;
        cd.groupIds.add("healing".equals(sp.groups) ? 2 : 1);
        cd.groupCooldownMs.add(sp.groupCooldownMs);
        c.sendTCP(cd);
        c.sendTCP(stats(ch));
    }

    private void buySpell(Connection c, CharacterInfo ch, NetworkHelper.SpellBuyPacket p) {
        NetworkHelper.SpellInfo sp = Catalogs.SPELLS.get(p.spellId);
        NetworkHelper.NpcInfo npc = npcById(p.npcId);
        if (sp == null || npc == null || !"SPELLS".equals(npc.type) || ch.learnedSpells.contains(sp.id)) return;
        if (ch.gold < sp.price) {
            message(c, 1, "You do not have enough gold.");
            return;
        }
        ch.gold -= sp.price;
        ch.learnedSpells.add(sp.id);
        c.sendTCP(spellState(ch));
        c.sendTCP(new NetworkHelper.ProgressUpdatePacket().fill(ch));
    }

    // ---- Itens ------------------------------------------------------------------------------

    static ItemInfo itemById(CharacterInfo ch, int instanceId) {
        if (instanceId <= 0) return null;
        for (ItemInfo it : ch.inventory) if (it.id == instanceId) return it;
        return null;
    }

    /** Põe o item no primeiro espaço livre (empilha se já houver o mesmo). */
    ItemInfo give(CharacterInfo ch, int templateId, int count) {
        ItemTemplate t = Catalogs.ITEMS.get(templateId);
        if (t.slot == NetworkHelper.SlotType.NONE) {
            for (ItemInfo it : ch.inventory) {
                if (it.templateId == templateId) {
                    it.count += count;
                    return it;
                }
            }
        }
        int slot = 0;
        while (slotTaken(ch, slot)) slot++;
        ItemInfo it = new ItemInfo(nextItemId++, templateId, t.name, count, slot);
        ch.inventory.add(it);
        return it;
    }

    private static boolean slotTaken(CharacterInfo ch, int slot) {
        for (ItemInfo it : ch.inventory) if (it.slot == slot) return true;
        return false;
    }

    private void useItem(Connection c, CharacterInfo ch, NetworkHelper.ItemUsePacket p) {
        ItemInfo it = itemById(ch, p.instanceId);
        int[] heal = it == null ? null : Catalogs.POTIONS.get(it.templateId);
        if (heal == null) {
            message(c, 0, "You cannot use this object.");
            return;
        }
        ch.hp = Math.min(ch.maxHp, ch.hp + CombatFormulas.normalRandom(heal[0], heal[1]));
        ch.mp = Math.min(ch.maxMp, ch.mp + CombatFormulas.normalRandom(heal[2], heal[3]));
        if (--it.count <= 0) ch.inventory.remove(it);
        c.sendTCP(stats(ch));
        sendInventory(c, ch);
    }

    private void equip(Connection c, CharacterInfo ch, int instanceId) {
        ItemInfo it = itemById(ch, instanceId);
        ItemTemplate t = it == null ? null : Catalogs.ITEMS.get(it.templateId);
        if (t == null || t.slot == NetworkHelper.SlotType.NONE) {
            message(c, 0, "You cannot equip this object.");
            return;
        }
        setEquip(ch, t, instanceId);
        sendInventory(c, ch);
    }

    private static void setEquip(CharacterInfo ch, ItemTemplate t, int id) {
        switch (t.slot) {
            case HELMET -> ch.equipHelmet = id;
            case ARMOR -> ch.equipArmor = id;
            case LEGS -> ch.equipLegs = id;
            case BOOTS -> ch.equipBoots = id;
            case WEAPON -> ch.equipWeapon = id;
            case SHIELD -> ch.equipShield = id;
            case AMULET -> ch.equipAmulet = id;
            case RING -> ch.equipRing = id;
            case NECKLACE -> ch.equipNecklace = id;
            case BACKPACK -> ch.equipBackpack = id;
            case BELT -> ch.equipBelt = id;
            case GLOVES -> ch.equipGlovesL = id;
            case WAND -> ch.equipWand = id;
            case BOW -> ch.equipBow = id;
            case QUIVER -> ch.equipQuiver = id;
            default -> {
            }
        }
    }

    static void unequip(CharacterInfo ch, int id) {
        if (ch.equipHelmet == id) ch.equipHelmet = 0;
        if (ch.equipArmor == id) ch.equipArmor = 0;
        if (ch.equipLegs == id) ch.equipLegs = 0;
        if (ch.equipBoots == id) ch.equipBoots = 0;
        if (ch.equipWeapon == id) ch.equipWeapon = 0;
        if (ch.equipShield == id) ch.equipShield = 0;
        if (ch.equipAmulet == id) ch.equipAmulet = 0;
        if (ch.equipRing == id) ch.equipRing = 0;
        if (ch.equipNecklace == id) ch.equipNecklace = 0;
        if (ch.equipBackpack == id) ch.equipBackpack = 0;
        if (ch.equipBelt == id) ch.equipBelt = 0;
        if (ch.equipGlovesL == id) ch.equipGlovesL = 0;
        if (ch.equipWand == id) ch.equipWand = 0;
        if (ch.equipBow == id) ch.equipBow = 0;
        if (ch.equipQuiver == id) ch.equipQuiver = 0;
    }

    private void drop(Connection c, CharacterInfo ch, NetworkHelper.ItemDropPacket p) {
        ItemInfo it = itemById(ch, p.instanceId);
        if (it == null) return;
        int count = p.count <= 0 || p.count > it.count ? it.count : p.count;
        it.count -= count;
        if (it.count <= 0) {
            ch.inventory.remove(it);
            unequip(ch, it.id);
        }
        if (!p.destroy) {
            NetworkHelper.DroppedItemInfo d = new NetworkHelper.DroppedItemInfo(nextEntityId++, it.templateId, count, ch.x, ch.y, ch.z);
            ground.put(d.entityId, d);
            NetworkHelper.DroppedItemSpawnPacket spawn = new NetworkHelper.DroppedItemSpawnPacket();
            spawn.item = d;
            toWorld(spawn);
        }
        sendInventory(c, ch);
    }

    private void pickup(Connection c, CharacterInfo ch, int entityId) {
        NetworkHelper.DroppedItemInfo d = ground.remove(entityId);
        if (d == null) return;
        give(ch, d.templateId, d.count);
        NetworkHelper.DroppedItemDespawnPacket gone = new NetworkHelper.DroppedItemDespawnPacket();
        gone.entityId = entityId;
        toWorld(gone);
        sendInventory(c, ch);
    }

    static void sendInventory(Connection c, CharacterInfo ch) {
        NetworkHelper.InventoryUpdatePacket p = new NetworkHelper.InventoryUpdatePacket();
        p.character = ch;
        c.sendTCP(p);
    }

    // ---- Estado -----------------------------------------------------------------------------

    private static NetworkHelper.StatsUpdatePacket stats(CharacterInfo ch) {
        NetworkHelper.StatsUpdatePacket s = new NetworkHelper.StatsUpdatePacket();
        s.hp = ch.hp;
        s.maxHp = ch.maxHp;
        s.mp = ch.mp;
        s.maxMp = ch.maxMp;
        s.staminaSeconds = ch.staminaSeconds;
        return s;
    }

    private NetworkHelper.PlayerStatsPacket playerStats(CharacterInfo ch) {
        NetworkHelper.PlayerStatsPacket p = new NetworkHelper.PlayerStatsPacket();
        int[] ids = {ch.equipHelmet, ch.equipArmor, ch.equipLegs, ch.equipBoots, ch.equipShield};
        for (int id : ids) {
            ItemTemplate t = equipped(ch, id);
            if (t == null) continue;
            p.armor += t.armor;
            p.defense += t.defense;
        }
        p.capacity = Math.round(ch.maxCap);
        p.speedBase = ch.speed;
        for (String e : NetworkHelper.PlayerStatsPacket.ELEMENTS) {
            p.elements.add(e);
            p.resist.add(0f);
            p.resistItems.add(0f);
            p.resistGems.add(0f);
        }
        return p;
    }

    static void message(Connection c, int type, String text) {
        NetworkHelper.ServerMessagePacket m = new NetworkHelper.ServerMessagePacket();
        m.type = type;
        m.message = text;
        c.sendTCP(m);
    }
}
