/*
 * Holds lost experience, a message and a map of string keys to long amounts. The map starts empty,
 * and neither constructor fills it.
 */
package com.renrarel.shared.packets;

import java.util.HashMap;
import java.util.Map;

public class PlayerDeathPacket {
    public long lostXp;
    public String message;
    public Map<String, Long> lostSkills = new HashMap<>();
    
    public PlayerDeathPacket() {}
    public PlayerDeathPacket(long lostXp, String message) {
        this.lostXp = lostXp;
        this.message = message;
    }
}
