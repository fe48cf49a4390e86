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
package com.example.mistoer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;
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
     * Pending Flutter reply for the scanner, stored by startScan and answered in onActivityResult
     * when request code 1 comes back.
     */
    private MethodChannel.Result scanResult;
    /**
     * Bound Sunmi printer service; null means no printer is available, and each method below then
     * reports an error or false instead of printing.
     */
    private SunmiPrinterService sunmiPrinterService;

    /**
     * 处理小票打印（传统方式）
     */
    private void handlePrintReceipt(MethodCall call, MethodChannel.Result result) {
        // The outer catch also covers argument extraction: a missing or non-Double amount fails on
        // the cast or the unboxing and is reported as PRINT_ERROR before anything is printed.
        try {
            String saleOrderNumber = (String) call.argument("saleOrderNumber");
            String storeName = (String) call.argument("storeName");
            String dateTime = (String) call.argument("dateTime");
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) call.argument("items");
            double totalAmount = (Double) call.argument("totalAmount");
            double paidAmount = (Double) call.argument("paidAmount");
            double changeAmount = (Double) call.argument("changeAmount");
            String operator = (String) call.argument("operator");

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
        // Only request code 1 with a data intent is handled; a cancelled scan that returns no data
        // leaves scanResult unanswered.
        if (requestCode == 1 && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> list =
                    (ArrayList<HashMap<String, Object>>) data.getExtras().getSerializable("data");

            if (list != null && scanResult != null) {
                // The scanner returns a list of maps, and the string under "VALUE" in each map is
                // passed to the stored result.
                for (HashMap<String, Object> map : list) {
                    String scanData = (String) map.get("VALUE");
                    scanResult.success(scanData);
                }
            }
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
        String languageCode = (String) call.argument("languageCode");
        String countryCode = (String) call.argument("countryCode");
        
        // 创建多语言文本对象
        PosReceiptText text = PosReceiptText.forLocale(languageCode, countryCode);
        
        // 获取传递的信息对象
        String saleOrderNumber = (String) call.argument("saleOrderNumber");
        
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

}
