/*
 * Checks, under Robolectric, the label editor's views. Each item kind must draw inside its own box
 * in a preview, and barcode data a type can't encode must draw a light grey placeholder. Layout,
 * align and distribute must move items to set millimetre positions, rotating the page must turn
 * its items, the undo/redo manager must restore staged states, and touch drags must move and
 * stretch a selection. Helpers build a 203 dpi page and add rectangles to it.
 */
package com.bratatix.editprint.common.dslabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLPageLayout;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DSLabelViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A w x h mm page at 203 dpi, with new, empty page data and layout.
     */
    private DSPageView page(double w, double h) {
        DSPageView page = new DSPageView(context);
        page.m_pageData = new EPLPageData();
        page.m_pageLayout = new EPLPageLayout();
        page.m_mmw = w;
        page.m_mmh = h;
        page.m_dpi = 203;
        return page;
    }

    private DSItemRect rect(DSPageView page, double x, double y, double w, double h) {
        DSItemRect rect = new DSItemRect(context);
        rect.m_mmx = x;
        rect.m_mmy = y;
        rect.m_mmw = w;
        rect.m_mmh = h;
        page.addChildItemView(rect);
        return rect;
    }

    /**
     * A pixel is dark when its red channel is below 200, so white and Color.LTGRAY (red 204) both
     * count as blank.
     */
    private static boolean anyDark(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 200) return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachItemKindDrawsAtItsPlace() {
        List<DSItemView> kinds = Arrays.asList(new DSItemText(context), new DSItemTextV1(context), new DSItemBarcode(context),
                new DSItemBarcodeV1(context), new DSItemQrcode(context), new DSItemQrcodeV1(context), new DSItemRect(context),
                new DSItemBox(context), new DSItemBitmap(context), new DSItemLineV1(context));
        for (DSItemView item : kinds) {
            DSPageView page = page(40, 20);
            item.m_itemData = new EPLStringData("\"No.1\"");
            item.m_mmx = 20;
            item.m_mmy = 4;
            item.m_mmw = 12;
            item.m_mmh = 8;
            // A bitmap item needs an image; an all-black 2 x 2 one gives dark pixels to find.
            if (item instanceof DSItemBitmap) {
                ((DSItemBitmap) item).m_bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                ((DSItemBitmap) item).m_bitmap.eraseColor(Color.BLACK);
            }
            // The line is set by a start point of (20, 4) mm, a length of 12 mm, a thickness of 1
            // mm and an angle of 45 degrees.
            if (item instanceof DSItemLineV1) DSUtils.setLine_StartPos_Length_Thickness_Degree((DSItemLineV1) item, 20, 4, 12, 1, 45);
            page.addChildItemView(item);
            // Resolves each item's data into its displayed text before the page is drawn.
            EPLUtils.translatePageViewAllChildItemViewsItemData(page);
            // The 40 x 20 mm page renders into 400 x 200 pixels, 10 per millimetre, which is why
            // the checked boxes multiply millimetres by 10.
            Bitmap preview = DSUtils.getPageViewPreviewBitmap(page, 400, 200);
            String kind = item.getClass().getSimpleName();
            // The item's box as it now stands, e.g. 20, 4, 12, 8 mm, covers pixels 200 to 320
            // across and 40 to 120 down, and must hold a dark pixel.
            assertTrue(kind, anyDark(preview, (int) (item.m_mmx * 10), (int) (item.m_mmy * 10), (int) ((item.m_mmx + item.m_mmw) * 10), (int) ((item.m_mmy + item.m_mmh) * 10)));
            // Nothing may be drawn left of 19.5 mm.
            assertTrue(kind, !anyDark(preview, 0, 0, 195, 200));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dataThatATypeCantEncodeDrawsAPlaceholder() {
        DSPageView page = page(40, 20);
        DSItemBarcode barcode = new DSItemBarcode(context);
        barcode.m_itemData = new EPLStringData("\"letters\"");
        barcode.m_barcodeType = 2;
        page.addChildItemView(barcode);
        EPLUtils.translatePageViewAllChildItemViewsItemData(page);
        // No width is set here, yet after translation the item is 20 mm wide, and pixel (20, 60),
        // at 2 mm across and 6 mm down, is the grey placeholder.
        assertEquals(20, barcode.m_mmw, 1e-9);
        assertEquals(Color.LTGRAY, DSUtils.getPageViewPreviewBitmap(page, 400, 200).getPixel(20, 60));
    }

    @Test
    public void layoutAlignAndDistributeMoveItemsToTheRightPlace() {
        DSPageView page = page(50, 30);
        DSItemRect a = rect(page, 2, 3, 10, 4);
        DSItemRect b = rect(page, 20, 9, 6, 2);
        DSItemRect c = rect(page, 30, 1, 4, 8);
        List<DSItemView> one = List.of(a);
        // Rows are {flag, x, y}. On the 50 x 30 mm page the 10 x 4 mm item goes to x 0, then (50 -
        // 10) / 2 = 20, then 40, and after that to y 0, (30 - 4) / 2 = 13 and 26. Each flag moves
        // one axis only, so x stays 40 after flag 4.
        double[][] layout = {{1, 0, 3}, {2, 20, 3}, {4, 40, 3}, {16, 40, 0}, {32, 40, 13}, {64, 40, 26}};
        for (double[] expected : layout) {
            DSUtils.layoutPageViewChildItemViews(page, one, (int) expected[0]);
            assertEquals("x " + expected[0], expected[1], a.m_mmx, 1e-9);
            assertEquals("y " + expected[0], expected[2], a.m_mmy, 1e-9);
        }
        a.m_mmx = 2;
        a.m_mmy = 3;
        List<DSItemView> three = List.of(a, b, c);
        // With several items the target edge comes from their joint box: the right edges are 12,
        // 26 and 34, so each right edge goes to 34, giving x = 24, 28, 30.
        DSUtils.alignItemViewsAuto(three, 4);
        assertEquals(List.of(24.0, 28.0, 30.0), Arrays.asList(a.m_mmx, b.m_mmx, c.m_mmx));
        DSUtils.alignItemViewsAuto(three, 1);
        assertEquals(List.of(24.0, 24.0, 24.0), Arrays.asList(a.m_mmx, b.m_mmx, c.m_mmx));
        // The box now spans 24 to 34, so each centre goes to 29: x = 29 - 5, 29 - 3, 29 - 2.
        DSUtils.alignItemViewsAuto(three, 2);
        assertEquals(List.of(24.0, 26.0, 27.0), Arrays.asList(a.m_mmx, b.m_mmx, c.m_mmx));
        // The bottom edges are 7, 11 and 9, so each goes to 11 and y = 11 - h.
        DSUtils.alignItemViewsAuto(three, 64);
        assertEquals(List.of(7.0, 9.0, 3.0), Arrays.asList(a.m_mmy, b.m_mmy, c.m_mmy));
        DSUtils.alignItemViewsAuto(three, 16);
        assertEquals(List.of(3.0, 3.0, 3.0), Arrays.asList(a.m_mmy, b.m_mmy, c.m_mmy));
        // The box spans 3 to 11 with its centre at 7, so y = 7 - h / 2 = 5, 6, 3.
        DSUtils.alignItemViewsAuto(three, 32);
        assertEquals(List.of(5.0, 6.0, 3.0), Arrays.asList(a.m_mmy, b.m_mmy, c.m_mmy));

        a.m_mmx = 0;
        b.m_mmx = 30;
        c.m_mmx = 12;
        // Sorted by x the order is a, c, b, and the outer two stay put. The span from 0 to 36
        // holds 20 mm of widths, which leaves two 8 mm gaps, so c moves to 10 + 8 = 18.
        DSUtils.distributeItemViewsAuto(three, 8);
        assertEquals(List.of(0.0, 30.0, 18.0), Arrays.asList(a.m_mmx, b.m_mmx, c.m_mmx));
        a.m_mmy = 0;
        b.m_mmy = 20;
        c.m_mmy = 2;
        // Vertically the order is again a, c, b: the 22 mm span minus 14 mm of heights leaves two
        // 4 mm gaps, so c goes to 4 + 4 = 8.
        DSUtils.distributeItemViewsAuto(three, 128);
        assertEquals(List.of(0.0, 20.0, 8.0), Arrays.asList(a.m_mmy, b.m_mmy, c.m_mmy));
        // Two items have nothing between them, so b stays at 20.
        DSUtils.distributeItemViewsAuto(List.of(a, b), 128);
        assertEquals(20.0, b.m_mmy, 0);
    }

    @Test
    public void rotatingThePageSwapsItsSizeAndTurnsItsItems() {
        DSPageView page = page(50, 30);
        DSItemRect rect = rect(page, 2, 3, 10, 4);
        DSUtils.clockwiseRotatePageView(page);
        assertEquals(30, page.m_mmw, 0);
        assertEquals(50, page.m_mmh, 0);
        assertEquals(50, page.m_pageLayout.m_templateHeight, 0);
        // Turning clockwise gives new x = old page height - (y + h) = 30 - 7 = 23 and new y = old
        // x = 2. Width and height swap, and the item gains 90 degrees.
        assertEquals(List.of(23.0, 2.0, 4.0, 10.0, 90.0), Arrays.asList(rect.m_mmx, rect.m_mmy, rect.m_mmw, rect.m_mmh, rect.m_rotation));
        // An empty list gives a bounding rectangle whose bottom is 0.
        assertEquals(0, DSUtils.getItemViewsBoundingRect(new ArrayList<DSItemView>()).bottom(), 0);
    }

    @Test
    public void undoRestoresTheFirstStateRedoTheSecondAndAStageDropsTheRedo() throws Exception {
        // A one-element array lets the anonymous listener read and replace the current state.
        final String[] state = {"A"};
        final List<String> restored = new ArrayList<String>();
        DSUtils.DSUndoRedoManager manager = new DSUtils.DSUndoRedoManager();
        manager.m_stageDirectory = Files.createTempDirectory("stage").toFile();
        manager.m_listener = new DSUtils.DSUndoRedoManager.DSUndoRedoListener() {
            @Override
            public byte[] onGetCurrentState() {
                return state[0].getBytes();
            }

            @Override
            public void onCurrentStateChanged(byte[] bytes) {
                state[0] = new String(bytes);
                restored.add(state[0]);
            }

            @Override
            public void onUndoRedoListChanged() {
            }
        };
        // Reset takes A as the starting state; each Stage records whatever the listener reports at
        // that moment.
        manager.Reset();
        state[0] = "B";
        manager.Stage();
        state[0] = "C";
        manager.Stage();
        // Two undos go back to B and then to A; the third has nothing left and restores nothing,
        // so only B and A are recorded.
        manager.Undo();
        manager.Undo();
        manager.Undo();
        assertEquals(List.of("B", "A"), restored);
        manager.Redo();
        assertEquals("B", state[0]);
        // Staging D after the redo clears the redo list, so the next Redo changes nothing and the
        // undo list holds two entries.
        state[0] = "D";
        manager.Stage();
        manager.Redo();
        assertEquals(0, manager.m_redoFileList.size());
        assertEquals(2, manager.m_undoFileList.size());
        manager.Reset();
        File[] files = manager.m_stageDirectory.listFiles();
        assertEquals(1, files.length);
    }

    @Test
    public void dragMovesTheSelectionAndTheStretchButtonResizesIt() {
        DSPageView page = page(50, 30);
        ImageView right = new ImageView(context);
        right.setLayoutParams(new FrameLayout.LayoutParams(40, 40));
        ImageView bottom = new ImageView(context);
        bottom.setLayoutParams(new FrameLayout.LayoutParams(40, 40));
        page.setStretchButtons(right, bottom);
        DSItemRect rect = rect(page, 10, 10, 10, 4);
        // Pixels per millimetre at 203 dpi, about 7.99, so that touch points can be given in
        // millimetres.
        double ppm = 203 / 25.4;
        long now = SystemClock.uptimeMillis();
        // Down at (12, 12) mm lands inside the rectangle's box of 10 to 20 by 10 to 14 mm and
        // selects it; the move to (17, 13) shifts it by (5, 1) mm to (15, 11).
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (12 * ppm), (float) (12 * ppm), 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (float) (17 * ppm), (float) (13 * ppm), 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) (17 * ppm), (float) (13 * ppm), 0));
        assertEquals(15, rect.m_mmx, 1e-3);
        assertEquals(11, rect.m_mmy, 1e-3);
        assertEquals(android.view.View.VISIBLE, right.getVisibility());

        // Handle touches use the handle's own coordinates; dragging it 3 mm to the right widens
        // the item from 10 to 13 mm without any ACTION_UP.
        right.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (float) (3 * ppm), 0, 0));
        assertEquals(13, rect.m_mmw, 1e-3);
    }
}
