/*
 * Shows a ForgePanel four items in two template groups. Instances 1 and 2 use template 5 at tier
 * 3, equal to maxTier; instances 3 and 4 use template 6 at tier 1. Selecting the maxed row and
 * clicking the fuse spot sends nothing. Selecting the second row and clicking the same spot sends
 * a ForgeFusionPacket for npc 4 with instances 3 and 4.
 */
package com.renrarel.client.screens;

import com.badlogic.gdx.math.Vector3;
import com.renrarel.shared.NetworkHelper;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ForgePanelTest {

    @Test
    public void onlyAGroupBelowItsMaxTierCanBeFused() throws Exception {
        List<Object> sent = new ArrayList<>();
        ForgePanel panel = new ForgePanel(PanelHarness.screen(sent));
        NetworkHelper.ForgeWindowPacket w = new NetworkHelper.ForgeWindowPacket();
        w.npcId = 4;
        for (int id = 1; id <= 4; id++) {
            NetworkHelper.ForgeItem it = new NetworkHelper.ForgeItem();
            // Ids 1 and 2 get template 5 at tier 3; ids 3 and 4 get template 6 at tier 1; all have
            // maxTier 3.
            it.instanceId = id; it.templateId = id <= 2 ? 5 : 6; it.tier = id <= 2 ? 3 : 1; it.maxTier = 3;
            w.items.add(it);
        }
        panel.show(w);
        panel.handleClick(new Vector3(300, 500, 0));   // row 0: the maxed group, drawn without fusion controls
        panel.handleClick(new Vector3(800, 120, 0));   // where the fuse button would be
        assertEquals(0, PanelHarness.count(sent, NetworkHelper.ForgeFusionPacket.class));
        // The rows are 45 units apart, stepping down from y 500.
        panel.handleClick(new Vector3(300, 455, 0));   // row 1
        panel.handleClick(new Vector3(800, 120, 0));
        NetworkHelper.ForgeFusionPacket p = PanelHarness.last(sent, NetworkHelper.ForgeFusionPacket.class);
        assertEquals(4, p.npcId);
        // The packet names the two instances of the selected row's group, 3 then 4.
        assertEquals(3, p.firstInstanceId);
        assertEquals(4, p.secondInstanceId);
    }
}
