/*
 * Stand-in for the K60 printer SDK's PrinterPort: the serial port to the printer (a device).
 * open and close power the printer up and down. The printer answers the real-time status request
 * DLE EOT 2 with its offline-cause byte, 0x20 while the paper is out (printer.paper), which
 * readData then returns. Every call fails with -1 while the port is closed.
 */
package com.rsk.printerlibrary;

import paper.Paper;

public class PrinterPort {
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;
    private static final int PAPER_OUT_STOP = 0x20;
    private static boolean open;
    private static byte[] reply = new byte[0];

    public static synchronized int open(String device, int baudRate) {
        open = true;
        reply = new byte[0];
        return 0;
    }

    public static synchronized void close() {
        open = false;
    }

    public static synchronized boolean isOpen() {
        return open;
    }

    public static synchronized int sendCtl(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        if (length == 3 && data[0] == DLE && data[1] == EOT && data[2] == 2) {
            reply = new byte[] {(byte) (Paper.paperOut() ? PAPER_OUT_STOP : 0)};
        }
        return length;
    }

    public static synchronized int readData(byte[] buffer, int length) {
        if (!open) {
            return -1;
        }
        int read = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, read);
        reply = new byte[0];
        return read;
    }
}
