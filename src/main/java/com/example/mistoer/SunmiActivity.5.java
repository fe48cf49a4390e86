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
package com.example.mistoer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;

public class SunmiActivity extends FlutterActivity {
    /**
     * Printer service used only by printLabelBarcodeAuto; it must be set before that method runs,
     * because a null reference throws inside its try and is only logged.
     */
    private SunmiPrinterService sunmiPrinterService;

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
            titlePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titlePaint.setColor(android.graphics.Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(android.graphics.Typeface.DEFAULT);
            notePaint.setColor(android.graphics.Color.BLACK);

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
            canvas.drawColor(android.graphics.Color.WHITE);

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
            notePaint.setTypeface(android.graphics.Typeface.DEFAULT);
            notePaint.setColor(android.graphics.Color.BLACK);
            // When showGoodsNo is false, goodsNo is ignored and the line is just the note.
            String displayText = (showGoodsNo ? goodsNo + " " : "") + note;

            // The bitmap shrinks to the measured text plus 2 px but never exceeds maxWidth; a
            // maxWidth of zero or less makes createBitmap throw, which ends in a null return.
            int actualWidth = Math.min(maxWidth, (int) notePaint.measureText(displayText) + 2);
            // Height is (int)(18 * 1.5) = 27 px.
            int totalHeight = (int) (18 * 1.5);

            Bitmap bitmap = Bitmap.createBitmap(actualWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.WHITE);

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
            titlePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titlePaint.setColor(android.graphics.Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(android.graphics.Typeface.DEFAULT);
            notePaint.setColor(android.graphics.Color.BLACK);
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
            canvas.drawColor(android.graphics.Color.WHITE);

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
            titlePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titlePaint.setColor(android.graphics.Color.BLACK);

            Paint notePaint = new Paint();
            notePaint.setTextSize(18);
            notePaint.setAntiAlias(true);
            notePaint.setTypeface(android.graphics.Typeface.DEFAULT);
            notePaint.setColor(android.graphics.Color.BLACK);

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
            canvas.drawColor(android.graphics.Color.WHITE);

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
            barcodePaint.setColor(android.graphics.Color.BLACK);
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
            barcodeNumberPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            barcodeNumberPaint.setColor(android.graphics.Color.BLACK);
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
            titlePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titlePaint.setColor(android.graphics.Color.BLACK);

            Paint currentNotePaint = new Paint();
            currentNotePaint.setTextSize(18);
            currentNotePaint.setAntiAlias(true);
            currentNotePaint.setTypeface(android.graphics.Typeface.DEFAULT);
            currentNotePaint.setColor(android.graphics.Color.BLACK);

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
            canvas.drawColor(android.graphics.Color.WHITE);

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
                sunmiPrinterService.printBarCode(barcodeData, 2, height, 2, 2, null);
            }
        } catch (Exception e) {
            // Printer failures are logged and swallowed, so the caller gets no signal that the
            // barcode was not printed.
            Log.e("PrintService", "printLabelBarcodeAuto失败: " + e.getMessage(), e);
        }
    }

}
