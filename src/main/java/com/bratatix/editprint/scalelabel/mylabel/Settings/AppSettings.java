/*
 * Reads and writes the create form's values in one private preferences file, each value under its
 * own key, and every setter saves through apply. The page size is stored as two strings and
 * rebuilt into a fresh EPLPageLayout on each read. Speed and density are plain ints, and
 * orientation is a boolean.
 */
package com.bratatix.editprint.scalelabel.mylabel.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratatix.editprint.common.epllabel.EPLPageLayout;

/**
 * The create form's remembered values, kept in SharedPreferences. The first-run defaults pass the
 * form's checks.
 */
public class AppSettings {
    private static final String PREFERENCES = "AppSettings";
    private static final String CATEGORY = "CreateTemplateCategory";
    private static final String PAGE_WIDTH = "CreateTemplatePageWidth";
    private static final String PAGE_HEIGHT = "CreateTemplatePageHeight";
    private static final String PRINT_SPEED = "CreateTemplatePrintSpeed";
    private static final String PRINT_DENSITY = "CreateTemplatePrintDensity";
    private static final String UPSIDE_DOWN_PRINT = "CreateTemplateUpsideDownPrint";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getCreateTemplateCategory(Context context) {
        return preferences(context).getString(CATEGORY, "Default");
    }

    public static void setCreateTemplateCategory(Context context, String category) {
        preferences(context).edit().putString(CATEGORY, category).apply();
    }

    public static EPLPageLayout getCreateTemplatePageLayout(Context context) {
        EPLPageLayout layout = new EPLPageLayout();
        // Width and height default to "40" and "30". The setter writes Double.toString, so 40 is
        // stored as "40.0" and parses back to 40.0. A stored string that is not a number makes
        // parseDouble throw NumberFormatException.
        layout.initDefaults(Double.parseDouble(preferences(context).getString(PAGE_WIDTH, "40")),
                Double.parseDouble(preferences(context).getString(PAGE_HEIGHT, "30")));
        return layout;
    }

    public static void setCreateTemplatePageLayout(Context context, EPLPageLayout layout) {
        // Only the width and height are saved; any other layout values come from initDefaults on
        // the next read.
        preferences(context).edit().putString(PAGE_WIDTH, Double.toString(layout.m_templateWidth))
                .putString(PAGE_HEIGHT, Double.toString(layout.m_templateHeight)).apply();
    }

    public static int getCreateTemplatePrintSpeed(Context context) {
        // The first-run defaults are 75 for speed, 8 for density and false for upside-down
        // printing.
        return preferences(context).getInt(PRINT_SPEED, 75);
    }

    public static void setCreateTemplatePrintSpeed(Context context, int speed) {
        preferences(context).edit().putInt(PRINT_SPEED, speed).apply();
    }

    public static int getCreateTemplatePrintDensity(Context context) {
        return preferences(context).getInt(PRINT_DENSITY, 8);
    }

    public static void setCreateTemplatePrintDensity(Context context, int density) {
        preferences(context).edit().putInt(PRINT_DENSITY, density).apply();
    }

    public static boolean getCreateTemplateUpsideDownPrint(Context context) {
        return preferences(context).getBoolean(UPSIDE_DOWN_PRINT, false);
    }

    public static void setCreateTemplateUpsideDownPrint(Context context, boolean upsideDown) {
        preferences(context).edit().putBoolean(UPSIDE_DOWN_PRINT, upsideDown).apply();
    }
}
