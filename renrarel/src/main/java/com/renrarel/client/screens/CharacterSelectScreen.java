/*
 * Shows the account's characters in a scrolling list, previews the chosen one on a platform, and
 * either sends the player into the world or signs them out to the login screen. buildContent
 * builds the list panel and the preview, registers a network listener and only then asks for the
 * list. Replies arrive on the network thread and are posted to the render thread. There, showList
 * rebuilds the rows and picks one through select, which is the single place that updates the row
 * highlight, the preview labels and the enter button. Deleting takes two clicks on the same name,
 * and the entering flag blocks every later action once a join has started.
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
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.renrarel.client.RavionGame;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.Vocation;
import com.renrarel.shared.net.SecureNet;
import com.renrarel.shared.packets.JoinGamePacket;

/** Seleção de personagem: lista da conta, herói na plataforma e entrada no mundo. */
public class CharacterSelectScreen extends AuthScreen {

    /** Nome do personagem recém-criado, pré-selecionado na próxima lista. */
    public static String justCreated;

    /**
     * PANEL_CX is the panel's horizontal centre: 67 + 282 / 2 = 208.
     */
    private static final float PANEL_X = 67, PANEL_TOP = 57, PANEL_W = 282, PANEL_H = 556;
    private static final float PANEL_CX = PANEL_X + PANEL_W / 2f;
    /**
     * Rows are 24 narrower than the panel, 282 - 24 = 258, which leaves room for the scroll pane's
     * insets and its 8 px bar.
     */
    private static final float ROW_W = PANEL_W - 24, ROW_H = 46;

    /**
     * PLATE_CY goes through gy in buildPreview before use, as the panel's top-based values do.
     */
    private static final float PLATE_CX = 655;
    private static final float PLATE_CY = 345;
    private static final float PLATE_SIZE = 336;

    /**
     * All three are white at low alpha over the panel image; the selected tint is twice the hover
     * tint.
     */
    private static final Color C_ROW_SELECTED = new Color(1, 1, 1, 0.09f);
    private static final Color C_ROW_HOVER = new Color(1, 1, 1, 0.045f);
    private static final Color C_SEPARATOR = new Color(1, 1, 1, 0.05f);
    private static final Color C_NAME_TAG = Color.valueOf("6fdc8c");

    private BitmapFont fTitle, fName;
    private Table listTable;
    private final Array<CharRow> rows = new Array<>();
    private CharRow selected;
    private Label messageLabel, nameTag, infoLine, worldLine;
    private SpawnPlate plate;
    private ImageButton enterBtn;
    /** Nome à espera do segundo clique em "Excluir". */
    private String pendingDelete;
    /**
     * Set once a join starts and never cleared on this screen; enterWorld, delete and goBack all
     * return early while it is true.
     */
    private boolean entering;

    public CharacterSelectScreen(RavionGame game) {
        super(game);
    }

    @Override protected boolean showLogo() { return false; }
    @Override protected boolean showPlayersOnline() { return false; }

    /** Mundo do personagem; "-" quando não informado. */
    public static String worldName(NetworkHelper.CharacterInfo info) {
        // Both null and whitespace-only names fall back to "-".
        return info.worldName != null && !info.worldName.isBlank() ? info.worldName : "-";
    }

    /** Vocação pelo id; sem id conhecido, pela classe antiga. */
    public static String vocationName(NetworkHelper.CharacterInfo info) {
        // When the id is unknown, fromId gives NONE, and the legacy class name is tried next.
        Vocation v = Vocation.fromId(info.vocationId);
        if (v == Vocation.NONE) v = Vocation.fromName(info.className);
        return v.displayName;
    }

    @Override
    protected void buildContent() {
        fTitle = font(19, 0.8f);
        fName = font(12.5f, 0.2f);

        // Recording the root child count first means only the actors added by buildListPanel are
        // passed to anchorSince; the preview added afterwards is left out.
        int panelStart = rootCount();
        buildListPanel();
        anchorSince(panelStart, Align.top | Align.left);
        buildPreview();

        addNetListener(new Listener() {
            @Override public void received(Connection c, Object obj) {
                // Chega na thread do KryoNet: a UI muda na thread de render.
                if (obj instanceof NetworkHelper.CharacterListResponse) {
                    NetworkHelper.CharacterListResponse r = (NetworkHelper.CharacterListResponse) obj;
                    Gdx.app.postRunnable(() -> showList(r));
                } else if (obj instanceof NetworkHelper.CharacterDeleteResponsePacket) {
                    NetworkHelper.CharacterDeleteResponsePacket r = (NetworkHelper.CharacterDeleteResponsePacket) obj;
                    Gdx.app.postRunnable(() -> onDeleteResponse(r));
                }
            }
        });
        // O pedido sai só depois do ouvinte registrado, para a resposta não se perder.
        requestList();
    }

    @Override
    protected void buildOverlay() {
        enterBtn = goldButton(T.t("select.enter"), 0, 667, 98, 35);
        enterBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent ev, float x, float y) { enterWorld(); }
        });
        ImageButton createBtn = goldButton(T.t("select.create"), 0, 667, 98, 35);
        createBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent ev, float x, float y) { go(new CharacterCreateScreen(game)); }
        });
        ImageButton deleteBtn = secondaryButton(T.t("common.delete"), 0, 667, 98, 35);
        deleteBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent ev, float x, float y) { delete(); }
        });
        ImageButton back = secondaryButton(T.t("common.back"), 0, 667, 98, 35);
        back.addListener(new ClickListener() {
            @Override public void clicked(InputEvent ev, float x, float y) { goBack(); }
        });
        footerCenter(enterBtn, createBtn, deleteBtn, back);

        // While the terms dialog is open, every key is swallowed, so Enter or Escape cannot act on
        // the screen underneath it.
        stage.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent ev, int keyCode) {
                if (isTermsDialogOpen()) return true;
                if (keyCode == Input.Keys.ENTER || keyCode == Input.Keys.NUMPAD_ENTER) { enterWorld(); return true; }
                if (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK) { goBack(); return true; }
                return false;
            }
        });
    }

    @Override
    protected void onTermsAccepted() { requestList(); }

    private void buildListPanel() {
        stage.addActor(bounds(kitPanelImage(0.5f), PANEL_X, PANEL_TOP, PANEL_W, PANEL_H));
        centeredLabel(T.t("select.title"), fTitle, Color.valueOf("f0f0f0"), PANEL_CX, PANEL_TOP + 28);
        // A 1 px gold divider under the title, inset 14 px on each side.
        stage.addActor(bounds(new Image(solid(new Color(C_GOLD.r, C_GOLD.g, C_GOLD.b, 0.35f))),
                PANEL_X + 14, PANEL_TOP + 48, PANEL_W - 28, 1));

        listTable = new Table();
        listTable.top().left();
        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.vScroll = solid(new Color(0.04f, 0.06f, 0.09f, 0.9f));
        sps.vScrollKnob = solid(new Color(0.79f, 0.64f, 0.28f, 1f));
        sps.vScroll.setMinWidth(8); sps.vScrollKnob.setMinWidth(8);
        ScrollPane scroll = new ScrollPane(listTable, sps);
        // Scrolling is vertical only, the bars never fade, and the list does not bounce past its
        // ends.
        scroll.setFadeScrollBars(false); scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        stage.addActor(bounds(scroll, PANEL_X + 9, PANEL_TOP + 56, PANEL_W - 18, 440));
        // showNote writes into listTable, so it has to run after listTable is created.
        showNote(T.t("select.loading"));

        messageLabel = new Label("", new Label.LabelStyle(fMessage, C_ERROR));
        messageLabel.setAlignment(Align.center); messageLabel.setWrap(true);
        messageLabel.setBounds(PANEL_X + 14, gy(PANEL_TOP + 534, 0) - 16, PANEL_W - 28, 32);
        stage.addActor(messageLabel);
    }

    private void buildPreview() {
        // The plate is created before nameTag, because select places nameTag from the plate's Y
        // and its characterTop.
        plate = new SpawnPlate(PLATE_CX, gy(PLATE_CY, 0), PLATE_SIZE);
        stage.addActor(plate);
        nameTag = new Label("", new Label.LabelStyle(fName, C_NAME_TAG));
        nameTag.setAlignment(Align.center); nameTag.setTouchable(Touchable.disabled);
        stage.addActor(nameTag);
        infoLine = centeredLabel("", fLabel, C_LABEL, PLATE_CX, 540);
        worldLine = centeredLabel("", fSmall, C_SMALL, PLATE_CX, 562);
    }

    /** Uma linha de aviso no lugar da lista (carregando, lista vazia). */
    private void showNote(String text) {
        listTable.clear();
        Label note = new Label(text, new Label.LabelStyle(fSmall, C_SMALL));
        note.setAlignment(Align.center); note.setWrap(true);
        listTable.add(note).width(ROW_W).padTop(20);
    }

    private void requestList() {
        NetworkHelper.CharacterListPacket p = new NetworkHelper.CharacterListPacket();
        p.token = game.authToken;
        p.accountId = game.accountId;
        sendPacket(p, messageLabel);
    }

    private void showList(NetworkHelper.CharacterListResponse r) {
        // Resposta atrasada de uma tela já descartada.
        if (stage == null) return;
        // The old rows are gone, so the selection and any pending delete refer to nothing and are
        // reset.
        rows.clear();
        selected = null;
        pendingDelete = null;
        if (r.characters == null || r.characters.isEmpty()) {
            showNote(T.t("select.empty"));
            // select(null) empties the preview labels and disables the enter button.
            select(null);
            return;
        }
        listTable.clear();
        // Pré-seleção: o recém-criado; senão o último usado; senão o primeiro.
        String want = justCreated != null ? justCreated : game.prefs.getString("lastCharacter", "");
        justCreated = null;
        CharRow first = null, wanted = null;
        for (NetworkHelper.CharacterInfo ch : r.characters) {
            CharRow row = new CharRow(ch);
            rows.add(row);
            listTable.add(row).size(ROW_W, ROW_H).row();
            if (first == null) first = row;
            if (wanted == null && ch.name != null && ch.name.equalsIgnoreCase(want)) wanted = row;
        }
        select(wanted != null ? wanted : first);
    }

    private void select(CharRow row) {
        // Choosing another row, or none, cancels a pending delete; clicking the same row again
        // keeps it.
        if (row != selected) pendingDelete = null;
        selected = row;
        // Every row is refreshed so the previous row drops its highlight.
        for (CharRow r : rows) r.refresh();
        NetworkHelper.CharacterInfo ch = row != null ? row.info : null;
        plate.setCharacter(ch, ch != null);
        nameTag.setText(ch != null ? ch.name : "");
        nameTag.pack();
        // The name is centred on PLATE_CX, 2 px above the top of the character drawn on the plate.
        nameTag.setPosition(PLATE_CX - nameTag.getWidth() / 2f, plate.getY() + plate.characterTop() + 2);
        setCentered(infoLine, ch != null ? vocationName(ch) + "  \u00b7  " + T.f("common.level", ch.level) : "");
        setCentered(worldLine, ch != null ? T.f("common.world", worldName(ch)) : "");
        setButtonEnabled(enterBtn, ch != null);
    }

    private static void setCentered(Label label, String text) {
        // The centre is read before pack changes the width, so the label stays centred: at x 600
        // with width 100 (centre 650), a new width of 40 puts it at x 630.
        float cx = label.getX() + label.getWidth() / 2f;
        label.setText(text);
        label.pack();
        label.setX(cx - label.getWidth() / 2f);
    }

    private void enterWorld() {
        if (entering || selected == null) return;
        // When the connection is not ready, entering stays false so the player can retry, and the
        // list request is sent again.
        if (!SecureNet.isReady(game.client)) {
            showError(messageLabel, T.t("common.server_offline"));
            requestList();
            return;
        }
        // Set before anything asynchronous, so a repeated Enter or a double click cannot send a
        // second join.
        entering = true;
        NetworkHelper.CharacterInfo ch = selected.info;
        // Stored under the same key that showList reads, so this character is preselected next
        // time.
        game.prefs.putString("lastCharacter", ch.name);
        game.prefs.flush();
        // Blocks touches on the whole stage while the ascent plays.
        stage.getRoot().setTouchable(Touchable.disabled);
        Runnable join = () -> {
            // The join packet and the screen switch both run inside the runnable, so with effects
            // on they happen only after the ascent finishes.
            game.client.sendTCP(new JoinGamePacket(ch.name, game.authToken));
            game.setScreen(new MainGameScreen(game, ch));
        };
        // Com os efeitos de tela o herói sobe da plataforma antes de entrar.
        if (Juice.on(Juice.Fx.SCREENS)) plate.playAscend(join);
        else join.run();
    }

    /** Excluir pede confirmação: o segundo clique no mesmo personagem envia o pedido. */
    private void delete() {
        if (entering || selected == null) return;
        String name = selected.info.name;
        // The first click stores the name and asks for confirmation; a second click on the same
        // name sends the request.
        if (!name.equals(pendingDelete)) {
            pendingDelete = name;
            showMessage(messageLabel, T.f("select.delete_confirm", name), C_GOLD);
            return;
        }
        // Cleared before sending, so a further click starts a new confirmation.
        pendingDelete = null;
        showMessage(messageLabel, T.t("select.deleting"), C_LINK);
        NetworkHelper.CharacterDeleteRequestPacket p = new NetworkHelper.CharacterDeleteRequestPacket();
        p.characterName = name;
        p.token = game.authToken;
        sendPacket(p, messageLabel);
    }

    private void onDeleteResponse(NetworkHelper.CharacterDeleteResponsePacket r) {
        if (stage == null) return;
        // On success, the list is requested again and rebuilt. A message from the server is
        // preferred over the local text.
        if (r.success) {
            showMessage(messageLabel, r.message != null ? r.message : T.t("select.deleted"), C_SUCCESS);
            requestList();
        } else {
            showError(messageLabel, r.message != null ? r.message : T.t("select.delete_failed"));
        }
    }

    /** Voltar é sair da conta: a sessão (e o "Lembrar-me") é esquecida. */
    private void goBack() {
        // Blocked once a join has started.
        if (entering) return;
        game.clearCredentials();
        go(new LoginScreen(game));
    }

    // =====================================================================
    // Linha da lista.

    private class CharRow extends Group {
        final NetworkHelper.CharacterInfo info;
        private final Image bg;
        private boolean hover;

        CharRow(NetworkHelper.CharacterInfo info) {
            this.info = info;
            setSize(ROW_W, ROW_H);
            // The row is touchable while its children are not (see the loop below), so clicks and
            // hover land on the row itself.
            setTouchable(Touchable.enabled);
            // A white image whose colour refresh swaps for the selected, hover or clear tint.
            bg = new Image(solid(Color.WHITE));
            bg.setBounds(0, 0, ROW_W, ROW_H);
            addActor(bg);
            Image sep = new Image(solid(C_SEPARATOR));
            // A 1 px separator along the bottom edge, inset 6 px on each side.
            sep.setBounds(6, 0, ROW_W - 12, 1);
            addActor(sep);

            Label name = new Label(info.name, new Label.LabelStyle(fName, Color.valueOf("e8e8e8")));
            name.pack();
            name.setPosition(10, ROW_H - 8 - name.getHeight());
            addActor(name);
            Label sub = new Label(vocationName(info) + "  \u00b7  " + T.f("common.level", info.level),
                    new Label.LabelStyle(fSmall, C_SMALL));
            sub.pack();
            sub.setPosition(10, 6);
            addActor(sub);
            Label world = new Label(worldName(info).toUpperCase(), new Label.LabelStyle(fSmall, C_GOLD));
            world.pack();
            // Right-aligned 10 px from the edge and centred vertically: a 60-wide label sits at x
            // 258 - 10 - 60 = 188.
            world.setPosition(ROW_W - 10 - world.getWidth(), ROW_H / 2f - world.getHeight() / 2f);
            addActor(world);
            for (Actor a : getChildren()) a.setTouchable(Touchable.disabled);

            addListener(new ClickListener() {
                @Override public void clicked(InputEvent ev, float x, float y) {
                    // The row is selected first, so a double click enters with this row's
                    // character.
                    select(CharRow.this);
                    // Clique duplo entra no mundo.
                    if (getTapCount() >= 2) enterWorld();
                }
                @Override public void enter(InputEvent ev, float x, float y, int pointer, Actor fromActor) {
                    super.enter(ev, x, y, pointer, fromActor);
                    // In scene2d, pointer -1 marks mouse movement without a press, so touch enters
                    // and exits do not change hover.
                    if (pointer == -1) { hover = true; refresh(); }
                }
                @Override public void exit(InputEvent ev, float x, float y, int pointer, Actor toActor) {
                    super.exit(ev, x, y, pointer, toActor);
                    if (pointer == -1) { hover = false; refresh(); }
                }
            });
            // Sets the initial colour before the row is first drawn.
            refresh();
        }

        void refresh() {
            // Selection takes precedence over hover; otherwise the background is fully
            // transparent.
            bg.setColor(selected == this ? C_ROW_SELECTED : hover ? C_ROW_HOVER : Color.CLEAR);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The null check covers a dispose that comes before buildPreview has created the plate.
        if (plate != null) plate.dispose();
        plate = null;
    }
}
