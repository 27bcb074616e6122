package com.pridalia.vto.opengl;

/**
 * A class used for comparing objects represented by 2 dimensions
 */
public class RDSize {
    /**
     * The width of the object being described
     */
    public float width = 0.0f;

    /**
     * The height of the object being described
     */
    public float height = 0.0f;

    /**
     * Initializes a new, empty, RDSize structure
     */
    public RDSize () {
    }

    /**
     * Creates a new RDSize object with the given values
     * @param w the width of the object being described
     * @param h the height of the object being described
     */
    public RDSize(float w, float h) {
        width = w;
        height = h;
    }

    /**
     * Returns an RDSize with the width and height attributes set to the values of this size.
     * @return RDSize
     */
    public RDSize clone() {
        RDSize newSize = new RDSize();
        newSize.width = width;
        newSize.height = height;
        return newSize;
    }

    /**
     * Compares values of two Size objects and returns whether they are equal or not.
     * @param other the other object to compare values with.
     * @return boolean
     */
    public boolean equals(RDSize other) {
        boolean equal = false;
        // This overloads equals(Object) rather than overriding it, and compares floats exactly.
        // Collections that call equals(Object) will not use it.
        if(other.width == this.width && other.height == this.height) {
            equal = true;
        }

        return equal;
    }
}
