/*
 * Prints images sent over a Flutter method channel through a PrinterManager, and can also draw a
 * simple bar image or a blank spacer as bitmaps. A print request first passes the printer
 * pre-check and then a storage-permission check. If permission is missing, the call and its result
 * are parked in two fields and permission is requested. Otherwise the internal handler decodes the
 * bytes, sets alignment, prints, feeds back, and replies on the result with success or an error
 * code.
 */
package com.example.mistoer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import com.rsk.printerlibrary.PrinterManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class HiposActivity extends FlutterActivity {
        /**
         * Printer handle used by the print path; any exception it throws, including one from a
         * null handle, becomes the EXCEPTION error.
         */
        private PrinterManager manager;
        /**
         * With pendingPrintResult, holds a print request stopped for missing storage permission;
         * both are set only in handlePrintImageBytes and nothing here clears them, so a newer
         * stalled request replaces an older one.
         */
        private MethodCall pendingPrintCall;
        private MethodChannel.Result pendingPrintResult;

        private static class WoyouConsts {
            public static final int ENABLE = 1;
            public static final int DISABLE = 0;
            public static final  int ENABLE_BOLD = 8;
            public static final  int ENABLE_ILALIC = 0b001;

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

                // Each character is drawn as an 8-module pattern
                int numModules = data.length() * 8;
                // Spreads all modules over the full 300px, without subtracting the quiet zone or
                // the half-module gaps, so the right-edge checks can cut off the last modules.
                // Example: "A1" gives 16 modules of 18.75px. Empty data divides by zero, which in
                // float gives infinity rather than an exception; the loop then doesn't run and
                // only empty text is drawn.
                float moduleWidth = (float) width / numModules;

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

    private void installApk(String apkPath, String packageName, MethodChannel.Result result) {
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
                // fields instead.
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
