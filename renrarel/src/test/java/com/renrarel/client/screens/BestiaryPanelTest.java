/*
 * Drives a BestiaryPanel on a PanelHarness screen, so every packet it sends lands in sent. Clicks
 * are screen points passed to handleClick. The first test checks the three requests onOpen sends
 * and their order. The second checks that onPacket hands each data packet to its view, and that
 * the charm and bosstiary buttons act only after their data has arrived.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.math.Vector3;
import com.renrarel.shared.NetworkHelper;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BestiaryPanelTest {
    /**
     * Filled in send order by the harness client.
     */
    private final List<Object> sent = new ArrayList<>();
    private BestiaryPanel panel;

    @Before
    public void setUp() throws Exception {
        // A new screen and panel per test, so sent starts empty.
        panel = new BestiaryPanel(PanelHarness.screen(sent));
    }

    private void click(float x, float y) { panel.handleClick(new Vector3(x, y, 0)); }

    @Test
    public void openingAsksForBestiaryCharmsAndBosstiary() {
        panel.onOpen();
        // Order matters: the bestiary request is at index 0, then charms, then bosstiary.
        assertTrue(sent.get(0) instanceof NetworkHelper.BestiaryRequestPacket);
        assertEquals(NetworkHelper.CharmActionPacket.REQUEST, ((NetworkHelper.CharmActionPacket) sent.get(1)).action);
        assertEquals(NetworkHelper.BosstiaryActionPacket.REQUEST, ((NetworkHelper.BosstiaryActionPacket) sent.get(2)).action);
    }

    @Test
    public void packetsReachTheSubPanelOfTheirKind() {
        NetworkHelper.BestiaryDataPacket b = new NetworkHelper.BestiaryDataPacket();
        NetworkHelper.BestiaryEntry e = new NetworkHelper.BestiaryEntry();
        e.mobId = 12; e.name = "Rat";
        b.entries.add(e);
        // onPacket answers true for a packet the panel takes.
        assertTrue(panel.onPacket(b));
        assertEquals("Rat", panel.entry(12).name);

        // Charms: the unlock button only acts once the charm data has arrived.
        assertTrue(panel.onPacket(new NetworkHelper.CharmDataPacket()));
        // (90, 470) selects the charms tab; (1000, 380) is the unlock button.
        click(90, 470);
        assertEquals(BestiaryPanel.VIEW_CHARMS, panel.view());
        click(1000, 380);
        NetworkHelper.CharmActionPacket c = PanelHarness.last(sent, NetworkHelper.CharmActionPacket.class);
        assertNotNull(c);
        assertEquals(NetworkHelper.CharmActionPacket.UNLOCK, c.action);

        // Bosstiary: a filled slot's remove button (two clicks) needs the bosstiary data.
        NetworkHelper.BosstiaryDataPacket d = new NetworkHelper.BosstiaryDataPacket();
        // Slot 0 is unlocked and holds boss 5, so it counts as filled and shows a remove button.
        d.slotUnlocked[0] = true;
        d.slotBoss[0] = 5;
        // (90, 421) selects the bosstiary tab.
        click(90, 421);
        assertEquals(BestiaryPanel.VIEW_BOSSTIARY, panel.view());
        click(1050, 370);
        // d has not been delivered yet, so clicking the remove spot sends no bosstiary packet.
        assertNull(PanelHarness.last(sent, NetworkHelper.BosstiaryActionPacket.class));
        assertTrue(panel.onPacket(d));
        click(1050, 370);
        click(1050, 370);
        assertEquals(NetworkHelper.BosstiaryActionPacket.REMOVE_SLOT,
                PanelHarness.last(sent, NetworkHelper.BosstiaryActionPacket.class).action);
    }
}
