/*
 * Draws and handles taps for the vault NPC window in two layouts: a fixed 1280-wide HUD layout
 * with bank, vault and inventory tabs plus a modal transfer popup, and a classic layout whose
 * positions are computed from the window rectangle. Each render method has a matching tap handler
 * that repeats its geometry, so the two must change together. All selection state (selected tab,
 * item page, selected item, NPC data, character gold) lives on the owning screen `s`, which this
 * class reads and updates. The popup's fields are shared by the stage-1 item view, the stage-2
 * amount slider and `sendVaultTransfer`, which turns the chosen amount into a deposit, withdraw,
 * buy or sell packet.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.renrarel.client.i18n.T;
import com.renrarel.shared.NetworkHelper;

// ────────────────────────────────────────────────────────────
//  Vault NPC window: Rucoy-style bank / vault / inventory tabs,
//  the classic windowed variant, and the "Select Amount" transfer
//  popup.
// ────────────────────────────────────────────────────────────
public class VaultPanel {
   /**
    * Owning screen; every batch, font helper, texture, network client and NPC/selection field used
    * here is reached through it.
    */
   final MainGameScreen s;
   public VaultPanel(MainGameScreen s) { this.s = s; }
   /**
    * Deposit/Withdraw button size and baseline in HUD coordinates, where y grows upward (the + row
    * sits above the − row).
    */
   public static final float VT_BTN_W = 257f, VT_BTN_H = 83f, VT_BTN_Y = 103f;
   /**
    * Horizontal centres of the three tabs; a tab's left edge is the centre minus half of VT_TAB_W,
    * so 295 − 128.5 = 166.5 for the first.
    */
   public static final float[] VT_TAB_CX = {295f, 640f, 985f};
   public float vtTabScale;
   /**
    * Index 0 is the most significant digit; getBankDigitsAmount reads the array left to right, so
    * the maximum is 999,999,999.
    */
   public final int[] bankDigits = new int[9];   // 9-digit bank amount being built
   /**
    * Font scale factors recomputed by updateVaultFontScales so text reaches a fixed pixel cap
    * height whatever the skin font's native size.
    */
   public float vtDigitScale, vtGoldScale, vtBtnScale, vtSignScale, vtCapScale;
   /**
    * Stage 1 is entered by openTransferPopup; stage 2 is reached only from the OK handler when
    * more than one unit can be moved.
    */
   int vtPopupStage = 0;           // 0 closed, 1 item info, 2 Select Amount
   /**
    * One of POP_DEPOSIT, POP_WITHDRAW, POP_BUY or POP_SELL; decides the packet type, the OK label
    * and colour, and whether a price row is drawn.
    */
   int vtPopupMode = 0;
   long vtPopupUnitPrice = 0;      // 0 for vault transfers
   int  vtPopupInstanceId = -1;   // item instance id (vault or inventory)
   int  vtPopupTemplateId = -1;   // item template shown in the popup
   /**
    * Upper bound of the slider; openTransferPopup raises any value below 1 to 1.
    */
   int  vtPopupMax = 1;
   /**
    * Kept in 1..vtPopupMax by the ± handlers and setVaultAmountFromX.
    */
   public int vtPopupAmount = 1;
   boolean vtPopupHighlight = false;
   /**
    * Set when a tap lands on the slider bar; renderPopup then follows the held pointer each frame
    * and clears it on release.
    */
   boolean vtSliderDragging = false;
   boolean vtPopupFixedQty = false;   // true: OK sends the full quantity, no amount picker
   public static final String[] VT_TAB_NAMES = {"game2.tab.bank","game2.tab.vault","game2.tab.inventory"};
    public static final float VT_TAB_W=257f, VT_TAB_H=54f, VT_TAB_Y=474f;
    public static final float VT_DIG_W = 50f, VT_DIG_H = 54f, VT_DIG_X = 657f, VT_DIG_STEP = 61f;
    public static final float VT_PLUS_Y = 362f, VT_DIG_MID = 321f, VT_MINUS_Y = 231f;
    /**
     * Capacity bar rectangle; its tap is consumed in handleRucoyClick without any action.
     */
    public static final float VT_INC_X=641f, VT_INC_Y=50f, VT_INC_W=517f, VT_INC_H=47f;        // green Increase vault capacity bar
    /**
     * Gold numbers are right-aligned to VT_GOLD_RIGHT and the coin icon sits 9px to its right,
     * centred on each row's y.
     */
    public static final float VT_GOLD_RIGHT=544f, VT_GOLD_ROW1=385f, VT_GOLD_ROW2=299f, VT_GOLD_ICON=40f;
    public static final float VT_DEP_X=641f, VT_WDR_X=944f;
    public static final float VT_CAP_TOP = 90f, VT_CAP_X = 212f;
    /**
     * Used only as a display value and as the minimum number of vault slots that the pager covers.
     */
    public static final int VAULT_CAPACITY = 80;
    public static final float VT_GRID_TOP=459f;   // item slot tops start here
    /**
     * Pager panel on the right edge; page bars are drawn 10px above its top.
     */
    public static final float VT_PAGE_X=1096.5f, VT_PAGE_Y=125f, VT_PAGE_W=77f, VT_PAGE_H=307f;   // pager panel y=125 h=307
   
   // ── Select Amount popup layout (HUD coordinates)
   public static final float VP_SLOT_S = 80f;
   /**
    * Item slot of the popup; with size 80 it is centred at x = 640 on the 1280-wide HUD.
    */
   public static final float VP_SLOT_X = 600f, VP_SLOT_Y = 537f;
   public static final float VP_NAME_TOP = 527f;
   public static final float VP_MINUS_X = 303f, VP_PLUS_X = 931f, VP_SIGN_Y = 362f, VP_SIGN_S = 52f;
   public static final float VP_AMOUNT_LBL_X = 428f;
   public static final float VP_AMOUNT_VAL_X = 702f;
   public static final float VP_AMOUNT_TOP = 349f;
   /**
    * Slider rail; setVaultAmountFromX maps x from VP_BAR_X to VP_BAR_X + VP_BAR_W onto amounts
    * 1..vtPopupMax.
    */
   public static final float VP_BAR_X = 382f, VP_BAR_Y = 370f, VP_BAR_W = 534f, VP_BAR_H = 36f;   // light rail
   public static final float VP_KNOB_W = 44f, VP_KNOB_H = 54f;
   /**
    * OK and Cancel plates share the baseline and height; handlePopupClick tests the same
    * rectangles.
    */
   public static final float VP_OK_X = 339f, VP_OK_W = 256f, VP_CANCEL_X = 683f, VP_CANCEL_W = 260f, VP_BTN_Y = 147f, VP_BTN_H = 82f;
   public static final float VP_SEL_TOP = 681f;  // "Select amount" title row
   // popup transfer modes
   public static final int POP_DEPOSIT=0, POP_WITHDRAW=1, POP_BUY=2, POP_SELL=3;
   /**
    * Resets the font scale to 1 so getCapHeight returns the unscaled cap height, then divides
    * target pixel heights by it; with a 20px cap height the tab scale is 30/20 = 1.5 and the digit
    * scale 44/20 = 2.2.
    */
   public void updateVaultFontScales() {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      f.getData().setScale(1f);
      // Clamped to at least 1 so a font with zero cap height cannot cause a division by zero.
      float cap = Math.max(1f, f.getCapHeight());
      vtTabScale   = 30f / cap;
      vtDigitScale = 44f / cap;
      vtGoldScale  = 40f / cap;
      vtBtnScale   = 34f / cap;
      vtCapScale   = vtTabScale;             // tab labels
      vtSignScale  = vtGoldScale;            // coin and +/- glyphs
   }
   
   /** TRUE while a qty popup is open. */
   public boolean isPopupOpen() { return vtPopupStage != 0; }
   /** Reset the 9-digit bank amount being entered. */
   public void resetBankDigits() { java.util.Arrays.fill(bankDigits, 0); }
   /**
    * openTransferPopup clears this flag, so a caller wanting the full-quantity mode must call this
    * after opening the popup.
    */
   public void setFixedQty(boolean vtPopupFixedQty) { this.vtPopupFixedQty = vtPopupFixedQty; }
   // Scales `text` to FIT w×h in current skin font metrics.
   private float fitScale(com.badlogic.gdx.graphics.g2d.BitmapFont f, String text, float w, float h) {
      // Measures at scale 1 so the ratio below is independent of whatever scale the font was left
      // at.
      f.getData().setScale(1f);
      com.badlogic.gdx.graphics.g2d.GlyphLayout g = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, text);
      // Takes the smaller of the width and height ratios so the text fits both ways; for a 200×20
      // text in a 349×35 box, sw = 1.745 and sh = 1.75, giving 1.745. An empty dimension gives a
      // ratio of 1.
      float sw = (g.width  > 0) ? w / g.width  : 1f;
      float sh = (g.height > 0) ? h / g.height : 1f;
      return Math.min(sw, sh);
   }
   /** Vault items from the current NPC data, or an empty list. */
   public java.util.List<NetworkHelper.NpcVaultItemInfo> getVaultItems() {
      // Falls back to a fresh empty list when no NPC data or vault list exists, so callers can
      // index and size the result without null checks.
      if (s.currentNpcData != null && s.currentNpcData.vaultItems != null)
         return s.currentNpcData.vaultItems;
      return new java.util.ArrayList<NetworkHelper.NpcVaultItemInfo>();
   }
    // ── slot grid: 10×4 = 40 per page, 83px slots on a 90px step.
    private static final int VT_COLS = 10, VT_PER_PAGE = 40;
    private static final float VT_GRID_X = 193.5f;
    private static final float VT_SLOT = 83f, VT_DIST = 90f;
    /**
     * Slot index to HUD position in a 10-column grid; slot 13 is column 3, row 1, so x = 193.5 +
     * 3·90 = 463.5 and y = 459 − 90 − 83 = 286 (the bottom edge of the slot).
     */
    public float vtSlotX(int i) { return VT_GRID_X + (i % VT_COLS) * VT_DIST; }
    public float vtSlotY(int i) { return VT_GRID_TOP - (i / VT_COLS) * VT_DIST - VT_SLOT; }
   
   /**
    * Covers at least VAULT_CAPACITY slots, so an empty vault still shows ceil(80/40) = 2 pages; 95
    * stored items give ceil(95/40) = 3.
    */
   public int vaultPageCount() { return Math.max(1, (int)Math.ceil(Math.max(VAULT_CAPACITY, getVaultItems().size()) / (float)VT_PER_PAGE)); }
   
   /**
    * Pages for the inventory grid, e.g. 50 inventory slots give ceil(50/40) = 2; never fewer than
    * 1.
    */
   public int vaultInventoryPageCount() { return Math.max(1, (int)Math.ceil(s.getMaxInventorySlots() / (float)VT_PER_PAGE)); }
   
   /**
    * Vault shortcut into openTransferPopup: depositing picks POP_DEPOSIT, otherwise POP_WITHDRAW,
    * always with a unit price of 0 so no price row is drawn.
    */
   public void openVaultPopup(boolean depositing, int id, int templateId, int stackMax, boolean highlight) {
      openTransferPopup(depositing ? POP_DEPOSIT : POP_WITHDRAW, id, templateId, stackMax, 0);
   }

    /** Open the "Select amount" popup for any transfer mode; buy and
     *  sell also show the total price. */
   public void openTransferPopup(int mode, int instanceId, int templateId, int max, long unitPrice) {
      // Every open starts at stage 1 (item info); the amount slider is reached only through the OK
      // button.
      vtPopupStage = 1; vtPopupMode = mode; vtPopupUnitPrice = unitPrice;
      vtPopupInstanceId = instanceId; vtPopupTemplateId = templateId;
      // The amount starts at the maximum; the OK handler sets it again when moving to stage 2 (1
      // for buy, the maximum otherwise).
      vtPopupMax = Math.max(1, max); vtPopupAmount = vtPopupMax;
       vtPopupHighlight = false;
      vtSliderDragging = false; vtPopupFixedQty = false;
   }
   
   /**
    * Only the stage and drag flag are cleared; the other popup fields keep their values until the
    * next openTransferPopup overwrites them.
    */
   public void closePopup() { vtPopupStage = 0; vtSliderDragging = false; }
   
   /**
    * Builds one packet from the popup's mode: deposit and sell carry the player item instance id,
    * withdraw the vault instance id, buy the template id. Nothing is sent when no NPC is known,
    * and only buy and sell are reported to the screen through noteTradeRequest.
    */
   public void sendVaultTransfer(int amount) {
      if (s.currentNpcData == null || s.currentNpcData.npc == null) return;
      if (vtPopupMode == POP_DEPOSIT) {
         NetworkHelper.NpcVaultDepositPacket p = new NetworkHelper.NpcVaultDepositPacket();
         p.npcId = s.currentNpcData.npc.id; p.playerItemInstanceId = vtPopupInstanceId; p.amount = amount;
         s.game.client.sendTCP(p);
      } else if (vtPopupMode == POP_WITHDRAW) {
         NetworkHelper.NpcVaultWithdrawPacket p = new NetworkHelper.NpcVaultWithdrawPacket();
         p.npcId = s.currentNpcData.npc.id; p.vaultItemInstanceId = vtPopupInstanceId; p.amount = amount;
         s.game.client.sendTCP(p);
      } else if (vtPopupMode == POP_BUY) {
         NetworkHelper.NpcBuyPacket p = new NetworkHelper.NpcBuyPacket();
         p.npcId = s.currentNpcData.npc.id; p.templateId = vtPopupTemplateId; p.amount = amount;
         s.game.client.sendTCP(p);
         s.noteTradeRequest(POP_BUY);
      } else if (vtPopupMode == POP_SELL) {
         NetworkHelper.NpcSellPacket p = new NetworkHelper.NpcSellPacket();
         p.npcId = s.currentNpcData.npc.id; p.playerItemInstanceId = vtPopupInstanceId; p.amount = amount;
         s.game.client.sendTCP(p);
         s.noteTradeRequest(POP_SELL);
      }
   }
   
   /** Total line: price label (buy) or "you get" label, the total in
    *  gold (red when a buy can't be afforded) and a coin. total =
    *  unitPrice × qty. */
   private void drawPopupPrice(com.badlogic.gdx.graphics.g2d.BitmapFont f, float cap, float rowY, int qty) {
      // Label and total are drawn at a 30px cap height, independent of the caller's current scale.
      f.getData().setScale(30f / cap);
      // The product is computed in long, so large unit prices times large quantities do not wrap;
      // a unit price of 150 and qty 4 give 600.
      long total = vtPopupUnitPrice * (long)qty;
      // Only buying can be unaffordable; deposit, withdraw and sell always draw the total in gold.
      boolean canAfford = (vtPopupMode != POP_BUY) || (s.charInfo != null && s.charInfo.gold >= total);   // buy red if broke
       String label = T.t(vtPopupMode == POP_BUY ? "game2.price_label" : "game2.you_get_label");
      String num   = s.formatThousands(total);
      com.badlogic.gdx.graphics.g2d.GlyphLayout g1 = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, label);
      com.badlogic.gdx.graphics.g2d.GlyphLayout g2 = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, num);
      // center the two runs + a 30px coin
      float coinW = 30f, gap = 8f;
      float total_w = g1.width + g2.width + gap + coinW;
      // Centres the whole run across the 1280-wide HUD; a 100px label and a 60px number give
      // total_w = 198 and x0 = 541.
      float x0 = (1280f - total_w) / 2f;
      s.drawShadowText(f, label, x0, rowY, Color.WHITE, 2f);
      s.drawShadowText(f, num, x0 + g1.width, rowY, canAfford ? Color.GOLD : Color.valueOf("ff6b6bff"), 2f);
      if (s.texGoldIcon != null)
         s.game.batch.draw(s.texGoldIcon, x0 + g1.width + g2.width + gap, rowY - g1.height / 2f - 15f, coinW, coinW);
   }
   
   /** Map a slider x position to an amount in 1..vtPopupMax. */
   public void setVaultAmountFromX(float x) {
      // Clamps the pointer to the rail, then maps it linearly; with max 11 and x = 649, frac =
      // 267/534 = 0.5 and the amount is round(0.5·10 + 1) = 6. The outer max keeps it at least 1
      // when vtPopupMax is 1.
      float frac = Math.max(0f, Math.min(1f, (x - VP_BAR_X) / VP_BAR_W));
      vtPopupAmount = Math.max(1, Math.round(frac * (vtPopupMax - 1) + 1f));
   }
   
   /** Transfer popup: stage 1 shows the item info (plus the price for
    *  buy/sell), stage 2 the "Select amount" slider with +/- boxes and
    *  the live total; OK/Cancel plates below. */
   public void renderPopup() {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      f.getData().setScale(1f); float capHeight = Math.max(1f, f.getCapHeight());
      // Darkens the whole screen at 72% opacity before the popup content is drawn on top.
      s.popupCover(0.72f, true);   // full-screen cover
      if (vtPopupStage == 2) {
         // The "Select amount" title is drawn only in stage 2, centred across the HUD.
         f.getData().setScale(34f / capHeight);
         String cap = T.t("game2.select_amount");
         com.badlogic.gdx.graphics.g2d.GlyphLayout cg = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, cap);
         s.drawShadowText(f, cap, (1280f - cg.width) / 2f, VP_SEL_TOP, Color.WHITE, 3f);
      }
       NetworkHelper.ItemTemplate tpl = s.game.itemTemplates.get(vtPopupTemplateId);
      boolean priced = (vtPopupMode == POP_BUY || vtPopupMode == POP_SELL);
       // Stage 1 with a known template shows the full item info card; any other case (stage 2, or
       // no template) falls through to the compact slot and name view.
       if (vtPopupStage == 1 && tpl != null) {                   // BUY = base qty 1; others vtPopupMax
         // A temporary ItemInfo for the card: buy shows a single unit, other modes the stack size
         // being moved.
         NetworkHelper.ItemInfo buyItem = new NetworkHelper.ItemInfo(-1, tpl.id, tpl.name, (vtPopupMode == POP_BUY) ? 1 : Math.max(1, vtPopupMax), -1);
         s.renderItemInfo(tpl, buyItem, 291f);
         // The stage-1 price line shows the whole stack's total when fixed quantity is set,
         // otherwise the price of one unit.
         if (priced) drawPopupPrice(f, capHeight, 273f, vtPopupFixedQty ? vtPopupMax : 1);   // fixed qty / initial 1
      } else {
         // The slot badge shows vtPopupMax, the full available quantity, not the amount currently
         // selected.
         s.drawRucoyItemSlotSized(VP_SLOT_X, VP_SLOT_Y, VP_SLOT_S, vtPopupTemplateId, vtPopupMax, vtPopupHighlight);
         String pn = (tpl != null && tpl.name != null) ? tpl.name : "Item";
         f.getData().setScale(32f / capHeight);
         com.badlogic.gdx.graphics.g2d.GlyphLayout pg = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, pn);
         s.drawShadowText(f, pn, (1280f - pg.width) / 2f, VP_NAME_TOP, Color.WHITE, 3f);
         // In stage 2 the total follows vtPopupAmount, so it changes as the slider or ± boxes
         // move.
         if (priced && vtPopupStage == 2) drawPopupPrice(f, capHeight, 297f, vtPopupAmount);   // total tracks amount
      }
      if (vtPopupStage == 2) {
         // live slider drag (tracks the finger while held)
         if (vtSliderDragging) {
            // Polled each frame: while the pointer is held, its screen position is unprojected
            // through the HUD viewport into HUD x and fed to the slider; releasing ends the drag.
            if (com.badlogic.gdx.Gdx.input.isTouched()) {
               com.badlogic.gdx.math.Vector3 v = new com.badlogic.gdx.math.Vector3(com.badlogic.gdx.Gdx.input.getX(), com.badlogic.gdx.Gdx.input.getY(), 0);
               s.hudViewport.unproject(v); setVaultAmountFromX(v.x);
            } else vtSliderDragging = false;
         }
         // two ± boxes
         s.drawOutlineBox(VP_MINUS_X, VP_SIGN_Y, VP_SIGN_S, VP_SIGN_S, 4f, Color.WHITE);
         f.getData().setScale(40f / capHeight);
         s.drawCenteredShadow(f, "-", VP_MINUS_X + VP_SIGN_S / 2f, VP_SIGN_Y + VP_SIGN_S / 2f, Color.WHITE, 2f);
         s.drawOutlineBox(VP_PLUS_X, VP_SIGN_Y, VP_SIGN_S, VP_SIGN_S, 4f, Color.WHITE);
         s.drawCenteredShadow(f, "+", VP_PLUS_X + VP_SIGN_S / 2f, VP_SIGN_Y + VP_SIGN_S / 2f, Color.WHITE, 2f);
          s.game.batch.setColor(Color.valueOf("ecececff"));   // light-grey rail
         s.game.batch.draw(s.whitePixel, VP_BAR_X, VP_BAR_Y, VP_BAR_W, VP_BAR_H);
         // dark knob at the value
         float frac = (vtPopupMax > 1) ? ((vtPopupAmount - 1) / (float)(vtPopupMax - 1)) : 1f;
         // The travel is shortened by the knob width so the knob never overhangs the rail's right
         // edge.
         float kx = VP_BAR_X + frac * (VP_BAR_W - VP_KNOB_W);
          s.game.batch.setColor(Color.valueOf("e6e6e6ff"));                  // light outline
          s.game.batch.draw(s.whitePixel, kx - 2f, VP_BAR_Y - 11f, VP_KNOB_W + 4f, VP_KNOB_H + 4f);
          s.game.batch.setColor(Color.valueOf("3a3a3aff"));                  // dark body
          s.game.batch.draw(s.whitePixel, kx, VP_BAR_Y - 9f, VP_KNOB_W, VP_KNOB_H);
           s.game.batch.setColor(Color.valueOf("d8d8d8ff"));    // light grip (centre of the dark knob)
          float cy = VP_BAR_Y - 9f + VP_KNOB_H / 2f;
           for (int gd = -1; gd <= 1; gd++) {
               s.game.batch.draw(s.whitePixel, kx + VP_KNOB_W / 2f + gd * 8f - 2f, cy - (gd == 0 ? 11f : 8f), 4f, (gd == 0 ? 22f : 16f));
          }
         // Resets the batch tint so later draws are not coloured by the grip colour.
         s.game.batch.setColor(Color.WHITE);
         // "Amount:" label and "x/max" value
         f.getData().setScale(30f / capHeight);
         s.drawShadowText(f, T.t("game2.amount_label"), VP_AMOUNT_LBL_X, VP_BAR_Y - 21f, Color.WHITE, 3f);
         // Shows the chosen amount against the maximum, e.g. "6/11".
         s.drawShadowText(f, vtPopupAmount + "/" + vtPopupMax, VP_AMOUNT_VAL_X, VP_BAR_Y - 21f, Color.WHITE, 3f);
      }
      // OK/Cancel plates
      float b36 = 36f / capHeight;
      String okLbl = vtPopupMode == POP_DEPOSIT ? T.t("game2.deposit") :
                         (vtPopupMode == POP_WITHDRAW ? T.t("game2.withdraw") :
                         (vtPopupMode == POP_BUY ? T.t("game2.buy") : T.t("game2.sell")));
      // Deposit and buy get a green OK plate; withdraw and sell fall to the yellow branch.
      if (vtPopupMode==POP_DEPOSIT || vtPopupMode==POP_BUY) s.drawFlatButton(VP_OK_X, VP_BTN_Y, VP_OK_W, VP_BTN_H, Color.valueOf("1fc23aff"), Color.valueOf("16a02eff"), okLbl, b36);
      else s.drawFlatButton(VP_OK_X, VP_BTN_Y, VP_OK_W, VP_BTN_H, Color.valueOf("f5f50aff"), Color.valueOf("d8d800ff"), okLbl, b36);
      s.drawFlatButton(VP_CANCEL_X, VP_BTN_Y, VP_CANCEL_W, VP_BTN_H, Color.valueOf("e8503aff"), Color.valueOf("c43e2bff"), T.t("game2.cancel"), b36);
      // Leaves the shared skin font white at scale 1 for the next user.
      f.setColor(Color.WHITE); f.getData().setScale(1f);   // restore skin font state
   }
   /**
    * Always returns true, so no tap reaches the window behind the popup. The ± boxes, slider and
    * OK logic act on the popup fields; the result is a packet through sendVaultTransfer or a stage
    * change.
    */
   public boolean handlePopupClick(Vector3 w) {
      // the popup is modal: every tap is consumed
      if (vtPopupStage == 2) {   // Select-Amount editor
          // Minus stops at 1 and plus at vtPopupMax, so the amount stays in range.
          if (s.inRect(w, VP_MINUS_X, VP_SIGN_Y, VP_SIGN_S, VP_SIGN_S)) { vtPopupAmount = Math.max(1, vtPopupAmount - 1); return true; }
          if (s.inRect(w, VP_PLUS_X, VP_SIGN_Y, VP_SIGN_S, VP_SIGN_S)) { vtPopupAmount = Math.min(vtPopupMax, vtPopupAmount + 1); return true; }
          // The hit area is wider than the rail by 10px on each side and covers the knob's full
          // height, so grabbing the knob at either end still registers; the drag then continues in
          // renderPopup.
          if (s.inRect(w, VP_BAR_X - 10f, VP_BAR_Y - 14f, VP_BAR_W + 20f, VP_KNOB_H + 10f)) { setVaultAmountFromX(w.x); vtSliderDragging = true; return true; }
      }
       float y = VP_BTN_Y, h = VP_BTN_H, ok = VP_OK_X, okw = VP_OK_W, cx = VP_CANCEL_X, cw = VP_CANCEL_W;
      if (s.inRect(w, ok, y, okw, h)) {
         // full-quantity variant OK submits the whole qty (no amount
         // picker); anything still multi goes through the stage-2
         // slider, a single-item amount submits immediately.
         if (vtPopupFixedQty) { sendVaultTransfer(vtPopupMax); closePopup(); }
         else if (vtPopupStage == 1 && vtPopupMax > 1) { vtPopupStage = 2; vtPopupAmount = (vtPopupMode == POP_BUY) ? 1 : vtPopupMax; }
         else { sendVaultTransfer((vtPopupStage == 2) ? vtPopupAmount : 1); closePopup(); }
         return true;
      }
      // Cancel only closes; no packet is sent.
      if (s.inRect(w, cx, y, cw, h)) { closePopup(); return true; }
      return true;
   }
   /** Rucoy-style vault window: NPC header, 3-tab strip, the selected
    *  tab's content and the vault capacity bar; the popup when open. */
   public void renderRucoy() {
      // While the popup is open it replaces the whole window drawing for this frame.
      if (vtPopupStage != 0) { renderPopup(); return; }
       NetworkHelper.NpcInfo npc = (s.currentNpcData != null) ? s.currentNpcData.npc : null;
       s.drawNpcRucoyHeader(npc, T.t("game2.vault_merchant"));
      // Recomputed every frame before any scaled text, so a skin font change is picked up at once.
      updateVaultFontScales();
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      f.getData().setScale(vtTabScale);
        for (int i = 0; i < 3; i++) {
            float cx = VT_TAB_CX[i] - VT_TAB_W / 2f;
            String label = VT_TAB_NAMES[i];
            // The selected tab is drawn highlighted; the labels come from VT_TAB_NAMES translation
            // keys.
            s.uiTabButton(cx, VT_TAB_Y, VT_TAB_W, VT_TAB_H, T.t(label), s.npcSelectedTab == i, 20f);
       }
      if (s.npcSelectedTab == 0) {
         renderVaultBankTab(f);   // gold rows + bank digit grid + deposit/withdraw
      } else if (s.npcSelectedTab == 1) {
         renderVaultItemsTab(f);   // stored items
      } else {
         renderVaultInventoryRucoyTab(f);   // inventory for depositing
      }
      // vault capacity text + green "Increase vault capacity" button
       String capTxt = T.f("game2.vault_capacity", VAULT_CAPACITY);
       String incTxt = T.t("game2.increase_vault");
      // One scale fits both the capacity text (349×35) and the button label (477×33), so the two
      // strings look the same size.
      float cs = Math.min(fitScale(f, capTxt, 349f, 35f), fitScale(f, incTxt, 477f, 33f));
      f.getData().setScale(cs);
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, capTxt);
      // Vertically centres the capacity text on the capacity bar using the measured text height.
      s.drawShadowText(f, capTxt, VT_CAP_X, VT_INC_Y + (gl.height + VT_INC_H) / 2f, Color.WHITE, 2f);
      s.drawFlatButton(VT_INC_X, VT_INC_Y, VT_INC_W, VT_INC_H, Color.valueOf("1fc23aff"), Color.valueOf("16a02eff"), incTxt, cs);
      f.setColor(Color.WHITE); f.getData().setScale(1f);   // reset font state
   }
    // ── bank tab: two gold rows (carried gold, bank balance; right-
    //  aligned number + coin), nine digit columns (+ box, digit,
    //  − box) and the Deposit / Withdraw pair.
     public void renderVaultBankTab(com.badlogic.gdx.graphics.g2d.BitmapFont f) {
        // Missing character info or NPC data shows 0 gold instead of failing.
        long gold = (s.charInfo != null) ? s.charInfo.gold : 0;
        long bank = (s.currentNpcData != null) ? s.currentNpcData.bankBalance : 0;
        f.getData().setScale(vtGoldScale);
        long[] amts = {gold, bank}; float[] rowsY = {VT_GOLD_ROW1, VT_GOLD_ROW2};
        for (int r = 0; r < 2; r++) {
           String num = s.formatThousands(amts[r]);
           com.badlogic.gdx.graphics.g2d.GlyphLayout g = new com.badlogic.gdx.graphics.g2d.GlyphLayout(f, num);
           // Right-aligns the formatted number so its last digit ends at VT_GOLD_RIGHT.
           s.drawShadowText(f, num, VT_GOLD_RIGHT - g.width, rowsY[r] + g.height / 2f, Color.WHITE, 2f);
           if (s.texGoldIcon != null)
              s.game.batch.draw(s.texGoldIcon, VT_GOLD_RIGHT + 9, rowsY[r] - VT_GOLD_ICON / 2f, VT_GOLD_ICON, VT_GOLD_ICON);
        }
        // the digit column, top→bottom: + row, digit, − row
        for (int i = 0; i < 9; i++) {
           // Columns are 61px apart; digit 4 starts at 657 + 4·61 = 901 and its text is centred at
           // 926.
           float x = VT_DIG_X + i * VT_DIG_STEP, cx = x + VT_DIG_W / 2f;
           s.drawOutlineBox(x, VT_PLUS_Y, VT_DIG_W, VT_DIG_H, 4f, Color.WHITE);
           f.getData().setScale(vtSignScale);
           s.drawCenteredShadow(f, "+", cx, VT_PLUS_Y + VT_DIG_H / 2f, Color.WHITE, 2f);
           f.getData().setScale(vtDigitScale);
           s.drawCenteredShadow(f, String.valueOf(bankDigits[i]), cx, VT_DIG_MID, Color.WHITE, 3f);
           s.drawOutlineBox(x, VT_MINUS_Y, VT_DIG_W, VT_DIG_H, 4f, Color.WHITE);
           f.getData().setScale(vtSignScale);
           s.drawCenteredShadow(f, "-", cx, VT_MINUS_Y + VT_DIG_H / 2f, Color.WHITE, 2f);
           // A comma after digits 2 and 5 groups the nine digits as 3-3-3.
           if (i == 2 || i == 5) {   // thousands separators
              f.getData().setScale(vtDigitScale);
              s.drawShadowText(f, ",", x + VT_DIG_W + 1, VT_DIG_MID - 6f, Color.WHITE, 3f);
           }
        }
        // Green Deposit and yellow Withdraw; handleRucoyClick tests the same rectangles.
        s.drawFlatButton(VT_DEP_X, VT_BTN_Y, VT_BTN_W, VT_BTN_H,
              Color.valueOf("1fc23aff"), Color.valueOf("16a02eff"), T.t("game2.deposit"), vtBtnScale);
        s.drawFlatButton(VT_WDR_X, VT_BTN_Y, VT_BTN_W, VT_BTN_H,
              Color.valueOf("f5f50aff"), Color.valueOf("d8d800ff"), T.t("game2.withdraw"), vtBtnScale);
     }
    /** Right-edge pager panel: page bars above a dark panel with a
     *  ">" arrow ("<" on the last page). Shared by the vault & deposit
     *  tabs. */
    public void drawGridPager(com.badlogic.gdx.graphics.g2d.BitmapFont f, int pages) {
       // With one page there is nothing to switch, so no bars or panel are drawn.
       if (pages <= 1) return;
       // Splits the pager width into one bar per page with 4px gaps; three pages give bars of (77
       // − 8)/3 = 23px.
       int bars = pages, gap = 4; float w = (VT_PAGE_W - (bars - 1) * gap) / bars;
       for (int p = 0; p < bars; p++) {
          // The current page's bar is opaque, the others are drawn at 35% alpha.
          s.game.batch.setColor(1f, 1f, 1f, p == s.npcItemPage ? 1f : 0.35f);
          s.game.batch.draw(s.whitePixel, VT_PAGE_X + p * (w + gap), VT_PAGE_Y + VT_PAGE_H + 10f, w, 6f);   // page bars above the panel
       }
       s.game.batch.setColor(Color.WHITE);
       s.game.batch.setColor(0, 0, 0, 0.55f);
       s.game.batch.draw(s.whitePixel, VT_PAGE_X, VT_PAGE_Y, VT_PAGE_W, VT_PAGE_H);
       s.drawOutlineBox(VT_PAGE_X, VT_PAGE_Y, VT_PAGE_W, VT_PAGE_H, 4f, Color.WHITE);   // white edge
       f.getData().setScale(vtDigitScale);
       // ">" means a tap goes forward; on the last page "<" signals that a tap wraps back to page
       // 0, as the tap handlers do.
       String arrow = (s.npcItemPage < pages - 1) ? ">" : "<";
       s.drawCenteredShadow(f, arrow, VT_PAGE_X + VT_PAGE_W / 2f, VT_PAGE_Y + VT_PAGE_H / 2f, Color.WHITE, 2f);
    }
    /** Vault tab: 10-column grid of stored items, 40 slots per page,
     *  pager on the right. */
    public void renderVaultItemsTab(com.badlogic.gdx.graphics.g2d.BitmapFont f) {
       java.util.List<NetworkHelper.NpcVaultItemInfo> items = getVaultItems();
       int pages = vaultPageCount();
       // Clamps the shared page index after the vault or tab changes; the upper clamp comes first,
       // and since pages is at least 1 the result ends up in 0..pages−1.
       if (s.npcItemPage >= pages) s.npcItemPage = pages - 1;
       if (s.npcItemPage < 0) s.npcItemPage = 0;
       int start = s.npcItemPage * VT_PER_PAGE;
       for (int i = 0; i < VT_PER_PAGE; i++) {
          int idx = start + i;
          // Slots past the end of the list draw as empty with template −1 and count 0.
          NetworkHelper.NpcVaultItemInfo it = (idx < items.size()) ? items.get(idx) : null;
          s.drawRucoyItemSlot(vtSlotX(i), vtSlotY(i), (it != null) ? it.templateId : -1, (it != null) ? it.count : 0, false);
       }
       drawGridPager(f, pages);
    }
    /** Deposit tab: the same grid and pager over the inventory slots;
     *  a tap opens the amount popup for depositing. */
    public void renderVaultInventoryRucoyTab(com.badlogic.gdx.graphics.g2d.BitmapFont f) {
       // Same page clamp as the vault tab, but against the inventory page count.
       int pages = vaultInventoryPageCount();
       if (s.npcItemPage >= pages) s.npcItemPage = pages - 1;
       if (s.npcItemPage < 0) s.npcItemPage = 0;
       int maxInv = s.getMaxInventorySlots();
       // An array indexed by inventory slot; empty slots hold null and are drawn empty below.
       NetworkHelper.ItemInfo[] bySlot = s.getInventoryBySlot(maxInv);
       int start = s.npcItemPage * VT_PER_PAGE;
       for (int i = 0; i < VT_PER_PAGE; i++) {
          int idx = start + i;
          NetworkHelper.ItemInfo it = (idx < bySlot.length) ? bySlot[idx] : null;
          s.drawRucoyItemSlot(vtSlotX(i), vtSlotY(i), (it != null) ? it.templateId : -1, (it != null) ? it.count : 0, false);
       }
       drawGridPager(f, pages);
    }
    /** Tap handler for the Rucoy-style vault window; consumes every
     *  tap. */
    public boolean handleRucoyClick(Vector3 w) {
       // While the popup is open, every tap goes to it.
       if (vtPopupStage != 0) return handlePopupClick(w);   // popup owns the screen
       for (int i = 0; i < 3; i++) {
          float cx = VT_TAB_CX[i] - VT_TAB_W / 2f;
          // Switching tabs clears the selected item and goes back to page 0, so a page index from
          // one tab is never reused on another.
          if (s.inRect(w, cx, VT_TAB_Y, VT_TAB_W, VT_TAB_H)) { s.npcSelectedTab = i; s.npcSelectedItem = null; s.npcItemPage = 0; return true; }
       }
       if (s.inRect(w, VT_INC_X, VT_INC_Y, VT_INC_W, VT_INC_H)) return true;   // increase capacity: tap swallowed
        if (s.npcSelectedTab == 0) {
           // digits: +1 band above, −1 band below (wrapping),
           // Deposit/Withdraw send the whole entered amount
           for (int i = 0; i < 9; i++) {
              float x = VT_DIG_X + i * VT_DIG_STEP;
              // Plus wraps 9 to 0 and minus adds 9 modulo 10, wrapping 0 to 9; no carry moves to
              // the neighbouring digit.
              if (s.inRect(w, x, VT_PLUS_Y, VT_DIG_W, VT_DIG_H)) { bankDigits[i] = (bankDigits[i] + 1) % 10; return true; }
              if (s.inRect(w, x, VT_MINUS_Y, VT_DIG_W, VT_DIG_H)) { bankDigits[i] = (bankDigits[i] + 9) % 10; return true; }
           }
           // Read once and used by both buttons below.
           long amt = getBankDigitsAmount();
           if (s.inRect(w, VT_DEP_X, VT_BTN_Y, VT_BTN_W, VT_BTN_H)) {
              // Deposits no more than the carried gold; entering 5,000 with 3,200 carried sends
              // 3,200. Zero or missing NPC data sends nothing.
              long cash = Math.min(amt, (s.charInfo != null) ? s.charInfo.gold : 0);
              if (cash > 0 && s.currentNpcData != null && s.currentNpcData.npc != null) {
                 NetworkHelper.NpcBankDepositPacket p = new NetworkHelper.NpcBankDepositPacket();
                 p.npcId = s.currentNpcData.npc.id; p.amount = cash; s.game.client.sendTCP(p);
              }
              // The digits are cleared after either button press, even when no packet was sent.
              resetBankDigits();
              return true;
           }
           if (s.inRect(w, VT_WDR_X, VT_BTN_Y, VT_BTN_W, VT_BTN_H)) {
              // Withdrawals are capped by the bank balance shown in the NPC data.
              long cash = Math.min(amt, (s.currentNpcData != null) ? s.currentNpcData.bankBalance : 0);
              if (cash > 0 && s.currentNpcData != null && s.currentNpcData.npc != null) {
                 NetworkHelper.NpcBankWithdrawPacket p = new NetworkHelper.NpcBankWithdrawPacket();
                 p.npcId = s.currentNpcData.npc.id; p.amount = cash; s.game.client.sendTCP(p);
              }
              resetBankDigits();
              return true;
           }
           // Taps anywhere else on the bank tab are consumed with no effect.
           return true;
        } else if (s.npcSelectedTab == 1) {
          // Vault tab: current page only; quantity dialog → withdraw.
          int pages = vaultPageCount();
          // The pager tap steps one page forward and wraps to 0 after the last page.
          if (pages > 1 && s.inRect(w, VT_PAGE_X, VT_PAGE_Y, VT_PAGE_W, VT_PAGE_H)) { s.npcItemPage = (s.npcItemPage < pages - 1) ? s.npcItemPage + 1 : 0; return true; }
          java.util.List<NetworkHelper.NpcVaultItemInfo> items = getVaultItems();
          for (int i = 0; i < VT_PER_PAGE; i++) {
             int idx = s.npcItemPage * VT_PER_PAGE + i;
             // Stops at the end of the stored list; empty slots past it cannot open a popup.
             if (idx >= items.size()) break;
             if (s.inRect(w, vtSlotX(i), vtSlotY(i), VT_SLOT, VT_SLOT)) {
                NetworkHelper.NpcVaultItemInfo it = items.get(idx);
                // Withdraw popup for the tapped stack; its whole count becomes the slider maximum.
                openVaultPopup(false, it.id, it.templateId, it.count, false);
                return true;
             }
          }
          return true;
       } else {
          // Inventory tab: current page only; quantity dialog → deposit.
          int pages = vaultInventoryPageCount();
          if (pages > 1 && s.inRect(w, VT_PAGE_X, VT_PAGE_Y, VT_PAGE_W, VT_PAGE_H)) { s.npcItemPage = (s.npcItemPage < pages - 1) ? s.npcItemPage + 1 : 0; return true; }
          int maxInv = s.getMaxInventorySlots();
          NetworkHelper.ItemInfo[] bySlot = s.getInventoryBySlot(maxInv);
          for (int i = 0; i < VT_PER_PAGE; i++) {
             int idx = s.npcItemPage * VT_PER_PAGE + i;
             if (idx >= bySlot.length) break;
             NetworkHelper.ItemInfo it = bySlot[idx];
             // Empty inventory slots are skipped, while later slots on the page are still tested.
             if (it == null) continue;
             if (s.inRect(w, vtSlotX(i), vtSlotY(i), VT_SLOT, VT_SLOT)) {
                // Deposit popup for the tapped inventory item, with its count as the maximum.
                openVaultPopup(true, it.id, it.templateId, it.count, false);
                return true;
             }
          }
          // The vault window consumes every tap, including misses.
          return true;
       }
    }
   /**
    * Classic windowed layout: a centred row of three tabs under topY, then the selected tab's body
    * starting 16px below them. Positions follow the window rectangle, not the fixed HUD constants.
    */
   public void renderNpc(float windowX, float windowY, float width, float height, float topY) {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
      // ── Classic 3-tab strip: BANK / VAULT / INVENTORY ──
      float tabW = 140f, tabH = 38f, tabG = 16f;
      // Three 140px tabs with two 16px gaps make a 452px row, centred in the window.
      float totalTabW = tabW * 3 + tabG * 2;
      float tabX = windowX + (width - totalTabW) / 2f;
      // The tab row sits 14px below topY; handleWindowClick repeats this formula for hit testing.
      float tabY = topY - 14 - tabH;
      String[] tabNames = { T.t("game2.tab.bank").toUpperCase(), T.t("game2.tab.vault").toUpperCase(), T.t("nav.inventory") };
      for (int i = 0; i < 3; i++) {
         float x = tabX + i * (tabW + tabG);
         com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable tex =
               (s.npcSelectedTab == i) ? s.slotActiveTex : s.texButtonStats;
         if (tex != null) tex.draw(s.game.batch, x, tabY, tabW, tabH);
         // The classic view uses fixed font scales rather than the cap-height-based scales of the
         // fixed-layout view.
         f.getData().setScale(1.15f);
         gl.setText(f, tabNames[i]);
         f.setColor(s.npcSelectedTab == i ? Color.WHITE : Color.LIGHT_GRAY);
         f.draw(s.game.batch, tabNames[i], x + (tabW - gl.width) / 2f, tabY + tabH / 2f + gl.height / 2f);
      }
      f.setColor(Color.WHITE);
      // The body starts 16px below the tabs; handleWindowClick derives its hit areas from the same
      // value.
      float contentTop = tabY - 16f; // body starts below the tabs
      
      if (s.npcSelectedTab == 0) {
         renderClassicBankTab(windowX, windowY, width, contentTop);
      } else if (s.npcSelectedTab == 1) {
         renderClassicVaultTab(windowX, windowY, width, contentTop);
      } else if (s.npcSelectedTab == 2) {
         renderClassicInventoryTab(windowX, windowY, width, contentTop);
      }
   }
   
   public void renderClassicBankTab(float wx, float wy, float w, float topY) {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
      float pad = 50f;
      
      long bankBal = (s.currentNpcData != null) ? s.currentNpcData.bankBalance : 0;
      // The carried gold comes from getPlayerTotalGold here, while the fixed-layout bank tab reads
      // charInfo.gold.
      long invGold = s.getPlayerTotalGold();
      
      // Balances
      f.getData().setScale(1.3f);
       // Locale.US formatting groups with commas, e.g. 1234567 becomes "1,234,567", before it is
       // inserted into the translated label.
       String lblBank = T.f("game2.bank_gold", String.format(java.util.Locale.US, "%,d", bankBal));
      gl.setText(f, lblBank);
      f.setColor(Color.valueOf("ffd700ff"));
      f.draw(s.game.batch, lblBank, wx + pad, topY);
      
       String lblInv = T.f("game2.your_gold", String.format(java.util.Locale.US, "%,d", invGold));
      gl.setText(f, lblInv);
      f.setColor(Color.valueOf("80cbc4ff"));
      // Right-aligns the player's gold label to the window edge minus the padding.
      f.draw(s.game.batch, lblInv, wx + w - gl.width - pad, topY);
      
      f.setColor(Color.WHITE);
      
      // Selection Digits (9 slots)
      float digitY = topY - 110f;
      // Nine 48px digit steps plus two 18px group spacers make 468px, centred in the window.
      float digitX = wx + (w - (9 * 48f + 2 * 18f)) / 2f;
      
      for (int i = 0; i < 9; i++) {
         // + Button
         float plusY = digitY + 50f + 10f;
         if (s.texButtonStats != null) s.texButtonStats.draw(s.game.batch, digitX, plusY, 42f, 30f);
         f.getData().setScale(1.2f);
         gl.setText(f, "+");
         f.draw(s.game.batch, "+", digitX + (42f - gl.width)/2f, plusY + 15f + gl.height/2f);
         
         // Digit Slot
         if (s.slotTex != null) s.game.batch.draw(s.slotTex, digitX, digitY, 42f, 50f);
         f.getData().setScale(1.6f);
         String dStr = String.valueOf(bankDigits[i]);
         gl.setText(f, dStr);
         f.setColor(Color.valueOf("ffd700ff"));
         f.draw(s.game.batch, dStr, digitX + (42f - gl.width)/2f, digitY + 25f + gl.height/2f);
         f.setColor(Color.WHITE);
         
         // - Button
         float minusY = digitY - 40f;
         if (s.texButtonStats != null) s.texButtonStats.draw(s.game.batch, digitX, minusY, 42f, 30f);
         f.getData().setScale(1.2f);
         gl.setText(f, "-");
         f.draw(s.game.batch, "-", digitX + (42f - gl.width)/2f, minusY + 15f + gl.height/2f);
         // Each digit advances 48px (42px slot plus 6px gap); the separator step below adds
         // another 18px after digits 2 and 5.
         digitX += 42f + 6f;
         
         // Thousands separator
         if (i == 2 || i == 5) {
            f.getData().setScale(1.6f);
            gl.setText(f, ",");
            f.setColor(Color.LIGHT_GRAY);
            f.draw(s.game.batch, ",", digitX + 2f, digitY + 16f);
            f.setColor(Color.WHITE);
            digitX += 18f; // spacer between digit groups
         }
      }
      
      // Selected Amount Display
      long amount = getBankDigitsAmount();
       String lblSel = T.f("game2.selected_gold", String.format(java.util.Locale.US, "%,d", amount));
      f.getData().setScale(1.25f);
      gl.setText(f, lblSel);
      f.setColor(Color.WHITE);
      // Shows the entered amount with grouping, centred 70px under the digit row.
      f.draw(s.game.batch, lblSel, wx + (w - gl.width) / 2f, digitY - 70f);
      
      // Deposit / Withdraw Buttons
      float btnW = 160f, btnH = 48f;
      // Two 160px buttons with a 40px gap (360px in all) centred, 50px above the window bottom.
      float btnX1 = wx + (w - (btnW * 2 + 40f)) / 2f;
      float btnY = wy + 50f;
      
      if (s.texGreenBtn != null) s.texGreenBtn.draw(s.game.batch, btnX1, btnY, btnW, btnH);
      f.getData().setScale(1.3f);
      gl.setText(f, T.t("game2.deposit"));
      f.draw(s.game.batch, T.t("game2.deposit"), btnX1 + (btnW - gl.width)/2f, btnY + btnH/2f + gl.height/2f);
      
      float btnX2 = btnX1 + btnW + 40f;
      if (s.texButtonStats != null) s.texButtonStats.draw(s.game.batch, btnX2, btnY, btnW, btnH);
      gl.setText(f, T.t("game2.withdraw"));
      f.draw(s.game.batch, T.t("game2.withdraw"), btnX2 + (btnW - gl.width)/2f, btnY + btnH/2f + gl.height/2f);
   }
   
   public void renderClassicVaultTab(float wx, float wy, float w, float topY) {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
      float detPanelH = 135f; // Details or Tip panel height
      
      if (s.npcSelectedItem != null) {
         // The screen draws the selected item's details with the withdraw action; with nothing
         // selected, a tip takes the panel area instead.
         s.renderSelectedItemDetails(s.npcSelectedItem, wx, wy, w, topY, detPanelH, "VAULT_WITHDRAW");
      } else {
         f.getData().setScale(1.1f);
         String tip = T.t("game2.tip_withdraw");
         gl.setText(f, tip);
         f.setColor(Color.LIGHT_GRAY);
         // Centres the tip vertically in the 135px detail panel below topY.
         f.draw(s.game.batch, tip, wx + (w - gl.width)/2f, topY - detPanelH/2f + gl.height/2f);
         f.setColor(Color.WHITE);
      }
      
      // The grid sits 14px under the detail panel, behind a faint divider, and starts a further
      // 18px down; handleWindowClick uses the same offsets.
      float gridTopY = topY - detPanelH - 14f;
      
      // Divider line
      s.game.batch.setColor(1, 1, 1, 0.18f);
      s.game.batch.draw(s.whitePixel, wx + 60f, gridTopY, w - 120f, 1.5f);
      s.game.batch.setColor(1, 1, 1, 1);
      
      renderClassicGrid(wx, wy, w, gridTopY - 18f);
   }
   
   public void renderClassicInventoryTab(float wx, float wy, float w, float topY) {
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
      float detPanelH = 135f; // Details or Tip panel height
      
      if (s.npcSelectedItem != null) {
         // Same detail/tip panel as the vault tab, but with the deposit action and the screen's
         // own inventory grid.
         s.renderSelectedItemDetails(s.npcSelectedItem, wx, wy, w, topY, detPanelH, "VAULT_DEPOSIT");
      } else {
         f.getData().setScale(1.1f);
         String tip = T.t("game2.tip_deposit");
         gl.setText(f, tip);
         f.setColor(Color.LIGHT_GRAY);
         f.draw(s.game.batch, tip, wx + (w - gl.width)/2f, topY - detPanelH/2f + gl.height/2f);
         f.setColor(Color.WHITE);
      }
      
      float gridTopY = topY - detPanelH - 14f;
      
      // Divider line
      s.game.batch.setColor(1, 1, 1, 0.18f);
      s.game.batch.draw(s.whitePixel, wx + 60f, gridTopY, w - 120f, 1.5f);
      s.game.batch.setColor(1, 1, 1, 1);
      
      s.renderPlayerInventoryGrid(wx, wy, w, gridTopY - 18f);
   }
   
   /**
    * Draws one page of stored vault items in the classic layout: 8 columns and 16 items per page,
    * with rarity backgrounds, a selection outline, icons and count badges, then the screen's
    * pagination control.
    */
   public void renderClassicGrid(float wx, float wy, float w, float topY) {
      // Missing NPC data or a null vault list both become an empty list.
      java.util.List<NetworkHelper.NpcVaultItemInfo> items = (s.currentNpcData != null) ? s.currentNpcData.vaultItems : new java.util.ArrayList<>();
      if (items == null) items = new java.util.ArrayList<>();
      int total = items.size();
      // With no items, only a centred "empty" message is drawn and the pagination control is
      // skipped.
      if (total == 0) {
         com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
         com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
         f.getData().setScale(1.2f);
         String ety = T.t("game2.vault_empty");
         gl.setText(f, ety);
         f.setColor(Color.LIGHT_GRAY);
         f.draw(s.game.batch, ety, wx + (w - gl.width)/2f, topY - 40f);
         f.setColor(Color.WHITE);
         return;
      }
      
      int columns = 8;
      int pageSize = 16;
      // 20 items give ceil(20/16) = 2 pages; the page index is then clamped into range.
      int totalPages = Math.max(1, (int)Math.ceil(total / (float)pageSize));
      if (s.npcItemPage >= totalPages) s.npcItemPage = totalPages - 1;
      if (s.npcItemPage < 0) s.npcItemPage = 0;
      
      // Slots are 64px on an 80px step, so eight columns span 8·80 − 16 = 624px, centred in the
      // window.
      float gridWidth = columns * 80f - 16f;
      float lx = wx + (w - gridWidth) / 2f;
      float curY = topY;
      
      int s_start = s.npcItemPage * pageSize;
      // Items left on the current page; with 20 items on page 1, start is 16 and count is 4.
      int count = Math.min(pageSize, total - s_start);
      
      com.badlogic.gdx.graphics.g2d.BitmapFont f = com.renrarel.client.ui.UISkin.getSkin().getFont("menu-font");
      com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
      
      for (int i = 0; i < count; i++) {
         int row = i / columns;
         int col = i % columns;
         float sx = lx + col * 80f;
         // Row 0 puts the slot bottom at topY − 64, and each later row is 80px lower.
         float sy = curY - (row + 1) * 80f + 16f;
         
         NetworkHelper.NpcVaultItemInfo vItem = items.get(s_start + i);
         NetworkHelper.ItemTemplate tpl = (vItem != null) ? s.game.itemTemplates.get(vItem.templateId) : null;
         String rarity = (tpl != null) ? tpl.rarity : null;
         
         // Draw rarity slot background (64x64)
         com.badlogic.gdx.graphics.Texture slotTex = s.getSlotTextureForRarity(rarity);
         if (slotTex != null) {
            s.game.batch.draw(slotTex, sx, sy, 64f, 64f);
         }
         
         // Check if this item is selected (Gold Outline)
         if (vItem != null && s.npcSelectedItem == vItem) {
            if (s.slotActiveTex != null) {
               // The active-slot patch is 3px larger on every side than the 64px slot; without
               // that texture, four 3px yellow strips are drawn instead.
               s.slotActiveTex.draw(s.game.batch, sx - 3f, sy - 3f, 70f, 70f);
            } else {
               s.game.batch.setColor(Color.YELLOW);
               s.game.batch.draw(s.whitePixel, sx, sy, 64f, 3f); // Bottom
               s.game.batch.draw(s.whitePixel, sx, sy + 64f - 3f, 64f, 3f); // Top
               s.game.batch.draw(s.whitePixel, sx, sy, 3f, 64f); // Left
               s.game.batch.draw(s.whitePixel, sx + 64f - 3f, sy, 3f, 64f); // Right
               s.game.batch.setColor(Color.WHITE);
            }
         }
         
         // Draw Icon (50x50 inside 64x64 slot)
         if (tpl != null) {
            com.badlogic.gdx.graphics.g2d.TextureRegion tex = s.game.getItemTexture(tpl.icon);
            // Falls back to the screen's inventory icon map when the game has no texture for the
            // icon key.
            if (tex == null && s.invIcons.containsKey(tpl.icon)) {
               tex = com.renrarel.client.ui.Regions.of(s.invIcons.get(tpl.icon));
            }
            if (tex != null) s.drawItemTexture(tex, tpl, sx + 7, sy + 7, 50f, 50f);
            
            // The count badge appears only for stacks of more than one, right-aligned in the
            // slot's bottom corner.
            if (vItem.count > 1) {
               f.getData().setScale(1.05f);
               String cStr = String.valueOf(vItem.count);
               gl.setText(f, cStr);
               f.draw(s.game.batch, cStr, sx + 64f - gl.width - 4f, sy + gl.height + 4f);
            }
         }
      }
      
      // The pagination row sits 184px below the grid top; handleClassicGridClick passes the same
      // offset to the tap handler.
      s.renderNpcPagination(wx, wy, w, curY - 160f - 24f, s.npcItemPage, totalPages);
   }
   
   /**
    * Tap handler for the classic layout. It repeats the geometry of renderNpc and the classic tab
    * renderers, and always returns true so taps inside the window are consumed.
    */
   public boolean handleWindowClick(Vector3 w, float windowX, float windowY, float width, float height, float topY) {
      float tabW = 140f, tabH = 38f, tabG = 16f;
      float totalTabW = tabW * 3 + tabG * 2;
      float tabX = windowX + (width - totalTabW) / 2f;
      float tabY = topY - 14 - tabH;
      
      // The tab row is tested first; a tab hit clears the selection and resets the page, like the
      // fixed-layout handler.
      if (w.y >= tabY && w.y <= tabY + tabH) {
         for (int i = 0; i < 3; i++) {
            float tx = tabX + i * (tabW + tabG);
            if (w.x >= tx && w.x <= tx + tabW) {
               s.npcSelectedTab = i;
               s.npcSelectedItem = null; // reset selection on tab choice
               s.npcItemPage = 0;
               return true;
            }
         }
      }
      
      float contentTop = tabY - 16f;
      
      if (s.npcSelectedTab == 0) { // BANK Tab
         // 1. Digit Buttons
         float digitY = contentTop - 110f;
         // The same digit geometry as renderClassicBankTab, except the 18px spacer is added before
         // digits 3 and 6 instead of after 2 and 5, which gives the same positions.
         float digitX = windowX + (width - (9 * 48f + 2 * 18f)) / 2f;
         for (int i = 0; i < 9; i++) {
            if (i == 3) digitX += 18f;
            if (i == 6) digitX += 18f;
            
            // Plus Button
            float plusY = digitY + 50f + 10f;
            if (w.x >= digitX && w.x <= digitX + 42f && w.y >= plusY && w.y <= plusY + 30f) {
               // Same wrap rule as the fixed layout: plus turns 9 into 0, minus turns 0 into 9.
               bankDigits[i] = (bankDigits[i] + 1) % 10;
               return true;
            }
            // Minus Button
            float minusY = digitY - 40f;
            if (w.x >= digitX && w.x <= digitX + 42f && w.y >= minusY && w.y <= minusY + 30f) {
               bankDigits[i] = (bankDigits[i] + 9) % 10;
               return true;
            }
            digitX += 42f + 6f;
         }
         
         // 2. Deposit / Withdraw Buttons
         float btnW = 160f, btnH = 48f;
         float btnX1 = windowX + (width - (btnW * 2 + 40f)) / 2f;
         float btnY = windowY + 50f;
         
         long amount = getBankDigitsAmount();
         
         if (w.x >= btnX1 && w.x <= btnX1 + btnW && w.y >= btnY && w.y <= btnY + btnH) {
            // Here the entered amount is sent unchanged, without clamping to gold or balance, and
            // the digits are left as entered.
            if (amount > 0 && s.currentNpcData != null && s.currentNpcData.npc != null) {
               NetworkHelper.NpcBankDepositPacket p = new NetworkHelper.NpcBankDepositPacket();
               p.npcId = s.currentNpcData.npc.id;
               p.amount = amount;
               s.game.client.sendTCP(p);
            }
            return true;
         }
         
         float btnX2 = btnX1 + btnW + 40f;
         if (w.x >= btnX2 && w.x <= btnX2 + btnW && w.y >= btnY && w.y <= btnY + btnH) {
            if (amount > 0 && s.currentNpcData != null && s.currentNpcData.npc != null) {
               NetworkHelper.NpcBankWithdrawPacket p = new NetworkHelper.NpcBankWithdrawPacket();
               p.npcId = s.currentNpcData.npc.id;
               p.amount = amount;
               s.game.client.sendTCP(p);
            }
            return true;
         }
         
      } else if (s.npcSelectedTab == 1) { // VAULT Tab
         float detPanelH = 135f;
         
         // Check if Action Button of the selected panel was clicked
         if (s.npcSelectedItem != null) {
            float btnW = 125f, btnH = 42f;
            float ax = windowX + width - btnW - 50f;
            float marginTop = 6f;
            // The action button sits 6px above the detail panel's vertical centre, right-aligned
            // 50px inside the window; the cancel button below mirrors it.
            float ay = (contentTop - (detPanelH / 2f)) + marginTop;
            if (w.x >= ax && w.x <= ax + btnW && w.y >= ay && w.y <= ay + btnH) {
               // The selection may be an object of another type, so only a vault item sends a
               // withdraw.
               if (s.npcSelectedItem instanceof NetworkHelper.NpcVaultItemInfo) {
                  NetworkHelper.NpcVaultItemInfo vItem = (NetworkHelper.NpcVaultItemInfo) s.npcSelectedItem;
                  if (s.currentNpcData != null && s.currentNpcData.npc != null) {
                     NetworkHelper.NpcVaultWithdrawPacket p = new NetworkHelper.NpcVaultWithdrawPacket();
                     p.npcId = s.currentNpcData.npc.id;
                     p.vaultItemInstanceId = vItem.id;
                     // The classic action moves one unit per press and then clears the selection.
                     p.amount = 1; // Withdraw 1 by default
                     s.game.client.sendTCP(p);
                     s.npcSelectedItem = null;
                  }
               }
               return true;
            }
            float ay2 = (contentTop - (detPanelH / 2f)) - btnH - marginTop;
            if (w.x >= ax && w.x <= ax + btnW && w.y >= ay2 && w.y <= ay2 + btnH) {
               s.npcSelectedItem = null; // Cancel
               return true;
            }
         }
         
         float gridTopY = contentTop - detPanelH - 14f;
         // No action button was hit, so the tap is passed to the vault grid at the same offset
         // renderClassicGrid uses.
         handleClassicGridClick(w, windowX, width, gridTopY - 18f);
         
      } else if (s.npcSelectedTab == 2) { // INVENTORY Tab
         float detPanelH = 135f;
         
         // Check if Action Button of the selected panel was clicked
         if (s.npcSelectedItem != null) {
            float btnW = 125f, btnH = 42f;
            float ax = windowX + width - btnW - 50f;
            float marginTop = 6f;
            float ay = (contentTop - (detPanelH / 2f)) + marginTop;
            if (w.x >= ax && w.x <= ax + btnW && w.y >= ay && w.y <= ay + btnH) {
               // Only an inventory ItemInfo selection can be deposited from this tab.
               if (s.npcSelectedItem instanceof NetworkHelper.ItemInfo) {
                  NetworkHelper.ItemInfo iItem = (NetworkHelper.ItemInfo) s.npcSelectedItem;
                  if (s.currentNpcData != null && s.currentNpcData.npc != null) {
                     NetworkHelper.NpcVaultDepositPacket p = new NetworkHelper.NpcVaultDepositPacket();
                     p.npcId = s.currentNpcData.npc.id;
                     p.playerItemInstanceId = iItem.id;
                     p.amount = 1; // Deposit 1 by default
                     s.game.client.sendTCP(p);
                     s.npcSelectedItem = null;
                  }
               }
               return true;
            }
            float ay2 = (contentTop - (detPanelH / 2f)) - btnH - marginTop;
            if (w.x >= ax && w.x <= ax + btnW && w.y >= ay2 && w.y <= ay2 + btnH) {
               s.npcSelectedItem = null; // Cancel
               return true;
            }
         }
         
         float gridTopY = contentTop - detPanelH - 14f;
         // Inventory grid taps are handled by the screen, at the offset renderClassicInventoryTab
         // draws with.
         s.handleInventoryGridClick(w, windowX, width, gridTopY - 18f);
      }
      
      return true;
   }
   
   /**
    * Hit tests the classic vault grid; a slot tap selects its item, and a tap missing every slot
    * goes to the pagination control.
    */
   public void handleClassicGridClick(Vector3 w, float wx, float w_panel, float topY) {
      java.util.List<NetworkHelper.NpcVaultItemInfo> items = (s.currentNpcData != null) ? s.currentNpcData.vaultItems : new java.util.ArrayList<>();
      if (items == null) items = new java.util.ArrayList<>();
      int total = items.size();
      // An empty vault draws no grid or pager, so there is nothing to hit.
      if (total == 0) return;
      
      int columns = 8;
      int slotSize = 64;
      int pageSize = 16;
      // Page count is computed the same way as in renderClassicGrid so the pagination handler
      // agrees with what is drawn.
      int totalPages = Math.max(1, (int)Math.ceil(total / (float)pageSize));
      
      float gridWidth = columns * 80f - 16f;
      float startX = wx + (w_panel - gridWidth) / 2f;
      float startY = topY;
      
      int startIdx = s.npcItemPage * pageSize;
      int count = Math.min(pageSize, total - startIdx);
      
      for (int i = 0; i < count; i++) {
         int itemIdx = startIdx + i;
         int row = i / columns;
         int col = i % columns;
         
         float sx = startX + col * 80f;
         // Slot rectangles match renderClassicGrid: 64px squares on an 80px step, with the first
         // row's bottom at topY − 64.
         float sy = startY - (row + 1) * 80f + 16f;
         
         if (w.x >= sx && w.x <= sx + slotSize && w.y >= sy && w.y <= sy + slotSize) {
            if (itemIdx < total) {
               s.npcSelectedItem = items.get(itemIdx);
            }
            return;
         }
      }
      
      // Uses the same 184px offset below the grid top at which renderClassicGrid draws the
      // pagination row.
      s.handleNpcPaginationClick(w, wx, w_panel, topY - 160f - 24f, totalPages);
   }
   /**
    * Reads the digits as a decimal number, most significant first; digits 0,0,1,2,3,4,5,6,7 give
    * 1,234,567. The result is at most 999,999,999.
    */
   public long getBankDigitsAmount() {
      long amount = 0;
      for (int i = 0; i < 9; i++) {
         amount = amount * 10 + bankDigits[i];
      }
      return amount;
   }
}
