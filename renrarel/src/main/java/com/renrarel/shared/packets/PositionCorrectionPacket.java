/*
 * Holds a corrected x, y, z position with a sequence id and a collision-fix flag.
 */
package com.renrarel.shared.packets;

public class PositionCorrectionPacket {

    public float x, y;

    public int z;

    public long sequenceId;

    public boolean isCollisionFix;



    public PositionCorrectionPacket() {}



    /**
     * Delegates to the full constructor with z fixed at 0, so callers of this form always get z =
     * 0.
     */
    public PositionCorrectionPacket(float x, float y, long sequenceId, boolean isCollisionFix) {

        this(x, y, 0, sequenceId, isCollisionFix);

    }

    public PositionCorrectionPacket(float x, float y, int z, long sequenceId, boolean isCollisionFix) {

        this.x = x;

        this.y = y;

        this.z = z;

        this.sequenceId = sequenceId;

        this.isCollisionFix = isCollisionFix;

    }

}
