/*
 * Filling slices 15, 14, 13, 7 and 2 to WheelData.max and putting one point in slice 3 makes
 * validate at 526 return null, meaning no error.
 */
package com.renrarel.shared.models;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class WheelDataTest {

    @Test
    public void sliceThreeOpensFromItsFullNeighbourTwo() {
        int[] points = new int[36];
        // The array has 36 slices, and slice n is stored at index n - 1.
        for (int slice : new int[]{15, 14, 13, 7, 2}) points[slice - 1] = WheelData.max(slice);
        points[2] = 1;   // slice 3
        assertNull(WheelData.validate(points, 526));
    }
}
