package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.renrarel.client.debug.DebugOverlay;
import com.renrarel.client.effects.Juice;
import com.renrarel.client.i18n.T;
import com.renrarel.client.ui.UISkin;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.NetworkHelper.ChatMessagePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game chat: the full modal (tabs, log, input, send button) and the
 * bottom-left mini chat (tab label, one-line input or newest-line preview,
 * fading recent lines). The {@link #isOpen modal open} flag lives on
 * MainGameScreen; chat keeps its own history, tab and input state.
 */
public class ChatModal {

    final MainGameScreen s;
    public ChatModal(MainGameScreen screen) { this.s = screen; }

    // --- Extracted state (owned by chat) ---
    public int activeChatTab = 0; // 0=Local, 1=Server, 2=Guild, 3=Party, 4=Private, 5=System
    /**
     * Kept at no more than 100 characters by keyTyped and paste.
     */
    public final StringBuilder chatInput = new StringBuilder();
    public boolean chatTyping; // mobile only: tap opens the input
    /**
     * Counted in wrapped lines, not messages.
     */
    public int chatScroll = 0; // lines scrolled up in the log (0 = newest)
    /** Unread message counts per chat tab, shown on the tabs. */
    public final int[] chatUnread = new int[6];
    public boolean isOpen() { return s.isChatOpen; }
    public void setOpen(boolean b) { s.isChatOpen = b; }

    // Mini chat (bottom-left): tab label, one-line input or a preview of the
    // newest message, per-line fade, unread badge.
    public boolean miniTyping; // typing into the mini chat
    public float miniChatW, miniChatH; // size of the drawn mini chat

    /** Entry point used by the CHAT action: PC opens the keyboard input right on
     *  the mini chat; phones open the modal. */
    public void open() { if (chatPc()) startMiniTyping(); else openModal(); }

    public void openModal() {
        miniTyping = false;
        s.isChatOpen = true;
        chatInput.setLength(0);
        chatUnread[activeChatTab] = 0;
        chatScroll = 0;
        // System tab is read-only: don't start text input when it opens.
        if (activeChatTab == CHAT_SYSTEM) chatTyping = false;
    }

    public void close() { s.isChatOpen = false; chatTyping = false; miniTyping = false; }

    /**
     * Mini typing counts only while the full modal is closed.
     */
    public boolean isMiniTyping() { return !s.isChatOpen && miniTyping; }

    public void startMiniTyping() {
        // On the mobile UI, or without a shown mini chat, typing happens in the
        // full modal; otherwise the bottom-left strip takes the input.
        if (s.game.mobileUi || !s.miniChatShown()) { openModal(); return; }
        s.isChatOpen = false;
        miniTyping = true;
        chatInput.setLength(0);
        chatUnread[activeChatTab] = 0;
    }

    public void stopMiniTyping() { miniTyping = false; chatInput.setLength(0); }

    public void cycleChatTab() {
        for (int i = 1; i <= 5; i++) {
            // The modulo is 5, so candidates stay in 0..4 and TAB never selects System (5). From
            // System the walk goes 1, 2, 3, 4, 0. If no channel is enabled the tab stays
            // unchanged.
            int candidate = (activeChatTab + i) % 5;
            if (chatChannelShown(candidate)) { activeChatTab = candidate; chatUnread[activeChatTab] = 0; return; }
        }
    }

    public boolean isTyping() { return (s.isChatOpen && chatTyping) || isMiniTyping(); }
    public int totalUnread() { int n = 0; for (int u : chatUnread) n += u; return n; }

    public void openPrivateChat(String targetName) {
        privateChatTarget = targetName;
        activeChatTab = 4; // private tab
        s.isChatOpen = true;
        s.isConfigOpen = false;
    }

    // --- Added state ---
    public String privateChatTarget; // for private chat tab
    /** Arrival time per message (drives the mini chat fade); weak keys so the
     *  timestamps die with the packets. */
    public final java.util.Map<ChatMessagePacket, Long> chatArrivedAt = new java.util.WeakHashMap<>();

    // --- Extracted helpers (from render) ---
    public static final int CHAT_SYSTEM = 5;
    public static final float KB_TOP = 440f;
    /**
     * Same as the mobile width returned by mcSendW().
     */
    public static final float MC_SEND_W = 170f;
    /**
     * Same as the mobile gap returned by mcTabGap().
     */
    public static final float MC_TAB_GAP = 12f;
    /**
     * Array index equals the tab id used in activeChatTab, chatUnread and the channel numbers.
     */
    public static final String[] CHAT_TABS = {"game3.chat_tab.local", "game3.chat_tab.server", "game3.chat_tab.guild", "game3.chat_tab.party", "game3.chat_tab.private", "game3.chat_tab.system"};
    public static final com.badlogic.gdx.graphics.Color[] CHAT_COLORS = {
        com.badlogic.gdx.graphics.Color.valueOf("e8ecf2ff"), // local
        com.badlogic.gdx.graphics.Color.valueOf("5fe07aff"), // server
        com.badlogic.gdx.graphics.Color.valueOf("ffa94dff"), // guild
        com.badlogic.gdx.graphics.Color.valueOf("6fb7ffff"), // party
        com.badlogic.gdx.graphics.Color.valueOf("ff8fd8ff"), // private
        com.badlogic.gdx.graphics.Color.valueOf("f2c94cff"), // system
    };
    public static final com.badlogic.gdx.graphics.Color CHAT_MUTED = com.badlogic.gdx.graphics.Color.valueOf("8a93a6ff");
    /**
     * A mini chat line is visible for 10s in total: 8s solid, then 2s fading.
     */
    public static final long MINI_CHAT_SHOW_MS = 8000, MINI_CHAT_FADE_MS = 2000;
    // Live chat history per channel.
    public final java.util.List<ChatMessagePacket> chatHistoryLocal = new java.util.ArrayList<ChatMessagePacket>();
    public final java.util.List<ChatMessagePacket> chatHistoryServer = new java.util.ArrayList<ChatMessagePacket>();
    public final java.util.List<ChatMessagePacket> chatHistoryGuild = new java.util.ArrayList<ChatMessagePacket>();
    public final java.util.List<ChatMessagePacket> chatHistoryParty = new java.util.ArrayList<ChatMessagePacket>();
    public final java.util.List<ChatMessagePacket> chatHistoryPrivate = new java.util.ArrayList<ChatMessagePacket>();
    public final java.util.List<ChatMessagePacket> chatHistorySystem = new java.util.ArrayList<ChatMessagePacket>();
    // UI gold at 60% alpha.
    public static final com.badlogic.gdx.graphics.Color CON_BORDER = new com.badlogic.gdx.graphics.Color(MainGameScreen.UI_GOLD.r, MainGameScreen.UI_GOLD.g, MainGameScreen.UI_GOLD.b, 0.6f);
    public static final com.badlogic.gdx.graphics.Color MC_BORDER = new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, 0.16f);

    private final com.badlogic.gdx.graphics.g2d.GlyphLayout layout = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
    private static final class MiniLine { String time, sender, msg; float timeW, senderW, msgW; }
    /** Cache key for the per-tab newest message: skip re-measuring the
     *  whole line every frame while it stays the most recent one. */
    private NetworkHelper.ChatMessagePacket previewMsg;
    /**
     * -1 never equals a real width, so the first preview is always measured.
     */
    private float previewW = -1, previewSenderW;
    private String previewSender = "", previewText = "";
    /** Per-message cache of the line pieces and their widths, so the fading
     *  lines are not re-measured every frame. Weak keys drop a packet's entry
     *  once the packet is gone. */
    private final java.util.Map<NetworkHelper.ChatMessagePacket, MiniLine> miniLines = new java.util.WeakHashMap<>();
    public static final float MINI_CHAT_X = 108, MINI_CHAT_Y = 14;
    private float miniLeftX;
    /**
     * -1 never matches a real frame id, so the first call computes the value.
     */
    private long miniLeftFrame = -1;
    public final com.badlogic.gdx.graphics.Color conFieldBorder = new com.badlogic.gdx.graphics.Color();
    // Touch-drag scrolling of the full chat log.
    private boolean mcDragging; // finger dragging the log's scroll
    private float mcDragStartY;
    private int mcDragScroll;

    public void systemMessage(String text) {
        NetworkHelper.ChatMessagePacket note = new NetworkHelper.ChatMessagePacket();
        note.sender = "System";
        note.message = text;
        note.channel = 0;
        // No arrival time is recorded here, so this line never shows in the mini chat's fading
        // rows.
        addSystemLine(note);
    }

    /** A system notice: channel 0 with sender "System". Such lines go to the
     *  System channel instead of Local. */
    public static boolean isSystemLine(NetworkHelper.ChatMessagePacket p) {
        // Null-safe; a system line is recognized only by channel 0 together with the exact sender
        // "System".
        return p != null && p.channel == 0 && "System".equals(p.sender);
    }

    /** Appends a line to the read-only System history (capped at 50) and counts
     *  it as unread unless the System tab is being viewed. */
    public void addSystemLine(NetworkHelper.ChatMessagePacket note) {
        chatHistorySystem.add(note);
        // Removing index 0 keeps the newest 50 lines.
        if (chatHistorySystem.size() > 50) chatHistorySystem.remove(0); // cap
        // No unread count while the System tab is both active and open.
        if (CHAT_SYSTEM == activeChatTab && s.isChatOpen) return;
        chatUnread[CHAT_SYSTEM]++;
    }

    /** Whether a channel is enabled in the options; System is always shown. */
    public boolean chatChannelShown(int chan) {
        return switch (chan) {
            case 1 -> s.configServerChat;
            case 2 -> s.configGuildChat;
            case 3 -> s.configPartyChat;
            case 4 -> s.configPrivateChats;
            case 5 -> true;
            // Channel 0 and any out-of-range value follow the local chat option.
            default -> s.configLocalChat;
        };
    }

    public List<ChatMessagePacket> chatHistoryFor(int tab) {
        switch (tab) {
            case 1: return chatHistoryServer;
            case 2: return chatHistoryGuild;
            case 3: return chatHistoryParty;
            case 4: return chatHistoryPrivate;
            case 5: return chatHistorySystem;
            default: return chatHistoryLocal;
        }
    }

    /** Tab/line color; out-of-range falls back to the local tab's. */
    public com.badlogic.gdx.graphics.Color chatColor(int tab) {
        // Out-of-range values, including a network channel, fall back to the local color instead
        // of throwing.
        return CHAT_COLORS[tab < 0 || tab >= CHAT_COLORS.length ? 0 : tab];
    }

    /** Filled upright rect with flat color. */
    public void chatFill(com.badlogic.gdx.graphics.g2d.Batch b, float x, float y, float w, float h, float r, float g, float bl, float a) {
        // Resets the batch tint to white so later draws are not tinted by this fill.
        b.setColor(r, g, bl, a); b.draw(s.whitePixel, x, y, w, h); b.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }

    /** 1px outline. */
    public void chatStroke(com.badlogic.gdx.graphics.g2d.Batch b, float x, float y, float w, float h, float r, float g, float bl, float a) {
        chatFill(b, x, y, w, 1, r, g, bl, a); chatFill(b, x, y + h - 1, w, 1, r, g, bl, a);
        chatFill(b, x, y, 1, h, r, g, bl, a); chatFill(b, x + w - 1, y, 1, h, r, g, bl, a);
    }

    /** True on the desktop UI (smaller sizes, keyboard input). */
    public boolean chatPc() { return !s.game.mobileUi; }
    public boolean chatEditing() { return chatPc() || chatTyping; }

    /** Word wrap a chat message at the log width. */
    public List<String> wrapChat(String text, float maxWidth, float size) {
        List<String> out = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces. A word wider than maxWidth still gets its own line uncut. Text
        // with no words yields an empty list.
        for (String word : text.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            if (s.uiTextW(test, size) <= maxWidth || line.length() == 0) { line.setLength(0); line.append(test); }
            else { out.add(line.toString()); line.setLength(0); line.append(word); }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Console frame edges on the 1280x720 HUD, including the extra width. */
    public float mcLeft() { return -s.hudExtraX() + 24f; }
    public float mcRight() { return 1280f + s.hudExtraX() - 24f; }

    /** Left edge for the mini chat: right of any HUD widget on the left half
     *  that overlaps the area below {@code top}. */
    public float getHudLeftAvoidance(float top) {
        float screenLeftEdge = -s.hudExtraX();
        // With HUD extra width the left edge is negative, so this usually resolves to 16.
        float avoid = Math.max(16f, screenLeftEdge + 16f); // default just inside the edge
        if (s.hudLayout == null) return Math.max(avoid, 120f);
        // Rects are read as {x, y, w, h}. Ids E_BARS and E_MENU are ignored, and E_JOYSTICK counts only while the
        // joystick is on.
        for (int id = 0; id < 22; id++) {
            if (id == HudLayout.E_BARS || id == HudLayout.E_MENU) continue;
            if (id == HudLayout.E_JOYSTICK && !s.hudLayout.joystickOn()) continue;
            float[] r = s.hudLayout.rect(id);
            // Widgets on the left half that overlap vertically push the chat right.
            if (r[0] < 500 && r[1] < top && r[1] + r[3] > 0) avoid = Math.max(avoid, r[0] + r[2] + 24f);
        }
        return avoid;
    }

    /** Right limit: left of any HUD widget on the right half that overlaps the
     *  area below {@code top}, never left of the screen center. */
    public float getHudRightAvoidance(float top) {
        float hudRight = 1280f + s.hudExtraX() - 16f;
        if (s.hudLayout == null) return hudRight; // no layout: screen edge
        float avoid = hudRight;
        for (int id = 0; id < 22; id++) {
            if (id == HudLayout.E_BARS || id == HudLayout.E_MENU) continue;
            if (id == HudLayout.E_JOYSTICK && !s.hudLayout.joystickOn()) continue;
            float[] r = s.hudLayout.rect(id);
            if (r[0] > 500 && r[1] < top && r[1] + r[3] > 0) avoid = Math.min(avoid, r[0] - 12f);
        }
        // Never left of 640, half the 1280-wide HUD, even if a right widget reaches further.
        return Math.max(640f, avoid);
    }

    /** Left anchor of the mini chat, computed once per frame. */
    public float miniChatLeft() {
        long frame = com.badlogic.gdx.Gdx.graphics.getFrameId();
        // Cached per frame id, because the HUD layout scan runs over 22 widget rects.
        if (frame != miniLeftFrame) { miniLeftFrame = frame; miniLeftX = getHudLeftAvoidance(180f); }
        return miniLeftX;
    }

    /** Computes the console rect:
     *  {x, botY, w, h, tabsY, tabsH, logY, logH, inputY, inputH, closeW,
     *  tabFontSize, innerPad} in y-up HUD space. */
    public float[] mcGeom() {
        float x = mcLeft(), w = mcRight() - mcLeft();
        if (chatPc()) {
            // PC layout is fixed: the tabs are at y 640, the log runs from 92 to 632, and the
            // input is at 36.
            return new float[]{x, 20f, w, 680f, 640f, 44f, 92f, 540f, 36f, 48f, 44f, 15f, 16f};
        }
        // Keyboard up: the console sits above the keyboard; otherwise it spans
        // y 20 to 700.
        boolean kb = chatTyping;
        float top = kb ? 720f - 8f : 700f;
        // 448 - 8 = 440 matches KB_TOP, so the console bottom sits on the keyboard top.
        float botY = kb ? 448f - 8f : 20f;
        float innerPad = 20f;
        float tabH = kb ? 64f : 76f;
        float inputH = kb ? 76f : 84f;
        // Example without keyboard: tabsY = 700 - 20 - 76 = 604, inputY = 40, logY = 40 + 84 + 10
        // = 134, logH = 604 - 10 - 134 = 460. With the keyboard the log shrinks to 72.
        float tabsY = top - 20f - tabH, inputY = botY + 20f;
        float logY = inputY + inputH + 10f, logH = tabsY - 10f - logY;
        return new float[]{x, botY, w, top - botY, tabsY, tabH, logY, logH, inputY, inputH,
            kb ? 120f : 80f, kb ? 24f : 28f, innerPad};
    }

    public float mcTabGap() { return chatPc() ? 8f : 12f; }
    public float mcTabEachW(float[] g) {
        // Reserve a fixed width for the close button so tabs never overlap it.
        float inner = g[0] + g[2] - g[12] - g[10] - 16f;
        float innerLeft = g[0] + g[12];
        float w = (inner - innerLeft - mcTabGap() * (CHAT_TABS.length - 1)) / CHAT_TABS.length;
        // Example on PC at zero extra width: (1180 - 40 - 8 * 5) / 6 = 183.3, clamped to 150.
        return Math.max(40f, Math.min(chatPc() ? 150f : 200f, w));
    }
    public float mcTabX(int i, float[] g) { return g[0] + g[12] + i * (mcTabEachW(g) + mcTabGap()); }
    /**
     * These overloads ignore their extra arguments and recompute the geometry.
     */
    public float mcTabX(int i, float a, float b, float c) { return mcTabX(i, mcGeom()); }
    public float mcTabX(int i, float a) { return mcTabX(i, mcGeom()); }
    public float mcTabW(int i, float a) { return mcTabEachW(mcGeom()); }
    public float mcTabPx(float[] g) { return g[11]; }
    public float mcSendW() { return chatPc() ? 110f : 170f; }

    /** Expand/compress icon: expand = two L-shaped corners pointing OUT of the
     *  center; compress = the same corners mirrored inward. */
    public void drawExpandIcon(com.badlogic.gdx.graphics.g2d.Batch b, float cx, float cy, float size, boolean compress) {
        float half = size / 2f;
        float len = size * 0.38f;
        com.badlogic.gdx.graphics.Color c = MainGameScreen.UI_GOLD;
        if (!compress) {
            // NE corner offset +x/+y.
            float ox = cx + half, oy = cy + half;
            chatFill(b, ox - len, oy - 2, len, 2, c.r, c.g, c.b, 1f);
            chatFill(b, ox - 2, oy - len, 2, len, c.r, c.g, c.b, 1f);
            // SW corner offset -x/-y.
            ox = cx - half; oy = cy - half;
            chatFill(b, ox, oy, len, 2, c.r, c.g, c.b, 1f);
            chatFill(b, ox, oy, 2, len, c.r, c.g, c.b, 1f);
        } else {
            // Mirrored x and y: the corners point toward the center.
            float ox = cx + 1, oy = cy + 1;
            chatFill(b, ox, oy, len, 2, c.r, c.g, c.b, 1f);
            chatFill(b, ox, oy, 2, len, c.r, c.g, c.b, 1f);
            ox = cx - 1; oy = cy - 1;
            chatFill(b, ox - len, oy, len, 2, c.r, c.g, c.b, 1f);
            chatFill(b, ox, oy - len, 2, len, c.r, c.g, c.b, 1f);
        }
    }

    public void sendChatMessage() {
        // System tab is read-only: never send or change channel.
        if (CHAT_SYSTEM == activeChatTab) { chatInput.setLength(0); if (miniTyping) stopMiniTyping(); return; }

        String msg = chatInput.toString().trim();

        // Client-side slash commands.
        if (msg.equalsIgnoreCase("/debug") || msg.equalsIgnoreCase("/fps")) {
            chatInput.setLength(0);
            s.isChatOpen = false;
            if (miniTyping) stopMiniTyping();
            DebugOverlay.get().toggle();
            return;
        }

        // Staff-only /dashboard opens the dashboard panel.
        if (s.isStaffClient() && msg.equalsIgnoreCase("/dashboard")) {
            chatInput.setLength(0);
            s.isChatOpen = false;
            if (miniTyping) stopMiniTyping();
            s.dashboard.open();
            return;
        }

        // Channel prefixes switch the tab and are stripped from the input.
        if (msg.startsWith("/s ") || msg.startsWith("/servidor ")) {
            // The delete counts equal the prefix lengths including the trailing space: "/s " is 3,
            // "/servidor " is 10.
            activeChatTab = 1; chatInput.delete(0, Math.min(msg.startsWith("/s ") ? 3 : 10, chatInput.length()));
        } else if (msg.startsWith("/g ") || msg.startsWith("/guilda ") || msg.startsWith("/guild ")) {
            // "/guilda " is 8 characters and "/guild " is 7; both are tested in that order.
            activeChatTab = 2; chatInput.delete(0, Math.min(msg.startsWith("/g ") ? 3 : (msg.startsWith("/guilda ") ? 8 : 7), chatInput.length()));
        } else if (msg.startsWith("/p ") || msg.startsWith("/party ") || msg.startsWith("/grupo ")) {
            // "/party " and "/grupo " are both 7 characters, so they share one count.
            activeChatTab = 3; chatInput.delete(0, Math.min(msg.startsWith("/p ") ? 3 : 7, chatInput.length()));
        } else if (msg.startsWith("/l ") || msg.startsWith("/local ")) {
            activeChatTab = 0; chatInput.delete(0, Math.min(msg.startsWith("/l ") ? 3 : 7, chatInput.length()));
        } else if (msg.startsWith("/w ") || msg.startsWith("/tell ") || msg.startsWith("/msg ")) {
            activeChatTab = 4;
            // "/w name text": the first space ends the command and the second ends the name. With
            // no second space, only the tab switches and the input is left as typed.
            int spaceIdx = msg.indexOf(' ');
            int nameEnd = msg.indexOf(' ', spaceIdx + 1);
            if (nameEnd > 0) {
                privateChatTarget = msg.substring(spaceIdx + 1, nameEnd);
                chatInput.delete(0, Math.min(nameEnd + 1, chatInput.length()));
            }
        }

        if (chatInput.length() > 0 && CHAT_SYSTEM == activeChatTab) {
            s.showStatus(T.t("game3.chat_system_readonly"), Color.LIGHT_GRAY);
            if (miniTyping) stopMiniTyping();
            return;
        }
        if (chatInput.length() > 0) {
            ChatMessagePacket packet = new ChatMessagePacket();
            packet.message = chatInput.toString();
            packet.channel = activeChatTab;

            if (activeChatTab == 4) {
                String pm = packet.message.trim();
                // "@name text" sets the target; requiring the space past index 1 ensures the name
                // has at least one character.
                if (pm.startsWith("@") && pm.indexOf(' ') > 1) {
                    privateChatTarget = pm.substring(1, pm.indexOf(' '));
                    pm = pm.substring(pm.indexOf(' ') + 1).trim();
                }
                // Without a target or text, it returns before clearing the input or leaving mini
                // typing, so the text stays for correction.
                if (privateChatTarget == null || pm.isEmpty()) {
                    s.showStatus(T.t("game3.chat_private_hint"), Color.PINK);
                    return;
                }
                packet.message = pm;
                packet.target = privateChatTarget;
            }

            s.game.client.sendTCP(packet);
            // The input is cleared only after a packet is sent; a message that was rejected above
            // keeps its text.
            chatInput.setLength(0);
        }
        if (miniTyping) stopMiniTyping();
    }

    /** Full chat window. */
    public void renderChatModal() {
        if (!s.winBegin(7, s.isChatOpen)) return;
        renderChatModalMobile();
        s.winEnd();
    }

    /** Full chat console: fixed rect in HUD space; smaller font/hit sizes on PC. */
    public void renderChatModalMobile() {
        float[] g = mcGeom();
        float x = g[0], botY = g[1], w = g[2], h = g[3];
        float tabPx = mcTabPx(g), innerPad = g[12];
        boolean pc = chatPc();

        com.badlogic.gdx.graphics.Color cap = MainGameScreen.UI_GOLD;
        // Full-screen scrim: near-black with translucency so the world still
        // reads behind the console.
        s.uiFill(-s.hudExtraX(), 0, 1280 + s.hudExtraX() * 2, 720, 0.02f, 0.03f, 0.05f, 0.72f);

        // Console panel: near-black fill + panel frame.
        s.uiFill(x, botY, w, h, 0.04f, 0.05f, 0.07f, 0.94f);
        s.uiPanel(x, botY, w, h);

        // Close (X in red): keyboard up = Done (hide keyboard, keep chatting).
        float closeW = g[10], closeX = x + w - innerPad - closeW;
        s.uiFill(closeX, g[4], closeW, g[5], 0.85f, 0.22f, 0.22f, 0.16f);
        s.drawOutlineBox(closeX, g[4], closeW, g[5], 1.5f, MainGameScreen.UI_RED);
        // While typing, the button reads "Done" at 26px.
        float closePx = chatTyping ? 26f : (pc ? 17f : 34f);
        s.uiTextC(chatTyping ? T.t("game3.chat_done") : "X", closeX + closeW / 2f, g[4] + g[5] / 2f, closePx, closeW - 8f, com.badlogic.gdx.graphics.Color.WHITE, 1f);

        // --- tabs: selected gets a gold fill, outline and underline ---
        float tw = mcTabEachW(g);
        for (int i = 0; i < CHAT_TABS.length; i++) {
            float tx = mcTabX(i, g);
            boolean sel = i == activeChatTab;
            if (sel) {
                s.uiFill(tx, g[4], tw, g[5], cap.r, cap.g, cap.b, 0.18f);
                s.drawOutlineBox(tx, g[4], tw, g[5], 2f, cap);
                s.uiFill(tx + 6, g[4] + 2, tw - 12, 2f, cap.r, cap.g, cap.b, 1f);
            } else {
                s.uiFill(tx, g[4], tw, g[5], 1f, 1f, 1f, 0.04f);
                s.drawOutlineBox(tx, g[4], tw, g[5], 1.5f, MC_BORDER);
            }
            s.uiTextC(T.t(CHAT_TABS[i]), tx + tw / 2f, g[4] + g[5] / 2f, tabPx, tw - 4f, sel ? cap : chatColor(i), 1f);
            // Unread badge on tabs the player is not reading: red with the
            // count (capped at 99+).
            if (!sel && chatUnread[i] > 0) {
                // Badge counts above 99 show "99+".
                String badge = chatUnread[i] > 99 ? "99+" : String.valueOf(chatUnread[i]);
                float bf = pc ? 11f : 22f;
                float bw = Math.max(pc ? 24f : 40f, s.uiTextW(badge, bf) + 10f);
                s.uiFill(tx + tw - bw + 6f, g[4] + g[5] - (pc ? 20f : 36f) * 0.7f, bw, pc ? 20f : 36f, 0.85f, 0.2f, 0.2f, 1f);
                s.uiTextC(badge, tx + tw - bw / 2f + 6f, g[4] + g[5] - (pc ? 20f : 36f) * 0.2f, bf, bw - 4f, com.badlogic.gdx.graphics.Color.WHITE, 1f);
            }
        }

        // --- log panel ---
        float logX = x + innerPad, logW = w - innerPad * 2;
        float logY = g[6], logH = g[7];
        s.uiFill(logX, logY, logW, logH, 0.02f, 0.03f, 0.04f, 0.6f);
        s.drawOutlineBox(logX, logY, logW, logH, 1f, new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, 0.08f));
        float fontH = pc ? 15f : (chatTyping ? 30f : 32f);
        float lineH = fontH * (pc ? 1.45f : 1.3f);
        float pad = pc ? 14f : 16f;
        float logTextW = logW - pad * 2 - (pc ? 0 : 16);

        // Wrapped lines of the active tab, newest first (at most 200).
        List<ChatMessagePacket> hist = chatHistoryFor(activeChatTab);
        List<String[]> lines = new ArrayList<String[]>();
        // The 200-line cap is checked per message, so the last message added may push the list a
        // few lines past 200.
        for (int i = hist.size() - 1; i >= 0 && lines.size() < 200; i--) {
            ChatMessagePacket hm = hist.get(i);
            String hp = "[" + (hm.time != null ? hm.time : "--:--") + "] " + (hm.sender != null ? hm.sender : "?") + ": ";
            List<String> wrapped = wrapChat(hp + (hm.message != null ? hm.message : ""), logTextW, fontH);
            // Lines are stored newest-first, and each message's wrapped pieces are stored
            // last-piece-first. Index 0 is therefore the bottom row. Only the first piece (wi ==
            // 0) is flagged "1", because only it holds the sender prefix.
            for (int wi = wrapped.size() - 1; wi >= 0; wi--) lines.add(new String[]{wrapped.get(wi), String.valueOf(hm.channel), wi == 0 ? "1" : "0"});
        }
        // Example on PC: (540 - 24) / (15 * 1.45) = 23 visible lines. At least one line is always
        // shown.
        int visible = Math.max(1, (int) ((logH - (pc ? 12 : 6) * 2) / lineH));
        int maxScroll = Math.max(0, lines.size() - visible);

        // Touch-drag scrolling of the log.
        if (com.badlogic.gdx.Gdx.input.isTouched()) {
            com.badlogic.gdx.math.Vector3 tv = s.hudViewport.unproject(new com.badlogic.gdx.math.Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0));
            if (com.badlogic.gdx.Gdx.input.justTouched()) { mcDragging = s.inRect(tv, logX, logY, logW, logH); mcDragStartY = tv.y; mcDragScroll = chatScroll; }
            else if (mcDragging) chatScroll = mcDragScroll + (int) ((tv.y - mcDragStartY) / lineH);
        } else mcDragging = false;
        // The only place the upper bound is applied. Wheel scrolling and dragging can overshoot
        // until the next render clamps to maxScroll.
        chatScroll = Math.max(0, Math.min(chatScroll, maxScroll));

        if (lines.isEmpty()) {
            // The empty-log placeholder names the active tab.
            s.uiTextC(T.f("game3.chat_empty", T.t(CHAT_TABS[activeChatTab])), logX + logW / 2f, logY + logH / 2f, fontH * 0.85f, logW - 20, CHAT_MUTED, 1f);
        }
        float off = pc ? 12 : 6;
        for (int i = 0; i < visible && chatScroll + i < lines.size(); i++) {
            String[] line = lines.get(chatScroll + i);
            // Row 0 is the newest line and sits at the bottom. Rows climb by lineH and are
            // centered on fontH inside each row.
            float ly = logY + off + (i + 1) * lineH - (lineH - fontH) / 2f;
            s.uiText(line[0], logX + pad, ly, fontH, logTextW, com.badlogic.gdx.graphics.Color.WHITE, 1f);
            if (line[2].equals("1")) { // sender name gets the channel color (name through ": ")
                int cut = line[0].indexOf(": ");
                // Redraws "[time] sender:" over the white text in the channel color. The channel
                // was stored as a string in line[1] and is parsed back here.
                if (cut > 0) s.uiText(line[0].substring(0, cut + 1), logX + pad, ly, fontH, logTextW, chatColor(Integer.parseInt(line[1])), 1f);
            }
        }
        if (chatScroll > 0)
            s.uiTextR(T.f("game3.chat_more", chatScroll), logX + logW - (pc ? 8 : 12), logY + (pc ? 16 : 30), pc ? 10 : 20, 200, cap, 1f);

        // --- input row + send button ---
        float sendW = mcSendW();
        float inputY = g[8], inputH = g[9];
        float sendX = x + w - innerPad - sendW;
        float inputX = logX, inputW = sendX - (pc ? 10 : 16) - inputX;
        // System shows the read-only banner and stops before the input is drawn.
        if (CHAT_SYSTEM == activeChatTab) {
            // Read-only banner: the whole input row is muted, send greyed.
            s.uiFill(inputX, inputY, inputW, inputH, 0.02f, 0.03f, 0.04f, 0.75f);
            s.drawOutlineBox(inputX, inputY, inputW, inputH, 1f, new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, 0.1f));
            float ro = pc ? 14f : 24f; // larger on mobile so the message is legible
            s.uiTextC(T.t("game3.chat_system_readonly"), inputX + inputW / 2f, inputY + inputH / 2f, ro, inputW - 20f, CHAT_MUTED, 1f);
            // Send stays present but visibly greyed.
            s.uiFill(sendX, inputY, sendW, inputH, 0.03f, 0.04f, 0.06f, 0.5f);
            s.drawOutlineBox(sendX, inputY, sendW, inputH, 1f, new com.badlogic.gdx.graphics.Color(1f, 1f, 1f, 0.08f));
            s.uiTextC(T.t("game3.chat_send"), sendX + sendW / 2f, inputY + inputH / 2f, pc ? 16f : 32f, sendW - 8, CHAT_MUTED, 0.45f);
            return;
        }
        s.uiFill(inputX, inputY, inputW, inputH, 0.025f, 0.035f, 0.05f, 0.95f);
        if (chatEditing()) s.drawOutlineBox(inputX, inputY, inputW, inputH, pc ? 2f : 3f, cap);
        else {
            // Reuses one Color to avoid allocating per frame; the border is the channel color at
            // half alpha.
            conFieldBorder.set(chatColor(activeChatTab)).a = 0.5f;
            s.drawOutlineBox(inputX, inputY, inputW, inputH, 1.5f, conFieldBorder);
        }
        float inputFont = pc ? 15f : 32f;
        float inputTextY = inputY + inputH / 2f + inputFont / 2f;
        // Measure the counter so the typed text can be fitted to the free space
        // and scrolled, keeping its end visible.
        float innerPadX = pc ? 14f : 20f;
        String counter = chatInput.length() + "/100";
        float counterF = pc ? 12f : 24f;
        float counterW = s.uiTextW(counter, counterF);
        String prompt = activeChatTab == 4
                ? (privateChatTarget == null ? T.t("game3.chat_at_name") : T.f("game1.chat_to", privateChatTarget) + ": ")
                : T.t(CHAT_TABS[activeChatTab]) + ": ";
        // The prompt takes at most half the input width.
        float pw = Math.min(s.uiTextW(prompt, inputFont), inputW / 2f);
        s.uiText(prompt, inputX + innerPadX, inputTextY, inputFont, inputW / 2f, chatColor(activeChatTab), 1f);
        s.uiText(counter, inputX + inputW - counterW - (pc ? 14f : 18f), inputY + inputH / 2f + counterF / 2f, counterF, 120, chatInput.length() >= 100 ? MainGameScreen.UI_RED : CHAT_MUTED, 1f);
        // Typed text: free width between the prompt and the counter, plus a
        // blinking caret. Trimmed from the start so the end stays visible.
        float textStartX = inputX + innerPadX + pw + (pc ? 4f : 8f);
        float textAreaW = inputX + inputW - counterW - (pc ? 28f : 36f) - textStartX;
        String typed = chatInput.toString();
        while (typed.length() > 1 && s.uiTextW(typed, inputFont) > textAreaW) typed = typed.substring(1);
        // 500ms on, 500ms off.
        boolean caretOn = chatEditing() && (System.currentTimeMillis() % 1000L) < 500L; // ~1Hz blink
        float caretW = pc ? 2f : 3f, caretInset = pc ? 12f : 18f;
        if (typed.isEmpty()) {
            s.uiText(T.t(chatEditing() ? "game3.chat_type" : "game3.chat_tap"), textStartX, inputTextY, inputFont, textAreaW, CHAT_MUTED, 1f);
            if (caretOn) s.uiFill(textStartX - caretW - 1f, inputY + caretInset, caretW, inputH - caretInset * 2f, 1f, 1f, 1f, 0.9f);
        } else {
            s.uiText(typed, textStartX, inputTextY, inputFont, textAreaW, com.badlogic.gdx.graphics.Color.WHITE, 1f);
            if (caretOn) s.uiFill(textStartX + Math.min(s.uiTextW(typed, inputFont), textAreaW) + caretW, inputY + caretInset, caretW, inputH - caretInset * 2f, 1f, 1f, 1f, 0.9f);
        }

        // Send is drawn enabled only while there is text.
        s.uiTabButton(sendX, inputY, sendW, inputH, T.t("game3.chat_send"), chatInput.length() > 0, pc ? 16f : 32f);
    }

    /** Mini chat (HUD space, y-up): tab label, input or newest-line preview,
     *  unread badge or expand icon, and the fading recent lines above. */
    public void renderMiniChat(com.badlogic.gdx.graphics.g2d.Batch b) {
        // Reset first so a hidden mini chat reports zero size.
        miniChatH = 0;
        miniChatW = 0;
        // Hidden while the full chat or another window is open.
        if (s.isChatOpen || s.isConfigOpen || s.isNpcWindowOpen || s.wheelPanel.isOpen() || s.socialUi.popupOpen() || s.socialUi.friendsOpen) return;
        // Hidden when the active channel is switched off.
        if (!chatChannelShown(activeChatTab)) return;
        // Only while miniChatShown() allows it.
        if (!s.miniChatShown()) return;
        long nowMs = System.currentTimeMillis();
        b.setProjectionMatrix(s.hudViewport.getCamera().combined);
        BitmapFont f = UISkin.getSkin().getFont("menu-font");
        // All mini chat measurements below depend on this 0.8 scale.
        f.getData().setScale(0.8f);
        List<ChatMessagePacket> hist = chatHistoryFor(activeChatTab); // active tab only
        float baseX = miniChatLeft(), baseY = MINI_CHAT_Y; // bottom-left

        boolean began = false;
        // Begins the batch only if the caller has not, and ends only what it began.
        if (!b.isDrawing()) { b.begin(); began = true; }

        // Width between 260 and 420, kept left of right-side HUD widgets.
        float lfW = Math.max(260f, Math.min(420f, getHudRightAvoidance(50f) - baseX));

        // While typing: solid dark fill + opaque gold ring as the edit-mode cue.
        if (isMiniTyping()) {
            chatFill(b, baseX, baseY, lfW, 26, 0.03f, 0.04f, 0.06f, 0.92f);
            chatStroke(b, baseX, baseY, lfW, 26, MainGameScreen.UI_GOLD.r, MainGameScreen.UI_GOLD.g, MainGameScreen.UI_GOLD.b, 0.95f);
        } else {
            // Translucent cell with a faint ring.
            chatFill(b, baseX, baseY, lfW, 26, 0.04f, 0.06f, 0.09f, 0.58f);
            chatStroke(b, baseX, baseY, lfW, 26, MainGameScreen.UI_GOLD.r, MainGameScreen.UI_GOLD.g, MainGameScreen.UI_GOLD.b, 0.28f);
        }
        // Channel-colored left strip mirrors the modal's tab colors.
        com.badlogic.gdx.graphics.Color tileCol = chatColor(activeChatTab);
        chatFill(b, baseX, baseY, 3, 26, tileCol.r, tileCol.g, tileCol.b, 0.85f);
        // Tab label "[...]" centered vertically in the 26px strip, in the
        // channel color.
        float iy = baseY + (26 + f.getCapHeight()) / 2f;
        String tabLabel = "[" + T.t(CHAT_TABS[activeChatTab]) + "]";
        f.setColor(tileCol.r, tileCol.g, tileCol.b, 0.95f);
        float ix = baseX + 8;
        f.draw(b, tabLabel, ix, iy);
        layout.setText(f, tabLabel);
        float previewX = baseX + 12 + layout.width;
        // Room left for the input or preview after the label and the right-side
        // counter/badge.
        float keyboardReserve = isMiniTyping() ? 60f : 34f;
        float inputMaxW = lfW - (previewX - baseX) - keyboardReserve;
        if (isMiniTyping()) {
            String typing = chatInput.toString();
            if (typing.isEmpty()) {
                f.setColor(CHAT_MUTED.r, CHAT_MUTED.g, CHAT_MUTED.b, 0.65f);
                f.draw(b, T.t("game3.chat_type"), previewX, iy);
                // Zero width keeps the caret at the start of the empty input.
                layout.setText(f, "");
            } else {
                f.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                // Once it outgrows the strip, trim from the start so the end
                // being typed stays visible.
                layout.setText(f, typing);
                if (layout.width <= inputMaxW) {
                    f.draw(b, typing, previewX, iy);
                } else {
                    String t = typing;
                    while (t.length() > 1) { t = t.substring(1); layout.setText(f, t); if (layout.width <= inputMaxW) break; }
                    f.draw(b, t, previewX, iy);
                }
            }
            // Caret blinks 450ms on, 450ms off.
            if ((System.currentTimeMillis() / 450) % 2 == 0) {
                // After trimming, layout holds the width of the visible tail.
                float caretX = previewX + (typing.isEmpty() ? 0 : Math.min(layout.width, inputMaxW)) + 2;
                chatFill(b, caretX, baseY + 5, 2, 16, 1, 1, 1, 0.9f);
            }
            String cnt = chatInput.length() + "/100";
            f.setColor(chatInput.length() >= 100 ? MainGameScreen.UI_RED : CHAT_MUTED);
            layout.setText(f, cnt);
            f.draw(b, cnt, baseX + lfW - layout.width - 6, iy);
        } else {
            // Newest line: sender in its channel color, message cut with an
            // ellipsis when it does not fit.
            if (!hist.isEmpty()) {
                ChatMessagePacket lp = hist.get(hist.size() - 1);
                // The cache is keyed on packet identity plus the available width. A new newest
                // message, a tab switch or a resize re-measures the line; otherwise the cut text
                // from the last frame is reused.
                if (lp != previewMsg || inputMaxW != previewW) {
                    previewMsg = lp; previewW = inputMaxW;
                    previewSender = (lp.sender != null ? lp.sender : "?") + ": ";
                    String msg = lp.message != null ? lp.message : "";
                    layout.setText(f, previewSender); previewSenderW = layout.width;
                    float budget = inputMaxW - previewSenderW;
                    layout.setText(f, msg);
                    // A one-character message is kept whole even if it overflows.
                    if (layout.width <= budget || msg.length() <= 1) {
                        previewText = msg;
                    } else {
                        // Binary search for the longest prefix that fits.
                        int lo = 1, hi = msg.length();
                        // Upper-middle split ((lo + hi + 1) >>> 1) so lo = m always advances; a
                        // lower-middle split would loop forever once hi = lo + 1. lo starts at 1,
                        // so at least one character is kept before the "..." even when nothing
                        // fits.
                        while (lo < hi) { int m = (lo + hi + 1) >>> 1; layout.setText(f, msg, 0, m, com.badlogic.gdx.graphics.Color.WHITE, 0, com.badlogic.gdx.utils.Align.left, false, null); if (layout.width <= budget) lo = m; else hi = m - 1; }
                        previewText = msg.substring(0, lo) + "...";
                    }
                }
                // Colored by the packet's own channel, not the tab.
                com.badlogic.gdx.graphics.Color tc = chatColor(lp.channel);
                f.setColor(tc.r, tc.g, tc.b, 0.9f); f.draw(b, previewSender, previewX, iy);
                f.setColor(1, 1, 1, 0.85f); f.draw(b, previewText, previewX + previewSenderW, iy);
            } else {
                // Empty history: a type prompt on PC, a tap prompt on mobile.
                f.setColor(CHAT_MUTED.r, CHAT_MUTED.g, CHAT_MUTED.b, 0.75f);
                f.draw(b, T.t(!chatPc() ? "game1.tap_open_chat" : "game3.chat_type"), previewX, iy);
            }
            // The badge sums unread counts across all tabs, not just the active one.
            int unread = totalUnread();
            if (unread > 0) {
                // Flat red badge, 20px tall.
                String cnt = unread > 99 ? "99+" : String.valueOf(unread);
                layout.setText(f, cnt);
                float cw = Math.max(22f, layout.width + 8f);
                float kx = baseX + lfW - cw - 4, ky = baseY + 3, kh = 20;
                chatFill(b, kx, ky, cw, kh, 0.85f, 0.2f, 0.2f, 0.95f);
                f.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                f.draw(b, cnt, kx + (cw - layout.width) / 2f, iy);
            } else {
                // Subtle outward expand icon at the right.
                drawExpandIcon(b, baseX + lfW - 12f, baseY + 13, 8f, false);
            }
        }

        // The strip itself is 26px tall.
        miniChatW = lfW;
        miniChatH = 26;

        // Fading log above the strip: the last 5 lines, each shown for 8s and
        // then faded out over 2s.
        int maxRows = 5;
        // Only the last five messages are considered, whether or not they have expired.
        int start = Math.max(0, hist.size() - maxRows);
        float stackH = 0;
        for (int i = start; i < hist.size(); i++) {
            ChatMessagePacket lm = hist.get(i);
            Long arrived = chatArrivedAt.get(lm);
            // A message with no recorded arrival time counts as long expired, so it is never drawn
            // as a fading line. Lines added through systemMessage() get no arrival time and so
            // only appear in the log and the preview.
            long lage = arrived != null ? nowMs - arrived : Long.MAX_VALUE / 2;
            if (lage > MINI_CHAT_SHOW_MS + MINI_CHAT_FADE_MS) continue;
            // Full alpha for the first 8s, then linear to zero over 2s; e.g. an age of 9000ms
            // gives 1 - 1000/2000 = 0.5.
            float lal = lage <= MINI_CHAT_SHOW_MS ? 1f : 1f - (lage - MINI_CHAT_SHOW_MS) / (float) MINI_CHAT_FADE_MS;
            // Pieces cached per message: measured only the first time it is drawn.
            MiniLine ml = miniLines.get(lm);
            if (ml == null) {
                ml = new MiniLine();
                ml.time = "[" + (lm.time != null ? lm.time : "--:--") + "] ";
                ml.sender = (lm.sender != null ? lm.sender : "?") + ": ";
                ml.msg = lm.message != null ? lm.message : "";
                layout.setText(f, ml.time); ml.timeW = layout.width;
                layout.setText(f, ml.sender); ml.senderW = layout.width;
                layout.setText(f, ml.msg); ml.msgW = layout.width;
                miniLines.put(lm, ml);
            }
            String lt = ml.time, ls = ml.sender, lmsg = ml.msg;
            float tw = ml.timeW, sw = ml.senderW, mw = ml.msgW;
            // Rows are placed by their index from the newest, not by how many were drawn, so an
            // expired line still leaves its 22px slot empty. The first row starts 30px up, 4px
            // above the 26px strip.
            float by = baseY + 30 + (hist.size() - 1 - i) * 22; // bottom-up
            // Each step back from the newest line removes another 12% of alpha: the newest gets
            // 1.0, the fifth newest 1 - 0.48 = 0.52, multiplied by the time fade.
            float rowAl = lal * (1f - 0.12f * (hist.size() - 1 - i)); // older lines fade a bit more
            com.badlogic.gdx.graphics.Color lc = chatColor(lm.channel);
            chatFill(b, baseX, by, 16 + tw + sw + mw, 19, 0.04f, 0.05f, 0.07f, 0.5f * rowAl); // backdrop
            chatFill(b, baseX, by, 2, 19, lc.r, lc.g, lc.b, 0.8f * rowAl); // channel color strip
            float lyy = by + (19 + f.getCapHeight()) / 2f;
            f.setColor(CHAT_MUTED.r, CHAT_MUTED.g, CHAT_MUTED.b, 0.85f * rowAl); f.draw(b, lt, ix, lyy);
            f.setColor(lc.r, lc.g, lc.b, 0.95f * rowAl); f.draw(b, ls, ix + tw, lyy);
            f.setColor(1, 1, 1, 0.9f * rowAl); f.draw(b, lmsg, ix + tw + sw, lyy);
            miniChatW = Math.max(miniChatW, 16 + tw + sw + mw);
            // The highest row drawn sets the stack height; e.g. when the fifth newest line is
            // still visible, 5 * 22 + 4 = 114.
            stackH = Math.max(stackH, (hist.size() - i) * 22 + 4);
        }
        // The strip plus the highest visible row; no rows leaves 26.
        miniChatH = 26 + stackH; // strip plus the visible lines
        f.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        if (began) b.end();
    }

    /** Tap handling for the full chat; true when the tap was consumed. */
    public boolean handleChatMobileClick(com.badlogic.gdx.math.Vector3 tp) {
        float[] g = mcGeom();
        // Outside the console rect: only dismisses the keyboard.
        if (!s.inRect(tp, g[0], g[1], g[2], g[3])) {
            if (chatTyping) { chatTyping = false; return true; }
            return false;
        }
        // Tabs switch channel.
        float tw = mcTabEachW(g);
        for (int i = 0; i < CHAT_TABS.length; i++) {
            float tx = mcTabX(i, g);
            if (s.inRect(tp, tx, g[4], tw, g[5])) {
                activeChatTab = i; chatUnread[i] = 0; chatScroll = 0;
                // System is read-only: nothing to type there, so close the keyboard.
                if (i == CHAT_SYSTEM) { chatTyping = false; chatInput.setLength(0); }
                return true;
            }
        }
        // Close button: with keyboard up it is "Done" (dismiss keyboard, keep chat).
        float closeW = g[10], closeX = g[0] + g[2] - g[12] - closeW;
        if (s.inRect(tp, closeX, g[4], closeW, g[5])) {
            // With the keyboard up this button is "Done" and keeps the chat open.
            if (chatTyping) chatTyping = false; else s.isChatOpen = false;
            return true;
        }
        // Send button.
        float sw = mcSendW(), sendX = g[0] + g[2] - g[12] - sw;
        float iy = g[8], ih = g[9];
        float ix = g[0] + g[12], iw = sendX - (chatPc() ? 10 : 16) - ix;
        if (s.inRect(tp, sendX, iy, sw, ih)) {
            // Send on System is ignored, but the tap is still consumed.
            if (CHAT_SYSTEM != activeChatTab) sendChatMessage();
            return true;
        }
        // Tapping the input field on mobile opens the keyboard (not on System).
        if (s.inRect(tp, ix, iy, iw, ih) && CHAT_SYSTEM != activeChatTab) {
            if (!chatPc()) { chatTyping = true; }
        }
        // Any tap inside the console is consumed even if it hits nothing.
        return true; // consume the whole console so taps never reach the game
    }

    public boolean handleChatConsoleClick(com.badlogic.gdx.math.Vector3 tp) {
        return handleChatMobileClick(tp);
    }

    public boolean keyTyped(char c) {
        // Nothing is typed on the System tab. Backspace, Enter and Tab characters are left
        // unconsumed so keyDown or other handlers act on them.
        if ((!s.isChatOpen && !miniTyping) || CHAT_SYSTEM == activeChatTab) return false;
        if (c == '\b' || c == '\n' || c == '\r' || c == '\t') return false;
        // Other control characters are swallowed without being appended.
        if (Character.isISOControl(c)) return true;
        // The 100-character cap matches the "n/100" counters in both chat views.
        if (chatInput.length() < 100) chatInput.append(c);
        return true;
    }

    public boolean keyDown(int kc) {
        if (!s.isChatOpen && !miniTyping) return false;
        // System tab is read-only: only allow closing the modal.
        if (CHAT_SYSTEM == activeChatTab && kc != com.badlogic.gdx.Input.Keys.ESCAPE) return false;
        if (kc == com.badlogic.gdx.Input.Keys.BACKSPACE) {
            if (chatInput.length() > 0) chatInput.setLength(chatInput.length() - 1);
        } else if (kc == com.badlogic.gdx.Input.Keys.TAB) {
            cycleChatTab();
        } else if (kc == com.badlogic.gdx.Input.Keys.V && (com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_LEFT) || com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.CONTROL_RIGHT))) {
            // Ctrl+V pastes the clipboard, flattened and clipped to the 100-char cap.
            String clip = com.badlogic.gdx.Gdx.app.getClipboard() != null ? com.badlogic.gdx.Gdx.app.getClipboard().getContents() : null;
            if (clip != null) {
                // Runs of line breaks and tabs become one space before the remaining control
                // characters are stripped, so pasted lines stay separated by a word gap.
                String flat = clip.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\p{Cntrl}", "");
                // Paste only fills the room left under the 100-character cap; a full input takes
                // nothing.
                int room = Math.max(0, 100 - chatInput.length());
                chatInput.append(flat, 0, Math.min(flat.length(), room));
            }
        } else if (kc == com.badlogic.gdx.Input.Keys.ESCAPE) {
            // Esc leaves mini typing or closes the full chat.
            if (miniTyping) stopMiniTyping();
            else s.isChatOpen = false;
        }
        return true;
    }

    /** Wheel scroll over the full chat panel; true when consumed. */
    public boolean scrolled(float amountY, com.badlogic.gdx.math.Vector3 worldTouch) {
        if (!s.isChatOpen || amountY == 0) return false;
        float[] g = mcGeom();
        if (s.inRect(worldTouch, g[0], g[1], g[2], g[3])) {
            // Wheel up (negative amount) moves three lines toward older messages. Only zero is
            // enforced here; the upper bound comes at render.
            chatScroll = Math.max(0, chatScroll + (amountY < 0 ? 3 : -3)); // up = older
            return true;
        }
        return false;
    }

    /** Android Back: hides the keyboard first, then closes the full chat.
     *  Returns true when it consumed the press. */
    public boolean mobileBack() {
        // Back hides the keyboard first and closes the chat on a second press.
        if (s.isChatOpen && chatTyping) { chatTyping = false; return true; } // keyboard up: just hide it, keep chat
        if (s.isChatOpen) { s.isChatOpen = false; return true; }             // close full chat
        return false;
    }

    /** Stores an incoming message in its channel history and updates unread
     *  counts, notices and overhead bubbles. */
    public void onChatMessage(NetworkHelper.ChatMessagePacket msg) {
        // The arrival time is recorded before routing, so system lines that arrive over the
        // network also fade in the mini chat.
        chatArrivedAt.put(msg, System.currentTimeMillis());
        // System notices go only to the read-only System log.
        if (isSystemLine(msg)) { addSystemLine(msg); return; }
        // Unread badge on the tabs (except the active open one).
        if (msg.channel >= 0 && msg.channel < chatUnread.length && (msg.channel != activeChatTab || !s.isChatOpen)) chatUnread[msg.channel]++;
        if (msg.channel == 0) {
            chatHistoryLocal.add(msg);
            if (chatHistoryLocal.size() > 50) chatHistoryLocal.remove(0);
        } else if (msg.channel == 1) {
            chatHistoryServer.add(msg);
            if (chatHistoryServer.size() > 50) chatHistoryServer.remove(0);
        } else if (msg.channel == 2) {
            chatHistoryGuild.add(msg);
            if (chatHistoryGuild.size() > 50) chatHistoryGuild.remove(0);
        } else if (msg.channel == 3) {
            chatHistoryParty.add(msg);
            if (chatHistoryParty.size() > 50) chatHistoryParty.remove(0);
        } else if (msg.channel == 4) {
            // Own private lines are compared case-insensitively and relabelled as "to target". A
            // private line from anyone else becomes the reply target.
            boolean fromMe = s.charInfo != null && msg.sender != null && msg.sender.equalsIgnoreCase(s.charInfo.name);
            if (fromMe) msg.sender = T.f("game1.chat_to", msg.target); else privateChatTarget = msg.sender;
            chatHistoryPrivate.add(msg);
            if (chatHistoryPrivate.size() > 50) chatHistoryPrivate.remove(0);
            // The notice, sound and pulse fire only while the full chat is closed.
            if (!fromMe && !s.isChatOpen) {
                s.showStatus(T.f("game1.private_from", msg.sender), Color.PINK);
                s.playUiSfx("mensagem");
                if (Juice.on(Juice.Fx.CHAT_PULSE)) s.chatPulseT = 0.8f;
            }
            // Private messages never produce an overhead bubble.
            return;
        }

        // Filter System messages from public popups.
        if ("System".equals(msg.sender) && msg.channel == 3) return;

        // Guild system lines go to the guild panel instead of a speech bubble.
        if ("System".equals(msg.sender) && msg.channel == 2) {
            s.guildPanel.onSystemMessage(msg.message);
            return;
        }

        // Add to overhead chat bubble.
        com.badlogic.gdx.graphics.Color chatColor = msg.channel == 1 ? Color.GREEN : msg.channel == 2 ? Color.ORANGE : Color.WHITE;
        s.addOverheadChat(msg.sender, msg.message, chatColor);
    }

}
