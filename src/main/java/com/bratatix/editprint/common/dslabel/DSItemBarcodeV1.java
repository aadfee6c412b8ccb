package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A barcode in a box (type 9), placed in it by m_barcodeAlignment (1, 2, 4 horizontal; 0x10,
 * 0x20, 0x40 vertical). A box width of 0 is set from the barcode.
 */
public class DSItemBarcodeV1 extends DSItemBarcode {
    public int m_barcodeAlignment = 0x11;

    public DSItemBarcodeV1(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 9;
    }

    @Override
    public void renderContent() {
        if (m_mmw <= 0 || m_mmh <= 0) {
            super.renderContent();
        } else {
            invalidate();
        }
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        boolean[] modules = modules();
        double w = contentWidth(modules);
        double h = contentHeight();
        double boxW = isQuarterTurned() ? m_mmh : m_mmw;
        double boxH = isQuarterTurned() ? m_mmw : m_mmh;
        canvas.save();
        rotateCanvas(canvas, pxPerMm, boxW, boxH);
        canvas.translate((float) (alignedOffset(boxW, w, m_barcodeAlignment, 2, 4) * pxPerMm),
                (float) (alignedOffset(boxH, h, m_barcodeAlignment, 0x20, 0x40) * pxPerMm));
        drawBarcode(canvas, pxPerMm, modules);
        canvas.restore();
    }
}
