/*
 * Renders parts of shop labels as bitmaps and prints barcodes through a printer manager, inside an
 * activity that hosts Flutter. Three builders draw onto white ARGB_8888 canvases with fixed
 * paints. One is a two-line left column whose first line is a product code or a unit price. One is
 * a 384×58 strip with a ZXing barcode on the right. One is a 384-point strip with a hand-drawn bar
 * pattern. A shared helper shortens text with an ellipsis. The barcode printer runs a chain of
 * attempts, each only while all earlier ones threw, and ends in a custom bitmap and then plain
 * text; the builders catch every exception and return null, so callers must check for null.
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
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Extends FlutterActivity; the shown members are private helpers whose only shared state is the
 * printer manager.
 */
public class HiposActivity extends FlutterActivity  {
    /**
     * Printer handle that printBarcodeWithFallback uses for the full digit line, the custom
     * barcode bitmap and the final text line; the bitmap builders never use it.
     */
    private PrinterManager manager;

    /**
     * 创建左侧垂直部分图片（上下两行文字，左对齐）
     * 关闭货号时，用单位价格信息替代商品编码显示
     * 当货号和条码都大于13位时，货号字体从默认大小(20)缩小为14
     * 当货号超过10位且条码不足10位时，货号在上，条码+备注在下
     */
    private Bitmap createLeftSectionVerticalWithBarcode(String codigoProducto, String nombreProducto, 
                                                      String codigoBarra, boolean esImpresoraCincuentaYOchoMm, boolean usarEtiqueta, 
                                                      String precioUnitario, String unidadNombre, String simboloMoneda, int monedaPosicion) {
        // Any exception inside, such as a null nombreProducto reaching isEmpty or measurement, is
        // logged and turns into a null return instead of a bitmap.
        try {
            // 检查是否需要智能调整
            boolean shouldAdjustLayout = false;
            boolean shouldReduceFontSize = false;
            
            // 如果在条码模式下，检查是否需要调整
            if (usarEtiqueta && codigoBarra != null && esImpresoraCincuentaYOchoMm) {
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
            if (usarEtiqueta && codigoBarra != null && esImpresoraCincuentaYOchoMm) {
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
                segundoTexto = codigoBarra + (nombreProducto.isEmpty() ? "" : " " + nombreProducto);
                segundoPaint = new Paint(descripcionPaint);
                segundoPaint.setTextSize(18);
                segundaAltura = (int)(18 * 1.2f);
                
                Log.d("PrintService", "位置和内容调换：货号在上，条码+备注在下");
            } else {
                // 保持原始顺序：货号（或价格信息）在上，备注在下
                if (esImpresoraCincuentaYOchoMm) {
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
                segundoTexto = nombreProducto; // 备注放在第二行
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
    private Bitmap createStandardBottomLayout58x40(String codigoProducto, String nombreProducto, String codigoBarra) {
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
            String descripcionText = nombreProducto == null ? "" : nombreProducto.trim();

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
                Paint bsp = new Paint();
                bsp.setColor(Color.BLACK);
                bsp.setStyle(Paint.Style.FILL);
                bsp.setAntiAlias(false);
                // Copies the 240×30 module grid point by point, shifted right by 384 - 240 = 144
                // and down by 2. Anti-aliasing is off, so each set module stays a solid black
                // pixel.
                for (int y = 0; y < 30; y++) {
                    for (int x = 0; x < 240; x++) {
                        if (matrix.get(x, y)) {
                            canvas.drawPoint(x + (labelWidthPx - 240), y + 2, bsp);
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
    private Bitmap createBottomLayout58x40(String codigoProducto, String nombreProducto, String codigoBarra, boolean esImpresoraCincuentaYOchoMm) {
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
            int productoHeight = esImpresoraCincuentaYOchoMm ? (int)(20 * 1.2f) : 0;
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
            if (esImpresoraCincuentaYOchoMm) {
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
                if (nombreProducto != null && !nombreProducto.isEmpty()) {
                    String descripcionTruncated = nombreProducto;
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
                if (nombreProducto != null && !nombreProducto.isEmpty()) {
                    String descripcionTruncated = nombreProducto;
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
}
