/*
 * Holds a player name and target coordinates. targetZ is -1 until it is assigned.
 */
package com.renrarel.shared.packets;

public class GMTeleportPacket {
    public String playerName;
    public float targetX, targetY;
    public int targetZ = -1;
}
