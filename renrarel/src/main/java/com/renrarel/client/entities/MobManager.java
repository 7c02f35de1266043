package com.renrarel.client.entities;

import com.renrarel.shared.models.MobInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public class MobManager {
    private static final MobManager instance = new MobManager();
    // How long a recorded one-tile step still counts as "heading into" its target tile.
    private static final long HEADING_MS = 450L;
    public static MobManager get() { return instance; }
    /** True if an entity (player or mob) is active. */
    public boolean hasMob(int id) { return activeMobs.containsKey(id); }

    private final Map<Integer, MobInfo> activeMobs = new ConcurrentHashMap<>();
    
    private static class Waypoint {
        public final float x; public final float y;
        public Waypoint(float x, float y) { this.x = x; this.y = y; }
    }

    private static class MobPosition {
        public float renderX;
        public float renderY;
        /**
         * These fields are volatile, so a step recorded on one thread is visible to isHeadingInto
         * on any other.
         */
        public volatile long stepAtMs;
        public volatile int stepDx;
        public volatile int stepDy;
        public float stateTime = 0;
        public float idleTime = 0;
        public boolean initialized = false;
        public boolean moving;
        public float attackCooldown = 0f;
        public int attackDirection = 0;
        public float movingTimeout = 0f;
        public final java.util.concurrent.ConcurrentLinkedDeque<Waypoint> waypoints = new java.util.concurrent.ConcurrentLinkedDeque<Waypoint>();
    }

    private final Map<Integer, MobPosition> visualPositions = new ConcurrentHashMap<>();
    // Most recent move position-sequence per entity, so an out-of-order older move
    // can't snap the mob backwards.
    private final Map<Integer, Long> lastSeq = new ConcurrentHashMap<>();
    // Last time we heard from each entity — used to cull stale (out-of-range) mobs.
    private final Map<Integer, Long> lastHeardMs = new ConcurrentHashMap<>();
    
    public void addMob(MobInfo info) {
        // A delayed spawn can arrive after a newer move, carrying the mob's OLD position.
        // Keep our position fields when the record we already have is newer
        // (moveSeq < recorded sequence). Identity/stats refresh either way.
        MobInfo existing = activeMobs.get(info.entityId);
        Long have = lastSeq.get(info.entityId);
        // A moveSeq of 0 means unsequenced: it never counts as stale and never replaces the
        // recorded sequence. An equal sequence is treated as current.
        if (existing != null && have != null && info.moveSeq > 0 && info.moveSeq < have) {
            // Stale snapshot: carry position and direction from the newer record.
            info.x = existing.x; info.y = existing.y; info.z = existing.z;
            info.direction = existing.direction;
        } else if (info.moveSeq > 0) {
            lastSeq.put(info.entityId, info.moveSeq);
        }
        // This is refreshed even for a stale snapshot, so removeFarFrom still counts the entity as
        // recently heard.
        lastHeardMs.put(info.entityId, System.currentTimeMillis());
        // For a re-sent PLAYER spawn, keep the tracked direction + moving flag so the
        // walking avatar doesn't snap back to an idle facing until the next move arrives.
        if (existing != null && "PLAYER".equalsIgnoreCase(info.mobType)) {
            info.direction = existing.direction;
            info.isMoving = existing.isMoving;
            if (existing.speed > 0) info.speed = existing.speed;   // never reset speed to 0
        }
        // Drop any other PLAYER entry with the same name so one character never
        // shows as two avatars.
        if ("PLAYER".equalsIgnoreCase(info.mobType) && info.mobName != null) {
            // Removing from a ConcurrentHashMap while iterating its values is allowed. The new
            // entry is put only after this loop, and the id check leaves an entry under the same
            // id to be overwritten rather than removed.
            for (MobInfo m : activeMobs.values()) {
                if (m.entityId != info.entityId && "PLAYER".equalsIgnoreCase(m.mobType)
                        && info.mobName.equalsIgnoreCase(m.mobName)) {
                    removeMob(m.entityId);                 // also clears visualPositions/seq/heard
                }
            }
        }
        activeMobs.put(info.entityId, info);
    }
    
    public void clear() { activeMobs.clear(); visualPositions.clear(); lastSeq.clear(); lastHeardMs.clear(); }

    public void removeMob(int id) {
        activeMobs.remove(id);
        visualPositions.remove(id);
        lastSeq.remove(id); lastHeardMs.remove(id);
    }

    /**
     * Cull remote entities (mobs AND other players) that are more than {@code tiles}
     * away on either axis and haven't been heard from within {@code retainMs}.
     * Returns the count removed.
     */
    public int removeFarFrom(float px, float py, float tiles, long retainMs) {
        long now = System.currentTimeMillis();
        int rem = 0;
        for (MobInfo m : activeMobs.values()) {
            Long heard = lastHeardMs.get(m.entityId);
            if (heard != null && now - heard < retainMs) continue;   // recently heard from: keep
            // Entities never heard from have no timestamp and are always eligible. The distance is
            // checked per axis, so the kept region is a square, not a circle.
            if (Math.abs(m.x - px) > tiles || Math.abs(m.y - py) > tiles) {
                removeMob(m.entityId);
                rem++;
            }
        }
        return rem;
    }
    
	public void updateMobPosition(int id, float x, float y, int z, boolean isMoving, int direction, float speed) {
        updateMobPosition(id, x, y, z, isMoving, direction, speed, 0L);
    }

    /** @return {@code false} if dropped (stale sequence OR unknown entity). */
    public boolean updateMobPosition(int id, float x, float y, int z, boolean isMoving, int direction, float speed, long seq) {
        MobInfo info = activeMobs.get(id);
        if (info == null) return false;      // entity unknown (e.g. we missed its spawn)
        // Drop a move older than the latest we've applied for this entity, so a stale
        // move can't snap it backwards after a fresher one already moved it.
        if (seq > 0) {
            Long have = lastSeq.get(id);
            if (have != null && seq < have) return false;
            lastSeq.put(id, seq);
        }
        lastHeardMs.put(id, System.currentTimeMillis());

        // Record the committed one-tile step so collision checks can predict this entity.
        // Fresh on every move; a floor change or multi-tile jump clears it.
        int pdx = (int) Math.floor(x) - (int) Math.floor(info.x);
        int pdy = (int) Math.floor(y) - (int) Math.floor(info.y);
        if (z == info.z && Math.abs(pdx) <= 1 && Math.abs(pdy) <= 1 && (pdx != 0 || pdy != 0)) {
            MobPosition mp = visualPositions.computeIfAbsent(id, k -> new MobPosition());
            mp.stepDx = pdx; mp.stepDy = pdy; mp.stepAtMs = System.currentTimeMillis();
        } else if (z != info.z || pdx != 0 || pdy != 0) {
            MobPosition mp = visualPositions.get(id);
            if (mp != null) mp.stepAtMs = 0L;          // teleport / multi-tile jump — drop prediction
        }

        // Update state
        info.x = x;
        info.y = y;
        info.z = z;
        info.isMoving = isMoving;
        info.direction = direction;
        info.speed = speed;
        
        MobPosition pos = visualPositions.computeIfAbsent(id, k -> new MobPosition());
        // This is the pixel centre of the tile: tile 5 maps to 5 × 24 + 12 = 132.
        float targetX = (x * 24) + 12;
        float targetY = (y * 24) + 12;
        
        // The first position snaps, so a new entity doesn't slide in from 0,0.
        if (!pos.initialized) {
            pos.renderX = targetX;
            pos.renderY = targetY;
            pos.initialized = true;
            return true;
        }

        float dist = (float) Math.hypot(targetX - pos.renderX, targetY - pos.renderY);

        // Teleport detected (large distance jump)
        if (dist > 72f) { // 3 tiles
            pos.renderX = targetX;
            pos.renderY = targetY;
            pos.waypoints.clear(); // Clear all old waypoints
            return true;
        }

        // Only queue waypoint if it's a new destination (not already queued)
        Waypoint last = pos.waypoints.peekLast();
        if (last == null) {
            // No waypoints yet - add this one
            if (Math.abs(targetX - pos.renderX) > 0.5f || Math.abs(targetY - pos.renderY) > 0.5f) {
                pos.waypoints.add(new Waypoint(targetX, targetY));
            }
        } else {
            // If new position differs from last queued position, add it (continuous movement)
            if (Math.abs(last.x - targetX) > 0.5f || Math.abs(last.y - targetY) > 0.5f) {
                pos.waypoints.add(new Waypoint(targetX, targetY));
            }
        }
        return true;
    }

    /**
     * Is this entity on {@code (tx,ty)}? True if its own tile is that one, or if it is a
     * player within two tiles that is currently stepping into it.
     */
    public boolean occupiesTile(MobInfo m, int tx, int ty, long nowMs) {
        if (m == null || m.dead) return false;
        int genX = (int) m.x, genY = (int) m.y;
        if (genX == tx && genY == ty) return true;
        // Only players within a Manhattan distance of 2 get step prediction. Other entities count
        // only on their own tile.
        if ("PLAYER".equals(m.mobType) && Math.abs(genX - tx) + Math.abs(genY - ty) <= 2) {
            return isHeadingInto(m.entityId, tx, ty, nowMs);
        }
        return false;
    }

    /** Is this entity currently walking its one-tile step INTO {@code (tx,ty)}? */
    public boolean isHeadingInto(int id, int tx, int ty, long nowMs) {
        MobPosition pos = visualPositions.get(id);
        MobInfo info = activeMobs.get(id);
        // A cleared step has stepAtMs 0, so the elapsed time always exceeds HEADING_MS and no
        // prediction is made.
        if (pos == null || info == null || nowMs - pos.stepAtMs > HEADING_MS) return false;
        int dx = pos.stepDx, dy = pos.stepDy;
        if (dx == 0 && dy == 0) return false;
        // info.x and info.y already hold the tile the step ended on, so this matches the tile one
        // more step along the same direction. A move from x 4 to 5 records dx 1, so only tx 6
        // matches.
        return (int) Math.floor(info.x) + dx == tx && (int) Math.floor(info.y) + dy == ty;
    }

    public void updateStat(int id, int hp, int max) {
        MobInfo m = activeMobs.get(id);
        if (m != null) { m.hp = hp; m.maxHp = max; }
    }

    public void setAttackEvent(int id, int direction) {
        MobPosition pos = visualPositions.get(id);
        if (pos != null) {
            pos.attackCooldown = ATTACK_ANIM_SECONDS;
            pos.attackDirection = direction;
        }
    }

    private volatile int currentFloor = 0;

    public void setCurrentFloor(int z) { this.currentFloor = z; }

    /** Only the mobs (and other players) on the current floor that aren't phase-hidden. */
    public Collection<MobInfo> getMobs() {
        // The floor is read once, so every entity in this pass is tested against the same floor.
        int z = currentFloor;
        List<MobInfo> out = new ArrayList<>(activeMobs.size());
        for (MobInfo m : activeMobs.values()) if (m.z == z && !phaseHidden(m)) out.add(m);
        return out;
    }

    // Phase data used to hide actors: the viewer's phase owner name and the
    // phased area as {minX, minY, maxX, maxY, z}.
    private volatile String phaseMe;
    private volatile int[] phaseArea;

    public void setPhase(String instanceId, int[] area) {
        this.phaseMe = instanceId; this.phaseArea = area;
    }

    /** Entities with id >= 100000 are never hidden. Owned entities render only when
     *  owned by the viewer's phase; unowned ones are hidden while inside the phase area
     *  on its floor. */
    public boolean phaseHidden(MobInfo m) {
        // Ids at or above 100000 bypass both the owner check and the area check.
        if (m.entityId >= 100000) return false;
        // Owned entities are hidden whenever no phase is set. The owner comparison ignores case.
        if (m.owner != null) return phaseMe == null || !m.owner.equalsIgnoreCase(phaseMe);
        int[] a = phaseArea;
        if (a == null) return false;
        int tx = (int) Math.floor(m.x), ty = (int) Math.floor(m.y);
        // The bounds are inclusive on all four sides and apply only on the phase floor.
        return m.z == a[4] && tx >= a[0] && tx <= a[2] && ty >= a[1] && ty <= a[3];
    }

    /**
     * Unlike getMobs, this returns the live map view, unfiltered by floor or phase.
     */
    public Collection<MobInfo> getAllMobs() { return activeMobs.values(); }

    public static final float ATTACK_ANIM_SECONDS = 0.3f;

    public void interpolate(float delta) {
        for (MobInfo info : activeMobs.values()) {
            MobPosition pos = visualPositions.get(info.entityId);
            if (pos == null) {
                // The entity may have been removed concurrently; otherwise create its
                // render position instead of failing the frame.
                if (!activeMobs.containsKey(info.entityId)) continue;
                pos = new MobPosition();
                visualPositions.put(info.entityId, pos);
            }

            float targetX = (info.x * 24) + 12;
            float targetY = (info.y * 24) + 12;

            if (!pos.initialized) {
                pos.renderX = targetX;
                pos.renderY = targetY;
                pos.initialized = true;
                continue;
            }

            // Seamless entity movement: follow waypoints at the server speed if possible, otherwise lerp to target
            float moveSpeed = info.speed >= 50f ? info.speed : 200f; // px per second fallback (steady, non-bursty)
            // A server speed of 200 px/s becomes 72 px/s here, about 1.2 px per frame at 60 fps.
            // Speeds below 50 fall back to 200 before scaling.
            moveSpeed *= 0.36f;                             // universal movement rate scale
            moveSpeed *= catchUp(pos);                      // ramp to catch up ONLY when many waypoints are queued
            float remaining = moveSpeed * delta;

            // Process waypoints - continuously consume them
            boolean hasMoved = false; // Track if entity actually moved this frame
            // Distance left over after reaching a waypoint carries into the next one, so several
            // short waypoints can be consumed in one frame.
            while (remaining > 0f) {
                Waypoint wp = pos.waypoints.peek();
                if (wp == null) break;

                float dx = wp.x - pos.renderX;
                float dy = wp.y - pos.renderY;
                float wpdist = (float) Math.hypot(dx, dy);

                if (wpdist <= remaining) {
                    // Reached this waypoint, move to next
                    pos.renderX = wp.x;
                    pos.renderY = wp.y;
                    remaining -= wpdist;
                    pos.waypoints.poll();
                    hasMoved = true;
                } else {
                    // Move toward this waypoint
                    pos.renderX += (dx / wpdist) * remaining;
                    pos.renderY += (dy / wpdist) * remaining;
                    // Update direction based on movement
                    if (Math.abs(dx) > Math.abs(dy)) {
                        info.direction = dx > 0f ? 3 : 2; // RIGHT : LEFT
                    } else if (Math.abs(dy) > 0.1f) {
                        info.direction = dy > 0f ? 1 : 0; // DOWN : UP
                    }
                    remaining = 0f;
                    hasMoved = true;
                }
            }

            // If no waypoints remain, catch up to target directly
            if (pos.waypoints.isEmpty()) {
                float tdx = targetX - pos.renderX;
                float tdy = targetY - pos.renderY;
                float tdist = (float) Math.hypot(tdx, tdy);
                if (tdist > 0.5f) {
                    // Still need to move to target
                    float usePx = remaining > 0f ? remaining : moveSpeed * delta;
                    float step = Math.min(tdist, usePx);
                    pos.renderX += (tdx / tdist) * step;
                    pos.renderY += (tdy / tdist) * step;
                    // Update direction
                    if (Math.abs(tdx) > Math.abs(tdy)) {
                        info.direction = tdx > 0f ? 3 : 2;
                    } else if (Math.abs(tdy) > 0.1f) {
                        info.direction = tdy > 0f ? 1 : 0;
                    }
                    hasMoved = true;
                }
            }

            // Update animation state based on whether entity actually moved
            if (hasMoved || !pos.waypoints.isEmpty()) {
                // Entity is actively moving - start/continue movement animation
                pos.movingTimeout = 0.2f; // Reset timeout
                info.isMoving = true;
                pos.stateTime += delta;
            } else {
                // Entity is not moving. Allow a short timeout so animation continues for a few frames.
                if (pos.movingTimeout > 0f) {
                    pos.movingTimeout -= delta;
                    info.isMoving = true; // still animating
                    pos.stateTime += delta;
                } else {
                    // Truly stopped movement
                    if (pos.moving) {
                        pos.idleTime = 0;
                    }
                    info.isMoving = false;
                    pos.stateTime = 0;
                    pos.idleTime += delta;
                }
            }
            pos.moving = info.isMoving;

            if (pos.attackCooldown > 0f) {
                pos.attackCooldown = Math.max(0f, pos.attackCooldown - delta);
            }
        }
    }

    /** Speed multiplier for following the waypoint queue: 1× with at most one queued
     *  waypoint, then +0.25× per extra queued waypoint (counting up to 4), so a
     *  backlog drains faster instead of replaying in slow motion. */
    static float catchUp(MobPosition pos) {
        int backlog = 0;
        for (Waypoint wp : pos.waypoints) {
            if (++backlog >= 4) break;
        }
        // Counting stops at 4, so the multiplier tops out at 1 + 3 × 0.25 = 1.75×. Three queued
        // waypoints give 1 + 2 × 0.25 = 1.5×.
        return backlog <= 1 ? 1f : 1f + (backlog - 1) * 0.25f;   // 1× normal, faster only on a real backlog
    }

    public float getRenderX(int id) {
        MobPosition p = visualPositions.get(id);
        // An unknown id reads as 0, the same as a real position at the origin.
        return p != null ? p.renderX : 0;
    }

    public float getRenderY(int id) {
        MobPosition p = visualPositions.get(id);
        return p != null ? p.renderY : 0;
    }

    public float getStateTime(int id) {
        MobPosition p = visualPositions.get(id);
        if (p == null) return 0;
        if (p.attackCooldown > 0f) {
            // Frame index ramps from 0 → ATTACK_ANIM_SECONDS while cooldown decrements
            return ATTACK_ANIM_SECONDS - p.attackCooldown;
        }
        return p.moving ? p.stateTime : p.idleTime;
    }

    public float getAttackCooldown(int id) {
        MobPosition p = visualPositions.get(id);
        return p != null ? p.attackCooldown : 0f;
    }

    public int getAttackDirection(int id) {
        MobPosition p = visualPositions.get(id);
        return p != null ? p.attackDirection : 0;
    }
}
