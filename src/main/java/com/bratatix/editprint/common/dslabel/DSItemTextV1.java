/*
 * Splits m_data into lines and draws them in the box, each line placed by the horizontal alignment
 * bits and the whole block by the vertical ones. renderContent sets from the text only the box
 * sides that are 0, measuring in dots. drawContent works in pixels, one dot being pxPerMm * 25.4 /
 * m_dpi pixels, and applies m_alpha to both the text and the inverse background.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Text in a fixed box (type 8): lines apart by m_lineSpacing dots, placed in the box by the
 * alignment bits (1, 2, 4 horizontal; 0x10, 0x20, 0x40 vertical), with underline and alpha. A box
 * side of 0 is set from the text.
 */
public class DSItemTextV1 extends DSItemView {
    public int m_fontSize = 24;
    public int m_lineSpacing;
    public int m_widthScale = 1;
    public int m_heightScale = 1;
    public int m_textAlignment = 0x11;
    public boolean m_bold;
    public boolean m_inverse;
    public boolean m_underline;
    public double m_alpha = 1.0;

    public DSItemTextV1(Context context) {
        super(context);
    }

    @Override
    public int getItemType() {
        return 8;
    }

    private String[] lines() {
        // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines and adds height.
        return (m_data == null ? "" : m_data).split("\n", -1);
    }

    private double textWidthDots(Paint paint, String line) {
        return paint.measureText(line) * m_widthScale;
    }

    @Override
    public void renderContent() {
        Paint paint = DSItemText.textPaint(0, m_fontSize, 1, 1, m_bold);
        String[] lines = lines();
        double width = 0;
        for (String line : lines) width = Math.max(width, textWidthDots(paint, line));
        // Example: 2 lines at size 24, height scale 1 and spacing 4 give 2 * 24 + 1 * 4 = 52 dots.
        double height = lines.length * m_fontSize * m_heightScale + (lines.length - 1) * m_lineSpacing;
        double w = isQuarterTurned() ? m_mmh : m_mmw;
        double h = isQuarterTurned() ? m_mmw : m_mmh;
        // The sides are read unturned, as drawContent reads them; a side already set is kept, so
        // only a 0 side follows the text.
        setContentSize(w > 0 ? w : dotsToMm(width), h > 0 ? h : dotsToMm(height));
        super.renderContent();
    }

    @Override
    public void drawContent(Canvas canvas, double pxPerMm) {
        double w = (isQuarterTurned() ? m_mmh : m_mmw) * pxPerMm;
        double h = (isQuarterTurned() ? m_mmw : m_mmh) * pxPerMm;
        double pxPerDot = pxPerMm * 25.4 / m_dpi;
        canvas.save();
        rotateCanvas(canvas, pxPerMm, w / pxPerMm, h / pxPerMm);
        // Clamped to 0..1 and scaled to 0..255; e.g. 0.5 gives 128.
        int alpha = (int) Math.round(Math.max(0, Math.min(1, m_alpha)) * 255);
        if (m_inverse) {
            Paint back = new Paint();
            back.setColor(Color.BLACK);
            back.setAlpha(alpha);
            canvas.drawRect(0, 0, (float) w, (float) h, back);
        }
        Paint paint = DSItemText.textPaint(0, m_fontSize * pxPerDot, m_widthScale, m_heightScale, m_bold);
        paint.setColor(m_inverse ? Color.WHITE : Color.BLACK);
        paint.setAlpha(alpha);
        paint.setUnderlineText(m_underline);
        String[] lines = lines();
        double lineHeight = m_fontSize * m_heightScale * pxPerDot;
        double textHeight = lines.length * lineHeight + (lines.length - 1) * m_lineSpacing * pxPerDot;
        // This offset places the whole block of lines vertically; each line then gets its own
        // horizontal offset.
        double y = alignedOffset(h, textHeight, m_textAlignment, 0x20, 0x40);
        // Measured at scale 1 because textWidthDots multiplies by m_widthScale itself.
        Paint measure = DSItemText.textPaint(0, m_fontSize * pxPerDot, 1, 1, m_bold);
        for (String line : lines) {
            double x = alignedOffset(w, textWidthDots(measure, line), m_textAlignment, 2, 4);
            canvas.drawText(line, (float) x, (float) (y + lineHeight - paint.getFontMetrics().descent), paint);
            y += lineHeight + m_lineSpacing * pxPerDot;
        }
        canvas.restore();
    }
}
