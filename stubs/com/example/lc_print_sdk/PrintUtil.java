/*
 * Stand-in for the NF5502 printer SDK's PrintUtil (the printer is a device). What the calls print
 * is queued until start() or printGoToNextMark() puts it on paper (see paper.Paper) and reports
 * the job through the listener: 0 when printed, 3 when the paper is out, and then nothing is
 * printed. A start() with nothing queued prints no job and reports none.
 */
package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import paper.Paper;

public class PrintUtil {
    private static final String DEVICE = "nf5502";
    private static final List<Runnable> queue = new ArrayList<>();
    private static PrintUtil instance;
    private static PrinterBinderListener listener;

    public interface PrinterBinderListener {
        void onPrintCallback(int code);

        void onVersion(String version);
    }

    public static synchronized PrintUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrintUtil();
        }
        return instance;
    }

    public static void setPrintEventListener(PrinterBinderListener printerBinderListener) {
        listener = printerBinderListener;
    }

    /** Black-mark detection, density and paper rewind change how the device feeds, not what it prints. */
    public static void printEnableMark(boolean enable) {
    }

    public static void printConcentration(int concentration) {
    }

    public static void setUnwindPaperLen(int length) {
    }

    public static void printText(String text) {
        queue.add(() -> Paper.text(DEVICE, text));
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        printText(text);
    }

    public static void printBitmap(int align, Bitmap bitmap) {
        queue.add(() -> Paper.bitmap(DEVICE, bitmap));
    }

    /** Prints every barcode type as CODE128 (type 73). */
    public static void printBarcode(int align, int height, String content, int type, int width) {
        queue.add(() -> Paper.barcode(DEVICE, content, BarcodeFormat.CODE_128, width, height));
    }

    public static void printLine(int lines) {
        printText("\n".repeat(lines));
    }

    public static void start() {
        print();
    }

    public void printGoToNextMark() {
        print();
        if (!Paper.paperOut()) {
            Paper.text(DEVICE, "---------------- mark ----------------\n");
        }
    }

    private static void print() {
        if (queue.isEmpty()) {
            return;
        }
        int code = Paper.paperOut() ? 3 : 0;
        if (code == 0) {
            queue.forEach(Runnable::run);
        }
        queue.clear();
        if (listener != null) {
            listener.onPrintCallback(code);
        }
    }
}
