/*
 * Drives Nf5502Activity under Robolectric through its Flutter method channels and checks what
 * reaches the printer's paper, the error codes for missing settings, refused modes and paper out,
 * and the serial, scanner, installer, multicast and driver channels. Each test sends a method over
 * a named channel with call and inspects the returned Start.Reply. It reads printed output back
 * with paper from the temporary folder named by printer.out. That output builds up across calls
 * within a test, so checks either search the whole text or cut off what was there before.
 */
package com.example.mistoer;

import static com.example.mistoer.Jobs.args;
import static com.example.mistoer.Jobs.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class Nf5502ActivityTest {
    @Rule
    public TemporaryFolder out = new TemporaryFolder();
    private Nf5502Activity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        System.setProperty("printer.out", out.getRoot().getPath());
        Start.createDatabase(null);
        activity = Start.launch(Nf5502Activity.class).get();
        db = activity.openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
        // Both getSerial and getDeviceSerial are expected to answer this Android ID, whatever the
        // permission outcome below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        // Clearing both properties keeps a paper-out setting from making the next test's prints
        // fail.
        System.clearProperty("printer.out");
        System.clearProperty("printer.paper");
    }

    private Start.Reply call(String channel, String method, Object arguments) {
        return Jobs.call(activity, channel, method, arguments);
    }

    private String paper() throws Exception {
        return Jobs.paper(out.getRoot(), "nf5502");
    }

    @Test
    public void printLabelPrints58x40OnReceiptPaperAnd40x30OnLabelPaper() throws Exception {
        // With these settings the job prints a 384-dot-wide bitmap and no mark line; with (2, 2)
        // below it gains the "mark" line that PrintUtil.printGoToNextMark writes.
        Jobs.printSettings(db, 0, 3);
        assertEquals("打印成功", call("print", "printLabel", label()).value);
        assertTrue(paper().contains("[bitmap 384x"));
        assertFalse(paper().contains("mark"));

        Jobs.printSettings(db, 2, 2);
        assertEquals("打印成功", call("print", "printLabel", label()).value);
        assertTrue(paper().contains("mark"));
    }

    @Test
    public void printLabelOn58x40TakesTheQuantityPriceLevel() throws Exception {
        Jobs.printSettings(db, 0, 3);
        Map<String, Object> label = label();
        label.put("quantityPriceLevel", 1);
        call("print", "printLabel", label);
        String retailOnly = paper();
        label.put("quantityPriceLevel", 2);
        call("print", "printLabel", label);
        // paper() returns everything printed so far, so the second job is the text after the first
        // job's length.
        String bothPrices = paper().substring(retailOnly.length());
        // Removing the " nf5502-" number tokens leaves only the printed content, so the two price
        // levels must print something different.
        assertNotEquals(retailOnly.replaceAll(" nf5502-\\d+", ""), bothPrices.replaceAll(" nf5502-\\d+", ""));
    }

    @Test
    public void printLabelFailsWithoutSettingsOnReceiptPaperFor40x30AndWithoutPaper() throws Exception {
        // No settings row has been written yet, so the label call fails on the database before
        // anything prints.
        assertEquals("DB_ERROR", call("print", "printLabel", label()).code);

        Jobs.printSettings(db, 0, 2);
        // Settings (0, 2) are refused as a label mode, while a receipt on the same settings still
        // prints.
        assertEquals("UNSUPPORTED_MODE", call("print", "printLabel", label()).code);
        Jobs.sale(db);
        assertEquals("Impresión exitosa", call("POSprint", "printReceipt", args("saleOrderNumber", "S1")).value);

        Jobs.printSettings(db, 0, 3);
        // With printer.paper set to out, PrintUtil runs none of its queued jobs and reports code
        // 3, which the activity answers as PRINT_NOPAPER; the paper must stay exactly as before.
        System.setProperty("printer.paper", "out");
        String receipt = paper();
        assertEquals("PRINT_NOPAPER", call("print", "printLabel", label()).code);
        assertEquals(receipt, paper());
    }

    @Test
    public void printReceiptPrintsTheSaleOnEachChannelInItsLanguage() throws Exception {
        Jobs.sale(db);
        // The same sale prints on all three channels; with es and ES the amounts use a decimal
        // comma and a trailing euro sign.
        for (String channel : new String[] {"print", "POSprint", "listprint"}) {
            assertEquals("Impresión exitosa", call(channel, "printReceipt",
                    args("saleOrderNumber", "S1", "languageCode", "es", "countryCode", "ES")).value);
        }
        assertTrue(paper().contains("Taza"));
        assertTrue(paper().contains("Total final:  18,00€"));
        assertTrue(paper().contains("Descuento(10%): -2,00€"));

        // With languageCode zh and no country, the labels are Chinese and the decimal separator is
        // a point.
        call("POSprint", "printReceipt", args("saleOrderNumber", "S1", "languageCode", "zh"));
        assertTrue(paper().contains("折后合计:    18.00€"));
    }

    @Test
    public void printReceiptRefusesAMissingOrUnknownSale() {
        assertEquals("INVALID_ARGUMENT", call("POSprint", "printReceipt", args("languageCode", "es")).code);
        assertEquals("NOT_FOUND", call("POSprint", "printReceipt", args("saleOrderNumber", "S9")).code);
    }

    @Test
    public void checkPrinterStatusAnswersReady() {
        assertEquals(true, call("POSprint", "checkPrinterStatus", null).value);
    }

    @Test
    public void getSerialAsksForPhoneStateThenAnswersWhenGrantedOrDenied() {
        // Without READ_PHONE_STATE the activity requests it and leaves the reply unanswered until
        // the permission result arrives.
        Start.Reply serial = call("serial", "getSerial", null);
        assertFalse(serial.answered);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeding the result back with the last request's code completes the pending reply.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("a1b2c3d4", serial.value);

        Start.Reply deviceSerial = call("serial", "getDeviceSerial", null);
        // A denial also answers with the Android ID rather than an error.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("a1b2c3d4", deviceSerial.value);

        // Once the permission is granted, getSerial answers at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a1b2c3d4", call("serial", "getSerial", null).value);
    }

    @Test
    public void installApkOpensTheInstallerForAnExistingFile() throws Exception {
        Jobs.assertInstallApkOpensTheInstaller(activity);
    }

    @Test
    public void scansFromTheScannerBroadcastAndFromKeyInputReachDart() {
        // startScan answers an empty string straight away; scanned codes reach Dart later as
        // onScanResult calls on the scan channel.
        assertEquals("", call("scan", "startScan", null).value);
        activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "8412345678905"));
        // Runs the main looper so the broadcast receiver delivers the barcode before the key
        // events.
        Start.idle();

        // The digit keys are collected until ENTER, so 4, 2, ENTER sends "42" as the second
        // message.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        // sentToDart keeps, in order and per channel, what native code sent through
        // DartExecutor.send.
        var sent = Start.dart(activity).sentToDart.get("com.example.mistoer/scan");
        assertEquals("onScanResult", sent.get(0).method);
        assertEquals("8412345678905", sent.get(0).arguments);
        assertEquals("42", sent.get(1).arguments);
    }

    @Test
    public void multicastLockIsHeldBetweenAcquireAndRelease() {
        Jobs.assertMulticastLockHeldBetweenAcquireAndRelease(activity);
    }

    @Test
    public void printerDriverChannelNamesTheDevice() {
        assertEquals("nf5502", call("printer_driver", "getPrinterDriver", null).value);
        // Only getPrinterDriver is handled; setPrinterDriver answers notImplemented, and a later
        // get still succeeds with no error code.
        assertTrue(call("printer_driver", "setPrinterDriver", null).notImplemented);
        assertNull(call("printer_driver", "getPrinterDriver", null).code);
    }
}
