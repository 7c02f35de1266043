package com.renrarel.shared.components;

import com.badlogic.ashley.core.Component;

/**
 * Position eines Entity in Weltkoordinaten (Pixel) und Stockwerk.
 */
public class PositionComponent implements Component {
    public float x, y;
    public int z;
}
