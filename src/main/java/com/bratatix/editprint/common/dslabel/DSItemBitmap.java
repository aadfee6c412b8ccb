/*
 * Draws m_bitmap stretched over the whole box, turned by m_rotation about the box centre, or a
 * placeholder cross when there is no bitmap.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An image (type 7), scaled into its box.
 */
public class DSItemBitmap extends DSItemView {
    public Bitmap m_bitmap;

    public DSItemBitmap(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 7;
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        if (m_bitmap == null) {
            drawPlaceholder(canvas, (float) (m_mmw * pxPerMm), (float) (m_mmh * pxPerMm));
            return;
        }
        // For a quarter turn the unturned image is h wide and w high, so after rotateCanvas it
        // fills the box exactly.
        double w = isQuarterTurned() ? m_mmh : m_mmw;
        double h = isQuarterTurned() ? m_mmw : m_mmh;
        canvas.save();
        rotateCanvas(canvas, pxPerMm, w, h);
        canvas.drawBitmap(m_bitmap, null, new RectF(0, 0, (float) (w * pxPerMm), (float) (h * pxPerMm)), null);
        canvas.restore();
    }
}
