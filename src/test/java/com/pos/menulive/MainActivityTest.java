/*
 * Robolectric tests of MainActivity's merchant code flow. A local HTTP server on the port of the
 * api_base_url resource answers the app's lookups. Each test either types a code and clicks
 * connect, or saves a code before launch. It then waits for the answer to show in the views,
 * toasts and preferences. waitFor and click are shared with PrinterTest, and the server is stopped
 * after each test so the next one can bind the same port.
 */
package com.pos.menulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import merchantapi.MerchantApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The start and the merchant code jobs, against the merchant API stand-in in stubs/merchant-api. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests rely on the server's merchants.properties mapping this code, and not "UNKNOWN";
     * PrinterTest reuses it.
     */
    static final String KNOWN_CODE = "DEMO123";

    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that never start a server leave this null.
        if (server != null) {
            // A delay of 0 stops at once, freeing the port before the next test binds it.
            server.stop(0);
        }
    }

    private static int apiPort() {
        // Only the port of the app's base URL is used; every server here binds the loopback
        // address on it.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
    }

    private void startServer() throws Exception {
        // The data file path is relative to the working directory, so these tests need the project
        // root as that directory.
        server = MerchantApiServer.start(apiPort());
    }

    private static void saveMerchantCode(String code) {
        // commit writes synchronously, so an activity launched right after sees the code.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.MERCHANT_CODE, code).commit();
    }

    /** Idles the main looper until the condition holds: the merchant API answers on OkHttp's thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s plus idle time. Sleeping lets the background
        // request progress, and idling runs what it posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so running out of rounds fails with "timed out"
        // instead of passing.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the shown button with that text, as the user would. */
    static void click(MainActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so "CLEAR" also finds "COPY AND
        // CLEAR". The exact comparison below picks the right one.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        // Reached only when no matching view's text equals the text exactly.
        fail("no button " + text);
    }

    private static void connect(MainActivity activity, String code) {
        ((TextView) activity.findViewById(R.id.merchantCodeTxt)).setText(code);
        // Sets the field first, then clicks button3, in the order a user would.
        activity.findViewById(R.id.button3).performClick();
    }

    @Test
    public void startsOnTheMerchantCodeScreenWithoutASavedCode() {
        // Robolectric gives each test fresh preferences, so no code is saved here.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(shown(activity, R.id.welcomelayout));
        assertEquals(View.GONE, activity.findViewById(R.id.merchantActionsLayout).getVisibility());
    }

    @Test
    public void connectsWithAKnownCode() throws Exception {
        startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        connect(activity, KNOWN_CODE);
        // printerLayout turning visible is the sign that the answer has been handled.
        waitFor(() -> shown(activity, R.id.printerLayout));

        assertEquals(KNOWN_CODE, activity.sharedpreferences.getString(MainActivity.MERCHANT_CODE, null));
        assertEquals("Current: " + KNOWN_CODE, ((TextView) activity.findViewById(R.id.currentMerchantCode)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.welcomelayout).getVisibility());
        // On success the code is expected to be saved and shown as "Current: CODE", with the
        // welcome layout hidden and a success toast.
        assertEquals("Connected successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAnEmptyFieldAnUnknownCodeAndAServerThatIsDown() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View button = activity.findViewById(R.id.button3);

        connect(activity, "");
        // An empty field is expected to be refused before any request, so no waiting is needed.
        assertEquals("Please enter a merchant code", ShadowToast.getTextOfLatestToast());

        // No server runs yet, so this request is expected to fail with a network error.
        connect(activity, KNOWN_CODE);
        // The test waits for button3 to be enabled again as its sign that the request finished.
        waitFor(button::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error"));

        startServer();
        connect(activity, "UNKNOWN");
        waitFor(button::isEnabled);
        assertEquals("Invalid merchant code", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.welcomelayout));
        // A refused code must not be saved.
        assertEquals(null, activity.sharedpreferences.getString(MainActivity.MERCHANT_CODE, null));
    }

    @Test
    public void takesAnEmptyAnswerForAnInvalidCode() throws Exception {
        // Binds the same loopback port as the merchant server but answers every path with 200 and
        // an empty JSON array.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPort()), 0);
        server.createContext("/", exchange -> {
            // Length 2 matches the two bytes of "[]".
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("[]".getBytes());
            }
        });
        server.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        connect(activity, KNOWN_CODE);
        waitFor(activity.findViewById(R.id.button3)::isEnabled);
        // A 200 answer with no entries is expected to count as an invalid code.
        assertEquals("Invalid merchant code", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.sharedpreferences.getString(MainActivity.MERCHANT_CODE, null));

        // The same empty answer at launch, with a code saved, is expected to hide the merchant
        // actions and return to the welcome layout.
        saveMerchantCode(KNOWN_CODE);
        MainActivity atStart = Robolectric.setupActivity(MainActivity.class);
        // The saved code is checked over the network at launch, hence the wait.
        waitFor(() -> atStart.findViewById(R.id.merchantActionsLayout).getVisibility() == View.GONE);
        assertTrue(shown(atStart, R.id.welcomelayout));
    }

    @Test
    public void checksASavedCodeAtStart() throws Exception {
        startServer();
        saveMerchantCode(KNOWN_CODE);
        MainActivity known = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> shown(known, R.id.printerLayout));
        assertEquals(View.GONE, known.findViewById(R.id.welcomelayout).getVisibility());

        // A saved code the server answers with 404 is expected to send the app back to the welcome
        // screen, with the printer layout hidden.
        saveMerchantCode("UNKNOWN");
        MainActivity refused = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> refused.findViewById(R.id.merchantActionsLayout).getVisibility() == View.GONE);
        assertTrue(shown(refused, R.id.welcomelayout));
        assertEquals(View.GONE, refused.findViewById(R.id.printerLayout).getVisibility());
    }

    @Test
    public void copiesTheMerchantCode() throws Exception {
        startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // With no saved code, the toast is expected to report that there is nothing to copy.
        activity.copyMerchantCode(activity.findViewById(R.id.currentMerchantCode));
        assertEquals("No merchant code to copy", ShadowToast.getTextOfLatestToast());

        saveMerchantCode(KNOWN_CODE);
        // COPY is looked up in a second activity, launched after the code is saved.
        click(Robolectric.setupActivity(MainActivity.class), "COPY");
        assertEquals(KNOWN_CODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clearsAndCopiesAndClears() throws Exception {
        startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        WebView webView = activity.findViewById(R.id.webview);

        // The clear path runs twice on one activity, first with CLEAR and then with COPY AND
        // CLEAR. The second pass also shows that connecting works again after a clear.
        for (boolean copyFirst : new boolean[] {false, true}) {
            connect(activity, KNOWN_CODE);
            waitFor(() -> shown(activity, R.id.printerLayout));
            activity.findViewById(R.id.Button02).performClick();
            // The exact text picks between the two buttons, since both contain CLEAR.
            click(activity, copyFirst ? "COPY AND CLEAR" : "CLEAR");
            if (copyFirst) {
                assertEquals(KNOWN_CODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            }

            // Clearing is expected to empty every preference, not only the merchant code.
            assertTrue(activity.sharedpreferences.getAll().isEmpty());
            assertTrue(shown(activity, R.id.welcomelayout));
            assertEquals(View.GONE, activity.findViewById(R.id.printerLayout).getVisibility());
            assertEquals("", ((TextView) activity.findViewById(R.id.merchantCodeTxt)).getText().toString());
            // The web view is expected to be blanked as well.
            assertEquals("about:blank", webView.getUrl());
        }
    }
}
