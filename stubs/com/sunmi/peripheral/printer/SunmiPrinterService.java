/*
 * Stand-in for the Sunmi printer service (the printer is a device). It puts on paper (see
 * paper.Paper) text with its alignment, size and styles, bitmaps and barcodes: at once, or,
 * between enterPrinterBuffer and exitPrinterBuffer(true), when the buffer is committed. While the
 * paper is out nothing is printed. Its state answers getPrinterMode (0 on receipt paper, 2 on
 * label paper: printer.mode), getPrinterPaper (1, 58 mm paper), updatePrinterState (1 ready, 4
 * paper out: printer.paper) and getPrinterBBMDistance. The callers pass every callback as null.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import paper.Paper;

public class SunmiPrinterService {
    private static final String DEVICE = "sunmi";
    private static final String[] ALIGNMENTS = {"left", "center", "right"};
    /** The loaded labels are 40 mm from mark to mark. */
    private static final int LABEL_MARK_DISTANCE_MM = 40;
    private final Map<Integer, Integer> styles = new TreeMap<>();
    private List<Runnable> buffer;
    private int alignment;
    private float fontSize = 24;
    private String fontName = "default";

    private void print(Runnable job) {
        if (buffer != null) {
            buffer.add(job);
        } else if (!Paper.paperOut()) {
            job.run();
        }
    }

    public void enterPrinterBuffer(boolean clean) {
        if (buffer == null || clean) {
            buffer = new ArrayList<>();
        }
    }

    public void exitPrinterBuffer(boolean commit) {
        List<Runnable> jobs = buffer;
        buffer = null;
        if (commit && jobs != null) {
            jobs.forEach(this::print);
        }
    }

    public void setAlignment(int alignment, Object callback) {
        this.alignment = alignment;
    }

    public void setFontSize(float fontSize, Object callback) {
        this.fontSize = fontSize;
    }

    public void setFontName(String typeface, Object callback) {
        fontName = typeface;
    }

    public void setPrinterStyle(int key, int value) {
        styles.put(key, value);
    }

    public void printText(String text, Object callback) {
        String line = "[" + ALIGNMENTS[Math.floorMod(alignment, 3)] + " " + fontName + " " + fontSize
                + (styles.isEmpty() ? "" : " style " + styles) + "] " + text;
        print(() -> Paper.text(DEVICE, line));
    }

    public void printBitmap(Bitmap bitmap, Object callback) {
        print(() -> Paper.bitmap(DEVICE, bitmap));
    }

    /** Symbology as the callers name it: 0 UPC-A, 1 EAN-13, 3 EAN-8, any other CODE128. */
    public void printBarCode(String data, int symbology, int height, int width, int textPosition, Object callback) {
        BarcodeFormat format = symbology == 0 ? BarcodeFormat.UPC_A : symbology == 1 ? BarcodeFormat.EAN_13
                : symbology == 3 ? BarcodeFormat.EAN_8 : BarcodeFormat.CODE_128;
        print(() -> Paper.barcode(DEVICE, data, format, width, height));
    }

    public void lineWrap(int lines, Object callback) {
        print(() -> Paper.text(DEVICE, "\n".repeat(lines)));
    }

    public void labelLocate() {
        print(() -> Paper.text(DEVICE, "---------------- label ----------------\n"));
    }

    public void labelOutput() {
        print(() -> Paper.text(DEVICE, "------------- label out -------------\n"));
    }

    public int getPrinterMode() {
        return Paper.labelMode() ? 2 : 0;
    }

    public int getPrinterPaper() {
        return 1;
    }

    public int updatePrinterState() {
        return Paper.paperOut() ? 4 : 1;
    }

    public int getPrinterBBMDistance() {
        return LABEL_MARK_DISTANCE_MM;
    }
}
