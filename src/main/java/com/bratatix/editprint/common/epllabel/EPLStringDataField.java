package com.bratatix.editprint.common.epllabel;

/**
 * One field of an EPL string. Type 0 is constant text, type 1 a token: V<n> a variable, C<n> a
 * counter, TD the date, TT the time, TY Ty TM Td Th Tm Ts their parts.
 */
public class EPLStringDataField {
    public int m_fieldType;
    public String m_fieldContent;

    public EPLStringDataField(int fieldType, String fieldContent) {
        m_fieldType = fieldType;
        m_fieldContent = fieldContent;
    }
}
