// Stand-in for the Bluetooth printer maker's SDK (see BluetoothConnectivity): the device callbacks.
package BpPrinter.mylibrary;

import java.util.ArrayList;

public interface Scrybe {

    void onDiscoveryComplete(ArrayList<String> printers);

    void onUsbConnected();
}
