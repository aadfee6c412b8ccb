/*
 * Holds one DSPageView on a light grey ground, offset by MARGIN pixels, and scrolls by drags that
 * start outside the page's items. Touches the page doesn't take reach onTouchEvent here: a move of
 * over 10 pixels from the down point marks a drag, and an up without one is passed to the parent
 * view as a click. Changing the scale lays out the page and its items again and scrolls back to
 * the origin.
 */
package com.bratatix.editprint.common.dslabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows a page on a grey ground, at a scale, and scrolls it with a drag outside its items. A tap
 * outside the items is handed on as a click of the parent view.
 */
public class DSLabelView extends FrameLayout {
    private static final int MARGIN = 16;
    private final DSPageView mPageView;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragged;

    public DSLabelView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPageView = new DSPageView(context);
        addView(mPageView);
        mPageView.updateLayout();
        // The page keeps its layout position at the origin and is only shifted by MARGIN, which is
        // why the scroll limits add 2 * MARGIN to the page size.
        mPageView.setTranslationX(MARGIN);
        mPageView.setTranslationY(MARGIN);
    }

    public DSPageView getPageView() {
        return mPageView;
    }

    public void setPageScale(double scale) {
        mPageView.m_scale = scale;
        mPageView.updateLayout();
        mPageView.updateChilds();
        scrollTo(0, 0);
    }

    /**
     * Fits the page's width into the view's, less a margin on each side.
     */
    public void setPageScaleToFitWidth() {
        // Page width in pixels at scale 1; e.g. 48 mm at 203 dpi is about 383.6 px, so a 1080 px
        // wide view gives (1080 - 32) / 383.6 ≈ 2.73.
        double pageWidthPx = mPageView.m_mmw / 25.4 * mPageView.m_dpi;
        // Before the first layout the width is 0, so the display's width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        if (pageWidthPx > 0 && width > 2 * MARGIN) {
            setPageScale((width - 2 * MARGIN) / pageWidthPx);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sum of the x and y distances; past 10 px the gesture no longer counts as a tap.
                if (Math.abs(event.getX() - mDownX) + Math.abs(event.getY() - mDownY) > 10) mDragged = true;
                int maxX = Math.max(0, mPageView.getWidth() + 2 * MARGIN - getWidth());
                int maxY = Math.max(0, mPageView.getHeight() + 2 * MARGIN - getHeight());
                // Moves by the finger's step since the last event, clamped between the origin and
                // the point where the page plus both margins ends at the view's right or bottom
                // edge.
                scrollTo((int) Math.max(0, Math.min(maxX, getScrollX() + mLastX - event.getX())),
                        (int) Math.max(0, Math.min(maxY, getScrollY() + mLastY - event.getY())));
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragged && getParent() instanceof View) {
                    ((View) getParent()).performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
