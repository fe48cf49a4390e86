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

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.common.Printer_Params;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
    
    // ✅ 打印机电源管理
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;
    /**
     * `volatile` makes a write from one thread visible to reads on other threads, without locking.
     */
    private volatile boolean isPrinterPoweredOn = false;
    private volatile boolean isPrinterInitializing = false;
    
    // ✅ 存储权限请求相关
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
     * ✅ 创建价格图位（白底黑字，用于打印）
     * ✅ 自适应字体大小，确保文本不超出可打印区域
     * ✅ 使用精确的FontMetrics计算文本基线位置
     */
    private Bitmap drawPriceImage(String priceText, float fontSize, int width) {
        try {
            Log.d("PrintService", "drawPriceImage 开始绘制: text=" + priceText + ", fontSize=" + fontSize + ", width=" + width);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);  // 黑色文字
            paint.setTextSize(fontSize);
            // ✅ 使用粗体字体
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

            // ✅ 使用精确的 FontMetrics 计算基线位置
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

            // ✅ 计算文字基线位置（使用精确的FontMetrics）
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

    // 品牌/型号第一行用独立 PrintChars；其余双价内容放进白底黑字图位。
    private void printPhotoStyleDualPriceHipos(String brandName,
                                               String modelName,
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
            String safeBrand = brandName == null ? "" : brandName.trim();
            String safeModel = modelName == null ? "" : modelName.trim();
            // A space is inserted only when both parts are non-empty, so a brand with no model
            // prints just the brand, and two empty parts give no title line at all.
            String title = (safeBrand
                    + (!safeBrand.isEmpty() && !safeModel.isEmpty() ? " " : "")
                    + safeModel).trim();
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

            // ✅ 将图位转换为黑白格式（适合热敏打印机）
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

            // ✅ 显式禁用反白打印模式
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

}
