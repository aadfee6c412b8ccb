/*
 * Stand-in for the printer maker's SDK (com.bratatix.autoreplyprint.caprint), which no package
 * registry serves. It is not the SDK: it holds only the members that this app calls, and connects
 * to a network printer over a plain TCP socket (an EPL2 printer listens on port 9100), writes the
 * app's bytes to it and reports each change of the connection to the registered listeners.
 */
package com.bratatix.autoreplyprint.caprint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CAPrinterConnector {
    public interface ConnectionStatusChangedInterface {
        void onConnectionStatusChanged();
    }

    public static class PrinterDevice {
        public String printer_name;
        public String port_address;
    }

    private final List<ConnectionStatusChangedInterface> listeners = new CopyOnWriteArrayList<ConnectionStatusChangedInterface>();
    private Socket socket;
    private PrinterDevice device;

    public void registerConnectionStatusChangedEvent(ConnectionStatusChangedInterface listener) {
        listeners.add(listener);
    }

    public void unregisterConnectionStatusChangedEvent(ConnectionStatusChangedInterface listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isCurrentConnectedPrinter() {
        return socket != null;
    }

    public synchronized PrinterDevice getCurrentPrinterDevice() {
        return device;
    }

    /**
     * Connects to the printer at host:port, dropping any earlier connection; blocks, so it is
     * called off the UI thread. Returns false when the connection fails.
     */
    public boolean connectNet(String host, int port) {
        disconnect();
        Socket connected = new Socket();
        try {
            connected.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        synchronized (this) {
            socket = connected;
            device = new PrinterDevice();
            device.printer_name = "Network printer";
            device.port_address = host + ":" + port;
        }
        notifyListeners();
        return true;
    }

    public void disconnect() {
        Socket closing;
        synchronized (this) {
            closing = socket;
            socket = null;
            device = null;
        }
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException ignored) {
            }
            notifyListeners();
        }
    }

    /**
     * Writes the bytes to the printer; a failed write drops the connection.
     */
    public boolean write(byte[] data) {
        Socket current;
        synchronized (this) {
            current = socket;
        }
        if (current == null) return false;
        try {
            current.getOutputStream().write(data);
            current.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            disconnect();
            return false;
        }
    }

    private void notifyListeners() {
        for (ConnectionStatusChangedInterface listener : listeners) {
            listener.onConnectionStatusChanged();
        }
    }
}
