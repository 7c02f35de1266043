/*
 * RavionHelperPanel holds outgoing packets until flush sends the ones that are due. The first
 * flush sends a HelperRequestPacket with stats false. Edits made with click(button, index, delta)
 * survive an echoed old config during the save delay. Only a flush after the 650 ms sleep sends
 * the edited config.
 */
package com.renrarel.client.screens;

import com.renrarel.shared.NetworkHelper;
import com.renrarel.shared.models.HelperConfig;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class RavionHelperPanelTest {

    private static NetworkHelper.HelperConfigPacket config(HelperConfig c) {
        NetworkHelper.HelperConfigPacket p = new NetworkHelper.HelperConfigPacket();
        p.config = c;
        return p;
    }

    @Test
    public void saveSendsTheEditedConfigAfterTheDelay() throws Exception {
        List<Object> sent = new ArrayList<>();
        RavionHelperPanel panel = new RavionHelperPanel(PanelHarness.screen(sent));
        panel.flush();
        // Right after construction, flush asks for the config without stats.
        assertFalse(PanelHarness.last(sent, NetworkHelper.HelperRequestPacket.class).stats);
        panel.onPacket(config(HelperConfig.defaults()));

        // Raises heal percent slot 0 by one step; from the defaults this gives 85, as asserted
        // below.
        panel.click(RavionHelperPanel.B_HEAL_PCT, 0, 1);
        panel.click(RavionHelperPanel.B_SPELL_CREATURES, 2, -1);
        // An echo of the old config during the save delay does not undo the edit.
        panel.onPacket(config(HelperConfig.defaults()));
        panel.flush();
        // Still inside the delay, so no config has been sent.
        assertNull(PanelHarness.last(sent, NetworkHelper.HelperConfigPacket.class));

        // Real wall-clock time, so this test takes at least 650 ms.
        Thread.sleep(650);
        panel.flush();
        NetworkHelper.HelperConfigPacket saved = PanelHarness.last(sent, NetworkHelper.HelperConfigPacket.class);
        assertNotNull(saved);
        assertEquals(85, saved.config.healPct[0]);
        assertEquals(HelperConfig.MAX_CREATURES, saved.config.preset().spellCreatures[2]);
    }
}
