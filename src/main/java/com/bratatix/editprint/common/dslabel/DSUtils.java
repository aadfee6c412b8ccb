/*
 * Edits the item views of a label page and renders it. Items are the DSItemView children of a
 * DSPageView, kept in the page's child order. Most helpers write the items' mm position and size
 * fields and then call updateView or invalidate so the items redraw. Helpers that get only a list
 * of items find the page through the first attached item, then have it fire its selection event or
 * re-place its stretch buttons. A line is stored as a length, thickness and angle plus a box, and
 * the line setter and getter invert each other. DSUndoRedoManager keeps a listener's snapshots as
 * files, and its listener and stage directory must be set before Reset or Stage.
 */
package com.bratatix.editprint.common.dslabel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;

import com.bratatix.editprint.common.epllabel.EPLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers on pages and their items. Places and sizes are in mm; alignment flags are 1 left,
 * 2 horizontal centre, 4 right, 16 top, 32 vertical centre, 64 bottom.
 */
public class DSUtils {

    /**
     * Keeps only the children that are DSItemView, in child order, so other child views of the
     * page are never treated as items.
     */
    public static List<DSItemView> getPageViewAllChildItemViews(DSPageView pageView) {
        List<DSItemView> items = new ArrayList<DSItemView>();
        for (int i = 0; i < pageView.getChildCount(); i++) {
            View child = pageView.getChildAt(i);
            if (child instanceof DSItemView) items.add((DSItemView) child);
        }
        return items;
    }

    /**
     * Filters the full item list by m_selected, so the result keeps the page's child order.
     */
    public static List<DSItemView> getPageViewSelectedChildItemViews(DSPageView pageView) {
        List<DSItemView> items = new ArrayList<DSItemView>();
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            if (item.m_selected) items.add(item);
        }
        return items;
    }

    /**
     * Returns the parent of the first item attached to a DSPageView, or null for an empty list or
     * for items not on a page; callers assume all items share that one page.
     */
    private static DSPageView pageOf(List<DSItemView> items) {
        for (DSItemView item : items) {
            ViewParent parent = item.getParent();
            if (parent instanceof DSPageView) return (DSPageView) parent;
        }
        return null;
    }

    public static void setItemViewsSelected(List<DSItemView> items, boolean selected) {
        for (DSItemView item : items) {
            item.m_selected = selected;
            item.invalidate();
        }
        // The selection event fires once after all items have changed, and not at all when no item
        // is attached.
        DSPageView pageView = pageOf(items);
        if (pageView != null) pageView.triggerSelectionChangedEvent();
    }

    /**
     * Passing an item that is not on the page, or null, deselects every item, because no child
     * equals it.
     */
    public static void selectOnlyOneItemViewInPageView(DSPageView pageView, DSItemView itemView) {
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            item.m_selected = item == itemView;
            item.invalidate();
        }
        pageView.triggerSelectionChangedEvent();
    }

    public static void setItemViewsLocked(List<DSItemView> items, boolean locked) {
        for (DSItemView item : items) {
            item.m_locked = locked;
            item.invalidate();
        }
        DSPageView pageView = pageOf(items);
        if (pageView != null) pageView.placeStretchButtons();
    }

    /**
     * Adds a copy of each item to the page and returns the copies.
     */
    public static List<DSItemView> pasteItemViewsToPageView(DSPageView pageView, List<DSItemView> items) {
        List<DSItemView> copies = new ArrayList<DSItemView>();
        for (DSItemView item : items) {
            // The copy is made by a JSON round trip that skips m_data and m_selected, so the shown
            // text is copied over by hand and the copy starts unselected; it keeps the original's
            // mm position and so lands exactly on top of it.
            DSItemView copy = EPLUtils.copyItemView(pageView.getContext(), item);
            copy.m_data = item.m_data;
            copy.m_selected = false;
            pageView.addChildItemView(copy);
            copy.renderContent();
            copy.updateView();
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Offsets are added in mm with no limit, so items can end partly or fully off the page.
     */
    public static void moveItemViews(List<DSItemView> items, double dx, double dy) {
        for (DSItemView item : items) {
            item.m_mmx += dx;
            item.m_mmy += dy;
            item.updateView();
        }
        DSPageView pageView = pageOf(items);
        if (pageView != null) pageView.placeStretchButtons();
    }

    public static void removePageViewChildItemViews(DSPageView pageView, List<DSItemView> items) {
        for (DSItemView item : items) {
            pageView.removeView(item);
        }
        // Fires the selection event once, even for an empty list.
        pageView.triggerSelectionChangedEvent();
    }

    public static void moveItemViewsToPageViewTop(DSPageView pageView, List<DSItemView> items) {
        for (DSItemView item : items) {
            // Re-inserts the item at the count of item children left after its removal, which is
            // the end of the item run when the page holds only items: with items A, B, C and the
            // list [A], A is removed and re-added at index 2, giving B, C, A. Because items are
            // handled in list order, the last one in the list ends up topmost.
            pageView.removeView(item);
            pageView.addView(item, getPageViewAllChildItemViews(pageView).size());
        }
    }

    public static void moveItemViewsToPageViewBottom(DSPageView pageView, List<DSItemView> items) {
        // Walking backwards and inserting each item at index 0 keeps the list's order at the
        // bottom: for [A, B], B goes to 0 and then A goes in front of it, so A ends lowest.
        for (int i = items.size() - 1; i >= 0; i--) {
            pageView.removeView(items.get(i));
            pageView.addView(items.get(i), 0);
        }
    }

    /**
     * Places each item on the page by the alignment flags.
     */
    public static void layoutPageViewChildItemViews(DSPageView pageView, List<DSItemView> items, int flags) {
        for (DSItemView item : items) {
            // Mask 0x07 holds the horizontal flags and 0x70 the vertical ones, so an axis with no
            // flag set keeps its position; the page's mm width or height is the space the item is
            // placed in.
            if ((flags & 0x07) != 0) item.m_mmx = DSItemView.alignedOffset(pageView.m_mmw, item.m_mmw, flags, 2, 4);
            if ((flags & 0x70) != 0) item.m_mmy = DSItemView.alignedOffset(pageView.m_mmh, item.m_mmh, flags, 0x20, 0x40);
            item.updateView();
        }
        pageView.placeStretchButtons();
    }

    /**
     * Aligns the items to each other by the alignment flags: to the leftmost left edge, the
     * rightmost right edge, the centre of their bounds, and likewise vertically.
     */
    public static void alignItemViewsAuto(List<DSItemView> items, int flags) {
        // The bounds are taken once, before anything moves, so every item aligns to the group's
        // original box and not to items already moved; an empty list moves nothing.
        DSMathUtils.QRectF bounds = getItemViewsBoundingRect(items);
        for (DSItemView item : items) {
            // Uses the same alignedOffset as layoutPageViewChildItemViews, but within the bounds
            // and shifted by their left or top edge.
            if ((flags & 0x07) != 0) item.m_mmx = bounds.left + DSItemView.alignedOffset(bounds.right - bounds.left, item.m_mmw, flags, 2, 4);
            if ((flags & 0x70) != 0) item.m_mmy = bounds.top + DSItemView.alignedOffset(bounds.bottom - bounds.top, item.m_mmh, flags, 0x20, 0x40);
            item.updateView();
        }
        DSPageView pageView = pageOf(items);
        if (pageView != null) pageView.placeStretchButtons();
    }

    /**
     * Spaces three or more items evenly between the first and the last: flag 8 horizontally, 128
     * vertically.
     */
    public static void distributeItemViewsAuto(List<DSItemView> items, final int flags) {
        // With fewer than three items there is nothing between the first and the last to space
        // out, so nothing is done.
        if (items.size() < 3) return;
        // Any flags without 8 set pick the vertical axis.
        final boolean horizontal = (flags & 8) != 0;
        // Sorting a copy leaves the caller's list order unchanged.
        List<DSItemView> sorted = new ArrayList<DSItemView>(items);
        Collections.sort(sorted, new Comparator<DSItemView>() {
            @Override
            public int compare(DSItemView a, DSItemView b) {
                return horizontal ? Double.compare(a.m_mmx, b.m_mmx) : Double.compare(a.m_mmy, b.m_mmy);
            }
        });
        DSItemView first = sorted.get(0);
        DSItemView last = sorted.get(sorted.size() - 1);
        double sizes = 0;
        for (DSItemView item : sorted) sizes += horizontal ? item.m_mmw : item.m_mmh;
        double span = horizontal ? last.m_mmx + last.m_mmw - first.m_mmx : last.m_mmy + last.m_mmh - first.m_mmy;
        // The free space is the span from the first item's start to the last item's far edge, less
        // all item sizes, split among the gaps. Widths 10, 10, 10 at x 0, 5, 50 give span 60,
        // sizes 30 and gap 15, so the items go to x 0, 25 and 50. Overlapping items give a
        // negative gap.
        double gap = (span - sizes) / (sorted.size() - 1);
        double pos = horizontal ? first.m_mmx : first.m_mmy;
        for (DSItemView item : sorted) {
            if (horizontal) {
                item.m_mmx = pos;
                pos += item.m_mmw + gap;
            } else {
                item.m_mmy = pos;
                pos += item.m_mmh + gap;
            }
            item.updateView();
        }
    }

    /**
     * Turns the page a quarter clockwise: its width and height swap and every item turns about
     * the page with it.
     */
    public static void clockwiseRotatePageView(DSPageView pageView) {
        double oldHeight = pageView.m_mmh;
        pageView.m_mmh = pageView.m_mmw;
        pageView.m_mmw = oldHeight;
        // initDefaults resets the layout to one label of the new size, so any row and column
        // counts are lost.
        if (pageView.m_pageLayout != null) pageView.m_pageLayout.initDefaults(pageView.m_mmw, pageView.m_mmh);
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            // A quarter turn clockwise in a page of old height H sends a point (x, y) to (H - y,
            // x), so the item's new left edge comes from its old bottom edge. On a 40 x 30 page,
            // an item at (5, 2) sized 10 x 4 moves to (24, 5) sized 4 x 10 on the 30 x 40 page.
            double x = oldHeight - (item.m_mmy + item.m_mmh);
            item.m_mmy = item.m_mmx;
            item.m_mmx = x;
            double w = item.m_mmw;
            item.m_mmw = item.m_mmh;
            item.m_mmh = w;
            // The modulo keeps rotations of 0 or more within 0..359, so 270 becomes 0.
            item.m_rotation = (item.m_rotation + 90) % 360;
        }
        pageView.updateLayout();
        pageView.updateChilds();
    }

    /**
     * Sets a line from its start point, length, thickness and angle (degrees clockwise from the x
     * axis). The box holds the stroke: a line along an axis starts at the box's corner, a slanted
     * one half its thickness inside it.
     */
    public static void setLine_StartPos_Length_Thickness_Degree(DSItemLineV1 line, double startX, double startY, double length, double thickness, double degree) {
        line.m_mmLineLength = length;
        line.m_mmLineThickness = thickness;
        line.m_rotation = degree;
        // dx and dy are the signed offsets of the end from the start: at 135 degrees with length
        // 10 they are about -7.07 and 7.07.
        double dx = length * Math.cos(Math.toRadians(degree));
        double dy = length * Math.sin(Math.toRadians(degree));
        // A slanted line gets half its thickness of margin on each side. An axis-aligned line gets
        // none, and its zero-size side is widened to the thickness instead, so an axis-aligned
        // 90-degree line of length 10 and thickness 2 gets a 2 x 10 box at the start point.
        double pad = line.isAxisAligned() ? 0 : thickness / 2;
        line.m_mmw = Math.max(Math.abs(dx) + 2 * pad, line.isAxisAligned() && Math.abs(dx) < 1e-9 ? thickness : 0);
        line.m_mmh = Math.max(Math.abs(dy) + 2 * pad, line.isAxisAligned() && Math.abs(dy) < 1e-9 ? thickness : 0);
        // A negative offset shifts the box back so the box still begins at the lower end. The 1e-9
        // tolerance counts rounding leftovers such as cos 270 degrees, about -1.8e-16, as zero.
        line.m_mmx = dx >= -1e-9 ? startX - pad : startX - pad + dx;
        line.m_mmy = dy >= -1e-9 ? startY - pad : startY - pad + dy;
    }

    public static void getLine_StartPos_EndPos(DSItemLineV1 line, DSMathUtils.QPointF start, DSMathUtils.QPointF end) {
        double dx = line.m_mmLineLength * Math.cos(Math.toRadians(line.m_rotation));
        double dy = line.m_mmLineLength * Math.sin(Math.toRadians(line.m_rotation));
        double pad = line.isAxisAligned() ? 0 : line.m_mmLineThickness / 2;
        // Undoes the setter's margin and its shift for a negative direction, so calling this right
        // after setLine_StartPos_Length_Thickness_Degree returns the start passed to it, as long
        // as isAxisAligned gives the same answer both times.
        start.x = dx >= -1e-9 ? line.m_mmx + pad : line.m_mmx + pad - dx;
        start.y = dy >= -1e-9 ? line.m_mmy + pad : line.m_mmy + pad - dy;
        end.x = start.x + dx;
        end.y = start.y + dy;
    }

    /**
     * The bounds of the items in mm; all 0 for no items.
     */
    public static DSMathUtils.QRectF getItemViewsBoundingRect(List<DSItemView> items) {
        DSMathUtils.QRectF rect = new DSMathUtils.QRectF();
        for (int i = 0; i < items.size(); i++) {
            DSItemView item = items.get(i);
            // The first item seeds all four edges; starting from the zero-filled rect instead
            // would pull the origin into every box.
            rect.left = i == 0 ? item.m_mmx : Math.min(rect.left, item.m_mmx);
            rect.top = i == 0 ? item.m_mmy : Math.min(rect.top, item.m_mmy);
            rect.right = i == 0 ? item.m_mmx + item.m_mmw : Math.max(rect.right, item.m_mmx + item.m_mmw);
            rect.bottom = i == 0 ? item.m_mmy + item.m_mmh : Math.max(rect.bottom, item.m_mmy + item.m_mmh);
        }
        return rect;
    }

    /**
     * The page and its items drawn fitted into width x height pixels.
     */
    public static Bitmap getPageViewPreviewBitmap(DSPageView pageView, int width, int height) {
        // Bitmap.createBitmap throws for a zero or negative size, so each side is raised to at
        // least 1 pixel.
        width = Math.max(1, width);
        height = Math.max(1, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // One scale for both axes keeps the page's proportions, and the page is centred. A 200 x
        // 100 bitmap and a 40 x 30 mm page give min(5, 3.33) = 3.33 px per mm, a 133 x 100 pixel
        // page and a 33-pixel margin on the left that stays transparent.
        double pxPerMm = Math.min(width / pageView.m_mmw, height / pageView.m_mmh);
        canvas.translate((float) ((width - pageView.m_mmw * pxPerMm) / 2), (float) ((height - pageView.m_mmh * pxPerMm) / 2));
        canvas.clipRect(0, 0, (float) (pageView.m_mmw * pxPerMm), (float) (pageView.m_mmh * pxPerMm));
        canvas.drawColor(Color.WHITE);
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            // Saving and restoring around each item stops its translation from adding onto the
            // next item's.
            canvas.save();
            canvas.translate((float) (item.m_mmx * pxPerMm), (float) (item.m_mmy * pxPerMm));
            item.drawContent(canvas, pxPerMm);
            canvas.restore();
        }
        return bitmap;
    }

    public static class DSMathUtils {
        public static class QRectF {
            public double left;
            public double top;
            public double right;
            public double bottom;

            public double bottom() {
                return bottom;
            }
        }

        public static class QPointF {
            public double x;
            public double y;
        }
    }

    /**
     * Undo and redo over whole states that the listener gives and restores. Each state is a file
     * in m_stageDirectory; the current one is the last staged, undone or redone.
     */
    public static class DSUndoRedoManager {
        public File m_stageDirectory;
        public DSUndoRedoListener m_listener;
        /**
         * Oldest state first; the current state's file is in neither list.
         */
        public List<File> m_undoFileList = new ArrayList<File>();
        public List<File> m_redoFileList = new ArrayList<File>();
        /**
         * Null until the first Reset or Stage, so the first Stage pushes nothing onto the undo
         * list.
         */
        private File m_currentFile;
        private int m_fileCount;

        public interface DSUndoRedoListener {
            byte[] onGetCurrentState();

            void onCurrentStateChanged(byte[] state);

            void onUndoRedoListChanged();
        }

        private File write(byte[] state) {
            m_stageDirectory.mkdirs();
            // The identity hash keeps managers sharing a directory from picking the same names,
            // and the counter gives each write of this manager a new file.
            File file = new File(m_stageDirectory, "state_" + System.identityHashCode(this) + "_" + (m_fileCount++));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(state);
            } catch (IOException e) {
                // On a write error the trace is printed and the file is returned anyway, possibly
                // short or empty.
                e.printStackTrace();
            }
            return file;
        }

        private static byte[] read(File file) {
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] state = new byte[(int) file.length()];
                int done = 0;
                // read may return fewer bytes than asked for, so the loop runs until the buffer is
                // full or the stream ends; any unread tail stays zero.
                while (done < state.length) {
                    int n = in.read(state, done, state.length - done);
                    if (n < 0) break;
                    done += n;
                }
                return state;
            } catch (IOException e) {
                e.printStackTrace();
                // The listener then receives null as the state.
                return null;
            }
        }

        private static void delete(List<File> files) {
            for (File file : files) file.delete();
            files.clear();
        }

        /**
         * Deletes all history from disk and makes the listener's present state the only one, so
         * Undo and Redo do nothing until Stage is called.
         */
        public void Reset() {
            delete(m_undoFileList);
            delete(m_redoFileList);
            if (m_currentFile != null) m_currentFile.delete();
            m_currentFile = write(m_listener.onGetCurrentState());
            m_listener.onUndoRedoListChanged();
        }

        /**
         * Call after each change. The previous state moves to the undo list and a new file holds
         * the present one; the redo files are deleted because they branch from an older state.
         */
        public void Stage() {
            if (m_currentFile != null) m_undoFileList.add(m_currentFile);
            m_currentFile = write(m_listener.onGetCurrentState());
            delete(m_redoFileList);
            m_listener.onUndoRedoListChanged();
        }

        public void Undo() {
            if (m_undoFileList.isEmpty()) return;
            // The current state goes onto the redo list, and the newest undo state becomes current
            // and is handed to the listener to restore.
            m_redoFileList.add(m_currentFile);
            m_currentFile = m_undoFileList.remove(m_undoFileList.size() - 1);
            m_listener.onCurrentStateChanged(read(m_currentFile));
            m_listener.onUndoRedoListChanged();
        }

        public void Redo() {
            if (m_redoFileList.isEmpty()) return;
            // Mirrors Undo: the current state goes back onto the undo list.
            m_undoFileList.add(m_currentFile);
            m_currentFile = m_redoFileList.remove(m_redoFileList.size() - 1);
            m_listener.onCurrentStateChanged(read(m_currentFile));
            m_listener.onUndoRedoListChanged();
        }
    }
}
