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
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The printer service field must hold a live service before any print method runs, since each of
 * them calls it directly.
 */
public class SunmiActivity extends FlutterActivity {
    // 服务连接
    private SunmiPrinterService sunmiPrinterService;
    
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
            android.util.Log.e("PrintService", "创建articuloID图片失败: " + e.getMessage(), e);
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
                    android.util.Log.w("PrintService", "Righteous字体文件不存在，使用默认字体");
                    break;
                default:
                    break;
            }
            
            // A loaded font file is returned as it is, so textStyleIndex only takes effect on the
            // fallback path.
            if (fontPath != null) {
                android.util.Log.d("PrintService", "尝试加载字体文件: " + fontPath);
                
                // A missing or unreadable asset throws here, skipping the success log, and ends in
                // the catch below.
                Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
                
                android.util.Log.d("PrintService", "成功加载字体: " + fontFamily + ", 路径: " + fontPath);
                return typeface;
            }
            
        } catch (Exception e) {
            android.util.Log.e("PrintService", "加载字体失败: " + fontFamily + ", 错误: " + e.getMessage(), e);
            android.util.Log.w("PrintService", "字体加载失败，使用默认字体: " + fontFamily);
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
                android.util.Log.w("PrintService", "未知字体家族: " + fontFamily);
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
            
            android.util.Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + textStyleIndex + ", 大小: " + fontSize);
            
            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 创建带X标记的划痕文本与价格的位图（用于小票打印）
     * @param strikethroughText 带X标记的划痕文本
     * @param priceText 价格文本
     * @param priceTextSize 价格字体大小
     * @param articuloIDFontSize 划痕文本字体大小（同时控制X线高度）
     * @return 位图，如果失败返回null
     */
    private Bitmap createStrikethroughPriceBitmap(String strikethroughText, String priceText, int priceTextSize, int articuloIDFontSize) {
        // The strike text size is clamped to 20..80, so 100 becomes 80 and 10 becomes 20, while
        // priceTextSize is used unclamped. Both paints are measured before the bitmap exists
        // because the widths drive the X and the price position.
        try {
            // 划痕文本字体大小限制在20-80之间
            int strikethroughFontSize = Math.max(20, Math.min(articuloIDFontSize, 80));
            
            // 计算划痕文本宽度
            Paint strikethroughPaint = new Paint();
            strikethroughPaint.setTextSize(strikethroughFontSize);
            strikethroughPaint.setAntiAlias(true);
            strikethroughPaint.setTypeface(Typeface.DEFAULT_BOLD); // 使用粗体，确保清晰
            float strikethroughWidth = strikethroughPaint.measureText(strikethroughText);
            
            int mainPriceFontSize = priceTextSize; // 使用传入的实际字体大小
            
            // 计算价格文本宽度
            Paint pricePaint = new Paint();
            pricePaint.setTextSize(mainPriceFontSize);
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
            float priceY = spacing + (mainPriceFontSize * 0.4f); // 价格基线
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
            android.util.Log.e("PrintService", "创建带X线价格图片失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 图片样式双价：先打印产品名，再以位图打印左右两组小字与大号粗体价格；位图失败时合并为一行文本打印。
     */
    private void printPhotoStyleDualPrice(String articuloID, String desc, String rightSmall, String rightLarge,
                String leftSmall, String leftLarge, int articuloIDFontSize, int priceTextSize, int strikethroughTextSize) throws Exception {
        // The cleaned name is cut to its first 32 characters and skipped entirely when empty, for
        // example when desc only repeats articuloID. It prints at articuloIDFontSize, while
        // strikethroughTextSize only sizes the small labels in the bitmap.
        String displayDesc = sanitizeProductNameForPrint(articuloID, desc);
        if (displayDesc.length() > 32) {
            displayDesc = displayDesc.substring(0, 32);
        }
        if (!displayDesc.isEmpty()) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.setFontSize(articuloIDFontSize, null);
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
                strikethroughTextSize);       // 小字字体大小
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
        String d = desc == null ? "" : desc.trim();
        String refPart = articuloID == null ? "" : articuloID.trim();
        if (d.isEmpty() || refPart.isEmpty()) {
            return d;
        }
        // The prefix test runs on an upper-cased copy, so ref: and Ref: are stripped as well, but
        // the cut is taken from the original text.
        String upper = d.toUpperCase();
        if (upper.startsWith("REF:")) {
            d = d.substring(4).trim();
        }
        // An exact match returns empty, which makes both print methods skip the name line.
        if (d.equals(refPart)) {
            return "";
        }
        // A prefix match drops the ID and any run of separator characters after it. Trace with
        // desc "REF: A123 - Shirt" and ID "A123": removing REF: leaves "A123 - Shirt", and the
        // rest " - Shirt" loses its space, dash and space to give "Shirt". The test is a plain
        // startsWith, so ID "A12" with desc "A123" yields "3".
        if (d.startsWith(refPart)) {
            String rest = d.substring(refPart.length());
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
        return d;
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

    private Bitmap createPhotoStyleDualPriceBitmap(String leftSmallPercent, String leftLargePrice,
                String rightSmallPercent, String rightLargePrice, int largePriceFontSize, int smallLabelFontSize) {
        try {
            // The 384 by 118 canvas holds two columns. The left one starts at x 0 with a 184-pixel
            // budget, and the right one starts at x 212 with 170, so it ends at 382, inside the
            // width.
            int width = 384;
            int height = 118;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            String leftPercent = leftSmallPercent == null ? "" : leftSmallPercent.trim();
            String rightPercent = rightSmallPercent == null ? "" : rightSmallPercent.trim();
            String leftMain = leftLargePrice == null ? "" : leftLargePrice;
            String rightMain = rightLargePrice == null ? "" : rightLargePrice;

            // Labels are clamped to 16..44, so 50 becomes 44, before shrinkPaintToFit can lower
            // them to 20 on the left or 22 on the right.
            float labelFontSize = Math.max(16, Math.min(smallLabelFontSize, 44));

            // 左上小字
            Paint leftPercentPaint = new Paint();
            leftPercentPaint.setTextSize(labelFontSize);
            leftPercentPaint.setAntiAlias(true);
            leftPercentPaint.setTypeface(Typeface.DEFAULT);
            leftPercentPaint.setColor(Color.BLACK);
            shrinkPaintToFit(leftPercentPaint, leftPercent, 184f, 20f);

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
            Paint rightPercentPaint = new Paint();
            rightPercentPaint.setTextSize(labelFontSize);
            rightPercentPaint.setAntiAlias(true);
            rightPercentPaint.setTypeface(Typeface.DEFAULT);
            rightPercentPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightPercentPaint, rightPercent, 170f, 22f);

            // 右下大号价格
            Paint rightMainPaint = new Paint();
            rightMainPaint.setTextSize(Math.max(64, Math.min(largePriceFontSize, 120)));
            rightMainPaint.setAntiAlias(true);
            rightMainPaint.setTypeface(Typeface.DEFAULT_BOLD);
            rightMainPaint.setColor(Color.BLACK);
            shrinkPaintToFit(rightMainPaint, rightMain, 170f, 52f);

            // 绘制左列
            canvas.drawText(leftPercent, 0f, Math.max(30f, 3f + labelFontSize), leftPercentPaint);
            canvas.drawText(leftMain, 0f, 95f, leftMainPaint);

            // 绘制右列
            canvas.drawText(rightPercent, 212f, Math.max(48f, labelFontSize + 12f), rightPercentPaint);
            canvas.drawText(rightMain, 212f, 110f, rightMainPaint);

            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("PrintService", "创建图片样式双价布局失败: " + e.getMessage(), e);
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
            android.util.Log.e("PrintService", "创建标准双价名称在上布局失败: " + e.getMessage(), e);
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
    
}
