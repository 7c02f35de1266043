package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.RavionGame;
import com.renrarel.client.i18n.T;
import com.renrarel.client.net.Http;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.shared.NetworkHelper;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;

/** Create-account form. Sends a RegisterPacket to the server, or posts to the site's register
 *  endpoint when one is configured, and reports back: a success returns to the login screen with a
 *  confirmation; a failure stays here showing the server's reason.
 *
 *  Terms of Service acceptance is enforced by the server. When a site is configured we ask
 *  {@code GET /api/public/terms} whether there is a version to accept and, if so, show the
 *  checkbox + link and send the version id back in the register body. If no site is configured or
 *  no version is published, registration is never gated behind a terms row the player cannot see.
 */
public class RegisterScreen extends AuthScreen {

    // Format spec, mirrored client-side for instant feedback; the server re-validates.
    private static final int MIN_AGE = 13;
    /** First/last name: letters only, accents allowed, single space, apostrophe or hyphen
     *  between words, no leading/trailing separator. */
    private static final String NAME_RE = "^\\p{L}+(?:[ '-]\\p{L}+)*$";
    /**
     * The 20-character cap matches userField's max length.
     */
    private static final String USERNAME_RE = "^[A-Za-z0-9_]{3,20}$";
    /**
     * The local part is capped at 64 and the domain part at 190 before the final dot. The TLD
     * needs at least 2 letters.
     */
    private static final String EMAIL_RE = "^[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9.-]{1,190}\\.[A-Za-z]{2,}$";
    /** Password policy: 8-64 chars, only letters without accents, digits and a safe special
     *  subset; letters+digits mandatory. */
    private static final String PASSWORD_ALLOWED_RE = "^[A-Za-z0-9!@#$%&*()_+\\-=.,:;?/]+$";
    /** Special chars accepted, shown to the player. */
    private static final String ALLOWED_SPECIALS = "! @ # $ % & * ( ) _ + - = . , : ; ? /";

    private TextField userField, emailField, firstNameField, lastNameField, birthDateField, passField, confirmField;
    private Label messageLabel;
    private Actor createBtn;

    // Live requirement panel.
    private Label reqLenLabel, reqAlnumLabel, reqNoAccentsLabel, specialsLabel;
    private Runnable placeRules; // repositions the rule labels after their text changes width

    // Terms of Service (server-driven). termsId is the version to record on accept; null until known.
    private String siteBase;            // null when no site is configured
    /**
     * Null means no version id is known. A registration may still send acceptTerms without it.
     */
    private Integer termsId;            // version id to bind the registration to, null = none known
    private boolean termsChecked, termsNone;

    // The single "I accept" row: checkbox + caption + link.
    private Image termsCb;
    /**
     * Empty until a terms row is built, so show/hide does nothing before then.
     */
    private Actor[] termsRow = new Actor[0];
    private TextureRegionDrawable termsCbOff, termsCbOn;

    /** Guards against double submission; set on the UI thread, cleared when the site request finishes. */
    private volatile boolean registerInFlight;

    public RegisterScreen(RavionGame game) {
        super(game);
    }

    @Override
    protected void buildContent() {
        ClickListener back = new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                go(new LoginScreen(game));
            }
        };

        siteBase = siteOrigin(resolveRegisterUrl(game.authUrl));
        if (mobile) {
            buildMobile(back);
        } else {
            buildDesktop(back);
        }

        // Terms: no site configured → accept silently (never gate signup on an unseeable row); else
        // ask the server which version (if any) to consent to.
        if (siteBase == null) { termsNone = true; setTermsRowVisible(false); } else { loadTerms(); }
        // Runs before the terms answer arrives. With termsNone and termsChecked both false, the
        // button starts disabled (grey on desktop) until loadTerms finishes or the box is ticked.
        refreshCreateButton();

        // Max lengths mirror the validation limits. 10 fits both "dd/MM/yyyy" and "yyyy-MM-dd".
        userField.setMaxLength(20);
        emailField.setMaxLength(255);
        firstNameField.setMaxLength(80);
        lastNameField.setMaxLength(120);
        birthDateField.setMaxLength(10);
        birthDateField.setMessageText(T.t("reg.birth_hint"));
        passField.setMaxLength(64);
        confirmField.setMaxLength(64);

        // Android back arrow (KEYCODE_BACK) behaves like the back button: returns to login.
        stage.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent event, int keycode) {
                // Other keys return false so they keep propagating.
                if (keycode != Input.Keys.BACK) return false;
                go(new LoginScreen(game));
                return true;
            }
        });

        // Updates every field color plus the live "requirements" panel on each change.
        final Runnable updateReactiveState = () -> {
            String u = userField.getText().trim();
            boolean uOk = u.matches(USERNAME_RE);
            userField.setColor(u.isEmpty() ? Color.WHITE : (uOk ? C_SUCCESS : C_ERROR));

            String em = emailField.getText().trim().toLowerCase();
            // The 255 cap matches the field's max length and the server limit used in validate.
            boolean emOk = em.length() <= 255 && em.matches(EMAIL_RE);
            emailField.setColor(em.isEmpty() ? Color.WHITE : (emOk ? C_SUCCESS : C_ERROR));

            // Runs of whitespace collapse to one space before NAME_RE, so two spaces between words
            // pass. The submitted value is collapsed the same way.
            String fn = firstNameField.getText().trim().replaceAll("\\s+", " ");
            boolean fnOk = fn.length() >= 2 && fn.length() <= 80 && fn.matches(NAME_RE);
            firstNameField.setColor(fn.isEmpty() ? Color.WHITE : (fnOk ? C_SUCCESS : C_ERROR));

            String ln = lastNameField.getText().trim().replaceAll("\\s+", " ");
            boolean lnOk = ln.length() >= 2 && ln.length() <= 120 && ln.matches(NAME_RE);
            lastNameField.setColor(ln.isEmpty() ? Color.WHITE : (lnOk ? C_SUCCESS : C_ERROR));

            String bRaw = birthDateField.getText().trim();
            String bd = normalizeBirthDate(bRaw);
            boolean bdOk = bd != null && ageOn(bd) >= MIN_AGE;
            birthDateField.setColor(bRaw.isEmpty() ? Color.WHITE : (bdOk ? C_SUCCESS : C_ERROR));

            String p = passField.getText();
            boolean pEmpty = p.isEmpty();
            boolean len = p.length() >= 8 && p.length() <= 64;
            boolean alnum = p.matches(".*[A-Za-z].*") && p.matches(".*[0-9].*");
            // PASSWORD_ALLOWED_RE needs at least one character. The explicit empty test keeps the
            // empty field neutral, without an [X] colour.
            boolean noAccents = !pEmpty && p.matches(PASSWORD_ALLOWED_RE);
            boolean pOk = len && alnum && noAccents;
            passField.setColor(pEmpty ? Color.WHITE : (pOk ? C_SUCCESS : C_ERROR));
            reqLenLabel.setText((len ? "[OK] " : "[X] ") + T.f("reg.req_len_count", p.length()));
            reqLenLabel.setColor(pEmpty ? C_SMALL : (len ? C_SUCCESS : C_ERROR));
            // pack() updates the label width for the new text. placeRules reads that width, so it
            // must run after all three packs.
            reqLenLabel.pack();
            reqAlnumLabel.setText((alnum ? "[OK] " : "[X] ") + T.t("reg.req_alnum"));
            reqAlnumLabel.setColor(pEmpty ? C_SMALL : (alnum ? C_SUCCESS : C_ERROR));
            reqAlnumLabel.pack();
            reqNoAccentsLabel.setText((noAccents ? "[OK] " : "[X] ") + T.t("reg.req_noaccents"));
            reqNoAccentsLabel.setColor(pEmpty ? C_SMALL : (noAccents ? C_SUCCESS : C_ERROR));
            reqNoAccentsLabel.pack();
            placeRules.run();
            specialsLabel.setColor(pEmpty || noAccents ? C_SMALL : C_ERROR);

            String c = confirmField.getText();
            // Confirm turns green only when the password itself is valid, not merely equal.
            boolean cOk = !c.isEmpty() && c.equals(p) && pOk;
            confirmField.setColor(c.isEmpty() ? Color.WHITE : (cOk ? C_SUCCESS : C_ERROR));
        };
        ChangeListener reactiveState = new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) { updateReactiveState.run(); }
        };
        userField.addListener(reactiveState);
        emailField.addListener(reactiveState);
        firstNameField.addListener(reactiveState);
        lastNameField.addListener(reactiveState);
        birthDateField.addListener(reactiveState);
        passField.addListener(reactiveState);
        confirmField.addListener(reactiveState);

        // Validates the form and submits the registration.
        final Runnable executeRegister = () -> {
            // Only the site path sets registerInFlight. The packet path never sets it, so repeated
            // submits there each send a packet.
            if (registerInFlight) return;
            String u = userField.getText().trim(), em = emailField.getText().trim().toLowerCase();
            String fnRaw = firstNameField.getText().trim().replaceAll("\\s+", " "), lnRaw = lastNameField.getText().trim().replaceAll("\\s+", " "),
                    bdRaw = birthDateField.getText().trim(), p = passField.getText(), c = confirmField.getText();
            String bd = normalizeBirthDate(bdRaw);
            String err = validate(u, em, fnRaw, lnRaw, bd, p, c);
            // This check is required, not just redundant: Enter in a field runs executeRegister
            // directly. A createBtn that is not a Button is also never disabled by
            // refreshCreateButton.
            if (err == null && !termsNone && !termsChecked) {
                // Defense in depth: the button is already disabled until the terms are accepted.
                err = T.t("reg.terms_required");
            }
            if (err != null) { showError(messageLabel, err); return; }

            showMessage(messageLabel, T.t("reg.creating"), C_LINK);
            String registerUrl = resolveRegisterUrl(game.authUrl);
            if (registerUrl == null || registerUrl.isBlank()) {
                NetworkHelper.RegisterPacket msg = new NetworkHelper.RegisterPacket();
                msg.username = u; msg.email = em;
                msg.firstName = fnRaw; msg.lastName = lnRaw;
                msg.birthDate = bd;
                msg.password = p;
                msg.clientVersion = BuildInfo.clientVersion();
                sendPacket(msg, messageLabel);
            } else {
                // Set before the request thread starts so a second click returns early.
                registerInFlight = true;
                // acceptTerms is true whenever a terms row applies. Reaching here with it true
                // means the box is ticked, because of the check above. termsId may still be null
                // if the terms fetch failed.
                siteRegister(registerUrl, u, em, fnRaw, lnRaw, bd, p, c, messageLabel, !termsNone, termsId);
            }
        };
        createBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // This listener tests the disabled state itself and reports why, instead of
                // relying on the button to swallow the click.
                if (createBtn instanceof Button && ((Button) createBtn).isDisabled()) {
                    // A disabled button explains why instead of doing nothing.
                    showError(messageLabel, T.t("reg.terms_required"));
                    return;
                }
                executeRegister.run();
            }
        });

        // Pressing Enter in any field submits too.
        InputListener submitOnEnter = new InputListener() {
            @Override public boolean keyDown(InputEvent event, int keycode) {
                // Enter bypasses the button's disabled check above, so the terms test inside
                // executeRegister is the only gate on this path.
                if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
                    executeRegister.run();
                    return true;
                }
                return false;
            }
        };
        userField.addListener(submitOnEnter);
        emailField.addListener(submitOnEnter);
        firstNameField.addListener(submitOnEnter);
        lastNameField.addListener(submitOnEnter);
        birthDateField.addListener(submitOnEnter);
        passField.addListener(submitOnEnter);
        confirmField.addListener(submitOnEnter);

        if (!mobile) stage.setKeyboardFocus(userField);

        addNetListener(new Listener() {
            @Override
            public void received(Connection c, Object obj) {
                // Every other packet type is ignored by this listener.
                if (!(obj instanceof NetworkHelper.RegisterResponse)) return;
                NetworkHelper.RegisterResponse r = (NetworkHelper.RegisterResponse) obj;
                // Kryonet delivers on its own thread, so UI changes are posted to the render
                // thread.
                Gdx.app.postRunnable(() -> {
                    if (r.success) {
                        // Account created, hand off to the login screen with a confirmation.
                        go(new LoginScreen(game, userField.getText().trim(),
                                T.t("reg.created")));
                    } else {
                        showMessage(messageLabel, r.message != null ? r.message : T.t("reg.failed"), C_ERROR);
                    }
                });
            }
        });
    }

    private void buildDesktop(ClickListener back) {
        userField = field(T.t("reg.field_login"), 538, 276);
        emailField = field(T.t("reg.field_email"), 742, 276);
        firstNameField = field(T.t("reg.field_first"), 538, 330);
        lastNameField = field(T.t("reg.field_last"), 742, 330);
        birthDateField = field(T.t("reg.field_birth"), 640, 384);  // centered below the two columns
        passField = passwordField(T.t("reg.field_password"), 538, 438);
        confirmField = passwordField(T.t("reg.field_confirm"), 742, 438);

        // Live requirements panel below the fields (each turns green/red as the password changes).
        // Three groups (len | alnum | noAccents) centered on their own x; specials listed below,
        // centered. Group x follows its visible width: see placeRules.
        reqLenLabel = centeredLabel("[ ] " + T.t("reg.req_len"), fSmall, C_SMALL, 505, 476);
        reqAlnumLabel = centeredLabel("[ ] " + T.t("reg.req_alnum"), fSmall, C_SMALL, 635, 476);
        reqNoAccentsLabel = centeredLabel("[ ] " + T.t("reg.req_noaccents"), fSmall, C_SMALL, 775, 476);
        specialsLabel = centeredLabel(T.f("reg.specials", ALLOWED_SPECIALS), fSmall, C_SMALL, 640, 491);
        placeRules = () -> {
            // Group centers are 505, 640 and 775, symmetric around the 640 layout center.
            reqLenLabel.setX(505 - reqLenLabel.getWidth() / 2f);
            reqAlnumLabel.setX(640 - reqAlnumLabel.getWidth() / 2f);
            reqNoAccentsLabel.setX(775 - reqNoAccentsLabel.getWidth() / 2f);
        };

        // Terms row under the specials line.
        buildTermsRowDesktop(512);

        createBtn = goldButton(T.t("login.create_account"), 567, 530, 146, 35);

        // Back to login sits under the create button.
        link(T.t("reg.back_login"), 584).addListener(back);

        messageLabel = messageLabel(606);
    }

    /** Mobile layout: one centered panel; fields in two columns, buttons at the bottom. */
    private void buildMobile(ClickListener back) {
        // The panel keeps at least u(30) of margin per side and never exceeds u(1020).
        float panelW = Math.min(ww() - u(60f), u(1020f));
        float panelH = u(476f);
        float panelX = (ww() - panelW) / 2f;
        float panelY = u(38f);
        mPanel(panelX, panelY, panelW, panelH);

        Texture logo = tex("ui/login-logo.png");
        float logoW = u(130f);
        // Keeps the logo's aspect ratio at width u(130).
        float logoH = logoW * logo.getHeight() / logo.getWidth();
        mPlace(logoImage(logo), panelX + u(24f), panelY + u(12f), logoW, logoH);
        float headerX = panelX + u(170f);
        mLabel(T.t("reg.title"), fmTitle, C_GOLD, headerX, panelY + u(20f));
        mLabel(T.t("reg.subtitle"), fmSmall, C_SMALL, headerX, panelY + u(52f));
        mLine(panelX + u(24f), panelY + u(92f), panelW - u(48f));

        float leftX = panelX + u(32f);
        float rightX = panelX + panelW / 2f + u(12f);
        float halfW = panelW / 2f - u(44f);
        float rowY = panelY + u(104f);
        float rowStep = u(64f);

        userField = mField(T.t("reg.field_login"), leftX, rowY, halfW, false);
        emailField = mField(T.t("reg.field_email"), rightX, rowY, halfW, false);
        rowY += rowStep;
        passField = mField(T.t("reg.field_password"), leftX, rowY, halfW, true);
        confirmField = mField(T.t("reg.field_confirm"), rightX, rowY, halfW, true);
        rowY += rowStep;
        // Splits one half-column into two name fields with a u(12) gap.
        float thirdW = (halfW - u(12f)) / 2f;
        firstNameField = mField(T.t("reg.field_first"), leftX, rowY, thirdW, false);
        lastNameField = mField(T.t("reg.field_last"), leftX + thirdW + u(12f), rowY, thirdW, false);
        birthDateField = mField(T.t("reg.field_birth"), rightX, rowY, halfW, false);
        rowY += rowStep + u(2f);

        // Live password requirements, laid out left to right.
        reqLenLabel = mLabel("[ ] " + T.t("reg.req_len"), fmSmall, C_SMALL, leftX, rowY);
        reqAlnumLabel = mLabel("[ ] " + T.t("reg.req_alnum"), fmSmall, C_SMALL, leftX, rowY);
        reqNoAccentsLabel = mLabel("[ ] " + T.t("reg.req_noaccents"), fmSmall, C_SMALL, leftX, rowY);
        specialsLabel = mLabel(T.f("reg.specials", ALLOWED_SPECIALS), fmSmall, C_SMALL, leftX, rowY + u(18f));
        Label[] groups = new Label[] { reqLenLabel, reqAlnumLabel, reqNoAccentsLabel };
        final float rulesLeft = leftX;
        // Lays the three groups left to right with a u(26) gap. It runs once now for the initial
        // text and again after every text change.
        placeRules = () -> {
            float cursor = rulesLeft;
            for (Label group : groups) {
                group.setX(cursor);
                cursor += group.getWidth() + u(26f);
            }
        };
        placeRules.run();

        buildTermsRowMobile(leftX, rowY + u(42f));

        messageLabel = mMessage(leftX, rowY + u(76f), panelW - u(64f));

        float bottomY = panelY + panelH - u(64f);
        mButton(T.t("reg.back_login"), leftX, bottomY, u(200f), u(44f), false).addListener(back);
        float submitW = u(260f);
        createBtn = mButton(T.t("login.create_account"), panelX + panelW - u(32f) - submitW, bottomY, submitW, u(44f), true);
    }

    /** Register endpoint: the ravion.register system property, else derived from the auth URL (/api/auth/game -> /api/auth/register). */
    private static String resolveRegisterUrl(String authUrl) {
        String configured = System.getProperty("ravion.register");
        if (configured != null && !configured.isBlank()) return configured.trim();
        if (authUrl == null || authUrl.isBlank()) return null;
        String u = authUrl.trim();
        // Worked example: an auth URL ending in "/api/auth/game" drops the trailing "/game" (5
        // chars) and gains "/register", so ".../api/auth/game" becomes ".../api/auth/register".
        // Any other non-blank auth URL is returned unchanged and is itself posted to as the
        // register endpoint.
        if (u.endsWith("/api/auth/game")) return u.substring(0, u.length() - "/game".length()) + "/register";
        if (u.endsWith("/auth/game")) return u.substring(0, u.length() - "/game".length()) + "/register";
        return u;
    }

    /** Posts the registration to the site on a background thread. */
    private void siteRegister(String registerUrl, String username, String email,
                              String firstName, String lastName, String birthDate,
                              String password, String confirmPassword, Label out,
                              boolean acceptTerms, Integer termsId) {
        Thread t = new Thread(() -> {
            boolean ok = false; String msg;
            // A TERMS_OUTDATED or TERMS_REQUIRED code re-prompts with the terms the server returns.
            String code = null; com.google.gson.JsonObject terms = null;
            try {
                java.net.URI uri = java.net.URI.create(registerUrl);
                String host = uri.getHost() == null ? "" : uri.getHost();
                boolean localhost = host.equals("localhost") || host.equals("127.0.0.1");
                if (!"https".equalsIgnoreCase(uri.getScheme()) && !localhost)
                    throw new IllegalStateException("registerUrl precisa ser https");
                com.google.gson.JsonObject json = new com.google.gson.JsonObject();
                json.addProperty("username", username); json.addProperty("email", email);
                json.addProperty("firstName", firstName); json.addProperty("lastName", lastName);
                json.addProperty("birthDate", birthDate);
                json.addProperty("password", password); json.addProperty("confirmPassword", confirmPassword);
                if (acceptTerms) { // bind the account to the version the player saw
                    json.addProperty("acceptTerms", true);
                    if (termsId != null) json.addProperty("termsId", termsId);
                }
                Http.Response resp = Http.postJson(uri.toString(), json.toString(), 8000, 15000);
                com.google.gson.JsonObject env = null;
                // An unparseable or non-object body leaves env null, and the failure message then
                // falls back to the HTTP status.
                try { env = com.google.gson.JsonParser.parseString(resp.text()).getAsJsonObject(); } catch (RuntimeException ig) {}
                // Success needs both a 200/201 status and "success": true in the body. Either one
                // alone counts as failure.
                if ((resp.status == 200 || resp.status == 201) && env != null && env.has("success") && env.get("success").getAsBoolean()) {
                    ok = true; msg = T.t("reg.created");
                } else {
                    ok = false;
                    msg = (env != null && env.has("message") && !env.get("message").isJsonNull())
                            ? env.get("message").getAsString() : T.f("reg.failed_status", resp.status);
                    code = (env != null && env.has("code") && env.get("code").isJsonPrimitive()) ? env.get("code").getAsString() : null;
                    if (env != null && env.has("terms") && env.get("terms").isJsonObject()) terms = env.getAsJsonObject("terms");
                }
            } catch (Exception e) {
                System.err.println("[REGISTER] Site: " + e);
                msg = T.t("reg.unreachable");
            }
            // Effectively final copies for the UI-thread lambda.
            final boolean success = ok; final String message = msg; final String finalCode = code; final com.google.gson.JsonObject finalTerms = terms;
            Gdx.app.postRunnable(() -> {
                // Cleared on the UI thread before any branch, so every outcome (success, error,
                // exception) lets the form submit again.
                registerInFlight = false;
                if (success) {
                    go(new LoginScreen(game, username, message));
                } else if ("TERMS_OUTDATED".equals(finalCode)) {
                    applyTerms(finalTerms); setTermsChecked(false); // re-prompt with the new version
                    showMessage(out, T.t("reg.terms_updated"), C_ERROR);
                } else if ("TERMS_REQUIRED".equals(finalCode)) {
                    applyTerms(finalTerms);
                    setTermsChecked(false);
                    showError(out, T.t("reg.terms_required"));
                } else {
                    showError(out, message);
                }
            });
        }, "site-register");
        // Daemon, so a pending request does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Site origin ("{scheme}://{authority}") of the register URL, or null when there is none. */
    private static String siteOrigin(String registerUrl) {
        if (registerUrl == null || registerUrl.isBlank()) return null;
        try {
            java.net.URI uri = java.net.URI.create(registerUrl.trim());
            if (uri.getScheme() == null || uri.getRawAuthority() == null) return null;
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Toggles the check on a click/tap of the checkbox OR the caption label. */
    private ClickListener termsToggle() {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent e, float bx, float by) {
                // The checkbox is frozen while a site request is pending, so its state matches
                // what was sent.
                if (registerInFlight) return; // ignored while a registration is in flight
                setTermsChecked(!termsChecked);
                // Only a tick clears the message. Unticking leaves whatever is shown.
                if (termsChecked) messageLabel.setText(""); // clear the stale terms error
            }
        };
    }

    /** Opens the site's terms page in the system browser. */
    private ClickListener openTermsPage() {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent e, float bx, float by) {
                if (siteBase != null) Gdx.net.openURI(siteBase + "/terms");
            }
        };
    }

    /** Desktop: checkbox + caption + link on one centered line under the specials line
     *  (checkbox and caption toggle, the link opens the terms page). */
    private void buildTermsRowDesktop(float cy) {
        termsCbOff = new TextureRegionDrawable(RavionKitArt.checkbox(false));
        termsCbOn = new TextureRegionDrawable(RavionKitArt.checkbox(true));
        Label prefix = new Label(T.t("reg.terms_accept_prefix"), new Label.LabelStyle(fSmall, C_SMALL)); prefix.pack();
        Label linkLabel = link(T.t("reg.terms_link"), 0, cy);
        // 20 covers the 12-px checkbox plus an 8-px gap, and 5 is the gap before the link.
        // Example: caption 100 and link 60 give totalW 185, so rowX = 640 - 92.5 = 547.5.
        float totalW = 20 + prefix.getWidth() + 5 + linkLabel.getWidth(); // checkbox + gap + caption + gap + link
        float rowX = 640 - totalW / 2f;
        // Top at cy - 6 with height 12 centers the box on cy.
        termsCb = bounds(new Image(termsCbOff), rowX, cy - 6, 12, 12);
        float captionX = rowX + 20;
        prefix.setPosition(captionX, gy(cy, 0) - prefix.getHeight() / 2f); // vertically centered on cy
        linkLabel.setX(captionX + prefix.getWidth() + 5);
        stage.addActor(termsCb); stage.addActor(prefix);
        ClickListener toggle = termsToggle();
        termsCb.addListener(toggle); prefix.addListener(toggle); // the link opens the terms page instead
        linkLabel.addListener(openTermsPage());
        termsRow = new Actor[] { termsCb, prefix, linkLabel };
    }

    /** Mobile: icon + label + link on ONE row (the link also opens the page). */
    private void buildTermsRowMobile(float leftX, float cy) {
        termsCbOff = new TextureRegionDrawable(RavionKitArt.checkbox(false));
        termsCbOn = new TextureRegionDrawable(RavionKitArt.checkbox(true));
        float cbSize = u(26f);
        termsCb = mPlace(new Image(termsCbOff), leftX, cy, cbSize, cbSize);
        Label prefix = mLabel(T.t("reg.terms_accept_prefix"), fmSmall, C_SMALL, leftX + cbSize + u(10f), cy); prefix.setY(termsCb.getY() + (cbSize - prefix.getHeight()) / 2f);
        Label linkLabel = mLabel(T.t("reg.terms_link"), fmSmall, C_GOLD, prefix.getX() + prefix.getWidth() + u(6f), cy); linkLabel.setY(prefix.getY());
        // The hit area spans from 6 left of the checkbox to the caption's right edge (6 + 16 - 6 +
        // gap 10 leaves no overshoot), with 8 of padding above and below.
        Actor hit = mPlace(new Actor(), leftX - u(6f), cy - u(8f), u(16f) + cbSize + prefix.getWidth(), cbSize + u(16f));
        ClickListener toggle = termsToggle();
        hit.addListener(toggle); prefix.addListener(toggle);
        linkLabel.addListener(openTermsPage());
        // The hit actor is added after the link and would otherwise cover it, swallowing link
        // clicks as toggles.
        linkLabel.toFront(); // keep the link above the toggle hit area
        termsRow = new Actor[] { termsCb, prefix, linkLabel, hit };
    }

    private void setTermsChecked(boolean on) {
        termsChecked = on;
        if (termsCb != null) termsCb.setDrawable(on ? termsCbOn : termsCbOff);
        refreshCreateButton();
    }

    private void setTermsRowVisible(boolean visible) {
        for (Actor a : termsRow) a.setVisible(visible);
    }

    /** Enabled = no version to accept, or the current one checked. On desktop a disabled button is
     *  also tinted grey. */
    private void refreshCreateButton() {
        boolean enabled = termsNone || termsChecked;
        // Only a Button can be disabled. For any other actor the button stays clickable, and
        // executeRegister enforces the terms.
        if (createBtn instanceof Button) ((Button) createBtn).setDisabled(!enabled);
        if (!mobile && createBtn != null) {
            createBtn.setColor(enabled ? Color.WHITE : new Color(0.5f, 0.5f, 0.5f, 1f));
        }
    }

    /** Adopts the server's current terms version (id to bind to) and shows the row. A null or invalid object is ignored. */
    private void applyTerms(com.google.gson.JsonObject terms) {
        // The id must be a JSON primitive. A non-numeric value makes getAsInt throw, and the
        // object is ignored with termsId unchanged.
        if (terms == null || !terms.has("id") || !terms.get("id").isJsonPrimitive()) return;
        try { termsId = terms.get("id").getAsInt(); } catch (RuntimeException e) { return; }
        // Also turns gating back on if an earlier answer had set termsNone.
        termsNone = false;
        setTermsRowVisible(true);
        refreshCreateButton();
    }

    /** Fetches the current terms version from the site's public endpoint. The row is hidden only when the server reports that no version is published. */
    private void loadTerms() {
        final String url = siteBase + "/api/public/terms";
        Thread t = new Thread(() -> {
            boolean none = false; com.google.gson.JsonObject terms = null;
            try {
                Http.Response resp = Http.send("GET", url, null, null, 8000, 15000, 20000, 1_048_576);
                // Any non-200 status, a body without success true, or an exception leaves none
                // false and terms null. applyTerms(null) then returns early, so the row stays
                // visible and the button stays disabled until the box is ticked. The register body
                // then carries acceptTerms without a termsId.
                if (resp.status == 200) {
                    com.google.gson.JsonObject env = com.google.gson.JsonParser.parseString(resp.text()).getAsJsonObject();
                    com.google.gson.JsonElement te = env.get("terms");
                    // A success value that is not a primitive throws inside getAsBoolean and ends
                    // up in the catch, the same as a fetch failure.
                    if (env.has("success") && env.get("success").getAsBoolean()) {
                        if (te == null || te.isJsonNull()) none = true;              // no published version
                        else if (te.isJsonObject()) terms = te.getAsJsonObject();
                    }
                } else {
                    System.err.println("[REGISTER] Termos: HTTP " + resp.status);
                }
            } catch (Exception e) {
                System.err.println("[REGISTER] Termos: " + e);
            }
            final boolean finalNone = none; final com.google.gson.JsonObject finalTerms = terms;
            Gdx.app.postRunnable(() -> {
                if (finalNone) { termsNone = true; setTermsRowVisible(false); refreshCreateButton(); }
                else applyTerms(finalTerms);
            });
        }, "site-terms");
        t.setDaemon(true);
        t.start();
    }

    /** Whole years between an ISO birth date and today. */
    private static int ageOn(String birthDateIso) {
        // Callers pass only normalized ISO strings, so the parse here does not throw. Whole years
        // are counted: one day before the 13th birthday gives 12.
        return Period.between(LocalDate.parse(birthDateIso), LocalDate.now()).getYears();
    }

    /** Normalizes a birth date (yyyy-MM-dd or dd/MM/yyyy) to ISO yyyy-MM-dd, or null when invalid.
     *  Rejects impossible dates (Feb 30), future dates, and years before 1900. */
    private static String normalizeBirthDate(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.trim();
        // Splitting on "/" gives [dd, MM, yyyy], which is reassembled as yyyy-MM-dd.
        if (s.matches("^\\d{2}/\\d{2}/\\d{4}$")) { // dd/MM/yyyy -> ISO
            String[] p = s.split("/"); s = p[2] + "-" + p[1] + "-" + p[0];
        }
        // Both formats need two-digit day and month, so "5/3/1999" is rejected.
        if (!s.matches("^\\d{4}-\\d{2}-\\d{2}$")) return null;
        try {
            // The ISO parser rejects impossible days such as Feb 30 with DateTimeParseException,
            // which maps to null.
            LocalDate d = LocalDate.parse(s);
            LocalDate today = LocalDate.now();
            // Today is accepted here. That gives age 0, which then fails the MIN_AGE check.
            if (d.getYear() < 1900 || d.isAfter(today)) return null;
            return d.toString();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** First validation error message, or null when the form is valid. */
    private static String validate(String user, String email, String firstName,
                                   String lastName, String birthDateIso, String pass, String confirm) {
        // The birth date is not part of this check. A blank date falls through to the
        // reg.err.birth message below.
        if (user.isEmpty() || email.isEmpty() || firstName.isEmpty() || lastName.isEmpty()
                || pass.isEmpty() || confirm.isEmpty()) return T.t("reg.err.fill_all");
        // The first failing rule wins. The order (login, names, birth date, email, password)
        // decides which single message the player sees.
        if (!user.matches(USERNAME_RE)) return T.t("reg.err.login");
        if (firstName.length() < 2 || firstName.length() > 80 || !firstName.matches(NAME_RE)) return T.t("reg.err.first");
        if (lastName.length() < 2 || lastName.length() > 120 || !lastName.matches(NAME_RE)) return T.t("reg.err.last");
        if (birthDateIso == null) return T.t("reg.err.birth");
        if (ageOn(birthDateIso) < MIN_AGE) return T.f("reg.err.min_age", MIN_AGE);
        if (email.length() > 255 || !email.matches(EMAIL_RE)) return T.t("reg.err.email");
        if (pass.length() < 8 || pass.length() > 64) return T.t("reg.err.pass_len");
        // Characters are checked before the letter+digit mix, so a password with an accent reports
        // pass_chars even if it also lacks a digit.
        if (!pass.matches(PASSWORD_ALLOWED_RE)) return T.t("reg.err.pass_chars");
        if (!pass.matches(".*[A-Za-z].*") || !pass.matches(".*[0-9].*")) return T.t("reg.err.pass_mix");
        if (!pass.equals(confirm)) return T.t("reg.err.pass_match");
        return null;
    }

    @Override
    protected boolean mobileLayout() {
        return true;
    }
}
