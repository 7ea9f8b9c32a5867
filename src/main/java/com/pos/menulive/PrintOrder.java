package com.pos.menulive;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/** Prints on a USB receipt printer: lists the attached USB devices and sends bytes to the one chosen. */
public class PrintOrder {

    private final USBAdapter usbAdapter;

    public PrintOrder(Context context) {
        usbAdapter = new USBAdapter(context);
    }

    /** One entry per attached USB device: "USBPORT:" and the device's name. */
    public String[] GetConnectedUsbList(Context context) {
        // Keys of getDeviceList are device names such as "/dev/bus/usb/001/002"; the "USBPORT:"
        // prefix is only for the list shown to the user.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ArrayList<String> devices = new ArrayList<>();
        for (String deviceName : usbManager.getDeviceList().keySet()) {
            devices.add("USBPORT:" + deviceName);
        }
        // Gives an empty array, not null, when no USB device is attached.
        return devices.toArray(new String[0]);
    }

    /**
     * Takes the bare device name without "USBPORT:", because USBAdapter looks it up as a key of
     * getDeviceList; a prefixed name finds no device and Print then sends nothing.
     */
    public void SetUsbDevice(String deviceName) {
        usbAdapter.setDevice(deviceName);
    }

    public void Print(Context context, byte[] data) {
        usbAdapter.write(context, data);
    }
}
