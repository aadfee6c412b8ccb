/*
 * Builds EPL2 command bytes for a page in memory and sends them to the connected printer as one
 * block. TestPrint writes the label setup and every item with its current text, then prints one
 * label. DownloadForm stores the page on the printer as a form whose items refer to variables and
 * counters. FormPrint stores that form, recalls it and supplies the values. writePage writes the
 * setup and passes each item to writeItem, which picks a command by the item's type or falls back
 * to writeGraphic.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplatePrint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBarcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemQrcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLStringDataField;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity;
import com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.PrinterConnectorInstance;
import com.bratatix.editprint.scalelabel.mylabel.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a page into EPL2 commands and sends them to the connected printer. Places are in dots
 * (mm / 25.4 x dpi). Printer-font texts, barcodes, QR codes, rects, lines and boxes become their
 * EPL2 commands; images, texts in the other font and the V1 items a GW graphic of what they draw.
 */
public class EPLPrintUtils {

    /**
     * Prints the page once as it stands, the items' data as their current text.
     */
    public static void TestPrint(Activity activity, String json) {
        DSPageView pageView = EPLUtils.createPageViewFromJsonString(activity, json);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "\nN\n");
        writePage(out, pageView, false);
        write(out, "P1\n");
        send(activity, out.toByteArray());
    }

    /**
     * Stores the page as a form, then prints sets x copies with the data item's values (by
     * prompt), the page's defaults for the others.
     */
    public static void FormPrint(Activity activity, DSPageView pageView, Map<String, String> dataItem, String templateName, int sets, int copies) {
        EPLPageData pageData = (EPLPageData) pageView.m_pageData;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeForm(out, pageView, templateName);
        // FR recalls the stored form and ? starts its data entry. The printer then reads one line
        // per variable and then one per counter, in number order, so both maps are walked through
        // TreeMaps sorted by key.
        write(out, "FR\"" + EPLUtils.trimmedEPLFormName(templateName) + "\"\n?\n");
        for (EPLPageData.EPLVariable variable : new TreeMap<Integer, EPLPageData.EPLVariable>(pageData.m_variableMap).values()) {
            String value = dataItem.get(variable.m_variablePrompt);
            // A prompt missing from dataItem falls back to the page's default value.
            write(out, (value != null ? value : variable.m_variableValue) + "\n");
        }
        for (EPLPageData.EPLCounter counter : new TreeMap<Integer, EPLPageData.EPLCounter>(pageData.m_counterMap).values()) {
            String value = dataItem.get(counter.m_counterPrompt);
            write(out, (value != null ? value : counter.m_counterValue) + "\n");
        }
        // For example, P2,3 prints 2 sets with 3 copies of each label.
        write(out, "P" + sets + "," + copies + "\n");
        send(activity, out.toByteArray());
    }

    /**
     * Stores the page on the printer as a form of the given name.
     */
    public static void DownloadForm(Activity activity, DSPageView pageView, String templateName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeForm(out, pageView, templateName);
        send(activity, out.toByteArray());
    }

    private static void writeForm(ByteArrayOutputStream out, DSPageView pageView, String templateName) {
        EPLPageData pageData = (EPLPageData) pageView.m_pageData;
        String name = EPLUtils.trimmedEPLFormName(templateName);
        // FK deletes any stored form with the same trimmed name before FS starts storing, so a
        // download replaces an older form. FE ends the storing.
        write(out, "\nFK\"" + name + "\"\nFS\"" + name + "\"\n");
        for (EPLPageData.EPLVariable variable : new TreeMap<Integer, EPLPageData.EPLVariable>(pageData.m_variableMap).values()) {
            // For example, variable 1 with length 10, justification L and prompt Name gives
            // V01,10,L,"Name".
            write(out, String.format(Locale.ROOT, "V%02d,%d,%c,\"%s\"\n", variable.m_variableNumber, variable.m_fieldMaximumLength, variable.m_fieldJustification, quoted(variable.m_variablePrompt)));
        }
        for (EPLPageData.EPLCounter counter : new TreeMap<Integer, EPLPageData.EPLCounter>(pageData.m_counterMap).values()) {
            write(out, String.format(Locale.ROOT, "C%d,%d,%c,%s%d,\"%s\"\n", counter.m_counterNumber, counter.m_fieldMaximumLength, counter.m_fieldJustification,
                    counter.m_counterIncrement < 0 ? "-" : "+", Math.abs(counter.m_counterIncrement), quoted(counter.m_counterPrompt)));
        }
        writePage(out, pageView, true);
        write(out, "FE\n");
    }

    private static void writePage(ByteArrayOutputStream out, DSPageView pageView, boolean withFields) {
        EPLPageData pageData = (EPLPageData) pageView.m_pageData;
        // Sizes are given in dots. For example, a 50 mm wide label at 203 dpi gives 50 / 25.4 x
        // 203 = 399.6, which rounds to q400.
        write(out, "q" + dots(pageView, pageView.m_mmw) + "\nQ" + dots(pageView, pageView.m_mmh) + ",24\n");
        write(out, "S" + pageData.m_printSpeed_inchPerSecond + "\n");
        if (pageData.m_printDensity >= 0) write(out, "D" + pageData.m_printDensity + "\n");
        // ZB prints the page upside down and ZT the normal way. OC turns on the cutter, while a
        // bare O turns the options off.
        write(out, (pageData.m_upsideDownPrint ? "ZB" : "ZT") + "\n" + (pageData.m_cutPaper ? "OC" : "O") + "\n");
        for (DSItemView item : DSUtils.getPageViewAllChildItemViews(pageView)) {
            writeItem(out, pageView, item, withFields ? fieldData(item) : "\"" + quoted(item.m_data) + "\"");
        }
    }

    private static void writeItem(ByteArrayOutputStream out, DSPageView page, DSItemView item, String data) {
        int x = dots(page, item.m_mmx);
        int y = dots(page, item.m_mmy);
        int right = dots(page, item.m_mmx + item.m_mmw);
        int bottom = dots(page, item.m_mmy + item.m_mmh);
        // Rotation is rounded to the nearest quarter turn and brought into 0 to 3, negatives
        // included. For -90 degrees: round(-1) = -1, -1 % 4 = -1, and (-1 + 4) % 4 = 3.
        int turn = (int) (((Math.round(item.m_rotation / 90.0) % 4) + 4) % 4);
        // EPL2 turns a text or barcode about its first corner, which lies at another corner of the box.
        int anchorX = turn == 1 || turn == 2 ? right : x;
        // Turn 0 anchors at the top left, 1 at the top right, 2 at the bottom right and 3 at the
        // bottom left.
        int anchorY = turn >= 2 ? bottom : y;
        if (item instanceof DSItemText && ((DSItemText) item).m_fontType == 0) {
            DSItemText text = (DSItemText) item;
            // Only texts in font type 0 use a printer font. font() maps the size to an EPL2 font,
            // and R prints white on black.
            write(out, String.format(Locale.ROOT, "A%d,%d,%d,%d,%d,%d,%c,%s\n", anchorX, anchorY, turn, font(page.m_dpi, text.m_fontSize),
                    text.m_widthScale, text.m_heightScale, text.m_inverse ? 'R' : 'N', data));
        } else if (item instanceof DSItemBarcode && !(item instanceof DSItemBarcodeV1)) {
            DSItemBarcode barcode = (DSItemBarcode) item;
            // Barcode type 28 is written as 2U. Every other type is looked up in EPL_TYPES by its
            // index.
            String type = barcode.m_barcodeType == 28 ? "2U" : DSItemBarcode.EPL_TYPES[barcode.m_barcodeType];
            write(out, String.format(Locale.ROOT, "B%d,%d,%d,%s,%d,%d,%d,%c,%s\n", anchorX, anchorY, turn, type, barcode.m_barcodeUnitWidth,
                    barcode.m_barcodeUnitWidth * 2, dots(page, barcode.m_mmBarcodeHeight), barcode.m_barcodeTextPosition != 0 ? 'B' : 'N', data));
        } else if (item instanceof DSItemQrcode && !(item instanceof DSItemQrcodeV1)) {
            DSItemQrcode qrcode = (DSItemQrcode) item;
            // A QR code is placed at the box's own top left and is not turned. The error
            // correction level is clamped to 0..3 before picking a letter, so 5 gives H and -1
            // gives L.
            write(out, String.format(Locale.ROOT, "b%d,%d,Q,m2,s%d,e%c,iA,%s\n", x, y, qrcode.m_unitWidth, "LMQH".charAt(Math.max(0, Math.min(3, qrcode.m_ecc))), data));
        } else if (item instanceof DSItemRect) {
            // A black rect becomes a filled black area (LO) and any other colour a white one (LW),
            // both sized by the box in dots.
            write(out, String.format(Locale.ROOT, "%s%d,%d,%d,%d\n", ((DSItemRect) item).m_rectColor == Color.BLACK ? "LO" : "LW", x, y, right - x, bottom - y));
        } else if (item instanceof DSItemLineV1 && Math.abs(item.m_rotation % 90) < 1e-9) {
            // A line at a multiple of 90 degrees is drawn as a filled area the size of its box.
            // Lines at other angles go to LS between their end points.
            write(out, String.format(Locale.ROOT, "%s%d,%d,%d,%d\n", ((DSItemLineV1) item).m_lineColor == Color.BLACK ? "LO" : "LW", x, y, right - x, bottom - y));
        } else if (item instanceof DSItemLineV1) {
            DSUtils.DSMathUtils.QPointF start = new DSUtils.DSMathUtils.QPointF();
            DSUtils.DSMathUtils.QPointF end = new DSUtils.DSMathUtils.QPointF();
            DSUtils.getLine_StartPos_EndPos((DSItemLineV1) item, start, end);
            // LS takes start x, start y, thickness, end x and end y. The thickness is at least 1
            // dot, so a very thin line still prints.
            write(out, String.format(Locale.ROOT, "LS%d,%d,%d,%d,%d\n", dots(page, start.x), dots(page, start.y),
                    Math.max(1, dots(page, ((DSItemLineV1) item).m_mmLineThickness)), dots(page, end.x), dots(page, end.y)));
        } else if (item instanceof DSItemBox) {
            // X takes the top left corner, the border width and the bottom right corner, not a
            // width and height.
            write(out, String.format(Locale.ROOT, "X%d,%d,%d,%d,%d\n", x, y, Math.max(1, dots(page, ((DSItemBox) item).m_mmBoxBorderWidth)), right, bottom));
        } else {
            writeGraphic(out, page, item, x, y);
        }
    }

    /**
     * GW: the item drawn at the printer's dpi, one bit a dot, 0 for black.
     */
    private static void writeGraphic(ByteArrayOutputStream out, DSPageView page, DSItemView item, int x, int y) {
        // Both sizes are at least 1 dot, because createBitmap rejects a zero width or height.
        int width = Math.max(1, dots(page, item.m_mmw));
        int height = Math.max(1, dots(page, item.m_mmh));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        item.drawContent(canvas, page.m_dpi / 25.4);
        // Each row is padded to whole bytes. A 10-dot wide item gives (10 + 7) / 8 = 2 bytes per
        // row, and the last 6 bits of the second byte stay 1.
        int bytesPerRow = (width + 7) / 8;
        write(out, "GW" + x + "," + y + "," + bytesPerRow + "," + height + ",");
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0xFF;
                for (int bit = 0; bit < 8 && b * 8 + bit < width; bit++) {
                    int pixel = bitmap.getPixel(b * 8 + bit, row);
                    int luminance = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    // A pixel prints when it is mostly opaque and dark. Pure red gives 255 x 30 /
                    // 100 = 76, which is under 128, so it prints. Bit 0 is the leftmost dot, at
                    // mask 0x80.
                    if (Color.alpha(pixel) > 127 && luminance < 128) bits &= ~(0x80 >> bit);
                }
                out.write(bits);
            }
        }
        write(out, "\n");
    }

    /**
     * The item's EPL string with variables as V00.. and counters as C0..; empty quotes for an item
     * without one.
     */
    private static String fieldData(DSItemView item) {
        if (!(item.m_itemData instanceof EPLStringData)) return "\"\"";
        StringBuilder data = new StringBuilder();
        for (EPLStringDataField field : EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(((EPLStringData) item.m_itemData).m_str)) {
            String content = field.m_fieldContent;
            if (field.m_fieldType == 0) {
                data.append('"').append(quoted(content)).append('"');
            } else if (content.startsWith("V") && EPLPageData.checkFormat(content)) {
                // A variable reference gets two digits, so V3 becomes V03 and matches the V%02d
                // names in the form header.
                data.append(String.format(Locale.ROOT, "V%02d", Integer.parseInt(content.substring(1))));
            } else {
                data.append(content);
            }
        }
        return data.toString();
    }

    private static String quoted(String text) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash just added. For example, a"b gives a\"b, and null gives an empty string.
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The largest EPL2 font (1 to 5) whose height in dots is not more than the size.
     */
    private static int font(double dpi, int fontSize) {
        int[] heights = Math.round(dpi) >= 300 ? new int[]{20, 28, 36, 44, 80} : new int[]{12, 16, 20, 24, 48};
        int font = 1;
        for (int i = 0; i < heights.length; i++) {
            // There is no break, so the last height that fits wins. At 203 dpi a size of 30 gives
            // font 4 (24 dots), and a size under every height still gives font 1.
            if (heights[i] <= fontSize) font = i + 1;
        }
        return font;
    }

    private static int dots(DSPageView page, double mm) {
        // For example, 10 mm at 203 dpi is 10 / 25.4 x 203 = 79.9, which rounds to 80 dots.
        return (int) Math.round(mm / 25.4 * page.m_dpi);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // This three-argument form of ByteArrayOutputStream.write declares no IOException, unlike
        // write(byte[]).
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the bytes to the printer off the UI thread; with no printer connected it sends nothing
     * and offers the connection screen.
     */
    private static void send(final Activity activity, final byte[] bytes) {
        // The bytes are built before this check, so with no printer connected the job is dropped,
        // not kept.
        if (!PrinterConnectorInstance.printerConnector.isCurrentConnectedPrinter()) {
            new AlertDialog.Builder(activity).setTitle(R.string.settingsfragment_printer_not_connected)
                    .setPositiveButton(R.string.eplprintutils_connect_printer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, ConnectPrinterActivity.class));
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
            return;
        }
        // The write runs on a new thread so the printer connection doesn't block the UI. Its
        // outcome isn't reported back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrinterConnectorInstance.printerConnector.write(bytes);
            }
        }).start();
    }
}
