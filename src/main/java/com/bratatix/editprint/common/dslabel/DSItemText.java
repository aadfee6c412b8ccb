/*
 * Draws m_data as one line in a monospace or default typeface, sized from m_fontSize dots and
 * stretched by the width and height scales. renderContent measures the text in dots to set the box
 * in mm; drawContent draws it at the same size in pixels, turned about the box centre, optionally
 * white on black.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A line of text (type 1). Font type 0 is the printer's font, 1 the other font. The font size is
 * in dots of the page's dpi; the box follows the text.
 */
public class DSItemText extends DSItemView {
    public int m_fontType;
    public String m_fontName = "";
    public int m_fontSize = 24;
    public int m_widthScale = 1;
    public int m_heightScale = 1;
    public boolean m_bold;
    public boolean m_inverse;

    public DSItemText(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * The height scale multiplies the size and the text scale X is the width to height ratio; e.g.
     * scales 2 x 1 give double-wide glyphs at normal height.
     */
    static Paint textPaint(int fontType, double textSizePx, int widthScale, int heightScale, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(fontType == 0 ? Typeface.MONOSPACE : Typeface.DEFAULT);
        paint.setTextSize((float) Math.max(1, textSizePx * heightScale));
        paint.setTextScaleX((float) widthScale / Math.max(1, heightScale));
        paint.setFakeBoldText(bold);
        return paint;
    }

    @Override
    public void renderContent() {
        // Measured at scale 1 so the width is in dots, then multiplied by m_widthScale.
        Paint paint = textPaint(m_fontType, m_fontSize, 1, 1, m_bold);
        setContentSize(dotsToMm(paint.measureText(m_data == null ? "" : m_data) * m_widthScale), dotsToMm(m_fontSize * m_heightScale));
        super.renderContent();
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        double w = isQuarterTurned() ? m_mmh : m_mmw;
        double h = isQuarterTurned() ? m_mmw : m_mmh;
        canvas.save();
        rotateCanvas(canvas, pxPerMm, w, h);
        // pxPerMm * 25.4 / m_dpi is the pixel size of one dot, which turns m_fontSize dots into
        // pixels.
        Paint paint = textPaint(m_fontType, m_fontSize * pxPerMm * 25.4 / m_dpi, m_widthScale, m_heightScale, m_bold);
        if (m_inverse) {
            Paint back = new Paint();
            back.setColor(Color.BLACK);
            canvas.drawRect(0, 0, (float) (w * pxPerMm), (float) (h * pxPerMm), back);
        }
        paint.setColor(m_inverse ? Color.WHITE : Color.BLACK);
        // The baseline sits one descent above the bottom, so descenders stay inside the box.
        canvas.drawText(m_data == null ? "" : m_data, 0, (float) (h * pxPerMm) - paint.getFontMetrics().descent, paint);
        canvas.restore();
    }
}
