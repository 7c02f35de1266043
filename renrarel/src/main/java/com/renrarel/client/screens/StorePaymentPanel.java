/*
 * Drives a modal purchase flow as a small state machine over Phase. On open, it either goes
 * straight to method choice, when the pack is already in the cached catalogue, or loads the
 * catalogue first. Choosing a method creates an order, render polls that order every POLL_MS while
 * it is pending or being credited, and apply maps each returned status to the next phase. Every
 * site call goes through withToken, which either runs at once on a cached token or queues the call
 * until onPacket delivers one; tick drops that queue when no reply arrives in time. Async
 * callbacks capture generation and return early once open or close has bumped it, and the QR
 * texture is released on every exit from the pending phase.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payment panel of the Store: loads the site catalogue (SiteStoreApi), claims a store token from the server,
 * creates an order, shows the Pix QR ({@code qrText}) or the checkout page ({@code checkoutUrl}) and polls the
 * order until it is paid and credited.
 */
class StorePaymentPanel {
    /**
     * Layout uses a 1280-wide virtual screen: X centres the 560-wide panel at (1280 - 560) / 2 =
     * 360.
     */
    private static final float W = 560f, H = 600f, X = (1280 - W) / 2f, Y = 60f;
    private static final float QR = 280f;
    /**
     * BTN_Y is 60 + 24 = 84, so the bottom button row sits 24 units above the panel's lower edge.
     */
    private static final float BTN_W = 160f, BTN_H = 46f, BTN_GAP = 16f, BTN_Y = Y + 24f;
    /** Interval between order status polls. */
    private static final long POLL_MS = 3000L;
    /** {@code System.currentTimeMillis()} of a token request still awaiting its {@code StoreTokenPacket}; 0 = none. */
    private long tokenAskedAt;
    /** Cap on waiting for a {@code StoreTokenPacket}. */
    private static final long TOKEN_WAIT_MS = 10_000L;
    /** How long a received token is reused. */
    private static final long TOKEN_USE_MS = 13 * 60 * 1000L;
    /** Catálogo cacheado por 5 minutos. */
    private static final long CATALOG_TTL_MS = 5 * 60 * 1000L;

    /**
     * Supplies the site URL, server sending, drawing and hit testing used throughout.
     */
    private final MainGameScreen screen;
    /**
     * Selects both the renderer in render and the branch in handleClick.
     */
    private Phase phase = Phase.CHOOSE;
    /**
     * Pack id remembered while the catalogue loads; loadCatalog resolves it into pkg once the
     * catalogue arrives.
     */
    private String wantId;

    /**
     * Cached token; withToken treats it as usable only while the current time is below tokenUntil.
     */
    private String token;
    private long tokenUntil;
    /**
     * Actions waiting for a token. onPacket runs them in order, while tick, or a packet without a
     * token, discards them unrun.
     */
    private final List<Runnable> afterToken = new ArrayList<>();

    private SiteStoreApi api;
    private String apiBase;
    private SiteStoreApi.Catalog catalog;

    /**
     * Selected pack; while null, the PIX and card buttons in handleClick do nothing.
     */
    private SiteStoreApi.Pack pkg;

    /**
     * Last order passed to apply; poll and cancelOrder read its id.
     */
    private SiteStoreApi.Order order;

    private String doneHead, doneText;
    private boolean doneOk;
    private String note = "";
    /**
     * Together with pollInFlight, this spaces polls POLL_MS apart and keeps render from starting a
     * second poll while one is outstanding.
     */
    private long lastPoll;
    private boolean pollInFlight;
    private boolean catalogLoading, cpfRequired;
    private String catalogError;
    /**
     * Zero makes requestCatalog treat the catalogue as expired.
     */
    private long catalogAt;
    private long noteUntil;
    private boolean open;
    private int generation; // bumped on open/close: late callbacks of an older session are dropped
    /**
     * Formatted price per cents value, so render does not reformat every frame.
     */
    private final Map<Integer, String> priceText = new HashMap<>();
    /**
     * Half-second bucket for which countdownText was last built; -1 forces the first build.
     */
    private long countdownSecond = -1;
    private String countdownText = "";

    /**
     * qrFor is the text currently encoded in qrTex, letting buildQr skip identical payloads.
     */
    private Texture qrTex;
    private String qrFor;

    /**
     * LOADING waits for the catalogue, WAIT for order creation, PENDING for payment with the QR
     * shown, CREDITING for coins after payment; DONE shows a final message.
     */
    private enum Phase { LOADING, CHOOSE, WAIT, PENDING, CREDITING, DONE }

    StorePaymentPanel(MainGameScreen screen) { this.screen = screen; }

    boolean isOpen() { return open; }

    /**
     * Keeps one SiteStoreApi per site base URL, replacing it when screen.siteUrl() returns a
     * different base.
     */
    private SiteStoreApi api() {
        String base = screen.siteUrl();
        if (api == null || !base.equals(apiBase)) { api = new SiteStoreApi(base); apiBase = base; }
        return api;
    }

    /** Executes {@code action} with a valid token: fresh from cache OR after handshake StoreToken*. */
    private void withToken(Runnable action) {
        // Runs synchronously when the cached token is still inside its TOKEN_USE_MS window.
        if (token != null && System.currentTimeMillis() < tokenUntil) { action.run(); return; }
        afterToken.add(action);
        // A request sent less than TOKEN_WAIT_MS ago is not repeated; the action just joins the
        // queue that reply will flush. With tokenAskedAt at 0, the difference is the full epoch
        // time, so a request goes out.
        if (System.currentTimeMillis() - tokenAskedAt > TOKEN_WAIT_MS) { // no request sent within the wait window
            tokenAskedAt = System.currentTimeMillis();
            screen.sendToServer(new NetworkHelper.StoreTokenRequestPacket());
        }
    }

    /** Invalidates the cached token (the server rejected it) and reruns {@code action} with a fresh one. */
    private void retryWithNewToken(Runnable action) {
        // Clearing tokenAskedAt as well makes withToken send a new request immediately instead of
        // waiting out the previous window.
        token = null;
        tokenAskedAt = 0;
        withToken(action);
    }

    /**
     * Returns false for any other packet so the caller can route it elsewhere; a StoreTokenPacket
     * is consumed whether or not it carries a token.
     */
    boolean onPacket(Object packet) {
        if (!(packet instanceof NetworkHelper.StoreTokenPacket)) return false;
        NetworkHelper.StoreTokenPacket tp = (NetworkHelper.StoreTokenPacket) packet;
        tokenAskedAt = 0;
        // The queue is copied and cleared before anything runs, so an action that queues again
        // through withToken cannot change the list being iterated.
        List<Runnable> pending = new ArrayList<>(afterToken);
        afterToken.clear();
        // Without a token, the queued actions are dropped rather than retried, and the message
        // becomes the catalogue error.
        if (tp.token == null || tp.token.isEmpty()) {
            String msg = tp.message != null ? tp.message : T.t("payment.not_available_char");
            catalogLoading = false;
            catalogError = msg;
            if (open && (phase == Phase.LOADING || phase == Phase.WAIT)) fail(msg); // or the panel strands
            return true;
        }
        token = tp.token;
        // The token is reused for 13 * 60 * 1000 = 780000 ms after arrival.
        tokenUntil = System.currentTimeMillis() + TOKEN_USE_MS;
        for (Runnable a : pending) a.run();
        return true;
    }

    /** Catálogo do site, com cache curto. */
    void requestCatalog() {
        // && binds tighter than ||, so this returns when a load is running, or when a catalogue
        // exists that is younger than 300000 ms. With catalogAt at 0, the age is the whole epoch
        // time, so a fetch starts.
        if (catalogLoading || catalog != null && System.currentTimeMillis() - catalogAt < CATALOG_TTL_MS) return;
        catalogLoading = true;
        catalogError = null;
        // Allows exactly one AUTH retry.
        loadCatalog(true);
    }

    private void loadCatalog(boolean allowRetry) {
        withToken(() -> api().packages(token, (cat, persistentCode, message) -> {
            // On AUTH, the token is discarded and the load is rerun once with allowRetry false, so
            // a second AUTH falls through to the normal result handling.
            if ("AUTH".equals(persistentCode) && allowRetry) { retryWithNewToken(() -> loadCatalog(false)); return; }
            catalogLoading = false;
            if (cat == null) {
                catalogError = message;
                if (open && phase == Phase.LOADING) fail(message);
                return;
            }
            catalog = cat;
            // CPF_REQUIRED counts only when the catalogue also reports itself disabled.
            cpfRequired = !cat.enabled && "CPF_REQUIRED".equals(cat.code);
            // A disabled catalogue is still stored so catalogStatus can show its message, but its
            // zero timestamp lets the next requestCatalog fetch again.
            catalogAt = cat.enabled ? System.currentTimeMillis() : 0L; // erros não cacheiam — retry livre
            if (open && phase == Phase.LOADING) {
                // The remembered id is resolved against the fresh catalogue; an id absent from it
                // ends the flow in DONE.
                pkg = find(wantId);
                if (pkg != null) phase = Phase.CHOOSE;
                else fail(T.t("payment.pack_unavailable"));
            }
        }));
    }

    List<SiteStoreApi.Pack> packs() {
        // A disabled or absent catalogue yields an empty list, never null.
        return catalog != null && catalog.enabled ? catalog.packages : Collections.emptyList();
    }

    /** Status text shown for the catalogue. */
    String catalogStatus() {
        // The order of checks sets priority: CPF, then the disabled message, then an error once
        // loading has stopped, then an empty list. Any other state, including an enabled non-empty
        // catalogue, gets the loading text.
        if (cpfRequired) return T.t("payment.cpf_required");
        if (catalog != null && !catalog.enabled) return catalog.message != null ? catalog.message : T.t("payment.off");
        if (catalogError != null && !catalogLoading) return catalogError;
        if (catalog != null && catalog.packages.isEmpty()) return T.t("payment.no_packs");
        return T.t("payment.loading_packs");
    }

    boolean cpfRequired() { return cpfRequired; }

    void openSitePurchase() {
        String base = screen.siteUrl();
        // Does nothing unless SiteStoreApi.allowed accepts the base.
        if (base == null || !SiteStoreApi.allowed(base)) return;
        // Trailing slashes are stripped first, so a base ending in "//" still yields exactly one
        // slash before "coins".
        Gdx.net.openURI(base.replaceAll("/+$", "") + "/coins");
        // Clears the catalogue and its timestamp, so the next requestCatalog reloads it after the
        // player returns from the site.
        cpfRequired = false;
        catalog = null;
        catalogAt = 0;
    }

    /** R$ 12,90 from cents. */
    static String formatPrice(int cents) { return String.format("R$ %d,%02d", cents / 100, cents % 100); }

    /**
     * Each value is formatted once, e.g. 1290 gives 12 and 90, so "R$ 12,90"; 5 gives "R$ 0,05"
     * thanks to %02d.
     */
    String price(int cents) { return priceText.computeIfAbsent(cents, StorePaymentPanel::formatPrice); }

    /**
     * Linear scan by id; a null catalogue or null id gives null.
     */
    private SiteStoreApi.Pack find(String id) {
        if (catalog == null || id == null) return null;
        for (SiteStoreApi.Pack p : catalog.packages) if (id.equals(p.id)) return p;
        return null;
    }

    /** Opens directly on the pack's method selection; unknown id → loads the catalogue. */
    void openFor(String packId) {
        // Returns before setting open, so isOpen stays false here.
        if (screen.onAndroid()) return; // pagamento de coins fica só no desktop
        // Bumping generation makes callbacks from any earlier session return without effect.
        open = true; generation++;
        order = null;
        disposeQr();
        pkg = find(packId);
        if (pkg != null) { phase = Phase.CHOOSE; return; }
        // Dropping the catalogue defeats the TTL check, so requestCatalog fetches unless a load is
        // already running; that load's result is then matched against wantId.
        wantId = packId; phase = Phase.LOADING; catalog = null;
        requestCatalog();
    }
    void close() { open = false; generation++; disposeQr(); }

    private void fail(String text) {
        phase = Phase.DONE; doneOk = false;
        doneHead = T.t("payment.head_unavailable"); doneText = text; disposeQr();
    }

    private void create(String method, boolean allowRetry) {
        // The generation and pack id are captured now, since pkg or the session may change before
        // the reply.
        int gen = generation; String pid = pkg.id;
        // WAIT is shown at once, even while the token handshake is still pending.
        phase = Phase.WAIT;
        withToken(() -> api().create(token, pid, method, (o, persistentCode, message) -> {
            if (gen != generation) return;
            if ("AUTH".equals(persistentCode) && allowRetry) { retryWithNewToken(() -> create(method, false)); return; }
            // CPF_REQUIRED also clears the catalogue so the next load re-reads its state.
            if (o == null && "CPF_REQUIRED".equals(persistentCode)) {
                cpfRequired = true;
                catalog = null;
                catalogAt = 0;
                fail(T.t("payment.cpf_required"));
                return;
            }
            // Any other failure returns to method choice and shows the message for 5000 ms.
            if (o == null) { phase = Phase.CHOOSE; note = message; noteUntil = System.currentTimeMillis() + 5000; return; }
            apply(o);
        }));
    }

    /**
     * Resetting lastPoll makes the next poll wait a full POLL_MS after this reply.
     */
    private void apply(SiteStoreApi.Order o) {
        order = o;
        lastPoll = System.currentTimeMillis();
        switch (o.status) {
            case "PAID":
                disposeQr();
                // Paid but not yet CREDITED moves to CREDITING, which render keeps polling. A
                // negative balance falls back to the generic coins text.
                if ("CREDITED".equals(o.coinsState))
                    done(true, T.t("payment.approved"),
                            o.balance >= 0 ? T.f("payment.balance", o.balance) : T.t("payment.coins_in"));
                else phase = Phase.CREDITING;
                break;
            case "PENDING":
                phase = Phase.PENDING;
                // PIX orders encode qrText and other methods the checkout URL; a null payload
                // leaves any existing texture untouched.
                buildQr("PIX".equals(o.method) ? o.qrText : o.checkoutUrl);
                break;
            case "EXPIRED":
                done(false, T.t("payment.expired"), T.t("payment.expired_text"));
                break;
            case "REFUND_PENDING":
                done(false, T.t("payment.refund_pending"), T.f("payment.refund_pending_text", o.coins));
                break;
            case "REFUNDED":
                done(false, T.t("payment.refunded"), T.f("payment.refunded_text", o.coins));
                break;
            case "CANCELED":
                done(false, T.t("payment.canceled"), T.t("payment.nothing_charged"));
                break;
            case "DISPUTED":
                done(false, T.t("payment.disputed"), T.f("payment.disputed_text", o.coins));
                break;
            // Any status not listed ends the flow, showing the order's message or a support text
            // with its id.
            default:
                done(false, T.t("payment.not_completed"),
                        o.message != null ? o.message : T.f("payment.contact_support", o.id));
                break;
        }
    }

    private void done(boolean ok, String head, String text) {
        phase = Phase.DONE; doneOk = ok; doneHead = head; doneText = text; disposeQr();
    }

    private void poll(boolean allowRetry) {
        if (order == null) return;
        int gen = generation; long id = order.id;
        // lastPoll is stamped at send time so render waits POLL_MS before polling again, even
        // while a token is fetched.
        pollInFlight = true; lastPoll = System.currentTimeMillis();
        withToken(() -> api().order(token, id, (o, persistentCode, message) -> {
            // Cleared before the staleness check, so any reply lets render poll again.
            pollInFlight = false;
            // Also ignores replies for an order other than the current one.
            if (gen != generation || order == null || order.id != id) return;
            if ("AUTH".equals(persistentCode) && allowRetry) { retryWithNewToken(() -> poll(false)); return; }
            // A null order without AUTH keeps the current state, and render polls again on the
            // next cycle.
            if (o != null) apply(o);
            // Erro transitório (rede) = mantém e tenta no próximo ciclo.
        }));
    }

    private void cancelOrder() {
        if (order == null) return;
        int gen = generation; long id = order.id;
        // Replies to a cancel go through apply, so a CANCELED status ends in DONE; failures only
        // show a note for 4000 ms.
        withToken(() -> api().cancel(token, id, (o, persistentCode, message) -> {
            if (gen != generation) return;
            if (o != null) apply(o); else { note = message; noteUntil = System.currentTimeMillis() + 4000; }
        }));
    }

    private void buildQr(String text) {
        if (text == null || text.equals(qrFor)) return; // poll repetidos com os mesmos dados não recriam textura
        disposeQr();
        // If encoding fails, qrTex stays null, and renderPending shows the unavailable text
        // instead of an image.
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Two modules of margin with level M correction; UTF-8 is declared for the payload's
            // characters.
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Width and height of 0 let QRCodeWriter return the matrix at its natural size, one
            // pixel per module; scaling happens at draw time.
            BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            Pixmap pm = new Pixmap(bm.getWidth(), bm.getHeight(), Pixmap.Format.RGBA8888);
            // In RGBA8888, 0xFF is opaque black and 0xFFFFFFFF opaque white.
            for (int y = 0; y < bm.getHeight(); y++)
                for (int x = 0; x < bm.getWidth(); x++)
                    pm.drawPixel(x, y, bm.get(x, y) ? 0xFF : 0xFFFFFFFF); // bm.get == módulo escuro (preto)
            qrTex = new Texture(pm);
            // Nearest filtering keeps module edges hard when the small texture is stretched to 280
            // units.
            qrTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            // The pixmap is not needed once the texture has been created from it.
            pm.dispose();
            qrFor = text;
        } catch (Exception e) { qrTex = null; qrFor = null; }
    }

    /**
     * Clearing qrFor too means the next buildQr with the same text rebuilds the texture.
     */
    private void disposeQr() {
        if (qrTex != null) qrTex.dispose();
        qrTex = null; qrFor = null;
    }

    /** Watchdog of the token handshake: a reply that never comes does not leave the panel pending forever. */
    void tick() {
        long now = System.currentTimeMillis();
        // Acts only when actions are queued, a request was sent, and more than 10000 ms have
        // passed since.
        if (afterToken.isEmpty() || tokenAskedAt <= 0 || now - tokenAskedAt <= TOKEN_WAIT_MS) return;
        afterToken.clear();
        tokenAskedAt = 0;
        // Frees render to poll again on the next cycle.
        pollInFlight = false;
        if (catalogLoading) {
            catalogLoading = false;
            catalogError = T.t("common.no_response");
        }
        // WAIT returns to method choice with a note and LOADING fails; PENDING and CREDITING
        // simply poll again later.
        if (phase == Phase.WAIT) {
            phase = Phase.CHOOSE;
            note = T.t("common.no_response");
            noteUntil = now + 4000;
        } else if (phase == Phase.LOADING) {
            fail(T.t("common.no_response"));
        }
    }

    void render() {
        if (!open) return;
        // The watchdog runs only while the panel is open and being rendered.
        tick();
        long now = System.currentTimeMillis();
        // Polls at most once per POLL_MS and never while an earlier poll is outstanding.
        if ((phase == Phase.PENDING || phase == Phase.CREDITING) && !pollInFlight && now - lastPoll >= POLL_MS)
            poll(true);

        screen.uiFill(0, 0, 1280, 720, 0f, 0f, 0f, 0.7f);
        screen.uiPanel(X, Y, W, H);
        // Title falls back from the pack name to the order's package name, then to a fixed text.
        String name = pkg != null && pkg.name != null ? pkg.name
                : (order != null && order.packageName != null ? order.packageName : "Ravion Coins");
        float py = screen.uiPanelTitle(X, Y + H, W, name.toUpperCase());
        // A price of 0 hides the price line.
        int priceCents = pkg != null ? pkg.priceCents : (order != null ? order.priceCents : 0);
        if (priceCents > 0) screen.uiTextC(price(priceCents), 640, py - 18, 20, 500, MainGameScreen.UI_GOLD, 2f);

        switch (phase) {
            case LOADING: renderLoading(); break;
            case CHOOSE: renderChoose(py); break;
            case CREDITING: renderCrediting(now); break;
            case WAIT: renderWait(); break;
            case PENDING: renderPending(py, now); break;
            case DONE: renderDone(); break;
        }
        // The note stays visible until noteUntil, whatever the phase.
        if (now < noteUntil && note != null)
            screen.uiTextC(note, 640, Y + 78, 11, 500, MainGameScreen.UI_GREEN, 1f);
    }

    private void renderLoading() {
        screen.uiTextC(T.t("payment.loading"), 640, 360, 16, 500, MainGameScreen.UI_MUTED, 1f);
        screen.uiTabButton((1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H, T.t("payment.close"), false, 15f);
    }

    private void renderWait() {
        screen.uiTextC(T.t("payment.creating"), 640, 360, 16, 500, Color.WHITE, 1f);
        screen.uiTabButton((1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H, T.t("payment.close"), false, 15f);
    }

    private void renderChoose(float py) {
        if (pkg != null) {
            String line = pkg.bonus > 0 ? T.f("payment.coins_bonus", pkg.coins, pkg.bonus)
                    : pkg.coins + " Ravion Coins";
            screen.uiTextC(line, 640, py - 52, 14, 500, Color.WHITE, 1f);
        }
        screen.uiTextC(T.t("payment.choose"), 640, 460, 15, 500, MainGameScreen.UI_MUTED, 1f);
        // These bounds must match the hit rectangles in handleClick's CHOOSE branch.
        float bw = 440, bh = 70, bx = (1280 - bw) / 2f;
        screen.uiTabButton(bx, 350, bw, bh, "PIX", false, 22f);
        screen.uiTabButton(bx, 256, bw, bh, T.t("payment.card"), false, 17f);
        screen.uiTextC(T.t("payment.whole_account"), 640, 220, 11, 500, MainGameScreen.UI_MUTED, 1f);
        screen.uiTabButton((1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H, T.t("common.cancel"), false, 15f);
    }

    private void renderPending(float py, long now) {
        boolean pix = "PIX".equals(order.method);
        screen.uiTextC(T.t(pix ? "payment.scan_pix" : "payment.scan_card"), 640, py - 50, 13, 510, Color.WHITE, 1f);
        // The 280-unit QR sits at y 210, on a white square 8 units wider on each side.
        float qx = 640 - QR / 2f, ly = 210;
        screen.uiFill(qx - 8, ly - 8, QR + 16, QR + 16, 1f, 1f, 1f, 1f); // borda branca (quiet zone manual)
        if (qrTex != null) screen.uiDraw(qrTex, qx, ly, QR, QR);
        else screen.uiTextC(T.t("payment.qr_unavailable"), 640, 350, 13, QR, Color.BLACK, 0f);
        // Remaining whole seconds, e.g. 125400 ms left gives 125, shown as "2:05".
        long left = Math.max(0, order.expiresAt - now) / 1000;
        // now / 500 changes twice a second, and its value mod 4 gives 0 to 3 dots.
        long second = now / 500; // the dots advance twice a second
        if (second != countdownSecond) {
            countdownSecond = second;
            String dots = ".".repeat((int) (second % 4));
            // An expiresAt of 0 or less means no expiry is known, so no countdown is shown.
            countdownText = order.expiresAt > 0
                    ? T.f("payment.waiting_exp", dots, (left / 60) + ":" + (left % 60 < 10 ? "0" : "") + (left % 60))
                    : T.f("payment.waiting", dots);
        }
        screen.uiTextC(countdownText, 640, ly - 28, 12, 500, MainGameScreen.UI_GOLD, 1f);
        // Three buttons and two gaps span 3 * 160 + 2 * 16 = 512, so the row starts at (1280 -
        // 512) / 2 = 384.
        float gap = BTN_W * 3 + BTN_GAP * 2;
        float bx = (1280 - gap) / 2f, by = BTN_Y;
        screen.uiTabButton(bx, by, BTN_W, BTN_H,
                T.t(pix ? "payment.copy_code" : "payment.open_browser"), false, 14f);
        screen.uiTabButton(bx + BTN_W + BTN_GAP, by, BTN_W, BTN_H, T.t("payment.close"), false, 14f);
        screen.uiTabButton(bx + 2 * (BTN_W + BTN_GAP), by, BTN_W, BTN_H, T.t("common.cancel"), false, 14f);
    }

    private void renderCrediting(long now) {
        screen.uiTextC(T.t("payment.approved"), 640, 440, 22, 500, MainGameScreen.UI_GREEN, 2f);
        screen.uiTextC(T.t("payment.crediting") + ".".repeat((int) (now / 500 % 4)), 640, 390, 14, 500, Color.WHITE, 1f);
        screen.uiTabButton((1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H, T.t("payment.close"), false, 15f);
    }

    private void renderDone() {
        screen.uiTextC(doneHead, 640, 440, 22, 500, doneOk ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED, 2f);
        if (doneText != null) screen.uiTextC(doneText, 640, 390, 14, 500, Color.WHITE, 1f);
        screen.uiTabButton((1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H, T.t("payment.close"), false, 15f);
    }

    /**
     * Hit rectangles mirror the layout drawn by the render method for the same phase.
     */
    void handleClick(Vector3 m) {
        switch (phase) {
            case LOADING:
            case WAIT:
            case CREDITING:
            case DONE:
                if (screen.inRect(m, (1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H)) close();
                return;
            case CHOOSE: {
                if (screen.inRect(m, (1280 - BTN_W) / 2f, BTN_Y, BTN_W, BTN_H)) {
                    close();
                    return;
                }
                // Without a resolved pack, only the cancel button reacts.
                if (pkg == null) return;
                float bw = 440, bh = 70, bx = (1280 - bw) / 2f;
                if (screen.inRect(m, bx, 350, bw, bh)) create("PIX", true);
                else if (screen.inRect(m, bx, 256, bw, bh)) create("CARD", true);
                return;
            }
            // Reached only in PENDING, where renderPending draws this three-button row.
            default:
                boolean pix = "PIX".equals(order.method);
                float gap = BTN_W * 3 + BTN_GAP * 2;
                float bx = (1280 - gap) / 2f, by = BTN_Y;
                if (screen.inRect(m, bx, by, BTN_W, BTN_H)) {
                    // Copies only for PIX orders with a code; other methods open the checkout URL
                    // when it exists.
                    if (pix && order.qrText != null) {
                        Gdx.app.getClipboard().setContents(order.qrText);
                        note = T.t("payment.copied");
                        noteUntil = System.currentTimeMillis() + 3000;
                    } else if (!pix && order.checkoutUrl != null) {
                        Gdx.net.openURI(order.checkoutUrl);
                        note = T.t("payment.page_opened");
                        noteUntil = System.currentTimeMillis() + 3000;
                    }
                } else if (screen.inRect(m, bx + BTN_W + BTN_GAP, by, BTN_W, BTN_H)) {
                    // Closing sends nothing to the site, so the order stays as it is there.
                    screen.systemMessage(T.t("payment.still_open"));
                    close();
                } else if (screen.inRect(m, bx + 2 * (BTN_W + BTN_GAP), by, BTN_W, BTN_H)) {
                    // Only this button asks the site to cancel the order.
                    cancelOrder();
                }
        }
    }
}
