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
package com.example.mistoer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Because the class is a FlutterActivity, the method can call openOrCreateDatabase and use
 * MODE_PRIVATE directly, since both come from the activity's Context.
 */
public class HiposActivity extends FlutterActivity {

    /**
     * Every printing branch dereferences this field, so it must be non-null before
     * handlePrintLabelInternal runs. If it is null, the NullPointerException lands in the outer
     * catch and the caller receives PRINT_ERROR.
     */
    private PrinterManager manager;

    /**
     * The result is always settled exactly once: success after the chosen branch finishes, or
     * PRINT_ERROR from the outer catch. Each argument is cast to String or Integer, so an argument
     * of another type throws ClassCastException into that catch before anything is printed.
     */
    private void handlePrintLabelInternal(MethodCall call, MethodChannel.Result result) {
        try {
            String nameEs = (String) call.argument("productNumberLabel");
            // nameEn is later concatenated directly in front of the product name with no
            // separator, so any spacing must already be part of this value.
            String nameEn = (String) call.argument("productNameLabel");

            String price1 = (String) call.argument("retailPriceLabel");
            String price2 = (String) call.argument("memberPriceLabel");
            // price3 and price4 are used in two ways. The raw values, possibly null and untrimmed,
            // go to printPhotoStyleDualPriceHipos. The trimmed copies below serve as text prefixes
            // in the discount and standard layouts.
            String price3 = (String) call.argument("dualRetailPriceLabel");
            String price4 = (String) call.argument("dualMemberPriceLabel");

            // 处理双价格标签：null 视为空串，并去除多余的空格
            String dualRetailLabel = price3 == null ? "" : price3.trim();
            String dualMemberLabel = price4 == null ? "" : price4.trim();

            // Most branches call sku.length() and barcode.length() without a null check, so a
            // missing articuloID or codigoBarra ends in the outer catch as PRINT_ERROR.
            String sku = (String) call.argument("articuloID");
            String esProductName = (String) call.argument("nombreES");
            String barcode = (String) call.argument("codigoBarra");

            String price = (String) call.argument("precioDetalle");

            String wholeSalePrice = (String) call.argument("precioMayor");
            // specialPrice and unitName only matter when the article id is hidden, where they form
            // the bottom text such as "3.50/kg".
            String specialPrice = (String) call.argument("precioEspecial");
            String unitName = (String) call.argument("unidadNombre");
            // A null, 0 or 7 value leaves the labe pair untouched; only 1 to 6 triggers the tier
            // rule further down.
            Integer quantityPriceLevel = (Integer) call.argument("quantityPriceLevel");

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
                    cursor.close();
                }
                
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
                    basicCursor.close();
                }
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
                   modeCursor.close();
               }
               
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
                       String esc0_2Label = "REF:" + sku;
                       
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
                       
                       Log.d("PrintService", "REF行长度: " + esc0_2Label.length() + ", 货号长度: " + skuLength + ", 使用字体大小: " + fontSize);
                       setFontSize(fontSize);
                       setBold(true);
                       manager.PrintChars(esc0_2Label + "\n");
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
              int topSpacing = manager.PrintBackDot(100);
              // Ticket paper starts by pulling back 100 dots instead of opening a label sequence.
              // The value returned is only logged.
              Log.d("PrintService", "小票纸打印前回退 100 dots，结果: " + topSpacing);
              
              // The discount layout prints both prices no matter what the labe pair holds.
              if (discountLabelMode == 1) {
                  // 折扣标签模式：强制启用双价显示
                  Log.d("PrintService", "58*40mm小票纸模式使用折扣标签模式打印（标签排版），强制启用双价显示");
                  
                  // The store name is printed as an image at the discount-specific size.
                  printStoreNameAsImage(storeName, discountStoreNameFontSize58x40);
                  
                  // 商品名称单独一行，前面加商品名称标签
                  setAlignment(0);  // 左对齐
                  // Names longer than 32 characters are cut to 32, and nameEn is prepended without
                  // a separator.
                  String displayName = esProductName.length() > 32 ? esProductName.substring(0, 32) : esProductName;
                  printProductNameAsImage(nameEn + displayName, discountProductNameFontSize58x40);
                  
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
                      // The pair (1,1) uses the dual-price layout, which receives the raw price3
                      // and price4 labels and the price strings as received. Any other pair prints
                      // the name as text followed by at most one price image. That price is also
                      // unformatted, so no currency symbol is added here.
                      printPhotoStyleDualPriceHipos(sku, displayEsName, price3, price, price4, wholeSalePrice, doubleRowProductNameFontSize, doubleRowPriceFontSize, dualPriceLabelFontSize);
                  } else {
                      // The product name prints as plain text at the red-label size, prefixed by
                      // nameEn.
                      setAlignment(0);
                      setFontSize(doubleRowProductNameFontSize);
                      manager.PrintChars(nameEn + displayEsName + "\n");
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
                  printProductNameAsImage(nameEn + displayEsName, standardProductNameFontSize);
                  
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
                   // nameEn.
                   printProductNameAsImage(nameEn + displayName, discountProductNameFontSize58x40);
                   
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
                       printPhotoStyleDualPriceHipos(sku, displayEsName, price3, price, price4, wholeSalePrice, doubleRowProductNameFontSize, doubleRowPriceFontSize, dualPriceLabelFontSize);
                   } else {
                       setAlignment(0);
                       setFontSize(doubleRowProductNameFontSize);
                       manager.PrintChars(nameEn + displayEsName + "\n");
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
                   printProductNameAsImage(nameEn + displayEsName, standardProductNameFontSize);
                   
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

            result.success("Label printed successfully.");
        } catch (Exception e) {
            // This catch handles cast failures, database errors, null product fields and printer
            // exceptions alike. The message passed to Flutter may read "null" when the exception
            // carries no message.
            Log.e("PrintError", "Failed to print label: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "Failed to print label: " + e.getMessage(), null);
        }
    }

}
