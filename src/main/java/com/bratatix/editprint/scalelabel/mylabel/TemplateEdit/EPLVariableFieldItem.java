package com.bratatix.editprint.scalelabel.mylabel.TemplateEdit;

/**
 * A token that the data field picker offers, with its description.
 */
public class EPLVariableFieldItem {
    public String m_name;
    public String m_description;

    public EPLVariableFieldItem(String name, String description) {
        m_name = name;
        m_description = description;
    }
}
