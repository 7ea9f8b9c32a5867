// Stand-in for the Bluetooth printer maker's SDK (see BluetoothConnectivity): nothing here scans cards.
package BpPrinter.mylibrary;

public class CardReader {

    public enum CARD_TRACK {}
}
