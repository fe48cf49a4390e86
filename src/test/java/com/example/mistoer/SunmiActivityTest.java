/*
 * Drives SunmiActivity under Robolectric through its method channels and checks label and receipt
 * printing, printer status and mode, the serial, installer, scanner and multicast channels, and
 * the upgrade of an older prints table. Printing goes to SunmiPrinterService, which the stub
 * InnerPrinterManager connects 100 ms after binding, on the main looper. The printer.paper and
 * printer.mode properties set whether paper is out and whether the service reports label paper.
 * paper() reads the output built up for the sunmi device, and tearDown clears all three properties
 * so no test inherits another's printer state.
 */
package com.example.mistoer;

import static com.example.mistoer.Jobs.args;
import static com.example.mistoer.Jobs.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SunmiActivityTest {
    @Rule
    public TemporaryFolder out = new TemporaryFolder();
    private Activity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        System.setProperty("printer.out", out.getRoot().getPath());
        Start.createDatabase(null);
        activity = Start.launch(SunmiActivity.class).get();
        db = activity.openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("printer.out");
        System.clearProperty("printer.paper");
        System.clearProperty("printer.mode");
    }

    private Start.Reply call(String channel, String method, Object arguments) {
        return Jobs.call(activity, channel, method, arguments);
    }

    private String paper() throws Exception {
        return Jobs.paper(out.getRoot(), "sunmi");
    }

    @Test
    public void printLabelPrintsEachLayoutOnReceiptAndOnLabelPaper() throws Exception {
        // Each pair is written to row 1 as small_labe and discount_label_mode, and every pair
        // prints once on receipt paper and once on label paper.
        int[][] layouts = {{3, 0}, {3, 1}, {3, 2}, {2, 0}, {1, 0}};
        for (String paperMode : new String[] {"receipt", "label"}) {
            System.setProperty("printer.mode", paperMode);
            for (int[] layout : layouts) {
                db.execSQL("INSERT OR REPLACE INTO prints (id, store_name, small_labe, discount_label_mode) VALUES (1, ?, ?, ?)",
                        new Object[] {"Tienda", layout[0], layout[1]});
                // Paper output grows with each job, so comparing lengths proves that this layout
                // printed something.
                int printed = paper().length();
                assertEquals("Label printed successfully.", call("print", "printLabel", label()).value);
                assertTrue(paper().length() > printed);
            }
            // labelOutput's "label out" line must appear after the label-paper round and be absent
            // after the receipt-paper round.
            assertEquals(paperMode.equals("label"), paper().contains("label out"));
        }
        // The activity stores the printer's mode in print_mode; after the label-paper round,
        // getPrinterMode has returned 2.
        Cursor mode = db.rawQuery("SELECT print_mode FROM prints WHERE id = 1", null);
        mode.moveToFirst();
        assertEquals(2, mode.getInt(0));
        mode.close();
    }

    @Test
    public void printLabelFailsWhileThePrinterServiceIsNotConnected() {
        // Built without advancing the main looper, the delayed onConnected never runs, so the
        // activity has no printer service: printing fails and the status answers false.
        Activity unconnected = Robolectric.buildActivity(SunmiActivity.class).setup().get();
        assertEquals("PRINT_ERROR", Start.call(unconnected, "print", "printLabel", label(), null).code);
        assertEquals(false, Start.call(unconnected, "POSprint", "checkPrinterStatus", null, null).value);
    }

    @Test
    public void printReceiptOnPrintTakesTheCallsArguments() throws Exception {
        Jobs.assertPrintReceiptTakesTheCallsArguments(activity, out.getRoot(), "sunmi");
    }

    @Test
    public void printReceiptOnPosAndListChannelsReadsTheSale() throws Exception {
        Jobs.sale(db);
        for (String channel : new String[] {"POSprint", "listprint"}) {
            assertEquals("Impresión exitosa", call(channel, "printReceipt",
                    args("saleOrderNumber", "S1", "languageCode", "es", "countryCode", "ES")).value);
        }
        // The paid amount of the sale that Jobs.sale writes, formatted for Spanish with a decimal
        // comma and a trailing euro sign.
        assertTrue(paper().contains("Pagado:        20,00€"));
        // An order number with no matching sale answers NOT_FOUND.
        assertEquals("NOT_FOUND", call("POSprint", "printReceipt", args("saleOrderNumber", "S9")).code);
    }

    @Test
    public void checkPrinterStatusAndModeAnswerFromThePrinter() {
        assertEquals(true, call("POSprint", "checkPrinterStatus", null).value);
        // With printer.paper set to out, updatePrinterState returns 4 instead of 1, which the
        // status call reports as false.
        System.setProperty("printer.paper", "out");
        assertEquals(false, call("POSprint", "checkPrinterStatus", null).value);

        // With printer.mode set to label, getPrinterMode returns 2, which the reply passes on with
        // a Chinese description.
        System.setProperty("printer.mode", "label");
        Map<?, ?> mode = (Map<?, ?>) call("POSprint", "getPrinterMode", null).value;
        assertEquals(2, mode.get("mode"));
        assertEquals("标签模式", mode.get("description"));
    }

    @Test
    public void getSerialAnswersTheAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", call("serial", "getDeviceSerial", null).value);
        // A null Android ID leaves nothing to answer with, so getSerial reports UNAVAILABLE.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("UNAVAILABLE", call("serial", "getSerial", null).code);
    }

    @Test
    public void installApkOpensTheInstallerForAnExistingFile() throws Exception {
        Jobs.assertInstallApkOpensTheInstaller(activity);
    }

    @Test
    public void startScanAnswersWithTheScannerAppsResult() {
        Jobs.assertScannerAppAnswersStartScan(activity);
    }

    @Test
    public void multicastLockIsHeldBetweenAcquireAndRelease() {
        Jobs.assertMulticastLockHeldBetweenAcquireAndRelease(activity);
    }

    @Test
    public void printerDriverChannelNamesTheDevice() {
        assertEquals("sunmi", call("printer_driver", "getPrinterDriver", null).value);
    }

    @Test
    public void startAddsMissingColumnsToAnOlderPrintsTable() throws Exception {
        Jobs.assertStartAddsMissingPrintsColumns(SunmiActivity.class);
    }
}
