/*
 * Holds damage dealt to a named target, with element, type and result code.
 */
package com.renrarel.shared.packets;

public class PlayerDamagePacket {
    public String targetName;
    public int damage;
    public String element;
    public int type;
    public byte result;
}
