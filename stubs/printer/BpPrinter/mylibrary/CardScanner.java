// Stand-in for the Bluetooth printer maker's SDK (see BluetoothConnectivity): the card reader's callbacks.
package BpPrinter.mylibrary;

public interface CardScanner {

    void onScanMSR(String data, CardReader.CARD_TRACK track);

    void onScanDLCard(String data);

    void onScanRCCard(String data);

    void onScanRFD(String data);

    void onScanPacket(String data);

    void onScanFwUpdateRespPacket(byte[] packet);
}
