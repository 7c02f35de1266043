/*
 * Provides the shared frame for the authentication screens. It builds a scene2d stage on a
 * 1280x720 virtual canvas, creates fonts, textures and a backdrop, then calls the subclass's
 * buildContent and wraps what that adds into one content group that slides and fades on enter and
 * leave. Listeners registered through addNetListener handle terms prompts, session expiry and the
 * online player count; they post their work to the render thread and are removed in hide. Layout
 * helpers place actors by top-left coordinates, with a separate phone layout rooted in mRoot.
 * Textures made through tex, solid and outline are tracked and freed in dispose, while generated
 * fonts live in a static cache.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.BuildInfo;
import com.renrarel.client.OnlineCount;
import com.renrarel.client.RavionGame;
import com.renrarel.client.assets.AssetStore;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.ui.AnchorLayer;
import com.renrarel.client.ui.PressFeedback;
import com.renrarel.client.ui.RavionKitArt;
import com.renrarel.client.ui.UISkin;
import com.renrarel.client.ui.UiArea;
import com.renrarel.client.ui.UiTooltip;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.net.SecureNet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Shared presentation-only shell for Login and Character Create. */
public abstract class AuthScreen extends ScreenAdapter {
    /**
     * Virtual design canvas. All top-based coordinates given to gy, bounds and the centring
     * helpers are in this 1280x720 space, and the desktop camera stays centred on it.
     */
    protected static final float W = 1280f, H = 720f;
    /**
     * Size of a desktop input frame. field() insets the text field 24 px on each side, which
     * leaves 136 px for the text.
     */
    protected static final float FIELD_W = 184f, FIELD_H = 26f;
    /**
     * Height of a phone input frame. mField sizes the gold focus border to the same height so that
     * it traces the frame exactly.
     */
    protected static final float M_FIELD_H = 53f;

    protected static final Color C_LABEL = Color.valueOf("e6e6e6");
    protected static final Color C_SMALL = Color.valueOf("c2c2c2");
    protected static final Color C_LINK = Color.valueOf("cfcfcf");
    protected static final Color C_GOLD = Color.valueOf("f2b53a");
    protected static final Color C_ICON = Color.valueOf("8c8c8c");
    protected static final Color C_FOOTER_ICON = Color.valueOf("cdcdcd");
    protected static final Color C_ERROR = Color.valueOf("ff6b6b");
    protected static final Color C_SUCCESS = Color.valueOf("6fdc8c");

    protected final RavionGame game;

    /**
     * Every texture from tex, solid, outline or trackTexture is collected here and disposed with
     * the screen.
     */
    private final Array<Texture> textures = new Array<>();
    private final Array<BitmapFont> fonts = new Array<>();
    /**
     * Listeners added through addNetListener are kept here so hide can detach each one from the
     * shared client.
     */
    private final Array<Listener> netListeners = new Array<>();
    private AuthFooter footer;
    private Label lblPlayersCount, lblPlayersText;
    private LoadingScene scene;
    private Image spinner;
    private Texture whitePixel;
    private Group termsDialog;
    private Label termsSummary, termsVersion, termsMessage, termsPdf;
    private ScrollPane termsScroll;
    private TextureRegionDrawable termsCbOff, termsCbOn;
    private Image termsCheck;
    private TextButton termsAccept, termsDecline;
    /**
     * Id from the latest TermsRequiredPacket, sent back in the accept packet.
     */
    private int termsId;
    private String termsPdfUrl;
    /**
     * termsSending is true from an accept click until a result arrives or the 10 second timeout
     * clears it. While it is true, accept, decline and the checkbox are all locked.
     */
    private boolean termsChecked, termsSending;
    /**
     * Set once go starts a transition, so a second go call during the fade-out is ignored.
     */
    private boolean leaving;
    protected Group mRoot;
    protected boolean mobile;
    /**
     * Button currently covered by the spinner. busy restores its captions before moving the
     * spinner to another button or clearing it.
     */
    private Actor busyButton;
    /**
     * Enter and leave durations in seconds, plus the horizontal slide distance in world units.
     */
    private static final float ENTER_TIME = 0.26f, LEAVE_TIME = 0.16f, SLIDE = 24f;
    /**
     * Static so that background drift and logo timing carry on across screen changes instead of
     * restarting at zero.
     */
    private static float bgClock;
    /**
     * Set by the leaving screen's go and read once by the next screen's wrapContent. A value of 0
     * means the content enters without a slide offset.
     */
    private static int nextEnterDir;
    /**
     * Last count written to the label. Starting at -1 means any real count of 0 or more triggers
     * the first update in render.
     */
    private int shownOnline = -1;
    private boolean watchingOnline;
    /**
     * Reused output rectangle for UiArea.visible, so placement does not allocate a new one each
     * time.
     */
    private final Rectangle visibleArea = new Rectangle();
    /**
     * Font resolution factor from UISkin. It is read in show before any font is built, and it is
     * part of the font cache key.
     */
    private float uiFontScale;
    protected Stage stage;
    private final AnchorLayer anchors = new AnchorLayer(W, H);

    protected BitmapFont fLabel, fInput, fSmall, fLink, fFooter, fMessage;
    protected TextField.TextFieldStyle tfStyle;
    protected TextureRegionDrawable eyeOpen, eyeClosed;
    protected Group content;

    // Phone layout parts.
    protected BitmapFont fmTitle, fmLabel, fmInput, fmButton, fmSmall;
    private Image mBackground;
    private Texture outlineTex;
    /**
     * Parallel to mFocusBorders: the border at index i belongs to the field at index i, so mField
     * adds to both together.
     */
    private final Array<TextField> mFields = new Array<>();
    private final Array<Image> mFocusBorders = new Array<>();
    /**
     * Unanimated backdrop bounds. driftBackground scales and sways the backdrop around this
     * rectangle.
     */
    private final Rectangle bgBase = new Rectangle();

    protected AuthScreen(RavionGame game) { this.game = game; }

    @Override
    public void show() {
        if (game.music != null) game.music.play();

        // The phone layout requires both that the subclass opts in and that the game has phone UI
        // turned on.
        mobile = mobileLayout() && game.mobileUi;
        // On phones the world height is capped at H and only the width grows with the screen. On
        // desktop the world may extend in either direction beyond 1280x720.
        stage = new Stage(mobile
            ? new ExtendViewport(W, H, 0, H) : new ExtendViewport(W, H));
        applyViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.input.setInputProcessor(stage);
        // Catches the Android back key so it is delivered to the stage rather than handled by the
        // system.
        Gdx.input.setCatchKey(Keys.BACK, true);

        // Must run before the font calls below, because font() reads uiFontScale for the glyph
        // size and the cache key.
        uiFontScale = UISkin.layoutFontScale();
        fLabel = font(13.5f, 0.6f);
        fInput = font(13f, 0.3f);
        fSmall = font(9.5f, 0.4f);
        fLink = font(12.5f, 1.7f);
        fFooter = font(13.5f, 0.4f);
        fMessage = font(11.5f, 0.2f);

        tfStyle = new TextField.TextFieldStyle();
        tfStyle.font = fInput;
        tfStyle.fontColor = Color.WHITE;
        tfStyle.messageFont = fInput;
        tfStyle.messageFontColor = Color.valueOf("5c5c5c");
        tfStyle.cursor = cursorDrawable();
        tfStyle.selection = UISkin.getSkin().getDrawable("selection");
        eyeOpen = new TextureRegionDrawable(tex("ui/login/icon_eye.png"));
        eyeClosed = new TextureRegionDrawable(tex("ui/login/icon_eye_slash.png"));

        // Created before the backdrop and logo. Their draw overrides route through the scene
        // whenever it is non-null.
        scene = new LoadingScene();

        if (mobile) {
            mobileBackground();
            buildMobileBase();
        } else {
            // Assigned before coverBackground, which returns early while pcBackground is null.
            pcBackground = new SceneBackground(tex("ui/image-login.png"));
            stage.addActor(pcBackground);
            coverBackground();
        }
        // The logo appears only on desktop. It is 340 wide with its height taken from the
        // texture's aspect ratio, centred horizontally and 60 from the top. For example, a 680x200
        // logo becomes 340x100.
        if (showLogo() && !mobile) {
            Texture logo = tex("ui/login-logo.png");
            float logoW = 340f, logoH = logoW * logo.getHeight() / logo.getWidth();
            stage.addActor(bounds(logoImage(logo), (W - logoW) / 2f, 60f, logoW, logoH));
        }

        // Terms and session-expiry packets may arrive on any auth screen.
        addNetListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                // Packets arrive on the network thread, so each branch only posts its work to the
                // render thread through postRunnable.
                if (o instanceof NetworkHelper.TermsRequiredPacket) {
                    NetworkHelper.TermsRequiredPacket p =
                        (NetworkHelper.TermsRequiredPacket) o;
                    Gdx.app.postRunnable(() -> showTermsDialog(p));
                } else if (o instanceof NetworkHelper.TermsAcceptResultPacket) {
                    NetworkHelper.TermsAcceptResultPacket p =
                        (NetworkHelper.TermsAcceptResultPacket) o;
                    Gdx.app.postRunnable(() -> onTermsResult(p));
                } else if (o instanceof NetworkHelper.SessionExpiredPacket) {
                    NetworkHelper.SessionExpiredPacket p =
                        (NetworkHelper.SessionExpiredPacket) o;
                    Gdx.app.postRunnable(() -> {
                        // Ignored once the screen is disposed (stage is null) or when already on
                        // the login screen. Otherwise the saved credentials are dropped, and the
                        // server's message (or a localized fallback) becomes the notice for a
                        // fresh login screen.
                        if (stage == null || AuthScreen.this instanceof LoginScreen) return;
                        game.clearCredentials();
                        game.loginNotice = p.message != null ? p.message
                            : com.renrarel.client.i18n.T.t("net.session_expired");
                        go(new LoginScreen(game));
                    });
                }
            }
        });

        // Everything the subclass builds is wrapped in a content group so it can
        // slide and fade as one while the backdrop stays in place.
        int from = stage.getRoot().getChildren().size;
        buildContent();
        // Only root children from index from onward are moved, which are the actors buildContent
        // added. The backdrop, shade and logo stay outside the sliding group.
        wrapContent(from);

        // Footer, phone chrome and overlay are added after wrapping, so they stay fixed while the
        // content animates, and overlay actors end up on top.
        if (mobile) buildMobileChrome();
        else buildFooter();
        buildOverlay();

        // Only stores the count in the shared OnlineCount. render polls it every frame and updates
        // the label, so the network thread never touches actors.
        addNetListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                if (o instanceof NetworkHelper.PlayersOnlinePacket) {
                    OnlineCount.set(((NetworkHelper.PlayersOnlinePacket) o).count);
                }
            }
        });
    }

    /**
     * Desktop footer: volume, settings, language, ranking and events icons on the left; social
     * links, news and exit on the right; the online count in the centre.
     */
    private void buildFooter() {
        footer = new AuthFooter();
        TextureRegionDrawable volOn = new TextureRegionDrawable(tex("ui/login/f_volume.png"));
        TextureRegionDrawable volOff = new TextureRegionDrawable(tex("ui/login/f_volume_off.png"));

        final Image volume = footerIcon(volOn);
        // Mute state is stored in preferences under "muted", defaulting to false. The icon
        // reflects the stored value at build time.
        volume.setDrawable(game.prefs.getBoolean("muted", false) ? volOff : volOn);
        UiTooltip.attach(footer.addLeft(volume),
            com.renrarel.client.i18n.T.t("tip.footer.sound")).addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Inverts the stored flag and flushes it right away, then music.apply picks up the
                // new value.
                boolean muted = !game.prefs.getBoolean("muted", false);
                game.prefs.putBoolean("muted", muted);
                game.prefs.flush();
                volume.setDrawable(muted ? volOff : volOn);
                if (game.music != null) game.music.apply();
            }
        });
        UiTooltip.attach(footer.addLeft(footerIcon("ui/login/f_settings.png")),
            com.renrarel.client.i18n.T.t("tip.footer.settings"));
        UiTooltip.attach(footer.addLeft(footerIcon("ui/login/f_globe.png")),
            com.renrarel.client.i18n.T.t("tip.footer.language"));
        UiTooltip.attach(footer.addLeft(footerIcon("ui/login/f_ranking.png")),
            com.renrarel.client.i18n.T.t("tip.footer.ranking"));
        UiTooltip.attach(footer.addLeft(footerIcon("ui/login/f_calendar.png")),
            com.renrarel.client.i18n.T.t("tip.footer.events"));
        UiTooltip.attach(footer.addRight(footerIcon("ui/login/f_discord.png")), "Discord")
            .addListener(openUri("https://discord.gg"));
        UiTooltip.attach(footer.addRight(footerIcon("ui/login/f_youtube.png")), "YouTube")
            .addListener(openUri("https://youtube.com"));
        UiTooltip.attach(footer.addRight(footerIcon("ui/login/f_instagram.png")), "Instagram")
            .addListener(openUri("https://instagram.com"));
        UiTooltip.attach(footer.addRight(footerIcon("ui/login/f_news.png")),
            com.renrarel.client.i18n.T.t("tip.footer.news"));
        UiTooltip.attach(footer.addRight(footerIcon("ui/login/f_exit.png")),
            com.renrarel.client.i18n.T.t("tip.footer.exit")).addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) { Gdx.app.exit(); }
        });
        stage.addActor(footer);
        // Places the footer and anchored actors against the visible world rectangle, which is
        // wider than 1280 on wide windows.
        placeEdges();

        // Subclasses may hide the online count.
        if (!showPlayersOnline()) return;
        // watchingOnline tells hide to call OnlineCount.unwatch to balance this watch.
        OnlineCount.watch(game.serverHost);
        watchingOnline = true;
        int count = OnlineCount.count();
        shownOnline = count;
        // A negative count means the count is unknown. The label shows "-" and both labels stay
        // hidden until render sees a real value.
        lblPlayersCount = new Label(count >= 0 ? String.valueOf(count) : "-",
            new Label.LabelStyle(fFooter, C_GOLD));
        lblPlayersText = new Label(com.renrarel.client.i18n.T.t("auth.players_online"),
            new Label.LabelStyle(fFooter, Color.valueOf("f2f2f2")));
        footer.setCenter(lblPlayersCount, lblPlayersText);
        lblPlayersCount.setVisible(count >= 0);
        lblPlayersText.setVisible(count >= 0);
    }

    protected Rectangle visibleArea() {
        return UiArea.visible(stage.getViewport(), visibleArea);
    }

    protected void placeEdges() {
        // Skipped when there is no stage, as after dispose.
        if (stage == null) return;
        Rectangle visible = visibleArea();
        if (footer != null) footer.place(visible);
        anchors.place(visible);
    }

    /** Anchors every root actor from the given index on to the given edge. */
    protected void anchorSince(int rootIndex, int anchor) {
        // The mobile layout is not anchored.
        if (mobile) return;
        // Collects root children from rootIndex to the current end, anchors each one to the given
        // edge relative to the root, then re-places all edges once. Typical use is to take
        // rootCount(), add actors, then call anchorSince with that index.
        SnapshotArray<Actor> children = stage.getRoot().getChildren();
        Array<Actor> created = new Array<>();
        for (int i = rootIndex; i < children.size; i++)
            created.add(children.get(i));
        for (Actor a : created)
            anchors.anchor(a, anchor, stage.getRoot());
        placeEdges();
    }

    /** Number of actors on the stage root; a start index for {@link #anchorSince(int, int)}. */
    protected int rootCount() { return stage.getRoot().getChildren().size; }

    /** Places actors in the footer centre, each boxed at its current size. */
    protected void footerCenter(Actor... children) {
        if (footer == null) return;
        // Each child is wrapped in a Container fixed at its current size, so the footer lays out
        // boxes of that size; labels should be packed beforehand. For example, a 40x20 label gets
        // a 40x20 box, with 8 px spacing between boxes.
        Actor[] normalized = new Actor[children.length];
        for (int i = 0; i < children.length; i++) {
            Container<Actor> cell = new Container<>(children[i]);
            cell.size(children[i].getWidth(), children[i].getHeight());
            normalized[i] = cell;
        }
        footer.setCenter(8f, normalized);
    }

    private Image footerIcon(String png) {
        return footerIcon(new TextureRegionDrawable(tex(png)));
    }

    private Image footerIcon(TextureRegionDrawable icon) {
        Image image = new Image(icon);
        // Icons are tinted light grey and do not take touch input themselves.
        image.setTouchable(Touchable.disabled);
        image.setColor(C_FOOTER_ICON);
        return image;
    }

    protected boolean isTermsDialogOpen() {
        return termsDialog != null && termsDialog.isVisible();
    }

    private void showTermsDialog(NetworkHelper.TermsRequiredPacket p) {
        // Runs from a runnable posted by the network listener, so the screen may already be
        // disposed.
        if (stage == null) return;
        // The dialog is built on the first request and reused. Each call resets the text, scroll
        // position, checkbox, message and sending state.
        if (termsDialog == null) buildTermsDialog();
        termsId = p.termsId;
        // A blank or missing link becomes null, which hides the PDF link below.
        termsPdfUrl = p.pdfUrl != null && !p.pdfUrl.isBlank() ? p.pdfUrl.trim() : null;
        termsVersion.setText(com.renrarel.client.i18n.T.f(
            "terms.version", p.version != null ? p.version : "-"));
        termsVersion.pack();
        // Re-centred after pack, because the width of the version text changes with each packet.
        termsVersion.setX((W - termsVersion.getWidth()) / 2f);
        termsSummary.setText(p.summary != null ? p.summary : "");
        // Layout runs first so the new summary height is known before scrolling to the top.
        // updateVisualScroll then jumps there without the smoothing animation.
        termsScroll.layout();
        termsScroll.setScrollY(0f);
        termsScroll.updateVisualScroll();
        termsPdf.setVisible(termsPdfUrl != null);
        termsChecked = false;
        termsSending = false;
        // Cancels any pending no-response timeout left from an earlier accept attempt.
        termsDialog.clearActions();
        termsCheck.setDrawable(termsCbOff);
        termsMessage.setText("");
        refreshTermsButtons();
        termsDialog.setVisible(true);
        // Raised above content, footer and overlay. Scroll focus lets the mouse wheel move the
        // summary without hovering over it.
        termsDialog.toFront();
        stage.setScrollFocus(termsScroll);
    }

    private void onTermsResult(NetworkHelper.TermsAcceptResultPacket p) {
        // clearActions cancels the 10 second timeout that the accept click started.
        if (stage == null || termsDialog == null) return;
        termsSending = false;
        termsDialog.clearActions();
        if (p.success) {
            termsDialog.setVisible(false);
            // Subclass hook, called after the dialog is hidden.
            onTermsAccepted();
        } else {
            showMessage(termsMessage, p.message != null
                ? p.message : com.renrarel.client.i18n.T.t("terms.accept_failed"), C_ERROR);
            refreshTermsButtons();
        }
    }

    private void refreshTermsButtons() {
        // Accept requires a ticked box and no request in flight. Decline is blocked only while a
        // request is in flight.
        termsAccept.setDisabled(!termsChecked || termsSending);
        termsDecline.setDisabled(termsSending);
    }

    private void buildTermsDialog() {
        termsDialog = new Group();
        // Covers the virtual canvas. The shade inside is stretched by coverAll far beyond it, so
        // it darkens the whole view at any width.
        termsDialog.setBounds(0, 0, W, H);
        termsDialog.setVisible(false);
        Image shade = new Image(solid(new Color(0f, 0f, 0f, 0.70f)));
        coverAll(shade);
        termsDialog.addActor(shade);
        // Panel spans 340 to 940 horizontally, centred on 640, and from 120 to 600 measured from
        // the top.
        termsDialog.addActor(bounds(kitPanelImage(0.50f), 340f, 120f, 600f, 480f));
        termsDialog.addActor(centeredLabel(com.renrarel.client.i18n.T.t(
            "terms.title"), fLabel, C_GOLD, W / 2f, 152f));
        termsVersion = centeredLabel("", fSmall, C_SMALL, W / 2f, 176f);
        termsDialog.addActor(termsVersion);
        termsDialog.addActor(bounds(new Image(solid(new Color(1f, 1f, 1f, 0.12f))),
            368f, 192f, 544f, 1f));

        termsSummary = new Label("", new Label.LabelStyle(fMessage, Color.valueOf("d8d8d8")));
        termsSummary.setWrap(true);
        termsSummary.setAlignment(Align.topLeft);
        Table content = new Table();
        // Keep the wrapped paragraph at the top of the scroll area.
        content.top().left();
        // 530 wide inside the 544 wide scroll pane, leaving room for the 8 px scrollbar.
        content.add(termsSummary).width(530f).top().left();
        ScrollPane.ScrollPaneStyle scrollStyle = new ScrollPane.ScrollPaneStyle();
        scrollStyle.vScroll = solid(new Color(0.04f, 0.06f, 0.09f, 0.90f));
        scrollStyle.vScrollKnob = solid(new Color(0.79f, 0.64f, 0.28f, 1f));
        scrollStyle.vScroll.setMinWidth(8); scrollStyle.vScrollKnob.setMinWidth(8);
        termsScroll = new ScrollPane(content, scrollStyle);
        termsScroll.setFadeScrollBars(false);
        // Vertical scrolling only, with overscroll off so the text stops hard at both ends.
        termsScroll.setScrollingDisabled(true, false);
        termsScroll.setOverscroll(false, false);
        termsDialog.addActor(bounds(termsScroll, 368f, 204f, 544f, 262f));

        termsPdf = link(com.renrarel.client.i18n.T.t("terms.read_pdf"), W / 2f, 488f);
        termsPdf.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Server-sent links cannot invoke arbitrary URI handlers.
                String url = termsPdfUrl;
                if (url == null) return;
                // Lower-casing uses the root locale so the scheme check does not depend on the
                // device language. Any scheme other than http or https is ignored.
                String lower = url.toLowerCase(Locale.ROOT);
                if (lower.startsWith("https://") || lower.startsWith("http://")) Gdx.net.openURI(url);
            }
        });
        termsDialog.addActor(termsPdf);

        termsCbOff = new TextureRegionDrawable(RavionKitArt.checkbox(false));
        termsCbOn = new TextureRegionDrawable(RavionKitArt.checkbox(true));
        Label cbLabel = new Label(com.renrarel.client.i18n.T.t(
            "terms.checkbox"), new Label.LabelStyle(fSmall, C_SMALL));
        cbLabel.pack();
        // Centres the checkbox (12), the gap (8) and the label as one row. For example, a 300 wide
        // label gives (1280 - 320) / 2 = 480 for the box, with the label at 500.
        float cbX = (W - (12f + 8f + cbLabel.getWidth())) / 2f;
        termsCheck = bounds(new Image(termsCbOff), cbX, 510f, 12f, 12f);
        // The label is vertically centred on 516 from the top, which is the middle of the 12 px
        // box placed at 510.
        cbLabel.setPosition(cbX + 20f, gy(516f, 0f) - cbLabel.getHeight() / 2f);
        // One listener on both the box and its label lets either one toggle. It is locked while
        // sending and clears any earlier error.
        ClickListener toggle = new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                if (termsSending) return;
                termsChecked = !termsChecked;
                termsCheck.setDrawable(termsChecked ? termsCbOn : termsCbOff);
                termsMessage.setText(""); refreshTermsButtons();
            }
        };
        termsCheck.addListener(toggle); cbLabel.addListener(toggle);
        termsDialog.addActor(termsCheck); termsDialog.addActor(cbLabel);
        termsMessage = new Label("", new Label.LabelStyle(fMessage, C_ERROR));
        termsMessage.setAlignment(Align.center);
        termsDialog.addActor(bounds(termsMessage, 368f, 530f, 544f, 16f));

        termsAccept = kitButton(com.renrarel.client.i18n.T.t("terms.accept"));
        termsDecline = kitButton(com.renrarel.client.i18n.T.t("terms.decline"));
        termsDialog.addActor(bounds(termsAccept, 500f, 550f, 130f, 34f));
        termsDialog.addActor(bounds(termsDecline, 650f, 550f, 130f, 34f));
        termsAccept.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Disabled buttons still receive click events, so the handler checks the state
                // itself.
                if (termsAccept.isDisabled()) return;
                NetworkHelper.TermsAcceptPacket p = new NetworkHelper.TermsAcceptPacket();
                // The accept packet carries the session token and the id from the latest terms
                // packet.
                p.token = game.authToken; p.termsId = termsId;
                termsSending = true; refreshTermsButtons();
                termsMessage.setText("");
                // Connection errors from sendPacket are written into termsMessage, which the
                // timeout below checks before writing its own text.
                sendPacket(p, termsMessage);
                termsDialog.clearActions();
                // If no result arrives within 10 seconds, the buttons unlock and a no-response
                // error appears, unless sendPacket already showed an error. onTermsResult or a new
                // dialog cancels this by clearing actions.
                termsDialog.addAction(Actions.delay(10f, Actions.run(() -> {
                    if (!termsSending) return;
                    termsSending = false;
                    if (termsMessage.getText().length() == 0) {
                        showMessage(termsMessage, com.renrarel.client.i18n.T.t("common.no_response"), C_ERROR);
                    }
                    refreshTermsButtons();
                })));
            }
        });
        termsDecline.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                if (termsDecline.isDisabled()) return;
                termsDialog.setVisible(false);
                // Declining drops the saved credentials and returns to login through the normal
                // transition.
                game.clearCredentials();
                go(new LoginScreen(game));
            }
        });
        // On phones the world is wider than W; centre the dialog in it.
        if (mobile) termsDialog.setX((ww() - W) / 2f);
        stage.addActor(termsDialog);
    }

    private TextButton kitButton(String label) {
        TextButton.TextButtonStyle s = new TextButton.TextButtonStyle();
        s.font = fLabel;
        // Text colours for the terms buttons. The scale 34/105 fits the kit art to the 34 px
        // button height used in the dialog.
        s.fontColor = C_KIT_TEXT;
        s.overFontColor = C_KIT_TEXT_ON;
        s.disabledFontColor = Color.valueOf("8a8a8a");
        // The disabled look reuses this up patch tinted to 45% grey.
        NinePatchDrawable up = kitPatch(0, 34f / 105f);
        s.up = up;
        s.over = kitPatch(1, 34f / 105f);
        s.down = kitPatch(2, 34f / 105f);
        s.disabled = up.tint(new Color(0.45f, 0.45f, 0.45f, 1f));
        return new TextButton(label, s);
    }

    /**
     * All kit button art goes through RavionKitArt; state is an index into its button states.
     */
    NinePatchDrawable kitPatch(int state, float scale) {
        return RavionKitArt.buttonDrawable(state, scale);
    }

    // ---- Construction helpers shared by the concrete subclasses ----

    protected Image kitPanelImage(float scale) {
        return new Image(RavionKitArt.panelDrawable(scale));
    }

    /** Places a rectangle given by its top-left corner (y measured from the top)
     *  by setting the actor's bottom-left bounds. */
    protected <T extends Actor> T bounds(T actor, float left, float top,
                                         float width, float height) {
        // Converts a top-based rectangle to bottom-based. For example, top 100 and height 26 give
        // y = 720 - 100 - 26 = 594.
        actor.setBounds(left, gy(top, height), width, height);
        return actor;
    }

    protected Image centeredImage(String png, float centerX, float centerY,
                                  float width, float height) {
        Image image = new Image(tex(png));
        // centerY is top-based. gy(centerY, 0) turns it into a bottom-based line, and the image is
        // centred on that line.
        image.setBounds(centerX - width / 2f, gy(centerY, 0f) - height / 2f,
            width, height);
        stage.addActor(image);
        return image;
    }

    protected Label centeredLabel(String text, BitmapFont font, Color color,
                                  float centerX, float centerY) {
        Label label = new Label(text, new Label.LabelStyle(font, color));
        // pack sizes the label to its text, so the centring below uses the real width and height.
        label.pack();
        label.setPosition(centerX - label.getWidth() / 2f,
            gy(centerY, 0f) - label.getHeight() / 2f);
        stage.addActor(label);
        return label;
    }

    /** Adds a labelled input frame with a diamond icon and a centred text field. */
    protected TextField field(String label, float top) {
        return field(label, W / 2f, top);
    }

    protected TextField field(String label, float centerX, float top) {
        // Left edge of a centred 184 wide frame; at W / 2 this is 548.
        float left = centerX - FIELD_W / 2f;
        // The caption is centred 14 units above the frame's top edge.
        centeredLabel(label, fLabel, C_LABEL, centerX, top - 14f);
        stage.addActor(bounds(new Image(RavionKitArt.inputDrawable(0.50f)),
            left, top, FIELD_W, FIELD_H));
        // The diamond is centred on the frame's top edge.
        centeredImage("ui/login/diamond.png", centerX, top, 14f, 14f);
        TextField field = new TextField("", tfStyle);
        field.setAlignment(Align.center);
        // Every field gets the bullet character, but it is shown only when password mode is on.
        field.setPasswordCharacter('\u2022');
        // A 24 px inset on each side leaves room for the eye icon on the right. The 1 px top and
        // bottom inset keeps the text inside the frame border.
        bounds(field, left + 24f, top + 1f, FIELD_W - 48f, FIELD_H - 2f);
        stage.addActor(field);
        return field;
    }

    protected TextField passwordField(String label, float top) {
        return passwordField(label, W / 2f, top);
    }

    protected TextField passwordField(String label, float centerX, float top) {
        TextField field = field(label, centerX, top);
        field.setPasswordMode(true);
        // top + 13 is the vertical centre of the 26 high frame.
        eyeToggle(field, centerX, top + 13f);
        return field;
    }

    protected void eyeToggle(final TextField tf, float top) {
        eyeToggle(tf, W / 2f, top);
    }

    protected void eyeToggle(final TextField tf, float centerX, float top) {
        // The eye sits 77 right of the field centre: inside the frame's 92 px half-width and past
        // the text area, which ends at 68.
        final Image eye = hoverIcon(centeredImage("ui/login/icon_eye.png",
            centerX + 77f, top, 14f, 14f), C_ICON, C_LABEL);
        // A closed eye is shown while the text is masked.
        eye.setDrawable(tf.isPasswordMode() ? eyeClosed : eyeOpen);
        eye.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                tf.setPasswordMode(!tf.isPasswordMode());
                eye.setDrawable(tf.isPasswordMode() ? eyeClosed : eyeOpen);
            }
        });
    }

    protected ImageButton goldButton(String label, float left, float top,
                                     float width, float height) {
        ImageButton button = bounds(kitImageButton(label, width, height, true),
            left, top, width, height);
        stage.addActor(button);
        return button;
    }

    protected ImageButton secondaryButton(String label, float left, float top,
                                          float width, float height) {
        ImageButton button = bounds(kitImageButton(label, width, height, false),
            left, top, width, height);
        stage.addActor(button);
        return button;
    }

    // Kit art scaled by height against its 105px source.
    protected ImageButton kitImageButton(String label, float width, float height,
                                         boolean gold) {
        // Kit art is 105 px tall, so all three states are scaled by height. For example, a 42 high
        // button uses scale 0.4.
        float scale = height / 105f;
        ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
        s.up = kitPatch(gold ? 1 : 0, scale);
        s.over = kitPatch(gold ? 2 : 1, scale);
        s.down = kitPatch(2, scale);
        ImageButton button = new ImageButton(s);
        button.setSize(width, height);
        // Removes the default image cell so that the caption added below is the only child and
        // fills the button.
        button.clearChildren();
        // The button font is made once per screen; font() hands back the cached instance for the
        // same key.
        if (fGoldButton == null) fGoldButton = font(14f, 1.2f);
        Label caption = new Label(label, new Label.LabelStyle(fGoldButton,
            gold ? C_GOLD_BUTTON : C_KIT_TEXT));
        // Long captions shrink to stay inside the frame.
        shrinkToFit(caption, width - 16f);
        caption.setAlignment(Align.center);
        // An untouchable caption lets clicks pass through to the button.
        caption.setTouchable(Touchable.disabled);
        button.add(caption).expand().fill();
        return button;
    }

    /** Group is not Disableable, so enabled state is expressed through
     *  touchability and alpha. */
    protected static void setButtonEnabled(Actor actor, boolean enabled) {
        if (actor == null) return;
        // Disabled touch stops input, and alpha 0.4 greys out the actor and its children.
        actor.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        actor.getColor().a = enabled ? 1f : 0.4f;
    }

    protected Label messageLabel(float top) {
        Label label = new Label("", new Label.LabelStyle(fMessage, C_ERROR));
        label.setAlignment(Align.center);
        label.setWrap(true);
        // 400 wide and centred on 640 (440 to 840), 18 high.
        label.setBounds(440f, gy(top, 18f), 400f, 18f);
        stage.addActor(label);
        return label;
    }

    protected static void showMessage(Label label, String text, Color color) {
        // Writes the colour into the label's style object. The helpers here give each label its
        // own style, so only that label changes.
        label.getStyle().fontColor = color;
        label.setText(text);
    }

    protected <T extends Actor> T hoverIcon(final T actor, final Color normal,
                                            final Color hover) {
        actor.setColor(normal);
        actor.addListener(new InputListener() {
            @Override public void enter(InputEvent e, float x, float y, int p, Actor f) {
                // Pointer -1 means plain mouse movement, so the hover colour follows the mouse and
                // not touches.
                if (p == -1) actor.setColor(hover);
            }
            @Override public void exit(InputEvent e, float x, float y, int p, Actor t) {
                if (p == -1) actor.setColor(normal);
            }
        });
        return actor;
    }

    protected Label link(String text, float top) {
        return link(text, W / 2f, top);
    }

    protected Label link(String text, float centerX, float top) {
        final Label label = centeredLabel(text, fLink, C_LINK, centerX, top);
        label.addListener(new InputListener() {
            @Override public void enter(InputEvent e, float x, float y, int p, Actor f) {
                // Same hover rule, applied to the font colour of this link's own style.
                if (p == -1) label.getStyle().fontColor = C_GOLD;
            }
            @Override public void exit(InputEvent e, float x, float y, int p, Actor t) {
                if (p == -1) label.getStyle().fontColor = C_LINK;
            }
        });
        return label;
    }

    protected ClickListener openUri(final String uri) {
        return new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                Gdx.net.openURI(uri);
            }
        };
    }

    /** Connects on a worker thread if needed, then dispatches the packet on render. */
    protected void sendPacket(final Object packet, final Label message) {
        // When the client is ready, the packet is sent at once on the calling thread. Otherwise a
        // background thread connects with a 5 second timeout, and the send is posted back to the
        // render thread. Handshake errors show their own message and other I/O failures show a
        // localized offline text, both through showError.
        if (!SecureNet.isReady(game.client)) {
            new Thread(() -> {
                try {
                    SecureNet.ensureConnected(game.client, 5000,
                        game.serverHost, game.serverTcpPort, game.serverUdpPort,
                        game.serverPublicKey);
                    Gdx.app.postRunnable(() -> game.client.sendTCP(packet));
                } catch (SecureNet.HandshakeException e) {
                    Gdx.app.postRunnable(() -> showError(message, e.getMessage()));
                } catch (IOException e) {
                    Gdx.app.postRunnable(() -> showError(message, com.renrarel.client.i18n.T.t("common.server_offline")));
                }
            }).start();
        } else {
            game.client.sendTCP(packet);
        }
    }

    protected void addNetListener(Listener listener) {
        netListeners.add(listener);
        // Registered on the shared client and also recorded, so hide can remove it.
        game.client.addListener(listener);
    }

    /** Current world width of the stage viewport. */
    protected float ww() { return stage.getViewport().getWorldWidth(); }

    /* ---- Phone layout ---- */

    private void buildMobileBase() {
        mRoot = new Group();
        // The phone root spans the full world width and H. mPlace positions children inside it
        // top-down.
        mRoot.setBounds(0, 0, ww(), H);
        stage.addActor(mRoot);
        fmTitle = font(22f, 0.6f);
        fmLabel = font(12f, 0.5f);
        fmInput = font(17f, 0.3f);
        fmButton = font(17f, 0.6f);
        fmSmall = font(12.5f, 0.3f);
    }

    private void mobileBackground() {
        // Cover the full height and at least the world width, centred, with a shade on top.
        Texture t = tex("ui/image-login.png");
        // For example, with a 1920x1080 texture and a 1560 wide world: 1920 * 720 / 1080 = 1280,
        // so w = 1560, h = 877.5 and y = -78.75, which centres the overflow.
        float w = Math.max(ww(), t.getWidth() * H / t.getHeight());
        float h = t.getHeight() * w / t.getWidth();
        Image bg = new SceneBackground(t);
        bg.setBounds((ww() - w) / 2f, (H - h) / 2f, w, h);
        stage.addActor(bg);
        mBackground = bg;
        // Records the base rectangle that driftBackground animates around.
        bgBase.set(bg.getX(), bg.getY(), w, h);
        Image shade = new Image(solid(new Color(0f, 0f, 0f, 0.35f)));
        shade.setBounds(0, 0, ww(), H);
        stage.addActor(shade);
    }

    private void buildMobileChrome() {
        TextureRegionDrawable volOn = new TextureRegionDrawable(tex("ui/login/f_volume.png"));
        TextureRegionDrawable volOff = new TextureRegionDrawable(tex("ui/login/f_volume_off.png"));
        // Phone sizes use u: 40 becomes a 53.33 plate and 28 a 37.33 margin, so y = 720 - 37.33 -
        // 53.33 ≈ 629.33 from the bottom.
        float s = u(40f), pad = u(28f);
        float y = H - pad - s;
        // The volume and link plates are right-aligned, 104 and 56 design px (times 4/3) from the
        // right edge.
        final Image vol = cornerIcon(volOn, ww() - u(104f), y, s);
        vol.setDrawable(game.prefs.getBoolean("muted", false) ? volOff : volOn);
        vol.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                boolean muted = !game.prefs.getBoolean("muted", false);
                game.prefs.putBoolean("muted", muted);
                game.prefs.flush();
                vol.setDrawable(muted ? volOff : volOn);
                if (game.music != null) game.music.apply();
            }
        });
        cornerIcon(new TextureRegionDrawable(tex("ui/login/f_discord.png")),
            ww() - u(56f), y, s).addListener(openUri("https://discord.gg"));

        Label version = new Label(com.renrarel.client.i18n.T.f("common.version", BuildInfo.clientVersion()),
            new Label.LabelStyle(fmSmall, new Color(1f, 1f, 1f, 0.55f)));
        version.pack();
        // The version text sits in the bottom-left corner, offset by scaled design px.
        version.setPosition(u(26f), u(14f));
        stage.addActor(version);
    }

    // Icon on a translucent dark square plate.
    private Image cornerIcon(TextureRegionDrawable icon, float left, float bottom,
                             float size) {
        Image plate = new Image(solid(new Color(0f, 0f, 0f, 0.47f)));
        plate.setBounds(left, bottom, size, size);
        stage.addActor(plate);
        Image art = new Image(icon);
        // A 15% border on each side plus 70% art fills the plate, so the art is centred. A 53.33
        // plate gives an 8 border and 37.33 art.
        float border = 0.15f * size;
        float inner = size * 0.7f;
        art.setBounds(left + border, bottom + border, inner, inner);
        stage.addActor(art);
        return art;
    }

    /** Scales a label down to fit the given width. */
    protected static void shrinkToFit(Label label, float maxWidth) {
        // Returns when the label already fits, or when its preferred width is zero. For example,
        // pref 200 and max 168 multiply the font scale by 0.84.
        float pref = label.getPrefWidth();
        if (pref <= maxWidth || pref <= 0f) return;
        label.setFontScale(label.getStyle().font.getScaleX() * maxWidth / pref);
    }

    /** Top-relative placement inside the mobile root. */
    protected <T extends Actor> T mPlace(T actor, float left, float top,
                                         float width, float height) {
        // Top-based within mRoot, whose height is H.
        actor.setBounds(left, H - top - height, width, height);
        mRoot.addActor(actor);
        return actor;
    }

    protected Image mPanel(float left, float top, float width, float height) {
        return mPlace(kitPanelImage(0.66f), left, top, width, height);
    }

    protected Label mLabel(String text, BitmapFont font, Color color,
                           float left, float top) {
        Label label = new Label(text, new Label.LabelStyle(font, color));
        label.pack();
        return mPlace(label, left, top, label.getWidth(), label.getHeight());
    }

    protected Image mLine(float left, float top, float width) {
        // A thin white rule at 12% opacity.
        return mPlace(new Image(solid(new Color(1f, 1f, 1f, 0.12f))),
            left, top, width, 2);
    }

    /** Labelled phone input: frame, gold focus border, left-aligned text field and,
     *  for passwords, an eye toggle. */
    protected TextField mField(String label, float left, float top,
                               float width, boolean password) {
        // Caption at top, the 53 high frame 20 below it, and a focus border with the same bounds,
        // hidden until updateMobileFocus shows it.
        mLabel(label, fmLabel, C_SMALL, left + 3f, top);
        float frameY = top + 20f;
        mPlace(new Image(RavionKitArt.inputDrawable(0.66f)),
            left, frameY, width, M_FIELD_H);
        Image focus = mPlace(new Image(outline(C_GOLD)),
            left, frameY, width, M_FIELD_H);
        focus.setVisible(false);
        focus.setTouchable(Touchable.disabled);

        // Copies the desktop style (cursor, selection, colours) and swaps in the larger phone
        // font.
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(tfStyle);
        style.font = fmInput;
        style.messageFont = fmInput;
        TextField field = new TextField("", style);
        field.setAlignment(Align.left);
        field.setPasswordCharacter('\u2022');
        // The text area starts 16 in from the left and 6 below the frame top, 41 high. Its right
        // margin is 46 for passwords, to clear the 26 px eye at width - 40, and 14 otherwise.
        mPlace(field, left + 16f, frameY + 6f, width - 16f - (password ? 46f : 14f), 41f);
        if (password) {
            field.setPasswordMode(true);
            // 13.5 + 26 / 2 = 26.5, about half of the 53 px frame, so the eye is vertically
            // centred.
            final Image eye = mPlace(new Image(eyeClosed),
                left + width - 40f, frameY + 13.5f, 26f, 26f);
            hoverIcon(eye, C_ICON, C_LABEL);
            eye.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) {
                    field.setPasswordMode(!field.isPasswordMode());
                    eye.setDrawable(field.isPasswordMode()
                        ? eyeClosed : eyeOpen);
                }
            });
        }
        // Both arrays are appended together to keep field i paired with border i.
        mFields.add(field);
        mFocusBorders.add(focus);
        return field;
    }

    protected TextButton mButton(String label, float left, float top,
                                 float width, float height, boolean gold) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = fmButton;
        style.fontColor = gold ? C_KIT_TEXT_ON : C_KIT_TEXT;
        style.overFontColor = C_KIT_TEXT_ON;
        style.disabledFontColor = Color.valueOf("8a8a8a");
        // The scale is capped by both height / 105 and width / 118 so the art fits either way. For
        // example, 300x70 gives min(0.667, 2.54) = 0.667.
        float scale = Math.min(height / 105f, width / 118f);
        NinePatchDrawable up = kitPatch(gold ? 1 : 0, scale);
        style.up = up;
        style.over = kitPatch(gold ? 2 : 1, scale);
        style.down = kitPatch(2, scale);
        style.disabled = up.tint(new Color(0.45f, 0.45f, 0.45f, 1f));
        TextButton button = new TextButton(label, style);
        // The caption shrinks to the button width minus 16 design px (times 4/3).
        shrinkToFit(button.getLabel(), width - u(16f));
        return mPlace(button, left, top, width, height);
    }

    protected Group mSocial(String png, String label, float left, float top,
                            float width, float height) {
        Group group = new Group();
        Image plate = new Image(solid(new Color(0f, 0f, 0f, 0.60f)));
        plate.setBounds(0, 0, width, height);
        group.addActor(plate);
        Image border = new Image(outline(new Color(1f, 1f, 1f, 0.25f)));
        border.setBounds(0, 0, width, height);
        group.addActor(border);
        Image icon = new Image(tex(png));
        // A 36 px icon, 16 in from the left and vertically centred; the text starts at 66, 14 past
        // the icon.
        icon.setBounds(16f, (height - 36f) / 2f, 36f, 36f);
        group.addActor(icon);
        Label text = new Label(label, new Label.LabelStyle(fmButton, C_LABEL));
        text.pack();
        text.setPosition(66f, (height - text.getHeight()) / 2f);
        group.addActor(text);
        return mPlace(group, left, top, width, height);
    }

    protected Label mMessage(float left, float top, float width) {
        Label label = new Label("", new Label.LabelStyle(fmSmall, C_ERROR));
        label.setAlignment(Align.center);
        label.setWrap(true);
        return mPlace(label, left, top, width, 20f);
    }

    /** Outline drawn as a nine-patch with a transparent centre. */
    protected Drawable outline(Color color) {
        if (outlineTex == null) {
            // 8x8 texture: a 2 px white ring around a 4x4 transparent centre. Blending None makes
            // fillRectangle write the transparent pixels instead of blending them into the white.
            Pixmap pm = new Pixmap(8, 8, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE); pm.fill();
            pm.setColor(0, 0, 0, 0); pm.setBlending(Pixmap.Blending.None);
            pm.fillRectangle(2, 2, 4, 4);
            outlineTex = new Texture(pm);
            pm.dispose();
            textures.add(outlineTex);
        }
        // The 3 px splits hold the 2 px ring in the corner and edge patches, while the centre
        // patch stretches the transparent middle. One texture is shared, with a tinted drawable
        // per call.
        return new NinePatchDrawable(new NinePatch(outlineTex, 3, 3, 3, 3)).tint(color);
    }

    /** Shows the focused field's border and, on Android, eases the form upward so
     *  the focused field stays above the soft keyboard. */
    private void updateMobileFocus(float delta) {
        // Only the field holding keyboard focus shows its border, and on Android only that field
        // sets the lift.
        Actor focused = stage.getKeyboardFocus();
        float lift = 0f;
        for (int i = 0; i < mFields.size; i++) {
            TextField f = mFields.get(i);
            boolean on = focused == f;
            mFocusBorders.get(i).setVisible(on);
            // The lift raises the form until the field's y minus a 10 px margin reaches 396. For
            // example, a field at y 200 gives 396 - 190 = 206. Field y is relative to mRoot, so
            // the target does not shift as mRoot moves.
            if (on && Gdx.app.getType() == Application.ApplicationType.Android)
                lift = Math.max(0f, 396f - (f.getY() - 10f));
        }
        float have = mRoot.getY();
        // Eases toward the lift. At delta 1/60, it covers 20% of the remaining gap per frame; the
        // min clamp stops overshoot on long frames.
        mRoot.setY(have + (lift - have) * Math.min(1f, delta * 12f));
    }

    /** Registers a texture to be disposed with this screen. */
    protected void trackTexture(Texture texture) { textures.add(texture); }

    protected Texture tex(String path) {
        // Mipmapped, with a mipmap min filter so scaled-down art stays smooth. Each call loads and
        // tracks its own texture.
        Texture texture = new Texture(AssetStore.file(path), true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear,
            Texture.TextureFilter.Linear);
        textures.add(texture);
        return texture;
    }

    protected Drawable solid(Color color) {
        // One 1x1 white texture per screen; each call returns a new tinted drawable over it.
        if (whitePixel == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE); pm.fill();
            whitePixel = new Texture(pm);
            pm.dispose();
            textures.add(whitePixel);
        }
        TextureRegionDrawable drawable = new TextureRegionDrawable(whitePixel);
        // A minimum size of 1 keeps thin rules drawable. The scrollbars in the terms dialog raise
        // their minimum width to 8.
        drawable.setMinWidth(1f);
        drawable.setMinHeight(1f);
        return drawable.tint(color);
    }

    /** Gold text caret. */
    private Drawable cursorDrawable() {
        return solid(C_GOLD);
    }

    protected BitmapFont font(float px, float tracking) {
        String path = UISkin.gameFontFile().path();
        // The key joins file path, size, tracking and scale, so any change produces a separate
        // font.
        String key = path + "|" + px + "|" + tracking + "|" + uiFontScale;
        BitmapFont font = FONT_CACHE.get(key);
        if (font != null) return font;
        FreeTypeFontGenerator generator =
            new FreeTypeFontGenerator(UISkin.gameFontFile());
        FreeTypeFontGenerator.FreeTypeFontParameter param =
            new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Glyphs are rasterised at the scaled size (as adjusted by gameFontPx) and scaled by 1 /
        // uiFontScale below. Text keeps its design size in world units but gains pixel detail; at
        // scale 2, a 13.5 font comes from glyphs made for 27, drawn at 0.5.
        param.size = UISkin.gameFontPx(px * uiFontScale);
        param.spaceX = Math.round(tracking * uiFontScale);
        param.color = Color.WHITE;
        param.shadowOffsetX = 0;
        // The drop shadow sits at least 1 px below the text.
        param.shadowOffsetY = Math.max(1, Math.round(uiFontScale));
        param.shadowColor = new Color(0, 0, 0, 0.65f);
        UISkin.crispFilters(param);
        font = generator.generateFont(param);
        // The generator is freed right away; the generated font keeps its own texture.
        generator.dispose();
        font.getData().setScale(1f / uiFontScale);
        // The 1 / uiFontScale factor yields fractional glyph positions, which integer rounding
        // would jitter.
        font.setUseIntegerPositions(false);
        FONT_CACHE.put(key, font);
        return font;
    }

    // Generated fonts are cached per font file, size, tracking and scale; the cache
    // is cleared when a new GL context is created.
    private static final Map<String, BitmapFont> FONT_CACHE =
        new HashMap<String, BitmapFont>();
    /**
     * Cached fonts hold textures from the old GL context, so they are dropped when a new context
     * is created.
     */
    public static void forgetForNewContext() { FONT_CACHE.clear(); }

    private void wrapContent(int from) {
        SnapshotArray<Actor> children = stage.getRoot().getChildren();
        Array<Actor> moved = new Array<>();
        // mRoot goes first so it stays below the other moved actors. The loop then skips it to
        // avoid adding it twice.
        if (mobile && mRoot != null) moved.add(mRoot);
        for (int i = from; i < children.size; i++)
            if (children.get(i) != mRoot) moved.add(children.get(i));
        content = new Group();
        // With childrenOnly, the group itself never catches touches; only its children do.
        content.setTouchable(Touchable.childrenOnly);
        content.setSize(stage.getWidth(), stage.getHeight());
        for (Actor a : moved) content.addActor(a);
        stage.addActor(content);

        // Read and reset, so a later screen entered without go does not reuse an old direction.
        int direction = nextEnterDir;
        nextEnterDir = 0;
        // With screen effects off, the content appears in place without fading.
        if (!Juice.on(Juice.Fx.SCREENS)) return;
        content.getColor().a = 0f;
        // For direction 1, the content starts at x 24 and slides to 0 while fading in over 0.26 s.
        content.setPosition(direction * SLIDE, 0f);
        content.addAction(Actions.parallel(
            Actions.fadeIn(ENTER_TIME, Interpolation.pow3Out),
            Actions.moveTo(0f, 0f, ENTER_TIME, Interpolation.pow3Out)));
    }

    private static int rank(Object s) {
        // Order in the flow: login is 0, character create is 2, any other screen is 1. The sign of
        // the difference picks the slide direction.
        return s instanceof LoginScreen ? 0
            : s instanceof CharacterCreateScreen ? 2 : 1;
    }

    /** Changes screen through one crossfade/slide shared by every authentication flow. */
    protected void go(final Screen next) {
        if (leaving) return;
        // From login to a rank-1 screen, signum(1 - 0) = 1: content leaves moving 24 left and the
        // next screen enters from 24 right. Going back gives -1. Equal ranks default to 1.
        int direction = Integer.signum(rank(next) - rank(this));
        if (direction == 0) direction = 1;
        // Switches at once when effects are off or the screen was never fully built. No enter
        // offset is passed on.
        if (!Juice.on(Juice.Fx.SCREENS) || content == null || stage == null) {
            nextEnterDir = 0;
            game.setScreen(next);
            return;
        }
        leaving = true;
        nextEnterDir = direction;
        // Input is disabled and keyboard focus dropped for the 0.16 s fade-out, so no form action
        // fires mid-transition.
        stage.getRoot().setTouchable(Touchable.disabled);
        stage.setKeyboardFocus(null);
        content.clearActions();
        content.addAction(Actions.sequence(
            Actions.parallel(
                Actions.fadeOut(LEAVE_TIME, Interpolation.pow2In),
                Actions.moveBy(-direction * SLIDE, 0f, LEAVE_TIME, Interpolation.pow2In)),
            Actions.run(() -> {
                // Switches only if this screen is still current, so a screen change made elsewhere
                // during the fade is kept.
                if (game.getScreen() == this) game.setScreen(next);
            })));
    }

    private void driftBackground() {
        Image bg = pcBackground != null ? pcBackground : mBackground;
        // Skipped until a backdrop exists and its base bounds have been set.
        if (bg == null || bgBase.width <= 0f) return;
        if (!Juice.full(Juice.Fx.SCREENS)) {
            // With reduced effects, the backdrop is held at its base bounds.
            bg.setBounds(bgBase.x, bgBase.y, bgBase.width, bgBase.height);
            return;
        }
        // Two slow sine waves scale and sway the backdrop.
        float scale = 1.045f + MathUtils.sin(bgClock * 0.09f) * 0.015f;
        float swayX = MathUtils.sin(bgClock * 0.11f) * 10f;
        // Scale moves between 1.03 and 1.06 and the sway between -10 and 10, around the base
        // centre. For example, a 1600x900 base at 1.045 becomes 1672x940.5, shifted by -36 and
        // -20.25 plus the sway.
        float w = bgBase.width * scale, h = bgBase.height * scale;
        bg.setBounds(bgBase.x + (bgBase.width - w) / 2f + swayX,
            bgBase.y + (bgBase.height - h) / 2f, w, h);
    }

    // ---- Feedback helpers ----

    protected void showError(Label label, String text) {
        showMessage(label, text, C_ERROR);
        // Also stops any spinner and restores the button caption.
        busy(null);
        if (Juice.on(Juice.Fx.SCREENS) && content != null && !leaving) {
            // Short damped X oscillation reads as rejection without changing layout.
            content.clearActions();
            // Resets alpha and position in case an enter animation was cut short.
            content.getColor().a = 1f;
            content.setPosition(0f, 0f);
            // Positions run 9, -9, 5.4, -3.6, 0, so the offsets sum to zero with shrinking swings.
            // The final moveTo snaps to exactly 0.
            content.addAction(Actions.sequence(
                Actions.moveBy(9f, 0f, 0.040f), Actions.moveBy(-18f, 0f, 0.060f),
                Actions.moveBy(14.400001f, 0f, 0.060f), Actions.moveBy(-9f, 0f, 0.060f),
                Actions.moveBy(3.6000001f, 0f, 0.050f), Actions.moveTo(0f, 0f, 0.050f)));
        }
    }

    /** Shows a spinning diamond over the button while an action is pending. */
    protected void busy(Actor button) {
        // Always removes the old spinner and shows the previous button's captions again, so
        // busy(null) switches the spinner off.
        if (spinner != null) { spinner.remove(); spinner = null; }
        if (busyButton instanceof Group) {
            for (Actor child : ((Group) busyButton).getChildren())
                if (child instanceof Label) child.setVisible(true);
        }
        busyButton = button;
        // The button is still recorded even when no spinner is shown, so its captions are handled
        // on the next call.
        if (button == null || !Juice.on(Juice.Fx.SCREENS)
                || stage == null || button.getParent() == null) return;
        // Hide the caption while the spinner is shown.
        if (button instanceof Group) for (Actor child : ((Group) button).getChildren())
            if (child instanceof Label) child.setVisible(false);
        // Half the button height, capped at 22; a 34 high button gets 17.
        float size = Math.min(button.getHeight() * 0.5f, 22f);
        spinner = new Image(tex("ui/login/diamond.png"));
        spinner.setSize(size, size); spinner.setOrigin(Align.center);
        spinner.setTouchable(Touchable.disabled);
        // Centred on the button in the parent's coordinates, then added to that same parent.
        spinner.setPosition(button.getX() + (button.getWidth() - size) / 2f,
            button.getY() + (button.getHeight() - size) / 2f);
        spinner.addAction(Actions.forever(Actions.rotateBy(-360f, 1.1f)));
        button.getParent().addActor(spinner);
    }

    protected static void pulse(Actor actor) {
        if (actor == null || !Juice.on(Juice.Fx.SCREENS)) return;
        // Groups draw scale only when transform is on.
        if (actor instanceof Group) ((Group) actor).setTransform(true);
        actor.setOrigin(Align.center);
        // Resetting actions and scale first stops rapid pulses from stacking.
        actor.clearActions(); actor.setScale(1f);
        actor.addAction(Actions.sequence(
            Actions.scaleTo(1.07f, 1.07f, 0.090f, Interpolation.pow2Out),
            Actions.scaleTo(1f, 1f, 0.160f, Interpolation.pow2In)));
    }

    @Override public void hide() {
        // Balances the watch made in buildFooter.
        if (watchingOnline) { watchingOnline = false; OnlineCount.unwatch(); }
        for (Listener listener : netListeners) game.client.removeListener(listener);
        netListeners.clear();
        // Dispose is posted to a later frame rather than run inside hide.
        Gdx.app.postRunnable(this::dispose);
    }

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0f, 0f, 0f, 1f);

        // Polled every frame. The label is touched only when the count changes;
        // invalidateHierarchy lets the footer re-lay out for the new width.
        int online = OnlineCount.count();
        if (lblPlayersCount != null && online >= 0 && online != shownOnline) {
            shownOnline = online;
            lblPlayersCount.setText(String.valueOf(online));
            lblPlayersCount.setVisible(true);
            if (lblPlayersText != null) lblPlayersText.setVisible(true);
            lblPlayersCount.invalidateHierarchy();
        }
        // Focus borders and lift are updated before act, so this frame's draw reflects them.
        if (mobile && mRoot != null) updateMobileFocus(delta);

        // The static clock is advanced by whichever auth screen is rendering.
        bgClock += delta;
        driftBackground();
        stage.act(delta);
        // Press feedback runs after act and before draw.
        PressFeedback.update(stage, delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Order matters: the viewport sets the world size, which coverBackground and placeEdges
        // then read.
        applyViewport(width, height);
        coverBackground();
        placeEdges();
        // Keeps the content group matched to the new stage size.
        if (content != null && stage != null)
            content.setSize(stage.getWidth(), stage.getHeight());
    }

    /** Logo image drawn through the loading scene's logo effect when the scene exists. */
    protected Image logoImage(final Texture logoTex) {
        return new Image(logoTex) {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                // Falls back to a plain draw once the scene is disposed.
                if (scene == null) {
                    super.draw(batch, parentAlpha);
                    return;
                }
                // Passes the image's horizontal centre and top edge as the logo anchor.
                scene.drawLogo(batch, logoTex, getX() + getWidth() / 2f,
                    getY() + getHeight(), getWidth(), bgClock,
                    Gdx.graphics.getDeltaTime(), Juice.full(Juice.Fx.SCREENS),
                    false, getColor().a * parentAlpha);
            }
        };
    }

    private void applyViewport(int width, int height) {
        // The third argument centres the camera on phones. The desktop camera is pinned at the
        // canvas centre, so extra world shows equally on both sides.
        stage.getViewport().update(width, height, mobile);
        if (!mobile) {
            stage.getCamera().position.set(W / 2f, H / 2f, 0f);
            stage.getCamera().update();
        }
    }

    /**
     * Desktop backdrop; it stays null in the phone layout, which uses mBackground instead.
     */
    private Image pcBackground;

    private void coverBackground() {
        if (pcBackground == null || stage == null) return;
        float viewportW = stage.getViewport().getWorldWidth();
        float viewportH = stage.getViewport().getWorldHeight();
        // Smallest scale that covers the world. For example, a 1600x720 world gives max(1.25, 1) =
        // 1.25, so the bounds are x -160, y -90, size 1600x900.
        float cover = Math.max(viewportW / W, viewportH / H);
        pcBackground.setBounds(W / 2f - W * cover / 2f,
            H / 2f - H * cover / 2f, W * cover, H * cover);
        bgBase.set(pcBackground.getX(), pcBackground.getY(),
            pcBackground.getWidth(), pcBackground.getHeight());
    }

    /** Expands a full-screen actor well beyond the virtual bounds so it covers any viewport. */
    protected static void coverAll(Actor actor) {
        // Five canvases wide and high starting at minus two: -2560 to 3840 horizontally and -1440
        // to 2160 vertically.
        actor.setBounds(-W * 2f, -H * 2f, W * 5f, H * 5f);
    }

    @Override
    public void dispose() {
        // The scene reference is cleared, so the logo and backdrop draw overrides fall back to
        // plain drawing.
        if (scene != null) scene.dispose();
        scene = null;
        if (stage != null) stage.dispose();
        stage = null;
        for (Texture texture : textures) texture.dispose();
        for (BitmapFont font : fonts) font.dispose();
        textures.clear();
        fonts.clear();
    }

    /** Converts a top-based y and height to a bottom-based stage y. */
    protected static float gy(float top, float height) { return H - top - height; }

    /** Scales a phone design size by 4/3. */
    protected static float u(float px) {
        // For example, 40 design px becomes 53.33 world units.
        return px * 1.3333334f;
    }

    // ---- Template hooks implemented by each concrete screen ----
    protected boolean showPlayersOnline() { return true; }
    /**
     * Actors this adds to the stage root are moved into the sliding content group afterwards.
     */
    protected abstract void buildContent();
    /** Builds actors added after the footer or mobile chrome. */
    protected void buildOverlay() {}
    protected boolean showLogo() { return true; }
    /**
     * Called after a successful terms acceptance, once the dialog is hidden.
     */
    protected void onTermsAccepted() {}
    /**
     * Subclasses return true to request the phone layout, which also needs game.mobileUi.
     */
    protected boolean mobileLayout() { return false; }

    private static final Color C_GOLD_BUTTON = Color.valueOf("fff1d0");
    /**
     * Packed RGBA ints.
     */
    protected static final Color C_KIT_TEXT = new Color(0xf1e2c0ff);
    protected static final Color C_KIT_TEXT_ON = new Color(0xffe3a3ff);
    /**
     * Created on the first kitImageButton call.
     */
    private BitmapFont fGoldButton;

    /** Backdrop drawn through the loading scene when the scene exists. */
    private final class SceneBackground extends Image {
        /**
         * The raw texture is kept so the scene can draw it with its own effect.
         */
        private final Texture art;
        SceneBackground(Texture art) { super(art); this.art = art; }
        @Override
        public void draw(Batch batch, float parentAlpha) {
            Stage stage = getStage();
            // Falls back to a plain image draw without a scene or stage.
            if (scene == null || stage == null) { super.draw(batch, parentAlpha); return; }
            Viewport viewport = stage.getViewport();
            float virtualW = viewport.getWorldWidth(), virtualH = viewport.getWorldHeight();
            // Left and bottom of the visible world are the camera centre minus half the world
            // size. The desktop camera at 640 with a 1600 wide world gives -160.
            float left = viewport.getCamera().position.x - virtualW / 2f;
            float bottom = viewport.getCamera().position.y - virtualH / 2f;
            scene.drawScene(batch, art, getX(), getY(), getWidth(), getHeight(),
                left, bottom, virtualW, virtualH, bgClock,
                Gdx.graphics.getDeltaTime(), Juice.full(Juice.Fx.SCREENS), 0f);
        }
    }
}
