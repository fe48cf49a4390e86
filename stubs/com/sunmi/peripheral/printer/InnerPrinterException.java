/*
 * Stand-in for the Sunmi printer SDK's InnerPrinterException: binding the printer service failed.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
