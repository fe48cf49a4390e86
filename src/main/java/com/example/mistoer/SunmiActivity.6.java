/*
 * Prints barcodes and builds whole-label bitmaps for a 58x40 label printer through one
 * SunmiPrinterService held by a Flutter activity. The barcode routine sends the same data through
 * a chain of symbologies. Each one is tried only while every earlier attempt has thrown, and the
 * chain ends with a drawn bitmap and then plain text. The label builder stacks an optional title,
 * a name line, a price band and a bottom block on a 384px-wide white canvas, carrying a running Y
 * offset from section to section, then crops the canvas to the height used. Both methods catch
 * their own exceptions and log under the PrintService tag.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;

public class SunmiActivity extends FlutterActivity {

    /**
     * Used for every print call and for reading the label gap. Nothing here assigns it; while it
     * is null every call throws, and the enclosing catch blocks log that instead of passing it on.
     */
    private SunmiPrinterService sunmiPrinterService;

    // 增强的条码打印方法 - 包含失败回退机制
    private void printBarcodeWithFallback(String barcode, int alignment) {
        // Success means only that a call returned without throwing, because each call passes a
        // null callback and reads nothing back. Example: a 15-digit numeric code whose CODE128
        // call throws skips the exact-length blocks, prints its first 13 digits as EAN13, then
        // prints all 15 digits as text.
        try {
            // Null or empty input returns before any printer call, so no alignment change is sent.
            if (barcode == null || barcode.isEmpty()) {
                Log.w("PrintService", "条码数据为空，跳过打印");
                return;
            }

            Log.d("PrintService", "准备打印条码: " + barcode + ", 长度: " + barcode.length());

            // 设置对齐方式
            sunmiPrinterService.setAlignment(alignment, null);

            // Becomes true after the first call that returns normally, and every later block tests
            // it first, so at most one barcode format is printed.
            boolean printSuccess = false;

            // 方案1：尝试CODE128格式
            try {
                sunmiPrinterService.printBarCode(
                    barcode,
                    4,     // 4表示CODE128格式
                    30,    // 条码高度
                    2,     // 条码宽度
                    2,     // 文字位置
                    null
                );
                Log.d("PrintService", "成功使用CODE128格式打印条码: " + barcode);
                printSuccess = true;
            } catch (Exception e1) {
                Log.w("PrintService", "CODE128格式打印失败: " + e1.getMessage());
            }

            // 方案2：如果CODE128失败，尝试EAN13（仅适用于13位数字条码）
            if (!printSuccess && barcode.length() == 13 && barcode.matches("\\d+")) {
                // Reached only when CODE128 threw and the data is exactly 13 characters;
                // matches("\\d+") requires the whole string to be digits, so "12345678901a3" is
                // skipped.
                try {
                    sunmiPrinterService.printBarCode(barcode, 1, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN13格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e2) {
                    Log.w("PrintService", "EAN13格式打印失败: " + e2.getMessage());
                }
            }

            // 方案3：如果EAN13失败，尝试EAN8（仅适用于8位数字条码）
            if (!printSuccess && barcode.length() == 8 && barcode.matches("\\d+")) {
                // The length tests are exclusive, so for any input at most one of the 13-, 8- and
                // 12-digit blocks applies.
                try {
                    sunmiPrinterService.printBarCode(barcode, 3, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用EAN8格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e3) {
                    Log.w("PrintService", "EAN8格式打印失败: " + e3.getMessage());
                }
            }

            // 方案4：如果ean8也失败，尝试UPC-A（条码类型0，适用于12位数字）
            if (!printSuccess && barcode.length() == 12 && barcode.matches("\\d+")) {
                // Type 0 is tried here for exactly 12 digits, and the same length and type are
                // tried again after type 2.
                try {
                    sunmiPrinterService.printBarCode(barcode, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e4) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e4.getMessage());
                }
            }

            // 方案4.5：智能截取策略 - 对于13位及以上纯数字条码，尝试截取前13位
            if (!printSuccess && barcode.length() >= 13 && barcode.matches("\\d+")) {
                // Any numeric code of 13 or more digits that is still unprinted comes here; for
                // exactly 13 digits the substring is the whole input and no text line follows.
                Log.d("PrintService", "尝试截取方案：检测到13位及以上纯数字条码（" + barcode.length() + "位）");

                // 尝试截取前13位作为EAN13条码
                String truncatedBarcode = barcode.substring(0, 13);
                try {
                    Log.d("PrintService", "截取前13位打印EAN13: " + truncatedBarcode + " (原始: " + barcode + ")");
                    sunmiPrinterService.printBarCode(truncatedBarcode, 1, 30, 2, 2, null);

                    // 如果原始条码超过13位，在下方显示完整的数字
                    if (barcode.length() > 13) {
                        // The full digits are printed as text only when characters were cut: 16
                        // digits give 13 as bars plus all 16 below at font size 16.
                        sunmiPrinterService.setFontSize(16.0f, null);  // 设置字体大小
                        sunmiPrinterService.printText(barcode + "\n", null);
                        Log.d("PrintService", "显示完整条码数字: " + barcode);
                    }

                    printSuccess = true;
                    Log.d("PrintService", "成功使用截取EAN13方式打印条码");
                } catch (Exception e45) {
                    Log.w("PrintService", "截取EAN13方式失败: " + e45.getMessage());
                }
            }

            // 方案5：尝试原有格式（type 2）
            if (!printSuccess) {
                // Type 2 is tried for any input still unprinted, whatever its length or
                // characters.
                try {
                    sunmiPrinterService.printBarCode(barcode, 2, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用原有格式(type 2)打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e5) {
                    Log.w("PrintService", "原有格式打印失败: " + e5.getMessage());
                }
            }

            // 方案6：最后尝试使用最简单的UPC-A格式
            if (!printSuccess && barcode.length() == 12 && barcode.matches("\\d+")) {
                try {
                    sunmiPrinterService.printBarCode(barcode, 0, 30, 2, 2, null);
                    Log.d("PrintService", "成功使用UPC-A格式打印条码: " + barcode);
                    printSuccess = true;
                } catch (Exception e6) {
                    Log.w("PrintService", "UPC-A格式打印失败: " + e6.getMessage());
                }
            }

            // 如果所有条码格式都失败，尝试生成自定义条码图像
            if (!printSuccess) {
                // The drawn bitmap counts as success only when createCustomBarcodeBitmap returns
                // non-null; a null result falls through to the text fallback.
                Log.w("PrintService", "所有标准条码格式都无法打印，尝试自定义条码图像");
                try {
                    Bitmap barcodeBitmap = createCustomBarcodeBitmap(barcode);
                    if (barcodeBitmap != null) {
                        // 直接打印自定义条码图像
                        sunmiPrinterService.printBitmap(barcodeBitmap, null);
                        printSuccess = true;
                        Log.d("PrintService", "成功使用自定义条码图像打印: " + barcode);
                    }
                } catch (Exception e7) {
                    Log.w("PrintService", "自定义条码图像创建失败: " + e7.getMessage());
                }
            }

            // 如果所有方案都失败，打印替代文本
            if (!printSuccess) {
                // The last resort prints the data as text at size 20 in the style this code labels
                // BOLD, then sets style 1002 back to the value it labels NORMAL so later output is
                // not left bold.
                Log.e("PrintService", "所有条码格式都无法打印数据: " + barcode);
                try {
                    sunmiPrinterService.setFontSize(20.0f, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1); // BOLD
                    sunmiPrinterService.printText("条码: " + barcode + "\n", null);
                    sunmiPrinterService.setPrinterStyle(1002, 2); // NORMAL
                    Log.d("PrintService", "使用文本格式作为最终备用方案: " + barcode);
                } catch (Exception e8) {
                    Log.e("PrintService", "文本备用方案也失败: " + e8.getMessage());
                }
            }

        } catch (Exception e) {
            // Catches anything thrown outside the inner try blocks, such as the alignment call, so
            // the method never throws to its caller.
            Log.e("PrintService", "打印条码时发生未预期错误: " + e.getMessage(), e);
        }
    }

    // 创建58x40整张标签位图（V2s）
    private Bitmap createFullLabelBitmap58x40(int labelStyleMode, String labelTitle, boolean showLabelTitle, String tabInfo,
                                              String categoryName, String productName, String productBarcode,
                                              String brandName, boolean showDateCode,
                                              String rightPriceText, String leftPriceText,
                                              int rightPriceType, int leftPriceType,
                                              int labelTitleSizeStandard, int labelTitleSizeStrike, int labelTitleSizePhoto,
                                              int productNameSizeStrike, int productNameSizePhoto,
                                              int standardPriceMainSize, int standardPriceCnySize,
                                              int standardPriceMainYOffset, int standardPriceCnyYOffset,
                                              int strikePriceMainSize, int strikePriceBoxTextSize,
                                              int photoPriceMainSize, int photoPriceVndSize,
                                              String rightCurrencyLabel, String leftCurrencyLabel,
                                              String fontFamilyName, int fontStyleValue) {
        // Returns the finished bitmap, or null if any step throws. Mode 1 selects the Strike sizes
        // and always uses the strikethrough band. Mode 2 selects the Photo sizes and custom
        // typeface and adds a 24px gap after the price. Any other mode uses the Standard sizes.
        // When there is both a price band and a bottom block, the band is scaled to fill the
        // leftover height, so the bottom block ends about 10px above the canvas bottom and the
        // output is cropped there.
        try {
            // 标签间隙距离(mm)换算为整图高度，最高320px
            int fullLabelHeight;
            try {
                int gapDistance = sunmiPrinterService.getPrinterBBMDistance();
                // Gaps from 20 to 60 give 8px per unit, capped at 320: 30 gives 240px, and 40 or
                // more gives 320px. Values outside that range keep 320px.
                fullLabelHeight = 320;
                if (gapDistance >= 20 && gapDistance <= 60) {
                    fullLabelHeight = Math.min(320, gapDistance * 8);
                }
                Log.d("PrintService", "Sunmi标签间隙距离=" + gapDistance + "mm，58x40整图高度=" + fullLabelHeight + "px");
            } catch (Exception e) {
                Log.w("PrintService", "读取Sunmi标签间隙距离失败，使用V2s内容高度288px: " + e.getMessage());
                // A failed read, including one caused by a null service, falls back to 288px.
                fullLabelHeight = 288;
            }

            final int labelWidth = 384;
            final int labelHeight = fullLabelHeight;
            // The running Y offset starts 6px down; each drawn section moves it further down.
            float currentY = 6.0f;

            Bitmap fullBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullBitmap);
            canvas.drawColor(Color.WHITE);

            if (showLabelTitle && labelTitle != null && !labelTitle.trim().isEmpty()) {
                Paint labelTitlePaint = new Paint();
                labelTitlePaint.setAntiAlias(true);
                labelTitlePaint.setColor(Color.BLACK);
                int titleSize = labelTitleSizeStandard;
                if (labelStyleMode == 1) {
                    titleSize = labelTitleSizeStrike;
                } else if (labelStyleMode == 2) {
                    titleSize = labelTitleSizePhoto;
                }
                labelTitlePaint.setTextSize(titleSize);
                if (labelStyleMode == 2) {
                    labelTitlePaint.setTypeface(getTypefaceByFontFamily(fontFamilyName, fontStyleValue));
                } else {
                    labelTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                }
                // The title is fitted to 380px, 4px under the canvas width; drawFullLabelTextLine
                // returns the Y at which the next section starts.
                shrinkPaintToFit(labelTitlePaint, labelTitle.trim(), labelWidth - 4, 16);
                currentY = drawFullLabelTextLine(canvas, labelTitle.trim(), labelTitlePaint, currentY, labelWidth, true);
            }

            // 名称行最多保留32个字符
            boolean isDualPriceLayout = rightPriceType == 1 && leftPriceType == 1;
            // A dual layout needs both price types to equal 1. Outside mode 1 it shows the
            // sanitized product name. Otherwise the line is tabInfo followed by the category, with
            // nulls treated as empty: "A-" and "Tea" give "A-Tea".
            String safeCategoryName = categoryName == null ? "" : categoryName;
            String displayName = isDualPriceLayout && labelStyleMode != 1
                    ? sanitizeProductNameForPrint(productName, safeCategoryName)
                    : (tabInfo == null ? "" : tabInfo) + safeCategoryName;
            // A 40-character name keeps only its first 32 characters before the paint is shrunk to
            // fit.
            if (displayName.length() > 32) {
                displayName = displayName.substring(0, 32);
            }
            // A blank name draws nothing and leaves currentY unchanged, so the price band starts
            // right under the title.
            if (!displayName.trim().isEmpty()) {
                Paint productNamePaint = new Paint();
                productNamePaint.setAntiAlias(true);
                productNamePaint.setColor(Color.BLACK);
                int nameSize = 24;
                if (labelStyleMode == 1) {
                    nameSize = productNameSizeStrike;
                } else if (labelStyleMode == 2) {
                    nameSize = productNameSizePhoto;
                }
                productNamePaint.setTextSize(nameSize);
                productNamePaint.setTypeface(isDualPriceLayout && labelStyleMode != 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                shrinkPaintToFit(productNamePaint, displayName, labelWidth - 2, 16);
                currentY = drawFullLabelTextLine(canvas, displayName, productNamePaint, currentY, labelWidth, false);
            }

            Bitmap priceBitmap = null;
            // Outside mode 1, both types equal to 1 give a dual band, and type 2 on one side alone
            // gives a single-price band. Type 2 on both sides, or no matching combination, leaves
            // priceBitmap null. A single left price outside photo mode uses the Cny size.
            if (labelStyleMode == 1) {
                priceBitmap = createStrikethroughPriceBitmap(leftPriceText, rightPriceText, strikePriceMainSize, strikePriceBoxTextSize);
            } else if (isDualPriceLayout) {
                priceBitmap = labelStyleMode == 2
                        ? createPhotoStyleDualPriceBitmap(leftCurrencyLabel, leftPriceText, rightCurrencyLabel, rightPriceText,
                        photoPriceMainSize, photoPriceVndSize)
                        : createStandardDualPriceLabelsAboveBitmap(leftCurrencyLabel, leftPriceText, rightCurrencyLabel, rightPriceText,
                        standardPriceMainSize, standardPriceCnySize, standardPriceMainYOffset, standardPriceCnyYOffset);
            } else if (rightPriceType == 2 && leftPriceType != 2) {
                priceBitmap = createSinglePriceBitmap58x40(rightPriceText,
                        labelStyleMode == 2 ? photoPriceMainSize : standardPriceMainSize);
            } else if (leftPriceType == 2 && rightPriceType != 2) {
                priceBitmap = createSinglePriceBitmap58x40(leftPriceText,
                        labelStyleMode == 2 ? photoPriceMainSize : standardPriceCnySize);
            }

            // Nulls are replaced here because the length checks below call length() on both
            // values.
            if (productName == null) {
                productName = "";
            }
            if (brandName == null) {
                brandName = "";
            }

            // Only lengths are compared. A product name over 10 characters with a brand under 10
            // swaps the two slots: name "ABCDEFGHIJKL" with brand "XY" puts "XY" in the name slot.
            // When both are over 10, the name slot is blanked. A brand of exactly 10 characters
            // triggers neither case.
            boolean productNameIsShortUpc13 = productName.length() > 10 && brandName.length() < 10;
            boolean productNameIsLongUpc13 = productName.length() > 10 && brandName.length() > 10;
            String displayProductName = productNameIsLongUpc13 ? "" : (productNameIsShortUpc13 ? brandName : productName);
            String displayBrandName = productNameIsShortUpc13 ? productName : brandName;
            boolean showNameAndBarcode = showDateCode && !productNameIsLongUpc13;
            // The name slot gets an empty string unless showDateCode is true and the both-long
            // case did not apply; the barcode is passed in every case.
            Bitmap bottomBitmap = createStandardBottomLayout58x40(showNameAndBarcode ? displayProductName : "",
                    productBarcode, displayBrandName);

            int bottomHeight = bottomBitmap != null ? bottomBitmap.getHeight() : 0;
            // 照片模式在价格与底部信息之间留出24px
            int gapAfterPrice = labelStyleMode == 2 && priceBitmap != null ? 24 : 0;
            int bottomShift = bottomBitmap != null ? 10 : 0;

            if (priceBitmap != null) {
                // This is the height left after the title and name, the photo gap, the bottom
                // block and its 10px shift, and never less than 1. Example: a 320px canvas,
                // currentY 60, photo mode and an 80px bottom block give 320-60-24-80-10 = 146px.
                int availablePriceHeight = Math.max(1,
                        labelHeight - (int) Math.ceil(currentY) - gapAfterPrice - bottomHeight - bottomShift);
                Bitmap drawPriceBitmap = priceBitmap;
                if (priceBitmap.getHeight() != availablePriceHeight) {
                    // Scaling to the full 384px width and the available height stretches or
                    // squashes the band, so its aspect ratio is not kept.
                    drawPriceBitmap = Bitmap.createScaledBitmap(priceBitmap, labelWidth, availablePriceHeight, true);
                }
                Log.d("PrintService", "Sunmi价格区域高度调整: 模式=" + labelStyleMode
                        + ", 原始=" + priceBitmap.getHeight()
                        + "px, 调整后=" + drawPriceBitmap.getHeight()
                        + "px, 可用=" + availablePriceHeight
                        + "px, 底部信息上移=" + bottomShift + "px");
                canvas.drawBitmap(drawPriceBitmap, 0, currentY, null);
                currentY += drawPriceBitmap.getHeight();
            }

            // The photo gap is added only after the band, which leaves blank space above the
            // bottom block.
            float contentEndY = currentY + gapAfterPrice;

            if (bottomBitmap != null) {
                // The bottom block is squeezed only when at least 1px but less than its height
                // remains; with nothing left it is skipped and contentEndY does not move.
                int remainingHeight = labelHeight - (int) Math.ceil(contentEndY);
                Bitmap drawBottomBitmap = bottomBitmap;
                if (remainingHeight < bottomBitmap.getHeight() && remainingHeight > 0) {
                    drawBottomBitmap = Bitmap.createScaledBitmap(bottomBitmap, labelWidth, remainingHeight, true);
                }
                if (remainingHeight > 0) {
                    canvas.drawBitmap(drawBottomBitmap, 0, contentEndY, null);
                    contentEndY += drawBottomBitmap.getHeight();
                }
            }

            // The used height is clamped to between 1 and labelHeight, and a shorter result is a
            // crop taken from the top of the canvas: content ending at 309.4 gives a 384x310
            // bitmap.
            int outputHeight = Math.min(labelHeight, Math.max(1, (int) Math.ceil(contentEndY)));
            Bitmap outputBitmap = outputHeight == labelHeight
                    ? fullBitmap
                    : Bitmap.createBitmap(fullBitmap, 0, 0, labelWidth, outputHeight);
            Log.d("PrintService", "Sunmi 58x40整张标签位图: 模式=" + labelStyleMode
                    + ", 画布=" + labelWidth + "x" + labelHeight
                    + ", 实际输出=" + labelWidth + "x" + outputHeight
                    + ", 内容结束Y=" + contentEndY);
            return outputBitmap;
        } catch (Exception e) {
            Log.e("PrintService", "创建Sunmi 58x40整张标签位图失败: " + e.getMessage(), e);
            return null;
        }
    }

}
