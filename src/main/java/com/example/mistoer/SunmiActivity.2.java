/*
 * Prints one product label on a Sunmi device in answer to a Flutter method-channel call. It first
 * collects the product fields from the call. It then builds its settings in layers: built-in
 * defaults, then row 1 of the local prints table (or a reduced fallback query), then the
 * labe1/labe2 pair chosen by the label mode, then a quantity-price override. The resolved print
 * mode and the small-label size pick one layout. Each layout sends text, bitmaps and barcodes to
 * the printer service, inside a printer buffer for thermal output or between labelLocate and
 * labelOutput for label output. Every path ends by answering the channel with success or
 * PRINT_ERROR.
 */
package com.example.mistoer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Activity that holds the Sunmi printer service for label printing. Apart from that service, the
 * handler keeps everything in locals, so each call starts again from its defaults and rereads the
 * database.
 */
public class SunmiActivity extends FlutterActivity {
    /**
     * Printer service used by every print step. The handler calls it without a null check. If the
     * field is null, the first call throws, and the handler's catch answers the channel with
     * PRINT_ERROR instead of printing.
     */
    private SunmiPrinterService sunmiPrinterService;

    /**
     * Reads the call arguments, loads the settings, picks one layout from actualPrintMode,
     * smallLabel and discountLabelMode, prints it and answers the result. There are two success
     * exits: the early return after a full 58x40 label bitmap, and the common tail at the end. Any
     * exception thrown anywhere, including from the database or the printer service, goes to the
     * outer catch and is reported as PRINT_ERROR.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            // Logs the raw argument map with a millisecond timestamp, so separate print calls can
            // be told apart in the log.
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments
                    + " at " + System.currentTimeMillis());

            // Text style is reset before any output and again at the end (and on the early bitmap
            // return), so each job starts from the same printer text state whatever the last job
            // left set.
            resetSunmiTextStyle();

            // call.argument returns null for a missing key. articuloID, codigoBarra and nombreES
            // are later used with length() or substring() in most layouts, so a call without them
            // reaches the catch and reports PRINT_ERROR.
            String productNumberLabel = call.argument("productNumberLabel");
            String productNameLabel = call.argument("productNameLabel");
            String retailPriceLabel = call.argument("retailPriceLabel");
            String memberPriceLabel = call.argument("memberPriceLabel");
            String dualRetailPriceLabel = call.argument("dualRetailPriceLabel");
            String dualMemberPriceLabel = call.argument("dualMemberPriceLabel");
            String articuloID = call.argument("articuloID");
            String nombreES = call.argument("nombreES");
            String codigoBarra = call.argument("codigoBarra");
            String precioDetalle = call.argument("precioDetalle");
            String precioMayor = call.argument("precioMayor");
            String precioEspecial = call.argument("precioEspecial");
            String unidadNombre = call.argument("unidadNombre");
            // Nullable. A null level means the item isn't quantity-priced. This clears the default
            // dual-price captions below and skips the labe1/labe2 override further down.
            Integer quantityPriceLevel = call.argument("quantityPriceLevel");

            if (retailPriceLabel != null && !retailPriceLabel.trim().isEmpty()) {
                retailPriceLabel = retailPriceLabel.trim();
            }

            if (memberPriceLabel != null && !memberPriceLabel.trim().isEmpty()) {
                memberPriceLabel = memberPriceLabel.trim();
            }

            // Trims the retail caption for the dual-price layouts and turns null or blank into "".
            // The default caption "Menudeo" is also cleared when there is no quantity level.
            // Example: " Menudeo " with a null level becomes ""; with level 3 it stays "Menudeo".
            if (dualRetailPriceLabel != null && !dualRetailPriceLabel.trim().isEmpty()) {
                dualRetailPriceLabel = dualRetailPriceLabel.trim();
                if (quantityPriceLevel == null && dualRetailPriceLabel.equals("Menudeo")) {
                    dualRetailPriceLabel = "";
                }
            } else {
                dualRetailPriceLabel = "";
            }

            // Same rule for the member caption, where the cleared default is "Mayoreo". Example:
            // null or "  " becomes "", and "Mayoreo" with a null level becomes "".
            if (dualMemberPriceLabel != null && !dualMemberPriceLabel.trim().isEmpty()) {
                dualMemberPriceLabel = dualMemberPriceLabel.trim();
                if (quantityPriceLevel == null && dualMemberPriceLabel.equals("Mayoreo")) {
                    dualMemberPriceLabel = "";
                }
            } else {
                dualMemberPriceLabel = "";
            }

            // Opens the app's private database, creating the file if it is absent. If the prints
            // table is missing, both the full and the fallback query throw, and the job ends in
            // the outer catch.
            SQLiteDatabase db = openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
            String storeName = "";
            // The defaults labe1=2 and labe2=1 select the retail price alone under the
            // price-selection rule used by every layout.
            int labe1 = 2;
            int labe2 = 1;
            int printMode = 0;
            String beizhu = "";
            // Default 3 sends mode-2 jobs to the 58x40 label branch and leaves the quantity-price
            // override allowed. These defaults stay in force when prints has no row with id 1.
            int smallLabel = 3;
            int font = 40;

            int dualPriceLabelFontSize = 30;
            int priceFontSize40x30 = 80;
            int lineSpacing40x30 = 0;
            int discountLabelMode = 0;

            // Three labe pairs exist, for the standard, double-row (red) and discount labels. Only
            // one of them is copied into labe1/labe2, by discountLabelMode, once the row is read.
            int redLabe1 = 2, redLabe2 = 1;
            int discountLabe1 = 2, discountLabe2 = 1;
            int standardPriceFontSize = 100;
            int standardWholesalePriceFontSize = 80;
            int standardPriceLabelFontSize = 30;
            int standardWholesaleLabelFontSize = 30;
            int standardStoreNameFontSize = 30;
            int discountPriceFontSize = 70;
            int discountWholesaleFontSize = 40;
            int discountStoreNameFontSize = 30;
            int discountProductNameFontSize = 24;
            int redLabelRetailPriceFontSize = 100;
            int redLabelStoreNameFontSize = 45;
            int redLabelProductNameFontSize = 24;
            int redLabelStoreNameFontType = 0;
            String redLabelStoreNameFontFamily = "default";
            boolean showStoreName = true;
            boolean showArticulo = true;

            // Default currency settings. They are used whenever the row is absent, the fallback
            // query runs, or the stored symbol is null.
            String currencySymbol = "€";
            int currencyPosition = 1;

            try {
                // Full settings query against row 1. Values are read by column name, so the order
                // of the select list doesn't matter for the reads below.
                String sql = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, dual_price_label_font_size, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40, discount_label_mode, standard_label_labe1, standard_label_labe2, double_row_label_labe1, double_row_label_labe2, show_store_name, show_articulo_id, standard_price_font_size, standard_wholesale_price_font_size, standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, standard_store_name_font_size, discount_price_font_size, discount_wholesale_price_font_size, discount_store_name_font_size, discount_product_name_font_size, double_row_price_font_size, double_row_store_name_font_size, double_row_product_name_font_size, double_row_store_name_font_type, double_row_store_name_font_family, currency_symbol, currency_symbol_position FROM prints WHERE id = 1";
                Cursor cursor = db.rawQuery(sql, null);
                // With no row, moveToFirst is false, and every variable keeps the default assigned
                // above.
                if (cursor != null && cursor.moveToFirst()) {
                    storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    // The plain labe1/labe2 columns fill the discount pair. The standard pair
                    // comes from the standard_label columns further down.
                    discountLabe1 = cursor.getInt(cursor.getColumnIndex("labe1"));
                    discountLabe2 = cursor.getInt(cursor.getColumnIndex("labe2"));
                    printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    smallLabel = cursor.getInt(cursor.getColumnIndex("small_labe"));

                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    dualPriceLabelFontSize = cursor.getInt(cursor.getColumnIndex("dual_price_label_font_size"));
                    // values not used; a missing column still makes the read fail
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));

                    discountLabelMode = cursor.getInt(cursor.getColumnIndex("discount_label_mode"));

                    labe1 = cursor.getInt(cursor.getColumnIndex("standard_label_labe1"));
                    labe2 = cursor.getInt(cursor.getColumnIndex("standard_label_labe2"));

                    redLabe1 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe1"));
                    redLabe2 = cursor.getInt(cursor.getColumnIndex("double_row_label_labe2"));

                    standardPriceFontSize = cursor.getInt(cursor.getColumnIndex("standard_price_font_size"));
                    standardWholesalePriceFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_wholesale_price_font_size"));
                    standardPriceLabelFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_retail_price_label_font_size"));
                    standardWholesaleLabelFontSize = cursor
                            .getInt(cursor.getColumnIndex("standard_wholesale_price_label_font_size"));
                    standardStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("standard_store_name_font_size"));

                    discountPriceFontSize = cursor.getInt(cursor.getColumnIndex("discount_price_font_size"));
                    discountWholesaleFontSize = cursor
                            .getInt(cursor.getColumnIndex("discount_wholesale_price_font_size"));
                    discountStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("discount_store_name_font_size"));
                    int rawDiscountProductNameFontSize = cursor
                            .getInt(cursor.getColumnIndex("discount_product_name_font_size"));
                    // Clamps the discount product-name size to 16..36. Example: a stored 40
                    // becomes 36, 10 becomes 16, and 24 stays 24.
                    discountProductNameFontSize = Math.max(16, Math.min(rawDiscountProductNameFontSize, 36));

                    redLabelRetailPriceFontSize = cursor.getInt(cursor.getColumnIndex("double_row_price_font_size"));
                    redLabelStoreNameFontSize = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_size"));
                    int rawRedLabelProductNameFontSize = cursor
                            .getInt(cursor.getColumnIndex("double_row_product_name_font_size"));
                    // Same 16..36 clamp for the red-label product name. A stored 0 prints at 16.
                    redLabelProductNameFontSize = Math.max(16, Math.min(rawRedLabelProductNameFontSize, 36));
                    redLabelStoreNameFontType = cursor.getInt(cursor.getColumnIndex("double_row_store_name_font_type"));
                    redLabelStoreNameFontFamily = cursor
                            .getString(cursor.getColumnIndex("double_row_store_name_font_family"));
                    // A null family is treated as "default", which the red-label branches read as
                    // "no custom font".
                    if (redLabelStoreNameFontFamily == null) {
                        redLabelStoreNameFontFamily = "default";
                    }
                    // Only a stored 1 shows the store name or the article id. 0, 2 or any other
                    // value hides them.
                    showStoreName = cursor.getInt(cursor.getColumnIndex("show_store_name")) == 1;
                    showArticulo = cursor.getInt(cursor.getColumnIndex("show_articulo_id")) == 1;
                    String currencySymbolStr = cursor.getString(cursor.getColumnIndex("currency_symbol"));
                    // A null symbol falls back to "€". An empty string is kept as it is.
                    currencySymbol = currencySymbolStr != null ? currencySymbolStr : "€";
                    currencyPosition = cursor.getInt(cursor.getColumnIndex("currency_symbol_position"));
                    Log.d("PrintService",
                            "读取独立标签设置 - 标准标签: labe1=" + labe1 + ", labe2=" + labe2);
                    Log.d("PrintService",
                            "读取独立标签设置 - 红色标签: labe1=" + redLabe1 + ", labe2=" + redLabe2);
                    Log.d("PrintService",
                            "读取各模式字号 - 标准: 零售价=" + standardPriceFontSize + ", 批发价="
                                    + standardWholesalePriceFontSize + ", 零售价名称=" + standardPriceLabelFontSize
                                    + ", 批发价名称=" + standardWholesaleLabelFontSize + ", 店铺="
                                    + standardStoreNameFontSize);
                    Log.d("PrintService",
                            "读取各模式字体大小 - 折扣: 零售价=" + discountPriceFontSize + ", 批发价="
                                    + discountWholesaleFontSize + ", 店铺=" + discountStoreNameFontSize
                                    + ", 商品名称=" + discountProductNameFontSize);
                    Log.d("PrintService",
                            "读取各模式字体大小 - 双排: 价格=" + redLabelRetailPriceFontSize + ", 店铺="
                                    + redLabelStoreNameFontSize + ", 商品名称=" + redLabelProductNameFontSize);
                    Log.d("PrintService", "读取双价价格名称字体大小: " + dualPriceLabelFontSize);
                    Log.d("PrintService", "读取店名显示设置: " + showStoreName);
                    Log.d("PrintService", "读取货号显示设置: " + showArticulo);

                    cursor.close();
                }
                // Chooses the labe pair for the job. Mode 0 keeps the standard pair, mode 2 uses
                // the double-row pair, and 1 or any other value uses the discount pair. Example:
                // mode 2 with double_row labels 1 and 1 gives labe1=1, labe2=1, which is the
                // dual-price layout.
                if (discountLabelMode == 0) {
                    Log.d("PrintService", "使用标准标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                } else if (discountLabelMode == 2) {
                    labe1 = redLabe1;
                    labe2 = redLabe2;
                    Log.d("PrintService", "使用红色标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                } else {
                    labe1 = discountLabe1;
                    labe2 = discountLabe2;
                    Log.d("PrintService", "使用折扣标签设置: labe1=" + labe1 + ", labe2=" + labe2);
                }
            } catch (Exception e) {
                // Any exception from the full query or from its reads lands here. Values assigned
                // before the failure keep what was read. Everything else, including
                // discountLabelMode, showStoreName and the per-mode font sizes, stays at its
                // default.
                Log.e("PrintService", "查询包含discount_label_mode的SQL失败，尝试使用基本查询: " + e.getMessage());

                // Reduced query for the older column set. labe1 and labe2 are read and discarded
                // below, so labe1/labe2 keep the standard defaults 2 and 1 unless the full read
                // had already replaced them.
                String basicSql = "SELECT store_name, labe1, labe2, print_mode, beizhu, small_labe, font, price_font_size_58x40, price_font_size_40x30, line_spacing_40x30, store_name_font_size_58x40 FROM prints WHERE id = 1";
                Cursor cursor = db.rawQuery(basicSql, null);

                if (cursor != null && cursor.moveToFirst()) {
                    storeName = cursor.getString(cursor.getColumnIndex("store_name"));
                    // Values read only, as in the full query above. The job still uses the default
                    // labe pair.
                    cursor.getInt(cursor.getColumnIndex("labe1"));
                    cursor.getInt(cursor.getColumnIndex("labe2"));
                    printMode = cursor.getInt(cursor.getColumnIndex("print_mode"));
                    beizhu = cursor.getString(cursor.getColumnIndex("beizhu"));
                    smallLabel = cursor.getInt(cursor.getColumnIndex("small_labe"));

                    font = cursor.getInt(cursor.getColumnIndex("font"));
                    cursor.getInt(cursor.getColumnIndex("price_font_size_58x40"));
                    priceFontSize40x30 = cursor.getInt(cursor.getColumnIndex("price_font_size_40x30"));
                    lineSpacing40x30 = cursor.getInt(cursor.getColumnIndex("line_spacing_40x30"));
                    cursor.getInt(cursor.getColumnIndex("store_name_font_size_58x40"));
                    cursor.close();
                }
                Log.d("PrintService", "基本查询模式，使用默认标准标签设置: labe1=" + labe1 + ", labe2=" + labe2 +
                        ", showArticuloID=" + showArticulo);
            }

            // Quantity-priced items override the labe pair, except in discount mode and only for
            // smallLabel 3. Level 1 forces retail only (2,1), and levels 2 to 6 force the dual
            // layout (1,1). Example: level 4 with stored standard labels 2 and 1 prints both
            // prices. Level 7 or null leaves the stored pair.
            if (quantityPriceLevel != null && quantityPriceLevel >= 1 && quantityPriceLevel <= 6 && smallLabel == 3
                    && discountLabelMode != 1) {
                if (quantityPriceLevel == 1) {
                    labe1 = 2;
                    labe2 = 1;
                } else if (quantityPriceLevel >= 2 && quantityPriceLevel <= 6) {
                    labe1 = 1;
                    labe2 = 1;
                }
            }

            // Tracks whether a printer buffer was entered, so that exitPrinterBuffer is called
            // only on jobs that entered one.
            boolean hasPrinterBuffer = false;
            // The stored printMode is passed, with the open database, through
            // resolveSunmiPrintMode, and only the resolved value picks the branches below. A
            // resolved value other than 0 or 2 matches no layout and prints nothing, yet the job
            // still reports success.
            int actualPrintMode = resolveSunmiPrintMode(db, printMode);
            if (actualPrintMode == 0) {
                // Thermal jobs start a transaction buffer. The log notes that true also clears old
                // buffered content. Label jobs (mode 2) skip the buffer and print directly.
                sunmiPrinterService.enterPrinterBuffer(true);
                hasPrinterBuffer = true;
                Log.d("PrintService", "Sunmi热敏打印已进入事务缓冲并清除旧内容");
            } else {
                Log.d("PrintService", "Sunmi标签打印使用官方直打流程，不进入事务缓冲");
            }

            // 58x40 label-mode layout for smallLabel 1 only: the store name, then one price at the
            // configured font size. The smallLabel checks below all require mode 2, so a thermal
            // job uses the last branch whatever smallLabel is.
            if (smallLabel == 1 && actualPrintMode == 2) {
                sunmiPrinterService.labelLocate();
                sunmiPrinterService.printText("\n", null);
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(30, null);
                sunmiPrinterService.setPrinterStyle(1002, 1);
                printStoreNameIfVisible(storeName, showStoreName);
                sunmiPrinterService.setPrinterStyle(1002, 2);
                sunmiPrinterService.setAlignment(1, null);
                sunmiPrinterService.setFontSize(font, null);
                // Price-selection rule shared by all layouts: labe1 2 with labe2 not 2 prints
                // precioDetalle, and labe2 2 with labe1 not 2 prints precioMayor. Here, when both
                // are 1 or both are 2, neither branch matches and no price line is printed.
                if (labe1 == 2 && labe2 != 2) {
                    sunmiPrinterService.printText(precioDetalle + "\n", null);
                } else if (labe2 == 2 && labe1 != 2) {
                    sunmiPrinterService.printText(precioMayor + "\n", null);
                }
                // Ends the label started by labelLocate, so the paper advances to the next label.
                sunmiPrinterService.labelOutput();

            } else if (smallLabel == 2 && actualPrintMode == 2) {
                // label_40x30_mode is read in its own query, only for this size. With no row it
                // stays 0, which selects the standard 40x30 layout.
                Cursor cursor = db.rawQuery("SELECT label_40x30_mode FROM prints WHERE id = 1", null);
                int label40x30Mode = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    label40x30Mode = cursor.getInt(cursor.getColumnIndex("label_40x30_mode"));
                    cursor.close();
                }

                // Every mode-2 branch starts a label with labelLocate and closes it with
                // labelOutput.
                sunmiPrinterService.labelLocate();

                if (label40x30Mode == 1) {
                    Log.d("PrintService", "40*30mm使用简化模式打印: REF:" + articuloID);
                    // A reference of up to 12 characters prints on one "REF:" line. A longer one
                    // is split over two lines.
                    int refLength = articuloID.length();
                    if (refLength <= 12) {
                        sunmiPrinterService.setAlignment(1, null);

                        String refText = "REF:" + articuloID;
                        int refRealLength = refText.length();

                        int refFontSize;
                        // Font size shrinks as the reference grows: up to 5 characters gives 60, 6
                        // gives 55, 7 to 8 give 50, 9 to 10 give 40, and 11 to 12 give 35.
                        // Example: "AB1234" has length 6 and prints at 55.
                        if (refLength <= 5) {
                            refFontSize = 60;
                        } else if (refLength == 6) {
                            refFontSize = 55;
                            Log.d("PrintService", "检测到6位货号，设置特殊字体大小: " + refFontSize);
                        } else if (refLength <= 8) {
                            refFontSize = 50;
                        } else if (refLength <= 10) {
                            refFontSize = 40;
                        } else {
                            refFontSize = 35;
                        }

                        // Looks for W, M, m or w anywhere in the reference. The first match stops
                        // the scan.
                        boolean hasWideChar = false;
                        for (char c : articuloID.toCharArray()) {
                            if (c == 'W' || c == 'M' || c == 'm' || c == 'w') {
                                hasWideChar = true;
                                break;
                            }
                        }

                        // Wide letters take 5 points off only sizes above 40. Example: "WM12345"
                        // has length 7 and goes from 50 to 45. A 10-character reference with a W
                        // stays at 40.
                        if (hasWideChar && refFontSize > 40) {
                            refFontSize = refFontSize - 5;
                            Log.d("PrintService", "货号包含宽字符，字体调整为: " + refFontSize);
                        }

                        // refRealLength includes the four-character "REF:" prefix and is only
                        // logged. The size comes from the bare reference length.
                        Log.d("PrintService",
                                "REF行长度: " + refRealLength + ", 货号长度: " + refLength
                                        + ", 使用字体大小: " + refFontSize);

                        sunmiPrinterService.setFontSize(refFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText(refText + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    } else {
                        // Two-line form: a fixed 60-point "REF:" header, then the reference alone
                        // on its own line.
                        Log.d("PrintService", "货号较长，使用两行模式");
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(60, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.printText("REF:\n", null);

                        int secondLineFontSize;
                        // Second-line size for references over 12 characters: 13 to 15 give 50, 16
                        // to 18 give 30, 19 to 20 give 26, and over 20 give 24. Example: a
                        // 17-character reference prints at 30.
                        if (refLength > 20) {
                            secondLineFontSize = 24;
                        } else if (refLength > 18) {
                            secondLineFontSize = 26;
                        } else if (refLength > 15) {
                            secondLineFontSize = 30;
                        } else {
                            secondLineFontSize = 50;
                        }

                        Log.d("PrintService",
                                "两行模式货号长度: " + refLength + ", 第二行字体大小: " + secondLineFontSize);

                        sunmiPrinterService.setFontSize(secondLineFontSize, null);
                        sunmiPrinterService.printText(articuloID + "\n", null);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    // Adds lineSpacing40x30 blank lines between the reference and the price. A
                    // value of 0 or less adds none.
                    for (int line = 0; line < lineSpacing40x30; line++) {
                        sunmiPrinterService.printText("\n", null);
                    }

                    sunmiPrinterService.setFontSize(priceFontSize40x30, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    // Unlike the other 40x30 and small-label price steps, this one has a third
                    // branch, so a dual pair (1,1) still prints the retail price here.
                    if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    } else if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                } else {
                    Log.d("PrintService", "40*30mm使用标准模式打印");

                    // Standard 40x30 layout: centred store name, left-aligned product name,
                    // centred price, then a bitmap row and a barcode.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(26, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(20.0f, null);

                    String productNameToPrint = nombreES;
                    // Product name is cut to its first 28 characters for this narrow label.
                    // Longer-label layouts cut at 32.
                    if (productNameToPrint.length() > 28) {
                        productNameToPrint = productNameToPrint.substring(0, 28);
                    }
                    sunmiPrinterService.printText(productNameToPrint + "\n", null);

                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(priceFontSize40x30, null);

                    // Same two-branch price rule. A dual pair prints no price on this layout.
                    if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    // Decides what the text row shows and what the barcode encodes. If both values
                    // are longer than 10, the article text is hidden and the barcode is kept. If
                    // only the article id is long and the barcode is shorter than 10, the two are
                    // swapped. Example: articuloID "ABCDEFGHIJK" (11) and codigoBarra "12345"
                    // print "12345" as text and encode "ABCDEFGHIJK". A barcode of exactly 10
                    // characters triggers neither case.
                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "40*30标准模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        // Clearing showArticulo too keeps the bitmap from reserving the article
                        // slot for the emptied text.
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "40*30标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra
                                        + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    // Draws the article text, beizhu, special price, unit and currency into one
                    // row image. If no bitmap comes back, the row is skipped and the barcode still
                    // prints.
                    Bitmap horizontalBitmap = createHorizontalLayoutBitmap(articuloIDToPrint, beizhu,
                            showArticulo,
                            precioEspecial, unidadNombre, currencySymbol,
                            currencyPosition);
                    if (horizontalBitmap != null) {
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.printBitmap(horizontalBitmap, null);
                    }
                    // Prints the barcode from barcodeValue, which may be the swapped article id,
                    // with the arguments 1 and 30.
                    printLabelBarcodeAuto(barcodeValue, 1, 30);
                }

                // Closes the 40x30 label for both the simplified and the standard form.
                sunmiPrinterService.labelOutput();
            } else if (actualPrintMode == 2) {
                // 58x40 label layout, reached in mode 2 when smallLabel is neither 1 nor 2.
                sunmiPrinterService.labelLocate();

                // First tries to render the whole label as one image from every resolved setting,
                // including the labe pair, the captions and the per-mode font sizes. A non-null
                // bitmap replaces all the line-by-line steps below.
                Bitmap labelBitmap = createFullLabelBitmap58x40(discountLabelMode, storeName,
                        showStoreName, productNameLabel, nombreES, articuloID, beizhu, codigoBarra,
                        showArticulo, precioDetalle, precioMayor, labe1, labe2,
                        standardStoreNameFontSize, discountStoreNameFontSize, redLabelStoreNameFontSize,
                        discountProductNameFontSize, redLabelProductNameFontSize,
                        standardPriceFontSize, standardWholesalePriceFontSize,
                        standardPriceLabelFontSize, standardWholesaleLabelFontSize,
                        discountPriceFontSize, discountWholesaleFontSize, redLabelRetailPriceFontSize,
                        dualPriceLabelFontSize, dualRetailPriceLabel, dualMemberPriceLabel,
                        redLabelStoreNameFontFamily, redLabelStoreNameFontType);
                if (labelBitmap != null) {
                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.printBitmap(labelBitmap, null);
                    // Per the following log, this style call together with one line wrap flushes
                    // the bitmap with 0px line spacing before labelOutput.
                    sunmiPrinterService.setPrinterStyle(2003, 0);
                    sunmiPrinterService.lineWrap(1, null);
                    Log.d("PrintService", "Sunmi整张标签位图已用0px行距换行刷新，准备执行labelOutput");
                    sunmiPrinterService.labelOutput();
                    // This exit repeats the end-of-job steps and then returns, so the common tail
                    // below never runs for the bitmap path. hasPrinterBuffer is always false here
                    // because mode 2 never enters a buffer.
                    resetSunmiTextStyle();

                    if (hasPrinterBuffer) {
                        sunmiPrinterService.exitPrinterBuffer(true);
                    }
                    db.close();
                    result.success("Label printed successfully.");
                    return;

                } else {
                    if (discountLabelMode == 1) {
                        Log.d("PrintService", "58*40mm使用折扣标签模式打印，强制双价显示");

                        // The store-name style on/off calls bracket the store name only. Later
                        // lines start with that style off.
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountProductNameFontSize, null);

                        // Product name is cut to 32 characters and printed after the
                        // productNameLabel caption, on one line with no separator.
                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);

                        // The discount prices are drawn as one bitmap, the wholesale price struck
                        // through and the retail price at its own size. If that returns null, a
                        // text version follows.
                        Bitmap strikePriceBitmap = createStrikethroughPriceBitmap(
                                precioMayor, precioDetalle, discountPriceFontSize, discountWholesaleFontSize);

                        if (strikePriceBitmap != null) {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.printBitmap(strikePriceBitmap, null);
                        } else {
                            sunmiPrinterService.setAlignment(0, null);
                            sunmiPrinterService.setFontSize(discountWholesaleFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            // Text fallback: the wholesale price is wrapped in ✗ marks at the
                            // wholesale size, then the retail price is printed right-aligned at
                            // the discount size.
                            String wholesaleWithStrike = "✗" + precioMayor + "✗";
                            sunmiPrinterService.printText(wholesaleWithStrike + "\n", null);

                            sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                            sunmiPrinterService.setAlignment(2, null);
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        }

                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        // Same article and barcode swap rule as the 40x30 layout, with the same
                        // thresholds of over 10 and under 10.
                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        // Label modes finish with the reference bottom layout. Thermal modes use
                        // printUnifiedBottomLayout58x40 instead.
                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);
                    } else if (discountLabelMode == 2) {
                        Log.d("PrintService", "58*40mm使用红色标签模式打印");

                        // Only the red label in label mode prints a one-unit spacer bitmap before
                        // the store name. The thermal red branch has no spacer.
                        sunmiPrinterService.printBitmap(makeTopSpacer(1), null);

                        sunmiPrinterService.setFontSize(20f, null);

                        sunmiPrinterService.setAlignment(1, null);

                        Log.d("PrintService", "红色标签店铺名称字体设置 - 大小: " + redLabelStoreNameFontSize +
                                ", 类型: " + redLabelStoreNameFontType + ", 字体家族: " + redLabelStoreNameFontFamily);

                        // A family other than "default" is mapped to a font file name. If no file
                        // is found, the store name prints in the default font, in the style
                        // selected by font type 1.
                        if (!"default".equals(redLabelStoreNameFontFamily)) {
                            String fontFileName = getFontFileName(redLabelStoreNameFontFamily);
                            if (fontFileName != null) {
                                Log.d("PrintService", "设置自定义字体: " + fontFileName);
                                sunmiPrinterService.setFontName(fontFileName, null);
                                // The size is set after setFontName, so the store-name size
                                // applies with the custom font.
                                sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                                // 1 = bold, 2 = underline, 3 = bold and underline
                                switch (redLabelStoreNameFontType) {
                                    case 1:
                                        sunmiPrinterService.setPrinterStyle(1002, 1);
                                        break;
                                    case 2:
                                        sunmiPrinterService.setPrinterStyle(1006, 1);
                                        break;
                                    case 3:
                                        sunmiPrinterService.setPrinterStyle(1002, 1);
                                        sunmiPrinterService.setPrinterStyle(1006, 1);
                                        break;
                                }
                                // Prints the store name, or nothing when showStoreName is false.
                                // The styles set above are turned off just after it either way.
                                printStoreNameIfVisible(storeName, showStoreName);
                                // Both the 1002 and the 1006 styles are turned off whatever the
                                // font type was, so a type-3 name can't leave underline on for the
                                // product name.
                                sunmiPrinterService.setPrinterStyle(1002, 2);
                                sunmiPrinterService.setPrinterStyle(1006, 2);
                                // Puts the default font back, so the product name and prices don't
                                // inherit the store-name font.
                                sunmiPrinterService.setFontName("default", null);
                            } else {
                                Log.w("PrintService", "未找到字体文件，使用默认字体: " + redLabelStoreNameFontFamily);
                                sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                printStoreNameIfVisible(storeName, showStoreName);
                                sunmiPrinterService.setPrinterStyle(1002, 2);
                            }
                        } else {
                            // Default family: same type switch as the custom-font branch but with
                            // no font change. A type outside 1 to 3 sets no style.
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            switch (redLabelStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                        }

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(redLabelProductNameFontSize, null);

                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        // In dual-price mode (1,1), the product-name line is skipped. The name
                        // goes to the dual-price helper with the article id instead.
                        if (!(labe1 == 1 && labe2 == 1)) {
                            sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                        }

                        sunmiPrinterService.setAlignment(1, null);

                        sunmiPrinterService.setFontSize(redLabelRetailPriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);

                        // Turns the style off before the dual helper and back on after it, so the
                        // helper draws in its own style and the shared reset after the if-chain
                        // still finds the style on.
                        if (labe1 == 1 && labe2 == 1) {
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            printPhotoStyleDualPrice(articuloID, productNameToPrint, dualRetailPriceLabel, precioDetalle,
                                    dualMemberPriceLabel, precioMayor,
                                    redLabelProductNameFontSize, redLabelRetailPriceFontSize, dualPriceLabelFontSize);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                        } else if (labe1 == 2 && labe2 != 2) {
                            // Red labels print either single price at the red retail size. Only
                            // the standard layout switches size for wholesale.
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        } else if (labe2 == 2 && labe1 != 2) {
                            sunmiPrinterService.printText(precioMayor + "\n", null);
                        }
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "红色标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);

                    } else {

                        // Standard 58x40 label: store name at its configured size, then the
                        // product name at a fixed 24 points.
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(24, null);

                        String productNameToPrint = nombreES;
                        if (productNameToPrint.length() > 32) {
                            productNameToPrint = productNameToPrint.substring(0, 32);
                        }
                        if (!(labe1 == 1 && labe2 == 1)) {
                            sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                        }

                        sunmiPrinterService.setAlignment(1, null);
                        sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);

                        // The standard dual layout passes separate sizes for each price and for
                        // each caption printed above it, unlike the red dual layout, which shares
                        // one price size.
                        if (labe1 == 1 && labe2 == 1) {
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            printStandardDualPriceWithLabelsAbove(articuloID, productNameToPrint, dualRetailPriceLabel,
                                    precioDetalle, dualMemberPriceLabel, precioMayor,
                                    standardPriceFontSize, standardWholesalePriceFontSize,
                                    standardPriceLabelFontSize, standardWholesaleLabelFontSize);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                        } else if (labe1 == 2 && labe2 != 2) {
                            sunmiPrinterService.printText(precioDetalle + "\n", null);
                        } else if (labe2 == 2 && labe1 != 2) {
                            // A wholesale-only price uses its own size. A retail-only price keeps
                            // standardPriceFontSize.
                            sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                            sunmiPrinterService.printText(precioMayor + "\n", null);
                        }
                        sunmiPrinterService.setPrinterStyle(1002, 2);

                        boolean articuloTooLong = articuloID.length() > 10;
                        boolean codeTooShort = codigoBarra.length() < 10;
                        boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                        String articuloIDToPrint = articuloID;
                        String barcodeValue = codigoBarra;

                        if (bothTooLong) {
                            Log.d("PrintService", "标准标签模式：货号和条码都大于10位，隐藏货号显示");
                            articuloIDToPrint = "";
                            barcodeValue = codigoBarra;
                            showArticulo = false;
                        } else if (articuloTooLong && codeTooShort) {
                            Log.d("PrintService",
                                    "标准标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                            articuloIDToPrint = codigoBarra;
                            barcodeValue = articuloID;
                        }

                        printReferenceBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                                precioEspecial, unidadNombre,
                                currencySymbol, currencyPosition);

                    }
                }
                // Closes the fallback 58x40 label for all three label modes.
                sunmiPrinterService.labelOutput();
            } else if (actualPrintMode == 0) {
                // Thermal (mode 0) layouts mirror the label ones but write into the printer
                // buffer, end with paper feeds instead of labelOutput, and use the unified bottom
                // layout.
                if (discountLabelMode == 1) {
                    Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印，强制启用双价显示");

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(discountStoreNameFontSize, null);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(discountProductNameFontSize, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    // Unlike the red and standard layouts, discount mode always prints the
                    // product-name line, because labe1/labe2 never select the dual layout here.
                    sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);

                    Bitmap strikePriceBitmap = createStrikethroughPriceBitmap(
                            precioMayor, precioDetalle, discountPriceFontSize, discountWholesaleFontSize);

                    if (strikePriceBitmap != null) {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.printBitmap(strikePriceBitmap, null);
                    } else {
                        sunmiPrinterService.setAlignment(0, null);
                        sunmiPrinterService.setFontSize(discountWholesaleFontSize, null);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                        String wholesaleWithStrike = "✗" + precioMayor + "✗";
                        sunmiPrinterService.printText(wholesaleWithStrike + "\n", null);

                        sunmiPrinterService.setFontSize(discountPriceFontSize, null);
                        sunmiPrinterService.setAlignment(2, null);
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    }

                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏折扣标签模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏折扣标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    // Prints the article, beizhu, special price, unit and barcode block for
                    // thermal paper with the possibly swapped values.
                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // A blank 24-point line, then two line wraps, feed the paper past the printed
                    // block.
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                } else if (discountLabelMode == 2) {
                    Log.d("PrintService", "58*40mm小票纸模式使用红色标签模式打印");

                    // The red thermal layout has no top spacer and otherwise follows the red label
                    // layout's font-family and font-type handling.
                    sunmiPrinterService.setAlignment(1, null);

                    Log.d("PrintService", "红色标签小票纸模式店铺名称字体设置 - 大小: " + redLabelStoreNameFontSize +
                            ", 类型: " + redLabelStoreNameFontType + ", 字体家族: " + redLabelStoreNameFontFamily);

                    if (!"default".equals(redLabelStoreNameFontFamily)) {
                        String fontFileName = getFontFileName(redLabelStoreNameFontFamily);
                        if (fontFileName != null) {
                            Log.d("PrintService", "小票纸模式设置自定义字体: " + fontFileName);
                            sunmiPrinterService.setFontName(fontFileName, null);
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            switch (redLabelStoreNameFontType) {
                                case 1:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    break;
                                case 2:
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                                case 3:
                                    sunmiPrinterService.setPrinterStyle(1002, 1);
                                    sunmiPrinterService.setPrinterStyle(1006, 1);
                                    break;
                            }
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                            sunmiPrinterService.setPrinterStyle(1006, 2);
                            sunmiPrinterService.setFontName("default", null);
                        } else {
                            Log.w("PrintService", "小票纸模式未找到字体文件，使用默认字体: " + redLabelStoreNameFontFamily);
                            sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                            sunmiPrinterService.setPrinterStyle(1002, 1);
                            printStoreNameIfVisible(storeName, showStoreName);
                            sunmiPrinterService.setPrinterStyle(1002, 2);
                        }
                    } else {
                        sunmiPrinterService.setFontSize(redLabelStoreNameFontSize, null);
                        switch (redLabelStoreNameFontType) {
                            case 1:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                break;
                            case 2:
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                            case 3:
                                sunmiPrinterService.setPrinterStyle(1002, 1);
                                sunmiPrinterService.setPrinterStyle(1006, 1);
                                break;
                        }
                        printStoreNameIfVisible(storeName, showStoreName);
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        sunmiPrinterService.setPrinterStyle(1006, 2);
                    }

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(redLabelProductNameFontSize, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    if (!(labe1 == 1 && labe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(redLabelRetailPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printPhotoStyleDualPrice(articuloID, productNameToPrint, dualRetailPriceLabel, precioDetalle,
                                dualMemberPriceLabel, precioMayor,
                                redLabelProductNameFontSize, redLabelRetailPriceFontSize, dualPriceLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏红色标签模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏红色标签模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // No font size is set before this blank line, so it uses whatever size the
                    // bottom layout left set.
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                } else {
                    // Standard thermal layout, identical in content to the standard label
                    // fallback.
                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);
                    sunmiPrinterService.setFontSize(standardStoreNameFontSize, null);
                    printStoreNameIfVisible(storeName, showStoreName);
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    sunmiPrinterService.setAlignment(0, null);
                    sunmiPrinterService.setFontSize(24, null);

                    String productNameToPrint = nombreES;
                    if (productNameToPrint.length() > 32) {
                        productNameToPrint = productNameToPrint.substring(0, 32);
                    }
                    if (!(labe1 == 1 && labe2 == 1)) {
                        sunmiPrinterService.printText(productNameLabel + productNameToPrint + "\n", null);
                    }

                    sunmiPrinterService.setAlignment(1, null);
                    sunmiPrinterService.setFontSize(standardPriceFontSize, null);
                    sunmiPrinterService.setPrinterStyle(1002, 1);

                    if (labe1 == 1 && labe2 == 1) {
                        sunmiPrinterService.setPrinterStyle(1002, 2);
                        printStandardDualPriceWithLabelsAbove(articuloID, productNameToPrint, dualRetailPriceLabel,
                                precioDetalle, dualMemberPriceLabel, precioMayor,
                                standardPriceFontSize, standardWholesalePriceFontSize,
                                standardPriceLabelFontSize, standardWholesaleLabelFontSize);
                        sunmiPrinterService.setPrinterStyle(1002, 1);
                    } else if (labe1 == 2 && labe2 != 2) {
                        sunmiPrinterService.printText(precioDetalle + "\n", null);
                    } else if (labe2 == 2 && labe1 != 2) {
                        sunmiPrinterService.setFontSize(standardWholesalePriceFontSize, null);
                        sunmiPrinterService.printText(precioMayor + "\n", null);
                    }
                    sunmiPrinterService.setPrinterStyle(1002, 2);

                    boolean articuloTooLong = articuloID.length() > 10;
                    boolean codeTooShort = codigoBarra.length() < 10;
                    boolean bothTooLong = articuloID.length() > 10 && codigoBarra.length() > 10;

                    String articuloIDToPrint = articuloID;
                    String barcodeValue = codigoBarra;

                    if (bothTooLong) {
                        Log.d("PrintService", "热敏标准模式：货号和条码都大于10位，隐藏货号显示");
                        articuloIDToPrint = "";
                        barcodeValue = codigoBarra;
                        showArticulo = false;
                    } else if (articuloTooLong && codeTooShort) {
                        Log.d("PrintService",
                                "热敏标准模式：货号长度>10且条码长度<10，调换显示值 - 左侧显示:" + codigoBarra + ", 右侧显示:" + articuloID);
                        articuloIDToPrint = codigoBarra;
                        barcodeValue = articuloID;
                    }

                    printUnifiedBottomLayout58x40(articuloIDToPrint, beizhu, barcodeValue, showArticulo,
                            precioEspecial, unidadNombre,
                            currencySymbol, currencyPosition);
                    // Same 24-point blank line and two-line feed as the discount thermal layout.
                    sunmiPrinterService.setFontSize(24, null);
                    sunmiPrinterService.printText("\n", null);
                    sunmiPrinterService.lineWrap(2, null);
                    Log.d("PrintService", "Sunmi标准热敏上下信息区及统一条码完成，换行并走纸2行");
                }
            }

            // Common end-of-job path for every branch except the full-bitmap return: reset the
            // style, close any buffer, close the database, answer success.
            resetSunmiTextStyle();
            // exitPrinterBuffer runs only for thermal jobs, matching the enterPrinterBuffer call
            // made earlier, with true so the buffered job is sent to print.
            if (hasPrinterBuffer) {
                sunmiPrinterService.exitPrinterBuffer(true);
            }
            db.close();
            // This success message is the same one the bitmap return uses, so the caller can't
            // tell which path printed.
            result.success("Label printed successfully.");
        } catch (Exception e) {
            // The exception and its stack trace are logged, and its message is returned to Flutter
            // under the PRINT_ERROR code.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }
}
