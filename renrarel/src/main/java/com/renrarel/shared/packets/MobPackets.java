/*
 * Groups mob message types as static nested classes. Each has only public fields and no behavior.
 * Positions use float x and y with an integer z in the spawn request, move and per-mob messages.
 * MobMoveBatch and MobSpawn start with empty lists, so a fresh instance never holds a null list.
 * MobDespawn and MobDamagePacket carry byte codes, and only MobDespawn defines named constants for
 * its code.
 */
package com.renrarel.shared.packets;

import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;

public class MobPackets {

    public static class MobSpawnRequest {
        public int mobId;
        public float x, y;
        public int z;
    }

    /**
     * Carries no fields, so only its type conveys anything.
     */
    public static class PlayerReady {}

    public static class MobMoveBatch {
        public ArrayList<MobMove> moves = new ArrayList<>();
    }

    public static class MobMove {
        public int entityId;
        public float x, y;
        public int z;
        public float speed;
        public int direction;
        public boolean isMoving;
        public long seq;
    }

    /**
     * One instance can carry both entityId and entityIds. reason is meant to hold one of the three
     * REASON_ constants.
     */
    public static class MobDespawn {
        public static final byte REASON_REMOVED      = 0;
        public static final byte REASON_OUT_OF_VIEW  = 1;
        public static final byte REASON_TELEPORT     = 2;
        public int entityId;      // um mob por pacote
        public int[] entityIds;   // lote
        public byte reason;       // REASON_*
    }

    public static class MobSpawn {
        public ArrayList<MobInfo> mobs = new ArrayList<>();
        /**
         * Defaults to false, so spawns carry no effect unless a sender sets it.
         */
        public boolean playSpawnEffect = false;
    }

    public static class MobAttackPacket {
        public int entityId;
        public int attackType;
        public float targetX, targetY;
        public int direction;
    }

    public static class MobDamagePacket {
        public int entityId;
        public int damage;
        public String element;
        public int type;
        public byte result;
        public int hp;
        public int maxHp;
    }

    public static class MobStatUpdate {
        public int entityId;
        public int hp;
        public int maxHp;
    }

    public static class MobSpeechPacket {
        public int entityId;
        public String text;
        public boolean yell;
    }

    public static class MobSoundPacket {
        public int entityId;
        public int event;
        public String kind;
        public float x, y;
    }
}
