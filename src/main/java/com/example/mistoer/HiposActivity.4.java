/*
 * Drives a serial-port label/receipt printer from a Flutter activity. PrinterUtils opens the port,
 * and its manager performs status queries, initialisation and black-mark switching. Three fields
 * hold the shared state: isPrinterPoweredOn, manager and configuredHiposLabelMode.
 * initPrinterService sets them together, and shutdownPrinter and failed starts clear them
 * together. A print request runs a chain of checks: port open, the paper byte, the real-time
 * offline-cause byte, and finally the manager status map. Any failing step throws
 * IllegalStateException, and the entry points turn it into a channel error reply.
 */
package com.example.mistoer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.rsk.printerlibrary.ESC;
import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.PrinterPort;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;

public class HiposActivity extends FlutterActivity {

    /**
     * This flag becomes true only after helper.init() succeeds and the manager is fetched.
     * Shutdown and every failed start reset it to false.
     */
    private volatile boolean isPrinterPoweredOn = false;

    private PrinterManager manager;
    /**
     * A null value means the paper mode is unknown, so the next configureHiposPaperMode call must
     * run PrintInit. True or false records the last mode that was switched successfully.
     */
    private Boolean configuredHiposLabelMode;

    // 权限处理相关
    private MethodCall pendingPrintCall;
    /**
     * The call and its result are held while the storage permission is requested. A second paused
     * print overwrites both fields, replacing the first pair.
     */
    private MethodChannel.Result pendingPrintResult;

    /**
     * The handler is bound to the main looper, so any runnable posted to it runs on the UI thread.
     */
    private Handler printerPowerHandler;
    private Runnable printerPowerOffRunnable;

    /**
     * Reads the prints table schema and adds the column only if no row of table_info carries that
     * name. Repeated calls are therefore harmless. Errors, including a missing table, are logged
     * and never thrown.
     */
    private void ensurePrintsColumn(SQLiteDatabase db, String columnName, String columnType) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(prints)", null);
            int nameIndex = c.getColumnIndex("name");
            boolean columnExists = false;

            while (c.moveToNext()) {
                String colName = c.getString(nameIndex);
                if (columnName.equals(colName)) {
                    columnExists = true;
                    break;
                }
            }

            if (!columnExists) {
                db.execSQL("ALTER TABLE prints ADD COLUMN " + columnName + " " + columnType);
                Log.d("DatabaseUpdate", "成功添加 " + columnName + " 列");
            }
        } catch (Exception e) {
            Log.e("DatabaseUpdate", "添加 " + columnName + " 列失败: " + e.getMessage(), e);
        } finally {
            if (c != null) c.close();
        }
    }


    /**
     * 初始化K60打印机电源管理
     */
    private void initPrinterPowerManagement() {
        printerPowerHandler = new Handler(Looper.getMainLooper());
        // This runnable only logs. Cancelling it therefore never changes the printer's power
        // state.
        printerPowerOffRunnable = new Runnable() {
            @Override
            public void run() {
                // K60不执行空闲断电；应用运行期间保持打印机开启。
                Log.d("PrintService", "已忽略旧的K60空闲断电任务");
            }
        };

        Log.d("PrintService", "K60电源管理初始化完成：应用运行期间保持打印机开启");
    }

    /**
     * 重置K60打印机断电计时器
     */
    private void resetPrinterPowerOffTimer() {
        if (printerPowerHandler != null && printerPowerOffRunnable != null) {
            // removeCallbacks removes every pending post of this runnable, and does nothing when
            // none is queued.
            printerPowerHandler.removeCallbacks(printerPowerOffRunnable);
            Log.d("PrintService", "K60打印机保持开启，已取消空闲自动断电");
        }
    }

    /**
     * Returns false when the printer is closed, gives no status map, or fails with a
     * non-IllegalStateException error. Overheating is the one state that throws, so callers cannot
     * mistake it for an unresponsive controller and restart.
     */
    private boolean isPrinterResponsive() {
        if (manager == null || !PrinterUtils.getInstance().isOpened()) {
            return false;
        }

        try {
            // 只有明确过热才阻止打印，缺纸/盖开错误交给后续打印控制器处理。
            HashMap<String, Boolean> status = manager.getStatus();
            if (status == null) {
                Log.w("PrintService", "K60状态查询无响应");
                return false;
            }

            boolean overheating = Boolean.TRUE.equals(status.get("overheating"));
            boolean lackOfPaper = Boolean.TRUE.equals(status.get("lackOfPaper"));
            Log.d("PrintService", "K60真实状态: overheating=" + overheating + ", lackOfPaper=" + lackOfPaper);
            if (overheating) {
                throw new IllegalStateException("K60打印头过热，请稍候再打印");
            }
            if (lackOfPaper) {
                Log.w("PrintService", "K60报告缺纸或盖未合好，继续交由打印控制器确认");
            }
            return true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            Log.w("PrintService", "K60状态查询异常: " + e.getMessage(), e);
            return false;
        }
    }

    private boolean checkPaper() {
        // 返回单字节且状态值为12时视为缺纸
        byte status[] = new byte[50];
        int status_len = ESC.getInstance().getStatusInfo(status, status.length);
        // Only a reply of exactly one byte equal to 12 counts as out of paper. A two-byte reply,
        // or one byte equal to 0, yields false.
        boolean lackOfPaper = status_len == 1 && (status[0] & 0xff) == 12;
        Log.d("PrintService", "K60官方缺纸检查: length=" + status_len +
                ", status=" + (status_len > 0 ? (status[0] & 0xff) : -1) +
                ", lackOfPaper=" + lackOfPaper);
        return lackOfPaper;
    }

    private Integer queryK60OfflineCauseStatus() {
        byte[] statusData = new byte[16];

        try {
            // DLE EOT 2：实时查询离线原因状态，最多读取8次。
            byte[] cmd = new byte[]{0x10, 0x04, 0x02};
            int sent = PrinterPort.sendCtl(cmd, cmd.length);
            int length = 0;
            // The loop reads up to 8 times with a 5 ms sleep between reads, so it sleeps at most
            // 35 ms. It stops at the first read that returns a positive length.
            for (int i = 0; i < 8 && length <= 0; i++) {
                if (i > 0) {
                    Thread.sleep(5);
                }
                length = PrinterPort.readData(statusData, statusData.length);
            }

            if (length <= 0) {
                Log.w("PrintService", "K60实时开盖状态查询无响应, sendResult=" + sent);
                return null;
            }

            // Only the first byte is used, masked into the 0–255 range.
            int offlineCause = statusData[0] & 0xFF;
            Log.d("PrintService", "K60实时离线原因状态: 0x" + Integer.toHexString(offlineCause) +
                    ", length=" + length);
            return offlineCause;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers higher up can
            // still see it.
            Thread.currentThread().interrupt();
            Log.w("PrintService", "K60实时开盖状态查询被中断", e);
            return null;
        } catch (Exception e) {
            Log.w("PrintService", "K60实时开盖状态查询失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The checks run in order: port and manager, then the single-byte paper status, then the
     * offline-cause bits. The manager status map is consulted only when the offline-cause query
     * returns null.
     */
    private void checkPrinterBeforePrint() {
        if (!PrinterUtils.getInstance().isOpened() || manager == null || !isPrinterPoweredOn) {
            Log.w("PrintService", "K60打印已取消：打印机串口未打开");
            throw new IllegalStateException("K60打印机未打开");
        }

        if (checkPaper()) {
            Log.w("PrintService", "K60打印已取消：打印机缺纸");
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }

        Integer offlineCauseStatus = queryK60OfflineCauseStatus();
        if (offlineCauseStatus != null) {
            // The cover bit is tested first. A status of 0x24 has both the cover and paper bits
            // set, and it is rejected here with the shared cover/paper message.
            if ((offlineCauseStatus & 0x04) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机盖未合好");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCauseStatus & 0x20) != 0) {
                Log.w("PrintService", "K60打印已取消：缺纸导致打印停止");
                throw new IllegalStateException("打印机后盖被开启或缺纸");
            }
            if ((offlineCauseStatus & 0x40) != 0) {
                Log.w("PrintService", "K60打印已取消：打印机报告硬件错误");
                throw new IllegalStateException("K60打印机状态异常，请检查纸张和打印机盖");
            }
            // A readable offline-cause byte with none of these bits set means the printer is
            // ready. Returning here skips the getStatus fallback.
            return;
        }

        HashMap<String, Boolean> statusInfo = manager.getStatus();
        if (statusInfo == null) {
            throw new IllegalStateException("K60打印机状态无响应，请检查打印机盖和纸张");
        }
        if (Boolean.TRUE.equals(statusInfo.get("overheating"))) {
            throw new IllegalStateException("K60打印头过热，请稍候再打印");
        }
        if (Boolean.TRUE.equals(statusInfo.get("lackOfPaper"))) {
            throw new IllegalStateException("打印机后盖被开启或缺纸");
        }
    }

    /**
     * Shuts down, pauses 500 ms, then starts again. If the sleep is interrupted, the flag is
     * restored and initialisation runs immediately.
     */
    private void restartPrinterService() {
        Log.w("PrintService", "K60控制器无响应，执行一次完整断电重启");
        shutdownPrinter();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        initPrinterService();
    }

    /**
     * Starts the printer if any of the three ready conditions is missing. If the printer then
     * fails the responsiveness check, it gets exactly one full restart. An overheating exception
     * passes straight through without a restart.
     */
    private void ensurePrinterReady() {
        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            Log.d("PrintService", "检测到打印机未开启，正在开启并初始化...");
            initPrinterService();
        }

        if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened()) {
            throw new IllegalStateException("K60打印机启动失败");
        }

        if (!isPrinterResponsive()) {
            restartPrinterService();
            // The responsiveness check is repeated after the restart. A second failure is reported
            // instead of retrying again.
            if (!isPrinterPoweredOn || manager == null || !PrinterUtils.getInstance().isOpened() || !isPrinterResponsive()) {
                throw new IllegalStateException("K60打印机无响应，请检查打印机盖和纸张");
            }
        }

        resetPrinterPowerOffTimer();
    }

    private void configureHiposPaperMode(boolean isLabelPaper) {
        if (manager == null || !isPrinterPoweredOn) {
            throw new IllegalStateException("HIPOS打印机未就绪");
        }

        // 已处于标签纸模式时不重新初始化，以保留黑标定位状态。
        if (isLabelPaper && Boolean.TRUE.equals(configuredHiposLabelMode)) {
            Log.d("PrintService", "HIPOS标签纸模式保持，保留黑标定位和回纸状态");
            return;
        }

        // Cleared before PrintInit, so a failure in either step leaves the mode unknown and forces
        // full reinitialisation on the next call.
        configuredHiposLabelMode = null;

        if (manager.PrintInit() < 0) {
            throw new IllegalStateException("HIPOS纸张模式初始化失败");
        }

        int result;
        if (isLabelPaper) {
            result = manager.OpenBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：标签纸，已开启黑标搜索");
        } else {
            result = manager.closeBlackSearch();
            Log.d("PrintService", "HIPOS纸张模式：小票纸，已关闭黑标搜索");
        }

        if (result < 0) {
            throw new IllegalStateException("HIPOS纸张模式切换失败");
        }
        configuredHiposLabelMode = isLabelPaper;
    }

    private void setPaperMode(MethodCall call, MethodChannel.Result result) {
        try {
            // A missing labelMode argument arrives as null and is rejected without touching the
            // printer.
            Boolean isLabelPaper = call.argument("labelMode");
            if (isLabelPaper == null) {
                result.error("INVALID_ARGUMENT", "labelMode不能为空", null);
                return;
            }

            ensurePrinterReady();
            configureHiposPaperMode(isLabelPaper);
            result.success(true);
        } catch (Exception e) {
            Log.e("PrintService", "切换HIPOS纸张模式失败: " + e.getMessage(), e);
            result.error("PAPER_MODE_ERROR", "切换纸张模式失败: " + e.getMessage(), null);
        }
    }

    private void shutdownPrinter() {
        try {
            PrinterUtils helper = PrinterUtils.getInstance();
            // The port is destroyed if either a manager exists or the helper reports it open. This
            // also covers a port left open after the manager was dropped.
            if (manager != null || helper.isOpened()) {
                helper.destroy();
                Log.d("PrintService", "打印机电源已关闭");
            }
        } catch (Exception e) {
            Log.e("PrintService", "关闭打印机电源失败: " + e.getMessage(), e);
        } finally {
            isPrinterPoweredOn = false;
            manager = null;
            configuredHiposLabelMode = null;
        }
    }

    /**
     * Failures are logged and swallowed, never thrown. Callers must read isPrinterPoweredOn and
     * manager afterwards to learn whether the start worked.
     */
    private void initPrinterService() {
        try {
            PrinterUtils helper = PrinterUtils.getInstance();
            
            // 如果打印机电源状态不正确，重新开启
            if (!isPrinterPoweredOn && helper.isOpened()) {
                Log.w("PrintService", "检测到打印机状态不同步，正在重新启动打印机...");
                helper.destroy();
                manager = null;
            }
            
            boolean initOk = helper.init();
            if (!initOk) {
                throw new IllegalStateException("打印机串口初始化失败");
            }
            manager = PrinterUtils.getManager();
            configuredHiposLabelMode = null;
            // The flag is set before PrintInit and printConcentration run. An exception from
            // either lands in the catch below, which clears the flag again.
            isPrinterPoweredOn = true;
            manager.PrintInit();
            manager.printConcentration(37);
            Log.d("PrintService", "K60打印机初始化成功");
        } catch (Exception e) {
            Log.e("PrintService", "初始化K60打印服务失败: " + e.getMessage(), e);
            try {
                PrinterUtils.getInstance().destroy();
            } catch (Exception destroyEx) {
                Log.e("PrintService", "清理失败的打印机启动状态时出错: " + destroyEx.getMessage(), destroyEx);
            }
            manager = null;
            isPrinterPoweredOn = false;
            configuredHiposLabelMode = null;
        }
    }

    /**
     * No start or restart happens here. checkPrinterBeforePrint rejects a closed printer, and
     * every thrown error becomes a PRINT_ERROR reply.
     */
    private void handlePrintLabel(MethodCall call, MethodChannel.Result result) {
        try {
            Log.d("PrintService", "handlePrintLabel called with arguments: " + call.arguments + " at " + System.currentTimeMillis());
            
            // 实时检查打印机状态，即使manager不为null也要检查
            checkPrinterBeforePrint();
            
            // 检查存储权限
            if (!hasStoragePermission()) {
                Log.w("PrintService", "K60缺少所有文件访问权限，暂停打印并引导授权");
                // The print is checked before the permission test. A paused print has therefore
                // already passed the hardware checks.
                pendingPrintCall = call;
                pendingPrintResult = result;
                requestStoragePermission();
                return;
            }
            
            handlePrintLabelInternal(call, result);
            
        } catch (Exception e) {
            Log.e("PrintService", "handlePrintLabel异常: " + e.getMessage(), e);
            result.error("PRINT_ERROR", "打印异常: " + e.getMessage(), null);
        }
    }

}
