/*
 * Bridges Flutter calls on a POS handheld to native services: receipt printing through
 * PrinterManager, barcode scanning via an external scanner activity, device serial lookup,
 * printer-mode reporting and shutting the app down. Each handler receives a MethodChannel.Result
 * and answers it with success or error, mostly from inside a try/catch so failures come back as
 * error codes. The print handlers always run the printer check and paper-mode setup before writing
 * anything, then set alignment, size and weight before each block of text. The activity lifecycle
 * callbacks cut printer power whenever the screen pauses, stops or is destroyed, except while the
 * storage-permission flag is set. A scan reply is parked in a field until the scanner activity
 * returns.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity hosting the Flutter UI; the private handlers below each answer their
 * MethodChannel.Result, and the lifecycle overrides power the printer down when the screen leaves
 * the foreground.
 */
public class HiposActivity extends FlutterActivity {
    // 打印机 SDK
    private PrinterManager manager;
    /**
     * Handler and runnable for a delayed printer power-off; here they are only read, to cancel
     * that pending task on close and destroy, and the null checks cover the case where nothing was
     * scheduled.
     */
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;
    /**
     * Pending Flutter reply for a scan, kept from startScan until onActivityResult delivers the
     * scanned value.
     */
    private MethodChannel.Result scanResult;
    /**
     * While true, onPause and onStop keep the printer powered, so leaving for the all-files access
     * settings screen does not drop the serial port.
     */
    private boolean isRequestingStoragePermission = false;

    /**
     * Prints a simple receipt purely from Flutter arguments, without touching the database. The
     * printer check and paper mode run first; if either throws, the catch answers PRINT_ERROR and
     * nothing is printed.
     */
    private void handlePrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            checkPrinterBeforePrint();
            configureHiposPaperMode(false);
            // 解析Flutter传入的参数
            String saleOrderNumber = call.argument("saleOrderNumber");
            String storeName = call.argument("storeName");
            String dateTime = call.argument("dateTime");
            ArrayList<HashMap<String, Object>> items = call.argument("items");
            // Amounts arrive as boxed Doubles; a missing changeAmount makes the comparison below
            // throw on unboxing, which the catch reports as PRINT_ERROR after the earlier lines
            // have already gone to the printer.
            Double totalAmount = call.argument("totalAmount");
            Double paidAmount = call.argument("paidAmount");
            Double changeAmount = call.argument("changeAmount");
            String operator = call.argument("operator");

            // With no manager the reply is PRINTER_NOT_CONNECTED and no text is sent.
            if (manager != null) {
                // 打印头部信息
                setAlignment(1); // 居中
                setFontSize(24);
                manager.PrintChars(storeName + "\n");
                setAlignment(0); // 左对齐
                setFontSize(18);
                manager.PrintChars("日期: " + dateTime + "\n");
                manager.PrintChars("单号: " + saleOrderNumber + "\n");
                manager.PrintChars("----------------------------------------\n");
                manager.PrintChars("商品          数量    单价    金额\n");
                manager.PrintChars("----------------------------------------\n");

                // 打印商品明细
                if (items != null) {
                    // Each item map must hold name as a String and quantity, price and amount as
                    // numbers; casting through Number accepts whichever boxed integer or floating
                    // type the channel codec delivers, so 2 and 2.0 both work.
                    for (HashMap<String, Object> item : items) {
                        String name = (String) item.get("name");
                        int quantity = ((Number) item.get("quantity")).intValue();
                        double price = ((Number) item.get("price")).doubleValue();
                        double amount = ((Number) item.get("amount")).doubleValue();

                        // 格式化商品信息
                        if (name.length() > 8) {
                            name = name.substring(0, 8);
                        }
                        // The columns total 30 characters: 'Milk' with quantity 2, price 1.5 and
                        // amount 3.0 becomes 'Milk' padded to 8, then '  2', '    1.50' and '
                        // 3.00', each separated by one space.
                        String itemLine = String.format("%-8s %3d %8.2f %8.2f\n",
                                name, quantity, price, amount);
                        manager.PrintChars(itemLine);
                    }
                }

                manager.PrintChars("----------------------------------------\n");
                setAlignment(2); // 靠右
                manager.PrintChars(String.format("合计: %.2f\n", totalAmount));
                manager.PrintChars(String.format("实收: %.2f\n", paidAmount));
                // Change is printed only when positive, so an exact payment omits that line.
                if (changeAmount > 0) {
                    manager.PrintChars(String.format("找零: %.2f\n", changeAmount));
                }

                // 打印尾部信息
                setAlignment(0); // 左对齐
                setFontSize(16);
                manager.PrintChars("\n操作员: " + operator + "\n");
                setAlignment(1); // 居中
                manager.PrintChars("\n谢谢惠顾，欢迎再次光临！\n\n");

                // 走纸若干行
                manager.PrintLines(6);

                result.success("打印成功");
            } else {
                result.error("PRINTER_NOT_CONNECTED",
                        "打印机未连接", null);
            }
        } catch (Exception e) {
            Log.e("PrintError", "打印失败: " + e.getMessage(), e);
            result.error("PRINT_ERROR",
                    "打印失败: " + e.getMessage(), null);
        }
    }

    /**
     * Launches the external scanner activity with sound on, vibration off, settings shown and
     * album hidden, under request code 1, which onActivityResult matches on. The Result is stored
     * rather than answered here; the reply only comes when the scanner activity returns.
     */
    private void startScan(MethodChannel.Result result) {
        Intent intent = new Intent("com.summi.scan");
        intent.putExtra("PLAY_SOUND", true);
        intent.putExtra("PLAY_VIBRATE", false);
        intent.putExtra("IS_SHOW_SETTING", true);
        intent.putExtra("IS_SHOW_ALBUM", false);
        intent.putExtra("SCAN_MODE", false);
        startActivityForResult(intent, 1);
        scanResult = result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 from startScan is handled; other codes get just the superclass
        // behaviour.
        if (requestCode == 1) {
            if (data != null) {
                // The scanner returns its hits as a serialized list of maps under the data extra,
                // each map holding the decoded text under VALUE.
                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("data");
                if (list != null && scanResult != null) {
                    // With null data or a null list nothing is sent, and scanResult keeps whatever
                    // it last held.
                    for (HashMap<String, String> map : list) {
                        String value = map.get("VALUE");
                        scanResult.success(value);
                    }
                }
            }
        }
    }

    /**
     * 获取设备序列号
     *
     * 优先级：
     * 1. Sunmi 硬件序列号
     * 2. Build.getSerial() / Build.SERIAL（硬件序列号，需要权限）
     * 3. ANDROID_ID（降级方案）
     */
    private String getAndroidId() {
        // 【优先级1】尝试获取 Sunmi 硬件序列号
        try {
            // getSunmiSerial catches its own exceptions and returns null, so on devices without
            // the Sunmi helper control normally falls through to the hardware serial step.
            String sunmiSerial = getSunmiSerial();
            if (sunmiSerial != null && !sunmiSerial.isEmpty()) {
                Log.d("DeviceSerial", "使用 Sunmi 硬件序列号");
                return sunmiSerial;
            }
        } catch (Exception e) {
            Log.e("DeviceSerial", "无法获取 Sunmi 序列号: " + e.getMessage());
        }

        // 【优先级2】尝试获取硬件序列号
        try {
            // Build.getSerial exists only from API 26; older releases expose the static
            // Build.SERIAL field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0+：使用 Build.getSerial()
                // 注意：返回 "unknown" 时会降级到 ANDROID_ID
                String serial = Build.getSerial();
                if (serial != null && !serial.isEmpty() && !serial.equals("unknown")) {
                    Log.d("DeviceSerial", "使用 Build.getSerial() 硬件序列号");
                    return serial;
                }
            } else {
                // Android 8.0 以下：使用 Build.SERIAL
                String serial = Build.SERIAL;
                if (serial != null && !serial.isEmpty() && !serial.equals("unknown")) {
                    Log.d("DeviceSerial", "使用 Build.SERIAL 硬件序列号");
                    return serial;
                }
            }
        } catch (SecurityException e) {
            // 捕获权限异常
            Log.e("DeviceSerial", "没有权限获取硬件序列号: " + e.getMessage());
        }

        // 【优先级3】降级到 ANDROID_ID
        Log.w("DeviceSerial", "无法获取硬件序列号，使用 ANDROID_ID 作为降级方案");
        // ANDROID_ID is the last resort and is returned without any check, so callers get whatever
        // the settings provider holds.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取 Sunmi 设备序列号
     * @return Sunmi 序列号，失败返回 null
     */
    private String getSunmiSerial() {
        // Looks the helper class up by name at runtime so the app still loads where it is absent;
        // ClassNotFoundException, NoSuchMethodException or an invocation failure all land in the
        // catch and yield null. invoke(null) calls getSerial as a static method.
        try {
            Class<?> sunmiHelper = Class.forName("sunmi.sunmiui.utils.SunmiHelper");
            Method getSerialMethod = sunmiHelper.getMethod("getSerial");
            Object serial = getSerialMethod.invoke(null);
            return serial != null ? serial.toString() : null;
        } catch (Exception e) {
            Log.e("SunmiSerial", "无法获取 Sunmi 序列号: " + e.getMessage());
        }
        return null;
    }

    /**
     * Shuts the printer down, releases the multicast lock and cancels any queued power-off before
     * answering Flutter, so no delayed task runs against a printer that is already off.
     */
    private void closeK60Application(MethodChannel.Result result) {
        try {
            // 关闭K60打印机服务并断电
            shutdownPrinter();
            releaseLanDiscoveryMulticastLock();
            
            // 取消待执行的断电任务
            if (printerPowerHandler != null && printerPowerOffRunnable != null) {
                printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            }
            
            Log.d("PrintService", "用户关闭程序，K60打印机已断电");
            
            // 返回成功结果
            result.success(true);
            
            // 延迟后彻底结束应用
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 250 ms after the success reply so the reply can reach Dart first; the
                // finally makes killProcess run even if finishAndRemoveTask throws, so the process
                // always ends.
                try {
                    // 彻底结束应用
                    finishAndRemoveTask();
                } finally {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 250);
            
        } catch (Exception e) {
            Log.e("PrinterService", "关闭K60程序失败: " + e.getMessage(), e);
            result.error("CLOSE_APP_ERROR", "关闭程序失败: " + e.getMessage(), null);
        }
    }

    /**
     * Pausing cuts printer power unless the storage-permission flag is set; super.onPause sits in
     * finally because Android requires the superclass call even when shutdown throws.
     */
    @Override
    protected void onPause() {
        try {
            // 当应用暂停时关闭K60打印机服务并断电
            if (!isRequestingStoragePermission) {
                shutdownPrinter();
                Log.d("PrintService", "Activity暂停，K60打印机已断电");
            } else {
                Log.d("PrintService", "正在进入所有文件访问授权页，保留K60串口和电源");
            }
        } catch (Exception e) {
            Log.e("PrinterService", "Activity暂停时关闭K60打印机失败: " + e.getMessage(), e);
        } finally {
            super.onPause();
        }
    }

    /**
     * Same rule as onPause for the move to the background; since onStop follows onPause,
     * shutdownPrinter can be called a second time here.
     */
    @Override
    protected void onStop() {
        try {
            // 当应用进入后台时关闭K60打印机服务并断电
            if (!isRequestingStoragePermission) {
                shutdownPrinter();
                Log.d("PrintService", "Activity进入后台，K60打印机已断电");
            } else {
                Log.d("PrintService", "所有文件访问授权页处于前台，跳过K60后台断电");
            }
        } catch (Exception e) {
            Log.e("PrinterService", "Activity进入后台时关闭K60打印机失败: " + e.getMessage(), e);
        } finally {
            super.onStop();
        }
    }

    /**
     * Unlike pause and stop, super.onDestroy runs first; cleanup errors are only logged so
     * destruction continues. The lock release and power-off cancellation repeat
     * closeK60Application's steps for when the activity ends without that call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            releaseLanDiscoveryMulticastLock();
            // 清理资源
            if (printerPowerHandler != null && printerPowerOffRunnable != null) {
                printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            }
            // 关闭打印机服务
            shutdownPrinter();
            Log.d("PrintService", "Activity销毁，打印机资源已清理");
        } catch (Exception e) {
            Log.e("PrinterService", "销毁时出错: " + e.getMessage(), e);
        }
    }

    /**
     * Prints the full receipt for one sale from tables in the local wktech.db; only
     * saleOrderNumber, languageCode and countryCode come from Flutter. PosReceiptText supplies the
     * localized labels and the format method used for every line.
     */
    private void handlePOSPrintReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            PosReceiptText receiptText = PosReceiptText.forLocale(
                    call.argument("languageCode"),
                    call.argument("countryCode")
            );
            // 检查打印机连接状态
            checkPrinterBeforePrint();
            configureHiposPaperMode(false);

            // 解析Flutter传入的参数
            String saleOrderNumber = call.argument("saleOrderNumber");
            
            // 获取数据库
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            
            // 查询销售摘要
            Cursor saleCursor = db.rawQuery(
                "SELECT * FROM sale_summary WHERE sale_order_number = ?",
                new String[]{saleOrderNumber}
            );
            
            // An unknown order number closes both handles and answers NOT_FOUND before anything is
            // printed.
            if (!saleCursor.moveToFirst()) {
                saleCursor.close();
                db.close();
                result.error("NOT_FOUND", "Sale record not found", null);
                return;
            }
            
            // 查询销售明细
            Cursor detailsCursor = db.rawQuery(
                "SELECT * FROM sale_details WHERE sale_order_number = ? ORDER BY sequence ASC",
                new String[]{saleOrderNumber}
            );
            
            // 获取货币符号
            String currencySymbol = "€";
            // A prints row with id 1 may override the euro default; a null or empty value keeps
            // '€'.
            Cursor printCursor = db.rawQuery("SELECT currency_symbol FROM prints WHERE id = 1", null);
            if (printCursor.moveToFirst()) {
                String custom = printCursor.getString(printCursor.getColumnIndex("currency_symbol"));
                if (custom != null && !custom.isEmpty()) currencySymbol = custom;
            }
            printCursor.close();
            
            // 查询POS设置
            String storeName = "";
            boolean showStoreName = false;
            boolean showOrderNumber = true; // 默认显示
            Cursor posSettingsCursor = db.rawQuery(
                "SELECT store_name, show_store_name, show_order_number FROM possettings WHERE id = 1",
                null
            );
            // Without a possettings row the store name stays hidden and the order number shown;
            // with a row each flag is true only when stored as exactly 1.
            if (posSettingsCursor.moveToFirst()) {
                storeName = posSettingsCursor.getString(posSettingsCursor.getColumnIndex("store_name"));
                int showStoreNameInt = posSettingsCursor.getInt(posSettingsCursor.getColumnIndex("show_store_name"));
                showStoreName = (showStoreNameInt == 1);
                int showOrderNumberInt = posSettingsCursor.getInt(posSettingsCursor.getColumnIndex("show_order_number"));
                showOrderNumber = (showOrderNumberInt == 1);
            }
            posSettingsCursor.close();
            
            // 获取销售数据
            double originalAmount = saleCursor.getDouble(saleCursor.getColumnIndex("original_amount"));
            double finalAmount = saleCursor.getDouble(saleCursor.getColumnIndex("final_amount"));
            double totalPayment = saleCursor.getDouble(saleCursor.getColumnIndex("total_payment"));
            double changeAmount = saleCursor.getDouble(saleCursor.getColumnIndex("change_amount"));
            String operator = saleCursor.getString(saleCursor.getColumnIndex("operator"));
            double discountPercentage = saleCursor.getDouble(saleCursor.getColumnIndex("discount_percentage"));
            String createdAt = saleCursor.getString(saleCursor.getColumnIndex("created_at"));

            if (manager != null) {
                // 打印商店名称（如果设置显示）
                if (showStoreName && storeName != null && !storeName.isEmpty()) {
                    setAlignment(1); // 居中
                    setFontSize(40);
                    setBold(true);
                    manager.PrintChars(storeName + "\n\n");
                    setBold(false);
                }

                // 打印头部信息
                setAlignment(0); // 左对齐
                setFontSize(24);
                
                // createdAt is expected in ISO form with a T between date and time; swapping it
                // for a space and keeping the first 19 characters leaves date and time to the
                // second, dropping any fraction or zone. A string shorter than 19 characters
                // throws and ends in PRINT_ERROR.
                String dateStr = "";
                if (createdAt != null) {
                    dateStr = createdAt.replace("T", " ").substring(0, 19);
                }
                manager.PrintChars(receiptText.date + dateStr + "\n");
                
                // 根据设置决定是否显示单号
                if (showOrderNumber) {
                    manager.PrintChars(receiptText.order + saleOrderNumber + "\n");
                }
                manager.PrintChars(receiptText.operator + operator + "\n");
                int totalQuantity = saleCursor.getInt(saleCursor.getColumnIndex("total_quantity"));
                manager.PrintChars(receiptText.quantity + totalQuantity + "\n");
                // The 32-dash rules match the 32-character budget used for item lines below.
                manager.PrintChars("--------------------------------\n");
                setBold(true);
                setFontSize(24);
                manager.PrintChars(receiptText.product);
                manager.PrintChars(receiptText.columns);
                setBold(false);
                manager.PrintChars("--------------------------------\n");
                setFontSize(24);

                // 打印产品明细
                while (detailsCursor.moveToNext()) {
                    String articleId = detailsCursor.getString(detailsCursor.getColumnIndex("article_id"));
                    String name = detailsCursor.getString(detailsCursor.getColumnIndex("name"));
                    int quantity = detailsCursor.getInt(detailsCursor.getColumnIndex("quantity"));
                    double unitPrice = detailsCursor.getDouble(detailsCursor.getColumnIndex("unit_price"));
                    double discount = detailsCursor.getDouble(detailsCursor.getColumnIndex("discount"));
                    // Line totals are recomputed from quantity, unit price and percent discount
                    // rather than read from the row: 3 at 2.50 with discount 20 gives 7.50 × 0.8 =
                    // 6.00.
                    double lineTotal = quantity * unitPrice * (1 - discount / 100.0);

                    // 格式化articleID（截断到13位）
                    String fullArticleId = articleId != null ? articleId : "";
                    // Ids longer than 13 characters keep their first 13; a null id prints as
                    // empty.
                    String fullArticleIdDisplay = articleId != null && articleId.length() > 13 
                        ? articleId.substring(0, 13) 
                        : fullArticleId;
                    
                    // 格式化产品名称（与articleID合计不超过32位）
                    int maxNameLength = 32 - (fullArticleIdDisplay != null ? fullArticleIdDisplay.length() : 0) - 1;
                    if (name.length() > maxNameLength) {
                        name = name.substring(0, maxNameLength);
                    }
                    
                    // 打印两行产品信息（文本打印）
                    setBold(true);
                    String firstLineText = receiptText.format("%s %s\n", fullArticleIdDisplay, name);
                    manager.PrintChars(firstLineText);
                    setBold(false);

                    // A positive discount shows as a whole percent, so 20 becomes '20%'; zero
                    // leaves an empty string, which %3s pads to three spaces.
                    String discountStr = discount > 0 ? receiptText.format("%.0f%%", discount) : "";
                    // Quantity takes two places, price and total six places with two decimals,
                    // each amount followed by the currency symbol.
                    String secondLineText = receiptText.format(
                        "%2d     %6.2f%s  %3s  %6.2f%s\n",
                        quantity, unitPrice, currencySymbol, discountStr, lineTotal, currencySymbol
                    );
                    manager.PrintChars(secondLineText);
                    manager.PrintChars("\n");
                }

                // 打印底部信息
                setBold(false);
                manager.PrintChars("--------------------------------\n");
                setAlignment(0); // 左对齐
                setFontSize(24);
                setBold(true);
                // The total and paid labels take the amount and symbol; the discount label takes
                // the whole percent, the amount saved and the symbol, so original 50.00 and final
                // 45.00 at 10 percent give 10 and 5.00.
                manager.PrintChars(receiptText.format(receiptText.total, originalAmount, currencySymbol));
                
                // Discount and final-total lines appear only for a positive discount percentage;
                // the int cast drops any fraction, so 12.5 shows as 12.
                if (discountPercentage > 0) {
                    manager.PrintChars(receiptText.format(receiptText.discount, (int)discountPercentage, (originalAmount - finalAmount), currencySymbol));
                    manager.PrintChars(receiptText.format(receiptText.finalTotal, finalAmount, currencySymbol));
                }
                
                manager.PrintChars(receiptText.format(receiptText.paid, totalPayment, currencySymbol));
                if (changeAmount > 0) {
                    manager.PrintChars(receiptText.format(receiptText.change, changeAmount, currencySymbol));
                }
                setBold(false);
                manager.PrintChars("--------------------------------");
                setAlignment(1); // 居中
                setFontSize(28); 
                setBold(true);
                manager.PrintChars(receiptText.thanks);
                manager.PrintChars(receiptText.welcome);
                setBold(false);

                // 走纸若干行
                manager.PrintLines(2);

                // Replies from this handler are in Spanish, unlike the Chinese messages of the
                // other handlers.
                result.success("Impresión exitosa");
            } else {
                result.error("PRINTER_NOT_CONNECTED", "Impresora no conectada", null);
            }
            
            // 关闭数据库
            saleCursor.close();
            detailsCursor.close();
            db.close();
        } catch (Exception e) {
            Log.e("PrintError", "Error de impresión: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Error de impresión: " + e.getMessage(), null);
        }
    }

    /**
     * Right-aligns str by prepending spaces up to length: '5' with length 3 becomes '  5'; a
     * string already at or over length comes back unchanged.
     */
    private String padLeft(String str, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < length; i++) {
            sb.append(' ');
        }
        sb.append(str);
        return sb.toString();
    }
    
    /**
     * Reports readiness as a boolean: true when checkPrinterBeforePrint returns normally, false
     * when it throws, so Flutter never gets an error from this call.
     */
    private void checkPrinterStatus(MethodChannel.Result result) {
        try {
            // 使用统一的 checkPrinterBeforePrint 方法检查打印机状态
            checkPrinterBeforePrint();
            result.success(true);
        } catch (Exception e) {
            Log.e("PrinterService", "检查打印机状态时出错: " + e.getMessage());
            result.success(false);
        }
    }
    
    /**
     * Reads print_mode and small_labe from the prints row with id 1 and returns them in a map
     * together with a text description.
     */
    private void getPrinterMode(MethodChannel.Result result) {
        try {
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            int mode = 0;  // 默认小票模式
            int smallLabe = 3;  // 默认58×40mm标签（如果未设置）
            
            // Read failures are only logged, leaving receipt mode and size 3 as defaults, so the
            // call still succeeds.
            try {
                Cursor cursor = db.rawQuery("SELECT print_mode, small_labe FROM prints WHERE id = 1", null);
                if (cursor != null && cursor.moveToFirst()) {
                    mode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    smallLabe = cursor.getInt(cursor.getColumnIndex("small_labe"));
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("PrintService", "读取打印模式失败: " + e.getMessage());
            }
            
            // small_labe 的含义：
            // 1 = 30×20mm
            // 2 = 40×30mm
            // 3 = 58×40mm
            // mode = 0: 小票纸模式
            // mode = 2: 标签模式
            
            HashMap<String, Object> modeInfo = new HashMap<>();
            modeInfo.put("mode", mode);
            modeInfo.put("small_labe", smallLabe);
            
            // 生成模式描述
            String description;
            // Label mode names the size from small_labe, so mode 2 with small_labe 1 gives the
            // 30×20mm text; receipt mode with small_labe 3, which is also the default, gets the
            // 58×40mm variant, and any mode other than 0 or 2 is unknown.
            if (mode == 2) { // 标签模式
                switch (smallLabe) {
                    case 1: // 30×20mm
                        description = "标签模式（30×20mm）";
                        break;
                    case 2: // 40×30mm
                        description = "标签模式（40×30mm）";
                        break;
                    case 3: // 58×40mm
                        description = "标签模式（58×40mm）";
                        break;
                    default:
                        description = "标签模式（未知尺寸）";
                        break;
                }
            } else if (mode == 0) { // 小票纸模式
                if (smallLabe == 3) { // 58×40mm
                    description = "小票纸模式（58×40mm标签）";
                } else {
                    description = "小票纸模式";
                }
            } else {
                description = "未知模式";
            }
            modeInfo.put("description", description);
            
            Log.d("PrinterService", "获取打印模式: " + mode + " - " + description);
            result.success(modeInfo);
        } catch (Exception e) {
            Log.e("PrinterService", "获取打印模式失败: " + e.getMessage(), e);
            result.error("GET_MODE_FAILED", "获取打印模式失败: " + e.getMessage(), null);
        }
    }

    /**
     * 创建 ArticuloID 图片
     */
    private Bitmap createArticuloIDBitmap(String text, int textSize) {
        // Renders the text in black on a white background in the default typeface and returns the
        // bitmap, or null if anything fails.
        try {
            // 创建画笔
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);  // 使用默认字体
            
            // 测量文本尺寸
            float textWidth = paint.measureText(text);
            // Height is 1.2 times the text size and the baseline sits at 80% of it: size 30 gives
            // a 36-pixel bitmap with the baseline at 28.8, leaving 7.2 pixels for descenders.
            float textHeight = textSize * 1.2f;
            
            // 创建位图
            int width = (int) (textWidth + 20);  // 添加左右边距
            int height = (int) textHeight;
            // Width adds 10 pixels each side of the measured text, matching textX below. A text
            // size of 0 gives zero height, which createBitmap rejects, so the catch returns null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            
            // 创建画布
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);  // 白色背景
            
            // 绘制文本
            paint.setColor(Color.BLACK);
            float textX = 10;  // 左边距
            float textY = height * 0.8f;  // 文本基线
            canvas.drawText(text, textX, textY, paint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建articuloID图片失败: " + e.getMessage(), e);
            return null;
        }
    }

}
