/*
 * Stand-in for the K60 printer SDK's Printer_Params: the text alignments and enlargements.
 */
package com.rsk.printerlibrary.common;

public class Printer_Params {
    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }

    public enum TEXT_ENLARGE {
        NORMAL, WIDTH_DOUBLE, HEIGHT_DOUBLE, HEIGHT_WIDTH_DOUBLE
    }
}
