/*
 * Helpers and shared checks for the activity tests. The helpers build call arguments, write rows
 * into the prints, possettings, sale_summary and sale_details tables, send calls without printing
 * the reply, and read a device's printer output file. The shared checks cover install, scan,
 * multicast lock, receipt and schema-migration behaviour. Each check takes an activity that
 * Start.launch has already set up and a database that Start.createDatabase has created.
 */
package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the activities' tests share: call arguments, the paper, and the jobs that the activities do alike. */
final class Jobs {
    private Jobs() {
    }

    /**
     * Arguments are read in key-value pairs; for example args("a", 1, "b", 2) gives {a=1, b=2}. An
     * odd count throws ArrayIndexOutOfBoundsException on the last key, a key that is not a String
     * throws ClassCastException, and a repeated key keeps its last value.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> label() {
        return args("articuloID", "A1001", "nombreES", "Taza", "codigoBarra", "8412345678905",
                "precioDetalle", "7.50", "precioMayor", "6.00", "precioEspecial", "", "unidadNombre", "UND");
    }

    /**
     * INSERT OR REPLACE deletes and rewrites row 1, so each call leaves exactly one settings row.
     * Any other prints column goes back to its default rather than keeping an earlier value.
     */
    static void printSettings(SQLiteDatabase db, int printMode, int labelSize) {
        db.execSQL("INSERT OR REPLACE INTO prints (id, store_name, print_mode, small_labe) VALUES (1, ?, ?, ?)",
                new Object[] {"Tienda", printMode, labelSize});
    }

    /** Sale S1 as the Flutter side stores it: 2 x 10.00, 10 % off, 18.00 to pay, 20.00 paid. */
    static void sale(SQLiteDatabase db) {
        // These are plain INSERTs, so calling sale twice on one database fails on the repeated id
        // 1 row.
        db.execSQL("INSERT INTO possettings (id, store_name, show_store_name) VALUES (1, ?, 1)", new Object[] {"Tienda"});
        // Change is 20.0 paid minus 18.0 final, which is 2.0, and the 10 percent discount takes
        // the 20.0 original down to 18.0.
        db.execSQL("INSERT INTO sale_summary (sale_order_number, original_amount, final_amount, total_payment, "
                + "change_amount, discount_percentage, operator, created_at, total_quantity) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"S1", 20.0, 18.0, 20.0, 2.0, 10, "Ana", "2026-12-16T10:15:30.000", 2});
        // A single detail line of 2 times 10.0 makes up the 20.0 original amount.
        db.execSQL("INSERT INTO sale_details (sale_order_number, sequence, article_id, name, quantity, unit_price, discount) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {"S1", 1, "A1001", "Taza", 2, 10.0, 0});
    }

    /** printReceipt on the print channel prints the sale that the call carries. */
    static void assertPrintReceiptTakesTheCallsArguments(Activity activity, File paper, String device) throws Exception {
        Map<String, Object> item = args("name", "Vaso", "quantity", 2, "price", 9.0, "amount", 18.0);
        assertEquals("打印成功", call(activity, "print", "printReceipt", args("saleOrderNumber", "S7", "storeName", "Tienda",
                "dateTime", "2026-12-16 11:05", "items", new ArrayList<>(List.of(item)), "totalAmount", 18.0,
                "paidAmount", 20.0, "changeAmount", 2.0, "operator", "Luis")).value);
        // The line lists name, quantity, price and amount, with prices written to two decimals, so
        // 9.0 becomes 9.00 and 18.0 becomes 18.00.
        assertTrue(paper(paper, device).contains("Vaso       2     9.00    18.00"));
        assertTrue(paper(paper, device).contains("找零: 2.00"));
    }

    static Start.Reply call(Activity activity, String channel, String method, Object arguments) {
        // With a null name, Start.Reply does not print itself, so test output stays quiet.
        return Start.call(activity, channel, method, arguments, null);
    }

    static String paper(File folder, String device) throws Exception {
        // Output is looked for at folder/<device>.txt, for example hipos_k60.txt.
        File file = new File(folder, device + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void assertInstallApkOpensTheInstaller(Activity activity) throws Exception {
        // ApkInstaller answers FILE_NOT_FOUND when the path does not exist, before any intent is
        // built.
        assertEquals("FILE_NOT_FOUND", call(activity, "install", "installApk",
                args("filePath", "/nowhere/app.apk", "fileName", "app.apk")).code);

        // Each test has its own folders, but FileProvider keeps the roots that it found first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The static cache map is reached by reflection and cleared, so the current test's files
        // folder is resolved again.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File apk = new File(activity.getFilesDir(), "app.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // No reply is checked, because on success ApkInstaller answers nothing and kills the
        // process instead.
        call(activity, "install", "installApk", args("filePath", apk.getPath(), "fileName", "app.apk"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        // The authority is the package name plus ".provider", as ApkInstaller builds it.
        assertEquals("com.example.mistoer.provider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Robolectric records the kill instead of ending the test JVM, so it can be checked here.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    static void assertScannerAppAnswersStartScan(Activity activity) {
        Start.Reply scan = call(activity, "scan", "startScan", null);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.summi.scan", scanner.getAction());
        // The call stays unanswered until the scanner activity returns its result.
        assertFalse(scan.answered);

        HashMap<String, Object> code = new HashMap<>();
        code.put("VALUE", "8412345678912");
        // The result carries a list of maps under "data", and the code sits under "VALUE";
        // Start.answerAsUser builds the same shape.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(List.of(code))));
        assertEquals("8412345678912", scan.value);

        Start.Reply cancelled = call(activity, "scan", "startScan", null);
        // A cancelled scan with no data still answers the call, but with no value.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    static void assertMulticastLockHeldBetweenAcquireAndRelease(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals(true, call(activity, "lan_discovery", "acquireMulticastLock", null).value);
        // The WifiManager shadow counts held locks, so 1 after acquire and 0 after release show a
        // single lock being taken and then let go.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals(true, call(activity, "lan_discovery", "releaseMulticastLock", null).value);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    /** The start adds the later columns to an older prints table, with their defaults, keeping its row. */
    static void assertStartAddsMissingPrintsColumns(Class<? extends Activity> activityClass) throws Exception {
        // This opens the wktech.db that the test's setup created, through the application context.
        SQLiteDatabase old = Start.openDatabase();
        // The table is rebuilt with only id and store_name so that it looks like an older schema,
        // and it keeps one row.
        old.execSQL("DROP TABLE prints");
        old.execSQL("CREATE TABLE prints (id INTEGER PRIMARY KEY, store_name TEXT)");
        old.execSQL("INSERT INTO prints (id, store_name) VALUES (?, ?)", new Object[] {1, "Tienda"});
        // A second launch runs the migration; Start.launch joins the wktech-db-migration thread
        // before returning, so the new columns exist when they are queried.
        Start.launch(activityClass);
        Cursor row = old.rawQuery("SELECT store_name_font_size_40x30, discount_label_mode, show_store_name, "
                + "dual_price_label_font_size, discount_wholesale_price_font_size, standard_wholesale_price_font_size, "
                + "standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, store_name "
                + "FROM prints WHERE id = 1", null);
        assertTrue(row.moveToFirst());
        // The defaults match the first eight selected columns in order, for example 24 for
        // store_name_font_size_40x30.
        int[] defaults = {24, 0, 1, 30, 40, 80, 30, 30};
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], row.getInt(i));
        }
        // Index 8 is store_name, which shows the old row survived the migration.
        assertEquals("Tienda", row.getString(8));
        row.close();
    }
}
