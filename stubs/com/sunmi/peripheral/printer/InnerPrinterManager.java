/*
 * Stand-in for the Sunmi printer SDK's InnerPrinterManager (the printer is a device): bindService
 * connects the device's printer service as the system does, later on the main looper, and
 * unBindService disconnects it.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    private static final long CONNECT_DELAY_MILLIS = 100;

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> callback.onConnected(new SunmiPrinterService()), CONNECT_DELAY_MILLIS);
        return true;
    }

    public boolean unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        callback.onDisconnected();
        return true;
    }
}
