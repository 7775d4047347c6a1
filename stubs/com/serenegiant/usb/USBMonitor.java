/*
 * Replacement for the camera library's USBMonitor (the library is served by no registry here),
 * written from MainActivity's calls. It does its work over Android's UsbManager: register() reports
 * each device plugged in, and each one attached later, to onAttach; requestPermission opens a device
 * that has permission (onConnect) or asks the user, whose answer reaches onConnect or onCancel; a
 * detach of the open device reports onDisconnect, then onDettach.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class USBMonitor {
    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final String permissionAction;
    private UsbControlBlock openBlock;
    private boolean registered;

    /**
     * Each listener call here comes straight from the broadcast or from requestPermission on the
     * caller's thread, whereas the library's USBMonitor hands its callbacks to its own worker
     * thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (openBlock != null && openBlock.device.equals(device)) {
                    UsbControlBlock block = openBlock;
                    close();
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                open(device);
            } else {
                listener.onCancel(device);
            }
        }
    };

    /**
     * A null listener is kept here and fails only at the first event; the library's constructor
     * throws IllegalArgumentException for it.
     */
    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    public void register() {
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void destroy() {
        unregister();
        close();
    }

    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            open(device);
        } else {
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void open(UsbDevice device) {
        openBlock = new UsbControlBlock(device, usbManager.openDevice(device));
        listener.onConnect(device, openBlock, true);
    }

    private void close() {
        if (openBlock != null) {
            openBlock.connection.close();
            openBlock = null;
        }
    }

    /** An opened device: the handle that UVCCamera.open takes. */
    public static class UsbControlBlock {
        public final UsbDevice device;
        public final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock usbControlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock usbControlBlock);

        void onCancel(UsbDevice device);
    }
}
