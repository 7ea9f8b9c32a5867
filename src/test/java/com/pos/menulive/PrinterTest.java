/*
 * Robolectric tests of the printer side of MainActivity. Each test launches the activity with
 * Bluetooth permission granted and the known merchant code saved. It then pairs a Bluetooth
 * printer or attaches a USB printer built from parcelable descriptors, and picks it through the
 * card's context menu. From there it chooses a paper size, presses Button03, and feeds JSON into
 * the page's JavaScript bridge. Bluetooth output is read back from the log that BpPrinter_2
 * writes, and USB output is drained from the shadow connection's outgoing stream.
 */
package com.pos.menulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.stream.Collectors;

/** The printer jobs: Bluetooth (the stand-in in stubs/printer) and USB printers, paper size, and the POS page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    /**
     * BpPrinter_2 prefixes each logged line with this name, so assertions expect "BT-58: " before
     * the text.
     */
    static final String PRINTER = "BT-58";
    /**
     * The USB device list is keyed by this name; the printer list shows it after "USBPORT:".
     */
    static final String USB_DEVICE = "/dev/bus/usb/001/002";
    /**
     * One item, 2 of Coffee at 3.50, with the total text "Total: 7.00". The tests expect the name
     * upper-cased and the total printed as 7.00.
     */
    static final String RECEIPT = "{\"printType\":\"RECEIPT\",\"merchant\":\"Corner Cafe\",\"tokenNo\":\"T7\","
            + "\"orderItems\":[{\"name\":\"Coffee\",\"quantity\":\"2\",\"price\":\"3.50\"}],\"total\":\"Total: 7.00\"}";

    private MainActivity activity;

    @Before
    public void launch() {
        // Granted before the next line creates the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Saved after launch, so it matters only for later reads, such as the merchantCode in the
        // page URL.
        activity.sharedpreferences.edit().putString(MainActivity.MERCHANT_CODE, MainActivityTest.KNOWN_CODE).commit();
    }

    private void pairPrinter() {
        // The address only has to be well formed; the printer is found by name.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(PRINTER);
        // Makes this the adapter's only bonded device, the set BluetoothConnectivity lists names
        // from.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    /** Opens the printer list with the card's button and picks the entry, as the context menu would. */
    private void choosePrinter(int card, String entry) {
        activity.findViewById(card).performClick();
        // The list must hold exactly this one entry before it is picked.
        assertEquals(Collections.singletonList(entry), activity.getPrinterList());
        // Builds the menu item the context menu would pass: the card's id, with the entry as its
        // title.
        activity.onContextItemSelected(new RoboMenuItem(card).setTitle(entry));
    }

    private void attachUsbPrinter() {
        // A printer-class interface with two bulk endpoints. 0x81 has the IN direction bit set and
        // 0x01 is OUT, so USBAdapter.open takes the second one.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        // Of the builder's values, only the device name, USB_DEVICE, is asserted on.
        UsbDevice device = new UsbDevice.Builder(USB_DEVICE, 0x0416, 0x5011, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true grants permission up front, so USBAdapter.write sends data instead of requesting
        // permission.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    private String bluetoothPrinted() {
        // Joins the messages logged under BpPrinter_2's tag with newlines, so a check such as
        // "BT-58: 7.00\n" can require a line to end there.
        return ShadowLog.getLogsForTag("BpPrinter").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private WebView pageAfterNext(int paperSize) {
        // Checks the paper-size radio button, then presses Button03; the web view is returned for
        // the page checks.
        activity.findViewById(paperSize).performClick();
        activity.findViewById(R.id.Button03).performClick();
        return activity.findViewById(R.id.webview);
    }

    private void printFromPage(WebView webView, String json) {
        ((MainActivity.PrintInterface) shadowOf(webView).getJavascriptInterface("PrintInterface")).print(json);
        // Idles the main looper so printing work posted there runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsABluetoothPrinter() {
        // The card is expected not to handle a long click.
        assertFalse(activity.findViewById(R.id.bluetoothPrinterCard).performLongClick());
        activity.findViewById(R.id.bluetoothPrinterCard).performClick();
        // Nothing is bonded yet, so the list is empty.
        assertEquals("No paired printer found", ShadowToast.getTextOfLatestToast());

        pairPrinter();
        choosePrinter(R.id.bluetoothPrinterCard, PRINTER);

        assertEquals("Bluetooth Connected: " + PRINTER, ((TextView) activity.findViewById(R.id.printerLabel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paperSizeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Button03).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Button02).getVisibility());
        // The printer's name is expected to be saved for later launches.
        assertEquals(PRINTER, activity.sharedpreferences.getString(MainActivity.SAVED_PRINTER_NAME, null));
    }

    @Test
    public void reportsAPrinterThatIsNoLongerPaired() {
        // Picks a name while nothing is bonded, so BluetoothConnectivity.connectToPrinter throws,
        // and the activity is expected to report it.
        activity.onContextItemSelected(new RoboMenuItem(R.id.bluetoothPrinterCard).setTitle(PRINTER));

        assertEquals(PRINTER + " is unreachable or connected to another device", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.paperSizeLayout).getVisibility());
    }

    @Test
    public void connectsAUsbPrinter() {
        attachUsbPrinter();
        choosePrinter(R.id.usbPrinterCard, "USBPORT:" + USB_DEVICE);

        // The label shows the device name without the USBPORT: prefix.
        assertEquals("USB Connected: " + USB_DEVICE, ((TextView) activity.findViewById(R.id.printerLabel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Button03).getVisibility());
    }

    @Test
    public void nextPrintsATestLineOpensThePageAndKeepsThePaperSize() {
        // The expected page is the webview_base_url resource with the saved merchant code as its
        // query.
        String page = activity.getString(R.string.webview_base_url) + "?merchantCode=" + MainActivityTest.KNOWN_CODE;
        activity.findViewById(R.id.Button02).performClick();
        assertEquals(page, ((WebView) activity.findViewById(R.id.webview)).getUrl());
        // With no printer, Button02 loads the page and no test line is logged.
        assertFalse(bluetoothPrinted().contains("Printer Test1"));

        pairPrinter();
        choosePrinter(R.id.bluetoothPrinterCard, PRINTER);
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).clearCheck();
        activity.findViewById(R.id.Button03).performClick();
        assertEquals("Please select a paper size", ShadowToast.getTextOfLatestToast());

        assertEquals(page, pageAfterNext(R.id.inch2).getUrl());
        // The expected line is " Printer Test1", with a leading space, ending at the joined
        // newline.
        assertTrue(bluetoothPrinted().contains(PRINTER + ":  Printer Test1\n"));
        // A new activity has fresh views, so a checked inch2 shows the paper size was restored
        // from storage.
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((RadioButton) restarted.findViewById(R.id.inch2)).isChecked());
    }

    @Test
    public void printsAReceiptOnTheBluetoothPrinterAtTwoInches() {
        pairPrinter();
        choosePrinter(R.id.bluetoothPrinterCard, PRINTER);
        printFromPage(pageAfterNext(R.id.inch2), RECEIPT);

        String printed = bluetoothPrinted();
        assertTrue(printed.contains(PRINTER + ": Corner Cafe"));
        // At 2 inches the name is padded to 17 columns, "COFFEE" plus 11 spaces. Then come
        // quantity "2" and three spaces, then the price padded to 10 columns.
        assertTrue(printed.contains(PRINTER + ": " + String.format("%-17s", "COFFEE") + "2   " + "3.50      "));
        // Only the number from "Total: 7.00" is expected, on a line of its own.
        assertTrue(printed.contains(PRINTER + ": 7.00\n"));
        assertTrue(printed.contains(PRINTER + ": " + activity.getString(R.string.receipt_footer)));
    }

    @Test
    public void printsAReceiptOnTheUsbPrinterAtThreeInches() throws Exception {
        attachUsbPrinter();
        choosePrinter(R.id.usbPrinterCard, "USBPORT:" + USB_DEVICE);
        WebView webView = pageAfterNext(R.id.inch3);

        // Reads private fields to reach the live UsbDeviceConnection whose writes the shadow
        // records. It is non-null because the Button03 step already wrote to the printer.
        Object usbAdapter = ReflectionHelpers.getField(activity.getDlUsbPrinter(), "usbAdapter");
        UsbDeviceConnection connection = ReflectionHelpers.getField(usbAdapter, "connection");
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = sent.read(buffer)) > 0; ) {
                    // printed is shared with the waitFor check on the test thread, so both sides
                    // lock it.
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the test is over
            }
        });
        // As a daemon, a thread still blocked in read does not keep the JVM running.
        drain.setDaemon(true);
        drain.start();
        printFromPage(webView, RECEIPT);

        String footer = activity.getString(R.string.receipt_footer);
        // Waits until the footer text has been received, idling the main looper meanwhile.
        MainActivityTest.waitFor(() -> {
            synchronized (printed) {
                return printed.toString(StandardCharsets.UTF_8).contains(footer);
            }
        });
        String text = printed.toString(StandardCharsets.UTF_8);
        // The USB test line, written before the receipt, differs in case from the Bluetooth one.
        assertTrue(text.contains("Printer test\n"));
        assertTrue(text.contains(" Corner Cafe"));
        // At 3 inches the name is padded to 24 columns, "COFFEE" plus 18 spaces.
        assertTrue(text.contains(String.format("%-24s", "COFFEE") + "2   " + "3.50      "));
        // The USB total is expected with no space after the colon.
        assertTrue(text.contains("Total:7.00\n"));
    }

    @Test
    public void printsAKitchenToken() {
        pairPrinter();
        choosePrinter(R.id.bluetoothPrinterCard, PRINTER);
        // Removing RECEIPT leaves printType empty, which is expected to print a kitchen token
        // instead.
        printFromPage(pageAfterNext(R.id.inch3), RECEIPT.replace("RECEIPT", ""));

        String printed = bluetoothPrinted();
        assertTrue(printed.contains(PRINTER + ": KITCHEN TOKEN (KOT)"));
        assertTrue(printed.contains(PRINTER + ": T7"));
        // Kitchen token rows pad the name to 27 columns and the quantity to 8, with no price.
        assertTrue(printed.contains(PRINTER + ": " + String.format("%-27s", "COFFEE") + String.format("%-8s", "2")));
    }

    @Test
    public void printsNothingWithoutAPrinterOrForAnotherPage() {
        activity.findViewById(R.id.Button02).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        printFromPage(webView, RECEIPT);
        // The page is loaded but no printer is chosen, so printing is expected to be refused with
        // a toast.
        assertEquals("Printer NOT connected!", ShadowToast.getTextOfLatestToast());

        pairPrinter();
        choosePrinter(R.id.bluetoothPrinterCard, PRINTER);
        // The bridge is then called while the web view shows another URL, and no receipt text is
        // expected in the log.
        webView.loadUrl("http://elsewhere.invalid/");
        printFromPage(webView, RECEIPT);
        assertFalse(bluetoothPrinted().contains("Corner Cafe"));
    }
}
