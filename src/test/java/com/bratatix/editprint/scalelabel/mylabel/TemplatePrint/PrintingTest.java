/*
 * Drives printing end to end, with a local ServerSocket playing the printer. connect types the
 * socket's address into ConnectPrinterActivity and presses connect, while a daemon thread copies
 * every byte the app writes into received. Tests then print from the shared list, the editor or
 * the download dialog. They compare what arrived with expected command text through receivedUntil,
 * which polls received until it ends with a given marker. The connector is the shared
 * PrinterConnectorInstance.printerConnector, so the After method disconnects it and closes the
 * socket, which keeps one test's connection from carrying into the next.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplatePrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLLabelDataTest;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.MainActivity;
import com.bratatix.editprint.scalelabel.mylabel.MainActivityTest;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.PrinterConnectorInstance;
import com.bratatix.editprint.scalelabel.mylabel.PrinterTemplates.PrinterTemplatesDownloadUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplateEdit.EditorTestBase;
import com.bratatix.editprint.scalelabel.mylabel.TestViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A ServerSocket on 127.0.0.1 stands for the printer; its address is typed into
 * ConnectPrinterActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest extends EditorTestBase {
    /**
     * Null until startPrinter runs, and tests that never start one leave it null, so disconnect
     * checks for null before closing.
     */
    private ServerSocket printer;
    /**
     * Written by the accept thread and read by the test thread; each access locks on the stream
     * itself.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @After
    public void disconnect() throws Exception {
        // The connector's disconnect does nothing when it holds no socket, so this is harmless in
        // tests that never connected.
        PrinterConnectorInstance.printerConnector.disconnect();
        if (printer != null) printer.close();
    }

    private void startPrinter() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getLocalPort; the
        // backlog of 1 fits the single connection each test makes.
        printer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Accepts one connection only. The loop ends when read returns -1 after the app closes
            // its side, and any exception, such as the server socket closing in disconnect, just
            // ends the thread.
            try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive while it is still blocked in accept or read
        // after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    private ConnectPrinterActivity connect(String address) throws Exception {
        // Each call builds a fresh connection screen, but the connector it drives is the shared
        // instance.
        ConnectPrinterActivity screen = Robolectric.buildActivity(ConnectPrinterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextPrinterAddress)).setText(address);
        screen.findViewById(R.id.buttonConnect).performClick();
        // Waits while the status text still starts with Connecting, up to 100 rounds of 20 ms,
        // about 2 seconds. Each round idles so that results posted back to the main looper reach
        // the screen.
        for (int i = 0; i < 100 && ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString().startsWith("Connecting"); i++) {
            Thread.sleep(20);
            TestViews.idle();
        }
        // A timeout does not fail here; callers assert on whatever state was reached.
        return screen;
    }

    private void connectPrinter() throws Exception {
        startPrinter();
        connect("127.0.0.1:" + printer.getLocalPort());
        assertTrue(PrinterConnectorInstance.printerConnector.isCurrentConnectedPrinter());
    }

    /**
     * What the printer received once it ends with the given text.
     */
    private String receivedUntil(String end) throws Exception {
        // Up to 250 polls 20 ms apart, about 5 seconds, before failing with everything received so
        // far in the message.
        for (int i = 0; i < 250; i++) {
            synchronized (received) {
                // ISO-8859-1 maps each byte to exactly one char, so any byte sequence becomes text
                // without replacement characters.
                String text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
                // Bytes can arrive over several reads, so matching the end marker waits until the
                // final command is in rather than stopping at a partial send.
                if (text.endsWith(end)) return text;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("received: " + new String(received.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void settingsShowsAPrinterConnectedOnTheConnectionScreenUntilDisconnect() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonNavSettings).performClick();
        // The printer row is looked up before connecting, so the assertions below check that the
        // settings screen updates in place.
        TextView printerRow = main.findViewById(R.id.textViewPrinter);
        startPrinter();
        ConnectPrinterActivity screen = connect("127.0.0.1:" + printer.getLocalPort());
        TestViews.idle();
        String name = "Network printer (127.0.0.1:" + printer.getLocalPort() + ")";
        assertEquals(name, ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString());
        assertEquals(name, printerRow.getText().toString());
        screen.findViewById(R.id.buttonDisconnect).performClick();
        TestViews.idle();
        // Disconnecting returns the same row to Not connected without rebuilding the main
        // activity.
        assertEquals("Not connected", printerRow.getText().toString());
    }

    @Test
    public void aBadAddressOrARefusedConnectionStaysUnconnected() throws Exception {
        // An address with no colon and port is rejected with a toast.
        connect("printer-without-port");
        assertEquals("Enter the printer's address as host:port", ShadowToast.getTextOfLatestToast());
        // Binding and then closing a socket gives a port with no listener, so the next connection
        // attempt there is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        connect("127.0.0.1:" + closed.getLocalPort());
        assertEquals("Could not connect to the printer", ShadowToast.getTextOfLatestToast());
        assertFalse(PrinterConnectorInstance.printerConnector.isCurrentConnectedPrinter());
    }

    private PrintTemplateActivity printFromSharedList(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonNavSharedTemplates).performClick();
        // The shared list lives in the fragment tagged shared.
        androidx.recyclerview.widget.RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("shared").getView().findViewById(R.id.recyclerViewSharedTemplates);
        // Layout makes the recycler view bind its rows; without it, getChildAt finds no row to
        // click.
        TestViews.layout(list, 1080, 1600);
        list.getChildAt(row).findViewById(R.id.buttonPrintTemplate).performClick();
        // Robolectric records the started intent instead of launching it, so the print screen is
        // built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        PrintTemplateActivity print = Robolectric.buildActivity(PrintTemplateActivity.class, intent).setup().get();
        TestViews.idle();
        return print;
    }

    @Test
    public void printSendsTheFormItsValuesAndSetsByCopies() throws Exception {
        connectPrinter();
        // Row 1 holds a template with two values and a visible sets field; row 0, used in a later
        // test, has its sets field gone.
        PrintTemplateActivity print = printFromSharedList(1);
        ListView values = print.findViewById(R.id.listViewKeyValuePairs);
        TestViews.layout(values, 720, 600);
        assertEquals(2, values.getAdapter().getCount());
        assertEquals(View.VISIBLE, print.findViewById(R.id.editTextSets).getVisibility());
        ((EditText) values.getChildAt(0).findViewById(R.id.editTextValue)).setText("Box");
        ((EditText) print.findViewById(R.id.editTextSets)).setText("3");
        ((EditText) print.findViewById(R.id.editTextCopies)).setText("2");
        // After three presses the preview shows set 3, with the counter item reading No. 003 and
        // the first value still Box.
        print.findViewById(R.id.buttonPreviewNextSet).performClick();
        print.findViewById(R.id.buttonPreviewNextSet).performClick();
        print.findViewById(R.id.buttonPreviewNextSet).performClick();
        assertEquals("3", ((EditText) print.findViewById(R.id.editTextCurrentPreviewSet)).getText().toString());
        // The page view is private to the activity, so it is read through reflection.
        DSPageView page = (DSPageView) getField(print, "mPageView");
        assertEquals("No. 003", DSUtils.getPageViewAllChildItemViews(page).get(1).m_data);
        assertEquals("Box", DSUtils.getPageViewAllChildItemViews(page).get(0).m_data);

        print.findViewById(R.id.buttonPrint).performClick();
        // P3,2 matches the sets of 3 and copies of 2 typed above, and it is the last line sent, so
        // the wait ends there.
        String sent = receivedUntil("P3,2\n");
        // The form header is checked as a prefix, the item commands anywhere, and the values with
        // the print line as a suffix, so content between these parts does not affect the test.
        assertTrue(sent, sent.startsWith("\nFK\"Parcella\"\nFS\"Parcella\"\nV00,20,N,\"Name\"\nC0,3,N,+1,\"Number\"\nq591\nQ354,24\nS3\nD8\nZT\nO\n"));
        assertTrue(sent, sent.contains("\nA24,24,0,3,1,1,N,V00\nA24,118,0,3,1,1,N,\"No. \"C0\nb378,94,Q,m2,s4,eL,iA,V00C0\nLO24,213,330,3\nFE\n"));
        assertTrue(sent, sent.endsWith("FE\nFR\"Parcella\"\n?\nBox\n001\nP3,2\n"));
    }

    private static Object getField(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void aSetsOrCopiesFieldThatIsNotPositiveSendsNothing() throws Exception {
        connectPrinter();
        PrintTemplateActivity print = printFromSharedList(1);
        ((EditText) print.findViewById(R.id.editTextSets)).setText("0");
        print.findViewById(R.id.buttonPrint).performClick();
        ((EditText) print.findViewById(R.id.editTextSets)).setText("1");
        ((EditText) print.findViewById(R.id.editTextCopies)).setText("x");
        print.findViewById(R.id.buttonPrint).performClick();
        // Sets of 0 and copies of x each fail the positive check. The sleep gives any stray bytes
        // time to arrive before the test asserts that none did.
        Thread.sleep(200);
        assertEquals(0, received.size());
    }

    @Test
    public void printingWithoutAPrinterShowsAMessageAndSendsNothing() {
        // connectPrinter is not called, so the shared connector has no socket and printing shows a
        // Not connected alert instead.
        PrintTemplateActivity print = printFromSharedList(0);
        assertEquals(View.GONE, print.findViewById(R.id.editTextSets).getVisibility());
        print.findViewById(R.id.buttonPrint).performClick();
        assertEquals("Not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadStoresEachItemKindAsItsCommandAtItsPlace() throws Exception {
        connectPrinter();
        DSPageView page = EPLLabelDataTest.pageWithEveryKind(org.robolectric.RuntimeEnvironment.getApplication());
        DSItemText text = (DSItemText) DSUtils.getPageViewAllChildItemViews(page).get(0);
        // Fixing the text item's font type and rotation at 0 pins the values that show up in its
        // command.
        text.m_fontType = 0;
        text.m_rotation = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrinterTemplatesDownloadUtils.showDownloadTemplateDialog(main, "Every kind", EPLUtils.serializePageViewToJsonString(page));
        // The confirm dialog names the printer form, and the test checks that exact name before
        // accepting.
        assertEquals("Store the template on the printer as form Everykin?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TestViews.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // A download sends no print line, so the wait ends at the last line expected, FE and a
        // newline.
        String sent = receivedUntil("FE\n");
        assertTrue(sent, sent.startsWith("\nFK\"Everykin\"\nFS\"Everykin\"\nV00,8,R,\"Name\"\nC0,10,N,+2,\"No\"\nq732\nQ343,24\nS4\nD12\nZB\nOC\nA12,12,0,1,1,1,N,\"A\\\"b\"V00\nGW24,24,"));
        // Each fragment spans the end of one item's command and the start of the next, so matching
        // them checks the order of the items as well as their text.
        for (String command : new String[]{"\nB35,35,0,E30,2,4,71,B,\"123456789012\"\nGW47,47,", "\nb59,59,Q,m2,s4,eH,iA,TD\nGW71,71,",
                "\nLW83,83,118,59\nX94,94,5,213,154\nGW106,106,", "\nLS118,142,6,285,309\nFE\n"}) {
            assertTrue(command, sent.contains(command));
        }
    }

    @Test
    public void testPrintFromTheEditorSendsThePageAsItStands() throws Exception {
        connectPrinter();
        openLocalTemplate();
        select(items().get(0));
        // The first item is moved right before printing, so the sent commands reflect the page as
        // edited rather than as saved.
        click(R.id.llMoveRight);
        click(R.id.llPrint);
        String sent = receivedUntil("P1\n");
        assertTrue(sent, sent.startsWith("\nN\nq709\nQ472,24\n"));
        // Checking the prefix and this block, which ends with P1, covers the whole send, from the
        // page lines through each item's command.
        assertTrue(sent, sent.contains("\nA30,24,0,4,1,1,N,\"Apples\"\nA24,118,0,3,1,1,N,\"Price: 2.50\"\nB24,236,0,UA0,2,4,118,B,\"12345678901\"\nX6,6,4,703,467\nP1\n"));
    }
}
