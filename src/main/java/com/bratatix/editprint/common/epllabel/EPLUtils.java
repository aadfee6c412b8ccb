/*
 * Turns label pages and items into JSON and back by reflection, and prepares variable and counter
 * values for printing. toJson writes an object's public m_ fields, less SKIPPED_FIELDS, converting
 * chars to strings, EPLStringData to its string, bitmaps to Base64 PNG, maps to arrays in key
 * order and a nested EPLPageLayout to an object; fromJson reads them back by each field's type.
 * Items carry an extra "type" that picks their class from ITEM_CLASSES, which is built with its
 * Context constructor. Loading a page fills its existing data and layout objects, replaces its
 * items and retranslates every item's text. The key-value helpers build one printed set's
 * prompt-to-value map and write such a map into the page data, which items show only once they are
 * translated again.
 */
package com.bratatix.editprint.common.epllabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A page and its items as JSON, and the print data of a page's variables and counters. An object
 * is written as its public fields in name order, so the same page always gives the same string.
 */
public class EPLUtils {
    /** The item class of each item type; the code names none for type 5. */
    private static final List<Class<? extends DSItemView>> ITEM_CLASSES = Arrays.asList(null, DSItemText.class,
            DSItemBarcode.class, DSItemQrcode.class, DSItemRect.class, null, DSItemBox.class, DSItemBitmap.class,
            DSItemTextV1.class, DSItemBarcodeV1.class, DSItemQrcodeV1.class, DSItemLineV1.class);
    /** Fields that the page gives every item, or that are drawn from other fields. */
    private static final List<String> SKIPPED_FIELDS = Arrays.asList("m_dpi", "m_scale", "m_data", "m_selected");

    /**
     * getFields returns public fields, inherited ones included, in no set order, so sorting by
     * name fixes both the JSON key order and the reading order.
     */
    private static List<Field> fieldsOf(Class<?> c) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : c.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("m_") && !SKIPPED_FIELDS.contains(field.getName())) {
                fields.add(field);
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return fields;
    }

    private static JSONObject toJson(Object object) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : fieldsOf(object.getClass())) {
            Object value = field.get(object);
            if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof EPLStringData) {
                value = ((EPLStringData) value).m_str;
            } else if (value instanceof Bitmap) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
                value = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            } else if (value instanceof Map) {
                JSONArray array = new JSONArray();
                // TreeMap orders the entries by key. Only the entries are written, and reading
                // takes each key back from the entry's own number field.
                for (Object entry : new TreeMap<Object, Object>((Map<?, ?>) value).values()) {
                    array.put(toJson(entry));
                }
                value = array;
            } else if (value instanceof EPLPageLayout) {
                value = toJson(value);
            }
            // null is stored as JSONObject.NULL so the key stays present and reading can set the
            // field back to null.
            json.put(field.getName(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }

    private static void fromJson(Object object, JSONObject json) throws Exception {
        for (Field field : fieldsOf(object.getClass())) {
            // Keys missing from the JSON leave the field at its current value, so partial JSON
            // keeps the object's defaults for the rest.
            if (!json.has(field.getName())) continue;
            Class<?> type = field.getType();
            String name = field.getName();
            if (json.isNull(name)) {
                // A null for a primitive field is ignored, keeping its value.
                if (!type.isPrimitive()) field.set(object, null);
            } else if (type == int.class) {
                field.setInt(object, json.getInt(name));
            } else if (type == double.class) {
                field.setDouble(object, json.getDouble(name));
            } else if (type == boolean.class) {
                field.setBoolean(object, json.getBoolean(name));
            } else if (type == char.class) {
                String s = json.getString(name);
                // An empty string is read as a space.
                field.setChar(object, s.isEmpty() ? ' ' : s.charAt(0));
            } else if (type == String.class) {
                field.set(object, json.getString(name));
            } else if (type == Bitmap.class) {
                byte[] png = Base64.decode(json.getString(name), Base64.NO_WRAP);
                field.set(object, BitmapFactory.decodeByteArray(png, 0, png.length));
            } else if (name.equals("m_itemData")) {
                field.set(object, new EPLStringData(json.getString(name)));
            } else if (name.equals("m_counterMap") || name.equals("m_variableMap")) {
                // LinkedHashMap keeps the array's order; of two entries with the same number, the
                // later one stays.
                Map<Integer, Object> map = new LinkedHashMap<Integer, Object>();
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.length(); i++) {
                    Object entry = name.equals("m_counterMap") ? new EPLPageData.EPLCounter() : new EPLPageData.EPLVariable();
                    fromJson(entry, array.getJSONObject(i));
                    Field number = entry.getClass().getField(name.equals("m_counterMap") ? "m_counterNumber" : "m_variableNumber");
                    map.put(number.getInt(entry), entry);
                }
                field.set(object, map);
            }
        }
    }

    private static JSONObject itemToJson(DSItemView item) throws Exception {
        JSONObject json = toJson(item);
        // itemFromJson uses this type number to pick the class.
        json.put("type", item.getItemType());
        return json;
    }

    private static DSItemView itemFromJson(Context context, JSONObject json) throws Exception {
        // The type indexes ITEM_CLASSES directly, so a type of 0, 5 or past the end of the list
        // fails, and each listed class needs a public constructor taking only a Context.
        DSItemView item = ITEM_CLASSES.get(json.getInt("type")).getConstructor(Context.class).newInstance(context);
        fromJson(item, json);
        return item;
    }

    /**
     * A new item of the same class with the same fields.
     */
    public static DSItemView copyItemView(Context context, DSItemView item) {
        try {
            // Bitmaps are decoded again and item data is wrapped again, so the copy does not share
            // them with the original; skipped fields such as m_data and m_selected keep the new
            // item's own values.
            return itemFromJson(context, itemToJson(item));
        } catch (Exception e) {
            // Reflection and JSON errors are rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static String serializePageViewToJsonString(DSPageView pageView) {
        try {
            JSONObject json = new JSONObject();
            // The page's own resolution and size are written by hand; only its layout, data and
            // items go through toJson.
            json.put("m_dpi", pageView.m_dpi);
            json.put("m_mmw", pageView.m_mmw);
            json.put("m_mmh", pageView.m_mmh);
            json.put("m_pageLayout", toJson(pageView.m_pageLayout));
            json.put("m_pageData", toJson(pageView.m_pageData));
            JSONArray items = new JSONArray();
            // Items are written in child order, so reading them back keeps their stacking.
            for (DSItemView item : DSUtils.getPageViewAllChildItemViews(pageView)) {
                items.put(itemToJson(item));
            }
            json.put("items", items);
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the page's own m_pageData and m_pageLayout from the JSON and replaces its items.
     */
    public static void deserializePageViewFromJsonString(DSPageView pageView, String jsonString) {
        try {
            // The page must already hold m_pageLayout and m_pageData objects, because they are
            // filled in place; createPageViewFromJsonString supplies new ones.
            JSONObject json = new JSONObject(jsonString);
            pageView.m_dpi = json.getDouble("m_dpi");
            pageView.m_mmw = json.getDouble("m_mmw");
            pageView.m_mmh = json.getDouble("m_mmh");
            fromJson(pageView.m_pageLayout, json.getJSONObject("m_pageLayout"));
            fromJson(pageView.m_pageData, json.getJSONObject("m_pageData"));
            // The old items are removed before the new ones are added, and the removal fires the
            // selection event once.
            DSUtils.removePageViewChildItemViews(pageView, DSUtils.getPageViewAllChildItemViews(pageView));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                pageView.addChildItemView(itemFromJson(pageView.getContext(), items.getJSONObject(i)));
            }
            // The layout is updated before the item texts are translated from the page data just
            // loaded.
            pageView.updateLayout();
            translatePageViewAllChildItemViewsItemData(pageView);
            pageView.triggerSelectionChangedEvent();
        } catch (Exception e) {
            // A failure part way through leaves on the page whatever was already read.
            throw new IllegalArgumentException(e);
        }
    }

    public static DSPageView createPageViewFromJsonString(Context context, String jsonString) {
        DSPageView pageView = new DSPageView(context);
        pageView.m_pageData = new EPLPageData();
        pageView.m_pageLayout = new EPLPageLayout();
        deserializePageViewFromJsonString(pageView, jsonString);
        return pageView;
    }

    /**
     * The name as an EPL2 form name: letters, digits and '_' only, at most 8 characters.
     */
    public static String trimmedEPLFormName(String name) {
        // For example, "My Label-1" becomes MyLabel1, Warehouse_A becomes Warehous, and a name
        // with no allowed character becomes FORM.
        String trimmed = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "");
        if (trimmed.length() > 8) trimmed = trimmed.substring(0, 8);
        return trimmed.isEmpty() ? "FORM" : trimmed;
    }

    /**
     * The prompt-to-value map of set number pageIndex (from 0): each variable's value from
     * dataItem, else its default; each counter's value from dataItem, else its default, stepped
     * pageIndex times by its increment.
     */
    public static Map<String, String> getSpecifiedPageIndexKeyValueMapDataFromInitialData(EPLPageData pageData, Map<String, String> dataItem, int pageIndex) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The TreeMaps give a fixed order by number; two entries with the same prompt leave one
        // key, holding the later entry's value.
        for (EPLPageData.EPLVariable variable : new TreeMap<Integer, EPLPageData.EPLVariable>(pageData.m_variableMap).values()) {
            String value = dataItem.get(variable.m_variablePrompt);
            map.put(variable.m_variablePrompt, value != null ? value : variable.m_variableValue);
        }
        for (EPLPageData.EPLCounter counter : new TreeMap<Integer, EPLPageData.EPLCounter>(pageData.m_counterMap).values()) {
            String value = dataItem.get(counter.m_counterPrompt);
            if (value == null) value = counter.m_counterValue;
            // The step is worked out as a long so that increment times pageIndex does not overflow
            // int. Counter 001 with increment 1 gives 001 for set 0 and 005 for set 4; a value
            // taken from dataItem is stepped as well.
            map.put(counter.m_counterPrompt, stepCounter(value, (long) counter.m_counterIncrement * pageIndex));
        }
        return map;
    }

    /**
     * A number stepped by the given amount, keeping leading zeros; other text stays as it is.
     */
    private static String stepCounter(String value, long step) {
        // A null or non-numeric value, or one outside the long range, throws here and comes back
        // unchanged, so A1 stays A1.
        try {
            long number = Long.parseLong(value.trim()) + step;
            // A leading zero keeps the width: 0099 plus 1 is 0100, while 099 plus 1000 is 1099,
            // wider than before. -05 keeps no zeros because it starts with '-'.
            String digits = value.trim().startsWith("0") ? "%0" + value.trim().length() + "d" : "%d";
            return String.format(java.util.Locale.ROOT, digits, number);
        } catch (RuntimeException e) {
            return value;
        }
    }

    public static void applyKeyValueMapToEPLPageData(EPLPageData pageData, Map<String, String> keyValueMap) {
        // Only the prompts found in the map change; items show the new values after
        // translatePageViewAllChildItemViewsItemData.
        for (EPLPageData.EPLVariable variable : pageData.m_variableMap.values()) {
            if (keyValueMap.containsKey(variable.m_variablePrompt)) variable.m_variableValue = keyValueMap.get(variable.m_variablePrompt);
        }
        for (EPLPageData.EPLCounter counter : pageData.m_counterMap.values()) {
            if (keyValueMap.containsKey(counter.m_counterPrompt)) counter.m_counterValue = keyValueMap.get(counter.m_counterPrompt);
        }
    }

    public static void translatePageViewAllChildItemViewsItemData(DSPageView pageView) {
        for (DSItemView item : DSUtils.getPageViewAllChildItemViews(pageView)) {
            translatePageViewChildItemViewItemData(pageView, item);
        }
    }

    public static void translatePageViewChildItemViewItemData(DSPageView pageView, DSItemView itemView) {
        // m_data is replaced only for EPLStringData item data on a page holding EPLPageData; every
        // item is still re-rendered and updated.
        if (itemView.m_itemData instanceof EPLStringData && pageView.m_pageData instanceof EPLPageData) {
            itemView.m_data = ((EPLPageData) pageView.m_pageData).translate(itemView.m_itemData);
        }
        itemView.renderContent();
        itemView.updateView();
    }
}
