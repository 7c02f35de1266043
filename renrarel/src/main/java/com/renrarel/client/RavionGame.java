package com.renrarel.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.google.gson.Gson;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.assets.CatalogCache;
import com.renrarel.client.assets.IconAtlas;
import com.renrarel.client.i18n.Names;
import com.renrarel.client.i18n.T;
import com.renrarel.client.screens.CharacterSelectScreen;
import com.renrarel.client.screens.LoginScreen;
import com.renrarel.client.screens.UpdateScreen;
import com.renrarel.client.spells.ClientSpellBook;
import com.renrarel.client.ui.CountingBatch;
import com.renrarel.client.ui.UiTokens;
import com.renrarel.client.world.WeatherState;
import com.renrarel.client.world.WorldTime;
import com.renrarel.shared.GameConfig;
import com.renrarel.shared.GameSettings;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.WorldClock;
import com.renrarel.shared.models.OutfitPartInfo;
import com.renrarel.shared.models.ServerConfig;
import com.renrarel.shared.net.SecureNet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * O jogo: estado compartilhado entre as telas (batch, conexão, preferências, catálogos) e o
 * ouvinte global dos pacotes que não pertencem a uma tela.
 *
 * <p>Construtor e inicializadores estáticos não tocam em {@code Gdx.*} nem em classes do
 * lwjgl3/android: o desktop lê {@link #WINDOW_ICONS} antes de o app existir e o Android carrega
 * esta classe de um dex pelo nome.
 */
public class RavionGame extends Game {

    /** Ícones da janela (arquivos de boot). */
    public static final String[] WINDOW_ICONS = {"ui/icon-16.png", "ui/icon-32.png", "ui/icon-64.png"};

    /** Tempo de trabalho do quadro, ms: média e pior do último segundo. */
    public static volatile float workAvgMs, workMaxMs;

    private static final String PREFS = "ravion";
    private static final String P_ACCOUNT = "sessionAccount";
    private static final String P_TOKEN = "sessionToken";
    private static final String ITEMS = "items";

    public SpriteBatch batch;
    public Client client;
    public Preferences prefs;
    /** id → template, já traduzido; preenchido fora da thread de render. */
    public final Map<Integer, NetworkHelper.ItemTemplate> itemTemplates = new ConcurrentHashMap<>();
    public final ClientSpellBook spellBook = new ClientSpellBook();
    public boolean mobileUi;
    public GameMusic music;

    public String loginNotice;
    public String authUrl;
    public String authToken;
    public String serverHost;
    public String serverPublicKey;
    public int serverTcpPort, serverUdpPort;
    public int accountId;
    public volatile List<OutfitPartInfo> ownedOutfits;
    public volatile Consumer<NetworkHelper.DevTestPacket> devTestListener;

    // Alvo configurado no server_config.json, para o qual returnHome() volta.
    private String homeHost, homeKey;
    private int homeTcp, homeUdp;
    private String cdnBaseUrl;
    private boolean localAssets;
    private boolean assetsReady;

    // Textos em inglês de cada template, guardados antes da tradução.
    private final Map<Integer, String> englishNames = new ConcurrentHashMap<>();
    private final Map<Integer, String> englishDescriptions = new ConcurrentHashMap<>();

    // Ícones soltos (fora do atlas) por caminho; null = arquivo ausente. Só na thread de render.
    private final Map<String, TextureRegion> itemTextures = new HashMap<>();

    // Catálogo de itens em transferência: pedaços por índice, ou templates até o "last".
    private byte[][] chunks;
    private String chunkHash;
    private int chunksLeft;
    private final List<NetworkHelper.ItemTemplate> syncing = new ArrayList<>();

    /** Fechamento pedido pelo próprio cliente: o ouvinte não trata como queda. */
    private volatile boolean closingQuietly;

    private long workWindowStart;
    private float workSum, workMax;
    private int workFrames;

    public RavionGame() {
    }

    @Override
    public void create() {
        GpuStatics.forgetAll();
        CrashLog.teeErrors();
        CrashTrail.begin();
        prefs = Gdx.app.getPreferences(PREFS);
        T.init(prefs);
        SecureNet.clientBuild = buildNumber(BuildInfo.build());
        SecureNet.clientLang = T::language;
        SecureNet.outdatedText = () -> T.t("net.outdated");

        ServerConfig config = readConfig();
        ServerConfig.Profile profile = config != null ? config.getActiveProfile() : null;
        if (profile == null) System.err.println("[CONFIG] server_config.json sem perfil ativo: usando localhost.");
        homeHost = profile != null && profile.serverIp != null ? profile.serverIp.trim() : "localhost";
        homeTcp = profile != null && profile.portTcp > 0 ? profile.portTcp : GameConfig.PORT_TCP;
        homeUdp = profile != null && profile.portUdp > 0 ? profile.portUdp : GameConfig.PORT_UDP;
        homeKey = config != null ? config.publicKeyFor(profile) : null;
        authUrl = profile != null ? profile.authUrl : null;
        cdnBaseUrl = profile != null ? profile.cdnBaseUrl : null;
        localAssets = profile != null && Boolean.TRUE.equals(profile.localAssets);
        serverHost = homeHost;
        serverTcpPort = homeTcp;
        serverUdpPort = homeUdp;
        serverPublicKey = homeKey;

        mobileUi = onAndroid() || Vistoria.mobileUi() || (config != null && config.mobileUi);
        UiTokens.setMobile(mobileUi);

        batch = new CountingBatch();

        FrameRate.load(prefs);
        FrameRate.loadVsync(prefs);
        ScreenMode.load(prefs);
        WorldResolution.load(prefs);
        BackgroundHold.watchContext();
        DeviceMemory.watch();
        AndroidWifi.acquire();

        // Um único Client para a execução inteira: a SecureSerialization recusa uma segunda conexão.
        client = SecureNet.newClient(1 << 20, 1 << 20);
        NetworkHelper.register(client);
        client.addListener(network);
        client.start();

        Runnable next = () -> setScreen(rememberedSession()
                ? new CharacterSelectScreen(this) : new LoginScreen(this));
        if (cdnBaseUrl != null && !cdnBaseUrl.isBlank()) {
            setScreen(new UpdateScreen(this, cdnBaseUrl.trim(), next));
        } else {
            if (localAssets) AssetStore.useLocalDir();
            onAssetsReady();
            OpeningCrashReport.start(this);
            next.run();
        }
    }

    /** Lê o server_config.json (arquivo de boot); null quando ausente ou ilegível. */
    private static ServerConfig readConfig() {
        try {
            return new Gson().fromJson(AssetStore.file("server_config.json").readString("UTF-8"),
                    ServerConfig.class);
        } catch (RuntimeException e) {
            System.err.println("[CONFIG] server_config.json ilegível: " + e);
            return null;
        }
    }

    /** Número do build para o handshake: os dígitos da versão; 0 no build de desenvolvimento. */
    static long buildNumber(String version) {
        if (version == null || BuildInfo.isDev()) return 0;
        String digits = version.replaceAll("\\D", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException tooLong) {
            return 0;
        }
    }

    /** Sessão lembrada ("Lembrar-me"): vira a sessão atual. */
    private boolean rememberedSession() {
        if (!prefs.getBoolean("rememberMe", false)) return false;
        String blob = prefs.getString(P_TOKEN, "");
        int account = prefs.getInteger(P_ACCOUNT, 0);
        if (blob.isEmpty() || account <= 0) return false;
        String token = TokenVault.reveal(blob);
        if (token == null || token.isEmpty()) {
            clearCredentials();
            return false;
        }
        // Sessão gravada em claro antes do Keystore: cifra agora.
        if (TokenVault.needsUpgrade(blob)) saveCredentials(account, token);
        else setSession(account, token);
        return true;
    }

    /** Assets prontos (locais ou do CDN): cria o que depende deles. Só a primeira chamada vale. */
    public void onAssetsReady() {
        if (assetsReady) return;
        assetsReady = true;
        music = new GameMusic(prefs);
        AssetStore.prepareAudioInBackground();
    }

    @Override
    public void render() {
        float dt = Gdx.graphics.getDeltaTime();
        long start = System.nanoTime();
        Vistoria.tick(getScreen(), dt);
        super.render();
        Vistoria.afterRender(getScreen());
        workTime((System.nanoTime() - start) / 1_000_000f);
        CrashTrail.tick(dt);
        if (music != null) music.update(dt);
        FrameRate.endFrame();
    }

    /** Acumula o tempo de trabalho do quadro e publica média e pico a cada segundo. */
    private void workTime(float ms) {
        workSum += ms;
        workFrames++;
        workMax = Math.max(workMax, ms);
        long now = System.currentTimeMillis();
        if (now - workWindowStart < 1000) return;
        workAvgMs = workSum / workFrames;
        workMaxMs = workMax;
        workWindowStart = now;
        workSum = 0f;
        workMax = 0f;
        workFrames = 0;
    }

    @Override
    public void pause() {
        CrashTrail.background();
        if (music != null) music.pause();
        super.pause();
    }

    @Override
    public void resume() {
        // Contexto GL recriado em segundo plano: no Android o app é reaberto do zero.
        if (BackgroundHold.contextLost() && BackgroundHold.restartApp()) return;
        CrashTrail.foreground();
        super.resume();
        if (music != null) music.resume();
    }

    @Override
    public void dispose() {
        CrashTrail.closed();
        super.dispose();
        if (music != null) music.dispose();
        disconnectQuietly();
        AndroidWifi.release();
        for (TextureRegion region : itemTextures.values()) {
            if (region != null) region.getTexture().dispose();
        }
        itemTextures.clear();
        if (batch != null) batch.dispose();
    }

    public boolean onAndroid() {
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
    }

    /** Origem (esquema://host[:porta]) da authUrl; "" sem site configurado. */
    public String siteUrl() {
        if (authUrl == null || authUrl.isBlank()) return "";
        try {
            java.net.URI uri = java.net.URI.create(authUrl.trim());
            if (uri.getScheme() == null || uri.getRawAuthority() == null) return "";
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (RuntimeException e) {
            return "";
        }
    }

    // ---- Sessão ----

    public void setSession(int accountId, String token) {
        this.accountId = accountId;
        this.authToken = token;
        if (client != null && SecureNet.isReady(client)) client.sendTCP(Telemetry.clientInfo());
        Telemetry.onLoggedIn(this);
    }

    /** "Lembrar-me": a sessão vale agora e fica gravada (token pelo cofre) para a próxima abertura. */
    public void saveCredentials(int accountId, String token) {
        setSession(accountId, token);
        String vault = TokenVault.protect(token);
        // Sem cifra disponível no Android o protect devolve null: nada é gravado em claro.
        if (vault == null || vault.isEmpty()) {
            prefs.remove(P_ACCOUNT);
            prefs.remove(P_TOKEN);
        } else {
            prefs.putInteger(P_ACCOUNT, accountId);
            prefs.putString(P_TOKEN, vault);
        }
        prefs.flush();
    }

    public void clearCredentials() {
        accountId = 0;
        authToken = null;
        prefs.remove(P_ACCOUNT);
        prefs.remove(P_TOKEN);
        prefs.flush();
    }

    /** Volta ao servidor do server_config.json; conectado em outro, a conexão é fechada. */
    public void returnHome() {
        boolean moved = !java.util.Objects.equals(serverHost, homeHost) || serverTcpPort != homeTcp
                || serverUdpPort != homeUdp || !java.util.Objects.equals(serverPublicKey, homeKey);
        serverHost = homeHost;
        serverTcpPort = homeTcp;
        serverUdpPort = homeUdp;
        serverPublicKey = homeKey;
        if (moved) disconnectQuietly();
    }

    /** Fecha a conexão sem o tratamento de queda (volta ao login). */
    public void disconnectQuietly() {
        if (client == null) return;
        closingQuietly = true;
        try {
            client.close();
        } finally {
            closingQuietly = false;
        }
    }

    /** Informa o idioma ao servidor, se a conexão segura estiver pronta. */
    public void sendLanguage() {
        if (client == null || !SecureNet.isReady(client)) return;
        NetworkHelper.LanguagePacket p = new NetworkHelper.LanguagePacket();
        p.lang = T.CODES[T.language()];
        client.sendTCP(p);
    }

    // ---- Itens ----

    /** Nome em inglês do template (antes da tradução); null se desconhecido. */
    public String englishName(int templateId) {
        return englishNames.get(templateId);
    }

    /** Descrição em inglês do template (antes da tradução); null se desconhecida. */
    public String englishDescription(int templateId) {
        return englishDescriptions.get(templateId);
    }

    /** Traduz de novo nomes e descrições dos itens, a partir do inglês guardado. */
    public void retranslateItems() {
        for (NetworkHelper.ItemTemplate t : itemTemplates.values()) {
            t.name = Names.item(t.id, englishNames.get(t.id));
            t.description = Names.itemDescription(t.id, englishDescriptions.get(t.id));
        }
    }

    /**
     * Região do ícone (compartilhada: quem chama não a descarta); null para arquivo ausente.
     * Primeiro o atlas de ícones; fora dele, uma textura solta guardada por caminho.
     */
    public TextureRegion getItemTexture(String path) {
        if (path == null || path.isEmpty()) return null;
        TextureRegion region = IconAtlas.ITEMS.add(path);
        if (region != null) return region;
        if (itemTextures.containsKey(path)) return itemTextures.get(path);
        try {
            FileHandle file = AssetStore.file(path);
            if (file.exists()) {
                Texture texture = new Texture(file);
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                region = new TextureRegion(texture);
            }
        } catch (RuntimeException e) {
            System.err.println("[ITENS] Ícone ilegível " + path + ": " + e.getMessage());
        }
        itemTextures.put(path, region);
        return region;
    }

    /** Troca o catálogo inteiro: guarda o inglês, traduz e remove os templates que saíram. */
    void applyTemplates(List<NetworkHelper.ItemTemplate> templates) {
        Set<Integer> ids = new HashSet<>();
        for (NetworkHelper.ItemTemplate t : templates) {
            englishNames.put(t.id, t.name == null ? "" : t.name);
            if (t.description != null) englishDescriptions.put(t.id, t.description);
            else englishDescriptions.remove(t.id);
            t.name = Names.item(t.id, t.name);
            t.description = Names.itemDescription(t.id, t.description);
            itemTemplates.put(t.id, t);
            ids.add(t.id);
        }
        itemTemplates.keySet().retainAll(ids);
        System.out.println("[CATALOGO] " + itemTemplates.size() + " itens.");
    }

    // ---- Rede ----

    /** Ouvinte global (thread do KryoNet); trabalho de UI vai para a thread de render. */
    private final Listener network = new Listener() {
        @Override
        public void received(Connection connection, Object object) {
            onPacket(object);
        }

        @Override
        public void disconnected(Connection connection) {
            if (closingQuietly) return;
            Gdx.app.postRunnable(RavionGame.this::onConnectionLost);
        }
    };

    /** Pacotes que nenhuma tela trata. */
    void onPacket(Object object) {
        if (object instanceof NetworkHelper.SpellCatalogPacket) {
            // Cópia local que não abriu: pede o catálogo inteiro (no máximo a cada 5 s).
            if (!spellBook.onCatalog((NetworkHelper.SpellCatalogPacket) object)
                    && spellBook.shouldRequestCatalog()) client.sendTCP(spellBook.fullRequest());
        } else if (object instanceof NetworkHelper.SpellStatePacket) {
            spellBook.onState((NetworkHelper.SpellStatePacket) object);
        } else if (object instanceof NetworkHelper.SpellCooldownPacket) {
            spellBook.onCooldown((NetworkHelper.SpellCooldownPacket) object);
        } else if (object instanceof NetworkHelper.ConditionUpdatePacket) {
            spellBook.onCondition((NetworkHelper.ConditionUpdatePacket) object);
        } else if (object instanceof NetworkHelper.CatalogVersionPacket) {
            onCatalogVersion((NetworkHelper.CatalogVersionPacket) object);
        } else if (object instanceof NetworkHelper.CatalogChunkPacket) {
            onCatalogChunk((NetworkHelper.CatalogChunkPacket) object);
        } else if (object instanceof NetworkHelper.TemplateSyncPacket) {
            onTemplateSync((NetworkHelper.TemplateSyncPacket) object);
        } else if (object instanceof NetworkHelper.OwnedOutfitsPacket) {
            ownedOutfits = ((NetworkHelper.OwnedOutfitsPacket) object).parts;
        } else if (object instanceof NetworkHelper.WorldClockPacket) {
            NetworkHelper.WorldClockPacket p = (NetworkHelper.WorldClockPacket) object;
            WorldTime.sync(p.serverNowMs);
            WorldClock.configure(p.zoneId, p.latitude, p.longitude);
        } else if (object instanceof NetworkHelper.WeatherPacket) {
            WeatherState.set((NetworkHelper.WeatherPacket) object);
        } else if (object instanceof NetworkHelper.GameSettingsPacket) {
            NetworkHelper.GameSettingsPacket p = (NetworkHelper.GameSettingsPacket) object;
            int refused = GameSettings.applyAll(p.keys, p.values);
            if (refused > 0) System.err.println("[CONFIG] " + refused + " ajustes do servidor recusados.");
        } else if (object instanceof NetworkHelper.KickedPacket) {
            NetworkHelper.KickedPacket p = (NetworkHelper.KickedPacket) object;
            Gdx.app.postRunnable(() -> {
                loginNotice = p.message != null && !p.message.isBlank() ? p.message : T.t("net.kicked");
                disconnectQuietly();
                setScreen(new LoginScreen(this));
            });
        }
    }

    /** Versão do catálogo de itens: a cópia em disco com este hash, ou o pedido do catálogo. */
    private void onCatalogVersion(NetworkHelper.CatalogVersionPacket p) {
        if (p.kind != NetworkHelper.CatalogVersionPacket.ITEMS) return;
        String hash = p.hash;
        CatalogCache.async(() -> {
            ArrayList<NetworkHelper.ItemTemplate> cached =
                    CatalogCache.load(ITEMS, hash, NetworkHelper.ItemTemplate.class);
            if (cached != null) applyTemplates(cached);
            else client.sendTCP(new NetworkHelper.CatalogRequestPacket(NetworkHelper.CatalogVersionPacket.ITEMS));
        });
    }

    /** Um pedaço do catálogo; com todos juntos, descompacta, guarda no disco e aplica. */
    private synchronized void onCatalogChunk(NetworkHelper.CatalogChunkPacket p) {
        if (p.kind != NetworkHelper.CatalogVersionPacket.ITEMS || p.total <= 0 || p.data == null) return;
        // Transferência nova (outro hash ou outro total): recomeça a juntar.
        if (chunks == null || chunks.length != p.total || !java.util.Objects.equals(chunkHash, p.hash)) {
            chunks = new byte[p.total][];
            chunkHash = p.hash;
            chunksLeft = p.total;
        }
        if (p.index < 0 || p.index >= chunks.length || chunks[p.index] != null) return;
        chunks[p.index] = p.data;
        if (--chunksLeft > 0) return;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : chunks) joined.write(part, 0, part.length);
        byte[] data = joined.toByteArray();
        String hash = chunkHash;
        chunks = null;
        chunkHash = null;
        CatalogCache.async(() -> {
            ArrayList<NetworkHelper.ItemTemplate> list =
                    CatalogCache.unpack(data, NetworkHelper.ItemTemplate.class);
            if (list == null) return;
            // Gravado antes da tradução: a cópia em disco fica em inglês.
            CatalogCache.save(ITEMS, hash, list);
            applyTemplates(list);
        });
    }

    /** Catálogo em lotes de templates, até o lote marcado como último. */
    private synchronized void onTemplateSync(NetworkHelper.TemplateSyncPacket p) {
        if (p.templates != null) syncing.addAll(p.templates);
        if (!p.last) return;
        List<NetworkHelper.ItemTemplate> list = new ArrayList<>(syncing);
        syncing.clear();
        String hash = p.hash;
        CatalogCache.async(() -> {
            if (hash != null) CatalogCache.save(ITEMS, hash, list);
            applyTemplates(list);
        });
    }

    /** Conexão perdida (não pedida): volta ao login com o aviso. */
    private void onConnectionLost() {
        Screen screen = getScreen();
        if (screen == null || screen instanceof LoginScreen || screen instanceof UpdateScreen) return;
        loginNotice = T.t("net.connection_lost");
        setScreen(new LoginScreen(this));
    }
}
