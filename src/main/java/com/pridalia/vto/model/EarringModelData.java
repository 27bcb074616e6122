package com.pridalia.vto.model;

import java.util.List;

/**
 * An earring's model.json: the card image's original size in pixels, its size in millimetres
 * (width, height) and the card's four corners as (x, y) pairs.
 */
public class EarringModelData {

    /**
     * Every field stays null when model.json leaves it out; getters hand back these lists
     * themselves, not copies.
     */
    private Float originalSize;
    private List<Float> newSize;
    private List<Float> bottomLeft;
    private List<Float> bottomRight;
    private List<Float> topRight;
    private List<Float> topLeft;

    public Float getOriginalSize() {
        return originalSize;
    }

    public List<Float> getNewSize() {
        return newSize;
    }

    public List<Float> getBottomLeft() {
        return bottomLeft;
    }

    public List<Float> getBottomRight() {
        return bottomRight;
    }

    public List<Float> getTopRight() {
        return topRight;
    }

    public List<Float> getTopLeft() {
        return topLeft;
    }
}
