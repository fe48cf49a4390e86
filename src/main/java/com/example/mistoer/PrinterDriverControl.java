/*
 * Registers the printer-driver channel, on which the Dart side asks which device printer driver
 * the running activity serves. register is the last step of each activity's onCreate, with the
 * tag "nf5502", "sunmi" or "hipos_k60".
 */
package com.example.mistoer;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

final class PrinterDriverControl {
    private static final String CHANNEL = "com.example.mistoer/printer_driver";

    private PrinterDriverControl() {
    }

    static void register(Activity activity, BinaryMessenger messenger, String tag) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            if (call.method.equals("getPrinterDriver")) {
                result.success(tag);
            } else {
                result.notImplemented();
            }
        });
    }
}
