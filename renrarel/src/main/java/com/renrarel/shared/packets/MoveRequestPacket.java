/*
 * Holds a sequence id with target x, y and an integer z.
 */
package com.renrarel.shared.packets;

public class MoveRequestPacket {
    public long sequenceId;
    public float targetX;
    public float targetY;
    public int targetZ;
}
