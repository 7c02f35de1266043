// Stand-in for the game's web site and asset CDN (not part of the game): site sign-in and register (with the
// terms), the coin store (orders stay unpaid: no billing here) and the CDN, built at start from a folder.
package com.renrarel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in HTTP do site e do CDN, em 127.0.0.1:{@link #PORT}, com as contas do servidor do jogo
 * ({@link Accounts}): o token do login pelo site vale no LoginPacket, e o token da loja
 * (StoreTokenPacket) vale aqui. O CDN serve a pasta dada (-Dstubs.cdnDir, padrão os resources do
 * cliente): manifest.json com sha256 e tamanhos reais, um .rpak.gz por pasta de primeiro nível e
 * os arquivos da raiz soltos (.gz), no formato que o AssetUpdater lê.
 */
public class SiteStandIn {

    public static final int PORT = 54580;
    static final int TERMS_ID = 1;
    static final long ORDER_TTL_MS = 30 * 60_000L;

    record CoinPack(String id, String name, int coins, int bonus, int priceCents) {}

    static final List<CoinPack> PACKAGES = List.of(
            new CoinPack("coins_250", "250 Ravion Coins", 250, 0, 1290),
            new CoinPack("coins_750", "750 Ravion Coins", 750, 50, 3490),
            new CoinPack("coins_1500", "1500 Ravion Coins", 1500, 150, 6490));

    /** Pedido da loja; sem cobrança no stand-in, fica PENDING até expirar ou ser cancelado. */
    static final class Order {
        long id;
        int accountId;
        CoinPack pack;
        String method;
        String status = "PENDING";
        long expiresAt;
    }

    private static final Gson GSON = new Gson();

    private final Accounts accounts;
    final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextOrder = 1;

    // CDN, montado uma vez na partida.
    private final Map<String, byte[]> files = new TreeMap<>();
    private final Map<String, byte[]> packs = new LinkedHashMap<>();
    private byte[] manifest;

    public SiteStandIn(Accounts accounts) throws Exception {
        this(accounts, Path.of(System.getProperty("stubs.cdnDir", "renrarel/src/main/resources")));
    }

    SiteStandIn(Accounts accounts, Path cdnDir) throws Exception {
        this.accounts = accounts;
        if (!Files.isDirectory(cdnDir))
            throw new IllegalStateException("pasta do CDN não existe: " + cdnDir.toAbsolutePath()
                    + " (rode da raiz do projeto ou passe -Dstubs.cdnDir=PASTA)");
        try (Stream<Path> walk = Files.walk(cdnDir)) {
            // Separators are changed to '/' so keys look the same on any platform, because
            // buildCdn splits on '/' to pick the pack.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
                files.put(cdnDir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        buildCdn();
    }

    /** manifest.json e os packs: "RPAK1\n", tamanho do índice (int big-endian), índice JSON {path:[off,len]}, blob. */
    private void buildCdn() throws Exception {
        Map<String, Map<String, int[]>> index = new TreeMap<>();
        Map<String, ByteArrayOutputStream> blobs = new TreeMap<>();
        JsonObject fileList = new JsonObject(), packList = new JsonObject();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            JsonObject info = new JsonObject();
            info.addProperty("sha256", sha256(f.getValue()));
            info.addProperty("size", f.getValue().length);
            int slash = f.getKey().indexOf('/');
            if (slash < 0) {
                info.addProperty("gz", true);
            } else {
                String pack = f.getKey().substring(0, slash);
                ByteArrayOutputStream blob = blobs.computeIfAbsent(pack, k -> new ByteArrayOutputStream());
                index.computeIfAbsent(pack, k -> new LinkedHashMap<>())
                        .put(f.getKey(), new int[]{blob.size(), f.getValue().length});
                blob.write(f.getValue());
                info.addProperty("pack", pack);
            }
            fileList.add(f.getKey(), info);
        }
        for (Map.Entry<String, ByteArrayOutputStream> b : blobs.entrySet()) {
            byte[] idx = GSON.toJson(index.get(b.getKey())).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            out.write("RPAK1\n".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(idx.length);
            out.write(idx);
            b.getValue().writeTo(out);
            JsonObject info = new JsonObject();
            // The manifest's hash and size describe the uncompressed pack, while the gzipped bytes
            // are what the CDN sends.
            info.addProperty("sha256", sha256(raw.toByteArray()));
            info.addProperty("size", raw.size());
            packList.add(b.getKey(), info);
            packs.put(b.getKey(), gzip(raw.toByteArray()));
        }
        JsonObject m = new JsonObject();
        m.add("packs", packList);
        m.add("files", fileList);
        manifest = m.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("[SITE] Site e CDN em http://127.0.0.1:" + PORT + " (" + files.size()
                + " arquivos, " + packs.size() + " packs)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/game/")) {
                cdn(ex, path.substring("/game/".length()));
            } else if (method.equals("POST") && path.equals("/api/auth/game")) {
                login(ex);
            } else if (method.equals("POST") && path.equals("/api/auth/register")) {
                register(ex);
            } else if (method.equals("GET") && path.equals("/api/public/terms")) {
                JsonObject terms = new JsonObject();
                terms.addProperty("id", TERMS_ID);
                JsonObject r = new JsonObject();
                r.addProperty("success", true);
                r.add("terms", terms);
                json(ex, 200, r);
            } else if (path.startsWith("/api/game/coins/")) {
                store(ex, method, path.substring("/api/game/coins/".length()));
            } else {
                json(ex, 404, message("Not found."));
            }
        } catch (RuntimeException e) {
            System.err.println("[SITE] " + ex.getRequestURI() + ": " + e);
            // A malformed or non-object JSON body, a non-numeric termsId or order id, and similar
            // inputs throw RuntimeExceptions that end here as a 400.
            json(ex, 400, message("Bad request."));
        } finally {
            ex.close();
        }
    }

    // ---- Site --------------------------------------------------------------------------------

    private void login(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        Integer id = accounts.check(str(b, "username"), str(b, "password"));
        if (id == null) {
            json(ex, 401, message("Invalid username or password."));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("token", accounts.issueToken(id));
        json(ex, 200, r);
        System.out.println("[SITE] Login: " + accounts.nameOf(id));
    }

    private void register(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        boolean accepted = b.has("acceptTerms") && b.get("acceptTerms").getAsBoolean();
        if (!accepted || !b.has("termsId")) {
            termsRefusal(ex, "TERMS_REQUIRED", "You must accept the terms of service.");
            return;
        }
        if (b.get("termsId").getAsInt() != TERMS_ID) {
            termsRefusal(ex, "TERMS_OUTDATED", "The terms of service have changed.");
            return;
        }
        String password = str(b, "password");
        if (password == null || !password.equals(str(b, "confirmPassword"))) {
            json(ex, 400, message("The passwords do not match."));
            return;
        }
        Integer id = accounts.register(str(b, "username"), password, str(b, "email"));
        if (id == null) {
            json(ex, 409, message("This account name is already taken."));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        json(ex, 200, r);
        System.out.println("[SITE] Conta criada: " + accounts.nameOf(id));
    }

    private void termsRefusal(HttpExchange ex, String code, String text) throws IOException {
        JsonObject r = message(text);
        r.addProperty("code", code);
        JsonObject terms = new JsonObject();
        terms.addProperty("id", TERMS_ID);
        r.add("terms", terms);
        json(ex, 400, r);
    }

    // ---- Loja de coins -----------------------------------------------------------------------

    private synchronized void store(HttpExchange ex, String method, String rest) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer account = auth != null && auth.startsWith("Bearer ")
                ? accounts.accountForToken(auth.substring(7).trim()) : null;
        if (account == null) {
            json(ex, 401, message("Session expired."));
            return;
        }
        if (method.equals("GET") && rest.equals("packages")) {
            JsonObject r = new JsonObject();
            r.addProperty("enabled", true);
            r.add("packages", GSON.toJsonTree(PACKAGES.stream().map(p -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.id()); m.put("name", p.name()); m.put("coins", p.coins());
                m.put("bonus", p.bonus()); m.put("currency", "BRL"); m.put("priceCents", p.priceCents());
                return m;
            }).toList()));
            json(ex, 200, r);
        } else if (method.equals("POST") && rest.equals("orders")) {
            JsonObject b = body(ex);
            CoinPack pack = PACKAGES.stream().filter(p -> p.id().equals(str(b, "packageId"))).findFirst().orElse(null);
            String payWith = str(b, "method");
            if (pack == null || !("PIX".equals(payWith) || "CARD".equals(payWith))) {
                json(ex, 400, message("Unknown package or payment method."));
                return;
            }
            Order o = new Order();
            o.id = nextOrder++;
            o.accountId = account;
            o.pack = pack;
            o.method = payWith;
            o.expiresAt = System.currentTimeMillis() + ORDER_TTL_MS;
            orders.put(o.id, o);
            System.out.println("[SITE] Pedido " + o.id + " (" + pack.id() + ", " + payWith + ") de " + accounts.nameOf(account));
            json(ex, 200, order(o));
        } else if (rest.startsWith("orders/")) {
            String[] part = rest.substring("orders/".length()).split("/");
            Order o = orders.get(Long.parseLong(part[0]));
            if (o == null || o.accountId != account) {
                json(ex, 404, message("Order not found."));
            } else if (method.equals("GET") && part.length == 1) {
                json(ex, 200, order(o));
            } else if (method.equals("POST") && part.length == 2 && part[1].equals("cancel")) {
                if (!"PENDING".equals(status(o))) {
                    json(ex, 409, message("This order can no longer be canceled."));
                    return;
                }
                o.status = "CANCELED";
                json(ex, 200, order(o));
            } else {
                json(ex, 404, message("Not found."));
            }
        } else {
            json(ex, 404, message("Not found."));
        }
    }

    /** PENDING vencido vira EXPIRED; pago só um teste marca (status). */
    private static String status(Order o) {
        // Expiry is applied only when the status is read. A cancel that arrives after expiresAt
        // therefore sees EXPIRED and gets a 409.
        if ("PENDING".equals(o.status) && System.currentTimeMillis() > o.expiresAt) o.status = "EXPIRED";
        return o.status;
    }

    private static JsonObject order(Order o) {
        JsonObject r = new JsonObject();
        r.addProperty("orderId", o.id);
        r.addProperty("status", status(o));
        r.addProperty("method", o.method);
        // No route here sets PAID, so over HTTP coinsState is NONE for every order.
        r.addProperty("coinsState", "PAID".equals(o.status) ? "CREDITED" : "NONE");
        r.addProperty("packageName", o.pack.name());
        r.addProperty("priceCents", o.pack.priceCents());
        r.addProperty("coins", o.pack.coins() + o.pack.bonus());
        r.addProperty("expiresAt", o.expiresAt);
        if ("PIX".equals(o.method)) {
            JsonObject pix = new JsonObject();
            pix.addProperty("qrText", "RAVION-STAND-IN-ORDER-" + o.id + "-UNPAID");
            r.add("pix", pix);
        }
        return r;
    }

    // ---- CDN ---------------------------------------------------------------------------------

    private void cdn(HttpExchange ex, String rest) throws IOException {
        byte[] body = null;
        if (rest.equals("manifest.json")) {
            body = manifest;
        } else if (rest.startsWith("packs/") && rest.endsWith(".rpak.gz")) {
            body = packs.get(rest.substring("packs/".length(), rest.length() - ".rpak.gz".length()));
        } else if (rest.startsWith("files/")) {
            String name = rest.substring("files/".length());
            body = files.get(name);
            // A stored file asked for with an added .gz is compressed again on each request, and a
            // name that exists in files is served as stored.
            if (body == null && name.endsWith(".gz") && files.containsKey(name.substring(0, name.length() - 3)))
                body = gzip(files.get(name.substring(0, name.length() - 3)));
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- Utilidades --------------------------------------------------------------------------

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String str(JsonObject b, String key) {
        return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : null;
    }

    private static JsonObject message(String text) {
        JsonObject r = new JsonObject();
        r.addProperty("message", text);
        return r;
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
