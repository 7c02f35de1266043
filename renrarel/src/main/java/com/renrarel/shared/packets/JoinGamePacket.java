/*
 * Holds a player name and token. The empty constructor leaves both null.
 */
package com.renrarel.shared.packets;

public class JoinGamePacket {
    public String playerName;
    public String token;

    public JoinGamePacket() {}

    public JoinGamePacket(String playerName, String token) {
        this.playerName = playerName;
        this.token = token;
    }
}
