/*
 * Checks the EPL label data. A page holding every item kind must survive a JSON round trip, and
 * translation must turn quoted text, variables (Vn), counters (Cn) and clock tokens (T plus a
 * letter) into printed text under each field's length, justification and fill rules. Further tests
 * step counters across a print set, check token formats, split and rejoin EPL strings with
 * escapes, and trim form names.
 */
package com.bratatix.editprint.common.epllabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBarcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemQrcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemTextV1;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EPLLabelDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts a variable into the page data's variable map under its number, with its prompt, value
     * and field rules: a maximum length, a justification letter and a fill character.
     */
    static EPLPageData.EPLVariable variable(EPLPageData pageData, int number, String prompt, String value, int maxLength, char justification, char fill) {
        EPLPageData.EPLVariable variable = new EPLPageData.EPLVariable();
        variable.m_variableNumber = number;
        variable.m_variablePrompt = prompt;
        variable.m_variableValue = value;
        variable.m_fieldMaximumLength = maxLength;
        variable.m_fieldJustification = justification;
        variable.m_fieldFillChar = fill;
        pageData.m_variableMap.put(number, variable);
        return variable;
    }

    static EPLPageData.EPLCounter counter(EPLPageData pageData, int number, String prompt, String value, int increment) {
        EPLPageData.EPLCounter counter = new EPLPageData.EPLCounter();
        counter.m_counterNumber = number;
        counter.m_counterPrompt = prompt;
        counter.m_counterValue = value;
        counter.m_counterIncrement = increment;
        pageData.m_counterMap.put(number, counter);
        return counter;
    }

    private static DSPageView page(Context context) {
        DSPageView page = new DSPageView(context);
        page.m_pageData = new EPLPageData();
        page.m_pageLayout = new EPLPageLayout();
        return page;
    }

    /**
     * Sets the item's data in EPL string form, or none for null, and a 10 x 5 mm box at (x, y),
     * then adds the item to the page.
     */
    private static <T extends DSItemView> T add(DSPageView page, T item, String data, double x, double y) {
        item.m_itemData = data == null ? null : new EPLStringData(data);
        item.m_mmx = x;
        item.m_mmy = y;
        item.m_mmw = 10;
        item.m_mmh = 5;
        page.addChildItemView(item);
        return item;
    }

    /**
     * A 62 x 29 mm page at 300 dpi with one item of each kind, in type order 1, 8, 2, 9, 3, 10, 4,
     * 6, 7, 11, a variable V0 and a counter C0.
     */
    public static DSPageView pageWithEveryKind(Context context) {
        DSPageView page = page(context);
        page.m_mmw = 62;
        page.m_mmh = 29;
        page.m_dpi = 300;
        page.m_pageLayout.initDefaults(62, 29);
        EPLPageData pageData = (EPLPageData) page.m_pageData;
        pageData.m_printSpeed_inchPerSecond = 4;
        pageData.m_printDensity = 12;
        pageData.m_upsideDownPrint = true;
        pageData.m_cutPaper = true;
        pageData.m_dateVariableValueFormat = "dd/me/y4";
        pageData.m_printCopies = 3;
        // The 11-character value exceeds its maximum of 8, so translation cuts it to Tea "gre and
        // leaves nothing to fill.
        variable(pageData, 0, "Name", "Tea \"green\"", 8, 'R', '*');
        counter(pageData, 0, "No", "007", 2);
        // The data is the quoted literal A"b, with an escaped quote, followed by the token V0.
        DSItemText text = add(page, new DSItemText(context), "\"A\\\"b\"V0", 1, 1);
        text.m_fontType = 1;
        text.m_bold = true;
        text.m_rotation = 90;
        DSItemTextV1 textV1 = add(page, new DSItemTextV1(context), "C0", 2, 2);
        textV1.m_textAlignment = 0x42;
        textV1.m_alpha = 0.5;
        add(page, new DSItemBarcode(context), "\"123456789012\"", 3, 3).m_barcodeType = 2;
        add(page, new DSItemBarcodeV1(context), "\"No.1\"", 4, 4).m_barcodeAlignment = 0x24;
        // The QR data is the date token TD rather than a literal.
        add(page, new DSItemQrcode(context), "TD", 5, 5).m_ecc = 3;
        add(page, new DSItemQrcodeV1(context), "\"Q\"", 6, 6).m_qrcodeAlignment = 0x12;
        add(page, new DSItemRect(context), null, 7, 7).m_rectColor = Color.WHITE;
        add(page, new DSItemBox(context), null, 8, 8).m_mmBoxBorderWidth = 0.4;
        DSItemBitmap bitmap = add(page, new DSItemBitmap(context), null, 9, 9);
        bitmap.m_bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.m_bitmap.eraseColor(Color.RED);
        DSItemLineV1 line = add(page, new DSItemLineV1(context), null, 0, 0);
        // add placed the line at 0, 0; its geometry then comes from a start point of (10, 12) mm,
        // a length of 20 mm, a thickness of 0.5 mm and an angle of 45 degrees.
        DSUtils.setLine_StartPos_Length_Thickness_Degree(line, 10, 12, 20, 0.5, 45);
        line.m_locked = true;
        EPLUtils.translatePageViewAllChildItemViewsItemData(page);
        return page;
    }

    @Test
    public void aPageWithEveryItemKindSurvivesTheJsonRoundTrip() {
        String json = EPLUtils.serializePageViewToJsonString(pageWithEveryKind(context));

        // A fresh page whose data and layout objects are held, to check that loading reuses them.
        DSPageView loaded = page(context);
        EPLPageData keptData = (EPLPageData) loaded.m_pageData;
        EPLPageLayout keptLayout = loaded.m_pageLayout;
        EPLUtils.deserializePageViewFromJsonString(loaded, json);
        // Deserializing fills the existing data and layout objects instead of replacing them.
        assertSame(keptData, loaded.m_pageData);
        assertSame(keptLayout, loaded.m_pageLayout);
        // Writing the loaded page again gives identical JSON.
        assertEquals(json, EPLUtils.serializePageViewToJsonString(loaded));
        List<DSItemView> items = DSUtils.getPageViewAllChildItemViews(loaded);
        int[] types = {1, 8, 2, 9, 3, 10, 4, 6, 7, 11};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], items.get(i).getItemType());
        assertEquals("Tea \"green\"", keptData.m_variableMap.get(0).m_variableValue);
        assertEquals('*', keptData.m_variableMap.get(0).m_fieldFillChar);
        assertEquals(2, keptData.m_counterMap.get(0).m_counterIncrement);
        assertTrue(keptData.m_upsideDownPrint && keptData.m_cutPaper);
        assertEquals(29, keptLayout.m_templateHeight, 0);
        // Pixel (3, 2), the bottom-right corner of the 4 x 3 image, is still red.
        assertEquals(Color.RED, ((DSItemBitmap) items.get(8)).m_bitmap.getPixel(3, 2));
        // A"b, then V0's value cut to 8 characters.
        assertEquals("A\"bTea \"gre", items.get(0).m_data);
        assertTrue(items.get(9).m_locked);
    }

    @Test
    public void translateJustifiesFillsAndCutsValues() {
        EPLPageData pageData = new EPLPageData();
        variable(pageData, 0, "a", "ab", 6, 'L', '.');
        variable(pageData, 1, "b", "ab", 6, 'R', '0');
        variable(pageData, 2, "c", "ab", 5, 'C', '-');
        variable(pageData, 3, "d", "ab", 6, 'N', '.');
        variable(pageData, 4, "e", "abcdefgh", 3, 'L', ' ');
        counter(pageData, 0, "n", "7", 1).m_fieldMaximumLength = 3;
        pageData.m_counterMap.get(0).m_fieldJustification = 'R';
        pageData.m_counterMap.get(0).m_fieldFillChar = '0';
        // With a maximum of 6, L pads ab on the right to ab.... and R pads it on the left to
        // 0000ab. C with a maximum of 5 puts one of the three fill characters before ab and two
        // after, giving -ab--. N adds no fill, abcdefgh is cut to its first 3, and counter 7
        // becomes 007. V9 has no entry, so it prints as its own name.
        assertEquals("[ab....][0000ab][-ab--][ab][abc][007][V9]", pageData.translate(new EPLStringData(
                "\"[\"V0\"][\"V1\"][\"V2\"][\"V3\"][\"V4\"][\"C0\"][\"V9\"]\"")));
    }

    @Test
    public void translateShowsTheClockInThePageFormats() {
        EPLPageData pageData = new EPLPageData();
        pageData.m_dateVariableValueFormat = "dd/me/y4";
        pageData.m_timeVariableValueFormat = "h:m";
        // The expected text follows the page formats: dd/me/y4 as dd/MM/yyyy for TD, h:m as HH:mm
        // for TT, and yy for Ty.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm yy", Locale.US);
        // The clock is read before and after translating, so a minute that turns over in between
        // still matches.
        String before = format.format(new Date());
        String text = pageData.translate(new EPLStringData("TD\" \"TT\" \"Ty"));
        String after = format.format(new Date());
        assertTrue(text, text.equals(before) || text.equals(after));
    }

    @Test
    public void aSetStepsEachCounterFromItsGivenOrDefaultValue() {
        EPLPageData pageData = new EPLPageData();
        variable(pageData, 0, "Name", "Tea", 10, 'N', ' ');
        counter(pageData, 0, "Box", "0098", 1);
        counter(pageData, 1, "Lot", "50", -5);
        Map<String, String> dataItem = new HashMap<String, String>();
        dataItem.put("Lot", "100");
        // Index 2 is the third set, so each counter steps twice from its start. Box goes from its
        // stored 0098 by +1 to 0100, keeping four digits, and Lot goes from the given 100, not its
        // stored 50, by -5 to 90. The keys are prompts, and the variable's value passes through
        // unchanged.
        Map<String, String> set3 = EPLUtils.getSpecifiedPageIndexKeyValueMapDataFromInitialData(pageData, dataItem, 2);
        assertEquals("{Name=Tea, Box=0100, Lot=90}", set3.toString());
        // Applying the map writes each counter's value back, matched by prompt.
        EPLUtils.applyKeyValueMapToEPLPageData(pageData, set3);
        assertEquals("0100", pageData.m_counterMap.get(0).m_counterValue);
        assertEquals("90", pageData.m_counterMap.get(1).m_counterValue);
    }

    @Test
    public void checkFormatTakesTheEditorsTokensOnly() {
        // Accepted: V with one or two digits, C with one digit, and T with one of D, T, Y, y, M,
        // d, h, m or s.
        for (String token : new String[]{"V0", "V98", "C0", "C9", "TD", "TT", "TY", "Ty", "TM", "Td", "Th", "Tm", "Ts"}) {
            assertTrue(token, EPLPageData.checkFormat(token));
        }
        // Rejected: an empty string, a letter with no number, unknown letters, V with three
        // digits, C with two, extra characters before or after, and a lowercase v.
        for (String token : new String[]{"", "V", "X1", "V100", "C10", "TX", "V1a", "v1", " C1"}) {
            assertFalse(token, EPLPageData.checkFormat(token));
        }
    }

    @Test
    public void splitAndCombineKeepQuotesAndBackslashesInText() {
        // Inside quotes, a backslash before a quote or before another backslash escapes it.
        // Splitting removes these escapes, reads V12C3TD outside the quotes as three tokens back
        // to back, and types literals 0 and tokens 1. Combining escapes them again and rebuilds
        // the exact input.
        String eplString = "\"say \\\"hi\\\" \\\\ \"V12C3TD\"end\"";
        List<EPLStringDataField> fields = EPLPageData.splitSingleEPLStringToEPLStringDataFieldList(eplString);
        String[] contents = {"say \"hi\" \\ ", "V12", "C3", "TD", "end"};
        int[] types = {0, 1, 1, 1, 0};
        assertEquals(contents.length, fields.size());
        for (int i = 0; i < contents.length; i++) {
            assertEquals(contents[i], fields.get(i).m_fieldContent);
            assertEquals(types[i], fields.get(i).m_fieldType);
        }
        assertEquals(eplString, EPLPageData.combineEPLStringDataFieldListToSingleEPLString(fields));
    }

    @Test
    public void aFormNameIsShortAndPlain() {
        // Spaces are dropped and the rest is cut to 8 characters, so Pricelabel2 becomes Pricelab;
        // a name made only of Chinese characters becomes FORM.
        assertEquals("Pricelab", EPLUtils.trimmedEPLFormName("Price label 2"));
        assertEquals("FORM", EPLUtils.trimmedEPLFormName("价格"));
        // A page with no items can be rebuilt from its JSON and gets page data.
        assertNotNull(EPLUtils.createPageViewFromJsonString(context, EPLUtils.serializePageViewToJsonString(page(context))).m_pageData);
    }
}
