/*
 * Holds one USB device chosen by name and sends raw bytes to it. setDevice picks the device and
 * drops any open connection. write first checks permission, then opens the connection on first
 * use, then runs a bulk transfer. The connection and endpoint that open finds are kept between
 * writes, so only a new setDevice makes the next write open again.
 */
package com.pos.menulive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/** The USB connection that PrintOrder prints through: one attached device, written to through its bulk OUT endpoint. */
public class USBAdapter {

    /**
     * The permission intent is also limited to this app's package, so the answer comes back to
     * this app alone.
     */
    private static final String ACTION_USB_PERMISSION = "com.pos.menulive.USB_PERMISSION";
    /**
     * Upper bound, in milliseconds, that each bulkTransfer may block.
     */
    private static final int TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBAdapter(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDevice(String deviceName) {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        // A name absent from the current device list leaves device null, and write then returns at
        // once.
        device = usbManager.getDeviceList().get(deviceName);
    }

    /** Sends the bytes to the device; without the user's permission for it, asks Android for that instead. */
    public void write(Context context, byte[] data) {
        if (device == null) {
            return;
        }
        // Without permission the request is raised and this call's bytes are not sent; a write
        // after the user grants it goes through.
        if (!usbManager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        if (connection == null) {
            open();
        }
        // open leaves connection null when the device has no bulk OUT endpoint, so no transfer is
        // tried then.
        if (connection != null) {
            connection.bulkTransfer(endpoint, data, data.length, TIMEOUT_MS);
        }
    }

    private void open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint candidate = usbInterface.getEndpoint(j);
                // The first bulk OUT endpoint wins, scanning interfaces and then endpoints in
                // order. For endpoints 0x81 then 0x01, 0x81 has the IN direction bit set, so 0x01
                // is taken.
                if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                    connection = usbManager.openDevice(device);
                    // Force is true, so a kernel driver bound to the interface is detached before
                    // the claim.
                    connection.claimInterface(usbInterface, true);
                    endpoint = candidate;
                    return;
                }
            }
        }
    }
}
