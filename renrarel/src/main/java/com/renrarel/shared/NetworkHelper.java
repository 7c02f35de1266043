/*
 * Defines the shared wire protocol of the game: one method gives every message and value type a
 * Kryo class ID, and the nested public-field classes are the data that travels between the two
 * ends. Each endpoint has to run register before it sends or receives these classes, and because
 * Kryo numbers plain registrations in call order, both ends must run the very same sequence. A few
 * types get a FieldSerializer with named fields removed, and transient fields are skipped by
 * FieldSerializer as well, so that data stays with whoever holds the object. Apart from
 * constructors, the nested classes carry no logic except ItemTemplate.protectionFor and
 * ProgressUpdatePacket.fill.
 */
package com.renrarel.shared;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.esotericsoftware.kryonet.EndPoint;
import com.renrarel.shared.components.PositionComponent;
import com.renrarel.shared.models.ControlsConfig;
import com.renrarel.shared.models.HelperConfig;
import com.renrarel.shared.models.MobInfo;
import com.renrarel.shared.models.OutfitPartInfo;
import com.renrarel.shared.net.HandshakeHello;
import com.renrarel.shared.net.HandshakeRefusal;
import com.renrarel.shared.net.HandshakeReply;
import com.renrarel.shared.net.KryoLimits;
import com.renrarel.shared.packets.GMTeleportPacket;
import com.renrarel.shared.packets.JoinGamePacket;
import com.renrarel.shared.packets.MobPackets;
import com.renrarel.shared.packets.MoveRequestPacket;
import com.renrarel.shared.packets.PlayerDamagePacket;
import com.renrarel.shared.packets.PlayerDeathPacket;
import com.renrarel.shared.packets.PositionCorrectionPacket;
import com.renrarel.shared.packets.TradePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hilfsklasse für Kryonet-Pakete.
 */
public class NetworkHelper {

    /** Anzahl der Spell-Slots im HUD. */
    public static final int HUD_SPELL_SLOTS = 4;

    /** Registriert alle Pakete für einen Kryonet-Endpunkt. */
    public static void register(EndPoint endPoint) {
        // Forwards to the Kryo instance owned by the endpoint, so an endpoint set up through this
        // overload ends with exactly the registrations a bare Kryo gets from the other overload.
        register(endPoint.getKryo());
    }

    /**
     * Registers every protocol class on the given Kryo. Each plain register(Class) call takes the
     * next free class ID, so the position of a line is part of the wire format: inserting,
     * removing or reordering a line shifts the IDs of everything after it, and two ends built from
     * different orders decode one type as another. New types are safest appended after the last
     * existing registration and before KryoLimits.apply.
     */
    public static void register(Kryo kryo) {
        // Login and registration messages come first and so get the lowest IDs this method hands
        // out; the exact numbers also depend on what the Kryo instance already had registered
        // before this call.
        kryo.register(LoginPacket.class);
        kryo.register(LoginResponse.class);
        kryo.register(RegisterPacket.class);
        kryo.register(RegisterResponse.class);
        kryo.register(MoveRequestPacket.class);
        kryo.register(PositionCorrectionPacket.class);
        kryo.register(JoinGamePacket.class);
        kryo.register(PositionComponent.class);
        kryo.register(CharacterCreatePacket.class);
        kryo.register(CharacterResponse.class);
        kryo.register(CharacterListPacket.class);
        kryo.register(CharacterListResponse.class);
        // CharacterInfo: ownedOutfits wird nicht mitserialisiert.
        FieldSerializer<CharacterInfo> charInfo = new FieldSerializer<>(kryo, CharacterInfo.class);
        // Dropping ownedOutfits means a decoded CharacterInfo keeps whatever its own field
        // initializer created, an empty list, however many outfits the sender held. Transient
        // fields are left out anyway, because FieldSerializer skips them by default, so a removal
        // like this one is only needed for fields that are not transient.
        charInfo.removeField("ownedOutfits");
        // The tuned serializer has to be passed here; a plain register(CharacterInfo.class) would
        // attach a default FieldSerializer that writes ownedOutfits again. Every CharacterInfo
        // sent, including those inside CharacterListResponse, InventoryUpdatePacket and
        // GmDashboardPacket, goes through this instance.
        kryo.register(CharacterInfo.class, charInfo);
        kryo.register(ChangeClassPacket.class);
        kryo.register(PlayersOnlinePacket.class);
        kryo.register(SkillRequestPacket.class);
        kryo.register(GMTeleportPacket.class);
        kryo.register(ServerListRequest.class);
        kryo.register(ServerListResponse.class);
        kryo.register(ServerInfo.class);
        kryo.register(ServerStatusRequestPacket.class);
        kryo.register(ServerStatusResponsePacket.class);
        kryo.register(MobInfo.class);
        // Mob messages are nested classes registered one by one; MobMoveBatch, MobSpeechPacket and
        // MobSoundPacket get their IDs at other places further down, so the mob-related IDs are
        // not contiguous.
        kryo.register(MobPackets.MobSpawn.class);
        kryo.register(MobPackets.MobDespawn.class);
        kryo.register(MobPackets.MobMove.class);
        kryo.register(MobPackets.MobStatUpdate.class);
        kryo.register(MobPackets.MobDamagePacket.class);
        kryo.register(MobPackets.MobSpawnRequest.class);
        kryo.register(MobPackets.PlayerReady.class);
        kryo.register(MobPackets.MobAttackPacket.class);
        kryo.register(PlayerDamagePacket.class);
        kryo.register(PlayerDeathPacket.class);
        FieldSerializer<ItemInfo> itemSer = new FieldSerializer<>(kryo, ItemInfo.class);
        // Item names are not written: a decoded ItemInfo has name null even when the sender filled
        // it through the five-argument constructor, so code reading name on the receiving side has
        // to cope with null.
        itemSer.removeField("name");
        // Also strips the five provenance and binding fields; bound, wear, imbuements and tier are
        // still written.
        removeTrailFields(itemSer);
        // From here on each ItemInfo, whether sent alone or as an element of
        // CharacterInfo.inventory, is written with the trimmed serializer, since Kryo looks the
        // serializer up by the registered class.
        kryo.register(ItemInfo.class, itemSer);
        kryo.register(ItemTemplate.class);
        kryo.register(SlotType.class);
        // ArrayList and HashMap get IDs because the list and map fields in these classes are
        // initialised with those concrete classes, and Kryo writes the ID of each value's runtime
        // class before its contents.
        kryo.register(ArrayList.class);
        kryo.register(HashMap.class);
        kryo.register(ItemEquipPacket.class);
        kryo.register(ItemUnequipPacket.class);
        kryo.register(ItemUsePacket.class);
        kryo.register(ItemDropPacket.class);
        kryo.register(InventoryUpdatePacket.class);
        kryo.register(ShopBuyVipRequestPacket.class);
        kryo.register(ShopBuyVipResponsePacket.class);
        kryo.register(ShopChangeNameRequestPacket.class);
        kryo.register(ShopChangeNameResponsePacket.class);
        kryo.register(TemplateSyncPacket.class);
        kryo.register(DroppedItemInfo.class);
        // An array class is a separate type to Kryo, so DroppedItemInfo[] needs an ID of its own
        // next to the element class for the items field of DroppedItemSpawnPacket.
        kryo.register(DroppedItemInfo[].class);
        kryo.register(DroppedItemSpawnPacket.class);
        kryo.register(DroppedItemDespawnPacket.class);
        kryo.register(ItemPickupPacket.class);
        kryo.register(RespawnRequestPacket.class);
        kryo.register(ChatMessagePacket.class);
        kryo.register(DebugToggleRequestPacket.class);
        kryo.register(DebugToggleResponsePacket.class);
        kryo.register(CharacterDeleteRequestPacket.class);
        kryo.register(CharacterDeleteResponsePacket.class);
        kryo.register(LogoutToSelectPacket.class);
        kryo.register(ChangeOutfitColorsPacket.class);
        kryo.register(ChangeOutfitPartPacket.class);
        // OutfitPartInfo is the element type of CharacterInfo.equippedOutfits and of
        // OwnedOutfitsPacket.parts, and gets its ID here after the outfit change messages.
        kryo.register(OutfitPartInfo.class);
        kryo.register(NpcInfo.class);
        kryo.register(NpcShopItemInfo.class);
        FieldSerializer<NpcVaultItemInfo> vaultSer =
                new FieldSerializer<>(kryo, NpcVaultItemInfo.class);
        // NpcVaultItemInfo has no name field, so only the five provenance and binding fields are
        // removed here.
        removeTrailFields(vaultSer);
        // Registered with the trimmed serializer, which also covers the vaultItems list of
        // NpcShopDataPacket.
        kryo.register(NpcVaultItemInfo.class, vaultSer);
        kryo.register(NpcListPacket.class);
        kryo.register(NpcInteractRequestPacket.class);
        kryo.register(NpcShopDataPacket.class);
        kryo.register(NpcBuyPacket.class);
        kryo.register(NpcSellPacket.class);
        kryo.register(NpcBankDepositPacket.class);
        kryo.register(NpcBankWithdrawPacket.class);
        kryo.register(NpcVaultDepositPacket.class);
        kryo.register(NpcVaultWithdrawPacket.class);
        kryo.register(NpcActionResponsePacket.class);
        // MobMoveBatch sits here, away from the other MobPackets entries, so moving it next to its
        // siblings would renumber every class registered between the two spots.
        kryo.register(MobPackets.MobMoveBatch.class);
        kryo.register(StatsUpdatePacket.class);
        kryo.register(ProgressUpdatePacket.class);
        kryo.register(ChooseVocationPacket.class);
        kryo.register(PvpModePacket.class);
        kryo.register(LogoutResponsePacket.class);
        kryo.register(ServerMessagePacket.class);
        kryo.register(SpellInfo.class);
        kryo.register(SpellCatalogPacket.class);
        kryo.register(SpellStatePacket.class);
        kryo.register(SpellListRequest.class);
        kryo.register(SpellCastPacket.class);
        kryo.register(RuneUsePacket.class);
        kryo.register(SpellBuyPacket.class);
        kryo.register(SpellSlotAssignPacket.class);
        kryo.register(SpellCooldownPacket.class);
        kryo.register(SpellEffectPacket.class);
        kryo.register(ConditionUpdatePacket.class);
        kryo.register(ForgeFusionPacket.class);
        kryo.register(ForgeResultPacket.class);
        kryo.register(ForgeItem.class);
        kryo.register(ForgeWindowPacket.class);
        kryo.register(ForgeConvertPacket.class);
        kryo.register(MarketDepotItem.class);
        kryo.register(MarketOffer.class);
        kryo.register(MarketHistoryEntry.class);
        kryo.register(MarketWindowPacket.class);
        kryo.register(MarketRequestPacket.class);
        kryo.register(MarketDataPacket.class);
        kryo.register(MarketCreatePacket.class);
        kryo.register(MarketCancelPacket.class);
        kryo.register(MarketAcceptPacket.class);
        kryo.register(WheelSavePacket.class);
        kryo.register(PartyActionPacket.class);
        kryo.register(PartyMemberInfo.class);
        kryo.register(PartyStatePacket.class);
        kryo.register(VipActionPacket.class);
        kryo.register(VipEntry.class);
        kryo.register(VipListPacket.class);
        kryo.register(FollowPacket.class);
        kryo.register(FollowStatePacket.class);
        kryo.register(PreyActionPacket.class);
        kryo.register(PreySlotInfo.class);
        kryo.register(PreyDataPacket.class);
        kryo.register(BestiaryRequestPacket.class);
        kryo.register(BestiaryLootInfo.class);
        kryo.register(BestiaryEntry.class);
        kryo.register(BestiaryDataPacket.class);
        kryo.register(DailyRewardActionPacket.class);
        kryo.register(DailyRewardDay.class);
        kryo.register(DailyRewardChoice.class);
        kryo.register(DailyRewardDataPacket.class);
        kryo.register(DummyInfo.class);
        kryo.register(DummyListPacket.class);
        kryo.register(ExerciseStatePacket.class);
        kryo.register(ExerciseHitPacket.class);
        kryo.register(GemInfo.class);
        kryo.register(GemActionPacket.class);
        kryo.register(GemDataPacket.class);
        kryo.register(CharmActionPacket.class);
        kryo.register(CharmDataPacket.class);
        // Primitive and String arrays used as fields, for example in RoutePacket,
        // BosstiaryDataPacket, ControlsStatePacket and TutorialStepPacket, get IDs here; float[]
        // and byte[] are registered further down and so carry later IDs.
        kryo.register(int[].class);
        kryo.register(boolean[].class);
        kryo.register(String[].class);
        kryo.register(HelperConfig.class);
        kryo.register(HelperConfig.CasterPreset.class);
        kryo.register(HelperRequestPacket.class);
        kryo.register(HelperConfigPacket.class);
        kryo.register(HelperStatsPacket.class);
        kryo.register(HelperTargetPacket.class);
        kryo.register(TempleActionPacket.class);
        kryo.register(TempleDataPacket.class);
        kryo.register(TravelActionPacket.class);
        kryo.register(TravelDataPacket.class);
        kryo.register(ShopBlessingRequestPacket.class);
        kryo.register(ShopBlessingResponsePacket.class);
        kryo.register(PlayerStatsRequestPacket.class);
        kryo.register(PlayerStatsPacket.class);
        kryo.register(HuntFinderRequestPacket.class);
        kryo.register(HuntSummary.class);
        kryo.register(HuntListPacket.class);
        kryo.register(HuntDetailRequestPacket.class);
        kryo.register(HuntMobInfo.class);
        kryo.register(HuntItemEntry.class);
        kryo.register(HuntDetailPacket.class);
        kryo.register(RouteRequestPacket.class);
        kryo.register(RoutePacket.class);
        kryo.register(QuestLogRequestPacket.class);
        kryo.register(QuestEntry.class);
        kryo.register(QuestLogPacket.class);
        kryo.register(QuestLineRequestPacket.class);
        kryo.register(QuestMissionInfo.class);
        kryo.register(QuestLinePacket.class);
        kryo.register(QuestTrackPacket.class);
        kryo.register(QuestTrackerPacket.class);
        kryo.register(NpcSayPacket.class);
        kryo.register(NpcTalkPacket.class);
        kryo.register(ActionUsePacket.class);
        kryo.register(ImbuableItem.class);
        kryo.register(ImbuementWindowPacket.class);
        kryo.register(ImbuementApplyPacket.class);
        kryo.register(ImbuementClearPacket.class);
        kryo.register(TurnPacket.class);
        kryo.register(ControlsConfig.class);
        kryo.register(ControlsRequestPacket.class);
        kryo.register(ControlsSavePacket.class);
        kryo.register(ControlsStatePacket.class);
        kryo.register(HuntImbueEntry.class);
        kryo.register(MobPackets.MobSpeechPacket.class);
        kryo.register(MobPackets.MobSoundPacket.class);
        kryo.register(BosstiaryActionPacket.class);
        kryo.register(BosstiaryEntry.class);
        kryo.register(BosstiaryDataPacket.class);
        kryo.register(StoreCategoryInfo.class);
        kryo.register(StoreOfferInfo.class);
        kryo.register(StoreBannerInfo.class);
        kryo.register(StoreOpenRequestPacket.class);
        kryo.register(StoreDataPacket.class);
        kryo.register(StoreBuyRequestPacket.class);
        kryo.register(StoreBuyResultPacket.class);
        kryo.register(StoreHistoryRequestPacket.class);
        kryo.register(StoreHistoryEntry.class);
        kryo.register(StoreHistoryPacket.class);
        kryo.register(TermsRequiredPacket.class);
        kryo.register(TermsAcceptPacket.class);
        kryo.register(TermsAcceptResultPacket.class);
        kryo.register(SessionExpiredPacket.class);
        kryo.register(AchievementRequestPacket.class);
        kryo.register(AchievementEntry.class);
        kryo.register(AchievementListPacket.class);
        kryo.register(TitleEntry.class);
        kryo.register(TitleListPacket.class);
        kryo.register(AnalyzerRequestPacket.class);
        kryo.register(AnalyzerKill.class);
        kryo.register(AnalyzerRow.class);
        kryo.register(AnalyzerPacket.class);
        kryo.register(GmDashboardRequestPacket.class);
        kryo.register(GmPlayerEntry.class);
        kryo.register(GmDashboardPacket.class);
        kryo.register(MapPatchPacket.class);
        kryo.register(ItemWearPacket.class);
        kryo.register(KickedPacket.class);
        kryo.register(StoreTokenRequestPacket.class);
        kryo.register(StoreTokenPacket.class);
        kryo.register(float[].class);
        kryo.register(GameSettingsPacket.class);
        kryo.register(LanguagePacket.class);
        kryo.register(WorldInfo.class);
        kryo.register(WorldListPacket.class);
        kryo.register(WorldRedirectPacket.class);
        kryo.register(WorldTicketLoginPacket.class);
        kryo.register(LogoutBlockPacket.class);
        kryo.register(SkullUpdatePacket.class);
        kryo.register(SoundEffectPacket.class);
        // Handshake-Pakete mit eigenen Codecs statt FieldSerializer.
        kryo.register(HandshakeHello.class, new HandshakeHello.Codec());
        // The three handshake classes use their own codec instances, so their bytes follow those
        // codecs and not the field layout of the classes; their class IDs still come from this
        // position in the sequence.
        kryo.register(HandshakeReply.class, new HandshakeReply.Codec());
        kryo.register(HandshakeRefusal.class, new HandshakeRefusal.Codec());
        kryo.register(CatalogVersionPacket.class);
        kryo.register(CatalogRequestPacket.class);
        // BatchPacket holds a count plus a raw byte[] payload, and byte[] is registered right
        // after it so that field can be written.
        kryo.register(BatchPacket.class);
        kryo.register(byte[].class);
        kryo.register(CatalogChunkPacket.class);
        kryo.register(OwnedOutfitsPacket.class);
        kryo.register(SessionLogoutPacket.class);
        kryo.register(WorldClockPacket.class);
        kryo.register(WeatherPacket.class);
        kryo.register(RewardRevealPacket.class);
        kryo.register(BackgroundHoldPacket.class);
        kryo.register(ExplicitClosePacket.class);
        kryo.register(FriendActionPacket.class);
        kryo.register(FriendEntry.class);
        kryo.register(FriendRequestEntry.class);
        kryo.register(FriendListPacket.class);
        kryo.register(FriendMessagePacket.class);
        kryo.register(FriendHistoryPacket.class);
        kryo.register(GuildActionPacket.class);
        kryo.register(GuildMemberInfo.class);
        kryo.register(GuildBankEntry.class);
        kryo.register(GuildWarInfo.class);
        kryo.register(GuildInviteInfo.class);
        kryo.register(GuildStatePacket.class);
        kryo.register(PushPlayerPacket.class);
        kryo.register(DevTestPacket.class);
        kryo.register(TutorialStepPacket.class);
        kryo.register(TutorialActionPacket.class);
        kryo.register(ClientInfoPacket.class);
        kryo.register(ClientErrorReportPacket.class);
        kryo.register(ClientErrorReportAck.class);
        kryo.register(BadgeRequestPacket.class);
        kryo.register(BadgeEntry.class);
        kryo.register(BadgeListPacket.class);
        kryo.register(InboxEntry.class);
        kryo.register(InboxPacket.class);
        kryo.register(WorldEntryDonePacket.class);
        // TradePackets adds its registrations at this point, so every ID it hands out depends on
        // how many classes came before it, and the ID of HuntUseSetPacket below depends on how
        // many it adds.
        TradePackets.register(kryo);
        kryo.register(HuntUseSetPacket.class);
        // Runs after all registrations, on the same Kryo instance.
        KryoLimits.apply(kryo);
    }

    // Entfernt die Herkunfts- und Bindungsfelder aus der Serialisierung.
    private static void removeTrailFields(FieldSerializer<?> ser) {
        // Removes the same five field names from whichever serializer it is given; ItemInfo and
        // NpcVaultItemInfo both declare all five, and on the receiving side these fields keep
        // their defaults, null for the strings and 0 for origin, bornAt and boundUntil.
        for (String f : new String[]{"uid", "origin", "originRef", "bornAt", "boundUntil"}) {
            ser.removeField(f);
        }
    }

    // ─────────────── Authentifizierung ───────────────

    public static class LoginPacket {
        public String username;
        public String password;
        public String token;
        public String clientVersion;
    }

    public static class LoginResponse {
        public boolean success;
        public String message;
        public int accountId;
        public String token;
    }

    public static class RegisterPacket {
        public String username;
        public String firstName;
        public String lastName;
        public String email;
        public String password;
        public String birthDate;
        public boolean isTest;
        public String clientVersion;
    }

    public static class RegisterResponse {
        public boolean success;
        public String message;
    }

    // ─────────────── Charakter Erstellung & Listing ───────────────

    public static class CharacterCreatePacket {
        public String name;
        public int vocationId;
        public String className;
        public String worldName;
        public String token;
        public int accountId;
    }

    public static class CharacterResponse {
        public boolean success;
        public String message;
    }

    public static class CharacterListPacket {
        public String token;
        public int accountId;
    }

    public static class CharacterListResponse {
        public ArrayList<CharacterInfo> characters = new ArrayList<>();
    }

    /**
     * Full character snapshot used both as a wire type and, through its transient fields, as state
     * that stays with the holder. What travels is set by the transient keyword and by the
     * serializer built in register: every non-transient field except ownedOutfits is written, so a
     * new field added here joins every CharacterInfo message unless it is marked transient.
     */
    public static class CharacterInfo {
        public String name;
        public int hp;
        public int mp;
        public int maxHp;
        public int maxMp;
        public int level;
        public String className;
        public long experience;
        public long experienceBase;
        public long experienceNext;
        /**
         * transient, like dbId below, so it stays with the side that set it and a decoded copy has
         * it at 0.
         */
        public transient long starterGoldLock;
        public int skillMelee;
        public long skillMeleeExp;
        public int skillDistance;
        public long skillDistanceExp;
        public int skillMagic;
        public long skillMagicExp;
        public int skillDefense;
        public long skillDefenseExp;
        public long gold;
        public long diamonds;
        public int accountId;
        public transient int dbId;
        public String worldName;
        public String role;
        public float x;
        public float y;
        public int z;
        public int speed;
        public int charmPoints;
        public String outfitColor1;
        public String outfitColor2;
        public String outfitColor3;
        public String outfitColor4;
        public String outfitKina1;
        public String outfitKina2;
        public String outfitKina3;
        public String outfitKina4;
        public String outfitMage1;
        public String outfitMage2;
        public String outfitMage3;
        public String outfitMage4;
        public String outfitPally1;
        public String outfitPally2;
        public String outfitPally3;
        public String outfitPally4;
        /**
         * blessings, learnedSpells and spellSlots start as empty lists, so code can add to a new
         * instance without a null check; after decoding they are non-null unless the sender had
         * set them to null.
         */
        public ArrayList<Integer> blessings = new ArrayList<>();
        /**
         * Default stamina is 151200 seconds, which is 42 hours; a decoded copy carries the
         * sender's value instead.
         */
        public int staminaSeconds = 151200;
        public int onlineTrainingSeconds = 0;
        public int offlineTrainingSeconds = 0;
        /**
         * Default home town for an instance built in code; since the field is serialized, a
         * decoded copy takes the sender's string.
         */
        public String homeTown = "Ravion Town";
        public int skull = 0;
        public long skullTime = 0L;
        public float cap = 0f;
        /**
         * cap starts at 0 and maxCap at 20 until set; both are floats on the wire.
         */
        public float maxCap = 20f;
        public int vocationId = 0;
        public boolean vocationChosen = false;
        /**
         * soul and maxSoul both default to 100, as does forgeDustLevel further down.
         */
        public int soul = 100;
        public int maxSoul = 100;
        public long manaSpent = 0L;
        public boolean pvpMode = false;
        public int pvpLevel = 0;
        public int harmony = 0;
        public int forgeDust = 0;
        public int exaltedCores = 0;
        public int forgeSlivers = 0;
        public int forgeDustLevel = 100;
        public ArrayList<Integer> learnedSpells = new ArrayList<>();
        public ArrayList<Integer> spellSlots = new ArrayList<>();
        // Ausgerüstete Gegenstände je Slot (0 = leer)
        public int equipHelmet, equipArmor, equipLegs, equipBoots, equipWeapon, equipShield,
                   equipAmulet, equipRing, equipNecklace, equipBackpack, equipBelt,
                   equipGlovesL, equipGlovesR, equipWand, equipBow, equipQuiver;
        /**
         * Inventory items are written with the trimmed ItemInfo serializer, so each one arrives
         * without name, uid, origin, originRef, bornAt and boundUntil.
         */
        public ArrayList<ItemInfo> inventory = new ArrayList<>();
        public ArrayList<Integer> wheelSlots = new ArrayList<>();
        /**
         * equippedOutfits is written, unlike ownedOutfits below, which register removes from the
         * serializer.
         */
        public ArrayList<OutfitPartInfo> equippedOutfits = new ArrayList<>();
        /** Wird nicht mit CharacterInfo serialisiert, sondern per {@link OwnedOutfitsPacket} gesendet. */
        public ArrayList<OutfitPartInfo> ownedOutfits = new ArrayList<>();
        /**
         * bestiaryKills, storages, the following map and vipNames are transient and never cross
         * the wire. storages and the map after it are ConcurrentHashMap, which allows concurrent
         * updates but throws NullPointerException on a null key or value; bestiaryKills is a plain
         * HashMap and vipNames a plain ArrayList, which give no thread guarantee.
         */
        public transient Map<Integer, Integer> bestiaryKills = new HashMap<>();
        public transient Map<Integer, Integer> storages = new ConcurrentHashMap<>();
        public transient Map<String, String> kv = new ConcurrentHashMap<>();
        public transient List<String> vipNames = new ArrayList<>();
        /**
         * inBazaar and waitingForRespawn are ordinary fields and so go out with every
         * CharacterInfo.
         */
        public boolean inBazaar;
        public boolean waitingForRespawn;
        /**
         * Account VIP end, the kill count, the PK flags and curse time are transient, so a decoded
         * copy never has them; among the VIP-related fields only the vip flag below is serialized.
         */
        public transient long accountVipUntil;
        public transient int innocentKills;
        public transient boolean pkTownFree;
        public transient long pkLockUntil;
        public transient long curseMs;

        public boolean vip;
        public String title;
        /**
         * These state holders are typed Object and transient, so their contents are never written;
         * making one of them non-transient would put its runtime class on the wire.
         */
        public transient Object helperState;
        public transient Object gemState;
        public transient Object charmState;
        public transient Object bosstiaryState;
        public transient Object achievementState;
        public transient Object badgeState;
        public int preyCards;
        public transient boolean preyThirdSlot;
        public int wheelExtraPoints;
        /**
         * wheelRevelationBonus has no initializer, unlike the other lists here, so it is null on a
         * fresh instance and arrives as null whenever the sender never set it.
         */
        public ArrayList<Integer> wheelRevelationBonus;
        public int xpBoostSeconds;
        public long giftOfLifeReadyAt;
        public transient Object preyState;
        public transient Object dailyState;
        /**
         * illusionEndMs is transient while illusionItemId, illusionMobId and illusionTexture are
         * sent, so the receiver gets the illusion data without its end time.
         */
        public transient long illusionEndMs;
        public int illusionItemId;
        public int illusionMobId;
        public String illusionTexture;
        /**
         * Light level and color are transient and stay with the holder.
         */
        public transient int lightLevel;
        public transient int lightColor;
    }

    /**
     * currentHp and currentMp default to -1 rather than 0, so a 0 set by the sender stays
     * distinguishable from a value never set.
     */
    public static class ChangeClassPacket {
        public String name;
        public int newClassId;
        public int currentHp = -1;
        public int currentMp = -1;
    }

    public static class PlayersOnlinePacket {
        public int count;
        public String serverLocation;
    }

    public static class SkillRequestPacket {
        public int skillId;
        public int x;
        public int y;
        public boolean pvpEnabled;
        public boolean isCombo;
    }

    // ─────────────── Server Listen ───────────────

    public static class ServerListRequest { }

    public static class ServerListResponse {
        public ArrayList<ServerInfo> servers = new ArrayList<>();
    }

    public static class ServerInfo {
        public String name;
        public String type;
        public String region;
    }

    public static class ServerStatusRequestPacket { }
    /**
     * status defaults to the string online on every new instance, so a sender that never sets it
     * still reports that text.
     */
    public static class ServerStatusResponsePacket {
        public String status = "online";
        public String serverName;
        public String region;
        public String version;
        public int onlinePlayers;
    }

    // ─────────────── Gegenstände ───────────────

    public static class ItemInfo {
        public int id;
        public int templateId;
        public String name;
        public int count;
        public int slot;
        public int keyAction;
        public String uid;
        public int origin;
        public String originRef;
        public long bornAt;
        public boolean bound;
        public int wear;
        public long boundUntil;
        public String imbuements;
        public int tier;
        /**
         * Kryo needs this no-argument constructor to create the instance it fills from the stream;
         * all fields keep their defaults until read.
         */
        public ItemInfo() {}
        /**
         * Sets only id, templateId, name, count and slot; keyAction, bound, wear, tier and the
         * rest stay at 0, false or null. The name set here is not sent, because register removes
         * it from the serializer.
         */
        public ItemInfo(int id, int templateId, String name, int count, int slot) {
            this.id = id;
            this.templateId = templateId;
            this.name = name;
            this.count = count;
            this.slot = slot;
        }
    }

    /**
     * Static item data sent in TemplateSyncPacket lists; unlike ItemInfo it is registered with the
     * default serializer, so every field, name and description included, travels.
     */
    public static class ItemTemplate {
        public int id;
        public String name;
        public String type;
        /**
         * A new template starts with slot NONE, rarity COMMON and tier 1; these defaults apply to
         * instances built in code, while decoded ones take the sender's values, null included.
         */
        public SlotType slot = SlotType.NONE;
        public int price;
        public int attack;
        public int defense;
        public int armor = 0;
        public int slots;
        public int bonusMelee;
        public int bonusDistance;
        public int bonusMagic;
        public int speed;
        public int reqLevel;
        public int bonusDefense;
        public float weight;
        public String description;
        public String icon;
        public String rarity = "COMMON";
        public String element = null;
        public float elementPower = 0;
        public int tier = 1;
        public int runeSpellId = 0;
        public int armorPercent = 0;
        /**
         * vocations defaults to the empty string, while element, ammoEffect, meta and protections
         * default to null, so readers meet both kinds of no value.
         */
        public String vocations = "";
        public int classification = 0;
        public int hitChance = 0;
        public String ammoEffect = null;
        public int missileId = 0;
        public int critChance = 0;
        public int critDamage = 0;
        public String meta = null;
        public int charges = 0;
        public float lifeLeech = 0f;
        public float manaLeech = 0f;
        /** Schutzwerte als kommagetrennte "Schlüssel:Wert"-Paare. */
        public String protections = null;
        public int weaponMana = 0;

        /** Schutzwert für den Schlüssel, 0 = keiner. */
        public int protectionFor(String key) {
            // A null key never matches and yields 0 before either data source is checked.
            if (key == null) return 0;
            // When protections holds any text it is the only source; the element fallback below is
            // reached only for a null or empty string.
            if (protections != null && !protections.isEmpty()) {
                // Each comma-separated part is read as key:value. For protections fire:10,ice:5
                // and key ICE, the first part fails the key test and the second yields 5.
                for (String part : protections.split(",")) {
                    int i = part.indexOf(':');
                    // i > 0 skips parts with no colon or with nothing before it, such as :7; the
                    // key text is trimmed and compared ignoring case, so a part written as Fire :
                    // 10 matches key fire.
                    if (i > 0 && part.substring(0, i).trim().equalsIgnoreCase(key)) {
                        // The first part whose key matches decides the result: a number after
                        // trimming is returned, and anything else, such as fire:high, ends the
                        // scan with 0 even if a later part repeats the key with a valid number.
                        try { return Integer.parseInt(part.substring(i + 1).trim()); }
                        catch (NumberFormatException ignore) { return 0; }
                    }
                }
                // No matching part yields 0 without falling back to element and elementPower.
                return 0;
            }
            // Fallback for templates without protections: no element, or a power of 0 or less,
            // yields 0.
            if (element == null || elementPower <= 0f) return 0;
            // The element must equal the key ignoring case; the float power is rounded to the
            // nearest int, so FIRE with power 12.6 yields 13 and 12.4 yields 12.
            return element.equalsIgnoreCase(key) ? Math.round(elementPower) : 0;
        }
    }

    /**
     * Kryo's default enum serializer writes the ordinal, so a constant inserted before an existing
     * one, or a reordering, shifts the values both ends read; new constants belong at the end.
     */
    public enum SlotType { NONE, HELMET, ARMOR, LEGS, BOOTS, WEAPON, SHIELD, AMULET, RING, NECKLACE,
                           BACKPACK, BELT, GLOVES, WAND, BOW, QUIVER }

    public static class ItemEquipPacket {
        public int instanceId;
    }

    public static class ItemUnequipPacket {
        public int instanceId;
    }

    public static class ItemUsePacket {
        public int instanceId;
        public int dummyId = -1;
    }

    public static class ItemDropPacket {
        public int instanceId;
        /**
         * count defaults to -1 and destroy to false, so a sender that sets neither sends -1 and
         * false.
         */
        public int count = -1;
        public boolean destroy;
    }

    public static class InventoryUpdatePacket {
        /**
         * Carries a whole CharacterInfo, so it goes through the trimmed serializer: no
         * ownedOutfits, no transient fields and inventory items without names.
         */
        public CharacterInfo character;
    }

    public static class ShopBuyVipRequestPacket { }

    public static class ShopBuyVipResponsePacket {
        public boolean success;
        public String message;
        public long newDiamondsBalance;
    }

    public static class ShopChangeNameRequestPacket {
        public String newName;
    }

    public static class ShopChangeNameResponsePacket {
        public boolean success;
        public String message;
        public long newDiamondsBalance;
    }

    public static class TemplateSyncPacket {
        public ArrayList<ItemTemplate> templates = new ArrayList<>();
        public String hash;
        public boolean last;
    }

    // ─────────────── Loot-Gegenstände am Boden ───────────────
    public static class DroppedItemInfo {
        public int entityId;
        public int z;
        public int templateId;
        public int count;
        public float x, y;

        /** No-arg ctor for Kryo. */
        public DroppedItemInfo() { this.z = 0; }

        /**
         * Delegates to the six-argument form with z set to 0.
         */
        public DroppedItemInfo(int entityId, int templateId, int count, float x, float y) {
            this(entityId, templateId, count, x, y, 0);
        }

        /**
         * The only constructor here that can give z a value other than 0; it assigns every field.
         */
        public DroppedItemInfo(int entityId, int templateId, int count, float x, float y, int z) {
            this.entityId = entityId;
            this.templateId = templateId;
            this.count = count;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    public static class DroppedItemSpawnPacket {
        public DroppedItemInfo item;
        /**
         * item and items are separate fields and both are written; whichever the sender leaves
         * unset arrives as null.
         */
        public DroppedItemInfo[] items;
    }
    public static class DroppedItemDespawnPacket {
        public int entityId;
        /**
         * entityId and the entityIds array are both written; an unset array arrives as null and an
         * unset entityId as 0.
         */
        public int[] entityIds;
    }
    public static class ItemPickupPacket { public int entityId; }

    public static class RespawnRequestPacket {}

    // ─────────────── Chat ───────────────

    public static class ChatMessagePacket {
        public String sender;
        public String message;
        public int channel;
        public String target;
        public String time;
    }

    public static class DebugToggleRequestPacket { }
    public static class DebugToggleResponsePacket {
        public boolean success;
        public String message;
    }

    public static class CharacterDeleteRequestPacket {
        public String characterName;
        public String token;
    }

    public static class CharacterDeleteResponsePacket {
        public boolean success;
        public String message;
    }

    public static class LogoutToSelectPacket {
        public String characterName;
        public String token;
    }

    public static class ChangeOutfitColorsPacket {
        public String name;
        public String className;
        public String color1;
        public String color2;
        public String color3;
        public String color4;
    }

    public static class ChangeOutfitPartPacket {
        public String name;
        public int outfitPartId;
        public boolean equip;
    }

    // ─────────────── NPCs ───────────────

    public static class NpcInfo {
        public int id;
        public String name;
        public String type;
        public String spriteBase;
        public float x, y;
        public int z;

        /** No-arg ctor for Kryo. */
        public NpcInfo() { this.z = 0; }

        /**
         * Assigns all seven fields; the no-arg form Kryo uses leaves z at 0 until the stream fills
         * it.
         */
        public NpcInfo(int id, String name, String type, String spriteBase, float x, float y, int z) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.spriteBase = spriteBase;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class NpcShopItemInfo {
        public int itemTemplateId;
        public String actionType;
        public int stock;
        public int price;
        public int slotOrder;
    }

    /**
     * Carries the item fields of ItemInfo without name; its serializer drops the same five
     * provenance and binding fields, so a vault item arrives with only id, templateId, count,
     * slot, keyAction, bound, wear, imbuements and tier.
     */
    public static class NpcVaultItemInfo {
        public int id;
        public int templateId;
        public int count;
        public int slot;
        public int keyAction;
        public String uid;
        public int origin;
        public String originRef;
        public long bornAt;
        public boolean bound;
        public int wear;
        public long boundUntil;
        public String imbuements;
        public int tier;

        /** No-arg ctor for Kryo. */
        public NpcVaultItemInfo() {}

        /**
         * Sets only the four basic fields; the rest stay at 0, false or null.
         */
        public NpcVaultItemInfo(int id, int templateId, int count, int slot) {
            this.id = id;
            this.templateId = templateId;
            this.count = count;
            this.slot = slot;
        }
    }

    public static class NpcListPacket {
        public ArrayList<NpcInfo> npcs = new ArrayList<>();
    }

    public static class NpcInteractRequestPacket {
        public int npcId;
    }

    /**
     * vaultItems is written with the trimmed NpcVaultItemInfo serializer; items and vaultItems
     * start as empty lists.
     */
    public static class NpcShopDataPacket {
        public NpcInfo npc;
        public String dialogue;
        public ArrayList<NpcShopItemInfo> items = new ArrayList<>();
        public ArrayList<NpcVaultItemInfo> vaultItems = new ArrayList<>();
        public long bankBalance;
    }

    public static class NpcBuyPacket {
        public int npcId;
        public int templateId;
        /**
         * amount defaults to 1 here and in NpcSellPacket, NpcVaultDepositPacket and
         * NpcVaultWithdrawPacket, so a sender that sets no amount sends 1.
         */
        public int amount = 1;
    }

    public static class NpcSellPacket {
        public int npcId;
        public int playerItemInstanceId;
        public int amount = 1;
    }

    public static class NpcBankDepositPacket {
        public int npcId;
        /**
         * Bank amounts are long, unlike the int amounts of the item messages.
         */
        public long amount;
    }

    public static class NpcBankWithdrawPacket {
        public int npcId;
        public long amount;
    }

    public static class NpcVaultDepositPacket {
        public int npcId;
        public int playerItemInstanceId;
        public int amount = 1;
    }

    public static class NpcVaultWithdrawPacket {
        public int npcId;
        public int vaultItemInstanceId;
        public int amount = 1;
    }

    public static class NpcActionResponsePacket {
        public boolean success;
        public String message;
        public String actionType;
    }

    /**
     * hp and mp overlap with ProgressUpdatePacket; staminaSeconds appears only here.
     */
    public static class StatsUpdatePacket {
        public int hp, maxHp;
        public int mp, maxMp;
        public int staminaSeconds;
        public StatsUpdatePacket() {}
    }

    public static class ProgressUpdatePacket {
        public int hp, maxHp;
        public int mp, maxMp;
        public int level;
        public long experience;
        public long experienceBase;
        public long experienceNext;
        public int skillMelee;
        public long skillMeleeExp;
        public int skillDistance;
        public long skillDistanceExp;
        public int skillMagic;
        public long skillMagicExp;
        public int skillDefense;
        public long skillDefenseExp;
        public long gold;
        public int soul;
        public int harmony;
        /**
         * itemId and itemCount are never set by fill, so they stay 0 unless the caller assigns
         * them.
         */
        public int itemId, itemCount;

        /** Übernimmt die Fortschrittswerte aus dem Charakter. */
        public ProgressUpdatePacket fill(CharacterInfo c) {
            // Copies hp, mp, level, experience with its base and next values, the four skills with
            // their experience, gold, soul and harmony from the given character, then returns
            // this, so building and filling chain as new ProgressUpdatePacket().fill(character). A
            // null character throws NullPointerException on the first read. All copied values are
            // primitives, so later changes to the character do not reach the packet.
            this.hp = c.hp; this.maxHp = c.maxHp;
            this.mp = c.mp; this.maxMp = c.maxMp;
            this.level = c.level; this.experience = c.experience;
            this.experienceBase = c.experienceBase; this.experienceNext = c.experienceNext;
            this.skillMelee = c.skillMelee; this.skillMeleeExp = c.skillMeleeExp;
            this.skillDistance = c.skillDistance; this.skillDistanceExp = c.skillDistanceExp;
            this.skillMagic = c.skillMagic; this.skillMagicExp = c.skillMagicExp;
            this.skillDefense = c.skillDefense; this.skillDefenseExp = c.skillDefenseExp;
            this.gold = c.gold;
            this.soul = c.soul;
            this.harmony = c.harmony;
            return this;
        }

        public ProgressUpdatePacket() {}
    }

    public static class ChooseVocationPacket {
        public int vocationId;
    }

    public static class PvpModePacket {
        public boolean enabled;
        /**
         * mode defaults to -1 while enabled defaults to false; both are sent.
         */
        public int mode = -1;
    }

    public static class LogoutResponsePacket {
        public boolean success;
        public String key;
        public String message;
        public int wait;
    }

    public static class ServerMessagePacket {
        public int type;
        public String message;
        public String key;
    }

    // ─────────────── Zauber ───────────────

    public static class SpellInfo {
        public int id;
        public String key;
        public String name;
        public String description;
        public String words;
        public int level;
        public int magicLevel;
        public int mana, manaPercent;
        public int soul;
        public String element;
        public String vocations;
        public String kind;
        public int cooldownMs;
        public int groupCooldownMs;
        public String groups;
        public int runeItemId;
        public boolean needTarget;
        public boolean selfTarget;
        public boolean aggressive;
        public int range;
        public int missileId;
        public int effectId;
        public int price;
        public boolean implemented;
        public String unlock;
    }

    public static class SpellCatalogPacket {
        public ArrayList<SpellInfo> spells = new ArrayList<>();
        public String hash;
        public boolean useCached;
        public int page;
        public int pages;
    }

    public static class SpellStatePacket {
        public ArrayList<Integer> learned = new ArrayList<>();
        public ArrayList<Integer> slots = new ArrayList<>();
    }

    public static class SpellListRequest {
        public String cachedHash;
    }

    public static class SpellEffectPacket {
        public int casterEntityId;
        public int z, effectId, missileId;
        public float fromX, fromY;
        public float toX, toY;
        /**
         * Each declarator creates its own list, so tilesX and tilesY never share an instance on a
         * new packet.
         */
        public ArrayList<Integer> tilesX = new ArrayList<>(), tilesY = new ArrayList<>();
    }

    public static class SpellCastPacket {
        public int spellId;
        /**
         * All three targets default to -1; RuneUsePacket uses the same defaults.
         */
        public int targetEntityId = -1, targetX = -1, targetY = -1;
    }

    public static class RuneUsePacket {
        public int instanceId;

        public int targetEntityId = -1, targetX = -1, targetY = -1;
    }

    public static class SpellBuyPacket {
        public int npcId;
        public int spellId;
    }

    public static class SpellSlotAssignPacket {
        public int slotIndex, spellId;
    }

    public static class SpellCooldownPacket {
        public int spellId;
        public ArrayList<Integer> groupIds = new ArrayList<>();
        public ArrayList<Integer> groupCooldownMs = new ArrayList<>();
        public int spellCooldownMs;
    }

    public static class ConditionUpdatePacket {
        public int entityId;
        public String type;
        public int value;

        public int value2;
        public boolean active;
        public int remainingMs;
    }

    // ─────────────── Forge & Markt ───────────────

    public static class ForgeFusionPacket {
        public int firstInstanceId;
        public int secondInstanceId;
        public boolean useSuccessCore;
        public boolean useTierLossCore;
        public int npcId;
    }

    public static class ForgeResultPacket {
        public boolean success;
        public String message;
        public int instanceId;
        public int newTier;
    }

    public static class ForgeItem {
        public int instanceId;
        public int templateId;
        public String name;
        public int tier;
        public int maxTier;
        public int classification;
        public boolean equipped;
        public boolean imbued;
    }

    public static class ForgeWindowPacket {
        public boolean success;
        public String message;
        public int npcId;
        public long gold, bank;
        public int dust;
        public int bonus;
        public ArrayList<ForgeItem> items = new ArrayList<>();
        public ArrayList<Integer> costClass = new ArrayList<>();
        public ArrayList<Integer> costTier = new ArrayList<>();
        public ArrayList<Long> costGold = new ArrayList<>();
        public int fusionDust, coreBonus, tierLossReduction, successRate;
        public int slivers;
        public int cores;
        public int dustLevel;
        public int maxDust;
        public int sliverAmount;
        public int sliverDustCost;
        public int coreSliverCost;
    }

    public static class ForgeConvertPacket {
        public int action;
        public int npcId;
    }

    public static class MarketDepotItem {
        public int itemId;
        public int tier;
        public int count;
    }

    public static class MarketOffer {
        public long id;
        public int itemId;
        public int tier;
        public int amount;
        public long price;
        public int side;
        public String playerName;
        public long expires;
        public boolean mine;
    }

    public static class MarketHistoryEntry {
        public int itemId;
        public int tier;
        public int amount;
        public long price;
        public int side;
        public int state;
        public long time;
    }

    public static class MarketWindowPacket {
        public boolean success;
        public String message;
        public int npcId;
        public long gold, diamonds, bank;
        public int offers, maxOffers;
        public ArrayList<MarketDepotItem> depot = new ArrayList<>();
    }

    public static class MarketRequestPacket {
        public int action, npcId, itemId, tier;
    }

    public static class MarketDataPacket {
        public int action;
        public int itemId, tier;
        public ArrayList<MarketOffer> buy = new ArrayList<>();
        public ArrayList<MarketOffer> sell = new ArrayList<>();
        public ArrayList<MarketHistoryEntry> history = new ArrayList<>();
        public long buyAvg, buyMin, buyMax, buyTraded;
        public long sellAvg, sellMin, sellMax, sellTraded;
    }

    public static class MarketCreatePacket {
        public int npcId, itemId, tier;
        public int amount;
        public long price;
        public int side;
    }

    public static class MarketCancelPacket {
        public int npcId;
        public long offerId;
    }

    public static class MarketAcceptPacket {
        public int npcId;
        public long offerId;
        public int amount;
    }

    public static class WheelSavePacket {
        public ArrayList<Integer> points = new ArrayList<>();
    }

    // ─────────────── Party, VIP, Folgen ───────────────

    public static class PartyActionPacket {
        /**
         * These codes are static, so FieldSerializer skips them and only the int action travels;
         * both ends have to be built with the same values.
         */
        public static final int INVITE = 1, JOIN = 2, REVOKE = 3, PASS_LEADER = 4, LEAVE = 5, SHARED_EXP = 6;
        public int action;
        public String target;
        public boolean flag;
    }

    public static class PartyMemberInfo {
        public String name;
        public int vocationId;
        public int level;
        public int z;
        public boolean leader, sharedOk;
        /**
         * hpPercent, mpPercent, x and y default to -1, so a member whose values were never filled
         * sends -1 rather than 0.
         */
        public int hpPercent = -1, mpPercent = -1;
        public int x = -1, y = -1;
    }

    public static class PartyStatePacket {
        public String leader;
        public boolean sharedEnabled, sharedActive;
        public String sharedStatus;
        public ArrayList<PartyMemberInfo> members = new ArrayList<>();
        public ArrayList<String> invited = new ArrayList<>();
        public ArrayList<String> invitesToMe = new ArrayList<>();
    }

    public static class VipActionPacket {
        /**
         * Codes 1 to 3; 0 is not one of them and is what an unset action carries.
         */
        public static final int ADD = 1, REMOVE = 2, REQUEST = 3;
        public int action;
        public String name;
    }

    public static class VipEntry {
        public String name;
        public int vocationId, level;
        public boolean online;
    }

    public static class VipListPacket {
        public ArrayList<VipEntry> entries = new ArrayList<>();
        public int max;
    }

    public static class FollowPacket {
        public String target;
    }

    public static class FollowStatePacket {
        public String target;
        public int entityId = -1;
        public String message;
    }

    // ─────────────── Beute-Karten ───────────────

    public static class PreyActionPacket {
        /**
         * Codes 0 to 8 over two lines; REFRESH is 0, which is also what an unset action carries.
         */
        public static final int REFRESH = 0, LIST_REROLL = 1, BONUS_REROLL = 2, LIST_ALL_CARDS = 3,
                                SELECT = 4, SELECT_FROM_ALL = 5, OPTION = 6, UNLOCK_SLOT = 7, BUY_CARDS = 8;
        public int action, slot, value;
    }

    public static class PreySlotInfo {
        /**
         * Slot states 0 to 5 and bonus kinds 0 to 4 are separate constant groups, both static and
         * therefore never written; only the int fields state and bonusType travel.
         */
        public static final int LOCKED = 0, INACTIVE = 1, ACTIVE = 2,
                                SELECTION = 3, SELECTION_CHANGE = 4, LIST_SELECTION = 5;
        public static final int BONUS_DAMAGE = 0, BONUS_DEFENSE = 1, BONUS_XP = 2,
                                BONUS_LOOT = 3, BONUS_NONE = 4;
        public int slot, state;
        public int mobId;
        public String mobName, mobTexture;
        public int mobLevel;
        public ArrayList<Integer> listIds = new ArrayList<>();
        public ArrayList<String> listNames = new ArrayList<>();
        public ArrayList<Integer> listLevels = new ArrayList<>();
        public ArrayList<String> listTextures = new ArrayList<>();
        public int rarity;
        /**
         * bonusType starts at 4, the value of BONUS_NONE, while state starts at 0, which equals
         * LOCKED.
         */
        public int bonusType = 4;
        public int bonusValue, timeLeft;
        public boolean unlockable;
        public String weakTo, strongTo;
        public String lockReason;
        public int freeRerollIn;
        public int option;
    }

    public static class PreyDataPacket {
        public ArrayList<PreySlotInfo> slots = new ArrayList<>();
        public String message;
        public int cards;
        public long diamonds;
        public long gold;
        public int unlockPrice;
        public long rerollPrice;
        public int cardsPackAmount, cardsPackPrice;
    }

    // ─────────────── Bestiary ───────────────

    public static class BestiaryRequestPacket {
        public int mobId;
    }

    public static class BestiaryLootInfo {
        public String name, icon;
        public int itemId;
        public int rarityClass;
    }

    public static class BestiaryEntry {
        public int mobId;
        public String name, className;
        public String combatStyle;
        public int kills, stars, stage, level, hp, exp, armor;
        public int toKill, firstUnlock, secondUnlock, occurrence;
        public int charmPoints;
        public int lootSlots;
        public String texture;
        public float speed;
        /**
         * elements and attacks have no initializer, unlike in HuntMobInfo, so they are null unless
         * the sender fills them; loot starts as an empty list.
         */
        public HashMap<String, Integer> elements;
        public ArrayList<String> attacks;
        public ArrayList<BestiaryLootInfo> loot = new ArrayList<>();
    }

    public static class BestiaryDataPacket {
        public int charmPoints, totalKills;
        public ArrayList<BestiaryEntry> entries = new ArrayList<>();
        public int completed;
    }

    // ─────────────── Tägliche Belohnung ───────────────

    public static class DailyRewardActionPacket {
        public static final int OPEN = 0, CLAIM = 1;
        public int action;
        public ArrayList<Integer> itemIds = new ArrayList<>();
        public ArrayList<Integer> counts = new ArrayList<>();
    }

    public static class DailyRewardDay {
        /**
         * Reward kinds start at 1, so a DailyRewardDay with an unset type carries 0, which matches
         * none of them.
         */
        public static final int ITEMS = 1, PREY_CARDS = 2, XP_BOOST = 3, TRAINING = 4;
        public int type, amount;
        public String bonus;
        public int freeAmount, premiumAmount;
    }

    public static class DailyRewardChoice {
        public int itemId;
        public String name, icon;
    }

    public static class DailyRewardDataPacket {
        public ArrayList<DailyRewardDay> days = new ArrayList<>();
        public ArrayList<DailyRewardChoice> choices = new ArrayList<>();
        public ArrayList<String> history = new ArrayList<>();
        public int dayStreak, streakLevel, jokers;
        public int secondsToNext;
        public int xpBoostSeconds;
        public boolean canCollect, premium, inRestingArea;
        public String message;
    }

    // ─────────────── Trainings-Dummys ───────────────

    public static class DummyInfo {
        public int id, rate, ravionId;
        public int x, y, z;
        public String sprite;
    }

    public static class DummyListPacket {
        public ArrayList<DummyInfo> dummies = new ArrayList<>();
    }

    public static class ExerciseStatePacket {
        public boolean training;
        public int charges;
        public String weaponName;
        public int dummyId = -1;
        public String message;
    }

    public static class ExerciseHitPacket {
        public int dummyId;
        public String skill, playerName;
    }

    // ─────────────── Edelsteine ───────────────

    public static class GemInfo {
        public long id;
        public int domain;
        public int quality;
        /**
         * mod1, mod2 and supreme default to -1, not 0.
         */
        public int mod1 = -1;
        public int mod2 = -1;
        public int supreme = -1;
        public int vocation;
        public boolean locked, equipped;
    }

    public static class GemActionPacket {
        /**
         * Codes 0 to 8 over two lines; REQUEST is 0, the value of an unset action.
         */
        public static final int REQUEST = 0, REVEAL = 1, LOCK = 2, DISMANTLE = 3, SWITCH_DOMAIN = 4,
                                EQUIP = 5, UNEQUIP = 6, UPGRADE_BASIC = 7, UPGRADE_SUPREME = 8;
        public int action;
        public long gemId;
        public int value;
    }

    public static class GemDataPacket {
        public ArrayList<GemInfo> gems = new ArrayList<>();
        public ArrayList<Integer> gemItems = new ArrayList<>();
        public ArrayList<Integer> basicGrades = new ArrayList<>();
        public ArrayList<Integer> supremeGrades = new ArrayList<>();
        public int lesserFragments, greaterFragments;
        public long gold, bank;
        public String message;
    }

    // ─────────────── Charms ───────────────

    public static class CharmActionPacket {
        /**
         * Codes 0 to 5 over two lines; REQUEST is 0, the value of an unset action.
         */
        public static final int REQUEST = 0, UNLOCK = 1, ASSIGN = 2, REMOVE = 3, RESET = 4,
                BUY_EXPANSION = 5;
        public int action;
        public int charmId;
        public int mobId;
    }

    public static class CharmDataPacket {
        public String message;
        public ArrayList<Integer> tiers = new ArrayList<>();
        public ArrayList<Integer> creatures = new ArrayList<>();
        public ArrayList<Integer> majorEligible = new ArrayList<>();
        public ArrayList<Integer> minorEligible = new ArrayList<>();
        public int charmPoints, maxCharmPoints;
        public int echoes, maxEchoes;
        public int slotsUsed, slotsMax;
        public long resetCost, removeCost;
        public boolean expansion;
        public long diamonds;
        public long gold, bank;
    }

    // ─────────────── Helfer ───────────────

    public static class HelperRequestPacket {
        public boolean stats;
    }

    public static class HelperConfigPacket {
        public HelperConfig config;
        public String message;
    }

    public static class HelperStatsPacket {
        public int attacks;
        public int attackSpells;
        public int healSpells;
        public int friendHeals;
        public int potions;
        public int runes;
        public int hastes;
        public int stances;
        public int exercise;
        public int manaTraining;
        public long sinceMs;
    }

    public static class HelperTargetPacket {
        public int entityId;
    }

    // ─────────────── Tempel & Reisen ───────────────

    public static class TempleActionPacket {
        /**
         * Codes start at 1, so an unset action of 0 matches none.
         */
        public static final int BUY = 1, BUY_ALL = 2, HEAL = 3;
        public int action;
        public int blessingId;
        public int npcId;
    }

    public static class TempleDataPacket {
        public int npcId;
        public String npcName;
        public String message;
        public long gold, bank;
        public long allPrice;
        public int reductionPercent;
        public boolean vip;
        public ArrayList<Integer> blessings = new ArrayList<>();
        public ArrayList<Long> prices = new ArrayList<>();
        public ArrayList<Integer> sells = new ArrayList<>();
        public ArrayList<String> soldAt = new ArrayList<>();
    }

    public static class TravelActionPacket {
        public int npcId;
        public String destination;
    }

    public static class TravelDataPacket {
        public int npcId;
        public String npcName;
        public String message;
        public long gold, bank;
        public ArrayList<String> destinations = new ArrayList<>();
        public ArrayList<Integer> prices = new ArrayList<>();
        public ArrayList<Integer> minLevels = new ArrayList<>();
    }

    public static class ShopBlessingRequestPacket {
        public int blessingId;
    }

    public static class ShopBlessingResponsePacket {
        public boolean success;
        public String message;
        public long newDiamondsBalance;
        public ArrayList<Integer> blessings = new ArrayList<>();
    }

    public static class PlayerStatsRequestPacket {}

    public static class PlayerStatsPacket {
        /**
         * ELEMENTS is static and never serialized; the per-instance lists elements, resist,
         * resistItems and resistGems are what travel, each written with its own length.
         */
        public static final String[] ELEMENTS = {"PHYSICAL", "FIRE", "ICE", "ENERGY", "EARTH", "HOLY", "DEATH",
                "LIFEDRAIN", "MANADRAIN", "DROWN"};
        public int armor;
        public int defense;
        public int capacity;
        public float critChance, critDamage;
        public float dodge;
        public float lifeLeech, manaLeech;
        public float mitigation;
        public int speedBase, speedBuff, speedEquip, speedWheel;
        public ArrayList<String> elements = new ArrayList<>();
        public ArrayList<Float> resist = new ArrayList<>();
        public ArrayList<Float> resistItems = new ArrayList<>();
        public ArrayList<Float> resistGems = new ArrayList<>();
    }

    // ─────────────── Jagdgebiete ───────────────

    public static class HuntFinderRequestPacket {
        public int level;
        public int type;
        public int vocationId;
        /**
         * teamSize defaults to 1 here, in HuntDetailRequestPacket and in HuntUseSetPacket;
         * HuntListPacket's teamSize has no default and starts at 0.
         */
        public int teamSize = 1;
    }

    public static class HuntSummary {
        public int id;
        public String name;
        public String location;
        public int minLevel, maxLevel;
        public int danger;
        public int killsPerHour;
        public boolean passage;
        public long profitPerHour;
        public long xpPerHour;
        public int z;
        public ArrayList<Integer> mobIds = new ArrayList<>();
        public ArrayList<String> mobNames = new ArrayList<>();
        public ArrayList<String> mobTextures = new ArrayList<>();
    }

    public static class HuntListPacket {
        public int level;
        public int teamSize;
        public int type;
        public int vocationId;
        public ArrayList<HuntSummary> hunts = new ArrayList<>();
    }

    public static class HuntDetailRequestPacket {
        public int huntId;
        public int level;
        public int type;
        public int vocationId;
        public int teamSize = 1;
    }

    public static class HuntMobInfo {
        public int mobId;
        public String name;
        public String texture;
        public int count;
        public int level;
        public int hp;
        public int exp;
        public int maxHit;
        public float killSeconds;
        /**
         * Unlike BestiaryEntry, elements and attacks start as empty collections, so a receiver
         * finds them non-null unless the sender set null.
         */
        public HashMap<String, Integer> elements = new HashMap<>();
        public ArrayList<String> attacks = new ArrayList<>();
    }

    public static class HuntItemEntry {
        public int itemId;
        public float amount;
        public long value;
        public String note;
    }

    public static class HuntDetailPacket {
        public HuntSummary summary;
        public int centerX, centerY;
        public int minX, minY, maxX, maxY;
        public int z;
        public int damageTakenPerMin;
        public int dps;
        public long goldPerHour;
        public long lootPerHour;
        public long rawXpPerHour;
        public long supplyCostPerHour;
        public ArrayList<HuntMobInfo> mobs = new ArrayList<>();
        public ArrayList<HuntItemEntry> bestSet = new ArrayList<>();
        public ArrayList<HuntItemEntry> supplies = new ArrayList<>();
        public ArrayList<HuntItemEntry> drops = new ArrayList<>();
        public ArrayList<Integer> charms = new ArrayList<>();
        public ArrayList<String> charmReasons = new ArrayList<>();
        public ArrayList<String> notes = new ArrayList<>();
        public ArrayList<HuntImbueEntry> imbues = new ArrayList<>();
    }

    // ─────────────── Quests & Routen ───────────────

    public static class RouteRequestPacket {
        public int x, y, z;
    }

    public static class RoutePacket {
        public boolean found;
        public String message;
        public int targetX, targetY, targetZ;
        /**
         * The route arrays have no initializer and arrive as null when the sender leaves them
         * unset; they rely on the int[] and String[] registrations.
         */
        public int[] xs;
        public int[] ys;
        public int[] zs;
        public int[] portal;
        public String[] portalLabel;
    }

    public static class QuestLogRequestPacket {}

    public static class QuestEntry {
        public int id;
        public String name;
        public boolean completed;
    }

    public static class QuestLogPacket {
        public ArrayList<QuestEntry> quests = new ArrayList<>();
    }

    public static class QuestLineRequestPacket {
        public int questId;
    }

    public static class QuestMissionInfo {
        public int questId;
        public String questName;
        public int missionId;
        public String name;
        public String description;
        public boolean completed;
        public boolean tracked;
    }

    public static class QuestLinePacket {
        public int questId;
        public String name;
        public ArrayList<QuestMissionInfo> missions = new ArrayList<>();
    }

    public static class QuestTrackPacket {
        public int questId;
        public int missionId;
        public boolean track;
    }

    public static class QuestTrackerPacket {
        public ArrayList<QuestMissionInfo> missions = new ArrayList<>();
    }

    // ─────────────── NPC-Gespräche & Aktionen ───────────────

    public static class NpcSayPacket {
        public int npcId;
        public String text;
    }

    public static class NpcTalkPacket {
        public int npcId;
        public String npcName;
        public String text;
        public boolean open;
        public boolean close;
    }

    public static class ActionUsePacket {
        public int x, y, z;
    }

    // ─────────────── Imbuements ───────────────

    public static class ImbuableItem {
        public int instanceId;
        public int templateId;
        public String name;
        public String category;
        public int slots;
        public String imbuements;
        public boolean equipped;
    }

    public static class ImbuementWindowPacket {
        public int npcId;
        public long gold, bank;
        public ArrayList<ImbuableItem> items = new ArrayList<>();
        public ArrayList<Integer> ownedIds = new ArrayList<>();
        public ArrayList<Integer> ownedCounts = new ArrayList<>();
        public boolean success;
        public String message, defsJson;
    }

    public static class ImbuementApplyPacket {
        public int npcId;
        public int itemInstanceId, slot, tier;
        public String key;
    }

    public static class ImbuementClearPacket {
        public int npcId;
        public int itemInstanceId, slot;
    }

    public static class TurnPacket {
        public int direction;
    }

    // ─────────────── Steuerung ───────────────

    public static class ControlsRequestPacket {
        public int platform;
    }

    public static class ControlsSavePacket {
        public int platform;
        public int action;
        public int preset;
        public String name;
        public ControlsConfig config;
    }

    public static class ControlsStatePacket {
        public String[] presetNames;
        public ControlsConfig config;
        public String message;
    }

    public static class HuntImbueEntry {
        public String slot, name, element, key, shortName;
        public String reason;
        public int tier;
        public int iconItemId;
    }

    // ─────────────── Bosstiary ───────────────

    public static class BosstiaryActionPacket {
        public static final int REQUEST = 0, SET_SLOT = 1, REMOVE_SLOT = 2;
        public int action, slot, bossId;
    }

    public static class BosstiaryEntry {
        public int bossId, stage, category, level;
        public String name, texture;
        public int points, kills;
        public long cooldownSeconds;
    }

    public static class BosstiaryDataPacket {
        public ArrayList<BosstiaryEntry> entries = new ArrayList<>();
        public long bossPoints;
        public long bank, gold;
        public long removeCost;
        public long nextBonusPoints;
        /**
         * The three slot arrays have length 2 on a new instance; Kryo writes each array with its
         * own length, so a sender that swaps in arrays of another size sends that size.
         */
        public int[] slotBoss = new int[2];
        public boolean[] slotUnlocked = new boolean[2];
        public int[] slotBonus = new int[2];
        public int lootBonus, boostedBossId, boostedBonus;
        public String message;
    }

    // ─────────────── Shop ───────────────

    public static class StoreCategoryInfo {
        public int id;
        public int parentId;
        public String name;
        public String label;
        public String icon;
        public String kind;
    }

    public static class StoreOfferInfo {
        public int id;
        public int categoryId;
        public String name;
        public String description;
        public String icon;
        public String type;
        public int refId;
        public int amount;
        public int price;
        public int basePrice;
        public boolean home;
        public String state;
        public String disabledReason;
    }

    public static class StoreBannerInfo {
        public int categoryId;
        public String image;
    }

    public static class StoreOpenRequestPacket {}

    public static class StoreDataPacket {
        public long coins;
        public long vipUntil;
        public ArrayList<StoreCategoryInfo> categories = new ArrayList<>();
        public ArrayList<StoreOfferInfo> offers = new ArrayList<>();
        public ArrayList<StoreBannerInfo> banners = new ArrayList<>();
    }

    public static class StoreBuyRequestPacket {
        public int offerId;
        public String newName;
    }

    public static class StoreBuyResultPacket {
        public boolean success;
        public String message;
        public int offerId;
        public long coins;
    }

    public static class StoreHistoryRequestPacket {
        public int page;
    }

    public static class StoreHistoryEntry {
        public long time;
        public String description;
        public int coins;
    }

    public static class StoreHistoryPacket {
        public int page, pages;
        public ArrayList<StoreHistoryEntry> entries = new ArrayList<>();
    }

    // ─────────────── Nutzungsbedingungen & Sitzung ───────────────

    public static class TermsRequiredPacket {
        public int termsId;
        public String version;
        public String summary;
        public String pdfUrl;
    }

    public static class TermsAcceptPacket {
        public int termsId;
        public String token;
    }

    public static class TermsAcceptResultPacket {
        public boolean success;
        public String message;
    }

    public static class SessionExpiredPacket {
        public String message;
    }

    // ─────────────── Achievements & Titel ───────────────

    public static class AchievementRequestPacket {
        /**
         * Codes 0 to 2; LIST is 0, the value of an unset action.
         */
        public static final int LIST = 0, TITLES = 1, SELECT_TITLE = 2;
        public int action;
        public int page;
        public int titleId;
        public boolean unlockedOnly;
    }

    public static class AchievementEntry {
        public int id;
        public String name, description;
        public int grade;
        public int points;
        public boolean secret;
        public boolean trackable;
        public boolean unlocked;
        public long progress;
        public long target;
        public long unlockedAt;
    }

    public static class AchievementListPacket {
        public ArrayList<AchievementEntry> entries = new ArrayList<>();
        public String message;
        public int page, pages;
        public int points, unlocked, publicTotal, secretUnlocked, secretTotal;
        public boolean unlockedOnly;
    }

    public static class TitleEntry {
        public int id;
        public String name, description, type;
        public boolean permanent, unlocked, trackable;
    }

    public static class TitleListPacket {
        public int currentTitle;
        public String message;
        public ArrayList<TitleEntry> titles = new ArrayList<>();
        public ArrayList<TitleEntry> badges = new ArrayList<>();
    }

    // ─────────────── Analyzer ───────────────

    public static class AnalyzerRequestPacket {
        public String action;
    }

    public static class AnalyzerKill {
        public String name;
        public int count;
    }

    public static class AnalyzerRow {
        public String name;
        public int vocationId;
        public long damage, xp, loot, supplies;
        public long seconds;
    }

    public static class AnalyzerPacket {
        public ArrayList<AnalyzerKill> kills = new ArrayList<>();
        public ArrayList<AnalyzerRow> party = new ArrayList<>();
        public long damage, supplies, loot, xp;
        public long seconds;
    }

    // ─────────────── GM-Dashboard ───────────────

    public static class GmDashboardRequestPacket {
        public String action;
        public String target;
        public int templateId;
        public int amount;
    }

    public static class GmPlayerEntry {
        public String name;
        public int level;
        public int x, y;
        public int z;
        public boolean rollback;
    }

    public static class GmDashboardPacket {
        public boolean ok;
        public String action;
        /**
         * viewEntityId defaults to -1. viewInfo is a CharacterInfo and so goes through the trimmed
         * serializer.
         */
        public int viewEntityId = -1;
        public String viewName;
        public float viewX, viewY;
        public int viewZ;
        public CharacterInfo viewInfo;
        public String message;
        public ArrayList<GmPlayerEntry> players = new ArrayList<>();
    }

    public static class MapPatchPacket {
        public int[] tiles;
    }

    public static class ItemWearPacket {
        public int[] entries;
    }

    public static class KickedPacket {
        public String message;
        public boolean banned;
    }

    public static class StoreTokenRequestPacket {}

    public static class StoreTokenPacket {
        public String token;
        public long expiresAt;
        public String message;
    }

    public static class GameSettingsPacket {
        public String[] keys;
        public String[] values;
    }

    public static class LanguagePacket {
        public String lang;
    }

    // ─────────────── Multi-Welt ───────────────

    public static class WorldInfo {
        public String name;
        public boolean online;
        public boolean creationOpen;
        public boolean here;
        public boolean central;
        public String host;
        public int portTcp, portUdp;
        public String region;
        public String pvpType;
        public String location;
    }

    public static class WorldListPacket {
        public ArrayList<WorldInfo> worlds = new ArrayList<>();
    }

    public static class WorldRedirectPacket {
        public String world;
        public String character;
        public String host;
        public int portTcp, portUdp;
        public String ticket;
        public boolean central;
    }

    public static class WorldTicketLoginPacket {
        public String ticket;
        public String clientVersion;
    }

    public static class LogoutBlockPacket {
        public int remainingMs;
        public int skullMs;
        public boolean skullPaused;
    }

    public static class SkullUpdatePacket {
        public int entityId;
        public String name;
        public int skull;
    }

    public static class SoundEffectPacket {
        public String sound;
        public float x, y;
        public int z;
    }

    // ─────────────── Kataloge & Transport ───────────────

    public static class CatalogVersionPacket {
        /**
         * ITEMS, with value 1, is the only kind constant declared here; a CatalogRequestPacket
         * built with the no-arg constructor has kind 0.
         */
        public static final int ITEMS = 1;
        public int kind;
        public String hash;
        public int count;
    }

    public static class CatalogRequestPacket {
        public int kind;

        /**
         * No-arg constructor for decoding; kind stays 0 until read.
         */
        public CatalogRequestPacket() {}

        public CatalogRequestPacket(int kind) {
            this.kind = kind;
        }
    }

    public static class BatchPacket {
        public int count;
        public byte[] data;
    }

    public static class CatalogChunkPacket {
        public int kind;
        public String hash;
        public int index;
        public int total;
        public byte[] data;
    }

    public static class OwnedOutfitsPacket {
        public ArrayList<OutfitPartInfo> parts = new ArrayList<>();

        public OwnedOutfitsPacket() {}

        /**
         * Copies the given list into a new ArrayList, so later changes to the caller's list do not
         * alter the packet, though the OutfitPartInfo objects themselves are shared; a null list
         * leaves the empty list from the field initializer.
         */
        public OwnedOutfitsPacket(List<OutfitPartInfo> list) {
            if (list != null) {
                parts = new ArrayList<>(list);
            }
        }
    }

    public static class SessionLogoutPacket {
        public String token;
    }

    public static class WorldClockPacket {
        public long serverNowMs;
        public String zoneId;
        public double latitude;
        public double longitude;
    }

    public static class WeatherPacket {
        public int state;
        public boolean real;
        public float windKmh;
        public float windFromDeg;
    }

    public static class RewardRevealPacket {
        /**
         * source is a single byte, unlike the int fields elsewhere.
         */
        public byte source;
        public int[] templateIds;
        public int[] counts;
    }

    public static class BackgroundHoldPacket {}

    public static class ExplicitClosePacket {
        public String reason;

        /**
         * No-arg constructor for decoding; reason stays null until read.
         */
        public ExplicitClosePacket() {}

        public ExplicitClosePacket(String reason) {
            this.reason = reason;
        }
    }

    // ─────────────── Freunde ───────────────

    public static class FriendActionPacket {
        /**
         * Codes 0 to 9 over two lines; LIST is 0, the value of an unset action.
         */
        public static final int LIST = 0, ADD = 1, ACCEPT = 2, REFUSE = 3, CANCEL = 4, REMOVE = 5,
                                PRIVACY = 6, HISTORY = 7, READ = 8, REPORT = 9;
        public int action;
        public String name;
        public int playerId;
        public long refId;
        public int from;
        public boolean hide;
    }

    public static class FriendEntry {
        public int id;
        public String name;
        public int level;
        public int vocationId;
        public String world;
        public boolean online;
        public int unread;
    }

    public static class FriendRequestEntry {
        public long id;
        public int playerId;
        public String name;
        public int level;
        public int vocationId;
        public String world;
        public long createdAt;
    }

    public static class FriendListPacket {
        public ArrayList<FriendEntry> friends = new ArrayList<>();
        public ArrayList<FriendRequestEntry> incoming = new ArrayList<>();
        public ArrayList<FriendRequestEntry> outgoing = new ArrayList<>();
        public int max;
        public int from;
        public boolean hide;
        /**
         * available defaults to true, the only boolean in this class with that default.
         */
        public boolean available = true;
    }

    public static class FriendMessagePacket {
        public long id;
        public int fromId;
        public String fromName;
        public int toId;
        public String toName;
        public String body;
        public long at;
        public boolean read;
        public boolean site;
    }

    public static class FriendHistoryPacket {
        public int friendId;
        public String friendName;
        public boolean older;
        public boolean more;
        /**
         * Each entry is a full FriendMessagePacket, which is registered before this class and
         * reused here as a list element.
         */
        public ArrayList<FriendMessagePacket> messages = new ArrayList<>();
    }

    // ─────────────── Gilden ───────────────

    public static class GuildActionPacket {
        /**
         * Codes 1 to 17 over three lines; 0 matches none of them and is what an unset action
         * carries.
         */
        public static final int REQUEST = 1, CREATE = 2, INVITE = 3, ACCEPT = 4, DECLINE = 5, LEAVE = 6,
                                KICK = 7, PROMOTE = 8, DEMOTE = 9, SET_MOTD = 10, DEPOSIT = 11, WITHDRAW = 12,
                                WAR_DECLARE = 13, WAR_ACCEPT = 14, WAR_REFUSE = 15, DISBAND = 16, SET_TAG = 17;
        public int action;
        public String target;
        public String text;
        public long value;
        public int color;
        public int symbol;
    }

    public static class GuildMemberInfo {
        public String name;
        public int level;
        public int vocationId;
        public int rank;
        public boolean online;
    }

    public static class GuildBankEntry {
        public String who;
        public String kind;
        public long amount;
        public long at;
    }

    public static class GuildWarInfo {
        public int id;
        public int enemyId;
        public String enemyName;
        public int enemyColor;
        public int enemySymbol;
        public int myKills;
        public int enemyKills;
        public long stake;
        public int status;
        public boolean incoming;
        public long endsAt;
    }

    public static class GuildInviteInfo {
        public int guildId;
        public String name;
        public String by;
        public int color;
        public int symbol;
    }

    public static class GuildStatePacket {
        public int guildId;
        public String name;
        public String tag;
        public long tagNextChangeAt;
        public int color;
        public int symbol;
        public int level;
        public long points;
        public long nextPoints;
        public int maxMembers;
        public int myRank;
        public String motd;
        public long motdExpiresAt;
        public long bank;
        public long withdrawLeft;
        public long createCost;
        public int createMinLevel;
        public ArrayList<GuildMemberInfo> members = new ArrayList<>();
        public ArrayList<GuildBankEntry> bankLog = new ArrayList<>();
        public ArrayList<GuildWarInfo> wars = new ArrayList<>();
        public ArrayList<GuildInviteInfo> invites = new ArrayList<>();
        public ArrayList<Integer> warEnemies = new ArrayList<>();
    }

    public static class PushPlayerPacket {
        public int targetEntityId;
        public int toX, toY;
    }

    public static class DevTestPacket {
        public String line;
        public boolean ok;
    }

    // ─────────────── Tutorial ───────────────

    public static class TutorialStepPacket {
        public String id;
        public int step, steps;
        public String title;
        public String text;
        public String speech;
        public String target;
        /**
         * options, barSkills, barValues, equipTemplates and phaseArea have no initializer, so they
         * are null unless set; they rely on the String[] and int[] registrations.
         */
        public String[] options;
        public int x, y;
        public int count, total;
        public boolean done;
        public int barGoal;
        public String[] barSkills;
        public int[] barValues;
        public int[] equipTemplates;
        public int highlightTemplate;
        public int[] phaseArea;
    }

    public static class TutorialActionPacket {
        public String action;
    }

    // ─────────────── Client-Informationen & Fehlerberichte ───────────────

    public static class ClientInfoPacket {
        public int platform;
        public String device;
        public String clientVersion;
    }

    public static class ClientErrorReportPacket {
        /**
         * Kinds 0 to 2 are static and so never written; only the int kind travels.
         */
        public static final int KIND_CRASH = 0, KIND_HANDLED = 1, KIND_ANON = 2;
        /**
         * MAX_SUMMARY of 300 and MAX_TEXT of 6000 are static constants; the summary and text
         * fields themselves carry no limit of their own in this class.
         */
        public static final int MAX_SUMMARY = 300;
        public static final int MAX_TEXT = 6000;
        public long reportId;
        public int kind;
        public String build;
        public String summary;
        public String text;
        public int count;
        public long occurredAtMs;
    }

    public static class ClientErrorReportAck {
        public long reportId;
    }

    // ─────────────── Abzeichen & Posteingang ───────────────

    public static class BadgeRequestPacket {
        /**
         * Codes 0 and 1; LIST is 0, the value of an unset action.
         */
        public static final int LIST = 0, INBOX_SEEN = 1;
        public int action;
        public long seenUpTo;
    }

    public static class BadgeEntry {
        public int id;
        public String name;
        public String description;
        public String howTo;
        public String reward;
        public int rarity;
        public boolean beta;
        public boolean unlocked;
        public long unlockedAt;
    }

    public static class BadgeListPacket {
        public ArrayList<BadgeEntry> badges = new ArrayList<>();
        public int slots;
        public boolean betaOpen;
        public long betaEndMs;
    }

    public static class InboxEntry {
        public String kind;
        public String title;
        public String text;
        public int badgeId;
        public long createdAt;
    }

    public static class InboxPacket {
        public ArrayList<InboxEntry> entries = new ArrayList<>();
        public long lastSeenAt;
        public boolean away;
    }

    public static class WorldEntryDonePacket {}

    public static class HuntUseSetPacket {
        public int huntId;
        public int level;
        public int type;
        /**
         * Same inputs as HuntDetailRequestPacket minus vocationId, with teamSize again defaulting
         * to 1.
         */
        public int teamSize = 1;
    }
}
