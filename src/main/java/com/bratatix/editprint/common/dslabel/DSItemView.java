package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One item on a page. Its place and size are in mm; on screen one mm is m_dpi / 25.4 * m_scale
 * pixels. Subclasses draw their content with drawContent, in pixels of the given size of a mm.
 */
public abstract class DSItemView extends View {
    public double m_mmx;
    public double m_mmy;
    public double m_mmw;
    public double m_mmh;
    public double m_dpi = 203;
    public double m_scale = 1.0;
    public double m_rotation;
    public boolean m_selected;
    public boolean m_locked;
    /**
     * The item's EPL string (an EPLStringData) for the items that hold text, otherwise null.
     */
    public Object m_itemData;
    /**
     * The translated text of m_itemData, which the item draws.
     */
    public String m_data = "";

    public DSItemView(Context context) {
        super(context);
    }

    public abstract int getItemType();

    /**
     * Draws the content into a canvas whose origin is the item's top-left corner.
     */
    public abstract void drawContent(Canvas canvas, double pxPerMm);

    /**
     * Draws the content again; items that size themselves set m_mmw and m_mmh here.
     */
    public void renderContent() {
        invalidate();
    }

    /**
     * Places and sizes the view on its page.
     */
    public void updateView() {
        double pxPerMm = m_dpi / 25.4 * m_scale;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, (int) Math.round(m_mmw * pxPerMm)), Math.max(1, (int) Math.round(m_mmh * pxPerMm)));
        params.leftMargin = (int) Math.round(m_mmx * pxPerMm);
        params.topMargin = (int) Math.round(m_mmy * pxPerMm);
        setLayoutParams(params);
        invalidate();
    }

    /**
     * The size in dots (at m_dpi) that maps to mm.
     */
    protected double dotsToMm(double dots) {
        return dots / m_dpi * 25.4;
    }

    /**
     * True when m_rotation turns the content by 90 or 270 degrees, so that its width and height
     * swap in the box.
     */
    protected boolean isQuarterTurned() {
        return Math.abs(Math.round(m_rotation / 90.0)) % 2 == 1;
    }

    /**
     * Sets the box to content of w x h mm turned by m_rotation.
     */
    protected void setContentSize(double w, double h) {
        m_mmw = isQuarterTurned() ? h : w;
        m_mmh = isQuarterTurned() ? w : h;
    }

    /**
     * Turns the canvas about the box centre by m_rotation, so that content of w x h mm drawn from
     * (0, 0) lies centred in the box.
     */
    protected void rotateCanvas(Canvas canvas, double pxPerMm, double w, double h) {
        canvas.translate((float) (m_mmw * pxPerMm / 2), (float) (m_mmh * pxPerMm / 2));
        canvas.rotate((float) m_rotation);
        canvas.translate((float) (-w * pxPerMm / 2), (float) (-h * pxPerMm / 2));
    }

    /**
     * Where content of the given size starts in the space by the alignment bits: the first bit is
     * the start, the second the centre, the third the end.
     */
    protected static double alignedOffset(double space, double size, int alignment, int centreBit, int endBit) {
        if ((alignment & endBit) != 0) return space - size;
        if ((alignment & centreBit) != 0) return (space - size) / 2;
        return 0;
    }

    /**
     * A plain grey box with a cross for data that the item's type can't encode.
     */
    protected static void drawPlaceholder(Canvas canvas, float w, float h) {
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(Math.max(1, Math.min(w, h) / 20));
        canvas.drawLine(0, 0, w, h, paint);
        canvas.drawLine(w, 0, 0, h, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas, m_dpi / 25.4 * m_scale);
        if (m_selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(m_locked ? Color.RED : Color.BLUE);
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        }
    }
}
