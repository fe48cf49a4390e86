/*
 * Opens and closes the Hipos K60's printer for HiposActivity. init() opens the printer's serial
 * port through the printer SDK, which powers the printer up, and creates the PrinterManager that
 * the activity prints through; destroy() closes the port and drops the manager.
 */
package com.example.mistoer;

import com.rsk.printerlibrary.PrinterManager;
import com.rsk.printerlibrary.PrinterPort;

final class PrinterUtils {
    private static final String SERIAL_PORT = "/dev/ttyS1";
    private static final int BAUD_RATE = 115200;
    private static final PrinterUtils INSTANCE = new PrinterUtils();
    private static volatile PrinterManager manager;

    private PrinterUtils() {
    }

    static PrinterUtils getInstance() {
        return INSTANCE;
    }

    static PrinterManager getManager() {
        return manager;
    }

    synchronized boolean init() {
        if (PrinterPort.open(SERIAL_PORT, BAUD_RATE) < 0) {
            return false;
        }
        manager = new PrinterManager();
        return true;
    }

    synchronized boolean isOpened() {
        return manager != null && PrinterPort.isOpen();
    }

    synchronized void destroy() {
        PrinterPort.close();
        manager = null;
    }
}
