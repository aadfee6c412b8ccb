package com.bratatix.editprint.scalelabel.mylabel.Utils;

public class StringArrayUtils {
    /**
     * The index of the first entry equal to the string, or -1.
     */
    public static int indexOf(String[] array, String string) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(string)) return i;
        }
        return -1;
    }
}
