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
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Holds only private, stateless rendering helpers; the activity supplies the asset manager that
 * getTypefaceByFontFamily uses to load bundled fonts.
 */
public class HiposActivity extends FlutterActivity {
    // 创建店铺名称图片
    private Bitmap createStoreNameBitmap(String storeName, int fontSize, String fontFamily, int articulo_yi) {
        // Width is the measured text plus 10 px on each side, and height is 1.3 times the font
        // size. For example, fontSize 30 and a 100 px wide name give a 120 x 39 bitmap with the
        // baseline at 31.2. A mapped fontFamily picks a bundled font; otherwise articulo_yi is
        // used as the style code for a built-in typeface.
        try {
            // 加载字体
            Typeface typeface = getTypefaceByFontFamily(fontFamily, articulo_yi);
            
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
            
            Log.d("PrintService", "成功创建店铺名称图片 - 字体: " + fontFamily + ", 类型: " + articulo_yi + ", 大小: " + fontSize);
            return bitmap;
            
        } catch (Exception e) {
            // A fontSize of 0 gives a height of 0, which createBitmap rejects, so that input ends
            // here with a null result.
            Log.e("PrintService", "创建店铺名称图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 创建带X线划线的Precio标签+价格图片（头部专用）
    private Bitmap createStrikethroughPriceBitmap(String label, String price, int labelFontSize, int priceFontSize) {
        // Defaults to the indented layout: the label starts 20 px from the left edge and the cross
        // runs from x=15 to 25 px past the label width.
        return createStrikethroughPriceBitmap(label, price, labelFontSize, priceFontSize, false);
    }
    
    // 创建带X线划线的Precio标签+价格图片（头部专用，支持对齐选择）
    private Bitmap createStrikethroughPriceBitmap(String label, String price, int labelFontSize, int priceFontSize, boolean alignLeft) {
        // The bold label is drawn at the clamped priceFontSize and the price at labelFontSize. The
        // clamp keeps the label size between 20 and 80 px, so 100 becomes 80 and 10 becomes 20.
        try {
            // priceFontSize现在是文本区域白色背景的高度
            int textAreaHeight = Math.max(20, Math.min(priceFontSize, 80));
            
            // 创建系统内置加粗字体画笔（用于显示Precio）
            android.graphics.Paint textPaint = new android.graphics.Paint();
            textPaint.setTextSize(textAreaHeight);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); // 使用系统内置加粗字体
            textPaint.setColor(0xFF000000);
            
            // 创建价格画笔（字号取labelFontSize）
            android.graphics.Paint pricePaint = new android.graphics.Paint();
            pricePaint.setTextSize(labelFontSize);
            pricePaint.setAntiAlias(true);
            pricePaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); // 使用系统内置加粗字体
            pricePaint.setColor(0xFF000000);
            
            // 计算文字尺寸
            float labelWidth = textPaint.measureText(label);
            float priceWidth = pricePaint.measureText(price);
            // The descent from these metrics is added to the height, so descenders on the price
            // line are not cut off at the bottom edge.
            Paint.FontMetrics metrics = pricePaint.getFontMetrics();
            
            // 价格行的基线位置
            float priceY = (int) (textAreaHeight * 0.8f + labelFontSize * 0.8f + 8 + 4) - 2;
            // 图片高度：价格基线 + 下沉部分 + 10像素边距
            int imageHeight = (int) Math.ceil(metrics.descent + priceY + 10);
            
            // 创建图片
            int imageWidth = 384; // 打印纸宽度（384像素）
            // The price baseline sits below the label block. With textAreaHeight 80 and
            // labelFontSize 30, priceY = (int)(64 + 24 + 12) - 2 = 98, and the height adds the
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
            android.graphics.Paint xLinePaint = new android.graphics.Paint();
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

    // 创建左侧部分图片（包含1和Articulo文本）
    private Bitmap createLeftSectionBitmap(String one, String articulo, int width) {
        try {
            // 创建画笔
            android.graphics.Paint boldPaint = new android.graphics.Paint();
            boldPaint.setTextSize(20);
            boldPaint.setAntiAlias(true);
            boldPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            boldPaint.setColor(0xFF000000);
            
            android.graphics.Paint normalPaint = new android.graphics.Paint();
            normalPaint.setTextSize(18);
            normalPaint.setAntiAlias(true);
            normalPaint.setTypeface(android.graphics.Typeface.DEFAULT);
            normalPaint.setColor(0xFF000000);
            
            // 计算文字尺寸
            float oneWidth = boldPaint.measureText(one);
            float articuloWidth = normalPaint.measureText(articulo);
            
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
            float y1 = (int)(20 * 1.2f) * 0.8f; // 第一行文字（1）
            float y2 = (int)(20 * 1.2f) + 5 + (int)(18 * 1.2f) * 0.8f; // 第二行文字（Articulo）
            
            canvas.drawText(one, x, y1, boldPaint); // 第一行：1（加粗）
            canvas.drawText(articulo, x, y2, normalPaint); // 第二行：Articulo
            
            return bitmap;
            
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
   private Bitmap createLeftSectionForHorizontal(String one, String articulo, int fontSize, boolean articulo_yi) {
    // When articulo_yi is true, one and articulo are joined by a space; otherwise only articulo is
    // drawn. The fontSize parameter is not a text size here: it caps the bitmap width. The bitmap
    // is the text width plus 2 px, limited to fontSize, so a 150 px string with fontSize 100 is
    // cut off at 100 px.
    try {
        android.graphics.Paint normalPaint = new android.graphics.Paint();
        normalPaint.setTextSize(18); // 使用一致的字体大小
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(android.graphics.Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 构建显示文本
        String displayText = "";
        if (articulo_yi) {
            displayText = one + " " + articulo;
        } else {
            displayText = articulo;
        }
        
        float textWidth = normalPaint.measureText(displayText);
        
        // 动态设置图片尺寸，但不超过传入的宽度
        int imageWidth = Math.min(fontSize, (int)textWidth + 2);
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
    private Bitmap createLeftSectionVertical(String one, String articulo, boolean articulo_yi, String precio, String unit, String currency, int fontSize) {
        // Passes null barcode data and false for the second flag, so the result is whatever that
        // builder returns, null included. This catch only handles exceptions that escape that
        // call.
        try {
            // 使用多行文本处理方法
            return createLeftSectionVerticalWithBarcode(one, articulo, null, articulo_yi, false, precio, unit, currency, fontSize);
        } catch (Exception e) {
            Log.e("PrintService", "创建左侧垂直部分图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    // 创建水平布局图片（左侧文本和右侧文本在同一行）
   private Bitmap createHorizontalLayoutBitmap(String one, String articulo, boolean articulo_yi, String precio, String unit, String currency, int currencyPosition) {
    // The left text is one when articulo_yi is true and one is not blank. Otherwise, when unit is
    // given, it is a price-per-unit string; in every other case it stays empty. articulo goes on
    // the right. The left text is 20 px bold and the right text 18 px regular.
    try {
        // 创建画笔
        android.graphics.Paint boldPaint = new android.graphics.Paint();
        boldPaint.setTextSize(20);
        boldPaint.setAntiAlias(true);
        boldPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        boldPaint.setColor(0xFF000000);
        
        android.graphics.Paint normalPaint = new android.graphics.Paint();
        normalPaint.setTextSize(18);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(android.graphics.Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 确定左侧文本内容
        String leftText = "";
        if (articulo_yi && one != null && !one.trim().isEmpty()) {
            leftText = one.trim();
        } else if (!articulo_yi && unit != null && !unit.trim().isEmpty()) {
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
        
        String rightText = articulo != null ? articulo.trim() : "";
        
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
   private Bitmap createLeftSectionWithBarcode(String one, String articulo, String barcodeData, boolean articulo_yi, String precio, String unit, String currency, int currencyPosition) {
    // Stacks the left text (chosen by the same rules as the horizontal layout) above articulo, and
    // draws a barcode of barcodeData to their right with the characters printed under it.
    // barcodeData must be non-null: a null value throws inside the try and the method returns
    // null.
    try {
        // 创建画笔
        android.graphics.Paint boldPaint = new android.graphics.Paint();
        boldPaint.setTextSize(20);
        boldPaint.setAntiAlias(true);
        boldPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        boldPaint.setColor(0xFF000000);
        
        android.graphics.Paint normalPaint = new android.graphics.Paint();
        normalPaint.setTextSize(18);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(android.graphics.Typeface.DEFAULT);
        normalPaint.setColor(0xFF000000);
        
        // 确定左侧文本内容
        String leftText = "";
        if (articulo_yi && one != null && !one.trim().isEmpty()) {
            leftText = one.trim();
        } else if (!articulo_yi && unit != null && !unit.trim().isEmpty()) {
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
        
        String rightText = articulo != null ? articulo.trim() : "";
        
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
        
        android.graphics.Paint barcodePaint = new android.graphics.Paint();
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
        android.graphics.Paint numberPaint = new android.graphics.Paint();
        numberPaint.setTextSize(20);
        numberPaint.setAntiAlias(true);
        numberPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        numberPaint.setColor(0xFF000000);
        numberPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        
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
    
    // 生成articulo_beizhu字符串（格式化后的one和articulo列表）
    private String createArticuloBeizhuText(String one, String articulo, boolean articulo_yi, String precio, String unit, String currency, int currencyPosition) {
        // 确定左侧文本内容
        String leftText = "";
        // This is the text counterpart of the horizontal layout. It picks the left text by the
        // same rules, uses the trimmed articulo as the right text and joins both into one padded
        // line.
        if (articulo_yi && one != null && !one.trim().isEmpty()) {
            leftText = one.trim();
        } else if (!articulo_yi && unit != null && !unit.trim().isEmpty()) {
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
        if (articulo != null && !articulo.trim().isEmpty()) {
            rightText = articulo.trim();
        }
        
        // 如果两个都为空，返回空字符串
        if (leftText.isEmpty() && rightText.isEmpty()) {
            return "";
        }
        
        // 只有右侧有值时前面补空格，只有左侧有值时直接返回
        if (leftText.isEmpty()) {
            // With only articulo, a fixed run of spaces pushes it to the right; with only the left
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
    
    // 格式化价格显示，根据articulo_yi决定货币符号位置
    private String formatPriceWithCurrency(String precio, String currency, int articulo_yi) {
        // A null or blank price returns "0.00" with no currency symbol at all.
        if (precio == null || precio.trim().isEmpty()) {
            return "0.00";
        }
        
        // 移除可能存在的货币符号
        String cleanPrice = precio.replace("€", "").replace("EUR", "").replace("$", "").replace("¥", "").trim();
        
        // 格式化数字为2位小数
        try {
            // The listed symbols are stripped first so that "€12.5" parses. With currency "€",
            // articulo_yi 1 gives "€12.50" and any other value gives "12.50€". Any other leftover
            // text makes the parse fail.
            double value = Double.parseDouble(cleanPrice);
            String formattedPrice = String.format("%.2f", value);
            
            // 根据articulo_yi决定货币符号位置
            if (articulo_yi == 1) {
                return currency + formattedPrice; // 货币在前
            } else {
                return formattedPrice + currency; // 货币在后
            }
        } catch (NumberFormatException e) {
            // On a parse failure, the stripped text is returned as it is, with the currency on the
            // chosen side; "abc" becomes "€abc" when articulo_yi is 1.
            Log.e("PrintService", "价格格式错误: " + precio, e);
            // 格式错误时，按articulo_yi位置添加货币符号
            if (articulo_yi == 1) {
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
}
