/*
 * Builds a MainGameScreen through Objenesis, so no constructor, GL or world is involved. It gives
 * the screen a RavionGame whose kryonet Client appends every sendTCP packet to the caller's list.
 * The game and uiKitRenderer fields are set by reflection, and last and count search that list.
 */
package com.renrarel.client.screens;

import com.esotericsoftware.kryonet.Client;
import com.renrarel.client.RavionGame;
import org.objenesis.ObjenesisStd;

import java.lang.reflect.Field;
import java.util.List;

/** A MainGameScreen shell for the panel tests: no GL, no world; packets sent land in a list. */
final class PanelHarness {
    private PanelHarness() {}

    static MainGameScreen screen(List<Object> sent) throws Exception {
        MainGameScreen s = new ObjenesisStd().newInstance(MainGameScreen.class);
        RavionGame game = new RavionGame();
        // The client never connects: sendTCP only records the packet and returns 0.
        game.client = new Client() {
            @Override public int sendTCP(Object packet) { sent.add(packet); return 0; }
        };
        set(s, "game", game);
        set(s, "uiKitRenderer", new GameUiKitRenderer(s));
        return s;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on MainGameScreen itself; an unknown name
        // throws NoSuchFieldException.
        Field f = MainGameScreen.class.getDeclaredField(name);
        // setAccessible lets the field be written whatever its access modifier.
        f.setAccessible(true);
        f.set(target, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T last(List<Object> sent, Class<T> type) {
        // Scans from the end, so it returns the newest match, or null when none matches.
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return (T) sent.get(i);
        return null;
    }

    static long count(List<Object> sent, Class<?> type) {
        // isInstance also counts subclasses of type.
        return sent.stream().filter(type::isInstance).count();
    }
}
