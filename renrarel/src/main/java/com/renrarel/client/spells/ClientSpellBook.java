package com.renrarel.client.spells;

import com.renrarel.client.assets.CatalogCache;
import com.renrarel.shared.NetworkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client mirror of the player's spell state: learned set, slot bar, cooldowns,
 * and conditions. Fed entirely by network packets.
 *
 * <p><b>Version counter:</b> {@link #version()} increments whenever anything
 * UI-relevant changes (learned/slots/catalog), so callers can rebuild their
 * views only when needed.
 *
 * <p><b>Reconnect without re-downloading:</b> completed catalogs are saved to
 * {@link CatalogCache} under their hash, and the hash is remembered.
 * The request advertises that hash; a cache-hit answer makes this book load
 * the saved file instead of waiting on a fresh transfer.
 */
public class ClientSpellBook {

    private static final String CACHE_KIND = "spells";

    private final Map<Integer, NetworkHelper.SpellInfo> catalog = new ConcurrentHashMap<>();
    private volatile List<Integer> learned = new ArrayList<>();
    private volatile List<Integer> slots = new ArrayList<>();

    private final Map<Integer, Long> spellCooldownEnd = new ConcurrentHashMap<>();
    private final Map<Integer, Long> groupCooldownEnd = new ConcurrentHashMap<>();
    /** spellId -> total lockout length, used for the cooldown fraction. */
    private final Map<Integer, Long> spellCooldownTotal = new ConcurrentHashMap<>();

    /** condition type -> expiry time in ms, or -1 for no expiry. */
    private final Map<String, Long> conditions = new ConcurrentHashMap<>();
    private final Map<String, Integer> conditionValues = new ConcurrentHashMap<>();
    /** Secondary value per condition type. */
    private final Map<String, Integer> conditionValues2 = new ConcurrentHashMap<>();

    private volatile boolean catalogComplete;
    private volatile int version;

    /** Minimum interval between full-catalog resyncs, in ms. */
    private static final long CATALOG_RESYNC_INTERVAL = 5_000L;
    private volatile long catalogRequestedAt;

    // In-flight page accumulation.
    private List<NetworkHelper.SpellInfo> pendingPages;
    /** version hash of the in-flight transfer. */
    private String pendingHash;

    /** The hash of the catalog saved to or read from the cache. */
    private volatile String cachedHash;
    private volatile boolean cachedHashRead;

    public int version() { return version; }

    /**
     * Applies one page. Returns false only when the server reported a cache hit
     * but the cached file could not be loaded. A page with {@code useCached} set
     * is the server saying our cached file still matches: the book loads from
     * {@link CatalogCache} instead of waiting on a transfer.
     */
    public boolean onCatalog(NetworkHelper.SpellCatalogPacket page) {
        if (page.useCached) {
            ArrayList<NetworkHelper.SpellInfo> cached =
                    CatalogCache.load(CACHE_KIND, page.hash, NetworkHelper.SpellInfo.class);
            if (cached == null) {
                // Our cache is unreadable/missing -> the caller re-asks fully.
                cachedHash = null;
                return false;
            }
            for (NetworkHelper.SpellInfo s : cached) catalog.put(s.id, s);
            catalogComplete = true;
            version++;
            return true;
        }
        // A new transfer starts on page 0, with no accumulation in progress, or when the hash
        // changes mid-transfer. The catalog map is not cleared here, so entries from an abandoned
        // transfer stay until overwritten by id.
        if (page.page == 0 || pendingPages == null || !Objects.equals(page.hash, pendingHash)) {
            pendingPages = new ArrayList<>();
            pendingHash = page.hash;
        }
        pendingPages.addAll(page.spells);
        for (NetworkHelper.SpellInfo s : page.spells) catalog.put(s.id, s);
        // The last page is detected by index. A pages value of 0 or 1 makes the first page
        // complete the catalog.
        if (page.page >= page.pages - 1) {
            catalogComplete = true;
            if (page.hash != null) {
                // Save the completed catalog asynchronously.
                String hash = page.hash;
                // The accumulated list goes to the background save, and pendingPages is nulled
                // below so this book never appends to it again.
                List<NetworkHelper.SpellInfo> snapshot = pendingPages;
                // The hash is remembered before the save finishes, so a request sent right away
                // already advertises it.
                cachedHash = hash;
                CatalogCache.async(() -> CatalogCache.save(CACHE_KIND, hash, snapshot));
            }
            pendingPages = null;
            pendingHash = null;
        }
        version++;
        return true;
    }

    /** The catalog request: advertises the cached hash so the server can
     *  answer with a cache-hit instead of the payload. */
    public NetworkHelper.SpellListRequest request() {
        // The cache is consulted only once per book. Afterwards only completed transfers and
        // failed loads change the advertised hash.
        if (!cachedHashRead) {
            cachedHash = CatalogCache.latest(CACHE_KIND);
            cachedHashRead = true;
        }
        NetworkHelper.SpellListRequest req = new NetworkHelper.SpellListRequest();
        req.cachedHash = cachedHash;
        return req;
    }

    /** The same request without the cached hash. */
    public NetworkHelper.SpellListRequest fullRequest() {
        return new NetworkHelper.SpellListRequest();
    }

    public void onState(NetworkHelper.SpellStatePacket packet) {
        learned = new ArrayList<>(packet.learned);
        slots = new ArrayList<>(packet.slots);
        version++;
    }

    public void onCooldown(NetworkHelper.SpellCooldownPacket packet) {
        long now = System.currentTimeMillis();
        // A packet with spellId 0 and at least one group updates only group lockouts. With no
        // groups, the spell entry is written even for id 0.
        if (packet.spellId > 0 || packet.groupIds.isEmpty()) {
            Long liveEnd = spellCooldownEnd.get(packet.spellId);
            // The total is replaced only when no lockout is running, so refreshing an active
            // cooldown keeps the original length. Example: a 10000 ms lockout refreshed with 3000
            // ms still divides by 10000.
            if (liveEnd == null || liveEnd <= now) {
                // A floor of 1 keeps cooldownFraction from dividing by zero when the packet
                // carries 0 ms.
                spellCooldownTotal.put(packet.spellId, (long) Math.max(1, packet.spellCooldownMs));
            }
            spellCooldownEnd.put(packet.spellId, now + packet.spellCooldownMs);
        }
        for (int i = 0; i < packet.groupIds.size(); i++) {
            // groupCooldownMs is read by the same index as groupIds, so it must hold at least as
            // many entries.
            groupCooldownEnd.put(packet.groupIds.get(i), now + packet.groupCooldownMs.get(i).intValue());
        }
    }

    public void onCondition(NetworkHelper.ConditionUpdatePacket packet) {
        if (packet.active) {
            // Any negative remaining time is stored as -1, meaning no expiry. hasCondition never
            // expires such an entry.
            conditions.put(packet.type, packet.remainingMs < 0 ? -1L : System.currentTimeMillis() + packet.remainingMs);
            conditionValues.put(packet.type, packet.value);
            conditionValues2.put(packet.type, packet.value2);
        } else {
            conditions.remove(packet.type);
            conditionValues.remove(packet.type);
            conditionValues2.remove(packet.type);
        }
    }

    /**
     * True at most once per {@link #CATALOG_RESYNC_INTERVAL}, for throttling
     * full-catalog resyncs.
     */
    public synchronized boolean shouldRequestCatalog() {
        long now = System.currentTimeMillis();
        // catalogRequestedAt starts at 0, so the first call returns true.
        if (now - catalogRequestedAt < CATALOG_RESYNC_INTERVAL) return false;
        catalogRequestedAt = now;
        return true;
    }

    public boolean isCatalogComplete() { return catalogComplete; }

    public NetworkHelper.SpellInfo get(int id) { return catalog.get(id); }

    public Collection<NetworkHelper.SpellInfo> catalog() { return catalog.values(); }

    /** All non-rune spells usable by a vocation, ordered by level then name. */
    public List<NetworkHelper.SpellInfo> forVocation(String vocation) {
        List<NetworkHelper.SpellInfo> out = new ArrayList<>();
        for (NetworkHelper.SpellInfo s : catalog.values()) {
            if ("rune".equals(s.kind) || s.vocations == null) continue;
            // Vocations must match a comma-separated element exactly. No trimming or case folding
            // is done.
            if (Arrays.asList(s.vocations.split(",")).contains(vocation)) out.add(s);
        }
        out.sort(Comparator.<NetworkHelper.SpellInfo>comparingInt(s -> s.level).thenComparing(s -> s.name));
        return out;
    }

    public boolean isLearned(int spellId) { return learned.contains(spellId); }

    /** Spell id in the given slot, or 0 if the slot is empty or out of range. */
    public int slot(int index) {
        // The volatile list is read once, so the bounds check and get() see the same list even if
        // onState swaps it.
        List<Integer> s = slots;
        return index >= 0 && index < s.size() && s.get(index) != null ? s.get(index) : 0;
    }

    /** Cooldown progress 0..1 for a spell, considering its spell and group lockout. */
    public float cooldownFraction(int spellId) {
        long now = System.currentTimeMillis();
        long spellEnd = spellCooldownEnd.getOrDefault(spellId, 0L);
        long spellTotal = spellCooldownTotal.getOrDefault(spellId, 1L);
        // Example: 2500 ms left of a 10000 ms total gives 0.25.
        float spellFrac = spellEnd > now ? (spellEnd - now) / (float) spellTotal : 0f;
        NetworkHelper.SpellInfo s = catalog.get(spellId);
        float groupFrac = 0f;
        if (s != null && s.groups != null && !s.groups.isEmpty()) {
            // Only the spell's first listed group counts. Unknown names map to id 0.
            int gid = groupId(s.groups.split(",")[0]);
            long groupEnd = groupCooldownEnd.getOrDefault(gid, 0L);
            // The group fraction divides by the catalog's group length, not the length sent in the
            // cooldown packet.
            if (groupEnd > now && s.groupCooldownMs > 0) {
                groupFrac = (groupEnd - now) / (float) s.groupCooldownMs;
            }
        }
        // The result is clamped because a refreshed lockout can run longer than its stored total.
        return Math.min(1f, Math.max(spellFrac, groupFrac));
    }

    /** Remaining lockout in ms for a spell (spell or group), 0 if free. */
    public long cooldownRemainingMs(int spellId) {
        long now = System.currentTimeMillis();
        long rem = Math.max(0, spellCooldownEnd.getOrDefault(spellId, 0L) - now);
        NetworkHelper.SpellInfo s = catalog.get(spellId);
        if (s != null && s.groups != null && !s.groups.isEmpty()) {
            int gid = groupId(s.groups.split(",")[0]);
            rem = Math.max(rem, groupCooldownEnd.getOrDefault(gid, 0L) - now);
        }
        // Group time can be negative after expiry, so the final clamp is needed.
        return Math.max(0, rem);
    }

    public boolean hasCondition(String type) {
        Long end = conditions.get(type);
        if (end == null) return false;
        // Expiry is applied lazily on lookup, which removes the entry as a side effect.
        if (end >= 0 && end < System.currentTimeMillis()) {
            conditions.remove(type, end);
            return false;
        }
        return true;
    }

    public int conditionValue(String type) { return conditionValues.getOrDefault(type, 0); }

    /** See {@link #conditionValues2}. */
    public int conditionValue2(String type) { return conditionValues2.getOrDefault(type, 0); }

    /**
     * This is a live key view and may include entries whose time has already passed.
     */
    public Set<String> activeConditions() { return conditions.keySet(); }

    /** Snapshot of the conditions that are currently active (countdown not yet
     *  elapsed). Iterates a copied key list because {@link #hasCondition}
     *  removes expired entries along the way. */
    public List<String> activeConditionList() {
        List<String> out = new ArrayList<>();
        for (String t : new ArrayList<>(conditions.keySet())) {
            if (hasCondition(t)) out.add(t);
        }
        return out;
    }

    /** Remaining duration of a condition in ms: -1 = no expiry, 0 = inactive,
     *  else the time left. */
    public long conditionRemainingMs(String type) {
        Long end = conditions.get(type);
        if (end == null) return 0L;
        if (end < 0) return -1L;
        return Math.max(0, end - System.currentTimeMillis());
    }

    /** Wipes learned spells, slots, cooldown ends and condition timers. */
    public void clear() {
        // The catalog, cached hash, cooldown totals and condition values are left in place.
        learned = new ArrayList<>();
        slots = new ArrayList<>();
        spellCooldownEnd.clear();
        groupCooldownEnd.clear();
        conditions.clear();
        version++;
    }

    /** Maps a cooldown-group name to its group id. */
    private static int groupId(String group) {
        // Names are trimmed and lower-cased before matching. Anything unrecognised gives 0.
        return switch (group.trim().toLowerCase()) {
            case "attack" -> 1;
            case "healing" -> 2;
            case "support" -> 3;
            case "special" -> 4;
            case "conjure" -> 5;
            case "crippling" -> 6;
            case "focus" -> 7;
            case "ultimatestrikes" -> 8;
            case "burstsofnature" -> 9;
            case "greatbeams" -> 10;
            default -> 0;
        };
    }
}
