/*
 * Lays out the label as a white view at m_dpi / 25.4 * m_scale pixels per mm and holds the
 * DSItemViews and two stretch buttons as children. Touches are hit-tested in mm against the items'
 * boxes; they select an item and drag the selected unlocked items, and the stretch buttons grow
 * the one selected item's width or height. After a change of selection, place or size,
 * placeStretchButtons puts the buttons back on the item's edges, and touches are reported to the
 * registered listeners.
 */
package com.bratatix.editprint.common.dslabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bratatix.editprint.common.epllabel.EPLPageLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The white label, m_mmw x m_mmh mm at m_dpi, holding its items as child views. A touch on an item
 * selects it (m_selectionMode 0: only that item; 1: toggles it), a drag moves the selected items
 * that are not locked, and the two stretch buttons resize the single selected item.
 */
public class DSPageView extends FrameLayout {
    public Object m_pageData;
    public EPLPageLayout m_pageLayout;
    public double m_dpi = 203;
    public double m_mmw = 48;
    public double m_mmh = 30;
    public double m_scale = 1.0;
    public int m_selectionMode;

    public interface DSPageViewSelectionChangedListener {
        void selectionChanged(DSPageView pageview);
    }

    public interface DSPageViewTouchEventListener {
        void onPageViewTouchEvent(DSPageView pageView, MotionEvent event);

        void onItemViewTouchEvent(DSItemView itemView, MotionEvent event);

        void onStretchButtonTouchEvent(View stretchButtonView, MotionEvent event);
    }

    private final List<DSPageViewSelectionChangedListener> mSelectionChangedListeners = new ArrayList<DSPageViewSelectionChangedListener>();
    private final List<DSPageViewTouchEventListener> mTouchEventListeners = new ArrayList<DSPageViewTouchEventListener>();
    private View mStretchRight;
    private View mStretchBottom;
    private DSItemView mTouchedItem;
    private float mLastX;
    private float mLastY;

    public DSPageView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Lets the stretch buttons show when they sit past the page's right or bottom edge.
        setClipChildren(false);
    }

    public void registerSelectionChangedListener(DSPageViewSelectionChangedListener listener) {
        mSelectionChangedListeners.add(listener);
    }

    public void registerTouchEventListener(DSPageViewTouchEventListener listener) {
        mTouchEventListeners.add(listener);
    }

    double pxPerMm() {
        return m_dpi / 25.4 * m_scale;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setStretchButtons(View right, View bottom) {
        mStretchRight = right;
        mStretchBottom = bottom;
        // Both buttons share one listener body and tell themselves apart by comparing v with
        // mStretchRight.
        for (final View button : new View[]{right, bottom}) {
            button.setVisibility(View.GONE);
            addView(button);
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    List<DSItemView> selected = DSUtils.getPageViewSelectedChildItemViews(DSPageView.this);
                    // Only a move with exactly one item selected resizes; otherwise the last point
                    // is still updated and the listeners still hear the event.
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && selected.size() == 1) {
                        DSItemView item = selected.get(0);
                        if (v == mStretchRight) {
                            // The raw finger step in pixels becomes mm; e.g. 20 px at scale 1 and
                            // 203 dpi (≈ 8 px per mm) adds 2.5 mm, and the size never drops below
                            // 0.5 mm.
                            item.m_mmw = Math.max(0.5, item.m_mmw + (event.getRawX() - mLastX) / pxPerMm());
                        } else {
                            item.m_mmh = Math.max(0.5, item.m_mmh + (event.getRawY() - mLastY) / pxPerMm());
                        }
                        // Items that size themselves from their content set m_mmw and m_mmh again
                        // here, before updateView lays the view out.
                        item.renderContent();
                        item.updateView();
                        placeStretchButtons();
                    }
                    // Raw screen coordinates stay fixed while the button moves under the finger,
                    // unlike its local ones.
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    for (DSPageViewTouchEventListener listener : mTouchEventListeners) {
                        listener.onStretchButtonTouchEvent(v, event);
                    }
                    return true;
                }
            });
        }
    }

    public void addChildItemView(DSItemView itemView) {
        itemView.m_dpi = m_dpi;
        itemView.m_scale = m_scale;
        // Inserting at the item count keeps the items ahead of the stretch buttons in child order,
        // so the buttons draw above them.
        addView(itemView, DSUtils.getPageViewAllChildItemViews(this).size());
        itemView.updateView();
    }

    /**
     * Sizes the page for its mm size, dpi and scale.
     */
    public void updateLayout() {
        // At least one pixel each way; e.g. 48 x 30 mm at 203 dpi and scale 1 is 384 x 240 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, (int) Math.round(m_mmw * pxPerMm())), Math.max(1, (int) Math.round(m_mmh * pxPerMm())));
        setLayoutParams(params);
        placeStretchButtons();
    }

    /**
     * Gives every item the page's dpi and scale, and draws and places it again.
     */
    public void updateChilds() {
        for (DSItemView itemView : DSUtils.getPageViewAllChildItemViews(this)) {
            itemView.m_dpi = m_dpi;
            itemView.m_scale = m_scale;
            itemView.renderContent();
            itemView.updateView();
        }
        placeStretchButtons();
    }

    public void triggerSelectionChangedEvent() {
        placeStretchButtons();
        // Iterates a copy, so a listener can register another one during the call.
        for (DSPageViewSelectionChangedListener listener : new ArrayList<DSPageViewSelectionChangedListener>(mSelectionChangedListeners)) {
            listener.selectionChanged(this);
        }
    }

    /**
     * Shows the stretch buttons at the right and bottom edges of the single selected, unlocked
     * item, and hides them otherwise.
     */
    void placeStretchButtons() {
        // Nothing to place before setStretchButtons has been called.
        if (mStretchRight == null) return;
        List<DSItemView> selected = DSUtils.getPageViewSelectedChildItemViews(this);
        boolean show = selected.size() == 1 && !selected.get(0).m_locked;
        mStretchRight.setVisibility(show ? View.VISIBLE : View.GONE);
        mStretchBottom.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            DSItemView item = selected.get(0);
            double ppm = pxPerMm();
            // The right button's layout width serves as the size of both, so each is centred on
            // its edge by half of it.
            int size = mStretchRight.getLayoutParams().width;
            mStretchRight.setTranslationX((float) ((item.m_mmx + item.m_mmw) * ppm));
            mStretchRight.setTranslationY((float) ((item.m_mmy + item.m_mmh / 2) * ppm - size / 2.0));
            mStretchBottom.setTranslationX((float) ((item.m_mmx + item.m_mmw / 2) * ppm - size / 2.0));
            mStretchBottom.setTranslationY((float) ((item.m_mmy + item.m_mmh) * ppm));
            mStretchRight.bringToFront();
            mStretchBottom.bringToFront();
        }
    }

    /**
     * The smallest item under the point, the topmost of equal ones, so that a frame around other
     * items doesn't hide them.
     */
    private DSItemView itemAt(float x, float y) {
        List<DSItemView> items = DSUtils.getPageViewAllChildItemViews(this);
        double ppm = pxPerMm();
        DSItemView found = null;
        // Walks from the last child, and the area test is strict, so among equal areas the topmost
        // item wins.
        for (int i = items.size() - 1; i >= 0; i--) {
            DSItemView item = items.get(i);
            if (x >= item.m_mmx * ppm && x <= (item.m_mmx + item.m_mmw) * ppm
                    && y >= item.m_mmy * ppm && y <= (item.m_mmy + item.m_mmh) * ppm
                    && (found == null || item.m_mmw * item.m_mmh < found.m_mmw * found.m_mmh)) {
                found = item;
            }
        }
        return found;
    }

    /**
     * A touch outside the items is not taken, so that the label area around the page gets it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit item is kept for the whole gesture, so moves and the up still go to it
                // after the finger leaves its box.
                mTouchedItem = itemAt(event.getX(), event.getY());
                if (mTouchedItem == null) {
                    for (DSPageViewTouchEventListener listener : mTouchEventListeners) {
                        listener.onPageViewTouchEvent(this, event);
                    }
                    // Returning false on down means no more events of this gesture come here, so
                    // the DSLabelView behind can scroll or take the tap.
                    return false;
                }
                if (m_selectionMode == 1) {
                    mTouchedItem.m_selected = !mTouchedItem.m_selected;
                    mTouchedItem.invalidate();
                    triggerSelectionChangedEvent();
                } else if (!mTouchedItem.m_selected) {
                    DSUtils.selectOnlyOneItemViewInPageView(this, mTouchedItem);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // In mode 1, a touch that just deselected the item moves nothing.
                if (mTouchedItem != null && mTouchedItem.m_selected) {
                    List<DSItemView> moving = new ArrayList<DSItemView>();
                    for (DSItemView item : DSUtils.getPageViewSelectedChildItemViews(this)) {
                        if (!item.m_locked) moving.add(item);
                    }
                    DSUtils.moveItemViews(moving, (event.getX() - mLastX) / pxPerMm(), (event.getY() - mLastY) / pxPerMm());
                    placeStretchButtons();
                }
                break;
        }
        // Updated on every action, down included, so the first move measures from the down point.
        mLastX = event.getX();
        mLastY = event.getY();
        if (mTouchedItem != null) {
            for (DSPageViewTouchEventListener listener : mTouchEventListeners) {
                listener.onItemViewTouchEvent(mTouchedItem, event);
            }
        }
        // Consumes the gesture only while an item was hit.
        return mTouchedItem != null;
    }
}
