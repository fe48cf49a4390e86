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

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", android.content.Context.MODE_PRIVATE, null);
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
            boolean columnExists = false;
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
                                columnExists = true;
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
            if (!columnExists) {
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

}
