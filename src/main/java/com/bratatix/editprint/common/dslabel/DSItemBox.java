/*
 * Draws four filled strips along the edges of the box, each m_mmBoxBorderWidth mm thick in pixels,
 * so the border grows inward and the middle stays clear.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A box (type 6): a border of m_mmBoxBorderWidth mm inside its bounds.
 */
public class DSItemBox extends DSItemView {
    public int m_boxBorderColor = Color.BLACK;
    public double m_mmBoxBorderWidth = 0.25;

    public DSItemBox(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 6;
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        Paint paint = new Paint();
        paint.setColor(m_boxBorderColor);
        float w = (float) (m_mmw * pxPerMm);
        float h = (float) (m_mmh * pxPerMm);
        // At least one pixel, so a thin border still shows at a small scale; e.g. 0.25 mm at 8 px
        // per mm is 2 px.
        float b = (float) Math.max(1, m_mmBoxBorderWidth * pxPerMm);
        canvas.drawRect(0, 0, w, b, paint);
        canvas.drawRect(0, h - b, w, h, paint);
        canvas.drawRect(0, 0, b, h, paint);
        canvas.drawRect(w - b, 0, w, h, paint);
    }
}
