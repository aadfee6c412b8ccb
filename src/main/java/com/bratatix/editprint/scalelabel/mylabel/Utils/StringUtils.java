/*
 * Case-insensitive substring test that lowercases both strings in the root locale; a null text or
 * keyword gives false.
 */
package com.bratatix.editprint.scalelabel.mylabel.Utils;

import java.util.Locale;

public class StringUtils {
    public static boolean containsIgnoreCase(String text, String keyword) {
        return text != null && keyword != null && text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }
}
