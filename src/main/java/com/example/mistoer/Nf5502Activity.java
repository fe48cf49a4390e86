/*
 * Bridges a Flutter app to a PrintUtil thermal printer, scanner input and a few device services
 * through named method channels registered in onCreate. Label requests read layout settings from
 * row 1 of the prints table in the local wktech.db database. They render text and bitmaps (prices,
 * store and product names, ZXing barcodes) for 30x20, 40x30 or 58x40 mm stock and send them
 * through PrintUtil. A submitted label's reply is held in currentPrintResult and answered by the
 * printer event callback, while setup and validation failures are answered directly. Receipt
 * requests read a sale's summary and detail rows and reply as soon as the content is submitted.
 * Scan codes arrive from broadcasts or keyboard-style key events and are pushed back to Dart as
 * onScanResult; the Wi-Fi multicast lock and the scan receiver are released in onDestroy.
 */
package com.example.mistoer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.lc_print_sdk.PrintUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One activity instance owns every channel handler, so all Flutter calls for printing, device ID,
 * install, scanning and LAN discovery run through the fields below; the handlers are registered
 * once per onCreate.
 */
public class Nf5502Activity extends FlutterActivity {
    /**
     * Channel names must match the strings used by the Dart side. The print, POS print and list
     * print channels all route printReceipt to handlePOSPrintReceipt, so the same receipt can be
     * requested through any of the three.
     */
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * tell the phone-state prompt apart from other permission results.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1001;
    
    /**
     * Stays null until ensurePrinterReady succeeds, and is reset to null after a failed attempt so
     * the next print call tries again. Most printing goes through PrintUtil's static methods,
     * while printGoToNextMark is called on this instance.
     */
    private PrintUtil printUtil;
    /**
     * Reply for the label print currently in flight. handlePrintLabel stores it before issuing
     * print commands, and the printer event listener answers it and clears it. Every early failure
     * path clears it before replying, so the listener cannot answer the same result a second time.
     * A second label request made before the callback overwrites it.
     */
    private MethodChannel.Result currentPrintResult;
    /**
     * Holds a getSerial reply while the phone-state permission prompt is showing;
     * onRequestPermissionsResult answers it once and resets it to null.
     */
    private MethodChannel.Result pendingSerialResult;
    
    // 扫码相关变量
    private BroadcastReceiver scanReceiver;
    /**
     * Kept as a field because both the broadcast receiver and onKeyDown push results to Dart with
     * invokeMethod on it, outside any incoming call.
     */
    private MethodChannel scanChannel;
    /**
     * Collects printable characters from keyboard-mode scans until Enter arrives; onKeyDown
     * empties it when it forwards a result.
     */
    private StringBuilder scanBuffer = new StringBuilder();
    /**
     * Created on the first acquire and reused afterwards. It is not reference counted, so one
     * release frees it however many times acquire ran.
     */
    private WifiManager.MulticastLock lanDiscoveryLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The engine is attached during super.onCreate, and every channel below takes its binary
        // messenger from getFlutterEngine, so this call has to come first.
        super.onCreate(savedInstanceState);
        
        // PrintUtil 延迟到首次打印时由 ensurePrinterReady() 初始化
        Log.d("PrintDebug", "Deferring PrintUtil initialization until first use");

        // 设置打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
            .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // printLabel replies later through the printer callback, while printReceipt
                    // replies inside its handler; any other method name is answered as not
                    // implemented.
                    if (call.method.equals("printLabel")) {
                        handlePrintLabel(call, result);
                    } else if (call.method.equals("printReceipt")) {
                        handlePOSPrintReceipt(call, result);
                    } else {
                        result.notImplemented();
                    }
                }
            });

        // 设置POS打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), POS_PRINT_CHANNEL)
            .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // checkPrinterStatus only reports whether PrintUtil could be initialised.
                    if (call.method.equals("printReceipt")) {
                        handlePOSPrintReceipt(call, result);
                    } else if (call.method.equals("checkPrinterStatus")) {
                        checkPrinterStatus(result);
                    } else {
                        result.notImplemented();
                    }
                }
            });

        // 设置列表打印通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LIST_PRINT_CHANNEL)
            .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    if (call.method.equals("printReceipt")) {
                        handlePOSPrintReceipt(call, result);
                    } else {
                        result.notImplemented();
                    }
                }
            });

        // 设置序列号通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SERIAL_CHANNEL)
            .setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    // Both method names return the same identifier. On Android 6.0 and later the
                    // phone-state permission is checked first, and the reply is deferred when it
                    // is missing.
                    if (call.method.equals("getSerial") || call.method.equals("getDeviceSerial")) {
                        // Android 6.0+ 需要运行时申请READ_PHONE_STATE权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(Nf5502Activity.this, 
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                // 保存result以便在权限授予后使用
                                pendingSerialResult = result;
                                // 请求权限
                                ActivityCompat.requestPermissions(Nf5502Activity.this, 
                                    new String[]{Manifest.permission.READ_PHONE_STATE}, 
                                    REQUEST_READ_PHONE_STATE);
                                // Returns without replying: the stored result is completed in
                                // onRequestPermissionsResult once the user answers the prompt.
                                return;
                            }
                        }
                        
                        // 权限已授予，直接获取设备ID
                        String deviceId = getDeviceIMEI();
                        // The value may be an ANDROID_ID, an IMEI or a serial, depending on API
                        // level and permission; null or empty becomes an UNAVAILABLE error.
                        if (deviceId != null && !deviceId.isEmpty()) {
                            result.success(deviceId);
                        } else {
                            result.error("UNAVAILABLE", "Failed to get Device IMEI", null);
                        }
                        return;
                    }
                    result.notImplemented();
                }
            });

        // 设置安装通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INSTALL_CHANNEL).setMethodCallHandler((call, result) -> {
            // Arguments are read as nullable strings and passed on unchecked, together with the
            // result, to ApkInstaller.install.
            if (call.method.equals("installApk")) {
                String filePath = call.argument("filePath");
                String fileName = call.argument("fileName");
                installApk(filePath, fileName, result);
            } else {
                result.notImplemented();
            }
        });

        // 设置扫码通道
        scanChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), SCAN_CHANNEL);
        // startScan succeeds at once with an empty string because scans are not polled. The
        // broadcast receiver registered at the end of onCreate, and onKeyDown, deliver each code
        // later as an onScanResult call on this channel.
        scanChannel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("startScan")) {
                // 开始监听扫码，返回空字符串（实际数据通过事件回调）
                result.success("");
            } else {
                result.notImplemented();
            }
        });

        // 设置局域网发现通道，用于获取/释放 MulticastLock
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), LAN_DISCOVERY_CHANNEL)
            .setMethodCallHandler((call, result) -> {
                // Dart acquires the lock before LAN discovery and releases it afterwards;
                // acquireLanDiscoveryMulticastLock sends its own reply, including error replies.
                if (call.method.equals("acquireMulticastLock")) {
                    acquireLanDiscoveryMulticastLock(result);
                } else if (call.method.equals("releaseMulticastLock")) {
                    releaseLanDiscoveryMulticastLock();
                    // Release always replies true, whether or not the lock was held.
                    result.success(true);
                } else {
                    result.notImplemented();
                }
            });

        // 设置扫码广播接收器
        setupScanBroadcastReceiver();
        
        // 注册打印机驱动控制通道
        PrinterDriverControl.register(this, getFlutterEngine().getDartExecutor().getBinaryMessenger(), "nf5502");
    }

    /**
     * 确保 NF5502 打印机已初始化
     * 如果之前初始化失败，这里会重新尝试一次
     */
    private synchronized boolean ensurePrinterReady() {
        // Synchronized together with this early return, so concurrent callers create and wire up
        // PrintUtil at most once; later calls return true without touching the SDK again.
        if (printUtil != null) {
            return true;
        }
        try {
            // Throwable, not just Exception, is caught below, so an SDK error thrown here also
            // leaves printUtil null and makes the caller report a printer error.
            printUtil = PrintUtil.getInstance(this);
            if (printUtil != null) {
                // The listener is installed once, together with the instance. It reads
                // currentPrintResult at callback time, so it answers whichever label request is
                // pending then. It drops callbacks that arrive when none is pending, for example
                // after a receipt print.
                PrintUtil.setPrintEventListener(new PrintUtil.PrinterBinderListener() {
                    @Override
                    public void onPrintCallback(int code) {
                        if (currentPrintResult != null) {
                            handlePrintCallback(code, currentPrintResult);
                            currentPrintResult = null;
                        }
                    }

                    @Override
                    public void onVersion(String version) {
                        Log.d("PrintDebug", "Printer version: " + version);
                    }
                });
                return true;
            }
            // A null instance is not cached, so the next print call attempts initialisation again.
            Log.w("PrintDebug", "PrintUtil instance is null");
            return false;
        } catch (Throwable t) {
            Log.e("PrintDebug", "Failed to initialize PrintUtil", t);
            printUtil = null;
            return false;
        }
    }

    /**
     * 获取或创建 MulticastLock
     */
    private WifiManager.MulticastLock getOrCreateLanDiscoveryLock() {
        // Lazy creation keeps a single lock object for the activity, so acquire and release always
        // act on the same lock.
        if (lanDiscoveryLock != null) {
            return lanDiscoveryLock;
        }
        // The application context supplies the Wi-Fi service; a null manager makes the acquire
        // call reply UNAVAILABLE.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        lanDiscoveryLock = wifiManager.createMulticastLock("mistoer_lan_discovery");
        // With reference counting off, the isHeld check in acquire plus one release in
        // releaseLanDiscoveryMulticastLock or onDestroy is enough to balance the lock.
        lanDiscoveryLock.setReferenceCounted(false);
        return lanDiscoveryLock;
    }

    /**
     * 获取并持有局域网扫描所需的 MulticastLock。
     */
    private void acquireLanDiscoveryMulticastLock(MethodChannel.Result result) {
        try {
            WifiManager.MulticastLock lock = getOrCreateLanDiscoveryLock();
            if (lock == null) {
                result.error("UNAVAILABLE", "WifiManager unavailable", null);
                return;
            }
            // Repeated acquire requests are harmless: a held lock is left as is and the call still
            // replies true.
            if (!lock.isHeld()) {
                lock.acquire();
                Log.d("LanDiscovery", "MulticastLock acquired");
            }
            result.success(true);
        } catch (SecurityException e) {
            // Acquiring a multicast lock needs the multicast-state permission; a SecurityException
            // is reported to Dart as SECURITY rather than the generic ERROR code.
            Log.e("LanDiscovery", "Failed to acquire MulticastLock", e);
            result.error("SECURITY", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        } catch (Exception e) {
            Log.e("LanDiscovery", "Unexpected error acquiring MulticastLock", e);
            result.error("ERROR", "Failed to acquire MulticastLock: " + e.getMessage(), null);
        }
    }

    /**
     * 释放 MulticastLock，避免长时间占用。
     */
    private void releaseLanDiscoveryMulticastLock() {
        try {
            // Doing nothing when the lock was never created or is not held lets this run both from
            // the channel and from onDestroy without extra checks.
            if (lanDiscoveryLock != null && lanDiscoveryLock.isHeld()) {
                lanDiscoveryLock.release();
                Log.d("LanDiscovery", "MulticastLock released");
            }
        } catch (Exception e) {
            Log.e("LanDiscovery", "Failed to release MulticastLock", e);
        }
    }

    /**
     * Returns the first usable identifier, in an order that depends on the API level. It tries
     * ANDROID_ID on Android 10 and later, the IMEI on 8.0 and 9, and the telephony device ID below
     * 8.0. Then it tries ANDROID_ID on every level, then the build serial. Returns null when every
     * source is empty or an exception escapes the inner handlers.
     */
    private String getDeviceIMEI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+可以直接获取ANDROID_ID，无需权限
                String androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Besides null and empty, one fixed constant is rejected here, so the method goes
                // on to the later fallbacks.
                if (androidId != null && !androidId.isEmpty() && 
                    !"9774d56d682e549c".equals(androidId)) {
                    return androidId;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 尝试获取IMEI（需要READ_PHONE_STATE权限）
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // getImei needs the phone-state permission; without it the SecurityException is
                // logged and the method falls through to ANDROID_ID.
                if (telephonyManager != null) {
                    try {
                        // 尝试直接使用getImei()
                        String imei = telephonyManager.getImei();
                        if (imei != null && !imei.isEmpty()) {
                            return imei;
                        }
                    } catch (SecurityException e) {
                        Log.w("DeviceId", "No permission to get IMEI, using ANDROID_ID");
                    }
                }
            } else {
                // Android 8.0以下版本
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Same pattern for releases below 8.0, where getDeviceId is the available call.
                if (telephonyManager != null) {
                    try {
                        // 尝试直接使用getDeviceId()
                        String deviceId = telephonyManager.getDeviceId();
                        if (deviceId != null && !deviceId.isEmpty()) {
                            return deviceId;
                        }
                    } catch (SecurityException e) {
                        Log.w("DeviceId", "No permission to get IMEI, using ANDROID_ID");
                    }
                }
            }
            
            // 备选方案：使用ANDROID_ID
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Reached whenever the version branch above found nothing, on every API level.
            if (androidId != null && !androidId.isEmpty()) {
                return androidId;
            }
            
            // 最后备选方案：使用序列号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On 8.0 and later the serial needs permission, and a SecurityException leaves the
                // method to return null. Below 8.0 the static Build.SERIAL field is returned
                // without a check.
                try {
                    return Build.getSerial();
                } catch (SecurityException e) {
                    Log.w("DeviceId", "No permission to get serial number");
                }
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            Log.e("DeviceId", "Error getting device ID: " + e.getMessage());
        }
        // Callers turn null into an UNAVAILABLE error on the serial channel.
        return null;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // An empty grantResults array, which Android can deliver when the request is
            // interrupted, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，获取设备ID
                if (pendingSerialResult != null) {
                    // With permission granted, the full lookup order of getDeviceIMEI runs again,
                    // so the IMEI path can now succeed on 8.0 and 9.
                    String deviceId = getDeviceIMEI();
                    if (deviceId != null && !deviceId.isEmpty()) {
                        pendingSerialResult.success(deviceId);
                    } else {
                        pendingSerialResult.error("UNAVAILABLE", "Failed to get Device IMEI", null);
                    }
                    // Clearing the field means each stored reply is answered once, even if another
                    // permission result with the same code arrives later.
                    pendingSerialResult = null;
                }
            } else {
                // 权限被拒绝，尝试使用ANDROID_ID作为后备方案
                if (pendingSerialResult != null) {
                    // On denial only ANDROID_ID is tried; the IMEI and serial sources are skipped
                    // because they need the refused permission.
                    Log.w("DeviceId", "READ_PHONE_STATE permission denied, using ANDROID_ID as fallback");
                    String androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (androidId != null && !androidId.isEmpty()) {
                        pendingSerialResult.success(androidId);
                    } else {
                        pendingSerialResult.error("UNAVAILABLE", "Failed to get Device ID", null);
                    }
                    pendingSerialResult = null;
                }
            }
        }
    }

    private void installApk(String filePath, String fileName, MethodChannel.Result result) {
        // All work, including the reply, happens in ApkInstaller.install, with this activity as
        // context.
        ApkInstaller.install(this, filePath, fileName, result);
    }

    /**
     * Kills every running process whose name equals the package name exactly. The activity's own
     * main process matches, so once killProcess runs for it the app ends. Processes with a
     * suffixed name, such as a separate service process, are left alone.
     */
    private void terminateAppProcesses() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(getPackageName())) {
                android.os.Process.killProcess(process.pid);
            }
        }
    }

    /**
     * The label flow initialises the printer, remembers the reply and reads the label settings
     * row. It then chooses the price columns, sets paper parameters, renders one of the
     * size-specific layouts and finishes with start or printGoToNextMark. On success the reply
     * comes later from the printer callback; every error path here answers directly and clears
     * currentPrintResult first.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterReady()) {
                result.error("PRINTER_ERROR", "NF5502打印机初始化失败", null);
                return;
            }

            // 保存当前打印结果回调
            currentPrintResult = result;

            // 获取标签参数
            String productNumberLabel = call.argument("productNumberLabel"); // 备注内容
            // The *Label arguments carry caption texts, not values. At the 58x40 call below they
            // fill parameters whose names refer to prices, so check the callee before reordering
            // them.
            String productNameLabel = call.argument("productNameLabel"); // 商品名称内容
            String retailPriceLabel = call.argument("retailPriceLabel"); // 零售价标签内容
            String memberPriceLabel = call.argument("memberPriceLabel"); // 会员价标签内容
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel"); // 双排零售价标签内容
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel"); // 双排会员价标签内容

            // 基础打印参数
            String articuloID = call.argument("articuloID"); // 商品编号
            String nombreES = call.argument("nombreES"); // 商品西班牙语名称
            String codigoBarra = call.argument("codigoBarra"); // 条码
            String precioDetalle = call.argument("precioDetalle"); // 零售价
            String precioMayor = call.argument("precioMayor"); // 批发价
            String precioEspecial = call.argument("precioEspecial"); // 特殊价格
            String unidadNombre = call.argument("unidadNombre"); // 单位/SKU
            // Declared Integer, so a missing argument arrives as null and simply skips the
            // quantity price override below.
            Integer quantityPriceLevel = call.argument("quantityPriceLevel"); // 数量价格级别指示（1-6）

            // 从数据库获取标签打印设置
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            // Only row id 1 is read. Every column listed here is accessed by name below, so a
            // column dropped from this list makes getColumnIndex return -1 and the matching get
            // call fail into the PRINT_ERROR reply.
            Cursor cursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, discount_label_mode, standard_label_labe1, standard_label_labe2, double_row_label_labe1, double_row_label_labe2, dual_price_label_font_size, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, standard_price_font_size, standard_wholesale_price_font_size, standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, standard_store_name_font_size, standard_product_name_font_size, discount_price_font_size, discount_wholesale_price_font_size, discount_store_name_font_size, discount_product_name_font_size, double_row_price_font_size, double_row_store_name_font_size, double_row_product_name_font_size, show_store_name, show_articulo_id, label_40x30_mode, currency_symbol, currency_symbol_position FROM prints WHERE id = 1", null);

            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                // 无法获取数据库设置时应明确失败
                currentPrintResult = null;
                // A missing settings row fails the request before any printer parameter is
                // changed.
                result.error("DB_ERROR", "Failed to retrieve print settings from database", null);
                return;
            }

            String storeName = cursor.getString(cursor.getColumnIndex("store_name"));
            int labe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
            int labe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
            int printMode = cursor.getInt(cursor.getColumnIndex("print_mode")); // 打印模式：2=标签纸, 0=小票纸
            String remarkText = cursor.getString(cursor.getColumnIndex("beizhu")); // 备注
            int labelSize = cursor.getInt(cursor.getColumnIndex("small_labe")); // 标签尺寸：1=30x20mm, 2=40x30mm, 3=58x40mm
            int labelFontSize = cursor.getInt(cursor.getColumnIndex("font")); // 30*20mm标签价格字体
            int priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30")); // 40*30mm标签价格字体大小
            int lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30")); // 40*30mm简化模式REF后的空行数

            // 如果small_labe字段为0（旧版本遗留），自动转换为3（58x40mm）
            if (labelSize == 0) {
                // Value 0 is rewritten in the table before the cursor is closed, so the migration
                // runs once and later prints see 3 directly.
                db.execSQL("UPDATE prints SET small_labe = 3 WHERE id = 1");
                Log.d("PrintService", "旧版small_labe=0已自动迁移为58x40mm");
                labelSize = 3;
            }

            // 标签模式：0:标准标, 1:折扣标, 2:双排打印
            int discountLabelMode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));

            // 标准标模式独立参数
            String standardLabel1 = cursor.getString(cursor.getColumnIndex("standard_label_labe1")); // 标准标签label1映射
            // These mapping columns are text and are parsed with Integer.parseInt below; null or
            // non-numeric values throw and end in the PRINT_ERROR reply.
            String standardLabel2 = cursor.getString(cursor.getColumnIndex("standard_label_labe2")); // 标准标签label2映射

            // 双排打印标模式独立参数
            String doubleRowLabel1 = cursor.getString(cursor.getColumnIndex("double_row_label_labe1")); // 双排标签label1映射
            String doubleRowLabel2 = cursor.getString(cursor.getColumnIndex("double_row_label_labe2")); // 双排标签label2映射

            // 58x40标签字号设置
            int price58x40FontSize = cursor.getInt(cursor.getColumnIndex("price_font_size_58x40")); // 58x40标签单价字体大小
            int storeName58x40FontSize = cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40")); // 58x40标签店铺名字体大小
            int standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
            int standardWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
            int standardRetailPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
            int standardWholesalePriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
            int standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));
            int standardProductNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_product_name_font_size"));
            int discountPriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
            int discountWholesalePriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
            int discountStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
            // Product name sizes are clamped to 16..36 when read, so 40 becomes 36 and 10 becomes
            // 16. The other sizes are clamped later by the drawing helpers, each with its own
            // range.
            int discountProductNameFontSize = Math.max(16, Math.min(cursor.getInt(cursor.getColumnIndex("discount_product_name_font_size")), 36));
            int doubleRowPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
            int doubleRowStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
            int doubleRowProductNameFontSize = Math.max(16, Math.min(cursor.getInt(cursor.getColumnIndex("double_row_product_name_font_size")), 36));

            // 全局双排标签字号设置
            int dualPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));

            Log.d("PrintService", "NF5502字号设置：标准零售价=" + standardPriceFontSize + "，标准批发价=" + standardWholesalePriceFontSize + "，折扣零售价=" + discountPriceFontSize + "，红色价格=" + doubleRowPriceFontSize + "，红色店铺=" + doubleRowStoreNameFontSize + "，红色商品=" + doubleRowProductNameFontSize);

            // 读取店名显示设置
            boolean showStoreName = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
            // Only the value 1 turns a flag on; 0, null or any other value hides the item.
            boolean showArticuloId = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;
            int label40x30Mode = cursor.getInt(cursor.getColumnIndex("label_40x30_mode")); // 40*30mm标签模式（1=简化模式）
            String currencySymbol = cursor.getString(cursor.getColumnIndex("currency_symbol")); // 40*30mm标签货币符号
            int currencySymbolPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position")); // 40*30mm标签货币符号显示位置

            // 根据折扣标模式选择使用哪个label值
            int actualLabel1 = labe1;
            // These defaults come from labe1 and labe2 and stay in effect for discount mode 1 and
            // any unknown mode value; modes 0 and 2 replace them with their own mapping columns.
            int actualLabel2 = labe2;

            if (discountLabelMode == 0) { // 标准标模式
                actualLabel1 = Integer.parseInt(standardLabel1);
                actualLabel2 = Integer.parseInt(standardLabel2);
            } else if (discountLabelMode == 2) { // 双排打印模式
                actualLabel1 = Integer.parseInt(doubleRowLabel1);
                actualLabel2 = Integer.parseInt(doubleRowLabel2);
            }

            // 数量价格选择逻辑 - 1到6整数区间
            if (quantityPriceLevel != null && quantityPriceLevel >= 1 && quantityPriceLevel <= 6) {
                // Quantity levels 1 to 6 override the mapping only on 58x40 stock outside discount
                // mode. Level 1 sets (2,1), which the standard layout prints as the single retail
                // price; levels 2 to 6 set (1,1), which selects the two-price layout. A null
                // level, or one outside 1..6, keeps the mapping from the database.
                if (labelSize == 3 && discountLabelMode != 1) {
                    // 强制单价打印
                    if (quantityPriceLevel == 1) {
                        actualLabel1 = 2;
                        actualLabel2 = 1;
                    } else {
                        actualLabel1 = 1;
                        actualLabel2 = 1;
                    }
                }
            }

            // All settings have been copied to locals, so the cursor and database are closed
            // before any printer call.
            cursor.close();
            db.close();

            // 设置打印参数
            if (printMode == 0) {
                // 小票纸模式：关闭黑标检测，回纸距离20
                PrintUtil.printEnableMark(false); // 关闭黑标检测
                // Receipt paper gets mark detection off and a short unwind length of 20, the same
                // values setup58x40LabelParameters applies in thermal mode.
                PrintUtil.printConcentration(25); // 打印浓度25
                PrintUtil.setUnwindPaperLen(20);
                Log.d("PrintService", "小票纸模式：关闭黑标检测，回纸距离=20");

            } else if (printMode == 2) {
                // 标签纸模式：开启黑标检测，根据标签尺寸和折扣标模式设置回纸距离
                PrintUtil.printEnableMark(true);  // 开启黑标检测
                PrintUtil.printConcentration(25); // 打印浓度25
                
                int unwindPaperLen;
                // Only standard 58x40 labels use 78; all other sizes and modes on label paper use
                // 70. setup58x40LabelParameters recomputes the same value on the 58x40 path.
                if (labelSize == 3 && discountLabelMode == 0) {
                    // 58*40mm标签且为标准标模式：回纸距离为78
                    unwindPaperLen = 78;
                } else {
                    // 其他情况：回纸距离为70
                    unwindPaperLen = 70;
                }
                PrintUtil.setUnwindPaperLen(unwindPaperLen);
                Log.d("PrintService", "标签纸模式：开启黑标检测，回纸距离=" + unwindPaperLen);

            } else {
                // 未知打印模式：按标签模式设置
                PrintUtil.printEnableMark(true);
                PrintUtil.printConcentration(25);
                PrintUtil.setUnwindPaperLen(70);
                Log.w("PrintService", "未知打印模式: " + printMode + "，默认使用标签模式");
            }

            // This first start runs after the paper settings and before any content, and is logged
            // as the paper-retract step; a second start, or printGoToNextMark, below submits the
            // content.
            PrintUtil.start();
            Log.d("PrintService", "标签打印开始：执行回纸操作");

            // 根据标签尺寸选择不同的打印方法
            if (labelSize == 3) {
                // actualLabel1 and actualLabel2 fill both the standard and the double-row mapping
                // slots, so the quantity override reaches whichever mode is rendered; the raw
                // labe1 and labe2 go along too. retailPriceLabel lands in the labelWholesale slot
                // and memberPriceLabel in labelRetail. productNameLabel, dualRetailPriceLabel and
                // dualMemberPriceLabel fill nombreES, precioDetalleForDual and precioMayorForDual.
                print58x40Label(storeName, nombreES, articuloID, precioDetalle, precioMayor, remarkText,
                              codigoBarra, discountLabelMode, labe1, labe2,
                              String.valueOf(actualLabel1), String.valueOf(actualLabel2), // 含数量价格级别的改写
                              String.valueOf(actualLabel1), String.valueOf(actualLabel2),
                              retailPriceLabel, memberPriceLabel,
                              price58x40FontSize, storeName58x40FontSize,
                              standardPriceFontSize, standardWholesalePriceFontSize, // 标准标字号
                              standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                              standardStoreNameFontSize, standardProductNameFontSize,
                              discountPriceFontSize, discountWholesalePriceFontSize, // 折扣标字号
                              discountStoreNameFontSize, discountProductNameFontSize,
                              doubleRowPriceFontSize, doubleRowStoreNameFontSize, doubleRowProductNameFontSize, // 双排标签字号
                              dualPriceLabelFontSize,
                              productNameLabel, dualRetailPriceLabel, dualMemberPriceLabel,
                              precioEspecial, unidadNombre,
                              showStoreName, showArticuloId, printMode);
                
                // Only the 58x40 thermal case feeds three extra native lines here; label paper is
                // advanced by printGoToNextMark at the end instead.
                if (printMode == 0) {
                    // 58x40mm热敏标签：内容结束后原生走纸3行
                    PrintUtil.printLine(3);
                    Log.d("PrintService", "NF5502 58x40热敏打印：内容结束后原生走纸3行");
                }
            } else if (labelSize == 1) {
                // The small sizes need label paper, so receipt mode is refused here. The first
                // start has already been sent, and currentPrintResult is cleared so a later
                // printer callback does not answer this request.
                if (printMode == 0) {
                    // 40*30mm和30*20mm标签不支持热敏模式
                    Log.w("PrintService", "40*30mm和30*20mm标签只能在标签模式打印，热敏模式不支持");
                    currentPrintResult = null;
                    result.error("UNSUPPORTED_MODE", "40*30mm和30*20mm标签只能在标签模式打印，请切换到标签模式", null);
                    return;
                }
                // 30*20mm标签：店名+单价
                printSunmi30x20Label(storeName, showStoreName, precioDetalle, precioMayor,
                        actualLabel1, actualLabel2, labelFontSize);
            } else if (labelSize == 2) {
                if (printMode == 0) {
                    // 40*30mm和30*20mm标签不支持热敏模式
                    Log.w("PrintService", "40*30mm和30*20mm标签只能在标签模式打印，热敏模式不支持");
                    currentPrintResult = null;
                    result.error("UNSUPPORTED_MODE", "40*30mm和30*20mm标签只能在标签模式打印，请切换到标签模式", null);
                    return;
                }
                // 40*30mm标签：店名、商品名称、价格、信息行、条码（或简化模式）
                printSunmi40x30Label(storeName, showStoreName, nombreES, articuloID, 
                             precioDetalle, precioMayor, precioEspecial, unidadNombre,
                             remarkText, codigoBarra,
                             actualLabel1, actualLabel2, label40x30Mode, priceFontSize40x30, lineSpacing40x30,
                             showArticuloId, currencySymbol,
                             currencySymbolPosition);
            } else {
                // 未知标签尺寸：默认使用58x40标签处理
                Log.w("PrintService", "未知标签尺寸: " + labelSize + "，按58x40标准标签处理");
                // Unknown sizes use the standard layout in mode 0 with the unmodified database
                // mapping strings, so the quantity price override does not apply here.
                print58x40Label(storeName, nombreES, articuloID, precioDetalle, precioMayor, remarkText,
                              codigoBarra, 0, labe1, labe2, standardLabel1, standardLabel2, 
                              doubleRowLabel1, doubleRowLabel2,
                              retailPriceLabel, memberPriceLabel,
                              price58x40FontSize, storeName58x40FontSize,
                              standardPriceFontSize, standardWholesalePriceFontSize, // 标准标字号
                              standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                              standardStoreNameFontSize, standardProductNameFontSize,
                              discountPriceFontSize, discountWholesalePriceFontSize, // 折扣标字号
                              discountStoreNameFontSize, discountProductNameFontSize,
                              doubleRowPriceFontSize, doubleRowStoreNameFontSize, doubleRowProductNameFontSize, // 双排标签字号
                              dualPriceLabelFontSize,
                              productNameLabel, dualRetailPriceLabel, dualMemberPriceLabel,
                              precioEspecial, unidadNombre,
                              showStoreName, showArticuloId, printMode);
            }

            // 根据打印模式选择结束打印的方式
            if (printMode == 0) {
                // 小票纸模式：提交打印内容和末尾走纸
                PrintUtil.start();
                // Receipt mode submits with start, label mode advances to the next black mark
                // through the instance method, and unknown modes fall back to start.
                Log.d("PrintService", "小票纸模式：提交打印内容和末尾走纸");
            } else if (printMode == 2) {
                // 标签纸模式：走到下一个黑标
                printUtil.printGoToNextMark();
                Log.d("PrintService", "标签纸模式走纸：使用printGoToNextMark()方法");
            } else {
                // 其他模式：默认提交打印
                PrintUtil.start();
                Log.w("PrintService", "未知打印模式: " + printMode + "，使用默认走纸方式");
            }

        } catch (Exception e) {
            // Exceptions from parsing, the database or the SDK land here; the pending reply is
            // cleared before the error so it is answered only once.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            currentPrintResult = null;
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

    /**
     * The 30x20 layout prints a blank line, the optional store name as native text, then the price
     * as a centred bitmap. With both mappings equal to 1 no price is printed, because
     * selectSinglePrice is called with its retail fallback switched off.
     */
    private void printSunmi30x20Label(String storeName, boolean showStoreName,
                                      String precioDetalle, String precioMayor,
                                      int label1, int label2, int priceFontSize) {
        // 先空一行，再店名，再价格图片
        PrintUtil.printText("\n");

        if (showStoreName && storeName != null && !storeName.trim().isEmpty()) {
            // Size 30 maps to native font size 1 in convertToNF5502FontSize.
            PrintUtil.printText(2, convertToNF5502FontSize(30), true, false, storeName.trim() + "\n");
        }

        String price = selectSinglePrice(precioDetalle, precioMayor, label1, label2, false);
        if (!price.isEmpty()) {
            // The configured size is raised to at least 30, so 24 becomes 30 while 48 stays 48.
            Bitmap priceBitmap = createSinglePriceBitmap(price, Math.max(30, priceFontSize));
            if (priceBitmap != null) {
                PrintUtil.printBitmap(2, priceBitmap);
            }
        }
        Log.d("PrintService", "NF5502 30x20使用Sunmi排版：店名+单价");
    }

    /**
     * The 40x30 layout has two forms. Mode 1 prints only a REF line sized by the ID length,
     * optional blank lines and the price. Any other mode prints the store name, product name,
     * price, an info row and a barcode, swapping or hiding the ID by length as the 58x40 bottom
     * section does.
     */
    private void printSunmi40x30Label(String storeName, boolean showStoreName,
                                      String nombreES, String articuloID,
                                      String precioDetalle, String precioMayor,
                                      String precioEspecial, String unidadNombre,
                                      String remark, String codigoBarra,
                                      int label1, int label2, int label40x30Mode,
                                      int priceFontSize, int lineSpacing,
                                      boolean showArticuloId, String currencySymbol,
                                      int currencySymbolPosition) {
        String simplifiedId = articuloID == null ? "" : articuloID.trim();
        // 简化模式：REF + 价格
        if (label40x30Mode == 1) {
            // IDs up to 12 characters share one line with the REF prefix and shrink as they grow.
            // Up to 5 characters use 60, 6 use 55, 7-8 use 50, 9-10 use 40 and 11-12 use 35,
            // before the native size conversion.
            if (simplifiedId.length() <= 12) {
                int fontSize;
                if (simplifiedId.length() <= 5) {
                    fontSize = 60;
                } else if (simplifiedId.length() == 6) {
                    fontSize = 55;
                } else if (simplifiedId.length() <= 8) {
                    fontSize = 50;
                } else if (simplifiedId.length() <= 10) {
                    fontSize = 40;
                } else {
                    fontSize = 35;
                }

                // Any W or M, in either case, takes 5 off sizes above 40. For example, WM1234 has
                // 6 characters, so 55 drops to 50 and converts to native size 3.
                if (simplifiedId.matches(".*[WMwm].*") && fontSize > 40) {
                    fontSize -= 5;
                }
                PrintUtil.printText(2, convertToNF5502FontSize(fontSize), true, false,
                        "REF:" + simplifiedId + "\n");
            } else {
                // Longer IDs get a REF line at 60 (native 4) and the ID alone on the next line.
                // 13-15 characters use 50, 16-18 use 30, 19-20 use 26 and more than 20 use 24; all
                // but the first map to native size 1.
                int fontSize;
                if (simplifiedId.length() > 20) {
                    fontSize = 24;
                } else if (simplifiedId.length() > 18) {
                    fontSize = 26;
                } else if (simplifiedId.length() > 15) {
                    fontSize = 30;
                } else {
                    fontSize = 50;
                }
                PrintUtil.printText(2, convertToNF5502FontSize(60), true, false, "REF:\n");
                PrintUtil.printText(2, convertToNF5502FontSize(fontSize), true, false,
                        simplifiedId + "\n");
            }

            // A negative lineSpacing from the settings prints no blank lines.
            for (int i = 0; i < Math.max(0, lineSpacing); ++i) {
                PrintUtil.printText("\n");
            }
            // Passing true lets the (1,1) mapping print the retail price in simplified mode,
            // unlike the standard 40x30 and 30x20 layouts.
            String simplifiedPrice = selectSinglePrice(precioDetalle, precioMayor, label1, label2, true);
            if (!simplifiedPrice.isEmpty()) {
                Bitmap priceBitmap = createSinglePriceBitmap(simplifiedPrice, priceFontSize);
                if (priceBitmap != null) {
                    PrintUtil.printBitmap(2, priceBitmap);
                }
            }
            Log.d("PrintService", "NF5502 40x30简化模式使用Sunmi排版：REF+价格");
            return;
        }

        // Standard 40x30 mode starts here; the store name uses size 26, which maps to native size
        // 1.
        if (showStoreName && storeName != null && !storeName.trim().isEmpty()) {
            PrintUtil.printText(2, convertToNF5502FontSize(26), true, false, storeName.trim() + "\n");
        }

        // Names over 28 characters keep 25 and gain an ellipsis; line breaks become spaces first.
        String productName = truncateText(nombreES == null ? "" : nombreES, 28);
        if (!productName.isEmpty()) {
            PrintUtil.printText(1, convertToNF5502FontSize(20), false, false, productName + "\n");
        }

        String price = selectSinglePrice(precioDetalle, precioMayor, label1, label2, false);
        if (!price.isEmpty()) {
            Bitmap priceBitmap = createSinglePriceBitmap(price, priceFontSize);
            if (priceBitmap != null) {
                PrintUtil.printBitmap(2, priceBitmap);
            }
        }

        // 商品编号较长（>10）且条码较短（<10）时，信息行显示条码，条码区打印商品编号
        boolean swapIdAndBarcode = simplifiedId.length() > 10 && codigoBarra != null && codigoBarra.length() < 10;
        // 商品编号和条码都较长（>10）时，信息行不显示商品编号
        boolean shouldRemoveLeftId = simplifiedId.length() > 10 && codigoBarra != null && codigoBarra.length() > 10;
        // Example: ID ABCDEFGHIJK (11 characters) with barcode 12345678 (8) swaps, so the info row
        // shows 12345678 and the barcode encodes the ID. When both exceed 10 characters, the row
        // drops the ID and the barcode stays. A barcode of exactly 10 characters neither swaps nor
        // hides. A null barcode leaves the ID in place and prints no barcode.
        String panelLeft = shouldRemoveLeftId ? "" : (swapIdAndBarcode ? codigoBarra : simplifiedId);
        String barcodeToPrint = swapIdAndBarcode ? simplifiedId : codigoBarra;
        // When the ID is dropped the showProductId argument is false as well, so the row falls
        // back to the unit and special price text.
        Bitmap panel = createSunmi40x30InfoRow(panelLeft, remark, !shouldRemoveLeftId && showArticuloId,
                precioEspecial, unidadNombre, currencySymbol, currencySymbolPosition);
        if (panel != null) {
            PrintUtil.printBitmap(2, panel);
        }

        // A 240x54 barcode leaves 22 of its rows for the digits under the bars.
        Bitmap barcode = createScannableBarcodeBitmap(barcodeToPrint, 240, 54);
        if (barcode != null) {
            PrintUtil.printBitmap(2, barcode);
        }
        Log.d("PrintService", "NF5502 40x30标准模式使用Sunmi排版：店名/商品/价格/信息行/条码");
    }

    /**
     * Draws one 320x26 row, with bold text on the left and a right-aligned remark. The left text
     * is the product ID when shown; otherwise it is the unit, prefixed with the special price and
     * currency symbol when a special price exists. Returns null when both sides are empty, so the
     * caller prints nothing.
     */
    private Bitmap createSunmi40x30InfoRow(String productId, String remark,
                                           boolean showProductId, String precioEspecial,
                                           String unidadNombre, String currencySymbol, int currencySymbolPosition) {
        String left = "";
        if (showProductId && productId != null && !productId.trim().isEmpty()) {
            left = productId.trim();
        } else if (!showProductId && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
            left = unidadNombre.trim();
            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                String price = precioEspecial.trim();
                try {
                    // Numeric special prices are normalised to two decimals in the default locale,
                    // and text that does not parse is kept as given. Example: 3.5 with symbol € at
                    // position 1 and unit UD gives €3.50/UD; at any other position it gives
                    // 3.50€/UD.
                    double amount = Double.parseDouble(price);
                    price = String.format("%.2f", amount);
                } catch (NumberFormatException ignored) {
                }
                String safeSymbol = currencySymbol == null ? "" : currencySymbol;
                // 货币符号位置：1=价格前，其他=价格后
                String priceWithSymbol = currencySymbolPosition == 1 ? safeSymbol + price : price + safeSymbol;
                left = priceWithSymbol + "/" + left;
            }
        }

        String right = remark == null ? "" : remark.trim();
        if (left.isEmpty() && right.isEmpty()) {
            return null;
        }

        final int width = 320;
        final int height = 26;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);

        // The left part may use 55% of the width (176 px) and the remark 42% (about 134 px),
        // leaving a small gap; each side is ellipsized to its share.
        float leftWidth = width * 0.55f;
        float rightWidth = width * 0.42f;
        left = ellipsizeToWidth(left, paint, leftWidth);
        // The left text starts at x 0, and the right text is drawn right-aligned at x = width so
        // it ends flush with the edge; both are centred vertically in the 26-pixel row.
        canvas.drawText(left, 0, centeredBaseline(paint, 0, height), paint);

        // The remark switches to the regular typeface after the bold left text.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.RIGHT);
        right = ellipsizeToWidth(right, paint, rightWidth);
        canvas.drawText(right, width, centeredBaseline(paint, 0, height), paint);
        return bitmap;
    }

    /**
     * Maps the SDK's print callback code to a reply. Code 0 is success with a fixed text, and each
     * listed code gets its own error code and message. Any unlisted code becomes PRINTER_ERROR
     * with the number in the message. The message is also shown as a toast in every case.
     */
    private void handlePrintCallback(int code, MethodChannel.Result result) {
        String message;
        String errorCode = null; // 错误码
        Log.d("PrintDebug", "Print callback state: " + code);

        switch (code) {
            case 0:
                message = "Label printed successfully";
                Log.d("PrintDebug", message);
                break;
            case 1:
                message = "设备忙，请稍后再试";
                Log.e("PrintError", message);
                errorCode = "DEVICE_BUSY";
                break;
            case 2:
                message = "打印机温度过高，请等待冷却后再试";
                Log.e("PrintError", message);
                errorCode = "PRINT_HOT";
                break;
            case 3:
                message = "打印机缺纸，请检查打印纸";
                Log.e("PrintError", message);
                errorCode = "PRINT_NOPAPER";
                break;
            case 4:
                message = "电量不足，请充电";
                Log.e("PrintError", message);
                errorCode = "LOW_BATTERY";
                break;
            case 5:
                message = "走纸错误";
                Log.e("PrintError", message);
                errorCode = "PAPER_FEED_ERROR";
                break;
            case 7:
                message = "黑标检测错误";
                Log.e("PrintError", message);
                errorCode = "BLACK_MARK_ERROR";
                break;
            case 18:
                message = "无效的打印数据";
                Log.e("PrintError", message);
                errorCode = "INVALID_PRINT_DATA";
                break;
            case 19:
                message = "打印命令错误";
                Log.e("PrintError", message);
                errorCode = "PRINT_COMMAND_ERROR";
                break;
            case 165:
                message = "打印数据错误";
                Log.e("PrintError", message);
                errorCode = "PRINT_DATA_ERROR";
                break;
            default:
                if (code == 165) {
                    message = "打印机通信错误";
                    errorCode = "PRINTER_COMMUNICATION_ERROR";
                } else {
                    message = "打印机错误: " + code;
                    errorCode = "PRINTER_ERROR";
                }
                Log.e("PrintError", message);
                break;
        }

        // 根据是否有错误码来决定返回error还是success
        if (errorCode != null) {
            // errorCode stays null only for code 0.
            result.error(errorCode, message, null);
        } else {
            result.success("打印成功");
        }
        // The toast follows the reply and is posted to the UI thread by showToast, so this method
        // can run on whatever thread delivers the SDK callback.
        showToast(message);
    }

    private void showToast(final String message) {
        // Posting through runOnUiThread lets any thread, including SDK callback threads, show the
        // toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Nf5502Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The receipt flow validates the order number, applies receipt paper settings and sends a
     * first start. It then reads the sale summary, detail rows, POS display settings and currency
     * symbol, prints the header, items and totals, and submits with a final start. Unlike labels,
     * the reply is sent here right after submission, because currentPrintResult is never set on
     * this path.
     */
    private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            // Caption texts and the format helper come from PosReceiptText.forLocale with the
            // languageCode and countryCode arguments, built before anything else so every later
            // line uses the same texts.
            PosReceiptText text = PosReceiptText.forLocale(
                    call.argument("languageCode"),
                    call.argument("countryCode"));
            Log.d("PrintDebug", "handlePOSPrintReceipt called with arguments: " + call.arguments);

            if (!ensurePrinterReady()) {
                Log.e("PrintError", "Printer not initialized");
                result.error("PRINTER_ERROR", "打印机未初始化", null);
                return;
            }

            String saleOrderNumber = call.argument("saleOrderNumber");
            // A missing order number is rejected before the database is opened or any printer
            // setting changes.
            if (saleOrderNumber == null || saleOrderNumber.isEmpty()) {
                Log.e("PrintError", "Sale order number is null or empty");
                result.error("INVALID_ARGUMENT", "销售单号不能为空", null);
                return;
            }
            
            Log.d("PrintDebug", "Sale order number: " + saleOrderNumber);

            // 初始化数据库连接
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);

            // 小票打印模式设置参数
            PrintUtil.printEnableMark(false);  // 不验证黑标
            // Receipt paper runs without mark detection, at concentration 30 and an unwind length
            // of 90, and start is sent before any content, just as for labels.
            PrintUtil.printConcentration(30);
            PrintUtil.setUnwindPaperLen(90);

            // 执行回纸操作
            PrintUtil.start();
            Log.d("PrintService", "小票打印开始：执行回纸操作");

            // 查询销售主表
            Cursor summaryCursor = db.rawQuery(
                    "SELECT * FROM sale_summary WHERE sale_order_number = ?",
                    new String[] { saleOrderNumber });

            // No summary row ends the request with NOT_FOUND; the first start has already been
            // sent at this point.
            if (!summaryCursor.moveToFirst()) {
                Log.e("PrintDebug", "No sale summary found for order number: " + saleOrderNumber);
                summaryCursor.close();
                db.close();
                result.error("NOT_FOUND", "Registro de venta no encontrado", null);
                return;
            }

            Log.d("PrintDebug", "Sale summary found for order number: " + saleOrderNumber);

            // 查询明细商品
            Cursor detailsCursor = db.rawQuery(
                    "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC",
                    new String[] { saleOrderNumber });

            // 查询打印设置
            Cursor settingsCursor = db.rawQuery(
                    "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1", null);

            // 查询货币符号
            Cursor currencyCursor = db.rawQuery(
                    "SELECT currency_symbol FROM prints WHERE id = 1", null);
            // The euro sign is used when the prints row is missing or its currency column is
            // empty.
            String currencySymbol = "€"; // 默认欧元符号
            if (currencyCursor.moveToFirst()) {
                String dbCurrency = currencyCursor.getString(currencyCursor.getColumnIndex("currency_symbol"));
                if (dbCurrency != null && !dbCurrency.isEmpty()) {
                    currencySymbol = dbCurrency;
                }
            }
            currencyCursor.close();

            String storeName = "";
            boolean showStoreName = false;
            // When the possettings row is missing, no store name is printed and the order number
            // is shown.
            boolean showOrderNumber = true;

            if (settingsCursor.moveToFirst()) {
                storeName = settingsCursor.getString(settingsCursor.getColumnIndex("store_name"));
                showStoreName = settingsCursor.getInt(settingsCursor.getColumnIndex("show_store_name")) == 1;
                showOrderNumber = settingsCursor.getInt(settingsCursor.getColumnIndex("show_order_number")) == 1;
            }
            settingsCursor.close();

            // 获取销售汇总信息
            double originalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("original_amount"));
            // All summary values are read before printing starts; the summary cursor itself is
            // closed only at the end, on both the success and failure paths.
            double finalAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("final_amount"));
            double totalPayment = summaryCursor.getDouble(summaryCursor.getColumnIndex("total_payment"));
            double changeAmount = summaryCursor.getDouble(summaryCursor.getColumnIndex("change_amount"));
            String operator = summaryCursor.getString(summaryCursor.getColumnIndex("operator"));
            double discountPercentage = summaryCursor.getDouble(summaryCursor.getColumnIndex("discount_percentage"));
            String createdAt = summaryCursor.getString(summaryCursor.getColumnIndex("created_at"));
            int totalQuantity = summaryCursor.getInt(summaryCursor.getColumnIndex("total_quantity"));

            try {
                Log.d("PrintDebug", "Starting to print receipt...");

                // 打印店铺名称（如果设置显示）
                if (showStoreName && storeName != null && !storeName.isEmpty()) {
                    // The store name uses alignment 2 at native size 5 in bold, and two newlines
                    // separate it from the transaction lines.
                    PrintUtil.printText(2, 5, true, false, storeName + "\n\n");
                }

                // 格式化创建时间显示
                String formattedDate = "";
                if (createdAt != null) {
                    // Turns an ISO-style timestamp into date and time separated by a space,
                    // keeping the first 19 characters (yyyy-MM-dd HH:mm:ss). A value shorter than
                    // 19 characters throws and ends in the PRINT_ERROR reply.
                    formattedDate = createdAt.replace("T", " ").substring(0, 19);
                }

                // 打印交易信息
                PrintUtil.printText(1, 3, false, false, text.date + formattedDate + "\n");
                
                if (showOrderNumber) {
                    PrintUtil.printText(1, 3, false, false, text.order + saleOrderNumber + "\n");
                }
                
                PrintUtil.printText(1, 3, false, false, text.operator + operator + "\n");
                PrintUtil.printText(1, 3, false, false, text.quantity + totalQuantity + "\n");
                // The separator is 32 characters, the line width the item layout below is computed
                // against.
                PrintUtil.printText("--------------------------------\n"); // 固定32个字符
                PrintUtil.printText(1, 3, true, false, text.product);
                PrintUtil.printText(1, 3, true, false, text.columns);
                PrintUtil.printText("--------------------------------\n"); // 固定32个字符

                // 打印明细商品
                while (detailsCursor.moveToNext()) {
                    // Rows arrive in sequence order. Each item prints as a bold ID-and-name line,
                    // then a quantity and price line, then a blank line.
                    String articleId = detailsCursor.getString(detailsCursor.getColumnIndex("article_id"));
                    String name = detailsCursor.getString(detailsCursor.getColumnIndex("name"));
                    int quantity = detailsCursor.getInt(detailsCursor.getColumnIndex("quantity"));
                    double unitPrice = detailsCursor.getDouble(detailsCursor.getColumnIndex("unit_price"));
                    // The subtotal is quantity times unit price, less the line discount percent: 3
                    // x 2.50 with discount 10 gives 3 x 2.50 x 0.90 = 6.75.
                    double discount = detailsCursor.getDouble(detailsCursor.getColumnIndex("discount"));

                    // 计算小计
                    double subTotal = quantity * unitPrice * (1 - discount / 100.0);

                    // 限制商品ID最多13字符
                    String limitedArticleId = articleId;
                    // IDs are cut to 13 characters, and the name gets the rest of the 32-character
                    // line minus one space. A 13-character ID leaves 18 characters of name; a
                    // 5-character ID leaves 26.
                    if (articleId != null && articleId.length() > 13) {
                        limitedArticleId = articleId.substring(0, 13);
                    }
                    
                    // 计算剩余可用空间
                    int idLength = (limitedArticleId != null) ? limitedArticleId.length() : 0;
                    int remainingSpace = 32 - idLength - 1; // 1个空格分隔
                    int maxNameLength = Math.max(0, remainingSpace);
                    
                    // 截断商品名称
                    String truncatedName = name;
                    if (name.length() > maxNameLength) {
                        truncatedName = name.substring(0, maxNameLength);
                    }
                    
                    // 准备显示的数据
                    String displayArticleId = (limitedArticleId != null) ? limitedArticleId : "";
                    
                    // 打印商品ID和名称
                    PrintUtil.printText(1, 3, true, false, text.format("%s %s\n", displayArticleId, truncatedName));
                    
                    // 格式化折扣显示
                    String discountStr = "";
                    if (discount > 0) {
                        // A discount of 0 leaves the column blank; otherwise it prints as a whole
                        // percent with half-up rounding, so 12.5 gives 13% and 10 gives 10%.
                        discountStr = text.format("%.0f%%", discount);
                    }
                    
                    // 第二行：数量 + 单价 + 折扣 + 金额
                    // 格式：%2d 数量(占2位,右对齐), %6.2f 单价(占6位,右对齐,2位小数), %s 货币符号, %3s 折扣(占3位,右对齐), %6.2f 金额(占6位,右对齐,2位小数), %s 货币符号
                    String line2 = text.format("%2d     %6.2f%s  %3s  %6.2f%s\n", 
                        quantity, unitPrice, currencySymbol, discountStr, subTotal, currencySymbol);
                    
                    // Fixed widths keep the columns aligned. The quantity takes 2 characters, the
                    // discount 3, and the unit price and subtotal 6 each with two decimals and the
                    // currency symbol after them. So 3 units at 2.5 give " 3" and "  2.50".
                    PrintUtil.printText(1, 3, false, false, line2);
                    
                    // 商品之间空一行
                    PrintUtil.printText("\n");
                }

                PrintUtil.printText("--------------------------------\n"); // 固定32个字符

                // 打印总计
                PrintUtil.printText(1, 3, true, false, text.format(text.total, originalAmount, currencySymbol));

                // 打印折扣信息
                if (discountPercentage > 0) {
                    // Discount lines appear only for a positive percentage. The amount is the
                    // original minus the final total, and the percentage is cast to int, so 12.5
                    // prints as 12.
                    double discountAmount = originalAmount - finalAmount;
                    PrintUtil.printText(1, 3, true, false,
                            text.format(text.discount, (int) discountPercentage, discountAmount, currencySymbol));
                    PrintUtil.printText(1, 3, true, false,
                            text.format(text.finalTotal, finalAmount, currencySymbol));
                }

                // 打印支付信息
                PrintUtil.printText(1, 3, true, false, text.format(text.paid, totalPayment, currencySymbol));

                // 如果有找零，打印找零信息
                if (changeAmount > 0) {
                    // Change is printed only when it is positive.
                    PrintUtil.printText(1, 3, true, false, text.format(text.change, changeAmount, currencySymbol));
                }

                // 分隔线（不加"\n"）
                PrintUtil.printText("--------------------------------");

                // 打印感谢语
                PrintUtil.printText(2, 4, true, false, text.thanks);
                // The thanks and welcome lines use alignment 2 at native size 4 in bold; the
                // separator above them is sent without a trailing newline.
                PrintUtil.printText(2, 4, true, false, text.welcome);

                // 使用printLine走纸
                PrintUtil.printLine(2);

                // 提交打印内容和末尾走纸
                PrintUtil.start();

                // 关闭查询并断开数据库连接
                summaryCursor.close();
                // Cursors and the database are closed on both exits of the inner try; the settings
                // and currency cursors were already closed after reading.
                detailsCursor.close();
                db.close();

                Log.d("PrintDebug", "Receipt printing completed successfully");
                // This reply reports that the content was submitted to the SDK; printer errors
                // raised later through the callback do not reach this caller.
                result.success("Impresión exitosa");
            } catch (Exception e) {
                summaryCursor.close();
                detailsCursor.close();
                db.close();
                Log.e("PrintError", "Error printing receipt", e);
                Log.e("PrintError", "Stack trace: " + Log.getStackTraceString(e));
                result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
            }
        } catch (Exception e) {
            // Covers failures before the inner try, such as opening the database or running the
            // queries.
            Log.e("PrintError", "Error printing receipt", e);
            Log.e("PrintError", "Stack trace: " + Log.getStackTraceString(e));
            result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
        }
    }

    /**
     * Same behaviour as handlePOSPrintReceipt, under a separate name.
     */
    private void handleListPrintReceipt(MethodCall call, MethodChannel.Result result) {
        // 复用handlePOSPrintReceipt的逻辑
        handlePOSPrintReceipt(call, result);
    }

    /**
     * Reports true as soon as PrintUtil can be initialised. No paper, temperature or other
     * hardware state is queried, and failures report false rather than an error.
     */
    private void checkPrinterStatus(MethodChannel.Result result) {
        try {
            if (!ensurePrinterReady()) {
                Log.w("PrinterService", "PrintUtil未初始化");
                result.success(false);
                return;
            }

            // 检查打印机基本状态
            StringBuilder statusInfo = new StringBuilder();

            try {
                boolean isReady = true; // 初始化成功即视为就绪
                Log.d("PrinterService", "打印机状态检查完成，就绪状态: " + isReady);

                if (statusInfo.length() > 0) {
                    Log.w("PrinterService", "打印机状态警告: " + statusInfo.toString());
                }

            } catch (Exception e) {
                Log.w("PrinterService", "无法获取详细状态信息: " + e.getMessage());
            }

            result.success(true);

        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }

    /**
     * 58*40mm热敏标签打印方法
     */
    private void print58x40Label(String storeName, String productName, String productId, String precioDetalle, String precioMayor, String remark, String barcode,
                               int labelMode, int labe1, int labe2, String standardLabel1, String standardLabel2, 
                               String doubleRowLabel1, String doubleRowLabel2,
                               String labelWholesale, String labelRetail,
                               int price58x40FontSize, int storeName58x40FontSize,
                               int standardPriceFontSize, int standardWholesalePriceFontSize,
                               int standardRetailPriceLabelFontSize, int standardWholesalePriceLabelFontSize,
                               int standardStoreNameFontSize, int standardProductNameFontSize,
                               int discountPriceFontSize, int discountWholesalePriceFontSize,
                               int discountStoreNameFontSize, int discountProductNameFontSize,
                               int doubleRowPriceFontSize, int doubleRowStoreNameFontSize, int doubleRowProductNameFontSize,
                               int dualPriceLabelFontSize,
                               String nombreES, String precioDetalleForDual, String precioMayorForDual,
                               String precioEspecial, String unidadNombre,
                               boolean showStoreName, boolean showArticuloId, int printMode) {
        // Applies the 58x40 paper parameters, then dispatches on labelMode: 0 standard, 1
        // discount, 2 double row, anything else standard. Exceptions are logged and swallowed, so
        // handlePrintLabel still ends with its submit step and the request is left to the printer
        // callback.
        try {
            Log.d("PrintService", "开始打印58*40mm标签，模式: " + labelMode);

            // 设置58*40mm标签的专用参数
            setup58x40LabelParameters(printMode, labelMode);

            // 根据标模式选择打印方法
            switch (labelMode) {
                case 0: // 标准标模式
                    // The standard and discount layouts receive an empty store name when the flag
                    // is off; the double-row layout receives the raw name together with the flag
                    // and checks it itself.
                    printStandardLabel58x40(showStoreName ? storeName : "", productName, productId, precioDetalle, precioMayor, remark, barcode,
                                           standardLabel1, standardLabel2,
                                           labelWholesale, labelRetail,
                                           standardPriceFontSize, standardWholesalePriceFontSize,
                                           standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                                           standardStoreNameFontSize, standardProductNameFontSize,
                                           showArticuloId, printMode);
                    break;
                case 1: // 折扣标模式
                    printDiscountLabel58x40(showStoreName ? storeName : "", productName, productId, precioDetalle, precioMayor, remark, barcode,
                                           discountPriceFontSize, discountWholesalePriceFontSize,
                                           discountStoreNameFontSize, discountProductNameFontSize, showArticuloId, printMode);
                    break;
                case 2: // 双排打印模式（红色标签）
                    // Only this mode receives the caption texts for the two-price block, plus the
                    // special price and unit.
                    printRedLabel58x40(storeName, productName, productId, precioDetalle, precioMayor, remark, barcode,
                                      doubleRowLabel1, doubleRowLabel2,
                                      nombreES, precioDetalleForDual, precioMayorForDual,
                                      doubleRowPriceFontSize, dualPriceLabelFontSize,
                                      doubleRowStoreNameFontSize, doubleRowProductNameFontSize,
                                      precioEspecial, unidadNombre,
                                      showStoreName, showArticuloId, printMode);
                    break;
                default:
                    Log.w("PrintService", "未知的58*40mm标签模式: " + labelMode + "，使用标准模式");
                    printStandardLabel58x40(showStoreName ? storeName : "", productName, productId, precioDetalle, precioMayor, remark, barcode,
                                           standardLabel1, standardLabel2,
                                           labelWholesale, labelRetail,
                                           standardPriceFontSize, standardWholesalePriceFontSize,
                                           standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                                           standardStoreNameFontSize, standardProductNameFontSize,
                                           showArticuloId, printMode);
                    break;
            }

        } catch (Exception e) {
            Log.e("PrintError", "58*40mm标签打印失败: " + e.getMessage(), e);
        }
    }

    /**
     * 设置58*40mm标签的专用参数
     */
    private void setup58x40LabelParameters(int printMode, int labelMode) {

        try {
            Log.d("PrintService", "设置58*40mm标签专用参数");

            // Concentration is set to 25 again and the unwind length is recomputed; mark detection
            // is left as handlePrintLabel set it.
            PrintUtil.printConcentration(25);

            if (printMode == 0) {
                // 热敏模式：回纸距离20
                PrintUtil.setUnwindPaperLen(20);
                Log.d("PrintService", "58x40热敏参数：回纸距离20");
            } else {
                // 标签模式：标准标78，其他70
                int unwindLength = (labelMode == 0) ? 78 : 70;
                // Same rule as in handlePrintLabel: 78 for standard mode on label paper, 70 for
                // other label modes and 20 in thermal mode.
                PrintUtil.setUnwindPaperLen(unwindLength);
                Log.d("PrintService", "58x40标签参数：回纸距离" + unwindLength);
            }

            Log.d("PrintService", "58*40mm参数设置完成（黑标检测和回纸距离由纸张模式控制）");

        } catch (Exception e) {
            Log.e("PrintService", "设置58*40mm标签参数失败: " + e.getMessage(), e);
        }
    }

    /**
     * 标准标模式 - 58*40mm标签
     */
    private void printStandardLabel58x40(String storeName, String productName, String productId, String precioDetalle, String precioMayor, String remark, String barcode,
                                       String standardLabel1, String standardLabel2,
                                       String labelWholesale, String labelRetail,
                                       int standardPriceFontSize, int standardWholesalePriceFontSize,
                                       int standardRetailPriceLabelFontSize, int standardWholesalePriceLabelFontSize,
                                       int standardStoreNameFontSize, int standardProductNameFontSize,
                                       boolean showArticuloId, int printMode) {
        // Renders the whole standard label as one bitmap and sends it at alignment 1; in thermal
        // mode the same bitmap is sent as three horizontal slices.
        try {
            Log.d("PrintService", "绘制标准58*40mm整张标签");

            Bitmap fullLabel = createStandardLabelBitmap58x40(
                    storeName, productName, productId, precioDetalle, precioMayor, remark, barcode,
                    standardLabel1, standardLabel2, labelWholesale, labelRetail,
                    standardPriceFontSize, standardWholesalePriceFontSize,
                    standardRetailPriceLabelFontSize, standardWholesalePriceLabelFontSize,
                    standardStoreNameFontSize, standardProductNameFontSize, showArticuloId);
            // A null bitmap is turned into an exception, which the catch below only logs.
            if (fullLabel == null) {
                throw new IllegalStateException("无法生成58*40mm标准标签位图");
            }

            if (printMode == 0) {
                // 热敏模式分三段发送：顶部、底部区域、撕纸留白
                final int RETRACT_MARGIN_PX = 32;
                // 55 equals the fixed height of the bottom section and 32 equals the tear margin
                // added by createStandardLabelBitmap58x40, so the slices split exactly at the
                // drawn regions. Example: a 259-row label gives a 172-row head, the 55-row bottom
                // section starting at row 172 and the 32-row margin starting at row 227.
                final int BOTTOM_RESERVE_PX = 55;
                int headHeight = fullLabel.getHeight() - BOTTOM_RESERVE_PX - RETRACT_MARGIN_PX;
                if (headHeight > 0) {
                    Bitmap head = Bitmap.createBitmap(fullLabel, 0, 0, fullLabel.getWidth(), headHeight);
                    Bitmap tail = Bitmap.createBitmap(fullLabel, 0, headHeight, fullLabel.getWidth(), BOTTOM_RESERVE_PX);
                    Bitmap padding = Bitmap.createBitmap(fullLabel, 0, headHeight + BOTTOM_RESERVE_PX,
                            fullLabel.getWidth(), RETRACT_MARGIN_PX);
                    PrintUtil.printBitmap(1, head);
                    PrintUtil.printBitmap(1, tail);
                    PrintUtil.printBitmap(1, padding);
                    Log.d("PrintService", "标准58x40热敏标签分段发送：顶部=" + head.getHeight()
                            + "，底部=" + tail.getHeight() + "，撕纸留白=" + padding.getHeight());
                } else {
                    // A bitmap no taller than 87 rows cannot be split and is sent whole.
                    PrintUtil.printBitmap(1, fullLabel);
                    Log.w("PrintService", "标准58x40热敏标签高度异常，回退为整图发送：" + fullLabel.getHeight());
                }
            } else {
                PrintUtil.printBitmap(1, fullLabel);
                Log.d("PrintService", "标准58*40mm满宽零边距标签已发送: " + fullLabel.getWidth() + "x" + fullLabel.getHeight());
            }

        } catch (Exception e) {

            Log.e("PrintService", "打印标准标签失败: " + e.getMessage(), e);
        }
    }

    /**
     * 标准模式58x40完整标签位图：店名、商品名、价格区、底部区域、撕纸留白。
     */
    private Bitmap createStandardLabelBitmap58x40(String storeName, String productName, String productId,
                                                  String precioDetalle, String precioMayor, String remark,
                                                  String barcode, String standardLabel1, String standardLabel2,
                                                  String labelWholesale, String labelRetail,
                                                  int standardPriceFontSize, int standardWholesalePriceFontSize,
                                                  int standardRetailPriceLabelFontSize,
                                                  int standardWholesalePriceLabelFontSize,
                                                  int standardStoreNameFontSize, int standardProductNameFontSize,
                                                  boolean showArticuloId) {
        // Builds the standard 58x40 label top-down on a 384-pixel-wide canvas with no side
        // padding. It stacks the store name, a 32-pixel product line, a price block, a 6-pixel
        // gap, the 55-pixel bottom section and a 32-pixel blank margin. The price area gets
        // whatever remains of a 320-pixel budget, and the final height follows the price block
        // actually drawn.
        final int width = 384;
        final int sidePadding = 0;
        final int contentWidth = width - sidePadding * 2;
        final int topInset = 2;

        // Without a store name the band stays 34 pixels high and nothing is drawn in it.
        int storeBaseline = 0;
        int storeHeight = 34;
        String storeLine = singleLine(storeName);
        Paint storePaint = createLabelTextPaint(true, Paint.Align.CENTER);
        if (!storeLine.isEmpty()) {
            int storeMax = clamp(standardStoreNameFontSize, 20, 50);
            // The size starts at the configured value clamped to 20..50 and shrinks by 1, down to
            // 16, until the text fits 384 pixels wide and 36 high.
            fitTextSizeInBounds(storePaint, storeLine, storeMax, 16f, contentWidth, 36f);
            Rect bounds = new Rect();
            storePaint.getTextBounds(storeLine, 0, storeLine.length(), bounds);
            // The baseline puts the top of the inked text 2 pixels below the top edge, and the
            // band grows when the glyphs need more than 34 rows. Example: bounds top -28 and
            // bottom 6 give a baseline of 30 and a band of 38.
            storeBaseline = topInset - bounds.top;
            storeHeight = Math.max(34, bounds.bottom + storeBaseline + 2);
        }
        final int productTop = storeHeight;
        final int productHeight = 32;

        String productLine = singleLine(productName);
        Paint productPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        if (!productLine.isEmpty()) {
            // Product text starts at the configured size clamped to 16..36 and shrinks to fit
            // 384x32, with a floor of 14. It is then ellipsized in case it is still too wide at
            // the floor size.
            fitTextSizeInBounds(productPaint, productLine,
                    clamp(standardProductNameFontSize, 16, 36), 14f, contentWidth, 32f);
            productLine = ellipsizeToWidth(productLine, productPaint, contentWidth);
        }

        final int bottomGap = 6;
        int priceTop = (int) Math.ceil(productTop + productHeight);
        Bitmap priceSection = createStandardBottomSectionBitmap58x40(
                productId, remark, barcode, showArticuloId);

        int bottomHeight = priceSection != null ? priceSection.getHeight() : 0;
        final int retractMargin = 32;
        // Space for the price block. With a 34-pixel store band the price starts at 66 and gets
        // 320 - 66 - 6 - 55 - 32 = 161 pixels.
        int priceAreaHeight = 320 - priceTop - bottomGap - bottomHeight - retractMargin;

        // Mapping strings that fail to parse act as label1 = 2 and label2 = 1. (1,1) draws two
        // captioned prices, and label2 = 2 with label1 not 2 draws the wholesale price alone.
        // Every other pair, such as (2,1) or (2,2), draws the retail price alone.
        boolean usePriceLabels = parseIntOrDefault(standardLabel1, 2) == 1
                && parseIntOrDefault(standardLabel2, 1) == 1;
        boolean wholesaleOnly = parseIntOrDefault(standardLabel2, 1) == 2
                && parseIntOrDefault(standardLabel1, 2) != 2;
        String priceMayorValue = safeText(precioMayor);
        String priceDetalleValue = safeText(precioDetalle);
        String singlePrice = wholesaleOnly ? priceMayorValue : priceDetalleValue;
        // The single price uses the wholesale size only in wholesale-only mode.
        int singleFontSize = wholesaleOnly ? standardWholesalePriceFontSize : standardPriceFontSize;

        Bitmap dynamicPriceBlock;

        if (usePriceLabels) {
            // Arguments go in left-then-right order: the left half gets the labelRetail caption
            // over precioMayor, the right half the labelWholesale caption over precioDetalle. The
            // left price size is clamped to 40..100, the right one to 70..120, and both caption
            // sizes to 12..60.
            dynamicPriceBlock = createStandardDualPriceBitmap58x40(
                    safeText(labelRetail),
                    priceMayorValue,
                    safeText(labelWholesale),
                    priceDetalleValue,
                    contentWidth,
                    priceAreaHeight,
                    clamp(standardWholesalePriceFontSize, 40, 100),
                    clamp(standardPriceFontSize, 70, 120),
                    clamp(standardWholesalePriceLabelFontSize, 12, 60),
                    clamp(standardRetailPriceLabelFontSize, 12, 60));
        } else {
            dynamicPriceBlock = createStandardSinglePriceBitmap58x40(
                    singlePrice, singleFontSize, contentWidth, priceAreaHeight);
        }

        // The label is only as tall as needed. With the price starting at 66 and a 100-pixel
        // block, the bottom section starts at 172 and the bitmap is 259 pixels high.
        int bottomTop = priceTop + dynamicPriceBlock.getHeight() + bottomGap;
        int finalHeight = bottomTop + bottomHeight + retractMargin;
        Bitmap label = Bitmap.createBitmap(width, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(label);
        canvas.drawColor(Color.WHITE);

        if (!storeLine.isEmpty()) {
            // Centre alignment on the paint makes x = 192 the middle of the name.
            canvas.drawText(storeLine, width / 2f, storeBaseline, storePaint);
        }
        if (!productLine.isEmpty()) {
            // The product line is vertically centred in its 32-pixel band.
            canvas.drawText(productLine, sidePadding,
                    centeredBaseline(productPaint, productTop, productTop + productHeight),
                    productPaint);
        }
        canvas.drawBitmap(dynamicPriceBlock, sidePadding, priceTop, null);
        if (priceSection != null) {
            canvas.drawBitmap(priceSection, 0, bottomTop, null);
        }
        Log.d("PrintService", "NF5502标准动态布局：价格区高度=" + dynamicPriceBlock.getHeight()
                + "，底部起点=" + bottomTop + "，撕纸留白=" + retractMargin
                + "，整图高度=" + finalHeight);
        return label;
    }

    /**
     * Shared paint setup for the 58x40 and 40x30 drawing helpers: anti-aliased black text with the
     * given alignment, with each caller setting the size.
     */
    private Paint createLabelTextPaint(boolean bold, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(align);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }

    /**
     * 标准标和折扣标共用的底部区域：左侧产品属性，右侧条码。
     */
    private Bitmap createStandardBottomSectionBitmap58x40(String productId, String remark,
                                                          String barcode, boolean showArticuloId) {
        // Always returns a 384x55 bitmap, even with no ID, remark or barcode. The left 106 pixels
        // hold the ID (bold 22) above the remark (18), and the right 278 pixels hold a scannable
        // barcode.
        final int width = 384;
        final int height = 55;
        Bitmap section = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(section);
        canvas.drawColor(Color.WHITE);

        String leftId = safeText(productId);
        String originalBarcode = safeText(barcode);
        String rightBarcode = originalBarcode;
        // When both are over 10 characters, the ID is hidden and the barcode kept. An ID over 10
        // with a barcode under 10 swaps them, and the swapped barcode text is then shown only when
        // showArticuloId is on. Lengths are measured after trimming.
        boolean idTooLong = leftId.length() > 10;
        boolean barcodeTooLong = originalBarcode.length() > 10;
        boolean printId = showArticuloId;
        if (idTooLong && barcodeTooLong) {
            leftId = "";
            printId = false;
        } else if (leftId.length() > 10 && originalBarcode.length() < 10) {
            rightBarcode = leftId;
            leftId = originalBarcode;
        }
        Paint idPaint = createLabelTextPaint(true, Paint.Align.LEFT);
        idPaint.setTextSize(22f);
        Paint remarkPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        remarkPaint.setTextSize(18f);

        // Each text line is ellipsized to the 106-pixel column.
        String line1 = printId ? ellipsizeToWidth(leftId, idPaint, 106f) : "";
        String line2 = ellipsizeToWidth(singleLine(remark), remarkPaint, 106f);
        if (!line1.isEmpty()) {
            // The ID is centred in rows 0-24 and the remark in rows 24-50.
            canvas.drawText(line1, 0, centeredBaseline(idPaint, 0, 24), idPaint);
        }
        if (!line2.isEmpty()) {
            canvas.drawText(line2, 0, centeredBaseline(remarkPaint, 24, 50), remarkPaint);
        }
        if (!rightBarcode.isEmpty()) {
            Bitmap barcodeBitmap = createScannableBarcodeBitmap(rightBarcode, 278, 54);
            if (barcodeBitmap != null) {
                // 106 + 278 fills the 384-pixel width, and the barcode starts one row down.
                canvas.drawBitmap(barcodeBitmap, 106f, 1f, null);
            }
        }
        return section;
    }

    /**
     * Prints the same bottom section as its own bitmap at alignment 1, for layouts that are sent
     * piece by piece.
     */
    private void printStandardBottomSection58x40(String productId, String remark,
                                                 String barcode, boolean showArticuloId) {
        Bitmap section = createStandardBottomSectionBitmap58x40(
                productId, remark, barcode, showArticuloId);
        if (section != null) {
            PrintUtil.printBitmap(1, section);
        }
    }

    /**
     * Returns null for an empty name so callers can skip it. The size starts at the setting
     * clamped to 20..50 and shrinks to fit 384 pixels. The bitmap is at least 31 rows high, with
     * the top of the ink 2 pixels from its top edge and the text centred at x 192.
     */
    private Bitmap createTopAlignedStoreNameBitmap58x40(String storeName, int storeNameFontSize) {
        String line = singleLine(storeName);
        if (line.isEmpty()) return null;
        Paint paint = createLabelTextPaint(true, Paint.Align.CENTER);
        float size = clamp(storeNameFontSize, 20, 50);
        fitTextSize(paint, line, size, 16f, 384f);
        Rect bounds = new Rect();
        paint.getTextBounds(line, 0, line.length(), bounds);
        int height = Math.max(31, bounds.height() + 4);
        Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float y = 2f - bounds.top;
        canvas.drawText(line, 192f, y, paint);
        return bitmap;
    }

    private Bitmap createDiscountProductNameBitmap58x40(String name, int fontSize) {
        String line = singleLine(name);
        if (line.isEmpty()) return null;
        Paint paint = createLabelTextPaint(false, Paint.Align.LEFT);
        // The size starts at the setting clamped to 16..36 and shrinks, down to 14, to fit 384
        // pixels, and then the text is ellipsized. The height is the font's line height plus 4,
        // and the text sits 2 pixels below the top.
        fitTextSize(paint, line, clamp(fontSize, 16, 36), 14f, 384f);
        line = ellipsizeToWidth(line, paint, 384f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 4;
        Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(line, 0, 2f - metrics.ascent, paint);
        return bitmap;
    }

    private Bitmap createStandardSinglePriceBitmap58x40(String price, int fontSize,
                                                        int width, int height) {
        // Draws a bold price centred in a block at most height pixels tall.
        Paint paint = createLabelTextPaint(true, Paint.Align.CENTER);
        int size = clamp(fontSize, 40, 120);
        // Starts at the setting clamped to 40..120 and shrinks, not below 40, until the text fits
        // the width and its ink fits height - 4.
        fitPriceTextSizeInBounds(paint, price, size, 40f, width, height - 4f);
        Rect textBounds = new Rect();
        paint.getTextBounds(price, 0, price.length(), textBounds);
        // 高度取墨迹高度与字号估算高度中的较大值，但不超过可用高度
        int minimumHeight = Math.max(4, Math.max(textBounds.height() + 4,
                (int) Math.ceil(paint.getTextSize() * 1.2) + 6));
        // Example: at size 100 with 90 pixels of ink, the block wants max(94, 126) = 126 and gets
        // min(161, 126) = 126 from a 161-pixel area.
        int outputHeight = Math.min(height, minimumHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Centres the inked glyphs rather than the font box: half of the free space goes above the
        // ink, and subtracting bounds.top moves from the ink top to the baseline.
        float visualDrawY = (outputHeight - textBounds.height()) / 2f - textBounds.top;
        canvas.drawText(price, width / 2f, visualDrawY, paint);
        Log.d("PrintService", "NF5502标准单价绘制字号：配置="
                + fontSize + "，实际=" + paint.getTextSize() + "，价格区高度=" + outputHeight);
        return bitmap;
    }

    private Bitmap createStandardDualPriceBitmap58x40(String retailLabel, String wholesalePrice,
                                                      String wholesaleLabel, String retailPrice,
                                                      int width, int height,
                                                      int wholesaleFontSize, int retailFontSize,
                                                      int wholesaleLabelFontSize,
                                                      int retailLabelFontSize) {
        // Two columns with a 12-pixel gutter: on 384 pixels each half is 186 wide and the right
        // column starts at 198. The top 44 pixels hold the captions and the rest hold the prices.
        float half = (width - 12f) / 2f;
        Paint labelPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        float wholesaleLabelMax = half;
        // The left caption is fitted with the size passed as wholesaleLabelFontSize, and the right
        // one with retailLabelFontSize, each down to 10 within 186x44.
        fitTextSizeInBounds(labelPaint, retailLabel, wholesaleLabelFontSize, 10f, wholesaleLabelMax, 44f);
        Paint retailLabelPaint = createLabelTextPaint(false, Paint.Align.LEFT);
        fitTextSizeInBounds(retailLabelPaint, wholesaleLabel, retailLabelFontSize, 10f, half, 44f);
        Paint wholesalePaint = createLabelTextPaint(true, Paint.Align.CENTER);
        // Prices shrink to fit half the width and the area under the captions minus 4; the left
        // price stops shrinking at 34 and the right at 40.
        fitPriceTextSizeInBounds(wholesalePaint, wholesalePrice, wholesaleFontSize, 34f, half, height - 44f - 4f);
        Paint retailPaint = createLabelTextPaint(true, Paint.Align.CENTER);
        fitPriceTextSizeInBounds(retailPaint, retailPrice, retailFontSize, 40f, half,
                height - 44f - 4f);

        Rect wholesaleBounds = new Rect();
        wholesalePaint.getTextBounds(wholesalePrice, 0, wholesalePrice.length(), wholesaleBounds);
        Rect retailBounds = new Rect();
        retailPaint.getTextBounds(retailPrice, 0, retailPrice.length(), retailBounds);
        int priceHeight = Math.max(wholesaleBounds.height(), retailBounds.height()) + 4;
        int paddedPriceHeight = (int) Math.ceil(Math.max(wholesalePaint.getTextSize(),
                retailPaint.getTextSize()) * 0.82);
        // The height is the caption band plus the larger of ink height + 4 and 82% of the bigger
        // size, capped by the area. Example: sizes 100 and 120 give ceil(98.4) = 99; with 94 from
        // the ink, the block is min(161, 99 + 44) = 143.
        int actualHeight = Math.min(height, Math.max(priceHeight, paddedPriceHeight) + 44);
        int priceHeightOnly = actualHeight - 44;
        Bitmap bitmap = Bitmap.createBitmap(width, actualHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Log.d("PrintService", "NF5502标准双价绘制字号：批发配置="
                + wholesaleFontSize + "，批发实际=" + wholesalePaint.getTextSize()
                + "，零售配置=" + retailFontSize + "，零售实际="
                + retailPaint.getTextSize() + "，价格区高度=" + actualHeight);

        float labelTop = 0;
        float labelHeight = 44;
        canvas.drawText(retailLabel, 0, centeredBaseline(labelPaint, labelTop, labelTop + labelHeight),
                labelPaint);
        canvas.drawText(wholesaleLabel, half + 12f,
                centeredBaseline(retailLabelPaint, labelTop, labelTop + labelHeight), retailLabelPaint);

        float priceTop = 44;
        float halfCenter = half / 2f;
        // Prices are centred at x 93 in the left half and x 291 in the right half, each vertically
        // centred on its ink inside the price band.
        canvas.drawText(wholesalePrice, halfCenter,
                (priceHeightOnly - wholesaleBounds.height()) / 2f + priceTop - wholesaleBounds.top, wholesalePaint);
        canvas.drawText(retailPrice, half + 12f + halfCenter,
                (priceHeightOnly - retailBounds.height()) / 2f + priceTop - retailBounds.top, retailPaint);
        return bitmap;
    }

    /**
     * Whitespace is removed first. 13 digits try EAN-13, 8 digits EAN-8 and 12 digits UPC-A. Code
     * 128 is used for any other text, or when that encoder fails, for example on a check digit it
     * rejects. Returns null for empty input or when Code 128 also fails.
     */
    private Bitmap createScannableBarcodeBitmap(String code, int widthPx, int heightPx) {
        String normalized = safeText(code).replaceAll("\\s+", "");
        if (normalized.isEmpty()) return null;

        if (normalized.matches("\\d{13}")) {
            Bitmap ean13 = createBarcodeBitmapWithFormat(normalized, BarcodeFormat.EAN_13, widthPx, heightPx);
            if (ean13 != null) return ean13;
        } else if (normalized.matches("\\d{8}")) {
            Bitmap ean8 = createBarcodeBitmapWithFormat(normalized, BarcodeFormat.EAN_8, widthPx, heightPx);
            if (ean8 != null) return ean8;
        } else if (normalized.matches("\\d{12}")) {
            Bitmap upcA = createBarcodeBitmapWithFormat(normalized, BarcodeFormat.UPC_A, widthPx, heightPx);
            if (upcA != null) return upcA;
        }

        return createBarcodeBitmapWithFormat(normalized, BarcodeFormat.CODE_128, widthPx, heightPx);
    }

    private Bitmap createBarcodeBitmapWithFormat(String content, BarcodeFormat format, int widthPx, int heightPx) {
        int textHeight = 22;
        // Bars take the height minus 22 rows for the digits, but at least 30 rows; the usual 54
        // gives 32 rows of bars.
        int barcodeHeight = Math.max(30, heightPx - textHeight);
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // ZXing's margin hint keeps a quiet zone at both ends of the symbol.
            hints.put(EncodeHintType.MARGIN, 8); // 条码两侧留白
            BitMatrix matrix = new MultiFormatWriter().encode(
                    content, format, widthPx, barcodeHeight, hints);

            Bitmap result = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);

            // Copies the matrix pixel by pixel into the top rows. Only the first widthPx columns
            // are read, and the rows below stay white for the text.
            for (int y = 0; y < barcodeHeight; y += 1) {
                for (int x = 0; x < widthPx; x += 1) {
                    int color = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    result.setPixel(x, y, color);
                }
            }

            Paint textPaint = createLabelTextPaint(false, Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.MONOSPACE);
            fitTextSize(textPaint, content, 20f, 14f, widthPx - 8f);
            // Digits are drawn in a monospace face, shrunk from 20 down to 14 to fit, with the
            // baseline at the smaller of 52 and height - 2.
            canvas.drawText(content, widthPx / 2f, Math.min(52f, heightPx - 2f), textPaint);
            Log.d("PrintService", "条码绘制完成: format=" + format + ", length=" + content.length() + ", size=" + widthPx + "x" + heightPx);
            return result;
        } catch (Exception e) {
            Log.w("PrintService", "生成" + format + "条码失败，尝试兼容格式: " + e.getMessage());
            // Returning null makes createScannableBarcodeBitmap fall back to Code 128.
            return null;
        }
    }

    /**
     * Shrinks by 1 pixel at a time until the text fits maxWidth or the size reaches minSize, so
     * text still wider at minSize stays too wide. An initialSize below minSize is kept as is.
     */
    private void fitTextSize(Paint paint, String text, float initialSize, float minSize, float maxWidth) {
        paint.setTextSize(initialSize);
        while (paint.getTextSize() > minSize && paint.measureText(text) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 1f);
        }
    }

    private void fitTextSizeInBounds(Paint paint, String text, float initialSize, float minSize,
                                     float maxWidth, float maxHeight) {
        // Width is fitted first; then the font's full line height (descent minus ascent) must fit
        // maxHeight, with the same floor.
        fitTextSize(paint, text, initialSize, minSize, maxWidth);
        while (paint.getTextSize() > minSize) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float height = metrics.descent - metrics.ascent;
            if (height <= maxHeight) break;
            paint.setTextSize(paint.getTextSize() - 1f);
        }
    }

    private void fitPriceTextSizeInBounds(Paint paint, String text, float initialSize, float minSize,
                                          float maxWidth, float maxHeight) {
        // Same as fitTextSizeInBounds, but measures the inked bounds, which are shorter than the
        // line height for digits, so prices can stay larger.
        fitTextSize(paint, text, initialSize, minSize, maxWidth);
        Rect bounds = new Rect();
        while (paint.getTextSize() > minSize) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.height() <= maxHeight) break;
            paint.setTextSize(paint.getTextSize() - 1f);
        }
    }

    private float centeredBaseline(Paint paint, float top, float bottom) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float contentHeight = metrics.descent - metrics.ascent;
        // Centres the font's ascent-to-descent box between top and bottom. Example: top 0, bottom
        // 24, ascent -20 and descent 5 give 0 + (24 - 25) / 2 + 20 = 19.5.
        return top + (bottom - top - contentHeight) / 2f - metrics.ascent;
    }

    private String ellipsizeToWidth(String text, Paint paint, float maxWidth) {
        String line = singleLine(text);
        // Returns the flattened text unchanged when it already fits.
        if (line.isEmpty() || paint.measureText(line) <= maxWidth) return line;
        String ellipsis = "...";
        float availableWidth = Math.max(0f, maxWidth - paint.measureText(ellipsis));
        // breakText counts how many leading characters fit in the width left after the ellipsis;
        // when none fit, the result is empty rather than a bare ellipsis.
        int visibleCount = paint.breakText(line, true, availableWidth, null);
        if (visibleCount <= 0) return "";
        return line.substring(0, visibleCount) + ellipsis;
    }

    private String singleLine(String text) {
        // null becomes empty; runs of CR and LF collapse to one space, and the result is trimmed.
        return safeText(text).replaceAll("[\\r\\n]+", " ").trim();
    }

    private String safeText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Any parse failure, including null input, returns the default.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Expects min not above max: clamp(130, 70, 120) is 120 and clamp(50, 70, 120) is 70.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * 折扣标模式 - 58*40mm标签
     */
    private void printDiscountLabel58x40(String storeName, String productName, String productId, String precioDetalle, String precioMayor, String remark, String barcode,
                                       int discountPriceFontSize, int discountWholesalePriceFontSize,
                                       int discountStoreNameFontSize, int discountProductNameFontSize, boolean showArticuloId, int printMode) {
        // The discount layout is sent as separate bitmaps: store name, product name, precioMayor
        // crossed out above precioDetalle, an 8-row spacer, the bottom section and three newlines.
        // The crossed price uses the discount wholesale size and the final price the discount
        // retail size. Errors are logged and the remaining pieces are skipped.
        try {
            Log.d("PrintService", "打印折扣58*40mm标签");
            
            // 1. 店铺名称（使用折扣标模式店铺名字体）
            Bitmap storeNameBitmap = createTopAlignedStoreNameBitmap58x40(storeName, discountStoreNameFontSize);
            // Both header bitmaps are null for empty text and are then skipped.
            if (storeNameBitmap != null) {
                PrintUtil.printBitmap(1, storeNameBitmap);
            }

            // 2. 商品名称（使用折扣标模式商品名字体）
            Bitmap productNameBitmap = createDiscountProductNameBitmap58x40(productName, discountProductNameFontSize);
            if (productNameBitmap != null) {
                PrintUtil.printBitmap(1, productNameBitmap);
            }
            
            // 3. 价格图位：批发价划叉在上，零售价在下
            printDiscountPriceBitmap58x40(precioMayor, precioDetalle, discountPriceFontSize, discountWholesalePriceFontSize);
            
            // 4. 8dot空白间隔
            Bitmap lineBitmap = Bitmap.createBitmap(384, 8, Bitmap.Config.ARGB_8888);
            // The spacer is an all-white 384x8 bitmap, which advances the paper 8 dots.
            Canvas lineCanvas = new Canvas(lineBitmap);
            lineCanvas.drawColor(Color.WHITE); // 白色背景
            PrintUtil.printBitmap(1, lineBitmap);
            
            // 5. 底部区域：商品编号/备注 + 条码
            printStandardBottomSection58x40(productId, remark, barcode, showArticuloId);
            
            // 末尾走纸
            PrintUtil.printText("\n\n\n");
            
        } catch (Exception e) {
            Log.e("PrintService", "打印折扣标签失败: " + e.getMessage(), e);
        }
    }

    /**
     * 双排打印模式 - 58*40mm标签（红色标签）
     */
    private void printRedLabel58x40(String storeName, String productName, String productId, String precioDetalle, String precioMayor, String remark, String barcode,
                                   String doubleRowLabel1, String doubleRowLabel2,
                                   String nombreES, String precioDetalleForDual, String precioMayorForDual,
                                   int doubleRowPriceFontSize, int dualPriceLabelFontSize,
                                   int doubleRowStoreNameFontSize, int doubleRowProductNameFontSize,
                                   String precioEspecial, String unidadNombre,
                                   boolean showStoreName, boolean showArticuloId, int printMode) {
        // The double-row layout is sent piece by piece. The mappings decide between a captioned
        // two-price block and a single price, the store name follows the flag, and the bottom
        // section is the same as on the standard label.
        try {
            Log.d("PrintService", "NF5502红色58x40使用Sunmi排版");

            // On label paper a single white row is sent first.
            if (printMode != 0) {
                Bitmap lineBitmap = Bitmap.createBitmap(384, 1, Bitmap.Config.ARGB_8888);
                new Canvas(lineBitmap).drawColor(Color.WHITE);
                PrintUtil.printBitmap(1, lineBitmap);
            }

            if (showStoreName && storeName != null && !storeName.trim().isEmpty()) {
                Bitmap storeBitmap = createTopAlignedStoreNameBitmap58x40(storeName, doubleRowStoreNameFontSize);
                if (storeBitmap != null) {
                    PrintUtil.printBitmap(1, storeBitmap);
                }
            }

            // Non-numeric mapping strings throw here, and the catch only logs, so nothing after
            // the store name is printed.
            int label1 = Integer.parseInt(doubleRowLabel1);
            int label2 = Integer.parseInt(doubleRowLabel2);
            boolean dualPrice = label1 == 1 && label2 == 1;
            String displayName;
            if (dualPrice) {
                // In two-price mode the header is the product name with any leading REF: and any
                // copy of the ID removed.
                displayName = sanitizeSunmiProductHeader(productId, productName);
            } else if (productName != null && !productName.trim().isEmpty()) {
                // Otherwise the nombreES argument, which carries the product-name caption at the
                // handlePrintLabel call site, is prefixed to the trimmed name; an empty name
                // prints no header.
                displayName = (nombreES != null ? nombreES : "") + productName.trim();
            } else {
                displayName = "";
            }
            Bitmap productNameBitmap = createDiscountProductNameBitmap58x40(displayName, doubleRowProductNameFontSize);
            if (productNameBitmap != null) {
                PrintUtil.printBitmap(1, productNameBitmap);
            }

            if (dualPrice) {
                // The left column shows the precioMayorForDual caption over precioMayor, and the
                // right column the precioDetalleForDual caption over precioDetalle. A newline
                // follows the block.
                Bitmap priceBitmap = createSunmiPhotoStyleDualPriceBitmap(
                        precioMayorForDual, precioMayor, precioDetalleForDual, precioDetalle,
                        doubleRowPriceFontSize, dualPriceLabelFontSize);
                if (priceBitmap != null) {
                    PrintUtil.printBitmap(1, priceBitmap);
                    PrintUtil.printText("\n");
                }
            } else {
                // (1,1) never reaches this branch, and pairs such as (2,2) give an empty price and
                // print nothing.
                String singlePrice = selectSinglePrice(precioDetalle, precioMayor, label1, label2, false);
                if (!singlePrice.isEmpty()) {
                    Bitmap priceBitmap = createSinglePriceBitmap(singlePrice, doubleRowPriceFontSize);
                    if (priceBitmap != null) {
                        PrintUtil.printBitmap(2, priceBitmap);
                    }
                }
            }

            printStandardBottomSection58x40(productId, remark, barcode, showArticuloId);
            
        } catch (Exception e) {
            Log.e("PrintService", "打印红色标签失败: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the two-price header from the name; when either value is empty, the name is only
     * truncated. Otherwise a leading REF: in any case is dropped, and a name equal to the ID
     * yields an empty header. A name that starts with the ID keeps only the rest, after leading
     * spaces, -, _, :, / and |. Example: ID A12 and name REF: A12 - Mug give Mug. Results are cut
     * to 32 characters.
     */
    private String sanitizeSunmiProductHeader(String articuloID, String nombreES) {
        String product = nombreES == null ? "" : nombreES.trim();
        String id = articuloID == null ? "" : articuloID.trim();
        if (product.isEmpty() || id.isEmpty()) {
            return truncateText(product, 32);
        }
        if (product.toUpperCase().startsWith("REF:")) {
            product = product.substring(4).trim();
        }
        if (product.equals(id)) {
            return "";
        }
        // The ID comparison is case-sensitive, unlike the REF: check.
        if (product.startsWith(id)) {
            String suffix = product.substring(id.length());
            while (!suffix.isEmpty()) {
                char ch = suffix.charAt(0);
                if (Character.isWhitespace(ch) || ch == '-' || ch == '_' || ch == ':' || ch == '/' || ch == '|') {
                    suffix = suffix.substring(1);
                } else {
                    break;
                }
            }
            return truncateText(suffix.trim(), 32);
        }
        return truncateText(product, 32);
    }

    /**
     * Draws a fixed 384x118 two-column block with captions above prices at fixed baselines. The
     * left column starts at x 0 and is fitted to 184 pixels; the right starts at x 212 and is
     * fitted to 170. Returns null if drawing throws.
     */
    private Bitmap createSunmiPhotoStyleDualPriceBitmap(String leftTitle, String leftPrice,
                                                       String rightTitle, String rightPrice,
                                                       int priceFontSize, int titleFontSize) {
        try {
            final int width = 384;
            final int height = 118;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String leftTitleText = leftTitle == null ? "" : leftTitle.trim();
            String rightTitleText = rightTitle == null ? "" : rightTitle.trim();
            String leftPriceText = leftPrice == null ? "" : leftPrice;
            String rightPriceText = rightPrice == null ? "" : rightPrice;

            // Captions start at the setting clamped to 16..44. fitTextSize never shrinks below its
            // floor, so a start below 20 (left) or 22 (right) is kept as is.
            int titleSize = Math.max(16, Math.min(titleFontSize, 44));
            Paint leftTitlePaint = createLabelTextPaint(false, Paint.Align.LEFT);
            fitTextSize(leftTitlePaint, leftTitleText, titleSize, 20f, 184f);
            Paint leftPricePaint = createLabelTextPaint(true, Paint.Align.LEFT);
            // The left price is 18 smaller than the setting, kept within 52..102, and the right
            // price uses the setting within 64..120. A setting of 100 gives 82 on the left and 100
            // on the right.
            fitTextSize(leftPricePaint, leftPriceText, Math.max(52, Math.min(priceFontSize - 18, 102)), 42f, 184f);
            Paint rightTitlePaint = createLabelTextPaint(false, Paint.Align.LEFT);
            fitTextSize(rightTitlePaint, rightTitleText, titleSize, 22f, 170f);
            Paint rightPricePaint = createLabelTextPaint(true, Paint.Align.LEFT);
            fitTextSize(rightPricePaint, rightPriceText, Math.max(64, Math.min(priceFontSize, 120)), 52f, 170f);

            // Caption baselines move down with larger captions: the left at max(30, size + 3), the
            // right at max(48, size + 12). The prices sit at baselines 95 and 110.
            canvas.drawText(leftTitleText, 0, Math.max(30f, leftTitlePaint.getTextSize() + 3f), leftTitlePaint);
            canvas.drawText(leftPriceText, 0, 95f, leftPricePaint);
            canvas.drawText(rightTitleText, 212f, Math.max(48f, rightTitlePaint.getTextSize() + 12f), rightTitlePaint);
            canvas.drawText(rightPriceText, 212f, 110f, rightPricePaint);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建Sunmi双价排版位图失败: " + e.getMessage(), e);
            return null;
        }
    }

    private Bitmap createSunmiRedInfoBlock(String articuloID, String remark,
                                          boolean showArticuloId, String precioEspecial,
                                          String unidadNombre) {
        String line1;
        if (showArticuloId && articuloID != null && !articuloID.trim().isEmpty()) {
            line1 = articuloID.trim();
        } else if (!showArticuloId && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
            if (precioEspecial != null && !precioEspecial.trim().isEmpty()) {
                line1 = precioEspecial.trim() + "/" + unidadNombre.trim();
            } else {
                line1 = unidadNombre.trim();
            }
        } else {
            line1 = "";
        }
        String line2 = remark == null ? "" : remark.trim();
        if (line1.isEmpty() && line2.isEmpty()) {
            return null;
        }

        final int width = 190;
        final int height = 48;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = createLabelTextPaint(false, Paint.Align.LEFT);
        // The same paint is refitted for each line, from 18 down to 12, within 188 pixels, and the
        // baselines are 19 and 43.
        fitTextSize(paint, line1, 18f, 12f, width - 2f);
        canvas.drawText(line1, 0, 19f, paint);
        fitTextSize(paint, line2, 18f, 12f, width - 2f);
        canvas.drawText(line2, 0, 43f, paint);
        return bitmap;
    }

    /**
     * 58x40标签专用价格打印方法（文本方式）
     */
    private void printPriceSection(String label1, String label2, String precioDetalle, String precioMayor, int priceFontSize) {
        // Prints prices as text at native size 8 in bold. (2, not 2) prints precioDetalle at
        // alignment 2, and (not 2, 2) prints precioMayor at alignment 2. (1,1) prints both on one
        // line, at alignments 1 and 3, and anything else prints precioDetalle. A mapping that
        // fails to parse prints precioDetalle from the catch.
        try {
            // 解析标签显示方式
            int label1Value = Integer.parseInt(label1);
            int label2Value = Integer.parseInt(label2);
            
            PrintUtil.printText("\n");
            
            // 根据标签设置决定显示内容
            if (label1Value == 2 && label2Value != 2) {
                // 标签1为2，标签2不为2：显示precioDetalle
                PrintUtil.printText(2, 8, true, false, precioDetalle + "\n");
            } else if (label2Value == 2 && label1Value != 2) {
                // 标签2为2，标签1不为2：显示precioMayor
                PrintUtil.printText(2, 8, true, false, precioMayor + "\n");
            } else if (label1Value == 1 && label2Value == 1) {
                // 两个都为1：左侧precioDetalle，右侧precioMayor
                PrintUtil.printText(1, 8, true, false, precioDetalle + "   ");
                PrintUtil.printText(3, 8, true, false, precioMayor + "\n");
            } else {
                // 其他情况：默认显示precioDetalle
                PrintUtil.printText(2, 8, true, false, precioDetalle + "\n");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "打印价格部分失败: " + e.getMessage(), e);
            // 出错时使用默认显示
            PrintUtil.printText(2, 8, true, false, precioDetalle + "\n");
        }
    }
    
    /**
     * 打印折扣价格部分
     */
    private void printDiscountPriceSection(String precioDetalle, String precioMayor, int priceFontSize) {
        try {
            PrintUtil.printText("\n");
            
            // The first price goes at alignment 1, size 3, with the fourth flag set; the second
            // follows in bold at size 8 and alignment 2.
            PrintUtil.printText(1, 3, false, true, precioDetalle + "\n");
            
            PrintUtil.printText(2, 8, true, false, precioMayor + "\n");
            
        } catch (Exception e) {
            Log.e("PrintService", "打印折扣价格失败: " + e.getMessage(), e);
            // 出错时使用默认显示
            PrintUtil.printText(1, 3, false, true, precioDetalle + "\n");
            PrintUtil.printText(2, 8, true, false, precioMayor + "\n");
        }
    }
    
    /**
     * 小票纸模式底部布局（复用标签的逻辑）
     */
    private void printBottomSectionForReceipt(String productId, String remark, String barcode, boolean showProductId) {
        // Receipt-paper variant of printBottomSection58x40: the same hide and swap rules by
        // length, then printBottomLayout58x40 with isReceipt true for the shorter barcode.
        try {
            Log.d("PrintService", "打印小票纸底部布局");

            // 检查长度并调换显示
            boolean productIdTooLong = productId.length() > 10;
            // length is called directly, so a null ID or barcode throws; the catch only logs, and
            // nothing is printed.
            boolean barcodeTooLong = barcode.length() > 10;
            boolean barcodeTooShort = barcode.length() < 10;
            boolean shouldSwap = productIdTooLong && barcodeTooShort;
            boolean shouldHide = productIdTooLong && barcodeTooLong;
            
            // When both are longer than 10 characters, the ID is hidden and the barcode kept. An
            // ID over 10 with a barcode under 10 swaps them. A barcode of exactly 10 characters
            // does neither.
            if (shouldHide) {
                Log.d("PrintService", "小票纸模式：货号和条码都大于10位，隐藏货号显示");
                printBottomLayout58x40("", remark, barcode, false, true);
            } else {
                String displayLeft = productId;
                String displayRight = barcode;
                
                if (shouldSwap) {
                    // 如果货号长度>10且条码长度<10，则交换显示
                    Log.d("PrintService", "小票纸模式：货号长度>10且条码长度<10，调换显示值");
                    displayLeft = barcode;
                    displayRight = productId;
                }
                
                printBottomLayout58x40(displayLeft, remark, displayRight, showProductId, true);
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "打印小票纸底部布局失败: " + e.getMessage(), e);
        }
    }

    /**
     * 58*40mm标签底部布局
     */
    private void printBottomSection58x40(String productId, String remark, String barcode, boolean showProductId) {
        // Label-paper twin of printBottomSectionForReceipt with the same rules, passing isReceipt
        // false so the native barcode is 40 high.
        try {
            Log.d("PrintService", "打印58*40mm标签底部布局");
            
            // 检查是否需要调换显示值
            boolean productIdTooLong = productId.length() > 10;
            boolean barcodeTooLong = barcode.length() > 10;
            boolean barcodeTooShort = barcode.length() < 10;
            boolean shouldSwap = productIdTooLong && barcodeTooShort;
            boolean shouldHide = productIdTooLong && barcodeTooLong;
            
            if (shouldHide) {
                Log.d("PrintService", "标签模式：货号和条码都大于10位，隐藏货号显示");
                printBottomLayout58x40("", remark, barcode, false, false);
            } else {
                String displayLeft = productId;
                String displayRight = barcode;
                
                if (shouldSwap) {
                    // 如果货号长度>10且条码长度<10，则交换显示
                    Log.d("PrintService", "标签模式：货号长度>10且条码长度<10，调换显示值");
                    displayLeft = barcode;
                    displayRight = productId;
                }
                
                printBottomLayout58x40(displayLeft, remark, displayRight, showProductId, false);
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "打印底部布局失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 打印58x40标签底部布局：条码上方货号+备注图位，右侧原生条码
     */
    private void printBottomLayout58x40(String productId, String remark, String barcode, boolean showProductId, boolean isReceipt) {
        // Prints a 350-pixel strip holding the ID and remark, then a native barcode at alignment 3
        // followed by three newlines. Any exception hands the same arguments to
        // printBottomLayoutFallback.
        try {
            createLeftSectionBitmap58x40(productId, remark, showProductId);

            // 小票纸条码高度35，标签纸40
            int barcodeHeightValue = isReceipt ? 35 : 40;

            Bitmap topSectionBitmap = createTopSectionBitmap58x40(productId, remark, showProductId);
            if (topSectionBitmap != null) {
                PrintUtil.printBitmap(2, topSectionBitmap);
                Log.d("PrintService", "条码上方货号+备注图位打印完成");
            }

            if (barcode != null && !barcode.isEmpty()) {
                // The height is 35 on receipt paper and 40 on labels; the other numeric arguments
                // are passed as fixed values.
                PrintUtil.printBarcode(3, barcodeHeightValue, barcode, 73, 3);
                Log.d("PrintService", "原生文本条码打印完成 - 靠右侧");
                PrintUtil.printText("\n\n\n");
                Log.d("PrintService", "热敏条码下方2个空行打印完成");
            }

        } catch (Exception e) {
            Log.e("PrintService", "打印58*40mm底部布局失败: " + e.getMessage(), e);
            printBottomLayoutFallback(productId, remark, barcode, showProductId, isReceipt);
        }
    }
    
    /**
     * 备用布局方法
     */
    private void printBottomLayoutFallback(String productId, String remark, String barcode, boolean showProductId, boolean isReceipt) {
        // Prints the ID and remark as plain text cut to 15 characters (12 plus ...). Then comes a
        // stripe bitmap at alignment 3, or a native barcode if that bitmap is null, with two
        // newlines after it.
        try {
            // 使用文本输出而不是图位
            if (showProductId && productId != null && !productId.isEmpty()) {
                String truncatedId = truncateText(productId, 15);
                PrintUtil.printText(1, 2, false, false, truncatedId + "\n");
            }
            
            if (remark != null && !remark.isEmpty()) {
                String truncatedRemark = truncateText(remark, 15);
                PrintUtil.printText(1, 2, false, false, truncatedRemark + "\n");
            }
            
            if (barcode != null && !barcode.isEmpty()) {
                PrintUtil.printText("\n"); // 先走纸
                
                // 根据打印模式选择不同的条码尺寸
                int barcodeHeight;
                if (isReceipt) {
                    barcodeHeight = 35; // 小票纸条码高度
                } else {
                    barcodeHeight = 40; // 标签条码高度
                }
                
                // The stripe bitmap shows the barcode text under a fixed pattern; the native
                // barcode is used only when the bitmap is null.
                Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcode, barcodeHeight);
                if (barcodeBitmap != null) {
                    PrintUtil.printBitmap(3, barcodeBitmap); // 3=右对齐打印条码
                } else {
                    // 如果条码图位创建失败，使用原生文本条码
                    PrintUtil.printBarcode(3, barcodeHeight, barcode, 73, 3);
                }
                PrintUtil.printText("\n\n"); // 条码下方2个空行
                Log.d("PrintService", "备用布局热敏条码下方2个空行打印完成");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "备用底部布局失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 截断文本以适应指定长度
     */
    private String truncateText(String text, int maxLength) {
        // null and empty input give empty, line breaks become spaces, and longer text is cut to
        // maxLength - 3 characters plus ..., so the result is at most maxLength long. For example,
        // ABCDEFGHIJKLMNOPQ with 15 gives ABCDEFGHIJKL... . Leading and trailing spaces are kept.
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        // 移除换行符并截断
        String cleanText = text.replaceAll("[\\r\\n]+", " ");
        if (cleanText.length() <= maxLength) {
            return cleanText;
        }
        
        return cleanText.substring(0, maxLength - 3) + "...";
    }
    
    /**
     * 转换标签字体大小
     */
    private int convertFontSize(int fontSize) {
        // Alias for convertToNF5502FontSize.
        return convertToNF5502FontSize(fontSize);
    }

    // 创建价格图位并打印
    private void printPriceBitmap58x40(String label1, String label2, String precioDetalle, String precioMayor, int priceFontSize) {
        
        // Chooses between single-price and two-price bitmaps from the parsed mappings and prints
        // at alignment 2. A null bitmap or a parse error prints precioDetalle as size 8 text
        // instead.
        try {
            // 解析标签显示方式
            int label1Value = Integer.parseInt(label1);
            int label2Value = Integer.parseInt(label2);

            Bitmap priceBitmap = null;
            
            if (label1Value == 2 && label2Value != 2) {
                // 标签1为2，标签2不为2：显示precioDetalle
                priceBitmap = createSinglePriceBitmap(precioDetalle, priceFontSize);
            } else if (label2Value == 2 && label1Value != 2) {
                // 标签2为2，标签1不为2：显示precioMayor
                priceBitmap = createSinglePriceBitmap(precioMayor, priceFontSize);
            } else if (label1Value == 1 && label2Value == 1) {
                // 两个都为1：双价格图位，使用缩小的字体大小
                int dualPriceFontSize = Math.max(priceFontSize - 20, 70);
                // Both sides use the size minus 20, with a floor of 70, so 80 gives 70 and 110
                // gives 90.
                priceBitmap = createDualPriceBitmap(precioDetalle, precioMayor, dualPriceFontSize, dualPriceFontSize);
            } else {
                // 其他情况：默认显示precioDetalle
                priceBitmap = createSinglePriceBitmap(precioDetalle, priceFontSize);
            }

            // 打印价格图位
            if (priceBitmap != null) {
                PrintUtil.printBitmap(2, priceBitmap); // 2=居中对齐
                Log.d("PrintService", "价格图位打印完成");
            } else {
                PrintUtil.printText(2, 8, true, false, precioDetalle + "\n");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "创建价格图位失败: " + e.getMessage(), e);
            // 回退到文本打印
            PrintUtil.printText(2, 8, true, false, precioDetalle + "\n");
        }
    }
    
    /**
     * 打印折扣价格图位：上方划叉价格，下方靠右最终价格
     */
    private void printDiscountPriceBitmap58x40(String crossedPrice, String finalPrice, int finalPriceFontSize, int crossedPriceFontSize) {
        try {
            // Falls back to two text lines, the crossed price first, when the bitmap cannot be
            // built.
            Bitmap priceBitmap = createDiscountPriceBitmap58x40(crossedPrice, finalPrice, finalPriceFontSize, crossedPriceFontSize);
            
            if (priceBitmap != null) {
                PrintUtil.printBitmap(1, priceBitmap);
                Log.d("PrintService", "折扣价格图位打印完成，零售价字体=" + finalPriceFontSize + "，批发价字体=" + crossedPriceFontSize);
            } else {
                // 回退到文本打印
                PrintUtil.printText(1, 3, false, true, crossedPrice + "\n");
                PrintUtil.printText(3, 8, true, false, finalPrice + "\n");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "创建折扣价格图位失败: " + e.getMessage(), e);
            // 回退到文本打印
            PrintUtil.printText(1, 3, false, true, crossedPrice + "\n");
            PrintUtil.printText(3, 8, true, false, finalPrice + "\n");
        }
    }
    
    /**
     * 折扣价格位图：上方价格左对齐并用X形交叉线划掉，下方价格靠右
     */
    private Bitmap createDiscountPriceBitmap58x40(String crossedPrice, String finalPrice, int finalPriceFontSize, int crossedPriceFontSize) {
        // Draws a 384-wide bitmap with the crossed price at the upper left and the final price at
        // the lower right. The height is 80% of each size plus 12, so crossed 40 and final 80 give
        // 32 + 64 + 12 = 108.
        try {
            // 划叉价格字号限制在20-80之间
            int clampedCrossedFontSize = clamp(crossedPriceFontSize, 20, 80);
            
            Paint crossedPricePaint = new Paint();
            // Only the crossed size is clamped to 20..80; the final price uses the setting as
            // given.
            crossedPricePaint.setTextSize(clampedCrossedFontSize);
            crossedPricePaint.setAntiAlias(true);
            crossedPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            crossedPricePaint.setColor(Color.BLACK);
            
            Paint finalPricePaint = new Paint();
            finalPricePaint.setTextSize(finalPriceFontSize);
            finalPricePaint.setAntiAlias(true);
            finalPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
            finalPricePaint.setColor(Color.BLACK);
            finalPricePaint.setTextAlign(Paint.Align.RIGHT);
            
            float crossedPriceWidth = crossedPricePaint.measureText(crossedPrice);
            
            int controlHeight = 8;
            
            // 位图总高度：两行价格 + 8dot间隔 + 4px缓冲
            int totalHeight = (int) (clampedCrossedFontSize * 0.8f + finalPriceFontSize * 0.8f + controlHeight + 4f);
            
            Bitmap combinedBitmap = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combinedBitmap);
            canvas.drawColor(Color.WHITE);
            
            // 划叉价格（上方）
            float crossedX = 20;
            // The baseline is at 70% of the size plus 3, so 40 gives 31, with the text starting at
            // x 20.
            float crossedY = clampedCrossedFontSize * 0.7f + 3;
            canvas.drawText(crossedPrice, crossedX, crossedY, crossedPricePaint);
            
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(4);
            linePaint.setAntiAlias(true);
            
            float lineStartX = 15;
            float lineEndX = 25 + crossedPriceWidth;
            float lineY = crossedY - clampedCrossedFontSize * 0.3f; // 位于价格中间
            
            // 绘制斜交叉线（X形）
            canvas.drawLine(lineStartX, lineY - 10, lineEndX, lineY + 10, linePaint);
            canvas.drawLine(lineStartX, lineY + 10, lineEndX, lineY - 10, linePaint);
            
            // 最终价格（下方靠右，底部留4px）
            canvas.drawText(finalPrice, 384 - 16, totalHeight - 4, finalPricePaint);
            
            return combinedBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建折扣价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 创建单价格图位
    private Bitmap createSinglePriceBitmap(String price, int fontSize) {
        
        try {
            // 创建画笔
            Paint paint = new Paint();
            // Fixed 384 width and a height of 1.2 x size + 2: size 60 gives 74 rows with the
            // baseline at 37 + 18 = 55. The text is centred horizontally, so a price wider than
            // 384 starts at a negative x and is clipped on both sides.
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.BLACK);
            
            // 计算文本宽度和高度
            float textWidth = paint.measureText(price);
            int textHeight = (int)(fontSize * 1.2f) + 2;
            
            // 创建位图
            int width = 384; // 58mm标签宽度
            int height = textHeight;
            Bitmap priceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(priceBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // 居中绘制价格
            float x = (width - textWidth) / 2;
            float y = height / 2 + fontSize * 0.3f; // 垂直居中微调
            
            // 绘制价格
            canvas.drawText(price, x, y, paint);
            
            return priceBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建单价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 创建双价格图位
    private Bitmap createDualPriceBitmap(String retailPrice, String wholesalePrice, int retailFontSize, int wholesaleFontSize) {
        
        try {
            // 创建零售价画笔
            Paint retailPaint = new Paint();
            retailPaint.setTextSize(retailFontSize);
            retailPaint.setAntiAlias(true);
            retailPaint.setTypeface(Typeface.DEFAULT_BOLD);
            retailPaint.setColor(Color.BLACK);
            
            // 创建批发价画笔
            Paint wholesalePaint = new Paint();
            wholesalePaint.setTextSize(wholesaleFontSize);
            wholesalePaint.setAntiAlias(true);
            wholesalePaint.setTypeface(Typeface.DEFAULT_BOLD);
            wholesalePaint.setColor(Color.BLACK);
            
            // 计算文本尺寸
            float retailWidth = retailPaint.measureText(retailPrice);
            float wholesaleWidth = wholesalePaint.measureText(wholesalePrice);
            
            // 计算位图高度
            int textHeight = (int)(Math.max(retailFontSize, wholesaleFontSize) * 1.2f) + 2;
            
            // 创建位图
            int width = 384; // 58mm标签宽度
            int height = textHeight;
            Bitmap priceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(priceBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // 绘制零售价（左侧）
            float retailX = 20;
            // The retail price starts 20 pixels from the left and the wholesale price ends 20
            // pixels from the right edge, both with the same baseline rule as
            // createSinglePriceBitmap.
            float retailY = height / 2 + retailFontSize * 0.3f;
            canvas.drawText(retailPrice, retailX, retailY, retailPaint);
            
            // 绘制批发价（右侧）
            float wholesaleX = width - wholesaleWidth - 20;
            float wholesaleY = height / 2 + wholesaleFontSize * 0.3f;
            canvas.drawText(wholesalePrice, wholesaleX, wholesaleY, wholesalePaint);
            
            return priceBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建双价格图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建左侧货号+备注图位
     */
    private Bitmap createLeftSectionBitmap58x40(String productId, String remark, boolean showProductId) {
        
        // Builds a stacked ID and remark bitmap, at most 180 wide. The ID is cut to 8 characters
        // and the remark to 10, ellipsis included; returns null when both are empty.
        try {
            Paint productIdPaint = new Paint();
            productIdPaint.setTextSize(24); // 货号字体24px
            productIdPaint.setAntiAlias(true);
            productIdPaint.setTypeface(Typeface.DEFAULT);
            productIdPaint.setColor(Color.BLACK);
            
            Paint remarkPaint = new Paint();
            remarkPaint.setTextSize(20); // 备注字体20px
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 清理文本
            String cleanProductId = "";
            String cleanRemark = "";
            
            if (showProductId && productId != null && !productId.isEmpty()) {
                cleanProductId = truncateText(productId, 8); // 限制长度
            }
            
            if (remark != null && !remark.isEmpty()) {
                cleanRemark = truncateText(remark, 10);
            }
            
            // 如果都为空，返回空
            if (cleanProductId.isEmpty() && cleanRemark.isEmpty()) {
                return null;
            }
            
            // 计算位图宽度
            float productIdWidth = showProductId ? productIdPaint.measureText(cleanProductId) : 0;
            float remarkWidth = remarkPaint.measureText(cleanRemark);
            // The width is the wider text plus 20, capped at 180.
            int totalWidth = Math.min((int)(Math.max(productIdWidth, remarkWidth) + 20), 180); // 确保不超过180
            
            // 计算位图高度
            int productIdHeight = showProductId ? (int)(24 * 1.2f) : 0;
            int remarkHeight = cleanRemark.isEmpty() ? 0 : (int)(20 * 1.2f);
            int spacingHeight = (showProductId && !cleanRemark.isEmpty()) ? 8 : 0;
            // With both lines, 28 rows for the ID, 24 for the remark, an 8-row gap and 20 rows of
            // padding give 80 rows.
            int totalHeight = productIdHeight + remarkHeight + spacingHeight + 20;
            
            // 创建位图
            Bitmap leftBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(leftBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            float y = 15; // 起始Y坐标
            
            // 绘制货号（货号在上）
            if (showProductId && !cleanProductId.isEmpty()) {
                // Text starts at x 10 with the first baseline at 15 + 19.2, and the remark moves
                // down by the ID height and gap.
                canvas.drawText(cleanProductId, 10, y + 24 * 0.8f, productIdPaint);
                y += productIdHeight + spacingHeight;
            }
            
            // 绘制备注（备注在下）
            if (!cleanRemark.isEmpty()) {
                canvas.drawText(cleanRemark, 10, y + 20 * 0.8f, remarkPaint);
            }
            
            Log.d("PrintService", "左侧货号+备注图位创建完成 - 尺寸:" + totalWidth + "x" + totalHeight);
            return leftBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建条码上方货号+备注图位：货号（加粗）靠左，备注（缩小）靠右
     */
    private Bitmap createTopSectionBitmap58x40(String productId, String remark, boolean showProductId) {
        
        // Builds a single-row 350x23 strip with the bold ID at the left edge and the smaller
        // remark flush right. The ID is cut to 12 characters and the remark to 18; returns null
        // when both are empty.
        try {
            Paint productIdPaint = new Paint();
            productIdPaint.setTextSize(24); // 货号字体24px
            productIdPaint.setAntiAlias(true);
            productIdPaint.setTypeface(Typeface.DEFAULT_BOLD); // 字体加粗
            productIdPaint.setColor(Color.BLACK);
            
            Paint remarkPaint = new Paint();
            remarkPaint.setTextSize(20); // 备注字体20px
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 清理文本
            String cleanProductId = "";
            String cleanRemark = "";
            
            if (showProductId && productId != null && !productId.isEmpty()) {
                cleanProductId = truncateText(productId, 12); // 限制长度
            }
            
            if (remark != null && !remark.isEmpty()) {
                cleanRemark = truncateText(remark, 18);
            }
            
            // 如果都为空，返回空
            if (cleanProductId.isEmpty() && cleanRemark.isEmpty()) {
                return null;
            }
            
            int totalWidth = 350; // 固定宽度
            int totalHeight = (int) (24 * 0.9f + 2);
            
            // 创建位图
            Bitmap topBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(topBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // totalHeight / 2 is integer division (11), so the baselines are 18.2 for the ID and
            // 17 for the remark, keeping both inside the 23-row strip.
            float productIdY = totalHeight / 2 + 24 * 0.3f;
            float remarkY = totalHeight / 2 + 20 * 0.3f;
            
            if (showProductId && !cleanProductId.isEmpty()) {
                // 货号左对齐
                canvas.drawText(cleanProductId, 5, productIdY, productIdPaint);
            }
            
            if (!cleanRemark.isEmpty()) {
                // 备注右对齐
                canvas.drawText(cleanRemark, totalWidth - remarkPaint.measureText(cleanRemark) - 5, remarkY, remarkPaint);
            }
            
            Log.d("PrintService", "条码上方图位创建完成 - 尺寸:" + totalWidth + "x" + totalHeight + ", 货号(加粗):" + cleanProductId + ", 备注(缩小):" + cleanRemark);
            return topBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建条码上方图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 打印混合底部布局：左侧图位+右侧条码
     */
    private void printMixedBottomLayout58x40(Bitmap leftBitmap, String barcodeContent, int barcodeHeightValue) {
        // If the left bitmap plus a 140-pixel barcode estimate and a 30-pixel gap exceed the
        // 384-dot head, the left bitmap and the barcode print one after the other. Otherwise a
        // 384-wide group image is printed with the left bitmap bottom-aligned and a gray outline
        // and caption marking the barcode area. The barcode then follows as its own right-aligned
        // image.
        try {
            final int BARCODE_WIDTH = 140; // 估算条码宽度
            final int LAYOUT_GAP = 30;    // 左右布局间距
            
            int leftWidth = leftBitmap.getWidth();
            int leftHeight = leftBitmap.getHeight();
            int barcodeAreaHeight = barcodeHeightValue + 20;
            
            // 计算总宽度是否适合热敏头（384dot）
            if (leftWidth + BARCODE_WIDTH + LAYOUT_GAP > 384) {
                // 空间不足，使用分离式布局
                Log.w("PrintService", "空间不足，使用分离式布局");
                PrintUtil.printBitmap(1, leftBitmap); // 左对齐打印图位
                
                Bitmap rightBitmap = createBarcodeBitmap58x40(barcodeContent, barcodeHeightValue);
                if (rightBitmap != null) {
                    PrintUtil.printBitmap(3, rightBitmap); // 右对齐打印条码
                } else {
                    PrintUtil.printBarcode(3, barcodeHeightValue, barcodeContent, 73, 3);
                }
                return;
            }
            
            // 创建混合组合图位
            int totalHeight = Math.max(leftHeight, barcodeAreaHeight) + 10;
            
            Bitmap groupBitmap = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(groupBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // 左侧图位底部对齐
            canvas.drawBitmap(leftBitmap, 5, totalHeight - leftHeight, null);
            
            // 绘制右侧条码区域边框
            Paint debugPaint = new Paint();
            debugPaint.setColor(Color.LTGRAY);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setStrokeWidth(1);
            // The outline starts at least 20 pixels after the left bitmap and never before x 239.
            float rightX = Math.max(leftWidth + 20, 239);
            float barcodeY = totalHeight - barcodeAreaHeight;
            canvas.drawRect(rightX, barcodeY, rightX + BARCODE_WIDTH, barcodeY + barcodeHeightValue, debugPaint);
            
            // 区域标识文本
            Paint textPaint = new Paint();
            textPaint.setTextSize(16);
            textPaint.setColor(Color.GRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("条码区域", rightX + BARCODE_WIDTH / 2, barcodeY + barcodeHeightValue / 2, textPaint);
            
            // 打印组合位图
            PrintUtil.printBitmap(2, groupBitmap); // 居中对齐打印组合
            
            // The barcode is sent after the group image as a separate bitmap, or as a native
            // barcode when the bitmap is null.
            Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeContent, barcodeHeightValue);
            if (barcodeBitmap != null) {
                PrintUtil.printBitmap(3, barcodeBitmap); // 右对齐打印条码
            } else {
                PrintUtil.printBarcode(3, barcodeHeightValue, barcodeContent, 73, 3);
            }
            
            Log.d("PrintService", "混合底部布局打印完成 - 左侧图位 + 右侧文本条码");
            
        } catch (Exception e) {
            // On any failure the left bitmap and the barcode are printed separately, as in the
            // narrow-space case.
            Log.e("PrintService", "打印混合底部布局失败: " + e.getMessage(), e);
            // 回退到分离式布局
            PrintUtil.printBitmap(1, leftBitmap);
            Bitmap barcodeBitmap = createBarcodeBitmap58x40(barcodeContent, barcodeHeightValue);
            if (barcodeBitmap != null) {
                PrintUtil.printBitmap(3, barcodeBitmap);
            } else {
                PrintUtil.printBarcode(3, barcodeHeightValue, barcodeContent, 73, 3);
            }
        }
    }

    /**
     * 创建底部布局图位：左侧货号和备注，右侧条码
     */
    private Bitmap createBottomLayoutBitmap58x40(String productId, String remark, String barcode, boolean showProductId, boolean isReceipt) {
        
        // Builds a single 384-wide bitmap with the remark at the bottom left, the ID above it and
        // the stripe barcode at x 194. The height is the larger of the two text lines plus 5 and
        // the barcode area, plus 20. On labels with the ID shown, that is max(33 + 28 + 5, 60) +
        // 20 = 86.
        try {
            Paint productIdPaint = new Paint();
            productIdPaint.setTextSize(28); // 货号字体28px
            productIdPaint.setAntiAlias(true);
            productIdPaint.setTypeface(Typeface.DEFAULT);
            productIdPaint.setColor(Color.BLACK);
            
            Paint remarkPaint = new Paint();
            remarkPaint.setTextSize(24); // 备注字体24px
            remarkPaint.setAntiAlias(true);
            remarkPaint.setTypeface(Typeface.DEFAULT);
            remarkPaint.setColor(Color.BLACK);
            
            // 清理文本
            String cleanProductId = "";
            String cleanRemark = "";
            
            if (showProductId && productId != null && !productId.isEmpty()) {
                cleanProductId = truncateText(productId, 12); // 限制长度
            }
            
            if (remark != null && !remark.isEmpty()) {
                cleanRemark = truncateText(remark, 15); // 备注限制长度
            }
            
            // 根据打印模式调整条码高度
            int barcodeHeight;
            if (isReceipt) {
                barcodeHeight = 35; // 小票纸条码高度
            } else {
                barcodeHeight = 40; // 标签条码高度
            }
            int barcodeAreaHeight = barcodeHeight + 20;
            
            int remarkHeight = (int) (1.2f * 24);
            int productIdHeight = showProductId ? (int) (28 * 1.2f) : 0;
            int totalHeight = Math.max(productIdHeight + remarkHeight + (showProductId ? 5 : 0), barcodeAreaHeight) + 20;
            
            // 创建位图
            Bitmap bottomBitmap = Bitmap.createBitmap(384, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bottomBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // Lines are placed upwards from 10 pixels above the bottom, and the ID moves up only
            // when a remark was drawn.
            float y = totalHeight - 10;
            
            // 备注在最下方
            if (!cleanRemark.isEmpty()) {
                canvas.drawText(cleanRemark, 10, y - 24 * 0.2f, remarkPaint);
                y -= remarkHeight + 5;
            }
            
            // 货号
            if (showProductId && !cleanProductId.isEmpty()) {
                canvas.drawText(cleanProductId, 10, y - 28 * 0.2f, productIdPaint);
            }
            
            // 右侧条码
            if (barcode != null && !barcode.isEmpty()) {
                Bitmap barcodeBitmap = createBarcodeBitmap(barcode, 180, barcodeHeight);
                if (barcodeBitmap != null) {
                    // createBarcodeBitmap returns height + 20 rows, so this position makes the
                    // image end 5 pixels above the bottom.
                    canvas.drawBitmap(barcodeBitmap, 194, totalHeight - barcodeAreaHeight - 5, null);
                }
            }
            
            return bottomBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建底部布局图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 创建条形码图位
    private Bitmap createBarcodeBitmap(String barcode, int width, int height) {
        // Draws 2-pixel bars every 6 pixels across the width, the same pattern for every input,
        // with up to 12 characters of the text centred under it. The bitmap is 20 rows taller than
        // height.
        int barcodeHeight = height + 20; // 额外空间用于显示条码内容
        
        try {
            Bitmap barcodeBitmap = Bitmap.createBitmap(width, barcodeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // 绘制简化的一维条形码图案（条纹模式）
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(false);
            
            // 每隔一个3像素步长画一条2像素黑线
            boolean drawBar = true;
            for (int x = 0; x < width - 2; x += 3) {
                if (drawBar) {
                    canvas.drawRect(x, 0, x + 2, height, paint);
                }
                drawBar = !drawBar;
            }
            
            // 绘制条码内容文本（放在条形码下方）
            Paint textPaint = new Paint();
            textPaint.setTextSize(16);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            
            float textX = width / 2; // 居中
            float textY = height + 16; // 在条码下方
            
            // 最多显示12个字符
            String displayBarcode = barcode.length() > 12 ? barcode.substring(0, 12) : barcode;
            
            canvas.drawText(displayBarcode, textX, textY, textPaint);
            
            return barcodeBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建条码图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建58×40mm条纹条码位图（含下方文字）
     */
    private Bitmap createBarcodeBitmap58x40(String barcode, int barcodeHeightValue) {
        // Builds a 160-wide stripe bitmap with bars from row 5 to 5 + height, up to 15 characters
        // of text below at size 18, and 10 more rows at the bottom. null or empty input returns
        // null.
        if (barcode == null || barcode.isEmpty()) {
            return null;
        }
        
        try {
            int width = 160;
            // For height 40 the bitmap is 74 rows, and the text baseline is 5 + 40 + 16.8 = 61.8.
            int totalHeight = barcodeHeightValue + 24 + 10; // 条码高度 + 文本空间 + 底部边距
            
            // 创建位图
            Bitmap barcodeBitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barcodeBitmap);
            
            // 设置背景为白色
            canvas.drawColor(Color.WHITE);
            
            // 1. 绘制条纹图案
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(false);
            
            boolean drawBar = true;
            for (int x = 0; x < width - 2; x += 3) {
                if (drawBar) {
                    canvas.drawRect(x, 5, x + 2, 5 + barcodeHeightValue, paint);
                }
                drawBar = !drawBar;
            }
            
            // 2. 绘制条码下方文字（18px）
            Paint textPaint = new Paint();
            textPaint.setTextSize(18);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT);
            
            float textX = width / 2;
            float textY = 5 + barcodeHeightValue + 24 * 0.7f;
            
            // 确保条码不超过15位
            String displayContent = barcode;
            if (barcode.length() > 15) {
                displayContent = barcode.substring(0, 15);
            }
            
            canvas.drawText(displayContent, textX, textY, textPaint);
            
            Log.d("PrintService", "58*40mm条码图位创建完成 - 尺寸:" + width + "x" + totalHeight + ", 内容:" + displayContent);
            return barcodeBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm条码图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 扫码相关方法
    private void setupScanBroadcastReceiver() {
        // Each broadcast is logged with all its extras. The code is then looked up under a fixed
        // list of extra keys in order: string extras first, and finally a byte array under
        // barcode. A non-empty result is sent to Dart as onScanResult; anything else is only
        // logged.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("ScanDebug", "==== 收到广播 ====");
                Log.d("ScanDebug", "Action: " + action);
                
                // 打印所有extras
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        Log.d("ScanDebug", "Extra - Key: " + key + ", Value: " + value);
                    }
                }
                
                String data = null;
                // 尝试多种数据提取方式
                data = intent.getStringExtra("barcode");
                if (data == null) data = intent.getStringExtra("data");
                if (data == null) data = intent.getStringExtra("SCAN_BARCODE1");
                if (data == null) data = intent.getStringExtra("SCAN_BARCODE2");
                if (data == null) data = intent.getStringExtra("scannerdata");
                if (data == null) data = intent.getStringExtra("value");
                if (data == null) data = intent.getStringExtra("code");
                if (data == null) data = intent.getStringExtra("barcodeData");
                if (data == null) data = intent.getStringExtra("scanCode");
                if (data == null) {
                    // 尝试获取byte数组数据
                    byte[] byteData = intent.getByteArrayExtra("barcode");
                    if (byteData != null && byteData.length > 0) {
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        data = new String(byteData);
                    }
                }
                
                if (data != null && !data.isEmpty()) {
                    Log.d("ScanDebug", "✓✓✓ 扫码成功: " + data);
                    if (scanChannel != null) {
                        scanChannel.invokeMethod("onScanResult", data);
                    }
                } else {
                    Log.d("ScanDebug", "✗✗✗ 未能从广播中提取条码数据");
                }
            }
        };
        
        // The filter lists the standard decode action together with several scanner-specific
        // actions; any of them reaches onReceive, which does not check the action.
        IntentFilter filter = new IntentFilter();
        
        // 1. Android 标准扫码广播
        filter.addAction("android.intent.ACTION_DECODE_DATA");
        
        // 2. 扫描服务广播
        filter.addAction("com.android.server.scannerservice.broadcast");
        
        // 3. Nlscan 扫码广播
        filter.addAction("nlscan.action.SCANNER_RESULT");
        
        // 4. 其他常见扫码广播
        filter.addAction("scan.rcv.message");
        filter.addAction("com.scanner.broadcast");
        filter.addAction("ACTION_BAR_SCANCFG");
        filter.addAction("android.intent.action.SCANRESULT");
        filter.addAction("com.honeywell.decode.intent.action.SCAN_RESULT"); // 霍尼韦尔
        filter.addAction("com.honeywell.aidc.action.ACTION_BARCODE_DATA"); // 霍尼韦尔AIDC
        filter.addAction("com.symbol.datawedge.api.RESULT_ACTION"); // 讯宝
        filter.addAction("com.datalogic.decode.intent.action.SCAN"); // 得利捷
        
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(scanReceiver, filter);
        Log.d("ScanDebug", "扫码广播接收器已注册，监听多种广播动作");
    }


    // NF5502扫码键盘事件处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles keyboard-mode scanning. The listed trigger key codes are consumed so the scan
        // can arrive by broadcast, and every printable key is appended to scanBuffer and consumed.
        // Enter with a non-empty buffer sends the trimmed text as onScanResult. Other keys,
        // including Enter on an empty buffer, go to the superclass.
        Log.d("ScanDebug", "按键按下: keyCode=" + keyCode);
        
        // 扫码相关按键码：消费事件，等待广播数据
        if (keyCode == 280 || keyCode == 293 || keyCode == 308 || keyCode == 309 || 
            keyCode == 131 || keyCode == 132 || keyCode == 133) {
            Log.d("ScanDebug", "检测到扫码按键 " + keyCode + "，等待广播数据...");
            return true; // 消费事件，等待广播
        }
        
        // 监听普通字符输入（键盘模式扫码）
        if (event.isPrintingKey()) {
            // 收集可打印字符
            char c = (char) event.getUnicodeChar();
            // Printable keys never reach the superclass, so hardware keyboard text is captured
            // here rather than passed on.
            scanBuffer.append(c);
            Log.d("ScanDebug", "接收字符: " + c + ", 当前缓存: " + scanBuffer.toString());
            return true; // 消费事件，防止显示字符
        }
        
        // 回车键表示扫码结束
        if (keyCode == KeyEvent.KEYCODE_ENTER && scanBuffer.length() > 0) {
            String scanResult = scanBuffer.toString().trim();
            // The buffer is cleared before sending, so a whitespace-only scan is dropped and the
            // next scan starts empty.
            scanBuffer.setLength(0); // 清空缓冲区
            
            if (!scanResult.isEmpty()) {
                Log.d("ScanDebug", "键盘模式扫码成功: " + scanResult);
                if (scanChannel != null) {
                    scanChannel.invokeMethod("onScanResult", scanResult);
                }
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the lock and unregistering the receiver here pair the acquire from the LAN
        // channel and the registration in onCreate; a failed unregister is only logged.
        releaseLanDiscoveryMulticastLock();

        // 注销扫码广播接收器
        if (scanReceiver != null) {
            try {
                unregisterReceiver(scanReceiver);
                Log.d("ScanDebug", "扫码广播接收器已注销");
            } catch (Exception e) {
                Log.e("ScanDebug", "注销广播接收器失败: " + e.getMessage());
            }
        }
    }

    // NF5502字号转换方法
    // Android字号 → NF5502字号：1-8
    private int convertToNF5502FontSize(int androidFontSize) {
        // Maps a pixel size to native sizes 1-8 by upper bounds: 26 gives 1, 55 gives 4, 90 gives
        // 7 and 120 gives 8.
        if (androidFontSize <= 30) return 1;          // 超小字号
        if (androidFontSize <= 40) return 2;          // 小字号
        if (androidFontSize <= 50) return 3;          // 中小字号
        if (androidFontSize <= 60) return 4;          // 中字号
        if (androidFontSize <= 70) return 5;          // 中大字号
        if (androidFontSize <= 80) return 6;          // 大字号
        if (androidFontSize <= 100) return 7;         // 超大字号
        return 8;                                      // 极大字号
    }

    // 按标签映射只选出一个价格；两个标签都为1时仅在允许时返回零售价
    private String selectSinglePrice(String precioDetalle, String precioMayor,
                                     int label1, int label2, boolean useRetailForEqualLabels) {
        // Returns precioDetalle for (2, not 2) and precioMayor for (not 2, 2). (1,1) returns
        // precioDetalle only when the flag is set, and any other pair, such as (2,2) or (3,3),
        // returns empty. A null price also becomes empty.
        if (label1 == 2 && label2 != 2) {
            return precioDetalle == null ? "" : precioDetalle;
        }
        if (label2 == 2 && label1 != 2) {
            return precioMayor == null ? "" : precioMayor;
        }
        if (useRetailForEqualLabels && label1 == 1 && label2 == 1) {
            return precioDetalle == null ? "" : precioDetalle;
        }
        return "";
    }
}
