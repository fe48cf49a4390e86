/*
 * Stand-in for the K60 printer SDK's PrinterManager (the printer is a device). It prints on paper
 * (see paper.Paper): text with its alignment, enlargement and bold, bitmaps and CODE128 barcodes,
 * and, with black-mark search on, feeds to the next mark. getStatus answers from the printer's
 * state (printer.paper). Every call returns -1 while the port is closed; printing also fails with
 * -1 while the paper is out.
 */
package com.rsk.printerlibrary;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.rsk.printerlibrary.common.Printer_Params;

import java.util.HashMap;

import paper.Paper;

public class PrinterManager {
    private static final String DEVICE = "hipos_k60";
    private Printer_Params.ALIGN align = Printer_Params.ALIGN.LEFT;
    private boolean blackSearch;
    private int barcodeHeight = 80;
    private int barcodeWidth = 2;

    private static int print(Runnable job) {
        if (!PrinterPort.isOpen() || Paper.paperOut()) {
            return -1;
        }
        job.run();
        return 0;
    }

    private static int set(Runnable change) {
        if (!PrinterPort.isOpen()) {
            return -1;
        }
        change.run();
        return 0;
    }

    public int PrintInit() {
        return set(() -> {
            align = Printer_Params.ALIGN.LEFT;
            ESC.getInstance().enlarge = Printer_Params.TEXT_ENLARGE.NORMAL;
            ESC.getInstance().bold = false;
        });
    }

    public int printConcentration(int concentration) {
        return set(() -> { });
    }

    public int PrintSetColor(int color) {
        return set(() -> { });
    }

    public int PrintSetLayout(Printer_Params.ALIGN align) {
        return set(() -> this.align = align);
    }

    public int OpenBlackSearch() {
        return set(() -> blackSearch = true);
    }

    public int closeBlackSearch() {
        return set(() -> blackSearch = false);
    }

    public int PrintBlackSearch() {
        return print(() -> Paper.text(DEVICE, blackSearch ? "---------------- mark ----------------\n" : "\n"));
    }

    /** Pulls the paper back by dots: nothing shows on paper. */
    public int PrintBackDot(int dots) {
        return set(() -> { });
    }

    public int PrintChars(String text) {
        ESC esc = ESC.getInstance();
        String tag = "[" + align.name().toLowerCase() + " " + esc.enlarge.name().toLowerCase() + (esc.bold ? " bold" : "") + "] ";
        return print(() -> Paper.text(DEVICE, tag + text));
    }

    public int PrintBitmap(Bitmap bitmap) {
        return print(() -> Paper.bitmap(DEVICE, bitmap));
    }

    public int PrintBitmapScale(Bitmap bitmap) {
        return PrintBitmap(bitmap);
    }

    public int PrintLines(int lines) {
        return print(() -> Paper.text(DEVICE, "\n".repeat(lines)));
    }

    public int PrintDotLines(int dots) {
        return print(() -> Paper.text(DEVICE, "\n"));
    }

    public int PrintSet1DHeight(int height) {
        return set(() -> barcodeHeight = height);
    }

    public int PrintSet1DWidth(int width) {
        return set(() -> barcodeWidth = width);
    }

    public int PrintCode128(String code) {
        return print(() -> Paper.barcode(DEVICE, code, BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight));
    }

    public HashMap<String, Boolean> getStatus() {
        if (!PrinterPort.isOpen()) {
            return null;
        }
        HashMap<String, Boolean> status = new HashMap<>();
        status.put("overheating", false);
        status.put("lackOfPaper", Paper.paperOut());
        return status;
    }
}
