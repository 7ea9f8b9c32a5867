/*
 * Runs a point-of-sale shell. It checks a merchant code against a remote API, lets the user pick a
 * USB or Bluetooth printer and a paper size, then loads a web POS page whose JavaScript calls back
 * into PrintInterface to print receipts and kitchen tokens. The merchant code, printer choice and
 * paper size are kept in one SharedPreferences file and restored in onCreate. A print request goes
 * from PrintInterface.print through an origin check to printWebPage, which uses Bluetooth when
 * Printer is initialized, and otherwise USB when both a saved printer name and dlUsbPrinter exist.
 * glbPrinterWidth chooses the 2-inch or 3-inch layout for every print.
 */
package com.pos.menulive

import BpPrinter.mylibrary.BluetoothConnectivity
import BpPrinter.mylibrary.BpPrinter_2
import BpPrinter.mylibrary.CardReader
import BpPrinter.mylibrary.CardScanner
import BpPrinter.mylibrary.Scrybe

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseApp

import java.io.IOException
import java.io.OutputStream
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements CardScanner and Scrybe so this activity can be passed as `this` to
 * BluetoothConnectivity and getCardReader.
 */
class MainActivity : AppCompatActivity(), CardScanner, Scrybe {

    // Configuration Constants
    companion object {
        /**
         * Width values for the two paper sizes. printWebPage treats a width of exactly
         * PAPER_SIZE_2_INCH as the 2-inch layout and every other value, including 0, as 3-inch. At
         * 3 inch the receipt item columns add up to 24 + 4 + 10 = 38.
         */
        const val PAPER_SIZE_2_INCH = 28
        const val PAPER_SIZE_3_INCH = 38

        /**
         * Keys inside the SHARED_PREFS file. clearCache and copyAndClearCache remove all of them
         * at once with editor.clear().
         */
        const val MERCHANT_CODE = "merchant_code"
        /**
         * Under this key nextButton stores the checked radio button's view id as a string.
         * initializePrinterSetup turns it back into a view with toInt() and findViewById.
         */
        const val PRINTER_SIZE = "printer_size"
        const val SAVED_PRINTER_NAME = "printer_name_saved"
        /**
         * Holds an Int width, either 28 or 38. It is read with -1 as the marker for "not stored".
         */
        const val AUTO_DETECTED_SIZE = "auto_detected_size"

        const val SHARED_PREFS = "MERCHANT_INFO"

        /**
         * Set from the "webviewURL" field of a successful merchant lookup. Because it is a
         * companion property, every instance of the activity shares it.
         */
        var webLink = ""
        const val FBTOKEN = "FBTOKEN"
    }

    // Printer Configuration
    private var glbPrinterWidth = 0
    /**
     * Label text of the radio button confirmed in nextButton, for example "2 inch".
     */
    var selectedPrinterSize: String? = null

    // Permissions
    private val INITIAL_PERMS = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE
    )
    /**
     * Request code passed with INITIAL_PERMS to requestPermissions.
     */
    private val INITIAL_REQUEST = 1337

    /**
     * Created first in onCreate. Printer connections, the printer object and the card reader all
     * come from this instance.
     */
    lateinit var BpScrybeDevice: BluetoothConnectivity
    /**
     * Assigned only after a Bluetooth connect in onContextItemSelected. The rest of the class uses
     * ::Printer.isInitialized to tell that the Bluetooth path is active. The print routines fetch
     * it again from BpScrybeDevice each time.
     */
    lateinit var Printer: BpPrinter_2
    lateinit var cardReader: CardReader

    var oStream: OutputStream? = null
    /**
     * Filled just before the context menu opens, either by getUsbListClicked with USB titles or by
     * onPairedPrinters with Bluetooth names. onCreateContextMenu reads whichever list was filled
     * last.
     */
    var printerList: ArrayList<String>? = null
    var selectedPrinterSizeToSave: String? = null
    var merchCode: String = ""

    // Printer Management
    var connectedUsbList: Array<String?>? = null
    private var usba: USBAdapter? = null
    /**
     * Created in getUsbListClicked. Together with a non-null savedPrinterName, its presence marks
     * the USB path as usable. The cache-clearing handlers set it back to null.
     */
    var dlUsbPrinter: PrintOrder? = null
    var isUsbPrinterConnected = false

    // UI Components
    private var mainVw: RelativeLayout? = null
    /**
     * Copy of glbPrinterWidth taken at the start of each print in printWebPage.
     */
    private var numChars = 0
    /**
     * Assigned in ShowWebView. Being lateinit, it exists only once the POS page has been shown.
     */
    private lateinit var webView: WebView
    lateinit var merchantInput: TextInputEditText

    // Shared Preferences
    lateinit var sharedpreferences: SharedPreferences
    /**
     * In-memory copy of the stored MERCHANT_CODE. Several handlers reload it from preferences
     * before using it.
     */
    private var merchantCode: String? = null

    // Printer State
    private var isManuallySelected = false
    /**
     * Width most recently chosen, either automatically or through the radio group. Starts at the
     * 3-inch value.
     */
    private var autoDetectedPaperSize = PAPER_SIZE_3_INCH
    /**
     * Name of the chosen USB or Bluetooth printer. For USB it is also half of the test that
     * decides whether the USB path can print.
     */
    private var savedPrinterName: String? = null
    private var savedPrinterSize: String? = null

    /**
     * The order of steps matters. BpScrybeDevice must exist before any printer action. Preferences
     * must be loaded before checkMerchantCodeAtStartup and initializePrinterSetup read them. The
     * radio listener is installed last, so the check restored during setup does not set
     * isManuallySelected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BpScrybeDevice = BluetoothConnectivity(this)

        setContentView(R.layout.activity_main)
        // Permissions are requested without waiting for the result. onPairedPrinters checks
        // BLUETOOTH_CONNECT again when the adapter is off.
        ActivityCompat.requestPermissions(this, INITIAL_PERMS, INITIAL_REQUEST)

        val usbPrinter = findViewById<View>(R.id.usbPrinterCard)
        val bluetoothPrinter = findViewById<View>(R.id.bluetoothPrinterCard)
        // Both printer cards share one context menu, built from printerList in
        // onCreateContextMenu.
        registerForContextMenu(usbPrinter)
        registerForContextMenu(bluetoothPrinter)

        // Every handler in this class reads and writes this single private preferences file.
        sharedpreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        FirebaseApp.initializeApp(this)

        checkMerchantCodeAtStartup()
        initializePrinterSetup()
        setupRadioGroupListener()
    }

    /**
     * Reads the stored code and shows the merchant actions at once, then asks the server whether
     * the code is still valid. The printer screen appears only after a positive answer. A failed
     * request or a bad response sends the user back to the welcome screen. A missing or empty code
     * skips the network call entirely.
     */
    private fun checkMerchantCodeAtStartup() {
        merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)
        val welcomeLayout = findViewById<View>(R.id.welcomelayout)

        if (merchantCode != null && merchantCode!!.isNotEmpty()) {
            val merchantLayout = findViewById<View>(R.id.merchantActionsLayout)
            val merchantCodeDisplay = findViewById<TextView>(R.id.currentMerchantCode)

            merchantLayout.visibility = View.VISIBLE
            merchantCodeDisplay.text = "Current: $merchantCode"

            // The !! is covered by the null-and-empty check just above.
            validateMerchantCode(merchantCode!!) { isValid ->
                // The callback arrives on an OkHttp worker thread
                runOnUiThread {
                    if (isValid) {
                        findViewById<View>(R.id.printerLayout).visibility = View.VISIBLE
                        welcomeLayout.visibility = View.GONE
                    } else {
                        welcomeLayout.visibility = View.VISIBLE
                        findViewById<View>(R.id.merchantActionsLayout).visibility = View.GONE
                    }
                }
            }
        } else {
            welcomeLayout.visibility = View.VISIBLE
            findViewById<View>(R.id.merchantActionsLayout).visibility = View.GONE
        }
    }

    /**
     * Sends a GET to api_base_url with the code appended as-is, without URL encoding. The code
     * counts as valid only for HTTP 200 with a body that parses as a JSON array whose first
     * element is an object with a webviewURL string. That string is stored in webLink as a side
     * effect. Network failures, other statuses and parse errors all report false. The callback
     * runs on an OkHttp thread, not the UI thread.
     */
    private fun validateMerchantCode(code: String, callback: (Boolean) -> Unit) {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(getString(R.string.api_base_url) + code)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.code == 200) {
                    val json = response.body?.string()
                    // A null body, an empty array or a first element that is not an object throws
                    // inside this try and is reported as false.
                    val valid = try {
                        val jsonArray = JSONArray(json)
                        val data = jsonArray[0] as JSONObject
                        webLink = data.getString("webviewURL")
                        true
                    } catch (e: Exception) {
                        false
                    }
                    callback(valid)
                } else {
                    response.close()
                    callback(false)
                }
            }
        })
    }

    /**
     * Restores the paper size in this priority order: a saved manual radio id first, then a
     * previously auto-detected width, then the 3-inch default. Any exception, such as a stored id
     * that does not parse as a number, is only logged. In that case glbPrinterWidth keeps whatever
     * value it already had.
     */
    private fun initializePrinterSetup() {
        try {
            savedPrinterSize = sharedpreferences.getString(PRINTER_SIZE, null)
            savedPrinterName = sharedpreferences.getString(SAVED_PRINTER_NAME, null)
            val savedAutoSize = sharedpreferences.getInt(AUTO_DETECTED_SIZE, -1)

            // Initialize state
            isManuallySelected = false

            when {
                savedPrinterSize != null -> {
                    // The stored value is a view id. If no view has that id, savedRadio is null
                    // and the width is not set by this branch.
                    val savedRadio = savedPrinterSize?.let { findViewById<RadioButton>(it.toInt()) }
                    if (savedRadio != null) {
                        savedRadio.isChecked = true
                        // This is an exact text match, so any label other than "2 inch" gives the
                        // 3-inch width. The radio listener and nextButton use a looser
                        // contains("2") test instead.
                        glbPrinterWidth = if (savedRadio.text.toString() == "2 inch") PAPER_SIZE_2_INCH else PAPER_SIZE_3_INCH
                    }
                }
                // Reached only when no manual size was saved.
                savedAutoSize != -1 -> {
                    autoDetectedPaperSize = savedAutoSize
                    glbPrinterWidth = savedAutoSize
                    selectPaperSizeByWidth(savedAutoSize)
                }
                else -> {
                    // Fallback for a first launch, or after the preferences were cleared.
                    glbPrinterWidth = PAPER_SIZE_3_INCH
                    autoDetectedPaperSize = PAPER_SIZE_3_INCH
                    selectPaperSizeByWidth(PAPER_SIZE_3_INCH)
                }
            }

            // Set default printer label
            findViewById<TextView>(R.id.printerLabel).text = "No printer connected"
        } catch (e: Exception) {
            Log.e("PrinterInit", "Error initializing printer: ${e.message}")
        }
    }

    /**
     * Any change of the check, whether by the user or by code, marks the size as manually chosen,
     * which blocks later automatic changes. Labels containing "2" map to 28 and all others to 38.
     * A checkedId of -1, which RadioGroup reports when its checks are cleared, is ignored.
     */
    private fun setupRadioGroupListener() {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId != -1) {
                isManuallySelected = true
                val selectedRadio = findViewById<RadioButton>(checkedId)
                val width = if (selectedRadio.text.toString().contains("2")) PAPER_SIZE_2_INCH else PAPER_SIZE_3_INCH
                glbPrinterWidth = width
                autoDetectedPaperSize = width
            }
        }
    }

    /**
     * After a 500 ms delay on the main looper, sets both width fields to 3 inch, saves that as
     * AUTO_DETECTED_SIZE and checks the matching radio. Nothing is read from the printer.
     * isManuallySelected is tested only at call time, before the delay. Bluetooth is tested first.
     * USB needs both savedPrinterName and dlUsbPrinter. If neither holds when the delay ends,
     * nothing changes.
     */
    private fun autoDetectPaperSize() {
        // Don't auto-detect if user manually selected a size
        if (isManuallySelected) return

        Handler(Looper.getMainLooper()).postDelayed({
            if (::Printer.isInitialized) {
                // Bluetooth printer
                try {
                    autoDetectedPaperSize = PAPER_SIZE_3_INCH
                    glbPrinterWidth = PAPER_SIZE_3_INCH
                    // Saved so the next launch restores this width through the AUTO_DETECTED_SIZE
                    // branch of initializePrinterSetup, unless a manual size was saved.
                    sharedpreferences.edit().putInt(AUTO_DETECTED_SIZE, autoDetectedPaperSize).apply()
                    selectPaperSizeByWidth(autoDetectedPaperSize)
                } catch (e: Exception) {
                    Log.e("AutoDetect", "Error detecting paper size: ${e.message}")
                }
            } else if (savedPrinterName != null && dlUsbPrinter != null) {
                // USB printer
                autoDetectedPaperSize = PAPER_SIZE_3_INCH
                glbPrinterWidth = PAPER_SIZE_3_INCH
                sharedpreferences.edit().putInt(AUTO_DETECTED_SIZE, autoDetectedPaperSize).apply()
                selectPaperSizeByWidth(autoDetectedPaperSize)
            }
        }, 500)
    }

    /**
     * Maps 28 to the 2-inch button and every other width to the 3-inch button. Returns without
     * touching the UI once isManuallySelected is set.
     */
    private fun selectPaperSizeByWidth(width: Int) {
        // Don't change if user manually selected
        if (isManuallySelected) return

        val radioToSelect = when (width) {
            PAPER_SIZE_2_INCH -> findViewById<RadioButton>(R.id.inch2)
            else -> findViewById<RadioButton>(R.id.inch3)
        }
        // If this actually changes the check, the radio group listener runs and sets
        // isManuallySelected to true. That blocks later calls here and in autoDetectPaperSize.
        radioToSelect?.isChecked = true
    }

    /**
     * Adds one menu item per entry of printerList, in list order. Each item's id is the id of the
     * view the menu was opened on, and only the title is used later. A null list yields a menu
     * with only the header.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Select Printer to connect")
        for (i in printerList.orEmpty().indices) {
            menu.add(Menu.NONE, v.id, Menu.NONE, printerList!![i])
        }
    }

    /**
     * The menu title decides the transport. A title containing "USBPORT:" is a USB entry, and the
     * text after that marker is the device name. Any other title is treated as a Bluetooth printer
     * name. After a successful connect, the size panel is shown, the connect panel is hidden and
     * auto-detection is scheduled. The method always returns true, so the selection counts as
     * handled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        val usbSign = "USBPORT:"
        val itemTitle = item.title.toString()
        var printerName = ""

        try {
            if (itemTitle.contains(usbSign)) {
                // For example, "USBPORT:Printer1" splits into ["", "Printer1"], giving "Printer1".
                // Only parts[1] is used, so any text after a second marker would be dropped.
                val parts = itemTitle.split(usbSign)
                val devName = parts[1]

                printerName = devName
                // Set before autoDetectPaperSize runs, so its USB branch sees a name.
                savedPrinterName = devName

                // Does nothing if getUsbListClicked has not yet created dlUsbPrinter.
                setUsbDevice(devName)

                val printerLabel = findViewById<TextView>(R.id.printerLabel)
                printerLabel.text = "USB Connected: $devName"
                printerLabel.setTextColor(getColor(R.color.success))
                printerLabel.setTypeface(null, Typeface.BOLD)

                findViewById<View>(R.id.paperSizeLayout).visibility = View.VISIBLE
                findViewById<View>(R.id.printerConnectionLayout).visibility = View.GONE
                findViewById<View>(R.id.Button02).visibility = View.GONE
                findViewById<View>(R.id.Button03).visibility = View.VISIBLE

                autoDetectPaperSize()
            } else {
                printerName = itemTitle
                // If connecting throws, control jumps to the catch. The lines below are skipped,
                // so this attempt stores neither a new Printer nor the printer name.
                BpScrybeDevice.connectToPrinter(printerName)
                cardReader = BpScrybeDevice.getCardReader(this)
                Printer = BpScrybeDevice.getAemPrinter()

                val printerLabel = findViewById<TextView>(R.id.printerLabel)
                printerLabel.text = "Bluetooth Connected: $printerName"
                printerLabel.setTextColor(getColor(R.color.success))
                printerLabel.setTypeface(null, Typeface.BOLD)

                findViewById<View>(R.id.paperSizeLayout).visibility = View.VISIBLE
                findViewById<View>(R.id.printerConnectionLayout).visibility = View.GONE
                findViewById<View>(R.id.Button02).visibility = View.GONE
                findViewById<View>(R.id.Button03).visibility = View.VISIBLE

                autoDetectPaperSize()
            }

            // Reached only when the connect steps for either transport did not throw.
            val editor: SharedPreferences.Editor = sharedpreferences.edit()
            editor.putString(SAVED_PRINTER_NAME, printerName)
            editor.apply()
            Toast.makeText(this, "Connected to $printerName", Toast.LENGTH_SHORT).show()
        } catch (ex: IOException) {
            // Known Bluetooth socket errors, matched by substring of the exception message, are
            // turned into clearer toast messages.
            val errorMsg = when {
                ex.message?.contains("Service discovery failed") == true ->
                    "$printerName is unreachable or connected to another device"
                ex.message?.contains("Device or resource busy") == true ->
                    "Device is already connected"
                else -> "Unable to connect: ${ex.message}"
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        } catch (ex: Exception) {
            Toast.makeText(this, "Error: ${ex.message}", Toast.LENGTH_SHORT).show()
        }

        return true
    }

    /**
     * Passes the chosen device name to the PrintOrder created by getUsbListClicked. Because of the
     * ?. call, a null dlUsbPrinter makes this a no-op.
     */
    fun setUsbDevice(printerName: String) {
        dlUsbPrinter?.SetUsbDevice(printerName)
    }

    /**
     * Handles the CONNECT button. It checks the typed code against the same API as
     * validateMerchantCode, but saves the code and opens the printer screen only when the response
     * parses. The button is disabled while the request runs and re-enabled on every outcome. The
     * outer catch covers only errors raised before the request is queued.
     */
    fun onButtonClick(view: View) {
        val button: MaterialButton
        try {
            merchantInput = findViewById(R.id.merchantCodeTxt)
            val enteredCode = merchantInput.text.toString().trim()
            // Input made only of whitespace is rejected, because it is empty after trim().
            if (enteredCode.isEmpty()) {
                Toast.makeText(this, "Please enter a merchant code", Toast.LENGTH_SHORT).show()
                return
            }
            merchantInput.hideKeyboard()
            button = findViewById(R.id.button3)
            button.isEnabled = false
            button.text = "Verifying..."

            val client = OkHttpClient()
            val request = Request.Builder()
                .url(getString(R.string.api_base_url) + enteredCode)
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        button.isEnabled = true
                        button.text = "CONNECT"
                        Toast.makeText(applicationContext, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Read the body before switching to the main thread
                    val json = response.use { if (it.code == 200) it.body?.string() else null }
                    runOnUiThread {
                        button.isEnabled = true
                        button.text = "CONNECT"

                        // Same shape rule as validateMerchantCode: the first array element must be
                        // an object with a webviewURL string.
                        val link = try { (JSONArray(json)[0] as JSONObject).getString("webviewURL") } catch (e: Exception) { null }
                        if (link != null) {
                            webLink = link

                            // The code is saved only after a successful parse, so an invalid code
                            // never replaces a stored one.
                            sharedpreferences.edit().putString(MERCHANT_CODE, enteredCode).apply()
                            merchantCode = enteredCode

                            val merchantActionsLayout = findViewById<View>(R.id.merchantActionsLayout)
                            val merchantCodeDisplay = findViewById<TextView>(R.id.currentMerchantCode)
                            merchantActionsLayout.visibility = View.VISIBLE
                            merchantCodeDisplay.text = "Current: $enteredCode"

                            findViewById<View>(R.id.printerLayout).visibility = View.VISIBLE
                            findViewById<View>(R.id.welcomelayout).visibility = View.GONE
                            Toast.makeText(applicationContext, "Connected successfully!", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(applicationContext, "Invalid merchant code", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } catch (x: Exception) {
            Toast.makeText(applicationContext, "Error: ${x.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Creates a new PrintOrder on every tap, replacing any earlier one. Its non-null device
     * strings are copied into printerList as menu titles. onContextItemSelected routes a title to
     * USB only if it contains "USBPORT:".
     */
    fun getUsbListClicked(view: View) {
        dlUsbPrinter = PrintOrder(this)
        // The !! relies on the PrintOrder created on the line above.
        connectedUsbList = dlUsbPrinter!!.GetConnectedUsbList(applicationContext)

        printerList = ArrayList()

        for (usbDevice in connectedUsbList!!) {
            if (usbDevice != null) {
                printerList?.add(usbDevice)
            }
        }

        if (printerList!!.size > 0)
            openContextMenu(view)
        else
            Toast
                .makeText(this, "No paired printer found", Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * Precondition: a merchant code must be stored. With none stored, !! throws before the web
     * view is shown.
     */
    fun skipBtn(view: View) {
        merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)
        ShowWebView(merchantCode!!)
    }

    /**
     * Performs the same reset as clearCache, after first copying the stored code to the clipboard
     * so it can be entered again. The copy is skipped when no code is stored, but the reset always
     * runs.
     */
    fun copyAndClearCache(view: View) {
        val merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)
        if (merchantCode != null) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Merchant Code", merchantCode)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, "Merchant code copied. Clearing cache...", Toast.LENGTH_SHORT).show()
        }

        try {
            val editor = sharedpreferences.edit()
            // clear() removes every key in this file, including the printer name, saved size and
            // auto-detected width. The next onCreate therefore falls back to the 3-inch default.
            editor.clear()
            editor.apply()

            this.merchantCode = null
            savedPrinterName = null
            savedPrinterSize = null
            isManuallySelected = false
            autoDetectedPaperSize = PAPER_SIZE_3_INCH
            // 0 matches neither paper constant, so printWebPage uses the 3-inch layout until
            // nextButton sets a size.
            glbPrinterWidth = 0

            try {
                // Dropping this reference makes the USB path report "not connected" until
                // getUsbListClicked runs again.
                dlUsbPrinter = null
            } catch (ex: Exception) {
                Log.e("ClearCache", "Error disconnecting printers: ${ex.message}")
            }

            val welcomelayout = findViewById<View>(R.id.welcomelayout)
            val printerLayout = findViewById<View>(R.id.printerLayout)
            val webview = findViewById<WebView>(R.id.webview)

            welcomelayout.visibility = View.VISIBLE
            printerLayout.visibility = View.GONE
            webview.visibility = View.GONE

            merchantInput = findViewById(R.id.merchantCodeTxt)
            merchantInput.setText("")

            val merchantActionsLayout = findViewById<View>(R.id.merchantActionsLayout)
            merchantActionsLayout?.visibility = View.GONE

            // Loading about:blank after clearing leaves the hidden web view on an empty page
            // instead of the POS page.
            webview.clearHistory()
            webview.clearCache(true)
            webview.loadUrl("about:blank")

            Toast.makeText(this, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("ClearCache", "Error clearing cache: ${e.message}")
            Toast.makeText(this, "Error clearing cache: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the stored code, not the text in the input field.
     */
    fun copyMerchantCode(view: View) {
        val merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)
        if (merchantCode != null) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Merchant Code", merchantCode)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Merchant code copied to clipboard", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "No merchant code to copy", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resets the same state as copyAndClearCache, without the clipboard copy. The order is the
     * same: preferences first, then fields, then views.
     */
    fun clearCache(view: View) {
        try {
            val editor = sharedpreferences.edit()
            editor.clear()
            editor.apply()

            merchantCode = null
            savedPrinterName = null
            savedPrinterSize = null
            isManuallySelected = false
            autoDetectedPaperSize = PAPER_SIZE_3_INCH
            glbPrinterWidth = 0

            try {
                dlUsbPrinter = null
            } catch (ex: Exception) {
                Log.e("ClearCache", "Error disconnecting printers: ${ex.message}")
            }

            val welcomelayout = findViewById<View>(R.id.welcomelayout)
            val printerLayout = findViewById<View>(R.id.printerLayout)
            val webview = findViewById<WebView>(R.id.webview)

            welcomelayout.visibility = View.VISIBLE
            printerLayout.visibility = View.GONE
            webview.visibility = View.GONE

            merchantInput = findViewById(R.id.merchantCodeTxt)
            merchantInput.setText("")

            val merchantActionsLayout = findViewById<View>(R.id.merchantActionsLayout)
            merchantActionsLayout?.visibility = View.GONE

            webview.clearHistory()
            webview.clearCache(true)
            webview.loadUrl("about:blank")

            Toast.makeText(this, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("ClearCache", "Error clearing cache: ${e.message}")
            Toast.makeText(this, "Error clearing cache: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Confirms the paper size. It stores the checked radio's view id under PRINTER_SIZE, sets both
     * width fields, sends a test print to the active printer and then opens the POS page. If no
     * radio is checked (-1), it only shows a toast.
     */
    fun nextButton(view: View) {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        val selectRadioId = radioGroup.checkedRadioButtonId

        if (selectRadioId != -1) {
            val selectRadioButton = findViewById<RadioButton>(selectRadioId)
            selectedPrinterSizeToSave = selectRadioId.toString()
            sharedpreferences.edit().putString(PRINTER_SIZE, selectedPrinterSizeToSave).apply()
            selectedPrinterSize = selectRadioButton.text.toString()

            // The contains("2") test already covers the exact "2 inch" label. "3 inch" maps to 38.
            val size = if (selectedPrinterSize == "2 inch" || selectedPrinterSize?.contains("2") == true) PAPER_SIZE_2_INCH else PAPER_SIZE_3_INCH
            glbPrinterWidth = size
            autoDetectedPaperSize = size

            // Errors from the test print are logged inside testPrinterConnection, so the web view
            // still opens.
            testPrinterConnection()

            merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)
            // A missing code is passed as null. String concatenation in ShowWebView turns it into
            // the text "null" in the URL.
            ShowWebView(merchantCode)
        } else {
            Toast.makeText(this, "Please select a paper size", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Bluetooth is tried first whenever Printer is initialized. Otherwise the USB branch runs only
     * if a printer name was saved and dlUsbPrinter exists. Failures are logged, not shown to the
     * user.
     */
    private fun testPrinterConnection() {
        try {
            when {
                ::Printer.isInitialized -> {
                    Printer.Initialize_Printer()
                    // Alignment 0 is used here, while the receipt and KOT routines start with 1.
                    Printer.POS_Set_Text_alingment(0)
                    Printer.print(" " + "Printer Test1" + "\n")
                    Printer.AutoCut()
                    Printer.print("\n\n")
                }
                savedPrinterName != null -> {
                    if (dlUsbPrinter != null) {
                        dlUsbPrinter?.Print(applicationContext, byteArrayOf())
                        dlUsbPrinter?.Print(applicationContext, byteArrayOf())
                        dlUsbPrinter?.Print(applicationContext, (" " + "Printer test" + "\n").toByteArray())
                        val cutCommand = byteArrayOf()
                        dlUsbPrinter?.Print(applicationContext, cutCommand)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PrinterTest", "Error testing printer: ${e.message}")
        }
    }

    /**
     * Hides the printer screen, configures the WebView and loads webview_base_url with
     * "?merchantCode=" plus the code, unencoded. JavaScript and DOM storage are enabled for the
     * page. File access is off while content access stays on. Zoom is disabled. Setup errors show
     * a long toast instead of crashing.
     */
    fun ShowWebView(merchCode: String?) {
        try {
            findViewById<View>(R.id.printerLayout).visibility = View.GONE
            webView = findViewById(R.id.webview)
            val settings = webView.settings
            webView.visibility = View.VISIBLE
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.allowUniversalAccessFromFileURLs = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false

            // Exposes the bridge to page scripts as window.PrintInterface. Print requests are
            // carried out only when the loaded page matches the base URL's scheme, host and port,
            // as checked by isPosOrigin.
            webView.addJavascriptInterface(PrintInterface(webView), "PrintInterface")
            webView.webChromeClient = WebChromeClient()
            // The override only calls super, so page navigation stays inside this WebView, as with
            // a plain WebViewClient.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
            }

            val url = getString(R.string.webview_base_url) + "?merchantCode=" + merchCode

            webView.loadUrl(url)
        } catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                "Error loading POS: " + e.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Bridge object for page scripts. Bridge calls arrive on a WebView background thread. print
     * parses the JSON on that thread, so malformed JSON throws there before anything is posted.
     * The origin check and the printing run on the UI thread via webView.post, where webView.url
     * can be read.
     */
    inner class PrintInterface(private val webView: WebView) {
        @JavascriptInterface
        fun print(receiptStr: String) {
            val receiptObj = JSONObject(receiptStr)
            webView.post {
                // The URL is read when the posted block runs, so the check applies to the page
                // loaded at that moment.
                if (isPosOrigin(webView.url)) {
                    printWebPage(receiptObj)
                } else {
                    Log.e("PrintInterface", "Print request ignored for page: ${webView.url}")
                }
            }
        }

        private fun isPosOrigin(pageUrl: String?): Boolean {
            if (pageUrl == null) return false
            val page = Uri.parse(pageUrl)
            val base = Uri.parse(getString(R.string.webview_base_url))
            return page.scheme.equals(base.scheme, ignoreCase = true) &&
                    page.host.equals(base.host, ignoreCase = true) &&
                    page.port == base.port
        }
    }

    /**
     * Measures the WebView with unconstrained specs so it reports its full content size. It then
     * lays the view out at that size and draws it into an ARGB_8888 bitmap of the same dimensions.
     */
    fun getBMforWebview(webView: WebView): Bitmap {
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        val bitmap =
            Bitmap.createBitmap(webView.measuredWidth, webView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val iHeight = bitmap.height
        canvas.drawBitmap(bitmap, 0f, iHeight.toFloat(), paint)
        webView.draw(canvas)
        return bitmap
    }

    /**
     * Runs each print on the UI thread. It reads printType, refuses with a toast when neither
     * transport is ready, then dispatches to the Bluetooth or USB routine for that type, with
     * Bluetooth taking precedence. is2Inch is true only when the width is exactly 28. The print
     * routines rethrow their errors, which surface here as a toast, and a missing printType key
     * does the same.
     */
    private fun printWebPage(receiptObj: JSONObject) {
        try {
            runOnUiThread {
                try {
                    numChars = glbPrinterWidth

                    // Locale.ROOT keeps the uppercase conversion independent of the device
                    // language, so "receipt" always matches "RECEIPT".
                    val printType = receiptObj.getString("printType").uppercase(Locale.ROOT)
                    val isBluetoothPrinter = ::Printer.isInitialized
                    // USB counts as ready only with both a saved name and a live PrintOrder. A
                    // name left over from a Bluetooth connection is not enough on its own.
                    val isUsbPrinter = savedPrinterName != null && dlUsbPrinter != null

                    if (!isBluetoothPrinter && !isUsbPrinter) {
                        Toast.makeText(applicationContext, "Printer NOT connected!", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }

                    when (printType) {
                        "RECEIPT" -> {
                            if (isBluetoothPrinter) printReceiptBluetooth(receiptObj, numChars == PAPER_SIZE_2_INCH)
                            else if (isUsbPrinter) printReceiptUsb(receiptObj, numChars == PAPER_SIZE_2_INCH)
                        }
                        "" -> {
                            if (isBluetoothPrinter) printKOTBluetooth(receiptObj, numChars == PAPER_SIZE_2_INCH)
                            else if (isUsbPrinter) printKOTUsb(receiptObj, numChars == PAPER_SIZE_2_INCH)
                        }
                        else -> Log.e("Print", "Unknown print type: $printType")
                    }
                } catch (e: Exception) {
                    Log.e("PrintWebPage", "Error printing: ${e.message}")
                    Toast.makeText(applicationContext, "Printing error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Log.e("PrintWebPage", "Error printing: ${e.message}")
            Toast.makeText(applicationContext, "Printing error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // ==================== BLUETOOTH PRINTER FUNCTIONS ====================

    private fun printReceiptBluetooth(receiptObj: JSONObject, is2Inch: Boolean) {
        // Fetches the printer again from BpScrybeDevice for every receipt, resets position and
        // printer state, and centres the text. It then prints header, items and footer, followed
        // by a carriage return and a cut. Errors are logged and rethrown so printWebPage can
        // report them.
        try {
            Printer = BpScrybeDevice.getAemPrinter()
            Printer.EscAbsolutePOS(0, 0)
            Printer.Initialize_Printer()
            Printer.POS_Set_Text_alingment(1)

            val separator = getSeparatorLine(is2Inch)
            printHeaderBluetooth(receiptObj, separator)
            printOrderItemsBluetooth(receiptObj, is2Inch)
            printReceiptFooterBluetooth(receiptObj, separator, is2Inch)

            Printer.setCarriageReturn()
            Printer.AutoCut()
        } catch (e: Exception) {
            Log.e("PrintReceiptBT", "Error: ${e.message}")
            throw e
        }
    }

    /**
     * Sends ESC E n, the bold on/off command, as the characters 27, 'E' and 1 or 0. Failures are
     * only logged, so the print continues without bold.
     */
    private fun setBoldBluetooth(enabled: Boolean) {
        try {
            // ESC E = bold command
            val command = (27.toChar()).toString() + "E" + (if (enabled) 1.toChar() else 0.toChar()).toString()
            Printer.print(command)
        } catch (e: Exception) {
            Log.e("SetBoldBT", "Error: ${e.message}")
        }
    }

    /**
     * GS ! 17 turns on double width and double height. GS ! 0 returns to normal size, which also
     * clears any other size bits set earlier.
     */
    private fun setDoubleSizeBluetooth(enabled: Boolean) {
        try {
            // GS ! = size command (0x11 = double height + double width)
            val command = (29.toChar()).toString() + "!" + (if (enabled) 17.toChar() else 0.toChar()).toString()
            Printer.print(command)
        } catch (e: Exception) {
            Log.e("SetDoubleSizeBT", "Error: ${e.message}")
        }
    }

    // ==================== USB PRINTER FUNCTIONS ====================

    private fun setBoldUsb(enabled: Boolean): ByteArray {
        return byteArrayOf()
    }

    private fun setDoubleSizeUsb(enabled: Boolean): ByteArray {
        return byteArrayOf()
    }

    /**
     * Maps an order type to a bracketed label. "EAT IN" shares the self-serve label. Null or any
     * unknown type falls back to "[DINE IN]". The input is uppercased with the default locale, so
     * callers that pass uppercased text get the same result.
     */
    fun getOrderTypeIcon(orderType: String?): String {
        return when (orderType?.uppercase()) {
            "SELF SERVE", "EAT IN" -> "[SELF SERVE]"
            "DINE IN" -> "[DINE IN]"
            "TAKE AWAY" -> "[TAKE AWAY]"
            "DELIVERY" -> "[DELIVERY]"
            else -> "[DINE IN]"
        }
    }

    /**
     * USB counterpart of printReceiptBluetooth with the same three sections. It sends no reset or
     * cut, so the only paper feed comes from the footer's trailing newlines.
     */
    private fun printReceiptUsb(receiptObj: JSONObject, is2Inch: Boolean) {
        try {
            val separator = getSeparatorLine(is2Inch)
            printHeaderUsb(receiptObj, separator)
            printOrderItemsUsb(receiptObj, is2Inch)
            printReceiptFooterUsb(receiptObj, separator)
        } catch (e: Exception) {
            Log.e("PrintReceiptUSB", "Error: ${e.message}")
            throw e
        }
    }

    // ==================== KOT PRINTING ====================

    private fun printKOTBluetooth(receiptObj: JSONObject, is2Inch: Boolean) {
        // Prints a kitchen token in this order: title, optional order-type label, token number in
        // double size, optional date, optional two-column header, then the items without prices.
        // tokenNo is required here, since getString throws if it is absent, whereas the receipt
        // header treats it as optional. No cut is sent at the end.
        try {
            Printer = BpScrybeDevice.getAemPrinter()
            Printer.EscAbsolutePOS(0, 0)
            Printer.Initialize_Printer()
            Printer.POS_Set_Text_alingment(1)
            val separator = getSeparatorLine(is2Inch)

            // KOT Title
            setBoldBluetooth(true)
            Printer.print("KITCHEN TOKEN (KOT)")
            setBoldBluetooth(false)
            Printer.print("\n")

            // Order Type
            if (receiptObj.has("orderType")) {
                setDoubleSizeBluetooth(true)
                setBoldBluetooth(true)
                Printer.print(getOrderTypeIcon(receiptObj.getString("orderType").uppercase()))
                setDoubleSizeBluetooth(false)
                setBoldBluetooth(false)
                Printer.print("\n")
            }

            // Token Number
            setDoubleSizeBluetooth(true)
            setBoldBluetooth(true)
            Printer.print(receiptObj.getString("tokenNo"))
            setDoubleSizeBluetooth(false)
            setBoldBluetooth(false)
            Printer.print("\n")

            // Date
            if (receiptObj.has("date")) {
                setBoldBluetooth(true)
                Printer.print("Date: ")
                setBoldBluetooth(false)
                Printer.print(receiptObj.getString("date") + "\n")
            }

            Printer.print(separator)

            // Header columns
            if (receiptObj.has("header1") && receiptObj.has("header2")) {
                setBoldBluetooth(true)
                // The gap between the two header words depends on the paper size: 5 spaces at 2
                // inch, 8 spaces at 3 inch.
                val headerLine = if (is2Inch) {
                    receiptObj.getString("header1") + "     " + receiptObj.getString("header2") + "\n"
                } else {
                    receiptObj.getString("header1") + "        " + receiptObj.getString("header2") + "\n"
                }
                Printer.print(headerLine)
                setBoldBluetooth(false)
            }

            Printer.print(separator)

            // Order items
            printKOTItemsBluetooth(receiptObj, is2Inch)
            Printer.print("\n")
            Printer.print(separator)
        } catch (e: Exception) {
            Log.e("", "Error: ${e.message}")
            throw e
        }
    }

    /**
     * Mirrors printKOTBluetooth over dlUsbPrinter, with one Print call per fragment. Every call is
     * skipped silently if dlUsbPrinter is null. Here the order-type line is bold only, without
     * double size.
     */
    private fun printKOTUsb(receiptObj: JSONObject, is2Inch: Boolean) {
        try {
            val separator = getSeparatorLine(is2Inch)

            dlUsbPrinter?.Print(applicationContext, byteArrayOf())

            // KOT Title - Bold only
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,"KITCHEN TOKEN (KOT)".toByteArray())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())

            // Order Type
            if (receiptObj.has("orderType")) {
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
                dlUsbPrinter?.Print(applicationContext,getOrderTypeIcon(receiptObj.getString("orderType").uppercase()).toByteArray())
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
                dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())
            }

            // Token Number - Double size + Bold
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(true))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,receiptObj.getString("tokenNo").toByteArray())
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(false))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())

            // Date
            if (receiptObj.has("date")) {
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
                dlUsbPrinter?.Print(applicationContext,"Date: ".toByteArray())
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
                dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("date") + "\n").toByteArray())
            }

            dlUsbPrinter?.Print(applicationContext,separator.toByteArray())

            // Header columns
            if (receiptObj.has("header1") && receiptObj.has("header2")) {
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
                // The USB header gaps are one space narrower than the Bluetooth ones: 4 and 7
                // spaces.
                val headerLine = if (is2Inch) {
                    receiptObj.getString("header1") + "    " + receiptObj.getString("header2") + "\n"
                } else {
                    receiptObj.getString("header1") + "       " + receiptObj.getString("header2") + "\n"
                }
                dlUsbPrinter?.Print(applicationContext,headerLine.toByteArray())
                dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            }

            dlUsbPrinter?.Print(applicationContext,separator.toByteArray())

            // Order items
            printKOTItemsUsb(receiptObj, is2Inch)
            dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())
            dlUsbPrinter?.Print(applicationContext,separator.toByteArray())
            // Two raw line feeds (0x0A) advance the paper after the final separator.
            dlUsbPrinter?.Print(applicationContext,byteArrayOf(0x0A))
            dlUsbPrinter?.Print(applicationContext,byteArrayOf(0x0A))

            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
        } catch (e: Exception) {
            Log.e("", "Error: ${e.message}")
            throw e
        }
    }

    // ==================== HELPER FUNCTIONS ====================

    private fun getSeparatorLine(is2Inch: Boolean): String {
        return if (is2Inch) "" else ""
    }

    /**
     * Prints each header field only when its key exists, in a fixed order: merchant in double size
     * and bold, address, order-type label, token in bold, invoice, date, cashier, then the column
     * header line. The 2-inch test reads glbPrinterWidth directly. It agrees with is2Inch because
     * printWebPage derives that flag from the same field.
     */
    private fun printHeaderBluetooth(receiptObj: JSONObject, separator: String) {
        Printer.POS_Set_Text_alingment(1)

        if (receiptObj.has("merchant")) {
            setDoubleSizeBluetooth(true)
            setBoldBluetooth(true)
            Printer.print(receiptObj.getString("merchant"))
            setDoubleSizeBluetooth(false)
            setBoldBluetooth(false)
            Printer.print("\n")
        }

        if (receiptObj.has("address")) {
            Printer.print(receiptObj.getString("address") + "\n")
        }

        Printer.print(separator)

        if (receiptObj.has("orderType")) {
            setDoubleSizeBluetooth(true)
            setBoldBluetooth(true)
            Printer.print(getOrderTypeIcon(receiptObj.getString("orderType").uppercase()))
            setDoubleSizeBluetooth(false)
            setBoldBluetooth(false)
            Printer.print("\n")
        }

        if (receiptObj.has("tokenNo")) {
            setBoldBluetooth(true)
            Printer.print(receiptObj.getString("tokenNo") + "\n")
            setBoldBluetooth(false)
        }

        if (receiptObj.has("invoiceNo")) {
            // Every "#" in the invoice number becomes "-"; for example, "INV#12" prints as
            // "INV-12".
            Printer.print(receiptObj.getString("invoiceNo").replace("#", "-") + "\n")
        }

        if (receiptObj.has("date")) {
            Printer.print(receiptObj.getString("date") + "\n")
        }

        if (receiptObj.has("cashier")) {
            Printer.print(receiptObj.getString("cashier") + "\n")
        }

        Printer.print("\n")
        Printer.print(separator)

        // The column line needs all three header keys. If any is absent, the line is left out
        // entirely.
        if (receiptObj.has("header1") && receiptObj.has("header2") && receiptObj.has("header3")) {
            setBoldBluetooth(true)
            val headerLine = if (glbPrinterWidth == PAPER_SIZE_2_INCH) {
                receiptObj.getString("header1") + "      " + receiptObj.getString("header2") + "  " + receiptObj.getString("header3") + "\n"
            } else {
                receiptObj.getString("header1") + "        " + receiptObj.getString("header2") + "    " + receiptObj.getString("header3") + "\n"
            }
            Printer.print(headerLine)
            setBoldBluetooth(false)
        }

        Printer.print(separator)
    }

    /**
     * Follows the same field order as printHeaderBluetooth, with three differences. The order type
     * is printed as plain uppercase text rather than through getOrderTypeIcon. The invoice number
     * keeps its "#" characters. The merchant name gets one leading space.
     */
    private fun printHeaderUsb(receiptObj: JSONObject, separator: String) {
        if (receiptObj.has("merchant")) {
            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(true))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,(" " + receiptObj.getString("merchant")).toByteArray())
            dlUsbPrinter?.Print(applicationContext, setDoubleSizeUsb(false))
            dlUsbPrinter?.Print(applicationContext, setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext, "\n".toByteArray())
        }

        if (receiptObj.has("address")) {
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("address") + "\n").toByteArray())
        }

        dlUsbPrinter?.Print(applicationContext,separator.toByteArray())

        if (receiptObj.has("orderType")) {
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(true))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,receiptObj.getString("orderType").uppercase().toByteArray())
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(false))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())
        }

        if (receiptObj.has("tokenNo")) {
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("tokenNo") + "\n").toByteArray())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
        }

        if (receiptObj.has("invoiceNo")) {
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("invoiceNo") + "\n").toByteArray())
        }

        if (receiptObj.has("date")) {
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("date") + "\n").toByteArray())
        }

        if (receiptObj.has("cashier")) {
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("cashier") + "\n").toByteArray())
        }

        dlUsbPrinter?.Print(applicationContext,separator.toByteArray())

        if (receiptObj.has("header1") && receiptObj.has("header2") && receiptObj.has("header3")) {
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            // At 2 inch the gaps are 5 and 2 spaces; at 3 inch they are 8 and 2. The Bluetooth
            // 3-inch line uses 4 spaces before the third header.
            val headerLine = if (glbPrinterWidth == PAPER_SIZE_2_INCH) {
                receiptObj.getString("header1") + "     " + receiptObj.getString("header2") + "  " + receiptObj.getString("header3") + "\n"
            } else {
                receiptObj.getString("header1") + "        " + receiptObj.getString("header2") + "  " + receiptObj.getString("header3") + "\n"
            }
            dlUsbPrinter?.Print(applicationContext, headerLine.toByteArray())
            dlUsbPrinter?.Print(applicationContext, setBoldUsb(false))
        }

        dlUsbPrinter?.Print(applicationContext, separator.toByteArray())
    }

    /**
     * Prints one fixed-column line per item: the name uppercased and padded to 17 or 24, the
     * quantity padded to 4 and the price to 10. This is followed by one extras line. At 3 inch,
     * "Tea" with quantity "2" and price "1.50" becomes 24 + 4 + 10 = 38 characters, matching
     * PAPER_SIZE_3_INCH. padEnd never truncates, so a longer value pushes the columns to its
     * right. The name, quantity and price keys are required, since getString throws if any is
     * absent.
     */
    private fun printOrderItemsBluetooth(receiptObj: JSONObject, is2Inch: Boolean) {
        val orderItems = receiptObj.getJSONArray("orderItems")
        val itemNameWidth = if (is2Inch) 17 else 24
        val qtyWidth = 4
        val priceWidth = 10
        val separator = getSeparatorLine(is2Inch)

        for (i in 0 until orderItems.length()) {
            val orderItem = orderItems.getJSONObject(i)

            val itemName = orderItem.getString("name")
            val itemQty = orderItem.getString("quantity")
            val itemPrice = orderItem.getString("price")

            val itemToAdd = itemName.uppercase().padEnd(itemNameWidth) +
                    itemQty.padEnd(qtyWidth) +
                    itemPrice.padEnd(priceWidth)

            Printer.print(itemToAdd)
            Printer.print("\n")

            val varName = if (orderItem.has("varNames")) orderItem.getString("varNames") else ""
            val addOnsStr = if (orderItem.has("addOnsStr")) orderItem.getString("addOnsStr") else ""
            val noteStr = if (orderItem.has("notes")) orderItem.getString("notes") else ""

            // The extras line prints only when at least one of varNames, addOnsStr or notes is
            // non-empty. The three are then joined with " , " even when some are empty; for
            // example, only varNames "Large" gives "Large ,  , ".
            val extrasStr = varName + addOnsStr + noteStr
            if (extrasStr.isNotEmpty()) {
                val extrasFormatted = "$varName , $addOnsStr , $noteStr"
                // Padding to 32 or 42 only adds trailing spaces. Longer extras are printed in
                // full.
                val targetSpace = if (is2Inch) 32 else 42
                Printer.print(extrasFormatted.padEnd(targetSpace) + "\n")
            } else {
                Printer.print("\n")
            }

            Printer.print(separator)
        }
    }

    /**
     * Same layout and column widths as printOrderItemsBluetooth, with each fragment converted to
     * bytes and sent through dlUsbPrinter.
     */
    private fun printOrderItemsUsb(receiptObj: JSONObject, is2Inch: Boolean) {
        val orderItems = receiptObj.getJSONArray("orderItems")
        val itemNameWidth = if (is2Inch) 17 else 24
        val qtyWidth = 4
        val priceWidth = 10
        val separator = getSeparatorLine(is2Inch)

        for (i in 0 until orderItems.length()) {
            val orderItem = orderItems.getJSONObject(i)

            val itemName = orderItem.getString("name")
            val itemQty = orderItem.getString("quantity")
            val itemPrice = orderItem.getString("price")

            val itemToAdd = itemName.uppercase().padEnd(itemNameWidth) +
                    itemQty.padEnd(qtyWidth) +
                    itemPrice.padEnd(priceWidth)

            dlUsbPrinter?.Print(applicationContext, itemToAdd.toByteArray())
            dlUsbPrinter?.Print(applicationContext, "\n".toByteArray())

            val varName = if (orderItem.has("varNames")) orderItem.getString("varNames") else ""
            val addOnsStr = if (orderItem.has("addOnsStr")) orderItem.getString("addOnsStr") else ""
            val noteStr = if (orderItem.has("notes")) orderItem.getString("notes") else ""

            val extrasStr = varName + addOnsStr + noteStr
            if (extrasStr.isNotEmpty()) {
                val extrasFormatted = "$varName , $addOnsStr , $noteStr"
                val targetSpace = if (is2Inch) 32 else 42
                dlUsbPrinter?.Print(applicationContext, (extrasFormatted.padEnd(targetSpace) + "\n").toByteArray())
            } else {
                dlUsbPrinter?.Print(applicationContext, "\n".toByteArray())
            }

            dlUsbPrinter?.Print(applicationContext, separator.toByteArray())
        }
    }

    /**
     * Prints KOT items with the name padded to 17 or 27 and the quantity to 8, and no price. The
     * item line has no newline of its own. The extras text or the lone "\n" after it ends the
     * line, so extras follow directly after the quantity column. Extras are padded to 32 at both
     * sizes.
     */
    private fun printKOTItemsBluetooth(receiptObj: JSONObject, is2Inch: Boolean) {
        val orderItems = receiptObj.getJSONArray("orderItems")
        val itemNameWidth = if (is2Inch) 17 else 27
        val qtyWidth = 8

        for (i in 0 until orderItems.length()) {
            val orderItem = orderItems.getJSONObject(i)
            val itemName = orderItem.getString("name")
            val itemQty = orderItem.getString("quantity")

            val itemToAdd = itemName.uppercase().padEnd(itemNameWidth) + itemQty.padEnd(qtyWidth)
            Printer.print(itemToAdd)

            val varName = if (orderItem.has("varNames")) orderItem.getString("varNames") else ""
            val addOnsStr = if (orderItem.has("addOnsStr")) orderItem.getString("addOnsStr") else ""
            val noteStr = if (orderItem.has("notes")) orderItem.getString("notes") else ""

            val extrasStr = varName + addOnsStr + noteStr
            if (extrasStr.isNotEmpty()) {
                val extrasFormatted = "$varName , $addOnsStr , $noteStr"
                val targetSpace = 32
                Printer.print(extrasFormatted.padEnd(targetSpace) + "\n")
            } else {
                Printer.print("\n")
            }
        }
    }

    /**
     * USB version of printKOTItemsBluetooth. The name columns are wider, 20 and 34, with the same
     * 8-character quantity and 32-character extras padding.
     */
    private fun printKOTItemsUsb(receiptObj: JSONObject, is2Inch: Boolean) {
        val orderItems = receiptObj.getJSONArray("orderItems")
        val itemNameWidth = if (is2Inch) 20 else 34
        val qtyWidth = 8

        for (i in 0 until orderItems.length()) {
            val orderItem = orderItems.getJSONObject(i)
            val itemName = orderItem.getString("name")
            val itemQty = orderItem.getString("quantity")

            val itemToAdd = itemName.uppercase().padEnd(itemNameWidth) + itemQty.padEnd(qtyWidth)
            dlUsbPrinter?.Print(applicationContext, itemToAdd.toByteArray())

            val varName = if (orderItem.has("varNames")) orderItem.getString("varNames") else ""
            val addOnsStr = if (orderItem.has("addOnsStr")) orderItem.getString("addOnsStr") else ""
            val noteStr = if (orderItem.has("notes")) orderItem.getString("notes") else ""

            val extrasStr = varName + addOnsStr + noteStr
            if (extrasStr.isNotEmpty()) {
                val extrasFormatted = "$varName , $addOnsStr , $noteStr"
                val targetSpace = 32
                dlUsbPrinter?.Print(applicationContext, (extrasFormatted.padEnd(targetSpace) + "\n").toByteArray())
            } else {
                dlUsbPrinter?.Print(applicationContext, "\n".toByteArray())
            }
        }
    }

    /**
     * Left-aligns each block before printing it: optional subtotal, optional total, optional
     * receipt note, then a fixed thank-you line and the receipt_footer string, followed by blank
     * lines for paper feed.
     */
    private fun printReceiptFooterBluetooth(receiptObj: JSONObject, separator: String, is2Inch: Boolean) {
        Printer.print("\n")

        // Subtotal
        if (receiptObj.has("subTotal")) {

            Printer.POS_Set_Text_alingment(0);
            setBoldBluetooth(true)
            Printer.print("Subtotal: ")
            setBoldBluetooth(false)
            Printer.print(receiptObj.getString("subTotal") + "\n")
        }

        if (receiptObj.has("")) {
            Printer.POS_Set_Text_alingment(0);
            setBoldBluetooth(true)
            Printer.print("")
            setBoldBluetooth(false)
            Printer.print(receiptObj.getString("") + "\n")
        }

        // Total - large and bold
        if (receiptObj.has("total")) {
            Printer.POS_Set_Text_alingment(0);
            Printer.print("Total:")
            setDoubleSizeBluetooth(true)
            setBoldBluetooth(true)
            // "Total: " is stripped from the value because the label is printed separately. For
            // example, "Total: 12.50" prints as "Total:" followed by "12.50" in double size.
            Printer.print(receiptObj.getString("total").replace("Total: ", "") + "\n")
            setBoldBluetooth(false)
            setDoubleSizeBluetooth(false)
            // 3-inch receipts get one extra blank line after the total.
            if (!is2Inch) Printer.print("\n")
        }

        // Note
        if (receiptObj.has("receiptNote")) {
            Printer.POS_Set_Text_alingment(0);
            Printer.print(receiptObj.getString("receiptNote") + "\n")
        }

        // Thank you message
        Printer.POS_Set_Text_alingment(0);
        Printer.print("Thank you for your visit!\n")
        Printer.print(getString(R.string.receipt_footer) + "\n")
        Printer.print("\n\n")
    }

    /**
     * USB footer in the same order as the Bluetooth one, without alignment commands. The total is
     * sent as one string, "Total:" plus the stripped value. Four newlines end the receipt.
     */
    private fun printReceiptFooterUsb(receiptObj: JSONObject, separator: String) {
        dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())

        // Subtotal
        if (receiptObj.has("subTotal")) {

            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,"Subtotal: ".toByteArray())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("subTotal") + "\n").toByteArray())

        }

        if (receiptObj.has("")) {
            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            dlUsbPrinter?.Print(applicationContext,("").toByteArray())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("") + "\n").toByteArray())
        }

        // Total - double size and bold
        if (receiptObj.has("total")) {
            dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())
            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(true))
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(true))
            val total = receiptObj.getString("total").replace("Total: ", "")
            dlUsbPrinter?.Print(applicationContext,("Total:" + total + "\n").toByteArray())
            dlUsbPrinter?.Print(applicationContext,setBoldUsb(false))
            dlUsbPrinter?.Print(applicationContext,setDoubleSizeUsb(false))

        }

        dlUsbPrinter?.Print(applicationContext,"\n".toByteArray())

        // Note
        if (receiptObj.has("receiptNote")) {
            dlUsbPrinter?.Print(applicationContext, byteArrayOf())
            dlUsbPrinter?.Print(applicationContext,(receiptObj.getString("receiptNote") + "\n").toByteArray())
        }

        // Thank you message
        dlUsbPrinter?.Print(applicationContext, byteArrayOf())
        dlUsbPrinter?.Print(applicationContext,("Thank you for your visit!\n").toByteArray())
        dlUsbPrinter?.Print(applicationContext,(getString(R.string.receipt_footer) + "\n").toByteArray())
        dlUsbPrinter?.Print(applicationContext,"\n\n\n\n".toByteArray())
    }

    /**
     * Lists paired Bluetooth printers in the context menu. The permission check runs only when the
     * adapter is off; in that case a missing BLUETOOTH_CONNECT grant makes the method return
     * silently. pairPrinter is called with a fixed device name before the paired list is read. A
     * non-empty list opens the menu on the tapped view.
     */
    @SuppressLint("MissingPermission")
    fun onPairedPrinters(view: View) {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mBluetoothAdapter.isEnabled) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        BpScrybeDevice.pairPrinter("BTprinter0314")

        printerList = BpScrybeDevice.getPairedPrinters()

        if (printerList!!.size > 0) {
            openContextMenu(view)
        } else {
            Toast.makeText(this, "No paired printer found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Member extension on View, usable only inside this activity. It hides the soft keyboard using
     * the view's window token.
     */
    fun View.hideKeyboard() {
        val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Crops away border rows and columns whose pixels all equal color. Pixels are first copied
     * into bmpInt, indexed [x][y]. Four scans then find the first row with any other colour from
     * the top and from the bottom, and the first such column from the left and from the right. If
     * every pixel equals color, all margins stay 0 and the full area is returned.
     */
    fun removeMargins(bmp: Bitmap, color: Int): Bitmap {
        var MTop           = 0
        var MBot           = 0
        var MLeft          = 0
        var MRight         = 0
        var found        = false
        var dTimer       = System.currentTimeMillis()

        val bmpIn        = IntArray(bmp.width * bmp.height)
        var bmpInt   =  Array(bmp.width) { IntArray(bmp.height) }

        bmp.getPixels(bmpIn, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        var contX  = 0
        var contY  = 0
        var ii = 0
        // getPixels fills bmpIn row by row, so index ii maps to x = ii % width and y = ii / width.
        // contX and contY follow that walk.
        while (ii < bmpIn.size) {
            bmpInt[contX][contY] = bmpIn[ii]
            contX++
            if (contX >= bmp.width){
                contX = 0
                contY++
                if(contY >= bmp.height){
                    break
                }
            }
            ii += 1
        }

        var hP = 0
        while (hP < bmpInt[0].size ){
            if(found) break
            var wP = 0
            while (wP < bmpInt.size ) {
                if(found) break
                if(bmpInt[wP][hP] != color){
                    Log.e("MTop 2", "Pixel found @" + hP)
                    // MTop is the index of the first row with content; for example, 12 when rows 0
                    // to 11 are all background.
                    MTop = hP
                    found = true
                    break
                }
                wP += 1
            }
            hP += 1
        }
        found = false
        hP = bmpInt[0].size-1
        while (hP >= 0 ){
            if(found) break
            var wP = 0
            while (wP < bmpInt.size ) {
                if(found) break
                if(bmpInt[wP][hP] != color){
                    Log.e("","Pixel found @" + hP)
                    // MBot is the height minus the index of the last row with content. The inner
                    // loop continues after a hit, but found ends both loops at their next check.
                    MBot = bmp.height- hP
                    found = true
                }
                wP += 1
            }
            hP -= 1
        }
        found = false
        var wP = 0
        while (wP < bmpInt.size ){
            if(found) break
            hP = 0
            while (hP < bmpInt[0].size) {
                if(found) break
                if(bmpInt[wP][hP] != color){
                    Log.e("MLeft 2", "Pixel found @" + wP)
                    // MLeft is the index of the first column, scanning from x = 0, that contains a
                    // pixel differing from color.
                    MLeft = wP
                    found = true
                    break
                }
                hP += 1
            }
            wP += 1
        }
        found = false
        wP = bmpInt.size -1
        while (wP >= 0 ){
            if(found) break
            hP = 0
            while (hP < bmpInt[0].size) {
                if(found) break
                if(bmpInt[wP][hP] != color){
                    Log.e("MRight 2", "Pixel found @" + wP)
                    // MRight is the width minus the index of the last column with content.
                    MRight = bmp.width- wP
                    found = true
                    break
                }
                hP += 1
            }
            wP -= 1
        }
        // The crop size subtracts the margins on both sides from the full dimensions.
        // Bitmap.createBitmap then copies that region, starting at (MLeft, MTop).
        val sizeY    = bmp.height -MBot-MTop
        val sizeX    = bmp.width -MRight-MLeft
        val bmp2 = Bitmap.createBitmap(bmp, MLeft, MTop, sizeX, sizeY)
        // The elapsed time and the array size are only logged.
        dTimer = System.currentTimeMillis() - dTimer
        Log.e("Margin   2", """
                Time needed $dTimer${bmp.width}${bmp.height}
                array x:${bmpInt.size}${bmpInt[0].size}""".trimIndent()
        )
        return  bmp2
    }

    override fun onScanMSR(p0: String?, p1: CardReader.CARD_TRACK?) {
        TODO("Not yet implemented")
    }

    override fun onScanDLCard(p0: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanRCCard(p0: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanRFD(p0: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanPacket(p0: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanFwUpdateRespPacket(p0: ByteArray?) {
        TODO("Not yet implemented")
    }

    override fun onDiscoveryComplete(p0: ArrayList<String>?) {
        TODO("Not yet implemented")
    }

    override fun onUsbConnected() {
        TODO("Not yet implemented")
    }
}
