/*
 * Shows the connected printer's name and port address plus the app's version name, and opens
 * ConnectPrinterActivity when the printer row is tapped. The fragment subscribes to the shared
 * printer connector's connection-status event when its view is created and unsubscribes when the
 * view is destroyed. While the screen is open, the printer text therefore follows connection
 * changes. onResume refreshes it too, covering changes made while another screen was in front.
 */
package com.bratatix.editprint.scalelabel.mylabel.Navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bratatix.autoreplyprint.caprint.CAPrinterConnector;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.PrinterConnectorInstance;
import com.bratatix.editprint.scalelabel.mylabel.R;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private LinearLayout linearLayoutPrinter;
    private TextView textViewPrinter;
    private LinearLayout linearLayoutVersion;
    private TextView textViewVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        linearLayoutPrinter = view.findViewById(R.id.linearLayoutPrinter);
        textViewPrinter = view.findViewById(R.id.textViewPrinter);
        linearLayoutVersion = view.findViewById(R.id.linearLayoutVersion);
        textViewVersion = view.findViewById(R.id.textViewVersion);

        linearLayoutPrinter.setOnClickListener(this);
        linearLayoutVersion.setOnClickListener(this);

        // The version name is read from the package manager. If that fails, the text keeps
        // whatever the layout gave it and only the stack trace is printed.
        try {
            textViewVersion.setText(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Paired with removeCallback in onDestroyView; both must pass the same listener object for
        // unregistering to find it.
        addCallback();
        return view;
    }

    @Override
    public void onDestroyView() {
        removeCallback();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    public void onClick(View v) {
        // Only the printer row has an action. The version row also gets this listener, but a click
        // on it does nothing here.
        if (v.getId() == R.id.linearLayoutPrinter) {
            startActivity(new Intent(getContext(), ConnectPrinterActivity.class));
        }
    }

    private void refreshPrinterInfo() {
        // The device is fetched twice for name and address; the text reads as "name (address)",
        // and a fixed string is shown when nothing is connected.
        if (PrinterConnectorInstance.printerConnector.isCurrentConnectedPrinter()) {
            textViewPrinter.setText(PrinterConnectorInstance.printerConnector.getCurrentPrinterDevice().printer_name + " (" + PrinterConnectorInstance.printerConnector.getCurrentPrinterDevice().port_address + ")");
        } else {
            textViewPrinter.setText(R.string.settingsfragment_printer_not_connected);
        }
    }

    private void refreshUi() {
        refreshPrinterInfo();
    }

    private void addCallback() {
        PrinterConnectorInstance.printerConnector.registerConnectionStatusChangedEvent(onConnectionStatusChanged);
    }

    private void removeCallback() {
        PrinterConnectorInstance.printerConnector.unregisterConnectionStatusChangedEvent(onConnectionStatusChanged);

    }

    /**
     * Held in a field so the exact instance given to register is the one later given to
     * unregister.
     */
    private CAPrinterConnector.ConnectionStatusChangedInterface onConnectionStatusChanged = new CAPrinterConnector.ConnectionStatusChangedInterface() {
        @Override
        public void onConnectionStatusChanged() {
            // Views are changed only through runOnUiThread, which runs the update at once when
            // already on the UI thread and otherwise posts it there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPrinterInfo();
                }
            });

        }
    };
}
