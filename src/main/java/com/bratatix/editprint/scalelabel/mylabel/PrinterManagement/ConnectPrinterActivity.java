/*
 * Reads a host:port address, connects the shared printer connector on a background thread, and
 * keeps a status line in step with the connector's current device. The status listener is
 * registered in onCreate and removed in onDestroy with the same object. It moves to the UI thread
 * before touching views, because the connector may call it from another thread. Disconnect runs
 * directly on the UI thread and refreshes the status at once.
 */
package com.bratatix.editprint.scalelabel.mylabel.PrinterManagement;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.editprint.scalelabel.mylabel.R;

/**
 * Connects to a network printer at host:port, disconnects, and shows the current status.
 */
public class ConnectPrinterActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText editTextPrinterAddress;
    private Button buttonConnect;
    private Button buttonDisconnect;
    private TextView textViewStatus;

    /**
     * Held in a final field so that unregister in onDestroy receives the very instance that was
     * passed to register.
     */
    private final CAPrinterConnector.ConnectionStatusChangedInterface onConnectionStatusChanged = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_printer);
        editTextPrinterAddress = findViewById(R.id.editTextPrinterAddress);
        buttonConnect = findViewById(R.id.buttonConnect);
        buttonDisconnect = findViewById(R.id.buttonDisconnect);
        textViewStatus = findViewById(R.id.textViewStatus);
        buttonConnect.setOnClickListener(this);
        buttonDisconnect.setOnClickListener(this);
        PrinterConnectorInstance.printerConnector.registerConnectionStatusChangedEvent(onConnectionStatusChanged);
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        PrinterConnectorInstance.printerConnector.unregisterConnectionStatusChangedEvent(onConnectionStatusChanged);
        super.onDestroy();
    }

    private void refreshStatus() {
        CAPrinterConnector.PrinterDevice device = PrinterConnectorInstance.printerConnector.getCurrentPrinterDevice();
        if (device != null) {
            // A connected device shows as its name with its port address in brackets. With no
            // device, the not-connected string is shown.
            textViewStatus.setText(device.printer_name + " (" + device.port_address + ")");
        } else {
            textViewStatus.setText(R.string.settingsfragment_printer_not_connected);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonDisconnect) {
            PrinterConnectorInstance.printerConnector.disconnect();
            refreshStatus();
            return;
        }
        String address = editTextPrinterAddress.getText().toString().trim();
        // The last colon splits the host from the port: "abc:9100" gives colon 3, host "abc" and
        // port 9100. With no colon, colon is -1, the host is empty and the whole text is parsed as
        // the port.
        int colon = address.lastIndexOf(':');
        final String host = colon > 0 ? address.substring(0, colon) : "";
        int parsedPort = -1;
        try {
            // Port text that is not a number leaves parsedPort at -1, and the range check below
            // then rejects it.
            parsedPort = Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        final int port = parsedPort;
        // Ports must lie from 1 to 65535. An empty host, such as from ":9100", is refused the same
        // way.
        if (host.isEmpty() || port < 1 || port > 65535) {
            Toast.makeText(this, R.string.connectprinteractivity_bad_address, Toast.LENGTH_SHORT).show();
            return;
        }
        textViewStatus.setText(R.string.connectprinteractivity_connecting);
        // Connecting blocks, so it runs off the UI thread; the status listener refreshes the text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // refreshStatus runs whether or not the connect succeeded; the toast appears only
                // on failure.
                final boolean connected = PrinterConnectorInstance.printerConnector.connectNet(host, port);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatus();
                        if (!connected) {
                            Toast.makeText(ConnectPrinterActivity.this, R.string.connectprinteractivity_connect_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
