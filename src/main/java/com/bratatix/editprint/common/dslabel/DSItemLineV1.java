package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A line (type 11) from a start point, m_mmLineLength mm long and m_mmLineThickness mm thick, at
 * m_rotation degrees clockwise from the x axis. Its box holds the whole stroke; DSUtils'
 * setLine_StartPos_Length_Thickness_Degree and getLine_StartPos_EndPos convert between the two.
 */
public class DSItemLineV1 extends DSItemView {
    public int m_lineColor = Color.BLACK;
    public double m_mmLineLength = 20;
    public double m_mmLineThickness = 0.25;

    public DSItemLineV1(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 11;
    }

    /**
     * True for lines along an axis, which fill their box as a rectangle.
     */
    boolean isAxisAligned() {
        return Math.abs(m_rotation % 90) < 1e-9;
    }

    @Override
    public void renderContent() {
        DSUtils.DSMathUtils.QPointF start = new DSUtils.DSMathUtils.QPointF();
        DSUtils.DSMathUtils.QPointF end = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(this, start, end);
        DSUtils.setLine_StartPos_Length_Thickness_Degree(this, start.x, start.y, m_mmLineLength, m_mmLineThickness, m_rotation);
        super.renderContent();
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        Paint paint = new Paint();
        paint.setColor(m_lineColor);
        if (isAxisAligned()) {
            canvas.drawRect(0, 0, (float) (m_mmw * pxPerMm), (float) (m_mmh * pxPerMm), paint);
            return;
        }
        DSUtils.DSMathUtils.QPointF start = new DSUtils.DSMathUtils.QPointF();
        DSUtils.DSMathUtils.QPointF end = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(this, start, end);
        paint.setStrokeWidth((float) Math.max(1, m_mmLineThickness * pxPerMm));
        canvas.drawLine((float) ((start.x - m_mmx) * pxPerMm), (float) ((start.y - m_mmy) * pxPerMm),
                (float) ((end.x - m_mmx) * pxPerMm), (float) ((end.y - m_mmy) * pxPerMm), paint);
    }
}
