/*
 * Hosts the Flutter UI and connects it to native device services. onCreate starts a cleanup
 * service, sets up printer power management and a debug directory, and starts a background update
 * of the wktech.db schema. It then registers method channels for printing, the device ID, APK
 * install, scanning, POS and list printing, the LAN multicast lock and closing the app. Each
 * channel handler sends known method names to a helper that answers the Dart caller through its
 * Result, and answers notImplemented for any other name. A deferred print request is kept as a
 * call/result pair that can later be replayed or rejected. One lazily created multicast lock is
 * shared by the acquire and release requests.
 */
package com.example.mistoer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class HiposActivity extends FlutterActivity {
    /**
     * Null until the first acquire request creates it; it is then reused, so release always acts
     * on the same lock instance that acquire took.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;
    
    // 等待中的打印任务
    private MethodCall pendingPrintCall = null;
    /**
     * Kept as a pair with pendingPrintCall; executePendingPrintTask needs both to be non-null, and
     * both are always cleared together so the stored Result is answered at most once from here.
     */
    private MethodChannel.Result pendingPrintResult = null;
    
    /**
     * 执行等待中的打印任务
     */
    private void executePendingPrintTask() {
        // With nothing queued, it returns without touching either field, so extra calls do
        // nothing.
        if (pendingPrintCall == null || pendingPrintResult == null) {
            return;
        }
        
        Log.d("PrintService", "执行等待中的打印任务");
        
        // 重新执行打印预检
        try {
            // The precheck runs again before replay. Any exception it throws skips both print
            // branches and reaches the Dart caller as PRINTER_NOT_READY with the exception
            // message.
            checkPrinterBeforePrint();
            
            // 根据任务类型执行打印
            if (pendingPrintCall.method.equals("printImageBytes")) {
                handlePrintImageBytesInternal(pendingPrintCall, pendingPrintResult);
            } else if (pendingPrintCall.method.equals("printLabel")) {
                handlePrintLabelInternal(pendingPrintCall, pendingPrintResult);
            }
        } catch (Exception e) {
            Log.e("PrintService", "等待中的打印任务预检失败: " + e.getMessage(), e);
            pendingPrintResult.error("PRINTER_NOT_READY", e.getMessage(), null);
        }
        
        // 清除等待任务
        pendingPrintCall = null;
        pendingPrintResult = null;
    }
    
    /**
     * 取消等待中的打印任务
     */
    private void cancelPendingPrintTask(String reason) {
        // Acts only when a result is waiting. It answers that caller with PERMISSION_DENIED and
        // the given reason, then drops the queued call so executePendingPrintTask cannot replay it
        // afterwards.
        if (pendingPrintResult != null) {
            pendingPrintResult.error("PERMISSION_DENIED", reason, null);
            pendingPrintCall = null;
            pendingPrintResult = null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested on every onCreate, so a recreated Activity asks for the service again;
        // startService has no effect on an already running service beyond delivering the intent.
        startService(new Intent(this, K60TaskCleanupService.class));
        Log.d("PrintService", "应用启动，存储权限状态: " + (hasStoragePermission() ? "已授予" : "未授予"));

        // 初始化打印机电源管理
        initPrinterPowerManagement();
        ensurePrinterDebugDirectory();

        // 数据库操作放到后台线程执行，不阻塞主线程启动
        new Thread(this::updateDatabaseSchema, "wktech-db-migration").start();

        Log.d("PrintService", "K60打印机将在Activity进入前台时初始化");

        // 注册打印方法通道
        MethodChannel printChannel = new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "com.example.mistoer/print"
            );

        // Print channel: printLabel, printReceipt and printImageBytes each go to their own
        // handler, which receives the Result and must answer it.
        printChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("printLabel")) {
                            handlePrintLabel(call, result);
                        } else if (call.method.equals("printReceipt")) {
                            handlePrintReceipt(call, result);
                        } else if (call.method.equals("printImageBytes")) {
                            handlePrintImageBytes(call, result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        // Channel names are local constants; the Dart side must use exactly the same strings or
        // its calls reach no handler.
        final String SERIAL_CHANNEL = "com.example.mistoer/serial";


        MethodChannel serialChannel = new MethodChannel(

                getFlutterEngine().getDartExecutor().getBinaryMessenger(),

                SERIAL_CHANNEL

        );


        // getSerial and getDeviceSerial are aliases that return the same getAndroidId value. A
        // null ID becomes an UNAVAILABLE error instead of a null success.
        serialChannel.setMethodCallHandler((call, result) -> {

            if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {

                String serial = getAndroidId();

                if (serial != null) {

                    result.success(serial);

                } else {

                    result.error("UNAVAILABLE", "Failed to get Android ID", null);

                }

            } else {

                result.notImplemented();

            }

        });


        final String INSTALL_CHANNEL = "com.example.mistoer/install";

        MethodChannel installChannel = new MethodChannel(

                getFlutterEngine().getDartExecutor().getBinaryMessenger(),

                INSTALL_CHANNEL

        );


        // filePath and fileName are read without checks and are null if the Dart side leaves them
        // out; installApk gets them as they are and answers through result itself.
        installChannel.setMethodCallHandler((call, result) -> {

            if (call.method.equals("installApk")) {

                String filePath = call.argument("filePath");

                String fileName = call.argument("fileName");

                installApk(filePath, fileName, result);

            } else {

                result.notImplemented();

            }

        });

        // 注册扫码方法通道
        MethodChannel scanChannel = new MethodChannel(
                getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "com.example.mistoer/scan"
            );
        // startScan receives only the Result, so any arguments sent with the startScan call are
        // ignored.
        scanChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if (call.method.equals("startScan")) {
                            startScan(result);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        // 注册POS打印方法通道
        final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
        MethodChannel posChannel = new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            POS_PRINT_CHANNEL
        );
        // printReceipt on this channel goes to handlePOSPrintReceipt, not to the
        // handlePrintReceipt used by the print channel, even though the method name is the same.
        posChannel.setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    if (call.method.equals("printReceipt")) {
                        handlePOSPrintReceipt(call, result);
                    } else if (call.method.equals("checkPrinterStatus")) {
                        checkPrinterStatus(result);
                    } else if (call.method.equals("getPrinterMode")) {
                        Log.d("PrinterService", "收到getPrinterMode调用");
                        getPrinterMode(result);
                    } else if (call.method.equals("setPaperMode")) {
                        setPaperMode(call, result);
                    } else {
                        result.notImplemented();
                    }
                }
            });
        
        // 注册列表打印方法通道
        final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
        MethodChannel listChannel = new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            LIST_PRINT_CHANNEL
        );
        // This channel reuses handlePOSPrintReceipt, so printReceipt on listprint behaves exactly
        // like printReceipt on POSprint; it exposes no other methods.
        listChannel.setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    if (call.method.equals("printReceipt")) {
                        handlePOSPrintReceipt(call, result);
                    } else {
                        result.notImplemented();
                    }
                }
            });

        // 注册局域网发现组播锁通道
        final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
        MethodChannel lanDiscoveryChannel = new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            LAN_DISCOVERY_CHANNEL
        );
        // Acquire answers through its helper, which may report an error. Release always answers
        // true, even when no lock was held or the release failed and was only logged.
        lanDiscoveryChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("acquireMulticastLock")) {
                acquireLanDiscoveryMulticastLock(result);
            } else if (call.method.equals("releaseMulticastLock")) {
                releaseLanDiscoveryMulticastLock();
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
        
        // 注册应用控制通道（用于完全关闭应用）
        final String APP_CONTROL_CHANNEL = "com.example.mistoer/app_control";
        MethodChannel appControlChannel = new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            APP_CONTROL_CHANNEL
        );
        // closeK60Application receives the Result and answers it itself.
        appControlChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("closeApplication")) {
                closeK60Application(result);
            } else {
                result.notImplemented();
            }
        });

        PrinterDriverControl.register(this,
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            "hipos_k60");
    }

    /**
     * Builds the lock once and caches it. It returns null only when the Wi-Fi system service is
     * unavailable; then nothing is cached and the next call tries again.
     */
    private WifiManager.MulticastLock getOrCreateLanDiscoveryLock() {
        if (lanDiscoveryLock != null) {
            return lanDiscoveryLock;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        lanDiscoveryLock = wifiManager.createMulticastLock("mistoer_lan_discovery");
        // With reference counting off, repeated acquires do not stack and a single release drops
        // the lock. Acquire and release requests from Dart therefore need not be balanced.
        lanDiscoveryLock.setReferenceCounted(false);
        return lanDiscoveryLock;
    }

    private void acquireLanDiscoveryMulticastLock(MethodChannel.Result result) {
        try {
            WifiManager.MulticastLock lock = getOrCreateLanDiscoveryLock();
            if (lock == null) {
                result.error("UNAVAILABLE", "WifiManager unavailable", null);
                return;
            }
            // When the lock is already held, acquire is skipped, so repeated acquireMulticastLock
            // calls just return true.
            if (!lock.isHeld()) {
                lock.acquire();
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
            // Does nothing if no lock was ever created or it is not held. Exceptions are only
            // logged because the channel handler reports success in every case.
            if (lanDiscoveryLock != null && lanDiscoveryLock.isHeld()) {
                lanDiscoveryLock.release();
                Log.d("LanDiscovery", "MulticastLock released");
            }
        } catch (Exception e) {
            Log.e("LanDiscovery", "Failed to release MulticastLock", e);
        }
    }

    /**
     * Adds missing columns to the prints table in wktech.db but never creates the file or the
     * table. If Flutter has not created them yet, it returns early and checks again on the next
     * onCreate. Each ALTER runs in its own try block, so one failure does not stop the others.
     */
    private void updateDatabaseSchema() {
        android.database.sqlite.SQLiteDatabase db = null;
        try {
            File dbFile = getDatabasePath("wktech.db");
            // Opening with OPEN_READWRITE alone, without a create flag, would throw on a missing
            // file; this check turns that case into a logged early return.
            if (!dbFile.exists()) {
                Log.d("DatabaseUpdate", "wktech.db 尚未由Flutter创建，跳过原生字段检查");
                return;
            }

            String dbPath = dbFile.getAbsolutePath();
            db = android.database.sqlite.SQLiteDatabase.openDatabase(dbPath, null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
            Log.d("DatabaseUpdate", "成功打开数据库");

            boolean hasPrintsTable;
            // moveToFirst is true only when the sqlite_master lookup returned a row, meaning the
            // prints table exists.
            try (Cursor tableCursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'prints' LIMIT 1", null)) {
                hasPrintsTable = tableCursor.moveToFirst();
            }
            if (!hasPrintsTable) {
                Log.d("DatabaseUpdate", "prints 表尚未由Flutter初始化，跳过原生字段检查");
                return;
            }

            boolean hasStoreNameFontSize = false;
            boolean hasDiscountLabelMode = false;
            boolean hasShowStoreName = false;
            boolean hasDualPriceLabelFontSize = false;
            boolean hasDiscountWholesalePriceFontSize = false;

            // 检查新字段是否存在
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("PRAGMA table_info(prints)", null);
                Log.d("DatabaseUpdate", "成功执行PRAGMA查询");
                if (cursor != null) {
                    int columnNameColumnIndex = cursor.getColumnIndex("name");
                    if (columnNameColumnIndex == -1) {
                        Log.e("DatabaseUpdate", "PRAGMA查询结果中没有name列");
                    } else {
                        Log.d("DatabaseUpdate", "开始检查列名");
                        while (cursor.moveToNext()) {
                            String columnName = cursor.getString(columnNameColumnIndex);
                            Log.d("DatabaseUpdate", "找到列: " + columnName);
                            if ("store_name_font_size_40x30".equals(columnName)) {
                                hasStoreNameFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 store_name_font_size_40x30 列");
                            }
                            if ("discount_label_mode".equals(columnName)) {
                                hasDiscountLabelMode = true;
                                Log.d("DatabaseUpdate", "已存在 discount_label_mode 列");
                            }
                            if ("show_store_name".equals(columnName)) {
                                hasShowStoreName = true;
                                Log.d("DatabaseUpdate", "已存在 show_store_name 列");
                            }
                            if ("dual_price_label_font_size".equals(columnName)) {
                                hasDualPriceLabelFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 dual_price_label_font_size 列");
                            }
                            if ("discount_wholesale_price_font_size".equals(columnName)) {
                                hasDiscountWholesalePriceFontSize = true;
                                Log.d("DatabaseUpdate", "已存在 discount_wholesale_price_font_size 列");
                            }
                        }
                    }
                    cursor.close();
                } else {
                    Log.e("DatabaseUpdate", "PRAGMA查询返回空游标");
                }
            } catch (Exception e) {
                Log.e("DatabaseUpdate", "PRAGMA查询失败: " + e.getMessage(), e);
            }

            // 如果不存在，添加新字段
            if (!hasStoreNameFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 store_name_font_size_40x30 列");
                    // ADD COLUMN with a DEFAULT gives existing rows that value when they are read;
                    // here 24, and 0, 1, 30 and 40 for the columns below.
                    db.execSQL("ALTER TABLE prints ADD COLUMN store_name_font_size_40x30 INTEGER DEFAULT 24");
                    Log.d("DatabaseUpdate", "成功添加 store_name_font_size_40x30 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 store_name_font_size_40x30 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDiscountLabelMode) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_label_mode 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_label_mode INTEGER DEFAULT 0");
                    Log.d("DatabaseUpdate", "成功添加 discount_label_mode 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_label_mode 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasShowStoreName) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 show_store_name 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN show_store_name INTEGER DEFAULT 1");
                    Log.d("DatabaseUpdate", "成功添加 show_store_name 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 show_store_name 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDualPriceLabelFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 dual_price_label_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN dual_price_label_font_size INTEGER DEFAULT 30");
                    Log.d("DatabaseUpdate", "成功添加 dual_price_label_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 dual_price_label_font_size 列失败: " + e.getMessage(), e);
                }
            }
            if (!hasDiscountWholesalePriceFontSize) {
                try {
                    Log.d("DatabaseUpdate", "尝试添加 discount_wholesale_price_font_size 列");
                    db.execSQL("ALTER TABLE prints ADD COLUMN discount_wholesale_price_font_size INTEGER DEFAULT 40");
                    Log.d("DatabaseUpdate", "成功添加 discount_wholesale_price_font_size 列");
                } catch (Exception e) {
                    Log.e("DatabaseUpdate", "添加 discount_wholesale_price_font_size 列失败: " + e.getMessage(), e);
                }
            }
            // These three columns have no flags above; any existence check for them happens inside
            // ensurePrintsColumn, which gets the column name and its type-and-default clause.
            ensurePrintsColumn(
                db,
                "standard_wholesale_price_font_size",
                "INTEGER DEFAULT 80"
            );
            ensurePrintsColumn(
                db,
                "standard_retail_price_label_font_size",
                "INTEGER DEFAULT 30"
            );
            ensurePrintsColumn(
                db,
                "standard_wholesale_price_label_font_size",
                "INTEGER DEFAULT 30"
            );
        } catch (Exception e) {
            // Failures in opening the database or finding the table end up here and are only
            // logged; the finally block still runs.
            Log.e("DatabaseUpdate", "检查或更新数据库结构时出错: " + e.getMessage(), e);
        } finally {
            // Closing in finally releases the handle on every path, including the two early skip
            // returns above.
            if (db != null && db.isOpen()) {
                db.close();
                Log.d("DatabaseUpdate", "数据库操作完成并关闭");
            }
        }
    }

}
