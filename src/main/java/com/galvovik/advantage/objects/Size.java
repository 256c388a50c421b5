/*
 * Mutable width and height pair; the no-argument constructor leaves both at zero.
 */
package com.galvovik.advantage.objects;

/**
 * A width and a height, in pixels or dips as the caller asked for.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
