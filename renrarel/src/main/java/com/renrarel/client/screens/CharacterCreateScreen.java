/*
 * Builds the hero-creation screen on top of AuthScreen, using either a desktop layout or a mobile
 * layout. The desktop layout has a form panel with the name field and world list, a central
 * preview plate with vocation buttons, and an info panel; the mobile layout has a form panel and a
 * summary panel. buildContent picks the layout, registers a Kryonet listener that moves
 * CharacterResponse and ServerListResponse handling onto the render thread with postRunnable, and
 * then asks the server for the world list. The shared state (selectedVocation, selectedWorld and
 * the name field text) feeds refreshHeroName, which selection changes, keystrokes and world
 * updates call to redraw the preview labels. create validates the name locally, sends a
 * CharacterCreatePacket and blocks repeat sends through the creating flag until onCreateResponse
 * either moves on to CharacterSelectScreen or shows the error.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.RavionGame;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;

import java.util.Locale;

/** Sala do Personagem: painel de formulário, herói estacionado e painel de informações. */
public class CharacterCreateScreen extends AuthScreen {

    /**
     * Desktop form panel rectangle. Its top-based y values go through bounds and gy before they
     * become stage positions.
     */
    private static final float PANEL_X = 67, PANEL_TOP = 57, PANEL_W = 282, PANEL_H = 556;
    /**
     * Horizontal centre of the form panel, 67 + 282 / 2 = 208; the title and name field are
     * centred on it.
     */
    private static final float PANEL_CX = PANEL_X + PANEL_W / 2f;

    /**
     * Centre of the desktop preview plate; buildPreview converts the y value with gy.
     */
    private static final float PLATE_CX = 655;
    private static final float PLATE_CY = 345;
    private static final float PLATE_SIZE = 336;

    /**
     * Desktop info panel rectangle; infoLabel sizes its labels to fit this panel's width.
     */
    private static final float INFO_X = 1044;
    private static final float INFO_TOP = 60;
    private static final float INFO_W = 190;
    private static final float INFO_H = 112;

    /**
     * Status and error line used by both layouts; on mobile it also holds the name rule text when
     * there is no error.
     */
    private Label messageLabel;
    /**
     * Placeholder character drawn on the plate; selectVocation changes its class and vocation id
     * in place and hands it back to the plate.
     */
    private NetworkHelper.CharacterInfo previewHero;

    private TextField nameField;
    private Label nameTag;
    private SpawnPlate plate;
    /**
     * Starting vocation; VocationButton.refresh compares each button against this field to pick
     * its colours.
     */
    private Vocation selectedVocation = Vocation.KNIGHT;
    /**
     * Every button in this list is refreshed when the vocation changes.
     */
    private final Array<VocationButton> vocationButtons = new Array<>();

    private Label infoName;
    private Label infoWorld;
    private Table worldTable;
    private final Array<WorldRow> worldRows = new Array<>();
    /**
     * Stays null until updateWorlds receives at least one server; while it is null, create refuses
     * with the create.err.world message.
     */
    private WorldRow selectedWorld;
    /**
     * Set when a create packet is sent and cleared only in onCreateResponse, so repeated Enter
     * presses or clicks send at most one request at a time.
     */
    private boolean creating = false;

    // Mobile.
    private Label mCounter;
    /**
     * Right edge that mCounter is aligned to each time refreshMobile re-packs it.
     */
    private float mCounterRight;
    private Image mNameError;
    /**
     * Horizontal centre of the mobile summary panel; the preview labels are centred on it.
     */
    private float mInfoCx;
    private Label mName, mVoc, mStats, mWorld;
    /**
     * World row size. It starts at the desktop values, and buildMobile overwrites it with the form
     * width and u(58) before any mobile row or empty-list label is built.
     */
    private float rowW = PANEL_W - 24, rowH = 40;

    private static final float VOC_ROW_TOP = 548;
    /**
     * Desktop vocation button size and the gap between buttons; buildPreview derives the width of
     * the whole row from these.
     */
    private static final float VOC_BTN_W = 100, VOC_BTN_H = 34, VOC_BTN_GAP = 8;
    private static final float ROW_W = PANEL_W - 24, ROW_H = 40;
    /**
     * Seconds that the loading text stays up before showWorldsFailed replaces it, unless a server
     * list arrives first.
     */
    private static final float WORLDS_TIMEOUT = 8;

    /**
     * Desktop world row tints: the selected row is brighter than the hovered row, and other rows
     * are clear.
     */
    private static final Color C_ROW_SELECTED = new Color(1, 1, 1, 0.09f);
    private static final Color C_ROW_HOVER    = new Color(1, 1, 1, 0.045f);
    private static final Color C_SEPARATOR    = new Color(1, 1, 1, 0.05f);

    // Cor do nome na pré-visualização e azul da vocação no mobile.
    private static final Color C_NAME_TAG = Color.valueOf("6fdc8c");
    private static final Color C_BLUE = Color.valueOf("7fc8ff");
    /**
     * Created in buildContent before either layout, because every label in both layouts is styled
     * with these or with the inherited fonts.
     */
    private BitmapFont fTitle, fName, fTiny;

    public CharacterCreateScreen(RavionGame game) {
        super(game);
    }

    @Override protected boolean showLogo() { return false; }
    @Override protected boolean showPlayersOnline() { return false; }
    @Override protected boolean mobileLayout() { return true; }

    @Override
    protected void buildContent() {
        // Fonts are made first because both builders below create labels with them.
        fTitle = font(19, 0.8f);
        fName  = font(12.5f, 0.2f);
        fTiny  = font(9, 0.5f);

        if (mobile) {
            buildMobile();
        } else {
            // The root count is taken before and after each panel, so only the actors that panel
            // adds are anchored, the form to the top-left and the info panel to the top-right; the
            // preview actors added between them get no anchor.
            int formStart = rootCount();
            buildFormPanel();
            anchorSince(formStart, Align.top | Align.left);
            buildPreview();
            int infoStart = rootCount();
            buildInfoPanel();
            anchorSince(infoStart, Align.top | Align.right);
        }

        // Kryonet calls received on its own network thread, and scene2d widgets must only be
        // touched on the render thread, so each response is posted there with postRunnable.
        addNetListener(new Listener() {
            @Override public void received(Connection c, Object obj) {
                if (obj instanceof NetworkHelper.CharacterResponse) {
                    NetworkHelper.CharacterResponse r = (NetworkHelper.CharacterResponse) obj;
                    Gdx.app.postRunnable(() -> onCreateResponse(r));
                } else if (obj instanceof NetworkHelper.ServerListResponse) {
                    NetworkHelper.ServerListResponse r = (NetworkHelper.ServerListResponse) obj;
                    Gdx.app.postRunnable(() -> updateWorlds(r));
                }
            }
        });
        // The request is sent after the listener is registered, so the reply cannot arrive
        // unhandled; on desktop the loading timeout is already running at this point.
        game.client.sendTCP(new NetworkHelper.ServerListRequest());

        // Fills the preview labels with the default vocation and an empty name.
        refreshHeroName();
    }

    @Override
    protected void buildOverlay() {
        if (!mobile) {
            // Desktop footer buttons; the mobile layout builds its own back and create buttons
            // inside buildMobile.
            ImageButton createBtn = goldButton(T.t("create.button"), 537, 667, 98, 35);
            createBtn.addListener(new ClickListener() {
                @Override public void clicked(InputEvent ev, float x, float y) { create(); }
            });
            ImageButton back = goldButton(T.t("common.back"), 645, 667, 98, 35);
            back.addListener(new ClickListener() {
                @Override public void clicked(InputEvent ev, float x, float y) { goBack(); }
            });
            footerCenter(createBtn, back);
        }
        // Stage-wide key handler; returning true consumes the key so no other listener sees it.
        stage.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent ev, int keyCode) {
                // Keys are swallowed while the terms dialog is open, so Enter or Escape cannot act
                // on the screen behind it.
                if (isTermsDialogOpen()) return true;
                boolean onName = stage.getKeyboardFocus() == nameField;
                if (keyCode == Input.Keys.ENTER || keyCode == Input.Keys.NUMPAD_ENTER) {
                    // On mobile, Enter while typing the name only closes the keyboard.
                    if (mobile && onName) hideKeyboard();
                    else create();
                    return true;
                }
                // Only Escape and the Android Back key go on; any other key is left unhandled.
                if (keyCode != Input.Keys.ESCAPE && keyCode != Input.Keys.BACK) return false;
                if (mobile && onName) hideKeyboard(); else goBack();
                return true;
            }
        });
        // On desktop the name field gets focus so typing starts at once; on mobile focus is left
        // empty.
        stage.setKeyboardFocus(mobile ? null : nameField);
    }

    private void buildFormPanel() {
        stage.addActor(bounds(kitPanelImage(0.5f), PANEL_X, PANEL_TOP, PANEL_W, PANEL_H));

        centeredLabel(T.t("create.title_hero"), fTitle,
                Color.valueOf("f0f0f0"), PANEL_CX, PANEL_TOP + 28);

        // The 20-character cap matches the upper length bound in validateName.
        nameField = field(T.t("create.hero_name"), PANEL_CX, PANEL_TOP + 80);
        nameField.setMaxLength(20);
        nameField.setMessageText(T.t("create.name_hint"));
        // Refresh the preview and the live name rule on every keystroke.
        nameField.setTextFieldListener((field, c) -> { refreshHeroName(); refreshNameRule(); });
        // Under the field, shows either the static rule or the current validation error;
        // refreshNameRule swaps between them.
        nameRule = new Label(T.t("create.name_rule"),
                new Label.LabelStyle(fSmall, C_SMALL));
        nameRule.setAlignment(Align.center); nameRule.setWrap(true);
        // A one-line strip 110 units below the panel top, inset 14 on each side.
        nameRule.setBounds(PANEL_X + 14, gy(PANEL_TOP + 110, 14), PANEL_W - 28, 14);
        stage.addActor(nameRule);

        float worldTop = PANEL_TOP + 132;
        centeredLabel(T.t("create.world"), fLabel, C_LABEL, PANEL_CX, worldTop);

        stage.addActor(bounds(new Image(solid(new Color(C_GOLD.r, C_GOLD.g, C_GOLD.b, 0.35f))),
                PANEL_X + 14, worldTop + 11, PANEL_W - 28, 1));

        // Top-left alignment makes the rows stack from the top of the scroll area rather than
        // being centred in it.
        worldTable = new Table(); worldTable.top().left();
        // Fills the table with the loading text and starts the timeout before the scroll pane
        // wraps the table.
        showWorldsLoading();
        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = solid(new Color(0.04f, 0.06f, 0.09f, 0.9f));
        sps.vScrollKnob = solid(new Color(0.79f, 0.64f, 0.28f, 1f));
        // Keep track and knob at least 8px wide.
        sps.vScroll.setMinWidth(8); sps.vScrollKnob.setMinWidth(8);
        ScrollPane scroll = new ScrollPane(worldTable, sps);
        // Only vertical scrolling is allowed, and the bars stay visible instead of fading out.
        scroll.setFadeScrollBars(false); scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        bounds(scroll, PANEL_X + 9, worldTop + 18, PANEL_W - 18, 330);
        stage.addActor(scroll);

        messageLabel = new Label("", new Label.LabelStyle(fMessage, C_ERROR));
        messageLabel.setAlignment(Align.center); messageLabel.setWrap(true);
        // Placed near the bottom of the form panel; it is 32 tall so a wrapped message can use two
        // lines.
        messageLabel.setBounds(PANEL_X + 14, gy(PANEL_TOP + 534, 0) - 16, PANEL_W - 28, 32);
        stage.addActor(messageLabel);
    }

    /**
     * Each call resets worldsReceived and queues a delayed check on the table, so a retry gets its
     * own fresh timeout.
     */
    private void showWorldsLoading() {
        worldsReceived = false;
        worldTable.clear();
        Label loading = new Label(T.t("create.loading_worlds"), new Label.LabelStyle(fSmall, C_SMALL));
        loading.setAlignment(Align.center);
        worldTable.add(loading).width(ROW_W).padTop(20);
        worldTable.addAction(Actions.sequence(
                Actions.delay(WORLDS_TIMEOUT),
                Actions.run(() -> { if (!worldsReceived) showWorldsFailed(); })));
    }

    /**
     * Set by updateWorlds; the delayed action in showWorldsLoading reads it to decide whether to
     * show the failure view.
     */
    private boolean worldsReceived;

    /**
     * Failure view with a retry button; retry restarts the loading state first and then sends a
     * new ServerListRequest.
     */
    private void showWorldsFailed() {
        worldTable.clear();
        Label msg = new Label(T.t("create.worlds_failed"), new Label.LabelStyle(fSmall, C_ERROR));
        msg.setAlignment(Align.center); msg.setWrap(true);
        worldTable.add(msg).width(ROW_W).padTop(20).row();
        ImageButton retry = kitImageButton(T.t("upd.retry"), 160, 30, false);
        retry.addListener(new ClickListener() {
            @Override public void clicked(InputEvent ev, float x, float y) {
                showWorldsLoading();
                game.client.sendTCP(new NetworkHelper.ServerListRequest());
            }
        });
        // Center the retry button within the row width.
        worldTable.add(retry).size(160, 30).padTop(10).padLeft((ROW_W - 160) / 2f).left();
    }

    /**
     * Exists only in the desktop layout; on mobile it stays null and refreshNameRule returns at
     * once.
     */
    private Label nameRule;
    private void refreshNameRule() {
        if (nameRule == null) return;
        // Normalises the name the same way create does, so the live hint matches what would be
        // sent; for example "  Ana   Luz " becomes "Ana Luz".
        String normalized = nameField.getText().trim().replaceAll("\\s+", " ");
        // An empty field shows the neutral rule instead of the empty-name error while the player
        // has not typed yet.
        String error = normalized.isEmpty() ? null : validateName(normalized);
        nameRule.setText(error != null ? error : T.t("create.name_rule"));
        // Changing fontColor on the style is safe for this label alone, because the label was
        // built with its own new LabelStyle.
        nameRule.getStyle().fontColor = error != null ? C_ERROR : C_SMALL;
    }

    /**
     * Runs on the render thread via postRunnable. It rebuilds the list from scratch, so a repeated
     * response replaces the rows instead of adding to them.
     */
    private void updateWorlds(NetworkHelper.ServerListResponse response) {
        // No stage means no widgets left to update, so the response is dropped.
        if (stage == null) return;
        worldsReceived = true;
        // Cancels the pending timeout action so the failure view cannot replace the list that has
        // just arrived.
        worldTable.clearActions();
        worldTable.clear(); worldRows.clear(); selectedWorld = null;
        // For a null or empty list, a notice is shown and selectedWorld stays null, so create will
        // report the missing world.
        if (response.servers == null || response.servers.isEmpty()) {
            Label none = new Label(T.t("create.no_worlds"), new Label.LabelStyle(mobile ? fmSmall : fSmall, C_SMALL));
            none.setAlignment(Align.center);
            worldTable.add(none).width(rowW).padTop(20);
            refreshHeroName();
            return;
        }
        for (NetworkHelper.ServerInfo s : response.servers) {
            WorldRow row = new WorldRow(s);
            worldRows.add(row);
            // Mobile rows use the sizes buildMobile stored in rowW and rowH; desktop rows use the
            // fixed constants.
            if (mobile) worldTable.add(row).size(rowW, rowH).row();
            else        worldTable.add(row).size(ROW_W, ROW_H).row();
        }
        // The first world is selected automatically, so a player with a single server never has to
        // tap it.
        selectWorld(worldRows.first());
    }

    /**
     * Every row is refreshed, not only the new one, because each row compares itself with
     * selectedWorld to decide whether it is highlighted.
     */
    private void selectWorld(WorldRow row) {
        selectedWorld = row;
        for (WorldRow r : worldRows) r.refresh();
        refreshHeroName();
    }

    private void buildPreview() {
        // The plate centre is given in stage coordinates, so its top-based y goes through gy.
        plate = new SpawnPlate(PLATE_CX, gy(PLATE_CY, 0), PLATE_SIZE);
        stage.addActor(plate);

        // Placeholder hero used only for the preview.
        NetworkHelper.CharacterInfo neutral = new NetworkHelper.CharacterInfo();
        // The name is blank because the typed name is drawn by nameTag above the character, not by
        // the plate.
        neutral.name = ""; neutral.className = selectedVocation.legacyClass; neutral.vocationId = selectedVocation.id;
        previewHero = neutral;
        plate.setCharacter(neutral, true);

        // Not touchable, so it cannot catch clicks meant for the plate; refreshHeroName re-packs
        // and repositions it.
        nameTag = new Label("", new Label.LabelStyle(fName, C_NAME_TAG));
        nameTag.setAlignment(Align.center); nameTag.setTouchable(Touchable.disabled);
        stage.addActor(nameTag);

        centeredLabel(T.t("create.vocation"), fLabel, C_LABEL, PLATE_CX, 532);

        Vocation[] vocations = Vocation.playable();
        // Total width of the button row; for example, three playable vocations give 3 × 100 + 2 ×
        // 8 = 316, so vx0 = 655 − 158 = 497 and the row is centred on the plate.
        float rowW = vocations.length * VOC_BTN_W + (vocations.length - 1) * VOC_BTN_GAP;
        float vx0 = PLATE_CX - rowW / 2f;
        for (int i = 0; i < vocations.length; i++) {
            VocationButton b = new VocationButton(vocations[i]);
            b.setPosition(vx0 + i * (VOC_BTN_W + VOC_BTN_GAP), gy(VOC_ROW_TOP, VOC_BTN_H));
            vocationButtons.add(b);
            stage.addActor(b);
        }

        // Dark strip behind the vocation description and the permanent-choice note.
        stage.addActor(bounds(new Image(solid(new Color(0, 0, 0, 0.6f))), vx0, 586, rowW, 60));

        // Shows the vocation hint followed by its HP and mana per level; refreshVocationText fills
        // it in.
        vocHint = new Label("", new Label.LabelStyle(fName, C_GOLD));
        vocHint.setAlignment(Align.center);
        vocHint.setBounds(vx0, gy(590, 18), rowW, 18);
        stage.addActor(vocHint);

        vocRole = new Label("", new Label.LabelStyle(fSmall, Color.valueOf("e6e6e6")));
        vocRole.setAlignment(Align.center); vocRole.setWrap(true);
        vocRole.setBounds(vx0, gy(610, 16), rowW, 16);
        stage.addActor(vocRole);
        Label permanent = new Label(T.t("create.permanent"), new Label.LabelStyle(fSmall, C_SMALL));
        permanent.setAlignment(Align.center); permanent.setBounds(vx0, gy(628, 14), rowW, 14);
        stage.addActor(permanent);

        // Fills the hint and role text for the default vocation.
        refreshVocationText();
    }

    private Label vocHint, vocRole;
    /**
     * vocHint is built only by the desktop preview, so on mobile this returns at once.
     */
    private void refreshVocationText() {
        if (vocHint == null) return;
        // The lower-cased enum name builds the translation keys; for example KNIGHT reads
        // "game1.voc_hint_knight" and "create.voc_role_knight".
        String v = selectedVocation.name().toLowerCase(Locale.ROOT);
        vocHint.setText(T.t("game1.voc_hint_" + v) + "  \u00b7  "
                + T.f("create.stats_short", selectedVocation.hpPerLevel, selectedVocation.manaPerLevel));
        vocRole.setText(T.t("create.voc_role_" + v));
    }

    private void selectVocation(Vocation vocation) {
        // The field is set before the buttons and labels are refreshed, because each of them reads
        // selectedVocation.
        selectedVocation = vocation;
        // Both layouts create previewHero, but the guard keeps a selection made before the plate
        // exists from failing.
        if (previewHero != null) {
            previewHero.className = vocation.legacyClass;
            previewHero.vocationId = vocation.id;
            plate.setCharacter(previewHero, true);
        }
        for (VocationButton b : vocationButtons) b.refresh();
        refreshVocationText();
        refreshHeroName();
    }

    private void buildInfoPanel() {
        stage.addActor(bounds(kitPanelImage(0.5f), INFO_X, INFO_TOP, INFO_W, INFO_H));

        Label title = new Label(T.t("create.new_hero"), new Label.LabelStyle(fSmall, Color.valueOf("e6e6e6")));
        title.pack();
        title.setPosition(INFO_X + INFO_W / 2f - title.getWidth() / 2f, gy(INFO_TOP + 15, 0) - title.getHeight() / 2f);
        stage.addActor(title);

        stage.addActor(bounds(new Image(solid(new Color(C_GOLD.r, C_GOLD.g, C_GOLD.b, 0.45f))),
                INFO_X + 10, INFO_TOP + 26, INFO_W - 20, 1));

        // The rows sit 18 units apart, measured from the top of the screen, so all four fall
        // inside the panel, which spans 60 to 172.
        infoName           = infoLabel(C_GOLD, 100, false);
        infoVocation       = infoLabel(Color.valueOf("e6e6e6"), 118, true);
        infoVocationStats  = infoLabel(Color.valueOf("e6e6e6"), 136, true);
        infoWorld          = infoLabel(Color.valueOf("e6e6e6"), 154, true);
    }

    private Label infoVocation, infoVocationStats;

    /**
     * Adds an optional 4-pixel gold bullet and shifts the label 8 to its right. The label runs to
     * 12 short of the panel's right edge and is cut with an ellipsis; without a bullet it starts
     * at x = 1056 and is 166 wide, and with a bullet it starts at 1064 and is 158 wide.
     */
    private Label infoLabel(Color color, float topRel, boolean bullet) {
        float x = INFO_X + 12;
        if (bullet) {
            Image b = new Image(solid(C_GOLD));
            b.setBounds(x, gy(topRel, 0) - 2, 4, 4);
            stage.addActor(b);
            x += 8;
        }
        Label l = new Label("", new Label.LabelStyle(fName, color));
        l.setBounds(x, gy(topRel, 0) - 8, INFO_X + INFO_W - 12 - x, 16);
        l.setEllipsis(true);
        stage.addActor(l);
        return l;
    }

    /**
     * Central refresh that keystrokes, vocation changes and world changes all call; the mobile
     * layout has its own labels, so it delegates to refreshMobile.
     */
    private void refreshHeroName() {
        if (mobile) { refreshMobile(); return; }
        // The text is only trimmed here, so inner double spaces still show in the preview even
        // though create collapses them.
        String n = nameField.getText().trim();
        infoName.setText(n.isEmpty() ? T.t("create.your_hero") : n);
        // A dash stands in for the world name until a world is selected.
        infoWorld.setText(T.f("common.world", selectedWorld != null ? selectedWorld.info.name : "-"));
        if (infoVocation != null) {
            infoVocation.setText(T.f("create.vocation_line", selectedVocation.displayName));
            infoVocationStats.setText(T.f("create.stats_short", selectedVocation.hpPerLevel, selectedVocation.manaPerLevel));
        }
        nameTag.setText(n);
        nameTag.pack();
        // Places the name 2 units above the top of the character drawn on the plate, centred on
        // the plate.
        nameTag.setPosition(PLATE_CX - nameTag.getWidth() / 2f, plate.getY() + plate.characterTop() + 2);
    }

    private void create() {
        // Any call made while a request is pending is ignored.
        if (creating) return;
        // Trim the name and collapse inner whitespace.
        String name = nameField.getText().trim().replaceAll("\\s+", " ");
        // A name error takes priority over a missing world; only name errors mark the field.
        String err = validateName(name);
        boolean markName = err != null;
        // The world check runs only when the name is valid, so at most one error is shown per
        // attempt.
        if (err == null && selectedWorld == null) err = T.t("create.err.world");
        if (err != null) { showError(messageLabel, err); if (markName) markNameError(); return; }
        // The mobile keyboard is closed before the request goes out, so the status message is not
        // hidden behind it.
        if (mobile) hideKeyboard();

        creating = true;
        showMessage(messageLabel, T.t("create.creating"), C_LINK);
        NetworkHelper.CharacterCreatePacket p = new NetworkHelper.CharacterCreatePacket();
        // The normalised name, the vocation's legacy class and id, the world name and the session
        // token from the game all travel in one packet.
        p.accountId = game.accountId; p.name = name;
        p.className = selectedVocation.legacyClass; p.vocationId = selectedVocation.id;
        // selectedWorld cannot be null here, because the missing-world case has already returned
        // above.
        p.worldName = selectedWorld.info.name;
        p.token = game.authToken;
        sendPacket(p, messageLabel);
    }

    /**
     * Runs on the render thread. creating is cleared on both success and failure, so the player
     * can try again after an error.
     */
    private void onCreateResponse(NetworkHelper.CharacterResponse r) {
        creating = false;
        if (r.success) {
            // Stores the same normalised form that create sent, so the saved name matches the
            // server's name.
            game.prefs.putString("lastCharacter", nameField.getText().trim().replaceAll("\\s+", " "));
            // This static field lets the next CharacterSelectScreen instance know which character
            // was just made.
            CharacterSelectScreen.justCreated = nameField.getText().trim().replaceAll("\\s+", " ");
            game.prefs.flush();
            go(new CharacterSelectScreen(game));
        } else {
            // Falls back to a generic translated text when the server gives no message.
            showError(messageLabel, r.message != null ? r.message : T.t("create.failed"));
            // Mark the field when the server's message mentions the name.
            if (r.message != null && r.message.toLowerCase().matches("(?s).*\\b(name|nome|nombre)\\b.*"))
                markNameError();
        }
    }

    /**
     * Leaving builds a new CharacterSelectScreen; no request is cancelled and creating is not
     * reset.
     */
    private void goBack() { go(new CharacterSelectScreen(game)); }

    // Returns an error message, or null when the name is valid.
    private static String validateName(String n) {
        // Checks run in order: empty, then length from 3 to 20, then ASCII letters in words joined
        // by single spaces. For example "Al" fails on length, "Ana Luz" passes, and "José" fails
        // on characters.
        if (n.isEmpty()) return T.t("create.err.name_empty");
        if (n.length() < 3 || n.length() > 20) return T.t("create.err.name_len");
        if (!n.matches("[A-Za-z]+( [A-Za-z]+)*")) return T.t("create.err.name_chars");
        return null;
    }

    // =====================================================================
    // Mobile layout.

    private void buildMobile() {
        // Mobile sizes are scaled through u, and the form width is capped at 42% of the window
        // width so the summary panel keeps room.
        float px = u(40), py = u(34), pw = Math.min(u(500), ww() * 0.42f), ph = u(470);
        mPanel(px, py, pw, ph);
        float pad = u(26);
        mLabel(T.t("create.title"), fmTitle, C_GOLD, px + pad, py + u(18));
        mLine(px + u(22), py + u(50), pw - u(44));

        float fx = px + u(22), fw = pw - u(44);
        float ny = py + u(64);
        nameField = mField(T.t("create.char_name"), fx, ny, fw, false);
        nameField.setMaxLength(20);
        nameField.setMessageText(T.t("create.tap_name"));
        // The field is made 50 wide narrower, which frees the strip where the counter's right edge
        // (fx + fw − 14) falls.
        nameField.setSize(nameField.getWidth() - 50, nameField.getHeight());
        nameField.setTextFieldListener((field, c) -> {
            // Clear the red frame as soon as the player edits the name.
            if (nameError) {
                // The frame is cleared only once per rejection, and the message line goes back to
                // the neutral rule text.
                nameError = false;
                mNameError.setVisible(false);
                showMessage(messageLabel, T.t("create.name_rule"), C_SMALL);
            }
            refreshHeroName();
        });

        // Counter and error frame sit below the name field.
        float cy = ny + 20, ruleY = cy + 53;
        // The x of 0 is provisional; refreshMobile right-aligns the counter against mCounterRight
        // after every pack.
        mCounter = mLabel("0/20", fmSmall, C_SMALL, 0f, cy + 17.5f);
        // Red outline around the name area; it is not touchable and stays hidden until
        // markNameError shows it.
        mNameError = mPlace(new Image(outline(C_ERROR)), fx, cy, fw, 53);
        mNameError.setTouchable(Touchable.disabled); mNameError.setVisible(false);
        mCounterRight = fx + fw - 14;

        messageLabel = new Label(T.t("create.name_rule"), new Label.LabelStyle(fmSmall, C_SMALL));
        messageLabel.setWrap(true);
        mPlace(messageLabel, fx + 3, ruleY + 6, fw - 6, 20);

        float wy = ruleY + u(34);
        mLabel(T.t("create.world"), fmLabel, C_SMALL, fx + 3, wy);
        // The table area runs from below the world caption down to u(18) above the panel bottom.
        float tableTop = wy + u(20), tableH = py + ph - u(18) - tableTop;
        // Set before any WorldRow or empty-list label is created, because both read rowW and rowH.
        rowW = fw; rowH = u(58);
        worldTable = new Table(); worldTable.top().left();
        Label loading = new Label(T.t("create.loading_worlds"), new Label.LabelStyle(fmSmall, C_SMALL));
        loading.setAlignment(Align.center); worldTable.add(loading).width(rowW).padTop(20);
        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = solid(new Color(0.04f, 0.06f, 0.09f, 0.9f));
        sps.vScroll.setMinWidth(8);
        sps.vScrollKnob = solid(new Color(0.79f, 0.64f, 0.28f, 1f));
        sps.vScrollKnob.setMinWidth(8);
        ScrollPane scroll = new ScrollPane(worldTable, sps);
        scroll.setFadeScrollBars(false); scroll.setScrollingDisabled(true, false);
        // Unlike the desktop list, the mobile list allows vertical overscroll.
        scroll.setOverscroll(false, true);
        mPlace(scroll, fx, tableTop, fw, tableH);

        // Right-hand summary panel.
        float rx = px + pw + u(28), rw = ww() - rx - u(112);
        mPanel(rx, py, rw, ph);
        mInfoCx = rx + rw / 2f;
        float plateSize = u(114), plateCy = py + u(146);
        Image shadow = new Image(solid(new Color(0, 0, 0, 0.4f)));
        // Mirrors top-based y against 720 to get a bottom-up stage y, and centres a u(120)-wide
        // shadow just under the plate centre.
        shadow.setBounds(mInfoCx - u(60), 720f - plateCy - u(6), u(120), u(12));
        mRoot.addActor(shadow);
        // The same 720 mirroring places the plate; the y passed in is the top of the plate area.
        plate = SpawnPlate.characterOnly(mInfoCx, 720f - (plateCy - plateSize / 2f), plateSize);
        mRoot.addActor(plate);
        NetworkHelper.CharacterInfo pv = new NetworkHelper.CharacterInfo();
        pv.name = ""; pv.className = selectedVocation.legacyClass; pv.vocationId = selectedVocation.id;
        previewHero = pv;
        plate.setCharacter(pv, false);

        // The x of 0 is provisional; refreshMobile centres these labels on mInfoCx after setting
        // their text.
        mName  = mLabel("", fmTitle, C_GOLD, 0f, py + u(164));
        mVoc   = mLabel("", fmButton, C_BLUE, 0f, py + u(196));
        mStats = mLabel("", fmSmall, C_SMALL, 0f, py + u(200));
        mWorld = mLabel("", fmSmall, C_SMALL, 0f, py + u(220));

        Label vt = mLabel(T.t("create.vocation"), fmLabel, C_SMALL, 0f, py + u(252));
        vt.setX(mInfoCx - vt.getWidth() / 2f);
        Vocation[] vocations = Vocation.playable();
        // Each button gets an equal share of the panel width after u(24) margins on both sides and
        // a gap between each pair of neighbours.
        float gap = u(8), vbw = (rw - u(48) - gap * (vocations.length - 1)) / vocations.length,
                vbh = u(46);
        // Narrow buttons use the smaller font.
        BitmapFont vbFont = (vbw < u(80)) ? fmLabel : fmButton;
        for (int i = 0; i < vocations.length; i++) {
            VocationButton b = new VocationButton(vocations[i], vbw, vbh, vbFont);
            mPlace(b, rx + u(24) + i * (vbw + gap), py + u(270), vbw, vbh);
            vocationButtons.add(b);
        }
        Label perm = mLabel(T.t("create.permanent"), fmSmall, C_SMALL, 0f, py + u(324));
        perm.setX(mInfoCx - perm.getWidth() / 2f);

        float by = py + ph - u(22);
        float backW = u(120);
        // The create button is capped at u(230) but shrinks so that it, the back button and a
        // u(16) gap fit between the margins.
        float createW = Math.min(u(230), rw - u(48) - backW - u(16));
        mButton(T.t("common.back"), rx + u(24), by - u(48), backW, u(44), false)
                .addListener(new ClickListener() { @Override public void clicked(InputEvent ev, float x, float y) { goBack(); } });
        mButton(T.t("create.title"), rx + rw - u(24) - createW, by - u(52), createW, u(52), true)
                .addListener(new ClickListener() { @Override public void clicked(InputEvent ev, float x, float y) { create(); } });
    }

    /**
     * Mobile counterpart of refreshHeroName. It re-packs every label so their widths match the new
     * text before the labels are positioned.
     */
    private void refreshMobile() {
        String n = nameField.getText().trim();
        mName.setText(n.isEmpty() ? T.t("create.your_hero") : n);
        // The placeholder text is dimmed to 45% alpha until a name is typed.
        mName.getColor().a = n.isEmpty() ? 0.45f : 1f;
        mVoc.setText(selectedVocation.displayName);
        mStats.setText(T.f("create.stats", selectedVocation.hpPerLevel, selectedVocation.manaPerLevel));
        // The world line adds the server type when present, with underscores turned into spaces,
        // so a type A_B reads "A B".
        mWorld.setText(selectedWorld != null
                ? T.f("common.world", selectedWorld.info.name
                        + (selectedWorld.info.type != null ? " \u00b7 " + selectedWorld.info.type.replace('_', ' ') : ""))
                : T.f("common.world", "-"));
        // Counts the raw, untrimmed text, which is the same length that the 20-character field
        // limit applies to.
        mCounter.setText(nameField.getText().length() + "/20");
        for (Label l : new Label[]{mName, mWorld, mCounter, mVoc, mStats}) l.pack();
        mName.setX(mInfoCx - mName.getWidth() / 2f);
        mWorld.setX(mInfoCx - mWorld.getWidth() / 2f);
        mCounter.setX(mCounterRight - mCounter.getWidth());
        // The vocation name and stats are centred as a pair with a 14-unit gap between them; the
        // stats label is raised 2 units to sit level with the larger vocation text.
        float total = mVoc.getWidth() + 14 + mStats.getWidth();
        mVoc.setX(mInfoCx - total / 2f);
        mStats.setPosition(mVoc.getX() + mVoc.getWidth() + 14, mVoc.getY() + 2);
    }

    // Visual rejected-name cue for mobile.
    private boolean nameError;
    /**
     * Only the mobile layout has a visual name frame; on desktop the error shows through
     * messageLabel alone.
     */
    private void markNameError() { if (mobile) { nameError = true; mNameError.setVisible(true); } }

    private void hideKeyboard() {
        // Clearing keyboard focus makes the field stop taking keys; the second call hides the
        // on-screen keyboard.
        stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    // =====================================================================
    // Vocation picker.

    private class VocationButton extends Group {
        final Vocation vocation;
        private Image bg, border;
        private Label label;
        private boolean hover;

        // Mobile constructor.
        VocationButton(Vocation v, float w, float h, BitmapFont font) {
            vocation = v;
            setSize(w, h);
            setTouchable(Touchable.enabled);
            bg = new Image(solid(Color.WHITE)); bg.setBounds(0, 0, w, h); addActor(bg);
            border = new Image(outline(Color.WHITE)); border.setBounds(0, 0, w, h); addActor(border);
            label = new Label(v.displayName.toUpperCase(), new Label.LabelStyle(font, Color.WHITE));
            label.pack(); label.setPosition(w / 2f - label.getWidth() / 2f, h / 2f - label.getHeight() / 2f); addActor(label);
            for (Actor a : getChildren()) a.setTouchable(Touchable.disabled);
            addListener(new ClickListener() { @Override public void clicked(InputEvent ev, float x, float y) { selectVocation(vocation); } });
            refresh();
        }

        VocationButton(Vocation v) {
            vocation = v;
            setSize(VOC_BTN_W, VOC_BTN_H);
            setTouchable(Touchable.enabled);
            bg = new Image(solid(Color.WHITE));
            bg.setBounds(0, 0, VOC_BTN_W, VOC_BTN_H);
            addActor(bg);
            border = new Image(outline(Color.WHITE));
            border.setBounds(0, 0, VOC_BTN_W, VOC_BTN_H);
            addActor(border);
            label = new Label(v.displayName.toUpperCase(), new Label.LabelStyle(fName, Color.WHITE));
            label.pack();
            label.setPosition(VOC_BTN_W / 2f - label.getWidth() / 2f, VOC_BTN_H / 2f - label.getHeight() / 2f);
            addActor(label);
            for (Actor a : getChildren()) a.setTouchable(Touchable.disabled);

            addListener(new ClickListener() {
                @Override public void clicked(InputEvent ev, float x, float y) { selectVocation(vocation); }
                @Override public void enter(InputEvent ev, float x, float y, int pointer, Actor fromActor) {
                    super.enter(ev, x, y, pointer, fromActor);
                    // A pointer of −1 marks a mouse move with no button pressed, so only true
                    // hover changes the tint; touch presses do not.
                    if (pointer == -1) { hover = true; refresh(); }
                }
                @Override public void exit(InputEvent ev, float x, float y, int pointer, Actor toActor) {
                    super.exit(ev, x, y, pointer, toActor);
                    if (pointer == -1) { hover = false; refresh(); }
                }
            });
            refresh();
        }

        void refresh() {
            if (border != null) {
                // The selected vocation gets the gold border and label, a hovered button a lighter
                // fill and border, and any other button a dim fill.
                boolean sel = selectedVocation == vocation;
                bg.setColor(sel ? new Color(0.1f, 0.07f, 0.02f, 0.85f)
                                : hover ? new Color(0.12f, 0.12f, 0.14f, 0.7f) : new Color(0, 0, 0, 0.55f));
                border.setColor(sel ? C_GOLD : new Color(1, 1, 1, hover ? 0.3f : 0.12f));
                label.setColor(sel ? C_GOLD : Color.valueOf("e6e6e6"));
                return;
            }
            bg.setColor(selectedVocation == vocation ? new Color(C_GOLD.r, C_GOLD.g, C_GOLD.b, 0.28f)
                    : hover ? C_ROW_HOVER : new Color(0, 0, 0, 0.35f));
        }
    }

    // =====================================================================
    // World list row.

    private class WorldRow extends Group {
        final NetworkHelper.ServerInfo info;
        private Image bg, selBar;
        private boolean hover;

        WorldRow(NetworkHelper.ServerInfo info) {
            this.info = info;
            setTouchable(Touchable.enabled);
            if (mobile) buildMobileRow(); else buildRow();
            // Children do not take touches, so clicks on labels or backgrounds reach the row's
            // listener.
            for (Actor a : getChildren()) a.setTouchable(Touchable.disabled);

            addListener(new ClickListener() {
                @Override public void clicked(InputEvent ev, float x, float y) { selectWorld(WorldRow.this); }
                @Override public void enter(InputEvent ev, float x, float y, int pointer, Actor fromActor) {
                    super.enter(ev, x, y, pointer, fromActor);
                    if (pointer == -1) { hover = true; refresh(); }
                }
                @Override public void exit(InputEvent ev, float x, float y, int pointer, Actor toActor) {
                    super.exit(ev, x, y, pointer, toActor);
                    if (pointer == -1) { hover = false; refresh(); }
                }
            });
            refresh();
        }

        private void buildMobileRow() {
            float h = rowH - u(8);
            setSize(rowW, rowH);
            // The background is raised by u(8), which leaves a visible gap under each row inside
            // the rowH cell.
            bg = new Image(solid(Color.WHITE)); bg.setBounds(0, u(8), rowW, h); addActor(bg);
            selBar = new Image(solid(C_GOLD)); selBar.setBounds(0, u(8), 4, h); addActor(selBar);
            Label n = new Label(info.name, new Label.LabelStyle(fmButton, Color.valueOf("ece6d6")));
            // The name sits just above the row's vertical middle and the region just below it; the
            // type is right-aligned at the middle.
            n.pack(); n.setPosition(u(16), u(8) + h / 2f + 1); addActor(n);
            Label t = new Label(info.region != null ? info.region : "", new Label.LabelStyle(fmSmall, C_SMALL));
            t.pack(); t.setPosition(u(16), u(8) + h / 2f - t.getHeight() - 1); addActor(t);
            Label type = new Label(info.type != null ? info.type.replace('_', ' ').toUpperCase() : "",
                    new Label.LabelStyle(fmLabel, C_GOLD));
            type.pack(); type.setPosition(rowW - u(16) - type.getWidth(), u(8) + h / 2f - type.getHeight() / 2f); addActor(type);
        }

        private void buildRow() {
            setSize(ROW_W, ROW_H);
            bg = new Image(solid(Color.WHITE));
            bg.setBounds(0, 0, ROW_W, ROW_H);
            addActor(bg);

            // Bottom separator.
            Image sep = new Image(solid(C_SEPARATOR));
            // A 1-pixel line along the row's bottom edge, inset 6 on each side, separates
            // neighbouring rows.
            sep.setBounds(6, 0, ROW_W - 12, 1);
            addActor(sep);

            Label name = new Label(info.name, new Label.LabelStyle(fName, Color.valueOf("e8e8e8")));
            name.pack();
            // Puts the top of the name about 4 units below the top of the 40-unit row; the region
            // sits 5 units above the bottom.
            name.setPosition(10, 34 - name.getHeight() + 2);
            addActor(name);

            Label region = new Label(info.region != null ? info.region : "", new Label.LabelStyle(fSmall, C_SMALL));
            region.pack();
            region.setPosition(10, 5);
            addActor(region);

            Label type = new Label(info.type != null ? info.type.replace('_', ' ').toUpperCase() : "",
                    new Label.LabelStyle(fTiny, C_GOLD));
            type.pack();
            type.setPosition(ROW_W - 10 - type.getWidth(), 40 / 2f - type.getHeight() / 2f);
            addActor(type);
        }

        void refresh() {
            // Only mobile rows have a selBar, so mobile rows show selection with the gold bar and
            // tint, while desktop rows use the lighter tints and also react to hover.
            if (selBar != null) {
                selBar.setVisible(selectedWorld == this);
                bg.setColor(selectedWorld == this ? new Color(C_GOLD.r, C_GOLD.g, C_GOLD.b, 0.18f)
                                                  : new Color(0, 0, 0, 0.35f));
                return;
            }
            bg.setColor(selectedWorld == this ? C_ROW_SELECTED : hover ? C_ROW_HOVER : Color.CLEAR);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The plate is disposed on its own after the base cleanup; the null check covers a screen
        // disposed before it built its layout.
        if (plate != null) plate.dispose();
    }
}
