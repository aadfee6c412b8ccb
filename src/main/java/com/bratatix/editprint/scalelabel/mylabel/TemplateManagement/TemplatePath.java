package com.bratatix.editprint.scalelabel.mylabel.TemplateManagement;

import java.io.Serializable;

/**
 * Where a template lies: source/user/device/category/name. Category and name may be null when the
 * path is a filter.
 */
public class TemplatePath implements Serializable {
    public String m_templateSource;
    public String m_templateUser;
    public String m_templateDevice;
    public String m_templateCategory;
    public String m_templateName;

    public TemplatePath(String source, String user, String device, String category, String name) {
        m_templateSource = source;
        m_templateUser = user;
        m_templateDevice = device;
        m_templateCategory = category;
        m_templateName = name;
    }

    /**
     * The device folder of a dpi, e.g. "300dpi".
     */
    public static String getTemplateDeviceFromDpi(double dpi) {
        return Math.round(dpi) + "dpi";
    }
}
