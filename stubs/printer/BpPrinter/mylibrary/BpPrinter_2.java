// Stand-in for the Bluetooth printer maker's SDK (see BluetoothConnectivity): the connected printer,
// which writes the text and each command it is sent to the Android log under the tag "BpPrinter".
package BpPrinter.mylibrary;

import android.util.Log;

public class BpPrinter_2 {

    public static final String TAG = "BpPrinter";

    private final String name;

    BpPrinter_2(String name) {
        this.name = name;
    }

    public void print(String text) {
        Log.i(TAG, name + ": " + text);
    }

    public void POS_Set_Text_alingment(int alignment) {
        Log.i(TAG, name + ": POS_Set_Text_alingment " + alignment);
    }

    public void Initialize_Printer() {
        Log.i(TAG, name + ": Initialize_Printer");
    }

    public void AutoCut() {
        Log.i(TAG, name + ": AutoCut");
    }

    public void EscAbsolutePOS(int low, int high) {
        Log.i(TAG, name + ": EscAbsolutePOS " + low + " " + high);
    }

    public void setCarriageReturn() {
        Log.i(TAG, name + ": setCarriageReturn");
    }
}
