/*
 * Builds the login form in a desktop or a mobile layout and restores the remember-me checkbox and
 * saved username from the game preferences. Pressing the button or Enter runs one login routine.
 * When the game has an authUrl, that routine posts the credentials to that site on a background
 * thread and sends the returned token to the game server; otherwise it sends username and password
 * directly in a LoginPacket. The game server's LoginResponse arrives on a network listener and is
 * handled on the render thread, where success opens character selection and failure shows the
 * message.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.RavionGame;
import com.renrarel.client.i18n.T;
import com.renrarel.client.net.Http;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.shared.NetworkHelper;

import java.net.URI;

public class LoginScreen extends AuthScreen {

    private TextField userField, passField;
    private Actor loginBtn;
    private Image cbImage;
    private Label messageLabel;
    /**
     * Both drawables are created in buildContent before either layout builder runs, because the
     * builders pick one of them for the checkbox's starting image.
     */
    private TextureRegionDrawable cbOff, cbOn;

    /**
     * Loaded from preferences at the start of buildContent, so the checkbox and username prefill
     * reflect the last saved choice.
     */
    private boolean isRememberMe = false;

    private final String prefillUser;
    private final String notice;
    /**
     * Blocks a second request only while a site login is pending; only the site path sets it, and
     * the posted callback clears it on both outcomes.
     */
    private volatile boolean loginInFlight = false;

    /**
     * prefillUser and notice may be null, which is what the one-argument constructor passes; null
     * simply skips the matching prefill or message.
     */
    public LoginScreen(RavionGame game, String prefillUser, String notice) {
        super(game);
        this.prefillUser = prefillUser;
        this.notice = notice;
        game.returnHome();
    }

    public LoginScreen(RavionGame game) {
        this(game, null, null);
    }

    @Override
    protected void buildContent() {
        // Must run before the layout builders, which read isRememberMe to choose the checkbox
        // image.
        isRememberMe = game.prefs.getBoolean("rememberMe", false);
        String savedUsername = game.prefs.getString("savedUsername", "");

        cbOff = new TextureRegionDrawable(RavionKitArt.checkbox(false));
        cbOn  = new TextureRegionDrawable(RavionKitArt.checkbox(true));

        // One listener is shared by the checkbox image and its label, so clicking either toggles;
        // the new value is written and flushed at once, not at login.
        ClickListener checkboxClick = new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                isRememberMe = !isRememberMe;
                cbImage.setDrawable(isRememberMe ? cbOn : cbOff);
                game.prefs.putBoolean("rememberMe", isRememberMe);
                game.prefs.flush();
            }
        };

        ClickListener registerClick = new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                go(new RegisterScreen(game));
            }
        };

        // Both builders must assign userField, passField, loginBtn, cbImage and messageLabel,
        // since the code below dereferences them right away.
        if (mobile) buildMobile(checkboxClick, registerClick);
        else        buildDesktop(savedUsername, checkboxClick, registerClick);

        // Pre-preenche o usuario: o nome recebido tem prioridade;
        // senao, o ultimo salvo quando "Lembrar-me" esta ligado
        if (prefillUser != null) userField.setText(prefillUser);
        else if (isRememberMe) userField.setText(savedUsername);

        // The constructor notice is shown as success; a pending game.loginNotice is shown as an
        // error and then cleared so it appears only once.
        if (notice != null) showMessage(messageLabel, notice, C_SUCCESS);
        else if (game.loginNotice != null) {
            showMessage(messageLabel, game.loginNotice, C_ERROR);
            game.loginNotice = null;
        }

        // Shared by the button click and the Enter key so both take the same path.
        Runnable doLogin = () -> {
            String u = userField.getText().trim();
            String p = passField.getText().trim();
            // Both values are trimmed first, so a password typed as " abc " is sent as "abc", and
            // a field holding only spaces counts as empty.
            if (u.isEmpty() || p.isEmpty()) {
                showError(messageLabel, T.t("login.enter_credentials"));
                return;
            }
            // The username is stored only when an attempt passes validation; with remember-me off
            // any earlier saved name is deleted.
            if (isRememberMe) game.prefs.putString("savedUsername", u);
            else game.prefs.remove("savedUsername");
            game.prefs.flush();

            // This check comes after the preference write, so a repeat press during a site login
            // still updates the saved name but sends nothing.
            if (loginInFlight) return;
            // Mensagem de progresso enquanto autentica
            showMessage(messageLabel, T.t("login.authenticating"), C_LINK);
            busy(loginBtn);

            // Com authUrl configurada, o login e feito no site, que devolve um token;
            // sem authUrl, usuario e senha vao direto ao servidor do jogo.
            String authUrl = game.authUrl;
            // A blank or null authUrl falls through to the direct packet below.
            if (authUrl != null && !authUrl.isBlank()) {
                loginInFlight = true;
                siteLogin(authUrl, u, p, messageLabel);
                return;
            }
            NetworkHelper.LoginPacket packet = new NetworkHelper.LoginPacket();
            packet.username = u; packet.password = p;
            packet.clientVersion = BuildInfo.clientVersion();
            sendPacket(packet, messageLabel);
        };

        loginBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { doLogin.run(); }
        });

        // Handles both the main and the numpad Enter key and returns true only for those, leaving
        // other keys to the text fields.
        InputListener keyListener = new InputListener() {
            @Override public boolean keyDown(InputEvent e, int keycode) {
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    doLogin.run();
                    return true;
                }
                return false;
            }
        };
        userField.addListener(keyListener);
        passField.addListener(keyListener);

        // Runs after prefill, so a prefilled username puts the cursor in the password field
        // instead.
        if (!mobile) stage.setKeyboardFocus(userField.getText().isEmpty() ? userField : passField);

        // Kryonet calls received off the render thread, so all UI and screen changes are posted
        // through Gdx.app.postRunnable.
        addNetListener(new Listener() {
            @Override public void received(Connection c, Object obj) {
                if (obj instanceof NetworkHelper.LoginResponse) {
                    NetworkHelper.LoginResponse res = (NetworkHelper.LoginResponse) obj;
                    Gdx.app.postRunnable(() -> {
                        if (res.success) {
                            // Com "Lembrar-me", as credenciais sao salvas; senao, so a sessao atual
                            if (isRememberMe) game.saveCredentials(res.accountId, res.token);
                            else              game.setSession(res.accountId, res.token);
                            go(new CharacterSelectScreen(game));
                        } else {
                            String m = res.message != null ? res.message : T.t("login.failed");
                            showError(messageLabel, m);
                            // Manutencao: trava o login
                            String ml = m.toLowerCase();
                            // The lowercased message is checked for the maintenance word in
                            // Portuguese, with and without the accent, and in English; a match
                            // disables the button and both fields, and nothing in this class
                            // re-enables them.
                            if (ml.contains("manutenção") || ml.contains("manutencao") || ml.contains("maintenance")) {
                                if (loginBtn != null) loginBtn.setTouchable(Touchable.disabled);
                                if (userField != null) userField.setDisabled(true);
                                if (passField != null) passField.setDisabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

    // ====================================================== DESKTOP
    private void buildDesktop(String savedUser, ClickListener cb, ClickListener reg) {
        userField = field(T.t("login.field_login"), 307);
        eyeToggle(userField, 320);
        passField = passwordField(T.t("login.field_password"), 363);

        // Fills in the saved username even when remember-me is off, then moves focus to the
        // password; an empty saved name makes the click do nothing.
        hoverIcon(centeredImage("ui/login/icon_chevron.png", 563, 320, 12, 12), C_ICON, C_LABEL).addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                if (!savedUser.isEmpty()) { userField.setText(savedUser); stage.setKeyboardFocus(passField); }
            }
        });

        // The checkbox and its label at x 620 both get the shared toggle listener.
        cbImage = bounds(new Image(isRememberMe ? cbOn : cbOff), 602, 407, 12, 12);
        Label rememberLbl = new Label(T.t("login.remember"), new Label.LabelStyle(fSmall, C_SMALL));
        rememberLbl.pack();
        rememberLbl.setPosition(620, gy(413, 0) - rememberLbl.getHeight() / 2f);
        cbImage.addListener(cb);
        rememberLbl.addListener(cb);
        stage.addActor(cbImage);
        stage.addActor(rememberLbl);

        // Botao de login (dourado) + icones sociais (Google + Discord)
        loginBtn = goldButton(T.t("login.button"), 590, 435, 100, 35);
        Color c = new Color(0.85f, 0.85f, 0.85f, 1);
        hoverIcon(centeredImage("ui/login/social_google.png", 625, 489, 22, 22), c, Color.WHITE)
            .addListener(openUri("https://google.com"));
        hoverIcon(centeredImage("ui/login/social_discord.png", 655, 489, 22, 22), c, Color.WHITE)
            .addListener(openUri("https://discord.gg"));
        link(T.t("login.forgot"), 519).addListener(openUri("https://discord.gg"));

        // Convite + botao de cadastro
        centeredLabel(T.t("login.new_here"), fSmall, C_SMALL, 640, 541);
        secondaryButton(T.t("login.create_account"), 560, 553, 160, 32).addListener(reg);

        // Mensagem de erro abaixo do botao
        messageLabel = messageLabel(592);
    }

    // ============================================================= MOBILE
    private void buildMobile(ClickListener cb, ClickListener reg) {
        // Painel a direita da tela
        float panelW = u(470), panelH = u(430);
        float panelX = ww() - u(80) - panelW, panelY = u(70);

        // Logo a esquerda, dimensionada para caber na altura de 720
        Texture logo = tex("ui/login-logo.png");
        // The logo is capped at u(470) and at the space left of the panel after u(100) of margins;
        // its height keeps the texture's aspect ratio, so a width of 300 with a 400 by 200 texture
        // gives a height of 150.
        float logoW = Math.min(u(470), panelX - u(70) - u(30));
        float logoH = logoW * logo.getHeight() / logo.getWidth();
        // Narrow windows leave less than 120 for the logo, so it is skipped rather than drawn
        // tiny.
        if (logoW > 120) {
            Image im = logoImage(logo);
            // Centered horizontally in the gap before the panel and vertically on a 720-unit
            // height, nudged up by u(10).
            mPlace(im, u(70) + (panelX - u(100) - logoW) / 2f, (720 - logoH) / 2f - u(10), logoW, logoH);
        }

        mPanel(panelX, panelY, panelW, panelH);

        mLabel(T.t("login.title"), fmTitle, C_GOLD, panelX + u(28), panelY + u(20));
        mLine(panelX + u(24), panelY + u(50), panelW - u(48));

        float fx = panelX + u(28), fw = panelW - u(56);
        userField = mField(T.t("login.field_username"), fx, panelY + u(64), fw, false);
        passField = mField(T.t("login.field_password"), fx, panelY + u(128), fw, true);

        float remY = panelY + u(192);
        cbImage = mPlace(new Image(isRememberMe ? cbOn : cbOff), fx, remY, u(22), u(22));
        Label remLbl = mLabel(T.t("login.remember"), fmSmall, C_LABEL, fx + u(30), remY + u(4));
        cbImage.addListener(cb);
        remLbl.addListener(cb);

        Label forgot = mLabel(T.t("login.forgot"), fmSmall, C_GOLD, 0, remY + u(4));
        // The label is created at x 0 so its measured width can be used to right-align it with the
        // field edge.
        forgot.setX(fx + fw - forgot.getWidth());
        forgot.addListener(openUri("https://discord.gg"));

        loginBtn = mButton(T.t("login.button"), fx, panelY + u(226), fw, u(50), true);

        // Mensagem de erro logo abaixo do botao
        messageLabel = mMessage(fx, panelY + u(282), fw);

        // Separador "ou"
        float sepY = panelY + u(310);
        // Two lines each fw/2 - u(24) wide leave a 2*u(24) gap centered on the panel, where the
        // "or" label is placed at its own half-width left of center.
        Image sl = new Image(solid(new Color(1, 1, 1, 0.15f)));
        mPlace(sl, fx, sepY, fw / 2 - u(24), 1.5f);
        Image sr = new Image(solid(new Color(1, 1, 1, 0.15f)));
        mPlace(sr, fx + fw / 2 + u(24), sepY, fw / 2 - u(24), 1.5f);
        Label or = mLabel(T.t("login.or"), fmSmall, C_SMALL, 0, sepY - u(6));
        or.setX(fx + fw / 2 - or.getWidth() / 2);

        // Botoes sociais
        float sw = (fw - u(12)) / 2f, sy = panelY + u(326);
        // Each social button is (fw - u(12))/2 wide, so the pair plus the u(12) gap spans exactly
        // the field width.
        mSocial("ui/login/social_google.png", "GOOGLE", fx, sy, sw, u(42))
            .addListener(openUri("https://google.com"));
        mSocial("ui/login/social_discord.png", "DISCORD", fx + sw + u(12), sy, sw, u(42))
            .addListener(openUri("https://discord.gg"));

        // Cadastro
        mLabel(T.t("login.new_here"), fmSmall, C_SMALL, fx, panelY + u(386));
        float bw = u(190);
        // Placed at fx + fw - bw so the create-account button is right-aligned with the fields.
        mButton(T.t("login.create_account"), fx + fw - bw, panelY + u(376), bw, u(36), false)
            .addListener(reg);
    }

    @Override
    protected boolean mobileLayout() { return true; }

    /**
     * Login pelo site: POST JSON {username,password} para {@code authUrl}. Em HTTP 200 o site devolve
     * {@code {"token": ...}}. Esse token e entao enviado ao servidor do jogo num LoginPacket (token).
     * authUrl precisa ser https (exceto localhost).
     */
    private void siteLogin(String authUrl, String u, String p, Label msg) {
        // The HTTP request runs on its own thread so the render thread keeps drawing while
        // waiting.
        Thread t = new Thread(() -> {
            String token = null;
            String err = null;
            try {
                URI uri = URI.create(authUrl);
                String host = uri.getHost() == null ? "" : uri.getHost();
                boolean local = host.equals("localhost") || host.equals("127.0.0.1");
                // A non-https URL throws here and lands in the catch below, so the user sees the
                // unreachable message rather than a distinct error.
                if (!"https".equalsIgnoreCase(uri.getScheme()) && !local)
                    throw new IllegalStateException("authUrl precisa ser https");

                JsonObject body = new JsonObject();
                body.addProperty("username", u);
                body.addProperty("password", p);

                Http.Response r = Http.postJson(uri.toString(), body.toString(), 8000, 15000);
                JsonObject json = null;
                // A body that is not a JSON object, such as an HTML page or a JSON array, leaves
                // json null instead of failing the whole attempt.
                try { json = JsonParser.parseString(r.text()).getAsJsonObject(); }
                catch (RuntimeException ignored) { /* resposta nao-JSON (ex.: HTML) */ }

                // Only status 200 with a token field succeeds; otherwise the site's message field
                // is used when present, else a text formatted with the status code.
                if (r.status == 200 && json != null && json.has("token")) token = json.get("token").getAsString();
                else err = (json != null && json.has("message")) ? json.get("message").getAsString()
                        : T.f("login.failed_status", r.status);
            } catch (Exception e) {
                // Any exception, including the scheme check, is logged to stderr and reported with
                // a single generic message.
                System.err.println("[LOGIN] Site: " + e);
                err = T.t("login.unreachable");
            }
            final String finalToken = token, finalErr = err;
            // Results go back to the render thread, which owns the labels and the network send.
            Gdx.app.postRunnable(() -> {
                if (finalToken == null) {
                    loginInFlight = false;
                    showError(msg, finalErr);
                    return;
                }
                NetworkHelper.LoginPacket lp = new NetworkHelper.LoginPacket();
                lp.token = finalToken; // token devolvido pelo site
                lp.clientVersion = BuildInfo.clientVersion();
                // The flag is cleared before sending the token, so a token login is not itself
                // blocked by the site-login guard.
                loginInFlight = false;
                sendPacket(lp, msg);
            });
        }, "site-login");
        // A daemon thread does not keep the JVM alive if the game exits mid-request.
        t.setDaemon(true);
        t.start();
    }
}
