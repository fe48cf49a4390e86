/*
 * Stand-in for the K60 printer SDK's ESC: the printer's text enlargement and bold, which
 * PrinterManager.PrintChars prints with, and the paper status byte: 12 while the paper is out
 * (printer.paper), 0 otherwise; -1 while the port is closed.
 */
package com.rsk.printerlibrary;

import com.rsk.printerlibrary.common.Printer_Params;

import paper.Paper;

public class ESC {
    private static final ESC INSTANCE = new ESC();
    private static final byte PAPER_OUT = 12;
    Printer_Params.TEXT_ENLARGE enlarge = Printer_Params.TEXT_ENLARGE.NORMAL;
    boolean bold;

    public static ESC getInstance() {
        return INSTANCE;
    }

    public void setFontEnlarge(Printer_Params.TEXT_ENLARGE textEnlarge) {
        enlarge = textEnlarge;
    }

    public void setBold(int bold) {
        this.bold = bold != 0;
    }

    public int getStatusInfo(byte[] status, int length) {
        if (!PrinterPort.isOpen()) {
            return -1;
        }
        status[0] = Paper.paperOut() ? PAPER_OUT : 0;
        return 1;
    }
}
