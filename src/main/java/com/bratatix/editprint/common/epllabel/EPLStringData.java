package com.bratatix.editprint.common.epllabel;

/**
 * An item's EPL string: constant text in double quotes and tokens (V0, C0, TD, ...) between them,
 * e.g. "No."V0" kg".
 */
public class EPLStringData {
    public String m_str;

    public EPLStringData(String str) {
        m_str = str;
    }
}
