/*
 * Replacement for the camera library's Size (the library is served by no registry here): a preview
 * size that a camera supports, in pixels.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
