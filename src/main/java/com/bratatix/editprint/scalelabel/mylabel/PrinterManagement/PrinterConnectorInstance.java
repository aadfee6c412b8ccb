/*
 * Holds one static CAPrinterConnector, created when the class loads, which the screens share for
 * the printer connection.
 */
package com.bratatix.editprint.scalelabel.mylabel.PrinterManagement;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;

/**
 * The app's one printer connector.
 */
public class PrinterConnectorInstance {
    public static final CAPrinterConnector printerConnector = new CAPrinterConnector();
}
