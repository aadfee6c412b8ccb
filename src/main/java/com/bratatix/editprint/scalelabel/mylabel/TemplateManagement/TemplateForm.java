package com.bratatix.editprint.scalelabel.mylabel.TemplateManagement;

import java.io.Serializable;

/**
 * A template's content: the page as EPLUtils' JSON.
 */
public class TemplateForm implements Serializable {
    public String m_templateFormJsonString;

    public TemplateForm(String jsonContent) {
        m_templateFormJsonString = jsonContent;
    }
}
