/*
 * Fills the whole box, from the item's top-left corner, with m_rectColor at any ARGB value;
 * m_rotation plays no part in the drawing, so the fill is always the unturned box.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A filled rectangle (type 4), black or white.
 */
public class DSItemRect extends DSItemView {
    public int m_rectColor = Color.BLACK;

    public DSItemRect(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 4;
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        Paint paint = new Paint();
        paint.setColor(m_rectColor);
        canvas.drawRect(0, 0, (float) (m_mmw * pxPerMm), (float) (m_mmh * pxPerMm), paint);
    }
}
