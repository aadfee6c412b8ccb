/*
 * Encodes m_data with ZXing into a QR matrix without a quiet zone, sizes the box from module count
 * times m_unitWidth dots, and paints each dark module as a square. Both renderContent and
 * drawContent encode again; a failed encode gives null, drawn as a 10 mm placeholder square.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * A QR code (type 3): m_unitWidth dots per module, error correction L, M, Q, H for m_ecc 0 to 3,
 * m_version 0 for the smallest that fits. The box follows the code.
 */
public class DSItemQrcode extends DSItemView {
    public int m_ecc;
    public int m_unitWidth = 4;
    public int m_version;

    public DSItemQrcode(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 3;
    }

    protected BitMatrix matrix() {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // m_ecc is clamped to 0..3 before indexing the L, M, Q, H levels, so 7 gives H and -1
            // gives L.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[Math.max(0, Math.min(3, m_ecc))]);
            if (m_version > 0) hints.put(EncodeHintType.QR_VERSION, m_version);
            // A requested size of 0 x 0 lets ZXing return one cell per module, so getWidth is the
            // module count.
            return new QRCodeWriter().encode(m_data, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception e) {
            return null;
        }
    }

    protected double contentSize(BitMatrix matrix) {
        // For example, 21 modules at 4 dots give 84 dots, which at 203 dpi is 84 / 203 * 25.4,
        // about 10.5 mm.
        return matrix == null ? 10 : dotsToMm(matrix.getWidth() * m_unitWidth);
    }

    @Override
    public void renderContent() {
        double size = contentSize(matrix());
        setContentSize(size, size);
        super.renderContent();
    }

    protected void drawCode(Canvas canvas, double pxPerMm, BitMatrix matrix) {
        float size = (float) (contentSize(matrix) * pxPerMm);
        if (matrix == null) {
            drawPlaceholder(canvas, size, size);
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Dividing the pixel size by the module count makes the squares fill exactly size pixels.
        float module = size / matrix.getWidth();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) canvas.drawRect(x * module, y * module, (x + 1) * module, (y + 1) * module, paint);
            }
        }
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        drawCode(canvas, pxPerMm, matrix());
    }
}
