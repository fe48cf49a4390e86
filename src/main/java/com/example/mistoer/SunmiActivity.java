/*
 * Hosts the Flutter UI on a Sunmi device and connects it to native features through several named
 * method channels: label and receipt printing, device serial lookup, APK install, scanning, POS
 * and list printing, and LAN multicast discovery. onCreate first starts a background thread that
 * adds missing columns to the prints table in wktech.db. It then binds the Sunmi printer service
 * and registers every channel handler. The printer callback keeps the live service in
 * sunmiPrinterService, and a single lazily created multicast lock is shared by the acquire and
 * release calls. Printer-driver channels are registered last through PrinterDriverControl with the
 * tag "sunmi".
 */
package com.example.mistoer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class SunmiActivity extends FlutterActivity {
    /**
     * These names must match the Dart side character for character, because a channel only
     * receives calls sent under the same name. The method name "printReceipt" exists on three
     * channels and is routed to different handlers depending on which channel receives it.
     */
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
    /**
     * Stays null until the first acquire request creates it, and is reused after that. Because of
     * this, a release that arrives before any acquire does nothing.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;

    /**
     * Only innerPrinterCallback sets or clears this field. It is null until the service connects
     * and again after a disconnect, so any code that reads it must check for null first.
     */
    private SunmiPrinterService sunmiPrinterService;
    private MethodChannel.Result scanResult; // 用于保存MethodChannel.Result以回复扫码结果

    /**
     * The printer SDK calls back into this object when the printer service connection changes. The
     * field is kept as a single final instance so the same callback is passed to bindService every
     * time.
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
            Log.d("PrinterService", "Sunmi Printer Service connected.");
        }

        @Override
        protected void onDisconnected() {
            sunmiPrinterService = null;
            Log.d("PrinterService", "Sunmi Printer Service disconnected.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The schema migration runs on its own named thread so database I/O stays off the UI
        // thread. It runs at the same time as the channel setup below, so a Dart call can arrive
        // before the new columns exist.
        new Thread(this::updateDatabaseSchema, "wktech-db-migration").start();

        // Binding completes asynchronously. sunmiPrinterService stays null until onConnected
        // fires, even when this call reports success.
        bindPrinterService();

        // The engine is used only after super.onCreate has run, because that call is what makes
        // getFlutterEngine available here. Each MethodChannel handler must answer its Result
        // exactly once, with success, error or notImplemented.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("printLabel")) {
                                    handlePrintLabel(call, result);
                                } else if (call.method.equals("printReceipt")) {
                                    handlePrintReceipt(call, result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SERIAL_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // Both method names are aliases and return the same Android ID.
                    if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {
                        String androidId = getAndroidId();
                        if (androidId != null) {
                            result.success(androidId);
                        } else {
                            // Dart receives the error code "UNAVAILABLE" when no ID could be read,
                            // instead of a null success value.
                            result.error("UNAVAILABLE", "Failed to get Android ID", null);
                        }
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INSTALL_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("installApk")) {
                        // The arguments are read without checks, so either value is null if the
                        // Dart call leaves it out.
                        String filePath = call.argument("filePath");
                        String fileName = call.argument("fileName");
                        installApk(filePath, fileName, result);
                    } else {
                        result.notImplemented();
                    }
                });

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SCAN_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("startScan")) {
                                    // The Result is handed to startScan, which must reply to it
                                    // later. The scanner produces its answer asynchronously, not
                                    // inside this call.
                                    startScan(result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), POS_PRINT_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("printReceipt")) {
                                    // This channel's printReceipt goes to the POS handler. The
                                    // same method name on CHANNEL goes to handlePrintReceipt
                                    // instead.
                                    handlePOSPrintReceipt(call, result);
                                } else if (call.method.equals("checkPrinterStatus")) {
                                    checkPrinterStatus(result);  // 调用检查打印机条件的方法
                                } else if (call.method.equals("getPrinterMode")) {
                                    Log.d("PrinterService", "收到getPrinterMode调用");
                                    getPrinterMode(result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LIST_PRINT_CHANNEL)
                .setMethodCallHandler(
                        new MethodChannel.MethodCallHandler() {
                            @Override
                            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                                if (call.method.equals("printReceipt")) {
                                    // The list-print channel shares the POS receipt handler, so
                                    // both channels print receipts in the same way.
                                    handlePOSPrintReceipt(call, result);
                                } else {
                                    result.notImplemented();
                                }
                            }
                        }
                );

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LAN_DISCOVERY_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method.equals("acquireMulticastLock")) {
                        acquireLanDiscoveryMulticastLock(result);
                    } else if (call.method.equals("releaseMulticastLock")) {
                        // This always replies true, even when no lock was held or when release
                        // threw, because releaseLanDiscoveryMulticastLock only logs its errors.
                        releaseLanDiscoveryMulticastLock();
                        result.success(true);
                    } else {
                        result.notImplemented();
                    }
                });

        // Registration runs after all the channels above are set up, with the same messenger and
        // the driver tag "sunmi".
        PrinterDriverControl.register(this, getFlutterEngine().getDartExecutor().getBinaryMessenger(), "sunmi");
    }

    /**
     * Returns the cached lock, or creates it the first time from the application-context
     * WifiManager. It returns null only when the Wi-Fi service is unavailable, and in that case
     * nothing is cached, so a later call tries again.
     */
    private WifiManager.MulticastLock getOrCreateLanDiscoveryLock() {
        if (lanDiscoveryLock != null) {
            return lanDiscoveryLock;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        lanDiscoveryLock = wifiManager.createMulticastLock("mistoer_lan_discovery");
        // With reference counting turned off, one release cancels any number of acquires. This
        // lets the single release call on the channel always drop the lock.
        lanDiscoveryLock.setReferenceCounted(false);
        return lanDiscoveryLock;
    }

    private void acquireLanDiscoveryMulticastLock(MethodChannel.Result result) {
        try {
            WifiManager.MulticastLock multicastLock = getOrCreateLanDiscoveryLock();
            if (multicastLock == null) {
                result.error("UNAVAILABLE", "WifiManager unavailable", null);
                return;
            }
            // The isHeld check skips acquire and its log line when the lock is already held. The
            // reply is still true in that case.
            if (!multicastLock.isHeld()) {
                multicastLock.acquire();
                Log.d("LanDiscovery", "MulticastLock acquired");
            }
            result.success(true);
        } catch (SecurityException e) {
            Log.e("LanDiscovery", "Failed to acquire MulticastLock", e);
            result.error("SECURITY", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        } catch (Exception e) {
            Log.e("LanDiscovery", "Unexpected error acquiring MulticastLock", e);
            result.error("ERROR", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        }
    }

    private void releaseLanDiscoveryMulticastLock() {
        try {
            // The null check covers a release that comes before any acquire. The isHeld check
            // keeps the call from releasing a lock that is not held.
            if (lanDiscoveryLock != null && lanDiscoveryLock.isHeld()) {
                lanDiscoveryLock.release();
                Log.d("LanDiscovery", "MulticastLock released");
            }
        } catch (Exception e) {
            Log.e("LanDiscovery", "Failed to release MulticastLock", e);
        }
    }

    /**
     * The method adds columns only, never removes or changes them, so it is safe to run on every
     * launch. If the table does not exist yet, it exits early and the next launch tries again.
     * Every failure is logged and swallowed, so the activity never sees an exception from this
     * method.
     */
    private void updateDatabaseSchema() {
        try {
            // 打开数据库
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            Log.d("DatabaseUpdate", "成功打开数据库");

            // 检查 prints 表是否存在
            Cursor tableCursor = null;
            int tableExists = 0;
            try {
                tableCursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='prints' LIMIT 1", null);
                // A single row from sqlite_master means the prints table exists. An empty cursor
                // leaves tableExists at 0.
                tableExists = (tableCursor != null && tableCursor.moveToFirst()) ? 1 : 0;
            } finally {
                if (tableCursor != null) {
                    tableCursor.close();
                }
            }

            if (tableExists == 0) {
                Log.d("DatabaseUpdate", "prints表尚未由Flutter创建，跳过原生字段迁移");
                // The database is closed before the early return so the handle opened above is not
                // left open.
                db.close();
                return;
            }

            // 检查 prints 表中已有的列
            boolean storeNameFontSizeExists = false;
            boolean discountLabelModeExists = false;
            boolean showStoreNameExists = false;
            boolean dualPriceFontSizeExists = false;
            boolean wholesaleFontSizeExists = false;
            try {
                Cursor cursor = db.rawQuery("PRAGMA table_info(prints)", null);
                Log.d("DatabaseUpdate", "成功执行PRAGMA查询");
                
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex("name");
                    if (nameIndex != -1) {  // 确保name列存在
                        Log.d("DatabaseUpdate", "开始检查列名");
                        while (cursor.moveToNext()) {
                            String columnName = cursor.getString(nameIndex);
                            Log.d("DatabaseUpdate", "找到列: " + columnName);
                            if ("store_name_font_size_40x30".equals(columnName)) {
                                storeNameFontSizeExists = true;
                                Log.d("DatabaseUpdate", "已存在 store_name_font_size_40x30 列");
                            }
                            if ("discount_label_mode".equals(columnName)) {
                                discountLabelModeExists = true;
                                Log.d("DatabaseUpdate", "已存在 discount_label_mode 列");
                            }
                            if ("show_store_name".equals(columnName)) {
                                showStoreNameExists = true;
                                Log.d("DatabaseUpdate", "已存在 show_store_name 列");
                            }
                            if ("dual_price_label_font_size".equals(columnName)) {
                                dualPriceFontSizeExists = true;
                                Log.d("DatabaseUpdate", "已存在 dual_price_label_font_size 列");
                            }
                            if ("discount_wholesale_price_font_size".equals(columnName)) {
                                wholesaleFontSizeExists = true;
                                Log.d("DatabaseUpdate", "已存在 discount_wholesale_price_font_size 列");
                            }
                        }
                    } else {
                        Log.e("DatabaseUpdate", "PRAGMA查询结果中没有name列");
                    }
                    cursor.close();
                } else {
                    Log.e("DatabaseUpdate", "PRAGMA查询返回空游标");
                }
            } catch (Exception e) {
                Log.e("DatabaseUpdate", "PRAGMA查询失败: " + e.getMessage(), e);
            }

            // Each ALTER has its own try block, so one failure does not stop the remaining columns
            // from being added.
            if (!storeNameFontSizeExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 store_name_font_size_40x30 列");
                    // The DEFAULT value also fills rows that already exist. For example, a prints
                    // row saved before this column existed reads 24 here afterwards.
                    db.execSQL("ALTER TABLE prints ADD COLUMN store_name_font_size_40x30 INTEGER DEFAULT 24");
                    Log.d("DatabaseUpdate", "成功添加 store_name_font_size_40x30 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 store_name_font_size_40x30 列失败: " + e.getMessage(), e);
                    // 继续执行，不中断
                }
            }

            if (!discountLabelModeExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_label_mode 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_label_mode INTEGER DEFAULT 0");
                    Log.d("DatabaseUpdate", "成功添加 discount_label_mode 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_label_mode 列失败: " + e.getMessage(), e);
                    // 继续执行，不中断
                }
            }

            if (!showStoreNameExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 show_store_name 列");
                    // A default of 1 turns the feature on for existing rows, while
                    // discount_label_mode above defaults them to 0.
                    db.execSQL("ALTER TABLE prints ADD COLUMN show_store_name INTEGER DEFAULT 1");
                    Log.d("DatabaseUpdate", "成功添加 show_store_name 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 show_store_name 列失败: " + e.getMessage(), e);
                    // 继续执行，不中断
                }
            }

            if (!dualPriceFontSizeExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 dual_price_label_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN dual_price_label_font_size INTEGER DEFAULT 30");
                    Log.d("DatabaseUpdate", "成功添加 dual_price_label_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 dual_price_label_font_size 列失败: " + e.getMessage(), e);
                    // 继续执行，不中断
                }
            }

            if (!wholesaleFontSizeExists) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_wholesale_price_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_wholesale_price_font_size INTEGER DEFAULT 40");
                    Log.d("DatabaseUpdate", "成功添加 discount_wholesale_price_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_wholesale_price_font_size 列失败: " + e.getMessage(), e);
                    // 继续执行，不中断
                }
            }

            // Later columns go through ensurePrintsColumn, which re-reads the table info for each
            // column instead of using the flags above.
            ensurePrintsColumn(db, "standard_wholesale_price_font_size", "INTEGER DEFAULT 80");
            ensurePrintsColumn(db, "standard_retail_price_label_font_size", "INTEGER DEFAULT 30");
            ensurePrintsColumn(db, "standard_wholesale_price_label_font_size", "INTEGER DEFAULT 30");

            // The database is closed only after every ALTER has run.
            db.close();
            Log.d("DatabaseUpdate", "数据库操作完成并关闭");

        } catch (Exception e) {
            Log.e("DatabaseUpdate", "检查或更新数据库结构时出错: " + e.getMessage(), e);
        }
    }

    /**
     * Adds one column to prints if no column with that name exists yet. The name and definition
     * are joined directly into the SQL text, so callers pass fixed literals such as "INTEGER
     * DEFAULT 30". All errors are logged, and the cursor is always closed in finally.
     */
    private void ensurePrintsColumn(SQLiteDatabase db, String columnName, String columnDefinition) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(prints)", null);
            int nameIndex = cursor.getColumnIndex("name");
            boolean exists = false;
            // The loop stops at the first matching name. If no row matches, exists stays false and
            // the ALTER runs.
            while (cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(nameIndex))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                db.execSQL("ALTER TABLE prints ADD COLUMN " + columnName + " " + columnDefinition);
                Log.d("DatabaseUpdate", "成功添加 " + columnName + " 列");
            }
        } catch (Exception e) {
            Log.e("DatabaseUpdate", "添加 " + columnName + " 列失败: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * bindService returning true only means the bind request was accepted. The actual connection
     * is reported later through innerPrinterCallback, and a failed bind is only logged, leaving
     * sunmiPrinterService null.
     */
    private void bindPrinterService() {
        try {
            boolean bindResult = InnerPrinterManager.getInstance().bindService(this, innerPrinterCallback);
            if (bindResult) {
                Log.d("PrinterService", "Successfully bound to Sunmi Printer Service.");
            } else {
                Log.e("PrinterService", "Failed to bind to Sunmi Printer Service.");
            }
        } catch (InnerPrinterException e) {
            Log.e("PrinterService", "Failed to bind printer service: " + e.getMessage(), e);
        }
    }

    /*
     * Prints one product label on a Sunmi device in answer to a Flutter method-channel call. It first
     * collects the product fields from the call. It then builds its settings in layers: built-in
     * defaults, then row 1 of the local prints table (or a reduced fallback query), then the
     * labe1/labe2 pair chosen by the label mode, then a quantity-price override. The resolved print
     * mode and the small-label size pick one layout. Each layout sends text, bitmaps and barcodes to
     * the printer service, inside a printer buffer for thermal output or between labelLocate and
     * labelOutput for label output. Every path ends by answering the channel with success or
     * PRINT_ERROR.
     */
    /*
     * Activity that holds the Sunmi printer service for label printing. Apart from that service, the
     * handler keeps everything in locals, so each call starts again from its defaults and rereads the
     * database.
     */
    /**
     * Reads the call arguments, loads the settings, picks one layout from actualPrintMode,
     * smallLabel and discountLabelMode, prints it and answers the result. There are two success
     * exits: the early return after a full 58x40 label bitmap, and the common tail at the end. Any
     * exception thrown anywhere, including from the database or the printer service, goes to the
     * outer catch and is reported as PRINT_ERROR.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            // Logs the raw argument map with a millisecond timestamp, so separate print calls can
            // be told apart in the log.
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments
                    + " at " + System.currentTimeMillis());

            // Text style is reset before any output and again at the end (and on the early bitmap
            // return), so each job starts from the same printer text state whatever the last job
            // left set.
            resetSunmiTextStyle();

            // call.argument returns null for a missing key. articuloID, codigoBarra and nombreES
            // are later used with length() or substring() in most layouts, so a call without them
            // reaches the catch and reports PRINT_ERROR.
            String productNumberLabel = call.argument("productNumberLabel");
            String productNameLabel = call.argument("productNameLabel");
            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");
            String articuloID = call.argument("articuloID");
            String nombreES = call.argument("nombreES");
            String codigoBarra = call.argument("codigoBarra");
            String precioDetalle = call.argument("precioDetalle");
            String precioMayor = call.argument("precioMayor");
            String precioEspecial = call.argument("precioEspecial");
            String unidadNombre = call.argument("unidadNombre");
            // Nullable. A null level means the item isn't quantity-priced. This clears the default
            // dual-price captions below and skips the labe1/labe2 override further down.
            Integer quantityPriceLevel = call.argument("quantityPriceLevel");

            if (retailPriceLabel != null && !retailPriceLabel.trim().isEmpty()) {
                retailPriceLabel = retailPriceLabel.trim();
            }

            if (memberPriceLabel != null && !memberPriceLabel.trim().isEmpty()) {
                memberPriceLabel = memberPriceLabel.trim();
            }

            // Trims the retail caption for the dual-price layouts and turns null or blank into "".
            // The default caption "Menudeo" is also cleared when there is no quantity level.
            // Example: " Menudeo " with a null level becomes ""; with level 3 it stays "Menudeo".
            if (dualRetailPriceLabel != null && !dualRetailPriceLabel.trim().isEmpty()) {
                dualRetailPriceLabel = dualRetailPriceLabel.trim();
                if (quantityPriceLevel == null && dualRetailPriceLabel.equals("Menudeo")) {
                    dualRetailPriceLabel = "";
                }
            } else {
                dualRetailPriceLabel = "";
            }

            // Same rule for the member caption, where the cleared default is "Mayoreo". Example:
            // null or "  " becomes "", and "Mayoreo" with a null level becomes "".
            if (dualMemberPriceLabel != null && !dualMemberPriceLabel.trim().isEmpty()) {
                dualMemberPriceLabel = dualMemberPriceLabel.trim();
                if (quantityPriceLevel == null && dualMemberPriceLabel.equals("Mayoreo")) {
                    dualMemberPriceLabel = "";
                }
            } else {
                dualMemberPriceLabel = "";
            }

            // Opens the app's private database, creating the file if it is absent. If the prints
            // table is missing, both the full and the fallback query throw, and the job ends in
            // the outer catch.
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            String storeName = "";
            // The defaults labe1=2 and labe2=1 select the retail price alone under the
            // price-selection rule used by every layout.
            int labe1 = 2;
            int labe2 = 1;
            int printMode = 0;
            String beizhu = "";
            // Default 3 sends mode-2 jobs to the 58x40 label branch and leaves the quantity-price
            // override allowed. These defaults stay in force when prints has no row with id 1.
            int smallLabel = 3;
            int font = 40;

            int dualPriceLabelFontSize = 30;
            int priceFontSize40x30 = 80;
            int lineSpacing40x30 = 0;
            int discountLabelMode = 0;

            // Three labe pairs exist, for the standard, double-row (red) and discount labels. Only
            // one of them is copied into labe1/labe2, by discountLabelMode, once the row is read.
            int redLabe1 = 2, redLabe2 = 1;
            int discountLabe1 = 2, discountLabe2 = 1;
            int standardPriceFontSize = 100;
            int standardWholesalePriceFontSize = 80;
            int standardPriceLabelFontSize = 30;
            int standardWholesaleLabelFontSize = 30;
            int standardStoreNameFontSize = 30;
            int discountPriceFontSize = 70;
            int discountWholesaleFontSize = 40;
            int discountStoreNameFontSize = 30;
            int discountProductNameFontSize = 24;
            int redLabelRetailPriceFontSize = 100;
            int redLabelStoreNameFontSize = 45;
            int redLabelProductNameFontSize = 24;
            int redLabelStoreNameFontType = 0;
            String redLabelStoreNameFontFamily = "default";
            boolean showStoreName = true;
            boolean showArticulo = true;

            // Default currency settings. They are used whenever the row is absent, the fallback
            // query runs, or the stored symbol is null.
            String currencySymbol = "€";
            int currencyPosition = 1;

            try {
                // Full settings query against row 1. Values are read by column name, so the order
                // of the select list doesn't matter for the reads below.
                String sql = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, dual_price_label_font_size, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, discount_label_mode, standard_label_labe1, standard_label_labe2, double_row_label_labe1, double_row_label_labe2, show_store_name, show_articulo_id, standard_price_font_size, standard_wholesale_price_font_size, standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, standard_store_name_font_size, discount_price_font_size, discount_wholesale_price_font_size, discount_store_name_font_size, discount_product_name_font_size, double_row_price_font_size, double_row_store_name_font_size, double_row_product_name_font_size, double_row_store_name_font_type, double_row_store_name_font_family, currency_symbol, currency_symbol_position FROM prints WHERE id = 1";
                Cursor cursor = db.rawQuery(sql, null);
                // With no row, moveToFirst is false, and every variable keeps the default assigned
                // above.
                if (cursor != null && cursor.moveToFirst()) {
                    storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    // The plain labe1/labe2 columns fill the discount pair. The standard pair
                    // comes from the standard_label columns further down.
                    discountLabe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
                    discountLabe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
                    printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    smallLabel = cursor.getInt(cursor.getColumnIndex("small_labe"));

                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    dualPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));
                    // values not used; a missing column still makes the read fail
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));

                    discountLabelMode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));

                    labe1 = cursor.getInt(cursor.getColumnIndex("standard_label_labe1"));
                    labe2 = cursor.getInt(cursor.getColumnIndex("standard_label_labe2"));

                    redLabe1 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe1"));
                    redLabe2 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe2"));

                    standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
                    standardWholesalePriceFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
                    standardPriceLabelFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
                    standardWholesaleLabelFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));

                    discountPriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
                    discountWholesaleFontSize = cursor
                            .getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
                    discountStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
                    int rawDiscountProductNameFontSize = cursor
                            .getInt(cursor.getColumnIndex("discount_product_name_font_size"));
                    // Clamps the discount product-name size to 16..36. Example: a stored 40
                    // becomes 36, 10 becomes 16, and 24 stays 24.
                    discountProductNameFontSize = Math.max(16, Math.min(rawDiscountProductNameFontSize, 36));

                    redLabelRetailPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
                    redLabelStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
                    int rawRedLabelProductNameFontSize = cursor
                            .getInt(cursor.getColumnIndex("double_row_product_name_font_size"));
                    // Same 16..36 clamp for the red-label product name. A stored 0 prints at 16.
                    redLabelProductNameFontSize = Math.max(16, Math.min(rawRedLabelProductNameFontSize, 36));
                    redLabelStoreNameFontType = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_type"));
                    redLabelStoreNameFontFamily = cursor
                            .getString(cursor.getColumnIndex("double_row_store_name_font_family"));
                    // A null family is treated as "default", which the red-label branches read as
                    // "no custom font".
                    if (redLabelStoreNameFontFamily == null) {
                        redLabelStoreNameFontFamily = "default";
                    }
                    // Only a stored 1 shows the store name or the article id. 0, 2 or any other
                    // value hides them.
                    showStoreName = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
                    showArticulo = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;
                    String currencySymbolStr = cursor.getString(cursor.getColumnIndex("currency_symbol"));
                    // A null symbol falls back to "€". An empty string is kept as it is.
                    currencySymbol = currencySymbolStr != null ? currencySymbolStr : "€";
                    currencyPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position"));
                    Log.d("PrintService",
                            "读取独立标签设置 - 标准标签: labe1=" + labe1 + ", labe2=" + labe2);
                    Log.d("PrintService",
                            "读取独立标签设置 - 红色标签: labe1=" + redLabe1 + ", labe2=" + redLabe2);
                    Log.d("PrintService",
                            "读取各模式字号 - 标准: 零售价=" + standardPriceFontSize + ", 批发价="
                                    + standardWholesalePriceFontSize + ", 零售价名称=" + standardPriceLabelFontSize
                                    + ", 批发价名称=" + standardWholesaleLabelFontSize + ", 店铺="
                                    + standardStoreNameFontSize);
                    Log.d("PrintService",
                            "读取各模式字体大小 - 折扣: 零售价=" + discountPriceFontSize + ", 批发价="
                                    + discountWholesaleFontSize + ", 店铺=" + discountStoreNameFontSize
                                    + ", 商品名称=" + discountProductNameFontSize);
                    Log.d("PrintService",
                            "读取各模式字体大小 - 双排: 价格=" + redLabelRetailPriceFontSize + ", 店铺="
                                    + redLabelStoreNameFontSize + ", 商品名称=" + redLabelProductNameFontSize);
                    Log.d("PrintService", "读取双价价格名称字体大小: " + dualPriceLabelFontSize);
                    Log.d("PrintService", "读取店名显示设置: " + showStoreName);
                    Log.d("PrintService", "读取货号显示设置: " + showArticulo);
                }
                cursor.close();
                // Chooses the labe pair for the job. Mode 0 keeps the standard pair, mode 2 uses
                // the double-row pair, and 1 or any other value uses the discount pair. Example:
                // mode 2 with double_row labels 1 and 1 gives labe1=1, labe2=1, which is the
                // dual-price layout.
                if (discountLabelMode == 0) {
                    Log.d("PrintService", "使用标准标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                } else if (discountLabelMode == 2) {
                    labe1 = redLabe1;
                    labe2 = redLabe2;
                    Log.d("PrintService", "使用红色标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                } else {
                    labe1 = discountLabe1;
                    labe2 = discountLabe2;
                    Log.d("PrintService", "使用折扣标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                }
            } catch (Exception e) {
                // Any exception from the full query or from its reads lands here. Values assigned
                // before the failure keep what was read. Everything else, including
                // discountLabelMode, showStoreName and the per-mode font sizes, stays at its
                // default.
                Log.e("PrintService", "查询包含discount_label_mode的SQL失败，尝试使用基本查询: " + e.getMessage());

                // Reduced query for the older column set. labe1 and labe2 are read and discarded
                // below, so labe1/labe2 keep the standard defaults 2 and 1 unless the full read
                // had already replaced them.
                String basicSql = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40 FROM prints WHERE id = 1";
                Cursor cursor = db.rawQuery(basicSql, null);

                if (cursor != null && cursor.moveToFirst()) {
                    storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    // Values read only, as in the full query above. The job still uses the default
                    // labe pair.
                    cursor.getInt(cursor.getColumnIndex("labe1"));
                    cursor.getInt(cursor.getColumnIndex("labe2"));
                    printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    smallLabel = cursor.getInt(cursor.getColumnIndex("small_labe"));

                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                }
                cursor.close();
                Log.d("PrintService", "基本查询模式，使用默认标准标签设置: labe1=" + labe1 + ", labe2=" + labe2 +
                        ", showArticuloID=" + showArticulo);
            }

            // Quantity-priced items override the labe pair, except in discount mode and only for
            // smallLabel 3. Level 1 forces retail only (2,1), and levels 2 to 6 force the dual
            // layout (1,1). Example: level 4 with stored standard labels 2 and 1 prints both
            // prices. Level 7 or null leaves the stored pair.
            if (quantityPriceLevel != null && quantityPriceLevel >= 1 && quantityPriceLevel <= 6 && smallLabel == 3
                    && discountLabelMode != 1) {
                if (quantityPriceLevel == 1) {
                    labe1 = 2;
                    labe2 = 1;
                } else if (quantityPriceLevel >= 2 && quantityPriceLevel <= 6) {
                    labe1 = 1;
                    labe2 = 1;
                }
            }

            // Tracks whether a printer buffer was entered, so that exitPrinterBuffer is called
            // only on jobs that entered one.
            boolean hasPrinterBuffer = false;
            // The stored printMode is passed, with the open database, through
            // resolveSunmiPrintMode, and only the resolved value picks the branches below. A
            // resolved value other than 0 or 2 matches no layout and prints nothing, yet the job
            // still reports success.
            int actualPrintMode = resolveSunmiPrintMode(db, printMode);
            if (actualPrintMode == 0) {
                // Thermal jobs start a transaction buffer. The log notes that true also clears old
                // buffered content. Label jobs (mode 2) skip the buffer and print directly.
                sunmiPrinterService.enterPrinterBuffer(true);
                hasPrinterBuffer = true;
                Log.d("PrintService", "Sunmi热敏打印已进入事务缓冲并清除旧内容");
            } else {
                Log.d("PrintService", "Sunmi标签打印使用官方直打流程，不进入事务缓冲");
            }

            // 58x40 label-mode layout for smallLabel 1 only: the store name, then one price at the
            // configured font size. The smallLabel checks below all require mode 2, so a thermal
            // job uses the last branch whatever smallLabel is.
            if (smallLabel == 1 && actualPrintMode == 2) {
                sunmiPrinterService.labelLocate();
                sunmiPrinterService.printText("\n", null);
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(30, null);
                sunmiPrinterService.setPrinterStyle(1002, 1);
                printStoreNameIfVisible(storeName, showStoreName);
                sunmiPrinterService.setPrinterStyle(1002, 2);
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(font, null);
                // Price-selection rule shared by all layouts: labe1 2 with labe2 not 2 prints
                // precioDetalle, and labe2 2 with labe1 not 2 prints precioMayor. Here, when both
                // are 1 or both are 2, neither branch matches and no price line is printed.
                if (labe1 == 2 && labe2 != 2) {
                    sunmiPrinterService.printText(precioDetalle + "\n", null);
                } else if (labe2 == 2 && labe1 != 2) {
                    sunmiPrinterService.printText(precioMayor + "\n", null);
                }
                // Ends the label started by labelLocate, so the paper advances to the next label.
                sunmiPrinterService.labelOutput();

            } else if (smallLabel == 2 && actualPrintMode == 2) {
                // label_40x30_mode is read in its own query, only for this size. With no row it
                // stays 0, which selects the standard 40x30 layout.
                Cursor cursor = db.rawQuery("SELECT label_40x30_mode FROM prints WHERE id = 1", null);
                int label40x30Mode = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    label40x30Mode = cursor.getInt(cursor.getColumnIndex("label_40x30_mode"));
                }
                cursor.close();

                // Every mode-2 branch starts a label with labelLocate and closes it with
                // labelOutput.
                sunmiPrinterService.labelLocate();

                if (label40x30Mode == 1) {
                    Log.d("PrintService", "40*30mm使用简化模式打印: REF:" + articuloID);
                    // A reference of up to 12 characters prints on one "REF:" line. A longer one
                    // is split over two lines.
                    int refLength = articuloID.length();
                    if (refLength <= 12) {
                        sunmiPrinterService.setAlignment(1, null);

                        String refText = "REF:" + articuloID;
                        int refRealLength = refText.length();

                        int refFontSize;
                        // Font size shrinks as the reference grows: up to 5 characters gives 60, 6
                        // gives 55, 7 to 8 give 50, 9 to 10 give 40, and 11 to 12 give 35.
                        // Example: "AB1234" has length 6 and prints at 55.
                        if (refLength <= 5) {
                            refFontSize = 60;
                        } else if (refLength == 6) {
                            refFontSize = 55;
                            Log.d("PrintService", "检测到6位货号，设置特殊字体大小: " + refFontSize);
                        } else if (refLength <= 8) {
                            refFontSize = 50;
                        } else if (refLength <= 10) {
                            refFontSize = 40;
                        } else {
                            refFontSize = 35;
                        }

                        // Looks for W, M, m or w anywhere in the reference. The first match stops
                        // the scan.
                        boolean hasWideChar = false;
                        for (char c : articuloID.toCharArray()) {
                            if (c == 'W' || c == 'M' || c == 'm' || c == 'w') {
                                hasWideChar = true;
                                break;
                            }
                        }

                        // Wide letters take 5 points off only sizes above 40. Example: "WM12345"
                        // has length 7 and goes from 50 to 45. A 10-character reference with a W
                        // stays at 40.
                        if (hasWideChar && refFontSize > 40) {
                            refFontSize = refFontSize - 5;
                            Log.d("PrintService", "货号包含宽字符，字体调整为: " + refFontSize);
                        }

                        // refRealLength includes the four-character "REF:" prefix and is only
                        // logged. The size comes from the bare reference length.
                        Log.d("PrintService",
                                "REF行长度: " + refRealLength + ", 货号长度: " + refLength
                                        + ", 使用字体大小: " + refFontSize);

                        sunmiPrinterService.setFontSize(refFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText(refText + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    } else {
                        // Two-line form: a fixed 60-point "REF:" header, then the reference alone
                        // on its own line.
                        Log.d("PrintService", "货号较长，使用两行模式");
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(60, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText("REF:\n", null);

                        int secondLineFontSize;
                        // Second-line size for references over 12 characters: 13 to 15 give 50, 16
                        // to 18 give 30, 19 to 20 give 26, and over 20 give 24. Example: a
                        // 17-character reference prints at 30.
                        if (refLength > 20) {
                            secondLineFontSize = 24;
                        } else if (refLength > 18) {
                            secondLineFontSize = 26;
                        } else if (refLength > 15) {
                            secondLineFontSize = 30;
                        } else {
                            secondLineFontSize = 50;
                        }

                        Log.d("PrintService",
                                "两行模式货号长度: " + refLength + ", 第二行字体大小: " + secondLineFontSize);

                        sunmiPrinterService.setFontSize(secondLineFontSize, null);
                        sunmiPrinterService.printText(articuloID + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    // Adds lineSpacing40x30 blank lines between the reference and the price. A
                    // value of 0 or less adds none.
                    for (int line = 0; line < lineSpacing40x30; line++) {
                        sunmiPrinterService.printText("\n", null);
                    }

                    sunmiPrinterService.setFontSize(priceFontSize40x30, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    // Unlike the other 40x30 and small-label price steps, this one has a third
                    // branch, so a dual pair (1,1) still prints the retail price here.
                    if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    } else if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                } else {
                    Log.d("PrintService", "40*30mm使用标准模式打印");

                    // Standard 40x30 layout: centred store name, left-aligned product name,
                    // centred price, then a bitmap row and a barcode.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(26, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(20.0f, null);

                    String productNameToPrint = nombreES;
                    // Product name is cut to its first 28 characters for this narrow label.
                    // Longer-label layouts cut at 32.
                    if (productNameToPrint.length() > 28) {
                        productNameToPrint = productNameToPrint.substring(0, 28);
                    }
                    sunmiPrinterService.printText(productNameToPrint + "\n", null);

                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(priceFontSize40x30, null);

                    // Same two-branch price rule. A dual pair prints no price on this layout.
                    if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Decides what the text row shows and what the barcode encodes. If both values
                    // are longer than 10, the article text is hidden and the barcode is kept. If
                    // only the article id is long and the barcode is shorter than 10, the two are
                    // swapped. Example: articuloID "ABCDEFGHIJK" (11) and codigoBarra "12345"
                    // print "12345" as text and encode "ABCDEFGHIJK". A barcode of exactly 10
                    // characters triggers neither case.
                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "40*30标准模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        // Clearing showArticulo too keeps the bitmap from reserving the article
                        // slot for the emptied text.
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "40*30标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra
                                        + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    // Draws the article text, beizhu, special price, unit and currency into one
                    // row image. If no bitmap comes back, the row is skipped and the barcode still
                    // prints.
                    Bitmap horizontalBitmap = createHorizontalLayoutBitmap(articuloIDToPrint, beizhu,
                            showArticulo,
                            precioEspecial, unidadNombre, currencySymbol,
                            currencyPosition);
                    if (horizontalBitmap != null) {
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.printBitmap(horizontalBitmap, null);
                    }
                    // Prints the barcode from barcodeValue, which may be the swapped article id,
                    // with the arguments 1 and 30.
                    printLabelBarcodeAuto(barcodeValue, 1, 30);
                }

                // Closes the 40x30 label for both the simplified and the standard form.
                sunmiPrinterService.labelOutput();
            } else if (actualPrintMode == 2) {
                // 58x40 label layout, reached in mode 2 when smallLabel is neither 1 nor 2.
                sunmiPrinterService.labelLocate();

                // First tries to render the whole label as one image from every resolved setting,
                // including the labe pair, the captions and the per-mode font sizes. A non-null
                // bitmap replaces all the line-by-line steps below.
                Bitmap labelBitmap = createFullLabelBitmap58x40(discountLabelMode, storeName,
                        showStoreName, productNameLabel, nombreES, articuloID, beizhu, codigoBarra,
                        showArticulo, precioDetalle, precioMayor, labe1, labe2,
                        standardStoreNameFontSize, discountStoreNameFontSize, redLabelStoreNameFontSize,
                        discountProductNameFontSize, redLabelProductNameFontSize,
                        standardPriceFontSize, standardWholesalePriceFontSize,
                        standardPriceLabelFontSize, standardWholesaleLabelFontSize,
                        discountPriceFontSize, discountWholesaleFontSize, redLabelRetailPriceFontSize,
                        dualPriceLabelFontSize, dualRetailPriceLabel, dualMemberPriceLabel,
                        redLabelStoreNameFontFamily, redLabelStoreNameFontType);
                if (labelBitmap != null) {
                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.printBitmap(labelBitmap, null);
                    // Per the following log, this style call together with one line wrap flushes
                    // the bitmap with 0px line spacing before labelOutput.
                    sunmiPrinterService.setPrinterStyle(2003, 0);
                    sunmiPrinterService.lineWrap(1, null);
                    Log.d("PrintService", "Sunmi整张标签位图已用0px行距换行刷新，准备执行labelOutput");
                    sunmiPrinterService.labelOutput();
                    // This exit repeats the end-of-job steps and then returns, so the common tail
                    // below never runs for the bitmap path. hasPrinterBuffer is always false here
                    // because mode 2 never enters a buffer.
                    resetSunmiTextStyle();

                    if (hasPrinterBuffer) {
                        sunmiPrinterService.exitPrinterBuffer(true);
                    }
                    db.close();
                    result.success("Label printed successfully.");
                    return;

                } else {
                    if (discountLabelMode == 1) {
                        Log.d("PrintService", "58*40mm使用折扣标签模式打印，强制双价显示");

                        // The store-name style on/off calls bracket the store name only. Later
                        // lines start with that style off.
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountProductNameFontSize, null);

                        // Product name is cut to 32 characters and printed after the
                        // productNameLabel caption, on one line with no separator.
                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);

                        // The discount prices are drawn as one bitmap, the wholesale price struck
                        // through and the retail price at its own size. If that returns null, a
                        // text version follows.
                        Bitmap strikePriceBitmap = createStrikethroughPriceBitmap(
                                precioMayor, precioDetalle, discountPriceFontSize, discountWholesaleFontSize);

                        if (strikePriceBitmap != null) {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.printBitmap(strikePriceBitmap, null);
                        } else {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.setFontSize(discountWholesaleFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            // Text fallback: the wholesale price is wrapped in ✗ marks at the
                            // wholesale size, then the retail price is printed right-aligned at
                            // the discount size.
                            String wholesaleWithStrike = "✗" + precioMayor + "✗";
                            sunmiPrinterService.printText(wholesaleWithStrike + "\n", null);

                            sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                            sunmiPrinterService.setAlignment(2, null);
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        }

                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        // Same article and barcode swap rule as the 40x30 layout, with the same
                        // thresholds of over 10 and under 10.
                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        // Label modes finish with the reference bottom layout. Thermal modes use
                        // printUnifiedBottomLayout58x40 instead.
                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);
                    } else if (discountLabelMode == 2) {
                        Log.d("PrintService", "58*40mm使用红色标签模式打印");

                        // Only the red label in label mode prints a one-unit spacer bitmap before
                        // the store name. The thermal red branch has no spacer.
                        sunmiPrinterService.printBitmap(makeTopSpacer(1), null);

                        sunmiPrinterService.setFontSize(20f, null);

                        sunmiPrinterService.setAlignment(1, null);

                        Log.d("PrintService", "红色标签店铺名称字体设置 - 大小: " + redLabelStoreNameFontSize +
                                ", 类型: " + redLabelStoreNameFontType + ", 字体家族: " + redLabelStoreNameFontFamily);

                        // A family other than "default" is mapped to a font file name. If no file
                        // is found, the store name prints in the default font, in the style
                        // selected by font type 1.
                        if (!"default".equals(redLabelStoreNameFontFamily)) {
                            String fontFileName = getFontFileName(redLabelStoreNameFontFamily);
                            if (fontFileName != null) {
                                Log.d("PrintService", "设置自定义字体: " + fontFileName);
                                sunmiPrinterService.setFontName(fontFileName, null);
                                // The size is set after setFontName, so the store-name size
                                // applies with the custom font.
                                sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                                // 1 = bold, 2 = underline, 3 = bold and underline
                                switch (redLabelStoreNameFontType) {
                                    case 1:
                                        sunmiPrinterService.setPrinterStyle(1002, 1);
                                        break;
                                    case 2:
                                        sunmiPrinterService.setPrinterStyle(1006, 1);
                                        break;
                                    case 3:
                                        sunmiPrinterService.setPrinterStyle(1002, 1);
                                        sunmiPrinterService.setPrinterStyle(1006, 1);
                                        break;
                                }
                                // Prints the store name, or nothing when showStoreName is false.
                                // The styles set above are turned off just after it either way.
                                printStoreNameIfVisible(storeName, showStoreName);
                                // Both the 1002 and the 1006 styles are turned off whatever the
                                // font type was, so a type-3 name can't leave underline on for the
                                // product name.
                                sunmiPrinterService.setPrinterStyle(1002, 2);
                                sunmiPrinterService.setPrinterStyle(1006, 2);
                                // Puts the default font back, so the product name and prices don't
                                // inherit the store-name font.
                                sunmiPrinterService.setFontName("default", null);
                            } else {
                                Log.w("PrintService", "未找到字体文件，使用默认字体: " + redLabelStoreNameFontFamily);
                                sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                printStoreNameIfVisible(storeName, showStoreName);
                                sunmiPrinterService.setPrinterStyle(1002, 2);
                            }
                        } else {
                            // Default family: same type switch as the custom-font branch but with
                            // no font change. A type outside 1 to 3 sets no style.
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            switch (redLabelStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                        }

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(redLabelProductNameFontSize, null);

                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        // In dual-price mode (1,1), the product-name line is skipped. The name
                        // goes to the dual-price helper with the article id instead.
                        if (!(labe1 == 1 && labe2 == 1)) {
                            sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                        }

                        sunmiPrinterService.setAlignment(1, null);

                        sunmiPrinterService.setFontSize(redLabelRetailPriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);

                        // Turns the style off before the dual helper and back on after it, so the
                        // helper draws in its own style and the shared reset after the if-chain
                        // still finds the style on.
                        if (labe1 == 1 && labe2 == 1) {
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            printPhotoStyleDualPrice(articuloID, productNameToPrint, dualRetailPriceLabel, precioDetalle,
                                    dualMemberPriceLabel, precioMayor,
                                    redLabelProductNameFontSize, redLabelRetailPriceFontSize, dualPriceLabelFontSize);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                        } else if (labe1 == 2 && labe2 != 2) {
                            // Red labels print either single price at the red retail size. Only
                            // the standard layout switches size for wholesale.
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        } else if (labe2 == 2 && labe1 != 2) {
                            sunmiPrinterService.printText(precioMayor + "\n", null);
                        }
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "红色标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);

                    } else {

                        // Standard 58x40 label: store name at its configured size, then the
                        // product name at a fixed 24 points.
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(24, null);

                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        if (!(labe1 == 1 && labe2 == 1)) {
                            sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                        }

                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);

                        // The standard dual layout passes separate sizes for each price and for
                        // each caption printed above it, unlike the red dual layout, which shares
                        // one price size.
                        if (labe1 == 1 && labe2 == 1) {
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            printStandardDualPriceWithLabelsAbove(articuloID, productNameToPrint, dualRetailPriceLabel,
                                    precioDetalle, dualMemberPriceLabel, precioMayor,
                                    standardPriceFontSize, standardWholesalePriceFontSize,
                                    standardPriceLabelFontSize, standardWholesaleLabelFontSize);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                        } else if (labe1 == 2 && labe2 != 2) {
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        } else if (labe2 == 2 && labe1 != 2) {
                            // A wholesale-only price uses its own size. A retail-only price keeps
                            // standardPriceFontSize.
                            sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                            sunmiPrinterService.printText(precioMayor + "\n", null);
                        }
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "标准标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "标准标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);

                    }
                }
                // Closes the fallback 58x40 label for all three label modes.
                sunmiPrinterService.labelOutput();
            } else if (actualPrintMode == 0) {
                // Thermal (mode 0) layouts mirror the label ones but write into the printer
                // buffer, end with paper feeds instead of labelOutput, and use the unified bottom
                // layout.
                if (discountLabelMode == 1) {
                    Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印，强制启用双价显示");

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(discountProductNameFontSize, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    // Unlike the red and standard layouts, discount mode always prints the
                    // product-name line, because labe1/labe2 never select the dual layout here.
                    sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);

                    Bitmap strikePriceBitmap = createStrikethroughPriceBitmap(
                            precioMayor, precioDetalle, discountPriceFontSize, discountWholesaleFontSize);

                    if (strikePriceBitmap != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(strikePriceBitmap, null);
                    } else {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountWholesaleFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        String wholesaleWithStrike = "✗" + precioMayor + "✗";
                        sunmiPrinterService.printText(wholesaleWithStrike + "\n", null);

                        sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                        sunmiPrinterService.setAlignment(2, null);
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    // Prints the article, beizhu, special price, unit and barcode block for
                    // thermal paper with the possibly swapped values.
                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // A blank 24-point line, then two line wraps, feed the paper past the printed
                    // block.
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                } else if (discountLabelMode == 2) {
                    Log.d("PrintService", "58*40mm小票纸模式使用红色标签模式打印");

                    // The red thermal layout has no top spacer and otherwise follows the red label
                    // layout's font-family and font-type handling.
                    sunmiPrinterService.setAlignment(1, null);

                    Log.d("PrintService", "红色标签小票纸模式店铺名称字体设置 - 大小: " + redLabelStoreNameFontSize +
                            ", 类型: " + redLabelStoreNameFontType + ", 字体家族: " + redLabelStoreNameFontFamily);

                    if (!"default".equals(redLabelStoreNameFontFamily)) {
                        String fontFileName = getFontFileName(redLabelStoreNameFontFamily);
                        if (fontFileName != null) {
                            Log.d("PrintService", "小票纸模式设置自定义字体: " + fontFileName);
                            sunmiPrinterService.setFontName(fontFileName, null);
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            switch (redLabelStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                            sunmiPrinterService.setFontName("default", null);
                        } else {
                            Log.w("PrintService", "小票纸模式未找到字体文件，使用默认字体: " + redLabelStoreNameFontFamily);
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                        }
                    } else {
                        sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                        switch (redLabelStoreNameFontType) {
                            case 1:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                break;
                            case 2:
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                            case 3:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                        }
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        sunmiPrinterService.setPrinterStyle(1006, 2);
                    }

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(redLabelProductNameFontSize, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    if (!(labe1 == 1 && labe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(redLabelRetailPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printPhotoStyleDualPrice(articuloID, productNameToPrint, dualRetailPriceLabel, precioDetalle,
                                dualMemberPriceLabel, precioMayor,
                                redLabelProductNameFontSize, redLabelRetailPriceFontSize, dualPriceLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏红色标签模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // No font size is set before this blank line, so it uses whatever size the
                    // bottom layout left set.
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                } else {
                    // Standard thermal layout, identical in content to the standard label
                    // fallback.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    if (!(labe1 == 1 && labe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printStandardDualPriceWithLabelsAbove(articuloID, productNameToPrint, dualRetailPriceLabel,
                                precioDetalle, dualMemberPriceLabel, precioMayor,
                                standardPriceFontSize, standardWholesalePriceFontSize,
                                standardPriceLabelFontSize, standardWholesaleLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏标准模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // Same 24-point blank line and two-line feed as the discount thermal layout.
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                    Log.d("PrintService", "Sunmi标准热敏上下信息区及统一条码完成，换行并走纸2行");
                }
            }

            // Common end-of-job path for every branch except the full-bitmap return: reset the
            // style, close any buffer, close the database, answer success.
            resetSunmiTextStyle();
            // exitPrinterBuffer runs only for thermal jobs, matching the enterPrinterBuffer call
            // made earlier, with true so the buffered job is sent to print.
            if (hasPrinterBuffer) {
                sunmiPrinterService.exitPrinterBuffer(true);
            }
            db.close();
            // This success message is the same one the bitmap return uses, so the caller can't
            // tell which path printed.
            result.success("Label printed successfully.");
        } catch (Exception e) {
            // The exception and its stack trace are logged, and its message is returned to Flutter
            // under the PRINT_ERROR code.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

    /*
     * Bridges Flutter method calls to a Sunmi POS device: it prints sales receipts on the built-in
     * printer, starts the system barcode scanner, reports printer readiness and paper mode, and keeps
     * a stored print mode in line with the hardware. All printer work goes through the shared
     * sunmiPrinterService field, and every method checks it for null first, so a missing binding
     * becomes an error or a false result instead of a crash. The POS receipt reads its data from the
     * local wktech.db SQLite database (sale_summary, sale_details, prints, possettings), while the
     * plain receipt takes every value from the call arguments. A scan is split in two: startScan
     * stores the pending Flutter result, and onActivityResult later delivers the scanned values to it.
     */
    /**
     * 处理小票打印（传统方式）
     */
    private void handlePrintReceipt(MethodCall call, MethodChannel.Result result) {
        // The outer catch also covers argument extraction: a missing or non-Double amount fails on
        // the cast or the unboxing and is reported as PRINT_ERROR before anything is printed.
        try {
            String saleOrderNumber = call.argument("saleOrderNumber");
            String storeName = call.argument("storeName");
            String dateTime = call.argument("dateTime");
            ArrayList<HashMap<String, Object>> items = call.argument("items");
            double totalAmount = call.argument("totalAmount");
            double paidAmount = call.argument("paidAmount");
            double changeAmount = call.argument("changeAmount");
            String operator = call.argument("operator");

            if (sunmiPrinterService != null) {
                try {
                    // The receipt's commands sit between enterPrinterBuffer and exitPrinterBuffer,
                    // so they are grouped and flushed to the printer together when
                    // exitPrinterBuffer(true) runs.
                    sunmiPrinterService.enterPrinterBuffer(true);

                    // 打印店铺名称（大字体居中）
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText(storeName + "\n", null);

                    // 打印交易信息
                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(18, null);
                    sunmiPrinterService.printText("日期: " + dateTime + "\n", null);
                    sunmiPrinterService.printText("单号: " + saleOrderNumber + "\n", null);
                    sunmiPrinterService.printText("----------------------------------------\n", null);

                    // 打印商品列表表头
                    sunmiPrinterService.printText("商品          数量    单价    金额\n", null);
                    sunmiPrinterService.printText("----------------------------------------\n", null);

                    // 打印商品项目
                    if (items != null) {
                        // Each item map must hold name, quantity, price and amount; the numbers
                        // are read through Number, so both integer and floating values from Dart
                        // are accepted.
                        for (HashMap<String, Object> item : items) {
                            String name = (String) item.get("name");
                            int quantity = ((Number) item.get("quantity")).intValue();
                            double price = ((Number) item.get("price")).doubleValue();
                            double amount = ((Number) item.get("amount")).doubleValue();

                            // 格式化商品信息，限制名称长度
                            if (name.length() > 8) {
                                name = name.substring(0, 8);
                            }

                            // Builds a fixed-width row: the name is left-padded to 8 characters
                            // and each number gets its own width; for example, "Apple", 2, 3.5, 7
                            // gives "Apple      2     3.50     7.00".
                            String itemLine = String.format("%-8s %3d %8.2f %8.2f\n", name, quantity, price, amount);
                            sunmiPrinterService.printText(itemLine, null);
                        }
                    }

                    // 打印统计信息
                    sunmiPrinterService.printText("----------------------------------------\n", null);
                    sunmiPrinterService.setAlignment(2, null); // 右对齐
                    sunmiPrinterService.printText(String.format("合计: %.2f\n", totalAmount), null);
                    sunmiPrinterService.printText(String.format("实收: %.2f\n", paidAmount), null);
                    // The change line appears only when the change is positive, so exact payments
                    // print no zero change.
                    if (changeAmount > 0) {
                        sunmiPrinterService.printText(String.format("找零: %.2f\n", changeAmount), null);
                    }

                    // 打印操作员信息
                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(16, null);
                    sunmiPrinterService.printText("\n操作员: " + operator + "\n", null);

                    // 打印底部信息
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.printText("\n谢谢惠顾，欢迎再次光临！\n\n", null);
                    // Feeds six blank lines after the footer so the whole receipt clears the
                    // printer before it is torn off.
                    sunmiPrinterService.lineWrap(6, null);

                    sunmiPrinterService.exitPrinterBuffer(true);
                    result.success("打印成功");

                } catch (Exception e) {
                    Log.e("PrintError", "打印失败: " + e.getMessage(), e);
                    result.error("PRINT_ERROR", "打印失败: " + e.getMessage(), null);
                }
            } else {
                result.error("PRINTER_NOT_CONNECTED", "打印机未连接", null);
            }
        } catch (Exception e) {
            Log.e("PrintError", "打印失败: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印失败: " + e.getMessage(), null);
        }
    }

    /**
     * 启动Android扫码功能
     */
    private void startScan(MethodChannel.Result result) {
        // Launches the scanner through an intent action, with sound on, vibration off, the
        // settings button shown and the album hidden; request code 1 is what onActivityResult
        // matches on.
        Intent intent = new Intent("com.summi.scan");
        intent.putExtra("PLAY_SOUND", true);
        intent.putExtra("PLAY_VIBRATE", false);
        intent.putExtra("IS_SHOW_SETTING", true);
        intent.putExtra("IS_SHOW_ALBUM", false);
        intent.putExtra("SCAN_MODE", false);

        startActivityForResult(intent, 1);
        scanResult = result;
    }

    /**
     * 处理Android扫码结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with a data intent reads hits; a cancelled scan that returns no data
        // is answered with null below.
        if (requestCode == 1 && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> list =
                    (ArrayList<HashMap<String, Object>>) data.getExtras().getSerializable("data");

            if (list != null && !list.isEmpty() && scanResult != null) {
                // The scanner returns a list of maps, and the string under "VALUE" in the first
                // map answers the stored result once.
                HashMap<String, Object> map = list.get(0);
                String scanData = (String) map.get("VALUE");
                scanResult.success(scanData);
                scanResult = null;
            }
        }
        if (requestCode == 1 && scanResult != null) {
            scanResult.success(null);
            scanResult = null;
        }
    }

    /**
     * 获取Android ID设备标识
     */
    private String getAndroidId() {
        // Returns the platform's ANDROID_ID string from the secure settings store.
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void onDestroy() {
        // After the base teardown it releases the multicast lock and unbinds the printer service;
        // an unbind failure is only logged, so teardown still finishes.
        super.onDestroy();
        releaseLanDiscoveryMulticastLock();

        // 安全地解绑打印机服务
        try {
            InnerPrinterManager.getInstance().unBindService(this, innerPrinterCallback);
            Log.d("PrinterService", "Successfully unbound from Sunmi Printer Service.");
        } catch (InnerPrinterException e) {
            Log.e("PrinterService", "Failed to unbind printer service: " + e.getMessage(), e);
        }
    }

/**
 * Builds a localized receipt from stored sale data: the language and country codes choose the
 * PosReceiptText labels, and the sale order number selects the summary row and its detail lines.
 * The database stays open until the end because the summary cursor is still read while printing.
 */
private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
    try {
        // 获取Dart传递的语言和国家代码
        String languageCode = call.argument("languageCode");
        String countryCode = call.argument("countryCode");
        
        // 创建多语言文本对象
        PosReceiptText text = PosReceiptText.forLocale(languageCode, countryCode);
        
        // 获取传递的信息对象
        String saleOrderNumber = call.argument("saleOrderNumber");
        
        // 获取数据库连接
        SQLiteDatabase db = this.openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
        
        // 1. 从sale_summary表查询销售摘要信息
        String summarySql = "SELECT * FROM sale_summary WHERE sale_order_number = ?";
        Cursor summaryCursor = db.rawQuery(summarySql, new String[]{saleOrderNumber});
        
        // A missing summary row ends the call with NOT_FOUND, after closing this cursor and the
        // database, before any other query runs.
        if (!summaryCursor.moveToFirst()) {
            summaryCursor.close();
            db.close();
            result.error("NOT_FOUND", "Sale record not found", null);
            return;
        }
        
        // 2. 从sale_details表查询商品明细
        String detailsSql = "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC";
        Cursor detailsCursor = db.rawQuery(detailsSql, new String[]{saleOrderNumber});
        
        // 3. 从prints表获取货币符号
        String currencySymbol = "€"; // 默认欧元
        String printsSql = "SELECT currency_symbol FROM prints WHERE id = 1";
        Cursor printsCursor = db.rawQuery(printsSql, null);
        if (printsCursor.moveToFirst()) {
            String dbCurrencySymbol = printsCursor.getString(printsCursor.getColumnIndex("currency_symbol"));
            if (dbCurrencySymbol != null && !dbCurrencySymbol.isEmpty()) {
                currencySymbol = dbCurrencySymbol;
            }
        }
        printsCursor.close();
        
        // 4. 从possettings表获取显示设置
        boolean showStoreName = false;
        String storeName = "";
        boolean showOrderNumber = true; // 默认显示订单号
        String settingsSql = "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1";
        Cursor settingsCursor = db.rawQuery(settingsSql, null);
        if (settingsCursor.moveToFirst()) {
            storeName = settingsCursor.getString(settingsCursor.getColumnIndex("store_name"));
            int showStoreNameInt = settingsCursor.getInt(settingsCursor.getColumnIndex("show_store_name"));
            showStoreName = showStoreNameInt == 1;
            int showOrderNumberInt = settingsCursor.getInt(settingsCursor.getColumnIndex("show_order_number"));
            showOrderNumber = showOrderNumberInt == 1;
        }
        settingsCursor.close();
        
        // 获取交易信息
        double originalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("original_amount"));
        double finalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("final_amount"));
        double totalPayment = summaryCursor.getDouble(summaryCursor.getColumnIndex("total_payment"));
        double changeAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("change_amount"));
        String operator = summaryCursor.getString(summaryCursor.getColumnIndex("operator"));
        double discountPercentage = summaryCursor.getDouble(summaryCursor.getColumnIndex("discount_percentage"));
        String createdAt = summaryCursor.getString(summaryCursor.getColumnIndex("created_at"));
        
        // 使用Sunmi打印支持
        if (sunmiPrinterService != null) {
            try {
                sunmiPrinterService.enterPrinterBuffer(true);
                
                // 打印店铺名称（大号字体居中）- 仅当show_store_name为true时打印
                if (showStoreName && storeName != null && !storeName.isEmpty()) {
                    sunmiPrinterService.setAlignment(1, null); // 居中
                    sunmiPrinterService.setFontSize(40, null);  // 大号字体
                    sunmiPrinterService.setPrinterStyle(1002, 1); // 粗体
                    sunmiPrinterService.printText(storeName + "\n\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2); // 恢复正常
                }
                
                // 打印交易信息
                sunmiPrinterService.setAlignment(0, null); // 左对齐
                sunmiPrinterService.setFontSize(24, null);
                
                // 格式化日期时间 - 使用创建时间
                String formattedDate = "";
                if (createdAt != null) {
                    // Replaces the T separator and keeps the first 19 characters, so a
                    // yyyy-MM-ddTHH:mm:ss value prints as date and time to the second; a shorter
                    // string makes substring throw, and the inner catch reports it as PRINT_ERROR.
                    formattedDate = createdAt.replace("T", " ").substring(0, 19); // 取前19个字符（日期 时间）
                }
                sunmiPrinterService.printText(text.date + formattedDate + "\n", null);
                
                // 根据show_order_number决定是否打印订单号
                if (showOrderNumber) {
                    sunmiPrinterService.printText(text.order + saleOrderNumber + "\n", null);
                }
                
                // 打印操作员
                sunmiPrinterService.printText(text.operator + operator + "\n", null);
                
                // 打印总数量
                int totalQuantity = summaryCursor.getInt(summaryCursor.getColumnIndex("total_quantity"));
                sunmiPrinterService.printText(text.quantity + totalQuantity + "\n", null);
                
                // 打印分隔线
                sunmiPrinterService.printText("--------------------------------\n", null);
                
                // 打印商品列表表头
                sunmiPrinterService.setPrinterStyle(1002, 1); // 加粗
                sunmiPrinterService.setFontSize(24, null);
                sunmiPrinterService.printText(text.product, null);
                sunmiPrinterService.printText(text.columns, null);
                sunmiPrinterService.setPrinterStyle(1002, 2); // 取消加粗
                sunmiPrinterService.printText("--------------------------------\n", null);
                
                // 打印商品明细
                sunmiPrinterService.setFontSize(24, null);
                while (detailsCursor.moveToNext()) {
                    String articleId = detailsCursor.getString(detailsCursor.getColumnIndex("article_id"));
                    String name = detailsCursor.getString(detailsCursor.getColumnIndex("name"));
                    int quantity = detailsCursor.getInt(detailsCursor.getColumnIndex("quantity"));
                    double unitPrice = detailsCursor.getDouble(detailsCursor.getColumnIndex("unit_price"));
                    double itemDiscount = detailsCursor.getDouble(detailsCursor.getColumnIndex("discount")); // 商品折扣百分比
                    
                    // 计算折扣后的金额
                    double itemAmount = quantity * unitPrice * (1 - itemDiscount / 100);
                    
                    // 限制款号长度为13，名称占用行内剩余宽度
                    String limitedArticleId = articleId != null && articleId.length() > 13 ? articleId.substring(0, 13) : articleId;
                    int availableSpace = 32 - (limitedArticleId != null ? limitedArticleId.length() : 0) - 1; // -1为空格
                    String limitedName = name.length() > availableSpace ? 
                        name.substring(0, availableSpace) : name;
                    
                    // 第一行：款号 商品名（加粗）
                    sunmiPrinterService.setPrinterStyle(1002, 1); // 加粗
                    sunmiPrinterService.printText(text.format("%s %s\n", limitedArticleId != null ? limitedArticleId : "", limitedName), null);
                    sunmiPrinterService.setPrinterStyle(1002, 2); // 取消加粗

                    // 第二行：数量 单价 折扣 金额
                    String discountText = itemDiscount > 0 ? text.format("%.0f%%", itemDiscount) : "";
                    String quantityData = text.format("%2d     %6.2f%s  %3s  %6.2f%s\n", 
                        quantity, unitPrice, currencySymbol, discountText, itemAmount, currencySymbol);
                    sunmiPrinterService.printText(quantityData, null);
                    
                    // 添加空行分隔
                    sunmiPrinterService.printText("\n", null);
                }
                sunmiPrinterService.setPrinterStyle(1002, 2); // 取消加粗
                sunmiPrinterService.printText("--------------------------------\n", null);
                
                // 打印汇总信息（左对齐并加粗）
                sunmiPrinterService.setAlignment(0, null);
                sunmiPrinterService.setFontSize(24, null);
                sunmiPrinterService.setPrinterStyle(1002, 1); // 加粗
                
                // 总计 - 使用多语言文本
                sunmiPrinterService.printText(text.format(text.total, originalAmount, currencySymbol), null);
                
                // 折扣（如果有） - 使用多语言文本
                if (discountPercentage > 0) {
                    double discountAmount = originalAmount - finalAmount;
                    sunmiPrinterService.printText(text.format(text.discount, (int)discountPercentage, discountAmount, currencySymbol), null);
                    
                    // Final - 使用多语言文本
                    sunmiPrinterService.printText(text.format(text.finalTotal, finalAmount, currencySymbol), null);
                }
                
                // 付款 - 使用多语言文本
                sunmiPrinterService.printText(text.format(text.paid, totalPayment, currencySymbol), null);
                
                // 找零（如果有） - 使用多语言文本
                if (changeAmount > 0) {
                    sunmiPrinterService.printText(text.format(text.change, changeAmount, currencySymbol), null);
                }
                
                // 第二个虚线分隔
                sunmiPrinterService.setPrinterStyle(1002, 2); // 取消加粗
                sunmiPrinterService.printText("--------------------------------", null);
                
                // 打印感谢信息 - 使用多语言文本
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(28, null);
                sunmiPrinterService.setPrinterStyle(1002, 1);
                sunmiPrinterService.printText(text.thanks, null);
                sunmiPrinterService.printText(text.welcome, null);
                
                sunmiPrinterService.setPrinterStyle(1002, 2);
                // Feeds two blank lines after the thanks text, then exitPrinterBuffer flushes the
                // buffered receipt.
                sunmiPrinterService.lineWrap(2, null);
                
                sunmiPrinterService.exitPrinterBuffer(true);
                result.success("Impresión exitosa");
            } catch (Exception e) {
                Log.e("PrintError", "Error de impresión: " + e.getMessage(), e);
                result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
                summaryCursor.close();
                detailsCursor.close();
                db.close();
                return;
            }
        } else {
            // With no printer bound, the sale data has already been read, and the cursors and
            // database are still closed below.
            result.error("PRINTER_NOT_CONNECTED", "Impresora no conectada", null);
        }
        
        // Cursors and database are closed here both after a successful print and when no printer
        // is bound.
        summaryCursor.close();
        detailsCursor.close();
        db.close();
    } catch (Exception e) {
        Log.e("PrintError", "Error de impresión: " + e.getMessage(), e);
        result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
    }
}

// 辅助方法：在左侧补空格到指定宽度
private String padLeft(String str, int totalLen) {
    StringBuilder sb = new StringBuilder();
    int diff = totalLen - str.length();
    for (int i = 0; i < diff; i++) {
        sb.append(' ');
    }
    sb.append(str);
    return sb.toString();
}

    /**
     * 检查打印机状态
     * @param result MethodChannel结果回调
     */
    private void checkPrinterStatus(MethodChannel.Result result) {
        // Reports true only when getPrinterPaper and updatePrinterState both return 1; no bound
        // service or any exception gives false rather than an error, so the Dart side always gets
        // a boolean.
        try {
            if (sunmiPrinterService == null) {
                result.success(false);
                return;
            }

            int paperMode = sunmiPrinterService.getPrinterPaper();
            int status = sunmiPrinterService.updatePrinterState();

            // 检查打印机状态和纸张模式
            boolean isReady = (paperMode == 1 && status == 1);

            result.success(isReady);
        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }

    /**
     * 查询SUNMI硬件纸张模式，并在数据库模式与硬件不一致时自动修正。
     * 返回与硬件一致的模式；打印服务不可用或硬件模式未知时返回数据库模式。
     */
    private int resolveSunmiPrintMode(SQLiteDatabase db, int dbMode) {
        // Maps the hardware paper mode to the stored print mode: hardware 0 maps to 0, and
        // hardware 1 or 2 maps to 2. When the two differ, prints row id 1 is updated, so hardware
        // 1 with dbMode 0 writes 2 and returns 2. Any other hardware value, no service, or an
        // exception leaves the database as it is and returns dbMode.
        try {
            if (sunmiPrinterService == null) {
                Log.w("PrintService", "SUNMI打印服务不可用，保留数据库打印模式: " + dbMode);
                return dbMode;
            }

            int hardwarePaperMode = sunmiPrinterService.getPrinterMode();
            int mappedMode;

            if (hardwarePaperMode == 0) {
                // SUNMI: 0=普通模式 -> 业务模式: 0
                mappedMode = 0;
            } else if (hardwarePaperMode == 1 || hardwarePaperMode == 2) {
                // SUNMI: 1、2=标签模式 -> 业务模式: 2
                mappedMode = 2;
            } else {
                Log.w("PrintService", "SUNMI返回未知纸张模式 " + hardwarePaperMode + "，保留数据库打印模式: " + dbMode);
                return dbMode;
            }

            if (mappedMode != dbMode) {
                // Corrects the stored mode in place so later reads of prints.print_mode match the
                // hardware without another query to the printer.
                db.execSQL("UPDATE prints SET print_mode = ? WHERE id = 1", new Object[]{mappedMode});
                Log.d("PrintService", "已按SUNMI硬件模式自动修正 print_mode: " + dbMode + " -> " + mappedMode);
            } else {
                Log.d("PrintService", "SUNMI硬件模式与数据库一致: " + mappedMode);
            }

            return mappedMode;
        } catch (Exception e) {
            Log.w("PrintService", "自动识别SUNMI纸张模式失败，保留数据库模式: " + dbMode, e);
            return dbMode;
        }
    }

    /**
     * 重置Sunmi打印文本样式与字体，避免残留的加粗等状态影响后续商品行。
     */
    private void resetSunmiTextStyle() throws Exception {
        // Dereferences sunmiPrinterService directly and declares Exception, so callers must ensure
        // the service is bound and handle printer errors themselves.
        sunmiPrinterService.setPrinterStyle(1002, 2); // 取消加粗
        sunmiPrinterService.setPrinterStyle(1006, 2);
        sunmiPrinterService.setPrinterStyle(2003, 32);
        sunmiPrinterService.setFontName("default", null);
    }

    /**
     * 获取当前打印机的纸张模式
     * @param result MethodChannel结果回调
     */
    private void getPrinterMode(MethodChannel.Result result) {
        try {
            if (sunmiPrinterService == null) {
                result.error("PRINTER_NOT_AVAILABLE", "打印机服务不可用", null);
                return;
            }

            // Uses the same mode grouping as resolveSunmiPrintMode: 0 is the ordinary receipt
            // paper mode, 1 and 2 are both described as label mode, and any other value is
            // reported as unknown.
            int mode = sunmiPrinterService.getPrinterMode();

            // 创建详细的返回信息
            HashMap<String, Object> result_map = new HashMap<>();
            result_map.put("mode", mode);

            // 添加模式描述
            String description;
            switch (mode) {
                case 0:
                    description = "普通模式（小票纸）";
                    break;
                case 1:
                case 2:
                    description = "标签模式";
                    break;
                default:
                    description = "未知模式";
                    break;
            }
            result_map.put("description", description);

            Log.d("PrinterService", "获取打印模式: " + mode + " - " + description);
            result.success(result_map);
        } catch (Exception e) {
            Log.e("PrinterService", "获取打印模式失败: " + e.getMessage(), e);
            result.error("GET_MODE_FAILED", "获取打印模式失败: " + e.getMessage(), null);
        }
    }

    /*
     * Renders receipt text into black-on-white bitmaps and drives the printer service to print a
     * product name followed by a dual-price block. Each print method first cleans the name with
     * sanitizeProductNameForPrint and prints it as a text line. It then asks a bitmap builder for the
     * price layout and, when the builder returns null, prints the same strings as plain text instead.
     * The bitmap builders draw on a fixed 384-pixel-wide canvas split into two columns and call
     * shrinkPaintToFit to step each font down until its text fits its column. All printing goes
     * through the shared sunmiPrinterService field, which every print method calls without a null
     * check.
     */
    /*
     * The printer service field must hold a live service before any print method runs, since each of
     * them calls it directly.
     */
    // 创建articuloID文本图片
    private Bitmap createArticuloIDBitmap(String articuloID, int fontSize) {
        // Width is the measured text plus 10 pixels of padding on each side, and height is 1.2
        // times the font size; e.g. fontSize 30 with text measuring 100 gives a 120 by 36 bitmap.
        // Any failure is logged and returns null, including a fontSize of 0, whose zero height
        // makes createBitmap throw, so callers must check for null.
        try {
            // 创建画笔
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);
            
            // 计算文本大小
            int width = (int) (paint.measureText(articuloID) + 20);
            int height = (int) (fontSize * 1.2f);
            
            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 绘制白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制黑色文本
            paint.setColor(Color.BLACK);
            // The x of 10 matches half the 20 pixels of width padding; with height 36 the baseline
            // sits at 28.8, leaving the bottom fifth for descenders.
            canvas.drawText(articuloID, 10, height * 0.8f, paint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建articuloID图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 根据字体家族名获取实际字体文件并加载
    private Typeface getTypefaceByFontFamily(String fontFamily, int textStyleIndex) {
        // Only the three named families map to a bold asset file; Righteous and every other name
        // fall through to the style fallback below. A null fontFamily makes the string switch
        // throw, and the catch turns that into the same fallback, as it does for an asset that
        // fails to load.
        try {
            // 根据字体家族名确定字体文件
            String fontPath = null;
            switch (fontFamily) {
                case "CinzelDecorative":
                    fontPath = "font/CinzelDecorative-Bold.ttf";
                    break;
                case "Quattrocento":
                    fontPath = "font/Quattrocento-Bold.ttf";
                    break;
                case "AveriaSerif":
                    fontPath = "font/AveriaSerif-Bold.ttf";
                    break;
                case "Righteous":
                    Log.w("PrintService", "Righteous字体文件不存在，使用默认字体");
                    break;
                default:
                    break;
            }
            
            // A loaded font file is returned as it is, so textStyleIndex only takes effect on the
            // fallback path.
            if (fontPath != null) {
                Log.d("PrintService", "尝试加载字体文件: " + fontPath);
                
                // A missing or unreadable asset throws here, skipping the success log, and ends in
                // the catch below.
                Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
                
                Log.d("PrintService", "成功加载字体: " + fontFamily + ", 路径: " + fontPath);
                return typeface;
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "加载字体失败: " + fontFamily + ", 错误: " + e.getMessage(), e);
            Log.w("PrintService", "字体加载失败，使用默认字体: " + fontFamily);
        }
        
        // 最终fallback：按 textStyleIndex 使用默认字体
        switch (textStyleIndex) {
            // Any index outside 1 to 3, including 0 or negative values, gives the plain default
            // typeface.
            case 1: // 粗体
                return Typeface.DEFAULT_BOLD;
            case 2: // 斜体
                return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            case 3: // 粗斜体
                return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
            default:
                return Typeface.DEFAULT;
        }
    }
    
    // 根据字体家族名返回对应的字体文件名
    private String getFontFileName(String fontFamily) {
        // Names the same three families that getTypefaceByFontFamily maps to asset paths, so the
        // two switches must be kept in step. Any other name is logged and yields null, and a null
        // fontFamily throws from the string switch.
        switch (fontFamily) {
            case "CinzelDecorative":
                return "CinzelDecorative-Bold.ttf";
            case "Quattrocento":
                return "Quattrocento-Bold.ttf";
            case "AveriaSerif":
                return "AveriaSerif-Bold.ttf";
            default:
                Log.w("PrintService", "未知字体家族: " + fontFamily);
                return null;
        }
    }

    // 创建店铺名称文本图片
    private Bitmap createStoreNameBitmap(String storeName, int fontSize, String fontFamily, int textStyleIndex) {
        // Uses the same padding and baseline rule as the articulo bitmap but makes it 1.3 times
        // the font size tall; e.g. fontSize 40 gives height 52 and baseline 41.6. Any exception is
        // logged and returns null.
        try {
            // 获取字体
            Typeface typeface = getTypefaceByFontFamily(fontFamily, textStyleIndex);
            
            // 创建画笔
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setColor(Color.BLACK);
            
            // 计算文本大小
            int width = (int) (paint.measureText(storeName) + 20);
            int height = (int) (fontSize * 1.3f);
            
            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 绘制白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制文本
            canvas.drawText(storeName, 10, height * 0.8f, paint);
            
            Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + textStyleIndex + ", 大小: " + fontSize);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建带X标记的划痕文本与价格的位图（用于小票打印）
     * @param strikethroughText 带X标记的划痕文本
     * @param priceText 价格文本
     * @param priceTextSize 价格字体大小
     * @param strikethroughTextSize 划痕文本字体大小（同时控制X线高度）
     * @return 位图，如果失败返回null
     */
    private Bitmap createStrikethroughPriceBitmap(String strikethroughText, String priceText, int priceTextSize, int strikethroughTextSize) {
        // The strike text size is clamped to 20..80, so 100 becomes 80 and 10 becomes 20, while
        // priceTextSize is used unclamped. Both paints are measured before the bitmap exists
        // because the widths drive the X and the price position.
        try {
            // 划痕文本字体大小限制在20-80之间
            int strikethroughFontSize = Math.max(20, Math.min(strikethroughTextSize, 80));
            
            // 计算划痕文本宽度
            Paint strikethroughPaint = new Paint();
            strikethroughPaint.setTextSize(strikethroughFontSize);
            strikethroughPaint.setAntiAlias(true);
            strikethroughPaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用粗体，确保清晰
            float strikethroughWidth = strikethroughPaint.measureText(strikethroughText);
            
            // 计算价格文本宽度
            Paint pricePaint = new Paint();
            pricePaint.setTextSize(priceTextSize);
            pricePaint.setAntiAlias(true);
            pricePaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用粗体，确保清晰
            float priceWidth = pricePaint.measureText(priceText);
            
            // 使用固定宽度，适合打印机
            int width = 384;
            
            // 计算实际需要的高度
            float yStrikethrough = strikethroughFontSize * 0.8f;

            // 划痕文本与价格之间的间距
            float spacing = yStrikethrough + (strikethroughFontSize * 0.2f) + 45;

            // Vertical trace with strike size 30 and price size 60: yStrikethrough is 24, spacing
            // is 24 + 6 + 45 = 75, and priceY is 75 + 24 = 99. Height is then ceil(99 + descent +
            // 2), so only the price descent and 2 pixels lie below the price baseline.
            float priceY = spacing + (priceTextSize * 0.4f); // 价格基线
            // Math.max(0, descent) keeps a negative descent from shrinking the bitmap below the
            // price baseline.
            int height = (int) Math.ceil(priceY + Math.max(0, pricePaint.descent()) + 2); // 向上取整
            
            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 绘制白色背景
            canvas.drawColor(Color.WHITE);
            
            // 绘制划痕文本（黑色）
            strikethroughPaint.setColor(Color.BLACK);
            canvas.drawText(strikethroughText, 1, yStrikethrough, strikethroughPaint);
            
            // 绘制X线
            Paint xPaint = new Paint();
            xPaint.setColor(Color.BLACK);
            xPaint.setStrokeWidth(3.0f); // 线宽，确保X线清晰可见
            xPaint.setAntiAlias(true); // 启用抗锯齿
            xPaint.setStrokeCap(Paint.Cap.ROUND); // 圆形端点
            // With strike size 30 the X centre sits 9 pixels above the baseline at y 15, and each
            // arm reaches 7.5 pixels up and down, so both lines span y 7.5 to 22.5.
            float xStartX = 1 + strikethroughWidth / 2; // 划痕文本水平中央
            float xCenterY = yStrikethrough - strikethroughFontSize * 0.3f; // 划痕文本垂直中央
            // X 线横向范围取划痕文本宽度的80%，并在纵向上缩短
            float xHalfWidth = strikethroughWidth * 0.8f / 2;
            float xHalfHeight = strikethroughFontSize * 0.25f; // 缩短竖直方向上的高度
            // 绘制两条对角线形成X
            canvas.drawLine(xStartX - xHalfWidth, xCenterY - xHalfHeight, xStartX + xHalfWidth, xCenterY + xHalfHeight, xPaint);
            canvas.drawLine(xStartX - xHalfWidth, xCenterY + xHalfHeight, xStartX + xHalfWidth, xCenterY - xHalfHeight, xPaint);
            
            // 绘制价格文本（黑色）
            pricePaint.setColor(Color.BLACK);
            // 价格居中后再向右偏移30，且保证不越界
            float priceX = (width - priceWidth) / 2;
            // The min only caps the right edge. With priceWidth 200, the centred x of 92 shifts to
            // 122 under a cap of 183; with priceWidth 350, the shifted 47 is capped to 33.
            priceX = Math.min(priceX + 30f, width - priceWidth - 1f);
            canvas.drawText(priceText, priceX, priceY, pricePaint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建带X线价格图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 图片样式双价：先打印产品名，再以位图打印左右两组小字与大号粗体价格；位图失败时合并为一行文本打印。
     */
    private void printPhotoStyleDualPrice(String articuloID, String desc, String rightSmall, String rightLarge,
                String leftSmall, String leftLarge, int productNameFontSize, int priceTextSize, int smallLabelFontSize) throws Exception {
        // The cleaned name is cut to its first 32 characters and skipped entirely when empty, for
        // example when desc only repeats articuloID. It prints at productNameFontSize, while
        // smallLabelFontSize only sizes the small labels in the bitmap.
        String displayDesc = sanitizeProductNameForPrint(articuloID, desc);
        if (displayDesc.length() > 32) {
            displayDesc = displayDesc.substring(0, 32);
        }
        if (!displayDesc.isEmpty()) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.setFontSize(productNameFontSize, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(displayDesc + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }

        // The arguments go left pair first, the reverse of this method's own parameter order;
        // swapping them here would move the prices between columns.
        Bitmap dualBmp = createPhotoStyleDualPriceBitmap(
                leftSmall,                    // 左上小字
                leftLarge,                    // 左下大号价格
                rightSmall,                   // 右上小字
                rightLarge,                   // 右下大号价格
                priceTextSize,                // 大号价格字体大小
                smallLabelFontSize);          // 小字字体大小
        if (dualBmp != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(dualBmp, null);
            sunmiPrinterService.printText("\n", null);
        } else {
            // 打印双价：左侧和右侧内容合并到一行打印
            sunmiPrinterService.setAlignment(0, null);
            // The text fallback clamps the font to 40..120 and joins both pairs on one line with
            // two spaces, so "A", "1", "B", "2" print as "A1  B2".
            int dualFontSize = Math.max(40, Math.min(priceTextSize, 120));
            sunmiPrinterService.setFontSize(dualFontSize, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            // 合并打印：左侧小字 + 左侧大号粗体 + 间距 + 右侧小字 + 右侧大号粗体
            sunmiPrinterService.printText(leftSmall + leftLarge + "  " + rightSmall + rightLarge + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }
    }

    /**
     * 标准样式双价（标签在价格上方）：
     * 先打印产品名，再以位图打印左右两组标签与价格；位图失败时逐行文本打印。
     */
    private void printStandardDualPriceWithLabelsAbove(String articuloID, String desc,
                String rightSmall, String rightLarge,
                String leftSmall, String leftLarge,
                int rightPriceFontSize, int leftPriceFontSize, int rightLabelFontSize, int leftLabelFontSize) throws Exception {
        // Unlike the photo style, the name line here always prints at font size 24, whatever the
        // price sizes are.
        String displayDesc = sanitizeProductNameForPrint(articuloID, desc);
        if (displayDesc.length() > 32) {
            displayDesc = displayDesc.substring(0, 32);
        }
        if (!displayDesc.isEmpty()) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.setFontSize(24, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText(displayDesc + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }

        // Right sizes are passed before left ones, matching the builder's parameter order.
        Bitmap dualBmp = createStandardDualPriceLabelsAboveBitmap(
                leftSmall,
                leftLarge,
                rightSmall,
                rightLarge,
                rightPriceFontSize,
                leftPriceFontSize,
                rightLabelFontSize,
                leftLabelFontSize);
        if (dualBmp != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(dualBmp, null);
            sunmiPrinterService.printText("\n", null);
        } else {
            sunmiPrinterService.setAlignment(0, null);

            // The text fallback prints up to four lines: left label, left price, right label,
            // right price. It reuses the bitmap's clamps (labels 12..60, left price 40..100, right
            // price 70..120) so both paths size alike. Blank labels are skipped, but a null price
            // still prints an empty line.
            int labelFontSize = Math.max(12, Math.min(leftLabelFontSize, 60));
            sunmiPrinterService.setFontSize(labelFontSize, null);
            if (leftSmall != null && !leftSmall.trim().isEmpty()) {
                sunmiPrinterService.printText(leftSmall.trim() + "\n", null);
            }

            int priceFontSize = Math.max(40, Math.min(leftPriceFontSize, 100));
            sunmiPrinterService.setFontSize(priceFontSize, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText((leftLarge != null ? leftLarge : "") + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);

            int rightLabelSize = Math.max(12, Math.min(rightLabelFontSize, 60));
            sunmiPrinterService.setFontSize(rightLabelSize, null);
            if (rightSmall != null && !rightSmall.trim().isEmpty()) {
                sunmiPrinterService.printText(rightSmall.trim() + "\n", null);
            }

            int rightPriceSize = Math.max(70, Math.min(rightPriceFontSize, 120));
            sunmiPrinterService.setFontSize(rightPriceSize, null);
            sunmiPrinterService.setPrinterStyle(1002, 1);
            sunmiPrinterService.printText((rightLarge != null ? rightLarge : "") + "\n", null);
            sunmiPrinterService.setPrinterStyle(1002, 2);
        }
    }

    /**
     * 产品名仅用于小票第一行：去掉 REF:，并去掉开头若与 ArticuloID 相同的部分。
     */
    private String sanitizeProductNameForPrint(String articuloID, String desc) {
        // Always returns a trimmed, non-null string. When articuloID is empty nothing else is
        // stripped, not even REF:.
        String productName = desc == null ? "" : desc.trim();
        String refPart = articuloID == null ? "" : articuloID.trim();
        if (productName.isEmpty() || refPart.isEmpty()) {
            return productName;
        }
        // The prefix test runs on an upper-cased copy, so ref: and Ref: are stripped as well, but
        // the cut is taken from the original text.
        String upper = productName.toUpperCase();
        if (upper.startsWith("REF:")) {
            productName = productName.substring(4).trim();
        }
        // An exact match returns empty, which makes both print methods skip the name line.
        if (productName.equals(refPart)) {
            return "";
        }
        // A prefix match drops the ID and any run of separator characters after it. Trace with
        // desc "REF: A123 - Shirt" and ID "A123": removing REF: leaves "A123 - Shirt", and the
        // rest " - Shirt" loses its space, dash and space to give "Shirt". The test is a plain
        // startsWith, so ID "A12" with desc "A123" yields "3".
        if (productName.startsWith(refPart)) {
            String rest = productName.substring(refPart.length());
            while (!rest.isEmpty()) {
                char c = rest.charAt(0);
                if (Character.isWhitespace(c) || c == '-' || c == '_' || c == ':' || c == '/' || c == '|') {
                    rest = rest.substring(1);
                } else {
                    break;
                }
            }
            return rest.trim();
        }
        return productName;
    }

    /** 店铺名可见且非空时打印一行 */
    private void printStoreNameIfVisible(String storeName, boolean showStoreName) throws Exception {
        // Sets no alignment or font size itself, so the line follows whatever earlier calls left
        // set.
        if (!showStoreName || storeName == null || storeName.isEmpty()) {
            return;
        }
        sunmiPrinterService.printText(storeName + "\n", null);
    }

    private Bitmap createPhotoStyleDualPriceBitmap(String leftSmallLabel, String leftLargePrice,
                String rightSmallLabel, String rightLargePrice, int largePriceFontSize, int smallLabelFontSize) {
        try {
            // The 384 by 118 canvas holds two columns. The left one starts at x 0 with a 184-pixel
            // budget, and the right one starts at x 212 with 170, so it ends at 382, inside the
            // width.
            int width = 384;
            int height = 118;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String leftLabel = leftSmallLabel == null ? "" : leftSmallLabel.trim();
            String rightLabel = rightSmallLabel == null ? "" : rightSmallLabel.trim();
            String leftMain = leftLargePrice == null ? "" : leftLargePrice;
            String rightMain = rightLargePrice == null ? "" : rightLargePrice;

            // Labels are clamped to 16..44, so 50 becomes 44, before shrinkPaintToFit can lower
            // them to 20 on the left or 22 on the right.
            float labelFontSize = Math.max(16, Math.min(smallLabelFontSize, 44));

            // 左上小字
            Paint leftLabelPaint = new Paint();
            leftLabelPaint.setTextSize(labelFontSize);
            leftLabelPaint.setAntiAlias(true);
            leftLabelPaint.setTypeface(Typeface.DEFAULT);
            leftLabelPaint.setColor(Color.BLACK);
            shrinkPaintToFit(leftLabelPaint, leftLabel, 184f, 20f);

            // 左下大号价格
            Paint leftMainPaint = new Paint();
            // The left price starts 18 smaller than the right before clamping; e.g.
            // largePriceFontSize 90 gives 72 on the left and 90 on the right. The left clamps to
            // 52..102 and the right to 64..120.
            leftMainPaint.setTextSize(Math.max(52, Math.min(largePriceFontSize - 18, 102)));
            leftMainPaint.setAntiAlias(true);
            leftMainPaint.setTypeface(Typeface.DEFAULT_BOLD);
            leftMainPaint.setColor(Color.BLACK);
            shrinkPaintToFit(leftMainPaint, leftMain, 184f, 42f);

            // 右上小字
            Paint rightLabelPaint = new Paint();
            rightLabelPaint.setTextSize(labelFontSize);
            rightLabelPaint.setAntiAlias(true);
            rightLabelPaint.setTypeface(Typeface.DEFAULT);
            rightLabelPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightLabelPaint, rightLabel, 170f, 22f);

            // 右下大号价格
            Paint rightMainPaint = new Paint();
            rightMainPaint.setTextSize(Math.max(64, Math.min(largePriceFontSize, 120)));
            rightMainPaint.setAntiAlias(true);
            rightMainPaint.setTypeface(Typeface.DEFAULT_BOLD);
            rightMainPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightMainPaint, rightMain, 170f, 52f);

            // 绘制左列
            canvas.drawText(leftLabel, 0f, Math.max(30f, 3f + labelFontSize), leftLabelPaint);
            canvas.drawText(leftMain, 0f, 95f, leftMainPaint);

            // 绘制右列
            canvas.drawText(rightLabel, 212f, Math.max(48f, labelFontSize + 12f), rightLabelPaint);
            canvas.drawText(rightMain, 212f, 110f, rightMainPaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建图片样式双价布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    private Bitmap createStandardDualPriceLabelsAboveBitmap(String leftSmall, String leftLarge,
                String rightSmall, String rightLarge,
                int rightPriceFontSize, int leftPriceFontSize, int rightLabelFontSize, int leftLabelFontSize) {
        try {
            // Uses the same 384 by 118 canvas, with equal 178-pixel column budgets at x 0 and x
            // 205, so the right column ends at 383.
            int width = 384;
            int height = 118;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String leftSmallText = leftSmall == null ? "" : leftSmall.trim();
            String rightSmallText = rightSmall == null ? "" : rightSmall.trim();
            String leftLargeText = leftLarge == null ? "" : leftLarge;
            String rightLargeText = rightLarge == null ? "" : rightLarge;

            Paint leftSmallPaint = new Paint();
            leftSmallPaint.setTextSize(Math.max(12, Math.min(leftLabelFontSize, 60)));
            leftSmallPaint.setAntiAlias(true);
            leftSmallPaint.setTypeface(Typeface.DEFAULT);
            leftSmallPaint.setColor(Color.BLACK);
            shrinkPaintToFit(leftSmallPaint, leftSmallText, 178f, 16f);

            Paint rightSmallPaint = new Paint();
            rightSmallPaint.setTextSize(Math.max(12, Math.min(rightLabelFontSize, 60)));
            rightSmallPaint.setAntiAlias(true);
            rightSmallPaint.setTypeface(Typeface.DEFAULT);
            rightSmallPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightSmallPaint, rightSmallText, 178f, 16f);

            Paint leftLargePaint = new Paint();
            leftLargePaint.setTextSize(Math.max(40, Math.min(leftPriceFontSize, 100)));
            leftLargePaint.setAntiAlias(true);
            leftLargePaint.setTypeface(Typeface.DEFAULT_BOLD);
            leftLargePaint.setColor(Color.BLACK);
            shrinkPaintToFit(leftLargePaint, leftLargeText, 178f, 42f);

            Paint rightLargePaint = new Paint();
            rightLargePaint.setTextSize(Math.max(70, Math.min(rightPriceFontSize, 120)));
            rightLargePaint.setAntiAlias(true);
            rightLargePaint.setTypeface(Typeface.DEFAULT_BOLD);
            rightLargePaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightLargePaint, rightLargeText, 178f, 46f);

            // Label baselines use the size left after shrinking and never fall below 38, so a 40
            // label gives 50. Price baselines are fixed at 94 on the left and 104 on the right.
            float leftSmallBaseline = Math.max(38f, leftSmallPaint.getTextSize() + 10f);
            float rightSmallBaseline = Math.max(38f, rightSmallPaint.getTextSize() + 10f);
            float leftLargeBaseline = 94f;
            float rightLargeBaseline = 104f;

            canvas.drawText(leftSmallText, 0f, leftSmallBaseline, leftSmallPaint);
            canvas.drawText(rightSmallText, 205f, rightSmallBaseline, rightSmallPaint);

            canvas.drawText(leftLargeText, 0f, leftLargeBaseline, leftLargePaint);
            canvas.drawText(rightLargeText, 205f, rightLargeBaseline, rightLargePaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建标准双价名称在上布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 逐步缩小字号，直到文本宽度不超过 maxWidth 或字号到达下限
    private void shrinkPaintToFit(Paint paint, String text, float maxWidth, float minTextSize) {
        // A null text leaves the paint unchanged; an empty text measures 0 and leaves it unchanged
        // too.
        if (text == null) {
            return;
        }
        // Steps the size down by 2 while the text is too wide and still above the floor. The
        // result can land just under minTextSize, e.g. 43 with floor 42 ends at 41. At the floor
        // the text may still be wider than maxWidth, and a paint already at or below the floor is
        // never changed.
        while (paint.measureText(text) > maxWidth && paint.getTextSize() > minTextSize) {
            paint.setTextSize(paint.getTextSize() - 2f);
        }
    }

    /*
     * Renders label pieces as white-background ARGB bitmaps and sends barcodes to a Sunmi printer
     * service. The pieces are a goods number, a note, a price per unit, and a barcode drawn as black
     * bars. Each bitmap builder creates its own Paint objects, measures the text to size the bitmap,
     * fills it white and draws baselines at fixed fractions of each row height. Any exception is
     * logged and turns the result into null, so callers must handle a missing image.
     * createLeftSectionVertical delegates to createLeftSectionVerticalWithBarcode, and
     * createLeftSectionWithBarcode draws its bars from generateBarcodePattern; the printer field is
     * the only shared state.
     */
    /**
     * 创建左侧部分图片（商品编号在上，备注在下）
     * 
     * @param goodsNo 商品编号
     * @param note    备注
     * @param width   图片宽度
     * @return Bitmap
     */
    private Bitmap createLeftSectionBitmap(String goodsNo, String note, int width) {
        // The width is the caller's, not measured, so text wider than width is clipped at the
        // bitmap edge rather than growing the image.
        try {
            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(Typeface.DEFAULT);
            notePaint.setColor(Color.BLACK);

            titlePaint.measureText(goodsNo);
            notePaint.measureText(note);
            // Row heights are 1.2 times the text size, truncated: the title row is (int)24.0 = 24
            // and the note row is (int)21.6 = 21.
            int titleHeight = (int) (20 * 1.2f);
            int noteHeight = (int) (18 * 1.2f);

            // The extra 10 px holds the 5 px gap between rows plus bottom space, giving 24 + 21 +
            // 10 = 55 px in total.
            Bitmap bitmap = Bitmap.createBitmap(width, titleHeight + noteHeight + 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float notePadding = 1;
            // Baselines sit at 0.8 of each row: the goods number at 19.2, and the note at 24 + 5 +
            // 16.8 = 45.8.
            canvas.drawText(goodsNo, notePadding, titleHeight * 0.8f, titlePaint);
            canvas.drawText(note, notePadding, titleHeight + 5 + noteHeight * 0.8f, notePaint);
            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧部分图片（用于水平布局），商品编号和备注显示在同一行
     * 
     * @param goodsNo     商品编号
     * @param note        备注
     * @param maxWidth    最大宽度
     * @param showGoodsNo 是否显示商品编号
     * @return Bitmap
     */
    private Bitmap createLeftSectionForHorizontal(String goodsNo, String note, int maxWidth, boolean showGoodsNo) {
        // Draws one line only, so the goods number is never bold here; it shares the 18 px note
        // paint.
        try {
            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(Typeface.DEFAULT);
            notePaint.setColor(Color.BLACK);
            // When showGoodsNo is false, goodsNo is ignored and the line is just the note.
            String displayText = (showGoodsNo ? goodsNo + " " : "") + note;

            // The bitmap shrinks to the measured text plus 2 px but never exceeds maxWidth; a
            // maxWidth of zero or less makes createBitmap throw, which ends in a null return.
            int actualWidth = Math.min(maxWidth, (int) notePaint.measureText(displayText) + 2);
            // Height is (int)(18 * 1.5) = 27 px.
            int totalHeight = (int) (18 * 1.5);

            Bitmap bitmap = Bitmap.createBitmap(actualWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float notePadding = 1;

            // Ascent is negative, so subtracting descent + ascent pushes the baseline below the
            // middle and centres the glyphs vertically in the 27 px row.
            canvas.drawText(displayText, notePadding, (totalHeight - (notePaint.descent() + notePaint.ascent())) / 2, notePaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧垂直部分图片
     * 
     * @param goodsNo     商品编号
     * @param note        备注
     * @param showGoodsNo 是否显示商品编号
     * @param price       价格
     * @param unitName    单位名称
     * @param currency    货币符号
     * @param position    货币位置
     * @return Bitmap
     */
    private Bitmap createLeftSectionVertical(String goodsNo, String note, boolean showGoodsNo,
            String price, String unitName, String currency, int position) {
        // With a null barcode and showBarcode false, neither the font reduction nor the swap in
        // the delegate can trigger, so the result is the goods number or price line over the note.
        try {
            // 调用带条码的方法，但不使用条码
            return createLeftSectionVerticalWithBarcode(goodsNo, note, null, showGoodsNo, false, price, unitName,
                    currency, position);
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds a single row with the goods number or a price-per-unit string in bold at the left and
     * the note at the right.
     */
    private Bitmap createHorizontalLayoutBitmap(String goodsNo, String note, boolean showGoodsNo,
            String price, String unitName, String currency, int position) {
        try {
            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(Typeface.DEFAULT);
            notePaint.setColor(Color.BLACK);
            String leftText = "";
            String rightText = "";
            // The goods number wins when shown and non-blank; the price branch runs only when
            // showGoodsNo is false and unitName is non-blank, otherwise the left side stays empty.
            if (showGoodsNo && goodsNo != null && !goodsNo.trim().isEmpty()) {
                leftText = goodsNo.trim();
            } else if (!showGoodsNo && unitName != null && !unitName.trim().isEmpty()) {
                if (price != null && !price.trim().isEmpty()) {
                    try {
                        double priceValue = Double.parseDouble(price.trim());
                        // String.format without a locale uses the device default, so the decimal
                        // separator may be a comma; price "3.5" becomes "3.50".
                        String formattedPrice = String.format("%.2f", priceValue);
                        // Position 1 puts the currency before the amount, for example "€3.50/kg";
                        // any other value puts it after, giving "3.50€/kg".
                        String priceWithCurrency = (position == 1) ? (currency + formattedPrice)
                                : (formattedPrice + currency);
                        leftText = priceWithCurrency + "/" + unitName.trim();
                    } catch (NumberFormatException e) {
                        leftText = price.trim() + "/" + unitName.trim();
                    }
                } else {
                    leftText = unitName.trim();
                }
            }
            // A null note becomes an empty right side, which is then neither measured nor drawn.
            rightText = note != null ? note.trim() : "";
            float leftWidth = 0;
            float rightWidth = 0;

            if (!leftText.isEmpty()) {
                leftWidth = titlePaint.measureText(leftText);
            }
            if (!rightText.isEmpty()) {
                rightWidth = notePaint.measureText(rightText);
            }
            // The 20 px is the minimum gap between left and right text; widths below 200 are
            // raised to 200, so short labels keep their text at opposite edges of a 200 px strip.
            int totalWidth = (int) (leftWidth + rightWidth + 20);
            if (totalWidth < 200)
                totalWidth = 200;
            // Height is (int)(20 * 1.5) = 30 px, and the shared baseline for both texts is 0.7 ×
            // 30 = 21.
            int totalHeight = (int) (Math.max(20, 18) * 1.5);

            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float textY = totalHeight * 0.7f;

            if (!leftText.isEmpty()) {
                canvas.drawText(leftText, 0, textY, titlePaint);
            }
            if (!rightText.isEmpty()) {
                // Drawing at totalWidth minus the measured width makes the note end flush with the
                // right edge.
                canvas.drawText(rightText, totalWidth - rightWidth, textY, notePaint);
            }
            Log.d("PrintService",
                    "创建水平布局图片 - 左侧: " + leftText + ", 右侧: " + rightText + ", 尺寸: " + totalWidth + "x" + totalHeight);
            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建水平布局图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧部分图片（包含条码）
     * 
     * @param goodsNo     商品编号
     * @param note        备注
     * @param barcode     条码
     * @param showGoodsNo 是否显示商品编号
     * @return Bitmap
     */
    private Bitmap createLeftSectionWithBarcode(String goodsNo, String note, String barcode, boolean showGoodsNo) {
        // Lays out a text column on the left (goods number over note) and a bar pattern with its
        // digits printed below on the right, starting 10 px after the wider text.
        try {
            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(Typeface.DEFAULT);
            notePaint.setColor(Color.BLACK);

            // The goods number is measured only when shown; the wider of the two texts sets where
            // the bars begin.
            float titleWidth = showGoodsNo ? titlePaint.measureText(goodsNo) : 0;
            float noteWidth = notePaint.measureText(note);
            float textWidth = Math.max(titleWidth, noteWidth);
            // Bars get 250 px until the barcode exceeds 50 characters, then 5 px per character.
            int barcodeWidth = Math.max(250, barcode.length() * 5);
            int textHeight = (int) (20 * 1.2);
            int noteHeight = (int) (18 * 1.2);
            int barcodeHeight = 30;
            int barcodeAreaHeight = textHeight + barcodeHeight + 2;
            int totalWidth = (int) (textWidth + barcodeWidth + 15);
            // The bar area is 24 + 30 + 2 = 56, so its side is 66 px while the text side is at
            // most 24 + 21 + 5 = 50, making the height always 66.
            int totalHeight = Math.max((showGoodsNo ? textHeight : 0) + noteHeight + (showGoodsNo ? 5 : 0),
                    barcodeAreaHeight + 10);

            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float notePadding = 1;

            // 绘制商品编号（如果显示）
            int noteY = 0;
            if (showGoodsNo && !goodsNo.isEmpty()) {
                canvas.drawText(goodsNo, notePadding, textHeight * 0.8f, titlePaint);
                noteY = textHeight + 5;
            } else {
                noteY = 0;
            }

            // 绘制备注
            if (!note.isEmpty()) {
                canvas.drawText(note, notePadding, noteY + noteHeight * 0.8f, notePaint);
            }

            // 计算条码位置并直接绘制
            float barcodeStartX = textWidth + 10;
            // Integer division centres the bar area: (66 − 56) / 2 = 5 px from the top.
            float barcodeY = (totalHeight - barcodeAreaHeight) / 2;

            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setAntiAlias(false);

            // Each character gets an equal slice, for example 250 / 13 ≈ 19.23 px, later split
            // into 7 modules of about 2.75 px.
            float charWidth = (float) barcodeWidth / barcode.length();

            for (int i = 0; i < barcode.length(); i++) {
                char c = barcode.charAt(i);
                float charX = barcodeStartX + i * charWidth;

                // A non-digit character is mapped by its char code modulo 10, so 'A' (65) uses
                // pattern 5; the result is always 0–9 because char values are non-negative.
                int digit = Character.isDigit(c) ? (c - '0') : (c % 10);
                boolean[] pattern = generateBarcodePattern(digit);

                // Each true entry of the pattern becomes one filled black module; false modules
                // stay white.
                float barWidth = charWidth / pattern.length;
                for (int j = 0; j < pattern.length; j++) {
                    if (pattern[j]) {
                        float barX = charX + j * barWidth;
                        canvas.drawRect(barX, barcodeY, barX + barWidth, barcodeY + barcodeHeight, barcodePaint);
                    }
                }
            }

            Paint barcodeNumberPaint = new Paint();
            barcodeNumberPaint.setTextSize(20);
            barcodeNumberPaint.setAntiAlias(true);
            barcodeNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);
            barcodeNumberPaint.setColor(Color.BLACK);
            barcodeNumberPaint.setTextAlign(Paint.Align.CENTER);
            // The text is centred under the bars with its baseline at barcodeY + 30 + 19.2, that
            // is 54.2 for a 5 px offset.
            canvas.drawText(barcode, barcodeStartX + barcodeWidth / 2, barcodeY + barcodeHeight + textHeight * 0.8f,
                    barcodeNumberPaint);

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建货号备注条码组合图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 生成条码图案
     * 
     * @param digit 数字
     * @return 条码图案数组
     */
    private boolean[] generateBarcodePattern(int digit) {
        // Ten rows of seven modules indexed by digit; the table is rebuilt on every call.
        boolean[][] patterns = {
                { true, true, false, false, true, false, true }, // 0
                { true, false, true, true, false, false, true }, // 1
                { true, false, false, true, true, false, true }, // 2
                { false, true, true, true, false, false, true }, // 3
                { true, true, false, false, false, true, true }, // 4
                { false, true, true, false, false, true, true }, // 5
                { false, false, true, true, false, true, true }, // 6
                { true, false, true, false, false, true, true }, // 7
                { true, false, false, false, true, true, true }, // 8
                { false, true, false, false, true, true, true } // 9
        };

        // Digits outside 0–9 fall back to row 0 instead of throwing.
        return (digit >= 0 && digit <= 9) ? patterns[digit] : patterns[0];
    }

    /**
     * 创建左侧垂直部分图片（包含条码）
     * 
     * @param goodsNo     商品编号
     * @param note        备注
     * @param barcode     条码
     * @param showGoodsNo 是否显示商品编号
     * @param showBarcode 是否显示条码
     * @param price       价格
     * @param unitName    单位名称
     * @param currency    货币符号
     * @param position    货币位置
     * @return Bitmap
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String goodsNo, String note, String barcode,
            boolean showGoodsNo, boolean showBarcode,
            String price, String unitName, String currency, int position) {
        // The top line is 20 px bold unless both the goods number and the barcode are longer than
        // 13 characters, in which case it drops to 14 px.
        try {
            int currentFontSize = 20;
            boolean shouldReduceFontForSpecialCase = false;
            if (showBarcode && barcode != null && showGoodsNo) {
                boolean goodsNoLongEnough = goodsNo.length() > 13;
                boolean barcodeLongEnough = barcode.length() > 13;
                shouldReduceFontForSpecialCase = goodsNoLongEnough && barcodeLongEnough;

                if (shouldReduceFontForSpecialCase) {
                    currentFontSize = 14;

                    Log.d("PrintService", "货号和条码都大于13位，进一步缩小货号字体从14到" + currentFontSize);
                }
            }

            Paint titlePaint = new Paint();
            titlePaint.setTextSize(currentFontSize);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);

            Paint currentNotePaint = new Paint();
            currentNotePaint.setTextSize(18);
            currentNotePaint.setAntiAlias(true);
            currentNotePaint.setTypeface(Typeface.DEFAULT);
            currentNotePaint.setColor(Color.BLACK);

            boolean shouldSwapBarcodeAndGoodsNo = false;
            // The swap needs the goods number longer than 10 and the barcode shorter than 10, and
            // is blocked when the font was reduced; "ABCDEFGHIJK" with "123456" swaps, two
            // 14-character values do not.
            if (showBarcode && barcode != null && showGoodsNo) {
                shouldSwapBarcodeAndGoodsNo = !shouldReduceFontForSpecialCase &&
                        (goodsNo.length() > 10 && barcode.length() < 10);
                Log.d("PrintService", "货号长度: " + goodsNo.length() + ", 条码长度: " + barcode.length()
                        + ", 是否调换: " + shouldSwapBarcodeAndGoodsNo + ", 是否缩小字体: " + shouldReduceFontForSpecialCase);
            }
            Paint topPaint = null;
            Paint bottomPaint = null;
            String topText = "";
            String bottomText = "";
            int topHeight = 0;
            int bottomHeight = 0;

            // The barcode text appears in the bitmap only on this swapped path, joined to the note
            // by one space; otherwise the bottom line is the note alone.
            if (shouldSwapBarcodeAndGoodsNo) {
                topPaint = new Paint(titlePaint);
                topPaint.setTextSize(currentFontSize);
                topText = goodsNo;
                topHeight = (int) (currentFontSize * 1.2);

                bottomText = barcode + (note.isEmpty() ? "" : " " + note);
                bottomPaint = new Paint(currentNotePaint);
                bottomPaint.setTextSize(18);
                bottomHeight = (int) (18 * 1.2);

                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else {
                bottomText = note;
                bottomPaint = new Paint(currentNotePaint);
                bottomHeight = (int) (18 * 1.2);

                if (showGoodsNo) {
                    topPaint = new Paint(titlePaint);
                    topText = goodsNo;
                    topHeight = (int) (currentFontSize * 1.2);
                } else {
                    // With the goods number hidden, the top line falls back to the same price/unit
                    // formatting as createHorizontalLayoutBitmap, and it is dropped entirely when
                    // unitName is blank.
                    if (unitName != null && !unitName.trim().isEmpty()) {
                        if (price != null && !price.trim().isEmpty()) {
                            try {
                                double priceValue = Double.parseDouble(price.trim());
                                String formattedPrice = String.format("%.2f", priceValue);
                                String priceWithCurrency = (position == 1) ? (currency + formattedPrice)
                                        : (formattedPrice + currency);
                                topText = priceWithCurrency + "/" + unitName.trim();
                            } catch (NumberFormatException e) {
                                topText = price.trim() + "/" + unitName.trim();
                            }
                        } else {
                            topText = unitName.trim();
                        }
                    } else {
                        topText = "";
                    }

                    if (!topText.isEmpty()) {
                        topPaint = new Paint(titlePaint);
                        topHeight = (int) (currentFontSize * 1.2);
                        Log.d("PrintService", "货号关闭，显示格式化的价格信息: " + topText);
                    } else {
                        Log.d("PrintService", "货号关闭，unidadNombre为空，不显示任何替代信息");
                        topPaint = null;
                        topText = "";
                        topHeight = 0;
                    }
                }
            }
            float topWidth = 0;
            float bottomWidth = 0;
            if (topPaint != null && !topText.isEmpty()) {
                topWidth = topPaint.measureText(topText);
            }
            if (!bottomText.isEmpty()) {
                bottomWidth = bottomPaint.measureText(bottomText);
            }

            // The bitmap is as wide as the wider line, with a 10 px floor so an all-empty layout
            // still yields a valid bitmap.
            int totalWidth = (int) Math.max(topWidth, bottomWidth);
            if (totalWidth < 10)
                totalWidth = 10;

            // The 3 px gap exists only when there is a top line: 24 + 21 + 3 = 48 px at font 20,
            // 16 + 21 + 3 = 40 at font 14, and 21 with no top line.
            int gap = topHeight > 0 ? 3 : 0;
            int totalHeight = topHeight + bottomHeight + gap;

            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            int currentY = 0;

            if (topPaint != null && !topText.isEmpty()) {
                canvas.drawText(topText, 0, currentY + topHeight * 0.8f, topPaint);
                // Advancing by topHeight + 3 matches the gap reserved in totalHeight, so the
                // bottom baseline lands at topHeight + 3 + 16.8.
                currentY += topHeight + 3;
            }

            if (!bottomText.isEmpty()) {
                canvas.drawText(bottomText, 0, currentY + bottomHeight * 0.8f, bottomPaint);
            }

            return bitmap;

        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    private void printLabelBarcodeAuto(String barcodeData, int align, int height) {
        // Alignment is set before either printBarCode call, and all printer calls pass a null
        // callback.
        try {
            sunmiPrinterService.setAlignment(align, null);
            // Only non-empty data of at most eight ASCII digits takes the padded branch; longer or
            // non-digit data is passed through unchanged with a different symbology argument.
            if (barcodeData != null && !barcodeData.isEmpty() && barcodeData.length() <= 8
                    && barcodeData.matches("\\d+")) {
                // Zero-pads to eight digits, for example "12345" becomes "00012345"; eight digits
                // at most cannot overflow a long.
                String ean8Data = String.format("%08d", Long.parseLong(barcodeData));
                Log.d("PrintService", "使用EAN-8打印条码: " + ean8Data + " (原始: " + barcodeData + ")");
                sunmiPrinterService.printBarCode(ean8Data, 3, height, 2, 2, null);
            } else {
                // Symbology 2 (EAN-13) takes 12 or 13 digits; any other data goes as 8 (CODE128).
                sunmiPrinterService.printBarCode(barcodeData, barcodeData.matches("\\d{12,13}") ? 2 : 8, height, 2, 2, null);
            }
        } catch (Exception e) {
            // Printer failures are logged and swallowed, so the caller gets no signal that the
            // barcode was not printed.
            Log.e("PrintService", "printLabelBarcodeAuto失败: " + e.getMessage(), e);
        }
    }

    /*
     * Prints barcodes and builds whole-label bitmaps for a 58x40 label printer through one
     * SunmiPrinterService held by a Flutter activity. The barcode routine sends the same data through
     * a chain of symbologies. Each one is tried only while every earlier attempt has thrown, and the
     * chain ends with a drawn bitmap and then plain text. The label builder stacks an optional title,
     * a name line, a price band and a bottom block on a 384px-wide white canvas, carrying a running Y
     * offset from section to section, then crops the canvas to the height used. Both methods catch
     * their own exceptions and log under the PrintService tag.
     */
    // 增强的条码打印方法 - 包含失败回退机制
    private void printBarcodeWithFallback(String barcode, int alignment) {
        // Success means only that a call returned without throwing, because each call passes a
        // null callback and reads nothing back. Example: a 15-digit numeric code whose CODE128
        // call throws skips the exact-length blocks, prints its first 13 digits as EAN13, then
        // prints all 15 digits as text.
        try {
            // Null or empty input returns before any printer call, so no alignment change is sent.
            if (barcode == null || barcode.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }

            Log.d("PrintService", "准备打印条码: " + barcode + ", 长度: " + barcode.length());

            // 设置对齐方式
            sunmiPrinterService.setAlignment(alignment, null);

            // Becomes true after the first call that returns normally, and every later block tests
            // it first, so at most one barcode format is printed.
            boolean printSuccess = false;

            // 方案1：尝试CODE128格式
            try {
                sunmiPrinterService.printBarCode(
                    barcode,
                    4,     // 4表示CODE128格式
                    30,    // 条码高度
                    2,     // 条码宽度
                    2,     // 文字位置
                    null
                );
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + barcode);
                printSuccess = true;
            } catch (Exception e1) {
                Log.w("PrintService", "CODE128格式打印失败: " + e1.getMessage());
            }

            // 方案2：如果CODE128失败，尝试EAN13（仅适用于13位数字条码）
            if (!printSuccess && barcode.length() == 13 && barcode.matches("\\d+")) {
                // Reached only when CODE128 threw and the data is exactly 13 characters;
                // matches("\\d+") requires the whole string to be digits, so "12345678901a3" is
                // skipped.
                try {
                    sunmiPrinterService.printBarCode(barcode, 1, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e2) {
                    Log.w("PrintService", "EAN13格式打印失败: " + e2.getMessage());
                }
            }

            // 方案3：如果EAN13失败，尝试EAN8（仅适用于8位数字条码）
            if (!printSuccess && barcode.length() == 8 && barcode.matches("\\d+")) {
                // The length tests are exclusive, so for any input at most one of the 13-, 8- and
                // 12-digit blocks applies.
                try {
                    sunmiPrinterService.printBarCode(barcode, 3, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e3) {
                    Log.w("PrintService", "EAN8格式打印失败: " + e3.getMessage());
                }
            }

            // 方案4：如果ean8也失败，尝试UPC-A（条码类型0，适用于12位数字）
            if (!printSuccess && barcode.length() == 12 && barcode.matches("\\d+")) {
                // Type 0 is tried here for exactly 12 digits, and the same length and type are
                // tried again after type 2.
                try {
                    sunmiPrinterService.printBarCode(barcode, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e4) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e4.getMessage());
                }
            }

            // 方案4.5：智能截取策略 - 对于13位及以上纯数字条码，尝试截取前13位
            if (!printSuccess && barcode.length() >= 13 && barcode.matches("\\d+")) {
                // Any numeric code of 13 or more digits that is still unprinted comes here; for
                // exactly 13 digits the substring is the whole input and no text line follows.
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + barcode.length() + "位）");

                // 尝试截取前13位作为EAN13条码
                String truncatedBarcode = barcode.substring(0, 13);
                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedBarcode + " (原始: " + barcode + ")");
                    sunmiPrinterService.printBarCode(truncatedBarcode, 1, 30, 2, 2, null);

                    // 如果原始条码超过13位，在下方显示完整的数字
                    if (barcode.length() > 13) {
                        // The full digits are printed as text only when characters were cut: 16
                        // digits give 13 as bars plus all 16 below at font size 16.
                        sunmiPrinterService.setFontSize(16.0f, null);  // 设置字体大小
                        sunmiPrinterService.printText(barcode + "\n", null);
                        Log.d("PrintService", "显示完整条码数字: " + barcode);
                    }

                    printSuccess = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception e45) {
                    Log.w("PrintService", "截取EAN13方式失败: " + e45.getMessage());
                }
            }

            // 方案5：尝试原有格式（type 2）
            if (!printSuccess) {
                // Type 2 is tried for any input still unprinted, whatever its length or
                // characters.
                try {
                    sunmiPrinterService.printBarCode(barcode, 2, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e5) {
                    Log.w("PrintService", "原有格式打印失败: " + e5.getMessage());
                }
            }

            // 方案6：最后尝试使用最简单的UPC-A格式
            if (!printSuccess && barcode.length() == 12 && barcode.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcode, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e6) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e6.getMessage());
                }
            }

            // 如果所有条码格式都失败，尝试生成自定义条码图像
            if (!printSuccess) {
                // The drawn bitmap counts as success only when createCustomBarcodeBitmap returns
                // non-null; a null result falls through to the text fallback.
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    Bitmap barcodeBitmap = createCustomBarcodeBitmap(barcode);
                    if (barcodeBitmap != null) {
                        // 直接打印自定义条码图像
                        sunmiPrinterService.printBitmap(barcodeBitmap, null);
                        printSuccess = true;
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + barcode);
                    }
                } catch (Exception e7) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + e7.getMessage());
                }
            }

            // 如果所有方案都失败，打印替代文本
            if (!printSuccess) {
                // The last resort prints the data as text at size 20 in the style this code labels
                // BOLD, then sets style 1002 back to the value it labels NORMAL so later output is
                // not left bold.
                Log.e("PrintService", "所有条码格式都无法打印数据: " + barcode);
                try {
                    sunmiPrinterService.setFontSize(20.0f, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1); // BOLD
                    sunmiPrinterService.printText("条码: " + barcode + "\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2); // NORMAL
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + barcode);
                } catch (Exception e8) {
                    Log.e("PrintService", "文本备用方案也失败: " + e8.getMessage());
                }
            }

        } catch (Exception e) {
            // Catches anything thrown outside the inner try blocks, such as the alignment call, so
            // the method never throws to its caller.
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }

    // 创建58x40整张标签位图（V2s）
    private Bitmap createFullLabelBitmap58x40(int labelStyleMode, String labelTitle, boolean showLabelTitle, String productNameLabel,
                                              String productName, String articuloID, String beizhu,
                                              String codigoBarra, boolean showArticulo,
                                              String rightPriceText, String leftPriceText,
                                              int rightPriceType, int leftPriceType,
                                              int labelTitleSizeStandard, int labelTitleSizeStrike, int labelTitleSizePhoto,
                                              int productNameSizeStrike, int productNameSizePhoto,
                                              int standardPriceMainSize, int standardWholesalePriceSize,
                                              int standardPriceLabelSize, int standardWholesaleLabelSize,
                                              int strikePriceMainSize, int strikeWholesalePriceSize,
                                              int photoPriceMainSize, int photoPriceLabelSize,
                                              String rightPriceLabel, String leftPriceLabel,
                                              String fontFamilyName, int fontStyleValue) {
        // Returns the finished bitmap, or null if any step throws. Mode 1 selects the Strike sizes
        // and always uses the strikethrough band. Mode 2 selects the Photo sizes and custom
        // typeface and adds a 24px gap after the price. Any other mode uses the Standard sizes.
        // When there is both a price band and a bottom block, the band is scaled to fill the
        // leftover height, so the bottom block ends about 10px above the canvas bottom and the
        // output is cropped there.
        try {
            // 标签间隙距离(mm)换算为整图高度，最高320px
            int fullLabelHeight;
            try {
                int gapDistance = sunmiPrinterService.getPrinterBBMDistance();
                // Gaps from 20 to 60 give 8px per unit, capped at 320: 30 gives 240px, and 40 or
                // more gives 320px. Values outside that range keep 320px.
                fullLabelHeight = 320;
                if (gapDistance >= 20 && gapDistance <= 60) {
                    fullLabelHeight = Math.min(320, gapDistance * 8);
                }
                Log.d("PrintService", "Sunmi标签间隙距离=" + gapDistance + "mm，58x40整图高度=" + fullLabelHeight + "px");
            } catch (Exception e) {
                Log.w("PrintService", "读取Sunmi标签间隙距离失败，使用V2s内容高度288px: " + e.getMessage());
                // A failed read, including one caused by a null service, falls back to 288px.
                fullLabelHeight = 288;
            }

            final int labelWidth = 384;
            final int labelHeight = fullLabelHeight;
            // The running Y offset starts 6px down; each drawn section moves it further down.
            float currentY = 6.0f;

            Bitmap fullBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullBitmap);
            canvas.drawColor(Color.WHITE);

            if (showLabelTitle && labelTitle != null && !labelTitle.trim().isEmpty()) {
                Paint labelTitlePaint = new Paint();
                labelTitlePaint.setAntiAlias(true);
                labelTitlePaint.setColor(Color.BLACK);
                int titleSize = labelTitleSizeStandard;
                if (labelStyleMode == 1) {
                    titleSize = labelTitleSizeStrike;
                } else if (labelStyleMode == 2) {
                    titleSize = labelTitleSizePhoto;
                }
                labelTitlePaint.setTextSize(titleSize);
                if (labelStyleMode == 2) {
                    labelTitlePaint.setTypeface(getTypefaceByFontFamily(fontFamilyName, fontStyleValue));
                } else {
                    labelTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                }
                // The title is fitted to 380px, 4px under the canvas width; drawFullLabelTextLine
                // returns the Y at which the next section starts.
                shrinkPaintToFit(labelTitlePaint, labelTitle.trim(), labelWidth - 4, 16);
                currentY = drawFullLabelTextLine(canvas, labelTitle.trim(), labelTitlePaint, currentY, labelWidth, true);
            }

            // 名称行最多保留32个字符
            boolean isDualPriceLayout = rightPriceType == 1 && leftPriceType == 1;
            // A dual layout needs both price types to equal 1. Outside mode 1 it shows the
            // sanitized product name. Otherwise the line is productNameLabel followed by the product
            // name, with nulls treated as empty: "A-" and "Tea" give "A-Tea".
            String safeProductName = productName == null ? "" : productName;
            String displayName = isDualPriceLayout && labelStyleMode != 1
                    ? sanitizeProductNameForPrint(articuloID, safeProductName)
                    : (productNameLabel == null ? "" : productNameLabel) + safeProductName;
            // A 40-character name keeps only its first 32 characters before the paint is shrunk to
            // fit.
            if (displayName.length() > 32) {
                displayName = displayName.substring(0, 32);
            }
            // A blank name draws nothing and leaves currentY unchanged, so the price band starts
            // right under the title.
            if (!displayName.trim().isEmpty()) {
                Paint productNamePaint = new Paint();
                productNamePaint.setAntiAlias(true);
                productNamePaint.setColor(Color.BLACK);
                int nameSize = 24;
                if (labelStyleMode == 1) {
                    nameSize = productNameSizeStrike;
                } else if (labelStyleMode == 2) {
                    nameSize = productNameSizePhoto;
                }
                productNamePaint.setTextSize(nameSize);
                productNamePaint.setTypeface(isDualPriceLayout && labelStyleMode != 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                shrinkPaintToFit(productNamePaint, displayName, labelWidth - 2, 16);
                currentY = drawFullLabelTextLine(canvas, displayName, productNamePaint, currentY, labelWidth, false);
            }

            Bitmap priceBitmap = null;
            // Outside mode 1, both types equal to 1 give a dual band, and type 2 on one side alone
            // gives a single-price band. Type 2 on both sides, or no matching combination, leaves
            // priceBitmap null. A single left price outside photo mode uses the wholesale size.
            if (labelStyleMode == 1) {
                priceBitmap = createStrikethroughPriceBitmap(leftPriceText, rightPriceText, strikePriceMainSize, strikeWholesalePriceSize);
            } else if (isDualPriceLayout) {
                priceBitmap = labelStyleMode == 2
                        ? createPhotoStyleDualPriceBitmap(leftPriceLabel, leftPriceText, rightPriceLabel, rightPriceText,
                        photoPriceMainSize, photoPriceLabelSize)
                        : createStandardDualPriceLabelsAboveBitmap(leftPriceLabel, leftPriceText, rightPriceLabel, rightPriceText,
                        standardPriceMainSize, standardWholesalePriceSize, standardPriceLabelSize, standardWholesaleLabelSize);
            } else if (rightPriceType == 2 && leftPriceType != 2) {
                priceBitmap = createSinglePriceBitmap58x40(rightPriceText,
                        labelStyleMode == 2 ? photoPriceMainSize : standardPriceMainSize);
            } else if (leftPriceType == 2 && rightPriceType != 2) {
                priceBitmap = createSinglePriceBitmap58x40(leftPriceText,
                        labelStyleMode == 2 ? photoPriceMainSize : standardWholesalePriceSize);
            }

            // Nulls are replaced here because the length checks below call length() on both
            // values.
            if (articuloID == null) {
                articuloID = "";
            }
            if (codigoBarra == null) {
                codigoBarra = "";
            }

            // Only lengths are compared. An article id over 10 characters with a barcode under 10
            // swaps the two slots: id "ABCDEFGHIJKL" with barcode "XY" puts "XY" in the id slot.
            // When both are over 10, the id slot is blanked. A barcode of exactly 10 characters
            // triggers neither case.
            boolean shouldSwapArticuloAndBarcode = articuloID.length() > 10 && codigoBarra.length() < 10;
            boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;
            String displayArticuloID = bothTooLong ? "" : (shouldSwapArticuloAndBarcode ? codigoBarra : articuloID);
            String displayBarcode = shouldSwapArticuloAndBarcode ? articuloID : codigoBarra;
            boolean showArticuloID = showArticulo && !bothTooLong;
            // The id slot gets an empty string unless showArticulo is true and the both-long case
            // did not apply; the note and the barcode are passed in every case.
            Bitmap bottomBitmap = createStandardBottomLayout58x40(showArticuloID ? displayArticuloID : "",
                    beizhu, displayBarcode);

            int bottomHeight = bottomBitmap != null ? bottomBitmap.getHeight() : 0;
            // 照片模式在价格与底部信息之间留出24px
            int gapAfterPrice = labelStyleMode == 2 && priceBitmap != null ? 24 : 0;
            int bottomShift = bottomBitmap != null ? 10 : 0;

            if (priceBitmap != null) {
                // This is the height left after the title and name, the photo gap, the bottom
                // block and its 10px shift, and never less than 1. Example: a 320px canvas,
                // currentY 60, photo mode and an 80px bottom block give 320-60-24-80-10 = 146px.
                int availablePriceHeight = Math.max(1,
                        labelHeight - (int) Math.ceil(currentY) - gapAfterPrice - bottomHeight - bottomShift);
                Bitmap drawPriceBitmap = priceBitmap;
                if (priceBitmap.getHeight() != availablePriceHeight) {
                    // Scaling to the full 384px width and the available height stretches or
                    // squashes the band, so its aspect ratio is not kept.
                    drawPriceBitmap = Bitmap.createScaledBitmap(priceBitmap, labelWidth, availablePriceHeight, true);
                }
                Log.d("PrintService", "Sunmi价格区域高度调整: 模式=" + labelStyleMode
                        + ", 原始=" + priceBitmap.getHeight()
                        + "px, 调整后=" + drawPriceBitmap.getHeight()
                        + "px, 可用=" + availablePriceHeight
                        + "px, 底部信息上移=" + bottomShift + "px");
                canvas.drawBitmap(drawPriceBitmap, 0, currentY, null);
                currentY += drawPriceBitmap.getHeight();
            }

            // The photo gap is added only after the band, which leaves blank space above the
            // bottom block.
            float contentEndY = currentY + gapAfterPrice;

            if (bottomBitmap != null) {
                // The bottom block is squeezed only when at least 1px but less than its height
                // remains; with nothing left it is skipped and contentEndY does not move.
                int remainingHeight = labelHeight - (int) Math.ceil(contentEndY);
                Bitmap drawBottomBitmap = bottomBitmap;
                if (remainingHeight < bottomBitmap.getHeight() && remainingHeight > 0) {
                    drawBottomBitmap = Bitmap.createScaledBitmap(bottomBitmap, labelWidth, remainingHeight, true);
                }
                if (remainingHeight > 0) {
                    canvas.drawBitmap(drawBottomBitmap, 0, contentEndY, null);
                    contentEndY += drawBottomBitmap.getHeight();
                }
            }

            // The used height is clamped to between 1 and labelHeight, and a shorter result is a
            // crop taken from the top of the canvas: content ending at 309.4 gives a 384x310
            // bitmap.
            int outputHeight = Math.min(labelHeight, Math.max(1, (int) Math.ceil(contentEndY)));
            Bitmap outputBitmap = outputHeight == labelHeight
                    ? fullBitmap
                    : Bitmap.createBitmap(fullBitmap, 0, 0, labelWidth, outputHeight);
            Log.d("PrintService", "Sunmi 58x40整张标签位图: 模式=" + labelStyleMode
                    + ", 画布=" + labelWidth + "x" + labelHeight
                    + ", 实际输出=" + labelWidth + "x" + outputHeight
                    + ", 内容结束Y=" + contentEndY);
            return outputBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建Sunmi 58x40整张标签位图失败: " + e.getMessage(), e);
            return null;
        }
    }

    /*
     * Renders parts of a 58x40 label as white 384-pixel-wide ARGB bitmaps and sends them to the
     * printer service held by the activity. The price bitmap and the spacer are built by their own
     * helpers. The bottom strip puts ellipsized text on the left and a barcode on the right, encoded
     * with ZXing. Two other helpers draw bar strips by hand from the characters of the data. The print
     * methods try the single composed bottom image first, and print a left-column image plus a
     * separate barcode when that image cannot be built.
     */
    /**
     * Treats y as the top of the line rather than the baseline and returns the top of the next
     * line. Example: y=10, ascent=-18, descent=5 gives baseline 28 and returns 34. When centred
     * with labelWidth 384, a 100px text starts at x=142; text wider than the label is clamped to
     * x=0.
     */
    private float drawFullLabelTextLine(Canvas canvas, String text, Paint paint, float y, int labelWidth,
                                        boolean centerAlign) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float drawY = y - fm.ascent;
        float x = 0.0F;
        if (centerAlign) {
            x = Math.max(0.0F, ((float) labelWidth - paint.measureText(text)) / 2.0F);
        }
        canvas.drawText(text, x, drawY, paint);
        return drawY + fm.descent + 1.0F;
    }

    /**
     * Returns null for null, blank or failed input, so callers must skip printing in that case.
     */
    private Bitmap createSinglePriceBitmap58x40(String priceText, int priceFontSize) {
        try {
            String text = priceText == null ? "" : priceText.trim();
            if (text.isEmpty()) return null;
            Paint pricePaint = new Paint();
            pricePaint.setAntiAlias(true);
            pricePaint.setColor(Color.BLACK);
            pricePaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Clamps the starting size to 40..120: a priceFontSize of 30 gives 40 and 200
            // gives 120, before any shrinking to fit.
            int textSize = Math.max(40, Math.min(priceFontSize, 120));
            pricePaint.setTextSize(textSize);
            // Leaves one pixel on each side of the 384px width; shrinkPaintToFit is given a 32f
            // floor as its last argument.
            final int targetWidth = 384 - 2;
            shrinkPaintToFit(pricePaint, text, targetWidth, 32f);

            Paint.FontMetrics fm = pricePaint.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;
            // The height is the font's full ascent-to-descent span plus one pixel above and below,
            // and never less than 1.
            int imageHeight = Math.max(1, (int) Math.ceil(lineHeight + 2f));
            Bitmap bitmap = Bitmap.createBitmap(384, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float textWidth = pricePaint.measureText(text);
            float startX = Math.max(0f, (384f - textWidth) / 2f);
            // The ascent is negative, so subtracting it puts the glyph tops one pixel below the
            // bitmap's top edge.
            float y = 1f - fm.ascent;
            canvas.drawText(text, startX, y, pricePaint);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建58x40单价位图失败: " + e.getMessage(), e);
            return null;
        }
    }

    private void printReferenceBottomLayout58x40(String title, String lowerLine, String barcodeData,
                                                 boolean showProductColumn, String price, String unitName, String currency, int currencyPosition) throws Exception {
        // The left column and the barcode always go out as two separate print jobs here, unlike
        // the unified layout.
        Bitmap leftComposed = createLeftSectionVertical(title, lowerLine, showProductColumn, price, unitName, currency, currencyPosition);
        if (leftComposed != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(leftComposed, null);
        }
        printLabelBarcodeAuto(barcodeData, 2, 30);
    }

    private void printUnifiedBottomLayout58x40(String title, String lowerLine, String barcodeData,
                                               boolean showProductColumn, String price, String unitName, String currency, int currencyPosition) throws Exception {
        // With the product column hidden the title is blanked, so only the lower line appears on
        // the left.
        String displayTitle = showProductColumn ? (title == null ? "" : title) : "";
        Bitmap leftComposed = createStandardBottomLayout58x40(displayTitle, lowerLine, barcodeData);
        if (leftComposed != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(leftComposed, null);
            // The standard image already contains the barcode, so returning here keeps the barcode
            // from printing a second time.
            return;
        }
        // 兜底：左侧合成图+条码分段打印
        Bitmap fallbackLeft = createLeftSectionVertical(title, lowerLine, showProductColumn, price, unitName, currency, currencyPosition);
        if (fallbackLeft != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(fallbackLeft, null);
        }
        printLabelBarcodeAuto(barcodeData, 2, 30);
    }

    /**
     * Lays out a 384x58 strip with text in x 0..140 and the barcode in x 144..384 at rows 2..31.
     * The barcode digits sit centred under it with their baseline at y=52. Any exception,
     * including a second failed encode, returns null so the caller can fall back.
     */
    private Bitmap createStandardBottomLayout58x40(String title, String lowerLine, String barcodeData) {
        try {
            final int width = 384;
            final int height = 58;
            final float textMaxWidth = 140;

            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);

            Paint lowerLinePaint = new Paint();
            lowerLinePaint.setTextSize(18);
            lowerLinePaint.setAntiAlias(true);
            lowerLinePaint.setTypeface(Typeface.DEFAULT);
            lowerLinePaint.setColor(Color.BLACK);

            Paint numberPaint = new Paint();
            numberPaint.setTextSize(20);
            numberPaint.setAntiAlias(true);
            numberPaint.setTypeface(Typeface.MONOSPACE);
            numberPaint.setTextAlign(Paint.Align.CENTER);
            numberPaint.setColor(Color.BLACK);

            Bitmap standardImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(standardImage);
            canvas.drawColor(Color.WHITE);

            String titleText = (title == null) ? "" : title.trim();
            String lowerLineText = (lowerLine == null) ? "" : lowerLine.trim();

            String displayTitle = ellipsizeStandardText(titleText, titlePaint, textMaxWidth);
            String displayLowerLine = ellipsizeStandardText(lowerLineText, lowerLinePaint, textMaxWidth);

            if (!displayTitle.isEmpty()) {
                // These are baselines, not tops: the title's baseline is at y=20 and the lower
                // line's at y=52.
                canvas.drawText(displayTitle, 0, 20, titlePaint);
            }
            if (!displayLowerLine.isEmpty()) {
                canvas.drawText(displayLowerLine, 0, 52, lowerLinePaint);
            }

            String validBarcode = barcodeData == null ? "" : barcodeData.trim();
            BarcodeFormat detectedFormat = BarcodeFormat.CODE_128;

            if (!validBarcode.isEmpty()) {
                // 按位数推断EAN/UPC格式，其余使用CODE128
                if (validBarcode.matches("\\d{13}")) {
                    detectedFormat = BarcodeFormat.EAN_13;
                } else if (validBarcode.matches("\\d{8}")) {
                    detectedFormat = BarcodeFormat.EAN_8;
                } else if (validBarcode.matches("\\d{12}")) {
                    detectedFormat = BarcodeFormat.UPC_A;
                }
                final int BC_W = 240;
                final int BC_H = 30;
                final int BC_X = 144;
                final int BC_Y = 2;
                BitMatrix matrix;
                try {
                    // Only the first 240 columns and 30 rows of the matrix are read by the drawing
                    // loop.
                    matrix = new MultiFormatWriter().encode(validBarcode, detectedFormat, BC_W, BC_H);
                } catch (Exception ex) {
                    // 指定格式编码失败时回退到CODE_128
                    Log.w("PrintService", "Sunmi标准组合图条码格式回退CODE128: " + ex.getMessage());
                    detectedFormat = BarcodeFormat.CODE_128;
                    matrix = new MultiFormatWriter().encode(validBarcode, detectedFormat, BC_W, BC_H);
                }
                Paint blackPaint = new Paint();
                blackPaint.setColor(Color.BLACK);
                blackPaint.setStyle(Paint.Style.FILL);
                blackPaint.setAntiAlias(false);
                // Copies the matrix pixel by pixel with antialiasing off, so bars keep hard edges
                // on the thermal output.
                for (int row = 0; row < BC_H; row++) {
                    for (int col = 0; col < BC_W; col++) {
                        if (matrix.get(col, row)) {
                            canvas.drawPoint(BC_X + col, BC_Y + row, blackPaint);
                        }
                    }
                }

                // Centre-aligned paint with x=264 centres the digits under the bars; the baseline
                // is 2+30+20=52, which shares its row with the lower text line.
                float numberX = BC_X + BC_W / 2f;
                float numberY = BC_Y + BC_H + 20f;
                canvas.drawText(validBarcode, numberX, numberY, numberPaint);
            }

            Log.d("PrintService", "Sunmi 58x40统一底部组合图: 货号=" + displayTitle + ", 备注=" + displayLowerLine + ", 条码=" + validBarcode + ", 格式=" + detectedFormat + ", 尺寸=" + width + "x" + height);
            return standardImage;
        } catch (Exception e) {
            Log.e("PrintService", "创建Sunmi 58x40统一底部组合图失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Drops one trailing character at a time until the text plus "..." fits maxWidth. When not
     * even one character fits, it returns an empty string rather than a bare "...".
     */
    private String ellipsizeStandardText(String text, Paint paint, float maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (paint.measureText(text) <= maxWidth) return text;
        String res = text;
        while (!res.isEmpty() && paint.measureText(res + "...") > maxWidth) {
            res = res.substring(0, res.length() - 1);
        }
        return res.isEmpty() ? "" : (res + "...");
    }

    /**
     * Draws the title and upper line in a 164px column starting at x=10, and hand-drawn bars from
     * x=224. The digits are centred in a 180px box starting at x=214. Example heights: title
     * 20*1.2=24, main 21, number 16, right side 16+50+5=71. The left side is 24+21+5=50, so the
     * height is max(50,71)+10=81; without a title it is still 81.
     */
    private Bitmap createBottomLayout58x40(String title, String upperLine, String barcodeData, boolean showTitle) {
        try {
            Paint titlePaint = new Paint();
            titlePaint.setTextSize(20);
            titlePaint.setAntiAlias(true);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(Color.BLACK);
            Paint mainPaint = new Paint();
            mainPaint.setTextSize(18);
            mainPaint.setAntiAlias(true);
            mainPaint.setTypeface(Typeface.DEFAULT);
            mainPaint.setColor(Color.BLACK);
            Paint numberPaint = new Paint();
            numberPaint.setTextSize(14);
            numberPaint.setAntiAlias(true);
            numberPaint.setTypeface(Typeface.MONOSPACE);
            numberPaint.setColor(Color.BLACK);
            int titleHeight = showTitle ? (int) (titlePaint.getTextSize() * 1.2f) : 0;
            int mainHeight = (int) (mainPaint.getTextSize() * 1.2f);
            int numberHeight = (int) (numberPaint.getTextSize() * 1.2f);
            int rightHeight = numberHeight + 50 + 5;
            int height = Math.max(titleHeight + mainHeight + 5, rightHeight) + 10;
            int width = 384;
            float maxTextWidth = 164;
            Bitmap mixedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mixedImage);
            canvas.drawColor(Color.WHITE);
            int currentY = 10;
            if (showTitle) {
                String displayTitle = title;
                float titleWidth = titlePaint.measureText(displayTitle);
                if (titleWidth > maxTextWidth) {
                    // The first pass measures the bare title and later passes measure it with
                    // "..." appended, so the ellipsis is added only after the loop ends.
                    while (titleWidth > maxTextWidth && displayTitle.length() > 0) {
                        displayTitle = displayTitle.substring(0, displayTitle.length() - 1);
                        titleWidth = titlePaint.measureText(displayTitle + "...");
                    }
                    displayTitle = displayTitle + "...";
                }
                // A baseline at 0.8 of the line height approximates the ascent, so the title's top
                // lands near y=10.
                canvas.drawText(displayTitle, 10, titleHeight * 0.8f + 10, titlePaint);
                // Moves the upper line below the title; without a title it starts at y=10.
                currentY = titleHeight + 5 + 10;
            }
            if (upperLine != null && !upperLine.isEmpty()) {
                String display = upperLine;
                float lineWidth = mainPaint.measureText(display);
                if (lineWidth > maxTextWidth) {
                    while (lineWidth > maxTextWidth && display.length() > 0) {
                        display = display.substring(0, display.length() - 1);
                        lineWidth = mainPaint.measureText(display + "...");
                    }
                    display = display + "...";
                }
                canvas.drawText(display, 10, currentY + mainHeight * 0.8f, mainPaint);
            }
            // Centres the bar block and its digits vertically. With height 81 and rightHeight 71
            // this gives (81-71)/2+5 = 10.
            int barcodeY = (height - rightHeight) / 2 + 5;
            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setStyle(Paint.Style.FILL);
            float barTop = barcodeY;
            float barBottom = barcodeY + 50;
            // 简易条码：按字符值模4选择条纹组合
            float currentX = 224;
            // Stops once x reaches 374, so long data is cut off on the right. Each character
            // advances 16 or 18px including the 2px gap, so roughly eight or nine characters fit.
            for (int i = 0; i < barcodeData.length() && currentX < width - 10; i++) {
                char c = barcodeData.charAt(i);
                // Characters below '0' give a negative remainder, hit the default case and only
                // add the 2px gap. Example: '7' gives 3, which draws 4, 4 and 2px bars and
                // advances 18px.
                int value = (c - '0') % 4;
                switch (value) {
                    case 0:
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        break;
                    case 1:
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        break;
                    case 2:
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        break;
                    case 3:
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barTop, currentX + 4, barBottom, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barTop, currentX + 2, barBottom, barcodePaint);
                        currentX += 4;
                        break;
                    default:
                        break;
                }
                currentX += 2;
            }
            int barcodeNumberWidth = 180;
            float textWidth = numberPaint.measureText(barcodeData);
            // Centres the digits in the 180px box: a 100px-wide number starts at 214+40=254.
            float textX = 214 + (barcodeNumberWidth - textWidth) / 2.0f;
            canvas.drawText(barcodeData, textX, barcodeY + 50 + numberHeight * 0.8f, numberPaint);
            return mixedImage;
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm底部布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Draws a 300x115 strip with bars in rows 5..74 and the data text centred on baseline 100.
     */
    private Bitmap createCustomBarcodeBitmap(String data) {
        try {
            int barcodeWidth = 300;
            int barcodeHeight = 115;
            int topMargin = 5;
            int barcodeAreaHeight = 70;
            Bitmap barcodeBitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            canvas.drawColor(Color.WHITE);
            Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStyle(Paint.Style.FILL);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            int startX = 5;
            int endX = barcodeWidth - 5;
            // Each character takes eight modules plus a half-module gap, so the len*8.5 modules
            // are spread between startX and endX. Example: 10 characters give about 3.41px
            // modules, and the last character ends before x reaches endX.
            float barWidth = (float) (endX - startX) / (data.length() * 8.5f);
            float currentX = startX;
            for (int i = 0; i < data.length() && currentX < endX; i++) {
                char c = data.charAt(i);
                int code = 0;
                if (Character.isDigit(c)) {
                    code = c - '0';
                } else {
                    // Letters map from 'A' to 10, so 'F' is 15 and 'Z' is 35. Punctuation gives
                    // negative codes, such as -10 for '-'; getBarPattern wraps any of these into
                    // range.
                    code = Character.toUpperCase(c) - 'A' + 10;
                }
                int[] pattern = getBarPattern(code);
                for (int j = 0; j < pattern.length && currentX < endX; j++) {
                    if (pattern[j] == 1) {
                        canvas.drawRect(currentX, topMargin, currentX + barWidth, topMargin + barcodeAreaHeight, blackPaint);
                    }
                    currentX += barWidth;
                }
                // The half-module gap between characters is always left blank.
                currentX += barWidth * 0.5f;
            }
            canvas.drawText(data, barcodeWidth / 2.0f, 100, textPaint);
            Log.d("PrintService", "成功创建自定义条码图像，数据: " + data);
            return barcodeBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建自定义条码图像失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Selects one of 16 eight-entry rows. Each 1 draws a module-wide bar and each 0 leaves a gap.
     */
    private int[] getBarPattern(int value) {
        int[][] patterns = {
                {1, 1, 0, 1, 0, 0, 1, 0},
                {1, 0, 1, 1, 0, 1, 0, 0},
                {1, 0, 0, 1, 1, 1, 0, 0},
                {1, 1, 1, 1, 0, 0, 0, 1},
                {1, 0, 1, 0, 0, 1, 1, 0},
                {1, 1, 0, 0, 0, 1, 0, 1},
                {1, 0, 0, 0, 1, 1, 0, 1},
                {1, 0, 0, 0, 1, 0, 1, 1},
                {1, 1, 0, 0, 1, 0, 0, 1},
                {1, 0, 1, 0, 1, 0, 0, 1},
                {1, 1, 0, 1, 0, 1, 0, 0},
                {1, 0, 0, 1, 0, 1, 1, 0},
                {1, 1, 1, 0, 0, 0, 1, 0},
                {1, 0, 1, 1, 1, 0, 0, 0},
                {1, 1, 0, 0, 1, 1, 0, 0},
                {1, 0, 0, 0, 0, 1, 1, 1}
        };
        if (value >= 0 && value < patterns.length) {
            return patterns[value];
        }
        // Wraps out-of-range codes with floorMod so negatives stay non-negative: 35 maps to 3 and
        // -10 maps to 6.
        return patterns[Math.floorMod(value, patterns.length)];
    }

    /**
     * A height of zero or less makes createBitmap throw, which is caught here and returns null.
     */
    private Bitmap makeTopSpacer(int heightPx) {
        try {
            final int width = 384;
            Bitmap spacer = Bitmap.createBitmap(width, heightPx, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(spacer);
            c.drawColor(Color.WHITE);
            Log.d("PrintService", "成功创建顶部间距Bitmap，高度: " + heightPx + "px");
            return spacer;
        } catch (Exception e) {
            Log.e("PrintService", "创建顶部间距Bitmap失败: " + e.getMessage(), e);
            return null;
        }
    }

    private void installApk(String filePath, String fileName, MethodChannel.Result result) {
        ApkInstaller.install(this, filePath, fileName, result);
    }
}
