package com.bratatix.editprint.scalelabel.mylabel.TemplateManagement;

import java.io.Serializable;

/**
 * A template in a storage (0 local, 1 shared) at a path, with its content once read.
 */
public class TemplateItem implements Serializable {
    public int m_templateStorage;
    public TemplatePath m_templatePath;
    public TemplateForm m_templateForm;

    public TemplateItem() {
    }

    public TemplateItem(int storage, TemplatePath path, TemplateForm form) {
        m_templateStorage = storage;
        m_templatePath = path;
        m_templateForm = form;
    }
}
