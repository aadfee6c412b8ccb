package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;

import com.google.zxing.common.BitMatrix;

/**
 * A QR code in a box (type 10), placed in it by m_qrcodeAlignment (1, 2, 4 horizontal; 0x10,
 * 0x20, 0x40 vertical). A box side of 0 is set from the code.
 */
public class DSItemQrcodeV1 extends DSItemQrcode {
    public int m_qrcodeAlignment = 0x11;

    public DSItemQrcodeV1(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 10;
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
        BitMatrix matrix = matrix();
        double size = contentSize(matrix);
        canvas.save();
        canvas.translate((float) (alignedOffset(m_mmw, size, m_qrcodeAlignment, 2, 4) * pxPerMm),
                (float) (alignedOffset(m_mmh, size, m_qrcodeAlignment, 0x20, 0x40) * pxPerMm));
        drawCode(canvas, pxPerMm, matrix);
        canvas.restore();
    }
}
