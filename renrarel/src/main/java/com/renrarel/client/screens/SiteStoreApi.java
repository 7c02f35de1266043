/*
 * Talks to a coin store web API: it fetches the coin package catalog and creates, reads and
 * cancels orders, each as one JSON request carrying a bearer token. Each request method hands its
 * path, body and parser to call, which checks the base URL with allowed, runs the HTTP exchange on
 * a single worker thread and maps status and body to a parsed object or to an error code and
 * message. The outcome is posted to the libGDX application thread. On success a callback gets a
 * parsed object with a null code; otherwise it gets a null result with a code and a message. The
 * parse helpers cap string lengths and turn missing or mistyped fields into null, zero or false.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrarel.client.net.Http;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SiteStoreApi {

    /**
     * Codes passed as the code argument of Callback.done. Besides these, call can produce
     * "BAD_RESPONSE", "HTTP_" plus the status, or a code taken from the server's JSON body.
     */
    static final String CPF_REQUIRED = "CPF_REQUIRED";
    static final String AUTH = "AUTH";
    static final String NETWORK = "NETWORK";

    /**
     * Values that create sends as the "method" field.
     */
    static final String PIX = "PIX";
    static final String CARD = "CARD";

    /**
     * 65536 bytes is passed to Http.send as its last limit and checked again before parsing.
     */
    private static final int MAX_BODY = 65536;

    /**
     * Runs through post on the application thread, not on the worker thread.
     */
    interface Callback<T> {
        void done(T result, String code, String message);
    }

    /**
     * All requests share one daemon thread, so they run one at a time in the order they were
     * queued, and the thread does not keep the JVM alive at exit.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "site-store");
                t.setDaemon(true);
                return t;
            });

    /**
     * Prefixed to every API path. allowed checks it on each call, not here.
     */
    private final String base;

    SiteStoreApi(String base) {
        this.base = base;
    }

    // Only https hosts, or plain http to the local machine.
    static boolean allowed(String url) {
        try {
            URI u = URI.create(url);
            String host = (u.getHost() == null) ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if ("https".equalsIgnoreCase(u.getScheme())) return !host.isEmpty();
            if ("http".equalsIgnoreCase(u.getScheme())) {
                return host.equals("localhost") || host.equals("127.0.0.1");
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static final class Pack {
        String id;
        String name;
        int coins;
        int bonus;
        String currency;
        int priceCents;
    }

    static final class Catalog {
        boolean enabled;
        String message;
        String code;
        final List<Pack> packages = new ArrayList<>();
    }

    static final class Order {
        long id;
        String status;
        String method;
        String coinsState;
        String packageName;
        int priceCents;
        int coins;

        /**
         * -1 marks an order whose response had no balance or a JSON null balance, because
         * parseOrder only overwrites this field when a value is present.
         */
        long balance = -1L;

        long expiresAt;
        String message;
        String qrText;
        String checkoutUrl;
    }

    /**
     * No body is sent, so no Content-Type header is added.
     */
    void packages(String jwt, Callback<Catalog> cb) {
        call(jwt, "GET", "/api/game/coins/packages", null, SiteStoreApi::parseCatalog, cb);
    }

    void create(String jwt, String packageId, String method, Callback<Order> cb) {
        JsonObject b = new JsonObject();
        b.addProperty("packageId", packageId);
        b.addProperty("method", method);
        call(jwt, "POST", "/api/game/coins/orders", b.toString(),
                SiteStoreApi::parseOrder, cb);
    }

    void order(String jwt, long orderId, Callback<Order> cb) {
        call(jwt, "GET", "/api/game/coins/orders/" + orderId, null,
                SiteStoreApi::parseOrder, cb);
    }

    void cancel(String jwt, long orderId, Callback<Order> cb) {
        // The "{}" body makes call send a Content-Type header and a payload on this POST.
        call(jwt, "POST", "/api/game/coins/orders/" + orderId + "/cancel", "{}",
                SiteStoreApi::parseOrder, cb);
    }

    private interface Parser<T> {
        T parse(JsonObject j);
    }

    private static String tr(String key) {
        return com.renrarel.client.i18n.T.t(key);
    }

    private <T> void call(String jwt, String method, String path, String body,
                          Parser<T> parser, Callback<T> cb) {
        // A rejected base is reported through post right away, without queuing work on the IO
        // thread.
        if (!allowed(base)) {
            post(cb, null, NETWORK, tr("siteapi.no_site"));
            return;
        }
        IO.execute(() -> {
            T result = null;
            String err = null, msg = null;
            try {
                // LinkedHashMap keeps the headers in insertion order.
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + jwt);
                byte[] payload = null;
                if (body != null) {
                    headers.put("Content-Type", "application/json");
                    payload = body.getBytes(StandardCharsets.UTF_8);
                }

                // The numeric arguments go to Http.send exactly as given, with MAX_BODY as the
                // byte limit.
                Http.Response res = Http.send(method, base + path, headers, payload,
                        8000, 15000, 30000L, MAX_BODY);

                JsonObject json;
                JsonElement parsed;
                byte[] bytes = res.body;
                // The body is parsed only when it is non-empty, at most MAX_BODY bytes and a JSON
                // object. Otherwise json stays null, and malformed JSON leaves it null as well.
                if (bytes != null && bytes.length > 0 && bytes.length <= MAX_BODY
                        && (parsed = parseOrNull(bytes)) != null && parsed.isJsonObject()) {
                    json = parsed.getAsJsonObject();
                } else {
                    json = null;
                }

                // 401 is checked first, so an expired token is reported as AUTH even when the body
                // has its own code.
                if (res.status == 401) {
                    err = AUTH;
                    msg = tr("siteapi.expired");
                } else if (res.status >= 200 && res.status < 300 && json != null) {
                    result = parser.parse(json);
                    if (result == null) { err = "BAD_RESPONSE"; msg = tr("siteapi.bad_response"); }
                } else {
                    // Example: a 409 with {"code":"CPF_REQUIRED","message":"..."} passes the
                    // server's code and message through; a 503 with no JSON gives "HTTP_503" and
                    // the unavailable message.
                    err = json != null ? str(json, "code", 40) : null;
                    msg = json != null ? str(json, "message", 200) : null;
                    if (err == null) err = "HTTP_" + res.status;
                    if (msg == null)
                        msg = res.status >= 500 ? tr("siteapi.unavailable") : tr("siteapi.refused");
                }
            } catch (Exception e) {
                err = NETWORK;
                msg = tr("siteapi.unreachable");
                System.err.println("[STORE] " + method + " " + path + ": " + e);
            }
            post(cb, result, err, msg);
        });
    }

    /**
     * Malformed JSON gives null here instead of throwing, so the status mapping in call still
     * runs.
     */
    private static JsonElement parseOrNull(byte[] bytes) {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * When Gdx.app is null the callback is never invoked.
     */
    private static <T> void post(Callback<T> cb, T result, String code, String msg) {
        if (Gdx.app != null) Gdx.app.postRunnable(() -> cb.done(result, code, msg));
    }

    /**
     * Keeps at most 12 packages. An entry is dropped when it has no id or when its coins or
     * priceCents are not positive. The cap counts only kept entries, so dropped ones do not use up
     * the 12 places.
     */
    private static Catalog parseCatalog(JsonObject j) {
        Catalog c = new Catalog();
        c.enabled = bool(j, "enabled");
        c.message = str(j, "message", 200);
        c.code = str(j, "code", 40);
        if (j.has("packages") && j.get("packages").isJsonArray()) {
            for (JsonElement el : j.getAsJsonArray("packages")) {
                if (!el.isJsonObject() || c.packages.size() >= 12) continue;
                JsonObject p = el.getAsJsonObject();
                Pack pk = new Pack();
                pk.id = str(p, "id", 40);
                pk.name = str(p, "name", 60);
                pk.currency = str(p, "currency", 8);
                pk.coins = (int) num(p, "coins");
                pk.bonus = (int) num(p, "bonus");
                pk.priceCents = (int) num(p, "priceCents");
                if (pk.id != null && pk.coins > 0 && pk.priceCents > 0) c.packages.add(pk);
            }
        }
        return c;
    }

    /**
     * Returns null when orderId is missing or not positive, or when status is missing. call then
     * reports that response as BAD_RESPONSE.
     */
    private static Order parseOrder(JsonObject j) {
        Order o = new Order();
        o.id = num(j, "orderId");
        o.status = str(j, "status", 16);
        if (o.id <= 0 || o.status == null) return null;
        o.method = str(j, "method", 8);
        o.coinsState = str(j, "coinsState", 12);
        o.packageName = str(j, "packageName", 60);
        o.priceCents = (int) num(j, "priceCents");
        o.coins = (int) num(j, "coins");
        o.expiresAt = num(j, "expiresAt");
        o.message = str(j, "message", 200);
        if (j.has("balance") && !j.get("balance").isJsonNull()) o.balance = num(j, "balance");
        if (j.has("pix") && j.get("pix").isJsonObject()) {
            o.qrText = str(j.getAsJsonObject("pix"), "qrText", 4096);
        }
        String co = str(j, "checkoutUrl", 2048);
        if (co != null && co.toLowerCase(Locale.ROOT).startsWith("https://")) o.checkoutUrl = co;
        return o;
    }

    /**
     * Missing keys and JSON nulls give null. Values that getAsString rejects, such as objects or
     * arrays, also give null through the catch. Longer strings are cut to max characters, so a
     * 250-character message with max 200 keeps its first 200.
     */
    private static String str(JsonObject j, String key, int max) {
        try {
            if (!j.has(key) || j.get(key).isJsonNull()) return null;
            String s = j.get(key).getAsString();
            return s.length() > max ? s.substring(0, max) : s;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Missing keys, JSON null and values that getAsLong rejects, such as a non-numeric string, all
     * give 0.
     */
    private static long num(JsonObject j, String key) {
        try {
            return (!j.has(key) || j.get(key).isJsonNull()) ? 0 : j.get(key).getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * False when the key is missing, when the value is JSON null, or when getAsBoolean throws.
     */
    private static boolean bool(JsonObject j, String key) {
        try {
            return j.has(key) && !j.get(key).isJsonNull() && j.get(key).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
