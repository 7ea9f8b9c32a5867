// Stand-in for the Bluetooth printer maker's SDK, which no registry serves: only the members that
// MainActivity calls. Its printers are the phone's bonded Bluetooth devices; what it prints goes to
// the Android log (BpPrinter_2).
package BpPrinter.mylibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("MissingPermission")
public class BluetoothConnectivity {

    private final BluetoothAdapter adapter;
    private BpPrinter_2 printer;

    public BluetoothConnectivity(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public ArrayList<String> getPairedPrinters() {
        ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            names.add(device.getName());
        }
        return names;
    }

    /** Pairing is the phone's work: this says whether a printer of that name is paired. */
    public String pairPrinter(String name) {
        return getPairedPrinters().contains(name) ? "Paired" : "Not paired";
    }

    public void connectToPrinter(String name) throws IOException {
        if (!getPairedPrinters().contains(name)) {
            throw new IOException("Service discovery failed: " + name + " is not paired");
        }
        printer = new BpPrinter_2(name);
    }

    public CardReader getCardReader(CardScanner scanner) {
        return new CardReader();
    }

    public BpPrinter_2 getAemPrinter() {
        return printer;
    }
}
