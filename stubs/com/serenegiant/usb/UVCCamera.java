/*
 * Stand-in for the UVC camera device behind the camera library's UVCCamera (the library is served by
 * no registry here, and the camera is a device). The camera plugged in is described by the static
 * fields, which a test's own call can set; each instance keeps its control values (0 to 100) and
 * records what is done to it: open, preview size and format, preview surface, preview, close, destroy.
 */
package com.serenegiant.usb;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int DEFAULT_PREVIEW_MODE = FRAME_FORMAT_YUYV;
    public static final int PU_BRIGHTNESS = 1;
    public static final int PU_CONTRAST = 2;
    public static final int PU_SATURATION = 4;
    public static final int PU_SHARPNESS = 8;

    /** The sizes it lists; with none listed it takes any size. */
    public static List<Size> sizes = new ArrayList<>(Arrays.asList(new Size(640, 480), new Size(1280, 720)));
    public static Set<Integer> frameFormats = new HashSet<>(Arrays.asList(FRAME_FORMAT_YUYV, FRAME_FORMAT_MJPEG));
    public static int supportFlags = PU_BRIGHTNESS | PU_CONTRAST | PU_SATURATION | PU_SHARPNESS;
    /** The device's answer to an open; any other than 0 makes open fail. */
    public static int openResult = 0;

    public int brightness = 50, contrast = 50, saturation = 50, sharpness = 50;
    public USBMonitor.UsbControlBlock usbControlBlock;
    public int previewWidth, previewHeight, previewFormat;
    public Surface previewDisplay;
    public Object statusCallback, buttonCallback;
    public boolean previewing, closed, destroyed;

    public void open(USBMonitor.UsbControlBlock usbControlBlock) {
        if (openResult != 0) {
            throw new UnsupportedOperationException("open failed:result=" + openResult);
        }
        this.usbControlBlock = usbControlBlock;
    }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>(sizes);
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
        boolean listed = sizes.isEmpty();
        for (Size size : sizes) {
            listed |= size.width == width && size.height == height;
        }
        if (!listed || !frameFormats.contains(frameFormat)) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height + " or format " + frameFormat);
        }
        previewWidth = width;
        previewHeight = height;
        previewFormat = frameFormat;
    }

    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void close() {
        previewing = false;
        closed = true;
    }

    public void destroy() {
        destroyed = true;
    }

    public void setStatusCallback(Object callback) {
        statusCallback = callback;
    }

    public void setButtonCallback(Object callback) {
        buttonCallback = callback;
    }

    public boolean checkSupportFlag(int flag) {
        return (supportFlags & flag) == flag;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int value) {
        brightness = value;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int value) {
        contrast = value;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int value) {
        saturation = value;
    }

    public int getSharpness() {
        return sharpness;
    }

    public void setSharpness(int value) {
        sharpness = value;
    }
}
