/*
 * Turns label text into thermal-printer output for a Flutter activity in two ways: plain text
 * lines sent through the shared `manager` and the `ESC` singleton, and white-background bitmaps
 * drawn on a `Canvas`, mostly 384 pixels wide. The bitmap helpers return a bitmap, or null on any
 * exception. The printing helpers draw the bitmap, pass it through `convertToBlackWhite`, set the
 * alignment, call `PrintBitmap` and then feed a line. Every printing helper catches and logs its
 * own exceptions, so callers never learn that a print failed. Alignment, enlargement and bold are
 * set as separate calls before the text, so they must come first and bold must be turned off
 * afterwards.
 */
package com.example.mistoer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.PrinterPort;
import com.rsk.printerlibrary.common.Printer_Params;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class HiposActivity extends FlutterActivity {
    /**
     * Flutter's `MethodChannel` matches channel names exactly on both sides, so changing one of
     * these strings here alone breaks that channel.
     */
    private static final String LIST_PRINT_CHANNEL = "com.example.mistoer/listprint";
    private static final String CHANNEL = "com.example.mistoer/print";
    private static final String POS_PRINT_CHANNEL = "com.example.mistoer/POSprint";
    private static final String SCAN_CHANNEL = "com.example.mistoer/scan";
    private static final String INSTALL_CHANNEL = "com.example.mistoer/install";
    private static final String LAN_DISCOVERY_CHANNEL = "com.example.mistoer/lan_discovery";
    private static final String APP_CONTROL_CHANNEL = "com.example.mistoer/app_control";
    private static final String SERIAL_CHANNEL = "com.example.mistoer/serial";

    /**
     * Every helper below calls this without a null check, so it must be assigned before any print
     * or layout method runs.
     */
    private PrinterManager manager;
    /**
     * Boxed `Boolean`, so it can hold null as well as true and false.
     */
    private Boolean configuredHiposLabelMode = null;
    private MethodCall pendingPrintCall;
    private MethodChannel.Result pendingPrintResult;
    private MethodChannel.Result scanResult;
    private WifiManager.MulticastLock lanDiscoveryLock;
    
    // 打印机电源管理
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;
    /**
     * `volatile` makes a write from one thread visible to reads on other threads, without locking.
     */
    private volatile boolean isPrinterPoweredOn = false;
    private volatile boolean isPrinterInitializing = false;
    
    // 存储权限请求相关
    private static final int PERMISSION_REQUEST_STORAGE = 100;
    private boolean isRequestingStoragePermission = false;

    /**
     * 设置打印对齐方式
     * @param alignment 0=左对齐, 1=居中, 2=右对齐
     */
    private void setAlignment(int alignment) {
        // Any value other than 1 or 2, including negatives such as -1 or 3, falls through to
        // `LEFT`.
        Printer_Params.ALIGN align;
        switch (alignment) {
            case 1: // 居中
                align = Printer_Params.ALIGN.CENTER;
                break;
            case 2: // 右对齐
                align = Printer_Params.ALIGN.RIGHT;
                break;
            case 0: // 左对齐
            default:
                align = Printer_Params.ALIGN.LEFT;
                break;
        }
        // The alignment is sent to the printer and stays in effect for everything printed until it
        // is changed again.
        manager.PrintSetLayout(align);
    }

    /**
     * 设置字体大小
     */
    private void setFontSize(float size) {
        Printer_Params.TEXT_ENLARGE textEnlarge;

        // 根据size参数映射到不同的字体放大级别
        if (size >= 80) {
            textEnlarge = Printer_Params.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE; // 双倍放大
        } else if (size >= 50) {
            textEnlarge = Printer_Params.TEXT_ENLARGE.HEIGHT_DOUBLE; // 高度放大
        } else if (size >= 30) {
            textEnlarge = Printer_Params.TEXT_ENLARGE.WIDTH_DOUBLE; // 宽度放大
        } else {
            textEnlarge = Printer_Params.TEXT_ENLARGE.NORMAL; // 正常大小
        }

        // `PrintInit` is issued on every call before the enlargement is applied, and the
        // enlargement goes through the `ESC` singleton, not through `manager`.
        manager.PrintInit();
        ESC.getInstance().setFontEnlarge(textEnlarge);
    }

    /**
     * 打印条码(Code128)
     * @param code 条码内容
     * @param height 条码高度
     * @param width 条码宽度
     */
    private void printBarCode(String code, int height, int width) {
        // Height and width are sent before `PrintCode128`, so the barcode is printed with these
        // sizes; they also stay set for later 1D codes.
        manager.PrintSet1DHeight(height);
        manager.PrintSet1DWidth(width);
        manager.PrintCode128(code);
    }

    /**
     * 设置文本加粗
     */
    private void setBold(boolean bold) {
        // The boolean is mapped to 1 or 0, the form `ESC.setBold` takes.
        ESC.getInstance().setBold(bold ? 1 : 0);
    }

    /**
     * 创建价格图位（白底黑字，用于打印）
     * 自适应字体大小，确保文本不超出可打印区域
     * 使用精确的FontMetrics计算文本基线位置
     */
    private Bitmap drawPriceImage(String priceText, float fontSize, int width) {
        try {
            Log.d("PrintService", "drawPriceImage 开始绘制: text=" + priceText + ", fontSize=" + fontSize + ", width=" + width);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);  // 黑色文字
            paint.setTextSize(fontSize);
            // 使用粗体字体
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setAntiAlias(true);  // 抗锯齿，字体边缘更清晰
            paint.setSubpixelText(true);  // 亚像素文本渲染
            paint.setDither(true);  // 抖动
            // With `CENTER` alignment, the x passed to `drawText` is the middle of the text, which
            // is why the later call uses `width / 2f`.
            paint.setTextAlign(Paint.Align.CENTER);  // 居中对齐

            // 测量文本宽度
            float textWidth = paint.measureText(priceText);
            // Example: with width 384 the text may be up to 352 pixels wide.
            float maxTextWidth = width - 32f;  // 留出边距（左右各16px）

            // 如果文本过宽，缩小字体以适应可打印区域
            if (textWidth > maxTextWidth) {
                // The font is scaled by the ratio of allowed width to measured width. For example,
                // size 100 with text 440 pixels wide gives 100 * 352 / 440 = 80. Measuring is
                // roughly proportional to size, so one rescale is enough and there is no loop.
                float adjustedFontSize = fontSize * maxTextWidth / textWidth;
                paint.setTextSize(adjustedFontSize);
                textWidth = paint.measureText(priceText);  // 重新计算宽度
                Log.d("PrintService", "价格文本过宽，字体自适应为: " + adjustedFontSize);
            }

            Log.d("PrintService", "文本宽度: " + textWidth + "px");

            // 计算文本高度
            Paint.FontMetrics fm = paint.getFontMetrics();
            float textActualHeight = fm.descent - fm.ascent;
            // The height is the font's full ascent-to-descent span plus 4 pixels above and 4
            // below. For example, ascent -93 and descent 24 give 117, so the height is 125.
            int height = (int) Math.ceil(textActualHeight) + 8;  // 上下各留4px边距

            Log.d("PrintService", "FontMetrics - ascent: " + fm.ascent + ", descent: " + fm.descent);
            Log.d("PrintService", "文本实际高度: " + textActualHeight + "px, 图位高度: " + height + "px");

            // `ARGB_8888` is a full-colour bitmap; the conversion to print-ready black and white
            // is done later by the caller.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 背景：白色
            canvas.drawColor(Color.WHITE);

            // 使用精确的 FontMetrics 计算基线位置
            // FontMetrics.ascent 是负数，表示从基线到文本顶部的距离
            // 我们需要：textY + ascent = topPadding，所以 textY = topPadding - ascent
            int topPadding = 4;
            // `ascent` is negative, so subtracting it pushes the baseline down. With ascent -93
            // the baseline lands at 97, putting the top of the glyphs exactly at the 4-pixel
            // padding.
            float textY = topPadding - fm.ascent;
            canvas.drawText(priceText, width / 2f, textY, paint);

            Log.d("PrintService", "drawPriceImage 完成: 图片尺寸=" + width + "x" + height + ", 文字基线Y=" + textY);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "drawPriceImage 异常: " + e.getMessage(), e);
            // Returning null lets `printPriceAsImage` skip printing instead of throwing.
            return null;
        }
    }

    /**
     * 创建上方留白的店名位图
     * 
     * @param text 店名文字
     * @param textSize 文字大小
     * @param width 位图宽度
     * @return 位图对象，失败返回null
     */
    private Bitmap drawStoreNameWithTopSpace(String text, float textSize, int width) {
        try {
            Log.d("PrintService", "drawStoreNameWithTopSpace 开始绘制: text=" + text + ", fontSize=" + textSize + ", width=" + width);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);  // 黑色文字
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);  // 使用默认粗体
            paint.setAntiAlias(true);  // 抗锯齿
            paint.setTextAlign(Paint.Align.CENTER);  // 居中对齐

            // 计算文本高度
            Paint.FontMetrics fm = paint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;

            // 计算图位实际需要的高度：上方 10px 留白 + 文本高度
            int padding = 10;
            // Padding is only added above the text; below the baseline there is just the font's
            // descent. For example, ascent -28 and descent 7 give a height of 35 + 10 = 45.
            int bitmapHeight = (int) Math.ceil(textHeight) + padding;

            Log.d("PrintService", "上方空白高度: " + padding + "px, 文本高度: " + textHeight + "px, 图位总高度: " + bitmapHeight + "px");

            // 创建位图
            Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 白色背景
            canvas.drawColor(Color.WHITE);

            // 计算文字基线位置（使用精确的FontMetrics）
            // fm.ascent 是负数，表示从基线到顶部的距离
            // 从顶部开始：baseline = padding - fm.ascent
            
            float textBaselineY = padding + (-fm.ascent);
            
            canvas.drawText(text, width / 2f, textBaselineY, paint);

            Log.d("PrintService", "drawStoreNameWithTopSpace 完成: 图片尺寸=" + width + "x" + bitmapHeight + ", 文字基线Y=" + textBaselineY);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "drawStoreNameWithTopSpace 异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Draws the two-column label, converts it, and prints it left-aligned. It returns nothing, so
     * a failed draw or print is only visible in the log.
     */
    private void printStandardDualPriceAsImage(String leftTopText,
                                               String leftBottomText,
                                               String rightTopText,
                                               String rightBottomText,
                                               int leftBottomFontSize,
                                               int rightBottomFontSize,
                                               int leftTopFontSize,
                                               int rightTopFontSize) {
        try {
            Bitmap combined = createStandardDualPriceBitmap(
                    leftTopText,
                    leftBottomText,
                    rightTopText,
                    rightBottomText,
                    leftBottomFontSize,
                    rightBottomFontSize,
                    leftTopFontSize,
                    rightTopFontSize
            );
            // `convertToBlackWhite` is skipped when drawing returned null, so a single null check
            // covers both failures.
            Bitmap blackWhite = combined == null ? null : convertToBlackWhite(combined);
            if (blackWhite == null) {
                Log.e("PrintService", "标准标签独立双价图位创建失败");
                return;
            }

            setAlignment(0);
            // The result code is only logged here; unlike `printPriceAsImage`, there is no retry
            // with `PrintBitmapScale`.
            int result = manager.PrintBitmap(blackWhite);
            manager.PrintChars("\n");
            Log.d("PrintService", "标准标签独立双价图位打印结果: " + result);
        } catch (Exception e) {
            Log.e("PrintService", "打印标准标签独立双价失败: " + e.getMessage(), e);
        }
    }

    // 左右两栏：上排为标签文字，下排为价格。
    private Bitmap createStandardDualPriceBitmap(String leftTopText,
                                                 String leftBottomText,
                                                 String rightTopText,
                                                 String rightBottomText,
                                                 int leftBottomFontSize,
                                                 int rightBottomFontSize,
                                                 int leftTopFontSize,
                                                 int rightTopFontSize) {
        // The canvas size is fixed, so the caller's font sizes are clamped and shrunk below to fit
        // it rather than growing the canvas.
        int width = 384;
        int height = 150;
        int gap = 10;
        // (384 - 10) / 2 = 187 pixels per column. The right column starts at 192 + 5 = 197, so it
        // ends exactly at 384.
        int colW = (width - gap) / 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTypeface(Typeface.DEFAULT);
        // Each caller-supplied size is first clamped to a range, here 12 to 60. Then
        // `shrinkTextToWidth` lowers it one pixel at a time until the trimmed text fits 187 pixels
        // or the floor is reached.
        labelPaint.setTextSize(Math.max(12, Math.min(leftTopFontSize, 60)));
        shrinkTextToWidth(labelPaint, leftTopText, colW, 12);

        Paint rightLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightLabelPaint.setColor(Color.BLACK);
        rightLabelPaint.setTypeface(Typeface.DEFAULT);
        rightLabelPaint.setTextSize(Math.max(12, Math.min(rightTopFontSize, 60)));
        shrinkTextToWidth(rightLabelPaint, rightTopText, colW, 12);

        Paint leftPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPricePaint.setColor(Color.BLACK);
        leftPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The left price is clamped to 40–100 and may shrink to 36. The right price is clamped to
        // 70–120 and may shrink to 42, so by default the right price is the larger one.
        leftPricePaint.setTextSize(Math.max(40, Math.min(leftBottomFontSize, 100)));
        shrinkTextToWidth(leftPricePaint, leftBottomText, colW, 36);

        Paint rightPricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPricePaint.setColor(Color.BLACK);
        rightPricePaint.setTypeface(Typeface.DEFAULT_BOLD);
        rightPricePaint.setTextSize(Math.max(70, Math.min(rightBottomFontSize, 120)));
        shrinkTextToWidth(rightPricePaint, rightBottomText, colW, 42);

        // The paints use default left alignment, so x is the left edge of the text. The labels
        // share a baseline at 48 and the prices at 138, inside the 150-pixel height. Each text is
        // trimmed here the same way `shrinkTextToWidth` trims it before measuring, so the drawn
        // width matches the measured width.
        canvas.drawText(leftTopText == null ? "" : leftTopText.trim(), 0, 48, labelPaint);
        canvas.drawText(rightTopText == null ? "" : rightTopText.trim(), width / 2f + gap / 2f, 48, rightLabelPaint);
        canvas.drawText(leftBottomText == null ? "" : leftBottomText.trim(), 0, 138, leftPricePaint);
        canvas.drawText(rightBottomText == null ? "" : rightBottomText.trim(), width / 2f + gap / 2f, 138, rightPricePaint);
        return bitmap;
    }

    // 货号/商品名称第一行用独立 PrintChars；其余双价内容放进白底黑字图位。
    private void printPhotoStyleDualPriceHipos(String articuloID,
                                               String productName,
                                               String rightTopText,
                                               String rightBottomText,
                                               String leftTopText,
                                               String leftBottomText,
                                               int titleFontSize,
                                               int bottomFontSize,
                                               int topFontSize) {
        // The signature lists the right-hand texts before the left-hand ones, and they are passed
        // to the bitmap builder in its own order; keep the argument order in mind when changing
        // either method.
        try {
            String safeArticuloID = articuloID == null ? "" : articuloID.trim();
            String safeProductName = productName == null ? "" : productName.trim();
            // A space is inserted only when both parts are non-empty, so an article id with no
            // product name prints just the id, and two empty parts give no title line at all.
            String title = (safeArticuloID
                    + (!safeArticuloID.isEmpty() && !safeProductName.isEmpty() ? " " : "")
                    + safeProductName).trim();
            // Titles longer than 32 characters are cut to their first 32 characters.
            if (title.length() > 32) {
                title = title.substring(0, 32);
            }
            if (!title.isEmpty()) {
                setAlignment(0);
                // The title size goes through the `setFontSize` thresholds, so only four print
                // sizes are possible. For example, 40 gives width-doubled text.
                setFontSize(titleFontSize);
                setBold(true);
                manager.PrintChars(title + "\n");
                // Bold is reset right after the title so it does not carry over to later text.
                setBold(false);
            }

            Bitmap combined = createPhotoStyleDualPriceBitmapHipos(
                    leftTopText,
                    leftBottomText,
                    rightTopText,
                    rightBottomText,
                    bottomFontSize,
                    topFontSize
            );
            Bitmap blackWhite = combined == null ? null : convertToBlackWhite(combined);
            // If drawing or conversion fails, nothing is printed and nothing is logged for this
            // case.
            if (blackWhite != null) {
                setAlignment(0);
                manager.PrintBitmap(blackWhite);
                manager.PrintChars("\n");
            }
        } catch (Exception e) {
            Log.e("PrintService", "K60打印Sunmi照片式双价失败: " + e.getMessage(), e);
        }
    }

    // 绘制白底黑字的照片式双价位图。
    private Bitmap createPhotoStyleDualPriceBitmapHipos(String topLeft,
                                                        String bottomLeft,
                                                        String topRight,
                                                        String bottomRight,
                                                        int bottomFontSize,
                                                        int topFontSize) {
        try {
            int width = 384;
            // The canvas is 118 pixels tall, shorter than the standard dual-price bitmap, because
            // the title is printed separately as text above it.
            int height = 118;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String safeTopLeft = topLeft == null ? "" : topLeft.trim();
            String safeTopRight = topRight == null ? "" : topRight.trim();
            // Only the top strings are trimmed before drawing; the bottom strings are just guarded
            // against null.
            String safeBottomLeft = bottomLeft == null ? "" : bottomLeft;
            String safeBottomRight = bottomRight == null ? "" : bottomRight;

            int leftX = 0;
            // The right column runs from x = 212 for 170 pixels, ending at 382. The left column
            // may use 384 / 2 - 8 = 184 pixels.
            int rightX = 212;
            int rightW = 170;
            float minSmallSize = 16;
            // Both top labels share one starting size, clamped to 16–44. Each then shrinks on its
            // own, to floors of 20 on the left and 22 on the right.
            float resolvedTopSize = Math.max(minSmallSize, Math.min(topFontSize, 44));

            Paint topLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            topLeftPaint.setColor(Color.BLACK);
            topLeftPaint.setTypeface(Typeface.DEFAULT);
            topLeftPaint.setTextSize(resolvedTopSize);
            shrinkTextToWidth(topLeftPaint, safeTopLeft, width / 2 - 8, 20);

            Paint bottomLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomLeftPaint.setColor(Color.BLACK);
            bottomLeftPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The left price starts 18 below the requested bottom size, clamped to 52–102. With 90
            // requested, the left gets 72 and the right gets 90, clamped to 64–120, so the right
            // price stays the larger one.
            bottomLeftPaint.setTextSize(Math.max(52, Math.min(bottomFontSize - 18, 102)));
            shrinkTextToWidth(bottomLeftPaint, safeBottomLeft, width / 2 - 8, 42);

            Paint topRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            topRightPaint.setColor(Color.BLACK);
            topRightPaint.setTypeface(Typeface.DEFAULT);
            topRightPaint.setTextSize(resolvedTopSize);
            shrinkTextToWidth(topRightPaint, safeTopRight, rightW, 22);

            Paint bottomRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomRightPaint.setColor(Color.BLACK);
            bottomRightPaint.setTypeface(Typeface.DEFAULT_BOLD);
            bottomRightPaint.setTextSize(Math.max(64, Math.min(bottomFontSize, 120)));
            shrinkTextToWidth(bottomRightPaint, safeBottomRight, rightW, 52);

            // Top baselines follow the final font size but never sit above 30 on the left or 48 on
            // the right. For example, size 40 gives 43 and 52. The bottom baselines are fixed at
            // 95 and 110.
            canvas.drawText(safeTopLeft, leftX, Math.max(30, topLeftPaint.getTextSize() + 3), topLeftPaint);
            canvas.drawText(safeBottomLeft, leftX, 95, bottomLeftPaint);
            canvas.drawText(safeTopRight, rightX, Math.max(48, topRightPaint.getTextSize() + 12), topRightPaint);
            canvas.drawText(safeBottomRight, rightX, 110, bottomRightPaint);

            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建K60 Sunmi照片式双价位图失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Modifies `paint` in place and returns nothing. If the starting size is already at or below
     * `minTextSize`, nothing changes. Null or blank text measures 0, so it never shrinks. At the
     * floor the loop stops even if the text is still wider than `maxWidth`.
     */
    private void shrinkTextToWidth(Paint paint, String text, float maxWidth, float minTextSize) {
        String safeText = text == null ? "" : text.trim();
        // Stepping one pixel per pass takes, for example, 20 measurements to go from 60 down to
        // 40.
        while (paint.getTextSize() > minTextSize && paint.measureText(safeText) > maxWidth) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
    }

    private void printPriceAsImage(String priceText, float fontSize) {
        try {
            Log.d("PrintService", "========== 开始打印价格图位 ==========");
            Log.d("PrintService", "价格文本: " + priceText + ", 字体大小: " + fontSize);

            // Null or empty text ends the call with only an error log; nothing is fed to the
            // printer.
            if (priceText == null || priceText.isEmpty()) {
                Log.e("PrintService", "价格文本为空，无法打印！");
                return;
            }

            // 使用Canvas绘制价格图位，图片宽度设为384px（覆盖整行）
            Bitmap bitmap = drawPriceImage(priceText, fontSize, 384);

            if (bitmap == null) {
                Log.e("PrintService", "价格图位创建失败，bitmap为null");
                return;
            }

            Log.d("PrintService", "Canvas价格图片尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", 格式: " + bitmap.getConfig());

            // 将图位转换为黑白格式（适合热敏打印机）
            Bitmap blackWhiteBitmap = convertToBlackWhite(bitmap);

            if (blackWhiteBitmap == null) {
                Log.e("PrintService", "价格图位转换为黑白失败");
                return;
            }

            Log.d("PrintService", "价格图位已转换为黑白格式: " + blackWhiteBitmap.getWidth() + "x" + blackWhiteBitmap.getHeight());

            // 延迟100ms，让打印机有时间处理缓存中的文字
            try {
                // The sleep blocks whichever thread called this method for 100 ms. If the thread
                // is interrupted, the wait is cut short, a warning is logged and printing
                // continues.
                Thread.sleep(100);
                Log.d("PrintService", "已等待100ms，让打印机缓存准备就绪");
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }

            // 设置居中对齐
            setAlignment(1);  // 1=居中

            // 显式禁用反白打印模式
            try {
                // Turning off reverse printing is best effort; if it throws, the bitmap is still
                // printed.
                manager.PrintSetColor(0);  // 0 = 取消反白
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }

            // 打印黑白格式的价格图位
            int result = manager.PrintBitmap(blackWhiteBitmap);
            Log.d("PrintService", "Canvas价格图片打印结果: " + result);

            // A negative return code counts as failure and triggers one retry with
            // `PrintBitmapScale`; zero or positive is success.
            if (result < 0) {
                Log.w("PrintService", "PrintBitmap失败(返回" + result + ")，尝试使用PrintBitmapScale");
                // 尝试使用PrintBitmapScale方法
                result = manager.PrintBitmapScale(blackWhiteBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + result);
            }

            // 换行
            manager.PrintChars("\n");

            if (result < 0) {
                Log.e("PrintService", "Canvas价格打印失败，返回码: " + result);
            } else {
                Log.d("PrintService", "========== 价格图位打印成功 ==========");
            }

        } catch (Exception e) {
            Log.e("PrintService", "Canvas价格图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /*
     * Renders short text lines into white bitmaps with Canvas, turns them into pure black and white,
     * and prints them through the PrinterManager held in manager. The text lines are a store name, a
     * product name, and an item code with a note placed left and right. When plain bitmap printing
     * returns a negative code, the store-name and code/note paths retry with scaled printing. The
     * printer connection comes from PrinterUtils: onResume either reuses its manager or starts
     * initPrinterServiceAsync on a background thread. A print that needs storage access waits in
     * pendingPrintCall and pendingPrintResult while permission is requested, and
     * onRequestPermissionsResult (Android 6–10) or the next onResume (Android 11+) then runs or
     * cancels it.
     */
    /**
     * 打印店铺名称图位
     * 
     * 将文字渲染为Bitmap图片，然后使用PrintBitmap打印
     * 
     * @param storeName 店铺名称
     * @param fontSize 字体大小
     */
    private void printStoreNameAsImage(String storeName, float fontSize) {
        // One try block covers drawing, conversion and every printer call, so any failure is only
        // logged and nothing is reported back to the caller.
        try {
            Log.d("PrintService", "========== 开始打印店铺名称图位 ==========");
            Log.d("PrintService", "店铺名称: " + storeName + ", 字体大小: " + fontSize);
            
            // 参数校验
            if (storeName == null || storeName.isEmpty()) {
                Log.e("PrintService", "店铺名称为空，无法打印！");
                return;
            }
            
            // 使用Canvas方案绘制店铺名称图位
            int width = 384;
            // The 384-wide bitmap is handed to drawStoreNameWithTopSpace, and the black-and-white
            // copy keeps its width and height.
            Bitmap storeNameBitmap = drawStoreNameWithTopSpace(storeName, fontSize, width);
            
            if (storeNameBitmap == null) {
                Log.e("PrintService", "店铺名称图位创建失败，bitmap为null");
                return;
            }
            
            Log.d("PrintService", "Canvas店铺名称图片尺寸: " + storeNameBitmap.getWidth() + "x" + storeNameBitmap.getHeight());
            
            // 转换为纯黑白格式（去除灰色阴影）
            Bitmap storeNameRealBitmap = convertToBlackWhite(storeNameBitmap);
            
            // convertToBlackWhite returns null when it throws, and this check stops the print
            // instead of sending null to the printer.
            if (storeNameRealBitmap == null) {
                Log.e("PrintService", "店铺名称图位转换为黑白失败");
                return;
            }
            
            Log.d("PrintService", "店铺名称图位已转换为黑白格式: " + storeNameRealBitmap.getWidth() + "x" + storeNameRealBitmap.getHeight());
            
            // 延迟50毫秒
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Printing continues after an interrupt; the thread's interrupted flag is not set
                // again here.
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }
            
            // 设置居中对齐
            setAlignment(1);
            
            // 禁用反白打印模式（如果支持）
            try {
                manager.PrintSetColor(0); // 0 = 正常模式
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }
            
            // 打印黑白位图（不使用缩放打印，保持原始尺寸）
            int ret = manager.PrintBitmap(storeNameRealBitmap);
            Log.d("PrintService", "Canvas店铺名称图片打印结果: " + ret);
            
            // 如果失败，尝试使用缩放打印
            if (ret < 0) {
                // Only a negative code counts as failure. The retry sends the same black-and-white
                // bitmap through the scaled call, and ret is replaced by that call's result.
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(storeNameRealBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }
            
            // 打印换行
            manager.PrintChars("\n");
            
            // The newline above is sent on every path, so a line break is printed even when both
            // bitmap calls failed; ret is the last attempt's code.
            if (ret < 0) {
                Log.e("PrintService", "Canvas店铺名称打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 店铺名称图位打印成功 ==========");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "Canvas店铺名称图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Prints a trimmed product name left-aligned in a 384-wide bitmap one text line tall, with a
     * single PrintBitmap call and no scaled retry. A null or blank name prints nothing, and errors
     * are only logged.
     */
    private void printProductNameAsImage(String productName, float fontSize) {
        try {
            String normalized = productName == null ? "" : productName.trim();
            if (normalized.isEmpty()) return;

            int width = 384;
            // The requested size is clamped to 16–36 before fitting: 40 becomes 36 and 12 becomes
            // 16. shrinkTextToWidth then receives the 384 width and 16 as its lower bound.
            float safeSize = Math.max(16f, Math.min(fontSize, 36f));
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(safeSize);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setDither(true);
            paint.setTextAlign(Paint.Align.LEFT);

            shrinkTextToWidth(paint, normalized, width, 16f);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Height is the ascent-to-descent span plus 4. With ascent -28 and descent 7 it is 39.
            // The baseline 2 - ascent = 30 then leaves 2 pixels above the glyphs and 2 below the
            // descent.
            int imgHeight = (int) Math.ceil(fm.descent - fm.ascent) + 4;
            Bitmap productBitmap = Bitmap.createBitmap(width, imgHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(productBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawText(normalized, 0f, 2 - fm.ascent, paint);

            Bitmap mono = convertToBlackWhite(productBitmap);
            // Unlike the store-name path, a failed conversion throws, so the catch block logs it
            // and nothing is printed.
            if (mono == null) {
                throw new IllegalStateException("商品名称图位转换失败");
            }

            // Left alignment (0) is used and PrintSetColor is not called; the text already starts
            // at x = 0 in the bitmap.
            setAlignment(0);
            int ret = manager.PrintBitmap(mono);
            manager.PrintChars("\n");

            // ret is only logged, not checked. The actual size is the paint size after clamping
            // and shrinkTextToWidth, so it can differ from the configured fontSize.
            Log.d("PrintService", "标签商品名称图位打印结果: " + ret + ", 配置字号=" + fontSize + ", 实际字号=" + paint.getTextSize());
        } catch (Exception e) {
            Log.e("PrintService", "打印标签商品名称图位失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a widthDots-wide bitmap with articulo and beizhu on one shared baseline, or null on
     * any exception. articulo is left-aligned 12 pixels from the left edge, and beizhu ends 12
     * pixels from the right edge. fontSize is used as given, without clamping or fitting.
     */
    private Bitmap drawArticuloBeizhuImage(String articulo, String beizhu, float fontSize, int widthDots) {
        try {
            Log.d("PrintService", "drawArticuloBeizhuImage 开始绘制: left=" + articulo + ", right=" + beizhu + ", fontSize=" + fontSize);
            Paint mainPaint = new Paint();
            mainPaint.setColor(Color.BLACK);
            mainPaint.setTextSize(fontSize);
            mainPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mainPaint.setAntiAlias(true);
            mainPaint.setSubpixelText(true);
            mainPaint.setDither(true);

            Paint.FontMetrics fm = mainPaint.getFontMetrics();
            // Height is the text span plus 6. With ascent -28 and descent 7 it is 41. The baseline
            // 3 - ascent = 31 then leaves 3 pixels above and 3 below.
            int height = (int) Math.ceil(fm.descent - fm.ascent) + 6;
            Log.d("PrintService", "图位高度: " + height + "px");

            Bitmap bitmap = Bitmap.createBitmap(widthDots, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            float baseline = 3 - fm.ascent;
            int margin = 12;

            // Either side may be null or empty; that side of the image is simply left white.
            if (articulo != null && !articulo.isEmpty()) {
                mainPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(articulo, margin, baseline, mainPaint);
                Log.d("PrintService", "绘制左侧货号: " + articulo);
            }

            if (beizhu != null && !beizhu.isEmpty()) {
                mainPaint.setTextAlign(Paint.Align.RIGHT);
                // With Align.RIGHT the x coordinate is where the text ends; for widthDots 380 that
                // is x = 368.
                canvas.drawText(beizhu, widthDots - margin, baseline, mainPaint);
                Log.d("PrintService", "绘制右侧备注: " + beizhu);
            }

            Log.d("PrintService", "drawArticuloBeizhuImage 完成: 图片尺寸=" + widthDots + "x" + height);
            return bitmap;
        } catch (Exception e) {
            Log.e("PrintService", "drawArticuloBeizhuImage 异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 打印货号备注图位
     * 
     * 将文字渲染为Bitmap图片，然后使用PrintBitmap打印
     * 
     * @param articulo 货号
     * @param beizhu 备注
     * @param fontSize 字体大小
     */
    private void printArticuloBeizhuAsImage(String articulo, String beizhu, float fontSize) {
        try {
            Log.d("PrintService", "========== 开始打印货号备注图位 ==========");
            Log.d("PrintService", "货号: " + articulo + ", 备注: " + beizhu + ", 字体大小: " + fontSize);
            
            // 参数校验
            if ((articulo == null || articulo.isEmpty()) && (beizhu == null || beizhu.isEmpty())) {
                Log.e("PrintService", "货号和备注都为空，无需打印！");
                return;
            }
            
            // 使用Canvas方案绘制货号备注图位
            int width = 380;
            // Uses 380 rather than the 384 of the other helpers, so this image is 4 pixels
            // narrower.
            Bitmap articuloBeizhuBitmap = drawArticuloBeizhuImage(articulo, beizhu, fontSize, width);
            
            if (articuloBeizhuBitmap == null) {
                Log.e("PrintService", "货号备注图位创建失败，bitmap为null");
                return;
            }
            
            Log.d("PrintService", "Canvas货号备注图片尺寸: " + articuloBeizhuBitmap.getWidth() + "x" + articuloBeizhuBitmap.getHeight());
            
            // 转换为纯黑白格式（去除灰色阴影）
            Bitmap articuloBeizhuRealBitmap = convertToBlackWhite(articuloBeizhuBitmap);
            
            // A null from convertToBlackWhite means it threw, and printing stops here.
            if (articuloBeizhuRealBitmap == null) {
                Log.e("PrintService", "货号备注图位转换为黑白失败");
                return;
            }
            
            Log.d("PrintService", "货号备注图位已转换为黑白格式: " + articuloBeizhuRealBitmap.getWidth() + "x" + articuloBeizhuRealBitmap.getHeight());
            
            // 延迟50毫秒
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.w("PrintService", "等待被中断: " + e.getMessage());
            }
            
            // 设置左对齐
            setAlignment(0);
            
            // 禁用反白打印模式（如果支持）
            try {
                manager.PrintSetColor(0); // 0 = 正常模式
                Log.d("PrintService", "已禁用反白打印模式");
            } catch (Exception e) {
                Log.w("PrintService", "设置反白模式失败: " + e.getMessage());
            }
            
            // 打印黑白位图（不使用缩放打印，保持原始尺寸）
            int ret = manager.PrintBitmap(articuloBeizhuRealBitmap);
            Log.d("PrintService", "Canvas货号备注图片打印结果: " + ret);
            
            // 如果失败，尝试使用缩放打印
            if (ret < 0) {
                // Same fallback as the store-name path: a negative PrintBitmap code leads to one
                // PrintBitmapScale attempt with the same bitmap.
                Log.w("PrintService", "PrintBitmap失败(返回" + ret + ")，尝试使用PrintBitmapScale");
                ret = manager.PrintBitmapScale(articuloBeizhuRealBitmap);
                Log.d("PrintService", "PrintBitmapScale结果: " + ret);
            }
            
            // 打印换行
            manager.PrintChars("\n");
            
            // The newline has already been sent whatever ret is; this only decides which log line
            // is written.
            if (ret < 0) {
                Log.e("PrintService", "Canvas货号备注打印失败，返回码: " + ret);
            } else {
                Log.d("PrintService", "========== 货号备注图位打印成功 ==========");
            }
            
        } catch (Exception e) {
            Log.e("PrintService", "Canvas货号备注图片打印异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }
    
    /**
     * 将彩色图片转换为纯黑白格式（去除灰色阴影）
     * 
     * 使用阈值法将图片转换为黑白二值图，避免灰色阴影
     * 
     * @param colorBitmap 彩色或灰色图片
     * @return 纯黑白图片
     */
    private Bitmap convertToBlackWhite(Bitmap colorBitmap) {
        // Maps every pixel to opaque white or opaque black by comparing its weighted gray value
        // with 190, ignoring alpha. The input is left unchanged and a new ARGB_8888 bitmap is
        // returned. The result is null on any exception, including a null input.
        try {
            int width = colorBitmap.getWidth();
            int height = colorBitmap.getHeight();
            
            // 获取所有像素
            int[] pixels = new int[width * height];
            colorBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            // 阈值法转换：灰度值 > 阈值为白色，否则为黑色
            final int THRESHOLD = 190; // 阈值（0-255）
            
            // Example: 0xFFC8C8C8 gives gray 200 and becomes white, while 0xFFB4B4B4 gives 180 and
            // becomes black. Light anti-aliased edge pixels therefore drop out and darker ones
            // become solid.
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                
                // 提取RGB通道
                int red = (pixel & 0x00FF0000) >> 16;
                int green = (pixel & 0x0000FF00) >> 8;
                int blue = pixel & 0x000000FF;
                
                // 计算灰度值（加权平均）
                int gray = (int)(red * 0.299 + green * 0.587 + blue * 0.114);
                
                // 二值化：大于阈值为白色(0xFFFFFFFF)，否则为黑色(0xFF000000)
                pixels[i] = (gray > THRESHOLD) ? 0xFFFFFFFF : 0xFF000000;
            }
            
            // 创建新的黑白图片
            Bitmap blackWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            blackWhiteBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            
            Log.d("PrintService", "成功将图片转换为黑白格式");
            return blackWhiteBitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "转换黑白图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 将彩色图片转换为RGB565格式的灰度图（无Alpha通道）
     */
    private Bitmap convertToRGB565(Bitmap srcBitmap) {
        // Builds a gray copy and stores it as RGB_565, so alpha is dropped and gray levels are
        // quantized to 5-6-5 bits. It has no try block, so a failure propagates to the caller.
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        
        // 获取所有像素
        int[] pixels = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        // 转换为灰度
        for (int i = 0; i < pixels.length; i++) {
            // Example: pure red 0xFFFF0000 gives 255 × 0.3 = 76.5, truncated to 76, and the pixel
            // becomes 0xFF4C4C4C before quantization.
            int pixel = pixels[i];
            
            // 提取RGB通道
            int red = (pixel & 0x00FF0000) >> 16;
            int green = (pixel & 0x0000FF00) >> 8;
            int blue = pixel & 0x000000FF;
            
            // 计算灰度值（加权平均）
            int gray = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
            
            // 生成灰度像素(ARGB)
            pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
        
        // 创建新的RGB565位图
        Bitmap rgb565Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        rgb565Bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        return rgb565Bitmap;
    }
    
    /**
     * 检查存储权限
     * Android 11+ 需要 MANAGE_EXTERNAL_STORAGE
     * Android 6-10 需要 WRITE_EXTERNAL_STORAGE
     */
    private boolean hasStoragePermission() {
        // Only reports the current state and never prompts. Below Android 6 it returns true
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 检查 MANAGE_EXTERNAL_STORAGE
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 检查 WRITE_EXTERNAL_STORAGE
            int permissionCheck = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        // Android 5 及以下默认有权限
        return true;
    }
    
    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // On Android 11+ the app leaves for a settings screen and onResume picks up the outcome.
        // On Android 6–10 the runtime dialog's answer arrives in onRequestPermissionsResult under
        // PERMISSION_REQUEST_STORAGE. Below Android 6 nothing is requested.
        Log.d("PrintService", "正在请求存储权限...");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要跳转到系统设置页面
            isRequestingStoragePermission = true; // 标记正在请求权限
            // The flag is set before startActivity so that the following onResume knows the user
            // is returning from settings.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                Log.d("PrintService", "已跳转到当前应用的所有文件访问授权页面");
            } catch (Exception e) {
                Log.e("PrintService", "无法打开应用专用授权页面，改用所有文件访问列表: " + e.getMessage());
                try {
                    // Falls back to the general all-files access list, which carries no package
                    // data.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                } catch (Exception e2) {
                    // Neither screen opened, so no settings round trip will happen; the flag is
                    // cleared and the waiting print is cancelled at once.
                    isRequestingStoragePermission = false;
                    Log.e("PrintService", "无法打开所有文件访问授权页面: " + e2.getMessage(), e2);
                    cancelPendingPrintTask("无法打开所有文件访问授权页面");
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6-10 使用运行时权限请求
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                PERMISSION_REQUEST_STORAGE);
        }
    }
    
    /**
     * 确保 Android/data/.../files/printer_debug 目录存在
     */
    private void ensurePrinterDebugDirectory() {
        // Creates printer_debug under the app-specific external files directory. Nothing is
        // created when that directory is null. A false result from mkdirs is only logged, and any
        // exception is swallowed.
        try {
            File baseDir = getExternalFilesDir(null);
            if (baseDir != null) {
                File printerDebugDir = new File(baseDir, "printer_debug");
                if (!printerDebugDir.exists()) {
                    boolean created = printerDebugDir.mkdirs();
                    Log.d("PrintService", "创建打印调试目录: " + printerDebugDir.getAbsolutePath() + ", 结果: " + created);
                } else {
                    Log.d("PrintService", "打印调试目录已存在: " + printerDebugDir.getAbsolutePath());
                }
            }
            
            Log.d("PrintService", "注意：打印库可能会因为 sdcard/test.bin 写入失败产生警告，但不影响实际打印");
        } catch (Exception e) {
            Log.e("PrintService", "创建打印调试目录失败: " + e.getMessage());
        }
    }
    
    /**
     * 存储权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PERMISSION_REQUEST_STORAGE, the code requestStoragePermission uses, is handled. An
        // empty grantResults, as when the dialog is dismissed, counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("PrintService", "存储权限已授予（Android 6-10）");
                // 权限已授予，执行待执行的打印任务
                executePendingPrintTask();
            } else {
                Log.e("PrintService", "存储权限被拒绝（Android 6-10）");
                // 权限被拒绝，取消待执行的打印任务并返回错误
                cancelPendingPrintTask("存储权限被拒绝");
            }
        }
    }
    
    /**
     * 回到前台时在后台初始化打印机；
     * 如有待执行的打印任务，则根据存储权限状态执行或取消
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 切回前台时在后台初始化打印机
        boolean justReturnedFromStoragePermission = isRequestingStoragePermission;
        // The flag is read and cleared in one step, so only the first resume after the settings
        // screen gets the longer delay.
        isRequestingStoragePermission = false;

        // An already open printer's manager is reused; otherwise initialization runs off the main
        // thread and this resume does not wait for it.
        if (!PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "K60进入前台，在后台初始化打印机");
            initPrinterServiceAsync();
        } else {
            manager = PrinterUtils.getManager();
            isPrinterPoweredOn = true;
        }

        // With permission present, the task runs on the main looper 300 ms later after a settings
        // visit and with no delay otherwise. Without permission it is cancelled.
        if (pendingPrintCall != null && pendingPrintResult != null) {
            if (hasStoragePermission()) {
                Log.d("PrintService", "用户已从设置页面返回并授予权限，等待Flutter界面恢复后执行打印任务");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Checked again because the task may have been run or cancelled during the
                    // delay.
                    if (pendingPrintCall == null || pendingPrintResult == null) return;
                    // Does not wait for a background init still in progress; the task is cancelled
                    // with a message asking the user to print again.
                    if (!PrinterUtils.getInstance().isOpened()) {
                        Log.w("PrintService", "授权返回后打印机仍在初始化，稍后由用户重新打印");
                        cancelPendingPrintTask("打印机正在初始化，请稍后重新打印");
                        return;
                    }
                    manager = PrinterUtils.getManager();
                    isPrinterPoweredOn = true;
                    executePendingPrintTask();
                }, justReturnedFromStoragePermission ? 300 : 0);
            } else {
                Log.w("PrintService", "用户从设置页面返回但未授予权限");
                cancelPendingPrintTask("未开启所有文件访问权限");
            }
        }
    }

    private void initPrinterServiceAsync() {
        // Returns at once when the printer is already open, taking its manager instead of starting
        // a thread.
        if (PrinterUtils.getInstance().isOpened()) {
            manager = PrinterUtils.getManager();
            isPrinterPoweredOn = true;
            return;
        }
        // A call while an init thread is still running is ignored.
        if (isPrinterInitializing) return;
        isPrinterInitializing = true;
        // initPrinterService runs on a named thread. The finally block clears the flag even if it
        // throws, and the exception then ends only that thread.
        new Thread(() -> {
            try {
                initPrinterService();
            } finally {
                isPrinterInitializing = false;
            }
        }, "k60-printer-init").start();
    }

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
                CHANNEL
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

        // The Dart side must use exactly the same channel names or its calls reach no handler.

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
                SCAN_CHANNEL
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
        SQLiteDatabase db = null;
        try {
            File dbFile = getDatabasePath("wktech.db");
            // Opening with OPEN_READWRITE alone, without a create flag, would throw on a missing
            // file; this check turns that case into a logged early return.
            if (!dbFile.exists()) {
                Log.d("DatabaseUpdate", "wktech.db 尚未由Flutter创建，跳过原生字段检查");
                return;
            }

            String dbPath = dbFile.getAbsolutePath();
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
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

    /*
     * Drives a serial-port label/receipt printer from a Flutter activity. PrinterUtils opens the port,
     * and its manager performs status queries, initialisation and black-mark switching. Three fields
     * hold the shared state: isPrinterPoweredOn, manager and configuredHiposLabelMode.
     * initPrinterService sets them together, and shutdownPrinter and failed starts clear them
     * together. A print request runs a chain of checks: port open, the paper byte, the real-time
     * offline-cause byte, and finally the manager status map. Any failing step throws
     * IllegalStateException, and the entry points turn it into a channel error reply.
     */
    /**
     * Reads the prints table schema and adds the column only if no row of table_info carries that
     * name. Repeated calls are therefore harmless. Errors, including a missing table, are logged
     * and never thrown.
     */
    private void ensurePrintsColumn(SQLiteDatabase db, String columnName, String columnType) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(prints)", null);
            int nameIndex = c.getColumnIndex("name");
            boolean columnExists = false;

            while (c.moveToNext()) {
                String colName = c.getString(nameIndex);
                if (columnName.equals(colName)) {
                    columnExists = true;
                    break;
                }
            }

            if (!columnExists) {
                db.execSQL("ALTER TABLE prints ADD COLUMN " + columnName + " " + columnType);
                Log.d("DatabaseUpdate", "成功添加 " + columnName + " 列");
            }
        } catch (Exception e) {
            Log.e("DatabaseUpdate", "添加 " + columnName + " 列失败: " + e.getMessage(), e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * 初始化K60打印机电源管理
     */
    private void initPrinterPowerManagement() {
        printerPowerHandler = new Handler(Looper.getMainLooper());
        // This runnable only logs. Cancelling it therefore never changes the printer's power
        // state.
        printerPowerOffRunnable = new Runnable() {
            @Override
            public void run() {
                // K60不执行空闲断电；应用运行期间保持打印机开启。
                Log.d("PrintService", "已忽略旧的K60空闲断电任务");
            }
        };

        Log.d("PrintService", "K60电源管理初始化完成：应用运行期间保持打印机开启");
    }

    /**
     * 重置K60打印机断电计时器
     */
    private void resetPrinterPowerOffTimer() {
        if (printerPowerHandler != null && printerPowerOffRunnable != null) {
            // removeCallbacks removes every pending post of this runnable, and does nothing when
            // none is queued.
            printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            Log.d("PrintService", "K60打印机保持开启，已取消空闲自动断电");
        }
    }

    /**
     * Returns false when the printer is closed, gives no status map, or fails with a
     * non-IllegalStateException error. Overheating is the one state that throws, so callers cannot
     * mistake it for an unresponsive controller and restart.
     */
    private boolean isPrinterResponsive() {
        if (manager == null || !PrinterUtils.getInstance().isOpened()) {
            return false;
        }

        try {
            // 只有明确过热才阻止打印，缺纸/盖开错误交给后续打印控制器处理。
            HashMap<String, Boolean> status = manager.getStatus();
            if (status == null) {
                Log.w("PrintService", "K60状态查询无响应");
                return false;
            }

            boolean overheating = Boolean.TRUE.equals(status.get("overheating"));
            boolean lackOfPaper = Boolean.TRUE.equals(status.get("lackOfPaper"));
            Log.d("PrintService", "K60真实状态: overheating=" + overheating + ", lackOfPaper=" + lackOfPaper);
            if (overheating) {
                throw new IllegalStateException("K60打印头过热，请稍候再打印");
            }
            if (lackOfPaper) {
                Log.w("PrintService", "K60报告缺纸或盖未合好，继续交由打印控制器确认");
            }
            return true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            Log.w("PrintService", "K60状态查询异常: " + e.getMessage(), e);
            return false;
        }
    }

    private boolean checkPaper() {
        // 返回单字节且状态值为12时视为缺纸
        byte status[] = new byte[50];
        int status_len = ESC.getInstance().getStatusInfo(status, status.length);
        // Only a reply of exactly one byte equal to 12 counts as out of paper. A two-byte reply,
        // or one byte equal to 0, yields false.
        boolean lackOfPaper = status_len == 1 && (status[0] & 0xff) == 12;
        Log.d("PrintService", "K60官方缺纸检查: length=" + status_len +
                ", status=" + (status_len > 0 ? (status[0] & 0xff) : -1) +
                ", lackOfPaper=" + lackOfPaper);
        return lackOfPaper;
    }

    private Integer queryK60OfflineCauseStatus() {
        byte[] statusData = new byte[16];

        try {
            // DLE EOT 2：实时查询离线原因状态，最多读取8次。
            byte[] cmd = new byte[]{0x10, 0x04, 0x02};
            int sent = PrinterPort.sendCtl(cmd, cmd.length);
            int length = 0;
            // The loop reads up to 8 times with a 5 ms sleep between reads, so it sleeps at most
            // 35 ms. It stops at the first read that returns a positive length.
            for (int i = 0; i < 8 && length <= 0; i++) {
                if (i > 0) {
                    Thread.sleep(5);
                }
                length = PrinterPort.readData(statusData, statusData.length);
            }

            if (length <= 0) {
                Log.w("PrintService", "K60实时开盖状态查询无响应, sendResult=" + sent);
                return null;
            }

            // Only the first byte is used, masked into the 0–255 range.
            int offlineCause = statusData[0] & 0xFF;
            Log.d("PrintService", "K60实时离线原因状态: 0x" + Integer.toHexString(offlineCause) +
                    ", length=" + length);
            return offlineCause;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers higher up can
            // still see it.
            Thread.currentThread().interrupt();
            Log.w("PrintService", "K60实时开盖状态查询被中断", e);
            return null;
        } catch (Exception e) {
            Log.w("PrintService", "K60实时开盖状态查询失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The checks run in order: port and manager, then the single-byte paper status, then the
     * offline-cause bits. The manager status map is consulted only when the offline-cause query
     * returns null.
     */
    private void checkPrinterBeforePrint() {
        if (!PrinterUtils.getInstance().isOpened() || manager == null || !isPrinterPoweredOn) {
            Log.w("PrintService", "K60打印已取消：打印机串口未打开");
            throw new IllegalStateException("K60打印机未打开");
        }

        if (checkPaper()) {
            Log.w("PrintService", "K60打印已取消：打印机缺纸");
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }

        Integer offlineCauseStatus = queryK60OfflineCauseStatus();
        if (offlineCauseStatus != null) {
            // The cover bit is tested first. A status of 0x24 has both the cover and paper bits
            // set, and it is rejected here with the shared cover/paper message.
            if ((offlineCauseStatus & 0x04) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机盖未合好");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCauseStatus & 0x20) != 0) {
                Log.w("PrintService", "K60打印已取消：缺纸导致打印停止");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCauseStatus & 0x40) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机报告硬件错误");
                throw new IllegalStateException("K60打印机状态异常，请检查纸张和打印机盖");
            }
            // A readable offline-cause byte with none of these bits set means the printer is
            // ready. Returning here skips the getStatus fallback.
            return;
        }

        HashMap<String, Boolean> statusInfo = manager.getStatus();
        if (statusInfo == null) {
            throw new IllegalStateException("K60打印机状态无响应，请检查打印机盖和纸张");
        }
        if (Boolean.TRUE.equals(statusInfo.get("overheating"))) {
            throw new IllegalStateException("K60打印头过热，请稍候再打印");
        }
        if (Boolean.TRUE.equals(statusInfo.get("lackOfPaper"))) {
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
    }

    /**
     * Shuts down, pauses 500 ms, then starts again. If the sleep is interrupted, the flag is
     * restored and initialisation runs immediately.
     */
    private void restartPrinterService() {
        Log.w("PrintService", "K60控制器无响应，执行一次完整断电重启");
        shutdownPrinter();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        initPrinterService();
    }

    /**
     * Starts the printer if any of the three ready conditions is missing. If the printer then
     * fails the responsiveness check, it gets exactly one full restart. An overheating exception
     * passes straight through without a restart.
     */
    private void ensurePrinterReady() {
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "检测到打印机未开启，正在开启并初始化...");
            initPrinterService();
        }

        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            throw new IllegalStateException("K60打印机启动失败");
        }

        if (!isPrinterResponsive()) {
            restartPrinterService();
            // The responsiveness check is repeated after the restart. A second failure is reported
            // instead of retrying again.
            if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened() || !isPrinterResponsive()) {
                throw new IllegalStateException("K60打印机无响应，请检查打印机盖和纸张");
            }
        }

        resetPrinterPowerOffTimer();
    }

    private void configureHiposPaperMode(boolean isLabelPaper) {
        if (manager == null || !isPrinterPoweredOn) {
            throw new IllegalStateException("HIPOS打印机未就绪");
        }

        // 已处于标签纸模式时不重新初始化，以保留黑标定位状态。
        if (isLabelPaper && Boolean.TRUE.equals(configuredHiposLabelMode)) {
            Log.d("PrintService", "HIPOS标签纸模式保持，保留黑标定位和回纸状态");
            return;
        }

        // Cleared before PrintInit, so a failure in either step leaves the mode unknown and forces
        // full reinitialisation on the next call.
        configuredHiposLabelMode = null;

        if (manager.PrintInit() < 0) {
            throw new IllegalStateException("HIPOS纸张模式初始化失败");
        }

        int result;
        if (isLabelPaper) {
            result = manager.OpenBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：标签纸，已开启黑标搜索");
        } else {
            result = manager.closeBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：小票纸，已关闭黑标搜索");
        }

        if (result < 0) {
            throw new IllegalStateException("HIPOS纸张模式切换失败");
        }
        configuredHiposLabelMode = isLabelPaper;
    }

    private void setPaperMode(MethodCall call, MethodChannel.Result result) {
        try {
            // A missing labelMode argument arrives as null and is rejected without touching the
            // printer.
            Boolean isLabelPaper = call.argument("labelMode");
            if (isLabelPaper == null) {
                result.error("INVALID_ARGUMENT", "labelMode不能为空", null);
                return;
            }

            ensurePrinterReady();
            configureHiposPaperMode(isLabelPaper);
            result.success(true);
        } catch (Exception e) {
            Log.e("PrintService", "切换HIPOS纸张模式失败: " + e.getMessage(), e);
            result.error("PAPER_MODE_ERROR", "切换纸张模式失败: " + e.getMessage(), null);
        }
    }

    private void shutdownPrinter() {
        try {
            PrinterUtils helper = PrinterUtils.getInstance();
            // The port is destroyed if either a manager exists or the helper reports it open. This
            // also covers a port left open after the manager was dropped.
            if (manager != null || helper.isOpened()) {
                helper.destroy();
                Log.d("PrintService", "打印机电源已关闭");
            }
        } catch (Exception e) {
            Log.e("PrintService", "关闭打印机电源失败: " + e.getMessage(), e);
        } finally {
            isPrinterPoweredOn = false;
            manager = null;
            configuredHiposLabelMode = null;
        }
    }

    /**
     * Failures are logged and swallowed, never thrown. Callers must read isPrinterPoweredOn and
     * manager afterwards to learn whether the start worked.
     */
    private void initPrinterService() {
        try {
            PrinterUtils helper = PrinterUtils.getInstance();
            
            // 如果打印机电源状态不正确，重新开启
            if (!isPrinterPoweredOn && helper.isOpened()) {
                Log.w("PrintService", "检测到打印机状态不同步，正在重新启动打印机...");
                helper.destroy();
                manager = null;
            }
            
            boolean initOk = helper.init();
            if (!initOk) {
                throw new IllegalStateException("打印机串口初始化失败");
            }
            manager = PrinterUtils.getManager();
            configuredHiposLabelMode = null;
            // The flag is set before PrintInit and printConcentration run. An exception from
            // either lands in the catch below, which clears the flag again.
            isPrinterPoweredOn = true;
            manager.PrintInit();
            manager.printConcentration(37);
            Log.d("PrintService", "K60打印机初始化成功");
        } catch (Exception e) {
            Log.e("PrintService", "初始化K60打印服务失败: " + e.getMessage(), e);
            try {
                PrinterUtils.getInstance().destroy();
            } catch (Exception destroyEx) {
                Log.e("PrintService", "清理失败的打印机启动状态时出错: " + destroyEx.getMessage(), destroyEx);
            }
            manager = null;
            isPrinterPoweredOn = false;
            configuredHiposLabelMode = null;
        }
    }

    /**
     * No start or restart happens here. checkPrinterBeforePrint rejects a closed printer, and
     * every thrown error becomes a PRINT_ERROR reply.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments + " at " + System.currentTimeMillis());
            
            // 实时检查打印机状态，即使manager不为null也要检查
            checkPrinterBeforePrint();
            
            // 检查存储权限
            if (!hasStoragePermission()) {
                Log.w("PrintService", "K60缺少所有文件访问权限，暂停打印并引导授权");
                // The print is checked before the permission test. A paused print has therefore
                // already passed the hardware checks. A print that was already waiting is answered
                // first, so that its caller is not left without a reply.
                cancelPendingPrintTask("未开启所有文件访问权限");
                pendingPrintCall = call;
                pendingPrintResult = result;
                requestStoragePermission();
                return;
            }
            
            handlePrintLabelInternal(call, result);
            
        } catch (Exception e) {
            Log.e("PrintService", "handlePrintLabel异常: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印异常: " + e.getMessage(), null);
        }
    }

    /*
     * Prints one price label for a Flutter method-channel call, using the printer reached through the
     * manager field. The method first reads the product fields from the call. It then loads layout
     * settings from row id 1 of the prints table in the app's private SQLite database wktech.db, and
     * falls back to a narrower query when the full one fails. Next it settles the effective
     * labe1/labe2 pair from discountLabelMode and quantityPriceLevel. Finally printMode and smallLabe
     * pick one layout branch, which sends text, bitmaps and a barcode in a fixed order. Label-paper
     * branches run between OpenBlackSearch and PrintBlackSearch, while ticket paper starts with
     * PrintBackDot; a printMode other than 0 or 2 prints nothing yet still reports success.
     */
    /*
     * Because the class is a FlutterActivity, the method can call openOrCreateDatabase and use
     * MODE_PRIVATE directly, since both come from the activity's Context.
     */
    /**
     * The result is always settled exactly once: success after the chosen branch finishes, or
     * PRINT_ERROR from the outer catch. Each argument is cast to String or Integer, so an argument
     * of another type throws ClassCastException into that catch before anything is printed.
     */
    private void handlePrintLabelInternal(MethodCall call, MethodChannel.Result result) {
        try {
            String productNumberLabel = call.argument("productNumberLabel");
            // productNameLabel is later concatenated directly in front of the product name with no
            // separator, so any spacing must already be part of this value.
            String productNameLabel = call.argument("productNameLabel");

            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            // dualRetailPriceLabel and dualMemberPriceLabel are used in two ways. The raw values,
            // possibly null and untrimmed, go to printPhotoStyleDualPriceHipos. The trimmed copies
            // below serve as text prefixes in the discount and standard layouts.
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");

            // 处理双价格标签：null 视为空串，并去除多余的空格
            String dualRetailLabel = dualRetailPriceLabel == null ? "" : dualRetailPriceLabel.trim();
            String dualMemberLabel = dualMemberPriceLabel == null ? "" : dualMemberPriceLabel.trim();

            // Most branches call sku.length() and barcode.length() without a null check, so a
            // missing articuloID or codigoBarra ends in the outer catch as PRINT_ERROR.
            String sku = call.argument("articuloID");
            String esProductName = call.argument("nombreES");
            String barcode = call.argument("codigoBarra");

            String price = call.argument("precioDetalle");

            String wholeSalePrice = call.argument("precioMayor");
            // specialPrice and unitName only matter when the article id is hidden, where they form
            // the bottom text such as "3.50/kg".
            String specialPrice = call.argument("precioEspecial");
            String unitName = call.argument("unidadNombre");
            // A null, 0 or 7 value leaves the labe pair untouched; only 1 to 6 triggers the tier
            // rule further down.
            Integer quantityPriceLevel = call.argument("quantityPriceLevel");

            // If the file does not exist it is created empty. The prints table then does not exist
            // either, so both the full query and the fallback query throw, and the call ends as
            // PRINT_ERROR.
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", MODE_PRIVATE, null);
            
            // These defaults survive when row id 1 is absent. In that case printMode stays 0 and
            // the ticket-paper branch prints using the values declared here.
            int printMode = 0;
            String storeName = "";
            int labe1 = 2; // 折扣标签零售价格显示，默认值2
            int labe2 = 1; // 折扣标签批发价格显示，默认值1
            String comment = "";
            // The default 3 matches neither the smallLabe 1 nor the smallLabe 2 branch, and it is
            // the only value for which the quantity tier rule applies.
            int smallLabe = 3;
            // Only the smallLabe 1 layout uses this size, for its single price line.
            int font = 40;
            int dualPriceLabelFontSize = 30; // 红色标签双价格名称字号，默认30
            int priceFontSize40x30 = 80; // 40×30标签价格字号
            int lineSpacing40x30 = 0; // 40×30标签价格前空行数

            int doubleRowPriceFontSize = 100;

            // In the fallback query path these flags keep their defaults, because the narrow
            // column list does not include show_store_name or show_articulo_id.
            boolean showStoreName = true;
            boolean showArticuloId = true;

            int doubleRowStoreNameFontSize = 45;
            int doubleRowProductNameFontSize = 24;
            // A null column restores this default after the read, but an empty string from the
            // database is kept as is.
            String currencySymbol = "€";

            // In the special-price text built below, 1 puts the symbol before the number and any
            // other value puts it after.
            int currencySymbolPosition = 1;
            
            // 各打印模式的独立同屏设置
            int standardLabel1 = 2, standardLabel2 = 1;  // 标准标签设置
            int doubleRowLabel1 = 2, doubleRowLabel2 = 1;  // 红色标签设置
            
            // 标准模式的独立字号
            int standardPriceFontSize = 100;
            int standardWholesaleFontSize = 80;
            int standardRetailLabelFontSize = 30;  // 标准模式零售价名称字号，默认30
            int standardWholesaleLabelFontSize = 30;  // 标准模式批发价名称字号，默认30
            int standardStoreNameFontSize = 30;
            int standardProductNameFontSize = 27;
            
            // 折扣模式的独立字号
            int discountPriceFontSize58x40 = 70;  // 58×40 折扣模式价格字号，默认70
            int discountWholesalePriceFontSize58x40 = 40;  // 58×40 折扣模式批发价字号，默认40
            int discountStoreNameFontSize58x40 = 30;  // 58×40 折扣模式店名字号，默认30
            int discountProductNameFontSize58x40 = 24;  // 58×40 折扣模式商品名字号，默认24
            // Two separate choices read this value. For the labe pair, 0 picks the standard pair,
            // 2 picks the red pair, and anything else keeps the labe1/labe2 columns. For the
            // layout, 1 is discount, 2 is red, and anything else is standard. A value of 3
            // therefore combines the discount pair with the standard layout.
            int discountLabelMode = 0;
            
            // 读取全部打印设置；任一字段读取失败时改用基本查询，未读到的设置保持默认值
            try {
                // Columns are read by name, so their order in this list does not matter. However,
                // any listed column missing from the table makes rawQuery throw, which skips
                // straight to the fallback query.
                Cursor cursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, dual_price_label_font_size, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, discount_label_mode, standard_label_labe1, standard_label_labe2, double_row_label_labe1, double_row_label_labe2, show_store_name, show_articulo_id, standard_price_font_size, standard_wholesale_price_font_size, standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, standard_store_name_font_size, standard_product_name_font_size, discount_price_font_size, discount_wholesale_price_font_size, discount_store_name_font_size, discount_product_name_font_size, double_row_price_font_size, double_row_store_name_font_size, double_row_product_name_font_size, double_row_store_name_font_type, double_row_store_name_font_family, currency_symbol, currency_symbol_position FROM prints WHERE id = 1", null);
                // moveToFirst is false when there is no row with id 1, and then every setting
                // keeps its default.
                if (cursor != null && cursor.moveToFirst()) {
                    // storeName may become null here; most store-name steps below check for both
                    // null and empty.
                    storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    // 折扣标签的labe1和labe2设置
                    labe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
                    labe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
                    printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    // The value may be null. Some branches trim it null-safely into commentText,
                    // while the red-label branches pass it through unchanged.
                    comment = cursor.getString(cursor.getColumnIndex("beizhu"));
                    smallLabe = cursor.getInt(cursor.getColumnIndex("small_labe"));
                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    dualPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));
                    
                    // 仅读取，不使用其值
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    
                    // 读取40×30标签专用字号设置
                    priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    // This value is used as a loop count for blank lines, so zero or a negative
                    // number adds no spacing.
                    lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    
                    // 仅读取，不使用其值
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                    
                    discountLabelMode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));
                    
                    // 标准模式：日常标准标签的labe1和labe2设置
                    standardLabel1 = cursor.getInt(cursor.getColumnIndex("standard_label_labe1"));
                    standardLabel2 = cursor.getInt(cursor.getColumnIndex("standard_label_labe2"));
                    
                    // 红色标签模式：使用专用字段
                    doubleRowLabel1 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe1"));
                    doubleRowLabel2 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe2"));
                    
                    // 各模式的独立字号设置
                    standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
                    standardWholesaleFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
                    standardRetailLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
                    standardWholesaleLabelFontSize = cursor.getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));
                    // After the clamp below, a stored 12 becomes 16 and a stored 40 becomes 36.
                    // The other sizes read in this block, including zero, are used without any
                    // bounds.
                    standardProductNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_product_name_font_size"));
                    // 安全限制：商品名称字号限制在16到36之间
                    standardProductNameFontSize = Math.max(16, Math.min(standardProductNameFontSize, 36));
                    
                    discountPriceFontSize58x40 = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
                    discountWholesalePriceFontSize58x40 = cursor.getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
                    discountStoreNameFontSize58x40 = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
                    discountProductNameFontSize58x40 = cursor.getInt(cursor.getColumnIndex("discount_product_name_font_size"));
                    // 安全限制：商品名称字号限制在16到36之间
                    discountProductNameFontSize58x40 = Math.max(16, Math.min(discountProductNameFontSize58x40, 36));
                    
                    doubleRowPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
                    doubleRowStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
                    doubleRowProductNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_product_name_font_size"));
                    // 安全限制：商品名称字号限制在16到36之间
                    doubleRowProductNameFontSize = Math.max(16, Math.min(doubleRowProductNameFontSize, 36));
                    
                    // 红色标签字体样式设置，仅读取，不使用其值
                    cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_type"));
                    cursor.getString(cursor.getColumnIndex("double_row_store_name_font_family"));
                    
                    // Only the exact value 1 counts as shown, so 0, 2 or any other number hides
                    // the element.
                    showStoreName = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
                    showArticuloId = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;
                    currencySymbol = cursor.getString(cursor.getColumnIndex("currency_symbol"));
                    if (currencySymbol == null) currencySymbol = "€";
                    currencySymbolPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position"));
                    
                    Log.d("PrintService", "读取独立标签设置 - 标准标签: labe1=" + standardLabel1 + ", labe2=" + standardLabel2);
                    Log.d("PrintService", "读取独立标签设置 - 红色标签: labe1=" + doubleRowLabel1 + ", labe2=" + doubleRowLabel2);
                    Log.d("PrintService", "读取各模式字号 - 标准: 零售价=" + standardPriceFontSize + ", 批发价=" + standardWholesaleFontSize + 
                          ", 零售价名称=" + standardRetailLabelFontSize + ", 批发价名称=" + standardWholesaleLabelFontSize + 
                          ", 店铺=" + standardStoreNameFontSize + ", 商品名称=" + standardProductNameFontSize);
                    Log.d("PrintService", "读取各模式字体大小 - 折扣: 零售价=" + discountPriceFontSize58x40 + ", 批发价=" + discountWholesalePriceFontSize58x40 + 
                          ", 店铺=" + discountStoreNameFontSize58x40 + ", 商品名称=" + discountProductNameFontSize58x40);
                    Log.d("PrintService", "读取各模式字体大小 - 双排: 价格=" + doubleRowPriceFontSize + 
                          ", 店铺=" + doubleRowStoreNameFontSize + ", 商品名称=" + doubleRowProductNameFontSize);
                    Log.d("PrintService", "读取红色标签双价名称字号: " + dualPriceLabelFontSize);
                    Log.d("PrintService", "读取店名显示设置: " + showStoreName);
                    Log.d("PrintService", "读取货号显示设置: " + showArticuloId);
                }
                cursor.close();
                
                // 根据折扣标签模式选择生效的标签设置
                if (discountLabelMode == 0) {
                    // With the row values, mode 0 replaces the pair with standard_label_labe1/2
                    // and mode 2 replaces it with double_row_label_labe1/2. Mode 1, or any other
                    // value, keeps the labe1/labe2 columns. With no row at all, mode 0 applies the
                    // defaults 2 and 1.
                    Log.d("PrintService", "使用标准标签设置: labe1=" + standardLabel1 + ", labe2=" + standardLabel2);
                    labe1 = standardLabel1;
                    labe2 = standardLabel2;
                } else if (discountLabelMode == 2) {
                    Log.d("PrintService", "使用红色标签设置: labe1=" + doubleRowLabel1 + ", labe2=" + doubleRowLabel2);
                    labe1 = doubleRowLabel1;
                    labe2 = doubleRowLabel2;
                } else {
                    Log.d("PrintService", "使用折扣标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                }
            } catch (Exception e) {
                // When the full query itself fails, discountLabelMode is still 0 here, so every
                // later layout choice takes its standard path.
                Log.e("PrintService", "查询包含discount_label_mode的SQL失败，尝试使用基本查询: " + e.getMessage());
                // 如果查询失败，尝试基本查询（兼容旧数据库结构）
                Cursor basicCursor = db.rawQuery("SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40 FROM prints WHERE id = 1", null);
                if (basicCursor != null && basicCursor.moveToFirst()) {
                    storeName = basicCursor.getString(basicCursor.getColumnIndex("store_name"));
                    basicCursor.getInt(basicCursor.getColumnIndex("labe1"));
                    basicCursor.getInt(basicCursor.getColumnIndex("labe2"));
                    printMode = basicCursor.getInt(basicCursor.getColumnIndex("print_mode"));
                    comment = basicCursor.getString(basicCursor.getColumnIndex("beizhu"));
                    smallLabe = basicCursor.getInt(basicCursor.getColumnIndex("small_labe"));
                    font = basicCursor.getInt(basicCursor.getColumnIndex("font"));
                    basicCursor.getInt(basicCursor.getColumnIndex("price_font_size_58x40"));
                    // 读取40×30标签专用字号设置（基本查询模式）
                    priceFontSize40x30 = basicCursor.getInt(basicCursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = basicCursor.getInt(basicCursor.getColumnIndex("line_spacing_40x30"));
                    basicCursor.getInt(basicCursor.getColumnIndex("store_name_font_size_58x40"));
                }
                basicCursor.close();
                // 基本查询模式下使用标准标签设置
                labe1 = standardLabel1;
                // Unless values were assigned before the failure, the standard pair is still 2 and
                // 1, and every layout then shows the retail price alone.
                labe2 = standardLabel2;
                Log.d("PrintService", "基本查询模式，使用默认标准标签设置: labe1=" + labe1 + ", labe2=" + labe2 + ", showArticuloID=" + showArticuloId);
            }

            // 处理数量阶梯价格显示逻辑，仅在零售单且非折扣模式时生效
            if (quantityPriceLevel != null && quantityPriceLevel >= 1 && quantityPriceLevel <= 6) {
                // Example: level 1 sets labe1 to 2 and labe2 to 1, which shows retail only. Level
                // 4 sets both to 1, which selects the both-prices layouts. This applies only when
                // smallLabe is 3 and the discount layout is not active.
                if (smallLabe == 3 && discountLabelMode != 1) {
                    if (quantityPriceLevel == 1) {
                        labe1 = 2;
                    } else {
                        labe1 = 1;
                    }
                    labe2 = 1;
                }
            }
            
            // printMode 2 means label paper, and only that value sets the flag.
            boolean isDoubleRowMode = printMode == 2;
            // The paper mode is configured before any branch runs, so it also applies when the
            // chosen mode prints nothing.
            configureHiposPaperMode(isDoubleRowMode);

           // 零售数单模式 (smallLabe=1 && printMode=2)
           if (smallLabe == 1 && printMode == 2) {
               // This opens the label-paper sequence, which PrintBlackSearch closes at the end of
               // this branch. The same pairing is used by the 40×30 branch and the later
               // label-paper branches.
               manager.OpenBlackSearch();
               manager.PrintChars("\n");
               
               // 设置居中对齐
               setAlignment(1);
               
               // 打印店铺名称
               setFontSize(30);
               setBold(true);
               // The store line needs showStoreName set and a non-empty name; otherwise only the
               // font and bold settings are sent.
               if (showStoreName && storeName != null && !storeName.isEmpty()) {
                   manager.PrintChars(storeName + "\n");
               }
               setBold(false);
               
               // 打印价格
               setAlignment(1);
               setFontSize(font);
               // Both prices are formatted before the choice below even though at most one of them
               // is printed.
               String priceStr1 = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
               String priceStr2 = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
              // Example: labe1=2 and labe2=1 prints the retail line, while labe1=1 and labe2=2
              // prints the wholesale line. The pairs (1,1) and (2,2) print no price at all.
              if (labe1 == 2 && labe2 != 2) {
                  manager.PrintChars(priceStr1 + "\n");  // 零售价
              } else if (labe2 == 2 && labe1 != 2) {
                  manager.PrintChars(priceStr2 + "\n");  // 批发价
              }
               
               manager.PrintBlackSearch();
               
           } else if (smallLabe == 2 && printMode == 2) {
               // 40x30迷你标签模式：读取40*30标签模式设置
               int labelMode40x30 = 0; // 默认标准模式
               // This query sits outside the settings try block, so a missing label_40x30_mode
               // column throws straight to PRINT_ERROR. A missing row leaves the mode at 0, the
               // standard layout.
               Cursor modeCursor = db.rawQuery("SELECT label_40x30_mode FROM prints WHERE id = 1", null);
               if (modeCursor != null && modeCursor.moveToFirst()) {
                   labelMode40x30 = modeCursor.getInt(modeCursor.getColumnIndex("label_40x30_mode"));
               }
               modeCursor.close();
               
               // Both 40×30 layouts print between this call and the PrintBlackSearch at the end of
               // the branch.
               manager.OpenBlackSearch();
               
               // 简化模式：只打印REF货号和价格
               if (labelMode40x30 == 1) {
                   // The simple layout prints only the REF line, optional blank lines and one
                   // price image, with no name, barcode or comment.
                   Log.d("PrintService", "40*30mm使用简化模式打印: REF:" + sku);
                   
                   // 根据货号长度选择不同的打印方式
                   int skuLength = sku.length();
                   
                   // Example: a 16-character sku is longer than 12, so "REF:" prints on its own
                   // line at size 60 and the sku follows at size 30.
                   if (skuLength > 12) {
                       // 货号较长（>12位），使用两行模式避免字体过小
                       Log.d("PrintService", "货号较长，使用两行模式");
                       
                       setAlignment(1);  // 居中对齐
                       setFontSize(60);  // REF字体
                       setBold(true);
                       manager.PrintChars("REF:\n");  // REF单独一行
                       
                       // 货号单独一行
                       int skuFontSize = 50;  // 默认货号字体
                       // Sizes by length: 13 to 15 characters get 50, 16 to 18 get 30, 19 or 20
                       // get 26, and above 20 get 24.
                       if (skuLength > 20) {
                          skuFontSize = 24;  // 超长货号使用小字体
                       } else if (skuLength > 18) {
                          skuFontSize = 26;  // 长货号使用中等字体
                       } else if (skuLength > 15) {
                          skuFontSize = 30;  // 中长货号使用大一点字体
                       }
                       
                       Log.d("PrintService", "两行模式货号长度: " + skuLength + ", 第二行字体大小: " + skuFontSize);
                       setFontSize(skuFontSize);
                       manager.PrintChars(sku + "\n");
                       setBold(false);
                   } else {
                       // 货号不太长，使用单行模式
                       setAlignment(1);  // 居中对齐
                       // The REF prefix and the sku share a single line here, so the size must fit
                       // the combined text.
                       String refLabel = "REF:" + sku;
                       
                       // 根据货号长度自适应字体大小
                       int fontSize = 35; // 默认字体
                       // Sizes by length: up to 5 characters get 60, 6 gets 55, 7 or 8 get 50, 9
                       // or 10 get 40, and 11 or 12 get 35.
                       if (skuLength <= 5) {
                          fontSize = 60;  // 短货号大字体
                       } else if (skuLength == 6) {
                          fontSize = 55;  // 6位货号使用略小字体
                          Log.d("PrintService", "检测到6位货号，设置特殊字体大小: " + fontSize);
                       } else if (skuLength <= 8) {
                          fontSize = 50;  // 中等货号字体
                       } else if (skuLength <= 10) {
                          fontSize = 40;  // 长货号
                       } else {
                          fontSize = 35;  // 较长货号，不小于35
                       }
                       
                       // 检查是否包含宽字符
                       boolean hasWideChar = false;
                       // Only the letters W, M, m and w count as wide; digits and every other
                       // letter leave the size unchanged.
                       for (char c : sku.toCharArray()) {
                          if (c == 'W' || c == 'M' || c == 'm' || c == 'w') {
                              hasWideChar = true;
                              break;
                          }
                       }
                       
                       // 如果有宽字符，进一步减小字体
                       if (hasWideChar && fontSize > 40) {
                          // Example: an 8-character sku containing M drops from 50 to 45. Sizes of
                          // 40 and 35 are never reduced, because the check requires more than 40.
                          fontSize -= 5;
                          Log.d("PrintService", "货号包含宽字符，字体调整为: " + fontSize);
                       }
                       
                       Log.d("PrintService", "REF行长度: " + refLabel.length() + ", 货号长度: " + skuLength + ", 使用字体大小: " + fontSize);
                       setFontSize(fontSize);
                       setBold(true);
                       manager.PrintChars(refLabel + "\n");
                       setBold(false);
                   }
                   
                   // Alignment is set again because the blank lines and the price image follow
                   // whichever of the two REF layouts ran.
                   setAlignment(1);
                   
                   // 打印自定义空行
                   for (int i = 0; i < lineSpacing40x30; i++) {
                       manager.PrintChars("\n");
                   }
                   
                   // Both formatted prices are needed because the display choice below can select
                   // either one.
                   String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                   String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                   
                   // 根据标签设置确定最终显示的价格
                   String displayPrice = "";
                   // Unlike the other layouts, the pair (1,1) prints the retail price here. Only
                   // (2,2) and pairs without a 2 on one side leave displayPrice empty, and then no
                   // price image is printed.
                   if (labe1 == 1 && labe2 == 1) {
                       displayPrice = priceStr;  // 都显示时显示零售价
                   } else if (labe1 == 2 && labe2 != 2) {
                       displayPrice = priceStr;  // 显示零售价
                   } else if (labe2 == 2 && labe1 != 2) {
                       displayPrice = wholesalePriceStr;  // 显示批发价
                   }
                   
                   // 打印价格
                   if (!displayPrice.isEmpty()) {
                       // The price image uses the dedicated 40×30 size, not the font column.
                       printPriceAsImage(displayPrice, priceFontSize40x30);
                   }
               } else {
                   // 标准模式
                   Log.d("PrintService", "40*30mm使用标准模式打印");
                   
                   // The standard 40×30 order is store name, product name, one price image, a
                   // combined sku/comment bitmap and finally the barcode.
                   setAlignment(1);  // 居中对齐
                   
                   // 店铺名称
                   setFontSize(26);
                  setBold(true);
                  if (showStoreName && storeName != null && !storeName.isEmpty()) {
                      manager.PrintChars(storeName + "\n");
                  }
                  setBold(false);
                  
                  // 商品名称(ES) - 左对齐
                  setAlignment(0);  // 左对齐
                  setFontSize(20);
                  // The product name is cut to 28 characters. For example, a 35-character name
                  // keeps its first 28 characters.
                  String displayEsName = esProductName.length() > 28 ? esProductName.substring(0, 28) : esProductName;
                  manager.PrintChars(displayEsName + "\n");
                  
                  String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                  String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                  
                  // 根据标签设置打印价格，其他情况不显示价格
                  String displayPrice = "";
                  // In this layout the pair (1,1) prints no price, and only a one-sided 2 selects
                  // a price.
                  if (labe1 == 2 && labe2 != 2) {
                      displayPrice = priceStr;
                  } else if (labe2 == 2 && labe1 != 2) {
                      displayPrice = wholesalePriceStr;
                  }
                  if (!displayPrice.isEmpty()) {
                      printPriceAsImage(displayPrice, priceFontSize40x30);
                  }
                  
                  // 货号显示逻辑：只有两个都很长时才隐藏货号
                  String displaySku = sku;
                  String displayBarcode = barcode;
                  boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                  
                  // 调换条件：货号大于10位，条码小于10位
                  boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                  // Examples: an 11-character sku with an 8-digit barcode swaps the two, so the
                  // text shows the barcode and the barcode symbol encodes the sku. An 11-character
                  // sku with a 13-digit barcode hides the sku text. A barcode of exactly 10
                  // characters matches neither rule, so nothing changes.
                  boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                  
                  if (shouldHideBoth) {
                      // 货号和条码都大于10位时，只隐藏货号，不隐藏条码
                      Log.d("PrintService", "40*30标准模式：货号和条码都大于10位，隐藏货号显示");
                      displaySku = "";
                      shouldShowArticuloId = false;
                  } else if (shouldSwapBoth) {
                      // 货号大于10位且条码小于10位，用条码换到左边显示
                      Log.d("PrintService", "40*30标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                      displaySku = barcode;
                      displayBarcode = sku;
                  }
                  
                  // 货号和备注在同一行显示（左侧货号，右侧备注）
                  String leftSideInfo = displaySku;
                  
                  // 使用水平布局方法创建完整位图
                  Bitmap horizontalBitmap = createHorizontalLayoutBitmap(
                      leftSideInfo,      // 左侧货号（可能已调换）
                      comment,           // 右侧备注（原始值）
                      shouldShowArticuloId, // 是否显示货号
                      specialPrice,      // 特价
                      unitName,          // 存货单位
                      currencySymbol,
                      currencySymbolPosition
                  );
                  
                  // If the horizontal bitmap cannot be built, that row is skipped, but the barcode
                  // below is still printed.
                  if (horizontalBitmap != null) {
                      setAlignment(1); // 居中对齐
                      manager.PrintBitmap(horizontalBitmap);
                  }
                  
                  // 打印条形码
                  setAlignment(1);  // 居中对齐
                  // After a swap, displayBarcode holds the sku, so the symbol encodes the article
                  // id instead of the barcode.
                  printBarCode(displayBarcode, 30, 2);
              }
              
              // This closes the sequence opened before the 40×30 layouts, after either the simple
              // or the standard one.
              manager.PrintBlackSearch();
               
           } else if (printMode == 0) {
              // 小票纸模式：打印前先回退纸张
              int backDotResult = manager.PrintBackDot(100);
              // Ticket paper starts by pulling back 100 dots instead of opening a label sequence.
              // The value returned is only logged.
              Log.d("PrintService", "小票纸打印前回退 100 dots，结果: " + backDotResult);
              
              // The discount layout prints both prices no matter what the labe pair holds.
              if (discountLabelMode == 1) {
                  // 折扣标签模式：强制启用双价显示
                  Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印（标签排版），强制启用双价显示");
                  
                  // The store name is printed as an image at the discount-specific size.
                  printStoreNameAsImage(storeName, discountStoreNameFontSize58x40);
                  
                  // 商品名称单独一行，前面加商品名称标签
                  setAlignment(0);  // 左对齐
                  // Names longer than 32 characters are cut to 32, and productNameLabel is prepended
                  // without a separator.
                  String displayName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                  printProductNameAsImage(productNameLabel + displayName, discountProductNameFontSize58x40);
                  
                  String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                  String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                  
                  // 创建带删除线的价格位图（批发价在上划掉，零售价在下保持）
                  Bitmap strikethroughBitmap = createStrikethroughPriceBitmap(dualMemberLabel + wholesalePriceStr, dualRetailLabel + priceStr, discountPriceFontSize58x40, discountWholesalePriceFontSize58x40, true);
                  // If the strikethrough bitmap cannot be built, the text fallback below prints
                  // the same two prices as plain lines.
                  if (strikethroughBitmap != null) {
                      setAlignment(0);  // 左对齐，确保完全填充
                      manager.PrintBitmap(strikethroughBitmap);
                  } else {
                      // 回退到文本模式（批发价在上划掉，零售价在下保持）
                      setAlignment(0);
                      setFontSize(discountWholesalePriceFontSize58x40);  // 批发价在上
                      setBold(true);
                      // In the text fallback, ✗ characters around the wholesale line stand in for
                      // the drawn strike. The retail line follows it, right-aligned at the larger
                      // discount size.
                      String strikeText = "✗" + dualMemberLabel + wholesalePriceStr + "✗";
                      manager.PrintChars(strikeText + "\n");
                      setFontSize(discountPriceFontSize58x40);  // 零售价在下
                      setAlignment(2); // 右对齐
                      manager.PrintChars(dualRetailLabel + priceStr + "\n");
                  }
                  
                  setBold(false);
                  
                  // 货号显示逻辑：根据长度调整显示内容
                  String displaySku = sku;
                  String displayBarcode = barcode;
                  boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                   
                  // 调换条件：货号大于10位，条码小于10位
                  boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                  // This applies the same sku and barcode length rules as the 40×30 layout: swap
                  // when the sku is over 10 characters and the barcode under 10, and hide the sku
                  // when both are over 10.
                  boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                  
                  if (shouldHideBoth) {
                      // 两者都很长时，隐藏货号显示
                      Log.d("PrintService", "热敏折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                      displaySku = "";
                      shouldShowArticuloId = false;
                  } else if (shouldSwapBoth) {
                      // 货号大于10位且条码小于10位，用条码换到左边显示
                      Log.d("PrintService", "热敏折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                      displaySku = barcode;  // 条码移到左边
                      displayBarcode = sku;  // 货号移到右边
                  }
                  
                  String commentText = comment != null ? comment.trim() : "";
                  // Example: with the sku hidden, specialPrice "3.5", unitName "kg", symbol € and
                  // position 1, the label is "€3.50/kg"; with another position it is "3.50€/kg". A
                  // specialPrice of "abc" gives "abc/kg". When the sku is shown but empty, or the
                  // unit is empty, the label stays "".
                  String articuloBottomLabel = "";
                  
                  // 底部标签内容：显示货号时为货号，否则为特价/存货单位
                  if (shouldShowArticuloId && displaySku != null && !displaySku.trim().isEmpty()) {
                      articuloBottomLabel = displaySku.trim();
                  } else if (!shouldShowArticuloId && unitName != null && !unitName.trim().isEmpty()) {
                      if (specialPrice != null && !specialPrice.trim().isEmpty()) {
                          try {
                              double priceValue = Double.parseDouble(specialPrice.trim());
                              // String.format uses the device's default locale, so the decimal
                              // separator may come out as a comma instead of a point.
                              String formattedPrice = String.format("%.2f", priceValue);
                              String priceWithCurrency = currencySymbolPosition == 1 ? 
                                  (currencySymbol + formattedPrice) : 
                                  (formattedPrice + currencySymbol);
                              articuloBottomLabel = priceWithCurrency + "/" + unitName.trim();
                          } catch (NumberFormatException e) {
                              // Text that does not parse as a number is kept trimmed but otherwise
                              // unchanged.
                              articuloBottomLabel = specialPrice.trim() + "/" + unitName.trim();
                          }
                      } else {
                          articuloBottomLabel = unitName.trim();
                      }
                  }
                  
                  // 底部组合图：货号/备注与竖版条码
                  Bitmap standardBitmap = createStandardBottomLayout58x40(articuloBottomLabel, commentText, displayBarcode);
                  // When the combined bitmap is null, the text part is printed as a separate
                  // image, but only if there is any text, and then a centered barcode follows.
                  if (standardBitmap != null) {
                      setAlignment(0); // 左对齐，确保完全填充
                      int printResult = manager.PrintBitmap(standardBitmap);
                      // A newline is printed after the bitmap so the feed that follows starts on a
                      // fresh line.
                      manager.PrintChars("\n");
                      Log.d("PrintService", "小票纸折扣底部组合图位打印结果: " + printResult);
                  } else {
                      if (!articuloBottomLabel.isEmpty() || !commentText.isEmpty()) {
                          printArticuloBeizhuAsImage(articuloBottomLabel, commentText, 18);
                      }
                      setAlignment(1); // 居中对齐
                      printBarCode(displayBarcode, 30, 2);
                  }
                  
                  // 底部走纸
                  manager.PrintDotLines(120);
                  Log.d("PrintService", "小票纸折扣模式：多走纸 (28 dots)");
                  
              } else if (discountLabelMode == 2) {
                  // 红色标签模式：使用小票纸双排版，不强制双价显示
                  Log.d("PrintService", "58*40mm小票纸红色标签使用Sunmi排版");
                  
                  // The red layout on ticket paper starts with a one-row spacer bitmap instead of
                  // a blank text line.
                  manager.PrintBitmap(makeTopSpacer(1));
                  
                  // 打印配置的店铺名
                  if (showStoreName && storeName != null && !storeName.isEmpty()) {
                      printStoreNameAsImage(storeName, doubleRowStoreNameFontSize);
                  }
                  
                  // 商品名称(ES)最多32个字符
                  String displayEsName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                  
                  // 同屏时使用双价排版，否则使用单排
                  if (labe1 == 1 && labe2 == 1) {
                      // The pair (1,1) uses the dual-price layout, which receives the raw
                      // dualRetailPriceLabel and dualMemberPriceLabel and the price strings as
                      // received. Any other pair prints the name as text followed by at most one
                      // price image. That price is also unformatted, so no currency symbol is added
                      // here.
                      printPhotoStyleDualPriceHipos(sku, displayEsName, dualRetailPriceLabel, price, dualMemberPriceLabel, wholeSalePrice, doubleRowProductNameFontSize, doubleRowPriceFontSize, dualPriceLabelFontSize);
                  } else {
                      // The product name prints as plain text at the red-label size, prefixed by
                      // productNameLabel.
                      setAlignment(0);
                      setFontSize(doubleRowProductNameFontSize);
                      manager.PrintChars(productNameLabel + displayEsName + "\n");
                      // 根据标签设置打印价格图片
                      if (labe1 == 2 && labe2 != 2) {
                          printPriceAsImage(price, doubleRowPriceFontSize);
                      } else if (labe2 == 2 && labe1 != 2) {
                          printPriceAsImage(wholeSalePrice, doubleRowPriceFontSize);
                      }
                  }
                  
                  // 货号/备注并排显示
                  String displaySku = sku;
                  String displayBarcode = barcode;
                  boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                  boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                  // This applies the same swap and hide rules as the other layouts, based on sku
                  // and barcode lengths.
                  boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                  
                  if (shouldHideBoth) {
                      // 都大于10位，隐藏货号显示（只显示条码）
                      Log.d("PrintService", "小票纸红色标签模式：货号和条码都大于10位，隐藏货号显示");
                      displaySku = "";
                      shouldShowArticuloId = false;
                  } else if (shouldSwapBoth) {
                      // 货号大于10位且条码小于10位，用条码换到左边显示
                      Log.d("PrintService", "小票纸红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                      displaySku = barcode;
                      displayBarcode = sku;
                  }
                  
                  // 底部组合图：货号/备注与竖版条码
                  String displayBottom = shouldShowArticuloId ? displaySku : "";
                // When the article id is hidden, the combined bitmap gets empty left text here.
                // Unlike the discount and standard layouts, it never gets the special-price or
                // unit text.
                Bitmap standardBitmap = createStandardBottomLayout58x40(displayBottom, comment, displayBarcode);
                if (standardBitmap != null) {
                    setAlignment(0); // 左对齐，确保完全填充
                    manager.PrintBitmap(standardBitmap);
                 } else {
                     // The fallback builds a vertical left section, which does receive
                     // specialPrice, unitName and the currency settings.
                     Bitmap bottomBitmap = createLeftSectionVertical(displaySku, comment, shouldShowArticuloId, specialPrice, unitName, currencySymbol, currencySymbolPosition);
                     if (bottomBitmap != null) {
                         setAlignment(0);
                         manager.PrintBitmap(bottomBitmap);
                     }
                    // In this fallback the barcode is right-aligned, whereas the other fallbacks
                    // center it.
                    setAlignment(2);
                    printBarCode(displayBarcode, 30, 2);
                }
                  // 底部走纸
                  manager.PrintDotLines(120);
                  Log.d("PrintService", "小票纸红色标签模式：多走纸 (28 dots)");
              } else {
                  // 标准模式
                  Log.d("PrintService", "58*40mm小票纸模式使用标准模式打印（标签排版）");
                  
                  // 店铺名上方增加一行空白
                  if (storeName != null && !storeName.isEmpty()) {
                      // A blank text line is added above the store name only when the name is
                      // non-empty.
                      manager.PrintLines(1);
                      Log.d("PrintService", "K60热敏标准模式：店铺名上方增加一行空白");
                  }
                  
                  printStoreNameAsImage(storeName, standardStoreNameFontSize);
                  
                  // 商品名称(ES)，使用standard_product_name_font_size字体大小
                  String displayEsName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                  // The product name uses the standard-mode size, which was clamped to between 16
                  // and 36 when it was read.
                  printProductNameAsImage(productNameLabel + displayEsName, standardProductNameFontSize);
                  
                  String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                  String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                  
                  // The log shows the formatted prices before any layout choice, even for pairs
                  // that print neither price.
                  Log.d("PrintService", "打印价格 - 零售价: " + priceStr + ", 批发价: " + wholesalePriceStr);
                  
                  // Example: the pair (1,1) draws two columns, passing the wholesale label and
                  // price first and the retail ones second, each with its own size. The pair (2,1)
                  // prints the retail price alone, and (1,2) prints the wholesale price alone.
                  if (labe1 == 1 && labe2 == 1) {
                      // 同屏显示：使用两栏布局
                      printStandardDualPriceAsImage(dualMemberLabel, wholesalePriceStr, dualRetailLabel, priceStr, standardWholesaleFontSize, standardPriceFontSize, standardWholesaleLabelFontSize, standardRetailLabelFontSize);
                  } else if (labe1 == 2 && labe2 != 2) {
                      // 只显示零售价：使用独立的零售价字号
                      printPriceAsImage(dualRetailLabel + priceStr, standardPriceFontSize);
                  } else if (labe2 == 2 && labe1 != 2) {
                      // 只显示批发价：使用独立的批发价字号
                      printPriceAsImage(dualMemberLabel + wholesalePriceStr, standardWholesaleFontSize);
                  }
                  
                  // 货号显示逻辑：根据长度调整显示内容
                  String displaySku = sku;
                  String displayBarcode = barcode;
                  boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                  
                  // 调换条件：货号大于10位，条码小于10位
                  boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                  // These are the same length thresholds: more than 10 for the sku, with the
                  // barcode below 10 to swap or above 10 to hide.
                  boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                  
                  if (shouldHideBoth) {
                      // 两者都很长时，隐藏货号显示
                      Log.d("PrintService", "热敏标准模式：货号和条码都大于10位，隐藏货号显示");
                      displaySku = "";
                      shouldShowArticuloId = false;
                  } else if (shouldSwapBoth) {
                      // 货号大于10位且条码小于10位，用条码换到左边显示
                      Log.d("PrintService", "热敏标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                      displaySku = barcode;  // 条码移到左边
                      displayBarcode = sku;  // 货号移到右边
                  }
                  
                  // A null comment becomes "", so the emptiness test in the fallback below never
                  // sees null.
                  String commentText = comment != null ? comment.trim() : "";
                  String articuloBottomLabel = "";
                  
                  // 底部标签内容：显示货号时为货号，否则为特价/存货单位
                  if (shouldShowArticuloId && displaySku != null && !displaySku.trim().isEmpty()) {
                      articuloBottomLabel = displaySku.trim();
                  } else if (!shouldShowArticuloId && unitName != null && !unitName.trim().isEmpty()) {
                      if (specialPrice != null && !specialPrice.trim().isEmpty()) {
                          try {
                              double priceValue = Double.parseDouble(specialPrice.trim());
                              String formattedPrice = String.format("%.2f", priceValue);
                              String priceWithCurrency = currencySymbolPosition == 1 ? 
                                  (currencySymbol + formattedPrice) : 
                                  (formattedPrice + currencySymbol);
                              articuloBottomLabel = priceWithCurrency + "/" + unitName.trim();
                          } catch (NumberFormatException e) {
                              articuloBottomLabel = specialPrice.trim() + "/" + unitName.trim();
                          }
                      } else {
                          articuloBottomLabel = unitName.trim();
                      }
                  }
                  
                  // 底部组合图：货号/备注与竖版条码
                  Bitmap standardBitmap = createStandardBottomLayout58x40(articuloBottomLabel, commentText, displayBarcode);
                  // The printer's return value is only logged and does not change the result sent
                  // back to Flutter.
                  if (standardBitmap != null) {
                      setAlignment(0); // 左对齐，确保完全填充
                      int printResult = manager.PrintBitmap(standardBitmap);
                      manager.PrintChars("\n"); // 确保模块间有换行分隔
                      Log.d("PrintService", "小票纸标准底部组合图位打印结果: " + printResult);
                   } else {
                       if (!articuloBottomLabel.isEmpty() || !commentText.isEmpty()) {
                           printArticuloBeizhuAsImage(articuloBottomLabel, commentText, 18);
                      }
                      setAlignment(1);
                      printBarCode(displayBarcode, 30, 2);
                  }
                  
                  // 底部走纸 90 dots
                  manager.PrintDotLines(90);
                  Log.d("PrintService", "K60热敏标准模式：底部走纸 90 dots（减少一行）");
              }
               
           } else if (printMode == 2) {
               // 标签纸模式
               if (discountLabelMode == 1) {
                   // 折扣标签模式：强制双价显示
                   Log.d("PrintService", "58*40mm使用折扣标签模式打印，强制双价显示");
                   
                   // This is the discount layout on label paper. It matches the ticket-paper
                   // version except that the store name needs showStoreName, there is no trailing
                   // feed, and the PrintBlackSearch after the branch ends the label.
                   manager.PrintBitmap(makeTopSpacer(1));
                   
                   if (showStoreName && storeName != null && !storeName.isEmpty()) {
                       printStoreNameAsImage(storeName, discountStoreNameFontSize58x40);
                   }
                   
                   setAlignment(0);  // 左对齐
                   String displayName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                   // The product name is cut to 32 characters and printed as an image after
                   // productNameLabel.
                   printProductNameAsImage(productNameLabel + displayName, discountProductNameFontSize58x40);
                   
                   String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                   String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                   
                   // 创建带删除线的价格位图（批发价在上划掉，零售价在下保持）
                   Bitmap strikethroughBitmap = createStrikethroughPriceBitmap(dualMemberLabel + wholesalePriceStr, dualRetailLabel + priceStr, discountPriceFontSize58x40, discountWholesalePriceFontSize58x40);
                   // This call passes four arguments, where the ticket-paper discount layout
                   // passes a fifth. In both cases a null bitmap leads to the ✗ text fallback.
                   if (strikethroughBitmap != null) {
                       setAlignment(0);  // 左对齐，确保完全填充
                       manager.PrintBitmap(strikethroughBitmap);
                   } else {
                       // 回退到文本模式（批发价在上划掉，零售价在下保持）
                       setAlignment(0);
                       setFontSize(discountWholesalePriceFontSize58x40);  // 批发价在上
                       setBold(true);
                       String strikeText = "✗" + dualMemberLabel + wholesalePriceStr + "✗";
                       manager.PrintChars(strikeText + "\n");
                       setFontSize(discountPriceFontSize58x40);  // 零售价在下
                       setAlignment(2); // 右对齐
                       manager.PrintChars(dualRetailLabel + priceStr + "\n");
                   }
                   
                   setBold(false);
                   
                   // 货号显示逻辑：根据长度调整显示内容
                   String displaySku = sku;
                   String displayBarcode = barcode;
                   boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                   
                   // 调换条件：货号大于10位，条码小于10位
                   boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                   // This applies the same swap and hide rules on sku and barcode length as in the
                   // other layouts.
                   boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                   
                   if (shouldHideBoth) {
                       // 两者都很长时，隐藏货号显示
                       Log.d("PrintService", "折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                       displaySku = "";
                       shouldShowArticuloId = false;
                   } else if (shouldSwapBoth) {
                       // 货号大于10位且条码小于10位，用条码换到左边显示
                       Log.d("PrintService", "折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                       displaySku = barcode;  // 条码移到左边
                       displayBarcode = sku;  // 货号移到右边
                   }
                   
                   String commentText = comment != null ? comment.trim() : "";
                   String articuloBottomLabel = "";
                   
                   // 底部标签内容：显示货号时为货号，否则为特价/存货单位
                   if (shouldShowArticuloId && displaySku != null && !displaySku.trim().isEmpty()) {
                       articuloBottomLabel = displaySku.trim();
                   } else if (!shouldShowArticuloId && unitName != null && !unitName.trim().isEmpty()) {
                       if (specialPrice != null && !specialPrice.trim().isEmpty()) {
                           try {
                               double priceValue = Double.parseDouble(specialPrice.trim());
                               String formattedPrice = String.format("%.2f", priceValue);
                               String priceWithCurrency = currencySymbolPosition == 1 ? 
                                   (currencySymbol + formattedPrice) : 
                                   (formattedPrice + currencySymbol);
                               articuloBottomLabel = priceWithCurrency + "/" + unitName.trim();
                           } catch (NumberFormatException e) {
                               articuloBottomLabel = specialPrice.trim() + "/" + unitName.trim();
                           }
                       } else {
                           articuloBottomLabel = unitName.trim();
                       }
                   }
                   
                   // 底部组合图：货号/备注与竖版条码
                   Bitmap standardBitmap = createStandardBottomLayout58x40(articuloBottomLabel, commentText, displayBarcode);
                   // The combined bitmap is printed without a trailing newline, since
                   // PrintBlackSearch follows once the branch ends.
                   if (standardBitmap != null) {
                       setAlignment(0); // 左对齐，确保完全填充
                       int printResult = manager.PrintBitmap(standardBitmap);
                       Log.d("PrintService", "标签纸折扣底部组合图位打印结果: " + printResult);
                   } else {
                       if (!articuloBottomLabel.isEmpty() || !commentText.isEmpty()) {
                           printArticuloBeizhuAsImage(articuloBottomLabel, commentText, 18);
                       }
                       setAlignment(1); // 居中对齐
                       printBarCode(displayBarcode, 30, 2);
                   }
                   
               } else if (discountLabelMode == 2) {
                   // 红色标签模式
                   Log.d("PrintService", "58*40mm红色标签使用Sunmi排版");
                   
                   // This is the red layout on label paper, in the same order as the red layout on
                   // ticket paper but without the 120-dot feed.
                   manager.PrintBitmap(makeTopSpacer(1));
                   
                   if (showStoreName && storeName != null && !storeName.isEmpty()) {
                       printStoreNameAsImage(storeName, doubleRowStoreNameFontSize);
                   }
                   
                   // 商品名称(ES)最多32个字符
                   String displayEsName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                   
                   // 同屏时使用双价排版，否则使用单排
                   if (labe1 == 1 && labe2 == 1) {
                       // The pair (1,1) hands the raw dual labels and the unformatted prices to
                       // the shared dual-price routine.
                       printPhotoStyleDualPriceHipos(sku, displayEsName, dualRetailPriceLabel, price, dualMemberPriceLabel, wholeSalePrice, doubleRowProductNameFontSize, doubleRowPriceFontSize, dualPriceLabelFontSize);
                   } else {
                       setAlignment(0);
                       setFontSize(doubleRowProductNameFontSize);
                       manager.PrintChars(productNameLabel + displayEsName + "\n");
                       // The pair (2,2), or a pair without a one-sided 2, prints the name line
                       // with no price.
                       if (labe1 == 2 && labe2 != 2) {
                           printPriceAsImage(price, doubleRowPriceFontSize);
                       } else if (labe2 == 2 && labe1 != 2) {
                           printPriceAsImage(wholeSalePrice, doubleRowPriceFontSize);
                       }
                   }
                   
                   // 货号/备注并排显示
                   String displaySku = sku;
                   String displayBarcode = barcode;
                   boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                   boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                   boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                   
                   if (shouldHideBoth) {
                       // 都大于10位，隐藏货号显示（只显示条码）
                       Log.d("PrintService", "红色标签模式：货号和条码都大于10位，隐藏货号显示");
                       displaySku = "";
                       shouldShowArticuloId = false;
                   } else if (shouldSwapBoth) {
                       // 货号大于10位且条码小于10位，用条码换到左边显示
                       Log.d("PrintService", "红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                       displaySku = barcode;
                       displayBarcode = sku;
                   }
                   
                   // 底部组合图：货号/备注与竖版条码
                   String displayBottom = shouldShowArticuloId ? displaySku : "";
                   // The bottom text is empty when the sku is hidden, and the raw comment is
                   // passed on untrimmed.
                   Bitmap standardBitmap = createStandardBottomLayout58x40(displayBottom, comment, displayBarcode);
                   if (standardBitmap != null) {
                       setAlignment(0); // 左对齐，确保完全填充
                       manager.PrintBitmap(standardBitmap);
                   } else {
                       Bitmap bottomBitmap = createLeftSectionVertical(displaySku, comment, shouldShowArticuloId, specialPrice, unitName, currencySymbol, currencySymbolPosition);
                       if (bottomBitmap != null) {
                           setAlignment(0);
                           manager.PrintBitmap(bottomBitmap);
                       }
                       setAlignment(2);
                       printBarCode(displayBarcode, 30, 2);
                   }
                   
               } else {
                   // 标准标签按红色标签间距打印
                   Log.d("PrintService", "K60标准标签按红色标签间距打印");
                   
                   // The standard label-paper layout starts with the same spacer as the red
                   // layout, and the store name here depends on showStoreName.
                   manager.PrintBitmap(makeTopSpacer(1));
                   
                   // 打印店名（可选显示，使用standard_store_name_font_size字体大小）
                   if (showStoreName && storeName != null && !storeName.isEmpty()) {
                       printStoreNameAsImage(storeName, standardStoreNameFontSize);
                   }
                   
                   // 商品名称(ES)，使用standard_product_name_font_size字体大小
                   String displayEsName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                   // The name image uses the clamped standard product-name size.
                   printProductNameAsImage(productNameLabel + displayEsName, standardProductNameFontSize);
                   
                   String priceStr = formatPriceWithCurrency(price, currencySymbol, currencySymbolPosition);
                   String wholesalePriceStr = formatPriceWithCurrency(wholeSalePrice, currencySymbol, currencySymbolPosition);
                   
                   // The price choice follows the standard ticket-paper rules: (1,1) gives two
                   // columns, and a one-sided 2 gives a single price prefixed by its trimmed dual
                   // label.
                   if (labe1 == 1 && labe2 == 1) {
                       // 同屏显示：使用两栏布局
                       printStandardDualPriceAsImage(dualMemberLabel, wholesalePriceStr, dualRetailLabel, priceStr, standardWholesaleFontSize, standardPriceFontSize, standardWholesaleLabelFontSize, standardRetailLabelFontSize);
                   } else if (labe1 == 2 && labe2 != 2) {
                       // 只显示零售价：使用独立的零售价字号
                       printPriceAsImage(dualRetailLabel + priceStr, standardPriceFontSize);
                   } else if (labe2 == 2 && labe1 != 2) {
                       // 只显示批发价：使用独立的批发价字号
                       printPriceAsImage(dualMemberLabel + wholesalePriceStr, standardWholesaleFontSize);
                   }
                   
                   // 货号显示逻辑：根据长度调整显示内容
                   String displaySku = sku;
                   String displayBarcode = barcode;
                   boolean shouldShowArticuloId = showArticuloId; // 是否显示货号
                   
                   // 调换条件：货号大于10位，条码小于10位
                   boolean shouldSwapBoth = sku.length() > 10 && barcode.length() < 10;
                   // These are the same swap and hide thresholds, so a sku over 10 characters is
                   // either swapped out or hidden.
                   boolean shouldHideBoth = sku.length() > 10 && barcode.length() > 10;
                   
                   if (shouldHideBoth) {
                       // 两者都很长时，隐藏货号显示
                       Log.d("PrintService", "标准标签模式：货号和条码都大于10位，隐藏货号显示");
                       displaySku = "";
                       shouldShowArticuloId = false;
                   } else if (shouldSwapBoth) {
                       // 货号大于10位且条码小于10位，用条码换到左边显示
                       Log.d("PrintService", "标准标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + barcode + ", 右侧显示:" + sku);
                       displaySku = barcode;  // 条码移到左边
                       displayBarcode = sku;  // 货号移到右边
                   }
                   
                   String commentText = comment != null ? comment.trim() : "";
                   String articuloBottomLabel = "";
                   
                   // 底部标签内容：显示货号时为货号，否则为特价/存货单位
                   if (shouldShowArticuloId && displaySku != null && !displaySku.trim().isEmpty()) {
                       articuloBottomLabel = displaySku.trim();
                   } else if (!shouldShowArticuloId && unitName != null && !unitName.trim().isEmpty()) {
                       if (specialPrice != null && !specialPrice.trim().isEmpty()) {
                           try {
                               double priceValue = Double.parseDouble(specialPrice.trim());
                               String formattedPrice = String.format("%.2f", priceValue);
                               String priceWithCurrency = currencySymbolPosition == 1 ? 
                                   (currencySymbol + formattedPrice) : 
                                   (formattedPrice + currencySymbol);
                               articuloBottomLabel = priceWithCurrency + "/" + unitName.trim();
                           } catch (NumberFormatException e) {
                               articuloBottomLabel = specialPrice.trim() + "/" + unitName.trim();
                           }
                       } else {
                           articuloBottomLabel = unitName.trim();
                       }
                   }
                   
                   // 底部组合图：货号/备注与竖版条码
                   Bitmap standardBitmap = createStandardBottomLayout58x40(articuloBottomLabel, commentText, displayBarcode);
                   // When the combined bitmap fails, the sku/comment image and a centered barcode
                   // are printed separately.
                   if (standardBitmap != null) {
                       setAlignment(0); // 左对齐，确保完全填充
                       int printResult = manager.PrintBitmap(standardBitmap);
                       Log.d("PrintService", "标签纸标准底部组合图位打印结果: " + printResult);
                   } else {
                       if (!articuloBottomLabel.isEmpty() || !commentText.isEmpty()) {
                           printArticuloBeizhuAsImage(articuloBottomLabel, commentText, 18);
                       }
                       setAlignment(1);
                       printBarCode(displayBarcode, 30, 2);
                   }
               }

               // This call ends every label-paper layout under printMode 2 except the smallLabe 1
               // and 2 layouts, which each close their own sequence.
               manager.PrintBlackSearch();
           }
           // 其他打印模式不输出内容

            db.close();
            result.success("Label printed successfully.");
        } catch (Exception e) {
            // This catch handles cast failures, database errors, null product fields and printer
            // exceptions alike. The message passed to Flutter may read "null" when the exception
            // carries no message.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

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
    /*
     * Activity hosting the Flutter UI; the private handlers below each answer their
     * MethodChannel.Result, and the lifecycle overrides power the printer down when the screen leaves
     * the foreground.
     */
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
                if (list != null && !list.isEmpty() && scanResult != null) {
                    // The call is answered once, with the first hit.
                    HashMap<String, String> map = list.get(0);
                    String value = map.get("VALUE");
                    scanResult.success(value);
                    scanResult = null;
                }
            }
            // A cancelled scan, or one that returns no hit, answers null.
            if (scanResult != null) {
                scanResult.success(null);
                scanResult = null;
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
                }
                cursor.close();
            } catch (Exception e) {
                Log.e("PrintService", "读取打印模式失败: " + e.getMessage());
            }
            db.close();
            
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

    /*
     * Renders receipt and label pieces as black-on-white ARGB_8888 bitmaps sized for a 384-pixel print
     * width, plus one plain-text version of a row for text-mode output. Each builder creates its own
     * Paint objects, measures its strings and sizes the bitmap from those widths and fixed font sizes,
     * then draws onto a new Canvas. No fields are shared, so the methods can be called in any order.
     * Store names get their typeface from getTypefaceByFontFamily, and the barcode builder turns each
     * character into a seven-module bar pattern through generateBarcodePattern. Every bitmap builder
     * catches all exceptions, logs them under the "PrintService" tag and returns null, so callers must
     * check for null before printing.
     */
    /*
     * Holds only private, stateless rendering helpers; the activity supplies the asset manager that
     * getTypefaceByFontFamily uses to load bundled fonts.
     */
    // 创建店铺名称图片
    private Bitmap createStoreNameBitmap(String storeName, int fontSize, String fontFamily, int textStyleIndex) {
        // Width is the measured text plus 10 px on each side, and height is 1.3 times the font
        // size. For example, fontSize 30 and a 100 px wide name give a 120 x 39 bitmap with the
        // baseline at 31.2. A mapped fontFamily picks a bundled font; otherwise textStyleIndex is
        // used as the style code for a built-in typeface.
        try {
            // 加载字体
            Typeface typeface = getTypefaceByFontFamily(fontFamily, textStyleIndex);
            
            // 创建画笔
            Paint paint = new Paint();
            // Text size is in pixels, and the same fontSize also sets the bitmap height below, so
            // both grow together.
            paint.setTextSize(fontSize);
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setColor(0xFF000000); // 黑色文字
            
            // 计算文字宽度
            float textWidth = paint.measureText(storeName);
            
            // 设置图片尺寸（留一些边距）
            int width = (int) (textWidth + 20); // 左右各留10像素边距
            // The int cast truncates, so a fontSize of 25 gives a height of 32 rather than 32.5.
            int height = (int) (fontSize * 1.3f); // 按字号留一些上下边距
            
            // 创建图片
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 设置白色背景
            canvas.drawColor(0xFFFFFFFF);
            
            // 绘制文字（左对齐，从左边开始）
            float x = 10; // 左边留10像素边距
            // drawText treats y as the baseline, so placing it at 80% of the height leaves the
            // bottom 20% for descenders.
            float y = height * 0.8f; // 文字在图片中的垂直位置
            canvas.drawText(storeName, x, y, paint);
            
            Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + textStyleIndex + ", 大小: " + fontSize);
            return bitmap;
            
        } catch (Exception e) {
            // A fontSize of 0 gives a height of 0, which createBitmap rejects, so that input ends
            // here with a null result.
            Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 创建带X线划线的Precio标签+价格图片（头部专用）
    private Bitmap createStrikethroughPriceBitmap(String label, String price, int priceFontSize, int labelFontSize) {
        // Defaults to the indented layout: the label starts 20 px from the left edge and the cross
        // runs from x=15 to 25 px past the label width.
        return createStrikethroughPriceBitmap(label, price, priceFontSize, labelFontSize, false);
    }
    
    // 创建带X线划线的Precio标签+价格图片（头部专用，支持对齐选择）
    private Bitmap createStrikethroughPriceBitmap(String label, String price, int priceFontSize, int labelFontSize, boolean alignLeft) {
        // The bold label is drawn at the clamped labelFontSize and the price at priceFontSize. The
        // clamp keeps the label size between 20 and 80 px, so 100 becomes 80 and 10 becomes 20.
        try {
            // labelFontSize现在是文本区域白色背景的高度
            int textAreaHeight = Math.max(20, Math.min(labelFontSize, 80));
            
            // 创建系统内置加粗字体画笔（用于显示Precio）
            Paint textPaint = new Paint();
            textPaint.setTextSize(textAreaHeight);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用系统内置加粗字体
            textPaint.setColor(0xFF000000);
            
            // 创建价格画笔（字号取priceFontSize）
            Paint pricePaint = new Paint();
            pricePaint.setTextSize(priceFontSize);
            pricePaint.setAntiAlias(true);
            pricePaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用系统内置加粗字体
            pricePaint.setColor(0xFF000000);
            
            // 计算文字尺寸
            float labelWidth = textPaint.measureText(label);
            float priceWidth = pricePaint.measureText(price);
            // The descent from these metrics is added to the height, so descenders on the price
            // line are not cut off at the bottom edge.
            Paint.FontMetrics metrics = pricePaint.getFontMetrics();
            
            // 价格行的基线位置
            float priceY = (int) (textAreaHeight * 0.8f + priceFontSize * 0.8f + 8 + 4) - 2;
            // 图片高度：价格基线 + 下沉部分 + 10像素边距
            int imageHeight = (int) Math.ceil(metrics.descent + priceY + 10);
            
            // 创建图片
            int imageWidth = 384; // 打印纸宽度（384像素）
            // The price baseline sits below the label block. With textAreaHeight 80 and
            // priceFontSize 30, priceY = (int)(64 + 24 + 12) - 2 = 98, and the height adds the
            // descent plus 10 px. The width is always 384, whatever the text length, and anything
            // drawn past it falls outside the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 设置白色背景
            canvas.drawColor(0xFFFFFFFF);
            
            // 绘制Precio文本
            float labelX = alignLeft ? 0 : 20; // 如果对齐左侧则顶格，否则留20像素边距
            // With textAreaHeight 80 the label baseline is at 56 + 3 = 59.
            float labelY = textAreaHeight * 0.7f + 3; // Precio标签的y坐标
            canvas.drawText(label, labelX, labelY, textPaint);
            // 单独的画笔用于绘制X线
            Paint xLinePaint = new Paint();
            xLinePaint.setColor(0xFF000000); // 黑色
            xLinePaint.setStrokeWidth(4.0f); // 加粗X线
            xLinePaint.setAntiAlias(true);
            
            // 在Precio文本上绘制X线标记
            float labelEndY = labelY - textAreaHeight * 0.3f; // X线中心的Y坐标
            // The cross is centred 30% of the text size above the label baseline (y=35 for size
            // 80), and each stroke spans 10 px above and below that centre. Indented, it starts 5
            // px before the label and ends 5 px after it; with alignLeft it covers exactly 0 to
            // labelWidth.
            float xLineStartX = alignLeft ? 0 : 15; // X线的开始X坐标
            float xLineEndX = alignLeft ? labelWidth : labelWidth + 25; // X线的结束X坐标
            float xLineSpacing = 10; // X线上下各伸出的高度
            
            // 绘制X线（×符号形状）
            // 第一个线段：左上到右下（\）
            canvas.drawLine(xLineStartX, labelEndY - xLineSpacing, 
                          xLineEndX, labelEndY + xLineSpacing, xLinePaint);
            // 第二个线段：左下到右上（/）
            canvas.drawLine(xLineStartX, labelEndY + xLineSpacing, 
                          xLineEndX, labelEndY - xLineSpacing, xLinePaint);
            
            // 绘制价格
            // 水平位置：剩余宽度的一半再右移30像素，且不超出图片右边界
            float availableWidth = imageWidth - priceWidth;
            // This is the centre plus 30 px, clamped to the range 0 to availableWidth. A 100 px
            // price gives 30 + 142 = 172. A price wider than 384 px makes availableWidth negative,
            // so the result is 0.
            float priceX = Math.max(0, Math.min(30 + (availableWidth / 2), availableWidth));
            canvas.drawText(price, priceX, priceY, pricePaint);
            
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建带X线价格图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 创建左侧部分图片（包含goodsNo和note文本）
    private Bitmap createLeftSectionBitmap(String goodsNo, String note, int width) {
        try {
            // 创建画笔
            Paint boldPaint = new Paint();
            boldPaint.setTextSize(20);
            boldPaint.setAntiAlias(true);
            boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
            boldPaint.setColor(0xFF000000);
            
            Paint normalPaint = new Paint();
            normalPaint.setTextSize(18);
            normalPaint.setAntiAlias(true);
            normalPaint.setTypeface(Typeface.DEFAULT);
            normalPaint.setColor(0xFF000000);
            
            // 计算文字尺寸
            float goodsNoWidth = boldPaint.measureText(goodsNo);
            float noteWidth = normalPaint.measureText(note);
            
            // 设置图片尺寸
            int imageWidth = width; // 使用传入的宽度
            int imageHeight = (int)(20 * 1.2f) + (int)(18 * 1.2f) + 10; // 根据字体大小调整高度
            
            // 创建图片
            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // 设置白色背景
            canvas.drawColor(0xFFFFFFFF);
            
            // 绘制文字
            float x = 1;
            float y1 = (int)(20 * 1.2f) * 0.8f; // 第一行文字（goodsNo）
            float y2 = (int)(20 * 1.2f) + 5 + (int)(18 * 1.2f) * 0.8f; // 第二行文字（note）
            
            canvas.drawText(goodsNo, x, y1, boldPaint); // 第一行：goodsNo（加粗）
            canvas.drawText(note, x, y2, normalPaint); // 第二行：note
            
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
   private Bitmap createLeftSectionForHorizontal(String goodsNo, String note, int maxWidth, boolean showGoodsNo) {
    // When showGoodsNo is true, goodsNo and note are joined by a space; otherwise only note is
    // drawn. maxWidth caps the bitmap width: the bitmap is the text width plus 2 px, limited to
    // maxWidth, so a 150 px string with maxWidth 100 is cut off at 100 px.
    try {
        Paint normalPaint = new Paint();
        normalPaint.setTextSize(18); // 使用一致的字体大小
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 构建显示文本
        String displayText = "";
        if (showGoodsNo) {
            displayText = goodsNo + " " + note;
        } else {
            displayText = note;
        }
        
        float textWidth = normalPaint.measureText(displayText);
        
        // 动态设置图片尺寸，但不超过传入的宽度
        int imageWidth = Math.min(maxWidth, (int)textWidth + 2);
        // The height is 18 * 1.5 = 27 px for any text.
        int imageHeight = (int)(18 * 1.5f);
        
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        canvas.drawColor(0xFFFFFFFF);
        
        // 垂直居中绘制文本
        float x = 1;
        float textHeight = normalPaint.descent() - normalPaint.ascent();
        // The ascent is negative, so subtracting it moves the baseline down from the top of the
        // glyph box. That box is placed (27 - textHeight) / 2 from the top, which centres the text
        // vertically.
        float y = (imageHeight - textHeight) / 2 - normalPaint.ascent();
        
        canvas.drawText(displayText, x, y, normalPaint);
        
        return bitmap;
    } catch (Exception e) {
        Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
        return null;
    }
}
    // 创建垂直布局左侧部分图片（处理换行）
    private Bitmap createLeftSectionVertical(String goodsNo, String note, boolean showGoodsNo, String precio, String unit, String currency, int currencyPosition) {
        // Passes null barcode data and false for the second flag, so the result is whatever that
        // builder returns, null included. This catch only handles exceptions that escape that
        // call.
        try {
            // 使用多行文本处理方法
            return createLeftSectionVerticalWithBarcode(goodsNo, note, null, showGoodsNo, false, precio, unit, currency, currencyPosition);
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 创建水平布局图片（左侧文本和右侧文本在同一行）
   private Bitmap createHorizontalLayoutBitmap(String goodsNo, String note, boolean showGoodsNo, String precio, String unit, String currency, int currencyPosition) {
    // The left text is goodsNo when showGoodsNo is true and goodsNo is not blank. Otherwise, when
    // unit is given, it is a price-per-unit string; in every other case it stays empty. note goes
    // on the right. The left text is 20 px bold and the right text 18 px regular.
    try {
        // 创建画笔
        Paint boldPaint = new Paint();
        boldPaint.setTextSize(20);
        boldPaint.setAntiAlias(true);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        boldPaint.setColor(0xFF000000);
        
        Paint normalPaint = new Paint();
        normalPaint.setTextSize(18);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 确定左侧文本内容
        String leftText = "";
        if (showGoodsNo && goodsNo != null && !goodsNo.trim().isEmpty()) {
            leftText = goodsNo.trim();
        } else if (!showGoodsNo && unit != null && !unit.trim().isEmpty()) {
            // 有单位时：有价格则显示 "价格/单位"，否则只显示单位
            if (precio != null && !precio.trim().isEmpty()) {
                try {
                    // With precio "3.5", unit "kg" and currency "€", this gives "€3.50/kg" when
                    // currencyPosition is 1 and "3.50€/kg" for any other value. %.2f follows the
                    // default locale, so the decimal separator may be a comma.
                    double priceValue = Double.parseDouble(precio.trim());
                    String formattedPrice = String.format("%.2f", priceValue);
                    String priceText = currencyPosition == 1 ? (currency + formattedPrice) : (formattedPrice +  currency);
                    leftText = priceText + "/" + unit.trim();
                } catch (NumberFormatException e) {
                    // A non-numeric price is kept as written, without the currency: "abc" with
                    // unit "kg" becomes "abc/kg".
                    leftText = precio.trim() + "/" + unit.trim();
                }
            } else {
                leftText = unit.trim();
            }
        }
        
        String rightText = note != null ? note.trim() : "";
        
        // 计算文本宽度
        float leftWidth = !leftText.isEmpty() ? boldPaint.measureText(leftText) : 0;
        float rightWidth = !rightText.isEmpty() ? normalPaint.measureText(rightText) : 0;
        
        // 计算图片总尺寸（左右文本之间留20像素间隔）
        int imageWidth = (int)(leftWidth + rightWidth + 20);
        if (imageWidth < 200) imageWidth = 200; // 最小宽度200像素
        
        // The height is always 30, and both texts share a baseline at 21.
        int imageHeight = (int)(Math.max(20, 18) * 1.5f);
        
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        // 设置白色背景
        canvas.drawColor(0xFFFFFFFF);
        
        // 计算垂直居中位置
        float centerY = imageHeight * 0.7f;
        
        // 绘制左侧文本（顶格，左对齐）
        if (!leftText.isEmpty()) {
            canvas.drawText(leftText, 0, centerY, boldPaint);
        }
        
        // 绘制右侧文本（顶格，右对齐）
        if (!rightText.isEmpty()) {
            // The width is at least leftWidth + rightWidth + 20, so the right-aligned text, which
            // ends exactly at the right edge, never overlaps the left text.
            float rightStartX = imageWidth - rightWidth;
            canvas.drawText(rightText, rightStartX, centerY, normalPaint);
        }
        
        Log.d("PrintService", "创建水平布局图片 - 左侧: " + leftText + ", 右侧: " + rightText + ", 尺寸: " + imageWidth + "x" + imageHeight);
        return bitmap;
        
    } catch (Exception e) {
        Log.e("PrintService", "创建水平布局图片失败: " + e.getMessage(), e);
        return null;
    }
}
    
    // 创建左侧部分图片（包含条码）
   private Bitmap createLeftSectionWithBarcode(String goodsNo, String note, String barcodeData, boolean showGoodsNo, String precio, String unit, String currency, int currencyPosition) {
    // Stacks the left text (chosen by the same rules as the horizontal layout) above note, and
    // draws a barcode of barcodeData to their right with the characters printed under it.
    // barcodeData must be non-null: a null value throws inside the try and the method returns
    // null.
    try {
        // 创建画笔
        Paint boldPaint = new Paint();
        boldPaint.setTextSize(20);
        boldPaint.setAntiAlias(true);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        boldPaint.setColor(0xFF000000);
        
        Paint normalPaint = new Paint();
        normalPaint.setTextSize(18);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 确定左侧文本内容
        String leftText = "";
        if (showGoodsNo && goodsNo != null && !goodsNo.trim().isEmpty()) {
            leftText = goodsNo.trim();
        } else if (!showGoodsNo && unit != null && !unit.trim().isEmpty()) {
            if (precio != null && !precio.trim().isEmpty()) {
                try {
                    double priceValue = Double.parseDouble(precio.trim());
                    String formattedPrice = String.format("%.2f", priceValue);
                    String priceText = currencyPosition == 1 ? (currency + formattedPrice) : (formattedPrice + currency);
                    leftText = priceText + "/" + unit.trim();
                } catch (NumberFormatException e) {
                    leftText = precio.trim() + "/" + unit.trim();
                }
            } else {
                leftText = unit.trim();
            }
        }
        
        String rightText = note != null ? note.trim() : "";
        
        // 计算文本宽度
        float leftWidth = !leftText.isEmpty() ? boldPaint.measureText(leftText) : 0;
        float rightWidth = !rightText.isEmpty() ? normalPaint.measureText(rightText) : 0;
        float maxTextWidth = Math.max(leftWidth, rightWidth);
        
        // 计算条码宽度
        int barcodeWidth = Math.max(250,  barcodeData.length() * 5);
        
        // 计算图片总尺寸
        int textHeight = (int)(20 * 1.2f); // 字体高度
        int barcodeHeight = 30;
        int barcodeNumberHeight = textHeight + 2;
        
        // The barcode starts 10 px after the wider text and spans barcodeWidth, which leaves 5 px
        // at the right edge; the 15 is that 10 plus 5.
        int imageWidth = (int)(maxTextWidth + barcodeWidth + 15); // 文本宽度 + 固定间隔 + 条码宽度
        int leftHeight = !leftText.isEmpty() ? textHeight : 0;
        int rightHeight = !rightText.isEmpty() ? (int)(18 * 1.2f) : 0;
        // The text stack is 24 px for the left line and 21 px for the right line, plus 5 px
        // between them only when both exist, so it is 50 px at most.
        int imageHeight = leftHeight + rightHeight + (leftHeight > 0 && rightHeight > 0 ? 5 : 0);
        
        // The barcode block needs 30 + 26 + 10 = 66 px, which is more than any text stack, so the
        // height is always 66.
        imageHeight = Math.max(imageHeight, barcodeHeight + barcodeNumberHeight + 10);
        
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        canvas.drawColor(0xFFFFFFFF);
        
        // 绘制文字
        float currentY = 0;
        
        // 绘制左侧文本
        if (!leftText.isEmpty()) {
            canvas.drawText(leftText, 1, currentY + leftHeight * 0.8f, boldPaint);
            currentY += leftHeight + 5;
        }
        
        // 绘制右侧文本
        if (!rightText.isEmpty()) {
            canvas.drawText(rightText, 1, currentY + rightHeight * 0.8f, normalPaint);
        }
        
        // 绘制条码（垂直居中）
        float barcodeX = maxTextWidth +10; // 从文本结束后10个像素开始
        // All operands are int, so the division truncates before the float conversion: (66 - 30 -
        // 26) / 2 = 5.
        float barcodeY = (imageHeight - barcodeHeight - barcodeNumberHeight) / 2;
        
        Paint barcodePaint = new Paint();
        barcodePaint.setColor(0xFF000000);
        barcodePaint.setAntiAlias(false);
        
        // Each character gets an equal slice, for example 250 / 13 ≈ 19.2 px, later split into
        // seven modules of about 2.75 px. Anti-aliasing is off so the module edges stay solid.
        float barWidth = barcodeWidth / (float)barcodeData.length();
        
        for (int i = 0; i < barcodeData.length(); i++) {
            char c = barcodeData.charAt(i);
            float x = barcodeX + i * barWidth;
            
            boolean[] barPattern;
            if (Character.isDigit(c)) {
                barPattern = generateBarcodePattern(c - '0');
            } else {
                // A non-digit character uses the pattern of its char code modulo 10; 'A' (65) maps
                // to 5, so different characters can produce identical bars.
                int charValue = c % 10;
                barPattern = generateBarcodePattern(charValue);
            }
            
            // Every pattern has seven entries, so each character slice is split into seven equal
            // modules, and only the true ones are filled.
            float patternBarWidth = barWidth / barPattern.length;
            
            for (int j = 0; j < barPattern.length; j++) {
                if (barPattern[j]) {
                    float barX = x + j * patternBarWidth;
                    canvas.drawRect(barX, barcodeY, barX + patternBarWidth, barcodeY + barcodeHeight, barcodePaint);
                }
            }
        }
        
        // 绘制条码数字
        Paint numberPaint = new Paint();
        numberPaint.setTextSize(20);
        numberPaint.setAntiAlias(true);
        numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
        numberPaint.setColor(0xFF000000);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        
        // barcodeWidth / 2 is integer division. The digits are centred under the bars in 20 px
        // bold, a size that does not depend on the bar width.
        float numberX = barcodeX + barcodeWidth / 2;
        // The baseline is 30 + 19.2 px below the top of the bars, inside the 26 px reserved under
        // them.
        float numberY = barcodeY + barcodeHeight + textHeight * 0.8f;
        
        canvas.drawText(barcodeData, numberX, numberY, numberPaint);
        
        return bitmap;
        
    } catch (Exception e) {
        Log.e("PrintService", "创建货号备注条码组合图片失败: " + e.getMessage(), e);
        return null;
    }
}
    
    // 生成articulo_beizhu字符串（格式化后的goodsNo和note列表）
    private String createArticuloBeizhuText(String goodsNo, String note, boolean showGoodsNo, String precio, String unit, String currency, int currencyPosition) {
        // 确定左侧文本内容
        String leftText = "";
        // This is the text counterpart of the horizontal layout. It picks the left text by the
        // same rules, uses the trimmed note as the right text and joins both into one padded
        // line.
        if (showGoodsNo && goodsNo != null && !goodsNo.trim().isEmpty()) {
            leftText = goodsNo.trim();
        } else if (!showGoodsNo && unit != null && !unit.trim().isEmpty()) {
            if (precio != null && !precio.trim().isEmpty()) {
                try {
                    double priceValue = Double.parseDouble(precio.trim());
                    String formattedPrice = String.format("%.2f", priceValue);
                    String priceText = currencyPosition == 1 ? (currency + formattedPrice) : (formattedPrice + currency);
                    leftText = priceText + "/" + unit.trim();
                } catch (NumberFormatException e) {
                    leftText = precio.trim() + "/" + unit.trim();
                }
            } else {
                leftText = unit.trim();
            }
        }
        
        // 确定右侧文本内容
        String rightText = "";
        if (note != null && !note.trim().isEmpty()) {
            rightText = note.trim();
        }
        
        // 如果两个都为空，返回空字符串
        if (leftText.isEmpty() && rightText.isEmpty()) {
            return "";
        }
        
        // 只有右侧有值时前面补空格，只有左侧有值时直接返回
        if (leftText.isEmpty()) {
            // With only note, a fixed run of spaces pushes it to the right; with only the left
            // text, that text is returned without padding.
            return "                              " + rightText;
        }
        if (rightText.isEmpty()) {
            return leftText;
        }
        
        // 两个都有值，用空格填充到24个字符（至少1个空格）
        int totalLength = 24;
        // Padding counts characters, not printed width. "1" and "ABC123" use 7 characters, so 17
        // spaces make a 24-character line. When both together reach 24 or more, such as 8 + 20 =
        // 28, one space still separates them and the line is longer than 24.
        int usedLength = leftText.length() + rightText.length();
        int spaceCount = Math.max(1, totalLength - usedLength);
        
        StringBuilder builder = new StringBuilder();
        builder.append(leftText);
        for (int i = 0; i < spaceCount; i++) {
            builder.append(" ");
        }
        builder.append(rightText);
        
        return builder.toString();
    }
    
    // 生成条码图案
    private boolean[] generateBarcodePattern(int digit) {
        // 简化的条码图案，实际应该使用标准的条码编码表
        boolean[][] patterns = {
            {true, true, false, false, true, false, true},  // 0
            {true, false, true, true, false, false, true},  // 1
            {true, false, false, true, true, false, true},  // 2
            {false, true, true, true, false, false, true},  // 3
            {true, true, false, false, false, true, true},  // 4
            {false, true, true, false, false, true, true},  // 5
            {false, false, true, true, false, true, true},  // 6
            {true, false, true, false, false, true, true},  // 7
            {true, false, false, false, true, true, true},  // 8
            {false, true, false, false, true, true, true}   // 9
        };
        
        // Values outside 0 to 9 fall back to the row at index 0. Every row has seven entries,
        // which the barcode drawing relies on to split a slice into modules. The table is rebuilt
        // on every call.
        if (digit >= 0 && digit <= 9) {
            return patterns[digit];
        } else {
            return patterns[0]; // 默认返回0的图案
        }
    }
    
    // 根据字体家族获取Typeface
    private Typeface getTypefaceByFontFamily(String fontFamily, int fontType) {
        // Three family names map to bundled bold font files under the assets' font folder. When
        // one loads, that typeface is returned and fontType is ignored. "Righteous", any other
        // name and any loading failure fall through to a built-in style chosen by fontType. A null
        // fontFamily throws from the string switch, and the catch turns that into the same
        // fallback.
        try {
            // 首先尝试加载自定义字体文件
            String fontFileName = null;
            switch (fontFamily) {
                case "CinzelDecorative":
                    fontFileName = "CinzelDecorative-Bold.ttf";
                    break;
                case "Quattrocento":
                    fontFileName = "Quattrocento-Bold.ttf";
                    break;
                case "AveriaSerif":
                    fontFileName = "AveriaSerif-Bold.ttf";
                    break;
                case "Righteous":
                    // Righteous没有字体文件，使用系统内置字体
                    Log.w("PrintService", "Righteous字体文件不存在，使用默认字体");
                    break;
            }
            
            if (fontFileName != null) {
                String fontPath = "font/" + fontFileName;
                Log.d("PrintService", "尝试加载字体文件: " + fontPath);
                Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
                Log.d("PrintService", "成功加载字体: " + fontFamily + ", 路径: " + fontPath);
                return typeface;
            }
        } catch (Exception e) {
            Log.e("PrintService", "加载字体失败: " + fontFamily + ", 错误: " + e.getMessage(), e);
            // 如果自定义字体加载失败，使用系统内置字体
            Log.w("PrintService", "字体加载失败，使用默认字体: " + fontFamily);
        }
        
        // 根据字体类型返回系统内置字体样式
        switch (fontType) {
            // Codes 1 to 3 select bold, italic and bold italic on the default family; 0 and any
            // other value give the plain default.
            case 1: // 加粗
                return Typeface.DEFAULT_BOLD;
            case 2: // 斜体
                return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            case 3: // 加粗斜体
                return Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
            case 0: // 普通字体
            default:
                return Typeface.DEFAULT;
        }
    }
    
    // 格式化价格显示，根据currencyPosition决定货币符号位置
    private String formatPriceWithCurrency(String precio, String currency, int currencyPosition) {
        // A null or blank price returns "0.00" with no currency symbol at all.
        if (precio == null || precio.trim().isEmpty()) {
            return "0.00";
        }
        
        // 移除可能存在的货币符号
        String cleanPrice = precio.replace("€", "").replace("EUR", "").replace("$", "").replace("¥", "").trim();
        
        // 格式化数字为2位小数
        try {
            // The listed symbols are stripped first so that "€12.5" parses. With currency "€",
            // currencyPosition 1 gives "€12.50" and any other value gives "12.50€". Any other
            // leftover text makes the parse fail.
            double value = Double.parseDouble(cleanPrice);
            String formattedPrice = String.format("%.2f", value);
            
            // 根据currencyPosition决定货币符号位置
            if (currencyPosition == 1) {
                return currency + formattedPrice; // 货币在前
            } else {
                return formattedPrice + currency; // 货币在后
            }
        } catch (NumberFormatException e) {
            // On a parse failure, the stripped text is returned as it is, with the currency on the
            // chosen side; "abc" becomes "€abc" when currencyPosition is 1.
            Log.e("PrintService", "价格格式错误: " + precio, e);
            // 格式错误时，按currencyPosition位置添加货币符号
            if (currencyPosition == 1) {
                return currency + cleanPrice;
            } else {
                return cleanPrice + currency;
            }
        }
    }
    
    // 根据字体家族获取字体文件名
    private String getFontFileName(String fontFamily) {
        // Uses the same name-to-file mapping as getTypefaceByFontFamily but returns only the file
        // name. "Righteous" and unknown names return null after a warning. fontFamily must be
        // non-null, since a switch on a null string throws NullPointerException.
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

    /*
     * Renders parts of shop labels as bitmaps and prints barcodes through a printer manager, inside an
     * activity that hosts Flutter. Three builders draw onto white ARGB_8888 canvases with fixed
     * paints. One is a two-line left column whose first line is a product code or a unit price. One is
     * a 384×58 strip with a ZXing barcode on the right. One is a 384-point strip with a hand-drawn bar
     * pattern. A shared helper shortens text with an ellipsis. The barcode printer runs a chain of
     * attempts, each only while all earlier ones threw, and ends in a custom bitmap and then plain
     * text; the builders catch every exception and return null, so callers must check for null.
     */
    /*
     * Extends FlutterActivity; the shown members are private helpers whose only shared state is the
     * printer manager.
     */
    /**
     * 创建左侧垂直部分图片（上下两行文字，左对齐）
     * 关闭货号时，用单位价格信息替代商品编码显示
     * 当货号和条码都大于13位时，货号字体从默认大小(20)缩小为14
     * 当货号超过10位且条码不足10位时，货号在上，条码+备注在下
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String codigoProducto, String nota, 
                                                      String codigoBarra, boolean mostrarCodigoProducto, boolean usarEtiqueta, 
                                                      String precioUnitario, String unidadNombre, String simboloMoneda, int monedaPosicion) {
        // Any exception inside, such as a null nota reaching isEmpty or measurement, is
        // logged and turns into a null return instead of a bitmap.
        try {
            // 检查是否需要智能调整
            boolean shouldReduceFontSize = false;
            
            // 如果在条码模式下，检查是否需要调整
            if (usarEtiqueta && codigoBarra != null && mostrarCodigoProducto) {
                // Shrinking needs both lengths above 13: a code of 14 and a barcode of 15
                // characters give size 14, while 14 and 13 keep size 20. A null codigoProducto
                // here throws and ends in the null return.
                if (codigoProducto.length() > 13 && codigoBarra.length() > 13) {
                    shouldReduceFontSize = true;
                    Log.d("PrintService", "货号和条码都大于13位，进一步缩小货号字体从14到14");
                }
            }
            
            // 创建商品编码画笔
            Paint productoPaint = new Paint();
            if (shouldReduceFontSize) {
                productoPaint.setTextSize(14); // 缩小到14号字体
            } else {
                productoPaint.setTextSize(20); // 默认商品编码字体大小
            }
            productoPaint.setAntiAlias(true);
            productoPaint.setTypeface(Typeface.DEFAULT_BOLD);
            productoPaint.setColor(Color.BLACK);
            
            // 创建描述画笔
            Paint descripcionPaint = new Paint();
            descripcionPaint.setTextSize(18); // 默认描述字体大小
            descripcionPaint.setAntiAlias(true);
            descripcionPaint.setTypeface(Typeface.DEFAULT);
            descripcionPaint.setColor(Color.BLACK);
            
            // 智能位置和内容调整：如果货号长度超过10位且显示条码，则按一定优先级调换位置和调整内容
            boolean shouldReverseCodeAndBarcode = false;
            // Uses the same three preconditions as the shrink test.
            if (usarEtiqueta && codigoBarra != null && mostrarCodigoProducto) {
                // 如果货号已缩小字体，则不进行反转
                // 否则，如果货号长度超过10位且条码长度小于10位，则进行反转
                if (!shouldReduceFontSize && codigoProducto.length() > 10 && codigoBarra.length() < 10) {
                    // Reversal is skipped whenever the font was reduced, so the two adjustments
                    // never apply together. For example, a code of 12 and a barcode of 8
                    // characters reverse, but 12 and 10 do not, since 10 is not below 10.
                    shouldReverseCodeAndBarcode = true;
                }
                Log.d("PrintService", "货号长度: " + codigoProducto.length() + ", 条码长度: " + codigoBarra.length() + ", 是否调换: " + shouldReverseCodeAndBarcode + ", 是否缩小字体: " + shouldReduceFontSize);
            }
            
            // 准备显示内容（高度统一按1.2系数）
            String primerTexto = "";
            String segundoTexto = "";
            Paint primerPaint = null;
            Paint segundoPaint = null;
            int primerAltura = 0;
            int segundaAltura = 0;
            
            // Line heights are the text size times 1.2, truncated to an int: 20 gives 24, 18 gives
            // 21 (21.6 cut) and 14 gives 16.
            if (shouldReverseCodeAndBarcode) {
                // 位置和内容调换：货号在上显示，条码+备注在下显示
                primerTexto = codigoProducto;
                primerPaint = new Paint(productoPaint);
                // Inside this branch shouldReduceFontSize is always false, so the size stays 20
                // and the height 24.
                primerPaint.setTextSize(shouldReduceFontSize ? 14 : 20);
                primerAltura = (int)(((shouldReduceFontSize ? 14 : 20) * 1.2f));
                
                // The barcode moves into the second line, followed by a space and the name when
                // the name is non-empty; a null name throws here.
                segundoTexto = codigoBarra + (nota.isEmpty() ? "" : " " + nota);
                segundoPaint = new Paint(descripcionPaint);
                segundoPaint.setTextSize(18);
                segundaAltura = (int)(18 * 1.2f);
                
                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else {
                // 保持原始顺序：货号（或价格信息）在上，备注在下
                if (mostrarCodigoProducto) {
                    // Without reversal the flag chooses the first line: true shows the product
                    // code, false builds a price-and-unit text instead.
                    primerTexto = codigoProducto;
                    primerPaint = new Paint(productoPaint);
                    primerAltura = (int)(((shouldReduceFontSize ? 14 : 20) * 1.2f));
                } else {
                    // 关闭货号时，显示价格和单位
                    // 构建基础价格+货币信息
                    String precioText = "";
                    // A null or blank price leaves precioText empty, so later only the unit can
                    // appear.
                    if (precioUnitario != null && !precioUnitario.trim().isEmpty()) {
                        try {
                            // 尝试解析价格并格式化为2位小数
                            double precio = Double.parseDouble(precioUnitario.trim());
                            // Worked case: the price " 3.5 " parses to 3.5 and formats as 3.50
                            // with the default locale's decimal mark. With monedaPosicion 1 and
                            // symbol € this gives €3.50, and any other position gives 3.50€. A
                            // price that does not parse keeps its trimmed text and gets no symbol.
                            String precioFormatted = String.format("%.2f", precio);
                            
                            // 根据货币位置添加货币符号
                            if (monedaPosicion == 1) {
                                // 左边货币：货币符号在前
                                precioText = simboloMoneda + precioFormatted;
                            } else {
                                // 右边货币：货币符号在后（默认）
                                precioText = precioFormatted + simboloMoneda;
                            }
                        } catch (NumberFormatException e) {
                            // 如果价格不是数字，直接使用原始文本
                            precioText = precioUnitario.trim();
                        }
                    }
                    
                    // 构建最终的单位价格字符串（价格在前，单位在后）；没有单位时不显示
                    String unidadPrecioText = "";
                    // With unit kg the example becomes €3.50/kg. A price with no unit shows
                    // nothing, and a unit with no price shows just the unit.
                    if (!precioText.isEmpty() && unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                        unidadPrecioText = precioText + "/" + unidadNombre.trim();
                    } else if (unidadNombre != null && !unidadNombre.trim().isEmpty()) {
                        unidadPrecioText = unidadNombre.trim();
                    }
                    
                    // The price line copies the product-code paint, so it is bold at size 20.
                    if (!unidadPrecioText.isEmpty()) {
                        primerTexto = unidadPrecioText;
                        primerPaint = new Paint(productoPaint); // 使用商品编码的样式
                        primerAltura = (int)(((shouldReduceFontSize ? 14 : 20) * 1.2f));
                        
                        Log.d("PrintService", "货号关闭，显示格式化的价格信息: " + unidadPrecioText);
                    } else {
                        // 如果格式化后的信息为空，第一行也为空
                        primerTexto = "";
                        primerPaint = null;
                        primerAltura = 0;
                        
                        Log.d("PrintService", "货号关闭，unidadNombre为空，不显示任何替代信息");
                    }
                }
                
                // The second line always gets height 21, even for an empty name, so the bitmap is
                // never shorter than 21. A null name fails at the width check below.
                segundoTexto = nota; // 备注放在第二行
                segundoPaint = new Paint(descripcionPaint);
                segundaAltura = (int)(18 * 1.2f);
            }
            
            // 设置图片尺寸（根据上下两部分）
            int maxAncho = 0;
            
            // Width is the wider of the two measured lines, truncated to whole points. A result of
            // 10 or less becomes 10, so createBitmap always gets a positive width.
            if (!primerTexto.isEmpty() && primerPaint != null) {
                maxAncho = Math.max(maxAncho, (int)primerPaint.measureText(primerTexto));
            }
            if (!segundoTexto.isEmpty() && segundoPaint != null) {
                maxAncho = Math.max(maxAncho, (int)segundoPaint.measureText(segundoTexto));
            }
            
            // Height for the reversed example: 24 + 3 + 21 = 48. A lone second line gives 21.
            int alturaTotal = 0;
            if (primerAltura > 0) {
                alturaTotal += primerAltura;
            }
            if (segundaAltura > 0) {
                if (primerAltura > 0) {
                    alturaTotal += 3; // 行间距
                }
                alturaTotal += segundaAltura;
            }
            
            // 创建图片（宽度至少10点）
            Bitmap bitmap = Bitmap.createBitmap(
                maxAncho > 10 ? maxAncho : 10, 
                alturaTotal,
                Bitmap.Config.ARGB_8888
            );
            
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            // 绘制上部分（根据是否反转位置决定内容）
            int yActual = 0;
            if (!primerTexto.isEmpty() && primerPaint != null) {
                // Baselines sit at 80% of each line height. In the example the first is at 19.2,
                // and yActual advances by 24 + 3 so the second lands at 27 + 16.8 = 43.8.
                canvas.drawText(primerTexto, 0, primerAltura * 0.8f, primerPaint);
                yActual += primerAltura + 3;
            }
            
            // 绘制下部分（根据是否反转位置决定内容）
            if (!segundoTexto.isEmpty()) {
                canvas.drawText(segundoTexto, 0, yActual + segundaAltura * 0.8f, segundoPaint);
            }
            
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 条码打印方法，包含多种格式尝试和错误处理
     * 如果所有标准条码格式都失败，则尝试创建自定义条码图像
     */
    private void printBarcodeWithFallback(String data, int align) {
        // Null or empty data prints nothing. Each later attempt makes the same call
        // printBarCode(data, 30, 2) behind different length and digit guards. success is set only
        // when that call returns without throwing, and each step runs only while success is still
        // false.
        try {
            // 编码格式验证和预处理
            if (data == null || data.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }
            
            Log.d("PrintService", "准备打印条码: " + data + ", 长度: " + data.length());
            
            // Alignment is set once, before any attempt, and applies to whatever the chain finally
            // prints.
            setAlignment(align);
            boolean success = false;
            
            // 第一尝试：使用CODE128格式（兼容性最好，支持字母数字）
            try {
                printBarCode(data, 30, 2);
                success = true;
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + data);
            } catch (Exception code128Error) {
                Log.w("PrintService", "CODE128格式打印失败: " + code128Error.getMessage());
            }
            
            // 第二尝试：如果CODE128失败，尝试EAN13（仅数字，13位）
            if (!success && data.length() == 13 && data.matches("\\d+")) {
                // Trace for "ABC123": after a failed first call it fails every digit-only guard,
                // so it reaches the unguarded retry, then the custom bitmap, then the text line.
                try {
                    printBarCode(data, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + data);
                } catch (Exception ean13Error) {
                    Log.w("PrintService", "EAN13格式打印失败: " + ean13Error.getMessage());
                }
            }
            
            // 第三尝试：如果EAN13失败，尝试EAN8（仅数字，8位）
            if (!success && data.length() == 8 && data.matches("\\d+")) {
                try {
                    printBarCode(data, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + data);
                } catch (Exception ean8Error) {
                    Log.w("PrintService", "EAN8格式打印失败: " + ean8Error.getMessage());
                }
            }
            
            // 第四尝试：如果EAN8失败，尝试UPC-A（仅数字，12位）
            if (!success && data.length() == 12 && data.matches("\\d+")) {
                try {
                    printBarCode(data, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + data);
                } catch (Exception upcaError) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + upcaError.getMessage());
                }
            }
            
            // 第五尝试：智能截取方案 - 检测13位及以上纯数字条码并截取前13位
            if (!success && data.length() >= 13 && data.matches("\\d+")) {
                // For all-digit data of 13 or more characters only the first 13 are passed on. For
                // "123456789012345" the call gets "1234567890123", and the whole 15-digit string
                // is then printed as size-16 text below. Exactly 13 digits print no extra text.
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + data.length() + "位）");
                String truncatedData = data.substring(0, 13);
                
                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedData + " (原始: " + data + ")");
                    printBarCode(truncatedData, 30, 2);
                    
                    // 打印完整的条码数字在下方
                    if (data.length() > 13) {
                        setFontSize(16.0f);
                        manager.PrintChars(data + "\n");
                        Log.d("PrintService", "显示完整条码数字: " + data);
                    }
                    
                    // Success is set only after both the barcode call and the optional text line
                    // returned without throwing.
                    success = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception truncateError) {
                    Log.w("PrintService", "截取EAN13方式失败: " + truncateError.getMessage());
                }
            }
            
            // 第六尝试：如果都失败，使用原有格式（兼容性）
            if (!success) {
                try {
                    printBarCode(data, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + data);
                } catch (Exception originalError) {
                    Log.w("PrintService", "原有格式打印失败: " + originalError.getMessage());
                }
            }
            
            // 第七尝试：使用UPC-A（适用于12位数字）
            if (!success && data.length() == 12 && data.matches("\\d+")) {
                try {
                    printBarCode(data, 30, 2);
                    success = true;
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + data);
                } catch (Exception upcError) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + upcError.getMessage());
                }
            }
            
            // 第八尝试：如果所有标准格式都失败，尝试创建自定义条码图像
            if (!success) {
                // A null bitmap from createCustomBarcodeBitmap leaves success false, so the text
                // fallback below still runs.
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    Bitmap customBarcodeBitmap = createCustomBarcodeBitmap(data);
                    if (customBarcodeBitmap != null) {
                        // 使用PrintBitmap打印自定义条码图像
                        manager.PrintBitmap(customBarcodeBitmap);
                        success = true;
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + data);
                    }
                } catch (Exception customError) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + customError.getMessage());
                }
            }
            
            // The last resort prints the data as bold size-20 text after a label, then turns bold
            // off for later output.
            if (!success) {
                Log.e("PrintService", "所有条码格式都无法打印数据: " + data);
                // 最后尝试：如果连自定义条码都失败，使用文本格式作为最终备用方案
                try {
                    setFontSize(20.0f);
                    setBold(true);
                    manager.PrintChars("条码: " + data + "\n");
                    setBold(false);
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + data);
                } catch (Exception textError) {
                    Log.e("PrintService", "文本备用方案也失败: " + textError.getMessage());
                }
            }
            
        } catch (Exception e) {
            // Errors outside the individual attempts are logged and swallowed, so this method
            // never throws to its caller.
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }

    /**
     * 58*40标签底部：货号在左上，备注在左下，完整条码在右侧，条码数字在条码下方居中
     */
    private Bitmap createStandardBottomLayout58x40(String codigoProducto, String nota, String codigoBarra) {
        // Geometry: a 384×58 canvas with code and note in the left 140 points and a 240×30 barcode
        // flush right, spanning x 144 to 383 and y 2 to 31. Its digits are centered at x 264, the
        // barcode's midpoint, on baseline 52.
        try {
            // 创建货号画笔（字体大小20，粗体）
            Paint productoPaint = new Paint();
            productoPaint.setTextSize(20);
            productoPaint.setAntiAlias(true);
            productoPaint.setTypeface(Typeface.DEFAULT_BOLD);
            productoPaint.setColor(Color.BLACK);
            
            // 创建备注画笔（字体大小18）
            Paint descripcionPaint = new Paint();
            descripcionPaint.setTextSize(18);
            descripcionPaint.setAntiAlias(true);
            descripcionPaint.setTypeface(Typeface.DEFAULT);
            descripcionPaint.setColor(Color.BLACK);
            
            // 创建条码数字画笔（字体大小20，等宽字体，居中）
            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(20);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE);
            barcodeTextPaint.setTextAlign(Paint.Align.CENTER);
            barcodeTextPaint.setColor(Color.BLACK);
            
            // 图片尺寸（点）
            int labelWidthPx = 384;
            int labelHeightPx = 58;
            
            Bitmap bitmap = Bitmap.createBitmap(labelWidthPx, labelHeightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            // 左侧：货号（上）和备注（下）
            float productoTextWidth = 140, productoTextHeight = 0;

            // A null code or name becomes an empty string, so nothing is drawn for it rather than
            // failing.
            String productoText = codigoProducto == null ? "" : codigoProducto.trim();
            String descripcionText = nota == null ? "" : nota.trim();

            String productoCompacto = ellipsizeLabelText(productoText, productoPaint, productoTextWidth);
            float descripcionTextWidth = 140, descripcionTextHeight = 0;
            String descripcionCompacta = ellipsizeLabelText(descripcionText, descripcionPaint, descripcionTextWidth);
            // Fixed baselines: 20 puts the bold size-20 code at the top, and 52 puts the note near
            // the bottom of the 58-point height, level with the barcode digits.
            productoTextHeight = 20;
            descripcionTextHeight = 52;

            if (!productoCompacto.isEmpty()) {
                canvas.drawText(productoCompacto, 0, productoTextHeight, productoPaint);
            }
            if (!descripcionCompacta.isEmpty()) {
                canvas.drawText(descripcionCompacta, 0, descripcionTextHeight, descripcionPaint);
            }
            
            // 右侧：完整条码（靠右绘制）
            String barcodeData = codigoBarra == null ? "" : codigoBarra.trim();
            BarcodeFormat fmt = BarcodeFormat.CODE_128;
            // With empty or null barcode data the right side stays white and the logged format
            // remains CODE_128.
            if (!barcodeData.isEmpty()) {

                // The format follows the exact digit count: 13 digits try EAN_13, 8 try EAN_8 and
                // 12 try UPC_A. Anything else, such as letters or 10 digits, uses CODE_128.
                if (barcodeData.matches("\\d{13}")) {
                    fmt = BarcodeFormat.EAN_13;
                } else if (barcodeData.matches("\\d{8}")) {
                    fmt = BarcodeFormat.EAN_8;
                } else if (barcodeData.matches("\\d{12}")) {
                    fmt = BarcodeFormat.UPC_A;
                }
                BitMatrix matrix;
                try {
                    // If encoding in the chosen format throws, the data is encoded again as
                    // CODE_128. A failure there reaches the outer catch and the method returns
                    // null.
                    matrix = new MultiFormatWriter().encode(barcodeData, fmt, 240, 30);
                } catch (Exception encodeEx) {
                    Log.w("PrintService", "商品条码格式校验失败，回退CODE128: " + encodeEx.getMessage());
                    fmt = BarcodeFormat.CODE_128;
                    matrix = new MultiFormatWriter().encode(barcodeData, fmt, 240, 30);
                }
                Paint barcodePaint = new Paint();
                barcodePaint.setColor(Color.BLACK);
                barcodePaint.setStyle(Paint.Style.FILL);
                barcodePaint.setAntiAlias(false);
                // Copies the 240×30 module grid point by point, shifted right by 384 - 240 = 144
                // and down by 2. Anti-aliasing is off, so each set module stays a solid black
                // pixel.
                for (int y = 0; y < 30; y++) {
                    for (int x = 0; x < 240; x++) {
                        if (matrix.get(x, y)) {
                            canvas.drawPoint(x + (labelWidthPx - 240), y + 2, barcodePaint);
                        }
                    }
                }

                // 在条码下方居中绘制数字
                canvas.drawText(barcodeData, labelWidthPx - 120, labelHeightPx - 6, barcodeTextPaint);
            }
            
            Log.d("PrintService", "58x40标准标签底部组合图位: 货号=" + productoCompacto + ", 备注=" + descripcionCompacta + ", 条码=" + barcodeData + ", 格式=" + fmt + ", 尺寸=" + labelWidthPx + "x" + labelHeightPx);
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建58x40标准标签底部组合图位失败: " + e.getMessage(), e);
            return null;
        }
    }

    // 工具：当文本超过最大宽度时追加省略号并截断
    private String ellipsizeLabelText(String text, Paint paint, float maxWidth) {
        // Returns the text unchanged when it fits. Otherwise it drops one trailing character at a
        // time until the text plus "..." fits within maxWidth. If even "..." alone is too wide,
        // the loop empties the text and the result is "", never a bare ellipsis; null or empty
        // input also gives "".
        if (text == null || text.isEmpty()) return "";
        float width = paint.measureText(text);
        if (width <= maxWidth) return text;
        String ellipsis = "...";
        String t = text;
        while (t.length() > 0 && paint.measureText(t + ellipsis) > maxWidth) {
            t = t.substring(0, t.length() - 1);
        }
        return t.isEmpty() ? "" : t + ellipsis;
    }

    /**
     * 创建58*40mm标签的特殊底部布局
     * 左侧：货号（可选）在上，备注在下；右侧：简易条码图形及其数字
     */
    private Bitmap createBottomLayout58x40(String codigoProducto, String nota, String codigoBarra, boolean mostrarCodigoProducto) {
        // Layout trace with the code line shown: line heights 24, 21 and 16; barcode section 16 +
        // 50 + 5 = 71; content max(24 + 21 + 5, 71) = 71; total 81. A null codigoBarra throws
        // later and ends in the null return.
        try {
            // 创建货号画笔
            Paint productoPaint = new Paint();
            productoPaint.setTextSize(20);
            productoPaint.setAntiAlias(true);
            productoPaint.setTypeface(Typeface.DEFAULT_BOLD);
            productoPaint.setColor(Color.BLACK);
            
            // 创建备注画笔
            Paint descripcionPaint = new Paint();
            descripcionPaint.setTextSize(18);
            descripcionPaint.setAntiAlias(true);
            descripcionPaint.setTypeface(Typeface.DEFAULT);
            descripcionPaint.setColor(Color.BLACK);
            
            // 创建条码数字画笔（更小的字体）
            Paint barcodeTextPaint = new Paint();
            barcodeTextPaint.setTextSize(14);
            barcodeTextPaint.setAntiAlias(true);
            barcodeTextPaint.setTypeface(Typeface.MONOSPACE);
            barcodeTextPaint.setColor(Color.BLACK);
            
            // 固定图片宽度为384点
            int paperWidthPx = 384;
            
            // 计算货号、备注和条码数字的行高
            int productoHeight = mostrarCodigoProducto ? (int)(20 * 1.2f) : 0;
            // When the flag is false the code line takes no height, so the text column needs only
            // 0 + 21 + 5 = 26 and the 71-point barcode section still sets the height.
            int descripcionHeight = (int)(18 * 1.2f);
            int barcodeTextHeight = (int)(14 * 1.2f);
            
            // 确保高度足够容纳内容
            // 条码与商品编码、描述区域保持5像素间距
            int barcodeSpacing = 5; // 条码与其他区域的间距
            int barcodeSectionHeight = barcodeTextHeight + 50 + barcodeSpacing; // 条码区域高度 + 与其他区域的间距
            int contentHeight = Math.max(productoHeight + descripcionHeight + 5, barcodeSectionHeight);
            int totalHeight = contentHeight + 10; // 上下边距
            
            // 创建固定宽度的图片
            Bitmap bitmap = Bitmap.createBitmap(paperWidthPx, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            // 绘制货号和备注（根据是否显示货号决定位置）
            int textY = 10; // 货号/备注的起始Y位置
            
            // Code and note are drawn from x 10 and cut to 164 points. The code's baseline is 10 +
            // 19.2 = 29.2 and the note's is 10 + 24 + 5 + 16.8 = 55.8. A null codigoProducto
            // throws at the measurement.
            if (mostrarCodigoProducto) {
                // 绘制货号（左上）
                String productoTruncated = codigoProducto;
                if (productoPaint.measureText(productoTruncated) > 164) {
                    // Unlike ellipsizeLabelText, a string emptied by this loop still gets "..."
                    // appended, so the shortest result is the ellipsis itself.
                    while (productoPaint.measureText(productoTruncated + "...") > 164 && productoTruncated.length() > 0) {
                        productoTruncated = productoTruncated.substring(0, productoTruncated.length() - 1);
                    }
                    productoTruncated += "...";
                }
                canvas.drawText(productoTruncated, 10, textY + productoHeight * 0.8f, productoPaint);
                
                // 绘制备注（货号下方）
                if (nota != null && !nota.isEmpty()) {
                    String descripcionTruncated = nota;
                    if (descripcionPaint.measureText(descripcionTruncated) > 164) {
                        while (descripcionPaint.measureText(descripcionTruncated + "...") > 164 && descripcionTruncated.length() > 0) {
                            descripcionTruncated = descripcionTruncated.substring(0, descripcionTruncated.length() - 1);
                        }
                        descripcionTruncated += "...";
                    }
                    
                    canvas.drawText(descripcionTruncated, 10, textY + productoHeight + 5 + descripcionHeight * 0.8f, descripcionPaint);
                }
            } else {
                // 不显示货号：只绘制备注（左对齐）
                if (nota != null && !nota.isEmpty()) {
                    String descripcionTruncated = nota;
                    if (descripcionPaint.measureText(descripcionTruncated) > 164) {
                        while (descripcionPaint.measureText(descripcionTruncated + "...") > 164 && descripcionTruncated.length() > 0) {
                            descripcionTruncated = descripcionTruncated.substring(0, descripcionTruncated.length() - 1);
                        }
                        descripcionTruncated += "...";
                    }
                    
                    // Without the code line the note moves up to baseline 10 + 16.8 = 26.8.
                    canvas.drawText(descripcionTruncated, 10, textY + descripcionHeight * 0.8f, descripcionPaint);
                }
            }
            
            // 绘制条码（右侧区域，垂直居中）
            int barcodeHeight = 50;
            // With total 81 and section 71 the top is (81 - 71) / 2 + 5 = 10, so the bars run from
            // y 10 to 60.
            int barcodeTop = (totalHeight - barcodeSectionHeight) / 2 + 5; // 垂直居中，加上间距
            
            Paint barcodePaint = new Paint();
            barcodePaint.setColor(Color.BLACK);
            barcodePaint.setStyle(Paint.Style.FILL);
            
            // 每个字符按 (数字 % 4) 绘制三条不同宽度的线条，x 超过374点时停止
            float currentX = 224;
            // Each character draws three bars of width 2 or 4, chosen by its value modulo 4.
            // Remainders 0 and 2 use 14 points and 1 and 3 use 16, plus a 2-point gap. For "123",
            // '1' moves x from 224 to 242, '2' to 258 and '3' to 276. Non-digit characters can
            // give a negative remainder that matches no case and adds only the gap. Drawing stops
            // once x reaches 374, so about nine characters fit, and anything past 384 is clipped.
            for (int i = 0; i < codigoBarra.length() && currentX < 374; i++) {
                int digit = codigoBarra.charAt(i) - '0';
                switch (digit % 4) {
                    case 0:
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        break;
                    case 1:
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        break;
                    case 2:
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        break;
                    case 3:
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barcodeTop, currentX + 4, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 6;
                        canvas.drawRect(currentX, barcodeTop, currentX + 2, barcodeTop + barcodeHeight, barcodePaint);
                        currentX += 4;
                        break;
                }
                // 字符间距
                currentX += 2;
            }
            
            // 在条码下方绘制数字，水平居中于214-394点区域
            float barcodeTextX = 214 + (180 - barcodeTextPaint.measureText(codigoBarra)) / 2.0f;
            // The digits are centered in the 180-point band starting at 214, so text wider than
            // 180 starts left of 214. Their baseline, 60 + 16 × 0.8 = 72.8, sits just under the
            // bars.
            canvas.drawText(codigoBarra, barcodeTextX, barcodeTop + barcodeHeight + barcodeTextHeight * 0.8f, barcodeTextPaint);
            
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建58*40mm底部布局失败: " + e.getMessage(), e);
            return null;
        }
    }

    /*
     * Prints images sent over a Flutter method channel through a PrinterManager, and can also draw a
     * simple bar image or a blank spacer as bitmaps. A print request first passes the printer
     * pre-check and then a storage-permission check. If permission is missing, the call and its result
     * are parked in two fields and permission is requested. Otherwise the internal handler decodes the
     * bytes, sets alignment, prints, feeds back, and replies on the result with success or an error
     * code.
     */
        private static class WoyouConsts {
            public static final int ENABLE = 1;
            public static final int DISABLE = 0;
            public static final  int ENABLE_BOLD = 8;
            public static final  int ENABLE_ITALIC = 0b001;

        }

        /**
         * Draws data into a 300x115 bitmap: each character becomes eight modules from
         * getBarPattern, filled modules become black bars, and the text is centered under them.
         * Returns null on any exception, e.g. null data, since data.length() then throws inside
         * the try.
         */
        private Bitmap createCustomBarcodeBitmap(String data) {
            try {
                int width = 300;
                int height = 115;  // bars plus a line of text below them
                // Left margin where drawing starts; the break checks below keep the same 5px free
                // on the right by stopping once x reaches 295.
                int quietZone = 5;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                canvas.drawColor(Color.WHITE);

                Paint barPaint = new Paint();
                barPaint.setColor(Color.BLACK);
                barPaint.setStyle(Paint.Style.FILL);

                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(16);
                textPaint.setAntiAlias(true);
                textPaint.setTypeface(Typeface.MONOSPACE);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // Each character is drawn as an 8-module pattern plus a half-module gap
                float numModules = data.length() * 8.5f;
                // Spreads all modules and gaps over the width inside both quiet zones, so the last
                // character is drawn whole. Example: "A1" gives 17 modules of about 17px. Empty
                // data divides by zero, which in float gives infinity rather than an exception;
                // the loop then doesn't run and only empty text is drawn.
                float moduleWidth = (width - 2 * quietZone) / numModules;

                float x = quietZone;
                for (int i = 0; i < data.length(); i++) {
                    if (x >= width - quietZone) break;

                    char c = data.charAt(i);
                    // Digits map to 0-9 and letters, in either case, to 10-35; any other character
                    // gives its code minus 'A' plus 10, e.g. '-' gives -20. getBarPattern folds
                    // values outside 0-15, so 'G' (16) draws like '0' and '-' draws like 'C'.
                    int value = (Character.isDigit(c)) ? c - '0' : Character.toUpperCase(c) - 'A' + 10;
                    int[] pattern = getBarPattern(value);

                    for (int j = 0; j < pattern.length; j++) {
                        if (x >= width - quietZone) break;

                        if (pattern[j] == 1) {
                            // Bars run from y=5 to y=75, leaving the space down to 115 for the
                            // text, whose baseline sits at 5+75+20 = 100.
                            canvas.drawRect(x, 5, x + moduleWidth, 75, barPaint);
                        }
                        x += moduleWidth;
                    }
                    x += moduleWidth * 0.5f;  // half-module gap between characters
                }

                // Human-readable text centered below the bars
                canvas.drawText(data, width / 2f, 5 + 75 + 20, textPaint);

                Log.d("PrintService", "\u6210\u529f\u521b\u5efa\u81ea\u5b9a\u4e49\u6761\u7801\u56fe\u50cf\uff0c\u6570\u636e: " + data);
                return bitmap;
            } catch (Exception e) {
                Log.e("PrintService", "\u521b\u5efa\u81ea\u5b9a\u4e49\u6761\u7801\u56fe\u50cf\u5931\u8d25: " + e.getMessage(), e);
                return null;
            }
        }

        // Returns the 8-module bar pattern for a value; values outside 0-15 wrap around the table
        private int[] getBarPattern(int value) {
            // The table is rebuilt on every call, one fixed row of eight modules for each value
            // 0-15.
            int[][] patterns = {
                    {1,1,0,1,0,0,1,0},    // 0
                    {1,0,1,1,0,1,0,0},    // 1
                    {1,0,0,1,1,1,0,0},    // 2
                    {1,1,1,1,0,0,0,1},    // 3
                    {1,0,1,0,0,1,1,0},    // 4
                    {1,1,0,0,0,1,0,1},    // 5
                    {1,0,0,0,1,1,0,1},    // 6
                    {1,0,0,0,1,0,1,1},    // 7
                    {1,1,0,0,1,0,0,1},    // 8
                    {1,0,1,0,1,0,0,1},    // 9
                    {1,1,0,1,0,1,0,0},    // A
                    {1,0,0,1,0,1,1,0},    // B
                    {1,1,1,0,0,0,1,0},    // C
                    {1,0,1,1,1,0,0,0},    // D
                    {1,1,0,0,1,1,0,0},    // E
                    {1,0,0,0,0,1,1,1}     // F
            };
            // floorMod rather than % keeps negative values in range: -20 % 16 is -4, while
            // floorMod(-20, 16) is 12.
            if (value < 0 || value >= 16) return patterns[Math.floorMod(value, 16)];
            return patterns[value];
        }

        /**
         * Returns a white bitmap 384 pixels wide and height pixels tall. A height of zero or less
         * makes createBitmap throw, which is caught and returned as null.
         */
        private Bitmap makeTopSpacer(int height) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.drawColor(Color.WHITE);
                Log.d("PrintService", "\u6210\u529f\u521b\u5efa\u9876\u90e8\u95f4\u8dddBitmap\uff0c\u9ad8\u5ea6: " + height + "px");
                return bitmap;
            } catch (Exception e) {
                Log.e("PrintService", "\u521b\u5efa\u9876\u90e8\u95f4\u8dddBitmap\u5931\u8d25: " + e.getMessage(), e);
                return null;
            }
        }

    private void installApk(String filePath, String fileName, MethodChannel.Result result) {
        ApkInstaller.install(this, filePath, fileName, result);
    }

        /**
         * Prints image bytes; if storage permission is missing, the call is kept and permission is requested first.
         */
        private void handlePrintImageBytes(MethodCall call, MethodChannel.Result result) {
            Log.d("PrintService", "========== handlePrintImageBytes \u5f00\u59cb ==========");

            // The printer pre-check runs before the permission check, so a printer that isn't
            // ready is reported at once as PRINTER_NOT_READY without a permission prompt.
            try {
                checkPrinterBeforePrint();
            } catch (Exception checkError) {
                Log.e("PrintService", "\u56fe\u4f4d\u6253\u5370\u9884\u68c0\u5931\u8d25: " + checkError.getMessage(), checkError);
                result.error("PRINTER_NOT_READY", checkError.getMessage(), null);
                return;
            }

            if (!hasStoragePermission()) {
                Log.w("PrintService", "K60\u56fe\u7247\u6253\u5370\u7f3a\u5c11\u6240\u6709\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\uff0c\u6682\u505c\u6253\u5370\u5e76\u5f15\u5bfc\u6388\u6743");
                // The result gets no reply on this path; the call and its result are stored in the
                // fields instead, after a print that was already waiting is answered.
                cancelPendingPrintTask("\u672a\u5f00\u542f\u6240\u6709\u6587\u4ef6\u8bbf\u95ee\u6743\u9650");
                pendingPrintCall = call;
                pendingPrintResult = result;
                requestStoragePermission();
                return;
            }

            handlePrintImageBytesInternal(call, result);
        }

        /**
         * Decodes the image bytes and prints them with PrintBitmap.
         */
        private void handlePrintImageBytesInternal(MethodCall call, MethodChannel.Result result) {
            try {
                Log.d("PrintService", "========== handlePrintImageBytesInternal \u5f00\u59cb ==========");

                // argument gives null when the key is absent; a value of another type fails the
                // cast on assignment and is caught below as EXCEPTION.
                byte[] imageBytes = call.argument("imageBytes");
                Integer alignment = call.argument("alignment");

                if (imageBytes == null || imageBytes.length == 0) {
                    Log.e("PrintService", "\u56fe\u7247\u5b57\u8282\u6570\u636e\u4e3a\u7a7a");
                    result.error("INVALID_ARGUMENT", "\u56fe\u7247\u5b57\u8282\u6570\u636e\u4e3a\u7a7a", null);
                    return;
                }

                // A missing alignment defaults to 1, which is passed unchanged to setAlignment.
                if (alignment == null) {
                    alignment = 1;
                }

                Log.d("PrintService", "\u6536\u5230\u56fe\u7247\u6570\u636e: " + imageBytes.length + " bytes, \u5bf9\u9f50\u65b9\u5f0f: " + alignment);

                // decodeByteArray returns null instead of throwing for bytes it can't decode,
                // which is why DECODE_ERROR has its own branch.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap == null) {
                    Log.e("PrintService", "\u65e0\u6cd5\u89e3\u7801\u56fe\u7247\u6570\u636e");
                    result.error("DECODE_ERROR", "\u65e0\u6cd5\u89e3\u7801\u56fe\u7247\u6570\u636e", null);
                    return;
                }

                Log.d("PrintService", "Bitmap \u89e3\u7801\u6210\u529f: " + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + ", \u683c\u5f0f: " + bitmap.getConfig());

                setAlignment(alignment);
                int printResult = manager.PrintBitmap(bitmap);
                Log.d("PrintService", "PrintBitmap \u8fd4\u56de\u503c: " + printResult);

                // PrintBackDot runs after every PrintBitmap, even a failed one. Its return value
                // is only logged, and the reply depends on printResult alone.
                int backDotResult = manager.PrintBackDot(16);
                Log.d("PrintService", "PrintBackDot \u8fd4\u56de\u503c: " + backDotResult + " (\u540e\u9000 16 dots\uff0c2\u884c)");

                // Negative codes count as failures; zero or any positive code counts as success
                // and replies with the string success.
                if (printResult < 0) {
                    Log.e("PrintService", "\u6253\u5370\u5931\u8d25\uff0c\u8fd4\u56de\u7801: " + printResult);
                    result.error("PRINT_ERROR", "\u6253\u5370\u5931\u8d25\uff0c\u8fd4\u56de\u7801: " + printResult, null);
                } else {
                    Log.d("PrintService", "========== \u56fe\u4f4d\u6253\u5370\u6210\u529f ==========");
                    result.success("success");
                }
            } catch (Exception e) {
                // Any exception, whether from the printer calls, a null manager or a bad argument
                // type, is answered as EXCEPTION with its message.
                Log.e("PrintService", "handlePrintImageBytesInternal \u5f02\u5e38: " + e.getMessage(), e);
                e.printStackTrace();
                result.error("EXCEPTION", "\u6253\u5370\u5f02\u5e38: " + e.getMessage(), null);
            }
        }
}
