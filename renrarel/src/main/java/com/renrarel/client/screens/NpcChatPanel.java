/*
 * Runs a conversation with one NPC at a time: server talk packets open, fill and end the panel,
 * while the player's keyword clicks, Enter and the bye button send say packets back through the
 * screen. Each message goes into a capped history, which is re-wrapped into lines only when the
 * dirty flag is set and is drawn from its newest ten lines. Render records where each clickable
 * keyword was drawn, and handleClick tests clicks against those rects, so a click can only hit
 * keywords from the previous frame. Once a conversation ends, input is refused and render hides
 * the panel about 1.5 seconds later.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

// the npc conversation panel: a chat log with clickable {keyword}s and a
// text input.
class NpcChatPanel {

  /**
   * Oldest entries are dropped past this count, so the log keeps at most 60 messages.
   */
  private static final int MAX_HISTORY = 60;
  private static final float X = 330, Y = 120, W = 620, TOP = 420, H = 300;
  private static final float IN_X = 348, IN_W = 584, INPUT_Y = 136, INPUT_H = 34;
  private static final float LOG_TOP = 368, LOG_BOTTOM = 180, LINE_H = 18, TEXT_PX = 11, BYE_W = 90;

  private static final Color MINE = new Color(0.65f, 0.85f, 1f, 1f);
  private static final Color FIELD_ENDED = new Color(1, 1, 1, 0.2f);

  private final MainGameScreen screen;
  private int npcId = -1;
  private String npcName;
  private final List<String[]> history = new ArrayList<>(); // {speaker, text}
  private final StringBuilder input = new StringBuilder();
  private boolean typing;
  private boolean ended;
  /**
   * Wall-clock time in milliseconds after which render hides an ended panel; 0 means no hide is
   * pending.
   */
  private long hideAt;
  // keyword hit rects from the last render, x,y,w,h per entry, 1:1 with
  // kwWords
  private final FloatArray kwRects = new FloatArray();
  private final List<String> kwWords = new ArrayList<>();

  NpcChatPanel(MainGameScreen screen) {
    this.screen = screen;
  }

  boolean isOpen() {
    return npcId >= 0;
  }

  /**
   * True only while a conversation is live; the input paths and say check this, so an ended panel
   * still shows but accepts nothing.
   */
  boolean capturing() {
    return isOpen() && !ended;
  }

  boolean typing() {
    return typing && capturing();
  }

  void stopTyping() {
    typing = false;
  }

  /**
   * A packet without open is used only if it targets the NPC already shown; for example, a late
   * message from another NPC after closing is dropped.
   */
  void onTalk(NetworkHelper.NpcTalkPacket p) {
    if (!p.open && !(isOpen() && p.npcId == npcId)) return;
    // Non-open packets for another NPC returned above, so this resets only on an open packet,
    // which starts a fresh history and input even for the same NPC.
    if (p.open || p.npcId != npcId) {
      npcId = p.npcId;
      npcName = p.npcName;
      title = npcName != null ? npcName.toUpperCase() : "NPC";
      history.clear();
      dirty = true;
      input.setLength(0);
      inputVersion++;
      ended = false;
      hideAt = 0;
    }
    if (p.text != null && !p.text.isEmpty()) add(npcName, p.text);
    // A closing packet's last line is added first, and the delay lets it be read before render
    // hides the panel.
    if (p.close) {
      ended = true;
      hideAt = System.currentTimeMillis() + 1500;
    }
  }

  /**
   * Appends one message and marks the layout for rebuild; trimming from the front keeps the newest
   * MAX_HISTORY entries.
   */
  private void add(String speaker, String text) {
    history.add(new String[] {speaker, text});
    while (history.size() > MAX_HISTORY) history.remove(0);
    dirty = true;
  }

  // sent by a keyword click, Enter or bye
  private void say(String text) {
    // Blank text or an ended or closed panel sends nothing; the echo is stored under speaker
    // "You", which ensureLayout uses to mark the player's own lines.
    if (!capturing() || text == null || text.isBlank()) return;
    String msg = text.trim();
    // The echo and the packet both use the trimmed, cut text, so at most 120 characters reach the
    // server.
    if (msg.length() > 120) msg = msg.substring(0, 120);
    add("You", msg);
    NetworkHelper.NpcSayPacket p = new NetworkHelper.NpcSayPacket();
    p.npcId = npcId;
    p.text = msg;
    screen.sendToServer(p);
  }

  // closes the panel locally; a live conversation sends "bye" first
  void close() {
    // The bye goes out before npcId is cleared because say needs the current id; its echo is wiped
    // by the history clear just after.
    if (capturing()) say("bye");
    typing = false;
    npcId = -1;
    history.clear();
    dirty = true;
    input.setLength(0);
    inputVersion++;
  }

  void keyTyped(char c) {
    if (!capturing()) return;
    if (c < 32 || c >= 127) return; // printables only
    if (input.length() < 120) {
      input.append(c);
      inputVersion++;
    }
  }

  /**
   * Returns true for every key while capturing, not only the three handled ones, so no key reaches
   * the game until the chat ends.
   */
  boolean keyDown(int keycode) {
    if (!capturing()) return false;
    if (keycode == Input.Keys.BACKSPACE) {
      if (input.length() > 0) {
        input.setLength(input.length() - 1);
        inputVersion++;
      }
    } else if (keycode == Input.Keys.ENTER) {
      say(input.toString());
      input.setLength(0);
      inputVersion++;
    } else if (keycode == Input.Keys.ESCAPE) {
      close();
    }
    return true; // world never moves while chatting
  }

  // history is wrapped into lines at the rendered text width; a {word}
  // becomes a clickable keyword shown without the braces.
  private boolean dirty = true;

  // one word of a laid-out line; kw is set when the word is a keyword
  private static final class Part {
    final String text, kw;
    final float x, w;
    Part(String text, String kw, float x, float w) {
      this.text = text; this.kw = kw; this.x = x; this.w = w;
    }
  }

  private static final class Line {
    final Part[] parts;
    final boolean mine;
    Line(Part[] p, boolean mine) { this.parts = p; this.mine = mine; }
  }

  /**
   * Wrapped lines built from history; they match history only while dirty is false.
   */
  private final List<Line> lines2 = new ArrayList<>();

  /**
   * The first line starts with the speaker prefix at x 0 and places words left to right one space
   * width apart; wrapped lines restart at x 0 without a prefix.
   */
  private void layout(String speaker, String text, float wrap, boolean mine,
      float letterGap) {
    List<Part> parts = new ArrayList<>();
    String prefix = (mine ? T.t("misc.you") : speaker) + ": ";
    float x = screen.uiTextW(prefix, TEXT_PX);
    parts.add(new Part(prefix, null, 0, x));
    x += letterGap;
    for (String w : text.split(" ")) {
      if (w.isEmpty()) continue;
      String kw = null;
      // Only the first brace pair in a word counts and the text around it is kept: "{job}," shows
      // as "job," with keyword "job". Braces in the wrong order leave the word plain.
      int o = w.indexOf('{'), c = w.indexOf('}');
      if (o >= 0 && c > o) {
        kw = w.substring(o + 1, c);
        w = w.substring(0, o) + kw + w.substring(c + 1);
      }
      float ww = screen.uiTextW(w, TEXT_PX);
      // A word that would pass the wrap width starts a new line; the x > 0 check keeps a word
      // wider than a whole line from leaving an empty line, so it overflows instead.
      if (x + ww > wrap && !parts.isEmpty() && x > 0) {
        lines2.add(new Line(parts.toArray(new Part[0]), mine));
        parts = new ArrayList<>();
        x = 0;
      }
      parts.add(new Part(w, kw, x, ww));
      x += ww + letterGap;
    }
    if (!parts.isEmpty()) lines2.add(new Line(parts.toArray(new Part[0]), mine));
  }

  /**
   * The full relayout runs only after a history change, so steady frames reuse the lines; the wrap
   * width is the input width less 12 px.
   */
  private void ensureLayout() {
    if (!dirty) return;
    dirty = false;
    lines2.clear();
    // width of a space: "a a" minus "aa"
    float letterGap = screen.uiTextW("a a", TEXT_PX) - screen.uiTextW("aa", TEXT_PX);
    for (String[] e : history)
      layout(e[0], e[1], IN_W - 12, "You".equals(e[0]), letterGap);
  }

  private String title = "NPC";
  private String inputText = ""; private int inputBuilt = -1;
  private String inputTextCursor = "|";
  private int inputVersion;      // bumped on every edit of input

  /**
   * Rebuilds the shown strings only when inputVersion moved since the last build, so frames
   * without edits allocate nothing; inputBuilt starting at -1 forces the first build.
   */
  private void ensureInputText() {
    if (inputBuilt == inputVersion) return;
    inputBuilt = inputVersion;
    inputText = input.toString();
    inputTextCursor = inputText + "|";
  }

  void render() {
    if (!isOpen()) return;
    // Hiding only clears npcId; history stays until the next open packet or close clears it.
    if (ended && hideAt > 0 && System.currentTimeMillis() > hideAt) {
      npcId = -1;
      return;
    }
    // Hit rects are rebuilt from what this frame draws, so they follow scrolling and wrapping.
    kwRects.clear();
    kwWords.clear();

    screen.uiPanel(X, Y, W, H);
    screen.uiPanelTitle(X, TOP, W, title);

    ensureLayout();
    int from = Math.max(0, lines2.size() - 10);
    Vector3 m = screen.uiMouse();
    for (int li = from; li < lines2.size(); li++) {
      Line line = lines2.get(li);
      float y = LOG_TOP - (li - from) * LINE_H;
      // keywords get a hover highlight and an underline
      for (Part p : line.parts) {
        float px = IN_X + 6 + p.x;
        Color col = p.kw != null ? MainGameScreen.UI_GOLD
                : (line.mine ? MINE : Color.WHITE);
        // Keywords of an ended chat stay gold but get no highlight, underline or hit rect, so they
        // can't be clicked.
        if (p.kw != null && !ended) {
          if (screen.inRect(m, px - 2, y - LINE_H + 2, p.w + 4, LINE_H))
            screen.uiFill(px - 2, y - LINE_H + 3, p.w + 4, LINE_H - 2,
                1f, .84f, .3f, 0.18f);
          screen.uiFill(px, y - LINE_H + 4, p.w, 1, col.r, col.g, col.b, 0.8f);
          kwRects.add(px - 2, y - LINE_H + 2, p.w + 4, LINE_H);
          kwWords.add(p.kw);
        }
        screen.uiText(p.text, px, y - 2, TEXT_PX, p.w + 2, col, 1f);
      }
    }

    // input field (Enter sends, Esc or bye leaves)
    screen.uiFill(IN_X, INPUT_Y, 484, INPUT_H, 0.02f, 0.025f, 0.035f, 1);
    screen.drawOutlineBox(IN_X, INPUT_Y, 484, INPUT_H, 2,
            ended ? FIELD_ENDED : MainGameScreen.UI_ACTIVE);
    ensureInputText();
    // The cursor shows in the first half of every second, and only while capturing.
    boolean cur = capturing() && System.currentTimeMillis() % 1000 < 500;
    String shown = cur ? inputTextCursor : inputText;
    if (ended)
      screen.uiText(T.t("npc.ended"), IN_X + 10, 160, TEXT_PX, 464, MainGameScreen.UI_MUTED, 1);
    else if (input.length() == 0)
      screen.uiText(T.t("npc.type_hint"), IN_X + 10, 160, TEXT_PX, 464, MainGameScreen.UI_MUTED, 1);
    else
      screen.uiText(shown, IN_X + 10, 160, 12, 464, Color.WHITE, 1);
    screen.uiTabButton(842, INPUT_Y, BYE_W, INPUT_H,
            T.t(ended ? "misc.close" : "npc.bye"), false, 13);
  }

  // returns true when the chatbox consumed the click
  boolean handleClick(Vector3 m) {
    // Clicks outside the panel fall through to the game; inside, the bye button is checked first,
    // then the input field, then the keyword rects.
    if (!isOpen() || !screen.inRect(m, X, Y, W, H)) return false;
    if (screen.inRect(m, 842, INPUT_Y, BYE_W, INPUT_H)) {
      close();
      return true;
    }
    // In an ended chat a field click clears the typing flag instead of setting it.
    if (screen.inRect(m, IN_X, INPUT_Y, 486, INPUT_H)) {
      typing = !ended;
      return true;
    }
    // Each keyword takes four floats in items, so entry i sits at 4i to 4i+3; the loop is bounded
    // by kwWords, which grows in step with the rects.
    float[] r = kwRects.items;
    for (int i = 0; i < kwWords.size(); i++)
      if (screen.inRect(m, r[i * 4], r[i * 4 + 1], r[i * 4 + 2], r[i * 4 + 3])) {
        say(kwWords.get(i));
        return true;
      }
    return true; // modal: swallow the click
  }
}
