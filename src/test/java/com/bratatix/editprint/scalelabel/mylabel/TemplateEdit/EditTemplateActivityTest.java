/*
 * Drives the template editor through Robolectric, using the helpers this class inherits from
 * EditorTestBase to open a template, click toolbar views, fill dialogs and press OK or Cancel.
 * Each case then checks the page's item list, the selection, the page data or the serialized JSON.
 * Touches are sent straight to the page view in millimetres, turned into pixels from the page's
 * dpi and zoom scale, so they land on items wherever the page is fitted. Several cases open the
 * local template, whose four items start with one showing "Apples"; others build a page holding
 * one item of every kind.
 */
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

    /**
     * Pixels per millimetre are dpi / 25.4 times the zoom scale: at 300 dpi and scale 1, that is
     * about 11.81, so 10 mm becomes about 118 px. The event goes to the page itself, so the
     * coordinates are relative to the page and not the screen.
     */
    private void touch(DSPageView page, int action, double mmx, double mmy) {
        double ppm = page.m_dpi / 25.4 * page.m_scale;
        // Down time and event time are both now, and meta state is 0, so each event stands alone
        // for whatever gesture handling the page does.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, (float) (mmx * ppm), (float) (mmy * ppm), 0);
        page.dispatchTouchEvent(event);
    }

    /**
     * Starts at the item's centre so the down lands inside it, then moves and lifts at the centre
     * offset by dx and dy millimetres. The item should therefore end up moved by exactly that
     * offset unless something blocks the drag.
     */
    private void drag(DSItemView item, double dx, double dy) {
        double x = item.m_mmx + item.m_mmw / 2;
        double y = item.m_mmy + item.m_mmh / 2;
        touch(page(), MotionEvent.ACTION_DOWN, x, y);
        touch(page(), MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(page(), MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * The page serialized to a JSON string, used as a whole-page snapshot so that undo, redo and
     * save can be compared by string equality.
     */
    private String json() {
        return EPLUtils.serializePageViewToJsonString(page());
    }

    /**
     * Fitting leaves the page about 32 px narrower than its parent, within a 2 px tolerance.
     * Nothing is selected on open, the properties bar is hidden, and single-selection mode is the
     * active one.
     */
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
        // A new item is appended at the end of the list, index 4 after the template's four, and
        // becomes the only selection.
        DSItemText text = (DSItemText) items().get(4);
        assertEquals("Text", text.m_data);
        assertEquals(24, text.m_fontSize);
        assertEquals(1, text.m_mmx, 1e-6);
        assertEquals(1, text.m_mmy, 1e-6);
        assertEquals(List.of(text), selected());
        // Select all then delete empties the page, so every later item here is placed on a page
        // with no box.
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
        // With the text already at the top, the QR code goes below it with a 1 mm gap: its top is
        // the text's top plus its height plus 1.
        assertEquals(text.m_mmy + text.m_mmh + 1, qrcode.m_mmy, 1e-6);
        click(R.id.llLine);
        setText(R.id.editTextLineLength, "15");
        ok();
        assertEquals(15, ((DSItemLineV1) items().get(2)).m_mmLineLength, 0);
        click(R.id.llRect);
        // Position 1 of the rectangle colour spinner stores white.
        setSpinner(R.id.spinnerRectColor, 1);
        ok();
        assertEquals(Color.WHITE, ((DSItemRect) items().get(3)).m_rectColor);
        click(R.id.llBox);
        setText(R.id.editTextBoxBorderThickness, "0.5");
        ok();
        DSItemBox box = (DSItemBox) items().get(4);
        assertEquals(0.5, box.m_mmBoxBorderWidth, 0);
        assertEquals(List.of(box), selected());
        // Four items were deleted and five added since, so five remain.
        assertEquals(5, items().size());

        // A blank or non-numeric number adds no line, rectangle or box.
        ShadowToast.reset();
        click(R.id.llLine);
        setText(R.id.editTextLineLength, "");
        ok();
        assertEquals(activity.getString(R.string.edittemplate_string_format_invalid), ShadowToast.getTextOfLatestToast());
        click(R.id.llRect);
        setText(R.id.editTextRectWidth, "wide");
        ok();
        click(R.id.llBox);
        setText(R.id.editTextBoxHeight, "");
        ok();
        // One toast per refusal. The item count and the selection are unchanged, so a refused
        // dialog adds nothing and moves nothing.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(5, items().size());
        assertEquals(List.of(box), selected());
    }

    @Test
    public void eachBarcodeTypeIsAddedWithItsSample() throws Exception {
        openLocalTemplate();
        // Twelve spinner positions are tried. Position 11 stores barcode type 28, and every other
        // position stores its own index as the type.
        for (int type = 0; type < 12; type++) {
            click(R.id.llBarcode);
            setSpinner(R.id.spinnerBarcodeType, type);
            // Lets the spinner's selection be handled before OK is pressed, so the dialog's data
            // matches the chosen type when the item is made.
            TestViews.idle();
            ok();
            DSItemBarcode barcode = (DSItemBarcode) items().get(items().size() - 1);
            assertEquals(type == 11 ? 28 : type, barcode.m_barcodeType);
            // A placeholder for data the type can't encode is 20 mm wide.
            assertNotEquals("type " + type, 20, barcode.m_mmw, 1e-6);
        }
        // The four template items plus one barcode for each of the twelve types.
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

    /**
     * A solid blue PNG of the given pixel size, served as the content behind the picked image.
     */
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
        // Clicking the image button starts a GET_CONTENT picker instead of adding an item at once.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri uri = Uri.parse("content://pictures/1");
        // Any read of this content URI through the activity's resolver now returns the PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(800, 400)));
        // Hands the picker's result back to the activity as if the user had picked the URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        DSItemBitmap image = (DSItemBitmap) items().get(4);
        // An 800 by 400 image on the 60 mm wide page comes out 30 by 15 mm: half the page width,
        // with the 2:1 ratio kept.
        assertEquals(30, image.m_mmw, 1e-6);
        assertEquals(15, image.m_mmh, 1e-6);
        // A square image capped to half the width is still too high: the height caps it.
        click(R.id.llImage);
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(600, 600)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        image = (DSItemBitmap) items().get(5);
        // A 600 by 600 image would be 30 by 30 mm at half the width. It comes out 20 by 20 mm,
        // which matches half of the 40 mm page height.
        assertEquals(20, image.m_mmw, 1e-6);
        assertEquals(20, image.m_mmh, 1e-6);

        click(R.id.llLogo);
        Intent selectLogo = shadowOf(activity).getNextStartedActivity();
        // Builds the logo chooser with the very intent the editor started, so it reads the same
        // extras it would on a device.
        SelectLogoActivity logos = org.robolectric.Robolectric.buildActivity(SelectLogoActivity.class, selectLogo).setup().get();
        // The chooser's list is the first child of its content view.
        ListView logoList = (ListView) ((android.view.ViewGroup) logos.findViewById(android.R.id.content)).getChildAt(0);
        // Laying the list out makes it create row views, without which getChildAt(0) would have
        // nothing to click.
        TestViews.layout(logoList, 720, 1000);
        logoList.performItemClick(logoList.getChildAt(0), 0, 0);
        Intent result = shadowOf(logos).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(logos).getResultCode());
        shadowOf(activity).receiveResult(selectLogo, Activity.RESULT_OK, result);
        DSItemBitmap logo = (DSItemBitmap) items().get(6);
        // The first logo is 64 px wide and is taken at 300 dpi: 64 / 300 × 25.4 ≈ 5.42 mm.
        assertEquals(64 / 300.0 * 25.4, logo.m_mmw, 1e-6);
        // Pixel (32, 32) is the middle of a 64 px logo, and it must be this green.
        assertEquals(Color.rgb(0x43, 0xA0, 0x47), logo.m_bitmap.getPixel(32, 32));
    }

    /**
     * Serializes a page with one item of each kind and opens it as a local template in category
     * "Test" named "Every kind". The indexes 0 to 9 used by the properties cases refer to this
     * page's items.
     */
    private void openEveryKind() {
        String json = EPLUtils.serializePageViewToJsonString(com.bratatix.editprint.common.epllabel.EPLLabelDataTest.pageWithEveryKind(org.robolectric.RuntimeEnvironment.getApplication()));
        TemplatePath path = new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, "Test", "Every kind");
        open(new com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem(0, path, new com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateForm(json)));
    }

    @Test
    public void selectByTapSelectAllBothModesAndClearWithATapOutside() throws Exception {
        openLocalTemplate();
        DSItemView first = items().get(0);
        DSItemView second = items().get(2);
        // A down and up just inside the first item's corner is a tap that selects only it.
        touch(page(), MotionEvent.ACTION_DOWN, first.m_mmx + 0.1, first.m_mmy + 0.1);
        touch(page(), MotionEvent.ACTION_UP, first.m_mmx + 0.1, first.m_mmy + 0.1);
        assertEquals(List.of(first), selected());
        // A selected text shows the properties bar, the font controls and the text input row,
        // while the inline etText field stays gone.
        assertTrue(shown(R.id.llPropertiesBar) && shown(R.id.svFontControl) && shown(R.id.llTextInput));
        assertEquals(View.GONE, visibility(R.id.etText));

        click(R.id.llMultiSelection);
        // In multi-selection mode a single down on another item adds it to the selection.
        touch(page(), MotionEvent.ACTION_DOWN, second.m_mmx + 5, second.m_mmy + 5);
        assertEquals(List.of(first, second), selected());
        // With two items selected, both the properties and distribute buttons are hidden.
        assertEquals(View.GONE, visibility(R.id.llProperties));
        assertEquals(View.GONE, visibility(R.id.llDistribute));
        // A down on an already selected item in multi mode removes it from the selection.
        touch(page(), MotionEvent.ACTION_DOWN, first.m_mmx + 0.1, first.m_mmy + 0.1);
        assertEquals(List.of(second), selected());

        click(R.id.llSelectAll);
        assertEquals(4, selected().size());
        // Distribute shows once four items are selected.
        assertTrue(shown(R.id.llDistribute));
        click(R.id.llSingleSelection);
        // In single mode, a down on an item that is already part of a larger selection keeps all
        // four selected.
        touch(page(), MotionEvent.ACTION_DOWN, second.m_mmx + 5, second.m_mmy + 5);
        assertEquals(4, selected().size());
        // A tap on the label area outside the page clears the selection and hides the properties
        // bar again.
        click(R.id.layoutLabel);
        assertTrue(selected().isEmpty());
        assertEquals(View.INVISIBLE, visibility(R.id.llPropertiesBar));
    }

    @Test
    public void editTheTextScanIntoItAndChangeItsSize() throws Exception {
        openLocalTemplate();
        click(R.id.llText);
        setText(R.id.editTextTextData, "Hello");
        ok();
        DSItemText text = (DSItemText) selected().get(0);
        EditText etText = activity.findViewById(R.id.etText);
        assertEquals("Hello", etText.getText().toString());
        // Editing etText writes into the item at once: the stored EPL string is the text in double
        // quotes, and m_data is the plain text.
        etText.setText("Help");
        assertEquals("\"Help\"", ((EPLStringData) text.m_itemData).m_str);
        assertEquals("Help", text.m_data);

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // With the caret after "He", the scan result "123" is inserted there, giving "He123lp".
        etText.setSelection(2);
        click(R.id.llScan);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The ZXing result comes back in the "SCAN_RESULT" extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123"));
        assertEquals("He123lp", text.m_data);

        // Each size step is 4: plus takes 24 to 28, and two minuses take 28 to 20.
        click(R.id.llTextSizePlus);
        assertEquals(28, text.m_fontSize);
        click(R.id.llTextSizeMinus);
        click(R.id.llTextSizeMinus);
        assertEquals(20, text.m_fontSize);
    }

    @Test
    public void scanningWithoutThePermissionAsksForIt() throws Exception {
        openLocalTemplate();
        click(R.id.llScan);
        // Without the camera permission, the scan button requests it with request code 2 instead
        // of starting the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Delivering the grant for code 2, where 0 is PERMISSION_GRANTED, makes the activity go on
        // and start the scanner.
        activity.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA}, new int[]{0});
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * In the local template the item at index 1 is a text. It is selected so the field editor acts
     * on it.
     */
    private DSItemText selectFirstText() {
        DSItemText text = (DSItemText) items().get(1);
        select(text);
        return text;
    }

    @Test
    public void editDataFieldsWithConstantsTokensMovesAndDelete() throws Exception {
        openLocalTemplate();
        DSItemText text = selectFirstText();
        click(R.id.llEditField);
        android.app.Dialog fields = dialog();
        ListView list = fields.findViewById(R.id.listViewDataFields);
        // The selected text starts with two data fields.
        assertEquals(2, list.getAdapter().getCount());

        clickIn(R.id.buttonAddConstantDataField);
        // The constant-field input is the first EditText in the newest dialog's view tree.
        EditText input = (EditText) TestViews.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
        input.setText(" kg");
        ok();
        ((android.widget.Button) fields.findViewById(R.id.buttonAddVariableDataField)).performClick();
        TestViews.idle();
        ListView picker = (ListView) TestViews.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().filter(v -> v instanceof ListView).findFirst().get();
        TestViews.layout(picker, 720, 2000);
        // The variable picker lists eleven entries for this template.
        assertEquals(11, picker.getAdapter().getCount());
        // Picks position 2 with no row view, which is enough for the click listener.
        picker.performItemClick(null, 2, 2);
        TestViews.idle();
        // Two fields, one constant and one variable added, make four.
        assertEquals(4, list.getAdapter().getCount());

        fields.findViewById(R.id.buttonMoveUpDataField).performClick();
        fields.findViewById(R.id.buttonMoveUpDataField).performClick();
        fields.findViewById(R.id.buttonMoveDownDataField).performClick();
        fields.findViewById(R.id.buttonDeleteDataField).performClick();
        fields.findViewById(R.id.buttonOk).performClick();
        TestViews.idle();
        // The remaining fields are joined as quoted constants around the bare variable token V1,
        // and the whole string is quoted again.
        assertEquals("\"Price: \"V1\" kg\"", ((EPLStringData) text.m_itemData).m_str);
        assertFalse(fields.isShowing());
    }

    @Test
    public void dataFieldsOkRefusesAnEmptyListOrABadToken() throws Exception {
        openLocalTemplate();
        DSItemText text = selectFirstText();
        String before = ((EPLStringData) text.m_itemData).m_str;
        click(R.id.llEditField);
        android.app.Dialog fields = dialog();
        EditText content = fields.findViewById(R.id.editTextFieldContent);
        // The selected field starts as the token V1.
        assertEquals("V1", content.getText().toString());
        content.setText("X1");
        fields.findViewById(R.id.buttonOk).performClick();
        // Changing it to X1 makes OK refuse with this toast.
        assertEquals("Variable format incorrect", ShadowToast.getTextOfLatestToast());
        fields.findViewById(R.id.buttonDeleteDataField).performClick();
        // Two deletes empty the list, since it started with two fields.
        fields.findViewById(R.id.buttonDeleteDataField).performClick();
        fields.findViewById(R.id.buttonOk).performClick();
        assertEquals("Empty field", ShadowToast.getTextOfLatestToast());
        // OK on an empty list toasts "Empty field" and leaves the dialog open.
        assertTrue(fields.isShowing());
        fields.findViewById(R.id.buttonCancel).performClick();
        // Cancel leaves the item's EPL string exactly as before the dialog.
        assertEquals(before, ((EPLStringData) text.m_itemData).m_str);
    }

    @Test
    public void theVariablePickerStopsAtTheFirstMissingVariable() throws Exception {
        openLocalTemplate();
        // Removes entry 0 of the page's variable map before the picker is built.
        pageData().m_variableMap.remove(0);
        selectFirstText();
        click(R.id.llEditField);
        dialog().findViewById(R.id.buttonAddVariableDataField).performClick();
        TestViews.idle();
        ListView picker = (ListView) TestViews.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().filter(v -> v instanceof ListView).findFirst().get();
        // Only nine entries are listed now instead of eleven, and the first one is named "TD".
        assertEquals(9, picker.getAdapter().getCount());
        assertEquals("TD", ((EPLVariableFieldItem) picker.getAdapter().getItem(0)).m_name);
    }

    /**
     * Selects the one item at the index and opens its properties dialog. Each step below checks
     * the prefilled values for one item kind and then applies one change.
     */
    private void properties(int index) {
        select(items().get(index));
        click(R.id.llProperties);
    }

    @Test
    public void propertiesShowAndApplyForEachItemClass() {
        openEveryKind();
        List<DSItemView> items = items();
        properties(0);
        assertEquals("1.00", text(R.id.editTextTextLeft));
        assertEquals(1, spinner(R.id.spinnerTextFontName));
        setSpinner(R.id.spinnerTextRotation, 2);
        ok();
        // Rotation spinner position 2 stores 180 degrees.
        assertEquals(180, items.get(0).m_rotation, 0);

        properties(1);
        assertEquals(1, spinner(R.id.spinnerTextHorizontalAlignment));
        assertEquals(2, spinner(R.id.spinnerTextVerticalAlignment));
        // Alpha spinner position 5 reads back as alpha 0.5 below.
        assertEquals(5, spinner(R.id.spinnerTextAlpha));
        ((android.widget.CheckBox) dialog().findViewById(R.id.checkBoxTextUnderline)).setChecked(true);
        ok();
        com.bratatix.editprint.common.dslabel.DSItemTextV1 textV1 = (com.bratatix.editprint.common.dslabel.DSItemTextV1) items.get(1);
        assertTrue(textV1.m_underline);
        // The alignments fit one bit per choice, with horizontal in the low nibble and vertical in
        // the high one. Horizontal 1 gives 0x02 and vertical 2 gives 0x40, so 0x42. For the
        // barcode, horizontal 0 and vertical 1 give 0x01 | 0x20 = 0x21.
        assertEquals(0x42, textV1.m_textAlignment);
        assertEquals(0.5, textV1.m_alpha, 1e-9);

        properties(2);
        assertEquals("6.00", text(R.id.editTextBarcodeHeight));
        setText(R.id.editTextBarcodeHeight, "8");
        ok();
        assertEquals(8, ((DSItemBarcode) items.get(2)).m_mmBarcodeHeight, 0);

        properties(3);
        assertEquals(2, spinner(R.id.spinnerBarcodeHorizontalAlignment));
        assertEquals(1, spinner(R.id.spinnerBarcodeVerticalAlignment));
        setSpinner(R.id.spinnerBarcodeHorizontalAlignment, 0);
        ok();
        assertEquals(0x21, ((com.bratatix.editprint.common.dslabel.DSItemBarcodeV1) items.get(3)).m_barcodeAlignment);

        properties(4);
        assertEquals(3, spinner(R.id.spinnerQrcodeErrorCorrection));
        setSpinner(R.id.spinnerQrcodeErrorCorrection, 1);
        ok();
        assertEquals(1, ((DSItemQrcode) items.get(4)).m_ecc);

        properties(5);
        assertEquals(1, spinner(R.id.spinnerQrcodeHorizontalAlignment));
        setSpinner(R.id.spinnerQrcodeVerticalAlignment, 2);
        ok();
        assertEquals(0x42, ((com.bratatix.editprint.common.dslabel.DSItemQrcodeV1) items.get(5)).m_qrcodeAlignment);

        properties(6);
        assertEquals(1, spinner(R.id.spinnerRectColor));
        setSpinner(R.id.spinnerRectColor, 0);
        ok();
        assertEquals(Color.BLACK, ((DSItemRect) items.get(6)).m_rectColor);

        properties(7);
        assertEquals("0.40", text(R.id.editTextBoxBorderThickness));
        setText(R.id.editTextBoxBorderThickness, "1");
        ok();
        assertEquals(1, ((DSItemBox) items.get(7)).m_mmBoxBorderWidth, 0);

        properties(8);
        assertEquals("10.00", text(R.id.editTextBitmapWidth));
        setText(R.id.editTextBitmapWidth, "12");
        ok();
        // For the bitmap, the width field sets the item's width in millimetres directly.
        assertEquals(12, items.get(8).m_mmw, 0);

        // Clears the line's lock flag before opening its properties.
        items.get(9).m_locked = false;
        properties(9);
        assertEquals("10.00", text(R.id.editTextLineStartX));
        assertEquals("12.00", text(R.id.editTextLineStartY));
        setText(R.id.editTextLineLength, "5");
        ok();
        DSItemLineV1 line = (DSItemLineV1) items.get(9);
        assertEquals(5, line.m_mmLineLength, 0);
        // Changing only the length keeps the line's 45 degree angle.
        assertEquals(45, line.m_rotation, 0);
    }

    @Test
    public void aFailedParseKeepsTheOldValues() {
        openEveryKind();
        DSItemView rect = items().get(6);
        properties(6);
        setText(R.id.editTextRectLeft, "20");
        setText(R.id.editTextRectWidth, "wide");
        ok();
        // Fields are applied one by one: the valid left of 20 is kept while the unparsable width
        // leaves the old 10 mm.
        assertEquals(20, rect.m_mmx, 0);
        assertEquals(10, rect.m_mmw, 0);
    }

    @Test
    public void copyDeleteNudgeOrderAndLock() throws Exception {
        openLocalTemplate();
        DSItemView barcode = items().get(2);
        select(barcode);
        click(R.id.llCopy);
        DSItemView copy = items().get(4);
        assertEquals(List.of(copy), selected());
        // A copy is offset 3 mm right and down from the original, appended at index 4 and made the
        // only selection, with the same EPL data.
        assertEquals(barcode.m_mmx + 3, copy.m_mmx, 1e-9);
        assertEquals(barcode.m_mmy + 3, copy.m_mmy, 1e-9);
        assertEquals(((EPLStringData) barcode.m_itemData).m_str, ((EPLStringData) copy.m_itemData).m_str);
        click(R.id.llMoveLeft);
        click(R.id.llMoveUp);
        click(R.id.llMoveRight);
        click(R.id.llMoveRight);
        click(R.id.llMoveDown);
        // Left once, right twice gives one step right, and up then down cancel out. The net +0.5
        // mm on x shows that one nudge is 0.5 mm.
        assertEquals(barcode.m_mmx + 3.5, copy.m_mmx, 1e-9);
        assertEquals(barcode.m_mmy + 3, copy.m_mmy, 1e-9);
        // Move to bottom puts the item first in the list, and move to top puts it last.
        click(R.id.llMoveToBottom);
        assertEquals(copy, items().get(0));
        click(R.id.llMoveToTop);
        assertEquals(copy, items().get(4));

        click(R.id.llLock);
        double x = copy.m_mmx;
        drag(copy, 5, 0);
        // A locked item ignores a drag.
        assertEquals(x, copy.m_mmx, 1e-9);
        click(R.id.llUnlock);
        drag(copy, 5, 0);
        // Once unlocked, the same 5 mm drag moves it by 5 mm.
        assertEquals(x + 5, copy.m_mmx, 1e-6);

        click(R.id.llDelete);
        assertEquals(4, items().size());
        assertFalse(items().contains(copy));
    }

    @Test
    public void alignLayOutAndDistribute() throws Exception {
        openLocalTemplate();
        DSItemView box = items().get(3);
        click(R.id.llSelectAll);
        // Deselects the page-filling box, leaving the three other items selected.
        DSUtils.setItemViewsSelected(List.of(box), false);
        List<DSItemView> three = selected();
        click(R.id.llAlignRight);
        double right = three.get(2).m_mmx + three.get(2).m_mmw;
        // Align right gives every selected item the same right edge.
        for (DSItemView item : three) assertEquals(right, item.m_mmx + item.m_mmw, 1e-9);
        click(R.id.llAlignVerticalCenter);
        double centre = three.get(2).m_mmx + three.get(2).m_mmw / 2;
        // "Vertical center" lines up the items' horizontal centres, that is, their mid x.
        for (DSItemView item : three) assertEquals(centre, item.m_mmx + item.m_mmw / 2, 1e-9);
        click(R.id.llAlignTop);
        // Align top puts all three tops at 2 mm.
        for (DSItemView item : three) assertEquals(2, item.m_mmy, 1e-9);
        click(R.id.llDistributeHorizontalSpacing);
        click(R.id.llAlignBottom);
        click(R.id.llAlignLeft);
        for (DSItemView item : three) assertEquals(three.get(0).m_mmx, item.m_mmx, 1e-9);
        // Spreads the items vertically so the distribute step has different gaps to even out.
        three.get(2).m_mmy = 30;
        click(R.id.llDistributeVerticalSpacing);
        double gap = three.get(1).m_mmy - (three.get(0).m_mmy + three.get(0).m_mmh);
        // After distributing, the gaps between consecutive items, in list order, are equal.
        assertEquals(gap, three.get(2).m_mmy - (three.get(1).m_mmy + three.get(1).m_mmh), 1e-9);

        select(box);
        click(R.id.llAlignRight);
        // A single selected item aligns to the page instead: its right edge goes to the 60 mm page
        // width.
        assertEquals(60, box.m_mmx + box.m_mmw, 1e-9);
        select(three.get(2));
        click(R.id.llLayoutHorizontalCenter);
        click(R.id.llLayoutVerticalCenter);
        // Layout centring puts the item's centre at (30, 20), the middle of the 60 by 40 mm page.
        assertEquals(30, three.get(2).m_mmx + three.get(2).m_mmw / 2, 1e-9);
        assertEquals(20, three.get(2).m_mmy + three.get(2).m_mmh / 2, 1e-9);
    }

    @Test
    public void rotateThePageAndSetLineAngles() throws Exception {
        openLocalTemplate();
        DSItemView barcode = items().get(2);
        double x = barcode.m_mmx;
        click(R.id.llRotate);
        // Rotating swaps the page's sides to 40 by 60, turns each item by 90 degrees, and the
        // barcode's old x becomes its y.
        assertEquals(40, page().m_mmw, 0);
        assertEquals(60, page().m_mmh, 0);
        assertEquals(90, barcode.m_rotation, 0);
        assertEquals(x, barcode.m_mmy, 1e-9);

        click(R.id.llLine);
        ok();
        DSItemLineV1 line = (DSItemLineV1) selected().get(0);
        assertTrue(shown(R.id.svLineControl));
        click(R.id.llLineDegree90);
        assertEquals(90, line.m_rotation, 0);
        // The default line is 20 mm long: at 90 degrees that is its height, and at 0 degrees its
        // width.
        assertEquals(20, line.m_mmh, 1e-9);
        click(R.id.llLineDegree135);
        click(R.id.llLineDegree45);
        click(R.id.llLineDegree0);
        assertEquals(0, line.m_rotation, 0);
        assertEquals(20, line.m_mmw, 1e-9);
        select(barcode);
        // The angle buttons also rotate a non-line item when it is selected.
        click(R.id.llLineDegree45);
        assertEquals(45, barcode.m_rotation, 0);
    }

    @Test
    public void zoomInOutAndFit() throws Exception {
        openLocalTemplate();
        double fit = page().m_scale;
        click(R.id.llZoomIn);
        // Zoom in multiplies the scale by 1.2 and zoom out by 0.8, so one of each leaves 1.2 × 0.8
        // = 0.96 of the fitted scale.
        assertEquals(fit * 1.2, page().m_scale, 1e-9);
        click(R.id.llZoomOut);
        assertEquals(fit * 0.96, page().m_scale, 1e-9);
        // The layout width is millimetres / 25.4 × dpi × scale, rounded: 60 mm at 300 dpi is about
        // 708.7 px before scaling.
        assertEquals((int) Math.round(60 / 25.4 * 300 * fit * 0.96), page().getLayoutParams().width);
        click(R.id.llZoomFit);
        assertEquals(fit, page().m_scale, 1e-9);
    }

    @Test
    public void undoAndRedoEveryChange() throws Exception {
        openLocalTemplate();
        String opened = json();
        select(items().get(0));
        click(R.id.llMoveRight);
        String moved = json();
        click(R.id.llDelete);
        // Undo walks back one change at a time: the delete first, then the move.
        click(R.id.llUndo);
        assertEquals(moved, json());
        click(R.id.llUndo);
        assertEquals(opened, json());
        // A third undo with no history left changes nothing.
        click(R.id.llUndo);
        assertEquals(opened, json());
        click(R.id.llRedo);
        assertEquals(moved, json());
        click(R.id.llRedo);
        // Redoing both changes ends with the deleted item gone again, so three items remain.
        assertEquals(3, items().size());
    }

    @Test
    public void pageSetupChangesThePageAndItsItems() throws Exception {
        openLocalTemplate();
        click(R.id.llPage);
        // The page dialog opens with the width as "60" and its spinners on the page's current
        // settings.
        assertEquals("60", text(R.id.editTextPageWidth));
        assertEquals(1, spinner(R.id.spinnerPageDpi));
        assertEquals(3, spinner(R.id.spinnerPagePrintSpeed));
        assertEquals(9, spinner(R.id.spinnerPagePrintDensity));
        assertEquals(0, spinner(R.id.spinnerPageDateFormat));
        setText(R.id.editTextPageWidth, "80.5");
        setText(R.id.editTextPageHeight, "50");
        setSpinner(R.id.spinnerPageDpi, 0);
        setSpinner(R.id.spinnerPagePrintSpeed, 5);
        setSpinner(R.id.spinnerPagePrintDensity, 0);
        setSpinner(R.id.spinnerPageUpsideDownPrint, 1);
        setSpinner(R.id.spinnerPageDateFormat, 3);
        setSpinner(R.id.spinnerPageTimeFormat, 1);
        setText(R.id.editTextPagePrintCopies, "2");
        setSpinner(R.id.spinnerPageCutAfterPrint, 1);
        ok();
        assertEquals(80.5, page().m_mmw, 0);
        assertEquals(50, page().m_pageLayout.m_templateHeight, 0);
        // Dpi spinner position 0 stores 203 dpi on every item, as seen on the first one.
        assertEquals(203, items().get(0).m_dpi, 0);
        assertEquals(5, pageData().m_printSpeed_inchPerSecond);
        // Density position 0 stores -1.
        assertEquals(-1, pageData().m_printDensity);
        assertTrue(pageData().m_upsideDownPrint && pageData().m_cutPaper);
        // Date position 3 and time position 1 store these format strings.
        assertEquals("dd/me/y4", pageData().m_dateVariableValueFormat);
        assertEquals("h:m", pageData().m_timeVariableValueFormat);
        assertEquals(2, pageData().m_printCopies);
        // OK with no change keeps a fractional size.
        click(R.id.llPage);
        // The width shows again as "80.5", not rounded, so pressing OK without changes keeps the
        // fraction.
        assertEquals("80.5", text(R.id.editTextPageWidth));
        ok();
        assertEquals(80.5, page().m_mmw, 0);
    }

    /**
     * Returns the list of the newest dialog after laying it out, so its rows exist and can be
     * clicked.
     */
    private ListView shownList(int id) {
        ListView list = dialog().findViewById(id);
        TestViews.layout(list, 720, 1000);
        return list;
    }

    @Test
    public void variablesAreAddedEditedDeletedAndReplacedOnOk() throws Exception {
        openLocalTemplate();
        click(R.id.llVariables);
        android.app.Dialog variables = dialog();
        ListView list = shownList(R.id.listViewVariables);
        assertEquals(2, list.getAdapter().getCount());
        variables.findViewById(R.id.buttonAddVariable).performClick();
        // Add puts a third variable in the list, and delete brings it back to two.
        assertEquals(3, list.getAdapter().getCount());
        variables.findViewById(R.id.buttonDelVariable).performClick();
        assertEquals(2, list.getAdapter().getCount());
        TestViews.layout(list, 720, 1000);
        // Tapping the first row opens its edit dialog filled with its value "Apples".
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Apples", text(R.id.etVariableValue));
        setText(R.id.etVariableValue, "Kiwi");
        setText(R.id.etFieldMaximumLength, "6");
        setSpinner(R.id.spinnerFieldJustification, 3);
        setText(R.id.etFieldFillChar, "_");
        ok();
        TestViews.layout(list, 720, 1000);
        // The list row's second line shows the new value before the outer dialog is confirmed.
        assertEquals("Kiwi", ((android.widget.TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        ((android.app.AlertDialog) variables).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestViews.idle();
        // "Kiwi" is four characters, so with a maximum length of 6, justification position 3 and
        // fill "_", it becomes "__Kiwi", padded on the left.
        assertEquals("__Kiwi", items().get(0).m_data);
    }

    @Test
    public void countersAreAddedAndCancelKeepsTheOldOnes() throws Exception {
        openLocalTemplate();
        click(R.id.llCounters);
        android.app.Dialog counters = dialog();
        ListView list = shownList(R.id.listViewCounters);
        counters.findViewById(R.id.buttonAddCounter).performClick();
        TestViews.layout(list, 720, 1000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A first new counter is named "C0".
        assertEquals("C0", ((android.widget.TextView) dialog().findViewById(R.id.tvCounterName)).getText().toString());
        setText(R.id.etCounterIncrement, "5");
        ok();
        // Editing a counter keeps one entry and does not add another.
        assertEquals(1, list.getAdapter().getCount());
        ((android.app.AlertDialog) counters).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        TestViews.idle();
        // The negative button throws away the added counter, so the page keeps its empty counter
        // map.
        assertTrue(pageData().m_counterMap.isEmpty());

        click(R.id.llCounters);
        dialog().findViewById(R.id.buttonAddCounter).performClick();
        ok();
        // Adding a counter and pressing OK stores it with the prompt "Counter 0".
        assertEquals("Counter 0", pageData().m_counterMap.get(0).m_counterPrompt);
    }

    /**
     * Opens the save dialog, types the category into its combo box and the name into its field,
     * and presses OK.
     */
    private void save(String category, String name) {
        click(R.id.llSave);
        ((com.bratatix.editprint.scalelabel.mylabel.UIExtend.ComboBox) dialog().findViewById(R.id.comboBoxTemplateCategory)).setText(category);
        setText(R.id.editTextTemplateName, name);
        ok();
    }

    @Test
    public void saveWritesTheLocalTemplateAndReturnAsksOnlyAfterAChange() throws Exception {
        openLocalTemplate();
        click(R.id.llReturn);
        // Return with no change finishes at once.
        assertTrue(activity.isFinishing());

        openLocalTemplate();
        select(items().get(0));
        click(R.id.llMoveDown);
        click(R.id.llReturn);
        // After a change, return asks whether to save instead of finishing.
        assertEquals(activity.getString(R.string.edittemplateactivity_current_template_changed_save_or_not),
                shadowOf((android.app.AlertDialog) dialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        ok();
        save("Fruit", "");
        save("Fruit", "Bad/name");
        // An empty name and a name with a slash write nothing; the second is checked by reading
        // back null.
        assertNull(TemplateManager.readTemplateFormContentFromPath(0, new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, "Fruit", "Bad/name"), activity));
        save("Fruit", "Kiwi label");
        String saved = TemplateManager.readTemplateFormContentFromPath(0, new TemplatePath("LocalTemplates", "AllUser", LocalTemplatesFragment.templateDevice, "Fruit", "Kiwi label"), activity);
        // A valid name writes exactly the current page's JSON under LocalTemplates.
        assertEquals(json(), saved);
        click(R.id.llUndo);
        // Undo right after saving leaves the page as saved.
        assertEquals(saved, json());
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Back then finishes without asking, since nothing changed after the save.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSaveDialogOffersTheLocalCategories() throws Exception {
        openLocalTemplate();
        click(R.id.llSave);
        com.bratatix.editprint.scalelabel.mylabel.UIExtend.ComboBox comboBox = dialog().findViewById(R.id.comboBoxTemplateCategory);
        // The category starts as "Food".
        assertEquals("Food", comboBox.getText());
        ((android.view.ViewGroup) comboBox).getChildAt(1).performClick();
        android.app.AlertDialog list = (android.app.AlertDialog) dialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("Food", list.getListView().getAdapter().getItem(0));
    }

    @Test
    public void testPrintWithoutAPrinterOffersTheConnectionScreen() throws Exception {
        openLocalTemplate();
        click(R.id.llPrint);
        // With no printer connected, print shows this dialog, and OK opens the printer connection
        // screen.
        assertEquals(activity.getString(R.string.settingsfragment_printer_not_connected), shadowOf((android.app.AlertDialog) dialog()).getTitle().toString());
        ok();
        assertEquals(com.bratatix.editprint.scalelabel.mylabel.PrinterManagement.ConnectPrinterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewTemplateFromTheCreateFormAsksToSaveOnlyAfterAChange() {
        com.bratatix.editprint.scalelabel.mylabel.MainActivity main = org.robolectric.Robolectric.buildActivity(com.bratatix.editprint.scalelabel.mylabel.MainActivity.class).setup().get();
        main.findViewById(R.id.buttonNavCreateTemplate).performClick();
        // The create form lives in the fragment tagged "create". Its button starts the editor with
        // a template item in the "Extra_TemplateItem" extra, which is opened here.
        main.getSupportFragmentManager().findFragmentByTag("create").getView().findViewById(R.id.buttonCreateTemplate).performClick();
        open((com.bratatix.editprint.scalelabel.mylabel.TemplateManagement.TemplateItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("Extra_TemplateItem"));
        assertTrue(items().isEmpty());
        // The new template is empty and 40 mm wide.
        assertEquals(40, page().m_mmw, 0);
        click(R.id.llRect);
        ok();
        // On an empty page a new rectangle goes to y = 1 mm.
        assertEquals(1, items().get(0).m_mmy, 1e-9);
        click(R.id.llReturn);
        assertFalse(activity.isFinishing());
        // Cancel on the save question finishes without saving.
        cancel();
        assertTrue(activity.isFinishing());
    }
}
