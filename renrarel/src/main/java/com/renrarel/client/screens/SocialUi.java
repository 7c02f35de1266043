/*
 * Draws and hit-tests the social overlays (the party HUD, a clicked-player popup, and a friends
 * panel that turns into a private chat) and turns the server's social packets into local state.
 * The screen hands packets to onPacket, then calls the render methods each frame and the click,
 * key, scroll and escape hooks on input. Every click test repeats the coordinates used by the
 * matching render, and some of them read positions saved by the last render (partyBottom, frTop,
 * chatAreaTop). The party, friends and chat state kept here is read by both halves, and outgoing
 * requests leave as packets through send.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.math.Matrix4;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MobInfo;

/**
 * Social system UI: party HUD, player popup, friends panel and private chat.
 *
 * <p>Drawn and hit-tested through the screen's panel primitives; owns its own
 * input state so the screen only calls small hooks.
 */
class SocialUi {

    /**
     * Party HUD panel width and member row height; clickPartyHud steps through rows with this ROW,
     * so it must stay equal to the local ROW in renderPartyHud.
     */
    private static final float PW = 250, ROW = 46;

    /** Group window state. */
    NetworkHelper.PartyStatePacket party;
    /** My follow target. */
    String followTarget;
    /** Friends panel visibility. */
    boolean friendsOpen;
    /** Player popup: a clicked MobInfo + animation clock for the preview. */
    private MobInfo popup;
    /**
     * Seconds since the popup opened, added up from render deltas and passed to the preview
     * renderer as its animation time; reset to 0 on each openPlayerPopup.
     */
    private float popupTime;
    /** My friends list snapshot. */
    NetworkHelper.FriendListPacket friends;
    /** Party panel layout memory (click hit-testing mirrors the last render). */
    private float PX = 8f, PTOP = 600f;

    /**
     * Bottom edge of the party panel from the last renderPartyHud, used for the panel bounds and
     * the Leave/shared button row in clickPartyHud.
     */
    private float partyBottom;
    /** Friends: tab, scroll, focused input, confirmation overlays. */
    private int friendsTab = 0;
    /**
     * First visible row of the friends or requests list; it may run past the end after a scroll
     * click or the wheel and is clamped back on the next render.
     */
    private int friendsScroll;
    /**
     * Text typed into the add-friend field, held to NAME_MAX letters and spaces by keyTyped and
     * cleared only after sendAdd sends it.
     */
    private final StringBuilder addInput = new StringBuilder();
    /**
     * Text typed into the chat field, up to MSG_MAX characters; kept when the chat closes and
     * cleared only by a send.
     */
    private final StringBuilder chatInput = new StringBuilder();
    /**
     * Reused on every popup frame: saved keeps the batch transform so it can be put back after the
     * preview, and scaled is that transform moved and enlarged four times for the avatar.
     */
    private final Matrix4 saved = new Matrix4(), scaled = new Matrix4();
    /** A wrapped chat line: a header (sender + time) or a body line. */
    private static final class ChatLine {
        /**
         * Header text (sender, time and optional site tag) or one wrapped line of the body.
         */
        String text;
        /**
         * True for header lines, which use a smaller font and may carry the report control.
         */
        boolean head;
        /**
         * Message the line came from; the report hit-test reads its sender and id.
         */
        NetworkHelper.FriendMessagePacket msg;
        com.badlogic.gdx.graphics.Color color;
    }

    /**
     * Owning screen, which provides drawing and hit-test helpers, the network client, the player
     * position and the character info.
     */
    private final MainGameScreen s;

    SocialUi(MainGameScreen screen) {
        this.s = screen;
    }

    /* ------------------------------------------------------------------ */
    /*  Server packets + my-state queries                                 */
    /* ------------------------------------------------------------------ */

    /**
     * Consumes the server packets this panel cares about. Returns true when
     * the packet was handled here.
     */
    boolean onPacket(Object p) {
        // A party state replaces the old one completely; the three lists are set to empty when
        // null so later loops and contains calls never see null.
        if (p instanceof NetworkHelper.PartyStatePacket) {
            NetworkHelper.PartyStatePacket incoming =
                (NetworkHelper.PartyStatePacket) p;
            NetworkHelper.PartyStatePacket prev = party;
            party = incoming;
            if (party.members == null) party.members = new java.util.ArrayList<>();
            if (party.invited == null) party.invited = new java.util.ArrayList<>();
            if (party.invitesToMe == null) party.invitesToMe = new java.util.ArrayList<>();
            for (String leader : party.invitesToMe) {
                // Only leaders missing from the previous packet's invite list raise a notice, so
                // repeated states do not notify again. prev was normalised when it arrived, so its
                // list is never null.
                if (prev == null || !prev.invitesToMe.contains(leader))
                    s.notifyStatus(T.f("social.invite_notice", leader), MainGameScreen.UI_GOLD);
            }
            return true;
        }
        if (p instanceof NetworkHelper.FriendListPacket) {
            NetworkHelper.FriendListPacket list =
                (NetworkHelper.FriendListPacket) p;
            // Empty lists stand in for null ones for the same reason as with party state;
            // badgeCount, tabLabels and the renders iterate these lists without checks.
            if (list.friends == null) list.friends = new java.util.ArrayList<>();
            if (list.incoming == null) list.incoming = new java.util.ArrayList<>();
            if (list.outgoing == null) list.outgoing = new java.util.ArrayList<>();
            /* The open chat counts as read: keep its badge cleared. */
            if (chatId > 0 && friendsOpen)
                for (NetworkHelper.FriendEntry e : list.friends)
                    if (e.id == chatId) e.unread = 0;
            friends = list;
            // The friends reference is updated first, so an open chat whose friend is no longer in
            // the new list closes here.
            if (chatId > 0 && friendById(chatId) == null) closeChat();
            return true;
        }
        if (p instanceof NetworkHelper.FriendMessagePacket) { onFriendMessage((NetworkHelper.FriendMessagePacket) p); return true; }
        if (p instanceof NetworkHelper.FriendHistoryPacket) {
            NetworkHelper.FriendHistoryPacket h =
                (NetworkHelper.FriendHistoryPacket) p;
            // History for any friend other than the open chat is dropped, still counted as
            // handled; chatLoading stays set until the matching reply arrives or the 6-second
            // timeout in renderChat ends it.
            if (h.friendId != chatId) return true;
            chatLoading = false;
            chatMore = h.more;
            if (h.messages != null) {
                // Older pages are walked from the back and each one is inserted at index 0, so a
                // page in ascending order keeps its order in front of what is loaded. For example,
                // [5,6,7] ahead of [8,9] gives 7,8,9, then 6,7,8,9, then 5,6,7,8,9.
                if (h.older)
                    for (int i = h.messages.size() - 1; i >= 0; i--) addMessage(h.messages.get(i), true);
                else for (NetworkHelper.FriendMessagePacket m : h.messages) addMessage(m, false);
                // A normal page is appended with duplicates skipped by addMessage and then sorted
                // by id, so messages that arrived live before the history still end up in order.
                if (!h.older) chatMsgs.sort((a, b) -> Long.compare(a.id, b.id));
            }
            return true;
        }
        if (p instanceof NetworkHelper.FollowStatePacket) {
            NetworkHelper.FollowStatePacket follow =
                (NetworkHelper.FollowStatePacket) p;
            followTarget = follow.target;
            // The entity id is used only when a target is set; a null target stops following with
            // -1.
            s.setFollowEntity(follow.target != null ? follow.entityId : -1);
            return true;
        }
        return false;
    }

    boolean inParty() {
        // A party state with a null leader means no party, even though the state may still carry
        // invitations to me.
        return party != null && party.leader != null;
    }

    boolean isMember(String name) {
        if (!inParty() || name == null) return false;
        for (NetworkHelper.PartyMemberInfo m : party.members)
            if (m.name.equalsIgnoreCase(name)) return true;
        return false;
    }
    private boolean amLeader() {
        NetworkHelper.CharacterInfo c = s.charInfo();
        // Leader status compares the party leader to my character name without case; it is false
        // before charInfo is available.
        return inParty() && c != null && party.leader.equalsIgnoreCase(c.name);
    }

    /**
     * True when the named player's leader name is among the pending invitations sent to me.
     */
    private boolean invitedMe(String name) {
        if (party == null || name == null) return false;
        for (String l : party.invitesToMe) if (l.equalsIgnoreCase(name)) return true;
        return false;
    }

    private boolean iInvited(String name) {
        if (party == null || name == null) return false;
        for (String n : party.invited) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }
    private boolean isFriend(String name) {
        return friendByName(name) != null; }
    /**
     * True when my outgoing friend request list has this name; the popup uses it to show the
     * request as already sent.
     */
    private boolean requestSentTo(String name) {
        if (friends == null || name == null) return false;
        for (NetworkHelper.FriendRequestEntry r : friends.outgoing) if (r.name.equalsIgnoreCase(name)) return true;
        return false;
    }
    /** Party name colour: gold for the leader, blue for members, null otherwise. */
    com.badlogic.gdx.graphics.Color nameColor(String name) {
        // Colour comes from the leader comparison, not the member's leader flag, so it returns
        // null for anyone outside my party and a non-null colour for the rest.
        if (!isMember(name)) return null;
        return com.badlogic.gdx.graphics.Color.valueOf(party.leader.equalsIgnoreCase(name)
            ? "f5d142ff" : "6fb7ffff");
    }

    private void send(Object pkt) {
        // Nothing is sent while the game has no client; callers get no signal that the packet was
        // dropped.
        if (s.game().client != null) s.game().client.sendTCP(pkt);
    }

    /**
     * Every party request is one packet: an action code, an optional target name and a flag, which
     * only the shared-XP toggle sets.
     */
    private void partyAction(int action, String name, boolean flag) {
        NetworkHelper.PartyActionPacket a = new NetworkHelper.PartyActionPacket();
        a.action = action; a.target = name; a.flag = flag;
        send(a);
    }

    void follow(String name) {
        NetworkHelper.FollowPacket f = new NetworkHelper.FollowPacket();
        f.target = name;
        send(f);
        // Stopping is applied locally at once; starting waits for a FollowStatePacket to set
        // followTarget and the follow entity.
        if (name == null) { followTarget = null; s.setFollowEntity(-1); }
    }

    boolean isFollowing() {
        return followTarget != null;
    }

    /* ------------------------------------------------------------------ */
    /*  Party HUD                                                         */
    /* ------------------------------------------------------------------ */

    /** Snapshot the HUD panel top so the input hit-test matches the draw. */
    void renderPartyAt(float x, float top) {
        // The position is saved before drawing so the next clickPartyAt tests against this same
        // spot.
        PX = x;
        PTOP = top;
        renderPartyHud(0);
    }

    boolean clickPartyAt(com.badlogic.gdx.math.Vector3 v) {
        return clickPartyHud(v);
    }

    void renderPartyHud(float delta) {
        if (party == null) return;
        boolean mine = party.invitesToMe.isEmpty();
        if (!inParty() && mine) return;
        final float ROW = 46;
        // Height adds 40 for the title, 46 per member, 40 per invitation, plus 44 for the button
        // row in a party or 8 padding out of one. For example, 3 members and 1 invitation in a
        // party give 40+138+40+44 = 262.
        float h = 40 + (inParty() ? party.members.size() * ROW : 0)
            + party.invitesToMe.size() * 40 + (inParty() ? 44 : 8);
        partyBottom = PTOP - h;
        s.uiFill(PX, partyBottom, PW, h, 0, 0, 0, 0.55f);
        s.uiFill(PX, PTOP - 2, PW, 2, 0.96f, 0.82f, 0.26f, 0.9f);
        s.uiText(T.t(inParty() ? "social.party" : "social.party_invites"),
            PX + 10, PTOP - 10, 15, 120, MainGameScreen.UI_GOLD, 2);
        /* Shared-XP state next to the title. */
        if (inParty()) {
            // Three states: sharing off, on and applying, or on but paused, each with its own
            // label and colour.
            String xp = T.t(!party.sharedActive ? "social.xp_off"
                : party.sharedEnabled ? "social.xp_shared" : "social.xp_paused");
            com.badlogic.gdx.graphics.Color xc = !party.sharedActive ? MainGameScreen.UI_MUTED
                : party.sharedEnabled ? MainGameScreen.UI_GREEN : MainGameScreen.UI_RED;
            s.uiText(xp, PX + 130, PTOP - 12, 12, 110, xc, 1);
        }
        // Rows are laid out downwards from 40 below the top; clickPartyHud walks the same
        // sequence, so the order and step sizes must match.
        float ry = PTOP - 40;
        if (inParty()) for (NetworkHelper.PartyMemberInfo m : party.members) {
            ry -= ROW;
            com.badlogic.gdx.graphics.Color c = m.leader ? com.badlogic.gdx.graphics.Color.valueOf("f5d142ff")
                : com.badlogic.gdx.graphics.Color.WHITE;
            s.uiText(m.level > 0 ? T.f("social.member_lv", m.name, m.level)
                : T.f("social.member_off", m.name), PX + 10, ry + ROW - 6, 13, 180, c, 1);
            /* Shared-XP state dot (only while sharing): green = sharing, red = not. */
            if (party.sharedActive)
                s.uiFill(PX + PW - 16, ry + ROW - 18, 8, 8, m.sharedOk ? 0.2f : 0.9f, m.sharedOk ? 0.85f : 0.3f, 0.25f, 1);
            // A negative hp percent marks a member whose bars cannot be shown, drawn as the
            // too-far text instead.
            if (m.hpPercent >= 0) {
                bar(PX + 10, ry + 12, PW - 80, 7, m.hpPercent, 0.85f, 0.2f, 0.2f);
                bar(PX + 10, ry + 3, PW - 80, 5, m.mpPercent, 0.25f, 0.45f, 0.95f);
            } else s.uiText(T.t("social.too_far"), PX + 10, ry + 18, 11, 120,
                MainGameScreen.UI_MUTED, 1);
            // Only the leader sees this button, and only on other members' rows.
            if (amLeader() && !m.leader)
                s.uiTabButton(PX + PW - 62, ry + 4, 52, 24, T.t("social.lead"), false, 11);
        }
        for (String name : party.invitesToMe) {
            ry -= 40;
            s.uiText(T.f("social.invited_you", name), PX + 10, ry + ROW - 16, 12, PW - 90,
                com.badlogic.gdx.graphics.Color.WHITE, 1);
            s.uiTabButton(PX + PW - 74, ry + 6, 64, 28, T.t("social.join"), false, 12);
        }
        if (inParty()) {
            // The button row sits 8 above the panel bottom (PTOP - h equals partyBottom), which
            // clickPartyHud uses directly.
            float by = PTOP - h + 8;
            s.uiTabButton(PX + 10, by, 100, 30, T.t("social.leave"), false, 13);
            if (amLeader()) s.uiTabButton(PX + 118, by, 122, 30,
                T.t(party.sharedActive ? "social.shared_on" : "social.shared_off"),
                party.sharedActive, 12);
        }
    }

    private void bar(float x, float y, float w, float h, int pct, float r, float g, float b) {
        s.uiFill(x, y, w, h, 0.1f, 0.1f, 0.1f, 0.9f);
        // The percentage is clamped to 0..100 before scaling, so 150 fills the bar and -5 draws
        // only the dark background.
        s.uiFill(x, y, w * Math.max(0, Math.min(100, pct)) / 100f, h, r, g, b, 1f);
    }

    private boolean clickPartyHud(com.badlogic.gdx.math.Vector3 v) {
        // The early returns match renderPartyHud's visibility rule, so a hidden panel never takes
        // a click.
        if (party == null || (!inParty() && party.invitesToMe.isEmpty())) return false;
        if (v.x < PX || v.x > PX + PW || v.y < partyBottom || v.y > PTOP) return false;
        float ry = PTOP - 40;
        if (inParty()) for (NetworkHelper.PartyMemberInfo m : party.members) {
            ry -= ROW;
            if (amLeader() && !m.leader
                && s.inRect(v, PX + PW - 62, ry + 4, 52, 24)) {
                // The leader button on another member's row sends party action 4 with that
                // member's name.
                partyAction(4, m.name, false);
                return true;
            }
        }
        for (String name : party.invitesToMe) {
            ry -= 40;
            if (s.inRect(v, PX + PW - 74, ry + 6, 64, 28)) {
                // The join button on an invitation row sends action 2 with the inviting leader's
                // name.
                partyAction(2, name, false);
                return true;
            }
        }
        if (inParty()) {
            float by = partyBottom + 8;
            if (s.inRect(v, PX + 10, by, 100, 30)) {
                partyAction(5, null, false);
                return true;
            }
            if (amLeader() && s.inRect(v, PX + 118, by, 122, 30)) {
                // The toggle sends the opposite of the current sharedActive in the flag; the HUD
                // changes only when the server sends a new party state.
                partyAction(6, null, !party.sharedActive);
                return true;
            }
        }
        // Any other click inside the panel bounds is consumed, so it does not reach the world
        // under it.
        return true; /* swallow clicks on the panel */
    }

    /** Opens the player popup for a clicked player. */
    void openPlayerPopup(MobInfo info) {
        // Opening the popup closes the friends panel; both draw in the middle of the screen.
        popup = info;
        popupTime = 0;
        friendsOpen = false;
    }

    boolean popupOpen() {
        return popup != null;
    }

    void closePopup() { popup = null; }
    /** Buttons for the clicked player (friend state needs the list). */
    private String[] popupButtons() {
        // Labels are built again on every render and every click, so each click is matched to the
        // labels that were just drawn.
        String name = popup.mobName;
        /* Follow-state aware label: same button toggles to "Stop following". */
        String follow = name.equalsIgnoreCase(followTarget)
            ? "social.btn.stop_follow" : "social.btn.follow";
        String party;
        if (isMember(name)) party = amLeader() ? "social.btn.make_leader" : "social.btn.in_team";
        else if (invitedMe(name)) party = "social.btn.join_team";
        else if (iInvited(name)) party = "social.btn.revoke";
        else party = "social.btn.invite";
        String friend;
        if (isFriend(name)) friend = "friends.btn.chat";
        else if (requestSentTo(name)) friend = "friends.btn.request_sent";
        else friend = "social.btn.add_friend";
        /* Trade label depends on the distance to the player. */
        String trade = (distanceSqm() <= 2) ? "social.btn.trade" : "social.trade_far";
        /* Guild invite shows only when I can invite and they're not
         * already inside a guild. */
        return (s.guildPanel.canInvite() && popup.guildId == 0)
            ? new String[]{follow, party, "social.btn.message", friend, trade, "guild.btn.invite"}
            : new String[]{follow, party, "social.btn.message", friend, trade};
    }

    /**
     * Chebyshev distance between render positions, divided by 24 and rounded; 99 with no popup.
     * For example, dx 50 and dy 10 give 50/24 ≈ 2.08, rounded to 2.
     */
    private int distanceSqm() {
        if (popup == null) return 99;
        float ox = com.renrarel.client.entities.MobManager.get().getRenderX(popup.entityId);
        float oy = com.renrarel.client.entities.MobManager.get().getRenderY(popup.entityId);
        float d = Math.max(Math.abs(s.playerX - ox), Math.abs(s.playerY - oy)) / 24f;
        return Math.round(d);
    }

    /**
     * Index to bottom-left corner. 0→(474,265), 1→(646,265), 2→(474,215), 3→(646,215),
     * 4→(474,315), 5→(646,315).
     */
    private float[] buttonPos(int i) {
        /* 2-column grid; buttons past the fourth go on a row above it. */
        if (i >= 4) return new float[]{474 + (i - 4) * 172, 315};
        return new float[]{474 + (i % 2) * 172, 265 - (i / 2) * 50 + 0 + 0};
    }

    void renderPopups(float delta) {
        // The friends panel draws first so that the popup, drawn after it, appears on top.
        if (friendsOpen) renderFriends();
        if (popup == null) return;
        /* Refresh from the live mob list; close when the player is gone. */
        MobInfo live = null;
        for (MobInfo m : com.renrarel.client.entities.MobManager.get().getMobs())
            if (m.entityId == popup.entityId) { live = m; break; }
        if (live == null) { popup = null; return; }
        // The popup's MobInfo is swapped for the live entry each frame, so level, name and guild
        // come from the latest mob list.
        popup = live;
        popupTime += delta;
        final float W = 380, H = 330;
        float px = 450, py = 195;
        /* Centred window. */
        s.uiFill(0, 0, 1280, 720, 0, 0, 0, 0.45f);
        s.uiPanel(px, py, W, H);
        s.uiFill(px, py, W, H, 0.06f, 0.07f, 0.10f, 0.85f);
        s.uiTabButton(786, 481, 34, 34, "X", false, 16);

        /* Scaled 2D avatar preview. */
        com.badlogic.gdx.graphics.g2d.SpriteBatch b = s.game().batch;
        s.uiFill(470, 365, 120, 120, 1f, 1f, 1f, 0.05f);
        // The batch transform must be put back after the preview, or everything drawn later in the
        // frame would be offset and scaled.
        saved.set(b.getTransformMatrix());
        scaled.set(saved).translate(482, 375, 0).scale(4f, 4f, 1f);
        b.setTransformMatrix(scaled);
        // An exception from the preview is swallowed; the transform is still put back on the next
        // line.
        try {
            com.renrarel.client.entities.PlayerRenderer.get().renderPreview(
                b, popup, 0, 0, 0, popupTime);
        } catch (Exception ignored) {
            /* A failed preview must not break the popup. */
        }
        b.setTransformMatrix(saved);

        // Falls back to "?" when the name is null; popupButtons and the status notes still read
        // popup.mobName directly.
        String name = popup.mobName != null ? popup.mobName : "?";
        s.uiText(name, 610, 475, 22, 200, com.badlogic.gdx.graphics.Color.WHITE, 2);
        s.uiText(T.f("common.level", popup.level), 610, 435, 16, 200, MainGameScreen.UI_GOLD, 2);
        String cls = popup.className != null ? classLabel(popup.className) : "";
        if (!cls.isEmpty()) s.uiText(cls, 610, 403, 14, 200, MainGameScreen.UI_MUTED, 1);
        /* Status note above the button grid when party-relevant. */
        if (isMember(name)) s.uiText(T.t("social.in_party"), 610, 375, 13, 200,
            com.badlogic.gdx.graphics.Color.valueOf("6fb7ffff"), 1);
        else if (invitedMe(name)) s.uiText(T.t("social.invited_party"), 610, 375, 13, 200, MainGameScreen.UI_GREEN, 1);

        String[] buttons = popupButtons();
        for (int i = 0; i < buttons.length; i++) {
            float[] bp = buttonPos(i);
            // Highlighted buttons are the trade button and a join button in the party slot; the
            // in-team label is never highlighted.
            boolean gold = ("social.btn.in_team".equals(buttons[i])) ? false
                : (i == 1 && invitedMe(name))
                || "social.btn.trade".equals(buttons[i]);
            s.uiTabButton(bp[0], bp[1], 160, 40, T.t(buttons[i]), gold, 14);
        }
    }

    static private String classLabel(String cls) {
        // Known class codes map to display names; any other code is shown unchanged.
        switch (cls.toUpperCase()) {
            case "KINA": return "Knight";
            case "PALLY": return "Paladin";
            case "MAGE": return "Mage";
            default: return cls;
        }
    }

    private boolean clickPopup(com.badlogic.gdx.math.Vector3 v) {
        if (popup == null) return false;
        /* Same layout constants as renderPopups. */
        final float W = 380, H = 330; float px = 450, py = 195;
        // The close box is tested before the button grid.
        if (s.inRect(v, 786, 481, 34, 34)) { popup = null; return true; }
        String name = popup.mobName;
        String[] buttons = popupButtons();
        for (int i = 0; i < buttons.length; i++) {
            float[] bp = buttonPos(i);
            // Buttons are tested in grid order and the first hit handles the click; a button with
            // no case still consumes it.
            if (!s.inRect(v, bp[0], bp[1], 160, 40)) continue;
            switch (buttons[i]) {
                // Follow closes the popup but stop-follow leaves it open, so its label switches
                // back in place.
                case "social.btn.follow": follow(name); popup = null; break;
                case "social.btn.stop_follow": follow(null); break;
                case "social.btn.invite": partyAction(1, name, false); break;
                case "social.btn.revoke": partyAction(3, name, false); break;
                case "social.btn.join_team": partyAction(2, name, false); break;
                case "social.btn.make_leader": partyAction(4, name, false); break;
                case "social.btn.message": s.openPrivateChat(name); popup = null; break;
                case "social.btn.trade":
                    s.tradeWindow.request(name);
                    popup = null;
                    break;
                case "social.btn.add_friend": friendAction(1, name, 0, 0); break;
                // The chat label appears only for a friend, but the entry is looked up again in
                // case the list changed.
                case "friends.btn.chat": { NetworkHelper.FriendEntry fe = friendByName(name); if (fe != null) openChat(fe.id, fe.name); break; }
                case "guild.btn.invite": s.guildPanel.invite(name); popup = null; break;
                default: break;
            }
            return true;
        }
        // A click outside the window closes the popup; either way the click is consumed, so the
        // popup acts as modal.
        if (!s.inRect(v, px, py, W, H)) popup = null;
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Friends panel + private chat                                      */
    /* ------------------------------------------------------------------ */

    private static final int TAB_FRIENDS = 0, TAB_REQUESTS = 1, TAB_ADD = 2, TAB_PRIVACY = 3;
    /**
     * Which text field receives typing; keyTyped and keyDown act only while this is not FOCUS_NONE
     * and the panel is open.
     */
    private static final int FOCUS_NONE = 0, FOCUS_ADD = 1, FOCUS_CHAT = 2;
    private int focus = FOCUS_NONE;
    private static final int NAME_MAX = 30, MSG_MAX = 255;

    /**
     * First click on Remove arms it with the friend id, second click on the same row sends the
     * removal; any other click disarms it.
     */
    private int confirmRemove = -1;       /* friend id with armed remove   */
    /**
     * Same two-click pattern for reporting a message; the id of the armed message is kept here.
     */
    private long confirmReport = -1;      /* message id with armed report  */

    /* --- Chat panel state --- */
    private int chatId = -1;
    private String chatName;
    private final java.util.ArrayList<NetworkHelper.FriendMessagePacket> chatMsgs =
        new java.util.ArrayList<>();
    /**
     * chatMore is true when the server reports older history; chatLoading stops a second
     * older-history request until the reply comes or the timeout passes.
     */
    private boolean chatMore, chatLoading;
    /**
     * Time the last history request was sent; renderChat clears chatLoading 6000 ms after it.
     */
    private long chatLoadingSince;
    private int chatScroll;               /* lines back from the bottom    */
    /**
     * Chat area edges saved by renderChat, so clickChat works out the same rows and button
     * positions.
     */
    private float chatAreaTop, chatAreaBottom;

    void toggleFriends() {
        // Scroll, focus and the remove arming are reset both ways, so reopening starts clean.
        boolean wasOpen = friendsOpen;
        friendsOpen = !wasOpen;
        friendsScroll = 0;
        focus = FOCUS_NONE;
        confirmRemove = -1;
        if (!wasOpen) {
            /* Opening: drop the popup and any stale chat, then ask for the list. */
            popup = null;
            if (chatId > 0) closeChat();
            // Friend action 0 with no target is sent on each open; the reply FriendListPacket
            // fills the panel.
            friendAction(0, null, 0, 0);
        }
    }

    /** True while typing into a friends/chat field. */
    boolean capturing() {
        return friendsOpen && focus != FOCUS_NONE;
    }

    void keyTyped(char c) {
        // Control characters are dropped; the add field also takes only letters and spaces, which
        // keeps names free of digits and symbols.
        if (!capturing() || c < 32 || c == 127 || Character.isISOControl(c)) return;
        if (focus == FOCUS_ADD) {
            if (addInput.length() < NAME_MAX && (Character.isLetter(c) || c == ' '))
                addInput.append(c);
        } else if (chatInput.length() < MSG_MAX) {
            chatInput.append(c);
        }
    }

    boolean keyDown(int key) {
        if (!capturing()) return false;
        // Backspace, Enter and Escape act on the focused buffer.
        StringBuilder sb = focus == FOCUS_ADD ? addInput : chatInput;
        if (key == com.badlogic.gdx.Input.Keys.BACKSPACE) {
            if (sb.length() > 0) sb.setLength(sb.length() - 1);
        } else if (key == com.badlogic.gdx.Input.Keys.ENTER
            || key == com.badlogic.gdx.Input.Keys.NUMPAD_ENTER) {
            if (focus == FOCUS_ADD) sendAdd(); else sendChat();
        } else if (key == com.badlogic.gdx.Input.Keys.ESCAPE) {
            focus = FOCUS_NONE;
        }
        // While typing, every key is consumed, even unhandled ones, so game hotkeys do not fire.
        return true;
    }

    boolean stopTyping() {
        if (!capturing()) return false;
        focus = FOCUS_NONE;
        return true;
    }

    /**
     * Friend requests share one packet: action code, name, player id and a reference id (a request
     * or message id).
     */
    private void friendAction(int action, String name, int id, long msg) {
        NetworkHelper.FriendActionPacket a = new NetworkHelper.FriendActionPacket();
        a.action = action; a.name = name; a.playerId = id; a.refId = msg;
        send(a);
    }
    private void sendPrivacy(boolean hide, int from) {
        NetworkHelper.FriendActionPacket a = new NetworkHelper.FriendActionPacket();
        // Privacy uses action 6 and always sends both values, so each change resends the unchanged
        // setting too.
        a.action = 6; a.hide = hide; a.from = from;
        send(a);
        /* Optimistic local mirror. */
        if (friends != null) { friends.hide = hide; friends.from = from; }
    }

    private void sendAdd() {
        // Trimmed with runs of whitespace collapsed, so "  Ann   Lee " is sent as "Ann Lee"; blank
        // input sends nothing.
        String n = addInput.toString().trim().replaceAll("\\s+", " ");
        if (n.isEmpty()) return;
        friendAction(1, n, 0, 0);
        addInput.setLength(0);
        focus = FOCUS_NONE;
    }

    private void sendChat() {
        String t = chatInput.toString().trim();
        // Nothing is sent without an open chat; the message is not added locally, it appears when
        // the server sends it back.
        if (t.isEmpty() || chatId <= 0) return;
        NetworkHelper.FriendMessagePacket m = new NetworkHelper.FriendMessagePacket();
        m.toId = chatId; m.body = t;
        send(m);
        chatInput.setLength(0);
        // Scroll jumps to the bottom so the echoed message is visible.
        chatScroll = 0;
    }
    void openChat(int friendId, String name) {
        friendsOpen = true;
        popup = null;
        chatId = friendId;
        chatName = name;
        // History starts empty and loading; friend action 7 with refId 0 requests the latest page.
        chatMsgs.clear();
        chatMore = false;
        chatLoading = true;
        chatLoadingSince = System.currentTimeMillis();
        chatScroll = 0;
        confirmReport = -1;
        // The chat field gets focus at once only when the game's mobileUi flag is off.
        focus = s.game().mobileUi ? FOCUS_NONE : FOCUS_CHAT;
        friendAction(7, null, friendId, 0);
        markRead(friendId);
    }

    private void closeChat() {
        chatId = -1;
        chatName = null;
        chatMsgs.clear();
        focus = FOCUS_NONE;
    }

    /** Clears the unread badge locally and tells the server. */
    private void markRead(int friendId) {
        // The unread count is cleared only if it was above zero; for a friend not in the list,
        // action 8 is sent anyway.
        NetworkHelper.FriendEntry fe = friendById(friendId);
        if (fe != null && fe.unread > 0) {
            fe.unread = 0;
            friendAction(8, null, friendId, 0);
        } else if (fe == null) friendAction(8, null, friendId, 0);
    }
    private NetworkHelper.FriendEntry friendById(int id) {
        if (friends == null) return null;
        for (NetworkHelper.FriendEntry f : friends.friends) if (f.id == id) return f;
        return null;
    }

    private NetworkHelper.FriendEntry friendByName(String name) {
        if (friends == null || name == null) return null;
        for (NetworkHelper.FriendEntry f : friends.friends)
            if (f.name.equalsIgnoreCase(name)) return f;
        return null;
    }
    private boolean isMe(String name) {
        NetworkHelper.CharacterInfo c = s.charInfo();
        return c != null && name != null && c.name.equalsIgnoreCase(name);
    }
    private void onFriendMessage(NetworkHelper.FriendMessagePacket m) {
        boolean mine = isMe(m.fromName);
        // For my own echoed message the conversation partner is the recipient; otherwise it is the
        // sender.
        int otherId = mine ? m.toId : m.fromId;
        // An open conversation takes the message straight in and scrolls to the bottom.
        if (chatId == otherId && friendsOpen) {
            addMessage(m, false);
            chatScroll = 0;
            /* The conversation is on screen: mark the new message read. */
            if (!mine) friendAction(8, null, otherId, 0);
        } else if (!mine) {
            NetworkHelper.FriendEntry fe = friendById(otherId);
            // A closed conversation gets an unread increment, which shows in the badge and the
            // list row.
            if (fe != null) fe.unread++;
            s.notifyStatus(T.f("friends.new_message", m.fromName), MainGameScreen.UI_GOLD);
        }
        /* Echo of my own message without the chat open: nothing to do. */
    }

    private void addMessage(NetworkHelper.FriendMessagePacket m, boolean front) {
        // Messages are de-duplicated by id with a linear scan, since live messages and history
        // pages can repeat.
        for (NetworkHelper.FriendMessagePacket e : chatMsgs) if (e.id == m.id) return;
        if (front) chatMsgs.add(0, m); else chatMsgs.add(m);
    }

    /* --- Rendering --------------------------------------------------- */

    /** Total unread work: pending requests + unread messages. */
    int badgeCount() {
        if (friends == null) return 0;
        // Pending incoming requests plus every friend's unread count.
        int n = friends.incoming.size();
        for (NetworkHelper.FriendEntry f : friends.friends) n += f.unread;
        return n;
    }

    /** Top-right badge dot over the friends button. */
    void drawFriendsBadge(float ox, float oy, float pad) {
        int c = badgeCount();
        if (c <= 0) return;
        // Counts above 99 show as "99+"; the dot grows with the text width and is at least 26
        // wide.
        String txt = c > 99 ? "99+" : String.valueOf(c);
        float d = Math.max(26, s.uiTextW(txt, 15) + 12);
        // The badge is set against the top-right corner of the button at (ox, oy) with size pad.
        float x = ox + pad - d + 6, y = oy + pad - 20;
        s.uiFill(x, y, d, 26, 0.85f, 0.20f, 0.20f, 1);
        s.uiTextC(txt, x + d / 2, y + 13, 15, d - 6, com.badlogic.gdx.graphics.Color.WHITE, 1);
    }

    private float frTop;
    private static final float FR_X = 790, FR_Y = 90, FR_W = 470, FR_H = 540;
    private static final float FR_ROW = 46;

    private void renderFriends() {
        s.uiPanel(FR_X, FR_Y, FR_W, FR_H);
        s.uiFill(FR_X, FR_Y, FR_W, FR_H, 0.06f, 0.07f, 0.10f, 0.88f);
        int count = friends != null ? friends.friends.size() : 0;
        // The shown limit falls back to GameConfig.VIP_MAX_FREE when the server sent no positive
        // max or no list has come yet.
        int max = friends != null && friends.max > 0 ? friends.max : com.renrarel.shared.GameConfig.VIP_MAX_FREE;
        String title = chatId > 0 ? T.f("friends.chat_title", chatName)
            : T.f("title.friends", count, max);
        // Saved for clickFriends, which places the tabs and content from this same top.
        frTop = s.uiPanelTitle(FR_X, FR_Y + FR_H, FR_W, title); /* screen top of panel */
        s.uiTabButton(FR_X + FR_W - 44, FR_Y + FR_H - 44, 34, 34, "X", false, 16);
        float ty = frTop;

        // With a chat open, the whole panel body belongs to the chat; tabs are neither drawn nor
        // hit-tested.
        if (chatId > 0) { renderChat(ty); return; }

        String[] tabs = tabLabels();
        float tw = 107, gap = 6;
        // Four tabs, each 107 wide with 6 between them, starting 12 in from the panel edge.
        for (int i = 0; i < 4; i++)
            s.uiTabButton(FR_X + 12 + i * (tw + gap), ty - 42, tw, 34, tabs[i], friendsTab == i, 12);

        float cy = ty - 52;
        switch (friendsTab) {
            case TAB_REQUESTS: renderRequests(cy); break;
            case TAB_ADD: renderAdd(cy); break;
            case TAB_PRIVACY: renderPrivacy(cy); break;
            default: renderFriendList(cy); break;
        }
    }

    private String[] tabLabels() {
        int reqs = friends != null ? friends.incoming.size() : 0;
        return new String[]{
                T.t("friends.tab.friends"),
                reqs > 0 ? T.f("friends.tab.requests_n", reqs) : T.t("friends.tab.requests"),
                T.t("friends.tab.add"),
                T.t("friends.tab.privacy")};
    }

    private int visibleRows(float from) {
        // Rows of 46 that fit between from and 54 above the panel bottom, at least 1. For example,
        // from = 560 gives (560-144)/46 = 9.04, so 9 rows.
        return Math.max(1, (int) ((from - (FR_Y + 54)) / FR_ROW));
    }

    private void renderFriendList(float from) {
        int n = friends != null ? friends.friends.size() : 0;
        if (n == 0) {
            s.uiTextWrapped(T.t("social.no_friends"), FR_X + 20, from - 12,
                13, FR_W - 40, MainGameScreen.UI_MUTED, 18, 4);
            return;
        }
        int vis = visibleRows(from);
        // Scroll is clamped so the last page stays full: 12 friends and 9 rows allow offsets 0..3.
        friendsScroll = Math.max(0, Math.min(friendsScroll, Math.max(0, n - vis)));
        for (int i = 0; i < vis && friendsScroll + i < n; i++) {
            NetworkHelper.FriendEntry f = friends.friends.get(friendsScroll + i);
            float ry = from - (i + 1) * FR_ROW;
            s.uiRowHover(FR_X + 12, ry, FR_W - 24, FR_ROW - 4);
            // Status dot is green online and grey offline.
            s.uiFill(FR_X + 20, ry + 17, 10, 10, f.online ? 0.2f : 0.45f, f.online ? 0.85f : 0.45f, f.online ? 0.3f : 0.45f, 1);
            String nm = f.unread > 0 ? T.f("friends.name_unread", f.name, f.unread) : f.name;
            s.uiText(nm, FR_X + 40, ry + 36, 14, 190,
                f.unread > 0 ? MainGameScreen.UI_GOLD : f.online ? com.badlogic.gdx.graphics.Color.WHITE : MainGameScreen.UI_MUTED, 1);
            String info = f.online
                ? T.f("friends.info_online", f.level,
                com.renrarel.shared.models.Vocation.fromId(f.vocationId).displayName, world(f.world))
                : T.f("friends.info_offline", world(f.world));
            s.uiText(info, FR_X + 40, ry + 17, 11, 200, MainGameScreen.UI_MUTED, 1);
            /* Actions: chat + remove. */
            s.uiTabButton(FR_X + FR_W - 206, ry + 6, 96, 30, T.t("friends.btn.chat"), f.unread > 0, 12);
            s.uiTabButton(FR_X + FR_W - 104, ry + 6, 88, 30,
                T.t(confirmRemove == f.id ? "friends.btn.confirm" : "social.remove"),
                confirmRemove == f.id, 12);
        }
        // The arrows appear only when rows overflow, but clickFriends tests them even when they
        // are hidden.
        renderScroll(n > vis);
    }

    private void renderScroll(boolean show) {
        if (!show) return;
        s.uiTabButton(FR_X + 20, FR_Y + 12, 60, 30, "^", false, 14);
        s.uiTabButton(FR_X + 90, FR_Y + 12, 60, 30, "v", false, 14);
    }

    static private String world(String w) {
        return w != null ? w : "";
    }

    /** Flat {kind, index} rows for the requests tab: 0/2 headers, 1 incoming, 3 outgoing. */
    private java.util.ArrayList<int[]> requestRows() {
        java.util.ArrayList<int[]> rows = new java.util.ArrayList<>();
        if (friends == null) return rows;
        rows.add(new int[]{0, -1}); /* section header: received  */
        for (int i = 0; i < friends.incoming.size(); i++) rows.add(new int[]{1, i});
        rows.add(new int[]{2, -1}); /* section header: sent      */
        for (int i = 0; i < friends.outgoing.size(); i++) rows.add(new int[]{3, i});
        return rows;
    }

    private void renderRequests(float from) {
        java.util.ArrayList<int[]> rows = requestRows();
        int vis = visibleRows(from);
        // Same clamp as the friend list, counting header rows as rows.
        friendsScroll = Math.max(0, Math.min(friendsScroll, Math.max(0, rows.size() - vis)));
        for (int i = 0; i < vis && friendsScroll + i < rows.size(); i++) {
            int[] row = rows.get(friendsScroll + i);
            float ry = from - (i + 1) * FR_ROW;
            if (row[0] == 0 || row[0] == 2) {
                boolean in = row[0] == 0;
                int n = in ? friends.incoming.size() : friends.outgoing.size();
                s.uiText(T.f(in ? "friends.received_n" : "friends.sent_n", n),
                    FR_X + 20, ry + 30, 13, FR_W - 40, MainGameScreen.UI_GOLD, 1);
                // The none note sits under the header in the same row.
                if (n == 0) s.uiText(T.t("friends.none"),
                    FR_X + 20, ry + 12, 11, FR_W - 40, MainGameScreen.UI_MUTED, 1);
                continue;
            }
            NetworkHelper.FriendRequestEntry e = row[0] == 1
                ? friends.incoming.get(row[1]) : friends.outgoing.get(row[1]);
            s.uiRowHover(FR_X + 12, ry, FR_W - 24, FR_ROW - 4);
            s.uiText(e.name, FR_X + 22, ry + 36, 14, 200, com.badlogic.gdx.graphics.Color.WHITE, 1);
            s.uiText(T.f("friends.info_online", e.level,
                com.renrarel.shared.models.Vocation.fromId(e.vocationId).displayName, world(e.world)),
                FR_X + 22, ry + 17, 11, 200, MainGameScreen.UI_MUTED, 1);
            // Incoming rows get accept and refuse; outgoing rows get only cancel, in the refuse
            // slot.
            if (row[0] == 1) {
                s.uiTabButton(FR_X + FR_W - 206, ry + 6, 96, 30, T.t("friends.btn.accept"), true, 12);
                s.uiTabButton(FR_X + FR_W - 104, ry + 6, 88, 30, T.t("friends.btn.refuse"), false, 12);
            } else s.uiTabButton(FR_X + FR_W - 104, ry + 6, 88, 30, T.t("friends.btn.cancel"), false, 12);
        }
        renderScroll(rows.size() > vis);
    }

    private void renderAdd(float from) {
        s.uiText(T.t("friends.add_label"), FR_X + 20, from - 12, 13, FR_W - 40, com.badlogic.gdx.graphics.Color.WHITE, 1);
        // The field is 90 below the label; clickFriends' add case uses the same offsets.
        float fy = from - 46 - 44, fw = FR_W - 40;
        field(FR_X + 20, fy, fw, 44, addInput, focus == FOCUS_ADD, T.t("friends.add_placeholder"));
        // The send button is highlighted only when there is text; it stays clickable with an empty
        // field, and sendAdd then does nothing.
        s.uiTabButton(FR_X + 20, fy - 50, fw, 40, T.t("friends.btn.send_request"), addInput.length() > 0, 14);
        s.uiTextWrapped(T.t("friends.add_hint"), FR_X + 20, fy - 66, 12, fw, MainGameScreen.UI_MUTED, 17, 5);
    }

    /** Visibility toggle + who may send me requests: 0=all, 1=party, 2=nobody. */
    private void renderPrivacy(float from) {
        boolean hide = friends != null && friends.hide;
        int who = friends != null ? friends.from : 0;
        float w = FR_W - 40, x = FR_X + 20;
        s.uiText(T.t("friends.privacy.status"), x, from - 12, 13, w, MainGameScreen.UI_GOLD, 1);
        // The visibility toggle is highlighted while hidden; who selects one of the three request
        // options by index.
        s.uiTabButton(x, from - 82, w, 40, T.t(hide ? "friends.privacy.hidden" : "friends.privacy.visible"), hide, 13);
        s.uiTextWrapped(T.t("friends.privacy.hide_hint"), x, from - 92,
            11, w, MainGameScreen.UI_MUTED, 15, 3);

        float fy = from - 160;
        s.uiText(T.t("friends.privacy.requests"), x, fy, 13, w, MainGameScreen.UI_GOLD, 1);
        String[] opts = {T.t("friends.privacy.from_all"), T.t("friends.privacy.from_party"), T.t("friends.privacy.from_nobody")};
        for (int i = 0; i < 3; i++)
            s.uiTabButton(x, fy - 52 - i * 48, w, 40, opts[i], who == i, 13);
        // Shows the unavailable note when the server marks the feature unavailable.
        if (friends != null && !friends.available)
            s.uiText(T.t("friends.unavailable"), x, FR_Y + 36, 11, w, MainGameScreen.UI_RED, 1);
    }

    private void field(float x, float y, float w, float h, StringBuilder sb, boolean focus, String ph) {
        s.uiFill(x, y, w, h, 0, 0, 0, 0.55f);
        s.uiFill(x, y, w, 2, 1, 1, 1, focus ? 0.6f : 0.2f);
        boolean empty = sb.length() == 0;
        // The placeholder shows only when the field is empty and not focused; a focused empty
        // field shows only the caret.
        String t = empty && !focus ? ph : sb.toString();
        // The caret blinks, shown during even half-second periods of the system clock.
        if (focus && System.currentTimeMillis() / 500 % 2 == 0) t += "|";
        while (!empty && t.length() > 1 && s.uiTextW(t, 14) > w - 20) t = t.substring(1);
        s.uiText(t, x + 10, y + h - 12, 14, w - 20,
            empty && !focus ? MainGameScreen.UI_MUTED : com.badlogic.gdx.graphics.Color.WHITE, 1);
    }
    /** Word-wrap cache: rebuilt only when the message set changes. */
    private final java.util.ArrayList<ChatLine> chatLines = new java.util.ArrayList<>();
    /**
     * Cache key: chat id, wrap width and a key built from the messages; a change in any one
     * rebuilds the lines.
     */
    private int linesFor = -1; private float linesWidth; private long linesLastId;

    private java.util.ArrayList<ChatLine> chatLines(float maxW) {
        /* Key mixes the last id, the count and the first id: scroll-back
         * prepends keep the same last id. */
        long last = chatMsgs.isEmpty() ? 0
            : chatMsgs.get(chatMsgs.size() - 1).id
                ^ (long) chatMsgs.size() << 40
                ^ chatMsgs.get(0).id;
        // The key is last id XOR (count shifted left 40) XOR first id, so prepending older
        // messages changes it. For example, ids 10..12 give 12^(3<<40)^10, and adding 9 in front
        // gives 12^(4<<40)^9.
        if (linesFor == chatId && linesWidth == maxW && linesLastId == last) return chatLines;
        chatLines.clear();
        // Headers format the message's at field as a date.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM HH:mm");
        for (NetworkHelper.FriendMessagePacket m : chatMsgs) {
            boolean mine = isMe(m.fromName);
            ChatLine head = new ChatLine();
            head.head = true;
            head.msg = m;
            head.text = (mine ? T.t("friends.you") : m.fromName) + "  "
                + df.format(new java.util.Date(m.at))
                + (m.site ? "  " + T.t("friends.via_site") : "");
            head.color = mine ? MainGameScreen.UI_GOLD
                : com.badlogic.gdx.graphics.Color.valueOf("8fd3ffff");
            chatLines.add(head);
            // Each body is wrapped at maxW; a null body yields one empty line under its header.
            for (String l : wrap(m.body != null ? m.body : "", maxW)) {
                ChatLine ln = new ChatLine();
                ln.text = l;
                ln.color = com.badlogic.gdx.graphics.Color.WHITE;
                ln.msg = m;
                chatLines.add(ln);
            }
        }
        linesFor = chatId;
        linesWidth = maxW;
        linesLastId = last;
        return chatLines;
    }

    /** Word-wrap (long words hard-split by pixels). */
    private java.util.ArrayList<String> wrap(String text, float maxW) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Words are split on single spaces, so runs of spaces become empty words that still add a
        // space when joined.
        for (String word : text.split(" ")) {
            String w = word;
            // A word too wide for a line is cut to its longest prefix that fits (at least one
            // character); any open line is flushed before each piece.
            while (s.uiTextW(w, 13) > maxW && w.length() > 1) {
                int cut = w.length() - 1;
                while (cut > 1 && s.uiTextW(w.substring(0, cut), 13) > maxW) cut--;
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                out.add(w.substring(0, cut));
                w = w.substring(cut);
            }
            String cand = cur.length() == 0 ? w : cur + " " + w;
            // A word starts a new line when adding it would exceed maxW; a word on an empty line
            // is always accepted.
            if (s.uiTextW(cand, 13) <= maxW || cur.length() == 0) { cur.setLength(0); cur.append(cand); }
            else { out.add(cur.toString()); cur.setLength(0); cur.append(w); }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private void renderChat(float from) {
        // A history request that gets no reply for 6 seconds stops blocking the older button and
        // the loading text.
        if (chatLoading && System.currentTimeMillis() - chatLoadingSince > 6000) chatLoading = false;
        s.uiTabButton(FR_X + 12, from - 42, 90, 34, T.t("friends.btn.back"), false, 12);
        NetworkHelper.FriendEntry f = friendById(chatId);
        if (f != null) s.uiText(T.t(f.online ? "friends.online" : "social.offline"),
            FR_X + 112, from - 18, 12, 160, f.online ? MainGameScreen.UI_GREEN : MainGameScreen.UI_MUTED, 1);
        if (chatMore) s.uiTabButton(FR_X + FR_W - 152, from - 42, 140, 34, T.t("friends.btn.older"), false, 11);

        float top = from - 52, bot = FR_Y + 66;
        chatAreaTop = top;
        chatAreaBottom = bot;
        // Width 370 must match the call in clickChat, or the cached lines and the hit-tests would
        // differ.
        java.util.ArrayList<ChatLine> lines = chatLines(370);
        int rows = Math.max(1, (int) ((top - bot) / 18));
        // chatScroll counts lines back from the newest; it is clamped so the window never goes
        // above the first line.
        chatScroll = Math.max(0, Math.min(chatScroll, Math.max(0, lines.size() - rows)));
        if (lines.isEmpty())
            s.uiTextWrapped(T.t(chatLoading ? "friends.loading" : "friends.chat_empty"),
                FR_X + 20, top - 8,
                12, FR_W - 40, MainGameScreen.UI_MUTED, 17, 3);

        int end = lines.size() - chatScroll;
        int start = Math.max(0, end - rows);
        // Drawing starts at the top of the window and moves down 18 per line, so the newest line
        // sits just above bot.
        float y = bot + (end - start) * 18;
        for (int i = start; i < end; i++, y -= 18) {
            ChatLine ln = lines.get(i);
            s.uiText(ln.text, FR_X + 20, y, ln.head ? 11 : 13, 370, ln.color, 1);
            /* Report control on the other person's header lines. */
            if (ln.head && !isMe(ln.msg.fromName))
                s.uiTabButton(FR_X + FR_W - 74, y - 16, 26, 18, confirmReport == ln.msg.id ? "?" : "!",
                    confirmReport == ln.msg.id, 10);
        }
        if (lines.size() > rows) {
            s.uiTabButton(FR_X + FR_W - 40, top - 30, 26, 26, "^", false, 12);
            s.uiTabButton(FR_X + FR_W - 40, bot, 26, 26, "v", false, 12);
        }

        field(FR_X + 12, FR_Y + 12, FR_W - 24 - 100, 44, chatInput, focus == FOCUS_CHAT,
            T.t("friends.chat_placeholder"));
        s.uiTabButton(FR_X + FR_W - 106, FR_Y + 14, 94, 40, T.t("friends.btn.send"), chatInput.length() > 0, 13);
        // A warning shows while a report is armed.
        if (confirmReport > 0)
            s.uiText(T.t("friends.report_confirm"), FR_X + 112, from - 34, 11, 200, MainGameScreen.UI_RED, 1);
    }

    /* --- Input ------------------------------------------------------- */

    private boolean clickFriends(com.badlogic.gdx.math.Vector3 v) {
        if (!friendsOpen) return false;
        // A click outside the panel clears focus and returns false, so the screen can still use
        // the click.
        if (!s.inRect(v, FR_X, FR_Y, FR_W, FR_H)) { focus = FOCUS_NONE; return false; }
        if (s.inRect(v, FR_X + FR_W - 44, FR_Y + FR_H - 44, 34, 34)) { friendsOpen = false; focus = FOCUS_NONE; return true; }
        float ty = frTop;
        // With a chat open, clickChat handles every click inside the panel.
        if (chatId > 0) return clickChat(v, ty);

        float tw = 107, gap = 6;
        for (int i = 0; i < 4; i++) {
            if (s.inRect(v, FR_X + 12 + i * (tw + gap), ty - 42, tw, 34)) {
                // Changing tab resets scroll, focus and the remove arming.
                friendsTab = i; friendsScroll = 0; focus = FOCUS_NONE; confirmRemove = -1; return true;
            }
        }
        float cy = ty - 52;
        int vis = visibleRows(cy);

        /* Scroll up/down buttons. */
        if (s.inRect(v, FR_X + 20, FR_Y + 12, 60, 30)) { friendsScroll = Math.max(0, friendsScroll - vis); return true; }
        if (s.inRect(v, FR_X + 90, FR_Y + 12, 60, 30)) { friendsScroll += vis; return true; }

        switch (friendsTab) {
            case TAB_REQUESTS: clickRequests(v, cy, vis); break;
            case TAB_PRIVACY: {
                boolean hide = friends != null && friends.hide;
                int who = friends != null ? friends.from : 0;
                float x = FR_X + 20, w = FR_W - 40;
                // The visibility toggle resends the current request setting; picking the option
                // already set sends nothing.
                if (s.inRect(v, x, cy - 82, w, 40)) sendPrivacy(!hide, who);
                float fy = cy - 160;
                for (int i = 0; i < 3; i++)
                    if (s.inRect(v, x, fy - 52 - i * 48, w, 40) && who != i) sendPrivacy(hide, i);
                break;
            }
            case TAB_ADD: {
                float fy = cy - 46 - 44, fw = FR_W - 40;
                // Clicks in the add tab focus the field, send the request, or clear focus.
                if (s.inRect(v, FR_X + 20, fy, fw, 44)) focus = FOCUS_ADD;
                else if (s.inRect(v, FR_X + 20, fy - 50, fw, 40)) sendAdd();
                else focus = FOCUS_NONE;
                break;
            }
            default: clickFriendList(v, cy, vis); break;
        }
        return true;
    }

    private void clickFriendList(com.badlogic.gdx.math.Vector3 v, float cy, int vis) {
        int n = friends != null ? friends.friends.size() : 0;
        for (int i = 0; i < vis && friendsScroll + i < n; i++) {
            NetworkHelper.FriendEntry f = friends.friends.get(friendsScroll + i);
            float ry = cy - (i + 1) * FR_ROW;
            // Chat opens the conversation; remove arms first and sends friend action 5 only on a
            // second click of the same row.
            if (s.inRect(v, FR_X + FR_W - 206, ry + 6, 96, 30)) {
                confirmRemove = -1; openChat(f.id, f.name); return;
            }
            if (s.inRect(v, FR_X + FR_W - 104, ry + 6, 88, 30)) {
                if (confirmRemove == f.id) {
                    friendAction(5, null, f.id, 0); confirmRemove = -1;
                } else confirmRemove = f.id;
                return;
            }
        }
        // A click on no button disarms remove.
        confirmRemove = -1;
    }

    private void clickRequests(com.badlogic.gdx.math.Vector3 v, float cy, int vis) {
        java.util.ArrayList<int[]> rows = requestRows();
        for (int i = 0; i < vis && friendsScroll + i < rows.size(); i++) {
            int[] row = rows.get(friendsScroll + i);
            // Header rows have no buttons and are skipped; rows still count toward the vertical
            // step.
            if (row[0] != 1 && row[0] != 3) continue;
            float ry = cy - (i + 1) * FR_ROW;
            NetworkHelper.FriendRequestEntry e = row[0] == 1
                ? friends.incoming.get(row[1]) : friends.outgoing.get(row[1]);
            if (row[0] == 1 && s.inRect(v, FR_X + FR_W - 206, ry + 6, 96, 30)) {
                // Accept sends action 2 with the request id in refId; the right button sends 3 for
                // incoming (refuse) and 4 for outgoing (cancel).
                friendAction(2, null, 0, e.id); return;
            }
            if (s.inRect(v, FR_X + FR_W - 104, ry + 6, 88, 30)) {
                friendAction(row[0] == 1 ? 3 : 4, null, 0, e.id); return;
            }
        }
    }

    private boolean clickChat(com.badlogic.gdx.math.Vector3 v, float from) {
        if (s.inRect(v, FR_X + 12, from - 42, 90, 34)) { closeChat(); return true; }
        // Older history is requested with the id of the oldest loaded message in refId (0 if
        // none); chatLoading blocks repeats.
        if (chatMore && !chatLoading && s.inRect(v, FR_X + FR_W - 152, from - 42, 140, 34)) {
            chatLoading = true; chatLoadingSince = System.currentTimeMillis();
            friendAction(7, null, chatId,
                chatMsgs.isEmpty() ? 0 : chatMsgs.get(0).id);
            return true;
        }
        /* Input field + send. */
        if (s.inRect(v, FR_X + 12, FR_Y + 12, FR_W - 24 - 100, 44)) { focus = FOCUS_CHAT; return true; }
        if (s.inRect(v, FR_X + FR_W - 106, FR_Y + 14, 94, 40)) { sendChat(); return true; }
        /* Line scroll (^ / v strip on the right edge of the chat area). */
        java.util.ArrayList<ChatLine> lines = chatLines(370);
        int rows = Math.max(1, (int) ((chatAreaTop - chatAreaBottom) / 18));
        if (lines.size() > rows) {
            // Paging moves rows-1 lines, leaving one line of overlap; going up is clamped on the
            // next render.
            if (s.inRect(v, FR_X + FR_W - 40, chatAreaTop - 30, 26, 26)) { chatScroll += rows - 1; return true; }
            if (s.inRect(v, FR_X + FR_W - 40, chatAreaBottom, 26, 26)) { chatScroll = Math.max(0, chatScroll - (rows - 1)); return true; }
        }
        /* Report control. */
        int end = lines.size() - chatScroll;
        int start = Math.max(0, end - rows);
        float y = chatAreaBottom + (end - start) * 18;
        for (int i = start; i < end; i++, y -= 18) {
            ChatLine ln = lines.get(i);
            if (!ln.head || isMe(ln.msg.fromName)) continue;
            if (s.inRect(v, FR_X + FR_W - 74, y - 16, 26, 18)) {
                // The first click arms a report; a second click on the same message sends action 9
                // with the message id.
                if (confirmReport == ln.msg.id) {
                    friendAction(9, null, 0, ln.msg.id);
                    confirmReport = -1;
                } else confirmReport = ln.msg.id;
                return true;
            }
        }
        // Any other click in the chat disarms the report; with mobileUi on it also clears focus.
        confirmReport = -1;
        if (s.game().mobileUi) focus = FOCUS_NONE;
        return true;
    }

    /** Wheel scrolling for the list (negative amount = up). */
    boolean scroll(float amount, com.badlogic.gdx.math.Vector3 v) {
        if (!friendsOpen || !s.inRect(v, FR_X, FR_Y, FR_W, FR_H)) return false;
        // In chat each wheel step moves 3 lines and a negative amount goes back in time: amount -1
        // adds 3 to chatScroll. The list moves one row per step the other way.
        if (chatId > 0) chatScroll = Math.max(0, chatScroll - Math.round(amount) * 3);
        else friendsScroll = Math.max(0, friendsScroll + Math.round(amount));
        return true;
    }

    /** Click hook: popup first, then the friends panel. */
    boolean handleClick(com.badlogic.gdx.math.Vector3 v) {
        // The popup's click test returns true for any click while it is open, so the panel below
        // gets nothing.
        if (clickPopup(v)) return true; /* popup is modal above the panel */
        return clickFriends(v);
    }

    /** ESC priority: popup -> field focus -> chat -> panel. */
    boolean handleEscape() {
        // Each press undoes one layer and returns true; false only when nothing social is open, so
        // the screen can handle the key.
        if (popup != null) { popup = null; return true; }
        if (friendsOpen && focus != FOCUS_NONE) { focus = FOCUS_NONE; return true; }
        if (friendsOpen && chatId > 0) { closeChat(); return true; }
        if (friendsOpen) { friendsOpen = false; return true; }
        return false;
    }
}
