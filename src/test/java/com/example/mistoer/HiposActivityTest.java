/*
 * Tests HiposActivity under Robolectric, with each test starting from a fresh wktech.db and a
 * freshly launched activity that has all-files access. Calls go in from the Dart side through
 * Jobs.call. The tests check the replies, the printer output that paper() reads from the rule's
 * temporary folder, and whether PrinterUtils reports the printer open. Jobs holds the checks that
 * every activity's tests share, and this class passes them the device tag "hipos_k60".
 */
package com.example.mistoer;

import static com.example.mistoer.Jobs.args;
import static com.example.mistoer.Jobs.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HiposActivityTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so printer output from
     * one test never shows up in the next.
     */
    @Rule
    public TemporaryFolder out = new TemporaryFolder();
    private ActivityController<HiposActivity> controller;
    private Activity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The output folder is named through a system property before the activity is launched;
        // paper() later reads from the same folder.
        System.setProperty("printer.out", out.getRoot().getPath());
        // With null, only the schema from src/main/sql/wktech.sql is run, so the tables start
        // empty apart from what the schema itself inserts.
        Start.createDatabase(null);
        // Start.launch waits for the migration and printer-init threads and then runs the main
        // looper for a second, so the printer is already open when a test begins.
        controller = Start.launch(HiposActivity.class);
        activity = controller.get();
        // Start.launch leaves the app without all-files access, as on a new install; it is granted
        // here so that print calls are not held back waiting for it.
        allFilesAccess(true);
        // This opens the same wktech.db that Start.createDatabase filled, because both go through
        // the same application's database folder.
        db = activity.openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so they are cleared to keep them from reaching
        // the next test; printer.paper is only set by the paper-out test.
        System.clearProperty("printer.out");
        System.clearProperty("printer.paper");
    }

    private void allFilesAccess(boolean allowed) {
        if (allowed) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The reply has no name, so it does not print itself when it comes.
     */
    private Start.Reply call(String channel, String method, Object arguments) {
        return Jobs.call(activity, channel, method, arguments);
    }

    /**
     * This returns an empty string until something has been printed, so a length taken before the
     * first print is 0.
     */
    private String paper() throws Exception {
        return Jobs.paper(out.getRoot(), "hipos_k60");
    }

    private static boolean printerOpen() {
        return PrinterUtils.getInstance().isOpened();
    }

    @Test
    public void printerIsOpenedOnResumeAndPoweredDownOnPauseStopAndDestroy() throws Exception {
        // The printer counts as open only while PrinterUtils has a manager and the serial port is
        // open.
        assertTrue(printerOpen());
        controller.pause();
        assertFalse(printerOpen());
        controller.resume();
        // After resume, the printer is opened again on a background thread, so connectDevices
        // joins that thread before the state is checked.
        Start.connectDevices();
        assertTrue(printerOpen());

        controller.pause();
        // The printer is reopened directly before stop and again before destroy, so each of those
        // steps is shown closing it on its own.
        PrinterUtils.getInstance().init();
        controller.stop();
        assertFalse(printerOpen());
        PrinterUtils.getInstance().init();
        controller.destroy();
        assertFalse(printerOpen());
    }

    @Test
    public void printLabelPrintsEachLayoutOnLabelAndOnTicketPaper() throws Exception {
        // Each pair gives print_mode and small_labe for the single prints row.
        int[][] settings = {{2, 3}, {2, 2}, {2, 1}, {0, 3}};
        for (int[] setting : settings) {
            Jobs.printSettings(db, setting[0], setting[1]);
            // The length is taken before each call, so every layout must add output of its own
            // rather than rely on an earlier one.
            int printed = paper().length();
            assertEquals("Label printed successfully.", call("print", "printLabel", label()).value);
            assertTrue(paper().length() > printed);
        }
        assertTrue(paper().contains("mark"));
    }

    @Test
    public void printLabelWaitsForAllFilesAccessAndIsRefusedWithoutIt() throws Exception {
        Jobs.printSettings(db, 2, 3);
        allFilesAccess(false);
        // The first call is made without access.
        Start.Reply replaced = call("print", "printLabel", label());
        Start.Reply parked = call("print", "printLabel", label());
        // After a second call arrives, the first has been answered PERMISSION_DENIED while the
        // second is still pending.
        assertEquals("PERMISSION_DENIED", replaced.code);
        assertFalse(parked.answered);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        allFilesAccess(true);
        // Pausing and resuming the activity stands for the user coming back from the settings
        // screen; only then is the pending call printed.
        controller.pause().resume();
        Start.connectDevices();
        assertEquals("Label printed successfully.", parked.value);

        allFilesAccess(false);
        Start.Reply refused = call("print", "printLabel", label());
        // The user comes back still without access, so the pending call is refused instead of
        // printed.
        controller.pause().resume();
        Start.connectDevices();
        assertEquals("PERMISSION_DENIED", refused.code);
    }

    @Test
    public void printerRefusesToPrintWhenThePaperIsOut() throws Exception {
        Jobs.printSettings(db, 2, 3);
        // The property makes the printer report that it is out of paper. It is read again at each
        // check, because clearing it on the same activity turns the status back to true.
        System.setProperty("printer.paper", "out");
        assertEquals("PRINT_ERROR", call("print", "printLabel", label()).code);
        assertEquals(false, call("POSprint", "checkPrinterStatus", null).value);
        assertEquals("", paper());
        System.clearProperty("printer.paper");
        assertEquals(true, call("POSprint", "checkPrinterStatus", null).value);
    }

    @Test
    public void printReceiptOnPrintTakesTheCallsArguments() throws Exception {
        Jobs.assertPrintReceiptTakesTheCallsArguments(activity, out.getRoot(), "hipos_k60");
    }

    @Test
    public void printReceiptOnPosAndListChannelsReadsTheSale() throws Exception {
        Jobs.sale(db);
        // Both channels read the same stored sale S1 from the database.
        for (String channel : new String[] {"POSprint", "listprint"}) {
            assertEquals("Impresión exitosa", call(channel, "printReceipt",
                    args("saleOrderNumber", "S1", "languageCode", "pt", "countryCode", "PT")).value);
        }
        // With pt and PT, amounts are written with a decimal comma and the euro sign after them.
        assertTrue(paper().contains("Pago:          20,00€"));
        // S9 has no sale_summary row, so the call is answered NOT_FOUND.
        assertEquals("NOT_FOUND", call("POSprint", "printReceipt", args("saleOrderNumber", "S9")).code);
    }

    @Test
    public void printImageBytesPrintsAPictureAndRefusesMissingOrUndecodableBytes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 20 bitmap, encoded as PNG, gives real image bytes to decode.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("success", call("print", "printImageBytes", args("imageBytes", png.toByteArray(), "alignment", 1)).value);
        assertTrue(paper().contains("[bitmap"));
        assertEquals("INVALID_ARGUMENT", call("print", "printImageBytes", args("alignment", 1)).code);
        // Three bytes that are not an image are present but cannot be decoded, which gives a
        // different error from bytes that are missing.
        assertEquals("DECODE_ERROR", call("print", "printImageBytes", args("imageBytes", new byte[] {1, 2, 3})).code);
    }

    @Test
    public void paperModeIsSetAndReported() {
        assertEquals("INVALID_ARGUMENT", call("POSprint", "setPaperMode", args()).code);
        assertEquals(true, call("POSprint", "setPaperMode", args("labelMode", true)).value);

        // The reported mode follows the prints row that was written just before the call.
        Jobs.printSettings(db, 2, 2);
        Map<?, ?> mode = (Map<?, ?>) call("POSprint", "getPrinterMode", null).value;
        assertEquals(2, mode.get("mode"));
        assertEquals("标签模式（40×30mm）", mode.get("description"));
    }

    @Test
    public void getSerialFallsBackToTheAndroidId() {
        // This replaces the random ID that Start.launch stored, so the expected value is known.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", call("serial", "getSerial", null).value);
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
    public void multicastLockAndPrinterDriverChannelsAnswer() {
        Jobs.assertMulticastLockHeldBetweenAcquireAndRelease(activity);
        assertEquals("hipos_k60", call("printer_driver", "getPrinterDriver", null).value);
    }

    @Test
    public void closeApplicationPowersThePrinterDownAndEndsTheApp() throws Exception {
        assertEquals(true, call("app_control", "closeApplication", null).value);
        assertFalse(printerOpen());
        // Closing the activity and killing the process are checked only after the main looper has
        // run for a second.
        Start.connectDevices();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cleanupServiceIsStartedAndPowersThePrinterDownWhenTheTaskIsRemoved() {
        // The activity starts the cleanup service in its onCreate, so the first started service is
        // that one.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(K60TaskCleanupService.class.getName(), started.getComponent().getClassName());
        assertTrue(printerOpen());

        // A separate service instance is enough, because PrinterUtils keeps the printer state in
        // one static instance that the activity also uses.
        ServiceController<K60TaskCleanupService> service = Robolectric.buildService(K60TaskCleanupService.class).create();
        service.get().onTaskRemoved(new Intent());
        assertFalse(printerOpen());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startAddsMissingColumnsToAnOlderPrintsTable() throws Exception {
        Jobs.assertStartAddsMissingPrintsColumns(HiposActivity.class);
    }
}
