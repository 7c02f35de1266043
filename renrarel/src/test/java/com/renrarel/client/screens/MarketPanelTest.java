/*
 * Each test opens a MarketPanel on a harness screen that knows one armor template, id 100. It
 * shows a window from npc 7 with 3 of that item in the depot, then selects the item, which sends a
 * request for its offers. The tests then type into fields through keyTyped, click create and check
 * the packets collected in sent.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.math.Vector3;
import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.MarketRules;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MarketPanelTest {
    private final List<Object> sent = new ArrayList<>();
    private MarketPanel panel;

    @Before
    public void openWithOneArmor() throws Exception {
        MainGameScreen s = PanelHarness.screen(sent);
        NetworkHelper.ItemTemplate armor = new NetworkHelper.ItemTemplate();
        armor.id = 100; armor.name = "Plate Armor"; armor.type = "ARMOR"; armor.slot = NetworkHelper.SlotType.ARMOR;
        // The template is registered before the panel is built and shown, so depot item 100 can be
        // listed under Armors.
        s.game().itemTemplates.put(armor.id, armor);
        panel = new MarketPanel(s);
        NetworkHelper.MarketWindowPacket w = new NetworkHelper.MarketWindowPacket();
        w.success = true; w.npcId = 7;
        NetworkHelper.MarketDepotItem d = new NetworkHelper.MarketDepotItem();
        d.itemId = 100; d.count = 3;
        w.depot.add(d);
        panel.show(w);
        click(200, 540);                 // first row of the "Armors" list
    }

    private void click(float x, float y) { panel.handleClick(new Vector3(x, y, 0)); }

    /**
     * Sends each character through keyTyped, as keyboard input would.
     */
    private void type(String text) { for (char c : text.toCharArray()) panel.keyTyped(c); }

    @Test
    public void selectingAnItemAsksForItsOffers() {
        NetworkHelper.MarketRequestPacket r = PanelHarness.last(sent, NetworkHelper.MarketRequestPacket.class);
        assertNotNull(r);
        assertEquals(MarketPanel.REQ_ITEM, r.action);
        assertEquals(7, r.npcId);
        assertEquals(100, r.itemId);
    }

    @Test
    public void offerIsClampedByMarketRules() {
        click(650, 185);                 // amount field
        // Typing goes into the field clicked last.
        type("99999");
        click(800, 185);                 // price field
        // These 13 digits exceed the int range, and the panel still sends MAX_PRICE, so oversized
        // input is clamped, not rejected.
        type("9999999999999");
        click(950, 170);                 // create
        NetworkHelper.MarketCreatePacket p = PanelHarness.last(sent, NetworkHelper.MarketCreatePacket.class);
        assertNotNull(p);
        assertEquals(MarketRules.MAX_UNIT_AMOUNT, p.amount);
        assertEquals(MarketRules.MAX_PRICE, p.price);
        // No side was chosen, so the default side is sell.
        assertEquals(MarketRules.SIDE_SELL, p.side);
        assertEquals(7, p.npcId);
    }

    @Test
    public void actionInsideTheDelayIsRefused() {
        click(800, 185);
        // Only the price is typed; the amount keeps its default.
        type("500");
        click(950, 170);
        // The second create comes straight after the first, inside the panel's delay, so only one
        // create packet is sent.
        click(950, 170);
        assertEquals(1, PanelHarness.count(sent, NetworkHelper.MarketCreatePacket.class));
    }
}
