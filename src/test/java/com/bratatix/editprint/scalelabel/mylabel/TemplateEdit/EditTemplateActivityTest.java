package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.bratatix.editprint.scalelabel.mylabel.R;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateManager;
import com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplatePath;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.TestViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTemplateActivityTest extends EditorTestBase {

    private void touch(DSPageView page, int action, double mmx, double mmy) {
        double ppm = page.m_dpi / 25.4 * page.m_scale;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, (float) (mmx * ppm), (float) (mmy * ppm), 0);
        page.dispatchTouchEvent(event);
    }

    private void drag(DSItemView item, double dx, double dy) {
        double x = item.m_mmx + item.m_mmw / 2;
        double y = item.m_mmy + item.m_mmh / 2;
        touch(page(), MotionEvent.ACTION_DOWN, x, y);
        touch(page(), MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(page(), MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private String json() {
        return EPLUtils.serializePageViewToJsonString(page());
    }

    @Test
    public void openShowsTheTemplateFittedWithNothingSelected() throws Exception {
        openLocalTemplate();
        assertEquals(4, items().size());
        assertEquals("Apples", items().get(0).m_data);
        assertTrue(selected().isEmpty());
        assertEquals(View.INVISIBLE, visibility(R.id.llPropertiesBar));
        View labelView = (View) page().getParent();
        assertEquals(labelView.getWidth() - 32, page().getWidth(), 2);
        assertTrue(activity.findViewById(R.id.llSingleSelection).isSelected());
    }

    @Test
    public void addTextBarcodeQrcodeLineRectAndBoxAtTheSuggestedPlace() throws Exception {
        openLocalTemplate();
        // The box fills the page, so a new item goes to (1, 1) mm.
        click(R.id.llText);
        ok();
        DSItemText text = (DSItemText) items().get(4);
        assertEquals("Text", text.m_data);
        assertEquals(24, text.m_fontSize);
        assertEquals(1, text.m_mmx, 1e-6);
        assertEquals(1, text.m_mmy, 1e-6);
        assertEquals(List.of(text), selected());
        click(R.id.llSelectAll);
        click(R.id.llDelete);

        click(R.id.llText);
        setText(R.id.editTextTextData, "Hello");
        ok();
        text = (DSItemText) items().get(0);
        assertEquals("Hello", text.m_data);
        assertEquals(1, text.m_mmy, 1e-6);
        click(R.id.llQrcode);
        ok();
        DSItemQrcode qrcode = (DSItemQrcode) items().get(1);
        assertEquals("Welcome", qrcode.m_data);
        assertEquals(text.m_mmy + text.m_mmh + 1, qrcode.m_mmy, 1e-6);
        click(R.id.llLine);
        setText(R.id.editTextLineLength, "15");
        ok();
        assertEquals(15, ((DSItemLineV1) items().get(2)).m_mmLineLength, 0);
        click(R.id.llRect);
        setSpinner(R.id.spinnerRectColor, 1);
        ok();
        assertEquals(Color.WHITE, ((DSItemRect) items().get(3)).m_rectColor);
        click(R.id.llBox);
        setText(R.id.editTextBoxBorderThickness, "0.5");
        ok();
        DSItemBox box = (DSItemBox) items().get(4);
        assertEquals(0.5, box.m_mmBoxBorderWidth, 0);
        assertEquals(List.of(box), selected());
        assertEquals(5, items().size());
    }

    @Test
    public void eachBarcodeTypeIsAddedWithItsSample() throws Exception {
        openLocalTemplate();
        for (int type = 0; type < 12; type++) {
            click(R.id.llBarcode);
            setSpinner(R.id.spinnerBarcodeType, type);
            TestViews.idle();
            ok();
            DSItemBarcode barcode = (DSItemBarcode) items().get(items().size() - 1);
            assertEquals(type == 11 ? 28 : type, barcode.m_barcodeType);
            // A placeholder for data the type can't encode is 20 mm wide.
            assertNotEquals("type " + type, 20, barcode.m_mmw, 1e-6);
        }
        assertEquals(16, items().size());
    }

    @Test
    public void emptyBarcodeOrQrcodeDataAddsNothing() throws Exception {
        openLocalTemplate();
        click(R.id.llBarcode);
        setText(R.id.editTextBarcodeData, "");
        ok();
        click(R.id.llQrcode);
        setText(R.id.editTextQrcodeData, "");
        ok();
        assertEquals(4, items().size());
        assertEquals(activity.getString(R.string.edittemplate_string_format_invalid), ShadowToast.getTextOfLatestToast());
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addAnImageFromThePickerAndALogo() throws Exception {
        openLocalTemplate();
        click(R.id.llImage);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri uri = Uri.parse("content://pictures/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(800, 400)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        DSItemBitmap image = (DSItemBitmap) items().get(4);
        assertEquals(30, image.m_mmw, 1e-6);
        assertEquals(15, image.m_mmh, 1e-6);

        click(R.id.llLogo);
        Intent selectLogo = shadowOf(activity).getNextStartedActivity();
        SelectLogoActivity logos = org.robolectric.Robolectric.buildActivity(SelectLogoActivity.class, selectLogo).setup().get();
        ListView logoList = (ListView) ((android.view.ViewGroup) logos.findViewById(android.R.id.content)).getChildAt(0);
        TestViews.layout(logoList, 720, 1000);
        logoList.performItemClick(logoList.getChildAt(0), 0, 0);
        Intent result = shadowOf(logos).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(logos).getResultCode());
        shadowOf(activity).receiveResult(selectLogo, Activity.RESULT_OK, result);
        DSItemBitmap logo = (DSItemBitmap) items().get(5);
        assertEquals(64 / 300.0 * 25.4, logo.m_mmw, 1e-6);
        assertEquals(Color.rgb(0x43, 0xA0, 0x47), logo.m_bitmap.getPixel(32, 32));
    }
}
