/*
 * Turns m_data into one row of barcode modules with ZXing and draws them as black bars, with the
 * readable text above or below. renderContent sizes the box from the module count times
 * m_barcodeUnitWidth dots plus the text band, through setContentSize. drawContent encodes again,
 * turns the canvas about the box centre and hands the modules to drawBarcode. When encoding fails,
 * modules() returns null, and both the size and the drawing fall back to a 20 mm wide placeholder.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * A barcode (type 2) of m_barcodeType: the position in the create dialog's list, 28 for ITF14.
 * Bars are m_barcodeUnitWidth dots per module and m_mmBarcodeHeight mm high; the readable text is
 * none (0), below (1) or above (2). The box follows the barcode.
 */
public class DSItemBarcode extends DSItemView {
    /** EPL2 barcode type of each list position; ITF14 (28) is "2U". */
    public static final String[] EPL_TYPES = {"UA0", "UE0", "E30", "E80", "3", "2", "K", "9", "1", "1A", "1C"};
    /**
     * Indexed by m_barcodeType in step with EPL_TYPES; positions 8, 9 and 10 all encode as Code
     * 128, and modules() tells 9 and 10 apart by a forced code set.
     */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_128, BarcodeFormat.CODE_128};
    /**
     * Height in mm of the band kept for the readable text, added to the bar height whenever the
     * text is shown.
     */
    private static final double TEXT_MM = 3;

    public int m_barcodeType = 8;
    public int m_barcodeUnitWidth = 2;
    public int m_barcodeTextPosition = 1;
    public double m_mmBarcodeHeight = 6;

    public DSItemBarcode(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 2;
    }

    /**
     * The modules of the barcode, or null when the data can't be encoded in its type.
     */
    protected boolean[] modules() {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // No quiet zone, so the matrix width is exactly the module count and the bars start at
            // x = 0.
            hints.put(EncodeHintType.MARGIN, 0);
            if (m_barcodeType == 9) hints.put(EncodeHintType.FORCE_CODE_SET, "A");
            if (m_barcodeType == 10) hints.put(EncodeHintType.FORCE_CODE_SET, "C");
            // Type 28 has no entry in FORMATS, so it is mapped to ITF before the array is indexed;
            // any other type outside 0 to 10 throws here and ends as null.
            BarcodeFormat format = m_barcodeType == 28 ? BarcodeFormat.ITF : FORMATS[m_barcodeType];
            // A UPC-E of six digits is in number system 0.
            String data = format == BarcodeFormat.UPC_E && m_data.length() == 6 ? "0" + m_data : m_data;
            // Width 0 and height 1 ask for the minimal size, so each matrix column is one module
            // and only row 0 needs to be read.
            BitMatrix matrix = new MultiFormatWriter().encode(data, format, 0, 1, hints);
            boolean[] modules = new boolean[matrix.getWidth()];
            for (int x = 0; x < modules.length; x++) modules[x] = matrix.get(x, 0);
            return modules;
        } catch (Exception e) {
            // Any failure, such as a character the format rejects, a wrong length or check digit,
            // or a null m_data, ends here as null.
            return null;
        }
    }

    protected double contentWidth(boolean[] modules) {
        // Example: 95 modules at 2 dots each at 203 dpi give 190 / 203 * 25.4 ≈ 23.8 mm.
        return modules == null ? 20 : dotsToMm(modules.length * m_barcodeUnitWidth);
    }

    protected double contentHeight() {
        return m_mmBarcodeHeight + (m_barcodeTextPosition != 0 ? TEXT_MM : 0);
    }

    @Override
    public void renderContent() {
        setContentSize(contentWidth(modules()), contentHeight());
        super.renderContent();
    }

    /**
     * Draws the barcode from (0, 0), unturned.
     */
    protected void drawBarcode(Canvas canvas, double pxPerMm, boolean[] modules) {
        float w = (float) (contentWidth(modules) * pxPerMm);
        // With the text above (2), the bars start below the TEXT_MM band; otherwise they start at
        // the top.
        float barTop = (float) ((m_barcodeTextPosition == 2 ? TEXT_MM : 0) * pxPerMm);
        float barBottom = barTop + (float) (m_mmBarcodeHeight * pxPerMm);
        if (modules == null) {
            drawPlaceholder(canvas, w, (float) (contentHeight() * pxPerMm));
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        float module = w / modules.length;
        for (int x = 0; x < modules.length; x++) {
            if (modules[x]) canvas.drawRect(x * module, barTop, (x + 1) * module, barBottom, paint);
        }
        if (m_barcodeTextPosition != 0) {
            paint.setTextSize((float) (TEXT_MM * 0.9 * pxPerMm));
            paint.setTextAlign(Paint.Align.CENTER);
            // Above, the baseline sits one descent over the bar top; below, it sits an ascent
            // (negative) under the bar bottom, so the glyphs fill the band.
            float baseline = m_barcodeTextPosition == 2 ? barTop - paint.getFontMetrics().descent : barBottom - paint.getFontMetrics().ascent;
            canvas.drawText(m_data == null ? "" : m_data, w / 2, baseline, paint);
        }
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        boolean[] modules = modules();
        canvas.save();
        // Turns about the box centre using the unturned content size, so a quarter-turned barcode
        // fills the box whose sides setContentSize swapped.
        rotateCanvas(canvas, pxPerMm, contentWidth(modules), contentHeight());
        drawBarcode(canvas, pxPerMm, modules);
        canvas.restore();
    }
}
