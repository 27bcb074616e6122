package com.pridalia.vto.opengl;

import android.opengl.Matrix;

/**
 * A class used to show the frame for textures or displays.
 */
public class RDRect {
    /**
     * The origin corner of the rectangle.
     */
    public RDPoint origin = new RDPoint();
    /**
     * The size of the rectangle.
     */
    public RDSize size = new RDSize();

    /**
     * Initializes a new, empty, RDRect structure
     */
    public RDRect () {
    }

    /**
     * Initializes a new RDRect structure with all of its values preset to parameters passed in.
     * @param x The x coordinate of the rectangle
     * @param y The y coordinate of the rectangle
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     */
    public RDRect (float x, float y, float width, float height) {
        // Stores the values as given; a negative width or height is not normalised.
        origin.x = x;
        origin.y = y;
        size.width = width;
        size.height = height;
    }

    /**
     * Returns a copy of this rectangle.
     * @return RDRect
     */
    public RDRect clone() {
        return new RDRect(origin.x, origin.y, size.width, size.height);
    }

    /**
     * Returns an RDRect with the origin and size attributes set to the integral values of this rectangle.
     * @return RDRect
     */
    public RDRect integralRect() {
        // Casting to int truncates toward zero, so -1.5 becomes -1, not -2.
        int rx = (int) origin.x;
        int ry = (int) origin.y;
        int rwidth = (int) size.width;
        int rheight = (int) size.height;

        return new RDRect(rx, ry, rwidth, rheight);
    }

    /**
     * Converts cube bounds into normalized frame coordinates
     * @param mvp A 4x4 Matrix Model View Perspective tranformation matrix
     * @param bounds This is the bounding cube containing the coordinates you would like to normalize.
     * @return RDRect
     */
    public static RDRect boundingRect(float[] mvp, RDBox bounds) {
        // Projects the eight corners of the box and returns their screen-space extent, mapped to
        // 0..1 and clamped. Each corner is a vec4 with w = 1 so that translation in the matrix
        // applies.
        final int bounding_vecs = 8;
        final int vec_size = 4;
        float[] boundsVec = new float[bounding_vecs * vec_size];

        //x y z positive
        boundsVec[0] = bounds.max.x;
        boundsVec[1] = bounds.max.y;
        boundsVec[2] = bounds.max.z;
        boundsVec[3] = 1.0f;

        //x y positive z negative
        boundsVec[4] = bounds.max.x;
        boundsVec[5] = bounds.max.y;
        boundsVec[6] = bounds.min.z;
        boundsVec[7] = 1.0f;

        //x z positive y negative
        boundsVec[8] = bounds.max.x;
        boundsVec[9] = bounds.min.y;
        boundsVec[10] = bounds.max.z;
        boundsVec[11] = 1.0f;

        //x positive y z negative
        boundsVec[12] = bounds.max.x;
        boundsVec[13] = bounds.min.y;
        boundsVec[14] = bounds.min.z;
        boundsVec[15] = 1.0f;

        //y z positive x negative
        boundsVec[16] = bounds.min.x;
        boundsVec[17] = bounds.max.y;
        boundsVec[18] = bounds.max.z;
        boundsVec[19] = 1.0f;

        //y positive x z negative
        boundsVec[20] = bounds.min.x;
        boundsVec[21] = bounds.max.y;
        boundsVec[22] = bounds.min.z;
        boundsVec[23] = 1.0f;

        //z positive x y negative
        boundsVec[24] = bounds.min.x;
        boundsVec[25] = bounds.min.y;
        boundsVec[26] = bounds.max.z;
        boundsVec[27] = 1.0f;

        //y z negative x negative
        boundsVec[28] = bounds.min.x;
        boundsVec[29] = bounds.min.y;
        boundsVec[30] = bounds.min.z;
        boundsVec[31] = 1.0f;

        float minx = 0;
        float maxx = 0;
        float miny = 0;
        float maxy = 0;

        float[] outVec4 = new float[vec_size];

        for (int i = 0; i < bounding_vecs; i++) {

            Matrix.multiplyMV(outVec4, 0,
                    mvp, 0,
                    boundsVec, i * vec_size);

            //divide by w
            float x = outVec4[0] / outVec4[3];
            float y = outVec4[1] / outVec4[3];
            // The first corner seeds the minimum and maximum, so an empty-looking start value of 0
            // never enters the result.
            if (i == 0) {
                minx = x;
                maxx = x;

                miny = y;
                maxy = y;
            } else {
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
            }

        }

        float deltaPos = 0.5f;

        // map from [-1, 1] to [0, 1]
        float m_xmod = 2.0f;
        // Mapping from -1..1 to 0..1 is x/2 + 0.5; for example, -1 gives 0 and 0.6 gives 0.8.
        maxx /= m_xmod;
        maxy /= m_xmod;
        minx /= m_xmod;
        miny /= m_xmod;

        maxx += deltaPos;
        maxy += deltaPos;
        minx += deltaPos;
        miny += deltaPos;

        // Clamping to the unit square can give a zero or negative size if the box lies entirely
        // off screen.
        if (0.0f > minx)
            minx = 0.0f;
        if (1.0f < maxx)
            maxx = 1.0f;
        if (0.0f > miny)
            miny = 0.0f;
        if (1.0f < maxy)
            maxy = 1.0f;

        return new RDRect(minx,
                miny,
                maxx - minx,
                maxy - miny);
    }

    /**
     * Returns the smallest rectangle containing both rectangles
     * @param one Input rectangle one
     * @param other Input rectangle two
     * @return RDRect
     */
    public static RDRect union(RDRect one, RDRect other) {
        RDRect newRect = new RDRect();

        newRect.origin.x = (one.origin.x < other.origin.x) ? one.origin.x : other.origin.x;
        newRect.origin.y = (one.origin.y < other.origin.y) ? one.origin.y : other.origin.y;

        RDPoint farCorner = new RDPoint();

        // The far edges are origin plus size; each axis takes the larger of the two.
        farCorner.x = (one.origin.x + one.size.width > other.origin.x + other.size.width) ? one.origin.x + one.size.width : other.origin.x + other.size.width;
        farCorner.y = (one.origin.y + one.size.height > other.origin.y + other.size.height) ? one.origin.y + one.size.height : other.origin.y + other.size.height;

        newRect.size.width = farCorner.x - newRect.origin.x;
        newRect.size.height = farCorner.y - newRect.origin.y;

        return newRect;
    }

    /**
     * Checks to see if the rectangle contains a point
     * @param point This is a point you would like to test to see if it is inside the rectangle
     * @param box This is the rectangle whose bounds are tested to see if they contain the point in question
     * @return true if contains a point, otherwise false
     */
    public static boolean contains (RDPoint point, RDRect box) {
        boolean doesContain = false;

        float left = box.origin.x;
        float right = box.origin.x + box.size.width;
        float bot = box.origin.y;
        float top = box.origin.y + box.size.height;

        // The test uses strict inequalities, so points exactly on an edge count as outside.
        if (point.x > left && point.x < right) {
            if (point.y < top && point.y > bot)
                doesContain = true;
        }

        return doesContain;
    }
}
