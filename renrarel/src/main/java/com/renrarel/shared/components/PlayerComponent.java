package com.renrarel.shared.components;

import com.badlogic.ashley.core.Component;

/**
 * Spieler-Entity; isMe markiert das vom lokalen Client kontrollierte Entity.
 */
public class PlayerComponent implements Component {
    /**
     * Defaults to false, so only the entity the local client controls needs it set.
     */
    public boolean isMe;
    public String username;

    /**
     * Speichert, ob für dieses Entity gerade das Debug-Overlay aktiv ist.
     **/
    public boolean isDebugActive = false;

    /** Level des Spielers. */
    public int level;
}
