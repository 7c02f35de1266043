/*
 * Defines the trade message types as static nested data classes and registers them with a Kryo
 * instance. By default Kryo gives each registered class the next free id in call order. Because of
 * that, every Kryo instance that must read another's output needs the same sequence of register
 * calls. Trade lists and state travel as public fields with no validation here.
 */
package com.renrarel.shared.packets;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;

public final class TradePackets {
    /**
     * Private, so the class only serves as a namespace for the nested types and register.
     */
    private TradePackets() {}

    /**
     * Registers the six nested classes in a fixed order. Inserting or reordering a line shifts the
     * ids of every class after it.
     */
    public static void register(Kryo kryo) {
        kryo.register(TradeAction.class);
        kryo.register(TradeRequest.class);
        kryo.register(TradeRequestStatus.class);
        kryo.register(TradeItem.class);
        kryo.register(TradeState.class);
        kryo.register(TradeClosed.class);
    }

    /**
     * action takes one of the seven byte constants. The trailing comments mark which action reads
     * target, yes and gold.
     */
    public static class TradeAction {
        public static final byte REQUEST = 0, ANSWER = 1, OFFER_ITEM = 2,
                REMOVE_ITEM = 3, SET_GOLD = 4, ACCEPT = 5, CANCEL = 6;
        public byte action;
        public String target;   // REQUEST
        public boolean yes;     // ANSWER
        public int itemId;
        public long gold;       // SET_GOLD
        public int version;
    }

    public static class TradeRequest {
        public int expiresInMs;
        public String from;
        public int fromLevel;
    }

    public static class TradeRequestStatus {
        public boolean waiting;
        public int expiresInMs;
        public String to;
        public String message;
    }

    public static class TradeItem {
        public int id;
        public int templateId;
        public String name;
        public int tier;
        public int count;
        public String imbuements;
    }

    /**
     * mine, theirs and changed start empty, so a fresh instance never holds a null list.
     */
    public static class TradeState {
        public int version;
        public boolean myAccepted, theirAccepted;
        public ArrayList<TradeItem> mine = new ArrayList<>();
        public ArrayList<TradeItem> theirs = new ArrayList<>();
        public long myGold, theirGold;
        public int freeSlotsAfter;
        public String partner;
        public int partnerLevel;
        public long goldAvailable;
        public boolean goldChanged;
        public ArrayList<Integer> changed = new ArrayList<>();
        public int lockMs;
        public String message;
    }

    public static class TradeClosed {
        /**
         * reason takes one of DONE, CANCELLED or FAILED.
         */
        public static final byte DONE = 0, CANCELLED = 1, FAILED = 2;
        public byte reason;
        public String message;
    }
}
