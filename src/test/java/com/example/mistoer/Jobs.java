package com.example.mistoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    static Start.Reply call(Activity activity, String channel, String method, Object arguments) {
        return Start.call(activity, channel, method, arguments, null);
    }

    static String paper(File folder, String device) throws Exception {
        File file = new File(folder, device + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void assertInstallApkOpensTheInstaller(Activity activity) throws Exception {
        assertEquals("FILE_NOT_FOUND", call(activity, "install", "installApk",
                args("filePath", "/nowhere/app.apk", "fileName", "app.apk")).code);

        // Each test has its own folders, but FileProvider keeps the roots that it found first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File apk = new File(activity.getFilesDir(), "app.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        call(activity, "install", "installApk", args("filePath", apk.getPath(), "fileName", "app.apk"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.example.mistoer.provider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    static void assertScannerAppAnswersStartScan(Activity activity) {
        Start.Reply scan = call(activity, "scan", "startScan", null);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.summi.scan", scanner.getAction());
        assertFalse(scan.answered);

        HashMap<String, Object> code = new HashMap<>();
        code.put("VALUE", "8412345678912");
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("data", new ArrayList<>(List.of(code))));
        assertEquals("8412345678912", scan.value);
    }

    static void assertMulticastLockHeldBetweenAcquireAndRelease(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals(true, call(activity, "lan_discovery", "acquireMulticastLock", null).value);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertEquals(true, call(activity, "lan_discovery", "releaseMulticastLock", null).value);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    /** The start adds the later columns to an older prints table, with their defaults, keeping its row. */
    static void assertStartAddsMissingPrintsColumns(Class<? extends Activity> activityClass) throws Exception {
        SQLiteDatabase old = Start.openDatabase();
        old.execSQL("DROP TABLE prints");
        old.execSQL("CREATE TABLE prints (id INTEGER PRIMARY KEY, store_name TEXT)");
        old.execSQL("INSERT INTO prints (id, store_name) VALUES (?, ?)", new Object[] {1, "Tienda"});
        Start.launch(activityClass);
        Cursor row = old.rawQuery("SELECT store_name_font_size_40x30, discount_label_mode, show_store_name, "
                + "dual_price_label_font_size, discount_wholesale_price_font_size, standard_wholesale_price_font_size, "
                + "standard_retail_price_label_font_size, standard_wholesale_price_label_font_size, store_name "
                + "FROM prints WHERE id = 1", null);
        assertTrue(row.moveToFirst());
        int[] defaults = {24, 0, 1, 30, 40, 80, 30, 30};
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], row.getInt(i));
        }
        assertEquals("Tienda", row.getString(8));
        row.close();
    }
}
