/*
 * Renders parts of a 58x40 label as white 384-pixel-wide ARGB bitmaps and sends them to the
 * printer service held by the activity. The price bitmap and the spacer are built by their own
 * helpers. The bottom strip puts ellipsized text on the left and a barcode on the right, encoded
 * with ZXing. Two other helpers draw bar strips by hand from the characters of the data. The print
 * methods try the single composed bottom image first, and print a left-column image plus a
 * separate barcode when that image cannot be built.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

public class SunmiActivity extends FlutterActivity {
    /**
     * Used directly by the print methods with no null check, so it must be bound before any of
     * them runs.
     */
    private SunmiPrinterService sunmiPrinterService;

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
    private Bitmap createSinglePriceBitmap58x40(String priceText, int reservedTopHeight) {
        try {
            String text = priceText == null ? "" : priceText.trim();
            if (text.isEmpty()) return null;
            Paint pricePaint = new Paint();
            pricePaint.setAntiAlias(true);
            pricePaint.setColor(Color.BLACK);
            pricePaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Clamps the starting size to 40..120: a reservedTopHeight of 30 gives 40 and 200
            // gives 120, before any shrinking to fit.
            int textSize = Math.max(40, Math.min(reservedTopHeight, 120));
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
                                                 boolean showProductColumn, String l1, String l2, String l3, int itemCount) throws Exception {
        // The left column and the barcode always go out as two separate print jobs here, unlike
        // the unified layout.
        Bitmap leftComposed = createLeftSectionVertical(title, lowerLine, showProductColumn, l1, l2, l3, itemCount);
        if (leftComposed != null) {
            sunmiPrinterService.setAlignment(0, null);
            sunmiPrinterService.printBitmap(leftComposed, null);
        }
        printLabelBarcodeAuto(barcodeData, 2, 30);
    }

    private void printUnifiedBottomLayout58x40(String title, String lowerLine, String barcodeData,
                                               boolean showProductColumn, String l1, String l2, String l3, int itemCount) throws Exception {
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
        Bitmap fallbackLeft = createLeftSectionVertical(title, lowerLine, showProductColumn, l1, l2, l3, itemCount);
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

            Paint fnPaint = new Paint();
            fnPaint.setTextSize(20);
            fnPaint.setAntiAlias(true);
            fnPaint.setTypeface(Typeface.DEFAULT_BOLD);
            fnPaint.setColor(Color.BLACK);

            Paint backupPaint = new Paint();
            backupPaint.setTextSize(18);
            backupPaint.setAntiAlias(true);
            backupPaint.setTypeface(Typeface.DEFAULT);
            backupPaint.setColor(Color.BLACK);

            Paint numberPaint = new Paint();
            numberPaint.setTextSize(20);
            numberPaint.setAntiAlias(true);
            numberPaint.setTypeface(Typeface.MONOSPACE);
            numberPaint.setTextAlign(Paint.Align.CENTER);
            numberPaint.setColor(Color.BLACK);

            Bitmap standardImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(standardImage);
            canvas.drawColor(Color.WHITE);

            String rightTop = (title == null) ? "" : title.trim();
            String rightBottom = (lowerLine == null) ? "" : lowerLine.trim();

            String displayFn = ellipsizeStandardText(rightTop, fnPaint, textMaxWidth);
            String displayBackup = ellipsizeStandardText(rightBottom, backupPaint, textMaxWidth);

            if (!displayFn.isEmpty()) {
                // These are baselines, not tops: the title's baseline is at y=20 and the lower
                // line's at y=52.
                canvas.drawText(displayFn, 0, 20, fnPaint);
            }
            if (!displayBackup.isEmpty()) {
                canvas.drawText(displayBackup, 0, 52, backupPaint);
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

            Log.d("PrintService", "Sunmi 58x40统一底部组合图: 货号=" + displayFn + ", 备注=" + displayBackup + ", 条码=" + validBarcode + ", 格式=" + detectedFormat + ", 尺寸=" + width + "x" + height);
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
    private String ellipsizeStandardText(String s, Paint p, float maxWidth) {
        if (s == null || s.isEmpty()) return "";
        if (p.measureText(s) <= maxWidth) return s;
        String res = s;
        while (!res.isEmpty() && p.measureText(res + "...") > maxWidth) {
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
            // Each character takes eight modules plus a half-module gap, so the total needs
            // len*8.5 modules while the width only covers len*8. Example: 10 characters give
            // 3.75px modules. The last character then starts near x=292 and gets only the modules
            // drawn before x reaches 295.
            float barWidth = (float) barcodeWidth / (data.length() * 8);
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

    private void installApk(String apkPath, String pkg, MethodChannel.Result result) {}
}
